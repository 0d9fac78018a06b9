/*
 * Hosts a seven-tab pager screen and an options menu that drive background work around a BTS
 * database kept in a LocationFinder folder on external storage. onCreate resets preferences for
 * each new app version, prepares the folder, links tab and page selection to each other and shows
 * one-off and connectivity alerts. Menu actions read and write the shared "LocationFinder"
 * preferences, schedule or cancel repeating alarms for BTSScanner, Vibrate and TimedService, and
 * start DownloadBTSCoordinates, which walks the bts_data table through the bound AppService. The
 * AppService binding exists only between onResume and onPause, so appService is null outside that
 * window and until the connection callback arrives.
 */
package com.alrelio.android;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.alrelio.android.adapter.TabsPagerAdapter;
import com.alrelio.android.interfaces.IAppService;
import com.alrelio.android.services.AppService;
import com.alrelio.android.services.BTSScanner;
import com.alrelio.android.services.TimedService;
import com.alrelio.android.services.Vibrate;

import java.io.File;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener{

	/**
	 * The alarm managers are kept so the Off branch of each switch and Quit can cancel the alarms;
	 * each stays null until its switch has been turned on in this activity instance.
	 */
	private ActionBar actionBar;private AlarmManager alarmManagerScan;private AlarmManager alarmManagerVib;private AlarmManager alarmManagerRec;
	/**
	 * Static, so the pager can be reached without a reference to the activity; onCreate assigns it
	 * and both selection listeners use it.
	 */
	public static ViewPager viewPager;
	/**
	 * Holds the "LocationFinder" preferences file from onCreate; the services dialog reassigns it
	 * to the same file, and Quit writes through it.
	 */
	SharedPreferences preferences;
	/**
	 * Shared between the database buttons, which create and show it, and DownloadBTSCoordinates,
	 * which updates and dismisses it; it stays null until a button finds at least one matching
	 * row.
	 */
	private ProgressDialog progressDialog;
	/**
	 * ADMIN_INTENT is the only request code that onActivityResult passes on to the superclass.
	 */
	private TabsPagerAdapter mAdapter;private ComponentName mComponentName;private static final int ADMIN_INTENT = 15;private static final String description = "Some Description About Your Admin";
	/**
	 * Set and cleared by mConnection; the delete action and DownloadBTSCoordinates call it
	 * directly, so both depend on the service being bound at that moment.
	 */
	public IAppService appService = null;
	int cid = 0,lac = 0,network;
	/**
	 * Preference key that makes the welcome dialog appear until it has been shown once; the
	 * version reset in onCreate clears it again.
	 */
	final String welcomeScreenShownPref = "welcomeScreenShown";
	View view;
	/**
	 * The order here is the tab order, and onPageSelected and onTabSelected treat a tab's index
	 * and the pager position as the same number.
	 */
	private String tabs[] = {"MAIN", "SERVING CELL", "MAP", "BTS", "MARKER LOCATIONS", "ROUTE", "BTS DATABASE"};
	/**
	 * Written by the database button handlers on the UI thread, only to count rows;
	 * DownloadBTSCoordinates uses its own local cursor.
	 */
	Cursor cursor1 = null;
	/**
	 * Receive each row's cid and lac strings inside DownloadBTSCoordinates, on its background
	 * thread.
	 */
	String cid1 = null,lac1 = null;
	boolean result1 = false;
	boolean flag1 = true;
	/**
	 * Computed once when the activity object is constructed; both database buttons and
	 * DownloadBTSCoordinates open the BTS_DataBase file inside this folder.
	 */
	String DATABASE_FILE_PATH = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"LocationFinder").toString();
	/**
	 * Builds the screen in a fixed order: version check and preference reset, folder creation,
	 * pager and tabs, the logging touch listener, then up to three alert dialogs, which can appear
	 * stacked because none waits for another.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//****************************************************
		//Runs only for fresh installs & newer versions
		//****************************************************				
		
        PackageInfo pInfo = null;

        // Looks up this app's own package to read its versionName, which becomes a preference key
        // below.
        try {

        	pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(),

                    0);

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        }
        
        String versionName = pInfo.versionName;

		preferences = this.getSharedPreferences("LocationFinder", MODE_PRIVATE);
		// The version name is the key, so the value is true exactly when this version has not run
		// before; after an update, the new name has no stored key and reads as the default true.
		boolean isFirstRun = preferences.getBoolean(versionName, true);
		File dbfile = new File(DATABASE_FILE_PATH+File.separator+"BTS_DataBase");
		if (isFirstRun) {
			SharedPreferences.Editor editor = preferences.edit();
			// Clearing removes every value in the file before the version marker is written,
			// including both intervals, both service flags and the welcome flag, so after each
			// update the settings fall back to their defaults of 60 and 120 and the welcome dialog
			// shows again.
			editor.clear();
			editor.putBoolean(versionName, false);
			editor.commit();
		}
			
		// Only the folder is created here, not the BTS_DataBase file; the database handlers open
		// that file without a create flag.
		if (isFirstRun || !dbfile.exists()) {	
						File sdCard = Environment.getExternalStorageDirectory();
						File directory = new File(sdCard.getAbsolutePath() + "/LocationFinder");
						directory.mkdirs();
					}								
				
				
		
		
		// Initialization
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		// Keeps up to three pages on each side of the current one alive; from the middle tab at
		// index 3, all seven pages stay loaded.
		viewPager.setOffscreenPageLimit(3);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Adding Tabs
		for (String tab_name : tabs) {
			// Each tab gets this activity as its listener, so tapping a tab moves the pager
			// through onTabSelected.
			actionBar.addTab(actionBar.newTab().setText(tab_name)
					.setTabListener(this));
		}

		// Swiping the pager updates the selected tab here, the reverse direction of onTabSelected,
		// so both show the same index.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// on changing the page
				// make respected tab selected
				actionBar.setSelectedNavigationItem(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		// Only logs swipe direction by comparing the UP position with the DOWN position; a
		// diagonal swipe logs both a horizontal and a vertical line, and unchanged coordinates log
		// nothing.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			// Kept from the DOWN event, so UP compares against where the swipe started.
			float initialX = 0, initialY = 0;
			public boolean onTouch(View v, MotionEvent event) {   
				int action = event.getActionMasked(); float finalX, finalY; String TAG="YY";
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					initialX = event.getX();
						initialY = event.getY();
						Log.d(TAG, "Action was DOWN");
						break;
				case MotionEvent.ACTION_MOVE:
						Log.d(TAG, "Action was MOVE");
						break;
				case MotionEvent.ACTION_UP:
						finalX = event.getX();
						finalY = event.getY();
						Log.d(TAG, "Action was UP");												
						if (initialX < finalX)
							Log.d(TAG, "Left to Right swipe performed");
						if (initialX > finalX)
							Log.d(TAG, "Right to Left swipe performed");
						if (initialY < finalY)
							Log.d(TAG, "Up to Down swipe performed");
						if (initialY > finalY) 
							Log.d(TAG, "Down to Up swipe performed");
						break;
				case MotionEvent.ACTION_CANCEL:
						Log.d(TAG, "Action was CANCEL");
						break;
				case MotionEvent.ACTION_OUTSIDE:
						Log.d(TAG, "Movement occurred outside bounds of current screen element");
						break;
				}		
				// Returning false leaves the event unconsumed, so the pager still handles its own
				// swiping.
				return false;
		}});
				
		
		// These three checks decide which of the two connectivity alerts below appear.
		Boolean isConnectedWifi = Connectivity.isConnectedWifi(getApplicationContext());
		Boolean isConnectedMobile = Connectivity.isConnectedMobile(getApplicationContext());
		Boolean isConnectedFast = Connectivity.isConnectedFast(getApplicationContext());
		// A missing key reads as false, so a fresh install or a version that was just reset shows
		// the dialog.
		Boolean welcomeScreenShown = preferences.getBoolean(welcomeScreenShownPref, false);		    
	    if (!welcomeScreenShown)    
	    {
	       // Show the welcome screen once
	    	new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.whatsNewTitle)
				.setMessage(R.string.whatsNewText)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Close dialog
								dialog.dismiss();
							}
						}).show();
		      // The flag is stored as soon as the dialog is shown, not when OK is tapped, so
		      // leaving the app with the dialog open still counts as shown.
		      SharedPreferences.Editor editor = preferences.edit();
		      editor.putBoolean(welcomeScreenShownPref, true);
		      editor.commit();
	    }
		// The non-short-circuit | evaluates both values; the alert shows only when neither Wi-Fi
		// nor mobile is connected.
		if (!(isConnectedWifi | isConnectedMobile)){
				// Show an error because there's no network connectivity.
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.exclamation)
				.setTitle("Alert")
				.setMessage(R.string.data_connection)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Close dialog
								dialog.dismiss();
							}
						}).show();
		}		
			
			// Independent of the check above, so a fast connection adds its own alert on top of
			// any welcome dialog.
			if(isConnectedFast) {
			
			// display a notification to the user to warn them that they may be
			// using their data connection
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.exclamation)
					.setTitle("Alert")
					.setMessage(R.string.fast_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Close dialog
									dialog.dismiss();
								}
							}).show();
		}

	}
	/**
	 * Results reach the superclass only for request code 15 (ADMIN_INTENT); results for any other
	 * code stop here.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {		
			if(ADMIN_INTENT == requestCode){
				super.onActivityResult(requestCode,resultCode,data);			
				}	
			
		}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Each menu item is tested in its own if, and the method returns false whichever item was
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if(item.getItemId()==R.id.menuitem_delete){
			// Asks for confirmation before clearing history; Cancel does nothing, and
			// setCancelable(false) means back does not close the dialog.
			LayoutInflater factoryDel = LayoutInflater.from(this);
			final View deleteView = factoryDel.inflate(R.layout.delete_main, null);
			AlertDialog.Builder builderDel = new AlertDialog.Builder(this);
			builderDel.setView(deleteView).setCancelable(false).setTitle(R.string.delete).setView(deleteView).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
            {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    // Runs on the bound service, so it needs onServiceConnected to have set
                    // appService.
                    appService.clearHistory();
                    Toast.makeText(MainActivity.this,
							getString(R.string.deleted), Toast.LENGTH_SHORT)
							.show();
                    }
            })
            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() 
            {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    
                    }
            });
			AlertDialog alertDialogDel = builderDel.create();
			alertDialogDel.show();
		}	
		// Shows the stored intervals and recording flag for editing, with 60, 120 and true when a
		// key is missing.
		if(item.getItemId()==R.id.menuitem_preferences){			
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.preferences_main,null);
			final EditText scan_interval  = (EditText)textEntryView.findViewById(R.id.scan_interval);
			final EditText recording_periodicity = (EditText)textEntryView.findViewById(R.id.recording_periodicity);
			final CheckBox recording_flow_checkbox = (CheckBox)textEntryView.findViewById(R.id.recording_flow_checkbox);
			scan_interval.setText(getSharedPreferences("LocationFinder", MODE_PRIVATE).getString("Scanning Time Interval", "60"));
			recording_periodicity.setText(getSharedPreferences("LocationFinder", MODE_PRIVATE).getString("Recording Time Interval", "120"));
			recording_flow_checkbox.setChecked(getSharedPreferences("LocationFinder", MODE_PRIVATE).getBoolean("Recording flow", true));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(textEntryView).setCancelable(false).setTitle("Settings").setView(textEntryView).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			    
			            // Both numbers are parsed before the commit, and parsing then formatting
			            // normalises the text, so "0090" is saved as "90"; text with spaces such
			            // as " 90" does not parse.
			            public void onClick(DialogInterface dialog, int whichButton) {
			                try{
			                SharedPreferences.Editor editor = getSharedPreferences("LocationFinder", MODE_PRIVATE).edit();
							// Stored as strings once both parse as whole numbers; empty or
							// non-numeric text shows error_int and nothing is saved.
							editor.putString("Scanning Time Interval", Integer.toString(Integer.parseInt(scan_interval.getText().toString())));
							editor.putString("Recording Time Interval", Integer.toString(Integer.parseInt(recording_periodicity.getText().toString())));
							editor.putBoolean("Recording flow", recording_flow_checkbox.isChecked());
							editor.commit();}
							catch(NumberFormatException e){
							Toast.makeText(MainActivity.this,
							getString(R.string.error_int), Toast.LENGTH_SHORT).show();															
							}
							
			            }
			        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			            // Puts the stored values back into the fields, discarding the edits.
			            public void onClick(DialogInterface dialog, int whichButton) {
			                scan_interval.setText(getSharedPreferences("LocationFinder", MODE_PRIVATE).getString("Scanning Time Interval", "60"));
							recording_periodicity.setText(getSharedPreferences("LocationFinder", MODE_PRIVATE).getString("Recording Time Interval", "120"));
							recording_flow_checkbox.setChecked(getSharedPreferences("LocationFinder", MODE_PRIVATE).getBoolean("Recording flow", true));
			            }
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}	
		
		if(item.getItemId()==R.id.menuitem_services){
			LayoutInflater factoryAlert = LayoutInflater.from(this);
			final View serviceMenu = factoryAlert.inflate(R.layout.services_main,null);
			AlertDialog.Builder builderAlert = new AlertDialog.Builder(this);			
			builderAlert.setView(serviceMenu).setTitle(R.string.Service_Menu_Title).setView(serviceMenu);
			// The switch's starting state comes from the stored "Scanning Service" flag, which
			// reflects what this activity last wrote.
			Switch scanSwitch = (Switch) serviceMenu.findViewById(R.id.togglebuttonScan);				
			preferences = getSharedPreferences("LocationFinder", MODE_PRIVATE);
			boolean checked = getSharedPreferences("LocationFinder", MODE_PRIVATE).getBoolean("Scanning Service", false);
			// setChecked runs before the listener is attached, so restoring the saved state does
			// not itself start or stop anything.
			scanSwitch.setChecked(checked);
			scanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				PendingIntent pendingIntentScan, pendingIntentVib;
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// Turning on schedules two repeating alarms that first fire immediately and
					// stores the flag; turning off cancels both and clears the flag.
					if (isChecked) {
						preferences = getSharedPreferences("LocationFinder",MODE_PRIVATE);
						// Intervals are saved as text that Settings has checked parses as a
						// whole number; they are parsed again here, when a service is switched on.
						int timeInterval = Integer.parseInt(getSharedPreferences("LocationFinder", MODE_PRIVATE).getString("Scanning Time Interval", "60"));
						
						// Request code 0 with the BTSScanner component identifies this
						// PendingIntent; the off branch rebuilds the same pair to get a matching
						// one back.
						pendingIntentScan = PendingIntent.getService(
								MainActivity.this, 0, new Intent(MainActivity.this,
										BTSScanner.class), 0);

						alarmManagerScan = (AlarmManager) getSystemService(ALARM_SERVICE);

						// The stored seconds become milliseconds, so 60 gives 60000 ms; the
						// product is an int, so intervals up to 2147483 seconds fit.
						alarmManagerScan.setRepeating(
								AlarmManager.ELAPSED_REALTIME_WAKEUP,
								SystemClock.elapsedRealtime(), timeInterval * 1000,
								pendingIntentScan);
						
						pendingIntentVib = PendingIntent.getBroadcast(
								MainActivity.this, 0, new Intent(MainActivity.this,
										Vibrate.class), 0);

						alarmManagerVib = (AlarmManager) getSystemService(ALARM_SERVICE);

						// The Vibrate alarm uses timeInterval * 100, a tenth of the scanning
						// period: with 60 it repeats every 6000 ms.
						alarmManagerVib.setRepeating(
								AlarmManager.ELAPSED_REALTIME_WAKEUP,
								SystemClock.elapsedRealtime(), timeInterval * 100,
								pendingIntentVib);

						SharedPreferences.Editor editor = preferences.edit();

						editor.putBoolean("Scanning Service", true);

						editor.commit();

					} else {
						stopService(new Intent(MainActivity.this,BTSScanner.class));
			    	    // The same request code and component match the intent scheduled when the
			    	    // switch was turned on, so cancel acts on that scheduled intent.
			    	    pendingIntentScan = PendingIntent.getService(MainActivity.this, 0,new Intent(MainActivity.this,BTSScanner.class),
			        PendingIntent.FLAG_UPDATE_CURRENT);
			            pendingIntentScan.cancel();
			    
			    	// The field is null when scanning was switched on by an earlier instance of
			    	// this activity; then only the PendingIntent itself is cancelled.
			    	if(alarmManagerScan != null){
			    		alarmManagerScan.cancel(pendingIntentScan);} 
			    	
			    	stopService(new Intent(MainActivity.this,Vibrate.class));
			    	    pendingIntentVib = PendingIntent.getBroadcast(MainActivity.this, 0,new Intent(MainActivity.this,Vibrate.class),
			        PendingIntent.FLAG_UPDATE_CURRENT);
			            pendingIntentVib.cancel();
			    
			    	if(alarmManagerVib != null){
			    		alarmManagerVib.cancel(pendingIntentVib);}
					SharedPreferences.Editor editor = preferences.edit();
					
					editor.putBoolean("Scanning Service",false);
					
					editor.commit();
					
			    	
					}}});
			 
			Switch recordSwitch = (Switch) serviceMenu.findViewById(R.id.togglebuttonRecord);				
			preferences = getSharedPreferences("LocationFinder", MODE_PRIVATE);
			checked = getSharedPreferences("LocationFinder", MODE_PRIVATE).getBoolean("Recording Service", false);
			recordSwitch.setChecked(checked);
			// Works like the scanning switch but with a single alarm for TimedService, driven by
			// "Recording Time Interval" (default 120, so 120000 ms).
			recordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
				PendingIntent pendingIntentRec;
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					
					if (isChecked) {
						preferences = getSharedPreferences("LocationFinder",MODE_PRIVATE);
						int timeInterval = Integer.parseInt(getSharedPreferences("LocationFinder", MODE_PRIVATE).getString("Recording Time Interval", "120"));
						pendingIntentRec = PendingIntent.getService(MainActivity.this, 0, new Intent(MainActivity.this,TimedService.class), 0);
						alarmManagerRec = (AlarmManager) getSystemService(ALARM_SERVICE);
						alarmManagerRec.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime(), timeInterval*1000, pendingIntentRec); 
						SharedPreferences.Editor editor = preferences.edit();						
						editor.putBoolean("Recording Service",true);						
						editor.commit();						
					} else {						
						// Stops the running service, then cancels the matching PendingIntent and,
						// when this instance holds it, its alarm, before clearing the stored flag.
						stopService(new Intent(MainActivity.this,TimedService.class));			    
						pendingIntentRec = PendingIntent.getService(MainActivity.this, 0,new Intent(MainActivity.this,TimedService.class),PendingIntent.FLAG_UPDATE_CURRENT);	            
						pendingIntentRec.cancel();
						if(alarmManagerRec != null){
			    		alarmManagerRec.cancel(pendingIntentRec);} 			    
						SharedPreferences.Editor editor = preferences.edit();	
						editor.putBoolean("Recording Service",false);						
						editor.commit();					    	
					}}});			
			AlertDialog alertDialog = builderAlert.create();
			alertDialog.show();}
		
		if (item.getItemId() == R.id.menuitem_about) {
			//create an instance of the about dialog fragment
			FragmentManager fm = getSupportFragmentManager();
			AboutDialogFragment aboutDialog = new AboutDialogFragment();
			// Retaining the instance keeps the fragment object across configuration changes such
			// as rotation.
			aboutDialog.setRetainInstance(true);
			
			//show the fragment
			aboutDialog.show(fm, "fragment_name");
		}
		// Offers two downloads: checkButton fetches coordinates only for rows with cid and lac but
		// no latitude and longitude, refreshButton for every row with cid and lac.
		if(item.getItemId()==R.id.check_database){
			LayoutInflater factoryAlert1 = LayoutInflater.from(this);
			final View serviceMenu1 = factoryAlert1.inflate(R.layout.check_database_menu,null);
			AlertDialog.Builder builderAlert1 = new AlertDialog.Builder(this);			
			builderAlert1.setView(serviceMenu1).setTitle(R.string.Check_Database_Title).setView(serviceMenu1);
			ImageButton checkButton = (ImageButton) serviceMenu1.findViewById(R.id.check_database_button);
			ImageButton refreshButton = (ImageButton) serviceMenu1.findViewById(R.id.refresh_database_button);
			checkButton.setOnClickListener(new View.OnClickListener() {			
				
				@Override
				public void onClick(View arg0) {					
					SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH+File.separator+"BTS_DataBase",null,SQLiteDatabase.OPEN_READWRITE);
					// This query only sizes the progress bar; the task runs the same filter again
					// on its own database connection.
					cursor1 = db.query("bts_data", new String[] {"cid","lac"},"cid IS NOT NULL AND lac IS NOT NULL AND latitude IS  NULL AND longitude IS  NULL", null, null,null, null); 
					int count = cursor1.getCount();				    		 
					   // With zero matching rows no dialog is created, but the task still starts
					   // and finds nothing to process.
					   if(count>0){
						progressDialog = new ProgressDialog(MainActivity.this);
			            progressDialog.setMessage("Downloading BTS Coordinates. Please wait...");
			            progressDialog.setIndeterminate(false);
			            progressDialog.setMax(cursor1.getCount());
			            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			            progressDialog.setCancelable(true);
			            progressDialog.show();}
					cursor1.close();
					db.close();
					// The first argument is the refresh flag read by doInBackground; 0 selects
					// only the rows that lack coordinates.
					new DownloadBTSCoordinates().execute(0,1);	
				}
			});
			refreshButton.setOnClickListener(new View.OnClickListener() {			
				
				@Override
				public void onClick(View arg0) {
					SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH+File.separator+"BTS_DataBase",null,SQLiteDatabase.OPEN_READWRITE);
					cursor1 = db.query("bts_data", new String[] {"cid","lac"},"cid IS NOT NULL AND lac IS NOT NULL  ", null, null,null, null); 
					int count = cursor1.getCount();				    		 
					   if(count>0){
						progressDialog = new ProgressDialog(MainActivity.this);
			            progressDialog.setMessage("Downloading All BTS Coordinates. Please wait...");
			            progressDialog.setIndeterminate(false);
			            progressDialog.setMax(cursor1.getCount());
			            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			            progressDialog.setCancelable(true);
			            progressDialog.show();}
					cursor1.close();
					db.close();
					// Flag 1 makes the task walk every row with cid and lac, and the same flag is
					// passed on to RqsNeighbourLocation.
					new DownloadBTSCoordinates().execute(1,1);									
				}
			});
			AlertDialog alertDialogCheck = builderAlert1.create();
			alertDialogCheck.show();
	}
		// Export is handled entirely by DatabaseHandler.
		if(item.getItemId()==R.id.menuitem_export_db){
			DatabaseHandler db = new DatabaseHandler();
			db.exportDatabase();			
	}
	
	// Quit stops all three services, cancels their PendingIntents and any alarms this instance
	// scheduled, records both services as off, then finishes the activity.
	if(item.getItemId()==R.id.menuitem_quit){		
		stopService(new Intent(MainActivity.this, BTSScanner.class));
		PendingIntent pendingIntentScan = PendingIntent.getService(MainActivity.this, 0,new Intent(MainActivity.this, BTSScanner.class), PendingIntent.FLAG_UPDATE_CURRENT);
		pendingIntentScan.cancel();
		
		if (alarmManagerScan != null) {
			alarmManagerScan.cancel(pendingIntentScan);
		}
		stopService(new Intent(MainActivity.this, Vibrate.class));
		PendingIntent pendingIntentVib = PendingIntent
				.getBroadcast(MainActivity.this, 0, new Intent(
						MainActivity.this, Vibrate.class),
						PendingIntent.FLAG_UPDATE_CURRENT);
		pendingIntentVib.cancel();

		if (alarmManagerVib != null) {
			alarmManagerVib.cancel(pendingIntentVib);
		}
		stopService(new Intent(MainActivity.this,TimedService.class));			    
		PendingIntent pendingIntentRec = PendingIntent.getService(MainActivity.this, 0,new Intent(MainActivity.this,TimedService.class),PendingIntent.FLAG_UPDATE_CURRENT);   
		pendingIntentRec.cancel();
		if(alarmManagerRec != null){
		alarmManagerRec.cancel(pendingIntentRec);} 
		// Clearing both flags makes the services dialog open with both switches off next time.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("Scanning Service",false);
		editor.putBoolean("Recording Service",false);
		editor.commit();
		finish();
		}  
	 return false;}
    

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        // The binder is cast to AppService.IMBinder, so this connection expects the AppService
        // binder returned within this process.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Bound to AppService, cast the IBinder and get the AppService instance
            AppService.IMBinder binder = (AppService.IMBinder) service;
            appService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service connection is lost, not on unbindService; clearing
            // appService drops the reference to the lost service.
            appService = null;

        }
    };
/**
 * Unbinding here pairs with binding in onResume, so each visible period holds one binding.
 */
@Override
protected void onPause() {
		unbindService(mConnection);
		super.onPause();
}
/**
 * BIND_AUTO_CREATE creates AppService if it is not running; appService stays null until
 * onServiceConnected runs afterwards.
 */
@Override
protected void onResume() {
		super.onResume();
		bindService(new Intent(this, AppService.class), mConnection, BIND_AUTO_CREATE);	
}
@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {}
	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {}
	/**
	 * Moves the pager to the tapped tab, the reverse of onPageSelected.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		viewPager.setCurrentItem(arg0.getPosition());}
	/**
	 * Walks the selected bts_data rows on a background thread, asking AppService for each cell's
	 * coordinates and passing every location found back to AppService, while posting the row index
	 * to the progress dialog.
	 */
	class DownloadBTSCoordinates extends AsyncTask<Integer, String, String> { 
		/**
		 * The database is opened when the task object is constructed, on the UI thread inside a
		 * button handler, and closed in onPostExecute.
		 */
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH+File.separator+"BTS_DataBase",null,SQLiteDatabase.OPEN_READWRITE);
		@Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	        }
	 
		@Override
		protected String doInBackground(Integer... params) {
			int total = 0;
			// 0 selects rows without coordinates; any other value selects all rows with cid and
			// lac.
			int refresh_flag = params[0];
			// The task's own cursor, as the button handlers set the cursor1 field on the UI thread.
			Cursor cursor1;
			if(refresh_flag == 0){
				cursor1 = db.query("bts_data", new String[] {"cid","lac"},"cid IS NOT NULL AND lac IS NOT NULL AND latitude IS  NULL AND longitude IS  NULL", null, null,null, null);
			}else{cursor1 = db.query("bts_data", new String[] {"cid","lac"},"cid IS NOT NULL AND lac IS NOT NULL  ", null, null,null, null);}
		    Boolean hasData = false;
		    // moveToFirst returns false for an empty result, so the loop body never runs.
		    if (cursor1 != null) {hasData = cursor1.moveToFirst();}
		    while (hasData) {
		    	cid1 = cursor1.getString(0);
		        lac1 = cursor1.getString(1);
		    // total is the zero-based row index. The dialog's max is the row count, so with 5 rows
		    // the bar reads 0 to 4 of 5, because progress is published before each row's lookup.
		    if (progressDialog != null) {publishProgress(""+ total);}
			// cid and lac are stored as text and parsed to int for the lookup; the refresh flag
			// goes along with them.
			LatLng latlng = appService.RqsNeighbourLocation(Integer.parseInt(cid1),Integer.parseInt(lac1),refresh_flag);
				// A null result means no coordinates came back and the row is skipped; otherwise a
				// Location built from the pair goes to addAddressFromLocation.
				if(latlng != null){
			Location location = new Location("SSG");
			location.setLatitude(latlng.latitude);
			location.setLongitude(latlng.longitude);
			appService.addAddressFromLocation(location);}
			hasData = cursor1.moveToNext();
			// Incremented after the lookup, so the next published value is this row's index plus
			// one.
			total++;}
			if (cursor1 != null) {cursor1.close();}
			return null;}
			 @Override
			 protected void onProgressUpdate(String... progress) {
		            // Set progress percentage
		            if(progressDialog != null){
		            // Parses the row index back from the string published in doInBackground.
		            progressDialog.setProgress(Integer.parseInt(progress[0]));}
		       }
		  @Override
		  protected void onPostExecute(String file_url) {
				// Dismiss the progress dialog
		    	if(progressDialog != null){
		    		progressDialog.dismiss();}
		    	// Closes the connection opened when the task was constructed; the progressDialog
		    	// field keeps its reference after dismissal.
		    	db.close();
		  }
			}
	}
