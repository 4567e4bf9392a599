package app.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.asset.MathUtil;
import app.game.GameData;

/**
 * Modal window holding one or more pages; left/right switch pages, the right soft key closes it.
 */
public class EquipForm extends Popup {

	public Image background = null;

	private Vector pages = new Vector();
	private int current = 0;

	public EquipForm( int x, int y, int w, int h ) {
		super( ( byte ) 4 );
		setPosition( x, y );
		width = w;
		height = h;
		leftIcon = 0;
		rightIcon = 1;
	}

	public void addPage( MenuScreen page ) {
		// The page gets a host so it can close this window itself, as the save page does.
		page.host = this;
		pages.addElement( page );
	}

	/**
	 * Closes the window; show() returns result.
	 */
	public void close( int result ) {
		this.result = result;
		close();
	}

	private int headerHeight() {
		return Dialog.MARGIN + MathUtil.lineHeight + 4;
	}

	/**
	 * The current page, built the first time it is needed.
	 */
	private MenuScreen page() {
		MenuScreen page = ( MenuScreen ) pages.elementAt( current );
		// Each page is built once, on first use, sized to the form minus the side margins, the
		// header, a bottom margin and one text line.
		if( !page.built ) {
			page.built = true;
			page.screenWidth = width - 2 * Dialog.MARGIN;
			page.screenHeight = height - headerHeight() - Dialog.MARGIN - MathUtil.lineHeight;
			page.buildLayout();
		}
		return page;
	}

	public void handleKey( int key, int heldKey ) {
		// With only one page, keys 4 and 6 pass through to the page.
		if( pages.size() > 1 && ( key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 ) ) {
			// Adding size - 1 acts as minus one with wrap-around; with 3 pages, pressing left on
			// page 0 goes to page 2.
			current = ( current + ( key == Canvas.KEY_NUM4 ? pages.size() - 1 : 1 ) ) % pages.size();
			return;
		}
		// Key -7 closes the window with result 2 before the page sees it.
		if( key == -7 ) {
			close( 2 );
			return;
		}
		page().handleKey( key, heldKey );
	}

	protected void onUpdate() {
		page().onUpdate();
	}

	public String getSelectedLabel() {
		return page().getSelectedLabel();
	}

	public void draw( Graphics g, int x, int y ) {
		MenuScreen page = page();
		if( background != null ) {
			g.drawImage( background, x, y, Graphics.TOP | Graphics.LEFT );
		}
		// The frame is filled only when there is no background image.
		Dialog.drawFrame( g, x, y, width, height, background == null );
		int cy = y + Dialog.MARGIN;
		g.setColor( 0xffffff );
		g.drawString( page.getSelectedLabel(), x + width / 2, cy, Graphics.TOP | Graphics.HCENTER );
		if( pages.size() > 1 && GameData.arrowImage != null ) {
			int aw = GameData.arrowImage.getWidth();
			int ah = GameData.arrowImage.getHeight();
			int ay = cy + MathUtil.lineHeight / 2;
			MathUtil.drawRegion( g, GameData.arrowImage, 0, 0, aw, ah, 0, x + Dialog.MARGIN, ay, Graphics.LEFT | Graphics.VCENTER );
			MathUtil.drawRegion( g, GameData.arrowImage, 0, 0, aw, ah, 2, x + width - Dialog.MARGIN, ay, Graphics.RIGHT | Graphics.VCENTER );
		}
		g.setColor( 0xD0B464 );
		g.drawLine( x + Dialog.MARGIN, y + headerHeight() - 2, x + width - Dialog.MARGIN, y + headerHeight() - 2 );
		page.draw( g, x + Dialog.MARGIN, y + headerHeight() );
	}

}
