/*
 * Keeps two device lists: the Room-backed list of stored devices and an in-memory scan list of
 * devices seen during scanning. Scanned devices are merged with their stored name and last-bound
 * flag, and renames are written to the database and then patched into the scan list. Entries are
 * changed in place, so each method reassigns scanList.value to make observers see the change. That
 * assignment must run on the main thread, and getAll and getLastBound are blocking queries on the
 * calling thread.
 */
package app.devices.db

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class DeviceRepository(private val deviceDao: DeviceDao) {

    val deviceLiveData: LiveData<MutableList<Device>> = deviceDao.observeAll()

    val scanList = MediatorLiveData<MutableList<Device>>()

    fun addScannedDevice(newDevice: Device) {
        scanList.value?.forEach {
            if (it.address == newDevice.address && it.productId == newDevice.productId)
                return
        }
        val lastBound = deviceDao.getLastBound()
        deviceDao.getAll().asSequence().filter { newDevice.address == it.address }.forEach {
            Log.d("DeviceRepository", "Update found '${newDevice.name}' with name '${it.name}' from db. Making it editable.")
            newDevice.isEditable = true
            newDevice.name = it.name
            if (lastBound?.address == newDevice.address) {
                newDevice.isLastBound = lastBound.isLastBound
                Log.d("DeviceRepository", "Set '${newDevice.name}' isLastBound ${newDevice.isLastBound}")
            }
        }

        // When the list is still null, a fresh list with only this device is created;
        // refreshScanList is not called on that path.
        scanList.value?.run {

            if (none { it.address == newDevice.address }) {
                Log.d("DeviceRepository", "No $newDevice in scan list. Adding...")
                add(newDevice)
            }

            refreshScanList()

        } ?: run {
            scanList.value = mutableListOf(newDevice)
        }
    }

    /**
     * Update or insert is chosen from the cached LiveData value, not the database; if it has not
     * emitted yet, a renamed copy is inserted and REPLACE overwrites any row with that uniqueId.
     */
    suspend fun renameDevice(name: String, device: Device) {
        val devices = deviceLiveData.value

        device.address.let { address ->

            if (devices?.any { it.address == address } == true) {
                deviceDao.updateName(address, name)
            } else {
                deviceDao.insert(device.copy(name = name))
            }

            upsertScannedDevice(device.address)
        }
    }

    // The listed entry keeps what the scan gave (product, firmware, state) and takes the stored
    // name and id; a stored device not listed yet is appended
    private suspend fun upsertScannedDevice(address: String) {
        val list = scanList.value
        var position = -1

        list?.run {
            position = list.indexOfFirst { it.address == address }
        }

        deviceDao.getByAddress(address)?.let {

            when (position) {
                -1 -> list?.add(it)
                else -> list?.set(position, list[position].copy(uniqueId = it.uniqueId, name = it.name))
            }

        }

        // Reassigning notifies observers; with no list yet, the stored device is not shown.
        if (list != null) scanList.value = list
    }

    /**
     * Clearing must come before the insert, or the new flag would be wiped as well.
     */
    suspend fun setLastBoundDevice(currentDevice: Device) {
        currentDevice.isLastBound = true
        deviceDao.clearLastBound()
        deviceDao.insert(currentDevice)
    }

    fun getCurrentDevice(): Device? {
        return deviceDao.getLastBound()
    }

    /**
     * Marks only the listed entry whose address matches the last bound device and gives it the
     * stored name; all others become false. With no bound device, the flags stay unchanged.
     */
    fun refreshScanList() {
        val lastBound = deviceDao.getLastBound()

        lastBound?.let { bound ->
            scanList.value?.forEach {
                it.isLastBound = when (bound.address) {
                    it.address -> {
                        it.name = bound.name
                        bound.isLastBound
                    }
                    else -> false
                }
            }
        }

        scanList.value?.run {
            scanList.value = this
        }
    }

    fun removeDevice(oldDeviceAddress: String) {
        scanList.value?.run {
            // Matches are collected into a separate list first, so the scan list is not changed
            // while it is being iterated.
            filter { it.address == oldDeviceAddress }.forEach { remove(it) }

            scanList.value = this
        }
    }
}
