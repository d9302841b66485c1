package tellanor.CHAT_PROPER;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Tracks each player's channel; a player with no entry is in no channel and cannot chat.
 */
public class CHATPlayerListener implements Listener {
	/* Maps players to channel #'s */
	private HashMap<Player, Integer> playerMap;
	
	public CHATPlayerListener() {
		playerMap = new HashMap<Player, Integer>(25, 0.8f);
		
		/* Get online players and set them to be in channel 1 */
		Player[] playerList = CHAT_PROPER.server.getOnlinePlayers();
		// Players online when the plugin enables fire no join event, so they are put in channel 1
		// here.
		for (Player p : playerList) {
			playerMap.put(p, 1);
			p.sendMessage(ChatColor.DARK_GREEN + "Now talking in channel 1.");
		}
	}
	
	private String formatChatMessage(int channel, String message) {
		String messageFormat = "# %02d: %s";
		return String.format(messageFormat, channel, message);
	}
	
	/**
	 * Handler for any chat messages sent.
	 * <p>
	 * This will keep tabs on any messages sent by the player. If a player is
	 * on a channel, his message will be formatted to include the channel, and
	 * it will be sent out. If a player is not on a channel, the message will
	 * not be sent out.
	 * 
	 * @param event The chat event
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onPlayerChat(PlayerChatEvent event) {
		if (event.isCancelled()) {
			return;
		}

		Player player = event.getPlayer();
		// Players who have parted are silenced entirely rather than falling back to public chat.
		if (!playerMap.containsKey(player)) {
			event.setCancelled(true);
			event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "You are not in a channel.");
			return;
		}
		
		int chatChannel = playerMap.get(player);
		
		Set<Player> recp = event.getRecipients();
		// Starts from an empty recipient set so only players chosen below receive the message.
		recp.clear();
		Iterator<Entry<Player, Integer>> itr = playerMap.entrySet().iterator();
		Entry<Player, Integer> entry;
		int currChannel;
		while (itr.hasNext()) {
			entry = itr.next();
			currChannel = entry.getValue();
			// Channel 1 also reaches channels 2-19, but not the reverse: a player in channel 5
			// hears channel 1, and channel 1 does not hear channel 5. Channels 20-50 hear only
			// themselves.
			if (chatChannel == currChannel) {
				recp.add(entry.getKey());
			} else if ((chatChannel == 1) &&
					((currChannel > 1) && (currChannel < 20))) {
				recp.add(entry.getKey());
			}
		}
		
		// Prefixes the existing format, so channel 7 gives "# 07: " before it; %02d suffices
		// because channels stop at 50.
		event.setFormat(formatChatMessage(chatChannel, event.getFormat()));
		
	}
	
	/**
	 * Talk in channel 1.
	 * <p>
	 * Sends out a message in channel 1 on the player's behalf, to everyone
	 * in channels 1 - 19.
	 * 
	 * @param player The player to talk for.
	 * @param message The message to send.
	 * @return Whether a non-empty message was given.
	 */
	public boolean chan1(Player player, String message) {
		// Returning false makes Bukkit show the command's usage text.
		if ((message == null) || (message.length() <= 0)) {
			return false;
		}
		
		if (playerMap.containsKey(player)) {
			int chatChannel = playerMap.get(player);
			// Only members of channels 1-19 may speak into channel 1.
			if ((chatChannel <= 0) || (chatChannel >= 20)) {
				player.sendMessage(ChatColor.DARK_GREEN +
						"You are not in the right channel to use this command.");
				return true;
			}
		} else {
			player.sendMessage(ChatColor.DARK_GREEN + "You are not in a channel.");
			return true;
		}
		
		Iterator<Entry<Player, Integer>> itr = playerMap.entrySet().iterator();
		// Sent directly rather than through a chat event, so other chat listeners never see it.
		message = formatChatMessage(1, "<" + player.getDisplayName() + "> " + message);
		CHAT_PROPER.log.info(message);
		Entry<Player, Integer> entry;
		int currChannel;
		while (itr.hasNext()) {
			entry = itr.next();
			currChannel = entry.getValue();
			// Includes channel 1 itself, and so the sender.
			if ((currChannel > 0) && (currChannel < 20)) {
				entry.getKey().sendMessage(message);
			}
		}
		return true;
	}
	
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		
		// Overwrites any earlier entry, so every join starts in channel 1.
		playerMap.put(player, 1);
		CHAT_PROPER.log.info(player.getName() + " has joined channel 1");
		
		event.setJoinMessage(String.format(
				"%s " + ChatColor.DARK_GREEN + "(Channel 1)", event.getJoinMessage()));
		player.sendMessage(ChatColor.DARK_GREEN + "Now talking in channel 1.");
	}
	
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onPlayerQuit(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		
		// Drops the entry so departed players are no longer kept in the map or messaged.
		playerMap.remove(player);
		CHAT_PROPER.log.info(player.getName() + " has parted all channels");
	}
	
	/**
	 * Parts a player from all channels.
	 * 
	 * @param player The player to remove.
	 */
	public void part(Player player) {
		playerMap.remove(player);
		
		player.sendMessage(ChatColor.DARK_GREEN + "You have left all channels.");
		CHAT_PROPER.log.info(player.getName() + " has parted all channels");
	}
	
	/**
	 * Joins a player into the specified channel
	 * 
	 * @param player The player to join the channel.
	 * @param args The arguments passed to the join command.
	 * @return Whether the command executed successfully.
	 */
	public boolean joinChannel(Player player, String[] args) {
		// Malformed input returns false so the usage text is shown.
		if ((args == null) || (args.length != 1)) {
			return false;
		}
		
		int channel = 0;
		try {
			channel = Integer.parseInt(args[0]);
		} catch (Exception e) {
			return false;
		}
		
		if ((channel <= 0) || (channel >= 51)) { 
			player.sendMessage(ChatColor.DARK_GREEN + "Invalid channel #. Valid channels are 1 - 50.");
			return true; 
		}
		
		// The containsKey check keeps get from returning null and failing on unboxing.
		if (playerMap.containsKey(player) && 
				(channel == playerMap.get(player))) {
			player.sendMessage(ChatColor.DARK_GREEN + "You are already in channel " + channel + ".");
			return true;
		}
		
		// Runs before the put, so current members are told and the joiner gets only the message
		// below.
		Iterator<Entry<Player, Integer>> itr = playerMap.entrySet().iterator();
		Entry<Player, Integer> entry;
		
		String joinMessage = player.getDisplayName() + ChatColor.DARK_GREEN + " has joined the channel.";
		while (itr.hasNext()) {
			entry = itr.next();
			if (entry.getValue() != channel) {
				continue;
			}
			
			entry.getKey().sendMessage(joinMessage);
		}
		
		player.sendMessage(ChatColor.DARK_GREEN + "Now talking in channel " + channel + ".");
		playerMap.put(player, channel);
		CHAT_PROPER.log.info(player.getName() + " has joined channel " + channel + ".");
		return true;
	}
}
