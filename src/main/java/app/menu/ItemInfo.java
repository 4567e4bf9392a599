/*
 * Holds tile and drawing data for one item, owned by a TileMap, plus a byte table that animOffset
 * searches for a per-frame offset; toString shows the name, palette name and transform.
 */
package app.menu;

import javax.microedition.lcdui.Image;

public final class ItemInfo {
	
	public final String toString() {
		
		return name + ", plname: " + paletteName + ", trans: " + transform;
	}
	
	public TileMap owner = null;
	public String name = null;
	public Image image = null;
	public int firstTileId = 0;
	public int tileCount = 0;
	public int tileHeight = 0;
	public int transform = 0;
	public int orientation = 0;
	public String paletteName = "";
	public long blockedMask = 0;
	public int tilesPerRow = 0;
	public byte[] animTable = null;
	
	public ItemInfo(TileMap owner) {
		
		super();
		this.owner = owner;
	}
	
	// animTable holds triples; returns the third byte of the first triple whose first byte matches
	public final byte animOffset(byte frame) {
		
		// A table shorter than one triple yields 0, and so does a frame that matches no triple.
		if (animTable == null 
				|| animTable.length < 3) {
			return 0;
		}
		for (int i = 0; i < animTable.length; i+=3) {
			
			if (animTable[i] == frame) {
				return animTable[i + 2];
			}
		}
		return 0;
	}
}
