package javax.microedition.pim;

/** Stand-in for the JSR-75 contact list. */
public interface ContactList extends PIMList {
}
