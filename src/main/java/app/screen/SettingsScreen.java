/*
 * Full-screen settings menu showing three on/off flags from GameData.options plus a
 * return-to-title row. Key 2 and key 8 move the cursor, and key 5 toggles the selected flag and
 * relabels its row.
 */
package app.screen;

import app.game.GameData;
import app.ui.MainMenuScreen;
import app.widget.Dialog;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import main.GameCanvas;

import javax.microedition.lcdui.Canvas;

/**
 * 设置界面 - 铺满屏幕，直接操作
 */
public final class SettingsScreen extends MenuScreen {

	private ListMenu menu;

	private static String[] commandLabels = new String[] { "返回", "返回标题"};

	public SettingsScreen(){
		super("设置");
		menu = null;
		layoutMode = 1;
	}

	protected final void buildLayout() {
		menu = new ListMenu();
		menu.x = 0;
		menu.y = 0;
		menu.width = screenWidth;
		menu.height = screenHeight;
		// Rows 0 to 2 map directly to GameData.options indices 0 to 2, and handleKey relies on
		// this order.
		menu.addRow("音乐状态", GameData.options[0] ? "开" : "关");
		menu.addRow("简单战斗", GameData.options[1] ? "开" : "关");
		menu.addRow("动态地图", GameData.options[2] ? "开" : "关");
		menu.addRow("返回标题", "");
		add(menu);
	}

	public final void handleKey ( final int key, final int heldKey ) {
		switch ( key ) {
		case Canvas.KEY_NUM2:
			menu.moveUp ( );
			break;
		case Canvas.KEY_NUM8:
			menu.moveDown ( );
			break;
		case Canvas.KEY_NUM5: {
			final int index = menu.getSelectedIndex();
			switch ( index ) {
			case 0: // 音乐开/关
				GameData.options[0] = !GameData.options[0];
				// Music is restarted only when the flag is now on and currentLoopCount is -1;
				// every other case, including switching it on with another loop count, calls
				// stopMusic.
				if (GameData.options[0] && GameData.currentLoopCount == -1) {
					GameData.playMusic(GameData.currentMusicId, -1);
				} else {
					GameData.stopMusic();
				}
				menu.setRow(index, "音乐状态", GameData.options[0] ? "开" : "关");
				break;
			case 1: // 简单战斗
				GameData.options[1] = !GameData.options[1];
				menu.setRow(index, "简单战斗", GameData.options[1] ? "开" : "关");
				break;
			case 2: // 动态地图
				GameData.options[2] = !GameData.options[2];
				menu.setRow(index, "动态地图", GameData.options[2] ? "开" : "关");
				break;
			case 3: { // 返回标题
				// Asks for confirmation; only a result of 1 with the second label selected leaves
				// the screen.
				Dialog dialog = Dialog.showOptions(commandLabels, ( byte ) 0, ( byte ) 2, true);
				int result = dialog.show();
				if ( result == 1 && dialog.getSelectedLabel().equals(commandLabels[1])) {
					// This screen is closed before the main menu is queued as the next scene.
					host.close(1);
					GameCanvas.instance.scene.setNextScene(new MainMenuScreen());
				}
				break;
			}
			}
		}
		}
	}

	public final void onUpdate() {
	}
}
