/*
 * A Room database over the Device entity at schema version 4, shared as one instance per process
 * through getDatabase. getDatabase uses double-checked locking on a volatile INSTANCE and builds
 * the database with migrations 1→2, 2→3 and 3→4. Any version step without a registered path is
 * handled by fallbackToDestructiveMigration, which drops and recreates the tables. Main-thread
 * queries are allowed, and a callback tied to the caller's scope is registered on each open.
 */
package com.ralsalix.app.db

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.devices.db.Device
import app.devices.db.DeviceDao
import device.protocol.DeviceModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The version must equal the end version of the last migration registered below, or Room cannot
 * find a path for existing databases.
 */
@Database(
    entities = [Device::class],
    version = 4
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getDeviceDao(): DeviceDao

    companion object {

        private class ScopeCallback(private val scope: CoroutineScope) : RoomDatabase.Callback() {

            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                INSTANCE?.let {
                    scope.launch(Dispatchers.IO) {
                    }
                }
            }
        }

        @Volatile
        private var INSTANCE: AppDatabase? = null

        private fun migration1to2(): Migration {

            return object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // SQLite needs a default for an ADD COLUMN with NOT NULL, so existing rows get
                    // the UnknownDevice productId.
                    db.execSQL("ALTER TABLE devices ADD COLUMN deviceProductId TEXT NOT NULL DEFAULT '${DeviceModel.UnknownDevice().productId}'")
                }
            }
        }

        private fun migration2to3(): Migration {

            val tableName = "devices"
            val backupTableName = "${tableName}_backup"

            return object : Migration(2, 3) {
                override fun migrate(db: SupportSQLiteDatabase) {

                    // The table is rebuilt by copy rather than altered in place. The new table
                    // keeps only id, name, address and isLastBound, so the deviceProductId column
                    // added in 1→2 is dropped here.
                    db.execSQL("CREATE TABLE $backupTableName (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, address TEXT NOT NULL, isLastBound INTEGER NOT NULL)")
                    // Because address is unique here, copying rows that share an address would
                    // make the INSERT fail and abort the migration.
                    db.execSQL("CREATE UNIQUE INDEX index_${backupTableName}_address ON $backupTableName  (address)")
                    db.execSQL("INSERT INTO $backupTableName (id, name, address, isLastBound) SELECT id, name, address, isLastBound FROM $tableName")
                    db.execSQL("DROP TABLE $tableName")
                    db.execSQL("ALTER TABLE $backupTableName RENAME TO $tableName")
                }
            }
        }

        private fun migration3to4(): Migration {

            return object : Migration(3, 4) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    try {
                        // GLOB matches names containing the unknown-device name followed by a
                        // space and a digit. DESC with LIMIT 1 picks the string that sorts
                        // highest, not the highest number.
                        val cursor = db.query("SELECT name FROM devices WHERE name GLOB '*${DeviceModel.UnknownDevice().deviceName} [0-9]*' ORDER BY name DESC LIMIT 1")
                        var unknownNumber = 0
                        cursor.use {
                            // When nothing matches, moveToFirst returns false and getString
                            // throws. The catch below logs it, and the UPDATE is never run.
                            cursor.moveToFirst()
                            val columnIndex = cursor.getColumnIndex("name")
                            val databaseName = cursor.getString(columnIndex)
                            // Only the last character is read: "<name> 3" gives 4, and "<name> 12"
                            // gives 3.
                            val number = databaseName[databaseName.length -1]
                            if (number.isDigit()) {
                                unknownNumber = Character.getNumericValue(number) + 1
                            }
                        }
                        // Every device named exactly the bare unknown name is renamed to "<name>
                        // N". When unknownNumber is 0, the name is written back unchanged.
                        db.execSQL("UPDATE devices SET name = '${if (unknownNumber > 0) DeviceModel.UnknownDevice().deviceName + " " + unknownNumber else DeviceModel.UnknownDevice().deviceName}' WHERE name = '${DeviceModel.UnknownDevice().deviceName}'")
                    } catch (e: Exception) {
                        // The error is swallowed, so the migration still finishes and the schema
                        // version still advances.
                        Log.e("AppDatabase", "migration3 error!", e)
                    }
                }
            }

        }

        fun getDatabase(context: Context, scope: CoroutineScope): AppDatabase {
            INSTANCE?.let {
                return it
            }

            return synchronized(AppDatabase::class) {
                // A second check inside the lock stops two threads that both missed the fast path
                // from each building a database.
                INSTANCE?.let { return it }
                val instance =
                    Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "heats_box.db"
                    )
                        .addCallback(ScopeCallback(scope))
                        // The repository reads the list and the last-bound device on the main thread.
                        .allowMainThreadQueries()
                        .fallbackToDestructiveMigration()
                        .addMigrations(migration1to2())
                        .addMigrations(migration2to3())
                        .addMigrations(migration3to4())
                        .build()

                // INSTANCE is published only after build() returns, so readers never see a
                // half-built instance.
                INSTANCE = instance
                instance
            }
        }
    }
}
