/*
 * Lets the player pick one Unit from an array, drawing a pointer image beside either every living
 * unit or only the current choice. Keys 2 and 8 move the choice through BattleScreen2 search
 * helpers, keys -6 or 5 confirm with result 1, and -7 cancels with result 2; both close the popup.
 * Each update hands off to BattleScreen2.updateAll so the battle behind the popup keeps running.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.asset.MathUtil;
import app.widget.Popup;
import app.game.GameData;
import app.game.Sprite;
import app.game.Unit;

final class ChoiceForm extends Popup {

	private final BattleScreen2 owner;

	private int selectedIndex;
	
	private Unit[] items;
	private byte itemAlign;
	private byte paintMode;
	private boolean allowDisabled;

	/**
	 * The choice starts at the first non-null item, skipping dead units unless allowDisabled is
	 * set. For example, {null, dead, alive} with allowDisabled false starts at index 2. If nothing
	 * qualifies, the index stays 0.
	 */
	public ChoiceForm( BattleScreen2 owner, Unit[] items, byte side, byte paintMode , boolean allowDisabled ) {
		
		super( ( byte ) 5 );

		this.owner = owner;
		
		selectedIndex = 0;
		this.items = null;
		itemAlign = 1;
		this.paintMode = 1;
		this.allowDisabled = false;

		this.items = items;
		this.itemAlign = side;
		this.paintMode = paintMode;
		this.allowDisabled = allowDisabled;

		for( int i = 0; i < items.length; ++i ) {

			if( items[i] == null || ( !allowDisabled && items[i].isDead() ) ) continue;

			selectedIndex = i;

			break;

		}
		
	}
	
	/**
	 * The index can still point at a null or dead entry when the constructor found no usable item.
	 */
	public final Unit getSelectedItem() {

		if( items == null || selectedIndex < 0 || selectedIndex >= items.length ) return null;

		return items[ selectedIndex ];

	}
	
	protected final void onUpdate() {
		
		BattleScreen2.updateAll( owner );
		
	}

	/**
	 * This treats pixelX and pixelY as the unit's centre. Alignment 0 puts the pointer's right
	 * edge at the unit's left edge, and 1 puts its left edge at the unit's right edge. Both raise
	 * the pointer so its vertical middle sits on the unit's top edge. The popup's originX and
	 * originY are overwritten as a side effect.
	 */
	private void drawItem( Graphics g, Sprite item, byte alignment ) {
		 
		if( item == null ) return;
		
		switch( alignment ) {
		
			case 0:
				originX = item.pixelX - ( item.width / 2 );
				originY = item.pixelY - ( item.height / 2 ) - GameData.pointerImage.getHeight() / 2;
				
				MathUtil.drawRegion( g, GameData.pointerImage, 0, 0, GameData.pointerImage.getWidth(), GameData.pointerImage.getHeight(), 2, originX, originY, Graphics.RIGHT | Graphics.TOP );
				
				break;
				
			case 1:
				originX = item.pixelX + ( item.width / 2 );
				originY = item.pixelY - ( item.height / 2 ) - GameData.pointerImage.getHeight() / 2;

				g.drawImage( GameData.pointerImage, originX, originY, Graphics.LEFT | Graphics.TOP );
				
				break;
				
			default:
				break;
		
		} // switch
		
	}
	
	/**
	 * The x and y arguments are ignored, because positions come from the units. Mode 0 skips dead
	 * units even when allowDisabled is set.
	 */
	public final void draw( Graphics g, int x, int y ) {
		
		switch( paintMode ) {
		
			case 0:
				
				// draw every remaining item

				if( items != null ) {

					for( int i = 0; i < items.length; ++i ) {

						if ( items[i] == null || items[i].isDead() ) continue;

						drawItem( g, items[i], itemAlign );

					}

				}
				
				break;
			
			case 1:
				
				// draw the selected item only
				
				drawItem( g, items[ selectedIndex ], itemAlign );
				
				break;
				
			default:
				break;

		}
		
	}
	
	public final String getSelectedLabel() {
		return null;
	}

	/**
	 * When a search helper returns -1, the current choice is kept.
	 */
	public final void handleKey( int code, int type ) {

		int selection = -1;

		switch( code ) {

			case -7:

				// cancel dialog

				setResult( 2 );

				close();
				
				return;

			case -6:
			case Canvas.KEY_NUM5:

				// confirm dialog
				
				setResult( 1 );

				close();
				
				return;

			case Canvas.KEY_NUM2:
				
				// Select previous item.
				
				if( ( selection = BattleScreen2.findPrevAlive( owner, selectedIndex, items, allowDisabled ) ) != -1 ) {
					selectedIndex = selection;
					return;
				}
				
				break;

			case Canvas.KEY_NUM8:
				// Select next item.
				
				if( ( selection = BattleScreen2.findNextAlive( owner, selectedIndex, items, allowDisabled ) ) != -1 ) {
					selectedIndex = selection;
				}

				break;
				
			default:
				break;
				
		} // switch
		
	}
	
	public final void close() {
		
		super.close();

		setClosed( true );
		
	}

}
