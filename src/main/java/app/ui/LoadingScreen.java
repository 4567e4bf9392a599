/*
 * One-time loader whose whole job runs inside a single handleKey call. It loads text tables, magic
 * data, tips, the item index, skills, monsters, shared images and hero animation sets. After each
 * stage it raises the progress value and forces a repaint, so paint shows a message and the
 * loading bar while locked is set. It then asks a two-option question built from text entries 70,
 * 57 and 58, records the answer in options[0], schedules the main menu and loads settings.
 */
package app.ui;

import app.anim.ImageCache;
import app.widget.Command2;
import app.widget.CommandListener2;
import app.widget.Dialog;
import app.asset.MathUtil;
import app.asset.ResourcePack;
import app.game.GameData;
import app.game.SaveSlot;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameCanvas;

public final class LoadingScreen extends BaseScreen implements CommandListener2 {
	public LoadingScreen() {
		super((byte) 5);
	}

	@Override
	public final void paint(final Graphics g) {
		clearScreen(g);
		// While locked, paint shows only a fixed message and the loading bar in place of the panel
		// stack.
		if (locked) {
			MathUtil
				.drawText(g,
					"\u4e86\u89e3\u4f60\u7684\u8f69\u8f95\u5251\u6210\u5c31,\u627e\u653b\u7565,\u5bf9\u8f69\u8f95\u5251\u8bc4\u5206,\u8bc4\u8bba.\u8bf7\u8fdb\u5165\u4e3b\u83dc\u5355\"\u793e\u533a\".",
					GameCanvas.canvasWidth, 0, 0, 16777215);
			BaseScreen.drawLoadingBar(g, progress);
			return;
		}
		super.paintStack(g);
	}

	@Override
	public final void load() {
	}

	@Override
	public final void handleKey(final int key, final int heldKey) {
		// locked stays set until every asset is in place, so repaints during loading show only
		// progress.
		locked = true;
		GameData.texts = MathUtil
			.readTextLines("/t.dat");
		GameData.loadMagicData();
		setProgress(30);
		// An immediate repaint after each stage lets the bar update between blocking loads.
		GameCanvas.instance.repaintNow();
		final String[] lines;
		if ((lines = MathUtil.readTextLines("/tips.dat")) != null) {
			GameData.tips = new String[lines.length][];
			for (int i = 0; i < lines.length; ++i) {
				GameData.tips[i] = MathUtil
					.wrapText(lines[i], MathUtil.font,
						GameCanvas.canvasWidth);
			}
		}
		final String[] moreLines;
		// Extra tips are appended after the first set; if the first file was missing, the array
		// holds only these. For example, 10 base tips and 4 extra give 14 entries, with the extra
		// ones at 10 to 13.
		if ((moreLines = MathUtil.readTextLines("/lk_tips.dat")) != null) {
			final String[][] tips = new String[(GameData.tips == null) ? moreLines.length
				: (GameData.tips.length + moreLines.length)][];
			if (GameData.tips != null) {
				System.arraycopy(GameData.tips, 0, tips, 0,
					GameData.tips.length);
			}
			final int first = (GameData.tips == null) ? 0
				: GameData.tips.length;
			for (int j = 0; j < moreLines.length; ++j) {
				tips[first + j] = MathUtil.wrapText(moreLines[j],
					MathUtil.font, GameCanvas.canvasWidth);
			}
			GameData.tips = tips;
		}
		setProgress(40);
		GameCanvas.instance.repaintNow();
		GameData.loadItemIndex();
		setProgress(60);
		GameCanvas.instance.repaintNow();
		GameData.loadSkills();
		setProgress(75);
		GameCanvas.instance.repaintNow();
		GameData.loadMonsterData();
		setProgress(80);
		GameCanvas.instance.repaintNow();
		final ResourcePack pack = ResourcePack.open("/ic.pak");
		Dialog.frameImage = pack.getImage("border.png");
		GameData.whiteDigits = pack.getImage("num1.png");
		// The digit strips hold ten equal-width glyphs, so one glyph is a tenth of the image
		// width; the icon strip holds five.
		GameData.whiteDigitWidth = GameData.whiteDigits.getWidth() / 10;
		GameData.yellowDigits = pack.getImage("num2.png");
		GameData.yellowDigitWidth = GameData.yellowDigits.getWidth() / 10;
		GameData.nameLabel = pack.getImage("nm.png");
		GameData.portraitB = pack.getImage("nl.png");
		GameData.iconStrip = pack.getImage("sign.png");
		GameData.iconStripWidth = GameData.iconStrip.getWidth() / 5;
		GameData.portraitC = pack.getImage("st.png");
		GameData.slashImage = pack.getImage("slash.png");
		GameData.hpMpSpLabels = pack.getImage("text.png");
		GameData.moneyIcon = pack.getImage("money.png");
		GameData.greenDigits = pack.getImage("numg.png");
		GameData.redDigits = pack.getImage("numr.png");
		GameData.softKeyOk = pack.getImage("o.png");
		GameData.softKeyBack = pack.getImage("r.png");
		GameData.softKeyMenu = pack.getImage("me.png");
		// This image is loaded as a separate resource rather than from the pack.
		GameData.softKeyIn = MathUtil.loadImage("/in.png");
		GameData.arrowImage = pack.getImage("ta.png");
		GameData.atkLabel = pack.getImage("atk.png");
		GameData.defLabel = pack.getImage("def.png");
		GameData.staLabel = pack.getImage("sta.png");
		GameData.spdLabel = pack.getImage("spd.png");
		GameData.strLabel = pack.getImage("str.png");
		GameData.intLabel = pack.getImage("int.png");
		GameData.elementLabel = pack.getImage("phase.png");
		GameData.elementIcons = new Image[5];
		for (int k = 0; k < GameData.elementIcons.length; ++k) {
			GameData.elementIcons[k] = pack.getImage("ph" + k
				+ ".png");
		}
		GameData.pointerImage = pack.getImage("pointer.png");
		setProgress(90);
		GameCanvas.instance.repaintNow();
		GameData.heroAnimSets = new ImageCache[4];
		GameData.heroAnimSets[0] = ImageCache
			.create("r0");
		GameData.heroAnimSets[1] = ImageCache
			.create("r1");
		GameData.heroAnimSets[2] = ImageCache
			.create("r2");
		setProgress(95);
		GameCanvas.instance.repaintNow();
		// The save-slot height depends on the line height and both digit image heights, so it must
		// come after those images are loaded.
		SaveSlot.drawHeight = 58 + MathUtil.lineHeight + GameData.whiteDigits.getHeight() + GameData.yellowDigits.getHeight();
		
		setProgress(100);
		GameCanvas.instance.repaintNow();
		locked = false;
		final String[] musicOptions = {
			String.valueOf(GameData.texts[70])
				+ GameData.texts[57],
			String.valueOf(GameData.texts[70])
				+ GameData.texts[58] };
		final Dialog dialog = Dialog
			.showOptions(musicOptions, (byte) 0, (byte) 4, false);
		dialog.show();
		final String selected = dialog.getSelectedLabel();
		// Only the option built from entries 70 and 57 sets options[0] true; the other sets it
		// false; a null label leaves it unchanged.
		if (selected != null) {
			if (selected.equals(String
				.valueOf(GameData.texts[70])
				+ GameData.texts[57])) {
				GameData.options[0] = true;
			} else {
				GameData.options[0] = false;
			}
		}
		// The next scene is set before settings are loaded.
		super.setNextScene(new MainMenuScreen());
		GameData.loadSettings();
	}

	@Override
	public final void onShow(final Command2 panel) {
	}

	@Override
	public final void onHide(final Command2 panel) {
		BaseScreen.removePanel(panel);
	}
} //  LoadingScreen
