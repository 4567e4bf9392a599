package app.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.anim.Actor;
import app.asset.MathUtil;
import main.GameCanvas;

/**
 * List dialog, message box and talk box.
 */
public class Dialog extends Popup {

	/** Frame corner piece. */
	public static Image frameImage = null;

	static final int MARGIN = 8;

	private String[] items = null;
	private int selected = 0;

	/** First visible row (item or text line) and the number of visible rows. */
	private int top = 0;
	private int rows = 0;

	private String[] lines = null;

	/** Time a message stays up; -1 = until a key is pressed. */
	private long millis = -1;

	private String speaker = null;
	private Actor portrait = null;
	private int portraitSide = 0;

	private Dialog() {
		super( ( byte ) 3 );
	}

	private int rowHeight() {
		return MathUtil.lineHeight + spacing;
	}

	/**
	 * List dialog; nothing is shown until show() (modal) or until it is pushed with a listener (non-modal).
	 * @param centred centre the box vertically, else put it near the bottom
	 */
	public static Dialog showOptions( String[] items, byte leftIcon, byte rightIcon, boolean centred ) {
		return createActionMenu( items, leftIcon, rightIcon, centred, true );
	}

	/**
	 * List dialog placed by two flags: centred vertically (else near the bottom), centred horizontally (else at the left).
	 */
	public static Dialog createActionMenu( String[] items, byte leftIcon, byte rightIcon, boolean centred, boolean middle ) {
		Dialog dialog = new Dialog();
		dialog.items = items;
		dialog.leftIcon = leftIcon;
		dialog.rightIcon = rightIcon;
		int w = 0;
		for( int i = 0; i < items.length; ++i ) {
			w = Math.max( w, MathUtil.font.stringWidth( items[i] ) );
		}
		// Rows are capped at two-thirds of the canvas height. With a canvas height of 320 and a
		// row height of 16 + 4, that is 213 / 20 = 10 rows.
		dialog.rows = Math.min( items.length, GameCanvas.canvasHeight * 2 / 3 / dialog.rowHeight() );
		// Width is the widest item plus margin and padding on both sides; for a widest item of 60,
		// that is 60 + 2 * (8 + 4) = 84.
		dialog.width = w + 2 * ( MARGIN + dialog.padding );
		dialog.height = dialog.rows * dialog.rowHeight() + 2 * MARGIN;
		dialog.setPosition( middle ? ( GameCanvas.canvasWidth - dialog.width ) / 2 : 0,
				centred ? ( GameCanvas.canvasHeight - dialog.height ) / 2 : GameCanvas.canvasHeight - dialog.height - MathUtil.lineHeight );
		return dialog;
	}

	/**
	 * Message box, closed by a key or after millis ms (-1 = only by a key).
	 */
	public static Dialog showMessage( String text, long millis ) {
		Dialog dialog = new Dialog();
		dialog.millis = millis;
		dialog.width = GameCanvas.canvasWidth * 4 / 5;
		// A message shows at most half the canvas height in lines; for a height of 320 and a line
		// height of 16, that is 10 lines per page.
		dialog.setText( text, GameCanvas.canvasHeight / 2 / MathUtil.lineHeight );
		dialog.setPosition( ( GameCanvas.canvasWidth - dialog.width ) / 2, ( GameCanvas.canvasHeight - dialog.height ) / 2 );
		return dialog;
	}

	/**
	 * Talk box at the bottom of the screen with the speaker's name and portrait.
	 * @param side 0 portrait on the left, otherwise on the right
	 */
	public static Dialog create( String text, String speaker, Actor portrait, int side ) {
		Dialog dialog = new Dialog();
		dialog.speaker = speaker;
		dialog.portrait = portrait;
		dialog.portraitSide = side;
		dialog.width = GameCanvas.canvasWidth;
		dialog.setText( text, 3 );
		// Text is limited to 3 lines, and one extra line of height goes to the speaker's name.
		dialog.height += MathUtil.lineHeight;
		dialog.setPosition( 0, GameCanvas.canvasHeight - dialog.height );
		return dialog;
	}

	private void setText( String text, int maxRows ) {
		// Lines wrap inside the margins on both sides.
		lines = MathUtil.wrapText( text, MathUtil.font, width - 2 * MARGIN );
		// At least one row is kept, even for text that wraps to no lines.
		rows = Math.max( 1, Math.min( lines.length, maxRows ) );
		height = rows * MathUtil.lineHeight + 2 * MARGIN;
	}

	public String getSelectedLabel() {
		// Returns null for text boxes and for empty lists.
		return items == null || items.length == 0 ? null : items[ selected ];
	}

	public int getSelectedIndex() {
		return selected;
	}

	public void handleKey( int key, int heldKey ) {
		if( items == null ) {
			// text: a key shows the next page, or closes after the last one
			if( key == 0 ) return;
			// Text pages forward by whole pages; the last page may be short, and draw stops at
			// lines.length.
			if( top + rows < lines.length ) {
				top += rows;
			} else {
				result = 1;
				close();
			}
			return;
		}
		switch( key ) {
			case Canvas.KEY_NUM2:
				// Adding items.length keeps the remainder non-negative, so moving up from row 0
				// wraps to the last row. The list must not be empty.
				selected = ( selected - 1 + items.length ) % items.length;
				break;
			case Canvas.KEY_NUM8:
				selected = ( selected + 1 ) % items.length;
				break;
			case Canvas.KEY_NUM5:
			case -6:
				// With a listener, the choice goes to onShow and the dialog stays open; without
				// one, it closes with result 1.
				if( listener != null ) {
					listener.onShow( this );
				} else {
					result = 1;
					close();
				}
				return;
			case -7:
				// Key -7 closes the dialog with result 2 only when the right icon is 1 or 2;
				// otherwise it is ignored.
				if( rightIcon == 1 || rightIcon == 2 ) {
					result = 2;
					close();
				}
				return;
			default:
				return;
		}
		// Scrolls just enough to keep the selection inside the visible rows.
		if( selected < top ) top = selected;
		if( selected >= top + rows ) top = selected - rows + 1;
	}

	protected void onUpdate() {
		if( portrait != null ) portrait.update();
		// A value of -1 never times out; otherwise the time is counted from shownAt.
		if( millis >= 0 && System.currentTimeMillis() - shownAt >= millis ) close();
	}

	public void draw( Graphics g, int x, int y ) {
		if( portrait != null ) {
			// The portrait is drawn before the frame, centred at one-fifth or four-fifths of the
			// width.
			portrait.draw( g, portraitSide == 0 ? x + width / 5 : x + width * 4 / 5, y );
		}
		drawFrame( g, x, y, width, height, true );
		int ty = y + MARGIN;
		if( items != null ) {
			for( int i = top; i < top + rows; ++i ) {
				if( i == selected ) {
					g.setColor( 0x845921 );
					g.fillRect( x + 4, ty, width - 8, rowHeight() );
				}
				g.setColor( 0xffffff );
				g.drawString( items[i], x + width / 2, ty + spacing / 2, Graphics.TOP | Graphics.HCENTER );
				ty += rowHeight();
			}
			return;
		}
		if( speaker != null ) {
			g.setColor( 0xffd700 );
			g.drawString( speaker, x + MARGIN, ty, Graphics.TOP | Graphics.LEFT );
			ty += MathUtil.lineHeight;
		}
		g.setColor( 0xffffff );
		for( int i = top; i < top + rows && i < lines.length; ++i ) {
			g.drawString( lines[i], x + MARGIN, ty, Graphics.TOP | Graphics.LEFT );
			ty += MathUtil.lineHeight;
		}
	}

	/**
	 * Draws the house window frame: nested rectangles with corner pieces, optionally filled.
	 */
	static void drawFrame( Graphics g, int x, int y, int w, int h, boolean fill ) {
		if( fill ) {
			g.setColor( 0x2a1808 );
			g.fillRect( x, y, w, h );
		}
		g.setColor( 0x000000 );
		// MIDP drawRect covers w+1 by h+1 pixels, so each ring is drawn 1 pixel in from the last
		// and is 2 pixels smaller.
		g.drawRect( x, y, w - 1, h - 1 );
		g.setColor( 0x845921 );
		g.drawRect( x + 1, y + 1, w - 3, h - 3 );
		g.setColor( 0xD0B464 );
		g.drawRect( x + 2, y + 2, w - 5, h - 5 );
		g.setColor( 0x523010 );
		g.drawRect( x + 3, y + 3, w - 7, h - 7 );
		// Without a corner image, the frame is only the four rectangles.
		if( frameImage == null ) return;
		int fw = frameImage.getWidth();
		int fh = frameImage.getHeight();
		MathUtil.drawRegion( g, frameImage, 0, 0, fw, fh, 0, x, y, Graphics.TOP | Graphics.LEFT );
		MathUtil.drawRegion( g, frameImage, 0, 0, fw, fh, 2, x + w, y, Graphics.TOP | Graphics.RIGHT );
		MathUtil.drawRegion( g, frameImage, 0, 0, fw, fh, 6, x, y + h - 1, Graphics.BOTTOM | Graphics.LEFT );
		MathUtil.drawRegion( g, frameImage, 0, 0, fw, fh, 3, x + w, y + h - 1, Graphics.BOTTOM | Graphics.RIGHT );
	}

}
