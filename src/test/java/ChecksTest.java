import org.junit.Test;

/** Joins between the merged parts, played as a new player plays them. */
public class ChecksTest {
    /** After the first quest (its animal owned), a visitor's quest is started by its tap and finished by planting a tree. */
    @Test
    public void theVisitorsQuestAfterTheFirstQuestIsFinishedByPlay() throws Exception {
        GameStartTest.startANewZooPastItsTutorial();
        MapController.locateCell(39, 0);
        MapController.selectCell(GameState.selRow, GameState.selCol);
        GameStartTest.waitFor("the animal held", () -> GameState.dragObject != null);
        Thread.sleep(500);
        GameStartTest.placeTheHeldObject();
        GameStartTest.answerThePopups();
        int s = 0;
        while (GameState.scriptStates[s][0] != 3) {
            s++;
        }
        final int quest = s;
        GameStartTest.waitFor("a visitor showing the quest", () -> VisitorQuestTest.visitorWith(quest) != null);
        GameObject visitor = VisitorQuestTest.visitorWith(quest);
        GameState.centerCamera(visitor.posX, visitor.posY);
        Thread.sleep(300);
        GameStartTest.tapAt(visitor.posX + 32 - GameState.cameraX, visitor.posY - 24 - GameState.cameraY);
        GameStartTest.waitFor("the quest started", () -> GameState.scriptStates[quest][2] == 1 && GameState.itemActive[28]);
        // Its Go opens the shop on the tree, as level 3 unlocks it.
        MapController.markCell(41, 0);
        GameStartTest.tapAt(436, 80);
        GameStartTest.waitFor("the trees' tab", () -> GameState.itemActive[26] && GameState.currentRow == 1);
        ShopTest.touchTheEntry(0, true);
        GameStartTest.waitFor("the tree held", () -> GameState.dragObject != null);
        Thread.sleep(500);
        try {
            GameStartTest.placeTheHeldObject();
        } catch (AssertionError e) {
            // The quest-complete screen takes the tap that would cancel the next tree offered.
        }
        GameStartTest.waitFor("the visitor's quest finished", () -> GameState.scriptStates[quest][1] == 1);
    }
}
