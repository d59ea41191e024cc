/*
 * Shows a translucent, dimmed dialog from the dialog_agree_phone layout whose OK and close buttons
 * run listeners supplied by the caller. The constructor stores the listeners and onCreate attaches
 * them, so they must be given at construction.
 */
package qtec.Boss;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class DialogAgreePhone extends Dialog {
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.dialog_agree_phone);
        // The left listener handles OK and the right one handles close. Neither click dismisses
        // the dialog unless the listener does it.
        findViewById(R.id.btn_dlg_ok).setOnClickListener(mLeftClickListener);
        findViewById(R.id.btn_dlg_close).setOnClickListener(mRightClickListener);
    }

    public DialogAgreePhone(Context context,
                            View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mLeftClickListener = leftListener;
        this.mRightClickListener = rightListener;
    }
}
