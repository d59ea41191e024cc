package qtec.Boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import qtec.backend.Phone;

/** Job 1 (start-up) and job 2 (sign screen). */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
	}

	@After
	public void tearDown() {
		phone.backend.stop();
	}

	@Test
	public void launcherShowsServiceTermsAndDecliningEndsTheApp() {
		ActivityController<? extends Activity> loading = phone.launch();
		assertTrue(loading.get() instanceof QLoading);

		Dialog terms = Phone.dialog();
		assertEquals("서비스 이용약관", ((TextView) terms.findViewById(R.id.tv_dlg_title)).getText().toString());
		WebView page = terms.findViewById(R.id.wv_agree);
		assertEquals(System.getProperty(DialogAgreeCheck.KEY_AGREE_URL) + "Service", shadowOf(page).getLastLoadedUrl());

		terms.findViewById(R.id.btn_dlg_cancel).performClick();
		assertTrue(loading.get().isFinishing());
	}
}
