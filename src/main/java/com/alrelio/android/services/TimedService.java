/*
 * Records the serving GSM cell each time the service is started, building a timed history of
 * cells, coordinates and addresses. onStartCommand reads the cell ID and area code, stores them
 * with a timestamp through two database handlers and, when the "Recording flow" preference is on,
 * passes them to an AsyncTask. That task looks up the cell's coordinates in a local cache or by a
 * binary POST to a lookup URL taken from preferences, then starts a thread that turns the
 * coordinates into an address. A screen receiver registered in onCreate keeps a "screenOff" flag
 * in shared preferences, which onStartCommand reads to decide whether to take a wake lock. Bound
 * clients reach the service through IMBinder and read its state via the ITimedService getters.
 */
package com.alrelio.android.services;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.alrelio.android.DatabaseHandler;
import com.alrelio.android.MainActivity;
import com.alrelio.android.R;
import com.alrelio.android.TimedDatabaseHandler;
import com.alrelio.android.adapter.TabsPagerAdapter;
import com.alrelio.android.interfaces.ITimedService;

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
import java.util.Timer;
import java.util.concurrent.Semaphore;

public class TimedService extends Service implements ITimedService{

	private static final int ADMIN_INTENT = 0;
	/**
	 * Description of the admin functionality the application is requesting
	 */
	private static final String description = "Some Description About Your Admin";

	private DevicePolicyManager mDevicePolicyManager;
	private ComponentName mComponentName;
	private AlarmManager am;
	
	/**
	 * Hold the last cell read in onStartCommand as decimal strings; getCID and getLAC hand them to
	 * bound clients.
	 */
	String cid=null;
	String lac=null;
	String dBm=null;
	String stringNeighboring=null;
	String coordinates=null;
	String address=null;
	String servingCell=null;
	Location lastKnownLocation=null;
	GsmCellLocation servingCellLocation=null;

	ArrayList<LatLng> neighboringCellLatLng=new ArrayList();


	List<NeighboringCellInfo> NeighboringList;
	List<NeighboringCellInfo> NeighboringListMF;
	SharedPreferences preferences;
	private ViewPager viewPager;
    private TabsPagerAdapter mAdapter;
    private ActionBar actionBar;
	
    SpannableStringBuilder ssbAddress;
	SpannableStringBuilder ssbCoordinates;
	SpannableStringBuilder ssbServingCell;
	AlarmManager alarm;
	
	private Vibrator vib;
	Timer timer;
	int timeInterval;
	int network;
	PendingIntent pendingIntent;
	View view;
	Map<String, LatLng> map=new HashMap<String, LatLng>();
	
    PowerManager.WakeLock wakeLock;
	
	private Semaphore semaphoreLock;
	

    private final IBinder mBinder = new IMBinder();
    
	PendingIntent sendLocation;
	private BroadcastReceiver screenReceiver;
	TelephonyManager Tel;

	/**
	 * Writes the fixed-layout binary request body: a short, a long, four strings in modified UTF-8
	 * (each with a two-byte length prefix), a byte, then ints with cid and lac in fixed slots
	 * among constant fields. RqsLocation reads the reply in its matching layout. The flush pushes
	 * the buffered bytes to the connection before RqsLocation asks for the input stream.
	 */
	private void WriteData(OutputStream out, int cid, int lac) throws IOException {
		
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
		dataOutputStream.writeInt(cid);
		dataOutputStream.writeInt(lac);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.flush();
	}
		
	/**
	 * Runs on a new thread so the Geocoder network call does not block the caller. It tries the
	 * address cached for this location first, geocodes only on a miss, caches what it builds, and
	 * records the result in the timed history under dateString.
	 */
	public void getAddressFromLocation(final String dateString,final int cid,final int lac,final Location location, final Context context) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String result = null;
                DatabaseHandler db=new DatabaseHandler();
                TimedDatabaseHandler timedDb=new TimedDatabaseHandler();
                try {
                	// With a null location both lookups are skipped, result stays null and nothing
                	// is stored.
                	if (location != null){
                		result = db.getAddressLocation(location);
                	}
                    if(result==null && location!=null){
                    	List<Address> list = geocoder.getFromLocation(
                    			location.getLatitude(), location.getLongitude(), 1);
                    	if (list != null && list.size() > 0) {
                    		Address address = list.get(0);
                    		for(int i=0;i<=address.getMaxAddressLineIndex();i++){
                    			if (address.getAddressLine(i)!=null){
                    				// The first line is appended to an empty string with a leading
                    				// newline, so lines "A" and "B" give "\nA\nB".
                    				result=(result==null?"":result)+"\n"+address.getAddressLine(i);
                    			}
                    		}
                    		if (address.getLocality()!=null){
                    			result=result+"\n"+address.getLocality();
                    		}
                    		if (address.getFeatureName()!=null){
                    			result=result+"\n"+address.getFeatureName();
                    		}
                    		if (address.getSubAdminArea()!=null){
                    			result=result+"\n"+address.getSubAdminArea();
                    		}
                    		if (address.getAdminArea()!=null){
                    			result=result+"\nState : "+address.getAdminArea();
                    		}
                    		if (address.getPostalCode()!=null){
                    			result=result+"\nPostal code : "+address.getPostalCode();
                    		}
                    		if (address.getCountryName()!=null){
                    			result=result+"\nCountry : "+address.getCountryName();
                    		}
                    		// The trailing period ends the text before it is cached, so the next
                    		// request for this location is answered from db without calling
                    		// Geocoder.
                    		result=result+".";
                    		db.addAddress(location, result);
                    	}
                    }
                } catch (IOException e) {
                    // This marker string is checked below so a failed lookup never reaches the
                    // history.
                    result = "Error connecting to Geocoder";
                }
                // Cached addresses are also written here, so every successful lookup adds a
                // history entry for dateString.
                if(result!=null && !result.equals("Error connecting to Geocoder"))
                	timedDb.addAddress(dateString, result);
            }
        };
        thread.start();
    }
	
	/**
	 * Takes dateString, cid and lac as strings and parses the last two back to ints.
	 * doInBackground blocks on RqsLocation; the address lookup starts its own thread, so the task
	 * returns without waiting for it. onPostExecute runs on the main thread and passes the
	 * location, possibly null, to processLocObtained.
	 */
	private class DoBackgroundTask_sendLocRequest extends AsyncTask<String, Void, Location>
	{
		
	    @Override
	    protected Location doInBackground(String... params) {
	    	Location location=RqsLocation(params[0],Integer.parseInt(params[1]),Integer.parseInt(params[2]));
	    	getAddressFromLocation(params[0],Integer.parseInt(params[1]),Integer.parseInt(params[2]),location,getApplicationContext());
	    	return location;
	    }
	    @Override
	    protected void onPostExecute(Location location) {
	    	try {
				processLocObtained(location);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
	}

	/**
	 * Has an empty body, so the location delivered by onPostExecute has no further effect in this
	 * class.
	 */
	public void processLocObtained(Location location) throws InterruptedException{}
	
	/**
	 * Cache first: the cell is wrapped in a GsmCellLocation to query db, and the network is used
	 * only on a miss. The reply is read as a skipped short and byte, then a status int; status 0
	 * means two ints of microdegrees follow, so 51507351 becomes 51.507351. Only network results
	 * are written back to the cache, while any non-null result goes to the timed history.
	 */
	private Location RqsLocation(String dateString,int cid,int lac) {
		String urlmmap = getSharedPreferences("LocationFinder", MODE_PRIVATE).getString("Lookup URL", "http://www.google.com/glm/mmap");
		HttpURLConnection httpConn = null;
		DataInputStream dataInputStream = null;
		Location location = null;
		boolean doCache = false; 
		
		GsmCellLocation locationFromBTS=new GsmCellLocation();
		locationFromBTS.setLacAndCid(lac, cid);
		
		DatabaseHandler db=new DatabaseHandler();
		TimedDatabaseHandler timedDb=new TimedDatabaseHandler();
		
		if(locationFromBTS!=null)
			location=db.getLocation(locationFromBTS);
		if(location==null){
			try{
				URL url = new URL(urlmmap);
				URLConnection conn = url.openConnection();
				httpConn = (HttpURLConnection) conn;
				httpConn.setRequestMethod("POST");
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				httpConn.connect();
				OutputStream outputStream = httpConn.getOutputStream();
				WriteData(outputStream,cid,lac);
				InputStream inputStream = httpConn.getInputStream();
				dataInputStream = new DataInputStream(inputStream);
				// The leading short and byte of the reply are read only to reach the status field.
				dataInputStream.readShort();
				dataInputStream.readByte();
				final int ret = dataInputStream.readInt();
				// A nonzero status leaves location null, so nothing is cached or recorded and null
				// is returned.
				if (ret == 0) {
					location = new Location("SSG");
					location.setLatitude(dataInputStream.readInt()/1000000.0);
					location.setLongitude(dataInputStream.readInt()/1000000.0);
					location.setAltitude(0);
					location.setProvider("GSM");
					location.setTime(System.currentTimeMillis());
					doCache=true;
				}
			}catch(IOException e) {
				e.printStackTrace();
			}
			if (httpConn != null)
				httpConn.disconnect();
		}
		// doCache is set only on a network hit, so cache hits are not rewritten.
		if (location!=null && doCache){
			db.updateLocation(Integer.toString(cid), Integer.toString(lac),new LatLng(location.getLatitude(),location.getLongitude()));
		}
		// Add location to history
		if(location!=null){
			timedDb.addLocation(dateString,new LatLng(location.getLatitude(),location.getLongitude()));
		}
		return location;
	}

    /**
     * Message code 1 carries the address under "address" in its data bundle; any other code yields
     * null. The result is stored in the address field prefixed with the current time formatted at
     * a fixed +05:30 offset.
     */
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            String result;
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    result = bundle.getString("address");
                    break;
                default:
                    result = null;
            }
            String currentText=preferences.getString("LOCATION", "");
            SharedPreferences.Editor editor=preferences.edit();
            
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yy");
	        sdf.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
	        String dateString = sdf.format(System.currentTimeMillis());
            
            address=dateString+" "+result+"\n";
        }
    }
	/**
	 * Reads the interval in seconds, default "120", only for the notification text; a non-numeric
	 * stored value makes parseInt throw here. preferences is assigned before anything else because
	 * onStartCommand reads it. The service then runs in the foreground with notification id 1, and
	 * tapping the notification opens MainActivity.
	 */
	@Override
	public void onCreate() {
		preferences = getSharedPreferences("LocationFinder", Context.MODE_PRIVATE);
		timeInterval=Integer.parseInt(getSharedPreferences("LocationFinder", Context.MODE_PRIVATE).getString("Recording Time Interval", "120"));
		
		// Start service in foreground. Notification is displayed
        int icon = R.drawable.icon;
        CharSequence tickerText = "Recording Service Started";
        long when = System.currentTimeMillis();
		
        Notification notification = new Notification(icon, tickerText, when);
        
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = "Recording Active BTS with "+timeInterval+"sec time interval";
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

        startForeground(1, notification);
		
		screenReceiver = new BroadcastReceiver() {
		    private boolean screenOff;
			// Stores whether the screen is currently off

		    @Override
		    public void onReceive(Context context, Intent intent) {
		        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
		            screenOff = true;
		        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
		            screenOff = false;
		        }
		        // commit writes synchronously, so the next onStartCommand sees the new flag.
		        preferences = getSharedPreferences("LocationFinder", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor=preferences.edit();
		        editor.putBoolean("screenOff", screenOff);
		        editor.commit();
		    }

		};
		IntentFilter screenReceiverFilter = new IntentFilter();
		screenReceiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiverFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, screenReceiverFilter);
		
		vib=(Vibrator) getSystemService(VIBRATOR_SERVICE);
	    
	}
	

	/**
	 * Each start records one sample. Every path returns START_STICKY, so the system restarts the
	 * service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		boolean screenOff=preferences.getBoolean("screenOff", false);
		// Without a GSM cell (no service, or a CDMA phone) there is nothing to record.
		if(!(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getCellLocation() instanceof GsmCellLocation))
			return START_STICKY;
		
		// With the screen off, a wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on while
		// recording. It is released at the end of this branch, before the background lookup
		// finishes.
		if(screenOff){
			
			PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        wakeLock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
	        wakeLock.acquire();
	        
		    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			GsmCellLocation location = (GsmCellLocation)tm.getCellLocation();
			// getCid and getLac return -1 when unknown, which is stored as the string "-1".
			cid=String.valueOf(location.getCid());
			lac=String.valueOf(location.getLac());

			DatabaseHandler db=new DatabaseHandler();
			TimedDatabaseHandler timedDb=new TimedDatabaseHandler();

			// One timestamp t feeds both formats so the display string and the sort key describe
			// the same moment; "yyMMddHHmmss" sorts chronologically as text because its fields run
			// from largest to smallest unit.
			long t = System.currentTimeMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yy");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
			String dateString = sdf.format(t);
			sdf = new SimpleDateFormat("yyMMddHHmmss");
			String dateStringSort = sdf.format(t);
			timedDb.addtimeCidLac(dateString,dateStringSort,cid, lac);
			db.addCidLac(cid, lac, networkOperator(), networkType());
			
			Boolean recording_flow=getSharedPreferences("LocationFinder", Context.MODE_PRIVATE).getBoolean("Recording flow", true);

			// Request the location of the current cell in the background
			if (recording_flow){
				new DoBackgroundTask_sendLocRequest().execute(new String[] {dateString,cid,lac});
			}
			// A fair single-permit semaphore is created on each screen-off start; acquireLock and
			// releaseLock depend on it having been set here at least once.
			semaphoreLock= new Semaphore(1, true);
			
			if(wakeLock!=null  && wakeLock.isHeld()){
				wakeLock.release();
			}
			
		}else{
			
		    // Same recording as the screen-off branch, without the wake lock.
		    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			GsmCellLocation location = (GsmCellLocation)tm.getCellLocation();
			cid=String.valueOf(location.getCid());
			lac=String.valueOf(location.getLac());

			DatabaseHandler db=new DatabaseHandler();
			TimedDatabaseHandler timedDb=new TimedDatabaseHandler();

			long t = System.currentTimeMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yy");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
			String dateString = sdf.format(t);
			sdf = new SimpleDateFormat("yyMMddHHmmss");
			String dateStringSort = sdf.format(t);
			timedDb.addtimeCidLac(dateString,dateStringSort,cid, lac);
			db.addCidLac(cid, lac, networkOperator(), networkType());
			
			Boolean recording_flow=getSharedPreferences("LocationFinder", Context.MODE_PRIVATE).getBoolean("Recording flow", true);

			// Request the location of the current cell in the background
			if (recording_flow){
				new DoBackgroundTask_sendLocRequest().execute(new String[] {dateString,cid,lac});
			}
		}
		return START_STICKY;
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
    /**
     * Lets clients bound in the same process reach this service as an ITimedService.
     */
    public class IMBinder extends Binder {
        public ITimedService getService() {
            return TimedService.this;
        }
    }

	/**
	 * Unregisters the receiver registered in onCreate; without this the service would leak it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenReceiver);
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
	 * Clears every key in the "LocationFinder" preferences, including lookup URL, interval,
	 * screenOff and recording flow, so all fall back to their defaults. Only three in-memory
	 * strings are reset; the database history is not touched here.
	 */
	@Override
	public void clearHistory() {
		SharedPreferences.Editor ed = preferences.edit();
	    ed.clear();
	    ed.commit();
		
	    address=null;
		coordinates=null;
		servingCell=null;
		
	}

	@Override
	public LatLng getLastKnownLocation() {
		// Returns a new LatLng built from the stored location, or null when none is held.
		if(lastKnownLocation!=null)
			return new LatLng(lastKnownLocation.getLatitude(),lastKnownLocation.getLongitude());
		else
			return null;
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
	
	/**
	 * Blocks until the permit is free. If interrupted, it prints the trace and returns without
	 * holding the permit.
	 */
	public void acquireLock(){
		try {
			semaphoreLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public void releaseLock(){
		semaphoreLock.release();
	}
	/**
	 * Only updates the field; the notification text built in onCreate keeps the old interval.
	 */
	public void setTimeInterval(int time){
		timeInterval=time;
	}
	/**
	 * Maps TelephonyManager network type constants to display labels, several types sharing a
	 * label; any unlisted type, such as NETWORK_TYPE_UNKNOWN, gives "Unknown".
	 */
	public String getNetworkClass(int networkType) {
		String networkClass;

	    switch (networkType) {
	    case TelephonyManager.NETWORK_TYPE_GPRS:
	        networkClass = "2G - GPRS";
	        break;
	    case TelephonyManager.NETWORK_TYPE_EDGE:
	        networkClass = "2G - EDGE";
	        break;
	    case TelephonyManager.NETWORK_TYPE_CDMA:
	        networkClass = "2G - CDMA";
	        break;
	    case TelephonyManager.NETWORK_TYPE_1xRTT:
	    case TelephonyManager.NETWORK_TYPE_IDEN: 
	        networkClass = "2G";
	        break;
	    case TelephonyManager.NETWORK_TYPE_UMTS:
	        networkClass = "3G - UMTS";
	        break;
	    case TelephonyManager.NETWORK_TYPE_EVDO_0:
	        networkClass = "3G - EVDO";
	        break;
	    case TelephonyManager.NETWORK_TYPE_EVDO_A:
	        networkClass = "3G - EVDO";
	        break;
	    case TelephonyManager.NETWORK_TYPE_EVDO_B:
	        networkClass = "3G - EVDO";
	        break;
	    case TelephonyManager.NETWORK_TYPE_HSDPA:
	        networkClass = "3G - HSDPA";
	        break;
	    case TelephonyManager.NETWORK_TYPE_HSUPA:
	        networkClass = "3G - HSUPA";
	        break;
	    case TelephonyManager.NETWORK_TYPE_HSPA:
	        networkClass = "3G - HSPA";
	        break;
	    case TelephonyManager.NETWORK_TYPE_HSPAP:
	        networkClass = "3G - HSPAP";
	        break;
	    case TelephonyManager.NETWORK_TYPE_EHRPD: 
	        networkClass = "3G";
	        break;
	    case TelephonyManager.NETWORK_TYPE_LTE:  
	        networkClass = "4G";
	        break;
	    default:
	        networkClass = "Unknown";
	        break;
	    }
	    return networkClass;
	}
	
	/**
	 * SIM operator name, stored next to each cid and lac in db.
	 */
	private String networkOperator(){
		TelephonyManager mTelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	    return mTelephonyManager.getSimOperatorName();
	}
	
	/**
	 * Current network type as a label from getNetworkClass, also stored with each cell.
	 */
	private String networkType(){
		TelephonyManager mTelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	    return getNetworkClass(mTelephonyManager.getNetworkType());
	}


}
