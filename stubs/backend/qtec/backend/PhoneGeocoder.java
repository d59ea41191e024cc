/*
 * The phone's geocoder under Robolectric (registered in robolectric.properties): every Geocoder
 * the app makes answers with the nearest of the places that the run has given it.
 */
package qtec.backend;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PhoneGeocoder {

	public static final List<Address> places = new ArrayList<>();

	/** A place that the geocoder knows: "locality thoroughfare number" at lat, lng. */
	public static void addPlace(double lat, double lng, String locality, String thoroughfare, String number) {
		Address a = new Address(Locale.KOREA);
		a.setLatitude(lat);
		a.setLongitude(lng);
		a.setLocality(locality);
		a.setThoroughfare(thoroughfare);
		a.setSubThoroughfare(number);
		places.add(a);
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	/**
	 * maxResults is ignored: at most the one nearest place comes back, unlike Android's Geocoder.
	 */
	@Implementation
	protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
		Address best = null;
		for (Address a : places)
			if (best == null || dist(a, lat, lng) < dist(best, lat, lng)) best = a;
		return best == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(best));
	}

	private static double dist(Address a, double lat, double lng) {
		return Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng);
	}
}
