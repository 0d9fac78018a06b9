// Plain stand-in for Google Play services (not Google's code); it draws nothing.
// Keeps a copy of the options it was added with; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<Polyline> onMap;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    /** Made by GoogleMap.addPolyline; onMap is the map's live polyline list. */
    public Polyline(List<Polyline> onMap, PolylineOptions options) {
        this.onMap = onMap;
        points = Collections.unmodifiableList(new ArrayList<LatLng>(options.getPoints()));
        color = options.getColor();
        width = options.getWidth();
    }

    public List<LatLng> getPoints() { return points; }
    public int getColor() { return color; }
    public float getWidth() { return width; }

    public void remove() { onMap.remove(this); }
}
