package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' marker icon: a default marker's hue, or a drawable resource. */
public class BitmapDescriptor {
    public final float hue;
    public final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }
}
