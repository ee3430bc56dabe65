/*
 * Stand-in for the Bukkit API's static entry point: each getter asks the stand-in Server, which
 * reads server.properties, bukkit.yml and the server folder's JSON lists. The stand-in runs no
 * game, so it has no players online and no worlds loaded.
 */
package org.bukkit;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit
{
    private static Server server;

    private Bukkit()
    {
    }

    /**
     * Bukkit's own setServer throws once a server is set, but this stub lets any later call
     * replace it.
     */
    public static void setServer(Server server)
    {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler()
    {
        return server.getScheduler();
    }

    public static PluginManager getPluginManager()
    {
        return server.getPluginManager();
    }

    public static ServicesManager getServicesManager()
    {
        return server.getServicesManager();
    }

    public static CommandSender getConsoleSender()
    {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine)
    {
        return server.dispatchCommand(sender, commandLine);
    }

    /**
     * This is a fixed name, where Bukkit returns the running implementation's name, and getVersion
     * and getBukkitVersion below are fixed too.
     */
    public static String getName()
    {
        return "Bukkit stand-in";
    }

    public static String getVersion()
    {
        return "stand-in 1.0";
    }

    public static String getBukkitVersion()
    {
        return "1.0-standin";
    }

    public static int getPort()
    {
        return server.getPort();
    }

    public static String getServerId()
    {
        return server.property("server-id", "unnamed");
    }

    public static String getMotd()
    {
        return server.property("motd", "A Minecraft Server");
    }

    public static int getMaxPlayers()
    {
        return server.intProperty("max-players", 20);
    }

    /**
     * This is always empty, where Bukkit returns the players online, and getWorlds below is
     * likewise empty, where Bukkit gives the loaded worlds.
     */
    public static Collection<?> getOnlinePlayers()
    {
        return Collections.emptyList();
    }

    public static List<?> getWorlds()
    {
        return Collections.emptyList();
    }

    /**
     * This gives the raw entries parsed from ops.json, where Bukkit returns a set of
     * OfflinePlayer, and the ban and whitelist getters below do the same.
     */
    public static List<?> getOperators()
    {
        return server.jsonList("ops.json");
    }

    public static List<?> getBannedPlayers()
    {
        return server.jsonList("banned-players.json");
    }

    public static List<?> getIPBans()
    {
        return server.jsonList("banned-ips.json");
    }

    public static List<?> getWhitelistedPlayers()
    {
        return server.jsonList("whitelist.json");
    }

    public static boolean hasWhitelist()
    {
        return server.booleanProperty("white-list", false);
    }

    public static boolean getAllowNether()
    {
        return server.booleanProperty("allow-nether", true);
    }

    public static boolean getAllowEnd()
    {
        return server.setting("settings.allow-end", true);
    }

    public static boolean getAllowFlight()
    {
        return server.booleanProperty("allow-flight", false);
    }

    public static int getAmbientSpawnLimit()
    {
        return server.setting("spawn-limits.ambient", 15);
    }

    public static int getAnimalSpawnLimit()
    {
        return server.setting("spawn-limits.animals", 10);
    }

    public static int getWaterAnimalSpawnLimit()
    {
        return server.setting("spawn-limits.water-animals", 5);
    }

    public static int getMonsterSpawnLimit()
    {
        return server.setting("spawn-limits.monsters", 70);
    }

    public static int getTicksPerAnimalSpawns()
    {
        return server.setting("ticks-per.animal-spawns", 400);
    }

    public static int getTicksPerMonsterSpawns()
    {
        return server.setting("ticks-per.monster-spawns", 1);
    }

    public static int getConnectionThrottle()
    {
        return server.setting("settings.connection-throttle", 4000);
    }

    public static GameMode getDefaultGameMode()
    {
        return GameMode.valueOf(server.property("gamemode", "survival").trim().toUpperCase());
    }

    public static boolean getGenerateStructures()
    {
        return server.booleanProperty("generate-structures", true);
    }

    public static int getIdleTimeout()
    {
        return server.intProperty("player-idle-timeout", 0);
    }

    public static boolean getOnlineMode()
    {
        return server.booleanProperty("online-mode", true);
    }

    public static int getSpawnRadius()
    {
        return server.intProperty("spawn-protection", 16);
    }

    public static String getWorldType()
    {
        return server.property("level-type", "DEFAULT").trim().toUpperCase();
    }

    public static int getViewDistance()
    {
        return server.intProperty("view-distance", 10);
    }

    public static boolean isHardcore()
    {
        return server.booleanProperty("hardcore", false);
    }
}
