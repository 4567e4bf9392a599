package javax.microedition.pim;

/** Stand-in for the JSR-75 contact (only the fields the game reads). */
public interface Contact extends PIMItem {
	int FORMATTED_NAME = 105;
	int TEL = 115;
}
