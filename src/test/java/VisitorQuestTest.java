import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Visitors come in at the zoo's entrance after the tutorial and give their quests; the entrance pays its coins; the HUD marks a new quest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitorQuestTest {
    /**
     * The tests share this zoo and run in their a-d order; each starts from the state the previous
     * one left.
     */
    @BeforeClass
    public static void startTheMidlet() throws Exception {
        GameStartTest.startANewZooPastItsTutorial();
    }

    /**
     * A new zoo has its entrance; after the tutorial visitors walk in, one showing the waiting
     * quest's bubble: a tap on it starts the quest and opens its details, whose Go opens the shop on
     * the trees; the tree bought and planted finishes the quest, which pays its coins, and its
     * quest-complete screen takes a tap over the next tree offered, which is cancelled.
     */
    @Test
    public void aVisitorsTapStartsItsQuestWhichThePlantedTreeFinishes() throws Exception {
        assertNotNull("the entrance", GameObject.findObject(42, -1, 0));
        int quest = 0;
        // The visitor's quest is the first script whose state[0] is 3.
        while (GameState.scriptStates[quest][0] != 3) {
            quest++;
        }
        final int visitorQuest = quest;
        GameStartTest.waitFor("a visitor showing the quest", () -> visitorWith(visitorQuest) != null);
        GameObject visitor = visitorWith(quest);
        // Centring the camera and pausing puts the visitor on screen before its screen position is
        // worked out from cameraX and cameraY.
        GameState.centerCamera(visitor.posX, visitor.posY);
        Thread.sleep(300);
        // Its bubble (sheet 7's frame 0, 32 x 32) is drawn 16 right of and 40 above the visitor.
        GameStartTest.tapAt(visitor.posX + 32 - GameState.cameraX, visitor.posY - 24 - GameState.cameraY);
        GameStartTest.waitFor("the quest started and its details open", () -> GameState.scriptStates[visitorQuest][2] == 1
                && GameState.itemActive[28] && GameState.getText(1350, 0).equals(GameState.cellLabels[19][3]));
        // Its Go, at the details' top right.
        GameStartTest.tapAt(436, 80);
        GameStartTest.waitFor("the trees' tab", () -> GameState.itemActive[26] && GameState.currentRow == 1 && GameState.queuedCount > 0);
        ShopTest.touchTheEntry(0, true);
        final GameObject tree = GameState.dragObject;
        assertTrue("the tree held", tree != null && tree.kind == 41 && tree.variant == 0);
        Thread.sleep(500);
        GameStartTest.dragToAFreePlace(tree);
        // Worked out before placing: the tree is paid for at placement, and the finished quest
        // adds 50 coins.
        final int coins = GameState.coins - GameObject.getPrice(41, 0) + 50;
        ShopTest.tapThePlacingBar(0);
        GameStartTest.waitFor("the quest finished, the tree and the quest paid, its screen's prompt shown",
                () -> GameState.scriptStates[visitorQuest][1] == 1 && GameState.coins == coins && (tree.flags & 0x200) == 0
                        && GameState.itemActive[30] && MapInputHandler.isTextShown(46, 5));
        // Once the tree is placed, the shop offers another one, which becomes the new dragObject.
        GameStartTest.waitFor("the next tree offered", () -> GameState.dragObject != null && GameState.dragObject != tree);
        final GameObject next = GameState.dragObject;
        // Answered by a tap over the tree offered, which the tap leaves where it is, not grabbed.
        GameStartTest.tapTheMiddleOf(next);
        GameStartTest.waitFor("the quest-complete screen answered", () -> !GameState.itemActive[30] && GameState.itemActive[47]);
        // Flag 0x100 must still be clear after the tap.
        assertEquals("the tree offered not grabbed", 0, next.flags & 0x100);
        Thread.sleep(500);
        ShopTest.tapThePlacingBar(1);
        GameStartTest.waitFor("none held", () -> GameState.dragObject == null && !GameState.itemActive[47]);
    }

    /**
     * The entrance counts down its time (pack /5's statValues[0]): a tap opens its panel with its
     * coins, the time to them and the collections; at the end of the time a tap collects the coins
     * (2 s) and the count starts again.
     */
    @Test
    public void bTheEntrancePaysItsCoinsAtTheEndOfItsTime() throws Exception {
        GameStartTest.answerThePopups();
        final GameObject entrance = GameObject.findObject(42, -1, -1);
        GameState.centerCamera(entrance.posX, entrance.posY);
        Thread.sleep(300);
        // Status 0 with time left in stats[0] means the entrance is counting down.
        assertTrue("counting down", entrance.status == 0 && entrance.stats[0] > 0);
        GameStartTest.tapAt(entrance.posX + 10 - GameState.cameraX, entrance.posY + 10 - GameState.cameraY);
        GameStartTest.waitFor("its panel", () -> GameState.itemActive[53] && GameState.cellLabels[49][15] != null);
        // The total is the length of collectedFlags, and a new zoo has collected none.
        assertEquals("Collections 0/" + GameState.collectedFlags.length, GameState.cellLabels[49][15]);
        assertTrue(GameState.cellLabels[49][13], GameState.cellLabels[49][13].startsWith(GameState.statValues[1] + " coins in "));
        GameStartTest.tapAt(240, 100);
        GameStartTest.waitFor("its panel closed", () -> !GameState.itemActive[53]);
        // The time passes, as the time away is added when the zoo loads.
        GameObject.advanceBy(entrance.stats[0]);
        GameStartTest.waitFor("its coins ready", () -> entrance.status == 2);
        final int coins = GameState.coins;
        GameStartTest.tapAt(entrance.posX + 10 - GameState.cameraX, entrance.posY + 10 - GameState.cameraY);
        GameStartTest.waitFor("its coins paid", () -> GameState.coins == coins + GameState.statValues[1]);
        // The count must have restarted near its full time, allowing up to 30000 of it to have
        // already run.
        assertTrue("counting down again", entrance.status == 0 && entrance.stats[0] > GameState.statValues[0] - 30000);
    }

    /** The HUD's new-quest mark: off while no new quest waits, on with a new quest once a level-up's rewards close. */
    @Test
    public void cTheNewQuestMarkFollowsTheWaitingQuests() throws Exception {
        assertFalse("off", MapLayerUtils.isSpecialActive(2, 8));
        GameState.addCurrency(3, GameState.levelSizes[GameState.levelIndex], true);
        GameFlow.updateLevel(true);
        GameStartTest.waitFor("the rewards", () -> GameState.itemActive[14]);
        Thread.sleep(1200);
        GameStartTest.tapAt(240, 160);
        GameStartTest.waitFor("on", () -> !GameState.itemActive[14] && MapLayerUtils.isSpecialActive(2, 8));
    }

    /** With every slot of the zoo's objects taken, the entrance's time for a visitor runs out: none comes in, the time starts again and the zoo plays on. */
    @Test
    public void dNoVisitorComesInWhileTheZooHasNoRoomForOne() throws Exception {
        final GameObject entrance = GameObject.findObject(42, -1, -1);
        // The free slots are all filled before the next update, so the game first sees the object
        // array with no room left.
        GameStartTest.beforeTheNextUpdate(() -> {
            while (java.util.Arrays.asList(GameObject.objects).contains(null)) {
                GameObject.createFromInts(38, 0, 0, entrance.posX, entrance.posY);
            }
        });
        // Its time only falls, but when it starts again.
        GameStartTest.waitFor("the entrance's time started again", new GameStartTest.Condition() {
            // The fields are set when the condition is created; once a rise is seen, rose stays
            // true.
            int last = entrance.stats[1];
            boolean rose;

            public boolean holds() {
                rose |= entrance.stats[1] > last;
                last = entrance.stats[1];
                return rose;
            }
        });
        final int frame = GameState.frameCounter;
        // More than 10 further frames show that the game loop did not stop.
        GameStartTest.waitFor("the zoo playing on", () -> GameState.frameCounter > frame + 10);
    }

    static GameObject visitorWith(int quest) {
        for (int i = 0; i < GameObject.objects.length; i++) {
            GameObject o = GameObject.objects[i];
            // Visitors are kind 102, and their quest index is in stats[9].
            if (o != null && o.kind == 102 && o.stats[9] == quest) {
                return o;
            }
        }
        return null;
    }
}
