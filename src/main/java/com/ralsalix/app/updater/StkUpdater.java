/*
 * Drives a page-by-page flash write and read-back over a byte link, as a state machine keyed on
 * the last command sent. startUpdate sends the first sync frame, and every frame leaves through
 * CommandListener.onCommand. The caller feeds replies back through onBytesReceived, which waits
 * for a complete response, checks its success byte, and then picks and sends the next command. The
 * sequence runs three syncs, two version queries, two parameter frames, enter-programming-mode and
 * a signature check. It then alternates load-address and program per page, then load-address and
 * read-page to compare each page with the hex data, and ends with exit-programming-mode. A retry
 * timer resends the current step when no valid reply arrives, and status changes go to the
 * listener's onStatus.
 */
package com.ralsalix.app.updater;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;

import kotlin.collections.ArraysKt;

import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.List;

import app.firmware.RepeatTimer;

public final class StkUpdater {
    public static final Companion Companion = new Companion(null);

    /**
     * Page size comes from mcu.getHeaderSize(). It is used both as the byte count per page and,
     * halved, as the address step.
     */
    private final DfuProtocol mcu;
    private final HexParser.HexData hex;

    private CommandListener listener;
    private DfuState status;

    /**
     * Holds received bytes not yet consumed, as boxed Byte values. After trimming, the buffer
     * starts at a 20 byte, and it loses one complete response per handled call.
     */
    private final List pendingBytes = new ArrayList();

    /**
     * Holds the command last sent. onBytesReceived reads it to get the expected reply length and
     * the next step, so sendCommand sets it first, before the frame goes out.
     */
    private StkCommands.CommandType command = StkCommands.CommandType.SYNC1;

    /**
     * Counts consecutive failed page verifications. It is reset when a page verifies or
     * cancelUpdate runs; after 10 failures the updater reports Paused and sends nothing more.
     */
    private int retryCount;
    /**
     * pageAddress counts device address units of two bytes each, since it steps by headerSize / 2
     * per page. pageOffset and dataOffset are byte offsets into hex for writing and for verifying.
     */
    private int pageAddress;
    private int pageOffset;
    private int dataOffset;

    /**
     * Built with 5 and 1000L. sendCommand calls scheduleNext after each frame, and an accepted
     * response calls reset. A retry of READ_PAGE or PROGRAM restarts from the matching
     * load-address step, because those frames act on the address loaded before them; other
     * commands are resent as they are.
     */
    private final RepeatTimer retryTimer = new RepeatTimer(5, 1000L) {
        public void onRetry() {
            StkCommands.CommandType next;
            switch (command) {
                case READ_PAGE:
                    next = StkCommands.CommandType.LOAD_ADDRESS_TO_VERIFY;
                    break;
                case PROGRAM:
                    next = StkCommands.CommandType.LOAD_ADDRESS_TO_WRITE;
                    break;
                default:
                    next = command;
                    break;
            }
            Log.d("StkUpdater", "onRetry()" + " last command " + command + " next command " + next);
            sendCommand(next);
        }

        // Reports Preparing, which UpdateManager.updateStatus treats as final, so the link is
        // disconnected.
        public void onRetriesExhausted() {
            Log.d("StkUpdater", "onFinish()");
            notifyStatus(DfuState.Preparing.INSTANCE);
        }
    };

    /**
     * Records the command before building its frame, so that a reply, and any retry, is matched
     * against it. It then hands the frame to the listener, if any, and schedules the retry timer.
     */
    private final void sendCommand(StkCommands.CommandType command) {
        this.command = command;

        int[] sendBytes;
        switch (command) {
            case SYNC1:
            case SYNC2:
            case SYNC3:
                sendBytes = StkCommands.INSTANCE.sync();
                break;
            case GET_PARAM1:
                sendBytes = StkCommands.INSTANCE.getParam1();
                break;
            case GET_PARAM2:
                sendBytes = StkCommands.INSTANCE.getParam2();
                break;
            case SET_PROG_PARAMS:
                sendBytes = StkCommands.INSTANCE.setProgParams(mcu);
                break;
            case SET_EX_PROG_PARAMS:
                sendBytes = StkCommands.INSTANCE.setExProgParams(mcu);
                break;
            case ENTER_PROG_MODE:
                sendBytes = StkCommands.INSTANCE.enterProgMode();
                break;
            case READ_SIGNATURE:
                sendBytes = StkCommands.INSTANCE.readSignature();
                break;
            case PROGRAM:
                // Fills the page body from hex starting at pageOffset, padding past the end with
                // 0xFF. For example, with headerSize 128, hex size 300 and pageOffset 256, indices
                // 4–47 get hex bytes 256–299 and indices 48–131 get 0xFF.
                sendBytes = StkCommands.INSTANCE.programPage(mcu);
                for (int i = 0; i < mcu.getHeaderSize(); i++) {
                    sendBytes[4 + i] = pageOffset + i < hex.getSize() ? hex.getByte(pageOffset + i) : 0xFF;
                }
                break;
            case READ_PAGE:
                // The read-back request carries only the page size; the page address comes from
                // the LOAD_ADDRESS_TO_VERIFY frame sent just before it.
                sendBytes = StkCommands.INSTANCE.readPage(mcu.getHeaderSize());
                break;
            case LOAD_ADDRESS_TO_WRITE:
            case LOAD_ADDRESS_TO_VERIFY:
                sendBytes = StkCommands.INSTANCE.loadAddress(pageAddress);
                break;
            case EXIT_PROG_MODE:
                sendBytes = StkCommands.INSTANCE.exitProgMode();
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        Log.d("StkUpdater", "sendRequest() Command: " + this.command);
        // With no listener the frame goes nowhere, but the retry timer is still scheduled.
        if (listener != null) {
            listener.onCommand(sendBytes);
        }
        retryTimer.scheduleNext();
    }

    private final void notifyStatus(DfuState status) {
        this.status = status;
        if (listener != null) {
            listener.onStatus(status);
        }
    }

    public final void setListener(CommandListener listener) {
        this.listener = listener;
    }

    public final void startUpdate() {
        Log.d("StkUpdater", "startUpdate()");
        sendCommand(StkCommands.CommandType.SYNC1);
    }

    /**
     * Removes length items from the head. Both callers run only after onBytesReceived has checked
     * that at least length bytes are buffered.
     */
    private final void dropBytes(int length) {
        for (int i = 0; i < length; i++) {
            pendingBytes.remove(0);
        }
    }

    /**
     * Handles at most one response per call. Bytes are appended, anything before a 20 start byte
     * is discarded, and the call returns early until length bytes are buffered; bytes beyond that
     * frame stay for the next call.
     */
    public final void onBytesReceived(byte[] bytes) {
        byte lastByte;
        for (byte value : bytes) {
            pendingBytes.add(value);
        }
        // skip everything before the response start byte (20)
        while (!pendingBytes.isEmpty() && ((Byte) pendingBytes.get(0)).byteValue() != 20) {
            pendingBytes.remove(0);
        }

        int length;
        StkCommands.CommandType readCommandType;
        // A READ_PAGE reply holds a whole page between the start and success bytes, so its length
        // is 2 + headerSize, e.g. 130 for a 128-byte page. Every other command has a fixed length
        // from CommandType.
        if (command == StkCommands.CommandType.READ_PAGE) {
            readCommandType = command;
            length = readCommandType.getLength() + mcu.getHeaderSize();
        } else {
            readCommandType = command;
            length = readCommandType.getLength();
        }

        if (length == 0 || pendingBytes.size() < length) {
            return;
        } else {
            lastByte = ((Byte) pendingBytes.get(length - 1)).byteValue();
        }

        // a complete response ends with the success byte (16)
        if (lastByte != 16) {
            // A frame of the expected length that doesn't end in 16 is discarded without
            // advancing, which leaves the retry timer to resend.
            dropBytes(length);
            return;
        }

        // Only a complete frame ending in 16 stops the pending retry.
        retryTimer.reset();
        Log.d("StkUpdater", "handleResponse() Command: " + command + " Bytes: [" + ArraysKt.joinToString(bytes, ", ", "", "", -1, "...", null) + "]");
        // Each branch sends the next command before the frame is dropped. dropBytes(length) at the
        // end still uses the length computed for the old command, so exactly the handled frame is
        // removed.
        switch (command) {
            case SYNC1:
                sendCommand(StkCommands.CommandType.SYNC2);
                break;
            case SYNC2:
                sendCommand(StkCommands.CommandType.SYNC3);
                break;
            case SYNC3:
                sendCommand(StkCommands.CommandType.GET_PARAM1);
                status = DfuState.Aborted.INSTANCE;
                notifyStatus(status);
                break;
            case GET_PARAM1:
                // Byte 1 of the three-byte reply is the value. A mismatch reports a status and
                // sends no further frame.
                if (((Byte) pendingBytes.get(1)).byteValue() == mcu.getSwMajorVersion()) {
                    sendCommand(StkCommands.CommandType.GET_PARAM2);
                } else {
                    status = DfuState.Connecting.INSTANCE;
                    notifyStatus(status);
                }
                break;
            case GET_PARAM2:
                if (((Byte) pendingBytes.get(1)).byteValue() == mcu.getSwMinorVersion()) {
                    sendCommand(StkCommands.CommandType.SET_PROG_PARAMS);
                    status = DfuState.Transferring.INSTANCE;
                    notifyStatus(status);
                } else {
                    status = DfuState.Connecting.INSTANCE;
                    notifyStatus(status);
                }
                break;
            case SET_PROG_PARAMS:
                sendCommand(StkCommands.CommandType.SET_EX_PROG_PARAMS);
                break;
            case SET_EX_PROG_PARAMS:
                sendCommand(StkCommands.CommandType.ENTER_PROG_MODE);
                status = DfuState.Rebooting.INSTANCE;
                notifyStatus(status);
                break;
            case ENTER_PROG_MODE:
                sendCommand(StkCommands.CommandType.READ_SIGNATURE);
                break;
            case READ_SIGNATURE:
                // Bytes 1–3 of the five-byte reply are passed to mcu.matches. On a match, writing
                // starts at hex.getStartAddress() with pageOffset 0.
                if (mcu.matches(((Byte) pendingBytes.get(1)).byteValue(), ((Byte) pendingBytes.get(2)).byteValue(), ((Byte) pendingBytes.get(3)).byteValue())) {
                    pageAddress = hex.getStartAddress();
                    pageOffset = 0;
                    sendCommand(StkCommands.CommandType.LOAD_ADDRESS_TO_WRITE);
                } else {
                    status = DfuState.Completed.INSTANCE;
                    notifyStatus(status);
                }
                break;
            case PROGRAM:
                // Advances one page: pageOffset by headerSize bytes and pageAddress by headerSize
                // / 2, so a 128-byte page moves the address by 64. After the last page, read-back
                // starts again from the start address with dataOffset 0.
                pageOffset += mcu.getHeaderSize();
                pageAddress += mcu.getHeaderSize() / 2;
                if (pageOffset >= hex.getSize()) {
                    pageAddress = hex.getStartAddress();
                    dataOffset = 0;
                    notifyStatus(DfuState.Resuming.INSTANCE);
                    sendCommand(StkCommands.CommandType.LOAD_ADDRESS_TO_VERIFY);
                    break;
                } else {
                    // Reports the whole percent written; for example, pageOffset 256 of 1000 bytes
                    // gives 25.
                    int progress = (pageOffset * 100) / hex.getSize();
                    notifyStatus(new DfuState.Progress(progress));
                }
                sendCommand(StkCommands.CommandType.LOAD_ADDRESS_TO_WRITE);
                break;
            case READ_PAGE:
                // Compares each returned byte with the hex byte at dataOffset + i, or with 0xFF
                // past the end, matching the padding PROGRAM wrote. Both sides are compared as
                // signed bytes, so 0xFF equals -1.
                for (int i = 0; i < mcu.getHeaderSize(); i++) {

                    int expected;
                    if (this.dataOffset + i < hex.getSize()) {
                        expected = hex.getByte(this.dataOffset + i);
                    } else {
                        expected = 0xFF;
                    }
                    if (((Byte) this.pendingBytes.get(1 + i)).byteValue() != (byte) expected) {
                        // A mismatch drops this frame and reloads the same address so the page is
                        // read again, up to 10 times in a row.
                        if (retryCount < 10) {
                            retryCount++;
                            dropBytes(length);
                            sendCommand(StkCommands.CommandType.LOAD_ADDRESS_TO_VERIFY);
                        } else {
                            notifyStatus(DfuState.Paused.INSTANCE);
                        }
                        return;
                    }
                }
                // After a page matches, the next page is verified and the percent verified is
                // reported, computed like the write progress. Once dataOffset reaches
                // hex.getSize(), the updater leaves programming mode.
                this.retryCount = 0;
                this.dataOffset += mcu.getHeaderSize();
                if (dataOffset < hex.getSize()) {
                    pageAddress += mcu.getHeaderSize() / 2;
                    int value = (dataOffset * 100) / hex.getSize();
                    notifyStatus(new DfuState.Failure(value));
                    sendCommand(StkCommands.CommandType.LOAD_ADDRESS_TO_VERIFY);
                    break;
                }
                if (dataOffset >= hex.getSize()) {
                    sendCommand(StkCommands.CommandType.EXIT_PROG_MODE);
                }
                break;
            case LOAD_ADDRESS_TO_WRITE:
                sendCommand(StkCommands.CommandType.PROGRAM);
                break;
            case LOAD_ADDRESS_TO_VERIFY:
                sendCommand(StkCommands.CommandType.READ_PAGE);
                break;
            case EXIT_PROG_MODE:
                status = DfuState.Cancelled.INSTANCE;
                notifyStatus(status);
                break;
        }
        dropBytes(length);
    }


    /**
     * Stops retries and clears the verify retry count. It sends nothing and leaves pendingBytes,
     * command and the offsets as they are.
     */
    public final void cancelUpdate() {
        Log.d("StkUpdater", "cancelUpdate()");
        retryCount = 0;
        retryTimer.reset();
    }

    public StkUpdater(DfuProtocol mcu, HexParser.HexData hex, CommandListener listener) {
        this.mcu = mcu;
        this.hex = hex;
        this.listener = listener;
        this.status = DfuState.Idle.INSTANCE;
    }

    /**
     * This is the Kotlin default-argument constructor: when the bit with value 4 is set in mask,
     * the listener argument is replaced with null.
     */
    public StkUpdater(DfuProtocol mcu, HexParser.HexData hex, CommandListener listener, int mask, DefaultConstructorMarker marker) {
        this(mcu, hex, (mask & 4) != 0 ? null : listener);
    }


    /**
     * Receives each outgoing frame, as int values with the 0x20 trailer last, and each status the
     * updater reports.
     */
    public interface CommandListener {
        void onCommand(int[] command);

        void onStatus(DfuState state);
    }


    /**
     * Builds request frames, each ending with 0x20. Frames without variable fields are built once
     * by the lazy delegates, and the same array is returned on every call. Frames that carry a
     * page size, address or mcu values are built fresh on each call, which is why sendCommand can
     * write page data into the programPage array.
     */
    static final class StkCommands {
        public static final StkUpdater.StkCommands INSTANCE = new StkUpdater.StkCommands();

        private static final Lazy syncFrame$delegate = LazyKt.lazy(SyncCommand.INSTANCE);
        private static final Lazy getParam1Frame$delegate = LazyKt.lazy(GetParam1Command.INSTANCE);
        private static final Lazy getParam2Frame$delegate = LazyKt.lazy(GetParam2Command.INSTANCE);
        private static final Lazy enterProgModeFrame$delegate = LazyKt.lazy(EnterProgModeCommand.INSTANCE);
        private static final Lazy readSignatureFrame$delegate = LazyKt.lazy(ReadSignatureCommand.INSTANCE);
        private static final Lazy exitProgModeFrame$delegate = LazyKt.lazy(ExitProgModeCommand.INSTANCE);


        /**
         * Returns 22 ints: fixed values, then headerSize as two big-endian bytes at indices 13–14,
         * the low 16 bits of maxPayload at 15–16, and all 32 bits of maxPayload big-endian at
         * 17–20, then 0x20. For example, headerSize 128 gives 0x00, 0x80.
         */
        public final int[] setProgParams(DfuProtocol mcu) {
            return new int[]{
                    0x42, 0x86, 0x00, 0x00,
                    0x01, 0x01, 0x01, 0x01,
                    0x03, 0xFF, 0xFF, 0xFF,
                    0xFF, (mcu.getHeaderSize() >> 8) & 0xFF, mcu.getHeaderSize() & 0xFF, (mcu.getMaxPayload() >> 8) & 0xFF,
                    mcu.getMaxPayload() & 0xFF, (mcu.getMaxPayload() >> 24) & 0xFF, (mcu.getMaxPayload() >> 16) & 0xFF, (mcu.getMaxPayload() >> 8) & 0xFF,
                    mcu.getMaxPayload() & 0xFF, 0x20
            };
        }

        /**
         * Each mcu value fills one element unmasked. UpdateManager casts each int to a byte when
         * sending, so only the low 8 bits go out.
         */
        public final int[] setExProgParams(DfuProtocol mcu) {
            return new int[]{0x45, mcu.getHeaderSize(), mcu.getPollCount(), mcu.getEndCode(), mcu.getFrameCode(), 0x00, 0x20};
        }

        public final int[] enterProgMode() {
            return (int[]) enterProgModeFrame$delegate.getValue();
        }

        public final int[] getParam1() {
            return (int[]) getParam1Frame$delegate.getValue();
        }

        public final int[] getParam2() {
            return (int[]) getParam2Frame$delegate.getValue();
        }

        public final int[] exitProgMode() {
            return (int[]) exitProgModeFrame$delegate.getValue();
        }

        /**
         * The address goes low byte first, and only its low 16 bits are sent; for example, 0x1234
         * gives 0x55, 0x34, 0x12, 0x20.
         */
        public final int[] loadAddress(int pageAddress) {
            return new int[]{0x55, pageAddress & 0xFF, (pageAddress >> 8) & 0xFF, 0x20};
        }

        // header and trailer only; the page data goes at index 4 onwards
        public final int[] programPage(DfuProtocol mcu) {
            // Allocates headerSize + 5 elements: four header ints, headerSize data slots at
            // indices 4 to headerSize + 3, then 0x20, e.g. 133 elements for a 128-byte page. The
            // data slots stay 0 until sendCommand fills them.
            int[] frame = new int[mcu.getHeaderSize() + 5];
            frame[0] = 0x64;
            frame[1] = (mcu.getHeaderSize() >> 8) & 0xFF;
            frame[2] = mcu.getHeaderSize() & 0xFF;
            frame[3] = 0x46;
            frame[mcu.getHeaderSize() + 4] = 0x20;
            return frame;
        }

        public final int[] readSignature() {
            return (int[]) readSignatureFrame$delegate.getValue();
        }

        public final int[] readPage(int pageSize) {
            // pageSize is sent big-endian in two bytes; for example, 128 gives 0x00, 0x80.
            return new int[]{0x74, (pageSize >> 8) & 0xFF, pageSize & 0xFF, 0x46, 0x20};
        }

        public final int[] sync() {
            return (int[]) syncFrame$delegate.getValue();
        }


        private StkCommands() {
        }

        /**
         * Each constant's length is the full reply expected for that command, counting the 20
         * start byte and the 16 success byte. That is 2 for a bare acknowledgement, 3 for one
         * value and 5 for three signature bytes; READ_PAGE adds the page size on top.
         */
        public enum CommandType {
            SYNC1(2),
            SYNC2(2),
            SYNC3(2),
            GET_PARAM1(3),
            GET_PARAM2(3),
            SET_PROG_PARAMS(2),
            SET_EX_PROG_PARAMS(2),
            ENTER_PROG_MODE(2),
            READ_SIGNATURE(5),
            LOAD_ADDRESS_TO_WRITE(2),
            LOAD_ADDRESS_TO_VERIFY(2),
            EXIT_PROG_MODE(2),
            READ_PAGE(2),
            PROGRAM(2);

            private final int length;
            CommandType(int length) {
                this.length = length;
            }

            public final int getLength() {
                return this.length;
            }

        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
