package app.game;

import app.asset.MathUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A floating number or icon over a battle unit, drawn from its top-left corner. */
public final class DamageText extends Sprite {
	private Image image;
	private boolean number = false;
	private int value = 0;
	private int srcX = 0;
	private int srcY = 0;
	private int srcW = 0;
	private int srcH = 0;

	private DamageText(Image image, int x, int y) {
		super((byte) 9);
		this.image = image;
		this.pixelX = x;
		this.pixelY = y;
	}

	public static DamageText fromImage(Image img, int x, int y) {
		return fromImage(img, x, y, 0, 0, img.getWidth(), img.getHeight());
	}

	// a region of an image, such as one icon of a strip
	public static DamageText fromImage(Image img, int x, int y, int srcX, int srcY, int w, int h) {
		DamageText text = new DamageText(img, x, y);
		text.srcX = srcX;
		text.srcY = srcY;
		text.srcW = w;
		text.srcH = h;
		return text;
	}

	// a number drawn with a strip of ten digit glyphs
	public static DamageText fromNumber(int value, int x, int y, Image digits) {
		DamageText text = new DamageText(digits, x, y);
		text.number = true;
		text.value = value;
		return text;
	}

	public final void draw(Graphics g, int x, int y) {
		if (this.number) {
			MathUtil.drawNumber(g, this.image, this.value, x, y);
		} else {
			MathUtil.drawRegion(g, this.image, this.srcX, this.srcY, this.srcW, this.srcH, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
