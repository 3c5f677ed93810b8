/*
 * Keeps every placeable map object of kinds 38 to 42 and 100 to 104 in static layer arrays. A new
 * object takes the first free slot of the active layer (objects), and a doubly linked draw list
 * sorted by posY (activeUnit to activeHead) sets the paint order. Objects are built from call
 * arguments, level records or saved bytes, and serialize writes back the same per-kind byte
 * layouts that the byte constructor reads. Each frame the static drivers send numbered events to
 * handleEvent: runTimer applies queued status changes and then sends 4, the input passes send 3,
 * and the draw passes send 9, 10, 11 and 12. queueState only records a status; applyState later
 * fires exit event 1 and enter event 0. One shared popup, opened by openPopup and driven by
 * onButtonPressed, acts on the object held in _current_selectedUnitActor.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A placeable map object. It has a queued state machine, optional sprite parts, and per-kind
 * stats. It finds others through the static objects array.
 * It is driven by handleEvent: kind selects the behaviour, status the stage within
 * it, and stats holds per-kind values whose meaning changes by kind and stage.
 */
final class GameObject {
    /**
     * Selects the branch in the constructors, serialize, getRecordSize, handleEvent and openPopup.
     * The shown code handles 38 to 42 and 100 to 104, and for any other value handleEvent does
     * nothing.
     */
    public int kind;
    /**
     * Row index into the kind's own table: costTable for 38, unitTable for 39, attackTable for 40,
     * distanceTable for 41 and soundTable for 101. Kind 100 uses it (0 to 2) to pick its reward
     * and sheet, and kinds 103 and 104 set it to -1.
     */
    public byte variant;
    /**
     * Index of this object in the layer array it was created in. remove() clears exactly that
     * entry, so it must stay in step with where the object is stored.
     */
    private int slotIndex;
    /**
     * Bit set read across the class: 0x20 means linked in the draw list, 0x80 held for placement,
     * 0x100 being dragged, 0x200 and 0x4000 make placeOnMap charge a price or use a stored item,
     * 0x800 marks a pickup's spawn animation, and 0x2000 asks applyPendingActions to call
     * placeOnMap. Animals and built buildings clear 0x400 on input.
     */
    public int flags;
    /**
     * Tile coordinates of the footprint's corner. setTile writes them together with the matching
     * pixel position, so move objects through placeAt or setTile to keep posX and posY in step.
     */
    public int tileX;
    public int tileY;
    /**
     * Pixel position on the map. Draw code subtracts GameState.cameraX and cameraY to reach screen
     * space, while chests and cards (kinds 103 and 104) draw at posX and posY directly.
     */
    public int posX;
    public int posY;
    /**
     * Per-tick drop step of a kind 100 pickup, grown by one each update up to 10.
     */
    private byte fallSpeed;
    /**
     * Extra pixels below the spawn y (stats[3]) that a pickup keeps falling, drawn from 40 to 70
     * at creation.
     */
    private byte fallDepth;
    /**
     * Screen point a collected pickup flies from; status 1 moves it a fifth of the remaining gap
     * toward the counter on each update.
     */
    private int flyX;
    private int flyY;
    /**
     * Footprint in tiles. accumulateBounds turns it into pixels as 32 per tile across and 8 per
     * tile down, plus 100 px above posY for the sprite.
     */
    public int width = 1;
    private int height = 1;
    /**
     * Sprite parts. The three arrays below run parallel to it and are sized together by
     * allocParts; s_partTypes holds the sheet index each part was built from, or -1 for an empty
     * slot.
     */
    private Camera[] sprites = null;
    private int[] s_partTypes = null;
    private boolean[] s_partEnable = null;
    private int[] s_partFrameOffset = null;
    /**
     * Index into GameState.animations of the body sheet. -1 (used by kind 100) makes addRect
     * ignore the object.
     */
    private int spriteIndex;
    /**
     * Frame of the body sheet. Trees use it for their growth step and animals get it from
     * refreshSlots.
     */
    private int frame;
    /**
     * Which timed action the status 1 handler finishes when timerRemaining reaches zero;
     * drawProgressBar also shows text 227 plus this value over the bar.
     */
    private int timedTask;
    /**
     * Counts down from timerLimit in tickTimer. drawProgressBar divides by timerLimit, so setTimer
     * must be given a non-zero duration before a bar is drawn.
     */
    private int timerRemaining;
    private int timerLimit;
    /**
     * Offset from posX/posY to the point where children spawn and progress bars sit; loadOffsets
     * fills it just before each use.
     */
    private int anchorOffsetX;
    private int anchorOffsetY;
    /**
     * Map the object belongs to. findMapFor yields 0 or -1, runTimer can limit updates to objects
     * on GameState.currentMap, and several popups and icons act only when it is 0.
     */
    public int mapIndex;
    /**
     * Per-kind values whose meaning depends on kind. Sizes are 2 for 38, 86 for 39, 8 for 40, 6
     * for 41, 5 for 42, 10 for 100 and 102, 2 for 101, 7 for 103 and 8 for 104.
     */
    int[] stats;
    /**
     * Scratch for MapLayerUtils.collectTiles results, read as x, y pairs; 20 ints hold up to 10
     * points.
     */
    private static int[] tileBuffer = new int[20];
    /**
     * Tile the held object started from, recorded by setSelected. restoreSaved returns to it, and
     * serialize saves a held object at this tile rather than where it is being dragged.
     */
    private static int savedTileX;
    private static int savedTileY;
    /**
     * Pointer offset from the object's corner when a drag starts, so the object does not jump
     * under the pointer.
     */
    private static int dragOffsetX;
    private static int dragOffsetY;
    /**
     * Extra time added by advanceBy to kinds 39 to 42 on map 0. Each countdown that consumes it
     * also clears it, so the same time is not counted twice.
     */
    private int catchUpTime;
    /**
     * Deferred removal. refresh removes marked objects after the frame, and nextMatch already
     * skips them.
     */
    private boolean markedForRemoval = false;
    /**
     * Draw mode: 0 is drawn only through event 12 (animal parts), 1 is redrawn where it overlaps
     * rectangles drawn earlier in the frame, and 2 is drawn every frame. Changing it through
     * setDrawMode keeps the redraw bounds right.
     */
    private int drawMode = 2;
    /**
     * Last on-screen box of a drawn part, as left, top, right, bottom; mode 2 objects add it to
     * the frame's rectangle list.
     */
    private int[] drawnBox = new int[4];
    /**
     * Result of the last visibility test in updateVisible; processVisibleUnits only draws active
     * objects.
     */
    private boolean active = true;
    /**
     * Number of rectangles collected so far this frame in the four arrays below; reset by
     * processVisibleUnits.
     */
    private static int rectCount;
    /**
     * How many boxes accumulateBounds has merged into tmpRect since flushBounds last ran.
     */
    private static int boundsCount;
    /**
     * Union of all boxes merged since the last flushBounds, as left, top, right, bottom, all
     * inclusive.
     */
    private static int[] tmpRect = new int[4];
    /**
     * Up to 30 rectangles drawn this frame; mode 1 objects overlapping one of them are redrawn
     * inside it.
     */
    private static int[] rectLeft = new int[30];
    private static int[] rectTop = new int[30];
    private static int[] rectRight = new int[30];
    private static int[] rectBottom = new int[30];
    /**
     * Scratch copy of one collected rectangle for the overlap test.
     */
    private static int[] bounds = new int[4];
    /**
     * Screen box of the current object's body frame, filled by getFrameRect in
     * processVisibleUnits.
     */
    private static int[] clipRect = new int[4];
    /**
     * Palette applied while the body frame is drawn; the sheet's own palette is saved and put back
     * around each draw.
     */
    private int paletteIndex = -1;
    /**
     * Slot count per layer index passed to initLayer; layer 0 holds up to 200 objects.
     */
    private static int[] layerCapacity = {200, 20, 30, 30};
    /**
     * The active layer array. Constructors, searches and removal all work on it, so initLayer must
     * run before objects are created.
     */
    public static GameObject[] objects;
    /**
     * Layer arrays, created lazily by initLayer and kept until removeAll.
     */
    private static GameObject[][] layers = new GameObject[3][];
    /**
     * Layer chosen by the last initLayer call; -1 before the first.
     */
    private static int currentLayer = -1;
    /**
     * Length of the active layer, the range findFreeSlot, runTimer and the input loops scan.
     */
    private static int capacity;
    /**
     * Front of the draw list: following next goes from the largest posY toward the smallest. null
     * when the list is empty.
     */
    private static GameObject activeUnit = null;
    /**
     * Back of the draw list, the smallest posY. Drawing and visibility walks start here and follow
     * nextActive toward larger posY, so objects lower on the map are painted last and appear in
     * front.
     */
    private static GameObject activeHead = null;
    /**
     * posY when the object was last linked; refresh relinks objects whose posY no longer matches.
     */
    private int sortedPosY = -1;
    /**
     * Neighbour with larger or equal posY, toward activeUnit; null at activeUnit.
     */
    private GameObject nextActive = null;
    /**
     * Neighbour with smaller posY, toward activeHead; null at activeHead. refresh also borrows
     * this link to chain moved objects.
     */
    private GameObject next = null;
    /**
     * Scratch hit box shared by the tap tests.
     */
    private static int[] hitBox = new int[4];
    public static int[][] costTable;
    public static int[][] unitTable;
    /**
     * Level thresholds per pickup variant; spawnChild takes the last index whose value the amount
     * reaches. Variant 1 with amount 350 passes 0, 100 and 300 and gets level 2.
     */
    private static int[][] levelThresholds = {{0}, {0, 100, 300, 800}, {0}};
    /**
     * Upward speed and lifetime of the floating "+ amount" text shown when a pickup is collected.
     */
    private static int floatTextSpeedY = -60;
    private static int floatTextTime = 1500;
    /**
     * Pickup and counter animations taken from GameState by variant, so every pickup of one
     * variant drives the same two sprites.
     */
    private Camera pickupSprite = null;
    private Camera counterSprite = null;
    public static int[][] attackTable;
    public static int[][] distanceTable;
    /**
     * Count of kind 102 visitors on the current map found at the last spawn check; spawning stops
     * at 8.
     */
    private int wandererCount;
    public static int[][] soundTable;
    /**
     * Status before the last transition, set by applyState. Card flips use it to tell the first
     * flip from the flip back. -1 until the first change.
     */
    private int previousState = -1;
    /**
     * Branch of the kind's handler in handleEvent; only applyState changes it, from nextState.
     */
    public int status = 0;
    /**
     * Status waiting to be applied by applyState, or -1.
     */
    private int nextState = -1;
    /**
     * While true, queueState keeps the status already queued instead of replacing it.
     */
    private boolean stateLocked = false;
    /**
     * Set by queueState and consumed by applyState, so a queued change takes effect on the next
     * runTimer pass rather than at once.
     */
    private boolean stateChangePending = false;
    private boolean enterPending = true;
    /**
     * Sub-state within status 0 for kinds 38 to 41, saved and restored with the object. Animals
     * count down in 1 and 3 and wait for a tap in 2 and 4. Buildings count down in 3 and 5, wait
     * in 4 and 6 and are being built in 7. Trees use 3 to 6 the same way and 8 while growing. 11
     * is set for objects off map 0.
     */
    private int state;
    /**
     * Placement cursor sprite shared by all objects, created from sheet 12 in initLayer and
     * dropped by shutdown.
     */
    private static Camera cursorSprite;
    /**
     * Draw mode to return to when the object is released from placement.
     */
    private int savedDrawMode = 2;
    /**
     * Position of the shared object search. findFirst resets it and nextMatch moves past each
     * match, so a search nested inside another must save and restore it.
     */
    private static int searchCursor;
    /**
     * Two-int result of storeCentrePoint, also used as scratch for collectTiles in setupEntrance.
     */
    static int[] pointBuffer = new int[2];
    private static int[] scratchRect = new int[4];
    /**
     * For kinds 42 and 102: [0] and [1] are the bubble's offset from posX/posY and [2] is the
     * bubble animation, -1 when none is shown. Other kinds leave it null, and isInRangeOfTarget
     * relies on that to pick their icon field instead.
     */
    private int[] localOffsets;
    /**
     * Which caption (text 227 plus this) the entrance's collect bar shows.
     */
    private int lastCommand = -1;
    /**
     * Length and time left of the entrance's collect bar; the bar's fill comes from their ratio.
     */
    private int collectTime;
    private int collectTimeLeft;
    /**
     * Floating level label of an animal: sheet, frame, time left (3000 ms from the level change,
     * -1 before any change) and map position.
     */
    private AnimationPlayer labelSheet;
    private int labelFrame;
    private int labelTimer = -1;
    private int labelPosX;
    private int labelPosY;
    /**
     * Object whose popup is open; null when it is closed. The popup's labels and button actions
     * all read it.
     */
    static GameObject _current_selectedUnitActor = null;
    /**
     * Object handed to a confirmation screen by a popup action, kept after the popup closes.
     */
    static GameObject _action_actor = null;
    /**
     * Object kept for a later purchase or target choice, set by selectTarget and by an animal that
     * could not pay for its feed.
     */
    static GameObject selectedObj = null;
    static int _action_kind = -1;
    static int _action_variant = -1;
    /**
     * True between openPopup and closePopup; onButtonPressed ignores input while it is false.
     */
    private static boolean popupOpen = false;
    /**
     * Cursor position saved when a popup opens.
     */
    static int savedViewX;
    static int savedViewY;
    /**
     * Popup row for the open object's kind, indexing the four aligned tables: 0 animal, 1 building
     * with an output time, 2 building whose attackTable column 8 is 0, 3 tree, 4 decoration, 5
     * entrance, 6 path.
     */
    private static int _selected_action;
    /**
     * Tab of the current popup row, the second index into placeable_popup_ActionIndices; for
     * animals it follows stats[3].
     */
    private static int _current_selectedUnitActorTab;
    /**
     * Panel id (the row's placeable_popup_OkButtonIndices entry) whose widgets the popup writes;
     * it is also sent as the first value of event 3 on each button press.
     */
    private static int _current_selectedUnitActorTab_for_select;
    /**
     * Item id of the open popup panel, taken from placeable_popup_IDs; closePopup clears its
     * flags.
     */
    static int _selected_operation_id;
    /**
     * Latched once every collectedFlags entry is true, so openPopup stops scanning them.
     */
    private static boolean allCollected = false;
    /**
     * stats[3] value the animal popup's buttons were last built for; the -1 set by openPopup
     * forces a rebuild.
     */
    private static int _current_unitCapacity_for_select;
    /**
     * Set by the back press in onButtonPressed so the same input neither reopens a popup nor
     * places a path; refresh clears it each frame.
     */
    static boolean blocked = false;
    /**
     * placeable_popup_ActionIndicesOffset, placeable_popup_IDs, placeable_popup_OkButtonIndices and placeable_popup_ActionIndices each hold seven entries read by the same
     * index. Entry 5 pairs layer -1 with an empty frame list, so keep all four aligned when adding
     * a kind.
     */
    private static int[] placeable_popup_ActionIndicesOffset = {2, 1, 2, 1, 2, -1, 2};
    /**
     * Item ids of the popup panels per row, shown by openPopup and turned off again by closePopup.
     */
    private static int[] placeable_popup_IDs = {48, 49, 50, 51, 52, 53, 54};
    /**
     * Panel id per row; openPopup writes the popup's widgets into this panel, and the value 49
     * (row 5) also sets up the hint text.
     */
    static final int[] placeable_popup_OkButtonIndices = {11, 15, 14, 16, 17, 49, 54};
    /**
     * Button look per menu action, the first index. Entry [9] is the caption's text id and
     * setSlotText copies the other entries into widget fields; null rows have no look of their own
     * and updateSlots writes no caption for them.
     */
    private static int[][] placeable_popup_ButtonDefs = {null, {23, 33, 34, 0, 0, 0, 9, 0, 0, 82, 1}, null, null,
            {23, 33, 34, 0, 0, 0, 9, 2, 0, 88, 1}, null, {23, 33, 34, 0, 0, 0, 9, 14, 0, 83, 1},
            {23, 33, 34, 0, 0, 0, 9, 0, 0, 84, 2}, null, {23, 33, 34, 0, 0, 0, 9, 6, 0, 90, 1},
            {23, 33, 34, 0, 0, 0, 9, 17, 0, 91, 1}, {23, 33, 34, 0, 0, 0, 9, 0, 0, 82, 1},
            {23, 33, 34, 0, 0, 0, 9, 40, 0, 92, 1}};
    /**
     * Menu actions per popup row and tab; a button's index minus the row's offset picks the
     * action. Row 2 tab 0 has offset 2, so button 2 maps to action 0 and button 3 to action 11.
     */
    private static int[][][] placeable_popup_ActionIndices = {{{0, 8, 2}, {0, 8, 2}, {0, 8, 2}, {0, 8, 4}, {0, 8, 4}, {0, 8, 4}, {0, 8, 2},
            {0, 8, 2}}, {{0, 8}}, {{0, 11}, {0, 4}, {0, 9}, {0, 12}, {0, -1}}, {{0, 8}}, {{0, 8}}, {new int[0]},
            {{0, 8}}};

    /**
     * Leaves every field at its declared default, with stats null.
     */
    GameObject() {}

    /**
     * Builds an object from call arguments; offset is the slot it will occupy. Kinds 38 to 41 and
     * 101 run their setup method, which sizes, places and links the object, while 100, 103 and 104
     * are set up inline. Kinds without a case leave stats null.
     */
    private GameObject(int kind, int variant, int offset, int flags, int posX, int posY) {
        // Queues status 0 without applying it, so the first applyState fires enter event 0 for
        // that status.
        resetState(false);
        switch (kind) {
            case 38:
                {
                    this.variant = (byte) variant;
                    // stats[0] and stats[1] are filled by setupDecoration with the sprite's anchor
                    // point.
                    this.stats = new int[2];
                    this.kind = kind;
                    this.slotIndex = offset;
                    this.flags = flags;
                    this.posX = posX;
                    this.posY = posY;
                    this.setupDecoration(false);
                    return;
                }
            case 39:
                {
                    // Variant must be stored before stats is filled, because the unitTable
                    // lookups index by this byte field. Values outside 0..127 wrap on the cast.
                    this.variant = (byte) variant;
                    // This kind always sizes stats at 86. Only indexes up to 19 are set here;
                    // the rest start at 0.
                    this.stats = new int[86];
                    this.stats[0] = 1;
                    this.stats[1] = 0;
                    // stats[2] takes column 7 and entries 14..16 take columns 36..38 of the
                    // variant's row, so each unitTable row needs at least 39 columns.
                    this.stats[2] = unitTable[this.variant][7];
                    this.stats[8] = -1;
                    this.stats[9] = 0;
                    this.stats[10] = -1;
                    this.stats[11] = -1;
                    this.stats[5] = -1;
                    // stats[4] starts equal to stats[3], both 1.
                    this.stats[3] = 1;
                    this.stats[4] = this.stats[3];
                    this.stats[12] = 0;
                    this.stats[13] = 0;
                    this.stats[14] = unitTable[this.variant][36];
                    this.stats[15] = unitTable[this.variant][37];
                    this.stats[16] = unitTable[this.variant][38];
                    // Drawn per object, so two objects of the same variant can differ in
                    // stats[17].
                    this.stats[17] = GameState.random(5, 10);
                    this.stats[18] = 0;
                    this.stats[19] = 0;
                    this.flags = flags;
                    this.kind = kind;
                    this.slotIndex = offset;
                    this.posX = posX;
                    this.posY = posY;
                    this.setupAnimal(false);
                    return;
                }
            case 40:
                {
                    this.variant = (byte) variant;
                    // Building stats: [0] and [1] anchor, [2] icon (-1 none), [3] countdown, [5]
                    // remaining build steps while negative. Starting [5] at 3 makes setupBuilding
                    // treat the building as already built.
                    this.stats = new int[8];
                    this.stats[2] = -1;
                    this.stats[4] = 0;
                    this.stats[5] = 3;
                    this.stats[2] = -1;
                    this.stats[6] = 0;
                    this.stats[7] = 0;
                    this.kind = kind;
                    this.slotIndex = offset;
                    this.flags = flags;
                    this.posX = posX;
                    this.posY = posY;
                    this.setupBuilding(false);
                    return;
                }
            case 41:
                {
                    this.variant = (byte) variant;
                    // Tree stats: [0] and [1] anchor, [2] icon, [3] countdown, [4] growth steps
                    // done, [5] ripeness.
                    this.stats = new int[6];
                    this.stats[2] = -1;
                    // The variant's distanceTable row needs at least 10 columns. Here stats[5]
                    // always starts at 0; only the level-record path can set it from column 10.
                    int limit = distanceTable[this.variant][9];
                    // Starting growth at column 9 makes the tree fully grown, so updateTreeFrame
                    // shows its last growth frame.
                    this.stats[4] = limit;
                    this.stats[5] = 0;
                    this.kind = kind;
                    this.slotIndex = offset;
                    this.flags = flags;
                    this.posX = posX;
                    this.posY = posY;
                    this.setupTree(false);
                    return;
                }
            case 100:
                {
                    this.variant = (byte) variant;
                    // Pickup stats: [0] amount, [1] lifetime, [2] and [3] spawn point, [4] and [5]
                    // fly target, [6] level, [7] and [8] owner kind and variant, [9] 1 once it
                    // reached the target.
                    this.stats = new int[10];
                    this.stats[0] = 0;
                    this.stats[1] = 0;
                    // The starting position is kept in stats[2] and stats[3] as well as in
                    // posX and posY.
                    this.stats[2] = posX;
                    this.stats[3] = posY;
                    this.stats[6] = 0;
                    this.stats[7] = -1;
                    this.stats[8] = -1;
                    this.stats[9] = 0;
                    this.kind = kind;
                    this.slotIndex = offset;
                    this.flags = flags;
                    this.posX = posX;
                    this.posY = posY;
                    // The drop starts at one pixel per tick and speeds up in the update handler.
                    this.fallSpeed = 1;
                    this.fallDepth = (byte) GameState.random(40, 70);
                    // A zero footprint keeps the pickup off the tile layers while it still gets a
                    // redraw strip above posY.
                    this.width = 0;
                    this.height = 0;
                    // With no body sheet addRect ignores the pickup; its only part is made by
                    // spawnChild.
                    this.spriteIndex = -1;
                    this.frame = 0;
                    // Stores the current map in mapIndex.
                    this.mapIndex = GameState.currentMap;
                    // placeAt takes GameState.tileOutX and tileOutY as they stand after
                    // pixelToTile has run for this position, so keep the two calls in this
                    // order.
                    GameState.pixelToTile(GameState.currentMap, this.posX, this.posY);
                    this.placeAt(GameState.tileOutX, GameState.tileOutY);
                    this.allocParts(1);
                    // Linked in last, so the object is fully set up, sprites included, before
                    // insertSorted sees it.
                    insertSorted(this);
                    return;
                }
            case 101:
                {
                    this.variant = (byte) variant;
                    this.stats = new int[2];
                    this.kind = kind;
                    this.slotIndex = offset;
                    this.flags = flags;
                    this.posX = posX;
                    this.posY = posY;
                    this.setupPath();
                    break;
                }
            case 103:
                {
                    // Chest stats: [0] 1 for a bonus chest, [1] content, [2] phase timer, [3]
                    // elapsed time of the content motion, [4] content rise in pixels, [5] stance,
                    // [6] 1 while the content is drawn.
                    this.stats = new int[7];
                    this.kind = kind;
                    this.variant = -1;
                    this.slotIndex = offset;
                    this.flags = 0;
                    this.posX = posX;
                    this.posY = posY;
                    this.stats[2] = 0;
                    this.stats[3] = 0;
                    this.stats[0] = -1;
                    this.stats[1] = -1;
                    this.stats[4] = 0;
                    this.stats[5] = -1;
                    this.stats[6] = 0;
                    // Slots 0 and 1 are used below, matching the count passed to allocParts. Slot
                    // 1 uses 14 and plays animation 0 for ever; slot 0 uses 43 and
                    // becomes the active group.
                    this.allocParts(2);
                    this.setPart(0, 43, true, 0);
                    this.setPart(1, 14, true, 0);
                    this.sprites[1].setAnimation(0, -1);
                    this.loopPartAnimation(0);
                    return;
                }
            case 104:
                {
                    // As with kind 103, the variant and flags arguments are ignored. There is a
                    // single sprites slot using 43.
                    this.stats = new int[8];
                    this.kind = kind;
                    this.variant = -1;
                    this.slotIndex = offset;
                    this.flags = 0;
                    this.posX = posX;
                    this.posY = posY;
                    // Card stats: [0] and [1] face content, [2] flip or blink timer, [3] 1 while
                    // the face shows, [4] 1 once matched, [5] flip phase, [6] percent of the flip,
                    // [7] mode.
                    this.stats[2] = 0;
                    this.stats[0] = -1;
                    this.stats[1] = -1;
                    this.stats[7] = -1;
                    this.stats[3] = 0;
                    this.stats[4] = 0;
                    this.allocParts(1);
                    this.setPart(0, 43, true, 0);
                    this.loopPartAnimation(0);
                    return;
                }
            default:
                break;
        }
    }

    // Builds an object from a level record: [0] kind, [2] x, [3] y, [4] variant, [5] flags.
    private GameObject(short[] record, int offset) {
        // No resetState here: status stays 0 and enterPending already starts true, so the first
        // applyState still fires event 0.
        short kind = record[0];
        this.slotIndex = offset;
        switch (kind) {
            case 38:
                {
                    variant = (byte) record[4];
                    this.stats = new int[2];
                    this.stats[0] = 0;
                    this.stats[1] = 0;
                    this.kind = record[0];
                    this.flags = record[5];
                    this.posX = record[2];
                    this.posY = record[3];
                    // setupDecoration overwrites stats[0] and stats[1] with the sprite's anchor
                    // point.
                    this.setupDecoration(false);
                    return;
                }
            case 39:
                {
                    // For this kind flags start at 0 and record[5] goes into stats[0] instead.
                    // Every other kind takes record[5] as flags.
                    flags = 0;
                    this.kind = record[0];
                    this.posX = record[2];
                    this.posY = record[3];
                    this.variant = (byte) record[4];
                    this.stats = new int[86];
                    this.stats[0] = record[5];
                    // The byte variant is set before this row lookup. A record[4] above 127 wraps
                    // negative, and the unitTable index then throws
                    // ArrayIndexOutOfBoundsException.
                    this.stats[2] = unitTable[this.variant][7];
                    this.stats[8] = -1;
                    this.stats[9] = 0;
                    this.stats[10] = -1;
                    this.stats[11] = -1;
                    this.stats[5] = -1;
                    this.stats[3] = 1;
                    this.stats[4] = this.stats[3];
                    this.stats[12] = 0;
                    this.stats[13] = 0;
                    this.stats[14] = unitTable[this.variant][36];
                    this.stats[15] = unitTable[this.variant][37];
                    this.stats[16] = unitTable[this.variant][38];
                    this.stats[17] = GameState.random(5, 10);
                    this.stats[18] = 0;
                    this.stats[19] = 0;
                    // With restored false, setupAnimal sets flag 0x2000, clears the icon and picks
                    // state 3 on map 0 or state 11 elsewhere.
                    this.setupAnimal(false);
                    return;
                }
            case 40:
                {
                    variant = (byte) record[4];
                    this.stats = new int[8];
                    this.stats[0] = 0;
                    this.stats[1] = 0;
                    this.stats[4] = 0;
                    this.stats[5] = 0;
                    // stats[5] of 0 means built; setupBuilding then loads stats[3] from column 8
                    // when the building has an output time.
                    this.stats[2] = -1;
                    this.kind = record[0];
                    this.flags = record[5];
                    this.posX = record[2];
                    // Only this kind shifts its y by GameState.mapOffsetY. The others keep the
                    // record's y as it is.
                    this.posY = record[3] + GameState.mapOffsetY;
                    this.setupBuilding(false);
                    return;
                }
            case 41:
                {
                    variant = (byte) record[4];
                    this.stats = new int[6];
                    this.stats[0] = 0;
                    this.stats[1] = 0;
                    this.stats[2] = -1;
                    this.stats[4] = distanceTable[this.variant][9];
                    this.stats[5] = 0;
                    this.kind = record[0];
                    this.flags = record[5];
                    this.posX = record[2];
                    this.posY = record[3];
                    // Only this kind reads record[6], so its records need at least seven entries.
                    // When record[6] is 1, stats[5] takes column 10 of the variant's distanceTable
                    // row; otherwise it stays 0. Column 9 always goes into stats[4].
                    int limit = distanceTable[this.variant][9];
                    int cooldown = distanceTable[this.variant][10];
                    this.stats[4] = limit;
                    if (record[6] == 1) {
                        this.stats[4] = limit;
                        this.stats[5] = cooldown;
                    }
                    this.setupTree(false);
                    return;
                }
            case 42:
                {
                    // Entrance stats: [0] time until the bubble appears, [1] spawn timer, [2] and
                    // [3] anchor tile.
                    stats = new int[5];
                    this.kind = record[0];
                    this.posX = record[2];
                    this.posY = record[3];
                    this.setupEntrance(false);
                    break;
                }
            // A kind 100 record builds nothing here: stats stays null and the kind field stays
            // 0.
            case 100:
                return;
            default:
                break;
        }
    }

    // Restores an object from saved bytes starting at the given position.
    private GameObject(byte[] data, int offset, int position) {
        // Every layout starts with seven shorts: kind, variant, status, state, flags, posX and
        // posY, 14 bytes in all. The kind read here only chooses the case.
        short kind = GameState.readShort(data, position);
        this.slotIndex = offset;
        switch (kind) {
            case 38:
                {
                    int cursor = position;
                    this.stats = new int[2];
                    // The cursor starts at position and each field moves it by its width; the last
                    // read of each case does not advance it.
                    this.kind = GameState.readShort(data, position);
                    cursor += 2;
                    this.variant = (byte) GameState.readShort(data, cursor);
                    cursor += 2;
                    this.status = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.state = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.flags = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.posX = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.posY = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.stats[0] = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.stats[1] = GameState.readShort(data, cursor);
                    // Passing true keeps the loaded state and flags, but the stats read above are
                    // still replaced by the sprite's anchor point.
                    this.setupDecoration(true);
                    return;
                }
            case 39:
                {
                    int cursor = position;
                    this.stats = new int[86];
                    this.kind = GameState.readShort(data, position);
                    cursor += 2;
                    this.variant = (byte) GameState.readShort(data, cursor);
                    cursor += 2;
                    this.status = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.state = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.flags = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.posX = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.posY = GameState.readShort(data, cursor);
                    cursor += 2;
                    // The tail is timedTask as one byte, then timerRemaining and timerLimit as ints, then
                    // stats. One-byte entries come back sign-extended, so they hold -128..127
                    // and a saved -1 reads back as -1. The record is 61 bytes: 14 + 9 + 5 + 16 + 4
                    // + 12 + 1.
                    this.timedTask = data[cursor++];
                    this.timerRemaining = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.timerLimit = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.stats[0] = data[cursor++];
                    this.stats[1] = data[cursor++];
                    this.stats[2] = data[cursor++];
                    this.stats[3] = data[cursor++];
                    // stats[4] is not in the record and stays 0, so index 5 follows index 3
                    // directly.
                    this.stats[5] = data[cursor++];
                    this.stats[6] = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.stats[7] = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.stats[8] = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.stats[9] = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.stats[10] = data[cursor++];
                    this.stats[11] = data[cursor++];
                    this.stats[12] = data[cursor++];
                    this.stats[13] = data[cursor++];
                    this.stats[14] = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.stats[15] = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.stats[16] = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.stats[17] = data[cursor];
                    // Restored: keeps the loaded state and shows the saved icon stats[5] again.
                    this.setupAnimal(true);
                    return;
                }
            case 40:
                {
                    int cursor = position;
                    this.stats = new int[8];
                    this.kind = GameState.readShort(data, position);
                    cursor += 2;
                    this.variant = (byte) GameState.readShort(data, cursor);
                    cursor += 2;
                    this.status = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.state = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.flags = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.posX = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.posY = GameState.readShort(data, cursor);
                    cursor += 2;
                    // After the header come timedTask, timerRemaining, timerLimit, two shorts, a byte, an int and
                    // three bytes, 35 bytes in all.
                    this.timedTask = data[cursor++];
                    this.timerRemaining = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.timerLimit = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.stats[0] = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.stats[1] = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.stats[2] = data[cursor++];
                    this.stats[3] = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.stats[4] = data[cursor++];
                    this.stats[5] = data[cursor++];
                    this.stats[6] = data[cursor];
                    // updateBuildingFrame inside setupBuilding replaces stats[0] and stats[1] with
                    // the sprite's anchor, and the icon comes back from stats[2].
                    this.setupBuilding(true);
                    return;
                }
            case 41:
                {
                    int cursor = position;
                    this.stats = new int[6];
                    this.kind = GameState.readShort(data, position);
                    cursor += 2;
                    this.variant = (byte) GameState.readShort(data, cursor);
                    cursor += 2;
                    this.status = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.state = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.flags = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.posX = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.posY = GameState.readShort(data, cursor);
                    cursor += 2;
                    // 34 bytes: the kind 40 layout without its last byte, so header, timedTask,
                    // two timer ints, two shorts, a byte, an int and two bytes.
                    this.timedTask = data[cursor++];
                    this.timerRemaining = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.timerLimit = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.stats[0] = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.stats[1] = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.stats[2] = data[cursor++];
                    this.stats[3] = GameState.readInt(data, cursor);
                    cursor += 4;
                    this.stats[4] = data[cursor++];
                    this.stats[5] = data[cursor];
                    this.setupTree(true);
                    return;
                }
            case 42:
                {
                    int cursor = position;
                    this.stats = new int[5];
                    this.kind = GameState.readShort(data, position);
                    cursor += 2;
                    this.variant = (byte) GameState.readShort(data, cursor);
                    cursor += 2;
                    this.status = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.state = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.flags = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.posX = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.posY = GameState.readShort(data, cursor);
                    cursor += 2;
                    // Header plus one int, 18 bytes. Only the bubble countdown is saved, and
                    // setupEntrance(true) keeps it.
                    this.stats[0] = GameState.readInt(data, cursor);
                    this.setupEntrance(true);
                    return;
                }
            case 101:
                {
                    int cursor = position;
                    this.stats = new int[2];
                    this.kind = GameState.readShort(data, position);
                    cursor += 2;
                    this.variant = (byte) GameState.readShort(data, cursor);
                    cursor += 2;
                    this.status = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.state = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.flags = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.posX = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.posY = GameState.readShort(data, cursor);
                    cursor += 2;
                    // Header plus two shorts, 18 bytes; setupPath recomputes both from the sprite
                    // afterwards.
                    this.stats[0] = GameState.readShort(data, cursor);
                    cursor += 2;
                    this.stats[1] = GameState.readShort(data, cursor);
                    this.setupPath();
                    break;
                }
            default:
                break;
        }
    }

	/**
	 * Moves to a tile of the current map rather than of mapIndex; setTile keeps tile and pixel
	 * position in step.
	 */
	private void placeAt(int tileX, int tileY) {

		setTile(GameState.currentMap, tileX, tileY);

	}

	/**
	 * toScreen leaves its result in GameState.screenX and screenY, which are read straight after,
	 * before another call can overwrite them.
	 */
	private void setTile(int map, int tileX, int tileY) {

		this.tileX = tileX;

		this.tileY = tileY;

		GameState.toScreen(map, tileX, tileY);

		posX = GameState.screenX;

		posY = GameState.screenY;

	}

	/**
	 * Each create method puts the new object into the first free slot of the active layer and
	 * returns that slot. There must be one: with none the index is -1 and the store throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int createFromShorts(short data[]) {

		int offset = findFreeSlot();

		objects[offset] = new GameObject(data, offset);

		return offset;

	}

	/**
	 * Argument version, used by spawnChild for pickups and by updateEffects for path markers.
	 */
	public static int createFromInts(int kind, int variant, int flags, int posX, int posY) {

		int offset = findFreeSlot();

		objects[offset] = new GameObject(kind, variant, offset, flags, posX, posY);

		return offset;

	}

	/**
	 * Restores one saved record starting at position; the caller steps by the record's size to
	 * reach the next one.
	 */
	public static int createFromBytes(byte data[], int position) {

		int offset = findFreeSlot();

		objects[offset] = new GameObject(data, offset, position);

		return offset;

	}

	// 找到第一个空位，没有时返回 -1
	private static int findFreeSlot() {

		// Only the first capacity entries are scanned; the short counter is wide enough for every
		// layerCapacity value.
		short found = -1;

		for (short i = 0; i < capacity; i++) {

			if (objects[i] == null) {

				found = i;

				break;

			}

		}

		return found;

	}

	/**
	 * Only flags the object; refresh removes it after the frame's updates, so loops over objects
	 * do not see a slot vanish mid-walk.
	 */
	public final void markForRemoval() {

		markedForRemoval = true;

	}

	/**
	 * An object not in mode 2 merges its box into the redraw bounds first so its old pixels get
	 * repainted; then it leaves the draw list and frees its slot.
	 */
	void remove() {

		if (drawMode != 2) {

			accumulateBounds();

		}

		removeSorted(this);

		objects[slotIndex] = null;

	}

	/**
	 * Walks the whole active layer array, not only capacity, and removes each object; other layers
	 * are untouched.
	 */
	public static void disposeAll() {

		for (int i = 0; i < objects.length; i++) {

			if (objects[i] != null) {

				objects[i].remove();

			}

		}

	}

	// 按类型把对象写入缓冲区，buffer 为 null 时新建
	public final byte[] serialize(byte data[], int start) {

		// record stays null for kinds with no layout and for a held object still being bought or
		// taken from storage, so the caller can tell nothing was written.
		byte[] record = null;

		switch (kind) {

			case 38: {

				int outX = this.posX;

				int outY = this.posY;

				// Bit 0x20 only marks draw-list membership. Clearing it in the saved copy lets
				// insertSorted link the object again after loading instead of returning early.
				int savedFlags = flags & ~0x20;

				// For the focused object in display mode 2, the stored position is the focus map
				// cell, not where the object is now, and four state bits are cleared. If 0x200 or
				// 0x4000 is set, the break leaves record null and nothing is written.
				if (GameState.gameMode == 2 && GameState.dragObject == this) {

					if ((flags & 0x4200) != 0) {

						break;

					}

					GameState.toScreen(mapIndex, savedTileX, savedTileY);

					outX = GameState.screenX;

					outY = GameState.screenY;

					savedFlags = savedFlags & ~0x200 & ~0x4000 & ~0x100 & ~0x80;

				}

				byte[] buffer;

				int cursor;

				if (data == null) {

					// 18 bytes, matching getRecordSize(38): the 14-byte header plus stats[0] and
					// stats[1] as shorts.
					buffer = new byte[18];

					cursor = 0;

				} else {

					buffer = data;

					cursor = start;

				}

				cursor = GameState.writeShort(buffer, cursor, (short) kind);

				cursor = GameState.writeShort(buffer, cursor, (short) variant);

				cursor = GameState.writeShort(buffer, cursor, (short) status);

				cursor = GameState.writeShort(buffer, cursor, (short) state);

				cursor = GameState.writeShort(buffer, cursor, (short) savedFlags);

				cursor = GameState.writeShort(buffer, cursor, (short) outX);

				cursor = GameState.writeShort(buffer, cursor, (short) outY);

				cursor = GameState.writeShort(buffer, cursor, (short) stats[0]);

				GameState.writeShort(buffer, cursor, (short) stats[1]);

				record = buffer;

				break;

			}

			case 39: {

				int outX = this.posX;

				int outY = this.posY;

				int savedFlags = flags & ~0x20;

				if (GameState.gameMode == 2 && GameState.dragObject == this) {

					if ((flags & 0x4200) != 0) {

						break;

					}

					GameState.toScreen(mapIndex, savedTileX, savedTileY);

					outX = GameState.screenX;

					outY = GameState.screenY;

					savedFlags = savedFlags & ~0x200 & ~0x4000 & ~0x100 & ~0x80;

				}

				byte[] buffer;

				int cursor;

				if (data == null) {

					// 61 bytes, matching getRecordSize(39). stats[4] is left out here and in the
					// byte constructor, and stats[18] onward are not saved.
					buffer = new byte[61];

					cursor = 0;

				} else {

					buffer = data;

					cursor = start;

				}

				cursor = GameState.writeShort(buffer, cursor, (short) kind);

				cursor = GameState.writeShort(buffer, cursor, (short) variant);

				cursor = GameState.writeShort(buffer, cursor, (short) status);

				cursor = GameState.writeShort(buffer, cursor, (short) state);

				cursor = GameState.writeShort(buffer, cursor, (short) savedFlags);

				cursor = GameState.writeShort(buffer, cursor, (short) outX);

				cursor = GameState.writeShort(buffer, cursor, (short) outY);

				// timedTask and the one-byte stats keep only their low 8 bits, so values outside
				// -128..127 do not survive a save.
				buffer[cursor++] = (byte) timedTask;

				cursor = GameState.writeInt(buffer, cursor, timerRemaining);

				cursor = GameState.writeInt(buffer, cursor, timerLimit);

				buffer[cursor++] = (byte) stats[0];

				buffer[cursor++] = (byte) stats[1];

				buffer[cursor++] = (byte) stats[2];

				buffer[cursor++] = (byte) stats[3];

				buffer[cursor++] = (byte) stats[5];

				cursor = GameState.writeInt(buffer, cursor, stats[6]);

				cursor = GameState.writeInt(buffer, cursor, stats[7]);

				cursor = GameState.writeInt(buffer, cursor, stats[8]);

				cursor = GameState.writeInt(buffer, cursor, stats[9]);

				buffer[cursor++] = (byte) stats[10];

				buffer[cursor++] = (byte) stats[11];

				buffer[cursor++] = (byte) stats[12];

				buffer[cursor++] = (byte) stats[13];

				cursor = GameState.writeInt(buffer, cursor, stats[14]);

				cursor = GameState.writeInt(buffer, cursor, stats[15]);

				cursor = GameState.writeInt(buffer, cursor, stats[16]);

				buffer[cursor] = (byte) stats[17];

				record = buffer;

				break;

			}

			case 40: {

				int outX = this.posX;

				int outY = this.posY;

				int savedFlags = flags & ~0x20;

				if (GameState.gameMode == 2 && GameState.dragObject == this) {

					if ((flags & 0x4200) != 0) {

						break;

					}

					GameState.toScreen(mapIndex, savedTileX, savedTileY);

					outX = GameState.screenX;

					outY = GameState.screenY;

					savedFlags = savedFlags & ~0x200 & ~0x4000 & ~0x100 & ~0x80;

				}

				byte[] buffer;

				int cursor;

				if (data == null) {

					// 35 bytes, matching getRecordSize(40).
					buffer = new byte[35];

					cursor = 0;

				} else {

					buffer = data;

					cursor = start;

				}

				cursor = GameState.writeShort(buffer, cursor, (short) kind);

				cursor = GameState.writeShort(buffer, cursor, (short) variant);

				cursor = GameState.writeShort(buffer, cursor, (short) status);

				cursor = GameState.writeShort(buffer, cursor, (short) state);

				cursor = GameState.writeShort(buffer, cursor, (short) savedFlags);

				cursor = GameState.writeShort(buffer, cursor, (short) outX);

				cursor = GameState.writeShort(buffer, cursor, (short) outY);

				buffer[cursor++] = (byte) timedTask;

				cursor = GameState.writeInt(buffer, cursor, timerRemaining);

				cursor = GameState.writeInt(buffer, cursor, timerLimit);

				cursor = GameState.writeShort(buffer, cursor, (short) stats[0]);

				cursor = GameState.writeShort(buffer, cursor, (short) stats[1]);

				buffer[cursor++] = (byte) stats[2];

				cursor = GameState.writeInt(buffer, cursor, stats[3]);

				buffer[cursor++] = (byte) stats[4];

				buffer[cursor++] = (byte) stats[5];

				buffer[cursor] = (byte) stats[6];

				record = buffer;

				break;

			}

			case 41: {

				int outX = this.posX;

				int outY = this.posY;

				int savedFlags = flags & ~0x20;

				if (GameState.gameMode == 2 && GameState.dragObject == this) {

					if ((flags & 0x4200) != 0) {

						break;

					}

					GameState.toScreen(mapIndex, savedTileX, savedTileY);

					outX = GameState.screenX;

					outY = GameState.screenY;

					savedFlags = savedFlags & ~0x200 & ~0x4000 & ~0x100 & ~0x80;

				}

				byte[] buffer;

				int cursor;

				if (data == null) {

					// 34 bytes, matching getRecordSize(41).
					buffer = new byte[34];

					cursor = 0;

				} else {

					buffer = data;

					cursor = start;

				}

				cursor = GameState.writeShort(buffer, cursor, (short) kind);

				cursor = GameState.writeShort(buffer, cursor, (short) variant);

				cursor = GameState.writeShort(buffer, cursor, (short) status);

				cursor = GameState.writeShort(buffer, cursor, (short) state);

				cursor = GameState.writeShort(buffer, cursor, (short) savedFlags);

				cursor = GameState.writeShort(buffer, cursor, (short) outX);

				cursor = GameState.writeShort(buffer, cursor, (short) outY);

				buffer[cursor++] = (byte) timedTask;

				cursor = GameState.writeInt(buffer, cursor, timerRemaining);

				cursor = GameState.writeInt(buffer, cursor, timerLimit);

				cursor = GameState.writeShort(buffer, cursor, (short) stats[0]);

				cursor = GameState.writeShort(buffer, cursor, (short) stats[1]);

				buffer[cursor++] = (byte) stats[2];

				cursor = GameState.writeInt(buffer, cursor, stats[3]);

				buffer[cursor++] = (byte) stats[4];

				buffer[cursor] = (byte) stats[5];

				record = buffer;

				break;

			}

			// Entrances and paths are saved at their current position even while held, with only
			// bit 0x20 cleared.
			case 42: {

				byte[] buffer;

				int cursor;

				if (data == null) {

					// 18 bytes: the header plus stats[0] as an int.
					buffer = new byte[18];

					cursor = 0;

				} else {

					buffer = data;

					cursor = start;

				}

				cursor = GameState.writeShort(buffer, cursor, (short) kind);

				cursor = GameState.writeShort(buffer, cursor, (short) variant);

				cursor = GameState.writeShort(buffer, cursor, (short) status);

				cursor = GameState.writeShort(buffer, cursor, (short) state);

				cursor = GameState.writeShort(buffer, cursor, (short) (flags & ~0x20));

				cursor = GameState.writeShort(buffer, cursor, (short) posX);

				cursor = GameState.writeShort(buffer, cursor, (short) posY);

				GameState.writeInt(buffer, cursor, stats[0]);

				record = buffer;

				break;

			}

			case 101: {

				byte[] buffer;

				int cursor;

				if (data == null) {

					// 18 bytes: the header plus stats[0] and stats[1] as shorts.
					buffer = new byte[18];

					cursor = 0;

				} else {

					buffer = data;

					cursor = start;

				}

				cursor = GameState.writeShort(buffer, cursor, (short) kind);

				cursor = GameState.writeShort(buffer, cursor, (short) variant);

				cursor = GameState.writeShort(buffer, cursor, (short) status);

				cursor = GameState.writeShort(buffer, cursor, (short) state);

				cursor = GameState.writeShort(buffer, cursor, (short) (flags & ~0x20));

				cursor = GameState.writeShort(buffer, cursor, (short) posX);

				cursor = GameState.writeShort(buffer, cursor, (short) posY);

				cursor = GameState.writeShort(buffer, cursor, (short) stats[0]);

				GameState.writeShort(buffer, cursor, (short) stats[1]);

				record = buffer;

				break;

			}

			default:

				break;

		}

		// The buffer written to, either the caller's or a new record-sized array, or null when
		// nothing was written.
		return record;

	}

	/**
	 * Records a box drawn this frame so mode 1 objects under it get redrawn.
	 */
	private void addRect(int p[]) {

		// A spriteIndex of -1 turns collection off. Past 30 rects, further ones are dropped.
		if (spriteIndex == -1)

			return;

		if (rectCount >= 30)

			return;

		rectLeft[rectCount] = p[0];

		rectTop[rectCount] = p[1];

		rectRight[rectCount] = p[2];

		rectBottom[rectCount] = p[3];

		rectCount++;

	}

	/**
	 * Merges the object's box into the redraw bounds whenever it enters or leaves mode 2; a change
	 * between 0 and 1 adds nothing. Going 2 to 1 merges through the first branch, 1 to 2 through
	 * the second.
	 */
	private void setDrawMode(int newPhase) {

		if (drawMode != 0 && drawMode != 1) {

			if (drawMode != newPhase) {

				accumulateBounds();

			}

		} else if (newPhase == 2) {

			accumulateBounds();

		}

		drawMode = newPhase;

	}

	// 把对象占用的区域并入需要重绘的边界
	final void accumulateBounds() {

		// The box spans the footprint plus 100 px above posY. With posX 64, posY 200, width 2 and
		// height 1 it covers 64..127 across and 100..207 down.
		int left = this.posX;

		int top = posY - 100;

		int right = left + (width << 5) - 1;

		int bottom = top + (100 + (height << 3)) - 1;

		// The first box after flushBounds starts the union and later ones widen it.
		if (boundsCount == 0) {

			tmpRect[0] = left;

			tmpRect[1] = top;

			tmpRect[2] = right;

			tmpRect[3] = bottom;

		} else {

			tmpRect[0] = Math.min(left, tmpRect[0]);

			tmpRect[1] = Math.min(top, tmpRect[1]);

			tmpRect[2] = Math.max(right, tmpRect[2]);

			tmpRect[3] = Math.max(bottom, tmpRect[3]);

		}

		boundsCount++;

	}

	// 判断对象是否在可见区域内
	static void updateVisible() {

		// Walks the draw list back to front. Mode 2 objects are neither tested nor sent event 10,
		// entrances (kind 42) always get it, and other objects get it only when their box meets a
		// view 30 px wider than the screen that also reaches 15 px above it.
		GameObject o = activeHead;

		while (o != null) {

			// active is set true first, so mode 2 objects and entrances always count as visible.
			o.active = true;

			if (o.drawMode != 2) {

				if (o.kind == 42) {

					o.handleEvent(10);

					o = o.nextActive;

					continue;

				}

				int left = o.posX;

				int top = o.posY - 100;

				int right = left + (o.width << 5) - 1;

				// Simplifies to 100 + height * 8, the same height accumulateBounds uses.
				int boxHeight = top + (100 + (o.height << 3)) - 1 - top + 1;

				int boxWidth = right - left + 1;

				int viewX = Camera.states[0][13];

				int viewY = Camera.getY(0) - 15;

				int viewWidth = GameState.screenWidth + 30;

				int viewHeight = GameState.screenHeight + 15;

				boolean overlaps;

				// A box fully inside the view passes at once; otherwise the overlap test below
				// decides, with touching edges not counting.
				if (!MapLayerUtils.isRectInside(left, top, boxWidth, boxHeight, viewX, viewY, viewWidth, viewHeight)) {

					overlaps = viewX + viewWidth > left && viewY + viewHeight > top

							&& viewX < left + boxWidth && viewY < top + boxHeight;

				} else {

					overlaps = true;

				}

				if (!overlaps) {

					o.active = false;

					o = o.nextActive;

					continue;

				}

				o.handleEvent(10);

			}

			o = o.nextActive;

		}

	}

	/**
	 * Applies the union of changed boxes as the camera clip when clipping is on, and lets the next
	 * merge start a new union.
	 */
	public static void flushBounds() {

		if (boundsCount > 0) {

			boundsCount = 0;

			if (GameState.useClip) {

				Camera.setClip(0, tmpRect[0], tmpRect[1], tmpRect[2] - tmpRect[0] + 1, tmpRect[3] - tmpRect[1] + 1);

			}

		}

	}

	/**
	 * Advances every existing part by the frame time.
	 */
	private void updateSprites() {

		if (sprites == null)

			return;

		for (int i = 0; i < sprites.length; i++) {

			if (sprites[i] != null) {

				sprites[i].update(GameState.frameDelta);

			}

		}

	}

	/**
	 * Per-frame update: each object applies any queued status change (exit event 1, enter event 0)
	 * and then gets update event 4. With currentSideOnly true only objects on the current map are
	 * updated.
	 */
	public static void runTimer(boolean currentSideOnly) {

		int sideId = GameState.currentMap;

		for (int j = 0; j < capacity; j++) {

			if (objects[j] != null && (objects[j].mapIndex == sideId || !currentSideOnly)) {

				objects[j].applyState();

				// Checked again because the status handlers ran in between.
				if (objects[j] != null) {
					objects[j].handleEvent(4);
				}

			}

		}

	}

	/**
	 * Sends input event 3 to every object in the active layer, but only while an action,
	 * navigation or soft key is held.
	 */
	public static void sendHeldKeyEvent() {

		if (ViewControl.isHeld(GameState.actionMask | GameState.navKeys | GameState.softKeys)) {

			for (int i = 0; i < capacity; i++) {

				if (objects[i] != null) {

					objects[i].handleEvent(3);

				}

			}

		}

	}

	/**
	 * Input pass: pickups on the current map first (only while a key is held), then the held
	 * object, then every linked object front to back. Afterwards a tap on map 0 with gameMode
	 * other than 2 may place a path marker.
	 */
	public static void updateEffects() {

		if (ViewControl.isHeld(GameState.actionMask | GameState.navKeys | GameState.softKeys)) {

			int sideId = GameState.currentMap;

			for (int i = 0; i < capacity; i++) {

				if (objects[i] != null && objects[i].mapIndex == sideId && objects[i].kind == 100)
					objects[i].handleEvent(3);
			}

		}

		if (GameState.dragObject != null) {

			GameState.dragObject.handleEvent(3);

		}

		// Follows next from activeUnit, so objects with larger posY get the input first.
		for (GameObject o = activeUnit;

			 o != null;

			 o = o.next) {

			o.handleEvent(3);

		}

		// Needs a tap, no blocking script, map 0 and gameMode other than 2.
		if (GameState.pointerTapped(500) && !ScriptRunner.hasBlockingScript()

				&& GameState.currentMap == 0 && GameState.gameMode != 2) {

			int touchX = GameState.pointerX;

			int touchY = GameState.pointerY;

			int left = 0;

			if (GameState.currentMap == 0) {

				left = GameState.mapData[GameState.currentMap][1]

						- GameState.mapWidths[GameState.currentMap][GameState.mapData[GameState.currentMap][0]];

			}

			if (MapInputHandler.isInRect(touchX, touchY, left, 0,

					GameState.mapData[GameState.currentMap][1],

					GameState.mapData[GameState.currentMap][1] - left)) {

				// Screen point to map pixels: add the camera and take away the vertical offset
				// before converting to a tile.
				int worldX = GameState.pointerX + GameState.cameraX;

				int offsetY = GameState.offsetY;

				int worldY = GameState.pointerY + GameState.cameraY - offsetY;

				GameState.pixelToTile(GameState.currentMap, worldX, worldY);

				int target;

				// getCellValue gives the path variant for that cell, -1 when there is none.
				if ((target = ScriptRunner.getCellValue(GameState.tileOutX, GameState.tileOutY)) != -1) {

					ScriptRunner.disposeRenderer();

					// blocked is set by a back press earlier in the frame; then the tap only
					// closes the renderer.
					if (!blocked) {

						// The marker is a kind 101 object of that variant; it gets input at once
						// and is kept in GameState.targetMarker.
						int objectIndex = createFromInts(101, target, 0, worldX, worldY);

						(GameState.targetMarker = objects[objectIndex]).handleEvent(3);

					}

				}

			}

		}

	}

	/**
	 * Drops time that has built up but was not yet used by a countdown.
	 */
	public final void pause() {

		catchUpTime = 0;

	}

	/**
	 * Clears catch-up time from the start of layer 0 until the first empty slot or the first
	 * object of another kind; later objects keep theirs.
	 */
	public static void clearCatchUpTime() {

		GameObject layer[] = layers[0];

		int j;

		for (int i = 0; i < layer.length && layer[i] != null

				&& ((j = layer[i].kind) == 39 || j == 40 || j == 41 || j == 42); i++) {

			layer[i].catchUpTime = 0;

		}

	}

	public static void advanceCatchUpTime() {

		advanceBy(GameState.frameDelta);

	}

	/**
	 * Adds delta milliseconds to catchUpTime of every kind 39 to 42 in layer 0 on map 0; the next
	 * countdown of each subtracts it once. The sum is truncated to int.
	 */
	public static void advanceBy(long delta) {

		GameObject layer[] = layers[0];

		for (int i = 0; i < layer.length; i++) {

			int j;

			if (layer[i] != null

					&& ((j = layer[i].kind) == 39 || j == 40 || j == 41 || j == 42)

					&& layer[i].mapIndex == 0) {

				GameObject o = layer[i];

				o.catchUpTime = (int) (o.catchUpTime + delta);

			}

		}

	}

	/**
	 * Overlay pass (event 11) back to front; gameMode 2 sends nothing. In gameMode 4 decorations
	 * and paths are skipped, as are objects with nothing to show: no icon and no progress bar, and
	 * for trees no part 0 animation, for animals no level label.
	 */
	public static void applyVisibility() {

		boolean display = GameState.gameMode != 2;

		GameObject o = activeHead;

		while (o != null) {

			if (GameState.gameMode == 4) {

				// 以下不顯示

				if (o.kind == 38 || o.kind == 101) {

					o = o.nextActive;

					continue;

				}

				if (o.kind == 41 && o.sprites[0].animation == -1 && o.stats[2] == -1 && o.status != 1) {

					o = o.nextActive;

					continue;

				}

				if (o.kind == 39 && o.labelTimer <= 0 && o.stats[5] == -1 && o.status != 1) {

					o = o.nextActive;

					continue;

				}

				if (o.kind == 40 && o.stats[2] == -1 && o.status != 1) {

					o = o.nextActive;

					continue;

				}

			}

			if (display) {

				o.handleEvent(11);

			}

			o = o.nextActive;

		}

	}

	/**
	 * Sends draw event 9 to every object in the active layer, whatever its map or draw mode.
	 */
	public static void refreshAll() {

		for (int i = 0; i < objects.length; i++) {

			GameObject o;

			if ((o = objects[i]) != null) {

				o.handleEvent(9);

			}

		}

	}

	/**
	 * Switches the active layer. For layer 0 it also rebuilds the draw list from the current map's
	 * objects, because the one list serves all layers.
	 */
	public static void initLayer(int i) {

		currentLayer = i;

		capacity = layerCapacity[currentLayer];

		// The array is created once per layer and kept, so switching back finds the same objects.
		if (layers[currentLayer] == null) {
			layers[currentLayer] = new GameObject[capacity];
		}

		objects = layers[currentLayer];

		if (isFirstListSlot()) {
			removeByTag(GameState.currentMap);
		}

		if (cursorSprite == null) {

			cursorSprite = new Camera();

			cursorSprite.setSprite(GameState.animations[12]);

		}
	}

	/**
	 * Empties every layer and drops the shared cursor; initLayer creates both again.
	 */
	public static void shutdown() {
		removeAll();
		cursorSprite = null;
	}

	// 重新排序纵坐标改变过的对象，并删除标记为移除的对象
	public static void refresh() {

		// next is read before removeSorted clears the links. Moved objects are chained through
		// next in reverse order and relinked one by one by insertSorted in the second loop.
		if (isFirstListSlot()) {

			GameObject oldList = null;

			GameObject next;

			for (GameObject o = activeUnit; o != null; o = next) {

				next = o.next;

				if (o.sortedPosY != o.posY) {

					removeSorted(o);

					if (oldList != null) {

						o.next = oldList;

					}

					oldList = o;

				}

			}

			for (GameObject o = oldList; o != null; o = next) {

				next = o.next;

				insertSorted(o);

			}

		}

		blocked = false;

		// Removal of marked objects runs after the re-sort, and only on the active layer.
		if (objects == null) return;

		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && objects[i].markedForRemoval)
				objects[i].remove();
		}
	}

	/**
	 * Nulls every slot and drops each layer array. objects still refers to the emptied array until
	 * initLayer runs, and the draw list is not unlinked here.
	 */
	public static void removeAll() {

		if (layers == null)

			return;

		for (int i = 0; i < layers.length; i++) {

			if (layers[i] == null)

				continue;

			for (int j = 0; j < layers[i].length; j++) {

				layers[i][j] = null;

			}

			layers[i] = null;

		}

	}

    /**
     * Links unit into the draw list by posY: next leads to smaller posY, nextActive to larger.
     * Flag 0x20 makes a second insert do nothing. An equal posY goes behind the existing ones
     * along next.
     */
    private static void insertSorted(GameObject unit) {
        if ((unit.flags & 0x20) != 0) return;
        unit.flags |= 0x20;
        unit.next = null;
        unit.nextActive = null;
        // Remembered so refresh can tell when posY has changed since linking.
        unit.sortedPosY = unit.posY;

        if (activeUnit == null) {
            activeUnit = unit;
            activeHead = unit;
            return;
        }

        GameObject current = null;
        if (isSortedBefore(unit, activeUnit)) {
            // unit sorts first: insert at head
            activeUnit.nextActive = unit;
            unit.next = activeUnit;
            activeUnit = unit;
            return;
        }

        // adjust insertion point
        current = activeUnit.next;
        if (current != null) {
        	// Stops at the first object with smaller posY and links unit just before it; current
        	// stays non-null after the break, so the tail step below is skipped.
        	for (; current != null; current = current.next) {
                if (isSortedBefore(unit, current)) {
                    // insert into sorted list
                    unit.nextActive = current.nextActive;
                    unit.next = current;
                    current.nextActive.next = unit; // prev's next
                    current.nextActive = unit;      // next's prev
                    break;
                }
            }
        }

        // if reached the end (current is null after loop or outer if branch)
        if (current == null) {
            // No smaller posY found: unit becomes the new tail.
            activeHead.next = unit;
            unit.nextActive = activeHead;
            activeHead = unit;
        }
    }

    /**
     * Unlinks unit and clears 0x20, moving head or tail when unit was one of them. An object with
     * no links empties the list only when it is activeUnit; otherwise only its flag changes.
     */
    private static void removeSorted(GameObject unit) {
        unit.flags &= ~0x20;
        if (unit.nextActive == null && unit.next == null) {
            if (activeUnit == unit) { activeUnit = null; activeHead = null; }
            return;
        }
        if (unit.nextActive == null) {
            // unit is the head
            activeUnit = unit.next;
            unit.next.nextActive = null;
        } else if (unit.next == null) {
            activeHead = unit.nextActive;
            unit.nextActive.next = null;
        } else {
            unit.nextActive.next = unit.next;
            unit.next.nextActive = unit.nextActive;
        }
        unit.next = null;
        unit.nextActive = null;
    }

    /**
     * Draw pass back to front. Mode 1 objects are redrawn only inside rectangles drawn earlier
     * this frame, so rectCount starts at zero and grows as mode 2 objects and animal parts are
     * drawn.
     */
    static void processVisibleUnits() {
        rectCount = 0;
        GameObject current = activeHead;
        while (current != null) {
            // The held object (GameState.dragObject) is skipped by this pass in gameMode 2.
            if (GameState.gameMode == 2 && current == GameState.dragObject) { current = current.nextActive; continue; }

            if (current.drawMode == 0) {
                if (current.kind == 39 && current.active) { current.handleEvent(12); }
                current = current.nextActive;
                continue;
            }


            if (current.spriteIndex != -1 && current.active) {
                // Gets the body frame's screen box into clipRect to test it against the screen and
                // the collected rectangles.
                GameState.animations[current.spriteIndex].getFrameRect(clipRect, current.frame,
                    current.posX - GameState.cameraX, current.posY + GameState.cameraOffsetY - GameState.cameraY, 0);
                int clipWidth = clipRect[2] - clipRect[0];
                int clipHeight = clipRect[3] - clipRect[1];
                if (MenuController.intersectsScreen(clipRect[0], clipRect[1], clipWidth, clipHeight)) {
                    if (current.drawMode == 2) {
                        current.handleEvent(9);
                        if (current.drawnBox != null) current.addRect(current.drawnBox);
                    } else if (current.drawMode == 1) {
                        boolean needRefresh = false;
                        // Entries below rectCount in rectLeft, rectTop, rectRight and
                        // rectBottom give the left, top, right and bottom of one rectangle. Right
                        // and bottom are inclusive, hence the +1 in width and height. Only
                        // rectangles that reach the area below cameraOffsetY are tested.
                        for (int i = 0; i < rectCount; i++) {
                            if (rectLeft[i] <= GameState.screenWidth && rectTop[i] <= GameState.screenHeight &&
                                rectRight[i] >= 0 && rectBottom[i] >= GameState.cameraOffsetY) {
                                bounds[0] = rectLeft[i];
                                bounds[1] = rectTop[i];
                                bounds[2] = rectRight[i];
                                bounds[3] = rectBottom[i];
                                if (GameState.rectsOverlap(bounds, clipRect)) {
                                    needRefresh = true;
                                    GameState.setClip(GameState.graphics, rectLeft[i], rectTop[i],
                                        rectRight[i] - rectLeft[i] + 1, rectBottom[i] - rectTop[i] + 1, true);
                                    current.handleEvent(9);
                                }
                            }
                        }
                        // Any overlap also invalidates the whole area below cameraOffsetY.
                        if (needRefresh) GameState.setClip(GameState.graphics, 0, GameState.cameraOffsetY, GameState.screenWidth, GameState.screenHeight - GameState.cameraOffsetY, true);
                        current.handleEvent(12);
                    }
                }
            }
            current = current.nextActive;
        }
    }

    /**
     * Empties the draw list and rebuilds it from instances with only the objects whose mapIndex
     * equals mapId. Null slots are skipped.
     */
    static void removeByTag(int mapId) {
        while (activeUnit != null) removeSorted(activeUnit);
        // Only the current objects array is scanned, so objects of other layers drop out of the
        // list.
        for (int i = 0; i < objects.length; i++) {
            GameObject o = objects[i];
            if (o != null && o.mapIndex == mapId) insertSorted(o);
        }
    }

    /**
     * Larger posY sorts first along next, so it is drawn later and appears in front.
     */
    private static boolean isSortedBefore(GameObject first, GameObject second) {
        return first.posY > second.posY;
    }

    /**
     * Draw-list upkeep in refresh and initLayer runs only for layer 0.
     */
    private static boolean isFirstListSlot() {
        return currentLayer == 0;
    }

    /**
     * The first pass sizes the buffer: two bytes for the count plus getRecordSize() bytes for
     * each non-null type-0 object. This includes objects the second pass leaves out, so the buffer
     * can end with unused bytes.
     */
    public static byte[] serializeUnits(int mode) {
        int totalBytes = 0;
        short count = 0;
        // Waits for the loader's lock before reading layer 0; GameState.busy is cleared once the
        // buffer is complete.
        GameLoader.waitForLock();
        for (int objIdx = 0; objIdx < layers[0].length; objIdx++) {
            if (layers[0][objIdx] != null) {
                totalBytes += layers[0][objIdx].getRecordSize();
            }
        }

        byte[] data = GameState.allocBuffer(2 + totalBytes, false);
        int writeOffset = 2;

        for (int objIdx = 0; objIdx < layers[0].length; objIdx++) {
            if (layers[0][objIdx] != null && !layers[0][objIdx].markedForRemoval) {
                // Path markers (kind 101) are left out of the save.
                boolean included = (layers[0][objIdx].kind != 101);
                if (included) {
                    byte[] packet = layers[0][objIdx].serialize(data, writeOffset);
                    // The offset advances only when serialize returns non-null, so a skipped
                    // object leaves no gap.
                    if (packet != null) {
                        count++;
                        writeOffset += layers[0][objIdx].getRecordSize();
                    }
                }
            }
        }

        // The record count goes into the first two bytes after the loop, once it is known.
        GameState.writeShort(data, 0, count);
        GameState.busy = false;
        return data;
    }

    /**
     * Marks the footprint on the collision layer.
     */
    public final void drawBounds() {
        GameState.markArea(GameState.collisionLayer, tileX, tileY, width, height);
    }

    /**
     * Point at the middle of the footprint's width, width * 16 px across, at posY; width 3 at posX
     * 100 gives x 148.
     */
    public final void storeCentrePoint() {
        pointBuffer[0] = posX + (width << 5 >> 1);
        pointBuffer[1] = posY;
    }

    /**
     * Inclusive on all sides; rect is left, top, right, bottom.
     */
    private static boolean isPointInRect(int[] rect, int x, int y) {
        return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
    }

    /**
     * Tests the point against this object's tile footprint.
     */
    private boolean containsPoint(int x, int y) {
        return MapLayerUtils.isPointInQuad(tileX, tileY, width, height, x, y);
    }

    private void toggleDecorationPopup(boolean allowResume) {
        // A closed popup opens. An open one closes only if allowResume is set and no blocking
        // script runs. The UI refreshes either way.
        if (popupOpen) {
            if (!ScriptRunner.hasBlockingScript() && allowResume) {
                closePopup();
            }
        } else {
            openPopup(0);
        }
        GameLoader.refresh();
    }

    // Kind 38 objects add their bonus to every kind 39/40 object overlapping their enlarged area.
    public static void applyAuraBonuses() {
        // Resets the bonus on every animal (stats[18]) and building (stats[7]) on the current map
        // before adding, so repeated calls do not stack. Each walk moves on from kind 39 to kind
        // 40 when the first search runs out.
        int kindId = 39;
        GameObject unit = findFirstOfKind(39, -1);
        while (unit != null) {
            if (kindId == 39) {
                unit.stats[18] = 0;
            } else {
                unit.stats[7] = 0;
            }
            if ((unit = findNextOfKind(kindId)) == null && kindId == 39) {
                kindId = 40;
                unit = findFirstOfKind(40, -1);
            }
        }
        for (GameObject source = findFirstOfKind(38, -1); source != null; source = findNextOfKind(38)) {
            // searchCursor is put back to the value it had when this source was reached, before
            // findNextOfKind(38) runs after the inner walk.
            int savedCounter = searchCursor;
            // The area is the footprint grown by one tile on each side. A decoration at column 5
            // with width 2 covers columns 4 to 7, so a width 1 target at column 7 overlaps (7 < 8
            // and 8 > 4).
            int left = source.tileX - 1;
            int top = source.tileY - 1;
            int areaWidth = source.width + 2;
            int areaHeight = source.height + 2;
            // costTable column 10 is the bonus, added in full to each overlapping target.
            int bonus = costTable[source.variant][10];
            int targetKind = 39;
            GameObject target = findFirstOfKind(39, -1);
            while (target != null) {
                if (target.tileX < left + areaWidth && target.tileY < top + areaHeight
                        && target.tileX + target.width > left && target.tileY + target.height > top) {
                    if (targetKind == 39) {
                        target.stats[18] += bonus;
                    } else {
                        target.stats[7] += bonus;
                    }
                }
                if ((target = findNextOfKind(targetKind)) == null && targetKind == 39) {
                    targetKind = 40;
                    target = findFirstOfKind(40, -1);
                }
            }
            searchCursor = savedCounter;
        }
    }

    /**
     * Sets size, sheet and frame from costTable, places the decoration on map 0 when its footprint
     * fits (mapIndex -1 otherwise), reads its anchor into stats[0..1] and links it. Variants 0 and
     * 1 draw in mode 0, others in mode 1.
     */
    private void setupDecoration(boolean restored) {
        if (variant < 2) {
            setDrawMode(0);
        } else {
            setDrawMode(1);
        }
        width = costTable[variant][7];
        height = costTable[variant][8];
        spriteIndex = 42;
        // Frame 1 + 2 * column 1, so column 1 = 2 gives frame 5.
        frame = 1 + costTable[variant][1] * 2;

            mapIndex = findMapFor(posX, posY, width, height);
            // pixelToTile snaps the stored position to a tile, and setTile rewrites posX/posY from
            // that tile.
            GameState.pixelToTile(mapIndex, posX, posY);
            setTile(mapIndex, GameState.tileOutX, GameState.tileOutY);
            MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, 0, 0, 0, true);
            stats[0] = tileBuffer[0];
            stats[1] = tileBuffer[1];
            insertSorted(this);
            // A new object is flagged 0x2000 for applyPendingActions and starts in state 0 on map
            // 0 or state 11 elsewhere.
            if (!restored) {
                flags |= 0x2000;
                if (mapIndex != 0) {
                    // When restored is false, this overrides the state chosen by setState
                    // above.
                    state = 11;
                } else {
                    state = 0;
                }
            }
    }

    /**
     * Draws the body frame with the object's palette and restores the sheet's own afterwards.
     * Frame 3 also gets frame 16 of sheet 42 on top at the same point.
     */
    private void drawAnimal() {
        int savedPalette = GameState.animations[spriteIndex].getPalette();
        GameState.animations[spriteIndex].setPalette(paletteIndex);
        GameState.animations[spriteIndex].drawFrame(GameState.graphics, frame,
            posX - GameState.cameraX, posY + GameState.cameraOffsetY - GameState.cameraY, 0, 0, 0);

        if (frame == 3) {
            GameState.animations[42].drawFrame(GameState.graphics, 16,
                posX - GameState.cameraX, posY + GameState.cameraOffsetY - GameState.cameraY, 0, 0, 0);
        }

        GameState.animations[spriteIndex].setPalette(savedPalette);
    }

    /**
     * Places the icon (part 4) at the anchor and draws the progress bar in status 1 or else the
     * icon, then the floating level label. frac = 100 * labelTimer / 3000 puts the label 100 px
     * below its point at the start, 50 px at 1500 ms left and on it when time runs out.
     */
    private void drawAnimalOverlay() {
        if (sprites[4] != null) {
            sprites[4].x = posX + stats[28] - GameState.cameraX;
            sprites[4].y = posY + stats[29] - GameState.cameraY;
        }
        // sprites[4] exists whenever stats[5] is not -1, because setActionIcon creates it before
        // storing an icon.
        if (status == 1) {
            drawProgressBar();
        } else if (stats[5] != -1) {
            sprites[4].update();
        }
        if (labelTimer > 0) {
            labelTimer -= GameState.frameDelta;
            if (labelTimer <= 0) labelTimer = 0;
            int frac = 100 * labelTimer / 3000;
            if (labelSheet != null && labelSheet.frameCount() > 0) {
                labelSheet.drawFrame(GameState.graphics, labelFrame,
                    labelPosX - GameState.cameraX,
                    labelPosY - GameState.cameraY + frac, 0, 0, 0);
            }
        }
    }

    /**
     * Draws up to four member sprites at the offsets in stats[20..27]; the offset index moves only
     * for parts that exist. Each part on screen is drawn and its box added to this frame's
     * rectangles, so mode 1 objects behind it are redrawn.
     */
    private void drawAnimalParts() {
        int slot = 20;
        for (int i = 0; i < 4; i++) {
            if (sprites[i] != null) {
                int x = posX + stats[slot];
                int y = posY + stats[slot + 1];
                sprites[i].x = x - GameState.cameraX;
                sprites[i].y = y - GameState.cameraY + GameState.cameraOffsetY;
                slot += 2;
                boolean onScreen = false;

                // frameRect[0] = -1 marks no frame, which fails the on-screen test below.
                GameState.frameRect[0] = -1;
                AnimationPlayer anim = sprites[i].sprite;
                int frameIdx = sprites[i].frame;
                if (anim != null && frameIdx > -1) {
                    GameState.frameRect[0] = anim.frameWidth(frameIdx);
                    GameState.frameRect[1] = anim.frameHeight(frameIdx);
                    GameState.frameRect[2] = sprites[i].x;
                    GameState.frameRect[3] = sprites[i].y;
                    GameState.frameRect[4] = anim.frameLeft(frameIdx);
                    GameState.frameRect[5] = anim.frameTop(frameIdx);
                }
                if (GameState.frameRect[0] > -1 && MenuController.intersectsScreen(
                        GameState.frameRect[2] + GameState.frameRect[4], GameState.frameRect[3] + GameState.frameRect[5],
                        GameState.frameRect[0], GameState.frameRect[1])) {
                    onScreen = true;
                }
                if (onScreen) {
                    sprites[i].update();
                    drawnBox = GameState.boundsOf(sprites[i], sprites[i].x, sprites[i].y);
                    addRect(drawnBox);
                }
            }
        }
    }

    /**
     * Queues the body frame (and the frame 3 overlay) through Camera.enqueue for event 10 instead
     * of drawing at once.
     */
    private void drawAnimalMarker() {
        Camera.enqueue(0, GameState.animations[spriteIndex], frame,
            posX, posY, 0);
        if (frame == 3) {
            Camera.enqueue(0, GameState.animations[42], 16,
                posX, posY, 0);
        }
    }

    /**
     * Rebuilds the member sprites from stats[0] grown members and stats[1] young, plus one marker
     * while stats[8] is 0 or more. Points come from the body frame: types 2 then 3 for grown
     * members, 1 then 4 for young and the marker, and type 0 for the anchor in stats[28..29].
     * Offsets go to stats[20] onward, two per part.
     */
    public final void refreshSlots() {
        int slot = 20;
        frame = 0;
        // Frame choice: column 1 = 0 gives 1, column 1 = 5 gives 2, and column 2 = 0 gives 3,
        // which wins over both.
        if (unitTable[variant][1] == 0) frame = 1;
        if (unitTable[variant][1] == 5) frame = 2;
        if (unitTable[variant][2] == 0) frame = 3;
        int slotIdx = 0;
        int count = MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, 2, 0, 0, false);
        // i moves on inside the second tileBuffer index, so each pass reads one x, y pair while
        // slotIdx counts the parts filled.
        for (int i = 0; i < count && slotIdx < stats[0]; slotIdx++) {
            stats[slot] = tileBuffer[i << 1];
            stats[slot + 1] = tileBuffer[(i++ << 1) + 1];
            slot += 2;
            boolean newSprite = false;
            if (sprites[slotIdx] == null) {
                newSprite = true;
                setPart(slotIdx, 43, false, 0);
            }
            // A slot that held the marker (sheet 11) is switched back to sheet 43.
            if (sprites[slotIdx].sprite != GameState.animations[43]) {
                updatePart(slotIdx, 43, false, 0);
            }
            // Only a new part gets its animation here, so an existing part keeps playing where it
            // was.
            if (newSprite) {
                if (unitTable[variant][2] < 2) {
                    // The grown animation is 2 * column 2 when column 2 is below 2, else 2 *
                    // column 2 + 1; column 2 = 3 gives 7.
                    sprites[slotIdx].setAnimation(unitTable[variant][2] << 1, -1);
                } else {
                    sprites[slotIdx].setAnimation((unitTable[variant][2] << 1) + 1, -1);
                }
            }
            sprites[slotIdx].setOrientation(0);
        }
        count = MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, 3, 0, 0, false);
        for (int i = 0; i < count && slotIdx < stats[0]; slotIdx++) {
            stats[slot] = tileBuffer[i << 1];
            stats[slot + 1] = tileBuffer[(i++ << 1) + 1];
            slot += 2;
            boolean newSprite = false;
            if (sprites[slotIdx] == null) {
                newSprite = true;
                setPart(slotIdx, 43, false, 0);
            }
            if (sprites[slotIdx].sprite != GameState.animations[43]) {
                updatePart(slotIdx, 43, false, 0);
            }
            if (newSprite) {
                if (unitTable[variant][2] == 0) {
                    sprites[slotIdx].setAnimation(unitTable[variant][2], -1);
                } else {
                    sprites[slotIdx].setAnimation((unitTable[variant][2] << 1) + 1, -1);
                }
            }
            sprites[slotIdx].setOrientation(2);
        }
        // totalSlots counts young plus the marker, which always takes the last place filled.
        int totalSlots = stats[1];
        if (stats[8] >= 0) totalSlots++;
        int filled = 0;
        for (int pass = 0; pass < 2; pass++) {
            int tileType = pass == 0 ? 1 : 4;
        	count = MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, tileType, 0, 0, false);
            for (int i = 0; i < count && filled < totalSlots; i++, filled++) {
                stats[slot] = tileBuffer[i << 1];
                stats[slot + 1] = tileBuffer[(i << 1) + 1];
                if (sprites[slotIdx] == null) {
                    setPart(slotIdx, 43, false, 0);
                }
                slot += 2;
                // The last slot becomes the marker from sheet 11: animation 1 once stats[8] is 0,
                // animation 0 while it still counts.
                if (filled >= totalSlots - 1 && stats[8] >= 0) {
                    updatePart(slotIdx, 11, true, 0);
                    if (stats[8] == 0) {
                        sprites[slotIdx].setAnimation(1, -1);
                    } else {
                        sprites[slotIdx].setAnimation(0, -1);
                    }
                    sprites[slotIdx].setOrientation(2);
                    sprites[slotIdx].frameTime = 0;
                } else {
                    updatePart(slotIdx, 43, false, 0);
                    if (unitTable[variant][2] == 0) {
                        sprites[slotIdx].setAnimation(unitTable[variant][2] + 1, -1);
                    } else {
                        sprites[slotIdx].setAnimation((unitTable[variant][2] << 1) + 2, -1);
                    }
                    if (tileType == 1) {
                        sprites[slotIdx].setOrientation(2);
                    } else {
                        sprites[slotIdx].setOrientation(0);
                    }
                }
                slotIdx++;
            }
        }
        // Slots up to 3 past those filled are emptied, so fewer members show after one leaves.
        for (; slotIdx < 4; slotIdx++) {
            sprites[slotIdx] = null;
            s_partTypes[slotIdx] = -1;
            s_partFrameOffset[slotIdx] = -1;
            s_partEnable[slotIdx] = false;
        }
        MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, 0, 0, 0, false);
        stats[28] = tileBuffer[0];
        stats[29] = tileBuffer[1];
    }

    /**
     * Adds one grown member, rebuilds the sprites, reports event 13 and raises the rank; the old
     * box is merged into the redraw bounds first.
     */
    public final void addUnit(int mode) {
        accumulateBounds();
        stats[0]++;
        refreshSlots();
        ScriptRunner.dispatchEvent(13, variant, -1, -1);
        rankUp();
    }

    /**
     * Adds amount young (a negative amount removes), rebuilds the sprites and reports event 13.
     */
    private void addYoung(int amount) {
        stats[1] += amount;
        refreshSlots();
        ScriptRunner.dispatchEvent(13, variant, -1, -1);
    }

    /**
     * Shows icon animation on part 4, created from sheet 7 on first use; -1 only records that no
     * icon is shown.
     */
    private void setActionIcon(int icon) {
        if (icon != -1) {
            if (sprites[4] == null) {
                setPart(4, 7, true, 0);
            }
            sprites[4].setAnimation(icon, -1);
        }
        stats[5] = icon;
    }

    public final int getRank() {
        return stats[3];
    }

    /**
     * Starts the slot task: stats[8] counts down from column 9, stats[10] keeps the slot for
     * TalentTreeUtil, stats[13] is reset and dirty flags 0 and 7 are raised.
     */
    public final void enterNursery(int targetType) {
        stats[8] = unitTable[variant][9];
        stats[10] = targetType;
        stats[13] = 0;
        refreshSlots();
        GameState.dirtyFlags[7] = true;
        GameState.dirtyFlags[0] = true;
    }

    public final void tickTimers() {
        // Timers count down only while bit 1 of tickFlags is set, each frame by frameDelta plus catchUpTime. stats[8]
        // is -1 with no attack, positive while counting and 0 when done. Reaching 0 or below loads
        // the second countdown, stats[9], from unitTable[variant][34].
        if ((GameState.tickFlags & 1) != 0) {
            if (stats[8] > 0) {
                stats[8] -= GameState.frameDelta + catchUpTime;
                if (stats[8] <= 0) {
                    stats[8] = 0;
                    stats[9] = unitTable[variant][34];
                    refreshSlots();
                }
            }
            if (stats[8] == 0 && !ScriptRunner.hasBlockingScript()) {
                stats[9] -= GameState.frameDelta + catchUpTime;
                if (stats[9] < 0) {
                    stats[9] = 0;
                }
            }
        }
    }

    public final void leaveNursery() {
        // This is set to -1 before addYoung so that its refreshSlots no longer shows an attack
        // marker.
        stats[8] = -1;
        addYoung(1);
        refreshSlots();
        // Frees the slot held in stats[10] before it is cleared.
        TalentTreeUtil.clearSlot(stats[10]);
        stats[10] = -1;
        ScriptRunner.dispatchEvent(8, variant, -1, -1);

        if (stats[13] == 1) {
            stats[13] = 0;
        }

        // Every branch plays sound 8.
        switch (unitTable[variant][39]) {
            case 0:
                SoundHelper.playSound(8, 0, false);
                break;
            case 2:
                SoundHelper.playSound(8, 0, false);
                break;
            case 3:
                SoundHelper.playSound(8, 0, false);
                break;
            default:
                SoundHelper.playSound(8, 0, false);
                break;
        }

        GameState.attackActive = false;
        // Spawns a variant 0 pickup worth unitTable column 23 at the anchor.
        GameObject.spawnChild(this, 0, unitTable[variant][23]);
        rankUp();
        GameState.dirtyFlags[7] = true;
        GameState.dirtyFlags[0] = true;
    }

    /**
     * Stops the slot task with no reward, frees the slot and rebuilds the sprites without the
     * marker.
     */
    public final void cancelNursery() {
        stats[8] = -1;
        TalentTreeUtil.clearSlot(stats[10]);
        stats[10] = -1;
        refreshSlots();
        GameState.dirtyFlags[7] = true;
        GameState.dirtyFlags[0] = true;
    }

    /** Takes a unit whose slot task has run out (stats[8] 0) back from its slot, with the task's reward. */
    final void activate() {
        if (stats[8] == 0) {
            leaveNursery();
        }
    }

    /** Fired by the three emit timers of a kind-39 object on map 0; the code shows no effect of it. */
    private void emitParticle() {
    }

    private void updateActionIcon() {
        // Icons are checked in priority order. An icon of -1 makes drawAnimalOverlay stop drawing
        // sprites[4].
        if (stats[8] == 0) {
            // With stats[8] at 0, icon 14 means stats[9] has run out and icon 12 that it still
            // counts.
            if (stats[9] == 0) {
                setActionIcon(14);
            } else {
                setActionIcon(12);
            }
        } else if (state == 9) {
            setActionIcon(18);
        } else if (state == 2) {
            setActionIcon(15);
        } else if (state == 4) {
            setActionIcon(0);
        } else if (stats[5] != -1) {
            setActionIcon(-1);
        }
    }

    /**
     * Loads the animal's countdown: 100 ms in state 1 or unitTable column 20 in state 3, with
     * stats[7] keeping the starting value. Other states leave stats[6] as it is.
     */
    private void resetSpeed() {
        if (state == 1) {
            stats[6] = 100;
        } else if (state == 3) {
            stats[6] = unitTable[variant][20];
        }
        stats[7] = stats[6];
    }

    /**
     * Income is unitTable column 26 per member, grown and young, raised by computeBonus percent.
     * Column 26 = 10 with 3 members and 15 % gives 30 + 450 / 100 = 34.
     */
    private int computeIncome(boolean isBuilding) {
        int totalUnits = stats[0] + stats[1];
        int baseCost = 0;
        for (int i = 0; i < totalUnits; i++) {
            baseCost += unitTable[variant][26];
        }
        return baseCost + baseCost * computeBonus(true, true) / 100;
    }

    /**
     * Percent bonus: the aura from stats[18] when includeAura is set, and above rank 0 also 15 for
     * rank 1 or 25 for rank 2, plus unitTable column 29, 30 or 31 for 2, 3 or 4 members. Rank 0
     * gets only the aura.
     */
    private int computeBonus(boolean isBattle, boolean includeAura) {
        int bonus = 0;
        if (includeAura) {
            bonus += stats[18];
        }
        if (stats[3] == 0) {
            return bonus;
        }
        if (stats[3] == 1) {
            bonus += 15;
        } else if (stats[3] == 2) {
            bonus += 25;
        }
        int totalUnits = stats[0] + stats[1];
        if (totalUnits == 2) {
            bonus += unitTable[variant][29];
        } else if (totalUnits == 3) {
            bonus += unitTable[variant][30];
        } else if (totalUnits == 4) {
            bonus += unitTable[variant][31];
        }
        return bonus;
    }

    /**
     * Feed cost from unitTable column 11 + members: one member reads column 12 and four read
     * column 15. With no members it is 0.
     */
    private int getFeedCost() {
        int total = getTotal();
        int cost = 0;
        if (total > 0) {
            cost = unitTable[variant][12 + total - 1];
        }
        return cost;
    }

    public final boolean canEnterNursery() {
        // Checks run in a fixed order and the first failure decides GameState.lastError: 4 wrong kind,
        // 1 stats[0] below 2, 2 stats[8] not negative, 3 stats[1] at or over the cap in unitTable
        // column 7. 0 means allowed.
        if (kind != 39) {
            GameState.lastError = 4;
            return false;
        } else if (stats[0] < 2) {
            GameState.lastError = 1;
            return false;
        } else if (stats[8] >= 0) {
            GameState.lastError = 2;
            return false;
        } else {
            if (stats[1] >= unitTable[variant][7]) {
                GameState.lastError = 3;
                return false;
            } else {
                GameState.lastError = 0;
                return true;
            }
        }
    }

    /**
     * Counts as in the slot while stats[8] runs, and still once it is 0 while stats[9] is 0 or
     * more.
     */
    public final boolean isInNursery() {
        if (kind != 39) {
            return false;
        }
        if (stats[8] > 0 || (stats[8] == 0 && stats[9] >= 0)) {
            return true;
        }
        return false;
    }

    public final void init() {
        startAnimalCollect();
    }

    /**
     * Starts collecting: timer task 1 for 500 ms in status 1, which pays the income when the timer
     * ends, and state 1 with its 100 ms countdown after that.
     */
    private void startAnimalCollect() {
        setTimer(1, 500);
        state = 1;
        resetSpeed();
        queueState(1);
    }

    /**
     * First animal of variantId on mapId with at most one grown member and young not above
     * unitTable column 7. The animal chosen for a purchase is skipped while it carries flag 0x200.
     */
    static GameObject findFreeUnit(int variantId, int c, int d, int mapId) {
        GameObject unit;
        if ((unit = findFirst(39, variantId, mapId, -1)) != null && (GameState.chosenNurseryAnimal != unit || (GameState.chosenNurseryAnimal.flags & 0x200) == 0) && 2 - unit.stats[0] >= 1 && unitTable[unit.variant][7] - unit.stats[1] >= 0) {
            return unit;
        }
        return null;
    }

    /**
     * First matching animal that canEnterNursery accepts; GameState.lastError is left as that
     * check set it.
     */
    static GameObject findAvailableUnit(int variantId, int mapId) {
        GameObject unit;
        if ((unit = findFirst(39, variantId, mapId, -1)) != null && unit.canEnterNursery()) {
            return unit;
        }
        return null;
    }

    /**
     * True when the first animal of variantId on map 0 has two or more grown members.
     */
    static boolean hasPair(int variantId, int c) {
        GameObject unit;
        if ((unit = findFirst(39, variantId, 0, -1)) != null && unit.stats[0] >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Sets state on the first matching animal, re-enters status 0 and closes any open popup.
     */
    static boolean activateUnit(int variantId, int newState, int mapId) {
        GameObject unit;
        if ((unit = findFirst(39, variantId, mapId, -1)) != null) {
            unit.state = newState;
            unit.queueState(0);
            unit.closePopup();
            return true;
        }
        return false;
    }

    public final int getTotal() {
        return stats[0] + stats[1];
    }

    /**
     * Walks all animals of variantId on map 0; the first with the highest member count wins ties.
     * It resets the shared search cursor.
     */
    static GameObject findStrongest(int variantId, int i) {
        GameObject strongest = null;
        int bestTotal = -1;
        for (GameObject unit = findFirst(39, variantId, 0, -1); unit != null; unit = nextMatch(39, variantId, 0, -1)) {
            if (unit.getTotal() > bestTotal) {
                strongest = unit;
                bestTotal = unit.getTotal();
            }
        }
        return strongest;
    }

    /**
     * Sum of member counts over all animals of variantId on map 0; resets the shared search
     * cursor.
     */
    static int sumTotals(int variantId, int i) {
        int sum = 0;
        for (GameObject unit = findFirst(39, variantId, 0, -1); unit != null; unit = nextMatch(39, variantId, 0, -1)) {
            sum += unit.getTotal();
        }
        return sum;
    }

    /**
     * Raises stats[3] by one up to 2 and restarts the three emit timers from columns 36 to 38.
     * stats[4] still holds the old rank, so the next update shows the level label.
     */
    final void rankUp() {
        int rank = 0;
        if ((rank = stats[3]) == 1) {
            stats[3] = 2;
        } else if (rank == 0) {
            stats[3] = 1;
        }
        stats[14] = unitTable[variant][36];
        stats[15] = unitTable[variant][37];
        stats[16] = unitTable[variant][38];
    }

    /**
     * Lowers the rank by one down to 0 and restarts the emit timers.
     */
    private void rankDown() {
        int rank = 0;
        if ((rank = stats[3]) == 1) {
            stats[3] = 0;
        } else if (rank == 2) {
            stats[3] = 1;
        }
        stats[14] = unitTable[variant][36];
        stats[15] = unitTable[variant][37];
        stats[16] = unitTable[variant][38];
    }

    public final void removeYoung() {
        // clears the bit belonging to the current slot
        stats[12] &= ~(1 << (stats[2] + 1));
        // Removes one young and reports event 25; with stats[2] = 3 the bit cleared above is bit
        // 4, value 16.
        addYoung(-1);
        ScriptRunner.dispatchEvent(25, variant, -1, -1);
    }

    /**
     * Opens on tab stats[3] when called with allowResume false, or when the slot task has not just
     * finished and the animal is counting (state 1 or 3). An open popup closes only with
     * allowResume and no blocking script.
     */
    private void toggleAnimalPopup(boolean allowResume) {
        if (popupOpen) {
            // While the popup is open, only a press with no blocking script closes it, and nothing
            // else happens.
            if (!ScriptRunner.hasBlockingScript() && allowResume) {
                closePopup();
                return;
            }
        } else if (!allowResume || stats[8] != 0 && (state == 1 || state == 3)) {
            openPopup(stats[3]);
        }
    }

    static boolean allAtRank(int rank) {
        for (int i = 0; i < objects.length; i++) {
            // Returns true when every kind-39 object in the current area has stats[3] equal to
            // rank, and also when there are none.
            if (objects[i] != null && objects[i].kind == 39 && objects[i].mapIndex == GameState.currentMap && objects[i].stats[3] != rank) {
                return false;
            }
        }
        return true;
    }

    static boolean anyAtRank(int rank) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null && objects[i].kind == 39 && objects[i].mapIndex == GameState.currentMap && objects[i].stats[3] == 4) {
                return true;
            }
        }
        return false;
    }

    private void setupAnimal(boolean restored) {
        // Animals draw in mode 0: only their member parts (event 12) go through the per-frame draw
        // pass.
        setDrawMode(0);
        width = unitTable[variant][21];
        height = unitTable[variant][22];
        // Width and height must be set before searching for a free spot. pixelToTile fills
        // GameState.tileOutX/Y, which setTile reads right after, so these three calls keep this
        // order.
        mapIndex = findMapFor(posX, posY, width, height);
        GameState.pixelToTile(mapIndex, posX, posY);
        setTile(mapIndex, GameState.tileOutX, GameState.tileOutY);
        spriteIndex = 36;
        // 33 part slots; refreshSlots fills 0 to 3 and the icon uses 4.
        allocParts(33);
        refreshSlots();
        insertSorted(this);
        // With restored set, the object keeps its existing state and skips flag 8192.
        if (restored) {
            setActionIcon(stats[5]);
            return;
        }
        flags |= 8192;
        setActionIcon(-1);
        if (mapIndex != 0) {
            state = 11;
        } else {
            state = 3;
        }
        resetSpeed();
    }

    /**
     * Draws a pickup's part: at its map spot in status 0 while stats[1] is above 0 or in the shown
     * part of each 500 ms cycle, and at the fly point in status 1.
     */
    private void updateSprite() {
        if (sprites[0] == null) {
            return;
        }
        if (status == 0) {
            if (stats[1] > 0 || stats[1] % 500 <= 300) {
                sprites[0].x = posX - GameState.cameraX;
                sprites[0].y = posY - GameState.cameraY;
                sprites[0].update();
            }
        } else {
            sprites[0].x = flyX;
            sprites[0].y = flyY;
            sprites[0].update();
        }
    }

    /**
     * Body draw with the object's palette, restoring the sheet's own afterwards.
     */
    private void drawBuilding() {
        int savedPalette = GameState.animations[spriteIndex].getPalette();
        GameState.animations[spriteIndex].setPalette(paletteIndex);
        GameState.animations[spriteIndex].drawFrame(GameState.graphics, frame, posX - GameState.cameraX, posY + GameState.cameraOffsetY - GameState.cameraY, 0, 0, 0);
        GameState.animations[spriteIndex].setPalette(savedPalette);
    }

    private void drawBuildingMarker() {
        Camera.enqueue(0, GameState.animations[spriteIndex], frame, posX, posY, 0);
    }

    private void toggleBuildingPopup(boolean allowResume) {
        if (popupOpen) {
            if (!ScriptRunner.hasBlockingScript()) {
                if (allowResume) {
                    closePopup();
                }
            }
        } else {
            // A service building's action list (nursery, book, item 25, fund) is its kind table's.
            openPopup(attackTable[variant][7]);
        }
        ViewControl.resetInputState();
    }

    /**
     * A building being bought (flag 0x200) or built (stats[5] >= 0) gets its finished look:
     * attackTable column 1 = 3 uses sheet 33 frame 3, other values sheet 32 + column 1 frame 1.
     * Either way the anchor is read again into stats[0..1] and the box is merged into the redraw
     * bounds.
     */
    public final void updateBuildingFrame() {
        if ((flags & (1 << 9)) != 0 || stats[5] >= 0) {
            if (attackTable[variant][1] == 3) {
                spriteIndex = 33;
                frame = 3;
            } else {
                spriteIndex = 32 + attackTable[variant][1];
                frame = 1;
            }
        }
        MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, 0, 0, 0, true);
        stats[0] = tileBuffer[0];
        stats[1] = tileBuffer[1];
        accumulateBounds();
    }

    /**
     * Places the icon part 0 at the anchor, then draws the progress bar in status 1 or the icon
     * when one is set.
     */
    private void drawBuildingOverlay() {
        if (sprites[0] != null) {
            sprites[0].x = posX + stats[0] - GameState.cameraX;
            sprites[0].y = posY + stats[1] - GameState.cameraY;
        }
        if (status == 1) {
            drawProgressBar();
            return;
        }
        if (stats[2] != -1) {
            sprites[0].update();
        }
    }

    /**
     * Icon on part 0 from sheet 7, created on first use; -1 only records that none is shown.
     */
    private void setBuildingIcon(int icon) {
        if (icon != -1) {
            if (sprites[0] == null) {
                setPart(0, 7, true, 0);
            }
            sprites[0].setAnimation(icon, -1);
        }
        stats[2] = icon;
    }

    /**
     * Variant 1 is the one isNursery reports; every other variant returns true here and counts its
     * output time.
     */
    public static boolean isNotNurseryVariant(int n) {
        if (n != 1) {
            return true;
        }
        return false;
    }

    public static boolean isNurseryVariant(int n) {
        if (!isNotNurseryVariant(n)) {
            return true;
        }
        return false;
    }

    public static boolean isNotNurseryValue(int n) {
        return isNotNurseryVariant(n);
    }

    public final boolean isNursery() {
        if (!isNotNurseryVariant(this.variant)) {
            return true;
        }
        return false;
    }

    public final boolean isNotNursery() {
        return isNotNurseryVariant(this.variant);
    }

    /**
     * Output time in units of 5000: column 8 = 12000 gives 2.
     */
    private int getCostTier() {
        return attackTable[variant][8] / 5000;
    }

    /**
     * attackTable column 12, the amount paid out when output is collected.
     */
    private int getMaxLevel() {
        return attackTable[variant][12];
    }

    public final void applyPaidBoost() {
        startBuildingCollect();
    }

    /**
     * Clears the icon and starts timer task 1 for 500 ms in status 1; the status 1 handler pays
     * out when it ends.
     */
    private void startBuildingCollect() {
        setBuildingIcon(-1);
        setTimer(1, 500);
        queueState(1);
    }

    /**
     * Sizes the building from attackTable columns 2 and 3, places it and links it in mode 1. A new
     * one under construction (stats[5] < 0) shows icon 10 in state 7; a built one counts its
     * output in state 3, or idles in state 0 when column 8 is 0.
     */
    private void setupBuilding(boolean restored) {
        setDrawMode(1);
        width = attackTable[variant][2];
        height = attackTable[variant][3];
        spriteIndex = -1;
        frame = 0;
        updateBuildingFrame();
        mapIndex = findMapFor(posX, posY, width, height);
        GameState.pixelToTile(mapIndex, posX, posY);
        setTile(mapIndex, GameState.tileOutX, GameState.tileOutY);
        allocParts(1);
        insertSorted(this);
        if (restored) {
            setBuildingIcon(stats[2]);
            return;
        }
        flags |= 8192;
        if (mapIndex != 0) {
            state = 11;
        } else if (stats[5] < 0) {
            setBuildingIcon(10);
            state = 7;
        } else {
            setBuildingIcon(-1);
            // A service building (the nursery, the book's, the fund's, the games house) has no time.
            if (attackTable[variant][8] != 0) {
                stats[3] = attackTable[variant][8];
                state = 3;
            } else {
                state = 0;
            }
        }
    }

    /**
     * Draws the growth frame, and once fully grown the ripeness overlay from sheet 41.
     */
    private void drawTree() {
        int savedPalette = GameState.animations[spriteIndex].getPalette();
        GameState.animations[spriteIndex].setPalette(paletteIndex);
        GameState.animations[spriteIndex].drawFrame(GameState.graphics, frame, posX - GameState.cameraX, posY + GameState.cameraOffsetY - GameState.cameraY, 0, 0, 0);
        GameState.animations[spriteIndex].setPalette(savedPalette);

        int limit;
        if (stats[4] >= (limit = distanceTable[variant][9])) {
            int overlayFrame;
            if (stats[5] < 2) {
                overlayFrame = stats[5];
            } else {
                // Values 0 and 1 of stats[5] are frames directly. From 2 on, the frame is 2 + 2 *
                // distanceTable column 4, e.g. 3 gives frame 8.
                overlayFrame = 2 + (distanceTable[variant][4] << 1);
            }

            GameState.animations[41].drawFrame(GameState.graphics, overlayFrame, posX - GameState.cameraX, posY + GameState.cameraOffsetY - GameState.cameraY, 0, 0, 0);
        }
    }

    /**
     * Queues the tree frame and, from ripeness 2 on, the overlay frame; lower ripeness queues no
     * overlay here.
     */
    private void drawTreeMarker() {
        Camera.enqueue(0, GameState.animations[spriteIndex], frame, posX, posY, 0);
        AnimationPlayer overlay = GameState.animations[41];
        if (stats[5] < 2) {
            return;
        } else {
            Camera.enqueue(0, overlay, 2 + (distanceTable[variant][4] << 1), posX, posY, 0);
        }
    }

    /**
     * Draws part 0 at the tree's spot while it plays an animation.
     */
    private void updateAction() {
        if (sprites[0].animation != -1) {
            sprites[0].x = posX - GameState.cameraX;
            sprites[0].y = posY - GameState.cameraY;
            sprites[0].update();
        }
    }

    public final void updateTreeFrame() {
        int limit = distanceTable[variant][9];
        // The frame follows stats[4] until it reaches the limit in distanceTable column 9, or flag bit
        // 9 is set; after that it stays at the limit. E.g. limit 4 and stats[4] 2 gives frame 2.
        if ((flags & (1 << 9)) == 0 && stats[4] < limit) {
            frame = stats[4];
        } else {
            frame = limit;
        }
        MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, 0, 0, 0, true);
        stats[0] = tileBuffer[0];
        stats[1] = tileBuffer[1];
    }

    /**
     * Progress bar in status 1; otherwise icon part 1 when an icon is set.
     */
    private void drawTreeOverlay() {
        if (status == 1) {
            drawProgressBar();
            return;
        }
        if (stats[2] != -1) {
            sprites[1].update();
        }
    }

    /**
     * Icon on part 1 from sheet 7, created on first use; part 0 is the tree's own effect sprite.
     */
    private void setTreeIcon(int icon) {
        if (icon != -1) {
            if (sprites[1] == null) {
                setPart(1, 7, true, 0);
            }
            sprites[1].setAnimation(icon, -1);
        }
        stats[2] = icon;
    }

    /**
     * Stores ripeness and merges the box into the redraw bounds so the overlay change gets
     * repainted.
     */
    private void setRipeness(int cooldown) {
        stats[5] = cooldown;
        accumulateBounds();
    }

    /**
     * Harvest: clears the icon, runs timer task 9 for 1500 ms in status 1 and sets ripeness to
     * column 10.
     */
    public final void startHarvest() {
        setTreeIcon(-1);
        setTimer(9, 1500);
        setRipeness(distanceTable[variant][10]);
        queueState(1);
    }

    /**
     * Like activateUnit for the first matching tree, also setting its icon: 1 for state 4, 11 for
     * state 6, none otherwise.
     */
    static boolean activateUnitAt(int variantId, int newState, int mapId) {
        GameObject o;
        if ((o = findFirst(41, variantId, mapId, -1)) != null) {
            o.state = newState;
            o.queueState(0);
            if (o.state == 4) {
                o.setTreeIcon(1);
            } else if (o.state == 6) {
                o.setTreeIcon(11);
            } else {
                o.setTreeIcon(-1);
            }
            return true;
        }
        return false;
    }

    /**
     * Opens on tab 0 when closed; an open popup closes with allowResume and no blocking script.
     * Input is reset either way.
     */
    private void toggleTreePopup(boolean allowResume) {
        if (popupOpen) {
            if (!ScriptRunner.hasBlockingScript()) {
                if (allowResume) {
                    closePopup();
                }
            }
        } else {
            openPopup(0);
        }
        ViewControl.resetInputState();
    }

    /**
     * Sizes the tree from distanceTable columns 1 and 2 and places it in mode 1 with its effect on
     * part 0. A new tree on map 0 is growing (state 8, icon 11) below column 9, ripe (state 4,
     * icon 1) once stats[5] reaches column 10, and otherwise counts from column 11 in state 3.
     */
    private void setupTree(boolean restored) {
        setDrawMode(1);
        width = distanceTable[variant][1];
        height = distanceTable[variant][2];
        spriteIndex = 31;
        updateTreeFrame();
        mapIndex = findMapFor(posX, posY, width, height);
        GameState.pixelToTile(mapIndex, posX, posY);
        setTile(mapIndex, GameState.tileOutX, GameState.tileOutY);
        allocParts(2);
        setPart(0, 28, true, 0);
        insertSorted(this);
        if (restored) {
            setTreeIcon(stats[2]);
            return;
        }
        flags |= 8192;
        setTreeIcon(-1);
        if (mapIndex != 0) {
            state = 11;
        } else {
            int limit = distanceTable[variant][9];
            int required = distanceTable[variant][10];
            if (stats[4] >= limit) {
                if (stats[5] >= required) {
                    setTreeIcon(1);
                    state = 4;
                    stats[3] = 0;
                } else {
                    setTreeIcon(-1);
                    state = 3;
                    stats[3] = distanceTable[variant][11];
                }
            } else {
                setTreeIcon(11);
                state = 8;
            }
        }
    }

    /**
     * Draws the fruit part 1 over the tree and keeps its box in drawnBox for the redraw
     * rectangles.
     */
    private void drawTreeFruit() {
        Camera sprite = sprites[1];
        sprite.x = posX - GameState.cameraX;
        sprite.y = posY + GameState.cameraOffsetY - GameState.cameraY;
        sprite.update();
        Camera shown = sprites[1];
        // With no animation running, drawnBox keeps the last box.
        if (shown.animation >= 0) {
            int[] box = GameState.boundsOf(shown, shown.x, shown.y);
            drawnBox[0] = box[0];
            drawnBox[1] = box[1];
            drawnBox[2] = box[2];
            drawnBox[3] = box[3];
        }
    }

    private void handleWandererInput() {
        int action;
        // Before reading input the visitor picks up a waiting quest if it shows none.
        takeWaitingQuest();
        if ((action = chooseAction()) == 2) {
            GameState.logMessage(" VISITOR CLICKED!!!!! OPEN QUEST ");
            // The tap starts the quest (its start condition 5, event 28 with its id) and the
            // visitor, its bubble gone, may take another.
            ScriptRunner.dispatchEvent(28, GameState.scriptStates[stats[9]][0], -1, -1);
            setTargetSlot(-1);
            ScriptRunner.openQuest(stats[9]);
            ViewControl.resetInputState();
        }
    }

    /**
     * Draws the wanderer: its walking part (1) at its place on the screen, and the bubble of its
     * quest (part 0).
     */
    private void drawWanderer() {
        sprites[1].x = posX - GameState.cameraX;
        sprites[1].y = posY + GameState.cameraOffsetY - GameState.cameraY;
        sprites[1].update();
        drawBubble();
    }

    /**
     * A visitor showing no quest takes the first waiting one that no other visitor shows: a quest
     * neither finished nor running whose start condition is a visitor's tap (condition 5), into
     * stats[9], and shows its bubble (part 0, localOffsets[2]).
     */
    private void takeWaitingQuest() {
        // The loop ends once a bubble shows; off map 0 setTargetSlot does nothing, so the scan
        // goes on to the end.
        for (int s = 0; localOffsets[2] == -1 && s < GameState.scriptCount; s++) {
            boolean waiting = GameState.scriptStates[s][1] == 0 && GameState.scriptStates[s][2] == 0
                    && GameState.scriptConditions[s].length > 0;
            // Every condition of the quest must be 5; a quest with no conditions was already
            // excluded above.
            for (int c = 0; waiting && c < GameState.scriptConditions[s].length; c++) {
                waiting = GameState.scriptConditions[s][c][0] == 5;
            }
            // Only one visitor shows a quest: the tap that starts it clears only its own bubble, and
            // the others' would stay on the running, then finished, quest and reopen its details.
            for (int i = 0; waiting && i < capacity; i++) {
                GameObject o = objects[i];
                waiting = o == null || o.kind != 102 || o.stats[9] != s || o.localOffsets[2] == -1;
            }
            if (waiting) {
                stats[9] = s;
                setTargetSlot(0);
            }
        }
    }

    /** Runs while a stopped wanderer waits for its last animation; the code shows no effect of it. */
    private void updateFade() {
    }

    /**
     * True only when all four neighbouring cells are blocked.
     */
    private boolean shouldStop() {
        if (!canMoveTo(0) && !canMoveTo(1)) {
            if (!canMoveTo(2) && !canMoveTo(3)) {
                return true;
            }
        }
        return false;
    }

    private void pickWanderTarget() {
        // pick a new heading only when going straight on is blocked or a side turn is open
        if (!canMoveTo(stats[2]) || canMoveTo(turnLeft()) || canMoveTo(turnRight())) {
            // Roll 0 keeps straight on when it can, else turns back, right or left in that order;
            // roll 1 tries right, left, back; roll 2 tries left, right, back.
            int roll = Math.abs(GameState.random.nextInt()) % 3;
            if (roll == 0) {
                if (!canMoveTo(stats[2])) {
                    if (!canMoveTo(turnBack())) {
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

        // With 4096 and 2048 (16 and 8 px in 8.8) the leg steps are heading 0 (-16, -8), 1 (16,
        // -8), 2 (16, 8) and 3 (-16, 8).
        int dir = stats[2];
        // position and speed in 8.8 fixed point
        stats[3] = posX << 8;
        stats[4] = posY << 8;
        stats[6] = 4096;
        stats[7] = 2048;
        if (dir == 0 || dir == 3) {
            stats[6] = -stats[6];
        }
        if (dir == 0 || dir == 1) {
            stats[7] = -stats[7];
        }
        // Leg length, 0 to 320 px in 8.8; progress in status 1 runs modulo this value, so it must
        // not be 0 there.
        stats[5] = GameState.randomRange(0, 320 << 8);
        sprites[1].setAnimation(dir, -1);
    }

    /**
     * Heading 0 is y - 1, 1 is x + 1, 2 is y + 1 and 3 is x - 1; true when ScriptRunner reports
     * that cell empty.
     */
    private boolean canMoveTo(int dir) {
        int x = this.tileX;
        int y = this.tileY;
        switch (dir) {
            case 0:
                y--;
                break;
            case 1:
                x++;
                break;
            case 2:
                y++;
                break;
            case 3:
                x--;
                break;
        }
        return ScriptRunner.isCellEmpty(x, y);
    }

    /**
     * Looks one and then two tiles ahead in heading dir for tile value 39 and returns that
     * distance. It gives -1 at once for a cell outside the map or holding -1, and also when
     * neither tile matches.
     */
    private int findPathDistance(int dir, int tileValue, int maxSteps) {
        for (int j = 1; j <= 2; j++) {
            int x = this.tileX;
            int y = this.tileY;
            switch (dir) {
                case 0:
                    y -= j;
                    break;
                case 1:
                    x += j;
                    break;
                case 2:
                    y += j;
                    break;
                case 3:
                    x -= j;
                    break;
            }
            // The map is stored row by row, with the current area's row width taken from
            // GameState.mapData[currentMap][1].
            byte tile = GameLoader.isInsideMap(x, y) ? GameState.tileLayer1[x + GameState.mapData[GameState.currentMap][1] * y] : -1;
            if (tile == 39) {
                return j;
            } else if (tile == -1) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Headings wrap modulo 4: with stats[2] = 3, back is 1, right is 0 and left is 2.
     */
    private int turnBack() {
        return (stats[2] + 2) % 4;
    }

    private int turnRight() {
        return (stats[2] + 1) % 4;
    }

    private int turnLeft() {
        return stats[2] > 0 ? stats[2] - 1 : 3;
    }

    /**
     * Sets up this object as a spawner: loads its sprite offsets, places it on
     * a free spot of its layer and stores the anchor tile in stats[2..3].
     */
    private void setupEntrance(boolean restored)
    {
        setDrawMode(0);
        flags |= 0x2000;
        spriteIndex = 30;
        frame = 1;
        localOffsets = new int[3];
        MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, pointBuffer, 0, 0, 0, true);
        // The bubble sits at the first point of frame 1.
        localOffsets[0] = pointBuffer[0] - 0;
        localOffsets[1] = pointBuffer[1] - 0;
        allocParts(1);
        setPart(0, 7, true, 0);
        setPart(0, 7, true, 0);
        setTargetSlot(-1);
        this.setTargetSlot(-1);
        width = 0;
        height = 0;
        insertSorted(this);
        int anchorX = -1;
        int anchorY = -1;
        // The anchor is the first type 1 point of frame 0 moved to posX/posY, or -1, -1 when the
        // frame has none.
        if (MapLayerUtils.collectTiles(GameState.animations[spriteIndex], 0, pointBuffer, 1, posX, posY, true) > 0)
        {
            anchorX = pointBuffer[0];
            anchorY = pointBuffer[1];
        }
        mapIndex = findMapFor(anchorX, anchorY, 1, 1);
        GameState.pixelToTile(mapIndex, posX, posY);
        setTile(mapIndex, GameState.tileOutX, GameState.tileOutY);
        GameState.pixelToTile(mapIndex, anchorX, anchorY);
        // Visitors appear on this tile.
        stats[2] = GameState.tileOutX;
        stats[3] = GameState.tileOutY;
        wandererCount = 0;
        // The first spawn check comes after 5000 ms.
        stats[1] = 5000;
        // A restored spawner keeps the current stats[0]. Otherwise it takes the selected id.
        if (!restored)
        {
            stats[0] = GameState.entranceWaitTime;
        }
    }

    /**
     * Spawner tick. While bit 2 of the game flags is set and the timer has run
     * out, spawns a new object of type 102 at the anchor tile unless eight of
     * them already exist, then restarts the timer.
     */
    private void spawnVisitors()
    {
        // Spawning runs only while bit value 2 of tickFlags is set. Otherwise the spawner just
        // shows frame 1.
        boolean spawning = (GameState.tickFlags & 2) != 0;
        int previousFrame = frame;

        if (spawning)
        {
            frame = 0;
            if (isStatZero(1))
            {
                int count = 0;
                // findFirst resets the shared search cursor.
                for (GameObject other = findFirst(102, -1, GameState.currentMap, -1);
                        other != null;
                        other = nextMatch(102, -1, GameState.currentMap, -1))
                {
                    count++;
                }
                wandererCount = count;

                if (wandererCount < 8)
                {
                    int anchorTileX = stats[2];
                    int anchorTileY = stats[3];
                    int mapId = mapIndex;

                    GameObject spawned = null;

                    // A new object appears only when the anchor cell is empty and objects has a
                    // free slot. Either way the timer restarts below.
                    if (ScriptRunner.isCellEmpty(anchorTileX, anchorTileY) && findFreeSlot() >= 0)
                    {
                        // Asked again for the slot to fill.
                        int slot = findFreeSlot();
                        if (slot >= 0) { objects[slot] = new GameObject(); }
                        GameObject newObj = objects[slot];
                        spawned = newObj;
                        newObj.stats = new int[10];
                        newObj.stats[0] = 0;
                        newObj.stats[1] = 2000;
                        newObj.stats[9] = -1;
                        newObj.kind = 102;
                        newObj.variant = 0;
                        newObj.slotIndex = slot;
                        newObj.flags = 0;
                        newObj.mapIndex = mapId;
                        newObj.tileX = anchorTileX;
                        newObj.tileY = anchorTileY;
                        GameState.toScreen(newObj.mapIndex, newObj.tileX, newObj.tileY);
                        newObj.posX = GameState.screenX;
                        newObj.posY = GameState.screenY;
                        newObj.width = 1;
                        newObj.height = 1;
                        // Body sheet 37 or 38, chosen at random.
                        newObj.spriteIndex = Math.abs(GameState.random.nextInt()) % 2 + 37;
                        newObj.frame = 0;
                        newObj.allocParts(2);
                        newObj.setPart(0, 7, true, 0);
                        newObj.setPart(1, newObj.spriteIndex, false, 0);
                        newObj.localOffsets = new int[3];
                        // Bubble 16 px right of and 40 px above the visitor, with no quest shown
                        // yet.
                        newObj.localOffsets[0] = 16;
                        newObj.localOffsets[1] = -40;
                        newObj.localOffsets[2] = -1;
                        insertSorted(newObj);
                        // Applies status 0 at once; its enter event sets stats[0] to 0, so the
                        // next update starts walking.
                        newObj.resetState(true);
                    }
                    if (spawned != null) { wandererCount++; }
                }
                // nextInt() % 5000 lies in -4999..4999, so the next check comes 5001 to 14999 ms
                // later.
                stats[1] = 10000 + GameState.random.nextInt() % 5000;
            } else {
                // Counts down by frame time only; catch-up time is left for the bubble countdown.
                countDownStat(1, false);
            }
        } else
        {
            frame = 1;
        }

        // A switch between frames 0 and 1 asks for a full redraw.
        if (frame != previousFrame) { GameState.needsRedraw = true; }
    }

    /**
     * Closes the popup once no script is blocking, or opens it on tab 0 when
     * it is closed.
     */
    private void toggleEntrancePopup()
    {
        if (popupOpen)
        {
            // While the popup is open, the close waits until no blocking script is running.
            if (!ScriptRunner.hasBlockingScript())              { closePopup(); }
        } else
        { openPopup(0); }
    }

    /**
     * Draws the chest's content (clipped to the object's bottom edge) while
     * stats[6] is 1, then the base sprite and, in state 5, a highlight.
     */
    private void drawChest()
    {
        // The content is drawn only while stats[6] is exactly 1. It is clipped to rows above posY, so
        // nothing of it shows below the object's bottom edge.
        if (stats[6] == 1)
        {
            int oldClipX = GameState.getClipX(GameState.graphics, true);
            int oldClipY = GameState.getClipY(GameState.graphics, true);
            int oldClipW = GameState.getClipWidth(GameState.graphics, true);
            int oldClipH = GameState.getClipHeight(GameState.graphics, true);

            GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, posY, true);

            if (stats[0] == 0)
            {
                GameState.animations[43].drawFrame(GameState.graphics, stats[1], this.posX
                        , this.posY - 12 - stats[4], 0, 0, 0);
            } else
            {
                sprites[0].x = posX;
                sprites[0].y = this.posY - 12 - stats[4];
                sprites[0].update();
            }
            GameState.setClip(GameState.graphics, oldClipX, oldClipY, oldClipW, oldClipH, true);
        }

        sprites[1].x = posX;
        sprites[1].y = posY;
        sprites[1].update();

        MapController.selectMainFont();
            if (status == 5)
            { GameState.animations[15].drawFrame(GameState.graphics, 0, posX, (posY - 12), 0, 0, 0); }
    }

    /**
     * Tests whether the pointer lies in a 44x50 pixel box around this
     * object's screen position, raised by 22 pixels.
     */
    private boolean isChestTapped() {
        if (!GameState.pointerTapped(500)) { return false; }
        hitBox[0] = posX - 22; hitBox[1] = posY - 22 - 25;
        hitBox[2] = posX + 22; hitBox[3] = posY - 22 + 25;
        return isPointInRect(hitBox, GameState.pointerX, GameState.pointerY);
    }

    /**
     * Fills the chest: stats[0] = unitState and stats[1] = targetIndex. A non-zero unitState plays
     * sheet 26 animation 1 (target 0) or 16 on part 0, while 0 draws frame stats[1] of sheet 43
     * instead. Status 1 then starts the closed wait.
     */
    public final void fillChest(int unitState, int targetIndex)
    {
        stats[0] = unitState;
        stats[1] = targetIndex;

        if (unitState != 0)
        {
            if (targetIndex == 0)
            {
                sprites[0].setSprite(GameState.animations[26]);
                sprites[0].setAnimation(1, -1);
            } else
            {
                sprites[0].setSprite(GameState.animations[26]);
                sprites[0].setAnimation(16, -1);
            }
        }

        queueState(1);
    }

    /**
     * Records which bonus a won bonus chest gave.
     */
    private void setStance(int stance) { stats[5] = stance; }

    /**
     * Card back frame 0, face frame 1 while stats[3] is 1, matched frame 2. Face-up or matched
     * cards also show the content: sheet 43 frame stats[1] when stats[0] is 0, else the body
     * frame.
     */
    private void drawPairCard() {
        int animIdx;
        if (stats[4] == 1)
        {
            animIdx = 2;
        } else if (stats[3] == 1)
        {
            animIdx = 1;
        } else {
            animIdx = 0;
        }
        GameState.animations[17].drawFrame(GameState.graphics,
                animIdx, posX, posY, 0,0,0);
        if (stats[3] == 1 || stats[4] == 1)
        {
            if ( stats[0] == 0 )
            {
                GameState.animations[43].drawFrame(GameState.graphics, stats[1],
                        posX, posY, 0,0,0);
            } else {
                GameState.animations[spriteIndex].drawFrame(GameState.graphics, frame,
                        posX, posY, 0,0,0);
            }
        }
    }

    /**
     * 44 by 44 px box centred on the card.
     */
    private boolean isCardTapped() {
        if (!GameState.pointerTapped(500)) { return false; }
        hitBox[0] = posX - 22;
        hitBox[1] = posY - 22;
        hitBox[2] = posX + 22;
        hitBox[3] = posY + 22;
        return isPointInRect(hitBox, GameState.pointerX, GameState.pointerY);
    }

    /**
     * Records the card's match mode.
     */
    private void setMode(int mode) { stats[7] = mode; }

    /**
     * Face content; a non-zero unitState switches the body to sheet 26 frame 0.
     */
    public final void setCardFace(int unitState, int targetIndex) {
        stats[0] = unitState;
        stats[1] = targetIndex;
        if (unitState != 0)
        {
            spriteIndex = 26;
            frame = 0;
        }
    }

    /**
     * Status 4 waits 300 ms and then flips the card back through status 1.
     */
    public final void turnFaceDown() { queueState(4); }

    /**
     * Event handler of the card states: 0 = face down, 1 = flipping,
     * 2 = face up, 3 = matched, 4 = timed reset.
     */
    private void handleCardEvent(int event) {
        switch (status) {

            case 0:
                if (event == 0)
                {
                    stats[6] = 100;
                }
                if (event == 3 && isCardTapped())
                {
                    ViewControl.resetInputState();

                    // A tap flips the card only in gameMode 2 while fewer than two cards are
                    // picked; the card is stored as the next pick.
                    if (GameState.gameMode == 2 &&
                            GameState.selectedCount < 2) {
                        GameObject found = null;
                        // found stays null when this object is not in objects, and a
                        // null is then stored as the selection.
                        for (int i = 0; i < objects.length; i++)
                        {
                            if (objects[i] == this)
                            {
                                found = objects[i];
                                break;
                            }
                        }
                        GameState.selectedObjects[GameState.selectedCount]
                                = found;
                        GameState.selectedCount++;
                        queueState(1);
                    }
                }
                if (event == 4)
                {
                    updateSprites();
                }
                if (event == 9)
                {
                    drawPairCard();
                }
                break;
            case 1:
                if (event == 0)
                {
                    // The flip runs 200 ms down to 0 (stats[5] 1), turns the face, then 200 ms
                    // back up; stats[6] is the percent width, so 50 ms left shows 25.
                    stats[2] = 200;
                    stats[5] = 1;
                    stats[6] = 100;
                }
                if (event == 3 && isCardTapped())
                {
                    ViewControl.resetInputState();
                }
                if (event == 4)
                {
                    updateSprites();
                    if (stats[5] == 1)
                    {
                        stats[2] -= GameState.frameDelta;
                        if (stats[2] <= 0)
                        {
                            stats[2] = 1;
                            stats[5] = 0;
                            // stats[3] picks the face drawPairCard shows, so toggling it at the
                            // midpoint turns the card over.
                            stats[3] = 1 - stats[3];
                        }
                    } else
                    {
                        stats[2] += GameState.frameDelta;
                        if (stats[2] >= 200)
                        {
                            stats[2] = 200;
                            // The card settles face up in state 2 only when previousState is 0.
                            // Otherwise it returns to state 0, and the selection and flip counts
                            // drop by one.
                            if (previousState == 0)
                            {
                                queueState(2);
                                if (GameState.gameMode == 2 || GameState.gameMode == 3)
                                {
                                    // flippedCount counts cards face up in gameMode 2 or 3; at
                                    // two, the picks are compared by stats[0] and stats[1].
                                    GameState.flippedCount++;
                                    if (GameState.flippedCount >= 2)
                                    {

                                        boolean matchingPair =
                                                GameState.selectedObjects[0].stats[0] == GameState.selectedObjects[1].stats[0]
                                                        && GameState.selectedObjects[0].stats[1] == GameState.selectedObjects[1].stats[1];

                                        if (matchingPair)
                                        {

                                            GameState.selectedObjects[0].queueState(3);
                                            GameState.selectedObjects[1].queueState(3);
                                            // A pair of empty faces (stats[0] 0) counts as an
                                            // empty match; any other pair adds spawnRates[2] to
                                            // the score.
                                            if (GameState.selectedObjects[0].stats[0] == 0)
                                            {
                                                GameState.emptyMatches++;
                                            } else
                                            {
                                                GameState.score += GameState.spawnRates[2];
                                                GameState.matches++;
                                            }
                                            GameFrame
                                                    .recordProgress
                                                            (2, 0);
                                            for (int i = 0; i < 2; i++)
                                            {
                                                if (GameState.selectedObjects[i].stats[0]
                                                        == 0)
                                                {
                                                    TalentTreeUtil.addFloatingText(
                                                            GameState.getText(
                                                                    135,  0)
                                                            , 1000, 0,
                                                            GameState
                                                                    .selectedObjects[i].posX,
                                                            GameState
                                                                    .selectedObjects[i].posY,
                                                            0, -60
                                                    );

                                                } else
                                                {
                                                    TalentTreeUtil.addFloatingText(
                                                            GameState.pointsBonusText, 1000, 0,
                                                            GameState.selectedObjects[i]
                                                                    .posX,
                                                            GameState
                                                                    .selectedObjects[i]
                                                                    .posY,
                                                            0, -60);
                                                }
                                            }
                                            // Both counts return to zero for the next pair; on a
                                            // mismatch only GameState.mismatch is set here.
                                            GameState.selectedCount = 0;
                                            GameState.flippedCount = 0;
                                        } else
                                        {
                                            GameState.mismatch = true;
                                        }
                                    }
                                }
                            } else
                            {
                                // A flip back ends face down and takes the card out of the picks.
                                queueState(0);
                                GameState.flippedCount--;
                                GameState.selectedCount--;
                            }
                        }
                    }
                    stats[6] = 100 * stats[2] / 200;
                }
                if (event == 9)
                {
                    drawPairCard();
                }
                break;
            case 2:
                if (event == 0)
                {
                    stats[6] = 100;
                }
                if (event == 3 && isCardTapped())
                {
                    ViewControl.resetInputState();
                }
                if (event == 4)
                {
                    updateSprites();
                }
                if (event == 9)
                {
                    drawPairCard();
                }
                break;
            case 3:
                if (event == 0)
                {
                    // stats[4] = 1 marks the card as matched. drawPairCard then uses status frame 2
                    // and always draws the face.
                    stats[4] = 1;
                    // Matched cards blink for 300 ms, the face showing while stats[2] % 300 is 200
                    // or more, then settle face up in status 2.
                    stats[2] = 300;
                    stats[6] = 100;
                    if (stats[0] == 0)
                    {
                        setMode(0);
                    } else if (stats[1] == 0)
                    {
                        setMode(1);
                    }
                    SoundHelper
                            .playSound(12, 0, false);
                }
                if (event == 4)
                {
                    updateSprites();
                    if ((stats[2]
                            % 300) >= 200)
                    {
                        stats[3] = 1;
                    } else
                    {
                        stats[3]
                                = 0;
                    }
                    stats[2] -= GameState.frameDelta;
                    if (stats[2] <= 0)
                    {
                        stats[3] = 1;
                        queueState(2);
                    }
                }
                if (event == 9)
                {
                    drawPairCard();
                }
                break;
            case 4:
                if (event == 0)
                {
                    // Status 4 waits 300 ms with sound 15 before flipping back.
                    stats[2]
                            = 300;
                    stats[6] = 100;
                    SoundHelper
                            .playSound(15, 0, false);
                }
                if (event == 3 && isCardTapped())
                {
                    ViewControl.resetInputState();
                }
                if (event == 4)
                {
                    updateSprites();
                    stats[2] -= GameState.frameDelta;
                    if (stats[2] <= 0)
                    {
                        queueState(1);
                    }
                }
                if (event == 9)
                {
                    drawPairCard();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes the popup when it is open and asked to, or opens it on tab 0 when
     * it is closed; always clears the input state.
     */
    private void togglePathPopup(boolean doReset)
    {
        if (popupOpen)
        {
            if (doReset)
            { closePopup(); }
        } else
        { openPopup(0); }
        ViewControl.resetInputState();
    }

    /**
     * Path marker: one tile, sheet 39 + soundTable column 1 frame 15, on the current map, with its
     * anchor in stats[0..1].
     */
    private void setupPath()
    {
        width = 1;
        height = 1;
        spriteIndex = 39 + soundTable[variant][1];
        frame = 15;
        mapIndex = GameState.currentMap;
        GameState.pixelToTile(mapIndex, posX, posY);
        setTile(mapIndex, GameState.tileOutX, GameState.tileOutY);
        MapLayerUtils.collectTiles(GameState.animations[spriteIndex], frame, tileBuffer, 0, 0, 0, true);
        stats[0] = tileBuffer[0];
        stats[1] = tileBuffer[1];
        insertSorted(this);
        // This sets bit 0x2000 of flags, as setupEntrance does.
        flags |= 0x2000;
        state = 0;
    }

    /**
     * Routes event to the kind's handler and its status branch. 0 and 1 come from applyState on
     * entering and leaving a status, 3 from the input passes, 4 from runTimer, 9 and 12 from the
     * draw pass, 10 from updateVisible and 11 from applyVisibility. Kinds without a case ignore
     * every event.
     */
    public final void handleEvent(int event) {
        switch (kind) {
            case 38:
                switch (status) {
                    case 0:
                        if (event == 3) {
                            // Moves a held object under the pointer before any tap test.
                            updateInput();
                            if (!canAct()) {
                                return;
                            }
                            // Decorations off map 0 (state 11) ignore taps.
                            if (state != 11 && isTapped()) {
                                toggleDecorationPopup(true);
                            }
                        }
                        if (event == 4) {
                            updateSprites();
                            if (GameState.gameMode == 2 && GameState.dragObject == this) {
                                return;
                            }
                        }
                        if (event == 9) {
                            // Draws the decoration with its palette and restores the sheet's own.
                            int oldPalette = GameState.animations[spriteIndex].getPalette();
                            GameState.animations[spriteIndex].setPalette(paletteIndex);
                            GameState.animations[spriteIndex].drawFrame(GameState.graphics, frame,
                                    posX - GameState.cameraX,
                                    posY + GameState.cameraOffsetY - GameState.cameraY,
                                    0, 0, 0);
                            GameState.animations[spriteIndex].setPalette(oldPalette);
                        }
                        if (event == 10) {
                            Camera.enqueue(0, GameState.animations[spriteIndex], frame, posX, posY, 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 39:
                switch (status) {
                    case 0:
                        if (event == 0) {
                            // Entering status 0 restarts every member part's animation.
                            if (sprites != null) {
                                for (int index = 0; index < sprites.length; index++) {
                                    if (sprites[index] != null) {
                                        sprites[index].reset();
                                    }
                                }
                            }
                        }
                        // Input is skipped while this animal's own popup is open, so the popup
                        // gets the tap.
                        if (event == 3 && (!popupOpen || _current_selectedUnitActor != this)) {
                            updateInput();
                            if (canAct()) {
                                boolean handled = false;
                                boolean activated = false;
                                // A tap counts on the footprint or on the icon part 4.
                                if (isTapped() || isInRangeOfTarget(4)) {
                                    activated = true;
                                }
                                if (activated) {
                                    handled = true;
                                    toggleAnimalPopup(true);
                                }
                                // A stats[5] of -1 clears bit 0x400 on every input, and a tap then
                                // only opens the popup.
                                if (stats[5] == -1) {
                                    flags &= ~0x400;
                                } else if (activated) {
                                    handled = true;
                                    // stats[8] of zero means the slot task has run out. stats[9]
                                    // then chooses between the pay message and a free take-back.
                                    if (stats[8] == 0) {
                                        if (stats[9] == 0) {
                                            // The pay screen names unitTable column 35 and keeps
                                            // this animal in chosenNurseryAnimal for the answer.
                                            GameState.chosenNurseryAnimal = this;
                                            GameFlow.openScreen(2,
                                                    SoundHelper.replaceAtPlaceholder(GameState.getText(128, 0), kind, variant,
                                                            unitTable[variant][35], 1),
                                                    10, true);
                                        } else {
                                            activate();
                                        }
                                    } else if (state == 2) {
                                        // State 2 waits for feed: paying getFeedCost in currency 2
                                        // starts timer task 3 for 1500 ms and then the state 3
                                        // countdown.
                                        int cost = getFeedCost();
                                        // When the cost cannot be paid, this object is stored in
                                        // selectedObj so the purchase can be picked up from
                                        // the shown message.
                                        if (GameState.trySpend(2, cost, false)) {
                                            setTimer(3, 1500);
                                            state = 3;
                                            resetSpeed();
                                            queueState(1);
                                            ScriptRunner.dispatchEvent(14, variant, -1, -1);
                                        } else {
                                            selectedObj = this;
                                            GameFlow.openScreen(0, GameState.getText(254, 0), 20, true);
                                        }
                                    } else if (state == 4) {
                                        // State 4 collects the income.
                                        startAnimalCollect();
                                    }
                                    // Event 2 is reported for every handled tap on an animal
                                    // showing an icon.
                                    ScriptRunner.dispatchEvent(2, kind, variant, -1);
                                }
                                if (handled) {
                                    ViewControl.resetInputState();
                                }
                            }
                        }
                        if (event == 4) {
                            // With no icon, bit 0x400 is cleared on every update too.
                            if (stats[5] == -1) {
                                flags &= ~0x400;
                            }
                            updateSprites();
                            if (GameState.gameMode == 2 && GameState.dragObject == this) {
                                return;
                            }
                            if (!isTapped()) {
                                isInRangeOfTarget(4);
                            }
                            // The slot countdown runs first, then the state countdown below.
                            tickTimers();
                            // Countdowns only run while bit 1 of tickFlags is set.
                            // catchUpTime shortens the remaining time on top of the frame delta.
                            if ((GameState.tickFlags & 1) != 0 && (state == 1 || state == 3)) {
                                stats[6] -= GameState.frameDelta + catchUpTime;
                                if (stats[6] <= 0) {
                                    // State 1 leads to 2, waiting for feed; state 3 leads to 4,
                                    // waiting to be collected.
                                    if (state == 1) {
                                        state = 2;
                                    } else if (state == 3) {
                                        state = 4;
                                    }
                                }
                            }
                            // catchUpTime is cleared on every update, even when the countdown
                            // did not run. Damage added outside states 1 and 3, or on gated ticks,
                            // is dropped.
                            catchUpTime = 0;
                            if (mapIndex == 0) {
                                // Three independent emit timers. Each reloads to its full period
                                // from unitTable columns 36 to 38 rather than adding to the
                                // remainder, so any overshoot past zero is lost.
                                if ((GameState.tickFlags & 1) != 0) {
                                    stats[14] -= GameState.frameDelta;
                                    if (stats[14] <= 0) {
                                        emitParticle();
                                        stats[14] = unitTable[variant][36];
                                    }
                                    stats[15] -= GameState.frameDelta;
                                    if (stats[15] <= 0) {
                                        emitParticle();
                                        stats[15] = unitTable[variant][37];
                                    }
                                    stats[16] -= GameState.frameDelta;
                                    if (stats[16] <= 0) {
                                        emitParticle();
                                        stats[16] = unitTable[variant][38];
                                    }
                                }
                            }
                            // show a floating label when the level changed
                            if (stats[3] != stats[4]) {
                                // Label frame 25 + rank from sheet 7, starting at the anchor and
                                // shown for 3000 ms; stats[4] takes the new rank so it appears
                                // once per change.
                                int newFrame = 25 + stats[3];
                                int labelX = posX + stats[28];
                                int labelY = posY + stats[29];
                                labelSheet = GameState.animations[7];
                                labelFrame = newFrame;
                                labelTimer = 3000;
                                labelPosX = labelX;
                                labelPosY = labelY;
                                stats[4] = stats[3];
                            }
                            // The icon follows the state after the countdowns moved it.
                            updateActionIcon();
                        }
                        if (event == 9) {
                            drawAnimal();
                        }
                        if (event == 10) {
                            drawAnimalMarker();
                        }
                        if (event == 11) {
                            drawAnimalOverlay();
                        }
                        if (event == 12) {
                            drawAnimalParts();
                        }
                        return;
                    case 1:
                        if (event == 4) {
                            // Timer task 1 pays computeIncome as a variant 1 pickup, and task 3
                            // pays unitTable column 25 as a variant 0 pickup.
                            updateSprites();
                            tickTimers();
                            tickTimer();
                            // Once timerRemaining has run out, the pending action spawns its child and the
                            // object returns to branch 0.
                            if (timerRemaining <= 0) {
                                if (timedTask == 1) {
                                    spawnChild(this, 1, computeIncome(true));
                                } else if (timedTask == 3) {
                                    spawnChild(this, 0, unitTable[variant][25]);
                                }
                                queueState(0);
                            }
                        }
                        if (event == 9) {
                            drawAnimal();
                        }
                        if (event == 10) {
                            drawAnimalMarker();
                        }
                        if (event == 11) {
                            drawAnimalOverlay();
                        }
                        if (event == 12) {
                            drawAnimalParts();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 40:
                // The icon part follows the anchor on every event, before any status branch.
                if (sprites[0] != null) {
                    sprites[0].x = posX + stats[0] - GameState.cameraX;
                    sprites[0].y = posY + stats[1] - GameState.cameraY;
                }
                switch (status) {
                    case 0:
                        if (event == 3) {
                            updateInput();
                            if (!canAct()) {
                                return;
                            }
                            // A built building in state 0, 3, 5 or 7 opens its popup on a tap or
                            // icon hit; bit 0x400 is cleared first.
                            if (state != 4 && state != 6 && state != 11 && state != 10 && state != 9
                                    && stats[5] >= 0) {
                                flags &= ~0x400;
                                if (isTapped() || isInRangeOfTarget(0)) {
                                    toggleBuildingPopup(true);
                                    ScriptRunner.dispatchEvent(2, kind, variant, -1);
                                }
                            } else if (isTapped() || isInRangeOfTarget(0)) {
                                // Under construction, each tap runs one 2000 ms building step
                                // (timer task 2) in status 1.
                                if (stats[5] < 0) {
                                    queueState(1);
                                    setTimer(2, 2000);
                                    setBuildingIcon(-1);
                                    ScriptRunner.dispatchEvent(2, kind, variant, -1);
                                } else {
                                    boolean execDone = false;
                                    if (state == 4) {
                                        startBuildingCollect();
                                        execDone = true;
                                    } else if (state == 6) {
                                        // State 6 asks attackTable column 9 in currency 2; without
                                        // enough, message 257 shows and nothing starts.
                                        int cost = attackTable[variant][9];
                                        if (!GameState.trySpend(2, cost, false)) {
                                            GameFlow.openScreen(0, GameState.getText(257, 0));
                                        } else {
                                            setTimer(7, 1500);
                                            setBuildingIcon(-1);
                                            execDone = true;
                                        }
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
                            updateSprites();
                            if (GameState.gameMode == 2 && GameState.dragObject == this) {
                                return;
                            }
                            if ((GameState.tickFlags & 1) != 0 && stats[5] >= 0) {
                                // Output counts only for variants other than 1, in state 3 (then
                                // 4, icon 0) or state 5 (then 6, icon 13).
                                if (isNotNurseryVariant(variant) && (state == 3 || state == 5)) {
                                    stats[3] -= GameState.frameDelta + catchUpTime;
                                    if (stats[3] <= 0) {
                                        if (state == 3) {
                                            setBuildingIcon(0);
                                            state = 4;
                                        } else if (state == 5) {
                                            setBuildingIcon(13);
                                            state = 6;
                                        }
                                    }
                                    // Unlike the structure branch, catchUpTime is cleared only
                                    // after a countdown step. While isNotNurseryVariant fails or the state is
                                    // not 3 or 5, it keeps building up.
                                    catchUpTime = 0;
                                }
                            }
                        }
                        if (event == 9) {
                            drawBuilding();
                        }
                        if (event == 10) {
                            drawBuildingMarker();
                        }
                        if (event == 11) {
                            drawBuildingOverlay();
                        }
                        return;
                    case 1:
                        if (event == 4) {
                            updateSprites();
                            tickTimer();
                            if (timerRemaining <= 0) {
                                // A build step ends: stats[5] rises by one and the frame is
                                // refreshed. Reaching 0 pays 10 + column 10, reports event 7 and
                                // starts output (or idles for variant 1); earlier steps pay 10 and
                                // show icon 10 again. So stats[5] = -3 takes three steps.
                                if (stats[5] < 0) {
                                    stats[5]++;
                                    updateBuildingFrame();
                                    if (stats[5] >= 0) {
                                        spawnChild(this, 0, 10 + attackTable[variant][10]);
                                        ScriptRunner.dispatchEvent(7, variant, -1, -1);
                                        setBuildingIcon(-1);
                                        // After construction, output only starts counting when
                                        // isNotNurseryVariant allows it. Otherwise the producer stays in state
                                        // 0.
                                        if (isNotNurseryVariant(variant)) {
                                            stats[3] = attackTable[variant][8];
                                            state = 3;
                                        } else {
                                            state = 0;
                                        }
                                    } else {
                                        spawnChild(this, 0, 10);
                                        setBuildingIcon(10);
                                    }
                                    GameLoader.markDirty(0);
                                } else if (state == 4) {
                                    // Collecting in state 4 pays column 12 as a variant 1 pickup
                                    // and then waits 3000 ms in state 5.
                                    spawnChild(this, 1, getMaxLevel());
                                    stats[3] = 3000;
                                    state = 5;
                                } else if (state == 6) {
                                    // Paying in state 6 gives column 11 and restarts the output
                                    // countdown.
                                    spawnChild(this, 0, attackTable[variant][11]);
                                    state = 3;
                                    stats[3] = attackTable[variant][8];
                                }
                                queueState(0);
                            }
                        }
                        if (event == 9) {
                            drawBuilding();
                        }
                        if (event == 10) {
                            drawBuildingMarker();
                        }
                        if (event == 11) {
                            drawBuildingOverlay();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 41:
                switch (status) {
                    case 0:
                        if (event == 3) {
                            updateInput();
                            if (!canAct()) {
                                return;
                            }
                            // required is the number of growth steps, distanceTable column 9.
                            int required = distanceTable[variant][9];
                            if (state != 4 && state != 6 && state != 11 && state != 10 && state != 9
                                    && stats[4] >= required) {
                                flags &= ~0x400;
                                if (isTapped() || isInRangeOfTarget(1)) {
                                    toggleTreePopup(true);
                                }
                            } else if (isTapped() || isInRangeOfTarget(1)) {
                                // A growing tree runs one 5000 ms step (task 0) per tap, with
                                // sound 18.
                                if (stats[4] < required) {
                                    queueState(1);
                                    setTimer(0, 5000);
                                    SoundHelper.playSound(18, 0, false);
                                    setTreeIcon(-1);
                                } else {
                                    boolean execDone = false;
                                    if (state == 4) {
                                        startHarvest();
                                        execDone = true;
                                    } else if (state == 6) {
                                        // State 6 takes a 500 ms step under task 0 with no
                                        // payment.
                                        setTimer(0, 500);
                                        setTreeIcon(-1);
                                        SoundHelper.playSound(18, 0, false);
                                        execDone = true;
                                    }
                                    if (execDone) {
                                        ScriptRunner.dispatchEvent(2, kind, variant, -1);
                                        // Progress item 0 is recorded only while tutorialState is
                                        // 0.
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
                            updateSprites();
                            if (GameState.gameMode == 2 && GameState.dragObject == this) {
                                return;
                            }
                            int required = distanceTable[variant][9];
                            int steps = distanceTable[variant][10];
                            if (stats[4] >= required) {
                                if ((GameState.tickFlags & 1) != 0 && (state == 3 || state == 5)) {
                                    stats[3] -= GameState.frameDelta + catchUpTime;
                                    // The time away (advanceBy) counts once.
                                    catchUpTime = 0;
                                    if (state == 3) {
                                        int total = distanceTable[variant][11];
                                        // Ripeness follows elapsed time in column 10 steps, capped
                                        // at 2: total 9000 with 3 steps gives 3000 per step, and
                                        // 4000 left (5000 elapsed) gives level 1. Column 10 must
                                        // be non-zero and no larger than column 11, so stepTime is
                                        // not 0.
                                        int stepTime = total / steps;
                                        int level = (total - stats[3]) / stepTime;
                                        if (level > 2) {
                                            level = 2;
                                        }
                                        // setRipeness is called only when the level actually
                                        // changes, not on every tick.
                                        if (level != stats[5]) {
                                            setRipeness(level);
                                        }
                                    }
                                    if (stats[3] <= 0) {
                                        if (state == 3) {
                                            setTreeIcon(1);
                                            state = 4;
                                        } else if (state == 5) {
                                            setTreeIcon(11);
                                            state = 6;
                                        }
                                    }
                                    updateAction();
                                }
                                // Part 0 plays animation 0 while ripe (state 4) and nothing
                                // otherwise.
                                if (state == 4) {
                                    sprites[0].setAnimation(0, -1);
                                } else {
                                    sprites[0].setAnimation(-1, -1);
                                }
                            }
                            // Icon part 1 follows the anchor.
                            if (sprites[1] != null) {
                                sprites[1].x = posX + stats[0] - GameState.cameraX;
                                sprites[1].y = posY + stats[1] - GameState.cameraY;
                            }
                        }
                        if (event == 9) {
                            drawTree();
                        }
                        if (event == 10) {
                            drawTreeMarker();
                        }
                        if (event == 11) {
                            drawTreeOverlay();
                        }
                        if (event == 12 && stats[5] >= 2 && stats[5] >= 2) {
                            drawTreeFruit();
                        }
                        return;
                    case 1:
                        if (event == 4) {
                            updateSprites();
                            tickTimer();
                            if (timerRemaining <= 0) {
                                int required = distanceTable[variant][9];
                                // A growth step ends: stats[4] rises and 10 is paid. The last step
                                // starts ripening from column 11 and pays column 13; earlier steps
                                // show icon 11 again.
                                if (stats[4] < required) {
                                    stats[4]++;
                                    updateTreeFrame();
                                    spawnChild(this, 0, 10);
                                    if (stats[4] >= required) {
                                        stats[3] = distanceTable[variant][11];
                                        state = 3;
                                        spawnChild(this, 0, distanceTable[variant][13]);
                                    } else {
                                        setTreeIcon(11);
                                    }
                                } else if (state == 4) {
                                    // Harvest pays column 16 as a variant 2 pickup, resets
                                    // ripeness and waits 100 ms in state 5.
                                    spawnChild(this, 2, distanceTable[variant][16]);
                                    setRipeness(0);
                                    state = 5;
                                    stats[3] = 100;
                                } else if (state == 6) {
                                    // Paying in state 6 gives column 15, restarts ripening and
                                    // reports event 18.
                                    spawnChild(this, 0, distanceTable[variant][15]);
                                    state = 3;
                                    stats[3] = distanceTable[variant][11];
                                    ScriptRunner.dispatchEvent(18, variant, -1, -1);
                                }
                                queueState(0);
                            }
                        }
                        if (event == 9) {
                            drawTree();
                        }
                        if (event == 10) {
                            drawTreeMarker();
                        }
                        if (event == 11) {
                            drawTreeOverlay();
                        }
                        if (event == 12 && stats[5] >= 2) {
                            drawTreeFruit();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 42:
                switch (status) {
                    case 0:
                        // Entering status 0 shows bubble 17, on map 0 only.
                        if (event == 0) {
                            if (mapIndex == 0) {
                                setTargetSlot(17);
                            } else {
                                setTargetSlot(-1);
                            }
                        }
                        if (event == 3) {
                            // Bubble taps count only outside the tutorial and while spawning is on
                            // (tickFlags bit 2).
                            boolean spawningEnabled = (GameState.tickFlags & 2) != 0;
                            if (GameState.tutorialState == 0 && spawningEnabled) {
                                if (chooseAction() == 2) {
                                    toggleEntrancePopup();
                                }
                            }
                        }
                        if (event == 4) {
                            spawnVisitors();
                            boolean spawningEnabled = (GameState.tickFlags & 2) != 0;
                            if (GameState.tutorialState == 0 && spawningEnabled) {
                                // The bubble countdown stats[0] uses catch-up time too; at zero,
                                // status 2 shows the bubble and waits for it to be tapped.
                                countDownStat(0, true);
                                if (isStatZero(0)) {
                                    queueState(2);
                                }
                            }
                        }
                        if (event == 9) {
                            drawEntrance();
                        }
                        if (event == 10) {
                            drawEntranceMarker();
                        }
                        if (event == 11) {
                            drawBubble();
                        }
                        return;
                    case 1:
                        // Collecting runs 2000 ms with caption 228 (227 + 1); leaving status 1
                        // (event 1) pays entranceCoins as a variant 1 pickup.
                        if (event == 0) {
                            setTargetSlot(-1);
                            lastCommand = 1;
                            collectTime = 2000;
                            collectTimeLeft = 2000;
                        }
                        if (event == 4) {
                            updateAction();
                            spawnVisitors();
                            if (collectTimeLeft > 0) {
                                collectTimeLeft -= GameState.frameDelta;
                                if (collectTimeLeft <= 0) {
                                    collectTimeLeft = 0;
                                }
                            }
                            if (collectTimeLeft <= 0) {
                                // Restarts the bubble wait from entranceWaitTime and returns to
                                // status 0.
                                setStat(0, GameState.entranceWaitTime);
                                queueState(0);
                            }
                        }
                        if (event == 9) {
                            drawEntrance();
                        }
                        if (event == 10) {
                            drawEntranceMarker();
                        }
                        if (event == 11) {
                            drawBubble();
                            // cameraOffsetY is raised to 50 only while the bar is drawn and set
                            // back to 0 after.
                            GameState.cameraOffsetY = 50;
                            AnimationPlayer bar = GameState.animations[29];
                            int barX = posX + localOffsets[0] - GameState.cameraX;
                            int barY = posY + localOffsets[1] + GameState.cameraOffsetY - GameState.cameraY;
                            readBounds(bar, 1, 0, 0, scratchRect);
                            int innerWidth = scratchRect[2] - scratchRect[0];
                            // collectTime is kept at least 1, so the division below cannot divide by
                            // zero.
                            collectTime = Math.max(1, collectTime);
                            // filled is the width of the elapsed part of the bar. For example,
                            // innerWidth 40 with hp 500 of 2000 gives 40 - 10 = 30 pixels.
                            int filled = innerWidth - innerWidth * collectTimeLeft / collectTime;
                            int boxHeight = scratchRect[3] - scratchRect[1];
                            bar.drawFrame(GameState.graphics, 0, barX, barY, 0, 0, 0);
                            // the bar fill is drawn clipped to the elapsed part
                            GameState.setClip(GameState.graphics, barX + scratchRect[0], 0, filled, GameState.screenHeight,
                                    true);
                            bar.drawFrame(GameState.graphics, 1, barX, barY, 0, 0, 0);
                            GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight,
                                    true);
                            // End cap drawn right after the filled part.
                            bar.drawFrame(GameState.graphics, 2, barX + scratchRect[0] + filled, barY, 0, 0, 0);
                            int oldPalette = GameState.currentFont.getPalette();
                            GameState.currentFont.setPalette(MapController.resolveLanguage(0));
                            GameState.currentFont.drawString(GameState.graphics, GameState.getText(227 + lastCommand, 0),
                                    barX, barY - boxHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                            GameState.currentFont.setPalette(MapController.resolveLanguage(oldPalette));
                            GameState.cameraOffsetY = 0;
                        }
                        if (event == 1) {
                            spawnChild(this, 1, GameState.entranceCoins);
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
                            spawnVisitors();
                        }
                        if (event == 9) {
                            drawEntrance();
                        }
                        if (event == 10) {
                            drawEntranceMarker();
                        }
                        if (event == 11) {
                            drawBubble();
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 100:
                switch (status) {
                    case 0:
                        if (event == 0) {
                            // An untapped pickup is collected on its own after 4000 to 7000 ms.
                            stats[1] = 4000 + GameState.random(0, 3000);
                        }
                        // A tap on the part collects it at once.
                        if (event == 3 && tryHitPart(sprites[0])) {
                            queueState(1);
                            switch (variant) {
                                case 0:
                                    // Variant 0 plays its sound only when a gem was already
                                    // collected before; variants 1 and 2 always play sound 17
                                    // once.
                                    if (GameState.gemCollected) {
                                        SoundHelper.playSound(17, 0, false);
                                    }
                                    GameState.gemCollected = true;
                                    break;
                                case 1:
                                    if (stats[0] <= 500) {
                                        SoundHelper.playSound(17, 0, false);
                                        break;
                                    }
                                    // falls through
                                case 2:
                                    SoundHelper.playSound(17, 0, false);
                                    break;
                                default:
                                    break;
                            }
                            ViewControl.resetInputState();
                        }
                        if (event == 4) {
                            // x stays at the spawn point while y falls.
                            posX = stats[2];
                            // A simple fall: fallSpeed grows by 1 per tick up
                            // to 10. Steps go 1, 2, ... 10, 10, until posY passes stats[3] plus
                            // mode.
                            if (posY <= stats[3] + fallDepth) {
                                if (fallSpeed <= 9) {
                                    fallSpeed++;
                                }
                                posY += fallSpeed;
                            }
                            updateSprites();
                            // Once the one-shot spawn animation (level * 4) ends, the idle
                            // animation level * 4 + 1 loops.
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
                            // Flies from the centre of the part's box toward the counter position
                            // in cellData[2] for the variant (entry 22, 20 or 23), playing
                            // animation level * 4 + 2.
                            Camera sprite = sprites[0];
                            drawnBox = GameState.boundsOf(sprite, sprite.x, sprite.y);
                            Camera pickup;
                            switch (variant) {
                                case 0:
                                    pickup = GameState.pickupSprite0;
                                    break;
                                case 1:
                                    pickup = GameState.pickupSprite1;
                                    break;
                                case 2:
                                    pickup = GameState.pickupSprite2;
                                    break;
                                default:
                                    pickup = null;
                                    break;
                            }
                            pickupSprite = pickup;
                            pickupSprite.setAnimation(-1, 1);
                            flyX = (drawnBox[2] + drawnBox[0]) / 2;
                            flyY = (drawnBox[3] + drawnBox[1]) / 2;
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
                            stats[4] = GameState.cellData[2][id][2];
                            stats[5] = GameState.cellData[2][id][3];
                        }
                        if (event == 4) {
                            // Moves a fifth of the gap on each update, so a 100 px gap becomes 80
                            // and then 64. Within 5 px on both axes it arrives once (stats[9] = 1)
                            // and starts the counter's animation.
                            int gapX = flyX - stats[4];
                            int gapY = flyY - stats[5];
                            flyX -= gapX * 20 / 100;
                            flyY -= gapY * 20 / 100;
                            updateSprites();
                            if (0 == stats[9]) {
                                int dx = flyX - stats[4];
                                int dy = flyY - stats[5];
                                if ((dx < 0 ? -dx : dx) < 5 && (dy < 0 ? -dy : dy) < 5) {
                                    stats[9] = 1;
                                    pickupSprite.setAnimation(1, 1);
                                    pickupSprite.x = stats[4];
                                    pickupSprite.y = stats[5];
                                    switch (variant) {
                                        case 0:
                                            counterSprite = GameState.counterSprite0;
                                            counterSprite.setAnimation(4, 1);
                                            break;
                                        case 1:
                                            counterSprite = GameState.counterSprite1;
                                            counterSprite.setAnimation(1, 1);
                                            break;
                                        case 2:
                                            counterSprite = GameState.counterSprite2;
                                            counterSprite.setAnimation(3, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            if (pickupSprite.animation >= 0) {
                                pickupSprite.update(GameState.frameDelta);
                                // With no counter sprite for the variant, the pickup sprite is
                                // used in its place.
                                if (counterSprite == null) {
                                    counterSprite = pickupSprite;
                                }
                                counterSprite.update(GameState.frameDelta);
                                // The reward is granted, and markedForRemoval is set, only when both
                                // animations have finished.
                                if (pickupSprite.isFinished() && counterSprite.isFinished()) {
                                    ScriptRunner.dispatchEvent(6, stats[7], stats[8], variant);
                                    // Reward by variant: 0 adds currency 3 and updates the level,
                                    // 1 adds currency 0 and 2 adds currency 2; event 6 reports the
                                    // owner's kind and variant.
                                    int amount = stats[0];
                                    switch (variant) {
                                        case 0:
                                            GameState.addCurrency(3, amount, false);
                                            GameFlow.updateLevel(true);
                                            break;
                                        case 1:
                                            GameState.addCurrency(0, amount, false);
                                            break;
                                        case 2:
                                            GameState.addCurrency(2, amount, false);
                                            break;
                                        default:
                                            break;
                                    }
                                    TalentTreeUtil.addFloatingText("+ " + amount, floatTextTime, 0, flyX, flyY, 0,
                                            floatTextSpeedY);
                                    markedForRemoval = true;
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
                switch (status) {
                    case 0:
                        if (event == 3) {
                            updateInput();
                            if (!canAct()) {
                                return;
                            }
                            if (isTapped()) {
                                togglePathPopup(true);
                            }
                        }
                        if (event == 4) {
                            updateSprites();
                            if (GameState.gameMode == 2 && GameState.dragObject == this) {
                                return;
                            }
                        }
                        if (event == 9) {
                            // Path markers are drawn only in gameMode 2.
                            if (GameState.gameMode == 2) {
                                int oldPalette = GameState.animations[spriteIndex].getPalette();
                                GameState.animations[spriteIndex].setPalette(paletteIndex);
                                GameState.animations[spriteIndex].drawFrame(GameState.graphics, frame,
                                        posX - GameState.cameraX,
                                        posY + GameState.cameraOffsetY - GameState.cameraY,
                                        0, 0, 0);
                                GameState.animations[spriteIndex].setPalette(oldPalette);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 102:
                switch (status) {
                    case 0:
                        // Status 0 waits stats[0], which is 0 on entry, so walking starts on the
                        // next update.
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
                            updateSprites();
                        }
                        if (event == 9) {
                            drawWanderer();
                        }
                        return;
                    case 1:
                        if (event == 0) {
                            // Boxed in on all sides the visitor leaves (status 3). Otherwise it
                            // picks a leg and a pause: stats[1] doubles from 2000 to 4000, 8000
                            // and 16000, then wraps back to 2000.
                            if (shouldStop()) {
                                queueState(3);
                            } else {
                                pickWanderTarget();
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
                                int startX = stats[3];
                                int startY = stats[4];
                                int legLength = stats[5];
                                int deltaX = stats[6];
                                int deltaY = stats[7];
                                int lastProgress = stats[8];
                                boolean legDone = false;
                                // Speed 13 give or take 5, drawn again on every update, in 8.8
                                // units per second.
                                int speed = 13 + GameState.random(-5, 5);
                                // progress along the current leg, in 8.8 fixed point
                                int progress = lastProgress + ((speed * GameState.frameDelta) << 8) / 1000;
                                // Speed 13 over 100 ms adds (1300 << 8) / 1000 = 332.
                                if (progress >= legLength) {
                                    legDone = true;
                                }
                                progress = progress % legLength;
                                stats[8] = progress;
                                if (legDone) {
                                    // At a leg's end the visitor snaps to its tile and picks the
                                    // next leg from there.
                                    GameState.toScreen(mapIndex, tileX, tileY);
                                    posX = GameState.screenX;
                                    posY = GameState.screenY;
                                    pickWanderTarget();
                                    startX = stats[3];
                                    startY = stats[4];
                                }
                                // Position is the leg start plus the leg step scaled by progress /
                                // legLength.
                                posX = GameState.fixedToInt(startX
                                        + GameState.fixedDiv(GameState.fixedMul(deltaX, progress), legLength));
                                posY = GameState.fixedToInt(startY
                                        + GameState.fixedDiv(GameState.fixedMul(deltaY, progress), legLength));
                                GameState.pixelToTile(mapIndex, posX + GameState.tileOffsetX, posY);
                                tileX = GameState.tileOutX;
                                tileY = GameState.tileOutY;
                                // After a leg, once the pause is over, there is an even chance to
                                // turn toward tile value 39 one or two tiles to the right, or
                                // failing that to the left, through status 2.
                                if (legDone && stats[0] <= 0 && GameState.random(0, 100) < 50) {
                                    int newHeading = turnRight();
                                    int distance = findPathDistance(newHeading, 39, 2);
                                    if (distance <= 0) {
                                        newHeading = turnLeft();
                                        distance = findPathDistance(newHeading, 39, 2);
                                    }
                                    if (distance > 0) {
                                        stats[2] = newHeading;
                                        queueState(2);
                                    }
                                }
                            }
                            updateSprites();
                        }
                        if (event == 9) {
                            drawWanderer();
                        }
                        return;
                    case 2:
                        if (event == 0) {
                            // Turning plays animation heading + 4 + 4 * (0 to 3) once and lasts at
                            // least 2000 ms.
                            int turnVariant = GameState.random(0, 3);
                            int animation = stats[2] + 4 + (turnVariant << 2);
                            sprites[1].setAnimation(animation, 1);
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
                            updateSprites();
                        }
                        if (event == 9) {
                            drawWanderer();
                        }
                        return;
                    case 3:
                        if (event == 0) {
                            // Leaving: marked for removal on entry, so refresh removes it after
                            // this frame; it plays animation heading + 8.
                            markedForRemoval = true;
                            int animation = stats[2] + 8;
                            sprites[1].setAnimation(animation, 1);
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
                            updateSprites();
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
                switch (status) {
                    case 0:
                        // Idle chest: lid animation 0 and the content hidden.
                        if (event == 0) {
                            sprites[1].setAnimation(0, -1);
                            stats[6] = 0;
                        }
                        if (event == 3 && isChestTapped()) {
                            ViewControl.resetInputState();
                        }
                        if (event == 4) {
                            updateSprites();
                        }
                        if (event == 9) {
                            drawChest();
                        }
                        return;
                    case 1:
                        if (event == 0) {
                            sprites[1].setAnimation(1, -1);
                            // Closed wait of spawnRates[5] give or take spawnRates[6], then status
                            // 2 opens the chest.
                            stats[2] = GameState.spawnRates[5]
                                    + GameState.random(-GameState.spawnRates[6], GameState.spawnRates[6]);
                            stats[6] = 0;
                        }
                        if (event == 4) {
                            updateSprites();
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
                            // Open for spawnRates[7] give or take spawnRates[8]; the content rises
                            // from 50 px down to 0 over 250 ms.
                            stats[2] = GameState.spawnRates[7]
                                    + GameState.random(-GameState.spawnRates[8], GameState.spawnRates[8]);
                            stats[3] = 0;
                            stats[6] = 1;
                        }
                        if (event == 3 && isChestTapped() && GameState.gameMode == 2) {
                            ViewControl.resetInputState();
                            // stats[0] equal to 1 marks a bonus chest, where stats[1] picks points
                            // (0) or time. Any other chest wins only when stats[1] matches
                            // lastChoice, the target shown. Otherwise it goes to the failure branch 5.
                            if (stats[0] == 1) {
                                if (stats[1] == 0) {
                                    GameState.score += GameState.spawnRates[2];
                                    TalentTreeUtil.addFloatingText(GameState.pointsBonusText, 1000, 0, posX, posY - 12,
                                            0, -60);
                                } else {
                                    // The time bonus adds to the time left, whose label blinks
                                    // (boostTimer) for 2 s.
                                    GameState.timeRemaining += GameState.spawnRates[1];
                                    GameState.bonusMaxLife += GameState.spawnRates[1];
                                    GameState.boostTimer = 2000;
                                    TalentTreeUtil.addFloatingText(GameState.lifeBonusText, 1000, 0, posX, posY - 12,
                                            0, -60);
                                }
                                if (stats[1] == 0) {
                                    setStance(1);
                                } else {
                                    setStance(2);
                                }
                                queueState(4);
                            } else if (stats[1] == GameState.lastChoice) {
                                queueState(4);
                                GameState.chestsFound++;
                                GameFrame.recordProgress(1, 0);
                                MapController.setGameMode(3);
                                TalentTreeUtil.addFloatingText(GameState.getText(135, 0), 1000, 0, posX, posY - 12, 0,
                                        -60);
                                setStance(0);
                            } else {
                                queueState(5);
                            }
                        }
                        if (event == 4) {
                            updateSprites();
                            stats[2] -= GameState.frameDelta;
                            if (stats[2] <= 0) {
                                queueState(3);
                            }
                            // After 100 ms the content sits at -(50 - 20) = -30.
                            stats[3] += GameState.frameDelta;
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
                            // Closing sinks the content back 50 px over 250 ms and returns to idle
                            // when the lid animation ends.
                            sprites[1].setAnimation(4, 1);
                            stats[3] = 0;
                        }
                        if (event == 4) {
                            updateSprites();
                            stats[3] += GameState.frameDelta;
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
                            // Win display: 1000 ms with sound 17, the content shown while stats[2]
                            // % 300 is 200 or more.
                            stats[2] = 1000;
                            if (stats[0] == 1) {
                                stats[3] = 0;
                            }
                            stats[6] = 1;
                            stats[4] = 0;
                            SoundHelper.playSound(17, 0, false);
                        }
                        if (event == 4) {
                            updateSprites();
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
                            // Failure display: 1000 ms with sound 15, then closing.
                            stats[2] = 1000;
                            stats[6] = 1;
                            stats[4] = 0;
                            SoundHelper.playSound(15, 0, false);
                        }
                        if (event == 4) {
                            updateSprites();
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
                // Kind 104 is handled entirely by handleCardEvent.
                handleCardEvent(event);
                return;
            default:
                break;
        }
    }

    /**
     * Clears the history and queues status 0; with apply true it takes effect now and fires the
     * enter event.
     */
    private void resetState(boolean apply) {
        previousState = -1;
        nextState = -1;
        queueState(0);
        if (apply) {
            applyState();
        }
    }

    // Returns the already queued state while locked, otherwise queues the new one and returns -1.
    private int queueState(int newState) {
        if (stateLocked) {
            return nextState;
        }
        nextState = newState;
        stateChangePending = true;
        stateLocked = false;
        return -1;
    }

    /**
     * The exit event 1 is handled before status changes, so its handler still sees the old
     * state. Event 0 fires once per transition, and also on the first call, because enterPending
     * starts true.
     */
    final void applyState() {
        if (stateChangePending) {
            // No exit event before the first change.
            if (previousState != -1) {
                handleEvent(1);
            }
            stateChangePending = false;
            enterPending = true;
            previousState = status;
            status = nextState;
            nextState = -1;
            stateLocked = false;
        }
        if (enterPending) {
            enterPending = false;
            handleEvent(0);
        }
    }

    /**
     * Sets pixels only; tileX/tileY keep their old values.
     */
    final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Replaces all parts with count empty slots; earlier parts are dropped.
     */
    private void allocParts(int count) {
        sprites = new Camera[count];
        s_partTypes = new int[count];
        s_partEnable = new boolean[count];
        s_partFrameOffset = new int[count];
        for (int i = 0; i < count; i++) {
            sprites[i] = null;
            s_partTypes[i] = -1;
            s_partEnable[i] = false;
            s_partFrameOffset[i] = 0;
        }
    }

    /**
     * New part of sheet spriteId at 0, 0; s_partTypes remembers the sheet so refreshParts can
     * rebind it.
     */
    private void setPart(int index, int spriteId, boolean active, int extraValue) {
        sprites[index] = new Camera(GameState.animations[spriteId], 0, 0);
        s_partTypes[index] = spriteId;
        s_partEnable[index] = active;
        s_partFrameOffset[index] = 0;
    }

    /**
     * Swaps the sheet of an existing part; the slot must already hold one.
     */
    private void updatePart(int index, int spriteId, boolean active, int extraValue) {
        sprites[index].setSprite(GameState.animations[spriteId]);
        s_partTypes[index] = spriteId;
        s_partEnable[index] = active;
        s_partFrameOffset[index] = 0;
    }

    /** Makes part index play its animation 0 for ever (kinds 103 and 104 set it up so). */
    private void loopPartAnimation(int index) {
        sprites[index].setAnimation(0, -1);
    }

    /**
     * Rebinds every used part to its sheet in GameState.animations, keeping its animation index
     * and frame offset, and sets it to loop.
     */
    public final void refreshParts() {
        if (sprites == null) {
            return;
        }
        for (int index = 0; index < sprites.length; index++) {
            if (s_partTypes[index] != -1) {
                int savedAnimation = sprites[index].animation;
                sprites[index].setSprite(GameState.animations[s_partTypes[index]]);
                Camera part = sprites[index];
                int partOffset = s_partFrameOffset[index];
                part.frameOffset = partOffset;
                s_partEnable[index] = true;
                sprites[index].setAnimation(savedAnimation, s_partEnable[index] ? -1 : 1);
            }
        }
    }

    /**
     * Flag 0x80 marks the object as held for placement, and 0x100 as being dragged. savedTileX and
     * savedTileY are static, so only the origin of the last selected object is kept for restoreSaved.
     */
    public final void setSelected(boolean select) {
        if (select) {
            flags |= 0x80;
            flags &= ~0x100;
            savedTileX = tileX;
            savedTileY = tileY;
            // Holding switches to mode 2 so the object is drawn every frame; releasing returns to
            // the saved mode and sets camera mode 2.
            savedDrawMode = drawMode;
            setDrawMode(2);
            return;
        }
        flags &= ~0x80;
        setDrawMode(savedDrawMode);
        GameState.cameraMode = 2;
    }

    /**
     * Returns a held object to the tile recorded by the last setSelected.
     */
    public final void restoreSaved() {
        placeAt(savedTileX, savedTileY);
    }

    /**
     * Picks the cursor animation 2 * min(7, width - 1), +14 when the spot is blocked, +1 while
     * dragging; width 3, free and not dragged gives 4. The cursor keeps its frame across the
     * switch, decorations also get frame 28 + width - 1 of sheet 12, and the object then draws
     * itself.
     */
    public final void drawEntity() {
        int index = Math.min(7, width - 1) << 1;
        drawBounds();
        if (!isPathClear()) {
            index += 14;
        }
        if ((flags & 0x100) != 0) {
            index++;
        }
        int savedTime = cursorSprite.frameTime;
        int savedFrame = cursorSprite.frame;
        cursorSprite.setAnimation(index, -1);
        cursorSprite.setFrame(savedFrame);
        cursorSprite.update(savedTime);
        int screenX = posX - GameState.cameraX;
        int screenY = posY + GameState.cameraOffsetY - GameState.cameraY;
        cursorSprite.x = screenX;
        cursorSprite.y = screenY;
        cursorSprite.update(GameState.frameDelta);
        cursorSprite.update();
        if (kind == 38) {
            GameState.animations[12].drawFrame(GameState.graphics, 28 + (width - 1), posX - GameState.cameraX, posY - GameState.cameraY, 0, 0, 0);
        }
        if (GameState.needsRedraw) {
            GameState.needsRedraw = false;
        }
        handleEvent(9);
    }

    /**
     * Acts only on held objects (0x80). Not dragging, a tap moves the object under the pointer and
     * button A inside the footprint starts a drag; dragging, it follows the pointer by the grab
     * offset and button C ends the drag. Both paths end by snapping to a tile kept inside the map.
     */
    public final void updateInput() {
        if ((flags & 0x80) != 0) {
            if ((flags & 0x100) == 0) {
                if (GameState.pointerTapped(500)) {
                    GameState.cameraMode = 2;
                    posX = GameState.cameraX + GameState.pressX;
                    posY = GameState.cameraY + GameState.pressY;
                    // Centres the footprint on the pointer: width 2 moves left by 32 and back by
                    // 8.
                    posX -= 16 * width;
                    posX += 8;
                } else if ((GameState.heldInputs & GameState.buttonA) != 0 && containsPoint(GameState.pressX, GameState.pressY)) {
                    GameState.logMessage(" --- Point In Base -- ");
                    flags |= 0x100;
                    GameState.cameraMode = 1;
                    dragOffsetX = GameState.cameraX + GameState.pressX - posX;
                    dragOffsetY = GameState.cameraY + GameState.pressY - posY;
                }
                storeCentrePoint();
                ViewControl.scrollCameraTo(pointBuffer[0], pointBuffer[1], 8, 0);
            } else {
                storeCentrePoint();
                int deltaX = pointBuffer[0] - GameState.cameraX - ViewConfig.gridHalfWidth;
                int deltaY = pointBuffer[1] - GameState.cameraY - ViewConfig.gridHalfHeight;
                // While dragging, the camera follows only when the centre is 750 px across or 430
                // px down from the grid centre.
                if (Math.abs(deltaX) >= 750 || Math.abs(deltaY) >= 430) {
                    ViewControl.scrollCameraTo(pointBuffer[0], pointBuffer[1], 8, 0);
                }
                if ((GameState.heldInputs & GameState.buttonC) != 0) {
                    GameState.cameraMode = 2;
                    flags &= ~0x100;
                    posX = GameState.cameraX + GameState.pointerX - dragOffsetX;
                    posY = GameState.cameraY + GameState.pointerY - dragOffsetY;
                } else {
                    posX = GameState.cameraX + GameState.pointerX - dragOffsetX;
                    posY = GameState.cameraY + GameState.pointerY - dragOffsetY;
                }
            }
            // pixelToTile writes GameState.tileOutX/Y. The cursor is then clamped to the map's
            // bounds and the object is placed a second time at the clamped tile.
            GameState.pixelToTile(GameState.currentMap, posX, posY);
            placeAt(GameState.tileOutX, GameState.tileOutY);
            // With mapData[currentMap][1] = 40 and hi = 30, x is kept between 10 and 40 - width
            // and y between 0 and 30 - height.
            int lo = GameState.mapData[GameState.currentMap][0];
            int hi = GameState.mapWidths[GameState.currentMap][lo];
            int range = GameState.mapData[GameState.currentMap][1] - hi;
            if (GameState.tileOutX < range) {
                GameState.tileOutX = range;
            }
            if (GameState.tileOutX + width >= GameState.mapData[GameState.currentMap][1]) {
                GameState.tileOutX = GameState.mapData[GameState.currentMap][1] - width;
            }
            if (GameState.tileOutY < 0) {
                GameState.tileOutY = 0;
            }
            if (GameState.tileOutY + height >= hi) {
                GameState.tileOutY = hi - height;
            }
            placeAt(GameState.tileOutX, GameState.tileOutY);
        }
    }

    /**
     * Commits the object to its tile: layer 0 gets 2 and layer 1 the kind over the footprint. An
     * object from storage (0x4000) uses one stored entry and a bought one (0x200) is paid and
     * rewarded; a path writes its variant into the cell grid and is then removed.
     */
    public final void placeOnMap() {
        drawBox(2);
        MapController.fillTiles(tileX, tileY, width, height, 1, (byte) kind);
        if ((flags & 0x4000) != 0) {
            int entry;
            if ((entry = GameFlow.findEntryIndex(kind, variant)) != -1) {
                GameState.storedCounts[entry]--;
                if (GameState.storedCounts[entry] <= 0) {
                    // The emptied entry is closed up by shifting the later ones down one place.
                    for (int i = entry; i < GameState.entryCount - 1; i++) {
                        GameState.savedItems[i] = GameState.savedItems[i + 1];
                        GameState.storedCounts[i] = GameState.storedCounts[i + 1];
                    }
                    GameState.savedItems[GameState.entryCount - 1] = null;
                    GameState.storedCounts[GameState.entryCount - 1] = 0;
                    GameState.entryCount--;
                }
                GameState.dirtyFlags[3] = true;
                GameState.dirtyFlags[0] = true;
            }
            flags &= ~0x4000;
        }
        if ((flags & 0x200) != 0) {
            // Pays getPrice in the currency given by getCostType.
            int costType = getCostType(kind, variant);
            int price = getPrice(kind, variant);
            GameState.trySpend(costType, price, false);
            flags &= ~0x200;
            if (kind == 40) {
                updateBuildingFrame();
            } else if (kind == 41) {
                updateTreeFrame();
            }
            ScriptRunner.dispatchEvent(1, kind, variant, -1);
            GameFrame.handleEvent(kind, variant);
            // Purchase reward: a variant 0 pickup worth the kind's reward column (unitTable 23,
            // attackTable 10, distanceTable 13, costTable 9).
            if (kind == 39) {
                spawnChild(this, 0, unitTable[variant][23]);
            } else if (kind == 40) {
                spawnChild(this, 0, attackTable[variant][10]);
            } else if (kind == 41) {
                spawnChild(this, 0, distanceTable[variant][13]);
            } else if (kind == 38) {
                spawnChild(this, 0, costTable[variant][9]);
            }
        }
        if (kind == 101) {
            ScriptRunner.setCellValue(tileX, tileY, variant);
            ScriptRunner.computeCellEdges();
            GameState.dirtyFlags[1] = true;
            // Setting markedForRemoval here makes nextMatch skip this object from now on.
            markedForRemoval = true;
        }
    }

    /**
     * Undoes placeOnMap's tile marks by writing 0 to both layers.
     */
    public final void finishAction() {
        drawBox(0);
        MapController.fillTiles(tileX, tileY, width, height, 1, (byte) 0);
        accumulateBounds();
    }

    /**
     * Writes tileValue into tile layer 0 over the footprint.
     */
    private void drawBox(int tileValue) {
        MapController.fillTiles(tileX, tileY, width, height, 0, (byte) tileValue);
    }

    /**
     * True when the footprint moved by one step of GameState.direction stays inside the map and
     * the footprint at tileX/tileY holds neither tile value 1 nor 2.
     */
    public final boolean isPathClear() {
        int x = tileX - GameState.directionDx[GameState.direction];
        int y = tileY + GameState.directionDy[GameState.direction];
        int w = width;
        int h = height;
        if ((GameLoader.isInsideMap(x, y) && GameLoader.isInsideMap(x + w - 1, y) && GameLoader.isInsideMap(x, y + h - 1) && GameLoader.isInsideMap(x + w - 1, y + h - 1) ? 1
                : 0) != 0) {
            if (!MapController.containsTile(tileX, tileY, width, height, 2) && !MapController.containsTile(tileX, tileY, width, height, 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a tap inside the tile footprint.
     */
    private boolean isTapped() {
        boolean tapped = false;
        if (GameState.pointerTapped(500) && containsPoint(GameState.pointerX, GameState.pointerY)) {
            tapped = true;
        }
        return tapped;
    }

    /**
     * Hit tests part index, allowed only while an icon or bubble shows: stats[5] for animals,
     * stats[2] for buildings and trees, localOffsets[2] when localOffsets exists. Decorations
     * never pass.
     */
    private boolean isInRangeOfTarget(int index) {
        boolean inRange = false;
        int targetSlot = -1;
        if (localOffsets == null) {
            switch (kind) {
                case 38:
                    targetSlot = -1;
                    break;
                case 39:
                    targetSlot = stats[5];
                    break;
                case 40:
                    targetSlot = stats[2];
                    break;
                case 41:
                    targetSlot = stats[2];
                    break;
                default:
                    break;
            }
        } else {
            targetSlot = localOffsets[2];
        }
        int missing = targetSlot == -1 ? 1 : 0;
        Camera part;
        if (GameState.pointerTapped(500) && missing == 0 && (part = sprites[index]) != null) {
            inRange = tryHitPart(part);
        }
        return inRange;
    }

    /**
     * Uses frame 0's box of the part's sheet placed at the part's screen position.
     */
    private boolean tryHitPart(Camera part) {
        int x = part.x;
        int y = part.y;
        boolean hit = false;
        if (GameState.pointerTapped(500)) {
            part.sprite.getFrameRect(hitBox, 0, x, y, 0);
            if (isPointInRect(hitBox, GameState.pointerX, GameState.pointerY)) {
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Creates a kind 100 object at the owner's offset point. Its variant is taken from the spawnVariant
     * argument, which must index levelThresholds (0 to 2). stats[7] and stats[8] keep the owner's
     * kind and variant.
     */
    static void spawnChild(GameObject owner, int spawnVariant, int startValue) {
        owner.loadOffsets();
        int x = owner.posX + owner.anchorOffsetX;
        int y = owner.posY + owner.anchorOffsetY;
        int index = createFromInts(100, spawnVariant, 0, x, y);
        GameObject child = objects[index];
        child.variant = (byte) spawnVariant;
        child.stats[0] = startValue;
        int[] childStats = child.stats;
        byte childVariant = child.variant;
        int hp = child.stats[0];
        int level = 0;
        int[] thresholds = levelThresholds[childVariant];
        // Amount 350 for variant 1 reaches 0, 100 and 300, so level 2 and spawn animation 8.
        for (int i = 0; i < thresholds.length && hp >= thresholds[i]; i++) {
            level = i;
        }
        childStats[6] = level;
        if (child.sprites[0] == null) {
            child.setPart(0, 25 + child.variant, true, 0);
        } else {
            child.sprites[0].setSprite(GameState.animations[25 + child.variant]);
        }
        child.sprites[0].setAnimation(child.stats[6] << 2, 1);
        child.sprites[0].setOrientation(0);
        child.flags |= 0x800;
        int ownerKind = owner.kind;
        byte ownerVariant = owner.variant;
        child.stats[7] = ownerKind;
        child.stats[8] = ownerVariant;
    }

    /**
     * Spawn and bar anchor per kind: stats[0..1] for 38, 40 and 41, stats[28..29] for animals and
     * localOffsets[0..1] for the others.
     */
    private void loadOffsets() {
        switch (kind) {
            case 38:
                anchorOffsetX = stats[0];
                anchorOffsetY = stats[1];
                break;
            case 39:
                anchorOffsetX = stats[28];
                anchorOffsetY = stats[29];
                break;
            case 40:
                anchorOffsetX = stats[0];
                anchorOffsetY = stats[1];
                break;
            case 41:
                anchorOffsetX = stats[0];
                anchorOffsetY = stats[1];
                break;
            default:
                anchorOffsetX = localOffsets[0];
                anchorOffsetY = localOffsets[1];
                break;
        }
    }

    /**
     * animOffset becomes timedTask, and both time fields start at duration.
     */
    private void setTimer(int animOffset, int duration) {
        timedTask = animOffset;
        this.timerLimit = duration;
        timerRemaining = duration;
    }

    /**
     * Counts down by frame time plus catch-up time and stops at 0.
     */
    private void tickTimer() {
        if (timerRemaining > 0) {
            // catchUpTime speeds up the countdown. It is cleared on every tick, even when no
            // timer runs.
            timerRemaining -= GameState.frameDelta + catchUpTime;
            if (timerRemaining <= 0) {
                timerRemaining = 0;
            }
        }
        catchUpTime = 0;
    }

    private void drawProgressBar() {
        // Bar frame 0 at barY + 5, the fill frame 1 clipped to the elapsed width, end frame 2 at
        // barY, then caption 227 + timedTask above the bar.
        AnimationPlayer bar = GameState.animations[29];
        loadOffsets();
        int barX = posX + anchorOffsetX - GameState.cameraX;
        int barY = posY + anchorOffsetY + GameState.cameraOffsetY - GameState.cameraY;
        readBounds(bar, 1, 0, 0, GameState.boundsBuffer);
        int innerWidth;
        // The filled width grows as the timer runs down. For an inner width of 40, 30 remaining
        // out of 120, it is 40 - 10 = 30. timerLimit must be non-zero.
        int fillWidth = (innerWidth = GameState.boundsBuffer[2] - GameState.boundsBuffer[0]) - innerWidth * timerRemaining / timerLimit;
        int boxHeight = GameState.boundsBuffer[3] - GameState.boundsBuffer[1];
        MapController.selectMainFont();
        Graphics graphics = GameState.graphics;
        int topY = barY + 5;
        bar.drawFrame(graphics, 0, barX, topY, 0, 0, 0);
        int fillX = barX + GameState.boundsBuffer[0];
        int clipHeight = GameState.screenHeight;
        GameState.setClip(GameState.graphics, fillX, 0, fillWidth, clipHeight, true);
        Graphics fillGraphics = GameState.graphics;
        bar.drawFrame(fillGraphics, 1, barX, topY, 0, 0, 0);
        int fullWidth = GameState.screenWidth;
        int fullHeight = GameState.screenHeight;
        GameState.setClip(GameState.graphics, 0, 0, fullWidth, fullHeight, true);
        Graphics endGraphics = GameState.graphics;
        int restX = barX + GameState.boundsBuffer[0] + fillWidth;
        bar.drawFrame(endGraphics, 2, restX, barY, 0, 0, 0);
        int savedColor = GameState.currentFont.getPalette();
        GameState.currentFont.setPalette(MapController.resolveLanguage(0));
        GameState.currentFont.drawString(GameState.graphics, GameState.getText(227 + timedTask, 0), barX, barY - boxHeight - 1, 33);
        GameState.currentFont.setPalette(MapController.resolveLanguage(savedColor));
    }

    /**
     * Returns -1 for kinds without a table, and getCostType does the same. Each table keeps the
     * value in a different column.
     */
    static final int getPrice(int kind, int variant) {
        switch (kind) {
            case 38:
                return costTable[variant][3];
            case 39:
                return unitTable[variant][3];
            case 40:
                return attackTable[variant][4];
            case 41:
                return distanceTable[variant][5];
            case 101:
                return soundTable[variant][2];
            default:
                return -1;
        }
    }

    /**
     * Currency for getPrice, from the column beside the price in each table.
     */
    static final int getCostType(int kind, int variant) {
        switch (kind) {
            case 38:
                return costTable[variant][4];
            case 39:
                return unitTable[variant][4];
            case 40:
                return attackTable[variant][5];
            case 41:
                return distanceTable[variant][6];
            case 101:
                return soundTable[variant][3];
            default:
                return -1;
        }
    }

    /**
     * Only map 0 is tried: returns 0 when the footprint from (x, y) lies inside a square of
     * mapData[0][1] tiles on each side, else -1.
     */
    public static int findMapFor(int x, int y, int w, int h) {
        for (int attempt = 0; attempt < 1; attempt++) {
            GameState.pixelToTile(0, x, y);
            if (GameState.tileOutX >= 0 && GameState.tileOutX + w - 1 < GameState.mapData[0][1] && GameState.tileOutY >= 0 && GameState.tileOutY + h - 1 < GameState.mapData[0][1]) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Starts a search over the current map with any variant.
     */
    static GameObject firstObject(int type) {
        return findFirstOfKind(type, -1);
    }

    static GameObject findFirstOfKind(int type, int variant) {
        int map = GameState.currentMap;
        return findFirst(type, variant, map, -1);
    }

    /**
     * result is matched against each object's mapIndex.
     */
    static GameObject findObject(int type, int variant, int result) {
        return findFirst(type, variant, result, -1);
    }

    /**
     * This resets the shared cursor searchCursor. findNextOfKind and findActorByStat do not reset
     * it, so repeated calls step through the later matches.
     */
    private static GameObject findFirst(int type, int variant, int result, int state) {
        searchCursor = 0;
        return nextMatch(type, variant, result, state);
    }

    /**
     * The map index is matched against each object's mapIndex field. -1 is passed as the variant.
     */
    static GameObject findNextOfKind(int type) {
        int map = GameState.currentMap;
        int variant = -1;
        return nextMatch(type, variant, map, -1);
    }

    /**
     * Next match after the cursor, without resetting it.
     */
    static GameObject findActorByStat(int type, int variant, int result) {
        return nextMatch(type, variant, result, -1);
    }

    // A negative criterion matches any value; the search continues from searchCursor.
    private static GameObject nextMatch(int type, int variant, int result, int state) {
        while (searchCursor < objects.length) {
            GameObject candidate;
            if ((candidate = objects[searchCursor]) != null) {
                // Selected objects and GameState.dragObject are never returned.
                if (!candidate.markedForRemoval && candidate != GameState.dragObject && (type < 0 || candidate.kind == type) && (variant < 0 || candidate.variant == variant)
                        && (result < 0 || candidate.mapIndex == result) && (state < 0 || candidate.state == state)) {
                    // The cursor steps past the returned object so the next call resumes after it.
                    searchCursor++;
                    return candidate;
                }
            }
            searchCursor++;
        }
        return null;
    }

    /**
     * Fills rect with frame 1's box of bar as left, top, right, bottom, where right and bottom lie
     * one past the last pixel.
     */
    private static void readBounds(AnimationPlayer bar, int part, int offsetX, int offsetY, int[] rect) {
        int height = bar.frameHeight(1);
        int width = bar.frameWidth(1);
        int left = bar.frameLeft(1);
        int top = bar.frameTop(1);
        rect[0] = left;
        rect[1] = top;
        rect[2] = rect[0] + width;
        rect[3] = rect[1] + height;
    }

    /**
     * Record size per kind, matching what serialize writes and the byte constructor reads; 0 for
     * kinds that are not saved.
     */
    public final int getRecordSize() {
        switch (kind) {
            case 38:
                return 18;
            case 39:
                return 61;
            case 40:
                return 35;
            case 41:
                return 34;
            case 42:
                return 18;
            case 101:
                return 18;
            default:
                return 0;
        }
    }

    /**
     * True for trees, decorations and path markers.
     */
    public static boolean isFlyingType(int type) {
        if (type != 41 && type != 38 && type != 101) {
            return false;
        }
        return true;
    }

    /**
     * frameDelta is always subtracted. catchUpTime is only subtracted, and then cleared, when
     * reduce is true.
     */
    private void countDownStat(int index, boolean reduce) {
        stats[index] -= GameState.frameDelta;
        if (reduce) {
            stats[index] -= catchUpTime;
            catchUpTime = 0;
        }
    }

    /**
     * True once the entry is 0 or below.
     */
    private boolean isStatZero(int index) {
        if (stats[index] <= 0) {
            return true;
        }
        return false;
    }

    private void setStat(int index, int value) {
        stats[index] = value;
    }

    /**
     * Returns 0 when the object cannot act, 2 for a hit on part 0 (checked first), 1 for a tap on
     * the footprint, else 0.
     */
    private int chooseAction() {
        int action = 0;
        updateInput();
        if (!canAct()) {
            return 0;
        }
        if (isInRangeOfTarget(0)) {
            action = 2;
        } else if (isTapped()) {
            action = 1;
        }
        return action;
    }

    /**
     * Only applies when result is 0. It needs localOffsets and sprites[0] to be set.
     */
    private void setTargetSlot(int slot) {
        if (mapIndex == 0) {
            localOffsets[2] = slot;
            sprites[0].setAnimation(slot, -1);
        }
    }

    /**
     * Draws the entrance's body frame.
     */
    private void drawEntrance() {
        int frameValue = this.frame;
        AnimationPlayer sprite = GameState.animations[spriteIndex];
        Graphics graphics = GameState.graphics;
        int screenX = posX - GameState.cameraX;
        int screenY = posY + GameState.cameraOffsetY - GameState.cameraY;
        sprite.drawFrame(graphics, frameValue, screenX, screenY, 0, 0, 0);
    }

    private void drawEntranceMarker() {
        Camera.enqueue(0, GameState.animations[spriteIndex], frame, posX, posY, 0);
    }

    /**
     * Draws bubble part 0 at localOffsets[0..1] while it has an animation; its time advances only
     * when the game is not paused.
     */
    private void drawBubble() {
        Camera part;
        if ((part = sprites[0]) != null) {
            if (part.animation >= 0) {
                int screenX = posX + localOffsets[0] - GameState.cameraX;
                int screenY = posY + localOffsets[1] - GameState.cameraY;
                part.x = screenX;
                part.y = screenY;
                if (!GameState.paused) {
                    part.update(GameState.frameDelta);
                }
                part.update();
            }
        }
    }

    // Nothing is held and either no script runs or this object has the focus.
    private boolean canAct() {
        if (GameState.dragObject == null && (!ScriptRunner.hasBlockingScript() || GameState.focus == this)) {
            return true;
        }
        return false;
    }

    /**
     * Commits every object of the current map flagged 0x2000. placeOnMap clears 0x200 and 0x4000
     * but not 0x2000, so later calls skip the payment and storage steps.
     */
    public static void applyPendingActions() {
        for (int index = 0; index < objects.length; index++) {
            if (objects[index] != null && objects[index].mapIndex == GameState.currentMap && (objects[index].flags & 0x2000) != 0) {
                objects[index].placeOnMap();
            }
        }
    }

  /**
   * Handles one popup press. A button in the tab's range maps to an action, panel 11 button 1 gets
   * the animal's main action, and other buttons give 13, which closes. The action goes out as
   * event 12 and runs per popup row, then the popup closes. Back (-2 or the back key) closes when
   * no button is held and sets blocked for the rest of the frame.
   */
  public static void onButtonPressed(int buttonId)
  {
    // Input is ignored unless openPopup opened the popup. closePopup closes it again.
    if (!popupOpen) return;
    
    // Handle button press.
    if (buttonId >= 0)
    {
      ScriptRunner.dispatchEvent(3, _current_selectedUnitActorTab_for_select, buttonId, -1);
      GameState.logMessage(" < placeable_popup_Update > _iPressedButtonIdx = " + buttonId);
      
      ViewControl.resetInputState();
      
      int menuAction;
      
      if (buttonId >= placeable_popup_ActionIndicesOffset[_selected_action]
      && buttonId < placeable_popup_ActionIndicesOffset[_selected_action]
                + placeable_popup_ActionIndices[_selected_action][_current_selectedUnitActorTab].length)
      {
        // Grab the actual action from the action list for this tab.
        menuAction = placeable_popup_ActionIndices[_selected_action][_current_selectedUnitActorTab]
                    [buttonId - placeable_popup_ActionIndicesOffset[_selected_action]];
      }
      else
      {
        // Buttons outside the tab's list close the popup, except the first button of panel 11.
        menuAction = 13;
        switch (placeable_popup_OkButtonIndices[_selected_action])
        {
          case 11:
            switch (buttonId)
            {
              case 1: 
                // Picks the animal's main action: 6 with at most one grown member, 10 when all
                // members reach stats[2] + 2, 7 while the slot task counts, else 1.
                if (_current_selectedUnitActor.stats[0] <= 1) menuAction = 6;
                else if (_current_selectedUnitActor.stats[0] + _current_selectedUnitActor.stats[1] >= _current_selectedUnitActor.stats[2] + 2) menuAction = 10;
                else if (_current_selectedUnitActor.stats[8] > 0) menuAction = 7;
                else menuAction = 1;
                break;
            }
            break;
        }
      }
      
      // Trigger an action button.
      if (menuAction >= 0)
      {
        ScriptRunner.dispatchEvent(12, menuAction, -1, -1);
        if (menuAction == 13)
        {
          closePopup();
        }
        else
        {
          switch (_selected_action)
          {
            case 0:
              switch (menuAction)
              {
                case 0:
                  GameState.selectObject(_current_selectedUnitActor, false);
                  break;
                case 1:
                {
                  _action_actor = _current_selectedUnitActor;
                  GameObject actor = _action_actor;
                  // Needs a match from findFirst(40, 1, 0, -1) and a free group slot. Without
                  // either, a message is shown and nothing is assigned.
                  GameObject cdObj = findFirst(40, 1, 0, -1);
                  
                  if (cdObj == null)
                  {
                    GameFlow.openScreen(0, GameState.getText(261, 0));
                    break;
                  }
                  
                  // A free group slot from TalentTreeUtil.
                  int slot = TalentTreeUtil.findFreeSlot();
                  if (slot == -1)
                  {
                    GameFlow.openScreen(0, GameState.getText(258, 0));
                    break;
                  }
                  
                  if (actor.canEnterNursery())
                  {
                    TalentTreeUtil.assignSlot(actor, slot, false);
                  }
                  else
                  {
                    // Messages 248, 251 and 250 match canEnterNursery's error codes 1, 2 and 3.
                    switch (GameState.lastError)
                    {
                      case 1: GameFlow.openScreen(0, GameState.getText(248, 0)); break;
                      case 2: GameFlow.openScreen(0, GameState.getText(251, 0)); break;
                      case 3: GameFlow.openScreen(0, GameState.getText(250, 0)); break;
                    }
                  }
                    
                  break;
                }
                case 2:
                case 3:
                  setCurrent(_current_selectedUnitActor);
                  
                  break;
                case 5:
                  _action_actor = _current_selectedUnitActor;
                  // Confirmation screen 4 with text 101 for the animal kept in _action_actor.
                  GameFlow.openScreen(2, GameState.getText(101, 0),
                              4, true);
                  break;
                case 6:
                {
                  _action_actor = _current_selectedUnitActor;
                  GameObject actor = _action_actor;
                  
                  String prompt = SoundHelper.expandPlaceholders(GameState.getText(109, 0), actor.kind, actor.variant);
                  
                  _action_kind = actor.kind;
                  _action_variant = actor.variant;
                  
                  // Screen 3 with text 109 naming the kind and variant, which are also kept in
                  // _action_kind and _action_variant.
                  GameFlow.openScreen(3, prompt, 5, true);
                  
                  break;
                }
                case 7:
                  // Needs at least one diamond. Otherwise only status 1 is shown.
                  if (GameState.diamonds >= 1)
                  {
                    GameState.chosenNurseryAnimal = _current_selectedUnitActor;
                    // Price unitTable column 41 replaces '#' in text 99.
                    GameFlow.openScreen(2, SoundHelper.replaceHashWithAmount(GameState.getText(99, 0),
                    unitTable[GameState.chosenNurseryAnimal.variant][41], 1),
                                1, true);
                    break;
                  }
                  GameLogic.showNotEnoughMoney(1);
                  break;
                case 8:
                  selectTarget(_current_selectedUnitActor);
                  break;
                case 10:
                  _action_actor = _current_selectedUnitActor;
                  
                  // Screen 17 with text 97.
                  GameFlow.openScreen(2, GameState.getText(97, 0),
                              17, true);
                              
                  break;
              }
              break;
            case 1:
              switch (menuAction)
              {
                case 0:
                  GameState.selectObject(_current_selectedUnitActor, false);
                  break;
                case 5:
                  _action_actor = _current_selectedUnitActor;
                  GameFlow.openScreen(2, GameState.getText(101, 0),
                              3, true);
                  break;
                case 8:
                  selectTarget(_current_selectedUnitActor);
                  break;
              }
              break;
            case 2:
              switch (menuAction)
              {
                case 0:
                  GameState.selectObject(_current_selectedUnitActor, false);
                  break;
                case 4:
                  // Buildings of row 2 open items 32, 25, 31 or 33; 33 shows message 166 instead
                  // once the timeline has finished.
                  GameFlow.setItemActive(32, true, true);
                  break;
                case 8:
                  selectTarget(_current_selectedUnitActor);
                  break;
                case 9:
                  GameFlow.setItemActive(25, true, true);
                  break;
                case 11:
                  GameFlow.setItemActive(31, true, true);
                  break;
                case 12:
                    if (ScriptRunner.isTimelineFinished())
                    {
                      GameFlow.openScreen(0, GameState.getText(166, 0));
                    }
                    else {
                      GameFlow.setItemActive(33, true, true);
                    }
                  break;
              }
              break;
            case 3:
              switch (menuAction)
              {
                case 0:
                  GameState.selectObject(_current_selectedUnitActor, false);
                  break;
                case 5:
                  _action_actor = _current_selectedUnitActor;
                  GameFlow.openScreen(2, GameState.getText(100, 0),
                              2, true);
                  break;
                case 8:
                  selectTarget(_current_selectedUnitActor);
                  break;
              }
              break;
            case 4:
              switch (menuAction)
              {
                case 0:
                  GameState.selectObject(_current_selectedUnitActor, false);
                  break;
                case 8:
                  selectTarget(_current_selectedUnitActor);
                  break;
              }
              break;
            case 6:
              switch (menuAction)
              {
                case 0:
                  GameState.selectObject(_current_selectedUnitActor, false);
                  break;
                case 8:
                  selectTarget(_current_selectedUnitActor);
                  break;
              }
              break;
          }
        }
      }
      
      // Reset this popup.
      closePopup();
    }
    else if ((buttonId == -2 || ViewControl.isHeld(GameState.keyBack)) && !ScriptRunner.hasBlockingScript())
    {
      // A held button keeps the popup open; the renderer is closed and blocked set either way.
      if (GameState.pressedButton == 0)
      {
        closePopup();
      }
      ScriptRunner.disposeRenderer();
      blocked = true;
    }
    
    GameState.pressedButton = 0;
  }
  
  /**
   * Closes the popup, forgets its object, turns its panel item off and shows item 34 again.
   */
  public static void closePopup()
  {
    popupOpen = false;
    _current_selectedUnitActor = null;
    GameState.cameraMode = 2;
    GameFlow.setItemFlags(_selected_operation_id, false, false, 0);
    
    if (!GameState.itemActive[34])
    {
      GameFlow.setItemActive(34, true, false);
    }
    
   ScriptRunner.disposeRenderer();
  }

  /**
   * Opens the popup for this object, doing nothing while blocked. Picks the row from the kind and
   * the panel from the row, shows that item and hides items 34 to 36, fills the labels and sets
   * MapInputHandler's layer to the panel's. Panel 49 also gets a hint from an unfinished event,
   * and animals may play a sound.
   */
  public final void openPopup(int tab)
  {
    if (blocked) return;
    
    popupOpen=true;
    _current_selectedUnitActor=this;
    
    _current_unitCapacity_for_select = -1;
    
    switch (kind)
    {
      case 38: _selected_action = 4;
        break;
      case 39: _selected_action = 0;
        break;
      // Buildings with an output time (column 8 non-zero) use row 1, others row 2.
      case 40: _selected_action = (attackTable[variant][8] != 0 ? 1 : 2);
        break;
      case 41: _selected_action = 3;
        break;
      case 42: _selected_action = 5;
        break;
      case 101: _selected_action = 6;
        break;
      default: _selected_action = -1;
    }
    
    _current_selectedUnitActorTab = tab;
    
    _current_selectedUnitActorTab_for_select = placeable_popup_OkButtonIndices[_selected_action];
    
    _selected_operation_id = placeable_popup_IDs[_selected_action];
    GameFlow.setItemActive(_selected_operation_id, true, true);
    GameFlow.setItemFlags(34, false, false, 0); 
      
    GameFlow.setItemFlags(35, false, false, 0); 
    GameFlow.setItemFlags(36, false, false, 0);
    savedViewX = GameState.cursorX;
    savedViewY = GameState.cursorY;
    
    refreshDisplay();
    
    // cameraMode 0 while the popup is open; closePopup sets 2.
    GameState.cameraMode = 0;
    
    int layer = GameState.itemIds[_selected_operation_id];
    
    MapInputHandler.setCurrentLayer(layer);
    
    if (placeable_popup_OkButtonIndices[_selected_action] == 49)
    {
      GameState.itemData[53][0] = 0;
      GameState.itemData[53][1] = 0;
      
      String hint = "";
      int tries = GameState.eventIds.length;
      
      // Pick a random unfinished event, then a random unfinished condition of it.
      int eventSlot = Math.abs(GameState.random.nextInt() % tries);
      
      int eventId = -1;
      
      // Walks every event once, wrapping from a random start. With tries = 4 and eventSlot = 2 it checks
      // 2, 3, 0, 1. eventId stays -1 only when every event is complete.
      for (int i = 0; i < tries; i++)
      {
        int candidateId = GameState.eventIds[eventSlot];
        if (!GameFrame.isAllComplete(candidateId))
        {
          eventId = candidateId;
          break;
        }
        eventSlot++;eventSlot = eventSlot % tries;
      }
      
      if (eventId != -1)
      {
        // Mode 0 of evaluateCondition is used as the event's condition count; the walk below wraps
        // the same way as the event walk.
        tries = GameFrame.evaluateCondition(eventId, 0, null, 0);
        int condition = Math.abs(GameState.random.nextInt() % tries);
        
        int chosenCondition = -1;
        
        for (int i = 0; i < tries; i++)
        {
          if (!GameFrame.checkCondition(eventId, condition))
          {
            chosenCondition = condition;
            break;
          }
          condition++;condition = condition % tries;
        }

        if (chosenCondition != -1)
        {
          GameState.argBuffer[0] = chosenCondition;
          // Mode 2 gives the text id of the chosen condition, passed in argBuffer[0].
          hint = GameState.getText(GameFrame.evaluateCondition(eventId, 2, GameState.argBuffer, 1), 0);
        }
        
        MapLayerUtils.setEnabledFlag(49, 3, true);
        MapInputHandler.setTextShown(49, 14, true);
      }
      else
      {
        MapLayerUtils.setEnabledFlag(49, 0, false);
        MapInputHandler.setTextShown(49, 14, false);
      }
      
      MapInputHandler.setLabel(49, 14, hint);
      
      // Once every entry is complete, the flag stays true and the scan is skipped. An empty
      // collectedFlags leaves it false.
      if (!allCollected)
      {
        for (int i = 0; i < GameState.collectedFlags.length; i++)
        {
          allCollected = true;
          if (!GameState.collectedFlags[i])
          {
            allCollected = false;
            break;
          }
        }
      }
      
      if (allCollected)
      {
        MapLayerUtils.setEnabledFlag(49, 0, true);
        MapLayerUtils.setEnabledFlag(49, 3, false);
        MapInputHandler.setTextShown(49, 14, false);
      }
    }
    
    ScriptRunner.dispatchEvent(15, this.kind, this.variant, -1);
    
    int sound = -1;
    
    switch (_selected_action)
    {
      case 0:
        // Only action 0 plays a sound, chosen by unitTable column 39. Values other than 0 or 1 play
        // nothing.
        switch (unitTable[this.variant][39])
        {
          case 0: sound = 10; break;
          case 1: sound = 9; break;
        }
        break;
    }
    
    if (sound != -1) SoundHelper.playSound(sound, 0, false);
  }
  
  /**
   * Button slot of action in a popup: actions 1, 6, 7 and 10 share slot 1 of row 0 and have none
   * elsewhere; others are searched in the current tab's list from the row's offset. Row 2 tab 0
   * gives action 11 slot 3.
   */
  final static int findSlot(int popupType, int action)
  {
    if (action == 1 || action == 6 || action == 7 || action == 10)
    {
      if (popupType == 0) return 1;
      return -1;
    }
    
    // The offset comes from popupType but the list comes from the current selection, so the
    // result only means something when popupType equals _selected_action.
    int i = placeable_popup_ActionIndicesOffset[popupType];
    
    int[] buttonActions = placeable_popup_ActionIndices[_selected_action][_current_selectedUnitActorTab];
    
    for (int btn = 0; btn < buttonActions.length; btn++)
    {
      if (buttonActions[btn] == action)
        return i;
      
      i++;
    }
    
    return -1;
  }

  /**
   * Keeps inst as the current object and shows item 15.
   */
  public static void setCurrent(GameObject inst)
  {
    GameState.currentObject = inst;
    GameFlow.setItemActive(15, true, true);
  }

  /** Item 15's panel (layer 23): the animal's name, coins, food and time, as its popup (refreshDisplay) shows them. */
  final void showInfo()
  {
    MapInputHandler.setLabel(23, 2, SoundHelper.getAnimalName(MenuController.translateCode(variant, 0)));
    MapInputHandler.setLabel(23, 4, GameState.formatValue(computeIncome(true), GameState.numberFormat));
    MapInputHandler.setLabel(23, 6, GameState.formatValue(getFeedCost(), GameState.numberFormat));
    MapInputHandler.setLabel(23, 8, SoundHelper.formatTime(state == 1 || state == 2 || state == 4 ? 0 : stats[6], false));
  }
  
  /**
   * Fills the open popup's labels from _current_selectedUnitActor by row.
   */
  public static void refreshDisplay()
  {
    String text = "";

    switch (_selected_action)
    {
      case 0:
      {
        int buttonAction;
        
        // Rank, used as the tab index for the animal's buttons.
        int unitCapacity = _current_selectedUnitActor.stats[3];

        text = SoundHelper.getAnimalName(MenuController.translateCode(_current_selectedUnitActor.variant, 0));
        MapInputHandler.setLabel(11, 12, text);
        
        MapController.locateCell(_current_selectedUnitActor.kind, 
        _current_selectedUnitActor.variant);
        
        int unitCost_unitDesc = _current_selectedUnitActor.computeBonus(true, false);
        
        int upkeep = _current_selectedUnitActor.computeIncome(true);
        
        text = GameState.formatValue(
                    upkeep
                  , GameState.numberFormat);
        MapInputHandler.setLabel(11, 13, text);
        
        // No time shows in states 1, 2 and 4; otherwise the countdown stats[6].
        int timeLeft = (_current_selectedUnitActor.state == 2 || _current_selectedUnitActor.state == 1) ? 
                      0 : 
                      (_current_selectedUnitActor.state == 4) ? 
                      0 : 
                      _current_selectedUnitActor.stats[6];

        text = ""+SoundHelper.formatTime(timeLeft, false);
        MapInputHandler.setLabel(11, 15, text);
        
        text = GameState.getText(1001, 0);
        // Text 1001 with '#' replaced by the percent bonus without the aura.
        GameState.textArgs[0] = ""+unitCost_unitDesc;
        text = SoundHelper.replaceCharsWithArray(text, GameState.textArgs, '#');
        
        MapInputHandler.setLabel(11, 10, text);
        
        int previousUnitCost = _current_selectedUnitActor.getFeedCost();
        
        text = GameState.formatValue(
                    previousUnitCost
                  , GameState.numberFormat);
        MapInputHandler.setLabel(11, 17, text);
        
        text = ""+(_current_selectedUnitActor.stats[0] + _current_selectedUnitActor.stats[1]);
        // Members out of 4, for example "3/4".
        text+="/4";
        
        MapInputHandler.setLabel(11, 11, text);

        unitCost_unitDesc = _current_selectedUnitActor.stats[0] + _current_selectedUnitActor.stats[1];
        if (unitCost_unitDesc <= 1)
        {
          buttonAction = 6;
          text = GameState.getText(placeable_popup_ButtonDefs[buttonAction][9], 0);
        }
        else if (unitCost_unitDesc >= _current_selectedUnitActor.stats[2] + 2)
        {
          buttonAction = 10;
          text = GameState.getText(placeable_popup_ButtonDefs[buttonAction][9], 0);
        }
        else if (_current_selectedUnitActor.stats[8] > 0)
        {
          buttonAction = 7;
          // The remaining time shown is stats[8] minus catchUpTime.
          text = GameState.getText(placeable_popup_ButtonDefs[buttonAction][9], 0)+"\n"+SoundHelper.formatTime(_current_selectedUnitActor.stats[8] -_current_selectedUnitActor.catchUpTime, false);
        }
        else
        {
          buttonAction = 1;
          text = GameState.getText(placeable_popup_ButtonDefs[buttonAction][9], 0);
        }
        
        setSlotText(1, buttonAction, text);
        
        // The slots are rebuilt only when stats[3] changes. The value also becomes the tab, and
        // the widget gets unitCapacity + 25, so unitCapacity = 2 shows 27.
        if (unitCapacity != _current_unitCapacity_for_select)
        {
          _current_unitCapacity_for_select = unitCapacity;
          
          _current_selectedUnitActorTab = unitCapacity;
          MapLayerUtils.setEnabledFlag(11, 8, true);
          MapLayerUtils.setValueAt(11, 8, 6, unitCapacity+25);
          
          updateSlots();
        }
        
        break;
      }
      case 1:
      {
        text = SoundHelper.getBuildingName(MenuController.translateCode(_current_selectedUnitActor.variant, 2));
        MapInputHandler.setLabel(15, 8, text);
        text = "";
        
        int progress = 0;
        
        // Progress in cost tiers: column 8 = 15000 (3 tiers) with 5000 left shows 3 - 3 * 5000 /
        // 15000 = 2, so "2/3". States 5 and 6 show 0 and state 4 the full tier count.
        int costTier = _current_selectedUnitActor.getCostTier();
        
        if (_current_selectedUnitActor.state == 6 || _current_selectedUnitActor.state == 5)
          progress = 0;
        else if (_current_selectedUnitActor.state == 4)
          progress = costTier;
        else
          progress = costTier -
                               (costTier * 
                                _current_selectedUnitActor.stats[3] / 
                                attackTable[_current_selectedUnitActor.variant][8]);
          
        text += progress;
        text +="/";
        text += _current_selectedUnitActor.getCostTier();
        
        MapInputHandler.setLabel(15, 6, text);
        
        int vpt = _current_selectedUnitActor.getMaxLevel();
        
        text = GameState.formatValue(
                    vpt
                  , GameState.numberFormat);
                  
        MapInputHandler.setLabel(15, 9, text);
        
        updateSlots();
        
        break;
      }
      case 2:
          text = SoundHelper.getBuildingName(MenuController.translateCode(_current_selectedUnitActor.variant, 2));
          MapInputHandler.setLabel(14, 6, text);
          updateSlots();
          break;
      case 3:
      {
        text = SoundHelper.getTreeName(MenuController.translateCode(_current_selectedUnitActor.variant, 1));
        MapInputHandler.setLabel(16, 9, text);
        
        // Tree labels: the time left and the harvest reward (column 16).
        int requiredXPToLevelUp = distanceTable[_current_selectedUnitActor.variant][9];
        
        // Until stats[4] reaches the threshold in distanceTable column 9, both labels show "--".
        if (_current_selectedUnitActor.stats[4] < requiredXPToLevelUp)
        {
          MapInputHandler.setLabel(16, 7, "--");
          MapInputHandler.setLabel(16, 3, "--");
        }
        else
        {
          int maxTurnsToLevel = distanceTable[_current_selectedUnitActor.variant][9];
          int maxRemainingLevelUpTime = distanceTable[_current_selectedUnitActor.variant][10];
          
          // Shows 0 once stats[5] reaches distanceTable column 10, and otherwise shows stats[3].
          int timeLeft = _current_selectedUnitActor.stats[4] < maxTurnsToLevel ?
                              -1 :
                            _current_selectedUnitActor.stats[5] >= maxRemainingLevelUpTime ?
                              0 : _current_selectedUnitActor.stats[3];
                          
          text = SoundHelper.formatTime(timeLeft, false);
          MapInputHandler.setLabel(16, 7, text);
          
          int unitUpkeep = distanceTable[_current_selectedUnitActor.variant][16];
          text = GameState.formatValue(
                      unitUpkeep
                    , GameState.numberFormat);
          MapInputHandler.setLabel(16, 3, text);
        }
          
        updateSlots();
        break;
      }
      case 4:
          text = SoundHelper.getLabel(MenuController.translateCode(_current_selectedUnitActor.variant, 3));
          MapInputHandler.setLabel(17, 6, text);
          updateSlots();
          break;
        
      case 5:
        // Text 991 with '%' replaced by the count of true collectedFlags and their total.
        text = GameState.getText(991, 0);
        GameState.textArgs[0] = ""+GameFrame.countTrueFlags();
        GameState.textArgs[1] = ""+GameState.collectedFlags.length;
        text = SoundHelper.replaceCharsWithArray(text, GameState.textArgs, '%');
        MapInputHandler.setLabel(49, 15, text);
        
        // Needs at least four collectedFlags entries. Each widget shows 20 when done and 21 when
        // not.
        MapLayerUtils.setValueAt(49, 
        4,6,(GameState.collectedFlags[0] ? 20 : 21));
        MapLayerUtils.setValueAt(49, 
        5,6,(GameState.collectedFlags[1] ? 20 : 21));
        MapLayerUtils.setValueAt(49, 
        6,6,(GameState.collectedFlags[2] ? 20 : 21));
        MapLayerUtils.setValueAt(49, 
        7,6,(GameState.collectedFlags[3] ? 20 : 21));
        text = GameState.getText(996, 0);
        // Text 996 with '%' replaced by the entrance coins and the bubble time left.
        GameState.textArgs[0] = GameState.formatValue(GameState.entranceCoins, GameState.numberFormat);
        GameState.textArgs[1] = ""+SoundHelper.formatTime(_current_selectedUnitActor.stats[0], false);
        text = SoundHelper.replaceCharsWithArray(text, GameState.textArgs, '%');
        MapInputHandler.setLabel(49, 13, text);
        break;
        
      case 6:
        text = SoundHelper.getPathName(MenuController.translateCode(_current_selectedUnitActor.variant, 4));
          MapInputHandler.setLabel(54, 6, text);
          updateSlots();
          break;
      default:
        {
          new StringBuffer().append(" WARNING: invalid type ").append(_selected_action);
        }
    }
  }
  
  /**
   * Writes the row's buttons from its offset: each action of the tab gets its look and caption,
   * and action 6 is hidden and locked for an animal without exactly one grown member. Rows 2, 4
   * and 6 instead show the locateCell text in widget 1 on every pass. A -1 entry writes nothing
   * but still takes a slot.
   */
  private static void updateSlots()
  {
    int i = placeable_popup_ActionIndicesOffset[_selected_action];
      
    int[] buttonActions = placeable_popup_ActionIndices[_selected_action][_current_selectedUnitActorTab];
       
    for (int btn = 0; btn < buttonActions.length; btn++)
    {
      int buttonAction = buttonActions[btn];
      
      if (_selected_action == 2)
      {
        MapController.locateCell(_current_selectedUnitActor.kind, 
        _current_selectedUnitActor.variant);
  
        MapInputHandler.setTextShown(_current_selectedUnitActorTab_for_select, 
        1,true);
        MapInputHandler.setLabel(_current_selectedUnitActorTab_for_select, 
        1, MapController.getCellText(GameState.selRow, GameState.selCol));
      }
      else if (_selected_action == 4)
      {
        MapController.locateCell(_current_selectedUnitActor.kind, 
        _current_selectedUnitActor.variant);
        
        MapInputHandler.setTextShown(_current_selectedUnitActorTab_for_select, 
        1,true);
        MapInputHandler.setLabel(_current_selectedUnitActorTab_for_select, 
        1, MapController.getCellText(GameState.selRow, GameState.selCol));
      }
      else if (_selected_action == 6)
      {
        MapController.locateCell(_current_selectedUnitActor.kind, 
        _current_selectedUnitActor.variant);
        
        MapInputHandler.setTextShown(_current_selectedUnitActorTab_for_select, 
        1,true);
        MapInputHandler.setLabel(_current_selectedUnitActorTab_for_select, 
        1,MapController.getCellText(GameState.selRow,GameState.selCol));
      }
      else if (buttonAction != -1)
      {
        if (placeable_popup_ButtonDefs[buttonAction] != null)
        {
          setSlotText( i, buttonAction, GameState.getText(placeable_popup_ButtonDefs[buttonAction][9], 0));
        }
        
        boolean disabled = false;
        
        switch (buttonAction)
        {
          case 6:
            if (_current_selectedUnitActor.kind == 39 && _current_selectedUnitActor.stats[0] != 1)
            {
              disabled = true;
            }
            break;
          default: break;
        }
            
        MapLayerUtils.setHidden(_current_selectedUnitActorTab_for_select, 
        i, disabled);
        MapLayerUtils.setLocked(_current_selectedUnitActorTab_for_select, 
        i, disabled);
        
        MapLayerUtils.setActiveFlag(_current_selectedUnitActorTab_for_select, 
        i,true);
      }
      
      i++;
    }
  }

  /**
   * Copies the action's look into slot widget fields 5, 6, 8, 13, 7, 9, 18 to 21 and 14, from
   * entries 0 to 4, 6 to 8 and 10; entry 1 fills two fields and entry 8 two more. The caption goes
   * in as the label.
   */
  private static void setSlotText(int slot, int buttonAction, String text)
  {
    MapLayerUtils.setValueAt(_current_selectedUnitActorTab_for_select, 
    slot,5,placeable_popup_ButtonDefs[buttonAction][0]);
    MapLayerUtils.setValueAt(_current_selectedUnitActorTab_for_select, 
    slot,6,placeable_popup_ButtonDefs[buttonAction][1]);
    MapLayerUtils.setValueAt(_current_selectedUnitActorTab_for_select, 
    slot,8,placeable_popup_ButtonDefs[buttonAction][2]);
      
    MapLayerUtils.setValueAt(_current_selectedUnitActorTab_for_select, 
    slot,13,placeable_popup_ButtonDefs[buttonAction][1]);
      
    MapLayerUtils.setValueAt(_current_selectedUnitActorTab_for_select, 
    slot,7,placeable_popup_ButtonDefs[buttonAction][3]);
    MapLayerUtils.setValueAt(_current_selectedUnitActorTab_for_select, 
    slot, 9,placeable_popup_ButtonDefs[buttonAction][4]);
      
    MapLayerUtils.setValueAt(_current_selectedUnitActorTab_for_select, 
    slot, 18,placeable_popup_ButtonDefs[buttonAction][6]);
    MapLayerUtils.setValueAt(_current_selectedUnitActorTab_for_select, 
    slot, 19,placeable_popup_ButtonDefs[buttonAction][7]);
    MapLayerUtils.setValueAt(_current_selectedUnitActorTab_for_select, 
    slot, 20,placeable_popup_ButtonDefs[buttonAction][8]);
    MapLayerUtils.setValueAt(_current_selectedUnitActorTab_for_select, 
    slot, 21,placeable_popup_ButtonDefs[buttonAction][8]);
      
    MapLayerUtils.setLabelAt(_current_selectedUnitActorTab_for_select, 
    slot, text);
      
    MapLayerUtils.setValueAt(_current_selectedUnitActorTab_for_select, 
    slot, 14,placeable_popup_ButtonDefs[buttonAction][10]);
  }

  /**
   * Keeps unit as selectedObj and its kind and variant in the action fields, then opens screen 3
   * with text 114 for a target choice.
   */
  private static void selectTarget(GameObject unit)
  {
    String prompt = SoundHelper.expandPlaceholders(GameState.getText(114, 0),
                                                          unit.kind, unit.variant);
    
    selectedObj = unit;
    _action_kind = unit.kind;
    _action_variant = unit.variant;
    
    GameFlow.openScreen(3, prompt,
                13, true);
  }
  
  /**
   * Toggles the kind's popup as a call without a tap: a closed popup opens, while an open one
   * closes only for an entrance (kind 42) with no blocking script.
   */
  final void dispatchAction(boolean isOwnedByPlayer)
  {
    switch (kind)
    {
      case 38: toggleDecorationPopup(false);
        return;
      case 39: toggleAnimalPopup(false);
        return;
      case 40: toggleBuildingPopup(false);
        return;
      case 41: toggleTreePopup(false);
        return;
      case 42: toggleEntrancePopup();
        break;
      case 101: togglePathPopup(false);
        return;
    }
  }
}
