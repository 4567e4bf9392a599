package app.screen;

import app.game.GameData;
import app.game.Unit;
import app.widget.Dialog;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import app.widget.SoftKeyBar;
import effect.BaseEffect;
import effect.SkillEffect;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

/**
 * Lists the unit's magic with stats[0] as each row's value; the panel below shows the selected
 * entry's description.
 */
public final class ItemUseMenu extends MenuScreen {

    private ListMenu itemList = null;
    private SoftKeyBar detailPanel = null;
    private Unit owner = null;
    private static String[] labels = new String[]{ "使用", "返回" };
    private int tick = 0;

    public ItemUseMenu( Unit itemUser ) {
        super( itemUser.name );
        owner = itemUser;
    }

    protected final void buildLayout() {
        final int top = 0;
        itemList = new ListMenu();
        int cursorY = top;
        // Every element of getMagic is cast to SkillEffect; any other type throws
        // ClassCastException here.
        Vector artifacts = owner.getMagic();
        for ( int i = 0; i < artifacts.size(); i++ ) {
            SkillEffect skill = ((SkillEffect)artifacts.elementAt( i ));
            itemList.addRow( skill.name, "" + skill.stats[ 0 ] );
        }
        itemList.x = 0;
        itemList.y = top;
        itemList.width = screenWidth;
        itemList.height = screenHeight - SoftKeyBar.defaultHeight - 4;
        add( itemList );
        addSeparator( cursorY += itemList.height );

        cursorY += 4;

        detailPanel = new SoftKeyBar();
        detailPanel.x = 0;
        detailPanel.y = cursorY;
        detailPanel.width = screenWidth;
        detailPanel.height = SoftKeyBar.defaultHeight;
        add( detailPanel );

        // Runs after detailPanel is added because refreshDetail writes into it.
        refreshDetail();
    }

    public final void handleKey( int key, int heldKey ) {
        switch ( key ) {
            case Canvas.KEY_NUM5:
                int selected = itemList.getSelectedIndex();

                SkillEffect effect = owner.getMagicAt( selected );
                // No magic at the selection means the key is ignored.
                if ( effect == null ) {
                    break;
                }
                // Only entries with bit 0 of stats[24] set can be used from this menu; for the
                // rest the key does nothing.
                if ( ( effect.stats[ 24 ] & 1 ) != 0 ) {
                    Dialog dialog = Dialog.showOptions( labels, (byte)0, (byte)1, true );
                    if ( dialog.show() == 1 ) {
                        String command = dialog.getSelectedLabel();
                        if ( command.equals( "使用" ) ) {
                            if ( owner != null && effect != null ) {
                                {
                                    // The cost is the absolute value of stats[0], so a stored -30
                                    // still needs 30 of stat 4. With less, a 3-second message is
                                    // shown and nothing is applied.
                                    int energy = Math.abs( effect.stats[ 0 ] );
                                    if ( energy > owner.getStat( 4 ) ) {
                                        Dialog.showMessage( "灵力不足!" , 3000L ).show();
                                        return;
                                    }
                                    String[] targets = null;
                                    // Scope 0 offers a single "全部" choice; scope 1 offers each
                                    // active hero by name. Any other scope leaves targets null.
                                    switch ( effect.scope ) {
                                        case 0:
                                            targets = new String[]{ "全部", "返回" };
                                            break;
                                        case 1:
                                            // One entry longer than the party so the last entry
                                            // can be "返回".
                                            targets = new String[ GameData.activeHeroes.length + 1 ];
                                            for ( int i = 0; i < GameData.activeHeroes.length; i++ ) {
                                                targets[ i ] = GameData.activeHeroes[ i ].name;
                                            }
                                            targets[ targets.length - 1 ] = "返回";
                                            break;
                                    }
                                    Dialog targetDialog = Dialog.showOptions( targets, (byte)0, (byte)2, true );
                                    switch ( targetDialog.show() ) {
                                        case 1:
                                            String targetName = targetDialog.getSelectedLabel();
                                            // "全部" applies the effect with a null single target
                                            // and the whole active party.
                                            if ( targetName.equals( "全部" ) ) {
                                                if ( effect != null && effect.scope ==0 ) {
                                                    effect.apply(owner, null, GameData.activeHeroes);
                                                }
                                            } else {
                                                // Any other label, "返回" included, is looked up as a
                                                // hero name; when no hero matches, nothing is
                                                // applied.
                                                Unit target = GameData.findHeroByName( targetName );

                                                if ( target != null && effect != null ) {
                                                    switch ( effect.scope ) {
                                                        case 0:
                                                            //全体
                                                            break;
                                                        case 1:
                                                            effect.apply( owner, target, GameData.activeHeroes );
                                                            break;
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case Canvas.KEY_NUM2:
                itemList.moveUp();
                refreshDetail();
                break;
            case Canvas.KEY_NUM8:
                itemList.moveDown();
                refreshDetail();
                break;
        }
    }

    private void refreshDetail()  {
        int index = itemList.getSelectedIndex();
        BaseEffect entry = owner.getMagicAt( index );
        if ( entry != null ) {
            // If the selection has no magic the previous text stays in the panel.
            detailPanel.clear();
            detailPanel.setText( entry.getDescription() );
        }
    }

    public final void onUpdate() {
        // tick alternates 1, 0, 1, 0, so the panel refreshes on every second update only.
        tick = ++tick % 2;
        switch ( tick ) {
            case 0:
                detailPanel.refresh();
                break;
        }
    }
}
