package com.ralsalix.app.updater;

import app.support.m_2;

/**
 * Sync request, sent unchanged for all three sync steps.
 */
final class SyncCommand extends m_2 implements f1.a_2 {
    public static final SyncCommand INSTANCE = new SyncCommand();

    @Override
    public final int[] a() {
        return new int[]{0x30, 0x20};
    }

    SyncCommand() {
        super(0);
    }
}
