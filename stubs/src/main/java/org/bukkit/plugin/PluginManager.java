/*
 * Stand-in for the Bukkit API's plug-in manager: loads each jar in plugins/ through a class loader
 * of its own, as a real server does, and enables and disables the plug-ins.
 */
package org.bukkit.plugin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Bukkit, where PluginManager is an interface, this is a class; it orders jars by file name
 * rather than by their depend and softdepend entries, and it never calls onLoad.
 */
public class PluginManager
{
    private static final Logger LOGGER = LogManager.getLogger("Server");

    private final Server server;
    private final List<Plugin> plugins = new ArrayList<>();

    public PluginManager(Server server)
    {
        this.server = server;
    }

    public void loadPlugins(File folder)
    {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null)
            return;
        Arrays.sort(jars);

        for (File jar : jars)
        {
            try
            {
                PluginDescriptionFile description;
                try (JarFile jarFile = new JarFile(jar))
                {
                    JarEntry entry = jarFile.getJarEntry("plugin.yml");
                    if (entry == null)
                    {
                        LOGGER.error("Could not load " + jar + ": it has no plugin.yml");
                        continue;
                    }
                    description = new PluginDescriptionFile(jarFile.getInputStream(entry));
                }

                ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
                JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).newInstance();
                plugin.init(server, description, new File(folder, description.getName()));
                for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet())
                {
                    Object usage = command.getValue() == null ? null : command.getValue().get("usage");
                    server.registerCommand(new PluginCommand(command.getKey(), usage == null ? null : usage.toString(), plugin));
                }
                plugins.add(plugin);
                LOGGER.info("Loaded " + description.getName() + " v" + description.getVersion());
            }
            catch (Exception | LinkageError e)
            {
                LOGGER.error("Could not load " + jar, e);
            }
        }
    }

    public Plugin[] getPlugins()
    {
        return plugins.toArray(new Plugin[0]);
    }

    public Plugin getPlugin(String name)
    {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public void enablePlugin(Plugin plugin)
    {
        setEnabled(plugin, true);
    }

    /**
     * This only runs onDisable, whereas Bukkit also cancels the plug-in's scheduled tasks and
     * unregisters its listeners and services.
     */
    public void disablePlugin(Plugin plugin)
    {
        setEnabled(plugin, false);
    }

    private void setEnabled(Plugin plugin, boolean enabled)
    {
        try
        {
            ((JavaPlugin) plugin).setEnabled(enabled);
        }
        catch (RuntimeException | LinkageError e)
        {
            LOGGER.error("Error occurred while " + (enabled ? "enabling " : "disabling ") + plugin.getName(), e);
        }
    }
}
