package app.screen;

import app.game.GameData;
import app.widget.Dialog;
import effect.BaseEffect;

/**
 * Shop page: buys the listed items for gold.
 */
public final class BuyAction extends ItemListPage {

	private int[] itemIds = null;

	public BuyAction( int[] itemIds ) {
		super( "购买" );
		this.itemIds = itemIds;
	}

	protected final void addRows() {
		for( int i = 0; i < itemIds.length; i++ ) {
			BaseEffect item = GameData.getItem( itemIds[ i ] );
			itemList.addRow( item.name, String.valueOf( item.price ) );
		}
	}

	private BaseEffect selectedItem() {
		int index = itemList.getSelectedIndex();
		return index < 0 ? null : GameData.getItem( itemIds[ index ] );
	}

	protected final void showInfo() {
		BaseEffect item = selectedItem();
		if( item != null ) {
			infoBar.setText( "金钱:" + GameData.gold + "\n" + item.getDescription() );
		}
	}

	protected final void choose() {
		BaseEffect item = selectedItem();
		if( item == null ) return;
		if( GameData.gold < item.price ) {
			Dialog.showMessage( "金钱不足!", 3000L ).show();
		} else if( !GameData.canAddItem( item.id, 1 ) ) {
			Dialog.showMessage( "背包已满!", 3000L ).show();
		} else {
			GameData.gold -= item.price;
			GameData.addItem( item, 1 );
			Dialog.showMessage( "购买了" + item.name, 3000L ).show();
			showInfo();
		}
	}

}
