// Stand-in for a Minecraft server's Bukkit API, not the real one: an event of a player, with its text and cancel flag.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerEvent {
	private final Player player;
	private String message;
	private boolean cancelled;

	public PlayerEvent(Player player, String message) {
		this.player = player;
		this.message = message;
	}

	public Player getPlayer() {
		return player;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
