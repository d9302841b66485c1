/* Stand-in for the Bukkit API. */
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

/**
 * Bukkit's event also holds the message text, but this stub does not.
 */
public class PlayerChatEvent {
	private final Player player;
	private final Set<Player> recipients;
	private String format = "<%1$s> %2$s";
	private boolean cancelled;

	public PlayerChatEvent(Player player, Set<Player> recipients) {
		this.player = player;
		this.recipients = recipients;
	}

	public Player getPlayer() {
		return player;
	}

	public Set<Player> getRecipients() {
		return recipients;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
