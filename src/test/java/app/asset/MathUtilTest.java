package app.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameHarness;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MathUtil rules the game rests on: palette swap, save records, tip wrapping, clamped stats, panel covering, safe drawing. */
public class MathUtilTest {

	/**
	 * One start serves the whole class; the tests read the game's font and resources through it.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
	}

	/** Tileset t0 of /m0.pak is indexed; map 170 recolours it with /map/autumn.pl (frame 0 = palette entry 0). */
	@Test
	public void paletteFileRecoloursAnIndexedTileset() {
		byte[] png = ResourcePack.open("/m0.pak").getEntry("t0.png");
		// Each decode gets its own copy, so the palette decode never sees bytes the plain decode
		// may have changed.
		Image plain = MathUtil.decodeImage(png.clone(), null);
		Image autumn = MathUtil.decodeImage(png.clone(), MathUtil.readResource("/map/autumn.pl"));
		assertEquals(0x4A8A3A, pixel(plain, 8, 8));
		assertEquals(0xA08030, pixel(autumn, 8, 8));
		// Recolouring changes pixels only; the decoded size stays the same.
		assertEquals(plain.getWidth(), autumn.getWidth());
	}

	@Test
	public void recordStoreRoundTripReplacesRecordOneAndAnAbsentStoreReadsNull() {
		// A store that was never written reads as null, not as an empty array.
		assertNull(MathUtil.readRecord("p5_absent"));
		MathUtil.writeRecord("p5_store", new byte[] {1, 2, 3});
		// The second write replaces record one rather than adding a record, so only {4, 5} comes
		// back.
		MathUtil.writeRecord("p5_store", new byte[] {4, 5});
		assertArrayEquals(new byte[] {4, 5}, MathUtil.readRecord("p5_store"));
	}

	@Test
	public void wrapsChineseTextPerCharacterWithinTheWidthAndAtLineBreaks() {
		String text = "年轻人,村外妖狼横行,你愿意帮忙吗?";
		// This is one pixel wider than five characters, so the question has to wrap.
		int max = MathUtil.font.stringWidth("年轻人村外") + 1;
		String[] lines = MathUtil.wrapText(text, MathUtil.font, max);
		assertTrue(lines.length > 1);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], MathUtil.font.stringWidth(lines[i]) <= max);
			if (i < lines.length - 1) {
				// Every line but the last is full: adding the next line's first character would
				// exceed max. Breaks may therefore fall between any two characters, commas
				// included.
				assertTrue("line " + i + " is filled", MathUtil.font.stringWidth(lines[i] + lines[i + 1].charAt(0)) > max);
			}
			joined.append(lines[i]);
		}
		// Wrapping drops or adds no character.
		assertEquals(text, joined.toString());
		// A newline forces a break even within the width, and neither line keeps it.
		assertArrayEquals(new String[] {"村长", "你好"}, MathUtil.wrapText("村长\n你好", MathUtil.font, 200));
	}

	@Test
	public void addClampedStaysWithinMinAndMax() {
		// The arguments are value, change, max, min; 90 + 20 stops at 100 and 10 - 20 stops at 0.
		assertEquals(100, MathUtil.addClamped(90, 20, 100, 0));
		assertEquals(0, MathUtil.addClamped(10, -20, 100, 0));
		assertEquals(70, MathUtil.addClamped(50, 20, 100, 0));
	}

	/** A panel is skipped only when a panel above covers it fully: a small dialog leaves the map under it drawn. */
	@Test
	public void overlapsMeansFullyCovered() {
		// Rectangles are {x, y, width, height}; the first argument is the lower panel.
		int[] map = {0, 0, 240, 320};
		int[] dialog = {20, 200, 200, 100};
		assertFalse(MathUtil.isCoveredBy(map, dialog));
		assertTrue(MathUtil.isCoveredBy(dialog, map));
		// Moved 20 down, the upper rectangle leaves the dialog's top 20 rows showing.
		assertFalse(MathUtil.isCoveredBy(dialog, new int[] {20, 220, 200, 100}));
	}

	/** BattleScreen2 passes a negative source x for a status icon; a bad rectangle or no image draws nothing. */
	@Test
	public void drawRegionSkipsABadRectangleWithoutThrowing() {
		Image src = Image.createImage(10, 10);
		Graphics s = src.getGraphics();
		s.setColor(0xFF0000);
		s.fillRect(0, 0, 10, 10);
		Image target = Image.createImage(20, 20);
		Graphics g = target.getGraphics();
		// None of these may throw: a negative source x, a region past the 10x10 source (8 + 5 =
		// 13), zero width, and no image.
		MathUtil.drawRegion(g, src, -5, 0, 5, 5, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		MathUtil.drawRegion(g, src, 8, 8, 5, 5, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		MathUtil.drawRegion(g, src, 0, 0, 0, 5, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		MathUtil.drawRegion(g, null, 0, 0, 5, 5, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		// A new mutable image is white, so white here means nothing was drawn.
		assertEquals(0xFFFFFF, pixel(target, 2, 2));
		// Source 5,5 to 9,9 fits, so its red lands at 0..4 of the target.
		MathUtil.drawRegion(g, src, 5, 5, 5, 5, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		assertEquals(0xFF0000, pixel(target, 2, 2));
	}

	private static int pixel(Image image, int x, int y) {
		int[] px = new int[1];
		image.getRGB(px, 0, 1, x, y, 1, 1);
		// The mask drops alpha so colours compare as 0xRRGGBB.
		return px[0] & 0xFFFFFF;
	}
}
