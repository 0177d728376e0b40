/*
 * Shared setup for the core tests, all driven through Robolectric's application and main looper.
 * readyPhone and forgetDatabase bracket each test; store writes a row straight into the app's Room
 * database, and waitFor or idle advance time until background work shows.
 */
package com.ralsalix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.ralsalix.app.db.AppDatabase;

import androidx.lifecycle.ViewModelProvider;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.LunchBox;

/** Shared steps of core's tests: a ready phone, a stored box, waiting for the database threads. */
public final class CoreTests {

    /** Permissions granted and Bluetooth on; the database and bus singletons of earlier tests dropped. */
    public static void readyPhone() throws Exception {
        // Grants the scan, connect and fine-location permissions so the app's checks pass without
        // a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        LunchBox.phoneBluetooth(true);
    }

    /**
     * Robolectric keeps statics between tests: the next application must open its own database and
     * get view models made for it, not for the first application.
     */
    public static void forgetDatabase() throws Exception {
        // Both fields are static; setting them to null through reflection makes the next
        // getDatabase call and view-model factory lookup build fresh objects.
        for (Field field : new Field[]{AppDatabase.class.getDeclaredField("INSTANCE"),
                ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static void store(String address, String name, boolean lastBound) {
        // Raw SQL on the open helper bypasses the DAO; the boolean is stored as 1 or 0 and the id
        // comes from autoincrement.
        AppDatabase.Companion.getDatabase(RuntimeEnvironment.getApplication(), kotlinx.coroutines.GlobalScope.INSTANCE)
                .getOpenHelper().getWritableDatabase()
                .execSQL("INSERT INTO devices (name, address, isLastBound) VALUES (?, ?, ?)", new Object[]{name, address, lastBound ? 1 : 0});
    }

    /** Lets the main looper and Room's executors run until the condition holds (at most ~5 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper 20 ms of fake time and sleeps 20 ms of real time, so
        // Room's executor threads also get to run; 250 rounds give about 5 s each way.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checked once more after the loop so a condition met on the last round still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    public static void idle(long ms) {
        // Advances the main looper's fake clock by ms, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private CoreTests() {
    }
}
