import java.util.Timer;

/**
 * Stand-in for the SMS billing service (javax.wireless.messaging is not in the MIDP host here).
 * It sends nothing and answers unpaid: no purchase goes through it, unless a test's own call to
 * answerPaid makes it answer paid.
 */
final class PaySms {
    /** True once the send is past, so the watchdog (PaySmsTimeoutTask) leaves the connection alone. */
    static boolean buying;
    /** Set by PaySmsTimeoutTask when the wait for an answer ran out. */
    static boolean timedOut;
    /** The open message connection, or null. */
    static Object connection;
    /** The answer of buy. */
    private static boolean paid;

    /** For tests: makes buy answer paid or unpaid. */
    static void answerPaid(boolean answer) {
        paid = answer;
    }

    /**
     * Asks for pack type (0 diamonds, 1 coins) and answers whether it was paid. The watchdog is
     * scheduled around the send as the billing module does; the stand-in sends nothing.
     */
    static boolean buy(int type) {
        buying = false;
        Timer watchdog = new Timer();
        watchdog.schedule(new PaySmsTimeoutTask(), 30000);
        // The send would block here.
        buying = true;
        watchdog.cancel();
        return paid;
    }
}
