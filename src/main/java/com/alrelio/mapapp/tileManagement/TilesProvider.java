/*
 * Fetches and decodes map tiles from a SQLite file and keeps the last 64 results in memory.
 * getTile tries the cache first, opens the database lazily on a miss, queries one row and caches
 * the decoded bitmap or null. close() and clear() act independently: closing keeps the cached
 * tiles, and clearing keeps the file open.
 */
package com.alrelio.mapapp.tileManagement;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads 256-pixel map tiles from an RMaps SQLite file (.sqlitedb): table tiles(x, y, z, s, image),
 * where x and y are web-mercator tile numbers and z is 17 - zoom. The file is opened read-only when
 * a tile is first asked for, and again after close(); while it is missing there are no tiles.
 */
public class TilesProvider {

	static final int CACHE_SIZE = 64;

	String path;
	SQLiteDatabase database;

	// Recently used tiles, keyed by "zoom/x/y"; a null value records a tile the file lacks.
	Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(CACHE_SIZE, 0.75f, true) {
		// The map is in access order, so after each put that takes it past 64 entries the least
		// recently read or written key is dropped.
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > CACHE_SIZE;
		}
	};

	public TilesProvider(String path) {
		this.path = path;
	}

	/**
	 * Returns the tile at tile numbers x, y for the given zoom, or null if the file has none.
	 */
	public Bitmap getTile(int x, int y, int zoom) {
		// For example zoom 3, x 5, y 2 give the key "3/5/2".
		String key = zoom + "/" + x + "/" + y;
		// containsKey is used rather than a null check on get, because a tile known to be absent
		// is cached as null and must not trigger another query.
		if(cache.containsKey(key)) {
			return cache.get(key);
		}
		if(database == null) {
			// A missing file is not cached as absent, so tiles appear once the file is in place.
			if(!new File(path).exists()) {
				return null;
			}
			database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		}
		Bitmap tile = null;
		// z is stored inverted: zoom 17 queries z 0 and zoom 0 queries z 17.
		Cursor cursor = database.rawQuery("SELECT image FROM tiles WHERE x = ? AND y = ? AND z = ?",
				new String[] { String.valueOf(x), String.valueOf(y), String.valueOf(17 - zoom) });
		if(cursor.moveToFirst()) {
			byte[] image = cursor.getBlob(0);
			tile = BitmapFactory.decodeByteArray(image, 0, image.length);
		}
		cursor.close();
		// If the blob can't be decoded, BitmapFactory gives null, which is cached like a missing
		// row.
		cache.put(key, tile);
		return tile;
	}

	public void close() {
		if(database != null) {
			database.close();
			database = null;
		}
	}

	public void clear() {
		cache.clear();
	}
}
