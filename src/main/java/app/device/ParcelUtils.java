/*
 * Helpers that write and read booleans as ints and read strings as non-null values in a Parcel.
 * Reads must come in the same order as the writes.
 */
package app.device;

import android.os.Parcel;

import kotlin.jvm.internal.Intrinsics;

public abstract class ParcelUtils {
   public static final boolean readFlag(Parcel parcel) {
      Intrinsics.checkNotNullParameter(parcel, "<this>");
      boolean flag = false;
      // Any nonzero int counts as true, which matches the 1 that writeFlag writes.
      if (parcel.readInt() != 0) {
         flag = true;
      }

      return flag;
   }

   public static final String readNonNullString(Parcel parcel) {
      Intrinsics.checkNotNullParameter(parcel, "<this>");
      String value = parcel.readString();
      String result = value;
      if (value == null) {
         // A null string in the parcel comes back as "".
         result = "";
      }

      return result;
   }

   public static final void writeFlag(Parcel parcel, boolean flag) {
      Intrinsics.checkNotNullParameter(parcel, "<this>");
      parcel.writeInt(flag ? 1 : 0);
   }
}
