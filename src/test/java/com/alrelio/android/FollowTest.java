/*
 * Follows the phone through cells and checks what the app records and shows. It reads rows of
 * bts_data, servingcell_data and locations_data straight from the database file, along with
 * AppService broadcasts and getters, MAIN tab texts and the Check database menu. Every test starts
 * through App.start, moves cells with App.cell and reports signal strength with signal, and each
 * of these idles until background work ends. Lookup-server request counts are compared as
 * differences because all tests share one server.
 */
package com.alrelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alrelio.android.shadows.ShadowNeighbourTelephony;
import com.alrelio.android.shadows.ShadowSharedGeocoder;
import com.google.android.gms.maps.model.LatLng;

import lookup.CellLookupServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {

	static TelephonyManager tm() {
		return (TelephonyManager) App.context().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The modem reports a GSM signal; rssi in dBm, Integer.MAX_VALUE for none. */
	static void signal(int rssi) throws Exception {
		// A single GSM entry; the idle that follows lets the app handle the change.
		shadowOf(tm()).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build());
		App.idle();
	}

	/** Rows of a query on the app's database, columns joined by '|', rows by ';'. */
	static String rows(String sql) {
		// The file is opened read-only on each call, so each query sees what the app has written
		// so far.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory() + "/LocationFinder/BTS_DataBase", null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			// getString gives null for a NULL column, and StringBuilder appends it as "null",
			// which is why the expected strings contain null.
			for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
			b.append(';');
		}
		db.close();
		return b.toString();
	}

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The red (label) part, '|', the yellow (value) part of a MAIN tab text. */
	static String split(View v) {
		Spanned s = (Spanned) ((TextView) v).getText();
		StringBuilder b = new StringBuilder();
		// Label spans are red and appended as they are, and every other span is preceded by '|',
		// for example " GSM Cell ID (CID):|10231".
		for (ForegroundColorSpan f : s.getSpans(0, s.length(), ForegroundColorSpan.class))
			b.append(f.getForegroundColor() == Color.RED ? "" : "|").append(s, s.getSpanStart(f), s.getSpanEnd(f));
		return b.toString();
	}

	/** Ticks a checkbox and answers its address dialog. */
	static void mark(View box, String address) throws Exception {
		box.performClick();
		// The checkbox opens an alert whose view is the address field, and pressing its positive
		// button saves the mark.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(address);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
	}

	@Test
	public void followsTheServingCellAndItsNeighbours() throws Exception {
		App.start();
		// Serving cell 10231/1021, with neighbours 20411/1022 (rssi 20) and 30521/1023 (rssi 15).
		App.cell(10231, 1021, 20411, 1022, 20, 30521, 1023, 15);
		signal(-73);
		// All three cells are located, but only the serving cell gets the Geocoder address: the
		// address line, a newline, the locality and a full stop.
		assertEquals("10231|12.971599|77.594566|1 Cell Road\nBangalore.;20411|12.93519|77.62448|null;30521|13.01974|77.59671|null;",
				rows("select cid, latitude, longitude, address from bts_data order by cid"));
		assertEquals("10231|1021|12.971599|77.594566;", rows("select cid, lac, latitude, longitude from servingcell_data"));
		StringBuilder sent = new StringBuilder();
		// Each broadcast is written as its action, then its DBM and CID extras when present,
		// separated by spaces.
		for (Intent i : shadowOf((Application) App.context()).getBroadcastIntents())
			sent.append(i.getAction()).append(i.hasExtra("DBM") ? ":" + i.getStringExtra("DBM") : "").append(i.hasExtra("CID") ? ":" + i.getStringExtra("CID") : "").append(' ');
		// The order is the cell change, the serving cell, one broadcast per neighbour, then the
		// signal change carrying RSSI and CID.
		assertEquals("CID_LAC: GSM Cell ID (CID): 10231 SERVINGCELL NEIGHBOURING_CELL NEIGHBOURING_CELL"
				+ " DBM_CID_LAC: Received Signal Strength Indicator(RSSI) : -73 dBm: GSM Cell ID (CID): 10231 ", sent.toString());
		assertEquals(new LatLng(12.971599, 77.594566), App.service.getLastKnownLocation());
		assertEquals(10231, App.service.getServingCellLocation().getCid());
		// Index 1 is the second neighbour given to App.cell.
		assertEquals(new LatLng(13.01974, 77.59671), App.service.getNeighboringCellLatLng().get(1));
		assertEquals("1 Cell Road\nBangalore.|12.971599, 77.594566|CID: 10231 LAC: 1021| LAC: 1022 CID: 20411\n LAC: 1023 CID: 30521\n", App.service.getLocation()
				+ "|" + App.service.getLatLong() + "|" + App.service.getServingCell() + "|" + App.service.getNeighbouring());
	}

	/** An address of two lines keeps both, as the cell change stores it and as Check database stores it. */
	@Test
	public void storesEveryAddressLine() throws Exception {
		App.start();
		// Adds a second address line to the shared Geocoder answer.
		ShadowSharedGeocoder.addresses.get(0).setAddressLine(1, "Cell Nagar");
		App.cell(10231, 1021);
		assertEquals("1 Cell Road\nCell Nagar\nBangalore.;", rows("select address from bts_data"));
		Location at = new Location("GSM");
		at.setLatitude(12.971599);
		at.setLongitude(77.594566);
		App.service.addAddressFromLocation(at);
		// Through addAddressFromLocation, the address starts with a newline and replaces the
		// earlier one.
		assertEquals("\n1 Cell Road\nCell Nagar\nBangalore.;", rows("select address from bts_data"));
	}

	@Test
	public void mainTabShowsTheCellsAndMarksThem() throws Exception {
		MainActivity a = App.start();
		View hint = a.findViewById(R.id.top_layout_main);
		assertEquals(View.VISIBLE, hint.getVisibility());
		hint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.INVISIBLE, hint.getVisibility());
		// Network type and name are shadowed before the cell change, so the text below reflects
		// them.
		shadowOf(tm()).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		shadowOf(tm()).setNetworkOperatorName("Cell Net");
		App.cell(10231, 1021, 20411, 1022, 20, 30521, 1023, 15);
		signal(-73);
		assertEquals(" GSM Cell ID (CID): 10231", text(a, R.id.cid));
		assertEquals(" GSM Location Area Code(LAC): 1021", text(a, R.id.lac));
		assertEquals(" Received Signal Strength Indicator(RSSI) : -73 dBm", text(a, R.id.dbm));
		ViewGroup table = (ViewGroup) a.findViewById(R.id.tableLayout);
		assertEquals(2, table.getChildCount());
		ViewGroup row = (ViewGroup) table.getChildAt(1);
		// Neighbour rssi 15 is shown as 2 × 15 − 113 = −83 dBm.
		assertEquals(" LAC: 1023 CID: 30521 RSSI: -83 dBm", "" + ((TextView) row.getChildAt(0)).getText() + ((TextView) row.getChildAt(1)).getText()
				+ ((TextView) row.getChildAt(2)).getText());
		assertEquals("Operator : Test Operator\nNetwork : Cell Net\nSim Serial : Not Known\nMobile Country Code (MCC) : 404\n"
				+ "Mobile Network Code (MNC) : 45\nNetwork Type : 2G - EDGE\n", text(a, R.id.test));
		// MCC and MNC come from the operator string: "40445" gives 404 and 45, while "40400" shows
		// MNC 0 as a number once the next signal update refreshes the text.
		shadowOf(tm()).setNetworkOperator("40400");
		signal(-75);
		assertTrue(text(a, R.id.test).contains("(MNC) : 0\n"));

		CheckBox serving = (CheckBox) a.findViewById(R.id.addSCtoDB);
		assertEquals(View.VISIBLE, serving.getVisibility());
		mark(serving, "Main Gate");
		// Marking the serving-cell checkbox stores the address with state on.
		assertEquals("Location Cell 10231 : 1021 Marked", ShadowToast.getTextOfLatestToast());
		mark(row.getChildAt(3), "Hill Top");
		assertEquals("10231|1021|Main Gate|on;30521|1023|Hill Top|on;", rows("select cid, lac, address, state from locations_data order by cid"));
		// A second click on a marked box sets its state to off.
		serving.performClick();
		assertEquals("Disabled", ShadowToast.getTextOfLatestToast());
		assertEquals("off;on;", rows("select state from locations_data order by cid"));
	}

	@Test
	public void checkDatabaseFillsMissingCoordinatesAndRefreshFetchesAll() throws Exception {
		MainActivity a = App.start();
		// A stopped server gives a URL where lookups fail, so the three cells are stored without
		// coordinates; the working URL is restored before the menu is used.
		CellLookupServer down = CellLookupServer.start(0);
		down.stop();
		App.context().getSharedPreferences("LocationFinder", Context.MODE_PRIVATE).edit().putString("Lookup URL", down.url()).commit();
		App.cell(10231, 1021, 20411, 1022, 20);
		App.cell(11111, 1021);
		App.lookupUrl();
		assertEquals("10231|null;11111|null;20411|null;", rows("select cid, latitude from bts_data order by cid"));

		a.onOptionsItemSelected(new RoboMenuItem(R.id.check_database));
		View menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		int asked = App.server.requests();
		// Check database asks once per unlocated cell, 3 in all, which is also the progress
		// maximum; 11111 stays null because the server has nothing for it.
		menu.findViewById(R.id.check_database_button).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, progress.getMax());
		App.idle();
		assertFalse(progress.isShowing());
		assertEquals(3, App.server.requests() - asked);
		assertEquals("10231|12.971599|77.594566|\n1 Cell Road\nBangalore.;11111|null|null|null;20411|12.93519|77.62448|\n1 Cell Road\nBangalore.;",
				rows("select cid, latitude, longitude, address from bts_data order by cid"));

		// Refresh asks again for all three cells, located or not, adding 3 requests.
		menu.findViewById(R.id.refresh_database_button).performClick();
		App.idle();
		assertEquals(6, App.server.requests() - asked);
		assertEquals("11111|null;", rows("select cid, latitude from bts_data where latitude is null"));
	}

	@Test
	public void asksTheServerOnlyForUnlocatedCellsOfAKnownOperator() throws Exception {
		App.start();
		int asked = App.server.requests();
		App.cell(10231, 1021, 20411, 1022, 20);
		// The serving cell and its one neighbour make 2 requests.
		assertEquals(2, App.server.requests() - asked);
		// another serving cell: only it is asked; the neighbour was located before
		App.cell(10232, 1021, 20411, 1022, 20);
		assertEquals(3, App.server.requests() - asked);
		// back to the first: its coordinates come from bts_data
		App.cell(10231, 1021);
		assertEquals(3, App.server.requests() - asked);
		assertEquals(new LatLng(12.971599, 77.594566), App.service.getLastKnownLocation());

		// an unknown operator: the cell is kept, but nothing is asked nor located
		shadowOf(tm()).setNetworkOperator("");
		// With an empty operator string, no request is made for these cells.
		App.cell(20412, 1022, 30522, 1023, 15);
		assertEquals(3, App.server.requests() - asked);
		assertEquals("20412|null;30522|null;", rows("select cid, latitude from bts_data where cid in ('20412', '30522') order by cid"));
		// The serving cell is not added to servingcell_data, and the service keeps 10231 as its
		// serving cell.
		assertEquals("0;", rows("select count(*) from servingcell_data where cid = '20412'"));
		assertEquals(10231, App.service.getServingCellLocation().getCid());

		// MNC 00 is a real network code (460 00): the cell is recorded and asked for
		shadowOf(tm()).setNetworkOperator("46000");
		App.cell(30522, 1023);
		// One more request, for 30522.
		assertEquals(4, App.server.requests() - asked);
		assertEquals("1;", rows("select count(*) from servingcell_data where cid = '30522'"));
	}

	/** The phone moves onto a neighbour while a signal change's scan locates it: the position reaches its serving-cell row. */
	@Test
	public void servingCellRowGetsThePositionFoundMeanwhile() throws Exception {
		App.start();
		App.cell(10231, 1021);
		CountDownLatch hold = new CountDownLatch(1); // the lookups wait until the phone is on the neighbour
		// SERIAL_EXECUTOR runs AsyncTasks one at a time, so this blocking task keeps every task
		// queued after it waiting; the signal change's lookups and the cell change are both queued
		// before any of them runs.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		ShadowNeighbourTelephony.neighbours.add(new NeighboringCellInfo(20, "03fe4fbb", TelephonyManager.NETWORK_TYPE_GPRS)); // 20411 in LAC 1022
		shadowOf(tm()).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())).build());
		GsmCellLocation next = new GsmCellLocation();
		next.setLacAndCid(1022, 20411);
		shadowOf(tm()).setCellLocation(next);
		hold.countDown();
		App.idle();
		// The row for 20411 made by the cell change has the latitude that the signal change's
		// lookups found.
		assertEquals("12.93519;", rows("select latitude from servingcell_data where cid = '20411'"));
	}

	@Test
	public void mainTabSplitsLabelsFromValuesAtTheServiceLabelLengths() throws Exception {
		MainActivity a = App.start();
		// Neighbour rssi 99 has no dBm value and is shown as Unknown RSSI.
		App.cell(10231, 1021, 20411, 1022, 99);
		signal(-73);
		assertEquals(" GSM Cell ID (CID):|10231", split(a.findViewById(R.id.cid)));
		assertEquals(" GSM Location Area Code(LAC):|1021", split(a.findViewById(R.id.lac)));
		assertEquals(" Received Signal Strength Indicator(RSSI) :|-73 dBm", split(a.findViewById(R.id.dbm)));
		ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tableLayout)).getChildAt(0);
		assertEquals(" LAC:|1022 CID:|20411 RSSI:|Unknown RSSI", split(row.getChildAt(0)) + split(row.getChildAt(1)) + split(row.getChildAt(2)));
		// Integer.MAX_VALUE means no reading, so the value part becomes Unknown.
		signal(Integer.MAX_VALUE);
		assertEquals(" Received Signal Strength Indicator(RSSI) :|Unknown", split(a.findViewById(R.id.dbm)));
	}
}
