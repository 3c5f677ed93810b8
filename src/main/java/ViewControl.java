/**
 * Input queries and camera positioning over shared GameState fields. Held and tapped checks test a
 * key mask against heldInputs or tappedInputs, and the reset methods zero input fields and put the
 * pointer back at spawnX, spawnY. Camera moves go through setCameraPosition, which clamps a
 * 480x320 view into cameraBounds, while scrollCameraTo stores a clamped target centred on the
 * given point and sets cameraMoving.
 */
public final class ViewControl {
    /**
     * True when any bit of key is set in heldInputs, so a mask of several keys matches if one is
     * held, and 0 never matches.
     */
    public static boolean isHeld(int key) {
        if ((GameState.heldInputs & key) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isActionHeld() {
        return isHeld(GameState.actionMask);
    }

    public static boolean isTapped(int key) {
        if ((GameState.tappedInputs & key) != 0) {
            return true;
        }
        return false;
    }

    static void clearRedraw() {
        GameState.cameraMoving = false;
    }

    static void setCameraMode(int mode) {
        GameState.cameraMode = mode;
    }

    /**
     * Zeroes only the code, pressed and held inputs; resetInputState also clears pending and
     * target indices, hold counters and touch deltas, and resets the pointer.
     */
    public static void clearInput() {
        GameState.inputCode = 0;
        GameState.pressedInputs = 0;
        GameState.heldInputs = 0;
    }

    static void moveCamera(int dx, int dy) {
        setCameraPosition(GameState.cameraX + dx, GameState.cameraY + dy);
    }

    static int getCameraMode() {
        return GameState.cameraMode;
    }

    /**
     * Subtracting 240 and 160 makes the target the middle of a 480x320 view, then each axis is
     * clamped into cameraBounds. Example: bounds x 0 and width 1000 with targetX 900 give 660,
     * clamped to 520. A speed below 1 becomes 1.
     */
    public static void scrollCameraTo(int targetX, int targetY, int speed, int unused) {
        GameState.cameraMoving = true;
        GameState.moveSpeed = Math.max(speed, 1);
        GameState.moveDelay = Math.max(0, 0);
        GameState.cameraTargetX = targetX - 240;
        GameState.cameraTargetY = targetY - 160;
        GameState.cameraTargetX = GameState.cameraTargetX < GameState.cameraBounds[0] ? GameState.cameraBounds[0] : GameState.cameraTargetX > GameState.cameraBounds[0] + GameState.cameraBounds[2] - 480 ? GameState.cameraBounds[0] + GameState.cameraBounds[2] - 480 : GameState.cameraTargetX;
        GameState.cameraTargetY = GameState.cameraTargetY < GameState.cameraBounds[1] ? GameState.cameraBounds[1] : GameState.cameraTargetY > GameState.cameraBounds[1] + GameState.cameraBounds[3] - 320 ? GameState.cameraBounds[1] + GameState.cameraBounds[3] - 320 : GameState.cameraTargetY;
    }

    public static void reset() {
        resetInputState();
    }

    /**
     * The lower bound is applied first, then any overflow past the far edge is pulled back.
     * Example: bounds x 100 and width 600 with cameraX 300 give overflow 300-100+480-600 = 80, so
     * cameraX becomes 220 and the view ends at 700.
     */
    static void setCameraPosition(int cameraX, int cameraY) {
        GameState.cameraX = cameraX;
        GameState.cameraY = cameraY;
        GameState.cameraX = Math.max(GameState.cameraX, GameState.cameraBounds[0]);
        GameState.cameraY = Math.max(GameState.cameraY, GameState.cameraBounds[1]);
        // keep the 480x320 view inside the camera bounds
        int overflowX = GameState.cameraX - GameState.cameraBounds[0] + 480 - GameState.cameraBounds[2];
        int overflowY = GameState.cameraY - GameState.cameraBounds[1] + 320 - GameState.cameraBounds[3];
        if (overflowX > 0) {
            GameState.cameraX -= overflowX;
        }
        if (overflowY > 0) {
            GameState.cameraY -= overflowY;
        }
    }

    public static void resetInputState() {
        GameState.inputCode = 0;
        GameState.pendingIndex0 = -1;
        GameState.pendingIndex1 = -1;
        GameState.pendingIndex2 = -1;
        GameState.pendingIndex3 = -1;
        GameState.pendingIndex4 = -1;
        GameState.pendingIndex5 = -1;
        GameState.holdTime = 0;
        GameState.holdCount = 0;
        GameState.pressedInputs = 0;
        GameState.heldInputs = 0;
        GameState.pointerX = GameState.spawnX;
        GameState.pointerY = GameState.spawnY;
        GameState.targetIndex0 = -1;
        GameState.targetIndex1 = -1;
        GameState.targetIndex2 = -1;
        GameState.targetIndex3 = -1;
        GameState.touchDeltaX = 0;
        GameState.touchDeltaY = 0;
    }
}
