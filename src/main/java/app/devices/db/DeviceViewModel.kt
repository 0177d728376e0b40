/*
 * Gives the UI the repository's shared scan list and runs repository writes in coroutines on the
 * main dispatcher, cancelled when the view model is cleared. At creation it adds the
 * stored-devices LiveData as a source of the scan list, so each database change refreshes names
 * and last-bound flags there. Scanning toggles reset the BLE wrapper and empty the list.
 */
package app.devices.db

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.ralsalix.app.RalsaLix
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DeviceViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

    private val repository: DeviceRepository

    private val devices: LiveData<MutableList<Device>>
    private val scanList: MediatorLiveData<MutableList<Device>>

    private val scope: CoroutineContext = Job() + Dispatchers.Main
    override val coroutineContext: CoroutineContext
        get() = scope

    init {
        // Throws ClassCastException if the application is not RalsaLix.
        application as RalsaLix

        repository = application.repository
        devices = repository.deviceLiveData
        scanList = repository.scanList

        // scanList belongs to the repository and outlives this view model; addSource throws if the
        // same source is already attached with another observer, so any earlier attachment is
        // removed first.
        stopObservingDevices()

        // The emitted list is ignored; refreshScanList reads the last bound device from the
        // database itself.
        val observer = Observer<MutableList<Device>> {
            launch {
                repository.refreshScanList()
            }
        }
        scanList.addSource(devices, observer)
    }

    override fun onCleared() {
        coroutineContext.cancel()
    }

    fun stopObservingDevices() {
        scanList.removeSource(devices)
    }

    fun observeScanList(owner: LifecycleOwner, observer: Observer<MutableList<Device>>) {
        scanList.observe(owner, observer)
    }

    fun renameDevice(newName: String, device: Device): Job {
        return launch {
            repository.renameDevice(newName, device)
        }
    }

    fun bindDevice(device: Device): Job {
        return launch {
            repository.setLastBoundDevice(device)
        }
    }

    /**
     * Only setScanningState reads or updates this flag; a repeated call with the same state does
     * nothing.
     */
    private var scanning = false
    fun setScanningState(state: Boolean) {
        if (scanning == state) return

        scanList.value = mutableListOf()

        RalsaLix.getInstance().bleWrapper.run {
            reset()
            if (state) startScan(false)
        }

        scanning = state
    }

    /**
     * Unlike setScanningState, this neither checks nor updates the scanning flag, and starting a
     * scan keeps the current list.
     */
    fun setScanning(state: Boolean) {
        if (state) RalsaLix.getInstance().bleWrapper.startScan(false)
        else {
            RalsaLix.getInstance().bleWrapper.reset()
            scanList.value = mutableListOf()
        }
    }

    fun removeObservers(owner: LifecycleOwner) {
        scanList.removeObservers(owner)
    }
}
