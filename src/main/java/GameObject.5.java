import javax.microedition.lcdui.Graphics;

final class GameObject {

    // -- Instance fields --
    public int z;

    public byte variant;

    /** Index of this object in the instances table. */
    private int slot;

    /** Bit flags. */
    public int hp;

    /** Tile X coordinate. */
    public int tileX;

    /** Tile Y coordinate. */
    public int tileY;

    /** Pixel X position (from tile-to-pixel conversion). */
    public int posX;

    /** Pixel Y position (from tile-to-pixel conversion). */
    public int posY;

    private int phase;

    public int width = 1;

    private int height = 1;

    private Camera[] sprites = null;

    private boolean[] activeFlags = null;

    /** Index into the sprite sheet table. */
    private int spriteIndex;

    /** Current animation frame. */
    private int frame;

    public int result;

    /** Per-object state values. */
    int[] stats;

    private static int[] animCounters = new int[20];

    private boolean selected = false;

    private int behavior = 2;

    private static int[] pathBuffer = new int[30];
    private static int[] counters = new int[30];
    private static int[] costQueue = new int[30];
    private static int[] bounds = new int[4];
    private static int[] clipRect = new int[4];

    public static GameObject[] instances;

    private static int[] hitBox = new int[4];

    private static int frameLimit = 1500;

    /** Number of spawned objects of type 102 on the current layer. */
    private int animFrame;

    public static int[][] soundTable;

    private int cachedVersion = -1;

    public int state2 = 0;

    private int cachedX = -1;

    private int yVelocity;

    static int[] randomSlots = new int[2];

    private int[] localOffsets;

    private static boolean paused = false;

    private static boolean allChecked = false;

    static boolean blocked = false;

    /**
     * Sets up this object as a spawner: loads its sprite offsets, places it on
     * a free spot of its layer and stores the anchor tile in stats[2..3].
     */
    private void initState(boolean fresh)
    {
        setState(0);
        hp |= 0x2000;
        spriteIndex = 30;
        frame = 1;
        localOffsets = new int[3];
        MapLayerUtils.collectTiles(GameState.spriteSheets[spriteIndex], frame, randomSlots, 0, 0, 0, true);
        localOffsets[0] = randomSlots[0] - 0;
        localOffsets[1] = randomSlots[1] - 0;
        allocParts(1);
        setPart(0, 7, true, 0);
        setPart(0, 7, true, 0);
        setTargetSlot(-1);
        this.setTargetSlot(-1);
        // The spawner takes no tile area, and its size is zeroed before it is sorted in.
        width = 0;
        height = 0;
        insertSorted(this);
        int anchorX = -1;
        int anchorY = -1;
        // The anchor stays at -1, -1 when the sheet lists no spot for frame 0.
        if (MapLayerUtils.collectTiles(GameState.spriteSheets[spriteIndex], 0, randomSlots, 1, posX, posY, true) > 0)
        {
            anchorX = randomSlots[0];
            anchorY = randomSlots[1];
        }
        result = findFreeSpot(anchorX, anchorY, 1, 1);
        // pixelToTile writes to the shared tileOutX/tileOutY. Each result must be read before the
        // next call overwrites it.
        GameState.pixelToTile(result, posX, posY);
        placeAt(result, GameState.tileOutX, GameState.tileOutY);
        GameState.pixelToTile(result, anchorX, anchorY);
        stats[2] = GameState.tileOutX;
        stats[3] = GameState.tileOutY;
        animFrame = 0;
        // The first spawn waits 5000 ms.
        stats[1] = 5000;
        // A fresh spawner keeps the current stats[0]. Otherwise it takes the selected id.
        if (!fresh)
        {
            stats[0] = GameState.selectedId;
        }
    }

    /**
     * Spawner tick. While bit 2 of the game flags is set and the timer has run
     * out, spawns a new object of type 102 at the anchor tile unless eight of
     * them already exist, then restarts the timer.
     */
    private void updateAi()
    {
        // Spawning runs only while bit value 2 of gameFlags is set. Otherwise the spawner just
        // shows frame 1.
        boolean idle = (GameState.gameFlags & 2) != 0;
        int previousFrame = frame;

        if (idle)
        {
            frame = 0;
            if (isStatZero(1))
            {
                int count = 0;
                // This counts every object of type 102 on the current layer, not only those made
                // by this spawner.
                for (GameObject other = findFirstMatch(102, -1, GameState.currentLayer, -1);
                        other != null;
                        other = nextMatch(102, -1, GameState.currentLayer, -1))
                {
                    count++;
                }
                animFrame = count;

                // There are at most eight such objects per layer.
                if (animFrame < 8)
                {
                    int cx = stats[2];
                    int cy = stats[3];
                    int tpId = result;

                    GameObject spawned = null;

                    // A new object appears only when the anchor cell is empty. Either way the
                    // timer restarts below.
                    if (ScriptRunner.isCellEmpty(cx, cy))
                    {
                        int slot = findFreeSlot();
                        if (slot >= 0) { instances[slot] = new GameObject(); }
                        GameObject newObj = instances[slot];
                        spawned = newObj;
                        newObj.stats = new int[10];
                        newObj.stats[0] = 0;
                        newObj.stats[1] = 2000;
                        newObj.stats[9] = -1;
                        newObj.z = 102;
                        newObj.variant = 0;
                        newObj.slot = slot;
                        newObj.hp = 0;
                        newObj.result = tpId;
                        newObj.tileX = cx;
                        newObj.tileY = cy;
                        GameState.tileToPixel(newObj.result, newObj.tileX, newObj.tileY);
                        newObj.posX = GameState.pixelOutX;
                        newObj.posY = GameState.pixelOutY;
                        newObj.width = 1;
                        newObj.height = 1;
                        // Picks sheet 37 or 38.
                        newObj.spriteIndex = Math.abs(GameState.random.nextInt()) % 2 + 37;
                        newObj.frame = 0;
                        newObj.allocParts(2);
                        newObj.setPart(1, newObj.spriteIndex, false, 0);
                        newObj.localOffsets = new int[3];
                        newObj.localOffsets[0] = 16;
                        newObj.localOffsets[1] = -40;
                        newObj.localOffsets[2] = -1;
                        insertSorted(newObj);
                        newObj.resetState(true);
                    }
                    if (spawned != null) { animFrame++; }
                }
                // nextInt can be negative, so the remainder lies in -4999..4999. The next delay is
                // therefore 5001..14999 ms; for example, a remainder of -4000 gives 6000.
                stats[1] = 10000 + GameState.random.nextInt() % 5000;
            } else {
                applyDamage(1, false);
            }
        } else
        {
            frame = 1;
        }

        // A redraw is requested only when the shown frame actually changed.
        if (frame != previousFrame) { GameState.needsRedraw = true; }
    }

    /**
     * Resets the action once no script is blocking, or starts action 0 when
     * not paused.
     */
    private void spawnOffscreen()
    {
        if (paused)
        {
            // While paused, the reset waits until no blocking script is running.
            if (!ScriptRunner.hasBlockingScript())              { resetAction(); }
        } else
        { startAction(0); }
    }

    /**
     * Draws the card face (clipped to the object's bottom edge) while
     * stats[6] is 1, then the base sprite and, in state 5, a highlight.
     */
    private void drawSprites()
    {
        // The face is drawn only while stats[6] is exactly 1. It is clipped to rows above posY, so
        // nothing of it shows below the object's bottom edge.
        if (stats[6] == 1)
        {
            int old_clipX = GameState.getClipX(GameState.graphics, true);
            int old_clipY = GameState.getClipY(GameState.graphics, true);
            int old_clipW = GameState.getClipWidth(GameState.graphics, true);
            int old_clipH = GameState.getClipHeight(GameState.graphics, true);

            int srcY = GameState.screenWidth;
            int srcH = posY;
            GameState.setClip(GameState.graphics, 0, 0, srcY, srcH, true);

            if (stats[0] == 0)
            {
                GameState.spriteSheets[43].drawFrame(GameState.graphics, stats[1], this.posX
                        , this.posY - 12 - stats[4], 0, 0, 0);
            } else
            {
                sprites[0].x = posX;
                sprites[0].y = this.posY - 12 - stats[4];
                sprites[0].draw();
            }
            // The saved clip is restored so that later drawing is not cut at posY.
            GameState.setClip(GameState.graphics, old_clipX, old_clipY, old_clipW, old_clipH, true);
        }

        sprites[1].x = posX;
        sprites[1].y = posY;
        sprites[1].draw();

        MapController.swapLayers();
            if (state2 == 5)
            { GameState.spriteSheets[15].drawFrame(GameState.graphics, 0, posX, (posY - 12), 0, 0, 0); }
    }

    /**
     * Tests whether the pointer lies in a 44x50 pixel box around this
     * object's screen position, raised by 22 pixels.
     */
    private boolean hitTestRect() {
        if (!GameState.hasPointerInput(500)) { return false; }
        // The box is 44 px wide and 50 px tall, centred 22 px above posY. For example, posY = 100
        // spans y 53..103.
        hitBox[0] = posX - 22; hitBox[1] = posY - 22 - 25;
        hitBox[2] = posX + 22; hitBox[3] = posY - 22 + 25;
        return isPointInRect(hitBox, GameState.pointerX, GameState.pointerY);
    }

    public final void setAction(int unitState, int targetIndex)
    {
        stats[0] = unitState;
        stats[1] = targetIndex;

        if (unitState != 0)
        {
            // A targetIndex of 0 plays row 1 of sheet 26. Any other value plays row 16.
            if (targetIndex == 0)
            {
                sprites[0].setSheet(GameState.spriteSheets[26]);
                sprites[0].play(1, -1);
            } else
            {
                (sprites[0]).setSheet(GameState.spriteSheets[26]);
                (sprites[0]).play(16, -1);
            }
        }

        // Unlike setTarget, this also moves the object to state 1.
        queueState(1);
    }

    private void setStance(int stance) { stats[5] = stance; }

    private void drawStatus() {
        int animIdx;
        // A matched card (stats[4]) takes priority over a face-up one (stats[3]).
        if (stats[4] == 1)
        {
            animIdx = 2;
        } else if (stats[3] == 1)
        {
            animIdx = 1;
        } else {
            animIdx = 0;
        }
        GameState.spriteSheets[17].drawFrame(GameState.graphics,
                animIdx, posX, posY, 0,0,0);
        if (stats[3] == 1 || stats[4] == 1)
        {
            if ( stats[0] == 0 )
            {
                GameState.spriteSheets[43].drawFrame(GameState.graphics, stats[1],
                        posX, posY, 0,0,0);
            } else {
                // A card with a nonzero stats[0] shows its own sheet and frame. A card with
                // stats[0] == 0 shows frame stats[1] of sheet 43.
                GameState.spriteSheets[spriteIndex].drawFrame(GameState.graphics, frame,
                        posX, posY, 0,0,0);
            }
        }
    }

    private boolean hitTestSquare() {
        if (!GameState.hasPointerInput(500)) { return false; }
        // The box is 44x44 px, centred on the object's position.
        hitBox[0] = posX - 22;
        hitBox[1] = posY - 22;
        hitBox[2] = posX + 22;
        hitBox[3] = posY + 22;
        return isPointInRect(hitBox, GameState.pointerX, GameState.pointerY);
    }

    private void setMode(int mode) { stats[7] = mode; }

    /**
     * Stores the same two values as setAction but changes no state or animation.
     */
    public final void setTarget(int unitState, int targetIndex) {
        stats[0] = unitState;
        stats[1] = targetIndex;
        if (unitState != 0)
        {
            spriteIndex = 26;
            frame = 0;
        }
    }

    public final void collectTiles() { queueState(4); }

    /**
     * Event handler of the card states: 0 = face down, 1 = flipping,
     * 2 = face up, 3 = matched, 4 = timed reset.
     */
    private void handleEvent2(int event) {
        switch (state2) {

            case 0:
                if (event == 0)
                {
                    stats[6] = 100;
                }
                if (event == 3 && hitTestSquare())
                {
                    ViewControl.resetInputState();

                    // Picking works only in game mode 2 and while fewer than two cards are
                    // selected. This keeps selectedCount at most 2 after the increment.
                    if (GameState.gameMode == 2 &&
                            GameState.selectedCount < 2) {
                        GameObject found = null;
                        // found stays null when this object is not in GameState.objects, and a
                        // null is then stored as the selection.
                        for (int i = 0; i < GameState.objects.length; i++)
                        {
                            if (GameState.objects[i] == this)
                            {
                                found = GameState.objects[i];
                                break;
                            }
                        }
                        GameState.selectedObjects[GameState.selectedCount]
                                = found;
                        GameState.selectedCount++;
                        queueState(1);
                    }
                }
                if (event == 4)
                {
                    renderParts();
                }
                if (event == 9)
                {
                    drawStatus();
                }
                break;
            case 1:
                if (event == 0)
                {
                    // A flip starts at the full 200 ms in its falling half.
                    stats[2] = 200;
                    stats[5] = 1;
                    stats[6] = 100;
                }
                if (event == 3 && hitTestSquare())
                {
                    ViewControl.resetInputState();
                }
                if (event == 4)
                {
                    renderParts();
                    // A flip has two halves. First stats[2] falls from 200 while stats[5] is 1,
                    // then the shown face toggles, then stats[2] climbs back to 200.
                    if (stats[5] == 1)
                    {
                        stats[2] -= GameState.deltaTime;
                        if (stats[2] <= 0)
                        {
                            // The rising half restarts from 1, not 0, and stats[5] = 0 switches to
                            // it.
                            stats[2] = 1;
                            stats[5] = 0;
                            // stats[3] picks the face drawStatus shows, so toggling it at the
                            // midpoint turns the card over.
                            stats[3] = 1 - stats[3];
                        }
                    } else
                    {
                        stats[2] += GameState.deltaTime;
                        if (stats[2] >= 200)
                        {
                            stats[2] = 200;
                            // The card settles face up in state 2 only when cachedVersion is 0.
                            // Otherwise it returns to state 0, and the selection and flip counts
                            // drop by one.
                            if (cachedVersion == 0)
                            {
                                queueState(2);
                                if (GameState.gameMode == 2 || GameState.gameMode == 3)
                                {
                                    GameState.flippedCount++;
                                    // Pairs are judged only when both selected cards have finished
                                    // flipping. This also guarantees that selectedObjects[0] and
                                    // [1] are both filled.
                                    if (GameState.flippedCount >= 2)
                                    {

                                        // A pair matches when both stats[0] and stats[1] are equal
                                        // on the two cards.
                                        boolean matchingPair =
                                                GameState.selectedObjects[0].stats[0] == GameState.selectedObjects[1].stats[0]
                                                        && GameState.selectedObjects[0].stats[1] == GameState.selectedObjects[1].stats[1];

                                        if (matchingPair)
                                        {

                                            GameState.selectedObjects[0].queueState(3);
                                            GameState.selectedObjects[1].queueState(3);
                                            // A pair with stats[0] == 0 counts in emptyMatches and
                                            // gives no score. Any other pair adds rewards[2].
                                            if (GameState.selectedObjects[0].stats[0] == 0)
                                            {
                                                GameState.emptyMatches++;
                                            } else
                                            {
                                                GameState.score += GameState.rewards[2];
                                                GameState.matches++;
                                            }
                                            GameFrame
                                                    .recordProgress
                                                            (2, 0);
                                            for (int i = 0; i < 2; i++)
                                            {
                                                if (GameState.selectedObjects[i].stats[0]
                                                        == 0)
                                                {
                                                    TalentTreeUtil.addFloatingText(
                                                            GameState.getString(
                                                                    135,  0)
                                                            , 1000, 0,
                                                            GameState
                                                                    .selectedObjects[i].posX,
                                                            GameState
                                                                    .selectedObjects[i].posY,
                                                            0, -60
                                                    );

                                                } else
                                                {
                                                    TalentTreeUtil.addFloatingText(
                                                            GameState.rewardText, 1000, 0,
                                                            GameState.selectedObjects[i]
                                                                    .posX,
                                                            GameState
                                                                    .selectedObjects[i]
                                                                    .posY,
                                                            0, -60);
                                                }
                                            }
                                            // The counters are cleared only on a match. On a
                                            // mismatch they stay at 2 and only the mismatch flag
                                            // is raised.
                                            GameState.selectedCount = 0;
                                            GameState.flippedCount = 0;
                                        } else
                                        {
                                            GameState.mismatch = true;
                                        }
                                    }
                                }
                            } else
                            {
                                queueState(0);
                                GameState.flippedCount--;
                                GameState.selectedCount--;
                            }
                        }
                    }
                    // stats[6] is the flip progress in percent of the 200 ms half-turn. For
                    // example, stats[2] = 100 gives 50, and stats[2] = 200 gives 100.
                    stats[6] = 100 * stats[2] / 200;
                }
                if (event == 9)
                {
                    drawStatus();
                }
                break;
            case 2:
                if (event == 0)
                {
                    stats[6] = 100;
                }
                if (event == 3 && hitTestSquare())
                {
                    ViewControl.resetInputState();
                }
                if (event == 4)
                {
                    renderParts();
                }
                if (event == 9)
                {
                    drawStatus();
                }
                break;
            case 3:
                if (event == 0)
                {
                    // stats[4] = 1 marks the card as matched. drawStatus then uses status frame 2
                    // and always draws the face.
                    stats[4] = 1;
                    stats[2] = 300;
                    stats[6] = 100;
                    if (stats[0] == 0)
                    {
                        setMode(0);
                    } else if (stats[1] == 0)
                    {
                        setMode(1);
                    }
                    GameState
                            .playSound(12, false);
                }
                if (event == 4)
                {
                    renderParts();
                    // This blinks the face over the 300 ms timer. Values 200..299 show it and
                    // lower values hide it. For example, 250 gives stats[3] = 1 and 150 gives 0.
                    // At exactly 300 the remainder is 0, so the face is hidden on the first tick.
                    if ((stats[2]
                            % 300) >= 200)
                    {
                        stats[3] = 1;
                    } else
                    {
                        stats[3]
                                = 0;
                    }
                    stats[2] -= GameState.deltaTime;
                    // When the timer runs out, the face is left shown and the card rests in state
                    // 2.
                    if (stats[2] <= 0)
                    {
                        stats[3] = 1;
                        queueState(2);
                    }
                }
                if (event == 9)
                {
                    drawStatus();
                }
                break;
            case 4:
                if (event == 0)
                {
                    stats[2]
                            = 300;
                    stats[6] = 100;
                    GameState
                            .playSound(15, false);
                }
                if (event == 3 && hitTestSquare())
                {
                    ViewControl.resetInputState();
                }
                if (event == 4)
                {
                    renderParts();
                    stats[2] -= GameState.deltaTime;
                    if (stats[2] <= 0)
                    {
                        // After its 300 ms the timed reset starts a new flip (state 1).
                        queueState(1);
                    }
                }
                if (event == 9)
                {
                    drawStatus();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the action when paused and asked to, or starts action 0 when
     * not paused; always clears the input state.
     */
    private void finishTurn(boolean doReset)
    {
        if (paused)
        {
            if (doReset)
            { resetAction(); }
        } else
        { startAction(0); }
        // The input state is cleared whether or not anything was reset or started.
        ViewControl.resetInputState();
    }

    private void resetUnit()
    {
        width = 1;
        height = 1;
        // The sheet is 39 plus column 1 of this variant's soundTable row.
        spriteIndex = 39 + soundTable[variant][1];
        frame = 15;
        result = GameState.currentLayer;
        GameState.pixelToTile(result, posX, posY);
        placeAt(result, GameState.tileOutX, GameState.tileOutY);
        // The sheet's spot for frame 15 is stored in stats[0..1].
        MapLayerUtils.collectTiles(GameState.spriteSheets[spriteIndex], frame, animCounters, 0, 0, 0, true);
        stats[0] = animCounters[0];
        stats[1] = animCounters[1];
        insertSorted(this);
        // This sets bit 0x2000 of hp, as initState does.
        hp |= 0x2000;
        yVelocity = 0;
    }

}
