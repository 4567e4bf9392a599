package app.screen;

import app.game.GameData;
import app.game.Unit;
import effect.Attack;
import effect.BaseEffect;

/**
 * Lists the inventory items that fit an equipment slot; choosing one closes the window with 1.
 */
public final class ItemPicker extends ItemListPage {

	private Attack current = null;
	private byte slotType = 0;
	private int[] slots = null;

	public ItemPicker( Attack current, byte slotType, Unit owner ) {
		super( owner.name );
		this.current = current;
		this.slotType = slotType;
	}

	protected final void addRows() {
		slots = addSlotRows( GameData.listItemsByTypeCode( slotType, true ) );
	}

	/**
	 * @return the inventory slot of the chosen item, or -1
	 */
	public final int getSelectedIndex() {
		int index = itemList.getSelectedIndex();
		return index < 0 ? -1 : slots[ index ];
	}

	protected final void showInfo() {
		String text = "当前:" + ( current == null ? "无" : current.name );
		int slot = getSelectedIndex();
		if( slot >= 0 ) {
			BaseEffect item = GameData.getSlotItem( slot );
			text += "\n" + item.getDescription();
		}
		infoBar.setText( text );
	}

	protected final void choose() {
		if( getSelectedIndex() >= 0 ) host.close( 1 );
	}

}
