package app.screen;

import app.game.GameData;
import app.ui.LoadingScreen2;
import app.ui.MainMenuScreen;
import app.widget.Dialog;
import app.widget.ListDialog;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import main.GameCanvas;
import javax.microedition.lcdui.Canvas;

/**
 * Row positions drive handleKey: 0 save, 1 load, 2 to 4 toggle options[0] to options[2], 5 return
 * to title. The rows must keep this order.
 */
public final class SettingsMenu extends MenuScreen {

    private static String[] menuLabels = new String[]{ "返回", "返回标题" };
    private ListMenu settingsList = null;

    public SettingsMenu() {
        super( "设置" );
        layoutMode = 1;
    }

    protected final void buildLayout() {
        settingsList = new ListMenu();
        settingsList.x = 0;
        settingsList.y = 0;
        settingsList.width = screenWidth;
        settingsList.height = screenHeight;
        settingsList.addRow( "存档", "" );
        settingsList.addRow( "读取", "" );
        settingsList.addRow( "音乐状态", GameData.options[0 ] ? "开" : "关" );
        settingsList.addRow( "简单战斗", GameData.options[ 1 ] ? "开" : "关" );
        settingsList.addRow( "动态地图", GameData.options[ 2 ] ? "开" : "关" );
        settingsList.addRow( "返回标题", "" );
        add( settingsList );
    }

    public final void handleKey( int key, int heldKey ) {
        switch ( key) {
            case Canvas.KEY_NUM5:
            {
                switch ( settingsList.getSelectedIndex() ) {
                    case 0:
                    {
                        // Saving is allowed when there is no map engine or when it has hasBorder
                        // set; otherwise a 3-second message is shown.
                        if ( GameData.mapEngine == null || GameData.mapEngine.hasBorder ) {
                            // Centres the dialog on the canvas, e.g. a 240-wide canvas and a
                            // 176-wide dialog give posX 32.
                            int posX = ( GameCanvas.canvasWidth - GameCanvas.width) / 2;
                            int posY = ( GameCanvas.canvasHeight - GameCanvas.height)/ 2;
                            ListDialog dialog = new ListDialog( posX, posY, GameCanvas.width, GameCanvas.height );
                            ArchiveAction archiveAction = new ArchiveAction();
                            dialog.addPage( archiveAction );
                            dialog.show();
                        } else {
                            Dialog.showMessage( "此地图无法存档!" , 3000L ).show();
                        }
                        break;
                    }
                    case 1: {
                        int posX = ( GameCanvas.canvasWidth - GameCanvas.width)/ 2;
                        int posY = ( GameCanvas.canvasHeight - GameCanvas.height)/ 2;
                        ListDialog loadDialog = new ListDialog( posX, posY, GameCanvas.width, GameCanvas.height );
                        MapSelectMenu loadPage = new MapSelectMenu();
                        loadPage.layoutMode = 2;
                        loadDialog.addPage( loadPage );
                        int result = loadDialog.show();
                        // This menu closes with 1 whatever the load page returned; only a result
                        // of 1 also queues the loading scene.
                        host.close( 1); // 返回
                        if ( result == 1 ) {
                            GameCanvas.instance.scene.setNextScene(new LoadingScreen2());
                        }
                        break;
                    }
                    case 2: {
                        GameData.options[ 0 ] = !GameData.options[ 0 ];
                        // Music starts only when it was just switched on and currentLoopCount is
                        // -1; every other case stops it.
                        if ( GameData.options[ 0 ] && GameData.currentLoopCount == -1 ) {
                        GameData.playMusic( GameData.currentMusicId, -1 );
                        } else {
                        GameData.stopMusic();
                        }
                        // The row text is rebuilt from the new flag value.
                        settingsList.setRow(2, "音乐状态", ( GameData.options[ 0 ] ? "开" : "关" ) );
                        break;
                    }
                    case 3:
                        GameData.options[ 1 ] = !GameData.options[ 1 ];
                        settingsList.setRow( 3, "简单战斗", ( GameData.options[ 1 ] ? "开" : "关" ));

                        break;
                    case 4:
                        GameData.options[ 2 ] = !GameData.options[ 2 ];
                        settingsList.setRow( 4, "动态地图", ( GameData.options[ 2 ] ? "开" : "关" ));
                        break;
                    case 5:
                        Dialog returnDialog;
                        // Only choosing "返回标题" in the confirm dialog closes this menu and moves to
                        // the main menu.
                        if ( ( returnDialog = Dialog.showOptions(menuLabels, (byte)0, (byte)2, true ) ).show() == 1 &&  returnDialog .getSelectedLabel().equals( "返回标题" ) ) {
                            host.close(1 );
                            GameCanvas.instance.scene.setNextScene(new MainMenuScreen());
                        }
                        return;
                }
                break;
            }
            case Canvas.KEY_NUM2:
                settingsList.moveUp();
                break;
            case Canvas.KEY_NUM8:
                settingsList.moveDown();
                break;
        }
    }

    public final void onUpdate() {
    }
}
