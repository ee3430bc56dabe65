/*
 * Builds a JSON status report about the game server, this plugin and the host JVM for an
 * authenticated user. The constructor reads and Base64-encodes the server icon once; handle then
 * assembles sections sent to everyone and optional sections gated by the user's permissions. No
 * request body is read, since requireBody is false, but requireAuth keeps its default, so parse
 * only calls handle with a verified user.
 */
package com.pelvirex.janager.request;

import com.google.gson.JsonObject;
import com.pelvirex.janager.Bootstrap;
import com.pelvirex.janager.FileManager;
import com.pelvirex.janager.user.GroupManager;
import com.pelvirex.janager.user.User;
import com.pelvirex.janager.user.UserManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.File;
import java.time.Instant;
import java.time.LocalTime;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;

public class Information extends BaseRequest {

    /**
     * Base64 text of the icon file, or null when reading failed; it is read once, so a later
     * change to the file is not seen by this instance.
     */
    private String base64img;

    public Information() {
        requireBody = false;

        try {
            // The icon is looked for as server-icon.png in the directory three levels above the
            // web files directory. Any exception, including a missing file, leaves base64img null.
            base64img = Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(new File(FileManager.getInstance().getWebFiles().getParentFile().getParentFile().getParentFile(), "server-icon.png")));
        } catch (Exception e) {
            // the icon is optional
        }
    }

    @Override
    protected void handle(ChannelHandlerContext ctx, JsonObject json, User user, boolean keepAlive) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("serverType", 0);
        // When the icon could not be read the serverIcon key is left out rather than sent as null.
        if (base64img != null) {
            jsonObject.addProperty("serverIcon", base64img);
        }

        JsonObject janager = new JsonObject();
        janager.addProperty("version", Bootstrap.VERSION_NAME);
        janager.addProperty("versionNumber", Bootstrap.VERSION);
        // Counts of users and groups known to the managers at the moment of the request.
        janager.addProperty("usersNumber", UserManager.getInstance().getUsers().size());
        janager.addProperty("groupsNumber", GroupManager.getInstance().getGroups().size());
        // Bootstrap.TIME is used as epoch seconds. Whole days come first, then the rest is added to
        // midnight and printed as a time of day. For example, 3725 s gives "01:02:05", 3600 s gives
        // "01:00" because zero seconds are dropped, and 90000 s gives "1d 01:00".
        long uptime = Instant.now().getEpochSecond() - Bootstrap.TIME;
        janager.addProperty("uptime", (uptime >= 86400 ? uptime / 86400 + "d " : "") + LocalTime.MIN.plusSeconds(uptime));
        jsonObject.add("janager", janager);

        JsonObject basicInfo = new JsonObject();
        // basicInfo is always sent; each section below is added only when the user holds the
        // matching permission, and a section the user may not see is simply missing from the
        // response.
        basicInfo.addProperty("onlinePlayers", Bukkit.getOnlinePlayers().size());
        basicInfo.addProperty("maxPlayers", Bukkit.getMaxPlayers());
        basicInfo.addProperty("motd", Bukkit.getMotd());
        basicInfo.addProperty("name", Bukkit.getName());
        basicInfo.addProperty("port", Bukkit.getPort());
        jsonObject.add("basicInfo", basicInfo);

        // user is never null here because requireAuth is true for this handler, so parse only
        // reaches handle after the token check.
        if (user.hasPermission("info.more")) {
            JsonObject moreInfo = new JsonObject();
            moreInfo.addProperty("serverVersion", Bukkit.getVersion());
            moreInfo.addProperty("apiVersion", Bukkit.getBukkitVersion());
            moreInfo.addProperty("serverID", Bukkit.getServerId());
            // These are counts of the collections Bukkit returns, not the collections themselves.
            moreInfo.addProperty("bannedPlayers", Bukkit.getBannedPlayers().size());
            moreInfo.addProperty("bannedIPs", Bukkit.getIPBans().size());
            moreInfo.addProperty("operators", Bukkit.getOperators().size());
            moreInfo.addProperty("whitelisted", Bukkit.hasWhitelist());
            moreInfo.addProperty("whitePlayers", Bukkit.getWhitelistedPlayers().size());
            moreInfo.addProperty("loadedWorlds", Bukkit.getWorlds().size());
            moreInfo.addProperty("activeTasks", Bukkit.getScheduler().getActiveWorkers().size());
            moreInfo.addProperty("pendingTasks", Bukkit.getScheduler().getPendingTasks().size());
            moreInfo.addProperty("totalPlugins", Bukkit.getPluginManager().getPlugins().length);
            moreInfo.addProperty("totalServices", Bukkit.getServicesManager().getKnownServices().size());
            jsonObject.add("moreInfo", moreInfo);
        }

        // Values come from JVM system properties, and a property the JVM does not set comes back
        // as null. The three memory figures are the Runtime values in bytes.
        if (user.hasPermission("info.system")) {
            JsonObject systemInfo = new JsonObject();
            systemInfo.addProperty("osName", System.getProperty("os.name"));
            systemInfo.addProperty("osVersion", System.getProperty("os.version"));
            systemInfo.addProperty("osArch", System.getProperty("os.arch"));
            systemInfo.addProperty("javaVendor", System.getProperty("java.vendor"));
            systemInfo.addProperty("javaVersion", System.getProperty("java.version"));
            systemInfo.addProperty("javaArch", System.getProperty("sun.arch.data.model"));
            systemInfo.addProperty("memoryAlloc", Runtime.getRuntime().totalMemory());
            systemInfo.addProperty("memoryMax", Runtime.getRuntime().maxMemory());
            systemInfo.addProperty("memoryFree", Runtime.getRuntime().freeMemory());
            jsonObject.add("systemInfo", systemInfo);
        }

        // Server settings read from Bukkit; defaultGamemode is sent as its enum constant name.
        if (user.hasPermission("info.props")) {
            JsonObject propsInfo = new JsonObject();
            propsInfo.addProperty("allowNether", Bukkit.getAllowNether());
            propsInfo.addProperty("allowEnd", Bukkit.getAllowEnd());
            propsInfo.addProperty("allowFlight", Bukkit.getAllowFlight());
            propsInfo.addProperty("ambientSpawn", Bukkit.getAmbientSpawnLimit());
            propsInfo.addProperty("animalSpawn", Bukkit.getAnimalSpawnLimit());
            propsInfo.addProperty("waterSpawn", Bukkit.getWaterAnimalSpawnLimit());
            propsInfo.addProperty("monsterSpawn", Bukkit.getMonsterSpawnLimit());
            propsInfo.addProperty("ticksAnimalSpawn", Bukkit.getTicksPerAnimalSpawns());
            propsInfo.addProperty("ticksMonsterSpawn", Bukkit.getTicksPerMonsterSpawns());
            propsInfo.addProperty("connectionThro", Bukkit.getConnectionThrottle());
            propsInfo.addProperty("defaultGamemode", Bukkit.getDefaultGameMode().name());
            propsInfo.addProperty("generateStructures", Bukkit.getGenerateStructures());
            propsInfo.addProperty("idleTimeout", Bukkit.getIdleTimeout());
            propsInfo.addProperty("onlineMode", Bukkit.getOnlineMode());
            propsInfo.addProperty("spawnRadius", Bukkit.getSpawnRadius());
            propsInfo.addProperty("worldType", Bukkit.getWorldType());
            propsInfo.addProperty("viewDistance", Bukkit.getViewDistance());
            propsInfo.addProperty("whitelist", Bukkit.hasWhitelist());
            propsInfo.addProperty("hardcore", Bukkit.isHardcore());
            jsonObject.add("propsInfo", propsInfo);
        }

        // The whole report goes out in one response that honours the request's keep-alive choice.
        send(ctx, generateResponse(HttpResponseStatus.OK, jsonObject.toString(), keepAlive));
    }

}
