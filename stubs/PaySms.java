/**
 * Stand-in for the SMS billing service (javax.wireless.messaging is not in the MIDP host here).
 * It sends nothing and answers unpaid: no purchase goes through it, unless a test's own call to
 * answerPaid makes it answer paid. The fields are the billing module's that its watchdog
 * (PaySmsTimeoutTask) reads; the stand-in sets none of them.
 */
final class PaySms {
    /** PaySmsTimeoutTask, firing while this is false, closes the connection. */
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

    /** Asks for pack type (0 diamonds, 1 coins) and answers whether it was paid. */
    static boolean buy(int type) {
        return paid;
    }
}
