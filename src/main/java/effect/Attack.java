package effect;

import java.io.DataInputStream;
import java.io.IOException;

/** Equipment and summon items. */
public final class Attack extends BaseEffect {
	// the unit stats an item raises, in record order
	private static final byte[] bonusStats = { 3, 5, 7, 8, 9, 10, 11, 12, 13 };

	// bonus by unit stat index
	public short[] bonus = new short[14];
	// SP paid to summon
	public short cost = 0;
	// the summoned monster is -summonId
	public short summonId = 0;

	public Attack(byte type) {
		super(type);
	}

	public final void load(DataInputStream in) throws IOException {
		loadBase(in);
		for (int i = 0; i < bonusStats.length; i++) {
			this.bonus[bonusStats[i]] = in.readShort();
		}
		this.cost = in.readShort();
		this.summonId = in.readShort();
	}
}
