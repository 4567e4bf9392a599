package app.screen;

import app.game.GameData;
import app.widget.Dialog;
import effect.BaseEffect;

/**
 * Shop page: sells inventory items that are not equipped, for half their price.
 */
public final class SellAction extends ItemListPage {

	private int[] slots = null;

	public SellAction() {
		super( "卖出" );
	}

	protected final void addRows() {
		slots = addSlotRows( GameData.listItemsByCategory( ( byte ) 0, true ) );
	}

	protected final void showInfo() {
		int index = itemList.getSelectedIndex();
		String text = "金钱:" + GameData.gold;
		if( index >= 0 ) {
			BaseEffect item = GameData.getSlotItem( slots[ index ] );
			text += " 卖价:" + item.price / 2 + "\n" + item.getDescription();
		}
		infoBar.setText( text );
	}

	protected final void choose() {
		int index = itemList.getSelectedIndex();
		if( index < 0 ) return;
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
	}

}
