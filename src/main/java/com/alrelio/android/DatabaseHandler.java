/*
 * Stores and queries GSM cell data in an SQLite file on external storage, across three tables:
 * bts_data maps a cid and lac pair to coordinates and an address, servingcell_data logs a
 * timestamped history of the serving cell, and locations_data holds per-cell marker addresses with
 * an on/off state. The constructor must run first so the folder, file and tables exist. Most other
 * methods open their own connection through getWritableDatabase or getReadableDatabase, which also
 * store it in the shared database field, and close it before returning. getServingCellLocations is
 * the exception, since its returned cursor still reads from the connection. Coordinates live in
 * TEXT columns and are compared or parsed as strings.
 */
package com.alrelio.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.Environment;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DatabaseHandler {

	public SQLiteDatabase database;
	/**
	 * Folder on external storage that holds the database file; exportDatabase writes its CSV to
	 * the same folder.
	 */
	String DATABASE_FILE_PATH = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"LocationFinder").toString();

	public DatabaseHandler() {
		
		String CREATE_TABLE;
		
		// None of the CREATE TABLE statements uses IF NOT EXISTS, so on every run after the first,
		// execSQL throws at bts_data, the catch prints the trace, and the two later statements are
		// skipped.
		try {
			
			// openOrCreateDatabase below needs the folder to exist; mkdirs just returns false when
			// it already does.
			new File(DATABASE_FILE_PATH).mkdirs();
			database = SQLiteDatabase.openOrCreateDatabase(DATABASE_FILE_PATH+File.separator+"BTS_DataBase", null);
			
			// UNIQUE(cid,lac) makes a second insert of the same pair fail, which
			// SQLiteDatabase.insert reports as -1 rather than throwing.
			CREATE_TABLE = "CREATE TABLE bts_data("
							 + "cid TEXT NOT NULL,"
							 + "lac TEXT NOT NULL,"
							 + "latitude TEXT, "
							 + "longitude TEXT, "
							 + "address TEXT, "
							 + "service_provider TEXT NOT NULL, "
							 + "network_type TEXT NOT NULL , "
							 + "UNIQUE(cid,lac));";
			database.execSQL(CREATE_TABLE);
			
			CREATE_TABLE = "CREATE TABLE servingcell_data("
					 + "time_sort TEXT NOT NULL,"
					 + "time TEXT NOT NULL,"
					 + "cid TEXT NOT NULL,"
					 + "lac TEXT NOT NULL,"
					 + "latitude TEXT, "
					 + "longitude TEXT, "
					 + "address TEXT, "
					 + "service_provider TEXT NOT NULL, "
					 + "network_type TEXT NOT NULL , "
					 + "UNIQUE(time,cid,lac));";
			database.execSQL(CREATE_TABLE);

			
			CREATE_TABLE = "CREATE TABLE locations_data("
					 + "cid TEXT NOT NULL,"
					 + "lac TEXT NOT NULL,"
					 + "latitude TEXT, "
					 + "longitude TEXT, "
					 + "address TEXT, "
					 + "state TEXT, "
					 + "service_provider TEXT , "
					 + "UNIQUE(cid,lac));";
			database.execSQL(CREATE_TABLE);
			
		} catch (SQLiteException e) {
			
			e.printStackTrace();
			
		} finally {
			// The constructor leaves no open connection; later methods reopen the file by path.
			if (database != null) {
				database.close();
			}
		}

	}

	/**
	 * Logs the current serving cell only when it differs from the most recently logged one, so
	 * repeated reports of the same cell add no rows. Returns the new row id, or -1 when nothing
	 * was inserted or the insert failed, for example on a duplicate time, cid and lac.
	 */
	public long addTimeCidLac(String time,String sort_time, String cid, String lac, String service_provider, String network_type) {
		
		ContentValues Values;
		long id = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		
		// These defaults make an empty table count as a change, so the first valid cell passes the
		// comparison below.
		String cidOLD="-1";
		String lacOLD="-1";
		
		// The ORDER BY is carried inside the selection string. Since time_sort is TEXT, rows sort
		// by string comparison, so sort_time must be written in a form whose text order matches
		// time order.
		Cursor cursor = db.query("servingcell_data",
				new String[] { "time", "cid",  "lac",  "latitude",  "longitude",  "address"},
				"cid IS NOT NULL AND " + "lac IS NOT NULL " + " ORDER BY " + "time_sort" + " ASC " + " ", null, null, null,
				null);
		
		if(cursor!=null && cursor.getCount()!=0){

			// The last row in ascending order is the latest entry. Example: for time_sort values
			// 0900 and 1000, cidOLD and lacOLD come from the 1000 row.
			cursor.moveToLast();

			cidOLD = cursor.getString(1);
			lacOLD=cursor.getString(2);
			
		}
		cursor.close();
		
		
		// Example: if the last row has cid 101 and lac 7, a call with 101 and 7 returns -1, while
		// a call with 102 and 7 inserts. A cid or lac of "-1" marks an unknown cell and is not
		// stored here.
		if(!cid.equals(cidOLD) || !lac.equals(lacOLD)){
			if(!cid.equals("-1") && !lac.equals("-1") ){
				Values = new ContentValues();
				Values.put("time", time);
				Values.put("time_sort", sort_time);
				Values.put("cid", cid);
				Values.put("lac", lac);
				Values.put("service_provider", service_provider);
				Values.put("network_type", network_type);
	
				id = db.insert("servingcell_data", null, Values);
			}
		}
		db.close();
			
		return id;
	}
	
	
	/**
	 * Returns a page of the serving cell history, newest first. limit 0 with offset 0 returns
	 * every row; otherwise offset counts pages, so limit 20 and offset 2 give startfrom 40, which
	 * is rows 41 to 60. The caller must close the cursor.
	 */
	public Cursor getServingCellLocations(int limit, int offset) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;
		int startfrom = limit*offset;
		
		if(limit==0 && offset==0){
			cursor = db.query("servingcell_data", new String[] { "time", "cid", "lac", "latitude", "longitude", "address",
					"service_provider", "network_type" }, "cid IS NOT NULL AND " + "lac IS NOT NULL " + " ORDER BY "
					+ "time_sort" + " DESC " + " ", null, null, null, null);
		}else{
			cursor = db.query("servingcell_data", new String[] { "time", "cid", "lac", "latitude", "longitude", "address",
					"service_provider", "network_type" }, "cid IS NOT NULL AND " + "lac IS NOT NULL " + " ORDER BY "
					+ "time_sort" + " DESC " + " " + " LIMIT " + limit + " OFFSET " + startfrom, null, null, null, null);
		}

		return cursor;
	}
	
	/**
	 * Counts by fetching the rows and reading getCount, using the same filter as
	 * getServingCellLocations so the result can size its pages.
	 */
	public int getServingCellCount() {
		String countQuery = "SELECT  * FROM " + "servingcell_data" + " WHERE " + "cid IS NOT NULL AND " + "lac IS NOT NULL " + " ";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(countQuery, null);
		int cnt = cursor.getCount();
		cursor.close();
		db.close();
		return cnt;
	}

	/**
	 * Adds a cell with no coordinates. A pair already in bts_data hits the UNIQUE constraint, and
	 * insert's -1 result is dropped, leaving the existing row unchanged.
	 */
	public void addCidLac(String cid, String lac, String service_provider, String network_type) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues Values = new ContentValues();

		Values.put("cid", cid);
		Values.put("lac", lac);
		Values.put("service_provider", service_provider);
		Values.put("network_type", network_type);

		db.insert("bts_data", null, Values);

		db.close();

	}

	/**
	 * Like addCidLac but with coordinates, whose doubles go into TEXT columns. Returns the row id,
	 * or -1 when the pair already exists.
	 */
	public long addCidLacLatLng(String cid, String lac, LatLng latLng, String service_provider, String network_type) {
		long id = -1;
		ContentValues Values;
		SQLiteDatabase db = this.getWritableDatabase();

		Values = new ContentValues();

		Values.put("cid", cid);
		Values.put("lac", lac);
		Values.put("service_provider", service_provider);
		Values.put("network_type", network_type);
		Values.put("latitude", latLng.latitude);
		Values.put("longitude", latLng.longitude);

		id = db.insert("bts_data", null, Values);

		db.close();

		return id;
	}

	/**
	 * Returns the number of bts_data rows changed: 0 when the pair is unknown, and at most 1 given
	 * UNIQUE(cid,lac).
	 */
	public int updateCidLacLatLng(String cid, String lac, LatLng latLng) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("latitude", latLng.latitude);
		values.put("longitude", latLng.longitude);

		int updateId = db.update("bts_data", values, "cid" + "=? AND " + "lac" + "=?", new String[] { cid, lac });

		db.close();

		return updateId;

	}

	/**
	 * Same update as updateCidLacLatLng, with the row count discarded.
	 */
	public void updateLocation(String cid, String lac, LatLng latLng) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("latitude", latLng.latitude);
		values.put("longitude", latLng.longitude);

		db.update("bts_data", values, "cid" + "=? AND " + "lac" + "=?", new String[] { cid, lac });

		db.close();

	}
	
	/**
	 * servingcell_data has no unique cid and lac pair, so this sets the coordinates on every
	 * logged visit to that cell.
	 */
	public void updateServiceCellLocation(String cid, String lac, LatLng latLng) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("latitude", latLng.latitude);
		values.put("longitude", latLng.longitude);

		db.update("servingcell_data", values, "cid" + "=? AND " + "lac" + "=?", new String[] { cid, lac });

		db.close();

	}
	
	/**
	 * Rows are matched by coordinate text, so the address lands only on bts_data rows whose stored
	 * latitude and longitude equal Double.toString of the location's values.
	 */
	public void addAddress(Location location, String address) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("address", address);

		db.update("bts_data", values, "latitude" + "=? AND " + "longitude" + "=?", new String[] {	Double.toString(location.getLatitude()), Double.toString(location.getLongitude()) });

		db.close();

	}
	
	/**
	 * Updates every logged visit to the cell, as updateServiceCellLocation does.
	 */
	public void updateAddressServingCell(String cid, String lac, String address) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("address", address);

		db.update("servingcell_data", values, "cid" + "=? AND " + "lac" + "=?", new String[] { cid, lac });

		db.close();

	}
	
	/**
	 * checkLocation and checkState compare state with "on", so any other value turns the marker
	 * off.
	 */
	public void updateLocationMarker(String cid, String lac, String state) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("state", state);

		db.update("locations_data", values, "cid" + "=? AND " + "lac" + "=?", new String[] { cid, lac });

		db.close();

	}

	/**
	 * Returns the stored position of the cell from bts_data, or null when the pair is absent or
	 * its coordinates are not set. Cid and lac are matched as decimal text, so cid 4321 must be
	 * stored as "4321".
	 */
	public Location getLocation(GsmCellLocation gsmCellLocation) {
		String longitude, latitude;
		Location location = null;
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("bts_data", new String[] { "latitude", "longitude" }, "cid" + "=? AND " + "lac" + "=?",
				new String[] { Integer.toString(gsmCellLocation.getCid()), Integer.toString(gsmCellLocation.getLac()) }, null,
				null, null, null);

		if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {

			latitude = cursor.getString(0);
			longitude = cursor.getString(1);

			if (latitude != null && longitude != null) {

				// setProvider below replaces the provider given here. The time is set to the
				// lookup time, not to when the position was stored.
				location = new Location("SSG");
				location.setLatitude(Double.parseDouble(latitude));
				location.setLongitude(Double.parseDouble(longitude));
				location.setAltitude(0);
				location.setProvider("GSM");
				location.setTime(System.currentTimeMillis());

			}

		}

		cursor.close();
		db.close();
		return location;
	}

	/**
	 * Returns the marker address only when the cell's locations_data row has state "on"; a null
	 * cell or any other state gives null.
	 */
	public String checkLocation(GsmCellLocation gsmCellLocation) {
		String address = null;

		if (gsmCellLocation != null) {
			SQLiteDatabase db = this.getReadableDatabase();

			Cursor cursor = db.query("locations_data", new String[] { "address" }, "cid" + "=? AND " + "lac" + "=? AND "
					+ "state" + " =?",
					new String[] { Integer.toString(gsmCellLocation.getCid()), Integer.toString(gsmCellLocation.getLac()), "on" },
					null, null, null, null);

			if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {

				address = cursor.getString(0);

			}

			cursor.close();
			db.close();
		}
		return address;
	}

	/**
	 * Reverse of addAddress: matches bts_data by coordinate text and needs exactly one hit, so two
	 * cells stored at the same position give null.
	 */
	public String getAddressLocation(Location location) {
		String address = null;

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("bts_data", new String[] { "address" }, "latitude" + "=? AND " + "longitude" + "=?",
				new String[] { Double.toString(location.getLatitude()), Double.toString(location.getLongitude()) }, null, null,
				null, null);

		if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {

			address = cursor.getString(0);

		}

		cursor.close();
		db.close();

		return address;
	}

	/**
	 * Returns null both when the pair is absent and when its address was never set.
	 */
	public String getAddressCidLac(String cid, String lac) {
		String address = null;

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("bts_data", new String[] { "address" }, "cid" + "=? AND " + "lac" + "=?", new String[] { cid, lac },
				null, null, null, null);

		if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {

			address = cursor.getString(0);
		}

		cursor.close();
		db.close();

		return address;
	}

	/**
	 * Maps each bts_data cell that has coordinates to its position, paged like
	 * getServingCellLocations: limit 10 with offset 3 skips 30 rows. Parsing throws
	 * NumberFormatException if a stored cid, lac or coordinate is not numeric text.
	 */
	public Map<GsmCellLocation, LatLng> getBTSLocations(int limit, int offset) {

		Map<GsmCellLocation, LatLng> locations = new HashMap<GsmCellLocation, LatLng>();

		boolean moveToNext = true;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;
		
		int startfrom = limit*offset;
		
		if(limit==0 && offset==0){
			cursor = db.query("bts_data", new String[] { "cid", "lac", "latitude", "longitude" }, "latitude"
					+ " IS NOT NULL AND " + "longitude" + " IS NOT NULL " + " ", null, null, null, null);
		}else{
			cursor = db.query("bts_data", new String[] { "cid", "lac", "latitude", "longitude" }, "latitude"
					+ " IS NOT NULL AND " + "longitude" + " IS NOT NULL " + " " + " LIMIT " + limit + " OFFSET " + startfrom, null, null,
					null, null);
		}

		if (cursor != null && cursor.moveToFirst()) {

			while (moveToNext) {

				GsmCellLocation gsmCellLocation = new GsmCellLocation();
				// setLacAndCid takes lac first, so column 1 is passed before column 0.
				gsmCellLocation.setLacAndCid(Integer.parseInt(cursor.getString(1)), Integer.parseInt(cursor.getString(0)));
				LatLng latLng = new LatLng(Double.parseDouble(cursor.getString(2)), Double.parseDouble(cursor.getString(3)));
				locations.put(gsmCellLocation, latLng);
				// moveToNext returns false after the last row, which ends the loop.
				moveToNext = cursor.moveToNext();
			}
		}

		cursor.close();
		db.close();
		return locations;
	}

	/**
	 * Writes bts_data to BTS_Database.csv in the LocationFinder folder. Each cell becomes one line
	 * of provider, network type, cid, lac, latitude and longitude, sorted by provider, then
	 * network type, then lac descending. Returns false when external storage is not mounted or any
	 * step throws.
	 */
	public boolean exportDatabase() {
		
		boolean result = false;
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {

			return false;
		}

		else {

			File exportDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"LocationFinder");
			if (!exportDir.exists()) {
				exportDir.mkdirs();
			}

			PrintWriter printWriter = null;
			
			try {
				String fileline;
				File file = new File(exportDir, "BTS_Database.csv");
				file.createNewFile();
				// FileWriter without append truncates, so each export replaces the previous file.
				printWriter = new PrintWriter(new FileWriter(file));

				
				
				
				SQLiteDatabase db = this.getReadableDatabase();

				boolean moveToNext = true;

				Cursor cursor = db
						.query("bts_data", new String[] { "cid", "lac", "latitude", "longitude", "address", "service_provider", "network_type" },
								"cid IS NOT NULL AND " + "lac IS NOT NULL " + " ORDER BY " + "service_provider" + " ASC "
										+ " ,network_type ASC " + " , lac DESC ", null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {

					while (moveToNext) {

						String service_provider = cursor.getString(cursor.getColumnIndex("service_provider"));
						String network_type = cursor.getString(cursor.getColumnIndex("network_type"));
						String address = cursor.getString(cursor.getColumnIndex("address"));
						String cid = cursor.getString(cursor.getColumnIndex("cid"));
						String lac = cursor.getString(cursor.getColumnIndex("lac"));
						String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
						String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
						
						// String concatenation writes null columns as the text null, so a cell
						// without coordinates ends in ",null,null".
						fileline = service_provider + "," + network_type + "," + cid + "," + lac + "," + latitude + "," + longitude;

						printWriter.println(fileline);

						moveToNext = cursor.moveToNext();
						
					}
				}

				cursor.close();
				db.close();
				
				result = true;
				
			} catch (Exception e) {

				result = false;
				
			} finally {

				// Closing in finally, on both paths, flushes the buffered lines to the file.
				if (printWriter != null){
					
					printWriter.close();
					
				}
			}

		}
		
		return result;
	}

	

	/**
	 * Collects the address of every locations_data marker, whatever its state, keyed by cell.
	 */
	public Map<GsmCellLocation, String> getMarkerLocations(){
		
		Map<GsmCellLocation, String> marker = new HashMap<GsmCellLocation, String>();
		
		boolean moveToNext = true;

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("locations_data", new String[] { "cid", "lac", "address"}, "cid IS NOT NULL AND "+
				"lac IS NOT NULL", null, null, null, null);

		if(cursor!=null && cursor.moveToFirst()){
			GsmCellLocation gsmCellLocation;
			while(moveToNext){
				gsmCellLocation = new GsmCellLocation();
			
				// rows with a missing value are skipped
				if(!cursor.isNull(2) && !cursor.isNull(1) && !cursor.isNull(0)){
					
					gsmCellLocation.setLacAndCid(Integer.parseInt(cursor.getString(1)), Integer.parseInt(cursor.getString(0)));
					marker.put(gsmCellLocation, cursor.getString(2));
					
				}			
				moveToNext = cursor.moveToNext();	
				
			}
		}

		cursor.close();
		db.close();
		
		return marker;
		
	}
	
	/**
	 * Opens the file by path on each call, replacing the shared database field. openDatabase fails
	 * if the constructor has not created the file.
	 */
	private SQLiteDatabase getWritableDatabase(){
		database = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH+File.separator+"BTS_DataBase", null, SQLiteDatabase.OPEN_READWRITE);
		return database;
	}
	
	/**
	 * Read-only connection used by the query methods; writes through it fail.
	 */
	private SQLiteDatabase getReadableDatabase(){
		database = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH+File.separator+"BTS_DataBase", null, SQLiteDatabase.OPEN_READONLY);
		return database;
		
	}
	
	/**
	 * Inserts a marker with no state, so checkLocation ignores it until updateLocationMarker sets
	 * "on". If the pair already exists, it updates only the address and keeps the old state.
	 * Returns the new row id, or -1 when it fell back to the update.
	 */
	public long writeLocation(String cid, String lac, String address) {
		long id = -1;
		ContentValues Values;
		SQLiteDatabase db = this.getWritableDatabase();

		Values = new ContentValues();

		Values.put("cid", cid);
		Values.put("lac", lac);
		Values.put("address", address);

		id = db.insert("locations_data", null, Values);

		db.close();

		// Because insert reports a UNIQUE(cid,lac) conflict as -1 instead of throwing, this
		// fallback reaches existing rows.
		if (id == -1) {
			updateLocationMarkerAddress(cid, lac, address);
		}

		return id;
	}
	
	public void updateLocationMarkerAddress(String cid, String lac, String address) {

		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();

		values.put("address", address);		

		db.update("locations_data", values, "cid" + "=? AND " + "lac" + "=?", new String[] { cid, lac });

		db.close();

	}
	
	/**
	 * Same insert-or-update as the three-argument version, but also sets state, so an existing
	 * marker gets both its address and its state replaced.
	 */
	public long writeLocation(String cid, String lac, String address, String state) {
		long id = -1;
		ContentValues Values;
		SQLiteDatabase db = this.getWritableDatabase();

		Values = new ContentValues();

		Values.put("cid", cid);
		Values.put("lac", lac);
		Values.put("address", address);
		Values.put("state", state);
		

		id = db.insert("locations_data", null, Values);

		db.close();

		if (id == -1) {
			updateLocationMarkerAddress(cid, lac, address, state);
		}

		return id;
	}
	
	public void updateLocationMarkerAddress(String cid, String lac, String address, String state) {

		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();

		values.put("address", address);
		values.put("state", state);

		db.update("locations_data", values, "cid" + "=? AND " + "lac" + "=?", new String[] { cid, lac });

		db.close();

	}
	
	/**
	 * Removes only the marker for the pair from locations_data; bts_data and servingcell_data keep
	 * their rows.
	 */
	public long deleteLocation(String cid, String lac) {
		long id = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete("locations_data", "cid"+"=? AND "+"lac"+"=?", new String[]{cid,lac});

		db.close();

		return id;
	}
	
	/**
	 * Returns the number of bts_data rows removed, which is 0 when the pair was not stored.
	 */
	public int deleteCidLac(String cid, String lac) {

		SQLiteDatabase db = this.getWritableDatabase();

		int deletedId = db.delete("bts_data", "cid"+"=? AND "+"lac"+"=?", new String[]{cid,lac});

		db.close();
		
		return deletedId;
	}
	
	/**
	 * True only when exactly one locations_data row exists for the cell and its state is "on".
	 * Unlike checkLocation, this needs a non-null cell.
	 */
	public boolean checkState(GsmCellLocation gsmCellLocation) {
		String state;
		boolean result = false;
		
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("locations_data", new String[] { "state" }, "cid" + "=? AND " + "lac" + "=?", new String[] {Integer.toString(gsmCellLocation.getCid()), Integer.toString(gsmCellLocation.getLac()) },
				null, null, null, null);

		if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {

			state = cursor.getString(0);
			
			if("on".equals(state)){
				
				result = true;
				
			}

		}

		cursor.close();
		db.close();
		
		return result;
	}
	
	/**
	 * Uses the same filter as getBTSLocations, so it gives the total for paging that map.
	 */
	public int getBTSCount() {
		String countQuery = "SELECT  * FROM "+"bts_data"+" WHERE " + "cid IS NOT NULL AND "
				+ "lac IS NOT NULL AND " + "latitude IS NOT NULL AND " + "longitude IS NOT NULL " + " ";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(countQuery, null);
		int cnt = cursor.getCount();
		cursor.close();
		db.close();
		return cnt;
	}	
}
