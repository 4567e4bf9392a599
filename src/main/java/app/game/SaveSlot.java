/*
 * Holds one saved game: options, map and entry tile, flag bytes, gold, a 256-slot inventory,
 * equipment, hero units, per-map state blobs, records, a pending script and achievement points.
 * captureGameState fills the slot from GameData, and restoreGameState writes it back. serialize
 * and load turn the slot into bytes and back, field by field in one fixed order, so every writer
 * and reader must keep that order in step. loadLegacy and serializeLegacy are variant layouts, and
 * inheritPreviousChapter carries chosen items and hero stat 0 into a new start.
 */
package app.game;

import app.asset.MathUtil;
import app.script.BattleStep;
import app.slot.Slot;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SaveSlot {
    private String savedTime = "";
    private int mapId = 0;
    private String mapName = null;
    private int posX = 0;
    private int posY = 0;
    private byte[] flags = null;
    private int gold = 0;
    /**
     * The heroes from units that GameData.filterInParty picks; draw shows them.
     */
    private Unit[] partyUnits = null;
    private Unit[] units = null;
    /**
     * Indexed by slot number 0–255, matching the single byte used for slot indices in the stream;
     * null marks an empty slot.
     */
    private Slot[] inventory = new Slot[256];
    /**
     * Maps an Integer map key to a raw byte[] state; in the stream each key keeps only its low 8
     * bits.
     */
    private Hashtable mapStates = null;
    private int[][] equipment = null;
    public static int drawHeight = 0;
    private boolean showFollowers = true;
    private Vector records = new Vector();
    private boolean simpleBattle = false;
    private boolean dynamicMap = true;
    private boolean hardMode = true;
    private short achievementPoints = 0;
    private BattleStep pendingScript = null;
    /**
     * Item ids that inheritPreviousChapter carries over when found in the inventory or equipment.
     */
    private static final int[] inheritedItemIds = new int[]{153, 158, 176, 1010, 1011, 1012, 1013, 1014, 1015, 1016};

    public SaveSlot() {
        this.mapStates = new Hashtable();
    }

    /**
     * Reads the full layout written by serialize. Any exception is printed and returns false, and
     * the slot may then hold a mix of new and old values.
     */
    public final boolean load(DataInputStream dataInputStream) {
        try {
            this.simpleBattle = dataInputStream.readBoolean();
            this.dynamicMap = dataInputStream.readBoolean();
            this.hardMode = dataInputStream.readBoolean();
            this.mapId = dataInputStream.readInt();
            this.mapName = dataInputStream.readUTF();
            this.posX = dataInputStream.readInt();
            this.posY = dataInputStream.readInt();
            // The flag block is a short length followed by that many bytes.
            this.flags = new byte[dataInputStream.readShort()];
            dataInputStream.read(this.flags);
            this.gold = dataInputStream.readInt();
            readInventory(dataInputStream);
            // The row count comes from one byte. Each row has one short per entry of
            // Unit.slotTypes, so writer and reader must agree on that table's length.
            this.equipment = new int[dataInputStream.readByte()][Unit.slotTypes.length];
            for (int i = 0; i < this.equipment.length; i++) {
                for (int j = 0; j < this.equipment[i].length; j++) {
                    this.equipment[i][j] = dataInputStream.readShort();
                }
            }
            int unitCount = dataInputStream.readByte();
            this.units = new Unit[unitCount];
            for (int i = 0; i < unitCount; i++) {
                this.units[i] = new Unit();
                this.units[i].readState(dataInputStream);
                // typeId from the saved state indexes GameData.heroAnimSets directly, so it must
                // lie inside that array.
                this.units[i].animSet = GameData.heroAnimSets[this.units[i].typeId];
                this.units[i].setAnimation(1, -1);
            }
            this.partyUnits = GameData.filterInParty(this.units);
            readMapStates(dataInputStream);
            this.savedTime = dataInputStream.readUTF();
            this.showFollowers = dataInputStream.readBoolean();
            this.records = GameData.readRecords(dataInputStream);
            // A marker byte of 1 means a BattleStep follows; any other value means no script, and
            // pendingScript keeps whatever it held before.
            if (dataInputStream.readByte() == 1) {
                this.pendingScript = BattleStep.parse(dataInputStream, null);
            }
            this.achievementPoints = dataInputStream.readShort();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the same fields as load in the same order but stops after the records. pendingScript
     * and achievementPoints keep their current values, and any later bytes in the stream are left
     * unread.
     */
    public final boolean loadLegacy(DataInputStream dataInputStream) {
        try {
            this.simpleBattle = dataInputStream.readBoolean();
            this.dynamicMap = dataInputStream.readBoolean();
            this.hardMode = dataInputStream.readBoolean();
            this.mapId = dataInputStream.readInt();
            this.mapName = dataInputStream.readUTF();
            this.posX = dataInputStream.readInt();
            this.posY = dataInputStream.readInt();
            this.flags = new byte[dataInputStream.readShort()];
            dataInputStream.read(this.flags);
            this.gold = dataInputStream.readInt();
            readInventory(dataInputStream);
            this.equipment = new int[dataInputStream.readByte()][Unit.slotTypes.length];
            for (int i = 0; i < this.equipment.length; i++) {
                for (int j = 0; j < this.equipment[i].length; j++) {
                    this.equipment[i][j] = dataInputStream.readShort();
                }
            }
            int unitCount = dataInputStream.readByte();
            this.units = new Unit[unitCount];
            for (int i = 0; i < unitCount; i++) {
                this.units[i] = new Unit();
                this.units[i].readState(dataInputStream);
                this.units[i].animSet = GameData.heroAnimSets[this.units[i].typeId];
                this.units[i].setAnimation(1, -1);
            }
            this.partyUnits = GameData.filterInParty(this.units);
            readMapStates(dataInputStream);
            this.savedTime = dataInputStream.readUTF();
            this.showFollowers = dataInputStream.readBoolean();
            this.records = GameData.readRecords(dataInputStream);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the layout that load reads. Any exception is printed and returns null, so callers
     * must check for null.
     */
    public final byte[] serialize() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(this.simpleBattle);
            dataOutputStream.writeBoolean(this.dynamicMap);
            dataOutputStream.writeBoolean(this.hardMode);
            dataOutputStream.writeInt(this.mapId);
            // writeUTF throws on a null mapName, which turns the whole call into a null return;
            // captureGameState or load must have run first.
            dataOutputStream.writeUTF(this.mapName);
            dataOutputStream.writeInt(this.posX);
            dataOutputStream.writeInt(this.posY);
            dataOutputStream.writeShort(this.flags.length);
            dataOutputStream.write(this.flags);
            dataOutputStream.writeInt(this.gold);
            writeInventory(dataOutputStream);
            dataOutputStream.writeByte(this.equipment.length);
            for (int i = 0; i < this.equipment.length; i++) {
                for (int j = 0; j < this.equipment[i].length; j++) {
                    dataOutputStream.writeShort(this.equipment[i][j]);
                }
            }
            dataOutputStream.writeByte(this.units.length);
            for (int i = 0; i < this.units.length; i++) {
                // Each unit writes its own state block, which load reads back with Unit.readState.
                dataOutputStream.write(this.units[i].writeState());
            }
            writeMapStates(dataOutputStream);
            dataOutputStream.writeUTF(this.savedTime);
            dataOutputStream.writeBoolean(this.showFollowers);
            dataOutputStream.write(GameData.serializeRecords(this.records));
            byte[] stepBytes = null;
            if (this.pendingScript != null) {
                stepBytes = this.pendingScript.toBytes();
            }
            // A marker byte of 1 followed by the script bytes, or a single 0 when there is no
            // script or toBytes returns null; load and loadLegacy read the same marker.
            if (stepBytes != null) {
                dataOutputStream.writeByte(1);
                dataOutputStream.write(stepBytes);
            } else {
                dataOutputStream.writeByte(0);
            }
            dataOutputStream.writeShort(this.achievementPoints);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            MathUtil.closeQuietly(byteArrayOutputStream);
            MathUtil.closeQuietly(dataOutputStream);
        }
    }

    /**
     * Matches serialize except that the map-state table is written with a count of zero; the
     * pending script and achievement points are still written.
     */
    public final byte[] serializeLegacy() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(this.simpleBattle);
            dataOutputStream.writeBoolean(this.dynamicMap);
            dataOutputStream.writeBoolean(this.hardMode);
            dataOutputStream.writeInt(this.mapId);
            dataOutputStream.writeUTF(this.mapName);
            dataOutputStream.writeInt(this.posX);
            dataOutputStream.writeInt(this.posY);
            dataOutputStream.writeShort(this.flags.length);
            dataOutputStream.write(this.flags);
            dataOutputStream.writeInt(this.gold);
            writeInventory(dataOutputStream);
            dataOutputStream.writeByte(this.equipment.length);
            for (int i = 0; i < this.equipment.length; i++) {
                for (int j = 0; j < this.equipment[i].length; j++) {
                    dataOutputStream.writeShort(this.equipment[i][j]);
                }
            }
            dataOutputStream.writeByte(this.units.length);
            for (int i = 0; i < this.units.length; i++) {
                dataOutputStream.write(this.units[i].writeState());
            }
            // map states are written as empty
            dataOutputStream.writeShort(0);
            dataOutputStream.writeUTF(this.savedTime);
            dataOutputStream.writeBoolean(this.showFollowers);
            dataOutputStream.write(GameData.serializeRecords(this.records));
            byte[] stepBytes = null;
            if (this.pendingScript != null) {
                stepBytes = this.pendingScript.toBytes();
            }
            if (stepBytes != null) {
                dataOutputStream.writeByte(1);
                dataOutputStream.write(stepBytes);
            } else {
                dataOutputStream.writeByte(0);
            }
            dataOutputStream.writeShort(this.achievementPoints);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            MathUtil.closeQuietly(byteArrayOutputStream);
            MathUtil.closeQuietly(dataOutputStream);
        }
    }

    /**
     * The format is a short entry count, then for each entry a key byte and a short length
     * followed by the bytes. A null value is written with length 0, and readMapStates skips such
     * entries, so they are gone after reloading. Hashtable order is unspecified, but the reader
     * does not depend on it.
     */
    private void writeMapStates(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort((short) this.mapStates.size());
        Enumeration keys = this.mapStates.keys();
        Integer key = null;
        byte[] data = null;
        while (keys.hasMoreElements()) {
            key = (Integer) keys.nextElement();
            // Only the low 8 bits of the key are written, and readMapStates reads them back
            // unsigned, so keys 0–255 survive a round trip unchanged.
            dataOutputStream.writeByte(key.shortValue());
            data = (byte[]) this.mapStates.get(key);
            if (data == null) {
                dataOutputStream.writeShort(0);
            } else {
                dataOutputStream.writeShort(data.length);
                dataOutputStream.write(data);
            }
        }
    }

    /**
     * The format is one count byte, then for each non-null slot its index byte, item id short and
     * count byte. A null inventory writes count 0.
     */
    private void writeInventory(DataOutputStream dataOutputStream) throws IOException {
        int count = 0;
        if (this.inventory == null) {
            dataOutputStream.writeByte(0);
            return;
        }
        // A first pass counts the filled slots, because the count must come before the entries in
        // the stream.
        for (int i = 0; i < this.inventory.length; i++) {
            if (this.inventory[i] != null) {
                count++;
            }
        }
        dataOutputStream.writeByte(MathUtil.toByte(count));
        for (int i = 0; i < this.inventory.length; i++) {
            if (this.inventory[i] != null) {
                dataOutputStream.writeByte(i);
                dataOutputStream.writeShort(this.inventory[i].item.id);
                // Each stack count is a single byte, and readInventory reads it back unsigned
                // (0–255).
                dataOutputStream.writeByte(this.inventory[i].count);
            }
        }
    }

    /**
     * Fills entries of the existing 256-slot array without clearing it; slots not named in the
     * stream keep their prior contents, which are null on a new SaveSlot.
     */
    private void readInventory(DataInputStream dataInputStream) throws IOException {
        // The count byte is read unsigned, so a stored byte above 127 counts as 128–255 entries
        // rather than a negative number.
        short count = MathUtil.toUnsigned(dataInputStream.readByte());
        if (count <= 0) {
            return;
        }
        int index = 0;
        for (int i = 0; i < count; i++) {
            index = MathUtil.unsigned(dataInputStream.readByte());
            Slot slot = new Slot();
            // GameData.getItem resolves the saved id into an item object; the slot holds that
            // object, not the raw id.
            slot.item = GameData.getItem(dataInputStream.readShort());
            slot.count = MathUtil.unsigned(dataInputStream.readByte());
            this.inventory[index] = slot;
        }
    }

    private void readMapStates(DataInputStream dataInputStream) throws IOException {
        int key;
        short count = dataInputStream.readShort();
        byte[] data = null;
        for (int i = 0; i < count; i++) {
            key = MathUtil.unsigned(dataInputStream.readByte());
            short length = dataInputStream.readShort();
            // An entry of length 0 or less is consumed but not stored, so an earlier value under
            // the same key stays.
            if (length > 0) {
                data = new byte[length];
                dataInputStream.read(data);
                this.mapStates.put(new Integer(key), data);
            }
        }
    }

    /**
     * Units are copied with Unit.copy. flags, mapStates, equipment and records are the same
     * objects GameData holds, so changes made through GameData after this call show up in this
     * slot until it is serialized.
     */
    public final void captureGameState() {
        this.simpleBattle = GameData.options[1];
        this.dynamicMap = GameData.options[2];
        this.hardMode = GameData.licensed;
        this.mapId = GameData.mapEngine.mapId;
        this.mapName = GameData.mapEngine.getMapName();
        // The slot stores the lead hero's tile, not pixels; restoreGameState hands it back as the
        // entry tile.
        this.posX = GameData.activeHeroes[0].getTileX();
        this.posY = GameData.activeHeroes[0].getTileY();
        this.flags = GameData.flagTable;
        this.gold = GameData.gold;
        this.units = new Unit[GameData.heroes.length];
        for (int i = 0; i < GameData.heroes.length; i++) {
            this.units[i] = GameData.heroes[i].copy();
            this.units[i].animSet = GameData.heroAnimSets[this.units[i].typeId];
            this.units[i].setAnimation(1, -1);
        }
        this.partyUnits = GameData.filterInParty(this.units);
        this.inventory = GameData.getInventory();
        this.mapStates = GameData.savedDataCache;
        // This string is shown by draw and saved as-is; it is not parsed.
        this.savedTime = MathUtil.getTimeString();
        this.equipment = GameData.equipment;
        this.showFollowers = GameData.showFollowers;
        this.records = GameData.records;
        this.pendingScript = GameData.taskScript;
        this.achievementPoints = GameData.achievementPoints;
    }

    /**
     * Sets the entry map and tile for a later map load rather than loading the map now. Heroes are
     * copied again, so editing GameData.heroes does not change this slot's units.
     */
    public final void restoreGameState() {
        GameData.options[1] = this.simpleBattle;
        GameData.options[2] = this.dynamicMap;
        GameData.licensed = this.hardMode;
        GameData.entryMapId = this.mapId;
        GameData.entryTileX = this.posX;
        GameData.entryTileY = this.posY;
        GameData.flagTable = this.flags;
        GameData.gold = this.gold;
        GameData.setInventory(this.inventory);
        GameData.heroes = new Unit[this.units.length];
        for (int i = 0; i < GameData.heroes.length; i++) {
            GameData.heroes[i] = this.units[i].copy();
            // copy() is followed by setting animSet, so each restored hero shares its animation
            // set with the slot's unit.
            GameData.heroes[i].animSet = this.units[i].animSet;
        }
        GameData.activeHeroes = GameData.filterInParty(GameData.heroes);
        GameData.savedDataCache = this.mapStates;
        GameData.equipment = this.equipment;
        GameData.showFollowers = this.showFollowers;
        GameData.records = this.records;
        GameData.taskScript = this.pendingScript;
        GameData.achievementPoints = this.achievementPoints;
    }

    /**
     * Meant to be called on a slot read from an earlier save. It sets a fixed entry map and tile,
     * adds inherited items, and raises hero stat 0, working on the GameData.heroes already
     * present.
     */
    public final void inheritPreviousChapter() {
        GameData.entryMapId = 169;
        GameData.entryTileX = 7;
        GameData.entryTileY = 10;
        // GameData.countItem(id, 1) is called once for each matching inventory slot, whatever that
        // slot's stack count, so a slot holding five of an inherited item still adds one.
        for (int i = 0; this.inventory != null && i < this.inventory.length; i++) {
            if (this.inventory[i] != null) {
                for (int j = 0; j < inheritedItemIds.length; j++) {
                    if (this.inventory[i].item != null && this.inventory[i].item.id == inheritedItemIds[j]) {
                        GameData.countItem(this.inventory[i].item.id, 1);
                    }
                }
            }
        }
        // Equipped items are scanned the same way, with one countItem call for each matching
        // equipment entry.
        for (int i = 0; this.equipment != null && i < this.equipment.length; i++) {
            for (int j = 0; j < this.equipment[i].length; j++) {
                for (int k = 0; k < inheritedItemIds.length; k++) {
                    if (this.equipment[i][j] == inheritedItemIds[k]) {
                        GameData.countItem(this.equipment[i][j], 1);
                    }
                }
            }
        }
        if (this.units != null) {
            int typeId = 0;
            for (int i = 0; i < this.units.length; i++) {
                typeId = this.units[i].typeId;
                // The new stat 0 is min(30, max(saved stat 0, base column 9)). For saved 25 with
                // base 10 it is 25, for saved 40 it is 30, and for saved 5 it is 10.
                int level = Math.max(this.units[i].getStat(0), Unit.baseStats[typeId][9]);
                // Stat 0 is reset to the base value before recalcStats, and the raised value is
                // set afterwards. GameData.heroes[i] must exist and be index-aligned with this
                // slot's units.
                GameData.heroes[i].stats[0] = Unit.baseStats[typeId][9];
                GameData.heroes[i].recalcStats();
                GameData.heroes[i].setStat((byte) 0, Math.min(30, level));
            }
        }
        // The party list is rebuilt after the stat changes, so it refers to the updated heroes.
        GameData.activeHeroes = GameData.filterInParty(GameData.heroes);
        GameData.records = this.records;
    }

    /**
     * Draws a slot summary: map name at top left and time at top right, the gold icon and amount
     * one line lower, then the party units in quarter-width columns.
     */
    public final void draw(Graphics graphics, int x, int y, int width) {
        // The first unit's column starts a quarter of the width in; with width 240, units sit at
        // x+60, x+120, x+180 and x+240.
        int unitsX = x + (width / 4);
        // 16777215 is the RGB value 0xFFFFFF, which is white in Graphics.setColor.
        graphics.setColor(16777215);
        graphics.drawString(this.mapName, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(this.savedTime, x + width, y, Graphics.TOP | Graphics.RIGHT);
        int goldY = y + MathUtil.lineHeight;
        graphics.drawImage(GameData.moneyIcon, x, goldY, Graphics.TOP | Graphics.LEFT);
        MathUtil.drawNumber(graphics, GameData.whiteDigits, this.gold, GameData.whiteDigitWidth + x + GameData.moneyIcon.getWidth(), goldY);
        // Units are drawn from a baseline 50 pixels below the line after the gold row.
        int unitsY = goldY + MathUtil.lineHeight + 50;
        for (int i = 0; i < this.partyUnits.length; i++) {
            // Advancing the frame here animates the party while the slot list is redrawn.
            this.partyUnits[i].updateFrame();
            this.partyUnits[i].draw(graphics, unitsX + ((width * i) / 4), unitsY);
            // Each unit's stat 0 is drawn in yellow digits above the icon, and the icon is drawn
            // just above the unit's baseline, both offset 10 pixels right of the unit.
            MathUtil.drawNumber(graphics, GameData.yellowDigits, this.partyUnits[i].getStat(0), unitsX + ((width * i) / 4) + 10, unitsY - (GameData.yellowDigits.getHeight() + GameData.iconStrip.getHeight()));
            GameData.drawIcon(graphics, (byte) 2, unitsX + ((width * i) / 4) + 10, unitsY - GameData.iconStrip.getHeight());
        }
    }
}
