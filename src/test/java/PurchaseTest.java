import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Buying coins and diamonds from the zoo's HUD and the "not enough" popup goes through the billing stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    /** A new zoo, its tutorial (which holds the HUD's buttons) played to its end and its popups answered. */
    @BeforeClass
    public static void startANewZooPastItsTutorial() throws Exception {
        GameStartTest.startANewZooPastItsTutorial();
    }

    @Test
    public void aEachPlusAndThePopupsYesShowTheBillingsRefusal() throws Exception {
        int coins = GameState.coins, diamonds = GameState.diamonds;
        // Each plus button must end in the billing refusal.
        GameStartTest.tap(2, 17);
        seeTheRefusalAndCloseIt();
        GameStartTest.tap(2, 18);
        seeTheRefusalAndCloseIt();
        // Asking for one diamond more than is held opens the not-enough popup.
        GameState.trySpend(1, diamonds + 1, true);
        GameStartTest.waitFor("the not-enough popup", () -> GameState.itemActive[12]);
        // The popup's yes goes to the same billing path as the plus buttons.
        GameStartTest.tap(68, 3);
        seeTheRefusalAndCloseIt();
        // A refused purchase changes neither currency.
        assertTrue("nothing credited", GameState.coins == coins && GameState.diamonds == diamonds);
    }

    static void seeTheRefusalAndCloseIt() throws InterruptedException {
        GameStartTest.waitFor("the refusal", () -> GameState.itemActive[1] && GameState.getText(1450, 0).equals(GameState.cellLabels[7][1]));
        GameStartTest.tap(7, 3);
        GameStartTest.waitFor("the refusal closed", () -> !GameState.itemActive[1]);
    }

    /** The zoo loaded again reads its level and currencies back from record 4 (GameLogic.loadProgress). */
    @Test
    public void bAPaidAnswerCreditsThePackAndTheSaveKeepsIt() throws Exception {
        // The billing's next answer is set to paid.
        PaySms.answerPaid(true);
        // The pack's size is added to the diamonds held before the tap.
        final int diamonds = GameState.diamonds + GameState.packSizes[0];
        GameStartTest.tap(2, 17);
        GameStartTest.waitFor("the pack credited", () -> GameState.diamonds == diamonds);
        // After the reload the value must come from the save, not from memory.
        GameStartTest.reloadTheZoo();
        assertEquals(diamonds, GameState.diamonds);
    }
}
