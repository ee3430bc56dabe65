/*
 * Process-wide singleton that prepares the plugin's data folder when load is called. It creates
 * the folders and the error log, writes any missing config keys with defaults, and copies the
 * settings into public fields read elsewhere. It then creates and loads the group and user files,
 * and refreshes the web files from the plugin jar when their VERSION marker does not match
 * Bootstrap.VERSION. load must run after LogManager.load because it logs through it. Any exception
 * stops the remaining steps and is reported through LogManager.exception.
 */
package com.pelvirex.janager;

import com.pelvirex.janager.user.GroupManager;
import com.pelvirex.janager.user.UserManager;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bukkit.plugin.Plugin;

public class FileManager
{
    private static FileManager instance = new FileManager();

    /**
     * Stays 0 until load reaches the read of "port", so a failure earlier in load leaves it 0.
     */
    public int PORT;

    /**
     * True only when ssl.enable is true and both ssl.pkcs12 and ssl.pass are non-empty.
     */
    public boolean SSL_ENABLE = false;
    public String SSL;
    public String SSL_PASS;

    /**
     * True only when cors.enable is true and cors.origin is non-empty.
     */
    public boolean CORS_ENABLE = false;
    public String CORS_ORIGIN;

    public boolean DEBUG = false;
    /**
     * Read from "console.history", which defaults to 50.
     */
    public int MAX_HISTORY;

    /**
     * Null until load gets past the config and user steps.
     */
    private File webFiles;

    private File errorFile;

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void load(Plugin plugin)
    {
        try
        {
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().isDirectory())
                plugin.getDataFolder().mkdir();

            // The error file is set up early so LogManager.exception has a file to append to if a
            // later step in load throws.
            errorFile = new File(plugin.getDataFolder(), "error.log");
            if (!errorFile.exists() || errorFile.isDirectory())
                errorFile.createNewFile();

            // Each missing key gets a default and is saved at once, and existing values are left
            // alone. The default port is the server's port plus one, so 25565 gives 25566.
            if(!plugin.getConfig().contains("port"))
            {
                plugin.getConfig().set("port", plugin.getServer().getPort() + 1);
                plugin.saveConfig();
            }

            if(!plugin.getConfig().contains("debug"))
            {
                plugin.getConfig().set("debug", false);
                plugin.saveConfig();
            }

            if(!plugin.getConfig().contains("console.history"))
            {
                plugin.getConfig().set("console.history", 50);
                plugin.saveConfig();
            }

            if(!plugin.getConfig().contains("ssl.enable"))
            {
                plugin.getConfig().set("ssl.enable", false);
                plugin.saveConfig();
            }

            if(!plugin.getConfig().contains("ssl.pkcs12"))
            {
                plugin.getConfig().set("ssl.pkcs12", "");
                plugin.saveConfig();
            }

            if(!plugin.getConfig().contains("ssl.pass"))
            {
                plugin.getConfig().set("ssl.pass", "");
                plugin.saveConfig();
            }

            // Enabling SSL in the config is not enough on its own; an empty keystore path or
            // password leaves SSL_ENABLE false.
            if(plugin.getConfig().getBoolean("ssl.enable"))
            {
                String pkcs12 = plugin.getConfig().getString("ssl.pkcs12");
                String pass = plugin.getConfig().getString("ssl.pass");

                if (!StringUtils.isEmpty(pkcs12) && !StringUtils.isEmpty(pass))
                {
                    SSL_ENABLE = true;
                    SSL = pkcs12;
                    SSL_PASS = pass;
                }
            }

            if(!plugin.getConfig().contains("cors.enable"))
            {
                plugin.getConfig().set("cors.enable", false);
                plugin.saveConfig();
            }

            if(!plugin.getConfig().contains("cors.origin"))
            {
                plugin.getConfig().set("cors.origin", "http://localhost:3000");
                plugin.saveConfig();
            }

            if(plugin.getConfig().getBoolean("cors.enable"))
            {
                String origin = plugin.getConfig().getString("cors.origin");

                if (!StringUtils.isEmpty(origin))
                {
                    CORS_ENABLE = true;
                    CORS_ORIGIN = origin;
                }
            }

            // These values are read after the defaults are written, so every key exists by this
            // point.
            PORT = plugin.getConfig().getInt("port");
            DEBUG = plugin.getConfig().getBoolean("debug");
            MAX_HISTORY = plugin.getConfig().getInt("console.history");

            File data = new File(plugin.getDataFolder(), "data");

            if (!data.exists() && !data.isDirectory())
                data.mkdir();

            File groups = new File(data, "groups.yml");
            if (!groups.exists() && !groups.isFile())
                groups.createNewFile();

            // GroupManager.load runs before UserManager.load.
            GroupManager.getInstance().load(groups);

            File users = new File(data, "users.yml");
            if (!users.exists() && !users.isFile())
                users.createNewFile();

            UserManager.getInstance().load(users);

            LogManager.getInstance().info(null, String.format("Loaded %s user(s) and %s group(s)", UserManager.getInstance().getUsers().size(), GroupManager.getInstance().getGroups().size()));

            webFiles = new File(plugin.getDataFolder(), "webfiles");

            if(!webFiles.exists() && !webFiles.isDirectory())
                webFiles.mkdir();

            boolean copy = true;

            File ver = new File(webFiles, "VERSION");

            // Copying is skipped only when VERSION exists and holds the same integer as
            // Bootstrap.VERSION. A non-numeric file makes Integer.valueOf throw
            // NumberFormatException, which the outer catch logs, ending load.
            if(ver.exists() && ver.isFile())
                if(Integer.valueOf(FileUtils.readFileToString(ver, "UTF8")) == Bootstrap.VERSION)
                    copy = false;

            if(copy)
            {
                // Only the first "webfiles" resource URL is used. It must point inside a jar
                // because the connection is cast to JarURLConnection, and directory entries, whose
                // names end in "/", are skipped.
                Enumeration<URL> en = this.getClass().getClassLoader().getResources("webfiles");
                List<String> files = new ArrayList<>();

                if (en.hasMoreElements())
                {
                    URL url = en.nextElement();
                    JarURLConnection urlCon = (JarURLConnection) url.openConnection();

                    try (JarFile jar = urlCon.getJarFile())
                    {

                        Enumeration<JarEntry> entries = jar.entries();

                        while (entries.hasMoreElements())
                        {
                            String entry = entries.nextElement().getName();
                            if (entry.startsWith("webfiles") && !entry.endsWith("/"))
                                files.add(entry);
                        }
                    }
                }

                // The folder is emptied before copying, so anything placed there by hand is
                // removed on each copy.
                FileUtils.cleanDirectory(webFiles);

                // substring(9) strips the 9-character "webfiles/" prefix, so
                // "webfiles/css/app.css" is written as "css/app.css" under webFiles.
                for (String file : files)
                    FileUtils.copyURLToFile(getClass().getResource("/" + file), new File(webFiles, file.substring(9)));

                LogManager.getInstance().info("FileManager", "Copied required files successfully");
            }
        }
        catch (Exception e)
        {
            LogManager.getInstance().exception("FileManager", "An error occurs when trying to load file(s)", e);
        }
    }

    public File getWebFiles()
    {
        return webFiles;
    }

    public File getErrorFile()
    {
        return errorFile;
    }

    public static FileManager getInstance()
    {
        return instance;
    }
}
