/*
 * Stores and reads Device rows in the devices table of a Room database. The constructor builds one
 * insertion adapter and four reusable SQL statements on the given RoomDatabase. updateName and
 * clearLastBound acquire a statement, bind it, run it in a transaction and release it. Reads map
 * each cursor row to a Device by building it from id and address and then setting name and the
 * last-bound flag. observeAll wraps the ordered query in LiveData from the invalidation tracker,
 * so it re-runs when the devices table changes.
 */
package app.devices.db;

import androidx.lifecycle.LiveData;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Writes and getByAddress run inside a Callable handed to CoroutinesRoom. getAll and getLastBound run
 * directly on the calling thread.
 */
public final class DeviceDaoImpl implements DeviceDao {

    /**
     * Every statement, query and transaction below goes through this database, which is given once
     * at construction.
     */
    private final RoomDatabase database;
    /**
     * Turns one Device into one INSERT OR REPLACE row; only insert uses it.
     */
    private final EntityInsertionAdapter insertionAdapter;
    /**
     * Each SharedSQLiteStatement hands out a statement for its createQuery SQL through acquire(),
     * and that statement is given back with release(), as updateName and clearLastBound do in
     * their outer finally.
     */
    private final SharedSQLiteStatement deleteAllStatement;
    private final SharedSQLiteStatement clearLastBoundStatement;
    private final SharedSQLiteStatement setLastBoundStatement;
    private final SharedSQLiteStatement updateNameStatement;

    public DeviceDaoImpl(RoomDatabase database) {
        this.database = database;

        insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns a uniqueId of 0 into NULL, so the id column gets NULL rather
                // than 0; any other id, say 5, is written as 5. OR REPLACE makes a row that
                // conflicts on a unique constraint be replaced instead of failing the insert.
                return "INSERT OR REPLACE INTO `devices` (`id`,`name`,`address`,`isLastBound`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object entity) {
                // Room calls this untyped overload; the cast sends the call to the Device overload
                // below, so an entity that is not a Device fails with ClassCastException.
                bind(statement, (Device) entity);
            }

            protected void bind(SupportSQLiteStatement statement, Device entity) {
                // Bind indexes follow the column list in createQuery: 1 id, 2 name, 3 address, 4
                // isLastBound. A null name or address is bound as SQL NULL.
                statement.bindLong(1, entity.getUniqueId());
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getName());
                }
                if (entity.getAddress() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getAddress());
                }
                // The reads turn the stored value back with getInt(...) != 0, so true is written
                // as 1 and read back as true.
                statement.bindLong(4, entity.isLastBound() ? 1L : 0L);
            }
        };

        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM devices";
            }
        };

        clearLastBoundStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE devices SET isLastBound = 0";
            }
        };

        setLastBoundStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // A bound NULL address never matches, because a comparison with NULL is not true
                // in SQL.
                return "UPDATE devices SET isLastBound = 1 WHERE address == ?";
            }
        };

        updateNameStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE devices SET name = ? WHERE address == ?";
            }
        };
    }

    @Override
    public Object insert(Device device, Continuation continuation) {
        return CoroutinesRoom.execute(database, true, new Callable() {
            @Override
            public Long call() {
                database.beginTransaction();
                Long result;
                try {
                    // insertAndReturnId gives the SQLite row id of the written row, boxed as the
                    // Long that the coroutine resumes with.
                    result = insertionAdapter.insertAndReturnId(device);
                    // setTransactionSuccessful() is reached only when the insert did not throw. endTransaction() runs in the finally
                    // whether it threw or not.
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return result;
            }
        }, continuation);
    }

    @Override
    public Object updateName(String address, String name, Continuation continuation) {
        return CoroutinesRoom.execute(database, true, new Callable() {
            @Override
            public Unit call() {
                // Bind order matches the SQL: parameter 1 is the new name and parameter 2 the
                // address to match. A null name stores NULL, and a null address matches no row, so
                // nothing changes.
                SupportSQLiteStatement statement = updateNameStatement.acquire();
                if (name == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, name);
                }
                if (address == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, address);
                }
                Unit result;
                try {
                    // The statement was taken from acquire() and bound before the try. The outer finally
                    // passes it to release() only after the inner finally has run endTransaction().
                    database.beginTransaction();
                    try {
                        // The count of changed rows is dropped, so the call resumes with Unit
                        // whether zero rows or many matched.
                        statement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        result = Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    updateNameStatement.release(statement);
                }
                return result;
            }
        }, continuation);
    }

    @Override
    public Object clearLastBound(Continuation continuation) {
        return CoroutinesRoom.execute(database, true, new Callable() {
            @Override
            public Unit call() {
                // Nothing is bound: the SQL clears the flag on every row, so getLastBound returns
                // null until a row is flagged again.
                SupportSQLiteStatement statement = clearLastBoundStatement.acquire();
                Unit result;
                try {
                    database.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        result = Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    clearLastBoundStatement.release(statement);
                }
                return result;
            }
        }, continuation);
    }

    @Override
    public List<Device> getAll() {
        String query = "SELECT * FROM devices ORDER BY id ASC";
        // The argument count 0 matches the query, which has no placeholders; release() in the
        // finally hands the query back.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query, 0);
        // Room's check that this blocking read on the current thread is not made inside a
        // suspending transaction.
        database.assertNotSuspendingTransaction();
        Cursor c = DBUtil.query(database, statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop, so the column order of
            // SELECT * does not matter; a missing column throws.
            int cIndex = CursorUtil.getColumnIndexOrThrow(c, "id");
            int cIndex2 = CursorUtil.getColumnIndexOrThrow(c, "name");
            int cIndex3 = CursorUtil.getColumnIndexOrThrow(c, "address");
            int cIndex4 = CursorUtil.getColumnIndexOrThrow(c, "isLastBound");
            // Sized to the row count; an empty table gives an empty list, never null.
            ArrayList<Device> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                long cId;
                cId = c.getLong(cIndex);
                String cAddress;
                if (c.isNull(cIndex3)) {
                    cAddress = null;
                } else {
                    cAddress = c.getString(cIndex3);
                }
                // id and address go through the constructor; name and the flag are set afterwards.
                Device cDevice = new Device(cId, cAddress);
                String cName;
                if (c.isNull(cIndex2)) {
                    cName = null;
                } else {
                    cName = c.getString(cIndex2);
                }
                cDevice.setName(cName);
                cDevice.setLastBound(((c.getInt(cIndex4)) != 0));
                result.add(cDevice);
            }
            return result;
        } finally {
            // Runs on success or exception, so the cursor is closed and the query released even if
            // mapping a row throws.
            c.close();
            statement.release();
        }
    }

    @Override
    public Device getLastBound() {
        // LIMIT 1 with no ORDER BY: if several rows are flagged, whichever row SQLite yields first
        // is returned.
        String query = "SELECT * FROM devices WHERE isLastBound == 1 LIMIT 1";
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query, 0);
        database.assertNotSuspendingTransaction();
        Cursor c = DBUtil.query(database, statement, false, null);
        try {
            int cIndex = CursorUtil.getColumnIndexOrThrow(c, "id");
            int cIndex2 = CursorUtil.getColumnIndexOrThrow(c, "name");
            int cIndex3 = CursorUtil.getColumnIndexOrThrow(c, "address");
            int cIndex4 = CursorUtil.getColumnIndexOrThrow(c, "isLastBound");
            Device cDevice = null;
            // With no flagged row, cDevice stays null and is returned that way.
            if (c.moveToFirst()) {
                long cId;
                cId = c.getLong(cIndex);
                String cAddress;
                if (c.isNull(cIndex3)) {
                    cAddress = null;
                } else {
                    cAddress = c.getString(cIndex3);
                }
                cDevice = new Device(cId, cAddress);
                String cName;
                if (c.isNull(cIndex2)) {
                    cName = null;
                } else {
                    cName = c.getString(cIndex2);
                }
                cDevice.setName(cName);
                cDevice.setLastBound(((c.getInt(cIndex4)) != 0));
            }
            return cDevice;
        } finally {
            c.close();
            statement.release();
        }
    }

    @Override
    public Object getByAddress(String address, Continuation continuation) {
        String query = "SELECT * FROM devices WHERE address == ?";
        // The query is acquired and bound on the calling thread, before the Callable runs, with
        // one argument for its single placeholder. A null address binds NULL, which matches no
        // row, so the result is null.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query, 1);
        if (address == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, address);
        }
        // The signal goes to CoroutinesRoom.execute so the running query can be cancelled with the
        // coroutine; false runs the read outside a transaction.
        CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, false, cancellationSignal, new Callable() {
            @Override
            public Device call() {
                Cursor c = DBUtil.query(database, statement, false, null);
                try {
                    int cIndex = CursorUtil.getColumnIndexOrThrow(c, "id");
                    int cIndex2 = CursorUtil.getColumnIndexOrThrow(c, "name");
                    int cIndex3 = CursorUtil.getColumnIndexOrThrow(c, "address");
                    int cIndex4 = CursorUtil.getColumnIndexOrThrow(c, "isLastBound");
                    Device cDevice = null;
                    // The query has no LIMIT, so if several rows share the address only the first
                    // is mapped; no match returns null.
                    if (c.moveToFirst()) {
                        long cId;
                        cId = c.getLong(cIndex);
                        String cAddress;
                        if (c.isNull(cIndex3)) {
                            cAddress = null;
                        } else {
                            cAddress = c.getString(cIndex3);
                        }
                        cDevice = new Device(cId, cAddress);
                        String cName;
                        if (c.isNull(cIndex2)) {
                            cName = null;
                        } else {
                            cName = c.getString(cIndex2);
                        }
                        cDevice.setName(cName);
                        cDevice.setLastBound(((c.getInt(cIndex4)) != 0));
                    }
                    return cDevice;
                } finally {
                    c.close();
                    // release() follows the single read here, unlike observeAll, where it
                    // waits for finalize.
                    statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public LiveData observeAll() {
        String query = "SELECT * FROM devices ORDER BY id ASC";
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query, 0);
        // The tracker watches the devices table, and each change re-runs call() and posts a new
        // list; false means the query runs outside a transaction.
        return database.getInvalidationTracker().createLiveData(new String[]{"devices"}, false, new Callable() {
            @Override
            public List<Device> call() {
                Cursor c = DBUtil.query(database, statement, false, null);
                try {
                    int cIndex = CursorUtil.getColumnIndexOrThrow(c, "id");
                    int cIndex2 = CursorUtil.getColumnIndexOrThrow(c, "name");
                    int cIndex3 = CursorUtil.getColumnIndexOrThrow(c, "address");
                    int cIndex4 = CursorUtil.getColumnIndexOrThrow(c, "isLastBound");
                    ArrayList<Device> result = new ArrayList<>(c.getCount());
                    while (c.moveToNext()) {
                        long cId;
                        cId = c.getLong(cIndex);
                        String cAddress = null;
                        if (c.isNull(cIndex3)) {
                            cAddress = null;
                        } else {
                            cAddress = c.getString(cIndex3);
                        }
                        Device cDevice = new Device(cId, cAddress);
                        String cName;
                        if (c.isNull(cIndex2)) {
                            cName = null;
                        } else {
                            cName = c.getString(cIndex2);
                        }

                        cDevice.setName(cName);
                        cDevice.setLastBound(((c.getInt(cIndex4)) != 0));
                        result.add(cDevice);
                    }
                    return result;
                } finally {
                    c.close();
                }
            }

            // Only the cursor is closed inside call(), so this Callable can run repeatedly on the
            // same statement. release() is left until the Callable itself is finalized.
            @Override
            protected void finalize() {
                statement.release();
            }
        });
    }

    /**
     * Returns an empty list: this DAO declares no type converter classes.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

}
