/*
 * Builds database files as older schema versions left them and opens them through AppDatabase,
 * checking that the migrations reach version 4 and keep the rows. upgradeFrom writes the old file
 * under a side name, moves it over the app's database file, then opens it; forgetDatabase runs
 * before, so no instance already opened is reused, and again after, so the next call opens the
 * renamed file anew.
 */
package com.ralsalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.ralsalix.app.db.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.devices.db.Device;
import device.protocol.DeviceModel;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * The first schema: every older version starts from it, and versions 2 and 3 add to it.
     */
    private static final String V1 = "CREATE TABLE devices (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, address TEXT NOT NULL, isLastBound INTEGER NOT NULL)";

    /** Writes a database file as the given older version left it, then opens it through the app's database. */
    private List<Device> upgradeFrom(int version, String... moreRows) throws Exception {
        CoreTests.forgetDatabase();
        // Written under a side name first so the SQLiteDatabase opened here never touches the
        // app's own file.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("heats_box-v" + version + ".db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(V1);
        // Version 2 adds the product column, version 3 a unique index on address; version 1 is the
        // bare table.
        if (version == 2) old.execSQL("ALTER TABLE devices ADD COLUMN deviceProductId TEXT NOT NULL DEFAULT 'FAB1'");
        if (version == 3) old.execSQL("CREATE UNIQUE INDEX index_devices_backup_address ON devices (address)");
        old.execSQL("INSERT INTO devices (id, name, address, isLastBound) VALUES (4, 'Kitchen', 'C0:FF:EE:00:00:01', 0)");
        old.execSQL("INSERT INTO devices (id, name, address, isLastBound) VALUES (7, 'Office', 'C0:FF:EE:00:00:02', 1)");
        for (String row : moreRows) old.execSQL(row);
        // The stored user version is what tells Room which migrations to run.
        old.setVersion(version);
        old.close();
        File current = RuntimeEnvironment.getApplication().getDatabasePath("heats_box.db");
        // The current file is removed so the rename has a free target; the rename is asserted
        // because renameTo reports failure only by returning false.
        RuntimeEnvironment.getApplication().deleteDatabase("heats_box.db");
        assertTrue(file.renameTo(current));
        AppDatabase db = AppDatabase.Companion.getDatabase(RuntimeEnvironment.getApplication(), kotlinx.coroutines.GlobalScope.INSTANCE);
        List<Device> devices = db.getDeviceDao().getAll();
        // Reading the version after getAll confirms the open ran the migrations up to 4.
        assertEquals(4, db.getOpenHelper().getReadableDatabase().getVersion());
        CoreTests.forgetDatabase();
        db.close();
        return devices;
    }

    @Test
    public void migrationsKeepRows() throws Exception {
        for (int version = 1; version <= 3; version++) {
            List<Device> devices = upgradeFrom(version);
            assertEquals(2, devices.size());
            // These checks rely on getAll returning the rows in the order Kitchen, Office.
            assertEquals("Kitchen", devices.get(0).getName());
            assertEquals("C0:FF:EE:00:00:02", devices.get(1).getAddress());
            assertTrue(devices.get(1).isLastBound());
            assertEquals(7, devices.get(1).getUniqueId());
            // Stored rows keep no product: they read back as the unknown device's product id.
            assertEquals(new DeviceModel.UnknownDevice().getProductId(), devices.get(1).getProductId());
        }
    }

    @Test
    public void upgradeTo4NumbersUnnamedBoxesAfterTheHighest() throws Exception {
        // With WarmCase 2 already present, the upgrade renames the bare WarmCase row to WarmCase
        // 3, one past the highest number.
        List<Device> devices = upgradeFrom(3,
                "INSERT INTO devices (id, name, address, isLastBound) VALUES (8, 'WarmCase 2', 'C0:FF:EE:00:00:03', 0)",
                "INSERT INTO devices (id, name, address, isLastBound) VALUES (9, 'WarmCase', 'C0:FF:EE:00:00:04', 0)");
        assertTrue(devices.stream().anyMatch(d -> d.getAddress().equals("C0:FF:EE:00:00:04") && d.getName().equals("WarmCase 3")));
    }
}
