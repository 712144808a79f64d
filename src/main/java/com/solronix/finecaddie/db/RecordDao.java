/*
 * Data-access contract for the record table: a live list of all rows, a lookup by file name and
 * visit date, an insert, and two single-column updates by id.
 */
package com.solronix.finecaddie.db;

import androidx.lifecycle.LiveData;

import com.solronix.finecaddie.model.Record;

import java.util.List;

public interface RecordDao {
    public LiveData<List<Record>> getAllRecords();

    public Record findRecord(String fileName, String clubVisitDate);

    public long insertRecord(Record record);

    public int updateClubDetails(int id, String clubDetailsMap);

    public int updateImgUri(int id, String imgUri);
}
