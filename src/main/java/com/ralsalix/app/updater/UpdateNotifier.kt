/*
 * Shows and updates the one notification that keeps the update service in the foreground. At
 * construction it picks a NotificationCompat-based notifier for API 25 and below, or a
 * channel-based Notification.Builder notifier for newer versions, and UpdateNotifier forwards each
 * call to it. showForeground must come first, because it stores the builder that postMessage
 * reuses; until then postMessage does nothing. Every call uses the same notification id, so later
 * messages replace the text of the foreground notification and cancel removes it.
 */
package com.ralsalix.app.updater

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.ralsalix.app.R

internal class UpdateNotifier(context: Service) {

    companion object {
        /**
         * Shared by startForeground, notify and cancel so that all three act on one notification.
         */
        private const val UpdateNotificationId = 64185
        private const val CompatUpdateChannelId = "FOTAChannelId"
        private const val CompatUpdateChannelName = "UpdateService"

        private object ApiLevelCheck {
            /**
             * True for API 25 (N_MR1) and below, the levels without notification channels; API 26,
             * for example, gives false.
             */
            val isPreOreo: Boolean
                get() = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
        }
    }

    private val delegate: BaseNotifier

    init {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Chosen once per instance; the delegate never changes afterwards.
        delegate = if (ApiLevelCheck.isPreOreo) {
            CompatNotifier(context, manager)
        } else {
            LegacyNotifier(context, manager)
        }
    }

    fun cancel() {
        delegate.cancel()
    }

    fun showForeground() {
        delegate.showForeground()
    }

    fun sendMessage(msg: String) {
        delegate.postMessage(msg)
    }

    private abstract class BaseNotifier(protected val service: Service, protected val manager: NotificationManager) {
        abstract fun cancel()
        abstract fun showForeground()
        abstract fun postMessage(msg: String)
    }

    /**
     * Needs API 26 because it builds a NotificationChannel and uses the two-argument
     * Notification.Builder; UpdateNotifier creates it only when isPreOreo is false.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private class LegacyNotifier(service: Service, manager: NotificationManager): BaseNotifier(service, manager) {
        /**
         * Kept from showForeground so that later messages edit the same builder instead of
         * rebuilding the title, icon and intent.
         */
        private var builder: Notification.Builder? = null

        override fun cancel() {
            manager.cancel(UpdateNotificationId)
        }

        override fun showForeground() {
            val channelId = manager.createChannel()
            val notificationBuilder = Notification.Builder(service, channelId)
            // setOnlyAlertOnce keeps each later notify from sounding or vibrating again while only
            // the text changes.
            val builder = notificationBuilder
                .setContentTitle(service.getString(R.string.upload_title))
                .setContentText(service.getString(R.string.upload_description))
                .setSmallIcon(R.drawable.ic_download_mono)
                .setContentIntent(UpdateService.getContentIntent(service))
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)

            this.builder = builder
            // After startForegroundService this call has to come soon; UpdateService reaches it on
            // its second startUpdate pass.
            service.startForeground(UpdateNotificationId, builder.build())
        }

        override fun postMessage(msg: String) {
            builder?.let { builder ->
                builder.setContentText(msg)
                // Reposting under the same id replaces the shown text; if showForeground was never
                // called, the builder is null and nothing is posted.
                manager.notify(UpdateNotificationId, builder.build())
            }
        }

        private fun NotificationManager.createChannel(): String {
            val id = CompatUpdateChannelId
            val name = CompatUpdateChannelName
            // Creating a channel whose id already exists makes no duplicate, so running this on
            // every showForeground does no harm.
            val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)
            createNotificationChannel(channel)
            return id
        }
    }

    // Used on API 25 and below, where notification channels are not available
    private class CompatNotifier(service: Service, manager: NotificationManager): BaseNotifier(service, manager) {
        private var builder: NotificationCompat.Builder? = null

        override fun cancel() {
            manager.cancel(UpdateNotificationId)
        }

        override fun showForeground() {
            // The channel id is passed but has no effect below API 26, which is where this
            // notifier is used.
            val builder = NotificationCompat.Builder(service, CompatUpdateChannelId)
                .setContentTitle(service.getString(R.string.upload_title))
                .setContentText(service.getString(R.string.upload_description))
                .setSmallIcon(R.drawable.ic_download_mono)
                .setStyle(NotificationCompat.BigTextStyle())
                .setContentIntent(UpdateService.getContentIntent(service))
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)

            this.builder = builder
            val notification = builder.build()
            service.startForeground(UpdateNotificationId, notification)
        }

        override fun postMessage(msg: String) {
            // Same update path as the channel-based notifier: it does nothing until showForeground
            // has stored a builder.
            builder?.let { builder ->
                builder.setContentText(msg)
                manager.notify(UpdateNotificationId, builder.build())
            }
        }
    }
}
