import static org.junit.Assert.*;

import org.junit.Test;

public class GameStateCurrencyTest {
    @Test
    public void spendRefusesWhenShortAndPaysWhenEnough() {
        GameState.setFlagValue(0, 30, false);
        GameState.setFlagValue(1, 5, false);
        GameState.setFlagValue(2, 7, false);
        int coins = GameState.cellPosA, diamonds = GameState.cellPosB, food = GameState.cellPosD;
        assertFalse(GameState.trySpend(1, diamonds + 1, false));
        assertEquals("nothing is paid when short", diamonds, GameState.cellPosB);
        assertTrue(GameState.trySpend(1, diamonds, false));
        assertEquals(0, GameState.cellPosB);
        assertFalse(GameState.trySpend(2, food + 1, false));
        assertTrue(GameState.trySpend(0, coins, false));
        assertEquals(0, GameState.cellPosA);
        assertEquals(food, GameState.cellPosD);
    }

    @Test
    public void rewardsAddToTheirResource() {
        int coins = GameState.cellPosA, diamonds = GameState.cellPosB, food = GameState.cellPosD, xp = GameState.scrollPos;
        GameState.setFlagValue(0, 100, true);
        GameState.setFlagValue(1, 10, true);
        GameState.setFlagValue(2, 20, false);
        GameState.setFlagValue(3, 25, true);
        assertEquals(coins + 100, GameState.cellPosA);
        assertEquals(diamonds + 10, GameState.cellPosB);
        assertEquals(food + 20, GameState.cellPosD);
        assertEquals("type 3 is XP", xp + 25, GameState.scrollPos);
    }
}
