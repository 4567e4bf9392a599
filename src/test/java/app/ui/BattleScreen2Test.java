package app.ui;

import static main.GameHarness.pause;
import static main.GameHarness.press;
import static main.GameHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import app.game.GameData;
import app.game.Monster;
import app.game.Unit;
import app.widget.Command2;
import app.widget.Dialog;
import app.widget.EquipForm;
import app.widget.Popup;
import main.GameHarness;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Whole battles on maps 169 and 170, played with the keys: the party's turns, each action, victory and defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleScreen2Test {

	/**
	 * The current battle, set by started() and read by the helpers of both battle test classes.
	 */
	static BattleScreen2 battle;
	/**
	 * Message texts collected by backOnMap() and searched by shown().
	 */
	static Vector texts = new Vector();

	@BeforeClass
	public static void startInMap() throws Exception {
		Panels.startInMap();
		// The second hero makes a party of two, which a_ expects in partyUnits[1].
		GameData.activateHero(GameData.heroes[1]);
	}

	static Unit lead() {
		return GameData.activeHeroes[0];
	}

	static void at(int x, int y, int facing) {
		// Tiles to pixels at 16 per tile: (9, 16) becomes (144, 256).
		lead().pixelX = x << 4;
		lead().pixelY = y << 4;
		lead().facing = (byte) facing;
	}

	/** Walks right into the roaming monster with the given id, held still two tiles to the right. */
	static void touch(int id, int x, int y) {
		Monster monster = GameData.mapEngine.findObjectById((short) id);
		// AI mode 0 holds the monster still; the pause comes before it is placed.
		monster.setAiMode((byte) 0);
		pause(1000);
		// For example, touch(13, 14, 4) puts the wolf on tile (16, 4) and the hero on (14, 4), and
		// walking right meets it.
		monster.pixelX = (x + 2) << 4;
		monster.pixelY = y << 4;
		at(x, y, 0);
		press(54);
		started();
	}

	static void started() {
		GameHarness.waitForScene(BattleScreen2.class, 10000);
		battle = (BattleScreen2) GameHarness.scene();
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// The screen must be unlocked and both unit arrays set before any helper reads
				// them.
				return !battle.locked && battle.partyUnits != null && battle.opponentUnits != null;
			}
		}, 10000);
	}

	/** Waits for the action menu of the next hero and returns that hero. */
	static Unit turn() {
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// The menu is null between turns, hence the null check.
				return BattleScreen2.getMenu(battle) != null && BaseScreen.peekPanel() == BattleScreen2.getMenu(battle);
			}
		}, 20000);
		pause(100);
		return BattleScreen2.getSelectedUnit(battle);
	}

	/** Waits until the opponent has fallen or the next action menu is up (one blow in twenty-five misses); true if it fell. */
	static boolean fell(final Unit opponent) {
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return opponent.isDead() || BaseScreen.peekPanel() == BattleScreen2.getMenu(battle);
			}
		}, 20000);
		return opponent.isDead();
	}

	/** Picks an action menu entry; the target list (if any) is answered with fire. */
	static void choose(String label, boolean target) {
		Dialog menu = BattleScreen2.getMenu(battle);
		// The cursor moves at most 12 times; a label not reached by then fails the assertion.
		for (int i = 0; i < 12 && !label.equals(menu.getSelectedLabel()); i++) {
			press(56);
		}
		assertEquals(label, menu.getSelectedLabel());
		press(53);
		if (target) {
			Panels.waitForTop(ChoiceForm.class);
			press(53);
		}
	}

	static String text(Command2 dialog) throws Exception {
		java.lang.reflect.Field lines = Dialog.class.getDeclaredField("lines");
		lines.setAccessible(true);
		String[] shown = (String[]) lines.get(dialog);
		StringBuffer all = new StringBuffer();
		// Lines are joined without separators; null lines give an empty string.
		for (int i = 0; shown != null && i < shown.length; i++) {
			all.append(shown[i]);
		}
		return all.toString();
	}

	/** Closes each message with fire (keeping its text) until the map scene is back and its script has ended. */
	static void backOnMap() throws Exception {
		texts.removeAllElements();
		Command2 last = null;
		long end = System.currentTimeMillis() + 30000;
		// The map scene is BattleScreen; the wait ends once no popup is up and no script is
		// running.
		while (!(GameHarness.scene() instanceof BattleScreen && !(BaseScreen.peekPanel() instanceof Popup) && GameData.runningScript == null)) {
			assertTrue(System.currentTimeMillis() < end);
			Command2 top = BaseScreen.peekPanel();
			// Each message is closed once, and the action menu is never answered here.
			if (top instanceof Dialog && top != last && top != BattleScreen2.getMenu(battle)) {
				last = top;
				texts.addElement(text(top));
				pause(150);
				press(53);
			}
			pause(50);
		}
	}

	static boolean shown(String part) {
		for (int i = 0; i < texts.size(); i++) {
			if (((String) texts.elementAt(i)).indexOf(part) >= 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void a_roamingWolfBattleCyclesThePartysTurnsAndVictoryRewardsAndClearsIt() throws Exception {
		int gold = GameData.gold;
		touch(13, 14, 4);
		// both heroes and the wolf are on the field, drawn from their battle sets
		assertEquals(GameData.heroes[1], battle.partyUnits[1]);
		assertEquals("妖狼", battle.opponentUnits[0].name);
		assertTrue(battle.partyUnits[1].frame != null && battle.opponentUnits[0].frame != null);
		final Unit wolf = battle.opponentUnits[0];
		Vector acted = new Vector();
		while (!fell(wolf)) {
			Unit hero = turn();
			if (!acted.contains(hero)) {
				acted.addElement(hero);
			}
			// no blow, not even a critical one, fells it before both heroes have had a turn
			wolf.setStat((byte) 2, acted.size() < 2 ? wolf.getMaxHp() : 1);
			choose(GameData.texts[16], true);
		}
		assertEquals(2, acted.size());
		backOnMap();
		// (3 - 1) * 35 / 5 + 35 EXP, 25 gold
		assertEquals(49, lead().getStat(1));
		assertEquals(49, GameData.activeHeroes[1].getStat(1));
		assertEquals(gold + 25, GameData.gold);
		// The collected messages must name both rewards.
		assertTrue(texts.elementAt(0).toString(), shown("+49") && shown("+25"));
		Monster roamer = GameData.mapEngine.findObjectById((short) 13);
		// The beaten roamer is neither active nor drawn.
		assertFalse(roamer.active || roamer.visible);
		assertEquals(169, GameData.mapEngine.mapId);
		// the tile where it stood can be entered again
		at((roamer.pixelX >> 4) - 1, roamer.pixelY >> 4, 0);
		press(54);
		assertEquals(roamer.pixelX, lead().pixelX);
	}

	@Test
	public void b_scriptedGuardBattleMagicItemSpecialDefendThenAttacksWinItAndTheScriptGoesOn() throws Exception {
		// One more medicine gives the item turn something to use.
		GameData.countItem(4, 1);
		int gold = GameData.gold;
		at(12, 12, 2);
		press(53);
		Panels.waitForTop(Dialog.class);
		press(53);
		started();
		Unit boss = battle.opponentUnits[0];
		// Magic, items, special and entry 60, one per turn in this order; entry 60 must leave the
		// hero defending.
		String[] actions = {GameData.texts[7], GameData.texts[8], GameData.texts[17], GameData.texts[60]};
		for (int i = 0; i < actions.length; i++) {
			Unit hero = turn();
			// Status is reset to 0 so no earlier effect blocks the action.
			hero.setStatus((short) 0);
			int mp = hero.getStat(4);
			int medicine = i == 1 ? GameData.listItemsByCategory((byte) 1, true)[0] : -1;
			int count = GameData.getSlotCount(medicine);
			int hp = boss.getStat(2);
			if (i == 2) {
				// Rage (stat 14) at 100 makes the special available, and using it empties the
				// rage.
				hero.setStat((byte) 14, 100);
			}
			final Dialog menu = BattleScreen2.getMenu(battle);
			choose(actions[i], false);
			if (i == 3) {
				assertTrue(hero.defending);
				continue;
			}
			// the first spell, medicine or special of the list, on the first target
			Panels.waitForTop(EquipForm.class);
			press(53);
			Panels.waitForTop(ChoiceForm.class);
			press(53);
			if (i == 2) {
				assertEquals(0, hero.getRagePercent());
			}
			waitFor(new GameHarness.Condition() {
				public boolean holds() {
					return BaseScreen.peekPanel() instanceof Dialog && BaseScreen.peekPanel() != menu;
				}
			}, 20000);
			if (i == 0) {
				// The spell's stats[0] is added to MP, so a cost is stored as a negative value
				// there.
				assertEquals(mp + hero.getMagicAt(0).stats[0], hero.getStat(4));
			} else if (i == 1) {
				assertEquals(count - 1, GameData.getSlotCount(medicine));
			} else {
				assertTrue(boss.getStat(2) < hp);
			}
		}
		// then the party as it stands beats the guard with attacks, 于小雪 healing the leader when he is low
		do {
			Unit hero = turn();
			// A second hero with at least 10 MP heals while the leader is under 40 % HP.
			if (hero != lead() && lead().getHpPercent() < 40 && hero.getStat(4) >= 10 && !hero.isSealed()) {
				choose(GameData.texts[7], false);
				Panels.waitForTop(EquipForm.class);
				press(53);
				Panels.waitForTop(ChoiceForm.class);
				press(53);
			} else {
				choose(GameData.texts[16], true);
			}
		} while (!fell(boss));
		backOnMap();
		// (5 - 1) * 120 / 5 + 120 = 216 EXP take the leader from 49 to level 3, learning its spell
		assertEquals(265, lead().getStat(1));
		assertEquals(3, lead().getStat(0));
		assertTrue(shown(lead().name + GameData.texts[41] + 3) && shown(GameData.texts[65] + lead().getMagicAt(1).name));
		// Gold rises by 100 twice, and item 51 must be named among the rewards.
		assertEquals(gold + 100 + 100, GameData.gold);
		assertTrue(shown(GameData.getItem(51).name));
	}

	@Test
	public void c_partyWipeOffersTheReviveWhichAnswersUnpaidThenTheGameOverStory() throws Exception {
		GameData.options[1] = true;
		// map 170, where two tree spirits roam
		toMap170();
		touch(21, 5, 9);
		int ingots = GameData.countOwned(GameData.getItem(1001));
		for (int i = 0; i < 2; i++) {
			// Both heroes are left at 1 HP so the spirits' attacks wipe the party.
			battle.partyUnits[i].setStat((byte) 2, 1);
		}
		while (!battle.partyUnits[0].isDead() || !battle.partyUnits[1].isDead()) {
			waitFor(new GameHarness.Condition() {
				public boolean holds() {
					return BaseScreen.peekPanel() == BattleScreen2.getMenu(battle) && BattleScreen2.getMenu(battle) != null
							|| battle.partyUnits[0].isDead() && battle.partyUnits[1].isDead();
				}
			}, 20000);
			if (BaseScreen.peekPanel() == BattleScreen2.getMenu(battle)) {
				turn();
				// Passing keeps the heroes from winning before they fall.
				choose(GameData.texts[60], false);
			}
		}
		// the wipe message, then the revive offer, whose purchase the player confirms
		Panels.waitForTop(Dialog.class);
		assertEquals(GameData.texts[67], text(BaseScreen.peekPanel()));
		press(53);
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return BaseScreen.peekPanel() instanceof Dialog && "全体复活".equals(BaseScreen.peekPanel().getSelectedLabel());
			}
		}, 10000);
		pause(100);
		// Choosing the revive opens a purchase, which is confirmed but answered unpaid.
		press(53);
		Panels.confirmPurchase();
		GameHarness.waitForScene(StoryScreen.class, 15000);
		// Without a revive, the leader stays at 0 or 1 HP and no ingot is taken.
		assertTrue(GameData.activeHeroes[0].getStat(2) <= 1);
		assertEquals(ingots, GameData.countOwned(GameData.getItem(1001)));
	}

	/** Reads the sign by the village gate, which takes the party to map 170. */
	static void toMap170() {
		GameData.mapEngine.findObjectById((short) 12).visible = false;
		at(17, 12, 0);
		press(53);
		Panels.waitForTop(Dialog.class);
		press(53);
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// Waits for map 170 and for any popup to close.
				return GameData.mapEngine != null && GameData.mapEngine.mapId == 170 && !(BaseScreen.peekPanel() instanceof Popup);
			}
		}, 15000);
	}
}
