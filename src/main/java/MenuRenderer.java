/**
 * Fills and updates menu layers from GameState: quest details and objectives on layer 19, level
 * rewards on layer 9, tabs and page arrows on layer 5, the quest list on layer 4 and nursery slots
 * on layer 12. The methods write through MapLayerUtils and MapInputHandler, so the cell numbers
 * here must match the layouts those helpers address. handleTouch turns pointer input over the
 * scrolling grid into a selection, then places, buys or opens an info screen for the touched
 * entry. showQuestDetails draws objectives directly and clears needsRefresh, after which
 * refreshObjectives redraws them only when that flag is set again.
 */
public final class MenuRenderer {
    /**
     * Redraws every objective slot of the selected quest only while needsRefresh is set, then
     * clears it. Unlike showQuestDetails, it has no cap of three slots.
     */
    static void refreshObjectives() {
        int slotCount = GameState.scriptData[GameState.selectedQuest].length;
        if (GameState.needsRefresh) {
            for (int i = 0; i < slotCount; i++) {
                showObjective(i);
            }
            GameState.needsRefresh = false;
        }
    }

    /**
     * Opens modal 28 for the selected quest, writes its title from state entry 5 and draws up to
     * three objectives. It enables one marker cell chosen by the objective count, and flags the
     * other rows on item 28's layer.
     */
    static void showQuestDetails() {
        GameState.itemState[28] = 0;
        GameFlow.setModal(28, true);
        MapInputHandler.setLabel(19, 3, GameState.getText(GameState.scriptStates[GameState.selectedQuest][5], 0));
        int length = GameState.scriptData[GameState.selectedQuest].length;
        // Clears state entry 4, the same entry showQuestList checks before enabling a quest's
        // marker.
        GameState.scriptStates[GameState.selectedQuest][4] = 0;
        for (int i = 0; i < 3; i++) {
            if (i < length) {
                showObjective(i);
            }
        }
        // Only counts 1 to 3 enable a marker: 1 enables cell 0, 2 enables cell 1 and 3 enables
        // cell 2. A longer quest enables none.
        if (length == 1) {
            MapLayerUtils.setEnabledFlag(19, 0, true);
        } else if (length == 2) {
            MapLayerUtils.setEnabledFlag(19, 1, true);
        } else if (length == 3) {
            MapLayerUtils.setEnabledFlag(19, 2, true);
        }
        GameState.pendingStep = 0;
        int layer = GameState.itemIds[28];
        // Sets bit 4 on cells 23 to 25 except the cell at length - 1; for length 2 those are cells
        // 23 and 25. With length 0 or above 3, all three get the bit.
        for (int i = 0; i < 3; i++) {
            if (i != length - 1) {
                GameState.layerFlags[layer][i + 23] |= 4;
            }
        }
        MapInputHandler.setCurrentLayer(layer);
        GameState.needsRefresh = false;
    }

    /**
     * Picks the info screen for an entry type: 39 opens screen 16, 41 opens 18, 40 opens 17 only
     * when isNotNurseryValue(id) is false, and anything else opens 15. handleTouch repeats the
     * same choice inline for locked entries.
     */
    private static void showItemAction(int type, int id) {
        if (type == 39) {
            GameFlow.openScreen(16, null);
        } else if (type == 41) {
            GameFlow.openScreen(18, null);
        } else if (type != 40 || GameObject.isNotNurseryValue(id)) {
            GameFlow.openScreen(15, null);
        } else {
            GameFlow.openScreen(17, null);
        }
    }

    /**
     * Fills the rewards panel on layer 9 for the level just finished, which is levelIndex + 1
     * on screen.
     */
    static void showRewards() {
        GameState.itemFlags[14] |= 8;
        // The checks use the displayed level and are not exclusive: levelIndex 14 (shown as 15)
        // records progress 3, and level 50 records 3, 4 and 5.
        if (GameState.levelIndex + 1 >= 15) {
            GameFrame.recordProgress(3, -1);
        }
        if (GameState.levelIndex + 1 >= 30) {
            GameFrame.recordProgress(4, -1);
        }
        if (GameState.levelIndex + 1 >= 50) {
            GameFrame.recordProgress(5, -1);
        }
        GameState.levelUpTimer = 0;
        GameLogic.resumeCountdown();
        MapInputHandler.setLabel(9, 11, "REWARDS");
        MapInputHandler.setLabel(9, 12, "" + (GameState.levelIndex + 1));
        // Item 14's frozen state is kept in savedFrozen before it is unfrozen.
        GameState.savedFrozen = GameFlow.isFrozen(14);
        GameFlow.setFrozen(14, false);
        GameLogic.pushPause();
        SoundHelper.playSound(12, 0, false);
        int rewardCount = 0;
        // levelIndex - 1 indexes the reward tables, so levelIndex must be at least 1 here.
        if (GameState.firstRewardKind[GameState.levelIndex - 1] != -1) {
            rewardCount++;
        }
        if (GameState.secondRewardKind[GameState.levelIndex - 1] != -1) {
            rewardCount++;
        }
        // When isPaidVersion is false, one extra reward is always counted. The total is capped at
        // two, the same limit the placement loop below stops at.
        if (!GloftWZMR.game.isPaidVersion()) {
            rewardCount++;
        }
        if (rewardCount > 2) {
            rewardCount = 2;
        }
        if (rewardCount > 0) {
            MapInputHandler.setTextShown(9, 11, true);
            MapLayerUtils.setEnabledFlag(9, 3, true);
            // Each reward takes three cells in a row starting at cell 4: two enabled graphic cells
            // and one text cell. Two rewards therefore cover cells 4 to 9.
            int cell = 4;
            for (int reward = 0; reward < rewardCount; reward++) {
                MapLayerUtils.setEnabledFlag(9, cell++, true);
                MapLayerUtils.setEnabledFlag(9, cell++, true);
                MapInputHandler.setTextShown(9, cell++, true);
            }
            if (rewardCount == 1) {
                // A single reward gets property 2 of cells 4 to 6 set to half the screen width
                // minus offsetX; with screenWidth 480 and offsetX 20, that is 220.
                MapLayerUtils.setValueAt(9, 4, 2, GameState.screenWidth / 2 - GameState.offsetX);
                MapLayerUtils.setValueAt(9, 5, 2, GameState.screenWidth / 2 - GameState.offsetX);
                MapLayerUtils.setValueAt(9, 6, 2, GameState.screenWidth / 2 - GameState.offsetX);
            }
            int placed = 0;
            // The unpaid version walks three entries and the paid version two. Every entry after
            // the first reads the second table. In the unpaid version an empty entry is replaced
            // by kind 1, value 1, amount 10.
            int i7 = GloftWZMR.game.isPaidVersion() ? 2 : 3;
            for (int entry = 0; entry < i7; entry++) {
                short kind;
                short value;
                short count;
                if (entry == 0) {
                    kind = GameState.firstRewardKind[GameState.levelIndex - 1];
                    value = GameState.firstRewardValue[GameState.levelIndex - 1];
                    count = GameState.firstRewardAmount[GameState.levelIndex - 1];
                } else {
                    kind = GameState.secondRewardKind[GameState.levelIndex - 1];
                    value = GameState.secondRewardValue[GameState.levelIndex - 1];
                    count = GameState.secondRewardAmount[GameState.levelIndex - 1];
                }
                if (!GloftWZMR.game.isPaidVersion()) {
                    if (kind == -1) {
                        kind = 1;
                        value = 1;
                        count = 10;
                    }
                } else if (kind == -1) {
                    // In the paid version an empty entry is skipped and uses no position.
                    continue;
                }
                // Returns once two rewards are placed, which ends the method.
                if (placed >= 2) {
                    return;
                }
                // placed counts rewards actually placed, so skipped entries leave no gap; entry counts
                // table entries.
                switch (kind) {
                    // Kind 0 looks up the grid cell for value and count and shows its icon in
                    // property 5 of the reward's second cell, 5 + placed * 3; for placed 1 that is
                    // cell 8, with its text at cell 9. Property 6 depends on the row: with entry
                    // value 2, row 1 gives 3 + 2 * 2 = 7, row 3 gives 4 and row 0 gives 2, while
                    // other rows use entry index 3.
                    case 0:
                        MapController.locateCell(value, count);
                        MapLayerUtils.setValueAt(9, 5 + (placed * 3), 5, MapController.getCellIcon(GameState.selRow, GameState.selCol));
                        if (GameState.selRow == 1) {
                            MapLayerUtils.setValueAt(9, 5 + (placed * 3), 6, 3 + (2 * GameState.cellEntries[GameState.selRow][GameState.selCol][2]));
                        } else if (GameState.selRow == 3) {
                            MapLayerUtils.setValueAt(9, 5 + (placed * 3), 6, 0 + (2 * GameState.cellEntries[GameState.selRow][GameState.selCol][2]));
                        } else if (GameState.selRow == 0) {
                            MapLayerUtils.setValueAt(9, 5 + (placed * 3), 6, GameState.cellEntries[GameState.selRow][GameState.selCol][2]);
                        } else {
                            MapLayerUtils.setValueAt(9, 5 + (placed * 3), 6, GameState.cellEntries[GameState.selRow][GameState.selCol][3]);
                        }
                        MapInputHandler.setTextShown(9, 5 + (placed * 3) + 1, true);
                        MapInputHandler.setLabel(9, 5 + (placed * 3) + 1, GameState.getText(160, 0));
                        break;
                    // Kind 1 shows icon set 4 with the icon for value and the amount formatted
                    // with numberFormat. Other kinds draw nothing but still use a position,
                    // because placed is incremented after the switch.
                    case 1:
                        MapLayerUtils.setEnabledFlag(9, 5 + (placed * 3), true);
                        MapLayerUtils.setValueAt(9, 5 + (placed * 3), 5, 4);
                        MapLayerUtils.setValueAt(9, 5 + (placed * 3), 6, GameState.iconIds[value]);
                        MapInputHandler.setTextShown(9, 5 + (placed * 3) + 1, true);
                        MapInputHandler.setLabel(9, 5 + (placed * 3) + 1, GameState.formatValue(count, GameState.numberFormat, "\u00a0"));
                        break;
                }
                placed++;
            }
        }
    }

    /**
     * Sets disabled on the tab cell for currentRow among cells 9 to 13 and clears it on the
     * others. Cell 32 is active when pageIndex is above 0. Cell 33 is active while marked entries
     * remain at three per page: pageIndex 1 with markedCount 7 turns it on because 6 < 7, while
     * markedCount 6 does not.
     */
    static void updatePageSelectors() {
        for (int i = 0; i < 5; i++) {
            if (i == GameState.currentRow) {
                MapLayerUtils.setDisabled(5, i + 9, true);
            } else {
                MapLayerUtils.setDisabled(5, i + 9, false);
            }
        }
        if (GameState.pageIndex > 0) {
            MapLayerUtils.setActiveFlag(5, 32, true);
        } else {
            MapLayerUtils.setActiveFlag(5, 32, false);
        }
        if ((GameState.pageIndex + 1) * 3 < GameState.markedCount) {
            MapLayerUtils.setActiveFlag(5, 33, true);
        } else {
            MapLayerUtils.setActiveFlag(5, 33, false);
        }
    }

    /**
     * Runs only when no move is pending or gameMode is 10. Inside viewRect, it scrolls while
     * buttonA is held, marks a drag after 20 units of vertical scroll, selects the owned cell
     * under the pointer, and on buttonC confirms that cell into activeSlot. The second half then
     * acts on the confirmed slot according to shopMode.
     */
    static void handleTouch() {
        if (GameState.pendingMove < 0 || GameState.gameMode == 10) {
            // touchActive is cleared on each call, so an action runs only in the call that
            // confirms a slot.
            GameState.touchActive = false;
            GameState.scrollPane.clearVelocity();
            int pointerX = GameState.pointerX;
            int pointerY = GameState.pointerY;
            int[] bounds = GameState.viewRect;
            // The right and bottom edges are inclusive, hence the - 1: a view 100 wide starting at
            // x 10 covers 10 to 109.
            if (MapInputHandler.isInRect(pointerX, pointerY, bounds[0], bounds[1], (bounds[0] + bounds[2]) - 1, (bounds[1] + bounds[3]) - 1)) {
                int offsetBefore = GameState.scrollPane.getOffsetY();
                if (ViewControl.isHeld(GameState.buttonA)) {
                    GameState.scrollPane.scroll(GameState.touchDeltaX, GameState.touchDeltaY);
                }
                // Only vertical offset counts toward a drag: offset 100 before and 78 after gives
                // 22, which passes the threshold of 20.
                int scrolled = offsetBefore - GameState.scrollPane.getOffsetY();
                if (Math.abs(scrolled) >= 20) {
                    GameState.dragged = true;
                }
                // Selection is rebuilt on each call: cleared here, then set again only if a press
                // is held on an owned cell, the lock allows it and no drag has happened.
                for (int i = 0; i < GameState.queuedCount; i++) {
                    GameState.itemSelected[i] = false;
                }
                int indexAt;
                // A non-negative lockedIndex limits selection to that one cell; pointer
                // coordinates are made relative to firstX and firstY before the lookup.
                if (ViewControl.isHeld(GameState.buttonA | GameState.buttonB) && (indexAt = GameState.scrollPane.indexAt(GameState.pointerX - GameState.firstX, GameState.pointerY - GameState.firstY)) >= 0 && GameState.itemOwned[indexAt] && (GameState.lockedIndex < 0 || GameState.lockedIndex == indexAt) && !GameState.dragged) {
                    GameState.itemSelected[indexAt] = true;
                }
                // buttonC ends any drag. It confirms only a cell that is owned, selected earlier
                // in this same call and allowed by the lock.
                if (ViewControl.isHeld(GameState.buttonC)) {
                    GameState.dragged = false;
                    if ((indexAt = GameState.scrollPane.indexAt(GameState.pointerX - GameState.firstX, GameState.pointerY - GameState.firstY)) >= 0 && GameState.itemOwned[indexAt] && GameState.itemSelected[indexAt] && (GameState.lockedIndex < 0 || GameState.lockedIndex == indexAt)) {
                        // eventX is the cell's column times cellSize from mapBaseX: with 4
                        // columns, index 6 is column 2, so a cellSize of 60 gives mapBaseX + 120.
                        int eventX = GameState.mapBaseX + ((indexAt % GameState.scrollPane.getColumns()) * GameState.cellSize);
                        ScriptRunner.dispatchEvent(3, GameState.eventSource, eventX, -1);
                        GameState.activeSlot = indexAt;
                        GameState.touchActive = true;
                        int touchY = GameState.pointerY - GameState.firstY;
                        int rowTop = GameState.scrollPane.getCellY(indexAt);
                        int belowTop = touchY - rowTop;
                        // a touch far enough below the row's top counts as a long touch
                        GameState.longTouch = belowTop > 55;
                    }
                }
            } else {
                // A pointer outside the view ends any drag and clears all selections.
                if (GameState.dragged) {
                    GameState.dragged = false;
                }
                for (int i = 0; i < GameState.queuedCount; i++) {
                    GameState.itemSelected[i] = false;
                }
            }
            int slot = GameState.activeSlot;
            if (GameState.touchActive && slot >= 0) {
                // itemTypes and itemIndices map the slot to its cellEntries row and column. Entry
                // 0 of that cell is the type and entry 1 the id.
                int row = GameState.itemTypes[slot];
                int col = GameState.itemIndices[slot];
                // shopMode 2 places the stored item and closes item 26. shopMode 1 activates an
                // available unit with that id at objectLevel, assigns it to the chosen nursery
                // slot, and opens item 31 unless a blocking script is running.
                if (GameState.shopMode == 2) {
                    int type = GameState.cellEntries[row][col][0];
                    int id = GameState.cellEntries[row][col][1];
                    GameLogic.placeStoredItem(type, id);
                    GameFlow.setItemActive(26, false, true);
                } else if (GameState.shopMode == 1) {
                    GameFlow.setItemActive(26, false, true);
                    GameObject unit = GameObject.findAvailableUnit(GameState.cellEntries[row][col][1], GameState.objectLevel);
                    GameState.currentObject = unit;
                    unit.activate();
                    TalentTreeUtil.assignSlot(GameState.currentObject, GameState.chosenNurserySlot, false);
                    if (ScriptRunner.hasBlockingScript()) {
                        GameFlow.setItemActive(26, false, true);
                    } else {
                        GameFlow.setItemActive(31, true, true);
                    }
                } else {
                    // In other modes, an owned entry shows a message screen with text 259. An
                    // unlocked entry goes through the availability and cost checks, and a locked
                    // entry opens an info screen by type.
                    int type = GameState.cellEntries[row][col][0];
                    int id = GameState.cellEntries[row][col][1];
                    MapLayerUtils.setActiveFlag(5, 34, false);
                    if (MapController.isOwned(type, id)) {
                        GameFlow.openScreen(0, GameState.getText(259, 0), -1, true);
                    } else if (MapController.isEntryUnlocked(type, id)) {
                        // An unavailable cell opens the info screen on a short touch; a long touch
                        // shows nothing.
                        if (!MapController.isCellAvailable(row, col)) {
                            if (GameState.longTouch) {
                                switch (type) {
                                    case 39:
                                    case 40:
                                    case 200:
                                        break;
                                    default:
                                        new StringBuffer().append(" Unknown type ").append(type);
                                        break;
                                }
                            } else {
                                showItemAction(type, id);
                            }
                        } else if (!MapController.canAffordCell(row, col)) {
                            // An unaffordable cell reports its cost type through
                            // showNotEnoughMoney on a long touch and opens the info screen on a
                            // short touch.
                            if (GameState.longTouch) {
                                int firstValue = MapController.getCostType(type, id);
                                MapLayerUtils.setActiveFlag(5, 34, false);
                                GameLogic.showNotEnoughMoney(firstValue);
                            } else {
                                showItemAction(type, id);
                            }
                        } else if (!GameState.longTouch && !ScriptRunner.hasBlockingScript()) {
                            MapLayerUtils.setActiveFlag(5, 34, false);
                            showItemAction(type, id);
                        } else {
                            GameFlow.setItemActive(26, false, true);
                            MapController.buyCell(row, col);
                        }
                    } else if (type == 39) {
                        GameFlow.openScreen(16, null);
                    } else if (type == 41) {
                        GameFlow.openScreen(18, null);
                    } else if (type != 40 || GameObject.isNotNurseryValue(id)) {
                        GameFlow.openScreen(15, null);
                    } else {
                        GameFlow.openScreen(17, null);
                    }
                }
                // Plays the click sound and resets input after any action, so one touch acts only once.
                SoundHelper.playSound(19, 0, false);
                ViewControl.resetInputState();
            }
        }
    }

    /**
     * Applies the same tab highlight as updatePageSelectors for an explicit tab but leaves the
     * page arrows alone. A tab outside 0 to 4 leaves every tab cell not disabled.
     */
    static void selectTab(int tab) {
        for (int i = 0; i < 5; i++) {
            if (i == tab) {
                MapLayerUtils.setDisabled(5, i + 9, true);
            } else {
                MapLayerUtils.setDisabled(5, i + 9, false);
            }
        }
    }

    /**
     * On item 34's layer, cell 7 and text 27 follow hudButtonsShown, cell 4 also turns on when
     * extraFlags[35] is set, and cell 6 also needs hasPremium. Cell 8 of layer 2 is turned off
     * while a blocking script runs, if it is active.
     */
    static void updateToggleButtons() {
        int layer;
        MapLayerUtils.setActiveFlag(layer = GameState.itemIds[34], 7, GameState.hudButtonsShown);
        MapLayerUtils.setActiveFlag(layer, 4, GameState.hudButtonsShown || GameState.extraFlags[35]);
        MapLayerUtils.setActiveFlag(layer, 6, GameState.hudButtonsShown && GameState.hasPremium);
        MapInputHandler.setTextShown(layer, 27, GameState.hudButtonsShown);
        if (ScriptRunner.hasBlockingScript() && MapLayerUtils.isSpecialActive(2, 8)) {
            MapLayerUtils.setEnabledFlag(2, 8, false);
        }
    }

    /**
     * Fills one row per active script on layer 4 from cell 2, taking values from that script's
     * state entries 7 and 8. It enables the marker cell i + 7 when state entry 4 is 1.
     */
    static void showQuestList() {
        GameState.itemState[36] = 1;
        for (int i = 0; i < GameState.activeCount; i++) {
            MapLayerUtils.setActiveFlag(4, i + 2, true);
            MapLayerUtils.setValueAt(4, i + 2, 5, GameState.scriptStates[GameState.activeScripts[i]][7]);
            MapLayerUtils.setValueAt(4, i + 2, 6, GameState.scriptStates[GameState.activeScripts[i]][8]);
            MapLayerUtils.setValueAt(4, i + 2, 8, GameState.scriptStates[GameState.activeScripts[i]][8]);
            MapLayerUtils.setValueAt(4, i + 2, 7, 0);
            MapLayerUtils.setValueAt(4, i + 2, 9, 1);
            if (GameState.scriptStates[GameState.activeScripts[i]][4] == 1) {
                MapLayerUtils.setEnabledFlag(4, i + 7, true);
            }
        }
        // Each script adds 30 to the scroll limit on top of 8, so three scripts give 98. 158 << 8
        // is 40448.
        GameState.scrollLimit = 8 + (30 * GameState.activeCount);
        GameState.itemData[36][2] = 158 << 8;
    }

    /**
     * Draws one level slot on layer 19; each slot uses six cells starting at 5 + 6 * slot, so slot 2
     * starts at cell 17.
     */
    private static void showObjective(int slot) {
        int cell = 5 + (slot * 6);
        short total = GameState.scriptData[GameState.selectedQuest][slot][5];
        short progress = GameState.scriptData[GameState.selectedQuest][slot][6];
        // The returned index selects the value in scriptValues. Without premium, index 0 hides the
        // value cell instead of labeling it.
        int entryIndex = ScriptRunner.getScriptSlot(GameState.selectedQuest, slot);
        if (!GameState.hasPremium && entryIndex == 0) {
            MapLayerUtils.setActiveFlag(19, cell, false);
        } else {
            MapLayerUtils.setActiveFlag(19, cell, true);
            MapInputHandler.setLabel(19, cell, "" + GameState.scriptValues[entryIndex]);
        }
        // Status 1 in entry 0 locks and hides the first cell, enables cell + 2 and clears the
        // progress label. Otherwise progress shows as progress/total only when total is positive,
        // for example 3/5.
        if (slot < GameState.scriptData[GameState.selectedQuest].length && GameState.scriptData[GameState.selectedQuest][slot][0] == 1) {
            MapLayerUtils.setLocked(19, cell, true);
            MapLayerUtils.setHidden(19, cell, true);
        }
        if (GameState.scriptData[GameState.selectedQuest][slot][0] == 1) {
            MapLayerUtils.setEnabledFlag(19, cell + 2, true);
            MapInputHandler.setLabel(19, cell + 4, null);
        } else if (total > 0) {
            MapInputHandler.setLabel(19, cell + 4, "" + progress + "/" + total);
        }
        MapInputHandler.setLabel(19, cell + 3, GameState.getText(GameState.scriptData[GameState.selectedQuest][slot][4], 0));
        MapLayerUtils.setValueAt(19, cell + 1, 18, GameState.scriptData[GameState.selectedQuest][slot][7]);
        MapLayerUtils.setValueAt(19, cell + 1, 19, GameState.scriptData[GameState.selectedQuest][slot][8]);
        // The last cell is locked and hidden first. locateObjective runs only for slots whose
        // status is not 1, and a true result unlocks and shows that cell, so a status-1 slot keeps
        // it locked.
        MapLayerUtils.setActiveFlag(19, cell + 5, true);
        MapLayerUtils.setActiveFlag(19, cell + 1, true);
        MapLayerUtils.setLocked(19, cell + 5, true);
        MapLayerUtils.setHidden(19, cell + 5, true);
        int commandRan = GameState.scriptData[GameState.selectedQuest][slot][0] != 1 && ScriptRunner.locateObjective(GameState.selectedQuest, slot, true) ? 1 : 0;
        MapLayerUtils.setActiveFlag(19, cell + 5, true);
        MapLayerUtils.setActiveFlag(19, cell + 1, true);
        MapLayerUtils.setLocked(19, cell + 5, commandRan == 0);
        MapLayerUtils.setHidden(19, cell + 5, commandRan == 0);
    }

    /**
     * Event 2 refreshes the display and event 5 passes param to onButtonPressed. Event 6 sets the
     * selected operation's state to 1 and its itemData entry 2 to 150 << 8 (38400), and event 7
     * sets that state to 2. Other events are ignored.
     */
    public static void dispatchEvent(int event, int param) {
        if (event != 2) {
            if (event != 5) {
                if (event == 6) {
                    GameState.itemData[GameObject._selected_operation_id][2] = 150 << 8;
                    GameState.itemState[GameObject._selected_operation_id] = 1;
                    return;
                }
                if (event == 7) {
                    GameState.itemState[GameObject._selected_operation_id] = 2;
                    return;
                }
                return;
            }
            GameObject.onButtonPressed(param);
            return;
        }
        GameObject.refreshDisplay();
    }

    /**
     * Draws the nursery's three slots, four cells each from cell 8: one past the slot count, an empty slot,
     * or a used slot with title and time.
     */
    static void drawSlots() {
        int cell = 8;
        for (int slot = 0; slot < 3; slot++) {
            // The name text is hidden first, so only an occupied slot shows it.
            MapInputHandler.setTextShown(12, cell + 1, false);
            // Slots at or past openNurserySlots get value 2 and text 83. With two open slots, slot
            // 2 is one of these and uses cells 16 to 19.
            if (slot >= GameState.openNurserySlots) {
                MapLayerUtils.setValueAt(12, cell + 3, 6, 2);
                MapLayerUtils.setHidden(12, cell, false);
                MapLayerUtils.setLabelAt(12, cell, GameState.getText(83, 0));
                MapInputHandler.setTextShown(12, cell + 2, false);
            } else if (GameState.slots[slot] != null) {
                // Property 6 of the last cell is 3 when stats 8 and 9 are both zero, otherwise 0;
                // an empty slot gets 1. The time label appears only when stats 8 is non-zero.
                if (GameState.slots[slot].stats[8] == 0 && GameState.slots[slot].stats[9] == 0) {
                    MapLayerUtils.setValueAt(12, cell + 3, 6, 3);
                    MapInputHandler.setTextShown(12, cell + 2, false);
                } else {
                    MapLayerUtils.setValueAt(12, cell + 3, 6, 0);
                    MapInputHandler.setTextShown(12, cell + 2, false);
                }
                if (GameState.slots[slot].stats[8] == 0) {
                    MapInputHandler.setTextShown(12, cell + 1, true);
                    MapInputHandler.setLabel(12, cell + 1, SoundHelper.getAnimalName(MenuController.translateCode(GameState.slots[slot].variant, 0)));
                    MapInputHandler.setTextShown(12, cell + 2, false);
                } else {
                    MapInputHandler.setTextShown(12, cell + 1, true);
                    MapInputHandler.setLabel(12, cell + 1, SoundHelper.getAnimalName(MenuController.translateCode(GameState.slots[slot].variant, 0)));
                    MapInputHandler.setTextShown(12, cell + 2, true);
                    MapInputHandler.setLabel(12, cell + 2, SoundHelper.formatTime(GameState.slots[slot].stats[8], false));
                }
                MapLayerUtils.setHidden(12, cell, false);
                MapLayerUtils.setLabelAt(12, cell, GameState.getText(84, 0));
            } else {
                MapLayerUtils.setValueAt(12, cell + 3, 6, 1);
                MapLayerUtils.setHidden(12, cell, false);
                MapLayerUtils.setLabelAt(12, cell, GameState.getText(82, 0));
                MapInputHandler.setTextShown(12, cell + 2, false);
            }
            cell += 4;
        }
    }

    /**
     * Redraws the slots, then updates every slot before GameObject.runTimer(false) and activates them
     * after it.
     */
    static void refreshPanel() {
        drawSlots();
        MapLayerUtils.updateAnimations(12);
        for (int i = 0; i < 3; i++) {
            if (GameState.slots[i] != null) {
                GameState.slots[i].applyState();
            }
        }
        // Empty slots are skipped in both loops; every occupied slot's applyState finishes before
        // runTimer, and activate runs after it.
        GameObject.runTimer(false);
        for (int i = 0; i < 3; i++) {
            if (GameState.slots[i] != null) {
                GameState.slots[i].activate();
            }
        }
    }
}
