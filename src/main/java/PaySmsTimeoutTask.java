/*
 * Unless PaySms.buying is set, marks PaySms.timedOut and closes PaySms.connection, ignoring any
 * error from the close.
 */
import java.util.TimerTask;

import javax.microedition.io.Connection;

final class PaySmsTimeoutTask extends TimerTask {
    public final void run() {
        if (!PaySms.buying) {
            try {
                PaySms.timedOut = true;
                ((Connection) PaySms.connection).close();
                return;
            } catch (Exception e) {
                new StringBuffer().append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(e.toString());
                return;
            }
        }
    }
}
