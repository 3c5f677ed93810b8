import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The zoo's map in a new zoo: its first view, dragging it, placing a tree and a path on it, and the zoo saved while one is held. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZooMapTest {
    @BeforeClass
    public static void enterANewZoo() throws Exception {
        GameStartTest.startANewZooPastItsTutorial();
    }

    /** Presses at (x, y) and moves by (dx, dy) a step at a time, steps 60 ms apart; release lets go there. */
    static void drag(int x, int y, int dx, int dy, int steps, boolean release) throws InterruptedException {
        // The pause after the release lets the game finish handling it before the camera is read.
        GloftWZMR.game.pointerPressed(x, y);
        for (int i = 1; i <= steps; i++) {
            Thread.sleep(60);
            GloftWZMR.game.pointerDragged(x + dx * i, y + dy * i);
        }
        if (release) {
            GloftWZMR.game.pointerReleased(x + dx * steps, y + dy * steps);
            Thread.sleep(300);
        }
    }

    @Test
    public void aTheZooOpensOnItsLandAndSlowAndFastDragsPanIt() throws Exception {
        // (240, 160) is the middle of the 480 x 320 screen.
        GameState.pixelToTile(0, GameState.cameraX + 240, GameState.cameraY + 160);
        assertTrue("the view's middle on the land", GameLoader.isInsideMap(GameState.tileOutX, GameState.tileOutY));
        int x = GameState.cameraX;
        int y = GameState.cameraY;
        // 2 pixels a 60 ms step, 30 pixels left and 15 up; then 30 right and 16 down in two steps.
        drag(300, 200, -2, -1, 15, true);
        // The camera moves against the finger, and 20 of the 30 pixels and 10 of the 15 are
        // enough.
        assertTrue("a slow drag pans the map", GameState.cameraX >= x + 20 && GameState.cameraY >= y + 10);
        // Two steps of 15 and 8 make 30 right and 16 down, back to within 10 of the start.
        drag(300, 200, 15, 8, 2, true);
        assertTrue("a fast drag pans it back", Math.abs(GameState.cameraX - x) <= 10 && Math.abs(GameState.cameraY - y) <= 10);
    }

    /**
     * A tree bought in the shop is held where it came, not under the tapped entry; dragged to the
     * screen's right edge, the map scrolls right; placed, it stays on its tiles, paid, and is drawn.
     */
    @Test
    public void bATreeIsBoughtDraggedToTheEdgeAndPlaced() throws Exception {
        GameStartTest.openTheShopsTreesTab(2);
        int x = GameState.cameraX;
        int y = GameState.cameraY;
        // 80 pixels down is the low part of the first entry, which buys it.
        GameStartTest.tapAt(GameState.firstX + 20, GameState.firstY + GameState.scrollPane.getCellY(0) + 80);
        final GameObject tree = GameState.dragObject;
        assertTrue("a tree held", tree != null && tree.kind == 41);
        Thread.sleep(300);
        // posX + width * 16 is taken as the tree's middle, within 32 pixels of the view's middle.
        assertTrue("held in the view's middle", Math.abs(tree.posX + tree.width * 16 - x - 240) <= 32 && Math.abs(tree.posY - y - 160) <= 32);
        x = GameState.cameraX;
        y = GameState.cameraY;
        int grab = tree.posX + tree.width * 16 - x;
        // A single step to x = 470, near the right edge, with no release, so the map scrolls while
        // the tree is held there.
        drag(grab, tree.posY - y - 4, 470 - grab, 0, 1, false);
        Thread.sleep(500);
        assertTrue("the map scrolled right", GameState.cameraX > x && GameState.cameraY == y);
        GloftWZMR.game.pointerReleased(470, GameState.pressY);
        Thread.sleep(300);
        // Nudges the tree by (-64, 32) in 8 steps, up to 8 times, until its place is free.
        for (int step = 0; step < 8 && !tree.isPathClear(); step++) {
            drag(tree.posX + tree.width * 16 - GameState.cameraX, tree.posY - GameState.cameraY - 4, -8, 4, 8, true);
        }
        int tileX = tree.tileX;
        int tileY = tree.tileY;
        ShopTest.tapThePlacingBar(0);
        // Placed means no longer held, on the same tiles, with 0x200 (unpaid) cleared, and still
        // in the object array.
        assertTrue("placed where it was put, paid", GameState.dragObject != tree && tree.tileX == tileX && tree.tileY == tileY
                && (tree.flags & 0x200) == 0 && java.util.Arrays.asList(GameObject.objects).contains(tree));
        Thread.sleep(300);
        // The map's image is redrawn each frame, so it is read ten times: mostly it shows the tree, over
        // the upper half of its tile too (its tap lands there).
        int[] rgb = new int[1];
        int shown = 0;
        for (int i = 0; i < 10; i++, Thread.sleep(10)) {
            // The pixel is read from the map image, offset by the camera state's origin, 16 right
            // of and 4 above the tree's position, with alpha masked off.
            Camera.images[0].getRGB(rgb, 0, 1, tree.posX - Camera.states[0][13] + 16, tree.posY - Camera.states[0][14] - 4, 1, 1);
            shown += (rgb[0] & 0xFFFFFF) == 0x404040 ? 1 : 0;
        }
        // 6 of 10 reads allow for frames caught while the map is being redrawn.
        assertTrue("drawn on the map", shown >= 6);
    }

    /**
     * Saved while the next tree is held for placing (the shop offers it after a placement), the zoo
     * loaded again from its slot (GameStartTest.reloadTheZoo) has the placed tree where it was, on tiles taken
     * again, and none held or unpaid.
     */
    @Test
    public void cTheZooSavedWhileATreeIsHeldComesBackWithoutIt() throws Exception {
        final GameObject held = GameState.dragObject;
        // The offer holds the next tree unpaid, with 0x200 set.
        assertTrue("the next tree held, unpaid", held != null && held.kind == 41 && (held.flags & 0x200) != 0);
        int tileX = -1;
        int tileY = -1;
        // Records the tiles of the placed tree, which is the one that is not held.
        for (int i = 0; i < GameObject.objects.length; i++) {
            if (GameObject.objects[i] != null && GameObject.objects[i].kind == 41 && GameObject.objects[i] != held) {
                tileX = GameObject.objects[i].tileX;
                tileY = GameObject.objects[i].tileY;
            }
        }
        GameStartTest.reloadTheZoo();
        assertFalse("the held tree gone", java.util.Arrays.asList(GameObject.objects).contains(held) || GameState.dragObject != null);
        int trees = 0;
        for (int i = 0; i < GameObject.objects.length; i++) {
            GameObject o = GameObject.objects[i];
            // 0x280 tests both 0x200 and 0x80 at once.
            assertTrue("none held or unpaid", o == null || (o.flags & 0x280) == 0);
            if (o != null && o.kind == 41) {
                trees++;
                assertTrue("the placed tree where it was", o.tileX == tileX && o.tileY == tileY);
            }
        }
        assertEquals("one tree", 1, trees);
        // Its tiles are taken again: a tree bought and dragged onto it, a step at a time, is not free to place there.
        GameObject placed = GameObject.findObject(41, -2, 0);
        GameStartTest.openTheShopsTreesTab(2);
        GameStartTest.tapAt(GameState.firstX + 20, GameState.firstY + GameState.scrollPane.getCellY(0) + 80);
        GameObject tree = GameState.dragObject;
        Thread.sleep(300);
        // Each round moves at most 64 x 32 pixels, in 8 steps of a seventh of that, for up to 12
        // rounds.
        for (int i = 0; i < 12 && (tree.tileX != placed.tileX || tree.tileY != placed.tileY); i++) {
            int dx = Math.max(-64, Math.min(64, placed.posX - tree.posX));
            int dy = Math.max(-32, Math.min(32, placed.posY - tree.posY));
            drag(tree.posX + 16 - GameState.cameraX, tree.posY - GameState.cameraY - 4, dx / 8, dy / 8, 8, true);
        }
        assertTrue("held on the placed tree's tile", tree.tileX == placed.tileX && tree.tileY == placed.tileY);
        assertFalse("not free", tree.isPathClear());
    }

    /**
     * A path (unlocked as level 10's reward unlocks it) bought in the shop's Other tab is laid on its
     * tile and paid, and comes back when the slot loads.
     */
    @Test
    public void dAPlacedPathComesBackWhenTheSlotLoads() throws Exception {
        // Cancels the tree the previous test left offered.
        ShopTest.tapThePlacingBar(1);
        GameStartTest.waitFor("none held", () -> GameState.dragObject == null);
        MapController.unlockEntry(101, 0);
        ShopTest.openTheShopsTab(4);
        // Entry 1 of the Other tab; entry 0 is the land.
        ShopTest.touchTheEntry(1, true);
        GameObject path = GameState.dragObject;
        assertTrue("a path held", path != null && path.kind == 101 && path.variant == 0);
        Thread.sleep(500);
        int coins = GameState.coins;
        GameStartTest.dragToAFreePlace(path);
        ShopTest.tapThePlacingBar(0);
        GameStartTest.waitFor("the next path offered", () -> GameState.dragObject != path && GameState.dragObject != null);
        Thread.sleep(300);
        ShopTest.tapThePlacingBar(1);
        GameStartTest.waitFor("none held", () -> GameState.dragObject == null);
        assertEquals("paid", coins - GameObject.getPrice(101, 0), GameState.coins);
        assertEquals("laid", 0, ScriptRunner.getCellValue(path.tileX, path.tileY));
        // Only the path's own tile is laid; the next tile stays -1.
        assertEquals(-1, ScriptRunner.getCellValue(path.tileX + 1, path.tileY));
        GameStartTest.reloadTheZoo();
        assertEquals(0, ScriptRunner.getCellValue(path.tileX, path.tileY));
        assertEquals(-1, ScriptRunner.getCellValue(path.tileX + 1, path.tileY));
    }
}
