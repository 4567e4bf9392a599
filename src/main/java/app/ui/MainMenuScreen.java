/*
 * Runs the title menu: load resets the game state and loads the title images. Paint shows a
 * four-slot page of the eight menu icons with a cursor, animated page arrows, a scrolling ground
 * strip and credits, then the shared panel stack on top. Each handleKey call updates the panels
 * and scrolls the ground. If a panel is open, the key goes only to it; otherwise it moves the
 * selection or runs the chosen entry. Most entries open a dialog, and some set a LoadingScreen2 as
 * the next scene.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

	/**
	 * This is the number of entries, one per frame of the icon sheet. The selection is clamped to
	 * 0..MAX_ITEMS-1, and four entries show per page.
	 */
	private static final int MAX_ITEMS = 8;

	private Image titleImage = null;
	
	private Image iconSheet = null;
	private Image cursorImage = null;
	private Image groundImage = null;
	
	/**
	 * These are the x positions of the ground tiles. There is one tile per full tile width plus
	 * two, so a tile can wrap unseen. For example, a 240-pixel canvas with 64-pixel tiles gives 3
	 * + 2 = 5 tiles spanning 320 pixels.
	 */
	private int[] scrollOffsets = null;
	
	private int iconWidth = 0;
	private int iconHeight = 0;
	
	private int iconY = 0;
	private int firstItem = 0; // first item in page
	private int selectedItem = 0;
	
	private long nextArrowTime = 0;
	private int arrowOffset = 0;
	
	private boolean dirty = false;
	
	/**
	 * handleKey compares the chosen label against these exact strings, so any text change must be
	 * made in both places.
	 */
	private static String[] mainMenuItems = { "新开游戏", "下载第二章存档" };

	static {
		String[] digits = { "1", "2", "3", "4" };
	}

	public MainMenuScreen() {

		super( ( byte ) 1 );

	}

	/**
	 * The inventory, flags, gold and saved map cache are wiped, and any map engine is torn down,
	 * before the menu assets load.
	 */
	public final void load() {

		GameData.resetInventory();

		GameData.flagTable = new byte[ 256 ];

		GameData.gold = 0;
		
		GameData.savedDataCache.clear();

		if( GameData.mapEngine != null ) {

			GameData.mapEngine.unloadTileImages();

			GameData.mapEngine.resetObjects();

			GameData.mapEngine = null;

		}
		
		GameData.runningScript = null;
		
		ResourcePack res = ResourcePack.open( "/mm.pak" );
		
		titleImage = res.getImage( "title.png" );
		cursorImage = res.getImage( "tp.png" );
		groundImage = res.getImage( "m.png" );
		
		iconSheet = MathUtil.loadImage( "/tt.png" );
		
		scrollOffsets = new int[ ( GameCanvas.canvasWidth / groundImage.getWidth() ) + 2 ];
		
		for( int i = 0; i < scrollOffsets.length; ++i ) {
			
			scrollOffsets[i] = i * groundImage.getWidth();
			
		}
		
		if( iconSheet != null ) {
			
			// The sheet is one row of eight equal-width icon frames.
			iconWidth = iconSheet.getWidth() / 8;
			iconHeight = iconSheet.getHeight();
			
		}
		
		iconY = GameCanvas.canvasHeight * 3 / 4;

		// Starting at the full width makes the first animation tick give half the width. After
		// that the offset alternates between 0 and half the width.
		arrowOffset = GameData.arrowImage.getWidth();

		GameData.playMusic( 3, -1 );

	}

	/**
	 * The title, cursor and icon images are dropped so the following System.gc can reclaim them.
	 */
	public final void reset() {

		super.reset();

		titleImage = null;

		cursorImage = null;
		
		iconSheet = null;
		
		System.gc();

	}

	public final void paint( Graphics g ) {

		clearScreen( g );

		if( g != null && titleImage != null ) {

			g.drawImage( titleImage, 0, 0, Graphics.LEFT | Graphics.TOP );

			int srcX;
			int srcY;
			int x;
			int y;
			
			int itemIndex = 0;
			
			// Slot i sits at canvasWidth*(i+1)/5; a 240-pixel canvas gives 48, 96, 144 and 192.
			// firstItem never exceeds 4, so firstItem+i stays within 0..7.
			for( int i = 0; i < 4; ++i )
			{
				srcX = iconWidth * ( ( firstItem + i ) % 8 );
				
				srcY = 0;
				
				itemIndex = firstItem + i;
				
				x = GameCanvas.canvasWidth * ( i + 1 ) / 5;
				y = iconY;
				
				// The cursor is drawn before the icon so the icon sits on top of it.
				if( itemIndex == selectedItem ) g.drawImage( cursorImage, x, y, Graphics.VCENTER | Graphics.HCENTER );
				
				g.drawRegion( iconSheet, srcX, srcY, iconWidth, iconHeight, 0, x, y, Graphics.VCENTER | Graphics.HCENTER );
				
			}

			// The arrows shift every 500 ms, checked on each paint.
			if( nextArrowTime < System.currentTimeMillis() ) {
				
				arrowOffset = ( arrowOffset + ( GameData.arrowImage.getWidth() / 2 ) ) % GameData.arrowImage.getWidth();

				nextArrowTime = System.currentTimeMillis() + 500;

			}
			
			// left
			if( firstItem > 0 ) MathUtil.drawRegion( g, GameData.arrowImage, 0, 0, GameData.arrowImage.getWidth(), GameData.arrowImage.getHeight(), 0, arrowOffset, iconY, Graphics.LEFT | Graphics.VCENTER );
			
			// right
			if( firstItem + 4 < MAX_ITEMS  ) MathUtil.drawRegion( g, GameData.arrowImage, 0, 0, GameData.arrowImage.getWidth(), GameData.arrowImage.getHeight(), 2, GameCanvas.canvasWidth - arrowOffset, iconY, Graphics.RIGHT | Graphics.VCENTER );
			
			for( int i = 0; i < scrollOffsets.length; ++i ) {
				
				g.drawImage( groundImage, scrollOffsets[i], GameCanvas.canvasHeight, Graphics.LEFT | Graphics.BOTTOM );
				
			}

			g.setColor( 0xffffff );
			
			g.drawString( "\u00a9 2009 Redleaf Studio", GameCanvas.centerX, GameCanvas.canvasHeight - MathUtil.lineHeight, Graphics.HCENTER | Graphics.BOTTOM );
			g.drawString( "\u00a9 2009 Bluecrest", GameCanvas.centerX, GameCanvas.canvasHeight, Graphics.HCENTER | Graphics.BOTTOM );

		}

		// Panels and widgets are painted last so dialogs cover the menu.
		super.paintStack( g );

	}
	
	private static String[] downloadMenuItems = { "返回", "下载轩辕剑-第一章", "下载轩辕剑-第二章", };

	public final void handleKey( int key, int heldKey ) {

		// update all panels/widgets

		BaseScreen.updateAll();
		
		// scroll
		
		for( int i = 0; i < scrollOffsets.length; ++i ) {
			
			// Each call moves every tile one pixel left. A tile fully off the left side is placed
			// right after its array neighbour i-1, which is the tile to its right. For i 0 that
			// neighbour is the last tile, which has not yet moved during this call, so one extra
			// pixel is taken off.
			scrollOffsets[i]--;
			
			if( scrollOffsets[i] < -groundImage.getWidth() ) scrollOffsets[i] = scrollOffsets[ ( i - 1 + scrollOffsets.length ) % scrollOffsets.length ] + groundImage.getWidth() - ( i == 0 ? 1 : 0 );
			
		}

		// While any panel is open, the key goes only to the top panel, and the menu selection
		// cannot change.
		if( !BaseScreen.isPanelStackEmpty() ) {

			Command2 panel = BaseScreen.peekPanel();

			// dispatch event

			panel.handleKey( key, heldKey );

			return;

		} else {

			switch( key ) {

			case -6:
			case Canvas.KEY_NUM5:

				// Invoke menu item

				BaseScreen parent = this;
				
				switch( selectedItem ) {

				case 0: // New game

					Dialog dialog;
					
					// show() returns the dialog result, and 1 is taken as a confirmed choice.
					int result_ = ( dialog = Dialog.showOptions( mainMenuItems, ( byte ) 0, ( byte ) 4, true ) ).show();
					
					if( result_ == 1 ) {
						
						String selectedText = dialog.getSelectedLabel();

						if( selectedText.equals( "新开游戏" ) ) {
							
							GameData.loadHeroData();

							parent.setNextScene( new LoadingScreen2() );
							
							break;
						
						} else if( selectedText.equals( "下载第二章存档" ) ) {
							
							( dialog = Dialog.showOptions( new String[] { "连网方式1", "连网方式2" }, ( byte ) 0, ( byte ) 4, false ) ).show();
						
							// Choosing the second connection option clears the hang-up flag; any
							// other choice sets it.
							boolean hangupAfterUsage = dialog.getSelectedLabel().equals( "连网方式2" ) ? false : true;
								
							// A null result means the download failed. On success the hero data is
							// loaded before inheritPreviousChapter, and the settings are saved
							// before the map loads.
							SaveSlot hero = GameData.downloadChapterSave( hangupAfterUsage );

							if( hero == null ) {
								
								Dialog.showMessage( "下载存档失败!", -1L ).show();
								
							} else {
								
								Dialog.showMessage( "下载存档成功!", -1L ).show();
								
								GameData.loadHeroData();

								hero.inheritPreviousChapter();
								
								GameData.countItem( 1023, 1 );
								
								Dialog.showMessage( "已继承上一章级数与法宝!", -1L ).show();
								Dialog.showMessage( "并赠送两倍金钱的服务!", -1L ).show();
								
								GameData.setTierOne( 2 );
								GameData.saveSettings();
								
								parent.setNextScene( new LoadingScreen2() );
								
							}

						}
						
					}
					
					break;

				case 1: // Load a saved game

					// This centres a GameCanvas.width by GameCanvas.height box; a 240x320 canvas
					// with a 176x208 box gives (32, 56).
					int listX = ( GameCanvas.canvasWidth - GameCanvas.width ) / 2;
					
					int listY = ( GameCanvas.canvasHeight - GameCanvas.height ) / 2;
							
					ListDialog listDialog = new ListDialog( listX, listY, GameCanvas.width, GameCanvas.height );

					MenuScreen menu = new MapSelectMenu();
					
					listDialog.addPage( menu );
					
					menu.layoutMode = 1;
					
					if( listDialog.show() == 1 ) {

						// start game directly

						parent.setNextScene( new LoadingScreen2() );

					}

					break;

				case 2: // Download other chapters

					Dialog downloadDialog;

					int result = ( downloadDialog = Dialog.showOptions( downloadMenuItems, ( byte ) 0, ( byte ) 1, true ) ).show() ;
					
					if( result == 1 ) {
						
						String choice = downloadDialog.getSelectedLabel();
						
						if( !choice.equals( "返回" ) ) {
							
							// Missing app properties fall back to fixed defaults, because both
							// values become part of the request path.
							String cp = MainMIDlet.instance.getAppProperty( "CP" );
			    			
			    			if( cp == null ) cp = "0";
			    			
			    			String ua = MainMIDlet.instance.getAppProperty( "UA" );
			    			
			    			if( ua == null ) ua = "N73";
			    			
			    			String url = null;
			    			
			    			if( choice.equals( "下载轩辕剑-第二章" ) ) {
			    				
			    				url = "http://bluecrest.example/portal/1008525/bc/" + cp + "/" + ua + "/sword2_" + ua + ".jad";
			    				
			    			} else if( choice.equals( "下载轩辕剑-第一章" ) ) {
			    				
			    				url = "http://bluecrest.example/portal/1008260/bc/" + cp + "/" + ua + "/sword_" + ua + ".jad";
			    				
			    			} else {
			    				
			    				// A label that matches neither chapter leaves the switch without
			    				// making a request.
			    				break;
			    				
			    			}

			    			// Any platformRequest failure is ignored, and stopping is requested
			    			// either way.
			    			try {

			    				MainMIDlet.instance.platformRequest( url );
			
			    			}  catch (Exception e) {}
							
			    			GameCanvas.instance.requestStop();
						
						}

					}

					break;

				case 3:

					// statusMode is set before launch; the launcher reference is cleared
					// afterwards.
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

					int settingsX = ( GameCanvas.canvasWidth - GameCanvas.width ) / 2;
					
					int settingsY = ( GameCanvas.canvasHeight - GameCanvas.height ) / 2;
							
					EquipForm settingsForm;
					
					( settingsForm = new EquipForm( settingsX, settingsY, GameCanvas.width, GameCanvas.height ) ).background = MathUtil.loadImage( "/bg.png" );
					
					settingsForm.addPage( new SettingsScreen() );
					
					settingsForm.show();
					
					break;

				case 5: // Help
					
					int helpX = ( GameCanvas.canvasWidth - GameCanvas.width ) / 2;
					
					int helpY = ( GameCanvas.canvasHeight - GameCanvas.height ) / 2;
							
					EquipForm helpForm;
					
					( helpForm = new EquipForm( helpX, helpY, GameCanvas.width, GameCanvas.height ) ).background = MathUtil.loadImage( "/bg.png" );

					TextPanel panel;
					
					( panel = new TextPanel( "帮助", MathUtil.readText( "/help.dat" ) ) ).layoutMode = 1;
					
					helpForm.addPage( panel );
					
					helpForm.show();
						
					break;

				case 6: // About

					int aboutX = ( GameCanvas.canvasWidth - GameCanvas.width ) / 2;
					
					int aboutY = ( GameCanvas.canvasHeight - GameCanvas.height ) / 2;
							
					EquipForm about;
					
					( about = new EquipForm( aboutX, aboutY, GameCanvas.width, GameCanvas.height ) ).background = MathUtil.loadImage( "/bg.png" );

					TextPanel aboutInfo;
					
					( aboutInfo = new TextPanel( "帮助", "轩辕剑-天之痕-第三章\nBluecrest出品\n\u00a9 2008 bluecrest\n\n" +
							"轩辕剑系列由Redleaf正式授权\nredleaf\n\u00a9 2008 Redleaf Studio\n\nBluecrest发行\n邮箱:service@bluecrest.example\n电话:000-00000000\n\n" +
							"制作群:\nGreenhill\n项目负责:Ren\n游戏策划:Kai\n主程序:Ren\n人物动画:Lan\n地图制作:Mo\n技能效果/游戏界面:Yu\n质量监控:Tao,Lin\n" ) ).layoutMode = 1;
					
					about.addPage( aboutInfo );
					
					about.show();
					
					break;

				case 7:

					// This runs the same launch as entry 3 but with status mode 1, and then the
					// game is asked to stop.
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

			// Moving left below the page start scrolls the page; for example, firstItem 2 and
			// selection 2 become 1 and 1.
			case Canvas.KEY_NUM4:

				// Select previous item

				selectedItem--;

				if( selectedItem < 0 ) selectedItem = 0;

				if( selectedItem < firstItem ) {

					firstItem = selectedItem;

				}

				break;

			// Moving past the last visible slot shifts the page so the selection is the fourth
			// slot; for example, selection 3 to 4 with firstItem 0 makes firstItem 1.
			case Canvas.KEY_NUM6:

				// Select next item

				selectedItem++;

				if( selectedItem >= MAX_ITEMS ) selectedItem = MAX_ITEMS - 1;

				if( firstItem + 4 <= selectedItem ) {

					firstItem = selectedItem - 4 + 1;

				}

				break;
				
			default: break;

			} // switch
		
		}

	}

	public final void onShow( Command2 panel ) {}
	
	/**
	 * Removing the closed panel from the shared stack is what returns key input to the menu.
	 */
	public final void onHide( Command2 panel ) {

		BaseScreen.removePanel( panel );

	}

}
