import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite: modules (rectangles of its image), frames built of modules, animations (frames with
 * their durations), and, for a font, the frame that draws each character.
 *
 * Its data, a pack entry (little-endian, as GameState.readShort/readInt read it):
 * int length, then that many bytes of PNG image;
 * short modules, each: byte type (5 = marker, a point and no image), short x, y, width, height;
 * short frames, each: short count, each: short module, short offsetX, offsetY;
 * short animations, each: short count, each: short frame, short duration (ms over GameState.frameTimeScale).
 * A font's line is as tall as its frame 0, and a character is as wide as its frame.
 */
public final class AnimationPlayer {
    /** Width of the text last measured by measureText. */
    static int textWidth;
    /** The character that breaks text into lines. */
    static char separator;
    /** The image pools: the sprites whose images each pool holds, dropped together by reset. */
    static AnimationPlayer[][] pools = new AnimationPlayer[1][];

    byte[] imageData;
    Image image;
    byte[] moduleTypes;
    short[] moduleRects;
    short[][] frameModules;
    /** Per frame: left, top, width, height of its image modules around the frame's origin. */
    short[] frameRects;
    short[][] animFrames;
    short[][] animDurations;
    /** For a font: the frame of each character code. */
    short[] charMap;
    int palette;
    /** The image is kept when its pool is reset. */
    boolean keep;

    AnimationPlayer(byte[] data) {
        // The image's length comes first, so pos lands on the module count just past the image: a
        // 1000-byte PNG puts it at 1004, and the image is bytes 4 to 1003.
        int pos = 4 + GameState.readInt(data, 0);
        imageData = new byte[pos - 4];
        // The PNG bytes are kept so that the image can be built again after release or a pool
        // reset drops it.
        System.arraycopy(data, 4, imageData, 0, imageData.length);
        int count = GameState.readShort(data, pos);
        pos += 2;
        moduleTypes = new byte[count];
        // Four shorts a module: x, y, width and height, from index module * 4 on, in the image's
        // pixels.
        moduleRects = new short[count * 4];
        for (int i = 0; i < count; i++) {
            moduleTypes[i] = data[pos++];
            for (int j = 0; j < 4; j++, pos += 2) {
                moduleRects[i * 4 + j] = GameState.readShort(data, pos);
            }
        }
        count = GameState.readShort(data, pos);
        pos += 2;
        frameModules = new short[count][];
        frameRects = new short[count * 4];
        for (int i = 0; i < count; i++) {
            // Three shorts a placed module: its module index, then its x and y from the frame's
            // origin.
            frameModules[i] = new short[GameState.readShort(data, pos) * 3];
            pos += 2;
            // The bounds start inside out so that the first image module sets them; markers never
            // move them.
            int left = Short.MAX_VALUE, top = Short.MAX_VALUE, right = Short.MIN_VALUE, bottom = Short.MIN_VALUE;
            for (int j = 0; j < frameModules[i].length; j += 3, pos += 6) {
                int module = frameModules[i][j] = GameState.readShort(data, pos);
                int x = frameModules[i][j + 1] = GameState.readShort(data, pos + 2);
                int y = frameModules[i][j + 2] = GameState.readShort(data, pos + 4);
                if (moduleTypes[module] != 5) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + moduleRects[module * 4 + 2]);
                    bottom = Math.max(bottom, y + moduleRects[module * 4 + 3]);
                }
            }
            // A frame with no image module (none at all, or only markers) is left with right <
            // left; it gets an empty rect at its origin, so its width and height are 0.
            if (right < left) {
                left = top = right = bottom = 0;
            }
            // E.g. modules at x -10 width 20 and at x 5 width 30 give left -10, right 35, width
            // 45.
            frameRects[i * 4] = (short) left;
            frameRects[i * 4 + 1] = (short) top;
            frameRects[i * 4 + 2] = (short) (right - left);
            frameRects[i * 4 + 3] = (short) (bottom - top);
        }
        count = GameState.readShort(data, pos);
        pos += 2;
        animFrames = new short[count][];
        animDurations = new short[count][];
        for (int i = 0; i < count; i++) {
            int frames = GameState.readShort(data, pos);
            pos += 2;
            animFrames[i] = new short[frames];
            animDurations[i] = new short[frames];
            // Four bytes an entry: the frame index, then its duration.
            for (int j = 0; j < frames; j++, pos += 4) {
                animFrames[i][j] = GameState.readShort(data, pos);
                animDurations[i][j] = GameState.readShort(data, pos + 2);
            }
        }
    }

    /** Builds the image now (drawing builds it when it is missing) and puts it in the pool. */
    void setFrame(int pool) {
        // The image is built once; a second call neither builds it again nor lists the sprite in a
        // pool twice.
        if (image != null) {
            return;
        }
        image = Image.createImage(imageData, 0, imageData.length);
        AnimationPlayer[] sprites = pools[pool];
        // The sprite takes the first free place. A full pool, or one with no array (before play or
        // after reset), does not list it, so no reset drops its image.
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] == null) {
                sprites[i] = this;
                return;
            }
        }
    }

    /** Drops the image. */
    void release() {
        image = null;
    }

    /** Drops the images of the pool's sprites, except the kept ones; they are built again when drawn. */
    static void reset(int pool) {
        AnimationPlayer[] sprites = pools[pool];
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            // Kept sprites keep their image, but the pool's array goes all the same, so afterwards
            // they are listed in no pool.
            if (sprites[i] != null && !sprites[i].keep) {
                sprites[i].image = null;
            }
        }
        pools[pool] = null;
    }

    /** Gives the pool room for size sprites. */
    static void play(int pool, int size) {
        // A new, empty array: sprites listed before are not dropped by the next reset of this
        // pool.
        pools[pool] = new AnimationPlayer[size];
    }

    /** Keeps the image when its pool is reset. */
    void setLooping(boolean keep) {
        this.keep = keep;
    }

    int getPalette() {
        return palette;
    }

    /** The palette the frames are drawn with (the placeholder image looks the same in all). */
    void setPalette(int palette) {
        this.palette = palette;
    }

    int frameCount() {
        return frameRects.length / 4;
    }

    int frameWidth(int frame) {
        return frameRects[frame * 4 + 2];
    }

    int frameHeight(int frame) {
        return frameRects[frame * 4 + 3];
    }

    /** Left edge of the frame, from its origin. */
    int frameLeft(int frame) {
        return frameRects[frame * 4];
    }

    /** Top edge of the frame, from its origin. */
    int frameTop(int frame) {
        return frameRects[frame * 4 + 1];
    }

    int getFrameCount(int anim) {
        return animFrames[anim].length;
    }

    /** How long the animation shows its frame-th frame, in frameTimeScale units. */
    int getFrameDuration(int anim, int frame) {
        return animDurations[anim][frame];
    }

    /**
     * Puts left, top, right, bottom of the frame drawn at (x, y) with the flags into rect (right
     * and bottom are past the frame).
     */
    void getFrameRect(int[] rect, int frame, int x, int y, int flags) {
        int left = frameLeft(frame);
        if ((flags & Sprite.TRANS_MIRROR) != 0) {
            // Mirroring flips the frame about its origin: left 5, width 20 becomes left -25, so
            // the frame spans -25 to -5.
            left = -left - frameWidth(frame);
        }
        rect[0] = x + left;
        rect[1] = y + frameTop(frame);
        rect[2] = rect[0] + frameWidth(frame);
        rect[3] = rect[1] + frameHeight(frame);
    }

    /** getFrameRect of the frame-th frame of the animation. */
    void getAnimationFrameRect(int[] rect, int anim, int frame, int x, int y, int flags) {
        getFrameRect(rect, animFrames[anim][frame], x, y, flags);
    }

    int getModuleCount(int frame) {
        return frameModules[frame].length / 3;
    }

    /** The module of the frame's i-th place. */
    int getModule(int frame, int i) {
        return frameModules[frame][i * 3];
    }

    int getModuleType(int module) {
        return moduleTypes[module];
    }

    /** x, y of each marker of the frame, in order, in a new array; null when it has none. */
    int[] getMarkerPositions(int frame) {
        int count = 0;
        for (int i = 0; i < frameModules[frame].length; i += 3) {
            if (moduleTypes[frameModules[frame][i]] == 5) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        int[] positions = new int[count * 2];
        count = 0;
        for (int i = 0; i < frameModules[frame].length; i += 3) {
            if (moduleTypes[frameModules[frame][i]] == 5) {
                positions[count++] = frameModules[frame][i + 1];
                positions[count++] = frameModules[frame][i + 2];
            }
        }
        return positions;
    }

    /** Draws the frame with its origin at (x + offsetX, y + offsetY); flag 2 mirrors it left to right. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        // Builds the image on the first draw and lists the sprite in pool 0, whatever pool it was
        // meant for.
        setFrame(0);
        boolean mirror = (flags & Sprite.TRANS_MIRROR) != 0;
        short[] modules = frameModules[frame];
        for (int i = 0; i < modules.length; i += 3) {
            int m = modules[i] * 4;
            // Markers have no image region to draw.
            if (moduleTypes[modules[i]] == 5) {
                continue;
            }
            // Each module is mirrored about the frame's origin: one at x 4, width 10 is drawn from
            // x -14 to -4.
            int left = mirror ? -modules[i + 1] - moduleRects[m + 2] : modules[i + 1];
            g.drawRegion(image, moduleRects[m], moduleRects[m + 1], moduleRects[m + 2], moduleRects[m + 3],
                    mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    x + offsetX + left, y + offsetY + modules[i + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- fonts ----

    /** Sets the frame of each character code. */
    void setCharMap(short[] charMap) {
        this.charMap = charMap;
    }

    /** Draws its characters with the character map of the font. */
    void attachTo(AnimationPlayer font) {
        charMap = font.charMap;
    }

    static void setSeparator(char c) {
        separator = c;
    }

    /** The frame that draws the character. */
    int glyph(char c) {
        // A character past the end of the map draws frame 0.
        return c < charMap.length ? charMap[c] : 0;
    }

    /** Width of the line of text that starts at start and ends at end or at a separator. */
    int lineWidth(String text, int start) {
        int width = 0;
        for (int i = start; i < text.length() && text.charAt(i) != separator; i++) {
            width += frameWidth(glyph(text.charAt(i)));
        }
        return width;
    }

    /** Sets textWidth to the width of the widest line of the text (of chars when text is null). */
    void measureText(String text, char[] chars) {
        if (text == null) {
            text = new String(chars);
        }
        textWidth = 0;
        int start = 0;
        do {
            textWidth = Math.max(textWidth, lineWidth(text, start));
            // indexOf gives -1 when no separator follows, so start turns 0 and the loop ends;
            // otherwise the next line starts just after the separator. Empty text is one line of
            // width 0.
            start = text.indexOf(separator, start) + 1;
        } while (start > 0);
    }

    /** Draws the text, one line per separator, placed at (x, y) by the Graphics anchor. */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                lines++;
            }
        }
        // Every line is as tall as frame 0, whatever its characters.
        int lineHeight = frameHeight(0);
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * lineHeight / 2;
        }
        int start = 0;
        do {
            int left = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                // Horizontal alignment is per line, each line by its own width.
                left -= lineWidth(text, start);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                left -= lineWidth(text, start) / 2;
            }
            for (int i = start; i < text.length() && text.charAt(i) != separator; i++) {
                int frame = glyph(text.charAt(i));
                drawFrame(g, frame, left, y, 0, 0, 0);
                // The pen moves by the glyph frame's width, the same width lineWidth adds up, so
                // the alignment matches what is drawn.
                left += frameWidth(frame);
            }
            y += lineHeight;
            start = text.indexOf(separator, start) + 1;
        } while (start > 0);
    }
}
