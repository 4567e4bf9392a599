package app.widget;

import javax.microedition.lcdui.Graphics;

import app.ui.BaseScreen;

/**
 * Base of every panel on the scene's panel stack.
 */
public abstract class Command2 {

	public int x, y, width, height;

	/** Where the scene draws the panel. */
	public int originX, originY;

	public boolean visible = true;

	/** Soft-key icons shown while the panel is on top (see BaseScreen.drawIconImage). */
	public byte leftIcon = -1, rightIcon = -1;

	/** Inner margin and line gap used when laying out text. */
	protected int padding = 4, spacing = 4;

	protected CommandListener2 listener = null;

	protected boolean closed = false;

	protected int result = 0;

	protected Command2( byte kind ) {
	}

	public abstract void draw( Graphics g, int x, int y );

	/**
	 * @param key one-shot key pressed this frame (0 if none)
	 * @param heldKey key still held down (0 after release)
	 */
	public abstract void handleKey( int key, int heldKey );

	public abstract String getSelectedLabel();

	/**
	 * Per-frame hook.
	 */
	protected abstract void onUpdate();

	public void update() {
		onUpdate();
	}

	/**
	 * Places the panel at x, y and draws it there.
	 */
	protected void setPosition( int x, int y ) {
		// The drawing origin starts at the same point as the position.
		this.x = x;
		this.y = y;
		originX = x;
		originY = y;
	}

	public int[] getBounds() {
		return new int[] { x, y, width, height };
	}

	/**
	 * Puts the panel on the panel stack.
	 */
	public int show() {
		// Always returns 0 here.
		BaseScreen.pushPanel( this );
		return 0;
	}

	/**
	 * Takes the panel off the stack at once, ends its modal loop and tells the listener.
	 */
	public void close() {
		// The closed flag makes repeated calls harmless, so onHide fires at most once. The flag is
		// never cleared, so a closed panel stays closed.
		if( closed ) return;
		closed = true;
		BaseScreen.removePanel( this );
		if( listener != null ) listener.onHide( this );
	}

	public void setListener( CommandListener2 listener ) {
		this.listener = listener;
	}

}
