package app.ui;

import static app.ui.BattleScreen2Test.at;
import static app.ui.BattleScreen2Test.backOnMap;
import static app.ui.BattleScreen2Test.choose;
import static app.ui.BattleScreen2Test.started;
import static app.ui.BattleScreen2Test.touch;
import static app.ui.BattleScreen2Test.turn;
import static main.GameHarness.pause;
import static main.GameHarness.press;
import static main.GameHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import app.game.GameData;
import app.game.Unit;
import app.widget.Dialog;
import app.widget.ListDialog;
import app.widget.Popup;
import main.GameHarness;
import main.MainMIDlet;
import sns.AppSettings;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle commands that do not simply hit: escape, shop, activation, capture and summon, and the turn order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCommandsTest {

	static final String ACTIVATE = "激活";

	@BeforeClass
	public static void startInMap() throws Exception {
		Panels.startInMap();
		GameData.activateHero(GameData.heroes[1]);
		GameData.activateHero(GameData.heroes[2]);
	}

	static BattleScreen2 battle() {
		return BattleScreen2Test.battle;
	}

	static boolean offers(String label) throws Exception {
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
				return BaseScreen.peekPanel() instanceof Dialog && BaseScreen.peekPanel() != BattleScreen2.getMenu(battle());
			}
		}, 20000);
		pause(100);
		String text = BattleScreen2Test.text(BaseScreen.peekPanel());
		press(53);
		return text;
	}

	static int owned(int id) {
		return GameData.countOwned(GameData.getItem(id));
	}

	@Test
	public void a_guardBattleRefusesEscapeWhileShopAndUnpaidActivationLeaveTheTurnOpen() throws Exception {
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
			// 法宝 is offered to the heroes who own a treasure (炼妖壶·炎 of 陈靖仇) only
			assertEquals(hero.getTreasures().size() > 0, offers(GameData.getLanguageName(25)));
			if (hero.typeId == 0 && !refused) {
				choose(GameData.languageNames[18], false);
				assertEquals(GameData.languageNames[64], message());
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
				waitFor(new GameHarness.Condition() {
					public boolean holds() {
						return Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof Form;
					}
				}, 5000);
				pause(100);
				AppSettings.prompt.commandAction(AppSettings.CONFIRM, null);
				assertEquals("激活失败!", message());
				assertFalse(GameData.isHeroActivated());
				// still locked: any other command is refused with the notice and the activation offer
				choose(GameData.languageNames[16], false);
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
				boss.setStat((byte) 2, 1);
				choose(GameData.languageNames[16], true);
				break;
			} else {
				choose(GameData.languageNames[60], false);
				continue;
			}
			// the same hero's turn goes on
			assertTrue(turn() == hero);
			choose(GameData.languageNames[60], false);
		}
		backOnMap();
		assertEquals(169, GameData.activeCharacter.mapId);
	}

	@Test
	public void b_captureFailsAboveHalfHpThenCatchesTheWeakenedFoxAsItsCharm() throws Exception {
		// the sign takes the party to map 170, where the fox roams
		GameData.activeCharacter.findObjectById((short) 12).visible = false;
		at(17, 12, 0);
		press(53);
		Panels.waitForTop(Dialog.class);
		press(53);
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameData.activeCharacter != null && GameData.activeCharacter.mapId == 170 && !(BaseScreen.peekPanel() instanceof Popup);
			}
		}, 15000);
		System.out.println("DBG map " + System.currentTimeMillis());
		touch(22, 11, 10);
		System.out.println("DBG battle " + System.currentTimeMillis());
		Unit fox = battle().opponentUnits[0];
		assertEquals(-1100, fox.typeId);
		String capture = GameData.getLanguageName(77);
		boolean failedAtFullHp = false;
		for (int tries = 0; !fox.isDead(); tries++) {
			assertTrue(tries < 16);
			Unit hero = turn();
			if (hero.typeId != 0) {
				// only 陈靖仇 can capture
				assertFalse(offers(capture));
				choose(GameData.languageNames[60], false);
				continue;
			}
			choose(capture, true);
			String result = message();
			System.out.println("DBG " + tries + " " + result + " " + System.currentTimeMillis());
			if (!failedAtFullHp) {
				assertEquals(capture + GameData.getLanguageName(79), result);
				failedAtFullHp = true;
				fox.setStat((byte) 2, 1);
			}
		}
		System.out.println("DBG won " + System.currentTimeMillis());
		backOnMap();
		System.out.println("DBG back " + System.currentTimeMillis());
		assertEquals(1, owned(1100));
		assertFalse(GameData.activeCharacter.findObjectById((short) 22).visible);
	}
}
