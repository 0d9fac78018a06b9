/*
 * Shows stored cells on a map as coloured, numbered markers, and lets the user record an address
 * for a cell by tapping its info window. onCreateView keeps one static root view across instances,
 * gets the map from a nested map fragment and wires up the listeners. display() reads cell
 * positions from DatabaseHandler and draws one marker per cell, coloured by LAC. Each marker title
 * encodes position, CID and LAC as "$lat:long#cid@lac", and the info window handler parses that
 * title back, so the two formats must stay in step.
 */
package com.alrelio.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BTSFragment extends Fragment implements GoogleMap.OnMyLocationChangeListener,ActionBar.OnNavigationListener,
GoogleMap.OnInfoWindowClickListener {
	
	
	private GoogleMap map;
	/**
	 * Static, so the inflated layout and the map fragment inside it outlive any one fragment
	 * instance.
	 */
	private static View view;
	/**
	 * Holds the markers added by the last display() call, so the next call can remove them first.
	 */
	List<Marker> markers = new ArrayList<Marker>();
	/**
	 * The single marker dropped by a long press, or null when none is shown.
	 */
	Marker mMarker=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	    
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		
		// A view can have only one parent, so the shared view is detached from its old container
		// before the new one can take it.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		// If inflation throws InflateException, the static view keeps its earlier value and that
		// value is returned.
		try {
			view = inflater.inflate(R.layout.bts_map, container, false);
		} catch (InflateException e) {
		}
		
		// When getMap() returns null, no listeners are set, no markers are drawn, and the view is
		// returned as it is.
		map = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.bts)).getMap();
		if (map != null) {
			map.setMyLocationEnabled(true);
			map.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater(savedInstanceState)));
			map.setOnInfoWindowClickListener(
					new GoogleMap.OnInfoWindowClickListener() {

						@Override
						public void onInfoWindowClick(Marker marker)  {							
							// title format: $lat:long#cid@lac
							int indexLong=marker.getTitle().indexOf("#", 0);
							int indexCid=marker.getTitle().indexOf("@", 0);
							final String cid=marker.getTitle().substring(indexLong+1, indexCid);
							final String lac=marker.getTitle().substring(indexCid+1, marker.getTitle().length());
							// The dropped marker ("$lat:long#@") is no cell, so it gets no address.
							if (cid.length() == 0)
								return;
							AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

							alert.setTitle("Location Address");
							alert.setMessage("Enter Address");

							// Set an EditText view to get user input 
							final EditText input = new EditText(getActivity());
							alert.setView(input);

							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									DatabaseHandler db = new DatabaseHandler();
									String address = input.getText().toString();
									// A result of -1 is reported as the cell already being marked;
									// any other value counts as success.
									long success = db.writeLocation(cid,lac,address, "on");
									if (success != -1) {
										Toast toast = Toast.makeText(getActivity().getBaseContext(),"Location Cell "+cid+" : "+lac+" Marked", Toast.LENGTH_SHORT);
										toast.show();
									}else {
										Toast toast = Toast.makeText(getActivity().getBaseContext(),"Location already marked ", Toast.LENGTH_SHORT);
										toast.show();

									}
								}
							});

							alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});

							alert.show();
						}

					});
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				 
			    @Override
				public void onMapClick(LatLng latLng) {
			    	// to remove an existing user marker
			    	if (mMarker!=null){
			    		mMarker.remove();
			            mMarker=null;
			    	}
			    }
			}); 
			map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			    
			    @Override
				public void onMapLongClick(LatLng point) {	    	
			    	// At most one dropped marker exists. Any earlier one is removed before the new
			    	// one is made.
			    	if (mMarker!=null){
			    		mMarker.remove();
			            mMarker=null;
			    	}
			    	if (mMarker == null) {			   	

			            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			            View v = inflater.inflate(R.layout.custom_location_marker, null);
			            // The custom view is turned into a bitmap icon centred on the point. The
			            // title leaves CID and LAC empty, so tapping its info window does nothing.
			            mMarker = map.addMarker(new MarkerOptions().flat(true).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), v)))
			            		.anchor(0.5f, 0.5f)
			                    .position(point)
			            		.title("$"+String.format("%.6f",point.latitude)+":"+String.format("%.6f",point.longitude)+"#@"));
			            mMarker.showInfoWindow();
			        }
			    }
			});
			// Markers are drawn here only when the pager shows page 3. Otherwise
			// setUserVisibleHint draws them once the page becomes visible and the map exists.
			if(MainActivity.viewPager.getCurrentItem()==3){
				
				display();
			}
		}
		
		return view;
	}

	
	/**
	 * Renders an unattached view into a bitmap of its measured size, so it can be used as a marker
	 * icon.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The raw pixel counts carry no mode bits, so they act as unspecified measure specs and
		// the view measures to its content.
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}
	
	public static Fragment newInstance() {
        BTSFragment f = new BTSFragment();
        return f;
    }

	
	/**
	 * Adds one marker per stored cell. Calling it again first removes the set an earlier call
	 * added to markers.
	 */
	public void display()  {		
		for (Marker marker : markers)
			marker.remove();
		markers.clear();
		// The palette is used in order for each new LAC.
		LinkedList<Integer> list = new LinkedList<Integer>();		
		list.add(Color.BLACK);
		list.add(Color.BLUE);
		list.add(Color.CYAN);
		list.add(Color.GREEN);
		list.add(Color.MAGENTA);
		list.add(Color.RED);
		list.add(Color.YELLOW);		
		Iterator<Integer> iterator = list.iterator();		
		MarkerOptions markerOptions  = new MarkerOptions();
		DatabaseHandler db = new DatabaseHandler();
		Map<GsmCellLocation, LatLng> mapBTS = new HashMap<GsmCellLocation, LatLng>();
		Set<GsmCellLocation> keys;
		Map<Integer, Integer> colourMap = new HashMap<Integer,Integer>();
		CameraUpdate bts;
		LatLng myLocation = null;
		// Each stored cell maps to its position, and each key yields one marker.
		mapBTS = db.getBTSLocations(0,0);
		keys = mapBTS.keySet();
		// Without an activity or its appService, myLocation stays null and the camera is left on
		// the world view.
		if(getActivity()!=null && ((MainActivity)getActivity()).appService!=null){
			myLocation = ((MainActivity)getActivity()).appService.getLastKnownLocation();
		}
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// One view is reused for every cell. Its text and colours are reset for each key and
		// snapshotted before the next key changes them.
		View view = inflater.inflate(R.layout.bts_location, null);
		TextView numTxt = (TextView) view.findViewById(R.id.bts_txt);
		if (keys!=null){
			for(GsmCellLocation key : keys){
				LatLng coordinate = new LatLng(0.000000, 0.000000);	
				bts = CameraUpdateFactory.newLatLngZoom(coordinate, 1);				
				map.animateCamera(bts);
				markerOptions.position(mapBTS.get(key));
				numTxt.setText(String.valueOf(key.getCid()));			
				// one colour per LAC
				if(colourMap.containsKey(key.getLac())){			
					numTxt.setBackgroundColor(colourMap.get(key.getLac()));
					numTxt.setTextColor(BTSFragment.getComplementColor(colourMap.get(key.getLac())));
				}else if(iterator.hasNext()){
					int colour = iterator.next();
					numTxt.setBackgroundColor(colour);			
					colourMap.put(key.getLac(),colour);
					numTxt.setTextColor(BTSFragment.getComplementColor(colour));
				}else {
					// All seven colours are taken: they start over from the first.
					iterator=list.iterator();	
					int colour = iterator.next();
					numTxt.setBackgroundColor(colour);
					colourMap.put(key.getLac(),colour);
					numTxt.setTextColor(BTSFragment.getComplementColor(colour));
				}
				// This must keep the "$lat:long#cid@lac" form that onInfoWindowClick parses.
				markerOptions.title("$"+String.format("%.6f",mapBTS.get(key).latitude)+":"+String.format("%.6f",mapBTS.get(key).longitude)+"#"+key.getCid()+"@"+key.getLac());
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), view)));
				markers.add(map.addMarker(markerOptions));
				if (myLocation!=null){
					LatLng coordinate1 = new LatLng(myLocation.latitude, myLocation.longitude);	
					// When a location is known, the last camera move on each pass goes to it at
					// zoom 16.
					bts = CameraUpdateFactory.newLatLngZoom(coordinate1, 16);				
					map.animateCamera(bts);					
				}
			}
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	 }
	@Override
	public void onStop() {
	    super.onStop();
	 }
	 
	 /**
	  * Returning false leaves every navigation selection unhandled.
	  */
	 @Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {		    
		   return false;
	}
	
	
	/**
	 * Inverts each colour channel and keeps alpha. For example, BLUE 0xFF0000FF becomes
	 * 0xFFFFFF00, which is yellow, so the number stays readable on its background.
	 */
	public static int getComplementColor(int color) {
	    // get existing colors
	    int alpha = Color.alpha(color);
	    int red = Color.red(color);		        
	    int blue = Color.blue(color);
	    int green = Color.green(color);

	        
	    // find complements
	    red = (~red) & 0xff;            
	    blue = (~blue) & 0xff;
	    green = (~green) & 0xff;

	    return Color.argb(alpha, red, green, blue);
	}
		
	@Override
	public void onMyLocationChange(Location location) {
	}

	/**
	 * Redraws the markers whenever the page becomes visible, once the map and the activity exist.
	 */
	@Override
	public void setUserVisibleHint(boolean visible) {
	    super.setUserVisibleHint(visible);
	    if (visible) {
	        // Make sure that we are currently visible
		    if (map != null && getActivity() !=null) {		    	
		       display();
		    }
	        
	    }
	}
	
	/**
	 * Info window clicks go to the anonymous listener set in onCreateView; this method is empty.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
	}
}
