/*
 * End-to-end tests of the HTTP API, the console websocket and the web files, against one server
 * process per class that also loads SamplePlugin and has a small server-icon.png. Setup creates
 * bob, who is in admins with the info, plugin and console wildcards, and eve, who is in no group,
 * and most tests compare what each of them may see or do. Requests carry the login token as a
 * token cookie. Refusals come back as 403 with a JSON error field, which assertRefused checks.
 */
package com.pelvirex.janager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web API, the console websocket and the web files, against the stand-in server with a second
 * plug-in beside this one.
 */
public class WebIT {
    /**
     * Written as server-icon.png before start; the information test expects exactly these bytes
     * back, Base64-encoded.
     */
    private static final byte[] ICON = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private static StandIn server;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandIn();
        server.addSamplePlugin();
        Files.write(server.folder.resolve("server-icon.png"), ICON);
        server.start();
        // The answer awaited is that of the last command, useraddg; eve is never put in a group.
        server.commands("has been added to group \"admins\"",
                "-useradd bob secret", "-useradd eve secret", "-groupadd admins",
                "-permadd info.* admins", "-permadd plugin.* admins", "-permadd console.* admins",
                "-useraddg bob admins");
    }

    @AfterClass
    public static void close() {
        server.close();
    }

    private static JsonObject json(HttpResponse<String> response) {
        return new JsonParser().parse(response.body()).getAsJsonObject();
    }

    /**
     * A refusal is status 403 with its reason in the error field; the body is the assertion
     * message, so a failure shows what came back.
     */
    private static void assertRefused(String error, HttpResponse<String> response) {
        assertEquals(response.body(), 403, response.statusCode());
        assertEquals(error, json(response).get("error").getAsString());
    }

    @Test
    public void loginSetsATokenCookie() throws Exception {
        HttpResponse<String> response = server.post("/auth", "{\"data\":{\"username\":\"bob\",\"password\":\"secret\"}}", null);
        assertEquals(200, response.statusCode());
        assertEquals("Authentication successful", json(response).get("message").getAsString());
        String cookie = response.headers().firstValue("Set-Cookie").get();
        // The value is URL-safe Base64 followed by an expiry and Path=/, with no Secure attribute
        // over plain HTTP.
        assertTrue(cookie, cookie.matches("token=[A-Za-z0-9_-]+; Expires=.+; Path=/"));
        // substring(6, ...) drops the six characters of "token=" to get the value sent back.
        assertEquals(200, server.post("/permission", null, cookie.substring(6, cookie.indexOf(';'))).statusCode());

        assertRefused("Authentication failed", server.post("/auth", "{\"data\":{\"username\":\"bob\",\"password\":\"wrong\"}}", null));
        assertRefused("Authentication failed", server.post("/auth", "{\"data\":{\"username\":\"nobody\",\"password\":\"secret\"}}", null));
        // An empty username is a bad request rather than a failed login, and JSON cut short gets
        // 400 instead of 403.
        assertRefused("Bad request", server.post("/auth", "{\"data\":{\"username\":\"\",\"password\":\"secret\"}}", null));
        assertEquals(400, server.post("/auth", "{\"data\":", null).statusCode());
    }

    @Test
    public void onlyTheLatestUnalteredTokenCounts() throws Exception {
        // A second login replaces the first token, so first is refused once second exists.
        String first = server.login("eve", "secret");
        String second = server.login("eve", "secret");
        assertEquals(200, server.post("/permission", null, second).statusCode());

        char[] altered = second.toCharArray();
        // Changing one middle character is enough to break the token's HMAC.
        altered[altered.length / 2] = altered[altered.length / 2] == 'A' ? 'B' : 'A';
        for (String token : new String[] {first, new String(altered), null}) {
            HttpResponse<String> response = server.post("/permission", null, token);
            assertRefused("Authentication failed", response);
            // Stale, altered and missing tokens are all refused with the same code 1.
            assertEquals(1, json(response).get("code").getAsInt());
        }
    }

    @Test
    public void informationHasTheSectionsTheUserMayRead() throws Exception {
        // admins holds info.*, so every section appears; the values come from server.properties
        // and the two plug-ins.
        JsonObject bob = json(server.post("/information", null, server.login("bob", "secret")));
        assertEquals(Base64.getEncoder().encodeToString(ICON), bob.get("serverIcon").getAsString());
        assertEquals("1.0.0", bob.getAsJsonObject("janager").get("version").getAsString());
        JsonObject basic = bob.getAsJsonObject("basicInfo");
        assertEquals("Test server", basic.get("motd").getAsString());
        assertEquals(7, basic.get("maxPlayers").getAsInt());
        // This is the game server's port from server.properties, one below the web port.
        assertEquals(server.serverPort, basic.get("port").getAsInt());
        assertEquals(2, bob.getAsJsonObject("moreInfo").get("totalPlugins").getAsInt());
        assertTrue(bob.has("systemInfo") && bob.has("propsInfo"));

        // eve has no permissions, yet still gets basicInfo and nothing more.
        JsonObject eve = json(server.post("/information", null, server.login("eve", "secret")));
        assertTrue(eve.has("basicInfo"));
        assertFalse(eve.has("moreInfo") || eve.has("systemInfo") || eve.has("propsInfo"));
    }

    @Test
    public void permissionListsInfoBasicAndTheUsersPermissions() throws Exception {
        HttpResponse<String> response = server.post("/permission", null, server.login("bob", "secret"));
        // info.basic comes first, ahead of the permissions bob gets from his group.
        assertTrue(response.body(), response.body().startsWith("{\"permissions\":[\"info.basic\","));
        assertTrue(response.body(), response.body().contains("\"console.*\""));
    }

    @Test
    public void pluginsAreListedDisabledEnabledAndReloaded() throws Exception {
        String bob = server.login("bob", "secret");
        // Code 1 lists the plug-ins as p0, p1 and so on, with a size; codes 2, 3 and 4 disable,
        // enable and reload a plug-in by name.
        JsonObject list = json(server.post("/plugin", "{\"data\":{\"code\":1}}", bob));
        assertEquals(2, list.get("size").getAsInt());
        assertEquals("Janager", list.getAsJsonObject("p0").get("name").getAsString());
        assertEquals("2.0", list.getAsJsonObject("p1").get("version").getAsString());

        assertEquals(200, server.post("/plugin", "{\"data\":{\"code\":2,\"name\":\"Sample\"}}", bob).statusCode());
        // Each action is confirmed through SamplePlugin's own log line, not only through the HTTP
        // status.
        server.expect("[Sample] Sample is disabled");
        assertFalse(json(server.post("/plugin", "{\"data\":{\"code\":1}}", bob)).getAsJsonObject("p1").get("enabled").getAsBoolean());
        // A second disable, and a reload of a disabled plug-in, are each refused with their own
        // reason.
        assertRefused("Plugin is already disabled", server.post("/plugin", "{\"data\":{\"code\":2,\"name\":\"Sample\"}}", bob));
        assertRefused("Plugin is disabled", server.post("/plugin", "{\"data\":{\"code\":4,\"name\":\"Sample\"}}", bob));
        assertEquals(200, server.post("/plugin", "{\"data\":{\"code\":3,\"name\":\"Sample\"}}", bob).statusCode());
        server.expect("[Sample] Sample is enabled");
        assertEquals(200, server.post("/plugin", "{\"data\":{\"code\":4,\"name\":\"Sample\"}}", bob).statusCode());
        server.expect("[Sample] Sample is disabled");
        server.expect("[Sample] Sample is enabled");

        // Janager will not disable itself, an unknown name and an unknown code each have their own
        // error, and eve lacks plugin.* altogether.
        assertRefused("Unable to disable the requested plugin", server.post("/plugin", "{\"data\":{\"code\":2,\"name\":\"Janager\"}}", bob));
        assertRefused("Plugin not found", server.post("/plugin", "{\"data\":{\"code\":3,\"name\":\"Missing\"}}", bob));
        assertRefused("Bad request", server.post("/plugin", "{\"data\":{\"code\":7}}", bob));
        assertRefused("No permission", server.post("/plugin", "{\"data\":{\"code\":2,\"name\":\"Sample\"}}", server.login("eve", "secret")));
    }

    @Test
    public void consoleSendsHistoryLiveLinesAndRunsCommands() throws Exception {
        String token = server.login("bob", "secret");
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket socket = console(token, frames);
        // The first frame after connecting is the log history as JSON, which includes the startup
        // line.
        String history = frames.poll(10, TimeUnit.SECONDS);
        assertTrue(history, history.startsWith("{\"logs\":[") && history.contains("Server is ready to listen requests"));

        // A viewer that drops without a close frame takes no other viewer's lines with it.
        console(token, new LinkedBlockingQueue<>()).abort();
        // The stand-in, like a server, runs no command off its main thread.
        for (int i = 0; i < 2; i++) {
            // A text frame runs as a console command, and its output comes back as live log
            // frames; frames are skipped until the group entry arrives.
            socket.sendText("-grouplist", true).join();
            String line;
            // A null poll means ten seconds passed without that line, which the assertion below
            // then reports.
            do {
                line = frames.poll(10, TimeUnit.SECONDS);
            } while (line != null && !line.endsWith("> admins"));
            // Live frames are plain log lines with a time and INFO prefix, unlike the JSON history
            // frame; the second round shows lines still arrive after the aborted viewer is gone.
            assertTrue(line != null && line.matches("\\[\\d\\d:\\d\\d:\\d\\d INFO\\]: > admins"));
        }
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();

        // The upgrade request is written by hand, so that rawGet can read the 403 status and its
        // plain-text reason directly.
        String handshake = "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Protocol: console\r\n";
        String eve = server.rawGet("/websocket", handshake, "Cookie: token=" + server.login("eve", "secret") + "\r\n");
        // Without console permission, the upgrade is answered with 403 and a reason instead of a
        // protocol switch.
        assertTrue(eve, eve.startsWith("HTTP/1.1 403") && eve.endsWith("No permission\r\n"));
        String origin = server.rawGet("/websocket", handshake, "Cookie: token=" + server.login("bob", "secret") + "\r\n", "Origin: http://elsewhere.example\r\n");
        assertTrue(origin, origin.startsWith("HTTP/1.1 403") && origin.endsWith("Invalid origin\r\n"));
    }

    /**
     * Opens a console websocket with the token cookie and the console subprotocol, and queues
     * every text frame; the request(1) after each frame asks for the next one, which the listener
     * would not receive otherwise.
     */
    private static WebSocket console(String token, BlockingQueue<String> frames) {
        return server.client.build().newWebSocketBuilder()
                .header("Cookie", "token=" + token)
                .subprotocols("console")
                .buildAsync(URI.create("ws://localhost:" + server.port + "/websocket"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        frames.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).join();
    }

    @Test
    public void webFilesAreServedFromTheirFolderOnly() throws Exception {
        // "/" is served as index.html from the copied web files, identical to the packaged
        // resource.
        HttpResponse<String> index = server.client.build().send(java.net.http.HttpRequest.newBuilder(URI.create(server.base + "/")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, index.statusCode());
        assertEquals("text/html", index.headers().firstValue("Content-Type").get());
        assertEquals(new String(getClass().getResourceAsStream("/webfiles/index.html").readAllBytes()), index.body());

        // rawGet sends the path as written, where java.net.URI would normalize the .. segment
        // away; both the plain and the percent-encoded forms resolve outside the folder and get
        // 404.
        assertTrue(server.rawGet("/missing.html").startsWith("HTTP/1.1 404"));
        assertTrue(server.rawGet("/../server.properties").startsWith("HTTP/1.1 404"));
        assertTrue(server.rawGet("/%2e%2e/server.properties").startsWith("HTTP/1.1 404"));
    }
}
