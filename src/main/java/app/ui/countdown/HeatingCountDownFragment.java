/*
 * Shows a heating countdown screen that device messages update on the main thread through an event
 * bus subscription. onCreateView inflates the layout, onViewCreated binds the views and applies
 * the arguments written by Companion.create, and onEventReceived then hands each CommandMessage,
 * by its command char, to a private update method. These methods communicate through shared
 * fields: 'D' stores the mode bits that pick the branch in updateCountDown, 't' stores
 * temperatureText, 'm' stores modeDescription, and 'd' sets the bar maximum. View tags hold the
 * last text or value applied, so a repeated message skips view work it has already done.
 */
package app.ui.countdown;

import app.ui.base.BaseFragment;

import app.device.DisplayUtils;
import app.device.TemperaturePrefs;
import app.device.TimeFormatPrefs;
import app.device.ViewAnimations;

import com.ralsalix.app.control.model.ControlMode;

import com.ralsalix.app.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsalix.app.control.ui.coutndown.CircleCountDownBar;

import device.protocol.CommandMessage;
import device.protocol.CommandParser;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class HeatingCountDownFragment
        extends BaseFragment {
    /**
     * This single instance serves the static factory, and its public constructor takes a marker
     * only so it can reach the private one.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Each lazy field resolves its resource on the first getValue and keeps that result, so the
     * first use needs the fragment attached because getResources and getString rely on its
     * context.
     */
    private final Lazy<Float> titleTextSizeLazy = LazyKt.lazy(new Function0<Float>() {
        @Override
        public final Float invoke() {
            return Float.valueOf(getResources().getDimension(R.dimen.titleTextSize));
        }
    });
    private final Lazy<Float> valueTextSizeLazy = LazyKt.lazy(new Function0<Float>() {
        @Override
        public final Float invoke() {
            return Float.valueOf(getResources().getDimension(R.dimen.valueTextSize));
        }
    });
    private final Lazy<String> chargingTitleLazy = LazyKt.lazy(new Function0<String>() {
        @Override
        public final String invoke() {
            return getString(R.string.chargingTitle);
        }
    });
    private final Lazy<String> heatingModeLazy = LazyKt.lazy(new Function0<String>() {
        @Override
        public final String invoke() {
            return getString(R.string.heatingTitle);
        }
    });
    /**
     * The target temperature line is formatted once, from whatever temperatureText holds at first
     * use; a later 't' message changes temperatureText but not this cached string.
     */
    private final Lazy<String> temperatureLazy = LazyKt.lazy(new Function0<String>() {
        @Override
        public final String invoke() {
            return getString(R.string.targetTemperature, new Object[]{temperatureText});
        }
    });
    private TextView chargingWarningView;
    private CircleCountDownBar circleCountDownBar;
    private TextView countDownPostDelayView;
    private TextView countDownSetValueView;
    /**
     * Holds the last countdown value handled by the falling-countdown branch of updateCountDown,
     * whether it was drawn or only stored, and starts at 0.
     */
    private int currentProgress;
    /**
     * formatTime reuses this one Date on every call instead of allocating a new one.
     */
    private final Date currentDate = new Date();
    private TextView heatingDurationView;
    /**
     * This is true when the arguments carry a start time key, and together with the post delay
     * view's tag it decides that view's visibility.
     */
    private boolean hasStartTime;
    private TextView heatingModeView;
    /**
     * Holds the last mode applied by updateHeatingMode and stays null until the first 'm' message.
     */
    private ControlMode heatingMode;
    private boolean is12Hour;
    /**
     * Stays empty until an 'm' message arrives, so until then the falling-countdown branch shows
     * only a leading space before the end time, e.g. " 14:01".
     */
    private String modeDescription = "";
    /**
     * Holds the mode bits from the latest 'D' message and is 0 until one arrives; it is read only
     * when an 'r' message triggers updateCountDown.
     */
    private int mode;
    /**
     * Starts at 0, so a first 't' message carrying 0 leaves temperatureText at its placeholder.
     */
    private int lastTemperature;
    /**
     * This placeholder stays until a 't' message with a value other than lastTemperature replaces
     * it.
     */
    private String temperatureText = "...";
    private TextView temperatureSetValueView;
    /**
     * Read once in onViewCreated from the temperature preference and used for every temperature
     * text this fragment formats.
     */
    private boolean useFahrenheit;
    /**
     * getEnterAnimResId and getExitAnimResId return these two ids.
     */
    private final int enterAnimResId = R.anim.fragment_enter;
    private final int exitAnimResId = R.anim.fragment_exit;

    /**
     * Returns the clock time a given number of seconds from now: 90 seconds at 14:00:00 gives
     * "14:01", or "02:01 PM" when is12Hour is set, with the AM/PM marker following the default
     * locale. seconds * 1000 is computed in int, so inputs above 2147483 wrap before they are
     * added to the current millis.
     */
    private final String formatTime(int seconds) {
        currentDate.setTime(System.currentTimeMillis() + seconds * 1000);
        String pattern = is12Hour ? "hh:mm a" : "HH:mm";
        // A new formatter is built on each call, and its pattern depends on is12Hour, which
        // onViewCreated sets from the US time preference.
        String dateValue = new SimpleDateFormat(pattern, Locale.getDefault()).format(currentDate);
        Intrinsics.checkNotNullExpressionValue(dateValue, "SimpleDateFormat(format,\u2026etDefault()).format(date)");
        return dateValue;
    }

    private final String getHeatingModeText() {
        String value = (String) heatingModeLazy.getValue();
        return value;
    }

    private final String getTargetTemperatureText() {
        String value = (String) temperatureLazy.getValue();
        return value;
    }

    /**
     * The value is in pixels, and the setTextSize(0, ...) calls pass unit 0,
     * TypedValue.COMPLEX_UNIT_PX, so it is applied without further scaling.
     */
    private final float getValueTextSize() {
        return ((Number) valueTextSizeLazy.getValue()).floatValue();
    }

    private final String getChargingText() {
        String value = (String) chargingTitleLazy.getValue();
        return value;
    }

    private final float getTitleTextSize() {
        return ((Number) titleTextSizeLazy.getValue()).floatValue();
    }

    // The post delay view is kept in the layout only while it carries a start time text as tag.
    private final int getPostDelayVisibility() {
        // The result is INVISIBLE only while a start time was passed and the tag still holds the
        // label text set in onViewCreated. Once updateCountDown clears the tag on a nonzero
        // countdown, or when no start time was given, the result is GONE.
        if (hasStartTime) {
            TextView countDownPostDelayRef = countDownPostDelayView;
            if (countDownPostDelayRef == null) {
                // This throws when onViewCreated has not yet bound the view, so the null
                // assignment after it is never reached; every view access in the class uses the
                // same guard.
                Intrinsics.throwUninitializedPropertyAccessException("countDownPostDelay");
                countDownPostDelayRef = null;
            }
            if (countDownPostDelayRef.getTag() != null) {
                return View.INVISIBLE;
            }
        }
        return View.GONE;
    }

    /**
     * Redraws the screen for an 'r' message and treats progress as seconds remaining. The mode
     * bits from 'D' pick one of three branches: isBit1Only hides the bar and shows the heating
     * title, hasBit2Copy does the same with the charging title, and otherwise the bar and a
     * minutes'seconds text count down. Every path that draws then reveals the duration line, and a
     * nonzero value also reveals the set value and drops the start time label.
     */
    private final void updateCountDown(int progress) {
        CircleCountDownBar barView = circleCountDownBar;
        if (barView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("circleCountDownBar");
            barView = null;
        }
        // The whole update is skipped when the bar already shows this value; only the
        // falling-countdown branch calls setProgress, so in the other branches this compares
        // against whatever value that branch last drew.
        int previousProgress = barView.getProgress();
        if (previousProgress == progress) {
            return;
        }
        // Computes the end time for the duration line, e.g. progress 600 at 09:15 gives "09:25".
        String timeText = formatTime(progress);
        String textValue;
        // This is tested before hasBit2Copy, so a mode that passes both checks takes this branch.
        if (CommandParser.INSTANCE.isBit1Only(mode)) {
            CircleCountDownBar barViewInst = circleCountDownBar;
            if (barViewInst == null) {
                Intrinsics.throwUninitializedPropertyAccessException("circleCountDownBar");
                barViewInst = null;
            }
            // 4 is View.INVISIBLE, which hides the bar but keeps its layout space.
            if (barViewInst.getVisibility() != 4) {
                CircleCountDownBar barViewInst1 = circleCountDownBar;
                if (barViewInst1 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("circleCountDownBar");
                    barViewInst1 = null;
                }

                barViewInst1.setVisibility(4);
            }
            TextView setValueRef = countDownSetValueView;
            if (setValueRef == null) {
                Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                setValueRef = null;
            }
            // The tag holds the title last written, so the text size and text are reset only when
            // the title differs.
            Object setValueState = setValueRef.getTag();
            String heatingTitle = getHeatingModeText();
            if (!Intrinsics.areEqual(setValueState, heatingTitle)) {
                TextView setValueView = countDownSetValueView;
                if (setValueView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                    setValueView = null;
                }
                setValueView.setTextSize(0, getTitleTextSize());
                TextView setValueView1 = countDownSetValueView;
                if (setValueView1 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                    setValueView1 = null;
                }

                setValueView1.setText(getHeatingModeText());
                TextView setValueTag1 = countDownSetValueView;
                if (setValueTag1 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                    setValueTag1 = null;
                }
                String heatingTitle1 = getHeatingModeText();
                setValueTag1.setTag(heatingTitle1);
            }
            TextView durationView = heatingDurationView;
            if (durationView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("heatingDuration");
                durationView = null;
            }
            // Builds "<target temperature text> <end time>", and the duration line has this same
            // space-separated shape in all three branches.
            String formatText = "%s %s";
            String modeText = getTargetTemperatureText();
            Object[] formatArgs = new Object[]{modeText, timeText};
            textValue = String.format(formatText, Arrays.copyOf(formatArgs, 2));
            Intrinsics.checkNotNullExpressionValue(textValue, "format(format, *args)");
            durationView.setText(textValue);
        } else if (CommandParser.INSTANCE.hasBit2Copy(mode)) {
            CircleCountDownBar barViewInst2 = circleCountDownBar;
            if (barViewInst2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("circleCountDownBar");
                barViewInst2 = null;
            }
            if (barViewInst2.getVisibility() != 4) {
                CircleCountDownBar barViewInst3 = circleCountDownBar;
                if (barViewInst3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("circleCountDownBar");
                    barViewInst3 = null;
                }

                barViewInst3.setVisibility(4);
            }
            TextView setValueRef1 = countDownSetValueView;
            if (setValueRef1 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                setValueRef1 = null;
            }
            Object setValueState1 = setValueRef1.getTag();
            String chargingTitle = getChargingText();
            if (!Intrinsics.areEqual(setValueState1, chargingTitle)) {
                TextView setValueView2 = countDownSetValueView;
                if (setValueView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                    setValueView2 = null;
                }
                setValueView2.setTextSize(0, getTitleTextSize());
                TextView setValueView3 = countDownSetValueView;
                if (setValueView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                    setValueView3 = null;
                }

                setValueView3.setText(getChargingText());
                TextView setValueTag2 = countDownSetValueView;
                if (setValueTag2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                    setValueTag2 = null;
                }
                String chargingTitle1 = getChargingText();
                setValueTag2.setTag(chargingTitle1);
            }
            TextView durationView2 = heatingDurationView;
            if (durationView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("heatingDuration");
                durationView2 = null;
            }
            String formatText2 = "%s %s";
            String modeText2 = getTargetTemperatureText();
            Object[] formatArgs2 = new Object[]{modeText2, timeText};
            textValue = String.format(formatText2, Arrays.copyOf(formatArgs2, 2));
            Intrinsics.checkNotNullExpressionValue(textValue, "format(format, *args)");
            durationView2.setText(textValue);
        } else {
            // A rising value only updates the stored progress; the view shows the countdown as it falls.
            boolean isProcessing = progress > currentProgress || (progress > currentProgress
                    && currentProgress == 0);
            // The condition reduces to progress > currentProgress. For example, a first 'r' of 300
            // only stores 300 and returns without drawing, and a following 299 passes and is
            // drawn.
            if (isProcessing) {
                currentProgress = progress;
                return;
            }
            CircleCountDownBar barRef = circleCountDownBar;
            if (barRef == null) {
                Intrinsics.throwUninitializedPropertyAccessException("circleCountDownBar");
                barRef = null;
            }
            barRef.setProgress(progress);
            CircleCountDownBar barVisibilityRef = circleCountDownBar;
            if (barVisibilityRef == null) {
                Intrinsics.throwUninitializedPropertyAccessException("circleCountDownBar");
                barVisibilityRef = null;
            }
            // 0 is View.VISIBLE, and the bar fades in only the first time it becomes visible;
            // after that, later values only update its progress.
            if (barVisibilityRef.getVisibility() != 0) {
                CircleCountDownBar barVisibilityUpdate = circleCountDownBar;
                if (barVisibilityUpdate == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("circleCountDownBar");
                    barVisibilityUpdate = null;
                }

                barVisibilityUpdate.setVisibility(0);
                CircleCountDownBar barView4 = circleCountDownBar;
                if (barView4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("circleCountDownBar");
                    barView4 = null;
                }
                int fadeInDuration = 300;
                int fadeInDelay = 200;

                ViewAnimations.fadeIn(barView4, fadeInDuration, fadeInDelay, null);
            }
            TextView setValueRef2 = countDownSetValueView;
            if (setValueRef2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                setValueRef2 = null;
            }
            Object setValueState2 = setValueRef2.getTag();
            String descText = modeDescription;
            // Here the tag guards only the switch to the value text size, because the text itself
            // is rewritten below on every call.
            if (!Intrinsics.areEqual(setValueState2, descText)) {
                TextView setValueView4 = countDownSetValueView;
                if (setValueView4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                    setValueView4 = null;
                }
                setValueView4.setTextSize(0, getValueTextSize());
                TextView setValueTag3 = countDownSetValueView;
                if (setValueTag3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                    setValueTag3 = null;
                }
                String descText1 = modeDescription;
                setValueTag3.setTag(descText1);
            }
            // Records this as the shown value, so the next call's rising-value check compares
            // against it.
            currentProgress = progress;
            TextView setValueText = countDownSetValueView;
            if (setValueText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                setValueText = null;
            }
            // Formats the remaining time as minutes and seconds, e.g. 125 becomes 02'05".
            String dtModeText = Companion.formatProgress(Companion, progress);
            setValueText.setText(dtModeText);
            TextView durationView3 = heatingDurationView;
            if (durationView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("heatingDuration");
                durationView3 = null;
            }
            // Builds "<mode description> <end time>".
            String formatText3 = "%s %s";
            String descText2 = modeDescription;
            Object[] formatArgs3 = new Object[]{descText2, timeText};
            textValue = String.format(formatText3, Arrays.copyOf(formatArgs3, 2));
            Intrinsics.checkNotNullExpressionValue(textValue, "format(format, *args)");
            durationView3.setText(textValue);
        }
        TextView durationVisibility = heatingDurationView;
        if (durationVisibility == null) {
            Intrinsics.throwUninitializedPropertyAccessException("heatingDuration");
            durationVisibility = null;
        }

        // Whichever branch ran, the duration line fades in only on its first reveal.
        if (durationVisibility.getVisibility() != 0) {
            TextView durationView4 = heatingDurationView;
            if (durationView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("heatingDuration");
                durationView4 = null;
            }
            durationView4.setVisibility(0);
            TextView durationShow = heatingDurationView;
            if (durationShow == null) {
                Intrinsics.throwUninitializedPropertyAccessException("heatingDuration");
                durationShow = null;
            }
            int fadeInDuration = 300;
            int fadeInDelay = 100;

            ViewAnimations.fadeIn(durationShow, fadeInDuration, fadeInDelay, null);
        }
        // A zero countdown stops here, so the set value keeps its visibility and the start time
        // label keeps its tag.
        if (progress == 0) {
            return;
        }
        TextView setValueVisibilityRef = countDownSetValueView;
        if (setValueVisibilityRef == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
            setValueVisibilityRef = null;
        }
        // Reveals the set value that onViewCreated hid when a start time was passed.
        if (setValueVisibilityRef.getVisibility() != 0) {
            TextView setValueVisibilityUpdate = countDownSetValueView;
            if (setValueVisibilityUpdate == null) {
                Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                setValueVisibilityUpdate = null;
            }

            setValueVisibilityUpdate.setVisibility(0);
        }
        TextView postDelayTagView = countDownPostDelayView;
        if (postDelayTagView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countDownPostDelay");
            postDelayTagView = null;
        }

        // Clearing the tag makes getPostDelayVisibility return GONE from now on, so the start time
        // label disappears at the first nonzero countdown.
        postDelayTagView.setTag(null);
        TextView postDelayVisibilityRef = countDownPostDelayView;
        if (postDelayVisibilityRef == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countDownPostDelay");
            postDelayVisibilityRef = null;
        }
        // getPostDelayVisibility is called twice, and nothing between the calls changes
        // hasStartTime or the tag, so both calls give the same value.
        if (postDelayVisibilityRef.getVisibility() != getPostDelayVisibility()) {
            TextView postDelayVisibilityUpdate = countDownPostDelayView;
            if (postDelayVisibilityUpdate == null) {
                Intrinsics.throwUninitializedPropertyAccessException("countDownPostDelay");
                postDelayVisibilityUpdate = null;
            }

            postDelayVisibilityUpdate.setVisibility(
                    getPostDelayVisibility());
        }
    }

    /**
     * Writes the current temperature, either for an 'I' message or from the creation argument. The
     * tag keeps the boxed value last shown and areEqual compares with equals, so receiving 180
     * twice formats the text only once.
     */
    private final void updateTemperature(int temperatureValue) {
        TextView temperatureRef = temperatureSetValueView;
        if (temperatureRef == null) {
            Intrinsics.throwUninitializedPropertyAccessException("temperatureSetValue");
            temperatureRef = null;
        }

        if (!Intrinsics.areEqual(temperatureRef.getTag(), Integer.valueOf(temperatureValue))) {
            TextView temperatureUpdate = temperatureSetValueView;
            if (temperatureUpdate == null) {
                Intrinsics.throwUninitializedPropertyAccessException("temperatureSetValue");
                temperatureUpdate = null;
            }

            temperatureUpdate.setText(DisplayUtils.formatTemperature(temperatureValue, useFahrenheit));
            TextView temperatureTagUpdate = temperatureSetValueView;
            if (temperatureTagUpdate == null) {
                Intrinsics.throwUninitializedPropertyAccessException("temperatureSetValue");
                temperatureTagUpdate = null;
            }

            temperatureTagUpdate.setTag(Integer.valueOf(temperatureValue));
        }
    }

    /**
     * Only updates the stored text and its comparison value; no view is touched here.
     */
    private final void updateTemperatureText(int temperatureValue) {
        if (this.lastTemperature != temperatureValue) {
            String formattedTemp = DisplayUtils.formatTemperature(temperatureValue, useFahrenheit);
            temperatureText = formattedTemp;
            lastTemperature = temperatureValue;
        }
    }

    /**
     * Maps the raw 'm' value through ControlMode.fromValue and rewrites the title and description
     * only when the resulting mode differs, by equals, from the last one.
     */
    private final void updateHeatingMode(int modeValue) {
        ControlMode modeValueLocal = ControlMode.Companion.fromValue(modeValue);
        if (!Intrinsics.areEqual(modeValueLocal, heatingMode)) {
            heatingMode = modeValueLocal;
            String descText = getString(modeValueLocal.getDescTextResId());
            Intrinsics.checkNotNullExpressionValue(descText, "getString(mode.descTextResId)");
            // Stored for updateCountDown, which shows it in the falling-countdown branch.
            modeDescription = descText;
            TextView modeTextView = heatingModeView;
            if (modeTextView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("heatingMode");
                modeTextView = null;
            }
            String title = getString(modeValueLocal.getTitleResId());
            modeTextView.setText(title);
        }
    }

    @Override
    public int getEnterAnimResId() {
        return enterAnimResId;
    }

    @Override
    public int getExitAnimResId() {
        return exitAnimResId;
    }

    /**
     * Binds the seven views, reads the temperature unit and time format preferences, and then
     * applies the arguments. The views must be bound first, because every later step and every
     * update method goes through the uninitialized-property guard.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        View targetView = view.findViewById(R.id.heatingMode);
        Intrinsics.checkNotNullExpressionValue(targetView, "view.findViewById(R.id.heatingMode)");
        heatingModeView = (TextView) targetView;
        View targetView1 = view.findViewById(R.id.temperatureSetValue);
        Intrinsics.checkNotNullExpressionValue(targetView1, "view.findViewById(R.id.temperatureSetValue)");
        temperatureSetValueView = (TextView) targetView1;
        View targetView2 = view.findViewById(R.id.countDownSetValue);
        Intrinsics.checkNotNullExpressionValue(targetView2, "view.findViewById(R.id.countDownSetValue)");
        countDownSetValueView = (TextView) targetView2;
        View targetView3 = view.findViewById(R.id.countDownPostDelay);
        Intrinsics.checkNotNullExpressionValue(targetView3, "view.findViewById(R.id.countDownPostDelay)");
        countDownPostDelayView = (TextView) targetView3;
        View targetView4 = view.findViewById(R.id.heatingDuration);
        Intrinsics.checkNotNullExpressionValue(targetView4, "view.findViewById(R.id.heatingDuration)");
        heatingDurationView = (TextView) targetView4;
        View targetView5 = view.findViewById(R.id.chargingWarning);
        Intrinsics.checkNotNullExpressionValue(targetView5, "view.findViewById(R.id.chargingWarning)");
        chargingWarningView = (TextView) targetView5;
        View targetView6 = view.findViewById(R.id.circleCountDownBar);
        Intrinsics.checkNotNullExpressionValue(targetView6, "view.findViewById(R.id.circleCountDownBar)");
        circleCountDownBar = (CircleCountDownBar) targetView6;
        TemperaturePrefs tempPrefs = TemperaturePrefs.instance;
        Context context = requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
        useFahrenheit = tempPrefs.isFahrenheit(context);
        Bundle arguments = getArguments();
        // The key exists only when Companion.create received a non-null start time, and a stored
        // value of 0 still counts as present.
        hasStartTime = arguments != null && arguments.containsKey("EXTRA_HEATING_START_TIME");
        TimeFormatPrefs timeFormatPrefs = TimeFormatPrefs.instance;
        Context context2 = view.getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "view.context");
        is12Hour = timeFormatPrefs.isUsTime(context2);
        if (hasStartTime) {
            TextView setValueView = countDownSetValueView;
            if (setValueView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                setValueView = null;
            }
            // The set value stays INVISIBLE until updateCountDown receives a nonzero value and
            // shows it.
            setValueView.setVisibility(4);
            Bundle arguments1 = getArguments();
            if (arguments1 != null) {
                String resolvedText = null;

                Long heatingStartTime = Long.valueOf(arguments1.getLong("EXTRA_HEATING_START_TIME"));
                // A positive start time yields "<start label> <formatted time>", which becomes
                // both the text and the tag, so the label stays visible.
                if (heatingStartTime.longValue() > 0) {
                    TextView postDelayView = countDownPostDelayView;
                    if (postDelayView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("countDownPostDelay");
                        postDelayView = null;
                    }
                    postDelayView.setVisibility(0);
                    String formatText = "%s %s";
                    String resolvedHeading = getString(R.string.startTimeLabel);
                    String heatingStartLabel = DisplayUtils.formatTimeOfDay(heatingStartTime.longValue(), is12Hour);
                    Object[] formatArgs = new Object[]{resolvedHeading, heatingStartLabel};
                    resolvedText = String.format(formatText, Arrays.copyOf(formatArgs, 2));
                    Intrinsics.checkNotNullExpressionValue(resolvedText, "format(format, *args)");
                } else {
                    TextView postDelayView1 = countDownPostDelayView;
                    if (postDelayView1 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("countDownPostDelay");
                        postDelayView1 = null;
                    }

                    // With 0 or less, the tag has not been set yet, so this yields GONE, and
                    // resolvedText stays null, which leaves the text and tag empty.
                    postDelayView1.setVisibility(getPostDelayVisibility());
                }
                TextView postDelayView2 = countDownPostDelayView;
                if (postDelayView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownPostDelay");
                    postDelayView2 = null;
                }

                // getPostDelayVisibility checks this tag, so the tag must hold the label exactly
                // while the label should remain.
                postDelayView2.setTag(resolvedText);
                TextView postDelayView3 = countDownPostDelayView;
                if (postDelayView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownPostDelay");
                    postDelayView3 = null;
                }
                postDelayView3.setText(resolvedText);
            }
        } else {
            // Without a start time the label is GONE and the set value is visible from the start.
            TextView postDelayVisibility = countDownPostDelayView;
            if (postDelayVisibility == null) {
                Intrinsics.throwUninitializedPropertyAccessException("countDownPostDelay");
                postDelayVisibility = null;
            }

            postDelayVisibility.setVisibility(getPostDelayVisibility());
            TextView setValuePresence = countDownSetValueView;
            if (setValuePresence == null) {
                Intrinsics.throwUninitializedPropertyAccessException("countDownSetValue");
                setValuePresence = null;
            }

            setValuePresence.setVisibility(0);
        }
        Bundle argument2 = getArguments();
        if (argument2 != null) {
            // -1 marks a missing value, and only positive temperatures are shown, so a 0 written
            // by create is skipped as well.
            Integer tempValue = Integer.valueOf(argument2.getInt("EXTRA_HEATING_INIT_TEMP", -1));
            if (tempValue.intValue() > 0) {
                updateTemperature(tempValue.intValue());
            }
        }
        Bundle argument3 = getArguments();
        if (argument3 != null) {
            // A missing flag reads as false, which leaves the charging warning INVISIBLE.
            boolean isGo = argument3.getBoolean("EXTRA_IS_GO");
            TextView chargingWarning = chargingWarningView;
            if (chargingWarning == null) {
                Intrinsics.throwUninitializedPropertyAccessException("chargingWarning");
                chargingWarning = null;
            }
            chargingWarning.setVisibility(!isGo
                    ? 4
                    : 0);
        }
        TextView heatingModeView = this.heatingModeView;
        if (heatingModeView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("heatingMode");
            heatingModeView = null;
        }
        // The fade-ins are staggered: the mode title uses delay 400 and the temperature uses 1300,
        // both with duration 300.
        int fadeDuration = 300;
        int fadeDelay = 400;

        ViewAnimations.fadeIn(heatingModeView, fadeDuration, fadeDelay, null);
        TextView temperatureView = this.temperatureSetValueView;
        if (temperatureView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("temperatureSetValue");
            temperatureView = null;
        }
        int tempFadeDuration = 300;
        int tempFadeDelay = 1300;

        ViewAnimations.fadeIn(temperatureView, tempFadeDuration, tempFadeDelay, null);
    }

    /**
     * Receives bus events on the main thread and acts only on CommandMessage, ignoring any command
     * char not listed here. 'D' and 't' only store values, which take effect at the next 'r'
     * message or at the first use of the target temperature string.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReceived(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "event");
        if (obj instanceof CommandMessage) {
            CommandMessage msg = (CommandMessage) obj;
            char cmd = msg.getCommand();
            if (cmd == 'I') {
                int heatingTemp = msg.getData();
                updateTemperature(heatingTemp);
            } else if (cmd == 't') {
                int incomingTemp = msg.getData();
                updateTemperatureText(incomingTemp);
            } else if (cmd == 'm') {
                int updatedMode = msg.getData();
                updateHeatingMode(updatedMode);
            } else if (cmd == 'r') {
                int countdownValue = msg.getData();
                updateCountDown(countdownValue);
            } else if (cmd == 'D') {
                // The mode is stored without any redraw, and it chooses the branch of the next
                // updateCountDown.
                mode = msg.getData();
            } else if (cmd == 'd') {
                int maxBar = msg.getData();
                CircleCountDownBar barRef = circleCountDownBar;
                if (barRef == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("circleCountDownBar");
                    barRef = null;
                }
                // The maximum is set only when it changes, so a 'd' of 1800 received twice is
                // applied once.
                if (barRef.getMax() != maxBar) {
                    CircleCountDownBar barUpdate = circleCountDownBar;
                    if (barUpdate == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("circleCountDownBar");
                        barUpdate = null;
                    }
                    barUpdate.setMax(maxBar);
                }
            }
        }
    }

    /**
     * Inflates R.layout.countdown directly, without consulting getLayoutResId. attachToRoot is
     * false because the fragment's container adds the returned view.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        View root = layoutInflater.inflate(R.layout.countdown, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(root, "inflater.inflate(R.layou\u2026ntdown, container, false)");
        return root;
    }

    /**
     * Holds the factory and the minutes'seconds formatter that updateCountDown uses.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * This static bridge lets the fragment reach the private formatter.
         */
        public static final String formatProgress(Companion companion, int total) {
            return companion.formatMinutesSeconds(total);
        }

        // Uses null for heatStartTime when bit 2 of the mask is set.
        public static HeatingCountDownFragment create$default(Companion companion, int temperatureValue,
                                                              Long heatStartTime, boolean isGo, int mask, Object marker) {
            // For example, mask 2 drops any start time, so the fragment gets no start time key and
            // hasStartTime stays false.
            return companion.create(temperatureValue, (mask & 2) != 0 ? null : heatStartTime, isGo);
        }

        /**
         * Splits total seconds into minutes and seconds without wrapping minutes into hours: 125
         * gives 02'05" and 3600 gives 60'00". Negative totals keep their sign in each part, so -5
         * gives 00'-5".
         */
        private final String formatMinutesSeconds(int total) {
            String formatText = "%02d'%02d\"";
            int minutes = total / 60;
            int leftoverSeconds = total % 60;
            Object[] formatArgs = new Object[]{minutes, leftoverSeconds};
            String rendered = String.format(formatText, Arrays.copyOf(formatArgs, 2));
            Intrinsics.checkNotNullExpressionValue(rendered, "format(format, *args)");
            return rendered;
        }

        /**
         * Writes the arguments that onViewCreated reads. The temperature and the flag are always
         * written, but the start time key is added only for a non-null value, and that key is what
         * sets hasStartTime.
         */
        public static HeatingCountDownFragment create(int temperatureValue,
                                                     Long heatStartTime, boolean isGo) {
            HeatingCountDownFragment fragment = new HeatingCountDownFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("EXTRA_HEATING_INIT_TEMP", temperatureValue);
            bundle.putBoolean("EXTRA_IS_GO", isGo);
            if (heatStartTime != null) {
                bundle.putLong("EXTRA_HEATING_START_TIME", heatStartTime.longValue());
            }
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
