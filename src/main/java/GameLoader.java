/*
 * Saves and restores game progress in record stores for each slot, sets up the current map's
 * derived geometry and buffers, loads levels, and starts or stops music. saveDirtyRecords walks
 * the dirtyFlags array that markDirty and other code set. It serialises each flagged group into a
 * byte array and passes it through saveRecord to writeRecordStore. Most writers take the
 * GameState.busy flag through waitForLock and release it afterwards. Settings live in a store
 * prefixed -1 instead of a slot number, and loadSettings reads them to learn currentSlot.
 * setCurrentMap and loadLevel both end by recomputing cameraBounds from mapData.
 */
import java.io.ByteArrayInputStream;
import java.util.Date;

import javax.microedition.rms.RecordStore;

public final class GameLoader
{
	/**
	 * Returns GameState.squareRoot of the squared distance, each difference multiplied by an
	 * identical copy of itself; (0,0) to (3,4) gives 9+16=25 before the root is taken.
	 */
	public static int distance(int x1, int y1, int x2, int y2)  {
		int a = (x2 - x1);
		int b = (x2 - x1);
		
		int c = (y2 - y1);
		int d = (y2 - y1);
		
		int sumOfSquares = (a*b)+(c*d);

		return GameState.squareRoot(sumOfSquares);
	}


	public static void refresh()	{
		GameObject.updateVisible(); }

	/**
	 * Derives the map's corner and projected points, makes it the current map, and clears its
	 * per-cell buffers. Side length is side = mapData[mapIndex][1]. Field 7 is offset by half the
	 * side times tileHeight, and fields 4 and 5 by the full side.
	 */
	public static void setCurrentMap( final int mapIndex) {

		int side = GameState.mapData[mapIndex][1];

		GameState.mapData[mapIndex][6] = GameState.mapData[mapIndex][2];
		GameState.mapData[mapIndex][7] = GameState.mapData[mapIndex][3] + (side >> 1) *  GameState.tileHeight;
		
		GameState.mapData[mapIndex][4] = GameState.mapData[mapIndex][2] +side *  GameState.tileWidth;
		GameState.mapData[mapIndex][5] = GameState.mapData[mapIndex][3] + side * GameState.tileHeight;

		// setLine leaves its result in spriteX/Y/Z. Those values are copied before the second
		// call overwrites them with the negated-height projection.
		MapLayerUtils.setLine(GameState.mapData[mapIndex][6],GameState.mapData[mapIndex][7],GameState.tileHeight,GameState.tileWidth);

		GameState.mapData[mapIndex][8] = GameState.spriteX;
		GameState.mapData[mapIndex][9] = GameState.spriteY;
		GameState.mapData[mapIndex][10] = GameState.spriteZ;
		
		MapLayerUtils.setLine(GameState.mapData[mapIndex][6],GameState.mapData[mapIndex][7],-GameState.tileHeight,GameState.tileWidth);

		GameState.mapData[mapIndex][11] = GameState.spriteX;
		GameState.mapData[mapIndex][12] = GameState.spriteY;
		GameState.mapData[mapIndex][13] = GameState.spriteZ;

		// currentMap is set before updateCameraBounds because that method reads
		// GameState.currentMap to pick the map row.
		GameState.currentMap = mapIndex;
		updateCameraBounds();

		int levelSize = GameState.mapData[mapIndex][1];
		// The four per-cell buffers are reallocated at side*side bytes, so a side of 20 gives 400
		// bytes each, and what the previous map held is dropped.
		GameState.flagsBuffer = new byte[levelSize*levelSize];
		GameState.flagsBuffer2 = new byte[levelSize*levelSize];

		GameState.cellValues = new byte[levelSize*levelSize];
		GameState.overlayBuffer = new byte[levelSize*levelSize];
		
		int levelSide = GameState.mapData[GameState.currentMap][1];

		// Cells are indexed i+side*j. Both flag buffers start at 0, and each cell value and
		// overlay byte starts at 0xFF; cell values go through ScriptRunner.setCellValue rather
		// than a direct store.
		for(int i = 0; i < levelSide; i++)	{
			for(int j = 0; j < levelSide; j++)	{
				GameState.flagsBuffer[i+levelSide*j] = 0;
				GameState.flagsBuffer2[i+levelSide*j] = 0;
				
				byte v = 0;
				v = (byte)0xFF;
				ScriptRunner.setCellValue(i, j, v);

				v = (byte)0xFF;
				GameState.overlayBuffer[i+levelSide*j] = v;
			}
		}
	}

	/**
	 * Writes an integer result into intersectX and intersectY from the six inputs; a zero
	 * denominator dJ yields (0,0) instead of a division by zero, and integer division truncates
	 * toward zero.
	 */
	public static void integerIntersection(int lookdY, int j, int mouseY, int l, int cameraX, int cameraY)
	{	
		final int dI =  mouseY - cameraY;
		final int dJ = j*l - cameraX*lookdY;
		final int thirdDeltaDiff = cameraX*j;
		if( dJ == 0 )	{
			GameState.intersectX = 0;
			GameState.intersectY = 0;
		}
		else	{
			GameState.intersectX = dI*thirdDeltaDiff /dJ;
			GameState.intersectY = (lookdY*cameraX*cameraY - l*j*mouseY) /dJ;
		}		
	}

	/**
	 * Writes each record whose dirtyFlags entry is set. It runs only once lastSaveTime has passed,
	 * unless force is set.
	 */
	public static void saveDirtyRecords(final boolean force)
	{
		if(System.currentTimeMillis() < GameState.lastSaveTime && !force)
			return;

		// record saving is skipped while a script runs during gameplay
		final boolean canSave = !(GameState.gameState == 4 && ScriptRunner.hasBlockingScript());

		// Only flags 0 to 8 and 11 have writers here; any other set flag is left untouched until
		// clearDirtyFlags resets all 13.
		for(int i = 0; i < 13; i++) {
			if(GameState.dirtyFlags[i])
			{
				switch( i ) 
				{
					// Flag 0 writes the objects of the map, from the zoo: a mini-game drops them at
					// its end (GameObject.shutdown) until the loading screen reads them back.
					case 0:		
						// Besides canSave, the unit record is only written while gameState is 4.
						if(canSave && GameState.gameState == 4)
							GameLoader.saveRecord(0,GameObject.serializeUnits(0));
					break;

					case 1:	
						if(canSave)
						{

							int pos = 0;

							// Each in-place writer takes the busy lock with waitForLock and clears
							// GameState.busy after saveRecord, so the lock is free again before
							// the next case.
							GameLoader.waitForLock();
							
							int size = 0;

							for(int map = 0; map < 1; map++)	{
								int side = GameState.mapData[map][1];
								size += (side*side);
							}	

							byte[] arr = GameState.allocBuffer(size, false);
							
							// Only map 0 is stored, column by column: for each col the inner loop
							// walks rows 0 to side-1 at index col+side*row, so a side of 3 writes
							// cellValues indices 0,3,6,1,4,7,2,5,8.
							for(int map = 0; map < 1; map++)	{
								int side = GameState.mapData[map][1];
								for(int col = 0; col < side; col++)	{
									int row = 0;
									
									for(int j = 0; j < side; j++)
									{	
										if(map > 0)
											break;
										arr[pos++] = GameState.cellValues[col+ GameState.mapData[GameState.currentMap][1]* row];
										row++;
									}	
								}	
							}	

							GameLoader.saveRecord(1, arr);
							GameState.busy = false;
						}
						
					break;

					case 2:	
						if(canSave)
						{
							int pos = 0;

							GameLoader.waitForLock();
							
							int size = 0;

							// Sizing counts two bytes per short in every script state array and
							// every script data entry, then both timer arrays.
							for(int script = 0; script < GameState.scriptStates.length; script++)
								size += GameState.scriptStates[script].length << 1;

							for(int script = 0; script < GameState.scriptData.length; script++)
							{
								for(int entry = 0; entry < GameState.scriptData[script].length; entry++)
								{
									size += GameState.scriptData[script][entry].length << 1;
								}	
							}	

							size += GameState.timerValues.length << 1;
							size += GameState.timerLimits.length << 1;
							// The 13 extra bytes cover six shorts (hp, mp, exp, gold, stars, keys)
							// and one debug byte: 6*2+1.
							size += 13;

							byte[] arr = GameState.allocBuffer(size, false);
							
							// Write order follows the sizing: script states, script data by script
							// and entry, timer values and limits narrowed to short, the six stat
							// shorts, then the debug byte in the last position. Each writeShort
							// returns the next position.
							for(int script = 0; script < GameState.scriptStates.length; script++)
							{
								for(int j = 0; j < GameState.scriptStates[script].length; j++)
									pos = GameState.writeShort(arr, pos, GameState.scriptStates[script][j]);
							}	

							for(int script = 0; script < GameState.scriptData.length; script++)
							{
								for(int entry = 0; entry < GameState.scriptData[script].length; entry++)
								{
									for(int l = 0; l < GameState.scriptData[script][entry].length; l++)
										pos = GameState.writeShort(arr, pos, GameState.scriptData[script][entry][l]);
								}	
							}	

							for(int j = 0; j < GameState.timerValues.length; j++)
								pos = GameState.writeShort(arr, pos, (short)GameState.timerValues[j]);

							for(int j = 0; j < GameState.timerLimits.length; j++)
								pos = GameState.writeShort(arr, pos, (short)GameState.timerLimits[j]);

							short stats[] = {(short) GameState.hp, (short) GameState.mp, (short) GameState.exp};

							for(int j = 0; j < stats.length; j++)
								pos = GameState.writeShort(arr, pos, stats[j]);

							pos = GameState.writeShort(arr, pos, (short)GameState.gold);
							pos = GameState.writeShort(arr, pos, (short)GameState.stars);
							pos = GameState.writeShort(arr, pos, (short)GameState.keys);
							arr[pos] = (byte)(!GameState.debugMode ? 0 : 1);
							GameLoader.saveRecord(2, arr);
							GameState.busy = false;
						}
					break;

					case 3:	
						if(canSave)
						{
							int pos = 0;

							GameLoader.waitForLock();
							
							int size = 0;

							// Each of the 100 item slots takes a length byte, or -1 for null,
							// followed by its bytes. The 2 extra bytes hold bonus as a short.
							// Sizing assumes savedItems has exactly 100 entries.
							for(int item = 0; item < 100; item++)	{
								int itemSize = 1;
								if(GameState.savedItems[item] != null)
									itemSize += GameState.savedItems[item].length;
								size += itemSize;
							}

							size += GameState.storedCounts.length;
							size += 2;

							byte[] arr = GameState.allocBuffer(size, false);

							// Lengths are cast to byte, so only entries of at most 127 bytes keep
							// a length marker that is positive and distinct from -1.
							for(int item = 0; item < GameState.savedItems.length; item++)
							{
								if(GameState.savedItems[item] == null)	{
									arr[pos++] = -1;
								}
								else	{
									arr[pos++] = (byte) GameState.savedItems[item].length;
									for(int j = 0; j < GameState.savedItems[item].length; j++)
										arr[pos++] = GameState.savedItems[item][j];
								}	
							}	

							// storedCounts follow the item slots at one byte each, before the
							// bonus short.
							for(int j = 0; j < GameState.storedCounts.length; j++)
								arr[pos++] = GameState.storedCounts[j];

							short bonusWord[] = {(short) GameState.bonus};

							for(int j = 0; j < bonusWord.length; j++)
								pos = GameState.writeShort(arr, pos, bonusWord[j]);

							GameLoader.saveRecord(3, arr);
							GameState.busy = false;
						}
					break;

					case 4:	
						if(canSave)
						{
							GameLoader.waitForLock();
							
							// 60 bytes are allocated for 13 writeInt fields plus a timestamp
							// long.
							byte[] arr = GameState.allocBuffer(60, false);
							int pos = 0;

							// mapData[0][0] is map 0's level, the value loadLevel writes, and the
							// save time is milliseconds since the epoch from Date.getTime.
							pos = GameState.writeInt(arr, pos, GameState.levelIndex);
							pos = GameState.writeInt(arr, pos, GameState.coins);
							pos = GameState.writeInt(arr, pos, GameState.diamonds);
							pos = GameState.writeInt(arr, pos, GameState.food);
							pos = GameState.writeInt(arr, pos, GameState.xp);
							pos = GameState.writeInt(arr, pos, GameState.levelStartXp);
							pos = GameState.writeInt(arr, pos, GameState.fundGiven);
							pos = GameState.writeInt(arr, pos, GameState.fundRowsDone);

							pos = GameState.writeInt(arr, pos, GameState.mapData[0][0]);
							pos = GameState.writeInt(arr, pos, GameState.tickFlags);
							pos = GameState.writeInt(arr, pos, GameState.setting10);
							pos = GameState.writeInt(arr, pos, GameState.setting11);
							pos = GameState.writeInt(arr, pos, GameState.setting12);
							long saveTime = (new Date ()).getTime();
							
							pos = GameState.writeLong(arr, pos, saveTime);

							GameLoader.saveRecord(4, arr);
							GameState.busy = false;
						}

					break;

					case 5:	
						if(canSave)
						{	
							// Shop flags and achievements are saved by their own routines, and
							// these two cases take no lock here.
							GameFlow.saveShopFlags();
						}
					break;

					case 6:		
						if(canSave)
						{
							GameFrame.saveAchievements();
						}
					break;

					case 7:
						if(canSave)
						{
							GameLoader.waitForLock();
						
							// The record is a single byte: the nursery slot count cast to byte.
							int size = 1;

							byte[] arr = GameState.allocBuffer(size, false);
							int pos = 0;
							arr[pos++] = (byte)GameState.openNurserySlots;

							GameLoader.saveRecord(7, arr);
							GameState.busy = false;
						}
					break;

					case 8:	
						if(canSave)
						{
							GameLoader.waitForLock();

							// The buffer is the sum of three flag counts; the writers chain, each
							// returning the position after what it wrote, so learned flags come
							// first, then collected flags, then spell flags.
							int size = TalentTreeUtil.countLearnedFlags() + TalentTreeUtil.countTreeFlags() + TalentTreeUtil.countSpellFlags();
							byte[] arr = GameState.allocBuffer(size, false);

							int pos = TalentTreeUtil.writeLearnedFlags(arr, 0);
							TalentTreeUtil.writeSpellFlags(arr, TalentTreeUtil.writeCollectedFlags(arr, pos));

							GameLoader.saveRecord(8, arr);
							GameState.busy = false;
						}
					break;

					case 11:	
							{
							// Settings are saved even when canSave is false, and this case clears
							// its own flag because the final clearDirtyFlags only runs when
							// canSave holds.
							GameLoader.saveSettings();
							GameState.dirtyFlags[i] = false;
							}
						break;

				}	

			}
		}	

		// lastSaveTime becomes now, so a later non-forced call is only held back if lastSaveTime
		// is set to a later time.
		GameState.lastSaveTime = System.currentTimeMillis();

		// While a blocking script runs, flags stay set, and the skipped records are written on a
		// later call.
		if(canSave)	{
			GameLoader.clearDirtyFlags();
		}
	}

	/**
	 * Checks only channel 0. Playback stops when that channel is playing and its sound is
	 * negative, or when that sound's soundTable type equals soundMode.
	 */
	public static void stopSoundType(final int soundMode)
	{
		new Exception("Play sound music=================").printStackTrace();
		GameState.logMessage("StopSound() - _iSoundMode:" + soundMode);
		for(int i = 0 ; i < 1; i++) {
		
			boolean isPlayingSound = GameLoader.isMusicPlaying(i);
			if(isPlayingSound)	{
				int sound = GameState.channelSound[i];
				if(sound < 0 || GameState.soundTable[sound][0] == soundMode)	{
					GameState.logMessage("StopSound() - Stopping sound (" + GameState.channelSound[i] + ") in channel " + i);
					MenuController.stopPlayback();
				}	
			}
		}
	}
	
	public static void playMusic(boolean force)	{
		new Exception("Play sound music=================" + false).printStackTrace();
		// In the two mini-game states the track starts only when arriving from a different state,
		// so repeated calls keep the running track.
		if(GameState.gameState == 5) {
			if(GameState.previousState != 5)
				SoundHelper.playSound(5, 0, false);
			
			GameState.logMessage("...played SOUND_TYPE.MUSIC_MINIGAME_WHACKAMOLE");
		}
		else if(GameState.gameState == 6) {
			if(GameState.previousState != 6)
				SoundHelper.playSound(6, 0, false);
			
			GameState.logMessage("...played SOUND_TYPE.MUSIC_MINIGAME_PAIRS");
		}
		else if(GameState.gameState == 4)	{
			GameState.logMessage("...in STATE_GAMEPLAY");
			
			// unlocked[31] takes precedence over the map check. The zoo track on map 0 plays when it
			// is due (pendingZoo: entering the zoo, a resume) or when no track plays.
			if(GameState.unlocked[31])	{
				SoundHelper.playSound(2, 0, false);
				GameState.logMessage("...played SOUND_TYPE.MUSIC_CRECHE");
			}
			else if(GameState.currentMap == 0)	{
				GameState.logMessage("...in MAP_MY_ZOO");
				if(GameState.pendingZoo || !GameLoader.isMusicPlaying(0)) {
					SoundHelper.playSound(3, 0, false);
					GameState.pendingZoo = false;
				}
				
			}
		}
		else	{
			// Every other state, 9 included, plays sound 0.
			if(GameState.gameState == 9) {
				SoundHelper.playSound(0, 0, false);
			}
			else	{
				SoundHelper.playSound(0, 0, false);
				
				GameState.logMessage("...played SOUND_TYPE.MUSIC_TITLE");
			}
			
		}
	}

	public static void playDefaultMusic() {
		GameLoader.playMusic(false);
	}


	/**
	 * Sets cameraBounds to x, y, width, height around the current map. With side 20 and a level
	 * width of 8, visibleSide is 12, visibleWidth 192 and marginX 32-192 = -160, so x is
	 * mapData[2]+160 and the width is mapData[4]-x-160. The top margin is 90 plus levelOffsets for
	 * the level, and the bottom margin is sceneHeight minus 192.
	 */
	public static void updateCameraBounds()	{
		int map = GameState.currentMap;
		
		int level = GameState.mapData[map][0];
		int levelWidth = GameState.mapWidths[map][level];
		int size = GameState.mapData[map][1];
		int visibleSide = size-levelWidth;
		
		final int TILE_SIZE_X = 16;
		final int TILE_SIZE_Y = 16;

		final int baseMarginX = 32;

		final int visibleWidth = TILE_SIZE_X * visibleSide;
		final int marginX = baseMarginX - visibleWidth;

		final int visibleHeight = TILE_SIZE_Y * visibleSide;
		final int marginBottom = ViewConfig.sceneHeight - visibleHeight;
		final int marginTop = 90 + GameState.levelOffsets[level];
		
		int x = GameState.mapData[map][2] - marginX;
		int y = GameState.mapData[map][3] - marginTop;
		int w = GameState.mapData[map][4] - x + marginX;
		int h = GameState.mapData[map][5] - y + marginBottom;

		GameState.cameraBounds[0] = x;
		GameState.cameraBounds[1] = y;
		GameState.cameraBounds[2] = w;
		GameState.cameraBounds[3] = h;
	}

	public static void markDirty(final int iSaveFlag) {
		GameState.dirtyFlags[iSaveFlag] = true;
	}

	public static void loadLevel(final int loadTo, final int requestedLevel)	{
		
		// initStage 1 marks a first load. It empties the per-map tile arrays, allocating them if
		// absent, and resets animation player 0. It then returns initStage to 0 so later calls
		// skip this block.
		if(GameState.initStage == 1) {
			GameState.initStage = 0;
			
			if(GameState.tileCache == null) {
				GameState.tileCache  = new byte[GameState.mapCount][];
				GameState.tileMeta  = new byte[GameState.mapCount][];
				GameState.tileExtra = new byte[GameState.mapCount][];
			}
			
			for(int i = 0; i < GameState.mapCount; i++) {
				GameState.tileCache[i] 	= null;
				GameState.tileMeta[i] 	= null;
				GameState.tileExtra[i] 	= null;
			}
			
			GameState.selectedLevel = requestedLevel;
			AnimationPlayer.reset(0);
		}
		
		
		int level = 0;
		level = requestedLevel;

		// The level goes into mapData[0][0] whatever the current map is, and dirtyFlags[4] set at
		// the end saves it with the progress record.
		GameState.mapData[0][0] = level;
		level = GameState.mapData[0][0];
		GameState.levelReady = true;
		GameState.selectedLevel = level;

		AnimationPlayer mapLayer = MapInputHandler.getLayerByIndex(level);
		
		// Camera bounds take the size of frame 0 of the level's layer, placed at the origin with
		// cameraOffsetY subtracted from y.
		final int width = mapLayer.frameWidth(0);
		final int height = mapLayer.frameHeight(0);
		
		GameState.cameraX = GameState.originX;
		GameState.cameraY = GameState.originY;
		
		Camera.setCameraBounds(GameState.cameraX, GameState.cameraY-GameState.cameraOffsetY, width, height);
		
		// Tile drawing runs only when tile metadata for the level is present, and the level's
		// metadata is cleared afterwards.
		if(null != GameState.tileMeta[level] ) {
				int animFrameCount = GameState.tileCounts[level];
				int firstCellId = 0;	
				int lastCellId = 0;
				Camera.drawTile(0, GameState.tileMeta[level], GameState.tileCache[level], GameState.tileExtra[level], mapLayer, true, 16, 1, 1);
			
			Camera.drawSprite(0, animFrameCount, 0, 0, firstCellId, lastCellId);
		} 
		
		// tileCache and tileExtra are set to null here. A later loadLevel with initStage 1
		// reallocates them, but with any other initStage, the drawTile call above reads tileCache
		// after it is nulled.
		GameState.tileCache 		= null;
		GameState.tileMeta[level] 		= null;
		GameState.tileExtra 	= null;
		
		
		updateCameraBounds();
		
		GameState.needsRedraw = true;
		
		updateCameraBounds();
		
		// Scripts receive event 19 with the requested level after the camera is set up.
		ScriptRunner.dispatchEvent(19, requestedLevel, -1, -1);
		
		
		GameState.dirtyFlags[4] = true;
		
		
	}
	
	/**
	 * Sleeps in 1 ms steps while busy is set, gives up after about 1500 ms, and then takes the
	 * flag regardless. Every caller here clears GameState.busy after its write; a caller that
	 * never clears it makes the next one wait the full timeout.
	 */
	public static void waitForLock() {
		final long start = System.currentTimeMillis();
		while(GameState.busy) {
			try {
				Thread.sleep(1);
				Thread.yield();
			}
			catch (Exception e) {}
			
			if(System.currentTimeMillis() > start + 1500)
				break;
		}
		
		GameState.busy = true;
	}

	public static void stopAllSound() {
		new Exception("Play sound music=================").printStackTrace();
		GameState.logMessage("StopAllSound()");
		MenuController.stopPlayback();				
	}	
	
	
	public static boolean isLessOrEqual(int i, int j) {

		if(i <= j)
			return true;

		return false;
	}

	/**
	 * With b and d positive this is a/b > c/d by cross-multiplication: (1,2,1,3) compares 1*3=3
	 * with 1*2=2 and returns true, as 1/2 > 1/3.
	 */
	public static boolean isGreater(int a, int b, int c, int d) {

		if(a*d > c*b)
			return true;
		return false;
	}

	/**
	 * The layout is currentSlot, sound flag 0, sound flag 1, a zero, and slot. It is stored with
	 * key -1, matching loadSettings.
	 */
	public static void saveSettings()
	{
		// The 20-byte buffer holds five ints. The fifth is textLanguage, which loadSettings reads
		// back after skipping the zero.
		GameLoader.waitForLock();
		int pos = 0;

		int arrLen = 20;
		byte[] arr = GameState.allocBuffer(arrLen, false);
		pos = GameState.writeInt(arr, pos, GameState.currentSlot);
		
		pos = GameState.writeInt(arr, pos, (GameState.soundEnabled[0]?1:0) );
		pos = GameState.writeInt(arr, pos, (GameState.soundEnabled[1]?1:0) );
		pos = GameState.writeInt(arr, pos, 0);

		pos = GameState.writeInt(arr, pos, GameState.textLanguage);
		
		// The -1 prefix keeps settings apart from numbered slots, so deleteRecordStores for a slot
		// other than -1 leaves them in place.
		GameLoader.writeRecordStore( -1 + "_" + GameState.storeNames[11], arr, -1, arr.length );

		GameState.busy = false;
	}

	public static byte[] readRecord(int record) {

		return GameState.loadRecord(record, GameState.currentSlot);
	}

	/**
	 * mode appears only in the log, and any exception from isPlayerStarted counts as not playing.
	 */
	public static boolean isMusicPlaying(int mode) {

		boolean res = false;
		
		try {
			res = MenuController.isPlayerStarted();
		}
		catch (Exception e) {}

		GameState.logMessage("isPlayingSound(" + mode + ") : " + res);
		
		return res;
	}

	/**
	 * Reads 21 entries from pack "/3" into soundData, each tagged with the soundFormat current
	 * after its load. A failing entry is logged and left as it was, and a failure outside the loop
	 * also skips closePack.
	 */
	public static void loadSounds() {
		
		
		try {
			
			GameState.openPack("/3");
			
			for(int i = 0; i < 21; i++) {
				GameState.logMessage("LOAD SOUND");
				
				try {
				GameState.soundData[i] = new ByteArrayInputStream(GameState.loadBytes(i)) ;
				 
				GameState.soundTypes[i] = (byte) GameState.soundFormat;
				} catch (Exception e) {
					GameState.logMessage("LOAD SOUND ERROR");
				}
			}
	
			GameState.closePack();
		}
		catch(Exception e) {
			
		}
	}

	public static boolean isGreaterOrEqual(final int a, final int b, final int c, final int d) {

		if(a*d >= c*b)	{
			return true;
		}	
		return false;
	}

	public static void setCellValue(int x, int y)	{
		GameState.pixelToTile( GameState.currentMap, x, y);
	}

	/**
	 * Stores data as record 1 of the named store, creating the store if absent: an existing record
	 * is overwritten, otherwise one is added. Errors are ignored, and the store is closed and
	 * recordStore cleared in every case.
	 */
	public static void writeRecordStore(String path, byte[] data, int format, int length)
	{
		try	{
			GameState.recordStore = RecordStore.openRecordStore(path, true);

			if(GameState.recordStore.getNumRecords() > 0)
			{
				GameState.recordStore.setRecord(1, data, 0, length);
			}
			else
			{
				GameState.recordStore.addRecord(data, 0, length);
			}
			
		}	
		catch(Exception e)	{
		}	

		if(GameState.recordStore != null)
		{
			try {GameState.recordStore.closeRecordStore();}
			catch(Exception e) {
			}
			GameState.recordStore = null;
		}
	}

	/**
	 * Deletes every named store for slot and ignores errors, such as a store that does not exist.
	 */
	public static void deleteRecordStores(final int slot)
	{
		for(int j = 0; j < GameState.storeNames.length; j++)	{
			String name = "" + slot + "_" + GameState.storeNames[j];

			try {
				RecordStore.deleteRecordStore(name);
			}
			catch(Exception e) {
			}
		}
	}

	/**
	 * Returns false when no settings record exists. Otherwise it reads the ints in saveSettings
	 * order and passes the sound flags through setSoundEnabled, which also sets dirtyFlags[11].
	 */
	public static boolean loadSettings()
	{
		byte[] data = GameState.loadRecord(11, -1);

		if(data == null)	{
			return false;
		}

		int pos = 0;

		GameState.currentSlot = GameState.readInt(data, pos);
		pos += 4;

		SoundHelper.setSoundEnabled(0, (GameState.readInt(data, pos) == 1) );
		pos += 4;

		SoundHelper.setSoundEnabled(1, (GameState.readInt(data, pos) == 1) );
		pos += 4;
		pos += 4;

		GameState.textLanguage = GameState.readInt(data, pos);

		GameState.lastVersion = GameState.currentSlot;
		return true;
	}

	public static void tileToScreen(int tx, int ty)	{
		GameState.toScreen( GameState.currentMap, tx, ty);
	}

	/**
	 * Record names join currentSlot and the store name with '_', the same form deleteRecordStores
	 * builds.
	 */
	public static void saveRecord(final int record, final byte[] data)
	{
		GameLoader.writeRecordStore(GameState.currentSlot + "_" + GameState.storeNames[record], data, 0, data.length);
	}

	/**
	 * A cell is inside when i lies in the last levelWidth columns of the side and j in the first
	 * levelWidth: with side 20 and width 8, i runs from 12 to 19 and j from 0 to 7.
	 */
	public static boolean isInsideMap(int i, int j) {
		int level = GameState.mapData[GameState.currentMap][0];
		int levelWidth = GameState.mapWidths[GameState.currentMap][level];
	
		if(i >= GameState.mapData[GameState.currentMap][1]-levelWidth && i < GameState.mapData[GameState.currentMap][1] && j >= 0 && j < levelWidth)
			return true;
		
		return false;
	}


	/**
	 * Clears all 13 flags, the same range saveDirtyRecords scans.
	 */
	public static void clearDirtyFlags() {
		for(int i = 0; i < 13; i++) {
			GameState.dirtyFlags[i] = false;
		}
	}
}
