/*
 * Pairs a BaseEffect item with a count, plus an index that starts at -1.
 */
package app.slot;

import effect.BaseEffect;

public final class Slot {
	
	public BaseEffect item = null;
	public int index = -1;
	public int count = 0;
	
	public Slot() {
		
		super();
	}
	
	public Slot( BaseEffect item, int count) {
		
		super();
		this.item = item;
		this.count = count;
	}
}
