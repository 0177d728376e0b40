package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

/**
 * Manager for time format preference.
 * Stores user's preference for 12-hour or 24-hour time display.
 */
public final class TimeFormatPrefs {

    public static final TimeFormatPrefs instance = new TimeFormatPrefs();

    private TimeFormatPrefs() {
        // Singleton - prevent instantiation
    }

    /**
     * Checks if 12-hour time format is enabled.
     *
     * @param context The application context
     * @return true if 12-hour format should be used, false for 24-hour
     */
    public final boolean isUsTime(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The "time_format" file and "us_time" key are the stored format. Renaming either loses
        // saved settings.
        SharedPreferences preferences = context.getSharedPreferences("time_format", 0);
        // The 24-hour format is used when nothing has been saved.
        return preferences.getBoolean("us_time", false);
    }

    /**
     * Sets the time format preference.
     *
     * @param context The application context
     * @param useUsTime true for 12-hour format, false for 24-hour
     */
    public final void setUsTime(Context context, boolean useUsTime) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("time_format", 0);
        // apply() writes asynchronously, but isUsTime sees the new value at once through the
        // shared in-memory preferences.
        preferences.edit().putBoolean("us_time", useUsTime).apply();
    }
}
