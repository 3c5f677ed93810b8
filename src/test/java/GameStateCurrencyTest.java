/*
 * Checks the shared static balances in GameState: spending is refused with nothing paid when
 * short, and rewards add to the matching resource. The tests read the balances before acting
 * because the fields are static and keep whatever earlier tests left in them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameStateCurrencyTest {
    @Test
    public void spendRefusesWhenShortAndPaysWhenEnough() {
        // Types 0, 1 and 2 are topped up first so each has something to spend in the checks below.
        GameState.addCurrency(0, 30, false);
        GameState.addCurrency(1, 5, false);
        GameState.addCurrency(2, 7, false);
        int coins = GameState.coins, diamonds = GameState.diamonds, food = GameState.food;
        // Asking for one more than is held must fail and leave the balance exactly as it was.
        assertFalse(GameState.trySpend(1, diamonds + 1, false));
        assertEquals("nothing is paid when short", diamonds, GameState.diamonds);
        assertTrue(GameState.trySpend(1, diamonds, false));
        assertEquals(0, GameState.diamonds);
        assertFalse(GameState.trySpend(2, food + 1, false));
        // Spending exactly the amount held succeeds and leaves zero, while food stays unchanged,
        // so each type draws only on its own balance.
        assertTrue(GameState.trySpend(0, coins, false));
        assertEquals(0, GameState.coins);
        assertEquals(food, GameState.food);
    }

    @Test
    public void rewardsAddToTheirResource() {
        int coins = GameState.coins, diamonds = GameState.diamonds, food = GameState.food, xp = GameState.xp;
        GameState.addCurrency(0, 100, true);
        GameState.addCurrency(1, 10, true);
        GameState.addCurrency(2, 20, false);
        // The third argument is true or false across these calls, and the expected sums are the
        // same either way.
        GameState.addCurrency(3, 25, true);
        assertEquals(coins + 100, GameState.coins);
        assertEquals(diamonds + 10, GameState.diamonds);
        assertEquals(food + 20, GameState.food);
        assertEquals("type 3 is XP", xp + 25, GameState.xp);
    }
}
