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
import javax.microedition.lcdui.Canvas;

/**
 * Equipment screen: one list row per equipment slot of the unit, with the selected slot's
 * description shown in a bar below the list.
 */
public final class EquipMenu extends MenuScreen {

    private static String[] equipLabels = new String[]{ "装备", "卸下", "返回" };
    private Unit player = null;
    private String[] slotDescriptions = null;
    private ListMenu slotList = null;
    private SoftKeyBar infoBar = null;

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
        // The list stops short of the bottom to leave room for the info bar plus a 4-pixel gap
        // that holds the separator.
        slotList.height = screenHeight - SoftKeyBar.defaultHeight - 4;
        Attack[] equipment = this.player.getEquipment();
        slotDescriptions = new String[ equipment.length ];
        int cursorY = top;
        // Row i is labelled with Unit.slotLabels[i], so that table needs at least as many entries
        // as getEquipment returns. An empty slot shows "无" and an empty description.
        for ( int i = 0; i < equipment.length; i++ ) {
            Attack item = equipment[ i ];
            String name = item == null ? "无" : item.name;
            slotList.addRow( Unit.slotLabels[ i ], name );
            slotDescriptions[ i ] = item == null ? "" : item.getDescription();
        }
        add( slotList );
        addSeparator( cursorY += slotList.height );
        cursorY += 4;
        infoBar = new SoftKeyBar();
        infoBar.x = 0;
        infoBar.y = cursorY;
        infoBar.width = screenWidth;
        infoBar.height = SoftKeyBar.defaultHeight;
        // refreshSlot writes into infoBar, so it has to run after infoBar is created.
        refreshSlot();
        add( infoBar );
    }

    public final void handleKey( int key, int heldKey) {
        switch ( key) {
            case Canvas.KEY_NUM5:
                final Dialog dialog;
                if ( ( dialog = Dialog.showOptions( equipLabels, (byte)0, (byte)1, true ) ).show() == 1 ) {
                    String command = dialog.getSelectedLabel();
                    // Labels are matched by their text; a null or unknown label maps to -1 and
                    // does nothing.
                    switch ( command == null ? -1 : ( command.equals( "装备" ) ? 0 : ( command.equals( "卸下" ) ? 1 : ( command.equals( "返回" ) ? 2 : -1 ) ) ) ) {
                        case 0: {
                            int posX = ( GameCanvas.canvasWidth - GameCanvas.width) / 2;
                            int posY = ( GameCanvas.canvasHeight - GameCanvas.height)/ 2;
                            EquipForm form = new EquipForm( posX, posY, GameCanvas.width, GameCanvas.height );
                            Attack originalWeapon = player.getEquipmentAt( slotList.getSelectedIndex() );
                            ItemPicker picker = new ItemPicker( originalWeapon, Unit.slotTypes[ slotList.getSelectedIndex() ], player );
                            form.addPage( picker );
                            int index;
                            BaseEffect item;
                            // The picker's index is looked up in GameData's slot equipment. A
                            // cancelled form or a null entry leaves the slot, row and description
                            // unchanged.
                            if ( form.show() == 1 && ( item = GameData.getSlotEquipment( index = picker.getSelectedIndex() ) ) != null ) {
                                // The unit is changed first, then the row and description are
                                // rebuilt so the list shows the new item.
                                player.equip( index, slotList.getSelectedIndex() );
                                slotList.setRow( slotList.getSelectedIndex(), Unit.slotLabels[ slotList.getSelectedIndex() ], item.name );
                                slotDescriptions[ slotList.getSelectedIndex() ] = item == null ? "" : item.getDescription();
                                refreshSlot();
                            }
                            return;
                        }
                        case 1: {
                            player.unequip( slotList.getSelectedIndex() );
                            // A null description is shown as empty text by refreshSlot.
                            slotDescriptions[ slotList.getSelectedIndex() ] = null;
                            slotList.setRow( slotList.getSelectedIndex(), Unit.slotLabels[ slotList.getSelectedIndex() ], "无" );
                            refreshSlot();
                            break;
                        }
                        case 2:
                            return;
                    }
                }
                return;
            case Canvas.KEY_NUM2:
                slotList.moveUp();
                refreshSlot();
                break;
            case Canvas.KEY_NUM8:
                slotList.moveDown();
                refreshSlot();
                break;
        }
    }

    private void refreshSlot() {
        int index = slotList.getSelectedIndex();
        // An out-of-range selection, including the case of no slots at all, leaves the bar as it
        // was.
        if ( index < 0 || index >= slotDescriptions.length ) {
            return;
        }
        infoBar.setText( slotDescriptions[ index ] == null ? "" : slotDescriptions[ index ] );
        infoBar.clear();
    }

    public final void onUpdate() {
        infoBar.refresh();
    }
}
