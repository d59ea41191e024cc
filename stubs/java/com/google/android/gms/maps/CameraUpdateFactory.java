/* Stand-in for the Google Maps client (a renderer backed by a host app that is not here): only the members the app calls; it keeps the camera, UI settings and markers so that a run can read them. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
