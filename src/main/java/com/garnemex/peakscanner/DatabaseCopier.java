/*
 * Installs the bundled SQLite asset as the app's database file. copyDatabase first opens the
 * asset, then lets AssetDatabaseHelper create an empty database at the target path, and then
 * overwrites that file with the asset's bytes. databaseExists only tests whether the file is
 * present.
 */
package com.garnemex.peakscanner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseCopier {

    public static String databaseName = "peaks2.sqlite";
    public static boolean copyDatabase(Context context) {
        try (InputStream inStream = context.getAssets().open(databaseName)) {
            // Runs after the asset has opened, so a missing asset fails before any file is
            // created. Opening through the helper creates the database path that FileOutputStream
            // then writes to.
            prepareDatabase(context);
            try (OutputStream outputStream = new FileOutputStream(
                    getDatabaseFile(context))) {
                byte[] buffer = new byte[1024];
                int length;
                // Copies 1 KB at a time until read returns -1 at the end of the asset.
                while ((length = inStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A part-written copy is removed, so that the next load copies the asset again.
            getDatabaseFile(context).delete();
            return false;
        }
    }

    /**
     * Checks only that the file is present, not whether its contents are complete.
     */
    public static boolean databaseExists(final Context context) {
        final File dbFile = getDatabaseFile(context);
        return dbFile.exists();
    }

    private static File getDatabaseFile(final Context context) {
        return context.getDatabasePath(databaseName);
    }

    private static void prepareDatabase(final Context context) {
        final AssetDatabaseHelper helper = new AssetDatabaseHelper(context, databaseName, null, 1);
        final SQLiteDatabase database = helper.getReadableDatabase();
        database.close();
    }
}
