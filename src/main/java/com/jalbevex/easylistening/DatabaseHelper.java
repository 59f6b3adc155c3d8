/*
 * Keeps named sound settings in one SQLite table, one row per save holding a name, the volume, the
 * gain and five band values. SQLiteOpenHelper opens EasyListening.db at version 1 and runs
 * onCreate to build the table the first time a database is requested. insertConfiguration adds
 * rows, and getConfigurations reads them all back.
 */
package com.jalbevex.easylistening;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the named settings: volume, gain and the five band sliders' progress, one row each.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE = "configurations";

    public DatabaseHelper(Context context) {
        super(context, "EasyListening.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow and are never reused, so ordering by id gives save order;
        // name has no UNIQUE constraint, so the same name can be saved twice.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "volume INTEGER, gain INTEGER, band1 INTEGER, band2 INTEGER, band3 INTEGER, "
                + "band4 INTEGER, band5 INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /**
     * Returns true when the row was stored.
     */
    public boolean insertConfiguration(String name, int volume, int gain, int band1, int band2,
                                       int band3, int band4, int band5) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("volume", volume);
        values.put("gain", gain);
        values.put("band1", band1);
        values.put("band2", band2);
        values.put("band3", band3);
        values.put("band4", band4);
        values.put("band5", band5);
        // insert returns -1 when the row could not be written, which becomes false here.
        return getWritableDatabase().insert(TABLE, null, values) != -1;
    }

    /**
     * All saved settings in the order saved. Columns: 0 id, 1 name, 2 volume, 3 gain, 4 to 8 the
     * five bands.
     */
    public Cursor getConfigurations() {
        // The caller owns the returned cursor and must close it.
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE + " ORDER BY id", null);
    }
}
