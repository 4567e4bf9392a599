package app.anim;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.asset.MathUtil;
import app.game.GameData;

/** An animation set: the file /ani/NAME.ani with its images and its animations (frame lists) by index. */
public final class ImageCache {

	public String assetName;

	private ImageLoader[] images;

	private Target[][] animations;

	private ImageCache() {
	}

	// reads the set from its file; null when the file is absent or unreadable
	public static ImageCache create(String name) {
		InputStream is = ImageCache.class.getResourceAsStream("/ani/" + name + ".ani");
		if (is == null) {
			return null;
		}
		DataInputStream in = new DataInputStream(is);
		try {
			ImageCache set = new ImageCache();
			set.assetName = name;
			// File layout: an unsigned byte image count, then that many UTF image names. Next
			// comes an unsigned byte animation count; each animation is an unsigned byte frame
			// count followed by frames that Target reads. Each count is at most 255.
			set.images = new ImageLoader[in.readUnsignedByte()];
			for (int i = 0; i < set.images.length; i++) {
				set.images[i] = ImageLoader.get(in.readUTF());
			}
			set.animations = new Target[in.readUnsignedByte()][];
			for (int i = 0; i < set.animations.length; i++) {
				Target[] frames = new Target[in.readUnsignedByte()];
				for (int j = 0; j < frames.length; j++) {
					frames[j] = new Target(in, set.images);
				}
				set.animations[i] = frames;
			}
			return set;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on both the success and the failure path, after the return value has been
			// computed.
			MathUtil.closeStream(in);
		}
	}

	// the set already in use under that name, else a freshly read one
	public static ImageCache load(String name) {
		// A set already known to GameData is reused, so its images and frames are not read twice.
		ImageCache set = GameData.findAnimSet(name);
		return set != null ? set : create(name);
	}

	// a new player for animation index, or null when there is no such animation
	public Actor getAnimation(int index) {
		// Each call returns a new Actor over the same frame array, so several players of one
		// animation keep separate frame and loop state.
		if (index < 0 || index >= animations.length) {
			return null;
		}
		return new Actor(animations[index]);
	}

	public ImageLoader findLoader(String imageName) {
		for (int i = 0; i < images.length; i++) {
			// Linear search by exact name. This is the first match, or null when no image has that
			// name.
			if (images[i].name.equals(imageName)) {
				return images[i];
			}
		}
		return null;
	}
}
