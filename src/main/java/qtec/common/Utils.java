/*
 * Static helpers for location settings, URL encoding and coordinate conversion, where a coordinate
 * moves between degrees and the server's microdegree integers, so getLatitude(35.872) gives
 * 35872000 and getLatitude(35872000) gives 35.872.
 */
package qtec.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shared helpers. The server writes a coordinate as an integer in microdegrees (degrees times
 * 1,000,000).
 */
public class Utils {

	public static void settingGps(Activity activity)
	{
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public static boolean isGps(Context context)
	{
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isLocationEnable(Context context)
	{
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// True when either GPS or network positioning is on, while isGps checks GPS alone.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/** URL-encodes str as UTF-8; a field never filled (null) goes as empty. */
	public static String enCode(String str)
	{
		if(str == null) return "";
		try
		{
			return URLEncoder.encode(str, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			// UTF-8 is a standard charset on every Java platform, so this branch is not expected
			// to run; if it did, the text would go unencoded.
			return str;
		}
	}

	public static int getLatitude(double dLat)
	{
		// Rounding rather than truncating keeps a product such as 128602999.9999 at 128603000.
		return (int) Math.round(dLat * 1000000);
	}

	public static int getLongitude(double dLng)
	{
		return (int) Math.round(dLng * 1000000);
	}

	public static double getLatitude(int nLat)
	{
		// Dividing by 1000000.0 rather than 1000000 keeps the fraction, so 35872000 gives 35.872
		// and not 35.
		return nLat / 1000000.0;
	}

	public static double getLongitude(int nLng)
	{
		return nLng / 1000000.0;
	}
}
