import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The game's progress across a restart: the MIDlet runs on record stores in files, and starts again
 * as on a phone, in a new emulator with the game's classes loaded afresh (a class loader of their own).
 */
public class SavedProgressTest {
    /**
     * New game, the tutorial finished (its quest done, "Learner" earned and paid), Exit; started again,
     * the menu's Achievements screen shows it earned, and Play brings the zoo back with the tutorial done,
     * the next quest running and nothing paid again; New game then starts from a new game's values.
     */
    @Test
    public void theFinishedTutorialAndItsAchievementComeBackAfterARestart() throws Throwable {
        // A new temp home makes the record stores start empty, as on a new phone.
        File home = Files.createTempDirectory("rms").toFile();
        System.setProperty("user.home", home.getPath());
        GameStartTest.startTheMidlet("file");
        // New game, then its two confirmations.
        GameStartTest.choose(40);
        GameStartTest.yes(8);
        GameStartTest.yes(9);
        GameStartTest.waitFor("the tutorial", new GameStartTest.Condition() {
            public boolean holds() {
                // One script is running: the tutorial, its stage 3 flag set.
                return GameState.gameState == 4 && GameState.activeCount == 1 && GameState.scriptStates[GameState.activeScripts[0]][3] == 1;
            }
        });
        // Kept by index to check it is still done after the restart.
        final int tutorial = GameState.activeScripts[0];
        GameStartTest.tapTheTutorialsBuildButton();
        GameStartTest.waitFor("the tutorial done, and Learner earned", new GameStartTest.Condition() {
            public boolean holds() {
                // Bit 8 of the mask is Learner; the next quest must already be the only active
                // one.
                return GameState.scriptStates[tutorial][1] == 1 && (GameState.achievedMask & 1 << 8) != 0 && GameState.activeCount == 1;
            }
        });
        // The achievement's popup, then the quest-complete screen, are answered.
        GameStartTest.waitFor("the achievement's popup", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.itemActive[5];
            }
        });
        // The achievement popup is closed before the quest-complete screen can show.
        GameStartTest.tap(31, 2);
        GameStartTest.waitFor("the quest-complete screen", new GameStartTest.Condition() {
            public boolean holds() {
                return !GameState.itemActive[5] && GameState.itemActive[30] && MapInputHandler.isTextShown(46, 5);
            }
        });
        // A tap at the screen's centre, 240 by 160, closes the quest-complete screen.
        GameStartTest.tapAt(240, 160);
        // Read after every reward is paid, so the restart must give back exactly these values.
        int quest = GameState.activeScripts[0];
        int coins = GameState.coins;
        int diamonds = GameState.diamonds;
        exitAndPlayAgain("SavedProgressTest", tutorial, quest, coins, diamonds);
    }

    /**
     * Exit from the zoo's menu (its yes saves and ends the game), then the game started again as on a phone:
     * the test class's playAgain, with the values, in a class loader of its own.
     */
    static void exitAndPlayAgain(String test, Object... values) throws Throwable {
        GameStartTest.tap(2, 5);
        GameStartTest.waitFor("the menu", () -> GameState.menuActive && GameState.menuMode == 0);
        GameStartTest.choose(15);
        GameStartTest.yes(4);
        // runState -1 marks the game ended, after Exit's yes has saved.
        GameStartTest.waitFor("the game ended", () -> GameState.runState == -1);
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        // The parent of the system loader cannot see the classpath, so the test class and the
        // game's classes load new, their static fields fresh.
        for (Method again : new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent()).loadClass(test).getMethods()) {
            if (again.getName().equals("playAgain")) {
                try {
                    // values is the varargs array, spread over playAgain's parameters.
                    again.invoke(null, values);
                    return;
                } catch (InvocationTargetException e) {
                    // The cause is rethrown so a failed assertion in playAgain shows as itself.
                    throw e.getCause();
                }
            }
        }
        // Reached only when the class has no public playAgain.
        fail("no playAgain in " + test);
    }

    /** The game started again (in its own class loader). */
    public static void playAgain(final int tutorial, final int quest, int coins, int diamonds) throws Exception {
        GameStartTest.startTheMidlet("file");
        // The menu entry that opens the Achievements screen.
        GameStartTest.choose(151);
        GameStartTest.waitFor("Learner shown earned on the Achievements screen", new GameStartTest.Condition() {
            public boolean holds() {
                // Learner's cells on that screen carry the values it shows when earned.
                return GameState.active && GameState.cellData[30][12][6] == 30 && GameState.cellData[30][11][6] == 49;
            }
        });
        GameStartTest.tap(30, 3);
        GameStartTest.waitFor("the menu", new GameStartTest.Condition() {
            public boolean holds() {
                return !GameState.active && GameState.menuActive;
            }
        });
        GameStartTest.choose(17);
        GameStartTest.waitFor("the zoo", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.gameState == 4 && GameState.itemActive[34] && !GameState.menuActive;
            }
        });
        // A second for any repeated payment to show before the currencies are compared.
        Thread.sleep(1000);
        assertTrue("the tutorial done, and the next quest running", GameState.scriptStates[tutorial][1] == 1
                && GameState.activeCount == 1 && GameState.activeScripts[0] == quest && GameState.scriptStates[quest][2] == 1);
        assertEquals("nothing paid again", coins, GameState.coins);
        assertEquals(diamonds, GameState.diamonds);
        GameStartTest.tap(2, 5);
        GameStartTest.waitFor("the menu", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.menuActive && GameState.menuMode == 0;
            }
        });
        GameStartTest.choose(40);
        GameStartTest.yes(8);
        GameStartTest.yes(9);
        GameStartTest.waitFor("a new zoo, its tutorial running", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.gameState == 4 && !GameState.menuActive && GameState.activeCount == 1
                        && GameState.activeScripts[0] == tutorial && GameState.scriptStates[tutorial][1] == 0;
            }
        });
        // A new game starts with 500 coins and 5 diamonds, with no achievement.
        assertTrue("a new game's coins and diamonds, no achievement", GameState.coins == 500 && GameState.diamonds == 5
                && GameState.achievedMask == 0 && !GameState.compiled);
    }
}
