/*
 * Room database with the documents and position_state tables, exposing one DAO for each. `open`
 * builds either a file-backed or an in-memory instance, turns on write-ahead logging and adds an
 * open callback that sets full synchronous mode before the database is used.
 */
package io.github.lanleno.reader.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Opens in WAL mode and sets `synchronous = FULL` on every open so committed
 * writes survive a crash.
 */
@Database(
    entities = [PositionEntity::class, DocumentEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun positions(): PositionDao
    abstract fun documents(): DocumentDao

    companion object {
        /**
         * @param name the database file name; `null` opens an in-memory database (tests).
         */
        fun open(context: Context, name: String? = "reader.db"): AppDatabase =
            (if (name == null) {
                // A null name gives an in-memory database, whose contents are lost once it is
                // closed.
                Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java)
            } else {
                Room.databaseBuilder(context, AppDatabase::class.java, name)
            })
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .addCallback(object : RoomDatabase.Callback() {
                    override fun onOpen(db: SupportSQLiteDatabase) {
                        db.query("PRAGMA synchronous = FULL").close()
                    }
                })
                .build()
    }
}
