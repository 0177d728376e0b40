/*
 * Builds the AT+PIO31, AT+PIO21 array behind CommandParser.getPioCommandsB; the Lazy there calls
 * invoke once and keeps the result.
 */
package device.protocol;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class PioCommandSetB extends Lambda implements Function0 {

    public static final PioCommandSetB INSTANCE;

    @NotNull
    public final String[] invoke() {
        return new String[]{"AT+PIO31", "AT+PIO21"};
    }

    PioCommandSetB() {
        super(0);
    }

    static {
        PioCommandSetB instance = new PioCommandSetB();
        INSTANCE = instance;
    }
}
