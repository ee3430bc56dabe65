/*
 * Singleton wrapper over the plugin's logger. info, warn and severe put "[prefix] " before the
 * message when a prefix is given. exception also appends the full stack trace to FileManager's
 * error file. load must be called first, since every method uses the stored plugin.
 */
package com.pelvirex.janager;

import java.io.IOException;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bukkit.plugin.Plugin;

public class LogManager
{
    private static LogManager instance = new LogManager();
    private Plugin plugin;

    public void load(Plugin plugin)
    {
        this.plugin = plugin;
    }

    /**
     * A null prefix logs the message bare, so info(null, "x") logs "x" and info("FileManager",
     * "x") logs "[FileManager] x".
     */
    public void info(String prefix, String message)
    {
        if(prefix == null)
            plugin.getLogger().info(message);
        else
            plugin.getLogger().info("[" + prefix + "] " + message);
    }

    public void warn(String prefix, String message)
    {
        if(prefix == null)
            plugin.getLogger().warning(message);
        else
            plugin.getLogger().warning("[" + prefix + "] " + message);
    }

    public void severe(String prefix, String message)
    {
        if(prefix == null)
            plugin.getLogger().severe(message);
        else
            plugin.getLogger().severe("[" + prefix + "] " + message);
    }

    /**
     * The stack trace always goes to the error file, followed by a newline, in append mode. The
     * console gets the trace only when FileManager.DEBUG is true and otherwise gets just the
     * message. If the file write fails, its own trace goes to standard error and console logging
     * still happens.
     */
    public void exception(String prefix, String message, Throwable t)
    {
        try
        {
            FileUtils.writeStringToFile(FileManager.getInstance().getErrorFile(), ExceptionUtils.getStackTrace(t) + "\n", true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if(FileManager.getInstance().DEBUG)
        {
            if (prefix == null)
                plugin.getLogger().log(Level.SEVERE, message, t);
            else
                plugin.getLogger().log(Level.SEVERE, "[" + prefix + "] " + message, t);
        }
        else
        {
            if (prefix == null)
                plugin.getLogger().log(Level.SEVERE, message);
            else
                plugin.getLogger().log(Level.SEVERE, "[" + prefix + "] " + message);
        }
    }

    public static LogManager getInstance()
    {
        return instance;
    }
}
