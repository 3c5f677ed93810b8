/**
 * Stand-in for the SMS billing service (javax.wireless.messaging is not in the MIDP host here).
 * It sends nothing and answers unpaid: no purchase ever goes through it.
 */
final class PaySms {
    /** True while a purchase is being sent. */
    static boolean buying;
    /** Set by PaySmsTimeoutTask when the wait for an answer ran out. */
    static boolean timedOut;
    /** The open message connection, or null. */
    static Object connection;
}
