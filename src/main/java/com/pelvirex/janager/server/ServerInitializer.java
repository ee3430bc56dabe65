/*
 * Builds the Netty pipeline for each accepted connection: optional TLS, HTTP decoding, aggregation
 * into one full request, chunked writes, optional CORS, and finally the shared RequestHandler. The
 * constructor prepares the shared pieces once from FileManager settings. It builds a TLS context
 * from a base64-encoded PKCS12 store and, when CORS is on, a config for the single configured
 * origin with credentials allowed. initChannel then reads the same flags again for each connection
 * to decide which handlers to add.
 */
package com.pelvirex.janager.server;

import com.pelvirex.janager.FileManager;
import com.pelvirex.janager.LogManager;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.cors.CorsConfig;
import io.netty.handler.codec.http.cors.CorsHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class ServerInitializer extends ChannelInitializer<SocketChannel> {
    private SSLContext sslContext;
    private RequestHandler handler;
    private CorsConfig corsConfig;

    public ServerInitializer() {
        if (FileManager.getInstance().SSL_ENABLE) {
            try {
                sslContext = SSLContext.getInstance("TLS");
                KeyStore ks = KeyStore.getInstance("PKCS12");
                // The MIME decoder tolerates line breaks in the stored base64, and the same
                // password unlocks both the store and the keys inside it.
                ks.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(FileManager.getInstance().SSL)), FileManager.getInstance().SSL_PASS.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, FileManager.getInstance().SSL_PASS.toCharArray());
                // No trust managers are supplied, and the engine below does not ask clients for
                // certificates.
                sslContext.init(kmf.getKeyManagers(), null, null);
            } catch (Exception e) {
            	LogManager.getInstance().exception("ServerInitializer", "Unable to enable SSL", e);
                // On failure the constructor returns here, before the CORS setup and the handler
                // creation.
                return;
            }
        } else {
        	LogManager.getInstance().warn("ServerInitializer", "Connections to Janager are not secure");
        }
        if (FileManager.getInstance().CORS_ENABLE) {
            corsConfig = CorsConfig.withOrigin(FileManager.getInstance().CORS_ORIGIN)
                    .allowCredentials()
                    .build();
            LogManager.getInstance().warn("ServerInitializer", "CORS is enabled");
        }
        handler = new RequestHandler();
    }

    @Override
    protected void initChannel(SocketChannel sc) {
        ChannelPipeline pipeline = sc.pipeline();
        // SslHandler must come first so every later handler sees decrypted bytes.
        // Each connection gets an engine of its own from the shared context.
        if (FileManager.getInstance().SSL_ENABLE) {
            SSLEngine sslEngine = sslContext.createSSLEngine();
            sslEngine.setUseClientMode(false);
            pipeline.addLast(
                    new SslHandler(sslEngine)
            );
        }
        pipeline.addLast(new HttpServerCodec());
        // Handlers after the aggregator receive whole FullHttpRequest objects, which
        // Websocket.parse expects; Netty answers requests with bodies over 65536 bytes with 413.
        pipeline.addLast(new HttpObjectAggregator(65536));
        pipeline.addLast(new ChunkedWriteHandler());
        if (FileManager.getInstance().CORS_ENABLE) {
            // CorsHandler sits before the request handler so it can answer preflight requests
            // before they reach it.
            pipeline.addLast(new CorsHandler(corsConfig));
        }
        // The same handler instance is added to every channel, so Netty requires it to be
        // sharable.
        pipeline.addLast(handler);
    }
}
