package app.device;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Display-related utility functions for conversions and formatting.
 */
public abstract class DisplayUtils {

    /**
     * Converts density-independent pixels (dp) to physical pixels (px).
     *
     * @param dp The value in dp to convert
     * @return The converted value in px as an integer
     */
    public static final int dpToPx(Context context, float dp) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5, which is 5 px.
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Pads a single digit with a leading zero for time display.
     * Examples: 5 -> "05", 12 -> "12"
     *
     * @param value The value to pad
     * @return The padded string
     */
    private static final String padTwoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Formats a temperature value with the appropriate unit symbol.
     *
     * @param temp The temperature value in Celsius
     * @param isFahrenheit If true, converts to Fahrenheit and shows °F; otherwise shows °C
     * @return Formatted temperature string (e.g., "25°C" or "77°F")
     */
    public static final String formatTemperature(int temp, boolean isFahrenheit) {
        // Divides by 0.5556, roughly 5/9, then rounds. For example, 25 gives 76.996, shown as
        // "77℉". Uses the single-character ℉ and ℃ symbols.
        return isFahrenheit ? (((int) Math.round((temp / 0.5556d) + 32)) + "℉") : (String.valueOf(temp) + "℃");
    }

    /**
     * Formats time in 12-hour or 24-hour format.
     *
     * @param hours The hour value
     * @param minutes The minute value
     * @param use12HourFormat If true, uses 12-hour format with AM/PM; otherwise uses 24-hour format
     * @return Formatted time string (e.g., "14:30" or "02:30 PM")
     */
    public static final String formatTime(int hours, int minutes, boolean use12HourFormat) {
        String suffix;
        String hourStr = null;

        if (use12HourFormat) {
            suffix = " AM";

            // Hour 0 shows as "12 AM" and 12 as "12 PM". Hours 13 to 23 subtract 12, so 14:30
            // gives "02:30 PM". Expects hours 0 to 23.
            switch (hours) {
                case 0:
                    hourStr = padTwoDigits(12);
                    suffix = " AM";
                    break;
                default:
                    if (hours < 12) {
                        suffix = " AM";
                        hourStr = padTwoDigits(hours);
                    } else {
                        suffix = " PM";
                        int hourValue = (hours == 12) ? hours : hours - 12;
                        hourStr = padTwoDigits(hourValue);
                    }
                    break;
            }
        } else {
            String formattedHours = padTwoDigits(hours);
            suffix = "";
            hourStr = formattedHours;
        }

        String separator = ":";
        String minuteStr = (minutes < 10)
            ? "0" + minutes
            : String.valueOf(minutes);

        return hourStr + separator + minuteStr + suffix;
    }

    /**
     * Formats a timestamp to time-of-day display.
     *
     * @param timestamp The timestamp in milliseconds since epoch
     * @param use12HourFormat If true, uses 12-hour format; otherwise uses 24-hour format
     * @return Formatted time string (e.g., "14:30" or "02:30 PM")
     */
    public static final String formatTimeOfDay(long timestamp, boolean use12HourFormat) {
        // "hh" gives 01 to 12, and "a" gives the AM/PM marker from the default locale. formatTime
        // instead appends a fixed " AM" or " PM". Uses the default time zone.
        String pattern = use12HourFormat ? "hh:mm a" : "HH:mm";
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(new Date(timestamp));
    }

    /**
     * Checks whether the current Android version is below Android 12 (API 31).
     *
     * @return True if running on Android 11 or lower, false otherwise
     */
    public static final boolean isBelowAndroid12() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    /**
     * Converts scale-independent pixels (sp) to physical pixels (px).
     *
     * @param sp The value in sp to convert
     * @return The converted value in px
     */
    public static final float spToPx(Context context, float sp) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        // The user's font scale is applied as well as the density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
