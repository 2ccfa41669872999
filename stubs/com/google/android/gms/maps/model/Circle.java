package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' circle: remove() takes it off its map. */
public class Circle {
    private final List<Circle> map;
    private final CircleOptions options;

    public Circle(List<Circle> map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }

    public void remove() {
        map.remove(this);
    }
}
