package com.ralsalix.app.updater;

import app.support.m_2;

/**
 * Enter programming mode, sent after both programming parameter frames.
 */
final class EnterProgModeCommand extends m_2 implements f1.a_2 {
    public static final EnterProgModeCommand INSTANCE = new EnterProgModeCommand();

    @Override
    public final int[] a() {
        return new int[]{0x50, 0x20};
    }

    EnterProgModeCommand() {
        super(0);
    }
}
