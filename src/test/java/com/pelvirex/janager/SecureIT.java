/*
 * Runs the server with HTTPS and CORS switched on, using a new RSA key pair made by the JDK's
 * keytool and placed in config.yml as a Base64 PKCS12 store. The same store is the client's trust
 * store, so the self-signed certificate is accepted for localhost. All of this must happen before
 * server.start: the plug-in reads config.yml as it loads, and later requests take the client
 * builder and base URL set here.
 */
package com.pelvirex.janager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTPS with a PKCS12 store from config.yml, and CORS for one origin.
 */
public class SecureIT {
    private static StandIn server;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandIn();
        Path store = server.folder.resolve("store.p12");
        // The HTTP client checks the host name against the certificate, so the SAN entry for
        // localhost is needed; the store type matches what the pkcs12 setting holds.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "janager", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "storepass").inheritIO().start();
        // A nonzero exit from keytool fails setup before any config is written.
        assertEquals(0, keytool.waitFor());

        Files.createDirectories(server.folder.resolve("plugins/Janager"));
        // The whole store is Base64-encoded on one line, pass is its password, and CORS allows a
        // single origin.
        Files.writeString(server.folder.resolve("plugins/Janager/config.yml"), "ssl:\n  enable: true\n  pass: storepass\n  pkcs12: "
                + Base64.getEncoder().encodeToString(Files.readAllBytes(store)) + "\ncors:\n  enable: true\n  origin: http://localhost:3000\n");

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            trusted.load(in, "storepass".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // Every client that StandIn builds later gets this context, and base points the helpers at
        // https on the web port.
        server.client.sslContext(context);
        server.base = "https://localhost:" + server.port;

        server.start();
        server.commands("User \"bob\" is added!", "-useradd bob secret");
    }

    @AfterClass
    public static void close() {
        server.close();
    }

    @Test
    public void everyHttpsConnectionWorksAndTheCookieIsSecure() throws Exception {
        HttpResponse<String> login = server.post("/auth", "{\"data\":{\"username\":\"bob\",\"password\":\"secret\"}}", null);
        assertEquals(200, login.statusCode());
        // Over HTTPS, the token cookie ends with the Secure attribute.
        assertTrue(login.headers().firstValue("Set-Cookie").get().endsWith("; Secure"));
        // Each answer closes its connection, so each request here is a new TLS connection.
        String token = server.login("bob", "secret");
        assertEquals(200, server.post("/permission", null, token).statusCode());
    }

    @Test
    public void aPreflightFromTheOriginIsAllowedWithCredentials() throws Exception {
        // A browser-style preflight: OPTIONS with Origin and the requested method, and no cookie.
        HttpResponse<String> response = server.client.build().send(HttpRequest.newBuilder(URI.create(server.base + "/auth"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "http://localhost:3000")
                .header("Access-Control-Request-Method", "POST")
                .build(), HttpResponse.BodyHandlers.ofString());
        // The allowed origin is echoed exactly rather than as *, which is what lets credentials be
        // allowed with it.
        assertEquals("http://localhost:3000", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("true", response.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
    }
}
