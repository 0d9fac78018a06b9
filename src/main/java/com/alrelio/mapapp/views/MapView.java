/*
 * Renders a tiled map. onDraw converts the seek location to pixel coordinates in the whole map at
 * the current zoom, picks the tiles that cover the view, asks TilesProvider for each and draws the
 * marker over them. The setters only store state; zoomIn, zoomOut and refresh invalidate, so
 * callers of setSeekLocation or setGpsLocation must call refresh to see the change.
 */
package com.alrelio.mapapp.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alrelio.mapapp.helpers.PointD;
import com.alrelio.mapapp.tileManagement.TilesProvider;

/**
 * Draws the web-mercator tiles around the seek location at the current zoom, and the marker
 * bitmap at the last GPS position.
 */
public class MapView extends View {

	static final int TILE_SIZE = 256;
	static final int MIN_ZOOM = 0;
	static final int MAX_ZOOM = 17;

	int width;
	int height;
	TilesProvider tilesProvider;
	Bitmap marker;

	PointD seekLocation = new PointD(0, 0);
	PointD gpsLocation;
	int zoom = MIN_ZOOM;

	/**
	 * width and height are the size the view asks for when its parent leaves it the choice.
	 */
	public MapView(Context context, int width, int height, TilesProvider tilesProvider, Bitmap marker) {
		super(context);
		this.width = width;
		this.height = height;
		this.tilesProvider = tilesProvider;
		this.marker = marker;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Tiles per row and column: 1 at zoom 0, 131072 at zoom 17.
		int tiles = 1 << zoom;
		// Pixel position of the view's top left corner in the whole map at this zoom.
		double left = lonToPixel(seekLocation.x) - getWidth() / 2.0;
		double top = latToPixel(seekLocation.y) - getHeight() / 2.0;

		// Example: at zoom 1, a view 480 pixels wide centred on longitude 0 gives left = 256 - 240
		// = 16, so tiles x 0 and 1 are drawn at -16 and 240. The clamps keep requests inside the
		// map, which is not wrapped, so past an edge nothing is drawn.
		int firstX = Math.max(0, (int) Math.floor(left / TILE_SIZE));
		int lastX = Math.min(tiles - 1, (int) Math.floor((left + getWidth()) / TILE_SIZE));
		int firstY = Math.max(0, (int) Math.floor(top / TILE_SIZE));
		int lastY = Math.min(tiles - 1, (int) Math.floor((top + getHeight()) / TILE_SIZE));

		for(int y = firstY; y <= lastY; y++) {
			for(int x = firstX; x <= lastX; x++) {
				Bitmap tile = tilesProvider.getTile(x, y, zoom);
				if(tile != null) {
					canvas.drawBitmap(tile, (float) (x * TILE_SIZE - left), (float) (y * TILE_SIZE - top), null);
				}
			}
		}

		// The marker bitmap is centred on the GPS point.
		if(gpsLocation != null && marker != null) {
			float markerX = (float) (lonToPixel(gpsLocation.x) - left) - marker.getWidth() / 2f;
			float markerY = (float) (latToPixel(gpsLocation.y) - top) - marker.getHeight() / 2f;
			canvas.drawBitmap(marker, markerX, markerY, null);
		}
	}

	double lonToPixel(double lon) {
		// At zoom 0, longitude -180 maps to 0, longitude 0 to 128 and longitude 180 to 256;
		// TILE_SIZE << 17 is 33554432, well inside int.
		return (lon + 180) / 360 * (TILE_SIZE << zoom);
	}

	double latToPixel(double lat) {
		// Web mercator ends at about 85.0511 degrees north and south.
		double rad = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
		// Latitude 0 gives tan 0 + 1/cos 0 = 1 and log 1 = 0, so 128 at zoom 0; the clamp keeps
		// cos away from 0, so the result stays finite.
		return (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * (TILE_SIZE << zoom);
	}

	public void setSeekLocation(double lon, double lat) {
		seekLocation = new PointD(lon, lat);
	}

	public PointD getSeekLocation() {
		return seekLocation;
	}

	public void setGpsLocation(double lon, double lat) {
		gpsLocation = new PointD(lon, lat);
	}

	public void setZoom(int zoom) {
		// Out-of-range values are clamped to 0..17, not rejected.
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	public int getZoom() {
		return zoom;
	}

	public void zoomIn() {
		setZoom(zoom + 1);
		refresh();
	}

	public void zoomOut() {
		setZoom(zoom - 1);
		refresh();
	}

	public void refresh() {
		invalidate();
	}
}
