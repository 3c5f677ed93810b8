/*
 * Checks that initTables(0) sorts sourceTable0's {row, value} pairs into slotArrays, one per row,
 * in source order, with false flags.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameFrameTest {
    @Test
    public void collectionValuesAreGroupedPerRowInSourceOrder() {
        GameState.sourceTableA = new int[3][5];
        // Row 0 gets 4 and 9, row 1 gets 7, 2 and 5, and row 2 gets none.
        GameState.sourceTable0 = new int[][] {{1, 7}, {0, 4}, {1, 2}, {0, 9}, {1, 5}};
        assertEquals(3, GameFrame.initTables(0));
        assertArrayEquals(new int[] {4, 9}, GameState.slotArrays[0]);
        assertArrayEquals(new int[] {7, 2, 5}, GameState.slotArrays[1]);
        assertEquals(0, GameState.slotArrays[2].length);
        assertEquals(3, GameState.flagSets[1].length);
        assertFalse(GameState.flagSets[1][0] || GameState.slotFlags[2]);
    }
}
