/*
 * Three portion sizes with their fast-heat minutes and a name resource. They are parcelled by
 * ordinal, so SMALL, MEDIUM and LARGE travel as 0, 1 and 2.
 */
package com.ralsalix.app.control.model

import android.os.Parcel
import android.os.Parcelable
import com.ralsalix.app.R

/**
 * Amount of food to heat; [minutes] is how long fast heat takes for it.
 */
enum class FoodPortion(val minutes: Int, val nameResId: Int) : Parcelable {
    SMALL(15, R.string.portion_small),
    MEDIUM(25, R.string.portion_medium),
    LARGE(35, R.string.portion_large);

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ordinal)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FoodPortion> = object : Parcelable.Creator<FoodPortion> {
            // Reordering the constants changes what a parcelled ordinal means, and an ordinal
            // outside 0..2 throws ArrayIndexOutOfBoundsException.
            override fun createFromParcel(parcel: Parcel): FoodPortion = values()[parcel.readInt()]
            override fun newArray(size: Int): Array<FoodPortion?> = arrayOfNulls(size)
        }
    }
}
