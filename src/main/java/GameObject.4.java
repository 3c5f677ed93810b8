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

    public int width = 1;
    private int height = 1;

    private ScrollPane[] sprites = null;

    private int[] counts = null;

    private int[] costValues = null;

    private int spriteIndex;
    private int frame;

    private int moveCounter;

    public int result;

    int[] stats;

    private static int[] animCounters = new int[20];

    private static int baseX;
    private static int baseY;

    private static int counterB;
    private static int counterC;

    private int pendingDamage;
    private boolean selected2 = false;

    private int[] pathPoints = new int[4];

    private boolean active = true;

    private static int[] batchBounds = new int[4];
    private static int[] pathBuffer = new int[30];
    private static int[] counters = new int[30];
    private static int[] costQueue = new int[30];

    private static int[] bounds = new int[4];

    private int paletteIndex = -1;
    public static GameObject[] instances;

    private static GameObject[][] instancesByType = new GameObject[3][];

    private static GameObject activeUnit = null;

    private GameObject nextActive = null;

    private GameObject next = null;

    public static int[][] baseTable;
    public static int[][] unitTable;
    private static int frameLimit = 1500;
    private ScrollPane auxSprite = null;
    private ScrollPane auxSprite2 = null;

    public static int[][] attackTable;
    public static int[][] costTable;
    public int state2 = 0;
    private int state;
    private int maxHp;
    private int hp;
    private Animator animator;
    private int barDrawX;
    private int effectTimer = -1;
    private int barWorldX;
    private int barY;
    static GameObject current = null;
    static int lastSelection = -1;
    static int pendingSelection = -1;
    private static boolean paused = false;

    private static int scratchA;
    private static int scratchB;
    private static int scratchC;
    private static int frameCounter2;

    private int getPreviousCost() {
        int a = getTotal();
        int v = 0;
        // A total of 0 or less yields 0. Otherwise the column is 12 + total - 1, e.g. total 3
        // reads column 14.
        if (a > 0) {
            v = unitTable[variant][12 + a - 1];
        }
        return v;
    }

    public final boolean canAttack() {
        // Checks run in a fixed order and the first failure decides Game.lastError: 4 wrong kind,
        // 1 stats[0] below 2, 2 stats[8] not negative, 3 stats[1] at or over the cap in unitTable
        // column 7. 0 means allowed.
        if (kind != 39) {
            Game.lastError = 4;
            return false;
        } else if (stats[0] < 2) {
            Game.lastError = 1;
            return false;
        } else if (stats[8] >= 0) {
            Game.lastError = 2;
            return false;
        } else {
            if (stats[1] >= unitTable[variant][7]) {
                Game.lastError = 3;
                return false;
            } else {
                Game.lastError = 0;
                return true;
            }
        }
    }

    public final boolean isSelectable() {
        if (kind != 39) {
            return false;
        }
        // Selectable when stats[8] is positive, or when it is exactly zero and stats[9] is not
        // negative.
        if (stats[8] > 0 || (stats[8] == 0 && stats[9] >= 0)) {
            return true;
        }
        return false;
    }

    public final void init() {
        initState();
    }

    private void initState() {
        initFromType(1, 500);
        state = 1;
        resetSpeed();
        queueState(1);
    }

    static GameObject findFreeUnit(int b, int c, int d, int bb) {
        GameObject o;
        // Takes only the first match. It is rejected when it is the selected object with flag
        // 0x200 set, when stats[0] exceeds 1, or when stats[1] exceeds the cap in unitTable column
        // 7.
        if ((o = findFirst(39, b, bb, -1)) != null && (Game.selectedObject != o || 0 == ((Game.selectedObject.flags & 0x200) != 0 ? 1 : 0)) && 2 - o.stats[0] >= 1 && unitTable[o.variant][7] - o.stats[1] >= 0) {
            return o;
        }
        return null;
    }

    static GameObject findAvailableUnit(int b, int c) {
        GameObject o;
        if ((o = findFirst(39, b, c, -1)) != null && o.canAttack()) {
            return o;
        }
        return null;
    }

    static boolean hasReadyUnit(int b, int c) {
        GameObject o;
        if ((o = findFirst(39, b, 0, -1)) != null && o.stats[0] >= 2) {
            return true;
        }
        return false;
    }

    static boolean activateUnit(int i, int b, int c) {
        GameObject o;
        if ((o = findFirst(39, i, c, -1)) != null) {
            int v = (b);
            GameObject o1 = o;
            o.state = v;
            o1.queueState(0);
            o1.resetAction();
            return true;
        }
        return false;
    }

    public final int getTotal() {
        return stats[0] + stats[1];
    }

    static GameObject findStrongest(int b, int i) {
        GameObject o = null;
        int h = -1;
        for (GameObject t = findFirst(39, b, 0, -1); t != null; t = findFirstMatch(39, b, 0, -1)) {
            // The comparison is strict, so on equal totals the earlier unit wins. Starting at -1
            // lets a zero total qualify, and null comes back only when nothing is found.
            if (t.getTotal() > h) {
                o = t;
                h = t.getTotal();
            }
        }
        return o;
    }

    static int sumTotals(int b, int i) {
        int h = 0;
        for (GameObject t = findFirst(39, b, 0, -1); t != null; t = findFirstMatch(39, b, 0, -1)) {
            h += t.getTotal();
        }
        return h;
    }

    final void toggleModeUp() {
        int bb = 0;
        // Steps stats[3] 0 to 1 to 2; a value of 2 or above stays as it is. The table values are
        // refreshed even when the mode did not change.
        if ((bb = stats[3]) == 1) {
            stats[3] = 2;
        } else if (bb == 0) {
            stats[3] = 1;
        }
        stats[14] = unitTable[variant][36];
        stats[15] = unitTable[variant][37];
        stats[16] = unitTable[variant][38];
    }

    private void toggleModeDown() {
        int bb = 0;
        if ((bb = stats[3]) == 1) {
            stats[3] = 0;
        } else if (bb == 2) {
            stats[3] = 1;
        }
        stats[14] = unitTable[variant][36];
        stats[15] = unitTable[variant][37];
        stats[16] = unitTable[variant][38];
    }

    public final void clearFlag() {
        // clears the bit belonging to the current slot
        stats[12] &= ~(1 << (stats[2] + 1));
        addReserve(-1);
        ScriptRunner.dispatchEvent(25, variant, -1, -1);
    }

    private void handleInput(boolean b) {
        if (paused) {
            // While paused, only a press with no blocking script clears the pause, and nothing
            // else happens.
            if (!ScriptRunner.hasBlockingScript() && b) {
                clearPause();
                return;
            }
        } else if (!b || stats[8] != 0 && (state == 1 || state == 3)) {
            startAction(stats[3]);
        }
    }

    static boolean allIdleExcept(int stat3) {
        for (int i = 0; i < instances.length; i++) {
            // Returns true when every kind-39 object in the current area has stats[3] equal to
            // stat3, and also when there are none.
            if (instances[i] != null && instances[i].kind == 39 && instances[i].result == Game.currentArea && instances[i].stats[3] != stat3) {
                return false;
            }
        }
        return true;
    }

    static boolean anyAttacking(int b) {
        for (int i = 0; i < instances.length; i++) {
            // True as soon as one kind-39 object in the current area has stats[3] equal to 4.
            if (instances[i] != null && instances[i].kind == 39 && instances[i].result == Game.currentArea && instances[i].stats[3] == 4) {
                return true;
            }
        }
        return false;
    }

    private void spawn(boolean putCloudEffect) {
        setState(0);
        width = unitTable[variant][21];
        height = unitTable[variant][22];
        // Width and height must be set before searching for a free spot. toTileCoords fills
        // Game.tileResultX/Y, which setTile reads right after, so these three calls keep this
        // order.
        result = findFreeSpot(posX, posY, width, height);
        Game.toTileCoords(result, posX, posY);
        setTile(result, Game.tileResultX, Game.tileResultY);
        spriteIndex = 36;
        allocParts(33);
        refreshSlots();
        insertSorted(this);
        // With putCloudEffect set, the object keeps its existing state and skips flag 8192.
        if (putCloudEffect) {
            setActionIcon(stats[5]);
            return;
        }
        flags |= 8192;
        setActionIcon(-1);
        // A non-zero spot result puts the object into state 11 instead of its normal starting
        // state.
        if (result != 0) {
            state = 11;
        } else {
            state = 3;
        }
        resetSpeed();
    }

    private void updateSprite() {
        if (sprites[0] == null) {
            return;
        }
        if (state2 == 0) {
            if (stats[1] > 0 || stats[1] % 500 <= 300) {
                sprites[0].screenX = posX - Game.cameraX;
                sprites[0].screenY = posY - Game.cameraY;
                sprites[0].update();
            }
        } else {
            sprites[0].screenX = phase;
            sprites[0].screenY = centerY;
            sprites[0].update();
        }
    }

    private void drawSprite2() {
        int g = Game.spriteSets[spriteIndex].getPalette();
        // The sprite set is shared, so its palette is swapped only for this draw and then put
        // back.
        Game.spriteSets[spriteIndex].setPalette(paletteIndex);
        Game.spriteSets[spriteIndex].drawFrame(Game.graphics, frame, posX - Game.cameraX, posY + Game.drawOffsetY - Game.cameraY, 0, 0, 0);
        Game.spriteSets[spriteIndex].setPalette(g);
    }

    private void renderSprite() {
        ScrollPane.queueFrame(0, Game.spriteSets[spriteIndex], frame, posX, posY, 0);
    }

    private void handleIdleTap(boolean putCloudEffect) {
        if (paused) {
            if (!ScriptRunner.hasBlockingScript()) {
                if (putCloudEffect) {
                    clearPause();
                }
            }
        } else {
            startAction(0);
        }
        ViewControl.resetInputState();
    }

    public final void markForRemoval() {
        if ((flags & (1 << 9)) != 0 || stats[5] >= 0) {
            // A value of 3 in attackTable column 1 uses set 33 frame 3; other values select set 32
            // + value at frame 1.
            if (attackTable[variant][1] == 3) {
                spriteIndex = 33;
                frame = 3;
            } else {
                spriteIndex = 32 + attackTable[variant][1];
                frame = 1;
            }
        }
        SpriteUtil.measureFrame(Game.spriteSets[spriteIndex], frame, animCounters, 0, 0, 0, true);
        // stats[0] and stats[1] are overwritten with the measured frame values, replacing whatever
        // they held.
        stats[0] = animCounters[0];
        stats[1] = animCounters[1];
        accumulateBounds();
    }

    private void updateSprites() {
        if (sprites[0] != null) {
            sprites[0].screenX = posX + stats[0] - Game.cameraX;
            sprites[0].screenY = posY + stats[1] - Game.cameraY;
        }
        if (state2 == 1) {
            drawHealthBar();
            return;
        }
        if (stats[2] != -1) {
            sprites[0].update();
        }
    }

    private void setDirection(int d) {
        if (d != -1) {
            // The sprite part is created lazily on the first real direction. -1 only records "no
            // animation" in stats[2].
            if (sprites[0] == null) {
                setPart(0, 7, true, 0);
            }
            sprites[0].setAnimation(d, -1);
        }
        stats[2] = d;
    }

    public static boolean isNotTypeOne(int n) {
        if (n != 1) {
            return true;
        }
        return false;
    }

    public static boolean isTypeOne(int n) {
        if (false == isNotTypeOne(n)) {
            return true;
        }
        return false;
    }

    public static boolean isNotTypeOneValue(int n) {
        return isNotTypeOne(n);
    }

    public final boolean isTypeOneSelf() {
        if (false == isNotTypeOne(this.variant)) {
            return true;
        }
        return false;
    }

    public final boolean isNotTypeOneSelf() {
        return isNotTypeOne(this.variant);
    }

    private int getCostTier() {
        return attackTable[variant][8] / 5000;
    }

    private int getMaxLevel() {
        return attackTable[variant][12];
    }

    public final void reset() {
        resetState();
    }

    private void resetState() {
        setDirection(-1);
        initFromType(1, 500);
        queueState(1);
    }

    private void spawnUnit(boolean putCloudEffect) {
        setState(1);
        width = attackTable[variant][2];
        height = attackTable[variant][3];
        spriteIndex = -1;
        frame = 0;
        // Picks and measures the sprite before the free-spot search uses width and height.
        markForRemoval();
        result = findFreeSpot(posX, posY, width, height);
        Game.toTileCoords(result, posX, posY);
        setTile(result, Game.tileResultX, Game.tileResultY);
        allocParts(1);
        insertSorted(this);
        if (putCloudEffect) {
            setDirection(stats[2]);
            return;
        }
        flags |= 8192;
        if (result != 0) {
            state = 11;
        } else if (stats[5] < 0) {
            setDirection(10);
            state = 7;
        } else {
            setDirection(-1);
            if (isNotTypeOne(variant)) {
                stats[3] = attackTable[variant][8];
                state = 3;
            } else {
                state = 0;
            }
        }
    }

    private void updateSpriteOnly() {
        int g = Game.spriteSets[spriteIndex].getPalette();
        Game.spriteSets[spriteIndex].setPalette(paletteIndex);
        Game.spriteSets[spriteIndex].drawFrame(Game.graphics, frame, posX - Game.cameraX, posY + Game.drawOffsetY - Game.cameraY, 0, 0, 0);
        Game.spriteSets[spriteIndex].setPalette(g);

        int a;
        if (stats[4] >= (a = costTable[variant][9])) {
            int overlayFrame;
            if (stats[5] < 2) {
                overlayFrame = stats[5];
            } else {
                // Values 0 and 1 of stats[5] are frames directly. From 2 on, the frame is 2 + 2 *
                // costTable column 4, e.g. 3 gives frame 8.
                overlayFrame = 2 + (costTable[variant][4] << 1);
            }

            Game.spriteSets[41].drawFrame(Game.graphics, overlayFrame, posX - Game.cameraX, posY + Game.drawOffsetY - Game.cameraY, 0, 0, 0);
        }
    }

    private void drawUnitAndHud() {
        ScrollPane.queueFrame(0, Game.spriteSets[spriteIndex], frame, posX, posY, 0);
        Animator overlay = Game.spriteSets[41];
        if (stats[5] < 2) {
            return;
        } else {
            ScrollPane.queueFrame(0, overlay, 2 + (costTable[variant][4] << 1), posX, posY, 0);
        }
    }

    private void updateRoute() {
        if (sprites[0].animation != -1) {
            sprites[0].screenX = posX - Game.cameraX;
            sprites[0].screenY = posY - Game.cameraY;
            sprites[0].update();
        }
    }

    public final void setPosition2() {
        int a = costTable[variant][9];
        // The frame follows stats[4] until it reaches the limit in costTable column 9, or flag bit
        // 9 is set; after that it stays at the limit. E.g. limit 4 and stats[4] 2 gives frame 2.
        if ((flags & (1 << 9)) == 0 && stats[4] < a) {
            frame = stats[4];
        } else {
            frame = a;
        }
        SpriteUtil.measureFrame(Game.spriteSets[spriteIndex], frame, animCounters, 0, 0, 0, true);
        stats[0] = animCounters[0];
        stats[1] = animCounters[1];
    }

    private void updateSecondarySprite() {
        if (state2 == 1) {
            drawHealthBar();
            return;
        }
        if (stats[2] != -1) {
            sprites[1].update();
        }
    }

    private void setSecondaryDirection(int d) {
        if (d != -1) {
            if (sprites[1] == null) {
                setPart(1, 7, true, 0);
            }
            sprites[1].setAnimation(d, -1);
        }
        stats[2] = d;
    }

    private void setCooldown(int n) {
        stats[5] = n;
        accumulateBounds();
    }

    public final void resetCooldown() {
        setSecondaryDirection(-1);
        initFromType(9, 1500);
        setCooldown(costTable[variant][10]);
        queueState(1);
    }

    static boolean activateUnitAt(int b, int c, int d) {
        GameObject o;
        if ((o = findFirst(41, b, d, -1)) != null) {
            int v = (c);
            GameObject o1 = o;
            o.state = v;
            o1.queueState(0);
            // The animation follows the state as it stands after queueState.
            if (o1.state == 4) {
                o1.setSecondaryDirection(1);
            } else if (o1.state == 6) {
                o1.setSecondaryDirection(11);
            } else {
                o1.setSecondaryDirection(-1);
            }
            return true;
        }
        return false;
    }

    private void moveDirectly(boolean plus) {
        if (paused) {
            if (!ScriptRunner.hasBlockingScript()) {
                if (plus) {
                    clearPause();
                }
            }
        } else {
            startAction(0);
        }
        ViewControl.resetInputState();
    }

    private void spawnAt(boolean putCloudEffect) {
        setState(1);
        width = costTable[variant][1];
        height = costTable[variant][2];
        spriteIndex = 31;
        setPosition2();
        result = findFreeSpot(posX, posY, width, height);
        Game.toTileCoords(result, posX, posY);
        setTile(result, Game.tileResultX, Game.tileResultY);
        allocParts(2);
        setPart(0, 28, true, 0);
        insertSorted(this);
        if (putCloudEffect) {
            setSecondaryDirection(stats[2]);
            return;
        }
        flags |= 8192;
        setSecondaryDirection(-1);
        if (result != 0) {
            state = 11;
        } else {
            int l = costTable[variant][9];
            int bo = costTable[variant][10];
            // Below the limit, the object goes to state 8 with animation 11. At the limit with
            // enough stats[5] it is state 4 with animation 1. Otherwise it is state 3, waiting
            // with the count from column 11.
            if (stats[4] >= l) {
                if (stats[5] >= bo) {
                    setSecondaryDirection(1);
                    state = 4;
                    stats[3] = 0;
                } else {
                    setSecondaryDirection(-1);
                    state = 3;
                    stats[3] = costTable[variant][11];
                }
            } else {
                setSecondaryDirection(11);
                state = 8;
            }
        }
    }

    private void updateSecondarySprite2() {
        ScrollPane sprite = sprites[1];
        sprite.screenX = posX - Game.cameraX;
        sprite.screenY = posY + Game.drawOffsetY - Game.cameraY;
        sprite.update();
        ScrollPane shown = sprites[1];
        // With no animation running, pathPoints keeps the last box.
        if (shown.animation >= 0) {
            int[] box = Game.getSpriteBounds(shown, shown.screenX, shown.screenY);
            pathPoints[0] = box[0];
            pathPoints[1] = box[1];
            pathPoints[2] = box[2];
            pathPoints[3] = box[3];
        }
    }

    private void onVisitorClick() {
        int f;
        if ((f = chooseAction()) == 2) {
            Game.log(" VISITOR CLICKED!!!!! OPEN QUEST ");
            ScriptRunner.setPendingEvent(stats[9]);
            ViewControl.resetInputState();
        }
    }

    private boolean noneAccessible() {
        // True only when all four neighbouring tiles are unwalkable.
        if (false == canMoveTo(0) && false == canMoveTo(1)) {
            if (false == canMoveTo(2) && false == canMoveTo(3)) {
                return true;
            }
        }
        return false;
    }

    private void chooseDirection() {
        // pick a new heading only when going straight on is blocked or a side turn is open
        if (!canMoveTo(stats[2]) || canMoveTo(turnLeft()) || canMoveTo(turnRight())) {
            // Roll 0 keeps the heading unless it is blocked, then tries back, right, left in that
            // order. Roll 1 prefers right, then left, then back. Roll 2 prefers left, then right,
            // then back.
            int roll = Math.abs(Game.random.nextInt()) % 3;
            if (roll == 0) {
                if (!canMoveTo(stats[2])) {
                    if (false == canMoveTo(turnBack())) {
                        if (canMoveTo(turnRight())) {
                            stats[2] = turnRight();
                        } else {
                            stats[2] = turnLeft();
                        }
                    } else {
                        stats[2] = turnBack();
                    }
                }
            } else if (roll == 1) {
                if (canMoveTo(turnRight())) {
                    stats[2] = turnRight();
                } else if (canMoveTo(turnLeft())) {
                    stats[2] = turnLeft();
                } else {
                    stats[2] = turnBack();
                }
            } else if (canMoveTo(turnLeft())) {
                stats[2] = turnLeft();
            } else if (canMoveTo(turnRight())) {
                stats[2] = turnRight();
            } else {
                stats[2] = turnBack();
            }
        }

        int dir = stats[2];
        // position and speed in 8.8 fixed point
        stats[3] = posX << 8;
        stats[4] = posY << 8;
        stats[6] = 4096;
        // Velocities use the same 8.8 format: 4096 is 16 pixels and 2048 is 8 pixels per step, so
        // x always moves twice as fast as y. The signs give heading 0 (-x,-y), 1 (+x,-y), 2
        // (+x,+y), 3 (-x,+y).
        stats[7] = 2048;
        if (dir == 0 || dir == 3) {
            stats[6] = -stats[6];
        }
        if (dir == 0 || dir == 1) {
            stats[7] = -stats[7];
        }
        stats[5] = Game.randomBelow(320 << 8);
        sprites[1].setAnimation(dir, -1);
    }

    private boolean canMoveTo(int dir) {
        int a = this.tileX;
        int b = this.tileY;
        // Headings: 0 is y-1, 1 is x+1, 2 is y+1, 3 is x-1. Any other value tests the unit's own
        // tile.
        switch (dir) {
            case 0:
                b--;
                break;
            case 1:
                a++;
                break;
            case 2:
                b++;
                break;
            case 3:
                a--;
                break;
        }
        boolean dd = ScriptRunner.isWalkable(a, b);
        return dd;
    }

    private int findPathDistance(int dir, int a, int b) {
        // Looks only one and two tiles ahead. Returns that distance for the first tile holding 39,
        // and -1 when a step leaves the map or neither tile matches.
        for (int j = 1; j <= 2; j++) {
            int s = j;
            int d = dir;
            int x = this.tileX;
            int y = this.tileY;
            switch (d) {
                case 0:
                    y -= s;
                    break;
                case 1:
                    x += s;
                    break;
                case 2:
                    y += s;
                    break;
                case 3:
                    x -= s;
                    break;
            }
            // The map is stored row by row, with the current area's row width taken from
            // areaSizes[currentArea][1].
            byte m = MapUtil.inBounds(x, y) ? Game.tileMap[x + Game.areaSizes[Game.currentArea][1] * y] : -1;
            if (m == 39) {
                return j;
            } else if (m == -1) {
                return -1;
            }
        }
        return -1;
    }

    private int turnBack() {
        // Headings run 0..3 clockwise, so adding 2 reverses: 1 becomes 3 and 2 becomes 0.
        return (stats[2] + 2) % 4;
    }

    private int turnRight() {
        return (stats[2] + 1) % 4;
    }

    private int turnLeft() {
        // Heading 0 wraps to 3 explicitly, so the result stays in 0..3 and never goes negative.
        return stats[2] > 0 ? stats[2] - 1 : 3;
    }
}
