/*
 * Wraps SQLiteOpenHelper so a named, versioned database file can be opened or created, with every
 * schema callback left empty.
 */
package com.garnemex.peakscanner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens (and so creates) the database file that the copied asset then overwrites. The tables come
 * from that asset, so onCreate and onUpgrade create and migrate nothing.
 */
public class AssetDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Name, factory and version pass unchanged to SQLiteOpenHelper, whose version check decides
     * whether onCreate or onUpgrade runs.
     */
    public AssetDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
    }
}
