package app.menu;

import static app.ui.Panels.depth;
import static app.ui.Panels.firstPage;
import static app.ui.Panels.top;
import static app.ui.Panels.waitForDepth;
import static app.ui.Panels.waitForTop;
import static main.GameHarness.press;
import static main.GameHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import app.asset.MathUtil;
import app.game.GameData;
import app.game.SaveSlot;
import app.screen.EquipMenu;
import app.screen.ItemMenu;
import app.screen.ItemUseMenu;
import app.screen.SettingsMenu;
import app.screen.ShopMenu;
import app.screen.StatsPanel;
import app.screen.TabBar;
import app.ui.BattleScreen;
import app.ui.Panels;
import app.widget.Dialog;
import app.widget.EquipForm;
import app.widget.ListDialog;
import main.GameHarness;
import main.MainMIDlet;
import sns.AppSettings;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map's keys: tab bar, the windows, the services window and the system menu's save and load. */
public class MenuScreenTest {

	@BeforeClass
	public static void startInMap() throws Exception {
		Panels.startInMap();
	}

	private static void waitForTabBarOpen() {
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// Keys are pressed only once the tab bar reports state 2.
				return top() instanceof TabBar && ((TabBar) top()).state == 2;
			}
		}, 5000);
	}

	@Test
	public void leftSoftKeyTabsOpenTheirWindowsAndBackCloses() throws Exception {
		press(-6);
		waitForTabBarOpen();
		// The windows are listed in tab order. Null marks a tab whose window is not opened here,
		// and the loop still steps past it.
		Class[] windows = {ItemUseMenu.class, ItemMenu.class, EquipMenu.class, StatsPanel.class, null, SettingsMenu.class};
		for (int i = 0; i < windows.length; i++) {
			if (windows[i] != null) {
				press(53);
				waitForTop(EquipForm.class);
				assertEquals(windows[i], firstPage(top()).getClass());
				press(-7);
				waitForTop(TabBar.class);
			}
			// 54 ('6') moves to the next tab.
			press(54);
		}
		press(-7);
		waitForDepth(1);
	}

	@Test
	public void windowPagesSwitchWithLeftRightAndWrapAround() {
		press('1');
		waitForTop(EquipForm.class);
		assertEquals("全部", top().getSelectedLabel());
		// 54 ('6') goes right and 52 ('4') goes left.
		press(54);
		assertEquals("药品", top().getSelectedLabel());
		press(52);
		press(52);
		// Two steps left from the second page wrap round to the last.
		assertEquals("灵兽", top().getSelectedLabel());
		press(-7);
		waitForDepth(1);
	}

	@Test
	public void equipmentWindowEquipsAFittingItemFromThePickerAndUnequipsIt() {
		GameData.countItem(51, 1);
		press('*');
		waitForTop(EquipForm.class);
		press(53);
		waitForTop(Dialog.class);
		press(53);
		// The window, dialog and picker are now open.
		waitForDepth(3);
		press(53);
		waitForDepth(2);
		assertEquals(51, GameData.activeHeroes[0].getEquipmentAt(0).id);
		press(53);
		waitForTop(Dialog.class);
		// 56 ('8') picks the second choice, unequip.
		press(56);
		press(53);
		waitForDepth(2);
		assertNull(GameData.activeHeroes[0].getEquipmentAt(0));
		press(-7);
		waitForDepth(1);
	}

	@Test
	public void everyServicePurchaseAnswersUnpaidAndTheGameGoesOn() throws Exception {
		int gold = GameData.gold;
		int ingots = GameData.countOwned(GameData.getItem(1001));
		// On the map, -7 opens the services window.
		press(-7);
		waitForTop(EquipForm.class);
		assertTrue(firstPage(top()) instanceof ShopMenu);
		// This holds the last prompt so each round waits for a new Form; a plain local could not
		// change inside the anonymous class.
		final Object[] prompt = new Object[1];
		for (int product = 0; product < 5; product++) {
			press(53);
			waitForTop(Dialog.class);
			press(53);
			waitFor(new GameHarness.Condition() {
				public boolean holds() {
					Object shown = Display.getDisplay(MainMIDlet.instance).getCurrent();
					return shown instanceof Form && shown != prompt[0];
				}
			}, 5000);
			prompt[0] = Display.getDisplay(MainMIDlet.instance).getCurrent();
			// Confirming the prompt leads only to a refusal.
			AppSettings.prompt.commandAction(AppSettings.CONFIRM, null);
			waitForTop(Dialog.class);
			// the first refusal closes by itself after its 3 s, the others with a key
			if (product > 0) {
				press(53);
			}
			waitForTop(EquipForm.class);
			press(56);
		}
		// No purchase brought gold, items or an unlock.
		assertEquals(gold, GameData.gold);
		assertEquals(ingots, GameData.countOwned(GameData.getItem(1001)));
		assertFalse(GameData.hasTierOne() || GameData.hasTierTwo() || GameData.isExtraUnlocked() || GameData.isPurchased());
		press(-7);
		waitForDepth(1);
	}

	@Test
	public void systemMenuSavesToASlotAndLoadsIt() throws Exception {
		GameData.gold = 77;
		press('#');
		waitForTop(EquipForm.class);
		press(53);
		waitForTop(ListDialog.class);
		press(53);
		waitForTop(Dialog.class);
		waitForTop(EquipForm.class);
		// The save went to the first slot.
		assertNotNull(GameData.loadSaveSlots()[0]);
		GameData.gold = 5;
		press(56);
		press(53);
		waitForTop(ListDialog.class);
		press(53);
		waitForTop(Dialog.class);
		press(56);
		press(53);
		// the activation notice waits for a key on top of the three open windows
		waitForTop(Dialog.class);
		// The dialog sits on three windows, making four panels.
		assertEquals(4, depth());
		press(53);
		GameHarness.waitForScene(BattleScreen.class, 15000);
		waitForTop(Dialog.class);
		// The gold comes from the save (77), not the 5 set after it.
		assertEquals(77, GameData.gold);
		press(53);
		waitForDepth(1);
		// a damaged second slot is dropped alone: the first one still loads
		SaveSlot first = new SaveSlot();
		first.captureGameState();
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(record);
		// Two slots: the first is whole, while the second carries only a flag and a single byte.
		out.writeShort(2);
		out.writeBoolean(false);
		out.write(first.serialize());
		out.writeBoolean(false);
		out.writeByte(0);
		// "sword3" is the store that loadSaveSlots reads.
		MathUtil.writeRecord("sword3", record.toByteArray());
		assertNotNull(GameData.loadSaveSlots()[0]);
		assertNull(GameData.loadSaveSlots()[1]);
	}
}
