package app.ui;

import static main.GameHarness.press;
import static main.GameHarness.waitFor;

import app.widget.Command2;
import app.widget.Dialog;
import app.widget.Popup;
import main.GameHarness;
import main.MainMIDlet;
import sns.AppSettings;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/** Test helper: looks at the scene's panel stack and brings the game to the map of a new game. */
public final class Panels {

	private Panels() {
	}

	public static Command2 top() {
		// The top of BaseScreen's panel stack.
		return BaseScreen.peekPanel();
	}

	/** Waits until the top panel is of the given class. */
	public static void waitForTop(Class type) {
		GameHarness.waitForPanel(type, 5000);
	}

	/** Presses each key once a modal panel (message, talk, menu) is up. */
	public static void answer(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			// Waits before each key so that no key is taken before the panel opens. Each char
			// widens to its key code, so '5' presses 53.
			GameHarness.waitForPanel(Popup.class, 10000);
			press(keys.charAt(i));
		}
	}

	public static int depth() {
		return BaseScreen.getPanelStack().size();
	}

	/** Waits until only the given number of panels is left. */
	public static void waitForDepth(final int size) {
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// 0 means no panel is left on the scene.
				return depth() == size;
			}
		}, 6000);
	}

	/** Waits until the running map script has finished. */
	public static void waitForScriptEnd(long millis) {
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return app.game.GameData.runningScript == null;
			}
		}, millis);
	}

	/** Starts the game, answers the music question, starts a new game and closes the map's opening message. */
	public static void startInMap() throws Exception {
		GameHarness.start();
		// Answers the music question with 53 alone; MainMenuScreenTest answers with 56 and then
		// 53.
		press(53);
		GameHarness.waitForScene(MainMenuScreen.class, 5000);
		press(53);
		press(53);
		GameHarness.waitForScene(BattleScreen.class, 15000);
		waitForTop(Dialog.class);
		press(53);
		// One panel stays on the map after the message closes.
		waitForDepth(1);
	}

	/** Waits for the purchase prompt and confirms it. */
	public static void confirmPurchase() {
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof Form;
			}
		}, 5000);
		// Called directly because the prompt is an LCDUI Form, which GameHarness.press does not
		// reach.
		AppSettings.prompt.commandAction(AppSettings.CONFIRM, null);
	}

	/** The page a window shows (the window's first page). */
	public static Object firstPage(Command2 window) throws Exception {
		// window must be an EquipForm, or get throws IllegalArgumentException.
		java.lang.reflect.Field pages = app.widget.EquipForm.class.getDeclaredField("pages");
		pages.setAccessible(true);
		return ((java.util.Vector) pages.get(window)).elementAt(0);
	}
}
