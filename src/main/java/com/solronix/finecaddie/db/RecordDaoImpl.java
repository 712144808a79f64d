/*
 * Runs the record table's SQL on the given RoomDatabase. Each write binds values into a prepared
 * statement, runs it inside a transaction and returns the row id or the changed-row count. Reads
 * map each cursor row onto a Record and turn the stored club_details_map text back into a map
 * through RecordJson. Update statements are shared and reused through acquire and release.
 * getAllRecords returns LiveData that reruns its query whenever the record table changes through
 * this database.
 */
package com.solronix.finecaddie.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solronix.finecaddie.model.Record;
import com.solronix.finecaddie.model.RecordDetails;
import com.solronix.finecaddie.model.RecordJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RecordDaoImpl implements RecordDao {
  private final RoomDatabase database;

  // Builds and binds the insert statement for a Record.
  private final EntityInsertionAdapter<Record> insertionAdapter;

  private final SharedSQLiteStatement updateClubDetailsStatement;

  private final SharedSQLiteStatement updateImgUriStatement;

  public RecordDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Record>(database) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next autoincrement id; a
        // nonzero id is inserted as given. OR IGNORE skips a row that breaks the unique file name
        // and visit date pair, or a NOT NULL column, instead of throwing.
        return "INSERT OR IGNORE INTO `record` (`id`,`file_name`,`user_data_ver`,`map_ver`,`reserved`,`zone`,`area`,`club_name_en`,`club_name_kr`,`img_uri`,`club_visit_date`,`club_details_map`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        // Parameter indexes follow the column order in the query above, from 1 for id to 12 for
        // club_details_map.
        stmt.bindLong(1, value.getId());
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        if (value.getUserDataVer() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserDataVer());
        }
        if (value.getMapVer() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMapVer());
        }
        if (value.getReserved() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getReserved());
        }
        if (value.getZone() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getZone());
        }
        if (value.getArea() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getArea());
        }
        if (value.getClubNameEn() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getClubNameEn());
        }
        if (value.getClubNameKr() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getClubNameKr());
        }
        if (value.getImgUri() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getImgUri());
        }
        if (value.getClubVisitDate() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getClubVisitDate());
        }
        // The details map is stored as text made by RecordJson. A null result is bound as NULL,
        // which the NOT NULL column rejects, so the row is ignored.
        final String _tmp;
        _tmp = RecordJson.mapToString(value.getClubDetailsMap());
        if (_tmp == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp);
        }
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM record";
      }
    };
    // Shared statements are compiled once and reused, so acquire and release must pair around each
    // use.
    this.updateClubDetailsStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE record SET club_details_map = ? WHERE id = ?";
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE record SET club_details_map = ? WHERE file_name =?";
      }
    };
    this.updateImgUriStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE record SET img_uri = ? WHERE id = ?";
      }
    };
  }

  @Override
  public int updateClubDetails(int id, String clubDetailsMap) {
    // Throws if the caller is inside a suspending transaction.
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateClubDetailsStatement.acquire();
    if (clubDetailsMap == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, clubDetailsMap);
    }
    // When no row has this id, nothing changes and the result is 0.
    _stmt.bindLong(2, id);
    database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      // The statement is released after the transaction ends, in finally, so it is returned even
      // when the update throws.
      database.endTransaction();
      updateClubDetailsStatement.release(_stmt);
    }
  }

  @Override
  public Record findRecord(String fileName, String clubVisitDate) {
    // The unique index allows at most one matching row.
    final String _sql = "SELECT * FROM record WHERE file_name = ? AND club_visit_date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // A null argument binds NULL, and file_name = NULL is never true in SQL, so a null name or
    // date always gives a null result.
    if (fileName == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, fileName);
    }
    if (clubVisitDate == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, clubVisitDate);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Columns are looked up by name, so reading does not depend on their order in SELECT *; a
      // missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfUserDataVer = CursorUtil.getColumnIndexOrThrow(_cursor, "user_data_ver");
      final int _cursorIndexOfMapVer = CursorUtil.getColumnIndexOrThrow(_cursor, "map_ver");
      final int _cursorIndexOfReserved = CursorUtil.getColumnIndexOrThrow(_cursor, "reserved");
      final int _cursorIndexOfZone = CursorUtil.getColumnIndexOrThrow(_cursor, "zone");
      final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
      final int _cursorIndexOfClubNameEn = CursorUtil.getColumnIndexOrThrow(_cursor, "club_name_en");
      final int _cursorIndexOfClubNameKr = CursorUtil.getColumnIndexOrThrow(_cursor, "club_name_kr");
      final int _cursorIndexOfImgUri = CursorUtil.getColumnIndexOrThrow(_cursor, "img_uri");
      final int _cursorIndexOfClubVisitDate = CursorUtil.getColumnIndexOrThrow(_cursor, "club_visit_date");
      final int _cursorIndexOfClubDetailsMap = CursorUtil.getColumnIndexOrThrow(_cursor, "club_details_map");
      final Record _result;
      // Only the first row is read; no match gives null rather than an empty Record.
      if(_cursor.moveToFirst()) {
        _result = new Record();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _result.setFileName(_tmpFileName);
        final String _tmpUserDataVer;
        _tmpUserDataVer = _cursor.getString(_cursorIndexOfUserDataVer);
        _result.setUserDataVer(_tmpUserDataVer);
        final String _tmpMapVer;
        _tmpMapVer = _cursor.getString(_cursorIndexOfMapVer);
        _result.setMapVer(_tmpMapVer);
        final String _tmpReserved;
        _tmpReserved = _cursor.getString(_cursorIndexOfReserved);
        _result.setReserved(_tmpReserved);
        final String _tmpZone;
        _tmpZone = _cursor.getString(_cursorIndexOfZone);
        _result.setZone(_tmpZone);
        final String _tmpArea;
        _tmpArea = _cursor.getString(_cursorIndexOfArea);
        _result.setArea(_tmpArea);
        final String _tmpClubNameEn;
        _tmpClubNameEn = _cursor.getString(_cursorIndexOfClubNameEn);
        _result.setClubNameEn(_tmpClubNameEn);
        final String _tmpClubNameKr;
        _tmpClubNameKr = _cursor.getString(_cursorIndexOfClubNameKr);
        _result.setClubNameKr(_tmpClubNameKr);
        final String _tmpImgUri;
        _tmpImgUri = _cursor.getString(_cursorIndexOfImgUri);
        _result.setImgUri(_tmpImgUri);
        final String _tmpClubVisitDate;
        _tmpClubVisitDate = _cursor.getString(_cursorIndexOfClubVisitDate);
        _result.setClubVisitDate(_tmpClubVisitDate);
        final Map<String, List<RecordDetails>> _tmpClubDetailsMap;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfClubDetailsMap);
        // What malformed or empty stored text turns into is decided by RecordJson.
        _tmpClubDetailsMap = RecordJson.stringToMap(_tmp);
        _result.setClubDetailsMap(_tmpClubDetailsMap);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the query object to its pool, so it must not be used after this.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Record>> getAllRecords() {
    final String _sql = "SELECT * FROM record";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable reruns each time the record table is invalidated while the LiveData is
    // observed, and each run builds a fresh list. The false argument means the query does not run
    // inside a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"record"}, false, new Callable<List<Record>>() {
      @Override
      public List<Record> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfUserDataVer = CursorUtil.getColumnIndexOrThrow(_cursor, "user_data_ver");
          final int _cursorIndexOfMapVer = CursorUtil.getColumnIndexOrThrow(_cursor, "map_ver");
          final int _cursorIndexOfReserved = CursorUtil.getColumnIndexOrThrow(_cursor, "reserved");
          final int _cursorIndexOfZone = CursorUtil.getColumnIndexOrThrow(_cursor, "zone");
          final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
          final int _cursorIndexOfClubNameEn = CursorUtil.getColumnIndexOrThrow(_cursor, "club_name_en");
          final int _cursorIndexOfClubNameKr = CursorUtil.getColumnIndexOrThrow(_cursor, "club_name_kr");
          final int _cursorIndexOfImgUri = CursorUtil.getColumnIndexOrThrow(_cursor, "img_uri");
          final int _cursorIndexOfClubVisitDate = CursorUtil.getColumnIndexOrThrow(_cursor, "club_visit_date");
          final int _cursorIndexOfClubDetailsMap = CursorUtil.getColumnIndexOrThrow(_cursor, "club_details_map");
          // The list is sized by the row count; an empty table gives an empty list, never null.
          final List<Record> _result = new ArrayList<Record>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Record _item;
            _item = new Record();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            _item.setFileName(_tmpFileName);
            final String _tmpUserDataVer;
            _tmpUserDataVer = _cursor.getString(_cursorIndexOfUserDataVer);
            _item.setUserDataVer(_tmpUserDataVer);
            final String _tmpMapVer;
            _tmpMapVer = _cursor.getString(_cursorIndexOfMapVer);
            _item.setMapVer(_tmpMapVer);
            final String _tmpReserved;
            _tmpReserved = _cursor.getString(_cursorIndexOfReserved);
            _item.setReserved(_tmpReserved);
            final String _tmpZone;
            _tmpZone = _cursor.getString(_cursorIndexOfZone);
            _item.setZone(_tmpZone);
            final String _tmpArea;
            _tmpArea = _cursor.getString(_cursorIndexOfArea);
            _item.setArea(_tmpArea);
            final String _tmpClubNameEn;
            _tmpClubNameEn = _cursor.getString(_cursorIndexOfClubNameEn);
            _item.setClubNameEn(_tmpClubNameEn);
            final String _tmpClubNameKr;
            _tmpClubNameKr = _cursor.getString(_cursorIndexOfClubNameKr);
            _item.setClubNameKr(_tmpClubNameKr);
            final String _tmpImgUri;
            _tmpImgUri = _cursor.getString(_cursorIndexOfImgUri);
            _item.setImgUri(_tmpImgUri);
            final String _tmpClubVisitDate;
            _tmpClubVisitDate = _cursor.getString(_cursorIndexOfClubVisitDate);
            _item.setClubVisitDate(_tmpClubVisitDate);
            final Map<String, List<RecordDetails>> _tmpClubDetailsMap;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfClubDetailsMap);
            _tmpClubDetailsMap = RecordJson.stringToMap(_tmp);
            _item.setClubDetailsMap(_tmpClubDetailsMap);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Every rerun reuses the same query object, so it is released only when the callable
        // itself is collected.
        _statement.release();
      }
    });
  }

  @Override
  public long insertRecord(Record record) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the new row id, or -1 when OR IGNORE skipped the row, such as for an already
      // stored file name and visit date.
      long _result = insertionAdapter.insertAndReturnId(record);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int updateImgUri(int id, String imgUri) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateImgUriStatement.acquire();
    if (imgUri == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, imgUri);
    }
    // Works like updateClubDetails: it binds the value and id, runs in a transaction and returns
    // the changed-row count, which is 0 or 1 because id is the primary key.
    _stmt.bindLong(2, id);
    database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      updateImgUriStatement.release(_stmt);
    }
  }
}
