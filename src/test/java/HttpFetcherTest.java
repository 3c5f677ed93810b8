/*
 * Runs HttpFetcher against a short-lived loopback HTTP server that answers every path with a
 * chosen status and body. It checks that a 200 gives the body as the result and a 404 marks the
 * fetch failed.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;

public class HttpFetcherTest {
    private static String fetch(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            HttpFetcher fetcher = new HttpFetcher();
            fetcher.start("http://127.0.0.1:" + server.getAddress().getPort(), "/list");
            // start returns before the fetch ends, so busy is polled every 25 ms for at most 200
            // rounds, about five seconds.
            for (int i = 0; i < 200 && fetcher.busy; i++) {
                Thread.sleep(25);
            }
            assertFalse("the fetch ends", fetcher.busy);
            return fetcher.failed ? null : fetcher.result;
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fetchesTheBodyFromALoopbackServer() throws Exception {
        assertEquals("games=3", fetch(200, "games=3"));
    }

    @Test
    public void aStatusOtherThan200FailsWithNoResult() throws Exception {
        assertNull(fetch(404, "missing"));
    }
}
