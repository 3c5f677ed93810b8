import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new zoo with its tutorial done: the zoo's music after the nursery, placed paths and the new-quest mark over a reload, the coins' achievement, the kinds harvested kept. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GapsTest {
    @BeforeClass
    public static void aNewZooWithItsTutorialDone() throws Exception {
        GameStartTest.startANewZooPastItsTutorial();
    }

    @Test
    public void aClosingTheNurseryBringsTheZoosMusicBack() throws Exception {
        GameFlow.setItemActive(31, true, true);
        GameStartTest.waitFor("the nursery", () -> GameState.itemActive[31]);
        GameState.channelSound[0] = -1;
        GameStartTest.tap(12, 6);
        GameStartTest.waitFor("the nursery closed", () -> !GameState.itemActive[31]);
        assertEquals("the zoo's track", 3, GameState.channelSound[0]);
    }

    /** A path placed (as GameObject.applyAction lays it) comes back when the slot loads. */
    @Test
    public void bAPlacedPathComesBackWhenTheSlotLoads() throws Exception {
        ScriptRunner.setCellValue(20, 3, (byte) 0);
        GameState.dirtyFlags[1] = true;
        GameStartTest.reloadTheZoo();
        assertEquals(0, ScriptRunner.getCellValue(20, 3));
        assertEquals(-1, ScriptRunner.getCellValue(21, 3));
    }

    /** Off after the reload (no level-up yet), on with a new quest once a level-up's rewards close. */
    @Test
    public void cTheNewQuestMarkFollowsTheWaitingQuests() throws Exception {
        assertFalse("off", MapLayerUtils.isSpecialActive(2, 8));
        GameState.setFlagValue(3, GameState.levelSizes[GameState.levelIndex], true);
        GameFlow.updateCheckpoint(true);
        GameStartTest.waitFor("the rewards", () -> GameState.itemActive[14]);
        Thread.sleep(1200);
        GameStartTest.tapAt(240, 160);
        GameStartTest.waitFor("on", () -> !GameState.itemActive[14] && MapLayerUtils.isSpecialActive(2, 8));
    }

    /** Coins reaching 500,000 at once earn achievement 6 ("Rich") and its popup, once. */
    @Test
    public void dHalfAMillionCoinsAtOnceEarnTheRichAchievement() throws Exception {
        assertEquals("not yet", 0, GameState.achievedMask & 1 << 6);
        GameState.setFlagValue(0, 499999 - GameState.cellPosA, true);
        assertEquals("one short", 0, GameState.achievedMask & 1 << 6);
        int diamonds = GameState.cellPosB;
        GameState.setFlagValue(0, 1, true);
        assertEquals("earned", 1 << 6, GameState.achievedMask & 1 << 6);
        assertEquals("its reward", diamonds + GameState.achievementData[6][0], GameState.cellPosB);
        GameState.setFlagValue(0, 1, true);
        assertEquals("once", diamonds + GameState.achievementData[6][0], GameState.cellPosB);
        GameStartTest.waitFor("its popup", () -> GameState.itemActive[5]);
        GameStartTest.tap(31, 2);
    }

    /** Achievement 0's count of the kinds harvested (counterC) is saved with its values in record 6 and read back with the slot. */
    @Test
    public void eTheKindsHarvestedCountOnOverAReload() throws Exception {
        for (int kind : new int[] {0, 1, 2, 3, 3}) {
            GameFrame.recordProgress(0, kind);
        }
        GameState.dirtyFlags[6] = true;
        GameStartTest.waitFor("saved", () -> !GameState.dirtyFlags[6]);
        GameStartTest.reloadTheZoo();
        assertEquals("four kinds", 4, GameState.counterC);
        GameFrame.recordProgress(0, 4);
        assertEquals("the fifth earns it", 1, GameState.achievedMask & 1);
        GameStartTest.waitFor("its popup", () -> GameState.itemActive[5]);
        GameStartTest.tap(31, 2);
    }
}
