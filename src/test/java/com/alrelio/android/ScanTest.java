/*
 * Drives the app under Robolectric: it marks cells through dialogs, starts and stops scanning from
 * the services dialog, and fires the scheduled alarms by hand. It then checks the notices, the
 * vibration, the Marker Locations table and the BTS map. The last test checks rules that need no
 * activity: which stored cells DatabaseHandler.checkLocation returns, how PopupAdapter lays out a
 * marker title, and the complement colour. The helpers answer the most recent dialog, so every
 * answer call must come straight after the click that opened it. The static
 * ShadowNeighbourTelephony.neighbours is changed inside a try block and always put back to an
 * empty list, so later tests are not affected.
 */
package com.alrelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alrelio.android.services.BTSScanner;
import com.alrelio.android.services.Vibrate;
import com.alrelio.android.shadows.ShadowNeighbourTelephony;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/** Types the address (if any) into the app's latest dialog and presses Ok; the dialog runs it on the main looper. */
	static void answer(String address) throws Exception {
		// Only the newest dialog is used, so an older dialog that is still open is never answered.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Pass null for a dialog with no text field, such as the delete confirmation. Otherwise
		// the dialog's view must be an EditText or the cast throws.
		if (address != null) ((EditText) shadowOf(d).getView()).setText(address);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Callers can assert on the result of the click straight away, because the queued work has
		// run by the time this returns.
		App.idle();
	}

	/**
	 * Row n is the n-th neighbour in the order given to App.cell, and child 3 of the row is its
	 * mark box. Clicking the box opens an address dialog the first time; clicking it again unticks
	 * it.
	 */
	static CheckBox neighbourBox(MainActivity a, int row) {
		return (CheckBox) ((TableRow) ((TableLayout) a.findViewById(R.id.tableLayout)).getChildAt(row)).getChildAt(3);
	}

	static Switch scanSwitch(MainActivity a) {
		// Each call opens a new services dialog through the menu. A second call therefore shows
		// the switch as it is restored from saved state, not as it was last clicked.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_services));
		return (Switch) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.togglebuttonScan);
	}

	static GsmCellLocation cell(int cid, int lac) {
		GsmCellLocation c = new GsmCellLocation();
		// setLacAndCid takes LAC first. This helper takes CID first to match the "CID, LAC" order
		// used in the assertions.
		c.setLacAndCid(lac, cid);
		return c;
	}

	static String text(TableRow r, int i) {
		return ((TextView) r.getChildAt(i)).getText().toString();
	}

	@Test
	public void scanningNotifiesMarkedCells() throws Exception {
		MainActivity a = App.start();
		// The CID and LAC pairs here appear again in the notices below: 10231/1021 is the serving
		// cell, and 20411/1022 and 30521/1023 are the neighbours.
		App.cell(10231, 1021, 20411, 1022, 20, 30521, 1023, 15);
		SharedPreferences prefs = a.getSharedPreferences("LocationFinder", Context.MODE_PRIVATE);
		// The interval is stored as a string of seconds. "30" becomes the 30000 ms alarm interval
		// checked below.
		prefs.edit().putString("Scanning Time Interval", "30").commit(); // as Settings saves it
		a.findViewById(R.id.addSCtoDB).performClick();
		// The serving cell is marked Home, neighbour 0 (20411) is marked Office and neighbour 1
		// (30521) is marked Shop.
		answer("Home");
		neighbourBox(a, 0).performClick();
		answer("Office");
		neighbourBox(a, 1).performClick();
		answer("Shop");
		neighbourBox(a, 1).performClick(); // unticked: 30521 is "off"

		scanSwitch(a).performClick();
		// The default is false, so only a stored true passes.
		assertTrue(prefs.getBoolean("Scanning Service", false));
		Application app = (Application) App.context();
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Turning scanning on schedules exactly two repeating alarms: one for the scanner and one
		// for vibration.
		assertEquals(2, alarms.size());
		ScheduledAlarm scan = null, vib = null;
		for (ScheduledAlarm s : alarms) {
			// The alarms are told apart by the class of their target component. Any alarm that
			// does not target BTSScanner is taken as the vibration alarm, and the assertion below
			// confirms it is Vibrate.
			if (shadowOf(s.operation).getSavedIntent().getComponent().getClassName().equals(BTSScanner.class.getName())) scan = s; else vib = s;
		}
		assertEquals(30000, scan.getIntervalMs());
		assertEquals(3000, vib.getIntervalMs());
		assertEquals(Vibrate.class.getName(), shadowOf(vib.operation).getSavedIntent().getComponent().getClassName());

		// The started-service list is cleared so that getNextStartedService returns the intent
		// sent by this alarm and not an earlier one.
		shadowOf(app).clearStartedServices();
		scan.operation.send();
		// The service is built from the intent the alarm started. startCommand(0, 1) passes no
		// flags and start id 1.
		ServiceController<BTSScanner> sc = Robolectric.buildService(BTSScanner.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The interval appears in seconds in the foreground notice: 30000 ms shows as "30sec".
		assertEquals("Scanning BTS with 30sec time interval", shadowOf(shadowOf(sc.get()).getLastForegroundNotification()).getContentText());
		// Every cell notice uses id 1, so each new notice replaces the one before it and only the
		// last notice posted can be read.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the notice of the "off" neighbour, scanned last, would have replaced this one
		assertEquals("LAC :1022 CID :20411 approaching location : Office", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
		// a tap opens the app
		assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getComponent().getClassName());
		ShadowNeighbourTelephony.neighbours = null; // a phone that gives no neighbour list
		// The field is static and shared with every other test, so the try block ends by restoring
		// an empty list even if the start command throws.
		try {
			scan.operation.send();
			// The same controller is reused with the newly started intent and start id 2. With no
			// neighbour list, only the serving cell can match.
			sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		} finally {
			ShadowNeighbourTelephony.neighbours = new ArrayList<NeighboringCellInfo>();
		}
		// A matched serving cell gives "Reached Location", while a matched neighbour gives
		// "approaching location".
		assertEquals("LAC :1021 CID :10231 Reached Location : Home", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
		// a CDMA phone: no GSM cell to match
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(new CdmaCellLocation());
		// The old notice is cancelled first, so the null assertion proves this run posted nothing.
		nm.cancel(1);
		// No new intent is given, so the controller reuses its last intent.
		sc.startCommand(0, 3);
		assertNull(shadowOf(nm).getNotification(1));

		vib.operation.send();
		App.idle();
		// One firing of the vibration alarm vibrates for 50 ms.
		assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		Switch again = scanSwitch(a);
		// The switch reads as on because "Scanning Service" was saved as true, not because of the
		// earlier dialog.
		assertTrue(again.isChecked());
		again.performClick();
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		// The default is true, so this passes only if false was actually written when scanning was
		// turned off.
		assertFalse(prefs.getBoolean("Scanning Service", true));
	}

	@Test
	public void markerLocationsListsSwitchesAndDeletes() throws Exception {
		MainActivity a = App.start();
		App.cell(10231, 1021, 20411, 1022, 20);
		a.findViewById(R.id.addSCtoDB).performClick();
		answer("Home");
		neighbourBox(a, 0).performClick();
		answer("Office");
		// Tab index 4 is "MARKER LOCATIONS" in the tab order that StartTest checks.
		a.getActionBar().selectTab(a.getActionBar().getTabAt(4));
		App.idle();
		TableLayout t = (TableLayout) a.findViewById(R.id.sqliteTableLayout);
		// There are two marked cells, and records start at index 1: three children before the
		// delete and two after it.
		assertEquals(3, t.getChildCount());
		TableRow r = (TableRow) t.getChildAt(1);
		// The order of the records is not fixed, so the test takes whichever record row has CID
		// 20411 in column 0.
		if (!text(r, 0).equals("20411")) r = (TableRow) t.getChildAt(2);
		// The columns are 0 CID, 1 LAC, 2 address, 3 state box and 4 delete.
		assertEquals("1022 Office", text(r, 1) + " " + text(r, 2));
		CheckBox state = (CheckBox) r.getChildAt(3);
		assertTrue(state.isChecked());
		state.performClick();
		assertEquals("Disabled", ShadowToast.getTextOfLatestToast());
		// Each toggle is written to the database straight away, as checkState shows after each
		// click.
		assertFalse(new DatabaseHandler().checkState(cell(20411, 1022)));
		state.performClick();
		assertEquals("Enabled", ShadowToast.getTextOfLatestToast());
		assertTrue(new DatabaseHandler().checkState(cell(20411, 1022)));

		// Delete asks for confirmation first. answer(null) confirms without typing anything, and
		// only then is the row removed.
		r.getChildAt(4).performClick();
		assertEquals("Delete Record CID : 20411 LAC : 1022", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(null);
		assertEquals(2, t.getChildCount());
		assertEquals("10231", text((TableRow) t.getChildAt(1), 0));
	}

	@Test
	public void btsMapShowsAndMarksCells() throws Exception {
		MainActivity a = App.start();
		// One serving cell and three neighbours give four markers. 10231 and 10232 share LAC 1021.
		App.cell(10231, 1021, 20411, 1022, 20, 10232, 1021, 10, 30521, 1023, 12);
		a.getActionBar().selectTab(a.getActionBar().getTabAt(3));
		App.idle();
		GoogleMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.bts)).getMap();
		assertEquals(4, map.getMarkers().size());
		int[] colour = new int[4];
		// Titles have the form time$lat:long#cid@lac, with an empty time. The array index is the
		// position in colour[].
		String[] titles = { "$12.971599:77.594566#10231@1021", "$12.975310:77.601240#10232@1021", "$12.935190:77.624480#20411@1022",
				"$13.019740:77.596710#30521@1023" };
		for (Marker m : map.getMarkers()) {
			// A title that is not listed gives -1, and colour[-1] then throws, which fails the
			// test.
			int i = java.util.Arrays.asList(titles).indexOf(m.getTitle());
			// The pixel at (1,1) is taken as the icon's colour.
			colour[i] = m.getIcon().getBitmap().getPixel(1, 1);
		}
		// 10231 and 10232 both have LAC 1021, so their icons have the same colour. The other two
		// LACs each have a colour of their own.
		assertEquals(colour[0], colour[1]); // one colour per LAC
		assertTrue(colour[0] != colour[2] && colour[0] != colour[3] && colour[2] != colour[3]);
		LatLng last = a.appService.getLastKnownLocation();
		assertEquals(last, map.getCameraPosition().target);
		// The camera is centred on the service's last known location at zoom 16.
		assertEquals(16f, map.getCameraPosition().zoom, 0);

		Marker m = map.getMarkers().get(0);
		// The CID is the text between '#' and '@', and the LAC is the text after '@'. For example,
		// "$12.971599:77.594566#10231@1021" gives "10231" and "1021". Marker 0 may be any of the
		// cells, so its values are parsed rather than fixed.
		String cid = m.getTitle().substring(m.getTitle().indexOf('#') + 1, m.getTitle().indexOf('@'));
		String lac = m.getTitle().substring(m.getTitle().indexOf('@') + 1);
		map.getOnInfoWindowClickListener().onInfoWindowClick(m);
		answer("Gate");
		assertEquals("Location Cell " + cid + " : " + lac + " Marked", ShadowToast.getTextOfLatestToast());
		assertEquals("Gate", new DatabaseHandler().checkLocation(cell(Integer.parseInt(cid), Integer.parseInt(lac))));
		map.getOnInfoWindowClickListener().onInfoWindowClick(m);
		answer("Gate");
		// Marking the same cell a second time is refused. The toast text is compared after
		// trimming.
		assertEquals("Location already marked", ShadowToast.getTextOfLatestToast().trim());

		// A long click adds a fifth marker with the coordinates written to six decimals and no CID
		// or LAC.
		map.getOnMapLongClickListener().onMapLongClick(new LatLng(12.5, 77.25));
		Marker user = map.getMarkers().get(4);
		assertEquals("$12.500000:77.250000#@", user.getTitle());
		assertTrue(user.isInfoWindowShown());
		// Only the Lat and Long rows appear, because PopupAdapter leaves out empty parts, as the
		// rules test shows.
		assertEquals(2, ((TableLayout) user.getInfoWindowView()).getChildCount());
		map.getOnInfoWindowClickListener().onInfoWindowClick(user);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no address is asked for the pin, which is no cell
		// A plain map click removes the dropped pin and leaves the four cell markers.
		map.getOnMapClickListener().onMapClick(new LatLng(1, 1));
		assertEquals(4, map.getMarkers().size());
		assertFalse(map.getMarkers().contains(user));
	}

	static String popup(String title) {
		// The title is rendered through the real PopupAdapter and then flattened to "label+value;"
		// for each row. For example, "$1.25:103.8#4021@" gives "Lat :1.25;Long :103.8;CID :4021;".
		TableLayout t = (TableLayout) new PopupAdapter(LayoutInflater.from(App.context()))
				.getInfoWindow(new Marker(null, new ArrayList<Marker>(), new MarkerOptions().title(title)));
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < t.getChildCount(); i++) b.append(text((TableRow) t.getChildAt(i), 0) + text((TableRow) t.getChildAt(i), 1) + ";");
		return b.toString();
	}

	@Test
	public void rules() throws Exception {
		App.host();
		// No activity is started here, so the app's storage folder is created by hand before
		// DatabaseHandler is used.
		new File(Environment.getExternalStorageDirectory(), "LocationFinder").mkdirs();
		DatabaseHandler db = new DatabaseHandler();
		// checkLocation: only a cell marked "on" gives its address
		db.writeLocation("11", "21", "On Street", "on");
		db.writeLocation("12", "21", "Off Street", "off");
		// The three-argument form stores no state, and such a cell is never returned (see 13/21
		// below).
		db.writeLocation("13", "21", "No State");
		assertEquals("On Street", db.checkLocation(cell(11, 21)));
		assertNull(db.checkLocation(cell(12, 21)));
		assertNull(db.checkLocation(cell(13, 21)));
		assertNull(db.checkLocation(cell(14, 21)));
		// A null location gives null rather than throwing.
		assertNull(db.checkLocation(null));
		// Turning a marker off hides its address from checkLocation.
		db.updateLocationMarker("11", "21", "off");
		assertNull(db.checkLocation(cell(11, 21)));

		// PopupAdapter: time$lat:long#cid@lac, empty parts leave their rows out
		assertEquals("Time :10:15;Lat :1.25;Long :103.8;CID :4021;LAC :310;", popup("10:15$1.25:103.8#4021@310"));
		assertEquals("Lat :1.25;Long :103.8;CID :4021;LAC :310;", popup("$1.25:103.8#4021@310"));
		assertEquals("Lat :1.25;Long :103.8;CID :4021;", popup("$1.25:103.8#4021@"));
		assertEquals("Lat :1.25;Long :103.8;LAC :310;", popup("$1.25:103.8#@310"));

		// complement colour: each RGB channel inverted, alpha kept
		assertEquals(Color.YELLOW, BTSFragment.getComplementColor(Color.BLUE));
		assertEquals(Color.WHITE, BTSFragment.getComplementColor(Color.BLACK));
		// 0x80123456 becomes 0xFF-0x12=0xED, 0xFF-0x34=0xCB and 0xFF-0x56=0xA9, with alpha 0x80
		// kept.
		assertEquals(0x80EDCBA9, BTSFragment.getComplementColor(0x80123456));
	}
}
