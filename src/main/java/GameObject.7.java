import javax.microedition.lcdui.Graphics;

/**
 * A placeable map object. It has a queued state machine, optional sprite parts, and per-kind
 * stats. It finds others through the static instances array.
 */
final class GameObject {
    public int kind;
    public byte variant;
    public int flags;
    public int tileX;
    public int tileY;
    public int posX;
    public int posY;
    public int width = 1;
    private int height = 1;
    private Camera[] s_parts = null;
    private int[] s_partTypes = null;
    private boolean[] s_partEnable = null;
    private int[] s_partVar = null;
    private int spriteIndex;
    private int frame;
    private int lastEventId;
    private int timerRemaining;
    private int timerDuration;
    private int lastTile;
    private int lastLine;
    public int result;
    int[] stats;
    private static int baseX;
    private static int baseY;
    private static int dragOffsetX;
    private static int dragOffsetY;
    private int pendingDamage;
    private boolean selected = false;
    private int behavior = 2;
    private static int sharedCounter;
    private static int sharedLimit;
    private static int[] bufferX = new int[30];
    private static int[] bufferY = new int[30];
    private int linkedIndex = -1;
    public static GameObject[] instances;
    private static int capacity = -1;
    private static int instanceCount;
    private static GameObject activeHead = null;
    private int lastScreenY = -1;
    private static int[] hitBox = new int[4];
    public static int[][] costTable;
    public static int[][] unitTable;
    /**
     * Rows are indexed by a spawned child's variant. spawnChild takes as level the last index
     * whose threshold the child's stats[0] reaches. Only row 1 has more than one step.
     */
    private static int[][] levelThresholds = {{0}, {0, 100, 300, 800}, {0}};
    private static int fallLimit = -60;
    public static int[][] attackTable;
    public static int[][] animTable;
    public static int[][] soundTable;
    private int previousState = -1;
    public int currentState = 0;
    private int nextState = -1;
    private boolean stateLocked = false;
    private boolean stateChangePending = false;
    private boolean enterPending = true;
    private int groupTag;
    private static Camera cursorSprite;
    private int savedBehavior = 2;
    private static int frameCounter;
    static int[] randomSlots = new int[2];
    private int[] localOffsets;
    private AnimationPlayer animator;
    static GameObject current = null;
    static GameObject lastUnit = null;
    static GameObject pendingUnit = null;
    static int lastSelection = -1;

    /**
     * previousState is cleared first so the following applyState skips the exit event 1 and only
     * fires enter event 0. If stateLocked is set, queueState refuses and state 0 is not queued.
     */
    private void resetState(boolean apply) {
        previousState = -1;
        nextState = -1;
        queueState(0);
        if (apply) {
            applyState();
        }
    }

    // Returns the already queued state while locked, otherwise queues the new one and returns -1.
    private int queueState(int value) {
        int newState = value;
        GameObject self = this;
        if (stateLocked) {
            return self.nextState;
        }
        self.nextState = newState;
        self.stateChangePending = true;
        self.stateLocked = false;
        return -1;
    }

    /**
     * The exit event 1 is handled before currentState changes, so its handler still sees the old
     * state. Event 0 fires once per transition, and also on the first call, because enterPending
     * starts true.
     */
    private void applyState() {
        if (stateChangePending) {
            if (previousState != -1) {
                handleEvent(1);
            }
            stateChangePending = false;
            enterPending = true;
            previousState = currentState;
            currentState = nextState;
            nextState = -1;
            stateLocked = false;
        }
        if (enterPending) {
            enterPending = false;
            handleEvent(0);
        }
    }

    final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * A part type of -1 marks an empty slot, and refreshParts skips it. updatePart needs the
     * slot's Camera to already exist; setPart creates a new one.
     */
    private void allocParts(int count) {
        s_parts = new Camera[count];
        s_partTypes = new int[count];
        s_partEnable = new boolean[count];
        s_partVar = new int[count];
        for (int i = 0; i < count; i++) {
            s_parts[i] = null;
            s_partTypes[i] = -1;
            s_partEnable[i] = false;
            s_partVar[i] = 0;
        }
    }

    private void setPart(int index, int spriteId, boolean active, int extraValue) {
        s_parts[index] = new Camera(GameState.sprites[spriteId], 0, 0);
        s_partTypes[index] = spriteId;
        s_partEnable[index] = active;
        s_partVar[index] = 0;
    }

    private void updatePart(int index, int spriteId, boolean active, int extraValue) {
        s_parts[index].setSprite(GameState.sprites[spriteId]);
        s_partTypes[index] = spriteId;
        s_partEnable[index] = active;
        s_partVar[index] = 0;
    }

    /**
     * The current animation is read before setSprite, so the same animation restarts on the new
     * sprite. Since s_partEnable is forced true, play always receives -1 here.
     */
    public final void refreshParts() {
        if (s_parts == null) {
            return;
        }
        for (int index = 0; index < s_parts.length; index++) {
            if (s_partTypes[index] != -1) {
                Camera part;
                int savedAnimation = (part = s_parts[index]).animation;
                s_parts[index].setSprite(GameState.sprites[s_partTypes[index]]);
                Camera part1 = s_parts[index];
                int value = s_partVar[index];
                Camera part2 = part1;
                part1.frameOffset = value;
                s_partEnable[index] = true;
                s_parts[index].play(savedAnimation, s_partEnable[index] ? -1 : 1);
            }
        }
    }

    /**
     * Flag 0x80 marks the object as held for placement, and 0x100 as being dragged. baseX and
     * baseY are static, so only the origin of the last selected object is kept for restoreSaved.
     */
    public final void setSelected(boolean select) {
        if (select) {
            flags |= 0x80;
            flags &= ~0x100;
            baseX = tileX;
            baseY = tileY;
            savedBehavior = behavior;
            setState(2);
            return;
        }
        flags &= ~0x80;
        setState(savedBehavior);
        int two = 2;
        GameState.cursorMode = 2;
    }

    public final void restoreSaved() {
        placeAt(baseX, baseY);
    }

    public final void drawEntity() {
        int w;
        // Cursor animation index: (min(7, width-1) * 2), plus 14 when the spot is blocked, plus 1
        // while dragging. For width 3, blocked and dragging, that gives 4 + 14 + 1 = 19.
        int index = Math.min(7, (w = width) - 1) << 1;
        drawBounds();
        boolean hasPath;
        if (!(hasPath = isPathClear())) {
            index += 14;
        }
        if ((flags & 0x100) != 0) {
            index++;
        }
        // The frame and frame time are saved and reapplied after setAnimation, so switching rows
        // keeps the cursor's animation phase.
        int savedTime = cursorSprite.frameTime;
        Camera cursorRef;
        int savedFrame = (cursorRef = cursorSprite).frame;
        cursorSprite.setAnimation(index, -1, false);
        cursorSprite.setFrame(savedFrame);
        cursorSprite.update(savedTime);
        Camera cursor = cursorSprite;
        int x;
        int screenX = (x = posX) - GameState.cameraX;
        int y;
        int screenY = (y = posY + GameState.drawOffsetY) - GameState.cameraY;
        int screenXCopy = screenX;
        Camera cursorCopy = cursor;
        cursor.x = screenXCopy;
        cursorCopy.y = screenY;
        cursorSprite.update(GameState.frameDelta);
        Camera cursorRef2;
        (cursorRef2 = cursorSprite).draw();
        if (kind == 38) {
            int ex;
            int fy;
            GameState.sprites[12].drawFrame(GameState.graphics, 28 + (width - 1), (ex = posX) - GameState.cameraX, (fy = posY) - GameState.cameraY, 0, 0, 0);
        }
        if (GameState.needsRedraw) {
            GameState.needsRedraw = false;
        }
        handleEvent(9);
    }

    /**
     * Only acts while flag 0x80 is set. A tap moves the object to the tap point, while a press
     * inside it starts a drag. The grab offset is stored so the object does not jump under the
     * pointer.
     */
    public final void updateInput() {
        if ((flags & 0x80) != 0) {
            if ((flags & 0x100) == 0) {
                if (GameState.pointerTapped(500)) {
                    int two = 2;
                    GameState.cursorMode = 2;
                    int targetX;
                    posX = targetX = GameState.cameraX + GameState.pressX;
                    int targetY;
                    posY = targetY = GameState.cameraY + GameState.pressY;
                    // The x position is shifted by 16*width - 8. For width 2 and a tap at world x
                    // 200, posX becomes 176.
                    posX -= 16 * width;
                    posX += 8;
                } else if ((GameState.pointerState & GameState.pressedMask) != 0 && containsPoint(GameState.pressX, GameState.pressY)) {
                    GameState.log(" --- Point In Base -- ");
                    flags |= 0x100;
                    int one = 1;
                    GameState.cursorMode = 1;
                    int grabX;
                    dragOffsetX = (grabX = GameState.cameraX + GameState.pressX) - posX;
                    int grabY;
                    dragOffsetY = (grabY = GameState.cameraY + GameState.pressY) - posY;
                }
                updateScreenPos();
                GameState.scrollTo(randomSlots[0], randomSlots[1], 8);
            } else {
                updateScreenPos();
                int centerX;
                int deltaX = (centerX = randomSlots[0]) - GameState.cameraX - ViewConfig.gridHalfWidth;
                int centerY;
                int deltaY = (centerY = randomSlots[1]) - GameState.cameraY - ViewConfig.gridHalfHeight;
                // While dragging, the view only scrolls once the stored point is 750 or more
                // horizontally, or 430 or more vertically, from the view centre.
                if (Math.abs(deltaX) >= 750 || Math.abs(deltaY) >= 430) {
                    GameState.scrollTo(randomSlots[0], randomSlots[1], 8);
                }
                if ((GameState.pointerState & GameState.releasedMask) != 0) {
                    int two = 2;
                    GameState.cursorMode = 2;
                    flags &= ~0x100;
                    int dropX;
                    posX = (dropX = GameState.cameraX + GameState.releaseX) - dragOffsetX;
                    int dropY;
                    posY = (dropY = GameState.cameraY + GameState.releaseY) - dragOffsetY;
                } else {
                    int moveX;
                    posX = (moveX = GameState.cameraX + GameState.dragX) - dragOffsetX;
                    int moveY;
                    posY = (moveY = GameState.cameraY + GameState.dragY) - dragOffsetY;
                }
            }
            // pixelToTile writes GameState.tileCursorX/Y. The cursor is then clamped to the map's
            // bounds and the object is placed a second time at the clamped tile.
            GameLoader.pixelToTile(posX, posY);
            placeAt(GameState.tileCursorX, GameState.tileCursorY);
            int lo = GameState.mapBounds[GameState.currentMap][0];
            int hi = GameState.mapHeights[GameState.currentMap][lo];
            int range = GameState.mapBounds[GameState.currentMap][1] - hi;
            if (GameState.tileCursorX < range) {
                GameState.tileCursorX = range;
            }
            // The right edge stays below mapBounds[map][1]. For a bound of 20, width 3 and cursor
            // 18, the cursor becomes 17.
            if (GameState.tileCursorX + width >= GameState.mapBounds[GameState.currentMap][1]) {
                GameState.tileCursorX = GameState.mapBounds[GameState.currentMap][1] - width;
            }
            if (GameState.tileCursorY < 0) {
                GameState.tileCursorY = 0;
            }
            if (GameState.tileCursorY + height >= hi) {
                GameState.tileCursorY = hi - height;
            }
            placeAt(GameState.tileCursorX, GameState.tileCursorY);
        }
    }

    /**
     * Layer 0 of the footprint is set to 2, and layer 1 to the kind as a byte. Flags 0x4000 and
     * 0x200 are cleared after use, so their effects happen once even when applyPendingActions
     * repeats this.
     */
    public final void applyAction() {
        drawBox(2);
        MapController.fillTiles(tileX, tileY, width, height, 1, (byte) kind);
        if ((flags & 0x4000) != 0) {
            int kindValue = kind;
            byte variantValue = variant;
            int kindCopy = kindValue;
            int entry;
            // Removing an entry whose count reaches 0 shifts later items left and nulls the last
            // slot, so the inventory stays packed. The flag is cleared even when no entry is
            // found.
            if ((entry = GameFlow.findEntryIndex(kindValue, variantValue)) != -1) {
                GameState.inventoryCounts[entry]--;
                if (GameState.inventoryCounts[entry] <= 0) {
                    for (int i2 = entry; i2 < GameState.inventorySize - 1; i2++) {
                        GameState.inventoryItems[i2] = GameState.inventoryItems[i2 + 1];
                        GameState.inventoryCounts[i2] = GameState.inventoryCounts[i2 + 1];
                    }
                    GameState.inventoryItems[GameState.inventorySize - 1] = null;
                    GameState.inventoryCounts[GameState.inventorySize - 1] = 0;
                    GameState.inventorySize--;
                }
                GameState.dirtyFlags[3] = true;
                GameState.dirtyFlags[0] = true;
            }
            flags &= ~0x4000;
        }
        if ((flags & 0x200) != 0) {
            int minValue = getMinValue(kind, variant);
            int range = getRange(kind, variant);
            int minCopy = minValue;
            GameState.grantReward(minValue, range, false);
            flags &= ~0x200;
            // Each spawnChild call passes a different column of the kind's own table as the
            // child's starting stats[0].
            if (kind == 40) {
                loadFrames();
            } else if (kind == 41) {
                loadStats();
            }
            ScriptRunner.dispatchEvent(1, kind, variant, -1);
            GameFrame.notifyBuilt(kind, variant);
            if (kind == 39) {
                spawnChild(this, 0, unitTable[variant][23]);
            } else if (kind == 40) {
                spawnChild(this, 0, attackTable[variant][10]);
            } else if (kind == 41) {
                spawnChild(this, 0, animTable[variant][13]);
            } else if (kind == 38) {
                spawnChild(this, 0, costTable[variant][9]);
            }
        }
        if (kind == 101) {
            ScriptRunner.setCellValue(tileX, tileY, variant);
            ScriptRunner.computeCellEdges();
            GameState.dirtyFlags[1] = true;
            GameObject self = this;
            // Setting selected here makes nextMatch skip this object from now on.
            selected = true;
        }
    }

    /**
     * Undoes applyAction's tile marks by writing 0 to both layers.
     */
    public final void finishAction() {
        drawBox(0);
        MapController.fillTiles(tileX, tileY, width, height, 1, (byte) 0);
        accumulateBounds();
    }

    private void drawBox(int mode) {
        int tileXValue = tileX;
        int tileYValue = tileY;
        int widthValue = width;
        int heightValue = height;
        byte value = (byte) mode;
        int heightCopy = heightValue;
        int widthCopy = widthValue;
        int tileYCopy = tileYValue;
        int tileXCopy = tileXValue;
        MapController.fillTiles(tileXCopy, tileYCopy, widthCopy, heightCopy, 0, value);
    }

    public final boolean isPathClear() {
        // The map-bounds test uses the origin offset by the direction tables (dx subtracted, dy
        // added) and checks all four footprint corners. The occupancy test then covers the current
        // footprint and rejects any cell holding 1 or 2.
        int x = tileX - GameState.directionDx[GameState.direction];
        int y = tileY + GameState.directionDy[GameState.direction];
        int w = width;
        int h = height;
        int wCopy = w;
        int yCopy = y;
        int xCopy = x;
        if ((GameLoader.isInsideMap(x, yCopy) && GameLoader.isInsideMap(xCopy + wCopy - 1, yCopy) && GameLoader.isInsideMap(xCopy, yCopy + h - 1) && GameLoader.isInsideMap(xCopy + wCopy - 1, yCopy + h - 1) ? 1
                : 0) != 0) {
            int tx = tileX;
            int ty = tileY;
            int w1 = width;
            int h1 = height;
            int wc = w1;
            int yc = ty;
            if ((!MapController.containsTile(tx, yc, wc, h1, 2) && !MapController.containsTile(tx, yc, wc, h1, 1) ? 1 : 0) != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isTapped() {
        boolean tapped = false;
        if (GameState.pointerTapped(500) && containsPoint(GameState.releaseX, GameState.releaseY)) {
            tapped = true;
        }
        return tapped;
    }

    private boolean isInRangeOfTarget(int index) {
        boolean inRange = false;
        int value = -1;
        // A value of -1 means there is no target slot. Kind 38 and any kind not listed never hit a
        // part when localOffsets is null.
        if (localOffsets == null) {
            switch (kind) {
                case 38:
                    value = -1;
                    break;
                case 39:
                    value = stats[5];
                    break;
                case 40:
                    value = stats[2];
                    break;
                case 41:
                    value = stats[2];
                    break;
                default:
                    break;
            }
        } else {
            GameObject self = this;
            value = localOffsets[2];
        }
        int missing = value == -1 ? 1 : 0;
        Camera part;
        if (GameState.pointerTapped(500) && missing == 0 && (part = s_parts[index]) != null) {
            inRange = tryHitPart(part);
        }
        return inRange;
    }

    private boolean tryHitPart(Camera part) {
        int x = part.x;
        int y = part.y;
        int xCopy = x;
        Camera part1 = part;
        GameObject self = this;
        boolean hit = false;
        if (GameState.pointerTapped(500)) {
            Camera part2 = part1;
            // hitBox is a shared static buffer, so the result must be used before any other caller
            // refills it.
            part1.sprite.fillBounds(hitBox, 0, xCopy, y, 0);
            int touchX;
            int touchY;
            if (isPointInRect(hitBox, touchX = GameState.releaseX, touchY = GameState.releaseY)) {
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Creates a kind 100 object at the owner's offset point. Its variant is taken from the kind
     * argument, which must index levelThresholds (0 to 2). stats[7] and stats[8] keep the owner's
     * kind and variant.
     */
    static void spawnChild(GameObject owner, int kind, int value) {
        owner.loadOffsets();
        int x = owner.posX + owner.lastTile;
        int y = owner.posY + owner.lastLine;
        int xCopy = x;
        int valueCopy = value;
        int kindCopy = kind;
        int index = createFromInts(100, kindCopy, 0, xCopy, y);
        GameObject child = instances[index];
        GameObject childCopy = child;
        int valueCopy2 = valueCopy;
        int kindCopy2 = kindCopy;
        GameObject child3 = child;
        child.variant = (byte) kindCopy2;
        child3.stats[0] = valueCopy2;
        int[] childStats = child3.stats;
        byte childVariant = child3.variant;
        int hp = child3.stats[0];
        byte levelVariant = childVariant;
        int level = 0;
        int[] thresholds = levelThresholds[levelVariant];
        // With thresholds {0, 100, 300, 800}, hp 350 gives level 2 and hp 900 gives level 3. A
        // negative hp gives level 0.
        for (int i = 0; i < thresholds.length && hp >= thresholds[i]; i++) {
            level = i;
        }
        childStats[6] = level;
        if (child3.s_parts[0] == null) {
            child3.setPart(0, 25 + child3.variant, true, 0);
        } else {
            child3.s_parts[0].setSprite(GameState.sprites[25 + child3.variant]);
        }
        // Each level uses its own animation index, level * 4. For example, level 2 plays animation
        // 8.
        child3.s_parts[0].play(child3.stats[6] << 2, 1);
        child3.s_parts[0].setMode(0);
        child3.flags |= 0x800;
        GameObject childCopy2 = childCopy;
        int ownerKind = owner.kind;
        byte ownerVariant = owner.variant;
        int kindInner = ownerKind;
        GameObject child5 = childCopy;
        childCopy.stats[7] = kindInner;
        child5.stats[8] = ownerVariant;
    }

    private void loadOffsets() {
        switch (kind) {
            case 38:
                lastTile = stats[0];
                lastLine = stats[1];
                break;
            case 39:
                lastTile = stats[28];
                lastLine = stats[29];
                break;
            case 40:
                lastTile = stats[0];
                lastLine = stats[1];
                break;
            case 41:
                lastTile = stats[0];
                lastLine = stats[1];
                break;
            // Any other kind needs localOffsets to be set.
            default:
                GameObject self = this;
                lastTile = localOffsets[0];
                GameObject self1 = this;
                lastLine = localOffsets[1];
                break;
        }
    }

    private void setTimer(int animOffset, int duration) {
        lastEventId = animOffset;
        this.timerDuration = duration;
        timerRemaining = duration;
    }

    private void tickTimer() {
        if (timerRemaining > 0) {
            // pendingDamage speeds up the countdown. It is cleared on every tick, even when no
            // timer runs.
            timerRemaining -= GameState.frameDelta + pendingDamage;
            if (timerRemaining <= 0) {
                timerRemaining = 0;
            }
        }
        GameObject self = this;
        pendingDamage = 0;
    }

    private void drawHealthBar() {
        AnimationPlayer bar = GameState.sprites[29];
        loadOffsets();
        int anchorX;
        int barX = (anchorX = posX + lastTile) - GameState.cameraX;
        int anchorY;
        int barY = (anchorY = posY + lastLine + GameState.drawOffsetY) - GameState.cameraY;
        readBounds(bar, 1, 0, 0, GameState.boundsBuffer);
        int innerWidth;
        // The filled width grows as the timer runs down. For an inner width of 40, 30 remaining
        // out of 120, it is 40 - 10 = 30. timerDuration must be non-zero.
        int fillWidth = (innerWidth = GameState.boundsBuffer[2] - GameState.boundsBuffer[0]) - innerWidth * timerRemaining / timerDuration;
        int boxHeight = GameState.boundsBuffer[3] - GameState.boundsBuffer[1];
        MapController.swapLayers();
        Graphics screen = GameState.graphics;
        int topY = barY + 5;
        int leftX = barX;
        Graphics graphics = screen;
        AnimationPlayer bar1 = bar;
        bar.drawFrame(graphics, 0, barX, topY, 0, 0, 0);
        int fillX = barX + GameState.boundsBuffer[0];
        int clipHeight = GameState.screenHeight;
        Graphics clipGraphics;
        // The clip limits frame 1 to the filled part of the bar. The clip is then reset to the
        // full screen before the remaining draws.
        GameState.setClip(clipGraphics = GameState.graphics, fillX, 0, fillWidth, clipHeight, true);
        Graphics fillGraphics = GameState.graphics;
        AnimationPlayer bar2 = bar;
        bar.drawFrame(fillGraphics, 1, leftX, topY, 0, 0, 0);
        int fullWidth = GameState.screenWidth;
        int fullHeight = GameState.screenHeight;
        Graphics resetGraphics;
        GameState.setClip(resetGraphics = GameState.graphics, 0, 0, fullWidth, fullHeight, true);
        Graphics endGraphics = GameState.graphics;
        int restX = barX + GameState.boundsBuffer[0] + fillWidth;
        Graphics graphics1 = endGraphics;
        AnimationPlayer bar3 = bar;
        bar.drawFrame(graphics1, 2, restX, barY, 0, 0, 0);
        // The font colour is saved and restored so the label colour does not leak into later text.
        int savedColor = GameState.font.getColor();
        GameState.font.setColor(MapController.resolveString(0));
        GameState.font.drawString(GameState.graphics, GameState.getText(227 + lastEventId, 0), barX, barY - boxHeight - 1, 33);
        GameState.font.setColor(MapController.resolveString(savedColor));
    }

    /**
     * Returns -1 for kinds without a table, and getMinValue does the same. Each table keeps the
     * value in a different column.
     */
    static final int getRange(int kind, int variant) {
        switch (kind) {
            case 38:
                return costTable[variant][3];
            case 39:
                return unitTable[variant][3];
            case 40:
                return attackTable[variant][4];
            case 41:
                return animTable[variant][5];
            case 101:
                return soundTable[variant][2];
            default:
                return -1;
        }
    }

    static final int getMinValue(int kind, int variant) {
        switch (kind) {
            case 38:
                return costTable[variant][4];
            case 39:
                return unitTable[variant][4];
            case 40:
                return attackTable[variant][5];
            case 41:
                return animTable[variant][6];
            case 101:
                return soundTable[variant][3];
            default:
                return -1;
        }
    }

    /**
     * The footprint is checked against mapBounds[0][1] on both axes. It returns 0 when it fits and
     * -1 otherwise.
     */
    public static int findFreeSpot(int x, int y, int w, int h) {
        for (int attempt = 0; attempt < 1; attempt++) {
            GameState.screenToTile(0, x, y);
            if (GameState.tileCursorX >= 0 && GameState.tileCursorX + w - 1 < GameState.mapBounds[0][1] && GameState.tileCursorY >= 0 && GameState.tileCursorY + h - 1 < GameState.mapBounds[0][1]) {
                return 0;
            }
        }
        return -1;
    }

    static GameObject firstOfType(int type) {
        return findActor(type, -1);
    }

    static GameObject findActor(int type, int variant) {
        int map = GameState.currentMap;
        int variantCopy = variant;
        int typeCopy = type;
        return findFirstMatch(type, variantCopy, map, -1);
    }

    static GameObject findActorInCell(int type, int variant, int result) {
        return findFirstMatch(type, variant, result, -1);
    }

    /**
     * This resets the shared cursor frameCounter. findActorByType and findActorByStat do not reset
     * it, so repeated calls step through the later matches.
     */
    private static GameObject findFirstMatch(int type, int variant, int result, int state) {
        frameCounter = 0;
        return nextMatch(type, variant, result, state);
    }

    /**
     * The map index is matched against each object's result field. -1 is passed as the variant.
     */
    static GameObject findActorByType(int type) {
        int variant = -1;
        int typeCopy = type;
        int map = GameState.currentMap;
        int state = -1;
        int typeCopy2 = type;
        return nextMatch(type, state, map, -1);
    }

    static GameObject findActorByStat(int type, int variant, int result) {
        return nextMatch(type, variant, result, -1);
    }

    // A negative criterion matches any value; the search continues from frameCounter.
    private static GameObject nextMatch(int type, int variant, int result, int state) {
        while (frameCounter < instances.length) {
            GameObject candidate;
            if ((candidate = instances[frameCounter]) != null) {
                GameObject candidate1 = candidate;
                // Selected objects and GameState.heldObject are never returned.
                if (!candidate.selected && candidate != GameState.heldObject && (type < 0 || candidate.kind == type) && (variant < 0 || candidate.variant == variant)
                        && (result < 0 || candidate.result == result) && (state < 0 || candidate.groupTag == state)) {
                    // The cursor moves past the match so the next call resumes after it. Nested
                    // searches share this cursor.
                    frameCounter++;
                    return candidate;
                }
            }
            frameCounter++;
        }
        return null;
    }

    private static void readBounds(AnimationPlayer bar, int part, int offsetX, int offsetY, int[] bounds) {
        int height = bar.frameHeight(1);
        int width = bar.frameWidth(1);
        int left = bar.frameLeft(1);
        int top = bar.frameTop(1);
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = bounds[0] + width;
        bounds[3] = bounds[1] + height;
    }

    public final int getSpriteIndex() {
        switch (kind) {
            case 38:
                return 18;
            case 39:
                return 61;
            case 40:
                return 35;
            case 41:
                return 34;
            case 42:
                return 18;
            case 101:
                return 18;
            default:
                return 0;
        }
    }

    public static boolean isFlyingType(int type) {
        if (type != 41 && type != 38 && type != 101) {
            return false;
        }
        return true;
    }

    /**
     * frameDelta is always subtracted. pendingDamage is only subtracted, and then cleared, when
     * reduce is true.
     */
    private void applyDamage(int index, boolean reduce) {
        stats[index] -= GameState.frameDelta;
        if (reduce) {
            stats[index] -= pendingDamage;
            GameObject self = this;
            pendingDamage = 0;
        }
    }

    private boolean isStatZero(int index) {
        if (stats[index] <= 0) {
            return true;
        }
        return false;
    }

    private void setStat(int index, int value) {
        stats[index] = value;
    }

    private int chooseAction() {
        int action = 0;
        // Input runs before the canAct check, so a drag continues even while actions are blocked.
        // A hit on part 0 takes precedence (2) over a tap on the body (1).
        updateInput();
        if (false == canAct()) {
            return 0;
        }
        if (isInRangeOfTarget(0)) {
            action = 2;
        } else if (isTapped()) {
            action = 1;
        }
        return action;
    }

    /**
     * Only applies when result is 0. It needs localOffsets and s_parts[0] to be set.
     */
    private void setTargetSlot(int value) {
        if (result == 0) {
            localOffsets[2] = value;
            Camera part;
            (part = s_parts[0]).play(value, -1);
        }
    }

    private void drawSprite() {
        int frameValue = this.frame;
        AnimationPlayer sprite = GameState.sprites[spriteIndex];
        Graphics graphics = GameState.graphics;
        int x;
        int screenX = (x = posX) - GameState.cameraX;
        int y;
        int screenY = (y = posY + GameState.drawOffsetY) - GameState.cameraY;
        sprite.drawFrame(graphics, frameValue, screenX, screenY, 0, 0, 0);
    }

    private void drawSpriteStatic() {
        Camera.drawStatic(0, GameState.sprites[spriteIndex], frame, posX, posY, 0);
    }

    private void drawFirstPart() {
        Camera part;
        if ((part = s_parts[0]) != null) {
            // A negative animation is not drawn. While paused the part is still drawn, but its
            // animation does not advance.
            if (part.animation >= 0) {
                int partX;
                int screenX = (partX = posX + localOffsets[0]) - GameState.cameraX;
                int partY;
                int screenY = (partY = posY + localOffsets[1]) - GameState.cameraY;
                part.x = screenX;
                part.y = screenY;
                if (!GameState.paused) {
                    part.update(GameState.frameDelta);
                }
                part.draw();
            }
        }
    }

    // Nothing is held and either no script runs or this object has the focus.
    private boolean canAct() {
        if (GameState.heldObject == null && (!ScriptRunner.isRunning() || GameState.focusObject == this)) {
            return true;
        }
        return false;
    }

    /**
     * Only objects on the current map with flag 0x2000 are processed. This flag is not cleared
     * here, so the tile marks are rewritten on each call.
     */
    public static void applyPendingActions() {
        for (int index = 0; index < instances.length; index++) {
            GameObject obj;
            if (instances[index] != null && instances[index].result == GameState.currentMap && (((obj = instances[index]).flags & 0x2000) != 0 ? 1 : 0) != 0) {
                instances[index].applyAction();
            }
        }
    }
}
