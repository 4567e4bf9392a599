package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import main.GameHarness;

import org.junit.BeforeClass;
import org.junit.Test;

/** The key rules of list dialogs, messages and tabbed windows (handleKey/update as the modal loop calls them). */
public class DialogTest {

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
	}

	private static final String[] ITEMS = {"a", "b", "c"};

	@Test
	public void listMovesWithWrapConfirmsWithOneAndCancelsWithTwoOnlyWithABackIcon() {
		// Icon 4 has no back action, so -7 is ignored and only -6 ends the list.
		Dialog noBack = Dialog.showOptions(ITEMS, (byte) 0, (byte) 4, true);
		// 50 on the first row wraps to the last.
		noBack.handleKey(50, 0);
		assertEquals("c", noBack.getSelectedLabel());
		noBack.handleKey(56, 0);
		// A held key does not stop the move: c wraps to a, then moves on to b.
		noBack.handleKey(56, 53);
		assertEquals("b", noBack.getSelectedLabel());
		noBack.handleKey(-7, 0);
		assertFalse(noBack.closed);
		noBack.handleKey(-6, 0);
		assertTrue(noBack.closed);
		// -6 gives result 1; the back key gives result 2, as icons 1 and 2 show below.
		assertEquals(1, noBack.result);
		for (byte icon = 1; icon <= 2; icon++) {
			Dialog back = Dialog.showOptions(ITEMS, (byte) 0, icon, true);
			back.handleKey(-7, 0);
			assertTrue(back.closed);
			assertEquals(2, back.result);
		}
	}

	@Test
	public void nonModalListTellsItsListenerOnCommitAndStaysOpenUntilClosedOnce() {
		// events[0] counts onShow calls and events[1] onHide calls.
		final int[] events = new int[2];
		final Dialog menu = Dialog.createActionMenu(ITEMS, (byte) 0, (byte) 4, false, false);
		menu.setListener(new CommandListener2() {
			public void onShow(Command2 panel) {
				assertSame(menu, panel);
				events[0]++;
			}

			public void onHide(Command2 panel) {
				events[1]++;
			}
		});
		// Committing a non-modal menu calls onShow and keeps the menu open.
		menu.handleKey(53, 0);
		assertEquals(1, events[0]);
		assertFalse(menu.closed);
		menu.close();
		// The second close must not call onHide again.
		menu.close();
		assertEquals(1, events[1]);
	}

	@Test
	public void messagesCloseAfterTheirTimeOrOnAKeyAfterTheLastPage() {
		// A time of 0 closes on the first update; -1 waits for a key.
		Dialog timed = Dialog.showMessage("x", 0L);
		timed.update();
		assertTrue(timed.closed);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			text.append("line\n");
		}
		Dialog untilKey = Dialog.showMessage(text.toString(), -1L);
		untilKey.update();
		// A held key with no new press does not close the message.
		untilKey.handleKey(0, 53);
		assertFalse(untilKey.closed);
		untilKey.handleKey(53, 0);
		assertFalse("a key first shows the next page", untilKey.closed);
		// 40 presses bound the loop, so a message that never closes fails below instead of
		// hanging.
		for (int i = 0; i < 40 && !untilKey.closed; i++) {
			untilKey.handleKey(53, 0);
		}
		assertTrue(untilKey.closed);
	}

	static class Page extends MenuScreen {
		/**
		 * Counts buildLayout calls and keeps the last key sent to the page.
		 */
		int builds = 0;
		int lastKey = 0;

		Page(String title) {
			super(title);
		}

		protected void buildLayout() {
			builds++;
		}

		public void handleKey(int key, int heldKey) {
			lastKey = key;
		}

		protected void onUpdate() {
		}
	}

	@Test
	public void windowBuildsPagesOnceWhenFirstNeededPagesWithLeftRightAndClosesWithTwo() {
		EquipForm window = new EquipForm(0, 0, 240, 320);
		Page one = new Page("one");
		Page two = new Page("two");
		window.addPage(one);
		window.addPage(two);
		// Pages are built when first shown, not on addPage.
		assertEquals(0, one.builds);
		assertEquals("one", window.getSelectedLabel());
		window.handleKey(54, 0);
		assertEquals("two", window.getSelectedLabel());
		window.handleKey(54, 0);
		assertEquals("one", window.getSelectedLabel());
		window.handleKey(52, 0);
		assertEquals("two", window.getSelectedLabel());
		assertEquals(1, one.builds);
		assertEquals(1, two.builds);
		// The page gets its size before it is laid out.
		assertTrue(two.screenWidth > 0 && two.screenHeight > 0);
		window.handleKey(56, 0);
		assertEquals(56, two.lastKey);
		window.handleKey(-7, 0);
		assertTrue(window.closed);
		assertEquals(2, window.result);
		EquipForm single = new EquipForm(0, 0, 240, 320);
		single.addPage(one);
		single.handleKey(54, 0);
		// With one page, 54 goes to the page instead of switching pages.
		assertEquals("a single page gets left/right", 54, one.lastKey);
	}
}
