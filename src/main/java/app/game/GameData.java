package app.game;

import app.menu.MenuScreen;
import app.script.BattleStep;
import app.slot.Slot;
import app.asset.MathUtil;
import app.ui.BaseScreen;
import app.ui.BattleScreen2;
import app.anim.ImageCache;
import app.anim.ImageLoader;
import effect.Attack;
import effect.BaseEffect;
import effect.SkillEffect;
import net.HttpRequest;
import main.GameCanvas;
import main.MainMIDlet;
import sns.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameData {
    private static boolean purchased = false;
    private static int tierOne = 1;
    private static int tierTwo = 1;
    private static boolean bonusUnlocked = false;
    private static boolean extraUnlocked = false;
    private static boolean fullVersion = false;
    public static boolean trialMode = false;
    public static short achievementPoints = 0;
    public static BattleStep taskScript = null;
    public static boolean licensed = true;
    public static final int[] hpBarColors = {0xfffa00, 0xfffa00, 0xff9100, 0xff9100};
    public static final int[] mpBarColors = {0xff1e, 0xff1e, 0xa213, 0xa213};
    public static final int[] expBarColors = {0xefcff, 0xefcff, 0x221efc, 0x221efc};
    public static final int[] rageBarColors = {0xfffa00, 0xfffa00, 0xd0b107, 0xd0b107};
    public static boolean showFollowers = true;
    public static Unit[] heroes = null;
    public static int[][] equipment = null;
    public static ImageCache[] heroAnimSets = null;
    public static boolean[] options;
    public static boolean initialized;
    public static String[] texts;
    public static Hashtable savedDataCache;
    private static short[] monsterIds;
    private static int[] monsterOffsets;
    private static byte[] monsterData;
    public static BattleStep runningScript;
    public static short loadedScriptId;
    private static BaseEffect[] itemCache;
    private static short[] itemIds;
    private static int[] itemOffsets;
    private static byte[] itemData;
    public static SkillEffect[] skills;
    public static Vector records;
    public static int cameraMode;
    public static short cameraTargetId;
    public static MenuScreen mapEngine;
    public static int entryMapId;
    public static int entryTileX;
    public static int entryTileY;
    public static Unit[] activeHeroes;
    public static byte[] flagTable;
    public static int gold;
    private static Slot[] inventory;
    public static Image whiteDigits;
    public static int whiteDigitWidth;
    public static Image yellowDigits;
    public static int yellowDigitWidth;
    public static Image iconStrip;
    public static int iconStripWidth;
    public static Image nameLabel;
    public static Image portraitB;
    public static Image portraitC;
    public static Image slashImage;
    public static Image moneyIcon;
    public static Image hpMpSpLabels;
    public static Image greenDigits;
    public static Image redDigits;
    public static Image softKeyOk;
    public static Image softKeyBack;
    public static Image softKeyMenu;
    public static Image softKeyIn;
    public static Image pointerImage;
    public static Image arrowImage;
    public static String[][] tips;
    public static String[] currentTip;
    public static Image atkLabel;
    public static Image defLabel;
    public static Image strLabel;
    public static Image intLabel;
    public static Image staLabel;
    public static Image spdLabel;
    public static Image[] elementIcons;
    public static Image elementLabel;
    public static boolean blackScreen;
    public static int flashColor;
    public static byte flashInterval;
    public static byte flashCount;
    public static int shakeInterval;
    public static int shakeCount;
    public static int shakeStrength;
    private static short[] specialSkillIds;
    private static Player midiPlayer;
    public static int currentMusicId;
    public static int currentLoopCount;
    private static Vector animSetCache;

    public GameData() {
    }

    public static void pickRandomTip() {
        if (tips == null || tips.length == 0) return;
        currentTip = tips[MathUtil.random(tips.length)];
    }

    public static Unit findHero(short id) {
        if (heroes == null) return null;

        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].typeId == id) return heroes[i];
        }

        return null;
    }

    public static Unit findActiveHero(short id) {
        if (activeHeroes == null) return null;

        for (int i = 0; i < activeHeroes.length; i++) {
            if (activeHeroes[i].typeId == id) return activeHeroes[i];
        }

        return null;
    }

    public static void activateHero(Unit unit) {
        if (unit == null) return;

        unit.setInParty(true);
        unit.active = true;
        activeHeroes = filterInParty(heroes);
        if (unit.animSet != null) return;

        unit.animSet = heroAnimSets[unit.typeId];
    }

    public static void deactivateHero(Unit unit) {
        if (unit == null) return;

        unit.setInParty(false);
        unit.animSet = null;
        activeHeroes = filterInParty(heroes);
    }

    public static void loadHeroData() {
        achievementPoints = 0;
        taskScript = null;
        InputStream input = null;
        DataInputStream dataIn = null;

        try {
            if ((input = GameData.class.getResourceAsStream("/c.dat")) != null) {
                dataIn = new DataInputStream(input);
                byte count = dataIn.readByte();
                equipment = new int[count][Unit.slotTypes.length];

                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < equipment[i].length; j++) {
                        equipment[i][j] = dataIn.readShort();
                    }
                }

                heroes = new Unit[count];

                for (int idx = 0; idx < count; idx++) {
                    heroes[idx] = new Unit();
                    heroes[idx].load(dataIn);
                    heroes[idx].stats[2] = heroes[idx].getMaxHp();
                    heroes[idx].stats[4] = heroes[idx].getMaxMp();
                    heroes[idx].stats[6] = heroes[idx].getMaxSp();
                    heroes[idx].animSet = heroAnimSets[heroes[idx].typeId];
                    heroes[idx].setSpecialSkill(specialSkillIds[heroes[idx].typeId]);
                    short expToNext = heroes[idx].calcExpFor(heroes[idx].getStat(0));
                    heroes[idx].setStat((byte) 1, expToNext);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            heroes = null;
        } finally {
            MathUtil.closeStream(dataIn);
            MathUtil.closeStream(input);
        }

        activeHeroes = filterInParty(heroes);
        entryMapId = 169;
        entryTileX = 7;
        entryTileY = 10;
    }

    public static byte getFlag(byte index) {
        int idx = MathUtil.unsigned(index);
        return idx >= 0 && idx <= 255 ? flagTable[idx] : 0;
    }

    public static void setFlag(byte index, byte value) {
        int idx = MathUtil.unsigned(index);
        if (idx < 0 || idx > 255) return;

        flagTable[idx] = value;
    }

    public static void loadMagicData() {
        InputStream input = null;
        DataInputStream dataIn = null;

        try {
            if ((input = GameData.class.getResourceAsStream("/lmagic.dat")) == null) return;

            dataIn = new DataInputStream(input);
            byte count = dataIn.readByte();
            Unit.magicTable = new short[count][];

            for (int i = 0; i < count; i++) {
                int levels = MathUtil.unsigned(dataIn.readByte());
                Unit.magicTable[i] = new short[levels];

                for (int j = 0; j < levels; j++) {
                    Unit.magicTable[i][j] = dataIn.readShort();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            MathUtil.closeStream(dataIn);
            MathUtil.closeStream(input);
        }
    }

    public static void loadItemIndex() {
        InputStream input = GameData.class.getResourceAsStream("/i.dat");
        if (input == null) return;

        DataInputStream dataIn = new DataInputStream(input);

        try {
            int count = dataIn.readInt();
            if (count <= 0) return;

            itemIds = new short[count];
            itemOffsets = new int[count];

            for (int i = 0; i < count; i++) {
                itemIds[i] = dataIn.readShort();
                itemOffsets[i] = dataIn.readInt();
            }

            int size = dataIn.readInt();
            itemData = new byte[size];
            dataIn.readFully(itemData);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        } finally {
            MathUtil.closeStream(input);
            MathUtil.closeStream(dataIn);
        }

        sortPairs(itemIds, itemOffsets);
    }

    private static void sortPairs(short[] ids, int[] offsets) {
        if (ids == null || ids.length <= 1) return;
        if (offsets == null || offsets.length != ids.length) return;

        for (int i = 1; i < ids.length; i++) {
            for (int j = ids.length - 1; j >= i; j--) {
                if (ids[j] < ids[j - 1]) {
                    short tmp = ids[j - 1];
                    ids[j - 1] = ids[j];
                    ids[j] = tmp;
                    int tmpOffset = offsets[j - 1];
                    offsets[j - 1] = offsets[j];
                    offsets[j] = tmpOffset;
                }
            }
        }
    }

    public static void loadSkills() {
        BaseEffect[] loaded = readItemFile("/item15.dat");
        if (loaded == null) return;

        skills = new SkillEffect[loaded.length];

        for (int i = 0; i < loaded.length; i++) {
            skills[i] = (SkillEffect) loaded[i];
        }

        SkillEffect[] list = skills;
        if (list == null || list.length <= 1) return;

        for (int i = 1; i < list.length; i++) {
            for (int j = list.length - 1; j >= i; j--) {
                if (list[j].id < list[j - 1].id) {
                    SkillEffect tmp = list[j - 1];
                    list[j - 1] = list[j];
                    list[j] = tmp;
                }
            }
        }
    }

    private static BaseEffect[] readItemFile(String resource) {
        InputStream input = GameData.class.getResourceAsStream(resource);
        if (input == null) return null;

        DataInputStream dataIn = new DataInputStream(input);

        try {
            short count = dataIn.readShort();
            BaseEffect[] items = new BaseEffect[count];

            for (int i = 0; i < items.length; i++) {
                items[i] = readItem(dataIn);
            }

            return items;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            MathUtil.closeStream(dataIn);
            MathUtil.closeStream(input);
        }
    }

    private static BaseEffect readItem(DataInputStream dataIn) {
        BaseEffect item = null;

        try {
            byte type;
            switch (type = dataIn.readByte()) {
                case 1:
                case 5:
                case 12:
                case 14:
                case 15:
                    item = new SkillEffect(type);
                    break;
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 16:
                    item = new Attack(type);
                    break;
                default:
                    String msg = new StringBuffer().append("未知物品类型:").append(type).toString();
            }

            item.load(dataIn);
            return item;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static Monster2 loadMonster(short id) {
        ByteArrayInputStream input;
        DataInputStream dataIn;
        Monster2 result;

        for (int i = 0; i < monsterIds.length; i++) {
            if (monsterIds[i] == id) {
                input = new ByteArrayInputStream(monsterData, monsterOffsets[i], monsterData.length - monsterOffsets[i]);
                dataIn = new DataInputStream(input);
                (result = new Monster2()).load(dataIn);
                MathUtil.closeStream(input);
                MathUtil.closeStream(dataIn);
                return result;
            }
        }

        return null;
    }

    public static void loadMonsterData() {
        InputStream input = null;
        DataInputStream dataIn = null;

        try {
            if ((input = GameData.class.getResourceAsStream("/monster.dat")) == null) return;

            dataIn = new DataInputStream(input);
            short count = dataIn.readShort();
            monsterIds = new short[count];
            monsterOffsets = new int[count];

            for (int i = 0; i < count; i++) {
                monsterIds[i] = dataIn.readShort();
                monsterOffsets[i] = dataIn.readInt();
            }

            int size = dataIn.readInt();
            monsterData = new byte[size];
            dataIn.readFully(monsterData);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MathUtil.closeStream(input);
            MathUtil.closeStream(dataIn);
        }
    }

    public static SaveSlot[] loadSaveSlots() {
        byte[] data = MathUtil.readRecord("sword3");
        if (data == null) return new SaveSlot[2];

        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);
        SaveSlot[] slots = readSaveSlots(dataIn);
        MathUtil.closeStream(input);
        MathUtil.closeStream(dataIn);
        return slots;
    }

    private static SaveSlot[] readSaveSlots(DataInputStream dataIn) {
        try {
            short count = dataIn.readShort();
            if (count <= 0) return new SaveSlot[2];

            SaveSlot[] slots = new SaveSlot[count];

            for (int i = 0; i < slots.length; i++) {
                // a true flag marks an empty slot
                if (dataIn.readBoolean()) continue;

                slots[i] = new SaveSlot();

                if (!slots[i].load(dataIn)) {
                    slots[i] = null;
                    return slots;
                }
            }

            return slots;
        } catch (IOException ex) {
            ex.printStackTrace();
            return new SaveSlot[2];
        }
    }

    public static void saveToSlot(int index) {
        saveSettings();
        SaveSlot slot = new SaveSlot();
        saveCurrentMapState();
        slot.captureGameState();
        SaveSlot[] slots = loadSaveSlots();
        if (index < 0 || index >= slots.length) return;

        slots[index] = slot;
        saveSettings();
        MathUtil.writeRecord("sword3", serializeSaveSlots(slots));
    }

    public static void saveCurrentMapState() {
        if (mapEngine == null) return;

        byte[] data = mapEngine.saveState();
        savedDataCache.put(new Integer(mapEngine.mapId), data);
    }

    private static byte[] serializeSaveSlots(SaveSlot[] slots) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(output);

        try {
            if (slots == null) {
                dataOut.writeShort(0);
            } else {
                dataOut.writeShort(slots.length);

                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] == null) {
                        dataOut.writeBoolean(true);
                    } else {
                        dataOut.writeBoolean(false);
                        dataOut.write(slots[i].serialize());
                    }
                }
            }

            return output.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            MathUtil.closeStream(output);
            MathUtil.closeStream(dataOut);
        }
    }

    public static void drawIcon(Graphics g, byte index, int x, int y) {
        MathUtil.drawRegion(g, iconStrip, index * iconStripWidth, 0, iconStripWidth, iconStrip.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void refreshHeroes() {
        activeHeroes = filterInParty(heroes);
    }

    // drops the current map's raw data before a battle; it is read again when needed
    public static void releaseMapData() {
        mapEngine.releaseMapData();
    }

    public static Unit[] filterInParty(Unit[] units) {
        if (units == null) return null;

        int count = 0;

        for (int i = 0; i < units.length; i++) {
            if (units[i].isInParty()) ++count;
        }

        Unit[] result = new Unit[count];
        int index = 0;

        for (int i = 0; i < units.length; i++) {
            if (units[i].isInParty()) {
                result[index] = units[i];
                if (++index >= count) break;
            }
        }

        return result;
    }

    public static BaseEffect getItem(int id) {
        BaseEffect item = binarySearchItem(itemCache, id);
        if (item != null) return item;

        int index = MathUtil.indexOfShort(itemIds, id);
        if (index < 0) return null;

        int offset = itemOffsets[index];
        ByteArrayInputStream input = new ByteArrayInputStream(itemData, offset, itemData.length - offset);
        DataInputStream dataIn = new DataInputStream(input);
        BaseEffect loaded = readItem(dataIn);
        MathUtil.closeStream(input);
        MathUtil.closeStream(dataIn);
        itemCache = insertItem(itemCache, loaded);
        return loaded;
    }

    // Inserts the item keeping the list sorted by id.
    private static BaseEffect[] insertItem(BaseEffect[] list, BaseEffect item) {
        if (item == null) return list;

        BaseEffect[] result = null;

        if (list == null) {
            result = new BaseEffect[1];
            result[0] = item;
        } else {
            result = new BaseEffect[list.length + 1];

            int leftIndex;
            for (leftIndex = 0; leftIndex < list.length && list[leftIndex].id < item.id; leftIndex++) {
                result[leftIndex] = list[leftIndex];
            }

            result[leftIndex] = item;
            ++leftIndex;

            while (leftIndex < result.length) {
                result[leftIndex] = list[leftIndex - 1];
                ++leftIndex;
            }
        }

        return result;
    }

    public static void removeItem(short id) {
        if (itemCache == null) return;

        for (int i = 0; i < itemCache.length; i++) {
            if (itemCache[i].id == id) {
                if (itemCache.length == 1) {
                    itemCache = null;
                    return;
                }

                BaseEffect[] newList = new BaseEffect[itemCache.length - 1];
                System.arraycopy(itemCache, 0, newList, 0, i);
                System.arraycopy(itemCache, i + 1, newList, i, itemCache.length - i - 1);
                itemCache = newList;
                return;
            }
        }
    }

    public static SkillEffect getWeapon(int id) {
        BaseEffect item = getItem(id);
        return item != null && item.type == 12 ? (SkillEffect) item : null;
    }

    public static SkillEffect findSkill(int id) {
        BaseEffect item = binarySearchItem(skills, id);
        return item == null ? null : (SkillEffect) item;
    }

    private static BaseEffect binarySearchItem(BaseEffect[] list, int id) {
        if (list == null) return null;

        int left = 0;
        int right = list.length - 1;
        int mid = 0;

        while (left <= right) {
            mid = (left + right) / 2;
            if (list[mid].id == id) return list[mid];

            if (list[mid].id < id) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }

        return null;
    }

    public static int countItem(int id, int delta) {
        BaseEffect item = getItem(id);
        return addItem(item, delta);
    }

    public static boolean canAddItem(int id, int count) {
        // id -1 stands for gold
        if (id == -1) {
            return gold + count < 0 ? false : true;
        } else {
            BaseEffect item = getItem(id);
            if ((item == null) || (count > 255)) return false;

            if (count == 0) return true;

            if (count > 0) {
                if (item.isStackable()) {
                    int slot = findSlotOf(item);
                    if (slot < 0) return findFreeSlot() >= 0 ? true : false;

                    int existing = inventory[slot].count;
                    return existing + count <= 255 ? true : false;
                } else {
                    int freeSlots = 0;

                    for (int i = 0; i < inventory.length; i++) {
                        if (inventory[i] == null) ++freeSlots;
                    }

                    return count <= freeSlots ? true : false;
                }
            } else {
                int owned = countOwned(getItem(id));
                return owned + count >= 0 ? true : false;
            }
        }
    }

    public static boolean isItemEquipped(int slot) {
        if (slot < 0 || slot >= inventory.length) return false;

        for (int i = 0; i < activeHeroes.length; i++) {
            if (activeHeroes[i].findItemSlot(slot) >= 0) return true;
        }

        return false;
    }

    public static int[] listItemsByCategory(byte category, boolean activeOnly) {
        Vector list = new Vector();

        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] != null && inventory[i].item != null
                    && (category == 0 || inventory[i].item.getCategory() == category)
                    && !isItemEquipped(i)) {
                list.addElement(new Integer(i));
            }
        }

        if (list.isEmpty()) return null;

        int[] result = new int[list.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) list.elementAt(i)).intValue();
        }

        return result;
    }

    public static int[] listItemsByTypeCode(byte typeCode, boolean activeOnly) {
        Vector list = new Vector();

        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] != null && inventory[i].item != null
                    && inventory[i].item.type == typeCode
                    && !isItemEquipped(i)) {
                list.addElement(new Integer(i));
            }
        }

        if (list.isEmpty()) return null;

        int[] result = new int[list.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) list.elementAt(i)).intValue();
        }

        return result;
    }

    public static boolean consumeItemById(int id, int amount) {
        BaseEffect item = getItem(id);
        return consumeItem(item, amount);
    }

    public static boolean consumeItem(BaseEffect item, int amount) {
        if (item == null || amount <= 0) return false;

        boolean result = false;

        if (item.isStackable()) {
            int slot = findSlotOf(item);
            result = reduceSlot(slot, amount);
        } else {
            for (int i = 0; i < amount; i++) {
                int slot = findSlotOf(item);
                result = reduceSlot(slot, 1);

                for (int j = 0; j < activeHeroes.length; j++) {
                    int slotIndex = activeHeroes[j].findItemSlot(slot);
                    if (slotIndex >= 0) {
                        activeHeroes[j].unequip(slotIndex);
                    }
                }
            }
        }

        return result;
    }

    public static int addItem(BaseEffect item, int amount) {
        if (item == null || amount <= 0) return -1;

        int slot = -1;
        if (item.isStackable()) {
            slot = findSlotOf(item);

            if (slot < 0) {
                slot = findFreeSlot();
                if (slot < 0) return -2;

                int count = amount > 255 ? 255 : amount;
                inventory[slot] = new Slot(item, count);
            } else {
                inventory[slot].count = MathUtil.addClamped(inventory[slot].count, amount, 255, 0);
            }
        } else {
            for (int i = 0; i < amount; i++) {
                slot = findFreeSlot();
                if (slot < 0) return -1;

                inventory[slot] = new Slot(item, 1);
            }
        }

        return slot;
    }

    private static int findFreeSlot() {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == null) return i;
        }

        return -1;
    }

    public static BaseEffect getSlotItem(int slot) {
        return slot >= 0 && slot < inventory.length && inventory[slot] != null
                ? inventory[slot].item : null;
    }

    public static Attack getSlotEquipment(int slot) {
        BaseEffect item = getSlotItem(slot);
        return item != null && item.isEquipment() ? (Attack) item : null;
    }

    public static int getSlotCount(int slot) {
        return slot >= 0 && slot < inventory.length && inventory[slot] != null
                ? inventory[slot].count : 0;
    }

    private static int findSlotOf(BaseEffect item) {
        if (item == null || inventory == null) return -1;

        for (int i = inventory.length - 1; i >= 0; i--) {
            if (inventory[i] != null && inventory[i].item != null && inventory[i].item == item) {
                return i;
            }
        }

        return -1;
    }

    public static int countOwned(BaseEffect item) {
        if (item == null) return 0;

        int count = 0;

        if (item.isStackable()) {
            int slot = findSlotOf(item);
            if (slot < 0 || slot >= inventory.length || inventory[slot] == null) return 0;

            count = inventory[slot].count;
        } else {
            for (int i = 0; i < inventory.length; i++) {
                if (inventory[i] != null && inventory[i].item != null && inventory[i].item == item) {
                    ++count;
                }
            }
        }

        return count;
    }

    public static void startMusic() {
        if (midiPlayer == null) return;

        try {
            midiPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            stopMusic();
        }
    }

    public static void stopMusic() {
        if (midiPlayer == null) return;

        try {
            midiPlayer.stop();
            midiPlayer.deallocate();
            midiPlayer.close();
            midiPlayer = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void playMusic(int id, int loops) {
        InputStream input = null;

        try {
            if (id >= 0) {
                if (options[0] && (id != currentMusicId || midiPlayer == null)) {
                    if (midiPlayer != null) stopMusic();
                    input = GameCanvas.instance.getClass().getResourceAsStream(new StringBuffer().append("/midi/").append(id).append(".mid").toString());
                    if (input == null) return;

                    midiPlayer = Manager.createPlayer(input, "audio/midi");
                    midiPlayer.prefetch();
                    midiPlayer.setLoopCount(loops);
                    midiPlayer.start();
                }

                currentMusicId = id;
                currentLoopCount = loops;
            } else {
                stopMusic();
                currentMusicId = -1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MathUtil.closeStream(input);
        }
    }

    public static void addGold(int delta) {
        gold += delta;
        if (gold > 65534) {
            gold = 65534;
        } else if (gold < 0) {
            gold = 0;
        }
    }

    // mode 0 adds or removes an amount, mode 1 sets it; id -1 stands for gold
    public static void changeHolding(int id, byte mode, int value) {
        switch (mode) {
            case 0:
                if (id == -1) {
                    gold = MathUtil.addClamped(gold, value, 65534, 0);
                } else if (value > 0) {
                    countItem(id, value);
                } else if (value < 0) {
                    consumeItemById(id, -value);
                }
                break;
            case 1:
                if (id == -1) {
                    gold = MathUtil.addClamped(0, value, 65534, 0);
                    return;
                }

                BaseEffect item = getItem(id);
                int slot = findSlotOf(item);

                if (slot >= 0) {
                    inventory[slot].count = MathUtil.addClamped(0, value, 255, 0);
                    if (inventory[slot].count == 0) {
                        reduceSlot(slot, 999);
                    }
                } else {
                    countItem(id, value);
                }
            default:
                return;
        }
    }

    public static boolean reduceSlot(int slot, int amount) {
        if (slot < 0 || slot >= inventory.length || amount <= 0 || inventory[slot] == null) return false;

        inventory[slot].count -= amount;

        if (inventory[slot].count <= 0) {
            inventory[slot] = null;
        }

        return true;
    }

    public static ImageCache findAnimSet(String name) {
        if (name == null) return null;

        ImageCache result = null;
        Vector widgets;

        if (mapEngine != null) {
            result = mapEngine.findAnimSet(name);
        }

        if (result != null) return result;
        if (name == null || heroAnimSets == null) {
            result = null;
        } else {
            for (int i = 0; i < heroAnimSets.length; i++) {
                if (heroAnimSets[i] != null && heroAnimSets[i].assetName.equals(name)) {
                    result = heroAnimSets[i];
                    break;
                }
            }
        }

        if (result != null) return result;
        if (GameCanvas.instance.scene != null) {
            widgets = BaseScreen.getWidgets();
            Sprite sprite = null;

            for (int i = widgets.size() - 1; i >= 0; --i) {
                sprite = (Sprite) widgets.elementAt(i);
                if (sprite.imageName != null && sprite.imageName.equals(name) && sprite.animSet != null) {
                    return sprite.animSet;
                }
            }
        }

        if (GameCanvas.instance.scene != null && GameCanvas.instance.scene.screenId == 4) {
            BattleScreen2 battle = (BattleScreen2) GameCanvas.instance.scene;
            Monster2[] monsters = battle.getOpponentUnits();
            Monster2 monster = null;

            if (monsters != null) {
                for (int i = 0; i < monsters.length; i++) {
                    monster = monsters[i];
                    if (monster != null && monster.imageName != null && monster.imageName.equals(name) && monster.animSet != null) {
                        return monster.animSet;
                    }
                }
            }
        }

        return null;
    }

    public static ImageLoader findImageLoader(String name) {
        if (name == null || name.trim().length() == 0) return null;

        ImageLoader loader = null;
        Vector widgets;

        if (heroAnimSets != null) {
            for (int i = 0; i < heroAnimSets.length; i++) {
                if (heroAnimSets[i] != null) {
                    loader = heroAnimSets[i].findLoader(name);
                    if (loader != null) return loader;
                }
            }

        }

        if (mapEngine != null) {
            Monster[] mapObjects = mapEngine.getObjects();

            if (mapObjects != null) {
                for (int i = 0; i < mapObjects.length; i++) {
                    if (mapObjects[i] != null && mapObjects[i].animSet != null) {
                        loader = mapObjects[i].animSet.findLoader(name);
                        if (loader != null) return loader;
                    }
                }

            }
        }

        if (GameCanvas.instance.scene != null) {
            widgets = BaseScreen.getWidgets();
            Sprite sprite = null;

            for (int i = 0; i < widgets.size(); i++) {
                sprite = (Sprite) widgets.elementAt(i);
                if (sprite.animSet != null) {
                    loader = sprite.animSet.findLoader(name);
                    if (loader != null) return loader;
                }
            }
        }

        if (GameCanvas.instance.scene != null && GameCanvas.instance.scene.screenId == 4) {
            BattleScreen2 battle = (BattleScreen2) GameCanvas.instance.scene;

            for (int i = 0; i < activeHeroes.length; i++) {
                if (activeHeroes[i] != null && activeHeroes[i].animSet != null) {
                    loader = activeHeroes[i].animSet.findLoader(name);
                    if (loader != null) return loader;
                }
            }

            Monster2[] monsters = battle.getOpponentUnits();
            Monster2 monster = null;

            if (monsters != null) {
                for (int i = 0; i < monsters.length; i++) {
                    monster = monsters[i];
                    if (monster != null && monster.animSet != null) {
                        loader = monster.animSet.findLoader(name);
                        if (loader != null) return loader;
                    }
                }
            }
        }

        return null;
    }

    public static ImageCache findCachedAnimSet(String name) {
        if (name == null || name.trim().length() == 0) return null;

        ImageCache set = null;

        for (int i = 0; i < animSetCache.size(); i++) {
            set = (ImageCache) animSetCache.elementAt(i);
            if (set.assetName.equals(name)) return set;
        }

        return null;
    }

    public static void clearCachedAnimSets() {
        animSetCache.removeAllElements();
    }

    public static void cacheAnimSet(ImageCache set) {
        if (set == null) return;

        animSetCache.addElement(set);
    }

    public static String getText(int index) {
        return texts[index];
    }

    public static boolean hasTierOne() {
        return tierOne >= 2 ? true : false;
    }

    public static boolean hasTierTwo() {
        return tierTwo >= 2 ? true : false;
    }

    // gold and EXP rewards are multiplied by the rate / 2
    public static int getGoldRate() {
        return tierOne * 2;
    }

    public static int getExpRate() {
        return tierTwo * 2;
    }

    // the hero Yu'er was bought
    public static boolean isHeroActivated() {
        return bonusUnlocked;
    }

    public static boolean isPaid() {
        return !purchased && !bonusUnlocked && !licensed ? false : true;
    }

    public static boolean saveSettings() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(output);

        try {
            dataOut.writeByte(tierOne);
            dataOut.writeByte(tierTwo);
            dataOut.writeBoolean(purchased);
            dataOut.writeBoolean(bonusUnlocked);
            dataOut.writeBoolean(extraUnlocked);
            dataOut.writeBoolean(fullVersion);
            MathUtil.writeRecord("swd_3_gil_pl", output.toByteArray());
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            MathUtil.closeStream(output);
            MathUtil.closeStream(dataOut);
        }

        return true;
    }

    public static void loadSettings() {
        byte[] data = MathUtil.readRecord("swd_3_gil_pl");
        if (data == null) return;

        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);

        try {
            tierOne = dataIn.readByte();
            tierTwo = dataIn.readByte();
            purchased = dataIn.readBoolean();
            bonusUnlocked = dataIn.readBoolean();
            extraUnlocked = dataIn.readBoolean();
            fullVersion = dataIn.readBoolean();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            MathUtil.closeStream(input);
            MathUtil.closeStream(dataIn);
        }
    }

    private static SaveSlot parseChapterSave(byte[] data) {
        if (data == null || data.length == 0) return null;

        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);

        SaveSlot result;
        try {
            // skip the settings header
            dataIn.readByte();
            dataIn.readByte();
            dataIn.readBoolean();
            dataIn.readBoolean();
            SaveSlot slot = new SaveSlot();
            slot.loadLegacy(dataIn);
            return slot;
        } catch (IOException ex) {
            ex.printStackTrace();
            result = null;
        } finally {
            MathUtil.closeStream(input);
            MathUtil.closeStream(dataIn);
        }

        return result;
    }

    private static byte[] fetchStoredSave(String gameCode, String saveId, String user, String password, boolean connectionMode, boolean post) {
        if (user == null || password == null) return null;

        StringBuffer body = new StringBuffer();
        body.append(new StringBuffer().append("gamecode=").append(gameCode).toString());
        body.append(new StringBuffer().append("&saveid=").append(saveId).toString());
        body.append(new StringBuffer().append("&u=").append(user).toString());
        body.append(new StringBuffer().append("&p=").append(password).toString());
        String httpUrl = sns.ProfileLink.property(MainMIDlet.instance, "Store-URL", "http://203.0.113.10") + "/gs/downstore.do?";
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        HttpRequest request = null;
        if (post) {
            request = new HttpRequest(httpUrl, "POST", body.toString(), headers);
        } else {
            String fullUrl = new StringBuffer().append(httpUrl).append(body.toString()).toString();
            request = new HttpRequest(fullUrl, "GET", (String) null, headers);
        }

        Hashtable response = null;

        // if the request throws, retry once with the other connection mode
        try {
            response = HttpRequest.send(request, connectionMode, null);
        } catch (Exception ex) {
            response = HttpRequest.send(request, !connectionMode, null);
        }

        String contentType = null;
        if (response != null && response.containsKey("contType")) {
            contentType = (String) response.get("contType");
        }

        if (contentType == null || !contentType.equals("audio/midi")) {
            try {
                response = HttpRequest.send(request, connectionMode, null);
            } catch (Exception ex) {
                response = HttpRequest.send(request, !connectionMode, null);
            }
        }

        int statusCode = 0;

        if (response != null && response.containsKey("respCode")) {
            try {
                statusCode = Integer.parseInt(response.get("respCode").toString());
                if (statusCode != 200 || !response.containsKey("data")) return null;

                if (response.get("data") == null) return null;

                return (byte[]) response.get("data");
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public static SaveSlot downloadChapterSave(boolean post) {
        AppSettings.init(MainMIDlet.instance, GameCanvas.instance, "0110");
        String[] credentials = null;
        boolean hasAuth = true;
        credentials = AppSettings.loadCredentials();

        if (credentials.length < 3 || credentials[2] == null || credentials[2].trim().length() == 0) {
            hasAuth = false;
        }

        if (!hasAuth) return null;

        if (credentials.length < 4 || credentials[0] == null || credentials[1] == null || credentials[3] == null) {
            return null;
        }

        byte[] data = fetchStoredSave("GAME_CODE", "swd2", credentials[0].trim(), credentials[1].trim(), credentials[3].trim().equals("true"), post);
        return parseChapterSave(data);
    }

    public static void addRecord(int key, int value) {
        records.addElement(new int[]{key, value});
    }

    public static int getRecordValue(int key) {
        int index = -1;
        Object pair = null;

        if (!records.isEmpty()) {
            for (int i = 0; i < records.size(); i++) {
                pair = records.elementAt(i);
                if (pair != null && ((int[]) pair).length == 2 && ((int[]) pair)[0] == key) {
                    index = i;
                    break;
                }
            }
        }

        return index < 0 || index >= records.size() ? 0 : ((int[]) records.elementAt(index))[1];
    }

    public static byte[] serializeRecords(Vector records) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(output);

        try {
            if (records == null || records.size() == 0) {
                dataOut.writeByte(0);
            } else {
                dataOut.writeByte(records.size());
                int[] record = null;

                for (int i = 0; i < records.size(); i++) {
                    record = (int[]) records.elementAt(i);
                    dataOut.writeInt(record[0]);
                    dataOut.writeInt(record[1]);
                }
            }

            return output.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            MathUtil.closeStream(output);
            MathUtil.closeStream(dataOut);
        }
    }

    public static Vector readRecords(DataInputStream dataIn) throws IOException {
        Vector records = new Vector();
        byte count = dataIn.readByte();
        if (count <= 0) return records;

        int[] record = null;

        for (int i = 0; i < count; i++) {
            record = new int[2];
            record[0] = dataIn.readInt();
            record[1] = dataIn.readInt();
            records.addElement(record);
        }

        return records;
    }

    public static int averageLevel(Unit[] units) {
        if (units == null || units.length == 0) return 1;

        int count = 0;
        int total = 0;

        for (int i = 0; i < 3; i++) {
            if (units[i] != null) {
                count++;
                total += units[i].getStat(0);
            }
        }

        if (count == 0) return 1;

        int avg = total / count;
        return avg <= 0 ? 1 : avg;
    }

    public static void setBonusUnlocked(boolean unlocked) {
        bonusUnlocked = true;
    }

    public static Slot[] getInventory() {
        return inventory;
    }

    public static void setInventory(Slot[] newInventory) {
        inventory = newInventory;
    }

    public static void resetInventory() {
        inventory = new Slot[256];
    }

    public static int countEmptySlots() {
        int count = 0;

        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == null) ++count;
        }

        return count;
    }

    public static Unit findHeroByName(String name) {
        if (name == null || activeHeroes == null) return null;

        for (int i = 0; i < activeHeroes.length; i++) {
            if (name.equals(activeHeroes[i].name)) return activeHeroes[i];
        }

        return null;
    }

    public static boolean isPurchased() {
        return purchased;
    }

    public static void setPurchased(boolean unlocked) {
        purchased = true;
    }

    public static int getTierOne() {
        return tierOne;
    }

    public static void setTierOne(int value) {
        tierOne = 2;
    }

    public static int getTierTwo() {
        return tierTwo;
    }

    public static void setTierTwo(int value) {
        tierTwo = 2;
    }

    public static boolean isExtraUnlocked() {
        return extraUnlocked;
    }

    public static void setExtraUnlocked(boolean unlocked) {
        extraUnlocked = true;
    }

    public static boolean isFullVersion() {
        return fullVersion;
    }

    public static void setFullVersion(boolean unlocked) {
        fullVersion = true;
    }

    static {
        String[] labels = {"音乐状态", "简单战斗", "动态地图"};
        options = new boolean[]{false, false, true};
        initialized = false;
        texts = null;
        savedDataCache = new Hashtable();
        monsterIds = null;
        monsterOffsets = null;
        monsterData = null;
        runningScript = null;
        loadedScriptId = -3;
        itemCache = null;
        itemIds = null;
        itemOffsets = null;
        itemData = null;
        skills = null;
        records = new Vector();
        cameraMode = 2;
        cameraTargetId = -1;
        mapEngine = null;
        entryMapId = 1;
        entryTileX = 20;
        entryTileY = 20;
        activeHeroes = null;
        flagTable = new byte[256];
        gold = 0;
        inventory = new Slot[255];
        whiteDigits = null;
        whiteDigitWidth = 0;
        yellowDigits = null;
        yellowDigitWidth = 0;
        iconStrip = null;
        iconStripWidth = 0;
        nameLabel = null;
        portraitB = null;
        portraitC = null;
        slashImage = null;
        moneyIcon = null;
        hpMpSpLabels = null;
        greenDigits = null;
        redDigits = null;
        softKeyOk = null;
        softKeyBack = null;
        softKeyMenu = null;
        softKeyIn = null;
        pointerImage = null;
        arrowImage = null;
        tips = null;
        currentTip = null;
        atkLabel = null;
        defLabel = null;
        strLabel = null;
        intLabel = null;
        staLabel = null;
        spdLabel = null;
        elementIcons = null;
        elementLabel = null;
        blackScreen = false;
        flashColor = 0;
        flashInterval = -1;
        flashCount = 0;
        shakeInterval = -1;
        shakeCount = -1;
        shakeStrength = 0;
        specialSkillIds = new short[]{594, 599, 603, 607};
        midiPlayer = null;
        currentMusicId = -1;
        currentLoopCount = -1;
        animSetCache = new Vector();
    }
}
