/*
 * Stand-in for the Bukkit API's plug-in command: a command that plugin.yml declares, run by the
 * executor that the plug-in sets.
 */
package org.bukkit.command;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command
{
    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, Plugin owner)
    {
        super(name, usage);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor)
    {
        this.executor = executor;
    }

    /**
     * Runs the executor; where it returns false, the sender gets the usage line.
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args)
    {
        if (!owner.isEnabled())
        {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return true;
        }

        boolean done = false;
        try
        {
            done = executor != null && executor.onCommand(sender, this, label, args);
        }
        catch (RuntimeException e)
        {
            LogManager.getLogger("Server").error("Unhandled exception executing command '" + label + "' in plugin " + owner.getName(), e);
        }

        if (!done && !getUsage().isEmpty())
            sender.sendMessage(getUsage());
        return done;
    }
}
