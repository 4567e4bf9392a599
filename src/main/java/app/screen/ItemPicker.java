package app.screen;

import app.game.GameData;
import app.game.Unit;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import app.widget.SoftKeyBar;
import effect.Attack;
import effect.BaseEffect;

/**
 * Lists the inventory items that fit an equipment slot; choosing one closes the window with 1.
 */
public final class ItemPicker extends MenuScreen {

	private Attack current = null;
	private byte slotType = 0;
	private int[] slots = null;
	private ListMenu itemList = null;
	private SoftKeyBar infoBar = null;

	public ItemPicker( Attack current, byte slotType, Unit owner ) {
		super( owner.name );
		this.current = current;
		this.slotType = slotType;
	}

	protected final void buildLayout() {
		itemList = new ListMenu();
		itemList.width = screenWidth;
		itemList.height = screenHeight - SoftKeyBar.defaultHeight - 4;
		slots = GameData.listItemsByTypeCode( slotType, true );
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

	/**
	 * @return the inventory slot of the chosen item, or -1
	 */
	public final int getSelectedIndex() {
		int index = itemList.getSelectedIndex();
		return index < 0 ? -1 : slots[ index ];
	}

	private void showInfo() {
		String text = "当前:" + ( current == null ? "无" : current.name );
		int slot = getSelectedIndex();
		if( slot >= 0 ) {
			BaseEffect item = GameData.getSlotItem( slot );
			text += "\n" + item.getDescription();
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
			case 53:
				if( getSelectedIndex() >= 0 ) host.close( 1 );
				break;
		}
	}

	public final void onHide() {
		infoBar.refresh();
	}

}
