package app.anim;

import javax.microedition.lcdui.Graphics;

/** One playing animation: current frame, ticks shown, loops, mirror and pause state. */
public final class Actor {

	/**
	 * Frame lists come from an ImageCache and are shared by every Actor made from the same
	 * animation, so they must not be changed here.
	 */
	private final Target[] frames;

	private int frame;

	private int ticks;

	// -1 = forever, 0 = once, n = n + 1 times
	private int loops;

	private int loopsLeft;

	private boolean mirrored;

	private boolean paused;

	private boolean finished;

	Actor(Target[] frames) {
		this.frames = frames;
	}

	// draws the current frame anchored at its bottom-centre (x, y)
	public void draw(Graphics g, int x, int y) {
		Target current = getCurrentFrame();
		if (current != null) {
			current.draw(g, x, y, mirrored);
		}
	}

	public void reset() {
		frame = 0;
		ticks = 0;
		// Restores the remaining count from loops, so a replay runs the same number of times as
		// the first play.
		loopsLeft = loops;
		paused = false;
		finished = false;
	}

	public void setLoops(int n) {
		loops = n;
		// Also resets the remaining count. Calling this mid-play restarts the loop budget without
		// moving the frame.
		loopsLeft = n;
	}

	public int getLoopCount() {
		return loops;
	}

	public void setMirrored(boolean mirrored) {
		this.mirrored = mirrored;
	}

	public boolean isMirrored() {
		return mirrored;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	// one game tick
	public void update() {
		// Because of short-circuit evaluation, ticks only counts up when the actor is running and
		// has frames. With a duration of 3, the first two ticks return here and the third advances
		// the frame.
		if (paused || (finished && loopsLeft == 0) || frames.length == 0 || ++ticks < frames[frame].duration) {
			return;
		}
		ticks = 0;
		if (frame + 1 < frames.length) {
			frame++;
		} else if (loopsLeft == 0) {
			// Once loopsLeft is 0, the actor stays on its last frame and the early return above
			// stops further updates.
			finished = true;
		} else {
			// an endless loop counts as finished once it has played through
			if (loopsLeft > 0) {
				loopsLeft--;
			} else {
				finished = true;
			}
			frame = 0;
		}
	}

	public boolean isFinished() {
		// An actor with no frames counts as finished at once, so code waiting on it does not hang.
		return finished || frames.length == 0;
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int index) {
		if (index >= 0 && index < frames.length) {
			frame = index;
			ticks = 0;
		}
	}

	public int getFrameCount() {
		return frames.length;
	}

	public Target getCurrentFrame() {
		return frames.length == 0 ? null : frames[frame];
	}
}
