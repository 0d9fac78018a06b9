package com.alrelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTabsAndWelcome() throws Exception {
		MainActivity activity = App.start();
		assertEquals(7, activity.getActionBar().getTabCount());
		assertEquals("BTS DATABASE", activity.getActionBar().getTabAt(6).getText());
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(4));
		assertEquals(4, MainActivity.viewPager.getCurrentItem());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "LocationFinder").isDirectory());
		System.out.println(ShadowAlertDialog.getShownDialogs().size()+" "+activity.appService);
	}
}
