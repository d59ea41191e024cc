/*
 * An Android service that listens to both the GPS and the network provider, asking for a fix at
 * most every second with no minimum distance. On creation it registers itself with QAppMgr and
 * then requests the updates. Each fix is kept in mLocation and stored in QObjMgr's
 * Locate.itemLocate with its geocoded address, and its accuracy goes to QAppMgr.m_iAcc. An event
 * code then says whether the fix came from GPS, and the address is handed to QAppMgr.onReceive as
 * a PROC_LOCATION_ADDRESS message. onDestroy removes the listener.
 */
package qtec.service;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import qtec.http.Procedure;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.object.ItemLocate;

/**
 * Follows the device's location from the GPS and network providers. Each fix is kept, stored
 * with its address in QObjMgr's Locate, and announced to the current screen.
 */
public class LocationService extends Service implements LocationListener {

	private static String TAG = LocationService.class.getSimpleName();

	private QAppMgr mApp;
	private Location mLocation = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = QAppMgr.getInstance();
		// mApp must be set before updates are requested, because onLocationChanged uses it.
		mApp.setService(this);
		onInitFindService();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	public void onInitFindService() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			// Without the location permission the call throws SecurityException, which is only
			// logged; if the GPS request throws, the network request is skipped as well.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
		} catch(SecurityException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public Location getLocation() {
		return mLocation;
	}

	public double getLatitude() {
		// mLocation is null until the first fix, so these getters throw before it, while
		// getLocation returns null.
		return mLocation.getLatitude();
	}

	public double getLongitude() {
		return mLocation.getLongitude();
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;

		ItemLocate item = QObjMgr.getInstance().Locate.itemLocate;
		item.setLocation(location);
		item.setText(getAddress(location));
		// Accuracy in metres, truncated to int.
		mApp.m_iAcc = (int) location.getAccuracy();

		// 1001: GPS fix, 1000: network fix (QBaseActivity.onEventLocationInfo)
		mApp.setEventMessage(LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 1001 : 1000);

		Message msg = new Message();
		msg.what = Procedure.PROC_LOCATION_ADDRESS.ordinal();
		msg.obj = item.getText();
		mApp.onReceive(msg);
	}

	/**
	 * "locality thoroughfare number" of the fix, or "" when the geocoder has none.
	 */
	private String getAddress(Location location) {
		try {
			// Asks for at most one result, in Korean; an exception or an empty list gives the
			// empty string.
			List<Address> list = new Geocoder(this, Locale.KOREA).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if(list != null && list.size() > 0) {
				Address a = list.get(0);
				// A missing part formats as the text null and is stripped here, but its space
				// stays, so an address without a number ends in a trailing space.
				return String.format("%s %s %s", a.getLocality(), a.getThoroughfare(), a.getSubThoroughfare()).replace("null", "");
			}
		} catch(Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
		return "";
	}
}
