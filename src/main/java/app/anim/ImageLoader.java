package app.anim;

import javax.microedition.lcdui.Image;

import app.asset.MathUtil;
import app.game.GameData;

/** One named image (/img/NAME.png), shared by every animation set that cuts frames from it. */
public final class ImageLoader {

	public final String name;

	public final Image image;

	private ImageLoader(String name, Image image) {
		this.name = name;
		this.image = image;
	}

	// the already loaded image of that name, else a freshly loaded one (its image is null when the file is absent)
	static ImageLoader get(String name) {
		// An image already known to GameData is reused, so one image is shared by all sets that
		// cut frames from it.
		ImageLoader loader = GameData.findImageLoader(name);
		if (loader == null) {
			loader = new ImageLoader(name, MathUtil.loadImage("/img/" + name + ".png"));
		}
		return loader;
	}

	public static Image load(String name) {
		// Null when /img/NAME.png is missing or fails to decode.
		return get(name).image;
	}
}
