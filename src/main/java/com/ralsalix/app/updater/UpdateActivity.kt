/*
 * Shows a device's current and available firmware and runs an update through one of two paths.
 * Devices with isGoDevice set are connected over the shared BLE wrapper and, after a delay,
 * flashed from a zip bundled in the assets through the Nordic DFU library, which reports to
 * dfuListener. Other devices are handed to the bound UpdateService, which reports through the
 * callback set on it when it connects. onCreate reads the device from the intent, binds the
 * service only when a device is present, loads the firmware list on an IO coroutine and registers
 * dfuListener, and onDestroy undoes the binding and the registration. Both paths report into the
 * same status view through setStatusText and setStatusColor.
 */
package com.ralsalix.app.updater

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.ralsalix.app.base.BaseActivity
import com.ralsalix.app.RalsaLix
import com.ralsalix.app.R
import com.ralsalix.app.control.ui.DeviceControlActivity
import com.ralsalix.app.scanning.SearchActivity
import app.devices.db.Device
import app.firmware.FirmwareInfo
import app.firmware.FirmwareLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

/**
 * The unqualified launch calls use this activity as a CoroutineScope, which it gets through
 * BaseActivity.
 */
class UpdateActivity : BaseActivity() {

    /**
     * Copied from the service's isUpdating when it connects, and false until then.
     */
    private var serviceUpdating = false
    /**
     * Set in onCreate when the intent says the current firmware is not known. It is cleared on
     * connect if the service reports an update already running.
     */
    private var pendingFirmwareCheck = false
    private var deviceData: Device? = null
    /**
     * Set on the main thread once loadFirmwareList finds an entry for the device's productId.
     * While it is null, startUpdate shows the cannot-update error.
     */
    private var firmwareInfo: FirmwareInfo? = null
    /**
     * Non-null only between onServiceConnected and any of the three loss callbacks below.
     * startUpdate requires it.
     */
    private var updateService: UpdateService? = null
    private var serviceCallback: UpdateService.LocalBinder.UpdateCallback? = null
    private lateinit var buttonCancelUpload: View
    private lateinit var buttonUpdateFirmware: View
    private lateinit var imageViewCancelUpload: ImageView
    private lateinit var textViewUpdateStatus: TextView
    private lateinit var textViewFirmwareDesc: TextView
    private lateinit var textViewCurrentFirmware: TextView
    private lateinit var textViewAvailableFirmware: TextView
    /**
     * Lazy, so the color is looked up on first use, after the activity has a context. A plain
     * initializer would run at construction, before that.
     */
    private val errorColor by lazy { ContextCompat.getColor(this, R.color.status_error) }
    private val normalColor by lazy { ContextCompat.getColor(this, R.color.status_normal) }
    /**
     * Runs the delayed notification cancels and the 5000 ms DFU start on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Passed to UpdateService.bind and unbind. Every loss path clears both the service and the
     * callback, so a later startUpdate falls into its error branch.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            val service = (iBinder as UpdateService.LocalBinder).getService()
            // A new callback is made for each connection and set on the service before
            // updateService is published.
            val callback = newServiceCallback()
            serviceCallback = callback
            service.setCallback(callback)
            updateService = service
            serviceUpdating = updateService?.isUpdating ?: false
            if (serviceUpdating) {
                pendingFirmwareCheck = false
            }
        }

        override fun onServiceDisconnected(cName: ComponentName) {
            updateService = null
            serviceCallback = null
        }

        override fun onBindingDied(name: ComponentName) {
            updateService = null
            serviceCallback = null
        }

        override fun onNullBinding(name: ComponentName) {
            updateService = null
            serviceCallback = null
        }
    }
    /**
     * Receives the DFU library's events for the isGoDevice path. Most events are only logged, and
     * only progress, completion, error and disconnect touch app state.
     */
    private val dfuListener: DfuProgressListener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) {
            Log.d("UpdateActivity", "onDeviceConnecting: deviceAddress - $deviceAddress")
        }

        override fun onDeviceDisconnecting(deviceAddress: String) {
            Log.d("UpdateActivity", "onDeviceDisconnecting: deviceAddress - $deviceAddress")
            // The shared BLE wrapper, connected in startPreUpdate, is reset whenever the library
            // reports the device disconnecting.
            RalsaLix.getInstance().bleWrapper.reset()
        }

        override fun onEnablingDfuMode(deviceAddress: String) {
            Log.d("UpdateActivity", "onEnablingDfuMode: deviceAddress - $deviceAddress")
        }

        override fun onProgressChanged(deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            Log.d("UpdateActivity", "onProgressChanged: percent - $percent")
            // The button is hidden again on every tick. The percent is shown bare inside the
            // update_status format, so 42 is passed as "42".
            buttonUpdateFirmware.visibility = View.INVISIBLE
            setStatusText(percent.toString())
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            Log.d("UpdateActivity", "onDfuProcessStarting: deviceAddress - $deviceAddress")
        }

        override fun onDfuCompleted(deviceAddress: String) {
            Log.d("UpdateActivity", "onDfuCompleted: deviceAddress - $deviceAddress")
            // The notification under DfuBaseService.NOTIFICATION_ID is cancelled 200 ms later
            // through mainHandler.
            mainHandler.postDelayed({ cancelCompleteNotification(this@UpdateActivity) }, 200)
            // The new version comes from the loaded firmware list, not from the device. The
            // unknown-version string is used if no list entry was loaded.
            showCurrentFirmware(firmwareInfo?.version ?: getString(R.string.unknown_firmware_version))
            setStatusColor(normalColor)
            // Sets the text directly, so the update_status format is not applied. The update
            // button is left as progress set it, hidden.
            textViewUpdateStatus.text = getString(R.string.update_completed)
        }

        override fun onFirmwareValidating(deviceAddress: String) {
            Log.d("UpdateActivity", "onFirmwareValidating: deviceAddress - $deviceAddress")
        }

        override fun onDfuAborted(deviceAddress: String) {
            Log.d("UpdateActivity", "onDfuAborted: deviceAddress - $deviceAddress")
        }

        // Re-shows the update button so the user can retry, and shows the library's message in the
        // error color.
        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String) {
            Log.d("UpdateActivity", "onError: error - $message")
            mainHandler.postDelayed({ cancelErrorNotification(this@UpdateActivity) }, 200)
            buttonUpdateFirmware.visibility = View.VISIBLE
            setStatusColor(errorColor)
            setStatusText(message)
        }

        // Both helpers cancel DfuBaseService.NOTIFICATION_ID through the given activity's
        // NotificationManager.
        private fun cancelCompleteNotification(activity: UpdateActivity) {
            val manager = activity.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(DfuBaseService.NOTIFICATION_ID)
        }

        private fun cancelErrorNotification(activity: UpdateActivity) {
            val manager = activity.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(DfuBaseService.NOTIFICATION_ID)
        }
    }

    /**
     * Returns with no UI change when deviceData or its productId is null, or when no firmware
     * matches the product. The available version then stays "..." and the update button stays
     * hidden, as onCreate left them.
     */
    private fun loadFirmwareList() {
        launch(Dispatchers.IO) {
            // A missing device counts as isGoDevice false here.
            val firmwareByProduct = FirmwareLoader.instance.loadFirmware(this@UpdateActivity, deviceData?.isGoDevice == true)
            val productId = deviceData?.productId ?: return@launch
            val firmware = firmwareByProduct[productId] ?: return@launch
            // The views are written only on the main thread, so the result is handed over with a
            // nested launch.
            launch(Dispatchers.Main) {
                firmwareInfo = firmware
                textViewFirmwareDesc.text = firmware.description
                textViewAvailableFirmware.text = getString(R.string.update_available_firmware, firmware.version)
                // Plain string equality, so "1.2" against "1.2.0" counts as different and the
                // update button appears.
                val isLatestInstalled = firmware.version == deviceData?.firmwareVersion
                if (isLatestInstalled) {
                    buttonUpdateFirmware.visibility = View.INVISIBLE
                    textViewUpdateStatus.text = getString(R.string.update_latest_installed)
                    textViewUpdateStatus.visibility = View.VISIBLE
                } else {
                    buttonUpdateFirmware.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Callback for the UpdateService path. Unlike dfuListener's completion, onComplete shows the
     * update button again.
     */
    private fun newServiceCallback(): UpdateService.LocalBinder.UpdateCallback {
        return object : UpdateService.LocalBinder.UpdateCallback {
            override fun onProgress(message: String) {
                buttonUpdateFirmware.visibility = View.INVISIBLE
                setStatusText(message)
            }

            override fun onComplete(message: String) {
                showCurrentFirmware(firmwareInfo?.version ?: getString(R.string.unknown_firmware_version))
                buttonUpdateFirmware.visibility = View.VISIBLE
                setStatusColor(normalColor)
                setStatusText(message)
            }

            override fun onError(message: String) {
                buttonUpdateFirmware.visibility = View.VISIBLE
                setStatusColor(errorColor)
                setStatusText(message)
            }
        }
    }

    /**
     * Puts the system-bar bottom inset into the bottom padding of the cancel button and of
     * imageViewCancelUpload, keeping their other padding. The bottom value is replaced, not added,
     * so repeated inset passes do not stack: a 48 px bar always gives 48. Returning CONSUMED stops
     * the insets from reaching v's children.
     */
    private fun applyInsetsPadding(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, insets.bottom)
        imageViewCancelUpload.setPadding(imageViewCancelUpload.paddingLeft, imageViewCancelUpload.paddingTop, imageViewCancelUpload.paddingRight, insets.bottom)
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * Goes back to DeviceControlActivity for the device, or only finishes when none came in. The
     * back handler instead opens SearchActivity in that case.
     */
    private fun onCancelClick(view: View) {
        deviceData?.let { DeviceControlActivity.start(this, it) }
        finish()
    }

    private fun onUpdateClick(view: View) {
        startUpdate()
    }

    private fun showCurrentFirmware(version: String?) {
        textViewCurrentFirmware.text = getString(R.string.update_current_firmware, version)
    }

    private fun startUpdate() {
        // The properties are copied into locals so the null checks smart-cast them.
        val device = deviceData
        val service = updateService
        val firmware = firmwareInfo
        if (device != null && firmware != null && service != null) {
            // isGoDevice devices bypass UpdateService and use the DFU library, but this branch is
            // still reached only when the service is connected.
            if (device.isGoDevice) {
                startPreUpdate()
            } else {
                // "..." is a placeholder shown until the service's first onProgress.
                setStatusText("...")
                setStatusColor(normalColor)
                buttonUpdateFirmware.visibility = View.INVISIBLE
                service.startUpdate(device, firmware)
            }
        } else {
            val errorText = getString(R.string.update_cannot_firmware)
            setStatusText(errorText)
            setStatusColor(errorColor)
            buttonUpdateFirmware.visibility = View.VISIBLE
        }
    }

    /**
     * Called only from startUpdate after its null checks, so deviceData!! below holds. The steps
     * run in order: connect, schedule the DFU start 5000 ms out, then start scanning.
     */
    private fun startPreUpdate() {
        setStatusText(getString(R.string.update_pre_update))
        setStatusColor(normalColor)
        buttonUpdateFirmware.visibility = View.INVISIBLE

        RalsaLix.getInstance().bleWrapper.connect(deviceData!!.address)
        // After 5000 ms it logs whether the BLE wrapper is ready and hands the update to the
        // Nordic DFU service, which reports back through dfuListener.
        mainHandler.postDelayed({ logDfuMode(); startDfu() }, 5000)
        RalsaLix.getInstance().bleWrapper.startScan(true)
    }

    private fun logDfuMode() {
        Log.d("UpdateActivity", "updateGo: isDfuMode - " + RalsaLix.getInstance().bleWrapper.isReady)
    }

    private fun startDfu() {
        // Runs from the 5000 ms post on the main looper, after startUpdate has already checked
        // deviceData.
        val device = deviceData!!
        // The DFU library reads a file path, so the packaged asset is copied to the cache first.
        val zip = File(cacheDir, "go_firmware.zip")
        // Any earlier copy is overwritten. Both streams are closed by use, even if the copy
        // throws.
        assets.open(GO_FIRMWARE_PACKAGE).use { input -> zip.outputStream().use { input.copyTo(it) } }
        // Creates the library's notification channel, which Android 8.0 and later require before
        // the service posts its notification.
        DfuServiceInitiator.createDfuNotificationChannel(this)
        DfuServiceInitiator(device.address).setDeviceName(device.name).setZip(zip.path).start(this, DfuService::class.java)
    }

    /**
     * Wraps text in the update_status format. It also makes the status view visible, since
     * onCreate starts it INVISIBLE.
     */
    private fun setStatusText(text: String) {
        textViewUpdateStatus.text = getString(R.string.update_status, text)
        if (textViewUpdateStatus.visibility != View.VISIBLE) {
            textViewUpdateStatus.visibility = View.VISIBLE
        }
    }

    private fun setStatusColor(color: Int) {
        textViewUpdateStatus.setTextColor(color)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        // Keeps the display awake while this screen is shown, so it does not sleep during a long
        // update.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        buttonCancelUpload = findViewById(R.id.buttonCancelUpload)
        imageViewCancelUpload = findViewById(R.id.imageViewCancelUpload)
        textViewUpdateStatus = findViewById(R.id.textViewUpdateStatus)
        buttonUpdateFirmware = findViewById(R.id.buttonUpdateFirmware)
        textViewFirmwareDesc = findViewById(R.id.textViewFirmwareDesc)
        textViewCurrentFirmware = findViewById(R.id.textViewCurrentFirmware)
        textViewAvailableFirmware = findViewById(R.id.textViewAvailableFirmware)

        // Insets are handled on the cancel button, and applyInsetsPadding also pads
        // imageViewCancelUpload.
        ViewCompat.setOnApplyWindowInsetsListener(buttonCancelUpload) { v, insets -> applyInsetsPadding(v, insets) }

        // Initial state: no update button and no status until the firmware list or a service
        // callback sets them.
        buttonUpdateFirmware.visibility = View.INVISIBLE
        textViewUpdateStatus.visibility = View.INVISIBLE
        showCurrentFirmware(getString(R.string.unknown_firmware_version))
        textViewAvailableFirmware.text = getString(R.string.update_available_firmware, "...")
        buttonCancelUpload.setOnClickListener { v -> onCancelClick(v) }
        buttonUpdateFirmware.setOnClickListener { v -> onUpdateClick(v) }

        // The key must match the one written in the companion start.
        deviceData = intent.getParcelableExtra<Device>("EXTRA_DEVICE_DATA")
        deviceData?.let {
            // The service is bound only when a device is present, and onDestroy unbinds under the
            // same check.
            UpdateService.bind(this@UpdateActivity, serviceConnection)
            // When the caller knows the current firmware, the device's firmwareVersion replaces
            // the unknown-version text.
            if (intent.getBooleanExtra("EXTRA_HAS_FIRMWARE", false)) {
                showCurrentFirmware(it.firmwareVersion)
            } else {
                pendingFirmwareCheck = true
            }
        }

        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Returns to the device's control screen, or to SearchActivity when no device came
                // with the intent.
                deviceData?.let { DeviceControlActivity.start(this@UpdateActivity, it) } ?: SearchActivity.start(this@UpdateActivity)
                finish()
            }
        }.also { onBackPressedDispatcher.addCallback(this, it) }
        // Runs even without a device and then returns early inside its coroutine.
        loadFirmwareList()
        completeSetup()

        // Registered after the views are bound, because dfuListener writes to them.
        DfuServiceListenerHelper.registerProgressListener(this, dfuListener)
    }

    override fun onDestroy() {
        // Bound in onCreate only when a device came with the intent.
        if (deviceData != null) UpdateService.unbind(this@UpdateActivity, serviceConnection)
        super.onDestroy()
        // Unregistering ends dfuListener's view updates for this activity. The DFU library keeps
        // running in its own service.
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuListener)
    }

    companion object {
        /**
         * The asset that startDfu copies into the cache directory for every isGoDevice update.
         */
        private const val GO_FIRMWARE_PACKAGE = "firmware/go_firmware.zip"

        /**
         * Fills both extras that onCreate reads, under the same keys.
         */
        fun start(context: Context, device: Device, hasFirmware: Boolean) {
            val intent = Intent(context, UpdateActivity::class.java)
            intent.putExtra("EXTRA_DEVICE_DATA", device)
            intent.putExtra("EXTRA_HAS_FIRMWARE", hasFirmware)
            context.startActivity(intent)
        }
    }
}
