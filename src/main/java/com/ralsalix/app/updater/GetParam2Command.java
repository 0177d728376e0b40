package com.ralsalix.app.updater;

import app.support.m_2;

/**
 * Second parameter request; its reply byte is compared with getAckLength.
 */
final class GetParam2Command extends m_2 implements f1.a_2 {
    public static final GetParam2Command INSTANCE = new GetParam2Command();

    @Override
    public final int[] a() {
        return new int[]{0x41, 0x82, 0x20};
    }

    GetParam2Command() {
        super(0);
    }
}
