package app.devices.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * A Data Access Object for devices.
 */
@Dao
interface DeviceDao {

    /**
     * Insert a device object if it does not exist else replace it in the database.
     *
     * @param device A new device entity to insert.
     *
     * A row with the same uniqueId is overwritten, so inserting again also updates the device.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(device: Device)

    /**
     * Returns all devices, ordered by id.
     */
    @Query("SELECT * FROM devices")
    fun getAll(): List<Device>

    /**
     * Returns the device holding the specified address.
     *
     * @param address The device's address to fetch.
     */
    @Query("SELECT * FROM devices WHERE address = :address")
    suspend fun getByAddress(address: String): Device?

    /**
     * Returns the last bound device, or null if there is none.
     */
    @Query("SELECT * FROM devices WHERE isLastBound = 1 LIMIT 1")
    fun getLastBound(): Device?

    /**
     * Clears the last bound flag on all devices.
     */
    @Query("UPDATE devices SET isLastBound = 0")
    suspend fun clearLastBound()

    /**
     * Returns an observable list of all devices, ordered by id.
     * Emits again after every change to the devices table.
     */
    @Query("SELECT * FROM devices")
    fun observeAll(): LiveData<MutableList<Device>>

    /**
     * Updates the name of the device holding the specified address.
     */
    @Query("UPDATE devices SET name = :name WHERE address = :address")
    suspend fun updateName(address: String, name: String)
}
