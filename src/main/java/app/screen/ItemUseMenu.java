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

public final class ItemUseMenu extends MenuScreen {

    private ListMenu itemList = null;
    private SoftKeyBar detailPanel = null;
    private Unit host = null;
    private static String[] labels = new String[]{ "使用", "返回" };
    private int pageIndex = 0;

    public ItemUseMenu( Unit itemUser ) {
        super( itemUser.name );
        host = itemUser;
    }

    protected final void buildLayout() {
        final int top = 0;
        itemList = new ListMenu();
        int cursorY = top;
        Vector skills = host.getArtifacts();
        for ( int i = 0; i < skills.size(); i++ ) {
            SkillEffect skill = ((SkillEffect)skills.elementAt( i ));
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

        refreshDetail();
    }

    public final void handleKey( int state, int keyCode ) {
        switch ( state ) {
            case 53:
                ItemUseMenu self = this;
                int selected = itemList.getSelectedIndex();

                SkillEffect effect = host.getArtifact( selected );
                if ( effect == null ) {
                    break;
                }
                if ( ( effect.stats[ 24 ] & 1 ) != 0 ) {
                    Dialog dialog = Dialog.showOptions( labels, (byte)0, (byte)1, true );
                    int key = dialog.show();
                    if ( key  == 1 ) {
                        String command = dialog.getSelectedLabel();
                        if ( command.equals( "使用" ) ) {
                            Unit unit = self.host;
                            SkillEffect effectItem = effect;
                            if ( unit != null && effectItem != null ) {
                                {
                                    int energy = Math.abs( effectItem.stats[ 0 ] );
                                    if ( energy > unit.getStat( 4 ) ) {
                                        Dialog.showMessage((String) "灵力不足!" , (long)3000 ).show();
                                        return;
                                    }
                                    Object entry = null;
                                    switch ( effectItem.scope ) {
                                        case 0:
                                            entry = new String[]{ "全部", "返回" };
                                            break;
                                        case 1:
                                            int heroCount = GameData.activeHeroes.length;
                                            entry = new String[ heroCount + 1 ];
                                            for ( int i = 0; i < GameData.activeHeroes.length; i++ ) {
                                                ((String[])entry)[ i ] = GameData.activeHeroes[ i ].name;
                                            }
                                            ((String[])entry)[ ((String[])entry).length - 1 ] = "返回";
                                            break;
                                    }
                                    Dialog dialog2 = Dialog.showOptions( (String[])entry, (byte)0, (byte)2, true );
                                    switch ( dialog2.show() ) {
                                        case 1:
                                            String command2 = dialog2.getSelectedLabel();
                                            if ( command2.equals( "全部" ) ) {
                                                SkillEffect skillItem = effectItem;
                                                Unit userClass = unit;
                                                if ( skillItem != null && skillItem.scope ==0 ) {
                                                    skillItem.apply(userClass, null, GameData.activeHeroes);
                                                }
                                            } else {
                                                Unit targetUser = GameData.findHeroByName( command2 );
                                                SkillEffect skillItem = effectItem;
                                                Unit userClass = unit;

                                                if ( targetUser != null && skillItem != null ) {
                                                    switch ( skillItem.scope ) {
                                                        case 0:
                                                            //全体
                                                            break;
                                                        case 1:
                                                            skillItem.apply( userClass, targetUser, GameData.activeHeroes );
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
            case 50:
                itemList.moveUp();
                refreshDetail();
                break;
            case 56:
                itemList.moveDown();
                refreshDetail();
                break;
        }
    }

    private void refreshDetail()  {
        int index = itemList.getSelectedIndex();
        BaseEffect entry = host.getArtifact( index );
        if ( entry != null ) {
            detailPanel.clear();
            detailPanel.setText( ((BaseEffect)entry).getDescription() );
        }
    }

    public final void onHide() {
        pageIndex = ++pageIndex % 2;
        switch ( (int)pageIndex ) {
            case 0:
                detailPanel.refresh();
                break;
        }
    }
}
