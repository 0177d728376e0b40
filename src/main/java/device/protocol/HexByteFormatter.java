/*
 * Formats one byte as uppercase hex digits; it is the per-byte transform in DeviceModel's
 * toHexString join.
 */
package device.protocol;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class HexByteFormatter extends Lambda implements Function1 {

    public static final HexByteFormatter INSTANCE;

    @NotNull
    public final java.lang.CharSequence formatHexByte(byte value) {
        // %X prints a Byte as unsigned and unpadded: (byte)0xFA gives "FA" and 0x05 gives "5".
        String formatted = java.lang.String.format("%X", Arrays.copyOf(new Object[]{value}, 1));
        Intrinsics.checkNotNullExpressionValue(formatted, "format(this, *args)");
        return (java.lang.CharSequence)formatted;
    }

    public Object invoke(Object value) {
        // Unboxes through Number, so a wider boxed value is narrowed to its low byte.
        return this.formatHexByte(((Number)value).byteValue());
    }

    HexByteFormatter() {
        super(1);
    }

    static {
        HexByteFormatter instance = new HexByteFormatter();
        INSTANCE = instance;
    }
}
