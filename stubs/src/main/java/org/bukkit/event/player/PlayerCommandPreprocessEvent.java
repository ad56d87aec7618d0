// Stand-in for a Minecraft server's Bukkit API, not the real one: a player types a command, before it runs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerCommandPreprocessEvent extends PlayerEvent {
	public PlayerCommandPreprocessEvent(Player player, String message) {
		super(player, message);
	}
}
