package app.screen;

import app.game.GameData;
import app.widget.Dialog;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import app.widget.SoftKeyBar;
import main.GameCanvas;
import main.MainMIDlet;
import sns.AppSettings;

/**
 * Five products; the list rows, productNames and productDescriptions share the selection index, so
 * all three must stay in the same order.
 */
public final class ShopMenu extends MenuScreen {

    public static final int[] productIds = new int[]{ 4, 5, 9, 10, 13, 14, 15, 16, 19, 36 };
    public static final String[] productDescriptions = new String[]{ "兑换30000金钱", "购买永久两倍金钱(所有存档)", "购买永久两倍经验(所有存档)", "不遇敌,购买后按0键可以开关此功能", "一次性激活,游戏中可任意使用游戏中所有增值服务." };
    public static final String[] productNames = new String[]{ "兑换金钱", "两倍金钱", "两倍经验", "不遇敌,购买后按0键可以开关此功能", "一次性激活" };
    private static String[] buyLabels = new String[]{ "购买", "返回" };
    private ListMenu productList = null;
    private SoftKeyBar buyBar = null;

    public ShopMenu() {
        super( "服务" );
    }

    public final void handleKey( int keyCode, int type) {
        // The label lets the already-owned checks and the toggle leave the whole key switch,
        // skipping the purchase step.
        menu:
        switch ( keyCode ) {
            case -7:
                host.close( 1 );
                break;
            // 50, 53 and 56 equal Canvas.KEY_NUM2, KEY_NUM5 and KEY_NUM8.
            case 50:
                productList.moveUp();
                showDescription();
                break;
            case 53: {
                int selected = productList.getSelectedIndex();
                Dialog dialog = Dialog.showOptions( buyLabels, (byte)0, (byte)1, true );
                if ( dialog.show() == 1 ) {
                    String command = dialog.getSelectedLabel();
                    if ( command.equals( "购买" ) ) {
                        int number;
                        int itemGold;
                        // Each product sets number, which is passed to purchase and
                        // recordPurchase, and the price itemGold.
                        switch ( selected ) {
                            case 0:
                                number = 3;
                                itemGold = 200;
                                break;
                            case 1:
                                if ( GameData.hasTierOne() ) {
                                    Dialog.showMessage( (String) "您已经购买了双倍金钱" , (long)3000 ).show();
                                    break menu;
                                }
                                number = 1;
                                itemGold = 200;
                                break;
                            case 2:
                                if ( GameData.hasTierTwo() ) {
                                    Dialog.showMessage( (String) "您已经购买了双倍经验" , (long)3000 ).show();
                                    break menu;
                                }
                                number = 7;
                                itemGold = 200;
                                break;
                            case 3:
                                // already bought: the item toggles the feature instead
                                if ( GameData.isExtraUnlocked() ) {
                                    // The assignment flips trialMode and the test reads the new
                                    // value.
                                    if ( (GameData.trialMode = !GameData.trialMode ) ) {
                                        Dialog.showMessage( (String) "开启了不遇敌功能!" , (long)3000 ).show();
                                        break menu;
                                    }
                                    Dialog.showMessage( (String) "关闭了不遇敌功能!" , (long)3000 ).show();
                                    break menu;
                                }
                                number = 8;
                                itemGold = 200;
                                break;
                            case 4:
                                number = 2;
                                itemGold = 1000;
                                break;
                            default:
                                break menu;
                        }

                        boolean ok;
                        // Once the one-time activation flag is set, every product is granted
                        // without calling purchase.
                        if ( GameData.isPurchased() ) {
                            ok = true;
                        } else {
                            // pending is cleared before every purchase call.
                            AppSettings.pending = null;
                            ok = AppSettings.purchase( MainMIDlet.instance, GameCanvas.instance, productNames[ selected ], "0110", String.valueOf( number ), "0", itemGold, false );
                        }
                        if ( ok ) {
                            Dialog.showMessage( (String) "[由xm激活分享]" , (long)3000 ).show();
                            // Every successful purchase adds 2 to item 1001; the activation adds
                            // another 18, giving 20.
                            GameData.countItem( 1001, 2 );
                            switch ( selected ) {
                                case 0:
                                    GameData.gold += 30000;
                                    break;
                                case 1:
                                    GameData.setTierOne( 2 );
                                    break;
                                case 2:
                                    GameData.setTierTwo( 2 );
                                    break;
                                case 3:
                                    GameData.setExtraUnlocked(true);
                                    GameData.trialMode = true;
                                    Dialog.showMessage( (String) "按0键可以开关此功能!" , (long)3000 ).show();
                                    break;
                                case 4:
                                    GameData.setPurchased(true);
                                    GameData.countItem( 1001, 18 );
                                    break;
                            }
                            // Settings are saved after the grant so the new flags persist, then
                            // the purchase is recorded under number.
                            GameData.saveSettings();
                            AppSettings.recordPurchase( String.valueOf( number ), 0 );
                        } else {
                            Dialog.showMessage( (String) "多好的东西,不买真是可惜!" , (long)3000 ).show();
                        }
                    } else {
                        Dialog.showMessage( (String) "多好的东西,不买真是可惜!" , (long)3000 ).show();
                    }
                } else {
                    Dialog.showMessage( (String) "多好的东西,不买真是可惜!" , (long)3000 ).show();
                }
                break;
            }
            case 56:
                productList.moveDown();
                showDescription();
                break;
        }
        // This switch reads type, not keyCode, and runs after every key, including after the menu
        // is closed; 51 and 57 scroll the bar.
        switch ( type ) {
            case 51:
                buyBar.scrollUp();
                return;
            case 57:
                buyBar.scrollDown();
                break;
        }
    }

    private void showDescription() {
        int index = productList.getSelectedIndex();
        if ( index < 0 || index >= productDescriptions.length ) {
            return;
        }
        buyBar.clear();
        // Every description gets the same suffix appended.
        buyBar.setText( productDescriptions[ index ] + "赠送2个元宝(用于换高级装备),请记得存档!" );
    }

    protected final void buildLayout() {
        final int top = 0;
        productList = new ListMenu();
        productList.x = 0;
        productList.y = top;
        productList.width = screenWidth;
        productList.height = screenHeight - SoftKeyBar.defaultHeight - 4;
        // Row values are a single full-width space, so no value text shows.
        productList.addRow( "兑换金钱", "　" );
        productList.addRow( "双倍金钱", "　" );
        productList.addRow( "双倍经验", "　" );
        productList.addRow( "不遇敌", "　" );
        productList.addRow( "一次性激活", "　" );
        add( productList );
        int cursorY = top;
        addSeparator( cursorY += productList.height );
        cursorY += 4;
        buyBar = new SoftKeyBar();
        buyBar.x = 0;
        buyBar.y = cursorY;
        buyBar.width = screenWidth;
        buyBar.height = SoftKeyBar.defaultHeight;
        add( buyBar );
        showDescription();
    }

    public final void onUpdate() {
        buyBar.refresh();
    }
}
