/*
 * Shows a heating program's temperature, food amount and mode, and lets the user move its ready-by
 * time later with a time picker, by at most one day. The picker listener turns each hour or minute
 * change into a running total of seconds that follows midnight crossings. It rejects totals
 * outside the allowed window, stores the postponement in remainingSeconds and reports it to the
 * parent host when that host is a ProgressCallback. Between onResume and onPause a
 * self-rescheduling tick re-sends the stored postponement and the picker's displayed time every
 * second. The companion builds the argument bundle that onViewCreated reads back.
 */
package app.ui.timer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralsalix.app.views.StylizedTimePicker;

import app.device.DisplayUtils;
import app.device.TemperaturePrefs;
import app.device.TimeFormatPrefs;
import com.ralsalix.app.R;
import com.ralsalix.app.control.model.ControlMode;
import com.ralsalix.app.control.model.FoodPortion;
import app.ui.base.BaseFragment;
import app.ui.base.ParentHost;
import app.ui.callback.ProgressCallback;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class TimerFragment extends BaseFragment {
    public static final Companion Companion = new Companion();
    private TextView amountOfFoodView;
    private TextView chargingWarningView;
    private TextView heatingModeView;
    /**
     * Set by the picker listener while the chosen time lies past midnight of the start day, and
     * sent with every report and tick.
     */
    private boolean isOvernight = false;
    private boolean useUsTimeFormat = false;
    /**
     * Seconds between the starting ready-by time and the last accepted picker time. It is written
     * only by the picker listener, read by the tick, and is 0 on a fresh instance until the first
     * accepted change.
     */
    private int remainingSeconds;
    private TextView tempToHeatUpView;
    private StylizedTimePicker timerPicker;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment. Every tick runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced on every onResume; onDestroyView clears whichever instance is current at that
     * point.
     */
    private TickRunnable updateTask = new TickRunnable(this);

    /**
     * The fragment is held weakly so a tick waiting in the handler queue does not keep it
     * reachable. Once onDestroyView clears the reference, run() finds null and stops rescheduling.
     */
    private static final class TickRunnable implements Runnable {
        private final WeakReference fragment;

        public TickRunnable(TimerFragment timerFragment) {
            this.fragment = new WeakReference(timerFragment);
        }

        @Override
        public void run() {
            TimerFragment timerFragment = (TimerFragment) this.fragment.get();
            if (timerFragment != null) {
                ParentHost parentHost = BaseFragment.getParentHost(timerFragment);
                ProgressCallback progressCallback3 = parentHost instanceof ProgressCallback ? (ProgressCallback) parentHost : null;
                // A host that is not a ProgressCallback gets no report, but the tick still
                // reschedules below.
                if (progressCallback3 != null) {
                    int postponedSeconds = timerFragment.remainingSeconds;
                    StylizedTimePicker picker = timerFragment.timerPicker;
                    Number currentHour = picker.getCurrentHour();
                    int intValue = currentHour.intValue();
                    StylizedTimePicker picker2 = timerFragment.timerPicker;
                    Number currentMinute = picker2.getCurrentMinute();
                    // Formats the hour and minute the picker shows now, which is not necessarily
                    // the time remainingSeconds was computed from.
                    String formatTime = DisplayUtils.formatTime(intValue, currentMinute.intValue(), timerFragment.useUsTimeFormat);
                    progressCallback3.onPostponedTimeChanged(postponedSeconds, formatTime, timerFragment.isOvernight);
                }
                // Reschedule itself once per second while the fragment is alive
                timerFragment.handler.postDelayed(this, 1000);
            }
        }

        public final WeakReference getFragment() {
            return this.fragment;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Seconds since midnight for a time of day; for example 22 h 15 min gives 79200 + 900 =
         * 80100. Hours 0 to 23 keep the result well inside int range.
         */
        private final int hoursMinutesToSeconds(int hours, int minutes) {
            return (int) (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes));
        }

        /**
         * Stores the arguments under the keys onViewCreated reads. readyByMillis is an epoch time
         * in milliseconds that onViewCreated turns into an hour and minute in the default time
         * zone.
         */
        public static TimerFragment newInstance(long readyByMillis, int programTemperature, ControlMode heatingMode, FoodPortion foodPortion, boolean isGo) {
            TimerFragment timerFragment = new TimerFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("EXTRA_READY_BY_TIME", readyByMillis);
            bundle.putInt("EXTRA_TEMPERATURE", programTemperature);
            bundle.putParcelable("EXTRA_FOOD_AMOUNT", foodPortion);
            bundle.putParcelable("EXTRA_MODE", heatingMode);
            bundle.putBoolean("EXTRA_IS_GO", isGo);

            timerFragment.setArguments(bundle);
            return timerFragment;
        }
    }

    @Override
    public void onPause() {
        // Drops every pending tick. onResume posts a fresh one, so the loop runs only between
        // onResume and onPause.
        this.handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public int getEnterAnimResId() {
        return R.anim.fragment_enter;
    }

    @Override
    public int getExitAnimResId() {
        return R.anim.fragment_exit;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task, since onDestroyView cleared the last one's reference to this fragment.
        this.updateTask = new TickRunnable(this);
        this.handler.postDelayed(this.updateTask, 1000);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View findViewById = view.findViewById(R.id.tempToHeatUp);
        this.tempToHeatUpView = (TextView) findViewById;

        View findViewById2 = view.findViewById(R.id.amountOfFood);
        this.amountOfFoodView = (TextView) findViewById2;

        View findViewById3 = view.findViewById(R.id.heatingModeTimer);
        this.heatingModeView = (TextView) findViewById3;

        View findViewById4 = view.findViewById(R.id.chargingWarning);
        this.chargingWarningView = (TextView) findViewById4;

        View findViewById5 = view.findViewById(R.id.timerPicker);
        this.timerPicker = (StylizedTimePicker) findViewById5;

        TimeFormatPrefs timeFormatPrefs = TimeFormatPrefs.instance;
        Context context = view.getContext();
        useUsTimeFormat = timeFormatPrefs.isUsTime(context);
        Calendar instance = Calendar.getInstance();
        // Used when there are no arguments; a bundle without a ready-by time also falls back to
        // the current moment.
        long timeInMillis = instance.getTime().getTime();

        Bundle bundle = getArguments();
        if (bundle != null) {
            TextView textView = tempToHeatUpView;
            // A missing temperature shows as 0, formatted according to the stored Fahrenheit
            // preference.
            int temperature = bundle.getInt("EXTRA_TEMPERATURE", 0);
            TemperaturePrefs temperaturePrefs = TemperaturePrefs.instance;
            Context fragmentContext = requireContext();
            textView.setText(DisplayUtils.formatTemperature(temperature, temperaturePrefs.isFahrenheit(fragmentContext)));

            FoodPortion foodPortion = (FoodPortion) bundle.getParcelable("EXTRA_FOOD_AMOUNT");
            // A missing food amount or mode leaves that view's text as the layout set it.
            if (foodPortion != null) {
                TextView textView2 = amountOfFoodView;
                textView2.setText(getString(foodPortion.getNameResId()));
            }
            ControlMode controlMode = (ControlMode) bundle.getParcelable("EXTRA_MODE");
            if (controlMode != null) {
                TextView textView3 = heatingModeView;
                textView3.setText(getString(controlMode.getNameResId()));
            }
            // A missing flag reads as false and hides the warning.
            boolean showChargingWarning = bundle.getBoolean("EXTRA_IS_GO");
            TextView textView4 = chargingWarningView;
            // The hidden warning keeps its space in the layout.
            textView4.setVisibility(!showChargingWarning ? View.INVISIBLE : View.VISIBLE);
            timeInMillis = bundle.getLong("EXTRA_READY_BY_TIME", instance.getTime().getTime());
        }
        instance.setTime(new Date(timeInMillis));
        // Only the hour and minute are kept, so initialSeconds is a time of day from 0 to 86340
        // and the date and seconds are dropped.
        final int startHour = instance.get(Calendar.HOUR_OF_DAY);
        final int startMinute = instance.get(Calendar.MINUTE);
        final int initialSeconds = Companion.hoursMinutesToSeconds(startHour, startMinute);
        // The ready time may be postponed by at most one day
        final int maxSeconds = initialSeconds + 86400;
        StylizedTimePicker stylizedTimePicker = timerPicker;
        setPickerTime(stylizedTimePicker, startHour, startMinute);
        // These single-element arrays hold the listener's state between calls, because the lambda
        // can only capture effectively final locals. They start fresh each time the view is
        // created. dayCount counts net midnight crossings. totalSeconds is the chosen time
        // measured from the start day's midnight. previousHour and previousSeconds hold the last
        // picker reading.
        final int[] dayCount = new int[1];
        final int[] totalSeconds = new int[1];
        totalSeconds[0] = initialSeconds;
        final int[] previousHour = new int[1];
        previousHour[0] = startHour;
        final int[] previousSeconds = new int[1];
        previousSeconds[0] = initialSeconds;
        StylizedTimePicker stylizedTimePicker2 = timerPicker;
        stylizedTimePicker2.setOnTimeChangedListener((timePicker, hourOfDay, minute) -> {
            int seconds = Companion.hoursMinutesToSeconds(hourOfDay, minute);
            // Detect the picker wrapping around midnight in either direction
            boolean passedMidnightForward = hourOfDay == 0 && previousHour[0] == 23;
            boolean passedMidnightBackward = hourOfDay == 23 && previousHour[0] == 0;
            boolean onNextDay = dayCount[0] != 0;
            // Going from 23 to 0 adds one hour to the total, which assumes the minute did not
            // change; the backward branch takes that hour off again. Example: starting at 22:15
            // (80100) and moving to 23:15 (83700), then to 0:15, gives 87300, a postponement of
            // 7200 s.
            if (passedMidnightForward) {
                isOvernight = true;
                totalSeconds[0] += 3600;
                dayCount[0]++;
            } else if (!passedMidnightBackward) {
                // On a later day both branches add the change in time of day, seconds minus
                // previousSeconds. Continuing from 0:15 (87300), moving to 0:45 adds 2700 - 900
                // and gives 89100, a postponement of 9000 s.
                if (onNextDay) {
                    isOvernight = true;
                    if (previousHour[0] > hourOfDay) {
                        totalSeconds[0] = totalSeconds[0] - previousSeconds[0] + seconds;
                    } else {
                        totalSeconds[0] = totalSeconds[0] + (seconds - previousSeconds[0]);
                    }
                } else {
                    isOvernight = false;
                    // On the start day totalSeconds equals the previous time of day, so the
                    // absolute difference is the size of the step. For example, 22:15 to 23:15
                    // adds |80100 - 83700| = 3600. Moving the hour down subtracts the step, and a
                    // change to the minute alone copies seconds directly.
                    if (previousHour[0] < hourOfDay) {
                        totalSeconds[0] += Math.abs(totalSeconds[0] - seconds);
                    } else if (previousHour[0] > hourOfDay) {
                        totalSeconds[0] -= Math.abs(totalSeconds[0] - seconds);
                    } else {
                        totalSeconds[0] = seconds;
                    }
                }
            } else {
                isOvernight = false;
                totalSeconds[0] -= 3600;
                dayCount[0]--;
            }
            // These are recorded before the range check, so a rejected reading still becomes the
            // reference for the next change.
            previousSeconds[0] = seconds;
            previousHour[0] = hourOfDay;
            int total = totalSeconds[0];
            // Accepts totals from initialSeconds up to maxSeconds, both included. Starting from
            // 22:15, moving to 21:15 on the start day gives 76500, which is below 80100 and is
            // rejected.
            if (total - initialSeconds >= 0) {
                if (maxSeconds - total >= 0) {
                    int postponedSeconds = total - initialSeconds;
                    remainingSeconds = postponedSeconds;
                    Log.d("TimerFragment", "Time postponed for " + postponedSeconds + " sec (" + postponedSeconds / 60 + "min)");
                    ParentHost host = BaseFragment.getParentHost(this);
                    ProgressCallback callback = host instanceof ProgressCallback ? (ProgressCallback) host : null;
                    if (callback != null) {
                        callback.onPostponedTimeChanged(remainingSeconds, DisplayUtils.formatTime(hourOfDay, minute, useUsTimeFormat), isOvernight);
                    }
                    return;
                }
            }
            // Out of the allowed range: snap back to the initial time
            setPickerTime(timerPicker, startHour, startMinute);
        });
        ParentHost parentHost = BaseFragment.getParentHost(this);
        ProgressCallback progressCallback = parentHost instanceof ProgressCallback ? (ProgressCallback) parentHost : null;
        if (progressCallback != null) {
            // Reports the start time at once, so the host has a value before the user touches the
            // picker.
            ProgressCallback.DefaultImpls.onPostponedTimeChanged$default(progressCallback, this.remainingSeconds, DisplayUtils.formatTime(startHour, startMinute, this.useUsTimeFormat), false, 4, null);
        }
    }

    private final void setPickerTime(TimePicker timerPicker, int hourOfDay, int minute) {
        timerPicker.setCurrentHour(Integer.valueOf(hourOfDay));
        timerPicker.setCurrentMinute(Integer.valueOf(minute));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timer_fragment, parent, false);
        // Throws NullPointerException at once if inflation yields null.
        Objects.requireNonNull(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the weak reference makes any later run() of this task return without reposting
        // itself.
        this.updateTask.getFragment().clear();
        super.onDestroyView();
    }
}
