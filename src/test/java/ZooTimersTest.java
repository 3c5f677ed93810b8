import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A tree planted in a new zoo: its growth runs with the time played and the time away, and it is drawn at every stage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZooTimersTest {
    /**
     * Shared by the tests, which run in name order on the same tree.
     */
    static GameObject tree;

    @BeforeClass
    public static void plantATreeInANewZoo() throws Exception {
        GameStartTest.startANewZooPastItsTutorial();
        GameStartTest.openTheShopsTreesTab(2);
        GameStartTest.tapAt(GameState.firstX + 20, GameState.firstY + GameState.scrollPane.getCellY(0) + 80);
        tree = GameState.dragObject;
        Thread.sleep(500);
        GameStartTest.placeTheHeldObject();
    }

    /** Opens the HUD's quest list (item 36) until a paint has gone past the zoo's objects to it (a paint marks it drawn, itemPrevActive), and closes it. */
    static void waitForTheZooDrawn(String what) throws InterruptedException {
        GameStartTest.tap(2, 7);
        // itemPrevActive[36] is set only by a paint that reached the quest list.
        GameStartTest.waitFor(what, () -> GameState.itemActive[36] && GameState.itemPrevActive[36]);
        GameStartTest.tap(2, 7);
        GameStartTest.waitFor("the quest list closed", () -> !GameState.itemActive[36]);
    }

    /**
     * The shop and the nursery run the objects on their frames in place of the zoo's: with either open, the
     * tree's growth, an animal's time and its time in a nursery slot count a second a second.
     */
    @Test
    public void timersRunAtOneSecondASecondWithTheShopOrTheNurseryOpen() throws Exception {
        MapController.locateCell(39, 0);
        MapController.buyCell(GameState.selRow, GameState.selCol);
        GameStartTest.waitFor("the animal held", () -> GameState.dragObject != null);
        GameObject animal = GameState.dragObject;
        Thread.sleep(500);
        GameStartTest.placeTheHeldObject();
        GameStartTest.answerThePopups();
        // Puts the animal into nursery slot 0, so its nursery time (stats[8]) runs.
        TalentTreeUtil.assignSlot(animal, 0, false);
        GameStartTest.openTheShopsTreesTab(2);
        assertASecondASecond("the shop", animal);
        GameStartTest.tap(5, 34);
        GameFlow.setItemActive(31, true, true);
        GameStartTest.waitFor("the nursery", () -> GameState.itemActive[31] && !GameState.itemActive[26]);
        assertASecondASecond("the nursery", animal);
        GameStartTest.tap(12, 6);
    }

    static void assertASecondASecond(String open, GameObject animal) throws InterruptedException {
        // These timers count down, so what has run is the drop from these values.
        int[] left = {tree.stats[3], animal.stats[6], animal.stats[8]};
        long start = System.currentTimeMillis();
        Thread.sleep(2000);
        int[] ran = {left[0] - tree.stats[3], left[1] - animal.stats[6], left[2] - animal.stats[8]};
        long elapsed = System.currentTimeMillis() - start;
        String[] timers = {"the tree's growth", "the animal's time", "its nursery time"};
        for (int i = 0; i < 3; i++) {
            // Each timer must run between 75% and 125% of the wall time; for example, 2000 ms
            // elapsed allows 1501 to 2499.
            assertTrue(timers[i] + " ran " + ran[i] + " ms in " + elapsed + " ms with " + open + " open",
                    ran[i] > elapsed * 3 / 4 && ran[i] < elapsed * 5 / 4);
        }
    }

    /** The tree's growth (one minute) runs as long as the time played, and a time away (advanceBy, as loading adds it) counts once. */
    @Test
    public void timersRunAtTheSpeedOfPlayAndOfTimeAway() throws Exception {
        int left = tree.stats[3];
        long start = System.currentTimeMillis();
        Thread.sleep(3000);
        int played = left - tree.stats[3];
        long elapsed = System.currentTimeMillis() - start;
        assertTrue("grew " + played + " ms in " + elapsed + " ms of play", played > elapsed * 3 / 4);
        left = tree.stats[3];
        start = System.currentTimeMillis();
        GameObject.advanceBy(20000);
        Thread.sleep(500);
        // The wall time of the pause is taken off, so only the 20 s jump is left, which must count
        // once (19000 to 21000).
        int away = left - tree.stats[3] - (int) (System.currentTimeMillis() - start);
        assertTrue("grew " + away + " ms more for 20 s away", away > 19000 && away < 21000);
    }

    @Test
    public void treeIsDrawnAtEveryStageOfItsGrowth() throws Exception {
        growItDrawingTheZooAtEveryStage(tree);
    }

    /** The zoo loaded again from its save, as the game's start loads it: the tree comes back and is drawn as it grows. */
    @Test
    public void treeRestoredFromTheSaveIsDrawnAtEveryStage() throws Exception {
        GameStartTest.reloadTheZoo();
        GameObject again = GameObject.findObject(41, -2, 0);
        // Reloading builds new objects, so the restored tree is a different instance.
        assertTrue("the tree back", again != null && again != tree);
        growItDrawingTheZooAtEveryStage(again);
    }

    static void growItDrawingTheZooAtEveryStage(GameObject tree) throws InterruptedException {
        // Up to 8 jumps of 10 s (80 s) cover the one minute of growth; stats[2] == 1 means it is
        // grown.
        for (int i = 0; i < 8 && tree.stats[2] != 1; i++) {
            waitForTheZooDrawn("the zoo drawn with the tree " + tree.stats[3] + " ms from grown");
            GameObject.advanceBy(10000);
            Thread.sleep(200);
        }
        assertEquals("grown, its fruit shown", 1, tree.stats[2]);
        waitForTheZooDrawn("the zoo drawn with the tree grown");
    }
}
