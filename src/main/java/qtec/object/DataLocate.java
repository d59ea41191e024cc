package qtec.object;

import android.location.Location;

/**
 * The device's place (itemLocate) and the place picked on the map (itemLocateUser); the picked
 * one wins once it is set.
 */
public class DataLocate {

	public ItemLocate itemLocate = new ItemLocate();
	public ItemLocate itemLocateUser = new ItemLocate();

	public ItemLocate getLocation()
	{
		// A picked place counts only once it has a location; text alone does not override the
		// device fix.
		return itemLocateUser.isLocate() ? itemLocateUser : itemLocate;
	}

	/**
	 * A null location clears the pick, and getLocation falls back to the device place.
	 */
	public void setLocateUser(Location location, String strText)
	{
		itemLocateUser.setLocation(location);
		itemLocateUser.setText(strText);
	}
}
