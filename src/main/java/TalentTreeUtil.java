/*
 * Builds, fills and draws a scrollable list of shop and tree entries on map layer 10, and also
 * drives the tutorial pointer, floating texts, nursery slots and save flags through shared
 * GameState fields. layoutShopList reads the type-8 template at entry 0 and sets the node
 * geometry: activeLayer, viewRect, firstCell, nodeStride and the scrollPane sizes. fillShopList
 * then queues entries through queueNode into parallel item arrays, up to 30 of them. drawShopList
 * rewrites one column's template cells for each visible queued item and draws them, so it relies
 * on the layout having run first. Each count method returns the number of bytes its matching write
 * method emits, so callers can size save buffers.
 */
import javax.microedition.lcdui.Graphics;

/** Talent tree, camera and floating text helpers. */
public final class TalentTreeUtil {

  /** Builds the spell tree layout on layer 10 when that layer holds a tree template. */
  public static void layoutShopList(int layer) {
    // Only a type-8 template at entry 0 starts a layout. Any other type leaves all of the earlier
    // layout state unchanged.
    int templateType = MapLayerUtils.getEntryType(10, 0);

    if (templateType == 8) {

      // The queue is cleared before the geometry changes, so no old item is drawn with the new
      // column layout.
      resetNodeQueue();
      GameState.activeLayer = 10;
      // viewRect holds x, y, width and height. x is the template base x [2] plus offset [5], so
      // base 10 with offset 4 gives 14.
      GameState.viewRect[0] = GameState.cellData[10][0][2] + GameState.cellData[10][0][5];
      GameState.viewRect[1] = GameState.cellData[10][0][3] + GameState.cellData[10][0][6];
      GameState.viewRect[2] = GameState.cellData[10][0][7];
      GameState.viewRect[3] = GameState.cellData[10][0][8];
      // firstCell becomes the first type-6 node entry after entry 0. It stays -1 when no such
      // entry exists.
      GameState.firstCell = -1;

      for (int i = 1; i < GameState.cellData[10].length; i++) {
        if (MapLayerUtils.getEntryType(10, i) == 6) {
          GameState.firstCell = i;
          break;
        }
      }

      // cells counts the type-6 nodes from firstCell on. That count becomes the number of
      // scrollPane columns.
      int cells = 0;

      for (int i = GameState.firstCell; i < GameState.cellData[10].length; i++) {
        if (MapLayerUtils.getEntryType(10, i) == 6) {
          cells++;
        }
      }

      // Fills layerBounds with the extent of the first node group. Its [2] and [3] are used below
      // as the visible width and height.
      MapInputHandler.fillLayerDefault(GameState.layerBounds, GameState.activeLayer, GameState.firstCell);

      short rowGap = GameState.cellData[10][0][9];

      // Column spacing is the x distance from the first node to the last, divided by the gaps
      // between them. Nodes at x 20, 100 and 180 give a span of 160 and a cellWidth of 80. A
      // single node falls back to 1, which avoids dividing by zero.
      int cellSpan = GameState.cellData[10][findButtonCell(cells - 1)][2] -
          GameState.cellData[10][findButtonCell(0)][2];
      int cellWidth = (cells > 1) ? (cellSpan / (cells - 1)) : 1;
      // Row height is the node height plus the template's row gap in field 9.
      int cellHeight = GameState.layerBounds[3] + rowGap;

      GameState.scrollPane.resetOffset();
      GameState.scrollPane.setColumns(cells);
      GameState.scrollPane.setVisibleWidth(GameState.layerBounds[2]);
      GameState.scrollPane.setVisibleHeight(GameState.layerBounds[3]);
      GameState.scrollPane.setCellWidth(cellWidth);
      GameState.scrollPane.setCellHeight(cellHeight);
      // firstX and firstY record the template position of node 0.
      GameState.firstX = GameState.cellData[10][findButtonCell(0)][2];
      GameState.firstY = GameState.cellData[10][findButtonCell(0)][3];

      // A nonzero template field 10 locks the x axis and a nonzero field 11 locks the y axis.
      GameState.scrollPane.setLockX(0 != GameState.cellData[10][0][10]);
      GameState.scrollPane.setLockY(0 != GameState.cellData[10][0][11]);

      GameState.nodeStride = 0;

      // nodeStride counts entries after the first talent node up to and including the next one,
      // i.e. the stride between node groups; with one node it reaches the end of the layer.
      for (int i = GameState.firstCell + 1; i < GameState.cellData[10].length; i++) {
        GameState.nodeStride++;

        if (MapLayerUtils.getEntryType(10, i) == 6) {
          break;
        }
      }
    }
  }

  static void openMainMenu() {
    GameFlow.setItemActive(31, true, true);
  }

  /**
   * The nursery slot unlock price is statValues[9] when exactly one slot is open, and
   * statValues[10] otherwise.
   */
  static int getSlotUnlockPrice() {
    if (GameState.openNurserySlots == 1) {
      return GameState.statValues[9];
    }
    return GameState.statValues[10];
  }

  /**
   * Chooses, by shopMode, which entries of cellEntries[tree] are queued and with what owned flag
   * and count. Mode 2 checks saved items, mode 1 checks available units, and any other mode
   * filters by type. Entries past the 30-item queue limit are dropped.
   */
  public static void fillShopList(int tree) {
    resetNodeQueue();

    if (GameState.shopMode == 2) {
      for (int i = 0; i < GameState.cellEntries[tree].length; i++) {
        int type = GameState.cellEntries[tree][i][0];
        int id = GameState.cellEntries[tree][i][1];

        // Mode 2 skips type 200 entries, and skips type 40 entries whose id is a nursery variant.
        boolean queued = type != 200 && (type != 40 || !GameObject.isNurseryVariant(id));

        if (queued) {
          boolean owned = false;
          byte count = 0;
          // Each savedItems record holds the type as a short at byte 0 and the id as a short at
          // byte 2.
          int slot = 0;
          // Finds the first slot matching type and id; the node is queued either way, flagged only
          // when a slot matched, with count taken from storedCounts when the entry exists.
          while (slot < GameState.entryCount) {
            if (GameState.readShort(GameState.savedItems[slot], 0) != type ||
                GameState.readShort(GameState.savedItems[slot], 2) != id) {
              slot++;
              continue;
            }

            owned = true;
            count = 0;
            // A slot match sets owned to true even when findEntryIndex returns -1. In that case
            // count stays 0.
            int entryIdx = GameFlow.findEntryIndex(type, id);
            if (entryIdx != -1) {
              count = GameState.storedCounts[entryIdx];
            }
            break;
          }

          queueNode(tree, i, owned, count);
        }
      }
    } else if (GameState.shopMode == 1) {
      for (int i = 0; i < GameState.cellEntries[tree].length; i++) {
        int id = GameState.cellEntries[tree][i][1];
        // In mode 1 every entry is queued. It is marked owned only when findAvailableUnit returns
        // a unit for this id at currentIndex.
        GameObject obj = GameObject.findAvailableUnit(id, GameState.currentIndex);

        if (obj != null) {
          queueNode(tree, i, true, 0);
        } else {
          queueNode(tree, i, false, 0);
        }

      }
    } else {
      for (int i = 0; i < GameState.cellEntries[tree].length; i++) {

        int type = GameState.cellEntries[tree][i][0];
        int id = GameState.cellEntries[tree][i][1];

        // In the default mode, type 201 entries matching lastId are hidden and type 200 entries
        // are shown only for the land level's id (the next land to buy).
        if ((type != 201 || id != GameState.lastId) &&

            (type != 200 || id == GameState.mapData[GameState.currentIndex][0])) {
          queueNode(tree, i, true, 0);
        }
      }
    }
  }

  /**
   * Writes one byte (1 or 0) per flag: each row of collectedTrees in order, then collectedFlags.
   * Returns the offset just past the last byte. Rows of 3 and 4 plus 2 flags, starting at offset
   * 5, return 14. The buffer must hold countTreeFlags bytes from the offset.
   */
  static int writeCollectedFlags(byte[] data, int offset) {
    int off = offset;

    for (int i = 0; i < GameState.collectedTrees.length; i++) {
      for (int j = 0; j < GameState.collectedTrees[i].length; j++) {

        data[off++] = GameState.collectedTrees[i][j] ? (byte) 1 : (byte) 0;
      }
    }

    for (int i = 0; i < GameState.collectedFlags.length; i++) {

      data[off++] = GameState.collectedFlags[i] ? (byte) 1 : (byte) 0;
    }

    return off;
  }

  /**
   * Stores the target that updatePointer follows each frame while pointerOnCell is set.
   * setScreenActive and resetPointer clear that target.
   */
  static void pointAtCell(int anchor, int layer, int cell) {
    GameState.pointerOnCell = true;
    GameState.targetLayer = layer;
    GameState.targetCell = cell;
    GameState.targetAnchor = anchor;
    GameState.tutorialPointer.setAnimation(anchor, -1);
  }

  /**
   * Renders the talent/spell tree on the map layer.
   * Iterates through queued tree nodes, updates the layer cells of each visible node and
   * draws them, then paints the scrollbars.
   */
  public static void drawShopList() {
    // The current clip is saved so it can be restored after the list is drawn clipped to viewRect.
    int clipY = GameState.getClipY(GameState.graphics, true);
    int clipX = GameState.getClipX(GameState.graphics, true);
    int clipWidth = GameState.getClipWidth(GameState.graphics, true);
    int clipHeight = GameState.getClipHeight(GameState.graphics, true);

    GameState.setClip(GameState.graphics, GameState.viewRect[0], GameState.viewRect[1],
        GameState.viewRect[2], GameState.viewRect[3], true);

    for (int i = 0; i < GameState.queuedCount; i++) {
      boolean isPicked = false;
      boolean showIndicator = true;
      // Every queued item reuses the template cells of one column: the column index times
      // nodeStride (cells per node group) picks which group of layer entries is rewritten and
      // drawn for item i.
      int root = (i % GameState.scrollPane.getColumns()) * GameState.nodeStride;

      short[] rect = GameState.cellData[GameState.activeLayer][GameState.firstCell + root];

      // elemY is the item's row top plus the node's template y. It serves as a cheap vertical cull
      // before the exact rectangle test.
      int elemY = GameState.scrollPane.getCellY(i) + rect[3];

      // Items whose top, shifted by scrollOffset, lies above the view, or whose top lies below the
      // view's bottom edge, are skipped without touching any layer cells.
      if (elemY + GameState.scrollOffset >= GameState.viewRect[1]
          && elemY <= GameState.viewRect[1] + GameState.viewRect[3]) {

        int cellY = GameState.scrollPane.getCellY(i);

        // Puts the node group's rectangle at row offset cellY into tmpRect. It is then tested
        // against the view, whose right and bottom edges are inclusive, hence the -1.
        MapInputHandler.fillLayerTile(GameState.tmpRect, GameState.activeLayer, GameState.firstCell, 0, cellY);

        if (GameState.isRectVisible(GameState.tmpRect, GameState.viewRect[0], GameState.viewRect[1],
            GameState.viewRect[0] + GameState.viewRect[2] - 1,
            GameState.viewRect[1] + GameState.viewRect[3] - 1)) {

          // The layer states are refreshed before this item's values are written into the shared
          // template cells.
          MapLayerUtils.refreshLayerStates(GameState.activeLayer);

          int row = GameState.itemTypes[i];
          int col = GameState.itemIndices[i];
          boolean owned = GameState.itemOwned[i];

          int icon = MapController.getCellIcon(row, col);

          // The icon frame depends on the tree row. Row 1 gives 3 + 2v, so v=2 gives 7. Row 3
          // gives 2v, row 0 gives v, and row 2 with v=3 gives 2. Anything else uses entry field 3.
          int frame;
          if (row == 1) {
            frame = 0 + (3 + 2 * GameState.cellEntries[row][col][2]);
          } else if (row == 3) {
            frame = 0 + 2 * GameState.cellEntries[row][col][2];
          } else if (row == 0) {
            frame = GameState.cellEntries[row][col][2];
          } else if (row == 2 && GameState.cellEntries[row][col][2] == 3) {
            frame = 2;
          } else {
            frame = GameState.cellEntries[row][col][3];
          }

          int costType = 0;

          int price = 0;

          int type = GameState.cellEntries[row][col][0];
          int id = GameState.cellEntries[row][col][1];

          String label = MapController.getCellLabel(row, col);

          // Price and cost type are set only in modes 0 and 3. In the other modes both stay 0.
          if (GameState.shopMode == 0) {
            price = MapController.getPrice(type, id);
            costType = MapController.getCostType(type, id);

          } else if (GameState.shopMode == 3) {
            price = GameObject.unitTable[id][10];
            costType = 0;
          }

          boolean selected = GameState.itemSelected[i];
          // Cell roles used here, by offset from root: +2 icon, +3 name, +4 cleared text, +5
          // frame, +7 indicator, +8 price or status label, +9 count. The node itself sits at
          // firstCell + root.
          MapLayerUtils.setPressed(GameState.activeLayer, GameState.firstCell + root, selected);
          MapLayerUtils.setDisabled(GameState.activeLayer, GameState.firstCell + root, selected);
          MapLayerUtils.setShown(GameState.activeLayer, GameState.firstCell + root, owned);
          MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 2, 5, icon);
          MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 2, 6, frame);

          // Bit 16 of the icon entry's layer flags is set for entries not owned. It is cleared
          // with & -17, which keeps every other bit.
          if (!owned) {
            GameState.layerFlags[GameState.activeLayer][(root) + 2] |= 16;
          } else {
            GameState.layerFlags[GameState.activeLayer][(root) + 2] &= -17;
          }

          // Node field 18 is set to 5 in mode 0 and to -1 in every other mode.
          if (GameState.shopMode == 0) {
            MapLayerUtils.setValueAt(GameState.activeLayer, GameState.firstCell + root, 18, 5);
          } else {
            MapLayerUtils.setValueAt(GameState.activeLayer, GameState.firstCell + root, 18, -1);
          }

          MapInputHandler.setLabel(GameState.activeLayer, (root) + 3, label);
          MapInputHandler.setLabel(GameState.activeLayer, (root) + 4, "");

          if (GameState.shopMode == 0) {
            MapLayerUtils.setShown(GameState.activeLayer, GameState.firstCell + root, true);

            // A locked entry shows a status text instead of a price. The text is 383 when a link
            // entry matches, 385 when copies are stored, and 384 otherwise.
            if (!MapController.isEntryUnlocked(type, id)) {
              MapLayerUtils.setValueAt(10, (root) + 5, 6, 44);
              MapInputHandler.setLabel(GameState.activeLayer, (root) + 8, GameState.getText(389, 0));

              int heldCount = 0;
              int textId = 384;
              int link = -1;

              // Look for a matching link entry in either of the two sets
              for (int j = 0; j < GameState.linkEntries.length; j++) {
                if (GameState.linkFlagA[j] == 0 && GameState.linkTypeA[j] == type
                    && GameState.linkIdA[j] == id) {
                  link = j;
                  break;
                }
                if (GameState.linkFlagB[j] == 0 && GameState.linkTypeB[j] == type
                    && GameState.linkIdB[j] == id) {
                  link = j;
                  break;
                }
              }

              // Entry -1 means no match was found, and falls through to the count check.
              if (link >= 0) {
                textId = 383;
                // The '%' in text 383 is replaced with the link index plus 2, so link 0 shows "2".
                GameState.messageArgs[0] = "" + (link + 2);
              } else {
                // A positive stored count switches the text to 385. With no copies stored, 384
                // stays.
                heldCount = GameState.countStored(type, id);

                if (heldCount > 0) {
                  textId = 385;
                }
              }

              MapInputHandler.setLabel(GameState.activeLayer, (root) + 8,
                  SoundHelper.replaceCharsWithArray(GameState.getText(textId, 0), GameState.messageArgs, '%'));

              MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 8, 7, 0);
              MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 8, 12, 2);

              // The status label takes the frame's position and size: the frame cell position plus
              // the rect's left and top, and the width and height from the rect edges. A frame at
              // (50,20) with rect (-10,-5,30,15) puts the label at (40,15) with size 40x20.
              MapInputHandler.fillLayerRect(GameState.tmpRect, GameState.activeLayer, (root) + 5);

              int frameX = GameState.cellData[GameState.activeLayer][(root) + 5][2];
              int frameY = GameState.cellData[GameState.activeLayer][(root) + 5][3];

              int frameWidth = GameState.tmpRect[2] - GameState.tmpRect[0];
              int frameHeight = GameState.tmpRect[3] - GameState.tmpRect[1];

              MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 8, 2, frameX + GameState.tmpRect[0]);
              MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 8, 3, frameY + GameState.tmpRect[1]);
              MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 8, 5, frameWidth);
              MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 8, 6, frameHeight);
              MapLayerUtils.setEnabledFlag(GameState.activeLayer, (root) + 7, false);
            } else {

              // An entry is picked when its cell is unavailable or already owned. An available
              // entry that cannot be afforded gets frame field 8 set to 2.
              if (MapController.isCellAvailable(row, col) && !MapController.isOwned(type, id)) {
                if (!MapController.canAffordCell(row, col)) {
                  MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 5, 8, 2);
                }
              } else {
                isPicked = true;
              }

              // The formatted price is written first. A picked entry then overwrites it with text
              // 96 and hides the indicator.
              MapInputHandler.setLabel(GameState.activeLayer, (root) + 8,
                  GameState.formatValue(price, GameState.currentPoints));

              if (isPicked) {
                MapInputHandler.setLabel(GameState.activeLayer, (root) + 8, GameState.getText(96, 0));
                showIndicator = false;
                MapLayerUtils.setEnabledFlag(GameState.activeLayer, (root) + 7, false);
                MapInputHandler.fillLayerRect(GameState.tmpRect, GameState.activeLayer, (root) + 5);
                int frameX = GameState.cellData[GameState.activeLayer][(root) + 5][2];
                MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 8, 2,

                    frameX + GameState.tmpRect[0] / 2);
                MapLayerUtils.setValueAt(10, (root) + 5, 6, 45);
                MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 8, 7, 0);
                MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 8, 12, 2);
              }

              MapLayerUtils.setEnabledFlag(GameState.activeLayer, (root) + 5, true);
              if (showIndicator) {
                MapLayerUtils.setEnabledFlag(GameState.activeLayer, (root) + 7, true);
              }

              // The indicator uses frame 4 for cost type 0 and frame 6 for any other cost type.
              if (costType == 0) {
                MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 7, 6, 4);
              } else {
                MapLayerUtils.setValueAt(GameState.activeLayer, (root) + 7, 6, 6);
              }
            }

          } else if (GameState.shopMode == 1) {

            MapInputHandler.setLabel(GameState.activeLayer, (root) + 8, null);
            MapLayerUtils.setEnabledFlag(GameState.activeLayer, (root) + 5, false);
            MapLayerUtils.setEnabledFlag(GameState.activeLayer, (root) + 7, false);

          } else if (GameState.shopMode == 2) {
            MapInputHandler.setLabel(GameState.activeLayer, (root) + 8, null);
            MapLayerUtils.setEnabledFlag(GameState.activeLayer, (root) + 5, false);
            MapLayerUtils.setEnabledFlag(GameState.activeLayer, (root) + 7, false);
            // The count label at root+9 is shown only when more than one object is held.
            int currentObjects = GameState.itemCounts[i];

            if (currentObjects > 1) {
              MapInputHandler.setTextShown(GameState.activeLayer, (root) + 9, true);
              MapInputHandler.setLabel(GameState.activeLayer, (root) + 9, currentObjects + "");
            }
          }
          // Draws the whole node group, starting at firstCell + root, shifted down by cellY.
          MapInputHandler.drawLayerRange(GameState.activeLayer, GameState.firstCell + root, 0, cellY);
        }
      }
    }

    // Restores the clip saved at the start.
    GameState.setClip(GameState.graphics,

        clipX, clipY, clipWidth,
        clipHeight, true);

    // Scrollbars are 3 pixels wide at the right edge of viewRect and span the view height. The
    // next-to-last argument is half the view width, so 200 gives 100.
    GameState.scrollPane.paintScrollbars(GameState.graphics, -10806272, -1121583,

        GameState.viewRect[0] + GameState.viewRect[2] - 1, GameState.viewRect[1], 3, GameState.viewRect[3],
        GameState.viewRect[2] * 240 / 480, GameState.viewRect[3]);

  }

  /**
   * Zeroing every timer marks all ten slots free for addFloatingText.
   */
  static void resetFloatingText() {
    GameState.logMessage("Initializating Floating Combo Points");
    for (int i = 0; i < 10; i++) {
      GameState.floatTimers[i] = 0;
    }
  }

  public static int getFocusIndex() {
    return GameState.activeSlot;
  }

  static void drawBackground(Graphics g) {
    GameState.drawTileLayer(g, 0, 0);
  }

  /**
   * Sets menuState, pointer visibility and the tree's vertical scroll lock from the last key and
   * action. Action 10 locks the scroll, and the pointer follows itemActive[26]. Any other action
   * unlocks the scroll and sets menuState to -1.
   */
  static void updateScreenState() {
    int phase = GameState.lastKey;
    int action = GameState.lastAction;

    GameState.pointerShown = true;

    if (action == 10) {
      GameState.pointerShown = GameState.itemActive[26];

      if (phase == 1) {
        GameState.menuState = 0;
      } else if (phase == 10) {
        int slot = GameState.activeEvent;

        // Events 5 and 11 move the focus to slot 1 and request a refresh.
        if (slot == 5 || slot == 11) {
          GameState.activeSlot = 1;
          GameState.shouldRefresh = true;
        }

        GameState.menuState = 1;
      }

      setTreeScrollLocked(true);
    } else {
      GameState.menuState = -1;
      setTreeScrollLocked(false);

      if (action >= 0) {
        int actionSlot = GameFlow.indexOfId(action);
        GameState.pointerShown = GameState.itemActive[actionSlot];
      }
    }

    // Button 2 is polled and its event posted, unless the phase is negative and unlocks 14, 26 and
    // 31 are all set.
    if (phase >= 0 || !GameState.unlocked[14] || !GameState.unlocked[26] || !GameState.unlocked[31]) {
      GameFlow.postEvent(2, GameState.pollButton(2, 0, 0, 5));
    }
  }

  /**
   * Returns the sum of all row lengths plus the number of learnedFlags, which is exactly the
   * number of bytes writeLearnedFlags writes.
   */
  static int countLearnedFlags() {
    int count = 0;

    for (int i = 0; i < GameState.learnedTrees.length; i++) {
      // Adds each row's length, as writeLearnedFlags emits a byte for each of its flags.
      count += GameState.learnedTrees[i].length;
    }

    return count += GameState.learnedFlags.length;
  }

  static int findFreeSlot() {
    int result = -1;

    for (int i = 0; i < GameState.openNurserySlots; i++) {
      // Returns the first empty slot below openNurserySlots, or -1 when all are full.
      if (GameState.slots[i] == null) {
        result = i;
        break;
      }
    }

    return result;
  }

  /**
   * Uses the same layout as writeCollectedFlags: one byte per learnedTrees flag, row by row, then
   * learnedFlags. Returns the next free offset.
   */
  static int writeLearnedFlags(byte[] data, int offset) {
    int off = offset;

    for (int i = 0; i < GameState.learnedTrees.length; i++) {
      for (int j = 0; j < GameState.learnedTrees[i].length; j++) {

        data[off++] = GameState.learnedTrees[i][j] ? (byte) 1 : (byte) 0;
      }
    }

    for (int i = 0; i < GameState.learnedFlags.length; i++) {

      data[off++] = GameState.learnedFlags[i] ? (byte) 1 : (byte) 0;
    }

    return off;
  }

  static int countSpellFlags() {
    int count = 0;

    for (int i = 0; i < GameState.spellTrees.length; i++) {
      // Same counting as countLearnedFlags; must agree with writeSpellFlags' byte count for save
      // buffers.
      count += GameState.spellTrees[i].length;
    }

    return count += GameState.spellFlags.length;
  }

  /**
   * Any unlocked node with flag bit 8 set stops the pointer from being moved, animated or drawn
   * this frame.
   */
  static void updatePointer() {
    boolean canScroll = true;

    for (int i = 0; i < GameState.nodeCount; i++) {
      if (GameState.unlocked[i] && (GameState.nodeFlags[i] & 8) != 0) {
        canScroll = false;
        break;
      }
    }

    if (!canScroll) {
      return;
    }

    // With a focus object, the pointer sits at the object's screen position: world position plus
    // offset minus camera, with y also shifted by marginX. The clip excludes the right margin.
    if (GameState.focus != null) {

      GameState.tutorialPointer.x = GameState.focus.posX + GameState.offsetX - GameState.cameraX;
      GameState.tutorialPointer.y = GameState.focus.posY + GameState.offsetY + GameState.marginX - GameState.cameraY;
      GameState.graphics.setClip(0, 0, GameState.screenWidth - GameState.marginX, GameState.screenHeight);

    }

    if (GameState.pointerOnCell) {

      short anim = GameState.cellData[GameState.targetLayer][GameState.targetCell][5];
      short targetStartTime = GameState.cellData[GameState.targetLayer][GameState.targetCell][6];
      short targetInitX = GameState.cellData[GameState.targetLayer][GameState.targetCell][2];
      short targetInitY = GameState.cellData[GameState.targetLayer][GameState.targetCell][3];

      // The target layer id is looked up as an item id to find the layer's origin in itemData,
      // which is then added to the anchor point.
      int itemIndex = GameFlow.indexOfId(GameState.targetLayer);

      int layerX = GameState.itemData[itemIndex][0];
      int layerY = GameState.itemData[itemIndex][1];

      int targetX = 0;
      int targetY = 0;

      // Puts the rect of the target cell's frame into tempBounds: left, top, right, bottom, from
      // which the anchor point is picked.
      GameState.animations[anim].getFrameRect(GameState.tempBounds, targetStartTime, targetInitX, targetInitY, 0);

      // Anchor 0 gives right-middle, 1 left-middle, 2 bottom-centre and 3 top-centre. Bounds
      // (10,20,50,60) with anchor 2 give (30,60). Any other anchor leaves the point at the layer
      // origin.
      switch (GameState.targetAnchor) {
      case 0:
        targetX = GameState.tempBounds[2];
        targetY = (GameState.tempBounds[3] + GameState.tempBounds[1]) / 2;
        break;
      case 1:
        targetX = GameState.tempBounds[0];
        targetY = (GameState.tempBounds[3] + GameState.tempBounds[1]) / 2;
        break;
      case 2:
        targetX = (GameState.tempBounds[0] + GameState.tempBounds[2]) / 2;
        targetY = GameState.tempBounds[3];
        break;
      case 3:
        targetX = (GameState.tempBounds[0] + GameState.tempBounds[2]) / 2;
        targetY = GameState.tempBounds[1];
        break;
      default:
        break;
      }

      targetY += layerY;
      targetX += layerX;

      int anchor = GameState.targetAnchor;

      GameState.tutorialPointer.setAnimation(anchor, -1);
      // On layer 5 the top anchor is moved 10 pixels further down.
      if (GameState.targetLayer == 5 && anchor == 3) {
        targetY += 10;
      }
      GameState.tutorialPointer.x = targetX;
      GameState.tutorialPointer.y = targetY;
    }

    // The pointer's animation advances; the pointer is drawn only while pointerShown is set.
    GameState.tutorialPointer.update(GameState.frameDelta);
    if (GameState.pointerShown) {
      GameState.tutorialPointer.update();
    }
  }

  /**
   * Walks selection 1 of the tree with increasing node indices until selRow returns -1, marking
   * each found cell as collected. A row's event, flag and reward are granted only on the call that
   * newly completes it.
   */
  static void collectTreeNodes(int tree) {
    int treeNode = 0;
    int treeCol;
    int treeRow;
    do {
      GameState.setSelection(1, tree, treeNode);
      treeNode++;
      treeRow = GameState.selRow;
      treeCol = GameState.selCol;

      if (treeRow != -1) {
        boolean isCollected = GameState.collectedTrees[treeRow][treeCol];
        GameState.collectedTrees[treeRow][treeCol] = true;
        GameState.dirtyFlags[8] = true;
        // Newly collected and the whole row is now complete
        if (!isCollected && GameFrame.isRowComplete(1, treeRow)) {
          ScriptRunner.dispatchEvent(22, 41, treeRow, -1);
          GameState.logMessage(" TREE COLLECTION COMPLETED " + treeRow);
          GameState.collectedFlags[treeRow] = true;
          GameFrame.grantCollectionReward(1, treeRow);
          GameState.dirtyFlags[8] = true;
        }
      }
    } while (treeRow != -1);
  }

  /**
   * The null check lets this run before a scroll pane has been created.
   */
  public static void setTreeScrollLocked(boolean locked) {
    if (GameState.scrollPane != null) {
      GameState.scrollPane.setLockY(locked);
    }
  }

  /**
   * In the normal path, the unit is stored in the slot, the slot dirty flag 7 is set, and the unit
   * is told its slot index.
   */
  static void assignSlot(GameObject unit, int index, boolean destroyIfFull) {
    // When the flag is set the unit only marks its tiles again (as placed) and no slot is touched.
    if (destroyIfFull) {
      unit.placeOnMap();
      return;
    }

    GameState.slots[index] = unit;
    GameState.dirtyFlags[7] = true;
    unit.enterNursery(index);
  }

  /** Stores a floating text in the first free of the 10 slots. */
  static boolean addFloatingText(String text, int duration, int delay,
      int x, int y, int speedX, int speedY) {

    // Returns true when a slot with no time left was filled. Returns false after logging when all
    // ten slots are busy, and nothing is changed.
    for (int i = 0; i < 10; i++) {
      if (GameState.floatTimers[i] <= 0) {
        GameState.floatTexts[i] = text;
        GameState.floatTimers[i] = duration;
        GameState.floatDelays[i] = delay;
        // Floating-text positions are stored in 24.8 fixed point (value << 8); x and y come after
        // duration and delay, so argument order matters to callers.
        GameState.floatPosX[i] = x << 8;
        GameState.floatPosY[i] = y << 8;
        GameState.floatSpeedX[i] = 0;
        GameState.floatSpeedY[i] = speedY;
        return true;
      }
    }

    GameState.logMessage(
        "WARNING: No Space for a new Floating Combo Point Text. Increase FLOATING_TEXT_CONF.MAX_DATA");
    return false;
  }

  /**
   * Uses the same byte layout as the other write methods: spellTrees row by row, then spellFlags.
   * Returns the offset after the last byte.
   */
  static int writeSpellFlags(byte[] data, int offset) {
    int off = offset;

    for (int i = 0; i < GameState.spellTrees.length; i++) {
      for (int j = 0; j < GameState.spellTrees[i].length; j++) {

        data[off++] = GameState.spellTrees[i][j] ? (byte) 1 : (byte) 0;
      }
    }

    for (int i = 0; i < GameState.spellFlags.length; i++) {

      data[off++] = GameState.spellFlags[i] ? (byte) 1 : (byte) 0;
    }
    return off;
  }

  /**
   * Finds the layer-data index of the N-th talent node (entry type 6)
   * on the active layer.
   *
   * @param idx
   *          zero-based index of the talent node to locate (0 = first
   *          node of the tree)
   * @return the index into {@code layerData[activeLayer]} of the
   *         {@code idx}-th talent node, or {@code -1} if not found
   */
  public static int findButtonCell(int idx) {
    // The search starts at entry 1, so entry 0 is never returned. With nodes at 3, 9 and 15, idx 2
    // returns 15.
    int remaining = idx;

    for (int i = 1; i < GameState.cellData[GameState.activeLayer].length; i++) {
      if (MapLayerUtils.getEntryType(GameState.activeLayer, i) == 6) {
        if (remaining == 0) {
          return i;
        }
        remaining--;
      }
    }

    return -1;
  }

  /**
   * Appends the item to the parallel item arrays at queuedCount and keeps the scrollPane item
   * count equal to it. Once 30 items are queued, further calls change nothing.
   */
  private static void queueNode(int tree, int index, boolean owned, int count) {
    int slot = GameState.queuedCount;

    if (GameState.queuedCount < 30) {
      GameState.queuedCount++;
      GameState.scrollPane.setItemCount(GameState.queuedCount);
      GameState.itemSelected[slot] = false;
      GameState.itemTypes[slot] = tree;
      GameState.itemIndices[slot] = index;
      GameState.itemOwned[slot] = owned;
      GameState.itemCounts[slot] = count;
    }
  }

  /**
   * Returns the number of bytes writeCollectedFlags writes: the row lengths plus the length of
   * collectedFlags.
   */
  static int countTreeFlags() {
    int count = 0;

    for (int i = 0; i < GameState.collectedTrees.length; i++) {
      // Same counting; must agree with writeCollectedFlags' byte count.
      count += GameState.collectedTrees[i].length;
    }

    return count += GameState.collectedFlags.length;
  }

  /**
   * Empties the slot and sets the same dirty flag 7 that assignSlot sets.
   */
  static void clearSlot(int index) {
    GameState.slots[index] = null;
    GameState.dirtyFlags[7] = true;
  }

  public static int getQueuedNodeType(int index) {
    return GameState.itemTypes[index];
  }

  /**
   * Copies every field except the position fields 2 and 3 from one cell to another. It then sets
   * the target's x to 240 and moves the active flag from the source to the target.
   */
  static void copyCell(int layer, int from, int to) {

    for (int i = 0; i < GameState.cellData[layer][from].length; i++) {

      if (i != 2 && i != 3) {

        GameState.cellData[layer][to][i] = GameState.cellData[layer][from][i];
      }
    }

    MapLayerUtils.setValueAt(layer, to, 2, 240);
    MapLayerUtils.setActiveFlag(layer, from, false);
    MapLayerUtils.setActiveFlag(layer, to, true);

  }

  /**
   * Clearing focus and pointerOnCell stops updatePointer from following either target.
   */
  static void setScreenActive(boolean on) {
    GameState.screenActive = on;
    GameState.focus = null;
    GameState.pointerOnCell = false;
  }

  /**
   * activeSlot -1 means no item is focused, which getFocusIndex reports.
   */
  public static void resetNodeQueue() {
    GameState.queuedCount = 0;
    GameState.activeSlot = -1;
    GameState.scrollPane.resetOffset();
  }

  /**
   * While a delay remains, only the delay counts down. After that the timer falls, clamped to 0,
   * which frees the slot. The position moves in 24.8 fixed point, and the 240/480 factor halves
   * the speed. For speedY -40 at frameDelta 50, the step is -256, which is -1 pixel.
   */
  static void updateFloatingText() {

    for (int i = 0; i < 10; i++) {
      if (GameState.floatTimers[i] > 0) {
        if (GameState.floatDelays[i] > 0) {
          GameState.floatDelays[i] -= GameState.frameDelta;
        } else {

          if (GameState.floatTimers[i] != 0 && GameState.floatTimers[i] - GameState.frameDelta < 0) {
            GameState.floatTimers[i] = 0;
          } else {
            GameState.floatTimers[i] -= GameState.frameDelta;
          }

          int vx = GameState.floatSpeedX[i];
          int vy = GameState.floatSpeedY[i];
          GameState.floatPosX[i] += vx * (GameState.frameDelta << 8) / 1000 * 240 / 480;
          GameState.floatPosY[i] += vy * (GameState.frameDelta << 8) / 1000 * 240 / 480;
        }
      }
    }
  }

  /**
   * Clears the focus, the offsets and the cell target, and deactivates the screen, so the pointer
   * returns to its initial state.
   */
  static void resetPointer() {
    GameState.screenActive = false;
    GameState.focus = null;
    GameState.offsetX = 0;
    GameState.offsetY = 0;
    GameState.pointerOnCell = false;
    GameState.targetLayer = 0;
    GameState.targetCell = 0;
    GameState.targetAnchor = 0;
  }

  public static int getQueuedNodeIndex(int index) {
    return GameState.itemIndices[index];
  }

  /**
   * Acts only when confirm is true. It frees the slot recorded in unit.stats[10]. Because confirm
   * is true, assignSlot then takes its placeOnMap path, so index is never used and no slot is
   * filled.
   */
  static void releaseUnit(GameObject unit, int index, boolean confirm) {

    if (confirm) {
      clearSlot(unit.stats[10]);
      assignSlot(unit, index, confirm);
      unit.leaveNursery();
    }
  }

}
