/*
 * Mutable holder pairing a GSM cell location with a map coordinate; both fields start null unless
 * the constructor supplies them, and the setters can replace either.
 */
package com.alrelio.android;

import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.maps.model.LatLng;

public class GsmCellLocationLatLng {

	GsmCellLocation cellLocation = null;
	LatLng latLng = null;
	
	public GsmCellLocationLatLng(GsmCellLocation gsmCellLocation, LatLng latLng) {
		
		this.cellLocation = gsmCellLocation;
		this.latLng = latLng;
		
	}
	
	public void setGsmCellLocation(GsmCellLocation gsmCellLocation){
		
		this.cellLocation = gsmCellLocation;
		
	}
	
	public void setLatLng(LatLng latLng){
		
		this.latLng = latLng;
		
	}

	public GsmCellLocation getGsmCellLocation() {
		
		return cellLocation;
		
	}
	
	public LatLng getLatLng() {
		
		return latLng;
		
	}
	
}
