package app.screen;

import app.game.GameData;
import app.ui.LoadingScreen2;
import app.ui.MainMenuScreen;
import app.widget.Dialog;
import app.widget.ListDialog;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import main.GameCanvas;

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
        SettingsMenu self = this;
        settingsList.addRow( "存档", "" );
        self.settingsList.addRow( "读取", "" );
        self.settingsList.addRow( "音乐状态", GameData.midiEnabled[0 ] ? "开" : "关" );
        self.settingsList.addRow( "简单战斗", GameData.midiEnabled[ 1 ] ? "开" : "关" );
        self.settingsList.addRow( "动态地图", GameData.midiEnabled[ 2 ] ? "开" : "关" );
        self.settingsList.addRow( "返回标题", "" );
        add( settingsList );
    }

    public final void handleKey( int keyCode, int type ) {
        switch ( keyCode) {
            case 53:
            {
                SettingsMenu self = this;
                switch ( (int)( settingsList.getSelectedIndex() ) ) {
                    case 0:
                    {
                        if ( GameData.activeCharacter == null || GameData.activeCharacter.hasBorder ) {
                            int posX = ( GameCanvas.canvasWidth - GameCanvas.width) / 2;
                            int posY = ( GameCanvas.canvasHeight - GameCanvas.height)/ 2;
                            ListDialog dialog = new ListDialog( posX, posY, GameCanvas.width, GameCanvas.height );
                            ArchiveAction archiveAction = new ArchiveAction();
                            dialog.addPage( archiveAction );
                            dialog.show();
                        } else {
                            Dialog.showMessage( (String) "此地图无法存档!" , (long)3000 ).show();
                        }
                        break;
                    }
                    case 1: {
                        MenuScreen menuAction = self;
                        int posX = ( GameCanvas.canvasWidth - GameCanvas.width)/ 2;
                        int posY = ( GameCanvas.canvasHeight - GameCanvas.height)/ 2;
                        ListDialog dialog2 = new ListDialog( posX, posY, GameCanvas.width, GameCanvas.height );
                        MapSelectMenu selectAction = new MapSelectMenu();
                        selectAction.layoutMode = 2;
                        dialog2.addPage( selectAction );
                        int state = dialog2.show();
                        menuAction.host.close( 1); // 返回
                        if ( state == 1 ) {
                            GameCanvas.instance.scene.setParent(new LoadingScreen2());
                        }
                        break;
                    }
                    case 2: {
                        GameData.midiEnabled[ 0 ] = !GameData.midiEnabled[ 0 ];
                        if ( GameData.midiEnabled[ 0 ] && GameData.currentLoopCount == -1 ) {
                        GameData.playMusic( GameData.currentMusicId, -1 );
                        } else {
                        GameData.stopMusic();
                        }
                        self.settingsList.setRow((int)2, (String)"音乐状态", (String)( GameData.midiEnabled[ 0 ] ? "开" : "关" ) );
                        break;
                    }
                    case 3:
                        GameData.midiEnabled[ 1 ] = !GameData.midiEnabled[ 1 ];
                        self.settingsList.setRow( (int)3, (String)"简单战斗", (String)( GameData.midiEnabled[ 1 ] ? "开" : "关" ));

                        break;
                    case 4:
                        GameData.midiEnabled[ 2 ] = !GameData.midiEnabled[ 2 ];
                        self.settingsList.setRow( (int)4, (String)"动态地图", (String)( GameData.midiEnabled[ 2 ] ? "开" : "关" ));
                        break;
                    case 5:
                        Dialog dialog3;
                        if ( ( dialog3 = Dialog.showOptions(menuLabels, (byte)0, (byte)2, true ) ).show() == 1 &&  dialog3 .getSelectedLabel().equals( "返回标题" ) ) {
                            self.host.close(1 );
                            GameCanvas.instance.scene.setParent(new MainMenuScreen());
                        }
                        return;
                }
                break;
            }
            case 50:
                settingsList.moveUp();
                break;
            case 56:
                settingsList.moveDown();
                break;
        }
    }

    public final void onHide() {
    }
}
