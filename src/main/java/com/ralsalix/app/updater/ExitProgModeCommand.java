package com.ralsalix.app.updater;

import app.support.m_2;

/**
 * Leave programming mode, sent only once every page verifies.
 */
final class ExitProgModeCommand extends m_2 implements f1.a_2 {
    public static final ExitProgModeCommand INSTANCE = new ExitProgModeCommand();

    @Override
    public final int[] a() {
        return new int[]{0x51, 0x20};
    }

    ExitProgModeCommand() {
        super(0);
    }
}
