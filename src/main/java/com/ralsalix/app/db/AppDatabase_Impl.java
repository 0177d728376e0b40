/*
 * Builds the SQLite open helper for this Room database and supplies its DAO, invalidation tracker
 * and clearing logic. On open, RoomOpenHelper drives the delegate. It creates tables in a fresh
 * file; otherwise it checks the stored version against 4 and the stored identity hash against the
 * one passed here, then runs onValidateSchema. getDeviceDao hands out one DeviceDaoImpl per
 * database instance.
 */
package com.ralsalix.app.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.devices.db.DeviceDao;
import app.devices.db.DeviceDaoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database class that Room's builder loads by name: schema 4, one table `devices` as migration
 * 2->3 leaves it, with a unique index on address.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // volatile lets the unsynchronized first check in getDeviceDao see a DAO fully built by
    // another thread.
    private volatile DeviceDao _deviceDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Runs for a new file and again after dropAllTables in a destructive migration; IF
                // NOT EXISTS makes a repeat harmless.
                db.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `isLastBound` INTEGER NOT NULL)");
                // No two rows can share an address; a second insert with the same address
                // conflicts.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_devices_address` ON `devices` (`address`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The single row with id 42 holds the identity hash that later opens compare;
                // INSERT OR REPLACE keeps it to one row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '67bb5013a10beab512c90472388ea26d')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Used when no migration path exists and destructive fallback is allowed;
                // callbacks hear of it after the table is gone.
                db.execSQL("DROP TABLE IF EXISTS `devices`");
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // mDatabase is set first because the invalidation tracker and the callbacks that
                // follow may reach the database through this object.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // Expected shape: every column is NOT NULL, and only id has primary-key position
                // 1, while 0 marks the other columns as outside the key.
                final HashMap<String, TableInfo.Column> _columnsDevices = new HashMap<String, TableInfo.Column>(4);
                _columnsDevices.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevices.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevices.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevices.put("isLastBound", new TableInfo.Column("isLastBound", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDevices = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDevices = new HashSet<TableInfo.Index>(1);
                _indicesDevices.add(new TableInfo.Index("index_devices_address", true, Arrays.asList("address"), Arrays.asList("ASC")));
                final TableInfo _infoDevices = new TableInfo("devices", _columnsDevices, _foreignKeysDevices, _indicesDevices);
                // TableInfo.read takes the live columns, foreign keys and indices from SQLite, so
                // any difference fails the comparison, including a missing unique index.
                final TableInfo _existingDevices = TableInfo.read(db, "devices");
                if (!_infoDevices.equals(_existingDevices)) {
                    // A false result makes the open fail with this message, which shows the
                    // expected and the found table.
                    return new RoomOpenHelper.ValidationResult(false, "devices(app.devices.db.Device).\n"
                            + " Expected:\n" + _infoDevices + "\n"
                            + " Found:\n" + _existingDevices);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "67bb5013a10beab512c90472388ea26d", "67bb5013a10beab512c90472388ea26d");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only devices is tracked, so observers are told after writes to that table.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "devices");
    }

    @Override
    public void clearAllTables() {
        // Fails on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // The delete runs inside the transaction, so all rows go at once. AUTOINCREMENT ids
            // keep counting, because SQLite keeps the highest id in sqlite_sequence.
            _db.execSQL("DELETE FROM `devices`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Being in finally, the checkpoint and VACUUM run even if the delete threw. VACUUM is
            // skipped while an outer transaction is open, because SQLite refuses VACUUM inside a
            // transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Maps each DAO class to the converter classes its implementation needs, so the builder
        // can check that they were supplied.
        _typeConvertersMap.put(DeviceDao.class, DeviceDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations are declared, so upgrades rely on migrations given to the builder or
        // on destructive fallback.
        return new ArrayList<Migration>();
    }

    @Override
    public DeviceDao getDeviceDao() {
        // Double-checked locking: the fast path skips the lock once the DAO exists. The second
        // check inside synchronized stops two threads from each creating one.
        if (_deviceDao != null) {
            return _deviceDao;
        } else {
            synchronized (this) {
                if (_deviceDao == null) {
                    _deviceDao = new DeviceDaoImpl(this);
                }
                return _deviceDao;
            }
        }
    }
}
