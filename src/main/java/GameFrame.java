/**
 * Drives the achievement panel and the collection book. It records progress toward achievements,
 * grants their rewards, and evaluates per-set completion conditions. updateAchievementPanel first
 * consumes the startPending and stopPending requests, then reads input on layer 30 and places a
 * hint popup on layer 32 beside the chosen slot; drawAchievements later draws both layers from
 * achievedMask and the stored focus point. recordProgress updates counters in GameState and calls
 * unlockAchievement, which pays rewards from achievementData and persists everything through
 * saveAchievements. drawCollectionBook draws a clipped grid, laid out by layoutCollectionGrid, in
 * which drawCell fills layer 29 per item from the set's table, flag table and source rows.
 */
public final class GameFrame {

    static void updateAchievementPanel() {
        // The else-if means a start request wins when both flags are set: stopPending stays true
        // and is handled on the next call.
        if (GameState.startPending) {
            GameState.startPending = false;
            // The guard keeps a repeated start request from refreshing layer 30 or resuming the
            // countdown twice.
            if (!GameState.active) {
                GameState.active = true;
                MapLayerUtils.refreshLayerStates(30);
                GameLogic.resumeCountdown();
                GameState.hintShown = false;
            }
        } else if (GameState.stopPending) {
            GameState.stopPending = false;
            GameState.hintShown = false;
            if (GameState.active) {
                GameState.active = false;
                GameLogic.tickCountdown();
            }
        }
        if (GameState.active) {
            // A key of -1 is treated below as no cell hit, so holding buttonA without hitting a
            // cell hides the hint.
            int key = GameState.pollButton(30, 0, 0, -1);
            if (ViewControl.isHeld(GameState.buttonA)) {
                if (key == -1) {
                    GameState.hintShown = false;
                }
            }
            ViewControl.clearInput();
            // Held key 128 takes the same path as cell 3, so it closes the panel through
            // resetState.
            if (ViewControl.isHeld(128)) {
                key = 3;
            }
            switch (key) {
            case 3:
                // resetState only sets stopPending, so the panel is actually deactivated at the
                // start of the next call.
                resetState();
                SoundHelper.playSound(19, 0, false);
                break;
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
                // Cells 4 to 12 are the nine achievement slots; drawAchievements paints cell i+4
                // from bit i of achievedMask.
                int index = key;
                MapInputHandler.fillLayerDefault(GameState.rect, 30, index);
                int focusX = GameState.cellData[30][index][2];
                int focusY = GameState.cellData[30][index][3];
                // The focus point is the cell's own offset plus the centre of layer 30's
                // rectangle.
                focusX += (GameState.rect[0] + GameState.rect[2]) / 2;
                focusY += (GameState.rect[1] + GameState.rect[3]) / 2;
                GameState.focusX = focusX;
                GameState.focusY = focusY;
                int hintSlot;
                int itemHintSlot;
                // A focus in the left half of the screen shows hint entries 0 to 2 and hides 3 to
                // 5, and the right half does the reverse. For example, with screenWidth 240 and
                // focusX 100, slots 1 and 2 receive the texts.
                if (focusX <= GameState.screenWidth / 2) {
                    MapLayerUtils.setEnabledFlag(32, 0, true);
                    MapInputHandler.setTextShown(32, 1, true);
                    MapInputHandler.setTextShown(32, 2, true);
                    MapLayerUtils.setEnabledFlag(32, 3, false);
                    MapInputHandler.setTextShown(32, 4, false);
                    MapInputHandler.setTextShown(32, 5, false);
                    hintSlot = 1;
                    itemHintSlot = 2;
                } else {
                    MapLayerUtils.setEnabledFlag(32, 0, false);
                    MapInputHandler.setTextShown(32, 1, false);
                    MapInputHandler.setTextShown(32, 2, false);
                    MapLayerUtils.setEnabledFlag(32, 3, true);
                    MapInputHandler.setTextShown(32, 4, true);
                    MapInputHandler.setTextShown(32, 5, true);
                    hintSlot = 4;
                    itemHintSlot = 5;
                }
                // Map the pressed slot to its position in the hint string list
                switch (index) {
                // After this remap, slot 4 stays 4, slots 5 and 6 become 6 and 7, and slots 7 to
                // 12 become 10 to 15.
                case 5: // '\005'
                case 6: // '\006'
                    index++;
                    break;

                case 7: // '\007'
                case 8: // '\b'
                case 9: // '\t'
                case 10: // '\n'
                case 11: // '\013'
                case 12: // '\f'
                    index += 3;
                    break;
                }
                // Worked example: key 7 gives index 10 and stringIndex 6, so the hint is text 175
                // and the item hint is text 187.
                int stringIndex = index - 4;
                String hint = GameState.getText(169 + stringIndex, 0);
                String itemHint = GameState.getText(181 + stringIndex, 0);
                MapInputHandler.setLabel(32, hintSlot, hint);
                MapInputHandler.setLabel(32, itemHintSlot, itemHint);
                // This flag makes drawAchievements draw layer 32 at the stored focus.
                GameState.hintShown = true;
                SoundHelper.playSound(19, 0, false);
                break;
            }
            // Held key 256 also closes the panel and additionally clears pendingAction.
            if (ViewControl.isHeld(256)) {
                resetState();
                SoundHelper.playSound(19, 0, false);
                GameState.pendingAction = 0;
            }
        }
    }
    
    /**
     * Returns the number of set entries in collectedFlags, or 0 for an empty array.
     */
    static int countTrueFlags() {
        int length = GameState.collectedFlags.length;
        int count = 0;
        for (int j = 0; j < length; j++) {
            if (GameState.collectedFlags[j]) count++;
        }
        return count;
    }
    
    static void drawCollectionBook() {
        // The title label is built as text 997, a space and the cell's label, and each '%' in it
        // is replaced from formatArgs, with the completed count first and the total second.
        if (GameState.collectionsOpen) {
            int layer = 26;
            int cell = 4;
            int textId = 997;
            String title = GameState.cellLabels[layer][cell];
            String prefix = GameState.getText(textId, 0);
            String text = prefix + " " + title;
            GameState.formatArgs[0] = "" + GameState.collectionsComplete;
            GameState.formatArgs[1] = "" + GameState.collectionTotal;
            MapInputHandler.setLabel(layer, cell, SoundHelper.replaceCharsWithArray(text, GameState.formatArgs, '%'));
            MapLayerUtils.drawLayer(26, 0, 0);
            MapLayerUtils.restoreFixedCell(layer, cell);
            // The grid is drawn after layer 26 and before layer 62, so layer 62 appears on top of
            // the items.
            drawCollectionGrid();
            MapLayerUtils.drawLayer(62, 0, 0);
        }
    }

    /**
     * Bits 0 to 8 of achievedMask choose frame 30 (achieved) or 49 for value 6 of cells 4 to 12.
     * They match achievement types 0 to 8 in recordProgress.
     */
    static void drawAchievements() {
        if (GameState.active) {
            for (int i = 0; i < 9; i++) {
                int frame = 49;
                boolean achieved = (GameState.achievedMask & 1 << i) != 0;
                if (achieved) frame = 30;
                MapLayerUtils.setValueAt(30, i + 4, 6, frame);
            }
            MapLayerUtils.drawLayer(30, 0, 0);
        }
        // The hint is drawn after layer 30 so it sits above it. It depends only on hintShown, not
        // on active.
        if (GameState.hintShown) {
            MapLayerUtils.drawLayer(32, GameState.focusX, GameState.focusY);
        }
    }

    /**
     * type is both the achievement kind and its bit in achievedMask. Only types 0, 1 and 2 keep
     * counters; the other listed types unlock directly, and unlisted types do nothing.
     */
    static void recordProgress(int type, int value) {
        switch (type) {
        default:
            break;

        case 0: // '\0'
            // Type 0 collects up to 5 distinct values and unlocks on the fifth. For example, with
            // {3, 7} held, value 7 changes nothing, while value 9 is stored at index 2 and count
            // becomes 3. collectedValues must hold at least 5 entries.
            int count = GameState.distinctVariantCount;
            if (count < 5) {
                boolean alreadyHeld = false;
                if (count > 0) {
                    int values[] = GameState.collectedValues;
                    String ERR = " param error iSize " + count + ". Should be >= 0 and < aData.length " + values.length;
                    boolean found = false;
                    for (int k = 0; k < count; k++) {
                        if (values[k] != value) continue;
                        found = true;
                        break;
                    }
                    if (found) alreadyHeld = true;
                }
                if (!alreadyHeld) {
                    GameState.collectedValues[count] = value;
                    count++;
                    // Index 6 of dirtyFlags is the same number as the record id that
                    // saveAchievements writes.
                    GameState.dirtyFlags[6] = true;
                }
                // count reaches 5 only right after an addition, because it is below 5 on entry, so
                // the unlock fires once.
                if (count == 5) unlockAchievement(type);
            }
            // The count is written back even when unchanged, keeping distinctVariantCount and
            // collectedValues in step.
            GameState.distinctVariantCount = count;
            break;

        case 1: // '\001'
            // The cap stops the counter at 150, so the unlock fires only on the call that reaches
            // it. Type 2 works the same way with 250.
            if (GameState.animalsFoundTotal < 150) {
                GameState.animalsFoundTotal++;
                GameState.dirtyFlags[6] = true;
                if (GameState.animalsFoundTotal == 150) unlockAchievement(type);
            }
            break;

        case 2: // '\002'
            if (GameState.pairsFoundTotal < 250) {
                GameState.pairsFoundTotal++;
                GameState.dirtyFlags[6] = true;
                if (GameState.pairsFoundTotal == 250) unlockAchievement(type);
            }
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 7: // '\007'
        case 8: // '\b'
            // These types unlock on their first report and ignore value.
            unlockAchievement(type);
            break;

        case 6: // '\006'
            // Type 6 unlocks once a reported value reaches 500000; smaller values leave nothing
            // recorded.
            if (value >= 500000) unlockAchievement(type);
            break;
        }
    }

    /**
     * Returns the set's entry table for sets 0 to 2, or null for any other set. Callers that read
     * its length must pass 0 to 2.
     */
    static int[][] getTable(int set) {
        int table[][];
        switch (set) {
        default:
            table = null;
            break;

        case 0: // '\0'
            table = GameState.table0;
            break;

        case 1: // '\001'
            table = GameState.table1;
            break;

        case 2: // '\002'
            table = GameState.table2;
            break;
        }
        return table;
    }

    /**
     * Per-set progress flags, indexed by item row and then by entry; isRowComplete and drawCell
     * read them.
     */
    private static boolean[][] getFlagTable(int set) {
        boolean flags[][];
        switch (set) {
        default:
            flags = null;
            break;

        case 0: // '\0'
            flags = GameState.learnedTrees;
            break;

        case 1: // '\001'
            flags = GameState.collectedTrees;
            break;

        case 2: // '\002'
            flags = GameState.spellTrees;
            break;
        }
        return flags;
    }

    /**
     * Rewards and saving happen only when the bit was not already set, so repeated unlocks of the
     * same type do nothing.
     */
    private static void unlockAchievement(int type) {
        String ERR = " param error iAchievType " + type;
        int oldMask = GameState.achievedMask;
        // Bit type of achievedMask marks achievement type, so type must stay below 31 for the bit to land
        // inside a positive int; type 3 gives mask bit 8.
        int bit = 1 << type;
        GameState.achievedMask |= bit;
        if (oldMask != GameState.achievedMask) {
            // pendingMask collects newly earned bits separately from achievedMask.
            GameState.pendingMask |= bit;
            // Column 0 of the type's row goes to currency 1, column 1 to currency 0, and column 2
            // to currency 2. loadAchievementData must have filled achievementData first.
            int diamonds = GameState.achievementData[type][0];
            int coins = GameState.achievementData[type][1];
            int food = GameState.achievementData[type][2];
            GameState.addCurrency(0, coins, true);
            GameState.addCurrency(1, diamonds, true);
            GameState.addCurrency(2, food, true);
            GameFlow.openScreen(9, null, -1, false);
            GameFlow.updateLevel(true);
            saveAchievements();
        }
    }

    /**
     * Saves the current clip, draws every item of sets 0 to 2 inside visibleBounds, and then puts
     * the clip back so later drawing is not cut off.
     */
    static void drawCollectionGrid() {
        int clipX = GameState.getClipX(GameState.graphics, true);
        int clipY = GameState.getClipY(GameState.graphics, true);
        int clipWidth = GameState.getClipWidth(GameState.graphics, true);
        int clipHeight = GameState.getClipHeight(GameState.graphics, true);
        int x0 = GameState.visibleBounds[0];
        int y0 = GameState.visibleBounds[1];
        int x1 = GameState.visibleBounds[2];
        int y1 = GameState.visibleBounds[3];
        // The bounds are inclusive, hence the +1: bounds 10 to 209 give a width of 200.
        GameState.setClip(GameState.graphics, x0, y0, x1 - x0 + 1, y1 - y0 + 1, true);
        int cell = 0;
        for (int set = 0; set < 3; set++) {
            int table[][] = getTable(set);
            for (int item = 0; item < table.length; item++) {
                // Positions come from scrollPane using one running cell index across all sets. For
                // example, sets of 5, 4 and 3 items use cells 0 to 11.
                int x = GameState.visibleBounds[0] + GameState.scrollPane.getCellX(cell);
                int y = GameState.visibleBounds[1] + GameState.scrollPane.getCellY(cell);
                cell++;
                // Cells are counted across all three sets in order; drawCell skips those out of view.
                drawCell(set, item, x, y);
            }
        }
        // lastIndex becomes the total cell count minus one, which is 11 in the example above.
        GameState.lastIndex = cell - 1;
        GameState.setClip(GameState.graphics, clipX, clipY, clipWidth, clipHeight, true);
    }

    /**
     * The required count depends on levelIndex: 41 and up needs 8, 20 to 40 needs 6, 10 to 19
     * needs 4, and 0 to 9 needs 3. The method counts costTable slots that hold an object of kind
     * 38 and stops as soon as the count is reached. With no such objects it returns false at any
     * level.
     */
    private static boolean hasEnoughItems() {
        int level = GameState.levelIndex;
        int needed = 0;
        if (level >= 41) needed = 8;
        else if (level >= 20) needed = 6;
        else if (level >= 10) needed = 4;
        else if (level >= 0) needed = 3;
        int found = 0;
        int enough = 0;
        int slotCount = GameObject.costTable.length;
        for (int slot = 0; slot < slotCount; slot++) {
            GameObject entry = GameObject.findFirstOfKind(38, slot);
            if (entry == null) continue;
            found++;
            if (found >= needed) {
                enough = 1;
                break;
            }
        }
        return enough != 0;
    }

    /**
     * True when every flag in row iRow of the set's flag table is set; an empty row counts as
     * complete.
     */
    static boolean isRowComplete(int iSet, int iRow) {
        boolean flags[][] = getFlagTable(iSet);
        boolean subtable[] = flags[iRow];
        for (int k = 0; k < subtable.length; k++)
            if (!flags[iRow][k])
                return false;

        return true;
    }

    static void saveAchievements() {
        GameLoader.waitForLock();
        // Six leading ints take 24 bytes, plus 4 bytes per collected value, so 5 values need 44
        // bytes. This assumes writeInt advances the offset by 4.
        int dataSize = 24 + 4 * GameState.collectedValues.length;
        byte[] buffer = GameState.allocBuffer(dataSize, false);
        int offset = 0;
        // The write order defines the layout of record 6, so any reader of that record must use
        // the same order.
        offset = GameState.writeInt(buffer, offset, GameState.achievedMask);
        offset = GameState.writeInt(buffer, offset, GameState.distinctVariantCount);
        offset = GameState.writeInt(buffer, offset, GameState.animalsFoundTotal);
        offset = GameState.writeInt(buffer, offset, GameState.pairsFoundTotal);
        offset = GameState.writeInt(buffer, offset, GameState.counterD);
        offset = GameState.writeInt(buffer, offset, GameState.counterG);
        for (int j = 0; j < GameState.collectedValues.length; j++) {
            offset = GameState.writeInt(buffer, offset, GameState.collectedValues[j]);
        }
        GameLoader.saveRecord(6, buffer);
        GameState.busy = false;
    }

    /**
     * For each container in the set's source table, collects column 1 of every member row whose
     * column 0 equals the container id, keeping member-row order. Member rows {0,7}, {1,3}, {0,9}
     * with two containers give [[7, 9], [3]] and return 2. Member rows with out-of-range ids are
     * ignored.
     */
    static int initTables(int iSet) {
        int sourceRows[][] = getSourceTable(iSet);
        int memberRows[][];
        switch (iSet) {
        case 0: // '\0'
            memberRows = GameState.sourceTable0;
            break;
        case 1: // '\001'
            memberRows = GameState.sourceTable1;
            break;
        case 2: // '\002'
            memberRows = GameState.sourceTable2;
            break;
        default:
            memberRows = null;
            break;
        }
        // Starting at -1 means a set with no containers returns -1.
        int maxCount = -1;
        int containerCount = sourceRows.length;
        int table[][] = new int[containerCount][];
        for (int containerId = 0; containerId < containerCount; containerId++) {
            int count = 0;
            for (int k = 0; k < memberRows.length; k++) {
                if (containerId == memberRows[k][0])
                    count++;
            }

            maxCount = Math.max(count, maxCount);
            table[containerId] = new int[count];
            int filled = 0;
            int k = 0;
            // This second pass stops once count entries are filled; the first pass guarantees that
            // many matches exist.
            while (filled < count) {
                if (containerId == memberRows[k][0]) {
                    table[containerId][filled] = memberRows[k][1];
                    filled++;
                }
                k++;
            }
        }

        // The flag arrays mirror the shape of table, with one flag per member and one flag per
        // container.
        boolean flags[][] = new boolean[containerCount][];
        for (int k = 0; k < containerCount; k++) {
            flags[k] = new boolean[table[k].length];
            for (int m = 0; m < flags[k].length; m++)
                flags[k][m] = false;

        }

        boolean containerFlags[] = new boolean[containerCount];
        for (int l = 0; l < containerCount; l++)
            containerFlags[l] = false;

        // All three arrays are replaced together, so their shapes stay in step.
        GameState.slotArrays = table;
        GameState.flagSets = flags;
        GameState.slotFlags = containerFlags;
        return maxCount;
    }

    /**
     * Writes iItem into the shared argBuffer slot 0 and asks mode 1 for that single condition.
     */
    static boolean checkCondition(int iSet, int iItem) {
        GameState.argBuffer[0] = iItem;
        int result = evaluateCondition(iSet, 1, GameState.argBuffer, 1);
        return 0 != result;
    }

    /**
     * Mode 0 returns how many conditions the set has (3, 3, 2 and 1 for sets 0 to 3). Mode 1
     * evaluates condition iParams[0] as 1 or 0. Mode 2 returns a text id for the condition index:
     * 212, 215 or 218 plus the index for sets 0 to 2, and 223 for set 3. Other sets or modes give
     * -1.
     */
    static int evaluateCondition(int iSet, int iMode, int iParams[], int iParamSize) {
        int result = -1;
        switch (iSet) {
        case 0: // '\0'
            if (iMode == 0) {
                result = 3;
            } else if (iMode == 1) {
                int type = iParams[0];
                switch (type) {
                case 0: // '\0'
                    int needed = 0;
                    int levelCount = GameState.levelCounts[0][0];
                    // Every non-negative levelCount requires 2 nursery objects of kind 40; a
                    // negative one leaves the requirement at 0.
                    if (levelCount >= 2) needed = 2;
                    else if (levelCount >= 1) needed = 2;
                    else if (levelCount >= 0) needed = 2;
                    boolean enough = false;
                    int found = 0;
                    int objType = 40;
                    GameObject obj = GameObject.firstObject(objType);
                    // The walk stops early once enough nursery objects are found. With none found
                    // the condition is false even when needed is 0.
                    while (obj != null) {
                        if (obj.isNursery()) {
                            found++;
                            if (found >= needed) {
                                enough = true;
                                break;
                            }
                        }
                        obj = GameObject.findNextOfKind(objType);
                    }
                    result = enough ? 1 : 0;
                    break;

                case 1: // '\001'
                    result = 1;
                    break;

                default:
                    String ERR = "WARNING: unknown type " + type;
                    break;
                }
            } else if (iMode == 2) {
                int index = iParams[0];
                if ((index >= 0) && (index < 3)) return 212 + index;
                String ERR = "WARNING: unknown type " + index;
            }
            break;

        case 1: // '\001'
            if (iMode == 0) {
                result = 3;
            } else if (iMode == 1) {
                int type = iParams[0];
                switch (type) {
                case 0: // '\0'
                    // False when any object sits at rank 4 or no object of kind 39 exists.
                    if (GameObject.anyAtRank(4) ||
                            (null == GameObject.firstObject(39))) result = 0;
                    else result = 1;
                    break;

                case 1: // '\001'
                    result = 1;
                    break;

                case 2: // '\002'
                    // True only when an object of kind 39 exists and at least one of variants 2
                    // and 1 passes the check.
                    if ((GameObject.isNotNurseryVariant(2) ||
                            (GameObject.isNotNurseryVariant(1))) && (null != GameObject.firstObject(39))) result = 1;
                    else result = 0;
                    break;

                default:
                    String ERR = "WARNING: unknown type " + type;
                    break;
                }
            } else if (iMode == 2) {
                int index = iParams[0];
                if ((index >= 0) && (index < 3)) return 215 + index;
                String ERR = "WARNING: unknown type " + index;
            }
            break;

        case 2: // '\002'
            if (iMode == 0) {
                result = 2;
            } else if (iMode == 1) {
                int type = iParams[0];
                switch (type) {
                case 0: // '\0'
                    result = !hasEnoughItems() ? 0 : 1;
                    break;

                case 1: // '\001'
                    result = 1;
                    break;

                default:
                    String ERR = "WARNING: unknown type " + type;
                    break;
                }
            } else if (iMode == 2) {
                int index = iParams[0];
                if ((index >= 0) && (index < 2)) return 218 + index;
                String ERR = "WARNING: unknown type " + index;
            }
            break;

        case 3: // '\003'
            if (iMode == 0) {
                result = 1;
            } else if (iMode == 1) {
                int type = iParams[0];
                switch (type) {
                case 0: // '\0'
                    result = !hasMinimumCount() ? 0 : 1;
                    break;

                default:
                    String ERR = "WARNING: unknown type " + type;
                    break;
                }
            } else if (iMode == 2) {
                int index = iParams[0];
                // Set 3 has only condition 0, so only index 0 maps to a text id.
                if ((index >= 0) && (index < 1)) return 223 + index;
                String ERR = "WARNING: unknown type " + index;
            }
            break;

        default:
            String ERR = " WARNING: unknown type " + iSet;
            break;
        }
        return result;
    }

    /**
     * Rows of the set's source table. drawCell and grantCollectionReward read columns 1 to 4 of
     * row iItem, and initTables uses the row count as its container count.
     */
    static int[][] getSourceTable(int set) {
        int table[][];
        switch (set) {
        default:
            table = null;
            break;

        case 0: // '\0'
            table = GameState.sourceTableA;
            break;

        case 1: // '\001'
            table = GameState.sourceTableB;
            break;

        case 2: // '\002'
            table = GameState.sourceTableC;
            break;
        }
        return table;
    }

    /**
     * Level 10 and above needs 5 objects of kind 41 across distanceTable slots, and levels 0 to 9
     * need 3; the count stops as soon as the requirement is met.
     */
    private static boolean hasMinimumCount() {
        int level = GameState.levelIndex;
        int needed = 0;
        if (level >= 10) needed = 5;
        else if (level >= 0) needed = 3;
        int found = 0;
        int enough = 0;
        int slotCount = GameObject.distanceTable.length;
        for (int slot = 0; slot < slotCount; slot++) {
            int objType = 41;
            GameObject entry = GameObject.findFirstOfKind(objType, slot);
            if (entry == null) continue;
            found++;
            if (found >= needed) {
                enough = 1;
                break;
            }
        }
        return 0 != enough;
    }

    private static void resetState() {
        // Clearing start and setting stop makes the next updateAchievementPanel call deactivate
        // the panel and tick the countdown.
        GameState.startPending = false;
        GameState.stopPending = true;
        MenuController.setMode(0);
    }

    static void handleEvent(int kind, int variant) {
        switch (kind) {
        case 38: // '&'
        {
            GameState.applyItem(variant);
        }
        break;

        // Kind 39 walks the selections for variant with an increasing index until selRow comes
        // back as -1. Each newly set learnedTrees cell may complete its row.
        case 39: // '\''
            int index = 0;
            int row;
            do {
                GameState.setSelection(0, variant, index);
                index++;
                row = GameState.selRow;
                int col = GameState.selCol;
                if (row != -1) {
                    // Only a change from unset to set can trigger completion, so each row's reward
                    // and event fire at most once.
                    boolean wasSet = GameState.learnedTrees[row][col];
                    GameState.learnedTrees[row][col] = true;
                    if (!wasSet) {
                        GameState.dirtyFlags[8] = true;
                        boolean complete = isRowComplete(0, row);
                        if (complete) {
                            ScriptRunner.dispatchEvent(22, 39, row, -1);
                            GameState.logMessage(" ANIMAL COLLECTION COMPLETED " + row);
                            GameState.learnedFlags[row] = true;
                            grantCollectionReward(0, row);
                            GameState.dirtyFlags[8] = true;
                        }
                    }
                }
            } while (row != -1);
            break;

        case 41: // ')'
            TalentTreeUtil.collectTreeNodes(variant);
            break;
        }
    }

    /**
     * visibleBounds come from cell 5 of layer 26: position columns 2 and 3 plus offset columns 5
     * and 6, with width and height in columns 7 and 8. For example, x 10, offset 4 and width 200
     * give bounds 14 to 213.
     */
    static void layoutCollectionGrid() {
        GameState.visibleBounds[0] = GameState.cellData[26][5][2] + GameState.cellData[26][5][5];
        GameState.visibleBounds[1] = GameState.cellData[26][5][3] + GameState.cellData[26][5][6];
        GameState.visibleBounds[2] = (GameState.visibleBounds[0] + GameState.cellData[26][5][7]) - 1;
        GameState.visibleBounds[3] = (GameState.visibleBounds[1] + GameState.cellData[26][5][8]) - 1;
        // The item size comes from cell 0 of layer 29, the same template that drawCell fills.
        MapInputHandler.fillLayerBounds(GameState.rect, 29, 0);
        int width = GameState.rect[2] - GameState.rect[0] + 1;
        int height = GameState.rect[3] - GameState.rect[1] + 1;
        int rowGap = GameState.cellData[26][5][9];
        GameState.scrollPane.setItemCount(width);
        GameState.scrollPane.setColumns(height);
        // Horizontal spacing adds a fixed 20, while vertical spacing adds the row gap from column
        // 9. Columns 10 and 11 lock each axis, and both offsets restart at 0.
        GameState.scrollPane.setCellWidth(width + 20);
        GameState.scrollPane.setCellHeight(height + rowGap);
        GameState.scrollPane.setLockX(0 != GameState.cellData[26][5][10]);
        GameState.scrollPane.setLockY(0 != GameState.cellData[26][5][11]);
        GameState.scrollPane.resetOffsetX(0);
        GameState.scrollPane.setOffsetY(0);
    }

    /**
     * Stops at the first unmet condition. A set reporting zero conditions counts as complete.
     */
    static boolean isAllComplete(int iSet) {
        int mode = 0;
        int count = evaluateCondition(iSet, mode, null, 0);
        for (int j = 0; j < count; j++) {
            boolean met = checkCondition(iSet, j);
            if (!met) return false;
        }
        return true;
    }

    static void loadAchievementData() {
        // Pack "/7" stays open only while object 20 is read as the achievement reward table.
        // unlockAchievement indexes its rows by type.
        GameState.openPack("/7");
        GameState.achievementData = (int[][]) GameState.loadObjectArray(20);
        GameState.achievementData = GameLogic.removeEmptyRows(GameState.achievementData);
        GameState.closePack();
    }

    static void grantCollectionReward(int iSet, int iItem) {
        // The chosen set and item are stored in GameState before the reward screen opens.
        GameState.selectedGroup = iSet;
        GameState.selectedEntry = iItem;
        int table[][] = getSourceTable(iSet);
        // Source columns 1 to 4 go to currencies 1, 0, 3 and 2 in that order.
        int diamonds = table[iItem][1];
        int coins = table[iItem][2];
        int xp = table[iItem][3];
        int food = table[iItem][4];
        GameState.addCurrency(0, coins, true);
        GameState.addCurrency(1, diamonds, true);
        GameState.addCurrency(3, xp, true);
        GameState.addCurrency(2, food, true);
        GameFlow.openScreen(8, null, -1, true);
        GameFlow.updateLevel(true);
    }

    /**
     * Fills layer 29 for one item and draws it only when the tile at iX, iY overlaps
     * visibleBounds. The draw is shifted up by the template's column 3 offset.
     */
    static void drawCell(int iSet, int iItem, int iX, int iY) {
        int drawY = iY - GameState.cellData[29][0][3];
        MapInputHandler.fillLayerTile(GameState.rect, 29, 0, iX, iY);
        if (GameState.rectsOverlap(GameState.visibleBounds, GameState.rect)) {
            boolean flags[][] = getFlagTable(iSet);
            boolean isComplete = isRowComplete(iSet, iItem);
            MapLayerUtils.setFrameIndex(29, 0, isComplete ? 19 : 20);
            // Set 0 items 1 to 3 use text images 2 to 4, and every other item keeps its own index.
            // For example, set 0 item 2 gives text 193 + 3 = 196.
            int imgIdx = iItem;
            int stringOffset = 0;
            switch (iSet) {
            case 0: // '\0'
                switch (iItem) {
                case 1: // '\001'
                    imgIdx = 2;
                    break;

                case 2: // '\002'
                    imgIdx = 3;
                    break;

                case 3: // '\003'
                    imgIdx = 4;
                    break;

                default:
                    break;
                }
                break;

            case 1: // '\001'
                switch (iItem) {
                case 0: // '\0'
                    imgIdx = 0;
                    break;

                default:
                    break;
                }
                break;

            case 2: // '\002'
                switch (iItem) {
                case 0: // '\0'
                    imgIdx = 0;
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            switch (iSet) {
            case 0: // '\0'
                stringOffset = 193;
                break;

            case 1: // '\001'
                stringOffset = 198;
                break;

            case 2: // '\002'
                stringOffset = 202;
                break;

            default:
                stringOffset = -1;
                break;
            }
            MapInputHandler.setLabel(29, 7, GameState.getText(stringOffset + imgIdx, 0));
            int labelId = 0;
            int requirement = 0;
            int altLabelId = 0;
            int source[][] = getSourceTable(iSet);
            // Column 1 gives the main label and column 4 the alternate label, which is shown only
            // when the column 2 requirement is zero or less.
            labelId = source[iItem][1];
            requirement = source[iItem][2];
            altLabelId = source[iItem][4];
            if (requirement <= 0) {
                MapLayerUtils.setFrameIndex(29, 9, 8);
                MapInputHandler.setLabel(29, 11, GameState.getText(altLabelId, GameState.languageIndex));
            }
            MapLayerUtils.setFrameIndex(29, 10, 6);
            MapInputHandler.setLabel(29, 12, GameState.getText(labelId, GameState.languageIndex));
            // A complete row shows frame 21 on cells 1 to 3; otherwise each cell shows 22 or 23
            // from its own flag. Flag rows need at least 3 entries.
            if (isComplete) {
                for (int j = 0; j < 3; j++)
                    MapLayerUtils.setFrameIndex(29, j + 1, 21);

            } else {
                for (int k = 0; k < 3; k++)
                    MapLayerUtils.setFrameIndex(29, k + 1, flags[iItem][k] ? 22 : 23);

            }
            int table[][] = getTable(iSet);
            for (int l = 0; l < 3; l++) {
                int cell = l + 4;
                int icon = 0;
                switch (iSet) {
                case 0: // '\0'
                    icon = 43;
                    break;
                case 1: // '\001'
                    icon = 41;
                    break;
                case 2: // '\002'
                    icon = 42;
                    break;
                default:
                    icon = -1;
                    break;
                }
                MapLayerUtils.setValueAt(29, cell, 5, icon);
                // Entry frames depend on the set: set 0 uses the value as is, set 2 uses twice the
                // value, and set 1 uses 3 plus twice the value. For example, a set 1 value of 2
                // gives frame 7.
                if (iSet == 0) MapLayerUtils.setFrameIndex(29, l + 4, table[iItem][l]);
                else if (iSet == 2) MapLayerUtils.setFrameIndex(29, l + 4, 0 + 2 * table[iItem][l]);
                else if (iSet == 1) MapLayerUtils.setFrameIndex(29, l + 4, 3 + 2 * table[iItem][l]);
                else MapLayerUtils.setFrameIndex(29, l + 4, 0);
                boolean missing = !flags[iItem][l];
                // Bit 8 of the cell's layer flags is set for a missing entry and cleared (-9 is
                // ~8) for one already collected.
                if (missing) GameState.layerFlags[29][l + 4] |= 8;
                else GameState.layerFlags[29][l + 4] &= -9;
            }

            MapLayerUtils.drawLayer(29, iX, drawY);
        }
    }
}
