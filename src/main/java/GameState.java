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
    public static Graphics graphics;

    // ---- input ----
    /** Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 128 left soft key (close), 256 right soft key (back). */
    public static int heldInputs;
    /** Bits that went down since the last frame; cleared once a frame. */
    public static int tappedInputs;
    public static int pressedInputs;
    /** The key code of the last key pressed. */
    public static int inputCode;
    /** The "continue" input: the fire key or a tap (buttonC). */
    public static int actionMask = 16 | 2048;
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
    public static int menuMode;
    public static boolean cameraMoving;
    public static int boardWidth = 480;
    public static int boardHeight = 320;
    public static int panelBase;
    /** x, y, width, height of the area the camera stays in. */
    public static int[] cameraBounds = {0, 0, 480, 320};
    public static int cameraX, cameraY;
    public static int cameraTargetX, cameraTargetY;
    public static int moveSpeed, moveDelay;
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
        // Two threads: this frame loop, and TickThread, which stops once running turns false.
        new Thread(this).start();
        new Thread(new TickThread()).start();
    }

    /** Back from a phone interruption: the screen and its music again (the zoo's track is due again). */
    public final void resume() {
        display.setCurrent(this);
        pendingZoo = true;
        GameLoader.playMusic(false);
    }

    /** A phone interruption: the sound stops and no key stays held. */
    public final void pause() {
        // No key stays held across the interruption, whether or not its release comes.
        heldInputs = 0;
        GameLoader.stopAllSound();
    }

    /** The frame loop: loading, then input, update and drawing, until runState turns -1. */
    public final void run() {
        load();
        lastFrameTime = System.currentTimeMillis();
        while (runState != -1) {
            long now = System.currentTimeMillis();
            // Wall-clock time since the last frame, its sleep included: about 50 ms at full speed,
            // more when a frame runs late.
            frameDelta = (int) (now - lastFrameTime);
            lastFrameTime = now;
            frameCounter++;
            tickCounter += frameDelta;
            synchronized (this) {
                // Swapped under the lock that the key and pointer events take, so a press between
                // two frames is counted in exactly one frame.
                tappedInputs = keysDown;
                keysDown = 0;
                // The pointer's motion is handed on once it adds up to more than 10 pixels, the
                // map's drag threshold (GameLogic.updateCameraScroll), so that a slow drag moves it too.
                touchDeltaX = pointerX - lastPointerX;
                touchDeltaY = pointerY - lastPointerY;
                // Below the threshold the last position is kept, so the motion adds up: two moves
                // of 6 pixels hand on 12 at the second frame.
                if (Math.abs(touchDeltaX) + Math.abs(touchDeltaY) > 10) {
                    lastPointerX = pointerX;
                    lastPointerY = pointerY;
                } else {
                    touchDeltaX = touchDeltaY = 0;
                }
            }
            update();
            repaint();
            // serviceRepaints waits for the paint, so the release handling below comes after the
            // frame is drawn.
            serviceRepaints();
            synchronized (this) {
                // A release seen this frame that no button took ends the touch, so it cannot press
                // a later one; a release that came in the frame of its press is handed on once a
                // whole frame has seen the press.
                if ((tappedInputs & buttonC) != 0) {
                    heldInputs &= ~(buttonA | buttonB | buttonC);
                }
                if (releaseWaiting && pressFrame != frameCounter) {
                    releaseWaiting = false;
                    release();
                }
            }
            try {
                // A frame every 50 ms: a 30 ms frame sleeps 20; a late frame still sleeps 1 ms so
                // that the other threads run.
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
        running = false;
    }

    /** Loads what the title and the main menu need, then opens the menu with the title music. */
    static void load() {
        // The sprites first: initLayers takes them.
        loadAnimations();
        MapLayerUtils.initLayers(animations);
        SoundHelper.reloadTexts(0);
        GameLoader.loadSettings();
        GameLoader.loadSounds();
        MapController.loadFonts();
        // The layers that neither MapController.loadMenuLayers nor loadGameplayLayers loads.
        openPack("/9");
        int[] layers = {2, 5, 7, 10, 13, 22, 30, 62};
        for (int i = 0; i < layers.length; i++) {
            MapLayerUtils.loadLayer(layers[i]);
        }
        closePack();
        // Before loadAchievements, which fills the flag arrays that loadCollections sets up.
        loadCollections();
        // The slot's earned achievements, for the menu's Achievements screen.
        loadAchievements();
        GameFlow.resetStack();
        GameFlow.initArrays();
        ScriptRunner.allocateEventQueue();
        ViewControl.reset();
        // The "more games" entry is there while its module is.
        hasMoreGames = SoundPlayer.isPlaying();
        MenuController.setMode(0);
        GameLoader.playMusic(false);
    }

    /** One frame: the pending screen change and menu actions, then the current screen. */
    static void update() {
        // A screen change goes first, so the rest of the frame runs the new screen.
        if (screenChangePending) {
            screenChangePending = false;
            changeScreen();
        }
        if (pendingAction != 0) {
            MenuController.processPendingState();
        }
        // A purchase asked for (flag 16): the billing's answer; paid, the pack is credited and saved.
        if (isOptionSet(16)) {
            // Cleared before the billing is asked, so a purchase is asked for once.
            setFlag(16, false);
            if (PaySms.buy(pendingState)) {
                // pendingState 0 adds type 1 (diamonds) and 1 adds type 0 (coins), each by its
                // pack's size.
                addCurrency(1 - pendingState, packSizes[pendingState], true);
            } else {
                GameFlow.openScreen(0, getText(1450, 0));
            }
        }
        if (MenuController.isPromoShown()) {
            MenuController.updatePromo();
        } else {
            MenuController.handleInput();
            updateAchievements();
            if (gameState == 9) {
                updateHelp();
            }
            updateGameplay();
        }
        if (exitRequested) {
            // Exit, confirmed in the menu (GameLogic.saveAndExit saved first).
            ((GloftWZMR) midlet).destroyApp(true);
        }
        // The pending sound request is played once and cleared.
        if ((pendingSound & 0xff) != 255) {
            int sound = pendingSound & 0xff;
            // Bits 16 and up are kept; the low 12 bits go back to 4095, id 255 (none), as at
            // start.
            pendingSound = pendingSound & 0xffff0000 | 4095;
            // A music sound passes 0, an effect 1.
            MenuController.playSound(sound, soundTable[sound][0] == 1 ? 0 : 1);
        }
        // The loading screen saves nothing: the slot's records are read back there.
        if (gameState != 1) {
            GameLoader.saveDirtyRecords(false);
        }
    }

    /** Enters the screen that MapController.setScreen asked for. */
    static void changeScreen() {
        if (nextScreen == 8) {
            // The language list is a page of the menu; it opens at its first item.
            savedFirstVisible = 0;
            MenuController.setMode(10);
            return;
        }
        if (nextScreen == 9) {
            // Help pages on layer 59, over the screen they were opened from.
            previousState = gameState;
            openPack("/9");
            MapLayerUtils.loadLayer(59);
            closePack();
            helpPage = 0;
            GameLogic.showHelpPage(HELP_PAGES[0]);
            pendingPop = true;
        }
        // Screen 8 returns above and never becomes gameState; screen 9 has kept the state it came
        // from.
        gameState = nextScreen;
    }

    /** The text indices of the 24 help pages that GameLogic.showHelpPage numbers 1 to 24. */
    static final int[] HELP_PAGES = {0, 1, 2, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 21, 23, 26, 27, 28, 29};
    static int helpPage;

    /**
     * The help screen: its previous and next buttons (cells 9 and 10 of layer 59) turn the pages
     * round, and the back button or key of layer 62 brings the menu back over the screen it came from.
     */
    static void updateHelp() {
        // The menu coming up (the back button) ends the help screen, which gives back the state it
        // was opened from.
        if (menuActive) {
            gameState = previousState;
            return;
        }
        int pressed = pollButton(59, 0, 0, -1);
        if (pressed == 9 || pressed == 10) {
            // Adding length - 1 steps back by one modulo the page count: from page 0 back goes to
            // 23, and from 23 forward to 0.
            helpPage = (helpPage + (pressed == 9 ? HELP_PAGES.length - 1 : 1)) % HELP_PAGES.length;
            GameLogic.showHelpPage(HELP_PAGES[helpPage]);
            ViewControl.resetInputState();
        }
        MenuController.handleBack();
    }

    protected final void paint(Graphics g) {
        graphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // Every paint starts from a black screen.
        g.fillRect(0, 0, screenWidth, screenHeight);
        // While the promo is shown, nothing more is drawn here.
        if (MenuController.isPromoShown()) {
            return;
        }
        if (gameState == 9) {
            MapLayerUtils.drawLayer(59, 0, 0);
            MapLayerUtils.drawLayer(62, 0, 0);
        }
        paintGameplay();
        GameFrame.drawAchievements();
        MenuController.drawMenu();
    }

    /**
     * The zoo's flags, set and cleared by the scripts (command 13) and saved in record 4: bit 1 the
     * objects' timers run, bit 2 visitors come (the entrance, kind 42), bit 4 the camera is held.
     */
    public static int tickFlags = 1;

    /** Once a second, from TickThread: nothing in the game counts in whole seconds. */
    public static void tick() {
    }

    /** The input bit of a key: the soft keys close and go back, the rest by game action. */
    final int keyBit(int keyCode) {
        // Soft keys are matched by raw code first. getGameAction throws IllegalArgumentException
        // for a code that is not a key code; that leaves action 0 and no bit.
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
        // A key with no bit (0) changes nothing but inputCode.
        heldInputs |= bit;
        pressedInputs |= bit;
        // keysDown gathers presses until the frame loop hands them to tappedInputs, so a key
        // pressed and released between two frames still counts as tapped.
        keysDown |= bit;
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Only the held bit goes; a tap already in keysDown stays.
        heldInputs &= ~keyBit(keyCode);
    }

    protected final synchronized void pointerPressed(int x, int y) {
        pointerX = lastPointerX = x;
        pointerY = lastPointerY = y;
        pressX = x; pressY = y; pressTime = System.currentTimeMillis();
        // A new touch clears the drag and release bits of the last one and sets the down bit.
        heldInputs = heldInputs & ~(buttonB | buttonC) | buttonA;
        pressFrame = frameCounter;
        releaseWaiting = false;
    }

    protected final synchronized void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        heldInputs |= buttonB;
    }

    protected final synchronized void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        // A release in the same frame as its press waits (releaseWaiting), so that frame sees
        // buttonA without buttonC.
        if (pressFrame == frameCounter) {
            releaseWaiting = true;
        } else {
            release();
        }
    }

    /** The frame in which the pointer went down; a release within it waits a frame, so the press is seen. */
    static int pressFrame;
    static boolean releaseWaiting;

    static void release() {
        heldInputs |= buttonC;
        keysDown |= buttonC;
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
    // ---- data, byte I/O, resources, packs, text, RMS, sound, math ----
    /** Top-level state: 4 gameplay, 5 and 6 the minigames, 9 and others title; and the one before. */
    public static int gameState, previousState;
    /** 1 until the first GameLoader.loadLevel. */
    public static int initStage = 1;
    public static boolean levelReady, levelStarted, pendingZoo, featuresLoaded;
    // maps and levels (data)
    public static int mapCount, currentMap, currentLevel, selectedLevel;
    /** Per map: [0] level, [1] side, [2], [3] origin, [4]..[13] derived by GameLoader.setCurrentMap. */
    public static int[][] mapData;
    public static int[][] mapWidths, levelData;
    public static int[] tileCounts, levelOffsets;
    /** Per-map tile caches of GameLoader.loadLevel. */
    public static byte[][] tileCache, tileMeta, tileExtra;
    public static int tileWidth = 32, tileHeight = 16, cameraOffsetY;
    /** Where GameLoader.loadLevel puts the camera. */
    public static int originX, originY;
    /** Per-cell buffers of the current map, side * side. */
    public static byte[] flagsBuffer, flagsBuffer2, overlayBuffer;
    /** Per-cell values and edge flags of the current level (ScriptRunner). */
    public static byte[] cellValues, cellDone;
    public static int[] cellEdges;
    // results of helpers
    public static int intersectX, intersectY, spriteX, spriteY, spriteZ;
    // saved progress (records 2, 3, 4, 7); record 2 holds the quests (scriptStates, scriptData), then
    // timerValues, timerLimits, hp, mp, exp, gold, stars, keys and debugMode, which are only written
    // and read back: the code does not say what they hold
    public static int[] timerValues = new int[0], timerLimits = new int[0];
    public static int hp, mp, exp, gold, stars, keys, bonus;
    public static boolean debugMode;
    /** Record 3: up to 100 saved item blocks, and item flag bytes. */
    public static byte[][] savedItems = new byte[100][];
    public static byte[] storedCounts = new byte[100];
    /** Record 4 (level, coins, diamonds, food, XP... in their own fields): the land level read back, and saved values nothing else uses. */
    public static int savedLandLevel, setting10, setting11, setting12;
    public static long saveTime;
    // sound
    /** [0] sound effects, [1] music. */
    public static boolean[] soundEnabled = {true, true};
    /** Per sound: [0] 1 = music, [1] priority (lower wins). */
    public static int[][] soundTable = {{1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    public static java.io.ByteArrayInputStream[] soundData = new java.io.ByteArrayInputStream[21];
    public static byte[] soundTypes = new byte[21];
    public static int soundFormat;
    /** Sound request: id in bits 0-7 (255 = none), table priority from bit 8, priority from bit 12. */
    public static int pendingSound = 4095;
    public static int[] channelSound = new int[1];
    public static boolean[] channelActive = new boolean[1];
    public static boolean muteAll;
    // minigame (GameLogic)
    public static int gameMode, gameTime, phaseTimer, spawnTimer, boostTimer, timeRemaining;
    public static int score, bonusScore, rank, lastChoice, lastDelay;
    public static int[] spawnRates, spawnChoices;
    public static int[] freeSlots = new int[10];
    public static int pauseDepth, lockCount, screenTimer, cameraMove;
    public static boolean paused, lockReleased, exitRequested, needsRender, needsUpdate, altLabels;
    public static Object cachedLayerA, cachedLayerB;
    public static String hintText;
    /** The number put in place of '#' in the first target text. */
    public static int hintFormat;
    public static String[] textArgs = new String[2];
    /** Edge scroll: margin and top speed in pixels. */
    public static int edgeMargin = 40, edgeSpeed = 20;
    // scripts (ScriptRunner)
    public static boolean compiled, scriptsDirty, flipped, inputEnabled;
    public static int scriptCount, fundRowsDone, activeCount, queueCount, waitCount, eventCount, activeEvent;
    /** fundGiven: the coins given to the fund so far, that the fund's timeline (fundTimeline) counts in. */
    public static int fundGiven, elapsedTime;
    /** The shop tab the shop opens on (its entry: scrollX). */
    public static int shopTab;
    public static short[][] scriptStates;
    public static short[][][] scriptData;
    public static int[][][] scriptConditions;
    public static int[][][][] compiledCommands;
    public static int[][] scriptActions;
    /** The fund's timeline (pack /10 entry 2): rows {coins to give after the previous goal, type (0 shop entry, 1 resource), a, b}. */
    public static int[][] fundTimeline = new int[0][];
    public static int[] scriptValues;
    public static int[] activeScripts = new int[5], queue = new int[15], waitQueue = new int[15];
    public static int[] eventQueue;
    public static boolean[] eventFlags = new boolean[35];
    /** Save-request flags, one per record (0..12): set after a change, written by GameLoader.saveDirtyRecords. */
    public static boolean[] dirtyFlags = new boolean[13];
    /** Key of the record stores in use: stores are named key + "_" + storeNames[record]; -1 for settings. */
    public static int currentSlot;
    /** Record store name suffixes, one per record. */
    public static String[] storeNames = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
    public static javax.microedition.rms.RecordStore recordStore;
    /** Save lock taken by GameLoader.waitForLock. */
    public static boolean busy;
    public static long lastSaveTime;
    public static int lastVersion;
    /** Language of the text and number formats (only 0). */
    public static int textLanguage;
    /** Entries of the open pack. */
    static byte[][] pack;
    /** The string table: entry i is text id i. */
    static String[] texts = new String[0];

    /** A new byte buffer for a record. */
    static byte[] allocBuffer(int size, boolean clear) {
        // clear is not read: a new Java array is zeroed anyway.
        return new byte[size];
    }

    /** Little-endian 16-bit value at off, like the script decoder of ScriptRunner. */
    static short readShort(byte[] data, int off) {
        // Low byte unsigned, high byte signed: 0x34, 0x12 reads 0x1234, and 0xFF, 0xFF reads -1.
        return (short) ((data[off] & 255) + (data[off + 1] << 8));
    }

    /** Little-endian 32-bit value at off. */
    static int readInt(byte[] data, int off) {
        // Only the top byte keeps its sign, so the four bytes make one signed int.
        return (data[off] & 255) + ((data[off + 1] & 255) << 8) + ((data[off + 2] & 255) << 16) + (data[off + 3] << 24);
    }

    /** Little-endian 64-bit value at off. */
    static long readLong(byte[] data, int off) {
        // The low half is masked to unsigned so its sign bit does not take from the high half.
        return (readInt(data, off) & 0xffffffffL) + ((long) readInt(data, off + 4) << 32);
    }

    /** Writes v as a little-endian 16-bit value; returns the offset after it. */
    static int writeShort(byte[] data, int off, int v) {
        data[off] = (byte) v;
        // Only 16 bits are kept; higher bits of v are dropped.
        data[off + 1] = (byte) (v >> 8);
        return off + 2;
    }

    /** Writes v as a little-endian 32-bit value; returns the offset after it. */
    static int writeInt(byte[] data, int off, int v) {
        return writeShort(data, writeShort(data, off, v), v >> 16);
    }

    /** Writes v as a little-endian 64-bit value; returns the offset after it. */
    static int writeLong(byte[] data, int off, long v) {
        return writeInt(data, writeInt(data, off, (int) v), (int) (v >> 32));
    }

    /** Opens the pack resource name: a short count, then count entries of an int length and that many bytes. */
    static void openPack(String name) {
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(GameState.class.getResourceAsStream(name));
            // The pack's count and lengths are big-endian (DataInputStream), unlike the
            // little-endian data inside the entries.
            pack = new byte[in.readShort()][];
            for (int i = 0; i < pack.length; i++) {
                in.readFully(pack[i] = new byte[in.readInt()]);
            }
            in.close();
        } catch (Exception e) {
            // A missing or short resource leaves an empty pack, in which every entry index is out
            // of range.
            pack = new byte[0][];
        }
    }

    static void closePack() {
        pack = null;
    }

    /** The bytes of entry index of the open pack. */
    static byte[] loadBytes(int index) {
        return pack[index];
    }

    /** Entry index of the open pack as little-endian shorts. */
    static Object loadResource(int index) {
        // An odd last byte is not read.
        short[] values = new short[pack[index].length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = readShort(pack[index], i * 2);
        }
        return values;
    }

    /** Entry index of the open pack as rows of ints: each row a short count and that many ints, little-endian. */
    static Object loadObjectArray(int index) {
        byte[] data = pack[index];
        int count = 0;
        // Rows are counted first by skipping them, 2 + 4 * count bytes each: a row of 3 ints is 14
        // bytes.
        for (int pos = 0; pos < data.length; pos += 2 + readShort(data, pos) * 4) {
            count++;
        }
        int[][] rows = new int[count][];
        for (int i = 0, pos = 0; i < count; i++) {
            rows[i] = new int[readShort(data, pos)];
            pos += 2;
            for (int j = 0; j < rows[i].length; j++, pos += 4) {
                rows[i][j] = readInt(data, pos);
            }
        }
        return rows;
    }

    /** Drops the string table. */
    static void clearTexts() {
        texts = new String[0];
    }

    /** Loads the string table of a language from the text resource name: UTF-8 lines "id=text". */
    static void loadTexts(String name, int language) {
        try {
            java.io.InputStreamReader in = new java.io.InputStreamReader(GameState.class.getResourceAsStream(name), "UTF-8");
            StringBuffer all = new StringBuffer();
            for (int c; (c = in.read()) != -1;) {
                all.append((char) c);
            }
            in.close();
            String[] table = new String[0];
            for (int pos = 0, end; pos < all.length(); pos = end + 1) {
                if ((end = all.toString().indexOf('\n', pos)) < 0) {
                    end = all.length();
                }
                String line = all.toString().substring(pos, end);
                int eq = line.indexOf('=');
                // Lines without '=', or starting with it, are skipped. An id that is not a number
                // throws, and the catch keeps the table loaded before, since texts is set only at
                // the end.
                if (eq > 0) {
                    int id = Integer.parseInt(line.substring(0, eq).trim());
                    // The table grows to id + 1, so ids may come in any order; ids never given
                    // stay null and read as "".
                    if (id >= table.length) {
                        String[] grown = new String[id + 1];
                        System.arraycopy(table, 0, grown, 0, table.length);
                        table = grown;
                    }
                    // The text is everything after the first '=', further '=' signs included.
                    table[id] = line.substring(eq + 1);
                }
            }
            texts = table;
        } catch (Exception e) {
        }
    }

    /** Text id of the string table (in the loaded language), "" when it has none. */
    static String getText(int id, int language) {
        // language is not read: the table holds the loaded language only.
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    /** The record (record store key + "_" + storeNames[record], record 1), or null when there is none. */
    static byte[] loadRecord(int record, int key) {
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(key + "_" + storeNames[record], false);
            // Each store holds one record, id 1.
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            // When the open failed, store is null and its close throws, which is caught.
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** The MMAPI content type of a sound type: the sounds are WAV. */
    static String getMimeType(byte type) {
        return "audio/x-wav";
    }

    /** The channel a sound plays on: there is one. */
    static int findChannel(int sound) {
        return 0;
    }

    static java.util.Random random = new java.util.Random();

    /** A random value from lo to hi, both included. */
    static int random(int lo, int hi) {
        // The remainder keeps the sign of nextInt, so abs folds it into 0 to hi - lo: random(1, 6)
        // gives 1 to 6.
        return lo + Math.abs(random.nextInt() % (hi - lo + 1));
    }

    /** A random value from lo up to but not including hi. */
    static int randomRange(int lo, int hi) {
        // hi must be above lo: randomRange(0, 30) gives 0 to 29.
        return lo + Math.abs(random.nextInt() % (hi - lo));
    }

    static int multiply(int a, int b) {
        return a * b;
    }

    /** Integer square root. */
    static int squareRoot(int v) {
        // Rounds down: 10 gives 3.
        return (int) Math.sqrt(v);
    }

    /** The length of (dx, dy), at most max. */
    static int clampDistance(int dx, int dy, int max) {
        // E.g. (3, 4) gives 5, or max when that is smaller.
        return Math.min(squareRoot(dx * dx + dy * dy), max);
    }

    /** 8.8 fixed point: a * b. */
    static int fixedMul(int a, int b) {
        // The product is taken as a long so it cannot overflow before the shift: 1.5 (384) * 2.0
        // (512) = 196608, >> 8 gives 768, which is 3.0.
        return (int) ((long) a * b >> 8);
    }

    /** 8.8 fixed point: a / b. */
    static int fixedDiv(int a, int b) {
        // 3.0 (768) / 2.0 (512): 768 << 8 = 196608, / 512 gives 384, which is 1.5.
        return (int) (((long) a << 8) / b);
    }

    /** The whole part of an 8.8 fixed-point value. */
    static int fixedToInt(int fixed) {
        // The shift rounds down: -1.5 (-384) gives -2.
        return fixed >> 8;
    }

    /** The number format of the language (only 0). */
    public static int numberFormat;

    /** A number for display, its digits grouped by threes. */
    static String formatValue(int value, int format) {
        return formatValue(value, format, ",");
    }

    /** A number for display, its digits grouped by threes with separator between the groups. */
    static String formatValue(int value, int format, String separator) {
        String digits = "" + Math.abs(value);
        StringBuffer out = new StringBuffer(value < 0 ? "-" : "");
        for (int i = 0; i < digits.length(); i++) {
            // A separator goes before each digit whose count of digits left is a multiple of 3,
            // never before the first: 1234567 gives "1,234,567" and 123456 gives "123,456".
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(separator);
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /** The "more games" address of the suite (MIDlet-Info-URL), null when it has none. */
    static String getPlatformUrl() {
        return midlet.getAppProperty("MIDlet-Info-URL");
    }

    /** Draws the "more games" screen (MenuController.clearOverlay): blank, as its stand-in shows nothing. */
    static void drawMoreGames() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Flag bits by number: bit 0 is read (isOptionSet); setFlag writes 4 and 15 (mini-game) and 16 (purchase request). */
    static int options;

    static boolean isOptionSet(int option) {
        // option runs from 0 to 31.
        return (options & 1 << option) != 0;
    }

    /** Sets or clears flag bit flag. */
    static void setFlag(int flag, boolean on) {
        if (on) {
            options |= 1 << flag;
        } else {
            options &= ~(1 << flag);
        }
    }


    // ---- drawing, clip, layer cells, coordinates, camera, map, input polling ----
    /** Scratch rectangle (left, top, right, bottom) of the cell hit test and the timer bars. */
    public static int[] boundsBuffer = new int[4];
    /** UI layer tables (72 layers, set up by MapLayerUtils.initLayers/loadLayer): the words of each cell, their loaded copy, flag bits and label text. */
    public static short[][][] cellData, cellDataBackup;
    /** Cell flag bits: 1 pressed, 2 disabled, 4 hidden, 8 highlighted, 16 locked (ignores presses). */
    public static short[][] layerFlags;
    public static String[][] cellLabels;
    /** Frame counter value at which each layer's animations last ticked. */
    public static int[] layerStamps;
    /** Layers that keep a loaded copy of their cells (those the code rewrites, then restores with refreshLayerStates), and the cells of layer 5 never drawn. */
    public static int[] specialLayers = {9, 10, 19, 22, 26, 30}, skippedCells = {};
    /** Multiplier of the animation frame durations. */
    public static int frameTimeScale = 1;
    /** The quad of the last fillCellBounds, corners A to D, for MapLayerUtils.isPointInCell. */
    public static int cornerAX, cornerAY, cornerBX, cornerBY, cornerCX, cornerCY, cornerDX, cornerDY;
    /** Y shift of the layer hit test. */
    public static int topOffset;
    /** Line of MapLayerUtils.setLine: slope dy/dx and offset. */
    public static int lineDx, lineDy, lineOffset;
    /** Layer id to animations[] index, for MapInputHandler.getLayerByIndex. */
    public static int[] layerIndexTable = new int[72];
    /** The layer that has the input, and the one before it (-1 none). */
    public static int currentLayer = -1, previousLayer = -1;
    /** Scratch rectangles: press area, GameFrame panels, tree nodes and list view (left, top, right, bottom unless said). */
    public static int[] hitRect = new int[4], rect = new int[4], tmpRect = new int[4], tempBounds = new int[4], layerBounds = new int[4];
    /** x, y, width, height of the tree list view; GameFrame's inclusive visible area. */
    public static int[] viewRect = new int[4], visibleBounds = new int[4];
    /** The 10 scrolling timed labels of MapInputHandler.updateTimers. */
    public static String[] timerLabels = new String[10];
    public static int[] timerElapsed = new int[10], timerStart = new int[10], timerCountdown = new int[10], timerCycles = new int[10], timerStep = new int[10];

    // camera field, map screens
    /** Size of the camera field that the 480x320 screen is kept in. */
    public static int viewW = 480, viewH = 320;
    public static boolean needsCameraUpdate, needsCenter;
    /** Camera/input mode: 0 none, 1 edge scroll, 2 drag (ViewControl.setCameraMode). */
    public static int cameraMode;
    /** Screen request of MapController.setScreen: next screen, the screen after the loading overlay. */
    public static int nextScreen, overlayScreen;
    public static boolean overlayFlag, screenChangePending;
    /** GUI item to reopen after the layer swap (-1 none, 26, 31). */
    public static int pendingScreen = -1;
    public static boolean menuLoaded, gameplayLoaded, returnToMap, actionPerformed, bonusActivated;
    public static int levelEntryMode, nextLevel, screenPhase, statusType;
    public static String statusText;
    /** Shop rows and cells: entries {type, id, subtype, level...} per row and column, their flag bits, and the row shown. */
    public static int[][][] cellEntries;
    public static short[][] cellFlags;
    public static int currentRow, markedCount;
    /** Result of MapController.locateCell. */
    public static int selRow = -1, selCol = -1;
    /** Per level: [0] level-entry id, [1] width in tiles; level and bonus prices {?, price, cost type}. */
    public static int[][] levelInfo, levelPrices, bonusPrices;
    /** The four tile layers of the current level, indexed col + width * row. */
    public static byte[] tileLayer0, tileLayer1, tileLayer2, tileLayer3;
    /** Supported language ids; [0] is the one used. */
    public static int[] languageIds = {0};
    public static int languageIndex;
    public static boolean trackingEnabled, recordingEnabled;
    public static int eventMode;

    // talent tree list, tutorial pointer, floating texts
    public static ScrollPane scrollPane = new ScrollPane(0, 0, 0, 0, 0);
    public static int activeLayer, firstCell, firstX, firstY, scrollOffset, nodeStride;
    /** Queued tree nodes (up to 30). */
    public static int queuedCount;
    public static int[] itemTypes = new int[30], itemIndices = new int[30], itemCounts = new int[30];
    public static boolean[] itemSelected = new boolean[30], itemOwned = new boolean[30];
    public static int shopMode, currentIndex, currentPoints, lastId, lastKey, lastAction, menuState, activeSlot = -1;
    public static boolean pointerShown, shouldRefresh, screenActive, pointerOnCell;
    public static int targetLayer, targetCell, targetAnchor, offsetX, offsetY, marginX;
    public static int nodeCount;
    public static int[] nodeFlags = new int[32];
    public static boolean[] unlocked = new boolean[32];
    /** linkEntries: the quests that unlock a shop entry (linkTypeA/B, linkIdA/B); none is listed. */
    public static int[][] linkEntries = {};
    public static int[] statValues = new int[11], linkTypeA, linkIdA, linkFlagA, linkTypeB, linkIdB, linkFlagB;
    /** The diamonds and the coins of a pack bought through the billing (pack /5). */
    public static int[] packSizes;
    public static boolean[] learnedFlags = {}, spellFlags = {}, collectedFlags = {};
    public static boolean[][] learnedTrees = {}, spellTrees = {}, collectedTrees = {};
    public static String[] messageArgs = new String[1];
    public static String[] floatTexts = new String[10];
    public static int[] floatTimers = new int[10], floatDelays = new int[10], floatPosX = new int[10], floatPosY = new int[10], floatSpeedX = new int[10], floatSpeedY = new int[10];

    // GameFrame: achievements, collections, panel 30
    public static boolean active, startPending, stopPending, needsRedraw, collectionsOpen;
    /** The hint panel (layer 32) of a tapped achievement is shown. */
    public static boolean hintShown;
    public static int focusX, focusY, lastIndex, firstShownCollection, selectedGroup, selectedEntry;
    public static int achievedMask, pendingMask;
    public static int[] collectedValues = new int[5];
    /** Achievement 0's count of the distinct values in collectedValues (GameFrame.recordProgress), A and B those of 1 and 2. */
    public static int animalsFoundTotal, pairsFoundTotal, distinctVariantCount, counterD, collectionTotal, collectionsComplete, counterG;
    public static int[][] achievementData, levelCounts;
    /** Collection sets 0..2: rows, {container, value} pairs, values per container; GameFrame.initTables's values, flags per value and per row of a set. */
    public static int[][] sourceTableA, sourceTableB, sourceTableC, sourceTable0, sourceTable1, sourceTable2, table0, table1, table2, slotArrays;
    public static boolean[][] flagSets;
    public static boolean[] slotFlags;
    public static int[] argBuffer = new int[1];
    public static String[] formatArgs = new String[2];

    // pointer bits in heldInputs, set by the pointer events and cleared with the other inputs
    /** Pointer went down, moved while down, went up. */
    public static int buttonA = 512, buttonB = 1024, buttonC = 2048;
    /** Where and when the pointer last went down. */
    public static int pressX, pressY;
    static long pressTime;

    /**
     * True in the frame after a release that came at most maxTime ms after its press, unless a button
     * or an action took it (ViewControl.clearInput, resetInputState clear the held release).
     */
    static boolean pointerTapped(int maxTime) {
        // buttonC in tappedInputs is a release handed on at this frame's start; in heldInputs as
        // well, no button has cleared it yet.
        return (tappedInputs & heldInputs & buttonC) != 0 && System.currentTimeMillis() - pressTime <= maxTime;
    }

    /** True when the cell is locked (flag 16) and ignores presses. */
    static boolean isLocked(int layer, int cell) {
        return (layerFlags[layer][cell] & 16) != 0;
    }

    /** True when the rectangles (left, top, right, bottom) overlap. */
    static boolean rectsOverlap(int[] a, int[] b) {
        // Edges are inclusive: rectangles that only touch overlap.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** True when the rectangle (left, top, right, bottom) overlaps the view from (left, top) to (right, bottom). */
    static boolean isRectVisible(int[] r, int left, int top, int right, int bottom) {
        return r[0] <= right && left <= r[2] && r[1] <= bottom && top <= r[3];
    }

    /** Results of toScreen (a tile's left corner in world pixels) and of pixelToTile (the tile under a world point). */
    public static int screenX, screenY, tileOutX, tileOutY;

    /**
     * World position of tile (tx, ty): the tile's left corner, on the diamond of the current map whose
     * left corner is mapData[currentMap][6], [7]; a step in x moves (tileWidth / 2, -tileHeight / 2),
     * one in y (tileWidth / 2, tileHeight / 2). The map argument is not read: the maps are drawn one at
     * a time and some callers pass a fit result there.
     */
    static void toScreen(int map, int tx, int ty) {
        int[] m = mapData[currentMap];
        // E.g. with 32x16 tiles, tile (1, 0) lies 16 right and 8 up of the map's corner, and tile
        // (0, 1) 16 right and 8 down.
        screenX = m[6] + (tx + ty) * tileWidth / 2;
        screenY = m[7] + (ty - tx) * tileHeight / 2;
    }

    /** The tile of the current map that holds the world point (x, y), the inverse of toScreen. */
    static void pixelToTile(int map, int x, int y) {
        int[] m = mapData[currentMap];
        // Scaled by tileWidth * tileHeight to stay in integers: for the corner of tile (1, 0), dx
        // 16 and dy -8 give a = 256, b = -256, d = 512, so tile (1, 0).
        int a = (x - m[6]) * tileHeight, b = (y - m[7]) * tileWidth, d = tileWidth * tileHeight;
        // floorDiv, not /, so points left of or above a tile's corner fall in the tile before it,
        // below 0 too.
        tileOutX = floorDiv(a - b, d);
        tileOutY = floorDiv(a + b, d);
    }

    /** n / d rounded down (d > 0). */
    static int floorDiv(int n, int d) {
        // E.g. -1 / 512 gives -1 where / gives 0; -512 / 512 gives -1.
        return n >= 0 ? n / d : -((-n + d - 1) / d);
    }

    /** While a camera move is on (cameraMoving, from ViewControl.scrollCameraTo), moves the camera moveSpeed pixels a frame toward its target. */
    static void stepCamera() {
        if (cameraMoving) {
            // The step asked of each axis is at most moveSpeed: 50 pixels away at speed 20 asks
            // 20, then 20 and 10 on the next frames.
            ViewControl.moveCamera(Math.max(-moveSpeed, Math.min(moveSpeed, cameraTargetX - cameraX)), Math.max(-moveSpeed, Math.min(moveSpeed, cameraTargetY - cameraY)));
            // The move ends once both axes reach the target.
            cameraMoving = cameraX != cameraTargetX || cameraY != cameraTargetY;
        }
    }

    /**
     * Draws the map's tile layer (Camera layer 0) at (x, y) on g, as the zoo's frame left it: its tiles
     * (MapInputHandler.updateCamera) with the placed objects drawn into it (GameLoader.refresh).
     */
    static void drawTileLayer(Graphics g, int x, int y) {
        if (Camera.images[0] != null) {
            g.drawImage(Camera.images[0], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Centres the view on the point at once, kept inside the camera bounds. */
    static void centerCamera(int x, int y) {
        ViewControl.scrollCameraTo(x, y, moveSpeed, 0);
        // The target that scrollCameraTo sets is taken at once rather than stepped toward.
        ViewControl.setCameraPosition(cameraTargetX, cameraTargetY);
    }

    /**
     * The sprite frame a type 1 or type 6 cell shows: type 1 the word 6-th frame of animation word 7
     * (word 6 itself when word 7 is negative); type 6 by its flags, hidden word 13, disabled word 12,
     * pressed word 8, else word 6 (-1 in 12 or 13 falls back to 6).
     */
    static int cellFrame(int layer, int cell) {
        short[] c = cellData[layer][cell];
        int flags = layerFlags[layer][cell];
        if (c[0] == 1) {
            // Bits 0x600 of word 7 are masked off before it picks one of the sprite's animations.
            return c[7] >= 0 ? animations[c[5]].animFrames[c[7] & ~0x600][c[6]] : c[6];
        }
        // Hidden comes first, then disabled, then pressed; a disabled cell with word 12 at -1
        // still shows its pressed frame while pressed.
        return (flags & 4) != 0 ? c[13] != -1 ? c[13] : c[6]
                : ((flags & 2) != 0 && c[12] != -1) ? c[12] : (flags & 1) != 0 ? c[8] : c[6];
    }

    /** Draws a type 1 cell: its frame of sprite word 5 at x word 2, y word 3. */
    static void drawAnimatedCell(int layer, int cell, int offX, int offY) {
        short[] c = cellData[layer][cell];
        // Flags 0: cells are never mirrored.
        animations[c[5]].drawFrame(graphics, cellFrame(layer, cell), c[2] + offX, c[3] + offY, 0, 0, 0);
    }

    /** Draws a type 6 button: its frame of sprite word 5 and its label centred on it. */
    static void drawButtonCell(Graphics g, int layer, int cell, int offX, int offY) {
        short[] c = cellData[layer][cell];
        int frame = cellFrame(layer, cell);
        animations[c[5]].drawFrame(g, frame, c[2] + offX, c[3] + offY, 0, 0, 0);
        // A button without a label of its own shows the text of its command (word 11), which
        // the menu rewrites as it scrolls.
        String label = cellLabels[layer][cell] != null ? cellLabels[layer][cell] : c[11] >= 0 ? getText(c[11], 0) : null;
        if (label != null && currentFont != null) {
            animations[c[5]].getFrameRect(hitRect, frame, c[2] + offX, c[3] + offY, 0);
            currentFont.drawString(g, label, (hitRect[0] + hitRect[2]) / 2, (hitRect[1] + hitRect[3]) / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Draws a type 4 box: x word 2, y word 3, width word 5, height word 6, colour words 7 (high) and 8 (low). */
    static void drawBoxCell(Graphics g, int layer, int cell, int offX, int offY) {
        short[] c = cellData[layer][cell];
        // Word 8 is masked so its sign does not spread into the high part: 0x0012 and 0x3456 make
        // 0x123456.
        g.setColor(c[7] << 16 | c[8] & 0xFFFF);
        g.fillRect(c[2] + offX, c[3] + offY, c[5], c[6]);
    }

    /** Draws a type 2 text at x word 2, y word 3; word 12 = 2 centres it in the box of width word 5, height word 6. */
    static void drawTextCell(String s, int layer, int cell, int offX, int offY) {
        short[] c = cellData[layer][cell];
        if (currentFont == null) {
            return;
        }
        if (c[12] == 2) {
            // Centred on the middle of the box: x + width / 2, y + height / 2.
            currentFont.drawString(graphics, s, c[2] + offX + c[5] / 2, c[3] + offY + c[6] / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            currentFont.drawString(graphics, s, c[2] + offX, c[3] + offY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Left, top, right, bottom of the cell's frame around its origin moved by (offX, offY) (the box
     * of words 5, 6 for a cell without a sprite), also as the corners A to D read by isPointInCell.
     */
    static void fillCellBounds(int[] out, int layer, int cell, int offX, int offY) {
        short[] c = cellData[layer][cell];
        if (c[0] == 1 || c[0] == 6) {
            // The cell's words 2 and 3 are not added here: offX, offY are the origin itself.
            animations[c[5]].getFrameRect(out, cellFrame(layer, cell), offX, offY, 0);
        } else {
            out[0] = offX;
            out[1] = offY;
            out[2] = offX + c[5];
            out[3] = offY + c[6];
        }
        // A is top-left, B top-right, C bottom-right, D bottom-left.
        cornerAX = cornerDX = out[0];
        cornerBX = cornerCX = out[2];
        cornerAY = cornerBY = out[1];
        cornerCY = cornerDY = out[3];
    }

    // ---- UI items, modal stack, screens, purchase, currencies, lifecycle ----
    /**
     * The achievements screen (layer 30) that menu command 151 asks for: it opens in place of the
     * menu through GameFrame's start flag, with its hint panel (layer 32, which the title has not
     * loaded), and GameFrame.updateAchievementPanel runs it until its close brings the menu back.
     */
    static void updateAchievements() {
        if (extraScreenRequested) {
            extraScreenRequested = false;
            openPack("/9");
            MapLayerUtils.loadLayer(32);
            closePack();
            // Layer 32 is loaded first, from pack /9, since the title has not loaded it.
            extraScreenActive = startPending = pendingPop = true;
        } else if (extraScreenActive) {
            GameFrame.updateAchievementPanel();
            // The screen stays open while GameFrame keeps active set.
            extraScreenActive = active;
        }
    }

    /**
     * The achievements and the collection sets of pack /7 (entries 21 to 23 the rows of sets 0 to 2,
     * 24 to 26 their {row, value} pairs, 27 levelCounts), and the values and flags of each set.
     */
    static void loadCollections() {
        GameFrame.loadAchievementData();
        openPack("/7");
        sourceTableA = (int[][]) loadObjectArray(21);
        sourceTableB = (int[][]) loadObjectArray(22);
        sourceTableC = (int[][]) loadObjectArray(23);
        sourceTable0 = (int[][]) loadObjectArray(24);
        sourceTable1 = (int[][]) loadObjectArray(25);
        sourceTable2 = (int[][]) loadObjectArray(26);
        levelCounts = (int[][]) loadObjectArray(27);
        closePack();
        GameFrame.initTables(0);
        // initTables leaves each set's results in slotArrays, flagSets and slotFlags; they are
        // taken after each call, before the next call sets them again. Set 1 goes to the collected
        // tables, set 2 to the spell ones.
        table0 = slotArrays;
        learnedTrees = flagSets;
        learnedFlags = slotFlags;
        GameFrame.initTables(1);
        table1 = slotArrays;
        collectedTrees = flagSets;
        collectedFlags = slotFlags;
        GameFrame.initTables(2);
        table2 = slotArrays;
        spellTrees = flagSets;
        spellFlags = slotFlags;
    }

    /** The HTTP fetcher; a menu mode change closes its connection. */
    public static HttpFetcher loader = new HttpFetcher();
    // GUI items: GameFlow opens, closes, feeds and draws them; GameFlow.initArrays allocates the per-item arrays.
    public static int itemCount = 55;
    /** Layer id of each GUI item, as GameFlow.dispatchEvent handles them; 0 where no layer is known. Items 48 to 54 are the object popups (GameObject.placeable_popup_IDs, their layers placeable_popup_OkButtonIndices); items 4 and 5 the collection-complete and achievement-earned popups (GameFlow.startScreen kinds 8 and 9). */
    public static int[] itemIds = {0, 7, 0, 13, 25, 31, 61, 0, 64, 65, 66, 67, 68, 18, 9, 23, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 5, 20, 19, 48, 46, 12, 0, 60, 2, 3, 4, 63, 0, 27, 40, 0, 42, 0, 0, 0, 0, 6, 11, 15, 14, 16, 17, 49, 54};
    public static boolean[] itemActive, itemPrevActive;
    /** Per item: bit 1 no update event, bit 2 blocks input to later items, bit 4 drawing starts here. */
    public static int[] itemFlags;
    public static int[] itemState;
    /** Per item: x and y offset, and an 8.8 slide position. */
    public static int[][] itemData;
    public static boolean hasActiveUi, hasSpecial;
    /** Layer id whose event GameFlow.dispatchEvent is running. */
    public static int currentScreen;
    /** Layer and cell that alone take input, or -1. */
    public static int targetId = -1, targetSlot = -1;
    public static boolean targetFlag;
    /** Queued modals: [0] kind, [1] has choice, [2] action type, [3] timed, [4] extra, [5] item; allocated by GameFlow.resetStack. */
    public static int[][] screenStack;
    public static String[] screenNames;
    public static String currentScreenName;
    public static int stackSize, stackTimer;
    /** Milliseconds since start, for blinking labels. */
    public static int tickCounter;
    // currencies: 0 coins, 1 diamonds, 2 food; 3 XP is xp, counted in player level segments of levelSizes
    // (a new game starts with 500 coins and 5 diamonds)
    public static int coins = 500, diamonds = 5, food, xp, levelStartXp;
    public static int levelIndex;
    public static int[] levelSizes;
    /** Level-up rewards per level: kind (0 shop entry, 1 resource, -1 none), value and amount. */
    public static short[] firstRewardKind, firstRewardValue, firstRewardAmount, secondRewardKind, secondRewardValue, secondRewardAmount;
    /** 0 coins, 1 diamonds: the currency the "not enough" popup offers. */
    public static int offerType;
    public static int coinsFlag;
    /** iconIds: the frame of sprite 4 showing each resource (0 coins, 1 diamonds, 2 food, 3 XP) on the level-up rewards. */
    public static int[] hValue, iconIds = {0, 1, 2, 3};
    /** Stored entries (record 3: savedItems, storedCounts). */
    public static int entryCount;
    // GameFlow screens
    /** openNurserySlots: the nursery's open slots (record 7); chosenNurserySlot: the slot acted on. */
    public static int openNurserySlots, chosenNurserySlot, selectedObjective, selectedQuest, pageIndex, dirtyFlagB, lastValue, flags5;
    public static String[] cardText = new String[1];
    public static String eText;
    /** speed: how fast the build panel and the quest list slide, in 1/256 pixels a second. */
    public static int xpBarX, xpBarWidth, shopEntry, scrollLimit, speed = 600 << 8, cursorX, cursorY;
    public static int[] xpBarBounds = new int[4];
    public static int levelUpTimer, hintTimer, dTimer, dialogResult, pendingChoice;
    public static int bonusElapsed, brElapsed, miniGameReward;
    public static Object bonusObjectA, bonusObjectB;
    public static byte pauseState;
    public static boolean pendingHint, pendingMiniGameReward, pendingRestore, timerRunning, hintActive, needsRefresh, redrawFlag;
    public static boolean selectionPending, skipCounter, canPlace, dragLocked, dirtyA, dirtyB, cFlag, gFlag, lFlag, hasBonusAlt;
    /** Debug panel gate; off in a release build. */
    public static boolean hasBonus;
    /** The purchase asked for: 1 or 2 the purchase screens for diamonds or coins (GameFlow); 0 diamonds or 1 coins with flag 16 (MenuController.setPendingState). */
    public static int pendingState;
    // the list menu (MenuController, layer 22)
    public static boolean menuActive, pendingPush, pendingPop, frozen, isSubMenu, horizontal, modeChanging, returnToMain;
    public static boolean exiting, extraScreenActive, extraScreenRequested, loadRecordsMode, slotsNeedReload, hasLockedSlot;
    public static boolean hasMoreGames, queuedAction, newGame, cameraReset, needsRebuild, promoShown, dirty;
    public static boolean allowBackPress = true;
    public static int currentMenu, firstVisibleItem, savedFirstVisible, visibleCount, menuCount, pendingAction, pendingSlot;
    public static int prevItemId = -1, nextItemId = -1, pendingSelection = -1;
    public static int baseX, baseY, centerX, centerY, stepX, stepY, gameStage, resetValue;
    /** Menu entries: command id and flags of each; rows of the visible slots on the menu layer. */
    public static int[] menuIds = new int[16], menuFlags = new int[16], visibleIds = new int[16];
    /** Label of each save slot. */
    public static int[] slotLevels = new int[3];
    public static Object bufferA, bufferB, bufferC, tempA, tempB, tempC, layoutCache, layoutData, imageA, imageB, spriteA, spriteB, spriteC;
    public static javax.microedition.media.Player player;
    /** Edges of the current clip. */
    public static int clipTop, clipRight = 480, clipBottom = 320;
    // MenuRenderer: touch list, level-up and quest panels
    /** hudButtonsShown: the HUD shows its quest and build buttons and the quest count. */
    public static boolean dragged, touchActive, longTouch, hudButtonsShown = true, hasPremium, savedFrozen;
    public static boolean[] extraFlags = new boolean[48];
    public static int cellSize, eventSource, mapBaseX, mapOffsetY, objectLevel;
    public static int pendingStep;
    public static int lockedIndex = -1, pendingMove = -1;

    /** The paid build: false here, so the shop's buy cells are hidden and currency is asked of the billing (PaySms), which answers unpaid. */
    public final boolean isPaidVersion() {
        return false;
    }

    /** Pays amount of type 0 coins, 2 food or else diamonds; false, and nothing paid, when short (with the "not enough" popup when showUi). */
    static boolean trySpend(int type, int amount, boolean showUi) {
        // The popup is shown before paying, for the same shortfall; type 1, and any type other
        // than 0 or 2, pays in diamonds.
        if (showUi && (type == 0 ? coins : type == 2 ? food : diamonds) < amount) {
            GameLogic.showNotEnoughMoney(type);
        }
        if (type == 0) {
            if (coins < amount) {
                return false;
            }
            coins -= amount;
        } else if (type == 2) {
            if (food < amount) {
                return false;
            }
            food -= amount;
        } else {
            if (diamonds < amount) {
                return false;
            }
            diamonds -= amount;
        }
        return true;
    }

    /** Adds amount of type 0 coins, 1 diamonds, 2 food or 3 XP. */
    static void addCurrency(int type, int amount, boolean show) {
        switch (type) {
        case 0:
            coins += amount;
            // Achievement 6 takes the coins held at once.
            GameFrame.recordProgress(6, coins);
            break;
        case 1:
            diamonds += amount;
            break;
        case 2:
            food += amount;
            break;
        case 3:
            xp += amount;
            break;
        }
        // The currencies are saved in record 4.
        dirtyFlags[4] = true;
    }

    /** Debug output. */
    static void logMessage(String s) {
        System.out.println(s);
    }

    // ---- sprites, animation sets, fonts ----
    /** The sprites of pack /1, by index (word 5 of a UI layer cell, the sprite of an object). */
    public static AnimationPlayer[] animations;
    /** The fonts of pack /2; the one text is drawn with, and the one before it. */
    public static AnimationPlayer mainFont, overlayFont, currentFont, previousFont;
    /** Screen 2: the pickups that fly to the counters (A to C), and the counters (D to F). */
    public static Camera pickupSprite0, pickupSprite1, pickupSprite2, counterSprite0, counterSprite1, counterSprite2;
    /** The tutorial pointer of TalentTreeUtil. */
    public static Camera tutorialPointer;
    /** A sprite whose image ScriptRunner.disposeRenderer drops; nothing in the code sets it. */
    public static AnimationPlayer renderer;

    /** The sprite in entry index of the open pack, with the palette; the two flags are image settings these sprites do not use. */
    static AnimationPlayer createPlayer(int index, int palette, boolean flag1, boolean flag2) {
        // The image is not built here; the first draw builds it.
        AnimationPlayer sprite = new AnimationPlayer(pack[index]);
        sprite.setPalette(palette);
        return sprite;
    }

    /** Loads the sprites of pack /1 into animations. */
    static void loadAnimations() {
        openPack("/1");
        // One sprite per pack entry, at the same index.
        animations = new AnimationPlayer[pack.length];
        for (int i = 0; i < pack.length; i++) {
            animations[i] = createPlayer(i, 0, false, false);
        }
        closePack();
    }

    /** Left, top, right, bottom of the frame the sprite shows, drawn at (x, y). */
    static int[] boundsOf(Camera sprite, int x, int y) {
        int[] rect = new int[4];
        // The frame is the Camera's place in its animation, mirrored by its orientation.
        sprite.sprite.getAnimationFrameRect(rect, sprite.animation, sprite.frame, x, y, sprite.orientation);
        return rect;
    }

    // ---- members used by GameObject ----

    /** Why the last kind-39 action could not start (1 to 4), read back by the action popup. */
    public static int lastError;
    /** Scratch of a part's frame: width, height, x, y, left, top; width -1 = no frame. */
    public static int[] frameRect = new int[6];
    /** Memory cards: cards face up, pairs matched, last pair differed, matched with no reward. */
    public static int flippedCount, matches, emptyMatches;
    public static boolean mismatch;
    /** Chest game: right animals found, the gem was found, the time its time bonuses added. */
    public static int chestsFound, bonusMaxLife;
    public static boolean gemCollected;
    /** An attack of a kind-39 unit is running. */
    public static boolean attackActive;
    /** Key bits (keyBit) of the direction keys, of both soft keys, and of the back (right soft) key. */
    public static int navKeys = 1 | 2 | 4 | 8, softKeys = 128 | 256, keyBack = 256;
    /** Memory cards: how many of the two picks are taken. */
    public static int selectedCount;
    /** GameObject.flushBounds redraws the tile layer under the areas objects left. */
    public static boolean useClip = true;
    /** The tile layer GameObject.drawBounds marks the held object's footprint on. */
    public static int collisionLayer;
    /** Kind-42 switches act and count only while this is 0; GameFrame progress too. */
    public static int tutorialState;
    /** The time a kind-42 switch starts with (stats[0]), and the reward its timer pays out. */
    public static int entranceWaitTime, entranceCoins;
    /** Floating texts of the mini-games: points won (chest bonus, card pair), life won. */
    public static String pointsBonusText, lifeBonusText;
    /** The map side turned to, and the tile step of each side (GameObject.isPathClear). */
    public static int direction;
    public static int[] directionDx = {0}, directionDy = {0};
    /** Half a tile: a wanderer's tile is the one under the middle of its own. */
    public static int tileOffsetX = 16;
    /** The condition sets of GameFrame.evaluateCondition that the kind-42 popup draws hints from. */
    public static int[] eventIds = {0, 1, 2, 3};
    /** A button of the object popup is pressed and not handled yet (0 none). */
    public static int pressedButton;

    /** Marks the footprint (tiles x, y, width w, height h) on the layer; the code does not show a mark that is read, so nothing is written. */
    static void markArea(int layer, int x, int y, int w, int h) {
    }

    // ---- members used by ScreenRouter ----
    /** The amount about to be given on the fund screen (layer 60), and its limit from the layout. */
    public static int pendingFundAmount;
    public static int fundAmountLimit;

    // ---- options, screens, placement and button polling ----
    /** Options commands 57 and 58 turn the music off and on, 55 and 56 the sounds; the item shows the other choice. */
    static void turnMusicOff() {
        SoundHelper.setSoundEnabled(1, false);
        MenuController.replaceItem(57, 58);
    }

    static void turnMusicOn() {
        SoundHelper.setSoundEnabled(1, true);
        MenuController.replaceItem(58, 57);
    }

    static void turnSoundsOff() {
        SoundHelper.setSoundEnabled(0, false);
        MenuController.replaceItem(55, 56);
    }

    static void turnSoundsOn() {
        SoundHelper.setSoundEnabled(0, true);
        MenuController.replaceItem(56, 55);
    }

    /** Closes the item that shows the given layer, if one does. */
    static void closeScreen(int layer) {
        int item = GameFlow.indexOfId(layer);
        // indexOfId gives -1 when no item shows the layer.
        if (item >= 0) {
            GameFlow.setItemActive(item, false, false);
        }
    }

    // The code shows nothing of what these do beyond their names and where they are called, so
    // they do nothing: a pause in play (GameLogic.setPaused), the confirm of the quest-complete
    // screen, the answers to actions 19 and 24, and the return from the promo screen.
    static void onPauseChange() {
    }

    /**
     * A screen change (MapController.setScreen) from the zoo puts back the object held for placing,
     * or gives it up if bought, as a slot's load does first (MenuController mode 7): the zoo that
     * comes next has objects of its own.
     */
    static void prepareScreenChange() {
        if (gameState == 4) {
            GameLogic.releaseCurrentObject();
        }
    }

    static void clearAll() {
    }

    static void restartRound() {
    }

    static void confirmTimer() {
    }

    static void clearHud() {
    }
    /** The object held for placement under the place and cancel buttons of item 47 (layer 6), or null. */
    public static GameObject dragObject;
    /** The unit last picked for a slot or a task (MenuRenderer, GameObject.setCurrent). */
    public static GameObject currentObject;
    /** The unit of the chosen slot of screen 12, that the answers to actions 0, 1 and 10 act on. */
    public static GameObject chosenNurseryAnimal;
    /** The 10 chests (kind 103) of the first mini-game that GameLogic's spawner fills; set up with the mini-game. */
    public static GameObject[] spawnSlots = new GameObject[10];

    /**
     * Holds obj for placement: it follows the pointer (GameObject.updateInput) under the buttons of
     * item 47 until GameFlow places it or GameLogic.releaseCurrentObject puts it back. Whether it
     * came out of storage is in its flags (0x4000), so the flag is not read. Mode 2 (setGameMode)
     * is the placing mode that GameObject tests; placing or putting back sets 1 again.
     */
    static void selectObject(GameObject obj, boolean fromStore) {
        dragObject = obj;
        obj.setSelected(true);
        MapController.setGameMode(2);
        GameFlow.setItemActive(47, true, true);
    }

    /**
     * The id (word 1) of the button (type 6 cell) of the layer drawn at (offX, offY) that the
     * pointer was released on, or -1; onlySlot, unless -1, is the one cell that may take it. Every
     * button is tried, so those the pointer is not on lose their pressed mark.
     */
    static int pollButton(int layer, int offX, int offY, int onlySlot) {
        int pressed = -1;
        for (int i = 0; i < cellData[layer].length; i++) {
            if (MapLayerUtils.getEntryType(layer, i) == 6 && (onlySlot == -1 || i == onlySlot)
                    && MapInputHandler.tryPressLayer(layer, i, offX, offY) && pressed == -1) {
                // The first button that takes the release gives the id; later ones are still
                // tried, for their pressed mark.
                pressed = cellData[layer][i][1];
            }
        }
        // A tap that no button took is -2: the screens close on it.
        if (pressed == -1 && ViewControl.isTapped(buttonC)) {
            pressed = -2;
        }
        return pressed;
    }

    // ---- nursery slots, tutorial pointer, collection lookups ----
    /** The units working in the three slots of screen 12 (TalentTreeUtil.assignSlot); a unit keeps its slot in stats[10]. */
    public static GameObject[] slots = new GameObject[3];
    /** The object the tutorial pointer points at, or null. */
    public static GameObject focus;

    /** The index-th place, in row order, of value item in the table of collection set: selRow and selCol, both -1 when there is none. */
    static void setSelection(int set, int item, int index) {
        int[][] table = GameFrame.getTable(set);
        selRow = selCol = -1;
        for (int row = 0; row < table.length; row++) {
            for (int col = 0; col < table[row].length; col++) {
                // index counts down on a match only: 0 picks the item's first place, 1 its second.
                if (table[row][col] == item && index-- == 0) {
                    selRow = row;
                    selCol = col;
                    return;
                }
            }
        }
    }

    /** How many objects of the type and id are stored (storedCounts of their stored entry), 0 when none is. */
    static int countStored(int type, int id) {
        int entry = GameFlow.findEntryIndex(type, id);
        // -1 is no stored entry.
        return entry == -1 ? 0 : storedCounts[entry];
    }

    /** Marks every place of a new kind-38 object in collection set 2; a row it completes is rewarded once. */
    static void applyItem(int item) {
        int index = 0;
        int row;
        do {
            // index grows each pass until no place is left, so every place of the item is visited;
            // places marked before are left alone.
            setSelection(2, item, index++);
            row = selRow;
            if (row != -1 && !spellTrees[row][selCol]) {
                spellTrees[row][selCol] = true;
                dirtyFlags[8] = true;
                // Completion is checked only when a place is newly marked, so a row already
                // complete is not rewarded again.
                if (GameFrame.isRowComplete(2, row)) {
                    ScriptRunner.dispatchEvent(22, 38, row, -1);
                    spellFlags[row] = true;
                    GameFrame.grantCollectionReward(2, row);
                }
            }
        } while (row != -1);
    }

    // ---- selected objects ----
    /** Memory cards: the two cards picked (selectedCount of them so far). */
    public static GameObject[] selectedObjects = new GameObject[2];
    /** The kind-101 marker the last tap on the map made (GameObject.updateEffects). */
    public static GameObject targetMarker;

    // ---- gameplay: the loading screen 1 and the zoo 4 ----
    /** The step the loading screen (screen 1) has reached: one step a frame. */
    static int loadingStep;

    /**
     * The gameplay screens, each frame: the menu closed over the title (Play) enters the zoo of the
     * current slot; screen 1 loads step by step and then enters overlayScreen; state 4 runs the zoo,
     * states 5 and 6 the mini-games.
     */
    static void updateGameplay() {
        // Play: the menu closed over the title with no push, screen change or achievements screen
        // pending.
        if (gameState == 0 && !menuActive && !pendingPush && !screenChangePending && !extraScreenActive) {
            MapController.setScreen(4, true, true);
        } else if (gameState == 1) {
            updateLoading();
        } else if (gameState == 4 && !menuActive && !extraScreenActive) {
            updateZoo();
        } else if ((gameState == 5 || gameState == 6) && !menuActive) {
            updateMiniGame();
        }
    }

    /** Screen 1: the layers and a tip (layer 59), then the zoo or a mini-game, then the zoo's HUD, and the music. */
    static void updateLoading() {
        // Post-increment: the first frame runs step 0, the next step 1, and the third enters the
        // screen and resets the count for the next load.
        switch (loadingStep++) {
        case 0:
            MapController.loadMenuLayers();
            // randomRange(0, 30): tips 0 to 29.
            GameLogic.showLoadingTip(randomRange(0, 30));
            break;
        case 1:
            if (overlayScreen == 4) {
                loadZoo();
            } else {
                loadMiniGame();
            }
            break;
        default:
            loadingStep = 0;
            gameState = overlayScreen;
            if (gameState != 4) {
                // A mini-game, with its music.
                GameLoader.playMusic(false);
                break;
            }
            // Back from a mini-game (GameFlow.runScreenAction 9 and 12): its reward in coins, kept
            // in miniGameReward over the zoo's load.
            if (pendingMiniGameReward) {
                pendingMiniGameReward = false;
                addCurrency(0, miniGameReward, true);
            }
            // The map is dragged, as the screens leave it when they close.
            ViewControl.setCameraMode(2);
            GameFlow.setItemActive(34, true, false);
            pendingZoo = true;
            GameLoader.playMusic(false);
        }
    }

    /**
     * Loads the zoo: the level tables of pack /5, the scripts, then the level of the slot (record 4)
     * with its map buffers and shop flags, and the objects saved in record 0; a new game has the
     * level's own (pack /5 entry 20).
     */
    static void loadZoo() {
        openPack("/5");
        mapData = (int[][]) loadObjectArray(0);
        mapWidths = (int[][]) loadObjectArray(1);
        levelData = (int[][]) loadObjectArray(2);
        levelInfo = (int[][]) loadObjectArray(3);
        int[][] levels = (int[][]) loadObjectArray(4);
        levelOffsets = levels[0];
        tileCounts = levels[1];
        levelSizes = levels[2];
        statValues = levels[3];
        // The entrance's coins (GameObject kind 42): the time between two collections, the amount.
        entranceWaitTime = statValues[0];
        entranceCoins = statValues[1];
        packSizes = levels[4];
        firstRewardKind = (short[]) loadResource(5);
        firstRewardValue = (short[]) loadResource(6);
        firstRewardAmount = (short[]) loadResource(7);
        secondRewardKind = (short[]) loadResource(8);
        secondRewardValue = (short[]) loadResource(9);
        secondRewardAmount = (short[]) loadResource(10);
        // The zoo's objects (the entrance) and its paths, entries 20 and 21.
        int[][] levelObjects = (int[][]) loadObjectArray(20);
        int[][] paths = (int[][]) loadObjectArray(21);
        // The pack's entries are kept past closePack for the level's map picture below.
        byte[][] levelTiles = pack;
        closePack();
        // The land levels, whose map pictures GameLoader.loadLevel keeps per level.
        mapCount = tileCounts.length;
        int side = levelData[currentLevel][1];
        // Every per-cell buffer holds side * side cells of the current level.
        cellValues = new byte[side * side];
        cellEdges = new int[side * side];
        cellDone = new byte[side * side];
        tileLayer0 = new byte[side * side];
        tileLayer1 = new byte[side * side];
        tileLayer2 = new byte[side * side];
        tileLayer3 = new byte[side * side];
        // The objects' kind tables of pack /6 (kinds 38, 39, 40, 41 and 101), the five shop tabs
        // and the prices of the land and bonus entries.
        openPack("/6");
        GameObject.costTable = (int[][]) loadObjectArray(0);
        GameObject.unitTable = (int[][]) loadObjectArray(1);
        GameObject.attackTable = (int[][]) loadObjectArray(2);
        GameObject.distanceTable = (int[][]) loadObjectArray(3);
        GameObject.soundTable = (int[][]) loadObjectArray(4);
        cellEntries = new int[][][] {(int[][]) loadObjectArray(5), (int[][]) loadObjectArray(6), (int[][]) loadObjectArray(7),
                (int[][]) loadObjectArray(8), (int[][]) loadObjectArray(9)};
        levelPrices = (int[][]) loadObjectArray(10);
        bonusPrices = (int[][]) loadObjectArray(11);
        closePack();
        // The tutorial pointer, with the cursor sprite of the objects (GameObject.initLayer).
        tutorialPointer = new Camera(animations[12], 0, 0);
        TalentTreeUtil.resetFloatingText();
        // The quests as a new zoo has them: none running, the tables compiled afresh (a saved zoo's
        // progress is read over them below).
        compiled = false;
        activeCount = waitCount = 0;
        ScriptRunner.compileScripts();
        // The quests' prices in diamonds for completing an objective at once (pack /10 entry 1).
        openPack("/10");
        // Only the entry's first row is read.
        scriptValues = ((int[][]) loadObjectArray(1))[0];
        fundTimeline = (int[][]) loadObjectArray(2);
        closePack();
        // A new game, or a slot without record 4, starts a new zoo.
        boolean saved = !newGame && GameLoader.readRecord(4) != null;
        if (saved) {
            GameLogic.loadProgress();
            byte[] quests = GameLoader.readRecord(2);
            if (quests != null) {
                loadQuests(quests);
            }
        } else {
            // A new zoo: a new game's level, coins and diamonds, no food, XP or fund given yet.
            levelIndex = fundGiven = fundRowsDone = elapsedTime = 0;
            // The objects' timers run; visitors come once the tutorial lets them (script command 172).
            tickFlags = 1;
            coins = 500;
            diamonds = 5;
            food = xp = levelStartXp = 0;
        }
        loadAchievements();
        newGame = false;
        // The nursery's open slots (record 7), one in a new zoo.
        byte[] nursery = saved ? GameLoader.readRecord(7) : null;
        openNurserySlots = nursery != null ? nursery[0] : 1;
        // A new zoo starts on land level 0.
        int level = saved ? savedLandLevel : 0;
        // The view opens on the middle of the level's usable land (the top corner of the map's
        // diamond, mapWidths tiles a side), where GameLoader.loadLevel puts the camera.
        originX = mapData[0][2] + mapData[0][1] * tileWidth / 2 - screenWidth / 2;
        // With 32x16 tiles: the map's x plus 16 per tile of its side, less 240 to centre on the
        // 480-wide screen.
        originY = mapData[0][3] + mapWidths[0][level] * tileHeight / 2 - screenHeight / 2;
        GameLoader.loadLevel(0, level);
        // The level's map picture: a tile layer of frames of the level's map sprite, entries 11 to
        // 13 (3 a level) of pack /5: its columns and rows, the frame and the draw flags of each tile.
        Camera.drawTile(0, levelTiles[11 + 3 * level], levelTiles[12 + 3 * level], levelTiles[13 + 3 * level],
                MapInputHandler.getLayerByIndex(level), true, 16, 1, 1);
        Camera.drawSprite(0, tileCounts[level], 0, 0, 0, 0);
        GameLoader.setCurrentMap(0);
        // The paths that visitors walk (value 0: a path of variant 0, as a placed path sets it).
        for (int i = 0; i < paths.length; i++) {
            // The pack's paths first; a saved zoo's record 1, read next, sets every cell again.
            ScriptRunner.setCellValue(paths[i][0], paths[i][1], (byte) 0);
        }
        // The paths the player placed, as GameLoader saved them (record 1): column by column.
        byte[] cells = saved ? GameLoader.readRecord(1) : null;
        for (int i = 0, pos = 0; cells != null && i < side; i++) {
            for (int j = 0; j < side; j++) {
                // Column by column: consecutive bytes are one column's rows, at cell col + side *
                // row.
                cellValues[i + side * j] = cells[pos++];
            }
        }
        ScriptRunner.computeCellEdges();
        MapController.initCellFlags();
        // The shop's flags, row by row, as GameFlow.saveShopFlags saved them (record 5).
        byte[] flags = saved ? GameLoader.readRecord(5) : null;
        for (int i = 0, pos = 0; flags != null && i < cellFlags.length; i++) {
            for (int j = 0; j < cellFlags[i].length; j++, pos += 2) {
                // Two bytes a flag.
                cellFlags[i][j] = readShort(flags, pos);
            }
        }
        // The stored objects as GameLoader saved them (record 3): per slot a length byte (-1 for
        // none) and the object's bytes, then a flag byte per slot and the bonus; a new zoo has none.
        byte[] stored = saved ? GameLoader.readRecord(3) : null;
        // entryCount counts the filled slots.
        entryCount = 0;
        for (int i = 0, pos = 0; i < savedItems.length; i++) {
            savedItems[i] = null;
            storedCounts[i] = 0;
            // The length is a signed byte: -1 marks an empty slot, so an object holds at most 127
            // bytes.
            int length = stored != null ? stored[pos++] : -1;
            if (length != -1) {
                System.arraycopy(stored, pos, savedItems[i] = new byte[length], 0, length);
                pos += length;
                entryCount++;
            }
            // After the last slot come the 100 count bytes, then the bonus as a short.
            if (stored != null && i == savedItems.length - 1) {
                System.arraycopy(stored, pos, storedCounts, 0, storedCounts.length);
                bonus = readShort(stored, pos + storedCounts.length);
            }
        }
        GameObject.initLayer(0);
        MapController.disposeObjects();
        byte[] units = saved ? GameLoader.readRecord(0) : null;
        // The object count is at 0 and the objects start at 2; each advances pos by its own record
        // size.
        for (int i = 0, pos = 2; units != null && i < readShort(units, 0); i++) {
            pos += GameObject.objects[GameObject.createFromBytes(units, pos)].getRecordSize();
        }
        // A new zoo has the level's own objects; a saved one keeps them in record 0.
        if (units == null) {
            loadObjects(levelObjects);
        }
        // The placed objects take their tiles again (GameObject.placeOnMap's marks).
        GameObject.applyPendingActions();
        if (saved) {
            // The objects' timers run on by the time since the save (record 4 ends with its time).
            GameObject.advanceBy(System.currentTimeMillis() - saveTime);
        }
    }

    /**
     * The quests' progress as GameLoader writes it (record 2): every value of scriptStates, then
     * of scriptData, over the tables compileScripts built, then timerValues, timerLimits, hp, mp,
     * exp, gold, stars, keys (shorts) and debugMode (a byte), read back as written. The quests
     * that were running run on.
     */
    static void loadQuests(byte[] data) {
        int pos = 0;
        // The order must be the writer's: each table's size comes from compileScripts, not from
        // the record.
        for (int i = 0; i < scriptCount; i++) {
            for (int j = 0; j < scriptStates[i].length; j++, pos += 2) {
                scriptStates[i][j] = readShort(data, pos);
            }
        }
        for (int i = 0; i < scriptCount; i++) {
            for (int k = 0; k < scriptData[i].length; k++) {
                for (int l = 0; l < scriptData[i][k].length; l++, pos += 2) {
                    scriptData[i][k][l] = readShort(data, pos);
                }
            }
        }
        for (int i = 0; i < timerValues.length; i++, pos += 2) {
            timerValues[i] = readShort(data, pos);
        }
        for (int i = 0; i < timerLimits.length; i++, pos += 2) {
            timerLimits[i] = readShort(data, pos);
        }
        hp = readShort(data, pos);
        mp = readShort(data, pos + 2);
        exp = readShort(data, pos + 4);
        gold = readShort(data, pos + 6);
        stars = readShort(data, pos + 8);
        keys = readShort(data, pos + 10);
        // Only the byte 1 reads true.
        debugMode = data[pos + 12] == 1;
        // The record has no list of the running quests: they are the active ones (state [2]), listed
        // as activateScript lists them.
        for (int i = 0; i < scriptCount; i++) {
            if (scriptStates[i][2] == 1) {
                activeScripts[activeCount++] = i;
            }
        }
        // The tables are kept from here on, as once the first quest has started
        // (ScriptRunner.activateScript): a recompile would start the objectives again.
        compiled = true;
    }

    /**
     * The slot's achievements as GameFrame.saveAchievements writes them (record 6: achievedMask, distinctVariantCount,
     * animalsFoundTotal, pairsFoundTotal, counterD, counterG, then collectedValues, an int each) and its
     * collections' flags as GameLoader writes them (record 8: per set 0, 1, 2 the flags of its
     * rows, then of the rows done, a byte each); a slot with none, a new zoo, has none earned.
     */
    static void loadAchievements() {
        byte[] data = GameLoader.readRecord(6);
        int[] values = new int[6 + collectedValues.length];
        // A missing record reads all zero: nothing earned. Four bytes a value.
        for (int i = 0; data != null && i < values.length; i++) {
            values[i] = readInt(data, 4 * i);
        }
        achievedMask = values[0];
        // counterD and counterG are only written: the code does not say what they count.
        distinctVariantCount = values[1];
        animalsFoundTotal = values[2];
        pairsFoundTotal = values[3];
        counterD = values[4];
        counterG = values[5];
        System.arraycopy(values, 6, collectedValues, 0, collectedValues.length);
        data = GameLoader.readRecord(8);
        // The sets in the order loadCollections gave them: 0 learned, 1 collected, 2 spell.
        boolean[][][] rows = {learnedTrees, collectedTrees, spellTrees};
        boolean[][] done = {learnedFlags, collectedFlags, spellFlags};
        // pos runs on across the sets: set 0's rows, then its done flags, then set 1's, then set
        // 2's.
        for (int set = 0, pos = 0; set < 3; set++) {
            for (int i = 0; i < rows[set].length; i++) {
                for (int j = 0; j < rows[set][i].length; j++) {
                    rows[set][i][j] = data != null && data[pos++] == 1;
                }
            }
            for (int i = 0; i < done[set].length; i++) {
                done[set][i] = data != null && data[pos++] == 1;
            }
        }
    }

    /**
     * Builds a level's objects from its records (GameObject.createFromShorts), a row of ints a
     * record: [0] kind, [2] x, [3] y, [4] variant, [5] flags (kind 41 also [6]).
     */
    static void loadObjects(int[][] records) {
        for (int i = 0; i < records.length; i++) {
            short[] record = new short[records[i].length];
            for (int j = 0; j < record.length; j++) {
                // Each int is cut to a short.
                record[j] = (short) records[i][j];
            }
            GameObject.createFromShorts(record);
        }
    }

    /**
     * State 4, one frame of the zoo under its GUI items: they take the input first, then the
     * camera, the objects, the scripts and the floating texts move on, and the map's view.
     */
    static void updateZoo() {
        // The collections book takes the whole frame while it is open.
        if (collectionsOpen || itemActive[32]) {
            updateCollections();
            return;
        }
        if (itemActive[25]) {
            // A service building's action 9 opens item 25, which has no layer: a mini-game, the two
            // in turn, entered through the loading screen once the zoo is saved (GameLogic.saveZoo)
            // for the way back to load it again.
            GameFlow.setItemActive(25, false, false);
            GameLogic.saveZoo();
            GameLogic.switchScreen(miniGame);
            // 11 - 5 = 6 and 11 - 6 = 5: the two mini-games take turns.
            miniGame = 11 - miniGame;
            return;
        }
        GameFlow.dispatchInput();
        GameFlow.updateOpenItems();
        GameFlow.updateTimer();
        GameLogic.updatePause();
        GameLogic.updateCameraScroll();
        // The map's input waits while a screen of the stack (a message, a quest's end) is up: its
        // press would grab the object held for placing, and the screen's close takes the release.
        if (!GameFlow.hasQueuedScreens()) {
            GameObject.updateEffects();
        }
        // The shop and the nursery run the objects on their own frame (their event 2).
        if (!itemActive[26] && !itemActive[31]) {
            GameObject.runTimer(true);
        }
        GameObject.refresh();
        ScriptRunner.runActiveScripts();
        // The phases of GameLogic.update are the mini-game's; the zoo's mode 1 and 2 are placing.
        TalentTreeUtil.updateFloatingText();
        MapInputHandler.updateTimers();
        enterLand();
        // The view of the map's tile layer follows the camera, then the objects in view are drawn
        // into it again.
        needsCameraUpdate = true;
        MapInputHandler.updateCamera();
        TalentTreeUtil.updatePointer();
        GameLoader.refresh();
    }

    /** Draws the loading screen (its tip) or the zoo: the map, the objects and their overlays, the GUI items. */
    static void paintGameplay() {
        if (gameState == 1) {
            // The tip and its number, without the page buttons of the help screen.
            MapLayerUtils.drawCell(59, 7, 0, 0);
            MapLayerUtils.drawCell(59, 5, 0, 0);
        } else if (gameState == 4) {
            TalentTreeUtil.drawBackground(graphics);
            GameObject.processVisibleUnits();
            // The object held for placing, which the draw list skips, with its footprint cursor.
            if (gameMode == 2 && dragObject != null) {
                dragObject.drawEntity();
            }
            GameObject.applyVisibility();
            GameFlow.drawOpenItems();
            drawFloatingTexts();
            GameFrame.drawCollectionBook();
        } else if (gameState == 5 || gameState == 6) {
            // A mini-game: its screen (layer 24 with the target, or 34 with the score and time), the
            // board's pieces (event 9), the first game's score and time (layer 27), the modals.
            MapLayerUtils.drawLayer(gameState == 5 ? 24 : 34, 0, 0);
            GameObject.refreshAll();
            if (gameState == 5) {
                MapLayerUtils.drawLayer(27, 0, 0);
            }
            GameFlow.drawOpenItems();
            drawFloatingTexts();
        }
    }

    /** The floating texts of TalentTreeUtil.addFloatingText (screen positions in 24.8 fixed point), once their delay is out. */
    static void drawFloatingTexts() {
        for (int i = 0; i < 10; i++) {
            if (floatTimers[i] > 0 && floatDelays[i] <= 0 && currentFont != null) {
                // >> 8 turns 24.8 into pixels: 2560 is 10.
                currentFont.drawString(graphics, floatTexts[i], floatPosX[i] >> 8, floatPosY[i] >> 8, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    // ---- land expansion, collections ----
    /**
     * The collections book, over the zoo while it is open: a service building's action 4 opens
     * item 32, which has no layer of its own; the book is GameFrame.drawCollectionBook's layer 26 with a
     * cell of layer 29 per collection and the back button of layer 62, shown while collectionsOpen is
     * set. Its back button (MenuController.handleBack) brings the menu, which closes it. A drag
     * along it turns the collections, side by side: firstShownCollection is the one nearest the book's left edge
     * (up to drawCollectionGrid's lastIndex); its title counts the collections complete (collectionsComplete) of all
     * (collectionTotal).
     */
    static void updateCollections() {
        if (!collectionsOpen) {
            GameFlow.setItemActive(32, false, false);
            GameFrame.layoutCollectionGrid();
            collectionsOpen = true;
        }
        // A held pointer scrolls by the motion the frame loop hands on, more than 10 pixels at a
        // time.
        if (ViewControl.isHeld(buttonA)) {
            scrollPane.scroll(touchDeltaX, touchDeltaY);
        }
        // The last collection is kept from scrolling past the left edge.
        if (scrollPane.getCellX(lastIndex) < 0) {
            scrollPane.scroll(-scrollPane.getCellX(lastIndex), 0);
        }
        // The cell width is the distance between the first two cells.
        int width = scrollPane.getCellX(1) - scrollPane.getCellX(0);
        // Half a cell is added so the nearest cell wins: cells 100 apart with cell 0 at -260 give
        // (50 + 260) / 100 = 3, the cell at x 40.
        firstShownCollection = Math.min((width / 2 - scrollPane.getCellX(0)) / width, lastIndex);
        // Counted afresh each frame over the three sets.
        collectionTotal = collectionsComplete = 0;
        for (int set = 0; set < 3; set++) {
            boolean[] done = set == 0 ? learnedFlags : set == 1 ? collectedFlags : spellFlags;
            for (int i = 0; i < done.length; i++) {
                collectionTotal++;
                collectionsComplete += done[i] ? 1 : 0;
            }
        }
        MenuController.handleBack();
        // The menu coming up (pendingPush) closes the book.
        collectionsOpen = !pendingPush;
    }

    /**
     * After a land purchase (MapController.buyEntry: levelEntryMode 1, the land level
     * nextLevel loaded): the new level's map picture, from pack /5 as loadZoo draws it.
     */
    static void enterLand() {
        if (levelEntryMode == 1) {
            levelEntryMode = 0;
            openPack("/5");
            Camera.drawTile(0, pack[11 + 3 * nextLevel], pack[12 + 3 * nextLevel], pack[13 + 3 * nextLevel],
                    MapInputHandler.getLayerByIndex(nextLevel), true, 16, 1, 1);
            closePack();
            Camera.drawSprite(0, tileCounts[nextLevel], 0, 0, 0, 0);
        }
    }

    // ---- the mini-games: 5 the right animal, 6 the pairs ----
    /** The mini-game item 25 starts next. */
    static int miniGame = 5;
    /** The pairs dealt in state 6. */
    static int pairCount;

    /**
     * Loads the mini-game overlayScreen: its layers, which the zoo's pack leaves out, and from pack
     * /8 (three entries a game) its tuning (spawnRates: [0] its time), the animals it shows
     * (spawnChoices) and its board, rows laid out as level records ([0] kind, [2] x, [3] y; a card's
     * face in [4] and [5], GameObject.setCardFace), in GameObject's list 1 or 2 while the zoo's stays
     * in list 0, made by GameObject.createFromInts (the level-record constructor, createFromShorts,
     * builds kinds 38 to 42 only). The pieces swap places at random; then the intro, whose answer
     * (action 8 or 11) runs the 3 s start.
     */
    static void loadMiniGame() {
        // Screen 5 is game 0 (pack /8 entries 0 to 2), screen 6 game 1 (entries 3 to 5).
        int game = overlayScreen - 5;
        openPack("/9");
        int[] layers = {24, 27, 28, 34};
        for (int i = 0; i < layers.length; i++) {
            MapLayerUtils.loadLayer(layers[i]);
        }
        closePack();
        openPack("/8");
        // Only the entry's first row is read.
        spawnRates = ((int[][]) loadObjectArray(3 * game))[0];
        spawnChoices = ((int[][]) loadObjectArray(3 * game + 1))[0];
        int[][] board = (int[][]) loadObjectArray(3 * game + 2);
        closePack();
        // The floating texts of a points bonus and of a time bonus (in seconds).
        pointsBonusText = SoundHelper.replaceHashWithInt(getText(1407, 0), spawnRates[2]);
        // spawnRates[1] is in ms and shown in seconds: 5000 gives 5.
        lifeBonusText = SoundHelper.replaceHashWithInt(getText(1408, 0), spawnRates[1] / 1000);
        GameFlow.closeAll(false);
        GameObject.initLayer(1 + game);
        for (int i = 0; i < board.length; i++) {
            // Each piece swaps its x, y with a random one, possibly itself; kinds and card faces
            // stay in board order.
            int[] a = board[i], b = board[randomRange(0, board.length)];
            int x = a[2], y = a[3];
            a[2] = b[2];
            a[3] = b[3];
            b[2] = x;
            b[3] = y;
        }
        for (int i = 0; i < board.length; i++) {
            GameObject piece = GameObject.objects[GameObject.createFromInts(board[i][0], 0, 0, board[i][2], board[i][3])];
            if (game == 0) {
                // spawnSlots has 10 places for the first game's pieces.
                spawnSlots[i] = piece;
            } else {
                piece.setCardFace(board[i][4], board[i][5]);
            }
        }
        // An odd piece left over makes no pair.
        pairCount = board.length / 2;
        MapController.setGameMode(0);
        score = bonusScore = boostTimer = spawnTimer = matches = emptyMatches = selectedCount = flippedCount = 0;
        mismatch = false;
        timeRemaining = spawnRates[0];
        // Intro text 1400 or 1401, with answer action 8 or 11.
        GameFlow.openScreen(0, getText(1400 + game, 0), 8 + 3 * game, true);
    }

    /**
     * States 5 and 6, a frame of a mini-game: its modals (the intro, the result) take the input
     * first, then a tap reaches the board's pieces (event 3), which move on (event 4); the phases
     * (MapController.setGameMode) are GameLogic.update's in state 5 and updatePairs' in state 6;
     * then the score and time, until the result.
     */
    static void updateMiniGame() {
        GameFlow.dispatchInput();
        GameFlow.updateOpenItems();
        GameFlow.updateTimer();
        GameObject.sendHeldKeyEvent();
        GameObject.runTimer(false);
        if (gameState == 5) {
            GameLogic.update();
            // In mode 5, the result, the score is no longer updated.
            if (gameMode != 5) {
                GameLogic.updateScoreDisplay();
            }
        } else {
            updatePairs();
            if (gameMode != 5) {
                GameLogic.updateTimeDisplay();
            }
        }
    }

    /**
     * State 6, the pairs' phases, numbered as GameLogic.update's and read so by the cards: 1 the 3 s
     * start; 2 play, where two cards that differ are turned back (GameObject.turnFaceDown) until the
     * time runs out or every pair is found (GameLogic.setPlaying); 4, after 4 s, the rank and reward
     * as GameLogic.update gives them, and the result, whose answer (action 12) goes back to the zoo.
     */
    static void updatePairs() {
        TalentTreeUtil.updateFloatingText();
        // phaseTimer counts down by the milliseconds of each frame.
        if (gameMode == 1 && (phaseTimer -= frameDelta) <= 0) {
            MapController.setGameMode(2);
        } else if (gameMode == 2) {
            if (mismatch) {
                mismatch = false;
                selectedObjects[0].turnFaceDown();
                selectedObjects[1].turnFaceDown();
            }
            GameLogic.updateTimers();
            // Every pair found, with or without a reward, ends play.
            if (matches + emptyMatches == pairCount) {
                GameLogic.setPlaying(false);
            }
        } else if (gameMode == 4 && (phaseTimer -= frameDelta) <= 0) {
            // The thresholds spawnRates[13] to [15] fall in order: a score at or above [13] is
            // rank 0, one below [15] rank 3.
            rank = score >= spawnRates[13] ? 0 : score >= spawnRates[14] ? 1 : score >= spawnRates[15] ? 2 : 3;
            // The reward is spawnRates[16] for rank 0, up to [19] for rank 3.
            bonusScore += spawnRates[16 + rank];
            GameFlow.openScreen(5, null, 12, true);
            MapController.setGameMode(5);
        }
    }
}
