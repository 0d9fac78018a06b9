/*
 * Shows a Google Map with the user's position, an accuracy circle, and markers and lines that link
 * the user to the serving and neighbouring GSM cells reported by MainActivity's appService. Fixes
 * from the network and GPS providers and the "DBM_CID_LAC" and "SERVINGCELL" broadcasts all pass
 * through display(). display() removes overlays that no longer match the user or the current cells
 * and draws any that are missing. Overlays are kept in maps keyed by cid followed by lac, so each
 * cell key gets at most one marker and one line of each kind. The receiver is tied to
 * onResume/onPause, and location updates to onCreate/onDestroy.
 */
package com.alrelio.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.NeighboringCellInfo;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapFragment extends Fragment implements ActionBar.OnNavigationListener, GoogleMap.OnInfoWindowClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	
	/**
	 * Static, so it is shared by every instance of this fragment; onCreateView detaches it from an
	 * earlier parent before inflating again.
	 */
	private static View view;
	private GoogleMap map = null;
	/**
	 * Scratch list for the two end points of the line being built. It is cleared before each
	 * neighbour line and before the serving-cell line.
	 */
	private ArrayList<LatLng> arrayPoints = new ArrayList<LatLng>();
	/**
	 * Blue lines from neighbouring cells to the user, keyed by cid then lac as one string; for
	 * example cid 1234 and lac 56 give "123456".
	 */
	Map<String, Polyline> polylineNeighbour = new HashMap<String, Polyline>();
	/**
	 * Red line from the serving cell to the user, with the same cid+lac key form.
	 */
	Map<String, Polyline> polylineServing = new HashMap<String, Polyline>();
	/**
	 * Neighbour cell markers. One is added per key that is not yet present, and entries are never
	 * removed here.
	 */
	Map<String,Marker> markers = new  HashMap<String, Marker>();
	/**
	 * Serving cell markers. display() removes any entry whose key differs from the current serving
	 * cell.
	 */
	Map<String,Marker> markersSC = new  HashMap<String, Marker>();
	/**
	 * Zoom level used whenever display() moves the camera. It starts at 15 and follows the user's
	 * zoom only once initialRun is false.
	 */
	float zoom = 15;
	/**
	 * Cleared once the first serving-cell line is drawn. Until then the camera listener ignores
	 * zoom changes, so early camera animations stay at 15.
	 */
	boolean initialRun = true;
	/**
	 * Written by display() on each full redraw. lastSCText changes only when a new serving-cell
	 * marker is added.
	 */
	GsmCellLocation lastSCcellLocation; 
	String lastSCText = null;
	// location updates
	private LocationListener locationListenerGps;
	private LocationListener locationListenerNetwork;
	
	/**
	 * Set in onCreate. It is read by display() to check GPS state and by onDestroy to stop
	 * updates.
	 */
	private LocationManager locationManager = null;
	// keeps track of user position
	Marker mPositionMarker = null;
	
	//keep track of user marker location
	Marker mMarker = null;
	// Location
	Location myLocation = null;
	/**
	 * Wall-clock milliseconds of the last event display() accepted. It anchors the 10 s window for
	 * network fixes.
	 */
	long lastLocationChangedTime = 0;
	// Current accuracy information
	
	Circle accuracy = null;

	/**
	 * Registered in onCreateView and again in onResume, and unregistered in onPause.
	 */
	public MessageReceiver messageReceiver = new MessageReceiver();
		
	public MapFragment() {
	}

	/**
	 * Built in onCreate with the fused location API, using this fragment as both callbacks. Those
	 * callbacks have empty bodies below.
	 */
	private GoogleApiClient mGoogleApiClient;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// The fragment must be attached to MainActivity, because display() casts the activity to
		// it.
		locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		
		// Each listener passes only non-null fixes to display(), tagged with its provider's event
		// name.
		locationListenerGps = new MyLocationListenerGps();
		locationListenerNetwork = new MyLocationListenerNetwork();
		
		
		// Arguments are minimum time in ms and minimum distance in metres. Network fixes come at
		// most every 500 ms and after 200 m of movement; GPS fixes after 10 m.
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 500, 200,
				locationListenerNetwork);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				500, 10, locationListenerGps);
		
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
		.addApi(LocationServices.API).addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this).build();
		
		
		
	}

		


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// If inflation throws InflateException, the exception is swallowed and view keeps the
		// earlier instance. That instance must already be free of its old parent before it is
		// returned again.
		if (view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null)
	        {
	            parent.removeView(view);
	        }
	    }
	    try {
	        view = inflater.inflate(R.layout.fragment_map, container, false);
	    } catch (InflateException e) {
	    }
		
	    // Listens for the two custom actions that make MessageReceiver call display().
	    IntentFilter i = new IntentFilter();
        i.addAction("DBM_CID_LAC");
        i.addAction("SERVINGCELL");
        getActivity().registerReceiver(messageReceiver, i);
        
        
		// The map comes from the SupportMapFragment with id map. getMap can return null; in that
		// case no listeners are set and display() draws nothing.
		map = ((SupportMapFragment) getFragmentManager().findFragmentById(
				R.id.map)).getMap();
		
		
		if (map != null) {
			map.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater(savedInstanceState)));
			
			// A single tap removes the marker placed by a long press, if there is one.
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng latLng) {
					  if(mMarker != null) 
		        	   {
		        		   mMarker.remove();
		        		   mMarker = null;
		        	   }
				}
			});
			
			// A long press puts one user marker at the pressed point. Because mMarker is cleared
			// just above, the second check always passes.
			map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				
				@Override
				public void onMapLongClick(LatLng point) {
					   if(mMarker != null) 
			        	   {
			        		   mMarker.remove();
			        		   mMarker = null;
			        	   }
					   if(mMarker == null)
			        	   {
			        		    View marker = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				                        inflate(R.layout.custom_location_marker, null);
			        		    // The title has the form "$lat:lng#cid@lac" with six decimals,
			        		    // such as "$51.500000:-0.120000#@". Cid and lac are left empty
			        		    // here and for the position marker.
			        		    mMarker  = map.addMarker(new MarkerOptions().
				        		        flat(true).
				        		        icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), marker))).
				        		        anchor(0.5f, 0.5f).
				        		        position(point).
				        		        title("$"+String.format("%.6f", point.latitude)+":"+String.format("%.6f", point.longitude)+"#@"));
			   
			        		    mMarker.showInfoWindow();
			        	   }
					
				}
			});
			// Records zoom only after the initial run, so the next camera move in display() keeps
			// the user's zoom.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(CameraPosition position) {
					if(position.zoom != zoom)
					{
						if(!(initialRun))
						{
							zoom =  position.zoom;
						}
					}
					
				}
			});
		}
		return view;
	  }
	
		
	public static Fragment newInstance() {
		MapFragment f = new MapFragment();
		return f;
	}
	
		
	 private class MyLocationListenerGps implements LocationListener  {
		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				display("LocationChangedGps",loc);
			}
		}
		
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
	
	 private class MyLocationListenerNetwork implements LocationListener {
			@Override
			public void onLocationChanged(Location loc) {
				if (loc != null) {
					display("LocationChangedNetwork",loc);
				}
			}
			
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
	 
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			return false;
		}
	 /**
	  * Entry point for location fixes ("LocationChangedGps"/"LocationChangedNetwork") and
	  * broadcasts ("PowerChanged", "ServingCellChanged"). Under the appService lock it prunes
	  * stale overlays, draws missing cell markers and lines, moves the camera and puts back the
	  * position marker. A null loc skips all drawing, which is what "ServingCellChanged" passes.
	  */
	 public void display(String eventName,Location loc)
		{
			// Example of the gate below: the last accepted event is at 100000 ms and GPS is on. A
			// network fix at 105000 fails 105000 > 110000 and is dropped; one at 111000 is
			// accepted.
			boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// while GPS is enabled, network fixes are ignored for 10 s after the last update
			if((eventName == "LocationChangedNetwork" && gps_enabled == true) && (!(Calendar.getInstance().getTimeInMillis() > lastLocationChangedTime + 10000)))
			{
				
			}
			else
			{
				// Any accepted event resets this time, including GPS fixes and broadcasts, so each
				// one starts a new 10 s window in which network fixes are ignored.
				lastLocationChangedTime = Calendar.getInstance().getTimeInMillis();
				
				if (loc != null) {
					
					// Kept so broadcast-driven redraws can reuse the last fix.
					myLocation = loc;
					
					if (map != null) {
						// Only one accuracy circle exists at a time. Its radius is the fix's
						// accuracy in metres, with a yellow stroke and a fill at alpha 5 of 255.
						if(accuracy != null)
						{
							accuracy.remove();
							accuracy = null;
						}
						
						
						accuracy = map.addCircle(new CircleOptions().center(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())) 
			                .radius(myLocation.getAccuracy())
			                .strokeColor(Color.argb(255, 255, 255, 0))
			                .fillColor(Color.argb(5, 255, 255, 0))
			                .strokeWidth(2));
						// Nothing cell-related is drawn until appService exists. The lock taken
						// here is released at the end of this same block.
						if(getActivity() != null && ((MainActivity)getActivity()).appService != null)
						{
							((MainActivity)getActivity()).appService.acquireLock();
							// The two lists are read as parallel, so index i of the LatLng list
							// belongs to index i of the cell info list.
							List<LatLng> neighboringCellLatLng = ((MainActivity)getActivity()).appService
									.getNeighboringCellLatLng();
							List<NeighboringCellInfo> neighboringCell = ((MainActivity)getActivity()).appService
									.getNeighboringCellInfoMF();
							// On a location event the position marker is removed so that the block
							// at the end re-adds it at the new fix. On "PowerChanged" it stays.
							if(mPositionMarker != null && (eventName == "LocationChangedNetwork" || eventName == "LocationChangedGps"))
							{
								 mPositionMarker.remove();
								 mPositionMarker = null;
							}
							// Set iterators
							Iterator<Map.Entry<String, Polyline>> iter;
							// On a location event the first serving line found is removed and the
							// loop stops. On other events every line whose key differs from the
							// current serving cell is removed.
							if (this.polylineServing != null) {
								iter = polylineServing.entrySet().iterator();
								while (iter.hasNext()) {
									Map.Entry<String, Polyline> entry = iter
											.next();
									if(eventName == "LocationChangedNetwork" || eventName == "LocationChangedGps")
									{
										entry.getValue().remove();
										iter.remove();
									    break;
									}
									GsmCellLocation cellLocation = ((MainActivity)getActivity()).appService
											.getServingCellLocation();
									if(cellLocation != null)
									{
										if (!(entry
												.getKey()
												.equals((cellLocation.getCid()) + ""
														+ (cellLocation.getLac())))) {
											entry.getValue().remove();
											iter.remove();
										}
									}
								}
							}
							if (this.polylineNeighbour != null) {
								iter = polylineNeighbour.entrySet().iterator();
								// On a location event every neighbour line is removed, since its
								// user end point has moved. Otherwise a line is kept only if its
								// key matches a current neighbour.
								while (iter.hasNext()) {
									Map.Entry<String, Polyline> entry = iter
											.next();
									
									 if(eventName == "LocationChangedNetwork" || eventName == "LocationChangedGps")
										{
											entry.getValue().remove();
											iter.remove();
										}
									 else
									 {
									 boolean valid = false;
									 if(neighboringCell != null)
									 {
										 for (NeighboringCellInfo cellInfo : neighboringCell) {
											 if (entry
														.getKey()
														.equals((cellInfo.getCid()) + ""
																+ (cellInfo.getLac()))) {
													valid = true; 
												}
										 }
									 }
										
									if (!valid) {
										entry.getValue().remove();
										iter.remove();
									}
									 }
								}
							}
							
							// Serving markers do not depend on the user's position, so only a
							// change of serving cell removes them.
							if (this.markersSC != null) {
								Iterator<Map.Entry<String, Marker>> iterSC = markersSC.entrySet().iterator();
								while (iterSC.hasNext()) {
									Map.Entry<String, Marker> entry = iterSC
											.next();
									GsmCellLocation cellLocation = ((MainActivity)getActivity()).appService
											.getServingCellLocation();
									if(cellLocation != null)
									{
										String stringSC = (cellLocation.getCid()) + ""
												+ (cellLocation.getLac());
										if (!(entry.getKey().equals(stringSC))) {
											entry.getValue().remove();
											iterSC.remove();
										}
									}
								}
							}
							
								PolylineOptions polylineOptions;
								// Drawing polyline in the Google Map for the i-th
								// Neighbring cell
								LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								// One inflated view is reused for every neighbour icon: its text
								// is set and it is rendered to a bitmap before the next cell.
								View marker = inflater.inflate(R.layout.custom_marker_layout_nc, null);
								TextView numTxt = (TextView) marker.findViewById(R.id.nc_num_txt);
								for (int i = 0; i < neighboringCellLatLng.size(); i++) {
									polylineOptions = new PolylineOptions();
									final LatLng latlng = neighboringCellLatLng.get(i);
									// Neighbours with no known coordinates get neither a marker
									// nor a line.
									if(latlng != null && myLocation != null)
									{
										// The title carries the cell's coordinates, cid and lac,
										// for example "$51.500000:-0.120000#1234@56".
										if(!(markers.containsKey((neighboringCell.get(i).getCid()) + ""
												+ (neighboringCell.get(i).getLac()))))
										{
										MarkerOptions markerOptionsNC = new MarkerOptions();
										
										numTxt.setText((neighboringCell.get(i).getCid()) + "");
					                    
										markerOptionsNC.position(neighboringCellLatLng.get(i));
										markerOptionsNC.title("$"+String.format("%.6f", latlng.latitude)+":"+String.format("%.6f", latlng.longitude)+"#"+(neighboringCell.get(i).getCid())+"@"+(neighboringCell.get(i).getLac()));
					                    markerOptionsNC.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), marker)));
					                    markers.put((neighboringCell.get(i).getCid()) + ""
												+ (neighboringCell.get(i).getLac()),map.addMarker(markerOptionsNC));
										}
										// After a location event every neighbour line was removed
										// above, so all are drawn again from the new fix.
										if(!(polylineNeighbour.containsKey((neighboringCell.get(i).getCid()) + ""
												+ (neighboringCell.get(i).getLac())))) {
										arrayPoints.clear();
										polylineOptions.color(Color.BLUE);
										polylineOptions.width(3);
										arrayPoints.add(latlng);
											arrayPoints.add(new LatLng(myLocation.getLatitude(),myLocation
													.getLongitude()));	
										polylineOptions.addAll(arrayPoints);
										
										polylineNeighbour.put((neighboringCell.get(i).getCid()) + ""
												+ (neighboringCell.get(i).getLac()),map.addPolyline(polylineOptions));
							
									}
									}
								}
							
								
								polylineOptions = new PolylineOptions();
								arrayPoints.clear();
								MarkerOptions markerOptionsSC = new MarkerOptions();
								// The serving cell's position comes from
								// appService.getLastKnownLocation. When it is null, no serving
								// overlay is drawn and the camera does not move.
								LatLng latLng = ((MainActivity)getActivity()).appService.getLastKnownLocation();
								GsmCellLocation cellLocation = ((MainActivity)getActivity()).appService.getServingCellLocation();
								 lastSCcellLocation = cellLocation;
								 inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								 marker = inflater.inflate(R.layout.custom_marker_layout, null);
								 TextView numTxt1 = (TextView) marker.findViewById(R.id.sc_num_txt);
								if (latLng != null && myLocation != null) {
									if(!(markersSC.containsKey((cellLocation.getCid()) + ""
											+ (cellLocation.getLac()))))
									{
										 
										markerOptionsSC.position(latLng);
										 markerOptionsSC.title("$"+String.format("%.6f", latLng.latitude)+":"+String.format("%.6f", latLng.longitude)+"#"+cellLocation.getCid()+"@"+cellLocation.getLac());
										 numTxt1.setText(cellLocation.getCid() + "");
										 lastSCText = cellLocation.getCid() + "";
										 markerOptionsSC.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), marker)));
										 
										 markersSC.put((cellLocation.getCid()) + ""
													+ (cellLocation.getLac()),map.addMarker(markerOptionsSC));
										
									}
								// A red line is drawn only when none exists for this serving key.
								// After a location event the serving line was removed above, so it
								// is drawn again.
								if(!(polylineServing.containsKey((cellLocation.getCid()) + ""
										+ (cellLocation.getLac())))){
								polylineOptions.color(Color.RED);
								polylineOptions.width(3);
						        
								arrayPoints.add(latLng);
									arrayPoints.add(new LatLng(myLocation.getLatitude(),myLocation
											.getLongitude()));	
										polylineOptions.addAll(arrayPoints);
						
										
										polylineServing.put((cellLocation.getCid()) + ""
													+ (cellLocation.getLac()),map.addPolyline(polylineOptions));
						
										// From here on, the camera listener records zoom changes.
										initialRun = false;
						
									}
						
								
								// The camera goes to the user's fix at the current zoom.
								LatLng coordinate = new LatLng(myLocation.getLatitude(),
										myLocation.getLongitude());
								CameraUpdate yourLocation = null;
									yourLocation  = CameraUpdateFactory.newLatLngZoom(coordinate, zoom);
								
								map.animateCamera(yourLocation);
						
								}
							
							
							// A position marker is added with its info window shown when there is
							// none, either because it was removed above or because none exists
							// yet.
							if (mPositionMarker == null) {
								
								mPositionMarker = map.addMarker(new MarkerOptions().
						        flat(true).
						        icon(BitmapDescriptorFactory.fromResource(R.drawable.person)).
						        anchor(0.5f, 0.5f).
						        position(
						                new LatLng(myLocation.getLatitude(), myLocation
												.getLongitude())).
						                title("$"+String.format("%.6f", myLocation.getLatitude())+":"+String.format("%.6f", myLocation.getLongitude())+"#@"));
								
                                mPositionMarker.showInfoWindow();
								
							}
							
							((MainActivity)getActivity()).appService.releaseLock();
							}
					}
				}

			}
		}
	 
	/**
	 * Renders an inflated layout into a bitmap to use as a marker icon; context must be an
	 * Activity because of the cast.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The raw pixel counts are used as measure specs. With no mode bits set they read as
        // UNSPECIFIED with that size, so the view takes its natural size, and the bitmap below
        // uses that measured size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
}
	 
	/**
	 * Broadcasts without extras are ignored. The map is looked up again on each broadcast, and a
	 * "DBM_CID_LAC" broadcast redraws using the last fix in myLocation.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extra = intent.getExtras();
			if (extra != null) {
				String action = intent.getAction();
				map = ((SupportMapFragment) getFragmentManager().findFragmentById(
						R.id.map)).getMap();
				if(action.equals("DBM_CID_LAC"))
				{
					if(map != null)
			        display("PowerChanged",myLocation);
				}
				if(action.equals("SERVINGCELL"))
				{
					if(map != null)
					display("ServingCellChanged",null);
				}
							
			}
		}
	}
	
	/**
	 * Registers for the same two actions as onCreateView, so that broadcasts arrive while the
	 * fragment is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter i = new IntentFilter();
        i.addAction("DBM_CID_LAC");
        i.addAction("SERVINGCELL");
        getActivity().registerReceiver(messageReceiver, i);
	}
	
	@Override
	public void onPause() {
		// Pairs with the registration in onResume; it also drops the one made in onCreateView.
		getActivity().unregisterReceiver(messageReceiver);
		super.onPause();
	}
	 
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the location updates requested in onCreate.
		locationManager.removeUpdates(locationListenerNetwork);
		locationManager.removeUpdates(locationListenerGps);
		super.onDestroy();
	}


	@Override
	public void onInfoWindowClick(Marker arg0) {
		
	}
	@Override
	public void onConnected(Bundle arg0) {
		
		
	}
	


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}



	@Override
	public void onConnectionSuspended(int arg0) {
		
	}

}
