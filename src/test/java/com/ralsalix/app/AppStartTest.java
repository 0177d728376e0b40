/*
 * Starts the app at its splash screen and checks where it goes next: to search by default, nowhere
 * while Bluetooth is off, and straight to control when a stored box is advertising. Each test
 * begins with CoreTests.readyPhone and ends by dropping the database singleton, so the stored row
 * of one test does not leak into the next. The last test registers this instance on the default
 * EventBus to catch the minute tick the app passes on.
 */
package com.ralsalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.ralsalix.app.control.ui.DeviceControlActivity;
import com.ralsalix.app.events.UploadEvent;
import com.ralsalix.app.scanning.SearchActivity;
import com.ralsalix.app.splash.SplashActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.devices.db.Device;
import standin.LunchBox;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        CoreTests.readyPhone();
    }

    @After
    public void tearDown() throws Exception {
        CoreTests.forgetDatabase();
    }

    /**
     * Builds the splash, advances the main looper clock 2500 ms for its timers, and returns the
     * activity it started, or null when it started none.
     */
    private Intent splashLeadsTo() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        CoreTests.idle(2500);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startReachesSearch() {
        assertEquals(SearchActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
    }

    @Test
    public void bluetoothTurnedOnLetsTheSplashGoOn() {
        // With Bluetooth off the splash waits; a STATE_ON broadcast and another 2500 ms let it
        // continue to search.
        LunchBox.phoneBluetooth(false);
        assertNull(splashLeadsTo());
        LunchBox.phoneBluetooth(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        CoreTests.idle(2500);
        assertEquals(SearchActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedHeatingBoxRoutesToControl() {
        // A stored, last-bound row and an advertising box with the same address send the splash to
        // control, and the device extra carries the stored name.
        CoreTests.store("C0:FF:EE:00:00:01", "Kitchen", true);
        new LunchBox("C0:FF:EE:00:00:01").setProduct("FAB1").setState(0x04).advertise();
        Intent next = splashLeadsTo();
        assertEquals(DeviceControlActivity.class.getName(), next.getComponent().getClassName());
        Device device = next.getParcelableExtra("EXTRA_DEVICE_DATA");
        assertEquals("Kitchen", device.getName());
    }

    /**
     * JUnit makes a new instance for each test, so this list starts empty in each.
     */
    private final List<Object> ticks = new ArrayList<>();

    @Subscribe
    public void onTick(UploadEvent.TimeTick tick) {
        ticks.add(tick);
    }

    @Test
    public void minuteTickReachesBus() {
        // Registered only around the broadcast, so exactly one TimeTick must arrive within 10 ms
        // of looper time.
        EventBus.getDefault().register(this);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        CoreTests.idle(10);
        EventBus.getDefault().unregister(this);
        assertEquals(1, ticks.size());
    }
}
