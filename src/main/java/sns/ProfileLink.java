package sns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import json.JsonArray;
import json.JsonObject;
import net.HttpRequest;

/**
 * The player's community profile, kept in the record store "lakooProfile" (one
 * per MIDlet suite): user, password, registration id, user id and the
 * connection mode "true"/"false". Also reads app properties, registers
 * through the passport server and sends SMS.
 */
public class ProfileLink {
	public static String cpId = "0";
	public static String userAgent = "N73";
	private static final String STORE = "lakooProfile";

	public static void init(MIDlet midlet) {
		cpId = property(midlet, "CP", "0");
		userAgent = property(midlet, "UA", "N73");
	}

	/**
	 * Returns the app property, or the default when it is unset or empty.
	 */
	public static String property(MIDlet midlet, String key, String def) {
		String value = midlet.getAppProperty(key);
		return value == null || value.trim().length() == 0 ? def : value.trim();
	}

	public static String[] loadProfile(MIDlet midlet, String gameCode) {
		String[] profile = new String[]{"", "", "", "", "false"};
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			for (int i = 0; i < profile.length; ++i) {
				profile[i] = in.readUTF();
			}
		} catch (Exception ex) {
			// no profile stored yet
		}
		close(store);
		return profile;
	}

	/**
	 * Stores credentials the server accepted; a login also counts as
	 * registered for the save store.
	 */
	public static void saveCredentials(String user, String password, boolean mode) {
		String[] profile = loadProfile(null, null);
		profile[0] = user;
		profile[1] = password;
		if (profile[2].length() == 0) {
			profile[2] = user;
		}
		profile[4] = mode ? "true" : "false";
		saveProfile(profile);
	}

	/**
	 * Asks the passport server for a new account and stores it. On failure the
	 * profile stays unregistered.
	 */
	public static void register(MIDlet midlet, Displayable back, String gameCode) {
		String[] profile = loadProfile(midlet, gameCode);
		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		HttpRequest request = new HttpRequest(PhoneBuddyCanvas.passportAddr, "POST",
				"cmd=register&gamecode=" + gameCode + "&cp=" + cpId + "&ua=" + userAgent, headers);
		try {
			Hashtable result = HttpRequest.send(request, profile[4].equals("true"), null);
			if (result == null || !result.get("respCode").toString().equals("200")) {
				return;
			}
			String text = new DataInputStream(new ByteArrayInputStream((byte[]) result.get("data"))).readUTF();
			JsonObject account = (JsonObject) new JsonArray(text).get(0);
			profile[0] = account.getString("u");
			profile[1] = account.getString("p");
			profile[2] = account.getString("uid");
			profile[3] = profile[2];
			saveProfile(profile);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static boolean sendSms(String tel, String text) {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open("sms://" + tel);
			TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			conn.send(message);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Replaces every occurrence of what in one pass; a null with counts as "".
	 */
	public static String replace(String src, String what, String with) {
		if (with == null) {
			with = "";
		}
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int at;
		while ((at = src.indexOf(what, from)) >= 0) {
			sb.append(src.substring(from, at)).append(with);
			from = at + what.length();
		}
		return sb.append(src.substring(from)).toString();
	}

	private static void saveProfile(String[] profile) {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < profile.length; ++i) {
				out.writeUTF(profile[i]);
			}
			byte[] record = bytes.toByteArray();
			store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		close(store);
	}

	private static void close(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
