/*
 * Checks CommandParser.INSTANCE three ways: it decodes ASCII notifications into a CommandMessage,
 * formats the text tokens the app writes, and tests bits of a state word.
 */
package device.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandParserTest {

    private static final CommandParser P = CommandParser.INSTANCE;

    private static CommandMessage parse(String text) {
        return P.parseEvent(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void anEventIsTheFirstTokenWithAKnownLetter() {
        assertEquals(new CommandMessage('t', 40, ""), parse("t40"));
        assertEquals(new CommandMessage('r', -5, ""), parse("r-5"));
        // Only the first token counts: "t40d5" gives t40, and d5 is ignored.
        assertEquals(new CommandMessage('t', 40, ""), parse("t40d5"));
        // The module's own reply, an unknown first letter, AU, one byte, or an int overflow: nothing.
        assertNull(parse("OK+PIO2:1"));
        assertNull(parse("x1t40"));
        assertNull(parse("AUt40"));
        assertNull(parse("t"));
        // 99999999999 exceeds an int, so the whole event is dropped instead of wrapped.
        assertNull(parse("t99999999999"));
        assertNull(P.parseEvent(null));
    }

    @Test
    public void commandsAreWrittenAsTokens() {
        assertEquals(Arrays.asList("m1", "F2", "t40", "I40", "d30"), P.buildFrameList(1, 2, 40, 30));
        assertEquals("t55", P.formatTemperature(55));
        assertEquals("A0", P.formatSlot(0));
        assertArrayEquals(new String[]{"h0", "h0", "h0"}, P.getHeaderCommands());
        assertArrayEquals(new String[]{"AT+PIO30", "AT+PIO20"}, P.getPioCommandsA());
        assertArrayEquals(new String[]{"AT+PIO31", "AT+PIO21"}, P.getPioCommandsB());
    }

    @Test
    public void bitsCountFromZero() {
        // Bits count from 0: 2 is 0b10 (bit 1), 4 is 0b100 (bit 2, not bit 1), 6 has both bits 1
        // and 2, and 8 is bit 3, which 7 = 0b111 lacks.
        assertTrue(P.hasBit1(2));
        assertFalse(P.hasBit1(4));
        assertTrue(P.hasBit2(6));
        assertTrue(P.hasBit2Copy(4));
        assertTrue(P.hasBit3(8));
        assertFalse(P.hasBit3(7));
        assertTrue(P.isBit1Only(2));
        // 3 sets bit 0 as well, so it is not bit 1 alone.
        assertFalse(P.isBit1Only(3));
    }
}
