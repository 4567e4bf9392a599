package main;

import org.microemu.app.Headless;

/** Starts the game once per test JVM in headless MicroEmulator and drives it with key presses. */
public final class GameHarness {

	private static boolean started = false;

	private GameHarness() {
	}

	/** Starts the MIDlet and waits until the game thread has loaded the data and asks the music question. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// Set before starting, so after a failed start later calls return at once without
		// retrying.
		started = true;
		// Runs the MIDlet on the system class loader with the properties from game.jad.
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/jad/game.jad", "main.MainMIDlet"});
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.instance != null && app.ui.BaseScreen.peekPanel() instanceof app.widget.Popup;
			}
		}, 20000);
		pause(100);
	}

	/**
	 * Presses one key the way the device does (soft keys -6/-7, digits 48..57), waits until the game has read it,
	 * releases it and waits until the party leader has finished any step it started, so each direction key walks one tile.
	 */
	public static void press(int keyCode) {
		GameCanvas.instance.keyPressed(keyCode);
		// If the game does not take the key within 2 s, the press goes on anyway.
		long end = System.currentTimeMillis() + 2000;
		do {
			pause(10);
		} while (((Integer) field(GameCanvas.class, "pendingKey", GameCanvas.instance)).intValue() != 0
				&& System.currentTimeMillis() < end);
		GameCanvas.instance.keyReleased(keyCode);
		pause(10);
		// Skipped when there is no party, as on the title screen. A leader still walking after 2 s
		// fails the test.
		waitFor(new Condition() {
			public boolean holds() {
				app.game.Unit[] party = app.game.GameData.activeHeroes;
				return party == null || party.length == 0 || party[0] == null
						|| !((Boolean) field(app.game.Unit.class, "walking", party[0])).booleanValue();
			}
		}, 2000);
		// Lets the game react before the next press.
		pause(100);
	}

	/** Reads a private field of the game (the key not yet taken, whether the leader is mid-step). */
	private static Object field(Class type, String name, Object owner) {
		try {
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			// Reflection errors become unchecked so that Condition.holds can call this.
			throw new RuntimeException(e);
		}
	}

	/** Presses the digit keys of the given string in turn ('5' = fire, '*', '#'). */
	public static void keys(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			// Each char widens to its code: '5' presses 53, '*' 42 and '#' 35.
			press(digits.charAt(i));
		}
	}

	/** Paints the current screen into a new 240x320 image. */
	public static javax.microedition.lcdui.Image screen() {
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		// Painted on the calling thread, not on the game thread.
		GameCanvas.instance.paint(image.getGraphics());
		return image;
	}

	public static Object scene() {
		return GameCanvas.instance.scene;
	}

	/** Waits until the game's current scene is of the given class; fails after the timeout. */
	public static void waitForScene(final Class type, long millis) {
		waitFor(new Condition() {
			public boolean holds() {
				return type.isInstance(GameCanvas.instance.scene);
			}
		}, millis);
	}

	/** Waits until the top panel on the scene's panel stack is of the given class (a dialog the game waits on). */
	public static void waitForPanel(final Class type, long millis) {
		waitFor(new Condition() {
			public boolean holds() {
				return type.isInstance(app.ui.BaseScreen.peekPanel());
			}
		}, millis);
		pause(100);
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Checked before the first sleep, so a condition that already holds returns at once. A
		// timeout can run over by one 50 ms pause.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				// An AssertionError makes JUnit report the timeout as a failure.
				throw new AssertionError("timed out after " + millis + " ms");
			}
			pause(50);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The flag stays set, so every later sleep on this thread ends at once.
			Thread.currentThread().interrupt();
		}
	}
}
