package com.ralsalix.app.updater;

import app.support.m_2;

/**
 * First parameter request; its reply byte is compared with getRetryCount.
 */
final class GetParam1Command extends m_2 implements f1.a_2 {
    public static final GetParam1Command INSTANCE = new GetParam1Command();

    @Override
    public final int[] a() {
        return new int[]{0x41, 0x81, 0x20};
    }

    GetParam1Command() {
        super(0);
    }
}
