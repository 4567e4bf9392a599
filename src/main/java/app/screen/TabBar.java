/*
 * Horizontal tab strip with six tabs cut from one text image, a pointer over the selected tab and
 * a layered frame with corner pieces. Keys 4 and 6 cycle the selection with wraparound. Key 5 or
 * the left soft key commits it, and the right soft key starts closing. The widget's height comes
 * from the background image loaded out of /c.pak.
 */
package app.screen;

import app.asset.MathUtil;
import app.asset.ResourcePack;
import app.game.GameData;
import app.widget.Dialog;
import app.widget.Widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabBar extends Widget {

	/**
	 * draw cuts tabText into equal slices by this index, so the order here must match the strip
	 * image.
	 */
	private static final String[] tabLabels = new String[] {GameData.texts[7], GameData.texts[8], GameData.texts[0], GameData.texts[9], "任务", GameData.texts[11]};

	private int selected;
	private Image background;
	private Image tabText;
	private Image pointer;
	private Image badge;

	public TabBar(int x, int y, int w, int h) {
		super(0, 0, w, 0);
		selected = 0;
		background = null;
		tabText = null;
		pointer = null;
		badge = null;
		final ResourcePack pak = ResourcePack.open("/c.pak");
		background = pak.getImage("mmbg.png");
		tabText = pak.getImage("mmtext.png");
		pointer = pak.getImage("mmp.png");
		badge = pak.getImage("mm2.png");
		// Widget height comes from the background image rather than the h argument.
		height = ( naturalHeight = background.getHeight() );
		baseHeight = paddingTop + paddingBottom;
	}

	public final void draw(final Graphics g, final int x, final int y) {
		g.drawImage(background, x, y, 20);
		// Tabs sit at (i + 1) / (n + 1) of the width; with 6 tabs and width 210, tab 0 is at 30
		// and tab 5 at 180. Anchor 3 centres both ways.
		g.drawImage(pointer, x + (selected + 1) * width / (tabLabels.length + 1), y + height / 2, 3);
		for (int i = 0; i < tabLabels.length; ++i) {
			// Slice width is integer-divided, so a 180-pixel strip gives 30-pixel slices.
			MathUtil.drawRegion(g, tabText, tabText.getWidth() / tabLabels.length * i, 0, tabText.getWidth() / tabLabels.length, tabText.getHeight(), 0, x + (i + 1) * width / (tabLabels.length + 1), y + height / 2, 3);
		}

		// 绘制边框
		g.setColor(0x000000); g.drawRect(x, y, width-1, height-1);
		g.setColor(0x845921); g.drawRect(x+1, y+1, width-3, height-3);
		g.setColor(0xD0B464); g.drawRect(x+2, y+2, width-5, height-5);
		g.setColor(0x523010); g.drawRect(x+3, y+3, width-7, height-7);
		// 角落装饰
		MathUtil.drawRegion(g, Dialog.frameImage, 0, 0, Dialog.frameImage.getWidth(), Dialog.frameImage.getHeight(), 0, x, y, 20);
		// The same corner image is placed at each corner with its own transform code and anchors
		// 20, 24, 36 and 40 (top-left, top-right, bottom-left, bottom-right).
		MathUtil.drawRegion(g, Dialog.frameImage, 0, 0, Dialog.frameImage.getWidth(), Dialog.frameImage.getHeight(), 2, x + width, y, 24);
		MathUtil.drawRegion(g, Dialog.frameImage, 0, 0, Dialog.frameImage.getWidth(), Dialog.frameImage.getHeight(), 6, x, y + height - 1, 36);
		MathUtil.drawRegion(g, Dialog.frameImage, 0, 0, Dialog.frameImage.getWidth(), Dialog.frameImage.getHeight(), 3, x + width, y + height - 1, 40);
		// 徽章
		g.drawImage(badge, x + width / 2, y, 17);
		// 内侧竖线
		g.setColor(0xB59A52); g.drawLine(x+4, y+4, x+4, y+height-7); g.drawLine(x+width-4, y+4, x+width-4, y+height-7);
		g.setColor(0x845921); g.drawLine(x+5, y+4, x+5, y+height-7); g.drawLine(x+width-5, y+4, x+width-5, y+height-7);
		g.setColor(0x000000); g.drawLine(x+6, y+4, x+6, y+height-7); g.drawLine(x+width-6, y+4, x+width-6, y+height-7);
	}

	public final void handlePointer(int x, int y) {
	}

	public final String getSelectedLabel() {
		return tabLabels[selected];
	}

	protected final void onUpdate() {
	}

	public final void handleKey ( final int key, final int heldKey ) {
		// Keys are ignored unless the widget state is 2.
		if ( state != 2 ) {
			return;
		}
		switch ( key ) {
		case Canvas.KEY_NUM4:
			// Adding the length before the modulo keeps the index non-negative, so key 4 from tab
			// 0 wraps to tab 5.
			selected = ( selected - 1 + tabLabels.length ) % tabLabels.length;
			break;
		case Canvas.KEY_NUM6:
			selected = ( selected + 1 ) % tabLabels.length;
			break;
		case Canvas.KEY_NUM5:
			super.commit();
			break;
		case -6: // 左软键
			super.commit();
			break;
		// The right soft key has no break, and none is needed as it is the last case.
		case -7: // 右软键
			startClosing();
		}
	}

	public final void startClosing() {
		super.startClosing();
		// Set after the base call, so contentHeight ends at padding only.
		contentHeight = paddingTop + paddingBottom;
	}
}
