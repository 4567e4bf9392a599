package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM exception. */
public class PIMException extends Exception {
	public PIMException(String message) {
		super(message);
	}
}
