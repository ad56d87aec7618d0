// Stand-in for a Minecraft server's Bukkit API, not the real one: chat colours as a section sign and a code.
package org.bukkit;

public enum ChatColor {
	DARK_RED('4'), GOLD('6'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
