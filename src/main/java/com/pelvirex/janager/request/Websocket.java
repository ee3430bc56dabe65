/*
 * Streams the server console to browser viewers over WebSocket and takes console commands back
 * from them. The constructor hooks an appender into the root log4j logger. The appender formats
 * each log event, keeps it in a bounded history and pushes it as a text frame to every connection
 * of type 0. An HTTP upgrade request goes through parse, which checks the token cookie with
 * AuthenticationManager, and then through handle, which checks protocol, origin and permission
 * before the handshake. After a successful handshake the stored history is sent and the connection
 * is registered under the channel's remote address. Later frames reach handleFrame, which looks
 * the connection up by that same address, so frames from a channel that never finished the
 * handshake are ignored.
 */
package com.pelvirex.janager.request;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvirex.janager.FileManager;
import com.pelvirex.janager.server.AuthenticationManager;
import com.pelvirex.janager.user.User;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.CookieDecoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.CharsetUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.bukkit.Bukkit;

public class Websocket {
    /**
     * Last log lines in arrival order, capped at MAX_HISTORY; it is also the lock for the date
     * format in the appender and for the copy taken in the handshake listener.
     */
    private LinkedList<String> history = new LinkedList<>();
    /**
     * Live viewers keyed by remote address string; concurrent because the appender iterates it on
     * logging threads while Netty threads add and remove entries.
     */
    private Map<String, WSConnection> connections = new ConcurrentHashMap<>();
    private Gson gson = new Gson();

    public Websocket() {
        Logger logger = (Logger) LogManager.getRootLogger();
        // Registered under the name JanagerConsole, which ServerManager.stop uses to find and
        // remove it; with a null filter and layout, every event reaches append and the text is
        // built by hand below.
        AbstractAppender appender = new AbstractAppender("JanagerConsole", null, null) {
            // The pattern opens the bracket that the level name and "]: " close, giving lines such
            // as "[14:03:07 INFO]: Done".
            SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss ");
            @Override
            public void append(LogEvent logEvent) {
                String text;
                Date date = new Date(logEvent.getMillis());
                // Threads log at once, so the shared format and the history are used under its lock.
                synchronized (history) {
                    // ANSI colour codes are stripped from the console line
                    text = sdf.format(date) + logEvent.getLevel().name() + "]: " + logEvent.getMessage().getFormattedMessage().replaceAll("\\x1b\\[[0-9;]*m", "");
                    // Lines are added only here, one at a time, so while the cap stays fixed the
                    // size reaches it exactly; with a cap of 3 and three lines held, the oldest is
                    // dropped before the fourth is added.
                    if (history.size() == FileManager.getInstance().MAX_HISTORY) {
                        history.removeFirst();
                    }
                    history.addLast(text);
                }
                try {
                    // An entry holds its key and connection together, so a viewer that leaves
                    // during the loop is never looked up by a key that is already gone.
                    for (Map.Entry<String, WSConnection> entry : connections.entrySet()) {
                        String key = entry.getKey();
                        WSConnection c = entry.getValue();
                        // Only type 0 connections receive log lines, and handle registers every
                        // connection with type 0.
                        if (c.type == 0) {
                            c.ctx.channel().writeAndFlush(new TextWebSocketFrame(text)).addListener(future -> {
                                if (future.isDone()) {
                                    // The write completes later, on the channel's own thread, so the
                                    // failed connection is removed by its key.
                                    if (future.cause() != null || future.isCancelled()) {
                                        connections.remove(key);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Send errors are caught and reported here so they do not propagate back into
                    // the code that logged the event.
                    com.pelvirex.janager.LogManager.getInstance().exception("[Websocket]", "An error occurs when trying to send a frame", e);
                }
            }
        };
        // log4j only passes events to a started appender, so it is started before it is added to
        // the logger.
        appender.start();
        logger.addAppender(appender);
    }

    /**
     * Every rejection answers 403 with a JSON body and closes the channel through send; code 1
     * means there is no usable cookie, otherwise the code comes from AuthResult, where 2 means an
     * expired token.
     */
    public void parse(ChannelHandlerContext ctx, FullHttpRequest request) {
        JsonObject jsonObj = new JsonObject();
        String cookieHeader = request.headers().get("Cookie");
        if (cookieHeader == null || cookieHeader.isEmpty()) {
            jsonObj.addProperty("code", 1);
            jsonObj.addProperty("error", "Authentication failed");
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObj.toString()));
            return;
        }
        // If several cookies are named token, the first one found is used.
        Set<Cookie> cookies = CookieDecoder.decode(request.headers().get("Cookie"));
        Cookie cookie = cookies.stream().filter(c -> c.getName().equals("token")).findFirst().orElse(null);
        if (cookie == null) {
            jsonObj.addProperty("code", 1);
            jsonObj.addProperty("error", "Authentication failed");
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObj.toString()));
            return;
        }
        AuthenticationManager.AuthResult authResult = AuthenticationManager.getInstance().authoriseToken(cookie.getValue());
        if (authResult.code != 0) {
            jsonObj.addProperty("code", authResult.code);
            jsonObj.addProperty("error", "Authentication failed");
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObj.toString()));
            return;
        }
        handle(ctx, authResult.user, request);
    }

    /**
     * CRLF is appended and Content-Length is set to the encoded byte count, so "No permission" is
     * sent as 15 bytes.
     */
    protected FullHttpResponse generateResponse(HttpResponseStatus status, String message) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(message + "\r\n", CharsetUtil.UTF_8));
        response.headers().set("Content-Length", response.content().readableBytes());
        return response;
    }

    /**
     * The channel is closed once the response has been written, so every error reply ends the
     * connection.
     */
    protected void send(ChannelHandlerContext ctx, FullHttpResponse response) {
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Checks run in the order protocol, origin, permission; the first one that fails answers 403
     * with a plain text body.
     */
    private void handle(ChannelHandlerContext ctx, final User user, FullHttpRequest request) {
        String protocol = request.headers().get("Sec-WebSocket-Protocol");
        // Only the presence of the header is checked here; the handshaker below offers just the
        // console subprotocol.
        if (StringUtils.isEmpty(protocol)) {
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, "Invalid protocol"));
            return;
        }
        if (!isAllowedOrigin(request)) {
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, "Invalid origin"));
            return;
        }
        if (!user.hasPermission("console.view")) {
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, "No permission"));
            return;
        }
        String url = (FileManager.getInstance().SSL_ENABLE ? "wss://" : "ws://") + request.headers().get("Host") + "/websocket";
        // false disables WebSocket extensions.
        WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(url, "console", false);
        WebSocketServerHandshaker handshaker = wsFactory.newHandshaker(request);
        // A null handshaker means the client asked for a WebSocket version Netty does not support,
        // so it gets Netty's version-mismatch response.
        if (handshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
        } else {
            // Registration waits for a successful handshake, and the history is written before the
            // connection joins the map; a failed handshake adds nothing to connections.
            handshaker.handshake(ctx.channel(), request).addListener(future -> {
                if (future.isSuccess()) {
                    JsonObject json = new JsonObject();
                    synchronized (history) {
                        json.add("logs", gson.toJsonTree(history));
                    }
                    ctx.writeAndFlush(new TextWebSocketFrame(json.toString()));
                    WSConnection connection = new WSConnection();
                    connection.type = 0;
                    connection.ctx = ctx;
                    connection.handshaker = handshaker;
                    connection.user = user;
                    // The key is the remote address string, which handleFrame and the appender's
                    // removal also use; a second channel with the identical address and port would
                    // replace this entry.
                    connections.put(ctx.channel().remoteAddress().toString(), connection);
                }
            });
        }
    }

    public void handleFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
        WSConnection connection = connections.get(ctx.channel().remoteAddress().toString());
        // Frames from channels that are not registered, or that were already removed, are dropped.
        if (connection == null) return;
        if (frame instanceof PingWebSocketFrame) {
            // retain adds a reference so the pong can reuse the ping's payload buffer; write
            // without flush leaves the pong queued until the channel next flushes.
            ctx.channel().write(new PongWebSocketFrame(frame.content().retain()));
            return;
        }
        if (frame instanceof CloseWebSocketFrame) {
            // retain is needed because close sends this same frame back to the client.
            connection.handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
            connections.remove(ctx.channel().remoteAddress().toString());
            return;
        }
        if (connection.type == 0) {
            // Non-text frames are ignored, and so is text from users without console.send, with no
            // reply either way.
            if (!(frame instanceof TextWebSocketFrame)) return;
            if (!connection.user.hasPermission("console.send")) return;
            String text = ((TextWebSocketFrame) frame).text();
            // Frames arrive on a network thread; the command runs on the server's main thread.
            Bukkit.getScheduler().runTaskLater(Bukkit.getPluginManager().getPlugin("Janager"), () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), text), 0L);
        }
    }

    private static boolean isAllowedOrigin(FullHttpRequest request) {
        String origin = request.headers().get("Origin");
        if (origin == null) return true;
        FileManager fm = FileManager.getInstance();
        if (fm.CORS_ENABLE && ("*".equals(fm.CORS_ORIGIN) || origin.equalsIgnoreCase(fm.CORS_ORIGIN))) return true;
        String host = request.headers().get("Host");
        if (host == null) return false;
        try {
            // A malformed Origin is refused instead of throwing.
            String authority = new URI(origin).getRawAuthority();
            return authority != null && authority.equalsIgnoreCase(host);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private void sendHistory(ChannelHandlerContext ctx) {

    }

    /**
     * Per-viewer state: the context used for writing, the handshaker used for closing, the user
     * used for permission checks, and a type whose value 0 selects console behaviour.
     */
    private class WSConnection {
        public int type;
        public ChannelHandlerContext ctx;
        public WebSocketServerHandshaker handshaker;
        public User user;
    }
}
