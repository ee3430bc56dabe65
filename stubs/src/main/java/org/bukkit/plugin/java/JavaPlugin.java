/*
 * Stand-in for the Bukkit API's Java plug-in: its data folder is plugins/<name>/, its config is
 * config.yml there, and its logger prefixes its name.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin
{
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * Called once by the stand-in's loader, before the plug-in is enabled.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder)
    {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
    }

    public void onEnable()
    {
    }

    public void onDisable()
    {
    }

    /**
     * Runs onEnable or onDisable where the state changes.
     */
    public final void setEnabled(boolean enabled)
    {
        if (this.enabled == enabled)
            return;
        this.enabled = enabled;
        getLogger().info((enabled ? "Enabling " : "Disabling ") + getName() + " v" + description.getVersion());
        if (enabled)
            onEnable();
        else
            onDisable();
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public String getName()
    {
        return description.getName();
    }

    @Override
    public PluginDescriptionFile getDescription()
    {
        return description;
    }

    @Override
    public File getDataFolder()
    {
        return dataFolder;
    }

    @Override
    public Server getServer()
    {
        return server;
    }

    @Override
    public Logger getLogger()
    {
        // This gives a plain logger named after the plug-in, unlike Bukkit's, which puts the
        // plug-in's name in brackets before each message.
        return Logger.getLogger(getName());
    }

    @Override
    public FileConfiguration getConfig()
    {
        // This loads config.yml with no defaults, whereas Bukkit also sets the jar's own
        // config.yml as the defaults.
        if (config == null)
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    @Override
    public void saveConfig()
    {
        try
        {
            getConfig().save(new File(dataFolder, "config.yml"));
        }
        catch (IOException e)
        {
            getLogger().log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public PluginCommand getCommand(String name)
    {
        return server.getPluginCommand(name);
    }
}
