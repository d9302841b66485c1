/*
 * Stand-in for a Minecraft server: loads the plugin that plugin.yml names and
 * runs players' joins, quits, chat and commands from typed lines.
 */
package tellanor.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class MinecraftServer implements Server, PluginManager {
	private final PrintStream out;
	private final CommandSender console;
	private final Map<String, Object> description;
	private final Map<String, Player> online = new LinkedHashMap<String, Player>();
	private final Map<Method, Listener> handlers = new LinkedHashMap<Method, Listener>();
	private JavaPlugin plugin;

	public MinecraftServer(PrintStream out) throws Exception {
		this.out = out;
		console = message -> out.println("[to CONSOLE] " + message);
		description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		enable();
	}

	public static void main(String[] args) throws Exception {
		new MinecraftServer(new PrintStream(System.out, true, "UTF-8"))
				.run(new BufferedReader(new InputStreamReader(System.in, "UTF-8")));
	}

	public void run(BufferedReader in) throws Exception {
		String line;
		while (((line = in.readLine()) != null) && !line.equals("stop")) {
			int colon = line.indexOf(": ");
			String name = line.startsWith("quit ") ? line.substring(5) : line.substring(0, Math.max(colon, 0));
			Player player = online.get(name);
			if (line.equals("reload")) {
				plugin.onDisable();
				handlers.clear();
				enable();
			} else if (line.startsWith("join ")) {
				player = new OnlinePlayer(line.substring(5));
				online.put(line.substring(5), player);
				PlayerJoinEvent event = new PlayerJoinEvent(player, player.getName() + " joined the game.");
				callEvent(event);
				for (Player p : getOnlinePlayers()) {
					p.sendMessage(event.getJoinMessage());
				}
			} else if (line.startsWith("/")) {
				command(console, line.substring(1));
			} else if (player == null) {
				console.sendMessage("Unknown player or line: " + line);
			} else if (colon < 0) {
				callEvent(new PlayerQuitEvent(player));
				online.remove(name);
			} else if (line.startsWith("/", colon + 2)) {
				command(player, line.substring(colon + 3));
			} else {
				chat(player, line.substring(colon + 2));
			}
		}
		plugin.onDisable();
	}

	private void enable() throws Exception {
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).newInstance();
		plugin.init(this);
		plugin.onEnable();
	}

	private void chat(Player player, String text) throws Exception {
		PlayerChatEvent event = new PlayerChatEvent(player, new HashSet<Player>(online.values()));
		callEvent(event);
		// Bukkit also logs each chat line to the console, but this stub sends it only to the
		// recipients.
		for (Player p : getOnlinePlayers()) {
			if (!event.isCancelled() && event.getRecipients().contains(p)) {
				p.sendMessage(String.format(event.getFormat(), player.getDisplayName(), text));
			}
		}
	}

	private void command(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		// Only the exact key from plugin.yml matches here, while Bukkit also lower-cases the label
		// and resolves aliases.
		Map<?, ?> command = (Map<?, ?>) ((Map<?, ?>) description.get("commands")).get(words[0]);
		if (command == null) {
			sender.sendMessage("Unknown command.");
		} else if (!plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length))) {
			// Bukkit replaces <command> in the usage text with the label, but this stub sends the
			// usage exactly as plugin.yml has it.
			sender.sendMessage((String) command.get("usage"));
		}
	}

	private void callEvent(Object event) throws Exception {
		for (EventPriority priority : EventPriority.values()) {
			for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
				EventHandler info = handler.getKey().getAnnotation(EventHandler.class);
				boolean cancelled = (event instanceof PlayerChatEvent) && ((PlayerChatEvent) event).isCancelled();
				if ((info.priority() == priority) && handler.getKey().getParameterTypes()[0].isInstance(event)
						&& !(cancelled && info.ignoreCancelled())) {
					// An exception from a handler ends the run here, whereas Bukkit logs it and
					// goes on to the other handlers.
					handler.getKey().invoke(handler.getValue(), event);
				}
			}
		}
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) {
				handlers.put(method, listener);
			}
		}
	}

	@Override
	public Player[] getOnlinePlayers() {
		return online.values().toArray(new Player[0]);
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	private class OnlinePlayer implements Player {
		private final String name;

		OnlinePlayer(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDisplayName() {
			return name;
		}

		@Override
		public void sendMessage(String message) {
			out.println("[to " + name + "] " + message);
		}
	}
}
