/*
 * Stand-in for the Bukkit API's scheduler: tasks run on the server's main thread, which calls tick
 * twenty times a second. The stand-in has no asynchronous tasks.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler
{
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private static class Task
    {
        private final Runnable runnable;
        private final long tick;

        private Task(Runnable runnable, long tick)
        {
            this.runnable = runnable;
            this.tick = tick;
        }
    }

    /**
     * Runs the task on the main thread after the given number of ticks.
     */
    public synchronized void runTaskLater(Plugin plugin, Runnable task, long delay)
    {
        tasks.add(new Task(task, currentTick + delay));
    }

    public List<?> getActiveWorkers()
    {
        return Collections.emptyList();
    }

    public synchronized List<?> getPendingTasks()
    {
        return new ArrayList<>(tasks);
    }

    /**
     * Advances one tick and runs the tasks that are due.
     */
    public void tick()
    {
        List<Task> due = new ArrayList<>();
        synchronized (this)
        {
            currentTick++;
            for (Task task : tasks)
                if (task.tick <= currentTick)
                    due.add(task);
            tasks.removeAll(due);
        }

        for (Task task : due)
        {
            try
            {
                task.runnable.run();
            }
            catch (RuntimeException e)
            {
                LogManager.getLogger("Server").error("A scheduled task failed", e);
            }
        }
    }
}
