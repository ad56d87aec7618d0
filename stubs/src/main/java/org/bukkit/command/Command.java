// Stand-in for a Minecraft server's Bukkit API, not the real one: the command handed to onCommand.
package org.bukkit.command;

public class Command {
}
