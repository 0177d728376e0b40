/*
 * Immutable, parcelable description of one firmware entry: version, product id, path and
 * description, all non-null strings. Equality and hash code cover all four fields, so entries with
 * equal values act as the same set member or map key. writeToParcel and ParcelCreator must use the
 * same field order: version, productId, path, description.
 */
package app.firmware;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class FirmwareInfo implements Parcelable {
    private final String version;
    private final String productId;
    private final String path;
    private final String description;

    /**
     * Parcelable requires this static CREATOR field, which Android uses to rebuild instances from
     * a parcel.
     */
    public static final Parcelable.Creator<FirmwareInfo> CREATOR = new ParcelCreator();

    /**
     * A null argument fails its check here, so no instance can hold a null field.
     */
    public FirmwareInfo(String version, String productId, String path, String description) {
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(productId, "productId");
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(description, "description");
        
        this.version = version;
        this.productId = productId;
        this.path = path;
        this.description = description;
    }

    public final String getDescription() {
        return description;
    }

    public final String getPath() {
        return path;
    }

    public final String getVersion() {
        return version;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FirmwareInfo)) return false;
        
        FirmwareInfo that = (FirmwareInfo) other;
        
        if (!Intrinsics.areEqual(this.version, that.version)) return false;
        if (!Intrinsics.areEqual(this.productId, that.productId)) return false;
        if (!Intrinsics.areEqual(this.path, that.path)) return false;
        if (!Intrinsics.areEqual(this.description, that.description)) return false;
        
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the four fields in declaration order with the usual multiplier of 31. No null
        // checks are needed, since the constructor rejects nulls.
        int result = version.hashCode();
        result = 31 * result + productId.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + description.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Firmware(version=" + version + ", productId=" + productId + 
               ", path=" + path + ", description=" + description + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "out");
        dest.writeString(version);
        dest.writeString(productId);
        dest.writeString(path);
        dest.writeString(description);
    }

    public static final class ParcelCreator implements Parcelable.Creator<FirmwareInfo> {
        @Override
        public final FirmwareInfo createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // The four reads must stay in writeToParcel's order. A null read from a parcel fails
            // the constructor's checks.
            return new FirmwareInfo(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            );
        }

        @Override
        public final FirmwareInfo[] newArray(int size) {
            // Returns an array of nulls of the requested size, which Parcel uses when reading
            // arrays.
            return new FirmwareInfo[size];
        }
    }
}
