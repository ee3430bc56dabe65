package com.pelvirex.janager.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//A user represents one user/player on a server.
//They are given a list of groups, as well as the permissions of those groups.
public class User {
    //The name of the user.
    private String name;
    //The hashed password of the user.
    private String pass;
    //A list of all of the groups a user is in.
    private List<Group> groups;
    //A list of all permissions given to the user.
    private List<String> permissions;

    /**
     * update() must run before any hasPermission call, since permissions is null until then.
     */
    public User(String name, String pass, List<Group> groups) {
        this.name = name;
        this.pass = pass;
        this.groups = groups;
        update();
        this.hasPermission("janager");
        this.hasPermission("janager.info");
        this.hasPermission("janager.hey.bitch");
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return pass;
    }

    public void addGroup(Group group) {
        this.groups.add(group);
        this.update();
    }

    public void removeGroup(Group group) {
        // Removes by name, so a different Group object with the same name also goes.
        this.groups.removeIf(g -> g.getName().equals(group.getName()));
        this.update();
    }

    public List<Group> getGroups() {
        return groups;
    }

    //Rebuilds the permission list from the permissions of all groups.
    public void update() {
        Set<String> perms = new HashSet<>();
        // The set drops permissions shared by several groups.
        for (Group g : groups) perms.addAll(g.getPermissions());
        this.permissions = new ArrayList<>(perms);
    }

    //Permissions are matched as patterns; '*' stands for any run of non-whitespace characters.
    public boolean hasPermission(String permission) {
        boolean match = false;
        for (String perm : this.permissions) {
            // The whole request must match. Example: stored 'janager.*' matches 'janager.info' but
            // not 'janager', since '*' needs at least one character.
            if (permission.matches(perm.replace("*", "[^\\s]+"))) {
                match = true;
                break;
            }
        }
        return match;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    @Override
    public boolean equals(Object obj) {
        User u = (User) obj;
        return u.getName().equals(this.getName());
    }
}
