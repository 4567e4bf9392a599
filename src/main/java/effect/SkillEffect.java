/*
 * Describes a skill or item effect that is read from a binary stream, shown as floating sprites
 * over a target, and applied to units in battle. load fills the stats array according to the
 * effect type and, for types 12 and 14, builds description text. buildSprites previews the number
 * or icon a target would show. applyEffect then writes the same values into the target. calcDamage
 * is shared by both, and for type 12 its per-target random roll stays cached in rolls between
 * preview and application, so the shown and applied damage match.
 */
package effect;

import app.asset.MathUtil;
import app.game.DamageText;
import app.game.GameData;
import app.game.Sprite;
import app.game.Unit;
import app.ui.BattleScreen2;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SkillEffect extends BaseEffect {
   /**
    * Slot meanings follow from their use in applyEffect: 2, 3 and 4 are flat HP, MP and SP
    * changes, 5, 6 and 7 are percent-of-max changes, 8, 9 and 10 are attack, defence and speed
    * percentages, 18 is status bits, 19 is base damage, 21 is the duration in turns and 26 is the
    * status chance.
    */
   public short[] stats = new short[27];
   // the random factor rolled for a target's shown damage, kept until the damage is applied
   private Hashtable rolls = new Hashtable();

   /**
    * Attack, defence and speed percentages start at 100, which buildSprites and applyEffect treat
    * as "no change", so types that never read them leave those attributes alone.
    */
   public SkillEffect(byte type) {
      super(type);
      this.stats[8] = 100;
      this.stats[9] = 100;
      this.stats[10] = 100;
   }

   /**
    * Each type has its own field order in the stream, and the reads must match it exactly. Any
    * read error is caught and printed, which leaves the stats filled only up to the failing field.
    */
   public final void load(DataInputStream inputStream) {
      try {
         switch (type) {
            case 1:
               this.loadBase(inputStream);
               this.stats[18] = inputStream.readShort();
               this.scope = inputStream.readByte();
               this.stats[2] = inputStream.readShort();
               this.stats[5] = inputStream.readByte();
               this.stats[3] = inputStream.readShort();
               this.stats[6] = inputStream.readByte();
               this.stats[4] = inputStream.readShort();
               this.stats[7] = inputStream.readByte();
               this.stats[11] = inputStream.readShort();
               this.stats[12] = inputStream.readShort();
               this.stats[13] = inputStream.readShort();
               this.stats[14] = inputStream.readShort();
               this.stats[15] = inputStream.readShort();
               this.stats[17] = inputStream.readShort();
               this.stats[16] = inputStream.readShort();
               this.stats[26] = 100;
               break;
            case 5:
               this.loadBase(inputStream);
               this.scope = inputStream.readByte();
               this.stats[19] = inputStream.readShort();
               this.level = inputStream.readByte();
               // Two bytes in the type 5 layout are read and discarded to stay aligned with the
               // following fields.
               inputStream.readByte();
               inputStream.readByte();
               this.stats[8] = MathUtil.toUnsigned(inputStream.readByte());
               this.stats[9] = MathUtil.toUnsigned(inputStream.readByte());
               this.stats[10] = MathUtil.toUnsigned(inputStream.readByte());
               this.stats[18] = inputStream.readShort();
               this.stats[21] = inputStream.readByte();
               break;
            case 12:
               this.loadBase(inputStream);
               this.level = inputStream.readByte();
               this.scope = inputStream.readByte();
               this.stats[24] = inputStream.readByte();
               this.stats[8] = MathUtil.toUnsigned(inputStream.readByte());
               this.stats[9] = MathUtil.toUnsigned(inputStream.readByte());
               this.stats[10] = MathUtil.toUnsigned(inputStream.readByte());
               this.stats[20] = inputStream.readByte();
               this.stats[19] = inputStream.readShort();
               this.stats[18] = inputStream.readShort();
               this.stats[21] = inputStream.readByte();
               this.stats[26] = inputStream.readByte();
               this.stats[2] = inputStream.readShort();
               this.stats[5] = inputStream.readByte();
               this.stats[3] = inputStream.readShort();
               this.stats[4] = inputStream.readShort();
               this.stats[22] = inputStream.readShort();
               this.stats[0] = inputStream.readShort();
               this.stats[1] = inputStream.readShort();
               StringBuffer stringBuffer;
               // A damaging effect puts the damage text in front of the description already loaded
               // by loadBase and returns at once. Only a non-damaging one goes on to build
               // recovery text.
               if (this.stats[19] > 0) {
                  stringBuffer = (new StringBuffer()).append("造成").append(scopeName(this.scope));
                  stringBuffer.append(this.stats[19]).append("点");
                  String element = Unit.elementName(this.stats[20]);
                  stringBuffer.append(element.equals("") ? "正常" : element + "象").append("伤害,");
                  stringBuffer.append(describeCost());
                  this.setDescription(stringBuffer.toString() + getDescription());
                  return;
               }

               // The else-if chain names just one resource: HP wins over MP, and MP wins over SP.
               // For example, stats[2]=30 with stats[3]=20 describes only the 30 HP.
               if (this.stats[2] > 0 || this.stats[3] > 0 || this.stats[4] > 0) {
                  stringBuffer = (new StringBuffer()).append("恢复").append(scopeName(this.scope));
                  if (this.stats[2] > 0) {
                     stringBuffer.append("生命").append(this.stats[2]);
                  } else if (this.stats[3] > 0) {
                     stringBuffer.append("灵力").append(this.stats[3]);
                  } else if (this.stats[4] > 0) {
                     stringBuffer.append("体力").append(this.stats[4]);
                  }

                  stringBuffer.append("点,");
                  stringBuffer.append(describeCost());
                  this.setDescription(stringBuffer.toString());
               }
               break;
            case 14:
               this.loadBase(inputStream);
               this.scope = inputStream.readByte();
               inputStream.readByte();
               this.stats[19] = inputStream.readShort();
               this.stats[22] = inputStream.readShort();
               this.stats[25] = inputStream.readShort();
               this.stats[23] = inputStream.readByte();
               StringBuffer text = new StringBuffer();
               text.append("造成").append(scopeName(this.scope)).append("最少").append(this.stats[19]).append("点以上的正常伤害");
               this.setDescription(text.toString());
               break;
            case 15:
               this.loadBase(inputStream);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Chooses the first non-zero source in a fixed order: damage, then flat HP, percent HP, percent
    * MP, percent SP, flat SP, flat MP, then a status icon, then an attribute arrow. It returns
    * null when there is no target or nothing to show.
    */
   public final Sprite[] buildSprites(Unit attacker, Unit target) {
      if (target == null) {
         return null;
      } else {
         Image digits = GameData.greenDigits;
         int x = target.pixelX;
         int y = target.pixelY - target.height / 2;
         int value;
         // calcDamage is called twice here; for type 12 against a player-side target, the cached
         // roll keeps both results equal.
         if (this.calcDamage(attacker, target) != 0) {
            int dmg = this.calcDamage(attacker, target);
            // Negative damage is a loss and uses red digits. The absolute value is what gets
            // drawn.
            digits = dmg < 0 ? GameData.redDigits : GameData.greenDigits;
            value = Math.abs(dmg);
         } else if (this.stats[2] != 0) {
            value = this.stats[2];
         } else if (this.stats[5] != 0) {
            value = target.getMaxHp() * this.stats[5] / 100;
         } else if (this.stats[6] != 0) {
            value = target.getMaxMp() * this.stats[6] / 100;
         } else if (this.stats[7] != 0) {
            value = target.getMaxSp() * this.stats[7] / 100;
         } else if (this.stats[4] != 0) {
            value = this.stats[4];
         } else {
            // When there is no flat MP change either, the sprite falls back to a status icon or an
            // attribute arrow.
            if (this.stats[3] == 0) {
               if (this.stats[18] > 0) {
                  // the status image holds 13 icons side by side; show the one for the first set status bit
                  for(int i = 1; i <= 13; ++i) {
                     // Only bits 1 to 13 are checked, and bit i selects icon i-1. For example,
                     // stats[18]=4 sets bit 2, which shows the second icon cut from x = width/13.
                     // Negative stats[18] values never reach this loop.
                     if ((this.stats[18] & 1 << i) != 0) {
                        Sprite[] sprites = new Sprite[1];
                        int sx = target.pixelX - BattleScreen2.statusImage.getWidth() / 13 / 2;
                        y = target.pixelY - target.height / 2;
                        sprites[0] = DamageText.fromImage(BattleScreen2.statusImage, sx, y, (i - 1) * BattleScreen2.statusImage.getWidth() / 13, 0, BattleScreen2.statusImage.getWidth() / 13, BattleScreen2.statusImage.getHeight());
                        return sprites;
                     }
                  }

                  return null;
               }

               // percentages are stored as unsigned bytes
               Image icon;
               int percent;
               // For example, a stored 150 shows an up arrow next to the attack icon, and 80 shows
               // a down arrow. Only the first changed attribute among attack, defence and speed is
               // shown.
               if (this.stats[8] != 100) {
                  percent = this.stats[8] < 0 ? this.stats[8] + 256 : this.stats[8];
                  icon = percent >= 100 ? BattleScreen2.upArrowImage : BattleScreen2.downArrowImage;
                  Sprite[] sprites = new Sprite[2];
                  sprites[0] = DamageText.fromImage(icon, x - BattleScreen2.downArrowImage.getWidth(), y);
                  sprites[1] = DamageText.fromImage(BattleScreen2.actionIcons[0], x, y);
                  return sprites;
               }

               if (this.stats[9] != 100) {
                  percent = this.stats[9] < 0 ? this.stats[9] + 256 : this.stats[9];
                  icon = percent >= 100 ? BattleScreen2.upArrowImage : BattleScreen2.downArrowImage;
                  Sprite[] sprites = new Sprite[2];
                  sprites[0] = DamageText.fromImage(icon, x - BattleScreen2.downArrowImage.getWidth(), y);
                  sprites[1] = DamageText.fromImage(BattleScreen2.actionIcons[1], x, y);
                  return sprites;
               }

               if (this.stats[10] != 100) {
                  percent = this.stats[10] < 0 ? this.stats[10] + 256 : this.stats[10];
                  icon = percent >= 100 ? BattleScreen2.upArrowImage : BattleScreen2.downArrowImage;
                  Sprite[] sprites = new Sprite[2];
                  sprites[0] = DamageText.fromImage(icon, x - BattleScreen2.downArrowImage.getWidth(), y);
                  sprites[1] = DamageText.fromImage(BattleScreen2.actionIcons[2], x, y);
                  return sprites;
               }

               return null;
            }

            value = this.stats[3];
         }

         // The digit image holds ten glyphs side by side, so one glyph is width/10 wide. The
         // number is centred on the target. For example, with a 70-pixel image, 125 is shifted
         // left by 3*7/2 = 10.
         return new Sprite[]{DamageText.fromNumber(value, target.pixelX - (String.valueOf(value)).length() * digits.getWidth() / 10 / 2, target.pixelY - target.height / 2, digits)};
      }
   }

   public final boolean isRevive() {
      // Requires both the sign bit and bit 0 of the status word to be set. applyEffect uses this
      // to let a dead target still receive the effect.
      return this.stats[18] < 0 && (this.stats[18] & 1) != 0;
   }

   /**
    * Adds stats[0] to the user's stat 4 and stats[1] to its stat 6. describeCost reports negative
    * values in these slots as the cost, so a negative value here spends the resource.
    */
   protected final void applyBase(Unit user) {
      if (user != null) {
         user.addStat((byte)4, this.stats[0]);
         user.addStat((byte)6, this.stats[1]);
      }
   }

   /**
    * Does nothing for a null unit, or for a dead target unless the effect revives. Flat and
    * percent changes are both applied, and each percent is computed from the target's max with
    * integer division.
    */
   protected final void applyEffect(Unit attacker, Unit target) {
      if (attacker != null && target != null && (!target.isDead() || this.isRevive())) {
         target.addStat((byte)2, this.stats[2]);
         target.addStat((byte)2, target.getMaxHp() * this.stats[5] / 100);
         target.addStat((byte)4, this.stats[3]);
         target.addStat((byte)4, target.getMaxMp() * this.stats[6] / 100);
         target.addStat((byte)6, this.stats[4]);
         target.addStat((byte)6, target.getMaxSp() * this.stats[7] / 100);
         if (this.stats[8] != 100) {
            // The old buff is removed first, so a new one replaces it instead of stacking. The
            // delta is the scaled value minus the current value: attack 40 at 150 gives +20, and
            // at 50 gives -20, lasting stats[21] turns.
            target.removeBuff(0);
            target.changeAttr(0, target.getAttack() * this.stats[8] / 100 - target.getAttack(), this.stats[21]);
         }

         if (this.stats[9] != 100) {
            target.removeBuff(1);
            target.changeAttr(1, target.getDefence() * this.stats[9] / 100 - target.getDefence(), this.stats[21]);
         }

         if (this.stats[10] != 100) {
            target.removeBuff(2);
            target.changeAttr(2, target.getSpeed() * this.stats[10] / 100 - target.getSpeed(), this.stats[21]);
         }

         target.addStat((byte)3, this.stats[11]);
         target.addStat((byte)5, this.stats[12]);
         target.addStat((byte)7, this.stats[13]);
         target.addStat((byte)8, this.stats[14]);
         target.addStat((byte)10, this.stats[15]);
         target.addStat((byte)9, this.stats[16]);
         target.addStat((byte)11, this.stats[17]);
         // The status is added only when it is non-zero and the random draw falls below stats[26].
         // Type 1 sets stats[26] to 100.
         if (MathUtil.random(100) < this.stats[26] && this.stats[18] != 0) {
            target.addStatus(this.stats[18]);
         }

         if (this.stats[21] > 0) {
            target.addTurns(this.stats[21]);
         }

         // This adds the same damage that buildSprites showed. Removing the cached roll afterwards
         // makes the next use of this effect on that target roll again.
         target.addStat((byte)2, this.calcDamage(attacker, target));
         this.rolls.remove(target);
      }
   }

   /**
    * Returns a signed HP change in which negative values mean damage. Types 5 and 14 use the fixed
    * stats[19]. Type 12 asks Unit for element-based damage and, when that damage hits a
    * player-side target, scales it by a percentage roll: for example, -80 with a roll of 75
    * becomes -60. Every other type returns 0.
    */
   private int calcDamage(Unit attacker, Unit target) {
      switch (type) {
         case 5:
         case 14:
            return -this.stats[19];
         case 12:
            int dmg = Unit.calcSkillDamage(this.stats[20], this.stats[19], target);
            if (dmg < 0 && target.isPlayerSide) {
               Integer roll = (Integer) this.rolls.get(target);
               if (roll == null) {
                  roll = new Integer(50 + MathUtil.random(50));
                  this.rolls.put(target, roll);
               }
               dmg = dmg * roll.intValue() / 100;
            }

            return dmg;
         default:
            return 0;
      }
   }

   /**
    * Lists only negative MP and SP changes, shown as positive amounts. When neither is negative,
    * only the leading label remains.
    */
   private String describeCost() {
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append("消耗");
      if (this.stats[0] < 0) {
         stringBuffer.append("").append(-this.stats[0]).append("灵力 ");
      }

      if (this.stats[1] < 0) {
         stringBuffer.append("").append(-this.stats[1]).append("体力 ");
      }

      return stringBuffer.toString();
   }

   /**
    * Gives the label for scope 0 or scope 1, and an empty string for any other value.
    */
   private static String scopeName(int scope) {
      switch (scope) {
         case 0:
            return "全体";
         case 1:
            return "单体";
         default:
            return "";
      }
   }
}
