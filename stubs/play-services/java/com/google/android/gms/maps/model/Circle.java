// Plain stand-in for Google Play services (not Google's code); it draws nothing.
// Keeps a copy of the options it was added with; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> onMap;
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private final int fillColor;
    private final float strokeWidth;

    /** Made by GoogleMap.addCircle; onMap is the map's live circle list. */
    public Circle(List<Circle> onMap, CircleOptions options) {
        this.onMap = onMap;
        center = options.getCenter();
        radius = options.getRadius();
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
        strokeWidth = options.getStrokeWidth();
    }

    public LatLng getCenter() { return center; }
    public double getRadius() { return radius; }
    public int getStrokeColor() { return strokeColor; }
    public int getFillColor() { return fillColor; }
    public float getStrokeWidth() { return strokeWidth; }

    public void remove() { onMap.remove(this); }
}
