package app.widget;

import javax.microedition.lcdui.Canvas;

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
		// The text box fills the whole page; only keys 2 and 8 do anything, and there is no
		// selection.
		box.setText( text );
		add( box );
	}

	public void handleKey( int key, int heldKey ) {
		if( key == Canvas.KEY_NUM2 ) box.scrollUp();
		if( key == Canvas.KEY_NUM8 ) box.scrollDown();
	}

	protected void onUpdate() {
	}

}
