package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.game.GameData;
import app.game.Unit;
import app.ui.Panels;
import main.GameHarness;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map's purchase offers (key 0 no-encounter, the precious chest's master key): the player confirms, the stand-in answers unpaid, nothing is granted and the game goes on. */
public class UnpaidPurchaseTest {

	@BeforeClass
	public static void reachMap() throws Exception {
		Panels.startInMap();
	}

	@Test
	public void noEncounterKeyZeroAnswersUnpaid() {
		// Ingots (item 1001) are counted before and after; an unpaid answer must leave the count
		// unchanged.
		int ingots = GameData.countOwned(GameData.getItem(1001));
		// 48 is the MIDP '0' key, which opens the no-encounter offer.
		GameHarness.press(48);
		Panels.confirmPurchase();
		// The offer panel must rise to depth 2 and fall back to 1; if it never appears or never
		// closes, the test waits here until it times out.
		Panels.waitForDepth(2);
		Panels.waitForDepth(1);
		assertFalse(GameData.isExtraUnlocked() || GameData.trialMode);
		assertEquals(ingots, GameData.countOwned(GameData.getItem(1001)));
	}

	/** Map 169's precious chest offers the master key once; unpaid, nothing is unlocked, the chest opens as coded and the hero walks on. */
	@Test
	public void preciousChestMasterKeyAnswersUnpaid() {
		final Unit hero = GameData.activeHeroes[0];
		// Tile (4, 12) in pixels: 4 << 4 = 64 and 12 << 4 = 192, facing 2, from where fire reaches
		// the chest.
		hero.pixelX = 4 << 4;
		hero.pixelY = 12 << 4;
		hero.facing = 2;
		int ingots = GameData.countOwned(GameData.getItem(1001));
		int found = GameData.countOwned(GameData.getItem(19));
		GameHarness.press(53);
		Panels.answer("55");
		Panels.confirmPurchase();
		Panels.answer("5");
		Panels.waitForScriptEnd(8000);
		assertFalse(GameData.isFullVersion());
		assertEquals(ingots, GameData.countOwned(GameData.getItem(1001)));
		assertEquals(found + 1, GameData.countOwned(GameData.getItem(19)));
		assertFalse(GameData.mapEngine.findObjectById((short) 14).active);
		// Walking right to tile 5 shows that the script has given control back to the player.
		GameHarness.press(54);
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return hero.getTileX() == 5;
			}
		}, 3000);
	}
}
