/*
 * Screen of type 7 that reveals text entry 68 one character at a time. It adds at most one
 * character per key call, and only once more than 200 ms have passed since the last one. Once the
 * whole text is shown, key 5 or key code -6 moves to the main menu. load releases the map engine
 * and stops the music.
 */
package app.ui;

import app.widget.Command2;
import app.game.GameData;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class StoryScreen extends BaseScreen {
	private int revealedLength;
	private long lastRevealTime;
	private String storyText;

	public StoryScreen() {
		super((byte) 7);
		revealedLength = 0;
		lastRevealTime = 0L;
		storyText = null;
		// The story text is read from the shared text table, so that table must already be loaded.
		storyText = GameData.texts[68];
	}

	@Override
	public final void paint(final Graphics g) {
		clearScreen(g);
		g.setColor(16777215);
		// Only the revealed prefix is drawn, so the first frame shows nothing.
		g.drawString(storyText.substring(0, revealedLength), 0, 0,	20);
	}

	@Override
	public final void load() {
		// The map engine's tile images and objects are released and the shared reference is
		// dropped.
		if (GameData.mapEngine != null) {
			GameData.mapEngine.unloadTileImages();
			GameData.mapEngine.resetObjects();
			GameData.mapEngine = null;
		}
		GameData.stopMusic();
	}

	@Override
	public final void handleKey(final int key, final int heldKey) {
		// Keys pressed during the reveal only advance it. A 40-character text needs at least 40
		// calls spread over more than 8 seconds before key 5 can leave.
		if (revealedLength < storyText.length()
			&& lastRevealTime + 200L < System
				.currentTimeMillis()) {
			++revealedLength;
			lastRevealTime = System.currentTimeMillis();
		} else if (key == Canvas.KEY_NUM5 || key == -6) {
			super.setNextScene(new MainMenuScreen());
		}
	}

	@Override
	public final void onShow(final Command2 panel) {
	}

	@Override
	public final void onHide(final Command2 panel) {
	}
} //  StoryScreen
