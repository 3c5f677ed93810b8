/*
 * Checks ViewControl's camera helpers and input masks through GameState's static fields, which
 * each test sets first: a target is centred for a 480 x 320 view and clamped into cameraBounds,
 * read as x, y, width and height.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ViewControlTest {
    @Test
    public void cameraTargetIsCentredAndClampedIntoTheBounds() {
        GameState.cameraBounds = new int[] {0, 0, 1000, 600};
        // Centring 900 gives 660, past the largest left edge 1000 - 480 = 520, so it clamps;
        // centring 100 gives -60, which is raised to 0.
        ViewControl.scrollCameraTo(900, 100, 0, 0);
        assertEquals(520, GameState.cameraTargetX);
        assertEquals(0, GameState.cameraTargetY);
        assertEquals("a speed under 1 is raised to 1", 1, GameState.moveSpeed);
        ViewControl.scrollCameraTo(500, 400, 4, 0);
        assertEquals(260, GameState.cameraTargetX);
        assertEquals(240, GameState.cameraTargetY);
    }

    @Test
    public void cameraMovesStayInsideTheBounds() {
        GameState.cameraBounds = new int[] {100, 50, 1000, 600};
        ViewControl.setCameraPosition(0, 0);
        assertEquals(100, GameState.cameraX);
        assertEquals(50, GameState.cameraY);
        ViewControl.moveCamera(5000, 5000);
        assertEquals(100 + 1000 - 480, GameState.cameraX);
        assertEquals(50 + 600 - 320, GameState.cameraY);
    }

    @Test
    public void inputMasksMatchAnyHeldOrTappedBit() {
        GameState.heldInputs = 16 | 128;
        GameState.tappedInputs = 256;
        assertTrue(ViewControl.isHeld(128));
        // Only bit 16 of the mask is held, and that one bit is enough.
        assertTrue(ViewControl.isHeld(1 | 16));
        assertFalse(ViewControl.isHeld(256));
        assertTrue(ViewControl.isActionHeld());
        assertTrue(ViewControl.isTapped(256));
        assertFalse(ViewControl.isTapped(128));
        ViewControl.clearInput();
        assertFalse(ViewControl.isHeld(128));
    }
}
