package com.pelvirex.janager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A second plug-in for the stand-in, which the web API disables, enables and reloads.
 */
public class SamplePlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        getLogger().info("Sample is enabled");
    }

    @Override
    public void onDisable() {
        getLogger().info("Sample is disabled");
    }
}
