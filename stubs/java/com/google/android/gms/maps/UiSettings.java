/* Stand-in for the Google Maps client (a renderer backed by a host app that is not here): only the members the app calls; it keeps the camera, UI settings and markers so that a run can read them. */
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean zoomGestures = true, scrollGestures = true, zoomControls = true, mapToolbar = true, myLocationButton = true;

    public void setZoomGesturesEnabled(boolean b) { zoomGestures = b; }
    public void setScrollGesturesEnabled(boolean b) { scrollGestures = b; }
    public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
    public void setMapToolbarEnabled(boolean b) { mapToolbar = b; }
    public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }
}
