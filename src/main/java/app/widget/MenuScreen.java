package app.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page of an EquipForm/ListDialog window. The window sets host and the page area, then calls
 * buildLayout() once before the page is first shown.
 */
public abstract class MenuScreen extends Command2 {

	private final String title;

	/** Page area. */
	protected int screenWidth = 0, screenHeight = 0;

	/** Display mode requested by the opener. */
	public int layoutMode = 0;

	public EquipForm host = null;

	boolean built = false;

	private Vector widgets = new Vector();
	private Vector separators = new Vector();

	protected MenuScreen( String title ) {
		super( ( byte ) 6 );
		this.title = title;
	}

	protected abstract void buildLayout();

	protected void add( Widget widget ) {
		widgets.addElement( widget );
	}

	/**
	 * Divider below the block ending at y; the next block starts 4 pixels lower.
	 */
	protected void addSeparator( int y ) {
		separators.addElement( new Integer( y ) );
	}

	/**
	 * The page caption shown in the window header.
	 */
	public String getSelectedLabel() {
		return title;
	}

	public void draw( Graphics g, int x, int y ) {
		Widget widget = null;
		for( int i = 0; i < widgets.size(); ++i ) {
			widget = ( Widget ) widgets.elementAt( i );
			widget.draw( g, x + widget.x, y + widget.y );
		}
		g.setColor( 0xD0B464 );
		for( int i = 0; i < separators.size(); ++i ) {
			int sy = y + ( ( Integer ) separators.elementAt( i ) ).intValue() + 2;
			g.drawLine( x, sy, x + screenWidth - 1, sy );
		}
	}

}
