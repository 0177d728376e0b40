package com.ralsalix.app.updater;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Asks for the bootloader's software major version; the reply byte is compared with
 * getSwMajorVersion.
 */
final class GetParam1Command extends Lambda<int[]> implements Function0<int[]> {
    public static final GetParam1Command INSTANCE = new GetParam1Command();

    @Override
    public final int[] invoke() {
        return new int[]{0x41, 0x81, 0x20};
    }

    GetParam1Command() {
        super(0);
    }
}
