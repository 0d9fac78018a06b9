/*
 * Declares the same cell, signal and location queries as IAppService, minus address lookup and the
 * two neighbour-location requests, and adds setTimeInterval. Every constant shown has the same
 * value as its namesake in IAppService, so either interface's keys can be used.
 */
package com.alrelio.android.interfaces;

import android.telephony.NeighboringCellInfo;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableStringBuilder;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface ITimedService {
	public static final String LOCATION = "LOCATION";
	public static final String SERVINGCELL = "SERVINGCELL";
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
	
	
	public GsmCellLocation getServingCellLocation();
	
	public String getLAC();
	
	public String getCID();

	public LatLng getLastKnownLocation();

	public String getNeighbouring();

	public SpannableStringBuilder getLatLong();

	public void clearHistory();
	
	public void releaseLock();

	public void acquireLock();

	/**
	 * The parameter name gives the unit as seconds.
	 */
	public void setTimeInterval(int seconds);

	
	
}
