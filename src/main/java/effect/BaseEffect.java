package effect;

import app.game.Sprite;
import app.game.Unit;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An item or skill record. A script step also holds one as its callback and
 * runs it with {@link #apply}.
 */
public abstract class BaseEffect {
	// pages of the item menu: their titles and the category each lists (0 = all)
	public static final String[] categoryNames = { "全部", "药品", "暗器", "装备", "道具", "灵兽" };
	/**
	 * Indexed in parallel with categoryNames.
	 */
	public static final byte[] categoryIds = { 0, 1, 2, 3, 4, 5 };
	// inventory category of each type code
	private static final byte[] categories = { 0, 1, 0, 0, 3, 2, 3, 3, 3, 3, 3, 3, 0, 0, 0, 4, 5 };

	public byte type;
	public short id = 0;
	public String name = "";
	// 0 = every unit of a side, 1 = one unit
	public byte scope = 1;
	// 1 = aimed at the opponents, 0 = at the own party
	public byte side = 0;
	public byte level = 0;
	public short price = 0;
	private String description = "";

	protected BaseEffect(byte type) {
		this.type = type;
	}

	public abstract void load(DataInputStream in) throws IOException;

	protected void loadBase(DataInputStream in) throws IOException {
		// The fields are read in this fixed order; scope and level are not part of this record.
		this.id = in.readShort();
		this.name = in.readUTF();
		this.description = in.readUTF();
		this.side = in.readByte();
		this.price = in.readShort();
	}

	protected void setDescription(String text) {
		this.description = text;
	}

	public String getDescription() {
		return this.description;
	}

	public boolean isStackable() {
		// Only items that are not equipment stack.
		return !isEquipment();
	}

	// equipment and summon items
	public boolean isEquipment() {
		return this instanceof Attack;
	}

	public byte getCategory() {
		// Out-of-range type codes, negative ones included, fall back to category 0.
		return this.type >= 0 && this.type < categories.length ? categories[this.type] : 0;
	}

	public void apply(Unit user, Unit target, Unit[] targets) {
		applyBase(user);
		// applyBase runs once before any effect, even when targets is null. Scope 1 hits only
		// target; any other scope hits every non-null entry of targets.
		if (this.scope == 1) {
			applyEffect(user, target);
		} else if (targets != null) {
			for (int i = 0; i < targets.length; i++) {
				if (targets[i] != null) {
					applyEffect(user, targets[i]);
				}
			}
		}
	}

	// the cost paid once by the user
	protected void applyBase(Unit user) {
	}

	protected void applyEffect(Unit user, Unit target) {
	}

	public Sprite[] buildSprites(Unit user, Unit target) {
		return null;
	}

	// true for a revive effect, which may target fallen units
	public boolean isRevive() {
		return false;
	}
}
