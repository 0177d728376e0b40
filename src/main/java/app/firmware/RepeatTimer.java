/*
 * Base class for a bounded retry loop driven by an Android Handler. Each scheduleNext call counts
 * an attempt and posts message 0 after delayMillis. When that message arrives, the handler calls
 * onRetry. Once maxAttempts are used up, scheduleNext calls onRetriesExhausted instead. reset
 * removes any pending retry and sets the count back to zero. The handler uses the constructing
 * thread's Looper, so onRetry runs on that thread.
 */
package app.firmware;

import android.os.Handler;
import android.os.Message;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class RepeatTimer {
    private final int maxAttempts;
    private final long delayMillis;
    private final Handler handler;
    private int attempt;

    private static final ConstructorMarker marker = new ConstructorMarker(null);

    private static final class ConstructorMarker {
        private ConstructorMarker() {
        }

        public ConstructorMarker(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }
    }

    public abstract void onRetriesExhausted();

    public abstract void onRetry();

    public RepeatTimer(int maxAttempts, long delayMillis, int mask, DefaultConstructorMarker defaultArgsMarker) {
        // Bits 1 and 2 of mask select the defaults of 5 attempts and 1000 ms.
        this((mask & 1) != 0 ? 5 : maxAttempts, (mask & 2) != 0 ? 1000L : delayMillis);
    }

    public RepeatTimer(int maxAttempts, long delayMillis) {
        int effectiveMaxAttempts = maxAttempts;
        
        // A negative value falls back to 5. Zero is kept, so the first scheduleNext goes straight
        // to onRetriesExhausted.
        if (effectiveMaxAttempts < 0) {
            effectiveMaxAttempts = 5;
        }
        this.maxAttempts = effectiveMaxAttempts;
        this.delayMillis = delayMillis >= 0 ? delayMillis : 1000L;
        this.handler = new Handler(message -> handleTimerMessage(this, message));
    }

    private static final boolean handleTimerMessage(RepeatTimer timer, Message it) {
        Intrinsics.checkNotNullParameter(timer, "this$0");
        Intrinsics.checkNotNullParameter(it, "it");
        if (it.what == 0) {
            timer.onRetry();
        }
        // Returning false lets the Handler continue its normal dispatch. Messages with other codes
        // are ignored.
        return false;
    }

    public final void reset() {
        this.handler.removeMessages(0);
        this.attempt = 0;
    }

    public final void scheduleNext() {
        // With maxAttempts 5, calls one to five each schedule a retry and the sixth reports
        // exhaustion. Only reset lowers the count.
        if (this.attempt < this.maxAttempts) {
            this.attempt++;
            this.handler.sendEmptyMessageDelayed(0, this.delayMillis);
            return;
        }
        onRetriesExhausted();
    }
}
