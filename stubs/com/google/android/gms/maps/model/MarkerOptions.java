/*
 * Unlike Google Maps, no title setter exists; alpha and anchor reach no marker.
 */
package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' marker options: it keeps what it is given. */
public class MarkerOptions {
    LatLng position;
    String snippet;
    BitmapDescriptor icon;
    boolean draggable;
    float alpha = 1, anchorU = 0.5f, anchorV = 1;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
