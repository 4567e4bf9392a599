package app.script;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameData;
import app.game.Monster;
import app.game.Unit;
import app.ui.Panels;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Scripts parsed from bytes and run by the game thread on map 169, one command family per test. */
public class ScriptTaskTest {

	@BeforeClass
	public static void reachMap() throws Exception {
		Panels.startInMap();
		// Lets any script already running finish before a test hands over its own.
		run(null, "");
	}

	/** Node bytes as the map files hold them; f = key+value items split by '|' (A B C E F G H I J, t text, n name). */
	static byte[] n(int type, String f, byte[]... kids) throws IOException {
		int[] v = new int[9];
		String[] tn = {"", ""};
		for (String kv : f.isEmpty() ? new String[0] : f.split("\\|")) {
			// Indexes 0..8 are number fields, 9 is the text and 10 the name; a letter outside the
			// list gives -1 and throws on v[-1].
			int k = "ABCEFGHIJtn".indexOf(kv.charAt(0));
			if (k < 9) v[k] = Integer.parseInt(kv.substring(1));
			else tn[k - 9] = kv.substring(1);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(type);
		// A, B and C are written as single bytes, so out-of-range values wrap; E and F are written
		// as ints, G to J as shorts.
		for (int k = 0; k < 3; k++) out.writeByte(v[k]);
		out.writeInt(v[3]);
		out.writeInt(v[4]);
		for (int k = 5; k < 9; k++) out.writeShort(v[k]);
		out.writeUTF(tn[0]);
		out.writeUTF(tn[1]);
		// Battle and shop nodes carry a fixed tail. The first test expects it to parse as enemy 3
		// and music 6 for a battle node, and as trade items 4 and 5 for a shop node.
		if (type == 31) {
			out.write(new byte[] {0, 3, 0, 0, 0, 0, 1, 1, 6, 1});
		} else if (type == 40) {
			out.write(new byte[] {2, 0, 4, 0, 5});
		}
		// The child count is one byte, so a node holds at most 255 children.
		out.writeByte(kids.length);
		for (byte[] k : kids) out.write(k);
		return bytes.toByteArray();
	}

	static BattleStep parse(byte[] bytes) throws IOException {
		return BattleStep.parse(new DataInputStream(new ByteArrayInputStream(bytes)), null);
	}

	/** Hands the script to the game thread, answers each modal panel with the next key, waits for the end. */
	static void run(BattleStep s, String keys) {
		if (s != null) {
			// Only a non-null script is handed over; with null, run() just answers and waits.
			GameData.runningScript = s;
		}
		Panels.answer(keys);
		Panels.waitForScriptEnd(10000);
	}

	@Test
	public void toBytesAndParseAreInversesAndSelfDelimiting() throws IOException {
		byte[] script = n(4, "", n(1, "A1|B1|C2|E-7|F70000|G1|H-2|I3|J4|t你好|n村长"), n(31, ""), n(40, ""),
				n(2, "", n(18, "t是", n(28, "")), n(18, "t否")));
		BattleStep root = parse(script);
		// Writing back must give the same bytes, fields and Chinese text included.
		assertArrayEquals(script, root.toBytes());
		assertEquals(3, root.children[1].enemyId1);
		assertEquals(6, root.children[1].musicId);
		assertArrayEquals(new int[] {4, 5}, root.children[2].tradeItems);
		// Parent links lead from the grandchild two levels up to the choice node.
		assertTrue(root.children[3].children[0].children[0].parent.parent == root.children[3]);
		// a save reads the node in the middle of its stream and goes on reading after it
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(root.toBytes());
		out.writeShort(1234);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("村长", BattleStep.parse(in, null).children[0].name);
		assertEquals(1234, in.readShort());
	}

	@Test
	public void sequenceIfParallelBagRoomAndBreak() throws IOException {
		GameData.gold = 0;
		BattleStep s = parse(n(4, "",
				n(16, "A0|B200|C1|E0", n(36, "G-1|H1")),
				n(16, "A0|B200|C0|E0", n(36, "G-1|H1000")),
				n(17, "", n(53, "G3"), n(36, "G-1|H10")),
				n(43, "G-1|H5", n(19, "", n(36, "G-1|H100")), n(20, "", n(36, "G-1|H1000"))),
				n(27, "", n(28, ""), n(36, "G-1|H1000")),
				n(36, "G-1|H1000")));
		run(s, "");
		// 111 = 1 + 10 + 100; each 1000 sits on a branch not taken or after the break, so none of
		// them may run.
		assertEquals(111, GameData.gold);
		assertTrue(s.isDone());
	}

	@Test
	public void itemsGoldAndExchange() throws IOException {
		int letters = GameData.countOwned(GameData.getItem(40));
		int ingots = GameData.countOwned(GameData.getItem(1001));
		run(parse(n(4, "", n(12, "A40|B2"), n(36, "G-1|A1|H50"), n(69, "G40|H1|I1001|J1"))), "5");
		// Node 12 gives two letters and the exchange trades one of them for an ingot, a net gain
		// of one each.
		assertEquals(letters + 1, GameData.countOwned(GameData.getItem(40)));
		assertEquals(ingots + 1, GameData.countOwned(GameData.getItem(1001)));
		// The result is exactly 50 with no reset beforehand, so the A1 form sets the gold rather
		// than adding to it.
		assertEquals(50, GameData.gold);
		// too few to give: nothing changes
		run(parse(n(69, "G40|H99|I1001|J1")), "5");
		assertEquals(ingots + 1, GameData.countOwned(GameData.getItem(1001)));
	}

	@Test
	public void partyJoinLeaveAndHeroStat() throws IOException {
		run(parse(n(4, "", n(35, "A1|B0"), n(15, "G1|A1|B0|H5"))), "");
		assertEquals(2, GameData.activeHeroes.length);
		Unit joined = GameData.activeHeroes[1];
		assertEquals(1, joined.typeId);
		assertEquals(5, joined.getStat(0));
		// The newcomer appears where the leader stands.
		assertEquals(GameData.activeHeroes[0].pixelX, joined.pixelX);
		run(parse(n(35, "A1|B1")), "");
		assertEquals(1, GameData.activeHeroes.length);
	}

	@Test
	public void npcStateWalkFaceTeleportAndChest() throws IOException {
		Monster scholar = GameData.mapEngine.findObjectById((short) 12);
		run(parse(n(4, "", n(14, "G12|A7|H14|I6|B4|C2"), n(5, "G12|A0|I2|H4|B0"), n(6, "A12|B3"), n(9, "I-1|G6|H6"))), "");
		assertEquals(16 << 4, scholar.pixelX);
		assertEquals(6 << 4, scholar.pixelY);
		assertEquals(3, scholar.facing);
		assertTrue(scholar.passable);
		// I-1 keeps the current map and moves the hero to (6, 6).
		assertEquals(6, GameData.activeHeroes[0].getTileX());
		assertEquals(6, GameData.activeHeroes[0].getTileY());
		// a chest is the object whose script runs: it opens, pays out and goes inactive
		Monster chest = GameData.mapEngine.findObjectById((short) 7);
		int gold = GameData.gold;
		BattleStep open = GameData.mapEngine.loadScript((short) 7);
		run(open, "5");
		assertEquals(gold + 200, GameData.gold);
		assertFalse(chest.active);
	}

	@Test
	public void talkChoiceAndMessage() throws IOException {
		GameData.gold = 0;
		BattleStep talk = parse(n(1, "A0|C0|G0|H4|t你好"));
		BattleStep s = BattleStep.sequence(new BattleStep[] {talk,
				parse(n(2, "", n(18, "t甲", n(36, "G-1|H1")), n(18, "t乙", n(36, "G-1|H2")))),
				BattleStep.showText("完", (byte) 1)});
		// Keys: 5 closes the talk, 8 moves to the second choice, 5 picks it and 5 closes the final
		// message.
		run(s, "5855");
		// n() wrote an empty name; running the talk fills it in.
		assertEquals("村长", talk.name);
		// Gold was reset to 0, so 2 shows that the second choice ran and the first did not.
		assertEquals(2, GameData.gold);
	}
}
