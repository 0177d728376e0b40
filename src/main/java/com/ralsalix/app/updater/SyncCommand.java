/*
 * Supplies the frame StkCommands.sync caches; SYNC1, SYNC2 and SYNC3 all send this same 0x30, 0x20
 * pair.
 */
package com.ralsalix.app.updater;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SyncCommand extends Lambda<int[]> implements Function0<int[]> {
    public static final SyncCommand INSTANCE = new SyncCommand();

    @Override
    public final int[] invoke() {
        return new int[]{0x30, 0x20};
    }

    SyncCommand() {
        super(0);
    }
}
