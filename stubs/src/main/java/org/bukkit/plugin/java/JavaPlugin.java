// Stand-in for a Minecraft server's Bukkit API, not the real one: the base of a plug-in, with its plugin.yml and plugins/<name>/config.yml.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
	private PluginDescriptionFile description;
	private FileConfiguration config;

	public void init(PluginDescriptionFile description) {
		this.description = description;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			File file = new File(new File("plugins", description.getName()), "config.yml");
			config = new FileConfiguration(file, getClass().getResourceAsStream("/config.yml"));
		}
		return config;
	}

	public void saveConfig() {
		getConfig().save();
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
