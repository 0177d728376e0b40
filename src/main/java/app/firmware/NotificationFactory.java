package app.firmware;

import android.app.Notification;
import android.content.Context;

/**
 * Factory class for creating notification builders
 */
public abstract class NotificationFactory {

    /**
     * Creates a Notification.Builder for the given channel
     *
     * @param context The context for creating the builder
     * @param channelId The notification channel ID
     * @return A Notification.Builder instance
     */
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        // This constructor needs API 26 or later. The channel must already be registered for the
        // notification to be shown.
        return new Notification.Builder(context, channelId);
    }
}
