/*
 * Checks HttpClientUtil's retry and error handling against an in-process HttpServer on a loopback
 * port. Each test queues status codes in statuses. The handler takes one per request, answers 200
 * once the queue is empty, and echoes the status and the Authorization header as JSON, while
 * requests counts the calls. The initial backoff is cut to 10 ms so the retries run quickly.
 */
package hr.cydalin.eracun.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.cydalin.eracun.client.TestSupport;
import hr.cydalin.eracun.client.config.SveRacunConfig;
import hr.cydalin.eracun.client.exception.ApiException;
import hr.cydalin.eracun.client.exception.ConnectionException;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Retry and error rules of HttpClientUtil against a local server that answers a scripted
 * sequence of statuses.
 */
class HttpClientUtilTest {

    private HttpServer server;
    private final Deque<Integer> statuses = new ArrayDeque<>();
    private final AtomicInteger requests = new AtomicInteger();
    private String url;
    private HttpClientUtil http;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Queued statuses are used in order, one per request.
            int status = statuses.isEmpty() ? 200 : statuses.poll();
            String body = status == 204 ? "" : "{\"status\":" + status + ",\"key\":\""
                    + exchange.getRequestHeaders().getFirst("Authorization") + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body; 0 would mean a chunked body of any
            // length. That is why the 204 case sends no bytes.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
        SveRacunConfig config = new SveRacunConfig();
        config.setInitialBackoffMs(10);
        http = new HttpClientUtil(HttpClientUtil.HttpConfig.fromSveRacunConfig(config));
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    @Test
    void retryableStatusesAreRetriedUntilSuccess() throws Exception {
        // Three retryable failures and then the default 200 give 4 requests, and the body shows
        // that the header went through.
        statuses.addAll(List.of(503, 429, 502));
        String body = http.postJson(url, "{}", Map.of("Authorization", "k1"));
        assertEquals("{\"status\":200,\"key\":\"k1\"}", body);
        assertEquals(4, requests.get());

        requests.set(0);
        // Four 504s use up all 4 attempts, so no retry reaches the default 200.
        statuses.addAll(List.of(504, 504, 504, 504));
        ConnectionException exhausted = assertThrows(ConnectionException.class,
                () -> http.postBinary(url, new byte[] {1}, "application/octet-stream", Map.of()));
        assertTrue(exhausted.getMessage().startsWith("Failed after 4 attempts"));
        assertEquals(4, requests.get());
    }

    @Test
    void otherErrorsAreNotRetriedAndEmptyBodyIsEmptyString() throws Exception {
        // 401 is not retryable, so it fails after one request and keeps the raw body on the
        // exception.
        statuses.add(401);
        ApiException error = assertThrows(ApiException.class, () -> http.postJson(url, "{}", Map.of()));
        assertEquals(401, error.getHttpStatusCode());
        assertTrue(error.getRawResponse().contains("\"status\":401"));
        assertEquals(1, requests.get());

        // 204 has no body, and postJson returns an empty string for it.
        statuses.add(204);
        assertEquals("", http.postJson(url, "{}", Map.of()));
    }

    @Test
    void refusedConnectionIsRetriedThenReported() throws Exception {
        // Nothing listens on this port, so each attempt is refused and the retries end in the same
        // "Failed after 4 attempts" message.
        String closed = "http://127.0.0.1:" + TestSupport.freePort() + "/x";
        ConnectionException error = assertThrows(ConnectionException.class, () -> http.postJson(closed, "{}", Map.of()));
        assertTrue(error.getMessage().startsWith("Failed after 4 attempts: Connection refused"), error.getMessage());
    }
}
