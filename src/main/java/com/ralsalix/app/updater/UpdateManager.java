/*
 * Runs a firmware upload over the app's BLE link by pairing an StkUpdater with the EventBus codes
 * the link posts. connect registers for events, builds the session with a listener that queues its
 * frames and forwards its statuses, and starts a 10-second timeout unless the link is already
 * ready. When the link is ready, text stop commands go out, and 300 ms later handler message 102
 * sends the start commands; 40 ms after that the first sync goes out. Outgoing frames are split
 * into chunks of at most 20 bytes, with each further chunk sent on code 404, and replies arriving
 * with code 405 go to the session. Final states disconnect the link before they reach the status
 * listener.
 */
package com.ralsalix.app.updater;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralsalix.app.RalsaLix;

import device.protocol.CommandParser;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.ralsalix.app.events.UploadEvent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class UpdateManager {
    private static final Companion Companion = new Companion(null);

    private final String address;

    private StkUpdater session;

    /**
     * Built on the constructing thread's Looper. The delayed start steps, the spacing of text
     * commands and the timeout's report all run through it.
     */
    private final Handler handler;
    private final Timer timer = new Timer();
    /**
     * Holds outgoing bytes waiting to be chunked, as boxed Integers. sending stays true while a
     * chunk is outstanding, and the next chunk waits for code 404.
     */
    private final ArrayList pendingBytes = new ArrayList();

    private Function1<DfuState, Unit> statusListener;

    private boolean sending;
    private boolean uploading;
    private TimerTask connectTimeoutTask;

    private final void cancelConnectTimeout() {
        TimerTask timerTask = this.connectTimeoutTask;
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    private final void updateStatus(DfuState status) {
        // any final state ends the connection
        if (status == DfuState.Cancelled.INSTANCE || status == DfuState.Paused.INSTANCE
                || status == DfuState.Preparing.INSTANCE || status == DfuState.Connecting.INSTANCE
                || status == DfuState.Validating.INSTANCE || status == DfuState.Completed.INSTANCE) {
            // The disconnect happens before the listener is told, so by then the session is
            // already detached and the link closed.
            disconnect();
        }
        if (statusListener != null) {
            statusListener.invoke(status);
        }
    }


    /**
     * Clears uploading, stops the session's retries and detaches its listener. After this, later
     * replies or retries send no frames and report no status through this manager.
     */
    private final void interruptUpload() {
        Log.d("UpdateManager", "interruptUpload");
        uploading = false;

        if (session != null) {
            session.cancelUpdate();
        }

        if (session != null) {
            session.setListener(null);
        }

    }

    /**
     * Pending 102 messages are removed first, so repeated readiness leaves a single start, 300 ms
     * after the latest call.
     */
    private final void onReadyToUpload() {
        Log.d("UpdateManager", "onReadyToUpload");
        sendStopCommands();
        handler.removeMessages(102);
        handler.sendEmptyMessageDelayed(102, 300L);
    }

    private final void sendStartCommands() {
        postMessages(CommandParser.INSTANCE.getPioCommandsA());
    }

    private final void sendStopCommands() {
        postMessages(CommandParser.INSTANCE.getPioCommandsB());
    }

    private final void registerEvents() {
        Log.d("UpdateManager", "registerEvents");

        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }


    /**
     * Replaces connectTimeoutTask on each call; cancelConnectTimeout can cancel only the latest
     * task.
     */
    private final void scheduleConnectTimeout() {
        connectTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                Log.d("UpdateManager", "Connect timeout...");
                // Handed to the main thread, which owns the queue, the flags and the session.
                handler.post(() -> {
                    UpdateManager.reportStatus(UpdateManager.this, DfuState.Preparing.INSTANCE);
                    UpdateManager.this.disconnect();
                });
            }
        };
        timer.schedule(connectTimeoutTask, 10000L);
    }

    /**
     * If a chunk is already outstanding, the new bytes wait behind it; otherwise the first chunk
     * goes out at once.
     */
    private final void queueBytes(int[] array) {
        for (int value : array) {
            pendingBytes.add(value);
        }

        if (!sending) {
            sending = true;
            sendNextChunk();
        }
    }

    /**
     * Posts one send per string, 20 ms apart, all delays counted from this call; for example,
     * three strings go at 0, 20 and 40 ms.
     */
    private final void postMessages(String[] messages) {
        long delayMillis = 0;
        for (String item : messages) {
            handler.postDelayed(() -> sendText(item), delayMillis);
            delayMillis += 20;
        }
    }

    private static final void sendText(String item) {
        RalsaLix.getInstance().getBleWrapper().sendMessage(item);
    }

    /**
     * Sends up to 20 queued bytes per call, so 45 bytes go as 20, 20 and 5 on successive calls;
     * the int-to-byte cast keeps the low 8 bits. An empty queue clears sending, so the next
     * queueBytes starts a new run.
     */
    private final void sendNextChunk() {
        int size = pendingBytes.size();

        if (size > 0) {
            int chunkSize = pendingBytes.size() > 20 ? 20 : pendingBytes.size();
            byte[] chunk = new byte[chunkSize];

            for (int i = 0; i < chunkSize; i++) {
                chunk[i] = (byte) ((Number) pendingBytes.remove(0)).intValue();
            }

            RalsaLix.getInstance().getBleWrapper().sendBytes(chunk);
        } else {
            sending = false;
        }
    }


    /**
     * uploading is set before the delayed start. startUpdateDelayed does nothing if the session is
     * null by then.
     */
    private final void startUpload() {
        Log.d("UpdateManager", "startUpload");
        sendStartCommands();
        uploading = true;

        handler.postDelayed(() -> startUpdateDelayed(this), 40);
    }

    private static final void startUpdateDelayed(UpdateManager updateManager) {
        if (updateManager.session != null) {
            updateManager.session.startUpdate();
        }
    }

    private final void unregisterEvents() {
        Log.d("UpdateManager", "unregisterEvents");

        handler.removeMessages(101);

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    /**
     * The session is detached first, so nothing new is queued. Then the timeout, queue and chunk
     * flag are cleared, the shared timer is stopped and the BLE link is closed; event registration
     * is left as it is.
     */
    public final void disconnect() {
        Log.d("UpdateManager", "disconnect");
        interruptUpload();
        cancelConnectTimeout();
        sending = false;
        pendingBytes.clear();
        timer.cancel();
        RalsaLix.getInstance().getBleWrapper().stop();
    }



    public final boolean isUploading() {
        return uploading;
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onEventReceived(UploadEvent event) {
        // Only DataEvent is handled, and codes not listed here are ignored.
        if (event instanceof UploadEvent.DataEvent) {
            UploadEvent.DataEvent de = (UploadEvent.DataEvent) event;

            switch (de.getCode()) {
                case 401: {
                    cancelConnectTimeout();
                    sendStartCommands();
                    break;
                }
                case 403: {
                    // Code 403 stops the session and unregisters this manager, so no later codes
                    // reach it until connect registers again.
                    interruptUpload();
                    unregisterEvents();
                    break;
                }
                case 404: {
                    sendNextChunk();
                    break;
                }
                case 405: {
                    // Replies that arrive without a session, or with null bytes, are dropped.
                    if (this.session != null) {
                        byte[] bytes = de.getBytes();
                        if (bytes == null) {
                            return;
                        }
                        session.onBytesReceived(bytes);
                    }
                    break;
                }
                case 406:
                case 407:
                case 410:
                cancelConnectTimeout();
                    break;
                case 420:
                    onReadyToUpload();
                    cancelConnectTimeout();
                    break;
                default:
                    return;
            }
            return;
        }
    }


    public final void setStatusListener(Function1<DfuState, Unit> listener) {
        statusListener = listener;
    }

    /**
     * Registering first lets codes posted after the BLE connect call reach onEventReceived. Each
     * call replaces session with a new one.
     */
    public final void connect(DfuProtocol mcu, HexParser.HexData hex) {
        registerEvents();

        // The real listener is set just below.
        session = new StkUpdater(mcu, hex, null);

        session.setListener(new StkUpdater.CommandListener() {
            @Override
            public void onCommand(int[] bytes) {
                UpdateManager.sendBytes(UpdateManager.this, bytes);
            }

            @Override
            public void onStatus(DfuState status) {
                UpdateManager.reportStatus(UpdateManager.this, status);
            }
        });

        RalsaLix.getInstance().getBleWrapper().connect(address);
        // A link that is already up and ready (the control screen keeps it) posts no 401/420 again.
        if (RalsaLix.getInstance().getBleWrapper().isReady()) {
            onReadyToUpload();
            return;
        }
        // Unless a code that cancels the timeout arrives within 10 s, the main thread is told to
        // report Preparing and disconnect.
        scheduleConnectTimeout();
    }

    public UpdateManager(String address) {
        this.address = address;
        // The handler's callback routes every message to handleMessage.
        this.handler = new Handler(msg -> handleMessage(this, msg));
    }

    public static final void reportStatus(UpdateManager updateManager, DfuState status) {
        updateManager.updateStatus(status);
    }

    public static final void sendBytes(UpdateManager updateManager, int[] array) {
        updateManager.queueBytes(array);
    }

    /**
     * Message 101 unregisters events and 102 starts the upload; every message is reported as
     * handled.
     */
    private static final boolean handleMessage(UpdateManager this$0, Message msg) {
        int i = msg.what;
        if (i != 101) {
            if (i == 102) {
                this$0.startUpload();
            }
        } else {
            this$0.unregisterEvents();
        }

        return true;
    }

    private static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
