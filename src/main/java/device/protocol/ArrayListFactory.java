package device.protocol;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the list of a {@link CommandParser.CommandBuffer}, sized to the number of valid prefixes.
 */
final class ArrayListFactory extends Lambda implements Function0 {
    public static final ArrayListFactory INSTANCE = new ArrayListFactory();

    ArrayListFactory() {
        super(0);
    }

    @NotNull
    public final ArrayList invoke() {
        // The prefix count, 15, is only the initial capacity. The list starts empty and may grow
        // beyond it.
        return new ArrayList(CommandParser.CommandBuffer.getValidPrefixCount());
    }
}
