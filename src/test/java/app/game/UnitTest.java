package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import app.screen.StatsPanel;
import app.slot.Slot;
import app.ui.BaseScreen;
import app.ui.Panels;
import app.widget.Command2;
import app.widget.Dialog;
import app.widget.EquipForm;
import effect.BaseEffect;
import effect.SkillEffect;
import main.GameHarness;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero and item model of a new game: stats, level-up, equipment, items, skills, status and save state. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitTest {

	/**
	 * The tests share one game and run in name order. a_, b_ and c_ build on the party, the
	 * unprefixed tests mostly use copies from hero(), and y_ and z_ run last on the lead hero.
	 */
	@BeforeClass
	public static void startInMap() throws Exception {
		Panels.startInMap();
	}

	/** A copy of a hero from /c.dat, with full HP/MP. */
	static Unit hero(int id) {
		Unit unit = GameData.heroes[id].copy();
		// Stat 2 is HP and stat 4 is MP; both start full so damage and cost checks begin from
		// known values.
		unit.revive();
		unit.setStat((byte) 4, unit.getMaxMp());
		return unit;
	}

	static SkillEffect skill(int id) {
		BaseEffect effect = GameData.getItem(id);
		// Items are looked up first, so an id used by both names the item.
		return (SkillEffect) (effect != null ? effect : GameData.findSkill(id));
	}

	/** Waits for a dialog other than the given one on top and presses the keys, returning the dialog. */
	static Command2 answer(Command2 previous, String keys) {
		// Only a dialog other than the previous one counts, so a chained answer never presses into
		// the dialog it just answered.
		final Command2 before = previous;
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return BaseScreen.peekPanel() instanceof Dialog && BaseScreen.peekPanel() != before;
			}
		}, 5000);
		Command2 dialog = BaseScreen.peekPanel();
		GameHarness.pause(100);
		GameHarness.keys(keys);
		return dialog;
	}

	static void closeWindow() {
		Panels.waitForTop(EquipForm.class);
		// -7 closes the window; depth 1 means only the map is left.
		GameHarness.press(-7);
		Panels.waitForDepth(1);
	}

	static int field(Object owner, String name) throws Exception {
		return ((Integer) object(owner, name)).intValue();
	}

	static Object object(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Steps through every row of the item window's page and checks that its bar shows that row's description. */
	static void eachRowShowsItsOwnDescription() throws Exception {
		Object page = Panels.firstPage(Panels.top());
		java.util.Vector ids = (java.util.Vector) object(page, "itemIds");
		// Each step covers one row; 56 ('8') moves the selection down, so the loop visits every
		// row once.
		for (int i = 0; i < ids.size(); i++) {
			int row = ((app.widget.ListMenu) object(page, "menuList")).getSelectedIndex();
			String[] lines = (String[]) object(object(page, "commandBar"), "lines");
			StringBuffer shown = new StringBuffer();
			for (int j = 0; j < lines.length; j++) {
				shown.append(lines[j]);
			}
			// The bar's wrapped lines, joined, must give the description of the item in the
			// selected row.
			assertEquals(GameData.getSlotItem(((Integer) ids.elementAt(row)).intValue()).getDescription(), shown.toString());
			GameHarness.press(56);
		}
	}

	@Test
	public void a_newGameHasTheCdatHeroesAndTheStatusWindowShowsThem() throws Exception {
		assertEquals(4, GameData.heroes.length);
		assertEquals(1, GameData.activeHeroes.length);
		Unit lead = GameData.activeHeroes[0];
		assertEquals("陈靖仇", lead.name);
		assertEquals(1, lead.getStat(0));
		assertEquals(180, lead.getStat(2));
		assertEquals(lead.getMaxHp(), lead.getStat(2));
		assertEquals(40, lead.getStat(4));
		assertEquals(10 + 12, lead.getAttack());
		assertEquals(5 + 10, lead.getDefence());
		assertEquals(skill(100), lead.getMagicAt(0));
		assertEquals(skill(594), lead.getSpecials().elementAt(0));
		assertEquals(3, GameData.heroes[3].getStat(0));
		// Max HP grows for each level above 1. Hero 3 at level 3 has 220 + 28 × 2; the lead at
		// level 3 has 180 + 25 × 2.
		assertEquals(220 + 28 * 2, GameData.heroes[3].getMaxHp());
		GameHarness.press('7');
		Panels.waitForTop(EquipForm.class);
		Object page = Panels.firstPage(Panels.top());
		assertTrue(page instanceof StatsPanel);
		assertEquals(180, field(page, "hp"));
		assertEquals(lead.getAttack(), field(page, "attack"));
		assertEquals(lead.getNextLevelExp(), field(page, "nextLevelExp"));
		closeWindow();
	}

	@Test
	public void b_itemsWindowHealsTheChosenHeroOrTheWholePartyAndUsedUpRowsLeaveTheirDescriptions() throws Exception {
		// Hero 1 joins here, and c_ reuses it as the second party member.
		GameData.activateHero(GameData.heroes[1]);
		Unit[] party = GameData.activeHeroes;
		party[0].setStat((byte) 2, 50);
		party[1].setStat((byte) 2, 10);
		GameData.countItem(4, 2);
		GameData.countItem(14, 1);
		GameHarness.press('1');
		Panels.waitForTop(EquipForm.class);
		GameHarness.press(53);
		// use, then the second hero of the list
		answer(answer(null, "5"), "85");
		Panels.waitForTop(EquipForm.class);
		// Item 4 heals 60 (10 to 70), and only the hero picked.
		assertEquals(50, party[0].getStat(2));
		assertEquals(70, party[1].getStat(2));
		assertEquals(1, GameData.countOwned(GameData.getItem(4)));
		// the all-party medicine heals half of each hero's maximum
		GameHarness.press(56);
		GameHarness.press(53);
		answer(answer(null, "5"), "5");
		Panels.waitForTop(EquipForm.class);
		// Each hero gains half their maximum: 180 / 2 = 90 for the lead, 140 / 2 = 70 for hero 1.
		assertEquals(50 + 90, party[0].getStat(2));
		assertEquals(70 + 70, party[1].getStat(2));
		assertEquals(0, GameData.countOwned(GameData.getItem(14)));
		eachRowShowsItsOwnDescription();
		closeWindow();
	}

	@Test
	public void c_magicWindowSkillCostsMpAndHealsOrRefusesWithoutMp() {
		// Run alone, c_ has no second hero yet; after b_ it already has one.
		if (GameData.activeHeroes.length < 2) {
			GameData.activateHero(GameData.heroes[1]);
		}
		Unit lead = GameData.activeHeroes[0];
		Unit healer = GameData.activeHeroes[1];
		lead.setStat((byte) 2, 20);
		healer.setStat((byte) 4, 15);
		// the healer's page, her spring-heal spell, use, on the leader
		GameHarness.press('3');
		Panels.waitForTop(EquipForm.class);
		GameHarness.press(54);
		GameHarness.press(53);
		answer(answer(null, "5"), "5");
		Panels.waitForTop(EquipForm.class);
		// The spell costs 10 MP (15 to 5) and heals 120 (20 to 140).
		assertEquals(140, lead.getStat(2));
		assertEquals(5, healer.getStat(4));
		GameHarness.press(53);
		answer(answer(null, "5"), "5");
		Panels.waitForTop(EquipForm.class);
		// With 5 MP the spell is refused, and neither HP nor MP changes.
		assertEquals(140, lead.getStat(2));
		assertEquals(5, healer.getStat(4));
		closeWindow();
	}

	@Test
	public void physicalDamageFromAttackAndDefenceHalvedWhenDefendingDoubledOnCritical() {
		Unit lead = hero(0);
		Monster2 wolf = GameData.loadMonster((short) 2);
		// attack 10 + 12 against defence 6 + 6: 22 - 6 = 16, then 90..110 %
		for (int i = 0; i < 50; i++) {
			int normal = lead.calcDamage(wolf, false);
			// 16 × 90 % = 14.4 and 16 × 110 % = 17.6, truncated to 14..17.
			assertTrue(normal + "", normal >= 14 && normal <= 17);
			int critical = lead.calcDamage(wolf, true);
			assertTrue(critical + "", critical >= 28 && critical <= 34);
			wolf.defending = true;
			int defended = lead.calcDamage(wolf, false);
			assertTrue(defended + "", defended >= 7 && defended <= 8);
			wolf.defending = false;
		}
		Monster2 boss = GameData.loadMonster((short) 3);
		boss.addStat((byte) 13, 500);
		// However high the defence, a hit does at least 1.
		assertEquals(1, lead.calcDamage(boss, false));
	}

	@Test
	public void skillDamageFollowsTheTargetsElementAffinity() throws Exception {
		Unit lead = hero(0);
		// hero 0 is metal: 70 % from metal (bit 1), 130 % from wood (bit 2), 100 % otherwise or without element
		assertEquals(-70, Unit.calcSkillDamage(1, 100, lead));
		assertEquals(-130, Unit.calcSkillDamage(2, 100, lead));
		assertEquals(-100, Unit.calcSkillDamage(8, 100, lead));
		assertEquals(-100, Unit.calcSkillDamage(0, 100, lead));
		// the fire ball (fire, 60) on the metal wolf and on the fire boss (50 % from fire), paying 8 MP
		Monster2 wolf = GameData.loadMonster((short) 2);
		Monster2 boss = GameData.loadMonster((short) 3);
		skill(100).apply(lead, wolf, null);
		skill(100).apply(lead, boss, null);
		assertEquals(90 - 60, wolf.getStat(2));
		assertEquals(190 - 30, boss.getStat(2));
		// Two casts at 8 MP each.
		assertEquals(40 - 16, lead.getStat(4));
		// against the heroes' side a damage spell does 50..99 %, the number shown before it lands
		for (int i = 0; i < 5; i++) {
			// A fresh copy each round starts at 140 HP.
			Unit other = hero(1);
			Sprite[] shown = skill(100).buildSprites(wolf, other);
			skill(100).apply(wolf, other, null);
			int lost = 140 - other.getStat(2);
			// 50..99 % of 60 is 30..59; the check allows up to 60.
			assertTrue(lost + "", lost >= 30 && lost <= 60);
			// The sprite built before apply already carries the damage that apply then deals.
			assertEquals(lost, field(shown[0], "value"));
		}
	}

	@Test
	public void expRaisesLevelsRestoresAndTeachesEachLevelsMagicUpToTheCap() {
		Unit lead = hero(0);
		lead.setStat((byte) 2, 1);
		// One exp short of level 3 stops at level 2, and level 2 teaches no magic.
		lead.addStat((byte) 1, lead.calcExpFor(3) - 1);
		assertEquals(2, lead.getStat(0));
		assertEquals(1, lead.getMagic().size());
		lead.addStat((byte) 1, 1);
		assertEquals(3, lead.getStat(0));
		assertEquals(180 + 25 * 2, lead.getMaxHp());
		// The level-up refills HP, which had been set to 1.
		assertEquals(lead.getMaxHp(), lead.getStat(2));
		// Stat 8 grows by 2 per level: 12 + 2 × 2 at level 3.
		assertEquals(12 + 2 * 2, lead.getStat(8));
		assertEquals(104, lead.getSkillIdAtLevel(3));
		assertEquals(skill(104), lead.getMagicAt(1));
		assertEquals(lead.calcExpFor(4), lead.getNextLevelExp());
		// setting the level (script command, chapter carry-over) grows the same way
		lead.setStat((byte) 0, 5);
		assertEquals(skill(102), lead.getMagicAt(2));
		// Setting the level also raises exp to at least that level's threshold.
		assertTrue(lead.getStat(1) >= lead.calcExpFor(5));
		lead.addStat((byte) 1, 1000000);
		// Any amount of exp stops at level 40.
		assertEquals(40, lead.getStat(0));
	}

	@Test
	public void y_equippingAddsTheItemsBonusesAndUnequippingOrConsumingItRemovesThem() {
		Unit lead = GameData.activeHeroes[0];
		int maxHp = lead.getMaxHp();
		int defence = lead.getDefence();
		int slot = GameData.countItem(70, 1);
		lead.equip(slot, 2);
		// Item 70 in slot 2 adds 20 max HP and 6 defence.
		assertEquals(maxHp + 20, lead.getMaxHp());
		assertEquals(defence + 6, lead.getDefence());
		assertEquals(70, lead.getEquipment()[2].id);
		assertEquals(2, lead.findItemSlot(slot));
		// an equipped item is not offered in the lists
		assertNull(GameData.listItemsByTypeCode((byte) 7, true));
		lead.unequip(2);
		assertEquals(maxHp, lead.getMaxHp());
		assertEquals(defence, lead.getDefence());
		lead.equip(slot, 2);
		GameData.consumeItem(GameData.getItem(70), 1);
		// Consuming an equipped item also takes it off the hero, along with its bonus.
		assertNull(lead.getEquipmentAt(2));
		assertEquals(defence, lead.getDefence());
	}

	@Test
	public void buffsReplaceEachOtherStatusesLastTheirTurnsAndCuresClearThem() throws Exception {
		Unit lead = hero(0);
		int defence = lead.getDefence();
		skill(104).apply(lead, lead, null);
		// Skill 104 raises defence by half for 3 turns; casting it again renews the buff instead
		// of stacking.
		assertEquals(defence * 3 / 2, lead.getDefence());
		assertEquals(3, lead.buffTurns[1]);
		skill(104).apply(lead, lead, null);
		assertEquals(defence * 3 / 2, lead.getDefence());
		lead.removeBuff(1);
		assertEquals(defence, lead.getDefence());
		// the seal lands with its 60 % chance and lasts 2 turns; a cure item lifts it
		Monster2 wolf = GameData.loadMonster((short) 2);
		// At 60 % the seal fails all 40 tries only with chance 0.4^40, so the loop practically
		// always ends sealed.
		for (int i = 0; i < 40 && !wolf.isSealed(); i++) {
			skill(106).apply(lead, wolf, null);
		}
		assertTrue(wolf.isSealed());
		assertEquals(2, wolf.getStatusTurns());
		skill(15).apply(lead, wolf, null);
		assertEquals(0, wolf.getStatus());
		// the revive medicine is the one that may target the fallen
		lead.setStat((byte) 2, 0);
		assertTrue(lead.isDead());
		skill(4).apply(lead, lead, null);
		// An ordinary medicine leaves a fallen hero dead.
		assertTrue(lead.isDead());
		assertTrue(skill(9).isRevive());
		skill(9).apply(lead, lead, null);
		// Skill 9 brings the hero back with 120 HP.
		assertEquals(120, lead.getStat(2));
		// a thrown item's percentages are unsigned bytes: 150 % raises the attack by half
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// This record is built by hand in the layout load reads: id 22, two strings, then the
		// bytes.
		out.writeShort(22);
		out.writeUTF("");
		out.writeUTF("");
		// (byte) 150 is stored as -106; load must read it unsigned to get 150 %.
		out.write(new byte[] {0, 0, 0, 1, 0, 0, 1, 0, 0, (byte) 150, 100, 100, 0, 0, 3});
		SkillEffect thrown = new SkillEffect((byte) 5);
		thrown.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		int attack = lead.getAttack();
		thrown.apply(lead, lead, null);
		assertEquals(attack * 150 / 100, lead.getAttack());
	}

	@Test
	public void theBagTakesAnEquipmentPieceOnlyWhileASlotIsFree() {
		Slot[] bag = GameData.getInventory();
		// The test uses a fresh 256-slot bag, and the real one goes back at the end.
		GameData.setInventory(new Slot[256]);
		GameData.countItem(70, 255);
		// Each equipment piece takes its own slot, so 255 pieces leave one slot free.
		assertTrue(GameData.canAddItem(70, 1));
		assertFalse(GameData.canAddItem(70, 2));
		GameData.countItem(70, 1);
		assertFalse(GameData.canAddItem(70, 1));
		// A full bag takes nothing, not even item 4.
		assertFalse(GameData.canAddItem(4, 1));
		GameData.setInventory(bag);
	}

	@Test
	public void z_heroStateAndTheSaveSlotSurviveARoundTrip() {
		Unit lead = GameData.activeHeroes[0];
		// This brings exp to exactly the level-4 threshold.
		lead.addStat((byte) 1, lead.calcExpFor(4) - lead.getStat(1));
		lead.addStat((byte) 8, 2);
		lead.setStat((byte) 2, 33);
		lead.addStatus((short) 2);
		lead.setStatusTurns(3);
		Unit copy = lead.copy();
		// A copy writes the same state bytes, stats and magic list.
		assertArrayEquals(lead.writeState(), copy.writeState());
		assertArrayEquals(lead.stats, copy.stats);
		assertEquals(lead.getMagic(), copy.getMagic());
		int slot = GameData.countItem(51, 1);
		lead.equip(slot, 0);
		int attack = lead.getAttack();
		SaveSlot saved = new SaveSlot();
		saved.captureGameState();
		byte[] bytes = saved.serialize();
		// Changes made after the capture must not reach the restored game.
		lead.unequip(0);
		lead.setStat((byte) 0, 9);
		GameData.consumeItem(GameData.getItem(51), 1);
		SaveSlot loaded = new SaveSlot();
		assertTrue(loaded.load(new DataInputStream(new ByteArrayInputStream(bytes))));
		loaded.restoreGameState();
		Unit back = GameData.activeHeroes[0];
		assertEquals(4, back.getStat(0));
		assertEquals(33, back.getStat(2));
		assertEquals(2, back.getStatus());
		assertEquals(3, back.getStatusTurns());
		// Item 51 comes back equipped although it was consumed after saving.
		assertEquals(51, back.getEquipmentAt(0).id);
		assertEquals(attack, back.getAttack());
		// Restoring builds new hero objects rather than reusing the live one.
		assertFalse(back == lead);
	}
}
