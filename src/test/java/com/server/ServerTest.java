/*
 * Starts the server once on a free port through Main.main, then drives it over real HTTP with one
 * shared client to check the root page, IP echo, the game lookup, redirects, 404s, static files,
 * ranged video and a second start on a busy port. Tests share the static port and the ServerConfig
 * fields, and the game test leaves ipLookupUrl aimed at a port with nothing listening.
 */
package com.server;

import com.dosse.upnp.UPnP;
import com.server.core.ServerConfig;
import com.sun.net.httpserver.HttpServer;
import lookup.IpLookup;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerTest {

    /**
     * One client is reused by every test; its default policy does not follow redirects, so the
     * redirect test sees the 302 itself.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        port = freePort();
        // Every test talks to the server started here on the chosen port.
        Main.main(new String[]{String.valueOf(port)});
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port; try-with-resources closes the socket so the
        // server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static HttpResponse<String> send(HttpRequest.Builder request, String path) throws Exception {
        return client.send(request.uri(URI.create("http://localhost:" + port + path)).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void startedServerAnswersAndForwardsItsPort() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(), "/");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("Server is Working..."));
        // Starting the server must also leave its port recorded as mapped for TCP.
        assertTrue(UPnP.isMappedTCP(port));
    }

    @Test
    void ipEscapesTheForwardedAddress() throws Exception {
        // The forwarded value "<b>" must come back HTML-escaped as &lt;b&gt; inside the brackets.
        HttpResponse<String> response = send(HttpRequest.newBuilder().header("X-Forwarded-For", "<b>"), "/ip");
        assertEquals("<center><h1>HTTP GET Your IP Address is [&lt;b&gt;]</h1></center>", response.body());
        assertEquals(200, send(HttpRequest.newBuilder(), "/ip?debug").statusCode());
    }

    @Test
    void gameAnswersTheAddressTheLookupSaw() throws Exception {
        int lookupPort = freePort();
        // Runs the lookup service on a second free port and aims the shared lookup URL at it, so
        // the game handler's answer comes from there.
        IpLookup.main(new String[]{String.valueOf(lookupPort)});
        ServerConfig.ipLookupUrl = "http://127.0.0.1:" + lookupPort + "/?format=json";
        HttpResponse<String> response = send(HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString("name=bob")), "/game");
        assertEquals(200, response.statusCode());
        assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(null));
        // The lookup sees the loopback address, because the server calls it over 127.0.0.1.
        assertEquals("{\"ip\":\"127.0.0.1\"}", response.body());
        // An empty body, a key with no value and a repeated key must still give the same answer.
        for (String body : new String[]{"", "name", "name=bob&name=amy"}) {
            assertEquals("{\"ip\":\"127.0.0.1\"}", send(HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString(body)), "/game").body());
        }
        // Nothing listens on this fresh free port, so the lookup fails and /game must answer 500.
        ServerConfig.ipLookupUrl = "http://127.0.0.1:" + freePort() + "/?format=json";
        assertEquals(500, send(HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString("name=bob")), "/game").statusCode());
    }

    @Test
    void redirectAnswers302WithLocation() throws Exception {
        // Adds the redirect at runtime through the shared handler before any request is sent to
        // /old.
        ServerConfig.handler.redirect("/old", "/ip");
        HttpResponse<String> response = send(HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.noBody()), "/old");
        assertEquals(302, response.statusCode());
        assertEquals("/ip", response.headers().firstValue("Location").orElse(null));
    }

    @Test
    void unknownPathAnswers404() throws Exception {
        assertEquals(404, send(HttpRequest.newBuilder(), "/nothing").statusCode());
    }

    @Test
    void staticFilesAreServedWithTheirType() throws Exception {
        HttpResponse<String> text = send(HttpRequest.newBuilder(), "/resources/note.txt");
        assertEquals(200, text.statusCode());
        assertEquals("text/plain", text.headers().firstValue("Content-Type").orElse(null));
        assertEquals("note", text.body());
        HttpResponse<String> unknownType = send(HttpRequest.newBuilder(), "/resources/data");
        assertEquals(200, unknownType.statusCode());
        assertEquals("data", unknownType.body());
    }

    @Test
    void videoAnswersTheRequestedRange() throws Exception {
        // The open-ended range "5-" on a 20-byte clip covers bytes 5 through 19, which is 15
        // bytes, shown as "bytes 5-19/20".
        HttpResponse<String> response = send(HttpRequest.newBuilder().header("Range", "bytes=5-"), "/resources/clip.mp4");
        assertEquals(206, response.statusCode());
        assertEquals("bytes 5-19/20", response.headers().firstValue("Content-Range").orElse(null));
        assertEquals("56789abcdefghij", response.body());
    }

    @Test
    void portInUseDoesNotStart() throws Exception {
        // Kept so the test can check that a failed second start leaves the running server in
        // place.
        HttpServer running = ServerConfig.server;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The open socket holds the port so the second start cannot bind it; its printout is
        // captured and System.out is restored in finally even if main throws.
        try (ServerSocket busy = new ServerSocket(0)) {
            System.setOut(new PrintStream(printed, true));
            Main.main(new String[]{String.valueOf(busy.getLocalPort())});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("is already in use"));
        assertSame(running, ServerConfig.server);
    }

}
