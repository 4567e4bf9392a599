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
		state = 1;
	}

	protected final void layout() {
		menu = new ListMenu();
		menu.x = 0;
		menu.y = 0;
		menu.width = screenWidth;
		menu.height = screenHeight;
		menu.addItem("音乐状态", GameData.midiEnabled[0] ? "开" : "关");
		menu.addItem("简单战斗", GameData.midiEnabled[1] ? "开" : "关");
		menu.addItem("动态地图", GameData.midiEnabled[2] ? "开" : "关");
		menu.addItem("返回标题", "");
		setMenu(menu);
	}

	public final void handleKey ( final int keycode, final int gameAction ) {
		switch ( keycode ) {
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
				GameData.midiEnabled[0] = !GameData.midiEnabled[0];
				if (GameData.midiEnabled[0] && GameData.currentLoopCount == -1) {
					GameData.playMusic(GameData.currentMusicId, -1);
				} else {
					GameData.stopMusic();
				}
				menu.setItem(index, "音乐状态", GameData.midiEnabled[0] ? "开" : "关");
				break;
			case 1: // 简单战斗
				GameData.midiEnabled[1] = !GameData.midiEnabled[1];
				menu.setItem(index, "简单战斗", GameData.midiEnabled[1] ? "开" : "关");
				break;
			case 2: // 动态地图
				GameData.midiEnabled[2] = !GameData.midiEnabled[2];
				menu.setItem(index, "动态地图", GameData.midiEnabled[2] ? "开" : "关");
				break;
			case 3: { // 返回标题
				Dialog dialog = Dialog.show(commandLabels, ( byte ) 0, ( byte ) 2, true);
				int result = dialog.getChoice();
				if ( result == 1 && dialog.getLabel().equals(commandLabels[1])) {
					sound.playSound(1);
					GameCanvas.instance.scene.setScreen(new MainMenuScreen());
				}
				break;
			}
			}
		}
		}
	}

	public final void onHide() {
	}
}
