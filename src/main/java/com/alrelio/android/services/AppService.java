/*
 * Tracks the phone's GSM serving cell and its neighbouring cells, finds their coordinates, and
 * shares the results with bound clients through IAppService getters and broadcasts. Telephony
 * callbacks drive everything. A cell-location change records the cell, broadcasts it, and starts a
 * background lookup (local database first, then an HTTP POST to the configured lookup URL). That
 * lookup's result goes to processLocObtained on the main thread, which saves it in preferences and
 * reverse-geocodes it on a separate thread. Signal-strength and cell changes also rescan
 * neighbouring cells and resolve each one through an in-memory cache, then the database, then the
 * network. Results live in shared fields that the getters return as they stand. A one-permit
 * semaphore is offered to clients through acquireLock and releaseLock.
 */
package com.alrelio.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.alrelio.android.DatabaseHandler;
import com.alrelio.android.TimedDatabaseHandler;
import com.alrelio.android.interfaces.IAppService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

public class AppService extends Service implements IAppService {

	MyPhoneStateListener MyListener;
    TelephonyManager Tel;
	PendingIntent pendingIntent;
	int network;
	/**
	 * After the first GSM cell update these hold labelled display text such as " GSM Cell ID
	 * (CID): 1234", not bare numbers, and they are null before it; broadcasts and getCID/getLAC
	 * pass this text on.
	 */
	String cid = null;
	String lac = null;
	String dBm = null;
	String stringNeighboring = null;
	/**
	 * NeighboringList is the latest list read by scanNeighbourBTS. NeighboringListMF is the
	 * snapshot the neighbour lookup task worked through, so entries of neighboringCellLatLng line
	 * up by index with NeighboringListMF, not necessarily with NeighboringList.
	 */
	List<NeighboringCellInfo> NeighboringList;
	List<NeighboringCellInfo> NeighboringListMF;
	SharedPreferences preferences;
	String coordinates = null;
	String address = null;
	String restoredServingCell = null;
	Location lastKnownLocation = null;
	GsmCellLocation servingCellLocation = null;
	SpannableStringBuilder ssbAddress;
	SpannableStringBuilder ssbCoordinates;
	SpannableStringBuilder ssbServingCell = null;
	/**
	 * One entry per neighbour in NeighboringListMF, in the same order, holding null where no
	 * position was found.
	 */
	ArrayList<LatLng> neighboringCellLatLng = new ArrayList<LatLng>();
	/**
	 * In-memory cache from a "cid:lac" key to a position, kept for the life of the service; only
	 * successful lookups are stored, so failed cells are looked up again on the next scan.
	 */
	Map<String, LatLng> map = new HashMap<String, LatLng>();
	View view;
	
	AlarmManager alarm;
	
	/**
	 * A fair semaphore with one permit, created in onCreate. The service never takes it itself; it
	 * exists only for clients calling acquireLock and releaseLock.
	 */
	private Semaphore semaphoreLock;
	
	private final IBinder mBinder = new IMBinder();
	
	private class MyPhoneStateListener extends PhoneStateListener {
		/* Get the Signal strength from the provider, each time there is an update */
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
            // The raw GSM value is an ASU level from 0 to 31, with 99 reported when the strength
            // is not known.
            if(signalStrength.getGsmSignalStrength()==99)
            	dBm = "Unknown";
			else {
                // Converts ASU to dBm as 2 × ASU − 113; for example ASU 15 gives 30 − 113 = −83,
                // shown as "-83 dBm".
                int level=signalStrength.getGsmSignalStrength()*2-113;
            	dBm = String.valueOf(level)+" dBm";
			}
            dBm = " Received Signal Strength Indicator(RSSI) : "+dBm;
            // Because this callback fires on every signal update, the neighbour list and its
            // background position lookup are refreshed far more often than the serving cell.
            scanNeighbourBTS();
            
            // cid and lac are sent as they currently stand, so before any cell update these extras
            // are null.
            Intent i = new Intent("DBM_CID_LAC");
            i.setAction("DBM_CID_LAC");
            i.putExtra("DBM",dBm);
            i.putExtra("CID", cid);
            i.putExtra("LAC", lac);
            sendBroadcast(i);
		}

		@Override
        public void onCellLocationChanged(CellLocation location)
        {
            super.onCellLocationChanged(location);
            // Only GSM cells are handled; other CellLocation types are ignored and leave cid and
            // lac unchanged.
            if(location instanceof GsmCellLocation){
            	GsmCellLocation gsmCellLocation = (GsmCellLocation)location;
            	if (gsmCellLocation != null){
                    cid = String.valueOf(gsmCellLocation.getCid());
                    lac = String.valueOf(gsmCellLocation.getLac());
                    // The raw numeric strings are stored here, before the labels are added a few
                    // lines below.
                    DatabaseHandler db_cidLac = new DatabaseHandler();
                    db_cidLac.addCidLac(cid,lac,networkOperator(),networkType());
                    // addCidLacToServingCellDB parses cid and lac with Integer.parseInt, so it
                    // must run before they are overwritten with labelled text; swapping these
                    // steps would make the parse fail.
                    addCidLacToServingCellDB(cid,lac);
                    
                    cid = " GSM Cell ID (CID): "+cid;
                    lac = " GSM Location Area Code(LAC): "+lac;
                    
                    // Broadcasts the Intent to receivers.
        			Intent intent = new Intent("CID_LAC");
        			intent.setAction("CID_LAC");
        			intent.putExtra("CID",cid);
                    intent.putExtra("LAC",lac);
        			sendBroadcast(intent);
                    
                    // cell_changed is true when the CID differs from the one saved in preferences.
                    // The default of -1 makes the first update, and the first after clearHistory,
                    // count as a change; the new CID is committed only in that case.
                    SharedPreferences.Editor editor = preferences.edit();
            		boolean cell_changed = false;
                    int prefCid = preferences.getInt("CID",-1);
                    if (gsmCellLocation.getCid() != prefCid){
                    	cell_changed = true;
                        editor.putInt("CID", gsmCellLocation.getCid());
                        editor.commit();
                    }
                    
                    // The lookup runs off the main thread, and its result reaches
                    // processLocObtained later through onPostExecute.
                    new DoBackgroundTask_sendLocRequest().execute(cell_changed);
                    
                    // Broadcasts the Intent to receivers.
        			Intent intent1 = new Intent("SERVINGCELL");
        			intent1.setAction("SERVINGCELL");
        			sendBroadcast(intent1);
                    
                    scanNeighbourBTS();
                }
            }
        }
    }
	
	/**
	 * Handed to clients by onBind; getService returns this service instance through the
	 * IAppService interface.
	 */
	public class IMBinder extends Binder {
		// Specifically used by service to access this service
		public IAppService getService() {
			return AppService.this;
		}
	}
	
	@Override
	public void onCreate() {
		// Place the service in the foreground
		startForeground(0, null);
		// Register the listener with the telephony manager
		MyListener = new MyPhoneStateListener();
		Tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // One listener receives both kinds of callback; onDestroy unregisters it with LISTEN_NONE.
        Tel.listen(MyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
	
        // The "LocationFinder" preferences file holds the last CID, the last known coordinates and
        // an optional "Lookup URL"; clearHistory wipes all of them.
        preferences = getSharedPreferences("LocationFinder", Context.MODE_PRIVATE);
        semaphoreLock = new Semaphore(1,true);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this the telephony manager would keep calling the listener after the service is
		// gone.
		Tel.listen(MyListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	/** The service is starting, due to a call to startService() */
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed; the intent itself
		// is not examined.
		return START_STICKY;
	}


	@Override
	/** A client is binding to the service with bindService() */
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder, and with it the same service instance and shared
		// fields.
		return mBinder;
	}
	
	/**
	 * Reads the neighbouring cells, broadcasts them as text, then starts the task that finds their
	 * positions. Both listener callbacks call it.
	 */
	private void scanNeighbourBTS () {
    	// finding neighbouring cell Id
		TelephonyManager tm_neighboring = (TelephonyManager) AppService.this.getSystemService(Context.TELEPHONY_SERVICE);
                
		// The platform may return null; the loop guard then leaves stringNeighboring empty, and an
		// empty string is still broadcast.
		NeighboringList = tm_neighboring.getNeighboringCellInfo();
		stringNeighboring = "";
		// Builds one line per neighbour, for example two cells give " LAC: 10 CID: 501\n LAC: 10
		// CID: 502\n".
		for(int i=0;NeighboringList!=null && i<NeighboringList.size();i++)
			stringNeighboring += " LAC: "+NeighboringList.get(i).getLac()+" CID: "+NeighboringList.get(i).getCid()+"\n";
        
        // Broadcasts the Intent to receivers.
		Intent in = new Intent("NEIGHBOURING_CELL");
		in.setAction("NEIGHBOURING_CELL");
		in.putExtra("NEIGHBOURING_CELL",stringNeighboring);
		sendBroadcast(in);
        
		// The lookup runs as a background task, so this method returns before any neighbour
		// positions are known.
		NeighbouringCellLatLng();
    }
    
    /**
     * Writes the lookup request body in big-endian DataOutputStream form: a fixed header, then
     * cell ID, LAC, MNC and MCC as four ints in that order, then two zero ints. Both RqsLocation
     * and the neighbour lookups use it.
     */
    private void WriteData(OutputStream out, int cellID, int locationAreaCode, int mobileNetworkCode, int mobileCountryCode)
    throws IOException
    {
        DataOutputStream dataOutputStream = new DataOutputStream(out);
        dataOutputStream.writeShort(21);
        dataOutputStream.writeLong(0);
        dataOutputStream.writeUTF("en");
        dataOutputStream.writeUTF("Android");
        dataOutputStream.writeUTF("1.0");
        dataOutputStream.writeUTF("Web");
        dataOutputStream.writeByte(27);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(3);
        dataOutputStream.writeUTF("");
        dataOutputStream.writeInt(cellID);
        dataOutputStream.writeInt(locationAreaCode);
        dataOutputStream.writeInt(mobileNetworkCode);
        dataOutputStream.writeInt(mobileCountryCode);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        // The flush pushes the whole body onto the connection before the caller starts reading the
        // response.
        dataOutputStream.flush();
    }

	/**
	 * Resolves a location to a multi-line address on a new thread: first from the database cache,
	 * otherwise from the Geocoder, whose result is then cached. It stores the text in ssbAddress
	 * and returns at once, before the address is known.
	 */
	public void getAddressFromLocation (final boolean cell_changed, final Location location, final Context context, final Integer... params) {
        final Thread thread = new Thread() {
        	@Override
            public void run() {
                Geocoder gc = new Geocoder(context, Locale.getDefault());
                String result = null;
                DatabaseHandler db = new DatabaseHandler();
                try { 
                	if(location != null)
                		result = db.getAddressLocation(location);
                    // result stays null either when the database has no address for this location
                    // or when location was null.
                    if (result==null){
                        List<Address> addressList = gc.getFromLocation(
                            		location.getLatitude(), location.getLongitude(), 1);
                        // Only the first Geocoder match is used; an empty list leaves result null
                        // and ssbAddress unchanged.
                        if (addressList != null && addressList.size() > 0) {
                            Address address = addressList.get(0);
    
                            // The non-null lines are joined, each after the first on a new line.
                            // The other fields are then appended, each on a new line.
                            for(int i=0;i<=address.getMaxAddressLineIndex();i++)
                                if(address.getAddressLine(i)!=null) {                              
                                   // Non-null address lines are joined with newlines, so lines "12
                                   // Main St" and "Springfield" give "12 Main St\nSpringfield".
                                   result = (result==null?"":result+"\n")+address.getAddressLine(i);
                            }
                            if (address.getLocality()!=null){ 
                                result = result+"\n"+address.getLocality(); 
                            }
                            if (address.getFeatureName()!=null){
                                result =result+"\n"+address.getFeatureName();
                            }
                            if (address.getSubAdminArea()!=null){
                                result = result+ "\n"+address.getSubAdminArea(); 
                            }
                            if (address.getAdminArea()!=null){
                                result = result+"\nState : "+address.getAdminArea();
                            }
                            if (address.getPostalCode()!=null){
                                result = result+"\nPostal code : "+address.getPostalCode(); 
                            }
                            if (address.getCountryName()!=null){
                                result = result+"\nCountry : "+address.getCountryName();
                            }
                            // The text is stored with a trailing period, so the cached and freshly
                            // geocoded forms match.
                            result = result+".";
                            db.addAddress(location, result);
                        }
                    }
                    // ssbAddress is replaced only when an address was found; otherwise getLocation
                    // keeps returning the earlier address.
                    if (result != null)
                        ssbAddress = new SpannableStringBuilder(result);
                }
                catch(IOException e) { 
                    // Geocoder failures are swallowed here, leaving ssbAddress and the database
                    // unchanged.
                    if(e.toString().contains("Service not Available")){
                    }
                } 
            }
        };
    
        thread.start();
    }
	
	/**
	 * Reverse-geocodes a location on the caller's thread and stores the address in the database
	 * only; it neither checks the cache first nor updates ssbAddress. The Geocoder call can block
	 * on the network, so callers on the main thread wait for it.
	 */
	@Override
    public void addAddressFromLocation(Location location) {

		String result = null;
		DatabaseHandler db = new DatabaseHandler();
		Geocoder gc = new Geocoder(getApplicationContext(), Locale.getDefault());
		
		if(result==null){
            List<Address> addressList = null;
			try {
                    addressList = gc.getFromLocation(
                                        location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
            	e.printStackTrace();
            }
            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);               
                // Here every line is preceded by a newline, so lines "A" and "B" give "\nA\nB",
                // unlike the joined form in getAddressFromLocation.
                for(int i=0;i<=address.getMaxAddressLineIndex();i++)
                    	if(address.getAddressLine(i)!=null)
                    		result = (result==null?"":result)+"\n"+address.getAddressLine(i);				
            		if (address.getLocality()!=null){ 
                            result = result+"\n"+address.getLocality(); 
            		}
                    if (address.getFeatureName()!=null){
                            result =result+"\n"+address.getFeatureName();
                    }
                    if (address.getSubAdminArea()!=null){
                            result = result + "\n"+address.getSubAdminArea();
                    }
                    if (address.getAdminArea()!=null){
                            result = result +"\nState : "+address.getAdminArea();
                    }
                    if (address.getPostalCode()!=null){
                            result = result + "\nPostal code : "+address.getPostalCode();
                    }
                    if (address.getCountryName()!=null){
                            result = result +"\nCountry : "+address.getCountryName();
                    }
                    result = result + ".";
                    
                    // Runs only when the Geocoder returned a match; an IOException above leaves
                    // addressList null and nothing is stored.
                    db.addAddress(location, result);
                }
		}
	}
    
    /**
     * Called on the main thread from the lookup task's onPostExecute. A null location changes
     * nothing. Otherwise it saves the coordinates and starts the address thread, passing
     * cell_changed on.
     */
    public void processLocObtained(Boolean cell_changed, Location location) throws InterruptedException {	
    	SharedPreferences.Editor editor = preferences.edit();
    	
    	if(location != null) {
    		lastKnownLocation = location;
		    // Preferences cannot hold doubles, so each coordinate is stored as its IEEE bit
		    // pattern; reading it back needs Double.longBitsToDouble.
		    editor.putLong("LASTKNOWNLOCATION-LATITUDE", Double.doubleToLongBits(lastKnownLocation.getLatitude()));
		    editor.putLong("LASTKNOWNLOCATION-LONGITUDE", Double.doubleToLongBits(lastKnownLocation.getLongitude()));
			editor.commit();
			
			getAddressFromLocation(cell_changed, location, getApplicationContext());
    	}
    }
	
    /**
     * Finds the serving cell's position from the database or, failing that, from the lookup URL.
     * It runs on the lookup task's worker thread and returns null when the operator code is
     * unusable or no position is found.
     */
    private Location RqsLocation () {
        // The "Lookup URL" preference overrides the built-in default; clearHistory removes any
        // override.
        String urlmmap = getSharedPreferences("LocationFinder", MODE_PRIVATE).getString("Lookup URL", "https://www.google.com/glm/mmap");
        URL url;
        Location location = null;
        int cid = 0, lac = 0, mnc = 0, mcc = 0;
        boolean update = false;
        DatabaseHandler db = new DatabaseHandler();
        
        
    	TelephonyManager tm = (TelephonyManager)AppService.this.getSystemService(Context.TELEPHONY_SERVICE);
    	GsmCellLocation gsmCellLocation = (GsmCellLocation)tm.getCellLocation();
    	String networkOperator = tm.getNetworkOperator();
    	// The operator string is MCC then MNC, so "310260" gives mcc 310 and mnc 260. A string
    	// shorter than three characters throws, which is caught here, leaving mcc 0 so the method
    	// returns early.
    	if (networkOperator != null) {
					try {
						mcc = Integer.parseInt(networkOperator.substring(0, 3));
						mnc = Integer.parseInt(networkOperator.substring(3));
					} catch (StringIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
        }
       		
        // A zero MCC means no usable operator, so no lookup is attempted and null is returned.
        // An MNC of 0 is a real network code (for example 460 00).
        if (mcc == 0)
                return location;
        
        if (gsmCellLocation != null) {
    		
        	// A cached position skips the network request, and update stays false, so the database
        	// is not written again for it.
        	location = db.getLocation(gsmCellLocation);
    		
						if (gsmCellLocation != null && location == null ) {
                        	
						cid = gsmCellLocation
                                                        .getCid();
                        lac = gsmCellLocation
                                                        .getLac();
                            
                        try {
                            url = new URL(urlmmap);

                            URLConnection conn = url.openConnection();
                            HttpURLConnection httpConn = (HttpURLConnection) conn;
        
                            httpConn.setRequestMethod("POST");
                            httpConn.setDoOutput(true);
                            httpConn.setDoInput(true);
            
                            httpConn.connect();
            
                            OutputStream outputStream = httpConn.getOutputStream();
                            WriteData(outputStream, cid, lac, mnc, mcc);
            
                            InputStream inputStream = httpConn.getInputStream();
                            DataInputStream datainputStream = new DataInputStream(inputStream);
                            // The leading short and byte of the response are read and discarded so
                            // that the next read is the status int.
                            datainputStream.readShort();
                            datainputStream.readByte();
                            int result = datainputStream.readInt();
            
                            // Status 0 means two more ints follow with latitude and longitude in
                            // millionths of a degree; for example 28613939 becomes 28.613939. Any
                            // other status leaves location null.
                            if (result == 0) {
                                    location = new Location("SSG");
                                    location.setLatitude(datainputStream.readInt() / 1000000.0);
                                    location.setLongitude(datainputStream.readInt() / 1000000.0);
                                    location.setAltitude(0);
                                    location.setProvider("GSM");
                                    location.setTime(System.currentTimeMillis());
                                    update = true;
                            }
                            httpConn.disconnect();
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                        }
                }
        }
        
        // The database is updated only for a position fetched over the network in this call, never
        // for one read from the cache.
        if (location != null && update){
        	db.updateLocation(Integer.toString(cid), Integer.toString(lac), new LatLng(location.getLatitude(),location.getLongitude()));
        }
        
        
        if(location != null) {
        	lastKnownLocation = location;
	    	SharedPreferences.Editor editor = preferences.edit();
	    	editor.putLong("LASTKNOWNLOCATION-LATITUDE", Double.doubleToLongBits(lastKnownLocation.getLatitude()));
	        editor.putLong("LASTKNOWNLOCATION-LONGITUDE", Double.doubleToLongBits(lastKnownLocation.getLongitude()));
    		editor.commit();
    		// The serving cell, the last known location and their texts change only when a position
    		// was found. On failure they keep their earlier values.
    		servingCellLocation = gsmCellLocation;
    		ssbCoordinates = new SpannableStringBuilder(location.getLatitude()+", "+location.getLongitude());
    		ssbServingCell = new SpannableStringBuilder("CID: "+gsmCellLocation.getCid()+" LAC: "+gsmCellLocation.getLac());
        	// Records the position against the serving cell's CID and LAC, whether it came from
        	// the cache or the network.
        	db.updateServiceCellLocation(Integer.toString(gsmCellLocation.getCid()), Integer.toString(gsmCellLocation.getLac()), new LatLng(location.getLatitude(),location.getLongitude()));
    	}
    	
        return location;
    }
	
	/**
	 * Carries cell_changed through the background lookup unchanged, so it arrives together with
	 * the location in onPostExecute.
	 */
	private class DoBackgroundTask_sendLocRequest extends AsyncTask<Boolean, Void, Pair<Boolean, Location>> {
    	@Override
        protected Pair<Boolean, Location> doInBackground(Boolean... params) {
           	Location location = RqsLocation();
            // params[0] is the cell_changed flag given to execute; the location may be null.
            return Pair.create(params[0], location);
        }
        
        @Override
        protected void onPostExecute(Pair pair) {
			try {
				// onPostExecute runs on the main thread, so processLocObtained and the preference
				// writes it makes happen there.
				processLocObtained((Boolean)pair.first, (Location)pair.second);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}   
        }
    }
	
	/**
	 * Starts the neighbour lookup task and returns at once; the task reads NeighboringList when it
	 * runs, which may be after later scans have replaced it.
	 */
	public void NeighbouringCellLatLng() {
		new DoBackgroundTask_neighbouringCellLoc().execute();
	}
	
	/**
	 * Finds a position for each neighbour in a fresh snapshot and writes neighboringCellLatLng and
	 * map from its worker thread. Its result is always null and onPostExecute does nothing;
	 * results are read only through the getters.
	 */
	private class DoBackgroundTask_neighbouringCellLoc extends AsyncTask<Void, Void, Location> {
	    protected Location doInBackground(Void... voided) {
	    	Location location = null;
			// Taking one reference fixes the list for this run, so a rescan that replaces
			// NeighboringList cannot change it mid-loop.
			NeighboringListMF = NeighboringList;
			// Clearing first lets add(i, ...) below be valid: each pass adds exactly one entry, so
			// the list size always equals i when the next entry is added.
			neighboringCellLatLng.clear();
			DatabaseHandler db_cidLac;
			db_cidLac = new DatabaseHandler();
			for(int i=0;NeighboringListMF!=null && i<NeighboringListMF.size();i++) {
				// Every neighbour is recorded with the operator and network type, whether or not
				// its position is later found.
				db_cidLac.addCidLac(Integer.toString(NeighboringListMF.get(i).getCid()),Integer.toString(NeighboringListMF.get(i).getLac()),networkOperator(),networkType());
				// For example CID 501 and LAC 10 give the key "501:10".
				String key = Integer.toString(NeighboringListMF.get(i).getCid())+":"+Integer.toString(NeighboringListMF.get(i).getLac());
				LatLng latlng;
				
				if(map.containsKey(key)) {
					latlng = map.get(key);
					// A cache hit avoids both the database and the network for this neighbour.
					neighboringCellLatLng.add(i, latlng);
				} else {
					latlng = RqsNeighbourLocation(NeighboringListMF.get(i).getCid(),NeighboringListMF.get(i).getLac());
					if(latlng != null) {
						neighboringCellLatLng.add(i, latlng);
						map.put(key, latlng);
						db_cidLac.updateLocation(Integer.toString(NeighboringListMF.get(i).getCid()),Integer.toString(NeighboringListMF.get(i).getLac()),latlng);
					} else {
						// A null placeholder keeps index i matching the neighbour's place in
						// NeighboringListMF.
						neighboringCellLatLng.add(i, null);
					}
				}
			}
	        return location;
	    }
	
	    @Override
	    protected void onPostExecute(Location location) {
	    	
	    }
	}
	
	/**
	 * Finds one neighbour's position from the database or the lookup URL and returns it as a
	 * LatLng, or null. Passing 1 as the first extra argument skips the database and always asks
	 * the network.
	 */
	@Override
	public LatLng RqsNeighbourLocation (int neighbourCid, int neighbourLac, Integer... params) {
		Boolean flag_refresh = false;
        // Any other value, or no extra argument, allows the cached position to be used.
        if (params.length>0 && params[0]==1)
            flag_refresh = true;

		TelephonyManager tm = (TelephonyManager)AppService.this.getSystemService(Context.TELEPHONY_SERVICE);
    	String networkOperator = tm.getNetworkOperator();
    	int mcc = 0, mnc=0;
    	if (networkOperator != null) {
					try {
						mcc = Integer.parseInt(networkOperator.substring(0, 3));
						mnc = Integer.parseInt(networkOperator.substring(3));
					} catch (StringIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
        }
		
		String urlmmap = getSharedPreferences("LocationFinder", MODE_PRIVATE).getString("Lookup URL", "https://www.google.com/glm/mmap");
        URL url;
        Location location = null;
        int cid = neighbourCid, lac = neighbourLac;
        GsmCellLocation gsmCellLocation = null;
        boolean update = false;
        DatabaseHandler db = new DatabaseHandler();
        
        // An unusable operator code ends the lookup before any database or network access.
        if (mcc == 0)
            return null;
        
        // A GsmCellLocation is built from the given values so the same database query used for the
        // serving cell can be reused.
        gsmCellLocation = new GsmCellLocation( );     
        gsmCellLocation.setLacAndCid(neighbourLac, neighbourCid);
        
        if(gsmCellLocation!=null && !flag_refresh)
        	location = db.getLocation(gsmCellLocation);
		if(location==null) {
			cid = gsmCellLocation
                                            .getCid();
            lac = gsmCellLocation
                                            .getLac();    
            try {
                url = new URL(urlmmap);
    
                URLConnection conn = url.openConnection();
                HttpURLConnection httpConn = (HttpURLConnection) conn;
    
                httpConn.setRequestMethod("POST");
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);

                httpConn.connect();

                OutputStream outputStream = httpConn.getOutputStream();
                WriteData(outputStream, cid, lac, mnc, mcc);
    
                InputStream inputStream = httpConn.getInputStream();
                DataInputStream datainputStream = new DataInputStream(inputStream);
                datainputStream.readShort();
                datainputStream.readByte();
                int result = datainputStream.readInt();
    
                if (result == 0) {
                    location = new Location("SSG");
                    location.setLatitude(datainputStream.readInt() / 1000000.0);
                    location.setLongitude(datainputStream.readInt() / 1000000.0);
                    location.setAltitude(0);
                    location.setProvider("GSM");
                    location.setTime(System.currentTimeMillis());
                    update = true;
                }
                httpConn.disconnect();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            
        }                               
        // As in RqsLocation, only a position fetched over the network in this call is written back
        // to the database.
        if (location != null && update){
            db.updateLocation(Integer.toString(cid), Integer.toString(lac), new LatLng(location.getLatitude(),location.getLongitude()));
        }
        // A Location is used internally but callers receive only latitude and longitude.
        return location != null ? new LatLng(location.getLatitude(),location.getLongitude()) : null;	
	}
	
	/**
	 * Works like RqsNeighbourLocation without the refresh option, and it also writes every
	 * position found, cached or fetched, to the timed database.
	 */
	@Override
	public LatLng RqsNeighbourLocation_Route (int neighbourCid, int neighbourLac) {
		TelephonyManager tm = (TelephonyManager)AppService.this.getSystemService(Context.TELEPHONY_SERVICE);
    	String networkOperator = tm.getNetworkOperator();
    	int mcc = 0, mnc=0;
    	if (networkOperator != null) {
					try {
						mcc = Integer.parseInt(networkOperator.substring(0, 3));
						mnc = Integer.parseInt(networkOperator.substring(3));
					} catch (StringIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
        }
		
		String urlmmap = getSharedPreferences("LocationFinder", MODE_PRIVATE).getString("Lookup URL", "https://www.google.com/glm/mmap");
        URL url;
        Location location = null;
        int cid = neighbourCid, lac = neighbourLac;
        GsmCellLocation gsmCellLocation;
        boolean update = false;
        DatabaseHandler db = new DatabaseHandler();
        TimedDatabaseHandler db_timed = new TimedDatabaseHandler();
        
        if (mcc == 0)
            return null;
        
        gsmCellLocation = new GsmCellLocation( );     
        gsmCellLocation.setLacAndCid(neighbourLac, neighbourCid);
        
        // The cache is always consulted first here; there is no way to force a network request.
        if(gsmCellLocation!=null)
        	location = db.getLocation(gsmCellLocation);
		if(location==null) {
			cid = gsmCellLocation
                                            .getCid();
            lac = gsmCellLocation
                                            .getLac();    
            
            try {
                url = new URL(urlmmap);
    
                URLConnection conn = url.openConnection();
                HttpURLConnection httpConn = (HttpURLConnection) conn;
    
                httpConn.setRequestMethod("POST");
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);
    
                httpConn.connect();
    
                OutputStream outputStream = httpConn.getOutputStream();
                WriteData(outputStream, cid, lac, mnc, mcc);
    
                InputStream inputStream = httpConn.getInputStream();
                DataInputStream datainputStream = new DataInputStream(inputStream);
                datainputStream.readShort();
                datainputStream.readByte();
                int result = datainputStream.readInt();
    
                if (result == 0) {
                    location = new Location("SSG");
                    location.setLatitude(datainputStream.readInt() / 1000000.0);
                    location.setLongitude(datainputStream.readInt() / 1000000.0);
                    location.setAltitude(0);
                    location.setProvider("GSM");
                    location.setTime(System.currentTimeMillis());
                    update = true;
                }
                httpConn.disconnect();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            
        }                               
        if (location != null && update){
            // A freshly fetched cell first gets its CID/LAC record, with operator and network
            // type, before its position is stored.
            db.addCidLac(Integer.toString(cid), Integer.toString(lac), networkOperator(), networkType());
        	db.updateLocation(Integer.toString(cid), Integer.toString(lac), new LatLng(location.getLatitude(),location.getLongitude()));
        }
        
        if(location != null) {
        	// Runs for cached positions too, so each successful call adds an entry to the timed
        	// database.
        	db_timed.addLocationCidLac(Integer.toString(cid), Integer.toString(lac), new LatLng(location.getLatitude(),location.getLongitude()));
    	}
        
        return location != null ? new LatLng(location.getLatitude(),location.getLongitude()) : null;	
	}
	
	@Override
	public String getdBm() {
		return dBm;	
	}
	
	@Override
	public String getNeighbouring() {
		return stringNeighboring;
	}
	
	@Override
	public String getCID() {
		return cid;
	}
	
	@Override
	public String getLAC() {
		return lac;
	}
	
	@Override
	public SpannableStringBuilder getLocation() {
		return ssbAddress;
	}
	
	@Override
	public SpannableStringBuilder getLatLong() {
		return ssbCoordinates;
	}
	
	@Override
	public SpannableStringBuilder getServingCell() {
		return ssbServingCell;
	}
	
	/**
	 * Removes every preference, including the saved CID, the last known coordinates and any lookup
	 * URL override, so the next cell update counts as a change. Only address, coordinates and
	 * ssbServingCell are reset in memory; ssbAddress, ssbCoordinates and lastKnownLocation keep
	 * their values.
	 */
	@Override
	public void clearHistory() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
		address = null;
		coordinates = null;
		ssbServingCell = null;
	}
	
	@Override
	public LatLng getLastKnownLocation() {
		// A new LatLng is built on each call from the most recent location set by RqsLocation or
		// processLocObtained.
		return lastKnownLocation != null ? 
				new LatLng(lastKnownLocation.getLatitude(),lastKnownLocation.getLongitude()) : null;
	}
	
	@Override
	public GsmCellLocation getServingCellLocation() {
		return servingCellLocation;
	}
	
	@Override
	public List<NeighboringCellInfo> getNeighboringCellInfo() {
		return NeighboringList;
	}
	
	@Override
	public List<NeighboringCellInfo> getNeighboringCellInfoMF() {
		return NeighboringListMF;
	}
	
	@Override
	public List<LatLng> getNeighboringCellLatLng() {
		return neighboringCellLatLng;
	}
	
	@Override
	public void acquireLock() {
		try {
			// Blocks until the single permit is free; if interrupted, it prints the trace and
			// returns without holding the permit.
			semaphoreLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void releaseLock() {
		// Each call adds a permit, whether or not this caller holds one.
		semaphoreLock.release();
	}
	
	/**
	 * Maps a TelephonyManager network-type constant to a display label; several constants share a
	 * label, for example all three EVDO revisions give "3G - EVDO", and any unlisted value gives
	 * "Unknown".
	 */
	public String getNetworkClass(int networkType) {
		String networkGeneration;
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			networkGeneration = "2G - GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkGeneration = "2G - EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkGeneration = "3G - UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkGeneration = "3G - HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			networkGeneration = "3G - HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkGeneration = "3G - HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			networkGeneration = "3G - HSPAP";
			break;    
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkGeneration = "2G - CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			networkGeneration = "3G - EVDO";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			networkGeneration = "3G - EVDO";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			networkGeneration = "3G - EVDO";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			networkGeneration = "2G";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			networkGeneration = "2G";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			networkGeneration = "4G";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			networkGeneration = "3G";
			break;
		default:
			networkGeneration = "Unknown";
			break;
		}
		return networkGeneration;
	}
	
	/**
	 * Returns the SIM operator's name, not the MCC/MNC string used by the lookups.
	 */
	private String networkOperator() {
		TelephonyManager tm = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tm.getSimOperatorName();
		return networkOperator;
	}
	
	private String networkType() {
		TelephonyManager tm = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		return getNetworkClass(tm.getNetworkType());
	}
	
	/**
	 * Records a serving-cell visit with timestamps, operator and network type, then copies any
	 * known position and address for that cell into the serving-cell records. cid and lac must be
	 * plain numeric strings, because they are parsed below.
	 */
	private void addCidLacToServingCellDB(String cid,String lac) {
		TelephonyManager tm = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    	String networkOperator = tm.getNetworkOperator();
    	int mcc = 0, mnc = 0;
    	if (networkOperator != null) {
			try {
				mcc = Integer.parseInt(networkOperator.substring(0, 3));
				mnc = Integer.parseInt(networkOperator.substring(3));
			} catch (StringIndexOutOfBoundsException error) {
				error.printStackTrace();
			}
        }
        
        // As in the lookups, an unusable operator code means nothing is recorded.
        if (mcc == 0)
                return;
        
		DatabaseHandler db_cidLac = new DatabaseHandler();
		long time = System.currentTimeMillis();
		SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss dd-MM-yy");
        // The display timestamp uses a fixed +05:30 offset, while the sort key below uses the
        // device's default zone.
        stf.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
		String timeStamp = stf.format(time);
		// The fields run from year down to second, so comparing two keys as strings orders them in
		// time within the same century.
		SimpleDateFormat sortingTimeStamp = new SimpleDateFormat("yyMMddHHmmss");
		String timeStampSort =  sortingTimeStamp.format(time);
		db_cidLac.addTimeCidLac(timeStamp, timeStampSort, cid, lac, networkOperator(), networkType());
				
		GsmCellLocation bts = new GsmCellLocation();
		// Throws NumberFormatException if cid or lac is not a plain number, which is why the
		// caller passes raw values.
		bts.setLacAndCid(Integer.parseInt(lac), Integer.parseInt(cid));
		Location location;
		location = db_cidLac.getLocation(bts);
		
	    if(location != null) {
        	LatLng latlng = new LatLng(location.getLatitude(),location.getLongitude());
        	db_cidLac.updateServiceCellLocation(cid, lac, latlng);
		}			
		// The address copied here is the one cached for this CID and LAC, and it is written only
		// when one exists.
		String address = db_cidLac.getAddressCidLac(cid, lac);
		if(address != null) {
			db_cidLac.updateAddressServingCell(cid, lac, address);
		}
	}
}
