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
		// Port 8765 is the one stored() asks. Alice's chapter-2 save must come from the seed file,
		// since no test uploads it.
		server.StandInServer.main(new String[] {"8765", "stubs/server/seed.txt"});
		Panels.startInMap();
	}

	/** Talks to the scholar (object 12) and chooses "upload save". */
	static void upload() {
		GameData.runningScript = GameData.mapEngine.loadScript((short) 12);
		Panels.answer("55");
		Panels.waitForScriptEnd(10000);
		// This returns only once the map alone is open again.
		Panels.waitForDepth(1);
	}

	/** The player's chapter-3 save as the store holds it, or null when it answers not found. */
	static byte[] stored(String user, String password) throws Exception {
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
				"http://127.0.0.1:8765/gs/downstore.do?gamecode=0110&saveid=swd3&u=" + user + "&p=" + password).openConnection();
		// Any answer other than 200 reads as null.
		return connection.getResponseCode() == 200 ? connection.getInputStream().readAllBytes() : null;
	}

	/**
	 * This runs before b_ by name order; b_ then replaces bob's credentials with alice's.
	 */
	@Test
	public void a_uploadWithoutLoginStoresNothingThenTheScholarUploadsTheSaveWhichIsNoChapterTwoSave() throws Exception {
		upload();
		assertNull(stored("bob", "bob123"));
		ProfileLink.saveCredentials("bob", "bob123", false);
		upload();
		assertNotNull(stored("bob", "bob123"));
		// Bob's upload is no chapter-2 save, so the download offers nothing.
		assertNull(GameData.downloadChapterSave(false));
	}

	@Test
	public void b_titleDownloadsAlicesChapterTwoSaveAndStartsWithItsLevelsAndTreasures() {
		ProfileLink.saveCredentials("alice", "alice123", false);
		GameCanvas.instance.scene.setNextScene(new MainMenuScreen());
		GameHarness.waitForScene(MainMenuScreen.class, 5000);
		GameHarness.pause(1000);
		GameHarness.press(53);
		Panels.answer("8555555");
		GameHarness.waitForScene(BattleScreen.class, 15000);
		// Stat 0 is the level; 8 comes from alice's save, not the new game's level 1.
		assertEquals(8, GameData.activeHeroes[0].getStat(0));
		assertEquals(1, GameData.countOwned(GameData.getItem(1010)));
		assertEquals(1, GameData.countOwned(GameData.getItem(153)));
		assertEquals(1, GameData.countOwned(GameData.getItem(1023)));
		assertEquals(0, GameData.countOwned(GameData.getItem(19)));
	}
}
