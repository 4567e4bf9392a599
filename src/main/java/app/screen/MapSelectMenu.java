package app.screen;

import app.game.GameData;
import app.game.SaveSlot;
import app.ui.LoadingScreen2;
import app.widget.Dialog;
import app.widget.MapList;
import app.widget.MenuScreen;
import main.GameCanvas;
import javax.microedition.lcdui.Canvas;

/**
 * Lists the save slots; pressing 5 on a filled slot offers to load it.
 */
public final class MapSelectMenu extends MenuScreen {

    private MapList slotList = null;
    private SaveSlot[] saveSlots = null;
    private static String[] labels = new String[]{ "返回", "读取" };

    public MapSelectMenu() {
        super( "" );
    }

    public final void handleKey( int keyCode, int type) {
        switch ( keyCode) {
            case Canvas.KEY_NUM5:
                int selected = slotList.getSelectedIndex();
                // A null entry is an empty slot and ignores the key.
                if ( saveSlots[ selected ] != null ) {
                    Dialog dialog = Dialog.showOptions( labels, (byte)0, (byte)1, true );
                    if (dialog.show() == 1) {
                        String command = dialog.getSelectedLabel();
                        if ( command.equals( "读取" ) ) {
                            // The map engine is cleared before the loading scene is queued and the
                            // saved state restored.
                            GameData.mapEngine = null;
                            if ( GameData.isPurchased() ) {
                                GameCanvas.instance.scene.setNextScene(new LoadingScreen2());
                            } else {
                                // Without the purchase flag a message with duration -1 is shown
                                // first; the same loading scene is queued afterwards.
                                Dialog.showMessage( (String) "使用一次性激活,\n游戏中不再需要激活,超强装备,金钱完全免费用,\n还有更多惊喜等着你!\n按右键秘籍菜单可查看", (long)-1 ).show();
                                GameCanvas.instance.scene.setNextScene(new LoadingScreen2());
                            }
                            // State is restored after the next scene is set, and the page then
                            // closes with 1.
                            saveSlots[ selected ].restoreGameState();
                            host.close(1);
                        }
                    }
                }
                break;
            case Canvas.KEY_NUM2:
                slotList.moveUp();
                break;
            case Canvas.KEY_NUM8:
                slotList.moveDown();
                break;
        }
    }

    protected final void buildLayout() {
        saveSlots = GameData.loadSaveSlots();
        slotList = new MapList( saveSlots );
        slotList.x = 0;
        slotList.y = 0;
        slotList.width = screenWidth;
        slotList.height = screenHeight;
        add( slotList );
    }

    public final void onUpdate() {
    }
}
