/*
 * A bound service that clients reach through LocalBinder. Scan results are parsed into devices and
 * added to the app repository on the main thread. connect starts a chain of GATT callbacks, each
 * handed to the main thread: link change, then service discovery, then the notification descriptor
 * write, then onReady. Outgoing bytes wait in a FIFO queue, and the busy flag lets only one write
 * go out until its callback arrives. Every callback first compares its GATT with the current one,
 * so leftovers from an earlier link change nothing.
 */
package com.ralsalix.app.ble;

import android.app.Service;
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
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.ralsalix.app.RalsaLix;
import com.ralsalix.app.events.UploadEvent;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.devices.db.Device;
import device.protocol.CommandMessage;
import device.protocol.CommandParser;
import device.protocol.DeviceModel;

/**
 * The app's BLE link to the box. It scans for adverts, keeps one GATT link to the box's serial
 * service (FFE0 / characteristic FFE1, as on HM-10 style modules), writes at most 20 bytes at a
 * time, one write in flight, and reports on the event bus: 406 GATT connected, 407 services
 * discovered, 401 link up, 410 enabling notifications, 420 ready, 404 per completed write, 405
 * with the bytes of each notification, 403 link lost. All state is kept on the main thread.
 */
public final class BluetoothService extends Service {

    public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor on the serial characteristic that is written with ENABLE_NOTIFICATION_VALUE
     * to make the box send notifications.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Example: 45 bytes are queued as chunks of 20, 20 and 5.
     */
    private static final int MAX_WRITE = 20;
    private static final String TAG = "BluetoothService";

    private final IBinder binder = new LocalBinder();
    /**
     * Bound to the main looper, so all callback work and repository updates run on one thread and
     * the fields need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending chunks in send order. closeConnection empties the queue, so chunks never outlive
     * their link.
     */
    private final ArrayDeque<Write> writes = new ArrayDeque<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic serial;
    /**
     * Set by connect and kept after the link closes. getConnectedAddress returns it only while
     * connected.
     */
    private String address;
    private boolean connected;
    private boolean ready;
    /**
     * True while a characteristic or descriptor write waits for its callback. writeNext sends
     * nothing until onWritten or onReady clears it.
     */
    private boolean busy;
    /**
     * The service's own record of whether its scan runs. Scan failure, a permission error or a
     * missing scanner all set it false, so the next enable starts a fresh scan.
     */
    private boolean scanning;

    public final class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    private static final class Write {
        final BluetoothGattCharacteristic characteristic;
        final byte[] bytes;

        Write(BluetoothGattCharacteristic characteristic, byte[] bytes) {
            this.characteristic = characteristic;
            this.bytes = bytes;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stops scanning and releases the GATT, posting 403 if a link was up.
        setScanning(false, false);
        closeConnection();
        super.onDestroy();
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Returns null when the device has no Bluetooth manager.
        return manager == null ? null : manager.getAdapter();
    }

    private static void post(int code) {
        // Posts a DataEvent that carries only the code and no bytes.
        EventBus.getDefault().post(new UploadEvent.DataEvent(code));
    }

    // Scanning

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onScanned(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanned(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "scan failed: " + errorCode);
            scanning = false;
        }
    };

    private void onScanned(ScanResult result) {
        Device device;
        try {
            // Adverts the parser returns null for are also ignored.
            device = DeviceModel.Companion.parseScanResult(result);
        } catch (RuntimeException e) {
            // A record too short for the parser is not one of ours.
            return;
        }
        if (device != null) {
            // The repository is only touched from the main thread.
            handler.post(() -> RalsaLix.getInstance().getRepository().addScannedDevice(device));
        }
    }

    /**
     * Starts or stops the LE scan. A forced start restarts a running scan, so adverts already
     * reported are reported again.
     */
    public void setScanning(boolean enable, boolean force) {
        BluetoothAdapter adapter = adapter();
        // With no adapter or with Bluetooth off there is no scanner.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            scanning = false;
            return;
        }
        try {
            // Example traces: scanning with force true stops and then restarts; enable false only
            // stops; enable true while already scanning without force changes nothing.
            if (scanning && (!enable || force)) {
                scanner.stopScan(scanCallback);
                scanning = false;
            }
            if (enable && !scanning) {
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // A null filter list reports every advert, and onScanned sorts out the box's
                // adverts.
                scanner.startScan(null, settings, scanCallback);
                scanning = true;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to scan", e);
            scanning = false;
        }
    }

    // The link

    public boolean connect(String address) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // Drops any earlier link and its queued writes first, posting 403 if that link was up.
        closeConnection();
        this.address = address;
        try {
            // autoConnect is false, so this is a single direct attempt over LE. The outcome
            // arrives in onConnectionStateChange.
            gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to connect", e);
        }
        // False when connectGatt returned null or permission was denied, because closeConnection
        // already set gatt to null.
        return gatt != null;
    }

    public boolean isConnectedTo(String address) {
        return connected && address.equals(this.address);
    }

    public boolean isConnected() {
        return connected;
    }

    public String getConnectedAddress() {
        return connected ? address : null;
    }

    /**
     * True once the link is up and the box's notifications are on, so commands can go.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Drops the link; 403 follows when the GATT reports it down. A link still being set up is
     * closed at once.
     */
    public void disconnect() {
        if (gatt == null) {
            return;
        }
        if (connected) {
            // Only starts the disconnect. The callback that follows runs onLinkChanged, which
            // closes the connection and posts 403.
            gatt.disconnect();
        } else {
            closeConnection();
        }
    }

    /**
     * Releases the GATT; a link that was up is reported lost (403).
     */
    public void closeConnection() {
        // Captured before the flags are reset, so 403 goes out only for a link that was actually
        // up.
        boolean wasConnected = connected;
        if (gatt != null) {
            gatt.close();
        }
        gatt = null;
        serial = null;
        connected = false;
        ready = false;
        busy = false;
        // Queued chunks for the old link are discarded, and busy is cleared so a new link can
        // write at once.
        writes.clear();
        if (wasConnected) {
            post(403);
        }
    }

    // Writes

    public void writeString(String text) {
        // Non-ASCII characters take several bytes in UTF-8, so one character can be split across
        // two 20-byte chunks.
        writeBytes(text.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Queues the bytes for the characteristic (the serial one when null) in writes of at most 20
     * bytes. Nothing is written without a link.
     */
    public void writeBytes(byte[] bytes, BluetoothGattCharacteristic characteristic) {
        BluetoothGattCharacteristic target = characteristic != null ? characteristic : serial;
        if (gatt == null || target == null) {
            Log.w(TAG, "write without a link dropped");
            return;
        }
        // For 45 bytes the loop runs with from at 0, 20 and 40, and Math.min cuts the last chunk
        // at 45.
        for (int from = 0; from < bytes.length; from += MAX_WRITE) {
            writes.add(new Write(target, Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + MAX_WRITE))));
        }
        // Sends at once if the link is idle; otherwise onWritten or onReady continues the queue.
        writeNext();
    }

    private void writeNext() {
        // A refused write leaves busy false. That chunk is not retried, and the loop moves on to
        // the next one.
        while (!busy && gatt != null && !writes.isEmpty()) {
            Write write = writes.poll();
            write.characteristic.setValue(write.bytes);
            busy = gatt.writeCharacteristic(write.characteristic);
            if (!busy) {
                Log.w(TAG, "write refused");
            }
        }
    }

    // GATT callbacks arrive on a binder thread; each is handed to the main thread.

    private void onLinkChanged(BluetoothGatt from, int status, int newState) {
        // Callbacks from a GATT other than the current one, left by an earlier connect, are closed
        // and change no state.
        if (from != gatt) {
            from.close();
        } else if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            connected = true;
            post(406);
            // The services arrive later through onServicesDiscovered, which hands them to
            // onServices.
            from.discoverServices();
        } else {
            // A failed attempt is reported as lost too, so waiting screens stop waiting.
            boolean wasConnected = connected;
            // closeConnection posts 403 only for a link that was up. The extra post below covers
            // attempts that never connected, so each failure yields exactly one 403.
            closeConnection();
            if (!wasConnected) {
                post(403);
            }
        }
    }

    /**
     * The discovery status is not checked; a failed discovery simply finds no serial
     * characteristic.
     */
    private void onServices(BluetoothGatt from) {
        if (from != gatt) {
            return;
        }
        post(407);
        BluetoothGattService service = from.getService(SERIAL_SERVICE);
        serial = service == null ? null : service.getCharacteristic(SERIAL_CHARACTERISTIC);
        if (serial == null) {
            Log.w(TAG, "no serial service on " + address);
            // connected is true at this point, so this calls gatt.disconnect, and 403 follows
            // through onLinkChanged.
            disconnect();
            return;
        }
        post(401);
        // Enables notifications on the phone's side only; the descriptor write below tells the box
        // to send them.
        from.setCharacteristicNotification(serial, true);
        BluetoothGattDescriptor config = serial.getDescriptor(CLIENT_CONFIG);
        if (config == null) {
            onReady(from);
            return;
        }
        post(410);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // While the descriptor write is pending, busy holds back queued writes until
        // onDescriptorWrite leads to onReady.
        busy = from.writeDescriptor(config);
        if (!busy) {
            // If the stack refuses the descriptor write, the link is declared ready anyway.
            onReady(from);
        }
    }

    private void onReady(BluetoothGatt from) {
        if (from != gatt) {
            return;
        }
        // Clears the busy flag left by the descriptor write, then drains whatever was queued
        // during setup.
        busy = false;
        ready = true;
        post(420);
        writeNext();
    }

    private void onWritten(BluetoothGatt from) {
        if (from != gatt) {
            return;
        }
        busy = false;
        // The write status is ignored, and every chunk, successful or not, yields one 404.
        post(404);
        writeNext();
    }

    private void onNotified(BluetoothGatt from, byte[] bytes) {
        if (from != gatt || bytes == null) {
            return;
        }
        // Subscribers get the raw bytes first; a parsed CommandMessage is posted only when the
        // parser recognizes one.
        EventBus.getDefault().post(new UploadEvent.DataEvent(405, bytes));
        CommandMessage message = CommandParser.INSTANCE.parseEvent(bytes);
        if (message != null) {
            CommandParser.INSTANCE.postEvent(message);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt from, int status, int newState) {
            // The GATT and the arguments are captured in the lambda, so the main thread checks
            // them against the GATT that is current when the post runs.
            handler.post(() -> onLinkChanged(from, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt from, int status) {
            handler.post(() -> onServices(from));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor, int status) {
            // Only CLIENT_CONFIG is ever written, so any descriptor write completion means the
            // setup is finished.
            handler.post(() -> onReady(from));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> onWritten(from));
        }

        // Up to API 32 the value is read from the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Copied at once, so a later change to the characteristic's value cannot alter the
            // bytes already posted.
            byte[] bytes = value == null ? null : value.clone();
            handler.post(() -> onNotified(from, bytes));
        }

        // From API 33 the value comes with the call.
        @Override
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Copied before posting, like the older overload, so the main thread holds its own
            // array.
            byte[] bytes = value.clone();
            handler.post(() -> onNotified(from, bytes));
        }
    };
}
