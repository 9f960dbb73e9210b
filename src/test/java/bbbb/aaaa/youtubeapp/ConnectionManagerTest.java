/*
 * Runs ConnectionManager's GET, POST, PATCH, DELETE and PUT calls against an HttpServer on the
 * loopback address and checks what the listener receives. Each test instance gets a fresh server
 * on a free port. handle answers every path with a JSON echo of the method, Content-Type, uname
 * header and body, and the path picks the status, a delay, gzip compression or a two-request
 * rendezvous. Reply records the listener's arguments, and await blocks in waitFor until the
 * callback has run, so assertions only look at completed calls.
 */
package bbbb.aaaa.youtubeapp;

import static bbbb.aaaa.youtubeapp.TestSupport.waitFor;
import static org.junit.Assert.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * ConnectionManager's calls against a local server: /status/N answers N, /echo tells what it got,
 * /gzip compresses, /together waits until two requests are in. Each call has its own
 * ConnectionManager, as in DataManager, except where two overlap on one.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    /**
     * Started in the field initializer so that base can read the port it was given.
     */
    private final HttpServer server = startServer();
    private final String base = "http://127.0.0.1:" + server.getAddress().getPort();
    /**
     * The last request body the server read; the handler thread writes it, and the test reads it
     * after await returns.
     */
    private byte[] received;
    /**
     * Counts the two arrivals at /together; each handler waits on it, so neither request is
     * answered until both are in.
     */
    private final CountDownLatch together = new CountDownLatch(2);

    /** What the listener got. */
    private static class Reply implements ConnectionManager.onConnectionCompleteListener {
        JsonElement result;
        boolean update;
        ServiceException exception;
        /**
         * Set last in onConnectionComplete; await polls this flag.
         */
        boolean done;

        @Override
        public void onConnectionComplete(JsonElement result, boolean update, ServiceException exception) {
            this.result = result;
            this.update = update;
            this.exception = exception;
            done = true;
        }

        Reply await() {
            waitFor(() -> done);
            return this;
        }
    }

    private static ConnectionManager connection() {
        return new ConnectionManager(RuntimeEnvironment.getApplication());
    }

    private HttpServer startServer() {
        try {
            // Port 0 asks for any free port, and a backlog of 0 uses the system default.
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", this::handle);
            // A cached pool gives each request its own thread, which the /together rendezvous
            // needs: on a single thread the first request would block the second until its
            // 5-second wait ran out.
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            return http;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The body is read for every path so that the echo and the PUT test can see it.
        received = exchange.getRequestBody().readAllBytes();
        JsonObject echo = new JsonObject();
        echo.addProperty("method", exchange.getRequestMethod());
        echo.addProperty("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
        echo.addProperty("uname", exchange.getRequestHeaders().getFirst("uname"));
        echo.addProperty("body", new String(received, StandardCharsets.UTF_8));
        byte[] body = echo.toString().getBytes(StandardCharsets.UTF_8);
        // /status/N answers with N; 8 is the length of "/status/", so /status/503 parses to 503.
        int code = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
        if (path.equals("/slow")) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
        }
        if (path.equals("/together")) {
            together.countDown();
            try {
                // The wait is capped at 5 seconds so that a lone request still gets an answer
                // instead of hanging the test.
                together.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        if (path.equals("/gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        // For 204, -1 tells HttpServer there is no body; every other code sends the full byte
        // count as the length.
        exchange.sendResponseHeaders(code, code == 204 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (code != 204) {
                out.write(body);
            }
        }
    }

    @After
    public void stopServer() {
        // Stops with no delay after each test; unreachableServerIsAConnectionError also calls it
        // early so that nothing answers at the address.
        server.stop(0);
    }

    @Test
    public void getPostPatchAndDeleteReachTheServerAndHandBackItsJson() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("uname", "sam");
        Reply get = new Reply();
        connection().createGetConnection(headers, base + "/echo", get);
        JsonObject got = get.await().result.getAsJsonObject();
        assertEquals("GET", got.get("method").getAsString());
        assertEquals("sam", got.get("uname").getAsString());
        // When the caller sets no Content-Type, the request carries application/json.
        assertEquals("application/json", got.get("contentType").getAsString());

        // A caller header replaces the default of the same name.
        headers.put("Content-Type", "text/plain");
        Reply post = new Reply();
        connection().createPostConnection(headers, base + "/echo", "{\"a\":1}", post);
        JsonObject posted = post.await().result.getAsJsonObject();
        assertEquals("POST", posted.get("method").getAsString());
        assertEquals("text/plain", posted.get("contentType").getAsString());
        assertEquals("{\"a\":1}", posted.get("body").getAsString());

        Reply patch = new Reply();
        connection().createPatchConnection(base + "/echo", "{\"b\":2}", patch);
        JsonObject patched = patch.await().result.getAsJsonObject();
        assertEquals("PATCH", patched.get("method").getAsString());
        assertEquals("{\"b\":2}", patched.get("body").getAsString());

        Reply delete = new Reply();
        connection().createDeleteConnection(base + "/echo", delete);
        assertEquals("DELETE", delete.await().result.getAsJsonObject().get("method").getAsString());
        assertNull(delete.exception);
    }

    @Test
    public void statusCodesDecideUpdateEmptyResultAndError() {
        Reply updated = new Reply();
        connection().createGetConnection(null, base + "/status/210", updated);
        // A 210 status sets update and still counts as success.
        assertTrue(updated.await().update);
        assertNull(updated.exception);

        Reply empty = new Reply();
        connection().createGetConnection(null, base + "/status/204", empty);
        // A 204 reply has no body, so the listener gets a null result that is still not an error.
        assertNull(empty.await().result);
        assertNull(empty.exception);

        Reply failed = new Reply();
        connection().createGetConnection(null, base + "/status/503", failed);
        // A failing status reaches the listener as a ServiceException carrying that code, with no
        // result.
        assertEquals(503, failed.await().exception.getCode());
        assertNull(failed.result);

        Reply zipped = new Reply();
        connection().createGetConnection(null, base + "/gzip", zipped);
        // The echo can still be read after gzip, so compressed replies are decoded before they
        // reach the listener.
        assertEquals("GET", zipped.await().result.getAsJsonObject().get("method").getAsString());
    }

    @Test
    public void overlappingGetsOnOneConnectionManagerBothAnswer() {
        // An array so that the lambda can count; failed calls are not counted, so only two
        // successes reach 2.
        final int[] answered = new int[1];
        ConnectionManager connection = connection();
        ConnectionManager.onConnectionCompleteListener listener = (result, update, exception) -> {
            if (exception == null) {
                answered[0]++;
            }
        };
        // Both requests go out on one ConnectionManager, and the server holds each one until the
        // other arrives, so they must be in flight together for either to be answered.
        connection.createGetConnection(null, base + "/together", listener);
        connection.createGetConnection(null, base + "/together", listener);
        waitFor(() -> answered[0] == 2);
    }

    @Test
    public void unreachableServerIsAConnectionError() {
        server.stop(0);
        Reply reply = new Reply();
        connection().createGetConnection(null, base + "/echo", reply);
        // A refused connection reaches the listener as exception code -1001.
        assertEquals(-1001, reply.await().exception.getCode());
    }

    @Test
    public void putUploadSendsTheBytesAndReportsTheStatus() {
        // 4500 bytes of one constant value; the server's copy must match byte for byte.
        byte[] picture = new byte[4500];
        Arrays.fill(picture, (byte) 7);
        Reply upload = new Reply();
        connection().createPutConnection(base + "/status/201", picture, upload);
        assertNull(upload.await().exception);
        assertArrayEquals(picture, received);

        Reply refused = new Reply();
        connection().createPutConnection(base + "/status/403", picture, refused);
        // A refused upload reports its status as the exception code, as a GET does.
        assertEquals(403, refused.await().exception.getCode());
    }

    @Test
    public void stopServicesDropsTheAnswer() throws Exception {
        Reply reply = new Reply();
        ConnectionManager connection = connection();
        connection.createGetConnection(null, base + "/slow", reply);
        connection.stopServices();
        // The /slow reply takes 300 ms, so waiting 500 ms gives it time to arrive before the test
        // checks that the listener was never called.
        Thread.sleep(500);
        waitFor(() -> true);
        assertFalse(reply.done);
    }
}
