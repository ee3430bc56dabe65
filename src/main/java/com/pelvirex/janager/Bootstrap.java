/*
 * Plugin entry point: on enable it waits one server tick, then reads the descriptor version, loads
 * logging and files, routes every Janager command to one shared CommandManager, starts
 * ServerManager and records the start time. On disable it stops ServerManager. The setup order
 * matters because FileManager.load logs through LogManager, which needs its plugin set by
 * LogManager.load first.
 */
package com.pelvirex.janager;

import com.pelvirex.janager.server.ServerManager;

import java.time.Instant;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class Bootstrap extends JavaPlugin
{
    /**
     * Shown in the /janager info block and compared by FileManager with the number in the web
     * files' VERSION marker to decide whether to recopy them.
     */
    public static int VERSION = 1;
    /**
     * Null until the delayed task has run.
     */
    public static String VERSION_NAME;
    /**
     * Epoch seconds, written as the last setup step; it stays 0 until then.
     */
    public static long TIME;

    @Override
    public void onEnable()
    {
        // The delay of 1L is one server tick, so everything inside, including VERSION_NAME and
        // TIME, is unset until that tick runs.
        Bukkit.getScheduler().runTaskLater(this, () ->
        {
            VERSION_NAME = this.getDescription().getVersion();

            LogManager.getInstance().load(this);
            FileManager.getInstance().load(this);

            CommandManager cm = new CommandManager();

            // getCommand returns null for a name not declared in the plugin descriptor, so every
            // label below must be declared there.
            this.getCommand("janager").setExecutor(cm);
            this.getCommand("-useradd").setExecutor(cm);
            this.getCommand("-userremove").setExecutor(cm);
            this.getCommand("-userlist").setExecutor(cm);
            this.getCommand("-userinfo").setExecutor(cm);
            this.getCommand("-useraddg").setExecutor(cm);
            this.getCommand("-userremoveg").setExecutor(cm);
            this.getCommand("-groupadd").setExecutor(cm);
            this.getCommand("-groupremove").setExecutor(cm);
            this.getCommand("-grouplist").setExecutor(cm);
            this.getCommand("-groupinfo").setExecutor(cm);
            this.getCommand("-permadd").setExecutor(cm);
            this.getCommand("-permremove").setExecutor(cm);

            ServerManager.getInstance().load();

            TIME = Instant.now().getEpochSecond();

        }, 1L);
    }

    @Override
    public void onDisable()
    {
        ServerManager.getInstance().stop();
    }
}
