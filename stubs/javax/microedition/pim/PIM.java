package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the phone's address book (JSR-75 PIM), which MicroEmulator lacks.
 * Its one contact list is read from the UTF-8 file named by the system property
 * "pim.contacts", one contact a line: name;number;number... When the property
 * is unset there is no contact list.
 */
public abstract class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;
	private static final PIM INSTANCE = new PIM() {
	};

	public static PIM getInstance() {
		return INSTANCE;
	}

	public String[] listPIMLists(int pimListType) {
		return System.getProperty("pim.contacts") == null ? new String[0] : new String[]{"Contacts"};
	}

	public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
		Vector<Contact> contacts = new Vector<>();
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("pim.contacts")), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty()) {
					String[] fields = line.trim().split(";");
					contacts.add((field, index) -> field == Contact.FORMATTED_NAME && index == 0 ? fields[0] : fields[1 + index]);
				}
			}
		} catch (IOException | RuntimeException ex) {
			throw new PIMException(ex.toString());
		}
		return new ContactList() {
			public Enumeration items() {
				return contacts.elements();
			}

			public void close() {
			}
		};
	}
}
