package app.asset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.game.GameData;
import main.GameCanvas;

public final class MathUtil {

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Measured once from font when the class loads. drawText spaces its lines by this value.
	 */
	public static int lineHeight = font.getHeight();

	private static final Random rng = new Random();

	private MathUtil() {
	}

	public static void closeStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static void closeStream(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	public static void closeQuietly(InputStream in) {
		closeStream(in);
	}

	public static void closeQuietly(OutputStream out) {
		closeStream(out);
	}

	// whole classpath resource, or null when it is absent
	public static byte[] readResource(String path) {
		InputStream in = MathUtil.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[1024];
			int n;
			// Stops at end of stream, when read returns -1.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			closeStream(in);
		}
	}

	public static String readText(String path) {
		byte[] data = readResource(path);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (IOException e) {
			// UnsupportedEncodingException is an IOException. On a platform without UTF-8, the
			// default charset is used instead.
			return new String(data);
		}
	}

	// one entry per line, without the line breaks
	public static String[] readTextLines(String path) {
		String text = readText(path);
		if (text == null) {
			return null;
		}
		Vector lines = new Vector();
		int start = 0;
		// A trailing '\n' adds no empty last line: "a\n" gives {"a"}, while "a\n\nb" gives {"a",
		// "", "b"}. Empty text gives an empty array.
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			// Lets files with CRLF line ends read the same as LF files.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static Image loadPalettedImage(String pngPath, String plPath) {
		byte[] png = readResource(pngPath);
		if (png == null) {
			return null;
		}
		return decodeImage(png, readResource(plPath));
	}

	// palette is a whole PLTE chunk (length, type, RGB data, CRC); it is copied over the PNG's own PLTE chunk
	public static Image decodeImage(byte[] png, byte[] palette) {
		if (palette != null) {
			// Starts after the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type,
			// the data and a 4-byte CRC, hence the step of len + 12. An IHDR chunk of length 13
			// advances 25 bytes.
			int pos = 8;
			while (pos + 8 <= png.length) {
				// Big-endian 32-bit chunk data length.
				int len = ((png[pos] & 0xFF) << 24) | ((png[pos + 1] & 0xFF) << 16) | ((png[pos + 2] & 0xFF) << 8) | (png[pos + 3] & 0xFF);
				if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
					// The copy is cut at the end of the PNG. For the following chunks to stay
					// intact, the replacement must be the same length as the PNG's own PLTE chunk.
					System.arraycopy(palette, 0, png, pos, Math.min(palette.length, png.length - pos));
					break;
				}
				pos += len + 12;
			}
		}
		try {
			return Image.createImage(png, 0, png.length);
		} catch (Exception e) {
			return null;
		}
	}

	// replaces record 1 of the store
	public static void writeRecord(String storeName, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// Record ids start at 1, so the first write creates record 1 and every later write
			// overwrites it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
	}

	// record 1 of the store, or null when the store or record is absent
	public static byte[] readRecord(String storeName) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, false);
			// getRecord throws when the record is absent; the catch below turns that into null.
			return store.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// skips a null image or a source rectangle outside the image instead of throwing
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		// Graphics.drawRegion throws when the source rectangle leaves the image, so such calls are
		// dropped here.
		if (img == null || sx < 0 || sy < 0 || w <= 0 || h <= 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
			return;
		}
		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}

	// digits from a strip of ten glyphs 0-9, left to right from (x, y)
	public static void drawNumber(Graphics g, Image digits, int value, int x, int y) {
		// The sign is dropped, so -42 draws "42".
		String text = String.valueOf(Math.abs(value));
		// Glyph width is a tenth of the strip: on a 100-pixel strip, '7' is cut from x = 70, 10
		// pixels wide.
		int w = digits.getWidth() / 10;
		for (int i = 0; i < text.length(); i++) {
			drawRegion(g, digits, (text.charAt(i) - '0') * w, 0, w, digits.getHeight(), 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawBar(Graphics g, int width, int x, int y, int percent, int[] rowColors) {
		if (rowColors == null) {
			return;
		}
		g.setColor(0x391018);
		// Background is one pixel taller than the rows above and below them, and as wide as the
		// bar.
		g.fillRect(x, y, width, rowColors.length + 2);
		if (percent <= 0) {
			return;
		}
		// Fill stays inside the one-pixel border: width 50 at 60% fills 60 * 48 / 100 = 28 pixels,
		// x + 1 to x + 28. Percentages above 100 are capped.
		int fill = Math.min(percent, 100) * (width - 2) / 100;
		for (int i = 0; i < rowColors.length; i++) {
			g.setColor(rowColors[i]);
			g.drawLine(x + 1, y + 1 + i, x + fill, y + 1 + i);
		}
	}

	public static void drawText(Graphics g, String text, int maxWidth, int x, int y, int color) {
		String[] lines = wrapText(text, font, maxWidth);
		g.setColor(color);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	// breaks per character (Chinese text has no spaces) and at '\n'
	public static String[] wrapText(String text, Font f, int maxWidth) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (i > start && f.substringWidth(text, start, i - start + 1) > maxWidth) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static int[] saveClip(Graphics g) {
		return new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
	}

	public static void restoreClip(Graphics g, int[] clip) {
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	// uniform in [0, n)
	public static int random(int n) {
		// n must be positive.
		return rng.nextInt(n);
	}

	// uniform in [-amplitude, amplitude]
	public static int shakeOffset(int amplitude) {
		// Amplitude 3 gives random(7) - 3, which is -3..3.
		return random(amplitude * 2 + 1) - amplitude;
	}

	public static int unsigned(int b) {
		return b & 0xFF;
	}

	public static short toUnsigned(int b) {
		return (short) (b & 0xFF);
	}

	public static byte toByte(int v) {
		return (byte) v;
	}

	public static int indexOfShort(short[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Bounds are given max first, then min. The max check comes first, so min wins when max < min.
	 */
	public static int addClamped(int value, int delta, int max, int min) {
		value += delta;
		if (value > max) {
			return max;
		}
		return value < min ? min : value;
	}

	// moves cur toward target by step, landing exactly on target
	public static int approach(int cur, int target, int step) {
		// The sign of step is ignored. approach(10, 4, 4) gives 6, then 4, then stays at 4.
		step = Math.abs(step);
		if (cur < target) {
			return Math.min(cur + step, target);
		}
		return Math.max(cur - step, target);
	}

	// path-finding cost between two tile columns (the row is constant per call site)
	public static int distance(int a, int b, int row) {
		return Math.abs(a - b);
	}

	public static boolean rectIntersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	// true when rectangle b ({x, y, w, h}) fully covers rectangle a
	public static boolean isCoveredBy(int[] a, int[] b) {
		return b[0] <= a[0] && b[1] <= a[1] && b[0] + b[2] >= a[0] + a[2] && b[1] + b[3] >= a[1] + a[3];
	}

	// view origin moved by (dx, dy) and kept inside the current map
	public static int[] clampScroll(int viewX, int viewY, int dx, int dy) {
		int maxX = GameData.mapEngine.getWidth() - GameCanvas.canvasWidth;
		int maxY = GameData.mapEngine.getHeight() - GameCanvas.canvasHeight;
		// When the map is smaller than the screen, maxX or maxY is negative and the origin stays
		// at 0.
		return new int[]{Math.max(0, Math.min(viewX + dx, maxX)), Math.max(0, Math.min(viewY + dy, maxY))};
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// "MM-dd HH:mm"
	public static String getTimeString() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the + 1.
		return twoDigits(c.get(Calendar.MONTH) + 1) + "-" + twoDigits(c.get(Calendar.DAY_OF_MONTH)) + " "
				+ twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
	}

	private static String twoDigits(int v) {
		return v < 10 ? "0" + v : String.valueOf(v);
	}
}
