// Stand-in for a Minecraft server's Bukkit API, not the real one: a player joins.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
	public PlayerJoinEvent(Player player) {
		super(player, null);
	}
}
