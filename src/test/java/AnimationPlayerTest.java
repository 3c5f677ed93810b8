/*
 * Checks AnimationPlayer and Camera on the sprite of pack /1 and the font of pack /2: frame
 * timing, the widths of lines of text and frame rectangles.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AnimationPlayerTest {
    /** Sprite 0 of pack /1: 32x32 frames, animations of 4 frames of 100 ms. */
    private static AnimationPlayer sprite() {
        GameState.openPack("/1");
        AnimationPlayer sprite = GameState.createPlayer(0, 0, false, false);
        GameState.closePack();
        return sprite;
    }

    @Test
    public void animationStepsAndEnds() {
        Camera camera = new Camera(sprite(), 0, 0);
        assertTrue("nothing plays yet", camera.isFinished());
        // The second argument is the play count: 1 plays the four frames once, and -1 loops them.
        camera.setAnimation(2, 1);
        // update takes milliseconds scaled by frameTimeScale; 99 ms is one short of the first
        // frame's 100.
        camera.update(99 * GameState.frameTimeScale);
        assertEquals(0, camera.frame);
        camera.update(1 * GameState.frameTimeScale);
        assertEquals(1, camera.frame);
        // 100 + 300 ms reach frame 3, the last of four, where a single play stops.
        for (int i = 0; i < 3; i++) {
            camera.update(100 * GameState.frameTimeScale);
        }
        assertTrue(camera.isFinished());
        assertEquals("holds its last frame", 3, camera.frame);
        camera.setAnimation(2, -1);
        // Looping, 400 ms run through all four frames and start again on frame 0.
        for (int i = 0; i < 4; i++) {
            camera.update(100 * GameState.frameTimeScale);
        }
        assertFalse(camera.isFinished());
        assertEquals("loops back", 0, camera.frame);
    }

    @Test
    public void textIsMeasuredByLines() {
        GameState.openPack("/2");
        AnimationPlayer font = GameState.createPlayer(0, 0, false, false);
        font.setCharMap((short[]) GameState.loadResource(2));
        GameState.closePack();
        AnimationPlayer.setSeparator('|');
        font.measureText("ab|abcd|c", null);
        // textWidth holds the widest line, "abcd" at four glyphs, with or without '|' splits; the
        // expected value takes b, c and d to be as wide as 'a'.
        assertEquals(4 * font.frameWidth(font.glyph('a')), AnimationPlayer.textWidth);
        font.measureText("abcd", null);
        assertEquals(4 * font.frameWidth(font.glyph('a')), AnimationPlayer.textWidth);
    }

    @Test
    public void frameBoundsFollowPositionAndMirror() {
        AnimationPlayer sprite = sprite();
        int[] rect = new int[4];
        sprite.getFrameRect(rect, 5, 100, 50, 0);
        // The rect is left, top, right, bottom: 100 + 32 and 50 + 32.
        assertArrayEquals(new int[] {100, 50, 132, 82}, rect);
        sprite.getFrameRect(rect, 5, 100, 50, 2);
        // Flag 2 mirrors the frame, so it reaches 32 to the left of x: 100 - 32 = 68.
        assertArrayEquals("mirrored left to right", new int[] {68, 50, 100, 82}, rect);
        Camera camera = new Camera(sprite, 0, 0);
        camera.setAnimation(3, -1);
        assertArrayEquals(new int[] {10, 20, 42, 52}, GameState.boundsOf(camera, 10, 20));
    }
}
