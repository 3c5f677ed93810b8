/*
 * Runs the in-game menu drawn from layer 22 of GameState.cellData and holds a few sound, save-slot
 * and overlay helpers. setMode resets the layout with loadLayout, fills the item list with
 * addItem, then calls layoutItems and refreshItems to place the list into the slot rows that
 * loadLayout found. Each frame handleInput polls taps and passes row taps to handleItemSelect,
 * which either scrolls or marks a pending selection. consumeSelection turns that selection into a
 * command, and handleInput dispatches the command on menuMode, usually by calling setMode again.
 * All state is shared through static GameState fields, so loadLayout must run before addItem, and
 * layoutItems must run after the last addItem.
 */
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class MenuController
{
	/**
	 * Copies the item list into the slot rows, starting at firstVisibleItem: slot i gets item
	 * firstVisibleItem + i. For example, with firstVisibleItem 2 and three slots, slots 0 to 2
	 * show items 2, 3 and 4. The item's flags choose the values written to columns 6 and 8 and
	 * whether the row is hidden.
	 */
	private static void refreshItems()
	{
		int item = GameState.firstVisibleItem;
		for (int i = 0; i < GameState.visibleCount; i++)
		{
			// Column 11 is the same column consumeSelection reads from cellData for a tapped row,
			// so the id written here is the command that a tap on this slot yields.
			MapLayerUtils.setValueAt(GameState.currentMenu, GameState.visibleIds[i], 11, GameState.menuIds[item]);
			// Mask 6 tests bits 1 and 2, which addItem sets for items 16 (flag 2) and 54 (flag 4).
			// Flag 1, the current save slot in mode 5, is caught by the next branch. Both branches
			// write the same pair 14 and 15.
			if ((GameState.menuFlags[item] & 6) != 0)
			{
				MapLayerUtils.setValueAt(GameState.currentMenu, GameState.visibleIds[i], 6, 14);
				MapLayerUtils.setValueAt(GameState.currentMenu, GameState.visibleIds[i], 8, 15);
			}
			else if ((GameState.menuFlags[item] & 1) != 0)
			{
				MapLayerUtils.setValueAt(GameState.currentMenu, GameState.visibleIds[i], 6, 14);
				MapLayerUtils.setValueAt(GameState.currentMenu, GameState.visibleIds[i], 8, 15);
			}
			else
			{
				MapLayerUtils.setValueAt(GameState.currentMenu, GameState.visibleIds[i], 6, 12);
				MapLayerUtils.setValueAt(GameState.currentMenu, GameState.visibleIds[i], 8, 13);
			}
			// Bit 0 alone decides hiding, so in mode 5 the row of the slot now in use is passed
			// true, while items flagged 2 or 4 stay shown.
			MapLayerUtils.setHidden(GameState.currentMenu, GameState.visibleIds[i], (GameState.menuFlags[item] & 1) != 0);
			item++;
		}
		// In mode 0 the arrows are left as they are. In other modes each arrow that loadLayout
		// found (row index 0 or more) is deactivated when scrolling that way is impossible; for
		// example, firstVisibleItem 0 turns off the prev arrow.
		if (GameState.menuMode != 0)
		{
			if (GameState.prevItemId >= 0)
			{
				MapLayerUtils.setActiveFlag(GameState.currentMenu, GameState.prevItemId, !isAtFirstItem());
			}
			if (GameState.nextItemId >= 0)
			{
				MapLayerUtils.setActiveFlag(GameState.currentMenu, GameState.nextItemId, !isAtLastItem());
			}
		}
	}
    /**
     * Only clears the SoundPlayer playing flag when it is set; stopAudio below does the same.
     */
    public static void stopMusic() {
        if (SoundPlayer.isPlaying())
            SoundPlayer.setPlaying(false);
    }

    /**
     * Caps visibleCount at menuCount, so a list shorter than the slot count uses only the first
     * slots, then centres the used slots on the layout's centre. Example: three slots, stepY 20
     * and centerY 100 give baseY = 100 - 2*20/2 = 80, so the slots sit at 80, 100 and 120.
     */
    static void layoutItems()
    {
        GameState.visibleCount = Math.min(GameState.menuCount, GameState.visibleCount);

        if (GameState.horizontal)
        {
            // With no items, (0 - 1) * step / 2 would shift the base by half a step, so the base
            // is pinned to the centre instead.
            if (GameState.visibleCount == 0)
                GameState.baseX = GameState.centerX;
            else
                GameState.baseX = GameState.centerX - (GameState.visibleCount - 1) * GameState.stepX / 2;
        }
        else if (GameState.visibleCount == 0)
            GameState.baseY = GameState.centerY;
        else
            GameState.baseY = GameState.centerY - (GameState.visibleCount - 1) * GameState.stepY / 2;
        int pos = GameState.horizontal ? GameState.baseX : GameState.baseY;
        for (int i = 0; i < GameState.visibleCount; i++)
        {
            if (GameState.horizontal)
            {
                // Column 2 takes the vertical position and column 3 the horizontal one, matching
                // the top and left columns that loadLayout reads from the header row.
                MapLayerUtils.setValueAt(GameState.currentMenu, GameState.visibleIds[i], 2, GameState.centerY);
                MapLayerUtils.setValueAt(GameState.currentMenu, GameState.visibleIds[i], 3, pos);
                pos += GameState.stepX;
            }
            else
            {
                MapLayerUtils.setValueAt(GameState.currentMenu, GameState.visibleIds[i], 2, pos);
                MapLayerUtils.setValueAt(GameState.currentMenu, GameState.visibleIds[i], 3, GameState.centerX);
                pos += GameState.stepY;
            }
            // loadLayout deactivated every slot row, so only the slots actually used are switched
            // back on; slots past the capped visibleCount stay inactive.
            MapLayerUtils.setActiveFlag(GameState.currentMenu, GameState.visibleIds[i], true);
        }
        // The slots have their positions now but still hold old ids and styles until refreshItems
        // writes the current list into them.
        refreshItems();
    }
    /**
     * Called once per frame. Open and close requests raised by setMode and by commands take effect
     * at the start of the next call, so the current call still finishes its dispatch. Push is
     * checked first, so when both flags are set, the pop stays pending for one more call.
     */
    static void handleInput()
    {
        if (GameState.pendingPush)
        {
            GameState.pendingPush = false;
            GameState.menuActive = true;
        }
        else if (GameState.pendingPop)
        {
            GameState.pendingPop = false;
            GameState.menuActive = false;
        }
        if (!GameState.menuActive)
            return;
        if (GameState.frozen)
            return;
        int pressed;
        // pollButton's result is compared in handleItemSelect with slot and arrow row indices. An
        // arrow tap scrolls. A slot tap sets pendingSelection, which consumeSelection below turns
        // into a command in the same frame.
        if ((pressed = GameState.pollButton(22, 0, 0, -1)) != -1)
            handleItemSelect(pressed);
        // Returns -1 when nothing was selected, so the dispatch below is skipped unless a back tap
        // replaces the command.
        int command = consumeSelection(true);
        // Tap 128 only requests closing with sound 19. Any command already taken from a slot tap
        // is still dispatched below.
        if (ViewControl.isTapped(128))
        {
            GameState.pendingPop = true;
            SoundHelper.playSound(19, 0, false);
        }
        else if (ViewControl.isTapped(256))
        {
            if (GameState.menuMode != 0)
            {
                // -100 stands for the back command
                command = -100;
                SoundHelper.playSound(19, 0, false);
            }
            if (GameState.menuMode == 0)
            {
                GameState.firstVisibleItem = 0;
                GameState.savedFirstVisible = 0;
            }
        }
        // Cleared by the sound toggles in mode 2 so that sound 19 does not play on top of the
        // sound those branches start.
        int handled = 1;
        if (command != -1)
        {
            if (GameState.menuMode == 0)
            {
                // Stores the main list's scroll position before leaving it, so that setMode can
                // put it back when returning to mode 0.
                GameState.savedFirstVisible = GameState.firstVisibleItem;
            }
            switch (GameState.menuMode)
            {
            case 0:
                // The main list opens a sub-mode (10 to 2, 15 to 4, 20 to 1, 18 to 3, 40 to 8),
                // closes the menu (17 and back), or raises flags that other methods act on later
                // without changing mode.
                switch (command)
                {
                case -100:
                    SoundHelper.playSound(19, 0, false);
                    GameState.pendingPop = true;
                    break;

                case 10:
                    GameState.isSubMenu = false;
                    setMode(2);
                    break;

                case 14:
                    GameState.isSubMenu = true;
                    MapController.setScreen(9, false, false);
                    break;

                // pendingAction 1 is handled by processPendingState, which reads loadRecordsMode
                // to choose between playMusicWith and SoundPlayer.start. Item 54 below takes the
                // same path with the flag set.
                case 16:
                    GameState.loadRecordsMode = false;
                    GameState.pendingAction = 1;
                    GameState.isSubMenu = true;
                    break;

                case 15:
                    setMode(4);
                    break;

                case 17:
                    GameState.firstVisibleItem = 0;
                    GameState.savedFirstVisible = 0;
                    SoundHelper.playSound(19, 0, false);
                    GameState.pendingPop = true;
                    break;

                case 20:
                    setMode(1);
                    break;

                case 18:
                    setMode(3);
                    break;

                case 40:
                    GameState.firstVisibleItem = 0;
                    GameState.savedFirstVisible = 0;
                    setMode(8);
                    break;

                case 54:
                    GameState.loadRecordsMode = true;
                    GameState.pendingAction = 1;
                    break;

                case 67:
                    // Steps before the platform request: unlock, flush pending loads and save. The
                    // request may hand the device to another app, so the game state is stored
                    // first. As on Exit, the quests (record 2) are saved only from the zoo, where
                    // they are loaded.
                    if (GameState.gameState == 4)
                        GameState.dirtyFlags[2] = true;
                    GameLogic.saveZoo();
                    GameLoader.saveDirtyRecords(true);
                    GameState.exiting = true;
                    System.gc();
                    GameLoader.saveDirtyRecords(true);
                    // Any exception from the request or the sleep is ignored and the menu stays in
                    // mode 0. The sleep holds this thread for one second after the request.
                    try {
                        ((MIDlet) GloftWZMR.instance).platformRequest(GameState.getPlatformUrl());
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }
                    break;

                // Changes no mode and leaves the menu open; it only sets extraScreenRequested and
                // clears extraScreenActive.
                case 151:
                    GameState.isSubMenu = true;
                    GameState.extraScreenRequested = true;
                    GameState.extraScreenActive = false;
                    break;
                }
                break;

            case 1:
                // Back and item 32 set returnToMain, so setMode, on leaving mode 1, restores
                // savedFirstVisible instead of resetting the scroll to 0.
                switch (command)
                {
                case 21:
                    setMode(5);
                    break;

                case 32:
                case -100:
                    GameState.returnToMain = true;
                    setMode(0);
                    break;

                case 40:
                    setMode(8);
                    break;
                }
                break;

            case 3:
                switch (command)
                {
                case 2:
                case -100:
                    setMode(0);
                    break;
                }
                break;

            case 6:
                switch (command)
                {
                case 1:
                    setMode(8);
                    break;

                case 2:
                case -100:
                    setMode(0);
                    break;
                }
                break;

            case 4:
                // The scroll is reset for every command in mode 4, including commands that match
                // no case below.
                GameState.firstVisibleItem = 0;
                System.out.println("vao exit=================================");
                System.out.println("s_iMenuFirstVisibleItem=================================" + GameState.firstVisibleItem);
                switch (command)
                {
                case 1:
                    // dirtyFlags[2] is set only when gameState is 4; saveAndExit runs in
                    // every state.
                    if (GameState.gameState == 4)
                        GameState.dirtyFlags[2] = true;
                    GameLogic.saveAndExit();
                    break;

                case 2:
                case -100:
                    setMode(0);
                    break;
                }
                break;

            case 8:
                switch (command)
                {
                case 1:
                    setMode(9);
                    break;

                case 2:
                case -100:
                    setMode(0);
                    break;
                }
                break;

            // Items 57 and 58 turn music off and on, and items 55 and 56 do the same for sounds.
            // None of them calls setMode, so the list itself is not rebuilt here.
            case 2:
                switch (command)
                {
                case 57:
                    GameState.turnMusicOff();
                    handled = 0;
                    break;

                case 58:
                    handled = 0;
                    GameState.turnMusicOn();
                    SoundHelper.playSound(1, 0, true);
                    break;

                case 55:
                    GameState.turnSoundsOff();
                    break;

                // allowBackPress is cleared here but set true again at the end of this dispatch,
                // so the suppression lasts for this command only.
                case 56:
                    GameState.allowBackPress = false;
                    handled = 0;
                    GameState.turnSoundsOn();
                    SoundHelper.playSound(12, 0, true);
                    break;

                case 13:
                    MapController.setScreen(8, false, false);
                    break;

                case 32:
                case -100:
					GameLoader.stopAllSound();
					System.out.println("stop sound back______________________________________________");
                    GameState.firstVisibleItem = 1;
                    setMode(0);
                    break;
                }
                break;

            case 5:
                switch (command)
                {
                // Items 64, 65 and 66 map to slots 0, 1 and 2 in pendingSlot. Mode 7 then asks for
                // confirmation, and its label depends on whether slotLevels for that slot is -1.
                case 64:
                case 65:
                case 66:
                    switch (command)
                    {
                    case 64:
                        GameState.pendingSlot = 0;
                        break;

                    case 65:
                        GameState.pendingSlot = 1;
                        break;

                    case 66:
                        GameState.pendingSlot = 2;
                        break;
                    }
                    setMode(7);
                    break;

                case 32:
                case -100:
                    setMode(1);
                    break;
                }
                break;

            case 7:
                switch (command)
                {
                case 2:
                case -100:
                    setMode(5);
                    break;

                // Loads the chosen slot: drops references to objects, images, sprites and layout
                // data, resets the camera, then sets currentSlot from pendingSlot and opens screen
                // 4. releaseCurrentObject runs only in gameState 4 and GameObject.shutdown only
                // outside it. System.gc runs after the references are nulled, so the memory can be
                // reclaimed before the load.
                case 1:
                    GameState.gameStage = 1;
                    GameState.resetValue = 0;
                    if (GameState.gameState == 4)
                        GameLogic.releaseCurrentObject();
                    GameState.imageA = null;
                    GameState.imageB = null;
                    if (GameState.gameState != 4)
                        GameObject.shutdown();
                    Camera.reset(0);
                    GameState.cameraReset = true;
                    GameState.layoutData = null;
                    GameState.layoutCache = null;
                    GameObject._current_selectedUnitActor = null;
                    GameObject._action_actor = null;
                    GameObject.selectedObj = null;
                    GameState.spriteA = null;
                    GameState.spriteB = null;
                    GameState.spriteC = null;
                    TalentTreeUtil.resetPointer();
                    System.gc();
                    GameState.pendingPop = true;
                    GameState.currentSlot = GameState.pendingSlot;
                    GameState.needsRebuild = false;
                    MapController.setScreen(4, true, true);
                    break;
                }
                break;

            case 9:
                switch (command)
                {
                // Starts a new game in the current slot. The teardown matches the load in mode 7,
                // but it also sets levelIndex 0 and newGame, clears dirty flags, re-enables both
                // sound flags, and deletes the current slot's record stores, since newGame was set
                // just above.
                case 1:
                    GameState.gameStage = 1;
                    GameState.levelIndex = 0;
                    GameState.newGame = true;
                    GameState.resetValue = 0;
                    GameState.needsRebuild = false;
                    GameState.imageA = null;
                    GameState.imageB = null;
                    if (GameState.gameState != 4)
                        GameObject.shutdown();
                    Camera.reset(0);
                    GameState.cameraReset = true;
                    GameState.layoutData = null;
                    GameState.layoutCache = null;
                    GameObject._current_selectedUnitActor = null;
                    GameObject._action_actor = null;
                    GameObject.selectedObj = null;
                    GameState.spriteA = null;
                    GameState.spriteB = null;
                    GameState.spriteC = null;
                    GameLoader.clearDirtyFlags();
                    TalentTreeUtil.resetPointer();
                    GameState.soundEnabled[0] = true;
                    GameState.soundEnabled[1] = true;
                    System.gc();
                    if (GameState.newGame)
                        GameLoader.deleteRecordStores(GameState.currentSlot);
                    GameState.pendingPop = true;
                    MapController.setScreen(4, true, true);
                    GameState.soundEnabled[0] = true;
                    GameState.soundEnabled[1] = true;
                    break;
                }
                break;

            case 10:
                switch (command)
                {
                // Item 1128 reloads the texts with argument 0 and marks record 11 dirty before
                // going back to mode 2. The back command returns to mode 2 without the reload.
                case 1128:
                    SoundHelper.reloadTexts(0);
                    GameState.dirtyFlags[11] = true;
                    // fall through
                case -100:
                    setMode(2);
                    break;

                }
                break;
            }
            // Plays sound 19 once for each dispatched command unless a branch cleared handled or
            // allowBackPress. allowBackPress is then restored so that the next command plays its
            // sound again.
            if (handled != 0 && GameState.allowBackPress)
                SoundHelper.playSound(19, 0, false);
            GameState.allowBackPress = true;
        }
    }

	/**
	 * Clears pendingSelection first, so arrow taps never yield a command. The prev and next arrows
	 * move the list by one item; in mode 0 they wrap (prev at the top jumps to 3, next at the
	 * bottom goes to 0), while other modes stop at the ends. Example: 9 items, 6 slots and
	 * firstVisibleItem 3 give 3 + 6 >= 9, so next wraps to 0 in mode 0.
	 */
	static void handleItemSelect(int itemId)
	{
		GameState.pendingSelection = -1;
		if (itemId == GameState.prevItemId)
		{
			if (isAtFirstItem())
			{
				if (GameState.menuMode == 0)
				{
					GameState.firstVisibleItem = 3;
				}
				System.out.println("s_iMenuFirstVisibleItem================33333333333333=================" + GameState.firstVisibleItem);
			}
			else if (!isAtFirstItem())
			{
				GameState.firstVisibleItem--;
			}
			refreshItems();
			return;
		}
		if (itemId == GameState.nextItemId)
		{
			// Saves the position from before this step, and setMode may later restore that value.
			GameState.savedFirstVisible = GameState.firstVisibleItem;
			if (isAtLastItem())
			{
				if (GameState.menuMode == 0)
				{
					GameState.firstVisibleItem = 0;
				}
			}
			else if (!isAtLastItem())
			{
				GameState.firstVisibleItem++;
			}
			refreshItems();
			return;
		}
		// i - firstVisibleItem runs over 0 to visibleCount - 1, so this scans the slot rows. The
		// row index, not the item id, is stored, and consumeSelection reads the id from that row.
		// A tap on any other row leaves pendingSelection at -1.
		for (int i = GameState.firstVisibleItem; i < GameState.firstVisibleItem + GameState.visibleCount; i++)
		{
			if (itemId == GameState.visibleIds[i - GameState.firstVisibleItem])
			{
				GameState.pendingSelection = GameState.visibleIds[i - GameState.firstVisibleItem];
			}
		}
	}
    /**
     * True once the last slot shows the last item: with 6 items and 4 slots, firstVisibleItem 2
     * gives 2 + 4 >= 6.
     */
    private static boolean isAtLastItem()
    {
        if (GameState.firstVisibleItem + GameState.visibleCount >= GameState.menuCount)
            return true;
        else
            return false;
    }

    /**
     * Replaces only the first matching id in the list, then rewrites the slots. If oldId is
     * absent, the list is unchanged and the slots are only refreshed.
     */
    static void replaceItem(int oldId, int newId)
    {
        for (int i = 0; i < GameState.menuCount; i++)
        {
            if (GameState.menuIds[i] != oldId)
                continue;
            GameState.menuIds[i] = newId;
            break;
        }
        refreshItems();
    }

    public static void addCurrencyShown(int type, int amount)
    {
        GameState.addCurrency(type, amount, true);
    }

    /**
     * 400 is Player.STARTED in MMAPI, so this is true only while the current player is running. It
     * is false when no player exists.
     */
    public static boolean isPlayerStarted()
    {
        if (GameState.player == null)
            return false;
        return GameState.player.getState() == 400;
    }

    static void setPendingState(int state)
    {
        GameState.pendingState = state;
        GameState.setFlag(16, true);
    }

    /**
     * Each listed animation is released and nulled, so an id listed twice is skipped the second
     * time. Animation player 0 is then restarted with 70, and animations 8 and 37 are rewound to
     * frame 0 if they are still loaded.
     */
    public static void releaseImages(int animationIds[])
    {
        for (int i = 0; i < animationIds.length; i++)
        {
            if (GameState.animations[animationIds[i]] != null)
            {
                GameState.animations[animationIds[i]].release();
                GameState.animations[animationIds[i]] = null;
            }
        }

        AnimationPlayer.reset(0);
        AnimationPlayer.play(0, 70);
        if (GameState.animations[8] != null)
            GameState.animations[8].setFrame(0);
        if (GameState.animations[37] != null)
            GameState.animations[37].setFrame(0);
    }

    /**
     * Does nothing unless SoundPlayer reports playing. Only the first held button is forwarded:
     * buttonA passes the press position, while buttonC and buttonB pass the pointer position.
     * SoundPlayer press 0 or tap 256 sets pendingAction 2, and processPendingState handles that
     * later.
     */
    public static void updatePromo()
    {
        if (!SoundPlayer.isPlaying())
            return;
        if (ViewControl.isHeld(GameState.buttonA))
            SoundPlayer.playTrack(GameState.pressX, GameState.pressY);
        else if (ViewControl.isHeld(GameState.buttonC))
            SoundPlayer.playAlt(GameState.pointerX, GameState.pointerY);
        else if (ViewControl.isHeld(GameState.buttonB))
            SoundPlayer.playSecond(GameState.pointerX, GameState.pointerY);
        if (SoundPlayer.isPressed(0) || ViewControl.isTapped(256))
        {
            GameState.pendingAction = 2;
        }
    }

    /**
     * Reads the header row: column 7 equal to 1 means horizontal, columns 3 and 6 give left and
     * width, columns 2 and 5 give top and height, column 8 gives the step, and columns 9 and 10
     * give the arrow ids. Example: left 10 and width 100 give centerX 60. It also resets
     * menuCount, so a following addItem starts a new list.
     */
    static void loadLayout(int menu, int row)
    {
        GameState.currentMenu = menu;
        GameState.currentRow = row;
        GameState.horizontal = GameState.cellData[menu][row][7] == 1;
        GameState.menuCount = 0;
        short left = GameState.cellData[menu][row][3];
        GameState.centerX = left + GameState.cellData[menu][row][6] / 2;
        short top = GameState.cellData[menu][row][2];
        GameState.centerY = top + GameState.cellData[menu][row][5] / 2;
        // Only the step for the current direction is updated; the other keeps the value from an
        // earlier layout.
        if (GameState.horizontal)
            GameState.stepX = GameState.cellData[menu][row][8];
        else
            GameState.stepY = GameState.cellData[menu][row][8];
        GameState.pendingSelection = -1;
        short upId = GameState.cellData[menu][row][9];
        short downId = GameState.cellData[menu][row][10];
        int length = GameState.cellData[GameState.currentMenu].length;
        GameState.prevItemId = -1;
        GameState.nextItemId = -1;
        GameState.visibleCount = 0;
        // Scans every later row up to the end of the menu's rows, not just the rows right after
        // the header. Kind-6 rows whose column 1 matches an arrow id become arrows (the last match
        // wins), and the rest become slots, switched off until layoutItems turns the used ones
        // back on.
        for (int i = GameState.currentRow + 1; i < length; i++)
        {
            if (MapLayerUtils.getEntryKind(GameState.currentMenu, i) != 6)
                continue;
            int id;
            if ((id = GameState.cellData[GameState.currentMenu][i][1]) == upId)
                GameState.prevItemId = i;
            else if (id == downId)
                GameState.nextItemId = i;
            else
            {
                GameState.visibleIds[GameState.visibleCount] = i;
                MapLayerUtils.setActiveFlag(GameState.currentMenu, i, false);
                GameState.visibleCount++;
            }
        }
    }

    /**
     * Stops any current player first, so at most one player exists at a time. Missing data then
     * leaves silence. reset rewinds the stream so the same data can be played again. loopCount 0
     * is mapped to -1, the MMAPI value for looping without end. Any exception is swallowed, so a
     * failed create or start simply plays nothing.
     */
    public static void playSound(int soundId, int loopCount)
    {
        try
        {
            if (GameState.player != null)
                stopSound();
            if (GameState.soundData[soundId] == null)
                return;
            GameState.soundData[soundId].reset();
            GameState.player = Manager.createPlayer(GameState.soundData[soundId], GameState.getMimeType(GameState.soundTypes[soundId]));
            if (loopCount == 0)
                GameState.player.setLoopCount(-1);
            else
                GameState.player.setLoopCount(loopCount);
            GameState.player.start();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Fills slotLevels for the three slots: the current slot from levelIndex in memory, and the
     * others from the first int of record 4 of that slot, or -1 when the record is missing.
     */
    private static void loadSlots()
    {
        byte[] data;
        for (int slot = 0; slot < 3; slot++)
        {
            if (slot == GameState.currentSlot)
                GameState.slotLevels[slot] = GameState.levelIndex;
            else if ((data = GameState.loadRecord(4, slot)) == null)
                GameState.slotLevels[slot] = -1;
            else
                GameState.slotLevels[slot] = GameState.readInt(data, 0);
        }

    }

    /** Drops the zoo's map picture and shows the title's screen (0), whose Play loads the zoo again. */
    public static void returnToMenu()
    {
        Camera.reset(0);
        MapController.setScreen(0, false, false);
    }

    /**
     * Stops, deallocates and closes in that order, then drops the reference. If any step throws,
     * the exception is swallowed and GameState.player stays set.
     */
    public static void stopSound()
    {
        try
        {
            if (GameState.player != null)
            {
                GameState.player.stop();
                GameState.player.deallocate();
                GameState.player.close();
                GameState.player = null;
            }
        }
        catch (Exception ex)
        {
        }
    }

    public static void requestRedraw()
    {
        GameState.dirty = true;
    }
    
    /**
     * True when the rectangle reaches into the area from x 0 to clipRight and from clipTop to
     * clipBottom, edges included. Example: x -5 with w 5 gives x + w = 0, which counts as
     * touching.
     */
    public static boolean intersectsScreen(int x, int y, int w, int h)
    {
        if (x <= GameState.clipRight && y <= GameState.clipBottom && y + h >= GameState.clipTop && x + w >= 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isPromoShown()
    {
        return GameState.promoShown;
    }

    /**
     * Runs the action queued by handleInput (1) or updatePromo (2), then clears pendingAction, so
     * each request runs once.
     */
    public static void processPendingState()
    {
        if (GameState.pendingAction == 1)
        {
            AnimationPlayer.reset(0);
            GameState.tempA = null;
            GameState.bufferA = null;
            GameState.bufferB = null;
            GameState.bufferC = null;
            GameState.layoutData = null;
            returnToMenu();
            // promoShown is set only when one of the two SoundPlayer paths actually starts.
            if (!GameState.loadRecordsMode && SoundPlayer.isPlaying())
            {
                SoundPlayer.playMusicWith(GameState.getText(52, 0), 0);
                GameState.promoShown = true;
            }
            else if (GameState.loadRecordsMode && SoundPlayer.isAvailable())
            {
                SoundPlayer.start();
                GameState.promoShown = true;
            }
        }
        else
        if (GameState.pendingAction == 2)
        {
            // Action 2 undoes action 1: it reloads fonts, restarts animation player 0 with 70,
            // clears the HUD and requests a redraw.
            if (GameState.tempB != null)
                GameState.tempB = null;
            if (GameState.tempC != null)
                GameState.tempC = null;
            MapController.loadFonts();
            AnimationPlayer.reset(0);
            AnimationPlayer.play(0, 70);
            GameState.clearHud();
            GameState.dirty = true;
            GameState.promoShown = false;
        }
        GameState.pendingAction = 0;
    }

    /**
     * Uses the same guards as handleInput, so the menu is drawn only on frames where it also takes
     * input.
     */
    static void drawMenu()
    {
        if (!GameState.menuActive)
            return;
        if (GameState.frozen)
            return;
        MapLayerUtils.drawLayer(22, 0, 0);
    }

    /**
     * First picks the scroll position for the new list from the mode being left. Leaving mode 5, 8
     * or 1 resets it to 0, except that leaving mode 1 with returnToMain set restores
     * savedFirstVisible. Leaving mode 0 outside gameState 9 and outside a sub-menu also resets it
     * to 0. Any other case restores savedFirstVisible and clears isSubMenu. It then rebuilds the
     * list for the new mode.
     */
    static void setMode(int mode)
    {
	if (GameState.menuMode == 5 || GameState.menuMode == 8
			|| GameState.menuMode == 1)
		{
			if (GameState.returnToMain && GameState.menuMode == 1)
			{
				System.out.println("Vao day nhe=============================================");
				GameState.firstVisibleItem = GameState.savedFirstVisible;
				GameState.returnToMain = false;
			}
			else
			{
				GameState.firstVisibleItem = 0;
				System.out.println("Vao day nhe=================2============================");
			}
		}
		else if(GameState.menuMode == 0 && GameState.gameState!=9 && !GameState.isSubMenu )
		{
			System.out.println("Vao day nhe===================4444==========================");
			System.out.println("s_igmMode_22____________________________________________________" + GameState.menuMode);
			System.out.println("s_iCurrentState ___22__________________________________________________" + GameState.gameState);
			System.out.println("is_subMenu ______22_______________________________________________" + GameState.isSubMenu);
			GameState.firstVisibleItem = 0;
		}
		else
		{
			System.out.println("Vao day nhe===================6==========================");
			System.out.println("s_igmMode_____________________________________________________" + GameState.menuMode);
			System.out.println("s_iCurrentState _____________________________________________________" + GameState.gameState);
			System.out.println("is_subMenu _____________________________________________________" + GameState.isSubMenu);
			GameState.firstVisibleItem = GameState.savedFirstVisible;
			GameState.isSubMenu = false;
		}
        // Guards against a nested call during a rebuild: such a call still updates the scroll
        // position above, but returns before touching the list.
        if (GameState.modeChanging)
            return;
        GameState.modeChanging = true;
        ViewControl.resetInputState();
        MapInputHandler.resetAllButtons();
        GameState.loader.close();
        // When the menu is opened from outside it, all sound stops and sound 14 plays. Mode
        // changes inside an open menu skip this.
        if (!GameState.menuActive)
        {
            GameLoader.stopAllSound();
            SoundHelper.playSound(14, 0, false);
        }
        GameState.menuMode = mode;
        // handleInput turns menuActive on at its next call, not here.
        GameState.pendingPush = true;
        MapLayerUtils.refreshLayerStates(22);
        // Must come before the addItem calls below, because loadLayout sets menuCount back to 0.
        loadLayout(22, 5);
        switch (GameState.menuMode)
        {
        case 0: // '\0'
            GameState.allowBackPress = true;
            String url;
            // Item 67 is added only when getPlatformUrl returns a non-null value other than "0".
            if ((url = GameState.getPlatformUrl()) != null && !url.equals("0"))
                addItem(67, 0);
            addItem(17, 0);
            addItem(40, 0);
            if (GameState.hasMoreGames)
                addItem(16, 2);
            if (GameState.hasBonus)
                addItem(54, 4);
            addItem(151, 0);
            addItem(10, 0);
            addItem(14, 0);
            addItem(15, 0);
            break;

        case 1: // '\001'
            addItem(21, 0);
            addItem(40, 0);
            addItem(32, 0);
            break;

        case 2: // '\002'
            if (GameState.soundEnabled[1])
                addItem(57, 0);
            else
                addItem(58, 0);
            if (GameState.soundEnabled[0])
                addItem(55, 0);
            else
                addItem(56, 0);
            addItem(13, 0);
            addItem(32, 0);
            break;

        case 3: // '\003'
            MapInputHandler.setLabel(22, 3, GameState.getText(46, 0));
            addItem(2, 0);
            addItem(1, 0);
            break;

        case 4: // '\004'
            GameState.firstVisibleItem = 0;
            if (ScriptRunner.hasBlockingScript())
                MapInputHandler.setLabel(22, 3, GameState.getText(30, 0));
            else
                MapInputHandler.setLabel(22, 3, GameState.getText(29, 0));
            addItem(2, 0);
            addItem(1, 0);
            break;

        case 5: // '\005'
            // Slot records are read only when slotsNeedReload is set, but the current slot is
            // always refreshed from levelIndex. The current slot's item gets flag 1, so
            // refreshItems hides its row.
            if (GameState.slotsNeedReload)
            {
                loadSlots();
                GameState.slotsNeedReload = false;
            }
            GameState.slotLevels[GameState.currentSlot] = GameState.levelIndex;
            MapInputHandler.setLabel(22, 3, GameState.getText(63, 0));
            addItem(64, GameState.currentSlot == 0 ? 1 : 0);
            addItem(65, GameState.currentSlot == 1 ? 1 : 0);
            addItem(66, GameState.currentSlot == 2 ? 1 : 0);
            addItem(32, 0);
            break;

        case 6: // '\006'
            MapInputHandler.setLabel(22, 3, GameState.getText(19, 0));
            addItem(2, 0);
            addItem(1, 0);
            break;

        case 7: // '\007'
            // An empty slot (-1) uses text 28 or 27, and a used slot uses text 25 or 23 and sets
            // hasLockedSlot. In each case the choice depends on hasBlockingScript, and the 1-based
            // slot number is passed to replaceHashWithInt.
            if (GameState.slotLevels[GameState.pendingSlot] == -1)
            {
                if (ScriptRunner.hasBlockingScript())
                    MapInputHandler.setLabel(22, 3, SoundHelper.replaceHashWithInt(
                			GameState.getText(28, 0), GameState.pendingSlot + 1));
                    
                else
                    MapInputHandler.setLabel(22, 3, SoundHelper.replaceHashWithInt(
                			GameState.getText(27, 0), GameState.pendingSlot + 1));
            }
            else
            {
                GameState.hasLockedSlot = true;
                if (ScriptRunner.hasBlockingScript())
                    MapInputHandler.setLabel(22, 3, SoundHelper.replaceHashWithInt(
                			GameState.getText(25, 0), GameState.pendingSlot + 1));
                else
                    MapInputHandler.setLabel(22, 3, SoundHelper.replaceHashWithInt(
                			GameState.getText(23, 0), GameState.pendingSlot + 1));
            }
            addItem(2, 0);
            addItem(1, 0);
            break;

        case 8: // '\b'
            MapInputHandler.setLabel(22, 3, GameState.getText(39, 0));
            addItem(2, 0);
            addItem(1, 0);
            break;

        case 9: // '\t'
            MapInputHandler.setLabel(22, 3, GameState.getText(42, 0));
            addItem(1, 0);
            break;
        case 10:
        	addItem(1128,0);
        	
        	break;
        }
        // Runs after every addItem, so visibleCount is capped by the final menuCount.
        layoutItems();
        // Mode 5 shows slot labels in separate rows of layer 22 that the item list does not touch.
        if (GameState.menuMode == 5)
            drawSlotLabels();
        GameState.modeChanging = false;
    }

    public static void stopAudio()
    {
        if (!SoundPlayer.isPlaying())
            return;
        SoundPlayer.setPlaying(false);
    }

    /**
     * Stops the player only when it is started. If the low byte of pendingSound is not 255, the
     * upper 16 bits are kept and the low bits are set to 4095: 0x00030005 becomes 0x00030FFF.
     */
    public static void stopPlayback()
    {
        if (isPlayerStarted())
            stopSound();
        if ((GameState.pendingSound & 0xff) != 255)
            GameState.pendingSound = (GameState.pendingSound &= 0xffff0000) | 4095;
    }

    /**
     * A press on row 0 of layer 62 opens the main menu unless queuedAction is set. Any press
     * resets input so that it is not seen again. When nothing is pressed and the menu is closed,
     * tap 128 or 256 also opens mode 0 and plays sound 19.
     */
    static void handleBack()
    {
                int pressed;
        switch (pressed = GameState.pollButton(62, 0, 0, -1))
        {
        case 0: // '\0'
            if (!GameState.queuedAction)
                setMode(0);
            break;
        }
	
		
		
        if (pressed != -1)
            ViewControl.resetInputState();
        else if (!GameState.menuActive && (ViewControl.isTapped(128) || ViewControl.isTapped(256)))
        {
            setMode(0);
            SoundHelper.playSound(19, 0, false);
        }
    }

    public static boolean trySpendQuietly(int type, int amount)
    {
        return GameState.trySpend(type, amount, false);
    }

    /**
     * Calls drawMoreGames only while SoundPlayer reports playing.
     */
    public static void clearOverlay()
    {
        if (!SoundPlayer.isPlaying())
            return;
        GameState.drawMoreGames();
    }

    /**
     * Treats any value at or below 0 as the top of the list, so a negative position also blocks
     * scrolling back.
     */
    private static boolean isAtFirstItem()
    {
        if (GameState.firstVisibleItem <= 0)
            return true;
        else
            return false;
    }

    /**
     * Looks up code in a small table chosen by kind. Codes not listed, and kinds other than 0 to
     * 4, are returned unchanged. Examples: kind 0 maps 3 to 4, kind 1 maps 0 to 2, and kind 4 maps
     * 2 to 0 but returns 3 as 3.
     */
    static int translateCode(int code, int kind)
    {
        switch (kind)
        {
        default:
            break;

        case 0: // '\0'
            switch (code)
            {
            default:
                break;

            case 0: // '\0'
                return 0;

            case 1: // '\001'
                return 1;

            case 2: // '\002'
                return 2;

            case 3: // '\003'
                return 4;

            case 4: // '\004'
                return 6;

            case 5: // '\005'
                return 10;

            case 6: // '\006'
                return 12;

            case 7: // '\007'
                return 13;

            case 8: // '\b'
                return 16;

            case 9: // '\t'
                return 17;

            case 10: // '\n'
                return 20;

            case 11: // '\013'
                return 22;

            case 12: // '\f'
                return 30;

            case 13: // '\r'
                return 36;

            case 14: // '\016'
                return 37;

            case 15: // '\017'
                return 38;
            }
            break;

        case 1: // '\001'
            switch (code)
            {
            default:
                break;

            case 0: // '\0'
                return 2;

            case 1: // '\001'
                return 6;

            case 2: // '\002'
                return 7;

            case 3: // '\003'
                return 12;

            case 4: // '\004'
                return 13;
            }
            break;

        case 2: // '\002'
            switch (code)
            {
            default:
                break;

            case 0: // '\0'
                return 1;

            case 1: // '\001'
                return 2;

            case 2: // '\002'
                return 4;

            case 3: // '\003'
                return 11;
            }
            break;

        case 3: // '\003'
            switch (code)
            {
            default:
                break;

            case 0: // '\0'
                return 0;

            case 1: // '\001'
                return 3;

            case 2: // '\002'
                return 10;

            case 3: // '\003'
                return 16;

            case 4: // '\004'
                return 17;

            case 5: // '\005'
                return 19;

            case 6: // '\006'
                return 20;

            case 7: // '\007'
                return 21;
            }
            break;

        case 4: // '\004'
            switch (code)
            {
            case 2: // '\002'
                return 0;
            }
            break;
        }
        return code;
    }

    /**
     * Returns column 11 of the selected row and clears the selection, so a tap yields its command
     * once; it returns -1 when nothing is selected.
     */
    static int consumeSelection(boolean unused)
    {
        if (GameState.pendingSelection == -1)
            return -1;
        short value = GameState.cellData[GameState.currentMenu][GameState.pendingSelection][11];
        GameState.pendingSelection = -1;
        return value;
    }

    /**
     * Enables row 13 and moves its column 3 to that of row 8 + currentSlot; for example,
     * currentSlot 1 uses row 9. Rows 14 to 16 take column 3 from rows 8 to 10 and show text 49 for
     * an empty slot, or text 26 followed by the 1-based level.
     */
    private static void drawSlotLabels()
    {
        MapLayerUtils.setEnabledFlag(22, 13, true);
        int slotRow = 8 + GameState.currentSlot;
        MapLayerUtils.setValueAt(22, 13, 3, GameState.cellData[22][slotRow][3]);
        for (int i = 0; i < 3; i++)
        {
            MapInputHandler.setTextShown(22, i + 14, true);
            MapLayerUtils.setValueAt(22, i + 14, 3, GameState.cellData[22][i + 8][3]);
            if (GameState.slotLevels[i] == -1)
                MapInputHandler.setLabel(22, i + 14, GameState.getText(49, 0));
            else
                MapInputHandler.setLabel(22, i + 14, GameState.getText(26, 0) + (GameState.slotLevels[i] + 1));
        }
    }

    /**
     * No bounds check: adding more items than itemIds holds throws. The flags value decides how
     * refreshItems styles the item.
     */
    static void addItem(int id, int flags)
    {
        GameState.menuIds[GameState.menuCount] = id;
        GameState.menuFlags[GameState.menuCount] = flags;
        GameState.menuCount++;
    }
}
