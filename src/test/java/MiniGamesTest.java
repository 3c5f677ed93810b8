import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The two mini-games, each started from a new zoo, played to its result and back to the zoo. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGamesTest {
    /** A new zoo past its tutorial; its first quest, done by buying the first animal, unlocks the games house, bought and placed. */
    @BeforeClass
    public static void buildTheGamesHouseInANewZoo() throws Exception {
        // A fresh home directory gives the file-backed record stores no earlier save.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("rms").toString());
        GameStartTest.startANewZooPastItsTutorial("file");
        // Buying the first animal completes the first quest, which unlocks the games house bought
        // next.
        ServiceBuildingTest.buyAndPlace(0, 0);
        GameStartTest.answerThePopups();
        ServiceBuildingTest.buyAndPlace(3, 3);
    }

    /** Opens the games house's service (item 25) and answers the game's intro; play starts 3 s later. */
    static void startTheNextMiniGame(final int state) throws InterruptedException {
        GameObject house = GameObject.findObject(40, 5, -1);
        // The house is brought to the view's centre and given time to settle before it is tapped.
        GameState.centerCamera(house.posX, house.posY);
        Thread.sleep(300);
        ServiceBuildingTest.openTheService(house);
        GameStartTest.waitFor("the game's intro", new GameStartTest.Condition() {
            public boolean holds() {
                // The intro must be up in the expected game state, with play not yet begun, before
                // its button is tapped.
                return GameState.gameState == state && GameState.itemActive[1] && GameState.gameMode == 0;
            }
        });
        GameStartTest.tap(7, 3);
        GameStartTest.waitFor("play", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.gameMode == 2;
            }
        });
    }

    /** After the game's end its result shows the score, rank and reward; its OK goes back to the zoo, which pays it. */
    static void answerTheResult(int score, int rank) throws InterruptedException {
        GameStartTest.waitFor("the result", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.itemActive[40];
            }
        });
        // The reward is read by rank: rank 2 pays spawnRates[18].
        int reward = GameState.spawnRates[16 + rank];
        assertEquals(rank, GameState.rank);
        assertEquals("Score " + score, GameState.cellLabels[40][2]);
        // The rank is shown one-based.
        assertEquals("Rank " + (rank + 1), GameState.cellLabels[40][3]);
        assertEquals("Reward: " + reward + " coins", GameState.cellLabels[40][4]);
        // The expected total is taken before OK, since the reward is paid only on the way back to
        // the zoo.
        final int coins = GameState.coins + reward;
        GameStartTest.tap(40, 5);
        GameStartTest.waitFor("the zoo again, the reward paid", new GameStartTest.Condition() {
            public boolean holds() {
                return GameState.gameState == 4 && GameState.itemActive[34] && GameState.coins == coins;
            }
        });
    }

    /**
     * The right animal: a tap on an open chest that shows the target counts it (a new target), a
     * points bonus adds to the score; when the time runs out the rank follows the score.
     */
    @Test
    public void aTheRightAnimalIsCaughtAndItsBonusScored() throws Exception {
        startTheNextMiniGame(5);
        // Baseline for the one new catch the game must count.
        final int caught = GameState.animalsFoundTotal;
        // The bonus's floating text lasts a second: it is looked for while the chests are tapped.
        final boolean[] bonusText = {false};
        GameStartTest.waitFor("a right animal and a points bonus tapped", new GameStartTest.Condition() {
            public boolean holds() {
                // The |= keeps a sighting from any poll, since the text may be gone by the final
                // check.
                bonusText[0] |= java.util.Arrays.asList(GameState.floatTexts).contains("+" + GameState.spawnRates[2]);
                for (int i = 0; i < 10; i++) {
                    GameObject chest = GameState.spawnSlots[i];
                    // A time bonus is taken too when the time runs short.
                    if (chest.status == 2 && (chest.stats[0] == 0 && chest.stats[1] == GameState.lastChoice && GameState.animalsFoundTotal == caught
                            || chest.stats[0] == 1 && chest.stats[1] == 0 && GameState.score == 0
                            || chest.stats[0] == 1 && chest.stats[1] != 0 && GameState.timeRemaining < 10000)) {
                        // the middle of the open chest's drawn box (sprite 14, animation 2)
                        int[] box = new int[4];
                        GameState.animations[14].getAnimationFrameRect(box, 2, 0, chest.posX, chest.posY, 0);
                        try {
                            // A wait interrupted mid-tap is ignored; the next poll taps again.
                            GameStartTest.tapAt((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // Exactly one catch and one points bonus, so the score equals a single bonus.
                return GameState.animalsFoundTotal == caught + 1 && GameState.score == GameState.spawnRates[2];
            }
        });
        assertTrue("the bonus's floating text", bonusText[0] || java.util.Arrays.asList(GameState.floatTexts).contains("+" + GameState.spawnRates[2]));
        // The time runs out.
        Thread.sleep(GameState.timeRemaining);
        // One bonus scored gives rank 2, the third.
        answerTheResult(GameState.spawnRates[2], 2);
        assertEquals("achievement 1's count back in the zoo", caught + 1, GameState.animalsFoundTotal);
    }

    /** The pairs: two cards that differ turn back; every pair found ends the game, the bonus pairs scored. */
    @Test
    public void bThePairsAreAllFound() throws Exception {
        startTheNextMiniGame(6);
        final int pairs = GameState.pairsFoundTotal;
        GameObject[] cards = new GameObject[12];
        // The 12 cards are the objects of kind 104, gathered in table order.
        for (int i = 0, n = 0; i < GameObject.objects.length; i++) {
            if (GameObject.objects[i] != null && GameObject.objects[i].kind == 104) {
                cards[n++] = GameObject.objects[i];
            }
        }
        final GameObject a = cards[0];
        GameObject other = null;
        // A card whose two stats differ from a's is searched for. The loop has no other end, so at
        // least one must differ.
        for (int i = 1; other == null; i++) {
            if (cards[i].stats[0] != a.stats[0] || cards[i].stats[1] != a.stats[1]) {
                other = cards[i];
            }
        }
        final GameObject b = other;
        // Two differing cards are turned first, so the non-match must turn both back and clear the
        // selection.
        turn(a, 1);
        turn(b, 2);
        GameStartTest.waitFor("the two turned back", new GameStartTest.Condition() {
            public boolean holds() {
                return a.status == 0 && b.status == 0 && GameState.selectedCount == 0 && a.stats[3] == 0;
            }
        });
        for (int i = 0; i < 12; i++) {
            // The inner search stops once card i is matched (stats[4] == 1), so every pair is
            // turned only once.
            for (int j = i + 1; j < 12 && cards[i].stats[4] == 0; j++) {
                if (cards[j].stats[4] == 0 && cards[j].stats[0] == cards[i].stats[0] && cards[j].stats[1] == cards[i].stats[1]) {
                    turn(cards[i], 1);
                    turn(cards[j], 2);
                    final GameObject card = cards[j];
                    GameStartTest.waitFor("the pair matched", new GameStartTest.Condition() {
                        public boolean holds() {
                            return card.stats[4] == 1 && GameState.selectedCount == 0;
                        }
                    });
                }
            }
        }
        // 12 cards make 6 pairs.
        assertEquals(pairs + 6, GameState.pairsFoundTotal);
        // The expected score is two bonuses, for rank 0, the first.
        answerTheResult(2 * GameState.spawnRates[2], 0);
        assertEquals("achievement 2's count back in the zoo", pairs + 6, GameState.pairsFoundTotal);
    }

    /** Exit and a new start (the game's classes loaded afresh): the games' counts and the first animal's mark in its collection are back. */
    @Test
    public void cTheCountsAndACollectionsMarkComeBackAfterARestart() throws Throwable {
        // Captured before the exit, to compare with what the restarted game loads.
        String marks = java.util.Arrays.deepToString(GameState.learnedTrees);
        assertTrue("the first animal's mark, its collection not complete", marks.contains("true")
                && !java.util.Arrays.toString(GameState.learnedFlags).contains("true"));
        // The values are passed in playAgain's parameter order: caught, pairs, marks.
        SavedProgressTest.exitAndPlayAgain("MiniGamesTest", GameState.animalsFoundTotal, GameState.pairsFoundTotal, marks);
    }

    /** The game started again (in its own class loader): Play enters the zoo with the counts and marks as they were. */
    public static void playAgain(int caught, int pairs, String marks) throws Exception {
        GameStartTest.startTheMidlet("file");
        GameStartTest.choose(17);
        // Play from the menu must land in the zoo with the menu gone.
        GameStartTest.waitFor("the zoo", () -> GameState.gameState == 4 && GameState.itemActive[34] && !GameState.menuActive);
        assertEquals(caught, GameState.animalsFoundTotal);
        assertEquals(pairs, GameState.pairsFoundTotal);
        assertEquals(marks, java.util.Arrays.deepToString(GameState.learnedTrees));
    }

    /** Taps a face-down card and waits until it lies face up, the count-th of the two picked. */
    static void turn(final GameObject card, final int count) throws InterruptedException {
        // The tap goes 8 pixels inside the card's corner.
        GameStartTest.tapAt(card.posX + 8, card.posY + 8);
        GameStartTest.waitFor("the card turned", new GameStartTest.Condition() {
            public boolean holds() {
                // Any of these counts as turned: a higher status, the flip count reached, or the
                // card already matched.
                return card.status >= 2 || GameState.flippedCount >= count || card.stats[4] == 1;
            }
        });
    }
}
