/*
 * Robolectric tests for the offline tile map. A small SQLite tile file is written with two
 * solid-colour tiles, then either the map page or a bare MapView is drawn onto a recording Canvas
 * to see which tiles and markers land where. Touch helpers build raw MotionEvents for pinch and
 * double-tap gestures. The page is also driven by GPS locations, cell broadcasts, and the
 * activity's pause and resume, which store and restore the view in the View_Settings preferences.
 */
package com.alrelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alrelio.android.adapter.TabsPagerAdapter;
import com.alrelio.mapapp.tileManagement.TilesProvider;
import com.alrelio.mapapp.views.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	@Test
	public void offlineMapPage() throws Exception {
		MainActivity activity = App.start();
		// The tiles are written to mapapp/world.sqlitedb under external storage before the page is
		// built.
		tiles(new File(Environment.getExternalStorageDirectory(), "mapapp/world.sqlitedb"));
		// The seek position is stored as strings and the zoom as an int, and the page starts from
		// these values.
		activity.getSharedPreferences("View_Settings", Context.MODE_PRIVATE).edit()
				.putString("seek_lon", "-90").putString("seek_lat", "0").putInt("zoom", 2).commit();
		// Page 7 of the pager adapter is the offline map fragment; it is added straight to the
		// content view rather than through the pager.
		offlineMapFragment page = (offlineMapFragment) new TabsPagerAdapter(activity.getSupportFragmentManager()).getItem(7);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		App.idle();
		MapView map = page.mapView;
		// (-90, 0) at zoom 2 is the corner of tiles 0..1 x 1..2; only (1, 2), at z 15, is stored.
		float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
		// The single entry is the red 256-pixel tile, with its top-left corner at the view centre.
		assertEquals("[256@" + cx + "," + cy + ":ffff0000]", drawn(map).toString());

		// Only the longitude is set, so the latitude stays 0, level with the seek position.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(-45);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		App.idle();
		// -45 lies 128 pixels east of the centre (-90) at zoom 2; the 32-pixel marker is centred there.
		assertEquals("32@" + (cx + 128 - 16) + "," + (cy - 16), drawn(map).get(1).replaceAll(":.*", ""));

		// One base time is moved on by a second for each later gesture, so no two gestures overlap
		// in time.
		long t = SystemClock.uptimeMillis();
		pinch(map, t);
		assertEquals(1, map.getZoom()); // pinched in: zoomed out

		App.cell(10231, 1021);
		assertEquals(1, map.getZoom()); // AppService's SERVINGCELL has no extras: ignored
		// The signal broadcast is what recentres the map: the seek moves to the serving cell's
		// longitude and latitude and the zoom becomes 12.
		activity.sendBroadcast(new Intent("DBM_CID_LAC").putExtra("DBM", " Received Signal Strength Indicator(RSSI) : -93 dBm"));
		App.idle();
		assertEquals(77.594566, map.getSeekLocation().x, 1e-9);
		assertEquals(12.971599, map.getSeekLocation().y, 1e-9);
		assertEquals(12, map.getZoom());

		doubleTap(map, t += 1000);
		assertEquals(13, map.getZoom());

		// Pausing writes the seek longitude, latitude and zoom back to View_Settings.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		SharedPreferences saved = activity.getSharedPreferences("View_Settings", Context.MODE_PRIVATE);
		assertEquals("77.594566 12.971599 13", saved.getString("seek_lon", "") + " " + saved.getString("seek_lat", "") + " " + saved.getInt("zoom", 0));

		// resumed, the same view zooms and recentres again, and the next pause saves it
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		App.idle();
		doubleTap(map, t += 1000);
		assertEquals(14, map.getZoom());
		pinch(map, t += 1000);
		assertEquals(13, map.getZoom());
		App.cell(30521, 1023);
		activity.sendBroadcast(new Intent("DBM_CID_LAC").putExtra("DBM", " Received Signal Strength Indicator(RSSI) : -90 dBm"));
		App.idle();
		// Cell 30521 on LAC 1023 plus a signal broadcast resets the view to zoom 12 at that cell,
		// and that is what the next pause saves.
		assertEquals(12, map.getZoom());
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		assertEquals("77.59671 13.01974 12", saved.getString("seek_lon", "") + " " + saved.getString("seek_lat", "") + " " + saved.getInt("zoom", 0));

		// removed, the page gives up GPS and hears no more broadcasts
		activity.getSupportFragmentManager().beginTransaction().remove(page).commit();
		App.idle();
		assertFalse(shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getRequestLocationUpdateListeners().contains(page.locationListener));
		activity.sendBroadcast(new Intent("DBM_CID_LAC").putExtra("DBM", " Received Signal Strength Indicator(RSSI) : -93 dBm"));
		App.idle();
	}

	@Test
	public void tileLookupEdges() {
		// The provider here is given a path in the cache directory, not the external location the
		// page uses.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "world.sqlitedb");
		tiles(file);
		TilesProvider tiles = new TilesProvider(file.getPath());
		assertEquals(Color.RED, tiles.getTile(1, 2, 2).getPixel(0, 0)); // z 15 is zoom 2
		assertEquals(Color.GREEN, tiles.getTile(1, 1, 1).getPixel(0, 0)); // z 16 is zoom 1
		assertNull(tiles.getTile(1, 2, 15)); // the zoom is not the stored z
		assertNull(tiles.getTile(0, 2, 2)); // no such tile
		tiles.close();
		tiles.clear();
		assertEquals(Color.RED, tiles.getTile(1, 2, 2).getPixel(0, 0)); // opened again after close
		tiles.close();

		File missing = new File(file.getParent(), "none.sqlitedb");
		// With a provider for a file that does not exist, the map draws nothing and the file is
		// never created.
		MapView map = new MapView(RuntimeEnvironment.getApplication(), 300, 300, new TilesProvider(missing.getPath()), null);
		map.layout(0, 0, 300, 300);
		assertTrue(drawn(map).isEmpty()); // a map with no tiles, not a crash
		assertFalse(missing.exists());
		map.setZoom(18);
		assertEquals(17, map.getZoom()); // z = 17 - zoom stays >= 0
		map.setZoom(0);
		// zoomOut at zoom 0 leaves the zoom at 0.
		map.zoomOut();
		assertEquals(0, map.getZoom());
	}

	/** Two fingers close from 300 to 200 pixels apart. */
	static void pinch(View map, long t) {
		touch(map, t, MotionEvent.ACTION_DOWN, 10);
		// The second pointer goes down at x 310 with its index packed into the action. Each move
		// brings both fingers 25 pixels inward: 300, then 250, then 200 apart.
		touch(map, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 310);
		touch(map, t + 20, MotionEvent.ACTION_MOVE, 35, 285);
		touch(map, t + 30, MotionEvent.ACTION_MOVE, 60, 260);
		touch(map, t + 40, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 260);
		// The first pointer's ACTION_UP ends the gesture.
		touch(map, t + 50, MotionEvent.ACTION_UP, 60);
	}

	static void doubleTap(View map, long t) {
		for (int i = 0; i < 4; i++) {
			// Down, up, down, up at x 100, 75 ms apart, so the second tap starts 150 ms after the
			// first.
			touch(map, t + i * 75, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100);
		}
	}

	/** Hands the view a touch event with one pointer per x, all at y 100. */
	static void touch(View view, long time, int action, float... xs) {
		// Pointer ids run 0 to n-1 in order, one id and one coordinate per pointer, as
		// MotionEvent.obtain takes them.
		int[] ids = new int[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			ids[i] = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		// The down time equals the event time, both precisions are 1, and meta state, device, edge
		// flags, source and flags are 0.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, xs.length, ids, coords, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A tile file with a red tile (1, 2) at zoom 2 and a green one (1, 1) at zoom 1 (z = 17 - zoom). */
	static void tiles(File file) {
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The s column is always 0 here, so x, y and z alone pick a tile.
		db.execSQL("CREATE TABLE tiles (x int, y int, z int, s int, image blob, PRIMARY KEY (x, y, z, s))");
		int[][] rows = { { 1, 2, 15, Color.RED }, { 1, 1, 16, Color.GREEN } };
		for (int[] r : rows) {
			// Each tile is a 256-pixel square filled with one colour, so any sampled pixel tells
			// which tile was drawn.
			Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			tile.eraseColor(r[3]);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			tile.compress(Bitmap.CompressFormat.PNG, 100, png);
			ContentValues v = new ContentValues();
			v.put("x", r[0]);
			v.put("y", r[1]);
			v.put("z", r[2]);
			v.put("s", 0);
			v.put("image", png.toByteArray());
			db.insert("tiles", null, v);
		}
		db.close();
	}

	/** Draws the view and lists each bitmap it draws as width@left,top:colour. */
	static List<String> drawn(View view) {
		final List<String> drawn = new ArrayList<String>();
		// Only the drawBitmap(bitmap, left, top, paint) overload is recorded; other draw calls
		// reach the backing bitmap unrecorded.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap b, float left, float top, Paint paint) {
				// Pixel (5, 5) stands for the bitmap's colour; for the position marker the tests
				// cut this part off.
				drawn.add(b.getWidth() + "@" + left + "," + top + ":" + Integer.toHexString(b.getPixel(5, 5)));
			}
		});
		return drawn;
	}
}
