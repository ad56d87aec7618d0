package me.VelvaLor.ConsoleFileManager;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The stand-in server of stubs/, started in a server folder with the built jar in its plugins/, typed to by console lines.
class StandInServer implements AutoCloseable {
	private final Process process;
	private final PrintWriter console;
	private final Thread reader;
	private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

	StandInServer(Path folder) throws IOException {
		Files.createDirectories(folder.resolve("plugins"));
		// The fresh build replaces any jar a previous server left in the same folder.
		Files.copy(Path.of("target", "ConsoleFileManager.jar"), folder.resolve("plugins").resolve("ConsoleFileManager.jar"), StandardCopyOption.REPLACE_EXISTING);
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// These relative paths resolve against the test's working folder, so tests must run from
		// the project root.
		process = new ProcessBuilder(java, "-jar", Path.of("stubs", "target", "server.jar").toAbsolutePath().toString())
				.directory(folder.toFile()).redirectErrorStream(true).start();
		console = new PrintWriter(process.getOutputStream(), true);
		reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(output::add));
		reader.start();
	}

	// Types the lines and returns all that the server printed until they were handled.
	String say(String... lines) throws InterruptedException {
		for (String line : lines) console.println(line);
		// No plugin handles sync, so its "Unknown command" answer shows that every line before it
		// was handled.
		console.println("sync");
		StringBuilder said = new StringBuilder();
		for (String line; !(line = next()).equals("Unknown command: sync");) said.append(line).append('\n');
		return said.toString();
	}

	// Types the line and waits for a printed line that holds the text, as an answer from another thread.
	String await(String typed, String text) throws InterruptedException {
		console.println(typed);
		for (String line;;) if ((line = next()).contains(text)) return line;
	}

	private String next() throws InterruptedException {
		// The 20-second timeout turns a hung server into a failed test instead of a stuck run.
		String line = output.poll(20, TimeUnit.SECONDS);
		assertNotNull(line, "The server printed nothing more");
		return line;
	}

	// Stops the server and returns all that it printed since the last answer.
	String stop() throws InterruptedException {
		close();
		// After close, the reader has drained the output, so the queue holds everything not yet
		// read.
		return String.join("\n", output) + "\n";
	}

	@Override
	public void close() throws InterruptedException {
		console.println("stop");
		// The reader ends when the process closes its output, so waiting for it also collects the
		// disable messages.
		reader.join(20000);
		process.destroyForcibly();
	}
}
