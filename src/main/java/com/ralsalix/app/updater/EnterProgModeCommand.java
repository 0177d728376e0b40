/*
 * Supplies the frame StkCommands.enterProgMode caches and returns: 0x50, then the 0x20 trailer
 * that ends every StkCommands frame.
 */
package com.ralsalix.app.updater;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EnterProgModeCommand extends Lambda<int[]> implements Function0<int[]> {
    public static final EnterProgModeCommand INSTANCE = new EnterProgModeCommand();

    @Override
    public final int[] invoke() {
        return new int[]{0x50, 0x20};
    }

    EnterProgModeCommand() {
        super(0);
    }
}
