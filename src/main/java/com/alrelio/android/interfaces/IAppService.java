/*
 * Declares what an app service offers: the serving GSM cell (CID, LAC, signal in dBm), the
 * neighbouring cells and their map coordinates, the last known position and address lookup for a
 * Location. Several results come back as SpannableStringBuilder text ready for display. The string
 * constants are the shared keys that callers use for these values.
 */
package com.alrelio.android.interfaces;

import android.location.Location;
import android.telephony.NeighboringCellInfo;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableStringBuilder;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface IAppService {

	/**
	 * Key name only; the unit and format of the stored interval are left to whoever reads and
	 * writes it.
	 */
	public static final String TIMEINTERVAL = "TIMEINTERVAL";
	public static final String LASTKNOWNLOC="LASTKNOWNLOCATION";
	public static final String LASTKNOWNLOCLAT="LASTKNOWNLOCATION-LATITUDE";
	public static final String LASTKNOWNLOCLONG="LASTKNOWNLOCATION-LONGITUDE";
	public static final String LOCATION = "LOCATION";
	public static final String SERVINGCELL = "SERVINGCELL";
	/**
	 * Has the same value as CID below, and SERVINGCELLLAC has the same value as LAC, so each pair
	 * compares equal as keys.
	 */
	public static final String SERVINGCELLCID = "CID";
	public static final String SERVINGCELLLAC = "LAC";
	public static final String COORDINATES = "COORDINATES";
	public static final String CID = "CID";
	public static final String LAC = "LAC";
	public static final String DBM = "DBM";
	public static final String CID_LAC = "CID_LAC";
	public static final String DBM_CID_LAC = "DBM_CID_LAC";
	public static final String NEIGHBOURING_CELL = "NEIGHBOURING_CELL";
	public static final String APP_NAME = "Location finder";
	public SpannableStringBuilder getServingCell();

	public SpannableStringBuilder getLocation();
	
	public List<NeighboringCellInfo> getNeighboringCellInfo();
	
	public List<NeighboringCellInfo> getNeighboringCellInfoMF();
	
	public List<LatLng> getNeighboringCellLatLng();
	
	public String getdBm();
	
	public void addAddressFromLocation(final Location location);
	
	public GsmCellLocation getServingCellLocation();
	
	public String getLAC();
	
	public String getCID();

	public LatLng getLastKnownLocation();

	public String getNeighbouring();

	public SpannableStringBuilder getLatLong();

	public LatLng RqsNeighbourLocation(int first,int second,Integer... args);
	
	public LatLng RqsNeighbourLocation_Route(int first,int second);
	
	public void clearHistory();
	
	public void releaseLock();

	public void acquireLock();
}
