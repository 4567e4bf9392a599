package sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import app.ui.MainMenuScreen;
import main.GameCanvas;
import main.GameHarness;
import main.MainMIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The community screen driven from the main menu against the stand-in server, one step per test, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {

	/**
	 * Tests run in name order and share state. b_ logs in as alice and leaves the screen open; c_
	 * and d_ work on that screen, and e_ and f_ also rely on that login.
	 */
	@BeforeClass
	public static void startServerAndGame() throws Exception {
		server.StandInServer.main(new String[] {"8765", "stubs/server/seed.txt"});
		GameHarness.start();
		GameHarness.press(53);
		GameHarness.waitForScene(MainMenuScreen.class, 5000);
		GameHarness.pause(1000);
	}

	/** Selects main-menu item 3 (community) or 7 (exit) and waits for the community screen. */
	static void openFromMenu(String moves) {
		// '4' is key 52 and '6' key 54. "666" reaches row 3 and "6666666" row 7 only if the seven
		// '4' presses leave the menu on row 0.
		GameHarness.keys("4444444" + moves);
		// Pressed on another thread so that this one can poll for the community canvas while
		// press() is still waiting.
		new Thread() {
			public void run() {
				GameHarness.press(53);
			}
		}.start();
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Display.getDisplay(MainMIDlet.instance).getCurrent() == PhoneBuddyCanvas.instance
						&& PhoneBuddyCanvas.instance != null;
			}
		}, 5000);
		GameHarness.pause(300);
	}

	static Object get(String name) {
		try {
			Field field = PhoneBuddyCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(PhoneBuddyCanvas.instance);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void key(int code) {
		// Sent straight to the canvas with no release; the pause lets it react.
		PhoneBuddyCanvas.instance.keyPressed(code);
		GameHarness.pause(80);
	}

	/** Moves the focus (down, then up) to the item whose text or action contains the text, and presses fire. */
	static void fire(String text) {
		// Steps 0 to 39 press -2 and steps 40 to 119 press -1, so an item above the start is found
		// after passing back over the start.
		for (int dir = -2, i = 0; i < 120; i++) {
			Object[] focus = (Object[]) get("focusItem");
			Object[] item = focus == null ? null : (Object[]) focus[1];
			// Matches either item[2] or item[5].
			if (item != null && (item[2] + "|" + item[5]).indexOf(text) >= 0) {
				key(-5);
				return;
			}
			dir = i == 40 ? -1 : dir;
			key(dir);
		}
		throw new AssertionError("no item " + text);
	}

	/** Waits until the request in progress ends and returns the message on screen. */
	static String settle() {
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// 20 s covers the server round trip of the request in progress.
				return ((Integer) get("mode")).intValue() == 0 && ((Integer) get("navDirection")).intValue() <= 0;
			}
		}, 20000);
		GameHarness.pause(150);
		String[] lines = (String[]) get("messageLines");
		// Lines are joined without separators; no message gives "".
		return lines == null ? "" : String.join("", lines);
	}

	/** The texts of a tab's rows (or of the dialog when tab is -1), joined by '|'. */
	static String page(int tab) {
		Vector rows = (Vector) (tab < 0 ? get("dialogItems") : ((Object[]) get("screenPages"))[tab]);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; rows != null && i < rows.size(); i++) {
			Object[] row = (Object[]) rows.elementAt(i);
			Vector items = tab < 0 ? new Vector() : (Vector) row[1];
			if (tab < 0) {
				// Each dialog row is wrapped as a one-item row so that the same type filter
				// applies.
				items.addElement(new Object[] {row[0], false, row[1]});
			}
			for (int k = 0; k < items.size(); k++) {
				Object[] item = (Object[]) items.elementAt(k);
				// Only items of type "1" or "3" add their text, and each text ends with '|'.
				sb.append(item[0].equals("1") || item[0].equals("3") ? item[2] + "|" : "");
			}
		}
		return sb.toString();
	}

	/** Answers the text box the screen opened. */
	static void type(String text) {
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof TextBox;
			}
		}, 5000);
		TextBox box = (TextBox) Display.getDisplay(MainMIDlet.instance).getCurrent();
		box.setString(text);
		// A new OK command is passed instead of one taken from the box.
		PhoneBuddyCanvas.instance.commandAction(new Command("ok", Command.OK, 0), box);
		GameHarness.pause(200);
	}

	static void leave() {
		key(-6);
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Display.getDisplay(MainMIDlet.instance).getCurrent() == GameCanvas.instance;
			}
		}, 5000);
		GameHarness.pause(300);
	}

	@Test
	public void a_communityOpensAndRegisteringLogsIn() {
		openFromMenu("666");
		fire("REG_ID");
		settle();
		assertEquals(10, ((Integer) get("screenState")).intValue());
		key(-6);
		settle();
		assertTrue(page(0), page(0).startsWith("v 1.2.5|用户名:p100"));
		// "v 1.2.5|用户名:" is 12 chars long, so 12..17 is the five-char registered name, which must
		// equal the saved profile.
		assertEquals(ProfileLink.loadProfile(null, null)[0], page(0).substring(12, 17));
		assertTrue(page(3), page(3).startsWith("好友|alice|bob|"));
		assertTrue(page(6), page(6).indexOf("三国战记") > 0);
		leave();
	}

	@Test
	public void b_wrongPasswordFailsThenLoginFillsTabs() {
		openFromMenu("666");
		fire("用户名:");
		type("alice");
		fire("密码:");
		type("wrong");
		fire("游戏评分");
		assertEquals("登录失败,用户名或密码错误!", settle());
		key(-5);
		fire("密码:");
		type("alice123");
		fire("好友");
		settle();
		assertEquals("v 1.2.5|用户名:alice|密码:******|[显示]|", page(0));
		// The account registered in a_ now shows among alice's friends.
		assertTrue(page(3), page(3).startsWith("好友|bob|p100"));
		assertEquals("推荐游戏|仙剑奇缘|", page(4));
		assertEquals("游戏动态|游戏官网|公告|最新动态|[刷新]|", page(7));
		assertEquals("alice", ProfileLink.loadProfile(null, null)[0]);
	}

	@Test
	public void c_ratingPostingAndReplyingShowOnRefresh() {
		fire("游戏评分");
		fire("poll:3");
		assertEquals("评分成功!", settle());
		key(-5);
		fire("留言板");
		fire("sendPL");
		type("hello all");
		settle();
		assertTrue(page(2), page(2).startsWith("留言板|hello all|这个游戏真好玩!|"));
		fire("hello all");
		settle();
		// The thread opens with the post alone; replies follow it, numbered from [#1].
		assertEquals("alice：hello all|", page(-1));
		// -6 in the thread opens the text box for a reply.
		key(-6);
		type("me too");
		settle();
		fire("hello all");
		settle();
		assertEquals("alice：hello all|[#1]alice：me too|", page(-1));
		key(-7);
	}

	@Test
	public void d_gameInfoOpens() {
		fire("热门游戏");
		fire("三国战记");
		settle();
		assertEquals("热门策略游戏。|", page(-1));
		key(-7);
	}

	@Test
	public void e_phoneBookImportInvitesTheContactsNotYetPlaying() throws Exception {
		File contacts = File.createTempFile("contacts", ".txt");
		FileOutputStream out = new FileOutputStream(contacts);
		out.write("Carol;13700000003\nBob;13900000002\nDave;136-0000 0004\n".getBytes("UTF-8"));
		out.close();
		// Points the phone book at this file before the import reads it.
		System.setProperty("pim.contacts", contacts.getPath());
		fire("好友");
		fire("upPhoneMumber");
		settle();
		// Of the three contacts, only Bob's number belongs to an account, which leaves two to
		// invite.
		assertEquals("电话簿中有1位好友已注册,还可以邀请2位好友。|", page(-1));
		key(-6);
		GameHarness.pause(300);
		assertEquals(2, ((Vector) get("contacts")).size());
		key(-6);
		assertEquals("已发出2条邀请,谢谢!", settle());
		Vector sent = org.microemu.cldc.sms.Connection.sent;
		assertEquals(2, sent.size());
		assertEquals("13700000003", ((String[]) sent.elementAt(0))[0]);
		// Dave's number is sent as written, with its hyphen and space.
		assertEquals("136-0000 0004", ((String[]) sent.elementAt(1))[0]);
		assertTrue(((String[]) sent.elementAt(1))[1].startsWith("我在玩轩辕剑-天之痕-三章"));
		key(-5);
		leave();
	}

	@Test
	public void f_exitPassesThroughCommunityAndEndsTheGame() throws Exception {
		openFromMenu("6666666");
		// Still alice, because the login from b_ lasts while the game runs.
		assertEquals("alice", get("userName"));
		key(-6);
		// Taken before the exit so that the thread's end can be awaited.
		Field field = GameCanvas.class.getDeclaredField("gameThread");
		field.setAccessible(true);
		final Thread game = (Thread) field.get(GameCanvas.instance);
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return !game.isAlive();
			}
		}, 5000);
		assertFalse(game.isAlive());
	}
}
