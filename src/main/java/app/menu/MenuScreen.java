/*
 * Turns key presses and tab bar picks on the map screen into full-screen menus, and flags some map
 * objects in loadTileImages. handleKey ignores input while GameData.runningScript is set.
 * Otherwise it handles the soft keys and digit keys itself, then tries handleShortcut, and finally
 * passes the key to the first active hero. Each show method builds a centered EquipForm of
 * GameCanvas.width by GameCanvas.height, loads /bg.png as its background, adds pages and shows it.
 * showTaskScreen works by setting runningScript, so keys are ignored here while that script is
 * set.
 */
package app.menu;

import javax.microedition.lcdui.Canvas;

import app.game.GameData;

import app.screen.EquipMenu;
import app.screen.ItemMenu;
import app.screen.ItemUseMenu;
import app.screen.SettingsMenu;
import app.screen.StatsPanel;
import app.screen.ShopMenu;
import app.screen.TabBar;

import app.asset.MathUtil;

import app.ui.BaseScreen;

import app.widget.Command2;
import app.widget.CommandListener2;
import app.widget.Dialog;
import app.widget.EquipForm;

import effect.BaseEffect;

import main.GameCanvas;
import main.MainMIDlet;

import sns.AppSettings;

public final class MenuScreen extends TileMap implements CommandListener2 {

	public MenuScreen( int i) {
		super( i);
	}
	
	public final void handleKey( int code, int value) {
		
		// While a script is running no menu opens and no key reaches the hero; showTaskScreen sets
		// this field itself.
		if ( GameData.runningScript != null) {
			return;
		}
		switch ( code) {
		// soft key: opens the paid services panel
		case -7: {
			// Centers the panel on the canvas: a 240x320 canvas with a 176x208 panel gives x=32,
			// y=56.
			int x = (GameCanvas.canvasWidth - GameCanvas.width) / 2;
			int y = (GameCanvas.canvasHeight - GameCanvas.height) / 2;
			EquipForm panel = new EquipForm( x, y,
					GameCanvas.width, GameCanvas.height);
			panel.background = MathUtil.loadImage("/bg.png");
			panel.addPage( new ShopMenu());
			panel.show();
		}
		return;
		// soft key: opens the tab bar
		case -6:
			// A new TabBar is made on each press with this screen as listener, and the field lets
			// onShow tell this bar apart from other commands.
			tabBar = new TabBar( 0, 0, GameCanvas.canvasWidth, 0);
			tabBar.setListener( this);
			BaseScreen.pushPanel( tabBar);
		return;
		case Canvas.KEY_NUM1:
			showItems();
		return;
		case Canvas.KEY_NUM3:
			showSkills();
		return;
		case Canvas.KEY_NUM7:
			showStatus();
		return;
		case Canvas.KEY_NUM0:
			// Once the feature is unlocked, key 0 only flips GameData.trialMode and shows the
			// message for the new state, with no purchase step.
			if (GameData.isExtraUnlocked()) {
				GameData.trialMode = !GameData.trialMode;
				if (!GameData.trialMode) {
					
					Dialog.showMessage("\u4e0d\u9047\u654c\u529f\u80fd\u5df2\u5173\u95ed!", 3000)
						.show();
				} else {
					
					Dialog.showMessage("\u4e0d\u9047\u654c\u529f\u80fd\u5df2\u5f00\u542f!", 3000)
						.show();
				}
				return;
			}
			// AppSettings.purchase is called only when isPurchased is false, after clearing
			// AppSettings.pending; the boolean it returns picks the branch below.
			boolean purchased = GameData.isPurchased();
			if (!purchased) {
				AppSettings.pending = null;
				purchased = AppSettings.purchase(MainMIDlet.instance, GameCanvas.instance, 
						"\u4e0d\u9047\u654c", "0110", String.valueOf(8), "0", 
						200, false);
			}
			if (purchased) {
				
				// On success the purchase is recorded, item 1001 is counted with 2, the feature is
				// unlocked and turned on, and settings are saved last, after all these changes.
				AppSettings.recordPurchase(String.valueOf(8), 0);
				GameData.countItem(1001, 2);
				GameData.setExtraUnlocked(true);
				GameData.trialMode = true;
				Dialog.showMessage("\u4e0d\u9047\u654c\u529f\u80fd\u5df2\u5f00\u542f!", 3000)
					.show();
				GameData.saveSettings();
			} else {
				
				Dialog.showMessage("\u4ed8\u8d39\u5931\u8d25!", 3000)
					.show();
			}
		return;
		case Canvas.KEY_STAR:
			showEquipment();
		return;
		case Canvas.KEY_POUND:
			showSystemMenu();
		return;
		}
		// Reached only for codes the switch did not return on; if handleShortcut declines the
		// code, the first active hero gets the raw code and value.
		if (!handleShortcut( code)) {
			
			GameData.activeHeroes[0].handleKey( code, value);
		}
	}
	
	private boolean handleShortcut( int code) {
		switch ( code) {
			case Canvas.KEY_STAR: showEquipment();
			return true;
			case Canvas.KEY_NUM9: showTaskScreen();
			return true;
			case Canvas.KEY_NUM7: showStatus();
			return true;
			case Canvas.KEY_NUM3: showSkills();
			return true;
			case Canvas.KEY_NUM1: showItems();
			return true;
			case Canvas.KEY_POUND: showSystemMenu();
			return true;
		}
		return false;
	}
	
	public final void onShow(Command2 c) {

		// Labels are compared with fixed entries of GameData.texts, so tab labels must match those
		// strings exactly; unmatched labels and commands other than tabBar do nothing.
		String label = c.getSelectedLabel();
		if (c == tabBar) {
			if( label.equals( GameData.texts[ 11])) {
				
				showSystemMenu();
			} else if( label.equals( GameData.texts[ 9])) {
				
				showStatus();
			} else if( label.equals( GameData.texts[ 8])) {
				
				showItems();
			} else if( label.equals( GameData.texts[ 7])) {
				
				showSkills();
			} else if( label.equals( GameData.texts[ 10])) {
				
				Dialog.showMessage( GameData.texts[ 69], 3000).show();
			} else if (label.equals( GameData.texts[ 0])) {
				
				showEquipment();	
			} else if (label.equals( "任务")) {
				
				showTaskScreen();
			}
		}
	}
	
	public final void onHide( Command2 c) {
		
		// Hiding any command removes it from BaseScreen, which undoes the pushPanel done for the
		// tab bar.
		BaseScreen.removePanel( c);
	}
	
	public final void onUpdate() {
	}
	
	private static void showItems() {

		int x = (GameCanvas.canvasWidth - GameCanvas.width) / 2;
		int y = (GameCanvas.canvasHeight - GameCanvas.height) / 2;
		EquipForm panel = new EquipForm( x, y,
				GameCanvas.width, GameCanvas.height);
		panel.background = MathUtil.loadImage("/bg.png");
		// Adds one ItemMenu page per category; names and ids are read at the same index, so
		// categoryIds needs at least as many entries as categoryNames.
		for (int i = 0; i < BaseEffect.categoryNames.length; i++) {
			
			panel.addPage(new ItemMenu( BaseEffect.categoryNames[i], BaseEffect.categoryIds[i]));
		}
		panel.show();
	}
	
	private static void showEquipment() {

		int x = (GameCanvas.canvasWidth - GameCanvas.width) / 2;
		int y = (GameCanvas.canvasHeight - GameCanvas.height) / 2;
		EquipForm panel = new EquipForm( x, y,
				GameCanvas.width, GameCanvas.height);
		panel.background = MathUtil.loadImage("/bg.png");
		// Adds one equipment page per active hero, in array order; the stats and skill menus below
		// are built the same way.
		for (int i = 0; i < GameData.activeHeroes.length; i++) {
			
			panel.addPage(new EquipMenu( GameData.activeHeroes[i]));
		}
		panel.show();
	}
	
	private static void showStatus() {

		int x = (GameCanvas.canvasWidth - GameCanvas.width) / 2;
		int y = (GameCanvas.canvasHeight - GameCanvas.height) / 2;
		EquipForm panel = new EquipForm( x, y,
				GameCanvas.width, GameCanvas.height);
		panel.background = MathUtil.loadImage("/bg.png");
		for (int i = 0; i < GameData.activeHeroes.length; i++) {
			
			panel.addPage(new StatsPanel( GameData.activeHeroes[i]));
		}
		panel.show();
	}
	
	private static void showSkills() {

		int x = (GameCanvas.canvasWidth - GameCanvas.width) / 2;
		int y = (GameCanvas.canvasHeight - GameCanvas.height) / 2;
		EquipForm panel = new EquipForm( x, y, 
				GameCanvas.width, GameCanvas.height);
		panel.background = MathUtil.loadImage("/bg.png");
		for (int i = 0; i < GameData.activeHeroes.length; i++) {
			
			panel.addPage(new ItemUseMenu( GameData.activeHeroes[i]));
		}
		panel.show();
	}
	
	private static void showSystemMenu() {
		
		int x = (GameCanvas.canvasWidth - GameCanvas.width) / 2;
		int y = (GameCanvas.canvasHeight - GameCanvas.height) / 2;
		EquipForm panel = new EquipForm( x, y, 
				GameCanvas.width, GameCanvas.height);		
		panel.background = MathUtil.loadImage("/bg.png");
		panel.addPage( new SettingsMenu());
		panel.show();
	}
	
	public final void loadTileImages() {
		
		// With no objects array there is nothing to flag.
		if (objects == null) {
			return;
		}
		// flag every visible object of kind 2
		for (int i = 0; i < objects.length; i++) {
			
			// Null entries are skipped; each matching object ends up marked, dirty and inactive,
			// whatever its earlier state.
			if (objects[i] != null && objects[i].visible && objects[i].kind == 2) {
				
				objects[i].marked = true;
				objects[i].active = false;
				objects[i].dirty = true;
			}
		}
	}
	
	private TabBar tabBar = null;
	
	/**
	 * Always returns null; this screen supplies no selection label of its own.
	 */
	public final String getSelectedLabel() {
		
		return null;
	}
	
	private static void showTaskScreen() {
		
		// Without a task script key 9 does nothing; otherwise the script is reset before it
		// becomes the running one, so it starts over on each press.
		if (GameData.taskScript != null) {
			
			GameData.taskScript.reset();
			GameData.runningScript = GameData.taskScript;
		}
	}
}
