package app.widget;

import javax.microedition.lcdui.Graphics;

import app.asset.MathUtil;

/**
 * Scrolling text box (item descriptions, help text).
 */
public class SoftKeyBar extends Widget {

	public static int defaultHeight = MathUtil.lineHeight * 3;

	private String[] lines = new String[ 0 ];
	private int first = 0;
	private int ticks = 0;

	public SoftKeyBar() {
		super( 0, 0, 0, 0 );
	}

	public void setText( String text ) {
		lines = MathUtil.wrapText( text, MathUtil.font, width - 8 );
		clear();
	}

	/**
	 * Back to the first line.
	 */
	public void clear() {
		first = 0;
		ticks = 0;
	}

	private int rows() {
		return Math.max( 1, height / MathUtil.lineHeight );
	}

	public void scrollUp() {
		if( first > 0 ) first--;
		ticks = 0;
	}

	public void scrollDown() {
		if( first + rows() < lines.length ) first++;
		ticks = 0;
	}

	/**
	 * Per-frame tick: text longer than the box moves up a line every two seconds, then starts over.
	 */
	public void refresh() {
		if( lines.length <= rows() || ++ticks < 60 ) return;
		ticks = 0;
		first = first + rows() < lines.length ? first + 1 : 0;
	}

	public void draw( Graphics g, int x, int y ) {
		g.setColor( 0xffffff );
		for( int i = first; i < lines.length && i < first + rows(); ++i ) {
			g.drawString( lines[i], x + 4, y + ( i - first ) * MathUtil.lineHeight, Graphics.TOP | Graphics.LEFT );
		}
	}

}
