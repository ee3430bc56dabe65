package com.pelvirex.janager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Starts the stand-in server as a process in a new folder, with the packaged plug-in in its
 * plugins/, types console lines into it and reads its log.
 */
public class StandIn implements AutoCloseable {
    public final Path folder = Files.createTempDirectory("standin");
    public final int serverPort;
    public final int port;
    /**
     * Each request gets a client, and so a connection, of its own: the plug-in closes a connection
     * after most answers without saying so, and a pooled one could be taken as it closes.
     */
    public HttpClient.Builder client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
    public String base;
    /** What the current start has logged so far. */
    public final StringBuffer log = new StringBuffer();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private Process process;
    private Writer console;

    public StandIn() throws IOException {
        int p;
        do {
            try (ServerSocket socket = new ServerSocket(0)) {
                p = socket.getLocalPort();
            }
        } while (!free(p + 1));
        serverPort = p;
        port = p + 1;
        base = "http://localhost:" + port;
        Files.writeString(folder.resolve("server.properties"), "server-port=" + serverPort + "\nmotd=Test server\nmax-players=7\n");
        Files.createDirectories(folder.resolve("plugins"));
        Files.copy(Paths.get(System.getProperty("plugin.jar")), folder.resolve("plugins/janager.jar"));
    }

    private static boolean free(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Adds a second plug-in, SamplePlugin, as a jar of its own. */
    public void addSamplePlugin() throws IOException {
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("plugins/sample.jar")));
             InputStream plugin = getClass().getResourceAsStream("SamplePlugin.class")) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write("name: Sample\nversion: 2.0\nmain: com.pelvirex.janager.SamplePlugin\n".getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("com/pelvirex/janager/SamplePlugin.class"));
            plugin.transferTo(jar);
        }
    }

    /** Starts the server and waits until the web server listens. */
    public void start() throws IOException {
        log.setLength(0);
        lines.clear();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "-jar", System.getProperty("server.jar"))
                .directory(folder.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> out.lines().forEach(line -> {
            log.append(line).append('\n');
            lines.add(line);
        }));
        reader.setDaemon(true);
        reader.start();
        expect("Server is ready to listen requests on port " + port);
    }

    public void command(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    /** Reads the log on until a line holds the text, and returns that line. */
    public String expect(String text) {
        try {
            long end = System.currentTimeMillis() + 20000;
            for (String line; (line = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
                if (line.contains(text)) {
                    return line;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new AssertionError("No line with \"" + text + "\" in:\n" + log);
    }

    /** Types each line, and waits for the last one's answer. */
    public void commands(String answer, String... commandLines) throws IOException {
        for (String line : commandLines) {
            command(line);
        }
        expect(answer);
    }

    public void stop() throws Exception {
        command("stop");
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            throw new AssertionError("The server did not stop:\n" + log);
        }
    }

    public HttpResponse<String> post(String path, String body, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(10))
                .POST(body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            request.header("Cookie", "token=" + token);
        }
        return client.build().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Logs in, and returns the token cookie's value. */
    public String login(String username, String password) throws Exception {
        HttpResponse<String> response = post("/auth", "{\"data\":{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}}", null);
        String cookie = response.headers().firstValue("Set-Cookie").orElseThrow(() -> new AssertionError(response.body()));
        return cookie.substring("token=".length(), cookie.indexOf(';'));
    }

    /** Sends a raw GET, as a client that the HTTP library would not let through, and returns the whole answer. */
    public String rawGet(String path, String... headers) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost:" + port + "\r\n" + String.join("", headers) + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public String read(String file) throws IOException {
        return Files.readString(folder.resolve(file));
    }

    @Override
    public void close() {
        if (process != null) {
            process.destroyForcibly();
        }
    }
}
