package app.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.asset.MathUtil;

/**
 * Selectable list of rows, a label on the left and a value on the right.
 */
public class ListMenu extends Widget {

	private Vector labels = new Vector();
	private Vector values = new Vector();

	protected int selected = 0;
	private int top = 0;

	public ListMenu() {
		super( 0, 0, 0, 0 );
	}

	public void addRow( String label, String value ) {
		labels.addElement( label );
		values.addElement( value );
	}

	public void setRow( int index, String label, String value ) {
		labels.setElementAt( label, index );
		values.setElementAt( value, index );
	}

	public void removeItem( int index ) {
		labels.removeElementAt( index );
		values.removeElementAt( index );
		if( selected >= size() ) selected = Math.max( 0, size() - 1 );
		scroll();
	}

	protected int size() {
		return labels.size();
	}

	protected int rowHeight() {
		return MathUtil.lineHeight + spacing;
	}

	public void moveUp() {
		if( size() == 0 ) return;
		selected = ( selected - 1 + size() ) % size();
		scroll();
	}

	public void moveDown() {
		if( size() == 0 ) return;
		selected = ( selected + 1 ) % size();
		scroll();
	}

	private int rows() {
		return Math.max( 1, height / rowHeight() );
	}

	private void scroll() {
		if( selected < top ) top = selected;
		if( selected >= top + rows() ) top = selected - rows() + 1;
	}

	public int getSelectedIndex() {
		return size() == 0 ? -1 : selected;
	}

	public void draw( Graphics g, int x, int y ) {
		for( int i = top; i < size() && i < top + rows(); ++i ) {
			int ry = y + ( i - top ) * rowHeight();
			if( i == selected ) {
				g.setColor( 0x845921 );
				g.fillRect( x, ry, width, rowHeight() );
			}
			drawRow( g, i, x, ry );
		}
	}

	protected void drawRow( Graphics g, int index, int x, int y ) {
		g.setColor( 0xffffff );
		g.drawString( ( String ) labels.elementAt( index ), x + padding, y + spacing / 2, Graphics.TOP | Graphics.LEFT );
		g.drawString( ( String ) values.elementAt( index ), x + width - padding, y + spacing / 2, Graphics.TOP | Graphics.RIGHT );
	}

}
