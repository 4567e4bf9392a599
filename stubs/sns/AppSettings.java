package sns;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's billing and sign-in SDK. Sign-in data comes from
 * the profile that {@link ProfileLink} stores. A purchase shows its prompt and
 * price, waits for the player to confirm or cancel, and answers unpaid; only a
 * test's own call to {@link #answerPaid} makes it answer paid. No charge is
 * made and nothing is sent.
 */
public class AppSettings implements CommandListener {
	public static final Command CONFIRM = new Command("确定", Command.OK, 0);
	public static final Command CANCEL = new Command("取消", Command.CANCEL, 1);
	/** Listener of the purchase prompt on screen. */
	public static final AppSettings prompt = new AppSettings();
	/** Set by callers before each purchase; not read. */
	public static Object pending;
	private static MIDlet midlet;
	private static boolean paidAnswer;
	private Command chosen;

	public static void init(MIDlet m, Displayable current, String gameCode) {
		midlet = m;
	}

	/**
	 * Returns user, password, registration marker and connection mode.
	 */
	public static String[] loadCredentials() {
		String[] profile = ProfileLink.loadProfile(midlet, "0110");
		return new String[]{profile[0], profile[1], profile[2], profile[4]};
	}

	/**
	 * Makes purchases the player confirms answer paid (true) or unpaid (false).
	 * For tests only.
	 */
	public static void answerPaid(boolean paid) {
		paidAnswer = paid;
	}

	public static boolean purchase(MIDlet m, Displayable back, String text, String gameCode, String chargeId,
			String chargeType, int price, boolean flag) {
		Form form = new Form("计费确认");
		form.append(text + "\n资费: " + price / 100 + "." + price / 10 % 10 + price % 10 + "元");
		form.addCommand(CONFIRM);
		form.addCommand(CANCEL);
		form.setCommandListener(prompt);
		synchronized (prompt) {
			prompt.chosen = null;
		}
		Display.getDisplay(m).setCurrent(form);
		boolean confirmed = prompt.await() == CONFIRM;
		Display.getDisplay(m).setCurrent(back);
		return confirmed && paidAnswer;
	}

	public static void recordPurchase(String chargeId, int status) {
		System.out.println("AppSettings: charge " + chargeId + " recorded, status " + status);
	}

	public static void uploadSave(MIDlet m, Displayable current, String title, String gameCode, String score, String text) {
		System.out.println("AppSettings: score " + score + " of " + title + " recorded");
	}

	private synchronized Command await() {
		while (this.chosen == null) {
			try {
				this.wait();
			} catch (InterruptedException ex) {
				return CANCEL;
			}
		}
		return this.chosen;
	}

	public synchronized void commandAction(Command command, Displayable displayable) {
		this.chosen = command;
		this.notifyAll();
	}
}
