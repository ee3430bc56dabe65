/*
 * Handles every Janager command in one executor. onCommand compares the label with each command
 * name in turn, checks the sender's permission, then validates argument count and names. It looks
 * users and groups up through UserManager and GroupManager, applies the change through those
 * managers and replies with colored chat messages. Each matched branch returns true, even on bad
 * input, so only this class's own messages appear. A label that no branch matches, or whose
 * permission check fails, falls through to false.
 */
package com.pelvirex.janager;

import com.pelvirex.janager.server.ServerManager;
import com.pelvirex.janager.user.Group;
import com.pelvirex.janager.user.GroupManager;
import com.pelvirex.janager.user.User;
import com.pelvirex.janager.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class CommandManager implements CommandExecutor
{
    /**
     * Put before most replies; usage lines, the denial message and the info block are sent without
     * it.
     */
    private String prefix = "[" + ChatColor.BLUE + "Janager" + ChatColor.RESET + "] ";

    @Override
    public boolean onCommand(CommandSender cs, Command cmd, String label, String[] args)
    {
        // Because && short-circuits, hasPermission runs only once the label matches, so a sender
        // sees a denial only for the command they typed.
        if(label.equalsIgnoreCase("janager") && hasPermission(cs, "janager.info"))
        {
            // The status line adds the port only when ServerManager reports started; PORT is the
            // value FileManager read from the config.
            cs.sendMessage(new String[]
            {
                ChatColor.GOLD + "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=",
                ChatColor.BLUE + "Janager" + ChatColor.RESET + " v" + ChatColor.LIGHT_PURPLE + Bootstrap.VERSION_NAME + "(" + Bootstrap.VERSION + ")",
                ChatColor.GREEN + "Loaded " + ChatColor.RED + UserManager.getInstance().getUsers().size() + ChatColor.GREEN + " user(s) and " + ChatColor.RED + GroupManager.getInstance().getGroups().size() + ChatColor.GREEN + " group(s)",
                ChatColor.GREEN + "Status: " + (ServerManager.getInstance().isStarted() ? ChatColor.DARK_GREEN + "ONLINE" + ChatColor.RESET + " on port " + ChatColor.GREEN + FileManager.getInstance().PORT : ChatColor.DARK_RED + "OFFLINE"),
                ChatColor.GOLD + "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=",
            });
            return true;
        }

        if(label.equalsIgnoreCase("-useradd") && hasPermission(cs,"janager.user.add"))
        {
            // Exactly two arguments: the username, then a second value that is passed to addUser
            // as given.
            if(args.length != 2)
            {
                cs.sendMessage(ChatColor.DARK_RED + "Usage: " + cmd.getUsage());
                return true;
            }

            // The name must pass StringUtils.isAlphanumeric, so "bob42" is accepted and "bob_42"
            // is rejected.
            if(!StringUtils.isAlphanumeric(args[0]))
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "The username should contain only [A-Z], [a-z] and [0-9].");
                return true;
            }

            // The existing-name check runs before addUser, so on this path a name already in use
            // never reaches addUser.
            if(UserManager.getInstance().getUser(args[0]) != null)
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "Username exists. Please choose another username.");
                return true;
            }

            UserManager.getInstance().addUser(args[0], args[1]);

            cs.sendMessage(prefix + ChatColor.GREEN + "User \"" + args[0] + "\" is added!");
            return true;
        }

        if(label.equalsIgnoreCase("-userremove") && hasPermission(cs, "janager.user.remove"))
        {
            if(args.length != 1)
            {
                cs.sendMessage(ChatColor.DARK_RED + "Usage: " + cmd.getUsage());
                return true;
            }

            User user = UserManager.getInstance().getUser(args[0]);

            if(user == null)
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "User \"" + args[0] + "\" doesn't exist!");
                return true;
            }

            // removeUser is given the User object found by the lookup, not the typed name.
            UserManager.getInstance().removeUser(user);

            cs.sendMessage(prefix + ChatColor.GREEN + "User \"" + args[0] + "\" is removed!");
            return true;
        }

        if(label.equalsIgnoreCase("-userlist") && hasPermission(cs, "janager.user.list"))
        {
            List<User> users = UserManager.getInstance().getUsers();

            // The count comes first, then one "> name" line per user; an empty list prints only
            // "There are 0 users.".
            cs.sendMessage(prefix + ChatColor.GREEN + "There are " + users.size() + " users.");

            for (User user : users)
            {
                cs.sendMessage("> " + user.getName());
            }

            return true;
        }

        if(label.equalsIgnoreCase("-userinfo") && hasPermission(cs, "janager.user.info"))
        {
            if(args.length != 1)
            {
                cs.sendMessage(ChatColor.DARK_RED + "Usage: " + cmd.getUsage());
                return true;
            }

            User user = UserManager.getInstance().getUser(args[0]);

            if(user == null)
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "User \"" + args[0] + "\" doesn't exist!");
                return true;
            }

            cs.sendMessage(prefix + ChatColor.GREEN + "User Information");
            cs.sendMessage("Name: " + user.getName());

            // A user with no groups stops here, so their permissions are not listed either.
            if (user.getGroups().size() == 0)
            {
                cs.sendMessage("No groups are assigned to this user");
                return true;
            }

            List<Group> groups = user.getGroups();
            String groupsLine = "Groups: ";

            // The groups are joined with ", " and the last name gets no separator, so [admin, mod]
            // gives "Groups: admin, mod".
            for (int i = 0; i < groups.size(); i++)
            {
                if(i == (groups.size() - 1))
                    groupsLine += groups.get(i).getName();
                else
                    groupsLine += groups.get(i).getName() + ", ";
            }

            cs.sendMessage(groupsLine);

            if (user.getPermissions().size() == 0)
                return true;

            // The permissions are copied into a new ArrayList so they can be read by position in
            // the loop.
            List<String> perms = new ArrayList<>(user.getPermissions());
            // j counts how many permissions already sit on the current line; the third one closes
            // the line and sends it.
            int j = 0;
            String permissionsLine = "Permissions: ";

            for (int i = 0; i < perms.size(); i++)
            {
                if(i != (perms.size() - 1))
                {
                    // Trace for [a,b,c,d,e]: a and b are added with commas (j reaches 2), c closes
                    // "Permissions: a, b, c" and resets j, then d is added and e, the last, sends
                    // "d, e".
                    if(j == 2)
                    {
                        permissionsLine += perms.get(i);

                        cs.sendMessage(permissionsLine);

                        j = 0;
                        permissionsLine = "";
                    }
                    else
                    {
                        permissionsLine += perms.get(i) + ", ";

                        j++;

                    }
                }
                else
                {
                    // The last permission always closes and sends whatever remains, so no trailing
                    // comma is left; three permissions give one line "Permissions: a, b, c".
                    permissionsLine += perms.get(i);

                    cs.sendMessage(permissionsLine);
                }
            }

            return true;
        }

        // The arguments are user first, then group, and both must exist before addUserToGroup is
        // called.
        if(label.equalsIgnoreCase("-useraddg") && hasPermission(cs, "janager.user.addg"))
        {
            if(args.length != 2)
            {
                cs.sendMessage(ChatColor.DARK_RED + "Usage: " + cmd.getUsage());
                return true;
            }

            User user = UserManager.getInstance().getUser(args[0]);

            if(user == null)
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "User \"" + args[0] + "\" doesn't exist!");
                return true;
            }

            Group group = GroupManager.getInstance().getGroup(args[1]);

            if(group == null)
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "Group \"" + args[1] + "\" doesn't exist!");
                return true;
            }

            UserManager.getInstance().addUserToGroup(user, group);

            cs.sendMessage(prefix + ChatColor.GREEN + "User \"" + user.getName() + "\" has been added to group \"" + group.getName() + "\"!");
            return true;
        }

        // Same argument order and lookups as -useraddg, ending in removeUserFromGroup.
        if(label.equalsIgnoreCase("-userremoveg") && hasPermission(cs, "janager.user.removeg"))
        {
            if(args.length != 2)
            {
                cs.sendMessage(ChatColor.DARK_RED + "Usage: " + cmd.getUsage());
                return true;
            }

            User user = UserManager.getInstance().getUser(args[0]);

            if(user == null)
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "User \"" + args[0] + "\" doesn't exist!");
                return true;
            }

            Group group = GroupManager.getInstance().getGroup(args[1]);

            if(group == null)
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "Group \"" + args[1] + "\" doesn't exist!");
                return true;
            }

            UserManager.getInstance().removeUserFromGroup(user, group);

            cs.sendMessage(prefix + ChatColor.GREEN + "User \"" + user.getName() + "\" has been removed from group \"" + group.getName() + "\"!");
            return true;
        }

        // Group names must pass StringUtils.isAlpha, so "admins" is accepted and "admins2" is
        // rejected.
        if(label.equalsIgnoreCase("-groupadd") && hasPermission(cs, "janager.group.add"))
        {
            if(args.length != 1)
            {
                cs.sendMessage(ChatColor.DARK_RED + "Usage: " + cmd.getUsage());
                return true;
            }

            if(!StringUtils.isAlpha(args[0]))
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "The group name should contain only [A-Z] and [a-z].");
                return true;
            }

            GroupManager.getInstance().addGroup(args[0]);

            cs.sendMessage(prefix + ChatColor.GREEN + "Group \"" + args[0] + "\" is added!");
            return true;
        }

        if(label.equalsIgnoreCase("-groupremove") && hasPermission(cs, "janager.group.remove"))
        {
            if(args.length != 1)
            {
                cs.sendMessage(ChatColor.DARK_RED + "Usage: " + cmd.getUsage());
                return true;
            }

            Group group = GroupManager.getInstance().getGroup(args[0]);

            if(group == null)
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "Group \"" + args[0] + "\" doesn't exist!");
                return true;
            }

            GroupManager.getInstance().removeGroup(group);

            cs.sendMessage(prefix + ChatColor.GREEN + "Group \"" + args[0] + "\" is removed!");
            return true;
        }

        if(label.equalsIgnoreCase("-grouplist") && hasPermission(cs, "janager.group.list"))
        {
            // Same layout as -userlist: the count, then one "> name" line per group.
            List<Group> groups = GroupManager.getInstance().getGroups();

            cs.sendMessage(prefix + ChatColor.GREEN + "There are " + groups.size() + " groups.");

            for (Group group : groups)
            {
                cs.sendMessage("> " + group.getName());
            }

            return true;
        }

        if(label.equalsIgnoreCase("-groupinfo") && hasPermission(cs, "janager.group.info"))
        {
            if(args.length != 1)
            {
                cs.sendMessage(ChatColor.DARK_RED + "Usage: " + cmd.getUsage());
                return true;
            }

            Group group = GroupManager.getInstance().getGroup(args[0]);

            if(group == null)
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "Group \"" + args[0] + "\" doesn't exist!");
                return true;
            }

            cs.sendMessage(prefix + ChatColor.GREEN + "Group Information");
            cs.sendMessage("Name: " + group.getName());

            // A group with no permissions prints only its name.
            if (group.getPermissions().size() == 0)
                return true;

            // Same three-per-line layout as in -userinfo, but indexed directly on the list
            // returned by getPermissions.
            List<String> perms = group.getPermissions();
            int j = 0;
            String permissionsLine = "Permissions: ";

            for (int i = 0; i < perms.size(); i++)
            {
                if(i != (perms.size() - 1))
                {
                    if(j == 2)
                    {
                        permissionsLine += perms.get(i);

                        cs.sendMessage(permissionsLine);

                        j = 0;
                        permissionsLine = "";
                    }
                    else
                    {
                        permissionsLine += perms.get(i) + ", ";

                        j++;

                    }
                }
                else
                {
                    permissionsLine += perms.get(i);

                    cs.sendMessage(permissionsLine);
                }
            }

            return true;
        }

        // The arguments are permission first, then group, the reverse of -useraddg's
        // user-then-group order.
        if(label.equalsIgnoreCase("-permadd") && hasPermission(cs, "janager.perm.add"))
        {
            if(args.length != 2)
            {
                cs.sendMessage(ChatColor.DARK_RED + "Usage: " + cmd.getUsage());
                return true;
            }

            Group group = GroupManager.getInstance().getGroup(args[1]);

            if(group == null)
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "Group \"" + args[1] + "\" doesn't exist!");
                return true;
            }

            GroupManager.getInstance().addPermissionToGroup(group, args[0]);

            cs.sendMessage(prefix + ChatColor.GREEN + "Added permission \"" + args[0] + "\" to the group \"" + args[1] + "\"!");
            return true;
        }

        // Same argument order and group lookup as -permadd, ending in removePermissionFromGroup.
        if(label.equalsIgnoreCase("-permremove") && hasPermission(cs, "janager.perm.remove"))
        {
            if(args.length != 2)
            {
                cs.sendMessage(ChatColor.DARK_RED + "Usage: " + cmd.getUsage());
                return true;
            }

            Group group = GroupManager.getInstance().getGroup(args[1]);

            if(group == null)
            {
                cs.sendMessage(prefix + ChatColor.DARK_RED + "Group \"" + args[1] + "\" doesn't exist!");
                return true;
            }

            GroupManager.getInstance().removePermissionFromGroup(group, args[0]);

            cs.sendMessage(prefix + ChatColor.GREEN + "Removed permission \"" + args[0] + "\" from the group \"" + args[1] + "\"!");
            return true;
        }

        // Reached when no label matched or the permission check failed; returning false makes
        // Bukkit send the command's usage text.
        return false;
    }

    /**
     * Returns the sender's permission result and, when it is missing, sends the denial message as
     * well, so callers need no message of their own.
     */
    private boolean hasPermission(CommandSender cs, String permission)
    {
        boolean allowed = cs.hasPermission(permission);

        if(!allowed)
        {
            cs.sendMessage(ChatColor.DARK_RED + "You don't have permission to do this!");
        }

        return allowed;
    }
}
