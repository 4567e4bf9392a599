/*
 * Screen of type 3 that draws its panel stack and forwards each key to the panel on top. After
 * forwarding, it advances any running script one step per key call. Once the script is gone or
 * done, it clears the script and the cached animation sets. load pushes the map engine as a panel.
 */
package app.ui;

import app.widget.Command2;
import app.asset.MathUtil;
import app.game.GameData;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends BaseScreen {
	public BattleScreen() {
		super((byte) 3);
	}

	@Override
	public final void paint(final Graphics g) {
		clearScreen(g);
		super.paintStack(g);
	}

	@Override
	public final void load() {
		// Garbage collection and a short pause come before the map engine is pushed.
		System.gc();
		MathUtil.sleep(100L);
		BaseScreen.pushPanel(GameData.mapEngine);
	}

	@Override
	public final void reset() {
		super.reset();
	}

	@Override
	public final void handleKey(final int keyCode, final int keyState) {
		// Every panel is updated before the top one receives the key.
		BaseScreen.updateAll();
		((Command2) BaseScreen.getPanelStack()
			.peek()).handleKey(keyCode, keyState);
		if (GameData.runningScript != null) {
			GameData.runningScript.execute();
			if (GameData.runningScript == null
				|| GameData.runningScript != null
				&& GameData.runningScript.isDone()) {
				GameData.runningScript = null;
				GameData.clearCachedAnimSets();
			}
		}
	}

	@Override
	public final void onShow(final Command2 panel) {
		panel.show();
	}

	@Override
	public final void onHide(final Command2 panel) {
		// A hidden panel is taken off the stack.
		BaseScreen.removePanel(panel);
	}

}
