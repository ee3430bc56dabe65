/*
 * Keeps users in memory and mirrors them into a YAML file, one top-level section per user with
 * name, password hash and group names. load resolves those names through GroupManager, so groups
 * must be loaded first. Passwords are stored only as BCrypt hashes, and every mutator saves the
 * file at once.
 */
package com.pelvirex.janager.user;

import org.mindrot.jbcrypt.BCrypt;
import com.pelvirex.janager.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class UserManager {
    private static UserManager instance = new UserManager();

    private File file;
    private List<User> users;
    private FileConfiguration config;

    public void load(File file) {
        this.file = file;
        users = new ArrayList<>();
        config = YamlConfiguration.loadConfiguration(file);
        for (String key : config.getKeys(false)) {
            if (config.contains(key + ".name")) {
                List<Group> groups = new ArrayList<>();
                // Group names unknown to GroupManager are silently dropped from the user.
                for (String groupName : config.getStringList(key + ".groups")) {
                    Group g;
                    if ((g = GroupManager.getInstance().getGroup(groupName)) != null) groups.add(g);
                }
                User u = new User(config.getString(key + ".name"),
                        config.getString(key + ".pass"),
                        groups);
                users.add(u);
            }
        }
    }

    public void addUser(String name, String pass) {
        // The password is hashed before the user is built, so the plain text is never stored.
        User user = new User(name, encrypt(pass), new ArrayList<Group>());
        users.add(user);
        config.set(name + ".name", name);
        config.set(name + ".pass", user.getPassword());
        save();
    }

    public void removeUser(User user) {
        users.remove(user);
        // Setting the section to null deletes the user's whole entry from the file.
        config.set(user.getName(), null);
        save();
    }

    public void addUserToGroup(User user, Group group) {
        user.addGroup(group);
        user.update();
        // Groups are saved by name, which is the form load reads back.
        config.set(user.getName() + ".groups", getGroupList(user));
        save();
    }

    public void removeUserFromGroup(User user, Group group) {
        user.removeGroup(group);
        user.update();
        config.set(user.getName() + ".groups", getGroupList(user));
        save();
    }

    private List<String> getGroupList(User user) {
        List<String> list = new ArrayList<>();
        for (Group group : user.getGroups()) list.add(group.getName());
        return list;
    }

    public User getUser(String name) {
        // Lookup ignores case and returns the first match, or null if none.
        return users.stream().filter(u -> u.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public String encrypt(String text) {
        // A fresh salt is drawn each call, so one password yields a different hash every time.
        return BCrypt.hashpw(text, BCrypt.gensalt());
    }

    //On a successful check the password is hashed again with a fresh salt and saved.
    public boolean checkPassword(User user, String password) {
        // checkpw reads the salt from the stored hash, so that salted hash can be checked against
        // the plain password.
        if (BCrypt.checkpw(password, user.getPassword())) {
            // Only the file gets the new hash; the hash held by the User is left as it was.
            config.set(user.getName() + ".pass", encrypt(password));
            save();
            return true;
        }
        return false;
    }

    private void save() {
        try {
            config.save(file);
        } catch (IOException e) {
            // A failed write is only logged; the in-memory change remains.
            LogManager.getInstance().exception("UserManager", "Unable to save users.yml", e);
        }
    }

    public List<User> getUsers() {
        return users;
    }

    public static UserManager getInstance() {
        return instance;
    }
}
