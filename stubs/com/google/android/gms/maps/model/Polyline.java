package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' polyline: remove() takes it off its map. */
public class Polyline {
    private final List<Polyline> map;
    private final PolylineOptions options;

    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public void remove() {
        map.remove(this);
    }
}
