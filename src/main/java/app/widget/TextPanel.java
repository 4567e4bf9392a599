package app.widget;

/**
 * Read-only text page; up/down scroll.
 */
public class TextPanel extends MenuScreen {

	private final String text;
	private SoftKeyBar box = null;

	public TextPanel( String title, String text ) {
		super( title );
		this.text = text;
	}

	protected void buildLayout() {
		box = new SoftKeyBar();
		box.width = screenWidth;
		box.height = screenHeight;
		box.setText( text );
		add( box );
	}

	public void handleKey( int key, int heldKey ) {
		if( key == 50 ) box.scrollUp();
		if( key == 56 ) box.scrollDown();
	}

	protected void onHide() {
	}

}
