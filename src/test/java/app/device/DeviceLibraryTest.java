/*
 * Robolectric tests that call each app.device helper as app code would and check the visible
 * effects. They cover saved locales and resources, formatted text, parcels, click throttling,
 * animations, permission requests, location checks, list polling, notifications and coroutine
 * errors. Work posted to the main looper runs only when idleFor moves its paused clock, so timing
 * is deterministic. Within a test, state carries from step to step, so each assertion depends on
 * the calls before it.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import app.devices.db.Device;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralsalix.app.R;
import com.ralsalix.app.control.ui.DeviceControlActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.JobKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** app.device: each public call works when a caller uses it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every main-looper task due within millis of fake time; idleFor(0) runs only tasks
     * already due.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void localeManagerInitsSetsRefreshesAndNoticesChanges() {
        LocaleManager m = LocaleManager.instance;
        // With the lang preferences cleared there is no saved locale, so initDefaultLocale derives
        // one from the default. es-MX gives the Spanish locale, and Taiwan gives traditional
        // Chinese.
        app.getSharedPreferences("lang", 0).edit().clear().commit();
        Locale.setDefault(new Locale("es", "MX"));
        m.initDefaultLocale(app);
        assertEquals(m.getLocaleSpanish(), m.getSavedLocale(app));
        app.getSharedPreferences("lang", 0).edit().clear().commit();
        Locale.setDefault(Locale.TAIWAN);
        m.initDefaultLocale(app);
        assertEquals(Locale.TRADITIONAL_CHINESE, m.getSavedLocale(app));
        // Once a locale is saved, initDefaultLocale keeps it instead of deriving one from the
        // default.
        m.setLocale(app, Locale.FRENCH);
        m.initDefaultLocale(app);
        assertEquals(Locale.FRENCH, m.getSavedLocale(app));

        Context hebrew = m.setLocale(app, m.getLocaleHebrew());
        assertEquals(m.getLocaleHebrew(), m.getSavedLocale(app));
        assertEquals("הגדרות", hebrew.getString(R.string.settings));
        // refreshLanguage applies the saved Hebrew even after the default is switched to English,
        // and it sets the JVM default to Hebrew too.
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("הגדרות", m.refreshLanguage(app).getString(R.string.settings));
        assertEquals(m.getLocaleHebrew(), Locale.getDefault());
        // applyIfChanged returns true for the application context and false for the context that
        // setLocale already built in Hebrew.
        assertTrue(m.applyIfChanged(app));
        assertFalse(m.applyIfChanged(hebrew));
    }

    @Test
    public void displayUtilsFormatsAndConverts() {
        // 25 °C converts as 25 × 9 / 5 + 32 = 77 °F.
        assertEquals("25℃", DisplayUtils.formatTemperature(25, false));
        assertEquals("77℉", DisplayUtils.formatTemperature(25, true));
        // In 12-hour form, hour 0 reads as 12 AM, hour 12 as 12 PM and hour 14 as 02 PM, with the
        // hour padded to two digits; false gives 24-hour HH:mm.
        assertEquals("12:05 AM", DisplayUtils.formatTime(0, 5, true));
        assertEquals("12:00 PM", DisplayUtils.formatTime(12, 0, true));
        assertEquals("02:30 PM", DisplayUtils.formatTime(14, 30, true));
        assertEquals("09:07", DisplayUtils.formatTime(9, 7, false));
        float density = app.getResources().getDisplayMetrics().density;
        // dpToPx adds 0.5 before truncating: at density 2.625, 10 dp gives 26.25 + 0.5 = 26.75, so
        // 26 px.
        assertEquals((int) (10 * density + 0.5f), DisplayUtils.dpToPx(app, 10f));
    }

    @Test
    public void parcelUtilsCarryADeviceThroughAParcel() {
        Device device = new Device(7L, "Kitchen", "AA:BB:CC:DD:EE:FF", "pid", 3, "1.2", false, true);
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(device, Device.CREATOR.createFromParcel(parcel));
        parcel.setDataPosition(0);
        // Overwriting the start with a null string shows readNonNullString returning "" where the
        // parcel holds null.
        parcel.writeString(null);
        parcel.setDataPosition(0);
        assertEquals("", ParcelUtils.readNonNullString(parcel));
        parcel.recycle();
    }

    @Test
    public void throttledClickListenerDropsClicksInsideTheInterval() throws InterruptedException {
        List<View> clicks = new ArrayList<>();
        ThrottledClickListener listener = new ThrottledClickListener(50L) {
            @Override public void onThrottledClick(View view) { clicks.add(view); }
        };
        View view = new View(app);
        // The second click falls inside the 50 ms interval and is dropped; after the 60 ms sleep
        // the interval has passed, so the next click goes through.
        listener.onClick(view);
        listener.onClick(view);
        assertEquals(1, clicks.size());
        Thread.sleep(60);
        listener.onClick(view);
        assertEquals(2, clicks.size());
    }

    @Test
    public void viewAnimationsFadeInWithGivenOrDefaultTimes() {
        View view = new View(app);
        // With these arguments fadeInWithDefaults uses a 1000 ms duration and a 500 ms offset
        // instead of the passed 10 and 20, while fadeIn applies the values as given.
        ViewAnimations.fadeInWithDefaults(view, 10L, 20L, null, 7, null);
        assertEquals(1000L, view.getAnimation().getDuration());
        assertEquals(500L, view.getAnimation().getStartOffset());
        ViewAnimations.fadeIn(view, 10L, 20L, null);
        assertEquals(10L, view.getAnimation().getDuration());
        assertEquals(20L, view.getAnimation().getStartOffset());
    }

    @Test
    public void permissionUtilsChecksAndRequestsOnlyTheMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only location is granted, so CAMERA is missing. With the last argument false nothing is
        // requested; with true only CAMERA is requested, under code 5. Once both permissions are
        // held, the call returns true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
        assertFalse(PermissionUtils.ensurePermissions(activity, both, 5, false));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(PermissionUtils.ensurePermissions(activity, both, 5, true));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionUtils.ensurePermissions(activity, both, 5, true));
    }

    @Test
    public void locationSettingsReportsGpsOnAndAsksPlayServicesWhenOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS on, the callback gets true at once, without idling the looper.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<Boolean> results = new ArrayList<>();
        LocationSettings.INSTANCE.checkAndResolve(activity, 3, ok -> { results.add(ok); return Unit.INSTANCE; });
        assertEquals(List.of(true), results);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationSettings.INSTANCE.checkAndResolve(activity, 3, ok -> { results.add(ok); return Unit.INSTANCE; });
        // With GPS off, no second result arrives even after idling.
        idleFor(0);
        assertEquals(List.of(true), results);
        // The manifest names the Play services version, which the settings client checks first.
        assertEquals(ConnectionResult.SERVICE_INVALID, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity));
    }

    @Test
    public void itemsFetcherReportsAddedAndStaleItemsUntilClosed() {
        List<String> events = new ArrayList<>();
        ItemsFetcher.ItemsListener listener = new ItemsFetcher.ItemsListener() {
            @Override public void onItemAdded(Object item) { events.add("+" + item); }
            @Override public void onItemRemoved(Object item) { events.add("-" + item); }
        };
        ItemsFetcher fetcher = new ItemsFetcher();
        fetcher.setListener(listener);
        // A and B are selected and committed, so both are reported as added. After polling starts,
        // only B is selected again, so the next poll reports A as removed. At 3000 ms, B, not
        // selected since, is reported as removed too.
        fetcher.select("A");
        fetcher.select("B");
        fetcher.commitPending();
        fetcher.startPolling(true);
        fetcher.select("B");
        idleFor(0);
        assertEquals(List.of("+A", "+B", "-A"), events);
        idleFor(3000);
        assertEquals(List.of("+A", "+B", "-A", "-B"), events);
        // After close the fetcher reports nothing more, even with the listener set again and a new
        // selection over 6000 ms.
        fetcher.close();
        fetcher.setListener(listener);
        fetcher.select("C");
        idleFor(6000);
        assertEquals(4, events.size());
    }

    @Test
    public void notificationHelperShowsAndCancelsTheHeatingNotification() {
        Device device = new Device(7L, "AA:BB:CC:DD:EE:FF");
        NotificationHelper.INSTANCE.showNotification(app, device);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The lookup uses the id the helper posts under. The content intent opens
        // DeviceControlActivity and carries the same device.
        Notification notification = shadowOf(manager).getNotification(64184);
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DeviceControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(device, intent.getParcelableExtra("EXTRA_DEVICE_DATA"));
        NotificationHelper.INSTANCE.cancelNotification(app);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void scopeHolderLogsErrorsToTheCallbackAndCancels() {
        List<Throwable> errors = new ArrayList<>();
        ScopeHolder holder = new ScopeHolder((context, error) -> { errors.add((Throwable) error); return Unit.INSTANCE; });
        IllegalStateException failure = new IllegalStateException("boom");
        // The failing coroutine's exception goes to the callback given to ScopeHolder, and the
        // scope's job stays active: one child's failure doesn't end the scope, but cancel() does.
        BuildersKt.launch(holder.getScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> { throw failure; });
        idleFor(0);
        assertEquals(List.of(failure), errors);
        assertTrue(JobKt.getJob(holder.getScope().getCoroutineContext()).isActive());
        holder.cancel();
        assertTrue(JobKt.getJob(holder.getScope().getCoroutineContext()).isCancelled());
    }
}
