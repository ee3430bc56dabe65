/*
 * Stand-in for the Bukkit API's game modes, named as server.properties names them.
 */
package org.bukkit;

public enum GameMode
{
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
