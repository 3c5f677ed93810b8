import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation playing on a sprite (AnimationPlayer), drawn at a screen position. The statics are
 * the tile layers: a map of tiles (frames of a tile sprite) drawn, with the frames queued on it,
 * into an image the size of the screen around the layer's view.
 */
public final class Camera {
    /** The sprite the animation plays on. */
    AnimationPlayer sprite;
    /** Where the frames are drawn on the screen. */
    public int x, y;
    /** The animation playing, -1 for none. */
    public int animation = -1;
    /** The place in the animation of the frame shown, and the milliseconds it has been shown. */
    public int frame, frameTime;
    /** Plays of the animation left: -1 for ever; 0 once it has ended. */
    int loops;
    /** The palette the frames are drawn with. */
    public int frameOffset;
    /** Draw flags of the frames: 2 mirrors them left to right. */
    int orientation;

    Camera() {
    }

    Camera(AnimationPlayer sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    void setSprite(AnimationPlayer sprite) {
        this.sprite = sprite;
    }

    /** Plays the animation from its first frame, loops times (-1: for ever). */
    void setAnimation(int animation, int loops) {
        this.animation = animation;
        this.loops = loops;
        frame = 0;
        frameTime = 0;
    }

    void setFrame(int frame) {
        this.frame = frame;
        frameTime = 0;
    }

    /** Goes back to the first frame of the animation. */
    void reset() {
        frame = 0;
        frameTime = 0;
    }

    void setOrientation(int flags) {
        orientation = flags;
    }

    /** The animation has played its plays (or none was started). */
    boolean isFinished() {
        return loops == 0;
    }

    /** Advances the animation by time milliseconds; an ended animation stays on its last frame. */
    void update(int time) {
        // Nothing advances without an animation or after its last play; setAnimation with 0 loops
        // never moves past frame 0.
        if (animation < 0 || loops == 0) {
            return;
        }
        frameTime += time;
        // The stored duration times frameTimeScale: 100 with a scale of 1 is 100 ms.
        int duration = sprite.getFrameDuration(animation, frame) * GameState.frameTimeScale;
        // At most one frame a call: time past a long step stays in frameTime, and the next calls
        // catch up one frame each.
        if (frameTime >= duration) {
            frameTime -= duration;
            if (++frame >= sprite.getFrameCount(animation)) {
                // -1 never counts down, so it wraps for ever; a positive count drops one play at
                // each end, and the last play steps back to stay on the last frame.
                if (loops > 0 && --loops == 0) {
                    frame--;
                } else {
                    frame = 0;
                }
            }
        }
    }

    /** Draws the frame shown at (x, y); nothing while no animation plays. */
    void update() {
        if (animation < 0) {
            return;
        }
        int palette = sprite.getPalette();
        // The sprite can be shared between Cameras, so its palette is swapped in for this draw and
        // put back after.
        sprite.setPalette(frameOffset);
        sprite.drawFrame(GameState.graphics, sprite.animFrames[animation][frame], x, y, orientation, 0, 0);
        sprite.setPalette(palette);
    }

    // ---- tile layers ----

    /** Per layer: [0] columns, [1] rows, [2] tile width, [3] tile height, [13] view x, [14] view y. */
    static int[][] states = new int[1][15];
    /** Per layer: the tile sprite, the frame of each cell (row by row), each cell's draw flags. */
    static AnimationPlayer[] tileSprites = new AnimationPlayer[1];
    static byte[][] tiles = new byte[1][];
    static byte[][] tileFlags = new byte[1][];
    /** Per layer: the image its view is drawn into. */
    static Image[] images = new Image[1];

    /** Puts the view of layer 0 at (x, y) and sets the size of its tiles. */
    static void setCameraBounds(int x, int y, int tileWidth, int tileHeight) {
        states[0][13] = x;
        states[0][14] = y;
        states[0][2] = tileWidth;
        states[0][3] = tileHeight;
    }

    /**
     * Loads a layer: meta holds its columns and rows, data the tile frame of each cell, flags their
     * draw flags, drawn with the sprite. The four settings after the sprite are not used by these
     * layers.
     */
    static void drawTile(int layer, byte[] meta, byte[] data, byte[] flags, AnimationPlayer sprite,
            boolean setting1, int setting2, int setting3, int setting4) {
        // & 255 reads the sizes as 0 to 255.
        states[layer][0] = meta[0] & 255;
        states[layer][1] = meta[1] & 255;
        tiles[layer] = data;
        tileFlags[layer] = flags;
        tileSprites[layer] = sprite;
        // The image is screen-sized whatever the map's size: only the view is drawn into it.
        images[layer] = Image.createImage(GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Draws the layer's tiles into its image. The tile animation it is given (count of animated
     * tiles, position, frame range) is not played: the placeholder tiles have none.
     */
    static void drawSprite(int layer, int count, int x, int y, int first, int last) {
        drawTiles(layer, states[layer][13], getY(layer), GameState.screenWidth, GameState.screenHeight);
    }

    /** Draws the tiles of the map rect into the layer's image, over what was queued there. */
    static void drawTiles(int layer, int left, int top, int width, int height) {
        if (images[layer] == null) {
            return;
        }
        int[] state = states[layer];
        Graphics g = images[layer].getGraphics();
        // Map coordinates less the view give image coordinates; the clip keeps the tiles inside
        // the rect.
        g.setClip(left - state[13], top - state[14], width, height);
        g.setColor(0);
        // The black fill wipes the frames queued there, which is why their owners must draw them
        // again.
        g.fillRect(left - state[13], top - state[14], width, height);
        // Rows and columns start at the tile holding the rect's top-left and stop at the map's
        // edge: a top of 40 with tiles 16 high starts at row 2, and a top above the map starts at
        // row 0.
        for (int row = Math.max(0, top / state[3]); row < state[1] && row * state[3] < top + height; row++) {
            for (int col = Math.max(0, left / state[2]); col < state[0] && col * state[2] < left + width; col++) {
                int cell = row * state[0] + col;
                // & 255 lets a tile byte pick frames 0 to 255.
                tileSprites[layer].drawFrame(g, tiles[layer][cell] & 255, col * state[2] - state[13],
                        row * state[3] - state[14], tileFlags[layer][cell], 0, 0);
            }
        }
    }

    /** Redraws the map rect of the layer (the frames queued there are drawn again by their owners). */
    static void setClip(int layer, int x, int y, int width, int height) {
        drawTiles(layer, x, y, width, height);
    }

    /** Draws a sprite frame at map position (x, y) into the layer's image. */
    static void enqueue(int layer, AnimationPlayer sprite, int frame, int x, int y, int flags) {
        if (images[layer] != null) {
            // Map position less the view, as drawTiles places the tiles.
            sprite.drawFrame(images[layer].getGraphics(), frame, x - states[layer][13], y - states[layer][14], flags, 0, 0);
        }
    }

    static int getY(int layer) {
        return states[layer][14];
    }

    static void setPosition(int layer, int x, int y) {
        states[layer][13] = x;
        states[layer][14] = y;
    }

    /** Centres the layer's view on its map. */
    static void center(int layer) {
        // E.g. 30 columns of 32 pixels on a 480-wide screen: (960 - 480) / 2 = 240. A map smaller
        // than the screen gives a negative view.
        setPosition(layer, (states[layer][0] * states[layer][2] - GameState.screenWidth) / 2,
                (states[layer][1] * states[layer][3] - GameState.screenHeight) / 2);
    }

    /** Draws the layer's tiles at its view into its image, and the image at (x, y) on g unless g is null. */
    static void update(Graphics g, int layer, int x, int y) {
        drawTiles(layer, states[layer][13], getY(layer), GameState.screenWidth, GameState.screenHeight);
        if (g != null && images[layer] != null) {
            g.drawImage(images[layer], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Drops the layer. */
    static void reset(int layer) {
        tiles[layer] = null;
        tileFlags[layer] = null;
        tileSprites[layer] = null;
        images[layer] = null;
    }
}
