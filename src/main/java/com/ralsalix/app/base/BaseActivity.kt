/*
 * Applies the saved locale before any resources load and recreates the screen on resume if the
 * language changed. It watches Bluetooth state broadcasts between onStart and onStop. Every
 * Bluetooth change, every resume and every permission result runs checkReady, which reports scan
 * and ready states only when they change. The MainScope jobs are cancelled in onDestroy.
 */
package com.ralsalix.app.base

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import app.device.LocaleManager
import app.device.PermissionUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.greenrobot.eventbus.EventBus

/**
 * Base of every screen: applies the saved language, reports Bluetooth on/off, scan permission and
 * readiness (Bluetooth on and permissions granted), and gives a main-thread coroutine scope that
 * is cancelled with the activity.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    /**
     * onStop and onDestroy both unregister, and unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered, so this flag turns the second call into a no-op.
     */
    private var bluetoothReceiverRegistered = false
    /**
     * This is false only before the first checkReady, so only that call passes true as the last
     * argument of ensurePermissions.
     */
    private var permissionsRequested = false
    /**
     * canScan and ready start as null, which equals neither true nor false, so the first
     * checkReady always reports both.
     */
    private var canScan: Boolean? = null
    private var ready: Boolean? = null

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The default is ERROR, and the intermediate TURNING_ON and TURNING_OFF states match
            // no branch, so they are ignored.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_ON -> onBluetoothEnabled()
                BluetoothAdapter.STATE_OFF -> onBluetoothDisabled()
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The wrapped context carries the saved language, so every resource this activity loads
        // uses it from the start.
        super.attachBaseContext(LocaleManager.instance.refreshLanguage(newBase))
    }

    override fun onStart() {
        super.onStart()
        registerBluetoothReceiver()
    }

    override fun onStop() {
        unregisterBluetoothReceiver()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Another screen may have changed the language meanwhile.
        if (LocaleManager.instance.applyIfChanged(this)) recreate() else checkReady()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are left to subclasses.
        if (requestCode == PERMISSIONS_REQUEST) checkReady()
    }

    override fun onDestroy() {
        unregisterBluetoothReceiver()
        // Cancels every coroutine launched in this activity's scope before it is destroyed.
        cancel()
        super.onDestroy()
    }

    protected open fun onBluetoothEnabled() = checkReady()

    protected open fun onBluetoothDisabled() = checkReady()

    /** Called when scanning becomes possible (true) or impossible (false) through the permissions. */
    protected open fun onScanStateChanged(ok: Boolean) {}

    /** Called when the app becomes ready (Bluetooth on and permissions granted) or stops being ready. */
    open fun onReadyChanged(ready: Boolean) {}

    /** Registers for Bluetooth on/off and reports the current state at once. */
    fun registerBluetoothReceiver() {
        if (!bluetoothReceiverRegistered) {
            registerReceiver(bluetoothReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            bluetoothReceiverRegistered = true
        }
        // Running this on every call means each onStart re-checks readiness against the current
        // adapter state, not only on broadcasts.
        if (isBluetoothOn()) onBluetoothEnabled() else onBluetoothDisabled()
    }

    fun unregisterBluetoothReceiver() {
        if (bluetoothReceiverRegistered) {
            unregisterReceiver(bluetoothReceiver)
            bluetoothReceiverRegistered = false
        }
    }

    fun registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    fun unregisterEventBus() {
        EventBus.getDefault().unregister(this)
    }

    /** Lets the content draw behind the system bars; the screens pad themselves by the insets. */
    fun initBaseUi() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    /**
     * Currently does exactly what initBaseUi does.
     */
    fun completeSetup() = initBaseUi()

    /**
     * A missing BluetoothManager or adapter counts as off.
     */
    private fun isBluetoothOn(): Boolean =
        (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.isEnabled == true

    /** Asks for missing permissions once per screen, then reports scan and ready changes. */
    private fun checkReady() {
        // The first call passes true for asking and later calls pass false, so permissions are
        // requested at most once per activity instance.
        val granted = PermissionUtils.ensurePermissions(this, REQUIRED_PERMISSIONS, PERMISSIONS_REQUEST, !permissionsRequested)
        permissionsRequested = true
        if (canScan != granted) {
            canScan = granted
            onScanStateChanged(granted)
        }
        // Example: permissions granted with Bluetooth off reports onScanStateChanged(true) and
        // onReadyChanged(false); turning Bluetooth on later reports only onReadyChanged(true).
        val nowReady = granted && isBluetoothOn()
        if (ready != nowReady) {
            ready = nowReady
            onReadyChanged(nowReady)
        }
    }

    private companion object {
        /**
         * Checked in onRequestPermissionsResult to pick out this activity's own request.
         */
        const val PERMISSIONS_REQUEST = 1001
        val REQUIRED_PERMISSIONS =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                /**
                 * From Android 12 (API 31) scanning and connecting need these runtime permissions;
                 * older versions need fine location for BLE scans.
                 */
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
