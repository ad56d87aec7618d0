/*
 * Downloads a URL to a local file on behalf of the player who holds the admin session, reporting
 * the result in that player's chat. The source address, target directory and file name are passed
 * in through static fields, which must be set before run or fileUrl is called. Implementing
 * Runnable lets the download run off the calling thread.
 */
package me.VelvaLor.ConsoleFileManager;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class UrlDownload implements Runnable{

	public static String localFileName;
	public static String destinationDir;
	public static String fAddress;
	
	/**
	 * Read buffer length in bytes.
	 */
	static final int size = 1024;

    public static void fileUrl() {
       // The player is read once at the start, so every message goes to whoever held the session
       // when the download began.
       Player p = ConsoleFileManager.activePlayer;
       OutputStream outStream = null;
       URLConnection uCon = null;

       InputStream is = null;
       try {
    	   int ByteWritten = 0;
           URL Url = new URL(fAddress);
           uCon = Url.openConnection();
           is = uCon.getInputStream();
           // The path is joined with a backslash and then every backslash is turned into the
           // platform separator: "srv/plugins" plus "a.jar" becomes "srv/plugins\a.jar" and then
           // "srv/plugins/a.jar" on Unix.
           outStream = new BufferedOutputStream(new FileOutputStream((destinationDir+"\\"+localFileName).replace("\\", System.getProperty("file.separator"))));
           byte[] buf = new byte[size];
           int ByteRead;
           // Copies until read returns -1. A 2500-byte file arrives as at most 1024 bytes per
           // read, for example 1024, 1024 and 452, giving ByteWritten 2500.
           while((ByteRead = is.read(buf)) != -1) {
               outStream.write(buf, 0, ByteRead);
               ByteWritten += ByteRead;
           }
	       p.sendMessage(ChatColor.GREEN + "Successfully downloaded file " + localFileName + " with " + ByteWritten + " bytes written");
        } catch (Exception e) {
        	p.sendMessage(ChatColor.RED + "Got an error! Check your Console and report it!");
    		e.printStackTrace();
        } finally {
            try {
                // Streams may not have been opened if the download failed early
                if (is != null) is.close();
                if (outStream != null) outStream.close();
            } catch (IOException e) {
            	p.sendMessage(ChatColor.RED + "Got an error! Check your Console and report it!");
        		e.printStackTrace();
            }
        }
    }
	
    @Override
    public void run() {
        fileUrl();
    }
	
}
