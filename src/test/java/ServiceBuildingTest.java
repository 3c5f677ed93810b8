import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The buildings bought in the shop: an enclosure's coins and food, the service buildings' services (the fund, the collections book), and a collection completed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceBuildingTest {
    @BeforeClass
    public static void enterANewZooAtLevel14() throws Exception {
        GameStartTest.startANewZooPastItsTutorial();
        // XP up to level index 13's start, which is level 14.
        GameState.addCurrency(3, GameFlow.getLevelStartXp(13), true);
        GameFlow.updateLevel(true);
        assertEquals("level 14", 13, GameState.levelIndex);
        GameStartTest.answerThePopups();
        // Coins enough for the buildings bought by the tests.
        GameState.addCurrency(0, 5000, true);
    }

    /** Buys the shop's entry (row, place in the list) with a touch low on it and places it; returns it. */
    static GameObject buyAndPlace(int row, int entry) throws InterruptedException {
        ShopTest.openTheShopsTab(row);
        ShopTest.touchTheEntry(entry, true);
        GameObject held = GameState.dragObject;
        assertNotNull("held", held);
        // Half a second for the held object to settle before it is placed.
        Thread.sleep(500);
        GameStartTest.placeTheHeldObject();
        return held;
    }

    /** Taps the service building and its popup's second button (layer 14, cell 3). */
    static void openTheService(GameObject building) throws InterruptedException {
        GameStartTest.tapTheMiddleOf(building);
        GameStartTest.waitFor("its popup", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.itemActive[50];
            }
        });
        // The popup's second button opens the building's service.
        GameStartTest.tap(14, 3);
    }

    @Test
    public void aTreeCollectionIsCompletedByBuyingItsThreeTreesAndPaysItsReward() throws Exception {
        int diamonds = GameState.diamonds;
        for (int i = 0; i < 3; i++) {
            // Coins enough for each tree.
            GameState.addCurrency(0, 100, true);
            GameObject tree = buyAndPlace(1, i);
            // The shop's tree row holds the three trees in order, kind 41, variants 0 to 2.
            assertTrue(tree.kind == 41 && tree.variant == i);
            if (i < 2) {
                assertFalse("not complete yet", GameState.collectedFlags[0]);
            }
        }
        assertTrue("complete", GameState.collectedFlags[0]);
        // Completing the collection pays its diamond reward from sourceTableB[0][1].
        assertEquals("its diamond", diamonds + GameState.sourceTableB[0][1], GameState.diamonds);
    }

    /** The collections' marks, the tree collection's among them, are saved (record 8) a byte each, per set its rows' marks and then its rows done. */
    @Test
    public void bTheCollectionsMarksAreSavedAByteEach() throws Exception {
        // The save of record 8 is done once its dirty flag is cleared.
        GameStartTest.waitFor("the save", () -> !GameState.dirtyFlags[8]);
        java.io.ByteArrayOutputStream marks = new java.io.ByteArrayOutputStream();
        // The order here must match the record's layout: learned, collected, spell.
        boolean[][][] rows = {GameState.learnedTrees, GameState.collectedTrees, GameState.spellTrees};
        boolean[][] done = {GameState.learnedFlags, GameState.collectedFlags, GameState.spellFlags};
        for (int set = 0; set < 3; set++) {
            for (boolean[] row : rows[set]) {
                for (boolean mark : row) {
                    marks.write(mark ? 1 : 0);
                }
            }
            for (boolean mark : done[set]) {
                marks.write(mark ? 1 : 0);
            }
        }
        assertArrayEquals(marks.toByteArray(), GameLoader.readRecord(8));
    }

    /**
     * The enclosure (the shop's first building): at the end of its time a tap collects its coins; rested, it waits
     * for its food: a tap with too little shows the notice and it still waits, a tap with the food pays it
     * and starts its time again.
     */
    @Test
    public void theShopsFirstBuildingTakesItsFoodOnlyWhenThereIsEnough() throws Exception {
        // Left of the middle, where the houses bought before stand.
        GameState.centerCamera(GameState.cameraX + 240 - 160, GameState.cameraY + 160 + 80);
        Thread.sleep(300);
        final GameObject enclosure = buyAndPlace(2, 0);
        GameStartTest.answerThePopups();
        // Skips its remaining time, held in stats[3].
        GameObject.advanceBy(enclosure.stats[3]);
        // stats[2] is its marker: 0 its coins ready, 13 its food wanted.
        GameStartTest.waitFor("its coins ready", () -> enclosure.stats[2] == 0);
        GameStartTest.tapTheMiddleOf(enclosure);
        // After collecting, its marker is -1 and a new wait is counting.
        GameStartTest.waitFor("its coins taken, it resting", () -> enclosure.status == 0 && enclosure.stats[2] == -1 && enclosure.stats[3] > 0);
        GameObject.advanceBy(enclosure.stats[3]);
        GameStartTest.waitFor("its food wanted", () -> enclosure.stats[2] == 13);
        // The enclosure's food cost.
        int cost = GameObject.attackTable[0][9];
        // This spend leaves the food exactly one short of the cost.
        GameState.trySpend(2, GameState.food - cost + 1, false);
        GameStartTest.tapTheMiddleOf(enclosure);
        GameStartTest.waitFor("the notice", () -> GameState.itemActive[1]);
        // Two seconds to see that the short tap changed nothing.
        Thread.sleep(2000);
        assertTrue("still waiting for its food", enclosure.status == 0 && enclosure.stats[2] == 13 && GameState.food == cost - 1);
        GameStartTest.tap(7, 3);
        // The added unit brings the food to exactly the cost, so paying leaves 0.
        GameState.addCurrency(2, 1, false);
        GameStartTest.tapTheMiddleOf(enclosure);
        // The restarted wait is near its full length, within 10 s of attackTable[0][8].
        GameStartTest.waitFor("its food paid, its time started", () -> GameState.food == 0 && enclosure.status == 0
                && enclosure.stats[3] > GameObject.attackTable[0][8] - 10000);
    }

    /**
     * True when the screen shows, at y 100, the panel (layer 29, cell 0: sprite 64's frames 19 and 20,
     * make_sprites.py) of collection k where its place in the book puts it: near its left edge.
     */
    static boolean showsThePanelOf(int k) {
        // The panel's left edge: the visible area's left, plus the cell's place in the book, plus
        // the cell's x offset.
        int left = GameState.visibleBounds[0] + GameState.scrollPane.getCellX(k) + GameState.cellData[29][0][2];
        int[] rgb = new int[1];
        ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage().getRGB(rgb, 0, 1, Math.max(2, Math.min(left + 8, 477)), 100, 1, 1);
        // Either of the panel's two colours counts as shown.
        return (rgb[0] & 0xFFFFFF) == 0x906030 || (rgb[0] & 0xFFFFFF) == 0x8040C0;
    }

    /** The book shows the collections side by side, each at its place: the second at the right edge, and after the drag the last two. */
    @Test
    public void theBookHouseOpensTheBookWhoseDragTurnsItsCollections() throws Exception {
        openTheService(buyAndPlace(2, 2));
        GameStartTest.waitFor("the book, its title counting the collections", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.collectionsOpen && GameState.firstShownCollection == 0 && GameState.collectionTotal == 12
                        && GameState.collectionsComplete == (GameState.collectedFlags[0] ? 1 : 0);
            }
        });
        GameStartTest.waitFor("the first two collections", () -> showsThePanelOf(0) && showsThePanelOf(1));
        int x = 400;
        GloftWZMR.game.pointerPressed(x, 160);
        // Drags left 20 pixels every 60 ms until the last collection is first shown; the x limit
        // ends the loop if it never is.
        while (GameState.firstShownCollection < GameState.lastIndex && x > -20000) {
            Thread.sleep(60);
            GloftWZMR.game.pointerDragged(x -= 20, 160);
        }
        GloftWZMR.game.pointerReleased(x, 160);
        assertEquals("the last collection", 11, GameState.firstShownCollection);
        GameStartTest.waitFor("the last two collections", () -> showsThePanelOf(10) && showsThePanelOf(11));
        GameStartTest.tap(62, 0);
        GameStartTest.waitFor("the book closed", new GameStartTest.Condition() {
            public boolean holds() {
                return !GameState.collectionsOpen;
            }
        });
        // Back to the main menu, then Play, so the next test starts in the zoo.
        GameStartTest.backToTheMainMenu();
        GameStartTest.choose(17);
    }

    @Test
    public void theFundHouseOpensTheFund() throws Exception {
        openTheService(buyAndPlace(2, 3));
        GameStartTest.waitFor("the fund", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.itemActive[33];
            }
        });
        // Closes the fund.
        GameStartTest.tap(60, 5);
    }
}
