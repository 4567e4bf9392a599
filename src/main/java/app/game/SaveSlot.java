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
    private String label = "";
    private int mapId = 0;
    private String playerName = null;
    private int posX = 0;
    private int posY = 0;
    private byte[] tiles = null;
    private int tileSet = 0;
    private Unit[] sortedUnits = null;
    private Unit[] units = null;
    private Slot[] effects = new Slot[256];
    private Hashtable extraData = null;
    private int[][] equipment = null;
    public static int version = 0;
    private boolean autoBattle = true;
    private Vector items = new Vector();
    private boolean switchOne = false;
    private boolean switchTwo = true;
    private boolean hardMode = true;
    private short counter = 0;
    private BattleStep pendingItem = null;
    private static final int[] reservedIds = new int[]{153, 158, 176, 1010, 1011, 1012, 1013, 1014, 1015, 1016};

    public SaveSlot() {
        this.extraData = new Hashtable();
    }

    public final boolean load(DataInputStream dataInputStream) {
        try {
            this.switchOne = dataInputStream.readBoolean();
            this.switchTwo = dataInputStream.readBoolean();
            this.hardMode = dataInputStream.readBoolean();
            this.mapId = dataInputStream.readInt();
            this.playerName = dataInputStream.readUTF();
            this.posX = dataInputStream.readInt();
            this.posY = dataInputStream.readInt();
            this.tiles = new byte[dataInputStream.readShort()];
            dataInputStream.read(this.tiles);
            this.tileSet = dataInputStream.readInt();
            readEffects(dataInputStream);
            this.equipment = new int[dataInputStream.readByte()][Unit.slotTypes.length];
            for (int i = 0; i < this.equipment.length; i++) {
                for (int i2 = 0; i2 < this.equipment[i].length; i2++) {
                    this.equipment[i][i2] = dataInputStream.readShort();
                }
            }
            int readByte = dataInputStream.readByte();
            this.units = new Unit[readByte];
            for (int i3 = 0; i3 < readByte; i3++) {
                this.units[i3] = new Unit();
                this.units[i3].readState(dataInputStream);
                this.units[i3].animSet = GameData.itemList[this.units[i3].typeId];
                this.units[i3].setAnimation(1, -1);
            }
            this.sortedUnits = GameData.filterAlive(this.units);
            readExtraData(dataInputStream);
            this.label = dataInputStream.readUTF();
            this.autoBattle = dataInputStream.readBoolean();
            this.items = GameData.readRecords(dataInputStream);
            if (dataInputStream.readByte() == 1) {
                this.pendingItem = BattleStep.parse(dataInputStream, null);
            }
            this.counter = dataInputStream.readShort();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final boolean loadLegacy(DataInputStream dataInputStream) {
        try {
            this.switchOne = dataInputStream.readBoolean();
            this.switchTwo = dataInputStream.readBoolean();
            this.hardMode = dataInputStream.readBoolean();
            this.mapId = dataInputStream.readInt();
            this.playerName = dataInputStream.readUTF();
            this.posX = dataInputStream.readInt();
            this.posY = dataInputStream.readInt();
            this.tiles = new byte[dataInputStream.readShort()];
            dataInputStream.read(this.tiles);
            this.tileSet = dataInputStream.readInt();
            readEffects(dataInputStream);
            this.equipment = new int[dataInputStream.readByte()][Unit.slotTypes.length];
            for (int i = 0; i < this.equipment.length; i++) {
                for (int i2 = 0; i2 < this.equipment[i].length; i2++) {
                    this.equipment[i][i2] = dataInputStream.readShort();
                }
            }
            int readByte = dataInputStream.readByte();
            this.units = new Unit[readByte];
            for (int i3 = 0; i3 < readByte; i3++) {
                this.units[i3] = new Unit();
                this.units[i3].readState(dataInputStream);
                this.units[i3].animSet = GameData.itemList[this.units[i3].typeId];
                this.units[i3].setAnimation(1, -1);
            }
            this.sortedUnits = GameData.filterAlive(this.units);
            readExtraData(dataInputStream);
            this.label = dataInputStream.readUTF();
            this.autoBattle = dataInputStream.readBoolean();
            this.items = GameData.readRecords(dataInputStream);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final byte[] serialize() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(this.switchOne);
            dataOutputStream.writeBoolean(this.switchTwo);
            dataOutputStream.writeBoolean(this.hardMode);
            dataOutputStream.writeInt(this.mapId);
            dataOutputStream.writeUTF(this.playerName);
            dataOutputStream.writeInt(this.posX);
            dataOutputStream.writeInt(this.posY);
            dataOutputStream.writeShort(this.tiles.length);
            dataOutputStream.write(this.tiles);
            dataOutputStream.writeInt(this.tileSet);
            writeEffects(dataOutputStream);
            dataOutputStream.writeByte(this.equipment.length);
            for (int i = 0; i < this.equipment.length; i++) {
                for (int i2 = 0; i2 < this.equipment[i].length; i2++) {
                    dataOutputStream.writeShort(this.equipment[i][i2]);
                }
            }
            dataOutputStream.writeByte(this.units.length);
            for (int i3 = 0; i3 < this.units.length; i3++) {
                dataOutputStream.write(this.units[i3].writeState());
            }
            writeExtraData(dataOutputStream);
            dataOutputStream.writeUTF(this.label);
            dataOutputStream.writeBoolean(this.autoBattle);
            dataOutputStream.write(GameData.serializeRecords(this.items));
            byte[] stepBytes = null;
            if (this.pendingItem != null) {
                stepBytes = this.pendingItem.toBytes();
            }
            if (stepBytes != null) {
                dataOutputStream.writeByte(1);
                dataOutputStream.write(stepBytes);
            } else {
                dataOutputStream.writeByte(0);
            }
            dataOutputStream.writeShort(this.counter);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            MathUtil.closeQuietly(byteArrayOutputStream);
            MathUtil.closeQuietly(dataOutputStream);
        }
    }

    public final byte[] serializeLegacy() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(this.switchOne);
            dataOutputStream.writeBoolean(this.switchTwo);
            dataOutputStream.writeBoolean(this.hardMode);
            dataOutputStream.writeInt(this.mapId);
            dataOutputStream.writeUTF(this.playerName);
            dataOutputStream.writeInt(this.posX);
            dataOutputStream.writeInt(this.posY);
            dataOutputStream.writeShort(this.tiles.length);
            dataOutputStream.write(this.tiles);
            dataOutputStream.writeInt(this.tileSet);
            writeEffects(dataOutputStream);
            dataOutputStream.writeByte(this.equipment.length);
            for (int i = 0; i < this.equipment.length; i++) {
                for (int i2 = 0; i2 < this.equipment[i].length; i2++) {
                    dataOutputStream.writeShort(this.equipment[i][i2]);
                }
            }
            dataOutputStream.writeByte(this.units.length);
            for (int i3 = 0; i3 < this.units.length; i3++) {
                dataOutputStream.write(this.units[i3].writeState());
            }
            // extra data is written as empty
            dataOutputStream.writeShort(0);
            dataOutputStream.writeUTF(this.label);
            dataOutputStream.writeBoolean(this.autoBattle);
            dataOutputStream.write(GameData.serializeRecords(this.items));
            byte[] stepBytes = null;
            if (this.pendingItem != null) {
                stepBytes = this.pendingItem.toBytes();
            }
            if (stepBytes != null) {
                dataOutputStream.writeByte(1);
                dataOutputStream.write(stepBytes);
            } else {
                dataOutputStream.writeByte(0);
            }
            dataOutputStream.writeShort(this.counter);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            MathUtil.closeQuietly(byteArrayOutputStream);
            MathUtil.closeQuietly(dataOutputStream);
        }
    }

    private void writeExtraData(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort((short) this.extraData.size());
        Enumeration keys = this.extraData.keys();
        Integer key = null;
        byte[] data = null;
        while (keys.hasMoreElements()) {
            key = (Integer) keys.nextElement();
            dataOutputStream.writeByte(key.shortValue());
            data = (byte[]) this.extraData.get(key);
            if (data == null) {
                dataOutputStream.writeShort(0);
            } else {
                dataOutputStream.writeShort(data.length);
                dataOutputStream.write(data);
            }
        }
    }

    private void writeEffects(DataOutputStream dataOutputStream) throws IOException {
        int i = 0;
        if (this.effects == null) {
            dataOutputStream.writeByte(0);
            return;
        }
        for (int i2 = 0; i2 < this.effects.length; i2++) {
            if (this.effects[i2] != null) {
                i++;
            }
        }
        dataOutputStream.writeByte(MathUtil.toByte(i));
        for (int i3 = 0; i3 < this.effects.length; i3++) {
            if (this.effects[i3] != null) {
                dataOutputStream.writeByte(i3);
                dataOutputStream.writeShort(this.effects[i3].item.id);
                dataOutputStream.writeByte(this.effects[i3].count);
            }
        }
    }

    private void readEffects(DataInputStream dataInputStream) throws IOException {
        short count = MathUtil.toUnsigned(dataInputStream.readByte());
        if (count <= 0) {
            return;
        }
        int i = 0;
        for (int i2 = 0; i2 < count; i2++) {
            i = MathUtil.unsigned((int) dataInputStream.readByte());
            Slot slot = new Slot();
            slot.item = GameData.getItem((int) dataInputStream.readShort());
            slot.count = MathUtil.unsigned((int) dataInputStream.readByte());
            this.effects[i] = slot;
        }
    }

    private void readExtraData(DataInputStream dataInputStream) throws IOException {
        int key;
        short readShort = dataInputStream.readShort();
        byte[] data = null;
        for (int i = 0; i < readShort; i++) {
            key = MathUtil.unsigned((int) dataInputStream.readByte());
            short length = dataInputStream.readShort();
            if (length > 0) {
                data = new byte[length];
                dataInputStream.read(data);
                this.extraData.put(new Integer(key), data);
            }
        }
    }

    public final void captureGameState() {
        this.switchOne = GameData.midiEnabled[1];
        this.switchTwo = GameData.midiEnabled[2];
        this.hardMode = GameData.licensed;
        this.mapId = GameData.activeCharacter.mapId;
        this.playerName = GameData.activeCharacter.getMapName();
        this.posX = GameData.activeHeroes[0].getTileX();
        this.posY = GameData.activeHeroes[0].getTileY();
        this.tiles = GameData.flagTable;
        this.tileSet = GameData.gold;
        this.units = new Unit[GameData.heroes.length];
        for (int i = 0; i < GameData.heroes.length; i++) {
            this.units[i] = GameData.heroes[i].copy();
            this.units[i].animSet = GameData.itemList[this.units[i].typeId];
            this.units[i].setAnimation(1, -1);
        }
        this.sortedUnits = GameData.filterAlive(this.units);
        this.effects = GameData.getInventory();
        this.extraData = GameData.savedDataCache;
        this.label = MathUtil.getTimeString();
        this.equipment = GameData.levelTable;
        this.autoBattle = GameData.musicEnabled;
        this.items = GameData.records;
        this.pendingItem = GameData.player;
        this.counter = GameData.currentChapter;
    }

    public final void restoreGameState() {
        GameData.midiEnabled[1] = this.switchOne;
        GameData.midiEnabled[2] = this.switchTwo;
        GameData.licensed = this.hardMode;
        GameData.mapWidth = this.mapId;
        GameData.mapHeight = this.posX;
        GameData.viewRows = this.posY;
        GameData.flagTable = this.tiles;
        GameData.gold = this.tileSet;
        GameData.setInventory(this.effects);
        GameData.heroes = new Unit[this.units.length];
        for (int i = 0; i < GameData.heroes.length; i++) {
            GameData.heroes[i] = this.units[i].copy();
            GameData.heroes[i].animSet = this.units[i].animSet;
        }
        GameData.activeHeroes = GameData.filterAlive(GameData.heroes);
        GameData.savedDataCache = this.extraData;
        GameData.levelTable = this.equipment;
        GameData.musicEnabled = this.autoBattle;
        GameData.records = this.items;
        GameData.player = this.pendingItem;
        GameData.currentChapter = this.counter;
    }

    public final void resetForBattle() {
        GameData.mapWidth = 169;
        GameData.mapHeight = 7;
        GameData.viewRows = 10;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null) {
                for (int i2 = 0; i2 < reservedIds.length; i2++) {
                    if (this.effects[i].item != null && this.effects[i].item.id == reservedIds[i2]) {
                        GameData.countItem(this.effects[i].item.id, 1);
                    }
                }
            }
        }
        for (int i3 = 0; this.equipment != null && i3 < this.equipment.length; i3++) {
            for (int i4 = 0; i4 < this.equipment[i3].length; i4++) {
                for (int i5 = 0; i5 < reservedIds.length; i5++) {
                    if (this.equipment[i3][i4] == reservedIds[i5]) {
                        GameData.countItem(this.equipment[i3][i4], 1);
                    }
                }
            }
        }
        if (this.units != null) {
            int i6 = 0;
            for (int i8 = 0; i8 < this.units.length; i8++) {
                i6 = this.units[i8].typeId;
                int max = Math.max(this.units[i8].getStat(0), Unit.baseStats[i6][9]);
                GameData.heroes[i8].stats[0] = Unit.baseStats[i6][9];
                GameData.heroes[i8].recalcStats();
                GameData.heroes[i8].setStat((byte) 0, Math.min(30, max));
            }
        }
        GameData.activeHeroes = GameData.filterAlive(GameData.heroes);
        GameData.records = this.items;
    }

    public final void draw(Graphics graphics, int i, int i2, int i3) {
        int i4 = i + (i3 / 4);
        int i5 = i2;
        graphics.setColor(16777215);
        graphics.drawString(this.playerName, i, i5, 20);
        graphics.drawString(this.label, i + i3, i5, 24);
        int i6 = i5 + MathUtil.lineHeight;
        graphics.drawImage(GameData.portraitE, i, i6, 20);
        MathUtil.drawNumber(graphics, GameData.hudFrame, this.tileSet, GameData.hudFrameIndex + i + GameData.portraitE.getWidth(), i6);
        int i7 = i6 + MathUtil.lineHeight;
        int i8 = i7 + 50;
        for (int i9 = 0; i9 < this.sortedUnits.length; i9++) {
            this.sortedUnits[i9].updateFrame();
            this.sortedUnits[i9].draw(graphics, i4 + ((i3 * i9) / 4), i8);
            MathUtil.drawNumber(graphics, GameData.hudBar, this.sortedUnits[i9].getStat(0), i4 + ((i3 * i9) / 4) + 10, i8 - (GameData.hudBar.getHeight() + GameData.iconStrip.getHeight()));
            GameData.drawIcon(graphics, (byte) 2, i4 + ((i3 * i9) / 4) + 10, i8 - GameData.iconStrip.getHeight());
        }
    }
}
