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
	public final void handleKey(final int n, final int n2) {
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
		final String[] array;
		if ((array = MathUtil.readTextLines("/lk_tips.dat")) != null) {
			final String[][] menuLabels = new String[(GameData.menuLabels == null) ? array.length
				: (GameData.menuLabels.length + array.length)][];
			if (GameData.menuLabels != null) {
				System.arraycopy(GameData.menuLabels, 0, menuLabels, 0,
					GameData.menuLabels.length);
			}
			final int n3 = (GameData.menuLabels == null) ? 0
				: GameData.menuLabels.length;
			for (int j = 0; j < array.length; ++j) {
				menuLabels[n3 + j] = MathUtil.wrapText(array[j],
					MathUtil.font, GameCanvas.canvasWidth);
			}
			GameData.menuLabels = menuLabels;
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
		final ResourcePack open = ResourcePack.open("/ic.pak");
		Dialog.frameImage = open.getImage("border.png");
		GameData.hudFrame = open.getImage("num1.png");
		GameData.hudFrameIndex = GameData.hudFrame.getWidth() / 10;
		GameData.hudBar = open.getImage("num2.png");
		GameData.hudBarIndex = GameData.hudBar.getWidth() / 10;
		GameData.portraitA = open.getImage("nm.png");
		GameData.portraitB = open.getImage("nl.png");
		GameData.iconStrip = open.getImage("sign.png");
		GameData.iconStripWidth = GameData.iconStrip.getWidth() / 5;
		GameData.portraitC = open.getImage("st.png");
		GameData.portraitD = open.getImage("slash.png");
		GameData.portraitF = open.getImage("text.png");
		GameData.portraitE = open.getImage("money.png");
		GameData.portraitG = open.getImage("numg.png");
		GameData.portraitH = open.getImage("numr.png");
		GameData.portraitI = open.getImage("o.png");
		GameData.portraitJ = open.getImage("r.png");
		GameData.portraitK = open.getImage("me.png");
		GameData.portraitL = MathUtil.loadImage("/in.png");
		GameData.portraitN = open.getImage("ta.png");
		GameData.bannerImage = open.getImage("atk.png");
		GameData.bannerImageB = open.getImage("def.png");
		GameData.cursorImage = open.getImage("sta.png");
		GameData.cursorImageB = open.getImage("spd.png");
		GameData.buttonImage = open.getImage("str.png");
		GameData.buttonImageB = open.getImage("int.png");
		GameData.logoImage = open.getImage("phase.png");
		GameData.numberImages = new Image[5];
		for (int k = 0; k < GameData.numberImages.length; ++k) {
			GameData.numberImages[k] = open.getImage("ph" + k
				+ ".png");
		}
		GameData.portraitM = open.getImage("pointer.png");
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
		final String[] array2 = {
			String.valueOf(GameData.languageNames[70])
				+ GameData.languageNames[57],
			String.valueOf(GameData.languageNames[70])
				+ GameData.languageNames[58] };
		final Dialog message = Dialog
			.showOptions(array2, (byte) 0, (byte) 4, false);
		message.show();
		final String selected = message.getSelectedLabel();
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
