/*
 * Single shared entry point for record data. Reads come from one LiveData made at construction.
 * Each write is queued as a task on one background executor that calls the DAO. getInstance builds
 * the repository lazily with double-checked locking and takes the DAO from the RecordDB singleton.
 */
package com.solronix.finecaddie.db;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.solronix.finecaddie.model.Record;
import com.solronix.finecaddie.model.RecordDetails;
import com.solronix.finecaddie.model.RecordJson;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RecordRepository {
    private static volatile RecordRepository instance;

    private RecordDao recordDao;
    // One thread for every write, so writes run one at a time in the order they were made.
    private final Executor executor = Executors.newSingleThreadExecutor();
    private LiveData<List<Record>> allRecords;

    private RecordRepository(Context context) {
        recordDao = RecordDB.getInstance(context).getRecordDao();
        // Created once, so every caller observes the same LiveData instead of starting its own
        // query.
        allRecords = recordDao.getAllRecords();
    }

    public static RecordRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (RecordRepository.class) {
                if (instance == null) {
                    instance = new RecordRepository(context);
                }
            }
        }

        return instance;
    }

    public LiveData<List<Record>> getAllRecords() {
        return allRecords;
    }

    public void insertRecordIfAbsent(Record record) {
        Runnable insertRunnable = new Runnable() {
            @Override
            public void run() {
                // The check and the insert run in the same task, so no other repository write runs
                // between them. The unique index and OR IGNORE still stop a duplicate coming from
                // any other writer.
                Record foundRecord = recordDao.findRecord(record.getFileName(), record.getClubVisitDate());
                if (foundRecord == null)
                    recordDao.insertRecord(record);
            }
        };

        executor.execute(insertRunnable);
    }

    public void updateClubDetails(final int id, final Map<String, List<RecordDetails>> clubDetails) {
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                // The map is turned into text when the task runs, not when this method is called,
                // so changes made to it before then are the ones stored.
                recordDao.updateClubDetails(id, RecordJson.mapToString(clubDetails));
            }
        };

        executor.execute(updateRunnable);
    }

    public void updateImgUri(final int id, final String imgUri) {
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                recordDao.updateImgUri(id, imgUri);
            }
        };

        executor.execute(updateRunnable);
    }
}
