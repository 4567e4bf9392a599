/*
 * Runs one turn-based battle: load swaps out the map objects and builds a five-slot party and up
 * to three opponents, and reset tears the battle down and restores the map. On every key tick,
 * handleKey advances all animations and runs the head BattleStep of each unit's own queue, so
 * different units' queues play side by side while steps within one queue run in order. nextPhase
 * then drives the phase machine: 3 fills action gauges, 4 starts the ready unit's turn, 0 waits on
 * the player's menu, 1 plays out the queued steps and 2 handles rewards or defeat. onShow and the
 * static helpers are how the menu and its forms commit an action, and pendingPhase carries the
 * resulting jump to phase 1 into the next tick.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCanvas;
import main.MainMIDlet;
import app.game.DamageText;
import app.game.GameData;
import app.game.Monster;
import app.game.Monster2;
import app.game.Sprite;
import app.game.Unit;
import app.anim.Actor;
import app.anim.ImageCache;
import app.anim.Target;
import app.slot.Slot;
import app.asset.MathUtil;
import app.asset.ResourcePack;
import app.asset.ImageDrawer;
import app.script.BattleStep;
import app.screen.BuyAction;
import app.screen.ShopMenu;
import app.screen.TipScreen;
import app.widget.Command2;
import app.widget.Dialog;
import app.widget.EquipForm;
import app.widget.ListDialog;
import app.widget.CommandListener2;
import app.widget.Popup;
import effect.BaseEffect;
import effect.Attack;
import effect.SkillEffect;
import sns.AppSettings;

public final class BattleScreen2 extends BaseScreen implements CommandListener2 {
	/**
	 * Screen positions (x, y) of the five party slots. Slots 0 to 2 hold the active heroes and get
	 * the status panels at the bottom. Slots 3 and 4 are filled only by useSummonItem, and several
	 * AI branches treat units in those two slots as fighting for the party.
	 */
	private static final short[][] partySlots = new short[][] {
			{ (short) 209, (short) 138 }, { (short) 181, (short) 170 },
			{ (short) 209, (short) 200 }, { (short) 141, (short) 140 },
			{ (short) 141, (short) 190 } };
	/**
	 * Screen positions (x, y) for opponent slots 0 to 2, on the left side facing the party.
	 * initOpponents indexes this table by slot number, so a null middle slot leaves its position
	 * unused instead of shifting the others.
	 */
	private static final short[][] opponentSlots = new short[][] {
			{ (short) 54, (short) 138 }, { (short) 81, (short) 185 },
			{ (short) 41, (short) 215 } };
	private Image topImage = null;
	private Image bottomImage = null;
	private Image backgroundImage = null;
	private Image statusBorderImage = null;
	private Image missImage = null;
	private Image angryImage = null;
	/**
	 * These images are static so code outside the instance can draw with them. load assigns them
	 * and reset sets them back to null, so they are only valid while a battle is loaded.
	 */
	public static Image statusImage = null;
	public static Image[] actionIcons = null;
	public static Image upArrowImage = null;
	public static Image downArrowImage = null;
	/**
	 * Result dialogs built when phase 2 starts. Phase 2 shows and removes one per tick, and only
	 * moves to the next scene once this is empty.
	 */
	private Vector dialogQueue = new Vector();
	/**
	 * Five slots: copies of GameData.activeHeroes in 0 to 2 and summons in 3 and 4. Null slots are
	 * skipped everywhere, but paint reads slots 0 to 4 by index, so the array must stay length 5.
	 */
	public Unit[] partyUnits = null;
	public Monster2[] opponentUnits = null;
	/**
	 * Head of the linked list of sprites that paint walks; built by linkDrawList, and units are
	 * re-inserted by handleKey when certain steps run.
	 */
	private Sprite drawList = null;
	private Sprite effectSprite = null;
	/**
	 * Average opponent level from initOpponents; the escape roll compares the acting unit's level
	 * against it.
	 */
	private int averageLevel = 0;
	private int[] heroPosition = null;
	private int heroAnimIndex = -1;
	private int heroFrame = -1;
	private int heroLoopCount = -1;
	/**
	 * One row per map object: loop count, frame, and 1 if its frame was mirrored. load fills it
	 * before the map is released, and reset writes it back.
	 */
	private int[][] savedObjectStates = null;
	private BattleStep stageInfo = null;
	/**
	 * Maps each unit (party, opponent or summon) to its own Vector of pending BattleSteps.
	 * enqueueStep casts the lookup without a null check, so a unit must be registered here before
	 * any step is queued for it.
	 */
	private Hashtable pendingByUnit = null;
	private Dialog actionMenu = null;
	private Unit selectedUnit = null;
	private Unit targetUnit = null;
	private SkillEffect selectedSkill = null;
	/**
	 * Which kind of action is resolving, read by phase 1 for hit reactions: 0 basic attack, 1
	 * skill, 2 special skill, 3 item, 4 capture, as assigned in this class.
	 */
	private byte actionMode = 0;
	/**
	 * targetSide and targetScope are copied from the chosen effect. Scope 0 makes the code visit
	 * every unit on the side, scope 1 uses targetUnit alone.
	 */
	private byte targetSide = 1;
	private byte targetScope = 1;
	private boolean targetOpponents = true;
	/**
	 * Phase to switch to on the next tick while a panel is open; handleKey reads it and resets it
	 * to 5, which nextPhase and handleKey treat as "stay in the current phase".
	 */
	private byte pendingPhase = 3;
	private int savedMusicId = -1;
	private Monster mission = null;
	private static String[] actionLabels = new String[] { "激活", "返回" };
	/**
	 * Set when an attack is queued and read in phase 1 so a missed basic attack plays no hit
	 * reaction on the target; cleared when phase 1 exits.
	 */
	private boolean missed = false;
	/**
	 * Current phase of the battle machine. The constructor overrides the -1 default with 3 so the
	 * battle opens by filling gauges.
	 */
	private byte phase = -1;
	/**
	 * Scan positions persist across ticks so phase 3 resumes after the unit that last became
	 * ready, giving each later slot its turn before earlier ones are checked again.
	 */
	private int partyScanIndex = 0;
	private int opponentScanIndex = 0;

	/**
	 * A screen is built for exactly one source. Every branch that picks images, enemies, music or
	 * escape rules checks stageInfo first and otherwise assumes mission is set.
	 */
	public static BattleScreen2 createForStage(BattleStep stage) {
		BattleScreen2 screen;
		(screen = new BattleScreen2()).stageInfo = stage;
		return screen;
	}

	public static BattleScreen2 createForMission(Monster mission) {
		BattleScreen2 screen;
		(screen = new BattleScreen2()).mission = mission;
		return screen;
	}

	/**
	 * Passes 4 to BaseScreen, whose meaning is not visible here, and starts the phase machine at
	 * 3.
	 */
	private BattleScreen2() {
		super((byte) 4);
		this.phase = 3;
	}

	/**
	 * Must run before the first paint or tick. It locks the screen so paint only shows the loading
	 * bar, then saves map state, loads assets, builds both sides and the draw list, and unlocks.
	 */
	public final void load() {
		this.locked = true;
		GameData.clearCachedAnimSets();
		Monster[] monsters;
		// The map objects are saved before releaseMapData and resetObjects, because reset can only
		// restore them from this copy.
		if ((monsters = GameData.mapEngine.getObjects()) != null) {
			this.savedObjectStates = new int[monsters.length][3];
			for (int i = 0; i < this.savedObjectStates.length; i++) {
				this.savedObjectStates[i][0] = monsters[i].getLoopCount();
				this.savedObjectStates[i][1] = monsters[i].getFrame();
				this.savedObjectStates[i][2] = monsters[i].frame != null && monsters[i].frame.isMirrored() ? 1
						: 0;
			}
		}
		GameData.releaseMapData();
		GameData.mapEngine.resetObjects();
		System.gc();
		MathUtil.sleep(100L);
		super.setProgress(10);
		GameCanvas.instance.repaintNow();
		long startTime = System.currentTimeMillis();
		this.pendingByUnit = new Hashtable();
		// Backdrop images are named by id with _t and _b suffixes. Example: a stage with
		// topImageId 3 asks the pack for "3_t.png".
		ResourcePack pack = ResourcePack.open("/b.pak");
		if (this.stageInfo != null) {
			this.topImage = pack.getImage(new StringBuffer()
					.append(this.stageInfo.topImageId).append("_t.png").toString());
			this.bottomImage = pack.getImage(new StringBuffer()
					.append(this.stageInfo.bottomImageId).append("_b.png").toString());
		} else {
			this.topImage = pack.getImage(new StringBuffer()
					.append(this.mission.getTopImageId()).append("_t.png")
					.toString());
			this.bottomImage = pack.getImage(new StringBuffer()
					.append(this.mission.getBottomImageId()).append("_b.png")
					.toString());
		}
		// If either backdrop is missing, both are replaced with the id-0 pair so top and bottom
		// always come from the same set.
		if (this.topImage == null || this.bottomImage == null) {
			this.bottomImage = pack.getImage("0_b.png");
			this.topImage = pack.getImage("0_t.png");
		}
		this.backgroundImage = pack.getImage("bg.png");
		statusImage = pack.getImage("status.png");
		(actionIcons = new Image[3])[0] = pack.getImage("a.png");
		actionIcons[1] = pack.getImage("d.png");
		actionIcons[2] = pack.getImage("s.png");
		upArrowImage = pack.getImage("up.png");
		downArrowImage = pack.getImage("down.png");
		this.missImage = pack.getImage("miss.png");
		this.statusBorderImage = pack.getImage("statusBorder.png");
		this.angryImage = pack.getImage("angry.png");
		super.setProgress(20);
		GameCanvas.instance.repaintNow();
		// The lead hero's map position, animation, frame and loop count are kept so reset can put
		// every hero back exactly as it was on the map.
		this.heroPosition = new int[2];
		this.heroPosition[0] = GameData.activeHeroes[0].pixelX;
		this.heroPosition[1] = GameData.activeHeroes[0].pixelY;
		this.heroAnimIndex = GameData.activeHeroes[0].animIndex;
		this.heroFrame = GameData.activeHeroes[0].getFrame();
		this.heroLoopCount = GameData.activeHeroes[0].getLoopCount();
		// Order matters: both init methods register units in pendingByUnit, which must exist
		// first, and linkDrawList needs both arrays filled.
		this.initParty();
		this.initOpponents();
		this.linkDrawList();
		// The map's music id is saved so reset can resume it. A stage only changes music when its
		// musicId is 0 or more.
		this.savedMusicId = GameData.currentMusicId;
		if (this.stageInfo != null && this.stageInfo.musicId >= 0) {
			GameData.playMusic(this.stageInfo.musicId, -1);
		} else if (this.mission != null) {
			GameData.playMusic(this.mission.getMusicId(), -1);
		}
		super.setProgress(100);
		GameCanvas.instance.repaintNow();
		this.locked = false;
		// Keeps the loading screen up for at least 1500 ms in total. Example: if loading took 400
		// ms it sleeps 1100 ms; if it took 1600 ms it sleeps a flat 100 ms.
		long wait;
		MathUtil.sleep((wait = 1500L - (System.currentTimeMillis() - startTime)) <= 0L ? 100L
				: wait);
	}

	/**
	 * Tears the battle down and returns to the map. It revives fallen heroes to 1 HP, restores
	 * hero and map-object animation state, releases monsters, then tells the mission or stage that
	 * the battle finished.
	 */
	public final void reset() {
		super.reset();
		this.locked = true;
		GameData.clearCachedAnimSets();
		super.setProgress(0);
		super.reset();
		this.bottomImage = null;
		this.topImage = null;
		this.backgroundImage = null;
		statusImage = null;
		actionIcons = null;
		upArrowImage = null;
		downArrowImage = null;
		this.angryImage = null;
		this.missImage = null;
		this.statusBorderImage = null;
		this.pendingByUnit.clear();
		this.pendingByUnit = null;
		this.actionMenu = null;
		// The loop runs over activeHeroes.length, relying on initParty having copied each active
		// hero into the same slot index of partyUnits.
		for (int i = 0; i < GameData.activeHeroes.length; i++) {
			// A hero that died in battle leaves with stat 2 set to 1, so it never returns to the
			// map at zero.
			if (this.partyUnits[i].isDead()) {
				this.partyUnits[i].setStat((byte) 2, 1);
			}
			this.partyUnits[i].clearBattleState();
			this.partyUnits[i].setStatus((short) 0);
			this.partyUnits[i].animSet = ImageCache
					.load(this.partyUnits[i].imageName);
			this.partyUnits[i].setAnimation(this.heroAnimIndex, this.heroLoopCount);
			this.partyUnits[i].setFrame(this.heroFrame);
			GameData.activeHeroes[i].pixelX = this.heroPosition[0];
			GameData.activeHeroes[i].pixelY = this.heroPosition[1];
		}
		// Centers on the lead hero after all heroes were moved back to the saved map position.
		GameData.mapEngine.centerOn(GameData.activeHeroes[0]);
		// The prev and next links are cleared so the party units, which are the game's hero
		// objects, do not keep this battle's draw list reachable.
		if (this.partyUnits != null) {
			for (int i = 0; i < this.partyUnits.length; i++) {
				Sprite sprite;
				if ((sprite = this.partyUnits[i]) != null) {
					sprite.prev = null;
					sprite.next = null;
				}
			}
		}
		this.partyUnits = null;
		// Monsters are released one by one before the array is dropped; empty opponent slots are
		// skipped.
		for (int i = 0; i < this.opponentUnits.length; i++) {
			if (this.opponentUnits[i] != null) {
				this.opponentUnits[i].release();
			}
		}
		this.opponentUnits = null;
		super.setProgress(30);
		GameCanvas.instance.repaintNow();
		long startTime = System.currentTimeMillis();
		// Map objects are reactivated first; saved states are applied only if the object count
		// still equals the count saved in load, otherwise they keep their reset state.
		GameData.mapEngine.activateObjects();
		Monster[] monsters;
		if (GameData.mapEngine != null
				&& (monsters = GameData.mapEngine.getObjects()) != null
				&& this.savedObjectStates != null
				&& monsters.length == this.savedObjectStates.length) {
			for (int i = 0; i < monsters.length; i++) {
				monsters[i].setAnimation(monsters[i].animIndex, this.savedObjectStates[i][0]);
				monsters[i].setFrame(this.savedObjectStates[i][1]);
				if (this.savedObjectStates[i][2] == 1
						&& monsters[i].frame != null) {
					monsters[i].frame.setMirrored(true);
				}
			}
		}
		super.setProgress(60);
		GameCanvas.instance.repaintNow();
		super.setProgress(100);
		GameCanvas.instance.repaintNow();
		// Marks the mission finished, not busy and cleared before calling onBattleEnd, so that
		// callback sees the final flags.
		if (this.mission != null) {
			this.mission.finished = true;
			this.mission.busy = false;
			this.mission.cleared = true;
			this.mission.onBattleEnd();
		}
		if (this.stageInfo != null) {
			this.stageInfo.finish();
		}
		GameData.playMusic(this.savedMusicId, -1);
		long wait;
		MathUtil.sleep((wait = 1500L - (System.currentTimeMillis() - startTime)) <= 0L ? 100L
				: wait);
		this.locked = false;
	}

	/**
	 * Loads up to three monsters by id; an id of 0 leaves that slot empty. Each loaded monster
	 * gets its step queue, frames, idle animation, slot position and a fresh turn.
	 */
	private void initOpponents() {
		this.opponentUnits = new Monster2[3];
		if (this.stageInfo != null) {
			this.opponentUnits[0] = this.stageInfo.enemyId1 == 0 ? null
					: GameData.loadMonster(this.stageInfo.enemyId1);
			this.opponentUnits[1] = this.stageInfo.enemyId2 == 0 ? null
					: GameData.loadMonster(this.stageInfo.enemyId2);
			this.opponentUnits[2] = this.stageInfo.enemyId3 == 0 ? null
					: GameData.loadMonster(this.stageInfo.enemyId3);
		} else {
			this.opponentUnits[0] = this.mission.enemyId1 == 0 ? null
					: GameData.loadMonster(this.mission.enemyId1);
			this.opponentUnits[1] = this.mission.enemyId2 == 0 ? null
					: GameData.loadMonster(this.mission.enemyId2);
			this.opponentUnits[2] = this.mission.enemyId3 == 0 ? null
					: GameData.loadMonster(this.mission.enemyId3);
		}
		// The average over loaded monsters of stat 0 is what the escape roll uses. Example: levels
		// 10 and 14 in slots 0 and 2 give 24 / 2 = 12.
		int count = 0;
		int total = 0;
		for (int i = 0; i < this.opponentUnits.length; i++) {
			if (this.opponentUnits[i] != null) {
				total += this.opponentUnits[i].getStat(0);
				count++;
				// The queue must be registered before any step is queued for this monster.
				this.pendingByUnit.put(this.opponentUnits[i], new Vector());
				this.opponentUnits[i].loadFrames();
				this.opponentUnits[i].setAnimation(0, -1);
				this.opponentUnits[i].pixelX = opponentSlots[i][0];
				this.opponentUnits[i].pixelY = opponentSlots[i][1];
				this.opponentUnits[i].resetTurn();
			}
		}
		// Integer division truncates, so 10, 11 and 11 give 32 / 3 = 10.
		this.averageLevel = total / count;
	}

	/**
	 * Draws, in order: the two backdrop halves, three hero status panels, summon slots 3 and 4,
	 * every sprite in the draw list, status icons (except in phase 1), the acting unit's name, and
	 * finally the open panels.
	 */
	public final void paint(Graphics g) {
		clearScreen(g);
		// While load or reset is running, the fields below may be null, so only the loading bar is
		// drawn.
		if (this.locked) {
			drawLoadingBar(g, this.progress);
			return;
		}
		if (this.topImage != null) {
			g.drawImage(this.topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (this.bottomImage != null) {
			g.drawImage(this.bottomImage, 0, this.topImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		}
		int panelWidth;
		int panelHeight;
		// Without the panel image, each panel becomes a square a third of the canvas wide, filled
		// with a fixed colour.
		if (this.backgroundImage != null) {
			panelWidth = this.backgroundImage.getWidth();
			panelHeight = this.backgroundImage.getHeight();
		} else {
			panelWidth = GameCanvas.canvasWidth / 3;
			panelHeight = GameCanvas.canvasWidth / 3;
		}
		// Three panels side by side along the bottom edge, one for each of party slots 0 to 2.
		for (int i = 0; i < 3; i++) {
			int x = i * panelWidth;
			int y = GameCanvas.canvasHeight - panelHeight;
			Unit unit = this.partyUnits[i];
			if (this.backgroundImage != null) {
				g.drawImage(this.backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(15454341);
				g.fillRect(x, y, GameCanvas.canvasWidth / 3,
						GameCanvas.canvasWidth / 3);
			}
			if (unit != null) {
				int barX = x + 5;
				int barY = y + 4;
				// The action gauge is a 35 by 6 bar. Its filled length is the gauge percent scaled
				// to 35 columns; example: 50 percent gives 50 * 35 / 100 = 17 columns.
				int gauge = unit.getActionGaugePercent();
				g.setColor(0);
				g.fillRect(barX, barY, 35, 6);
				// With fill 0 the gradient block is skipped, so an empty gauge stays a plain black
				// bar.
				int fill = gauge * 35 / 100;
				int endColor = 16775680;
				int startColor = 16729601;
				if (fill != 0) {
					// per-column colour steps of the gauge gradient
					int dR;
					if ((dR = 0 / fill) == 0) {
						dR = -1;
					}

					int dG;
					if ((dG = 180 / fill) == 0) {
						dG = 1;
					}

					int dB;
					if ((dB = -1 / fill) == 0) {
						dB = -1;
					}

					// Each column is drawn with the current colour; the next colour is rebuilt
					// from fixed channel bases plus j times each step, clamped to 0..255, until it
					// equals endColor.
					int color = startColor;
					for (int j = 0; j < fill; j++) {
						g.setColor(color);
						g.drawLine(barX + j, barY, barX + j, barY + 6 - 1);
						if (color != endColor) {
							int r;
							if ((r = 255 + j * dR) > 255) {
								r = 255;
							} else if (r < 0) {
								r = 0;
							}

							int gr;
							if ((gr = 70 + j * dG) > 255) {
								gr = 255;
							} else if (gr < 0) {
								gr = 0;
							}

							int bl;
							if ((bl = 1 + j * dB) > 255) {
								bl = 255;
							} else if (bl < 0) {
								bl = 0;
							}

							color = r << 16 | gr << 8 | bl;
						}
					}
				}

				// The rage bar sits 9 pixels below the gauge, at the same 35 width.
				barY += 9;
				drawColorBar(g, 35, barX, barY, unit.getRagePercent(), GameData.rageBarColors);
				// The label strip is drawn at x + 6; the numbers go at x + 29 and their bars start
				// 10 pixels to the right. Each number is followed by its bar, and the bar's height
				// is the length of its colour array.
				g.drawImage(GameData.hpMpSpLabels, x + 6, y + 23, Graphics.TOP | Graphics.LEFT);
				int statsX = x + 29;
				int statsY = y + 23;
				MathUtil.drawNumber(g, GameData.whiteDigits, unit.getStat(2), statsX, statsY);
				statsY += GameData.whiteDigits.getHeight();
				drawColorBar(g, 35, statsX + 10, statsY, unit.getHpPercent(), GameData.hpBarColors);
				statsY += 2 + GameData.hpBarColors.length;
				MathUtil.drawNumber(g, GameData.whiteDigits, unit.getStat(4), statsX, statsY);
				statsY += GameData.whiteDigits.getHeight();
				drawColorBar(g, 35, statsX + 10, statsY, unit.getMpPercent(), GameData.mpBarColors);
				statsY += 2 + GameData.mpBarColors.length;
				MathUtil.drawNumber(g, GameData.whiteDigits, unit.getStat(6), statsX, statsY);
				drawColorBar(g, 35, statsX + 10, statsY + GameData.whiteDigits.getHeight(), unit.getSpPercent(),
						GameData.expBarColors);
				// The element icon goes near the panel's right edge, 12 pixels left of x + 80.
				unit.drawElementIcon(g, x + 80 - 12, y + 21 + 5, (short) 20);
			}
		}

		// Summon slots 3 and 4 are drawn directly here, whether or not they are also in the draw
		// list.
		for (int i = 3; i < 5; i++) {
			if (this.partyUnits[i] != null) {
				this.partyUnits[i].draw(g,
						this.partyUnits[i].pixelX,
						this.partyUnits[i].pixelY);
			}
		}

		// Sprites are drawn in draw-list order, so later entries cover earlier ones.
		for (Sprite sprite = this.drawList; sprite != null; sprite = sprite.next) {
			sprite.draw(g, sprite.pixelX, sprite.pixelY);
		}

		// Status icons are hidden in phase 1 while actions resolve. Opponent icons sit centred
		// above the head; party icons sit left of the sprite at three quarters of its height.
		if (this.phase != 1) {
			for (int i = 0; i < this.opponentUnits.length; i++) {
				if (this.opponentUnits[i] != null
						&& !this.opponentUnits[i].isDead()
						&& this.opponentUnits[i].frame != null) {
					this.drawUnitStatus(g, this.opponentUnits[i],
							this.opponentUnits[i].pixelX
									+ this.opponentUnits[i].width / 2,
							this.opponentUnits[i].pixelY
									- this.opponentUnits[i].height,
							false);
				}
			}

			for (int i = 0; i < this.partyUnits.length; i++) {
				if (this.partyUnits[i] != null
						&& !this.partyUnits[i].isDead()
						&& this.partyUnits[i].frame != null) {
					this.drawUnitStatus(g, this.partyUnits[i],
							this.partyUnits[i].pixelX
									- this.partyUnits[i].width / 2
									- this.statusBorderImage.getWidth()
									/ 2,
							this.partyUnits[i].pixelY
									- this.partyUnits[i].height * 3
									/ 4, true);
				}
			}
		}

		if (this.selectedUnit != null) {
			ImageDrawer.drawText(g, 0, this.selectedUnit.name,
					GameCanvas.canvasWidth, 0, Graphics.TOP | Graphics.RIGHT);
		}

		// Panels are drawn last so menus and dialogs cover the battlefield.
		paintStack(g);
	}

	/**
	 * Draws a 35-wide bar with a 1-pixel border, one row per colour. The fill spans 33 pixels.
	 * Example: 50 percent gives 50 * 33 / 100 = 16 pixels in each row.
	 */
	private static void drawColorBar(Graphics g, int width, int x,
			int y, int percent, int[] colors) {
		if (colors == null) {
			return;
		}

		g.setColor(3739672);
		g.fillRect(x, y, 35, colors.length + 2);

		// Zero or negative percent draws only the background, and values above 100 are clamped so
		// the fill never passes the border.
		if (percent <= 0) {
			return;
		}

		if (percent > 100) {
			percent = 100;
		}

		int fill = percent * 33 / 100;

		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.drawLine(x + 1, y + 1 + i, x + fill,
					y + 1 + i);
		}
	}

	/**
	 * Called for panel events from the action menu and any other Command2 that uses this listener.
	 * It dispatches on the menu's selected label. Branches that commit an action set pendingPhase
	 * and close the menu; branches that open a sub-form hide the menu and show it again if the
	 * form returns without acting.
	 */
	public final void onShow(Command2 command) {
		if (command == this.actionMenu) {
			String label = this.actionMenu.getSelectedLabel();
			// The hero with id 2 can only defend or start activation until GameData reports it
			// activated. Any other choice shows a timed notice and then offers the activation
			// option list.
			Unit lockedHero = GameData.findHero((short) 2);
			if (!GameData.isHeroActivated()
					&& lockedHero != null
					&& this.selectedUnit == lockedHero
					&& !label.equals(GameData.texts[60])
					&& !label.equals("激活")) {
				Dialog notice;
				(notice = Dialog.showMessage("玉儿未被激活,目前只能防御!", 3000L)).show();
				Dialog menu;
				if ((menu = Dialog.showOptions(actionLabels, (byte) 0,
						(byte) 1, true)).show() == 1
						&& menu.getSelectedLabel().equals("激活")) {
					this.activateHero();
				}
			} else if (label.equals("激活")) {
				this.activateHero();
			} else if (label.equals("商店")) {
				int x = (GameCanvas.canvasWidth - GameCanvas.width) / 2;
				int y = (GameCanvas.canvasHeight - GameCanvas.height) / 2;
				ListDialog shop = new ListDialog(x, y,
						GameCanvas.width, GameCanvas.height);
				shop.addPage(new BuyAction(ShopMenu.productIds));
				shop.show();
			} else if (label.equals(GameData.texts[16])) {
				this.actionMenu.visible = false;
				this.targetScope = 1;
				this.targetSide = 1;
				ChoiceForm form;
				if ((form = new ChoiceForm(this, this.opponentUnits,
						this.targetSide, this.targetScope, false)).show() != 1) {
					this.actionMenu.visible = true;
					return;
				}
				Unit target = form.getSelectedItem();
				this.targetSide = 1;
				this.targetScope = 1;
				// A basic attack is queued against the chosen target, and pendingPhase 1 makes the
				// next tick start resolving it.
				this.actionMode = 0;
				this.targetUnit = target;
				this.queueAttack(this.selectedUnit, this.targetUnit);
				this.pendingPhase = 1;
				this.actionMenu.close();
			} else if (label.equals(GameData.texts[17])) {
				if (this.selectedUnit.isSealed()) {
					Dialog.showMessage(GameData.texts[61], 3000L).show();
					return;
				}
				if (this.selectedUnit.getRagePercent() != 100) {
					Dialog.showMessage(GameData.texts[62], 2000L).show();
					return;
				}
				this.actionMenu.visible = false;
				EquipForm form = new EquipForm(GameCanvas.canvasWidth
						/ 10, GameCanvas.canvasHeight / 8,
						(GameCanvas.canvasWidth << 2) / 5,
						GameCanvas.canvasHeight * 3 / 4);
				form.addPage(new SkillMenu(this, this.selectedUnit));
				// Result 2 from the form reshows the menu; any other result means the page handled
				// the action itself, so the menu is closed.
				if (form.show() != 2) {
					this.actionMenu.close();
					return;
				}
				this.actionMenu.visible = true;
			} else if (label.equals(GameData.texts[18])) {
				if (!this.canEscape()) {
					Dialog.showMessage(GameData.texts[64], 3000L).show();
					return;
				}
				Unit unit = this.selectedUnit;
				boolean escaped;
				if (unit != null) {
					int level;
					int chance;
					// Worked numbers: level 30 against average 20 gives 100 - 2500 / 60 = 59;
					// equal levels give 100 - 50 = 50; level 10 against 20 gives 2500 / 60 = 41.
					if ((level = unit.getStat(0)) >= this.averageLevel) {
						chance = 100 - 2500 / (level - this.averageLevel + 50);
					} else {
						chance = 2500 / (50 - level + this.averageLevel);
					}
					// Success sends the battle to phase 2; failure still uses up the turn by going
					// to phase 1.
					escaped = MathUtil.random(100) < chance;
				} else {
					escaped = false;
				}
				Popup popup;
				if (escaped) {
					popup = Dialog.showMessage(GameData.texts[27], 3000L);
					this.pendingPhase = 2;
				} else {
					popup = Dialog.showMessage(GameData.texts[63], 3000L);
					this.pendingPhase = 1;
				}
				popup.show();
				this.actionMenu.close();
			} else if (label.equals(GameData.texts[7])) {
				if (this.selectedUnit.isSealed()) {
					Dialog.showMessage(GameData.texts[71], 3000L).show();
					return;
				}
				this.actionMenu.visible = false;
				EquipForm form = new EquipForm(GameCanvas.canvasWidth
						/ 10, GameCanvas.canvasHeight / 8,
						(GameCanvas.canvasWidth << 2) / 5,
						GameCanvas.canvasHeight * 3 / 4);
				form.addPage(new ArtifactMenu(this, this.selectedUnit,
						false));
				if (form.show() != 2) {
					this.actionMenu.close();
					return;
				}
				this.actionMenu.visible = true;
			} else if (label.equals(GameData.texts[60])) {
				this.selectedUnit.setAnimation(9, 0);
				this.pendingPhase = 1;
				this.selectedUnit.defending = true;
				this.actionMenu.close();
			} else if (label.equals(GameData.texts[8])) {
				this.actionMenu.visible = false;
				EquipForm form = new EquipForm(GameCanvas.canvasWidth / 10,
						GameCanvas.canvasHeight / 8,
						(GameCanvas.canvasWidth << 2) / 5,
						GameCanvas.canvasHeight * 3 / 4);
				form.addPage(new EquipMenu(this, (byte) 1));
				form.addPage(new EquipMenu(this, (byte) 2));
				form.addPage(new EquipMenu(this, (byte) 5));
				if (form.show() == 2) {
					this.actionMenu.visible = true;
					return;
				}
				this.actionMenu.close();
			} else if (label.equals(GameData.getText(77))) {
				this.actionMenu.visible = false;
				ChoiceForm form;
				if ((form = new ChoiceForm(this, this.opponentUnits,
						(byte) 1, (byte) 1, false)).show() == 1) {
					Unit target = form.getSelectedItem();
					this.targetSide = 1;
					this.targetScope = 1;
					this.actionMode = 4;
					boolean captured = false;
					if (this.canEscape()) {
						Unit catcher = this.selectedUnit;
						boolean success;
						if (catcher != null && target != null) {
							int levelGap = catcher.getStat(0) - target.getStat(0);
							int hpPercent = target.getHpPercent();
							// Requires the catcher's level to be at least the target's and the
							// target's HP below 50 percent. Example: gap 4 and HP 20 percent give
							// (50 + 0) * 30 * 2 / 100 = 30, which must be at least random(100).
							// The gap term adds nothing until the gap reaches 50.
							success = levelGap >= 0 && hpPercent < 50
									? ((50 + levelGap * 2 / 100) * (50 - hpPercent) << 1) / 100 >= MathUtil
											.random(100)
									: false;
						} else {
							success = false;
						}
						if (success) {
							captured = true;
							// A successful capture calls countItem with the negated typeId before
							// any animation plays.
							GameData.countItem(-target.typeId, 1);
						}
					}

					Unit catcher = this.selectedUnit;
					if (catcher != null && target != null) {
						int top = target.pixelY - target.height / 2;
						// All capture animation goes on the catcher's queue, so its throw plays
						// before the target moves.
						this.enqueueStep(catcher, BattleStep.animate(catcher, 17, 1,
								8, null, catcher.mirrored));
						this.enqueueStep(catcher, buildIdleStep(catcher));
						// On success, the target's animation and its move onto the catcher run in
						// parallel, then a text line shows and the target's stat 2 is changed to 0
						// with mode 1. A miss floats the miss image above the target instead.
						if (captured) {
							BattleStep[][] steps;
							(steps = new BattleStep[2][1])[0][0] = BattleStep
									.animate(target, 3, 0, -1, null, target.mirrored);
							steps[1][0] = BattleStep
									.moveTo(catcher.pixelX, catcher.pixelY, target, 2, 1);
							this.enqueueStep(catcher, BattleStep.parallel(steps));
							this.enqueueStep(catcher, BattleStep.showText(new StringBuffer()
									.append(GameData.getText(77))
									.append(GameData.getText(78)).toString(), (byte) 0));
							this.enqueueStep(catcher, BattleStep
									.changeStat(target, (byte) 2, (short) 0, (byte) 1));
						} else {
							int x = target.pixelX - this.missImage.getWidth() / 2;
							DamageText miss;
							addWidget(miss = DamageText.fromImage(this.missImage, x, top));
							this.enqueueStep(catcher, BattleStep.moveTo(x,
									top - target.height / 2, miss, 2, 1));
							this.enqueueStep(catcher, BattleStep.showText(new StringBuffer()
									.append(GameData.getText(77))
									.append(GameData.getText(79)).toString(), (byte) 0));
						}
					}
					this.pendingPhase = 1;
					this.actionMenu.close();
					return;
				}
				this.actionMenu.visible = true;
			} else {
				// Only the label from getText(25) is handled after this point; any other unknown
				// label leaves the menu as it is.
				if (!label.equals(GameData.getText(25))) {
					return;
				}
				this.actionMenu.visible = false;
				EquipForm form = new EquipForm(GameCanvas.canvasWidth / 10,
						GameCanvas.canvasHeight / 8,
						(GameCanvas.canvasWidth << 2) / 5,
						GameCanvas.canvasHeight * 3 / 4);
				form.addPage(new ArtifactMenu(this, this.selectedUnit,
						true));
				if (form.show() == 2) {
					this.actionMenu.visible = true;
					return;
				}
				this.actionMenu.close();
			}
		} else {
			// Events from any other Command2 just close it.
			command.close();
		}
	}

	/**
	 * Removes a closed panel from the screen's panel stack, which is what lets handleKey fall back
	 * to nextPhase.
	 */
	public final void onHide(Command2 command) {
		removePanel(command);
	}

	/**
	 * When the hero is not yet activated, it runs AppSettings.purchase and counts a true result as
	 * paid. On success it records the purchase, adds two of item 1001, sets the bonus flag, and
	 * rebuilds the menu so the activation entry is gone.
	 */
	private void activateHero() {
		String message = "激活玉儿?赠送2个元宝(用于换高级装备),请记得存档!";
		boolean paid;
		// If already activated, it counts as paid without a purchase, so the rewards in the
		// success branch are granted again.
		if (GameData.isHeroActivated()) {
			paid = true;
		} else {
			AppSettings.pending = null;
			paid = AppSettings.purchase(MainMIDlet.instance,
					GameCanvas.instance, message, "0110",
					String.valueOf(4), "1", 200, false);
		}
		String label;
		if (paid) {
			AppSettings.recordPurchase(String.valueOf(4), 0);
			GameData.countItem(1001, 2);
			GameData.setBonusUnlocked(true);
			label = "激活成功,玉儿现在可以使用了!";
			removePanel(this.actionMenu);
			// The old menu is removed before showActionMenu pushes a new one built from the
			// updated activation state.
			this.showActionMenu();
			GameData.refreshHeroes();
		} else {
			label = "激活失败!";
		}

		Dialog dialog;
		(dialog = Dialog.showMessage(label, 3000L)).show();
	}

	/**
	 * Builds the steps one item plays on one unit: a cue (a unit animation when the effect's side
	 * is 1, otherwise the "r576" effect at the unit), then the effect's sprites rising by half the
	 * unit's height in parallel, then the idle pose. It returns null when either argument is null.
	 */
	private BattleStep[] buildItemSteps(Unit unit, BaseEffect effect) {
		if (effect != null && unit != null) {
			Vector steps = new Vector();
			BattleStep step;
			if (effect.side == 1) {
				step = BattleStep.animate(unit, 2, 0,
						0, null, unit.mirrored);
			} else {
				step = BattleStep.playEffect("r576",
						(short) unit.pixelX, (short) unit.pixelY, 0);
			}

			steps.addElement(step);
			Sprite[] sprites;
			if ((sprites = effect.buildSprites(null, unit)) != null) {
				for (int i = 0; i < sprites.length; i++) {
					addWidget(sprites[i]);
				}

				// Each sprite moves in its own one-step lane, so BattleStep.parallel plays them
				// all together.
				BattleStep[][] moves = new BattleStep[sprites.length][1];
				for (int i = 0; i < moves.length; i++) {
					moves[i][0] = BattleStep.moveTo(sprites[i].pixelX,
							sprites[i].pixelY - unit.height / 2, sprites[i], 2, 1);
				}

				steps.addElement(BattleStep.parallel(moves));
			}

			steps.addElement(buildIdleStep(unit));
			BattleStep[] result = new BattleStep[steps.size()];
			steps.copyInto(result);
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Queues a monster-style basic attack onto the attacker's queue. fromRight says which side of
	 * the target the attacker stands on, both for the approach and for the dodge on a miss.
	 */
	private void queueMonsterAttack(Unit attacker, Unit target, boolean fromRight) {
		if (attacker != null && target != null) {
			int homeX = attacker.pixelX;
			int homeY = attacker.pixelY;
			// A miss happens when random(100) exceeds 95, or exceeds 20 when the attacker is
			// blinded.
			this.missed = MathUtil
					.random(100) > 95 - (attacker
							.isBlinded() ? 75 : 0);
			// When options[1] is set, the approach and return moves are skipped and the attacker
			// strikes from where it stands.
			if (!GameData.options[1]) {
				short x;
				if (fromRight) {
					x = (short) (target.pixelX + target.width / 2
							+ attacker.width / 2);
				} else {
					x = (short) (target.pixelX - target.width / 2
							- attacker.width / 2);
				}

				this.enqueueStep(attacker, BattleStep.moveTo(x, target.pixelY + 1, attacker, 999, 2));
			}

			// On a miss, the target first moves half its width away from the attacker, and later
			// steps back to its own position.
			if (this.missed) {
				if (fromRight) {
					this.enqueueStep(attacker, BattleStep.moveTo(target.pixelX - target.width / 2, target.pixelY, target, 4, 2));
				} else {
					this.enqueueStep(attacker, BattleStep.moveTo(target.pixelX + target.width / 2, target.pixelY, target, 4, 2));
				}
			}

			this.enqueueStep(attacker, BattleStep.animate(attacker, 1, 0, 0, null, attacker.mirrored));
			int top = target.pixelY - target.height / 2;
			if (!this.missed) {
				int damage = attacker.calcDamage(target, false);
				this.enqueueStep(attacker, BattleStep.changeStat(target, (byte) 2, (short) -damage, (byte) 0));
				// Stat 14 of the target rises by the damage as a percent of targetUnit's max HP,
				// at least 1. Example: 45 damage against 300 max gives 15; 2 damage gives 0, which
				// becomes 1.
				int percent = damage * 100 / this.targetUnit.getMaxHp();
				this.enqueueStep(attacker, BattleStep.changeStat(target, (byte) 14, (short) (percent <= 0 ? 1 : percent), (byte) 0));
				Image digits = GameData.redDigits;
				// The digit strip holds ten glyphs, so one digit is width / 10 wide, and the
				// number is centred on the target. Example: 123 with an 80-pixel strip shifts left
				// by 3 * 80 / 10 / 2 = 12.
				int x = target.pixelX - String.valueOf(damage).length() * digits.getWidth() / 10 / 2;
				Sprite[] numbers;
				(numbers = new Sprite[1])[0] = DamageText.fromNumber(damage, x, top, GameData.redDigits);
				addWidget(numbers[0]);
				BattleStep[] steps;
				if ((steps = this.buildSpriteSteps(numbers, target)) != null) {
					for (int i = 0; i < steps.length; i++) {
						this.enqueueStep(attacker, steps[i]);
					}
				}
			} else {
				int x = target.pixelX - this.missImage.getWidth() / 2;
				DamageText miss;
				addWidget(miss = DamageText.fromImage(this.missImage, x, top));
				this.enqueueStep(attacker, BattleStep.moveTo(x, top - target.height / 2, miss, 2, 1));
				this.enqueueStep(attacker, BattleStep.moveTo(target.pixelX, target.pixelY, target, 4, 2));
			}

			// The return move uses the position saved before any step ran, because pixelX and
			// pixelY change while the steps execute.
			if (!GameData.options[1]) {
				this.enqueueStep(attacker, BattleStep.moveTo((short) homeX, (short) homeY, attacker, 999, 2));
			}

			this.enqueueStep(attacker, BattleStep.animate(attacker, 0, -1, -1, null, attacker.mirrored));
		}
	}

	/**
	 * Floats each sprite 20 pixels up, all in parallel, then queues the idle step for the unit. It
	 * returns null if either argument is null.
	 */
	private BattleStep[] buildSpriteSteps(Sprite[] sprites, Unit unit) {
		if (unit != null && sprites != null) {
			Vector steps = new Vector();
			BattleStep[][] moves = new BattleStep[sprites.length][1];
			for (int i = 0; i < sprites.length; i++) {
				moves[i][0] = BattleStep.moveTo(sprites[i].pixelX, sprites[i].pixelY - 20, sprites[i], 2, 1);
			}
			steps.addElement(BattleStep.parallel(moves));
			steps.addElement(buildIdleStep(unit));
			BattleStep[] result = new BattleStep[steps.size()];
			steps.copyInto(result);
			return result;
		} else {
			return null;
		}
	}

	/** Returns the unit to an idle pose that matches its remaining HP. */
	private static BattleStep buildIdleStep(Unit unit) {
		// Returns a sequence of three guarded branches, each comparing stat 2 with
		// BattleStep.ifStat and then breaking out of itself after setting its pose. Example: with
		// max HP 250 the thresholds are 1, 50 and 49.
		if (unit == null) {
			return null;
		}
		// Type 8 units use animations 3, 0 and 0 for the three branches; all other units use 11,
		// 10 and 8.
		boolean isMonster = unit.type == 8;
		BattleStep[] branches;
		(branches = new BattleStep[3])[0] = BattleStep.ifStat(unit, (byte) 2,
				(byte) 2, 1, null);
		branches[0].children = new BattleStep[2];
		if (isMonster) {
			branches[0].children[0] = BattleStep.animate(unit, 3, 0,
					-1, null, unit.mirrored);
		} else {
			branches[0].children[0] = BattleStep.animate(unit, 11,
					-1, -1, null, unit.mirrored);
		}

		branches[0].children[1] = BattleStep.breakOut(branches[0]);
		branches[1] = BattleStep
				.ifStat(unit, (byte) 2, (byte) 2,
						(short) (unit.getMaxHp() / 5), null);
		branches[1].children = new BattleStep[2];
		if (isMonster) {
			branches[1].children[0] = BattleStep.animate(unit, 0, -1, -1,
					null, unit.mirrored);
		} else {
			branches[1].children[0] = BattleStep.animate(unit, 10, -1, -1,
					null, unit.mirrored);
		}

		branches[1].children[1] = BattleStep.breakOut(branches[1]);
		branches[2] = BattleStep
				.ifStat(unit, (byte) 2, (byte) 0,
						(short) (unit.getMaxHp() / 5 - 1), null);
		branches[2].children = new BattleStep[2];
		if (isMonster) {
			branches[2].children[0] = BattleStep.animate(unit, 0, -1, -1,
					null, unit.mirrored);
		} else {
			branches[2].children[0] = BattleStep.animate(unit, 8, -1, -1,
					null, unit.mirrored);
		}

		branches[2].children[1] = BattleStep.breakOut(branches[2]);
		return BattleStep.sequence(branches);
	}

	/**
	 * Queues a hero-style basic attack: an optional critical marker, a run to the target's right
	 * side, the strike, a damage number or miss, a run back, and the idle pose, all on the
	 * attacker's queue.
	 */
	private void queueAttack(Unit attacker, Unit target) {
		if (attacker != null && target != null) {
			int homeX = attacker.pixelX;
			int homeY = attacker.pixelY;
			this.missed = MathUtil
					.random(100) > 95 - (attacker
					.isBlinded() ? 75 : 0);
			// Critical uses its own roll, random(100) > 95, and only takes effect if the attack
			// did not miss.
			boolean critical = MathUtil.random(100) > 95;
			if (critical && !this.missed) {
				Sprite angry;
				addWidget(angry = DamageText.fromImage(
						this.angryImage, attacker.pixelX - attacker.width / 2, attacker.pixelY - attacker.height / 2));
				this.enqueueStep(attacker, BattleStep.moveTo(angry.pixelX, angry.pixelY - attacker.height, angry, 2, 1));
			}

			// Animation 13 is used for the run in and animation 14 for the run home; with
			// options[1] set, both runs are skipped.
			if (!GameData.options[1]) {
				this.enqueueStep(attacker, BattleStep.animate(attacker, 13, -1, -1, null, attacker.mirrored));
				short x = (short) (target.pixelX + target.width / 2 + attacker.width / 2);
				this.enqueueStep(attacker, BattleStep.moveTo(x, target.pixelY + 1, attacker, 8, 2));
			}

			if (this.missed) {
				this.enqueueStep(attacker, BattleStep.moveTo(target.pixelX - target.width / 2, target.pixelY, target, 4, 2));
			}

			// A critical hit uses strike animation 21; normal hits and misses use 15.
			if (!this.missed && critical) {
				this.enqueueStep(attacker, BattleStep.animate(attacker, 21, 0, 8, null, attacker.mirrored));
			} else {
				this.enqueueStep(attacker, BattleStep.animate(attacker, 15, 0, 8, null, attacker.mirrored));
			}

			int top = target.pixelY - target.height / 2;
			if (this.missed) {
				int x = target.pixelX - this.missImage.getWidth() / 2;
				DamageText miss;
				addWidget(miss = DamageText.fromImage(this.missImage, x, top));
				this.enqueueStep(attacker, BattleStep.moveTo(x, top - 20, miss, 2, 1));
				this.enqueueStep(attacker, BattleStep.moveTo(target.pixelX, target.pixelY, target, 4, 2));
			} else {
				// calcDamage gets the critical flag. Damage is queued as a negative change to stat
				// 2, and unlike queueMonsterAttack, stat 14 is not changed here.
				int damage = attacker.calcDamage(target, critical);
				this.enqueueStep(attacker, BattleStep.changeStat(target, (byte) 2, (short) -damage, (byte) 0));
				Sprite[] numbers = new Sprite[1];
				Image digits = GameData.redDigits;
				numbers[0] = DamageText.fromNumber(damage,
						target.pixelX - String.valueOf(damage).length() * digits.getWidth() / 20, top, digits);

				for (int i = 0; i < numbers.length; i++) {
					addWidget(numbers[i]);
				}

				BattleStep[] steps;
				if ((steps = this.buildSpriteSteps(numbers, target)) != null) {
					for (int i = 0; i < steps.length; i++) {
						this.enqueueStep(attacker, steps[i]);
					}
				}
			}

			// The home position was saved before any step was queued, so the attacker always
			// returns to its starting slot.
			if (!GameData.options[1]) {
				this.enqueueStep(attacker, BattleStep.animate(attacker, 14, -1, -1, null, attacker.mirrored));
				this.enqueueStep(attacker, BattleStep.moveTo((short) homeX, (short) homeY, attacker, 8, 2));
			}

			this.enqueueStep(attacker, buildIdleStep(attacker));
		}
	}

	/**
	 * Queues a skill cast. The caster animates, a TipScreen effect sprite plays at the chosen
	 * spot, useEffect applies the skill, and every target's floating sprites play in parallel.
	 * Scope 1 needs a target, other scopes do not.
	 */
	private void queueSkill(Unit caster, Unit target, SkillEffect skill) {
		if (caster != null && skill != null && (skill.scope != 1 || target != null)) {
			BattleStep step;
			if (caster.type == 8) {
				step = BattleStep.animate(caster, 1, 0, 0, null,
						caster.mirrored);
			} else {
				step = BattleStep.animate(caster,
						16, -1, 8, null, caster.mirrored);
			}

			this.enqueueStep(caster, step);
			short x = 0;
			short y = 0;
			// Scope 0 places the effect over a whole side; scope 1 places it on the target; other
			// scopes leave it at (0, 0).
			switch (skill.scope) {
				case 0:
					x = (short) (GameCanvas.canvasWidth / 3);
					// The subtraction binds before the shift, so this is (canvasHeight - panel
					// height) * 4 / 5. Example: 320 - 80 = 240 gives 192.
					y = (short) ((GameCanvas.canvasHeight - this.backgroundImage.getHeight() << 2) / 5);
					if (skill.side == 0) {
						x += GameCanvas.canvasWidth / 3;
					}
					break;
				case 1:
					x = (short) target.pixelX;
					y = (short) target.pixelY;
					break;
				default:
					break;
			}

			// The effect sprite's resource name is "r" followed by stats[22]. It removes itself
			// when done and is kept in effectSprite, because phase 1 reads its current frame for
			// hit reactions.
			this.effectSprite = new TipScreen(new StringBuffer().append("r")
					.append(skill.stats[22]).toString());
			this.effectSprite.pixelX = x;
			this.effectSprite.pixelY = y;
			this.effectSprite.loadFrames();
			this.effectSprite.removeWhenDone = true;
			this.effectSprite.setAnimation(-1, -1);
			addWidget(this.effectSprite);
			this.enqueueStep(caster, BattleStep.animate(this.effectSprite, 0, 0, -1, null, this.effectSprite.mirrored));
			// Side 1 aims at opponentUnits, any other side at partyUnits, which is the view from
			// the party's side.
			Unit[] targets = skill.side == 1 ? this.opponentUnits : this.partyUnits;
			this.enqueueStep(caster, BattleStep.useEffect(skill, caster, target, targets));
			// Scope 0 builds one lane per slot on the target side; empty or dead slots give null
			// lanes from buildEffectSteps. Scope 1 builds a single lane.
			BattleStep[][] hits = null;
			switch (skill.scope) {
				case 0:
					hits = new BattleStep[targets.length][];
					for (int i = 0; i < targets.length; i++) {
						hits[i] = this.buildEffectSteps(skill, caster, targets[i]);
					}
					break;
				case 1:
					(hits = new BattleStep[1][])[0] = this.buildEffectSteps(skill, caster, target);
					break;
				default:
					break;
			}

			this.enqueueStep(caster, BattleStep.parallel(hits));
			// Only type 6 casters get an idle step afterwards.
			if (caster.type == 6) {
				this.enqueueStep(caster, buildIdleStep(caster));
			}
		}
	}

	/**
	 * Monster counterpart of queueSkill, with sides seen from the opponent side: side 1 aims at
	 * the party. Area effects are mirrored and centred at half the screen height.
	 */
	private void queueMonsterSkill(Monster2 caster, Unit target, SkillEffect skill) {
		if (caster != null && skill != null) {
			Unit[] targets = skill.side == 1 ? this.partyUnits : this.opponentUnits;
			this.enqueueStep(caster, BattleStep.animate(caster, 1, 0, 0, null, caster.mirrored));
			this.effectSprite = new TipScreen(new StringBuffer().append("r")
					.append(skill.stats[22]).toString());
			this.effectSprite.loadFrames();
			this.effectSprite.setAnimation(-1, -1);
			this.effectSprite.removeWhenDone = true;
			addWidget(this.effectSprite);
			short x = 0;
			short y = 0;
			boolean mirrored = false;
			// For scope 0, side 0 places the effect at one third of the width and any other side
			// at two thirds.
			switch (skill.scope) {
				case 0:
					y = (short) (GameCanvas.canvasHeight / 2);
					mirrored = true;
					if (skill.side == 0) {
						x = (short) (GameCanvas.canvasWidth / 3);
						break;
					}
					x = (short) ((GameCanvas.canvasWidth << 1) / 3);
					break;
				case 1:
					x = (short) target.pixelX;
					y = (short) target.pixelY;
					break;
				default:
					break;
			}

			this.effectSprite.pixelX = x;
			this.effectSprite.pixelY = y;
			this.enqueueStep(caster, BattleStep.animate(this.effectSprite, 0, 0, -1, null, mirrored));
			this.enqueueStep(caster, BattleStep.useEffect(skill, caster, target, targets));
			BattleStep[][] hits = null;
			switch (skill.scope) {
				case 0:
					hits = new BattleStep[targets.length][];
					for (int i = 0; i < targets.length; i++) {
						hits[i] = this.buildEffectSteps(skill, caster, targets[i]);
					}
					break;
				case 1:
					(hits = new BattleStep[1][])[0] = this.buildEffectSteps(skill, caster, target);
					break;
				default:
					break;
			}

			this.enqueueStep(caster, BattleStep.parallel(hits));
		}
	}

	/**
	 * Adds the effect's sprites for one living target and wraps them with buildSpriteSteps. It
	 * returns null for a null effect, a missing or dead target, or no sprites.
	 */
	private BattleStep[] buildEffectSteps(BaseEffect effect, Unit caster, Unit target) {
		if (effect != null && target != null && !target.isDead()) {
			Sprite[] sprites;
			if ((sprites = effect.buildSprites(caster, target)) == null) {
				return null;
			} else {
				for (int i = 0; i < sprites.length; i++) {
					if (sprites[i] != null) {
						addWidget(sprites[i]);
					}
				}

				return this.buildSpriteSteps(sprites, target);
			}
		} else {
			return null;
		}
	}

	/**
	 * Appends a step to the owner's queue. Steps on one queue run strictly in order, so anything
	 * that must follow the owner's animation is queued under the owner, even when it moves another
	 * sprite.
	 */
	private void enqueueStep(Sprite owner, BattleStep step) {
		((Vector) this.pendingByUnit.get(owner)).addElement(step);
	}

	/**
	 * One battle tick. It advances animations and widgets, then executes the head step of every
	 * queue, removing a step once it reports done. Finally it asks either the open panel or
	 * nextPhase for the next phase.
	 */
	public final void handleKey(int keyCode, int keyState) {
		this.animateUnits();
		updateAll();
		Enumeration queues = this.pendingByUnit.elements();

		// Hashtable order is not fixed, so queues owned by different units must not depend on each
		// other's timing.
		while (queues.hasMoreElements()) {
			Vector queue;
			if (!(queue = (Vector) queues.nextElement()).isEmpty()) {
				BattleStep step;
				(step = (BattleStep) queue.elementAt(0)).execute();
				// Step type 29 on a unit of type 8 or 6 re-inserts that unit with
				// Sprite.insertSorted, so its place in the draw list follows the change.
				if (step.type == 29
						&& (step.sprite.type == 8 || step.sprite.type == 6)) {
					this.drawList = Sprite.insertSorted(this.drawList, step.sprite);
				}

				if (step.isDone()) {
					queue.removeElement(step);
				}
			}
		}

		// While a panel is open, keys go to the panel and the phase change comes only from
		// pendingPhase, which is read once and reset to 5.
		byte next;
		if (!isPanelStackEmpty()) {
			peekPanel().handleKey(keyCode, keyState);
			next = this.pendingPhase;
			this.pendingPhase = 5;
		} else {
			next = this.nextPhase(this.phase, (byte) 1, keyCode, keyState);
		}

		// A real change runs the old phase's exit event (2), stores the new phase, then runs its
		// enter event (0).
		if (next != 5 && next != this.phase) {
			this.nextPhase(this.phase, (byte) 2, keyCode, keyState);
			this.phase = next;
			this.nextPhase(this.phase, (byte) 0, keyCode, keyState);
		}
	}

	/**
	 * Plays a one-shot reaction (animation 2 for type 8, 12 otherwise) on a living unit while the
	 * acting sprite's current frame is flagged as a hit frame. Phase 1 calls this every tick.
	 */
	private void playHitReaction(Actor actor, Unit unit) {
		if (actor != null && unit != null && !unit.isDead()) {
			Target frame;
			boolean hit = actor != null && unit != null
					? (frame = actor.getCurrentFrame()) != null && frame.isHitFrame()
					: false;
			if (!hit) {
				return;
			}

			if (unit.type == 8) {
				unit.setAnimation(2, 0);
				return;
			}
			unit.setAnimation(12, 0);
		}
	}

	/**
	 * True when no queue holds a step; the turn cannot end before this.
	 */
	private boolean allStepsDone() {
		if (this.pendingByUnit.isEmpty()) {
			return true;
		}
		Enumeration queues = this.pendingByUnit.elements();
		while (queues.hasMoreElements()) {
			if (!((Vector) queues.nextElement()).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null slots count as dead, so this is also true when every slot is empty.
	 */
	private boolean allOpponentsDead() {
		for (int i = 0; i < this.opponentUnits.length; i++) {
			if (this.opponentUnits[i] != null && !this.opponentUnits[i].isDead()) {
				return false;
			}
		}
		return true;

	}

	private boolean allPartyDead() {
		for (int i = 0; i < this.partyUnits.length; i++) {
			if (this.partyUnits[i] != null && !this.partyUnits[i].isDead()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Applies damage at once with addStat instead of a queued changeStat, then queues only the
	 * floating number and idle pose on the unit's own queue.
	 */
	private void applyStatusDamage(Unit unit, int amount) {
		int x = unit.pixelX;
		int top = unit.pixelY
				- unit.height / 2;
		Image digits;
		int digitWidth = (digits = GameData.redDigits).getWidth() / 10;
		// At least 1 damage is dealt. Example: 4 percent of 20 HP is 0 after integer division,
		// which becomes 1.
		int damage = Math.max(1, amount);
		Sprite[] numbers;
		(numbers = new Sprite[1])[0] = DamageText.fromNumber(damage,
				x - String.valueOf(damage).length() * digitWidth / 2, top, digits);
		for (int i = 0; i < numbers.length; i++) {
			if (numbers[i] != null) {
				addWidget(numbers[i]);
			}
		}
		unit.addStat((byte) 2, -damage);
		BattleStep[] steps;
		if ((steps = this.buildSpriteSteps(numbers, unit)) != null) {
			for (int i = 0; i < steps.length; i++) {
				this.enqueueStep(unit, steps[i]);
			}
		}
	}

	/**
	 * Returns 2 (the end phase) when either side is wiped out, otherwise 3 to keep filling gauges.
	 */
	private byte battleResult() {
		if (this.allOpponentsDead()) {
			return 2;
		} else {
			return (byte) (this.allPartyDead() ? 2 : 3);
		}
	}

	/**
	 * Builds the unit's name followed by texts[65] and the skill names, one per line. It returns
	 * null for a null unit or a null or empty array, so callers skip the dialog.
	 */
	private static String buildSkillLearnedText(Unit unit,
			SkillEffect[] skills) {
		if (unit != null && skills != null && skills.length > 0) {
			StringBuffer buffer;
			(buffer = new StringBuffer())
					.append(unit.name);
			buffer.append(GameData.texts[65]);
			for (int i = 0; i < skills.length; i++) {
				buffer.append(skills[i].name);
				if (i < skills.length - 1) {
					buffer.append("\n");
				}
			}
			return buffer.toString();
		} else {
			return null;
		}
	}

	/**
	 * Builds the reward summary: experience, a second experience line with the same value for
	 * artifacts, gold, and one line per non-null dropped item.
	 */
	private static String buildRewardText(int exp, int gold,
			BaseEffect[] items) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(GameData.texts[34]);
		buffer.append(GameData.texts[42]);
		buffer.append(':');
		buffer.append("\n");
		buffer.append(GameData.texts[39]);
		buffer.append(GameData.texts[35]);
		buffer.append('+');
		buffer.append(exp);
		buffer.append("\n");
		buffer.append("法宝经验值");
		buffer.append('+');
		buffer.append(exp);
		buffer.append("\n");
		buffer.append(GameData.texts[32]);
		buffer.append('+');
		buffer.append(gold);
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					buffer.append("\n");
					buffer.append(items[i].name);
					buffer.append('+');
					buffer.append("1");
					buffer.append(GameData.texts[40]);
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Counts filled opponent slots, dead ones included; checkNewSkills is given this count.
	 */
	private int countOpponents() {
		int count = 0;
		for (int i = 0; i < this.opponentUnits.length; i++) {
			if (this.opponentUnits[i] != null) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Copies the active heroes into slots 0 to 2 and leaves 3 and 4 empty. Each hero gets its
	 * battle animation set, a step queue, an idle pose chosen by HP, a slot position, and
	 * prepareForBattle.
	 */
	private void initParty() {
		this.partyUnits = new Unit[5];
		// The copy assumes activeHeroes has at most five entries.
		System.arraycopy(GameData.activeHeroes, 0, this.partyUnits, 0,
				GameData.activeHeroes.length);
		for (int i = 0; i < this.partyUnits.length; i++) {
			if (this.partyUnits[i] != null) {
				this.partyUnits[i].animSet = ImageCache
						.load("r" + this.partyUnits[i].typeId
								+ "_1");
				this.pendingByUnit.put(this.partyUnits[i],
						new Vector());
				// Below 20 percent of max HP a hero starts with animation 10, otherwise 8.
				// Example: max 300 means below 60 HP.
				if (this.partyUnits[i].getStat(2) < this.partyUnits[i]
						.getMaxHp() * 20 / 100) {
					this.partyUnits[i].setAnimation(10, -1);
				} else {
					this.partyUnits[i].setAnimation(8, -1);
				}

				// Party slot positions come from partySlots by index.
				this.partyUnits[i].pixelX = partySlots[i][0];
				this.partyUnits[i].pixelY = partySlots[i][1];
				this.partyUnits[i].prepareForBattle();
			}
		}
	}

	/**
	 * A stage allows escape through bit 1 of its flags; a mission decides through isEscapable.
	 */
	private boolean canEscape() {
		if (this.stageInfo != null) {
			if ((this.stageInfo.flags & 1) != 0) {
				return true;
			}
		} else {
			return this.mission.isEscapable();
		}

		return false;
	}

	/**
	 * Builds the action menu for selectedUnit, pushes it and makes this screen its listener, which
	 * moves the machine to phase 0. Throws if no unit is selected.
	 */
	private void showActionMenu() {
		if (this.selectedUnit == null) {
			throw new NullPointerException();
		} else {
			Unit unit;
			String[] labels;
			if ((unit = this.selectedUnit) == null) {
				labels = null;
			} else {
				// Starts at 6 (five fixed entries plus escape), adds one for each optional entry,
				// and one more for the shop entry written last. Example: typeId 0 with treasures
				// and activation done gives 9.
				int count = 6;
				if (unit.typeId == 0) {
					count++;
				}

				Vector artifacts;
				if ((artifacts = unit.getTreasures()).size() > 0) {
					count++;
				}

				if (unit.typeId == 2 && !GameData.isHeroActivated()) {
					count++;
				}

				count++;
				int index = 0;
				String[] items;
				(items = new String[count])[index++] = GameData.texts[16];
				items[index++] = GameData.texts[7];
				items[index++] = GameData.texts[8];
				items[index++] = GameData.texts[17];
				items[index++] = GameData.texts[60];
				if (unit.typeId == 0) {
					items[index++] = GameData.getText(77);
				}

				if (artifacts.size() > 0) {
					items[index++] = GameData.getText(25);
				}

				items[index++] = GameData.texts[18];
				if (unit.typeId == 2 && !GameData.isHeroActivated()) {
					items[index++] = "激活";
				}

				// The shop entry always fills the final slot, so count and index must grow
				// together for the array to come out full.
				items[index] = "商店";
				labels = items;
			}

			// The listener is set after pushPanel; onShow compares events against this same
			// actionMenu instance.
			this.actionMenu = Dialog.createActionMenu(labels, (byte) 0, (byte) 4, false, false);
			pushPanel(this.actionMenu);
			this.actionMenu.setListener(this);
		}
	}

	/**
	 * Draws one status icon over a living unit. Only the lowest set flag among bits 1 to 13 is
	 * shown; icon i is column i - 1 of a strip of 13 equal cells. Party units draw the border with
	 * transform 2.
	 */
	private void drawUnitStatus(Graphics g, Unit unit, int x, int y, boolean facingLeft) {
		if (unit != null && !unit.isDead() && unit.getStatus() != 0 && statusImage != null) {
			int iconWidth = statusImage.getWidth() / 13;
			int h = statusImage.getHeight();
			short flags = unit.getStatus();
			// Bit 0 is never checked. Example: flags 0x0C (bits 2 and 3) draw only icon column 1,
			// then return.
			for (int i = 1; i <= 13; i++) {
				if ((flags & (1 << i)) != 0) {
					MathUtil.drawRegion(g, this.statusBorderImage, 0, 0,
							this.statusBorderImage.getWidth(),
							this.statusBorderImage.getHeight(),
							facingLeft ? 2 : 0, x, y, Graphics.BOTTOM | Graphics.LEFT);
					MathUtil.drawRegion(g, statusImage, (i - 1) * iconWidth, 0, iconWidth, h,
							0, x + this.statusBorderImage.getWidth()
									/ 2, y - 3, Graphics.BOTTOM | Graphics.HCENTER);
					return;
				}
			}
		}
	}

	/**
	 * The phase machine. state is the phase; event 0 is enter, 1 is tick and 2 is exit. It returns
	 * the next phase, or 5 for no change. Only tick results are used as transitions.
	 */
	private byte nextPhase(byte state, byte event, int keyCode, int keyState) {
		switch (state) {
			// Phase 0 waits on the action menu; while it is open, handleKey uses pendingPhase
			// instead.
			case 0:
				return 5;
			// Phase 1 resolves the chosen action. Each tick plays hit reactions, returns finished
			// animations to idle, and ends the turn once all queues are empty and every unit has
			// finished animating.
			case 1:
				switch (event) {
					case 1: {
						// The action mode selects whose frames trigger hit reactions: the actor
						// for basic and special attacks, and the effect sprite for skills.
						switch (this.actionMode) {
							case 0:
								if (!this.missed) {
									this.playHitReaction(this.selectedUnit.frame,
											this.targetUnit);
								}
								break;
							case 1:
							case 5:
								if (this.selectedSkill != null) {
									Unit[] targets = this.targetOpponents ? this.opponentUnits
											: this.partyUnits;
									switch (this.targetScope) {
										case 0:
											for (int i = 0; i < targets.length; i++) {
												if (targets[i] != null
														&& !targets[i].isDead()) {
													this.playHitReaction(
															this.effectSprite.frame,
															targets[i]);
												}
											}
											break;
										case 1:
											this.playHitReaction(
													this.effectSprite.frame,
													this.targetUnit);
											break;
										default:
											break;
									}
								}
								break;
							case 2:
								switch (this.targetScope) {
									case 0:
										for (int i = 0; i < this.opponentUnits.length; i++) {
											this.playHitReaction(
													this.selectedUnit.frame,
													this.opponentUnits[i]);
										}
										break;
									case 1:
										this.playHitReaction(
												this.selectedUnit.frame,
												this.targetUnit);
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}
						// The step check is taken before animations are reset, so a step that
						// ended this tick still counts as done.
						boolean stepsDone = this.allStepsDone();

						// Units whose non-looping animation finished go back to idle, by HP: type
						// 6 uses 10 at 20 percent or less and 8 otherwise, other types use 0. Dead
						// units above 20 percent keep their last pose.
						for (int i = 0; i < this.partyUnits.length; i++) {
							Unit unit;
							if ((unit = this.partyUnits[i]) != null
									&& unit.isFinished()
									&& unit.getLoopCount() != -1) {
								if (unit.getHpPercent() <= 20) {
									if (unit.type == 6) {
										unit.setAnimation(10, -1);
									} else {
										unit.setAnimation(0, -1);
									}
								} else if (!unit.isDead()) {
									if (unit.type == 6) {
										unit.setAnimation(8, -1);
									} else {
										unit.setAnimation(0, -1);
									}
								}

								if (unit.frame != null) {
									unit.frame.setMirrored(unit.mirrored);
								}
							}
						}

						// Living opponents with a finished non-looping animation return to
						// animation 0.
						for (int i = 0; i < this.opponentUnits.length; i++) {
							if (this.opponentUnits[i] != null
									&& this.opponentUnits[i].isFinished()
									&& this.opponentUnits[i].getLoopCount() != -1
									&& !this.opponentUnits[i].isDead()) {
								this.opponentUnits[i].setAnimation(0, -1);
							}
						}

						// allIdle is true only when no party or opponent unit is still animating;
						// the labelled break stops at the first busy one.
						boolean allIdle;
						check: {
							if (this.partyUnits != null) {
								for (int i = 0; i < this.partyUnits.length; i++) {
									if (this.partyUnits[i] != null
											&& !this.partyUnits[i].isFinished()) {
										allIdle = false;
										break check;
									}
								}
							}

							if (this.opponentUnits != null) {
								for (int i = 0; i < this.opponentUnits.length; i++) {
									if (this.opponentUnits[i] != null
											&& !this.opponentUnits[i]
											.isFinished()) {
										allIdle = false;
										break check;
									}
								}
							}

							allIdle = true;
						}
						if (stepsDone && allIdle) {
							return this.battleResult();
						}
						break;
					}
					// On exit, the acting unit's status and buff counters tick down, and each one
					// that reaches 0 is cleared. Then the turn state and all widgets are dropped,
					// so the next actor starts clean.
					case 2: {
						Unit unit;
						int turns;
						if ((unit = this.selectedUnit) != null && (turns = unit.getStatusTurns()) > 0) {
							unit.setStatusTurns(turns - 1);
							if (turns - 1 <= 0) {
								unit.setStatus((short) 0);
							}
						}
						Unit buffed;
						if ((buffed = this.selectedUnit) != null) {
							for (int i = 0; i < buffed.buffTurns.length; i++) {
								if (buffed.buffTurns[i] > 0) {
									buffed.buffTurns[i]--;
									if (buffed.buffTurns[i] == 0) {
										buffed.removeBuff(i);
									}
								}
							}
						}
						// selectedUnit must be set here; every path into phase 1 sets it in phase
						// 3.
						this.selectedUnit.resetTurn();
						this.selectedSkill = null;
						this.selectedUnit = null;
						this.targetUnit = null;
						this.missed = false;
						widgetList.removeAllElements();
						this.effectSprite = null;
						break;
					}
					default:
						break;
				}
				return 5;
			// Phase 2 ends the battle. Entering it pays out rewards on victory or shows the defeat
			// message; each tick then shows one queued dialog and finally picks the next scene.
			case 2:
				switch (event) {
					case 0:
						if (this.allOpponentsDead()) {
							// Only party slots 0 to 2 play victory animation 18.
							GameData.playMusic(8, 1);

							for (int i = 0; i < 3; i++) {
								if (this.partyUnits[i] != null) {
									this.partyUnits[i].setAnimation(18, 0);
								}
							}

							// Base experience is the sum of each opponent's stat 1, then scaled by
							// the level difference.
							int baseExp = 0;
							for (int i = 0; i < this.opponentUnits.length; i++) {
								if (this.opponentUnits[i] != null) {
									baseExp += this.opponentUnits[i].getStat(1);
								}
							}

							int enemyLevel = GameData.averageLevel(this.opponentUnits);
							int partyLevel = GameData.averageLevel(this.partyUnits);
							int exp;
							// An enemy average more than 5 levels above the party doubles it.
							// Otherwise it changes by a fifth per level: base 100 gives 140 when
							// the enemy is 2 levels higher, and 60 when 2 lower.
							if (enemyLevel - 5 > partyLevel) {
								exp = baseExp << 1;
							} else {
								exp = (enemyLevel - partyLevel) * baseExp / 5 + baseExp;
							}
							int scaledExp;
							// The rate from getExpRate is halved and the gain is at least 1.
							// Example: 140 at rate 2 gives 140.
							int expGain = (scaledExp = exp * GameData.getExpRate() / 2) <= 0 ? 1 : scaledExp;

							int baseGold = 0;
							for (int i = 0; i < this.opponentUnits.length; i++) {
								if (this.opponentUnits[i] != null) {
									baseGold += this.opponentUnits[i].gold;
								}
							}

							int enemyGoldLevel = GameData.averageLevel(this.opponentUnits);
							int partyGoldLevel = GameData.averageLevel(this.partyUnits);
							// Gold is only cut, never raised: 2 levels below the party turns 100
							// gold into 60.
							if (enemyGoldLevel < partyGoldLevel) {
								baseGold = (enemyGoldLevel - partyGoldLevel) * baseGold / 5 + baseGold;
							}
							int scaledGold;
							int goldGain = (scaledGold = baseGold * GameData.getGoldRate() / 2) < 0 ? 1 : scaledGold;

							// Each opponent drops its item if random(100) is at most its
							// dropChance. Empty slots, and monsters that fail the roll, leave null
							// entries.
							BaseEffect[] drops = new BaseEffect[this.opponentUnits.length];
							for (int i = 0; i < this.opponentUnits.length; i++) {
								BaseEffect drop;
								if (this.opponentUnits[i] == null) {
									drop = null;
								} else {
									Monster2 monster = this.opponentUnits[i];
									if (MathUtil.random(100) <= monster.dropChance) {
										drop = GameData.getItem(monster.dropItemId);
									} else {
										drop = null;
									}
								}
								drops[i] = drop;
							}

							GameData.addGold(goldGain);
							// Only living heroes in slots 0 to 2 gain experience. A level change
							// builds a message listing every skill unlocked at each new level, so
							// a multi-level jump reports all of them.
							String[] levelUps = new String[3];
							for (int i = 0; i < 3; i++) {
								if (this.partyUnits[i] != null && !this.partyUnits[i].isDead()) {
									int oldLevel = this.partyUnits[i].getStat(0);
									this.partyUnits[i].addStat((byte) 1, expGain);
									Unit unit = this.partyUnits[i];
									String text;
									if (unit == null) {
										text = null;
									} else {
										int newLevel;
										if ((newLevel = unit.getStat(0)) == oldLevel) {
											text = null;
										} else {
											StringBuffer buffer;
											(buffer = new StringBuffer())
													.append(unit.name);
											buffer.append(GameData.texts[41]);
											buffer.append(unit.getStat(0));
											buffer.append(GameData.texts[37]);

											for (int level = oldLevel + 1; level <= newLevel; level++) {
												BaseEffect skill;
												if ((skill = GameData.findSkill(unit.getSkillIdAtLevel(level))) != null) {
													buffer.append("\n");
													buffer.append(GameData.texts[65]);
													buffer.append(skill.name);
												}
											}

											text = buffer.toString();
										}
									}
									levelUps[i] = text;
								}
							}

							if (drops != null) {
								for (int i = 0; i < drops.length; i++) {
									GameData.addItem(drops[i], 1);
								}
							}

							// Artifact experience goes to every hero in slots 0 to 2, including
							// fallen ones.
							for (int i = 0; i < 3; i++) {
								if (this.partyUnits[i] != null) {
									GameData.activeHeroes[i]
											.addArtifactExp(expGain);
								}
							}

							// The summary is queued first, then level-up and new-skill dialogs,
							// and phase 2 shows them in that order.
							Dialog summary = Dialog.showMessage(buildRewardText(expGain, goldGain, drops), 5000L);
							this.dialogQueue.addElement(summary);

							for (int i = 0; i < levelUps.length; i++) {
								if (levelUps[i] != null) {
									Dialog levelUp = Dialog
											.showMessage(levelUps[i], 3000L);
									this.dialogQueue
											.addElement(levelUp);
								}
							}

							// Every party slot, summons included, is checked for newly learned
							// skills.
							int opponentCount = this.countOpponents();
							for (int i = 0; i < this.partyUnits.length; i++) {
								SkillEffect[] learned;
								String text;
								if (this.partyUnits[i] != null
										&& (learned = this.partyUnits[i]
										.checkNewSkills(opponentCount)) != null
										&& (text = buildSkillLearnedText(this.partyUnits[i],
										learned)) != null) {
									Dialog learnedDialog = Dialog.showMessage(text, 3000L);
									this.dialogQueue
											.addElement(learnedDialog);
								}
							}
						} else if (this.allPartyDead()) {
							Dialog.showMessage(GameData.texts[67], 5000L)
									.show();
						}

						// Each surviving summon in slots 3 and 4 is handed to GameData.countItem
						// with its negated typeId.
						for (int i = 3; i < this.partyUnits.length; i++) {
							if (this.partyUnits[i] != null
									&& !this.partyUnits[i].isDead()) {
								GameData.countItem(-this.partyUnits[i].typeId,
										1);
							}
						}

						// Clears any stale pendingPhase so a panel opened during the end phase
						// cannot move the machine.
						this.pendingPhase = 5;
						break;
					case 1: {
						// Once the queue is empty, the scene is chosen. A wiped-out party where
						// revival is allowed gets the paid revival offer; revival returns to phase
						// 3 with every non-monster slot revived. Declining or failing leads to
						// StoryScreen, and all other cases to BattleScreen.
						if (this.dialogQueue.isEmpty()) {
							if (this.allPartyDead()) {
								// Revival is allowed when a stage lacks bit 2 in its flags, or
								// when the mission is not airborne.
								if (this.stageInfo != null ? (this.stageInfo.flags & 2) == 0 : !this.mission.isAirborne()) {
									Dialog menu;
									if ((menu = Dialog.showOptions(new String[] {
											"全体复活", "返回" }, (byte) 0, (byte) 1, true)).show() == 1
											&& menu.getSelectedLabel().equals("全体复活")) {
										String message = "是否全体复活?赠送2个元宝(用于换高级装备),请记得存档!";
										boolean paid;
										if (GameData.isPurchased()) {
											paid = true;
										} else {
											AppSettings.pending = null;
											paid = AppSettings.purchase(
													MainMIDlet.instance,
													GameCanvas.instance, message,
													"0110",
													String.valueOf(5),
													"2", 200, false);
										}

										if (paid) {
											AppSettings.recordPurchase(
													String.valueOf(5), 0);
											GameData.countItem(1001, 2);

											for (int i = 0; i < this.partyUnits.length; i++) {
												if (this.partyUnits[i] != null
														&& this.partyUnits[i].type != 8) {
													this.partyUnits[i]
															.revive();
													this.partyUnits[i]
															.setAnimation(8, -1);
												}
											}

											Dialog dialog;
											(dialog = Dialog.showMessage("复活成功!", 3000L)).show();
											return 3;
										}
									}

									this.nextScene = new StoryScreen();
									break;
								}
							}
							this.nextScene = new BattleScreen();
							break;
						}
						((Dialog) this.dialogQueue
								.elementAt(0)).show();
						this.dialogQueue.removeElementAt(0);
						break;
					}
					default:
						break;
				}
				return 5;
			// Phase 3 advances action gauges, party slots first and then opponents, and returns 4
			// as soon as one unit's gauge is full. If a whole pass finds nobody ready, it returns
			// 5 and tries again next tick.
			case 3:
				switch (event) {
					case 1:
						// The scan index is advanced before returning, so the next call starts
						// with the following slot.
						while (this.partyScanIndex < this.partyUnits.length) {
							if (this.partyUnits[this.partyScanIndex] != null
									&& !this.partyUnits[this.partyScanIndex].isDead()) {
								this.partyUnits[this.partyScanIndex].advanceGauge();
								if (this.partyUnits[this.partyScanIndex].isGaugeFull()) {
									this.selectedUnit = this.partyUnits[this.partyScanIndex];
									this.targetOpponents = true;
									this.partyScanIndex++;
									return 4;
								}
							}

							this.partyScanIndex++;
						}

						this.partyScanIndex = 0;

						// Opponents are only scanned after every party slot was checked in the
						// same call.
						while (this.opponentScanIndex < this.opponentUnits.length) {
							if (this.opponentUnits[this.opponentScanIndex] != null
									&& !this.opponentUnits[this.opponentScanIndex].isDead()) {
								this.opponentUnits[this.opponentScanIndex].advanceGauge();
								if (this.opponentUnits[this.opponentScanIndex].isGaugeFull()) {
									this.selectedUnit = this.opponentUnits[this.opponentScanIndex];
									this.opponentScanIndex++;
									return 4;
								}
							}

							this.opponentScanIndex++;
						}

						this.opponentScanIndex = 0;
						return 5;
					default:
						return 5;
				}
			// Phase 4 is one unit's turn. Entering applies status damage; each tick waits for
			// queued steps, then either ends the turn, makes the unit act on its own, or opens the
			// player's menu.
			case 4:
				switch (event) {
					case 0: {
						this.selectedUnit.defending = false;
						Unit unit = this.selectedUnit;
						if (unit != null && unit.getStatus() != 0) {
							int damage = 0;
							// Damage is chosen by the exact status value, so combined flags match
							// no case. Statuses 2, 8, 4096 and 8192 take a share of current HP;
							// status 1024 uses a fixed range that grows with its remaining turns.
							switch (unit.getStatus()) {
								case 2:
									this.applyStatusDamage(unit, unit.getStat(2) * MathUtil.random(10) / 100);
									break;
								case 8:
									this.applyStatusDamage(unit, unit.getStat(2) * MathUtil.random(30) / 100);
									break;
								case 1024:
									switch (unit.getStatusTurns()) {
										case 0:
											damage = 55 + MathUtil.random(45);
											break;
										case 1:
											damage = 100 + MathUtil.random(990);
											break;
										case 2:
											damage = 100 + MathUtil.random(8999);
											break;
										default:
											break;
									}
									this.applyStatusDamage(unit, damage);
									break;
								case 4096:
									this.applyStatusDamage(unit, unit.getStat(2) * MathUtil.random(10) / 100);
									break;
								case 8192:
									this.applyStatusDamage(unit, unit.getStat(2) * (30 + MathUtil.random(20)) / 100);
									break;
								default:
									break;
							}
						}
						break;
					}
					// Nothing starts until every queue is empty, so status damage numbers finish
					// before the action begins.
					case 1:
						if (this.allStepsDone()) {
							if (this.selectedUnit.isDead()) {
								return this.battleResult();
							}

							// A stunned unit skips straight to phase 1, where its counters still
							// tick down on exit.
							if (this.selectedUnit.isStunned()) {
								return 1;
							}

							if ((this.selectedUnit.getStatus() & 0x20) != 0) {
								// this status makes the unit strike a random side
								Unit attacker = this.selectedUnit;
								if (attacker != null) {
									if (attacker == this.partyUnits[3]
											|| attacker == this.partyUnits[4]) {
										this.targetOpponents = true;
									}

									// A coin flip picks the side to strike. Type 6 units treat the
									// first choice as opponentUnits, other units as partyUnits. If
									// that side has no target, the other side is used and the flag
									// flips to match.
									boolean firstChoice = MathUtil.random(100) < 50;
									if (attacker.type == 6) {
										this.targetUnit = attacker.chooseTarget(firstChoice ? this.opponentUnits
												: this.partyUnits);
										if (this.targetUnit == null) {
											this.targetUnit = attacker
													.chooseTarget(firstChoice ? this.partyUnits
															: this.opponentUnits);
											firstChoice = !firstChoice;
										}
									} else {
										this.targetUnit = attacker.chooseTarget(firstChoice ? this.partyUnits
												: this.opponentUnits);
										if (this.targetUnit == null) {
											this.targetUnit = attacker
													.chooseTarget(firstChoice ? this.opponentUnits
															: this.partyUnits);
											firstChoice = !firstChoice;
										}
									}

									// With the first choice, the normal attack path is used, with
									// movement. The other side is hit in place, with no approach,
									// no miss roll and no return.
									if (firstChoice) {
										if (attacker.type == 8) {
											this.queueMonsterAttack(attacker, this.targetUnit,
													this.targetOpponents);
										} else {
											this.queueAttack(attacker, this.targetUnit);
										}
									} else {
										Unit target = this.targetUnit;
										if (attacker != null && target != null) {
											this.enqueueStep(attacker, BattleStep.animate(attacker,
													attacker.type == 6 ? 15 : 1,
													0, attacker.type == 6 ? 8 : 0, null,
													attacker.mirrored));
											int top = target.pixelY - target.height / 2;
											int damage = attacker.calcDamage(target, false);
											this.enqueueStep(attacker, BattleStep.changeStat(target,
													(byte) 2, (short) -damage,
													(byte) 0));
											int percent = damage * 100 / this.targetUnit.getMaxHp();
											this.enqueueStep(attacker, BattleStep.changeStat(target,
													(byte) 14, (short) (percent <= 0 ? 1 : percent),
													(byte) 0));

											Sprite[] numbers = new Sprite[1];
											Image digits = GameData.redDigits;
											numbers[0] = DamageText.fromNumber(damage,
													target.pixelX
															- String.valueOf(damage).length()
															* digits.getWidth() / 20,
													top, digits);

											for (int i = 0; i < numbers.length; i++) {
												addWidget(numbers[i]);
											}

											BattleStep[] steps;
											if ((steps = this.buildSpriteSteps(
													numbers, target)) != null) {
												for (int i = 0; i < steps.length; i++) {
													this.enqueueStep(attacker,
															steps[i]);
												}
											}
										}
									}

									this.actionMode = 0;
									this.targetScope = 1;
								}

								return 1;
							}

							// Type 8 units are driven by the AI. Summons in slots 3 and 4 fight
							// the opponents; every other monster fights the party.
							if (this.selectedUnit.type == 8) {
								Monster2 monster = (Monster2) this.selectedUnit;
								if (monster != null) {
									Unit[] foes;
									if (monster != this.partyUnits[3]
											&& monster != this.partyUnits[4]) {
										this.targetOpponents = false;
										foes = this.partyUnits;
									} else {
										this.targetOpponents = true;
										foes = this.opponentUnits;
									}

									// An opponent with a heal skill, and status other than 512,
									// first heals the first ally below 30 percent HP.
									SkillEffect healSkill = monster.getHealSkill();
									if (!this.targetOpponents && this.opponentUnits != null
											&& healSkill != null && monster.getStatus() != 512) {
										for (int i = 0; i < this.opponentUnits.length; i++) {
											if (this.opponentUnits[i] != null
													&& this.opponentUnits[i].getHpPercent() < 30
													&& !this.opponentUnits[i].isDead()) {
												this.selectedSkill = healSkill;
												monster.useSkill(healSkill, -1);
												this.actionMode = 1;
												this.targetScope = this.selectedSkill.scope;
												this.targetSide = this.selectedSkill.side;
												this.targetUnit = this.opponentUnits[i];
												this.queueMonsterSkill(monster, this.targetUnit,
														this.selectedSkill);
												return 1;
											}
										}
									}

									// Otherwise there is a random(100) < 60 chance to use
									// pickSkill. The candidate side depends on the skill's side
									// and on which team the monster fights for.
									if (MathUtil.random(100) < 60
											&& monster.getStatus() != 512) {
										this.selectedSkill = monster.pickSkill();
										if (this.selectedSkill != null) {
											monster.useSkill(this.selectedSkill, -1);
											this.actionMode = 1;
											this.targetScope = this.selectedSkill.scope;
											this.targetSide = this.selectedSkill.side;
											SkillEffect skill = this.selectedSkill;
											Unit[] candidates;
											if (skill == null) {
												candidates = null;
											} else if (this.targetOpponents) {
												if (skill.side != 1) {
													candidates = this.partyUnits;
												} else {
													candidates = this.opponentUnits;
												}
											} else if (skill.side == 1) {
												candidates = this.partyUnits;
											} else {
												candidates = this.opponentUnits;
											}

											this.targetUnit = monster.chooseTarget(candidates);
											// Summons cast with queueSkill's party-side placement;
											// enemies use queueMonsterSkill.
											if (this.targetOpponents) {
												this.queueSkill(monster,
														this.targetUnit,
														this.selectedSkill);
												return 1;
											}
											this.queueMonsterSkill(monster,
													this.targetUnit,
													this.selectedSkill);
											return 1;
										}
									}

									// Fallback: a basic attack on a target chosen from the foe
									// side.
									this.targetUnit = monster.chooseTarget(foes);
									this.queueMonsterAttack(monster, this.targetUnit,
											this.targetOpponents);
									this.actionMode = 0;
									this.targetScope = 1;
									this.targetSide = 1;
								}

								return 1;
							}

							// A player-controlled unit gets the action menu, and the machine waits
							// in phase 0.
							this.showActionMenu();
							return 0;
						}
						break;
					default:
						break;
				}
				return 5;
			default:
				return 5;
		}
	}

	/**
	 * Returns the live array, so changes by the caller affect the battle.
	 */
	public final Monster2[] getOpponentUnits() {
		return this.opponentUnits;
	}

	/**
	 * Updates party slots from last to first, then opponents, then every widget. handleKey calls
	 * it once per tick, before steps execute.
	 */
	private void animateUnits() {
		for (int i = this.partyUnits.length - 1; i >= 0; i--) {
			if (this.partyUnits[i] != null) {
				this.partyUnits[i].update();
			}
		}

		for (int i = 0; i < this.opponentUnits.length; i++) {
			if (this.opponentUnits[i] != null) {
				this.opponentUnits[i].update();
			}
		}

		if (widgetList.size() > 0) {
			for (int i = 0; i < widgetList.size(); i++) {
				((Sprite) widgetList.elementAt(i)).update();
			}
		}

	}

	/**
	 * Starts the list at party slot 0, so slot 0 must be filled; every other filled slot is added
	 * with Sprite.insertSorted.
	 */
	private void linkDrawList() {
		this.drawList = this.partyUnits[0];

		for (int i = 1; i < this.partyUnits.length; i++) {
			if (this.partyUnits[i] != null) {
				this.drawList = Sprite.insertSorted(this.drawList, this.partyUnits[i]);
			}
		}

		for (int i = 0; i < this.opponentUnits.length; i++) {
			if (this.opponentUnits[i] != null) {
				this.drawList = Sprite.insertSorted(this.drawList, this.opponentUnits[i]);
			}
		}

	}

	/**
	 * The static helpers below take the screen as an argument, letting other classes in the
	 * package reach its private state and queueing methods.
	 */
	static void updateAll(BattleScreen2 screen) {
		screen.animateUnits();
	}

	/**
	 * Walks backwards from start with wrap-around and returns the first filled slot that is alive,
	 * or any filled slot when includeDead is set. start itself is checked last; -1 means none or a
	 * null array.
	 */
	static int findPrevAlive(BattleScreen2 screen, int start,
			Unit[] units, boolean includeDead) {
		int index = start;
		if (units != null) {
			for (int n = 0; n < units.length; n++) {
				// Adding the length before the modulo keeps the index non-negative: start 0 with
				// length 3 checks 2, 1, then 0.
				index = (index - 1 + units.length) % units.length;
				if (units[index] != null && (!units[index].isDead() || includeDead)) {
					return index;
				}
			}
		}

		return -1;
	}

	/**
	 * Forward version: with length 3 and start 0, it checks 1, 2, then 0, and returns -1 if none
	 * qualifies.
	 */
	static int findNextAlive(BattleScreen2 screen, int start,
			Unit[] units, boolean includeDead) {
		int index = start;
		if (units != null) {
			for (int n = 0; n < units.length; n++) {
				index = (index + 1) % units.length;
				if (units[index] != null && (!units[index].isDead() || includeDead)) {
					return index;
				}
			}
		}

		return -1;
	}

	static Unit getSelectedUnit(BattleScreen2 screen) {
		return screen.selectedUnit;
	}

	/**
	 * Commits a normal skill for selectedUnit, copying its side and scope into the targeting
	 * fields and queueing the cast. pendingPhase 1 starts resolution on the next tick.
	 */
	static void startSkill(BattleScreen2 screen, Unit target,
			SkillEffect skill) {
		screen.targetSide = skill.side;
		screen.targetScope = skill.scope;
		screen.actionMode = 1;
		screen.targetUnit = target;
		screen.selectedSkill = skill;
		screen.queueSkill(screen.selectedUnit, screen.targetUnit, skill);
		screen.pendingPhase = 1;
	}

	static Dialog getMenu(BattleScreen2 screen) {
		return screen.actionMenu;
	}

	/**
	 * Summons the item's monster into the given party slot. All open panels are closed first, and
	 * the item's cost comes off the caster's stat 6 before the summon is loaded.
	 */
	static void useSummonItem(BattleScreen2 screen, int slot, Attack item) {
		Vector panels = getPanelStack();

		for (int i = 0; i < panels.size(); i++) {
			((Command2) panels.elementAt(i)).close();
		}

		screen.selectedUnit.addStat((byte) 6, -item.cost);
		Monster2 summoned;
		if ((summoned = GameData.loadMonster((short) -item.summonId)) != null) {
			GameData.consumeItem(item, 1);
			// A unit already in the slot loses its step queue. If it is still alive, it is handed
			// to countItem with its negated typeId.
			if (screen.partyUnits[slot] != null) {
				screen.pendingByUnit.remove(screen.partyUnits[slot]);
				if (!screen.partyUnits[slot].isDead()) {
					GameData.countItem(-screen.partyUnits[slot].typeId,
							1);
				}
			}

			// The summon gets a slot position and a fresh queue, but is not put into the draw list
			// here.
			screen.partyUnits[slot] = summoned;
			screen.partyUnits[slot].mirrored = true;
			screen.partyUnits[slot].loadFrames();
			screen.partyUnits[slot].setAnimation(-1, -1);
			screen.partyUnits[slot].pixelX = partySlots[slot][0];
			screen.partyUnits[slot].pixelY = partySlots[slot][1];
			screen.pendingByUnit.put(screen.partyUnits[slot],
					new Vector());
			// The summon's appearance is queued on the caster's queue, so it follows the caster's
			// animation and the "r1002" effect below the slot.
			Unit caster = screen.selectedUnit;
			if (caster != null) {
				if (screen.partyUnits[slot] != null
						&& !screen.partyUnits[slot].isDead()) {
					screen.enqueueStep(caster,
							BattleStep.animate(screen.partyUnits[slot], -1, -1,
									-1, null, screen.partyUnits[slot].mirrored));
				}

				screen.enqueueStep(caster, BattleStep.animate(caster, 17, 0, 8, null, caster.mirrored));
				screen.enqueueStep(caster, buildIdleStep(caster));
				screen.enqueueStep(caster, BattleStep.playEffect("r1002", partySlots[slot][0], (short) (partySlots[slot][1] + 25), 2));
				screen.enqueueStep(caster, BattleStep.animate(screen.partyUnits[slot], 0, -1, -1, null, screen.partyUnits[slot].mirrored));
			}

			screen.pendingPhase = 1;
		}
	}

	/**
	 * Commits an item use with actionMode 3. The item's side picks the target array as seen from
	 * the party. The user's animation, the effect and the per-target visuals are queued on the
	 * user.
	 */
	static void useItem(BattleScreen2 screen, Unit target, Slot slot) {
		screen.targetSide = slot.item.side;
		screen.targetScope = slot.item.scope;
		screen.actionMode = 3;
		screen.targetUnit = target;
		Unit user = screen.selectedUnit;
		Unit chosen = screen.targetUnit;
		// Side 1 means opponentUnits, any other side means partyUnits.
		Unit[] targets = screen.targetSide == 1 ? screen.opponentUnits : screen.partyUnits;
		BaseEffect effect = slot.item;
		if (user != null && effect != null
				&& (effect.scope != 0 || targets != null)
				&& (effect.scope != 1 || chosen != null)) {
			screen.enqueueStep(user,
					BattleStep.animate(user, 17, 0, 8, null, user.mirrored));
			screen.enqueueStep(user, buildIdleStep(user));
			screen.enqueueStep(user, BattleStep.useEffect(effect, user, chosen, targets));
			BattleStep step;
			if (effect != null && (effect.scope != 0 || targets != null)
					&& (effect.scope != 1 || chosen != null)) {
				BattleStep[][] steps;
				switch (effect.scope) {
					case 0:
						steps = new BattleStep[targets.length][];
						for (int i = 0; i < targets.length; i++) {
							// Area items skip dead units unless the item revives, so a revive item
							// still shows its visuals on fallen allies.
							if (targets[i] != null
									&& (!targets[i].isDead() || effect.isRevive())) {
								steps[i] = screen.buildItemSteps(targets[i], effect);
							}
						}
						step = BattleStep.parallel(steps);
						break;
					case 1:
						(steps = new BattleStep[1][])[0] = screen.buildItemSteps(chosen, effect);
						step = BattleStep.parallel(steps);
						break;
					default:
						step = null;
						break;
				}
			} else {
				step = null;
			}

			screen.enqueueStep(user, step);
		}

		// One use is removed from the inventory slot by its index, whether or not any steps were
		// queued.
		GameData.reduceSlot(slot.index, 1);
		screen.pendingPhase = 1;
	}

	/**
	 * Commits a special skill with actionMode 2. It clears the caster's stat 14 first, always aims
	 * at opponentUnits, and queues a run-in, an animation whose index is stats[22], the effect,
	 * hit visuals and a run back.
	 */
	static void startSpecialSkill(BattleScreen2 screen, Unit target,
			SkillEffect skill) {
		screen.selectedUnit.setStat((byte) 14, 0);
		screen.targetSide = 1;
		screen.targetScope = skill.scope;
		screen.actionMode = 2;
		screen.targetUnit = target;
		Unit caster = screen.selectedUnit;
		Unit[] targets = screen.targetSide == 1 ? screen.opponentUnits : screen.partyUnits;
		if (caster != null && skill != null
				&& (skill.scope != 0 || targets != null)
				&& (skill.scope != 1 || target != null)) {
			int homeX = caster.pixelX;
			int homeY = caster.pixelY;
			// The run-in goes to the canvas centre for area skills and beside the target for
			// single-target ones; with options[1] set, the caster stays in place.
			if (!GameData.options[1]) {
				screen.enqueueStep(caster, BattleStep.animate(caster, 13, -1, -1, null, caster.mirrored));
				short x = 0;
				short y = 0;
				switch (skill.scope) {
					case 0:
						x = (short) GameCanvas.centerX;
						y = (short) GameCanvas.centerY;
						break;
					case 1:
						x = (short) (screen.targetUnit.pixelX + screen.targetUnit.width / 2 + caster.width / 2);
						y = (short) screen.targetUnit.pixelY;
						break;
					default:
						break;
				}
				screen.enqueueStep(caster, BattleStep.moveTo(x, y + 1, caster, 8, 2));
			}
			screen.enqueueStep(caster, BattleStep.animate(caster, skill.stats[22], 0, 8, null, caster.mirrored));
			screen.enqueueStep(caster, BattleStep.useEffect(skill, caster, target, targets));
			BattleStep[][] hits = null;
			switch (skill.scope) {
				case 0:
					hits = new BattleStep[targets.length][];
					for (int i = 0; i < targets.length; i++) {
						hits[i] = screen.buildEffectSteps(skill,
								caster, targets[i]);
					}
					break;
				case 1:
					(hits = new BattleStep[1][])[0] = screen.buildEffectSteps(
							skill, caster, target);
					break;
				default:
					break;
			}
			screen.enqueueStep(caster, BattleStep.parallel(hits));
			if (!GameData.options[1]) {
				screen.enqueueStep(caster, BattleStep.animate(caster, 14, -1, -1, null, caster.mirrored));
				screen.enqueueStep(caster,
						BattleStep.moveTo((short) homeX, (short) homeY, caster, 8, 2));
			}
			screen.enqueueStep(caster, buildIdleStep(caster));
		}
		screen.pendingPhase = 1;
	}
}
