/*
 * Shows a full-screen translucent dialog with a title, an HTML page in a WebView, and two buttons
 * whose click listeners come from the caller. The constructor only stores the title, page path and
 * listeners. onCreate builds the views and loads the page, so the page address is worked out when
 * the dialog is first created.
 */
package qtec.Boss;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class DialogAgreeCheck extends Dialog {
    // system property holding the agreement pages' address
    public static final String KEY_AGREE_URL = "qtec.agree.url";
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;
    private WebView m_wv_agree;
    private TextView m_tv_title = null;
    private String m_str_path = "";
    private String m_str_title = "";

    //제목 텍스트를 세팅한다.
    //콘텐츠 화면용으로 html화면을 표시하게 한다.
    //메시지 대신 html을 표시한다.
    public DialogAgreeCheck(Context context, String a_str_title, String a_str_path
                            , View.OnClickListener a_leftListener
                            , View.OnClickListener a_rightListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mLeftClickListener  = a_leftListener;
        mRightClickListener = a_rightListener;
        m_str_path  = a_str_path;
        m_str_title = a_str_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // With FLAG_DIM_BEHIND set, a dimAmount of 0.8 darkens whatever is behind the dialog by 80
        // percent.
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.dialog_agree_check);
	    m_tv_title = (TextView)findViewById(R.id.tv_dlg_title);
        m_wv_agree = (WebView) findViewById(R.id.wv_agree);
        m_wv_agree.getSettings().setDefaultTextEncodingName("UTF-8");
        // A plain WebViewClient keeps links the user follows inside this WebView instead of
        // handing them to a browser.
        m_wv_agree.setWebViewClient(new WebViewClient());
        // The base is read from the KEY_AGREE_URL system property, with a built-in fallback, and
        // the path is appended unchanged: a base ending in a slash plus terms.html gives that base
        // followed by terms.html.
        m_wv_agree.loadUrl(System.getProperty(KEY_AGREE_URL, "http://203.0.113.10:8001/") + m_str_path);
        m_tv_title.setText(m_str_title);
        // The left listener goes to the OK button and the right one to cancel. A null listener
        // leaves that button with no handler, and nothing here dismisses the dialog on a click.
        findViewById(R.id.btn_dlg_ok).setOnClickListener(mLeftClickListener);
        findViewById(R.id.btn_dlg_cancel).setOnClickListener(mRightClickListener);
    }
		
}
