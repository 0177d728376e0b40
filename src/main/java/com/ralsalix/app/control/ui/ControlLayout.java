/*
 * A custom ConstraintLayout that inflates the heating-control screen, styles its three mode radio
 * buttons and lets the user move between screen states. Clicks never switch the state themselves:
 * they ask the Listener through onContainerSelected, and the host is expected to answer by calling
 * showContainer, which records the state in the container field and toggles the child views. The
 * container field then decides which display calls take effect: setTemperature and
 * clearTemperature are skipped in TIMER, setTime works only in TIMER, and setStartNowCountDown
 * only in WARMING. Checking a radio button runs updateMode, which restyles all three buttons,
 * stores the mode and reports it through onModeChanged.
 */
package com.ralsalix.app.control.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralsalix.app.R;
import com.ralsalix.app.settings.SettingsActivity;
import com.ralsalix.app.views.StylizedTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.math.MathKt;

import com.ralsalix.app.control.model.ControlMode;
import app.device.DisplayUtils;
import app.device.ThrottledClickListener;
import app.device.TimeFormatPrefs;

public final class ControlLayout extends ConstraintLayout {
    /**
     * Text size in pixels for the rounded temperature shown by setTemperature.
     */
    private float temperatureTextSize;
    /**
     * Text size in pixels for free text and times shown by setTemperatureTextValue and setTime.
     */
    private float valueTextSize;
    /**
     * Colour of unchecked radio buttons; -16777216 is opaque black as an ARGB int, also used when
     * the attribute is absent.
     */
    private int textColor = -16777216;
    /**
     * Colour and, via updateMode, bold style mark the checked radio button.
     */
    private int selectedTextColor = -16777216;
    /**
     * The state last passed to showContainer; it starts as WARMING, and the click handlers and
     * display setters branch on it.
     */
    private Container container = Container.WARMING;
    /**
     * The mode last computed by updateMode, read by setStartNowCountDown to choose between the
     * range and the minutes and seconds.
     */
    private ControlMode mode = ControlMode.FastHeat.INSTANCE;
    // Set when the time picker was opened from "set timer" in keep-warm mode
    private boolean timePickerForTimer;
    /**
     * Read at construction and read again on every setTimerClockTime call, so a changed
     * time-format preference shows on the next clock update.
     */
    private boolean use12HourFormat;
    /** The fontPath typeface, kept for the radio buttons' bold and normal styles. */
    private Typeface typeface;
    private Listener listener;
    private View needUpdateTextView;
    private View foodReadyBy;
    private View timerBackText;
    private View timerStartText;
    private View startNowLayout;
    private View setTimerLayout;
    private ImageView logoImage;
    private TextView temperatureValue;
    private TextView temperatureTitle;
    private TextView countDownStartNowTextMin;
    private TextView countDownStartNowTextSec;
    private TextView setTimerCountDownText;
    private TextView countDownStartNowTextRangeText;
    private ImageView settingsButton;
    private StylizedTextView stopHeatingContainer;
    private ImageView updaterButton;
    private RadioGroup radioGroup;
    private RadioButton keepWarmRadioButton;
    private RadioButton gentleHeatRadioButton;
    private RadioButton fastHeatRadioButton;
    private View clStartNowRangeContainer;
    private View clStartNowTimeContainer;
    private View timerContainer;
    private View applyHeatingContainer;

    /**
     * Stateless, so one static instance serves every ControlLayout.
     */
    private static final TimeFormatter timeFormatter = new TimeFormatter();

    /**
     * Used for inflation from XML; the theme attribute controlLayoutStyle supplies the default
     * style.
     */
    public ControlLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.controlLayoutStyle);
    }

    public ControlLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.setupWithAttrs(attributeSet, defStyle);
    }

    private void setupWithAttrs(AttributeSet attributeSet, int defStyle) {
        // Inflating with this view as root attaches the layout's children directly, which must
        // happen before any findViewById below can find them.
        View.inflate(this.getContext(), R.layout.control_layout, this);
        this.logoImage = (ImageView) this.findViewById(R.id.logoImage);
        if (attributeSet != null) {
            // Values come from the XML attributes first, then from the style the defStyle theme
            // attribute points to.
            TypedArray typedArray = this.getContext().obtainStyledAttributes(attributeSet, R.styleable.ControlLayout, defStyle, 0);
            try {
                this.valueTextSize = typedArray.getDimension(R.styleable.ControlLayout_valueTextSize, 0.0F);
                this.temperatureTextSize = typedArray.getDimension(R.styleable.ControlLayout_temperatureTextSize, 0.0F);
                this.textColor = typedArray.getColor(R.styleable.ControlLayout_textColor, -16777216);
                this.selectedTextColor = typedArray.getColor(R.styleable.ControlLayout_selectedTextColor, -16777216);
                String fontPath = typedArray.getString(R.styleable.ControlLayout_fontPath);
                // The path is looked up in the app's assets; a missing attribute leaves the
                // typeface null, so the buttons fall back to the platform default family.
                typeface = fontPath != null ? Typeface.createFromAsset(this.getContext().getAssets(), fontPath) : null;
                this.logoImage.setImageDrawable(typedArray.getDrawable(R.styleable.ControlLayout_logoImage));
            } finally {
                // Recycling in finally returns the TypedArray even if reading an attribute throws;
                // it must not be used after this.
                typedArray.recycle();
            }
        } else {
            typeface = null;
        }

        this.foodReadyBy = this.findViewById(R.id.foodReadyBy);
        this.needUpdateTextView = this.findViewById(R.id.needUpdateTextView);
        this.temperatureValue = (TextView) this.findViewById(R.id.temperatureValue);
        this.temperatureTitle = (TextView) this.findViewById(R.id.temperatureTitle);
        this.countDownStartNowTextMin = (TextView) this.findViewById(R.id.countDownStartNowTextMin);
        this.countDownStartNowTextSec = (TextView) this.findViewById(R.id.countDownStartNowTextSec);
        this.setTimerCountDownText = (TextView) this.findViewById(R.id.setTimerCountDownText);
        this.countDownStartNowTextRangeText = (TextView) this.findViewById(R.id.countDownStartNowTextRange);
        this.timerBackText = this.findViewById(R.id.timerBackText);
        this.timerStartText = this.findViewById(R.id.timerStartText);
        this.startNowLayout = this.findViewById(R.id.startNowLayout);
        this.setTimerLayout = this.findViewById(R.id.setTimerLayout);
        this.settingsButton = (ImageView) this.findViewById(R.id.settingsButton);
        this.updaterButton = (ImageView) this.findViewById(R.id.updaterButton);
        this.radioGroup = (RadioGroup) this.findViewById(R.id.radioGroup);
        this.keepWarmRadioButton = (RadioButton) this.findViewById(R.id.keepWarmRadioButton);
        this.gentleHeatRadioButton = (RadioButton) this.findViewById(R.id.gentleHeatRadioButton);
        this.fastHeatRadioButton = (RadioButton) this.findViewById(R.id.fastHeatRadioButton);
        this.stopHeatingContainer = (StylizedTextView) this.findViewById(R.id.stopHeatingContainer);
        this.clStartNowRangeContainer = this.findViewById(R.id.clStartNowRangeContainer);
        this.clStartNowTimeContainer = this.findViewById(R.id.clStartNowTimeContainer);
        this.timerContainer = this.findViewById(R.id.timerContainer);
        this.applyHeatingContainer = this.findViewById(R.id.applyHeatingContainer);

        // Back always asks for the WARMING state, whatever state is showing.
        this.timerBackText.setOnClickListener(new ThrottledClickListener(0L, 1, null) {
            @Override
            public void onThrottledClick(View v) {
                Listener listener = ControlLayout.this.getListener();
                if (listener != null) {
                    listener.onContainerSelected(Container.WARMING);
                }
            }
        });

        // Confirm on the time picker: the destination depends on how the picker was opened.
        this.timerStartText.setOnClickListener(new ThrottledClickListener(0L, 1, null) {
            @Override
            public void onThrottledClick(View v) {
                Container selected;
                Listener listener;
                // Only a picker opened from "set timer" in keep-warm mode leads to TIMER; every
                // other case, including a confirm outside TIME_PICKER, asks for COUNTDOWN_EXTRA.
                if (ControlLayout.this.container == Container.TIME_PICKER && ControlLayout.this.timePickerForTimer) {
                    listener = ControlLayout.this.getListener();
                    if (listener != null) {
                        selected = Container.TIMER;
                        listener.onContainerSelected(selected);
                    }
                } else {
                    listener = ControlLayout.this.getListener();
                    if (listener != null) {
                        selected = Container.COUNTDOWN_EXTRA;
                        listener.onContainerSelected(selected);
                    }
                }

                // Cleared after each confirm so a later picker opened another way does not inherit
                // the timer route.
                ControlLayout.this.timePickerForTimer = false;
            }
        });

        this.startNowLayout.setOnClickListener(new ThrottledClickListener(0L, 1, null) {
            @Override
            public void onThrottledClick(View v) {
                // In keep-warm mode "start now" opens the time picker with timePickerForTimer
                // cleared, also after a "set timer" that was left, so confirming there leads to
                // COUNTDOWN_EXTRA.
                ControlLayout.this.timePickerForTimer = false;
                RadioButton button = ControlLayout.this.keepWarmRadioButton;
                Listener listener;
                Container selected;
                if (button.isChecked()) {
                    listener = ControlLayout.this.getListener();
                    if (listener == null) {
                        return;
                    }

                    selected = Container.TIME_PICKER;
                } else {
                    listener = ControlLayout.this.getListener();
                    if (listener == null) {
                        return;
                    }

                    selected = Container.COUNTDOWN;
                }

                listener.onContainerSelected(selected);
            }
        });

        // Outside keep-warm mode "set timer" goes straight to TIMER; in keep-warm mode it first
        // opens the picker and marks it so confirm then goes to TIMER.
        this.setTimerLayout.setOnClickListener(new ThrottledClickListener(0L, 1, null) {
            @Override
            public void onThrottledClick(View v) {
                RadioButton button = ControlLayout.this.keepWarmRadioButton;
                Listener listener;
                Container selected;
                if (button.isChecked()) {
                    ControlLayout.this.timePickerForTimer = true;
                    listener = ControlLayout.this.getListener();
                    if (listener == null) {
                        return;
                    }

                    selected = Container.TIME_PICKER;
                } else {
                    listener = ControlLayout.this.getListener();
                    if (listener == null) {
                        return;
                    }

                    selected = Container.TIMER;
                }

                listener.onContainerSelected(selected);
            }
        });

        // Settings opens its activity directly, without going through the Listener.
        this.settingsButton.setOnClickListener(new ThrottledClickListener(0L, 1, null) {
            @Override
            public void onThrottledClick(View v) {
                SettingsActivity.Launcher launcher = SettingsActivity.Companion;
                Context context = ControlLayout.this.getContext();
                launcher.start(context);
            }
        });

        // Stop returns to the WARMING state through the same request as the back button.
        this.stopHeatingContainer.setOnClickListener(new ThrottledClickListener(0L, 1, null) {
            @Override
            public void onThrottledClick(View v) {
                Listener listener = ControlLayout.this.getListener();
                if (listener != null) {
                    listener.onContainerSelected(Container.WARMING);
                }
            }
        });

        // Every button reports both checking and unchecking, so one switch can run updateMode more
        // than once; since it reads all three states each time, the last call sees the final
        // states.
        this.keepWarmRadioButton.setOnCheckedChangeListener((button, isChecked) -> this.updateMode());
        this.gentleHeatRadioButton.setOnCheckedChangeListener((button, isChecked) -> this.updateMode());
        this.fastHeatRadioButton.setOnCheckedChangeListener((button, isChecked) -> this.updateMode());

        // 8 is View.GONE and 0 is View.VISIBLE; the time block starts visible and the range block
        // hidden, and updateMode below sets them again from the checked button.
        this.clStartNowRangeContainer.setVisibility(8);
        this.clStartNowTimeContainer.setVisibility(0);
        this.fastHeatRadioButton.setTypeface(typeface);
        this.keepWarmRadioButton.setTypeface(typeface);
        this.gentleHeatRadioButton.setTypeface(typeface);
        // Initial display: mode styling, an empty temperature value, and 00:00 on the timer text.
        this.use12HourFormat = TimeFormatPrefs.instance.isUsTime(this.getContext());
        // The listener is still null during construction, so this first call styles the buttons
        // and sets mode without reporting it.
        this.updateMode();
        this.setTemperatureTextValue(null);
        this.setTimerCountDown(0);
        this.setStartNowCountDown(0);
    }

    /**
     * Settings and updater buttons are shown only in WARMING; showContainer hides them in every
     * other state it handles.
     */
    private void setTopButtonsVisible(boolean visible) {
        int visibility;
        if (visible) {
            visibility = 0;
        } else {
            visibility = 8;
        }

        this.settingsButton.setVisibility(visibility);
        this.updaterButton.setVisibility(visibility);
    }

    /**
     * Swaps only when the range block is GONE, so a repeated call leaves the views untouched.
     */
    private void showStartNowRange() {
        if (this.clStartNowRangeContainer.getVisibility() == 8) {
            this.clStartNowRangeContainer.setVisibility(0);
            this.clStartNowTimeContainer.setVisibility(8);
        }
    }

    // Highlights the checked radio button and reports the resulting heating mode
    private void updateMode() {
        // All three states are read up front so the styling and the mode choice below use the same
        // snapshot.
        boolean keepWarmChecked = this.keepWarmRadioButton.isChecked();
        boolean fastHeatChecked = this.fastHeatRadioButton.isChecked();
        boolean gentleHeatChecked = this.gentleHeatRadioButton.isChecked();

        if (keepWarmChecked) {
            this.keepWarmRadioButton.setTextColor(this.selectedTextColor);
            // The fontPath typeface (the platform default family when there is none).
            this.keepWarmRadioButton.setTypeface(typeface, Typeface.BOLD);
            this.clStartNowRangeContainer.setVisibility(0);
            this.clStartNowTimeContainer.setVisibility(8);
        } else {
            this.keepWarmRadioButton.setTextColor(this.textColor);
            this.keepWarmRadioButton.setTypeface(typeface, Typeface.NORMAL);
            this.clStartNowRangeContainer.setVisibility(8);
            this.clStartNowTimeContainer.setVisibility(0);
        }

        if (fastHeatChecked) {
            this.fastHeatRadioButton.setTextColor(this.selectedTextColor);
            this.fastHeatRadioButton.setTypeface(typeface, Typeface.BOLD);
        } else {
            this.fastHeatRadioButton.setTextColor(this.textColor);
            this.fastHeatRadioButton.setTypeface(typeface, Typeface.NORMAL);
        }

        if (gentleHeatChecked) {
            this.gentleHeatRadioButton.setTextColor(this.selectedTextColor);
            this.gentleHeatRadioButton.setTypeface(typeface, Typeface.BOLD);
        } else {
            this.gentleHeatRadioButton.setTextColor(this.textColor);
            this.gentleHeatRadioButton.setTypeface(typeface, Typeface.NORMAL);
        }

        ControlMode newMode;
        // Priority is keep warm, then gentle heat; fast heat is the result both when it is checked
        // and when no button is checked.
        if (keepWarmChecked) {
            newMode = ControlMode.KeepWarm.INSTANCE;
        } else if (gentleHeatChecked) {
            newMode = ControlMode.GentleHeat.INSTANCE;
        } else {
            newMode = ControlMode.FastHeat.INSTANCE;
        }

        this.mode = newMode;
        // Copied to a local so the null check and the call use the same reference.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onModeChanged(newMode);
        }
    }

    /**
     * For example 125 seconds shows "02:05".
     */
    private void setTimerCountDown(int seconds) {
        this.setTimerCountDownText.setText(timeFormatter.formatCountDown(seconds));
    }

    private void setFoodReadyByVisible(boolean visible) {
        this.foodReadyBy.setVisibility(visible ? 0 : 8);
    }

    private void setTemperatureTitleVisible(boolean visible) {
        this.temperatureTitle.setVisibility(visible ? 0 : 8);
    }

    /**
     * Ignored in TIMER so the ready-by time shown by setTime is not overwritten; for example 173
     * gives 34.6, rounded to 35, shown as 175, and 172 gives 170.
     */
    public final void setTemperature(int temperature, boolean fahrenheit) {
        if (this.container != Container.TIMER) {
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the pixel dimension read from the
            // attributes.
            this.temperatureValue.setTextSize(0, this.temperatureTextSize);
            // Rounded to the nearest multiple of 5
            this.temperatureValue.setText(DisplayUtils.formatTemperature(MathKt.roundToInt((float) temperature / 5) * 5, fahrenheit));
            this.setTemperatureTitleVisible(true);
            this.setFoodReadyByVisible(false);
        }
    }

    /**
     * Stores the state first, so the gated setters see it even when the chosen case only changes
     * visibility.
     */
    public final void showContainer(Container container) {
        this.container = container;
        switch (container) {
            case TIME_PICKER:
                this.radioGroup.setVisibility(8);
                this.applyHeatingContainer.setVisibility(8);
                this.stopHeatingContainer.setVisibility(8);
                this.timerContainer.setVisibility(0);
                break;
            // TIMER shows the same containers as TIME_PICKER; the two differ only in how the
            // setters and the confirm click treat them.
            case TIMER:
                this.radioGroup.setVisibility(8);
                this.applyHeatingContainer.setVisibility(8);
                this.stopHeatingContainer.setVisibility(8);
                this.timerContainer.setVisibility(0);
                break;
            // WARMING returns early because it shows the top buttons, unlike the cases that fall
            // through to the shared hiding below.
            case WARMING:
                this.radioGroup.setVisibility(0);
                this.applyHeatingContainer.setVisibility(0);
                this.stopHeatingContainer.setVisibility(8);
                this.timerContainer.setVisibility(8);
                this.setFoodReadyByVisible(false);
                this.setTopButtonsVisible(true);
                return;
            // Both countdown states show only the stop control.
            case COUNTDOWN:
            case COUNTDOWN_EXTRA:
                this.radioGroup.setVisibility(8);
                this.applyHeatingContainer.setVisibility(8);
                this.stopHeatingContainer.setVisibility(0);
                this.timerContainer.setVisibility(8);
                break;
            default:
                return;
        }

        this.setFoodReadyByVisible(false);
        this.setTopButtonsVisible(false);
    }

    /**
     * Only acts in WARMING; keep-warm mode shows the range text instead, and the other modes show
     * unpadded parts, so 90 seconds gives "1" and "30".
     */
    public final void setStartNowCountDown(int seconds) {
        if (this.container == Container.WARMING) {
            if (ControlMode.KeepWarm.INSTANCE.equals(this.mode)) {
                this.showStartNowRange();
            } else {
                this.countDownStartNowTextMin.setText(String.valueOf(timeFormatter.getMinutes(seconds)));
                this.countDownStartNowTextSec.setText(String.valueOf(timeFormatter.getSeconds(seconds)));
            }
        }
    }

    /**
     * Shows arbitrary text at the value size and hides the temperature title, with no container
     * check.
     */
    public final void setTemperatureTextValue(String text) {
        this.temperatureValue.setTextSize(0, this.valueTextSize);
        this.temperatureValue.setText(text);
        this.setTemperatureTitleVisible(false);
        this.setFoodReadyByVisible(false);
    }

    /**
     * The formatted clock goes to the timer text, the same view setTimerCountDown writes.
     */
    public final void setTimerClockTime(long millis) {
        this.use12HourFormat = TimeFormatPrefs.instance.isUsTime(this.getContext());
        this.setTimerCountDownText.setText(timeFormatter.formatClock(millis, this.use12HourFormat));
    }

    public final void setNeedUpdateVisible(boolean visible) {
        this.needUpdateTextView.setVisibility(visible ? 0 : 8);
    }

    /**
     * Like setTemperature, skipped in TIMER so the ready-by time stays.
     */
    public final void clearTemperature() {
        if (this.container != Container.TIMER) {
            this.temperatureValue.setText(null);
            this.setTemperatureTitleVisible(false);
            this.setFoodReadyByVisible(false);
        }
    }

    /**
     * Swaps only when the range block is exactly VISIBLE; an INVISIBLE block is left as it is.
     */
    public final void showStartNowTime() {
        if (this.clStartNowRangeContainer.getVisibility() == 0) {
            this.clStartNowRangeContainer.setVisibility(8);
            this.clStartNowTimeContainer.setVisibility(0);
        }
    }

    public final Listener getListener() {
        return this.listener;
    }

    public final void setCountDownStartNowTextRange(String textRange) {
        this.countDownStartNowTextRangeText.setText(textRange);
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void setLogoImage(int resId) {
        this.logoImage.setImageResource(resId);
    }

    /**
     * Only in TIMER: the time takes the temperature view, and the food-ready-by label appears with
     * it.
     */
    public final void setTime(String time) {
        if (this.container == Container.TIMER) {
            this.temperatureValue.setTextSize(0, this.valueTextSize);
            this.temperatureValue.setText(time);
            this.setTemperatureTitleVisible(false);
            this.setFoodReadyByVisible(true);
        }
    }

    public final void setHoldText(String text) {
        this.stopHeatingContainer.setText(text);
    }

    // Re-reports the checked mode, so the host recomputes what the start-now block shows.
    public final void refreshMode() {
        this.updateMode();
    }

    // The stop control works only while the box heats.
    public final void setStopEnabled(boolean enabled) {
        this.stopHeatingContainer.setEnabled(enabled);
    }

    /**
     * Only shows the radio group; the container field and other views are left as they are.
     */
    public final void showModeSelector() {
        this.radioGroup.setVisibility(0);
    }

    // The heating time, in seconds, of the chosen program.
    public final void setAmount(int seconds) {
        // Goes through setStartNowCountDown, so it has no effect outside WARMING.
        this.setStartNowCountDown(seconds);
    }

    /**
     * Splits a seconds count into minutes and seconds with plain integer division, without capping
     * minutes, so 3600 seconds formats as "60:00".
     */
    private static final class TimeFormatter {
        private TimeFormatter() {
        }

        private String formatCountDown(int seconds) {
            return String.format("%02d:%02d", this.getMinutes(seconds), this.getSeconds(seconds));
        }

        /**
         * A new SimpleDateFormat on each call, using the default locale and time zone; the 12-hour
         * pattern adds the AM/PM marker.
         */
        private String formatClock(long millis, boolean twelveHour) {
            String pattern = twelveHour ? "hh:mm a" : "HH:mm";
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
        }

        private int getMinutes(int seconds) {
            return seconds / 60;
        }

        private int getSeconds(int seconds) {
            return seconds % 60;
        }
    }

    /**
     * Screen states. showContainer maps each one to its visible containers, and
     * onContainerSelected asks the host to switch to one.
     */
    public enum Container {
        TIMER,
        TIME_PICKER,
        COUNTDOWN,
        COUNTDOWN_EXTRA,
        WARMING
    }

    /**
     * Implemented by the host: onModeChanged follows the radio buttons, and onContainerSelected
     * asks it to call showContainer with the requested state.
     */
    public interface Listener {
        void onModeChanged(ControlMode mode);

        void onContainerSelected(Container container);
    }
}
