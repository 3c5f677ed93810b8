/*
 * Tests GameState's static map, camera, tap and rectangle helpers by setting the static fields
 * each one reads and then checking its outputs. The tests share this static state, so each sets
 * every field it depends on, such as the camera bounds, before it calls anything.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameStateMapTest {
    @Test
    public void tilesAndWorldPointsConvertBothWays() {
        GameState.tileWidth = 32;
        GameState.tileHeight = 16;
        GameState.mapData = new int[][] {{0, 20, 100, 40, 0, 0, 100, 200}};
        GameState.currentMap = 0;
        // toScreen writes its result to screenX and screenY instead of returning it, so here tile
        // (3, 5) is expected at 228, 216.
        GameState.toScreen(0, 3, 5);
        assertEquals(100 + 8 * 16, GameState.screenX);
        assertEquals(200 + 2 * 8, GameState.screenY);
        // the tile's centre, and a point just inside its left corner, lie on it
        GameState.pixelToTile(0, GameState.screenX + 16, GameState.screenY);
        assertEquals(3, GameState.tileOutX);
        assertEquals(5, GameState.tileOutY);
        GameState.pixelToTile(0, GameState.screenX + 1, GameState.screenY);
        assertEquals(3, GameState.tileOutX);
        assertEquals(5, GameState.tileOutY);
        // Pixel (99, 200) is one to the left of x 100 and must give negative tile values on both
        // axes.
        GameState.pixelToTile(0, 99, 200);
        assertTrue("left of the map is off it", GameState.tileOutX < 0 && GameState.tileOutY < 0);
    }

    @Test
    public void cameraCentresOnAPointInsideTheBounds() {
        GameState.cameraBounds = new int[] {0, 0, 1000, 600};
        GameState.centerCamera(500, 300);
        // Each camera coordinate is the point less 240 and 160: 500 - 240 = 260 and 300 - 160 =
        // 140.
        assertEquals(260, GameState.cameraX);
        assertEquals(140, GameState.cameraY);
        GameState.centerCamera(990, 10);
        // Near the edges the camera is clamped: x stops at 520 rather than 990 - 240 = 750, and 10
        // - 160 is held at 0.
        assertEquals(520, GameState.cameraX);
        assertEquals(0, GameState.cameraY);
    }

    @Test
    public void cameraMovesItsSpeedAFrameUntilItReachesItsTarget() {
        GameState.cameraBounds = new int[] {0, 0, 1000, 600};
        ViewControl.setCameraPosition(0, 0);
        // The target camera position is (20, 5), at 8 a frame, so x moves 8, 16, 20 while y, only
        // 5 away, arrives in the first step.
        ViewControl.scrollCameraTo(240 + 20, 160 + 5, 8, 0);
        GameState.stepCamera();
        assertEquals(8, GameState.cameraX);
        assertEquals(5, GameState.cameraY);
        GameState.stepCamera();
        GameState.stepCamera();
        assertEquals(20, GameState.cameraX);
        assertFalse("the move ends at the target", GameState.cameraMoving);
        GameState.cameraX = 0;
        GameState.stepCamera();
        assertEquals("no move is on", 0, GameState.cameraX);
    }

    @Test
    public void aTapIsAReleaseSoonAfterThePress() {
        GameState.tappedInputs = GameState.heldInputs = GameState.buttonC;
        GameState.pressTime = System.currentTimeMillis() - 100;
        assertTrue(GameState.pointerTapped(500));
        ViewControl.clearInput();
        assertFalse("taken by a button", GameState.pointerTapped(500));
        GameState.heldInputs = GameState.buttonC;
        GameState.pressTime = System.currentTimeMillis() - 900;
        assertFalse("held too long", GameState.pointerTapped(500));
        GameState.pressTime = System.currentTimeMillis();
        GameState.tappedInputs = 0;
        assertFalse("no release in this frame", GameState.pointerTapped(500));
    }

    @Test
    public void rectanglesOverlapWithTheirEdgesIncluded() {
        int[] view = {0, 0, 99, 49};
        // The bounds are inclusive: a rectangle that touches the corner at (99, 49) overlaps, and
        // one that starts at x 100 does not.
        assertTrue(GameState.rectsOverlap(view, new int[] {99, 49, 120, 60}));
        assertFalse(GameState.rectsOverlap(view, new int[] {100, 0, 120, 49}));
        assertTrue(GameState.isRectVisible(new int[] {-10, 40, 0, 60}, 0, 0, 99, 49));
        assertFalse(GameState.isRectVisible(new int[] {-10, 50, 0, 60}, 0, 0, 99, 49));
    }
}
