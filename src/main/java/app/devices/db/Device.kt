/*
 * Describes one device row in the Room "devices" table, keyed by uniqueId, that can also be passed
 * between Android components as a Parcelable. Identity in equals and hashCode rests on address
 * alone, not on the primary key. The parcel constructor and writeToParcel must keep the same field
 * order, because the reader takes values back by position.
 */
package app.devices.db

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.device.ParcelUtils
import device.protocol.DeviceModel.GoDevice
import device.protocol.DeviceModel.UnknownDevice

@Entity(tableName = "devices")
data class Device constructor(

        @PrimaryKey(autoGenerate = false)
        val uniqueId: Long = 0,

        var name: String = UnknownDevice().deviceName,
        var address: String,

        // Caution, this value is considered a kind of "primary key" too
        var productId: String = UnknownDevice().productId,

        var payload: Int = 0,
        var firmwareVersion: String = "",

        var isEditable: Boolean = true,

        @ColumnInfo(index = false)
        var isLastBound: Boolean = false

) : Parcelable {

    @Ignore
    constructor(uniqueId: Long, address: String) : this(uniqueId, UnknownDevice().deviceName, address, UnknownDevice().productId, isEditable = false)

    /**
     * Reads in exactly the order writeToParcel writes: a long, three strings, an int, a string,
     * then two flags; changing either side alone shifts every later field.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            ParcelUtils.readNonNullString(parcel),
            ParcelUtils.readNonNullString(parcel),
            ParcelUtils.readNonNullString(parcel),
            parcel.readInt(),
            ParcelUtils.readNonNullString(parcel),
            ParcelUtils.readFlag(parcel),
            ParcelUtils.readFlag(parcel)
    )

    override fun describeContents(): Int {
        return 0
    }

    val isGoDevice: Boolean
        get() = productId == GoDevice.INSTANCE.productId

    /**
     * Two devices with different uniqueId but the same address are equal, so list lookups and
     * removals match by address.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Device

        if (address != other.address) return false

        return true
    }

    /**
     * Hashes only the address to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return address.hashCode()
    }

    override fun toString(): String {
        return "Device(name='$name', address='$address', productId='$productId', payload=$payload, firmwareVersion=$firmwareVersion, isLastBound=$isLastBound)"
    }

    /**
     * Keep this order in step with the parcel constructor above.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(uniqueId)
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeString(productId)
        parcel.writeInt(payload)
        parcel.writeString(firmwareVersion)
        ParcelUtils.writeFlag(parcel, isEditable)
        ParcelUtils.writeFlag(parcel, isLastBound)
    }

    companion object DeviceCompanion {
        @JvmField
        val CREATOR: Parcelable.Creator<Device> = object : Parcelable.Creator<Device> {
            override fun createFromParcel(parcel: Parcel): Device = Device(parcel)
            override fun newArray(size: Int): Array<Device?> = arrayOfNulls(size)
        }
    }
}
