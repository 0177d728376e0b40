/*
 * Drives the device control screen against an emulated box advertising product FAB1: starting
 * heating at once or on a timer, stopping it, reactions to the box's own notifications, back
 * handling, the minutes and time pickers, the countdown ring and losing the link. setUp opens
 * DeviceControlActivity with a Device in the EXTRA_DEVICE_DATA extra and gives it 1500 ms of
 * looper time to connect, so each test starts on the WarmingFragment. click idles 600 ms after
 * each tap so fragment changes and outgoing commands have happened before checks; box.received()
 * holds every command string the box got, in order.
 */
package com.ralsalix.app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.ralsalix.app.CoreTests;
import com.ralsalix.app.R;
import com.ralsalix.app.control.ui.DeviceControlActivity;
import com.ralsalix.app.control.ui.coutndown.CircleCountDownBar;
import com.ralsalix.app.control.ui.timepicker.MinutesPicker;
import com.ralsalix.app.control.ui.warming.WarmingFragment;
import com.ralsalix.app.scanning.SearchActivity;
import com.ralsalix.app.views.StylizedTimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.device.TemperaturePrefs;
import app.devices.db.Device;
import app.rename.DialogController;
import app.ui.countdown.HeatingCountDownFragment;
import app.ui.picker.MinutesPickerFragment;
import app.ui.timer.TimerFragment;
import standin.LunchBox;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private final LunchBox box = new LunchBox(ADDRESS).setProduct("FAB1");
    private ActivityController<DeviceControlActivity> controller;
    private DeviceControlActivity activity;

    @Before
    public void setUp() throws Exception {
        CoreTests.readyPhone();
        box.advertise();
        // The activity takes its box from this parcelable extra; the address matches the
        // advertising box so the connection can be made.
        Device device = new Device(0L, "Box", ADDRESS, "FAB1", 0, "102", true, true);
        Intent intent = new Intent().putExtra("EXTRA_DEVICE_DATA", device);
        controller = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        activity = controller.get();
        CoreTests.idle(1500);
    }

    @After
    public void tearDown() throws Exception {
        // Runs the activity through pause, stop and destroy so its lifecycle ends before the
        // database singleton is dropped.
        controller.pause().stop().destroy();
        CoreTests.forgetDatabase();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        CoreTests.idle(600);
    }

    private Fragment shown() {
        // The fragment currently in the control screen's container; tests tell the screen's state
        // by its class.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    private int notifications() {
        // Counts notifications the shadow manager holds; heating shows one and stopping or an
        // early end removes it.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void startNowShowsTheCountdownTheBoxReports() {
        assertTrue(shown() instanceof WarmingFragment);
        click(R.id.startNowLayout);
        // The connection also sends commands, so the check starts at the first m1 and takes the
        // five commands sent by start now, in order.
        assertEquals(Arrays.asList("m1", "F0", "t70", "I70", "d1500"), box.received().subList(box.received().indexOf("m1"), box.received().indexOf("m1") + 5));

        // After 3000 ms the countdown fragment has replaced warming.
        CoreTests.idle(3000);
        Fragment countdown = shown();
        assertTrue(countdown instanceof HeatingCountDownFragment);
        assertEquals("Fast heating", text(countdown, R.id.heatingMode));
        // A notification from the box updates the set temperature shown, here 65℃.
        box.notify("I65");
        CoreTests.idle(10);
        assertEquals("65℃", text(countdown, R.id.temperatureSetValue));
        assertEquals("20℃", ((TextView) activity.findViewById(R.id.temperatureValue)).getText().toString());
        CircleCountDownBar bar = countdown.requireView().findViewById(R.id.circleCountDownBar);
        // The ring's maximum equals the duration sent as d1500, and the label reads 1500 s less
        // the 3 s already idled: 25'00" minus 3 s gives 24'57".
        assertEquals(1500, bar.getMax());
        assertEquals("24'57\"", text(countdown, R.id.countDownSetValue));
        assertEquals(1, notifications());
    }

    @Test
    public void warmingFollowsChargingAndTheStoredUnit() {
        Fragment warming = shown();
        // A D4 notification makes the charging warning visible on the warming screen.
        box.notify("D4");
        CoreTests.idle(10);
        assertTrue(warming.requireView().findViewById(R.id.chargingWarning).isShown());
        TemperaturePrefs.instance.setFahrenheit(activity, true);
        // The unit is read again when the screen comes back, so the activity is cycled through
        // stop and resume; 158℉ is 70 × 9/5 + 32.
        controller.pause().stop().restart().resume();
        assertEquals("Target 158℉", text(warming, R.id.warmingTemperature));
    }

    @Test
    public void timerStartsTheProgramLater() {
        click(R.id.setTimerLayout);
        Fragment timer = shown();
        assertTrue(timer instanceof TimerFragment);
        StylizedTimePicker picker = timer.requireView().findViewById(R.id.timerPicker);
        // Adding one hour wraps 23 to 0; then the ready-by time falls on the next day and gets "
        // tomorrow", e.g. 00:15 tomorrow.
        boolean overnight = picker.getHour() == 23;
        picker.setHour((picker.getHour() + 1) % 24);
        TextView readyBy = activity.findViewById(R.id.temperatureValue);
        String time = String.format("%02d:%02d", picker.getHour(), picker.getMinute());
        assertEquals(overnight ? time + " tomorrow" : time, readyBy.getText().toString());

        // Starting the timer sends F60 and shows the countdown screen with a Starts at line, which
        // is still shown 3 s later.
        click(R.id.timerStartText);
        assertTrue(box.received().contains("F60"));
        Fragment countdown = shown();
        assertTrue(countdown instanceof HeatingCountDownFragment);
        assertTrue(text(countdown, R.id.countDownPostDelay).startsWith("Starts at "));
        CoreTests.idle(3000);
        assertTrue(countdown.requireView().findViewById(R.id.countDownPostDelay).isShown());
    }

    @Test
    public void stopGoesBackToWarming() {
        click(R.id.startNowLayout);
        CoreTests.idle(2000);
        click(R.id.stopHeatingContainer);
        CoreTests.idle(1000);
        // Stopping sends h0 three times in all and returns to warming with the notification
        // removed.
        assertEquals(3, box.received().stream().filter("h0"::equals).count());
        assertTrue(shown() instanceof WarmingFragment);
        assertEquals(0, notifications());
    }

    @Test
    public void boxStoppingEarlyShowsTheCancelDialog() {
        click(R.id.startNowLayout);
        CoreTests.idle(2000);
        // A D0 notification during heating counts as the box stopping early: the cancel dialog,
        // found by its class-name tag, opens over the warming screen and the notification is
        // removed.
        box.notify("D0");
        CoreTests.idle(10);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(DialogController.CancelledDialog.class.getName()) != null);
        assertTrue(shown() instanceof WarmingFragment);
        assertEquals(0, notifications());
    }

    @Test
    public void backTwiceLeavesOnlyWithinTwoSeconds() {
        // This first press is followed by 600 + 2500 = 3100 ms, outside the two-second window, so
        // the next press alone does not leave.
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(R.id.setTimerLayout);
        CoreTests.idle(2500);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        // A press within two seconds of the previous one finishes the activity; the toast asks for
        // that second press.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Press Back again to leave", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepWarmStartNowAfterALeftTimerCountsDownInTheLayoutFont() {
        RadioButton keepWarm = activity.findViewById(R.id.keepWarmRadioButton);
        click(R.id.keepWarmRadioButton);
        // The keep-warm radio button's typeface comes from the asset font, checked through the
        // legacy typeface shadow's family name.
        assertEquals("fonts/OpenSans-Light.ttf", ((ShadowLegacyTypeface) Shadow.extract(keepWarm.getTypeface())).getFontDescription().getFamilyName());
        click(R.id.setTimerLayout);
        // Leaving the timer and then choosing start now with keep warm selected shows the minutes
        // picker first; its start leads to the countdown.
        click(R.id.timerBackText);
        click(R.id.startNowLayout);
        assertTrue(shown() instanceof MinutesPickerFragment);
        click(R.id.timerStartText);
        assertTrue(shown() instanceof HeatingCountDownFragment);

        // A Go box's longer keep-warm time is shown as chosen, not cut to the layout's 60 minutes.
        MinutesPickerFragment picker = MinutesPickerFragment.Companion.newInstance(90, 120);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, picker).commitNow();
        assertEquals(90, ((NumberPicker) picker.requireView().findViewById(R.id.npChoseHeatingTime)).getValue());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pickersTakeTheirTextSizeInPixelsAndNeedNoFont() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.textSize, "20sp")
                .addAttribute(android.R.attr.timePickerMode, "spinner").build();
        // Under xhdpi, density 2, the 20sp attribute becomes 40 px and both pickers take it as
        // pixels; the tolerance allows rounding.
        assertEquals(40f, new MinutesPicker(activity, attrs).getTextSize(), 0.5f);
        StylizedTimePicker picker = new StylizedTimePicker(activity, attrs);
        // The time picker's inner hour NumberPicker is looked up by the framework's own hour id.
        NumberPicker hour = picker.findViewById(activity.getResources().getIdentifier("hour", "id", "android"));
        assertEquals(40f, hour.getTextSize(), 0.5f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void countdownRingStartsItsGradientAtTheTopTickInTheSetStroke() {
        // NATIVE graphics mode makes drawing produce real pixels, which the bitmap check reads.
        CircleCountDownBar bar = new CircleCountDownBar(activity, null);
        bar.setProgressStartColor(Color.RED);
        bar.setProgressEndColor(Color.BLUE);
        bar.setProgress(bar.getMax());
        bar.setProgressStrokeWidth(8f);
        bar.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        // Just right of the top tick's centre line, within the 8 px stroke.
        int pixel = bitmap.getPixel(52, 2);
        // The hex string is the failure message, showing the pixel actually drawn.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 50);
    }

    @Test
    public void lostLinkReturnsToSearch() {
        // Losing the link shows a toast, opens search and finishes the control screen within 500
        // ms.
        box.dropLink();
        CoreTests.idle(500);
        assertEquals("Connection to the box dropped", ShadowToast.getTextOfLatestToast());
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
