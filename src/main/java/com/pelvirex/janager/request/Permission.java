/*
 * Answers an authenticated user with the list of their permissions, always led by "info.basic", as
 * a JSON array under "permissions".
 */
package com.pelvirex.janager.request;

import com.google.gson.JsonObject;
import com.pelvirex.janager.user.User;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.ArrayList;
import java.util.List;

public class Permission extends BaseRequest {

    public Permission() {
        requireBody = false;
    }

    @Override
    protected void handle(ChannelHandlerContext ctx, JsonObject json, User user, boolean keepAlive) {
        JsonObject jsonObject = new JsonObject();
        List<String> list = new ArrayList<>();
        // The list is not de-duplicated, so a user who also holds "info.basic" sees it twice.
        list.add("info.basic");
        list.addAll(user.getPermissions());

        jsonObject.add("permissions", gson.toJsonTree(list));
        send(ctx, generateResponse(HttpResponseStatus.OK, jsonObject.toString(), keepAlive));
    }

}
