package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.asset.MathUtil;
import app.asset.ResourcePack;
import app.widget.Command2;
import app.widget.CommandListener2;
import app.widget.Dialog;
import app.widget.EquipForm;
import app.widget.ListDialog;
import app.widget.MenuScreen;
import app.widget.TextPanel;
import app.game.GameData;
import app.game.SaveSlot;
import main.GameCanvas;
import main.MainMIDlet;
import app.screen.MapSelectMenu;
import app.screen.SettingsScreen;
import sns.PhoneBuddyCanvas;

public final class MainMenuScreen extends BaseScreen implements CommandListener2 {

	private static final int MAX_ITEMS = 8;

	private Image titleImage = null;
	
	private Image tileSheet = null;
	private Image cursorImage = null;
	private Image groundImage = null;
	
	private int[] scrollOffsets = null;
	
	private int tileWidth = 0;
	private int tileHeight = 0;
	
	private int rowY = 0;
	private int firstRow = 0; // first item in page
	private int selectedRow = 0;
	
	private long nextScrollTime = 0;
	private int scrollX = 0;
	
	private boolean dirty = false;
	
	private static String[] mainMenuItems = { "新开游戏", "下载第二章存档" };

	static {
		String[] digits = { "1", "2", "3", "4" };
	}

	public MainMenuScreen() {

		super( ( byte ) 1 );

	}

	public final void load() {

		GameData.resetInventory();

		GameData.flagTable = new byte[ 256 ];

		GameData.gold = 0;
		
		GameData.savedDataCache.clear();

		if( GameData.activeCharacter != null ) {

			GameData.activeCharacter.unloadTileImages();

			GameData.activeCharacter.resetObjects();

			GameData.activeCharacter = null;

		}
		
		GameData.lastPlayer = null;
		
		ResourcePack res = ResourcePack.open( "/mm.pak" );
		
		titleImage = res.getImage( "title.png" );
		cursorImage = res.getImage( "tp.png" );
		groundImage = res.getImage( "m.png" );
		
		tileSheet = MathUtil.loadImage( "/tt.png" );
		
		scrollOffsets = new int[ ( GameCanvas.canvasWidth / groundImage.getWidth() ) + 2 ];
		
		for( int i = 0; i < scrollOffsets.length; ++i ) {
			
			scrollOffsets[i] = i * groundImage.getWidth();
			
		}
		
		if( tileSheet != null ) {
			
			tileWidth = tileSheet.getWidth() / 8;
			tileHeight = tileSheet.getHeight();
			
		}
		
		rowY = GameCanvas.canvasHeight * 3 / 4;

		scrollX = GameData.portraitN.getWidth();

		GameData.playMusic( 3, -1 );

	}

	public final void reset() {

		super.reset();

		titleImage = null;

		cursorImage = null;
		
		tileSheet = null;
		
		System.gc();

	}

	public final void paint( Graphics g ) {

		clearScreen( g );

		if( g != null && titleImage != null ) {

			g.drawImage( titleImage, 0, 0, Graphics.LEFT | Graphics.TOP );

			int iX;
			int iY;
			int tX;
			int tY;
			
			int tIndex = 0;
			
			for( int i = 0; i < 4; ++i )
			{
				iX = tileWidth * ( ( firstRow + i ) % 8 );
				
				iY = 0;
				
				tIndex = firstRow + i;
				
				tX = GameCanvas.canvasWidth * ( i + 1 ) / 5;
				tY = rowY;
				
				if( tIndex == selectedRow ) g.drawImage( cursorImage, tX, tY, Graphics.VCENTER | Graphics.HCENTER );
				
				g.drawRegion( tileSheet, iX, iY, tileWidth, tileHeight, 0, tX, tY, Graphics.VCENTER | Graphics.HCENTER );
				
			}

			if( nextScrollTime < System.currentTimeMillis() ) {
				
				scrollX = ( scrollX + ( GameData.portraitN.getWidth() / 2 ) ) % GameData.portraitN.getWidth();

				nextScrollTime = System.currentTimeMillis() + 500;

			}
			
			// left
			if( firstRow > 0 ) MathUtil.drawRegion( g, GameData.portraitN, 0, 0, GameData.portraitN.getWidth(), GameData.portraitN.getHeight(), 0, scrollX, rowY, Graphics.LEFT | Graphics.VCENTER );
			
			// right
			if( firstRow + 4 < MAX_ITEMS  ) MathUtil.drawRegion( g, GameData.portraitN, 0, 0, GameData.portraitN.getWidth(), GameData.portraitN.getHeight(), 2, GameCanvas.canvasWidth - scrollX, rowY, Graphics.RIGHT | Graphics.VCENTER );
			
			for( int i = 0; i < scrollOffsets.length; ++i ) {
				
				g.drawImage( groundImage, scrollOffsets[i], GameCanvas.canvasHeight, Graphics.LEFT | Graphics.BOTTOM );
				
			}

			g.setColor( 0xffffff );
			
			g.drawString( "\u00a9 2009 Redleaf Studio", GameCanvas.centerX, GameCanvas.canvasHeight - MathUtil.lineHeight, Graphics.HCENTER | Graphics.BOTTOM );
			g.drawString( "\u00a9 2009 Bluecrest", GameCanvas.centerX, GameCanvas.canvasHeight, Graphics.HCENTER | Graphics.BOTTOM );

		}

		super.paintStack( g );

	}
	
	private static String[] helpMenuItems = { "返回", "下载轩辕剑-第一章", "下载轩辕剑-第二章", };

	public final void handleKey( int code, int type ) {

		// update all panels/widgets

		BaseScreen.updateAll();
		
		// scroll
		
		for( int i = 0; i < scrollOffsets.length; ++i ) {
			
			scrollOffsets[i]--;
			
			if( scrollOffsets[i] < -groundImage.getWidth() ) scrollOffsets[i] = scrollOffsets[ ( i - 1 + scrollOffsets.length ) % scrollOffsets.length ] + groundImage.getWidth() - ( i == 0 ? 1 : 0 );
			
		}

		if( !BaseScreen.isPanelStackEmpty() ) {

			Command2 panel = BaseScreen.peekPanel();

			// dispatch event

			panel.handleKey( code, type );

			return;

		} else {

			switch( code ) {

			case -6:
			case 53:

				// Invoke menu item

				BaseScreen parent = this;
				
				switch( selectedRow ) {

				case 0: // New game

					Dialog dialog;
					
					int result_ = ( dialog = Dialog.showOptions( mainMenuItems, ( byte ) 0, ( byte ) 4, true ) ).show();
					
					if( result_ == 1 ) {
						
						String selectedText = dialog.getSelectedLabel();

						if( selectedText.equals( "新开游戏" ) ) {
							
							GameData.loadHeroData();

							parent.setParent( new LoadingScreen2() );
							
							break;
						
						} else if( selectedText.equals( "下载第二章存档" ) ) {
							
							( dialog = Dialog.showOptions( new String[] { "连网方式1", "连网方式2" }, ( byte ) 0, ( byte ) 4, false ) ).show();
						
							boolean hangupAfterUsage = dialog.getSelectedLabel().equals( "连网方式2" ) ? false : true;
								
							SaveSlot hero = GameData.downloadSword( hangupAfterUsage );

							if( hero == null ) {
								
								Dialog.showMessage( "下载存档失败!", -1L ).show();
								
							} else {
								
								Dialog.showMessage( "下载存档成功!", -1L ).show();
								
								GameData.loadHeroData();

								hero.resetForBattle();
								
								GameData.countItem( 1023, 1 );
								
								Dialog.showMessage( "已继承上一章级数与法宝!", -1L ).show();
								Dialog.showMessage( "并赠送两倍金钱的服务!", -1L ).show();
								
								GameData.setTierOne( 2 );
								GameData.saveSettings();
								
								parent.setParent( new LoadingScreen2() );
								
							}

						}
						
					}
					
					break;

				case 1: // Map select

					int x_ = ( GameCanvas.canvasWidth - GameCanvas.width ) / 2;
					
					int y_ = ( GameCanvas.canvasHeight - GameCanvas.height ) / 2;
							
					ListDialog listDialog = new ListDialog( x_, y_, GameCanvas.width, GameCanvas.height );

					MenuScreen menu = new MapSelectMenu();
					
					listDialog.addPage( menu );
					
					menu.layoutMode = 1;
					
					if( listDialog.show() == 1 ) {

						// start game directly

						parent.setParent( new LoadingScreen2() );

					}

					break;

				case 2: // Download other chapters

					Dialog dialog_;

					int result = ( dialog_ = Dialog.showOptions( helpMenuItems, ( byte ) 0, ( byte ) 1, true ) ).show() ;
					
					if( result == 1 ) {
						
						String selotext = dialog_.getSelectedLabel();
						
						if( !selotext.equals( "返回" ) ) {
							
							String sz_CP = ( ( MIDlet ) MainMIDlet.instance ).getAppProperty( "CP" );
			    			
			    			if( sz_CP == null ) sz_CP = "0";
			    			
			    			String sz_UA = ( ( MIDlet ) MainMIDlet.instance ).getAppProperty( "UA" );
			    			
			    			if( sz_UA == null ) sz_UA = "N73";
			    			
			    			String sz_url = null;
			    			
			    			if( selotext.equals( "下载轩辕剑-第二章" ) ) {
			    				
			    				sz_url = "http://bluecrest.example/portal/1008525/bc/" + sz_CP + "/" + sz_UA + "/sword2_" + sz_UA + ".jad";
			    				
			    			} else if( selotext.equals( "下载轩辕剑-第一章" ) ) {
			    				
			    				sz_url = "http://bluecrest.example/portal/1008260/bc/" + sz_CP + "/" + sz_UA + "/sword_" + sz_UA + ".jad";
			    				
			    			} else {
			    				
			    				break;
			    				
			    			}

			    			try {

			    				( ( MIDlet ) MainMIDlet.instance ).platformRequest( sz_url );
			
			    			}  catch (Exception e) {}
							
			    			GameCanvas.instance.requestStop();
						
						}

					}

					break;

				case 3:

					PhoneBuddyCanvas.statusMode = 0;

					PhoneBuddyCanvas.launch(
							MainMIDlet.instance,
							GameCanvas.instance,
							"YOUR_APP_ID",
							"轩辕剑-天之痕-三章",
							"10",
							GameCanvas.canvasWidth,
							GameCanvas.canvasHeight,
							-6,
							-7
							);
					
					PhoneBuddyCanvas.instance = null;

					break;

				case 4: // Settings

					int x__ = ( GameCanvas.canvasWidth - GameCanvas.width ) / 2;
					
					int y__ = ( GameCanvas.canvasHeight - GameCanvas.height ) / 2;
							
					EquipForm form;
					
					( form = new EquipForm( x__, y__, GameCanvas.width, GameCanvas.height ) ).background = MathUtil.loadImage( "/bg.png" );
					
					form.addPage( new SettingsScreen() );
					
					form.show();
					
					break;

				case 5: // Help
					
					int x___ = ( GameCanvas.canvasWidth - GameCanvas.width ) / 2;
					
					int y___ = ( GameCanvas.canvasHeight - GameCanvas.height ) / 2;
							
					EquipForm form_;
					
					( form_ = new EquipForm( x___, y___, GameCanvas.width, GameCanvas.height ) ).background = MathUtil.loadImage( "/bg.png" );

					TextPanel panel;
					
					String text = MathUtil.readText( "/help.dat" );
					
					( panel = new TextPanel( "帮助", text ) ).layoutMode = 1;
					
					form_.addPage( panel );
					
					form_.show();
						
					break;

				case 6: // About

					int x____ = ( GameCanvas.canvasWidth - GameCanvas.width ) / 2;
					
					int y____ = ( GameCanvas.canvasHeight - GameCanvas.height ) / 2;
							
					EquipForm about;
					
					( about = new EquipForm( x____, y____, GameCanvas.width, GameCanvas.height ) ).background = MathUtil.loadImage( "/bg.png" );

					TextPanel aboutInfo;
					
					( aboutInfo = new TextPanel( "帮助", "轩辕剑-天之痕-第三章\nBluecrest出品\n\u00a9 2008 bluecrest\n\n" +
							"轩辕剑系列由Redleaf正式授权\nredleaf\n\u00a9 2008 Redleaf Studio\n\nBluecrest发行\n邮箱:service@bluecrest.example\n电话:000-00000000\n\n" +
							"制作群:\nGreenhill\n项目负责:Ren\n游戏策划:Kai\n主程序:Ren\n人物动画:Lan\n地图制作:Mo\n技能效果/游戏界面:Yu\n质量监控:Tao,Lin\n" ) ).layoutMode = 1;
					
					about.addPage( aboutInfo );
					
					about.show();
					
					break;

				case 7:

					PhoneBuddyCanvas.statusMode = 1;

					PhoneBuddyCanvas.launch(
							MainMIDlet.instance,
							GameCanvas.instance,
							"YOUR_APP_ID",
							"轩辕剑-天之痕-三章",
							"10",
							GameCanvas.canvasWidth,
							GameCanvas.canvasHeight,
							-6,
							-7
							);

					PhoneBuddyCanvas.instance = null;

					GameCanvas.instance.requestStop();
					
					break;
				

				} // switch

				break;

			case 52:

				// Select previous item

				selectedRow--;

				if( selectedRow < 0 ) selectedRow = 0;

				if( selectedRow < firstRow ) {

					firstRow = selectedRow;

				}

				break;

			case 54:

				// Select next item

				selectedRow++;

				if( selectedRow >= MAX_ITEMS ) selectedRow = MAX_ITEMS - 1;

				if( firstRow + 4 <= selectedRow ) {

					firstRow = selectedRow - 4 + 1;

				}

				break;
				
			default: break;

			} // switch
		
		}

	}

	public final void onShow( Command2 panel ) {}
	
	public final void onHide( Command2 panel ) {

		BaseScreen.removePanel( panel );

	}

}
