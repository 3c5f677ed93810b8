final class GameObject {
    public int kind;
    public byte variant;
    private int offset;
    public int flags;
    public int cellX;
    public int cellY;
    public int posX;
    public int posY;
    private byte subIndex;
    private byte subVariant;
    private int baseX;
    private int baseY;
    /**
     * Both bounds start at 1. Kind 100 sets them to 0.
     */
    public int boundsY2 = 1;
    private int boundsX2 = 1;
    /**
     * These arrays start null and stay so until a setup call fills them.
     */
    private Part[] root2 = null;
    private int[] partFrames = null;
    private boolean[] partFlags = null;
    private int[] neighbors = null;
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    private int stateE;
    private int stateF;
    private int stateG;
    public int selected;
    int[] partIds;
    private static int[] edgeCost = new int[20];
    private static int damage;
    private static int armor;
    private static int hp;
    private static int playerIndex;
    private int cooldown;
    private boolean ownerFlag = false;
    private int patternFlag = 2;
    private int[] targets = new int[4];
    private boolean passable = true;
    private static int oppositeDir;
    private static int nextDirection;
    private static int[] rangeB = new int[4];
    private static int[] multGridA = new int[30];
    private static int[] rangeC = new int[30];
    private static int[] pathField = new int[30];
    private static int[] pathCosts = new int[30];
    private static int[] rangeD = new int[4];
    private static int[] rangeE = new int[4];
    private int facing = -1;
    private static int[] baseValues = {200, 20, 30, 30};
    public static GameObject[] selectableUnits;
    private static GameObject[][] unitGroups = new GameObject[3][];
    private static int groupIndex = -1;
    private static int groupCount;
    private static GameObject firstUnit = null;
    private static GameObject lastUnit = null;
    private int listIndex = -1;
    private GameObject prevUnit = null;
    private GameObject nextUnit = null;
    private static int[] teamCounts = new int[4];
    public static int[][] vocationData;
    public static int[][] unitStats;
    /**
     * Only the middle row has steps, ascending 0, 100, 300, 800. The other rows hold just 0.
     */
    private static int[][] levelThresholds = {{0}, {0, 100, 300, 800}, {0}};
    private static int lowerLimit = -60;
    private static int upperLimit = 1500;
    private Part headPart = null;
    private Part armorPart = null;
    public static int[][] enemyData;
    public static int[][] fallLimit;
    private int enemyPart;
    public static int[][] waves;
    private int targetID = -1;
    public int controlHi = 0;
    private int targetCountdown = -1;
    private boolean attacking = false;
    private boolean beingAttacked = false;
    private boolean active = true;
    private int controlLo;
    private static Part sharedPart;
    private int speedFactor = 2;
    private static int baseSpeed;
    /**
     * Static, so one buffer serves every object, and a call that fills it overwrites what an
     * earlier call left there.
     */
    static int[] scratchPoint = new int[2];
    private static int[] scratchRect = new int[4];
    private int[] grid;
    private int frenzy = -1;
    private int frenzyEnd;
    private int priority;
    private AnimationPlayer anim;
    private int color;
    private int baseColor = -1;
    private int soundCountdown;
    private int hitTimer;
    static GameObject playerObject = null;
    static GameObject focusObject = null;
    static GameObject wanted = null;
    static int billboardX = -1;
    static int billboardY = -1;
    private static boolean zeroMotion = false;
    static int requestedAction;
    static int actionTarget;
    private static int actionList;
    private static int actionIndex;
    private static int actionCount;
    static int level;
    private static boolean actionPending = false;
    private static int actionTimer;
    static boolean billboardVisible = false;
    /**
     * kindLayers, kindCodes, kindSprites and animFrames each hold seven entries read by the same
     * index. Entry 5 pairs layer -1 with an empty frame list, so keep all four aligned when adding
     * a kind.
     */
    private static int[] kindLayers = {2, 1, 2, 1, 2, -1, 2};
    private static int[] kindCodes = {48, 49, 50, 51, 52, 53, 54};
    static final int[] kindSprites = {11, 15, 14, 16, 17, 49, 54};
    /**
     * There are 13 slots, null at 0, 2, 3, 5 and 8. Every filled slot has 11 values and differs
     * from the others only at positions 7, 9 and 10. Slot 11 equals slot 1.
     */
    private static int[][] spawnTemplates = {null, {23, 33, 34, 0, 0, 0, 9, 0, 0, 82, 1}, null, null,
            {23, 33, 34, 0, 0, 0, 9, 2, 0, 88, 1}, null, {23, 33, 34, 0, 0, 0, 9, 14, 0, 83, 1},
            {23, 33, 34, 0, 0, 0, 9, 0, 0, 84, 2}, null, {23, 33, 34, 0, 0, 0, 9, 6, 0, 90, 1},
            {23, 33, 34, 0, 0, 0, 9, 17, 0, 91, 1}, {23, 33, 34, 0, 0, 0, 9, 0, 0, 82, 1},
            {23, 33, 34, 0, 0, 0, 9, 40, 0, 92, 1}};
    /**
     * The first entry holds eight triples; every other entry holds pairs, except entry 5, which is
     * empty.
     */
    private static int[][][] animFrames = {{{0, 8, 2}, {0, 8, 2}, {0, 8, 2}, {0, 8, 4}, {0, 8, 4}, {0, 8, 4}, {0, 8, 2},
            {0, 8, 2}}, {{0, 8}}, {{0, 11}, {0, 4}, {0, 9}, {0, 12}, {0, -1}}, {{0, 8}}, {{0, 8}}, {new int[0]},
            {{0, 8}}};

    /**
     * Leaves every field at its declared default, with partIds null.
     */
    GameObject() {}

    private GameObject(int kind, int variant, int offset, int flags, int posX, int posY) {
        // Runs before any field is set, so every assignment below takes effect over whatever it
        // leaves behind.
        clear(false);
        switch (kind) {
            case 38:
                {
                    int posY2 = posY;
                    int posX2 = posX;
                    int flags2 = flags;
                    int offset2 = offset;
                    int variant2 = variant;
                    int kind2 = kind;
                    GameObject gameObject = this;
                    this.variant = (byte) variant2;
                    gameObject.partIds = new int[2];
                    gameObject.kind = kind2;
                    gameObject.offset = offset2;
                    gameObject.flags = flags2;
                    gameObject.posX = posX2;
                    gameObject.posY = posY2;
                    gameObject.initFromType(false);
                    return;
                }
            case 39:
                {
                    int posY6 = posY;
                    int posX6 = posX;
                    int flags4 = flags;
                    int offset6 = offset;
                    int variant6 = variant;
                    int kind4 = kind;
                    GameObject gameObject5 = this;
                    // Variant must be stored before partIds is filled, because the unitStats
                    // lookups index by this byte field. Values outside 0..127 wrap on the cast.
                    this.variant = (byte) variant6;
                    // This kind always sizes partIds at 86. Only indexes up to 19 are set here;
                    // the rest start at 0.
                    gameObject5.partIds = new int[86];
                    gameObject5.partIds[0] = 1;
                    gameObject5.partIds[1] = 0;
                    // partIds[2] takes column 7 and entries 14..16 take columns 36..38 of the
                    // variant's row, so each unitStats row needs at least 39 columns.
                    gameObject5.partIds[2] = unitStats[gameObject5.variant][7];
                    gameObject5.partIds[8] = -1;
                    gameObject5.partIds[9] = 0;
                    gameObject5.partIds[10] = -1;
                    gameObject5.partIds[11] = -1;
                    gameObject5.partIds[5] = -1;
                    // partIds[4] starts equal to partIds[3], both 1.
                    gameObject5.partIds[3] = 1;
                    gameObject5.partIds[4] = gameObject5.partIds[3];
                    gameObject5.partIds[12] = 0;
                    gameObject5.partIds[13] = 0;
                    gameObject5.partIds[14] = unitStats[gameObject5.variant][36];
                    gameObject5.partIds[15] = unitStats[gameObject5.variant][37];
                    gameObject5.partIds[16] = unitStats[gameObject5.variant][38];
                    // Drawn per object, so two objects of the same variant can differ in
                    // partIds[17].
                    gameObject5.partIds[17] = GameEngine.randomInt(5, 10);
                    gameObject5.partIds[18] = 0;
                    gameObject5.partIds[19] = 0;
                    gameObject5.flags = flags4;
                    gameObject5.kind = kind4;
                    gameObject5.offset = offset6;
                    gameObject5.posX = posX6;
                    gameObject5.posY = posY6;
                    gameObject5.resetRoot(false);
                    return;
                }
            case 40:
                {
                    int y = posY;
                    int x = posX;
                    int flags5 = flags;
                    int offset7 = offset;
                    int beast = variant;
                    int kind5 = kind;
                    GameObject this2 = this;
                    this.variant = (byte) beast;
                    this2.partIds = new int[8];
                    this2.partIds[2] = -1;
                    this2.partIds[4] = 0;
                    this2.partIds[5] = 3;
                    this2.partIds[2] = -1;
                    this2.partIds[6] = 0;
                    this2.partIds[7] = 0;
                    this2.kind = kind5;
                    this2.offset = offset7;
                    this2.flags = flags5;
                    this2.posX = x;
                    this2.posY = y;
                    this2.resetRoot2(false);
                    return;
                }
            case 41:
                {
                    int y2 = posY;
                    int x2 = posX;
                    int flags6 = flags;
                    int offset8 = offset;
                    int beast2 = variant;
                    int kind6 = kind;
                    GameObject this3 = this;
                    this.variant = (byte) beast2;
                    this3.partIds = new int[6];
                    this3.partIds[2] = -1;
                    // The variant's fallLimit row needs at least 10 columns. Here partIds[5]
                    // always starts at 0; only the level-record path can set it from column 10.
                    int limit = fallLimit[this3.variant][9];
                    this3.partIds[4] = limit;
                    this3.partIds[5] = 0;
                    this3.kind = kind6;
                    this3.offset = offset8;
                    this3.flags = flags6;
                    this3.posX = x2;
                    this3.posY = y2;
                    this3.resetRoot3(false);
                    return;
                }
            case 100:
                {
                    int posY3 = posY;
                    int posX3 = posX;
                    int flags3 = flags;
                    int offset3 = offset;
                    int variant3 = variant;
                    int kind3 = kind;
                    GameObject gameObject2 = this;
                    this.variant = (byte) variant3;
                    gameObject2.partIds = new int[10];
                    gameObject2.partIds[0] = 0;
                    gameObject2.partIds[1] = 0;
                    // The starting position is kept in partIds[2] and partIds[3] as well as in
                    // posX and posY.
                    gameObject2.partIds[2] = posX3;
                    gameObject2.partIds[3] = posY3;
                    gameObject2.partIds[6] = 0;
                    gameObject2.partIds[7] = -1;
                    gameObject2.partIds[8] = -1;
                    gameObject2.partIds[9] = 0;
                    gameObject2.kind = kind3;
                    gameObject2.offset = offset3;
                    gameObject2.flags = flags3;
                    gameObject2.posX = posX3;
                    gameObject2.posY = posY3;
                    gameObject2.subIndex = 1;
                    // Both bounds lie inside byte range.
                    gameObject2.subVariant = (byte) GameEngine.randomInt(40, 70);
                    GameObject unit = gameObject2;
                    // Both bounds drop from their default of 1 to 0 for this kind only.
                    gameObject2.boundsY2 = 0;
                    unit.boundsX2 = 0;
                    unit.stateA = -1;
                    unit.stateB = 0;
                    // Stores the tick at creation time in selected.
                    unit.selected = GameEngine.tick;
                    // moveToSprite takes GameEngine.tileX and tileY as they stand after
                    // moveMapObject has run for this position, so keep the two calls in this
                    // order.
                    GameMap.moveMapObject(unit.posX, unit.posY);
                    unit.moveToSprite(GameEngine.tileX, GameEngine.tileY);
                    unit.allocRoot2(1);
                    // Linked in last, so the object is fully set up, root2 included, before
                    // insertUnit sees it.
                    insertUnit(unit);
                    return;
                }
            case 101:
                {
                    int posY7 = posY;
                    int posX7 = posX;
                    int flags8 = flags;
                    int offset10 = offset;
                    int variant7 = variant;
                    int kind8 = kind;
                    GameObject gameObject6 = this;
                    this.variant = (byte) variant7;
                    gameObject6.partIds = new int[2];
                    gameObject6.kind = kind8;
                    gameObject6.offset = offset10;
                    gameObject6.flags = flags8;
                    gameObject6.posX = posX7;
                    gameObject6.posY = posY7;
                    gameObject6.resetTargets();
                    break;
                }
            case 103:
                {
                    int posY4 = posY;
                    int posX4 = posX;
                    int offset4 = offset;
                    int kind4 = kind;
                    GameObject gameObject3 = this;
                    // The variant and flags arguments are ignored for this kind; variant is fixed
                    // at -1 and flags at 0.
                    this.partIds = new int[7];
                    gameObject3.kind = kind4;
                    gameObject3.variant = -1;
                    gameObject3.offset = offset4;
                    gameObject3.flags = 0;
                    gameObject3.posX = posX4;
                    gameObject3.posY = posY4;
                    gameObject3.partIds[2] = 0;
                    gameObject3.partIds[3] = 0;
                    gameObject3.partIds[0] = -1;
                    gameObject3.partIds[1] = -1;
                    gameObject3.partIds[4] = 0;
                    gameObject3.partIds[5] = -1;
                    gameObject3.partIds[6] = 0;
                    // Slots 0 and 1 are used below, matching the count passed to allocRoot2. Slot
                    // 1 uses 14 and is shifted by (0, -1) after it is set; slot 0 uses 43 and
                    // becomes the active group.
                    gameObject3.allocRoot2(2);
                    gameObject3.setRoot2(0, 43, true, 0);
                    gameObject3.setRoot2(1, 14, true, 0);
                    gameObject3.root2[1].moveTo(0, -1);
                    gameObject3.setRoot2ActiveGroup(0);
                    return;
                }
            case 104:
                {
                    int posY5 = posY;
                    int posX5 = posX;
                    int offset5 = offset;
                    int kind5 = kind;
                    GameObject gameObject4 = this;
                    // As with kind 103, the variant and flags arguments are ignored. There is a
                    // single root2 slot using 43.
                    this.partIds = new int[8];
                    gameObject4.kind = kind5;
                    gameObject4.variant = -1;
                    gameObject4.offset = offset5;
                    gameObject4.flags = 0;
                    gameObject4.posX = posX5;
                    gameObject4.posY = posY5;
                    gameObject4.partIds[2] = 0;
                    gameObject4.partIds[0] = -1;
                    gameObject4.partIds[1] = -1;
                    gameObject4.partIds[7] = -1;
                    gameObject4.partIds[3] = 0;
                    gameObject4.partIds[4] = 0;
                    gameObject4.allocRoot2(1);
                    gameObject4.setRoot2(0, 43, true, 0);
                    gameObject4.setRoot2ActiveGroup(0);
                    return;
                }
            default:
                break;
        }
    }

    // Builds an object from a level record: [0] kind, [2] x, [3] y, [4] variant, [5] flags.
    private GameObject(short[] data, int offset) {
        short kind = data[0];
        // Unlike the direct constructor, clear is not called here, so any field a case leaves
        // alone keeps its declared default.
        this.offset = offset;
        switch (kind) {
            case 38:
                {
                    short[] record = data;
                    GameObject gameObject = this;
                    variant = (byte) record[4];
                    gameObject.partIds = new int[2];
                    gameObject.partIds[0] = 0;
                    gameObject.partIds[1] = 0;
                    gameObject.kind = record[0];
                    gameObject.flags = record[5];
                    gameObject.posX = record[2];
                    gameObject.posY = record[3];
                    gameObject.initFromType(false);
                    return;
                }
            case 39:
                {
                    short[] record2 = data;
                    GameObject gameObject2 = this;
                    // For this kind flags start at 0 and record[5] goes into partIds[0] instead.
                    // Every other kind takes record[5] as flags.
                    flags = 0;
                    gameObject2.kind = record2[0];
                    gameObject2.posX = record2[2];
                    gameObject2.posY = record2[3];
                    gameObject2.variant = (byte) record2[4];
                    gameObject2.partIds = new int[86];
                    gameObject2.partIds[0] = record2[5];
                    // The byte variant is set before this row lookup. A record[4] above 127 wraps
                    // negative, and the unitStats index then throws
                    // ArrayIndexOutOfBoundsException.
                    gameObject2.partIds[2] = unitStats[gameObject2.variant][7];
                    gameObject2.partIds[8] = -1;
                    gameObject2.partIds[9] = 0;
                    gameObject2.partIds[10] = -1;
                    gameObject2.partIds[11] = -1;
                    gameObject2.partIds[5] = -1;
                    gameObject2.partIds[3] = 1;
                    gameObject2.partIds[4] = gameObject2.partIds[3];
                    gameObject2.partIds[12] = 0;
                    gameObject2.partIds[13] = 0;
                    gameObject2.partIds[14] = unitStats[gameObject2.variant][36];
                    gameObject2.partIds[15] = unitStats[gameObject2.variant][37];
                    gameObject2.partIds[16] = unitStats[gameObject2.variant][38];
                    gameObject2.partIds[17] = GameEngine.randomInt(5, 10);
                    gameObject2.partIds[18] = 0;
                    gameObject2.partIds[19] = 0;
                    gameObject2.resetRoot(false);
                    return;
                }
            case 40:
                {
                    short[] record3 = data;
                    GameObject gameObject3 = this;
                    variant = (byte) record3[4];
                    gameObject3.partIds = new int[8];
                    gameObject3.partIds[0] = 0;
                    gameObject3.partIds[1] = 0;
                    gameObject3.partIds[4] = 0;
                    gameObject3.partIds[5] = 0;
                    gameObject3.partIds[2] = -1;
                    gameObject3.kind = record3[0];
                    gameObject3.flags = record3[5];
                    gameObject3.posX = record3[2];
                    // Only this kind shifts its y by GameEngine.mapOffsetY. The others keep the
                    // record's y as it is.
                    gameObject3.posY = record3[3] + GameEngine.mapOffsetY;
                    gameObject3.resetRoot2(false);
                    return;
                }
            case 41:
                {
                    short[] record4 = data;
                    GameObject gameObject4 = this;
                    variant = (byte) record4[4];
                    gameObject4.partIds = new int[6];
                    gameObject4.partIds[0] = 0;
                    gameObject4.partIds[1] = 0;
                    gameObject4.partIds[2] = -1;
                    gameObject4.partIds[4] = fallLimit[gameObject4.variant][9];
                    gameObject4.partIds[5] = 0;
                    gameObject4.kind = record4[0];
                    gameObject4.flags = record4[5];
                    gameObject4.posX = record4[2];
                    gameObject4.posY = record4[3];
                    // Only this kind reads record[6], so its records need at least seven entries.
                    // When record[6] is 1, partIds[5] takes column 10 of the variant's fallLimit
                    // row; otherwise it stays 0. Column 9 always goes into partIds[4].
                    int limit = fallLimit[gameObject4.variant][9];
                    int limit2 = fallLimit[gameObject4.variant][10];
                    gameObject4.partIds[4] = limit;
                    if (record4[6] == 1) {
                        gameObject4.partIds[4] = limit;
                        gameObject4.partIds[5] = limit2;
                    }
                    gameObject4.resetRoot3(false);
                    return;
                }
            case 42:
                {
                    short[] record5 = data;
                    GameObject gameObject5 = this;
                    // Variant and flags are not read from the record and keep their defaults of 0.
                    partIds = new int[5];
                    gameObject5.kind = record5[0];
                    gameObject5.posX = record5[2];
                    gameObject5.posY = record5[3];
                    gameObject5.initState(false);
                    break;
                }
            // A kind 100 record builds nothing here: partIds stays null and the kind field stays
            // 0.
            case 100:
                return;
            default:
                break;
        }
    }

    // Restores an object from saved bytes starting at the given position.
    private GameObject(byte[] data, int offset, int position) {
        // Reads the kind only to choose a branch. Each branch reads it again from the same
        // position, so its cursor starts at position, not after the kind.
        short kind = GameEngine.readShort(data, position);
        this.offset = offset;
        switch (kind) {
            case 38:
                {
                    int start = position;
                    byte[] bytes = data;
                    GameObject gameObject = this;
                    // The header fields are shorts, so saved positions and flags must fit in 16
                    // bits.
                    int cursor = start;
                    gameObject.partIds = new int[2];
                    gameObject.kind = GameEngine.readShort(bytes, start);
                    cursor += 2;
                    // Variant is saved as a short but held as a byte, so saved values outside
                    // -128..127 wrap.
                    gameObject.variant = (byte) GameEngine.readShort(bytes, cursor);
                    cursor += 2;
                    gameObject.controlHi = GameEngine.readShort(bytes, cursor);
                    cursor += 2;
                    gameObject.controlLo = GameEngine.readShort(bytes, cursor);
                    cursor += 2;
                    gameObject.flags = GameEngine.readShort(bytes, cursor);
                    cursor += 2;
                    gameObject.posX = GameEngine.readShort(bytes, cursor);
                    cursor += 2;
                    gameObject.posY = GameEngine.readShort(bytes, cursor);
                    cursor += 2;
                    // Kinds 38 and 101 end with two shorts and kind 42 with one int, so each of
                    // these records is 18 bytes.
                    gameObject.partIds[0] = GameEngine.readShort(bytes, cursor);
                    cursor += 2;
                    gameObject.partIds[1] = GameEngine.readShort(bytes, cursor);
                    // Only this restore path passes true to the setup call. The level-record and
                    // direct constructors pass false.
                    gameObject.initFromType(true);
                    return;
                }
            case 39:
                {
                    int start = position;
                    byte[] bytes2 = data;
                    GameObject gameObject2 = this;
                    int cursor = start;
                    gameObject2.partIds = new int[86];
                    gameObject2.kind = GameEngine.readShort(bytes2, start);
                    cursor += 2;
                    gameObject2.variant = (byte) GameEngine.readShort(bytes2, cursor);
                    cursor += 2;
                    gameObject2.controlHi = GameEngine.readShort(bytes2, cursor);
                    cursor += 2;
                    gameObject2.controlLo = GameEngine.readShort(bytes2, cursor);
                    cursor += 2;
                    gameObject2.flags = GameEngine.readShort(bytes2, cursor);
                    cursor += 2;
                    gameObject2.posX = GameEngine.readShort(bytes2, cursor);
                    cursor += 2;
                    gameObject2.posY = GameEngine.readShort(bytes2, cursor);
                    cursor += 2;
                    // The tail is stateC as one byte, then stateD and stateE as ints, then
                    // partIds. One-byte entries come back sign-extended, so they hold -128..127
                    // and a saved -1 reads back as -1. The record is 61 bytes: 14 + 9 + 5 + 16 + 4
                    // + 12 + 1.
                    gameObject2.stateC = bytes2[cursor++];
                    gameObject2.stateD = GameEngine.readInt(bytes2, cursor);
                    cursor += 4;
                    gameObject2.stateE = GameEngine.readInt(bytes2, cursor);
                    cursor += 4;
                    gameObject2.partIds[0] = bytes2[cursor++];
                    gameObject2.partIds[1] = bytes2[cursor++];
                    gameObject2.partIds[2] = bytes2[cursor++];
                    gameObject2.partIds[3] = bytes2[cursor++];
                    // partIds[4] is not in the record and stays 0, so index 5 follows index 3
                    // directly.
                    gameObject2.partIds[5] = bytes2[cursor++];
                    gameObject2.partIds[6] = GameEngine.readInt(bytes2, cursor);
                    cursor += 4;
                    gameObject2.partIds[7] = GameEngine.readInt(bytes2, cursor);
                    cursor += 4;
                    gameObject2.partIds[8] = GameEngine.readInt(bytes2, cursor);
                    cursor += 4;
                    gameObject2.partIds[9] = GameEngine.readInt(bytes2, cursor);
                    cursor += 4;
                    gameObject2.partIds[10] = bytes2[cursor++];
                    gameObject2.partIds[11] = bytes2[cursor++];
                    gameObject2.partIds[12] = bytes2[cursor++];
                    gameObject2.partIds[13] = bytes2[cursor++];
                    gameObject2.partIds[14] = GameEngine.readInt(bytes2, cursor);
                    cursor += 4;
                    gameObject2.partIds[15] = GameEngine.readInt(bytes2, cursor);
                    cursor += 4;
                    gameObject2.partIds[16] = GameEngine.readInt(bytes2, cursor);
                    cursor += 4;
                    // This is the last field, so the cursor is not advanced. Entries 18 and up are
                    // not stored and stay 0.
                    gameObject2.partIds[17] = bytes2[cursor];
                    gameObject2.resetRoot(true);
                    return;
                }
            case 40:
                {
                    int start = position;
                    byte[] bytes3 = data;
                    GameObject gameObject3 = this;
                    int cursor = start;
                    gameObject3.partIds = new int[8];
                    gameObject3.kind = GameEngine.readShort(bytes3, start);
                    cursor += 2;
                    gameObject3.variant = (byte) GameEngine.readShort(bytes3, cursor);
                    cursor += 2;
                    gameObject3.controlHi = GameEngine.readShort(bytes3, cursor);
                    cursor += 2;
                    gameObject3.controlLo = GameEngine.readShort(bytes3, cursor);
                    cursor += 2;
                    gameObject3.flags = GameEngine.readShort(bytes3, cursor);
                    cursor += 2;
                    gameObject3.posX = GameEngine.readShort(bytes3, cursor);
                    cursor += 2;
                    gameObject3.posY = GameEngine.readShort(bytes3, cursor);
                    cursor += 2;
                    // After the header come stateC, stateD, stateE, two shorts, a byte, an int and
                    // three bytes, 35 bytes in all.
                    gameObject3.stateC = bytes3[cursor++];
                    gameObject3.stateD = GameEngine.readInt(bytes3, cursor);
                    cursor += 4;
                    gameObject3.stateE = GameEngine.readInt(bytes3, cursor);
                    cursor += 4;
                    gameObject3.partIds[0] = GameEngine.readShort(bytes3, cursor);
                    cursor += 2;
                    gameObject3.partIds[1] = GameEngine.readShort(bytes3, cursor);
                    cursor += 2;
                    gameObject3.partIds[2] = bytes3[cursor++];
                    gameObject3.partIds[3] = GameEngine.readInt(bytes3, cursor);
                    cursor += 4;
                    gameObject3.partIds[4] = bytes3[cursor++];
                    gameObject3.partIds[5] = bytes3[cursor++];
                    gameObject3.partIds[6] = bytes3[cursor];
                    gameObject3.resetRoot2(true);
                    return;
                }
            case 41:
                {
                    int start = position;
                    byte[] bytes4 = data;
                    GameObject gameObject4 = this;
                    int cursor = start;
                    gameObject4.partIds = new int[6];
                    gameObject4.kind = GameEngine.readShort(bytes4, start);
                    cursor += 2;
                    gameObject4.variant = (byte) GameEngine.readShort(bytes4, cursor);
                    cursor += 2;
                    gameObject4.controlHi = GameEngine.readShort(bytes4, cursor);
                    cursor += 2;
                    gameObject4.controlLo = GameEngine.readShort(bytes4, cursor);
                    cursor += 2;
                    gameObject4.flags = GameEngine.readShort(bytes4, cursor);
                    cursor += 2;
                    gameObject4.posX = GameEngine.readShort(bytes4, cursor);
                    cursor += 2;
                    gameObject4.posY = GameEngine.readShort(bytes4, cursor);
                    cursor += 2;
                    // The layout matches kind 40 without its final byte, so the record is 34
                    // bytes.
                    gameObject4.stateC = bytes4[cursor++];
                    gameObject4.stateD = GameEngine.readInt(bytes4, cursor);
                    cursor += 4;
                    gameObject4.stateE = GameEngine.readInt(bytes4, cursor);
                    cursor += 4;
                    gameObject4.partIds[0] = GameEngine.readShort(bytes4, cursor);
                    cursor += 2;
                    gameObject4.partIds[1] = GameEngine.readShort(bytes4, cursor);
                    cursor += 2;
                    gameObject4.partIds[2] = bytes4[cursor++];
                    gameObject4.partIds[3] = GameEngine.readInt(bytes4, cursor);
                    cursor += 4;
                    gameObject4.partIds[4] = bytes4[cursor++];
                    gameObject4.partIds[5] = bytes4[cursor];
                    gameObject4.resetRoot3(true);
                    return;
                }
            case 42:
                {
                    int start = position;
                    byte[] bytes5 = data;
                    GameObject gameObject5 = this;
                    int cursor = start;
                    gameObject5.partIds = new int[5];
                    gameObject5.kind = GameEngine.readShort(bytes5, start);
                    cursor += 2;
                    gameObject5.variant = (byte) GameEngine.readShort(bytes5, cursor);
                    cursor += 2;
                    gameObject5.controlHi = GameEngine.readShort(bytes5, cursor);
                    cursor += 2;
                    gameObject5.controlLo = GameEngine.readShort(bytes5, cursor);
                    cursor += 2;
                    gameObject5.flags = GameEngine.readShort(bytes5, cursor);
                    cursor += 2;
                    gameObject5.posX = GameEngine.readShort(bytes5, cursor);
                    cursor += 2;
                    gameObject5.posY = GameEngine.readShort(bytes5, cursor);
                    cursor += 2;
                    gameObject5.partIds[0] = GameEngine.readInt(bytes5, cursor);
                    gameObject5.initState(true);
                    return;
                }
            case 101:
                {
                    int start = position;
                    byte[] bytes6 = data;
                    GameObject gameObject6 = this;
                    int cursor = start;
                    gameObject6.partIds = new int[2];
                    gameObject6.kind = GameEngine.readShort(bytes6, start);
                    cursor += 2;
                    gameObject6.variant = (byte) GameEngine.readShort(bytes6, cursor);
                    cursor += 2;
                    gameObject6.controlHi = GameEngine.readShort(bytes6, cursor);
                    cursor += 2;
                    gameObject6.controlLo = GameEngine.readShort(bytes6, cursor);
                    cursor += 2;
                    gameObject6.flags = GameEngine.readShort(bytes6, cursor);
                    cursor += 2;
                    gameObject6.posX = GameEngine.readShort(bytes6, cursor);
                    cursor += 2;
                    gameObject6.posY = GameEngine.readShort(bytes6, cursor);
                    cursor += 2;
                    gameObject6.partIds[0] = GameEngine.readShort(bytes6, cursor);
                    cursor += 2;
                    gameObject6.partIds[1] = GameEngine.readShort(bytes6, cursor);
                    gameObject6.resetTargets();
                    break;
                }
            default:
                break;
        }
    }
}
