/*
 * Simulates the box's side of the link on the Robolectric main looper. Writes from the app are
 * handed, through posts, to the text protocol, the STK500 bootloader or the Legacy DFU handler,
 * and every answer goes out as a delayed post. Tests therefore see nothing until they let the main
 * looper's clock run. Temperature and program state are only brought up to the clock when a
 * command arrives or the box advertises again.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain stand-in for the lunch box, a BLE device that cannot be had here; it is not the box's
 * firmware. It plugs into Robolectric's Bluetooth shadows: it advertises the box's scan record,
 * accepts a GATT link on an HM-10 style serial service (FFE0 / FFE1), answers the text protocol
 * from what the app writes and from the time passing on the Robolectric clock, takes the module's
 * AT+PIO strings and runs an STK500v1 bootloader after the reset pulse they give, and can drop
 * the link. Go boxes (84BE) also offer a Nordic Legacy DFU bootloader service on every link, and
 * accept a second link beside the serial one, as the DFU library makes.
 */
public final class LunchBox {

    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    private static final Pattern TOKEN = Pattern.compile("([a-zA-Z])(-?[0-9]+)");
    private static final int AMBIENT = 20;
    /** Heating gains one degree per this many ms, cooling loses one per twice that. */
    private static final long DEGREE_MS = 6000;

    private final String address;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String name = "WarmCase";
    private String product = "FAB1";
    private int firmware = 102;
    private int state;

    // The serial link
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic serial;
    private boolean notifying;
    private boolean inRange;
    private ScanResult advert;
    private long sendAt;
    private boolean silent;
    private final List<String> received = new ArrayList<>();

    // The heating program: mode, delay F in minutes, target temperature, duration d in seconds
    private int mode;
    private int delay;
    private int target = 60;
    private int duration;
    private long startedAt;
    private boolean running;
    private int temperature = AMBIENT;
    private long temperatureAt = SystemClock.uptimeMillis();

    // The MCU's reset line on module pin 2, and the bootloader
    private int pio2;
    private boolean bootloader;
    private final ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
    private final byte[] flash = new byte[16 * 1024];
    private int wordAddress;
    private boolean corruptReadBack;

    // Legacy DFU: the link and control point the last op code came on, that op code (its packet
    // bytes follow on the packet characteristic), the announced application size, the image
    private BluetoothGatt dfuLink;
    private BluetoothGattCallback dfuApp;
    private BluetoothGattCharacteristic dfuControl;
    private int dfuOp;
    private int imageSize;
    private final ByteArrayOutputStream dfuBytes = new ByteArrayOutputStream();
    private byte[] application = new byte[0];

    public LunchBox(String address) {
        this.address = address;
        Arrays.fill(flash, (byte) 0xFF);
    }

    /** Turns the phone's Bluetooth on or off. */
    public static void phoneBluetooth(boolean on) {
        shadowOf(adapter()).setEnabled(on);
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    public LunchBox setName(String name) {
        this.name = name;
        return this;
    }

    /** The product id: FAB1..FAB5 or 84BE (Go). */
    public LunchBox setProduct(String product) {
        this.product = product;
        return this;
    }

    /** The firmware version, up to 4 decimal digits (102 is advertised as 0102). */
    public LunchBox setFirmware(int firmware) {
        this.firmware = firmware;
        return this;
    }

    /** The advertised state word (e.g. 4 = charging); the box keeps bits 1 and 3 itself. */
    public LunchBox setState(int state) {
        this.state = state;
        return this;
    }

    /** The box answers nothing while silent. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** READ_PAGE answers then carry the first byte inverted. */
    public void setCorruptReadBack(boolean corrupt) {
        this.corruptReadBack = corrupt;
    }

    /** The text tokens the app wrote, in order (AT strings as written). */
    public List<String> received() {
        return received;
    }

    public boolean isLinked() {
        return link() != null;
    }

    public boolean inBootloader() {
        return bootloader;
    }

    public byte[] readFlash(int byteAddress, int length) {
        return Arrays.copyOfRange(flash, byteAddress, byteAddress + length);
    }

    /** The application image that the last Legacy DFU validated and activated (empty before). */
    public byte[] dfuApplication() {
        return application;
    }

    // Advertising

    /**
     * The box is near and advertises its current record: running scans get it at once, scans
     * started later get it too, and a GATT link to its address is accepted.
     */
    public void advertise() {
        inRange = true;
        BluetoothAdapter adapter = adapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null || link() != null) {
            return;
        }
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        advance();
        ScanResult next = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -55, SystemClock.elapsedRealtimeNanos());
        forget(shadow, advert);
        advert = next;
        shadow.addScanResult(next);
        for (ScanCallback callback : shadow.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, next);
        }
    }

    // The shadow keeps every result it was given; a box advertises only its latest record.
    @SuppressWarnings("unchecked")
    private static void forget(ShadowBluetoothLeScanner shadow, ScanResult old) {
        if (old == null) {
            return;
        }
        try {
            Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            results.setAccessible(true);
            ((Collection<ScanResult>) results.get(shadow)).remove(old);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** iBeacon frame: UUID DC84BE3A-FAB9-<fw>-8F4C-D1E7<state>, major FAB0, minor product; then the name. */
    public byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                (byte) 0xDC, (byte) 0x84, (byte) 0xBE, 0x3A, (byte) 0xFA, (byte) 0xB9});
        int fw = Integer.parseInt(String.format("%04d", firmware), 16);
        int bits = bits();
        out.writeBytes(new byte[]{(byte) (fw >> 8), (byte) fw, (byte) 0x8F, 0x4C, (byte) 0xD1, (byte) 0xE7,
                (byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits,
                (byte) 0xFA, (byte) 0xB0});
        int id = Integer.parseInt(product, 16);
        out.writeBytes(new byte[]{(byte) (id >> 8), (byte) id, (byte) 0xC5});
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        out.write(text.length + 1);
        out.write(0x09);
        out.writeBytes(text);
        return out.toByteArray();
    }

    // The link

    private void attach(BluetoothGatt newGatt) {
        boolean go = "84BE".equals(product);
        if (!inRange || link() != null && !go) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(callback));
        if (go) {
            BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(DFU_CONTROL,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            control.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            dfu.addCharacteristic(control);
            dfu.addCharacteristic(new BluetoothGattCharacteristic(DFU_PACKET,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadow.addDiscoverableService(dfu);
            shadow.allowCharacteristicNotification(control);
            if (gatt != null) {
                // A second client (the DFU library) beside the serial link: only the DFU service.
                handler.postDelayed(() -> shadow.notifyConnection(address), 30);
                return;
            }
        }
        app = callback;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serial = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serial);
        gatt = newGatt;
        handler.postDelayed(() -> {
            if (link() == newGatt) {
                shadow.notifyConnection(address);
            }
        }, 30);
    }

    /** The current link, or null; a link the app closed is gone. */
    private BluetoothGatt link() {
        if (gatt != null && shadowOf(gatt).isClosed()) {
            linkGone();
        }
        return gatt;
    }

    /** The box drops the link from its side (out of power, out of range, reset). */
    public void dropLink() {
        BluetoothGatt link = link();
        if (link != null) {
            shadowOf(link).notifyDisconnection(address);
            if (gatt == link) {
                linkGone();
            }
        }
    }

    private void linkGone() {
        gatt = null;
        notifying = false;
        bootloader = false;
        frameBytes.reset();
        if (inRange) {
            handler.post(this::advertise);
        }
    }

    private final class Relay extends BluetoothGattCallback {
        final BluetoothGattCallback to;

        Relay(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt from, int status, int newState) {
            to.onConnectionStateChange(from, status, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED && from == gatt) {
                linkGone();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt from, int status) {
            to.onServicesDiscovered(from, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt from, int mtu, int status) {
            to.onMtuChanged(from, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt from, int txPhy, int rxPhy, int status) {
            to.onPhyUpdate(from, txPhy, rxPhy, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic().getUuid().equals(CHARACTERISTIC)) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                to.onDescriptorWrite(from, descriptor, status);
            } else {
                // Answered later, as a real stack does: the DFU library waits for it only after its write returns.
                handler.post(() -> to.onDescriptorWrite(from, descriptor, status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            byte[] bytes = characteristic.getValue().clone();
            to.onCharacteristicWrite(from, characteristic, status);
            handler.post(() -> {
                if (!characteristic.getUuid().equals(CHARACTERISTIC)) {
                    dfu(from, to, characteristic, bytes);
                } else if (gatt == from) {
                    receive(bytes);
                }
            });
        }
    }

    // Nordic Legacy DFU (bootloader mode, DFU v2): op codes on the control point, their data on
    // the packet characteristic, answers [0x10, op, 1 = success] notified on the control point.

    private void dfu(BluetoothGatt from, BluetoothGattCallback to, BluetoothGattCharacteristic written, byte[] bytes) {
        if (written.getUuid().equals(DFU_PACKET)) {
            dfuBytes.writeBytes(bytes);
            if (dfuOp == 1 && dfuBytes.size() == 12) {
                // Soft device, bootloader and application sizes, uint32 little endian each.
                byte[] sizes = dfuBytes.toByteArray();
                imageSize = (sizes[8] & 0xFF) | (sizes[9] & 0xFF) << 8 | (sizes[10] & 0xFF) << 16 | (sizes[11] & 0xFF) << 24;
                dfuAnswer(1, 1);
            } else if (dfuOp == 3 && dfuBytes.size() == imageSize) {
                dfuAnswer(3, 1);
            }
            return;
        }
        dfuLink = from;
        dfuApp = to;
        dfuControl = written;
        switch (bytes[0]) {
            case 1: // start (upload mode in bytes[1]); the sizes follow
            case 3: // receive the firmware image
                dfuOp = bytes[0];
                dfuBytes.reset();
                break;
            case 2: // init packet: 0 = start (its bytes follow), 1 = complete
                dfuOp = 2;
                if (bytes[1] == 0) {
                    dfuBytes.reset();
                } else {
                    dfuAnswer(2, 1);
                }
                break;
            case 4: // validate
                dfuAnswer(4, dfuOp == 3 && dfuBytes.size() == imageSize ? 1 : 5);
                break;
            case 5: // activate and reset
                application = dfuBytes.toByteArray();
                // fall through
            case 6: // reset: the box restarts, dropping every link
                if (from != gatt) {
                    shadowOf(from).notifyDisconnection(address);
                }
                dropLink();
                break;
            default: // 8: packet receipt notifications, not sent by this stand-in
                break;
        }
    }

    private void dfuAnswer(int op, int status) {
        byte[] answer = {0x10, (byte) op, (byte) status};
        BluetoothGatt link = dfuLink;
        handler.postDelayed(() -> {
            dfuControl.setValue(answer);
            dfuApp.onCharacteristicChanged(link, dfuControl, answer);
        }, 5);
    }

    /** Sends one notification of at most 20 bytes, a few ms after the previous one. */
    private void notifyApp(byte[] bytes) {
        if (silent) {
            return;
        }
        BluetoothGatt link = gatt;
        long now = SystemClock.uptimeMillis();
        sendAt = Math.max(now, sendAt) + 5;
        handler.postAtTime(() -> {
            if (link != null && link() == link && notifying) {
                serial.setValue(bytes);
                app.onCharacteristicChanged(link, serial, bytes);
            }
        }, sendAt);
    }

    private void notifyApp(String token) {
        notifyApp(token.getBytes(StandardCharsets.US_ASCII));
    }

    private void receive(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (text.startsWith("AT+")) {
            received.add(text);
            if (text.startsWith("AT+PIO2") && text.length() > 7) {
                int level = text.charAt(7) - '0';
                // Pin 2 holds the MCU's reset: high then low restarts it into its bootloader.
                if (pio2 == 1 && level == 0) {
                    bootloader = true;
                    frameBytes.reset();
                }
                pio2 = level;
            }
        } else if (bootloader) {
            frameBytes.writeBytes(bytes);
            stk();
        } else {
            Matcher matcher = TOKEN.matcher(text);
            while (matcher.find()) {
                received.add(matcher.group());
                command(matcher.group(1).charAt(0), Integer.parseInt(matcher.group(2)));
            }
        }
    }

    // The text protocol: one <letter><number> token per write and per notification

    /** Notifies one token now, as if the box had sent it, e.g. notify("I55"). */
    public void notify(String token) {
        notifyApp(token);
    }

    private void command(char letter, int value) {
        advance();
        switch (letter) {
            case 'm':
                mode = value;
                break;
            case 'F':
                delay = value;
                break;
            case 't':
            case 'I':
                target = value;
                break;
            case 'd':
                // The last token of a start frame (m F t I d): the program runs from here.
                duration = value;
                startedAt = SystemClock.uptimeMillis();
                running = mode != 0;
                status();
                break;
            case 'h':
                running = false;
                status();
                break;
            case 'A':
                status();
                break;
            default:
                break;
        }
    }

    private void status() {
        notifyApp("D" + bits());
        notifyApp("I" + target);
        notifyApp("t" + temperature);
        notifyApp("m" + mode);
        notifyApp("d" + duration);
        notifyApp("r" + remaining());
    }

    /** The state word: the bits set from outside, with bit 3 (8) while a program runs and bit 1 (2) while it heats. */
    private int bits() {
        long now = SystemClock.uptimeMillis();
        return state & ~0x0A | (running ? 8 : 0) | (heaterOn(now) ? 2 : 0);
    }

    private long heatFrom() {
        return startedAt + delay * 60_000L;
    }

    private boolean heaterOn(long at) {
        return running && at >= heatFrom() && at < heatFrom() + duration * 1000L;
    }

    private int remaining() {
        long now = SystemClock.uptimeMillis();
        if (!running || now < heatFrom()) {
            // Nothing counts down while the program waits for its postponed start.
            return 0;
        }
        return (int) Math.min(duration, (heatFrom() + duration * 1000L - now + 999) / 1000);
    }

    /** Lets the clock run: the food warms toward the target while the heater is on, cools at half that pace to 20 when off; the program ends after its duration. */
    private void advance() {
        long now = SystemClock.uptimeMillis();
        for (; now - temperatureAt >= DEGREE_MS; temperatureAt += DEGREE_MS) {
            long at = temperatureAt + DEGREE_MS;
            boolean on = heaterOn(at);
            if (on || at / DEGREE_MS % 2 == 0) {
                temperature += Integer.signum((on ? target : AMBIENT) - temperature);
            }
        }
        if (running && now >= heatFrom() + duration * 1000L) {
            running = false;
        }
    }

    // The STK500v1 bootloader (16 KiB flash, 32-byte pages, signature 1E 94 12, version 6.2)

    private void stk() {
        while (true) {
            byte[] buffer = frameBytes.toByteArray();
            if (buffer.length == 0) {
                return;
            }
            int length = frameLength(buffer);
            if (length < 0) {
                // Not a command: dropped, as the bootloader skips noise.
                keep(buffer, 1);
                continue;
            }
            if (buffer.length < length) {
                return;
            }
            keep(buffer, length);
            if (buffer[length - 1] == 0x20) {
                answer(Arrays.copyOf(buffer, length));
            }
        }
    }

    private void keep(byte[] buffer, int from) {
        frameBytes.reset();
        frameBytes.write(buffer, from, buffer.length - from);
    }

    private static int frameLength(byte[] buffer) {
        switch (buffer[0]) {
            case 0x30: case 0x50: case 0x51: case 0x75:
                return 2;
            case 0x41:
                return 3;
            case 0x55:
                return 4;
            case 0x74:
                return 5;
            case 0x45:
                return 7;
            case 0x42:
                return 22;
            case 0x64:
                return buffer.length < 3 ? Integer.MAX_VALUE : 5 + ((buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF));
            default:
                return -1;
        }
    }

    private void answer(byte[] frame) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(0x14);
        switch (frame[0]) {
            case 0x41:
                reply.write(frame[1] == (byte) 0x81 ? 6 : frame[1] == (byte) 0x82 ? 2 : 3);
                break;
            case 0x75:
                reply.writeBytes(new byte[]{0x1E, (byte) 0x94, 0x12});
                break;
            case 0x55:
                wordAddress = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
                break;
            case 0x64:
                System.arraycopy(frame, 4, flash, wordAddress * 2, frame.length - 5);
                break;
            case 0x74: {
                int size = (frame[1] & 0xFF) << 8 | (frame[2] & 0xFF);
                byte[] page = readFlash(wordAddress * 2, size);
                if (corruptReadBack) {
                    page[0] = (byte) ~page[0];
                }
                reply.writeBytes(page);
                break;
            }
            case 0x51:
                bootloader = false;
                break;
            default:
                break;
        }
        reply.write(0x10);
        byte[] bytes = reply.toByteArray();
        for (int from = 0; from < bytes.length; from += 20) {
            notifyApp(Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + 20)));
        }
    }
}
