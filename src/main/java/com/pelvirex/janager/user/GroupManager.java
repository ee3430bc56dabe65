/*
 * Keeps groups in memory and mirrors each change into a YAML file, one top-level section per group
 * holding its name and permission list. load must run first, since it sets the file, list and
 * config that every later call writes through. Each mutator changes the in-memory group, writes
 * the matching key and saves at once.
 */
package com.pelvirex.janager.user;

import com.pelvirex.janager.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class GroupManager {
    private static GroupManager instance = new GroupManager();

    private File file;
    private List<Group> groups;
    private FileConfiguration config;

    public void load(File file) {
        this.file = file;
        groups = new ArrayList<>();
        config = YamlConfiguration.loadConfiguration(file);
        // Only top-level keys are read, and a section without a name entry is skipped.
        for (String key : config.getKeys(false)) {
            if (config.contains(key + ".name")) {
                Group g = new Group(config.getString(key + ".name"),
                        config.getStringList(key + ".permissions"));
                groups.add(g);
            }
        }
    }

    public void addGroup(String name) {
        Group group = new Group(name, new ArrayList<String>());
        groups.add(group);
        config.set(name + ".name", name);
        save();
    }

    public void removeGroup(Group group) {
        // Users drop the group by name first, so their permissions are rebuilt before the group
        // disappears.
        for (User user : UserManager.getInstance().getUsers()) user.removeGroup(group);
        groups.remove(group);
        // Setting a key to null removes the whole section, permissions included.
        config.set(group.getName(), null);
        save();
    }

    public void addPermissionToGroup(Group group, String permission) {
        group.addPermission(permission);
        // Group lower-cases the permission, so "Janager.Info" is saved as "janager.info".
        config.set(group.getName() + ".permissions", group.getPermissions());
        save();
    }

    public void removePermissionFromGroup(Group group, String permission) {
        group.removePermission(permission);
        config.set(group.getName() + ".permissions", group.getPermissions());
        save();
    }

    public Group getGroup(String name) {
        // Lookup ignores case and returns the first match, or null if none.
        return groups.stream().filter(g -> g.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private void save() {
        try {
            config.save(file);
        } catch (IOException e) {
            LogManager.getInstance().exception("GroupManager", "Unable to save groups.yml", e);
        }
    }

    public List<Group> getGroups() {
        return groups;
    }

    public static GroupManager getInstance() {
        return instance;
    }
}
