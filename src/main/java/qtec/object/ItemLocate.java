/*
 * Holds one place, a location fix and its address text, and converts the fix to the server's
 * microdegree integers.
 */
package qtec.object;

import android.location.Location;

import qtec.common.Utils;

/**
 * One place: a location fix and its address text.
 */
public class ItemLocate {

	private Location mLocation = null;
	private String mText = "";

	public String getText()
	{
		// setText may store null, so the getter turns it into an empty string.
		return mText == null ? "" : mText;
	}

	public void setText(String strText)
	{
		mText = strText;
	}

	public Location getLocation()
	{
		return mLocation;
	}

	public void setLocation(Location location)
	{
		mLocation = location;
	}

	public boolean isLocate()
	{
		return mLocation != null;
	}

	public int getServerLng()
	{
		// With no fix mLocation is null and this throws NullPointerException, so check isLocate
		// first.
		return Utils.getLongitude(mLocation.getLongitude());
	}

	public int getServerLat()
	{
		return Utils.getLatitude(mLocation.getLatitude());
	}
}
