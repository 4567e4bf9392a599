package app.widget;

/**
 * Receives a panel's events: an item was committed (onShow) or the panel was closed (onHide).
 */
public interface CommandListener2 {

	void onShow( Command2 panel );

	void onHide( Command2 panel );

}
