/*
 * Shows a minutes picker that takes its maximum and starting value from the fragment arguments.
 * Each value change is forwarded to the parent host when that host is a ProgressCallback. The
 * companion's newInstance writes the two arguments that onViewCreated reads back. When the view is
 * destroyed, the current value is reported one last time and the listener is removed.
 */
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

    @Override public int getEnterAnimResId() {
        return R.anim.fragment_enter;
    }

    @Override public int getExitAnimResId() {
        return R.anim.fragment_exit;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.minutesPicker = view.findViewById(R.id.npChoseHeatingTime);


        final Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments the picker keeps its own range and value. With arguments, a
            // missing key falls back to a maximum of 60 or a value of 1.
            this.minutesPicker.setMaxValue(bundle.getInt("MAX_MINUTES", 60));

            this.minutesPicker.setValue(bundle.getInt("KEY_EXTRA_MINUTES", 1));
        }

        ParentHost parentHost = BaseFragment.getParentHost(this);
        // The host is looked up once here and captured by the listener, so every later change goes
        // to the host found when the view was created.
        final ProgressCallback callback = parentHost instanceof ProgressCallback ? (ProgressCallback) parentHost : null;
        this.minutesPicker.setOnValueChangedListener(
                (numberPicker, oldValue, newValue) -> notifyMinutesChanged(callback, numberPicker, oldValue, newValue));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.minutes_picker_fragment, parent, false);
    }

    @Override
    public void onDestroyView() {
        // The host is looked up again here rather than reusing the one captured in onViewCreated.
        ParentHost parentHost = BaseFragment.getParentHost(this);
        final ProgressCallback callback = parentHost instanceof ProgressCallback ? (ProgressCallback) parentHost : null;
        if (callback != null) {
            // Report the last chosen value before the view goes away
            callback.onProgressChanged(this.minutesPicker.getValue());
        }
        // Detaching after the final report keeps later picker changes from reaching the captured
        // callback.
        this.minutesPicker.setOnValueChangedListener(null);
        super.onDestroyView();
    }

    /**
     * Takes the listener's full argument list but forwards only newValue. A null callback drops
     * the change.
     */
    private static final void notifyMinutesChanged(ProgressCallback progressCallback, NumberPicker numberPicker, int oldValue, int newValue) {
        if (progressCallback != null) {
            progressCallback.onProgressChanged(newValue);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public static MinutesPickerFragment newInstance(int minutes, int maxTime) {
            MinutesPickerFragment fragment = new MinutesPickerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_EXTRA_MINUTES", minutes);
            bundle.putInt("MAX_MINUTES", maxTime);

            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
