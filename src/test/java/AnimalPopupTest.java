/*
 * Drives the running game through taps on layer cells and waits on its state, all on the one
 * animal bought before the tests. The tests run in name order and depend on it: the partner test
 * expects the animal still alone, and the hurry test expects it breeding in the nursery's first
 * slot, where the nursery test put it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** An animal bought in a new zoo, and its popup's buttons: info, buy a partner, hurry; and the nursery breeding it, the zoo's music back when it closes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnimalPopupTest {
    /**
     * Set once by buyAnAnimalInANewZoo and read by every test, which check its stats, its
     * variant's unitTable row and its place on the screen.
     */
    static GameObject animal;

    @BeforeClass
    public static void buyAnAnimalInANewZoo() throws Exception {
        GameStartTest.startANewZooPastItsTutorial();
        // The animals' first entry, bought by a touch low on it.
        ShopTest.openTheShopsTab(0);
        ShopTest.touchTheEntry(0, true);
        animal = GameState.dragObject;
        assertTrue("the first animal held", animal != null && animal.kind == 39 && animal.variant == 0);
        Thread.sleep(500);
        // Placed, it does the first quest: its achievement's popup and the quest-complete screen are answered.
        GameStartTest.placeTheHeldObject();
    }

    /** Taps the animal and waits for its popup (item 48). */
    static void openItsPopup() throws InterruptedException {
        GameStartTest.tapTheMiddleOf(animal);
        GameStartTest.waitFor("its popup", () -> GameState.itemActive[48]);
    }

    @Test
    public void infoShowsTheAnimal() throws Exception {
        openItsPopup();
        GameStartTest.tap(11, 4);
        // The info screen (layer 23) copies the popup's (layer 11) labels: the name from cell 12
        // into cell 2 and the coins from cell 13 into cell 4; cells 15 and 8 need only be set.
        GameStartTest.waitFor("its info with its name and time", () -> GameState.itemActive[15]
                && GameState.cellLabels[11][12].equals(GameState.cellLabels[23][2])
                && GameState.cellLabels[11][15] != null && GameState.cellLabels[23][8] != null);
        assertEquals("its coins", GameState.cellLabels[11][13], GameState.cellLabels[23][4]);
        // Any press on layer 23 other than -1 closes item 15 (ScreenRouter.runAnimalInfo).
        GameStartTest.tap(23, 0);
        GameStartTest.waitFor("the info closed", () -> !GameState.itemActive[15]);
    }

    @Test
    public void partnerIsBoughtFromThePopup() throws Exception {
        assertEquals("alone", 1, animal.stats[0]);
        int coins = GameState.coins;
        openItsPopup();
        GameStartTest.tap(11, 1);
        GameStartTest.waitFor("the partner question", () -> GameState.itemActive[27]);
        GameStartTest.tap(20, 3);
        // The pair costs the price in column 3 of the variant's unitTable row: with 1000 coins and
        // a price of 200, the wait needs 800 coins and stats[0] of 2.
        GameStartTest.waitFor("a pair, paid", () -> animal.stats[0] == 2 && GameState.coins == coins - GameObject.unitTable[animal.variant][3]);
    }

    @Test
    public void slotOfTheNurseryBreedsTheAnimalPicked() throws Exception {
        GameFlow.setItemActive(31, true, true);
        GameStartTest.waitFor("the nursery", () -> GameState.itemActive[31]);
        // Cell 8 is the first slot, still empty in a new zoo.
        GameStartTest.tap(12, 8);
        // The picker is the shop (item 26) in mode 1 on row 0, the animals.
        GameStartTest.waitFor("the picker on the animals", () -> GameState.itemActive[26] && GameState.shopMode == 1
                && GameState.currentRow == 0 && GameState.queuedCount > 0);
        ShopTest.touchTheEntry(0, true);
        // A stats[8] above zero is the breeding time still to run.
        GameStartTest.waitFor("the animal breeding in the first slot", () -> GameState.slots[0] == animal && animal.stats[8] > 0);
        // The close button's click plays, then the zoo's track again.
        GameStartTest.tap(12, 6);
        GameStartTest.waitFor("the nursery closed, the zoo's track again", () -> !GameState.itemActive[31] && GameState.channelSound[0] == 3);
    }

    @Test
    public void theHurrySaysNotEnoughWithoutDiamondsAndWithThemFinishesTheTime() throws Exception {
        // Spends every diamond held, so the hurry cannot be paid.
        GameState.trySpend(1, GameState.diamonds, false);
        openItsPopup();
        GameStartTest.tap(11, 1);
        // The popup cell that led to the partner question now, with the animal breeding, leads to
        // the offer of diamonds (item 12, offer type 1), which cell 5 of layer 68 answers.
        GameStartTest.waitFor("not enough diamonds", () -> GameState.itemActive[12] && GameState.offerType == 1);
        GameStartTest.tap(68, 5);
        GameStartTest.waitFor("its answer", () -> !GameState.itemActive[12]);
        // With ten diamonds, the expected balance is 10 less the hurry price in column 41: 7 for a
        // price of 3.
        GameState.addCurrency(1, 10, true);
        openItsPopup();
        GameStartTest.tap(11, 1);
        GameStartTest.waitFor("the hurry question", () -> GameState.itemActive[3]);
        GameStartTest.tap(13, 2);
        // A stats[8] of -1 and an empty slot mean the breeding is over and the young are back.
        GameStartTest.waitFor("the time done, paid", () -> animal.stats[8] == -1 && GameState.slots[0] == null
                && GameState.diamonds == 10 - GameObject.unitTable[animal.variant][41]);
    }
}
