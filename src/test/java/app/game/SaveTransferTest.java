package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.ui.BattleScreen;
import app.ui.MainMenuScreen;
import app.ui.Panels;
import main.GameCanvas;
import main.GameHarness;
import sns.ProfileLink;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Map 169's save-upload script, then the title's chapter-2 download of that save, against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTransferTest {

	@BeforeClass
	public static void startServerAndGame() throws Exception {
		server.StandInServer.main(new String[] {"8765", "stubs/server/seed.txt"});
		Panels.startInMap();
	}

	/** Talks to the scholar (object 12) and chooses "upload save". */
	static void upload() {
		GameData.lastPlayer = GameData.activeCharacter.loadItem((short) 12);
		Panels.answer("55");
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameData.lastPlayer == null;
			}
		}, 10000);
		Panels.waitForDepth(1);
	}

	@Test
	public void a_uploadWithoutLoginStoresNothingThenTheScholarUploadsTheSave() {
		upload();
		assertNull(GameData.downloadSword(false));
		ProfileLink.saveCredentials("alice", "alice123", false);
		GameData.activeHeroes[0].setStat((byte) 0, 9);
		upload();
		assertNotNull(GameData.downloadSword(false));
	}

	@Test
	public void b_titleDownloadsTheChapterTwoSaveAndStartsWithItsLevels() {
		GameCanvas.instance.scene.setParent(new MainMenuScreen());
		GameHarness.waitForScene(MainMenuScreen.class, 5000);
		GameHarness.pause(1000);
		GameHarness.press(53);
		Panels.answer("8555555");
		GameHarness.waitForScene(BattleScreen.class, 15000);
		assertEquals(9, GameData.activeHeroes[0].getStat(0));
	}
}
