package app.ui;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.asset.MathUtil;
import app.widget.Command2;
import app.widget.CommandListener2;
import app.game.GameData;
import app.game.Sprite;
import main.GameCanvas;

/**
 * Base class for game screens.
 * Provides panel/widget stack management, input routing,
 * and rendering infrastructure for panels/widgets layering.
 */
public abstract class BaseScreen implements CommandListener2 {
	
	public byte screenId = -1;
	
	public BaseScreen nextScene = null;
	
	protected boolean locked = false;
	protected byte progress = 0;

	/**
	 * Static, so one panel stack is shared by every screen. A reset() on any screen empties it for
	 * all of them.
	 */
	private static Stack panelStack = new Stack();
	
	/**
	 * Stacked widgets.
	 */
	protected static Vector widgetList = null;

	protected byte lastState = -1;
	protected byte nextState = -1;
	
	
	/**
	 * Constructor, use when assigning a new scene.
	 * @param id Scene id.
	 */
	public BaseScreen( byte id ) {
		screenId = id;
		// widgetList is static but replaced here, so constructing any screen drops the widgets
		// that the previous screen had registered.
		widgetList = new Vector();
	}
	
	/**
	 * Reset scene state.
	 */
	public void reset() {
		
		panelStack.removeAllElements();
		
		widgetList.removeAllElements();
		
	}
	
	/**
	 * Update all panels/widgets.
	 */
	protected static void updateAll() {
		// Every panel is updated, bottom to top, not only the topmost one.
		if( panelStack.isEmpty() ) return;
		
		Command2 panel = null;
		for( int i = 0; i < panelStack.size(); ++i ) {
			panel = ( Command2 ) panelStack.elementAt( i );
			panel.update();
		}
	}
	
	/**
	 * Draw stacked panels/widgets onto screen.
	 * @param g Graphics context.
	 */

	protected final void paintStack( Graphics g ) {
		
		// draw panels
		
		if( !panelStack.isEmpty() ) {
			
			Command2 panel = null;
			int[] panelBounds = null;

			int len = panelStack.size();
			
			// Stacked panels
			
			for( int i = 0; i < len; ++i ) {
			
				// skip panels covered by a panel above
				
				if( !( panel = ( Command2 ) panelStack.elementAt( i ) ).visible ) continue;
		
				panelBounds = panel.getBounds();

				// test panel overlapping
				
				boolean overlapped = false;
				
				// A panel is skipped when a visible panel higher in the stack covers its bounds
				// according to MathUtil.isCoveredBy, since that panel would paint over it anyway.
				for( int j = i + 1; j < panelStack.size(); ++j ) {
					
					if( ( ( Command2 ) panelStack.elementAt( j ) ).visible && MathUtil.isCoveredBy( panelBounds, ( ( Command2 ) panelStack.elementAt( j ) ).getBounds()) )	{
										
						overlapped = true;
						
						break;
						
					}
					
				}
				
				if( overlapped ) continue;
				
				// draw panel
			
				panel.draw( g, panel.originX, panel.originY );

				// Topmost panel - draw its corner icons.
				
				if( i == len - 1 ) {

					drawIconImage( g, panel.leftIcon, 0, GameCanvas.canvasHeight, Graphics.LEFT | Graphics.BOTTOM );
					drawIconImage( g, panel.rightIcon, GameCanvas.canvasWidth, GameCanvas.canvasHeight, Graphics.RIGHT | Graphics.BOTTOM );
					
				}

			}
			
		}
		
		// draw widgets
		
		if( !widgetList.isEmpty() ) {
			
			Sprite sprite = null;
			
			int len = widgetList.size();
			
			// Widgets are drawn after all panels, so they always appear above them.
			for( int i = 0; i < len; ++i ) {
			
				if( !( sprite = ( Sprite ) widgetList.elementAt( i ) ).visible ) continue;
		
				// draw
				
				sprite.draw( g, sprite.pixelX, sprite.pixelY );
				
			}
			
		}
		
	}
	
	/**
	 * Draw an icon image by type.
	 * @param g Graphics context.
	 * @param icon Icon type.
	 * @param x X axis.
	 * @param y Y axis.
	 * @param anchor Drawing anchor.
	 */

	public static void drawIconImage( Graphics g, byte icon, int x, int y, int anchor ) {

		// Icon codes: 0 is OK, 1 and 2 are back, 3 is menu and 5 is in. Code 4 and any other value
		// draw nothing.
		switch( icon ) {
				
			case 0:
				
				g.drawImage( GameData.softKeyOk, x, y, anchor );
				
				break;
				
			case 1:
			case 2:
				
				g.drawImage( GameData.softKeyBack, x, y, anchor );
				
				break;
				
			case 3:
				
				g.drawImage( GameData.softKeyMenu, x, y, anchor );
				
				break;
				
			case 5:
				
				g.drawImage( GameData.softKeyIn, x, y, anchor );
				
				break;
				
			default:
				break;

		} // switch
		
	}

	/**
	 * Clear screen to black.
	 * @param g Graphics context.
	 */
	protected static void clearScreen( Graphics g ) {
		
		// clear screen to black.
		
		g.setColor( 0 );
		
		g.fillRect( 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight );
		
	}
	
	public final BaseScreen getNextScene() {
		return nextScene;
	}
	
	public final void setNextScene( BaseScreen screen ) {
		nextScene = screen;
	}

	/**
	 * Draw game loading screen with progress bar.
	 * @param g Graphics context.
	 * @param progress Progress level, between 0-100.
	 */
	protected static void drawLoadingBar( Graphics g, byte progress ) {
		
		if( GameData.currentTip != null ) {
			
			g.setColor( 0xffffff );
			
			for( int i = 0; i < GameData.currentTip.length; ++i ) {

				// The tip lines are bottom-anchored and end one line above the 5-pixel bar, which
				// leaves the last slot for the percentage text. For example, with 2 lines, a
				// lineHeight of 12 and a height of 320, the line bottoms fall at 291 and 303.
				g.drawString( GameData.currentTip[i], 0, GameCanvas.canvasHeight - 5 - MathUtil.lineHeight * GameData.currentTip.length + i * MathUtil.lineHeight, Graphics.LEFT | Graphics.BOTTOM );
				
			}
		
		}
		
		// draw a progress bar

		g.setColor( 0xa4d5e3 );
		
		// Multiplying before dividing keeps the precision. For example, progress 30 on a width of
		// 240 gives 72 pixels.
		g.fillRect( 0, GameCanvas.canvasHeight - 5, GameCanvas.canvasWidth * progress / 100, 5 );
		
		// loading text
		
		g.setColor( 0xffffff );
		
		g.drawString( progress + "%", 0, GameCanvas.canvasHeight - 5, Graphics.LEFT | Graphics.BOTTOM );
		
	}

	/**
	 * Set loading level progress.
	 * @param p Progress level.
	 */
	protected final void setProgress( int p ) {
		
		// The narrowing cast wraps values above 127, so callers should pass 0..100.
		progress = ( byte ) p;
		
	}
	
	/**
	 * Add loading level progress.
	 * @param increment Unused; progress always advances by 10.
	 */
	protected final void addProgress( int increment ) {

		progress += 10;
		
		// A byte holds up to 127, so 100 + 10 = 110 still fits before this clamp brings it back to
		// 100.
		if( progress > 100 ) progress = 100;
		
	}
	
	
	/**
	 * Get panel stack.
	 */
	public static Stack getPanelStack() {
		
		return panelStack;
		
	}
	
	/**
	 * Is panel stack empty?
	 */
	
	public static boolean isPanelStackEmpty() {
		
		if( panelStack == null || panelStack.isEmpty() ) return true;
		else return false;
		
	}
	
	/**
	 * Push panel onto the panel stack and display.
	 * @param panel Panel to push.
	 */
	public static void pushPanel( Command2 panel ) {
				
		if( panel == null ) return;
				
		// Duplicates are not checked, so the same panel can be pushed twice.
		panelStack.push( panel );
		
	}
	
	/**
	 * Remove panel from stack.
	 * @param panel Panel to remove.
	 */
	public static void removePanel( Command2 panel ) {
		
		if( panel == null ) return;
		
        // Removes only the first occurrence. A panel not on the stack is ignored.
        panelStack.removeElement( panel );
        
	}
	
	public static void addWidget( Sprite sprite ) {
		
		if( sprite == null ) return;
		
        widgetList.addElement( sprite );
        
	}
	
	public static void removeWidget( Sprite sprite ) {
		
		if( sprite == null ) return;
		
		widgetList.removeElement( sprite );
        
	}
	
	public static Vector getWidgets() {
		
		return widgetList;
		
	}
	
	public static Command2 peekPanel() {
		
		if( panelStack == null || panelStack.isEmpty() ) return null;
		
		else return ( Command2 ) panelStack.peek();
		
	}
	
	/**
	 * Handle user key input.
	 * 
	 */
    public abstract void handleKey( int key, int heldKey );
    
	/**
	 * Load screen content.
	 */
	public abstract void load();
	
	
	/**
	 * Render screen content.
	 * @param g Graphics context.
	 */
	public abstract void paint( Graphics g );
	
	/**
	 * Panel hidden event.
	 */
	public abstract void onHide( Command2 panel );
	
	/**
	 * Panel shown event.
	 */
	public abstract void onShow( Command2 panel );
	
}
