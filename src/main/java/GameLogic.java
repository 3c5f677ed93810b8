/**
 * Static routines that run a timed mini-game and several zoo screen tasks, all reading and writing
 * shared GameState fields rather than holding state of their own. update adds frameDelta to
 * gameTime and steps a mode machine: mode 1 counts phaseTimer down and then enters mode 2 with a
 * random target, mode 2 runs updateTimers and updateSpawner, mode 3 picks a new target once
 * gameTime reaches 1000, and mode 4 ranks the score and opens the result screen. Pause is a depth
 * counter raised by pushPause and lowered by popPause, which updatePause turns into the paused
 * flag. Other methods refresh HUD labels, scroll the camera, place objects, load progress from a
 * record and save before exit.
 */
public final class GameLogic {
    /**
     * Returns true only for key codes 8 and 9; every other code, negatives included, gives false.
     */
    public static boolean isMoveKey(int key) {
        if (key != 8 && key != 9) {
            return false;
        }
        return true;
    }

    /**
     * Derives the paused flag from the pause depth: any positive depth pauses, while zero or a
     * negative depth is reset to 0 and unpauses. pushPause and popPause change only the depth, and
     * the flag follows it when this runs.
     */
    public static void updatePause() {
        if (GameState.pauseDepth > 0) {
            setPaused(true);
            return;
        }
        GameState.pauseDepth = 0;
        setPaused(false);
    }

    /**
     * Sorts in place by column 0, ascending, swapping whole row references so each row's other
     * columns stay with it. Only a strict greater-than swaps, so equal keys keep their order.
     * Example: keys 5, 2, 7 become 2, 5, 7 after the first pass, and later passes change nothing.
     */
    public static void sortRows(int[][] rows, int count) {
        for (int last = rows.length - 1; last > 0; last--) {
            for (int j = 0; j < last; j++) {
                if (rows[j][0] > rows[j + 1][0]) {
                    int[] temp = rows[j + 1];
                    rows[j + 1] = rows[j];
                    rows[j] = temp;
                }
            }
        }
    }

    /**
     * Counts spawnTimer down by frameDelta, and once it is zero or below fills one random free
     * slot (status 0) of the ten spawnSlots with a chest. With no free slot the timer stays
     * expired, so the check repeats on each call until a slot frees up. After a spawn the timer
     * becomes spawnRates[3] plus randomRange(-spawnRates[4], spawnRates[4]).
     */
    private static void updateSpawner() {
        if ((GameState.spawnTimer -= GameState.frameDelta) <= 0) {
            int freeCount = 0;
            // freeSlots is scratch space; only its first freeCount entries are filled on this
            // call.
            for (int s = 0; s < 10; s++) {
                if (GameState.spawnSlots[s].status == 0) {
                    GameState.freeSlots[freeCount] = s;
                    freeCount++;
                }
            }
            int spawned;
            if (freeCount == 0) {
                spawned = 0;
            } else {
                int slot = GameState.freeSlots[GameState.randomRange(0, freeCount)];
                int spawnType;
                int spawnValue;
                spawnLoop:
                {
                    int roll;
                    // The roll from randomRange(0, 100) is split by spawnRates: below [9] gives
                    // type 1 value 0, the next [10] points give type 1 value 1, and the rest give
                    // type 0, where the first [11] points of that remainder reuse lastChoice and
                    // the others draw from spawnChoices. Example with rates 10, 20, 30: roll 5
                    // gives (1, 0), roll 25 gives excess 15 and so (1, 1), and roll 40 gives
                    // excess 30, typeZeroRoll 10, so lastChoice.
                    if ((roll = GameState.randomRange(0, 100)) < GameState.spawnRates[9]) {
                        spawnType = 1;
                        spawnValue = 0;
                    } else {
                        int excess;
                        if ((excess = roll - GameState.spawnRates[9]) >= GameState.spawnRates[10]) {
                            spawnType = 0;
                            int typeZeroRoll;
                            if ((typeZeroRoll = excess - GameState.spawnRates[10]) < GameState.spawnRates[11]) {
                                spawnValue = GameState.lastChoice;
                            } else {
                                spawnValue = GameState.spawnChoices[GameState.randomRange(0, 10)];
                            }
                            // re-roll until no active slot already holds this value
                            while (true) {
                                int found = 0;
                                for (int k = 0; k < 10; k++) {
                                    // A slot clashes only if it is occupied (status nonzero), has
                                    // stats[0] equal to 0 and already holds spawnValue in
                                    // stats[1]; type 1 spawns skip this check.
                                    if (GameState.spawnSlots[k].stats[0] == 0 && GameState.spawnSlots[k].stats[1] == spawnValue && GameState.spawnSlots[k].status != 0) {
                                        found = 1;
                                        break;
                                    }
                                }
                                if (found == 0) {
                                    // Leaving the labeled block goes straight to fillChest with a
                                    // value no occupied slot holds.
                                    break spawnLoop;
                                }
                                spawnValue = GameState.spawnChoices[GameState.randomRange(0, 10)];
                            }
                        } else {
                            spawnType = 1;
                            spawnValue = 1;
                        }
                    }
                }
                GameState.spawnSlots[slot].fillChest(spawnType, spawnValue);
                spawned = 1;
            }
            if (spawned != 0) {
                GameState.spawnTimer = GameState.spawnRates[3] + GameState.randomRange(-GameState.spawnRates[4], GameState.spawnRates[4]);
            }
        }
    }

    /**
     * The null test on cachedLayerA alone decides; both layers are cleared together only when A is
     * set.
     */
    public static void clearDialog() {
        if (GameState.cachedLayerA != null) {
            GameState.cachedLayerA = null;
            GameState.cachedLayerB = null;
        }
    }

    /**
     * Writes score and remaining seconds into labels (27, 2) and (27, 3). Seconds come from
     * integer division of timeRemaining by 1000: 12500 shows "0:12", and 7400 shows "0:07" through
     * the extra zero prefix. While boostTimer runs, the time label is shown only when
     * timeRemaining % 300 is 200 or more and value 8 is set to 1; otherwise below 10000 it blinks
     * on a 500-unit cycle, shown half the time.
     */
    public static void updateScoreDisplay() {
        MapInputHandler.setLabel(27, 2, "" + GameState.score);
        if (GameState.timeRemaining >= 10000) {
            MapInputHandler.setLabel(27, 3, "0:" + GameState.timeRemaining / 1000);
        } else {
            MapInputHandler.setLabel(27, 3, "0:0" + GameState.timeRemaining / 1000);
        }
        if (GameState.boostTimer > 0) {
            MapInputHandler.setTextShown(27, 3, GameState.timeRemaining % 300 >= 200);
            MapLayerUtils.setValueAt(27, 3, 8, 1);
            return;
        }
        MapLayerUtils.setValueAt(27, 3, 8, 0);
        // At exactly 0, and at 10000 or more, the label stays shown instead of blinking.
        if (GameState.timeRemaining < 10000 && GameState.timeRemaining > 0) {
            MapInputHandler.setTextShown(27, 3, GameState.timeRemaining % 500 >= 250);
        } else {
            MapInputHandler.setTextShown(27, 3, true);
        }
    }

    /**
     * Lowers lockCount and, once it reaches zero or below, clamps it to 0 and sets lockReleased;
     * resumeCountdown raises the count and clears the flag.
     */
    public static void tickCountdown() {
        if (--GameState.lockCount <= 0) {
            GameState.lockCount = 0;
            GameState.lockReleased = true;
        }
    }

    /**
     * saveZoo may first mark and write the zoo records (only in gameState 4 with featuresLoaded
     * false); saveDirtyRecords then writes whatever else is dirty before exitRequested is set and
     * pendingScreen becomes -1.
     */
    public static void saveAndExit() {
        saveZoo();
        GameLoader.saveDirtyRecords(true);
        GameState.exitRequested = true;
        GameState.pendingScreen = -1;
    }

    /**
     * Same label logic as updateScoreDisplay but on 34, and in game modes 3 and 4 the time label
     * stays shown with no low-time blink.
     */
    public static void updateTimeDisplay() {
        MapInputHandler.setLabel(34, 2, "" + GameState.score);
        if (GameState.timeRemaining >= 10000) {
            MapInputHandler.setLabel(34, 3, "0:" + GameState.timeRemaining / 1000);
        } else {
            MapInputHandler.setLabel(34, 3, "0:0" + GameState.timeRemaining / 1000);
        }
        if (GameState.boostTimer > 0) {
            MapInputHandler.setTextShown(34, 3, GameState.timeRemaining % 300 >= 200);
            MapLayerUtils.setValueAt(34, 3, 8, 1);
            return;
        }
        MapLayerUtils.setValueAt(34, 3, 8, 0);
        if (GameState.gameMode != 3 && GameState.gameMode != 4) {
            if (GameState.timeRemaining < 10000 && GameState.timeRemaining > 0) {
                MapInputHandler.setTextShown(34, 3, GameState.timeRemaining % 500 >= 250);
            } else {
                MapInputHandler.setTextShown(34, 3, true);
            }
        } else {
            MapInputHandler.setTextShown(34, 3, true);
        }
    }

    /**
     * After the increment any positive count clears lockReleased, undoing what tickCountdown set.
     */
    public static void resumeCountdown() {
        if (++GameState.lockCount > 0) {
            GameState.lockReleased = false;
        }
    }

    /**
     * Marks the level started and zeroes screenTimer before MapController changes the screen with
     * both flags true.
     */
    public static void switchScreen(int screen) {
        GameState.levelStarted = true;
        GameState.screenTimer = 0;
        MapController.setScreen(screen, true, true);
    }

    /**
     * Clamping at 0 stops extra pops from driving the depth negative, but the log shows the value
     * before clamping, so one pop at depth 0 logs -1.
     */
    public static void popPause() {
        GameState.pauseDepth--;
        GameState.logMessage(" <popPauseGame> stack: " + GameState.pauseDepth);
        if (GameState.pauseDepth <= 0) {
            GameState.pauseDepth = 0;
        }
    }

    /**
     * Reads the current slot's record 4 as thirteen ints at 4-byte steps from offset 0 to 48, then
     * a long at 52; whatever writes this record must use the same fixed offsets.
     */
    public static void loadProgress() {
        byte[] data;
        GameState.levelIndex = GameState.readInt(data = GameState.loadRecord(4, GameState.currentSlot), 0);
        GameState.coins = GameState.readInt(data, 4);
        GameState.diamonds = GameState.readInt(data, 8);
        GameState.food = GameState.readInt(data, 12);
        GameState.xp = GameState.readInt(data, 16);
        GameState.levelStartXp = GameState.readInt(data, 20);
        GameState.fundGiven = GameState.readInt(data, 24);
        GameState.fundRowsDone = GameState.readInt(data, 28);
        GameState.savedLandLevel = GameState.readInt(data, 32);
        GameState.tickFlags = GameState.readInt(data, 36);
        GameState.setting10 = GameState.readInt(data, 40);
        GameState.setting11 = GameState.readInt(data, 44);
        GameState.setting12 = GameState.readInt(data, 48);
        GameState.saveTime = GameState.readLong(data, 52);
    }

    /**
     * Tip text id is index + 1067, and the counter shows index + 1 out of a fixed 30, so index 0
     * shows "1/30".
     */
    static void showLoadingTip(int index) {
        if (index == 0) {
            // Only the first target text gets hintFormat in place of its '#'. The formatted
            // result is kept in hintText.
            GameState.hintText = SoundHelper.replaceHashWithInt(GameState.hintText = GameState.getText(index + 1067, 0), GameState.hintFormat);
            MapInputHandler.setLabel(59, 7, GameState.hintText);
        } else {
            MapInputHandler.setLabel(59, 7, GameState.getText(index + 1067, 0));
        }
        MapInputHandler.setLabel(59, 5, (index + 1) + "/" + 30);
    }

    /**
     * Looks up a saved entry for (x, y) and rebuilds that object at the tile half of mapData[0][1]
     * on both axes. tileToScreen runs first to fill screenX and screenY, which the new object
     * takes as its position; with no matching entry it returns after that conversion and creates
     * nothing. Flag 0x4000 makes releaseCurrentObject recycle the object instead of placing it.
     */
    static void placeStoredItem(int x, int y) {
        GameLoader.tileToScreen(GameState.mapData[0][1] / 2, GameState.mapData[0][1] / 2);
        int entryIndex;
        if ((entryIndex = GameFlow.findEntryIndex(x, y)) == -1) {
            return;
        }
        int objIndex = GameObject.createFromBytes(GameState.savedItems[entryIndex], 0);
        GameObject obj;
        (obj = GameObject.objects[objIndex]).posY = GameState.screenY;
        obj.posX = GameState.screenX;
        obj.flags |= 0x4000;
        GameState.selectObject(obj, true);
        GameObject.refresh();
        MapInputHandler.updateCamera();
        GameState.needsRender = true;
    }

    /**
     * Drops rows whose column 0 is -1 and copies the rest in order into a new array whose row
     * width comes from rows[0]. Example: keys 3, -1, 5 give a two-row result holding 3 and 5. With
     * no such rows, a zero-length input included, the same array is returned, not a copy.
     */
    static int[][] removeEmptyRows(int[][] rows) {
        int empty = 0;
        for (int r = 0; r < rows.length; r++) {
            if (rows[r][0] == -1) {
                empty++;
            }
        }
        int[][] result;
        if (empty > 0) {
            result = new int[rows.length - empty][rows[0].length];
            int r = 0;
            for (int src = 0; src < rows.length; src++) {
                if (rows[src][0] != -1) {
                    int c = 0;
                    for (int col = 0; col < rows[src].length; col++) {
                        result[r][c] = rows[src][col];
                        c++;
                    }
                    r++;
                }
            }
        } else {
            result = rows;
        }
        return result;
    }

    /**
     * Creates an object from (x, y) with 512 and the converted tile position, then moves it to
     * cameraX + 240, cameraY + 160, the middle of the 480x320 view that ViewControl clamps, and
     * selects it with false.
     */
    static void spawnAtCamera(int x, int y) {
        GameLoader.tileToScreen(GameState.mapData[0][1] / 2, GameState.mapData[0][1] / 2);
        int objIndex = GameObject.createFromInts(x, y, 512, GameState.screenX, GameState.screenY);
        GameObject.objects[objIndex].setPosition(GameState.cameraX + 240, GameState.cameraY + 160);
        GameState.needsUpdate = true;
        GameState.selectObject(GameObject.objects[objIndex], false);
        GameObject.refresh();
    }

    /**
     * lastChoice is what updateSpawner may reuse and what update mode 3 avoids when drawing the
     * next target. -1 disables the indicator at (24, 12); any other target enables it and sets
     * value 6 to target + 77, so target 3 gives 80.
     */
    public static void setCurrentTarget(int target) {
        GameState.lastChoice = target;
        if (target == -1) {
            MapLayerUtils.setEnabledFlag(24, 12, false);
        } else {
            MapLayerUtils.setEnabledFlag(24, 12, true);
            MapLayerUtils.setValueAt(24, 12, 5, 43);
            MapLayerUtils.setValueAt(24, 12, 6, target + 77);
        }
    }

    /**
     * Saves only in gameState 4 with featuresLoaded false, marking dirty flags 0 and 4 before
     * writing dirty records; in every other case nothing is written.
     */
    public static void saveZoo() {
        if (GameState.gameState != 4) {
            return;
        }
        if (GameState.featuresLoaded) {
            return;
        }
        GameState.dirtyFlags[0] = true;
        GameState.dirtyFlags[4] = true;
        GameLoader.saveDirtyRecords(true);
    }

    /**
     * true enters mode 3 and clears flag 15; false enters mode 4, the end phase in update. Both
     * set phaseTimer to 4000, which mode 4 counts down before ranking.
     */
    public static void setPlaying(boolean playing) {
        if (playing) {
            MapController.setGameMode(3);
            GameState.phaseTimer = 4000;
            GameState.setFlag(15, false);
        } else {
            MapController.setGameMode(4);
            GameState.phaseTimer = 4000;
        }
    }

    /**
     * onPauseChange fires only on a false-to-true change while gameState is 4; unpausing or
     * repeating true does not call it.
     */
    public static void setPaused(boolean paused) {
        boolean changed = !GameState.paused && paused;
        GameState.paused = paused;
        if (changed && GameState.gameState == 4) {
            GameState.onPauseChange();
        }
    }

    /**
     * Does nothing when no object is being dragged. Otherwise it deselects the object, restores
     * and reapplies its saved state, clears cameraMoving and item 47, then returns to game mode 1
     * with a redraw requested.
     */
    static void releaseCurrentObject() {
        if (GameState.dragObject != null) {
            GameState.cameraMoving = false;
            GameFlow.setItemActive(47, false, false);
            GameState.dragObject.setSelected(false);
            GameState.dragObject.restoreSaved();
            GameState.dragObject.applyState();
            // Objects flagged 0x200 or 0x4000 are recycled. Others are placed again, and type 39 also
            // sends event 13 for its owner. Type and owner are saved before the reference is
            // cleared.
            if ((GameState.dragObject.flags & 0x200) != 0 || (GameState.dragObject.flags & 0x4000) != 0) {
                GameState.dragObject.markForRemoval();
                GameState.dragObject = null;
            } else {
                GameState.dragObject.placeOnMap();
                int type = GameState.dragObject.kind;
                byte owner = GameState.dragObject.variant;
                GameState.dragObject = null;
                if (type == 39) {
                    ScriptRunner.dispatchEvent(13, owner, -1, -1);
                }
            }
            MapController.setGameMode(1);
            GameState.needsRender = true;
        }
    }

    /**
     * stepCamera runs on every call before the mode switch; mode 0 and unknown modes add nothing,
     * mode 1 edge-scrolls while buttonB is held, and mode 2 drags by the negated touch delta.
     */
    static void updateCameraScroll() {
        GameState.stepCamera();
        switch (GameState.cameraMode) {
            case 0:
                return;
            case 1:
                // scroll when the cursor is near a screen edge
                if (ViewControl.isHeld(GameState.buttonB)) {
                    int pointerX = GameState.pointerX;
                    int pointerY = GameState.pointerY;
                    int dx = 0;
                    int dy = 0;
                    int edge = GameState.edgeMargin;
                    int speed = GameState.edgeSpeed;
                    int screenW = GameState.screenWidth;
                    if (pointerX > screenW - edge) {
                        // Scroll speed grows in a straight line from 0 at the margin to speed at
                        // the edge. With edge 40, speed 20 and pointerX 10: -(20*30)/40 = -15.
                        dx = (speed * (edge - (screenW - pointerX))) / edge;
                    } else if (pointerX < edge) {
                        dx = -((speed * (edge - pointerX)) / edge);
                    }
                    int screenH = GameState.screenHeight;
                    // Vertical scrolling uses the same ramp on screenHeight; with edge 40, speed
                    // 20, screenH 320 and pointerY 300: (20*(40-20))/40 = 10.
                    if (pointerY > screenH - edge) {
                        dy = (speed * (edge - (screenH - pointerY))) / edge;
                    } else if (pointerY < edge) {
                        dy = -((speed * (edge - pointerY)) / edge);
                    }
                    ViewControl.moveCamera(dx, dy);
                    return;
                }
                return;
            case 2:
                // Drags count only once the summed absolute deltas exceed 10: deltas 6 and 5 give
                // 11 and scroll, while 5 and 5 do not.
                if (ViewControl.isHeld(GameState.buttonB) && Math.abs(GameState.touchDeltaX) + Math.abs(GameState.touchDeltaY) > 10) {
                    int dx = -GameState.touchDeltaX;
                    int dy = -GameState.touchDeltaY;
                    ViewControl.moveCamera(dx, dy);
                    if (dx == 0 && dy == 0) {
                        return;
                    }
                    // cameraMove records the step from clampDistance(dx, dy, 30), never above 40.
                    int clamped = GameState.clampDistance(dx, dy, 30);
                    GameState.cameraMove = clamped;
                    GameState.cameraMove = Math.min(clamped, 40);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Only raises the depth and logs it; the paused flag changes when updatePause runs.
     */
    public static void pushPause() {
        GameState.pauseDepth++;
        GameState.logMessage(" <pushPauseGame> stack: " + GameState.pauseDepth);
    }

    /**
     * boostTimer counts down only while positive and clamps at 0. timeRemaining is lowered on each
     * call; on reaching 0 it is clamped and the game enters mode 4 with phaseTimer 4000, as
     * setPlaying(false) does.
     */
    static void updateTimers() {
        if (GameState.boostTimer > 0 && (GameState.boostTimer -= GameState.frameDelta) <= 0) {
            GameState.boostTimer = 0;
        }
        if ((GameState.timeRemaining -= GameState.frameDelta) <= 0) {
            GameState.timeRemaining = 0;
            MapController.setGameMode(4);
            GameState.phaseTimer = 4000;
        }
    }

    /**
     * gameTime grows on every call, mode 0 included, and floating text is updated before the mode
     * switch.
     */
    static void update() {
        GameState.gameTime += GameState.frameDelta;
        TalentTreeUtil.updateFloatingText();
        switch (GameState.gameMode) {
            case 0:
                return;
            case 1:
                if ((GameState.phaseTimer -= GameState.frameDelta) <= 0) {
                    GameState.lastDelay = 200;
                    MapController.setGameMode(2);
                    setCurrentTarget(GameState.spawnChoices[GameState.randomRange(0, 10)]);
                    return;
                }
                return;
            case 2:
                // phaseTimer keeps falling in mode 2 only until it passes -2000.
                if (GameState.phaseTimer >= -2000) {
                    GameState.phaseTimer -= GameState.frameDelta;
                }
                updateTimers();
                updateSpawner();
                return;
            case 3:
                // Waits until gameTime reaches 1000, then draws targets until one differs from
                // lastChoice, runs the timers and goes back to mode 2; the spawner runs on each
                // call regardless.
                if (GameState.gameTime >= 1000) {
                    int target;
                    while ((target = GameState.spawnChoices[GameState.randomRange(0, 10)]) == GameState.lastChoice) {
                        ;
                    }
                    setCurrentTarget(target);
                    updateTimers();
                    MapController.setGameMode(2);
                }
                updateSpawner();
                return;
            case 4:
                if ((GameState.phaseTimer -= GameState.frameDelta) <= 0) {
                    // Ranks by thresholds spawnRates[13] to [15], best first: a score meeting [13]
                    // is rank 0, and one below [15] is rank 3. bonusScore then gains spawnRates[16
                    // + rank], so rank 2 adds spawnRates[18].
                    if (GameState.score >= GameState.spawnRates[13]) {
                        GameState.rank = 0;
                    } else if (GameState.score >= GameState.spawnRates[14]) {
                        GameState.rank = 1;
                    } else if (GameState.score >= GameState.spawnRates[15]) {
                        GameState.rank = 2;
                    } else {
                        GameState.rank = 3;
                    }
                    GameState.bonusScore += GameState.spawnRates[16 + GameState.rank];
                    MapInputHandler.setTextShown(27, 4, false);
                    MapInputHandler.setTextShown(27, 1, false);
                    MapInputHandler.setTextShown(27, 2, false);
                    MapInputHandler.setTextShown(27, 3, false);
                    GameFlow.openScreen(5, null, 9, true);
                    MapController.setGameMode(5);
                    GameState.setFlag(4, false);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static boolean isPaused() {
        return GameState.paused;
    }

    /**
     * Help text id is index + 1032 and title id is index + 1002, except that with altLabels pages
     * 7 and 8 use texts 1062 and 1063.
     */
    static void showHelpPage(int index) {
        String text = GameState.getText(index + 1032, 0);
        if (GameState.altLabels) {
            if (index == 7) {
                text = GameState.getText(1062, 0);
            }
            if (index == 8) {
                text = GameState.getText(1063, 0);
            }
        }
        MapInputHandler.setLabel(59, 6, text);
        MapInputHandler.setLabel(59, 11, GameState.getText(index + 1002, 0));
        // map the string id onto its position in the 24-entry sequence
        int mapped;
        switch (mapped = index + 1002) {
            case 1002:
                mapped = 1002;
                break;
            case 1003:
                mapped = 1003;
                break;
            case 1004:
                mapped = 1004;
                break;
            case 1006:
                mapped = 1005;
                break;
            case 1008:
                mapped = 1006;
                break;
            case 1009:
                mapped = 1007;
                break;
            case 1010:
                mapped = 1008;
                break;
            case 1011:
                mapped = 1009;
                break;
            case 1012:
                mapped = 1010;
                break;
            case 1013:
                mapped = 1011;
                break;
            case 1014:
                mapped = 1012;
                break;
            case 1015:
                mapped = 1013;
                break;
            case 1016:
                mapped = 1014;
                break;
            case 1017:
                mapped = 1015;
                break;
            case 1018:
                mapped = 1016;
                break;
            case 1019:
                mapped = 1017;
                break;
            case 1020:
                mapped = 1018;
                break;
            case 1021:
                mapped = 1019;
                break;
            case 1023:
                mapped = 1020;
                break;
            case 1025:
                mapped = 1021;
                break;
            case 1028:
                mapped = 1022;
                break;
            case 1029:
                mapped = 1023;
                break;
            case 1030:
                mapped = 1024;
                break;
            case 1031:
                mapped = 1025;
                break;
        }
        // Example: index 6 (id 1008) maps to 1006 and shows "5/24"; index 29 (id 1031) maps to
        // 1025 and shows "24/24".
        MapInputHandler.setLabel(59, 5, (mapped - 1002 + 1) + "/" + 24);
    }

    /**
     * Puts text 116 (mode 0) or 118 (any other mode) into textArgs[0], fills the '%' marks of text
     * 276 from textArgs, records mode in offerType and opens screen 19 with the result.
     */
    static void showNotEnoughMoney(int mode) {
        GameState.textArgs[0] = GameState.getText(mode == 0 ? 116 : 118, 0);
        String text = SoundHelper.replaceCharsWithArray(GameState.getText(276, 0), GameState.textArgs, '%');
        GameState.offerType = mode;
        GameFlow.openScreen(19, text);
    }
}
