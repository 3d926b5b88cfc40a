/*
 * Tests how RelaySender.postWithRetry falls back when it cannot reach an https URL: it resends the
 * same path and query to the local base named by a system property. Error statuses are returned
 * without a retry, and when neither the http URL nor the local base can be reached the result code
 * is -1. A loopback HttpServer records each request's URI, auth header and body in seen. It
 * answers 404 with no body for paths ending in missing.php and 200 with {"ok":true} otherwise.
 * startServer points the local base at this server before each test, and stopServer clears it
 * after.
 */
package org.ixnolio.txat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppHelpers;
import unnamed.RelayResult;

@RunWith(RobolectricTestRunner.class)
public class RelaySenderTest {
    private HttpServer server;
    private final List<String> seen = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the loopback address keeps the server off
        // the network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/txat/app/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The record is the URI, the auth header and the body joined by spaces. An absent
            // header is concatenated as the text null, which the second test checks for.
            seen.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-TXaT-Auth") + " " + body);
            byte[] answer = (exchange.getRequestURI().getPath().endsWith("missing.php") ? "" : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no response body, whereas 0 would mean a
            // chunked body.
            exchange.sendResponseHeaders(answer.length == 0 ? 404 : 200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        // This can only be set after start(), because the port is chosen when the server binds.
        System.setProperty(AppHelpers.LOCAL_BASE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/txat");
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing the property keeps later tests from being sent to a stopped server.
        System.clearProperty(AppHelpers.LOCAL_BASE_PROPERTY);
    }

    @Test
    public void unreachableHttpsFallsBackToTheLocalBase() throws Exception {
        // The https host is not reachable here, so the request only arrives through the fallback,
        // under the local base's /txat prefix.
        RelayResult result = RelaySender.postWithRetry("https://chat-server.example/app/vault.php?x=1",
                new JSONObject().put("senderTxatId", "txat_a").put("n", 1));
        assertEquals(200, result.code);
        assertEquals("{\"ok\":true}", result.body);
        assertEquals(1, seen.size());
        // A limit of 3 keeps the JSON body whole even if it contains spaces.
        String[] request = seen.get(0).split(" ", 3);
        assertEquals("/txat/app/vault.php?x=1", request[0]);
        // Only the prefix is fixed; the uid is taken from senderTxatId, and the timestamp changes
        // on each run.
        assertTrue(request[1].startsWith("v=1;uid=txat_a;ts="));
        assertEquals(1, new JSONObject(request[2]).getInt("n"));
    }

    @Test
    public void errorStatusIsReturnedWithoutRetryAndHttpUrlsHaveNoFallback() throws Exception {
        RelayResult missing = RelaySender.postWithRetry("https://chat-server.example/app/missing.php", new JSONObject());
        assertEquals(404, missing.code);
        // A single recorded request shows the 404 was returned as is and not retried.
        assertEquals(1, seen.size());
        // The body has no senderTxatId, so no auth header was sent.
        assertTrue(seen.get(0).startsWith("/txat/app/missing.php null "));
        assertNull(AppHelpers.rewriteToLocal("http://chat-server.example/app/vault.php"));
        // Port 1 on loopback normally refuses the connection, and that failure is reported as code
        // -1.
        assertEquals(-1, RelaySender.postWithRetry("http://127.0.0.1:1/none", new JSONObject()).code);
    }

    @Test
    public void unreachableHttpsAndLocalBaseEndWithoutResult() throws Exception {
        // The local base is pointed at the refusing port as well, so both the https attempt and
        // its fallback fail.
        System.setProperty(AppHelpers.LOCAL_BASE_PROPERTY, "http://127.0.0.1:1/txat");
        // The call runs on another thread with a 30-second limit, so a hang fails the test with a
        // timeout and does not block the run.
        assertEquals(-1, (int) CompletableFuture.supplyAsync(() -> RelaySender.postWithRetry(
                "https://chat-server.example/app/vault.php", new JSONObject()).code).get(30, TimeUnit.SECONDS));
    }
}
