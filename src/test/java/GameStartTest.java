import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starts the MIDlet headless in MicroEmulator and plays the main menu through its touch screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {
    /**
     * The tests run in name order, and that order is the play order: menu pages first, then
     * "theZoos…" tests in order, each carrying on from the zoo the one before leaves.
     */
    @BeforeClass
    public static void startTheMidlet() throws Exception {
        // Record stores held in memory, so each start begins with no saved zoo.
        startTheMidlet("memory");
    }

    /** Starts the MIDlet headless on its record stores ("memory", or "file": in files under user.home), and waits for the main menu. */
    static void startTheMidlet(final String rms) throws Exception {
        // The emulator runs on its own thread so the test goes on while the MIDlet runs.
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "--device",
                        "wz480x320/device.xml", "GloftWZMR"});
            }
        }).start();
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return GloftWZMR.game != null && GameState.menuActive && GameState.menuMode == 0;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // 600 checks 50 ms apart: up to 30 s before the assert fails.
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.holds());
    }

    /**
     * Runs the action while the game's loop (GameState.run) waits at its input step, its frame's time
     * (frameDelta) taken and its update to come.
     */
    static void beforeTheNextUpdate(Runnable action) throws InterruptedException {
        while (true) {
            // While the test holds the game's lock, the loop is held at its input step. The test
            // waits up to 20 × 10 ms for a new frame time.
            synchronized (GloftWZMR.game) {
                long last = GameState.lastFrameTime;
                for (int i = 0; i < 20 && GameState.lastFrameTime == last; i++) {
                    Thread.sleep(10);
                }
                // Unchanged, the loop waits at its drawing's end, its update done: it is let go and held again.
                if (GameState.lastFrameTime != last) {
                    // The action runs only once a new frame time has been seen; otherwise the lock
                    // is let go and the wait starts again.
                    Thread.sleep(20);
                    action.run();
                    return;
                }
            }
        }
    }

    /** Taps a cell of a layer drawn at (0, 0) in the middle of its hit area, as a finger would. */
    static void tap(int layer, int cell) throws InterruptedException {
        int[] rect = new int[4];
        // Fills left, top, right, bottom of the cell with the layer at (0, 0); layers drawn
        // elsewhere need their own origin (as the quest list's row does).
        MapInputHandler.fillLayerTile(rect, layer, cell, 0, 0);
        // For example, {100, 50, 132, 82} is tapped at (116, 66).
        tapAt((rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2);
    }

    static void tap(int row) throws InterruptedException {
        // Layer 22 holds the main menu's rows.
        tap(22, row);
    }

    static void tapAt(int x, int y) throws InterruptedException {
        // 120 ms after press and after release give the loop frames to see each.
        GloftWZMR.game.pointerPressed(x, y);
        Thread.sleep(120);
        GloftWZMR.game.pointerReleased(x, y);
        Thread.sleep(120);
    }

    /** Taps the middle of a placed object's drawn box, which covers its tiles (make_sprites.py): their middle. */
    static void tapTheMiddleOf(GameObject placed) throws InterruptedException {
        // posX plus width * 16 is the middle of its width, and posY plus cameraOffsetY is the
        // middle of its height; the camera's position turns map into screen coordinates.
        tapAt(placed.posX + placed.width * 16 - GameState.cameraX, placed.posY + GameState.cameraOffsetY - GameState.cameraY);
    }

    /** Scrolls the main menu until the command shows, and taps it. */
    static void choose(int command) throws InterruptedException {
        // Up to 9 taps on the scroll item before the command must show.
        for (int i = 0; i < 9 && rowOf(command) < 0; i++) {
            tap(GameState.nextItemId);
        }
        tap(rowOf(command));
    }

    /** The visible menu row that carries the command, or -1. */
    static int rowOf(int command) {
        for (int i = 0; i < GameState.visibleCount; i++) {
            // Column 11 of a row's cell data holds the command it carries.
            if (GameState.cellData[22][GameState.visibleIds[i]][11] == command) {
                return GameState.visibleIds[i];
            }
        }
        return -1;
    }

    @Test
    public void theAchievementsEntryOpensItsScreenAndBackClosesIt() throws Exception {
        choose(151);
        waitFor("the achievements screen", new Condition() {
            public boolean holds() {
                return GameState.active && !GameState.menuActive;
            }
        });
        tap(30, 3);
        waitFor("the menu again", new Condition() {
            public boolean holds() {
                return !GameState.active && GameState.menuActive;
            }
        });
    }

    @Test
    public void theHelpEntryTurnsItsPagesAndBackReturnsToTheMenu() throws Exception {
        choose(14);
        waitFor("the first help page", new Condition() {
            public boolean holds() {
                // The help has 24 pages; its cell 5 counts them.
                return GameState.gameState == 9 && "1/24".equals(GameState.cellLabels[59][5]);
            }
        });
        tap(59, 10);
        waitFor("the next page", new Condition() {
            public boolean holds() {
                return "2/24".equals(GameState.cellLabels[59][5]);
            }
        });
        tap(62, 0);
        waitFor("the menu again", new Condition() {
            public boolean holds() {
                return GameState.gameState != 9 && GameState.menuActive && GameState.menuMode == 0;
            }
        });
    }

    @Test
    public void theMainMenuScrollsAndItsOptionsToggleTheMusic() throws Exception {
        assertEquals(480, GloftWZMR.game.getWidth());
        assertEquals(320, GloftWZMR.game.getHeight());
        choose(10);
        waitFor("the options page", new Condition() {
            public boolean holds() {
                return GameState.menuMode == 2;
            }
        });
        // Works whichever way the music starts: the row tapped is the one for the current setting.
        final boolean music = GameState.soundEnabled[1];
        tap(rowOf(music ? 57 : 58));
        waitFor("the music switched and its item showing the other choice", new Condition() {
            public boolean holds() {
                return GameState.soundEnabled[1] != music && rowOf(music ? 58 : 57) >= 0;
            }
        });
    }

    @Test
    public void theMoreGamesEntryEntersThePromoScreenAndATapLeavesIt() throws Exception {
        // The test before leaves the options page open.
        backToTheMainMenu();
        choose(16);
        // The row is read before entering: the tap that leaves the promo lands on this same spot.
        int entry = rowOf(16);
        waitFor("the promo screen", new Condition() {
            public boolean holds() {
                return MenuController.isPromoShown();
            }
        });
        tap(entry);
        waitFor("the menu again", new Condition() {
            public boolean holds() {
                return !MenuController.isPromoShown() && GameState.menuActive;
            }
        });
        // The wait lets a second entry show if the leaving tap also reached the menu.
        Thread.sleep(300);
        assertFalse("the tap on the entry's spot entered nothing", MenuController.isPromoShown());
    }

    static void backToTheMainMenu() throws InterruptedException {
        for (int i = 0; i < 5 && GameState.menuMode != 0; i++) {
            // Up to five presses of key -7, stopping once the menu is back on its main page.
            GloftWZMR.game.keyPressed(-7);
            Thread.sleep(120);
            GloftWZMR.game.keyReleased(-7);
            Thread.sleep(120);
        }
    }

    @Test
    public void theNewGameEntryOfTheMenuEntersTheZooWithItsHud() throws Exception {
        backToTheMainMenu();
        choose(40);
        // Modes 8 and 9 are two question pages in a row, both answered yes.
        yes(8);
        yes(9);
        waitFor("the zoo with its HUD", new Condition() {
            public boolean holds() {
                return GameState.gameState == 4 && GameState.itemActive[34] && !GameState.menuActive;
            }
        });
        final int frame = GameState.frameCounter;
        waitFor("the zoo's frames", new Condition() {
            public boolean holds() {
                // More than 10 new frames show the zoo's loop is running.
                return GameState.frameCounter > frame + 10;
            }
        });
    }

    /** XP past the first level's size levels the player up: its reward is paid and the rewards screen shows until a tap. */
    @Test
    public void theXpOfALevelLevelsThePlayerUpAndATapClosesItsRewards() throws Exception {
        waitFor("the zoo", new Condition() {
            public boolean holds() {
                return GameState.gameState == 4 && !GameState.menuActive;
            }
        });
        int coins = GameState.coins;
        // XP (currency 3) equal to the first level's size is enough for the level-up.
        GameState.addCurrency(3, GameState.levelSizes[0], true);
        GameFlow.updateLevel(true);
        assertEquals(1, GameState.levelIndex);
        assertEquals(coins + GameState.firstRewardAmount[0], GameState.coins);
        // A message of the tutorial in front of it is answered first.
        for (int i = 0; i < 5 && !GameState.itemActive[14]; i++) {
            if (GameState.itemActive[1]) {
                tap(7, 3);
            }
            Thread.sleep(200);
        }
        waitFor("the rewards of level 2", new Condition() {
            public boolean holds() {
                return GameState.itemActive[14] && "2".equals(GameState.cellLabels[9][12]);
            }
        });
        Thread.sleep(1200);
        // Bottom middle of the 480x320 screen.
        tapAt(240, 300);
        waitFor("the rewards closed", new Condition() {
            public boolean holds() {
                return !GameState.itemActive[14];
            }
        });
    }

    /**
     * The new zoo's tutorial: its message, then the hand over the build button, whose tap ends it,
     * pays its reward and shows the quest-complete screen; the next quest is then in the HUD's
     * quest list, whose row opens its details, and a tap beside them closes them.
     */
    @Test
    public void theZoosTutorialPaysItsRewardAndTheNextQuestOpensFromTheHud() throws Exception {
        waitFor("the tutorial", new Condition() {
            public boolean holds() {
                return GameState.activeCount == 1 && GameState.scriptStates[GameState.activeScripts[0]][3] == 1;
            }
        });
        final int tutorial = GameState.activeScripts[0];
        final int coins = GameState.coins;
        tapTheTutorialsBuildButton();
        waitFor("the tutorial done and paid, and the next quest given", new Condition() {
            public boolean holds() {
                // At least 100 coins, as other payments may come in too.
                return GameState.scriptStates[tutorial][1] == 1 && GameState.coins >= coins + 100
                        && GameState.activeCount == 1 && GameState.activeScripts[0] != tutorial;
            }
        });
        // Its end earned an achievement: that popup, then the quest-complete screen, are answered first.
        waitFor("the achievement's popup", new Condition() {
            public boolean holds() {
                return GameState.itemActive[5];
            }
        });
        tap(31, 2);
        waitFor("the quest-complete screen behind it, its prompt shown", new Condition() {
            public boolean holds() {
                // The quest-complete screen answers only once its prompt shows, so the tap waits
                // for it.
                return !GameState.itemActive[5] && GameState.itemActive[30] && MapInputHandler.isTextShown(46, 5);
            }
        });
        tapAt(240, 160);
        waitFor("the quest-complete screen answered", new Condition() {
            public boolean holds() {
                return !GameState.itemActive[30];
            }
        });
        final int quest = GameState.activeScripts[0];
        final int frame = GameState.frameCounter;
        waitFor("the zoo's frames", new Condition() {
            public boolean holds() {
                return GameState.frameCounter > frame + 10;
            }
        });
        tap(2, 7);
        waitFor("the quest list with its row, slid open", new Condition() {
            public boolean holds() {
                // The slide is finished: state 0, and the list at its open offset.
                return GameState.itemActive[36] && GameState.cellData[4][2][10] != 0 && GameState.itemState[36] == 0
                        && GameState.itemData[36][1] == 158 - GameState.scrollLimit;
            }
        });
        int[] row = new int[4];
        // The quest list is drawn at the item's own position, so the row's rect uses it and not
        // (0, 0).
        MapInputHandler.fillLayerTile(row, 4, 2, GameState.itemData[36][0], GameState.itemData[36][1]);
        tapAt((row[0] + row[2]) / 2, (row[1] + row[3]) / 2);
        waitFor("the quest's details", new Condition() {
            public boolean holds() {
                return GameState.itemActive[28]
                        && GameState.getText(GameState.scriptStates[quest][5], 0).equals(GameState.cellLabels[19][3])
                        && GameState.getText(GameState.scriptData[quest][0][4], 0).equals(GameState.cellLabels[19][8]);
            }
        });
        tapAt(240, 300);
        waitFor("the details closed", new Condition() {
            public boolean holds() {
                return !GameState.itemActive[28];
            }
        });
    }

    /** The nursery opens with the new zoo's one slot empty and the others locked; a yes to a locked one's offer opens it. */
    @Test
    public void theZoosUnlockedNurserySlotIsEmptyAndAYesBuysTheNextOne() throws Exception {
        GameFlow.setItemActive(31, true, true);
        waitFor("the nursery with one empty slot", new Condition() {
            public boolean holds() {
                // Cell 8 carries text 82, the empty slot's, and cell 12 text 83, a locked slot's;
                // after the yes, cell 12 carries text 82.
                return GameState.itemActive[31] && GameState.getText(82, 0).equals(GameState.cellLabels[12][8])
                        && GameState.getText(83, 0).equals(GameState.cellLabels[12][12]);
            }
        });
        tap(12, 12);
        waitFor("the offer of the slot", new Condition() {
            public boolean holds() {
                return GameState.itemActive[3];
            }
        });
        tap(13, 2);
        waitFor("the second slot open", new Condition() {
            public boolean holds() {
                return GameState.getText(82, 0).equals(GameState.cellLabels[12][12]);
            }
        });
        tap(12, 6);
        waitFor("the nursery closed", new Condition() {
            public boolean holds() {
                return !GameState.itemActive[31];
            }
        });
    }

    /**
     * The build panel's buy button opens the shop; a touch low on the animals' first entry buys it,
     * and the animal, held under the place and cancel buttons, is dragged and placed: it stays on
     * the map, paid, and the zoo's saved objects (record 0) list it.
     */
    @Test
    public void theZoosWildAnimalIsBoughtInTheShopDraggedAndPlaced() throws Exception {
        tap(2, 4);
        waitFor("the build panel slid open", new Condition() {
            public boolean holds() {
                // State 0 with offset 0: the panel's slide is done, so taps reach its buttons.
                return GameState.itemActive[35] && GameState.itemState[35] == 0 && GameState.itemData[35][1] == 0;
            }
        });
        tap(3, 2);
        waitFor("the shop", new Condition() {
            public boolean holds() {
                return GameState.itemActive[26] && GameState.queuedCount > 0;
            }
        });
        tap(5, 9);
        waitFor("the animals' tab", new Condition() {
            public boolean holds() {
                return GameState.currentRow == 0 && GameState.itemTypes[0] == 0 && MapController.isEntryUnlocked(39, 0);
            }
        });
        // 80 px below the top of the first entry's cell: the low touch that buys it.
        tapAt(GameState.firstX + 20, GameState.firstY + GameState.scrollPane.getCellY(0) + 80);
        waitFor("the animal held", new Condition() {
            public boolean holds() {
                return GameState.dragObject != null;
            }
        });
        final GameObject animal = GameState.dragObject;
        assertTrue("the animal held for placement", animal != null && animal.kind == 39 && GameState.itemActive[47]);
        int fromX = animal.posX;
        int x = animal.posX + animal.width * 16 - GameState.cameraX;
        // 4 px above its position, then ten steps of (-6, +3), released at the end (-60, +30).
        int y = animal.posY - GameState.cameraY - 4;
        GloftWZMR.game.pointerPressed(x, y);
        for (int i = 1; i <= 10; i++) {
            Thread.sleep(60);
            GloftWZMR.game.pointerDragged(x - 6 * i, y + 3 * i);
        }
        GloftWZMR.game.pointerReleased(x - 60, y + 30);
        Thread.sleep(2000);
        assertTrue("dragged", animal.posX != fromX);
        ShopTest.tapThePlacingBar(0);
        Thread.sleep(300);
        assertTrue("placed and paid", GameState.dragObject == null && !GameState.itemActive[47] && (animal.flags & 0x200) == 0
                && java.util.Arrays.asList(GameObject.objects).contains(animal));
        waitFor("the zoo saved with it", new Condition() {
            public boolean holds() {
                // The record's first short is the number of objects saved.
                byte[] units = GameLoader.readRecord(0);
                return units != null && GameState.readShort(units, 0) >= 1;
            }
        });
    }

    /** The placed animal, given a nursery slot, counts its time there down with the once-a-second tick. */
    @Test
    public void theZoosWildAnimalsNurseryTimeRunsWithTheTick() throws Exception {
        GameObject animal = null;
        for (int i = 0; i < GameObject.objects.length; i++) {
            if (GameObject.objects[i] != null && GameObject.objects[i].kind == 39) {
                animal = GameObject.objects[i];
            }
        }
        // Slot 0, the one open in a new zoo.
        TalentTreeUtil.assignSlot(animal, 0, false);
        final GameObject unit = animal;
        final int start = unit.stats[8];
        assertTrue("its time set", start > 0);
        waitFor("its time counted down", new Condition() {
            public boolean holds() {
                return unit.stats[8] < start;
            }
        });
    }

    /**
     * Its nursery time run out to exactly zero (a time away that makes up, with a frame's own time, the
     * last second left): its keep time starts, and a tap in it takes its young back free.
     */
    @Test
    public void theZoosWildAnimalsNurseryTimeThatEndsOnZeroStartsItsKeepTime() throws Exception {
        final GameObject unit = GameState.slots[0];
        // A second left, then the last of it.
        GameObject.advanceBy(unit.stats[8] - 1000);
        waitFor("a second left", () -> unit.stats[8] < 1000);
        // Advances all but the next frame's own time, so that update ends exactly on zero; for
        // example, 900 left with a frame of 50 advances 850. frameDelta must be that of the update
        // to come.
        beforeTheNextUpdate(() -> GameObject.advanceBy(unit.stats[8] - GameState.frameDelta));
        waitFor("its time out", () -> unit.stats[8] == 0);
        // The keep time was started near full (column 34), with at most 5000 already passed.
        assertTrue("its keep time started", unit.stats[9] > GameObject.unitTable[unit.variant][34] - 5000);
        int diamonds = GameState.diamonds;
        tapTheMiddleOf(unit);
        waitFor("its young taken back", () -> unit.stats[8] == -1 && GameState.slots[0] == null);
        // Taking the young back in the keep time costs no diamonds.
        assertEquals(diamonds, GameState.diamonds);
    }

    /** Coins spent and a level gained are saved by the autosave (record 4) and read back when the zoo loads again. */
    @Test
    public void theZoosXpLevelAndCoinsAreSavedAndLoadedBack() throws Exception {
        // One coin spent and a level gained: both must survive the reload.
        GameState.trySpend(0, 1, false);
        GameFlow.setLevel(GameState.levelIndex + 1, false);
        int level = GameState.levelIndex;
        int coins = GameState.coins;
        reloadTheZoo();
        assertEquals(level, GameState.levelIndex);
        assertEquals(coins, GameState.coins);
    }

    /**
     * A tree bought and placed, then stored from its popup (a yes to the store question), leaves the map
     * for the build panel's stored list; a tap on it there holds it again, and placed it is back on the
     * map and out of the store.
     */
    @Test
    public void theZoosYoungTreeIsStoredAndPlacedAgainFromTheStoredList() throws Exception {
        // The popups that the level gained before brings (an achievement, a quest complete) are answered first.
        answerThePopups();
        openTheShopsTreesTab(2);
        tapAt(GameState.firstX + 20, GameState.firstY + GameState.scrollPane.getCellY(0) + 80);
        final GameObject tree = GameState.dragObject;
        assertTrue("a tree held", tree != null && tree.kind == 41);
        placeTheHeldObject();
        tapTheMiddleOf(tree);
        waitFor("its popup", new Condition() {
            public boolean holds() {
                return GameState.itemActive[51];
            }
        });
        tap(16, 2);
        waitFor("the store question", new Condition() {
            public boolean holds() {
                return GameState.itemActive[27];
            }
        });
        tap(20, 3);
        // The store question's yes acts at once: no wait is needed before the check.
        assertTrue("stored", GameState.countStored(41, 0) == 1 && !java.util.Arrays.asList(GameObject.objects).contains(tree));
        openTheShopsTreesTab(3);
        assertTrue("the stored tree listed", GameState.shopMode == 2 && GameState.itemOwned[0]);
        // 20 px down: a touch high on the stored entry holds it again.
        tapAt(GameState.firstX + 20, GameState.firstY + GameState.scrollPane.getCellY(0) + 20);
        GameObject again = GameState.dragObject;
        assertTrue("held again", again != null && again.kind == 41 && (again.flags & 0x4000) != 0);
        placeTheHeldObject();
        // Placing it takes it out of the store, and its entry goes with it.
        assertTrue("out of the store", GameState.countStored(41, 0) == 0 && GameState.entryCount == 0);
    }

    /** Opens the build panel, then its button (2 buy, 3 stored) and the shop's trees tab. */
    static void openTheShopsTreesTab(int button) throws InterruptedException {
        tap(2, 4);
        waitFor("the build panel slid open", new Condition() {
            public boolean holds() {
                return GameState.itemActive[35] && GameState.itemState[35] == 0 && GameState.itemData[35][1] == 0;
            }
        });
        tap(3, button);
        waitFor("the shop", new Condition() {
            public boolean holds() {
                return GameState.itemActive[26];
            }
        });
        tap(5, 10);
        waitFor("the trees' tab", new Condition() {
            public boolean holds() {
                return GameState.currentRow == 1 && GameState.queuedCount > 0;
            }
        });
    }

    /** Drags the held object a step to the right and down at a time until its place is free. */
    static void dragToAFreePlace(GameObject held) throws InterruptedException {
        // Up to 8 drags of 8 × (8, 4) = (64, 32) each, stopping once the place is free.
        for (int step = 0; step < 8 && !held.isPathClear(); step++) {
            int x = held.posX + held.width * 16 - GameState.cameraX;
            int y = held.posY - GameState.cameraY - 4;
            GloftWZMR.game.pointerPressed(x, y);
            for (int i = 1; i <= 8; i++) {
                Thread.sleep(60);
                GloftWZMR.game.pointerDragged(x + 8 * i, y + 4 * i);
            }
            GloftWZMR.game.pointerReleased(x + 64, y + 32);
            Thread.sleep(500);
        }
    }

    /** Answers the tutorial's message until its hand shows, and taps the build button under it, which ends it. */
    static void tapTheTutorialsBuildButton() throws InterruptedException {
        // Up to 10 × 200 ms for the hand (item 37).
        for (int i = 0; i < 10 && !GameState.itemActive[37]; i++) {
            if (GameState.itemActive[1]) {
                tap(7, 3);
            }
            Thread.sleep(200);
        }
        tap(2, 4);
    }

    /**
     * Answers the popups in front of the zoo: achievements, collections and quests complete, level-ups, messages; until 2 s
     * pass quiet. A quest complete is answered below the view's middle, where the shop holds the next object offered.
     */
    static void answerThePopups() throws InterruptedException {
        // Up to 300 rounds. A quiet round sleeps 100 ms, so 20 quiet rounds in a row are 2 s; any
        // popup open resets the count.
        for (int i = 0, quiet = 0; i < 300 && quiet < 20; i++) {
            if (GameState.itemActive[5]) {
                tap(31, 2);
            } else if (GameState.itemActive[4]) {
                tap(25, 2);
            } else if (GameState.itemActive[30] && MapInputHandler.isTextShown(46, 5)) {
                tapAt(240, 300);
            } else if (GameState.itemActive[14]) {
                tapAt(240, 300);
            } else if (GameState.itemActive[1]) {
                tap(7, 3);
            } else {
                Thread.sleep(100);
            }
            boolean[] a = GameState.itemActive;
            quiet = a[5] || a[4] || a[30] || a[14] || a[1] ? 0 : quiet + 1;
        }
    }

    /** Waits for the menu's page of a question (its mode), and answers yes. */
    static void yes(final int mode) throws InterruptedException {
        // Command 1 is the yes row of the question's page.
        waitFor("the question", () -> GameState.menuMode == mode && rowOf(1) >= 0);
        tap(rowOf(1));
    }

    static void startANewZooPastItsTutorial() throws Exception {
        startANewZooPastItsTutorial("memory");
    }

    /** Starts the MIDlet on its record stores, then New game, its tutorial played to its end, the popups after it answered and the build panel closed. */
    static void startANewZooPastItsTutorial(String rms) throws Exception {
        startTheMidlet(rms);
        choose(40);
        yes(8);
        yes(9);
        waitFor("the tutorial", () -> GameState.gameState == 4 && GameState.activeCount == 1
                && GameState.scriptStates[GameState.activeScripts[0]][3] == 1);
        final int tutorial = GameState.activeScripts[0];
        tapTheTutorialsBuildButton();
        waitFor("the tutorial done", () -> GameState.scriptStates[tutorial][1] == 1);
        answerThePopups();
        // The build panel that the tap opened is closed.
        if (GameState.itemActive[35]) {
            // The build button toggles the panel: a second tap closes it.
            tap(2, 4);
            waitFor("the build panel closed", () -> !GameState.itemActive[35]);
        }
    }

    /** Reloads the zoo from its slot once the autosave has written it, as Play does from the title. */
    static void reloadTheZoo() throws InterruptedException {
        // Records 0, 1 and 4 all written before the reload, so it reads this state.
        waitFor("the autosave", () -> !GameState.dirtyFlags[0] && !GameState.dirtyFlags[1] && !GameState.dirtyFlags[4]);
        MapController.setScreen(4, true, true);
        // Loading first (state 1), then the zoo (4) with its HUD.
        waitFor("the loading", () -> GameState.gameState == 1);
        waitFor("the zoo again", () -> GameState.gameState == 4 && GameState.itemActive[34]);
        Thread.sleep(500);
    }

    /**
     * Drags the held object, a step to the right and down at a time, until its place is free, and taps the
     * place button (layer 6, cell 0) above it; the popups its placing brings are answered, and the next one
     * that the shop then holds for placing is cancelled.
     */
    static void placeTheHeldObject() throws InterruptedException {
        GameObject held = GameState.dragObject;
        dragToAFreePlace(held);
        ShopTest.tapThePlacingBar(0);
        assertTrue("placed", GameState.dragObject != held && java.util.Arrays.asList(GameObject.objects).contains(held));
        answerThePopups();
        // Placing can leave the next offered object held; the bar's cell 1 cancels it.
        if (GameState.itemActive[47]) {
            ShopTest.tapThePlacingBar(1);
        }
        assertTrue("none held", GameState.dragObject == null && !GameState.itemActive[47]);
    }

    /** Item 15, opened on an animal (its popup's third action, a quest's "show me"), takes every tap until its OK (layer 23) closes it. */
    @Test
    public void theZoosZAnimalInFocusTakesTheTapsUntilItsOkClosesIt() throws Exception {
        GameObject.setCurrent(GameObject.findObject(39, -2, 0));
        // Only layer 23 takes input while item 15 is open, so this tap closes it.
        tap(23, 0);
        waitFor("item 15 closed", new Condition() {
            public boolean holds() {
                return !GameState.itemActive[15];
            }
        });
    }

    /**
     * A tap on an eating animal opens its popup and a tap beside it closes it; done eating (before
     * the nursery has it), a tap collects its coins, and hungry, a tap feeds it with food.
     */
    @Test
    public void theZoosWildAnimalIsFedAndItsCoinsCollectedByTheZookeeper() throws Exception {
        answerThePopups();
        GameObject animal = null;
        for (int i = 0; i < GameObject.objects.length; i++) {
            if (GameObject.objects[i] != null && GameObject.objects[i].kind == 39) {
                animal = GameObject.objects[i];
            }
        }
        final GameObject unit = animal;
        tapTheMiddleOf(unit);
        waitFor("its popup", new Condition() {
            public boolean holds() {
                return GameState.itemActive[48] && GameState.cellLabels[11][13] != null;
            }
        });
        // Above the popup: a tap beside it closes it.
        tapAt(240, 100);
        waitFor("the popup closed", new Condition() {
            public boolean holds() {
                return !GameState.itemActive[48];
            }
        });
        // Its eating time passes, as the time away is added when the zoo loads.
        GameObject.advanceBy(unit.stats[6]);
        waitFor("its coins ready", new Condition() {
            public boolean holds() {
                return unit.stats[5] == 0;
            }
        });
        final int coins = GameState.coins;
        tapTheMiddleOf(unit);
        waitFor("its coins collected", new Condition() {
            public boolean holds() {
                return GameState.coins > coins;
            }
        });
        waitFor("it hungry", new Condition() {
            public boolean holds() {
                // After the collection it turns hungry; a tap then feeds it.
                return unit.stats[5] == 15;
            }
        });
        int food = GameState.food;
        tapTheMiddleOf(unit);
        // Feeding costs column 12 of its variant row in food.
        assertEquals(food - GameObject.unitTable[unit.variant][12], GameState.food);
    }

    /**
     * More games from the zoo's menu, a tree bought and held, leaves the zoo for the title, whose Play
     * loads it again with its land drawn and nothing held; the zoo plays on: a drag pans the map, a tap on
     * the animal opens its popup.
     */
    @Test
    public void theZoosZzMoreGamesEntryEndsOnTheTitleWhosePlayBringsTheLandBack() throws Exception {
        answerThePopups();
        openTheShopsTreesTab(2);
        ShopTest.touchTheEntry(0, true);
        waitFor("a tree held", () -> GameState.dragObject != null);
        int coins = GameState.coins;
        // Cell 5 of the HUD opens the zoo's menu while the tree is held.
        tap(2, 5);
        waitFor("the menu", () -> GameState.menuActive && GameState.menuMode == 0);
        choose(16);
        int entry = rowOf(16);
        waitFor("the promo screen", () -> MenuController.isPromoShown());
        tap(entry);
        waitFor("the title's menu", () -> !MenuController.isPromoShown() && GameState.gameState == 0 && GameState.menuActive);
        Thread.sleep(300);
        assertTrue("the tap on the entry's spot entered nothing", !MenuController.isPromoShown() && GameState.menuMode == 0);
        // Command 17 is Play on the title.
        choose(17);
        waitFor("the zoo", () -> GameState.gameState == 4 && !GameState.menuActive && Camera.images[0] != null);
        Thread.sleep(500);
        // The tree held before leaving was never paid for, and none is held after the reload.
        assertTrue("none held, nothing paid", GameState.dragObject == null && !GameState.itemActive[47] && GameState.coins == coins);
        int[] rgb = new int[1];
        int land = 0;
        // Ten samples 10 ms apart of the screen's middle pixel; at least 6 not black count as land
        // drawn.
        for (int i = 0; i < 10; i++, Thread.sleep(10)) {
            Camera.images[0].getRGB(rgb, 0, 1, 240, 160, 1, 1);
            land += (rgb[0] & 0xFFFFFF) != 0 ? 1 : 0;
        }
        assertTrue("the land drawn", land >= 6);
        int x = GameState.cameraX;
        ZooMapTest.drag(300, 200, -2, -1, 15, true);
        // The drag moves the view by at least 20 px on x.
        assertTrue("a drag pans the map", GameState.cameraX >= x + 20);
        tapTheMiddleOf(GameObject.findObject(39, -2, 0));
        waitFor("its popup", () -> GameState.itemActive[48]);
    }
}
