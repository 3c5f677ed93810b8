/*
 * Starts the MIDlet headless in MicroEmulator with a JAD built from the pom's MIDlet-Info-URL,
 * then runs its tests in name order on that one running game. The tests cover the website entry
 * asking the emulator to open its link, music switched off staying silent after an interruption on
 * the title and help pages, and the zoo's track returning after an interruption in a new game.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's website entry, the music setting, and the music after a phone interruption. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebsiteAndMusicTest {
    /** Starts the MIDlet headless with the MIDlet-Info-URL that the pom gives the jar's manifest. */
    @BeforeClass
    public static void startTheMidletWithTheManifestsLink() throws Exception {
        String pom = new String(Files.readAllBytes(new File("pom.xml").toPath()), "UTF-8");
        final File jad = new File("target/info.jad");
        // The (?s) flag lets .* cross line breaks, so the whole pom is replaced by the text
        // between the tags; with no tag, the pom is written unchanged.
        Files.write(jad.toPath(), ("MIDlet-Info-URL: " + pom.replaceAll("(?s).*<MIDlet-Info-URL>(.*)</MIDlet-Info-URL>.*", "$1") + "\n").getBytes("UTF-8"));
        // It runs on its own thread so this method can go on to wait for the main menu.
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--device",
                "wz480x320/device.xml", "GloftWZMR", "--propertiesjad", jad.getPath()})).start();
        GameStartTest.waitFor("the main menu", () -> GloftWZMR.game != null && GameState.menuActive && GameState.menuMode == 0);
    }

    @Test
    public void aTapOnTheWebsiteEntryAsksTheEmulatorToOpenTheLink() throws Exception {
        final String[] asked = new String[1];
        // The listener keeps the text of the last message the emulator shows.
        org.microemu.app.ui.Message.addListener((level, title, text, cause) -> asked[0] = text);
        GameStartTest.choose(67);
        GameStartTest.waitFor("the link asked for", () -> asked[0] != null && asked[0].endsWith(" http://localhost/"));
    }

    @Test
    public void bWithMusicOffNoMusicStartsOnTheTitleOrTheHelpPages() throws Exception {
        GameStartTest.choose(10);
        GameStartTest.tap(GameStartTest.rowOf(57));
        GameStartTest.waitFor("the music off", () -> !GameState.soundEnabled[1]);
        GameStartTest.backToTheMainMenu();
        // A result of -1 means no music started on the return.
        assertEquals("no title music", -1, interruptAndResume());
        GameStartTest.choose(14);
        GameStartTest.waitFor("the help pages", () -> GameState.gameState == 9);
        assertEquals("no help music", -1, interruptAndResume());
        GameStartTest.tap(62, 0);
    }

    /** A new game turns the music on again. */
    @Test
    public void cAfterAnInterruptionInTheZooItsMusicComesBack() throws Exception {
        // The previous test left the help pages through their back button; this wait lets the main
        // menu come back first.
        GameStartTest.waitFor("the main menu", () -> GameState.gameState != 9 && GameState.menuActive && GameState.menuMode == 0);
        GameStartTest.choose(40);
        GameStartTest.yes(8);
        GameStartTest.yes(9);
        GameStartTest.waitFor("the tutorial's message in the zoo", () -> GameState.gameState == 4 && GameState.itemActive[1]);
        GameStartTest.tap(7, 3);
        assertEquals("the zoo's track", 3, interruptAndResume());
    }

    /** A phone interruption (pauseApp, then startApp) after a tap's click (sound 19): the sound the game asks for on its return, -1 none. */
    static int interruptAndResume() {
        // Channel 0 must hold the click first, so any other sound there after the resume is one
        // the game started on its return.
        assertEquals("a tap's click last", 19, GameState.channelSound[0]);
        GloftWZMR.instance.pauseApp();
        GloftWZMR.instance.startApp();
        return GameState.channelSound[0] == 19 ? -1 : GameState.channelSound[0];
    }
}
