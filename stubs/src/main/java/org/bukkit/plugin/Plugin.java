/*
 * Stand-in for the Bukkit API's plug-in.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Bukkit's Plugin also declares onEnable, onDisable and more, but this stub declares only these.
 */
public interface Plugin
{
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    FileConfiguration getConfig();

    void saveConfig();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();
}
