/*
 * Holds one parsed device message: a command letter, an integer payload and a string value,
 * compared and hashed by all three. CommandParser.parseEvent builds it through the mask
 * constructor, and postEvent hands it to the default EventBus.
 */
package device.protocol;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommandMessage {

    public static final Companion Companion = new Companion(null);

    private final char command;
    private final int data;
    @NotNull
    private final String value;

    public final char getCommand() {
        return this.command;
    }

    public final int getData() {
        return this.data;
    }

    @NotNull
    public final String getValue() {
        return this.value;
    }

    public CommandMessage(char command, int data,@NotNull String value) {
        super();
        // A null value throws here, so every instance holds a non-null value.
        Intrinsics.checkNotNullParameter(value, "value");
        this.command = command;
        this.data = data;
        this.value = value;
    }

    // Bit 2 of the mask selects the default data (-1), bit 4 the default value ("").
    public CommandMessage(char command, int data, String value, int mask, DefaultConstructorMarker marker) {
        // parseEvent passes mask 4, so new CommandMessage('t', 25, null, 4, null) keeps data 25
        // and sets value to "".
        this(command, (mask & 2) != 0 ? -1 : data, (mask & 4) != 0 ? "" : value);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CommandMessage)) {
            return false;
        }
        CommandMessage message = (CommandMessage) other;
        if (this.command != message.command) {
            return false;
        }
        if (this.data != message.data) {
            return false;
        }
        // Command and data are compared first; value is then compared by string content.
        return Intrinsics.areEqual(this.value, message.value);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal messages always hash alike.
        return (Character.hashCode(this.command) * 31 + Integer.hashCode(this.data)) * 31 + this.value.hashCode();
    }

    @NotNull
    @Override
    public String toString() {
        // For example ('t', 25, "") prints Message(command=t, data=25, value=).
        return "Message(command=" + this.command + ", data=" + this.data + ", value=" + this.value + ")";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
