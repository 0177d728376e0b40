/*
 * Builds the AT+PIO30, AT+PIO20 array behind CommandParser.getPioCommandsA; the Lazy there calls
 * invoke once and keeps the result.
 */
package device.protocol;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class PioCommandSetA extends Lambda implements Function0 {

    public static final PioCommandSetA INSTANCE;

    @NotNull
    public final String[] invoke() {
        return new String[]{"AT+PIO30", "AT+PIO20"};
    }

    PioCommandSetA() {
        super(0);
    }

    static {
        PioCommandSetA instance = new PioCommandSetA();
        INSTANCE = instance;
    }
}
