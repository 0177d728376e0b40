/*
 * Robolectric tests for the firmware helpers. They cover a retry timer driven by the main looper's
 * fake clock, a notification builder, FirmwareInfo parceling, and metadata loading from a zip
 * archive whose assets reach the loader through a wrapped Context.
 */
package app.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** app.firmware: the library-side parts, each through its own calls. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareLibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void repeatTimerRetriesThenReportsExhaustedUntilReset() {
        int[] retries = new int[1];
        int[] exhausted = new int[1];
        // Allows up to 2 retries, each due 100 ms after scheduleNext.
        RepeatTimer timer = new RepeatTimer(2, 100L) {
            @Override public void onRetry() { retries[0]++; }
            @Override public void onRetriesExhausted() { exhausted[0]++; }
        };
        // Both retries are still pending at 99 ms and both fire at 100 ms. A third scheduleNext
        // exceeds the limit of 2, so it calls onRetriesExhausted at once instead of scheduling.
        timer.scheduleNext();
        timer.scheduleNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(0, retries[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, retries[0]);
        timer.scheduleNext();
        assertEquals(1, exhausted[0]);
        // reset clears the count and cancels the retry scheduled between the two resets, so none
        // fires in the next second. A fresh scheduleNext then fires once, bringing retries to 3.
        timer.reset();
        timer.scheduleNext();
        timer.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, retries[0]);
        timer.scheduleNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, retries[0]);
        assertEquals(1, exhausted[0]);
    }

    @Test
    public void notificationFactoryBuildsForTheChannel() {
        StartupHelper.initialize();
        // The built notification carries the channel id it was given.
        Notification n = NotificationFactory.createNotificationBuilder(RuntimeEnvironment.getApplication(), "FOTAChannelId").build();
        assertEquals("FOTAChannelId", n.getChannelId());
    }

    @Test
    public void firmwareInfoParcelsAndRefusesMissingFields() {
        FirmwareInfo info = new FirmwareInfo("103", "FAB1", "firmware/box.hex", "desc");
        Parcel p = Parcel.obtain();
        info.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals(info, FirmwareInfo.CREATOR.createFromParcel(p));
        // A parcel whose second string is null makes createFromParcel throw NullPointerException
        // instead of building a FirmwareInfo with a missing field.
        Parcel broken = Parcel.obtain();
        broken.writeString("103");
        broken.writeString(null);
        broken.setDataPosition(0);
        assertThrows(NullPointerException.class, () -> FirmwareInfo.CREATOR.createFromParcel(broken));
    }

    @Test
    public void firmwareLoaderKeepsEntriesBeforeABadProductAndRethrowsAMissingFile() throws Exception {
        File apk = tmp.newFile("bad.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry sits under assets/, so the AssetManager from withAssets exposes it as
            // firmware/metadata.json.
            zip.putNextEntry(new ZipEntry("assets/firmware/metadata.json"));
            zip.write(("{\"ver\": \"103\", \"path\": \"firmware/x.hex\",\n\"products\": [{\"productId\": \"FAB1\", \"desc\": \"one\"},"
                    + " {\"productId\": \"FAB2\"}, {\"productId\": \"FAB3\", \"desc\": \"three\"}]}").getBytes());
        }
        // FAB2 has no desc, so loading stops there: FAB1 before it is kept and FAB3 after it is
        // lost.
        Map<String, FirmwareInfo> loaded = FirmwareLoader.instance.loadFirmware(withAssets(apk.getPath()), false);
        assertEquals(1, loaded.size());
        assertEquals(new FirmwareInfo("103", "FAB1", "firmware/x.hex", "one"), loaded.get("FAB1"));
        // With the second argument true, a missing file surfaces as FileNotFoundException.
        assertThrows(java.io.FileNotFoundException.class, () -> FirmwareLoader.instance.loadFirmware(withAssets(apk.getPath()), true));
    }

    private static Context withAssets(String apkPath) throws Exception {
        // addAssetPath isn't public API, so reflection reaches it; the wrapper overrides only
        // getAssets and leaves everything else to the application.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apkPath);
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public AssetManager getAssets() { return assets; }
        };
    }
}
