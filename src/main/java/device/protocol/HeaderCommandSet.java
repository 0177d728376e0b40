package device.protocol;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

/**
 * Provides a fixed set of header commands.
 */
final class HeaderCommandSet extends Lambda implements Function0 {

    public static final HeaderCommandSet INSTANCE;

    /**
     * @return Array of header commands
     */
    @NotNull
    public final String[] invoke() {
        // The same command three times, so callers receive an array of length 3 with identical
        // entries.
        return new String[]{"h0", "h0", "h0"};
    }

    HeaderCommandSet() {
        super(0);
    }

    static {
        HeaderCommandSet instance = new HeaderCommandSet();
        INSTANCE = instance;
    }
}
