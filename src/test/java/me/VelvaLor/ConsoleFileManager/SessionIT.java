/*
 * Tests the admin-area session. After register or login, the next chat line is read as the
 * password. Only one player can be in the area at a time, and logout, quitting or a forced kick
 * from the console frees it. The password hash is kept in config.yml and survives a server
 * restart, which several tests use by registering in one server run and logging in during the
 * next.
 */
package me.VelvaLor.ConsoleFileManager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionIT {
	@TempDir
	Path folder;

	/**
	 * Registers in a server run of its own. Closing that run stops the server, so the next run in
	 * the same folder finds the stored password.
	 */
	private void register(Path folder, String password) throws Exception {
		try (StandInServer server = new StandInServer(folder)) {
			server.say("join Steve op", "Steve: /cfm register", "Steve: " + password);
		}
	}

	private static void assertSays(String out, String... lines) {
		// The newline makes each expected text match up to the end of a line, so a longer answer
		// cannot pass for it.
		for (String line : lines) assertTrue(out.contains(line + "\n"), "missing " + line + " in\n" + out);
	}

	@Test
	void firstRegisterLogsInAndStoresTheHash() throws Exception {
		try (StandInServer server = new StandInServer(folder)) {
			server.say("join Steve op");
			assertSays(server.say("Steve: /cfm register"), "[Steve] Enter now your password: ");
			assertSays(server.say("Steve: secret"), "[Steve] Successfully logged in!", "[Steve] Welcome Steve to the admin area!");
			assertTrue(Files.readString(folder.resolve("plugins/ConsoleFileManager/config.yml")).contains("MD5Pass: !!binary"));
		}
	}

	@Test
	void loginAfterRestart() throws Exception {
		register(folder, "secret");
		try (StandInServer server = new StandInServer(folder)) {
			assertFalse(server.say("join Steve op").contains("You haven't register yet"));
			assertSays(server.say("Steve: /cfm login"), "[Steve] Enter the Password: ");
			// A wrong password ends the login, so the next line, info, is ordinary chat again.
			assertSays(server.say("Steve: wrong"), "[Steve] Password wrong!");
			assertSays(server.say("Steve: info"), "<Steve> info");
			server.say("Steve: /cfm login");
			assertSays(server.say("Steve: secret"), "[Steve] Successfully logged in!", "[Steve] Welcome Steve to the admin area!");
		}
	}

	@Test
	void registerAgainNeedsTheOldPassword() throws Exception {
		register(folder, "secret");
		try (StandInServer server = new StandInServer(folder)) {
			server.say("join Steve op");
			assertSays(server.say("Steve: /cfm register"), "[Steve] You are already registered! Please enter your old Password: ");
			assertSays(server.say("Steve: wrong"), "[Steve] Password wrong!");
			// After a wrong old password the prompt is over, so new is only chat.
			assertSays(server.say("Steve: new"), "<Steve> new");
			server.say("Steve: /cfm register");
			assertSays(server.say("Steve: secret"), "[Steve] Okay! You have successfully reset your password! Now give your new one in:");
			// The line after a successful reset becomes the new password and also logs Steve in.
			assertSays(server.say("Steve: new", "Steve: logout"), "[Steve] Successfully logged in!", "[Steve] You have been logged out successfully!");
			// After logout the old password no longer works, while the new one does.
			assertSays(server.say("Steve: /cfm login", "Steve: secret"), "[Steve] Password wrong!");
			assertSays(server.say("Steve: /cfm login", "Steve: new"), "[Steve] Successfully logged in!");
		}
	}

	@Test
	void loginRefusedBeforeRegisteringAndWhileAnotherIsIn() throws Exception {
		try (StandInServer server = new StandInServer(folder)) {
			server.say("join Steve op", "join Alex op");
			assertSays(server.say("Steve: /cfm login"), "[Steve] You need to register first!");
			server.say("Steve: /cfm register", "Steve: secret");
			assertSays(server.say("Alex: /cfm login"), "[Alex] Sorry but Steve is logged in!");
			assertSays(server.say("Alex: /cfm register"), "[Alex] Sorry but Steve is logged in!");
		}
	}

	@Test
	void adminAreaCommands() throws Exception {
		try (StandInServer server = new StandInServer(folder)) {
			server.say("join Steve op", "Steve: /cfm register", "Steve: secret");
			// While logged in, /cfm commands are blocked. exe runs a server command for Steve
			// instead, here cfm, which prints the help.
			assertSays(server.say("Steve: /cfm"), "[Steve] While you are logged/logging in or registering you cannot use commands!");
			assertSays(server.say("Steve: exe cfm"), "[Steve] ----Remote Console File Manager----");
			assertSays(server.say("Steve: chat hello"), "<Steve> hello");
			String out = server.say("Steve: chat");
			// This uses equals, not contains, because the refusal must be the only line printed.
			assertTrue(out.equals("[Steve] You need to write text for the chat command!\n"), out);
			assertSays(server.say("Steve: info"), "[Steve] Acitve Module: Console", "[Steve] Location: -root-\\", "[Steve] Version: 1.0");
			assertSays(server.say("Steve: foo"), "[Steve] Didn't find command foo");
			assertSays(server.say("Steve: dir x"), "[Steve] dir doesn't require arguments!");
			assertSays(server.say("Steve: cd"), "[Steve] Need more arguments for cd");
			assertSays(server.say("Steve: logout"), "[Steve] You have been logged out successfully!");
			assertSays(server.say("Steve: /cfm"), "[Steve] ----Remote Console File Manager----");
			assertSays(server.say("Steve: info"), "<Steve> info");
		}
	}

	@Test
	void splitLineBeforeEachAnswer() throws Exception {
		Files.createDirectories(folder.resolve("plugins/ConsoleFileManager"));
		// The config is written before the server starts, so the plug-in sees splitLine true from
		// its first answer.
		Files.writeString(folder.resolve("plugins/ConsoleFileManager/config.yml"), "splitLine: true\n");
		try (StandInServer server = new StandInServer(folder)) {
			server.say("join Steve op", "Steve: /cfm register", "Steve: secret");
			// With splitLine on, each answer starts with a separator line.
			assertTrue(server.say("Steve: info").startsWith("[Steve] =====================================\n[Steve] Acitve Module"));
			assertTrue(server.say("Steve: foo").startsWith("[Steve] =====================================\n[Steve] Didn't find"));
		}
	}

	@Test
	void quitAndConsoleForceFreeTheAdminArea() throws Exception {
		try (StandInServer server = new StandInServer(folder)) {
			server.say("join Steve op", "join Alex op");
			assertSays(server.say("cfm force"), "Nobody is in the admin area active!");
			assertSays(server.say("cfm", "cfm login"), "At the moment this feature is only compatible with players, not with the console!");
			// Steve quits while registering, and Alex can register right after, so quitting frees
			// the admin area.
			server.say("Steve: /cfm register", "quit Steve");
			server.say("Alex: /cfm register", "Alex: secret", "quit Alex", "join Alex op");
			// Alex quits while being asked for the password. Steve then logs in with secret, the
			// password Alex registered, so one password serves the admin area whichever player
			// uses it.
			assertSays(server.say("Alex: /cfm login", "quit Alex", "join Steve op", "Steve: /cfm login", "Steve: secret"), "[Steve] Successfully logged in!");
			// The console's force kicks the active player and tells both the console and that
			// player.
			assertSays(server.say("cfm force"), "Steve will be kicked out of the admin area", "[Steve] You have been kicked out of the admin area by the console!", "Kicked successfully");
			assertSays(server.say("Steve: info"), "<Steve> info");
		}
	}
}
