/*
 * Builds advert bytes with LunchBox.scanRecord and wraps them in a ScanResult, as a scan would
 * deliver them. It then checks what DeviceModel.Companion.parseScanResult reads from them:
 * address, product id, name, state payload and firmware. It also checks that device models come
 * back equal or identical from a Parcel.
 */
package device.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import app.devices.db.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LunchBox;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private static Device parse(byte[] record) {
        // The RSSI and timestamp given here take no part in the fields checked.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS),
                ScanRecord.parseFromBytes(record), -50, 0);
        return DeviceModel.Companion.parseScanResult(result);
    }

    private static void assertDevice(String id, String name, int payload, String firmware, Device device) {
        assertEquals(ADDRESS, device.getAddress());
        assertEquals(id, device.getProductId());
        assertEquals(name, device.getName());
        assertEquals(payload, device.getPayload());
        assertEquals(firmware, device.getFirmwareVersion());
    }

    @Test
    public void eachProductIsReadFromItsAdvert() {
        // Known ids get their product name; the unknown ABCD keeps the advertised name "Box".
        String[][] products = {{"FAB1", "WarmCase Pro"}, {"FAB2", "Kitchenline"}, {"FAB3", "WarmCase Life"},
                {"FAB4", "Brightfield"}, {"FAB5", "Solstice"}, {"84BE", "WarmCase Go"}, {"ABCD", "Box"}};
        for (String[] product : products) {
            LunchBox box = new LunchBox(ADDRESS).setName("Box").setProduct(product[0]).setFirmware(1203).setState(0x1234);
            assertDevice(product[0], product[1], 0x1234, "1203", parse(box.scanRecord()));
        }
    }

    @Test
    public void anAdvertOutsideTheSchemeKeepsOnlyNameAndId() {
        LunchBox box = new LunchBox(ADDRESS).setName("Box").setProduct("FAB1").setState(4);
        byte[] hexFirmware = box.scanRecord();
        // Byte 16 is the low byte of the firmware field, after flags (0–2), the manufacturer
        // header (3–8) and six fixed UUID bytes (9–14). Setting it to 0x0A puts a non-decimal
        // digit there, and the parser then keeps no firmware and no payload.
        hexFirmware[16] = 0x0A;
        assertDevice("FAB1", "Box", 0, "", parse(hexFirmware));
        byte[] otherUuid = box.scanRecord();
        // Byte 9 is the first UUID byte, so changing it makes the UUID foreign; again only name
        // and id remain.
        otherUuid[9] = 0x11;
        assertDevice("FAB1", "Box", 0, "", parse(otherUuid));
    }

    private static Parcelable roundTrip(Parcelable model) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(model, 0);
        // The position is reset to the start so the read sees what was just written.
        parcel.setDataPosition(0);
        Parcelable read = parcel.readParcelable(DeviceModel.class.getClassLoader());
        parcel.recycle();
        return read;
    }

    @Test
    public void modelsSurviveParcels() {
        DeviceModel[] singletons = {DeviceModel.ProDevice.INSTANCE, DeviceModel.LifeDevice.INSTANCE,
                DeviceModel.VariantTwoDevice.INSTANCE, DeviceModel.VariantFourDevice.INSTANCE,
                DeviceModel.VariantFiveDevice.INSTANCE, DeviceModel.GoDevice.INSTANCE};
        for (DeviceModel model : singletons) {
            // The singleton models must come back as the very same instance, not a copy.
            assertSame(model, roundTrip(model));
        }
        DeviceModel.UnknownDevice unknown = new DeviceModel.UnknownDevice("ABCD", "Box");
        // The unknown model is compared by equality, since a new instance comes back.
        assertEquals(unknown, roundTrip(unknown));
        DeviceModel plain = (DeviceModel) roundTrip(new DeviceModel("ABCD", "Box", 7, null));
        // A plain DeviceModel keeps its type, 7, through the parcel, and prints only its id and
        // name.
        assertEquals("Product(productId='ABCD', deviceName='Box')", plain.toString());
        assertEquals(7, plain.getType());
    }
}
