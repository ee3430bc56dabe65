/*
 * Checks that the uptime reported by the Information request keeps whole days. It points the
 * Bukkit stub at an empty temporary folder, loads the group and user managers from files there,
 * backdates the start time, and reads the uptime from the JSON body that the handler writes to an
 * embedded channel.
 */
package com.pelvirex.janager.request;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.pelvirex.janager.Bootstrap;
import com.pelvirex.janager.user.GroupManager;
import com.pelvirex.janager.user.User;
import com.pelvirex.janager.user.UserManager;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.Test;

public class InformationTest {
    @Test
    public void uptimeKeepsItsDays() throws Exception {
        File folder = Files.createTempDirectory("information").toFile();
        Bukkit.setServer(new Server(folder));
        GroupManager.getInstance().load(new File(folder, "groups.yml"));
        UserManager.getInstance().load(new File(folder, "users.yml"));
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        // 2 * 86400 + 3725 seconds is 2 days, 1 h, 2 min and 5 s, so the expected text is 2d
        // 01:02:05.
        Bootstrap.TIME = Instant.now().getEpochSecond() - (2 * 86400 + 3725);
        new Information().handle(channel.pipeline().firstContext(), null, new User("bob", "", new ArrayList<>()), false);
        String body = ((FullHttpResponse) channel.readOutbound()).content().toString(CharsetUtil.UTF_8);
        String uptime = new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("janager").get("uptime").getAsString();
        // 06 is also accepted, because a second may pass between backdating the time and handling
        // the request.
        assertTrue(uptime, uptime.matches("2d 01:02:0[56]"));
    }
}
