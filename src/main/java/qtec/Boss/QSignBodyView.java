/*
 * Shows the sign-up body layout and closes when its OK button is pressed. btn_ok is the only view
 * given a click listener.
 */
package qtec.Boss;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class QSignBodyView extends QBaseActivity implements View.OnClickListener {
	

	Button btn_ok;
	CheckBox cb_item;
	TextView tvServiceTerms, tvTermsName;
	boolean m_bckitem = false;
	public final int		DLG_PROGRESS	= 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_sign_body);
		init();
	}

	public void init() {
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
	}

	/**
	 * Any click id other than btn_ok is ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			finish();
			break;
		}
	}

}
