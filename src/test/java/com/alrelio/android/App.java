/*
 * Sets up the Robolectric world that the app's tests run in, and drives it. host resets static
 * state and shadows to a known device. start adds launch, which creates MainActivity and points
 * bindService at one AppService instance kept in service. cell changes the shadowed telephony, and
 * idle waits for the results. The lookup server is static and started once, so its request count
 * grows across tests and tests compare differences.
 */
package com.alrelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.alrelio.android.services.AppService;
import com.alrelio.android.shadows.ShadowNeighbourTelephony;
import com.alrelio.android.shadows.ShadowSharedGeocoder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import lookup.CellLookupServer;

/** Test harness: starts the app as Android would, with AppService bound and the lookup stand-in on 127.0.0.1. */
public class App {
	public static CellLookupServer server;
	public static AppService service;

	/** Mounted storage, a mobile (EDGE) connection, operator 404/45, a one-line Geocoder answer. */
	public static void host() throws Exception {
		for (Class<?> c : new Class<?>[] { BTSFragment.class, MapFragment.class, MarkerLocationFragment.class, RouteFragment.class,
				ServingCellBrowserFragment.class, SqliteBrowserMasterDataFragment.class, offlineMapFragment.class }) {
			// Each fragment class keeps its view in a static field; setting it to null here stops
			// a view from an earlier test's activity being used, and f.set(null, null) works only
			// because the field is static.
			Field f = c.getDeclaredField("view");
			f.setAccessible(true);
			f.set(null, null);
		}
		if (server == null) {
			server = CellLookupServer.start(0);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Connectivity reads an EDGE connection as connected but not fast.
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperator("40445");
		shadowOf(tm).setSimOperatorName("Test Operator");
		ShadowNeighbourTelephony.neighbours.clear();
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, "1 Cell Road");
		address.setLocality("Bangalore");
		ShadowSharedGeocoder.addresses.clear();
		ShadowSharedGeocoder.addresses.add(address);
	}

	public static void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Starts MainActivity; on resume it binds AppService, which is created for the binding. */
	public static MainActivity start() throws Exception {
		host();
		return launch();
	}

	public static MainActivity launch() throws Exception {
		// The activity is created, the lookup URL is written, and AppService is built and
		// registered as the binder for its intent, all before resume, which is when MainActivity
		// binds it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		lookupUrl();
		service = Robolectric.buildService(AppService.class).create().get();
		Application app = (Application) context();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AppService.class),
				new ComponentName(app, AppService.class), service.onBind(null));
		controller.start().resume().visible();
		idle();
		return controller.get();
	}

	public static void lookupUrl() {
		// commit() writes the preference synchronously, so the URL is readable as soon as this
		// returns.
		context().getSharedPreferences("LocationFinder", Context.MODE_PRIVATE).edit().putString("Lookup URL", server.url()).commit();
	}

	/** The phone moves to a cell; neighbours as cid:lac:rssi. Waits for the background lookups. */
	public static void cell(int cid, int lac, int... neighbours) throws Exception {
		ShadowNeighbourTelephony.neighbours.clear();
		// Neighbours come in triples of cid, lac and rssi, and a trailing group of fewer than
		// three values is ignored; cell(10231, 1021, 20411, 1022, 20) gives one neighbour with
		// rssi 20.
		for (int i = 0; i + 2 < neighbours.length; i += 3) {
			NeighboringCellInfo n = new NeighboringCellInfo(neighbours[i + 2], cid(neighbours[i], neighbours[i + 1]), TelephonyManager.NETWORK_TYPE_GPRS);
			ShadowNeighbourTelephony.neighbours.add(n);
		}
		// The neighbours are already in place when the cell location changes, so the change sees
		// the new list.
		GsmCellLocation location = new GsmCellLocation();
		location.setLacAndCid(lac, cid);
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCellLocation(location);
		idle();
	}

	private static String cid(int cid, int lac) {
		// Gives the LAC, then the CID, in hex, each at least four digits: LAC 1023 and CID 30521
		// give "03ff7739".
		return String.format("%04x%04x", lac, cid);
	}

	/**
	 * Runs the main looper for at least a second (recorded times have one-second steps) and until
	 * background tasks and the threads they start have finished.
	 */
	public static void idle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Runs at least 40 rounds of 25 ms and leaves only after 10 rounds in a row with no
		// running or queued AsyncTask and an idle main looper. A cap of 400 rounds ends the wait
		// after about ten seconds without failing. If work ends at round 50, the loop leaves after
		// round 60.
		for (int quiet = 0, i = 0; (quiet < 10 || i < 40) && i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
		}
		// A last pass runs anything posted after the final check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
