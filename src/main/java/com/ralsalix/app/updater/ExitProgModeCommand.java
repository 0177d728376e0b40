/*
 * Supplies the frame StkCommands.exitProgMode caches and returns: 0x51 then 0x20, sent once the
 * last page has been verified.
 */
package com.ralsalix.app.updater;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ExitProgModeCommand extends Lambda<int[]> implements Function0<int[]> {
    public static final ExitProgModeCommand INSTANCE = new ExitProgModeCommand();

    @Override
    public final int[] invoke() {
        return new int[]{0x51, 0x20};
    }

    ExitProgModeCommand() {
        super(0);
    }
}
