/**
 * Keeps the per-layer cell tables in GameState: cellData holds one short array per cell, with the
 * type in slot 0 and the count of extra slots in slot 4. cellDataBackup is the loaded copy,
 * layerFlags holds state bits and cellLabels holds the text. initLayers must run first and sizes
 * 72 layer rows. loadLayer parses a layer's bytes into the backup, and refreshLayerStates copies
 * them into the live data, clears the flags and resolves labels. updateAnimations advances the
 * frames of type 1 cells, and drawLayer and drawCell render each cell by type. isPointInCell and
 * isPointInQuad hit-test screen points. The small setters flip single flag bits or data slots.
 */
public final class MapLayerUtils {

    /**
     * Bit 4 is the hidden bit that fillLayerTile reads; setShown sets the same bit the other way
     * round.
     */
    static void setHidden(int layerIdx, int cellIdx, boolean enable) {
        if (enable) {
            GameState.layerFlags[layerIdx][cellIdx] = (short) (GameState.layerFlags[layerIdx][cellIdx] | 4);
        } else {
            GameState.layerFlags[layerIdx][cellIdx] = (short) (GameState.layerFlags[layerIdx][cellIdx] & ~4);
        }
    }

    static void setFrameIndex(int layerIdx, int cellIdx, int frame) {
        // Slot 6 is the frame that drawing and updateAnimations read; the value is cut to a short.
        setValueAt(layerIdx, cellIdx, 6, frame);
    }

    public static boolean isPointInCell(int layerIdx, int cellIdx, int offsetX, int offsetY, int px, int py) {
        // The four corners A to D are read from GameState once fillCellBounds has run for this
        // cell; the point is moved to map space by adding the camera and subtracting topOffset.
        GameState.fillCellBounds(GameState.boundsBuffer, layerIdx, cellIdx, offsetX, offsetY);
        int x = px + GameState.cameraX;
        int y = py + GameState.cameraY - GameState.topOffset;
        // The point must not lie on the outer side of any edge A-B, B-C, C-D, D-A.
        if (GameState.multiply(GameState.cornerBX - GameState.cornerAX, y - GameState.cornerAY)
                - GameState.multiply(x - GameState.cornerAX, GameState.cornerBY - GameState.cornerAY) < 0) {
            return false;
        }
        if (GameState.multiply(GameState.cornerCX - GameState.cornerBX, y - GameState.cornerBY)
                - GameState.multiply(x - GameState.cornerBX, GameState.cornerCY - GameState.cornerBY) < 0) {
            return false;
        }
        if (GameState.multiply(GameState.cornerDX - GameState.cornerCX, y - GameState.cornerCY)
                - GameState.multiply(x - GameState.cornerCX, GameState.cornerDY - GameState.cornerCY) < 0) {
            return false;
        }
        if (GameState.multiply(GameState.cornerAX - GameState.cornerDX, y - GameState.cornerDY)
                - GameState.multiply(x - GameState.cornerDX, GameState.cornerAY - GameState.cornerDY) < 0) {
            return false;
        }
        return true;
    }

    static void refreshLayerStates(int layerIdx) {
        // Each entry copies 5 + slot 4 shorts. For layers without a separate backup the source is
        // the live array itself, so only the flags and labels really change.
        for (int i = GameState.cellDataBackup[layerIdx].length - 1; i >= 0; i--) {
            int entryLen = GameState.cellDataBackup[layerIdx][i][4] + 5;
            for (int j = entryLen - 1; j >= 0; j--) {
                GameState.cellData[layerIdx][i][j] = GameState.cellDataBackup[layerIdx][i][j];
            }
            GameState.layerFlags[layerIdx][i] = 0;
            // Labels come from text slot 17 for type 2 cells and slot 11 for type 6 cells; a
            // negative index means no label.
            if (GameState.cellData[layerIdx][i][0] == 2 && GameState.cellData[layerIdx][i][17] >= 0) {
                GameState.cellLabels[layerIdx][i] = GameState.getText(GameState.cellData[layerIdx][i][17], 0);
            } else if (GameState.cellData[layerIdx][i][0] == 6 && GameState.cellData[layerIdx][i][11] >= 0) {
                GameState.cellLabels[layerIdx][i] = GameState.getText(GameState.cellData[layerIdx][i][11], 0);
            } else {
                GameState.cellLabels[layerIdx][i] = null;
            }
        }
    }

    static void drawLayer(int layerIdx, int offsetX, int offsetY) {
        // The clip is saved before any cell runs, because a type 7 cell changes it for every cell
        // drawn after it in the same pass.
        int clipX = GameState.getClipX(GameState.graphics, true);
        int clipY = GameState.getClipY(GameState.graphics, true);
        int clipW = GameState.getClipWidth(GameState.graphics, true);
        int clipH = GameState.getClipHeight(GameState.graphics, true);
        boolean needRestore = false;
        for (int cellIdx = 0; cellIdx < GameState.cellData[layerIdx].length; cellIdx++) {
            needRestore |= drawCell(layerIdx, cellIdx, offsetX, offsetY);
        }
        if (needRestore) {
            GameState.setClip(GameState.graphics, clipX, clipY, clipW, clipH, true);
        }
    }

    static int getEntryType(int layerIdx, int cellIdx) {
        return GameState.cellData[layerIdx][cellIdx][0];
    }

    /**
     * Returns how many marker positions of targetId were written to outPositions as x,y pairs, shifted
     * by the offset.
     */
    public static int collectTiles(AnimationPlayer player, int frame, int[] outPositions, int targetId, int offsetX, int offsetY, boolean stopAtFirst) {
        // Marker pairs are shifted by the offset in the array getMarkerPositions returns.
        int collected = 0;
        int outIdx = 0;
        int[] markers = null;
        int markerIdx = 0;

        int moduleCount = player.getModuleCount(frame);
        // With frame -1 markers stays null, so a matching type 5 module would then throw.
        if (frame != -1) {
            markers = player.getMarkerPositions(frame);
            if (markers != null) {
                for (int i = 0; i < markers.length; i += 2) {
                    markers[i] = offsetX + markers[i];
                    markers[i + 1] = offsetY + markers[i + 1];
                }
            }
        }

        for (int i = 0; i < moduleCount; i++) {
            int moduleId = player.getModule(frame, i);
            if (player.getModuleType(moduleId) == 5) {
                if (moduleId == targetId) {
                    // Stops early rather than overflow when outPositions has no room for another pair.
                    if (outPositions.length < outIdx + 2) {
                        return collected;
                    }
                    outPositions[outIdx++] = markers[markerIdx];
                    outPositions[outIdx++] = markers[markerIdx + 1];
                    collected++;

                    if (stopAtFirst) {
                        return collected;
                    }
                }
                // The marker index moves on for every type 5 module, matching or not, so the nth
                // type 5 module owns the nth pair. With modules 7, 9, 7 of type 5 and target 7,
                // pairs 0 and 2 are written and 2 is returned.
                markerIdx += 2;
            }
        }

        return collected;
    }

    static short getEntryKind(int layerIdx, int cellIdx) {
        return GameState.cellData[layerIdx][cellIdx][0];
    }

    /**
     * Bit 16 of the cell's flags.
     */
    static void setLocked(int layerIdx, int cellIdx, boolean enable) {
        if (enable) {
            GameState.layerFlags[layerIdx][cellIdx] = (short) (GameState.layerFlags[layerIdx][cellIdx] | 16);
        } else {
            GameState.layerFlags[layerIdx][cellIdx] = (short) (GameState.layerFlags[layerIdx][cellIdx] & ~16);
        }
    }

    static void releaseLayer(int layerIdx, boolean releaseBackup) {
        // Returns early only when both tables are null. When only one is null, the row lookups
        // below still index it.
        if (GameState.cellData == null && GameState.cellDataBackup == null) {
            return;
        }
        if (GameState.cellData[layerIdx] != null) {
            for (int i = 0; i < GameState.cellData[layerIdx].length; i++) {
                GameState.cellData[layerIdx][i] = null;
            }
            GameState.cellData[layerIdx] = null;
        }
        // Flags and labels are dropped only in this branch. For a shared layer, whose backup is
        // the live row, the loop above has already nulled the entries.
        if (GameState.cellDataBackup[layerIdx] != null) {
            for (int i = 0; i < GameState.cellDataBackup[layerIdx].length; i++) {
                GameState.cellDataBackup[layerIdx][i] = null;
            }
            GameState.cellDataBackup[layerIdx] = null;
            GameState.layerFlags[layerIdx] = null;
            GameState.cellLabels[layerIdx] = null;
        }
    }

    static void setActiveFlag(int layerIdx, int cellIdx, boolean enable) {
        // Slot 10 must be non-zero for drawCell to draw type 1 and 6 cells and for tryPressLayer
        // to react; setEnabledFlag writes the same slot.
        GameState.cellData[layerIdx][cellIdx][10] = (short) (enable ? 1 : 0);
    }

    /**
     * Touching edges count as inside: a rectangle at x 10 with width 480 fits in one at 0 with
     * width 490, since 490 <= 490.
     */
    static boolean isRectInside(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax < bx) {
            return false;
        }
        if (ax + aw > bx + bw) {
            return false;
        }
        if (ay < by) {
            return false;
        }
        if (ay + ah > by + bh) {
            return false;
        }
        return true;
    }

    static void loadLayer(int layerIdx) {
        byte[] data = GameState.loadBytes(layerIdx);
        int cellCount = 0;
        // Each entry holds 5 + n shorts, n being the fifth short of the entry.
        for (int pos = 0; pos < data.length; pos += 8, pos += GameState.readShort(data, pos) + 1 << 1) {
            cellCount++;
        }

        int pos = 0;

        // Only layers listed in specialLayers get a separate backup; the others share one array
        // for both tables.
        boolean hasTimeline = false;
        for (int i = 0; i < GameState.specialLayers.length; i++) {
            if (GameState.specialLayers[i] == layerIdx) {
                hasTimeline = true;
                break;
            }
        }
        int idx = 0;
        GameState.cellData[layerIdx] = new short[cellCount][];
        if (hasTimeline) {
            GameState.cellDataBackup[layerIdx] = new short[cellCount][];
        } else {
            GameState.cellDataBackup[layerIdx] = GameState.cellData[layerIdx];
        }
        GameState.layerFlags[layerIdx] = new short[cellCount];
        GameState.cellLabels[layerIdx] = new String[cellCount];
        for (int i = 0; i < cellCount; i++) {
            // The entry length, 5 + n, is read 8 bytes into the entry before any of it is
            // consumed.
            idx = 5 + GameState.readShort(data, pos + 8);
            if (hasTimeline) {
                GameState.cellDataBackup[layerIdx][i] = new short[idx];
            }
            GameState.cellData[layerIdx][i] = new short[idx];
            GameState.cellLabels[layerIdx][i] = null;
            // Entries are written into the backup row; for special layers the live arrays stay
            // zero until refreshLayerStates copies them at the end.
            short[] entry = GameState.cellDataBackup[layerIdx][i];
            for (int j = 0; j < idx; j++) {
                entry[j] = GameState.readShort(data, pos);
                pos += 2;
            }
            // For type 1 cells with an animation, a frame of -3 becomes mode bit 1024 and -2
            // becomes bit 512; the frame then starts at 0, and updateAnimations reads these bits
            // back.
            if (entry[0] == 1 && (idx = entry[7]) >= 0) {
                switch (entry[6]) {
                    case -3:
                        idx |= 1024;
                        break;
                    case -2:
                        idx |= 512;
                        break;
                }
                entry[6] = 0;
                entry[7] = (short) idx;
            }
        }

        refreshLayerStates(layerIdx);
    }

    static void setMarked(int layerIdx, int cellIdx, boolean enable) {
        // Bit 8 of the cell's flags.
        if (enable) {
            GameState.layerFlags[layerIdx][cellIdx] = (short) (GameState.layerFlags[layerIdx][cellIdx] | 8);
        } else {
            GameState.layerFlags[layerIdx][cellIdx] = (short) (GameState.layerFlags[layerIdx][cellIdx] & ~8);
        }
    }

    static void setHighlighted(int layerIdx, int cellIdx, boolean enable) {
        // Always marks the cell in layer 5, whatever layer and flag are given.
        GameState.layerFlags[5][cellIdx] = (short) (GameState.layerFlags[5][cellIdx] | 8);
    }

    static void setValueAt(int layerIdx, int cellIdx, int entryIdx, int value) {
        // The value is cut to a short, so 70000 is stored as 4464.
        GameState.cellData[layerIdx][cellIdx][entryIdx] = (short) value;
    }

    static void setLabelAt(int layerIdx, int cellIdx, String value) {
        GameState.cellLabels[layerIdx][cellIdx] = value;
    }

    static void setPressed(int layerIdx, int cellIdx, boolean enable) {
        if (enable) {
            GameState.layerFlags[layerIdx][cellIdx] = (short) (GameState.layerFlags[layerIdx][cellIdx] | 1);
        } else {
            GameState.layerFlags[layerIdx][cellIdx] = (short) (GameState.layerFlags[layerIdx][cellIdx] & ~1);
        }
    }

    static void initLayers(AnimationPlayer[] sprites) {
        // All 72 rows start null, so every layer must go through loadLayer before its cells are
        // used.
        GameState.animations = sprites;
        GameState.cellData = new short[72][][];
        GameState.cellDataBackup = new short[72][][];

        GameState.layerStamps = new int[72];
        GameState.layerFlags = new short[72][];
        GameState.cellLabels = new String[72][];

        for (int i = 0; i < 72; i++) {
            GameState.cellData[i] = null;
            GameState.cellDataBackup[i] = null;
            // Stamping one frame behind makes the first updateAnimations call in the current frame
            // run its once-per-frame pass.
            GameState.layerStamps[i] = GameState.frameCounter - 1;
            GameState.layerFlags[i] = null;
            GameState.cellLabels[i] = null;
        }
    }

    static void restoreFixedCell(int layerIdx, int cellIdx) {
        // The parameters are ignored; always restores cell 4 of layer 26.
        for (int i = GameState.cellDataBackup[26][4][4] + 5 - 1; i >= 0; i--) {
            GameState.cellData[26][4][i] = GameState.cellDataBackup[26][4][i];
        }
        GameState.cellLabels[26][4] = null;
        if (GameState.cellData[26][4][0] == 2 && GameState.cellData[26][4][17] != -1) {
            GameState.cellLabels[26][4] = GameState.getText(GameState.cellData[26][4][17], 0);
            return;
        }
        if (GameState.cellData[26][4][0] == 6 && GameState.cellData[26][4][11] != -1) {
            GameState.cellLabels[26][4] = GameState.getText(GameState.cellData[26][4][11], 0);
            return;
        }
        GameState.cellLabels[26][4] = null;
    }

    static void setEnabledFlag(int layerIdx, int cellIdx, boolean enable) {
        GameState.cellData[layerIdx][cellIdx][10] = (short) (enable ? 1 : 0);
    }

    static boolean isSpecialActive(int layerIdx, int cellIdx) {
        // The parameters are ignored; always checks cell 8 of layer 2.
        if (GameState.cellData[2][8][10] != 0) {
            return true;
        }
        return false;
    }

    static void setShown(int layerIdx, int cellIdx, boolean enable) {
        // Opposite sense to setHidden: enabling clears bit 4.
        if (enable) {
            GameState.layerFlags[layerIdx][cellIdx] = (short) (GameState.layerFlags[layerIdx][cellIdx] & ~4);
        } else {
            GameState.layerFlags[layerIdx][cellIdx] = (short) (GameState.layerFlags[layerIdx][cellIdx] | 4);
        }
    }

    public static void setLine(int x, int y, int dy, int dx) {
        GameState.lineDy = dy;
        GameState.lineDx = dx;
        // lineDx must be non-zero, and the division is on integers: x 4, y 2, dy 3 and dx 2 give
        // 12 / 2 = 6, so the offset is -8.
        GameState.lineOffset = -(y + x * dy / GameState.lineDx);
    }

    static void updateAnimations(int layerIdx) {
        // This pass runs on every call; its time is kept in slot 12 as a short.
        for (int i = 0; i < GameState.cellData[layerIdx].length; i++) {
            short[] cell = GameState.cellData[layerIdx][i];
            if (cell[0] == 1) {
                short animValue = cell[7];
                int mode = animValue & 0x600;
                int anim = animValue & ~0x600;
                short frame = cell[6];
                // Masking keeps the sign bit, so a negative slot 7 still gives a negative anim and
                // the cell is skipped.
                if (anim >= 0) {
                    AnimationPlayer sprite = GameState.animations[cell[5]];
                    if (sprite != null) {
                        int time = cell[12] + GameState.frameDelta;
                        int frameCount = sprite.getFrameCount(anim);
                        // Frames do not advance in mode 0x200.
                        if (time >= sprite.getFrameDuration(anim, frame) * GameState.frameTimeScale && mode != 512) {
                            time = 0;
                            // The frame wraps to 0 after the last one.
                            cell[6] = (short) ((frame + 1) % frameCount);
                        }
                        cell[12] = (short) time;
                    }
                }
            }
        }
        // The second pass runs once per value of frameCounter, so on the first call in a frame a
        // cell's time gets frameDelta twice.
        if (GameState.layerStamps[layerIdx] == GameState.frameCounter) {
            return;
        }
        GameState.layerStamps[layerIdx] = GameState.frameCounter;
        for (int i = 0; i < GameState.cellData[layerIdx].length; i++) {
            short[] cell = GameState.cellData[layerIdx][i];
            if (cell[0] == 1) {
                AnimationPlayer sprite = GameState.animations[cell[5]];
                short frame = cell[6];
                short animValue = cell[7];
                if (animValue >= 0 && sprite != null) {
                    int time = cell[12] + GameState.frameDelta;
                    // Either mode bit, 512 or 1024, leads here, so in this pass both modes stop on
                    // the last frame.
                    if ((animValue & 0x600) != 0) {
                        int anim = animValue & ~0x600;
                        int frameCount = sprite.getFrameCount(anim);
                        // Flagged animations stop on their last frame.
                        if (frame < frameCount - 1) {
                            if (time >= sprite.getFrameDuration(anim, frame) * GameState.frameTimeScale) {
                                time = 0;
                                cell[6] = (short) ((frame + 1) % frameCount);
                            }
                        } else {
                            // Time is held at 1 on the last frame, so the cell stays there.
                            time = 1;
                        }
                    } else {
                        int frameCount = sprite.getFrameCount(animValue);
                        if (time >= sprite.getFrameDuration(animValue, frame) * GameState.frameTimeScale) {
                            time = 0;
                            cell[6] = (short) ((frame + 1) % frameCount);
                        }
                    }
                    cell[12] = (short) time;
                }
            }
        }
    }

    static void setDisabled(int layerIdx, int cellIdx, boolean enable) {
        // Bit 2 is the disabled bit; fillLayerTile then uses the frame in slot 12 when it is not
        // -1.
        if (enable) {
            GameState.layerFlags[layerIdx][cellIdx] = (short) (GameState.layerFlags[layerIdx][cellIdx] | 2);
        } else {
            GameState.layerFlags[layerIdx][cellIdx] = (short) (GameState.layerFlags[layerIdx][cellIdx] & ~2);
        }
    }

    static boolean drawCell(int layerIdx, int cellIdx, int offsetX, int offsetY) {
        // Some cells of layer 5 are never drawn.
        if (layerIdx == 5) {
            for (int i = 0; i < GameState.skippedCells.length; i++) {
                if (cellIdx == GameState.skippedCells[i]) {
                    return false;
                }
            }
        }

        // Only type 7 returns true: it sets the clip from slots 2, 3, 5 and 6, without the offset,
        // for the caller to restore.
        int type = GameState.cellData[layerIdx][cellIdx][0];
        boolean needClip = false;
        switch (type) {
            case 4:
                GameState.drawBoxCell(GameState.graphics, layerIdx, cellIdx, offsetX, offsetY);
                return needClip;
            case 1:
                if (GameState.cellData[layerIdx][cellIdx][10] != 0) {
                    GameState.drawAnimatedCell(layerIdx, cellIdx, offsetX, offsetY);
                }
                return needClip;
            case 6:
                if (GameState.cellData[layerIdx][cellIdx][10] != 0) {
                    GameState.drawButtonCell(GameState.graphics, layerIdx, cellIdx, offsetX, offsetY);
                }
                return needClip;
            case 7:
                needClip = true;
                short[] data = GameState.cellData[layerIdx][cellIdx];
                short x = data[2];
                short y = data[3];
                short w = data[5];
                short h = data[6];
                GameState.setClip(GameState.graphics, x, y, w, h, true);
                return needClip;
            case 5:
            default:
                return needClip;
            case 2:
                // Text is drawn only when a label was resolved and slot 18, set by setTextShown,
                // is non-zero.
                if (GameState.cellLabels[layerIdx][cellIdx] != null && GameState.cellData[layerIdx][cellIdx][18] != 0) {
                    GameState.drawTextCell(GameState.cellLabels[layerIdx][cellIdx], layerIdx, cellIdx, offsetX, offsetY);
                }
        }
        return needClip;
    }

    /** True when the screen point (px, py) lies on the tiles (x, y) to (x + w - 1, y + h - 1) of the current map. */
    static boolean isPointInQuad(int x, int y, int w, int h, int px, int py) {
        // pixelToTile leaves its answer in tileOutX and tileOutY, which are read back right after;
        // the range is half-open, so tile x + w misses.
        GameState.pixelToTile(GameState.currentMap, px + GameState.cameraX, py + GameState.cameraY - GameState.cameraOffsetY);
        return GameState.tileOutX >= x && GameState.tileOutX < x + w && GameState.tileOutY >= y && GameState.tileOutY < y + h;
    }
}
