/*
 * Shows an offline tile map in a support Fragment and recenters it from cell-based location
 * broadcasts. onCreateView builds the MapView over a local tiles file, restores the last view
 * position and zoom from preferences, and starts GPS updates into a MapViewLocationListener.
 * onResume registers a receiver and onPause unregisters it. onPause also saves the view settings
 * and closes the tile source, and onDestroyView stops the GPS updates. Touches go to a pinch
 * detector and a double-tap detector, which change the zoom one step at a time.
 */
package com.alrelio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.alrelio.mapapp.helpers.PointD;
import com.alrelio.mapapp.tileManagement.TilesProvider;
import com.alrelio.mapapp.views.MapView;
import com.alrelio.mapapp.views.MapViewLocationListener;

public class offlineMapFragment  extends Fragment {
	
	private static View view;
	
	MapView mapView;
	TilesProvider tilesProvider;
	MapViewLocationListener locationListener;

	Location savedGpsLocation;
	
	GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;

   public static Fragment newInstance() {
        offlineMapFragment fragment = new offlineMapFragment();
        return fragment;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		initViews();
		restoreMapViewSettings();
		
		locationListener = new MapViewLocationListener(mapView);
		LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of 0 ask for every GPS fix the provider produces.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		// The MapView is built in code and returned directly as the fragment's root view, and the
		// inflater is not used.
		return mapView;
		 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("DBM_CID_LAC");
		intentFilter.addAction("SERVINGCELL");
		getActivity().registerReceiver(messageReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the GPS updates requested in onCreateView.
		((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroyView();
	}

	void initViews() { 
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_star_big_on_pressed);
	 
		String path = Environment.getExternalStorageDirectory()+"/mapapp/world.sqlitedb";
         
        tilesProvider = new TilesProvider(path);
         
        Display display = getActivity().getWindowManager().getDefaultDisplay(); 
         
        mapView = new MapView(getActivity(), display.getWidth(), display.getHeight(), tilesProvider, bitmap);
        
        gestureDetector = new GestureDetector(getActivity(), new GestureListener());
		scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
		// Returning true claims the whole touch stream, so both detectors see every event from
		// down to up.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scaleDetector.onTouchEvent(event);
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
	}	
     
	@Override
	public void onPause() {
         
		 // mapView stays on screen and in use after a resume; the tiles file is opened again
		 // when the next tile is asked for.
		 saveMapViewSettings();
		 
		 tilesProvider.close();
		 tilesProvider.clear();
		 // Pairs with the registration in onResume.
		 getActivity().unregisterReceiver(messageReceiver);
		 
	     super.onPause();
	}

	void restoreMapViewSettings() {
		SharedPreferences preferences = getActivity().getSharedPreferences("View_Settings", Context.MODE_PRIVATE);
		
		// Coordinates are kept as strings because SharedPreferences has no double type, and this
		// keeps full precision. A first run falls back to 0, 0 at zoom 0.
		double lon = Double.parseDouble(preferences.getString(Pref.SEEK_LON, "0"));
		double lat = Double.parseDouble(preferences.getString(Pref.SEEK_LAT, "0"));
		int zoom = preferences.getInt(Pref.ZOOM, 0);
		
		// setSeekLocation takes longitude first, in the same order used when saving.
		mapView.setSeekLocation(lon, lat);
		mapView.setZoom(zoom);
		mapView.refresh();
	}
	
	void saveMapViewSettings() {
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("View_Settings", Context.MODE_PRIVATE).edit();
		
		PointD sl = mapView.getSeekLocation();
		
		editor.putString(Pref.SEEK_LON, Double.toString(sl.x));
		editor.putString(Pref.SEEK_LAT, Double.toString(sl.y));
		editor.putInt(Pref.ZOOM, mapView.getZoom());
		editor.commit();
	}

	private final class Pref {
		public static final String SEEK_LON = "seek_lon";
		public static final String SEEK_LAT = "seek_lat";
		public static final String ZOOM = "zoom";
	}
	class GestureListener extends GestureDetector.SimpleOnGestureListener {        

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			mapView.zoomIn();
			return false;
		}
	}

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	float startScale;
	float endScale;

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return false;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		
		double scale = detector.getScaleFactor();

		// For example, fingers moving from 200 px apart to 100 px give 0.5 and zoom out. Any
		// factor of 1 or more, including a pinch that does not move, zooms in one step.
		if(1 > scale) {
			
			mapView.zoomOut();
			
		} else {
			
			mapView.zoomIn();
		}
	}
}


public MessageReceiver messageReceiver = new MessageReceiver();

public class MessageReceiver extends BroadcastReceiver { 
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Broadcasts without extras are ignored even when their action matches.
		if (bundle != null) { 
			
			String action = intent.getAction();             
			
			// Center the map on the last known location
			if(action.equals("DBM_CID_LAC"))
			{
				if(mapView!=null)
				{
		    		 // This assumes the fragment is attached to a MainActivity whose appService is
		    		 // set. A null position leaves the map where it is.
		    		 LatLng savedLatLng = ((MainActivity) getActivity()).appService.getLastKnownLocation();
	 					
			    		 if(savedLatLng != null)
			    		 {
	 							mapView.setSeekLocation(savedLatLng.longitude, savedLatLng.latitude);
	 							mapView.setZoom(12);
	 							mapView.refresh();
			    		 }
				}
			}
			else if(action.equals("SERVINGCELL")){
				if(mapView!=null)
				{
		    		 LatLng savedLatLng = ((MainActivity) getActivity()).appService.getLastKnownLocation();
	 					
			    		 if(savedLatLng != null)
			    		 {
	 							mapView.setSeekLocation(savedLatLng.longitude, savedLatLng.latitude);
	 							mapView.setZoom(12);
	 							mapView.refresh();
			    		 }
				}
		    		 }
			}
	}
}
}
