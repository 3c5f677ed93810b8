/**
 * Calls GameState.tick about once a second until GameState.running is false.
 */
final class TickThread implements Runnable {
    public final void run() {
        while (GameState.running) {
            GameState.tick();
            try {
                Thread.sleep(1000);
            } catch (Exception exception) {
            }
        }
    }
}
