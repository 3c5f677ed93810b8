final class GameObject {

	public int type;            //类型

	public byte subType;

	private int slot;           // 在 objects 中的下标

	public int bits;            //标志

	public int mapX;

	public int mapY;

	public int x;

	public int y;

	public int width = 1;

	private int height = 1;

	private Camera sprites[] = null;

	private int spriteCount[] = null;

	private boolean map[] = null;

	private int rasterCount;

	private int extraState;

	private int timer;

	private int timerLimit;

	public int side;

	int properties[];

	private static int dirY[] = new int[20];

	// 选中对象序列化时使用的地图坐标
	private static int focusMapX;

	private static int focusMapY;

	private int elapsed;

	private boolean removed = false;

	private int phase = 2;

	private boolean visible = true;

	private static int rectCount;

	private static int boundsCount;

	static private int tmpRect[] = new int[4];    //边界坐标，x1,y1,x2,y2

	static private int rectX[] = new int[30];

	static private int rectY[] = new int[30];

	static private int rectW[] = new int[30];

	static private int rectH[] = new int[30];

	static private int rectMin[] = new int[4];

	static private int rectMax[] = new int[4];

	// 每一层可容纳的对象数量
	static private int layerCapacity[] = {200, 20, 30, 30};

	static public GameObject objects[];

	static private GameObject layers[][] = new GameObject[3][];

	static private int currentLayer = -1;

	static private int capacity;

	static private GameObject dynamicHead = null;

	static private GameObject drawHead = null;

	private int sortedY = -1;

	private GameObject nextDraw = null;

	private GameObject nextDynamic = null;

	private int linkId = -1;

	public int status = 0;

	private int parentId = -1;

	private int playerDirection;

	private static Camera markerSprite;

	private int currentState = -1;

	static boolean soundPlayed = false;

	/**
	 * The screen position always comes from the current side, whatever side the object is on.
	 */
	private void moveTo(int mapX, int mapY) {

		setPosition(GameState.currentSide, mapX, mapY);

	}

	private void setPosition(int side, int mapX, int mapY) {

		this.mapX = mapX;

		this.mapY = mapY;

		GameState.toScreen(side, mapX, mapY);

		x = GameState.screenX;

		y = GameState.screenY;

	}

	public static int createFromShorts(short data[]) {

		int slot = findFreeSlot();

		objects[slot] = new GameObject(data, slot);

		return slot;

	}

	public static int createFromInts(int type, int target, int option, int posX, int posY) {

		int slot = findFreeSlot();

		objects[slot] = new GameObject(type, target, slot, option, posX, posY);

		return slot;

	}

	public static int createFromBytes(byte data[], int extra) {

		int slot = findFreeSlot();

		objects[slot] = new GameObject(data, slot, extra);

		return slot;

	}

	// 找到第一个空位，没有时返回 -1
	private static int findFreeSlot() {

		short found = -1;

		for (short i = 0; i < capacity; i++) {

			if (objects[i] == null) {

				found = i;

				break;

			}

		}

		return found;

	}

	public final void markForRemoval() {

		removed = true;

	}

	private void remove() {

		// Phase 2 objects are skipped by the visibility pass, so their area is not added to the
		// redraw bounds.
		if (phase != 2) {

			accumulateBounds();

		}

		unlinkDepthR(this);

		objects[slot] = null;

	}

	public static void disposeAll() {

		for (int i = 0; i < objects.length; i++) {

			if (objects[i] != null) {

				objects[i].remove();

			}

		}

	}

	// 按类型把对象写入缓冲区，buffer 为 null 时新建
	public final byte[] serialize(byte data[], int start) {

		byte[] result = null;

		switch (type) {

			case 38: {

				int outX = this.x;

				int outY = this.y;

				// Bit 0x20 is never saved.
				int flags = bits & ~0x20;

				// For the focused object in display mode 2, the stored position is the focus map
				// cell, not where the object is now, and four state bits are cleared. If 0x200 or
				// 0x4000 is set, the break leaves result null and nothing is written.
				if (GameState.displayMode == 2 && GameState.focusedObject == this) {

					if ((bits & 0x4200) != 0) {

						break;

					}

					GameState.toScreen(side, focusMapX, focusMapY);

					outX = GameState.screenX;

					outY = GameState.screenY;

					flags = flags & ~0x200 & ~0x4000 & ~0x100 & ~0x80;

				}

				byte[] buffer;

				int offset;

				if (data == null) {

					// 18 bytes = 7 header shorts + 2 property shorts. When data is given, the
					// caller must leave that much room from start.
					buffer = new byte[18];

					offset = 0;

				} else {

					buffer = data;

					offset = start;

				}

				offset = GameState.writeShort(buffer, offset, (short) type);

				offset = GameState.writeShort(buffer, offset, (short) subType);

				offset = GameState.writeShort(buffer, offset, (short) status);

				offset = GameState.writeShort(buffer, offset, (short) playerDirection);

				offset = GameState.writeShort(buffer, offset, (short) flags);

				offset = GameState.writeShort(buffer, offset, (short) outX);

				offset = GameState.writeShort(buffer, offset, (short) outY);

				offset = GameState.writeShort(buffer, offset, (short) properties[0]);

				GameState.writeShort(buffer, offset, (short) properties[1]);

				result = buffer;

				break;

			}

			case 39: {

				int outX = this.x;

				int outY = this.y;

				int flags = bits & ~0x20;

				if (GameState.displayMode == 2 && GameState.focusedObject == this) {

					if ((bits & 0x4200) != 0) {

						break;

					}

					GameState.toScreen(side, focusMapX, focusMapY);

					outX = GameState.screenX;

					outY = GameState.screenY;

					flags = flags & ~0x200 & ~0x4000 & ~0x100 & ~0x80;

				}

				byte[] buffer;

				int offset;

				if (data == null) {

					// 61 bytes = 14 header + 1 + 8 for the timers + 5 bytes + 16 + 4 bytes + 12 +
					// 1. properties[4] is not saved.
					buffer = new byte[61];

					offset = 0;

				} else {

					buffer = data;

					offset = start;

				}

				offset = GameState.writeShort(buffer, offset, (short) type);

				offset = GameState.writeShort(buffer, offset, (short) subType);

				offset = GameState.writeShort(buffer, offset, (short) status);

				offset = GameState.writeShort(buffer, offset, (short) playerDirection);

				offset = GameState.writeShort(buffer, offset, (short) flags);

				offset = GameState.writeShort(buffer, offset, (short) outX);

				offset = GameState.writeShort(buffer, offset, (short) outY);

				buffer[offset++] = (byte) extraState;

				offset = GameState.writeInt(buffer, offset, timer);

				offset = GameState.writeInt(buffer, offset, timerLimit);

				// The byte casts keep only the low 8 bits, so values outside -128..127 do not come
				// back unchanged.
				buffer[offset++] = (byte) properties[0];

				buffer[offset++] = (byte) properties[1];

				buffer[offset++] = (byte) properties[2];

				buffer[offset++] = (byte) properties[3];

				buffer[offset++] = (byte) properties[5];

				offset = GameState.writeInt(buffer, offset, properties[6]);

				offset = GameState.writeInt(buffer, offset, properties[7]);

				offset = GameState.writeInt(buffer, offset, properties[8]);

				offset = GameState.writeInt(buffer, offset, properties[9]);

				buffer[offset++] = (byte) properties[10];

				buffer[offset++] = (byte) properties[11];

				buffer[offset++] = (byte) properties[12];

				buffer[offset++] = (byte) properties[13];

				offset = GameState.writeInt(buffer, offset, properties[14]);

				offset = GameState.writeInt(buffer, offset, properties[15]);

				offset = GameState.writeInt(buffer, offset, properties[16]);

				buffer[offset] = (byte) properties[17];

				result = buffer;

				break;

			}

			case 40: {

				int outX = this.x;

				int outY = this.y;

				int flags = bits & ~0x20;

				if (GameState.displayMode == 2 && GameState.focusedObject == this) {

					if ((bits & 0x4200) != 0) {

						break;

					}

					GameState.toScreen(side, focusMapX, focusMapY);

					outX = GameState.screenX;

					outY = GameState.screenY;

					flags = flags & ~0x200 & ~0x4000 & ~0x100 & ~0x80;

				}

				byte[] buffer;

				int offset;

				if (data == null) {

					// 35 bytes = 14 header + 1 + 8 for the timers + 4 + 1 + 4 + 3.
					buffer = new byte[35];

					offset = 0;

				} else {

					buffer = data;

					offset = start;

				}

				offset = GameState.writeShort(buffer, offset, (short) type);

				offset = GameState.writeShort(buffer, offset, (short) subType);

				offset = GameState.writeShort(buffer, offset, (short) status);

				offset = GameState.writeShort(buffer, offset, (short) playerDirection);

				offset = GameState.writeShort(buffer, offset, (short) flags);

				offset = GameState.writeShort(buffer, offset, (short) outX);

				offset = GameState.writeShort(buffer, offset, (short) outY);

				buffer[offset++] = (byte) extraState;

				offset = GameState.writeInt(buffer, offset, timer);

				offset = GameState.writeInt(buffer, offset, timerLimit);

				offset = GameState.writeShort(buffer, offset, (short) properties[0]);

				offset = GameState.writeShort(buffer, offset, (short) properties[1]);

				buffer[offset++] = (byte) properties[2];

				offset = GameState.writeInt(buffer, offset, properties[3]);

				buffer[offset++] = (byte) properties[4];

				buffer[offset++] = (byte) properties[5];

				buffer[offset] = (byte) properties[6];

				result = buffer;

				break;

			}

			case 41: {

				int outX = this.x;

				int outY = this.y;

				int flags = bits & ~0x20;

				if (GameState.displayMode == 2 && GameState.focusedObject == this) {

					if ((bits & 0x4200) != 0) {

						break;

					}

					GameState.toScreen(side, focusMapX, focusMapY);

					outX = GameState.screenX;

					outY = GameState.screenY;

					flags = flags & ~0x200 & ~0x4000 & ~0x100 & ~0x80;

				}

				byte[] buffer;

				int offset;

				if (data == null) {

					// 34 bytes: the same layout as type 40 without properties[6].
					buffer = new byte[34];

					offset = 0;

				} else {

					buffer = data;

					offset = start;

				}

				offset = GameState.writeShort(buffer, offset, (short) type);

				offset = GameState.writeShort(buffer, offset, (short) subType);

				offset = GameState.writeShort(buffer, offset, (short) status);

				offset = GameState.writeShort(buffer, offset, (short) playerDirection);

				offset = GameState.writeShort(buffer, offset, (short) flags);

				offset = GameState.writeShort(buffer, offset, (short) outX);

				offset = GameState.writeShort(buffer, offset, (short) outY);

				buffer[offset++] = (byte) extraState;

				offset = GameState.writeInt(buffer, offset, timer);

				offset = GameState.writeInt(buffer, offset, timerLimit);

				offset = GameState.writeShort(buffer, offset, (short) properties[0]);

				offset = GameState.writeShort(buffer, offset, (short) properties[1]);

				buffer[offset++] = (byte) properties[2];

				offset = GameState.writeInt(buffer, offset, properties[3]);

				buffer[offset++] = (byte) properties[4];

				buffer[offset] = (byte) properties[5];

				result = buffer;

				break;

			}

			case 42: {

				byte[] buffer;

				int offset;

				if (data == null) {

					buffer = new byte[18];

					offset = 0;

				} else {

					buffer = data;

					offset = start;

				}

				offset = GameState.writeShort(buffer, offset, (short) type);

				offset = GameState.writeShort(buffer, offset, (short) subType);

				offset = GameState.writeShort(buffer, offset, (short) status);

				offset = GameState.writeShort(buffer, offset, (short) playerDirection);

				offset = GameState.writeShort(buffer, offset, (short) (bits & ~0x20));

				offset = GameState.writeShort(buffer, offset, (short) x);

				offset = GameState.writeShort(buffer, offset, (short) y);

				GameState.writeInt(buffer, offset, properties[0]);

				result = buffer;

				break;

			}

			case 101: {

				byte[] buffer;

				int offset;

				if (data == null) {

					buffer = new byte[18];

					offset = 0;

				} else {

					buffer = data;

					offset = start;

				}

				offset = GameState.writeShort(buffer, offset, (short) type);

				offset = GameState.writeShort(buffer, offset, (short) subType);

				offset = GameState.writeShort(buffer, offset, (short) status);

				offset = GameState.writeShort(buffer, offset, (short) playerDirection);

				offset = GameState.writeShort(buffer, offset, (short) (bits & ~0x20));

				offset = GameState.writeShort(buffer, offset, (short) x);

				offset = GameState.writeShort(buffer, offset, (short) y);

				offset = GameState.writeShort(buffer, offset, (short) properties[0]);

				GameState.writeShort(buffer, offset, (short) properties[1]);

				result = buffer;

				break;

			}

			default:

				break;

		}

		return result;

	}

	private void addRect(int p[]) {

		// A rasterCount of -1 turns collection off. Past 30 rects, further ones are dropped.
		if (rasterCount == -1)

			return;

		if (rectCount >= 30)

			return;

		rectX[rectCount] = p[0];

		rectY[rectCount] = p[1];

		rectW[rectCount] = p[2];

		rectH[rectCount] = p[3];

		rectCount++;

	}

	/**
	 * Moving between phases 0 and 1 never dirties the screen. Entering phase 2 from 0 or 1 does,
	 * and so does any change away from another phase, so the old area gets redrawn.
	 */
	private void setState(int newPhase) {

		if (phase != 0 && phase != 1) {

			if (phase != newPhase) {

				accumulateBounds();

			}

		} else if (newPhase == 2) {

			accumulateBounds();

		}

		phase = newPhase;

	}

	// 把对象占用的区域并入需要重绘的边界
	final void accumulateBounds() {

		// The box starts 100 px above y and is width*32 wide and height*8+100 tall. With x=10,
		// y=200, width=2, height=3 this gives left 10, top 100, right 73, bottom 223.
		int left = this.x;

		int top = y - 100;

		int right = left + (width << 5) - 1;

		int bottom = top + (100 + (height << 3)) - 1;

		// The first box after a flush replaces tmpRect. Later boxes widen it to the union.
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
	static void updateAll2() {

		GameObject o = drawHead;

		while (o != null) {

			o.visible = true;

			if (o.phase != 2) {

				// Type 42 always gets event 10 and is never culled.
				if (o.type == 42) {

					o.handleEvent(10);

					o = o.nextDraw;

					continue;

				}

				int left = o.x;

				int top = o.y - 100;

				int right = left + (o.width << 5) - 1;

				int boxHeight = top + (100 + (o.height << 3)) - 1 - top + 1;

				int boxWidth = right - left + 1;

				// The view is widened by 30 px and starts 15 px higher, so objects just past the
				// edge still count as visible.
				int viewX = Camera.layerParams[0][13];

				int viewY = Camera.getLayerY(0) - 15;

				int viewWidth = GameState.screenWidth + 30;

				int viewHeight = GameState.screenHeight + 15;

				boolean overlaps;

				if (!MathUtil.intersects(left, top, boxWidth, boxHeight, viewX, viewY, viewWidth, viewHeight)) {

					overlaps = viewX + viewWidth > left && viewY + viewHeight > top

							&& viewX < left + boxWidth && viewY < top + boxHeight;

				} else {

					overlaps = true;

				}

				if (!overlaps) {

					o.visible = false;

					o = o.nextDraw;

					continue;

				}

				o.handleEvent(10);

			}

			o = o.nextDraw;

		}

	}

	public static void flushBounds() {

		if (boundsCount > 0) {

			boundsCount = 0;

			if (GameState.useClip) {

				// tmpRect holds inclusive corners, so the size is x2-x1+1. With x1=10 and x2=73
				// that is 64.
				Camera.setClip(0, tmpRect[0], tmpRect[1], tmpRect[2] - tmpRect[0] + 1, tmpRect[3] - tmpRect[1] + 1);

			}

		}

	}

	private void updateSprites() {

		if (sprites == null)

			return;

		for (int i = 0; i < sprites.length; i++) {

			if (sprites[i] != null) {

				sprites[i].update(GameState.frameTime);

			}

		}

	}

	public static void runTimer(boolean currentSideOnly) {

		int sideId = GameState.currentSide;

		for (int j = 0; j < capacity; j++) {

			if (objects[j] != null && (objects[j].side == sideId || !currentSideOnly)) {

				objects[j].update();

				// update() may empty this slot, so the slot is read again before handleEvent(4);
				// calling through the old reference could reach an object already taken out of
				// objects.
				if (objects[j] != null) {
					objects[j].handleEvent(4);
				}

			}

		}

	}

	public static void renderMap() {

		// Any fire, navigation or soft key held sends event 3 to every object in the current
		// layer.
		if (Input.isDown(GameState.fireKeys | GameState.navKeys | GameState.softKeys)) {

			for (int i = 0; i < capacity; i++) {

				if (objects[i] != null) {

					objects[i].handleEvent(3);

				}

			}

		}

	}

	public static void updateEffects() {

		if (Input.isDown(GameState.fireKeys | GameState.navKeys | GameState.softKeys)) {

			int sideId = GameState.currentSide;

			for (int i = 0; i < capacity; i++) {

				if (objects[i] != null && objects[i].side == sideId && objects[i].type == 100)
					objects[i].handleEvent(3);
			}

		}

		if (GameState.focusedObject != null) {

			GameState.focusedObject.handleEvent(3);

		}

		for (GameObject o = dynamicHead;

			 o != null;

			 o = o.nextDynamic) {

			o.handleEvent(3);

		}

		// Taps place a target only on side 0, outside display mode 2 and with no blocking script.
		// The hit area is a square whose side is gridBounds[1] minus left.
		if (GameState.isPressed(500) && !ScriptRunner.hasBlockingScript()

				&& GameState.currentSide == 0 && GameState.displayMode != 2) {

			int touchX = GameState.touchX;

			int touchY = GameState.touchY;

			int left = 0;

			if (GameState.currentSide == 0) {

				left = GameState.gridBounds[GameState.currentSide][1]

						- GameState.gridOffsets[GameState.currentSide][GameState.gridBounds[GameState.currentSide][0]];

			}

			if (MathUtil.containsPoint(left, 0,

					GameState.gridBounds[GameState.currentSide][1] - left,

					GameState.gridBounds[GameState.currentSide][1] - left,

					touchX, touchY)) {

				// Screen to world: add the scroll and take off offsetY.
				int worldX = GameState.touchX + GameState.scrollX;

				int offsetY = GameState.offsetY;

				int worldY = GameState.touchY + GameState.scrollY - offsetY;

				GameState.placeObject(GameState.currentSide, worldX, worldY);

				int target;

				if ((target = ScriptRunner.findTrigger(GameState.destPoint1, GameState.destPoint2)) != -1) {

					ScriptRunner.disposeRenderer();

					// At most one marker is made per refresh. It gets event 3 at once so it acts
					// in this frame.
					if (!soundPlayed) {

						int objectIndex = createFromInts(101, target, 0, worldX, worldY);

						(GameState.targetMarker = objects[objectIndex]).handleEvent(3);

					}

				}

			}

		}

	}

	public final void pause() {

		elapsed = 0;

	}

	public static void resetAnimations() {

		GameObject range2[] = layers[0];

		int j;

		// The loop stops at the first null or first other type, so it assumes types 39–42 sit
		// together at the front of layer 0. advanceBy instead scans the whole layer and only
		// touches side 0.
		for (int i = 0; i < range2.length && range2[i] != null

				&& ((j = range2[i].type) == 39 || j == 40 || j == 41 || j == 42); i++) {

			range2[i].elapsed = 0;

		}

	}

	public static void advanceAnimations() {

		advanceBy((long) GameState.frameTime);

	}

	public static void advanceBy(long delta) {

		GameObject range2[] = layers[0];

		for (int i = 0; i < range2.length; i++) {

			int j;

			if (range2[i] != null

					&& ((j = range2[i].type) == 39 || j == 40 || j == 41 || j == 42)

					&& range2[i].side == 0) {

				GameObject o = range2[i];

				// delta is a long, but the sum is cut back to int.
				o.elapsed = (int) (o.elapsed + delta);

			}

		}

	}

	public static void applyVisibility() {

		boolean display = GameState.displayMode != 2;

		GameObject o = drawHead;

		while (o != null) {

			if (GameState.gameMode == 4) {

				// 以下不顯示

				if (o.type == 38 || o.type == 101) {

					o = o.nextDraw;

					continue;

				}

				// sprites[0] must exist for every type 41 object, or this test fails.
				if (o.type == 41 && o.sprites[0].animation == -1 && o.properties[2] == -1 && o.status != 1) {

					o = o.nextDraw;

					continue;

				}

				if (o.type == 39 && o.currentState <= 0 && o.properties[5] == -1 && o.status != 1) {

					o = o.nextDraw;

					continue;

				}

				if (o.type == 40 && o.properties[2] == -1 && o.status != 1) {

					o = o.nextDraw;

					continue;

				}

			}

			// Objects that pass the game mode 4 filter still get event 11 only outside display
			// mode 2.
			if (display) {

				o.handleEvent(11);

			}

			o = o.nextDraw;

		}

	}

	public static void refreshAll() {

		for (int i = 0; i < objects.length; i++) {

			GameObject o;

			if ((o = objects[i]) != null) {

				o.handleEvent(9);

			}

		}

	}

	/**
	 * i must be 0–2, since layers holds three arrays. Each layer's array is made once and kept, so
	 * its objects survive switching layers.
	 */
	public static void initLayer(int i) {

		currentLayer = i;

		capacity = layerCapacity[currentLayer];

		if (layers[currentLayer] == null) {
			layers[currentLayer] = new GameObject[capacity];
		}

		objects = layers[currentLayer];

		// On entering the first list slot, objects tagged with the current side are cleared.
		if (isFirstListSlot()) {
			removeByTag(GameState.currentSide);
		}

		if (markerSprite == null) {

			markerSprite = new Camera();

			markerSprite.load(GameState.resources[12]);

		}
	}

	public static void shutdown() {
		removeAll();
		markerSprite = null;
	}

	// 重新排序纵坐标改变过的对象，并删除标记为移除的对象
	public static void refresh() {

		// Only objects whose y moved since they were last sorted are unlinked and inserted again,
		// so the depth list keeps drawing in y order without a full resort.
		if (isFirstListSlot()) {

			GameObject oldList = null;

			GameObject next;

			for (GameObject o = dynamicHead; o != null; o = next) {

				next = o.nextDynamic;

				if (o.sortedY != o.y) {

					unlinkDepthR(o);

					if (oldList != null) {

						o.nextDynamic = oldList;

					}

					oldList = o;

				}

			}

			for (GameObject o = oldList; o != null; o = next) {

				next = o.nextDynamic;

				insertDepthR(o);

			}

		}

		// Cleared on every refresh; updateEffects creates a new type 101 marker only while this is
		// false.
		soundPlayed = false;

		// Objects flagged by markForRemoval are dropped only here, after the depth pass, so loops
		// elsewhere never see a slot turn null under them.
		if (objects == null) return;

		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && objects[i].removed)
				objects[i].remove();
		}
	}

	/**
	 * Clears every layer without calling remove(), so no area is queued for redraw. disposeAll
	 * works only on the current layer.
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

}
