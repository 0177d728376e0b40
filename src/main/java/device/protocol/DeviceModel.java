/*
 * Describes the product behind a Bluetooth LE advertisement and carries it between Android
 * components as a Parcelable. Each known product is a singleton subclass keyed by a four-character
 * hex productId. Such a singleton parcels only a marker int, and its creator hands back the same
 * INSTANCE; UnknownDevice parcels its id and name, and the base class parcels all three fields.
 * Companion.parseScanResult reads raw advertisement bytes: bytes 9–24 form a UUID whose groups
 * must match fixed values, bytes 25–26 must read FAB0, and bytes 27–28 give the productId that
 * picks the model. It returns a new Device from the model and two UUID groups, or falls back to
 * the advertised name and raw productId.
 */
package device.protocol;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import app.devices.db.Device;
import app.products.ProductTypes;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeviceModel implements Parcelable {

    public static final DeviceModel.Companion Companion = new DeviceModel.Companion((DefaultConstructorMarker)null);
    private final String productId;
    private final String deviceName;
    private final int type;
    /**
     * DeviceCreator reads back in writeToParcel's order; each subclass declares its own CREATOR,
     * which Android picks by the concrete class.
     */
    public static final Creator CREATOR = (Creator)(new DeviceModel.DeviceCreator());

    public final String getDeviceName() {
        return this.deviceName;
    }

    public final int getType() {
        return this.type;
    }

    public final String getProductId() {
        return this.productId;
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        return "Product(productId='" + this.productId + "', deviceName='" + this.deviceName + "')";
    }

    /**
     * The order of these three writes must match DeviceCreator.createFromParcel: productId,
     * deviceName, then type.
     */
    public void writeToParcel(@NotNull Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.productId);
        out.writeString(this.deviceName);
        out.writeInt(this.type);
    }

    private DeviceModel(String id, String name, int type) {
        this.productId = id;
        this.deviceName = name;
        this.type = type;
    }

    // Bit 4 of the mask selects the default product type.
    DeviceModel(String id, String name, int type, int mask, DefaultConstructorMarker marker) {
        // The product subclasses pass type 0 with mask 4, so the 0 is ignored and
        // ProductTypes.defaultType is stored.
        this(id, name, (mask & 4) != 0 ? ProductTypes.defaultType : type);
    }

    /**
     * Keeps the given type as is; the two variant singletons and DeviceCreator use it to avoid the
     * default.
     */
    public DeviceModel(String id, String name, int type, DefaultConstructorMarker marker) {
        this(id, name, type);
    }

    public static final class Companion {

        /**
         * Hex-encodes the bytes into uppercase characters and splits the first 32 into 8-4-4-4-12
         * groups to parse a UUID, so it needs at least 16 bytes.
         */
        private final UUID bytesToUuid(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            char[] hexArray = "0123456789ABCDEF".toCharArray();
            Intrinsics.checkNotNullExpressionValue(hexArray, "this as java.lang.String).toCharArray()");
            int length = bytes.length;

            for(int index = 0; index < length; ++index) {
                // Masking with 255 maps a signed byte to 0–255 so both nibble indexes stay in
                // 0–15: byte -6 becomes 250, giving 'F' and 'A'.
                int value = bytes[index] & 255;
                int position = index * 2;
                hexChars[position] = hexArray[value >>> 4];
                hexChars[position + 1] = hexArray[value & 15];
            }

            String hexString = new String(hexChars);
            // With fewer than 16 input bytes the string is shorter than 32 characters and one of
            // these substring calls throws.
            String start = hexString.substring(0, 8);

            Intrinsics.checkNotNullExpressionValue(start, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            String second = hexString.substring(8, 12);
            Intrinsics.checkNotNullExpressionValue(second, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            String third = hexString.substring(12, 16);
            Intrinsics.checkNotNullExpressionValue(third, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            String fourth = hexString.substring(16, 20);
            Intrinsics.checkNotNullExpressionValue(fourth, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            String last = hexString.substring(20, 32);
            Intrinsics.checkNotNullExpressionValue(last, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            return java.util.UUID.fromString(start + "-" + second + "-" + third + "-" + fourth + "-" + last);
        }

        /**
         * With index 9 this takes bytes 25 and 26, just after the 16 UUID bytes; copyOfRange
         * throws if the array is shorter than index + 18.
         */
        private final byte[] sliceAt16(int index, byte[] bytes) {
            return ArraysKt.copyOfRange(bytes, index + 16, index + 18);
        }

        /**
         * With index 9 this takes bytes 27 and 28, so the record must hold at least 29 bytes.
         */
        private final byte[] sliceAt18(int index, byte[] bytes) {
            return ArraysKt.copyOfRange(bytes, index + 18, index + 20);
        }

        /**
         * Copies exactly the 16 bytes that bytesToUuid needs, starting at index.
         */
        private final byte[] copyUuidBytes(int index, byte[] bytes) {
            byte[] dest = new byte[16];
            System.arraycopy(bytes, index, dest, 0, 16);
            return dest;
        }

        /**
         * Joins the hex of each byte with no separator; because HexByteFormatter does not pad,
         * {0x0F, 0xA0} gives "FA0", not "0FA0".
         */
        private final String toHexString(byte[] byteArray) {
            return ArraysKt.joinToString(byteArray, "", "", "", -1, "...", HexByteFormatter.INSTANCE);
        }

        @Nullable
        public final Device parseScanResult(@NotNull ScanResult result) {
            Intrinsics.checkNotNullParameter(result, "result");
            // Read before the record checks, because both Device results below use it.
            String address = result.getDevice().getAddress();
            ScanRecord record = result.getScanRecord();
            byte[] scanRecord;
            if(record != null)
            {
                scanRecord = record.getBytes();
            }
            else
            {
                scanRecord = null;
            }

            // With no record bytes no Device is built at all, unlike the fallback at the end.
            if (scanRecord == null) {
                return null;
            } else {
                ScanRecord nameRecord = result.getScanRecord();
                String name;
                if(nameRecord != null)
                {
                    name = nameRecord.getDeviceName();
                }
                else
                {
                    // With no record, a fixed default name stands in for the advertised one.
                    name = "WarmCase";
                }

                // The record can hold no device name, so the same default is applied.
                if (name == null) {
                    name = "WarmCase";
                }

                // Computed outside the try, so a record shorter than 29 bytes throws out of this
                // method instead of reaching the fallback.
                String productId = toHexString(this.sliceAt18(9, scanRecord));

                try {
                    // Stays the type if the hex parse below fails.
                    int initialType = 0;
                    // Bytes 25 and 26 must read FAB0; any other value skips straight to the
                    // fallback.
                    if (Intrinsics.areEqual("FAB0", toHexString(this.sliceAt16(9, scanRecord)))) {
                        // UUID.toString returns lowercase hex, so the group checks below ignore
                        // case.
                        String uuid = this.bytesToUuid(this.copyUuidBytes(9, scanRecord)).toString();
                        Intrinsics.checkNotNullExpressionValue(uuid, "bytesToUuid(uuidBytes).toString()");
                        // A UUID string always splits into five groups, so indexes 0 to 4 exist.
                        List parts = StringsKt.split(uuid, new char[]{'-'}, false, 0);
                        // Groups 0, 1 and 3 must match fixed values; group 2 is not checked here
                        // because it becomes the version below.
                        if (StringsKt.equals("DC84BE3A", (String)parts.get(0), true) && StringsKt.equals("FAB9", (String)parts.get(1), true) && StringsKt.equals("8F4C", (String)parts.get(3), true)) {
                            String lastPart = (String)parts.get(4);
                            Locale locale = Locale.getDefault();
                            Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
                            // Uppercased so that the case-sensitive startsWith matches the
                            // uppercase "D1E7".
                            String upperLastPart = lastPart.toUpperCase(locale);
                            Intrinsics.checkNotNullExpressionValue(upperLastPart, "this as java.lang.String).toUpperCase(locale)");
                            if (StringsKt.startsWith(upperLastPart, "D1E7", false)) {
                                // Takes the first singleton whose productId equals the scanned
                                // one; since the ids differ, the order does not change the result.
                                // For example "FAB3" picks LifeDevice, and an unmatched id becomes
                                // an UnknownDevice with the advertised name.
                                DeviceModel device = (DeviceModel)DeviceModel.VariantFourDevice.INSTANCE;
                                if (!Intrinsics.areEqual(productId, DeviceModel.VariantFourDevice.INSTANCE.getProductId())) {
                                    device = (DeviceModel)DeviceModel.LifeDevice.INSTANCE;
                                    if (!Intrinsics.areEqual(productId, DeviceModel.LifeDevice.INSTANCE.getProductId())) {
                                        device = (DeviceModel)DeviceModel.VariantFiveDevice.INSTANCE;
                                        if (!Intrinsics.areEqual(productId, DeviceModel.VariantFiveDevice.INSTANCE.getProductId())) {
                                            device = (DeviceModel)DeviceModel.ProDevice.INSTANCE;
                                            if (!Intrinsics.areEqual(productId, DeviceModel.ProDevice.INSTANCE.getProductId())) {
                                                device = (DeviceModel)DeviceModel.GoDevice.INSTANCE;
                                                if (!Intrinsics.areEqual(productId, DeviceModel.GoDevice.INSTANCE.getProductId())) {
                                                    device = (DeviceModel)DeviceModel.VariantTwoDevice.INSTANCE;
                                                    if (!Intrinsics.areEqual(productId, DeviceModel.VariantTwoDevice.INSTANCE.getProductId())) {
                                                        device = (DeviceModel)(new DeviceModel.UnknownDevice(productId, name));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Parses the group as decimal: "0102" gives 102, but a group
                                // holding a–f throws, and the outer catch then builds the fallback
                                // entry.
                                int fwVal = Integer.parseInt((String)parts.get(2));
                                int typeVal = initialType;

                                try {
                                    // Every "D1E7" is removed and the rest is parsed as hex:
                                    // "D1E700000003" gives 3. An empty remainder or a value above
                                    // 7FFFFFFF throws, and the type stays 0.
                                    typeVal = Integer.parseInt(StringsKt.replace(upperLastPart, "D1E7", "", false), CharsKt.checkRadix(16));
                                } catch (Exception ignored) {
                                }

                                // Known models supply their fixed name here; an UnknownDevice
                                // supplies the advertised name it was built with.
                                String deviceName = ((DeviceModel)device).getDeviceName();
                                String deviceProductId = ((DeviceModel)device).getProductId();
                                Intrinsics.checkNotNullExpressionValue(address, "address");
                                // A new entry: no stored id, editable, not last bound. The
                                // fallback below also leaves the type 0 and the version empty.
                                return new Device(0L, deviceName, address, deviceProductId, typeVal, String.valueOf(fwVal), true, false);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                // Reached when any check fails or anything inside the try throws.
                Intrinsics.checkNotNullExpressionValue(address, "address");
                // Keeps the advertised name and the raw productId, with no type or version.
                return new Device(0L, name, address, productId, 0, "", true, false);
            }
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final class ProDevice extends DeviceModel {
        public static final DeviceModel.ProDevice INSTANCE;
        public static final Creator CREATOR;

        /**
         * Writes only a marker; the creator reads it and returns INSTANCE, so the singleton keeps
         * its identity after unparceling.
         */
        public void writeToParcel(@NotNull Parcel out, int flags) {
            Intrinsics.checkNotNullParameter(out, "out");
            out.writeInt(1);
        }

        private ProDevice() {
            // "FAB1" matches bytes 0xFA and 0xB1 at offsets 27 and 28; mask 4 gives the default
            // type.
            super("FAB1", "WarmCase Pro", 0, 4, null);
        }

        static {
            ProDevice instance = new ProDevice();
            INSTANCE = instance;
            CREATOR = (Creator)(new ProDevice.ProDeviceCreator());
        }

        public static final class ProDeviceCreator implements Creator {

            @NotNull
            public final DeviceModel.ProDevice createFromParcel(@NotNull Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                // The marker is read only to advance the parcel past what writeToParcel wrote.
                parcel.readInt();
                return DeviceModel.ProDevice.INSTANCE;
            }

            public final DeviceModel.ProDevice[] newArray(int size) {
                return new DeviceModel.ProDevice[size];
            }
        }
    }

    public static final class LifeDevice extends DeviceModel {

        public static final DeviceModel.LifeDevice INSTANCE;

        public static final Creator CREATOR;

        public void writeToParcel(@NotNull Parcel out, int flags) {
            Intrinsics.checkNotNullParameter(out, "out");
            // Same marker scheme as ProDevice.
            out.writeInt(1);
        }

        private LifeDevice() {
            // Matched when bytes 27 and 28 read FA and B3.
            super("FAB3", "WarmCase Life", 0, 4, null);
        }

        static {
            DeviceModel.LifeDevice instance = new DeviceModel.LifeDevice();
            INSTANCE = instance;
            CREATOR = (Creator)(new DeviceModel.LifeDevice.LifeDeviceCreator());
        }

        public static final class LifeDeviceCreator implements Creator {

            @NotNull
            public final DeviceModel.LifeDevice createFromParcel(@NotNull Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                parcel.readInt();
                // Returns the shared instance, never a copy.
                return DeviceModel.LifeDevice.INSTANCE;
            }

            public final DeviceModel.LifeDevice[] newArray(int size) {
                return new DeviceModel.LifeDevice[size];
            }
        }
    }

    public static final class VariantTwoDevice extends DeviceModel {

        public static final DeviceModel.VariantTwoDevice INSTANCE;

        public static final Creator CREATOR;

        public void writeToParcel(@NotNull Parcel out, int flags) {
            Intrinsics.checkNotNullParameter(out, "out");
            // Same marker scheme as ProDevice.
            out.writeInt(1);
        }

        private VariantTwoDevice() {
            // Checked last among the known ids in parseScanResult.
            super("FAB2", "Kitchenline", 0, 4, null);
        }

        static {
            VariantTwoDevice instance = new VariantTwoDevice();
            INSTANCE = instance;
            CREATOR = (Creator)(new VariantTwoDevice.VariantTwoDeviceCreator());
        }

        public static final class VariantTwoDeviceCreator implements Creator {
            @NotNull
            public final DeviceModel.VariantTwoDevice createFromParcel(@NotNull Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                parcel.readInt();
                // Returns the shared instance, never a copy.
                return DeviceModel.VariantTwoDevice.INSTANCE;
            }

            public final DeviceModel.VariantTwoDevice[] newArray(int size) {
                return new DeviceModel.VariantTwoDevice[size];
            }
        }
    }

    public static final class VariantFourDevice extends DeviceModel {

        public static final DeviceModel.VariantFourDevice INSTANCE;

        public static final Creator CREATOR;

        public void writeToParcel(@NotNull Parcel out, int flags) {
            Intrinsics.checkNotNullParameter(out, "out");
            // Same marker scheme as ProDevice.
            out.writeInt(1);
        }

        private VariantFourDevice() {
            // Uses the marker constructor, so ProductTypes.variantFourType is kept rather than
            // replaced by the default.
            super("FAB4", "Brightfield", ProductTypes.variantFourType, null);
        }

        static {
            VariantFourDevice instance = new VariantFourDevice();
            INSTANCE = instance;
            CREATOR = (Creator)(new VariantFourDevice.VariantFourDeviceCreator());
        }

        public static final class VariantFourDeviceCreator implements Creator {

            @NotNull
            public final DeviceModel.VariantFourDevice createFromParcel(@NotNull Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                parcel.readInt();
                // Returns the shared instance, never a copy.
                return DeviceModel.VariantFourDevice.INSTANCE;
            }

            public final DeviceModel.VariantFourDevice[] newArray(int size) {
                return new DeviceModel.VariantFourDevice[size];
            }
        }
    }

    public static final class VariantFiveDevice extends DeviceModel {

        public static final DeviceModel.VariantFiveDevice INSTANCE;

        public static final Creator CREATOR;

        public void writeToParcel(@NotNull Parcel out, int flags) {
            Intrinsics.checkNotNullParameter(out, "out");
            // Same marker scheme as ProDevice.
            out.writeInt(1);
        }

        private VariantFiveDevice() {
            // Uses the marker constructor, so ProductTypes.variantFiveType is kept.
            super("FAB5", "Solstice", ProductTypes.variantFiveType, null);
        }

        static {
            VariantFiveDevice instance = new VariantFiveDevice();
            INSTANCE = instance;
            CREATOR = (Creator)(new VariantFiveDevice.VariantFiveDeviceCreator());
        }

        public static final class VariantFiveDeviceCreator implements Creator {

            @NotNull
            public final DeviceModel.VariantFiveDevice createFromParcel(@NotNull Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                parcel.readInt();
                // Returns the shared instance, never a copy.
                return DeviceModel.VariantFiveDevice.INSTANCE;
            }

            public final DeviceModel.VariantFiveDevice[] newArray(int size) {
                return new DeviceModel.VariantFiveDevice[size];
            }
        }
    }

    public static final class GoDevice extends DeviceModel {

        public static final DeviceModel.GoDevice INSTANCE;

        public static final Creator CREATOR;

        public void writeToParcel(@NotNull Parcel out, int flags) {
            Intrinsics.checkNotNullParameter(out, "out");
            // Same marker scheme as ProDevice.
            out.writeInt(1);
        }

        private GoDevice() {
            // "84BE" comes from bytes 0x84 and 0xBE; both are at least 0x10, so the missing
            // padding does not affect the match.
            super("84BE", "WarmCase Go", 0, 4, null);
        }

        static {
            DeviceModel.GoDevice instance = new DeviceModel.GoDevice();
            INSTANCE = instance;
            CREATOR = (Creator)(new DeviceModel.GoDevice.GoDeviceCreator());
        }

        public static final class GoDeviceCreator implements Creator {
            @NotNull
            public final DeviceModel.GoDevice createFromParcel(@NotNull Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                parcel.readInt();
                // Returns the shared instance, never a copy.
                return DeviceModel.GoDevice.INSTANCE;
            }

            public final DeviceModel.GoDevice[] newArray(int size) {
                return new DeviceModel.GoDevice[size];
            }
        }
    }

    public static final class UnknownDevice extends DeviceModel
    {
        /**
         * Private copies used for equality and parceling; they hold the same values passed to the
         * base constructor.
         */
        private final String deviceId;
        private final String deviceName;
        public static final Creator CREATOR;

        /**
         * Compares by id and name, while the singletons and the base class keep Object identity.
         */
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof DeviceModel.UnknownDevice)) {
                return false;
            } else {
                DeviceModel.UnknownDevice other = (DeviceModel.UnknownDevice)obj;
                if (!Intrinsics.areEqual(this.deviceId, other.deviceId)) {
                    return false;
                } else {
                    return Intrinsics.areEqual(this.deviceName, other.deviceName);
                }
            }
        }

        public int hashCode() {
            // Combines the same two fields as equals, so equal instances hash alike.
            return this.deviceId.hashCode() * 31 + this.deviceName.hashCode();
        }

        @NotNull
        public String toString() {
            // Prints under the name RalsaLix, with id and name only.
            return "RalsaLix(id=" + this.deviceId + ", name=" + this.deviceName + ")";
        }

        /**
         * The type is not written; UnknownDeviceCreator does not read one, and the constructor
         * sets the default type again.
         */
        public void writeToParcel(@NotNull Parcel out, int flags) {
            Intrinsics.checkNotNullParameter(out, "out");
            out.writeString(this.deviceId);
            out.writeString(this.deviceName);
        }

        public UnknownDevice(@NotNull String id, @NotNull String name) {
            // The null checks run after the super call, so a null id or name throws once the base
            // fields are already set.
            super(id, name, 0, 4, null);
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(name, "name");
            this.deviceId = id;
            this.deviceName = name;
        }

        // Bit 1 of the mask selects the default id, bit 2 the default name.
        public UnknownDevice(String id, String name, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? "FAB0" : id, (mask & 2) != 0 ? "WarmCase" : name);
        }

        public UnknownDevice() {
            // Mask 3 sets bits 1 and 2, so both the default id "FAB0" and the default name are
            // used.
            this(null, null, 3, null);
        }

        public static final class UnknownDeviceCreator implements Creator {
            public final DeviceModel.UnknownDevice createFromParcel(@NotNull Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                // Reads in writeToParcel's order, id then name; a null string from the parcel
                // fails the constructor's non-null check.
                return new DeviceModel.UnknownDevice(parcel.readString(), parcel.readString());
            }

            public final DeviceModel.UnknownDevice[] newArray(int size) {
                return new DeviceModel.UnknownDevice[size];
            }
        }

        static {
            CREATOR = (Creator)(new DeviceModel.UnknownDevice.UnknownDeviceCreator());
        }

    }

    public static final class DeviceCreator implements Creator {
        @NotNull
        public final DeviceModel createFromParcel(@NotNull Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Reads productId, deviceName and type in write order; the marker constructor keeps
            // the parcelled type as is.
            return new DeviceModel(parcel.readString(), parcel.readString(), parcel.readInt(), null);
        }

        public final DeviceModel[] newArray(int size) {
            return new DeviceModel[size];
        }
    }
}
