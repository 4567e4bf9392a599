package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameData;
import app.ui.BattleScreen;
import app.ui.MainMenuScreen;
import app.widget.Dialog;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadsDataThenTitleMenuThenNewGameReachesMap169() throws Exception {
		GameHarness.start();
		GameHarness.waitForPanel(Dialog.class, 5000);
		GameHarness.press(53);
		GameHarness.waitForScene(MainMenuScreen.class, 5000);
		GameHarness.pause(500);
		GameHarness.press(53);
		GameHarness.waitForPanel(Dialog.class, 5000);
		GameHarness.press(53);
		GameHarness.waitForScene(BattleScreen.class, 15000);
		assertEquals(169, GameData.activeCharacter.mapId);
		assertTrue(GameData.activeHeroes.length > 0);
		assertEquals(7 * 16, GameData.activeHeroes[0].pixelX);
		assertEquals(10 * 16, GameData.activeHeroes[0].pixelY);
	}
}
