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
	private int deltaY;
	private int columnGap;
	private int deltaX;
	private int stat0;
	private int health;
	private int stat1;
	private int stat8;
	private int stat9;
	private int agility;
	private int luck;
	private int morale;
	private int stat10;
	private int rank;
	private int[] skills;
	private int stat2;
	private int stat4;
	private int stat6;
	private int attackBonus;
	private int defenseBonus;
	private int magicBonus;
	private int attackWidth;
	private int defenseWidth;
	private int magicWidth;
	private int rowWidth;
	private int barLength;

	public StatsPanel(final Unit unit) {
		super(unit.name);
		this.unit = null;
		portrait = null;
		deltaY = 0;
		columnGap = 0;
		deltaX = 0;
		stat0 = 0;
		health = 0;
		stat1 = 0;
		stat8 = 0;
		stat9 = 0;
		agility = 0;
		luck = 0;
		morale = 0;
		stat10 = 0;
		rank = 0;
		skills = new int[5];
		stat2 = 0;
		stat4 = 0;
		stat6 = 0;
		attackBonus = 0;
		defenseBonus = 0;
		magicBonus = 0;
		attackWidth = 0;
		defenseWidth = 0;
		magicWidth = 0;
		rowWidth = 0;
		barLength = 0;
		this.unit = unit;
		stat0 = unit.getStat(0);
		health = unit.getHealth();
		stat1 = unit.getStat(1);
		stat8 = unit.getStat(8);
		stat9 = unit.getStat(9);
		agility = unit.attrC();
		luck = unit.attrA();
		morale = unit.attrB();
		stat10 = unit.getStat(10);
		attackBonus = unit.getMaxHp();
		defenseBonus = unit.maxSpirit();
		magicBonus = unit.maxStrength();
		stat2 = unit.getStat(2);
		stat4 = unit.getStat(4);
		stat6 = unit.getStat(6);
		attackWidth = unit.getHpPercent();
		defenseWidth = unit.getMpPercent();
		magicWidth = unit.getExpPercent();
		rowWidth = unit.getRagePercent();
		skills[0] = unit.getSkill(1);
		skills[1] = unit.getSkill(2);
		skills[2] = unit.getSkill(4);
		skills[3] = unit.getSkill(8);
		skills[4] = unit.getSkill(16);
		rank = unit.getRank();
		portrait = ImageLoader.load(new StringBuffer().append("r").append(unit.typeId).toString());
		barLength = GameData.hudFrameIndex * 5;
	}

	protected final void buildLayout ( ) {
		// 底部区域高度
		deltaX = GameData.hudFrame.getHeight() * 5 + GameData.bannerColorsA.length * 3;
		deltaY = ( screenHeight - deltaX - 4 - GameData.bannerImage.getHeight() * 7 ) / 9;
		columnGap = ( screenWidth - ( GameData.bannerImage.getWidth() << 2 ) ) / 6;
		addSeparator(screenHeight - deltaX - 4);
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
		cy += deltaY;
		MathUtil.drawNumber(g, GameData.hudBar, stat0, cx, cy);
		cx += new StringBuffer().append("").append(stat0).toString().length() * GameData.iconStripWidth;
		GameData.drawIcon(g, (byte) 2, cx, cy);
		cx += GameData.iconStripWidth;
		GameData.drawIcon(g, (byte) 0, cx, cy);
		cx += GameData.iconStripWidth;
		MathUtil.drawNumber(g, GameData.hudBar, stat1, cx, cy);
		cx += new StringBuffer().append("").append(stat1).toString().length() * GameData.hudBarIndex;
		GameData.drawIcon(g, (byte) 0, cx, cy);
		cx += GameData.iconStripWidth;
		MathUtil.drawNumber(g, GameData.hudBar, health, cx, cy);
		cx = x;
		cy += GameData.bannerImage.getHeight() + ( deltaY << 1 );
		cx += columnGap;
		g.drawImage(GameData.bannerImage, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, luck, cx, cy);
		cx += GameData.bannerImage.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.bannerImageB, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, morale, cx, cy);
		cy += GameData.bannerImage.getHeight() + deltaY;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.logoImage, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		g.drawImage(GameData.numberImages[rank], cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.numberImages[0], cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, skills[0], cx, cy);
		cy += GameData.bannerImage.getHeight() + deltaY;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.buttonImage, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, stat8, cx, cy);
		cx += GameData.bannerImage.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.numberImages[1], cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, skills[1], cx, cy);
		cy += GameData.bannerImage.getHeight() + deltaY;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.cursorImage, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, stat9, cx, cy);
		cx += GameData.bannerImage.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.numberImages[2], cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, skills[2], cx, cy);
		cy += GameData.bannerImage.getHeight() + deltaY;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.buttonImageB, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, stat10, cx, cy);
		cx += GameData.bannerImage.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.numberImages[3], cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, skills[3], cx, cy);
		cy += GameData.bannerImage.getHeight() + deltaY;
		cx = x;
		cx += columnGap;
		g.drawImage(GameData.cursorImageB, cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, agility, cx, cy);
		cx += GameData.bannerImage.getWidth() + ( columnGap << 1 );
		g.drawImage(GameData.numberImages[4], cx, cy, 20);
		cx += GameData.bannerImage.getWidth() + columnGap;
		MathUtil.drawNumber(g, GameData.hudBar, skills[4], cx, cy);
		// 左下角立绘
		if (portrait != null) {
			g.drawRegion(portrait, 0, 0, GameCanvas.pairs[unit.typeId][0], GameCanvas.pairs[unit.typeId][1], 0, x, y + screenHeight, 36);
		}
		cy = y + screenHeight - deltaX + GameData.hudFrame.getHeight();
		cx = x + GameCanvas.pairs[unit.typeId][0];
		g.drawImage(GameData.portraitE, cx, cy, 20);
		cx += GameData.portraitE.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, GameData.gold, cx, cy);
		cx = x + GameCanvas.pairs[unit.typeId][0];
		cy = y + screenHeight - deltaX + GameData.hudFrame.getHeight() * 3 + ( GameData.bannerColorsA.length + 2 << 1 );
		MathUtil.drawBar(g, barLength, cx, cy, rowWidth, GameData.bannerColorsD);
		cy = y + screenHeight - deltaX + GameData.hudFrame.getHeight();
		int width = new StringBuffer().append("").append(stat2).toString().length() * GameData.hudFrameIndex;
		cx = x + 5 * columnGap + 3 * GameData.bannerImage.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, stat2, cx - width, cy);
		g.drawImage(GameData.portraitD, cx, cy, 20);
		cx += GameData.portraitD.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, attackBonus, cx, cy);
		cy += GameData.hudFrame.getHeight();
		MathUtil.drawBar(g, barLength, cx - GameData.portraitD.getWidth(), cy, attackWidth, GameData.bannerColorsA);
		cy += GameData.bannerColorsA.length + 2;
		width = new StringBuffer().append("").append(stat4).toString().length() * GameData.hudFrameIndex;
		cx = x + 5 * columnGap + 3 * GameData.bannerImage.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, stat4, cx - width, cy);
		g.drawImage(GameData.portraitD, cx, cy, 20);
		cx += GameData.portraitD.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, defenseBonus, cx, cy);
		cy += GameData.hudFrame.getHeight();
		MathUtil.drawBar(g, barLength, cx - GameData.portraitD.getWidth(), cy, defenseWidth, GameData.bannerColorsB);
		cy += GameData.bannerColorsA.length + 2;
		width = new StringBuffer().append("").append(stat6).toString().length() * GameData.hudFrameIndex;
		cx = x + 5 * columnGap + 3 * GameData.bannerImage.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, stat6, cx - width, cy);
		g.drawImage(GameData.portraitD, cx, cy, 20);
		cx += GameData.portraitD.getWidth();
		MathUtil.drawNumber(g, GameData.hudFrame, magicBonus, cx, cy);
		cy += GameData.hudFrame.getHeight();
		MathUtil.drawBar(g, barLength, cx - GameData.portraitD.getWidth(), cy, magicWidth, GameData.bannerColorsC);
	}
}
