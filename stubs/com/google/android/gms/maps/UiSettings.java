/*
 * Flags here affect no map, unlike Google Maps; only location-button flag reads back.
 */
package com.google.android.gms.maps;

/** Stand-in for Google Maps' UI settings: it keeps the flags that it is given. */
public class UiSettings {
    private boolean allGesturesEnabled, compassEnabled, zoomControlsEnabled, mapToolbarEnabled;
    private boolean myLocationButtonEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
