package com.ralsalix.app.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import app.devices.db.Device;

import com.ralsalix.app.CoreTests;
import com.ralsalix.app.R;
import com.ralsalix.app.RalsaLix;
import com.ralsalix.app.control.ui.DeviceControlActivity;
import com.ralsalix.app.scanning.SearchActivity;
import com.ralsalix.app.splash.SplashActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import standin.LunchBox;

/** The update screen and the STK500 update against the stand-in box, end to end. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:10";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Product FAB1 at firmware 102 is one step below the 103 the screen offers for FAB1, so the
     * update button is shown.
     */
    private final LunchBox box = new LunchBox(ADDRESS).setProduct("FAB1").setFirmware(102);
    private UpdateActivity activity;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LunchBox.phoneBluetooth(true);
        // advertise registers the box as the GATT connection interceptor for its address, so every
        // later connect to ADDRESS in a test reaches this box.
        box.advertise();
    }

    @Test
    public void updateWritesAndVerifiesEveryPageThenCompletes() throws Exception {
        // As after the control screen, which keeps the link up.
        idle(100);
        RalsaLix.getInstance().getBleWrapper().connect(ADDRESS);
        idle(500);
        assertTrue(RalsaLix.getInstance().getBleWrapper().isReady());
        Set<String> seen = runUpdate("102", "Status: Update completed", null);
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("Status: Writing firmware ")));
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("Status: Verifying firmware ")));
        assertEquals("Current firmware: 103", text(R.id.textViewCurrentFirmware));
        byte[] image = hexImage();
        int pages = (image.length + 31) / 32;
        byte[] expected = Arrays.copyOf(image, pages * 32);
        Arrays.fill(expected, image.length, expected.length, (byte) 0xFF);
        assertArrayEquals(expected, box.readFlash(0, expected.length));
        // The box's bootloader flag clears on the frame that leaves the bootloader or when the
        // link goes, so both must be false once the update ends.
        assertTrue(!box.inBootloader() && !box.isLinked());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The completion is also posted as a notification, whose text is read from the standard
        // android.text extra.
        assertEquals("Update completed", shadowOf(nm).getNotification(64185).extras.getString("android.text"));
    }

    @Test
    public void appStartedDuringAnUpdateOpensTheUpdateScreen() throws Exception {
        CoreTests.store(ADDRESS, "Kitchen box", true);
        // The splash screen is built only once, at the first poll where the service reports an
        // update in progress. After 2.5 s of clock it must have started UpdateActivity for this
        // box.
        runUpdate("102", "Status: Update completed", () -> Robolectric.buildActivity(SplashActivity.class).setup());
        idle(2500);
        Intent next = shadowOf(app).getNextStartedActivity();
        // Called before the assertions, so it runs even when one of them fails.
        CoreTests.forgetDatabase();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ADDRESS, next.getParcelableExtra("EXTRA_DEVICE_DATA", Device.class).getAddress());
    }

    @Test
    public void silentBootloaderEndsInTimeout() throws Exception {
        box.setSilent(true);
        // While silent, the box drops every notification, so the bootloader never answers and the
        // update must end on the timeout status.
        runUpdate("102", "Status: The box does not answer (timeout)", null);
        // After a failed update the button is visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonUpdateFirmware).getVisibility());
    }

    @Test
    public void readBackMismatchEndsInError() throws Exception {
        // With this set, each page read back carries its first byte inverted, so verification
        // fails on the first page.
        box.setCorruptReadBack(true);
        runUpdate("102", "Status: Update failed", null);
        // Even after a failed update the link must be closed.
        assertTrue(!box.isLinked());
    }

    @Test
    public void latestInstalledHidesTheButton() {
        // Installed firmware 103 equals the one offered, so the screen reports the latest firmware
        // and hides the button.
        open(device("FAB1", "103"));
        assertEquals("Firmware 103 for WarmCase Pro: steadier temperature hold.", text(R.id.textViewFirmwareDesc));
        assertEquals("The latest firmware is installed", text(R.id.textViewUpdateStatus));
        // INVISIBLE, not GONE, is what the screen sets here.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonUpdateFirmware).getVisibility());
    }

    @Test
    public void cancelOpensControlAndBackWithoutBoxOpensSearch() {
        open(device("FAB1", "102"));
        // Cancel must start the control screen and finish this one.
        activity.findViewById(R.id.buttonCancelUpload).performClick();
        assertEquals(DeviceControlActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With no Device extra, open() only idles 100 ms, since the available-firmware line is
        // never filled in.
        open(new Intent(app, UpdateActivity.class));
        assertEquals("Current firmware: unknown", text(R.id.textViewCurrentFirmware));
        // Back with no box opens the search screen instead of the control screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goBoxUpdatesThroughTheDfuServiceAndItsNotificationLeadsBack() throws Exception {
        // The product is changed and the box advertises again, so the scan record carries the Go
        // id 84BE.
        box.setProduct("84BE").advertise();
        // A Go box at firmware 20 is offered 21.
        open(device("84BE", "20"));
        assertEquals("Available firmware: 21", text(R.id.textViewAvailableFirmware));
        activity.findViewById(R.id.buttonUpdateFirmware).performClick();
        assertEquals("Status: Preparing the update…", text(R.id.textViewUpdateStatus));
        // Five seconds of clock let the screen prepare the update and start DfuService.
        idle(5000);
        Intent dfu = started(DfuService.class);
        // The DFU start intent must name this box's address.
        assertEquals(ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // Robolectric only records the start; the service then runs the DFU on its own worker thread.
        Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
        await(() -> "Update completed".equals(text(R.id.textViewUpdateStatus)), 60_000);
        assertEquals("Current firmware: 21", text(R.id.textViewCurrentFirmware));
        // The bytes the box activated through Legacy DFU must equal the application entry in the
        // shipped Go zip.
        assertArrayEquals(zipEntry("go_app_21.bin"), box.dfuApplication());

        // Builds the intent a tap on the DFU library's progress notification delivers; the
        // progress value is arbitrary.
        Intent tap = new Intent(app, NotificationActivity.class).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_NAME, "Go box").putExtra(DfuBaseService.EXTRA_PROGRESS, 42);
        Robolectric.buildActivity(NotificationActivity.class, tap).create();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        Device handed = next.getParcelableExtra("EXTRA_DEVICE_DATA", Device.class);
        assertEquals(ADDRESS, handed.getAddress());
        // The handed device must be flagged as a Go box, so the reopened screen takes the DFU
        // path.
        assertTrue(handed.isGoDevice());

        // The library's first notification names no device: the screen opens without one and
        // closes without unbinding what it never bound.
        Robolectric.buildActivity(NotificationActivity.class, tap.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, (String) null)).create();
        next = shadowOf(app).getNextStartedActivity();
        assertFalse(next.hasExtra("EXTRA_DEVICE_DATA"));
        // The count is taken before and compared after destroy, so destroy must add no unbound
        // connection.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        Robolectric.buildActivity(UpdateActivity.class, next).setup().destroy();
        assertEquals(unbound, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Opens the screen for the box, presses update and lets the service run until the status reads
     * {@code end}; {@code whileUpdating}, if any, runs once while the service reports an update.
     */
    private Set<String> runUpdate(String installed, String end, Runnable whileUpdating) throws Exception {
        // A one-element array lets the anonymous connection store the service. The connection is
        // reported through the main looper, which open() runs, so the service is set by the time
        // it is used below.
        UpdateService[] service = new UpdateService[1];
        app.bindService(new Intent(app, UpdateService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((UpdateService.LocalBinder) binder).getService();
            }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // open() waits until the available-firmware line is filled in, so the asserts below see
        // the final text.
        open(device("FAB1", installed));
        assertEquals("Current firmware: " + installed, text(R.id.textViewCurrentFirmware));
        assertEquals("Available firmware: 103", text(R.id.textViewAvailableFirmware));
        activity.findViewById(R.id.buttonUpdateFirmware).performClick();
        // Robolectric only records the service's start to itself; the system would deliver it to the same instance.
        service[0].onStartCommand(started(UpdateService.class), 0, 1);
        Set<String> seen = new LinkedHashSet<>();
        // Holds whileUpdating until the first poll where the service reports an update; it is then
        // cleared, so it runs exactly once.
        Runnable[] pending = {whileUpdating};
        await(() -> {
            if (pending[0] != null && service[0].isUpdating()) {
                pending[0].run();
                pending[0] = null;
            }
            // The wake lock is held until the update ends, however long it waits for the box.
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            if (lock != null && !end.equals(text(R.id.textViewUpdateStatus))) assertTrue(lock.isHeld());
            // Every poll adds the status; the LinkedHashSet keeps each distinct text once, in the
            // order it first appeared.
            seen.add(text(R.id.textViewUpdateStatus));
            return end.equals(text(R.id.textViewUpdateStatus));
        }, 60_000);
        // Once the end status shows, the service must no longer report an update.
        assertTrue(!service[0].isUpdating());
        return seen;
    }

    /** The start (not bind) intent recorded for the service. */
    private Intent started(Class<?> service) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // The bind intent in runUpdate is built without extras, so requiring extras skips it
            // and keeps only a start intent.
            if (intent.getComponent().getClassName().equals(service.getName()) && intent.getExtras() != null) {
                return intent;
            }
        }
        // Fails the test, naming the service that was never started.
        throw new AssertionError(service + " not started");
    }

    private Intent device(String product, String firmware) {
        Device device = new Device(0L, "Kitchen box", ADDRESS, product, 0, firmware, true, false);
        // Every screen opened through this helper gets the same box with a chosen product and
        // installed firmware.
        return new Intent(app, UpdateActivity.class).putExtra("EXTRA_DEVICE_DATA", device).putExtra("EXTRA_HAS_FIRMWARE", true);
    }

    private void open(Intent intent) {
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        activity = controller.get();
        if (intent.hasExtra("EXTRA_DEVICE_DATA")) {
            // Waits up to 5 s of clock until the available-firmware line no longer ends in "...",
            // i.e. the screen has filled it in.
            await(() -> !text(R.id.textViewAvailableFirmware).endsWith("..."), 5_000);
        } else {
            idle(100);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the Robolectric clock run in 20 ms steps (and background threads 5 ms of real time each) until done. */
    private static void await(BooleanSupplier done, long maxMillis) {
        // Each step moves the clock 20 ms and sleeps 5 ms. With maxMillis 60000 that is at most
        // 3000 steps, about 15 s of real sleep.
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 20) {
            idle(20);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked again after the last step, so it may also be met on the final
        // idle.
        assertTrue("condition not reached in " + maxMillis + " ms", done.getAsBoolean());
    }

    private byte[] zipEntry(String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("firmware/go_firmware.zip"))) {
            // Skips entries until the named one; if it is missing, getNextEntry returns null and
            // this throws a NullPointerException.
            while (!zip.getNextEntry().getName().equals(name)) { }
            return zip.readAllBytes();
        }
    }

    /** The bytes of the shipped HEX image's data records (its first record is an address record), in file order. */
    private byte[] hexImage() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(app.getAssets().open("firmware/box_fw_103.hex")))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // In an Intel HEX line ":LLAAAATT...", characters 1–2 give the byte count and 7–8
                // the record type, and the data starts at character 9. Only type 00 (data) records
                // count; for example, ":10..." with type 00 adds 16 bytes. Addresses and checksums
                // are not read, so the result assumes the data records follow one another without
                // gaps.
                int count = "00".equals(line.substring(7, 9)) ? Integer.parseInt(line.substring(1, 3), 16) : 0;
                for (int i = 0; i < count; i++) {
                    out.write(Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16));
                }
            }
        }
        return out.toByteArray();
    }
}
