/*
 * Plugin entry point: on enable it publishes the logger and server through static fields, creates
 * the chat listener and registers it for events, then routes the player commands join, part and c1
 * to that listener.
 */
package tellanor.CHAT_PROPER;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class CHAT_PROPER extends JavaPlugin {
	public static Logger log;
	public static Server server;
	private CHATPlayerListener playerListener;

	@Override
	public void onEnable() {
		log = Logger.getLogger("Minecraft");
		// Set before the listener is built, since its constructor reads this field to put every
		// online player into channel 1.
		server = getServer();
		PluginManager pluginManager = server.getPluginManager();
		
		/* Create the listener */
		playerListener = new CHATPlayerListener();
		
		/* Register for events */
		pluginManager.registerEvents(playerListener, this);
		
		log.info("CHAT_PROPER has been enabled.");
	}

	@Override
	public void onDisable() {
		log.info("CHAT_PROPER has been disabled.");
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if ((sender == null) || (cmd == null)) {
        	return false;
        }
        
        // Commands need a Player; other senders get a notice and true, so Bukkit shows no usage
        // text.
        if (!(sender instanceof Player)) {
        	sender.sendMessage("Not a console command you silly goose!");
        	return true;
        }
        
        Player player = (Player) sender;
        if (cmd.getName().compareToIgnoreCase("join") == 0) {
        	return this.playerListener.joinChannel(player, args);
        	
        } else if (cmd.getName().compareToIgnoreCase("part") == 0) {
        	this.playerListener.part(player);
        	return true;
        	
        } else if (cmd.getName().compareToIgnoreCase("c1") == 0) {
        	// Arguments are joined with spaces and trimmed, so "/c1 hi there" sends "hi there"; no
        	// arguments give "", which chan1 rejects with false.
        	String msg = "";
        	for (String m : args) {
        		msg += m + " ";
        	}
        	
        	return this.playerListener.chan1(player, msg.trim());
        }

        return false;
    }
}
