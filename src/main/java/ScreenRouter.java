/**
 * Handlers of the screens that GameFlow.dispatchEvent hands on, with its events: 0 init, 1 close,
 * 2 update, 4 after draw, 5 press (param = cell, -2 = back), 6 opening, 7 closing. Where the code
 * shows nothing of a screen but its number, its handler does only what every item needs: it takes
 * the item off when told to close.
 */
public final class ScreenRouter {

    /**
     * Close (1), sent by runScreenAction through sendEvent, and the closing event (7), after
     * which the item would stay open, take off the item of the current screen.
     */
    static void runPanel(int event) {
        if (event == 1 || event == 7) {
            GameFlow.closeCurrentItem();
        }
    }

    /** Layer 10, the shop list's cell template (TalentTreeUtil.layoutShopList). */
    static void runShopCellTemplate(int event, int param) {
        runPanel(event);
    }

    /**
     * Layer 23, item 15, opened on an animal (GameObject.setCurrent): on opening and on every update
     * it shows that animal (GameState.currentObject). It is the only layer that takes input while
     * item 15 is open (GameFlow.dispatchInput), so a press on it closes item 15 (nothing else does).
     */
    static void runAnimalInfo(int event, int param) {
        if (event == 0 || event == 2) {
            GameState.currentObject.showInfo();
        }

        // A press with param -1 is ignored; any cell, and back (-2), closes item 15, since no
        // other layer takes input while it is open.
        if (event == 5 && param != -1) {
            GameFlow.closeCurrentItem();
        }

        // Runs after the press check, so a close or closing event also takes the item off.
        runPanel(event);
    }

    /** Layer 25, the collection-complete popup (item 4, modal kind 8). */
    static void runCollectionPopup(int event, int param) {
        runPopup(event, param);
    }

    /**
     * A popup queued by GameFlow.pushScreen with no action: while open it alone takes the input,
     * and a tap answers it, which shows the next queued modal.
     */
    static void runPopup(int event, int param) {
        if (event == 0) {
            // Marks the current screen modal, so while it is open only it takes input, and turns
            // every button back on.
            GameFlow.setModal(GameFlow.indexOfId(GameState.currentScreen), true);
            GameFlow.unlockAllButtons();
        }

        // A press with param -1 is ignored. The item comes off before popScreen brings up the next
        // queued modal, and clearInput follows that.
        if (event == 5 && param != -1) {
            GameFlow.closeCurrentItem();
            GameFlow.popScreen();
            ViewControl.clearInput();
        }

        runPanel(event);
    }

    /**
     * Presses on layer 27, the first mini-game's score and time labels (GameLogic.updateScoreDisplay);
     * no cell of it is a button in the code, so a press does nothing.
     */
    static void pressScoreLabels(int param) {
    }

    /** The close of layer 27 takes off its item 39, which its opening set to state 0. */
    static void closeScoreLabels() {
        GameFlow.setItemActive(39, false, false);
    }

    /** Layer 28, left out of the gameplay pack with the mini-game layers 24 and 27. */
    static void runBonusCountdown(int event, int param) {
        runPanel(event);
    }

    /** Layer 31, the achievement-earned popup (item 5, modal kind 9). */
    static void runAchievementPopup(int event, int param) {
        runPopup(event, param);
    }

    /** Layer 34, the score and time totals (GameLogic.updateTimeDisplay). */
    static void runScoreTotals(int event, int param) {
        runPanel(event);
    }

    /** Layer 35, left out of the gameplay pack. */
    static void runUpgradeScreen(int event, int param) {
        runPanel(event);
    }

    /** Layer 36, loaded only by MapController.loadGameplayLayers, the paid build's buy-currency path. */
    static void runAdScreen2(int event, int param) {
        runPanel(event);
    }

    /** Layer 37 (loadGameplayLayers's path); a yes to action 28 closes it. */
    static void runPauseOverlay(int event, int param) {
        runPanel(event);
    }

    /** Layer 38 (loadGameplayLayers's path). */
    static void runStatusScreen(int event) {
        runPanel(event);
    }

    /** Layer 39 (loadGameplayLayers's path). */
    static void runRewardScreen(int event, int param) {
        runPanel(event);
    }

    /**
     * Layer 40, loaded by both packs, the mini-games' result (modal kind 5): on opening it shows the
     * score, the rank and the reward (cells 2 to 4), and its OK (cell 5) answers it, as actions 9
     * and 12 go back to the zoo and a yes to action 24 closes it.
     */
    static void runMiniGameResult(int event, int param) {
        if (event == 6) {
            MapInputHandler.setLabel(40, 2, SoundHelper.replaceHashWithInt(GameState.getText(1402, 0), GameState.score));
            // The rank is held from 0 and shown from 1, so rank 0 shows as 1.
            MapInputHandler.setLabel(40, 3, SoundHelper.replaceHashWithInt(GameState.getText(1403, 0), GameState.rank + 1));
            MapInputHandler.setLabel(40, 4, SoundHelper.replaceHashWithInt(GameState.getText(1404, 0), GameState.bonusScore));
        }

        // Only the OK cell answers the result; taps on its other cells do nothing.
        if (event == 5 && param == 5) {
            GameFlow.closeCurrentItem();
            // A negative action type runs nothing, and the screen is still popped.
            if (GameFlow.getActionType() >= 0) {
                GameFlow.runScreenAction(true);
            }

            GameFlow.popScreen();
            ViewControl.clearInput();
        }

        runPanel(event);
    }

    /** Layer 42, loaded by both packs; actions 22 and 23 close it. */
    static void runDialogScreen(int event, int param) {
        runPanel(event);
    }

    /** Layer 45 (loadGameplayLayers's path). */
    static void runBillingScreen(int event, int param) {
        runPanel(event);
    }

    /**
     * Opens the quest-complete screen (layer 46, item 30): the HUD's build, cheat and quest
     * buttons stay off until its answer turns them on again, and the "tap to continue" prompt
     * stays hidden until updateTimer shows it after two seconds.
     */
    static void openQuestComplete() {
        MapLayerUtils.setActiveFlag(2, 4, false);
        MapLayerUtils.setActiveFlag(2, 7, false);
        MapLayerUtils.setActiveFlag(2, 6, false);
        MapInputHandler.setTextShown(46, 5, false);
        GameFlow.setState(30, (byte)0);
    }

    /** Layer 55; a yes to action 15 closes it. */
    static void runShopScreen(int event, int param) {
        runPanel(event);
    }

    /**
     * Shows the amount about to be given on the fund screen (layer 60) in cell 11, whose layout
     * holds its limit: +10 (cell 7) goes no higher than that limit, -10 (cell 9) no lower than one
     * step, and giving (cell 8) takes only what the coins cover.
     */
    static void refreshFundAmount() {
        MapInputHandler.setLabel(60, 11, GameState.formatValue(GameState.pendingFundAmount, GameState.numberFormat));
        // For example, with a limit of 100, +10 stays on at 90 (to 100) and turns off at 95.
        MapLayerUtils.setActiveFlag(60, 7, GameState.pendingFundAmount + 10 <= GameState.fundAmountLimit);
        // -10 turns off at 10, so the amount never drops below one step: 20 goes to 10, and 10
        // stays.
        MapLayerUtils.setActiveFlag(60, 9, GameState.pendingFundAmount > 10);
        // Giving turns off as soon as the coins fall below the pending amount; an equal amount is
        // allowed.
        MapLayerUtils.setActiveFlag(60, 8, GameState.coins >= GameState.pendingFundAmount);
    }

    /**
     * Layer 61, a timed modal like the message box (layer 7) and the quest-complete screen: its
     * "tap to continue" prompt in cell 4, shown by updateTimer after two seconds, blinks, and the
     * confirm key then answers the front modal.
     */
    static void runTimedModal(int event, int param) {
        if (event == 0) {
            GameFlow.setModal(GameFlow.indexOfId(GameState.currentScreen), true);
            GameFlow.unlockAllButtons();
        }

        if (event == 2 && MapInputHandler.isTextShown(61, 4)) {
            // Of every 500 ticks, the prompt is blank for the first 200 and shows text 36 for the
            // last 300.
            if (GameState.tickCounter % 500 >= 200) {
                MapInputHandler.setLabel(61, 4, GameState.getText(36, 0));
            } else {
                MapInputHandler.setLabel(61, 4, null);
            }
        }

        // Before the prompt is shown (the two seconds), the confirm key does nothing.
        if (event == 5 && ViewControl.isTapped(GameState.actionMask) && MapInputHandler.isTextShown(61, 4)) {
            GameFlow.closeCurrentItem();
            if (GameFlow.getActionType() >= 0) {
                GameFlow.runScreenAction(true);
            }

            GameFlow.popScreen();
            ViewControl.clearInput();
        }

        if (event == 6) {
            // Each opening hides the prompt again, so every opening waits its two seconds anew.
            MapInputHandler.setTextShown(61, 4, false);
        }

        runPanel(event);
    }

    /** Layer 69 (loadGameplayLayers's path); the answer to action 25 closes it. */
    static void runDialogScreen2(int event, int param) {
        runPanel(event);
    }
}
