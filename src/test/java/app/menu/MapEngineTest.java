package app.menu;

import static app.ui.Panels.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameData;
import app.game.Monster;
import app.game.Unit;
import app.ui.BaseScreen;
import app.ui.BattleScreen;
import app.ui.Panels;
import app.widget.Dialog;
import app.widget.Popup;

import main.GameHarness;

import org.junit.BeforeClass;
import org.junit.Test;

/** Map 169/170 played with keys: walking, NPC scripts on key 5, map change, quest text, save and load. */
public class MapEngineTest {

	@BeforeClass
	public static void reachMap() throws Exception {
		Panels.startInMap();
		// Waits out the map's auto script before the first test.
		idle();
	}

	/** Waits for the map scene of the given map. */
	static void onMap(final int id) {
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.scene() instanceof BattleScreen && GameData.mapEngine != null
						&& GameData.mapEngine.mapId == id;
			}
		}, 15000);
	}

	/** Waits for a freshly loaded map, closing the message of map 169's auto script. */
	static void loaded(int id) {
		onMap(id);
		if (id == 169) {
			// Map 169's auto script greets each load with a message.
			answer("5");
		}
		idle();
	}

	static void idle() {
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// Idle means no script is running and no popup is on top.
				return GameData.runningScript == null && !(BaseScreen.peekPanel() instanceof Popup);
			}
		}, 10000);
	}

	static Unit hero() {
		return GameData.activeHeroes[0];
	}

	static void at(int x, int y, int facing) {
		// Tiles are 16 pixels, so tile 6 is pixel 96.
		hero().pixelX = x << 4;
		hero().pixelY = y << 4;
		hero().facing = (byte) facing;
	}

	static void assertTile(Unit unit, int x, int y) {
		assertEquals(x + "," + y, unit.getTileX() + "," + unit.getTileY());
	}

	@Test
	public void walkingTalkToNpcJoinAndFollowers() {
		at(6, 10, 1);
		// The second press is stopped by the girl (object 9) on 4,10; once she has joined, that
		// tile is free.
		GameHarness.keys("44");
		assertTile(hero(), 5, 10);
		assertEquals(1, hero().facing);
		GameHarness.press(53);
		assertTrue(BaseScreen.peekPanel() instanceof Dialog);
		answer("55");
		idle();
		Monster girl = GameData.mapEngine.findObjectById((short) 9);
		// Joining hides and deactivates her map object.
		assertFalse(girl.visible || girl.active);
		assertEquals(2, GameData.activeHeroes.length);
		GameHarness.keys("4");
		assertTile(hero(), 4, 10);
		GameHarness.keys("666");
		assertTile(hero(), 7, 10);
		// The follower walks one tile behind the lead.
		assertTile(GameData.activeHeroes[1], 6, 10);
		// water to the right, a tree above
		at(8, 1, 2);
		GameHarness.keys("62");
		// Neither key moves the hero, but the last one still turns him.
		assertTile(hero(), 8, 1);
		assertEquals(3, hero().facing);
	}

	@Test
	public void signChangesMapAndBackKeepingMapState() {
		// Hidden here to show that map 169's object state survives the trip to map 170.
		GameData.mapEngine.findObjectById((short) 12).visible = false;
		at(17, 12, 0);
		GameHarness.press(53);
		answer("5");
		loaded(170);
		assertTile(hero(), 1, 7);
		GameHarness.keys("45");
		answer("5");
		loaded(169);
		assertTile(hero(), 17, 12);
		assertFalse(GameData.mapEngine.findObjectById((short) 12).visible);
	}

	@Test
	public void questTextReplaysOnKey9AndSurvivesSaveAndLoad() {
		at(5, 7, 3);
		GameHarness.press(53);
		answer("5555");
		idle();
		assertEquals(66, GameData.taskScript.type);
		GameHarness.press(57);
		assertTrue(BaseScreen.peekPanel() instanceof Dialog);
		answer("5");
		idle();
		// save at the crystal, forget the quest, load the save from the '#' menu
		at(7, 9, 0);
		GameHarness.press(53);
		answer("5555");
		idle();
		// Cleared so that only the loaded save can bring the quest back.
		GameData.taskScript = null;
		// '#' opens the system menu and '8' moves down one row.
		GameHarness.keys("#8");
		GameHarness.press(53);
		answer("5855");
		loaded(169);
		assertEquals(66, GameData.taskScript.type);
		GameHarness.press(57);
		assertTrue(BaseScreen.peekPanel() instanceof Dialog);
		answer("5");
		idle();
	}
}
