/*
 * Exercises the app's BleWrapper against an emulated box: scanning, connecting, sending text and
 * raw bytes, and losing the link. Both @Subscribe methods append to one list in arrival order,
 * data events as their code and command messages whole, so the tests can compare exact sequences.
 * connect() is the shared start for the link tests; it checks the event sequence of a fresh
 * connection and clears the list before the test's own steps.
 */
package com.ralsalix.app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import app.devices.db.Device;

import com.ralsalix.app.RalsaLix;
import com.ralsalix.app.events.UploadEvent;

import device.protocol.CommandMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LunchBox;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * Advertises with product FAB3 and state 4; the scan test expects these back as the listed
     * name and payload.
     */
    private final LunchBox box = new LunchBox(ADDRESS).setName("Box").setProduct("FAB3").setState(4);
    private final List<Object> events = new ArrayList<>();
    private BleWrapper ble;

    @Subscribe
    public void on(UploadEvent.DataEvent event) {
        events.add(event.getCode());
    }

    @Subscribe
    public void on(CommandMessage message) {
        events.add(message);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        LunchBox.phoneBluetooth(true);
        // Lets the Bluetooth state change settle on the looper before the wrapper is fetched.
        idle(10);
        ble = RalsaLix.getInstance().getBleWrapper();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void aScanListsTheBox() {
        ble.startScan(false);
        box.advertise();
        // A record the parser cannot read is skipped.
        ScanResult junk = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02"),
                ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -70, 0);
        // The unreadable result is fed straight to every scan callback registered with the shadow
        // scanner, bypassing the emulated box.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, junk);
        }
        idle(10);
        List<Device> list = RalsaLix.getInstance().getRepository().getScanList().getValue();
        // Only the box remains: one entry, named WarmCase Life for FAB3 rather than its advertised
        // name, with the state as payload.
        assertEquals(1, list.size());
        assertEquals(ADDRESS, list.get(0).getAddress());
        assertEquals("WarmCase Life", list.get(0).getName());
        assertEquals(4, list.get(0).getPayload());
    }

    private void connect() {
        box.advertise();
        // The control screen asks twice (onCreate, onResume): the second attempt replaces the first.
        assertTrue(ble.connect(ADDRESS));
        assertTrue(ble.connect(ADDRESS));
        idle(200);
        // Even with two connect calls the sequence appears once, in this order, and the link is
        // ready afterwards.
        assertEquals(Arrays.asList(406, 407, 401, 410, 420), events);
        assertTrue(ble.isReady());
        events.clear();
    }

    @Test
    public void aCommandGoesOutAndAnEventComesBack() {
        connect();
        // The text reaches the box unchanged; the first event after sending is 404, and the box's
        // answer comes back as a CommandMessage.
        ble.sendMessage("A0");
        idle(100);
        assertEquals(Arrays.asList("A0"), box.received());
        assertEquals(404, events.get(0));
        assertTrue(events.contains(new CommandMessage('D', 4, "")));
        // A dropped link raises 403 and leaves the wrapper disconnected.
        box.dropLink();
        idle(10);
        assertTrue(events.contains(403));
        assertFalse(ble.isConnected());
    }

    @Test
    public void writesGoTwentyBytesAtATime() {
        connect();
        // 45 bytes go out as writes of 20, 20 and 5, one 404 each.
        ble.sendBytes(new byte[45]);
        idle(100);
        assertEquals(Arrays.asList(404, 404, 404), events);
        // stop closes the link: 403 follows the three writes and the box is no longer linked.
        ble.stop();
        idle(10);
        assertEquals(403, events.get(3));
        assertFalse(box.isLinked());
    }
}
