import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starts the MIDlet headless in MicroEmulator and plays the main menu through its touch screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {
    @BeforeClass
    public static void startTheMidlet() throws Exception {
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--device",
                        "wz480x320/device.xml", "GloftWZMR"});
            }
        }).start();
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return GloftWZMR.game != null && GameState.menuActive && GameState.mode == 0;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.holds());
    }

    /** Taps a cell of a layer drawn at (0, 0) in the middle of its hit area, as a finger would. */
    static void tap(int layer, int cell) throws InterruptedException {
        int[] rect = new int[4];
        MapInputHandler.fillLayerTile(rect, layer, cell, 0, 0);
        tapAt((rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2);
    }

    static void tap(int row) throws InterruptedException {
        tap(22, row);
    }

    static void tapAt(int x, int y) throws InterruptedException {
        GloftWZMR.game.pointerPressed(x, y);
        Thread.sleep(120);
        GloftWZMR.game.pointerReleased(x, y);
        Thread.sleep(120);
    }

    /** Scrolls the main menu until the command shows, and taps it. */
    static void choose(int command) throws InterruptedException {
        for (int i = 0; i < 9 && rowOf(command) < 0; i++) {
            tap(GameState.nextItemId);
        }
        tap(rowOf(command));
    }

    /** The visible menu row that carries the command, or -1. */
    static int rowOf(int command) {
        for (int i = 0; i < GameState.visibleCount; i++) {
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
                return GameState.gameState != 9 && GameState.menuActive && GameState.mode == 0;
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
                return GameState.mode == 2;
            }
        });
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
        backToTheMainMenu();
        choose(16);
        waitFor("the promo screen", new Condition() {
            public boolean holds() {
                return MenuController.isLoaded();
            }
        });
        tapAt(100, 100);
        waitFor("the menu again", new Condition() {
            public boolean holds() {
                return !MenuController.isLoaded() && GameState.menuActive;
            }
        });
    }

    static void backToTheMainMenu() throws InterruptedException {
        for (int i = 0; i < 5 && GameState.mode != 0; i++) {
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
        tap(rowOf(1));
        tap(rowOf(1));
        waitFor("the zoo with its HUD", new Condition() {
            public boolean holds() {
                return GameState.gameState == 4 && GameState.itemActive[34] && !GameState.menuActive;
            }
        });
        final int frame = GameState.frameCounter;
        waitFor("the zoo's frames", new Condition() {
            public boolean holds() {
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
        int coins = GameState.cellPosA;
        GameState.setFlagValue(3, GameState.levelSizes[0], true);
        GameFlow.updateCheckpoint(true);
        assertEquals(1, GameState.levelIndex);
        assertEquals(coins + GameState.rowC[0], GameState.cellPosA);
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
        tapAt(240, 300);
        waitFor("the rewards closed", new Condition() {
            public boolean holds() {
                return !GameState.itemActive[14];
            }
        });
    }
}
