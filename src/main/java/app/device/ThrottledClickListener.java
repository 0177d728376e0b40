/*
 * Base click listener that passes a click on to onThrottledClick only when more than the interval
 * has passed since the last click it let through. lastClickTime starts at 0, so the first click
 * passes unless the interval exceeds the current wall-clock time.
 */
package app.device;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Click listener that ignores clicks arriving within the minimum interval
 * of the last accepted click.
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

    private final long minIntervalMillis;
    private long lastClickTime;

    private static final ConstructorMarker marker = new ConstructorMarker(null);

    private static final class ConstructorMarker {
        private ConstructorMarker() {
        }

        public ConstructorMarker(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }
    }

    public abstract void onThrottledClick(View view);

    public ThrottledClickListener(long intervalMillis, int mask, DefaultConstructorMarker defaultArgsMarker) {
        // Bit 1 of mask selects the 500 ms default interval, which the no-argument constructor
        // relies on.
        this((mask & 1) != 0 ? 500L : intervalMillis);
    }

    public ThrottledClickListener() {
        this(0L, 1, null);
    }

    public ThrottledClickListener(long minIntervalMillis) {
        this.minIntervalMillis = minIntervalMillis;
    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "v");
        long now = System.currentTimeMillis();
        // The check is strictly greater: with 500 ms, a click exactly 500 ms later is dropped and
        // one 501 ms later is accepted. Dropped clicks do not restart the timer. Math.abs lets a
        // click through if the clock moved back by more than the interval.
        if (Math.abs(now - this.lastClickTime) > this.minIntervalMillis) {
            this.lastClickTime = now;
            onThrottledClick(view);
        }
    }
}
