/*
 * The start command (see README): starts the backend stand-in and runs the app under Robolectric
 * as a phone would, through start-up to the main screen, printing each screen and dialog that it
 * reaches with its visible texts.
 */
package qtec.backend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import qtec.Boss.QMainView;
import qtec.Boss.QSignBodyView;
import qtec.Boss.R;
import qtec.service.LocationService;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	static void show(Activity a) {
		System.out.println("screen " + a.getClass().getSimpleName() + ": " + Phone.texts(a.getWindow().getDecorView()));
	}

	static Dialog show(Dialog d) {
		String text = d instanceof AlertDialog
				? "[" + org.robolectric.Shadows.shadowOf((AlertDialog) d).getTitle() + "][" + org.robolectric.Shadows.shadowOf((AlertDialog) d).getMessage() + "]"
				: Phone.texts(d.getWindow().getDecorView());
		System.out.println("  dialog: " + text);
		return d;
	}

	static void tap(Dialog d, int id) {
		View v = d.findViewById(id);
		System.out.println("  tap: " + Phone.texts(v));
		v.performClick();
		Phone.idle();
	}

	@Test
	public void run() throws Exception {
		Phone phone = new Phone();
		System.out.println("backend stand-in at " + System.getProperty("qtec.server"));
		try {
			ActivityController<? extends Activity> loading = phone.launch();
			show(loading.get());
			tap(show(Phone.dialog()), R.id.btn_dlg_ok);   // service terms
			tap(show(Phone.dialog()), R.id.btn_dlg_ok);   // privacy policy
			tap(show(Phone.dialog()), R.id.btn_dlg_ok);   // phone number consent

			loading.pause();
			ActivityController<QSignBodyView> sign = phone.openNext(QSignBodyView.class);
			show(sign.get());
			sign.get().findViewById(R.id.btn_ok).performClick();
			System.out.println("  tap: OK");
			sign.pause().stop().destroy();
			loading.resume();

			LocationService location = phone.startService(LocationService.class);
			loading.pause();
			ActivityController<QMainView> main = phone.openNext(QMainView.class);
			phone.fix(Phone.LAT, Phone.LNG);
			show(main.get());
			System.out.println("  location: " + location.getLatitude() + ", " + location.getLongitude());
		} finally {
			phone.backend.stop();
		}
	}
}
