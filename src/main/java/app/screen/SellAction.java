package app.screen;

import app.game.GameData;
import app.widget.Dialog;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import app.widget.SoftKeyBar;
import effect.BaseEffect;

/**
 * Shop page: sells inventory items that are not equipped, for half their price.
 */
public final class SellAction extends MenuScreen {

	private int[] slots = null;
	private ListMenu itemList = null;
	private SoftKeyBar infoBar = null;

	public SellAction() {
		super( "卖出" );
	}

	protected final void buildLayout() {
		itemList = new ListMenu();
		itemList.width = screenWidth;
		itemList.height = screenHeight - SoftKeyBar.defaultHeight - 4;
		slots = GameData.listItemsByCategory( ( byte ) 0, true );
		if( slots == null ) slots = new int[ 0 ];
		for( int i = 0; i < slots.length; i++ ) {
			itemList.addRow( GameData.getSlotItem( slots[ i ] ).name, String.valueOf( GameData.getSlotCount( slots[ i ] ) ) );
		}
		add( itemList );
		addSeparator( itemList.height );
		infoBar = new SoftKeyBar();
		infoBar.y = itemList.height + 4;
		infoBar.width = screenWidth;
		infoBar.height = SoftKeyBar.defaultHeight;
		add( infoBar );
		showInfo();
	}

	private void showInfo() {
		int index = itemList.getSelectedIndex();
		String text = "金钱:" + GameData.gold;
		if( index >= 0 ) {
			BaseEffect item = GameData.getSlotItem( slots[ index ] );
			text += " 卖价:" + item.price / 2 + "\n" + item.getDescription();
		}
		infoBar.setText( text );
	}

	public final void handleKey( int key, int heldKey ) {
		switch( key ) {
			case 50:
				itemList.moveUp();
				showInfo();
				break;
			case 56:
				itemList.moveDown();
				showInfo();
				break;
			case 53: {
				int index = itemList.getSelectedIndex();
				if( index < 0 ) break;
				int slot = slots[ index ];
				BaseEffect item = GameData.getSlotItem( slot );
				GameData.reduceSlot( slot, 1 );
				GameData.gold += item.price / 2;
				int count = GameData.getSlotCount( slot );
				if( count > 0 ) {
					itemList.setRow( index, item.name, String.valueOf( count ) );
				} else {
					itemList.removeItem( index );
					int[] rest = new int[ slots.length - 1 ];
					System.arraycopy( slots, 0, rest, 0, index );
					System.arraycopy( slots, index + 1, rest, index, rest.length - index );
					slots = rest;
				}
				Dialog.showMessage( "卖出了" + item.name, 3000L ).show();
				showInfo();
				break;
			}
		}
	}

	public final void onHide() {
		infoBar.refresh();
	}

}
