package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

/**
 * Manager for temperature unit preference.
 * Stores user's preference for Celsius or Fahrenheit.
 */
public final class TemperaturePrefs {

    public static final TemperaturePrefs instance = new TemperaturePrefs();

    private TemperaturePrefs() {
        // Singleton - prevent instantiation
    }

    /**
     * Checks if Fahrenheit is enabled.
     *
     * @param context The application context
     * @return true if Fahrenheit should be used, false for Celsius
     */
    public final boolean isFahrenheit(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The "temperature_units" file and "fahrenheit" key are the stored format. Renaming either
        // loses saved settings.
        SharedPreferences preferences = context.getSharedPreferences("temperature_units", 0);
        // Celsius is used when nothing has been saved.
        return preferences.getBoolean("fahrenheit", false);
    }

    /**
     * Sets the temperature unit preference.
     *
     * @param context The application context
     * @param useFahrenheit true for Fahrenheit, false for Celsius
     */
    public final void setFahrenheit(Context context, boolean useFahrenheit) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("temperature_units", 0);
        // apply() writes to disk asynchronously, but isFahrenheit sees the new value at once
        // through the shared in-memory preferences.
        preferences.edit().putBoolean("fahrenheit", useFahrenheit).apply();
    }
}
