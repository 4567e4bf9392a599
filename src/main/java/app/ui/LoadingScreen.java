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
		locked = true;
		GameData.languageNames = MathUtil
			.readTextLines("/t.dat");
		GameData.loadMagicData();
		setProgress(30);
		GameCanvas.instance.repaintNow();
		final String[] lines;
		if ((lines = MathUtil.readTextLines("/tips.dat")) != null) {
			GameData.menuLabels = new String[lines.length][];
			for (int i = 0; i < lines.length; ++i) {
				GameData.menuLabels[i] = MathUtil
					.wrapText(lines[i], MathUtil.font,
						GameCanvas.canvasWidth);
			}
		}
		final String[] moreLines;
		if ((moreLines = MathUtil.readTextLines("/lk_tips.dat")) != null) {
			final String[][] tips = new String[(GameData.menuLabels == null) ? moreLines.length
				: (GameData.menuLabels.length + moreLines.length)][];
			if (GameData.menuLabels != null) {
				System.arraycopy(GameData.menuLabels, 0, tips, 0,
					GameData.menuLabels.length);
			}
			final int first = (GameData.menuLabels == null) ? 0
				: GameData.menuLabels.length;
			for (int j = 0; j < moreLines.length; ++j) {
				tips[first + j] = MathUtil.wrapText(moreLines[j],
					MathUtil.font, GameCanvas.canvasWidth);
			}
			GameData.menuLabels = tips;
		}
		setProgress(40);
		GameCanvas.instance.repaintNow();
		GameData.loadItemIndex();
		setProgress(60);
		GameCanvas.instance.repaintNow();
		GameData.loadWeapons();
		setProgress(75);
		GameCanvas.instance.repaintNow();
		GameData.loadMonsterData();
		setProgress(80);
		GameCanvas.instance.repaintNow();
		final ResourcePack pack = ResourcePack.open("/ic.pak");
		Dialog.frameImage = pack.getImage("border.png");
		GameData.hudFrame = pack.getImage("num1.png");
		GameData.hudFrameIndex = GameData.hudFrame.getWidth() / 10;
		GameData.hudBar = pack.getImage("num2.png");
		GameData.hudBarIndex = GameData.hudBar.getWidth() / 10;
		GameData.portraitA = pack.getImage("nm.png");
		GameData.portraitB = pack.getImage("nl.png");
		GameData.iconStrip = pack.getImage("sign.png");
		GameData.iconStripWidth = GameData.iconStrip.getWidth() / 5;
		GameData.portraitC = pack.getImage("st.png");
		GameData.portraitD = pack.getImage("slash.png");
		GameData.portraitF = pack.getImage("text.png");
		GameData.portraitE = pack.getImage("money.png");
		GameData.portraitG = pack.getImage("numg.png");
		GameData.portraitH = pack.getImage("numr.png");
		GameData.portraitI = pack.getImage("o.png");
		GameData.portraitJ = pack.getImage("r.png");
		GameData.portraitK = pack.getImage("me.png");
		GameData.portraitL = MathUtil.loadImage("/in.png");
		GameData.portraitN = pack.getImage("ta.png");
		GameData.bannerImage = pack.getImage("atk.png");
		GameData.bannerImageB = pack.getImage("def.png");
		GameData.cursorImage = pack.getImage("sta.png");
		GameData.cursorImageB = pack.getImage("spd.png");
		GameData.buttonImage = pack.getImage("str.png");
		GameData.buttonImageB = pack.getImage("int.png");
		GameData.logoImage = pack.getImage("phase.png");
		GameData.numberImages = new Image[5];
		for (int k = 0; k < GameData.numberImages.length; ++k) {
			GameData.numberImages[k] = pack.getImage("ph" + k
				+ ".png");
		}
		GameData.portraitM = pack.getImage("pointer.png");
		setProgress(90);
		GameCanvas.instance.repaintNow();
		GameData.itemList = new ImageCache[4];
		GameData.itemList[0] = ImageCache
			.create("r0");
		GameData.itemList[1] = ImageCache
			.create("r1");
		GameData.itemList[2] = ImageCache
			.create("r2");
		setProgress(95);
		GameCanvas.instance.repaintNow();
		SaveSlot.version = 58 + MathUtil.lineHeight + GameData.hudFrame.getHeight() + GameData.hudBar.getHeight();
		
		setProgress(100);
		GameCanvas.instance.repaintNow();
		locked = false;
		final String[] musicOptions = {
			String.valueOf(GameData.languageNames[70])
				+ GameData.languageNames[57],
			String.valueOf(GameData.languageNames[70])
				+ GameData.languageNames[58] };
		final Dialog dialog = Dialog
			.showOptions(musicOptions, (byte) 0, (byte) 4, false);
		dialog.show();
		final String selected = dialog.getSelectedLabel();
		if (selected != null) {
			if (selected.equals(String
				.valueOf(GameData.languageNames[70])
				+ GameData.languageNames[57])) {
				GameData.midiEnabled[0] = true;
			} else {
				GameData.midiEnabled[0] = false;
			}
		}
		super.setParent(new MainMenuScreen());
		GameData.loadSettings();
	}

	@Override
	public final void onShow(final Command2 command2) {
	}

	@Override
	public final void onHide(final Command2 command2) {
		BaseScreen.removePanel(command2);
	}
} //  LoadingScreen
