/*
 * Descriptors only hold hue or resource id.
 */
package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' marker icon factory. */
public class BitmapDescriptorFactory {
    public static final float HUE_YELLOW = 60.0f;
    public static final float HUE_GREEN = 120.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(0, resourceId);
    }
}
