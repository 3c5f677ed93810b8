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

    /** Taps a cell of the menu layer in its middle, as a finger would. */
    static void tap(int row) throws InterruptedException {
        short[] cell = GameState.cellData[22][row];
        int x = cell[2] + cell[5] / 2;
        int y = cell[3] + cell[6] / 2;
        GloftWZMR.game.pointerPressed(x, y);
        Thread.sleep(120);
        GloftWZMR.game.pointerReleased(x, y);
        Thread.sleep(120);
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
    public void theMainMenuScrollsAndItsOptionsEntryOpensTheOptions() throws Exception {
        assertEquals(480, GloftWZMR.game.getWidth());
        assertEquals(320, GloftWZMR.game.getHeight());
        assertTrue("Play is on the first page", rowOf(17) >= 0);
        for (int i = 0; i < 9 && rowOf(10) < 0; i++) {
            tap(GameState.nextItemId);
        }
        tap(rowOf(10));
        waitFor("the options page", new Condition() {
            public boolean holds() {
                return GameState.mode == 2;
            }
        });
    }

    @Test
    public void theNewGameEntryOfTheMenuEntersTheZooWithItsHud() throws Exception {
        for (int i = 0; i < 5 && GameState.mode != 0; i++) {
            GloftWZMR.game.keyPressed(-7);
            Thread.sleep(120);
            GloftWZMR.game.keyReleased(-7);
            Thread.sleep(120);
        }
        for (int i = 0; i < 9 && rowOf(40) < 0; i++) {
            tap(GameState.nextItemId);
        }
        tap(rowOf(40));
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
}
