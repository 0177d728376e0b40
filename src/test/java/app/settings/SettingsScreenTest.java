/*
 * Drives the settings screen under Robolectric and checks what the user sees after each tap: the
 * language picker, the temperature and time-format toggles, and the help and terms links. Every
 * test opens a fresh SettingsActivity through open(), which runs the activity to resumed and then
 * drains the main looper, so posted fragment transactions and list updates have run before the
 * first assertion. The language tests measure and lay out the picker's RecyclerView themselves so
 * that its rows exist as child views to click. Saved locale and unit choices go through the shared
 * LocaleManager, TemperaturePrefs and TimeFormatPrefs instances.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.device.LocaleManager;
import app.device.TemperaturePrefs;
import app.device.TimeFormatPrefs;
import app.ui.timer.TimerFragment;

import com.ralsalix.app.R;
import com.ralsalix.app.settings.SettingsActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen as SettingsActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Robolectric's paused main looper runs nothing until idled; this runs every task already due
     * without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts without a check, so the id must belong to a TextView (a Button qualifies) or the cast
     * throws.
     */
    private static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void choosingALanguageSavesItMovesTheMarkAndRelabels() {
        SettingsActivity activity = open();
        assertEquals("English", text(activity, R.id.buttonLanguage));
        activity.findViewById(R.id.buttonLanguage).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.languageList);
        // A 0×0 measure plus an explicit 1000×3000 layout lets the list bind its rows as children;
        // without it getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        // Hebrew is taken as the sixth row (index 5); at the start the first row, index 0, carries
        // the mark for English.
        View hebrew = list.getChildAt(5);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.selectedIcon).getVisibility());
        assertEquals(View.GONE, hebrew.findViewById(R.id.selectedIcon).getVisibility());

        // The pick is saved at once and the screen relabels in Hebrew while the list is still
        // open, as the header check shows.
        hebrew.performClick();
        idle();
        assertEquals(LocaleManager.instance.getLocaleHebrew(), LocaleManager.instance.getSavedLocale(activity));
        assertEquals(View.VISIBLE, list.getChildAt(5).findViewById(R.id.selectedIcon).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.selectedIcon).getVisibility());
        assertEquals("שפה", text(activity, R.id.textHeader));

        // The first back only leaves the language list; the settings view then shows the Hebrew
        // name on the language button, a Hebrew title and a right-to-left layout.
        activity.findViewById(R.id.tapToBackButton).performClick();
        idle();
        assertEquals("עברית", text(activity, R.id.buttonLanguage));
        assertEquals("הגדרות", text(activity, R.id.settingsTitle));
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.findViewById(R.id.settingsTitle).getLayoutDirection());

        // A second back, with no list open, finishes the activity.
        activity.findViewById(R.id.tapToBackButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingHebrewTurnsTheScreenLeftToRight() {
        // The Hebrew locale is saved before the activity opens, so the screen starts right-to-left
        // and row 0 is the way back to English.
        LocaleManager.instance.setLocale(RuntimeEnvironment.getApplication(), LocaleManager.instance.getLocaleHebrew());
        SettingsActivity activity = open();
        activity.findViewById(R.id.buttonLanguage).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.languageList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.getChildAt(0).performClick();
        idle();
        activity.findViewById(R.id.tapToBackButton).performClick();
        idle();
        assertEquals("Settings", text(activity, R.id.settingsTitle));
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.findViewById(R.id.settingsTitle).getLayoutDirection());
    }

    @Test
    public void fahrenheitAndUsTimeAreStoredAndShownOnTheTimer() {
        SettingsActivity activity = open();
        // Each choice is stored as soon as its button is clicked, with no save step; the chosen
        // button gets full alpha and the other in its pair 0.5.
        activity.findViewById(R.id.buttonFahrenheit).performClick();
        activity.findViewById(R.id.buttonUSTime).performClick();
        assertTrue(TemperaturePrefs.instance.isFahrenheit(activity));
        assertTrue(TimeFormatPrefs.instance.isUsTime(activity));
        assertEquals(1f, activity.findViewById(R.id.buttonFahrenheit).getAlpha(), 0f);
        assertEquals(0.5f, activity.findViewById(R.id.buttonCelsius).getAlpha(), 0f);
        assertEquals(0.5f, activity.findViewById(R.id.buttonStandardTime).getAlpha(), 0f);

        // A TimerFragment placed into the settings container reads the stored unit: 100 passed as
        // EXTRA_TEMPERATURE shows as 212℉ (100 × 9/5 + 32).
        TimerFragment timer = new TimerFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_TEMPERATURE", 100);
        timer.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.settingsContainer, timer).commitNow();
        assertEquals("212℉", text(activity, R.id.tempToHeatUp));
    }

    @Test
    public void linksOpenTheLanguagesPageInTheBrowser() {
        SettingsActivity activity = open();
        activity.findViewById(R.id.buttonHelpCenter).performClick();
        // getNextStartedActivity pops the intent the click fired, so each later call sees only the
        // next click's intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://vendor.example/pages/help-center", intent.getDataString());

        // With German set as the app locale, the terms link gains a de path segment.
        LocaleManager.instance.setLocale(activity, Locale.GERMAN);
        activity.findViewById(R.id.buttonTermOfUse).performClick();
        assertEquals("http://vendor.example/de/pages/terms-of-service-page",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Once the JVM default is also German, the help link carries the same segment.
        Locale.setDefault(Locale.GERMANY);
        activity.findViewById(R.id.buttonHelpCenter).performClick();
        assertEquals("http://vendor.example/de/pages/help-center", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
