import static org.junit.Assert.*;

import org.junit.Test;

public class GameStateCurrencyTest {
    @Test
    public void spendRefusesWhenShortAndPaysWhenEnough() {
        GameState.cellPosA = 30;
        GameState.cellPosB = 5;
        GameState.cellPosD = 7;
        assertFalse(GameState.trySpend(1, 6, false));
        assertEquals("nothing is paid when short", 5, GameState.cellPosB);
        assertTrue(GameState.trySpend(1, 5, false));
        assertEquals(0, GameState.cellPosB);
        assertFalse(GameState.trySpend(2, 8, false));
        assertTrue(GameState.trySpend(0, 30, false));
        assertEquals(0, GameState.cellPosA);
        assertEquals(7, GameState.cellPosD);
    }

    @Test
    public void rewardsAddToTheirResource() {
        GameState.cellPosA = 0;
        GameState.cellPosB = 0;
        GameState.cellPosD = 0;
        GameState.scrollPos = 0;
        GameState.setFlagValue(0, 100, true);
        GameState.setFlagValue(1, 10, true);
        GameState.setFlagValue(2, 20, false);
        GameState.setFlagValue(3, 25, true);
        assertEquals(100, GameState.cellPosA);
        assertEquals(10, GameState.cellPosB);
        assertEquals(20, GameState.cellPosD);
        assertEquals("type 3 is XP", 25, GameState.scrollPos);
    }
}
