package app.ui;

import javax.microedition.lcdui.Graphics;

import app.asset.MathUtil;
import app.menu.MenuScreen;
import app.script.BattleStep;
import app.widget.Command2;
import app.game.GameData;
import main.GameCanvas;

/**
 * Loading scene.
 */
public final class LoadingScreen2 extends BaseScreen {

	public LoadingScreen2() {

		super( ( byte ) 2 );

	}

	/**
	 * Clear old scene content.
	 */
	public final void reset() {

		super.reset();

		// clear the map to load and its start tile

		GameData.mapWidth = -1;
		GameData.mapHeight = 0;
		GameData.viewRows = 0;

	}

	/**
	 * Run intro map script.
	 */
	private static void runIntroScript() {

		// load map script and run

		BattleStep step = null;

		if( ( step = GameData.activeCharacter.loadItem( ( short ) -2 ) ) != null ) {

			while( !step.isDone() ) {

				GameData.activeCharacter.update();

				step.execute();

			}

		}

		// the map script that runs while the map is shown
		GameData.lastPlayer = GameData.activeCharacter.loadItem( ( short ) -1 );

	}

	public final void paint( Graphics g ) {

		clearScreen( g );

		drawLoadingBar( g, progress );

	}

	public final void load() {

		GameData.saveCurrentProfile();
		
		// unload old scene data and assets

		GameData.activeCharacter = null;

		GameData.lastPlayer = null;

		GameData.clearCachedItems();

		// turn off background

		GameData.drawBackground = false;

		// clean up old resources

		System.gc();

		MathUtil.sleep( 100 );

	}

	public final void handleKey( int key, int heldKey ) {

		// Show the loading screen while the map is built.

		GameData.pickRandomBanner();

		setProgress( 30 );

		GameCanvas.instance.repaintNow();

		long lStartTime = System.currentTimeMillis();

		// create map engine
		
		GameData.activeCharacter = new MenuScreen( GameData.mapWidth );
		
		for( int i = 0; i < GameData.activeHeroes.length; ++i ) {
			
			GameData.activeHeroes[ i ].setDirectionForce( GameData.activeHeroes[ i ].layer, false, true );
			
		}
		
		addProgress( 10 );

		GameCanvas.instance.repaintNow();

		// Place character in engine

		for( int i = 0; i < GameData.activeHeroes.length; ++i ) {

			GameData.activeHeroes[ i ].pixelX = GameData.mapHeight << 4;
			
			GameData.activeHeroes[ i ].pixelY = GameData.viewRows << 4;

		}
		
		GameData.difficulty = 1;
		GameData.selectedSlot = GameData.activeHeroes[0].typeId;
		GameData.activeCharacter.centerOn( GameData.activeHeroes[0] );

		addProgress( 10 );

		GameCanvas.instance.repaintNow();

		// load game scene, and associate with the map engine

		BattleScreen scene = new BattleScreen();

		setParent( scene );

		GameData.activeCharacter.setListener( scene );

		setProgress( 100 );

		GameCanvas.instance.repaintNow();

		// restore saved map state if cached

		byte[] loadData = null;

		if( ( loadData = ( byte[] ) GameData.savedDataCache.get( new Integer( GameData.activeCharacter.mapId ) ) ) != null ) {

			GameData.activeCharacter.loadState( loadData );

		}
		
		// set up the map engine

		GameData.activeCharacter.activateObjects();

		GameData.activeCharacter.updateObjects();

		addProgress( 10 );

		GameCanvas.instance.repaintNow();

		// run intro script

		runIntroScript();

		// load all tiles that the map needs
		
		GameData.activeCharacter.loadTileImages();

		// reclaim the memory from loaded tiles and script

		System.gc();

		long lWaitTime = 2000 - ( System.currentTimeMillis() - lStartTime );

		MathUtil.sleep( ( lWaitTime <= 0 ) ? 100 : lWaitTime );

	}

	public final void onShow( Command2 panel ) {}
	
	public final void onHide( Command2 panel ) {}

}
