package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM item (only the members the game calls). */
public interface PIMItem {
	/** Throws IndexOutOfBoundsException past the field's last value. */
	String getString(int field, int index);
}
