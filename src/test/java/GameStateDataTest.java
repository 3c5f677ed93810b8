/*
 * Tests GameState's data helpers: little-endian writers and readers, pack loading and decoding,
 * random ranges, 8.8 fixed-point math, number formatting and text lookup. The write helpers return
 * the next offset, so calls chain by passing each result as the next position. The pack is a
 * static array of byte entries that the tests replace by hand, then release with closePack.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameStateDataTest {
    @Test
    public void writersAreLittleEndianLikeTheScriptDecoder() {
        // 14 bytes hold one short (2), one int (4) and one long (8).
        byte[] b = new byte[14];
        int pos = GameState.writeShort(b, 0, 0x1234);
        pos = GameState.writeInt(b, pos, 0x12345678);
        pos = GameState.writeLong(b, pos, 0x0102030405060708L);
        assertEquals(14, pos);
        assertArrayEquals(new byte[] {0x34, 0x12, 0x78, 0x56, 0x34, 0x12, 8, 7, 6, 5, 4, 3, 2, 1}, b);
        // ScriptRunner.compileScripts decodes its words as (b0 & 255) + (b1 << 8)
        GameState.writeShort(b, 0, -300);
        // -300 is stored as 0xD4, 0xFE. b1 is a signed byte, so -2 << 8 gives -512, plus 212 gives
        // -300.
        assertEquals(-300, (short) ((b[0] & 255) + (b[1] << 8)));
    }

    @Test
    public void recordsReadBackWhatWasWritten() {
        // record 4: 13 ints and the save time (60 bytes), read back at 4-byte steps
        byte[] b = GameState.allocBuffer(60, false);
        int pos = 0;
        for (int i = 0; i < 13; i++) {
            pos = GameState.writeInt(b, pos, i == 5 ? -123456 : i * 1000);
        }
        GameState.writeLong(b, pos, -2L);
        // Each int takes 4 bytes, so offset 8 is entry 2, which holds 2000, offset 20 is entry 5,
        // and offset 52 = 13 * 4 is where the long starts.
        assertEquals(2000, GameState.readInt(b, 8));
        assertEquals(-123456, GameState.readInt(b, 20));
        assertEquals(-2L, GameState.readLong(b, 52));
        GameState.writeShort(b, 0, -2);
        GameState.writeShort(b, 2, 40000);
        assertEquals(-2, GameState.readShort(b, 0));
        // 40000 does not fit in a short, so it reads back wrapped to its short value.
        assertEquals((short) 40000, GameState.readShort(b, 2));
    }

    @Test
    public void packEntriesAreDecoded() {
        GameState.openPack("/3");
        assertEquals("sounds", 21, GameState.pack.length);
        byte[] shorts = new byte[6];
        GameState.writeShort(shorts, 2, -7);
        byte[] rows = new byte[16];
        // Each row is a short count followed by that many ints. Row two at offset 6 has count 2,
        // and its second int reads as 0 from the unwritten bytes.
        GameState.writeInt(rows, GameState.writeShort(rows, 0, 1), 5);
        GameState.writeInt(rows, GameState.writeShort(rows, 6, 2), -1);
        GameState.pack = new byte[][] {shorts, rows};
        // Six bytes decode as three shorts. Only the middle one was written.
        assertArrayEquals(new short[] {0, -7, 0}, (short[]) GameState.loadResource(0));
        int[][] table = (int[][]) GameState.loadObjectArray(1);
        assertEquals(2, table.length);
        assertArrayEquals(new int[] {5}, table[0]);
        assertArrayEquals(new int[] {-1, 0}, table[1]);
        GameState.closePack();
    }

    @Test
    public void randomValuesStayInTheirRanges() {
        boolean lo = false, hi = false, top = false;
        // 2000 draws make hitting both ends of the range close to certain.
        for (int i = 0; i < 2000; i++) {
            int r = GameState.random(-5, 5);
            assertTrue(r >= -5 && r <= 5);
            lo |= r == -5;
            hi |= r == 5;
            int e = GameState.randomRange(0, 10);
            assertTrue("hi is left out", e >= 0 && e < 10);
            top |= e == 9;
        }
        assertTrue("random includes both ends", lo && hi);
        assertTrue(top);
    }

    @Test
    public void fixedPointIsEightEight() {
        assertEquals(6 << 8, GameState.fixedMul(3 << 8, 2 << 8));
        // 3.0 / 2.0 = 1.5, which is 3 << 7 in 8.8 form.
        assertEquals(3 << 7, GameState.fixedDiv(3 << 8, 2 << 8));
        assertEquals(150, GameState.fixedToInt(150 << 8));
        // a walker 100 px along a 40 px leg, a quarter of the way: start + delta * progress / length
        int start = 100 << 8, delta = 40 << 8, length = 8 << 8, progress = 2 << 8;
        // 40 * 2 / 8 = 10 px past the start, so the walker is at 110.
        assertEquals(110, GameState.fixedToInt(start + GameState.fixedDiv(GameState.fixedMul(delta, progress), length)));
        assertEquals(5, GameState.squareRoot(26));
        // The expected values match the length of (40, 30), 50, capped at 30, and the length of
        // (-3, 4), 5.
        assertEquals(30, GameState.clampDistance(40, 30, 30));
        assertEquals(5, GameState.clampDistance(-3, 4, 30));
    }

    @Test
    public void numbersAndTextsAreFormatted() {
        assertEquals("1,234,567", GameState.formatValue(1234567, 0));
        assertEquals("-1\u00a0000", GameState.formatValue(-1000, 0, "\u00a0"));
        assertEquals("999", GameState.formatValue(999, 0));
        GameState.loadTexts("/4", 0);
        assertEquals("coins", GameState.getText(116, 0));
        // An id with no text gives an empty string, and so does any lookup after clearTexts.
        assertEquals("no text is empty", "", GameState.getText(117000, 0));
        GameState.clearTexts();
        assertEquals("", GameState.getText(116, 0));
    }
}
