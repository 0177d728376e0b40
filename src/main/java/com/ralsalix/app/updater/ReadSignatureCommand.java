/*
 * Supplies the frame StkCommands.readSignature caches and returns: 0x75 then 0x20. Its reply
 * carries three signature bytes, which are checked by mcu.matches.
 */
package com.ralsalix.app.updater;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReadSignatureCommand extends Lambda<int[]> implements Function0<int[]> {
    public static final ReadSignatureCommand INSTANCE = new ReadSignatureCommand();

    @Override
    public final int[] invoke() {
        return new int[]{0x75, 0x20};
    }

    ReadSignatureCommand() {
        super(0);
    }
}
