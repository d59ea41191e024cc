/*
 * The phone's part for a run of the app under Robolectric, shared by the start command and the
 * tests: a new process with the backend stand-in started and the app's address settings pointed
 * at it, permissions granted, a SIM number, location providers and Wi-Fi on, the geocoder's
 * places; then launching from the manifest's launcher, following the activities and services
 * that the app starts, giving location fixes, and reading what a screen shows.
 */
package qtec.backend;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import qtec.Boss.DialogAgreeCheck;
import qtec.network.QHttpManager;

public class Phone {

	public static final String SIM = "01012345678";
	public static final double LAT = 35.872000, LNG = 128.603000;

	public final Backend backend;
	public final Application app;
	public final LocationManager lm;

	public Phone() throws IOException {
		newProcess();
		backend = new Backend();
		String url = backend.start();
		System.setProperty(QHttpManager.KEY_SERVER, url);
		System.setProperty(DialogAgreeCheck.KEY_AGREE_URL, url + "agree/");

		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(SIM);
		lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		app.getSystemService(WifiManager.class).setWifiEnabled(true);
		PhoneGeocoder.places.clear();
		PhoneGeocoder.addPlace(LAT, LNG, "대구", "동인동", "1");
		PhoneGeocoder.addPlace(35.860000, 128.625000, "대구", "범어동", "3");
	}

	/** The app's singletons start over, as in a newly started process; its stored settings stay. */
	public static void newProcess() {
		try {
			for (String cls : new String[]{"qtec.manager.QAppMgr", "qtec.manager.ConfigManager", "qtec.manager.QObjMgr", "qtec.http.HttpManager"})
				for (java.lang.reflect.Field f : Class.forName(cls).getDeclaredFields())
					if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType().getName().equals(cls)) {
						f.setAccessible(true);
						f.set(null, null);
					}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the app as the launcher does. */
	public ActivityController<? extends Activity> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return open(intent);
	}

	/** Opens the activity of an intent that the app started. */
	@SuppressWarnings("unchecked")
	public ActivityController<? extends Activity> open(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			idle();
			return c;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The intent of the next activity that the app started, waiting for it. */
	public Intent nextActivity() {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, "an activity to start");
		return shadowOf(app).getNextStartedActivity();
	}

	/** Opens the next activity that the app started, which must be of the given class. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> ActivityController<T> openNext(Class<T> cls) {
		Intent intent = nextActivity();
		if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("expected " + cls.getSimpleName() + ", the app started " + intent);
		return (ActivityController<T>) open(intent);
	}

	/** Builds the service that the app started with the given class, as Android would, waiting for the start. */
	public <T extends Service> T startService(Class<T> cls) {
		waitFor(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().equals(cls.getName())),
				cls.getSimpleName() + " to start");
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (intent.getComponent().getClassName().equals(cls.getName())) {
				T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
				idle();
				return service;
			}
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	/** A location fix from the GPS provider. */
	public void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(12);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds, letting replies from the network arrive (30 s at most). */
	public static void waitFor(BooleanSupplier cond, String what) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The dialog on top, once one is showing. */
	public static Dialog dialog() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "a dialog");
		return ShadowDialog.getLatestDialog();
	}

	/** The visible texts of a view tree, one line. */
	public static String texts(View v) {
		if (v == null || v.getVisibility() != View.VISIBLE) return "";
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append('[').append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
