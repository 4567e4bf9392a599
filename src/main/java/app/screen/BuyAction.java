package app.screen;

import app.game.GameData;
import app.widget.Dialog;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import app.widget.SoftKeyBar;
import effect.BaseEffect;

/**
 * Shop page: buys the listed items for gold.
 */
public final class BuyAction extends MenuScreen {

	private int[] itemIds = null;
	private ListMenu itemList = null;
	private SoftKeyBar infoBar = null;

	public BuyAction( int[] itemIds ) {
		super( "购买" );
		this.itemIds = itemIds;
	}

	protected final void buildLayout() {
		itemList = new ListMenu();
		itemList.width = screenWidth;
		itemList.height = screenHeight - SoftKeyBar.defaultHeight - 4;
		for( int i = 0; i < itemIds.length; i++ ) {
			BaseEffect item = GameData.getItem( itemIds[ i ] );
			itemList.addRow( item.name, String.valueOf( item.price ) );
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

	private BaseEffect selectedItem() {
		int index = itemList.getSelectedIndex();
		return index < 0 ? null : GameData.getItem( itemIds[ index ] );
	}

	private void showInfo() {
		BaseEffect item = selectedItem();
		if( item != null ) {
			infoBar.setText( "金钱:" + GameData.gold + "\n" + item.getDescription() );
		}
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
				BaseEffect item = selectedItem();
				if( item == null ) break;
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
				break;
			}
		}
	}

	public final void onHide() {
		infoBar.refresh();
	}

}
