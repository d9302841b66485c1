/*
 * Checks the channel chat plugin end to end by feeding scripted player lines to the stub server
 * and matching the text each player is sent. Every test goes through session, which runs the
 * server on an in-memory reader and strips the dark green colour code, so assertions compare plain
 * strings. Most checks use endsWith, which pins the order of the last messages but ignores the
 * earlier join lines.
 */
package tellanor.CHAT_PROPER;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.bukkit.ChatColor;
import org.junit.Test;

import tellanor.stubs.MinecraftServer;

public class CHAT_PROPERTest {
	/* Runs typed lines through the server with the plugin loaded; returns what was sent, colour codes left out */
	private static String session(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MinecraftServer(new PrintStream(out, true, "UTF-8"))
				.run(new BufferedReader(new StringReader(String.join("\n", lines))));
		return out.toString("UTF-8").replace(ChatColor.DARK_GREEN.toString(), "");
	}

	@Test
	public void reloadPutsPlayersOnlineInChannel1() throws Exception {
		String out = session("join Ann", "Ann: /join 5", "reload", "Ann: hi");
		// After reload, Ann's earlier /join 5 is gone: she is told channel 1, and her chat is
		// tagged # 01.
		assertTrue(out.endsWith("[to Ann] Now talking in channel 1.\n[to Ann] # 01: <Ann> hi\n"));
	}

	@Test
	public void joinTagsChannel1AndQuitEndsMessages() throws Exception {
		String out = session("join Ann", "join Bob", "quit Bob", "Ann: /c1 hi");
		assertTrue(out.contains("[to Bob] Now talking in channel 1.\n"));
		assertTrue(out.contains("[to Ann] Bob joined the game. (Channel 1)\n"));
		assertTrue(out.endsWith("[to Ann] # 01: <Ann> hi\n"));
		assertFalse(out.contains("[to Bob] # 01"));
	}

	@Test
	public void chatReachesItsChannelAndChannel1ReachesChannels2To19() throws Exception {
		String out = session("join Ann", "join Bob", "join Cat", "join Dan",
				"Bob: /join 19", "Cat: /join 20", "Dan: /join 5", "Ann: hi", "Dan: yo");
		// Ann's channel 1 line reaches Bob in 19 and Dan in 5 but not Cat in 20, while Dan's
		// channel 5 line reaches only Dan.
		assertTrue(out.endsWith("[to Ann] # 01: <Ann> hi\n[to Bob] # 01: <Ann> hi\n[to Dan] # 01: <Ann> hi\n"
				+ "[to Dan] # 05: <Dan> yo\n"));
	}

	@Test
	public void joinMovesToAValidChannel() throws Exception {
		String out = session("join Ann", "join Bob", "Bob: /join 7", "Ann: /join 7", "Ann: /join 7",
				"Ann: /join 0", "Ann: /join 51", "Ann: /join x", "Ann: /join");
		// In order, these cover joining a channel someone else is in, joining it again, the bounds
		// 0 and 51, a non-number and no argument, with the last two answered by the usage line.
		assertTrue(out.endsWith("[to Bob] Ann has joined the channel.\n[to Ann] Now talking in channel 7.\n"
				+ "[to Ann] You are already in channel 7.\n"
				+ "[to Ann] Invalid channel #. Valid channels are 1 - 50.\n"
				+ "[to Ann] Invalid channel #. Valid channels are 1 - 50.\n"
				+ "[to Ann] /join CHANNEL\n[to Ann] /join CHANNEL\n"));
	}

	@Test
	public void partLeavesAllChannels() throws Exception {
		String out = session("join Ann", "join Bob", "Ann: /part", "Ann: hi");
		assertTrue(out.endsWith("[to Ann] You have left all channels.\n[to Ann] You are not in a channel.\n"));
	}

	@Test
	public void c1ReachesChannels1To19FromThem() throws Exception {
		String out = session("join Ann", "join Bob", "join Cat", "Ann: /join 5", "Cat: /join 20",
				"Ann: /c1 hi  there", "Cat: /c1 hi", "Ann: /c1", "Ann: /part", "Ann: /c1 hi");
		// The double space is gone because the server splits command arguments on runs of
		// whitespace.
		assertTrue(out.contains("[to Ann] # 01: <Ann> hi there\n"));
		assertTrue(out.contains("[to Bob] # 01: <Ann> hi there\n"));
		assertFalse(out.contains("[to Cat] # 01"));
		assertTrue(out.endsWith("[to Cat] You are not in the right channel to use this command.\n[to Ann] /c1 MESSAGE\n"
				+ "[to Ann] You have left all channels.\n[to Ann] You are not in a channel.\n"));
	}

	@Test
	public void consoleCannotUseCommands() throws Exception {
		assertTrue(session("/join 5").endsWith("[to CONSOLE] Not a console command you silly goose!\n"));
	}
}
