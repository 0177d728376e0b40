/*
 * Runs a firmware update for one device as a foreground service and reports its progress to a
 * bound screen and to a notification. A client binds, takes the service from LocalBinder,
 * registers an UpdateCallback and calls startUpdate. That first call only sends a start intent to
 * the service itself; onStartCommand then calls startUpdate again with running set, which shows
 * the notification, takes a wake lock and parses the firmware on a background dispatcher. After a
 * successful parse, an UpdateManager connects and its statuses become text. Terminal states, parse
 * failures, unknown commands and uncaught coroutine errors all lead to stopUpdating.
 */
package com.ralsalix.app.updater

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import com.ralsalix.app.splash.SplashActivity
import app.devices.db.Device
import app.firmware.FirmwareInfo
import com.ralsalix.app.R
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class UpdateService : Service(), CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = scopeContext

    private val job = SupervisorJob()
    /**
     * Catches failures that escape any launched coroutine, such as the firmware parse. It reports
     * the timeout text and schedules stopUpdating on the main thread.
     */
    private val exceptionHandler = CoroutineExceptionHandler { context, th ->
        Log.e(tag, "Error has occurred! $context", th)
        handleTimeout()
        launch(Dispatchers.Main) { stopUpdating() }
    }
    /**
     * Because the job is a SupervisorJob, one failed child does not cancel the scope, so the
     * handler can still launch its cleanup.
     */
    private val scopeContext: CoroutineContext = (Dispatchers.Main + job) + exceptionHandler

    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Held weakly so the service does not keep a finished screen alive; each use goes through
     * get() and skips the call once the client is gone.
     */
    private var callback: WeakReference<LocalBinder.UpdateCallback>? = null

    /**
     * Lazy because getString needs the service's context, which is attached only after
     * construction.
     */
    private val progressText: String by lazy { getString(R.string.update_progress) }
    private val verifyingText: String by lazy { getString(R.string.update_verifying) }
    private val downloadingText: String by lazy { getString(R.string.update_downloading) }
    private val errorUpdateText: String by lazy { getString(R.string.update_error) }
    private val completeText: String by lazy { getString(R.string.update_completed) }
    private val timeoutErrorText: String by lazy { getString(R.string.update_timeout_error) }

    private val notifier: UpdateNotifier by lazy { UpdateNotifier(this) }

    private var updateController: UpdateManager? = null
    /**
     * Tells a client's first startUpdate call apart from the service's own second call, which
     * comes through onStartCommand.
     */
    private var running = false

    companion object {
        private const val tag = "UpdateService"
        private const val ArgDevice = "device"
        private const val ArgFirmware = "firmware"
        private const val ArgCommand = "command"
        private const val CommandStart = 1

        fun bind(context: Activity, serviceConnection: ServiceConnection): Boolean {
            val intent = Intent(context, UpdateService::class.java)
            return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }

        fun unbind(context: Activity, serviceConnection: ServiceConnection) {
            return context.unbindService(serviceConnection)
        }

        /**
         * Tapping the notification opens SplashActivity. FLAG_IMMUTABLE gives the intent the
         * explicit mutability that newer Android versions require.
         */
        fun getContentIntent(context: Context): PendingIntent {
            val intent = Intent(context, SplashActivity::class.java)
            val flags = PendingIntent.FLAG_IMMUTABLE

            return PendingIntent.getActivity(context, 0, intent, flags)
        }

        /**
         * Uses the application context so the start does not depend on the calling screen; device
         * and firmware travel as parcelables and come back in onStartCommand.
         */
        private fun startService(context: Context, device: Device, firmware: FirmwareInfo) {
            val intent = Intent(context.applicationContext, UpdateService::class.java).apply {
                putExtra(ArgDevice, device)
                putExtra(ArgFirmware, firmware)
                putExtra(ArgCommand, CommandStart)
            }

            // From API 26 on, startForegroundService requires a startForeground call soon after,
            // and showForeground makes that call.
            when (isPreOreo()) {
                true -> context.startService(intent)
                else -> context.startForegroundService(intent)
            }
        }

        private fun isPreOreo() = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder(this)

    /**
     * Cancels the job so pending coroutines stop, including status updates still queued for the
     * main thread.
     */
    override fun onDestroy() {
        Log.d(tag, "onDestroy()")
        notifier.cancel()
        callback?.clear()
        callback = null
        job.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.getIntExtra(ArgCommand, -1)) {
                CommandStart -> {
                    running = true
                    val device = intent.getParcelableExtra<Device>(ArgDevice) ?: return START_NOT_STICKY
                    val firmware = intent.getParcelableExtra<FirmwareInfo>(ArgFirmware) ?: return START_NOT_STICKY
                    startUpdate(device, firmware)
                }
                else -> {
                    // A missing command reads as -1 and lands here. Any command other than
                    // CommandStart counts as a failed run: the client and the notification get the
                    // timeout text, and the service stops.
                    handleTimeout()
                    stopUpdating()
                }
            }
        }

        // The system does not recreate the service after killing it, so an interrupted update is
        // not resumed.
        return START_NOT_STICKY
    }

    /**
     * Dropping the callback means statuses from the rest of the update no longer reach the
     * departed client.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        Log.d(tag, "onUnbind()")
        callback?.clear()
        callback = null
        return super.onUnbind(intent)
    }

    fun setCallback(callback: LocalBinder.UpdateCallback) {
        this.callback?.clear()
        this.callback = WeakReference(callback)
    }

    val isUpdating: Boolean get() = updateController?.isUploading() ?: false

    /**
     * When running is false, the call goes through a start intent so the service is started and
     * not only bound; the same arguments then come back here.
     */
    fun startUpdate(device: Device, firmware: FirmwareInfo) {
        if (!running) {
            UpdateService.startService(this, device, firmware)
        } else {
            // The notification must be up before the startForegroundService deadline, and the wake
            // lock must be held before the long transfer begins.
            notifier.showForeground()
            acquireWakeLock()
            loadFirmware(device, firmware)
        }
    }

    private fun loadFirmware(device: Device, firmware: FirmwareInfo) {
        updateController = UpdateManager(device.address)

        // Parse the firmware off the main thread, then continue on the main thread
        launch(Dispatchers.Default) {
            val hex = HexParser.INSTANCE.parse(this@UpdateService, firmware)
            launch(Dispatchers.Main) {
                onFirmwareLoaded(hex)
            }
        }
    }

    private fun onFirmwareLoaded(result: HexParser.Result) {
        if (result is HexParser.Result.Success) {
            // Each status is handled in its own main-thread coroutine, so the callback and
            // notification updates run on the main thread whichever thread reports the status.
            updateController?.setStatusListener { status ->
                launch(Dispatchers.Main) {
                    val message = when (status) {
                        // Terminal states stop the service first, then tell the client. The final
                        // text is still posted to the notification below.
                        // StkUpdater's names for a wrong bootloader version, a wrong signature
                        // and a failed read-back; it never sends Validating.
                        DfuState.Connecting.INSTANCE,
                        DfuState.Completed.INSTANCE,
                        DfuState.Paused.INSTANCE,
                        DfuState.Validating.INSTANCE -> {
                            stopUpdating()
                            callback?.get()?.onError(errorUpdateText)
                            errorUpdateText
                        }
                        DfuState.Preparing.INSTANCE -> {
                            stopUpdating()
                            callback?.get()?.onError(timeoutErrorText)
                            timeoutErrorText
                        }
                        // Sent when the bootloader has left programming mode.
                        DfuState.Cancelled.INSTANCE -> {
                            stopUpdating()
                            callback?.get()?.onComplete(completeText)
                            completeText
                        }
                        DfuState.Resuming.INSTANCE -> verifyingText
                        is DfuState.Progress -> {
                            // For example, a percent of 42 gives the progress text followed by "
                            // 42%".
                            val text = "$progressText ${status.percent}%"
                            callback?.get()?.onProgress(text)
                            text
                        }
                        // Carries the percent of pages verified.
                        is DfuState.Failure -> {
                            // For example, a code of 70 gives the verifying text followed by "
                            // 70%".
                            val text = "$verifyingText ${status.code}%"
                            callback?.get()?.onProgress(text)
                            text
                        }
                        // Idle, Aborted (synced), Transferring (bootloader version ok), Rebooting
                        // (device set).
                        else -> downloadingText
                    }

                    Log.d(tag, "onStatusChanged() $message")
                    // Runs for every status, terminal ones too after stopUpdating, so the
                    // notification ends on the final message.
                    notifier.sendMessage(message)
                }
            }

            updateController?.connect(DfuProtocol.Default.INSTANCE, result.hex)
        } else {
            // A failed parse never connects; the service stops, and both the notification and the
            // client get the generic error text.
            stopUpdating()
            Log.e(tag, "Error during load firmware $result")
            notifier.sendMessage(errorUpdateText)
            callback?.get()?.onError(errorUpdateText)
        }
    }

    /**
     * Posts to the main thread, so it can be called from the exception handler whatever thread
     * that handler runs on.
     */
    private fun handleTimeout() {
        launch(Dispatchers.Main) {
            callback?.get()?.onError(timeoutErrorText)
            notifier.sendMessage(timeoutErrorText)
        }
    }

    private fun acquireWakeLock() {
        // Only one lock per service: repeated starts reuse the lock already held instead of
        // acquiring another.
        if (wakeLock == null) {
            val name = getString(R.string.app_name) + ":UpdateService_WakeLock"
            val flag = PowerManager.PARTIAL_WAKE_LOCK
            val manager = getSystemService(Context.POWER_SERVICE) as PowerManager
            val lock = manager.newWakeLock(flag, name).apply {
                // Held until stopUpdating releases it, however long the transfer takes.
                acquire()
            }

            wakeLock = lock
            Log.d(tag, "acquireWakeLock() $name")
        }
    }

    private fun releaseWakeLock() {
        try {
            wakeLock?.apply {
                // Releasing a lock that is not held throws, so the check comes first; any other
                // error is only logged.
                if (isHeld) {
                    release()
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "Error during release wakelock", e)
        }

        // Cleared even if the release failed, so the next acquireWakeLock creates a fresh lock.
        wakeLock = null
        Log.d(tag, "releaseWakeLock()")
    }

    private fun stopUpdating() {
        Log.d(tag, "stopUpdateService")
        updateController?.disconnect()
        // Removing the listener stops further statuses from reaching this service after the
        // disconnect.
        updateController?.setStatusListener(null)
        releaseWakeLock()
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true)
        stopSelf()
        // Reset last, so a later client startUpdate goes through the start intent again.
        running = false
    }

    /**
     * Hands this same instance to bound clients, which works only within one process;
     * UpdateCallback is what a client implements to receive the text.
     */
    class LocalBinder(private val service: UpdateService): Binder() {
        fun getService(): UpdateService = service

        interface UpdateCallback {
            fun onProgress(message: String)
            fun onComplete(message: String)
            fun onError(message: String)
        }
    }
}
