package com.ralsalix.app.updater;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Asks for the bootloader's software minor version; the reply byte is compared with
 * getSwMinorVersion.
 */
final class GetParam2Command extends Lambda<int[]> implements Function0<int[]> {
    public static final GetParam2Command INSTANCE = new GetParam2Command();

    @Override
    public final int[] invoke() {
        return new int[]{0x41, 0x82, 0x20};
    }

    GetParam2Command() {
        super(0);
    }
}
