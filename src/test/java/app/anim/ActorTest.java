package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import app.game.GameData;


import main.GameHarness;

import org.junit.BeforeClass;
import org.junit.Test;

/** Animation sets read from the shipped /ani files: playback timing, hit frames, loops, drawing */
public class ActorTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
	}

	/** m_slime anim 1 (attack): frames of 3, 4, 3 ticks, the middle one the hit frame. */
	@Test
	public void playOnceShowsEachFrameForItsTicksFlagsTheHitFrameThenHoldsTheLast() {
		Actor attack = ImageCache.load("m_slime").getAnimation(1);
		attack.reset();
		attack.setLoops(0);
		// Frames of 3, 4 and 3 ticks give 10 ticks; each entry is the frame expected at that tick.
		int[] frames = {0, 0, 0, 1, 1, 1, 1, 2, 2, 2};
		for (int t = 0; t < frames.length; t++) {
			assertEquals("tick " + t, frames[t], attack.getFrame());
			assertEquals("tick " + t, frames[t] == 1, attack.getCurrentFrame().isHitFrame());
			assertFalse("tick " + t, attack.isFinished());
			attack.update();
		}
		// The animation is finished after the tenth update, and further updates hold the last
		// frame.
		assertTrue(attack.isFinished());
		for (int t = 0; t < 20; t++) {
			attack.update();
		}
		assertEquals(2, attack.getFrame());
	}

	/** m_slime anim 0 (idle): two frames of 8 ticks. */
	@Test
	public void loopCountsRepeatAndAnEndlessLoopCountsAsFinishedOncePlayedThrough() {
		Actor idle = ImageCache.load("m_slime").getAnimation(0);
		// A pass is 2 * 8 = 16 ticks. With one loop it plays twice, so it is finished only after
		// update 32.
		idle.setLoops(1);
		updates(idle, 31);
		assertFalse(idle.isFinished());
		updates(idle, 1);
		assertTrue(idle.isFinished());

		idle.reset();
		// An endless loop reports finished after its first 16-tick pass, yet keeps animating:
		// after 24 updates it shows frame 1.
		idle.setLoops(-1);
		updates(idle, 15);
		assertFalse(idle.isFinished());
		updates(idle, 1);
		assertTrue("battle turns wait for every unit's animation to be done, idle ones included", idle.isFinished());
		updates(idle, 8);
		assertEquals("an endless loop keeps playing", 1, idle.getFrame());

		idle.setPaused(true);
		updates(idle, 40);
		assertEquals(1, idle.getFrame());
	}

	@Test
	public void setsLoadByNameAndShareButEachAnimationPlaysOnItsOwn() {
		assertNull(ImageCache.load("no_such_set"));
		assertSame("the hero map set loaded at start is reused", GameData.heroAnimSets[0], ImageCache.load("r0"));
		ImageCache slime = ImageCache.load("m_slime");
		// Only animation indices 0 to 3 exist; other indices return null.
		assertNull(slime.getAnimation(-1));
		assertNull(slime.getAnimation(4));
		Actor a = slime.getAnimation(0);
		Actor b = slime.getAnimation(0);
		// Each call returns a new actor, so playback state is not shared.
		assertNotSame(a, b);
		a.setLoops(-1);
		updates(a, 8);
		assertEquals(1, a.getFrame());
		assertEquals(0, b.getFrame());
	}

	/** r0 anim 4 (stand right): one 16x24 part with its feet at the anchor. */
	@Test
	public void drawsAnchoredAtTheFeetBottomCentreAndMirrorsAroundTheAnchor() {
		Actor stand = ImageCache.load("r0").getAnimation(4);
		int[] plain = drawn(stand);
		stand.setMirrored(true);
		int[] mirrored = drawn(stand);
		boolean any = false;
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 40; x++) {
				// With the anchor at (20, 30), a 16x24 part centred on its feet covers x 12 to 27
				// and y 6 to 29.
				boolean inside = x >= 12 && x < 28 && y >= 6 && y < 30;
				any |= plain[y * 40 + x] != -1;
				assertTrue(x + "," + y, inside || plain[y * 40 + x] == -1);
				// Mirroring around anchor x 20 maps column x to column 39 - x.
				assertEquals(x + "," + y, plain[y * 40 + x], mirrored[y * 40 + 39 - x]);
			}
		}
		assertTrue(any);
	}

	private static void updates(Actor actor, int ticks) {
		for (int i = 0; i < ticks; i++) {
			actor.update();
		}
	}

	// the actor drawn with its anchor at (20, 30) on a 40x40 white image
	private static int[] drawn(Actor actor) {
		// A new mutable MIDP image is white, so untouched pixels read back as -1 (0xFFFFFFFF).
		Image image = Image.createImage(40, 40);
		actor.draw(image.getGraphics(), 20, 30);
		int[] px = new int[40 * 40];
		image.getRGB(px, 0, 40, 0, 0, 40, 40);
		return px;
	}
}
