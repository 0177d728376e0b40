package app.ui.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.ralsalix.app.control.ui.timepicker.MinutesPicker;

import com.ralsalix.app.R;
import app.ui.base.BaseFragment;
import app.ui.base.ParentHost;
import app.ui.callback.ProgressCallback;

public final class MinutesPickerFragment extends BaseFragment {
    public static final Companion Companion = new Companion();
    private MinutesPicker minutesPicker;

    @Override public int getTitleResId() {
        return R.anim.fragment_enter;
    }

    @Override public int getSubtitleResId() {
        return R.anim.fragment_exit;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View findViewById = view.findViewById(R.id.npChoseHeatingTime);
        this.minutesPicker = (MinutesPicker) findViewById;


        final Bundle bundle = getArguments();
        if (bundle != null) {
            MinutesPicker minutesPicker2 = this.minutesPicker;
            minutesPicker2.setMaxValue(bundle.getInt("MAX_MINUTES", 60));

            MinutesPicker minutesPicker = this.minutesPicker;
            // Missing keys fall back to 1 minute and a 60-minute maximum. Without arguments the
            // picker keeps the values from its layout.
            minutesPicker.setValue(bundle.getInt("KEY_EXTRA_MINUTES", 1));
        }

        ParentHost parentHost = BaseFragment.getParentHost(this);
        // The host is looked up once here and captured by the listener. A host that is not a
        // ProgressCallback gets no updates.
        ProgressCallback progressCallback = parentHost instanceof ProgressCallback ? (ProgressCallback) parentHost : null;
        final ProgressCallback callback = progressCallback;
        MinutesPicker minutesPicker3 = this.minutesPicker;
        minutesPicker3.setOnValueChangedListener(
                (numberPicker, i, i2) -> notifyMinutesChanged(callback, numberPicker, i, i2));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.minutes_picker_fragment, parent, false);
        return inflate;
    }

    @Override
    public void onDestroyView() {
        ParentHost parentHost = BaseFragment.getParentHost(this);
        ProgressCallback progressCallback = parentHost instanceof ProgressCallback ? (ProgressCallback) parentHost : null;
        final ProgressCallback callback = progressCallback;
        if (callback != null) {
            MinutesPicker minutesPicker = this.minutesPicker;
            // Report the last chosen value before the view goes away
            callback.onProgressChanged(minutesPicker.getValue());
        }
        // The listener is removed after the final report, so no later value change reaches the
        // host.
        MinutesPicker minutesPicker2 = this.minutesPicker;
        minutesPicker2.setOnValueChangedListener(null);
        super.onDestroyView();
    }

    /**
     * Only the new value is forwarded; the picker and the old value are ignored.
     */
    private static final void notifyMinutesChanged(ProgressCallback progressCallback, NumberPicker numberPicker, int i, int i2) {
        if (progressCallback != null) {
            progressCallback.onProgressChanged(i2);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * These keys must match the ones read in onViewCreated, or the defaults apply there.
         */
        public static MinutesPickerFragment newInstance(int minutes, int maxTime) {
            MinutesPickerFragment reactionTimePickerFragment = new MinutesPickerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_EXTRA_MINUTES", minutes);
            bundle.putInt("MAX_MINUTES", maxTime);

            reactionTimePickerFragment.setArguments(bundle);
            return reactionTimePickerFragment;
        }
    }
}
