package app.ui;

import static app.ui.BattleScreen2Test.at;
import static app.ui.BattleScreen2Test.backOnMap;
import static app.ui.BattleScreen2Test.choose;
import static app.ui.BattleScreen2Test.fell;
import static app.ui.BattleScreen2Test.started;
import static app.ui.BattleScreen2Test.toMap170;
import static app.ui.BattleScreen2Test.touch;
import static app.ui.BattleScreen2Test.turn;
import static main.GameHarness.pause;
import static main.GameHarness.press;
import static main.GameHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameData;
import app.game.Unit;
import app.widget.Dialog;
import app.widget.EquipForm;
import app.widget.ListDialog;
import main.GameHarness;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle commands that do not simply hit: escape, shop, activation, capture and summon, and the turn order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCommandsTest {

	/**
	 * Label of the activation entry, compared with the menu's selected label.
	 */
	static final String ACTIVATE = "激活";

	/**
	 * Tests run in name order a_ to d_ and share one game: b_ expects the type 2 hero who joined
	 * in a_, and d_ summons the charm captured in c_.
	 */
	@BeforeClass
	public static void startInMap() throws Exception {
		Panels.startInMap();
	}

	static BattleScreen2 battle() {
		return BattleScreen2Test.battle;
	}

	static boolean offers(String label) throws Exception {
		// Menu labels are private to Dialog and read by reflection.
		java.lang.reflect.Field items = Dialog.class.getDeclaredField("items");
		items.setAccessible(true);
		String[] labels = (String[]) items.get(BattleScreen2.getMenu(battle()));
		for (int i = 0; i < labels.length; i++) {
			if (label.equals(labels[i])) {
				return true;
			}
		}
		return false;
	}

	/** Waits for a message other than the action menu, returns its text and closes it. */
	static String message() throws Exception {
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// The action menu is itself a Dialog, so it is excluded.
				return BaseScreen.peekPanel() instanceof Dialog && BaseScreen.peekPanel() != BattleScreen2.getMenu(battle());
			}
		}, 20000);
		pause(100);
		String text = BattleScreen2Test.text(BaseScreen.peekPanel());
		press(53);
		return text;
	}

	static Unit lead() {
		return GameData.activeHeroes[0];
	}

	static int owned(int id) {
		return GameData.countOwned(GameData.getItem(id));
	}

	@Test
	public void a_yuErJoinsThenTheGuardBattleRefusesEscapeWhileShopAndHerUnpaidActivationLeaveTheTurnOpen() throws Exception {
		// 拓跋玉儿, standing below, joins the party when spoken to
		at(9, 16, 2);
		press(53);
		Panels.answer("55");
		Panels.waitForScriptEnd(10000);
		assertEquals(GameData.heroes[2], GameData.activeHeroes[1]);
		// 100 gold pays for the herb bought mid-battle, provided its price is at most 100.
		GameData.gold = 100;
		at(12, 12, 2);
		press(53);
		Panels.waitForTop(Dialog.class);
		press(53);
		started();
		Unit boss = battle().opponentUnits[0];
		boolean refused = false;
		boolean offered = false;
		while (true) {
			Unit hero = turn();
			// 法宝 is offered to the heroes who own a treasure (炼妖壶·炎 of 陈靖仇, not 拓跋玉儿) only
			assertEquals(hero.getTreasures().size() > 0, offers(GameData.getText(25)));
			// and only 陈靖仇 can capture
			assertEquals(hero.typeId == 0, offers(GameData.getText(77)));
			// 陈靖仇 (type 0) first tries to flee, which this battle refuses with text 64, then buys
			// one herb without losing his turn.
			if (hero.typeId == 0 && !refused) {
				choose(GameData.texts[18], false);
				assertEquals(GameData.texts[64], message());
				int gold = GameData.gold;
				int herbs = owned(4);
				choose("商店", false);
				Panels.waitForTop(ListDialog.class);
				press(53);
				assertEquals("购买了" + GameData.getItem(4).name, message());
				press(-7);
				assertEquals(gold - GameData.getItem(4).price, GameData.gold);
				assertEquals(herbs + 1, owned(4));
				refused = true;
			} else if (hero.typeId == 2 && !offered) {
				choose(ACTIVATE, false);
				Panels.confirmPurchase();
				assertEquals("激活失败!", message());
				assertFalse(GameData.isHeroActivated());
				// still locked: any other command is refused with the notice and the activation offer
				choose(GameData.texts[16], false);
				assertEquals("玉儿未被激活,目前只能防御!", message());
				Panels.waitForTop(Dialog.class);
				waitFor(new GameHarness.Condition() {
					public boolean holds() {
						return ACTIVATE.equals(BaseScreen.peekPanel().getSelectedLabel());
					}
				}, 5000);
				press(-7);
				offered = true;
			} else if (refused && offered && hero.typeId != 2) {
				// Once both offers are tested, the boss has 1 HP, so any blow that lands ends the
				// battle; a miss just loops.
				boss.setStat((byte) 2, 1);
				choose(GameData.texts[16], true);
				if (fell(boss)) {
					break;
				}
				continue;
			} else {
				// Other turns pick entry 60 and pass, until the heroes still needed come round.
				choose(GameData.texts[60], false);
				continue;
			}
			// the same hero's turn goes on
			assertTrue(turn() == hero);
			choose(GameData.texts[60], false);
		}
		backOnMap();
		assertEquals(169, GameData.mapEngine.mapId);
	}

	@Test
	public void b_escapeFromARoamingWolfAtNoLowerLevelCanFailAndWhenItSucceedsEndsTheBattleWithoutRewards() throws Exception {
		int gold = GameData.gold;
		int exp = lead().getStat(1);
		touch(13, 14, 4);
		Unit hero = turn();
		// Type 2 may only defend while locked, so it passes until a hero who can flee acts.
		while (hero.typeId == 2) {
			choose(GameData.texts[60], false);
			hero = turn();
		}
		// The fleeing hero's level (stat 0) is not below the wolf's.
		assertTrue(hero.getStat(0) >= battle().opponentUnits[0].getStat(0));
		// the next eight draws are 70 or more: above the chance of a hero up to 33 levels higher (50..70 %)
		java.lang.reflect.Field rng = app.asset.MathUtil.class.getDeclaredField("rng");
		rng.setAccessible(true);
		((java.util.Random) rng.get(null)).setSeed(3592);
		choose(GameData.texts[18], false);
		String result = message();
		assertEquals(GameData.texts[63], result);
		// Escape is retried at most 30 times.
		for (int tries = 0; result.equals(GameData.texts[63]); tries++) {
			assertTrue(tries < 30);
			hero = turn();
			// The leader is refilled each round so the wolf cannot end the battle first.
			lead().setStat((byte) 2, lead().getMaxHp());
			choose(GameData.texts[hero.typeId == 2 ? 60 : 18], false);
			// A passing locked hero produces no message, so the previous result is kept.
			result = hero.typeId == 2 ? result : message();
		}
		assertEquals(GameData.texts[27], result);
		backOnMap();
		// Fleeing grants no gold or EXP, yet the wolf still leaves the map.
		assertEquals(gold, GameData.gold);
		assertEquals(exp, lead().getStat(1));
		assertFalse(GameData.mapEngine.findObjectById((short) 13).visible);
	}

	@Test
	public void c_captureFailsAboveHalfHpThenCatchesTheWeakenedFoxAsItsCharm() throws Exception {
		// map 170, where the fox roams
		toMap170();
		// the leader alone, fast enough to act before the fox
		GameData.deactivateHero(GameData.heroes[2]);
		lead().setStat((byte) 11, 295);
		touch(22, 11, 10);
		Unit fox = battle().opponentUnits[0];
		// The roaming fox is monster -1100; its charm is item 1100.
		assertEquals(-1100, fox.typeId);
		String capture = GameData.getText(77);
		String result = "";
		// Loops until the success text (77 followed by 78), with at most 12 tries.
		for (int tries = 0; !result.equals(capture + GameData.getText(78)); tries++) {
			assertTrue(tries < 12);
			turn();
			choose(capture, true);
			result = message();
			if (tries == 0) {
				// The first try, at full HP, must fail with text 79; after it the fox drops to 1
				// HP, below half.
				assertEquals(capture + GameData.getText(79), result);
				fox.setStat((byte) 2, 1);
			}
		}
		backOnMap();
		assertEquals(1, owned(1100));
		assertFalse(GameData.mapEngine.findObjectById((short) 22).visible);
	}

	@Test
	public void d_foxCharmFromTheItemsPageSummonsAFighterThatActsAsOftenAsItsSpeedAllows() throws Exception {
		touch(21, 5, 9);
		// Summoning costs 20 of stat 6.
		int sp = lead().getStat(6);
		turn();
		choose(GameData.texts[8], false);
		// the third page lists the summons
		Panels.waitForTop(EquipForm.class);
		press(54);
		press(54);
		press(53);
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return "空位".equals(BaseScreen.peekPanel().getSelectedLabel());
			}
		}, 5000);
		press(53);
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// The summon takes party slot 3.
				return battle().partyUnits[3] != null;
			}
		}, 5000);
		Unit fox = battle().partyUnits[3];
		assertEquals("狐妖", fox.name);
		// The charm is used up while the fox fights.
		assertEquals(0, owned(1100));
		assertEquals(sp - 20, lead().getStat(6));
		// made the fastest, the fox takes every turn and fells both tree spirits before the slowed leader acts again
		fox.setStat((byte) 11, 295);
		lead().setStat((byte) 11, 0);
		final Unit[] spirits = battle().opponentUnits;
		spirits[0].setStat((byte) 2, 1);
		spirits[1].setStat((byte) 2, 1);
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// The menu must never come up, that is, the slowed leader never acts.
				assertTrue(BaseScreen.peekPanel() != BattleScreen2.getMenu(battle()));
				return spirits[0].isDead() && spirits[1].isDead();
			}
		}, 20000);
		backOnMap();
		// the fox comes back as its charm
		assertEquals(1, owned(1100));
	}
}
