/*
 * Reads device replies and builds outgoing commands for a text protocol of tokens made of one
 * letter and a decimal number that may be negative, such as t25 or d-3. parseEvent decodes the
 * bytes as UTF-8, takes the first such token, and turns it into a CommandMessage only when its
 * letter is one of the fifteen validPrefixes. postEvent then passes that message to the default
 * EventBus. All state is static and set once in the static initializer, and the three fixed
 * command arrays are built lazily on first access and then reused.
 */
package device.protocol;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommandParser {

    public static final CommandParser INSTANCE;
    private static final Regex numberRegex;
    /**
     * The lazy +? makes each match a single token, so "t25F3" yields "t25" and then "F3".
     */
    private static final Pattern partPattern;
    private static final Character[] validPrefixes;
    private static final Lazy headerCommands;
    private static final Lazy pioCommandsB;
    private static final Lazy pioCommandsA;

    public static final Character[] getValidPrefixes() {
        return validPrefixes;
    }

    /**
     * Shifts first, then masks: testBit(2, 6) gives 6 >> 2 = 1, so true.
     */
    private final boolean testBit(int bit, int param) {
        return (param >> bit & 1) != 0;
    }

    /**
     * Needs exact equality, so isBit1Only(2) is true but isBit1Only(3) is false.
     */
    private final boolean isOnlyBit(int bit, int param) {
        return param == 1 << bit;
    }

    public final String formatSlot(int slot) {
        return "A" + slot;
    }

    @Nullable
    public final CommandMessage parseEvent(@Nullable byte[] bytes) {
        CommandMessage result;
        // Null input or fewer than two bytes yields null without decoding.
        if (bytes == null) {
            result = null;
        } else {
            int length = bytes.length;
            if (length < 2) {
                result = null;
            } else {
                try {
                    boolean startsWithAU = true;
                    // Input that starts with "AU" skips the token search and ends as null.
                    if (bytes[0] != 'A' || bytes[1] != 'U') {
                        startsWithAU = false;
                    }

                    if (!startsWithAU) {
                        Matcher matcher = partPattern.matcher(new String(bytes, Charsets.UTF_8));
                        while (matcher.find()) {
                            String part = matcher.group();
                            if (part != null && part.length() != 0) {
                                char prefix = part.charAt(0);
                                Intrinsics.checkNotNullExpressionValue(part, "part");
                                String digits = part.substring(1, part.length());

                                // The first token found always passes this check, so the loop ends
                                // on it, either returning or breaking.
                                if (Character.isLetter(prefix) && numberRegex.matches(digits)) {
                                    Character found = null;

                                    search:
                                    {
                                        // Comparing a Character with a char unboxes it, so char
                                        // values are compared.
                                        for(Character candidate : validPrefixes) {
                                            if (candidate == prefix) {
                                                found = candidate;
                                                break search;
                                            }
                                        }

                                    }

                                    Character match = found;

                                    if (match != null) {
                                        char command = match;
                                        // A digit run too long for an int throws
                                        // NumberFormatException, which is caught below and yields
                                        // null.
                                        int num = Integer.parseInt(digits);
                                        // For the bytes "t-12" this returns command 't', data -12
                                        // and value "".
                                        return new CommandMessage(command, num, null, 4, null);
                                    }
                                    // An unknown first letter ends the search: "x5t25" gives null
                                    // and t25 is never examined.
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                // Reached for AU input, for input with no token, for an unknown letter, or after
                // any exception.
                result = null;
            }
        }

        return result;
    }

    public final String[] getPioCommandsA() {
        // Each call returns the same array held by the Lazy.
        return (String[])pioCommandsA.getValue();
    }

    public final String[] getPioCommandsB() {
        return (String[])pioCommandsB.getValue();
    }

    public final String[] getHeaderCommands() {
        return (String[])headerCommands.getValue();
    }

    public final List buildFrameList(int mode, int frame, int temperature, int duration) {
        return CollectionsKt.listOf(new String[]{"m" + mode, "F" + frame, "t" + temperature, "I" + temperature, "d" + duration});
    }

    public final String formatTemperature(int temperature) {
        return "t" + temperature;
    }

    public final boolean isBit1Only(int param) {
        return this.isOnlyBit(1, param);
    }

    /**
     * Unlike isBit1Only, this is true for 3 as well as for 2.
     */
    public final boolean hasBit1(int param) {
        return this.testBit(1, param);
    }

    public final boolean hasBit2(int param) {
        return this.testBit(2, param);
    }

    /**
     * Performs the same test as hasBit2.
     */
    public final boolean hasBit2Copy(int param) {
        return this.testBit(2, param);
    }

    public final boolean hasBit3(int param) {
        return this.testBit(3, param);
    }

    public final void postEvent(@NotNull CommandMessage event) {
        Intrinsics.checkNotNullParameter(event, "event");
        EventBus bus = EventBus.getDefault();

        // With no subscriber for CommandMessage, the event is dropped silently.
        if (bus.hasSubscriberForEvent(event.getClass()))
        {
            bus.post(event);
        }
    }

    private CommandParser() {
    }

    static {
        INSTANCE = new CommandParser();
        numberRegex = new Regex("-?[0-9]+");
        Pattern compile = Pattern.compile("([a-zA-Z]-?[0-9]+)+?");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(\"([a-zA-Z]-?[0-9]+)+?\")");
        partPattern = compile;
        // parseEvent searches this array, and CommandBuffer sizes its list from its length.
        validPrefixes = (new Character[]{'m', 'h', 'F', 'r', 'd', 't', 'T', 'D', 'I', 'H', 'A', 'f', 'L', 'w', 'Q'});
        // Each array is created on the first getter call, not here.
        headerCommands = LazyKt.lazy(HeaderCommandSet.INSTANCE);
        pioCommandsB = LazyKt.lazy(PioCommandSetB.INSTANCE);
        pioCommandsA = LazyKt.lazy(PioCommandSetA.INSTANCE);
    }

    public static final class CommandBuffer
    {
        private final java.lang.StringBuilder textBuffer = new java.lang.StringBuilder();
        private final java.lang.StringBuilder lineBuffer = new java.lang.StringBuilder();
        private final Lazy lazyList;
        private static final CommandParser.CommandBuffer.Companion Companion;
        private static final int validPrefixCount;

        public static final int getValidPrefixCount() {
            return validPrefixCount;
        }

        static {
            Companion = new CommandParser.CommandBuffer.Companion((DefaultConstructorMarker)null);
            // Read once when CommandBuffer loads, which needs validPrefixes already set; this
            // gives 15.
            validPrefixCount = CommandParser.getValidPrefixes().length;
        }

        public CommandBuffer() {
            // The list is created only on first access, with an initial capacity of
            // validPrefixCount.
            this.lazyList = LazyKt.lazy (ArrayListFactory.INSTANCE);
        }

        private static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }
}
