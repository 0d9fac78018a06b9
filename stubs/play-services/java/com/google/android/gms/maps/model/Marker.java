// Plain stand-in for Google Play services (not Google's code); it draws nothing.
// Keeps a copy of the options it was added with. showInfoWindow asks the owning map's
// InfoWindowAdapter for the view (getInfoWindow, then getInfoContents when that is null) and
// keeps it for getInfoWindowView(); as on a map, only one marker's info window is shown at a time.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Marker {
    private final GoogleMap map;
    private final List<Marker> onMap;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final boolean flat;
    private boolean infoWindowShown;
    private View infoWindowView;

    /** Made by GoogleMap.addMarker; onMap is the map's live marker list. */
    public Marker(GoogleMap map, List<Marker> onMap, MarkerOptions options) {
        this.map = map;
        this.onMap = onMap;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        flat = options.isFlat();
    }

    public String getTitle() { return title; }
    public LatLng getPosition() { return position; }
    public BitmapDescriptor getIcon() { return icon; }
    public boolean isFlat() { return flat; }

    public void remove() {
        onMap.remove(this);
        infoWindowShown = false;
    }

    public void showInfoWindow() {
        if (!onMap.contains(this)) return;
        for (Marker m : onMap) m.infoWindowShown = false;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View v = null;
        if (adapter != null) {
            v = adapter.getInfoWindow(this);
            if (v == null) v = adapter.getInfoContents(this);
        }
        // When both adapter methods give null, or there is no adapter, the view stays null here;
        // Play services would instead draw its default info window with the title.
        infoWindowView = v;
        infoWindowShown = true;
    }

    /** True while this marker's info window is the one shown and the marker is on the map. */
    public boolean isInfoWindowShown() { return infoWindowShown && onMap.contains(this); }

    /** The view the adapter gave at the last showInfoWindow (null if none, or no adapter). */
    public View getInfoWindowView() { return infoWindowView; }
}
