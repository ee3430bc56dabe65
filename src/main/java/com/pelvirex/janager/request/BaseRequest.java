/*
 * Shared request pipeline: parse turns a full HTTP request into a call to the subclass's handle,
 * and the helpers build and write JSON responses. parse first reads the body and, if requireBody
 * is set, extracts the "data" object; then, if requireAuth is set, it finds the "token" cookie and
 * asks AuthenticationManager for the user. The two flags are plain fields that subclasses change
 * in their constructors. Each early rejection is answered with keepAlive false, so send closes the
 * connection.
 */
package com.pelvirex.janager.request;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.pelvirex.janager.server.AuthenticationManager;
import com.pelvirex.janager.user.User;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.CookieDecoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseRequest {

    /**
     * Shared with subclasses, which use it to turn collections into JSON trees.
     */
    protected Gson gson = new Gson();
    protected boolean requireAuth = true;
    protected boolean requireBody = true;

    public void parse(ChannelHandlerContext ctx, FullHttpRequest request) {
        ByteBuf buffer = request.content();
        String body = buffer.toString(CharsetUtil.UTF_8);
        // The text is copied out first, then the content buffer's reference is released; nothing
        // after this reads request.content().
        buffer.release();

        // Taken from the request's Connection header; error paths below ignore it and close, while
        // handle may keep the connection open.
        boolean keepAlive = isKeepAlive(request);

        JsonObject jsonObject = null;
        if (requireBody) {
            if (StringUtils.isEmpty(body)) {
                send(ctx, generateResponse(HttpResponseStatus.BAD_REQUEST, "{\"error\":\"Invalid request\"}", false));

                return;
            }

            try {
                // Only the "data" member of the top-level object reaches handle. If that member is
                // absent, json is null; a body that is no object, or whose "data" is no object, is
                // malformed.
                jsonObject = gson.fromJson(body, JsonObject.class).getAsJsonObject("data");
            } catch (JsonSyntaxException | NullPointerException | ClassCastException e) {
                send(ctx, generateResponse(HttpResponseStatus.BAD_REQUEST, "{\"error\":\"Malformed JSON\"}", false));

                return;
            }
        }

        if (!requireAuth) {
            handle(ctx, jsonObject, null, keepAlive);

            return;
        }

        // require auth
        JsonObject jsonObj = new JsonObject();
        String cookieHeader = request.headers().get("Cookie");
        // Error code 1 marks a missing cookie header or a missing token cookie; any other nonzero
        // code comes from authoriseToken and is passed through.
        if (cookieHeader == null || cookieHeader.isEmpty()) { // cookie not found
            jsonObj.addProperty("code", 1);
            jsonObj.addProperty("error", "Authentication failed");
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObj.toString(), false));

            return;
        }

        Set<Cookie> cookies = CookieDecoder.decode(request.headers().get("Cookie"));
        // If several cookies are named "token", the first one the stream over the decoded set
        // yields is used.
        Cookie cookie = cookies.stream().filter(c -> c.getName().equals("token")).findFirst().orElse(null);

        if (cookie == null) { // cookie not found
            jsonObj.addProperty("code", 1);
            jsonObj.addProperty("error", "Authentication failed");
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObj.toString(), false));

            return;
        }

        AuthenticationManager.AuthResult authResult = AuthenticationManager.getInstance().authoriseToken(cookie.getValue());

        // Only code 0 means the token was accepted, and authResult.user is read only on that path.
        if (authResult.code != 0) { // auth failed
            jsonObj.addProperty("code", authResult.code);
            jsonObj.addProperty("error", "Authentication failed");
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObj.toString(), false));

            return;
        }

        handle(ctx, jsonObject, authResult.user, keepAlive);
    }

    /**
     * Handle the request.
     *
     * @param json the "data" object of the body; null if !requireBody
     * @param user user of request; null if !requireAuth
     */
    protected abstract void handle(ChannelHandlerContext ctx, JsonObject json, User user, boolean keepAlive);

    /**
     * The body is the message plus "\r\n", and Content-Length is its UTF-8 byte count; for example
     * "{}" gives 4. An empty message still sends the two line-ending bytes.
     */
    protected FullHttpResponse generateResponse(HttpResponseStatus status, String message, boolean keepAlive) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(message + "\r\n", CharsetUtil.UTF_8));

        response.headers().set("Content-Length", response.content().readableBytes());
        // Without keep-alive no Connection header is set, which send reads as the signal to close.
        if (keepAlive) {
            response.headers().set("Connection", "keep-alive");
        }

        return response;
    }

    protected void send(ChannelHandlerContext ctx, FullHttpResponse response) {
        ChannelFuture future = ctx.writeAndFlush(response);
        // The close listener runs after the write completes, so the client still receives the full
        // response before the channel closes.
        if (!isKeepAlive(response)) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * A case-sensitive substring test on the Connection header: "keep-alive" or "Upgrade,
     * keep-alive" matches, while an absent header or "Keep-Alive" does not.
     */
    protected boolean isKeepAlive(FullHttpMessage message) {
        return message.headers().contains("Connection") &&
                message.headers().get("Connection").contains("keep-alive");
    }

}
