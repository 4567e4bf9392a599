package app.widget;

/**
 * A panel that drops open when shown and folds up when closed; also the base of the controls inside pages.
 */
public abstract class Widget extends Command2 {

	public int paddingTop = 4, paddingBottom = 4;

	/** Fully open height, folded height, and the height the animation has reached. */
	public int naturalHeight = 0, baseHeight = 0, contentHeight = 0;

	/** 1 opening, 2 open, 3 closing. */
	public int state = 1;

	public Widget( int x, int y, int w, int h ) {
		super( ( byte ) 1 );
		setPosition( x, y );
		width = w;
		height = h;
	}

	public void update() {
		// onUpdate runs before the height animation.
		super.update();
		if( state == 1 ) {
			// While opening, the widget grows by a quarter of its natural height plus 1 per
			// update, starting no lower than baseHeight. For a natural height of 100 from 0, it
			// goes 26, 52, 78, then is clamped to 100.
			contentHeight = Math.max( contentHeight, baseHeight ) + naturalHeight / 4 + 1;
			if( contentHeight >= naturalHeight ) {
				contentHeight = naturalHeight;
				state = 2;
			}
			height = contentHeight;
		} else if( state == 3 ) {
			// Shrinks by the same step. At or below baseHeight it closes without setting height
			// again, and the closed flag makes later calls no-ops.
			contentHeight -= naturalHeight / 4 + 1;
			if( contentHeight <= baseHeight ) {
				close();
			} else {
				height = contentHeight;
			}
		}
	}

	/**
	 * Tells the listener that the selected entry was chosen.
	 */
	protected void commit() {
		if( listener != null ) listener.onShow( this );
	}

	/**
	 * Folds the widget up; it closes once folded.
	 */
	public void startClosing() {
		state = 3;
	}

	public void handleKey( int key, int heldKey ) {
	}

	public String getSelectedLabel() {
		return null;
	}

	protected void onUpdate() {
	}

}
