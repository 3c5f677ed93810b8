/**
 * Runs the game's overlay screens, called items: item index i shows screen id itemIds[i], and
 * dispatchEvent sends each numbered event for a screen id to that screen's handler, either inline
 * or in ScreenRouter or MenuRenderer. setItemFlags opens and closes items and raises events 0, 6
 * and 7, while the per-frame passes updateOpenItems, drawOpenItems and dispatchInput raise events
 * 2, 4 and 5 in item order; all of them share the GameState arrays itemActive, itemPrevActive,
 * itemFlags, itemState and itemData. Bits 1, 2 and 4 of itemFlags freeze an item, stop those
 * passes after it, and skip drawing of items above it. Popups wait in a four-entry queue in
 * GameState.screenStack: pushScreen appends, startScreen opens the head's item, updateTimer and
 * popScreen move the queue along, and runScreenAction applies the head's action type once the
 * player answers. setLevel and updateLevel move the level index along the levelSizes table and pay
 * the rewards of every level passed.
 */
public final class GameFlow {

   /**
    * True while at least one popup waits in the queue; popScreen uses it to fire script event 4
    * whenever the queue ends up empty.
    */
   public static boolean hasQueuedScreens() {
      return GameState.stackSize > 0;
   }

   /**
    * Reads the open state by item index, not by screen id; callers in dispatchEvent pass item
    * indexes such as 35 and 36.
    */
   static boolean isActive(int item) {
      return GameState.itemActive[item];
   }

   /**
    * The previous value is kept so drawOpenItems can tell items that were already open.
    */
   private static void setActive(int item, boolean active) {
      // The old value has to be copied before it is overwritten; updateOpenItems and drawOpenItems
      // both read itemPrevActive, and closeAll relies on the same copy for every item.
      GameState.itemPrevActive[item] = GameState.itemActive[item];
      GameState.itemActive[item] = active;
   }

   /**
    * Each level row value takes two bytes, so the buffer size is twice the total row count. The
    * save runs under the loader lock and lets it go when done.
    */
   public static void saveShopFlags() {
      GameLoader.waitForLock();
      int size = 0;
      for (int i = 0; i < GameState.cellFlags.length; i++) {
         // Shifting each row length left by one doubles it, so rows of 10 and 6 values need a
         // buffer of 32 bytes.
         size += GameState.cellFlags[i].length << 1;
      }

      byte[] buf = GameState.allocBuffer(size, false);
      int pos = 0;
      // Rows are written back to back in index order, and writeShort returns the position after
      // the two bytes it wrote, so pos ends equal to size.
      for (int i = 0; i < GameState.cellFlags.length; i++) {
         for (int j = 0; j < GameState.cellFlags[i].length; j++) {
            pos = GameState.writeShort(buf, pos, GameState.cellFlags[i][j]);
         }
      }

      GameLoader.saveRecord(5, buf);
      GameState.busy = false;
   }

   /**
    * Routes one event for screen id screen. Events used here: 0 when an item opens, 1 to close a
    * popup, 2 every frame, 4 while drawing, 5 for a button poll with param as the slot, 6 on
    * opening with events, 7 on closing with events, and 8 carrying a popup answer (0 yes, 1 no).
    * Ids without a case do nothing.
    */
   public static void dispatchEvent(int screen, int event, int param) {
      // currentScreen is set before the switch, so closeCurrentItem and
      // indexOfId(GameState.currentScreen) act on the screen being handled; a nested event sent
      // while opening or closing another item overwrites it with that item's screen.
      GameState.currentScreen = screen;
      switch (screen) {
         case 2:
            if (event == 0) {
               // Item 34's screen id names the layer that holds cells 6, 8 and 13 and the value at
               // cell 7 used below.
               int layer = GameState.itemIds[34];
               int[] bounds = new int[4];
               if (GameState.hasBonus) {
                  MapLayerUtils.setActiveFlag(layer, 6, true);
               }

               MenuRenderer.updateToggleButtons();
               // While a blocking script runs, items 35 and 36 are closed at once, without their
               // closing events.
               if (ScriptRunner.hasBlockingScript()) {
                  GameFlow.setItemActive(35, false, false);
                  GameFlow.setItemActive(36, false, false);
               }

               // Cell 13's bounds fix where the progress bar starts (left edge) and how wide it is
               // (right minus left); event 4 clips to a share of this width.
               MapInputHandler.fillLayerBounds(bounds, layer, 13);
               GameState.xpBarX = bounds[0];
               GameState.xpBarWidth = bounds[2] - bounds[0];
               // Three cameras on animation 28 start at the origin, and three on animation 4 sit
               // at the positions in words 2 and 3 of cells 9, 14 and 11 of screen 2; event 4
               // advances all six.
               GameState.pickupSprite0 = new Camera(GameState.animations[28], 0, 0);
               GameState.pickupSprite1 = new Camera(GameState.animations[28], 0, 0);
               GameState.pickupSprite2 = new Camera(GameState.animations[28], 0, 0);
               GameState.counterSprite0 = new Camera(GameState.animations[4], GameState.cellData[2][9][2], GameState.cellData[2][9][3]);
               GameState.counterSprite1 = new Camera(GameState.animations[4], GameState.cellData[2][14][2], GameState.cellData[2][14][3]);
               GameState.counterSprite2 = new Camera(GameState.animations[4], GameState.cellData[2][11][2], GameState.cellData[2][11][3]);
               // With quests active the entry on layer 2 shows value 0 and flag 4 is cleared; with
               // none it shows value 2 on the item 34 layer and flag 4 is set. The same rule runs
               // again in event 2.
               if (GameState.activeCount > 0) {
                  MapLayerUtils.setValueAt(2, 7, 7, 0);
                  MapLayerUtils.setHidden(2, 7, false);
               } else {
                  MapLayerUtils.setValueAt(layer, 7, 7, 2);
                  MapLayerUtils.setHidden(2, 7, true);
               }
            }

            if (event == 2) {
               // Cell 6 of screen 2 follows hasBonus every frame, whereas event 0 only ever turns
               // it on.
               MapLayerUtils.setActiveFlag(2, 6, GameState.hasBonus);
               MapLayerUtils.updateAnimations(2);
               // Sound 13 plays once: it needs pendingHint, cell 8 special-active and music
               // channel 0 silent, and pendingHint is cleared as soon as it plays.
               if (GameState.pendingHint && MapLayerUtils.isSpecialActive(2, 8) && !GameLoader.isMusicPlaying(0)) {
                  SoundHelper.playSound(13, 0, false);
                  GameState.pendingHint = false;
               }

               int layer = GameState.itemIds[34];
               int flagged = ScriptRunner.countFlaggedScripts();
               // The new-quest mark (cell 8) shows only while the timer runs, flagged scripts exist
               // and item 36 is closed.
               if (!GameState.timerRunning || flagged <= 0 || (isActive(36))) {
                  MapLayerUtils.setActiveFlag(layer, 8, false);
               } else {
                  MapLayerUtils.setActiveFlag(layer, 8, true);
               }

               if (GameState.activeCount > 0) {
                  MapLayerUtils.setValueAt(2, 7, 7, 0);
                  MapLayerUtils.setHidden(2, 7, false);
               } else {
                  MapLayerUtils.setValueAt(layer, 7, 7, 2);
                  MapLayerUtils.setHidden(2, 7, true);
               }
            }

            if (event == 3) {
               GloftWZMR.game.isPaidVersion();
            }

            if (event == 4) {
               int layer = GameState.itemIds[34];
               // progress is the xp earned inside the current level, measured from levelStartXp,
               // which setLevel keeps up to date.
               int progress = GameState.xp - GameState.levelStartXp;
               MapInputHandler.setLabel(2, 24, GameState.formatValue(GameState.coins, GameState.numberFormat));
               MapInputHandler.setLabel(2, 25, GameState.formatValue(GameState.diamonds, GameState.numberFormat));
               // The level label is one-based: levelIndex 0 shows 1.
               MapInputHandler.setLabel(2, 26, GameState.formatValue(GameState.levelIndex + 1, GameState.numberFormat));
               MapInputHandler.setLabel(2, 16, GameState.formatValue(GameState.food, GameState.numberFormat));
               // The clip width scales the bar by progress over the level's size, multiplying
               // before dividing: width 200, size 500 and progress 125 give a clip 50 wide, so
               // drawing cell 13 shows its left quarter.
               GameState.setClip(GameState.graphics,
                  GameState.xpBarX,
                  0,
                  GameState.xpBarWidth * progress / GameState.levelSizes[GameState.levelIndex],
                  GameState.screenHeight,
                  true);
               // The bar's cell is hidden (word 10), so that the layer does not draw it whole.
               GameState.drawAnimatedCell(layer, 13, 0, 0);
               // The clip goes back to the full screen so later drawing is not cut to the bar.
               GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight, true);
               // Cameras A to C only update once started (animation >= 0); D to F update until
               // finished.
               if (GameState.pickupSprite0.animation >= 0 && !GameState.pickupSprite0.isFinished()) {
                  GameState.pickupSprite0.update();
               }

               if (GameState.pickupSprite1.animation >= 0 && !GameState.pickupSprite1.isFinished()) {
                  GameState.pickupSprite1.update();
               }

               if (GameState.pickupSprite2.animation >= 0 && !GameState.pickupSprite2.isFinished()) {
                  GameState.pickupSprite2.update();
               }

               if (!GameState.counterSprite0.isFinished()) {
                  GameState.counterSprite0.update();
               }

               if (!GameState.counterSprite1.isFinished()) {
                  GameState.counterSprite1.update();
               }

               if (!GameState.counterSprite2.isFinished()) {
                  GameState.counterSprite2.update();
               }

               // The active count label is refreshed only while no blocking script runs, so during
               // one it keeps its last text.
               if (!ScriptRunner.hasBlockingScript()) {
                  MapInputHandler.setLabel(2, 27, GameState.activeCount + "");
               }
            }

            if (event == 5) {
               // Any real slot (param >= 0) drops a pending selection and calls closePopup before
               // the slot itself is handled; negative results skip this.
               if (param >= 0) {
                  GameState.selectionPending = false;
                  GameObject.closePopup();
               }

               switch (param) {
                  // Slot 4 toggles item 35: if it is open and not in state 2 it closes with its
                  // closing event; otherwise, including while it is sliding out in state 2, it is
                  // opened again.
                  case 4:
                     if (isActive(35) && getState(35) != 2) {
                        GameFlow.setItemActive(35, false, true);
                     } else {
                        GameFlow.setItemActive(35, true, true);
                     }
                     break;
                  case 5:
                     MenuController.setMode(0);
                     break;
                  case 6:
                     GameFlow.setItemActive(29, true, true);
                     break;
                  case 7:
                     // Slot 7 toggles item 36 by the same rule as slot 4, and plays sound 14 on
                     // both paths.
                     if (isActive(36) && getState(36) != 2) {
                        GameFlow.setItemActive(36, false, true);
                        SoundHelper.playSound(14, 0, false);
                     } else {
                        GameFlow.setItemActive(36, true, true);
                        SoundHelper.playSound(14, 0, false);
                     }
                     break;
                  // Slots 17 and 18 choose pendingState 1 or 2 and load the gameplay layers in the
                  // paid version, or pass 0 or 1 to setPendingState otherwise. A blocking script
                  // holds back the state change, yet in the paid version the layers are still
                  // loaded.
                  case 17:
                     if (GloftWZMR.game.isPaidVersion()) {
                        if (!ScriptRunner.hasBlockingScript()) {
                           GameState.pendingState = 1;
                        }

                        MapController.loadGameplayLayers();
                     } else if (!ScriptRunner.hasBlockingScript()) {
                        MenuController.setPendingState(0);
                     }

                     GameObject.closePopup();
                     break;
                  case 18:
                     if (GloftWZMR.game.isPaidVersion()) {
                        if (!ScriptRunner.hasBlockingScript()) {
                           GameState.pendingState = 2;
                        }

                        MapController.loadGameplayLayers();
                     } else if (!ScriptRunner.hasBlockingScript()) {
                        MenuController.setPendingState(1);
                     }

                     GameObject.closePopup();
                     break;
                  default:
                     break;
               }
            }
            return;
         case 3:
            if (event == 2) {
               // Item 35 slides by its state: 1 moves its offset down toward 0, 2 moves it up
               // toward 150, and 0 leaves it still. itemData[35][2] holds the offset shifted left
               // by 8 bits, and fixedToInt turns it into itemData[35][1], the vertical offset
               // given to drawLayer and pollButton.
               switch (getState(35)) {
                  case 1:
                     // speed * frameDelta / 1000 is this frame's step in the shifted value: speed
                     // 51200 over a 20 ms frame subtracts 1024.
                     GameState.itemData[35][2] -= GameState.speed * GameState.frameDelta / 1000;
                     GameState.itemData[35][1] = GameState.fixedToInt(GameState.itemData[35][2]);
                     // Reaching 0 ends the opening slide: the offset is clamped, state 0 marks the
                     // panel settled, and releaseCurrentLayer is called on item 35's screen id.
                     if (GameState.itemData[35][1] <= 0) {
                        GameState.itemData[35][1] = 0;
                        setState(35, (byte)0);
                        MapInputHandler.releaseCurrentLayer(GameState.itemIds[35]);
                     }
                     break;
                  case 2:
                     GameState.itemData[35][2] += GameState.speed * GameState.frameDelta / 1000;
                     GameState.itemData[35][1] = GameState.fixedToInt(GameState.itemData[35][2]);
                     // At 150 the closing slide is over and the item is closed with no further
                     // event, since event 7 has already run.
                     if (GameState.itemData[35][1] >= 150) {
                        GameFlow.setItemActive(35, false, false);
                     }
                     break;
                  default:
                     break;
               }
            }

            if (event == 5) {
               if (param >= 0) {
                  GameState.selectionPending = false;
                  GameObject.closePopup();
               }

               switch (param) {
                  // Slot -2 closes the panel with its closing event, but only once it has finished
                  // sliding in (state 0).
                  case -2:
                     if (getState(35) == 0) {
                        GameFlow.setItemActive(35, false, true);
                     }
                     break;
                  case 2:
                     MapController.openShop(0);
                     break;
                  case 3:
                     MapController.openShop(2);
                     break;
                  case 4:
                     GameState.dirtyA = true;
                     GameState.dirtyB = false;
                     break;
                  default:
                     break;
               }
            }

            if (event == 6) {
               // Opening sets state 1 and starts the shifted offset at 150, so event 2 slides the
               // panel in until it reaches 0.
               setState(35, (byte)1);
               // With a non-zero coinsFlag, cells 2, 3 and 4 of screen 3 are locked and hidden for
               // this opening.
               if (GameState.coinsFlag != 0) {
                  MapLayerUtils.setLocked(3, 3, true);
                  MapLayerUtils.setLocked(3, 4, true);
                  MapLayerUtils.setLocked(3, 2, true);
                  MapLayerUtils.setHidden(3, 3, true);
                  MapLayerUtils.setHidden(3, 4, true);
                  MapLayerUtils.setHidden(3, 2, true);
               }

               GameState.itemData[35][2] = 150 << 8;
               SoundHelper.playSound(14, 0, false);
            }

            if (event == 7) {
               // Closing sets state 2 and restarts the shifted offset at 0; event 2 then runs it
               // up to 150 and closes the item there.
               setState(35, (byte)2);
               GameState.itemData[35][2] = 0;
               SoundHelper.playSound(14, 0, false);
            }
            return;
         case 4:
            if (event == 2) {
               // Item 36 slides between 158 - scrollLimit and 158 the way item 35 slides between 0
               // and 150: state 1 moves down and settles in state 0 at the lower bound, state 2
               // moves up and closes the item at 158. With scrollLimit 100 the open offset is 58.
               switch (getState(36)) {
                  case 1:
                     GameState.itemData[36][2] -= GameState.speed * GameState.frameDelta / 1000;
                     GameState.itemData[36][1] = GameState.fixedToInt(GameState.itemData[36][2]);
                     if (GameState.itemData[36][1] <= 158 - GameState.scrollLimit) {
                        GameState.itemData[36][1] = 158 - GameState.scrollLimit;
                        setState(36, (byte)0);
                        MapInputHandler.releaseCurrentLayer(GameState.itemIds[36]);
                     }
                     break;
                  case 2:
                     GameState.itemData[36][2] += GameState.speed * GameState.frameDelta / 1000;
                     GameState.itemData[36][1] = GameState.fixedToInt(GameState.itemData[36][2]);
                     if (GameState.itemData[36][1] >= 158) {
                        GameFlow.setItemActive(36, false, false);
                     }
                     break;
                  default:
                     break;
               }

               // The cell animations of screen 4 advance every frame, whatever the slide state.
               MapLayerUtils.updateAnimations(4);
            }

            if (event == 5) {
               switch (param) {
                  case -2:
                     if (getState(36) == 0) {
                        GameFlow.setItemActive(36, false, true);
                     }
                     break;
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                     // Params 2 to 6 map to activeScripts indices 0 to 4.
                     ScriptRunner.openQuest(GameState.activeScripts[param - 2]);
                     break;
                  default:
                     break;
               }
            }

            if (event == 6) {
               // Opening with events only calls showQuestList; no slide state or start offset is
               // set in this branch.
               MenuRenderer.showQuestList();
            }

            if (event == 7) {
               // Closing starts from the lower bound 158 - scrollLimit, shifted left by 8, in
               // state 2, so event 2 slides it up to 158 and closes it there.
               setState(36, (byte)2);
               GameState.itemData[36][2] = (158 - GameState.scrollLimit) << 8;
            }
            return;
         case 5:
            if (event == 0) {
               // With a blocking script, cell 31 of screen 5 is turned off.
               if (ScriptRunner.hasBlockingScript()) {
                  MapLayerUtils.setActiveFlag(5, 31, false);
               }

               // Item 26 becomes modal and opaque, so items with higher indexes get no updates or
               // input and are not drawn while it is open.
               setModal(26, true);
               setOpaque(26, true);
               // redrawFlag makes the first event 3 after opening skip the scroll clip.
               GameState.pendingAction = -1;
               GameState.redrawFlag = true;
               // In the free version cells 25 and 43 of screen 5 are turned off; the paid version
               // keeps them.
               if (false == GloftWZMR.game.isPaidVersion()) {
                  MapLayerUtils.setActiveFlag(5, 25, false);
                  MapLayerUtils.setActiveFlag(5, 43, false);
               }
            }

            if (event == 2) {
               GameObject.runTimer(true);
               // Touch handling runs every frame only while the input target set by setTarget is
               // screen 10.
               if (getTargetId() == 10) {
                  MenuRenderer.handleTouch();
               }
            }

            if (event == 3) {
               if (GloftWZMR.game.isPaidVersion() && false == GloftWZMR.game.isPaidVersion()) {
                  MapLayerUtils.setActiveFlag(5, 25, false);
                  MapLayerUtils.setActiveFlag(5, 43, false);
               }

               // Once the list has scrolled, drawing is clipped to GameState.rect, except on the
               // first event 3 after opening while redrawFlag is still set; the flag is cleared
               // after this check.
               if (ScrollPane.isScrolled() && !GameState.redrawFlag) {
                  GameState.setClip(
                     GameState.graphics,
                     GameState.rect[0],
                     GameState.rect[1],
                     GameState.rect[2],
                     GameState.rect[3],
                     true
                  );
               }

               GameState.redrawFlag = false;
            }

            if (event == 4) {
               // Draws the shop list, the currency and one-based level labels, and the progress
               // bar in cell 23 with the same clip scaling as screen 2.
               TalentTreeUtil.drawShopList();
               MapInputHandler.setLabel(5, 39, GameState.formatValue(GameState.coins, GameState.numberFormat));
               MapInputHandler.setLabel(5, 40, GameState.formatValue(GameState.diamonds, GameState.numberFormat));
               MapInputHandler.setLabel(5, 41, GameState.formatValue(GameState.levelIndex + 1, GameState.numberFormat));
               MapInputHandler.setLabel(5, 42, GameState.formatValue(GameState.food, GameState.numberFormat));
               int progress = GameState.xp - GameState.levelStartXp;
               GameState.setClip(GameState.graphics,
                  GameState.xpBarX,
                  0,
                  GameState.xpBarWidth * progress / GameState.levelSizes[GameState.levelIndex],
                  GameState.screenHeight,
                  true);
               GameState.drawAnimatedCell(5, 23, 0, 0);
               GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight, true);
               GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight, true);
            }

            if (event == 5) {
               // When dirtyFlagB has grown by more than 1 since the previous press, friction is
               // applied to the scroll pane; lastValue then records the current value for the next
               // comparison.
               if (GameState.dirtyFlagB - GameState.lastValue > 1) {
                  GameState.scrollPane.applyFriction();
               }

               GameState.lastValue = GameState.dirtyFlagB;
               MapLayerUtils.setActiveFlag(5, 34, true);
               switch (param) {
                  // Slots 9 to 13 select tabs 0 to 4 in order, in MapController, in the shop list
                  // and in the renderer together.
                  case 9:
                     MapController.selectShopTab(0);
                     TalentTreeUtil.fillShopList(0);
                     MenuRenderer.selectTab(0);
                     break;
                  case 10:
                     MapController.selectShopTab(1);
                     TalentTreeUtil.fillShopList(1);
                     MenuRenderer.selectTab(1);
                     break;
                  case 11:
                     MapController.selectShopTab(2);
                     TalentTreeUtil.fillShopList(2);
                     MenuRenderer.selectTab(2);
                     break;
                  case 12:
                     MapController.selectShopTab(3);
                     TalentTreeUtil.fillShopList(3);
                     MenuRenderer.selectTab(3);
                     break;
                  case 13:
                     MapController.selectShopTab(4);
                     TalentTreeUtil.fillShopList(4);
                     MenuRenderer.selectTab(4);
                     break;
                  // Slots 25 and 43 mirror slots 17 and 18 of screen 2, but no blocking-script
                  // check guards the state change here.
                  case 25:
                     if (GloftWZMR.game.isPaidVersion()) {
                        GameState.pendingState = 1;
                        MapController.loadGameplayLayers();
                     } else {
                        MenuController.setPendingState(0);
                     }

                     GameObject.closePopup();
                     break;
                  case 31:
                     MenuController.setMode(0);
                     break;
                  case 32:
                     // Slot 32 moves one page back and slot 33 one page forward; pageIndex and the
                     // pane move together, then the selectors are redrawn.
                     GameState.pageIndex--;
                     GameState.scrollPane.scrollPagesDown(1);
                     MenuRenderer.updatePageSelectors();
                     break;
                  case 33:
                     GameState.pageIndex++;
                     GameState.scrollPane.scrollPagesUp(1);
                     MenuRenderer.updatePageSelectors();
                     break;
                  case 34:
                     // Slot 34 closes item 26 with its closing event; in shop mode 1 the main menu
                     // opens as well.
                     GameFlow.setItemActive(26, false, true);
                     if (GameState.shopMode == 1) {
                        TalentTreeUtil.openMainMenu();
                     }
                     break;
                  case 43:
                     if (GloftWZMR.game.isPaidVersion()) {
                        GameState.pendingState = 2;
                        MapController.loadGameplayLayers();
                     } else {
                        MenuController.setPendingState(1);
                     }

                     GameObject.closePopup();
                     break;
                  default:
                     break;
               }

               // handleTouch runs after every event 5, whatever the slot.
               MenuRenderer.handleTouch();
            }

            if (event == 6) {
               // Opening closes items 34, 35, 36 and 37 without events and clears the dialog and
               // camera mode.
               ViewControl.clearRedraw();
               GameFlow.setItemActive(36, false, false);
               GameFlow.setItemActive(35, false, false);
               GameFlow.setItemActive(34, false, false);
               GameFlow.setItemActive(37, false, false);
               GameLogic.clearDialog();
               ViewControl.setCameraMode(0);
               // skipCounter skips one tab re-selection and is cleared; otherwise the stored
               // shopTab is selected. shopTab is reset to 0 either way.
               if (GameState.skipCounter) {
                  GameState.skipCounter = false;
               } else {
                  MapController.selectShopTab(GameState.shopTab);
               }

               GameState.shopTab = 0;
               MenuRenderer.updatePageSelectors();
               setState(26, (byte)0);
               // The bar bounds come from cell 23 of screen 5 and overwrite the xpBarX and
               // xpBarWidth that screen 2 took from cell 13 of item 34's layer.
               MapInputHandler.fillLayerBounds(GameState.xpBarBounds, 5, 23);
               GameState.xpBarX = GameState.xpBarBounds[0];
               GameState.xpBarWidth = GameState.xpBarBounds[2] - GameState.xpBarBounds[0];
               // Modes 1 and 3 retitle the shop and hide and highlight cells 10 to 13; mode 2 only
               // changes the title, and other modes leave the layer as it is.
               if (GameState.shopMode == 1) {
                  MapInputHandler.setLabel(5, 8, GameState.getText(80, 0));
                  MapLayerUtils.setHidden(5, 10, true);
                  MapLayerUtils.setHidden(5, 11, true);
                  MapLayerUtils.setHidden(5, 12, true);
                  MapLayerUtils.setHidden(5, 13, true);
                  MapLayerUtils.setHighlighted(5, 10, true);
                  MapLayerUtils.setHighlighted(5, 11, true);
                  MapLayerUtils.setHighlighted(5, 12, true);
                  MapLayerUtils.setHighlighted(5, 13, true);
               }

               if (GameState.shopMode == 3) {
                  MapInputHandler.setLabel(5, 8, GameState.getText(94, 0));
                  MapLayerUtils.setHidden(5, 10, true);
                  MapLayerUtils.setHidden(5, 11, true);
                  MapLayerUtils.setHidden(5, 12, true);
                  MapLayerUtils.setHidden(5, 13, true);
                  MapLayerUtils.setHighlighted(5, 10, true);
                  MapLayerUtils.setHighlighted(5, 11, true);
                  MapLayerUtils.setHighlighted(5, 12, true);
                  MapLayerUtils.setHighlighted(5, 13, true);
               }

               if (GameState.shopMode == 2) {
                  MapInputHandler.setLabel(5, 8, GameState.getText(77, 0));
               }

               TalentTreeUtil.layoutShopList(10);
               TalentTreeUtil.fillShopList(GameState.currentRow);
               // The pane is offset by whole rows for shopEntry: entry 7 with 3 columns and cells
               // 40 high gives -(7 / 3) * 40 = -80. shopEntry is then cleared, so a later opening
               // starts at the top unless it is set again.
               GameState.scrollPane.setOffsetY(-(GameState.shopEntry / GameState.scrollPane.getColumns()) * GameState.scrollPane.getCellHeight());
               GameState.shopEntry = 0;
               GameLogic.resumeCountdown();
               GameLoader.stopSoundType(1);
               GameLoader.playDefaultMusic();
            }

            if (event == 7) {
               // In modes 0 and 2 closing reopens item 34 without events and, when the camera is
               // in mode 0, switches it to mode 2.
               if (GameState.shopMode == 0 || GameState.shopMode == 2) {
                  GameFlow.setItemActive(34, true, false);
                  if (ViewControl.getCameraMode() == 0) {
                     ViewControl.setCameraMode(2);
                  }
               }

               // Item 26 is closed for good with no further event; this is what ends a close that
               // setItemFlags started with withEvent set.
               GameFlow.setItemActive(26, false, false);
               GameLogic.tickCountdown();
               GameLogic.popPause();
               GameLoader.stopSoundType(1);
               GameLoader.playDefaultMusic();
            }
            return;
         case 6:
            // While an object is dragged, its input is updated every frame and item 47's offset
            // follows the object's screen point.
            if (event == 2 && GameState.dragObject != null) {
               GameState.dragObject.updateInput();
               GameState.itemData[47][1] = GameObject.pointBuffer[1] - GameState.cameraY;
               // The place and cancel buttons follow the object (its point set by updateInput) on the screen.
               GameState.itemData[47][0] = GameObject.pointBuffer[0] - GameState.cameraX;
               // canPlace is recomputed every frame; unless dragLocked is set, cell 0 is hidden
               // and locked whenever the path is not clear.
               GameState.canPlace = GameState.dragObject.isPathClear();
               if (!GameState.dragLocked) {
                  MapLayerUtils.setHidden(6, 0, !GameState.canPlace);
                  MapLayerUtils.setLocked(6, 0, !GameState.canPlace);
               }

               // Cell 1 is shown and usable only while no blocking script runs.
               boolean free = !ScriptRunner.hasBlockingScript();
               MapLayerUtils.setShown(6, 1, free);
               MapLayerUtils.setLocked(6, 1, !free);
               MapLayerUtils.setActiveFlag(6, 0, GameState.canPlace);
            }

            if (event == 5) {
               switch (param) {
                  case 0:
                     // Kind, variant and flags are read first, because dragObject becomes null
                     // after a successful placement.
                     int category = GameState.dragObject.kind;
                     byte subtype = GameState.dragObject.variant;
                     // stored is bit 0x4000 of the flags; unflagged means neither bit 0x4000 nor
                     // bit 0x200 is set.
                     boolean stored = (GameState.dragObject.flags & 0x4000) != 0;
                     boolean unflagged = !stored && (GameState.dragObject.flags & 0x200) == 0;
                     boolean placed;
                     // Placement goes ahead only if the path is still clear: the object is
                     // deselected, game mode 1 is set and it goes on the map. Kind 39 also raises
                     // script event 13 with its variant.
                     if (GameState.dragObject.isPathClear()) {
                        ViewControl.reset();
                        GameState.dragObject.setSelected(false);
                        MapController.setGameMode(1);
                        GameState.dragObject.placeOnMap();
                        int placedCategory = GameState.dragObject.kind;
                        byte placedSubtype = GameState.dragObject.variant;
                        GameState.dragObject = null;
                        if (placedCategory == 39) {
                           ScriptRunner.dispatchEvent(13, placedSubtype, -1, -1);
                        }

                        GameObject.refresh();
                        placed = true;
                     } else {
                        placed = false;
                     }

                     // After a placement of a flying kind that is not unflagged, a stored one
                     // calls placeStoredItem while findEntryIndex still finds its entry, and any
                     // other calls spawnAtCamera if it is affordable. If neither runs, item 47
                     // closes; unflagged objects also raise script event 21.
                     if (placed) {
                        boolean handled = false;
                        if (!unflagged && GameObject.isFlyingType(category)) {
                           if (stored) {
                              if (findEntryIndex(category, subtype) != -1) {
                                 GameLogic.placeStoredItem(category, subtype);
                                 handled = true;
                              }
                           } else if (MapController.canAfford(category, subtype)) {
                              GameLogic.spawnAtCamera(category, subtype);
                              handled = true;
                           }
                        }

                        if (unflagged) {
                           ScriptRunner.dispatchEvent(21, category, subtype, -1);
                        }

                        if (!handled) {
                           GameFlow.setItemActive(47, false, false);
                        }
                     }

                     // The redraw request and dirty marks 0 and 4 are set whether or not the
                     // object was placed.
                     MenuController.requestRedraw();
                     GameLoader.markDirty(0);
                     GameLoader.markDirty(4);
                     break;
                  case 1:
                     // Slot 1 closes item 47 and releases the current object without placing it.
                     GameFlow.setItemActive(47, false, false);
                     GameLogic.releaseCurrentObject();
                     break;
                  default:
                     break;
               }
            }
            return;
         case 7:
            if (event == 0) {
               // In gameState 4, item 34 is reopened with its events if it is closed; event 2
               // repeats this check every frame.
               if (!GameState.itemActive[34] && GameState.gameState == 4) {
                  GameFlow.setItemActive(34, true, true);
               }

               unlockAllButtons();
               // The item showing this screen is made modal, so items with higher indexes get no
               // updates or input while it is open.
               setModal(indexOfId(GameState.currentScreen), true);
            }

            if (event == 2) {
               if (!GameState.itemActive[34] && GameState.gameState == 4) {
                  GameFlow.setItemActive(34, true, true);
               }

               // The prompt blinks once it is enabled: of every 500 ticks, text 36 shows for the
               // last 300 and the label is blank for the first 200. tickCounter 1230 gives 230, so
               // the text shows.
               if (MapInputHandler.isTextShown(7, 2)) {
                  if (GameState.tickCounter % 500 >= 200) {
                     MapInputHandler.setLabel(7, 2, GameState.getText(36, 0));
                  } else {
                     MapInputHandler.setLabel(7, 2, null);
                  }
               }
            }

            if (event == 5) {
               // pressed reports whether the prompt is shown, which for timed popups updateTimer
               // turns on after two seconds.
               boolean pressed = MapInputHandler.isTextShown(7, 2);
               // Slot 3, or a tap while the prompt shows, dismisses the popup: item 1 closes, item
               // 34 returns in gameState 4, the queued action runs as a yes, and the queue moves
               // on.
               if (param == 3 || ViewControl.isTapped(GameState.actionMask) && pressed) {
                  GameFlow.setItemActive(1, false, false);
                  if (GameState.gameState == 4 && !GameState.itemActive[34]) {
                     GameFlow.setItemActive(34, true, false);
                  }

                  if (getActionType() >= 0) {
                     runScreenAction(true);
                  }

                  popScreen();
               }

               if (param >= 0) {
                  ViewControl.clearInput();
               }
            }

            if (event == 6) {
               // Opening copies the head popup's text into label 1 and resets item 1's state; in
               // gameState 4 the prompt starts hidden, and item 34 is closed while this screen
               // shows.
               MapInputHandler.setLabel(7, 1, GameState.currentScreenName);
               setState(1, (byte)0);
               if (GameState.gameState == 4 && MapInputHandler.isTextShown(7, 2)) {
                  MapInputHandler.setTextShown(7, 2, false);
               }

               if (isActive(34)) {
                  GameFlow.setItemActive(34, false, false);
               }
            }
            return;
         case 9:
            if (event == 0) {
               unlockAllButtons();
               // A pending hint is parked in pendingRestore while this screen is up and restored
               // when it closes.
               if (GameState.pendingHint) {
                  GameState.pendingRestore = true;
                  GameState.pendingHint = false;
               }

               MapLayerUtils.refreshLayerStates(9);
               GameFlow.setItemActive(37, false, false);
               // Item 14 becomes modal and opaque; drawOpenItems also draws nothing but item 14
               // while it is open.
               setModal(14, true);
               setOpaque(14, true);
               MenuRenderer.showRewards();
            }

            // levelUpTimer grows by frameDelta each frame; after one second label 10 blinks (shown
            // when the timer modulo 500 exceeds 200) and a held action closes item 14, moves the
            // queue on and restores pause state, hint, timer and toggle buttons.
            if (event == 2 && (GameState.levelUpTimer += GameState.frameDelta) > 1000) {
               MapInputHandler.setTextShown(9, 10, GameState.levelUpTimer % 500 > 200);
               if (ViewControl.isActionHeld()) {
                  GameFlow.setItemActive(14, false, false);
                  popScreen();
                  GameLogic.tickCountdown();
                  setState(14, GameState.pauseState);
                  GameLogic.popPause();
                  if (GameState.pendingRestore) {
                     GameState.pendingHint = true;
                  }

                  GameState.pendingRestore = false;
                  GameState.timerRunning = true;
                  MenuRenderer.updateToggleButtons();
                  ViewControl.clearInput();
               }
            }
            return;
         case 10:
            ScreenRouter.runShopCellTemplate(event, param);
            return;
         case 11:
         case 14:
         case 15:
         case 16:
         case 17:
         case 49:
         case 54:
            MenuRenderer.dispatchEvent(event, param);
            break;
         case 12:
            if (event == 2) {
               MenuRenderer.refreshPanel();
            }

            if (event == 5) {
               // Cell 6 is turned back on by each press; the not-enough-diamonds path below turns
               // it off again.
               MapLayerUtils.setActiveFlag(12, 6, true);
               switch (param) {
                  case 6:
                     GameFlow.setItemActive(31, false, true);
                     break;
                  case 7:
                     MenuController.setMode(0);
                     break;
                  case 8:
                  case 12:
                  case 16:
                     // Slots 8, 12 and 16 map to nursery slots 0, 1 and 2 through (param - 8) / 4;
                     // slot 12 gives 1.
                     GameState.chosenNurserySlot = (param - 8) / 4;
                     // A slot at or past openNurserySlots asks to buy it through action 6; an open
                     // empty slot closes item 31 and opens shop 1; an occupied slot branches on
                     // the animal's stats words 8 and 9.
                     if (GameState.chosenNurserySlot >= GameState.openNurserySlots) {
                        GameFlow.openScreen(2, SoundHelper.replaceHashWithAmount(GameState.getText(110, 0), TalentTreeUtil.getSlotUnlockPrice(), 1), 6, true);
                     } else if (GameState.slots[GameState.chosenNurserySlot] != null) {
                        GameState.chosenNurseryAnimal = GameState.slots[GameState.chosenNurserySlot];
                        // Words 8 and 9 both 0 ask to pay unitTable word 35 (action 10); word 8 at
                        // 0 with word 9 non-zero activates the animal at once; word 8 non-zero
                        // asks to pay unitTable word 41 (action 1) if at least one diamond is
                        // held, else shows the not-enough popup for currency 1.
                        if (GameState.slots[GameState.chosenNurserySlot].stats[8] == 0) {
                           if (GameState.slots[GameState.chosenNurserySlot].stats[9] == 0) {
                              GameState.chosenNurseryAnimal = GameState.slots[GameState.chosenNurserySlot];
                              GameFlow.openScreen(2, SoundHelper.replaceAtPlaceholder(GameState.getText(128, 0), GameState.chosenNurseryAnimal.kind, GameState.chosenNurseryAnimal.variant, GameObject.unitTable[GameState.chosenNurseryAnimal.variant][35], 1), 10, true);
                           } else {
                              GameState.chosenNurseryAnimal.activate();
                           }
                        } else if (GameState.diamonds >= 1) {
                           GameFlow.openScreen(2, SoundHelper.replaceHashWithAmount(GameState.getText(99, 0), GameObject.unitTable[GameState.chosenNurseryAnimal.variant][41], 1), 1, true);
                        } else {
                           MapLayerUtils.setActiveFlag(12, 6, false);
                           GameLogic.showNotEnoughMoney(1);
                        }
                     } else {
                        GameFlow.setItemActive(31, false, true);
                        MapController.openShop(1);
                     }
                     break;
                  default:
                     break;
               }

               // Input is cleared after every event 5 on this screen.
               ViewControl.clearInput();
            }

            if (event == 6) {
               ViewControl.clearRedraw();
               GameLogic.resumeCountdown();
               GameFlow.setItemActive(36, false, false);
               GameFlow.setItemActive(35, false, false);
               GameFlow.setItemActive(34, false, false);
               GameFlow.setItemActive(37, false, false);
               GameLogic.clearDialog();
               ViewControl.setCameraMode(0);
               MenuRenderer.drawSlots();
               setState(31, (byte)0);
               MapInputHandler.setLabel(12, 5, GameState.getText(264, 0));
               GameLoader.stopSoundType(1);
               GameLoader.playDefaultMusic();
            }

            if (event == 7) {
               // Closing resumes the countdown, reopens item 34, pops the pause, restores camera
               // mode 2 if it was 0, and closes item 31 with no further event.
               GameLogic.tickCountdown();
               GameFlow.setItemActive(34, true, false);
               GameLogic.popPause();
               if (ViewControl.getCameraMode() == 0) {
                  ViewControl.setCameraMode(2);
               }

               GameFlow.setItemActive(31, false, false);
               GameLoader.stopSoundType(1);
               GameLoader.playDefaultMusic();
            }
            return;
         case 13:
            if (event == 0) {
               // The item showing this popup becomes modal and every type-6 cell is unlocked.
               setModal(indexOfId(GameState.currentScreen), true);
               unlockAllButtons();
            }

            if (event == 5) {
               switch (param) {
                  // Slots 2 and 3 answer yes and no: event 1 goes first, closing item 3 and
                  // turning cell 4 of screen 2 back on, then the action runs with confirm true
                  // only for slot 2, then the queue moves on.
                  case 2:
                  case 3:
                     GameFlow.sendEvent(13, 1);
                     if (getActionType() >= 0) {
                        runScreenAction(param == 2);
                     }

                     popScreen();
                     // If item 31 is open, cell 6 of screen 12 is turned off again.
                     if (GameState.itemActive[31]) {
                        MapLayerUtils.setActiveFlag(12, 6, false);
                     }

                     ViewControl.clearInput();
                     break;
                  default:
                     break;
               }

               if (param >= 0) {
                  ViewControl.clearInput();
               }
            }

            if (event == 6) {
               if (GameState.itemActive[31]) {
                  MapLayerUtils.setActiveFlag(12, 6, false);
               }

               MapInputHandler.setLabel(13, 1, GameState.currentScreenName);
               // A blocking script hides cell 3; it is also locked unless item 24 is open.
               boolean blocking = ScriptRunner.hasBlockingScript();
               MapLayerUtils.setHidden(13, 3, blocking);
               if (!isActive(24)) {
                  MapLayerUtils.setLocked(13, 3, blocking);
               }

               setState(3, (byte)0);
            }

            if (event == 1) {
               GameFlow.setItemActive(3, false, false);
               MapLayerUtils.setActiveFlag(2, 4, true);
               setModal(3, false);
            }
            return;
         case 18:
            // Opening arms the countdown: hintTimer starts at 1 and needsRefresh stays false until
            // a tap.
            if (event == 0) {
               GameLogic.clearDialog();
               GameState.needsRefresh = false;
               GameState.hintTimer = 1;
               GameState.hintActive = false;
            }

            // Label 1 shows text 108 in upper case while bit 512 of flags5 is set, and is blank
            // otherwise.
            if (event == 2) {
               if ((GameState.flags5 & 512) != 0) {
                  MapInputHandler.setLabel(18, 1, GameState.getText(108, 0).toUpperCase());
               } else {
                  MapInputHandler.setLabel(18, 1, "");
               }

               // Nothing counts down until a tap sets needsRefresh; then hintTimer, started at 1,
               // drops by frameDelta and ends on the first frame with a positive delta: item 13
               // closes, script event 10 fires and the pause is popped. Leaving the timer at 0
               // keeps this from firing twice.
               if (GameState.needsRefresh) {
                  MapLayerUtils.updateAnimations(18);
                  if (GameState.hintTimer > 0) {
                     GameState.hintTimer -= GameState.frameDelta;
                     if (GameState.hintTimer <= 0) {
                        GameState.hintTimer = 0;
                        GameFlow.setItemActive(13, false, false);
                        ScriptRunner.dispatchEvent(10, -1, -1, -1);
                        GameLogic.popPause();
                     }
                  }
               }
            }

            // hintActive is set on every event 5, tapped or not.
            if (event == 5) {
               if (!GameState.needsRefresh && ViewControl.isTapped(GameState.actionMask)) {
                  GameState.needsRefresh = true;
               }

               GameState.hintActive = true;
            }
            return;
         case 19:
            // Opening releases layer 4's current selection, closes item 47 and drops the current
            // object before refreshing layer 19.
            if (event == 0) {
               unlockAllButtons();
               MapInputHandler.releaseCurrentLayer(4);
               GameLogic.clearDialog();
               GameFlow.setItemActive(47, false, false);
               GameLogic.releaseCurrentObject();
               MapLayerUtils.refreshLayerStates(19);
            }

            if (event == 2) {
               MenuRenderer.refreshObjectives();
            }

            if (event == 5) {
               switch (param) {
                  // Slot -2 pops the pause and closes item 28 with its closing event.
                  case -2:
                     GameLogic.popPause();
                     GameFlow.setItemActive(28, false, true);
                     break;
                  case 5:
                  case 11:
                  case 17:
                     // Slots 5, 11 and 17 pick objective 0, 1 or 2 and ask to pay its completion
                     // price; a yes runs action 26.
                     if (param == 5) {
                        GameState.selectedObjective = 0;
                     } else if (param == 11) {
                        GameState.selectedObjective = 1;
                     } else if (param == 17) {
                        GameState.selectedObjective = 2;
                     }

                     GameFlow.openScreen(2, SoundHelper.replaceHashWithAmount(GameState.getText(1100, 0), ScriptRunner.getCompletePrice(GameState.selectedQuest, GameState.selectedObjective), 1), 26, true);
                     break;
                  // Slots 10, 16 and 22 try to locate objective 0, 1 or 2 of selectedQuest and
                  // close item 28 only when that succeeds; the pause is popped either way.
                  case 10:
                     GameLogic.popPause();
                     if (ScriptRunner.locateObjective(GameState.selectedQuest, 0, false)) {
                        GameFlow.setItemActive(28, false, true);
                     }
                     break;
                  case 16:
                     GameLogic.popPause();
                     if (ScriptRunner.locateObjective(GameState.selectedQuest, 1, false)) {
                        GameFlow.setItemActive(28, false, true);
                     }
                     break;
                  case 22:
                     GameLogic.popPause();
                     if (ScriptRunner.locateObjective(GameState.selectedQuest, 2, false)) {
                        GameFlow.setItemActive(28, false, true);
                     }
                     break;
                  default:
                     break;
               }

               ViewControl.clearInput();
            }

            if (event == 6) {
               MenuRenderer.showQuestDetails();
            }

            // Closing sets state 2, restores camera mode 2 if needed, drops the modal bit and
            // closes item 28 with no further event.
            if (event == 7) {
               setState(28, (byte)2);
               if (ViewControl.getCameraMode() == 0) {
                  ViewControl.setCameraMode(2);
               }

               setModal(28, false);
               GameFlow.setItemActive(28, false, false);
            }
            return;
         case 20:
            if (event == 0) {
               unlockAllButtons();
            }

            if (event == 5) {
               switch (param) {
                  // Slots 3 and 4 answer yes and no: item 27 closes first, then any queued action
                  // runs with confirm true for slot 3, then the queue moves on.
                  case 3:
                  case 4:
                     GameFlow.setItemActive(27, false, false);
                     if (getActionType() >= 0) {
                        runScreenAction(param == 3);
                     }

                     popScreen();
                     break;
                  default:
                     break;
               }

               ViewControl.clearInput();
            }

            if (event == 6) {
               MapInputHandler.setLabel(20, 2, GameState.currentScreenName);
               // locateCell fills selRow and selCol for the action's kind and variant; the icon
               // and a value derived from that cell go into words 5 and 6 of cell 1.
               MapController.locateCell(GameObject._action_kind, GameObject._action_variant);
               MapLayerUtils.setValueAt(20, 1, 5, MapController.getCellIcon(GameState.selRow, GameState.selCol));
               // Word 6 depends on the row: row 1 gives 3 + 2 * word 2, row 3 gives 2 * word 2,
               // row 0 gives word 2 as is, row 2 with word 2 equal to 3 gives 2, and every other
               // case uses word 3. Row 1 with word 2 equal to 4 gives 11.
               if (GameState.selRow == 1) {
                  MapLayerUtils.setValueAt(20, 1, 6, 3 + 2 * GameState.cellEntries[GameState.selRow][GameState.selCol][2]);
               } else if (GameState.selRow == 3) {
                  MapLayerUtils.setValueAt(20, 1, 6, 0 + 2 * GameState.cellEntries[GameState.selRow][GameState.selCol][2]);
               } else if (GameState.selRow == 0) {
                  MapLayerUtils.setValueAt(20, 1, 6, GameState.cellEntries[GameState.selRow][GameState.selCol][2]);
               } else if (GameState.selRow == 2 && GameState.cellEntries[GameState.selRow][GameState.selCol][2] == 3) {
                  MapLayerUtils.setValueAt(20, 1, 6, 2);
               } else {
                  MapLayerUtils.setValueAt(20, 1, 6, GameState.cellEntries[GameState.selRow][GameState.selCol][3]);
               }

               // A blocking script hides and locks cell 4.
               boolean blocking = ScriptRunner.hasBlockingScript();
               MapLayerUtils.setHidden(20, 4, blocking);
               MapLayerUtils.setLocked(20, 4, blocking);
               setState(27, (byte)0);
            }
            return;
         case 23:
            ScreenRouter.runAnimalInfo(event, param);
            return;
         case 25:
            ScreenRouter.runCollectionPopup(event, param);
            return;
         case 27:
            if (event == 5) {
               ScreenRouter.pressScoreLabels(param);
            }

            if (event == 6) {
               setState(39, (byte)0);
            }

            if (event == 7) {
               ScreenRouter.closeScoreLabels();
            }
            return;
         case 28:
            ScreenRouter.runBonusCountdown(event, param);
            return;
         case 31:
            ScreenRouter.runAchievementPopup(event, param);
            return;
         case 34:
            ScreenRouter.runScoreTotals(event, param);
            return;
         case 35:
            ScreenRouter.runUpgradeScreen(event, param);
            return;
         case 36:
            ScreenRouter.runAdScreen2(event, param);
            return;
         case 37:
            ScreenRouter.runPauseOverlay(event, param);
            return;
         case 38:
            ScreenRouter.runStatusScreen(event);
            return;
         case 39:
            ScreenRouter.runRewardScreen(event, param);
            return;
         case 40:
            ScreenRouter.runMiniGameResult(event, param);
            return;
         case 42:
            ScreenRouter.runDialogScreen(event, param);
            return;
         case 45:
            ScreenRouter.runBillingScreen(event, param);
            return;
         case 46:
            if (event == 0) {
               // Item 30 becomes modal while this screen opens.
               setModal(30, true);
            }

            // The prompt in cell 5 blinks on the same 500-tick cycle as screen 7's.
            if (event == 2 && MapInputHandler.isTextShown(46, 5)) {
               if (GameState.tickCounter % 500 >= 200) {
                  MapInputHandler.setLabel(46, 5, GameState.getText(36, 0));
               } else {
                  MapInputHandler.setLabel(46, 5, null);
               }
            }

            if (event == 5) {
               switch (param) {
                  case 22:
                     MenuController.setMode(0);
                     break;
                  default:
                     break;
               }

               boolean pressed = MapInputHandler.isTextShown(46, 5);
               // A tap while the prompt shows calls clearAll, turns cells 4, 6 and 7 of screen 2
               // back on, closes item 30, runs any queued action as a yes, moves the queue on and
               // sets hasBonusAlt.
               if (ViewControl.isTapped(GameState.actionMask) && pressed) {
                  GameState.clearAll();
                  MapLayerUtils.setActiveFlag(2, 4, true);
                  MapLayerUtils.setActiveFlag(2, 7, true);
                  MapLayerUtils.setActiveFlag(2, 6, true);
                  GameFlow.setItemActive(30, false, false);
                  if (getActionType() >= 0) {
                     runScreenAction(true);
                  }

                  popScreen();
                  GameState.hasBonusAlt = true;
                  ViewControl.clearInput();
               }
            }

            if (event == 6) {
               ScreenRouter.openQuestComplete();
            }
            return;
         case 48:
            if (event == 5) {
               // changed decides whether dirty mark 4 is set; slots 2, 7 and 8 leave it unset.
               boolean changed = false;
               switch (param) {
                  case 2:
                     GameFlow.setItemActive(29, false, true);
                     break;
                  case 3:
                     GameState.coins += 10000;
                     changed = true;
                     break;
                  case 4:
                     GameState.food += 500;
                     changed = true;
                     break;
                  case 5:
                     GameState.diamonds += 20;
                     changed = true;
                     break;
                  case 6:
                     // Slot 6 sets xp to the start of the next level and calls setLevel without
                     // the rewards popup, only while levelIndex is below length - 2; with 10 level
                     // sizes the highest index it reaches is 8. changed is set either way.
                     if (GameState.levelIndex < GameState.levelSizes.length - 2) {
                        GameState.xp = getLevelStartXp(GameState.levelIndex + 1);
                        setLevel(GameState.levelIndex + 1, false);
                     }

                     changed = true;
                     break;
                  case 7:
                     MenuController.addCurrencyShown(3, 25);
                     // After adding currency 3, updateLevel recomputes the level from xp without
                     // the rewards popup.
                     updateLevel(false);
                     break;
                  case 8:
                     MenuController.addCurrencyShown(3, 100);
                     updateLevel(false);
                     break;
                  case 9:
                     // Slot 9 calls unlockRow with 1 for rows 0 to 4.
                     MapController.unlockRow(0, 1);
                     MapController.unlockRow(3, 1);
                     MapController.unlockRow(2, 1);
                     MapController.unlockRow(1, 1);
                     MapController.unlockRow(4, 1);
                     changed = true;
                     break;
                  default:
                     break;
               }

               if (changed) {
                  GameLoader.markDirty(4);
               }
            }

            if (event == 6) {
               MapLayerUtils.setLabelAt(48, 3, "+ COINS");
               MapLayerUtils.setLabelAt(48, 4, "+ FOOD");
               MapLayerUtils.setLabelAt(48, 5, "+ DIAMONDS");
               MapLayerUtils.setLabelAt(48, 6, "LEVEL UP");
               MapLayerUtils.setLabelAt(48, 9, "Unlock everything");
               MapLayerUtils.setLabelAt(48, 7, "Add 25 XP");
               MapLayerUtils.setLabelAt(48, 8, "Add 100 XP");
               setState(29, (byte)0);
               GameLogic.clearDialog();
               ViewControl.setCameraMode(0);
            }

            if (event == 7) {
               GameFlow.setItemActive(29, false, false);
               GameLogic.popPause();
               if (ViewControl.getCameraMode() == 0) {
                  ViewControl.setCameraMode(2);
               }
            }
            return;
         case 55:
            ScreenRouter.runShopScreen(event, param);
            return;
         case 60:
            if (event == 0) {
               setModal(33, true);
               setOpaque(33, true);
            }

            if (event == 5) {
               switch (param) {
                  case 5:
                     GameFlow.setItemActive(33, false, true);
                     break;
                  case 6:
                     MenuController.setMode(0);
                     break;
                  case 7:
                     // Slots 7 and 9 change the pending amount by 10 up or down; refreshFundAmount
                     // redraws it.
                     GameState.pendingFundAmount += 10;
                     ScreenRouter.refreshFundAmount();
                     break;
                  // Slot 8 adds the pending amount to fundGiven, spends it quietly from currency
                  // 0, advances the script timeline and reports the new total in script event 31,
                  // only while item 6 is closed.
                  case 8:
                     if (!isActive(6) && !isActive(6)) {
                        GameState.fundGiven += GameState.pendingFundAmount;
                        MenuController.trySpendQuietly(0, GameState.pendingFundAmount);
                        ScriptRunner.advanceTimeline();
                        ScriptRunner.dispatchEvent(31, GameState.fundGiven, -1, -1);
                        ScreenRouter.refreshFundAmount();
                     }
                     break;
                  case 9:
                     GameState.pendingFundAmount -= 10;
                     ScreenRouter.refreshFundAmount();
                     break;
                  default:
                     break;
               }
            }

            if (event == 6) {
               ViewControl.clearRedraw();
               GameLogic.resumeCountdown();
               GameFlow.setItemActive(36, false, false);
               GameFlow.setItemActive(35, false, false);
               GameFlow.setItemActive(34, false, false);
               GameLogic.clearDialog();
               ViewControl.setCameraMode(0);
               // Opening reads the limit from word 5 of cell 11 on screen 60 and starts the
               // pending amount at 50.
               GameState.fundAmountLimit = GameState.cellData[60][11][5];
               GameState.pendingFundAmount = 50;
               ScreenRouter.refreshFundAmount();
               setState(33, (byte)0);
            }

            if (event == 7) {
               GameLogic.tickCountdown();
               GameFlow.setItemActive(34, true, false);
               GameLogic.popPause();
               if (ViewControl.getCameraMode() == 0) {
                  ViewControl.setCameraMode(2);
               }

               GameFlow.setItemActive(33, false, false);
            }
            return;
         case 61:
            ScreenRouter.runTimedModal(event, param);
            return;
         case 63:
            ScreenRouter.runPanel(event);
            return;
         case 64:
            if (event == 0) {
               setModal(8, true);
               unlockAllButtons();
               // The node under focus gives the queued type and slot whose name, description, icon
               // and level fill the popup; for type 3 the level shown is 2 * slot + 2 * stored
               // level, so slot 1 with level 2 shows 6.
               TalentTreeUtil.copyCell(64, 5, 6);
               int focus = TalentTreeUtil.getFocusIndex();
               int type = TalentTreeUtil.getQueuedNodeType(focus);
               int slot = TalentTreeUtil.getQueuedNodeIndex(focus);
               String name = MapController.getCellLabel(type, slot);
               String desc = MapController.getCellText(type, slot);
               int icon = MapController.getCellIcon(type, slot);
               int level = GameState.cellEntries[type][slot][3];
               if (type == 3) {
                  level = (slot << 1) + level * 2;
               }

               MapLayerUtils.setValueAt(64, 3, 5, icon);
               MapLayerUtils.setValueAt(64, 3, 6, level);
               MapInputHandler.setLabel(64, 1, name);
               MapInputHandler.setLabel(64, 4, desc);
            }

            // Any real slot sends event 1 to this screen first, which closes its item, then runs
            // the queued action with confirm only for slot 5, then moves the queue on.
            if (event == 5 && param >= 0) {
               GameFlow.sendEvent(GameState.currentScreen, 1);
               runScreenAction(param == 5);
               popScreen();
            }

            if (event == 1) {
               closeCurrentItem();
            }

            // Event 8 carries the answer from runScreenAction's default case: 0 (yes) closes item
            // 26 with its closing event and buys the focused node.
            if (event == 8) {
               int focus = TalentTreeUtil.getFocusIndex();
               int type = TalentTreeUtil.getQueuedNodeType(focus);
               int slot = TalentTreeUtil.getQueuedNodeIndex(focus);
               if (param == 0) {
                  GameFlow.setItemActive(26, false, true);
                  MapController.buyCell(type, slot);
               }
            }
            return;
         case 65:
            if (event == 0) {
               setModal(9, true);
               unlockAllButtons();
               TalentTreeUtil.copyCell(65, 7, 11);
               int focus = TalentTreeUtil.getFocusIndex();
               int type = TalentTreeUtil.getQueuedNodeType(focus);
               int slot = TalentTreeUtil.getQueuedNodeIndex(focus);
               int kind = GameState.cellEntries[type][slot][1];
               String name = MapController.getCellLabel(type, slot);
               // Words 26, 20 and 12 of unitTable for the node's kind fill labels 10, 9 and 8;
               // word 20 is shown through formatTime.
               int hp = GameObject.unitTable[kind][26];
               int dist = GameObject.unitTable[kind][20];
               int dmg = GameObject.unitTable[kind][12];
               int icon = MapController.getCellIcon(type, slot);
               // The level shown is slot plus stored level: slot 2 with level 1 shows 3.
               int level = slot + GameState.cellEntries[type][slot][3];
               MapLayerUtils.setValueAt(65, 3, 5, icon);
               MapLayerUtils.setValueAt(65, 3, 6, level);
               MapInputHandler.setLabel(65, 6, name);
               MapInputHandler.setLabel(65, 10, GameState.formatValue(hp, GameState.numberFormat));
               MapInputHandler.setLabel(65, 9, SoundHelper.formatTime(dist, false));
               MapInputHandler.setLabel(65, 8, GameState.formatValue(dmg, GameState.numberFormat));
            }

            if (event == 5 && param >= 0) {
               GameFlow.sendEvent(GameState.currentScreen, 1);
               runScreenAction(param == 7);
               popScreen();
            }

            if (event == 1) {
               closeCurrentItem();
            }

            if (event == 8) {
               int focus = TalentTreeUtil.getFocusIndex();
               int type = TalentTreeUtil.getQueuedNodeType(focus);
               int slot = TalentTreeUtil.getQueuedNodeIndex(focus);
               if (param == 0) {
                  GameFlow.setItemActive(26, false, true);
                  MapController.buyCell(type, slot);
               }
            }
            return;
         case 66:
            if (event == 0) {
               setModal(10, true);
               unlockAllButtons();
               TalentTreeUtil.copyCell(66, 6, 7);
               int focus = TalentTreeUtil.getFocusIndex();
               int type = TalentTreeUtil.getQueuedNodeType(focus);
               int slot = TalentTreeUtil.getQueuedNodeIndex(focus);
               int kind = GameState.cellEntries[type][slot][1];
               String name = MapController.getCellLabel(type, slot);
               int hp = GameObject.attackTable[kind][12];
               // attackTable word 8 is shown divided by 5000 and truncated: 12500 shows 2.
               int dist = GameObject.attackTable[kind][8] / 5000;
               int icon = MapController.getCellIcon(type, slot);
               int level = GameState.cellEntries[type][slot][3];
               // Row 2 entries whose word 2 is 3 show level 2, as screen 20 does for the same
               // case.
               if (type == 2 && GameState.cellEntries[type][slot][2] == 3) {
                  level = 2;
               }

               MapLayerUtils.setValueAt(66, 2, 5, icon);
               MapLayerUtils.setValueAt(66, 2, 6, level);
               MapInputHandler.setLabel(66, 3, name);
               MapInputHandler.setLabel(66, 9, GameState.formatValue(hp, GameState.numberFormat));
               MapInputHandler.setLabel(66, 8, dist + "");
            }

            if (event == 5 && param >= 0) {
               GameFlow.sendEvent(GameState.currentScreen, 1);
               runScreenAction(param == 6);
               popScreen();
            }

            if (event == 1) {
               closeCurrentItem();
            }

            if (event == 8) {
               int focus = TalentTreeUtil.getFocusIndex();
               int type = TalentTreeUtil.getQueuedNodeType(focus);
               int slot = TalentTreeUtil.getQueuedNodeIndex(focus);
               if (param == 0) {
                  GameFlow.setItemActive(26, false, true);
                  MapController.buyCell(type, slot);
               }
            }
            return;
         case 67:
            if (event == 0) {
               setModal(11, true);
               unlockAllButtons();
               TalentTreeUtil.copyCell(67, 4, 5);
               int focus = TalentTreeUtil.getFocusIndex();
               int type = TalentTreeUtil.getQueuedNodeType(focus);
               int slot = TalentTreeUtil.getQueuedNodeIndex(focus);
               int kind = GameState.cellEntries[type][slot][1];
               String name = MapController.getCellLabel(type, slot);
               int duration = GameObject.distanceTable[kind][11];
               int amount = GameObject.distanceTable[kind][16];
               int icon = MapController.getCellIcon(type, slot);
               // The level shown is 2 * slot + 3 + 2 * stored level: slot 1 with level 0 shows 5.
               int level = (slot << 1) + 2 + 1 + 2 * GameState.cellEntries[type][slot][3];
               MapLayerUtils.setValueAt(67, 9, 5, icon);
               MapLayerUtils.setValueAt(67, 9, 6, level);
               MapInputHandler.setLabel(67, 2, name);
               MapInputHandler.setLabel(67, 3, amount + "");
               MapInputHandler.setLabel(67, 10, SoundHelper.formatTime(duration, false));
            }

            if (event == 5 && param >= 0) {
               GameFlow.sendEvent(GameState.currentScreen, 1);
               runScreenAction(param == 4);
               popScreen();
            }

            if (event == 1) {
               closeCurrentItem();
            }

            if (event == 8) {
               int focus = TalentTreeUtil.getFocusIndex();
               int type = TalentTreeUtil.getQueuedNodeType(focus);
               int slot = TalentTreeUtil.getQueuedNodeIndex(focus);
               if (param == 0) {
                  GameFlow.setItemActive(26, false, true);
                  MapController.buyCell(type, slot);
               }
            }
            return;
         case 68:
            if (event == 0) {
               setModal(12, true);
               unlockAllButtons();
               // Card text 0 is text 116 for offerType 0 and 118 otherwise; it is passed with '%'
               // to replaceCharsWithArray on text 998 for label 1.
               GameState.cardText[0] = GameState.getText(GameState.offerType == 0 ? 116 : 118, 0);
               MapInputHandler.setLabel(68, 1, SoundHelper.replaceCharsWithArray(GameState.getText(998, 0), GameState.cardText, '%'));
               MapInputHandler.setLabel(68, 2, GameState.currentScreenName);
               // Cell 34 of screen 5 is turned off while this offer shows, and slots 3 and 5 turn
               // it back on.
               MapLayerUtils.setActiveFlag(5, 34, false);
               if (GloftWZMR.game.isPaidVersion() && false == GloftWZMR.game.isPaidVersion()) {
                  MapLayerUtils.setActiveFlag(68, 3, false);
                  MapLayerUtils.setMarked(68, 4, false);
                  MapLayerUtils.setValueAt(68, 5, 2, GameState.screenWidth >> 1);
                  MapLayerUtils.setShown(68, 3, false);
               }
            }

            if (event == 5) {
               switch (param) {
                  // Slot 3 closes the offer and acts on it: offerType 0 leads to pendingState 2 or
                  // setPendingState(1), any other type to pendingState 1 or setPendingState(0).
                  // Slot 5 only closes.
                  case 3:
                     MapLayerUtils.setActiveFlag(5, 34, true);
                     closeCurrentItem();
                     popScreen();
                     if (GameState.offerType == 0) {
                        if (GloftWZMR.game.isPaidVersion()) {
                           GameState.pendingState = 2;
                           MapController.loadGameplayLayers();
                        } else {
                           MenuController.setPendingState(1);
                        }
                     } else if (GloftWZMR.game.isPaidVersion()) {
                        GameState.pendingState = 1;
                        MapController.loadGameplayLayers();
                     } else {
                        MenuController.setPendingState(0);
                     }
                     break;
                  case 5:
                     MapLayerUtils.setActiveFlag(5, 34, true);
                     closeCurrentItem();
                     popScreen();
                     break;
                  default:
                     break;
               }
            }

            if (event == 1) {
               closeCurrentItem();
            }
            return;
         case 69:
            ScreenRouter.runDialogScreen2(event, param);
            return;
         default:
            break;
      }
   }

   /**
    * Sends an event with no cell to the handler of screen id.
    */
   static void sendEvent(int screen, int event) {
      dispatchEvent(screen, event, -1);
   }

   /**
    * Bit 1 freezes an item: updateOpenItems and dispatchInput skip it, while drawOpenItems still
    * draws it.
    */
   static void setFrozen(int item, boolean on) {
      if (on) {
         GameState.itemFlags[item] |= 1;
      } else {
         // Masking with -2 clears bit 1 only; -3 in setModal clears bit 2 only.
         GameState.itemFlags[item] &= -2;
      }
   }

   /**
    * Appends a popup to a queue of at most four; a fifth is dropped without notice. The dialog is
    * cleared when the queue was empty, and only then is the new head shown at once; later entries
    * wait for popScreen. Row words: 0 kind, 1 choice flag, 2 action type, 3 timed flag, 4 extra, 5
    * item index filled in by startScreen.
    */
   public static void pushScreen(int kind, String text, int actionType, boolean hasChoice, int extra) {
      if (GameState.stackSize < 4) {
         if (GameState.stackSize <= 0) {
            GameLogic.clearDialog();
         }

         GameState.screenStack[GameState.stackSize][0] = kind;
         GameState.screenStack[GameState.stackSize][1] = hasChoice ? 1 : 0;
         GameState.screenStack[GameState.stackSize][2] = actionType;
         GameState.screenStack[GameState.stackSize][4] = extra;
         // Kinds 6, 7, 11, 13 and 14 are timed: updateTimer enables their prompt after two
         // seconds.
         if (kind == 6 || kind == 7 || kind == 13 || kind == 11 || kind == 14) {
            GameState.screenStack[GameState.stackSize][3] = 1;
         } else {
            GameState.screenStack[GameState.stackSize][3] = 0;
         }

         GameState.screenNames[GameState.stackSize] = text;
         GameState.stackSize++;
         // currentScreenName always follows the head; screens 7, 13, 20 and 68 copy it into a
         // label on opening.
         GameState.currentScreenName = GameState.screenNames[0];
         if (GameState.stackSize == 1) {
            startScreen();
         }
      }
   }

   /**
    * Queues a modal with no action and its answer button shown.
    */
   static void openScreen(int kind, String text) {
      pushScreen(kind, text, -1, true, 0);
   }

   /**
    * Queues a modal whose answer runs action type actionType in runScreenAction.
    */
   static void openScreen(int kind, String text, int actionType, boolean hasChoice) {
      pushScreen(kind, text, actionType, hasChoice, 0);
   }

   /**
    * Allocates the five-row queue on first use and empties it; old rows keep their words, which
    * pushScreen overwrites. The fifth row lets popScreen read row i + 1 for i up to 3.
    */
   static void resetStack() {
      if (GameState.screenStack == null) {
         GameState.screenStack = new int[5][6];
      }

      if (GameState.screenNames == null) {
         GameState.screenNames = new String[5];
      }

      GameState.currentScreenName = null;
      GameState.stackSize = 0;
      GameState.stackTimer = 0;
   }

   /**
    * Sets bit 4, which makes drawOpenItems start from this item; the bit is cleared only when
    * setItemFlags or resetItem replace all flags.
    */
   static void setOpaque(int item, boolean unused) {
      GameState.itemFlags[item] |= 4;
   }

   /**
    * Closes, without events, the first item whose screen id equals currentScreen; nothing happens
    * when none matches.
    */
   static void closeCurrentItem() {
      for (int i = 0; i < GameState.itemCount; i++) {
         int id = GameState.itemIds[i];
         if (id == GameState.currentScreen) {
            GameFlow.setItemActive(i, false, false);
            return;
         }
      }
   }

   /**
    * Walks each item's screen layer and unlocks every cell of entry type 6; screens without cell
    * data are skipped. setItemFlags runs this on every opening.
    */
   static void unlockAllButtons() {
      for (int i = 0; i < GameState.itemIds.length; i++) {
         int id = GameState.itemIds[i];
         if (GameState.cellData[id] != null) {
            for (int j = 0; j < GameState.cellData[id].length; j++) {
               if (MapLayerUtils.getEntryType(id, j) == 6) {
                  MapLayerUtils.setLocked(id, j, false);
               }
            }
         }
      }
   }

   static boolean isFrozen(int item) {
      return (GameState.itemFlags[item] & 1) != 0;
   }

   /**
    * Sums the sizes of levels 0 to count - 1: sizes 100, 150 and 200 with count 2 give 250, and
    * count 0 gives 0.
    */
   public static int getLevelStartXp(int count) {
      int sum = 0;

      for (int i = 0; i <= count - 1; i++) {
         sum += GameState.levelSizes[i];
      }

      return sum;
   }

   /**
    * Removes the head by shifting rows 1 to 4 down one; row 4 keeps its words. The next head opens
    * at once, or the pause is popped when the queue empties. Script event 4 fires whenever the
    * queue ends empty, even if it already was. Returns whether popups remain.
    */
   public static boolean popScreen() {
      if (GameState.stackSize > 0) {
         for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
               GameState.screenStack[i][j] = GameState.screenStack[i + 1][j];
            }

            GameState.screenNames[i] = GameState.screenNames[i + 1];
         }

         GameState.stackSize--;
         GameState.currentScreenName = GameState.screenNames[0];
         if (GameState.stackSize <= 0) {
            GameLogic.popPause();
         } else {
            startScreen();
         }
      }

      if (!hasQueuedScreens()) {
         ScriptRunner.dispatchEvent(4, -1, -1, -1);
      }

      return GameState.stackSize > 0;
   }

   static int getTargetId() {
      return GameState.targetId;
   }

   /**
    * Linear search over the first itemCount items; -1 when no item shows that screen id.
    */
   static int indexOfId(int id) {
      for (int i = 0; i < GameState.itemCount; i++) {
         if (GameState.itemIds[i] == id) {
            return i;
         }
      }

      return -1;
   }

   static void setState(int item, byte state) {
      GameState.itemState[item] = state;
   }

   /**
    * Sends event 2 to each open, unfrozen item in index order. The walk stops after an item whose
    * itemPrevActive is set and that has the modal bit 2, so items with higher indexes get no
    * update behind it.
    */
   static void updateOpenItems() {
      int i = 0;

      while (i < GameState.itemCount) {
         if (GameState.itemActive[i] && !isFrozen(i)) {
            int id = GameState.itemIds[i];
            GameFlow.sendEvent(id, 2);
         }

         if (GameState.itemPrevActive[i] && (GameState.itemFlags[i] & 2) != 0) {
            break;
         }

         i++;
      }
   }

   /**
    * Turns on the prompt text for the item's screen: cell 2 of screen 7, cell 5 of screen 46 or
    * cell 4 of screen 61; other screens have none.
    */
   private static void enablePrompt(int item) {
      switch (GameState.itemIds[item]) {
         case 7:
            MapInputHandler.setTextShown(7, 2, true);
            break;
         case 46:
            MapInputHandler.setTextShown(46, 5, true);
            break;
         case 61:
            MapInputHandler.setTextShown(61, 4, true);
            break;
         default:
            break;
      }
   }

   /**
    * Pays the rewards of each level from levelIndex up to level - 1, so a jump of two levels pays
    * both. Each level has two reward slots: kind 0 unlocks entry value with amount extra unless
    * value is -1, kind 1 adds extra of currency value, other kinds give nothing. A level at or
    * below levelIndex pays nothing but still moves the index.
    */
   public static void setLevel(int level, boolean showRewards) {
      int seg = GameState.levelIndex;

      while (seg < level) {
         int slots = 0;
         if (GameState.firstRewardKind[seg] != -1) {
            slots++;
         }

         if (GameState.secondRewardKind[seg] != -1) {
            slots++;
         }

         for (int i = 0; i < 2; i++) {
            if (!GloftWZMR.game.isPaidVersion()) {
               if (i == 2 && slots > 2) {
                  break;
               }
            }

            short type;
            short value;
            short extra;
            if (i == 0) {
               type = GameState.firstRewardKind[seg];
               value = GameState.firstRewardValue[seg];
               extra = GameState.firstRewardAmount[seg];
            } else {
               type = GameState.secondRewardKind[seg];
               value = GameState.secondRewardValue[seg];
               extra = GameState.secondRewardAmount[seg];
            }

            switch (type) {
               case 0:
                  if (value != -1) {
                     MapController.unlockEntry(value, extra);
                  }
                  break;
               case 1:
                  GameState.addCurrency(value, extra, true);
                  break;
               default:
                  break;
            }
         }

         // In the free version a level with no second reward adds 10 of currency 1.
         if (!GloftWZMR.game.isPaidVersion()) {
            if (GameState.secondRewardKind[seg] == -1) {
               GameState.addCurrency(1, 10, true);
            }
         }

         seg++;
      }

      GameState.levelIndex = level;
      // levelStartXp is the xp at which the new level began, which the progress bars subtract from
      // xp.
      GameState.levelStartXp = getLevelStartXp(level);
      if (showRewards) {
         // Kind 4 opens item 14, with the new level kept in the entry's extra word.
         pushScreen(4, null, -1, true, level);
      }

      ScriptRunner.dispatchEvent(9, level, -1, -1);
      GameState.dirtyFlags[4] = true;
   }

   /**
    * Finds the segment containing xp and only moves forward, never into the last two
    * segments. Example: sizes 100, 100, 100, 100 with xp 150 gives index 1.
    */
   public static void updateLevel(boolean showRewards) {
      int total = 0;
      int idx = 0;

      // If xp reaches past every size, idx ends equal to the array length and the check below
      // refuses it.
      for (int i = 0; i < GameState.levelSizes.length; i++) {
         total += GameState.levelSizes[i];
         if (GameState.xp < total) {
            break;
         }

         idx++;
      }

      if (idx > GameState.levelIndex && idx < GameState.levelSizes.length - 2) {
         setLevel(idx, showRewards);
      }
   }

   /**
    * Opens the item for the head popup's kind and records its index in word 5, read by updateTimer
    * and runScreenAction's default case. Kinds 0, 1, 6 and 7 share item 1 and differ in whether
    * cell 3 of screen 7 is active; timed kinds 6 and 7 never activate it. Kind 11 also copies the
    * extra word into selectedLevel. Unknown kinds open nothing and leave word 5 as it was.
    */
   private static void startScreen() {
      int kind = GameState.screenStack[0][0];
      int hasChoice = GameState.screenStack[0][1];
      boolean autoDismiss = GameState.screenStack[0][3] == 1;
      GameState.stackTimer = 0;
      switch (kind) {
         case 0:
         case 1:
            GameState.screenStack[0][5] = 1;
            GameFlow.setItemActive(1, true, true);
            MapLayerUtils.setActiveFlag(7, 3, hasChoice != 0);
            break;
         case 2:
            GameState.screenStack[0][5] = 3;
            GameFlow.setItemActive(3, true, true);
            MapLayerUtils.setActiveFlag(13, 2, hasChoice != 0);
            MapLayerUtils.setActiveFlag(13, 3, hasChoice != 0);
            break;
         case 3:
            GameState.screenStack[0][5] = 27;
            GameFlow.setItemActive(27, true, true);
            break;
         case 4:
            GameState.screenStack[0][5] = 14;
            GameFlow.setItemActive(14, true, true);
            break;
         case 5:
            GameState.screenStack[0][5] = 40;
            GameFlow.setItemActive(40, true, true);
            break;
         case 6:
         case 7:
            GameState.screenStack[0][5] = 1;
            GameFlow.setItemActive(1, true, true);
            MapLayerUtils.setActiveFlag(7, 3, !autoDismiss && hasChoice != 0);
            break;
         case 8:
            GameState.screenStack[0][5] = 4;
            GameFlow.setItemActive(4, true, true);
            break;
         case 9:
            GameState.screenStack[0][5] = 5;
            GameFlow.setItemActive(5, true, true);
            break;
         case 10:
            GameState.screenStack[0][5] = 42;
            GameFlow.setItemActive(42, true, true);
            break;
         case 11:
            GameState.selectedLevel = GameState.screenStack[0][4];
            GameState.screenStack[0][5] = 30;
            GameFlow.setItemActive(30, true, true);
            break;
         case 12:
            GameState.screenStack[0][5] = 46;
            GameFlow.setItemActive(46, true, true);
            break;
         case 13:
            GameState.screenStack[0][5] = 7;
            GameFlow.setItemActive(7, true, true);
            break;
         case 14:
            GameState.screenStack[0][5] = 6;
            GameFlow.setItemActive(6, true, true);
            break;
         case 15:
            GameState.screenStack[0][5] = 8;
            GameFlow.setItemActive(8, true, true);
            break;
         case 16:
            GameState.screenStack[0][5] = 9;
            GameFlow.setItemActive(9, true, true);
            break;
         case 17:
            GameState.screenStack[0][5] = 10;
            GameFlow.setItemActive(10, true, true);
            break;
         case 18:
            GameState.screenStack[0][5] = 11;
            GameFlow.setItemActive(11, true, true);
            break;
         case 19:
            GameState.screenStack[0][5] = 12;
            GameFlow.setItemActive(12, true, true);
            break;
         case 20:
            GameState.screenStack[0][5] = 18;
            GameFlow.setItemActive(18, true, true);
            break;
         case 21:
            GameState.screenStack[0][5] = 19;
            GameFlow.setItemActive(19, true, true);
            break;
         case 22:
            GameState.screenStack[0][5] = 20;
            GameFlow.setItemActive(20, true, true);
            break;
         default:
            break;
      }
   }

   /**
    * Restricts input to screen id: while targetId is not -1, dispatchInput skips every other
    * screen, and pollButton always gets targetSlot. The slot's cell is activated when both values
    * are set.
    */
   static void setTarget(int id, int slot, boolean flag) {
      GameState.targetId = id;
      GameState.targetSlot = slot;
      GameState.targetFlag = flag;
      if (GameState.targetId != -1 && GameState.targetSlot != -1) {
         MapLayerUtils.setActiveFlag(GameState.targetId, GameState.targetSlot, true);
      }
   }

   /**
    * Applies the head popup's action type (word 2) with the player's answer; most types do nothing
    * on a no. Dirty marks 0 and 4 are set after any type.
    */
   public static void runScreenAction(boolean confirm) {
      switch (GameState.screenStack[0][2]) {
         case 0:
            if (confirm) {
               GameFlow.setItemActive(31, false, true);
               // Type 0 closes item 31, spends 1 of currency 1 and releases the chosen animal from
               // its slot.
               GameState.trySpend(1, 1, true);
               TalentTreeUtil.releaseUnit(GameState.chosenNurseryAnimal, GameState.chosenNurserySlot, confirm);
            }
            break;
         case 1:
            // Type 1 releases the animal only when paying unitTable word 41 succeeds, and redraws
            // the slots if item 31 is open.
            if (confirm && GameState.trySpend(1, GameObject.unitTable[GameState.chosenNurseryAnimal.variant][41], true)) {
               TalentTreeUtil.releaseUnit(GameState.chosenNurseryAnimal, GameState.chosenNurserySlot, confirm);
               if (GameState.itemActive[31]) {
                  MenuRenderer.drawSlots();
               }
            }
            break;
         // Types 2, 3 and 4 spend 1 of currency 1 and then call startHarvest, applyPaidBoost or
         // init on _action_actor.
         case 2:
            if (confirm) {
               GameState.trySpend(1, 1, true);
               GameObject._action_actor.startHarvest();
            }
            break;
         case 3:
            if (confirm) {
               GameState.trySpend(1, 1, true);
               GameObject._action_actor.applyPaidBoost();
            }
            break;
         case 4:
            if (confirm) {
               GameState.trySpend(1, 1, true);
               GameObject._action_actor.init();
            }
            break;
         case 5:
            if (confirm) {
               if (MapController.canAfford(GameObject._action_kind, GameObject._action_variant)) {
                  MapController.locateCell(GameObject._action_kind, GameObject._action_variant);
                  // When the cell is affordable it is located and bought as the shop buys it, and
                  // the not-enough popup below is skipped.
                  MapController.buyCell(GameState.selRow, GameState.selCol);
                  break;
               }

               // Not affordable: the not-enough popup shows the cost type of the action's kind and
               // variant.
               GameLogic.showNotEnoughMoney(MapController.getCostType(GameObject._action_kind, GameObject._action_variant));
            }
            break;
         case 6:
            // Type 6 opens one more nursery slot once its price is paid, redraws the slots if item
            // 31 is open and sets dirty mark 7.
            if (confirm && GameState.trySpend(1, TalentTreeUtil.getSlotUnlockPrice(), true)) {
               GameState.openNurserySlots++;
               if (GameState.itemActive[31]) {
                  MenuRenderer.drawSlots();
               }

               GameState.dirtyFlags[7] = true;
            }
            break;
         case 8:
            // Types 8 and 11 run on either answer: game mode 1, a 3000 phase timer and their
            // elapsed counter reset.
            MapController.setGameMode(1);
            GameState.phaseTimer = 3000;
            GameState.bonusElapsed = 0;
            break;
         case 9:
            // Types 9 and 12, also on either answer, hand bonusScore over as the mini-game reward,
            // drop their bonus object, shut objects down, switch to screen 4 and send script event
            // 20 with 0 or 1.
            GameState.pendingMiniGameReward = true;
            GameState.miniGameReward = GameState.bonusScore;
            GameState.bonusObjectA = null;
            GameObject.shutdown();
            MapController.setScreen(4, true, true);
            ScriptRunner.dispatchEvent(20, 0, -1, -1);
            break;
         case 10:
            // On yes, paying unitTable word 35 activates the chosen animal and redraws the slots
            // if item 31 is open; on no the animal's nursery stay is cancelled and the slots are
            // redrawn the same way.
            if (confirm) {
               if (GameState.trySpend(1, GameObject.unitTable[GameState.chosenNurseryAnimal.variant][35], true)) {
                  GameState.chosenNurseryAnimal.activate();
                  if (GameState.itemActive[31]) {
                     MenuRenderer.drawSlots();
                  }
               }
               break;
            }

            GameState.chosenNurseryAnimal.cancelNursery();
            if (GameState.itemActive[31]) {
               MenuRenderer.drawSlots();
            }
            break;
         case 11:
            MapController.setGameMode(1);
            GameState.phaseTimer = 3000;
            GameState.brElapsed = 0;
            break;
         case 12:
            GameState.pendingMiniGameReward = true;
            GameState.miniGameReward = GameState.bonusScore;
            GameState.bonusObjectB = null;
            GameObject.shutdown();
            MapController.setScreen(4, true, true);
            ScriptRunner.dispatchEvent(20, 1, -1, -1);
            break;
         case 13:
            if (confirm) {
               // A kind-39 object in the nursery is not stored; a message popup is queued instead.
               if (GameObject.selectedObj.kind != 40 && GameObject.selectedObj.kind == 39 && GameObject.selectedObj.isInNursery()) {
                  GameFlow.openScreen(0, GameState.getText(273, 0));
                  break;
               }

               GameObject obj = GameObject.selectedObj;
               // Stored objects are grouped by kind and variant: a matching entry's count is
               // raised, or a new entry at entryCount gets the object's serialized bytes (read
               // back by findEntryIndex at offsets 0 and 2) and starts at count 0 before the
               // increment.
               int slot = findEntryIndex(obj.kind, obj.variant);
               if (slot == -1) {
                  slot = GameState.entryCount;
                  GameState.storedCounts[slot] = 0;
                  GameState.savedItems[slot] = obj.serialize(null, 0);
                  GameState.entryCount++;
               }

               GameState.storedCounts[slot]++;
               // The object finishes its action, script event 23 reports it and it is removed;
               // kind 38 asks for a redraw, and kind 101 also sets its tile to -1 and rebuilds the
               // cell edges.
               obj.finishAction();
               ScriptRunner.dispatchEvent(23, obj.kind, obj.variant, -1);
               obj.remove();
               GameState.dirtyFlags[3] = true;
               GameState.dirtyFlags[0] = true;
               GameObject.refresh();
               if (GameObject.selectedObj.kind == 38) {
                  GameState.needsRedraw = true;
               }

               if (GameObject.selectedObj.kind == 101) {
                  ScriptRunner.setCellValue(GameObject.selectedObj.tileX, GameObject.selectedObj.tileY, (byte)-1);
                  ScriptRunner.disposeRenderer();
                  ScriptRunner.computeCellEdges();
                  GameState.dirtyFlags[1] = true;
                  GameState.needsRedraw = true;
               }
            }
            break;
         case 15:
            if (confirm) {
               GameFlow.sendEvent(55, 1);
            }
            break;
         case 16:
            // Type 16 adds currencies 0 and 3 from hValue words 8 and 7 on either answer.
            GameState.addCurrency(0, GameState.hValue[8], true);
            GameState.addCurrency(3, GameState.hValue[7], true);
            break;
         case 17:
            if (confirm) {
               GameObject._action_actor.removeYoung();
            }
            break;
         case 18:
            if (confirm) {
               MapController.setStatusText(0, GameState.eText);
            }
            break;
         case 19:
            if (confirm) {
               GameState.gFlag = true;
               GameState.restartRound();
               GameState.dTimer = 0;
            }
            break;
         case 20:
            // Type 20 runs on either answer and opens the selected object's popup for its stats
            // word 3.
            GameObject.selectedObj.openPopup(GameObject.selectedObj.stats[3]);
            break;
         case 21:
            if (confirm) {
               GameLogic.updateCameraScroll();
            }
            break;
         case 22:
            // Type 22 needs a yes and also sets dTimer to 1; type 23 closes screen 42 and resets
            // the counters on either answer.
            if (confirm) {
               GameFlow.sendEvent(42, 1);
               MapController.resetCounters();
               GameState.dTimer = 1;
            }
            break;
         case 23:
            GameFlow.sendEvent(42, 1);
            MapController.resetCounters();
            break;
         case 24:
            // Type 24 on a no turns cell 6 of screen 40 back on instead of closing the screen.
            if (confirm) {
               GameFlow.sendEvent(40, 1);
               GameState.confirmTimer();
               MapController.resetCounters();
            } else {
               MapLayerUtils.setActiveFlag(40, 6, true);
            }
            break;
         case 25:
            // Type 25 always sends event 1 to screen 69; a yes also sets dialogResult to -1.
            GameFlow.sendEvent(69, 1);
            if (confirm) {
               GameState.dialogResult = -1;
            }
            break;
         case 26:
            // A paid yes marks the objective's word 9 as 1; if each objective of the quest then
            // has word 9 or word 0 equal to 1, the pause is popped and item 28 closes with its
            // closing event.
            if (confirm && GameState.trySpend(1, ScriptRunner.getCompletePrice(GameState.selectedQuest, GameState.selectedObjective), true)) {
               GameState.scriptData[GameState.selectedQuest][GameState.selectedObjective][9] = 1;
               GameState.lFlag = true;
               boolean allDone = true;

               for (int i = 0; i < GameState.scriptData[GameState.selectedQuest].length; i++) {
                  if (GameState.scriptData[GameState.selectedQuest][i][9] != 1 && GameState.scriptData[GameState.selectedQuest][i][0] != 1) {
                     allDone = false;
                     break;
                  }
               }

               if (allDone) {
                  GameLogic.popPause();
                  GameFlow.setItemActive(28, false, true);
               }
            }
            break;
         case 27:
            break;
         case 28:
            // Type 28 on a yes clears cFlag and closes screen 37; on a no it sets pendingChoice to
            // -1.
            if (confirm) {
               GameState.cFlag = false;
               GameFlow.sendEvent(37, 1);
            } else {
               GameState.pendingChoice = -1;
            }
            break;
         default:
            // Screens without a dedicated action receive the answer as event 8.
            int item = GameState.screenStack[0][5];
            // Types -1, 7 and 14 and any above 28 land here; screens 64 to 68 take the answer in
            // their event 8.
            dispatchEvent(GameState.itemIds[item], 8, confirm ? 0 : 1);
            break;
      }

      GameState.dirtyFlags[0] = true;
      GameState.dirtyFlags[4] = true;
   }

   /**
    * Zeroes the offset words 0 and 1 and every flag bit and refreshes the screen's layer; word 2,
    * the shifted slide offset of items 35 and 36, is kept.
    */
   static void resetItem(int item) {
      MapLayerUtils.refreshLayerStates(GameState.itemIds[item]);
      GameState.itemData[item][0] = 0;
      GameState.itemData[item][1] = 0;
      GameState.itemFlags[item] = 0;
   }

   /**
    * Allocates the per-item arrays on first use, sized by itemCount, then clears them; itemData
    * word 2 is left as it was.
    */
   static void initArrays() {
      if (GameState.itemActive == null) {
         GameState.itemActive = new boolean[GameState.itemCount];
      }

      if (GameState.itemPrevActive == null) {
         GameState.itemPrevActive = new boolean[GameState.itemCount];
      }

      if (GameState.itemFlags == null) {
         GameState.itemFlags = new int[GameState.itemCount];
      }

      if (GameState.itemState == null) {
         GameState.itemState = new int[GameState.itemCount];
      }

      if (GameState.itemData == null) {
         GameState.itemData = new int[GameState.itemCount][3];
      }

      for (int i = 0; i < GameState.itemCount; i++) {
         GameState.itemActive[i] = false;
         GameState.itemPrevActive[i] = false;
         GameState.itemFlags[i] = 0;
         GameState.itemState[i] = 0;
         GameState.itemData[i][0] = 0;
         GameState.itemData[i][1] = 0;
      }

      closeAll(false);
   }

   /**
    * Draws open items from the chosen start index down to 0, so lower indexes are drawn last. When
    * an item with bit 4 has itemPrevActive set, drawing starts at the lowest such index and items
    * above it are skipped. An item is drawn only when itemPrevActive is also set, so a newly
    * opened item appears from the next pass.
    */
   static void drawOpenItems() {
      int first = -1;

      for (int i = 0; i < GameState.itemCount; i++) {
         if (GameState.itemPrevActive[i] && (GameState.itemFlags[i] & 4) != 0) {
            first = i;
            break;
         }
      }

      for (int i = first < 0 ? GameState.itemCount - 1 : first; i >= 0; i--) {
         // While item 14 is open, the other items are neither drawn nor have itemPrevActive
         // updated.
         if ((!GameState.itemActive[14] || i == 14) && GameState.itemActive[i]) {
            if (GameState.itemPrevActive[i]) {
               int id = GameState.itemIds[i];
               MapLayerUtils.drawLayer(id, GameState.itemData[i][0], GameState.itemData[i][1]);
               GameFlow.sendEvent(id, 4);
            }

            GameState.itemPrevActive[i] = GameState.itemActive[i];
         }
      }

      // With none of items 17 to 24 open, screen 62 is closed on every pass; setItemFlags keeps
      // hasActiveUi in step with the same eight items.
      if (!GameState.itemActive[17]
         && !GameState.itemActive[18]
         && !GameState.itemActive[19]
         && !GameState.itemActive[20]
         && !GameState.itemActive[21]
         && !GameState.itemActive[22]
         && !GameState.itemActive[23]
         && !GameState.itemActive[24]) {
         GameState.closeScreen(62);
      }
   }

   /**
    * The head popup's action type; openScreen without an action type gives -1.
    */
   public static int getActionType() {
      return GameState.screenStack[0][2];
   }

   /**
    * Reports the press to the scripts as event 3 unless the slot is -1, then hands the slot,
    * negative ones included, to the screen as event 5.
    */
   static void postEvent(int item, int slot) {
      if (slot != -1) {
         ScriptRunner.dispatchEvent(3, item, slot, -1);
      }

      dispatchEvent(item, 5, slot);
   }

   /**
    * Marks every item closed without events or flag changes; setActive saves each item's previous
    * state.
    */
   static void closeAll(boolean unused) {
      for (int i = 0; i < GameState.itemCount; i++) {
         setActive(i, false);
      }
   }

   /**
    * Polls open items in index order and posts each result as event 5, no-press results included.
    * A screen is skipped when hasSpecial holds for screens 2 and 4, when item 15 is open for
    * anything but screen 23, for screen 3 while item 35 slides (state 1 or 2), or when another
    * screen is the target.
    */
   static void dispatchInput() {
      boolean found = false;

      for (int i = 0; i < GameState.itemCount; i++) {
         if (GameState.itemActive[i]) {
            int id = GameState.itemIds[i];
            boolean result;
            if (GameState.hasSpecial && (id == 2 || id == 4)) {
               result = false;
            } else if (GameState.itemActive[15] && id != 23) {
               result = false;
            } else if (id == 3 && (GameState.itemState[35] == 1 || GameState.itemState[35] == 2)) {
               result = false;
            } else if (GameState.targetId >= 0 && GameState.targetId != id) {
               result = false;
            } else {
               if (GameState.itemActive[i] && !isFrozen(i)) {
                  // pollButton gets the item's layer offset from words 0 and 1 and the target
                  // slot.
                  int slot = GameState.pollButton(id, GameState.itemData[i][0], GameState.itemData[i][1], GameState.targetSlot);
                  if (slot >= 0 && !found) {
                     // Only the first press of a pass plays a sound: cells 4 and 7 of screen 2
                     // play 14, screens 55 and 18 play nothing, and everything else plays 19.
                     if (id == 3 && slot == 2) {
                        SoundHelper.playSound(19, 0, false);
                     } else if (id == 2 && (slot == 7 || slot == 4)) {
                        SoundHelper.playSound(14, 0, false);
                     } else if (id != 55 && id != 18) {
                        SoundHelper.playSound(19, 0, false);
                     }

                     found = true;
                  }

                  postEvent(id, slot);
               }

               result = found;
            }

            found |= result;
            // itemActive is read again because the handler may have closed the item; a closed
            // modal item no longer stops the pass.
            if (GameState.itemActive[i] && (GameState.itemFlags[i] & 2) != 0) {
               return;
            }
         }
      }
   }

   static int getState(int item) {
      return GameState.itemState[item];
   }

   /**
    * Opens or closes an item with its flags cleared; withEvent runs its opening or closing event.
    */
   static void setItemActive(int item, boolean active, boolean withEvent) {
      setItemFlags(item, active, withEvent, 0);
   }

   /**
    * Replaces the item's flags outright. Closing with withEvent set keeps the item's active value so
    * its closing mode can run first.
    */
   static void setItemFlags(int item, boolean active, boolean withEvent, int flags) {
      // Flags are replaced outright, but on opening resetItem clears them again, so only bits set
      // by event 0 or 6 remain.
      GameState.itemFlags[item] = flags;
      // Closing with withEvent leaves the item active so event 7 reaches it below; the handler
      // then closes it with withEvent false, and if it does not, the item stays open.
      if (active || !active && !withEvent) {
         setActive(item, active);
      }

      // Opening unlocks all type-6 cells, zeroes the offset and flags through resetItem and sends
      // event 0.
      if (active) {
         int id = GameState.itemIds[item];
         unlockAllButtons();
         resetItem(item);
         GameFlow.sendEvent(id, 0);
      }

      // Event 6 or 7 goes only to an item still active at this point, so an opening handler that
      // closed its own item in event 0 gets no event 6.
      if (withEvent && GameState.itemActive[item]) {
         int id = GameState.itemIds[item];
         if (active) {
            GameFlow.sendEvent(id, 6);
         } else {
            GameFlow.sendEvent(id, 7);
         }
      }

      // If event 0 or 6 closed the item again, itemPrevActive is cleared so drawOpenItems and
      // updateOpenItems do not treat it as open.
      if (active && !GameState.itemActive[item]) {
         GameState.itemPrevActive[item] = false;
      }

      // hasActiveUi is true while any of items 17 to 24 is open.
      GameState.hasActiveUi = GameState.itemActive[17]
         || GameState.itemActive[18]
         || GameState.itemActive[19]
         || GameState.itemActive[20]
         || GameState.itemActive[21]
         || GameState.itemActive[22]
         || GameState.itemActive[23]
         || GameState.itemActive[24];
   }

   /**
    * Same search as indexOfId, but bounded by the length of itemIds rather than itemCount.
    */
   static int findIndex(int id) {
      int index = -1;

      for (int i = 0; i < GameState.itemIds.length; i++) {
         if (GameState.itemIds[i] == id) {
            index = i;
            break;
         }
      }

      return index;
   }

   /**
    * Bit 2 makes updateOpenItems and dispatchInput stop after this item.
    */
   static void setModal(int item, boolean on) {
      if (on) {
         GameState.itemFlags[item] |= 2;
      } else {
         GameState.itemFlags[item] &= -3;
      }
   }

   /**
    * Finds the stored entry whose serialized bytes hold category at offset 0 and subtype at offset
    * 2, read as shorts; the first match among entryCount entries wins, and -1 means none.
    */
   static final int findEntryIndex(int category, int subtype) {
      int idx = -1;

      for (int i = 0; i < GameState.entryCount; i++) {
         if (GameState.readShort(GameState.savedItems[i], 0) == category && GameState.readShort(GameState.savedItems[i], 2) == subtype) {
            idx = i;
            break;
         }
      }

      return idx;
   }

   /**
    * Runs once a frame for the queue head: heads whose item has closed are popped one after
    * another, each pop opening the next, then the first open head's timer advances by frameDelta.
    */
   static void updateTimer() {
      while (GameState.stackSize > 0) {
         int item = GameState.screenStack[0][5];
         if (!GameState.itemActive[item]) {
            popScreen();
            continue;
         }

         // Masking with 0xffff wraps the timer at 65536: 65530 plus 20 gives 14.
         GameState.stackTimer = (GameState.stackTimer + GameState.frameDelta) & 0xffff;
         // Timed screens get their prompt enabled once two seconds have passed.
         if (GameState.screenStack[0][3] == 1 && GameState.stackTimer >= 2000) {
            switch (GameState.screenStack[0][0]) {
               case 6:
                  enablePrompt(1);
                  return;
               case 7:
                  enablePrompt(1);
                  return;
               case 11:
                  enablePrompt(30);
                  return;
               case 13:
                  enablePrompt(7);
                  return;
               // Kind 14 breaks out of the switch instead of returning; the break after the switch
               // then leaves the loop, with the same effect.
               case 14:
                  enablePrompt(6);
                  break;
               default:
                  break;
            }
         }
         break;
      }
   }
}
