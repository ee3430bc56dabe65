package com.pelvirex.janager.user;

import java.util.List;

//A group essentially allows a user to 'inherit' a list of permissions and use them.
public class Group {
	private String name;
	private List<String> permissions;

	public Group(String name, List<String> permissions) {
		this.name = name;
		this.permissions = permissions;
	}

	public String getName() {
		return name;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void addPermission(String permission) {
		// Stored lower-cased; adding a permission that is already present changes nothing and
		// refreshes no users.
		String p = permission.toLowerCase();

		if (!this.permissions.contains(p)) {
			this.permissions.add(p);
			// Users cache their permissions, so each one is rebuilt to see the change.
			for (User user : UserManager.getInstance().getUsers()) user.update();
		}
	}

	public void removePermission(String permission) {
		// Matched lower-cased, as addPermission stores it.
		this.permissions.remove(permission.toLowerCase());
		for (User user : UserManager.getInstance().getUsers()) user.update();
	}

	@Override
	public boolean equals(Object obj) {
		Group g = (Group) obj;
		return g.getName().equals(this.getName());
	}
}
