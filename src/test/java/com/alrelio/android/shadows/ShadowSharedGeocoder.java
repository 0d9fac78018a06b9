/*
 * Gives every Geocoder the same reverse-geocoding answer, wherever it was created.
 */
package com.alrelio.android.shadows;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Host gap: Robolectric's Geocoder answers are set per instance, but the app makes its own; this one answers every instance. */
@Implements(Geocoder.class)
public class ShadowSharedGeocoder {
	/**
	 * This field is static, and the same list object is returned for any coordinates and any
	 * maxResults.
	 */
	public static List<Address> addresses = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return addresses;
	}
}
