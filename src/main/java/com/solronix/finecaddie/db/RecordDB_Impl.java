/*
 * Concrete database behind RecordDB. It creates, opens and checks the schema of one record table,
 * tracks changes to that table so LiveData queries refresh, and hands out one lazily built
 * RecordDaoImpl. createOpenHelper wires a delegate whose callbacks run on create, open and
 * migration. onValidateSchema compares the expected table layout with the one on disk. The tracker
 * made in createInvalidationTracker is started in onOpen.
 */
package com.solronix.finecaddie.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RecordDB_Impl extends RecordDB {
  private volatile RecordDao _recordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1. The first hash string passed below must match the one written into
    // room_master_table in createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_name` TEXT NOT NULL, `user_data_ver` TEXT, `map_ver` TEXT, `reserved` TEXT, `zone` TEXT, `area` TEXT, `club_name_en` TEXT, `club_name_kr` TEXT, `img_uri` TEXT, `club_visit_date` TEXT NOT NULL, `club_details_map` TEXT NOT NULL)");
        // This unique index is what makes an insert of an already stored file name and visit date
        // pair get ignored.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_record_file_name_club_visit_date` ON `record` (`file_name`, `club_visit_date`)");
        // room_master_table keeps the identity hash on disk, so a later open can tell whether the
        // schema it was built with has changed.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e7f802312c4703d155d21ba4391f8a6e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `record`");
        // Each registered callback is told when tables are dropped by a destructive migration.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker started before user callbacks
        // run, so observers of the record table see later writes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each column entry gives name, type, not-null flag and primary-key position. Only id is
        // in the key, and file_name, club_visit_date and club_details_map are required.
        final HashMap<String, TableInfo.Column> _columnsRecord = new HashMap<String, TableInfo.Column>(12);
        _columnsRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsRecord.put("file_name", new TableInfo.Column("file_name", "TEXT", true, 0, null, 1));
        _columnsRecord.put("user_data_ver", new TableInfo.Column("user_data_ver", "TEXT", false, 0, null, 1));
        _columnsRecord.put("map_ver", new TableInfo.Column("map_ver", "TEXT", false, 0, null, 1));
        _columnsRecord.put("reserved", new TableInfo.Column("reserved", "TEXT", false, 0, null, 1));
        _columnsRecord.put("zone", new TableInfo.Column("zone", "TEXT", false, 0, null, 1));
        _columnsRecord.put("area", new TableInfo.Column("area", "TEXT", false, 0, null, 1));
        _columnsRecord.put("club_name_en", new TableInfo.Column("club_name_en", "TEXT", false, 0, null, 1));
        _columnsRecord.put("club_name_kr", new TableInfo.Column("club_name_kr", "TEXT", false, 0, null, 1));
        _columnsRecord.put("img_uri", new TableInfo.Column("img_uri", "TEXT", false, 0, null, 1));
        _columnsRecord.put("club_visit_date", new TableInfo.Column("club_visit_date", "TEXT", true, 0, null, 1));
        _columnsRecord.put("club_details_map", new TableInfo.Column("club_details_map", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecord = new HashSet<TableInfo.Index>(1);
        _indicesRecord.add(new TableInfo.Index("index_record_file_name_club_visit_date", true, Arrays.asList("file_name", "club_visit_date")));
        final TableInfo _infoRecord = new TableInfo("record", _columnsRecord, _foreignKeysRecord, _indicesRecord);
        final TableInfo _existingRecord = TableInfo.read(_db, "record");
        // Any difference in columns, foreign keys or indices fails the open, with a message
        // showing both layouts.
        if (! _infoRecord.equals(_existingRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "record(com.solronix.finecaddie.model.Record).\n"
                  + " Expected:\n" + _infoRecord + "\n"
                  + " Found:\n" + _existingRecord);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e7f802312c4703d155d21ba4391f8a6e", "25e8255dacdfbf43363a639afc1afe7d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the record table is watched; there are no full-text shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "record");
  }

  @Override
  public void clearAllTables() {
    // Must run off the main thread, even though main-thread queries are allowed elsewhere.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deleting inside a transaction removes either every row or none.
      _db.execSQL("DELETE FROM `record`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction ends so freed space is reclaimed.
      // VACUUM is skipped while an outer transaction is still open, because SQLite cannot vacuum
      // inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RecordDao getRecordDao() {
    // Double-checked lazy creation on the volatile field, so every caller shares one DAO.
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new RecordDaoImpl(this);
        }
        return _recordDao;
      }
    }
  }
}
