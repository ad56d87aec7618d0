/*
 * Gives one player at a time a chat-driven admin console that registers or checks a password and
 * then runs file commands inside the server's working directory. The listener methods route the
 * active player's chat through a small state machine kept in static fields of ConsoleFileManager
 * (activePlayer, underRegist, underLogin, alreadyRegist, adminAreaActive). Registration stores an
 * MD5 digest of the typed password, and login compares against it. After login, chat lines are
 * parsed by manageCommand. The nested cmdCommands class resolves backslash paths relative to the
 * working directory, rejects those that escape it, and lists, creates, deletes, copies, moves,
 * downloads and executes. The current folder and module live in instance fields and are restored
 * by reset.
 */
package me.VelvaLor.ConsoleFileManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class EventManager implements Listener {

	/**
	 * Reminds operators and holders of cfm.regist on join, but only while no password has been
	 * registered yet.
	 */
	@EventHandler
	public void onPlayerJoinEvent(PlayerJoinEvent e) {
		if (ConsoleFileManager.alreadyRegist == false) {
			if (e.getPlayer().isOp() || e.getPlayer().hasPermission("cfm.regist")) notifyRegist(e.getPlayer());
		}
	}
	
	/**
	 * Ends whichever phase the quitting active player was in. The branches are checked in order,
	 * so a pending login or registration is cancelled before an admin session is logged off
	 * without a message. Players are compared by reference with the stored active player.
	 */
	@EventHandler
	public void onPlayerQuitEvent(PlayerQuitEvent e) {
		if (e.getPlayer() == ConsoleFileManager.activePlayer && ConsoleFileManager.underLogin) cancleLogin();
		else if (e.getPlayer() == ConsoleFileManager.activePlayer && ConsoleFileManager.underRegist) cancleRegist();
		else if (e.getPlayer() == ConsoleFileManager.activePlayer && ConsoleFileManager.adminAreaActive) logoff(false);
	}
	
	/**
	 * Blocks every slash command for the active player, whether registering, logging in or already
	 * inside the admin area, since all their input is expected through chat.
	 */
	@EventHandler
	public void onPlayerCommandPreprocessEvent(PlayerCommandPreprocessEvent e) {
		if (ConsoleFileManager.activePlayer == e.getPlayer()) {
			e.getPlayer().sendMessage(ChatColor.RED + "While you are logged/logging in or registering you cannot use commands!");
			e.setCancelled(true);
		}
	}
	
	/**
	 * Cancels all chat of the active player, so passwords and console commands are never
	 * broadcast; only the "chat" prefix below lets a line through. The event is asynchronous,
	 * which is why exe later reschedules onto the main thread.
	 */
	@EventHandler
	public void onAsyncPlayerChatEvent(AsyncPlayerChatEvent e) {
		if (e.getPlayer() == ConsoleFileManager.activePlayer) {
			e.setCancelled(true);
			// Registration phase: with no stored password the line becomes the new password; with
			// one stored, it must first match the current password before a new one is accepted.
			if (ConsoleFileManager.underRegist) {
				if (ConsoleFileManager.alreadyRegist == false) {
					String Pass = e.getMessage();
					byte[] md5Pass;
					try {
						// MD5 over the UTF-8 bytes; both checked exceptions abort the step with a
						// chat error and leave the phase flags unchanged.
						md5Pass = MessageDigest.getInstance("MD5").digest(Pass.getBytes("UTF-8"));
					} catch (NoSuchAlgorithmException e1) {
						e1.printStackTrace();
						chatError(e.getPlayer());
						return;
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
						chatError(e.getPlayer());
						return;
					}
					// Persists the raw digest bytes in the config, then mirrors them into the byte
					// and String fields that later comparisons read.
					ConsoleFileManager.fc.set("MD5Pass", md5Pass);
					ConsoleFileManager.plugin.saveConfig();
					ConsoleFileManager.alreadyRegist = true;
					ConsoleFileManager.MD5Pass = new String(md5Pass);
					ConsoleFileManager.MD5PassNative = md5Pass;
					// login compares a String built from the same bytes with the MD5Pass just set,
					// so this call reports success and turns on adminAreaActive.
					login(e.getPlayer(), new String(md5Pass));
					ConsoleFileManager.underRegist = false;
					welcome(e.getPlayer());
				} else {
					if (isEncrPass(e.getMessage(), e.getPlayer())) {
						e.getPlayer().sendMessage(ChatColor.GREEN + "Okay! You have successfully reset your password! Now give your new one in:");
						// Clearing alreadyRegist while underRegist stays true makes the next chat
						// line take the first branch and become the new password.
						ConsoleFileManager.alreadyRegist = false;
					} else {
						e.getPlayer().sendMessage(ChatColor.GREEN + "Password wrong!");
						// A wrong current password leaves registration entirely and frees the
						// console for another player.
						ConsoleFileManager.underRegist = false;
						ConsoleFileManager.activePlayer = null;
					}
				}
			} else if (ConsoleFileManager.underLogin) {
				// Login phase: either outcome ends it; a wrong password also releases
				// activePlayer, so the player must start over.
				if (encrLogin(e.getPlayer(), e.getMessage()) == true) {
					welcome(e.getPlayer());
					ConsoleFileManager.underLogin = false;
				} else {
					ConsoleFileManager.underLogin = false;
					ConsoleFileManager.activePlayer = null;
				}
			} else {
				// Inside the admin area, a line starting with "chat" goes to public chat minus its
				// first five characters, e.g. "chat hello" becomes "hello". Lines of five
				// characters or fewer get an error and run nothing.
				if (e.getMessage().startsWith("chat")) {
					if (e.getMessage().length() > 5) {
						e.setMessage(e.getMessage().substring(5));
						e.setCancelled(false);
						return;
					} else {
						e.getPlayer().sendMessage(ChatColor.RED + "You need to write text for the chat command!");
						return;
					}
				}
				manageCommand(e.getMessage());
			}
		}
	}
	
	/**
	 * Current folder relative to cmdCommands.dir, written with backslashes; a single backslash is
	 * the root, and values returned by cd begin and end with a backslash, e.g. \plugins\.
	 */
	public String dest = "\\";
	public String activeModule = "cmdConsole";
	
	/**
	 * The first space-separated word is the command, and hasArgs picks the argument-taking or
	 * argument-free set, so "dir x" reports that dir needs no arguments while "cd" alone reports
	 * missing ones. dest changes only when cd returns non-null or root is called.
	 */
	private void manageCommand(String message) {
		Player p = ConsoleFileManager.activePlayer;
		String cmd = message.split(" ")[0];
		boolean hasArgs = message.split(" ").length > 1;
		if (ConsoleFileManager.splitLine) {
			p.sendMessage("=====================================");
		}
		if (hasArgs) {
			// formatArgs regroups the words so quoted text with spaces counts as one argument; an
			// odd number of quotes yields the single argument "errorend".
			String[] args = cmdCommands.formatArgs(getArgs(message.split(" ")));
			if (cmd.equalsIgnoreCase("cd")) {
				// "cd .." uses the parent-folder overload; any other target, including paths
				// containing "..", goes through path resolution.
				if (args[0].equalsIgnoreCase("..")) {
					String newDest = cmdCommands.cd(p, dest);
					if (newDest != null) {
						dest = newDest;
					}
				} else {
					String newDest = cmdCommands.cd(p, dest, args[0]);
					if (newDest != null) {
						dest = newDest;
					}
				}
			} else if (cmd.equalsIgnoreCase("create")) {
				cmdCommands.create(p, dest, args[0]);
			} else if (cmd.equalsIgnoreCase("delete")) {
				cmdCommands.delete(p, dest, args[0]);
			} else if (cmd.equalsIgnoreCase("info")) {
				cmdCommands.infoFile(p, args[0], dest);
			} else if (cmd.equalsIgnoreCase("exe")) {
				cmdCommands.exe(p, args);
			} else if (cmd.equalsIgnoreCase("move")) {
				if (args.length < 2) p.sendMessage(ChatColor.RED + "Too less arguments for move!");
				else {
					cmdCommands.move(p, dest, args[0], args[1]);
				}
			} else if (cmd.equalsIgnoreCase("copy")) {
				if (args.length < 2) p.sendMessage(ChatColor.RED + "Too less arguments for copy!");
				else {
					cmdCommands.copy(p, dest, args[0], args[1]);
				}
			} else if (cmd.equalsIgnoreCase("dl")) {
				// With one argument the local file name is derived from the URL; a second argument
				// names the file explicitly.
				if (args.length < 2) cmdCommands.dl(p, dest, args[0]);
				else {
					cmdCommands.dl(p, dest, args[0], args[1]);
				}
			} else if (cmd.equalsIgnoreCase("mkdir")) {
				cmdCommands.mkDir(p, dest, args[0]);
			} else if (isCmdWithoutArgs(cmd)) {
				p.sendMessage(ChatColor.GOLD + cmd + ChatColor.RED + " doesn't require arguments!");
			} else {
				p.sendMessage(ChatColor.RED + "Didn't find command " + ChatColor.GOLD + cmd);
			}
		} else if (cmd.equalsIgnoreCase("logout")) {
			logoff(true);
		} else if (cmd.equalsIgnoreCase("dir")) {
			cmdCommands.dir(p, dest);
		} else if (cmd.equalsIgnoreCase("info")) {
			cmdCommands.info(p, activeModule, dest);
		} else if (cmd.equalsIgnoreCase("root")) {
			// root always succeeds, so its result replaces dest without a null check.
			dest = cmdCommands.root(p);
		} else if (isCmdWithArgs(cmd)) {
			p.sendMessage(ChatColor.RED + "Need more arguments for " + ChatColor.GOLD + cmd);
		} else {
			p.sendMessage(ChatColor.RED + "Didn't find command " + ChatColor.GOLD + cmd);
		}
	}
	
	/**
	 * Returns every element but the first, e.g. ["cd", "a"] gives ["a"]; the caller calls it only
	 * when there are at least two elements.
	 */
	private String[] getArgs(String[] split) {
		int i = 0;
		String[] retVal = new String[split.length - 1];
		for (String part : split) {
			if (i != 0) {
				retVal[i - 1] = part;
			}
			i++;
		}
		return retVal;
	}
	
	/**
	 * Returns the session to the root folder and default module, then lets the plugin reset its
	 * own state.
	 */
	private void reset() {
		dest = "\\";
		activeModule = "cmdConsole";
		ConsoleFileManager.plugin.reset();
	}
	
	/**
	 * Hashes the typed text the same way registration does and compares it byte by byte with the
	 * stored digest; a hashing failure counts as a mismatch.
	 */
	public boolean isEncrPass(String Pass, Player p) {
		byte[] md5Pass;
		try {
			md5Pass = MessageDigest.getInstance("MD5").digest(Pass.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			chatError(p);
			return false;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			chatError(p);
			return false;
		}
		if (equalsByte(ConsoleFileManager.MD5PassNative, md5Pass) == true) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same check as isEncrPass, but also tells the player the outcome and opens the admin area on
	 * success.
	 */
	public boolean encrLogin(Player p, String Pass) {
		byte[] md5Pass;
		try {
			md5Pass = MessageDigest.getInstance("MD5").digest(Pass.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			chatError(p);
			return false;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			chatError(p);
			return false;
		}
		if (equalsByte(ConsoleFileManager.MD5PassNative, md5Pass) == true) {
			p.sendMessage(ChatColor.GREEN + "Successfully logged in!");
			ConsoleFileManager.adminAreaActive = true;
			return true;
		} else {
			p.sendMessage(ChatColor.RED + "Password wrong!");
			return false;
		}
	}
	
	/**
	 * Compares the digest as a String against MD5Pass; used right after registration, where both
	 * come from the same bytes.
	 */
	public boolean login(Player p, String MD5Password) {
		if (MD5Password.equals(ConsoleFileManager.MD5Pass)) {
			p.sendMessage(ChatColor.GREEN + "Successfully logged in!");
			ConsoleFileManager.adminAreaActive = true;
			return true;
		} else {
			p.sendMessage(ChatColor.RED + "Password wrong!");
			return false;
		}
	}
	
	public void chatError(Player p) {
		p.sendMessage(ChatColor.RED + "Got an error! Check your Console and report it!");
	}
	
	public void cancleRegist() {
		ConsoleFileManager.activePlayer = null;
		ConsoleFileManager.underRegist = false;
	}
	
	public void cancleLogin() {
		ConsoleFileManager.activePlayer = null;
		ConsoleFileManager.underLogin = false;
	}
	
	/**
	 * Private variant for logout and quit; the public overload sends a caller-supplied message
	 * instead. Both dereference activePlayer, so it must be set.
	 */
	private void logoff(boolean SendMessage) {
		if (SendMessage) ConsoleFileManager.activePlayer.sendMessage(ChatColor.RED + "You have been logged out successfully!");
		reset();
	}
	
	public void logoff(String Message) {
		ConsoleFileManager.activePlayer.sendMessage(Message);
		reset();
	}
	
	private void welcome(Player p) {
		p.sendMessage(ChatColor.GREEN + "Welcome " + p.getName() + " to the admin area!");
		p.sendMessage(ChatColor.GREEN + "Use " + ChatColor.AQUA + "'exe cfm'" + ChatColor.GREEN + " to show the help screen!");
	}
	
	public void notifyRegist(Player p) {
		p.sendMessage(
		"[ConsoleFileManager]" +
		ChatColor.GREEN + 
		" You haven't register yet for Console File Manager! Use " + 
		ChatColor.AQUA + 
		"/cfm register" + 
		ChatColor.GREEN + 
		" to do this!"
		);
	}
	
	/**
	 * Equal only when the lengths match and every byte matches position by position.
	 */
	public boolean equalsByte(byte[] b1, byte[] b2) {
		if (b1.length != b2.length) return false;
		int i = 0;
		for (byte value : b1) {
			if (value != b2[i]) {
				return false;
			}
			i++;
		}
		return true;
	}
	
	/**
	 * Commands that need at least one argument; manageCommand uses it only to choose its error
	 * text.
	 */
	public boolean isCmdWithArgs(String cmd) {
		String[] validCmd = new String[] {"create", "delete", "exe", "move", "cd", "dl", "copy", "mkdir"};
		for (String candidate : validCmd) {
			if (cmd.equalsIgnoreCase(candidate)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isCmdWithoutArgs(String cmd) {
		String[] validCmd = new String[] {"logout", "dir", "root"};
		for (String candidate : validCmd) {
			if (cmd.equalsIgnoreCase(candidate)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stateless helpers that do the file work. Every path they receive is relative to dir and uses
	 * backslashes, which become the platform separator only when a File is built.
	 */
	public static class cmdCommands {
		
		/**
		 * Root of all console paths, read once from the JVM working directory when the class
		 * loads.
		 */
		public static String dir = System.getProperty("user.dir");
		
		public static void dir(Player p, String subDir) {
			File MainDir = new File((dir + subDir).replace("\\", System.getProperty("file.separator")));
			// listFiles gives null for a path that is not a readable folder; dest is only set by
			// cd or root, which checked that the folder existed when it was entered.
			File[] filesOfDir = MainDir.listFiles();
			p.sendMessage(ChatColor.GREEN + "List " + filesOfDir.length + " Files and Folders @ " + ChatColor.GOLD + "-root-" + subDir + 
			ChatColor.GREEN + ": ");
			p.sendMessage("-------------------------------------");
			for (File f : filesOfDir) {
				if (f.isFile()) {
					p.sendMessage(ChatColor.GREEN + f.getName());
				} else if (f.isDirectory()) {
					p.sendMessage(ChatColor.GOLD + f.getName());
				}
			}
		}
		
		/**
		 * Resolves dest against subDir and returns the new folder, or subDir unchanged after
		 * telling the player why. Leading and trailing backslashes on the target are stripped
		 * first, so \x\ and x behave the same. formatPath's marker strings are turned into
		 * messages here.
		 */
		public static String cd(Player p, String subDir, String dest) {
			String accDest = dest;
			if (accDest.startsWith("\\")) accDest = accDest.substring(1);
			if (accDest.endsWith("\\")) accDest = accDest.substring(0, accDest.length()-1);
			if (accDest.equals("..")) return cd(p, subDir);
			String fDest = formatPath(subDir + accDest);
			if (fDest.equals("doubleBackslash")) {
				p.sendMessage(ChatColor.RED + "Your path shouldn't contain a double backslash! (\"\\\\\")");
				return subDir;
			}
			if (fDest.equals("dotError")) {
				p.sendMessage(ChatColor.RED + "Your path shouldn't contain a wrong dotline! e.g. (\"test\\..test\\\") instade of (\"test\\..\\test\")");
				return subDir;
			}
			if (fDest.equals("boundsError")) {
				p.sendMessage(ChatColor.RED + "You can't go outside the bukkit folder!");
				return subDir;
			}
			File foldDest = new File((dir + fDest).replace("\\", System.getProperty("file.separator")));
			if (!foldDest.exists()) {
				p.sendMessage(ChatColor.RED + "Couldn't find folder " + ChatColor.GOLD + accDest + ChatColor.RED + "!");
				return subDir;
			}
			if (foldDest.isFile()) {
				p.sendMessage(ChatColor.GOLD + accDest + ChatColor.RED + " is a file, not a folder!");
				return subDir;
			}
			p.sendMessage(ChatColor.GREEN + "You are now @ " + ChatColor.GOLD + "-root-" + fDest + "\\");
			// The trailing backslash keeps every stored dest ending in one, so later
			// concatenations like subDir + name form valid paths.
			return fDest + "\\";
		}
		
		/**
		 * Parent folder: drop the last segment of a path that ends in a backslash. For \a\b\ the
		 * last backslash is at 4 and the one before it at 2, so the result is \a\. Returns null at
		 * the root so the caller keeps dest.
		 */
		public static String cd(Player p, String subDir) {
			if (subDir.equals("\\")) {
				p.sendMessage(ChatColor.RED + "You cannot leave the folder!");
				return null;
			}
			int lInd = subDir.lastIndexOf("\\");
			lInd = subDir.substring(0, lInd).lastIndexOf("\\");
			String nDest = subDir.substring(0, lInd + 1);
			p.sendMessage(ChatColor.GREEN + "You are now @ " + ChatColor.GOLD + "-root-" + nDest);
			return nDest;
		}
		
		public static void delete(Player p, String subDir, String fileName) {
			// When formatPath2 returns "err" it has already told the player why the path was
			// rejected.
			String forFile = formatPath2(p, subDir, fileName);
			if (forFile == "err") return;
			File dFile = new File((dir + forFile).replace("\\", System.getProperty("file.separator")));
			if (!dFile.exists()) {
				p.sendMessage(ChatColor.RED + "Couldn't find file/folder to delete!");
				return;
			}
			if (dFile.isFile()) {
				dFile.delete();
				p.sendMessage(ChatColor.GREEN + "Deleted file " + dFile.getName());
			} else if (dFile.isDirectory()) {
				deleteDir(p, dFile);
				p.sendMessage(ChatColor.GREEN + "Deleted folder " + ChatColor.GOLD + dFile.getName());
			}
		}
		
		public static void create(Player p, String subDir, String fileName) {
			// Rejecting separators and ".." keeps the new file inside the current folder.
			if (hasSpecialCharacters(fileName)) {
				p.sendMessage(ChatColor.RED + "Your file shouldn't contain .. / \\ : ? ! \" <> | ");
				return;
			}
			File nFile = new File((dir + subDir + fileName).replace("\\", System.getProperty("file.separator")));
			try {
				nFile.createNewFile();
				p.sendMessage(ChatColor.GREEN + "Created file " + fileName + " @ " + ChatColor.GOLD + "-root-" + subDir);
			} catch (IOException e) {
				p.sendMessage(ChatColor.RED + "Sorry! Couldn't create the file! Check the console and look for the problem! If you don't find any solution then report it!");
			}
		}
		
		public static void info(Player p, String module, String subDir) {
			if (module.equals("cmdConsole")) p.sendMessage(ChatColor.GREEN + "Acitve Module: " + ChatColor.GOLD + "Console");
			p.sendMessage(ChatColor.GREEN + "Location: " + ChatColor.GOLD + "-root-" + subDir);
			p.sendMessage(ChatColor.GREEN + "Version: " + ChatColor.GOLD + ConsoleFileManager.Version);
		}
		
		public static void infoFile(Player p, String fileName, String subDir) {
			String forFile = formatPath2(p, subDir, fileName);
			if (forFile == "err") return;
			File iFile = new File((dir + forFile).replace("\\", System.getProperty("file.separator")));
			if (!iFile.exists()) {
				p.sendMessage("Didn't found file!");
				return;
			}
			p.sendMessage(ChatColor.GREEN + "About " + ((iFile.isDirectory()) ? ChatColor.GOLD : ChatColor.GREEN) + fileName);
			if (iFile.isDirectory()) {
				p.sendMessage(ChatColor.GREEN + "Type: " + ChatColor.GOLD + "Folder");
			}
			else if (iFile.isFile()) {
				p.sendMessage(ChatColor.GREEN + "Type: " + "File");
			}
			// lastModified is in milliseconds since the epoch and is formatted in the JVM's
			// default time zone.
			Long lModTime = iFile.lastModified();
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		    String lMod = sdf.format(lModTime);
		    p.sendMessage(ChatColor.GREEN + "Last Modified: " + ChatColor.GOLD + lMod);
		    long size = iFile.length();
		    String StrSize = "";
		    DecimalFormat df = new DecimalFormat("0.00");
		    // Uses the first unit whose upper bound the size does not exceed; e.g. 1536 bytes
		    // passes the 1024 check and prints as 1536 / 1024.0 = "1.50 kb". Replacing commas
		    // keeps a dot separator in locales that use a decimal comma.
		    if (size <= 1024) {
		    	StrSize = size + " bytes";
		    } else if (size <= Math.pow(1024, 2)) {
		    	StrSize = df.format(size / 1024.0).replace(",", ".") + " kb";
		    } else if (size <= Math.pow(1024, 3)) {
		    	StrSize = df.format(size / Math.pow(1024, 2)).replace(",", ".") + " mb";
		    } else if (size <= Math.pow(1024, 4)) {
		    	StrSize = df.format(size / Math.pow(1024, 3)).replace(",", ".") + " gb";
		    } else {
		    	StrSize = df.format(size / Math.pow(1024, 4)).replace(",", ".") + " pb";
		    }
		    p.sendMessage(ChatColor.GREEN + "Size: " + ChatColor.GOLD + StrSize);
		}
		
		/**
		 * Joins the arguments into one command line and runs it as the player on the main server
		 * thread, because this is reached from the asynchronous chat event.
		 */
		public static void exe(Player p, String[] cmd) {
			String scmd = arrayToString(cmd);
			Bukkit.getScheduler().runTask(ConsoleFileManager.plugin, () -> p.performCommand(scmd));
		}
		
		/**
		 * Done as a copy followed by deleting the source; an existing destination is removed
		 * first. Any copy error returns before the source is touched.
		 */
		public static void move(Player p, String subDir, String source, String dest) {
			String forSource = formatPath2(p, subDir, source);
			String forDest = formatPath2(p, subDir, dest);
			if (forSource != "err" && forDest != "err") {
				File fSource = new File((dir + forSource).replace("\\", System.getProperty("file.separator")));
				File fDest = new File((dir + forDest).replace("\\", System.getProperty("file.separator")));
				if (!fSource.exists()) {
					p.sendMessage(ChatColor.RED + "File/Folder not found!");
					return;
				}
				if (fDest.exists()) {
					p.sendMessage(ChatColor.RED + "The " + ((fDest.isDirectory()) ? "Folder " + ChatColor.GOLD + fDest.getName() + ChatColor.RED : "File " + ChatColor.GREEN + fDest.getName()) + ChatColor.RED + " will be overwritten!");
					if (fDest.isDirectory()) deleteDir(p, fDest);
					else if (fDest.isFile()) fDest.delete();
				}
				if (fSource.isDirectory()) {
					try {
						copyDir(fSource,fDest);
					} catch (FileNotFoundException e) {
						p.sendMessage(ChatColor.RED + "Got an error! Check your Console and report it!");
						e.printStackTrace();
						return;
					} catch (IOException e) {
						p.sendMessage(ChatColor.RED + "Got an error! Check your Console and report it!");
						e.printStackTrace();
						return;
					}
				} else if (fSource.isFile()) {
					try {
						copyFile(fSource, fDest);
					} catch (FileNotFoundException e) {
						p.sendMessage(ChatColor.RED + "Got an error! Check your Console and report it!");
						e.printStackTrace();
						return;
					} catch (IOException e) {
						p.sendMessage(ChatColor.RED + "Got an error! Check your Console and report it!");
						e.printStackTrace();
						return;
					}
				}
				if (fSource.isFile()) fSource.delete();
				else deleteDir(p, fSource);
				p.sendMessage(ChatColor.GREEN + "Moved\\Renamed " + ((fSource.isDirectory()) ? "Folder " + ChatColor.GOLD + source + ChatColor.GREEN : "File " + source) + " to " + ((fDest.isDirectory()) ? "Folder " + ChatColor.GOLD + dest + ChatColor.GREEN : "File " + dest));
			}
		}
		
		/**
		 * Names the file after the text following the last "/"; a URL ending in "/page" saves as
		 * "page.html", while one ending in "/pack.zip" keeps "pack.zip".
		 */
		public static void dl(Player p, String subDir, String Url) {
			String UrlSubstringed = Url.substring(Url.lastIndexOf("/") + 1);
			if (UrlSubstringed.contains(".")) {
				dl(p, subDir, Url, UrlSubstringed);
			} else {
				dl(p, subDir, Url, UrlSubstringed + ".html");
			}
		}
		
		public static void dl(Player p, String subDir, String Url, String localFileName) {
			if (localFileName != null && !localFileName.equals("")) {
				if (hasSpecialCharacters(localFileName)) {
					p.sendMessage(ChatColor.RED + "Your file shouldn't contain .. / \\ : ? ! \" <> | ");
					return;
				}
			}
			// The download task runs off the main thread and reads its parameters from these
			// static fields of UrlDownload, set just before it is scheduled.
			UrlDownload.fAddress = Url;
			UrlDownload.localFileName = localFileName;
			UrlDownload.destinationDir = dir + subDir;
			p.sendMessage(ChatColor.GREEN + "Starting download ...");
			Bukkit.getScheduler().runTaskAsynchronously(ConsoleFileManager.plugin, new UrlDownload());
		}
		
		public static String root(Player p) {
			p.sendMessage(ChatColor.GREEN + "You are now @ " + ChatColor.GOLD + "-root-" + "\\");
			return "\\";
		}
		
		/**
		 * Joins the words again so that double-quoted text can stay together. Without quotes, runs
		 * of spaces collapse. With an even number of quotes, splitting on the quote alternates
		 * outside and inside pieces; for a "b c" d the pieces are "a ", "b c" and " d", giving the
		 * arguments a, b c and d. Unbalanced quotes return {"errorend"}.
		 */
		public static String[] formatArgs(String[] aArgs) {
			String strArgs = "";
			for (String s : aArgs) {
				strArgs = strArgs + " " + s;
			}
			strArgs = strArgs.substring(1);
			if (!strArgs.contains("\"")) {
				return strArgs.trim().split(" +");
			} else {
				int cDoubleQuote = countSubstring(strArgs, "\"");
				if (cDoubleQuote % 2 != 0) {
					String errArr[] = {"errorend"};
					return errArr;
				} else {
					String[] aDoubleQuote = strArgs.split("\"");
					String[] spSpace = new String[(aDoubleQuote.length % 2 == 0) ? aDoubleQuote.length / 2 : (aDoubleQuote.length + 1) / 2];
					String[] nonspSpace = new String[aDoubleQuote.length / 2];
					List<String> flArgs = new ArrayList<String>();
					for (int i = 0; i < aDoubleQuote.length; i++) {
						if (i % 2 == 0) {
							spSpace[i / 2] = aDoubleQuote[i];
							if (!spSpace[i / 2].equals(" ") && !spSpace[i / 2].equals("")) flArgs.addAll(Arrays.asList(spSpace[i / 2].split(" ")));
						} else {
							nonspSpace[(i - 1) / 2] = aDoubleQuote[i];
							if (!nonspSpace[i / 2].equals(" ") && !nonspSpace[i / 2].equals("")) flArgs.add(nonspSpace[(i - 1) / 2]);
						}
					}
					while (flArgs.remove("")); while (flArgs.remove(" "));
					// Empty and single-space leftovers from the splits are removed before the list
					// is copied into a String array.
					return Arrays.copyOf(flArgs.toArray(), flArgs.toArray().length, String[].class);
				}
			}
		}
		
		/**
		 * Normalises and checks a path like cd, but does not test that it exists. It returns the
		 * literal "err" after messaging the player, and callers test for that value.
		 */
		public static String formatPath2(Player p, String subDir, String dest) {
			String accDest = dest;
			if (accDest.startsWith("\\")) accDest = accDest.substring(1);
			if (accDest.endsWith("\\")) accDest = accDest.substring(0, accDest.length()-1);
			String fDest = formatPath(subDir + accDest);
			if (fDest.equals("doubleBackslash")) {
				p.sendMessage(ChatColor.RED + "Your path shouldn't contain a double backslash! (\"\\\\\")");
				return "err";
			}
			if (fDest.equals("dotError")) {
				p.sendMessage(ChatColor.RED + "Your path shouldn't contain a wrong dotline! e.g. (\"test\\..test\\\") instade of (\"test\\..\\test\")");
				return "err";
			}
			if (fDest.equals("boundsError")) {
				p.sendMessage(ChatColor.RED + "You can't go outside the bukkit folder!");
				return "err";
			}
			return fDest;
		}
		
		/**
		 * Like move without deleting the source: an existing destination is deleted first, then
		 * folders are copied recursively and files byte by byte.
		 */
		public static void copy(Player p, String subDir, String source, String dest) {
			String forSource = formatPath2(p, subDir, source);
			String forDest = formatPath2(p, subDir, dest);
			if (forSource != "err" && forDest != "err") {
				File fSource = new File((dir + forSource).replace("\\", System.getProperty("file.separator")));
				File fDest = new File((dir + forDest).replace("\\", System.getProperty("file.separator")));
				if (!fSource.exists()) {
					p.sendMessage(ChatColor.RED + "File/Folder not found!");
					return;
				}
				if (fDest.exists()) {
					p.sendMessage(ChatColor.RED + "The " + ((fDest.isDirectory()) ? "Folder " + ChatColor.GOLD + fDest.getName() + ChatColor.RED : "File " + ChatColor.GREEN + fDest.getName()) + ChatColor.RED + " will be overwritten!");
					if (fDest.isDirectory()) deleteDir(p, fDest);
					else if (fDest.isFile()) fDest.delete();
				}
				if (fSource.isDirectory()) {
					try {
						copyDir(fSource,fDest);
					} catch (FileNotFoundException e) {
						p.sendMessage(ChatColor.RED + "Got an error! Check your Console and report it!");
						e.printStackTrace();
						return;
					} catch (IOException e) {
						p.sendMessage(ChatColor.RED + "Got an error! Check your Console and report it!");
						e.printStackTrace();
						return;
					}
				} else if (fSource.isFile()) {
					try {
						copyFile(fSource, fDest);
					} catch (FileNotFoundException e) {
						p.sendMessage(ChatColor.RED + "Got an error! Check your Console and report it!");
						e.printStackTrace();
						return;
					} catch (IOException e) {
						p.sendMessage(ChatColor.RED + "Got an error! Check your Console and report it!");
						e.printStackTrace();
						return;
					}
				}
				p.sendMessage(ChatColor.GREEN + "Copied " + (fSource.isDirectory() ? "Folder " + ChatColor.GOLD + source + ChatColor.GREEN : "File " + source) + " to " + (fDest.isDirectory() ? "Folder " + ChatColor.GOLD + dest + ChatColor.GREEN : "File " + dest));
			}
		}
		
		/**
		 * Existence is checked before the name check, so a name holding a separator is first
		 * tested as a path.
		 */
		public static void mkDir(Player p, String subDir, String Name) {
			File nDir = new File((dir + subDir + Name).replace("\\", System.getProperty("file.separator")));
			if (nDir.exists()) {
				if (nDir.isFile()) {
					p.sendMessage(ChatColor.RED + "There is already a file called " + ChatColor.GREEN + Name + ChatColor.RED + "! Delete it first!");
				} else if (nDir.isDirectory()) {
					p.sendMessage(ChatColor.RED + "There is already a folder called " + ChatColor.GOLD + Name + ChatColor.RED + "!");
				}
				return;
			}
			if (hasSpecialCharacters(Name)) {
				p.sendMessage(ChatColor.RED + "Your folder shouldn't contain .. / \\ : ? ! \" <> | ");
				return;
			}
			nDir.mkdir();
			p.sendMessage(ChatColor.GREEN + "Successfully created folder " + ChatColor.GOLD + Name + ChatColor.GREEN + "!");
		}
		
		// Resolves "\.." segments; returns an error marker string for malformed paths
		public static String formatPath(String dir) {
			// The double-backslash check comes before any ".." handling; a path with no ".." is
			// returned unchanged.
			int cUp = countSubstring(dir, "..");
			if (dir.contains("\\\\")) return "doubleBackslash";
			if (cUp == 0) {
				return dir;
			} else {
				// offset counts how many characters were already removed before the current ".."
				int offset = 0;
				String acStr = dir;
				// Each ".." from the original string must have a backslash on both sides. A
				// backslash is appended for the check, so a trailing ".." passes. The segment
				// before it is found by walking left to the previous backslash, and that segment
				// is cut out together with the ".." (the following backslash is kept). Example
				// \a\b\..\c: ".." at 5, the walk runs from 4 to 2, and the result is \a\c. With
				// \.. the walk passes index 0 and the exception becomes boundsError; \a..b gives
				// dotError.
				for (int pos : posSubstring(dir, "..")) {
					boolean cut = false;
					int acPos = pos - 1 - offset;
					int rootOffset = offset;
					offset++;
					if (acStr.substring(acPos, acPos+1).equals("\\") && (acStr + "\\").substring(acPos+3, acPos+4).equals("\\")) {
						while (cut == false) {
							acPos--;
							offset++;
							String se = "";
							try {
								se = acStr.substring(acPos, acPos+1);
							} catch (StringIndexOutOfBoundsException e) {
								return "boundsError";
							}
							if (se.equals("\\")) {
								cut = true;
							}
						}
					} else {
						return "dotError";
					}
					// Keeps the text before the previous backslash and the text after the "..",
					// with original positions shifted by the characters already removed. In the
					// example, 7 - 2 = 5 characters go, which matches offset after the two
					// increments below.
					acStr = acStr.substring(0, acPos) + acStr.substring(pos + 2 - rootOffset, (acStr.length()));
					offset++;
					offset++;
				}
				return acStr;
			}
		}
		
		/**
		 * Counts non-overlapping matches by restarting the search after each one, so "..." holds
		 * one "..". posSubstring collects the start indexes the same way.
		 */
		private static int countSubstring(String str, String substring) {
		    int lastIndex = 0;
		    int count = 0;
		    while(lastIndex != -1) {
		        lastIndex = str.indexOf(substring, lastIndex);
		        if(lastIndex != -1){
		            count ++;
		            lastIndex += substring.length();
		        }
		    }
		    return count;
		}
		
		private static List<Integer> posSubstring(String str, String substring) {
		    List<Integer> positions = new ArrayList<Integer>();
			int lastIndex = 0;
		    while(lastIndex != -1) {
		        lastIndex = str.indexOf(substring, lastIndex);
		        if(lastIndex != -1) {
		            positions.add(lastIndex);
		            lastIndex += substring.length();
		        }
		    }
		    return positions;
		}
		
		/**
		 * Creates dest and any missing parents before copying, then rebuilds the tree below it; a
		 * source that cannot be listed yields just the empty folder.
		 */
		private static void copyDir(File source, File dest) throws FileNotFoundException, IOException {
			File[] files = source.listFiles();
			File newFile = null;
			dest.mkdirs();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					newFile = new File(dest.getAbsolutePath() + System.getProperty("file.separator") + files[i].getName());
					if (files[i].isDirectory()) {
						copyDir(files[i], newFile);
					} else {
						copyFile(files[i], newFile);
					}
				}
			}
		}
		
		private static void copyFile(File file, File dest) throws FileNotFoundException, IOException {

			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			// Opened in append mode, so bytes go after any existing content; move and copy delete
			// an existing destination before calling this. Copies one byte per call through
			// buffered streams.
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest, true));
			int bytes = 0;
			while ((bytes = in.read()) != -1) {
				out.write(bytes);
			}
			in.close();
			out.close();
		}
		
		/**
		 * Joins with single spaces, e.g. ["say", "hi"] gives "say hi".
		 */
		private static String arrayToString(String[] str) {
			if (str.length == 1) {
				return str[0];
			} else {
				String retStr = "";
				for (String aStr : str) {
					retStr = retStr + " " + aStr;
				}
				return retStr.substring(1);
			}
		}
		
		/**
		 * A substring test, so ".." anywhere fails, including inside a name like a..b.
		 */
		private static boolean hasSpecialCharacters(String str) {
			String[] sCharacters = {"/","\\",":","?","!","\"","<",">","|", ".."};
			for (String aChar : sCharacters) {
				if (str.contains(aChar)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Depth-first: a folder's contents go before the folder itself. Failed file deletions are
		 * reported, but the folder's own delete result is not checked, and a folder that cannot be
		 * listed is left alone.
		 */
		private static void deleteDir(Player p, File dir) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDir(p, files[i]);
					} else {
						if (files[i].delete() == false) {
							p.sendMessage(ChatColor.RED + "Couldn't delete file " + ChatColor.GREEN + files[i].getName() + ChatColor.RED + " (is it read-only?)");
						}
					}
				}
				dir.delete();
			}
		}
	}

}
