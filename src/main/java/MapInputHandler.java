/**
 * Decides whether the pointer presses a layer button, keeps short-lived timer labels ticking,
 * keeps the camera field around the 480x320 screen, and works out cell rectangles from the shared
 * tables in GameState. Every method reads or writes GameState statics, so calls only make sense
 * once those tables are loaded. tryPressLayer first has fillLayerTile write the cell's rectangle
 * into the shared GameState.hitRect, pads it for certain cells, and tests it with isInRect. It
 * then sets each cell's pressed bit through MapLayerUtils.setPressed and consumes the input.
 * Frames are chosen from the cell's pressed, disabled and hidden bits.
 */
public final class MapInputHandler {

    /**
     * All four edges count as inside, so with left 10 and right 20 a px of 20 hits and 21 misses.
     */
    public static boolean isInRect(int px, int py, int left, int top, int right, int bottom) {
        if (px >= left && px <= right && py >= top && py <= bottom) {
            return true;
        }
        return false;
    }

    /**
     * Command 0 saves the current font before swapping in the overlay font, so previousFont can
     * later restore it; any other value selects the main font instead.
     */
    public static void handleCommand(int cmd) {
        switch (cmd) {
            case 0:
                GameState.previousFont = GameState.currentFont;
                GameState.currentFont = GameState.overlayFont;
                GameState.currentFont.setPalette(MapController.resolveLanguage(0));
                break;
            default:
                MapController.selectMainFont();
                break;
        }
    }

    /**
     * The layer must have been loaded first, because its label row stays null until then.
     */
    static void setLabel(int layerIdx, int cellIdx, String value) {
        GameState.cellLabels[layerIdx][cellIdx] = value;
    }

    /**
     * Returns true only when the pointer is inside the padded rectangle while button C is held and
     * button B is not. A locked cell, or one whose slot 10 is zero, returns false and leaves its
     * pressed bit as it was.
     */
    static boolean tryPressLayer(int layerIdx, int cellIdx, int offsetX, int offsetY) {
        boolean press = false;
        if (GameState.isLocked(layerIdx, cellIdx)) {
            return false;
        }
        if (GameState.cellData[layerIdx][cellIdx][10] == 0) {
            return false;
        }
        // Fills the shared hitRect, read below as left, top, right, bottom; if the cell has no
        // sprite the rectangle is not rewritten and keeps its earlier contents.
        fillLayerTile(GameState.hitRect, layerIdx, cellIdx, offsetX, offsetY);
        // Padding grows the rectangle on all four sides: hitRect {100, 50, 140, 70} with padding
        // 10 is tested as 90..150 by 40..80.
        int padding = 0;
        if (layerIdx == 3
                || layerIdx == 62
                || (layerIdx == 2 && (cellIdx == 18 || cellIdx == 17 || cellIdx == 5))
                || (layerIdx == 5 && cellIdx == 34)
                || (layerIdx == 12 && cellIdx == 6)
                || (layerIdx == 30 && cellIdx == 3)
                || (layerIdx == 37 && cellIdx == 2)
                || (layerIdx == 42 && (cellIdx == 4 || cellIdx == 3 || cellIdx == 5))) {
            padding = 5;
        }
        // Runs after the 5-pixel check and overrides it, so layer 3, which matches both, ends with
        // 10.
        if (layerIdx == 4
                || layerIdx == 59
                || layerIdx == 3
                || (layerIdx == 60 && (cellIdx == 9 || cellIdx == 7))
                || (layerIdx == 22 && (cellIdx == 7 || cellIdx == 6))) {
            padding = 10;
        }
        if (layerIdx == 19 && (cellIdx == 10 || cellIdx == 16 || cellIdx == 22)) {
            padding = 5;
        }
        if (isInRect(
                GameState.pointerX,
                GameState.pointerY,
                GameState.hitRect[0] - padding,
                GameState.hitRect[1] - padding,
                GameState.hitRect[2] + padding,
                GameState.hitRect[3] + padding)) {
            // On layer 42, while item 24 is active, item 3 or item 1 being active ends the call
            // with no change to any pressed bit.
            if (layerIdx == 42 && GameState.itemActive[24]) {
                if (GameState.itemActive[3] || GameState.itemActive[1]) {
                    return false;
                }
            }
            boolean handled = false;
            if (ViewControl.isHeld(GameState.buttonA | GameState.buttonB)) {
                handled = true;
                // Every button is cleared before this one is set, so at most this cell stays
                // pressed.
                resetAllButtons();
                MapLayerUtils.setPressed(layerIdx, cellIdx, true);
            }
            // If A or B and C are all held, both blocks run and the cell ends unpressed.
            if (ViewControl.isHeld(GameState.buttonC)) {
                handled = true;
                MapLayerUtils.setPressed(layerIdx, cellIdx, false);
                if (ViewControl.isHeld(GameState.buttonB)) {
                    press = false;
                } else {
                    press = true;
                }
            }
            // Input is consumed only when one of the blocks above ran, so a miss leaves it for
            // other cells.
            if (handled) {
                ViewControl.clearInput();
            }
        } else {
            MapLayerUtils.setPressed(layerIdx, cellIdx, false);
        }
        return press;
    }

    /**
     * Walks 10 slots, and a slot is active while its label is non-null. Each call adds frameDelta
     * to the elapsed time and counts the countdown down. Once the countdown is at or below zero,
     * the scroll count steps up by one. When it passes the label width it wraps by the width and
     * by the step. With width 50 and step 2, a count of 50 becomes 51, then -1, and the next step
     * reaches 0, which sets a pause of 20 calls.
     */
    public static void updateTimers() {
        for (int i = 0; i < 10; i++) {
            if (GameState.timerLabels[i] != null) {
                GameState.timerElapsed[i] += GameState.frameDelta;
                AnimationPlayer font = GameState.currentFont;
                String label = GameState.timerLabels[i];
                // measureText stores its result in the static AnimationPlayer.textWidth, so the
                // width must be read right after it; it uses whichever font handleCommand last
                // selected.
                font.measureText(label, null);
                int width = AnimationPlayer.textWidth;
                GameState.timerCountdown[i]--;
                if (GameState.timerCountdown[i] <= 0) {
                    GameState.timerCycles[i]++;
                    if (GameState.timerCycles[i] > width) {
                        GameState.timerCycles[i] -= width;
                        GameState.timerCycles[i] -= GameState.timerStep[i];
                    } else if (GameState.timerCycles[i] == 0) {
                        GameState.timerCountdown[i] = 20;
                    }
                    // Expiry is checked only on calls where the countdown has run out; then the
                    // slot is wiped and its label set to null, freeing it.
                    if (GameState.timerElapsed[i] - GameState.timerStart[i] >= 2000) {
                        GameState.timerStart[i] = 0;
                        GameState.timerElapsed[i] = 0;
                        GameState.timerLabels[i] = null;
                        GameState.timerCycles[i] = 0;
                        GameState.timerStep[i] = 0;
                        GameState.timerCountdown[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Setting the layer that is already current does nothing, so previousLayer keeps the layer
     * before it.
     */
    static void setCurrentLayer(int layerIdx) {
        if (layerIdx != GameState.currentLayer) {
            GameState.previousLayer = GameState.currentLayer;
            GameState.currentLayer = layerIdx;
        }
    }

    static void drawLayerRange(int layerIdx, int buttonCell, int offsetX, int offsetY) {
        // The button cell is drawn whatever its slot 10 holds; drawCell would skip it when that
        // slot is zero.
        GameState.drawButtonCell(GameState.graphics, layerIdx, buttonCell, offsetX, offsetY);
        // Draws the cells that follow the button, up to the next button.
        for (int i = buttonCell + 1; i < GameState.cellData[layerIdx].length && MapLayerUtils.getEntryType(layerIdx, i) != 6; i++) {
            MapLayerUtils.drawCell(layerIdx, i, offsetX, offsetY);
        }
    }

    /**
     * Same bounds as drawing with no offset.
     */
    static void fillLayerRect(int[] rect, int layerIdx, int cellIdx) {
        GameState.fillCellBounds(rect, layerIdx, cellIdx, 0, 0);
    }

    /**
     * Releases only if the given layer is the current one; current becomes -1, previousLayer keeps
     * it, and the result tells whether anything changed.
     */
    static boolean releaseCurrentLayer(int layerIdx) {
        if (layerIdx == GameState.currentLayer) {
            GameState.previousLayer = GameState.currentLayer;
            GameState.currentLayer = -1;
            return true;
        }
        return false;
    }

    /**
     * Slot 18 is what drawCell checks before drawing a type 2 text cell.
     */
    static void setTextShown(int layerIdx, int cellIdx, boolean enable) {
        GameState.cellData[layerIdx][cellIdx][18] = (short) (enable ? 1 : 0);
    }

    public static void updateCamera() {
        // The flag is cleared first, so the work runs once per request however often this is
        // called.
        if (GameState.needsCameraUpdate) {
            GameState.needsCameraUpdate = false;
            int fieldX = Camera.states[0][13];
            int fieldY = Camera.getY(0);
            int fieldW = GameState.viewW;
            int fieldH = GameState.viewH;
            int rectX = GameState.cameraX;
            int rectY = GameState.cameraY;
            // Moves the camera field so that the 480x320 screen lies inside it.
            if (!MapLayerUtils.isRectInside(rectX, rectY, 480, 320, fieldX, fieldY, fieldW, fieldH)) {
                // With fieldX 0 and fieldW 800, a rectX of 400 gives 880 >= 800, so fieldX becomes
                // 400 + 480 - 800 = 80. At an exact fit the shift is zero.
                if (rectX < fieldX) {
                    fieldX = rectX;
                } else if (rectX + 480 >= fieldX + fieldW) {
                    fieldX = rectX + 480 - fieldW;
                }
                if (rectY < fieldY) {
                    fieldY = rectY;
                } else if (rectY + 320 >= fieldY + fieldH) {
                    fieldY = rectY + 320 - fieldH;
                }
                Camera.setPosition(0, fieldX, fieldY);
            }
            // Centering is done after the field move, and once only, since the flag is cleared.
            if (GameState.needsCenter) {
                Camera.center(0);
                GameState.needsCenter = false;
            }
            Camera.update(null, 0, 0, 0);
        }
    }

    static AnimationPlayer getLayerByIndex(int layerIdx) {
        // Goes through layerIndexTable, so layer numbers and animation slots need not match.
        return GameState.animations[GameState.layerIndexTable[layerIdx]];
    }

    public static void resetCursor() {
        GameState.cursorX = 0;
        GameState.cursorY = 0;
    }

    static boolean isTextShown(int layerIdx, int cellIdx) {
        return GameState.cellData[layerIdx][cellIdx][18] != 0;
    }

    /**
     * Reads the sprite from slot 5, the frame from slot 6, the animation from slot 7 and the
     * position from slots 2 and 3, with no offset. A null sprite leaves rect untouched.
     */
    static void fillLayerBounds(int[] rect, int layerIdx, int cellIdx) {
        short[] cell = GameState.cellData[layerIdx][cellIdx];
        short spriteIdx = cell[5];
        short frameIdx = cell[6];
        short animValue = cell[7];
        AnimationPlayer sprite = GameState.animations[spriteIdx];
        if (sprite == null) {
            return;
        }
        if (animValue >= 0) {
            // -1537 is ~0x600, which strips the 1024 and 512 mode bits loadLayer adds, leaving the
            // plain animation index.
            sprite.getAnimationFrameRect(rect, animValue & -1537, frameIdx, cell[2], cell[3], 0);
        } else {
            sprite.getFrameRect(rect, frameIdx, cell[2], cell[3], 0);
        }
    }

    static void fillLayerTile(int[] rect, int layerIdx, int cellIdx, int offsetX, int offsetY) {
        // Bit 1 is pressed, bit 2 is disabled and bit 4 is hidden, matching the MapLayerUtils
        // setters.
        boolean pressed = (GameState.layerFlags[layerIdx][cellIdx] & 1) != 0;
        boolean disabled = (GameState.layerFlags[layerIdx][cellIdx] & 2) != 0;
        boolean hidden = (GameState.layerFlags[layerIdx][cellIdx] & 4) != 0;
        short[] cell = GameState.cellData[layerIdx][cellIdx];
        short spriteIdx = cell[5];
        AnimationPlayer sprite = GameState.animations[spriteIdx];
        if (sprite == null) {
            return;
        }
        // Hidden wins over disabled, and disabled over pressed; a -1 in slot 13 or 12 falls back
        // to the next choice. Flags 3 with slot 12 at -1 give the pressed frame from slot 8.
        int frame = hidden
                ? cell[13] != -1 ? cell[13] : cell[6]
                : (disabled && cell[12] != -1) ? cell[12] : pressed ? cell[8] : cell[6];
        sprite.getFrameRect(rect, frame, cell[2] + offsetX, cell[3] + offsetY, 0);
    }

    static void fillLayerDefault(int[] rect, int layerIdx, int cellIdx) {
        boolean pressed = (GameState.layerFlags[layerIdx][cellIdx] & 1) != 0;
        boolean disabled = (GameState.layerFlags[layerIdx][cellIdx] & 2) != 0;
        boolean hidden = (GameState.layerFlags[layerIdx][cellIdx] & 4) != 0;
        short[] cell = GameState.cellData[layerIdx][cellIdx];
        short spriteIdx = cell[5];
        AnimationPlayer sprite = GameState.animations[spriteIdx];
        if (sprite == null) {
            return;
        }
        int frame = hidden
                ? cell[13] != -1 ? cell[13] : cell[6]
                : (disabled && cell[12] != -1) ? cell[12] : pressed ? cell[8] : cell[6];
        // Placed at 0,0, so the rectangle is relative to the cell and ignores its position in
        // slots 2 and 3.
        sprite.getFrameRect(rect, frame, 0, 0, 0);
    }

    /**
     * Clears the pressed bit of every type 6 cell in every loaded layer; null tables and rows are
     * skipped, so it can run before layers load.
     */
    static void resetAllButtons() {
        GameState.logMessage("gui_ResetAllLayerButtonsPressedState()");
        if (GameState.cellData != null) {
            for (int layerIdx = 0; layerIdx < GameState.cellData.length; layerIdx++) {
                if (GameState.cellData[layerIdx] != null) {
                    for (int cellIdx = 0; cellIdx < GameState.cellData[layerIdx].length; cellIdx++) {
                        if (MapLayerUtils.getEntryType(layerIdx, cellIdx) == 6) {
                            MapLayerUtils.setPressed(layerIdx, cellIdx, false);
                        }
                    }
                }
            }
        }
    }
}
