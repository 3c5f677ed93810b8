/*
 * Downloads a URL with an HTTP GET on a worker thread and keeps the body as both a string and a
 * byte array. start waits until any earlier fetch is no longer busy, releases it with close,
 * resets the result fields and runs run on a new thread. run opens the connection, treats any
 * status other than 200 as failure, reads the body in 16-byte chunks and ends by calling close on
 * every path. close can also be called from another thread: it sets cancelled, which run checks
 * between steps. The fields busy, failed and result carry the outcome out of the worker thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class HttpFetcher implements Runnable {
    private boolean running;
    private Thread thread;
    private String url;
    private HttpConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    public String result;
    private byte[] resultBytes;
    private boolean finished;
    /**
     * True from start until run's final close or an early return clears it; start waits on it
     * before it begins a new fetch.
     */
    boolean busy;
    /**
     * Set by close and cleared by start; while it is true a second close does nothing, and run
     * stops at its next check.
     */
    private boolean cancelled;
    public boolean failed;
    private int responseCode;
    private String responseMessage;

    public HttpFetcher() {
        this(true);
    }

    private HttpFetcher(boolean unused) {
        this.running = true;
    }

    /**
     * Synchronized on this. The input stream is closed while holding the connection's lock, the
     * same lock run holds while opening it, so opening and closing cannot overlap. Each close
     * error is swallowed so the remaining resources are still released.
     */
    public final synchronized void close() {
        if (!this.cancelled) {
            this.cancelled = true;
            if (connection != null) {
                if (inputStream != null) {
                    try {
                        InputStream inputStream = this.inputStream;
                        synchronized (connection) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                    }
                }
                if (connection != null) {
                    try {
                        Connection connection = this.connection;
                        synchronized (connection) {
                            connection.close();
                        }
                    } catch (Exception e) {
                    }
                }
                if (outputStream != null) {
                    try {
                        OutputStream outputStream = this.outputStream;
                        synchronized (outputStream) {
                            outputStream.close();
                        }
                    } catch (Exception e) {
                    }
                }
                outputStream = null;
            }
            inputStream = null;
            connection = null;
            this.busy = false;
            this.thread = null;
            System.gc();
        }
    }

    public final void start(String baseUrl, String path) {
        this.finished = false;
        System.gc();
        // Polls in 50 ms waits; wait releases this object's monitor, so close can still run while
        // start is waiting.
        while (this.busy) {
            try {
                synchronized (this) {
                    wait(50);
                }
            } catch (Exception e) {
            }
        }
        // Releases whatever the previous fetch left open. close sets cancelled, so the reset below
        // must clear it before the new thread starts, or run would return at once.
        close();
        this.result = null;
        this.resultBytes = null;
        this.busy = true;
        this.cancelled = false;
        this.url = baseUrl + path;
        this.failed = false;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run() {
        if (this.url == null) {
            close();
            this.failed = true;
            this.busy = false;
            return;
        }
        try {
            this.failed = false;
            if (this.cancelled) {
                this.busy = false;
                return;
            }
            // Mode 3 is Connector.READ_WRITE.
            this.connection = (HttpConnection) Connector.open(this.url, 3);
            this.connection.setRequestMethod("GET");
            this.connection.setRequestProperty("Connection", "close");
            this.responseCode = this.connection.getResponseCode();
            this.responseMessage = this.connection.getResponseMessage();
            this.connection.getDate();
            // Any status except 200, including redirects, closes the connection and marks the
            // fetch failed with no result.
            if (this.responseCode != 200) {
                close();
                this.failed = true;
                this.busy = false;
                return;
            }
            // The cancel flag is checked between steps, so close from another thread ends the
            // fetch early.
            if (this.cancelled) {
                this.busy = false;
                return;
            }
            HttpConnection httpConnection = this.connection;
            // The stream is opened under the connection's lock, which close also takes before
            // closing the stream.
            synchronized (httpConnection) {
                this.inputStream = ((InputConnection) this.connection).openInputStream();
            }
            Thread.yield();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[16];
            int count = 0;
            // Reading stops only through the break when read returns -1; each write copies just
            // the bytes read, so a short final chunk adds no zero padding.
            while (count != -1) {
                if (this.cancelled) {
                    this.busy = false;
                    return;
                }
                int j = 0;
                while (j < 16) {
                    buffer[j] = (byte) 0;
                    j++;
                }
                int read = this.inputStream.read(buffer, 0, 16);
                if (read == -1) {
                    break;
                }
                count = read;
                byteArrayOutputStream.write(buffer, 0, count);
            }
            // toString decodes with the platform default encoding, while resultBytes keeps the raw
            // bytes. A fetch cancelled during the read leaves both null.
            this.result = byteArrayOutputStream.toString();
            this.resultBytes = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            // Any I/O or cast failure marks the fetch failed; the finally block still releases the
            // connection.
            this.failed = true;
            this.busy = false;
        } finally {
            // Runs on every exit from the try, including the cancel returns, so busy ends false
            // and the connection and stream are released.
            close();
        }
    }
}
