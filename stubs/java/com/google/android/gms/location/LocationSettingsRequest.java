/* Stand-in for Google Play services (the client proxies to a host app that is not here): only the members the app calls. */
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static class Builder {
        /**
         * Requests are dropped; see SettingsApi.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
