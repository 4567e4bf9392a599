package app.widget;

import javax.microedition.lcdui.Graphics;

import app.game.SaveSlot;

/**
 * List of save slots; an empty slot is null.
 */
public class MapList extends ListMenu {

	private final SaveSlot[] slots;

	public MapList( SaveSlot[] slots ) {
		this.slots = slots;
	}

	protected int size() {
		// Slots must not be null; its length sets the number of rows.
		return slots.length;
	}

	protected int rowHeight() {
		return SaveSlot.drawHeight;
	}

	protected void drawRow( Graphics g, int index, int x, int y ) {
		if( slots[ index ] != null ) {
			// A filled slot draws itself inset by 4 pixels; a null slot shows a placeholder text,
			// centred.
			slots[ index ].draw( g, x + 4, y + 2, width - 8 );
			return;
		}
		g.setColor( 0xffffff );
		g.drawString( "空档", x + width / 2, y + rowHeight() / 2, Graphics.BASELINE | Graphics.HCENTER );
	}

}
