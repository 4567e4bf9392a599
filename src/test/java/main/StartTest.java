package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameData;
import app.game.Unit;
import app.ui.BattleScreen;
import app.ui.MainMenuScreen;
import app.widget.Popup;

import org.junit.Test;

/** The game started as a phone starts it: data loaded, title menu, new game, map 169 drawn from the shipped files. */
public class StartTest {

	@Test
	public void newGameReachesMap169DrawnWithTilesAndTheWalkingHero() throws Exception {
		GameHarness.start();
		GameHarness.press(53);
		GameHarness.waitForScene(MainMenuScreen.class, 5000);
		GameHarness.press(53);
		GameHarness.press(53);
		GameHarness.waitForScene(BattleScreen.class, 15000);
		GameHarness.waitForPanel(Popup.class, 10000);
		GameHarness.press(53);
		final Unit hero = GameData.activeHeroes[0];
		// Polled because the game thread paints the map; both colours must show before the test
		// goes on.
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				int[] px = new int[240 * 320];
				GameHarness.screen().getRGB(px, 0, 240, 0, 0, 240, 320);
				// Once 8 is taken off y, the hero sample lies at pixelX - viewX + 8, pixelY -
				// viewY + 8. The corner sample at 24 - viewX, 24 ignores viewY.
				int x = hero.pixelX - GameData.mapEngine.viewX + 8;
				int y = hero.pixelY - GameData.mapEngine.viewY + 16;
				// body of the hero's set r0 above the feet; ground tile 0 of tileset t0 at the map corner
				return (px[(y - 8) * 240 + x] & 0xFFFFFF) == 0x2060C0
						&& (px[(16 + 8) * 240 + 16 + 8 - GameData.mapEngine.viewX] & 0xFFFFFF) == 0x4A8A3A;
			}
		}, 10000);
		assertEquals(169, GameData.mapEngine.mapId);
		assertTrue(GameData.activeHeroes.length > 0);
		// 7 * 16 = 112 and 10 * 16 = 160.
		assertEquals(7 * 16, hero.pixelX);
		assertEquals(10 * 16, hero.pixelY);
	}
}
