/* Stand-in for the Google Maps client (a renderer backed by a host app that is not here): only the members the app calls; it keeps the camera, UI settings and markers so that a run can read them. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** The markers on the map, in the order they were added. */
    public final List<Marker> markers = new ArrayList<>();
    public boolean myLocationEnabled = false;
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once, while the real map moves the camera over an animation.
        mCamera = update.position;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }
}
