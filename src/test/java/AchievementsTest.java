import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The achievements earned in a new zoo: Rich for the coins held at once, and the count of the kinds harvested, kept over a reload. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AchievementsTest {
    /**
     * One zoo serves the whole class. The tests run in name order (a, b, c), and each builds on
     * what the one before left.
     */
    @BeforeClass
    public static void aNewZooPastItsTutorial() throws Exception {
        GameStartTest.startANewZooPastItsTutorial();
    }

    /** Achievement 0 counts the kinds harvested (GameFrame.recordProgress, as a harvest calls it), a kind harvested again once. */
    @Test
    public void aTheKindsHarvestedCountEachKindOnce() throws Exception {
        // Kind 3 comes twice, so the count rises only to four.
        for (int kind : new int[] {0, 1, 2, 3, 3}) {
            GameFrame.recordProgress(0, kind);
        }
        assertEquals("four kinds", 4, GameState.distinctVariantCount);
        // Four kinds do not yet earn it; test c shows the fifth does.
        assertEquals("not yet", 0, GameState.achievedMask & 1);
    }

    /** Coins reaching 500,000 at once earn achievement 6 ("Rich") and its popup, once; earned, the achievements' values are saved (record 6). */
    @Test
    public void bHalfAMillionCoinsAtOnceEarnTheRichAchievement() throws Exception {
        assertEquals("not yet", 0, GameState.achievedMask & 1 << 6);
        // Brings the coins to 499,999, one short, whatever the zoo held before.
        GameState.addCurrency(0, 499999 - GameState.coins, true);
        assertEquals("one short", 0, GameState.achievedMask & 1 << 6);
        int diamonds = GameState.diamonds;
        // This one coin reaches 500,000.
        GameState.addCurrency(0, 1, true);
        assertEquals("earned", 1 << 6, GameState.achievedMask & 1 << 6);
        assertEquals("its reward", diamonds + GameState.achievementData[6][0], GameState.diamonds);
        // A coin past the mark pays no second reward.
        GameState.addCurrency(0, 1, true);
        assertEquals("once", diamonds + GameState.achievementData[6][0], GameState.diamonds);
        GameStartTest.waitFor("its popup", () -> GameState.itemActive[5]);
        // Answers the popup so the next test starts with nothing in front.
        GameStartTest.tap(31, 2);
    }

    /** Achievement 0's count (distinctVariantCount), saved in record 6 with the achievement earned before, is read back with the slot: the fifth kind earns it. */
    @Test
    public void cTheKindsHarvestedCountOnOverAReload() throws Exception {
        // The count is read back from record 6 along with the achievement earned in test b.
        GameStartTest.reloadTheZoo();
        assertEquals("four kinds", 4, GameState.distinctVariantCount);
        GameFrame.recordProgress(0, 4);
        assertEquals("the fifth earns it", 1, GameState.achievedMask & 1);
        GameStartTest.waitFor("its popup", () -> GameState.itemActive[5]);
        GameStartTest.tap(31, 2);
    }
}
