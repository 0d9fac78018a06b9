/*
 * Boots the app through App.start, sets the shadowed telephony service to an EDGE network with a
 * named operator, moves the phone onto a serving cell with two neighbours and feeds a signal
 * reading, then copies the MAIN tab's cell, LAC, dBm, neighbour table and network views into one
 * block for the console.
 */
package com.alrelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test (its name matches none of surefire's test patterns, so the normal run leaves it
 * out): MainActivity with AppService bound and the lookup stand-in answering on 127.0.0.1, the phone on serving
 * cell 10231 (LAC 1021) with neighbours 20411 and 30521 from the stand-in's data file; prints the MAIN tab.
 * mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		MainActivity a = App.start();
		TelephonyManager tm = (TelephonyManager) App.context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		shadowOf(tm).setNetworkOperatorName("Test Network");
		// Arguments come in groups: the serving CID and LAC first, then a CID, a LAC and one
		// further value for each neighbour.
		App.cell(10231, 1021, 20411, 1022, 20, 30521, 1023, 15);
		FollowTest.signal(-73);
		StringBuilder b = new StringBuilder("\n===== MAIN tab =====\n");
		for (int id : new int[] { R.id.cid, R.id.lac, R.id.dbm })
			b.append(FollowTest.text(a, id)).append('\n');
		b.append("Neighbours:\n");
		ViewGroup table = (ViewGroup) a.findViewById(R.id.tableLayout);
		// Each neighbour row is read as three text cells with a CheckBox at index 3; a row with
		// any other layout makes these casts throw.
		for (int i = 0; i < table.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			for (int j = 0; j < 3; j++)
				b.append(((TextView) row.getChildAt(j)).getText());
			b.append(((CheckBox) row.getChildAt(3)).isChecked() ? "  [x]\n" : "  [ ]\n");
		}
		b.append("Network:\n").append(FollowTest.text(a, R.id.test)).append("====================");
		System.out.println(b);
	}
}
