package app.ui;

import static main.GameHarness.press;
import static app.ui.Panels.top;
import static app.ui.Panels.waitForDepth;
import static app.ui.Panels.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameData;
import app.widget.Dialog;
import app.widget.EquipForm;
import app.widget.ListDialog;
import main.GameHarness;

import org.junit.BeforeClass;
import org.junit.Test;

/** The boot music question and the title menu's dialogs, driven with the keys. */
public class MainMenuScreenTest {

	/**
	 * Read once here because the music question is asked only while the game boots.
	 */
	private static boolean musicAfterQuestion;

	@BeforeClass
	public static void answerMusicQuestionOff() throws Exception {
		GameHarness.start();
		// start() runs once per JVM, so this holds only if no earlier test class has already
		// answered the question.
		assertTrue(top() instanceof Dialog);
		// 56 moves to the second answer and 53 confirms it; musicQuestionSecondAnswerTurnsMusicOff
		// checks the result.
		press(56);
		press(53);
		GameHarness.waitForScene(MainMenuScreen.class, 5000);
		musicAfterQuestion = GameData.options[0];
	}

	/** The title menu's selected row; the menu starts on row 0. */
	private static int row = 0;

	/** Moves the title menu's selection to the given row (0..7) and invokes it. */
	static void invokeRow(int target) {
		// 54 moves down and 52 up. row must match the menu's real selection, so a test that leaves
		// the title has to reset it.
		for (; row < target; row++) {
			press(54);
		}
		for (; row > target; row--) {
			press(52);
		}
		press(53);
	}

	@Test
	public void musicQuestionSecondAnswerTurnsMusicOff() {
		assertFalse(musicAfterQuestion);
	}

	@Test
	public void loadListShowsEmptySlotsAndClosesWithBack() {
		invokeRow(1);
		waitForTop(ListDialog.class);
		press(53);
		// 53 on an empty slot must leave the list on top.
		assertTrue("an empty slot offers nothing", top() instanceof ListDialog);
		press(-7);
		waitForDepth(0);
		assertTrue(GameHarness.scene() instanceof MainMenuScreen);
	}

	@Test
	public void settingsTogglesSwitchFlagsAndReturnToTitleClosesTheWindow() {
		invokeRow(4);
		waitForTop(EquipForm.class);
		assertEquals("设置", top().getSelectedLabel());
		boolean simple = GameData.options[1];
		boolean dynamic = GameData.options[2];
		// Each 56 moves to the next entry and 53 toggles it; the third entry asks for confirmation
		// instead.
		press(56);
		press(53);
		assertEquals(!simple, GameData.options[1]);
		press(56);
		press(53);
		assertEquals(!dynamic, GameData.options[2]);
		press(56);
		press(53);
		waitForTop(Dialog.class);
		// -7 cancels the confirmation and leaves the window open.
		press(-7);
		waitForTop(EquipForm.class);
		// Kept to prove that confirming builds a new title screen rather than returning to this
		// one.
		Object title = GameHarness.scene();
		press(53);
		waitForTop(Dialog.class);
		press(56);
		press(53);
		waitForDepth(0);
		assertTrue(GameHarness.scene() instanceof MainMenuScreen && GameHarness.scene() != title);
		// The new title screen starts on row 0.
		row = 0;
	}

	@Test
	public void helpAndAboutOpenTextWindowsThatBackCloses() {
		for (int entry = 5; entry <= 6; entry++) {
			invokeRow(entry);
			waitForTop(EquipForm.class);
			assertEquals("帮助", top().getSelectedLabel());
			// 56 goes to the page; only -7 closes the window.
			press(56);
			press(-7);
			waitForDepth(0);
		}
	}

	@Test
	public void downloadListBackKeyAndBackEntryLeaveTheGameOnTheTitle() {
		invokeRow(2);
		waitForTop(Dialog.class);
		press(-7);
		waitForDepth(0);
		invokeRow(2);
		waitForTop(Dialog.class);
		// 53 takes the dialog's selected entry, which also leaves the title showing.
		press(53);
		waitForDepth(0);
		assertTrue(GameHarness.scene() instanceof MainMenuScreen);
	}
}
