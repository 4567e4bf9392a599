package app.screen;

import app.game.GameData;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import app.widget.SoftKeyBar;
import javax.microedition.lcdui.Canvas;

/**
 * Page with a list of items above an info bar that describes the selected one.
 */
abstract class ItemListPage extends MenuScreen {

	protected ListMenu itemList = null;
	protected SoftKeyBar infoBar = null;

	protected ItemListPage( String title ) {
		super( title );
	}

	/** Fills itemList. */
	protected abstract void addRows();

	/** Shows the selected item in infoBar. */
	protected abstract void showInfo();

	/** Fire pressed on the list. */
	protected abstract void choose();

	/**
	 * Adds a name/count row for each inventory slot.
	 *
	 * @return slots, or an empty array for null
	 */
	protected final int[] addSlotRows( int[] slots ) {
		// A null array gives an empty result, so callers can always index the result by list row.
		if( slots == null ) return new int[ 0 ];
		for( int i = 0; i < slots.length; i++ ) {
			itemList.addRow( GameData.getSlotItem( slots[ i ] ).name, String.valueOf( GameData.getSlotCount( slots[ i ] ) ) );
		}
		return slots;
	}

	protected final void buildLayout() {
		itemList = new ListMenu();
		itemList.width = screenWidth;
		// The list leaves room for the info bar plus a 4-pixel gap, where the separator is drawn.
		itemList.height = screenHeight - SoftKeyBar.defaultHeight - 4;
		// Subclasses fill the list here, after it exists and before it is added.
		addRows();
		add( itemList );
		addSeparator( itemList.height );
		infoBar = new SoftKeyBar();
		infoBar.y = itemList.height + 4;
		infoBar.width = screenWidth;
		infoBar.height = SoftKeyBar.defaultHeight;
		add( infoBar );
		// Runs last because subclasses write into infoBar, which exists only from here on.
		showInfo();
	}

	public final void handleKey( int key, int heldKey ) {
		switch( key ) {
			case Canvas.KEY_NUM2:
				itemList.moveUp();
				// The info bar is refreshed after every selection move so it always matches the
				// highlighted row.
				showInfo();
				break;
			case Canvas.KEY_NUM8:
				itemList.moveDown();
				showInfo();
				break;
			case Canvas.KEY_NUM5:
				choose();
				break;
		}
	}

	public final void onUpdate() {
		infoBar.refresh();
	}

}
