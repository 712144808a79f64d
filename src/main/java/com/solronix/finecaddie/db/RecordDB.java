/*
 * Holds one process-wide Room database stored in a file named "record-db" and exposes its record
 * DAO. getInstance builds it lazily with double-checked locking on the volatile field.
 */
package com.solronix.finecaddie.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class RecordDB extends RoomDatabase {
    private static volatile RecordDB instance;

    public abstract RecordDao getRecordDao();

    public static RecordDB getInstance(Context context) {
        if (instance == null) {
            synchronized (RecordDB.class) {
                if (instance == null) {
                    // The application context keeps the database from holding an activity.
                    // Main-thread queries are allowed, so DAO calls may run on the UI thread.
                    instance = Room.databaseBuilder(context.getApplicationContext(), RecordDB.class, "record-db")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }
}
