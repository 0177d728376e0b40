/*
 * Forwards Bluetooth operations to a BluetoothService reached through a bound-service connection.
 * bind starts the binding with BIND_AUTO_CREATE and registers a TimeTickReceiver. When the
 * connection comes up, the service is taken from its LocalBinder and UploadEvent.DataEvent(100) is
 * posted on EventBus; when it is lost, the reference is cleared and DataEvent(101) is posted.
 * Every operation first checks for a service reference and otherwise does nothing or returns false
 * or null, so callers need not wait for the binding. unbind reverses bind.
 */
package com.ralsalix.app.ble;

import com.ralsalix.app.events.UploadEvent;
import org.greenrobot.eventbus.EventBus;

import app.device.TimeTickReceiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BleWrapper {

    public static final Companion Companion = new Companion(null);
    /**
     * Main-looper handler, so connect and disconnect events are posted to the main thread after
     * the connection callback has returned.
     */
    private final Handler handler;
    private final TimeTickReceiver receiver;
    private final ServiceConnection connection;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; isBound tests only this
     * reference, not a Bluetooth link.
     */
    private BluetoothService service;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public BleWrapper() {
        this.handler = new Handler(Looper.getMainLooper());
        this.receiver = new TimeTickReceiver();
        this.connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                Intrinsics.checkNotNullParameter(componentName, "componentName");
                Intrinsics.checkNotNullParameter(binder, "binder");
                // The binder must be BluetoothService's LocalBinder; any other binder fails this
                // cast with ClassCastException.
                service = ((BluetoothService.LocalBinder) binder).getService();

                handler.post(() -> postConnected());
                Log.d("BleWrapper", "onServiceConnected");
            }

            private void postConnected() {
                EventBus.getDefault().post(new UploadEvent.DataEvent(100));
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Intrinsics.checkNotNullParameter(componentName, "componentName");
                // Cleared so that later calls fall into the not-bound branches.
                service = null;
                handler.post(() -> postDisconnected());

                Log.d("BleWrapper", "onServiceDisconnected");
            }

            private void postDisconnected() {
                EventBus.getDefault().post(new UploadEvent.DataEvent(101));
            }
        };
    }

    private boolean isBound() {
        return service != null;
    }

    // Calls startScan with force defaulting to false when bit 0 of mask is set.
    public static void startScanDefault(BleWrapper wrapper, boolean force, int mask, Object marker) {
        // For example, mask 1 with force true scans with false, while mask 0 passes force through
        // unchanged.
        wrapper.startScan((mask & 1) != 0 ? false : force);
    }

    public final void shutdown() {
        if (isBound()) {
            BluetoothService bluetoothService = service;
            if (bluetoothService != null) {
                bluetoothService.closeConnection();
            }
        }
    }

    public final boolean connect(String address) {
        Intrinsics.checkNotNullParameter(address, "address");
        if (isBound()) {
            BluetoothService bootService = service;
            // When already connected to this address, isConnectedTo short-circuits the ||, so true
            // comes back without a new connect attempt; otherwise the result is that of connect.
            if (bootService != null)
                return bootService.isConnectedTo(address) || bootService.connect(address);
        }
        return false;
    }

    public final void stop() {
        if (isBound()) {
            BluetoothService bluetoothService = service;
            if (bluetoothService != null) {
                bluetoothService.disconnect();
            }
        }
    }

    public final void disconnect(String address) {
        Intrinsics.checkNotNullParameter(address, "address");
        // The address is used only for the null check; the call made is the same service
        // disconnect() that stop makes.
        if (isBound()) {
            BluetoothService bootService = service;
            if (bootService != null) {
                bootService.disconnect();
            }
        }
    }

    /**
     * Null whenever no service is bound; otherwise the service's own answer is returned as is.
     */
    public final String getAddress() {
        String str = null;
        if (isBound()) {
            BluetoothService bootService = service;
            if (bootService != null) {
                str = bootService.getConnectedAddress();
            }
        }
        return str;
    }

    public final boolean isConnected() {
        boolean z = false;
        if (isBound()) {
            BluetoothService bootService = service;
            if (bootService != null) {
                z = bootService.isConnected();
            }
        }
        return z;
    }

    public final boolean isReady() {
        boolean z = false;
        if (isBound()) {
            BluetoothService bluetoothService = service;
            if (bluetoothService != null) {
                if (bluetoothService.isReady()) {
                    z = true;
                }
            }
        }
        return z;
    }


    public final void sendBytes(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        if (isBound()) {
            BluetoothService bluetoothService = service;
            if (bluetoothService != null) {
                bluetoothService.writeBytes(bytes, null);
            }
        }
    }

    public final void sendMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        if (isBound()) {
            BluetoothService bluetoothService = service;
            if (bluetoothService != null) {
                bluetoothService.writeString(message);
            }
        }
    }

    public final void bind(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Log.d("BleWrapper", "serviceConnect (bindService)");
        // This connection object is the one unbind later hands to unbindService, so bind and
        // unbind must be called on the same wrapper.
        context.bindService(new Intent(context, BluetoothService.class), this.connection, Context.BIND_AUTO_CREATE);
        // Must be paired with unbind, because unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered, and that call sits outside the try.
        context.registerReceiver(this.receiver, TimeTickReceiver.getTimeTickFilter());
    }

    public final void unbind(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Log.d("BleWrapper", "serviceDisconnect (unbindService)");
        context.unregisterReceiver(this.receiver);
        try {
            // Also while the service is not (or no longer) connected, since the binding itself
            // stays registered until unbound. A failure from unbindService is caught and only
            // logged.
            context.unbindService(this.connection);
        } catch (Exception e) {
            Log.e("BleWrapper", "Attempt to unbind from previously unbound service!", e);
        }
    }

    public final void startScan(boolean force) {
        if (isBound()) {
            BluetoothService bluetoothService = service;
            if (bluetoothService != null) {
                // true switches scanning on; force is passed to the service unchanged.
                bluetoothService.setScanning(true, force);
            }
        }
    }



    public final void reset() {
        if (isBound()) {
            BluetoothService bluetoothService = service;
            if (bluetoothService != null) {
                // Turns scanning off, the counterpart of startScan, with force false.
                bluetoothService.setScanning(false, false);
            }
        }
    }
}
