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

		GameData.entryMapId = -1;
		GameData.entryTileX = 0;
		GameData.entryTileY = 0;

	}

	/**
	 * Run intro map script.
	 */
	private static void runIntroScript() {

		// load map script and run

		BattleStep step = null;

		// Script -2 runs to completion synchronously, with one engine update before each step.
		// Script -1 is then kept as the map's running script.
		if( ( step = GameData.mapEngine.loadScript( ( short ) -2 ) ) != null ) {

			while( !step.isDone() ) {

				GameData.mapEngine.update();

				step.execute();

			}

		}

		// the map script that runs while the map is shown
		GameData.runningScript = GameData.mapEngine.loadScript( ( short ) -1 );

	}

	public final void paint( Graphics g ) {

		clearScreen( g );

		drawLoadingBar( g, progress );

	}

	public final void load() {

		// The current map state must be saved before the engine reference is dropped below.
		GameData.saveCurrentMapState();
		
		// unload old scene data and assets

		GameData.mapEngine = null;

		GameData.runningScript = null;

		GameData.clearCachedAnimSets();

		// turn off background

		GameData.blackScreen = false;

		// clean up old resources

		System.gc();

		MathUtil.sleep( 100 );

	}

	public final void handleKey( int key, int heldKey ) {

		// Show the loading screen while the map is built.

		GameData.pickRandomTip();

		setProgress( 30 );

		// Each repaint between steps shows progress climbing 30, 40, 50, then 100. The final
		// addProgress stays clamped at 100.
		GameCanvas.instance.repaintNow();

		long lStartTime = System.currentTimeMillis();

		// create map engine
		
		GameData.mapEngine = new MenuScreen( GameData.entryMapId );
		
		for( int i = 0; i < GameData.activeHeroes.length; ++i ) {
			
			GameData.activeHeroes[ i ].setDirectionForce( GameData.activeHeroes[ i ].facing, false, true );
			
		}
		
		addProgress( 10 );

		GameCanvas.instance.repaintNow();

		// Place character in engine

		for( int i = 0; i < GameData.activeHeroes.length; ++i ) {

			// Tile to pixel is ×16 (<< 4). For example, tile 5 becomes pixel 80.
			GameData.activeHeroes[ i ].pixelX = GameData.entryTileX << 4;
			
			GameData.activeHeroes[ i ].pixelY = GameData.entryTileY << 4;

		}
		
		GameData.cameraMode = 1;
		GameData.cameraTargetId = GameData.activeHeroes[0].typeId;
		GameData.mapEngine.centerOn( GameData.activeHeroes[0] );

		addProgress( 10 );

		GameCanvas.instance.repaintNow();

		// load game scene, and associate with the map engine

		BattleScreen scene = new BattleScreen();

		setNextScene( scene );

		GameData.mapEngine.setListener( scene );

		setProgress( 100 );

		GameCanvas.instance.repaintNow();

		// restore saved map state if cached

		byte[] loadData = null;

		// Cached state is keyed by an Integer of mapId. It is restored before activateObjects, so
		// objects start from the saved state.
		if( ( loadData = ( byte[] ) GameData.savedDataCache.get( new Integer( GameData.mapEngine.mapId ) ) ) != null ) {

			GameData.mapEngine.loadState( loadData );

		}
		
		// set up the map engine

		GameData.mapEngine.activateObjects();

		GameData.mapEngine.updateObjects();

		addProgress( 10 );

		GameCanvas.instance.repaintNow();

		// run intro script

		runIntroScript();

		// load all tiles that the map needs
		
		GameData.mapEngine.loadTileImages();

		// reclaim the memory from loaded tiles and script

		System.gc();

		// The load screen is held for at least 2000 ms in total. A 1500 ms build waits 500 ms, and
		// a build of 2000 ms or more still waits 100 ms.
		long lWaitTime = 2000 - ( System.currentTimeMillis() - lStartTime );

		MathUtil.sleep( ( lWaitTime <= 0 ) ? 100 : lWaitTime );

	}

	public final void onShow( Command2 panel ) {}
	
	public final void onHide( Command2 panel ) {}

}
