/*
 * Provides one process-wide SQLiteOpenHelper at schema version 4, which SQLiteOpenHelper calls
 * into through onCreate for a new database, onUpgrade when the stored version is older and
 * onDowngrade when it is newer. Every SQL statement, database name and log text is produced by
 * Application.pHoAlGjqF. Upgrade and downgrade steps chain by switch fall-through, so the starting
 * case runs its own statements and every later case's.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Volatile so a thread reading this without the lock in getInstance sees a fully built helper
     * published by createInstance.
     */
    private static volatile DatabaseHelper instance;



    /**
     * Raising this makes the framework call onUpgrade with the stored version as oldVersion.
     */
    private static final int DATABASE_VERSION               = 4;

    public static final String TABLE_LOCATION   = Application.pHoAlGjqF("");
    public static final String TABLE_GEOFENCE   = Application.pHoAlGjqF("");

    private static final String SQL_CREATE_LOCATION = Application.pHoAlGjqF("");

    private static final String SQL_CREATE_GEOFENCE = Application.pHoAlGjqF("");

    private static final String SQL_CREATE_INDEX = Application.pHoAlGjqF("");

    private static final String SQL_UPGRADE_V1 = Application.pHoAlGjqF("");
    private static final String SQL_UPGRADE_V2 = Application.pHoAlGjqF("");
    private static final String SQL_UPGRADE_V3 = Application.pHoAlGjqF("");

    private static final String SQL_DROP_LEGACY = Application.pHoAlGjqF("");


    private static final String SQL_ALTER_LOCATION = Application.pHoAlGjqF("");
    private static final String SQL_ALTER_GEOFENCE = Application.pHoAlGjqF("");

    /**
     * The unlocked null test skips synchronization after the first call, while createInstance
     * rechecks under the class lock so racing first callers share one object.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized DatabaseHelper createInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only createInstance constructs, always with an application context, so the singleton holds
     * no shorter-lived context.
     */
    private DatabaseHelper(Context context) {
        super(context, Application.pHoAlGjqF(""), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Application.pHoAlGjqF(""));
        db.execSQL(Application.pHoAlGjqF(""));
        TSLog.logger.debug(Application.pHoAlGjqF(""));
        TSLog.logger.debug(Application.pHoAlGjqF(""));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through: newVersion 1 runs both statements, 2 only the second, any other
        // value neither, and onCreate then runs in every case.
        switch (newVersion) {
            case 1:
                db.execSQL(Application.pHoAlGjqF(""));
            case 2:
                db.execSQL(Application.pHoAlGjqF(""));
        }
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(Application.pHoAlGjqF(""), Application.pHoAlGjqF("") + oldVersion + Application.pHoAlGjqF("") + newVersion);
        // Falling through, oldVersion 1 runs the statements at 81, 84, 89 and 91 in order, 2
        // starts at 84, and 3 runs only 89 and 91.
        switch (oldVersion) {
            case 1:
                db.execSQL(Application.pHoAlGjqF(""));
            case 2:
                // A failure here is logged and swallowed so the version 3 steps still run.
                try {
                    db.execSQL(Application.pHoAlGjqF(""));
                } catch (SQLiteException e) {
                    Log.i(Application.pHoAlGjqF(""), Application.pHoAlGjqF("") + e.getMessage());
                }
            case 3:
                // Unlike the wrapped statements, an exception here propagates out of onUpgrade.
                db.execSQL(Application.pHoAlGjqF(""));
                try {
                    db.execSQL(Application.pHoAlGjqF(""));
                } catch (SQLiteException e) {
                    Log.i(Application.pHoAlGjqF(""), Application.pHoAlGjqF("") + e.getMessage());
                }
        }
    }
}
