/*
 * Checks the plug-in's life cycle and its /cfm entry point on a StandInServer: enabling and
 * disabling are logged, a default config is written, and the help and the join reminder reach only
 * ops.
 */
package me.VelvaLor.ConsoleFileManager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginIT {
	@TempDir
	Path folder;

	@Test
	void enableWritesConfigAndDisableIsLogged() throws Exception {
		try (StandInServer server = new StandInServer(folder)) {
			// No line was typed, so stop returns everything printed since start, including the
			// enable and disable log lines.
			String out = server.stop();
			assertTrue(out.contains("[INFO] ConsoleFileManager Version 1.0 Has Been Enabled!"), out);
			assertTrue(out.contains("[INFO] ConsoleFileManager Has Been Disabled!"), out);
			assertTrue(Files.readString(folder.resolve("plugins/ConsoleFileManager/config.yml")).contains("splitLine: false"));
		}
	}

	@Test
	void helpOnlyForOps() throws Exception {
		try (StandInServer server = new StandInServer(folder)) {
			server.say("join Steve op", "join Alex");
			String out = server.say("Steve: /cfm", "Steve: /ConsoleFileManager");
			// The header appears twice, once for /cfm and once for the /ConsoleFileManager alias.
			assertTrue(out.indexOf("[Steve] ----Remote Console File Manager----") != out.lastIndexOf("[Steve] ----Remote Console File Manager----"), out);
			assertTrue(out.contains("[Steve] logout | Logout of the admin area!"), out);
			out = server.say("Alex: /cfm", "Alex: /cfm login", "Alex: /cfm register");
			assertFalse(out.contains("Remote Console File Manager"), out);
			// The whole output must be exactly three refusals, one per command, with nothing else
			// printed.
			assertTrue(out.matches("(\\[Alex\\] YOU DO NOT HAVE THE PERMISSION TO DO THIS!\n){3}"), out);
		}
	}

	@Test
	void opsAreToldToRegisterOnJoin() throws Exception {
		try (StandInServer server = new StandInServer(folder)) {
			String out = server.say("join Steve op", "join Alex");
			assertTrue(out.contains("[Steve] [ConsoleFileManager] You haven't register yet for Console File Manager! Use /cfm register to do this!"), out);
			assertFalse(out.contains("[Alex]"), out);
		}
	}
}
