// Stand-in for a Minecraft server's Bukkit API, not the real one: hands the plug-in the running stand-in server.
package org.bukkit;

public final class Bukkit {
	static Server server;

	public static Server getPluginManager() {
		return server;
	}

	public static Server getScheduler() {
		return server;
	}
}
