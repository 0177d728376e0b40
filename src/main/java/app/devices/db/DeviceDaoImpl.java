package app.devices.db;

import A.m_2;

import F.f_2;
import F.j_2;
import F.r_2;
import F.u_2;
import F.z_2;

import J.k_2;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Writes and getByAddress run inside a Callable handed to f_2. getAll and getLastBound run
 * directly on the calling thread.
 */
public final class DeviceDaoImpl implements DeviceDao {

    private final r_2 database;
    private final j_2 insertionAdapter;
    private final z_2 deleteAllStatement;
    private final z_2 clearLastBoundStatement;
    private final z_2 setLastBoundStatement;
    private final z_2 updateNameStatement;

    public DeviceDaoImpl(r_2 database) {
        this.database = database;

        insertionAdapter = new j_2(database) {
            @Override
            protected String e() {
                // nullif turns a uniqueId of 0 into NULL, so 0 is stored as NULL while 7 is stored
                // as 7. OR REPLACE overwrites a row that conflicts on a unique column instead of
                // failing.
                return "INSERT OR REPLACE INTO `devices` (`id`,`name`,`address`,`isLastBound`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            protected void i(k_2 statement, Object entity) {
                bind(statement, (Device) entity);
            }

            protected void bind(k_2 statement, Device entity) {
                statement.r(1, entity.getUniqueId());
                if (entity.getName() == null) {
                    statement.G(2);
                } else {
                    statement.p(2, entity.getName());
                }
                if (entity.getAddress() == null) {
                    statement.G(3);
                } else {
                    statement.p(3, entity.getAddress());
                }
                // The flag is stored as 1 or 0. Readers treat any nonzero value as true.
                statement.r(4, entity.isLastBound() ? 1L : 0L);
            }
        };

        deleteAllStatement = new z_2(database) {
            @Override
            public String e() {
                return "DELETE FROM devices";
            }
        };

        clearLastBoundStatement = new z_2(database) {
            @Override
            public String e() {
                // There is no WHERE clause, so the flag is cleared on every row at once.
                return "UPDATE devices SET isLastBound = 0";
            }
        };

        setLastBoundStatement = new z_2(database) {
            @Override
            public String e() {
                return "UPDATE devices SET isLastBound = 1 WHERE address == ?";
            }
        };

        updateNameStatement = new z_2(database) {
            @Override
            public String e() {
                // Every row with the given address gets the new name. When no row matches, nothing
                // changes and the call still completes.
                return "UPDATE devices SET name = ? WHERE address == ?";
            }
        };
    }

    @Override
    public Object insert(Device device, X0.d_2 continuation) {
        return f_2.b(database, true, new Callable() {
            @Override
            public Long call() {
                database.e();
                Long result;
                try {
                    result = insertionAdapter.j(device);
                    // B() is reached only when the insert did not throw. i() runs in the finally
                    // whether it threw or not.
                    database.B();
                } finally {
                    database.i();
                }
                return result;
            }
        }, continuation);
    }

    @Override
    public Object updateName(String address, String name, X0.d_2 continuation) {
        return f_2.b(database, true, new Callable() {
            @Override
            public U0.r_2 call() {
                k_2 statement = updateNameStatement.b();
                if (name == null) {
                    statement.G(1);
                } else {
                    statement.p(1, name);
                }
                if (address == null) {
                    statement.G(2);
                } else {
                    statement.p(2, address);
                }
                U0.r_2 result;
                try {
                    // The statement was taken from b() and bound before the try. The outer finally
                    // passes it to h() only after the inner finally has run i().
                    database.e();
                    try {
                        statement.w();
                        database.B();
                        result = U0.r_2.a;
                    } finally {
                        database.i();
                    }
                } finally {
                    updateNameStatement.h(statement);
                }
                return result;
            }
        }, continuation);
    }

    @Override
    public Object clearLastBound(X0.d_2 continuation) {
        return f_2.b(database, true, new Callable() {
            @Override
            public U0.r_2 call() {
                k_2 statement = clearLastBoundStatement.b();
                U0.r_2 result;
                try {
                    database.e();
                    try {
                        statement.w();
                        database.B();
                        result = U0.r_2.a;
                    } finally {
                        database.i();
                    }
                } finally {
                    clearLastBoundStatement.h(statement);
                }
                return result;
            }
        }, continuation);
    }

    @Override
    public List<Device> getAll() {
        String query = "SELECT * FROM devices ORDER BY id ASC";
        u_2 statement = u_2.c(query, 0);
        database.d();
        Cursor c = H.b_2.c(database, statement, false, null);
        try {
            // Column indexes are resolved once before the loop and reused for every row.
            int cIndex = H.a_2.e(c, "id");
            int cIndex2 = H.a_2.e(c, "name");
            int cIndex3 = H.a_2.e(c, "address");
            int cIndex4 = H.a_2.e(c, "isLastBound");
            // The list starts with the cursor's row count as capacity, so it does not grow while
            // it fills.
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
                // The constructor takes id and address, so both are read first. Name and flag are
                // set on the new object afterwards.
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
            statement.h();
        }
    }

    @Override
    public Device getLastBound() {
        // LIMIT 1 returns a single row even when several rows carry the flag. With no ORDER BY,
        // which of them comes back is not fixed.
        String query = "SELECT * FROM devices WHERE isLastBound == 1 LIMIT 1";
        u_2 statement = u_2.c(query, 0);
        database.d();
        Cursor c = H.b_2.c(database, statement, false, null);
        try {
            int cIndex = H.a_2.e(c, "id");
            int cIndex2 = H.a_2.e(c, "name");
            int cIndex3 = H.a_2.e(c, "address");
            int cIndex4 = H.a_2.e(c, "isLastBound");
            Device cDevice = null;
            // An empty result leaves cDevice null, which is the documented answer when no device
            // is last bound.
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
            statement.h();
        }
    }

    @Override
    public Object getByAddress(String address, X0.d_2 continuation) {
        String query = "SELECT * FROM devices WHERE address == ?";
        u_2 statement = u_2.c(query, 1);
        if (address == null) {
            statement.G(1);
        } else {
            statement.p(1, address);
        }
        CancellationSignal cancellationSignal = H.b_2.a();
        return f_2.a(database, false, cancellationSignal, new Callable() {
            @Override
            public Device call() {
                Cursor c = H.b_2.c(database, statement, false, null);
                try {
                    int cIndex = H.a_2.e(c, "id");
                    int cIndex2 = H.a_2.e(c, "name");
                    int cIndex3 = H.a_2.e(c, "address");
                    int cIndex4 = H.a_2.e(c, "isLastBound");
                    Device cDevice = null;
                    // Only the first matching row is mapped. With no ORDER BY, which one that is
                    // stays unspecified when several rows share an address.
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
                    // statement.h() follows the single read here, unlike observeAll, where it
                    // waits for finalize.
                    statement.h();
                }
            }
        }, continuation);
    }

    @Override
    public m_2 observeAll() {
        String query = "SELECT * FROM devices ORDER BY id ASC";
        u_2 statement = u_2.c(query, 0);
        return database.m().e(new String[]{"devices"}, false, new Callable() {
            @Override
            public List<Device> call() {
                Cursor c = H.b_2.c(database, statement, false, null);
                try {
                    int cIndex = H.a_2.e(c, "id");
                    int cIndex2 = H.a_2.e(c, "name");
                    int cIndex3 = H.a_2.e(c, "address");
                    int cIndex4 = H.a_2.e(c, "isLastBound");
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
            // same statement. statement.h() is left until the Callable itself is finalized.
            @Override
            protected void finalize() {
                statement.h();
            }
        });
    }

    /**
     * Returns the shared immutable empty list. Calling add on it throws
     * UnsupportedOperationException.
     */
    public static List<Class<?>> noDevices() {
        return Collections.emptyList();
    }

}
