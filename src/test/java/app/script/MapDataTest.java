package app.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.anim.Actor;
import app.anim.ImageCache;
import app.asset.MathUtil;
import app.asset.ResourcePack;
import app.game.GameData;
import app.game.Monster;
import app.game.Monster2;
import app.menu.ItemInfo;
import app.menu.MenuScreen;
import app.menu.TileMap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import main.GameHarness;

import org.junit.Test;

/** The shipped maps as the game reads them, and every resource their scripts and objects name. */
public class MapDataTest {

	@Test
	public void everyMapReadsToItsLastByteAndNamesOnlyShippedResources() throws Exception {
		GameHarness.start();
		// The private readers and the tileset field are reached by reflection, so the file is read
		// exactly as the game reads it.
		Method readMap = TileMap.class.getDeclaredMethod("readMap", DataInputStream.class);
		Method readObjects = TileMap.class.getDeclaredMethod("readObjects", DataInputStream.class);
		Field tilesets = TileMap.class.getDeclaredField("tilesets");
		readMap.setAccessible(true);
		readObjects.setAccessible(true);
		tilesets.setAccessible(true);
		int maps = 0;
		// Only .m2 files are maps; the name without the extension is the map id, so 169.m2 is map
		// 169.
		for (String file : new File("src/main/resources/map").list()) {
			if (!file.endsWith(".m2")) {
				continue;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(MathUtil.readResource("/map/" + file)));
			// The header string and byte are skipped.
			in.readUTF();
			in.readByte();
			// available() is taken before readInt() consumes its 4 bytes, so the 8 covers this int
			// and the next one. With 1000 bytes left and a value of 300, map data starts when 692
			// bytes remain.
			int mapStart = in.available() - 8 - in.readInt();
			in.readInt();
			int[] lengths = new int[in.readUnsignedByte()];
			// Each table entry is one byte, skipped here, followed by the byte length of one
			// script.
			for (int i = 0; i < lengths.length; i++) {
				in.readByte();
				lengths[i] = in.readInt();
			}
			for (int i = 0; i < lengths.length; i++) {
				int before = in.available();
				check(BattleStep.parse(in, null));
				// Every script must consume exactly its recorded length; otherwise the scripts
				// after it would be misread.
				assertEquals(file, lengths[i], before - in.available());
			}
			assertEquals(file, mapStart, in.available());
			MenuScreen screen = new MenuScreen(Integer.parseInt(file.substring(0, file.length() - 3)));
			for (ItemInfo tileset : (ItemInfo[]) tilesets.get(screen)) {
				assertNotNull(file + " " + tileset.name, tileset.image);
			}
			// Map and object data follow the scripts and must end the file with no byte left.
			readMap.invoke(screen, in);
			// readObjects is static, hence the null receiver.
			Monster[] objects = (Monster[]) readObjects.invoke(null, in);
			assertEquals(file, 0, in.available());
			for (Monster m : objects) {
				draws(m.imageName, m.animIndex);
				// Type 2 objects start a battle, so their music, backgrounds and enemies are
				// checked too.
				if (m.type == 2) {
					battle(m.getMusicId(), m.getTopImageId(), m.getBottomImageId(), m.enemyId1, m.enemyId2, m.enemyId3);
				}
			}
			maps++;
		}
		assertTrue(maps >= 2);
		music(3);
		music(8);
	}

	private static void check(BattleStep s) throws Exception {
		switch (s.type) {
		case 1:
			draws("head_r" + s.argA, s.argC);
			break;
		case 9:
			// -1 names no map and is the only value allowed to have no file.
			assertTrue("map " + s.valueI, s.valueI == -1 || MathUtil.readResource("/map/" + s.valueI + ".m2") != null);
			break;
		case 14:
			if (s.text != null) {
				draws(s.text, 0);
			}
			break;
		case 31:
			battle(s.musicId, s.topImageId, s.bottomImageId, s.enemyId1, s.enemyId2, s.enemyId3);
			break;
		case 34:
			if (s.argA >= 0) {
				music(s.argA);
			}
			break;
		case 38:
			assertTrue("chest " + s.valueG, s.valueG == -1 || GameData.getItem(s.valueG) != null);
			break;
		case 39:
			draws(s.text, s.argA);
			break;
		case 40:
			for (int i = 0; i < s.tradeItems.length; i++) {
				assertNotNull("shop item " + s.tradeItems[i], GameData.getItem(s.tradeItems[i]));
			}
			break;
		case 65:
			draws("m_face", s.argB);
			break;
		}
		// Children are checked recursively; null children means a leaf.
		for (int i = 0; s.children != null && i < s.children.length; i++) {
			check(s.children[i]);
		}
	}

	private static void battle(int musicId, int top, int bottom, int... enemies) throws Exception {
		if (musicId >= 0) {
			music(musicId);
		}
		ResourcePack pack = ResourcePack.open("/b.pak");
		assertNotNull(top + "_t.png", pack.getImage(top + "_t.png"));
		assertNotNull(bottom + "_b.png", pack.getImage(bottom + "_b.png"));
		for (int i = 0; i < enemies.length; i++) {
			// An enemy id of 0 is an empty slot.
			if (enemies[i] != 0) {
				Monster2 m = GameData.loadMonster((short) enemies[i]);
				assertNotNull("monster " + enemies[i], m);
				// All four animations of each enemy must draw.
				for (int anim = 0; anim < 4; anim++) {
					draws(m.imageName, anim);
				}
			}
		}
	}

	private static void music(int id) throws Exception {
		InputStream in = MapDataTest.class.getResourceAsStream("/midi/" + id + ".mid");
		assertNotNull("midi " + id, in);
		// Parsing the sequence makes the test fail on an unreadable MIDI file.
		MidiSystem.getSequence(in);
	}

	/** The set's animation paints its first frame from a shipped image (anchor with room for tall portraits above and balloons below). */
	private static void draws(String set, int animation) {
		ImageCache cache = ImageCache.create(set);
		assertNotNull(set, cache);
		Actor actor = cache.getAnimation(animation);
		assertNotNull(set + " #" + animation, actor);
		Image image = Image.createImage(100, 100);
		Graphics g = image.getGraphics();
		// On a magenta background, any pixel of another colour proves the actor painted; the mask
		// ignores alpha.
		g.setColor(0xFF00FF);
		g.fillRect(0, 0, 100, 100);
		actor.draw(g, 50, 70);
		int[] rgb = new int[100 * 100];
		image.getRGB(rgb, 0, 100, 0, 0, 100, 100);
		boolean painted = false;
		for (int i = 0; i < rgb.length && !painted; i++) {
			painted = (rgb[i] & 0xFFFFFF) != 0xFF00FF;
		}
		assertTrue(set + " #" + animation + " draws nothing", painted);
	}
}
