/*
 * A splash screen that waits a fixed delay and then opens the search, device-control or update
 * screen before finishing. Three triggers compete. Readiness schedules search. The scan-list
 * observer picks a qualifying last-bound device, schedules control and starts a BLE connection.
 * Binding to UpdateService schedules the update screen when an update is running and the connected
 * address matches the repository's current device. Every trigger goes through SplashHandler, where
 * each schedule cancels whatever is pending, so the latest call wins and the 2400 ms delay
 * restarts. When the message fires, events and observers are unregistered and the activity
 * finishes. onDestroy cancels any pending message and unbinds the service.
 */
package com.ralsalix.app.splash

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.device.ViewAnimations
import app.devices.db.Device
import app.devices.db.DeviceViewModel
import com.ralsalix.app.base.BaseActivity
import com.ralsalix.app.RalsaLix
import com.ralsalix.app.R
import com.ralsalix.app.control.ui.DeviceControlActivity
import com.ralsalix.app.scanning.SearchActivity
import com.ralsalix.app.updater.UpdateActivity
import com.ralsalix.app.updater.UpdateService
import com.ralsalix.app.events.UploadEvent
import device.protocol.CommandParser
import device.protocol.DeviceModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity() {

    /**
     * The handler runs on the main looper and holds the activity only weakly, so a pending message
     * does not keep a destroyed activity alive. If the activity has been collected, the message
     * does nothing.
     */
    private class SplashHandler(
        activity: SplashActivity
    ) : Handler(Looper.getMainLooper()) {

        private companion object {

            /**
             * The delay is counted from the latest schedule call, not from activity start.
             */
            private const val SPLASH_DURATION_MS = 2400L
            private const val NAVIGATE_TO_SEARCH_SCREEN_MSG = 100
            private const val NAVIGATE_TO_CONTROL_SCREEN_MSG = 200
            private const val NAVIGATE_TO_UPDATE_SCREEN_MSG = 300
        }

        private val activityRef = WeakReference(activity)

        fun schedule(device: Device) {
            cancel()
            sendMessageDelayed(obtainMessage(NAVIGATE_TO_CONTROL_SCREEN_MSG, device), SPLASH_DURATION_MS)
        }

        fun scheduleSearch() {
            cancel()
            sendMessageDelayed(obtainMessage(NAVIGATE_TO_SEARCH_SCREEN_MSG), SPLASH_DURATION_MS)
        }

        fun scheduleUpdate(device: Device) {
            cancel()
            sendMessageDelayed(obtainMessage(NAVIGATE_TO_UPDATE_SCREEN_MSG, device), SPLASH_DURATION_MS)
        }

        /**
         * Passing null removes every pending message and callback on this handler.
         */
        fun cancel() {
            removeCallbacksAndMessages(null)
        }

        override fun handleMessage(msg: Message) {
            activityRef.get()?.apply {
                unregisterEvents()
                when {
                    // The order matters: any message without a Device, including the search
                    // message whose obj is null, goes to search whatever its what is.
                    msg.obj !is Device -> SearchActivity.start(this)
                    msg.what == NAVIGATE_TO_CONTROL_SCREEN_MSG -> (msg.obj as Device).run { DeviceControlActivity.start(this@apply, this) }
                    msg.what == NAVIGATE_TO_UPDATE_SCREEN_MSG -> (msg.obj as Device).run { UpdateActivity.start(this@apply, this, false) }
                    else -> SearchActivity.start(this)
                }
                // finish runs after the next screen is started, so the splash never stays behind
                // it on the back stack.
                finish()
            }
        }
    }

    private var updatingInProgress = false
    private var updateService: UpdateService? = null

    private val viewModel: DeviceViewModel by viewModels()

    private lateinit var sloganView: TextView
    private lateinit var appVersionView: TextView

    private val splashHandler: SplashHandler by lazy { SplashHandler(this) }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            updateService = (binder as UpdateService.LocalBinder).getService()
            navigateToUpdateScreen()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            updateService = null
        }
    }

    private fun connectToLastDevice(devices: List<Device>) {
        // && binds tighter than ||. A last-bound device qualifies if it has bit2, or if it has
        // bit1 and is either not a LifeDevice or a LifeDevice that also has bit3. If none
        // qualifies, nothing is scheduled.
        val device = devices.firstOrNull { candidate ->
            candidate.isLastBound && (CommandParser.INSTANCE.hasBit2(candidate.payload) ||
                CommandParser.INSTANCE.hasBit1(candidate.payload) &&
                (candidate.productId != DeviceModel.LifeDevice.INSTANCE.productId ||
                    candidate.productId == DeviceModel.LifeDevice.INSTANCE.productId && CommandParser.INSTANCE.hasBit3(candidate.payload)))
        } ?: return
        connectToDevice(device)
    }

    private fun connectToDevice(device: Device) {
        val bleWrapper = RalsaLix.getInstance().bleWrapper
        // If a connection already exists, no control screen is scheduled, and any earlier schedule
        // such as search stays in effect.
        if (bleWrapper.isConnected) {
            Log.d("SplashActivity", "Device is already connected")
            return
        }
        Log.d("SplashActivity", "Heating enabled. Connecting to $device")
        splashHandler.schedule(device)
        viewModel.removeObservers(this)
        bleWrapper.connect(device.address)
    }

    private fun navigateToUpdateScreen() {
        // A service that is not yet bound counts as not updating.
        val updating = updateService?.isUpdating ?: false
        updatingInProgress = updating
        Log.d("SplashActivity", "navigateToUpdateScreen() Updating in progress: $updating")
        if (updatingInProgress) {
            // The repository is read off the main thread. Scheduling from this worker is possible
            // because the handler delivers on the main looper.
            launch(Dispatchers.Default) {
                val connectedAddress = RalsaLix.getInstance().bleWrapper.address
                val lastConnected = RalsaLix.getInstance().repository.getCurrentDevice()
                Log.d("SplashActivity", "navigateToUpdateScreen() Connected to: $connectedAddress. Last connected: $lastConnected")
                // Both a non-null current device and a matching connected address are required.
                // Otherwise no update navigation is scheduled, and any earlier schedule remains.
                if (lastConnected?.address == connectedAddress && lastConnected != null) {
                    splashHandler.scheduleUpdate(lastConnected)
                }
            }
        }
    }

    override fun onReadyChanged(ready: Boolean) {
        super.onReadyChanged(ready)

        if (ready) {
            // This search schedule is a fallback, because a later control or update schedule
            // cancels and replaces it.
            splashHandler.scheduleSearch()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)
        sloganView = findViewById<TextView>(R.id.slogan).apply { ViewAnimations.fadeInWithDefaults(this, 0, 0, null, 7, null) }
        appVersionView = findViewById<TextView>(R.id.appVersion).apply {
            // The bottom padding is set to the system-bar inset so the version text clears the
            // navigation bar. CONSUMED stops the insets from reaching child views.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view: View, windowInsets: WindowInsetsCompat ->
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.bottom)
                WindowInsetsCompat.CONSUMED
            }
            text = getString(R.string.app_name) + " " + getString(R.string.version)
        }
        viewModel.observeScanList(this) { devices -> connectToLastDevice(devices) }
        registerEventBus()
        // Once bound, onServiceConnected calls navigateToUpdateScreen, so the update check runs
        // only after the connection is up.
        UpdateService.bind(this, serviceConnection)
    }

    /**
     * This runs both when navigation fires and in onDestroy, so it can be called twice.
     */
    private fun unregisterEvents() {
        Log.d("SplashActivity", "Unregister events")
        unregisterEventBus()
        viewModel.removeObservers(this)
    }

    override fun onDestroy() {
        Log.d("SplashActivity", "onDestroy()")
        // Pending navigation is cancelled first so no message fires against an activity that is
        // being destroyed.
        this.splashHandler.cancel()
        unregisterEvents()
        UpdateService.unbind(this, serviceConnection)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventReceived(event: UploadEvent) {
        // Only a DataEvent whose value is exactly 100 starts a scan. All other upload events are
        // ignored.
        if (event is UploadEvent.DataEvent && 100 == event.value()) {
            RalsaLix.getInstance().bleWrapper.startScan(false)
        }
    }
}
