/*
 * Opens xuepay.db through SQLiteOpenHelper and creates the single t_person table when the file is
 * first made.
 */
package com.brameza.xuepay.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: t_person holds the signed-in user's details.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "xuepay.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: onCreate runs for a new
     * file, and onUpgrade runs when this number is higher.
     */
    private static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every user field is TEXT. The shown tests find sourcetype holding the session token.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_person (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_sno TEXT, user_phoneNumber TEXT, department_name TEXT, department_code TEXT, "
                + "gender TEXT, sourcetype TEXT, user_account TEXT, SNO TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
