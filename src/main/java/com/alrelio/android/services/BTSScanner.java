/*
 * Runs as a foreground service that checks the current GSM serving cell and each neighbouring cell
 * against DatabaseHandler, and posts an alert when a lookup returns a match. onCreate shows the
 * foreground notification and registers a receiver that saves the screen on/off state into the
 * LocationFinder preferences. onStartCommand runs one scan, and the scan reads that saved flag to
 * decide whether to hold a wake lock while it queries TelephonyManager. Match alerts use
 * notification id 1, while the foreground notification and showServiceNotification share id 2.
 */
package com.alrelio.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;

import com.alrelio.android.DatabaseHandler;
import com.alrelio.android.MainActivity;
import com.alrelio.android.R;
import com.alrelio.android.interfaces.IBTSScanner;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BTSScanner extends Service implements IBTSScanner {
	Timer timer;
	Timer timerTicker;
	Timer timerLock;
	NotificationManager notificationManagerShow;
	PendingIntent pendingIntent;
	/**
	 * A new lock is created on each screen-off scan and released right after the telephony reads;
	 * onDestroy releases it if it is still held.
	 */
	PowerManager.WakeLock wakeLock;
	private Vibrator vib;
	private BroadcastReceiver screenReceiver;
	AlarmManager am;
	SharedPreferences preferences;
	private DevicePolicyManager mDevicePolicyManager;
	private ComponentName mComponentName;
	int timeIntervalMillis, ts;
	/**
	 * Seconds, parsed from the "Scanning Time Interval" preference string with "60" as the
	 * default; a non-numeric stored value makes parseInt throw NumberFormatException.
	 */
	int timeInterval;
	View view;
	String cid = null, lac = null;
	private final IBinder mBinder = new IMBinder();
	NotificationManager notificationManagerSend;

	@Override
	public void onCreate() {

		preferences = getSharedPreferences("LocationFinder", MODE_PRIVATE);
		timeInterval = Integer.parseInt(getSharedPreferences("LocationFinder",
				Context.MODE_PRIVATE).getString("Scanning Time Interval", "60"));
		Notification notification = new Notification(R.drawable.icon,
				"BTS Scanner Service Started", System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				0);
		// The text quotes the interval read just above, so a later change to the preference is not
		// shown until the service is created again.
		notification.setLatestEventInfo(this, getString(R.string.app_name),
				"Scanning BTS with " + timeInterval + "sec time interval",
				pendingIntent);
		// run as a foreground service with an ongoing notification
		startForeground(2, notification);
		// Keeps the latest screen state under "screenOff" so each scan can read it from
		// preferences; the flag starts false and keeps its last value for any action other than
		// the two checked here.
		screenReceiver = new BroadcastReceiver() {
			private boolean screenOff;

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					// Broadcast when SCREEN_OFF event
					screenOff = true;
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					// Broadcast when SCREEN_ON event
					screenOff = false;
				}
				preferences = getSharedPreferences("LocationFinder",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("screenOff", screenOff);
				// commit writes synchronously, so the flag is stored before this callback returns.
				editor.commit();
			}
		};
		IntentFilter screenReceiverFilter = new IntentFilter();
		screenReceiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiverFilter.addAction(Intent.ACTION_SCREEN_ON);
		// The receiver is registered in code here and unregistered in onDestroy, so the two calls
		// must stay paired.
		registerReceiver(screenReceiver, screenReceiverFilter);
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		preferences = getSharedPreferences("LocationFinder", MODE_PRIVATE);
		timeInterval = Integer.parseInt(getSharedPreferences("LocationFinder",
				Context.MODE_PRIVATE).getString("Scanning Time Interval", "60"));
		// For example, the default "60" gives 60 * 1000 = 60000 ms.
		timeIntervalMillis = timeInterval * 1000;

		// Calling run directly performs one scan synchronously on this thread instead of
		// scheduling it, so each start command gives exactly one scan.
		new myTimerTask().run();

		// START_STICKY asks the system to recreate the service after its process is killed and
		// call onStartCommand again, possibly with a null intent, which this method never reads.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	/**
	 * A local binder: clients in the same process receive the service itself, typed as
	 * IBTSScanner.
	 */
	public class IMBinder extends Binder {
		public IBTSScanner getService() {
			return BTSScanner.this;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		if (timerTicker != null) {
			timerTicker.cancel();
			timerTicker.purge();
		}

		// Guards against a lock that was never created (no screen-off scan yet) or was already
		// released at the end of a scan.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		unregisterReceiver(screenReceiver);

	}

	public class myTimerTask extends TimerTask {
		@Override
		public void run() {

			preferences = getSharedPreferences("LocationFinder", MODE_PRIVATE);
			timeInterval = Integer.parseInt(getSharedPreferences(
					"LocationFinder", Context.MODE_PRIVATE).getString(
					"Scanning Time Interval", "60"));

			TelephonyManager telephonyManager;
			// Defaults to false until the receiver has written a value, so scans before any screen
			// event skip the wake lock.
			boolean screenSetting = preferences.getBoolean("screenOff", false);

			GsmCellLocation gsmCellLocation;
			List<NeighboringCellInfo> NeighboringList;
			if (screenSetting) {

				// wake the device while reading cell info with the screen off
				PowerManager powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// SCREEN_DIM_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on
				// dimly while the lock is held; the field keeps only the newest lock object.
				wakeLock = powermanager.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"tag");
				wakeLock.acquire();
				telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// A location that is not a GsmCellLocation, such as one from a non-GSM network,
				// becomes null here.
				gsmCellLocation = telephonyManager.getCellLocation() instanceof GsmCellLocation
						? (GsmCellLocation) telephonyManager.getCellLocation() : null;
				NeighboringList = telephonyManager.getNeighboringCellInfo();
				if (wakeLock != null && wakeLock.isHeld())
					wakeLock.release();

			} else {
				telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				gsmCellLocation = telephonyManager.getCellLocation() instanceof GsmCellLocation
						? (GsmCellLocation) telephonyManager.getCellLocation() : null;
				NeighboringList = telephonyManager.getNeighboringCellInfo();
			}

			// Any non-null result from checkLocation counts as a match, and its text is quoted in
			// the alert; the serving cell is checked first, then each neighbour.
			DatabaseHandler db = new DatabaseHandler();
			String result = db.checkLocation(gsmCellLocation);
			if (result != null ) {
				sendNotification("LAC :" + gsmCellLocation.getLac() + " CID :"
						+ gsmCellLocation.getCid() + " Reached Location : " + result,
						"");
			}
			// The null check in the loop condition skips the neighbour pass when
			// getNeighboringCellInfo returns null.
			for (int i = 0; NeighboringList != null && i < NeighboringList.size(); i++) {
				// Copies each neighbour's LAC and CID into a new GsmCellLocation so the same
				// checkLocation lookup used for the serving cell also works here.
				GsmCellLocation cellLocation = new GsmCellLocation();
				cellLocation.setLacAndCid(NeighboringList.get(i).getLac(), NeighboringList.get(i).getCid());

				String neighbourResult = db.checkLocation(cellLocation);
				if(neighbourResult != null)
				{
					// Every alert reuses notification id 1, so when several cells match in one
					// scan only the last alert stays visible.
					sendNotification(
							"LAC :" + NeighboringList.get(i).getLac() + " CID :"
									+ NeighboringList.get(i).getCid()
									+ " "+getString(R.string.approaching_location)+" : " + neighbourResult, "");
				}

			}

		}
	}

	public void sendNotification(String contentText, String subText) {

		Intent intent_notf = new Intent(this, MainActivity.class);
		// Tapping the alert starts MainActivity in a new task and clears any activities already in
		// it.
		intent_notf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent_notf = PendingIntent.getActivity(this, 1,
				intent_notf, 0);

		Notification.Builder builder = new Notification.Builder(
				getApplicationContext());

		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(contentText);
		builder.setSubText(subText);
		builder.setTicker("Notification by SSG Tracker");
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentIntent(pendingIntent_notf);
		builder.setAutoCancel(true);
		builder.setPriority(Notification.PRIORITY_DEFAULT);

		Notification notification = builder.build();
		Uri sound = Uri.parse("android.resource://" + this.getPackageName()
				+ "/2131034112");
		notification.sound = sound;

		notificationManagerSend = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		notificationManagerSend.notify(1, notification);

	}

	public void showServiceNotification(String interval) {
		Intent intent_notf = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent_notf = PendingIntent.getActivity(this, 1,
				intent_notf, 2);

		Notification.Builder builder = new Notification.Builder(
				getApplicationContext());

		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText("Service Running with Time Interval" + interval);
		builder.setTicker("SSG Tracker Service");
		builder.setSmallIcon(R.drawable.icon);
		builder.setDeleteIntent(pendingIntent_notf);
		builder.setAutoCancel(false);
		builder.setPriority(Notification.PRIORITY_DEFAULT);

		Notification notification = builder.build();
		// Assigning flags replaces any flags the builder set instead of adding to them, leaving
		// FLAG_ONGOING_EVENT so the notification cannot be swiped away.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// This replaces the text set on the builder with "Service running" and also makes
		// pendingIntent_notf the tap action.
		notification.setLatestEventInfo(this, getString(R.string.app_name),
				"Service running", pendingIntent_notf);
		notificationManagerShow = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		// Id 2 matches the foreground notification from onCreate, so this replaces that
		// notification in place.
		notificationManagerShow.notify(2, notification);

	}
}
