/*
 * Read-only character sheet for one unit. The constructor copies every shown value from the unit
 * once, so the panel displays a snapshot. buildLayout derives the row and column gaps from the
 * screen size and the label images. draw lays out seven rows of stats on a four-column grid. Below
 * them it draws a bottom area with the portrait, gold, a rage bar and hp, mp and sp readouts with
 * bars. Keys and updates are ignored.
 */
package app.screen;

import app.asset.MathUtil;
import app.game.GameData;
import app.game.Unit;
import app.anim.ImageLoader;
import app.widget.MenuScreen;
import main.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatsPanel extends MenuScreen {

	private Unit unit;
	private Image portrait;
	private int rowGap;
	private int columnGap;
	private int bottomHeight;
	private int level;
	private int nextLevelExp;
	private int exp;
	private int strength;
	private int stamina;
	private int speed;
	private int attack;
	private int defence;
	private int intellect;
	private int element;
	private int[] elementDamage;
	private int hp;
	private int mp;
	private int sp;
	private int maxHp;
	private int maxMp;
	private int maxSp;
	private int hpPercent;
	private int mpPercent;
	private int spPercent;
	private int ragePercent;
	private int barLength;

	public StatsPanel(final Unit unit) {
		super(unit.name);
		this.unit = null;
		portrait = null;
		rowGap = 0;
		columnGap = 0;
		bottomHeight = 0;
		level = 0;
		nextLevelExp = 0;
		exp = 0;
		strength = 0;
		stamina = 0;
		speed = 0;
		attack = 0;
		defence = 0;
		intellect = 0;
		element = 0;
		elementDamage = new int[5];
		hp = 0;
		mp = 0;
		sp = 0;
		maxHp = 0;
		maxMp = 0;
		maxSp = 0;
		hpPercent = 0;
		mpPercent = 0;
		spPercent = 0;
		ragePercent = 0;
		barLength = 0;
		this.unit = unit;
		// getStat indices used here: 0 level, 1 exp, 2 hp, 4 mp, 6 sp, 8 strength, 9 stamina, 10
		// intellect.
		level = unit.getStat(0);
		nextLevelExp = unit.getNextLevelExp();
		exp = unit.getStat(1);
		strength = unit.getStat(8);
		stamina = unit.getStat(9);
		speed = unit.getSpeed();
		attack = unit.getAttack();
		defence = unit.getDefence();
		intellect = unit.getStat(10);
		maxHp = unit.getMaxHp();
		maxMp = unit.getMaxMp();
		maxSp = unit.getMaxSp();
		hp = unit.getStat(2);
		mp = unit.getStat(4);
		sp = unit.getStat(6);
		hpPercent = unit.getHpPercent();
		mpPercent = unit.getMpPercent();
		spPercent = unit.getSpPercent();
		ragePercent = unit.getRagePercent();
		// Affinities are queried with the bit flags 1, 2, 4, 8 and 16, one per slot; draw pairs
		// slot k with elementIcons[k].
		elementDamage[0] = unit.getAffinity(1);
		elementDamage[1] = unit.getAffinity(2);
		elementDamage[2] = unit.getAffinity(4);
		elementDamage[3] = unit.getAffinity(8);
		elementDamage[4] = unit.getAffinity(16);
		// Used directly as an index into GameData.elementIcons in draw.
		element = unit.getElement();
		// Portrait resource name is "r" plus the type id, so typeId 3 gives "r3"; a null result
		// only skips the portrait in draw.
		portrait = ImageLoader.load(new StringBuffer().append("r").append(unit.typeId).toString());
		// All three bottom bars are five white digits wide.
		barLength = GameData.whiteDigitWidth * 5;
	}

	protected final void buildLayout ( ) {
		// 底部区域高度
		bottomHeight = GameData.whiteDigits.getHeight() * 5 + GameData.hpBarColors.length * 3;
		// Space left after the bottom area, a 4-pixel margin and seven label rows is split into
		// nine gaps. draw uses one gap above the first row, two after it, one after each of the
		// next five, and the rest below. For example, height 320, bottom 49 and 16-pixel labels
		// give (320 - 49 - 4 - 112) / 9 = 17.
		rowGap = ( screenHeight - bottomHeight - 4 - GameData.atkLabel.getHeight() * 7 ) / 9;
		// Each row is gap, label, gap, value, two gaps, label, gap, value, and then one spare gap,
		// so four widths and six gaps. A width of 240 with 30-pixel labels gives 20.
		columnGap = ( screenWidth - ( GameData.atkLabel.getWidth() << 2 ) ) / 6;
		// The separator sits 4 pixels above the bottom area.
		addSeparator(screenHeight - bottomHeight - 4);
	}

	public final void onUpdate ( ) {
	}

	public final void handleKey ( final int keycode, final int gameAction ) {
	}

	public final void draw(Graphics g, int x, int y) {
		super.draw(g, x, y);
		int cy = y;
		int cx = x;
		cx += columnGap;
		cy += rowGap;
		MathUtil.drawNumber(g, GameData.yellowDigits, level, cx, cy);
		// Advances by level's digit count times iconStripWidth, so level 12 moves two strips.
		cx += new StringBuffer().append("").append(level).toString().length() * GameData.iconStripWidth;
		GameData.drawIcon(g, (byte) 2, cx, cy);
		cx += GameData.iconStripWidth;
		GameData.drawIcon(g, (byte) 0, cx, cy);
		cx += GameData.iconStripWidth;
		MathUtil.drawNumber(g, GameData.yellowDigits, exp, cx, cy);
		cx += new StringBuffer().append("").append(exp).toString().length() * GameData.yellowDigitWidth;
		GameData.drawIcon(g, (byte) 0, cx, cy);
		cx += GameData.iconStripWidth;
		MathUtil.drawNumber(g, GameData.yellowDigits, nextLevelExp, cx, cy);
		cx = x;
		// The first row is followed by two gaps, matching the nine-gap split in buildLayout.
		cy += GameData.atkLabel.getHeight() + ( rowGap << 1 );
		cx += columnGap;
		// Anchor 20 is TOP|LEFT.
		g.drawImage(GameData.atkLabel, cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.yellowDigits, attack, cx, cy);
		// Every slot steps by atkLabel's width whatever image or number is drawn, which keeps all
		// rows on the same grid.
		cx += GameData.atkLabel.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.defLabel, cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.yellowDigits, defence, cx, cy);
		cy += GameData.atkLabel.getHeight() + rowGap;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.elementLabel, cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + columnGap;
		// Left column shows the unit's own element icon; the right column lists elementIcons 0 to
		// 4 with their damage values down the next five rows.
		g.drawImage(GameData.elementIcons[element], cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.elementIcons[0], cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.yellowDigits, elementDamage[0], cx, cy);
		cy += GameData.atkLabel.getHeight() + rowGap;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.strLabel, cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.yellowDigits, strength, cx, cy);
		cx += GameData.atkLabel.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.elementIcons[1], cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.yellowDigits, elementDamage[1], cx, cy);
		cy += GameData.atkLabel.getHeight() + rowGap;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.staLabel, cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.yellowDigits, stamina, cx, cy);
		cx += GameData.atkLabel.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.elementIcons[2], cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.yellowDigits, elementDamage[2], cx, cy);
		cy += GameData.atkLabel.getHeight() + rowGap;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.intLabel, cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.yellowDigits, intellect, cx, cy);
		cx += GameData.atkLabel.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.elementIcons[3], cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.yellowDigits, elementDamage[3], cx, cy);
		cy += GameData.atkLabel.getHeight() + rowGap;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.spdLabel, cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.yellowDigits, speed, cx, cy);
		cx += GameData.atkLabel.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.elementIcons[4], cx, cy, 20);
		cx += GameData.atkLabel.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.yellowDigits, elementDamage[4], cx, cy);
		// 左下角立绘
		if (portrait != null) {
			// Draws the portrait's top-left region, sized by GameCanvas.pairs for this type,
			// anchored 36 (BOTTOM|LEFT) at the bottom-left corner.
			g.drawRegion(portrait, 0, 0, GameCanvas.pairs[unit.typeId][0], GameCanvas.pairs[unit.typeId][1], 0, x, y + screenHeight, 36);
		}
		// Gold is drawn one digit row below the top of the bottom area, just right of the portrait
		// width.
		cy = y + screenHeight - bottomHeight + GameData.whiteDigits.getHeight();
		cx = x + GameCanvas.pairs[unit.typeId][0];
		g.drawImage(GameData.moneyIcon, cx, cy, 20);
		cx += GameData.moneyIcon.getWidth();
		MathUtil.drawNumber(g, GameData.whiteDigits, GameData.gold, cx, cy);
		cx = x + GameCanvas.pairs[unit.typeId][0];
		// The shift binds after the addition, so this is (colour count + 2) << 1; 3 colours add 10
		// pixels below three digit rows.
		cy = y + screenHeight - bottomHeight + GameData.whiteDigits.getHeight() * 3 + ( GameData.hpBarColors.length + 2 << 1 );
		MathUtil.drawBar(g, barLength, cx, cy, ragePercent, GameData.rageBarColors);
		cy = y + screenHeight - bottomHeight + GameData.whiteDigits.getHeight();
		// hp is right-aligned against the slash: its digit count times whiteDigitWidth is
		// subtracted, so hp 120 with 6-pixel digits starts 18 pixels left of the slash.
		int numberWidth = new StringBuffer().append("").append(hp).toString().length() * GameData.whiteDigitWidth;
		// Five gaps plus three label widths is where the right-hand value column starts in the
		// grid above.
		cx = x + 5 * columnGap + 3 * GameData.atkLabel.getWidth();
		MathUtil.drawNumber(g, GameData.whiteDigits, hp, cx - numberWidth, cy);
		g.drawImage(GameData.slashImage, cx, cy, 20);
		cx += GameData.slashImage.getWidth();
		MathUtil.drawNumber(g, GameData.whiteDigits, maxHp, cx, cy);
		cy += GameData.whiteDigits.getHeight();
		// The bar starts back at the slash x, one digit row below the numbers.
		MathUtil.drawBar(g, barLength, cx - GameData.slashImage.getWidth(), cy, hpPercent, GameData.hpBarColors);
		// Each readout block steps down by digit height plus colour count plus 2.
		cy += GameData.hpBarColors.length + 2;
		numberWidth = new StringBuffer().append("").append(mp).toString().length() * GameData.whiteDigitWidth;
		cx = x + 5 * columnGap + 3 * GameData.atkLabel.getWidth();
		MathUtil.drawNumber(g, GameData.whiteDigits, mp, cx - numberWidth, cy);
		g.drawImage(GameData.slashImage, cx, cy, 20);
		cx += GameData.slashImage.getWidth();
		MathUtil.drawNumber(g, GameData.whiteDigits, maxMp, cx, cy);
		cy += GameData.whiteDigits.getHeight();
		MathUtil.drawBar(g, barLength, cx - GameData.slashImage.getWidth(), cy, mpPercent, GameData.mpBarColors);
		cy += GameData.hpBarColors.length + 2;
		numberWidth = new StringBuffer().append("").append(sp).toString().length() * GameData.whiteDigitWidth;
		cx = x + 5 * columnGap + 3 * GameData.atkLabel.getWidth();
		MathUtil.drawNumber(g, GameData.whiteDigits, sp, cx - numberWidth, cy);
		g.drawImage(GameData.slashImage, cx, cy, 20);
		cx += GameData.slashImage.getWidth();
		MathUtil.drawNumber(g, GameData.whiteDigits, maxSp, cx, cy);
		cy += GameData.whiteDigits.getHeight();
		// The sp bar uses expBarColors.
		MathUtil.drawBar(g, barLength, cx - GameData.slashImage.getWidth(), cy, spPercent, GameData.expBarColors);
	}
}
