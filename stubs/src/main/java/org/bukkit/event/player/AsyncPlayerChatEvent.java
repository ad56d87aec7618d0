// Stand-in for a Minecraft server's Bukkit API, not the real one: a player chats.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
	public AsyncPlayerChatEvent(Player player, String message) {
		super(player, message);
	}
}
