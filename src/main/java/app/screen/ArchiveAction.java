package app.screen;

import app.game.GameData;
import app.widget.Dialog;
import app.widget.MapList;
import app.widget.MenuScreen;
import javax.microedition.lcdui.Canvas;

/**
 * Save page: writes the game into the chosen save slot.
 */
public final class ArchiveAction extends MenuScreen {

	private MapList slotList = null;

	public ArchiveAction() {
		super( "存档" );
	}

	protected final void buildLayout() {
		slotList = new MapList( GameData.loadSaveSlots() );
		slotList.width = screenWidth;
		slotList.height = screenHeight;
		add( slotList );
	}

	public final void handleKey( int key, int heldKey ) {
		switch( key ) {
			case Canvas.KEY_NUM2:
				slotList.moveUp();
				break;
			case Canvas.KEY_NUM8:
				slotList.moveDown();
				break;
			case Canvas.KEY_NUM5:
				// Saves into the highlighted slot, shows a message that closes on a key or after
				// 3000 ms, then closes the host window with result 1.
				GameData.saveToSlot( slotList.getSelectedIndex() );
				Dialog.showMessage( "存档成功!", 3000L ).show();
				host.close( 1 );
				break;
		}
	}

	public final void onUpdate() {
	}

}
