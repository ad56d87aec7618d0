/*
 * Runs a Bukkit plugin that lets one player at a time open a password-protected admin session.
 * onEnable loads the config, registers the EventManager listener and reads any stored password
 * hash into the static fields. onCommand handles /cfm (alias /ConsoleFileManager): for players it
 * shows help or starts a register or login prompt by claiming activePlayer and setting a flag. The
 * console can only use "force", which ends the current session through the listener. Session state
 * lives in static fields that reset() clears.
 */
package me.VelvaLor.ConsoleFileManager;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class ConsoleFileManager extends JavaPlugin {
	/**
	 * Static handle to the enabled instance, assigned first in onEnable so other classes can reach
	 * the plugin.
	 */
	public static ConsoleFileManager plugin;
	public final Logger logger = Logger.getLogger("Minecraft");
	public EventManager em = new EventManager();
	/**
	 * underLogin and underRegist are set by onCommand when a prompt starts and cleared by reset;
	 * both paths claim activePlayer, so only one prompt can be open at a time.
	 */
	public static boolean underLogin = false;
	public static boolean underRegist = false;
	/**
	 * Becomes true in onEnable only when a password hash is found in the config; reset leaves it
	 * unchanged.
	 */
	public static boolean alreadyRegist = false;
	public static boolean adminAreaActive = false;
	/**
	 * The single player who owns the session; null means the area is free, and login and register
	 * both refuse while it is set.
	 */
	public static Player activePlayer = null;
	public static FileConfiguration fc;
	/**
	 * String form of the stored hash bytes, built with the platform default charset; MD5PassNative
	 * keeps the raw bytes.
	 */
	public static String MD5Pass = "";
	public static byte[] MD5PassNative;
	public static String Version;
	/**
	 * Read from the "splitLine" config key; getBoolean yields false when the key is absent.
	 */
	public static boolean splitLine;
	
	public void onEnable(){
		plugin = this;
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " Version " + pdfFile.getVersion() + " Has Been Enabled!");
		Version = pdfFile.getVersion();
		
		// Registered before any command can run, so em is ready when the console later calls
		// logoff.
		Bukkit.getPluginManager().registerEvents(em, this);
		
		fc = this.getConfig();
		// Copying defaults and then saving writes any missing default keys into config.yml on
		// disk.
		fc.options().copyDefaults(true);
		this.saveConfig();
		// A stored password hash means a password has already been registered
		byte[] PassByte = (byte[]) fc.get("MD5Pass");
		splitLine = fc.getBoolean("splitLine");
		// With no "MD5Pass" key, get returns null, and the plugin stays unregistered with an empty
		// MD5Pass.
		if (PassByte != null){
			MD5PassNative = PassByte;
			MD5Pass = new String(PassByte);
			alreadyRegist = true;
		}
	}

	public void onDisable(){
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " Has Been Disabled!");
	}
	
	/**
	 * Every path returns true, so Bukkit never prints the command's usage text, even for unknown
	 * or extra arguments.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { 
		Player p;
		if (sender instanceof Player){
			p = (Player) sender;
			if (label.equalsIgnoreCase("cfm") || label.equalsIgnoreCase("ConsoleFileManager")){
				// With no arguments the help list is shown, but only to players with cfm.help or
				// op.
				if(args.length == 0){
					if (p.hasPermission("cfm.help") || p.isOp()){
					p.sendMessage("----" + ChatColor.GREEN + "Remote Console File Manager" + ChatColor.WHITE + "----");
					p.sendMessage(ChatColor.AQUA + "/cfm" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Shows This Screen");
					p.sendMessage(ChatColor.AQUA + "/cfm login" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Login in the admin area");
					p.sendMessage(ChatColor.AQUA + "/cfm register" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Register for the first time or set a new password");
					p.sendMessage(ChatColor.AQUA + "/cfm force" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Kick the active player out of the admin area (usage only with the console)");
					p.sendMessage(ChatColor.GREEN + "You can use " + ChatColor.AQUA + "'/ConsoleFileManager'" + ChatColor.GREEN + " too!");
					p.sendMessage(ChatColor.GREEN + "While your logged in:");
					p.sendMessage(ChatColor.AQUA + "exe <Command without '/'>" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Executes a command while you logged in!");
					p.sendMessage(ChatColor.AQUA + "chat <Chat Message>" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Chat while your logged in!");
					p.sendMessage(ChatColor.AQUA + "move <File Location> <File Destination>" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Move/Rename a File!");
					p.sendMessage(ChatColor.AQUA + "delete <File>" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Deletes a File!");
					p.sendMessage(ChatColor.AQUA + "dir" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Lists all the files!");
					p.sendMessage(ChatColor.AQUA + "info" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Info about plugin/module!");
					p.sendMessage(ChatColor.AQUA + "info <File>" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Info about a file!");
					p.sendMessage(ChatColor.AQUA + "cd <Path>" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Changes your destination to <path>!");
					p.sendMessage(ChatColor.AQUA + "cd .." + ChatColor.WHITE + " | " + ChatColor.GREEN + "Changes your destination one up!");
					p.sendMessage(ChatColor.AQUA + "dl <url>" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Downloads the file!");
					p.sendMessage(ChatColor.AQUA + "dl <url> <filename>" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Downloads the file with a specific filename!");	
					p.sendMessage(ChatColor.AQUA + "root" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Changes your destination to -root-!");
					p.sendMessage(ChatColor.AQUA + "copy <File Location> <File Destination>" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Copy a file!");
					p.sendMessage(ChatColor.AQUA + "mkdir <Folder>" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Creates a folder!");	
					p.sendMessage(ChatColor.AQUA + "create <File>" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Creates a empty file!");	
					p.sendMessage(ChatColor.AQUA + "logout" + ChatColor.WHITE + " | " + ChatColor.GREEN + "Logout of the admin area!");
					p.sendMessage(ChatColor.YELLOW + "If you don't see the whole help message, scroll the chat up! To do this active the chat and scroll with the mouse up!");
					} else {
					p.sendMessage(ChatColor.DARK_RED + "YOU DO NOT HAVE THE PERMISSION TO DO THIS!");
					}
				}else if(args.length == 1){
					if(args[0].equalsIgnoreCase("register")){	
						if (p.hasPermission("cfm.access") || p.isOp()){
						// Register is refused while anyone holds the session, including a player
						// who is only mid-prompt.
						if (activePlayer == null){
							// Both branches claim the session and set underRegist; they differ
							// only in the message, which asks for the old password when one is
							// already stored.
							if (alreadyRegist)
							{
								p.sendMessage(ChatColor.RED + "You are already registered! Please enter your old Password: ");
								activePlayer = p;
								underRegist = true;
							}else{
								p.sendMessage(ChatColor.GREEN + "Please set your password for future use!");
								p.sendMessage(ChatColor.GREEN + "You can reset your password through the config.yml or");
								p.sendMessage(ChatColor.GREEN + "use this command again (but you need to enter your old"); 
								p.sendMessage(ChatColor.GREEN + "password)");
								p.sendMessage("Enter now your password: ");
								underRegist = true;
								activePlayer = p;
							}
						}else{
							p.sendMessage(ChatColor.RED + "Sorry but " + ChatColor.AQUA + activePlayer.getName() + ChatColor.RED + " is logged in!");
						}
						}else{
							p.sendMessage(ChatColor.DARK_RED + "YOU DO NOT HAVE THE PERMISSION TO DO THIS!");
						}
					}else if(args[0].equalsIgnoreCase("login")){
						if (p.hasPermission("cfm.access") || p.isOp()){
						// Login needs a stored hash first, so a fresh install must register before
						// anyone can log in.
						if (alreadyRegist)
						{
							if(activePlayer == null){
								p.sendMessage("Enter the Password: ");
								activePlayer = p;
								underLogin = true;
							}else{
								p.sendMessage(ChatColor.RED + "Sorry but " + ChatColor.AQUA + activePlayer.getName() + ChatColor.RED + " is logged in!");
							}
						}else{
							p.sendMessage(ChatColor.RED + "You need to register first!");
						}
						}else{
							p.sendMessage(ChatColor.DARK_RED + "YOU DO NOT HAVE THE PERMISSION TO DO THIS!");
						}
					}
				}
			}
		}else{
			// Console senders get no help screen; only "cfm force" is acted on.
			if (label.equalsIgnoreCase("cfm") || label.equalsIgnoreCase("ConsoleFileManager")){
				if(args.length == 1){
					if(args[0].equalsIgnoreCase("force")){
						if (activePlayer != null){
							sender.sendMessage(ChatColor.AQUA + activePlayer.getName() + ChatColor.GREEN + " will be kicked out of the admin area");
							// The kick message is handed to the listener's logoff, which ends the
							// session for activePlayer.
							em.logoff(ChatColor.RED + "You have been kicked out of the admin area by the console!");
							sender.sendMessage(ChatColor.GREEN + "Kicked successfully");
						}else{
							sender.sendMessage(ChatColor.RED + "Nobody is in the admin area active!");
						}
					}else{
						sender.sendMessage(ChatColor.RED + "At the moment this feature is only compatible with players, not with the console!");
					}	
				}else{
					sender.sendMessage(ChatColor.RED + "At the moment this feature is only compatible with players, not with the console!");
				}
			}
		}
		return true;
	}
	
	/**
	 * Clears the session so a new login or register can begin; the stored password and
	 * alreadyRegist are kept.
	 */
	public void reset(){
		activePlayer = null;
		underLogin = false;
		underRegist = false;
		adminAreaActive = false;
	}
}
