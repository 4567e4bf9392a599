package app.screen;

import static app.ui.Panels.top;
import static app.ui.Panels.waitForDepth;
import static app.ui.Panels.waitForTop;
import static main.GameHarness.press;
import static main.GameHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.game.GameData;
import app.game.Unit;
import app.ui.BattleScreen;
import app.ui.MainMenuScreen;
import app.ui.Panels;
import app.widget.Dialog;
import app.widget.EquipForm;
import app.widget.ListDialog;
import effect.BaseEffect;
import main.GameHarness;

import org.junit.BeforeClass;
import org.junit.Test;

/** Map 169's trader (buy and sell) and its save stone, whose slot the title menu's load list then loads. */
public class ShopAndSavePointTest {

	@BeforeClass
	public static void startInMap() throws Exception {
		Panels.startInMap();
	}

	/** Walks one tile (or turns, when the way is blocked) and waits until the hero stands still on a tile. */
	private static void step(int key) {
		press(key);
		final Unit hero = GameData.activeHeroes[0];
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// Tiles are 16 pixels, so a multiple of 16 on both axes means the step has
				// finished.
				return hero.pixelX % 16 == 0 && hero.pixelY % 16 == 0;
			}
		}, 3000);
	}

	/** Walks from the start (7,10) or the save stone (9,9) next to the trader at (10,8), facing him. */
	private static void goToTrader() {
		// From the start (x = 7), two steps right reach column 9; from the save stone the hero is
		// already in column 9.
		if (GameData.activeHeroes[0].pixelX == 7 * 16) {
			step(54);
			step(54);
		}
		while (GameData.activeHeroes[0].pixelY > 8 * 16) {
			step(50);
		}
		// Pressed at (9, 8), this turns the hero toward the trader instead of stepping into him.
		step(54);
		assertEquals(9 * 16, GameData.activeHeroes[0].pixelX);
		assertEquals(8 * 16, GameData.activeHeroes[0].pixelY);
	}

	/** Talks to the trader and picks an entry of the trade menu (0 buy, 1 sell). */
	private static void trade(int entry) {
		goToTrader();
		press(53);
		waitForTop(Dialog.class);
		press(53);
		waitForTop(Dialog.class);
		for (int i = 0; i < entry; i++) {
			// 56 moves the menu cursor down one entry.
			press(56);
		}
		press(53);
		waitForTop(ListDialog.class);
	}

	@Test
	public void buyingTakesTheGoldAndAddsTheItemUnlessGoldIsShort() {
		BaseEffect item = GameData.getItem(4);
		int owned = GameData.countOwned(item);
		// With one gold short, the purchase must be refused and the list must reopen with gold and
		// stock unchanged.
		GameData.gold = item.price - 1;
		trade(0);
		press(53);
		waitForTop(Dialog.class);
		press(53);
		waitForTop(ListDialog.class);
		assertEquals(item.price - 1, GameData.gold);
		assertEquals(owned, GameData.countOwned(item));
		GameData.gold = item.price + 10;
		press(53);
		waitForTop(Dialog.class);
		press(53);
		waitForTop(ListDialog.class);
		// Price + 10 gold, less the price, leaves exactly 10.
		assertEquals(10, GameData.gold);
		assertEquals(owned + 1, GameData.countOwned(item));
		press(-7);
		waitForDepth(1);
	}

	@Test
	public void sellingGivesHalfThePriceAndTakesOneItem() {
		// Adds one of item 4 so the sell list is not empty.
		GameData.countItem(4, 1);
		int gold = GameData.gold;
		BaseEffect item = GameData.getSlotItem(GameData.listItemsByCategory((byte) 0, true)[0]);
		int owned = GameData.countOwned(item);
		trade(1);
		press(53);
		waitForTop(Dialog.class);
		press(53);
		waitForTop(ListDialog.class);
		// The sale pays half the price, rounded down by integer division: a price of 25 sells for
		// 12.
		assertEquals(gold + item.price / 2, GameData.gold);
		assertEquals(owned - 1, GameData.countOwned(item));
		press(-7);
		waitForDepth(1);
	}

	@Test
	public void saveStoneSavesASlotThatTheTitleLoadListLoads() {
		goToTrader();
		// Down to (9, 9), where the load must put the hero back, then left toward the stone.
		step(56);
		step(52);
		press(53);
		waitForTop(Dialog.class);
		press(53);
		waitForTop(Dialog.class);
		press(53);
		waitForTop(ListDialog.class);
		// Gold is set while the slot list is open, so the save holds 321 and the later load must
		// restore it over the 0 set on the title screen.
		GameData.gold = 321;
		press(56);
		press(53);
		waitForTop(Dialog.class);
		press(53);
		waitForDepth(1);
		// Slot index 1 is the second entry, reached with one press of 56.
		assertNotNull(GameData.loadSaveSlots()[1]);

		// '#' opens the game menu; its sixth entry, then the second answer, leads back to the
		// title.
		press('#');
		waitForTop(EquipForm.class);
		for (int i = 0; i < 5; i++) {
			press(56);
		}
		press(53);
		waitForTop(Dialog.class);
		press(56);
		press(53);
		GameHarness.waitForScene(MainMenuScreen.class, 5000);
		GameData.gold = 0;
		press(54);
		press(53);
		waitForTop(ListDialog.class);
		press(56);
		press(53);
		waitForTop(Dialog.class);
		press(56);
		press(53);
		waitForTop(Dialog.class);
		press(53);
		// Loading resumes on the map scene (BattleScreen) with the saved gold and position.
		GameHarness.waitForScene(BattleScreen.class, 15000);
		waitForTop(Dialog.class);
		assertEquals(321, GameData.gold);
		assertEquals(9 * 16, GameData.activeHeroes[0].pixelX);
		assertEquals(9 * 16, GameData.activeHeroes[0].pixelY);
	}
}
