/*
 * Feeds each location fix into a MapView as its GPS position and asks it to redraw; provider and
 * status changes are ignored.
 */
package com.alrelio.mapapp.views;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Moves the map's position marker to each location fix.
 */
public class MapViewLocationListener implements LocationListener {

	MapView mapView;

	public MapViewLocationListener(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Longitude goes first because MapView keeps it in x.
		mapView.setGpsLocation(location.getLongitude(), location.getLatitude());
		// setGpsLocation does not invalidate, so without this the marker stays where it was until
		// something else redraws.
		mapView.refresh();
	}

	// Abstract in LocationListener before API 30 (the app runs from API 14), so they are kept.
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
