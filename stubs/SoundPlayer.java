/**
 * Stand-in for the maker's embedded "more games" promo module (menu commands 16 and 54 enter it;
 * the code calls it SoundPlayer). It shows nothing: a blank screen that a tap leaves once it is
 * lifted, so that the screen under it does not take the same tap.
 */
final class SoundPlayer {
    /** True from entering until a tap leaves it. */
    private static boolean shown;
    /** Set by a touch while shown; the touch leaves in the first update that no longer sees it. */
    private static boolean touched;
    /** Whether the touch was seen since the last update. */
    private static boolean down;

    /** The module is built in. */
    static boolean isPlaying() {
        return true;
    }

    /** Interruption notice; a blank screen has nothing to stop. */
    static void setPlaying(boolean playing) {
    }

    /** Pointer down. */
    static void playTrack(int x, int y) {
        touched |= shown;
        down = true;
    }

    /** Pointer released. */
    static void playAlt(int x, int y) {
        playTrack(x, y);
    }

    /** Pointer dragged. */
    static void playSecond(int x, int y) {
    }

    /** Update with a key; true once when the player has left. */
    static boolean isPressed(int key) {
        boolean exit = touched && !down;
        touched &= down;
        down = false;
        if (exit) {
            shown = false;
        }
        return exit;
    }

    /** Enters the promo screen with its loading text and language. */
    static void playMusicWith(String loadingText, int language) {
        shown = true;
        touched = false;
    }

    /** Whether the second entry (command 54) can be used. */
    static boolean isAvailable() {
        return true;
    }

    /** Enters the promo screen through the second entry. */
    static void start() {
        shown = true;
        touched = false;
    }
}
