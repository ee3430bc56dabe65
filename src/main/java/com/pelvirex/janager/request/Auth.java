/*
 * Checks a username and password from the request's "data" object and, on success, answers with a
 * session token in a cookie. Because requireAuth is false, BaseRequest.parse calls handle without
 * a token check and passes a null user, which handle replaces with the looked-up account. Each
 * failure answers 403 with keepAlive false, so send closes the connection after writing.
 */
package com.pelvirex.janager.request;

import com.google.gson.JsonObject;
import com.pelvirex.janager.FileManager;
import com.pelvirex.janager.server.AuthenticationManager;
import com.pelvirex.janager.user.User;
import com.pelvirex.janager.user.UserManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultCookie;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.ServerCookieEncoder;

import org.apache.commons.lang3.StringUtils;

public class Auth extends BaseRequest {

    /**
     * Turning off requireAuth makes parse skip the token cookie check; requireBody stays true, so
     * the body must still carry a "data" object.
     */
    public Auth() {
        requireAuth = false;
    }

    @Override
    public void handle(ChannelHandlerContext ctx, JsonObject json, User user, boolean keepAlive) {
        JsonObject jsonObject = new JsonObject();
        String username = json.get("username").getAsString();
        String password = json.get("password").getAsString();

        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            jsonObject.addProperty("error", "Bad request");
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

            return;
        }

        // An unknown user and a wrong password produce the same error text, so the response does
        // not tell which check failed.
        user = UserManager.getInstance().getUser(username);
        if (user == null) {
            jsonObject.addProperty("error", "Authentication failed");
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

            return;
        }

        if (!UserManager.getInstance().checkPassword(user, password)) {
            jsonObject.addProperty("error", "Authentication failed");
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

            return;
        }

        jsonObject.addProperty("message", "Authentication successful");
        FullHttpResponse response = generateResponse(HttpResponseStatus.OK, jsonObject.toString(), keepAlive);

        // The token issued by AuthenticationManager for this user is what parse later reads back
        // from the "token" cookie on requests that need auth.
        DefaultCookie cookie = new DefaultCookie("token", AuthenticationManager.getInstance().newToken(user));
        cookie.setMaxAge(3600L); // 1 hour
        cookie.setPath("/");
        if(FileManager.getInstance().SSL_ENABLE) {
            cookie.setSecure(true);
        }

        response.headers().add("Set-Cookie", ServerCookieEncoder.encode(cookie));
        send(ctx, response);
    }

}
