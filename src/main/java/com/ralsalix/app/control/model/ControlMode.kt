/*
 * Three singleton modes, each with its protocol number and three string resources. Parcelling
 * writes only the number, and CREATOR maps it back through fromValue, so an unparcelled mode is
 * the same object as the one written.
 */
package com.ralsalix.app.control.model

import android.os.Parcel
import android.os.Parcelable
import com.ralsalix.app.R

/**
 * Heating mode of a program; [value] is the number sent and received as `m`.
 */
sealed class ControlMode(
    val value: Int,
    val nameResId: Int,
    val titleResId: Int,
    val descTextResId: Int
) : Parcelable {

    object FastHeat : ControlMode(1, R.string.mode_fast_heat, R.string.mode_fast_heat_title, R.string.mode_fast_heat_desc)

    object GentleHeat : ControlMode(2, R.string.mode_gentle_heat, R.string.mode_gentle_heat_title, R.string.mode_gentle_heat_desc)

    object KeepWarm : ControlMode(3, R.string.mode_keep_warm, R.string.mode_keep_warm_title, R.string.mode_keep_warm_desc)

    override fun describeContents(): Int = 0

    /**
     * Only the number is written; the resource ids are fixed per object and need no parcelling.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(value)
    }

    companion object {
        /** Unknown values give FastHeat, the layout's default mode. */
        fun fromValue(value: Int): ControlMode = when (value) {
            GentleHeat.value -> GentleHeat
            KeepWarm.value -> KeepWarm
            else -> FastHeat
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ControlMode> = object : Parcelable.Creator<ControlMode> {
            override fun createFromParcel(parcel: Parcel): ControlMode = fromValue(parcel.readInt())
            override fun newArray(size: Int): Array<ControlMode?> = arrayOfNulls(size)
        }
    }
}
