/*
 * Alpha and anchor from the options are dropped, and unlike Google Maps the snippet cannot be
 * changed.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** Stand-in for Google Maps' marker: it takes its options' values when it is added. */
public class Marker {
    public final BitmapDescriptor icon;
    public final boolean draggable;

    private final GoogleMap map;
    private LatLng position;
    private String title;
    private final String snippet;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        snippet = options.snippet;
        icon = options.icon;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void remove() {
        map.markers.remove(this);
    }
}
