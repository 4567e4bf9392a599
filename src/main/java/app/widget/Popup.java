package app.widget;

import app.asset.MathUtil;
import app.ui.BaseScreen;
import main.GameCanvas;

/**
 * A modal panel: show() runs its own input and paint loop on the game thread until the panel is closed.
 */
public abstract class Popup extends Command2 {

	protected long shownAt = 0;

	protected Popup( byte kind ) {
		super( kind );
	}

	/**
	 * @return 1 when confirmed, 2 when cancelled
	 */
	public int show() {
		closed = false;
		result = 0;
		shownAt = System.currentTimeMillis();
		BaseScreen.pushPanel( this );
		GameCanvas canvas = GameCanvas.instance;
		while( !closed ) {
			handleKey( canvas.takePendingKey(), canvas.lastKey );
			update();
			canvas.repaintNow();
			MathUtil.sleep( 33L );
		}
		return result;
	}

	public void setResult( int result ) {
		this.result = result;
	}

	public void setClosed( boolean closed ) {
		this.closed = closed;
	}

}
