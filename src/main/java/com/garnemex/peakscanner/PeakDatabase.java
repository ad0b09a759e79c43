/*
 * Loads the peaks inside a latitude/longitude box and turns those within the caller's range into
 * Markers, which it appends to the given Vector. Before querying, loadPeaksNearby has
 * DatabaseCopier install the database file if it is missing. It then opens that file directly and
 * queries it. Distance, bearing, label and height difference are taken from MainActivity's current
 * position and formatting methods. The cursor and database are closed at the end of every call.
 */
package com.garnemex.peakscanner;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

public class PeakDatabase extends AssetDatabaseHelper {
    private static String databaseFileName="peaks2.sqlite";
    private SQLiteDatabase database;
    private final Context context;
    /**
     * Static, and overwritten with the caller on each loadPeaksNearby call.
     */
    static MainActivity mainActivity = null;

    public PeakDatabase(Context _context) {
        super(_context, databaseFileName , null, 1);
        this.context=_context;}
    public void openDatabase() {
        // Opens the file that DatabaseCopier writes, not through getReadableDatabase.
        database = SQLiteDatabase.openDatabase( context.getDatabasePath(databaseFileName).getPath(), null,SQLiteDatabase.NO_LOCALIZED_COLLATORS );
    }

    @Override
    public synchronized void close() {
        // database stays null until openDatabase has run, so close also works before any load.
        if (database != null)database.close();
        super.close();
    }
    public void loadPeaksNearby(Vector peaks, double minimumLat, double minimumLong, double maximumLat, double maximumLong, MainActivity co ){
        mainActivity = co;
        // A failed setup only shows a toast, and the method still goes on to open the file.
        if (!DatabaseCopier.databaseExists(co)) {
            co.showToast("Setting up Peak database...");
            if (!DatabaseCopier.copyDatabase(co)) {
                co.showToast("Peak Database could not be set up!");
            }
        }
        openDatabase();
        Cursor cursor = null;
        // Columns are read by position, so the table's order matters: index 1 is the name, 2 the
        // latitude, 3 the longitude and 4 the height.
        String q = "SELECT * FROM peaks WHERE lat BETWEEN "+minimumLat+" AND "+ maximumLat +" AND lng BETWEEN "+ minimumLong+" AND "+maximumLong;
        try {
            cursor = database.rawQuery(q, null);
        }catch(Exception ex){co.showToast("Peak Database could not be accessed!");}
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    float lat = Float.parseFloat(cursor.getString(2));
                    float lng = Float.parseFloat(cursor.getString(3));
                    int metersAway = co.distanceMeters(co.latitude,co.longitude,lat,lng);
                    // The query box is a rectangle, so its corners are trimmed here to a true
                    // distance below maximumRange.
                    if (metersAway < co.maximumRange) {
                        Marker m = new Marker();
                        m.latitude = lat;
                        m.longitude = lng;
                        m.height = Integer.parseInt(cursor.getString(4));
                        m.label = cursor.getString(1) + " (" + co.formatHeight(m.height) + ")";
                        m.distance = metersAway;
                        m.bearing = co.computeBearing(m.latitude, m.longitude, co.latitude, co.longitude);
                        m.setDistance(m.distance);
                        // Truncated toward zero, e.g. height 1500 with altitude 1234.7 gives 265.
                        m.heightDifference = (int) (m.height - co.altitude);
                        peaks.add(m);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Closes the cursor, the opened database and the helper, also when a row fails to
            // parse, so every call reopens the file.
            if (cursor != null) cursor.close();
            close();
        }
    }
}
