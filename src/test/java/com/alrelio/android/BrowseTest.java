/*
 * Drives the SERVING CELL (page 1) and BTS DATABASE (page 6) tabs of MainActivity through App. The
 * phone moves between cells, the tabs are opened on the ViewPager, and table rows, page labels and
 * toasts are read back as text. Page numbers are zero-based, and " of N" shows the last page
 * index. The helpers at the end fill the four BTS fields, click buttons and return the latest
 * toast, and join a table row's cells with '|'.
 */
package com.alrelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** SERVING CELL and BTS DATABASE tabs, menu Export, and the paging and upsert rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	MainActivity a;

	@Test
	public void servingCellTabListsNewestFirstInPages() throws Exception {
		a = App.start();
		// Two cells in turn: 10231 is located by the lookup server and 99999 is not, so 99999
		// shows "-" for coordinates and address.
		App.cell(10231, 1021);
		App.cell(99999, 1099);
		MainActivity.viewPager.setCurrentItem(1);
		App.idle();
		View overlay = a.findViewById(R.id.top_layout_btsdb_servingcell);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// A touch on the hint overlay hides it.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		TableLayout t = (TableLayout) a.findViewById(R.id.sqliteTableLayout_servingcell);
		// A header plus two rows, newest first, since 99999 came last.
		assertEquals(3, t.getChildCount());
		assertEquals("TIME|OPERATOR|NETWORK|CID|LAC|LATITUDE|LONGITUDE|ADDRESS", row(t, 0));
		assertTrue(row(t, 1), row(t, 1).endsWith("|Test Operator|Unknown|99999|1099|-|-|-"));
		assertTrue(row(t, 2), row(t, 2).contains("|10231|1021|12.971599|77.594566|"));
		// Two rows fit on one page, so the last page index is 0.
		assertEquals(" of 0", text(R.id.total_page_servingcell));
		forward(R.id.buttonforward_servingcell);
		assertEquals("0", text(R.id.pagecount_servingcell));
		// A page above the last is pulled back to 0, and the table keeps its rows.
		done(R.id.pagecount_servingcell, "5");
		assertEquals("0", text(R.id.pagecount_servingcell));
		assertEquals(3, t.getChildCount());
		// a later start of the activity does not show the overlay again
		App.host();
		// host, not start: the service is left as it was and only a new activity is built, to
		// check that the hint stays hidden once it has been dismissed.
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.viewPager.setCurrentItem(1);
		App.idle();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.top_layout_btsdb_servingcell).getVisibility());
	}

	@Test
	public void btsDatabaseTabLooksUpAddsUpdatesDeletesAndDownloads() throws Exception {
		a = App.start();
		App.cell(10231, 1021);
		MainActivity.viewPager.setCurrentItem(6);
		App.idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_layout_btsdb).getVisibility());
		// The BTS table has no header row, so row 0 is the located cell.
		TableLayout t = (TableLayout) bts().findViewById(R.id.sqliteTableLayout);
		assertEquals(1, t.getChildCount());
		assertEquals("10231|1021|12.971599|77.594566", row(t, 0));
		View h = a.findViewById(R.id.sqliteTableHeadings);
		EditText cid = (EditText) h.findViewById(R.id.cid), lac = (EditText) h.findViewById(R.id.lac);
		EditText lat = (EditText) h.findViewById(R.id.latitude), lon = (EditText) h.findViewById(R.id.longitude);
		// Done on the CID field with a known CID and LAC fills in latitude and longitude from the
		// database.
		fill(h, "10231", "1021", "", "");
		cid.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("12.971599 77.594566", lat.getText() + " " + lon.getText());
		// A known CID with another LAC is a different cell, so it is not found and latitude is
		// cleared.
		lac.setText("1");
		lac.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Record does not exist", ShadowToast.getTextOfLatestToast());
		assertEquals("", lat.getText().toString());
		cid.setText("");
		// Done from the latitude field still checks CID and LAC, so an empty CID is rejected.
		lat.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Wrong CID or LAC", ShadowToast.getTextOfLatestToast());

		// Add, update and delete on cell 5/6: a second add is refused, an empty latitude is
		// refused, update changes the latitude, and delete clears all four fields.
		fill(h, "5", "6", "1.5", "2.5");
		assertEquals("Record added", click(R.id.add));
		assertEquals("Record already exists", click(R.id.add));
		lat.setText("");
		assertEquals("Incomplete/Wrong Entry", click(R.id.add));
		fill(h, "5", "6", "3.5", "2.5");
		assertEquals("Record updated", click(R.id.update));
		lon.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("3.5 2.5", lat.getText() + " " + lon.getText());
		assertEquals("Record deleted", click(R.id.delete));
		assertEquals("", cid.getText().toString() + lac.getText() + lat.getText() + lon.getText());
		fill(h, "5", "6", "", "");
		assertEquals("Wrong Entry/Record Does not exist", click(R.id.delete));

		// Download asks the lookup server for the typed cell and fills in the coordinates once
		// idle. For 99999 the server has none, and the toast says so, trailing space included.
		fill(h, "20412", "1022", "", "");
		click(R.id.download);
		App.idle();
		assertEquals("12.92792 77.62762", lat.getText() + " " + lon.getText());
		fill(h, "99999", "1099", "", "");
		click(R.id.download);
		App.idle();
		assertEquals("Lat-Long data not held in Google Database ", ShadowToast.getTextOfLatestToast());
		fill(h, "", "1099", "", "");
		// An empty CID is rejected before any request, so the toast comes straight from the click.
		assertEquals("Wrong CID or LAC", click(R.id.download));
		// the page goes away while a download runs
		fill(h, "99999", "1099", "", "");
		click(R.id.download);
		// The fragment is removed while the request runs, and the test passes if idle finishes
		// without an exception.
		a.getSupportFragmentManager().beginTransaction().remove(a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":6")).commit();
		App.idle();
	}

	@Test
	public void exportWritesOneLinePerBtsRowInOrder() throws Exception {
		a = App.start();
		// Neighbour 30521/1023 with rssi -80 is recorded and located along with 10231.
		App.cell(10231, 1021, 30521, 1023, -80);
		// The operator name changes only after two cells are recorded, so only 99999 is written
		// with "A Operator".
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("A Operator");
		App.cell(99999, 1099);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_export_db));
		File csv = new File(Environment.getExternalStorageDirectory(), "LocationFinder/BTS_Database.csv");
		// Rows are newest first, and a cell with no coordinates is written with the word null.
		assertEquals(Arrays.asList("A Operator,Unknown,99999,1099,null,null", "Test Operator,Unknown,30521,1023,13.01974,77.59671",
				"Test Operator,Unknown,10231,1021,12.971599,77.594566"), Files.readAllLines(csv.toPath()));
	}

	@Test
	public void pagingCountsLastPageAndOffsets() throws Exception {
		a = App.start();
		// The phone moves through CIDs 100 to 111.
		servingCells(12);
		// 12 records at 10 a page: last page index (12 - 1) / 10 = 1, page 1 at offset 10 holds 2
		TableLayout t = (TableLayout) a.findViewById(R.id.sqliteTableLayout_servingcell);
		assertEquals(" of 1", text(R.id.total_page_servingcell));
		// CID is column 3 (TIME, OPERATOR, NETWORK, CID), and 12 distinct CIDs over the two pages
		// show that no row is skipped or repeated.
		Set<String> cids = cids(t, 3);
		forward(R.id.buttonforward_servingcell);
		assertEquals("1", text(R.id.pagecount_servingcell));
		cids.addAll(cids(t, 3));
		assertEquals(12, cids.size());
		// Forward on the last page stays on it.
		forward(R.id.buttonforward_servingcell);
		assertEquals("1", text(R.id.pagecount_servingcell));
		// Two backs from page 1 stop at 0.
		a.findViewById(R.id.buttonback_servingcell).performClick();
		a.findViewById(R.id.buttonback_servingcell).performClick();
		App.idle();
		assertEquals("0", text(R.id.pagecount_servingcell));
		// "9" is pulled back to the last page, 1, whose two rows plus the header make 3 children.
		done(R.id.pagecount_servingcell, "9");
		assertEquals("1", text(R.id.pagecount_servingcell));
		assertEquals(3, t.getChildCount());
		// a cleared field keeps the page
		done(R.id.pagecount_servingcell, "");
		assertEquals("1", text(R.id.pagecount_servingcell));
		((Spinner) a.findViewById(R.id.spinner_servingcell)).setSelection(1, false);
		App.idle();
		// Spinner choice 1 shows all 12 rows on one page: the header plus 12 rows, with last page
		// index 0.
		assertEquals(" of 0", text(R.id.total_page_servingcell));
		assertEquals("0", text(R.id.pagecount_servingcell));
		assertEquals(13, t.getChildCount());

		// BTS DATABASE counts only cells with coordinates: 11 added, 12 recorded without
		locatedCells(11);
		// BTS DATABASE has 11 rows, so " of 1"; the page shown holds 10 rows, and forward shows
		// the eleventh.
		done(R.id.pagecount, "9");
		assertEquals(" of 1", text(R.id.total_page));
		assertEquals(10, ((TableLayout) bts().findViewById(R.id.sqliteTableLayout)).getChildCount());
		forward(R.id.buttonforward);
		assertEquals(1, ((TableLayout) bts().findViewById(R.id.sqliteTableLayout)).getChildCount());
		// A cleared field keeps page 1 here too.
		done(R.id.pagecount, "");
		assertEquals("1", text(R.id.pagecount));
	}

	/** 20 rows at 10 a page: the last page index is 1 and that page is full. */
	@Test
	public void exactMultipleEndsOnAFullPage() throws Exception {
		a = App.start();
		servingCells(20);
		// (20 - 1) / 10 = 1, so 20 rows still fit on two pages.
		assertEquals(" of 1", text(R.id.total_page_servingcell));
		forward(R.id.buttonforward_servingcell);
		forward(R.id.buttonforward_servingcell);
		assertEquals("1", text(R.id.pagecount_servingcell));
		// The header plus 10 rows: the last page is full.
		assertEquals(11, ((TableLayout) a.findViewById(R.id.sqliteTableLayout_servingcell)).getChildCount());

		locatedCells(20);
		done(R.id.pagecount, "0");
		assertEquals(" of 1", text(R.id.total_page));
		forward(R.id.buttonforward);
		forward(R.id.buttonforward);
		assertEquals("1", text(R.id.pagecount));
		assertEquals(10, ((TableLayout) bts().findViewById(R.id.sqliteTableLayout)).getChildCount());
		// back and forward before the first load ends: only the last load's rows are shown
		a.findViewById(R.id.buttonback).performClick();
		// The back click before this had no idle, so two loads run together; if both loads' rows
		// were kept, the table would hold 20.
		forward(R.id.buttonforward);
		assertEquals(10, ((TableLayout) bts().findViewById(R.id.sqliteTableLayout)).getChildCount());
	}

	@Test
	public void writeLocationInsertsThenUpdates() throws Exception {
		App.host();
		// DatabaseHandler keeps its database in the LocationFinder folder on external storage,
		// where FollowTest reads BTS_DataBase, so the folder is made first.
		new File(Environment.getExternalStorageDirectory(), "LocationFinder").mkdirs();
		DatabaseHandler db = new DatabaseHandler();
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(2, 1);
		// A new cell returns a positive value, and its address is readable while the state is
		// "on".
		assertTrue(db.writeLocation("1", "2", "A", "on") > 0);
		assertEquals("A", db.checkLocation(cell));
		// an existing cell: -1, the address replaced, the state kept
		assertEquals(-1, db.writeLocation("1", "2", "B"));
		assertEquals("B", db.checkLocation(cell));
		// with a state the state is replaced too
		assertEquals(-1, db.writeLocation("1", "2", "C", "off"));
		assertNull(db.checkLocation(cell));
		assertFalse(db.checkState(cell));
		assertTrue(db.writeLocation("3", "4", "D") > 0);
		// Once the state is off, checkLocation gives null and checkState false, yet
		// getMarkerLocations still lists the cell with its address.
		Map<GsmCellLocation, String> marked = db.getMarkerLocations();
		assertEquals(2, marked.size());
		assertEquals("C", marked.get(cell));
	}

	/** The phone moves through n cells (CID 100 on, LAC 7); then SERVING CELL is opened. */
	private void servingCells(int n) throws Exception {
		TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		for (int i = 0; i < n; i++) {
			// Each location set here is recorded even though idle runs only after the loop; the
			// paging tests rely on all n rows.
			GsmCellLocation cell = new GsmCellLocation();
			cell.setLacAndCid(7, 100 + i);
			shadowOf(tm).setCellLocation(cell);
		}
		App.idle();
		MainActivity.viewPager.setCurrentItem(1);
		App.idle();
	}

	/** BTS DATABASE is opened and n cells with coordinates (CID 500 on, LAC 8) are added there. */
	private void locatedCells(int n) throws Exception {
		// Each add must toast "Record added", so CIDs from 500 up must be new.
		MainActivity.viewPager.setCurrentItem(6);
		App.idle();
		View h = a.findViewById(R.id.sqliteTableHeadings);
		for (int i = 0; i < n; i++) {
			fill(h, "" + (500 + i), "8", "1." + i, "2");
			assertEquals("Record added", click(R.id.add));
		}
	}

	/** The BTS DATABASE page (MARKER LOCATIONS uses the same table id). */
	private View bts() {
		// The page is found through the overlay's parent, so R.id.sqliteTableLayout resolves
		// inside BTS DATABASE rather than MARKER LOCATIONS.
		return (View) a.findViewById(R.id.top_layout_btsdb).getParent();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void done(int id, String typed) throws Exception {
		EditText e = (EditText) a.findViewById(id);
		e.setText(typed);
		e.onEditorAction(EditorInfo.IME_ACTION_DONE);
		App.idle();
	}

	private void forward(int id) throws Exception {
		a.findViewById(id).performClick();
		App.idle();
	}

	private String click(int id) {
		a.findViewById(id).performClick();
		// Returns the test's latest toast, which comes from this click only if the click showed
		// one.
		return ShadowToast.getTextOfLatestToast();
	}

	private static void fill(View h, String... values) {
		int[] ids = { R.id.cid, R.id.lac, R.id.latitude, R.id.longitude };
		// Values go to CID, LAC, latitude and longitude in that order, and fewer than four values
		// throw.
		for (int i = 0; i < ids.length; i++)
			((EditText) h.findViewById(ids[i])).setText(values[i]);
	}

	private static String row(TableLayout t, int i) {
		TableRow r = (TableRow) t.getChildAt(i);
		StringBuilder b = new StringBuilder();
		for (int j = 0; j < r.getChildCount(); j++)
			b.append(j > 0 ? "|" : "").append(((TextView) r.getChildAt(j)).getText());
		// For example "10231|1021|12.971599|77.594566".
		return b.toString();
	}

	/** The CID column of every data row (under the header). */
	private static Set<String> cids(TableLayout t, int column) {
		Set<String> s = new HashSet<String>();
		// Starts at 1 to skip the header row.
		for (int i = 1; i < t.getChildCount(); i++)
			s.add(row(t, i).split("\\|")[column]);
		return s;
	}
}
