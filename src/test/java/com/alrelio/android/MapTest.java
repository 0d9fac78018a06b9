/*
 * Robolectric tests for the Google map page. Each test opens MainActivity on the map tab with one
 * serving cell and two neighbours, then drives it with simulated locations, map clicks and the
 * service's DBM_CID_LAC broadcast, and reads back the circles, markers, polylines and camera. The
 * helpers share the map and the shadow location manager that start sets up. Lines are compared by
 * colour and cell end, and titles as a sorted list, so drawing order never affects a result.
 */
package com.alrelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * The positions that the asserted titles give for the serving cell 10231 (SC), neighbour 10232
	 * (N1) and neighbour 20411 (N2).
	 */
	static final LatLng SC = new LatLng(12.971599, 77.594566), N1 = new LatLng(12.975310, 77.601240), N2 = new LatLng(12.935190, 77.624480);
	GoogleMap map;
	ShadowLocationManager lm;
	/**
	 * Count of locations sent so far; fix multiplies it into the elapsed-realtime stamp, so
	 * successive locations are one second apart.
	 */
	long fixes;

	@Test
	public void mapDrawsPositionAndCells() throws Exception {
		MainActivity a = start();
		fix(LocationManager.GPS_PROVIDER, 12.95, 77.60, 30);
		assertEquals(1, map.getCircles().size());
		assertEquals(30, map.getCircles().get(0).getRadius(), 0);
		assertEquals(new LatLng(12.95, 77.60), map.getCircles().get(0).getCenter());
		// Titles read $lat:lon#cid@lac, and the user's position marker has an empty cid and lac.
		assertEquals("[$12.935190:77.624480#20411@1022, $12.950000:77.600000#@, $12.971599:77.594566#10231@1021, $12.975310:77.601240#10232@1021]", titles());
		// The serving cell's line is red and the neighbours' lines are blue; each one runs from
		// its cell to the user's location.
		assertEquals("[B " + N2 + ", B " + N1 + ", R " + SC + "]", lines(new LatLng(12.95, 77.60)));
		assertEquals(new LatLng(12.95, 77.60), map.getCameraPosition().target);
		assertEquals(15, map.getCameraPosition().zoom, 0);

		// While GPS is enabled, a coarser network location changes neither the accuracy circle nor
		// the camera.
		fix(LocationManager.NETWORK_PROVIDER, 12.90, 77.50, 500);
		assertEquals(30, map.getCircles().get(0).getRadius(), 0);
		assertEquals(new LatLng(12.95, 77.60), map.getCameraPosition().target);

		// A later GPS location replaces the circle instead of adding a second one, and the lines
		// and camera follow it.
		fix(LocationManager.GPS_PROVIDER, 12.96, 77.61, 12);
		assertEquals(1, map.getCircles().size());
		assertEquals(12, map.getCircles().get(0).getRadius(), 0);
		LatLng me = new LatLng(12.96, 77.61);
		assertEquals("[B " + N2 + ", B " + N1 + ", R " + SC + "]", lines(me));
		assertEquals(4, map.getMarkers().size());
		assertEquals(me, map.getCameraPosition().target);

		// A long click adds a fifth marker with the tapped position in its title and opens its
		// info window, whose first row shows the latitude to six places; a plain click then
		// removes that pin.
		map.getOnMapLongClickListener().onMapLongClick(new LatLng(12.5, 77.25));
		Marker pin = map.getMarkers().get(4);
		assertEquals("$12.500000:77.250000#@", pin.getTitle());
		assertTrue(pin.isInfoWindowShown());
		TableLayout table = (TableLayout) pin.getInfoWindowView().findViewById(R.id.tableLayoutPopup);
		assertEquals(2, table.getChildCount());
		assertEquals("12.500000", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(1)).getText().toString());
		map.getOnMapClickListener().onMapClick(new LatLng(0, 0));
		assertEquals(4, map.getMarkers().size());
		assertFalse(map.getMarkers().contains(pin));

		// closed, the map lets go of both providers and the service's broadcasts no longer reach it
		close(a);
		assertTrue(lm.getRequestLocationUpdateListeners().isEmpty());
		signal(a);
	}

	/**
	 * Runs the activity through pause, stop and destroy in the order the system uses; RecordTest
	 * calls it too.
	 */
	static void close(Activity a) {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(a);
	}

	/** A cell event keeps the lines of the cells still serving or neighbouring and the position marker; a location event redraws all. */
	@Test
	public void eventsKeepOrRedrawLines() throws Exception {
		MainActivity a = start();
		fix(LocationManager.GPS_PROVIDER, 12.95, 77.60, 30);
		LatLng me = new LatLng(12.95, 77.60);
		List<Polyline> first = new ArrayList<Polyline>(map.getPolylines());
		Polyline n2 = line(N2), n1 = line(N1), sc = line(SC);
		Marker user = map.getMarkers().get(map.getMarkers().size() - 1);
		// With an unchanged cell state, the very same Polyline objects and user marker survive the
		// broadcast.
		signal(a);
		assertEquals(first, map.getPolylines());
		assertTrue(map.getMarkers().contains(user));

		// The serving cell becomes 10232, with 10231 and 20411 as neighbours. Only the 20411 line
		// is kept by identity, the lines whose role changed are new objects, and a marker for the
		// new serving cell is added without the old one being removed, so 10232 appears twice.
		App.cell(10232, 1021, 10231, 1021, 20, 20411, 1022, 15);
		signal(a);
		assertEquals("[B " + N2 + ", B " + SC + ", R " + N1 + "]", lines(me));
		assertSame(n2, line(N2));
		assertFalse(map.getPolylines().contains(n1) || map.getPolylines().contains(sc));
		assertEquals("[$12.935190:77.624480#20411@1022, $12.950000:77.600000#@, $12.971599:77.594566#10231@1021, $12.975310:77.601240#10232@1021, $12.975310:77.601240#10232@1021]", titles());
		assertTrue(map.getMarkers().contains(user));
		// with GPS off a network fix is a location event: every line is drawn again from it
		List<Polyline> kept = new ArrayList<Polyline>(map.getPolylines());
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		fix(LocationManager.NETWORK_PROVIDER, 12.91, 77.55, 400);
		assertEquals(400, map.getCircles().get(0).getRadius(), 0);
		assertEquals("[B " + N2 + ", B " + SC + ", R " + N1 + "]", lines(new LatLng(12.91, 77.55)));
		for (Polyline p : kept) assertFalse(map.getPolylines().contains(p));
		assertFalse(map.getMarkers().contains(user));
		// The redraw replaces the user marker with a new object while the count stays at five.
		assertEquals(5, map.getMarkers().size());
	}

	/**
	 * Sets the cell state, switches the pager to page 2 where the map fragment sits, and idles so
	 * the fragment exists before getMap is called. Both providers are enabled afterwards, so every
	 * test starts with GPS and network on.
	 */
	MainActivity start() throws Exception {
		MainActivity a = App.start();
		App.cell(10231, 1021, 10232, 1021, 20, 20411, 1022, 15);
		MainActivity.viewPager.setCurrentItem(2);
		App.idle();
		map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		lm = shadowOf((LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return a;
	}

	/** The service's signal broadcast, as AppService sends it. */
	void signal(MainActivity a) throws Exception {
		a.sendBroadcast(new Intent("DBM_CID_LAC").putExtra("DBM", " Received Signal Strength Indicator(RSSI) : -93 dBm"));
		App.idle();
	}

	/**
	 * Returns the polyline whose first point is the given cell, or null; lines hold the cell end
	 * first and the user end second.
	 */
	Polyline line(LatLng cell) {
		for (Polyline p : map.getPolylines()) if (p.getPoints().get(0).equals(cell)) return p;
		return null;
	}

	/**
	 * Builds a location with the given accuracy and the current wall-clock time, posts it through
	 * the shadow manager and idles so the map's listener runs before the asserts.
	 */
	void fix(String provider, double lat, double lon, float accuracy) throws Exception {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(++fixes * 1000000000L); // the shadow drops fixes closer than the 500 ms asked
		lm.simulateLocation(l);
		App.idle();
	}

	/**
	 * Sorted so that assertions do not depend on the order in which markers were added.
	 */
	String titles() {
		List<String> t = new ArrayList<String>();
		for (Marker m : map.getMarkers()) t.add(m.getTitle());
		Collections.sort(t);
		return t.toString();
	}

	/** Each line as its colour and cell end, sorted; all must end at the user. */
	String lines(LatLng me) {
		List<String> t = new ArrayList<String>();
		for (Polyline p : map.getPolylines()) {
			assertEquals(me, p.getPoints().get(1));
			// Colours other than pure red or blue print as "? ", so an unexpected colour shows up
			// in the compared text.
			t.add((p.getColor() == Color.RED ? "R " : p.getColor() == Color.BLUE ? "B " : "? ") + p.getPoints().get(0));
		}
		Collections.sort(t);
		return t.toString();
	}
}
