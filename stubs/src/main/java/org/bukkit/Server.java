// Stand-in for a Minecraft server, not the real one: loads plugins/*.jar by their plugin.yml in its working folder and plays
// console lines to them: "join <name> [op]", "<name>: <text>", "quit <name>", "stop"; any other line is a console command.
// As on a real server, chat events are fired on a thread of their own, and commands run only on the main thread (runTask).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, JavaPlugin> commands = new HashMap<>();
	private final List<Listener> listeners = new ArrayList<>();
	private final Map<String, Player> players = new HashMap<>();
	private final CommandSender console = Server::print;
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final Thread mainThread = Thread.currentThread();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
		Server server = new Server();
		Bukkit.server = server;
		File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) server.load(jar);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.equals("stop");) {
			try {
				server.console(line);
				for (Runnable task; (task = server.tasks.poll()) != null;) task.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (JavaPlugin plugin : server.plugins) plugin.onDisable();
		System.exit(0);
	}

	@SuppressWarnings("unchecked")
	private void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
		Map<String, Object> yml;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			yml = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
		plugin.init(new PluginDescriptionFile(yml));
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
		declared.forEach((name, command) -> {
			commands.put(name.toLowerCase(), plugin);
			for (String alias : (List<String>) command.getOrDefault("aliases", List.of())) commands.put(alias.toLowerCase(), plugin);
		});
		plugins.add(plugin);
		plugin.onEnable();
	}

	private void console(String line) throws Exception {
		String[] words = line.split(" ");
		int colon = line.indexOf(": ");
		Player player = colon > 0 ? players.get(line.substring(0, colon)) : null;
		if (words[0].equals("join") && words.length > 1) {
			player = new Player(this, words[1], words.length > 2 && words[2].equals("op"));
			players.put(words[1], player);
			fire(new PlayerJoinEvent(player));
		} else if (words[0].equals("quit") && words.length > 1 && players.containsKey(words[1])) {
			fire(new PlayerQuitEvent(players.remove(words[1])));
		} else if (player != null && line.startsWith("/", colon + 2)) {
			if (!fire(new PlayerCommandPreprocessEvent(player, line.substring(colon + 2))).isCancelled()) dispatch(player, line.substring(colon + 3));
		} else if (player != null) {
			PlayerEvent chat = new AsyncPlayerChatEvent(player, line.substring(colon + 2));
			Thread chatThread = new Thread(() -> {
				try {
					fire(chat);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			chatThread.start();
			chatThread.join();
			if (!chat.isCancelled()) print("<" + player.getName() + "> " + chat.getMessage());
		} else {
			dispatch(console, line);
		}
	}

	/**
	 * Handlers run in listener registration order and in reflection's method order. Bukkit orders
	 * them by EventPriority, which this stub ignores.
	 */
	private PlayerEvent fire(PlayerEvent event) throws Exception {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) method.invoke(listener, event);
			}
		}
		return event;
	}

	public boolean dispatch(CommandSender sender, String line) {
		if (Thread.currentThread() != mainThread) throw new IllegalStateException("Command " + line + " dispatched off the main thread");
		String[] words = line.split(" ");
		JavaPlugin plugin = commands.get(words[0].toLowerCase());
		if (plugin == null) {
			sender.sendMessage("Unknown command: " + words[0]);
			return false;
		}
		return plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	/**
	 * The plugin argument is ignored here, while Bukkit ties each listener to its plug-in.
	 */
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}

	/**
	 * Tasks run on the main thread as soon as the current console line is handled, not on the next
	 * server tick as in Bukkit. The plugin argument is ignored.
	 */
	public void runTask(JavaPlugin plugin, Runnable task) {
		tasks.add(task);
	}

	/**
	 * Each task gets a plain new thread, where Bukkit uses its scheduler's thread pool.
	 */
	public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
		new Thread(task).start();
	}

	public static void print(String message) {
		System.out.println(message.replaceAll("\u00A7.", ""));
	}
}
