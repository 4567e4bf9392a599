package app.menu;

import javax.microedition.lcdui.Image;

public final class ItemInfo {
	
	public final String toString() {
		
		return name + ", plname: " + pluginName + ", trans: " + transparency;
	}
	
	public TileMap owner = null;
	public String name = null;
	public Image icon = null;
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int transparency = 0;
	public int height = 0;
	public String pluginName = "";
	public long timestamp = 0;
	public int level = 0;
	public byte[] table = null;
	
	public ItemInfo(TileMap owner) {
		
		super();
		this.owner = owner;
	}
	
	// table holds triples; returns the third byte of the first triple whose first byte matches
	public final byte lookup(byte frame) {
		
		if (table == null 
				|| table.length < 3) {
			return 0;
		}
		for (int i = 0; i < table.length; i+=3) {
			
			if (table[i] == frame) {
				return table[i + 2];
			}
		}
		return 0;
	}
}
