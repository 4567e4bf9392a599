package app.game;

import app.asset.MathUtil;
import app.menu.MenuScreen;
import app.menu.TileMap;
import app.script.BattleStep;
import app.ui.BattleScreen2;
import effect.Attack;
import effect.SkillEffect;
import main.GameCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A party hero (map walker, menus, equipment, skills, save state) and a battle unit.
 * Stats: 0 level, 1 EXP (a monster's EXP reward), 2/3 HP and max HP, 4/5 MP and max MP,
 * 6/7 SP and max SP, 8 STR, 9 STA, 10 INT, 11 SPD, 12 attack, 13 defence, 14 rage.
 */
public class Unit extends Sprite {
	public static final String[] slotLabels = { "武器", "头部", "身体", "手部", "脚部", "饰品", "法宝" };
	// the item type code each equipment slot takes
	public static final byte[] slotTypes = { 4, 6, 7, 8, 9, 10, 11 };
	// skill ids learned at each level, by hero id (/lmagic.dat)
	public static short[][] magicTable;
	// each hero's base row (see base), by hero id; [9] is the starting level
	public static short[][] baseStats = new short[4][];

	private static final String[] elementNames = { "金", "木", "水", "火", "土" };
	// the stats that grow with the level, in the order of base[0..6] and base[10..16]
	private static final byte[] grownStats = { 3, 5, 7, 8, 9, 10, 11 };
	/**
	 * Capping at 40 keeps calcExpFor within a short: level 40 needs 31590.
	 */
	private static final int MAX_LEVEL = 40;
	private static final int GAUGE_FULL = 300;
	private static final short STUNNED = 4;
	private static final short BLINDED = 16;
	private static final short SEALED = 512;

	public int[] stats = new int[15];
	public boolean defending = false;
	public boolean isPlayerSide = true;
	// turns left of the attack, defence and speed changes
	public int[] buffTurns = new int[3];
	private int[] buffDelta = new int[3];
	// values at level 1 of max HP, max MP, max SP, STR, STA, INT, SPD, then attack, defence,
	// starting level, then the gain per level of the first seven
	protected short[] base = new short[17];
	// permanent gains from items, by stat index
	private int[] bonus = new int[14];
	private byte element = 0;
	// damage taken in percent from each element
	private short[] affinity = { 100, 100, 100, 100, 100 };
	private short status = 0;
	private int statusTurns = 0;
	private int gauge = 0;
	private boolean inParty = false;
	// skills unlocked by defeated foes (specials) or by artifact experience (the others)
	private short[] unlockIds = new short[0];
	private short[] unlockAt = new short[0];
	private int kills = 0;
	private int artifactExp = 0;
	private short specialSkill = 0;
	private Vector magic = new Vector();
	private Vector specials = new Vector();
	private Vector treasures = new Vector();
	private byte walkDir = -1;
	private boolean walking = false;

	public Unit() {
		this((byte) 6);
	}

	protected Unit(byte type) {
		super(type);
	}

	// one hero record of /c.dat
	public void load(DataInputStream in) throws IOException {
		this.typeId = in.readShort();
		this.name = in.readUTF();
		this.imageName = in.readUTF();
		this.inParty = in.readBoolean();
		readElements(in);
		for (int i = 0; i < this.base.length; i++) {
			this.base[i] = in.readShort();
		}
		int count = in.readUnsignedByte();
		this.unlockIds = new short[count];
		this.unlockAt = new short[count];
		for (int i = 0; i < count; i++) {
			this.unlockIds[i] = in.readShort();
			this.unlockAt[i] = in.readShort();
		}
		// typeId must be 0..3. The table shares this unit's base array instead of holding a copy.
		baseStats[this.typeId] = this.base;
		this.stats[0] = this.base[9];
		recalcStats();
		refreshSkills();
	}

	private void writeRecord(DataOutputStream out) throws IOException {
		out.writeShort(this.typeId);
		out.writeUTF(this.name);
		out.writeUTF(this.imageName);
		out.writeBoolean(this.inParty);
		out.writeByte(this.element);
		for (int i = 0; i < this.affinity.length; i++) {
			out.writeShort(this.affinity[i]);
		}
		for (int i = 0; i < this.base.length; i++) {
			out.writeShort(this.base[i]);
		}
		// Written as a byte, so only up to 255 unlocks read back through load's unsigned byte
		// count.
		out.writeByte(this.unlockIds.length);
		for (int i = 0; i < this.unlockIds.length; i++) {
			out.writeShort(this.unlockIds[i]);
			out.writeShort(this.unlockAt[i]);
		}
	}

	protected final void readElements(DataInputStream in) throws IOException {
		this.element = in.readByte();
		for (int i = 0; i < this.affinity.length; i++) {
			this.affinity[i] = in.readShort();
		}
	}

	public final void readState(DataInputStream in) throws IOException {
		// The save begins with the same hero record that load reads: writeRecord writes it field
		// for field. The saved stats then replace those load derived.
		load(in);
		for (int i = 0; i < this.stats.length; i++) {
			this.stats[i] = in.readInt();
		}
		for (int i = 0; i < this.bonus.length; i++) {
			this.bonus[i] = in.readInt();
		}
		this.status = in.readShort();
		this.statusTurns = in.readInt();
		this.kills = in.readInt();
		this.artifactExp = in.readInt();
		this.specialSkill = in.readShort();
		// Rebuilt again now that the saved level and special skill are in place.
		refreshSkills();
	}

	public final byte[] writeState() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			writeRecord(out);
			for (int i = 0; i < this.stats.length; i++) {
				out.writeInt(this.stats[i]);
			}
			for (int i = 0; i < this.bonus.length; i++) {
				out.writeInt(this.bonus[i]);
			}
			out.writeShort(this.status);
			out.writeInt(this.statusTurns);
			out.writeInt(this.kills);
			out.writeInt(this.artifactExp);
			out.writeShort(this.specialSkill);
			return bytes.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			MathUtil.closeStream(out);
		}
	}

	public final Unit copy() {
		Unit unit = new Unit();
		try {
			// A serialized round trip, so the copy has its own stats and skill lists. Buffs, gauge
			// and defending are not carried over, and the equipment row stays shared because it is
			// looked up by typeId. load also points baseStats[typeId] at the copy's base array.
			unit.readState(new DataInputStream(new ByteArrayInputStream(writeState())));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return unit;
	}

	// ---- stats ----

	public final int getStat(int index) {
		return this.stats[index];
	}

	public final void setStat(byte index, int value) {
		// Goes through addStat, so level, EXP and clamping rules apply to a set as well.
		addStat(index, value - this.stats[index]);
	}

	// script command: mode 0 adds the value, mode 1 sets it
	public final void changeStat(byte index, byte mode, short value) {
		if (mode == 0) {
			addStat(index, value);
		} else {
			setStat(index, value);
		}
	}

	public final void addStat(byte index, int delta) {
		switch (index) {
			case 0:
				// Level is clamped to 1..40, and EXP is raised to at least that level's threshold.
				// HP, MP and SP are not refilled.
				this.stats[0] = Math.max(1, Math.min(MAX_LEVEL, this.stats[0] + delta));
				this.stats[1] = Math.max(this.stats[1], calcExpFor(this.stats[0]));
				recalcStats();
				refreshSkills();
				return;
			case 1:
				this.stats[1] += delta;
				boolean levelUp = false;
				// One gain can pass several levels. HP, MP and SP are refilled only when at least
				// one level was gained.
				while (this.stats[0] < MAX_LEVEL && this.stats[1] >= calcExpFor(this.stats[0] + 1)) {
					this.stats[0]++;
					levelUp = true;
				}
				if (levelUp) {
					recalcStats();
					refreshSkills();
					this.stats[2] = this.stats[3];
					this.stats[4] = this.stats[5];
					this.stats[6] = this.stats[7];
				}
				return;
			case 2:
			case 4:
			case 6:
				// HP, MP and SP stay within 0..their maximum.
				this.stats[index] = MathUtil.addClamped(this.stats[index], delta, this.stats[index + 1], 0);
				return;
			case 14:
				this.stats[14] = MathUtil.addClamped(this.stats[14], delta, 100, 0);
				return;
			default:
				// Other stats, such as 3 (max HP) or 12 (attack), change through bonus, so the
				// change survives later recalcStats calls.
				this.bonus[index] += delta;
				recalcStats();
		}
	}

	// EXP needed in total to reach a level
	public final short calcExpFor(int level) {
		int n = level - 1;
		// Level 2 needs 50 and level 10 needs 81 * 20 + 270 = 1890. Level 41 would overflow a
		// short, which getNextLevelExp avoids by capping.
		return (short) (n * n * 20 + n * 30);
	}

	// EXP needed for the next level
	public final int getNextLevelExp() {
		return calcExpFor(Math.min(MAX_LEVEL, this.stats[0] + 1));
	}

	public final void recalcStats() {
		int gained = this.stats[0] - 1;
		for (int i = 0; i < grownStats.length; i++) {
			int index = grownStats[i];
			// Value at level 1 plus growth per level. With base 100, a gain of 12 and level 5,
			// this is 100 + 12 * 4 = 148, before bonuses.
			this.stats[index] = this.base[i] + this.base[10 + i] * gained + this.bonus[index] + equipBonus(index);
		}
		// Uses STR and STA computed in the loop above, so it must come after it.
		this.stats[12] = this.base[7] + this.stats[8] + this.bonus[12] + equipBonus(12);
		this.stats[13] = this.base[8] + this.stats[9] + this.bonus[13] + equipBonus(13);
		// Current HP, MP and SP are only cut down to the new maxima, never raised.
		for (int i = 2; i <= 6; i += 2) {
			this.stats[i] = Math.min(this.stats[i], this.stats[i + 1]);
		}
	}

	public final int getMaxHp() {
		return this.stats[3];
	}

	public final int getMaxMp() {
		return this.stats[5];
	}

	public final int getMaxSp() {
		return this.stats[7];
	}

	private static int percent(int value, int max) {
		// 0 when max is 0 or less, so there is no division by zero.
		return max <= 0 ? 0 : value * 100 / max;
	}

	public final int getHpPercent() {
		return percent(this.stats[2], this.stats[3]);
	}

	public final int getMpPercent() {
		return percent(this.stats[4], this.stats[5]);
	}

	// SP
	public final int getSpPercent() {
		return percent(this.stats[6], this.stats[7]);
	}

	public final int getRagePercent() {
		return this.stats[14];
	}

	// attack, defence and speed with the current changes
	public final int getAttack() {
		return this.stats[12] + this.buffDelta[0];
	}

	public final int getDefence() {
		return this.stats[13] + this.buffDelta[1];
	}

	public final int getSpeed() {
		return this.stats[11] + this.buffDelta[2];
	}

	public final void changeAttr(int attr, int delta, int turns) {
		// A new change replaces the old one for that attribute instead of adding to it.
		this.buffDelta[attr] = delta;
		this.buffTurns[attr] = turns;
	}

	public final void removeBuff(int attr) {
		this.buffDelta[attr] = 0;
		this.buffTurns[attr] = 0;
	}

	// own element, 0..4
	public final int getElement() {
		return this.element;
	}

	// damage taken in percent from the element of bit 1, 2, 4, 8 or 16
	public final int getAffinity(int elementBit) {
		// At least one of the low five bits must be set, or the index is -1.
		return this.affinity[elementIndex(elementBit)];
	}

	/**
	 * The lowest set bit wins: bits 6 (2 | 4) give index 1.
	 */
	private static int elementIndex(int bits) {
		for (int i = 0; i < elementNames.length; i++) {
			if ((bits & (1 << i)) != 0) {
				return i;
			}
		}
		return -1;
	}

	public static String elementName(int bits) {
		int i = elementIndex(bits);
		return i < 0 ? "" : elementNames[i];
	}

	// the HP change a skill of these elements makes; negative is damage
	public static int calcSkillDamage(int bits, int damage, Unit target) {
		int i = elementIndex(bits);
		// Damage 40 against affinity 150 gives -60. With no element bit, it stays at -40.
		return -damage * (i < 0 ? 100 : target.affinity[i]) / 100;
	}

	public final int calcDamage(Unit target, boolean critical) {
		// Attack 30 against defence 20 gives 20, then 90..110% gives 18..22. A critical hit
		// doubles it, defending halves it, and it is never below 1.
		int damage = Math.max(1, getAttack() - target.getDefence() / 2);
		damage = damage * (90 + MathUtil.random(21)) / 100;
		if (critical) {
			damage *= 2;
		}
		if (target.defending) {
			damage /= 2;
		}
		return Math.max(1, damage);
	}

	// ---- status ----

	public final boolean isDead() {
		return this.stats[2] <= 0;
	}

	public final boolean isStunned() {
		return (this.status & STUNNED) != 0;
	}

	public final boolean isSealed() {
		return (this.status & SEALED) != 0;
	}

	// blinded: the unit's attacks mostly miss
	public final boolean isBlinded() {
		return (this.status & BLINDED) != 0;
	}

	public final short getStatus() {
		return this.status;
	}

	public final void setStatus(short status) {
		this.status = status;
	}

	// negative bits cure those statuses; otherwise the status replaces the current one
	public final void addStatus(short bits) {
		if (bits < 0) {
			this.status &= ~bits;
		} else {
			// A non-negative value replaces all current statuses, so 0 clears them.
			this.status = bits;
		}
	}

	public final int getStatusTurns() {
		return this.statusTurns;
	}

	public final void setStatusTurns(int turns) {
		this.statusTurns = turns;
	}

	public final void addTurns(int turns) {
		// Turns are only added while some status is active.
		if (this.status != 0) {
			this.statusTurns += turns;
		}
	}

	public final void revive() {
		this.stats[2] = this.stats[3];
		this.status = 0;
	}

	public final void prepareForBattle() {
		this.defending = false;
		// A random start in 0..149 staggers the first turns.
		this.gauge = MathUtil.random(GAUGE_FULL / 2);
	}

	public final void clearBattleState() {
		this.defending = false;
		this.gauge = 0;
		for (int i = 0; i < this.buffTurns.length; i++) {
			removeBuff(i);
		}
	}

	// ---- turn ----

	public final void advanceGauge() {
		// Each tick adds 5 plus speed (at least 1), up to 300. Speed 20 fills an empty gauge in 12
		// ticks.
		this.gauge = Math.min(GAUGE_FULL, this.gauge + 5 + Math.max(1, getSpeed()));
	}

	public final boolean isGaugeFull() {
		return this.gauge >= GAUGE_FULL;
	}

	public final int getActionGaugePercent() {
		return percent(this.gauge, GAUGE_FULL);
	}

	public final void resetTurn() {
		this.gauge = 0;
	}

	// a random living unit, or null
	public final Unit chooseTarget(Unit[] candidates) {
		if (candidates == null) {
			return null;
		}
		Vector living = new Vector();
		for (int i = 0; i < candidates.length; i++) {
			if (candidates[i] != null && !candidates[i].isDead()) {
				living.addElement(candidates[i]);
			}
		}
		return living.isEmpty() ? null : (Unit) living.elementAt(MathUtil.random(living.size()));
	}

	// the element icon in the battle status panel
	public final void drawElementIcon(Graphics g, int x, int y, short anchor) {
		g.drawImage(GameData.elementIcons[this.element], x, y, anchor);
	}

	// ---- skills ----

	// special skills (绝技)
	public final Vector getSpecials() {
		return this.specials;
	}

	// magic (奇术)
	public final Vector getMagic() {
		return this.magic;
	}

	public final SkillEffect getMagicAt(int index) {
		return index >= 0 && index < this.magic.size() ? (SkillEffect) this.magic.elementAt(index) : null;
	}

	// treasures (法宝)
	public final Vector getTreasures() {
		return this.treasures;
	}

	public final short getSkillIdAtLevel(int level) {
		short[] row = magicTable != null && this.typeId >= 0 && this.typeId < magicTable.length ? magicTable[this.typeId] : null;
		// 0 when the hero has no row or the level lies outside it.
		return row != null && level >= 1 && level <= row.length ? row[level - 1] : 0;
	}

	// the special skill a hero always knows
	public final void setSpecialSkill(short skillId) {
		this.specialSkill = skillId;
		refreshSkills();
	}

	public final void addArtifactExp(int exp) {
		this.artifactExp += exp;
	}

	// counts the defeated foes and returns the skills that became known, or null
	public final SkillEffect[] checkNewSkills(int opponentCount) {
		this.kills += opponentCount;
		Vector found = new Vector();
		for (int i = 0; i < this.unlockIds.length; i++) {
			SkillEffect skill = GameData.findSkill(this.unlockIds[i]);
			if (skill == null) {
				continue;
			}
			boolean special = skill.type == 14;
			Vector list = special ? this.specials : this.treasures;
			// Specials unlock by foes defeated, the others by artifact EXP. The contains check
			// makes repeat calls harmless.
			if ((special ? this.kills : this.artifactExp) >= this.unlockAt[i] && !list.contains(skill)) {
				list.addElement(skill);
				found.addElement(skill);
			}
		}
		if (found.isEmpty()) {
			return null;
		}
		SkillEffect[] skills = new SkillEffect[found.size()];
		found.copyInto(skills);
		return skills;
	}

	private void refreshSkills() {
		this.magic.removeAllElements();
		for (int level = 1; level <= this.stats[0]; level++) {
			addSkill(this.magic, getSkillIdAtLevel(level));
		}
		this.specials.removeAllElements();
		this.treasures.removeAllElements();
		addSkill(this.specials, this.specialSkill);
		// Puts back unlocks already earned, after the lists were cleared above, without counting
		// any foes.
		checkNewSkills(0);
	}

	private static void addSkill(Vector list, int id) {
		SkillEffect skill = GameData.findSkill(id);
		if (skill != null && !list.contains(skill)) {
			list.addElement(skill);
		}
	}

	// ---- equipment: GameData.equipment[hero id][slot] holds an inventory index, -1 = empty ----

	private int[] equipmentRow() {
		// Only player-side units whose typeId lies within GameData.equipment have a row.
		return this.isPlayerSide && GameData.equipment != null && this.typeId >= 0 && this.typeId < GameData.equipment.length
				? GameData.equipment[this.typeId] : null;
	}

	private int equipBonus(int stat) {
		int sum = 0;
		int[] row = equipmentRow();
		for (int i = 0; row != null && i < row.length; i++) {
			Attack item = GameData.getSlotEquipment(row[i]);
			if (item != null) {
				sum += item.bonus[stat];
			}
		}
		return sum;
	}

	public final Attack[] getEquipment() {
		Attack[] items = new Attack[slotTypes.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = getEquipmentAt(i);
		}
		return items;
	}

	public final Attack getEquipmentAt(int slot) {
		int[] row = equipmentRow();
		return row == null ? null : GameData.getSlotEquipment(row[slot]);
	}

	public final void equip(int inventoryIndex, int slot) {
		// Only for units with an equipment row; there is no null check here.
		equipmentRow()[slot] = inventoryIndex;
		recalcStats();
	}

	public final void unequip(int slot) {
		int[] row = equipmentRow();
		if (row != null) {
			row[slot] = -1;
			recalcStats();
		}
	}

	// the slot holding this inventory index, or -1
	public final int findItemSlot(int inventoryIndex) {
		int[] row = equipmentRow();
		for (int i = 0; row != null && i < row.length; i++) {
			if (row[i] == inventoryIndex) {
				return i;
			}
		}
		return -1;
	}

	// ---- party ----

	// in the party
	public final boolean isInParty() {
		return this.inParty;
	}

	public final void setInParty(boolean inParty) {
		this.inParty = inParty;
	}

	// ---- the party leader walking on the map ----

	public final void handleKey(int keyCode, int heldKey) {
		MenuScreen map = GameData.mapEngine;
		Unit[] party = GameData.activeHeroes;
		if (this.walking) {
			for (int i = 0; i < party.length; i++) {
				if (party[i].walking) {
					party[i].step(party[i].walkDir);
				}
			}
			// Steps are in pixels. The party decides anew only once the leader stands exactly on a
			// 16-pixel tile.
			if (this.pixelX % 16 != 0 || this.pixelY % 16 != 0) {
				return;
			}
			for (int i = 0; i < party.length; i++) {
				party[i].walking = false;
			}
			Monster touched = map.findObjectAt(this.pixelX - 16, this.pixelY - 16, getTileX(), getTileY(), 1);
			if (touched != null) {
				stand(party);
				// A type 2 object starts a battle unless it is busy or trial mode is on. Any other
				// type runs its script.
				if (touched.type != 2) {
					GameData.runningScript = map.getScriptFor(touched);
				} else if (!touched.busy && !GameData.trialMode) {
					GameCanvas.instance.scene.setNextScene(BattleScreen2.createForMission(touched));
				}
				return;
			}
		}
		if (keyCode == Canvas.KEY_NUM5) {
			stand(party);
			int[] front = TileMap.neighborCell(getTileX(), getTileY(), this.facing);
			if (front != null) {
				BattleStep script = map.getScriptAt(front[0], front[1], (byte) 2);
				if (script != null) {
					GameData.runningScript = script;
				}
			}
			return;
		}
		// A held key takes precedence over the key just pressed.
		byte dir = keyDirection(heldKey != 0 ? heldKey : keyCode);
		if (dir < 0) {
			stand(party);
			return;
		}
		this.facing = dir;
		int[] next = TileMap.neighborCell(getTileX(), getTileY(), dir);
		// Tile to pixel: << 4 is * 16.
		if (!map.isPassable(next[0] << 4, next[1] << 4)) {
			setDirection(dir, false);
			return;
		}
		// each follower walks onto the tile of the one ahead of it
		for (int i = party.length - 1; i > 0; i--) {
			Unit follower = party[i];
			follower.walkDir = directionTo(follower, party[i - 1]);
			follower.walking = follower.walkDir >= 0;
			if (follower.walking) {
				follower.facing = follower.walkDir;
				follower.setDirection(follower.walkDir, true);
			}
		}
		this.walkDir = dir;
		this.walking = true;
		setDirection(dir, true);
	}

	private static void stand(Unit[] party) {
		for (int i = 0; i < party.length; i++) {
			// Only units not mid-step are set to their idle pose.
			if (!party[i].walking) {
				party[i].setDirection(party[i].facing, false);
			}
		}
	}

	private static byte keyDirection(int key) {
		// Direction codes: 0 is +x, 1 is -x, 2 is +y, 3 is -y, the same codes directionTo returns.
		switch (key) {
			case Canvas.KEY_NUM6:
				return 0;
			case Canvas.KEY_NUM4:
				return 1;
			case Canvas.KEY_NUM8:
				return 2;
			case Canvas.KEY_NUM2:
				return 3;
			default:
				return -1;
		}
	}

	private static byte directionTo(Sprite from, Sprite to) {
		int dx = to.getTileX() - from.getTileX();
		int dy = to.getTileY() - from.getTileY();
		// Horizontal difference is checked first, so a diagonal offset gives a horizontal move.
		if (dx != 0) {
			return (byte) (dx > 0 ? 0 : 1);
		}
		if (dy != 0) {
			return (byte) (dy > 0 ? 2 : 3);
		}
		return -1;
	}
}
