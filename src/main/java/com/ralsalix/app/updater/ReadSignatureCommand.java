package com.ralsalix.app.updater;

import app.support.m_2;

/**
 * Signature request; the reply carries three bytes for matches.
 */
final class ReadSignatureCommand extends m_2 implements f1.a_2 {
    public static final ReadSignatureCommand INSTANCE = new ReadSignatureCommand();

    @Override
    public final int[] a() {
        return new int[]{0x75, 0x20};
    }

    ReadSignatureCommand() {
        super(0);
    }
}
