/*
 * Shows on a Google map the cell towers logged for a start and end time picked from two spinners,
 * with one marker per tower and a red line through them. Each time the page is shown, through
 * onCreateView while the pager is on page 5 or through setUserVisibleHint, it opens a database
 * file on external storage and counts logged rows that have a cid and lac but no coordinates. If
 * there are any, it shows a progress dialog and runs DownloadBTSCoordinates, which hands each pair
 * to the activity's service and calls display when it finishes. Otherwise it calls display
 * directly. display loads the time labels, sets start and end, wires the spinners and calls
 * displayMap, which redraws the towers for that range.
 */
package com.alrelio.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RouteFragment extends Fragment implements GoogleMap.OnMyLocationChangeListener{
	
	/**
	 * Table that both the row count and the download task query for towers that still lack
	 * coordinates.
	 */
	private static final String TABLE_BTS = "timed_bts_data_sorted";
    
	private GoogleMap map;
	private ViewPager mViewPager;
	private static final String DATABASE_NAME="LocationFinder_Time_BTS_DB";
	private ProgressDialog progressDialog;	
	/**
	 * Markers added by displayMap, in the order they were drawn.
	 */
	List<Marker> markers = new ArrayList<Marker>();
	Polyline polyline = null;
	/**
	 * Bounds of the chosen range, stored as entries of labels; display and the spinner listeners
	 * set them, and displayMap reads them.
	 */
	String start=null;
	String end = null;
	List<String> labels = new ArrayList<String>();
	/**
	 * The single marker placed by a long press, or null when none is shown.
	 */
	Marker mMarker = null;
	Boolean visible = false;
	/**
	 * cid and lac of the row the download task is working on.
	 */
	String cid1 = null,lac1 = null;
	 boolean result1 = false;
	 boolean flag1 = true;
	 final String LOCATION_DATABASE_NAME = "LocationFinder_Loc_DB";
		final String LOCATIONS_TABLE = "locations_data";
		 final String KEY_ID = "id";  
		 final String KEY_CID ="cid";
		 final String KEY_LAC="lac";
		final String KEY_LONG = "longitude";
		 final String KEY_LAT = "latitude";
		 final String KEY_ADDRESS="address";
		 final String KEY_STATE="state";
      /**
       * Directory named LocationFinder under the external storage root; the time/BTS database file
       * is looked up there.
       */
      File sdCard = Environment.getExternalStorageDirectory();
      File file_str = new File( sdCard.getAbsolutePath() + "/LocationFinder" );
      String DATABASE_FILE_PATH = file_str.toString();
	
	 @Override
		 public void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        setHasOptionsMenu(true);
		 }
		 
		 /**
		  * Static, so the layout holding the SupportMapFragment with id route is shared across
		  * instances; before it is returned again it must be detached from the parent it was last
		  * added to.
		  */
		 private static View view;

		 @Override
		 public View onCreateView(LayoutInflater inflater, ViewGroup container,
		          Bundle savedInstanceState) {

		     if (view != null) {
		         ViewGroup parent = (ViewGroup) view.getParent();
		         if (parent != null)
		             parent.removeView(view);
		     }
		     // If inflation throws, the exception is dropped and the view from the previous call
		     // is returned unchanged.
		     try {
		          view = inflater.inflate(R.layout.route_map, container, false);
		     } catch (InflateException e) {}
		    
		     // map is null when the map is not ready; then no listeners are set, and display is
		     // never called from this method.
		     map=((SupportMapFragment) getFragmentManager().findFragmentById(R.id.route)).getMap();
		     
		  
			if(map!=null){
				map.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater(savedInstanceState)));
				
				map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
					
					  @Override
					  public void onMapLongClick(LatLng point) {
						
						  // Removes the earlier pin, so at most one long-press marker exists at
						  // any time.
						  if (mMarker != null)  
						  { mMarker.remove(); mMarker = null; }
						    if (mMarker == null) {
						    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View marker = inflater.inflate(R.layout.custom_location_marker, null); 
						    	
						        // The title follows the key$lat:lng#cid@lac layout of tower
						        // markers, with the key, cid and lac left empty; a press at (12.5,
						        // 77.25) gives $12.500000:77.250000#@.
						        mMarker = map.addMarker(new MarkerOptions().flat(true)
						        	.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(),marker)))
		                            .anchor(0.5f, 0.5f)
		                            .position(point)
		                             .title("$"+String.format("%.6f",point.latitude)+":"+String.format("%.6f",point.longitude)+"#@"));
							
							
							
						          mMarker.showInfoWindow();
						    }					    
					   }

					
				});
				
               }
			// Loading runs here only when the pager shows page index 5 and the fragment is
			// attached to an activity.
			if(MainActivity.viewPager.getCurrentItem()==5){
			    if(getActivity()!=null){
			    	String myPath =DATABASE_FILE_PATH + File.separator + "LocationFinder_Time_BTS_DB" ;
			    	 File dbfile = new File(myPath);
			         if (dbfile.exists()) {
			    	SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH+File.separator+"LocationFinder_Time_BTS_DB", null, SQLiteDatabase.OPEN_READWRITE);
					
				      
				        // Counts rows with both cid and lac set but with no latitude or longitude
				        // yet; this count becomes the dialog's maximum.
				        Cursor cursor = db.query(TABLE_BTS, new String[]{"cid", "lac"} ,"cid IS NOT NULL AND lac IS NOT NULL AND latitude IS  NULL AND longitude IS  NULL", null, null, null, null);
				        int count = cursor.getCount();
				        cursor.close();
				        if(count>0){
					progressDialog= new ProgressDialog(getActivity());
	                progressDialog.setMessage("Downloading Lat-Long Coordinates for CID-LAC logged enteries. Please wait...");
	                progressDialog.setIndeterminate(false);
	                progressDialog.setMax(count);
	                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	                progressDialog.setCancelable(true);
	                 progressDialog.show();
	                    // This connection is closed before the task runs; the task opens its own
	                    // connection when it is created.
	                    db.close();
	                    DownloadBTSCoordinates downloadBTSCoordinates=new DownloadBTSCoordinates();
	        	                
	                downloadBTSCoordinates.execute();
			    } else{
			    	db.close();
			    	if(map!=null)
			    	display();
			    }  
			         } else{
			        	
						// Shown when the database file does not exist, so no download and no
						// drawing take place.
						Toast.makeText(getActivity(), "No Records in Location Database", Toast.LENGTH_LONG).show(); 
			        	               
			         }}}
	
		     
		     return view;
		 }
		     public static Fragment newInstance() {
		    	
		    	 RouteFragment f = new RouteFragment();
		 	   
		 		      	 return f;
		 	}
		
				 
		     public void displayMap(){
		         		          
		    	MarkerOptions markerOptions = new MarkerOptions();
		 	   PolylineOptions polylineOptions=new PolylineOptions();
		 	
		 	   // Removes everything drawn before, including the long-press marker, so only the
		 	   // chosen range is shown.
		 	   map.clear();
		 	  TimedDatabaseHandler timedDb = new TimedDatabaseHandler();
		 	Map<String,GsmCellLocationLatLng> mapBTS = new HashMap<String,GsmCellLocationLatLng>();
		 	 mapBTS =timedDb.getBTSLocations(start,end);	
		 	
		 	Set<String> keys = mapBTS.keySet();
		 	 LatLng latLng = null;
		 	 if(keys!=null){
		 		 ArrayList<LatLng> arrayPoints = new ArrayList<LatLng>();
		 		 // Zooms out to the whole world first; when at least one tower is found, the zoom
		 		 // below replaces this view.
		 		 CameraUpdate bts= CameraUpdateFactory.newLatLngZoom(new LatLng(0,0),1);
		 		 map.animateCamera(bts);
		 		GsmCellLocation cellLocation =null;
		 		 for( String key:keys ){
		 			// Each value carries both the tower's cell identity and its coordinates; the
		 			// key goes in front of the title.
		 			cellLocation = mapBTS.get(key).getGsmCellLocation();
		 		
				       
		 			latLng=mapBTS.get(key).getLatLng();			  
			          markerOptions.position(latLng);
			          // Title format: key$lat:lng#cid@lac
			          markerOptions.title(key+"$"+String.format("%.6f",latLng.latitude)+":"+String.format("%.6f",latLng.longitude)+"#"+cellLocation.getCid()+"@"+cellLocation.getLac());
			          markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.radio_icon));
			          markers.add(map.addMarker(markerOptions));
			       			        
			          // Points are added in the key order of the returned map, so the red line
			          // joins the towers in that order; with an empty map the line has no points.
			          arrayPoints.add(latLng);
				        				        
					  
		        }
		 		  polylineOptions.color(Color.RED);
		         	polylineOptions.width(3);
		             polylineOptions.addAll(arrayPoints);
		          	polyline = map.addPolyline(polylineOptions);
		            
		    // latLng holds the last tower added, so the view ends zoomed to street level on it.
		    if(latLng!=null){
		    	 bts= CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.latitude,latLng.longitude),15);
		 		 map.animateCamera(bts);
		    }
		 	 }}
		     
		     
		     public void display(){
		    	
		    				TimedDatabaseHandler timedDb = new TimedDatabaseHandler(); 
		    				// The labels list is shared with both spinner adapters and listeners,
		    				// so indexes in it serve as time positions.
		    				labels = timedDb.getTime();
		    				  if(labels.size()>0){
		    					  // Labels run newest first, so start takes the oldest and end
		    					  // takes the newest: for [t3, t2, t1], start is t1 (index 2) and
		    					  // end is t3 (index 0).
		    					  start = labels.get(labels.size()-1);
					    		  end = labels.get(0);
					    		 
		    				
		    			ArrayAdapter<String> startAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_spinner_item,labels );
			 			startAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 			
			 			final Spinner spinner_start = (Spinner) view.findViewById(R.id.spinner_start);
			 			 	spinner_start.setAdapter(startAdapter);
			 			 	// The start spinner shows the oldest label, and the end spinner keeps
			 			 	// its default position 0, the newest.
			 			 	spinner_start.setSelection(labels.size()-1);
			  			spinner_start.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			 			    @Override
			 			    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			 			       int index_start = parent.getSelectedItemPosition();
			 			      	// Labels are listed newest first, so a start above end in the list
			 			      	// is later than end; it is reset to end.
			 			      	if(index_start<labels.indexOf(end))
			 			      	{
			 			      		Toast.makeText(getActivity().getBaseContext(), "End time should be greater then start time", Toast.LENGTH_SHORT).show();
			 			     		start =end;
			 			     		spinner_start.setSelection(labels.indexOf(end), true);
			 			     		
			 			      	}
			 			     		else{
			 			     		 // An accepted start redraws the map for the new range.
			 			     		 start = labels.get(index_start);
			 			          displayMap();}
			 			     
			 			    }
							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
			 			});
			  				
			  		
			   			
		               
			     	final Spinner spinner_end = (Spinner) view.findViewById(R.id.spinner_end);
		    		
		            ArrayAdapter<String> endAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_spinner_item,labels );
				 			endAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				    spinner_end.setAdapter(endAdapter);

				    spinner_end.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				 			    @Override
				 			    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				 			        int index_end = parent.getSelectedItemPosition();
				 			       	      			    	 	
				 			       // A larger index means an earlier time, so an end placed below
				 			       // start is refused: with start at index 1, picking index 2 sets
				 			       // end back to index 1.
				 			       if(index_end>labels.indexOf(start))
				 			      	{
				 			      		Toast.makeText(getActivity().getBaseContext(), "End time should be greater then start time", Toast.LENGTH_SHORT).show();
				 			     		spinner_end.setSelection(labels.indexOf(start), true);
				 			     		end =start;
				 			      	}
				 			     		else{
				 			     		end =labels.get(index_end);
				 			     
				 			          displayMap();}
				 			    }

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
								}
				 			});
		    				
		  
					  		// Draws the full range once, right after both spinners are set up.
					  		displayMap(); 
					    
					 
		  }else{
	    	// Shown when the time list is empty.
	    	Toast.makeText(getActivity(), "No Records in Location Database", Toast.LENGTH_LONG).show();   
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
		    					
		@Override
		public void onDestroy() { 
		    super.onDestroy();
		    
		    // Dismisses the dialog so it does not outlive the fragment; the task's null checks
		    // then skip it.
		    if(progressDialog!=null)
			{
		    progressDialog.dismiss(); 
		    progressDialog = null;
			}
		} 

		@Override
		public void onMyLocationChange(Location loc) {
		}	    
		
		
	/**
	 * Called by the pager when this page is shown or hidden; when shown, it repeats the check from
	 * onCreateView, and an SQLiteException from opening or querying is swallowed.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisible) {
			
		    try {
		    	
	            if (isVisible) {
	            	String myPath =DATABASE_FILE_PATH + File.separator + "LocationFinder_Time_BTS_DB" ;
			    	 File dbfile = new File(myPath);
			         if (dbfile.exists()) {
			    	SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH+File.separator+"LocationFinder_Time_BTS_DB", null, SQLiteDatabase.OPEN_READWRITE);
					
				      
				        Cursor cursor = db.query(TABLE_BTS, new String[]{"cid", "lac"} ,"cid IS NOT NULL AND lac IS NOT NULL AND latitude IS  NULL AND longitude IS  NULL", null, null, null, null);
				      
				        // When the fragment is detached, the cursor and connection are closed with
				        // no download or redraw.
				        if(getActivity()!=null){
				             int count = cursor.getCount();
				             cursor.close();
				             if(count>0){
	            progressDialog= new ProgressDialog(getActivity());
                progressDialog.setMessage("Downloading Lat-Long Coordinates for CID-LAC logged enteries. Please wait....");                
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(count);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(true);
                progressDialog.show();
                db.close();
                    DownloadBTSCoordinates downloadBTSCoordinates=new DownloadBTSCoordinates();
        
                downloadBTSCoordinates.execute();
				      }else{
				    	  db.close();
				    	  if(map!=null)
				    	  display();
				      }
	            }else{
	            	cursor.close();
	            	db.close();
	            }}else if(getActivity()!=null){
			    	
					Toast.makeText(getActivity(), "No Records in Location Database", Toast.LENGTH_LONG).show(); 
		        	               
		         }
	            }
            }catch(SQLiteException e){
	        	
	        }
            
		
		
	}
	
	/**
	 * Renders a view into a bitmap used as a marker icon. The view is measured and laid out
	 * against the screen size taken from the context, which must be an Activity because of the
	 * cast. The bitmap gets the measured width and height.
	 */
	public static Bitmap createDrawableFromView(Context context, View view)
	{
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.buildDrawingCache();

	    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);
	    return bitmap;
	}
	
/**
 * An inner class, so it reads and writes the fragment's fields and dialog; its connection opens
 * when the object is constructed, on the creating thread.
 */
class DownloadBTSCoordinates extends AsyncTask<Integer, String, String> {
	
	SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH+File.separator+"LocationFinder_Time_BTS_DB", null, SQLiteDatabase.OPEN_READWRITE);
	@Override
    protected void onPreExecute()
    {
        super.onPreExecute();
       
        
    }
	
	@Override
    protected String doInBackground(Integer... params){
        
		// Repeats the caller's query on the background thread, so the number of rows it walks
		// matches the dialog maximum as long as no rows changed in between.
		Cursor cursor = db.query(TABLE_BTS, new String[]{"cid", "lac"} ,"cid IS NOT NULL AND lac IS NOT NULL AND latitude IS  NULL AND longitude IS  NULL", null, null, null, null);
	    int count = cursor.getCount();
		
		int totalProgress=0;
		
		if (cursor != null && cursor.moveToFirst() && count != 0) {
            Boolean hasData = true;
            while (hasData) {
            	
            	// Both values must hold integer text, because each is parsed with Integer.parseInt
            	// before it is sent.
            	cid1 = cursor.getString(0);
				lac1 = cursor.getString(1);
				
				// Progress counts rows against the maximum set from count; the third row
				// publishes "2".
				publishProgress("" + totalProgress);
		        
		        // Stop if the task was cancelled.
		        if (isCancelled())
		        {
		            cursor.close();
		            return null;
		        }
		    
		        // A pair is sent to the activity's service only while the fragment is attached;
		        // rows reached while detached are skipped but still counted.
		        if(getActivity()!=null){
		        	((MainActivity) getActivity()).appService.RqsNeighbourLocation_Route(Integer.parseInt(cid1),Integer.parseInt(lac1));
		        	
			        }
		        
		        hasData = cursor.moveToNext();
		    totalProgress++;
		       
		    
	          }	
		}
		cursor.close();
		return null;
	}
	@Override
    protected void onProgressUpdate(String... progress)
    {
        // Runs on the UI thread; the null check covers a dialog that onDestroy already dismissed.
        if(progressDialog!=null)
        	progressDialog.setProgress(Integer.parseInt(progress[0]));
    }
	
	@Override
    protected void onPostExecute(String result)
    {  
	
		// Dismisses the dialog, closes the connection and, while the fragment is still attached,
		// redraws even if fewer rows were handled than counted.
		if(progressDialog!=null){
		progressDialog.dismiss(); 
		progressDialog = null;}
		if(db!=null)
        db.close();
		if(map!=null && getActivity()!=null)
			display();
        
    }
}
}
