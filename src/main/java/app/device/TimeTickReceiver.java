/*
 * Broadcast receiver for the system's once-a-minute time tick. It posts the UploadEvent.TimeTick
 * singleton on the default EventBus for every broadcast it receives. The static getTimeTickFilter
 * and Companion.getFilter return the same IntentFilter instance to register it with. The time tick
 * can only be received by a receiver registered in code.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.greenrobot.eventbus.EventBus;
import com.ralsalix.app.events.UploadEvent;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TimeTickReceiver extends BroadcastReceiver {

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }

        public final IntentFilter getFilter() {
            return getTimeTickFilter();
        }
    }

    public static final Companion Companion = new Companion(null);

    private static final IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);

    public static final IntentFilter getTimeTickFilter() {
        return timeTickFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored.
        EventBus.getDefault().post(UploadEvent.TimeTick.INSTANCE);
    }
}
