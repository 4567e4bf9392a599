package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.game.GameData;
import app.ui.Panels;
import main.GameHarness;
import main.MainMIDlet;
import sns.AppSettings;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map's no-encounter offer (key 0): the player confirms, the stand-in answers unpaid, nothing is granted and the game goes on. */
public class UnpaidPurchaseTest {

	@BeforeClass
	public static void reachMap() throws Exception {
		Panels.startInMap();
	}

	static void confirmPurchase() {
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof Form;
			}
		}, 5000);
		AppSettings.prompt.commandAction(AppSettings.CONFIRM, null);
	}

	@Test
	public void noEncounterKeyZeroAnswersUnpaid() {
		int ingots = GameData.countOwned(GameData.getItem(1001));
		GameHarness.press(48);
		confirmPurchase();
		Panels.waitForDepth(2);
		Panels.waitForDepth(1);
		assertFalse(GameData.isExtraUnlocked() || GameData.trialMode);
		assertEquals(ingots, GameData.countOwned(GameData.getItem(1001)));
	}
}
