/*
 * Holds two public, writable doubles; MapView builds a new one for each seek or GPS position it is
 * given.
 */
package com.alrelio.mapapp.helpers;

/**
 * A point with double coordinates. On the map, x is the longitude and y the latitude.
 */
public class PointD {

	public double x;
	public double y;

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
