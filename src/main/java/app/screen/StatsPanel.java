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
	private int health;
	private int exp;
	private int strength;
	private int stamina;
	private int speed;
	private int luck;
	private int defence;
	private int intellect;
	private int element;
	private int[] elementDamage;
	private int stat2;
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
		health = 0;
		exp = 0;
		strength = 0;
		stamina = 0;
		speed = 0;
		luck = 0;
		defence = 0;
		intellect = 0;
		element = 0;
		elementDamage = new int[5];
		stat2 = 0;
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
		level = unit.getStat(0);
		health = unit.getHealth();
		exp = unit.getStat(1);
		strength = unit.getStat(8);
		stamina = unit.getStat(9);
		speed = unit.attrC();
		luck = unit.attrA();
		defence = unit.attrB();
		intellect = unit.getStat(10);
		maxHp = unit.getMaxHp();
		maxMp = unit.maxSpirit();
		maxSp = unit.maxStrength();
		stat2 = unit.getStat(2);
		mp = unit.getStat(4);
		sp = unit.getStat(6);
		hpPercent = unit.getHpPercent();
		mpPercent = unit.getMpPercent();
		spPercent = unit.getExpPercent();
		ragePercent = unit.getRagePercent();
		elementDamage[0] = unit.getSkill(1);
		elementDamage[1] = unit.getSkill(2);
		elementDamage[2] = unit.getSkill(4);
		elementDamage[3] = unit.getSkill(8);
		elementDamage[4] = unit.getSkill(16);
		element = unit.getRank();
		portrait = ImageLoader.load(new StringBuffer().append("r").append(unit.typeId).toString());
		barLength = GameData.hudFrameIndex * 5;
	}

	protected final void buildLayout ( ) {
		// 底部区域高度
		bottomHeight = GameData.hudFrame.getHeight() * 5 + GameData.bannerColorsA.length * 3;
		rowGap = ( screenHeight - bottomHeight - 4 - GameData.bannerImage.getHeight() * 7 ) / 9;
		columnGap = ( screenWidth - ( GameData.bannerImage.getWidth() << 2 ) ) / 6;
		addSeparator(screenHeight - bottomHeight - 4);
	}

	public final void onHide ( ) {
	}

	public final void handleKey ( final int keycode, final int gameAction ) {
	}

	public final void draw(Graphics g, int x, int y) {
		super.draw(g, x, y);
		int cy = y;
		int cx = x;
		cx += columnGap;
		cy += rowGap;
		MathUtil.drawNumber(g, GameData.hudBar, level, cx, cy);
		cx += new StringBuffer().append("").append(level).toString().length() * GameData.iconStripWidth;
		GameData.drawIcon(g, (byte) 2, cx, cy);
		cx += GameData.iconStripWidth;
		GameData.drawIcon(g, (byte) 0, cx, cy);
		cx += GameData.iconStripWidth;
		MathUtil.drawNumber(g, GameData.hudBar, exp, cx, cy);
		cx += new StringBuffer().append("").append(exp).toString().length() * GameData.hudBarIndex;
		GameData.drawIcon(g, (byte) 0, cx, cy);
		cx += GameData.iconStripWidth;
		MathUtil.drawNumber(g, GameData.hudBar, health, cx, cy);
		cx = x;
		cy += GameData.bannerImage.getHeight() + ( rowGap << 1 );
		cx += columnGap;
		g.drawImage(GameData.bannerImage, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, luck, cx, cy);
		cx += GameData.bannerImage.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.bannerImageB, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, defence, cx, cy);
		cy += GameData.bannerImage.getHeight() + rowGap;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.logoImage, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		g.drawImage(GameData.numberImages[element], cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.numberImages[0], cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, elementDamage[0], cx, cy);
		cy += GameData.bannerImage.getHeight() + rowGap;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.buttonImage, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, strength, cx, cy);
		cx += GameData.bannerImage.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.numberImages[1], cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, elementDamage[1], cx, cy);
		cy += GameData.bannerImage.getHeight() + rowGap;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.cursorImage, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, stamina, cx, cy);
		cx += GameData.bannerImage.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.numberImages[2], cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, elementDamage[2], cx, cy);
		cy += GameData.bannerImage.getHeight() + rowGap;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.buttonImageB, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, intellect, cx, cy);
		cx += GameData.bannerImage.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.numberImages[3], cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, elementDamage[3], cx, cy);
		cy += GameData.bannerImage.getHeight() + rowGap;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.cursorImageB, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, speed, cx, cy);
		cx += GameData.bannerImage.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.numberImages[4], cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, elementDamage[4], cx, cy);
		// 左下角立绘
		if (portrait != null) {
			g.drawRegion(portrait, 0, 0, GameCanvas.pairs[unit.typeId][0], GameCanvas.pairs[unit.typeId][1], 0, x, y + screenHeight, 36);
		}
		cy = y + screenHeight - bottomHeight + GameData.hudFrame.getHeight();
		cx = x + GameCanvas.pairs[unit.typeId][0];
		g.drawImage(GameData.portraitE, cx, cy, 20);
		cx += GameData.portraitE.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, GameData.gold, cx, cy);
		cx = x + GameCanvas.pairs[unit.typeId][0];
		cy = y + screenHeight - bottomHeight + GameData.hudFrame.getHeight() * 3 + ( GameData.bannerColorsA.length + 2 << 1 );
		MathUtil.drawBar(g, barLength, cx, cy, ragePercent, GameData.bannerColorsD);
		cy = y + screenHeight - bottomHeight + GameData.hudFrame.getHeight();
		int numberWidth = new StringBuffer().append("").append(stat2).toString().length() * GameData.hudFrameIndex;
		cx = x + 5 * columnGap + 3 * GameData.bannerImage.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, stat2, cx - numberWidth, cy);
		g.drawImage(GameData.portraitD, cx, cy, 20);
		cx += GameData.portraitD.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, maxHp, cx, cy);
		cy += GameData.hudFrame.getHeight();
		MathUtil.drawBar(g, barLength, cx - GameData.portraitD.getWidth(), cy, hpPercent, GameData.bannerColorsA);
		cy += GameData.bannerColorsA.length + 2;
		numberWidth = new StringBuffer().append("").append(mp).toString().length() * GameData.hudFrameIndex;
		cx = x + 5 * columnGap + 3 * GameData.bannerImage.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, mp, cx - numberWidth, cy);
		g.drawImage(GameData.portraitD, cx, cy, 20);
		cx += GameData.portraitD.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, maxMp, cx, cy);
		cy += GameData.hudFrame.getHeight();
		MathUtil.drawBar(g, barLength, cx - GameData.portraitD.getWidth(), cy, mpPercent, GameData.bannerColorsB);
		cy += GameData.bannerColorsA.length + 2;
		numberWidth = new StringBuffer().append("").append(sp).toString().length() * GameData.hudFrameIndex;
		cx = x + 5 * columnGap + 3 * GameData.bannerImage.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, sp, cx - numberWidth, cy);
		g.drawImage(GameData.portraitD, cx, cy, 20);
		cx += GameData.portraitD.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, maxSp, cx, cy);
		cy += GameData.hudFrame.getHeight();
		MathUtil.drawBar(g, barLength, cx - GameData.portraitD.getWidth(), cy, spPercent, GameData.bannerColorsC);
	}
}
