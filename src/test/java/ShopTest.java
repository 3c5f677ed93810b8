import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop's tabs and entries, played in a new zoo whose tutorial is done. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * The tests share this one zoo and run by name (info popup, diamonds, Other tab, then page
     * arrows), so each inherits the level, currencies and open panels the previous one left.
     */
    @BeforeClass
    public static void enterANewZoo() throws Exception {
        GameStartTest.startANewZooPastItsTutorial();
    }

    /** Opens the shop from the build panel on the tab (layer 5, cells 9-13 for rows 0-4). */
    static void openTheShopsTab(final int row) throws InterruptedException {
        // Open means item 35 is active, in state 0, with itemData[35][1] back at 0, so a panel
        // that is still moving does not count.
        GameStartTest.Condition open = new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.itemActive[35] && GameState.itemState[35] == 0 && GameState.itemData[35][1] == 0;
            }
        };
        // The pause lets an earlier slide settle before the check, and the tap is made only when
        // the panel is not already open.
        Thread.sleep(300);
        if (!open.holds()) {
            GameStartTest.tap(2, 4);
        }
        GameStartTest.waitFor("the build panel slid open", open);
        GameStartTest.tap(3, 2);
        GameStartTest.waitFor("the shop", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.itemActive[26];
            }
        });
        GameStartTest.tap(5, 9 + row);
        GameStartTest.waitFor("the tab", new GameStartTest.Condition() {
            public boolean holds() {
                // The row, a non-empty list and a first entry of this row's type together show the
                // list was rebuilt for this tab, not left from the last one.
                return GameState.currentRow == row && GameState.queuedCount > 0 && GameState.itemTypes[0] == row;
            }
        });
    }

    /** Touches the list's entry: low on it buys, high on it opens its info popup. */
    static void touchTheEntry(int i, boolean low) throws InterruptedException {
        // The cell's position is relative to the list's origin (firstX, firstY); 20 in from the
        // left, then 80 down for the low part or 20 for the high part.
        GameStartTest.tapAt(GameState.firstX + GameState.scrollPane.getCellX(i) + 20,
                GameState.firstY + GameState.scrollPane.getCellY(i) + (low ? 80 : 20));
    }

    /** The Other tab lists the land the player level unlocked; bought there, the zoo's land grows. */
    @Test
    public void theOtherTabListsTheLandToBuyAndATouchLowOnItBuysIt() throws Exception {
        // Exactly level 0's size in XP, so updateLevel raises the level by one and unlocks the
        // first land.
        GameState.addCurrency(3, GameState.levelSizes[0], true);
        GameFlow.updateLevel(true);
        GameStartTest.answerThePopups();
        // Adds exactly the land's price in coins, so the purchase can be paid whatever the balance
        // was before.
        GameState.addCurrency(0, GameState.levelPrices[0][1], true);
        int coins = GameState.coins;
        openTheShopsTab(4);
        assertEquals("the next land and the path", 2, GameState.queuedCount);
        touchTheEntry(0, true);
        // After the purchase, mapData[0][0] is 1 and the coins have dropped by exactly the land's
        // price.
        assertEquals(1, GameState.mapData[0][0]);
        assertEquals(coins - GameState.levelPrices[0][1], GameState.coins);
    }

    /** The info popup of an animal closes on its close button, and its buy holds the animal for placing. */
    @Test
    public void theInfoPopupsCloseLeavesTheShopAndItsBuyHoldsTheAnimal() throws Exception {
        openTheShopsTab(0);
        touchTheEntry(0, false);
        GameStartTest.waitFor("the animal's info", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.itemActive[9] && GameState.getText(278, 0).equals(GameState.cellLabels[65][6]);
            }
        });
        GameStartTest.tap(65, 5);
        // Closing the popup must leave the shop (item 26) open with nothing held.
        assertTrue("closed, the shop open", !GameState.itemActive[9] && GameState.itemActive[26] && GameState.dragObject == null);
        touchTheEntry(0, false);
        GameStartTest.waitFor("the animal's info again", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.itemActive[9];
            }
        });
        GameStartTest.tap(65, 11);
        GameObject held = GameState.dragObject;
        // The popup's buy holds the animal and closes the shop.
        assertTrue("the animal held", held != null && held.kind == 39 && held.variant == 0 && !GameState.itemActive[26]);
        Thread.sleep(500);
        tapThePlacingBar(1);
        assertTrue("cancelled", GameState.dragObject == null && !GameState.itemActive[47]);
    }

    /** Taps the place (0) or cancel (1) button over the held object, once they have come in. */
    static void tapThePlacingBar(int cell) throws InterruptedException {
        int[] rect = new int[4];
        // The midpoint is taken from rect[0]/rect[2] and rect[1]/rect[3], which treats the rect as
        // two corners of the bar's cell placed at item 47's position.
        MapInputHandler.fillLayerTile(rect, 6, cell, GameState.itemData[47][0], GameState.itemData[47][1]);
        GameStartTest.tapAt((rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2);
    }

    /** The item priced in diamonds: short of them, "Not enough"; with them, it is bought and paid in diamonds. */
    @Test
    public void theItemPricedInDiamondsIsPaidInDiamondsAndNotEnoughWhenShort() throws Exception {
        MapController.unlockEntry(38, 1);
        int price = GameObject.getPrice(38, 1);
        // Cost type 1 is diamonds.
        assertEquals(1, GameObject.getCostType(38, 1));
        // Leaves exactly price - 1 diamonds; for example, with 10 diamonds and a price of 4, it
        // spends 7 and leaves 3.
        GameState.trySpend(1, GameState.diamonds - (price - 1), false);
        assertEquals("one short", price - 1, GameState.diamonds);
        openTheShopsTab(3);
        touchTheEntry(1, true);
        GameStartTest.waitFor("not enough diamonds", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.itemActive[12] && GameState.offerType == 1;
            }
        });
        GameStartTest.tap(68, 5);
        GameStartTest.waitFor("the offer closed", new GameStartTest.Condition() {
            public boolean holds() {
                return !GameState.itemActive[12];
            }
        });
        // One more diamond makes the balance exactly the price, so the purchase ends at 0 diamonds
        // with the coins unchanged.
        GameState.addCurrency(1, 1, true);
        int coins = GameState.coins;
        // The shop may have closed along with the offer, so it is reopened only when needed.
        if (!GameState.itemActive[26]) {
            openTheShopsTab(3);
        }
        touchTheEntry(1, true);
        GameObject item = GameState.dragObject;
        assertTrue("the item held", item != null && item.kind == 38 && item.variant == 1);
        GameStartTest.placeTheHeldObject();
        assertEquals(0, GameState.diamonds);
        assertEquals(coins, GameState.coins);
    }

    /** Four houses unlocked (level 10): ">" shows the fourth at the list's top, "<" the first again; another tab starts at its first page. */
    @Test
    public void thePageArrowsTurnTheListAndATabStartsAtItsFirstPage() throws Exception {
        int xp = 0;
        // The sum of levelSizes[0..8] is the XP that reaches level 10; only the difference from
        // the current XP is added.
        for (int i = 0; i < 9; i++) {
            xp += GameState.levelSizes[i];
        }
        GameState.addCurrency(3, xp - GameState.xp, true);
        GameFlow.updateLevel(true);
        GameStartTest.answerThePopups();
        openTheShopsTab(2);
        for (final int page : new int[] {1, 0, 1}) {
            // Cell 32 is "<" and cell 33 is ">": before going to page 1, only ">" shows; before
            // going back to 0, only "<".
            assertTrue("the arrows of page " + (1 - page), GameState.cellData[5][32][10] == 1 - page && GameState.cellData[5][33][10] == page);
            GameStartTest.tap(5, 32 + page);
            GameStartTest.waitFor("the first entry shown on page " + page, new GameStartTest.Condition() {
                public boolean holds() {
                    // Three entries fit on a page, so page 1 starts at entry 3, the fourth house.
                    return GameState.scrollPane.indexAt(20, 20) == 3 * page;
                }
            });
        }
        GameStartTest.tap(5, 9);
        GameStartTest.waitFor("the animals' first page, no arrows", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.currentRow == 0 && GameState.scrollPane.indexAt(20, 20) == 0
                        && GameState.cellData[5][32][10] == 0 && GameState.cellData[5][33][10] == 0;
            }
        });
    }
}
