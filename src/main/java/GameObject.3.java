final class GameObject {
    public int kind;
    public byte variant;
    public int flags;
    public int posX, posY;
    public int tileX, tileY;
    private byte activeFlag;
    private int auxValue;

    public int width = 1;
    private int height = 1;
    private Camera[] sprites;
    private int[] counts;
    private boolean[] activeFlags;
    private int[] costValues;
    private int spriteIndex;
    private int frame;
    private int moveCounter;
    public int result;
    int[] stats;
    private static int[] tileBuffer = new int[20];
    private int pendingDamage;

    private boolean selected = false;
    private int behavior = 2;
    private int[] pathPoints = new int[4];
    private boolean active = true;
    private int paletteIndex = -1;
    private int state;

    public int state2 = 0;
    private static boolean paused = false;

    public static GameObject[] instances;
    private static GameObject[][] instancesByType = new GameObject[3][];
    private static int activeIndex = -1;

    private static GameObject activeUnit = null;
    private static GameObject activeHead = null;
    private GameObject nextActive = null;
    private GameObject next = null;

    public static int[][] costTable;
    public static int[][] unitTable;
    private static int defaultDelay = 1500;
    private static Camera sharedSprite;
    static GameObject focusedObject = null;

    /**
     * Keeps a doubly linked draw list ordered by posY. Following next from activeUnit, posY falls,
     * and activeHead holds the smallest posY. Flag 0x20 marks membership, so inserting the same
     * object again is ignored.
     */
    private static void insertSorted(GameObject unit) {
        if ((unit.flags & 0x20) != 0) return;
        unit.flags |= 0x20;
        unit.next = null;
        unit.nextActive = null;
        // The position is read only once, here. If posY changes later, the object must be removed
        // and reinserted to keep the order.
        unit.lastScreenY = unit.posY;

        if (activeUnit == null) {
            activeUnit = unit;
            activeHead = unit;
            return;
        }

        GameObject current = null;
        if (isSortedBefore(unit, activeUnit)) {
            // unit sorts first: insert at head
            activeUnit.nextActive = unit;
            unit.next = activeUnit;
            activeUnit = unit;
            return;
        }

        // adjust insertion point
        current = activeUnit.next;
        if (current != null) {
        	for (; current != null; current = current.next) {
                if (isSortedBefore(unit, current)) {
                    // insert into sorted list
                    unit.nextActive = current.nextActive;
                    unit.next = current;
                    current.nextActive.next = unit; // prev's next
                    current.nextActive = unit;      // next's prev
                    break;
                }
            }
        }

        // if reached the end (current is null after loop or outer if branch)
        if (current == null) {
            activeHead.next = unit;
            unit.nextActive = activeHead;
            activeHead = unit;
        }
    }

    /**
     * Flag 0x20 is cleared first so insertSorted accepts the object again. A lone object resets
     * the ends only if it really is activeUnit, and an unlinked object changes nothing else.
     */
    private static void removeSorted(GameObject unit) {
        unit.flags &= ~0x20;
        if (unit.nextActive == null && unit.next == null) {
            if (activeUnit == unit) { activeUnit = null; activeHead = null; }
            return;
        }
        if (unit.nextActive == null) {
            // unit is the head
            activeUnit = unit.next;
            unit.next.nextActive = null;
        } else if (unit.next == null) {
            activeHead = unit.nextActive;
            unit.nextActive.next = null;
        } else {
            unit.nextActive.next = unit.next;
            unit.next.nextActive = unit.nextActive;
        }
        unit.next = null;
        unit.nextActive = null;
    }

    private static int[] pathBuffer = new int[30];
    private static int[] rectTop = new int[30];
    private static int[] counters = new int[30];
    private static int[] costQueue = new int[30];
    private static int[] bounds = new int[4];
    private static int[] clipRect = new int[4];
    private static int lastSpawnTime;
    static int[] randomSlots = new int[2];

    static void processVisibleUnits() {
        lastSpawnTime = 0;
        // The walk starts at activeHead and follows nextActive, so objects are visited in rising
        // posY order.
        GameObject current = activeHead;
        while (current != null) {
            // In game mode 2 the selected unit is skipped.
            if (GameState.gameMode == 2 && current == GameState.selectedUnit) { current = current.nextActive; continue; }

            // Behavior 0 objects skip culling, and only active kind 39 ones get event 12.
            if (current.behavior == 0) {
                if (current.kind == 39 && current.active) { current.handleEvent(12); }
                current = current.nextActive;
                continue;
            }


            if (current.spriteIndex != -1 && current.active) {
                int f2 = GameState.viewTop;
                GameState.animations[current.spriteIndex].getBounds(clipRect, current.frame,
                    current.posX - GameState.cameraX, current.posY + f2 - GameState.cameraY, 0);
                int oWidth = clipRect[2] - clipRect[0];
                int oHeight = clipRect[3] - clipRect[1];
                if (MenuController.intersectsScreen(clipRect[0], clipRect[1], oWidth, oHeight)) {
                    if (current.behavior == 2) {
                        current.handleEvent(9);
                        if (current.pathPoints != null) current.addRect(current.pathPoints);
                    } else if (current.behavior == 1) {
                        boolean needRefresh = false;
                        // Entries below lastSpawnTime in pathBuffer, rectTop, counters and
                        // costQueue give the left, top, right and bottom of one rectangle. Right
                        // and bottom are inclusive, hence the +1 in width and height. Only
                        // rectangles that reach the area below viewTop are tested.
                        for (int i2 = 0; i2 < lastSpawnTime; i2++) {
                            if (pathBuffer[i2] <= GameState.screenWidth && rectTop[i2] <= GameState.screenHeight &&
                                counters[i2] >= 0 && costQueue[i2] >= GameState.viewTop) {
                                bounds[0] = pathBuffer[i2];
                                bounds[1] = rectTop[i2];
                                bounds[2] = counters[i2];
                                bounds[3] = costQueue[i2];
                                if (GameState.rectsOverlap(bounds, clipRect)) {
                                    needRefresh = true;
                                    GameState.invalidateRect(GameState.graphics, pathBuffer[i2], rectTop[i2],
                                        counters[i2] - pathBuffer[i2] + 1, costQueue[i2] - rectTop[i2] + 1, true);
                                    // This runs once per overlapping rectangle, so an object can
                                    // get event 9 several times in one pass.
                                    current.handleEvent(9);
                                }
                            }
                        }
                        // Any overlap also invalidates the whole area below viewTop.
                        if (needRefresh) GameState.invalidateRect(GameState.graphics, 0, GameState.viewTop, GameState.screenWidth, GameState.screenHeight - GameState.viewTop, true);
                        current.handleEvent(12);
                    }
                }
            }
            current = current.nextActive;
        }
    }

    /**
     * Empties the draw list and rebuilds it from instances with only the objects whose result
     * equals tag. Null slots are skipped.
     */
    static void removeByTag(int tag) {
        while (activeUnit != null) removeSorted(activeUnit);
        for (int v = 0; v < instances.length; v++) {
            GameObject o = instances[v];
            if (o != null && o.result == tag) insertSorted(o);
        }
    }

    private static boolean isSortedBefore(GameObject first, GameObject second) {
        return first.posY > second.posY;
    }

    private static boolean isFirstListSlot() {
        return activeIndex == 0;
    }

    /**
     * The first pass sizes the buffer: two bytes for the count plus getSpriteIndex() bytes for
     * each non-null type-0 object. This includes objects the second pass leaves out, so the buffer
     * can end with unused bytes.
     */
    public static byte[] serializeUnits(int mode) {
        int totalSlots = 0;
        short count = 0;
        GameLoader.waitForLock();
        for (int objIdx = 0; objIdx < instancesByType[0].length; objIdx++) {
            if (instancesByType[0][objIdx] != null) {
                totalSlots += instancesByType[0][objIdx].getSpriteIndex();
            }
        }

        byte[] data = GameState.allocBuffer(2 + totalSlots, false);
        int writeOffset = 2;

        for (int objIdx = 0; objIdx < instancesByType[0].length; objIdx++) {
            if (instancesByType[0][objIdx] != null && !instancesByType[0][objIdx].selected) {
                boolean skip = (instancesByType[0][objIdx].kind != 101);
                if (skip) {
                    byte[] packet = instancesByType[0][objIdx].buildPacket(data, writeOffset);
                    // The offset advances only when buildPacket returns non-null, so a skipped
                    // object leaves no gap.
                    if (packet != null) {
                        count++;
                        writeOffset += instancesByType[0][objIdx].getSpriteIndex();
                    }
                }
            }
        }

        GameState.writeShort(data, 0, count);
        GameState.saveDirty = false;
        return data;
    }

    public final void drawBounds() {
        GameState.markArea(GameState.collisionLayer, tileX, tileY, width, height);
    }

    public final void updateScreenPos() {
        // This is the centre of the object's span: width << 5 >> 1 equals width * 16. For example,
        // width 3 puts the point 48 to the right of posX.
        randomSlots[0] = posX + (width << 5 >> 1);
        randomSlots[1] = posY;
    }

    private int layoutMode = 2;
    private static int frameCounter;
    private int lastCommand = -1;
    private int maxHp;
    private int hp;
    private AnimationPlayer animator;
    private int barDrawX;
    private int effectTimer = -1;
    private int barWorldX;
    private int lastScreenY = -1;
    private int armorValue;

    private static boolean isPointInRect(int[] rect, int x, int y) {
        // The bounds are inclusive on all four sides.
        return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
    }

    private boolean containsPoint(int x, int y) {
        return MapLayerUtils.isPointInQuad(tileX, tileY, width, height, x, y);
    }

    private void checkPause(boolean allowResume) {
        // A running game is paused. A paused one resumes only if allowResume is set and no
        // blocking script runs. The UI refreshes either way.
        if (paused) {
            if (!ScriptRunner.hasBlockingScript() && allowResume) {
                resumeAll();
            }
        } else {
            pause(0);
        }
        UiState.refresh();
    }

    // Kind 38 objects add their bonus to every kind 39/40 object overlapping their enlarged area.
    public static void applyAuraBonuses() {
        // Bonuses are rebuilt from zero on every call. Kind 39 keeps its bonus in stats[18], kind
        // 40 in stats[7].
        int kindId = 39;
        GameObject unit = findFirstOfKind(39, -1);
        while (unit != null) {
            if (kindId == 39) {
                unit.stats[18] = 0;
            } else {
                unit.stats[7] = 0;
            }
            if ((unit = findNextOfKind(kindId)) == null && kindId == 39) {
                kindId = 40;
                unit = findFirstOfKind(40, -1);
            }
        }
        for (GameObject source = findFirstOfKind(38, -1); source != null; source = findNextOfKind(38)) {
            // frameCounter is put back to the value it had when this source was reached, before
            // findNextOfKind(38) runs after the inner walk.
            int savedCounter = frameCounter;
            int left = source.tileX - 1;
            int top = source.tileY - 1;
            int areaWidth = source.width + 2;
            int areaHeight = source.height + 2;
            int bonus = costTable[source.variant][10];
            int targetKind = 39;
            GameObject target = findFirstOfKind(39, -1);
            while (target != null) {
                // The target and the source area grown by one tile on each side are treated as
                // half-open rectangles. Example: a 2x2 source at tile (5,5) covers x 4..7, so a
                // target at tileX 7 gets the bonus and one at tileX 8 does not. Bonuses from
                // several sources add up.
                if (target.tileX < left + areaWidth && target.tileY < top + areaHeight
                        && target.tileX + target.width > left && target.tileY + target.height > top) {
                    if (targetKind == 39) {
                        target.stats[18] += bonus;
                    } else {
                        target.stats[7] += bonus;
                    }
                }
                if ((target = findNextOfKind(targetKind)) == null && targetKind == 39) {
                    targetKind = 40;
                    target = findFirstOfKind(40, -1);
                }
            }
            frameCounter = savedCounter;
        }
    }

    private void initFromType(boolean collisionOnly) {
        if (variant < 2) {
            setState(0);
        } else {
            setState(1);
        }
        width = costTable[variant][7];
        height = costTable[variant][8];
        spriteIndex = 42;
        // Example: a costTable[variant][1] of 2 selects frame 5.
        frame = 1 + costTable[variant][1] * 2;

            result = findFreeSpot(posX, posY, width, height);
            GameState.placeObject(result, posX, posY);
            setTile(result, GameState.foundTileX, GameState.foundTileY);
            MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, 0, 0, 0, true);
            stats[0] = tileBuffer[0];
            stats[1] = tileBuffer[1];
            insertSorted(this);
            if (!collisionOnly) {
                flags |= 0x2000;
                if (result != 0) {
                    // When collisionOnly is false, this overrides the state chosen by setState
                    // above.
                    state = 11;
                } else {
                    state = 0;
                }
            }
    }

    private void drawSprite() {
        // Animations in GameState.animations are shared, so the previous palette is put back after
        // painting.
        int layer = GameState.animations[spriteIndex].getPalette();
        GameState.animations[spriteIndex].setPalette(paletteIndex);
        GameState.animations[spriteIndex].paint(GameState.graphics, frame,
            posX - GameState.cameraX, posY + GameState.viewTop - GameState.cameraY, 0, 0, 0);

        if (frame == 3) {
            GameState.animations[42].paint(GameState.graphics, 16,
                posX - GameState.cameraX, posY + GameState.viewTop - GameState.cameraY, 0, 0, 0);
        }

        GameState.animations[spriteIndex].setPalette(layer);
    }

    private void drawOverlays() {
        if (sprites[4] != null) {
            sprites[4].x = posX + stats[28] - GameState.cameraX;
            sprites[4].y = posY + stats[29] - GameState.cameraY;
        }
        if (state2 == 1) {
            drawHealthBar();
        } else if (stats[5] != -1) {
            sprites[4].draw();
        }
        if (effectTimer > 0) {
            // frac falls from 100 at 3000 to 0 as the timer runs out; for example, 1500 left gives
            // an offset of 50. The frame in which the timer reaches 0 still paints once.
            effectTimer -= GameState.deltaTime;
            if (effectTimer <= 0) effectTimer = 0;
            int frac = 100 * effectTimer / 3000;
            if (animator != null && animator.frameCount() > 0) {
                animator.paint(GameState.graphics, barDrawX,
                    barWorldX - GameState.cameraX,
                    armorValue - GameState.cameraY + frac, 0, 0, 0);
            }
        }
    }

    private void updateSlotTargets() {
        // Offset pairs from stats[20] onward are used only by non-null parts. refreshSlots nulls
        // every part after the last filled one, so the pairs stay aligned with the parts.
        int slot = 20;
        for (int i = 0; i < 4; i++) {
            if (sprites[i] != null) {
                int x = posX + stats[slot];
                int y = posY + stats[slot + 1];
                sprites[i].x = x - GameState.cameraX;
                sprites[i].y = y - GameState.cameraY + GameState.viewTop;
                slot += 2;
                boolean boundBox = false;

                // A -1 in frameRect[0] means the part has no current frame and is not drawn.
                GameState.frameRect[0] = -1;
                AnimationPlayer anim = sprites[i].animation;
                int frameIdx = sprites[i].currentFrame();
                if (anim != null && frameIdx > -1) {
                    GameState.frameRect[0] = anim.frameWidth(frameIdx);
                    GameState.frameRect[1] = anim.frameHeight(frameIdx);
                    GameState.frameRect[2] = sprites[i].x;
                    GameState.frameRect[3] = sprites[i].y;
                    GameState.frameRect[4] = anim.frameOffsetX(frameIdx);
                    GameState.frameRect[5] = anim.frameOffsetY(frameIdx);
                }
                if (GameState.frameRect[0] > -1 && MenuController.intersectsScreen(
                        GameState.frameRect[2] + GameState.frameRect[4], GameState.frameRect[3] + GameState.frameRect[5],
                        GameState.frameRect[0], GameState.frameRect[1])) {
                    boundBox = true;
                }
                if (boundBox) {
                    sprites[i].draw();
                    pathPoints = GameState.boundsOf(sprites[i], sprites[i].x, sprites[i].y);
                    addRect(pathPoints);
                }
            }
        }
    }

    private void drawBody() {
        Camera.enqueue(0, GameState.animations[spriteIndex], frame,
            posX, posY, 0);
        if (frame == 3) {
            Camera.enqueue(0, GameState.animations[42], 16,
                posX, posY, 0);
        }
    }

    public final void refreshSlots() {
        // stats[20] onward hold x,y offset pairs, one pair per part. stats[28] and stats[29] hold
        // the offset for the icon in sprites[4].
        int slot = 20;
        frame = 0;
        // Later checks win: a unitTable[variant][2] of 0 selects frame 3 whatever column 1 holds.
        if (unitTable[variant][1] == 0) frame = 1;
        if (unitTable[variant][1] == 5) frame = 2;
        if (unitTable[variant][2] == 0) frame = 3;
        int slotIdx = 0;
        int count = MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, 2, 0, 0, false);
        // tileBuffer holds x,y pairs, with pair i at 2i and 2i+1. i advances inside the body and
        // slotIdx in the header. Tile types 2 and 3 together fill at most stats[0] parts.
        for (int i = 0; i < count && slotIdx < stats[0]; slotIdx++) {
            stats[slot] = tileBuffer[i << 1];
            stats[slot + 1] = tileBuffer[(i++ << 1) + 1];
            slot += 2;
            boolean newSprite = false;
            if (sprites[slotIdx] == null) {
                newSprite = true;
                setPart(slotIdx, 43, false, 0);
            }
            if (sprites[slotIdx].animation != GameState.animations[43]) {
                updatePart(slotIdx, 43, false, 0);
            }
            if (newSprite) {
                if (unitTable[variant][2] < 2) {
                    sprites[slotIdx].setAnimation(unitTable[variant][2] << 1, -1);
                } else {
                    sprites[slotIdx].setAnimation((unitTable[variant][2] << 1) + 1, -1);
                }
            }
            sprites[slotIdx].setOrientation(0);
        }
        count = MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, 3, 0, 0, false);
        for (int i = 0; i < count && slotIdx < stats[0]; slotIdx++) {
            stats[slot] = tileBuffer[i << 1];
            stats[slot + 1] = tileBuffer[(i++ << 1) + 1];
            slot += 2;
            boolean newSprite = false;
            if (sprites[slotIdx] == null) {
                newSprite = true;
                setPart(slotIdx, 43, false, 0);
            }
            if (sprites[slotIdx].animation != GameState.animations[43]) {
                updatePart(slotIdx, 43, false, 0);
            }
            if (newSprite) {
                if (unitTable[variant][2] == 0) {
                    sprites[slotIdx].setAnimation(unitTable[variant][2], -1);
                } else {
                    sprites[slotIdx].setAnimation((unitTable[variant][2] << 1) + 1, -1);
                }
            }
            sprites[slotIdx].setOrientation(2);
        }
        // Reserve parts number stats[1], plus one attack marker while stats[8] is not -1. The
        // marker is the last part filled and uses animation 11, with sequence 1 once the countdown
        // has reached 0.
        int totalSlots = stats[1];
        if (stats[8] >= 0) totalSlots++;
        int filled = 0;
        for (int pass = 0; pass < 2; pass++) {
            int tileType = pass == 0 ? 1 : 4;
        	count = MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, tileType, 0, 0, false);
            for (int i = 0; i < count && filled < totalSlots; i++, filled++) {
                stats[slot] = tileBuffer[i << 1];
                stats[slot + 1] = tileBuffer[(i << 1) + 1];
                if (sprites[slotIdx] == null) {
                    setPart(slotIdx, 43, false, 0);
                }
                slot += 2;
                if (filled >= totalSlots - 1 && stats[8] >= 0) {
                    updatePart(slotIdx, 11, true, 0);
                    if (stats[8] == 0) {
                        sprites[slotIdx].setAnimation(1, -1);
                    } else {
                        sprites[slotIdx].setAnimation(0, -1);
                    }
                    sprites[slotIdx].setOrientation(2);
                    sprites[slotIdx].frameTimer = 0;
                } else {
                    updatePart(slotIdx, 43, false, 0);
                    if (unitTable[variant][2] == 0) {
                        sprites[slotIdx].setAnimation(unitTable[variant][2] + 1, -1);
                    } else {
                        sprites[slotIdx].setAnimation((unitTable[variant][2] << 1) + 2, -1);
                    }
                    if (tileType == 1) {
                        sprites[slotIdx].setOrientation(2);
                    } else {
                        sprites[slotIdx].setOrientation(0);
                    }
                }
                slotIdx++;
            }
        }
        // Unused parts are cleared so that later loops see the filled parts as an unbroken prefix.
        for (; slotIdx < 4; slotIdx++) {
            sprites[slotIdx] = null;
            counts[slotIdx] = -1;
            costValues[slotIdx] = -1;
            activeFlags[slotIdx] = false;
        }
        MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, 0, 0, 0, false);
        stats[28] = tileBuffer[0];
        stats[29] = tileBuffer[1];
    }

    public final void addUnit(int mode) {
        accumulateBounds();
        stats[0]++;
        refreshSlots();
        ScriptRunner.dispatchEvent(13, variant, -1, -1);
        toggleModeUp();
    }

    private void addReserve(int amount) {
        stats[1] += amount;
        refreshSlots();
        ScriptRunner.dispatchEvent(13, variant, -1, -1);
    }

    private void setActionIcon(int icon) {
        if (icon != -1) {
            if (sprites[4] == null) {
                setPart(4, 7, true, 0);
            }
            sprites[4].setAnimation(icon, -1);
        }
        stats[5] = icon;
    }

    public final int getRank() {
        return stats[3];
    }

    public final void beginAttack(int targetType) {
        // The countdown starts from unitTable[variant][9], and refreshSlots then adds the attack
        // marker part.
        stats[8] = unitTable[variant][9];
        stats[10] = targetType;
        stats[13] = 0;
        refreshSlots();
        GameState.dirtyPanels[7] = true;
        GameState.dirtyPanels[0] = true;
    }

    public final void tickTimers() {
        // Timers count down only on odd ticks, each time by deltaTime plus pendingDamage. stats[8]
        // is -1 with no attack, positive while counting and 0 when done. Dropping below 0 loads
        // the second countdown, stats[9], from unitTable[variant][34].
        if ((GameState.tickCount & 1) != 0) {
            if (stats[8] > 0) {
                stats[8] -= GameState.deltaTime + pendingDamage;
                if (stats[8] < 0) {
                    stats[8] = 0;
                    stats[9] = unitTable[variant][34];
                    refreshSlots();
                }
            }
            // The second countdown pauses while a blocking script runs.
            if (stats[8] == 0 && !ScriptRunner.hasBlockingScript()) {
                stats[9] -= GameState.deltaTime + pendingDamage;
                if (stats[9] < 0) {
                    stats[9] = 0;
                }
            }
        }
    }

    public final void stopAttack() {
        // This is set to -1 before addReserve so that its refreshSlots no longer shows an attack
        // marker.
        stats[8] = -1;
        addReserve(1);
        refreshSlots();
        // clearSlot needs stats[10] before it is reset.
        TalentTreeUtil.clearSlot(stats[10]);
        stats[10] = -1;
        ScriptRunner.dispatchEvent(8, variant, -1, -1);

        if (stats[13] == 1) {
            stats[13] = 0;
        }

        switch (unitTable[variant][39]) {
            case 0:
                GameState.playSound(8, false);
                break;
            case 2:
                GameState.playSound(8, false);
                break;
            case 3:
                GameState.playSound(8, false);
                break;
            default:
                GameState.playSound(8, false);
                break;
        }

        GameState.attackActive = false;
        GameObject.spawnChild(this, 0, unitTable[variant][23]);
        toggleModeUp();
        GameState.dirtyPanels[7] = true;
        GameState.dirtyPanels[0] = true;
    }

    public final void clearTarget() {
        stats[8] = -1;
        TalentTreeUtil.clearSlot(stats[10]);
        stats[10] = -1;
        refreshSlots();
        GameState.dirtyPanels[7] = true;
        GameState.dirtyPanels[0] = true;
    }

    private void updateActionIcon() {
        // Icons are checked in priority order. An icon of -1 makes drawOverlays stop drawing
        // sprites[4].
        if (stats[8] == 0) {
            if (stats[9] == 0) {
                setActionIcon(14);
            } else {
                setActionIcon(12);
            }
        } else if (state == 9) {
            setActionIcon(18);
        } else if (state == 2) {
            setActionIcon(15);
        } else if (state == 4) {
            setActionIcon(0);
        } else if (stats[5] != -1) {
            setActionIcon(-1);
        }
    }

    private void resetSpeed() {
        // Only states 1 and 3 load a new base speed. Other states keep stats[6], which is still
        // copied into stats[7].
        if (state == 1) {
            stats[6] = 100;
        } else if (state == 3) {
            stats[6] = unitTable[variant][20];
        }
        stats[7] = stats[6];
    }

    private int computeUpkeep(boolean isBuilding) {
        int totalUnits = stats[0] + stats[1];
        int baseCost = 0;
        // The loop equals totalUnits * unitTable[variant][26], and gives 0 when totalUnits is 0 or
        // less. Example: 3 units at 10 with a bonus of 25 give 30 + 30*25/100 = 37, since integer
        // division drops the half.
        for (int i = 0; i < totalUnits; i++) {
            baseCost += unitTable[variant][26];
        }
        return baseCost + baseCost * computeBonus(true, true) / 100;
    }

    private int computeBonus(boolean isBattle, boolean includeHp) {
        int bonus = 0;
        // The aura bonus counts even at rank 0, but rank and group bonuses need stats[3] above 0.
        // Example: rank 2 with three units, unitTable[variant][30] of 10 and aura 5 gives 40.
        if (includeHp) {
            bonus += stats[18];
        }
        if (stats[3] == 0) {
            return bonus;
        }
        if (stats[3] == 1) {
            bonus += 15;
        } else if (stats[3] == 2) {
            bonus += 25;
        }
        int totalUnits = stats[0] + stats[1];
        if (totalUnits == 2) {
            bonus += unitTable[variant][29];
        } else if (totalUnits == 3) {
            bonus += unitTable[variant][30];
        } else if (totalUnits == 4) {
            bonus += unitTable[variant][31];
        }
        return bonus;
    }
}
