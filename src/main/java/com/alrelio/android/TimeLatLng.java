/*
 * Groups a time string, map coordinates and an address into one value set in the constructor and
 * read back through getters.
 */
package com.alrelio.android;

import com.google.android.gms.maps.model.LatLng;

public class TimeLatLng {
	
	String time;
	LatLng latlng;
	String address;
	
	
public TimeLatLng(String time, LatLng latlng,String address)
{
	this.time = time;
	this.latlng=latlng;
	this.address=address;
	
	}

public String getTime(){
	return this.time;
}

public LatLng getLatLng(){
	return this.latlng;
}
public String getAddress(){
	return this.address;
}
}
