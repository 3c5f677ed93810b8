import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: a full-screen 480x320 landscape Canvas with its own frame loop, the key and
 * pointer events that feed the input fields, and the global state that the other classes share.
 */
public final class GameState extends Canvas implements Runnable {
    // ---- lifecycle and loop ----
    static MIDlet midlet;
    static Display display;
    /** TickThread runs while this is true. */
    public static boolean running;
    /** -1 ends the frame loop (destroyApp). */
    public static int runState;
    public static boolean exitHandled;
    /** Milliseconds of the last frame. */
    public static int frameDelta;
    public static int frameCounter;
    static long lastFrameTime;

    // ---- screen and drawing ----
    public static int screenWidth = 480;
    public static int screenHeight = 320;
    public static Graphics screenGraphics;

    // ---- input ----
    /** Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 128 left soft key (close), 256 right soft key (back). */
    public static int heldInputs;
    /** Bits that went down since the last frame; cleared once a frame. */
    public static int tappedInputs;
    public static int pressedInputs;
    /** The key code of the last key pressed. */
    public static int inputCode;
    public static int actionMask = 16;
    public static int holdTime;
    public static int holdCount;
    public static int pendingIndex0 = -1, pendingIndex1 = -1, pendingIndex2 = -1, pendingIndex3 = -1, pendingIndex4 = -1, pendingIndex5 = -1;
    public static int targetIndex0 = -1, targetIndex1 = -1, targetIndex2 = -1, targetIndex3 = -1;
    /** Key bits that went down during the frame, handed to tappedInputs at its start. */
    static int keysDown;
    /** Pointer position, and its movement since the last frame. */
    public static int pointerX, pointerY;
    public static int touchDeltaX, touchDeltaY;
    static int lastPointerX, lastPointerY;

    // ---- view, camera ----
    public static int mode;
    public static boolean redrawNeeded;
    public static int boardWidth = 480;
    public static int boardHeight = 320;
    public static int panelBase;
    /** x, y, width, height of the area the camera stays in. */
    public static int[] cameraBounds = {0, 0, 480, 320};
    public static int cameraX, cameraY;
    public static int cameraTargetX, cameraTargetY;
    public static int moveSpeed, moveDelay;
    public static int lastX, lastY;
    public static int spawnX, spawnY;

    public GameState(MIDlet midlet, Display display) {
        GameState.midlet = midlet;
        GameState.display = display;
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    /** Starts the frame loop and the once-a-second TickThread. */
    public final void start() {
        running = true;
        new Thread(this).start();
        new Thread(new TickThread()).start();
    }

    public final void resume() {
        display.setCurrent(this);
    }

    public final void pause() {
        heldInputs = 0;
    }

    /** The frame loop: input, update and drawing, until runState turns -1. */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        while (runState != -1) {
            long now = System.currentTimeMillis();
            frameDelta = (int) (now - lastFrameTime);
            lastFrameTime = now;
            frameCounter++;
            synchronized (this) {
                tappedInputs = keysDown;
                keysDown = 0;
                touchDeltaX = pointerX - lastPointerX;
                touchDeltaY = pointerY - lastPointerY;
                lastPointerX = pointerX;
                lastPointerY = pointerY;
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
        running = false;
    }

    protected final void paint(Graphics g) {
        screenGraphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Once a second, from TickThread. */
    public static void tick() {
    }

    /** The input bit of a key: the soft keys close and go back, the rest by game action. */
    final int keyBit(int keyCode) {
        if (keyCode == -6) {
            return 128;
        }
        if (keyCode == -7 || keyCode == -8) {
            return 256;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 16;
        }
        return 0;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        inputCode = keyCode;
        heldInputs |= bit;
        pressedInputs |= bit;
        keysDown |= bit;
    }

    protected final synchronized void keyReleased(int keyCode) {
        heldInputs &= ~keyBit(keyCode);
    }

    protected final synchronized void pointerPressed(int x, int y) {
        pointerX = lastPointerX = x;
        pointerY = lastPointerY = y;
    }

    protected final synchronized void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected final synchronized void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    // ---- clip and drawing helpers; the flag says the coordinates are in screen space ----
    static int getClipX(Graphics g, boolean screen) {
        return g.getClipX();
    }

    static int getClipY(Graphics g, boolean screen) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g, boolean screen) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g, boolean screen) {
        return g.getClipHeight();
    }

    static void setClip(Graphics g, int x, int y, int width, int height, boolean screen) {
        g.setClip(x, y, width, height);
    }

    static void fillRect(Graphics g, int x, int y, int width, int height, boolean screen) {
        g.fillRect(x, y, width, height);
    }
    // ---- data, byte I/O, resources, packs, text, RMS, sound, math (GS-A) ----

    // ---- drawing, clip, layer cells, coordinates, camera, map, input polling (GS-B) ----

    // ---- UI items, modal stack, screens, purchase, currencies, lifecycle (GS-C) ----

    // ---- sprites, animation sets, fonts (ANIM) ----

    // ---- members used by GameObject (GO) ----

    // ---- members used by ScreenRouter (ROUTER) ----
}
