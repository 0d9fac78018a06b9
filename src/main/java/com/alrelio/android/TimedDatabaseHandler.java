/*
 * Keeps a log of serving-cell readings (cid, lac) in an SQLite file on external storage, together
 * with the coordinates and street address found for each reading later. The constructor creates
 * the file and table, then closes the connection. Each later call reopens the file by path through
 * getWritableDatabase or getReadableDatabase and closes it again before returning. Rows are
 * inserted with only time and cell ids, and addLocation, addLocationCidLac and addAddress fill in
 * the other columns afterwards. The read methods return only rows whose coordinates have already
 * been filled in.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.LinkedHashMap;

public class TimedDatabaseHandler { 

private static final String TAG = "DatabaseHelper";

/**
 * The file is created in the LocationFinder folder at the root of external storage, not in the
 * app's private database folder.
 */
private static final String DATABASE_NAME = "LocationFinder_Time_BTS_DB";
private static final int DATABASE_VERSION = 1;

// Table Name
private static final String TABLE_BTS = "timed_bts_data_sorted";



// Table Columns names
private static final String KEY_TIME = "time";
/**
 * Holds the same instant as KEY_TIME, written as yyMMddHHmmss. Twelve fixed-width digits make text
 * order match time order, which KEY_TIME's "HH:mm:ss dd-MM-yy" layout does not.
 */
private static final String KEY_TIME_SORT = "time_sort";
private static final String KEY_SERVICE_PROVIDER = "service_provider";
private static final String KEY_CID = "cid";
private static final String KEY_LAC = "lac";
private static final String KEY_LAT = "latitude";
private static final String KEY_LONG = "longitude";
private static final String KEY_ADDRESS = "address";
private static final String KEY_ID = "id";

/**
 * These paths are resolved once, when the handler is constructed, and every open and close after
 * that reuses them.
 */
File sdCard = Environment.getExternalStorageDirectory();
File appDirectory = new File(sdCard.getAbsolutePath() + "/LocationFinder");
String DATABASE_FILE_PATH = appDirectory.toString();
/**
 * Reassigned by each open, and closed by the method that opened it, so it stays non-null but
 * closed between calls.
 */
public SQLiteDatabase database;

public TimedDatabaseHandler()
{
try
{	
	appDirectory.mkdirs();
	// openOrCreateDatabase is used only here, so the file must exist before any helper opens it
	// with openDatabase.
	database = SQLiteDatabase.openOrCreateDatabase(DATABASE_FILE_PATH + File.separator + DATABASE_NAME, null);
	String CREATE_TABLE = "CREATE TABLE " + TABLE_BTS +
			"("+ KEY_TIME + " TEXT NOT NULL,"+KEY_TIME_SORT + " TEXT NOT NULL," + KEY_CID + " TEXT NOT NULL,"
			+ KEY_LAC + " TEXT NOT NULL," +KEY_LAT + " TEXT, " + KEY_LONG + " TEXT, "
			+ KEY_ADDRESS + " TEXT, "+   KEY_SERVICE_PROVIDER + " TEXT , UNIQUE(" + KEY_TIME +"));";

	// On every construction after the first, the table already exists, so execSQL throws
	// SQLiteException. That exception is caught below, and the stored rows stay unchanged.
	database.execSQL(CREATE_TABLE);
}
catch (SQLiteException e) {
    e.printStackTrace();	
} 
finally 
{
  if (database != null)
  {
	  database.close();
  }
}
}

/**
 * Set by insert to the new row id, or -1 when the insert fails. Set by update to the number of
 * changed rows.
 */
long result = -1;

public void addCidLac(String cid, String lac)
{
	 // Add new record to the database, timed now as TimedService times its records
	SQLiteDatabase database = this.getWritableDatabase();
	ContentValues contentValues = new ContentValues();
	long t = System.currentTimeMillis();
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yy");
	// The display time is written in the fixed GMT+05:30 zone, while time_sort on the next line
	// uses the device's default zone.
	sdf.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
	contentValues.put(KEY_TIME, sdf.format(t));
	// For example, 14:05:09 on 3 April 2021 is stored as "210403140509".
	contentValues.put(KEY_TIME_SORT, new SimpleDateFormat("yyMMddHHmmss").format(t));
	contentValues.put(KEY_CID, cid);
	contentValues.put(KEY_LAC, lac); 
	// time is UNIQUE at one-second resolution, so a second insert within the same second fails and
	// returns -1 instead of adding a row.
	result = database.insert(TABLE_BTS, null, contentValues);  
	database.close(); 
}

public void addLocation(String time, LatLng latLng) {
    // update the coordinates of the record with the given time
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();

    values.put(KEY_LAT, latLng.latitude);
    values.put(KEY_LONG, latLng.longitude);

    // The match is on the exact display string, so the caller must pass the time text exactly as
    // it was stored.
    String whereClause = KEY_TIME + "=?";
    String whereArgs[] = {time};
    result = db.update(TABLE_BTS, values, whereClause, whereArgs);
    db.close();
}

public void addLocationCidLac(String cid, String lac, LatLng latLng) {
	// update the coordinates of the records with the given cid and lac
	SQLiteDatabase db = this.getWritableDatabase();
	ContentValues values = new ContentValues();

	values.put(KEY_LAT, latLng.latitude);
	values.put(KEY_LONG, latLng.longitude);
	
	// Every row for this cell pair gets the same coordinates, not just the newest one.
	String whereClause = KEY_CID + "=? AND "+ KEY_LAC + "=?";
	String whereArgs[] = {cid,lac};
	db.update(TABLE_BTS, values, whereClause,whereArgs);
	db.close();
}

public void addAddress(String time, String location) {
	// update the address of the record with the given time
	SQLiteDatabase db = this.getWritableDatabase();
	ContentValues values = new ContentValues();

	values.put(KEY_ADDRESS, location);

	String whereClause = KEY_TIME + "=?";
	String whereArgs[] = {time};
	result = db.update(TABLE_BTS, values, whereClause, whereArgs);
	db.close();
}

public Location getLocation(GsmCellLocation gsmcellLocation) {
Location lastKnownLocation = null;
	
SQLiteDatabase db = this.getReadableDatabase();
	
// Ids are compared as text because the columns are TEXT, so cid 1234 matches the stored string
// "1234".
String cid = Integer.toString(gsmcellLocation.getCid());
String lac = Integer.toString(gsmcellLocation.getLac());
	
String whereClause = KEY_CID + "=? AND "+ KEY_LAC + "=?";
String whereArgs[] = {cid,lac};
String columns[] = {KEY_LAT, KEY_LONG};
	
Cursor cursor = db.query(TABLE_BTS, columns, whereClause, whereArgs, null, null, null, null);
	
if (cursor != null) {
	if (cursor.moveToFirst()) {
		// The method returns null both when nothing matches and when the cell appears in more than
		// one row. It also returns null when the single row has no coordinates yet.
		if (cursor.getCount() == 1) {
			String latitude = cursor.getString(0);
			String longitude = cursor.getString(1);
			if(latitude !=null && longitude!=null )
			{
				double lat = Double.parseDouble(latitude);
				double lng = Double.parseDouble(longitude);
				lastKnownLocation = new Location("SSG");
				lastKnownLocation.setLatitude(lat);
				lastKnownLocation.setLongitude(lng);
				lastKnownLocation.setAltitude(0);
				lastKnownLocation.setProvider("GSM");
				lastKnownLocation.setTime(System.currentTimeMillis());
			}
		}
	}
}
cursor.close();
db.close();	

return lastKnownLocation;	
}

public String getAddressLocation(Location location) {
	String address = null;
		
	SQLiteDatabase db = this.getReadableDatabase();
		
	String lat = Double.toString(location.getLatitude());
	String lng = Double.toString(location.getLongitude());
		
	// Coordinates are matched by exact text equality with Double.toString output, so an address is
	// found only when the stored text is identical.
	String whereClause = KEY_LAT + "=? AND "+ KEY_LONG + "=?";
	String whereArgs[] = {lat,lng};
	String columns[] = {KEY_ADDRESS};
		
	Cursor cursor = db.query(TABLE_BTS, columns, whereClause, whereArgs, null, null, null, null);
		
	if (cursor != null) {
		if (cursor.moveToFirst()) {
			// As in getLocation, more than one matching row leaves the address null.
			if (cursor.getCount() == 1) {
				address = cursor.getString(0);
			}
		}
	}
	cursor.close();
	db.close();	
	return address;	
	}

public Map<String, GsmCellLocationLatLng> getBTSLocations(String TIME_STD,String TIME_END) {
	
	Map<String, GsmCellLocationLatLng> btsList = new LinkedHashMap<String, GsmCellLocationLatLng>();
	
	SQLiteDatabase db = this.getReadableDatabase();
	
	boolean moreRecords = true;
	
	SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss"); 
	SimpleDateFormat formatACT= new SimpleDateFormat("HH:mm:ss dd-MM-yy"); 
	// The input strings are parsed in GMT+05:30, and then "format" re-renders them in the device's
	// default zone. For example, if the device is also set to +05:30, "09:15:00 03-04-21" becomes
	// "210403091500".
	formatACT.setTimeZone(TimeZone.getTimeZone("GMT+05:30")); // the zone TimedService writes time in
			Date start = null;
			Date ending = null;
		try {
			start = formatACT.parse(TIME_STD);
			ending = formatACT.parse(TIME_END);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	String TIME_START =format.format(start);
	String TIME_ENDING =format.format(ending);

	// Both bounds are inclusive. The unquoted number is given TEXT affinity against the TEXT
	// column, so the comparison is textual. ORDER BY is carried in the selection text because the
	// orderBy argument is null, and the query builder puts the selection last.
	String whereClause = KEY_LAT + " IS NOT NULL AND "+KEY_LONG+" IS NOT NULL  AND time_sort  >= "+TIME_START+" AND time_sort <= "+TIME_ENDING+" ORDER BY time_sort DESC  ";
	String columns[] = {KEY_TIME,KEY_CID,KEY_LAC,KEY_LAT,KEY_LONG};
	
	Cursor cursor = db.query(TABLE_BTS, columns, whereClause, null, null, null, null, null);

	if (cursor != null) {
		if (cursor.moveToLast()) { // oldest first: the route is drawn in recorded order
			while (moreRecords) {
				GsmCellLocation gsmcellLocation = new GsmCellLocation();
				// Column indexes follow the columns array (0 time, 1 cid, 2 lac, 3 lat, 4 long),
				// and setLacAndCid takes lac first.
				gsmcellLocation.setLacAndCid(Integer.parseInt(cursor.getString(2)), Integer.parseInt(cursor.getString(1)));
				
				LatLng latLng = new LatLng(Double.parseDouble(cursor.getString(3)), 
						                   Double.parseDouble(cursor.getString(4)));
				
				GsmCellLocationLatLng btsLatLng = new GsmCellLocationLatLng(gsmcellLocation, latLng);
				
				// The LinkedHashMap keeps insertion order, so the oldest-first walk is preserved.
				// Keys are the unique display times.
				btsList.put(cursor.getString(0), btsLatLng);
				
				moreRecords = cursor.moveToPrevious();
			}
		}
	}
	cursor.close();
	db.close();	
	
	return btsList;
}
//Open database for writing
private SQLiteDatabase getWritableDatabase() {
	String DATABASE_FILE = DATABASE_FILE_PATH + File.separator + DATABASE_NAME;
	// OPEN_READWRITE opens only an existing file and does not create one, so the constructor must
	// have run first.
	database =
	SQLiteDatabase.openDatabase(DATABASE_FILE,
			                    null, SQLiteDatabase.OPEN_READWRITE);
	return database;
}
//Open database for reading
private SQLiteDatabase getReadableDatabase() {
String DATABASE_FILE = DATABASE_FILE_PATH + File.separator + DATABASE_NAME;
database =SQLiteDatabase.openDatabase(DATABASE_FILE,
null, SQLiteDatabase.OPEN_READONLY);
return database;
}

/**
 * The caller supplies both time forms, so they must describe the same instant for range queries in
 * getBTSLocations to find the row.
 */
public void addtimeCidLac(String time,String time_sort, String cid, String lac)
{
	 // Add new record to the database
	SQLiteDatabase database = this.getWritableDatabase();
	ContentValues contentValues = new ContentValues();
	contentValues.put(KEY_TIME, time);
	contentValues.put(KEY_TIME_SORT, time_sort);
	contentValues.put(KEY_CID, cid);
	contentValues.put(KEY_LAC, lac); 
	result = database.insert(TABLE_BTS, null, contentValues);  
	database.close(); 
}

public List<String> getTime()
{
	boolean moreRecords = true;
	
	SQLiteDatabase db = this.getReadableDatabase();

	List<String> labels = new ArrayList<String>();
	// Only located rows are listed, newest first by time_sort, which gives labels that
	// getBTSLocations can take as range bounds.
	String whereClause =  KEY_LAT + " IS NOT NULL AND "+KEY_LONG+" IS NOT NULL   ORDER BY time_sort DESC  ";
	
	Cursor cursor = db.query(TABLE_BTS, new String[]{KEY_TIME},whereClause, null, null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (moreRecords) {
				
					labels.add(cursor.getString(0));
					moreRecords = cursor.moveToNext();
					
				}
			}
		}
		cursor.close();
		db.close();
		
return labels;	
}
}
