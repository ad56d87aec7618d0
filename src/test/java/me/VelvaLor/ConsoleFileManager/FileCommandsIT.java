/*
 * Runs the plug-in's file commands end to end on a StandInServer in a temporary server folder.
 * Each test types chat lines as the op Steve, who is already logged in to the admin area, and
 * checks both the exact answers and the files on disk. Paths use backslashes and are relative to
 * the current folder, shown from -root-\, which is the server folder itself.
 */
package me.VelvaLor.ConsoleFileManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class FileCommandsIT {
	/**
	 * JUnit makes a new folder like this for each test. The server folder is one level below it,
	 * so anything a command wrote above the server folder would show up here, and the after-each
	 * check would catch it.
	 */
	@TempDir
	Path scratch;
	Path folder;
	StandInServer server;

	@BeforeEach
	void loggedIn() throws Exception {
		folder = scratch.resolve("server");
		Files.createDirectories(folder.resolve("sub/deep"));
		Files.writeString(folder.resolve("a.txt"), "hello");
		server = new StandInServer(folder);
		// Registering with the password secret also logs Steve in, so each later line from him is
		// read as a file command.
		server.say("join Steve op", "Steve: /cfm register", "Steve: secret");
	}

	@AfterEach
	void nothingOutsideTheServerFolder() throws Exception {
		server.close();
		try (Stream<Path> files = Files.list(scratch)) {
			assertEquals(List.of(folder), files.collect(Collectors.toList()));
		}
	}

	private String say(String text) throws Exception {
		return server.say("Steve: " + text);
	}

	@Test
	void dirListsFilesAndFolders() throws Exception {
		String out = say("dir");
		// The three entries are a.txt, sub and the plugins folder that StandInServer creates for
		// the plug-in jar.
		assertTrue(out.startsWith("[Steve] List 3 Files and Folders @ -root-\\: \n"), out);
		assertTrue(out.contains("[Steve] a.txt\n") && out.contains("[Steve] sub\n") && out.contains("[Steve] plugins\n"), out);
	}

	@Test
	void cdMovesInsideTheServerFolder() throws Exception {
		assertEquals("[Steve] You are now @ -root-\\sub\\deep\\\n", say("cd sub\\deep"));
		assertEquals("[Steve] You are now @ -root-\\sub\\\n", say("cd .."));
		// The path is resolved step by step: from sub, deep\.. goes into deep and back out, ending
		// in sub again.
		assertEquals("[Steve] You are now @ -root-\\sub\\\n", say("cd deep\\.."));
		say("cd deep");
		assertEquals("[Steve] You are now @ -root-\\\n", say("cd ..\\.."));
		say("cd sub");
		assertEquals("[Steve] You are now @ -root-\\\n", say("root"));
		assertTrue(say("dir").contains("[Steve] a.txt"));
	}

	@Test
	void createMkdirAndDelete() throws Exception {
		say("mkdir new");
		say("cd new");
		say("create b.txt");
		say("create \"my file.txt\"");
		assertTrue(Files.isRegularFile(folder.resolve("new/b.txt")) && Files.isRegularFile(folder.resolve("new/my file.txt")));
		// The answer still names b.txt even though the command has a doubled space before the
		// name.
		assertEquals("[Steve] Deleted file b.txt\n", say("delete  b.txt"));
		assertFalse(Files.exists(folder.resolve("new/b.txt")));
		say("root");
		// sub still holds deep here, so delete removes folders that are not empty.
		assertEquals("[Steve] Deleted folder sub\n", say("delete sub"));
		assertFalse(Files.exists(folder.resolve("sub")));
	}

	@Test
	void infoOfAFile() throws Exception {
		String out = say("info a.txt");
		assertTrue(out.contains("[Steve] Type: File\n") && out.contains("[Steve] Size: 5 bytes\n"), out);
		assertTrue(say("info sub").contains("[Steve] Type: Folder\n"));
	}

	@Test
	void moveRenamesAndMovesIntoAFolder() throws Exception {
		say("move a.txt b.txt");
		assertFalse(Files.exists(folder.resolve("a.txt")));
		assertEquals("hello", Files.readString(folder.resolve("b.txt")));
		say("move b.txt sub\\deep\\c.txt");
		assertEquals("hello", Files.readString(folder.resolve("sub/deep/c.txt")));
		// Moving a folder takes its contents along: the c.txt moved in just before now sits under
		// moved\deep.
		say("move sub moved");
		assertEquals("hello", Files.readString(folder.resolve("moved/deep/c.txt")));
		assertFalse(Files.exists(folder.resolve("sub")));
	}

	@Test
	void copyAFileAndAFolder() throws Exception {
		assertEquals("[Steve] Copied File a.txt to File b.txt\n", say("copy a.txt b.txt"));
		assertEquals("hello", Files.readString(folder.resolve("a.txt")));
		assertEquals("hello", Files.readString(folder.resolve("b.txt")));
		say("copy b.txt sub\\deep\\c.txt");
		// Folders are copied with their contents, and the source stays in place, as the next
		// assertion checks.
		say("copy sub copied");
		assertEquals("hello", Files.readString(folder.resolve("copied/deep/c.txt")));
		assertTrue(Files.exists(folder.resolve("sub/deep/c.txt")));
		assertEquals("[Steve] Too less arguments for copy!\n", say("copy a.txt"));
	}

	@Test
	void downloadIntoTheCurrentFolder() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/file.txt", exchange -> {
			exchange.sendResponseHeaders(200, 11);
			exchange.getResponseBody().write("downloaded!".getBytes());
			exchange.close();
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/file.txt";
			say("cd sub");
			// The download answers from another thread, so await waits for the matching line
			// instead of say's sync marker. Without a name, the file takes the URL's last segment,
			// file.txt, and lands in sub, the current folder.
			assertEquals("[Steve] Successfully downloaded file file.txt with 11 bytes written", server.await("Steve: dl " + url, "downloaded file"));
			assertEquals("[Steve] Successfully downloaded file named.txt with 11 bytes written", server.await("Steve: dl " + url + " named.txt", "downloaded file"));
			// Replacing file turns the path into /missing.txt, which has no context on this HTTP
			// server, so the request fails and the plug-in reports an error.
			assertEquals("[Steve] Got an error! Check your Console and report it!", server.await("Steve: dl " + url.replace("file", "missing") + " named.txt", "Got an error"));
			server.stop();
			assertArrayEquals("downloaded!".getBytes(), Files.readAllBytes(folder.resolve("sub/file.txt")));
			assertArrayEquals("downloaded!".getBytes(), Files.readAllBytes(folder.resolve("sub/named.txt")));
		} finally {
			http.stop(0);
		}
	}

	@Test
	void refusedPaths() throws Exception {
		// ..\sub steps above the root before coming back, and it is refused with a different
		// message than the bare .. below.
		assertEquals("[Steve] You can't go outside the bukkit folder!\n", say("cd ..\\sub"));
		assertEquals("[Steve] You cannot leave the folder!\n", say("cd .."));
		assertEquals("[Steve] Couldn't find folder nope!\n", say("cd nope"));
		assertEquals("[Steve] a.txt is a file, not a folder!\n", say("cd a.txt"));
		assertEquals("[Steve] Your path shouldn't contain a double backslash! (\"\\\\\")\n", say("cd sub\\\\deep"));
		assertTrue(say("cd sub\\..deep").contains("wrong dotline"));
		assertEquals("[Steve] Your file shouldn't contain .. / \\ : ? ! \" <> | \n", say("create a?b"));
		assertEquals("[Steve] Your folder shouldn't contain .. / \\ : ? ! \" <> | \n", say("mkdir a:b"));
		assertEquals("[Steve] Couldn't find file/folder to delete!\n", say("delete nope"));
		// A path that would end back at server\a.txt is still refused, because its first step goes
		// above the root.
		assertEquals("[Steve] You can't go outside the bukkit folder!\n", say("delete ..\\server\\a.txt"));
		assertEquals("[Steve] You can't go outside the bukkit folder!\n", say("info ..\\server\\a.txt"));
		assertTrue(say("dir").startsWith("[Steve] List 3 Files"));
	}
}
