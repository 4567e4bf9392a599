package app.asset;

import javax.microedition.lcdui.Graphics;

public final class ImageDrawer {

	private ImageDrawer() {
	}

	// text in the given colour with a one-pixel white outline, so it reads on any background
	public static void drawText(Graphics g, int color, String text, int x, int y, int anchor) {
		g.setColor(0xFFFFFF);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
