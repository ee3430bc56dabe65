/*
 * Integration tests that type Janager console commands into a real server process run through
 * StandIn, then check the answering log lines and the YAML files the plug-in writes. One server
 * serves the whole class, so users and groups a test creates stay until removed, and each test
 * works with its own names. Each step types its commands and then waits for one log line, so a
 * missing answer fails after StandIn's twenty-second wait rather than hanging.
 */
package com.pelvirex.janager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console commands, typed into the stand-in server with the plug-in loaded.
 */
public class CommandsIT {
    private static StandIn server;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandIn();
        // ssl.enable without a key store leaves HTTPS off; the rest of the settings still load.
        Files.createDirectories(server.folder.resolve("plugins/Janager"));
        Files.writeString(server.folder.resolve("plugins/Janager/config.yml"), "ssl:\n  enable: true\n");
        server.start();
    }

    @AfterClass
    public static void close() {
        server.close();
    }

    @Test
    public void janagerShowsVersionCountsAndStatus() throws Exception {
        // With no arguments, the command prints the version, the user and group counts, and the
        // web server status; the port shown is the one StandIn picked, one above the game server's
        // port.
        server.command("janager");
        server.expect("Janager v1.0.0(1)");
        server.expect("user(s) and");
        server.expect("Status: ONLINE on port " + server.port);
        // Only ssl.enable was written before start, so finding these entries shows the rest were
        // filled in with defaults, and the port entry matches the port the web server took.
        String config = server.read("plugins/Janager/config.yml");
        for (String entry : new String[] {"port: " + server.port, "debug: false", "history: 50", "pkcs12: ''", "pass: ''", "origin: http://localhost:3000"}) {
            assertTrue(config, config.contains(entry));
        }
    }

    @Test
    public void usersAreAddedListedShownAndRemoved() throws Exception {
        // Only the stored entry is checked: it must hold a $2a$ bcrypt hash and never the plain
        // password.
        server.commands("User \"alice\" is added!", "-useradd alice secret");
        String users = server.read("plugins/Janager/data/users.yml");
        assertTrue(users, users.contains("pass: $2a$"));
        assertFalse(users, users.contains("secret"));

        // The name check allows letters and digits only; ALICE is refused as an existing name, so
        // the existence check ignores case.
        server.commands("should contain only [A-Z], [a-z] and [0-9].", "-useradd al!ce secret");
        server.commands("Username exists.", "-useradd ALICE other");
        server.commands("> alice", "-userlist");
        server.command("-userinfo alice");
        server.expect("Name: alice");
        server.expect("No groups are assigned to this user");
        // After removal, both -userinfo and a second -userremove report the user as missing.
        server.commands("User \"alice\" is removed!", "-userremove alice");
        server.commands("User \"alice\" doesn't exist!", "-userinfo alice");
        server.commands("User \"alice\" doesn't exist!", "-userremove alice");
    }

    @Test
    public void groupsHoldPermissionsThreeToALine() throws Exception {
        // Group names allow letters only, so the trailing digit in editors2 is refused.
        server.commands("The group name should contain only [A-Z] and [a-z].", "-groupadd editors2");
        server.commands("Group \"editors\" is added!", "-groupadd editors");
        server.commands("> editors", "-grouplist");
        // The four commands go out together and only the last answer is awaited; A.Four is echoed
        // as typed, though the later -groupinfo shows it stored in lower case.
        server.commands("Added permission \"A.Four\" to the group \"editors\"!",
                "-permadd a.one editors", "-permadd a.two editors", "-permadd a.three editors", "-permadd A.Four editors");
        server.command("-groupinfo editors");
        server.expect("Name: editors");
        // The first line holds three permissions, and the fourth moves to a new log line, whose
        // prefix ends in "]: ".
        assertTrue(server.expect("Permissions: ").endsWith("Permissions: a.one, a.two, a.three"));
        assertTrue(server.expect("a.four").endsWith("]: a.four"));

        // Removal ignores case too: A.TWO removes a.two, which leaves a.one, a.three and a.four on
        // one line.
        server.commands("Removed permission \"A.TWO\" from the group \"editors\"!", "-permremove A.TWO editors");
        server.command("-groupinfo editors");
        assertTrue(server.expect("Permissions: ").endsWith("Permissions: a.one, a.three, a.four"));
        server.commands("Group \"nogroup\" doesn't exist!", "-permadd a.one nogroup");

        server.commands("Group \"editors\" is removed!", "-groupremove editors");
        server.commands("Group \"editors\" doesn't exist!", "-groupinfo editors");
    }

    @Test
    public void membershipGivesTheGroupsPermissions() throws Exception {
        // Only the permadd confirmation, the last answer, is awaited before the membership checks.
        server.commands("Added permission", "-useradd carol pw", "-groupadd staff", "-permadd console.view staff");
        server.commands("Group \"nogroup\" doesn't exist!", "-useraddg carol nogroup");
        server.commands("User \"nobody\" doesn't exist!", "-useraddg nobody staff");
        server.commands("User \"carol\" has been added to group \"staff\"!", "-useraddg carol staff");
        server.command("-userinfo carol");
        // The permissions listed are those carol gets through staff, since none were given to her
        // directly.
        server.expect("Groups: staff");
        server.expect("Permissions: console.view");

        server.commands("User \"carol\" has been removed from group \"staff\"!", "-userremoveg carol staff");
        // With her only group removed, -userinfo falls back to the no-groups message.
        server.commands("No groups are assigned to this user", "-userinfo carol");
    }

    @Test
    public void wrongArgumentCountPrintsUsage() throws Exception {
        // Too few or too many arguments both print that command's usage line, written with a
        // leading slash.
        server.commands("Usage: /-useradd <username> <password>", "-useradd dave");
        server.commands("Usage: /-permadd <permission> <group>", "-permadd console.view");
        server.commands("Usage: /-groupinfo <group>", "-groupinfo a b");
    }

    @Test
    public void dataSurvivesARestartAndWebFilesAreCopiedOnce() throws Exception {
        // The web files are unpacked on the first start, and VERSION must match the packaged
        // resource byte for byte.
        assertTrue(Files.exists(server.folder.resolve("plugins/Janager/webfiles/index.html")));
        assertArrayEquals(getClass().getResourceAsStream("/webfiles/VERSION").readAllBytes(),
                Files.readAllBytes(server.folder.resolve("plugins/Janager/webfiles/VERSION")));
        server.commands("has been added to group", "-useradd erin pw", "-groupadd ops", "-permadd info.more ops", "-useraddg erin ops");

        // stop waits for the process to exit, and start clears the log, so the check below sees
        // only the second start.
        server.stop();
        server.start();
        // The web files folder already exists, so the second start does not copy it again.
        assertFalse(server.log.toString(), server.log.toString().contains("Copied required files successfully"));
        server.command("-userinfo erin");
        server.expect("Groups: ops");
        // The group and its permission are read back from the saved data after the restart.
        server.expect("Permissions: info.more");
    }
}
