/*
 * Makes every TelephonyManager return one shared neighbour list that a test fills in or sets to
 * null.
 */
package com.alrelio.android.shadows;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

/** Host gap: Robolectric does not shadow getNeighboringCellInfo(); this serves a list a test sets. */
@Implements(TelephonyManager.class)
public class ShadowNeighbourTelephony extends ShadowTelephonyManager {
	/**
	 * This field is static and shared across tests. A test that changes it must restore it, as
	 * ScanTest does with try/finally. The same list object is returned on every call.
	 */
	public static List<NeighboringCellInfo> neighbours = new ArrayList<NeighboringCellInfo>();

	@Implementation
	protected List<NeighboringCellInfo> getNeighboringCellInfo() {
		return neighbours;
	}
}
