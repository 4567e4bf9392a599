package app.screen;

import app.game.GameData;
import app.game.Unit;
import app.widget.Dialog;
import app.widget.EquipForm;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import app.widget.SoftKeyBar;
import effect.Attack;
import effect.BaseEffect;
import main.GameCanvas;

public final class EquipMenu extends MenuScreen {

    private static String[] equipLabels = new String[]{ "装备", "卸下", "返回" };
    private Unit player = null;
    private String[] slotNames = null;
    private ListMenu slotList = null;
    private SoftKeyBar softKeys = null;

    public EquipMenu( Unit player ) {
        super( player.name );
        this.player = player;
    }

    protected final void buildLayout() {
        final int top = 0;
        slotList = new ListMenu();
        slotList.x = 0;
        slotList.y = top;
        slotList.width = screenWidth;
        slotList.height = screenHeight - SoftKeyBar.defaultHeight - 4;
        EquipMenu self = this;
        Attack[] weapons = this.player.getEquipment();
        self.slotNames = new String[ weapons.length ];
        int cursorY = top;
        for ( int i = 0; i < weapons.length; i++ ) {
            Attack item = weapons[ i ];
            String name = item == null ? "无" : item.name;
            self.slotList.addRow( Unit.slotLabels[ i ], name );
            self.slotNames[ i ] = item == null ? "" : item.getDescription();
        }
        add( slotList );
        addSeparator( cursorY += slotList.height );
        cursorY += 4;
        softKeys = new SoftKeyBar();
        softKeys.x = 0;
        softKeys.y = cursorY;
        softKeys.width = screenWidth;
        softKeys.height = SoftKeyBar.defaultHeight;
        refreshSlot();
        add( softKeys );
    }

    public final void handleKey( int keyCode, int type) {
        switch ( keyCode) {
            case 53:
                EquipMenu self = this;
                final Dialog dialog;
                if ( ( dialog = Dialog.showOptions( equipLabels, (byte)0, (byte)1, true ) ).show() == 1 ) {
                    String command = dialog.getSelectedLabel();
                    EquipMenu self1 = self;
                    EquipMenu self2 = self;
                    switch ( command == null ? -1 : ( command.equals( "装备" ) ? 0 : ( command.equals( "卸下" ) ? 1 : ( command.equals( "返回" ) ? 2 : -1 ) ) ) ) {
                        case 0: {
                            int posX = ( GameCanvas.canvasWidth - GameCanvas.width) / 2;
                            int posY = ( GameCanvas.canvasHeight - GameCanvas.height)/ 2;
                            EquipForm form = new EquipForm( posX, posY, GameCanvas.width, GameCanvas.height );
                            Attack originalWeapon = self.player.getEquipmentAt( self.slotList.getSelectedIndex() );
                            ItemPicker selectItem = new ItemPicker( originalWeapon, Unit.slotTypes[ self.slotList.getSelectedIndex() ], self.player );
                            form.addPage( selectItem );
                            int key;
                            int index;
                            BaseEffect prop;
                            if ( (key = form.show() ) == 1 && ( prop = GameData.getConsumable( (int)(index = selectItem.getSelectedIndex() ) ) ) != null ) {
                                self1.player.equip( index, self2.slotList.getSelectedIndex() );
                                self.slotList.setRow( self.slotList.getSelectedIndex(), Unit.slotLabels[ self.slotList.getSelectedIndex() ], prop.name );
                                self1.slotNames[ self1.slotList.getSelectedIndex() ] = prop == null ? "" : prop.getDescription();
                                refreshSlot();
                            }
                            return;
                        }
                        case 1: {
                            self.player.unequip( self.slotList.getSelectedIndex() );
                            self1.slotNames[ self1.slotList.getSelectedIndex() ] = null;
                            self2.slotList.setRow( self.slotList.getSelectedIndex(), Unit.slotLabels[ self.slotList.getSelectedIndex() ], "无" );
                            refreshSlot();
                            break;
                        }
                        case 2:
                            return;
                    }
                }
                return;
            case 50:
                slotList.moveUp();
                refreshSlot();
                break;
            case 56:
                slotList.moveDown();
                refreshSlot();
                break;
        }
    }

    private void refreshSlot() {
        int index = slotList.getSelectedIndex();
        if ( index < 0 || index >= slotNames.length ) {
            return;
        }
        softKeys.setText( slotNames[ index ] == null ? "" : slotNames[ index ] );
        softKeys.clear();
    }

    public final void onHide() {
        softKeys.refresh();
    }
}
