/*
 * Stand-in for the Bukkit API's services manager. Nothing in the stand-in registers a service.
 */
package org.bukkit.plugin;

import java.util.Collection;
import java.util.Collections;

public class ServicesManager
{
    public Collection<Class<?>> getKnownServices()
    {
        return Collections.emptySet();
    }
}
