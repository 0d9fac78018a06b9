/*
 * Checks the activity's start-up: the seven tabs in order, the tabs and the pager following each
 * other in both directions, the storage folder, a single welcome dialog that is not shown again,
 * and the bound service. A second test checks which connection alert each network type produces.
 * messages() reads every alert shown so far, so ShadowDialog.reset must come before each launch
 * for it to see only that launch.
 */
package com.alrelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static List<String> messages() {
		List<String> shown = new ArrayList<String>();
		for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
			// Every shown dialog is cast to AlertDialog, so any other kind of dialog would make
			// this throw.
			shown.add(shadowOf((AlertDialog) d).getMessage().toString());
		}
		return shown;
	}

	private static String text(int id) {
		return App.context().getString(id);
	}

	@Test
	public void startOpensTabsFolderWelcomeAndBindsService() throws Exception {
		MainActivity activity = App.start();
		ActionBar bar = activity.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		String[] names = { "MAIN", "SERVING CELL", "MAP", "BTS", "MARKER LOCATIONS", "ROUTE", "BTS DATABASE" };
		assertEquals(names.length, bar.getTabCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], bar.getTabAt(i).getText());
		}
		bar.selectTab(bar.getTabAt(4));
		// Selecting a tab moves the static pager, and moving the pager selects the matching tab.
		assertEquals(4, MainActivity.viewPager.getCurrentItem());
		MainActivity.viewPager.setCurrentItem(2);
		assertEquals(2, bar.getSelectedNavigationIndex());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "LocationFinder").isDirectory());
		// Exactly one dialog is shown on first start: the what's-new text.
		assertEquals(List.of(text(R.string.whatsNewText)).toString(), messages().toString());
		assertSame(App.service, activity.appService);

		// the same version started again: no welcome
		ShadowDialog.reset();
		// The same prefs are kept between launches, so the stored version flag suppresses the
		// welcome.
		App.launch();
		assertTrue(messages().isEmpty());
	}

	@Test
	public void connectionAlerts() throws Exception {
		App.host();
		// With these two values stored, no welcome appears, so each launch shows only its
		// connection alert.
		App.context().getSharedPreferences("LocationFinder", Context.MODE_PRIVATE).edit().putBoolean("1.0", false)
				.putBoolean("welcomeScreenShown", true).commit();
		// No active network gives the data-connection alert.
		shadowOf((ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		App.launch();
		assertEquals(List.of(text(R.string.data_connection)), messages());

		ShadowDialog.reset();
		App.network(ConnectivityManager.TYPE_WIFI, 0);
		App.launch();
		// Wi-Fi and UMTS both give the fast-connection message, while GPRS gives no alert at all.
		assertEquals(List.of(text(R.string.fast_message)), messages());

		ShadowDialog.reset();
		App.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		App.launch();
		assertEquals(List.of(text(R.string.fast_message)), messages());

		ShadowDialog.reset();
		App.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS);
		App.launch();
		assertTrue(messages().isEmpty());
	}
}
