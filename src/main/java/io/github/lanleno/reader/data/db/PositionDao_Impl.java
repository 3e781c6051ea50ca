/*
 * Keeps one reading position per document in the reading_positions table of a Room database and
 * reads it back. put writes a PositionEntity inside a transaction, trying an insert first and
 * falling back to an update keyed on documentId. get and observe look up a single row by
 * documentId: get once as a suspending call, observe as a Flow that runs again whenever the table
 * changes. pending collects every row whose pendingSync flag is set, and maxHlc reports the
 * largest hlc stored. Every read maps cursor columns to PositionEntity by name and turns the 0/1
 * pendingSync integer back into a boolean, and every method shares the single __db and the adapter
 * built in the constructor.
 */
package io.github.lanleno.reader.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PositionDao_Impl implements PositionDao {
  // Database that every query and transaction in this class runs against; it is passed in, and
  // this class never closes it.
  private final RoomDatabase __db;

  // Joins an insert statement and an update statement; upsert tries the insert first and, when the
  // insert fails on a unique constraint, runs the update for the same entity.
  private final EntityUpsertionAdapter<PositionEntity> __upsertionAdapterOfPositionEntity;

  public PositionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertionAdapterOfPositionEntity = new EntityUpsertionAdapter<PositionEntity>(new EntityInsertionAdapter<PositionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here must match the bind indices 1 to 10 in bind below, or values would
        // land in the wrong columns.
        return "INSERT INTO `reading_positions` (`documentId`,`pageIndex`,`pageOffset`,`horizontalOffset`,`zoom`,`pageCount`,`hlc`,`deviceId`,`schemaVersion`,`pendingSync`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PositionEntity entity) {
        statement.bindString(1, entity.getDocumentId());
        statement.bindLong(2, entity.getPageIndex());
        statement.bindDouble(3, entity.getPageOffset());
        statement.bindDouble(4, entity.getHorizontalOffset());
        statement.bindDouble(5, entity.getZoom());
        statement.bindLong(6, entity.getPageCount());
        statement.bindLong(7, entity.getHlc());
        statement.bindString(8, entity.getDeviceId());
        statement.bindLong(9, entity.getSchemaVersion());
        // The boolean is stored as the integer 1 or 0, which is what the pendingSync = 1 filter in
        // pending matches and what the readers turn back with != 0.
        final int _tmp = entity.getPendingSync() ? 1 : 0;
        statement.bindLong(10, _tmp);
      }
    }, new EntityDeletionOrUpdateAdapter<PositionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Rewrites every column of the row whose documentId matches the last placeholder;
        // documentId is also set, to the same value it is matched on.
        return "UPDATE `reading_positions` SET `documentId` = ?,`pageIndex` = ?,`pageOffset` = ?,`horizontalOffset` = ?,`zoom` = ?,`pageCount` = ?,`hlc` = ?,`deviceId` = ?,`schemaVersion` = ?,`pendingSync` = ? WHERE `documentId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PositionEntity entity) {
        statement.bindString(1, entity.getDocumentId());
        statement.bindLong(2, entity.getPageIndex());
        statement.bindDouble(3, entity.getPageOffset());
        statement.bindDouble(4, entity.getHorizontalOffset());
        statement.bindDouble(5, entity.getZoom());
        statement.bindLong(6, entity.getPageCount());
        statement.bindLong(7, entity.getHlc());
        statement.bindString(8, entity.getDeviceId());
        statement.bindLong(9, entity.getSchemaVersion());
        final int _tmp = entity.getPendingSync() ? 1 : 0;
        statement.bindLong(10, _tmp);
        // Slot 11 is the WHERE key and gets the same documentId as slot 1, so an update only ever
        // rewrites the row for that document and never moves it to another key.
        statement.bindString(11, entity.getDocumentId());
      }
    });
  }

  // Suspends until the upsert has committed, then completes with Unit.
  @Override
  public Object put(final PositionEntity entity, final Continuation<? super Unit> $completion) {
    // The true flag makes Room run the callable in its transaction context instead of as a plain
    // read.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The explicit transaction makes the failed insert and the fallback update commit or roll
        // back as one unit.
        __db.beginTransaction();
        try {
          __upsertionAdapterOfPositionEntity.upsert(entity);
          // Without this mark, endTransaction in the finally block would roll back the write; if
          // upsert throws, the mark is never set and nothing is kept.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Resolves to the stored position for documentId, or to null when that document has no row.
  @Override
  public Object get(final String documentId,
      final Continuation<? super PositionEntity> $completion) {
    final String _sql = "SELECT * FROM reading_positions WHERE documentId = ?";
    // The statement comes from a shared pool with room for one bind argument, and it must be
    // released after use, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, documentId);
    // The signal lets a cancelled coroutine abort the query while it is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PositionEntity>() {
      @Override
      @Nullable
      public PositionEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name rather than by position, and a missing column throws at
          // once instead of reading the wrong field.
          final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
          final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
          final int _cursorIndexOfPageOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "pageOffset");
          final int _cursorIndexOfHorizontalOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalOffset");
          final int _cursorIndexOfZoom = CursorUtil.getColumnIndexOrThrow(_cursor, "zoom");
          final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "pageCount");
          final int _cursorIndexOfHlc = CursorUtil.getColumnIndexOrThrow(_cursor, "hlc");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfPendingSync = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSync");
          final PositionEntity _result;
          // moveToFirst is false on an empty result, which is how a missing document becomes a
          // null result; only the first row is ever read.
          if (_cursor.moveToFirst()) {
            final String _tmpDocumentId;
            _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
            final int _tmpPageIndex;
            _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
            final float _tmpPageOffset;
            _tmpPageOffset = _cursor.getFloat(_cursorIndexOfPageOffset);
            final float _tmpHorizontalOffset;
            _tmpHorizontalOffset = _cursor.getFloat(_cursorIndexOfHorizontalOffset);
            final float _tmpZoom;
            _tmpZoom = _cursor.getFloat(_cursorIndexOfZoom);
            final int _tmpPageCount;
            _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
            final long _tmpHlc;
            _tmpHlc = _cursor.getLong(_cursorIndexOfHlc);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final boolean _tmpPendingSync;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPendingSync);
            // Any non-zero value counts as true, so a stored 2 would also read as pending.
            _tmpPendingSync = _tmp != 0;
            _result = new PositionEntity(_tmpDocumentId,_tmpPageIndex,_tmpPageOffset,_tmpHorizontalOffset,_tmpZoom,_tmpPageCount,_tmpHlc,_tmpDeviceId,_tmpSchemaVersion,_tmpPendingSync);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the statement in finally returns both resources even
          // when mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that queries the row for documentId on collection and again after each change
  // to reading_positions, emitting null while the row is absent.
  @Override
  public Flow<PositionEntity> observe(final String documentId) {
    final String _sql = "SELECT * FROM reading_positions WHERE documentId = ?";
    // This one statement is reused on every run of the Flow, so call must not release it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, documentId);
    // The table list tells Room which invalidations should trigger another query; a write to any
    // row of reading_positions causes a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"reading_positions"}, new Callable<PositionEntity>() {
      @Override
      @Nullable
      public PositionEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
          final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
          final int _cursorIndexOfPageOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "pageOffset");
          final int _cursorIndexOfHorizontalOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalOffset");
          final int _cursorIndexOfZoom = CursorUtil.getColumnIndexOrThrow(_cursor, "zoom");
          final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "pageCount");
          final int _cursorIndexOfHlc = CursorUtil.getColumnIndexOrThrow(_cursor, "hlc");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfPendingSync = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSync");
          final PositionEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpDocumentId;
            _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
            final int _tmpPageIndex;
            _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
            final float _tmpPageOffset;
            _tmpPageOffset = _cursor.getFloat(_cursorIndexOfPageOffset);
            final float _tmpHorizontalOffset;
            _tmpHorizontalOffset = _cursor.getFloat(_cursorIndexOfHorizontalOffset);
            final float _tmpZoom;
            _tmpZoom = _cursor.getFloat(_cursorIndexOfZoom);
            final int _tmpPageCount;
            _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
            final long _tmpHlc;
            _tmpHlc = _cursor.getLong(_cursorIndexOfHlc);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final boolean _tmpPendingSync;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPendingSync);
            _tmpPendingSync = _tmp != 0;
            _result = new PositionEntity(_tmpDocumentId,_tmpPageIndex,_tmpPageOffset,_tmpHorizontalOffset,_tmpZoom,_tmpPageCount,_tmpHlc,_tmpDeviceId,_tmpSchemaVersion,_tmpPendingSync);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement stays bound for the next run.
          _cursor.close();
        }
      }

      // The pooled statement is returned only when this callable is garbage collected, because no
      // single run of the Flow is known to be the last.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Resolves to every position still flagged for sync, in the order SQLite returns them.
  @Override
  public Object pending(final Continuation<? super List<PositionEntity>> $completion) {
    final String _sql = "SELECT * FROM reading_positions WHERE pendingSync = 1";
    // No placeholders are used, so the statement is acquired with zero bind arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PositionEntity>>() {
      @Override
      @NonNull
      public List<PositionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
          final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
          final int _cursorIndexOfPageOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "pageOffset");
          final int _cursorIndexOfHorizontalOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalOffset");
          final int _cursorIndexOfZoom = CursorUtil.getColumnIndexOrThrow(_cursor, "zoom");
          final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "pageCount");
          final int _cursorIndexOfHlc = CursorUtil.getColumnIndexOrThrow(_cursor, "hlc");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfPendingSync = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSync");
          // The list is presized to the row count; with no flagged rows it stays empty and is
          // never null.
          final List<PositionEntity> _result = new ArrayList<PositionEntity>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row once and stops
          // after the last.
          while (_cursor.moveToNext()) {
            final PositionEntity _item;
            final String _tmpDocumentId;
            _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
            final int _tmpPageIndex;
            _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
            final float _tmpPageOffset;
            _tmpPageOffset = _cursor.getFloat(_cursorIndexOfPageOffset);
            final float _tmpHorizontalOffset;
            _tmpHorizontalOffset = _cursor.getFloat(_cursorIndexOfHorizontalOffset);
            final float _tmpZoom;
            _tmpZoom = _cursor.getFloat(_cursorIndexOfZoom);
            final int _tmpPageCount;
            _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
            final long _tmpHlc;
            _tmpHlc = _cursor.getLong(_cursorIndexOfHlc);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final boolean _tmpPendingSync;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPendingSync);
            _tmpPendingSync = _tmp != 0;
            _item = new PositionEntity(_tmpDocumentId,_tmpPageIndex,_tmpPageOffset,_tmpHorizontalOffset,_tmpZoom,_tmpPageCount,_tmpHlc,_tmpDeviceId,_tmpSchemaVersion,_tmpPendingSync);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resolves to the largest hlc in the table, or 0 when the table is empty.
  @Override
  public Object maxHlc(final Continuation<? super Long> $completion) {
    // COALESCE turns the NULL that MAX gives on an empty table into 0, so stored hlc values 5 and
    // 9 give 9, and no rows give 0.
    final String _sql = "SELECT COALESCE(MAX(hlc), 0) FROM reading_positions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // An aggregate query always yields one row, so the 0L branch only covers a cursor that
          // unexpectedly has none.
          if (_cursor.moveToFirst()) {
            final long _tmp;
            // Index 0 is the only column the aggregate produces, so no lookup by name is needed.
            _tmp = _cursor.getLong(0);
            _result = _tmp;
          } else {
            _result = 0L;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Every column is a string or a primitive that SQLite binds directly, so no type converters are
  // required.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
