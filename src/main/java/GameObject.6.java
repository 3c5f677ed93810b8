import javax.microedition.lcdui.Graphics;

/**
 * A world object driven by handleEvent. kind selects the behaviour, branchStatus the stage within
 * it, and stats holds per-kind values whose meaning changes by kind and stage.
 */
final class GameObject {
    public int kind;
    public byte variant;
    public int flags;
    public int tileX;
    public int tileY;
    public int posX;
    public int posY;
    private byte activeFlag;
    private byte mode;
    private int phase;
    private int centerY;
    private Camera[] sprites = null;
    private boolean[] spriteFlags = null;
    private int[] byteQueue = null;
    private int spriteSetIndex;
    private int frame;
    private int pendingAction;
    private int extra2;
    public int result;
    int[] stats;
    private static int itemWidth;
    private static int counterC;
    private int pendingDamage;
    private boolean selected = false;
    private int[] timers = new int[4];
    private boolean firstCall = true;
    /**
     * Static scratch arrays shared by every instance. Their contents do not survive from one
     * object's call to the next.
     */
    private static int[] currentPath = new int[30];
    private static int[] instances = new int[30];
    private static int[] pathScratch = new int[30];
    private static int[] lastDraw = new int[4];
    private static int[] drawBounds = new int[4];
    private int paletteId = -1;
    public static GameObject[] objects;
    private static int selectedIndex = -1;
    private static GameObject currentObject = null;
    private GameObject linkedObject = null;
    private static int[] pathPoints = new int[4];
    public static int[][] animTable;
    private static int fallLimit = -60;
    private static int maxValue = 1500;
    private Camera firstSprite = null;
    private Camera secondSprite = null;
    public static int[][] attackTable;
    public static int[][] distanceTable;
    public int branchStatus = 0;
    private int lastSelection = -1;
    private int state;
    private static Camera sharedSprite;
    private int drawLayer = 2;
    private static int frameTick;
    static int[] tmpPoint = new int[2];
    private static int[] bounds = new int[4];
    private int[] localOffsets;
    private int lastCommand = -1;
    private int maxHp;
    private int hp;
    private AnimationPlayer animator;
    private int labelFrame;
    private int labelTimer = -1;
    private int destX;
    private int destY;
    static GameObject draggedObject = null;
    static GameObject pendingPurchase = null;
    static int targetIndex = -1;
    static int targetSlot = -1;
    private static boolean dragging = false;
    private static int dragX;
    private static int dragY;
    private static int dragTime;
    private static boolean wasSelected = false;
    private static int selectionCount;
    static boolean execDone2 = false;

    /**
     * Dispatches by kind, then stage, then event code. Event 0 sets up a stage, 3 handles input, 4
     * updates, and 9 to 12 are draw passes. Any kind not listed does nothing.
     */
    public final void handleEvent(int event) {
        switch (kind) {
            case 38:
                switch (branchStatus) {
                    case 0:
                        if (event == 3) {
                            updateInput();
                            if (false == canAct()) {
                                return;
                            }
                            if (state != 11 && isTapped()) {
                                updateBattle(true);
                            }
                        }
                        if (event == 4) {
                            processVisibleUnits();
                            // While this object is focused in game mode 2, the rest of its update
                            // is skipped. Its timers, animation and countdowns stand still.
                            if (GameState.gameMode == 2 && GameState.focusedObject == this) {
                                return;
                            }
                        }
                        if (event == 9) {
                            // Sprite sets are shared by every object, so the palette is swapped
                            // only for this draw and set back afterwards. Without the restore,
                            // later objects would be drawn with this object's palette.
                            int oldPalette = GameState.spriteSets[spriteSetIndex].getPalette();
                            GameState.spriteSets[spriteSetIndex].setPalette(paletteId);
                            GameState.spriteSets[spriteSetIndex].drawFrame(GameState.graphics, frame,
                                    posX - GameState.cameraX,
                                    posY + GameState.drawOffsetY - GameState.cameraY,
                                    0, 0, 0);
                            GameState.spriteSets[spriteSetIndex].setPalette(oldPalette);
                        }
                        if (event == 10) {
                            Camera.queueDraw(0, GameState.spriteSets[spriteSetIndex], frame, posX, posY, 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 39:
                switch (branchStatus) {
                    case 0:
                        if (event == 0) {
                            if (sprites != null) {
                                for (int index = 0; index < sprites.length; index++) {
                                    if (sprites[index] != null) {
                                        sprites[index].reset();
                                    }
                                }
                            }
                        }
                        // Input is ignored while this same object is being dragged.
                        if (event == 3 && (!dragging || draggedObject != this)) {
                            updateInput();
                            if (canAct()) {
                                boolean handled = false;
                                boolean activated = false;
                                if (isTapped() || isInRangeOfTarget(4)) {
                                    activated = true;
                                }
                                if (activated) {
                                    handled = true;
                                    setHighlighted(true);
                                }
                                // A stats[5] of -1 clears bit 0x400 on every input, and a tap then
                                // only highlights.
                                if (stats[5] == -1) {
                                    flags &= ~0x400;
                                } else if (activated) {
                                    handled = true;
                                    // stats[8] of zero means the object is not built yet. stats[9]
                                    // then chooses between a message and the menu.
                                    if (stats[8] == 0) {
                                        if (stats[9] == 0) {
                                            GameState.menuTarget = this;
                                            GameState.showMessage(2,
                                                    TextFormatter.format(GameState.getText(128, 0), kind, variant,
                                                            animTable[variant][35], 1),
                                                    10, true);
                                        } else {
                                            openMenu();
                                        }
                                    } else if (state == 2) {
                                        int cost = upgradeCost();
                                        // When the cost cannot be paid, this object is stored in
                                        // pendingPurchase so the purchase can be picked up from
                                        // the shown message.
                                        if (GameState.spend(2, cost, false)) {
                                            setTimer(3, 1500);
                                            state = 3;
                                            startWork();
                                            // The work timer and state are set before branch 1 is
                                            // queued, so the branch sees them on its first tick.
                                            queueState(1);
                                            ScriptRunner.dispatchEvent(14, variant, -1, -1);
                                        } else {
                                            pendingPurchase = this;
                                            GameState.showTimedMessage(0, GameState.getText(254, 0), 20);
                                        }
                                    } else if (state == 4) {
                                        collectOutput();
                                    }
                                    ScriptRunner.dispatchEvent(2, kind, variant, -1);
                                }
                                if (handled) {
                                    // Input is reset only when the tap was used, so an unused tap
                                    // can still reach other objects.
                                    ViewControl.resetInputState();
                                }
                            }
                        }
                        if (event == 4) {
                            if (stats[5] == -1) {
                                flags &= ~0x400;
                            }
                            processVisibleUnits();
                            if (GameState.gameMode == 2 && GameState.focusedObject == this) {
                                return;
                            }
                            if (!isTapped()) {
                                isInRangeOfTarget(4);
                            }
                            updateAnimation();
                            // Countdowns only run on ticks where bit 1 of tickFlags is set.
                            // pendingDamage shortens the remaining time on top of the frame delta.
                            if ((GameState.tickFlags & 1) != 0 && (state == 1 || state == 3)) {
                                stats[6] -= GameState.frameDelta + pendingDamage;
                                if (stats[6] <= 0) {
                                    if (state == 1) {
                                        state = 2;
                                    } else if (state == 3) {
                                        state = 4;
                                    }
                                }
                            }
                            // pendingDamage is cleared on every update, even when the countdown
                            // did not run. Damage added outside states 1 and 3, or on gated ticks,
                            // is dropped.
                            pendingDamage = 0;
                            if (result == 0) {
                                // Three independent emit timers. Each reloads to its full period
                                // from animTable columns 36 to 38 rather than adding to the
                                // remainder, so any overshoot past zero is lost.
                                if ((GameState.tickFlags & 1) != 0) {
                                    stats[14] -= GameState.frameDelta;
                                    if (stats[14] <= 0) {
                                        emitParticle();
                                        stats[14] = animTable[variant][36];
                                    }
                                    stats[15] -= GameState.frameDelta;
                                    if (stats[15] <= 0) {
                                        emitParticle();
                                        stats[15] = animTable[variant][37];
                                    }
                                    stats[16] -= GameState.frameDelta;
                                    if (stats[16] <= 0) {
                                        emitParticle();
                                        stats[16] = animTable[variant][38];
                                    }
                                }
                            }
                            // show a floating label when the level changed
                            if (stats[3] != stats[4]) {
                                int newFrame = 25 + stats[3];
                                int labelX = posX + stats[28];
                                int labelY = posY + stats[29];
                                animator = GameState.spriteSets[7];
                                labelFrame = newFrame;
                                labelTimer = 3000;
                                destX = labelX;
                                destY = labelY;
                                // stats[4] keeps the last level that was shown, so the label
                                // starts once per change. For example, level 2 shows frame 27 for
                                // 3000 ms.
                                stats[4] = stats[3];
                            }
                            updateEffects();
                        }
                        if (event == 9) {
                            drawStructure();
                        }
                        if (event == 10) {
                            drawStructureMarker();
                        }
                        if (event == 11) {
                            drawStructureOverlay();
                        }
                        if (event == 12) {
                            drawStructureExtra();
                        }
                        return;
                    case 1:
                        if (event == 4) {
                            processVisibleUnits();
                            updateAnimation();
                            tickTimer();
                            // Once extra2 has run out, the pending action spawns its child and the
                            // object returns to branch 0.
                            if (extra2 <= 0) {
                                if (pendingAction == 1) {
                                    spawnChild(this, 1, computeUpkeep(true));
                                } else if (pendingAction == 3) {
                                    spawnChild(this, 0, animTable[variant][25]);
                                }
                                queueState(0);
                            }
                        }
                        if (event == 9) {
                            drawStructure();
                        }
                        if (event == 10) {
                            drawStructureMarker();
                        }
                        if (event == 11) {
                            drawStructureOverlay();
                        }
                        if (event == 12) {
                            drawStructureExtra();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 40:
                // The producer's marker sprite follows the object in screen space on every event,
                // before the branch is chosen.
                if (sprites[0] != null) {
                    sprites[0].x = posX + stats[0] - GameState.cameraX;
                    sprites[0].y = posY + stats[1] - GameState.cameraY;
                }
                switch (branchStatus) {
                    case 0:
                        if (event == 3) {
                            updateInput();
                            if (false == canAct()) {
                                return;
                            }
                            // States 4, 6, 9, 10 and 11, or unfinished construction, take the tap
                            // path below. Every other state just clears 0x400 and goes idle when
                            // tapped.
                            if (state != 4 && state != 6 && state != 11 && state != 10 && state != 9
                                    && stats[5] >= 0) {
                                flags &= ~0x400;
                                if (isTapped() || isInRangeOfTarget(0)) {
                                    setIdle(true);
                                    ScriptRunner.dispatchEvent(2, kind, variant, -1);
                                }
                            } else if (isTapped() || isInRangeOfTarget(0)) {
                                if (stats[5] < 0) {
                                    queueState(1);
                                    setTimer(2, 2000);
                                    setDirection(-1);
                                    ScriptRunner.dispatchEvent(2, kind, variant, -1);
                                } else {
                                    boolean execDone = false;
                                    if (state == 4) {
                                        resetState();
                                        execDone = true;
                                    } else if (state == 6) {
                                        setTimer(7, 1500);
                                        setDirection(-1);
                                        int cost = attackTable[variant][9];
                                        if (!GameState.spend(2, cost, false)) {
                                            GameState.showNotice(0, GameState.getText(257, 0));
                                        }
                                        execDone = true;
                                    }
                                    if (execDone) {
                                        ScriptRunner.dispatchEvent(2, kind, variant, -1);
                                        queueState(1);
                                    }
                                }
                                ViewControl.resetInputState();
                            }
                        }
                        if (event == 4) {
                            processVisibleUnits();
                            if (GameState.gameMode == 2 && GameState.focusedObject == this) {
                                return;
                            }
                            if ((GameState.tickFlags & 1) != 0 && stats[5] >= 0) {
                                if (spawnAt(variant) && (state == 3 || state == 5)) {
                                    stats[3] -= GameState.frameDelta + pendingDamage;
                                    if (stats[3] <= 0) {
                                        if (state == 3) {
                                            setDirection(0);
                                            state = 4;
                                        } else if (state == 5) {
                                            setDirection(13);
                                            state = 6;
                                        }
                                    }
                                    // Unlike the structure branch, pendingDamage is cleared only
                                    // after a countdown step. While spawnAt fails or the state is
                                    // not 3 or 5, it keeps building up.
                                    pendingDamage = 0;
                                }
                            }
                        }
                        if (event == 9) {
                            drawProducer();
                        }
                        if (event == 10) {
                            drawProducerMarker();
                        }
                        if (event == 11) {
                            drawProducerOverlay();
                        }
                        return;
                    case 1:
                        if (event == 4) {
                            processVisibleUnits();
                            tickTimer();
                            if (extra2 <= 0) {
                                // stats[5] below zero means construction is unfinished. Each
                                // completed branch 1 pass adds one, so a value of -3 needs three
                                // passes before the finishing spawn runs.
                                if (stats[5] < 0) {
                                    stats[5]++;
                                    advanceConstruction();
                                    if (stats[5] >= 0) {
                                        spawnChild(this, 0, 10 + attackTable[variant][10]);
                                        ScriptRunner.dispatchEvent(7, variant, -1, -1);
                                        setDirection(-1);
                                        // After construction, output only starts counting when
                                        // spawnAt allows it. Otherwise the producer stays in state
                                        // 0.
                                        if (spawnAt(variant)) {
                                            stats[3] = attackTable[variant][8];
                                            state = 3;
                                        } else {
                                            state = 0;
                                        }
                                    } else {
                                        spawnChild(this, 0, 10);
                                        setDirection(10);
                                    }
                                    GameLoader.signal(0);
                                } else if (state == 4) {
                                    spawnChild(this, 1, outputAmount());
                                    stats[3] = 3000;
                                    state = 5;
                                } else if (state == 6) {
                                    spawnChild(this, 0, attackTable[variant][11]);
                                    state = 3;
                                    stats[3] = attackTable[variant][8];
                                }
                                queueState(0);
                            }
                        }
                        if (event == 9) {
                            drawProducer();
                        }
                        if (event == 10) {
                            drawProducerMarker();
                        }
                        if (event == 11) {
                            drawProducerOverlay();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 41:
                switch (branchStatus) {
                    case 0:
                        if (event == 3) {
                            updateInput();
                            if (false == canAct()) {
                                return;
                            }
                            int required = distanceTable[variant][9];
                            // A charger below its threshold, or in states 4, 6, 9, 10 or 11, takes
                            // the tap path below. Once charged and busy, a tap only sets the
                            // target.
                            if (state != 4 && state != 6 && state != 11 && state != 10 && state != 9
                                    && stats[4] >= required) {
                                flags &= ~0x400;
                                if (isTapped() || isInRangeOfTarget(1)) {
                                    setTarget(true);
                                }
                            } else if (isTapped() || isInRangeOfTarget(1)) {
                                if (stats[4] < required) {
                                    queueState(1);
                                    setTimer(0, 5000);
                                    GameState.playSound(18, false);
                                    setSecondaryDirection(-1);
                                } else {
                                    boolean execDone = false;
                                    if (state == 4) {
                                        resetCooldown();
                                        execDone = true;
                                    } else if (state == 6) {
                                        setTimer(0, 500);
                                        setSecondaryDirection(-1);
                                        GameState.playSound(18, false);
                                        execDone = true;
                                    }
                                    if (execDone) {
                                        ScriptRunner.dispatchEvent(2, kind, variant, -1);
                                        if (GameState.tutorialState == 0) {
                                            GameFrame.recordProgress(0, variant);
                                        }
                                        queueState(1);
                                    }
                                }
                                ViewControl.resetInputState();
                            }
                        }
                        if (event == 4) {
                            processVisibleUnits();
                            if (GameState.gameMode == 2 && GameState.focusedObject == this) {
                                return;
                            }
                            int required = distanceTable[variant][9];
                            int steps = distanceTable[variant][10];
                            if (stats[4] >= required) {
                                if ((GameState.tickFlags & 1) != 0 && (state == 3 || state == 5)) {
                                    stats[3] -= GameState.frameDelta + pendingDamage;
                                    if (state == 3) {
                                        // Charge level comes from elapsed time. For example, with
                                        // a total of 9000 and 3 steps, stepTime is 3000. When
                                        // stats[3] is 5000, the level is (9000 - 5000) / 3000 = 1.
                                        // stats[10] must be between 1 and the total, or stepTime
                                        // becomes zero.
                                        int total = distanceTable[variant][11];
                                        int stepTime = total / steps;
                                        int level = (total - stats[3]) / stepTime;
                                        // stats[3] can drop below zero before the state changes,
                                        // which would push the level past the last step. It is
                                        // therefore capped at 2.
                                        if (level > 2) {
                                            level = 2;
                                        }
                                        // setCooldown is called only when the level actually
                                        // changes, not on every tick.
                                        if (level != stats[5]) {
                                            setCooldown(level);
                                        }
                                    }
                                    if (stats[3] <= 0) {
                                        if (state == 3) {
                                            setSecondaryDirection(1);
                                            state = 4;
                                        } else if (state == 5) {
                                            setSecondaryDirection(11);
                                            state = 6;
                                        }
                                    }
                                    updateAction();
                                }
                                // The charger animation loops only while output is ready in state
                                // 4 and is stopped in every other state.
                                if (state == 4) {
                                    sprites[0].setAnimation(0, -1);
                                } else {
                                    sprites[0].setAnimation(-1, -1);
                                }
                            }
                            // The charger's second sprite is moved only during updates, in screen
                            // coordinates.
                            if (sprites[1] != null) {
                                sprites[1].x = posX + stats[0] - GameState.cameraX;
                                sprites[1].y = posY + stats[1] - GameState.cameraY;
                            }
                        }
                        if (event == 9) {
                            drawCharger();
                        }
                        if (event == 10) {
                            drawChargerMarker();
                        }
                        if (event == 11) {
                            drawChargerOverlay();
                        }
                        if (event == 12 && stats[5] >= 2 && stats[5] >= 2) {
                            drawChargerExtra();
                        }
                        return;
                    case 1:
                        if (event == 4) {
                            processVisibleUnits();
                            tickTimer();
                            if (extra2 <= 0) {
                                int required = distanceTable[variant][9];
                                // Each pass adds one charge. Reaching the threshold starts the
                                // first run with the full duration from column 11.
                                if (stats[4] < required) {
                                    stats[4]++;
                                    advanceCharge();
                                    spawnChild(this, 0, 10);
                                    if (stats[4] >= required) {
                                        stats[3] = distanceTable[variant][11];
                                        state = 3;
                                        spawnChild(this, 0, distanceTable[variant][13]);
                                    } else {
                                        setSecondaryDirection(11);
                                    }
                                } else if (state == 4) {
                                    spawnChild(this, 2, distanceTable[variant][16]);
                                    setCooldown(0);
                                    state = 5;
                                    stats[3] = 100;
                                } else if (state == 6) {
                                    spawnChild(this, 0, distanceTable[variant][15]);
                                    state = 3;
                                    stats[3] = distanceTable[variant][11];
                                    ScriptRunner.dispatchEvent(18, variant, -1, -1);
                                }
                                queueState(0);
                            }
                        }
                        if (event == 9) {
                            drawCharger();
                        }
                        if (event == 10) {
                            drawChargerMarker();
                        }
                        if (event == 11) {
                            drawChargerOverlay();
                        }
                        if (event == 12 && stats[5] >= 2) {
                            drawChargerExtra();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 42:
                switch (branchStatus) {
                    case 0:
                        if (event == 0) {
                            if (result == 0) {
                                setTargetSlot(17);
                            } else {
                                setTargetSlot(-1);
                            }
                        }
                        if (event == 3) {
                            // The other kind 42 handlers act only when tutorialState is 0 and bit
                            // 2 of tickFlags is set.
                            boolean leftSwitch = (GameState.tickFlags & 2) != 0;
                            if (GameState.tutorialState == 0 && leftSwitch) {
                                if (chooseAction() == 2) {
                                    activateSwitch();
                                }
                            }
                        }
                        if (event == 4) {
                            updateSwitch();
                            boolean leftSwitch = (GameState.tickFlags & 2) != 0;
                            if (GameState.tutorialState == 0 && leftSwitch) {
                                applyDamage(0, true);
                                // When stat 0 reaches zero, the switch moves to branch 2 and waits
                                // for the next choice.
                                if (isStatZero(0)) {
                                    queueState(2);
                                }
                            }
                        }
                        if (event == 9) {
                            drawSwitch();
                        }
                        if (event == 10) {
                            drawSwitchMarker();
                        }
                        if (event == 11) {
                            drawSwitchOverlay();
                        }
                        return;
                    case 1:
                        if (event == 0) {
                            setTargetSlot(-1);
                            lastCommand = 1;
                            maxHp = 2000;
                            hp = 2000;
                        }
                        if (event == 4) {
                            updateAction();
                            updateSwitch();
                            // hp runs down by elapsed time from the 2000 set on entry and is
                            // clamped at 0, so the bar never goes past empty.
                            if (hp > 0) {
                                hp -= GameState.frameDelta;
                                if (hp <= 0) {
                                    hp = 0;
                                }
                            }
                            // When the timer ends, stat 0 returns to the default switch value and
                            // the object goes back to branch 0.
                            if (hp <= 0) {
                                setStat(0, GameState.defaultSwitchValue);
                                queueState(0);
                            }
                        }
                        if (event == 9) {
                            drawSwitch();
                        }
                        if (event == 10) {
                            drawSwitchMarker();
                        }
                        if (event == 11) {
                            drawSwitchOverlay();
                            // drawOffsetY is raised only for this overlay and must return to 0 at
                            // the end, or every later draw would be shifted down.
                            GameState.drawOffsetY = 50;
                            AnimationPlayer p = GameState.spriteSets[29];
                            int a = localOffsets[0];
                            int b = localOffsets[1];
                            int c = posX + a - GameState.cameraX;
                            int d = posY + b + GameState.drawOffsetY - GameState.cameraY;
                            readBounds(p, 1, 0, 0, bounds);
                            int width = bounds[2] - bounds[0];
                            // maxHp is kept at least 1, so the division below cannot divide by
                            // zero.
                            maxHp = Math.max(1, maxHp);
                            // filled is the width of the elapsed part of the bar. For example,
                            // width 40 with hp 500 of 2000 gives 40 - 10 = 30 pixels.
                            int filled = width - width * hp / maxHp;
                            int n = bounds[3] - bounds[1];
                            p.drawFrame(GameState.graphics, 0, c, d, 0, 0, 0);
                            // the bar fill is drawn clipped to the elapsed part
                            GameState.setClip(GameState.graphics, c + bounds[0], 0, filled, GameState.screenHeight,
                                    true);
                            p.drawFrame(GameState.graphics, 1, c, d, 0, 0, 0);
                            // The clip must be reset to the full screen before anything else
                            // draws.
                            GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight,
                                    true);
                            // Frame 2 is placed at the edge between the elapsed and remaining
                            // parts.
                            p.drawFrame(GameState.graphics, 2, c + bounds[0] + filled, d, 0, 0, 0);
                            int oldPalette = GameState.fontImage.getPalette();
                            GameState.fontImage.setPalette(MapController.resolveString(0));
                            // The label text id is 227 plus lastCommand, so with lastCommand set
                            // to 1 on entry it reads text 228.
                            GameState.font.drawString(GameState.graphics, GameState.getText(227 + lastCommand, 0),
                                    c, d - n - 1, Graphics.BOTTOM | Graphics.HCENTER);
                            GameState.fontImage.setPalette(MapController.resolveString(oldPalette));
                            GameState.drawOffsetY = 0;
                        }
                        if (event == 1) {
                            spawnChild(this, 1, GameState.rewardAmount);
                        }
                        break;
                    case 2:
                        if (event == 0) {
                            setTargetSlot(0);
                        }
                        if (event == 3) {
                            if (chooseAction() == 2) {
                                queueState(1);
                            }
                        }
                        if (event == 4) {
                            updateSwitch();
                        }
                        if (event == 9) {
                            drawSwitch();
                        }
                        if (event == 10) {
                            drawSwitchMarker();
                        }
                        if (event == 11) {
                            drawSwitchOverlay();
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 100:
                switch (branchStatus) {
                    case 0:
                        if (event == 0) {
                            // Lifetime before the pickup starts on its own: 4000 ms plus a random
                            // extra of up to 3000.
                            stats[1] = 4000 + GameState.random(0, 3000);
                        }
                        if (event == 3 && isHeld(sprites[0])) {
                            queueState(1);
                            switch (variant) {
                                // Variant 0 plays the sound only if a gem was already collected
                                // before this pickup.
                                case 0:
                                    if (GameState.gemCollected) {
                                        GameState.playSound(17, false);
                                    }
                                    GameState.gemCollected = true;
                                    break;
                                case 1:
                                    // Variant 1 plays sound 17 on both paths. The low-amount path
                                    // breaks out, and the others fall through into case 2.
                                    if (stats[0] <= 500) {
                                        GameState.playSound(17, false);
                                        break;
                                    }
                                    // falls through
                                case 2:
                                    GameState.playSound(17, false);
                                    break;
                                default:
                                    break;
                            }
                            ViewControl.resetInputState();
                        }
                        if (event == 4) {
                            posX = stats[2];
                            // A simple fall: activeFlag acts as speed and grows by 1 per tick up
                            // to 10. Steps go 1, 2, ... 10, 10, until posY passes stats[3] plus
                            // mode.
                            if (posY <= stats[3] + mode) {
                                if (activeFlag <= 9) {
                                    activeFlag++;
                                }
                                posY += activeFlag;
                            }
                            processVisibleUnits();
                            // Bit 0x800 makes a one-time switch to the looping animation once the
                            // current one finishes. Animation indices come in groups of four per
                            // stats[6]: +1 here, +2 while collecting.
                            if (sprites[0].isFinished() && (flags & 0x800) != 0) {
                                flags &= ~0x800;
                                sprites[0].setAnimation((stats[6] << 2) + 1, -1);
                            }
                            stats[1] -= GameState.frameDelta;
                            if (stats[1] <= 0) {
                                queueState(1);
                            }
                        }
                        if (event == 11) {
                            updateSprite();
                        }
                        return;
                    case 1:
                        if (event == 0) {
                            Camera sprite = sprites[0];
                            pathPoints = GameState.getFrameBounds(sprite, sprite.x, sprite.y);
                            Camera pickup;
                            switch (variant) {
                                case 0:
                                    pickup = GameState.goldPickup;
                                    break;
                                case 1:
                                    pickup = GameState.firstItemPickup;
                                    break;
                                case 2:
                                    pickup = GameState.secondItemPickup;
                                    break;
                                default:
                                    pickup = null;
                                    break;
                            }
                            firstSprite = pickup;
                            firstSprite.setAnimation(-1, 1);
                            // The bounds are read as left, top, right, bottom, so these lines give
                            // the centre of the sprite's current frame. That centre is the start
                            // point of the fly-to animation.
                            phase = (pathPoints[2] + pathPoints[0]) / 2;
                            centerY = (pathPoints[3] + pathPoints[1]) / 2;
                            sprites[0].setAnimation((stats[6] << 2) + 2, -1);
                            int id = -1;
                            switch (variant) {
                                case 0:
                                    id = 22;
                                    break;
                                case 1:
                                    id = 20;
                                    break;
                                case 2:
                                    id = 23;
                                    break;
                                default:
                                    break;
                            }
                            // The fly target comes from columns 2 and 3 of the chosen layout
                            // entry.
                            stats[4] = GameState.layouts[2][id][2];
                            stats[5] = GameState.layouts[2][id][3];
                        }
                        if (event == 4) {
                            // Each tick closes 20% of the remaining gap, with integer division.
                            // For example, a gap of 100 becomes 80, then 64. A gap under 5 gives a
                            // step of 0, so the pickup stops short and the arrival test below uses
                            // a tolerance of 5 rather than exact equality.
                            int v10 = phase - stats[4];
                            int v11 = centerY - stats[5];
                            phase -= v10 * 20 / 100;
                            centerY -= v11 * 20 / 100;
                            processVisibleUnits();
                            // stats[9] makes the arrival step run once, so the counter animation
                            // is not restarted on every tick.
                            if (0 == stats[9]) {
                                int dx = phase - stats[4];
                                int dy = centerY - stats[5];
                                // Arrival needs both axes within 5 pixels, which matches the point
                                // where the 20% easing step rounds to zero. A tighter test could
                                // never be met.
                                if ((dx < 0 ? -dx : dx) < 5 && (dy < 0 ? -dy : dy) < 5) {
                                    stats[9] = 1;
                                    firstSprite.setAnimation(1, 1);
                                    firstSprite.x = stats[4];
                                    firstSprite.y = stats[5];
                                    switch (variant) {
                                        case 0:
                                            secondSprite = GameState.goldCounter;
                                            secondSprite.setAnimation(4, 1);
                                            break;
                                        case 1:
                                            secondSprite = GameState.firstItemCounter;
                                            secondSprite.setAnimation(1, 1);
                                            break;
                                        case 2:
                                            secondSprite = GameState.secondItemCounter;
                                            secondSprite.setAnimation(3, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            if (firstSprite.animation >= 0) {
                                firstSprite.update(GameState.frameDelta);
                                // When no counter sprite is set, the pickup sprite stands in. It
                                // is then advanced twice per tick, and the finish test waits on it
                                // alone.
                                if (secondSprite == null) {
                                    secondSprite = firstSprite;
                                }
                                secondSprite.update(GameState.frameDelta);
                                // The reward is granted, and selected is set, only when both
                                // animations have finished.
                                if (firstSprite.isFinished() && secondSprite.isFinished()) {
                                    ScriptRunner.dispatchEvent(6, stats[7], stats[8], variant);
                                    int amount = stats[0];
                                    switch (variant) {
                                        case 0:
                                            GameState.addResource(3, amount, false);
                                            GameFlow.updateCheckpoint(true);
                                            break;
                                        case 1:
                                            GameState.addResource(0, amount, false);
                                            break;
                                        case 2:
                                            GameState.addResource(2, amount, false);
                                            break;
                                        default:
                                            break;
                                    }
                                    TalentTreeUtil.addFloatingText("+ " + amount, maxValue, 0, phase, centerY, 0,
                                            fallLimit);
                                    selected = true;
                                }
                            }
                        }
                        if (event == 11) {
                            updateSprite();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 101:
                switch (branchStatus) {
                    case 0:
                        if (event == 3) {
                            updateInput();
                            if (false == canAct()) {
                                return;
                            }
                            if (isTapped()) {
                                setVisible(true);
                            }
                        }
                        if (event == 4) {
                            processVisibleUnits();
                            if (GameState.gameMode == 2 && GameState.focusedObject == this) {
                                return;
                            }
                        }
                        if (event == 9) {
                            if (GameState.gameMode == 2) {
                                int var_34 = frame;
                                // The same shared-palette swap and restore as the kind 38 draw.
                                // This kind draws nothing outside game mode 2.
                                int oldPalette = GameState.spriteSets[spriteSetIndex].getPalette();
                                GameState.spriteSets[spriteSetIndex].setPalette(paletteId);
                                GameState.spriteSets[spriteSetIndex].drawFrame(GameState.graphics, var_34,
                                        posX - GameState.cameraX,
                                        posY + GameState.drawOffsetY - GameState.cameraY,
                                        0, 0, 0);
                                GameState.spriteSets[spriteSetIndex].setPalette(oldPalette);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 102:
                switch (branchStatus) {
                    case 0:
                        if (event == 0) {
                            stats[0] = 0;
                        }
                        if (event == 3) {
                            handleWandererInput();
                        }
                        if (event == 4) {
                            if (stats[0] > 0) {
                                stats[0] -= GameState.frameDelta;
                            } else {
                                queueState(1);
                            }
                            processVisibleUnits();
                        }
                        if (event == 9) {
                            drawWanderer();
                        }
                        return;
                    case 1:
                        if (event == 0) {
                            if (shouldStop()) {
                                queueState(3);
                            } else {
                                pickWanderTarget();
                                // The wait doubles on each pass and wraps back to 2000 once it
                                // passes 16000. From 2000 that gives 4000, 8000, 16000, then 2000
                                // again.
                                stats[1] <<= 1;
                                if (stats[1] > 16000) {
                                    stats[1] = 2000;
                                }
                                stats[0] = stats[1];
                            }
                        }
                        if (event == 3) {
                            handleWandererInput();
                        }
                        if (event == 4) {
                            if (stats[0] > 0) {
                                stats[0] -= GameState.frameDelta;
                            }
                            if (shouldStop()) {
                                queueState(3);
                            } else {
                                int var_30 = stats[3];
                                int var_34 = stats[4];
                                int var_2C = stats[5];
                                int var_1C = stats[6];
                                int var_20 = stats[7];
                                int var_24 = stats[8];
                                boolean mcf = false;
                                // Speed varies by plus or minus 5 around 13 on every tick.
                                int speed = 13 + GameState.random(-5, 5);
                                // progress along the current leg, in 8.8 fixed point
                                int progress = var_24 + ((speed * GameState.frameDelta) << 8) / 1000;
                                // The leg counts as finished once progress reaches the leg length
                                // in stats[5]. The modulo below carries the overshoot into the
                                // next leg, so speed does not depend on where a leg ends. The leg
                                // length must be positive.
                                if (progress >= var_2C) {
                                    mcf = true;
                                }
                                progress = progress % var_2C;
                                stats[8] = progress;
                                // At the end of a leg the walker snaps to the world position of
                                // its tile, picks the next target and reloads the start point
                                // before interpolating. Without this, rounding drift would build
                                // up across legs.
                                if (mcf) {
                                    GameState.tileToWorld(result, tileX, tileY);
                                    posX = GameState.resultX;
                                    posY = GameState.resultY;
                                    pickWanderTarget();
                                    var_30 = stats[3];
                                    var_34 = stats[4];
                                }
                                // Linear interpolation in fixed point: start + delta * progress /
                                // length, converted back to whole pixels.
                                posX = GameState.fixedToInt(var_30
                                        + GameState.fixedDiv(GameState.fixedMul(var_1C, progress), var_2C));
                                posY = GameState.fixedToInt(var_34
                                        + GameState.fixedDiv(GameState.fixedMul(var_20, progress), var_2C));
                                // The tile is recomputed from the new pixel position with
                                // tileOffsetX applied, so tileX and tileY always follow posX and
                                // posY.
                                GameState.worldToTile(result, posX + GameState.tileOffsetX, posY);
                                tileX = GameState.resultTileX;
                                tileY = GameState.resultTileY;
                                // A turn is only tried at a leg boundary, once the stats[0] wait
                                // has run out, and then with a 50% chance. Right is tried before
                                // left, and the turn is taken only when findPathDistance reports a
                                // positive distance.
                                if (mcf && stats[0] <= 0 && GameState.random(0, 100) < 50) {
                                    int r_5 = turnRight();
                                    int r_4 = findPathDistance(r_5, 39, 2);
                                    if (r_4 <= 0) {
                                        r_5 = turnLeft();
                                        r_4 = findPathDistance(r_5, 39, 2);
                                    }
                                    if (r_4 > 0) {
                                        stats[2] = r_5;
                                        queueState(2);
                                    }
                                }
                            }
                            processVisibleUnits();
                        }
                        if (event == 9) {
                            drawWanderer();
                        }
                        return;
                    case 2:
                        if (event == 0) {
                            int movingDirection = GameState.random(0, 3);
                            // Turn animations come in strides of 4 per variant. For example,
                            // direction 1 with a random pick of 2 gives 1 + 4 + 8 = 13.
                            int direction = stats[2] + 4 + (movingDirection << 2);
                            sprites[1].setAnimation(direction, 1);
                            stats[0] = 2000;
                        }
                        if (event == 3) {
                            handleWandererInput();
                        }
                        if (event == 4) {
                            if (stats[0] > 0) {
                                stats[0] -= GameState.frameDelta;
                            } else if (sprites[1].isFinished()) {
                                queueState(1);
                            }
                            processVisibleUnits();
                        }
                        if (event == 9) {
                            drawWanderer();
                        }
                        return;
                    case 3:
                        if (event == 0) {
                            selected = true;
                            int direction = stats[2] + 8;
                            sprites[1].setAnimation(direction, 1);
                            stats[0] = 5000;
                        }
                        if (event == 3) {
                            handleWandererInput();
                        }
                        if (event == 4) {
                            if (stats[0] > 0) {
                                stats[0] -= GameState.frameDelta;
                            } else {
                                updateFade();
                                if (sprites[1].isFinished()) {
                                    queueState(1);
                                }
                            }
                            processVisibleUnits();
                        }
                        if (event == 9) {
                            drawWanderer();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 103:
                switch (branchStatus) {
                    case 0:
                        if (event == 0) {
                            sprites[1].setAnimation(0, -1);
                            stats[6] = 0;
                        }
                        // Once everything is checked, a closed chest takes the input so it is not
                        // passed on.
                        if (event == 3 && allChecked()) {
                            ViewControl.resetInputState();
                        }
                        if (event == 4) {
                            processVisibleUnits();
                        }
                        if (event == 9) {
                            drawChest();
                        }
                        return;
                    case 1:
                        if (event == 0) {
                            sprites[1].setAnimation(1, -1);
                            // The closed time is the base from chestConfig[5] plus or minus
                            // chestConfig[6].
                            stats[2] = GameState.chestConfig[5]
                                    + GameState.random(-GameState.chestConfig[6], GameState.chestConfig[6]);
                            stats[6] = 0;
                        }
                        if (event == 4) {
                            processVisibleUnits();
                            stats[2] -= GameState.frameDelta;
                            if (stats[2] <= 0) {
                                queueState(2);
                            }
                        }
                        if (event == 9) {
                            drawChest();
                        }
                        return;
                    case 2:
                        if (event == 0) {
                            sprites[1].setAnimation(2, 1);
                            stats[2] = GameState.chestConfig[7]
                                    + GameState.random(-GameState.chestConfig[8], GameState.chestConfig[8]);
                            stats[3] = 0;
                            stats[6] = 1;
                        }
                        // Opening a chest only counts in game mode 2.
                        if (event == 3 && allChecked() && GameState.gameMode == 2) {
                            ViewControl.resetInputState();
                            // stats[0] equal to 1 marks a bonus chest, where stats[1] picks points
                            // (0) or life. Any other chest wins only when stats[1] matches
                            // winningChest. Otherwise it goes to the failure branch 5.
                            if (stats[0] == 1) {
                                if (stats[1] == 0) {
                                    GameState.bonusPoints += GameState.chestConfig[2];
                                    TalentTreeUtil.addFloatingText(GameState.pointsBonusText, 1000, 0, posX, posY - 12,
                                            0, -60);
                                } else {
                                    // Life bonus raises both the current and the maximum life by
                                    // the same amount, so the current value never goes above the
                                    // maximum.
                                    GameState.bonusLife += GameState.chestConfig[1];
                                    GameState.bonusMaxLife += GameState.chestConfig[1];
                                    GameState.bonusFlashTimer = 2000;
                                    TalentTreeUtil.addFloatingText(GameState.lifeBonusText, 1000, 0, posX, posY - 12,
                                            0, -60);
                                }
                                if (stats[1] == 0) {
                                    setStance(1);
                                } else {
                                    setStance(2);
                                }
                                queueState(4);
                            } else if (stats[1] == GameState.winningChest) {
                                queueState(4);
                                GameState.chestsFound++;
                                GameFrame.recordProgress(1, 0);
                                MapController.setCounter(3);
                                TalentTreeUtil.addFloatingText(GameState.getText(135, 0), 1000, 0, posX, posY - 12, 0,
                                        -60);
                                setStance(0);
                            } else {
                                queueState(5);
                            }
                        }
                        if (event == 4) {
                            processVisibleUnits();
                            stats[2] -= GameState.frameDelta;
                            if (stats[2] <= 0) {
                                queueState(3);
                            }
                            stats[3] += GameState.frameDelta;
                            // Over the first 250 ms the chest offset rises from -50 to 0. For
                            // example, at 100 ms it is -(50 - 20) = -30.
                            if (stats[3] >= 250) {
                                stats[4] = 0;
                            } else {
                                stats[4] = -(50 - stats[3] * 50 / 250);
                            }
                        }
                        if (event == 9) {
                            drawChest();
                        }
                        return;
                    case 3:
                        if (event == 0) {
                            sprites[1].setAnimation(4, 1);
                            stats[3] = 0;
                        }
                        if (event == 4) {
                            processVisibleUnits();
                            stats[3] += GameState.frameDelta;
                            // This is the reverse of the opening lift: 0 at entry, -50 after 250
                            // ms, and -20 at 100 ms.
                            if (stats[3] >= 250) {
                                stats[4] = -50;
                            } else {
                                stats[4] = -(stats[3] * 50 / 250);
                            }
                            if (sprites[1].isFinished()) {
                                queueState(0);
                            }
                        }
                        if (event == 9) {
                            drawChest();
                        }
                        return;
                    case 4:
                        if (event == 0) {
                            stats[2] = 1000;
                            if (stats[0] == 1) {
                                stats[3] = 0;
                            }
                            stats[6] = 1;
                            stats[4] = 0;
                            GameState.playSound(17, false);
                        }
                        if (event == 4) {
                            processVisibleUnits();
                            // blink while the timer runs down
                            if (stats[2] % 300 >= 200) {
                                stats[6] = 1;
                            } else {
                                stats[6] = 0;
                            }
                            stats[2] -= GameState.frameDelta;
                            if (stats[2] <= 0) {
                                stats[6] = 0;
                                queueState(3);
                            }
                        }
                        if (event == 9) {
                            drawChest();
                        }
                        return;
                    case 5:
                        if (event == 0) {
                            stats[2] = 1000;
                            stats[6] = 1;
                            stats[4] = 0;
                            GameState.playSound(15, false);
                        }
                        if (event == 4) {
                            processVisibleUnits();
                            stats[2] -= GameState.frameDelta;
                            if (stats[2] <= 0) {
                                queueState(3);
                                stats[6] = 1;
                            }
                        }
                        if (event == 9) {
                            drawChest();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 104:
                // Kind 104 is handled entirely by handleEvent2.
                handleEvent2(event);
                return;
            default:
                break;
        }
    }
}
