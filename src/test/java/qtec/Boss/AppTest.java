package qtec.Boss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import qtec.backend.Phone;
import qtec.service.LocationService;

/** A phone with the backend stand-in for each test, and the steps that many tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Phone phone;
	protected ActivityController<? extends Activity> loading;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
	}

	@After
	public void tearDown() {
		phone.backend.stop();
	}

	/** Launches the app and accepts both agreements and the phone consent. */
	protected void launchAndAgree() {
		loading = phone.launch();
		for (int i = 0; i < 3; i++)
			Phone.dialog().findViewById(R.id.btn_dlg_ok).performClick();
	}

	/** Start-up of a customer whose terms are signed, through to the main screen with a location fix. */
	protected ActivityController<QMainView> toMain() {
		phone.backend.setSigned(QBaseActivity.EncryptTelNum(Phone.SIM), true);
		launchAndAgree();
		phone.startService(LocationService.class);
		loading.pause();
		ActivityController<QMainView> main = phone.openNext(QMainView.class);
		phone.fix(Phone.LAT, Phone.LNG);
		return main;
	}

	/** The alert dialog on top, once one with this message is showing. */
	protected static AlertDialog alert(String message) {
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), "the notice " + message);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		Phone.idle();
	}

	/** How often the app asked the backend for a page. */
	protected int asked(String page) {
		synchronized (phone.backend) {
			return (int) phone.backend.requests.stream().filter(r -> page.equals(r.get("page"))).count();
		}
	}

	protected static final int OK = DialogInterface.BUTTON_POSITIVE, CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
