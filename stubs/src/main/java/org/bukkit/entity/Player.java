// Stand-in for a Minecraft server's Bukkit API, not the real one: a joined player; an op has every permission, any other player none.
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final Server server;
	private final String name;
	private final boolean op;

	public Player(Server server, String name, boolean op) {
		this.server = server;
		this.name = name;
		this.op = op;
	}

	public String getName() {
		return name;
	}

	public boolean isOp() {
		return op;
	}

	public boolean hasPermission(String permission) {
		return op;
	}

	public boolean performCommand(String command) {
		return server.dispatch(this, command);
	}

	@Override
	public void sendMessage(String message) {
		Server.print("[" + name + "] " + message);
	}
}
