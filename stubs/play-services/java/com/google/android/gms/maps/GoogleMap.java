// Plain stand-in for Google Play services (not Google's code); it draws nothing.
// Keeps what it is given (markers, polylines, circles, camera, listeners, info-window adapter)
// and shows it through getters, so a test can read the map and play the user's part by calling
// a listener, e.g. getOnMapLongClickListener().onMapLongClick(point). animateCamera moves the
// camera at once and then calls the camera-change listener, as a map does when a move ends.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private boolean myLocationEnabled;

    GoogleMap() {}

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, markers, options);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(polylines, options);
        polylines.add(p);
        return p;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(circles, options);
        circles.add(c);
        return c;
    }

    /** Takes every marker, polyline and circle off the map. */
    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { onInfoWindowClickListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { onMapClickListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { onMapLongClickListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { onCameraChangeListener = l; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    // Getters for tests (not part of the real API).
    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }
    public List<Polyline> getPolylines() { return Collections.unmodifiableList(polylines); }
    public List<Circle> getCircles() { return Collections.unmodifiableList(circles); }
    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }
    public OnInfoWindowClickListener getOnInfoWindowClickListener() { return onInfoWindowClickListener; }
    public OnMapClickListener getOnMapClickListener() { return onMapClickListener; }
    public OnMapLongClickListener getOnMapLongClickListener() { return onMapLongClickListener; }
    public OnCameraChangeListener getOnCameraChangeListener() { return onCameraChangeListener; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
}
