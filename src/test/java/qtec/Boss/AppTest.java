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
import org.robolectric.shadows.ShadowDialog;

import qtec.backend.Phone;
import qtec.service.LocationService;

/** A phone with the backend stand-in for each test, and the steps that many tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Phone phone;
	protected ActivityController<? extends Activity> loading;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh phone and backend.
		phone = new Phone();
	}

	/** Lets the requests in flight end first, so that no late reply reaches the next test. */
	@After
	public void tearDown() {
		// Waiting comes before stopping. Otherwise requests still running would fail and hand null
		// replies to the app.
		requestsDone();
		phone.backend.stop();
	}

	/** The pool that runs the app's requests (AsyncTask). */
	protected static java.util.concurrent.ThreadPoolExecutor requests() {
		// The cast gives access to getActiveCount and getQueue.
		return (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
	}

	/** Waits for the requests in flight to end, their replies handed to the main looper. */
	protected static void requestsDone() {
		// Both checks are needed: a task can be queued but not yet active.
		Phone.waitFor(() -> requests().getActiveCount() == 0 && requests().getQueue().isEmpty(), "the requests in flight");
	}

	/** Launches the app and accepts both agreements and the phone consent. */
	protected void launchAndAgree() {
		loading = phone.launch();
		// Three dialogs appear in turn: two agreements, then the phone consent. Each is accepted
		// with OK.
		for (int i = 0; i < 3; i++)
			Phone.dialog().findViewById(R.id.btn_dlg_ok).performClick();
	}

	/** Start-up of a customer whose terms are signed, through to the main screen (no location fix yet). */
	protected ActivityController<QMainView> toMain() {
		// The backend keys the customer by the encrypted SIM number, so start-up skips the terms.
		phone.backend.setSigned(QBaseActivity.EncryptTelNum(Phone.SIM), true);
		launchAndAgree();
		// The service must run for phone.fix to reach the app.
		phone.startService(LocationService.class);
		// The loading screen is paused before the next screen opens, as in a real screen change.
		loading.pause();
		return phone.openNext(QMainView.class);
	}

	/** Asks the backend stand-in for a page as another client would, e.g. the dispatch side. */
	protected String serve(String pageAndQuery) throws Exception {
		java.net.URL url = new java.net.URL(System.getProperty("qtec.server") + "version_1/" + pageAndQuery);
		try (java.io.InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
		}
	}

	/** An order of today for the test's customer, stored by the backend in state 2. */
	protected void order(String smemo, String dmemo) throws Exception {
		// xpos and ypos are in microdegrees: 128603000 is longitude 128.603 and 35872000 is
		// latitude 35.872.
		serve("OrderInsert.aspx?customerid=1001&phone=p&xpos=128603000&ypos=35872000&smemo=" + java.net.URLEncoder.encode(smemo, "UTF-8")
				+ "&dmemo=" + java.net.URLEncoder.encode(dmemo, "UTF-8") + "&gpstype=1&gpsacc=12&count=1");
	}

	/** The showing alert dialog with this message (or, for a list, this title), waiting for it. */
	protected static AlertDialog alert(String text) {
		AlertDialog[] found = new AlertDialog[1];
		Phone.waitFor(() -> {
			for (android.app.Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))
						|| text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		}, "the dialog " + text);
		return found[0];
	}

	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs the main looper so the click's effects have happened on return.
		Phone.idle();
	}

	/** Lets late replies arrive: half a second of running the main looper. */
	protected static void settle() {
		// Measured in wall-clock time; waitFor keeps running the main looper meanwhile.
		long end = System.currentTimeMillis() + 500;
		Phone.waitFor(() -> System.currentTimeMillis() > end, "half a second");
	}

	/** The text that a screen's view shows. */
	protected static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	/** The text that a view of a list's row shows, the row made by the screen's own adapter. */
	protected static String row(android.widget.ListView list, int position, int id) {
		// A null convertView makes the adapter build a fresh row.
		android.view.View v = list.getAdapter().getView(position, null, list);
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}

	/** How often the app asked the backend for a page. */
	protected int asked(String page) {
		// The backend records requests on its own thread, so the list is read under its lock.
		synchronized (phone.backend) {
			return (int) phone.backend.requests.stream().filter(r -> page.equals(r.get("aspx"))).count();
		}
	}

	protected static final int OK = DialogInterface.BUTTON_POSITIVE, CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
