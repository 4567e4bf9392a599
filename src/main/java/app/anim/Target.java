package app.anim;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.asset.MathUtil;

/** One animation frame: image regions placed around the anchor, a duration in ticks and a hit flag. */
public final class Target {

	// transform that adds a horizontal mirror to Sprite.TRANS_* value i
	private static final int[] MIRRORED = {2, 3, 0, 1, 5, 4, 7, 6};

	final int duration;

	private final boolean hit;

	private final ImageLoader[] images;

	// per part: image, sx, sy, w, h, transform, dx, dy
	private final short[] parts;

	Target(DataInputStream in, ImageLoader[] images) throws IOException {
		this.images = images;
		duration = Math.max(1, in.readUnsignedByte());
		hit = in.readUnsignedByte() == 1;
		parts = new short[in.readUnsignedByte() * 8];
		for (int i = 0; i < parts.length; i += 8) {
			parts[i] = (short) in.readUnsignedByte();
			for (int j = 1; j < 5; j++) {
				parts[i + j] = in.readShort();
			}
			parts[i + 5] = (short) in.readUnsignedByte();
			parts[i + 6] = in.readShort();
			parts[i + 7] = in.readShort();
		}
	}

	public boolean isHitFrame() {
		return hit;
	}

	void draw(Graphics g, int x, int y, boolean mirrored) {
		for (int i = 0; i < parts.length; i += 8) {
			int transform = parts[i + 5];
			int dx = parts[i + 6];
			if (mirrored) {
				dx = -dx - (transform < 4 ? parts[i + 3] : parts[i + 4]);
				transform = MIRRORED[transform];
			}
			MathUtil.drawRegion(g, images[parts[i]].image, parts[i + 1], parts[i + 2], parts[i + 3], parts[i + 4],
					transform, x + dx, y + parts[i + 7], Graphics.TOP | Graphics.LEFT);
		}
	}
}
