/*
 * Stand-in for the Bukkit server: not a Minecraft server. It runs no worlds and lets no player in.
 * Started in a server folder, it reads server.properties (and bukkit.yml) there, loads the plug-in
 * jars in plugins/, runs scheduled tasks on one main thread at 20 ticks a second, and dispatches
 * the lines typed on standard input as commands from a console that holds every permission.
 */
package org.bukkit;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface that a server implementation provides, but this stub is a
 * concrete class built from a server folder and started by its own main.
 */
public class Server
{
    private static final Logger LOGGER = LogManager.getLogger("Server");

    private final File folder;
    private final Properties properties = new Properties();
    private final FileConfiguration settings;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Thread main;

    private final CommandSender console = new CommandSender()
    {
        @Override
        public void sendMessage(String message)
        {
            LOGGER.info(ChatColor.stripColor(message));
        }

        @Override
        public void sendMessage(String[] messages)
        {
            for (String message : messages)
                sendMessage(message);
        }

        @Override
        public boolean hasPermission(String permission)
        {
            return true;
        }
    };

    public Server(File folder) throws IOException
    {
        this.folder = folder;
        File file = new File(folder, "server.properties");
        if (file.isFile())
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
            {
                properties.load(reader);
            }
        settings = YamlConfiguration.loadConfiguration(new File(folder, "bukkit.yml"));
    }

    public static void main(String[] args) throws IOException
    {
        forwardJavaLogging();
        Server server = new Server(new File("").getAbsoluteFile());
        Bukkit.setServer(server);
        server.start();

        // Console lines run on the main thread, as on a real server. End of input leaves the server running.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
            String command = line;
            server.scheduler.runTaskLater(null, () -> server.dispatchCommand(server.console, command), 0L);
        }
    }

    /**
     * Sends the java.util.logging records of the server and the plug-ins to log4j, each prefixed
     * with its logger's name, so that log4j's appenders see every line.
     */
    private static void forwardJavaLogging()
    {
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        for (Handler handler : root.getHandlers())
            root.removeHandler(handler);
        root.addHandler(new Handler()
        {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record)
            {
                int value = record.getLevel().intValue();
                Level level = value >= java.util.logging.Level.SEVERE.intValue() ? Level.ERROR
                        : value >= java.util.logging.Level.WARNING.intValue() ? Level.WARN
                        : value >= java.util.logging.Level.INFO.intValue() ? Level.INFO : Level.DEBUG;
                String name = record.getLoggerName() == null ? "" : record.getLoggerName();
                LogManager.getLogger(name).log(level, (name.isEmpty() ? "" : "[" + name + "] ") + formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
    }

    public void start()
    {
        LOGGER.info("Starting the stand-in server in " + folder);
        pluginManager.loadPlugins(new File(folder, "plugins"));
        for (Plugin plugin : pluginManager.getPlugins())
            pluginManager.enablePlugin(plugin);

        main = new Thread(() ->
        {
            while (true)
            {
                scheduler.tick();
                try
                {
                    Thread.sleep(50L);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }, "Server thread");
        main.start();
        LOGGER.info("Done. Type \"stop\" to stop the server.");
    }

    /**
     * Runs one command line for the sender, on the main thread only. "stop" disables every plug-in
     * and ends the process.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine)
    {
        if (Thread.currentThread() != main)
            throw new IllegalStateException("Command dispatched off the main thread: " + commandLine);
        String[] words = commandLine.trim().split(" +");
        String label = words[0].toLowerCase();
        if (label.isEmpty())
            return false;

        if (label.equals("stop"))
        {
            LOGGER.info("Stopping the server");
            for (Plugin plugin : pluginManager.getPlugins())
                pluginManager.disablePlugin(plugin);
            System.exit(0);
        }

        PluginCommand command = commands.get(label);
        if (command == null)
        {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        return command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
    }

    public void registerCommand(PluginCommand command)
    {
        commands.put(command.getName().toLowerCase(), command);
    }

    public PluginCommand getPluginCommand(String name)
    {
        return commands.get(name.toLowerCase());
    }

    public int getPort()
    {
        return intProperty("server-port", 25565);
    }

    public BukkitScheduler getScheduler()
    {
        return scheduler;
    }

    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    public ServicesManager getServicesManager()
    {
        return servicesManager;
    }

    public CommandSender getConsoleSender()
    {
        return console;
    }

    String property(String key, String def)
    {
        return properties.getProperty(key, def);
    }

    int intProperty(String key, int def)
    {
        return Integer.parseInt(property(key, String.valueOf(def)).trim());
    }

    boolean booleanProperty(String key, boolean def)
    {
        return Boolean.parseBoolean(property(key, String.valueOf(def)).trim());
    }

    /**
     * An int setting from bukkit.yml, or def where the file does not set it.
     */
    int setting(String path, int def)
    {
        return settings.contains(path) ? settings.getInt(path) : def;
    }

    boolean setting(String path, boolean def)
    {
        return settings.contains(path) ? settings.getBoolean(path) : def;
    }

    /**
     * The entries of one of the server folder's JSON lists (ops.json, banned-players.json, ...);
     * none where the file is missing.
     */
    List<?> jsonList(String name)
    {
        File file = new File(folder, name);
        if (!file.isFile())
            return Collections.emptyList();
        try (Reader reader = new FileReader(file))
        {
            List<?> list = new Gson().fromJson(reader, List.class);
            return list == null ? Collections.emptyList() : list;
        }
        catch (IOException e)
        {
            LOGGER.warn("Could not read " + name, e);
            return Collections.emptyList();
        }
    }
}
