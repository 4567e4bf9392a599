package app.game;

import app.asset.MathUtil;
import effect.SkillEffect;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/** A battle enemy or a summoned monster (/monster.dat). */
public final class Monster2 extends Unit {
	public short gold = 0;
	public short dropItemId = 0;
	// percent
	public byte dropChance = 0;
	private SkillEffect[] skills = new SkillEffect[0];
	// casts left of each skill
	private byte[] uses = new byte[0];

	public Monster2() {
		// Sprite type 8; heroes use 6.
		super((byte) 8);
		// Not on the player side, so equipmentRow is null and equipment adds no bonus.
		this.isPlayerSide = false;
	}

	public final void load(DataInputStream in) {
		try {
			this.typeId = in.readShort();
			this.name = in.readUTF();
			this.imageName = in.readUTF();
			this.stats[0] = in.readShort();
			this.stats[1] = in.readShort();
			// max HP, max MP, max SP, STR, STA, INT, SPD, attack, defence
			for (int i = 0; i < 9; i++) {
				this.base[i] = in.readShort();
			}
			// Starting level taken from the record's level. base[10..16] stay 0, so level adds no
			// growth.
			this.base[9] = (short) this.stats[0];
			readElements(in);
			this.gold = in.readShort();
			this.dropItemId = in.readShort();
			this.dropChance = in.readByte();
			int count = in.readUnsignedByte();
			this.skills = new SkillEffect[count];
			this.uses = new byte[count];
			for (int i = 0; i < count; i++) {
				// An unknown id leaves a null entry, which canCast skips.
				this.skills[i] = GameData.findSkill(in.readShort());
				this.uses[i] = in.readByte();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Maxima come from recalcStats, so HP, MP and SP can only be filled after it. The monster
		// starts full.
		recalcStats();
		this.stats[2] = this.stats[3];
		this.stats[4] = this.stats[5];
		this.stats[6] = this.stats[7];
	}

	private boolean canCast(int i) {
		return this.skills[i] != null && this.uses[i] > 0;
	}

	private static boolean heals(SkillEffect skill) {
		return skill.stats[2] > 0 || skill.stats[5] > 0;
	}

	// a healing skill still castable, or null
	public final SkillEffect getHealSkill() {
		// The first castable heal in list order wins.
		for (int i = 0; i < this.skills.length; i++) {
			if (canCast(i) && heals(this.skills[i])) {
				return this.skills[i];
			}
		}
		return null;
	}

	// a random castable skill other than a heal, or null
	public final SkillEffect pickSkill() {
		Vector usable = new Vector();
		for (int i = 0; i < this.skills.length; i++) {
			// Heals are left out, so getHealSkill and pickSkill never offer the same skill.
			if (canCast(i) && !heals(this.skills[i])) {
				usable.addElement(this.skills[i]);
			}
		}
		return usable.isEmpty() ? null : (SkillEffect) usable.elementAt(MathUtil.random(usable.size()));
	}

	// changes the casts left of a skill
	public final void useSkill(SkillEffect skill, int delta) {
		for (int i = 0; i < this.skills.length; i++) {
			if (this.skills[i] == skill) {
				// Matches by identity; a skill listed twice changes both counts. The counts are
				// bytes and wrap past 127.
				this.uses[i] += delta;
			}
		}
	}
}
