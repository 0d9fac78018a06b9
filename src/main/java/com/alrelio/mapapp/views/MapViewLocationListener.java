package com.alrelio.mapapp.views;

import android.location.Location;
import android.location.LocationListener;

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
		mapView.setGpsLocation(location.getLongitude(), location.getLatitude());
		mapView.refresh();
	}
}
