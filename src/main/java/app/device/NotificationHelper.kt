/*
 * Posts or cancels a single notification under a fixed ID. Tapping it opens DeviceControlActivity,
 * which gets the Device as an extra when one is given. Posting again replaces the earlier
 * notification. Up to API 25 it is built with NotificationCompat. On newer versions it is built
 * with the platform builder, and its channel is created before the notification is posted.
 */
package app.device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.devices.db.Device
import com.ralsalix.app.R
import com.ralsalix.app.control.ui.DeviceControlActivity

object NotificationHelper {

    /**
     * Used by both showNotification and cancelNotification, so cancel removes what show posted.
     */
    private const val NOTIFICATION_ID = 64184
    private const val NOTIFICATION_CHANNEL_ID = "channel64184"
    private const val EXTRA_DEVICE_DATA = "EXTRA_DEVICE_DATA"

    fun cancelNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
    }

    private fun isOldAndroid() : Boolean {
        // N_MR1 is API 25; notification channels exist only from API 26.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
    }

    fun showNotification(context: Context, device: Device?) {
        val i = Intent()
        i.component = ComponentName(context, DeviceControlActivity::class.java)
        // If the activity is already on top, it is reused and gets the intent through onNewIntent.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        device?.also {
            i.putExtra(EXTRA_DEVICE_DATA, it)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the device from the latest call.
        val pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification : Notification
        if (isOldAndroid()) {
            // The vibrate array is wait, vibrate, pause in milliseconds: wait 100 ms, then vibrate
            // 100 ms. The notification closes when tapped.
            val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_temp)
                    .setContentTitle(context.getString(R.string.notification_title))
                    .setContentText(context.getString(R.string.notification_message))
                    .setVibrate(longArrayOf(100,100,0,0,0))
                    .setDefaults(0)
                    .setContentIntent(pi)
                    .setAutoCancel(true)

            notification = builder
                    .build()
        } else {
            // Unlike the older path, this notification stays after a tap and alerts only the first
            // time it is posted.
            val builder = Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(context.getString(R.string.notification_title))
                    .setContentText(context.getString(R.string.notification_message))
                    .setSmallIcon(R.drawable.ic_temp)
                    .setContentIntent(pi)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)

            notification = builder
                    .build()

            val channel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "Heating chanel $NOTIFICATION_ID", NotificationManager.IMPORTANCE_DEFAULT)

            // From API 26 vibration belongs to the channel, and a channel's settings do not change
            // once it is created.
            channel.vibrationPattern = longArrayOf(100, 100, 0, 0, 0)

            // Creating a channel that already exists does no harm, and the channel must exist
            // before notify is called.
            notificationManager.createNotificationChannel(channel)
        }


        notificationManager.notify(NOTIFICATION_ID, notification)
    }

}
