package app.devices.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DeviceDao {

    /**
     * A row with the same address is overwritten (unique index), so inserting again also updates the device.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(device: Device)

    @Query("SELECT * FROM devices")
    fun getAll(): List<Device>

    @Query("SELECT * FROM devices WHERE address = :address")
    suspend fun getByAddress(address: String): Device?

    @Query("SELECT * FROM devices WHERE isLastBound = 1 LIMIT 1")
    fun getLastBound(): Device?

    @Query("UPDATE devices SET isLastBound = 0")
    suspend fun clearLastBound()

    /**
     * Emits again after every change to the devices table.
     */
    @Query("SELECT * FROM devices")
    fun observeAll(): LiveData<MutableList<Device>>

    @Query("UPDATE devices SET name = :name WHERE address = :address")
    suspend fun updateName(address: String, name: String)
}
