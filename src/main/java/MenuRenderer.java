public final class MenuRenderer {
    static void refreshItems() {
        // Refreshes every slot of the current level, but only while the refresh flag is set, then
        // clears the flag so later calls do nothing until it is raised again.
        int i = GameState.scriptData[GameState.selectedItem].length;
        if (GameState.needsRefresh) {
            for (int i3 = 0; i3 < i; i3++) {
                drawItemSlot(i3);
            }
            GameState.needsRefresh = false;
        }
    }

    /**
     * Builds the level info panel on layer 19: up to three item slots, a marker for how many slots
     * exist, and a flag on every slot cell except the last one.
     */
    static void showLevelInfo() {
        GameState.itemState[28] = 0;
        GameFlow.setFlagBit2(28, true);
        MapInputHandler.setLabel(19, 3, GameState.getText(GameState.scriptStates[GameState.selectedItem][5], 0));
        int length = GameState.scriptData[GameState.selectedItem].length;
        GameState.scriptStates[GameState.selectedItem][4] = 0;
        // Caps the loop at three slots, so a level with more than three entries shows only the
        // first three.
        for (int i = 0; i < 3; i++) {
            if (i < length) {
                drawItemSlot(i);
            }
        }
        // Enables one of three markers picked by the slot count; a count of zero or above three
        // enables none.
        if (length == 1) {
            MapLayerUtils.setEnabledFlag(19, 0, true);
        } else if (length == 2) {
            MapLayerUtils.setEnabledFlag(19, 1, true);
        } else if (length == 3) {
            MapLayerUtils.setEnabledFlag(19, 2, true);
        }
        int i2 = 0;
        GameState.pendingStep = 0;
        int i3 = GameState.itemIds[28];
        // Sets bit 4 on the cells for the columns after 23, skipping the last real slot; with two
        // slots, columns 23 and 25 get the bit and 24 does not.
        for (int i4 = 0; i4 < 3; i4++) {
            if (i4 != length - 1) {
                int i5 = 0;
                GameState.layerFlags[i3][i4 + 23] |= 4;
            }
        }
        MapInputHandler.setCurrentLayer(i3);
        GameState.needsRefresh = false;
    }

    /**
     * Chooses the screen for an item type: 39 opens 16, 41 opens 18, 40 opens 17 only when the
     * value is not passable, and anything else opens 15.
     */
    private static void showItemAction(int i, int i2) {
        if (i == 39) {
            GameFlow.openScreen(16, null);
        } else if (i == 41) {
            GameFlow.openScreen(18, null);
        } else if (i != 40 || false != GameObject.isNotTypeOneValue(i2)) {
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
        int i = 1;
        int i2 = 14;
        GameState.itemFlags[14] |= 8;
        // The three checks are separate, not else-if, so reaching level 50 records progress for
        // 15, 30 and 50 in one call.
        if (GameState.levelIndex + 1 >= 15) {
            GameFrame.recordProgress(3, -1);
        }
        if (GameState.levelIndex + 1 >= 30) {
            GameFrame.recordProgress(4, -1);
        }
        if (GameState.levelIndex + 1 >= 50) {
            GameFrame.recordProgress(5, -1);
        }
        GameState.timer = 0;
        GameLogic.resumeCountdown();
        MapInputHandler.setLabel(9, 11, "REWARDS");
        MapInputHandler.setLabel(9, 12, new StringBuffer().append("").append(GameState.levelIndex + 1).toString());
        GameState.savedVisible = GameFlow.isVisible(14);
        GameFlow.setVisible(14, false);
        GameLogic.pushPause();
        SoundHelper.playSound2(12, 0, false);
        // Counts the reward entries to show: each defined kind adds one, and an unlicensed game
        // adds one more, capped at two.
        int i3 = 0;
        // levelIndex - 1 indexes the reward tables, so levelIndex must be at least 1 here.
        if (GameState.rowA[GameState.levelIndex - 1] != -1) {
            i3++;
        }
        if (GameState.rowE[GameState.levelIndex - 1] != -1) {
            i3++;
        }
        if (!GloftWZMR.game.isPaidVersion()) {
            i3++;
        }
        if (i3 > 2) {
            i3 = 2;
        }
        if (i3 > 0) {
            MapInputHandler.setPressedFlag(9, 11, true);
            MapLayerUtils.setEnabledFlag(9, 3, true);
            // Each shown reward enables a group of three cells starting at cell 4; two rewards use
            // cells 4 to 9.
            int i4 = 4;
            for (int i5 = 0; i5 < i3; i5++) {
                MapLayerUtils.setEnabledFlag(9, i4++, true);
                MapLayerUtils.setEnabledFlag(9, i4++, true);
                MapInputHandler.setPressedFlag(9, i4++, true);
            }
            // A single reward has its three cells moved to the horizontal centre of the screen.
            if (i3 == 1) {
                MapLayerUtils.setValueAt(9, 4, 2, GameState.screenWidth / 2 - GameState.offsetX);
                MapLayerUtils.setValueAt(9, 5, 2, GameState.screenWidth / 2 - GameState.offsetX);
                MapLayerUtils.setValueAt(9, 6, 2, GameState.screenWidth / 2 - GameState.offsetX);
            }
            int i6 = 0;
            // An unlicensed game looks at a third entry as well, which fills in any undefined
            // reward.
            int i7 = GloftWZMR.game.isPaidVersion() ? 2 : 3;
            for (int i8 = 0; i8 < i7; i8++) {
                short s;
                short s2;
                short s3;
                if (i8 == 0) {
                    s = GameState.rowA[GameState.levelIndex - 1];
                    s2 = GameState.rowB[GameState.levelIndex - 1];
                    s3 = GameState.rowC[GameState.levelIndex - 1];
                } else {
                    s = GameState.rowE[GameState.levelIndex - 1];
                    s2 = GameState.rowF[GameState.levelIndex - 1];
                    s3 = GameState.rowG[GameState.levelIndex - 1];
                }
                // In an unlicensed game an undefined reward becomes kind 1, value 1, count 10; in
                // a licensed game it is skipped.
                if (!GloftWZMR.game.isPaidVersion()) {
                    if (s == -1) {
                        s = 1;
                        s2 = 1;
                        s3 = 10;
                    }
                } else if (s == -1) {
                    continue;
                }
                // No more than two rewards are drawn; once two are placed the method returns.
                if (i6 >= 2) {
                    return;
                }
                // i6 counts rewards actually placed, so skipped entries leave no gap; i8 counts
                // table entries.
                switch (s) {
                    // Kind 0 shows a map cell's icon, and its frame depends on the row the cell
                    // was found in.
                    case 0:
                        MapController.locateCell(s2, s3);
                        MapLayerUtils.setValueAt(9, 5 + (i6 * 3), 5, MapController.getCellIcon(GameState.selRow, GameState.selCol));
                        if (GameState.selRow == 1) {
                            MapLayerUtils.setValueAt(9, 5 + (i6 * 3), 6, 3 + (2 * GameState.cellEntries[GameState.selRow][GameState.selCol][2]));
                        } else if (GameState.selRow == 3) {
                            MapLayerUtils.setValueAt(9, 5 + (i6 * 3), 6, 0 + (2 * GameState.cellEntries[GameState.selRow][GameState.selCol][2]));
                        } else if (GameState.selRow == 0) {
                            MapLayerUtils.setValueAt(9, 5 + (i6 * 3), 6, GameState.cellEntries[GameState.selRow][GameState.selCol][2]);
                        } else {
                            MapLayerUtils.setValueAt(9, 5 + (i6 * 3), 6, GameState.cellEntries[GameState.selRow][GameState.selCol][3]);
                        }
                        MapInputHandler.setPressedFlag(9, 5 + (i6 * 3) + 1, true);
                        MapInputHandler.setLabel(9, 5 + (i6 * 3) + 1, GameState.getText(160, 0));
                        break;
                    // Kind 1 shows an icon from iconIds and the count formatted with the unit
                    // suffix.
                    case 1:
                        MapLayerUtils.setEnabledFlag(9, 5 + (i6 * 3), true);
                        MapLayerUtils.setValueAt(9, 5 + (i6 * 3), 5, 4);
                        MapLayerUtils.setValueAt(9, 5 + (i6 * 3), 6, GameState.iconIds[s2]);
                        MapInputHandler.setPressedFlag(9, 5 + (i6 * 3) + 1, true);
                        MapInputHandler.setLabel(9, 5 + (i6 * 3) + 1, GameState.formatValue(s3, GameState.scaleFactor, "\u00a0"));
                        break;
                }
                i6++;
            }
        }
    }

    /**
     * Highlights the selected tab among five, and shows the previous and next arrows only when
     * such a page exists.
     */
    static void updatePageSelectors() {
        for (int i = 0; i < 5; i++) {
            if (i == GameState.currentRow) {
                MapLayerUtils.setFlagBit2(5, i + 9, true);
            } else {
                MapLayerUtils.setFlagBit2(5, i + 9, false);
            }
        }
        if (GameState.pageIndex > 0) {
            MapLayerUtils.setActiveFlag(5, 32, true);
        } else {
            MapLayerUtils.setActiveFlag(5, 32, false);
        }
        // Pages hold three entries: with pageIndex 1 and 7 entries, 6 < 7 so the next arrow shows.
        if ((GameState.pageIndex + 1) * 3 < GameState.markedCount) {
            MapLayerUtils.setActiveFlag(5, 33, true);
        } else {
            MapLayerUtils.setActiveFlag(5, 33, false);
        }
    }

    /**
     * Runs only when no move is pending, or in mode 10; it updates the selection from the touch
     * and then acts on a touched cell.
     */
    static void handleTouch() {
        if (GameState.pendingMove < 0 || GameState.gameMode == 10) {
            GameState.touchActive = false;
            GameState.scrollPane.clearVelocity();
            int i = GameState.pointerX;
            int i2 = GameState.pointerY;
            int[] iArr = GameState.viewRect;
            int i3 = i2;
            int i4 = i;
            // The bounds are x, y, width and height; the right and bottom edges are inclusive,
            // hence the minus one.
            if (MapInputHandler.isInRect(i, i2, iArr[0], iArr[1], (iArr[0] + iArr[2]) - 1, (iArr[1] + iArr[3]) - 1)) {
                int position = GameState.scrollPane.getOffsetY();
                if (ViewControl.isHeld(GameState.buttonA)) {
                    GameState.scrollPane.scroll(GameState.touchDeltaX, GameState.touchDeltaY);
                }
                // A scroll of 20 or more since the last position marks the touch as a drag, and a
                // drag selects nothing.
                int position2 = position - GameState.scrollPane.getOffsetY();
                if (Math.abs(position2) >= 20) {
                    GameState.dragged = true;
                }
                // Clears every selection first, so at most one item is selected after this.
                for (int i5 = 0; i5 < GameState.queuedCount; i5++) {
                    GameState.itemSelected[i5] = false;
                }
                int indexAt;
                // A held touch selects the item under it only if that item is enabled, not
                // dragged, and either nothing is locked or it is the locked item.
                if (ViewControl.isHeld(GameState.buttonA | GameState.buttonB) && (indexAt = GameState.scrollPane.indexAt(GameState.pointerX - GameState.firstX, GameState.pointerY - GameState.firstY)) >= 0 && GameState.itemOwned[indexAt] && (GameState.lockedIndex < 0 || GameState.lockedIndex == indexAt) && !GameState.dragged) {
                    GameState.itemSelected[indexAt] = true;
                }
                // On release the drag flag is reset, and the item fires only if it is still the
                // selected one from the hold.
                if (ViewControl.isHeld(GameState.buttonC)) {
                    GameState.dragged = false;
                    if ((indexAt = GameState.scrollPane.indexAt(GameState.pointerX - GameState.firstX, GameState.pointerY - GameState.firstY)) >= 0 && GameState.itemOwned[indexAt] && GameState.itemSelected[indexAt] && (GameState.lockedIndex < 0 || GameState.lockedIndex == indexAt)) {
                        // The event x is the left edge of the touched cell's column.
                        int columns = GameState.mapBaseX + ((indexAt % GameState.scrollPane.getColumns()) * GameState.cellSize);
                        ScriptRunner.dispatchEvent(3, GameState.eventSource, columns, -1);
                        GameState.activeSlot = indexAt;
                        GameState.touchActive = true;
                        int rowTop = GameState.pointerY - GameState.firstY;
                        int rowTop2 = GameState.scrollPane.getCellY(indexAt);
                        int rowTop3 = rowTop - rowTop2;
                        // a touch far enough below the row's top counts as a long touch
                        GameState.longTouch = rowTop3 > 55;
                    }
                }
            } else {
                // A touch outside the bounds ends any drag and clears all selections.
                if (GameState.dragged) {
                    GameState.dragged = false;
                }
                for (int i6 = 0; i6 < GameState.queuedCount; i6++) {
                    GameState.itemSelected[i6] = false;
                }
            }
            int i7 = GameState.activeSlot;
            if (GameState.touchActive && i7 >= 0) {
                int i8 = GameState.itemTypes[i7];
                int i9 = GameState.itemIndices[i7];
                // The action mode picks the result: mode 2 sends the cell's two values as input,
                // mode 1 creates and places an object, and any other mode opens the screen for the
                // cell.
                if (GameState.screenMode == 2) {
                    int i10 = GameState.cellEntries[i8][i9][0];
                    int i11 = GameState.cellEntries[i8][i9][1];
                    int i12 = i10;
                    GameLogic.onTileTapped(i10, i11);
                    GameFlow.setItemActive(26, false, true);
                } else if (GameState.screenMode == 1) {
                    GameFlow.setItemActive(26, false, true);
                    GameObject gameObject = GameObject.findAvailableUnit(GameState.cellEntries[i8][i9][1], GameState.objectLevel);
                    GameState.currentObject = gameObject;
                    gameObject.activate();
                    TalentTreeUtil.assignSlot(GameState.currentObject, GameState.cardIndex, false);
                    // A blocking script keeps mode 26; without one the game moves to mode 31.
                    if (ScriptRunner.hasBlockingScript()) {
                        GameFlow.setItemActive(26, false, true);
                    } else {
                        GameFlow.setItemActive(31, true, true);
                    }
                } else {
                    int i13 = i8;
                    int i14 = i9;
                    int i15 = GameState.cellEntries[i13][i14][0];
                    int i16 = GameState.cellEntries[i13][i14][1];
                    MapLayerUtils.setActiveFlag(5, 34, false);
                    if (MapController.canUseCell(i15, i16)) {
                        GameFlow.openScreen(0, GameState.getText(259, 0), -1, true);
                    } else if (MapController.isCellMarked(i15, i16)) {
                        // A long touch on a cell that is not available does nothing for the known
                        // types.
                        if (false == MapController.isCellAvailable(i13, i14)) {
                            if (GameState.longTouch) {
                                switch (i15) {
                                    case 39:
                                    case 40:
                                    case 200:
                                        break;
                                    default:
                                        new StringBuffer().append(" Unknown type ").append(i15);
                                        break;
                                }
                            } else {
                                showItemAction(i15, i16);
                            }
                        } else if (false == MapController.isCellEnabled(i13, i14)) {
                            if (GameState.longTouch) {
                                int firstValue = MapController.getFirstValue(i15, i16);
                                MapLayerUtils.setActiveFlag(5, 34, false);
                                GameLogic.showStatus(firstValue);
                            } else {
                                showItemAction(i15, i16);
                            }
                        } else if (!GameState.longTouch && !ScriptRunner.hasBlockingScript()) {
                            MapLayerUtils.setActiveFlag(5, 34, false);
                            showItemAction(i15, i16);
                        } else {
                            GameFlow.setItemActive(26, false, true);
                            MapController.selectCell(i13, i14);
                        }
                    } else if (i15 == 39) {
                        GameFlow.openScreen(16, null);
                    } else if (i15 == 41) {
                        GameFlow.openScreen(18, null);
                    } else if (i15 != 40 || false != GameObject.isNotTypeOneValue(i16)) {
                        GameFlow.openScreen(15, null);
                    } else {
                        GameFlow.openScreen(17, null);
                    }
                }
                // Plays the click sound and resets input after any action, so one touch acts only once.
                SoundHelper.playSound2(19, 0, false);
                ViewControl.resetInputState();
            }
        }
    }

    static void selectItem(int i) {
        for (int i2 = 0; i2 < 5; i2++) {
            if (i2 == i) {
                MapLayerUtils.setFlagBit2(5, i2 + 9, true);
            } else {
                MapLayerUtils.setFlagBit2(5, i2 + 9, false);
            }
        }
    }

    /**
     * Sets the toggle buttons on the layer in slotIndex[34] from the help and premium flags.
     */
    static void updateToggleButtons() {
        int i;
        MapLayerUtils.setActiveFlag(i = GameState.itemIds[34], 7, GameState.helpVisible);
        MapLayerUtils.setActiveFlag(i, 4, GameState.helpVisible || GameState.extraFlags[35]);
        MapLayerUtils.setActiveFlag(i, 6, GameState.helpVisible && GameState.hasPremium);
        MapInputHandler.setPressedFlag(i, 27, GameState.helpVisible);
        if (ScriptRunner.hasBlockingScript() && MapLayerUtils.isSpecialActive(2, 8)) {
            MapLayerUtils.setEnabledFlag(2, 8, false);
        }
    }

    static void initShopItems() {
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
        // The panel is 8 units plus 30 for each entry; with 3 entries it is 98.
        GameState.scrollLimit = 8 + (30 * GameState.activeCount);
        // Stored in 8.8 fixed point, so the value is 158.
        GameState.itemData[36][2] = 158 << 8;
    }

    /**
     * Draws one level slot on layer 19; each slot uses six cells starting at 5 + 6 * i, so slot 2
     * starts at cell 17.
     */
    private static void drawItemSlot(int i) {
        int i2 = 5 + (i * 6);
        short s = GameState.scriptData[GameState.selectedItem][i][5];
        short s2 = GameState.scriptData[GameState.selectedItem][i][6];
        int entryIndex = ScriptRunner.getScriptSlot(GameState.selectedItem, i);
        // Without premium, entry 0 has its label cell hidden.
        if (!GameState.hasPremium && entryIndex == 0) {
            MapLayerUtils.setActiveFlag(19, i2, false);
        } else {
            MapLayerUtils.setActiveFlag(19, i2, true);
            MapInputHandler.setLabel(19, i2, new StringBuffer().append("").append(GameState.scriptValues[entryIndex]).toString());
        }
        if (i < GameState.scriptData[GameState.selectedItem].length && GameState.scriptData[GameState.selectedItem][i][0] == 1) {
            MapLayerUtils.setFlagBit16(19, i2, true);
            MapLayerUtils.setFlagBit4(19, i2, true);
        }
        // A state of 1 shows the done marker and clears the progress text; otherwise progress
        // shows as current/total when the total is above zero.
        if (GameState.scriptData[GameState.selectedItem][i][0] == 1) {
            MapLayerUtils.setEnabledFlag(19, i2 + 2, true);
            MapInputHandler.setLabel(19, i2 + 4, null);
        } else if (s > 0) {
            MapInputHandler.setLabel(19, i2 + 4, new StringBuffer().append("").append(s2).append( "/").append(s).toString());
        }
        MapInputHandler.setLabel(19, i2 + 3, GameState.getText(GameState.scriptData[GameState.selectedItem][i][4], 0));
        MapLayerUtils.setValueAt(19, i2 + 1, 18, GameState.scriptData[GameState.selectedItem][i][7]);
        MapLayerUtils.setValueAt(19, i2 + 1, 19, GameState.scriptData[GameState.selectedItem][i][8]);
        MapLayerUtils.setActiveFlag(19, i2 + 5, true);
        MapLayerUtils.setActiveFlag(19, i2 + 1, true);
        MapLayerUtils.setFlagBit16(19, i2 + 5, true);
        MapLayerUtils.setFlagBit4(19, i2 + 5, true);
        // The command runs only for slots whose state is not 1; if it succeeds, the bits on the
        // last cell are cleared.
        int i3 = GameState.scriptData[GameState.selectedItem][i][0] != 1 && ScriptRunner.tryRunCommand(GameState.selectedItem, i, true) ? 1 : 0;
        MapLayerUtils.setActiveFlag(19, i2 + 5, true);
        MapLayerUtils.setActiveFlag(19, i2 + 1, true);
        MapLayerUtils.setFlagBit16(19, i2 + 5, i3 == 0);
        MapLayerUtils.setFlagBit4(19, i2 + 5, i3 == 0);
    }

    /**
     * Event 2 refreshes stats, 5 activates the given object, 6 and 7 set the current item's state,
     * and other codes do nothing.
     */
    public static void dispatchEvent(int i, int i2) {
        if (i != 2) {
            if (i != 5) {
                if (i == 6) {
                    GameState.itemData[GameObject._selected_operation_id][2] = 150 << 8;
                    GameState.itemState[GameObject._selected_operation_id] = 1;
                    return;
                }
                if (i == 7) {
                    GameState.itemState[GameObject._selected_operation_id] = 2;
                    return;
                }
                return;
            }
            GameObject.onButtonPressed(i2);
            return;
        }
        GameObject.refreshDisplay();
    }

    /**
     * Draws the nursery's three slots, four cells each from cell 8: one past the slot count, an empty slot,
     * or a used slot with title and time.
     */
    static void drawSlots() {
        int i = 8;
        for (int i2 = 0; i2 < 3; i2++) {
            MapInputHandler.setPressedFlag(12, i + 1, false);
            if (i2 >= GameState.cardCount) {
                MapLayerUtils.setValueAt(12, i + 3, 6, 2);
                MapLayerUtils.setFlagBit4(12, i, false);
                MapLayerUtils.setLabelAt(12, i, GameState.getText(83, 0));
                MapInputHandler.setPressedFlag(12, i + 2, false);
            } else if (GameState.slots[i2] != null) {
                // A slot whose stats 8 and 9 are both zero uses frame 3, any other used slot frame
                // 0.
                if (GameState.slots[i2].stats[8] == 0 && GameState.slots[i2].stats[9] == 0) {
                    MapLayerUtils.setValueAt(12, i + 3, 6, 3);
                    MapInputHandler.setPressedFlag(12, i + 2, false);
                } else {
                    MapLayerUtils.setValueAt(12, i + 3, 6, 0);
                    MapInputHandler.setPressedFlag(12, i + 2, false);
                }
                if (GameState.slots[i2].stats[8] == 0) {
                    MapInputHandler.setPressedFlag(12, i + 1, true);
                    MapInputHandler.setLabel(12, i + 1, SoundHelper.getTitle(MenuController.translateCode(GameState.slots[i2].variant, 0)));
                    MapInputHandler.setPressedFlag(12, i + 2, false);
                } else {
                    MapInputHandler.setPressedFlag(12, i + 1, true);
                    MapInputHandler.setLabel(12, i + 1, SoundHelper.getTitle(MenuController.translateCode(GameState.slots[i2].variant, 0)));
                    MapInputHandler.setPressedFlag(12, i + 2, true);
                    MapInputHandler.setLabel(12, i + 2, SoundHelper.formatTime(GameState.slots[i2].stats[8], false));
                }
                MapLayerUtils.setFlagBit4(12, i, false);
                MapLayerUtils.setLabelAt(12, i, GameState.getText(84, 0));
            } else {
                MapLayerUtils.setValueAt(12, i + 3, 6, 1);
                MapLayerUtils.setFlagBit4(12, i, false);
                MapLayerUtils.setLabelAt(12, i, GameState.getText(82, 0));
                MapInputHandler.setPressedFlag(12, i + 2, false);
            }
            i += 4;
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
        GameObject.runTimer(false);
        for (int i2 = 0; i2 < 3; i2++) {
            if (GameState.slots[i2] != null) {
                GameState.slots[i2].activate();
            }
        }
    }
}
