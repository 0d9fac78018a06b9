/*
 * Robolectric tests for the recording path. TimedService, started by its alarm or directly, reads
 * the current cell and appends a row to the timed database, with coordinates from bts_data or the
 * lookup server and an address from ShadowSharedGeocoder. The route tab later draws those rows.
 * rows() reads that database directly in insertion order, and App.server.requests() counts lookups
 * to show which records reached the server.
 */
package com.alrelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Spinner;
import android.widget.Switch;

import com.alrelio.android.services.TimedService;
import com.alrelio.android.shadows.ShadowSharedGeocoder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	@Test
	public void recordingSwitchSchedulesTimedServiceThatRecordsTheCell() throws Exception {
		MainActivity activity = App.start();
		App.cell(10231, 1021);
		// A 30-second interval, so the alarm repeats every 30000 ms and the notification quotes
		// 30sec.
		prefs().edit().putString("Recording Time Interval", "30").commit();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_services));
		Switch record = (Switch) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.togglebuttonRecord);
		// The first click switches recording on and schedules its alarm; the second click at the
		// end switches it off and cancels the alarm.
		record.performClick();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(30000, alarm.getIntervalMs());
		assertTrue(prefs().getBoolean("Recording Service", false));
		// Cleared so that the next started service is the one the alarm's PendingIntent launches.
		shadowOf(activity.getApplication()).clearStartedServices();
		alarm.operation.send();
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(TimedService.class.getName(), started.getComponent().getClassName());
		int asked = App.server.requests();
		// Robolectric does not run a started intent by itself, so the service is built from that
		// intent and its start command is run here.
		TimedService service = Robolectric.buildService(TimedService.class, started).create().startCommand(0, 1).get();
		App.idle();
		Notification note = shadowOf(service).getLastForegroundNotification();
		assertEquals("Recording Active BTS with 30sec time interval", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		List<String[]> rows = rows();
		assertEquals(1, rows.size());
		// The first 30 characters are exactly cid, lac, latitude and longitude joined by spaces;
		// the unchanged request count shows these coordinates needed no lookup.
		assertEquals("10231 1021 12.971599 77.594566", String.join(" ", rows.get(0)).substring(0, 30));
		assertTrue(rows.get(0)[4].contains("1 Cell Road"));
		assertEquals(asked, App.server.requests());
		record.performClick();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(prefs().getBoolean("Recording Service", true));
	}

	@Test
	public void routeFetchesCoordinatesThenDrawsTheRecordedCells() throws Exception {
		MainActivity activity = App.start();
		// With recording flow off, rows keep only cid and lac, as the null latitude below shows,
		// and the route tab has to fill in coordinates itself.
		prefs().edit().putBoolean("Recording flow", false).commit();
		record(10231, 1021);
		record(10232, 1021);
		record(20411, 1022);
		assertNull(rows().get(2)[2]);
		// Tab 5 is the route. It fetches coordinates for three rows under a progress dialog with a
		// maximum of 3 that is closed when done, writes the latitude back into the rows, then
		// draws three markers and one red three-point line.
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(5));
		App.idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, progress.getMax());
		assertFalse(progress.isShowing());
		assertEquals("12.971599", rows().get(0)[2]);
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.route)).getMap();
		assertEquals(3, map.getMarkers().size());
		assertEquals(Color.RED, map.getPolylines().get(0).getColor());
		assertEquals(3, map.getPolylines().get(0).getPoints().size());
		assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner_end)).getAdapter().getCount());

		// a fetch that ends after the activity is closed draws nothing
		record(10233, 1021);
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(4));
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(5));
		MapTest.close(activity);
		App.idle();
	}

	/**
	 * Started by its alarm with no LocationFinder folder yet (the handlers make it). Recording flow on: bts_data else the
	 * stand-in, and the address; off, or an unknown cell: the cell alone; screen off: woken.
	 */
	@Test
	public void timedServiceRecordsPerFlowAndScreenState() throws Exception {
		App.host();
		App.lookupUrl();
		TimeZone zone = TimeZone.getDefault();
		int asked = App.server.requests();
		try {
			// The record is made under a different default zone; the time string the handler
			// returns still finds exactly that row, and the finally block restores the zone for
			// later tests.
			TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
			record(20412, 1022);
			String time = new TimedDatabaseHandler().getTime().get(0);
			assertEquals(1, new TimedDatabaseHandler().getBTSLocations(time, time).size());
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(asked + 1, App.server.requests());
		// The first 28 characters are the four fields of cell 20412, whose coordinates came from
		// the one new request.
		assertEquals("20412 1022 12.92792 77.62762", String.join(" ", rows().get(0)).substring(0, 28));
		assertTrue(rows().get(0)[4].startsWith("\n1 Cell Road\nBangalore"));
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(1022, 20412);
		// The fetched position also lands in the DatabaseHandler store, where a GsmCellLocation
		// with the same lac and cid finds it.
		assertEquals(12.92792, new DatabaseHandler().getLocation(cell).getLatitude(), 0);
		prefs().edit().putBoolean("Recording flow", false).commit();
		record(20413, 1022);
		prefs().edit().putBoolean("Recording flow", true).commit();
		record(99999, 1099);
		// The flow-off record and the unknown cell 99999 add one request between them, and both
		// rows hold only cid and lac.
		assertEquals(asked + 2, App.server.requests());
		// With the screen off, the next record runs under a wake lock that is released once it
		// ends, and 20412, already known, needs no request.
		App.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		App.idle();
		record(20412, 1022);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(asked + 2, App.server.requests());
		List<String[]> rows = rows();
		assertEquals(4, rows.size());
		assertArrayEquals(new String[] { "20413", "1022", null, null, null }, rows.get(1));
		assertArrayEquals(new String[] { "99999", "1099", null, null, null }, rows.get(2));
		assertEquals("12.92792", rows.get(3)[2]);
		// no service: nothing to record
		shadowOf((TelephonyManager) App.context().getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(null);
		Robolectric.buildService(TimedService.class).create().startCommand(0, 1);
		assertEquals(4, rows().size());
		// an address of two lines keeps both
		ShadowSharedGeocoder.addresses.get(0).setAddressLine(1, "Cell Nagar");
		record(20413, 1022);
		assertTrue(rows().get(4)[4].startsWith("\n1 Cell Road\nCell Nagar\nBangalore"));
		new TimedDatabaseHandler().addCidLac("20414", "1022"); // timed now, as TimedService times its rows
		assertArrayEquals(new String[] { "20414", "1022", null, null, null }, rows().get(5));
	}

	/** No timed database: its toast; the spinners narrow the route; an end before the start is refused. */
	@Test
	public void routeRangeAndItsRefusals() throws Exception {
		MainActivity activity = App.start();
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(5));
		App.idle();
		assertEquals("No Records in Location Database", ShadowToast.getTextOfLatestToast());
		record(10231, 1021);
		record(10232, 1021);
		record(10233, 1021);
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(4));
		// Leaving tab 5 and selecting it again reloads the route with the new rows.
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(5));
		App.idle();
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.route)).getMap();
		assertEquals(3, map.getMarkers().size());
		Spinner start = (Spinner) activity.findViewById(R.id.spinner_start), end = (Spinner) activity.findViewById(R.id.spinner_end);
		// A start at index 1 drops the first recording, leaving two markers, the first for 10232.
		start.setSelection(1);
		App.idle();
		assertEquals(2, map.getMarkers().size());
		assertTrue(map.getMarkers().get(0).getTitle().endsWith("#10232@1021"));
		end.setSelection(2);
		App.idle();
		// The choice is refused with a toast; the end spinner is moved to index 1 and the route
		// narrows to a single marker.
		assertEquals("End time should be greater then start time", ShadowToast.getTextOfLatestToast());
		assertEquals(1, end.getSelectedItemPosition());
		assertEquals(1, map.getMarkers().size());
	}

	/** Recordings across midnight in GMT+05:30, labelled as TimedService labels them: drawn in time order. */
	@Test
	public void routeAcrossDaysKeepsTimeOrder() throws Exception {
		MainActivity activity = App.start();
		// label is the HH:mm:ss dd-MM-yy text, read in GMT+05:30, and sort turns it into the
		// yyMMddHHmmss key in the default zone. Ordered by label text, the two 00:00 rows would
		// come before 23:59:50; by key they follow it.
		SimpleDateFormat label = new SimpleDateFormat("HH:mm:ss dd-MM-yy"), sort = new SimpleDateFormat("yyMMddHHmmss");
		label.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
		String[] times = { "23:59:50 16-12-26", "00:00:10 17-12-26", "00:00:30 17-12-26" };
		int[][] cells = { { 10231, 1021 }, { 20411, 1022 }, { 30521, 1023 } };
		for (int i = 0; i < 3; i++) {
			new TimedDatabaseHandler().addtimeCidLac(times[i], sort.format(label.parse(times[i])), "" + cells[i][0], "" + cells[i][1]);
		}
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(5));
		App.idle();
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.route)).getMap();
		LatLng first = new LatLng(12.971599, 77.594566), second = new LatLng(12.93519, 77.62448), latest = new LatLng(13.01974, 77.59671);
		assertEquals(Arrays.asList(first, second, latest), map.getPolylines().get(0).getPoints());
		// The camera ends on the latest point.
		assertEquals(latest, map.getCameraPosition().target);
		((Spinner) activity.findViewById(R.id.spinner_end)).setSelection(1);
		App.idle();
		assertEquals(Arrays.asList(first, second), map.getPolylines().get(0).getPoints());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** The phone moves to the cell, then TimedService starts as its alarm would start it. */
	static void record(int cid, int lac) throws Exception {
		App.cell(cid, lac);
		// Built without an intent, startCommand runs the service's recording once for the current
		// cell.
		Robolectric.buildService(TimedService.class).create().startCommand(0, 1);
		App.idle();
	}

	static android.content.SharedPreferences prefs() {
		return App.context().getSharedPreferences("LocationFinder", Context.MODE_PRIVATE);
	}

	/** Timed rows in the order recorded: cid, lac, latitude, longitude, address. */
	static List<String[]> rows() {
		// Opened read-only at the external path TimedService writes to, so a missing file throws
		// here instead of being created.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory() + "/LocationFinder/LocationFinder_Time_BTS_DB", null, SQLiteDatabase.OPEN_READONLY);
		// rowid gives insertion order, and getString returns null for NULL columns, which the
		// assertions compare against.
		Cursor c = db.rawQuery("SELECT cid, lac, latitude, longitude, address FROM timed_bts_data_sorted ORDER BY rowid", null);
		List<String[]> rows = new ArrayList<String[]>();
		while (c.moveToNext()) {
			rows.add(new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4) });
		}
		db.close();
		return rows;
	}
}
