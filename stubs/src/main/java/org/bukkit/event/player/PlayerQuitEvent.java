// Stand-in for a Minecraft server's Bukkit API, not the real one: a player leaves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
	public PlayerQuitEvent(Player player) {
		super(player, null);
	}
}
