/*
 * Represents a map creature that waits, wanders and reacts to the lead hero, and saves or restores
 * its own map state. Each update runs the head of a queue of BattleStep moves. When the queue is
 * empty and random wandering is on, update queues up to three one-tile walks inside a box around
 * the home tile. While steps run in mode 3, standing next to the lead hero starts either a battle
 * or a script. The method load reads the full map definition, while serialize and loadCompact
 * write and read a shorter per-save record.
 */
package app.game;

import app.asset.MathUtil;
import app.menu.TileMap;
import app.widget.Command2;
import app.script.BattleStep;
import app.ui.BaseScreen;
import app.ui.BattleScreen2;
import main.GameCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Sprite {
    /**
     * Pending BattleStep moves; update runs only element 0 and drops it once it reports done, so
     * steps run strictly in order.
     */
    private Vector waypoints = null;
    /**
     * Only the value 3 turns on the contact check in update; the default of -1 leaves it off until
     * load or setMode sets it.
     */
    private byte mode = -1;
    /**
     * The value 1 turns on random wandering when no steps are queued; any other value leaves the
     * monster still.
     */
    private byte aiMode = 0;
    /**
     * Half-widths of the wander box in tiles, measured from homeX/homeY; a range of 0 on an axis
     * stops all movement on that axis.
     */
    private short rangeX = 0;
    private short rangeY = 0;
    private int homeX = 0;
    private int homeY = 0;
    /**
     * Wall-clock time in milliseconds before which no new wander steps are queued.
     */
    private long nextMoveTime = 0L;
    /**
     * This byte field hides Sprite's int type, which the constructor sets to 7; code here that
     * tests type == 2 reads this field, and 2 marks a monster that starts a battle.
     */
    public byte type = 1;
    /**
     * Packed battle settings read by load only when type is 2, and unpacked by the getters below.
     */
    private int flags = 0;
    public short enemyId1 = 0;
    public short enemyId2 = 0;
    public short enemyId3 = 0;
    public boolean busy = false;
    public boolean finished = false, cleared = false;
    public byte kind = 0;
    public boolean marked = false, dirty = false;

    public Monster() {
        super((byte) 7);
        this.waypoints = new Vector();
    }

    public final void draw(Graphics g, int x, int y) {
        if (!this.visible) {
            return;
        }
        super.draw(g, x, y);
    }

    public final void update() {
        if (this.active && GameData.runningScript == null) {
            Command2 topPanel = BaseScreen.peekPanel();
            if (topPanel == null) {
                return;
            }
            if (topPanel != GameData.mapEngine) {
                return;
            }
            // Steps are running, so this branch runs them and checks for contact, then returns
            // without considering new wander steps.
            if (!this.waypoints.isEmpty()) {
                BattleStep battleStep = (BattleStep) this.waypoints.elementAt(0);
                battleStep.execute();
                if (battleStep.isDone()) {
                    this.waypoints.removeElementAt(0);
                }
                boolean nearPlayer = false;
                // only checked when aligned to the 16-pixel tile grid
                if (this.mode == 3 && this.pixelX % 16 == 0 && this.pixelY % 16 == 0) {
                    int tileX = GameData.activeHeroes[0].getTileX();
                    int tileY = GameData.activeHeroes[0].getTileY();
                    int dx = Math.abs(tileX - getTileX());
                    int dy = Math.abs(tileY - getTileY());
                    // Matches the 3×3 block of tiles centred on the monster, diagonals included;
                    // hero (5,5) and monster (6,6) give dx=1, dy=1, a match, while monster (7,5)
                    // gives dx=2, no match.
                    nearPlayer = dx < 2 && dy < 2 && dx + dy <= 2;
                }
                if (nearPlayer) {
                    if (this.type == 2) {
                        // A battle monster does nothing on contact while busy or in trial mode.
                        if (!this.busy && !GameData.trialMode) {
                            GameCanvas.instance.scene.setNextScene(BattleScreen2.createForMission(this));
                        }
                    } else {
                        // Any other type loads its script by typeId; a non-null runningScript
                        // blocks every monster update (see the first test in this method) until it
                        // is cleared.
                        GameData.runningScript = GameData.mapEngine.loadScript(this.typeId);
                    }
                }
                if (this.waypoints.isEmpty()) {
                    // The next wander pause starts from the moment the last queued step finishes.
                    scheduleNextMove();
                    return;
                }
                return;
            }
            // Wandering needs a visible, active monster with aiMode 1 whose pause has elapsed.
            if (!this.visible || !this.active || this.aiMode != 1 || this.nextMoveTime >= System.currentTimeMillis()) {
                return;
            }
            if (GameData.mapEngine.isVisible(this)) {
                int[] cell = {getTileX(), getTileY()};
                // try up to three random steps that stay inside the wander range
                for (int i = 0; i < 3; i++) {
                    int dir = MathUtil.random(4);
                    int[] nextCell = TileMap.neighborCell(cell[0], cell[1], dir);
                    // The tile is tested at pixel position cell*16, and it must stay inside the
                    // home box; with home x 10 and rangeX 2, x 12 is accepted and x 13 is
                    // rejected.
                    if (GameData.mapEngine.isPassable(nextCell[0] * 16, nextCell[1] * 16) && Math.abs(nextCell[0] - this.homeX) <= this.rangeX && Math.abs(nextCell[1] - this.homeY) <= this.rangeY) {
                        cell = nextCell;
                        BattleStep step = BattleStep.walk(this.typeId, (byte) dir, (short) 1, (byte) dir, (short) 2);
                        this.waypoints.addElement(step);
                    }
                }
                // This runs even when all three tries fail, so a boxed-in monster waits again
                // before retrying.
                scheduleNextMove();
            }
        }
    }

    private void scheduleNextMove() {
        // The pause is 2 seconds plus MathUtil.random(3) whole seconds; if random returns 1, the
        // next move comes 3000 ms from now.
        this.nextMoveTime = System.currentTimeMillis() + (2 + MathUtil.random(3)) * 1000;
    }

    public final void load(DataInputStream dataInputStream) {
        try {
            this.typeId = dataInputStream.readShort();
            this.name = dataInputStream.readUTF();
            this.imageName = dataInputStream.readUTF();
            // Positions are stored as tiles and shifted into pixels (×16), so tile 5 becomes pixel
            // 80.
            this.pixelX = dataInputStream.readShort() << 4;
            this.pixelY = dataInputStream.readShort() << 4;
            this.mode = dataInputStream.readByte();
            this.visible = dataInputStream.readByte() == 1;
            this.passable = dataInputStream.readByte() == 1;
            this.active = dataInputStream.readByte() == 1;
            this.aiMode = dataInputStream.readByte();
            this.rangeX = dataInputStream.readShort();
            this.rangeY = dataInputStream.readShort();
            // The home tile must be taken after the position is read, because the wander box in
            // update is centred on it.
            this.homeX = getTileX();
            this.homeY = getTileY();
            // setFacing ignores values outside 0–4, so an out-of-range byte keeps the default
            // facing of 2.
            setFacing(dataInputStream.readByte());
            this.moving = dataInputStream.readBoolean();
            // A moving monster starts on animation 0. Otherwise it gets the standing animation for
            // its facing (facing+4 for facings 0–3, and -1 for facing 4).
            if (this.moving) {
                this.animIndex = 0;
            } else {
                this.animIndex = Sprite.directionIndex(this.facing, false);
            }
            this.type = dataInputStream.readByte();
            // Only battle monsters carry the packed flags and three enemy ids in the stream; other
            // types end their record here.
            if (this.type == 2) {
                this.flags = dataInputStream.readInt();
                this.enemyId1 = dataInputStream.readShort();
                this.enemyId2 = dataInputStream.readShort();
                this.enemyId3 = dataInputStream.readShort();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final boolean isEscapable() {
        // Bit 0 of the top byte of flags; for flags 0x01050302 this is true, getMusicId gives 5,
        // getTopImageId 3 and getBottomImageId 2.
        return ((this.flags >> 24) & 1) != 0;
    }

    public final boolean isAirborne() {
        return ((this.flags >> 24) & 2) != 0;
    }

    public final int getMusicId() {
        return (this.flags >> 16) & 255;
    }

    public final int getTopImageId() {
        return (this.flags >> 8) & 255;
    }

    public final int getBottomImageId() {
        return this.flags & 255;
    }

    /** After its battle the monster leaves the map. */
    public final void onBattleEnd() {
        // Clearing the queue stops update from running leftover steps; the monster is then hidden,
        // walk-through and inactive, and its animation is released.
        this.waypoints.removeAllElements();
        this.visible = false;
        this.passable = true;
        this.active = false;
        release();
    }

    public final byte getMode() {
        return this.mode;
    }

    /**
     * Writes the per-save record that loadCompact reads back in the same field order.
     */
    public final byte[] serialize() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // The position is saved as whole tiles, so any offset inside a tile is lost; pixel 85
            // is saved as tile 5 and restored as pixel 80.
            dataOutputStream.writeShort(getTileX());
            dataOutputStream.writeShort(getTileY());
            // Visibility, passability and activity are packed as bits 4, 2 and 1 of one byte;
            // loadCompact unpacks the same bits.
            byte bits = 0;
            if (this.visible) {
                bits = 4;
            }
            if (this.passable) {
                bits = (byte) (bits | 2);
            }
            if (this.active) {
                bits = (byte) (bits | 1);
            }
            dataOutputStream.writeByte(bits);
            dataOutputStream.writeByte(this.facing);
            dataOutputStream.writeByte(this.animIndex);
            dataOutputStream.writeByte(this.mode);
            // A null image name is written as an empty string, because writeUTF cannot take null.
            dataOutputStream.writeUTF(this.imageName == null ? "" : this.imageName);
            // A missing animation is written as frame -1, not mirrored.
            dataOutputStream.writeByte(this.frame == null ? -1 : this.frame.getFrame());
            dataOutputStream.writeBoolean(this.frame == null ? false : this.frame.isMirrored());
            // The bytes are taken before the finally block closes the streams.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            MathUtil.closeQuietly(byteArrayOutputStream);
            MathUtil.closeQuietly(dataOutputStream);
        }
    }

    public final void loadCompact(DataInputStream dataInputStream) {
        try {
            // Reads the record written by serialize; the tile coordinates become pixels by the
            // same ×16 shift used in load.
            this.pixelX = dataInputStream.readShort() << 4;
            this.pixelY = dataInputStream.readShort() << 4;
            byte bits = dataInputStream.readByte();
            this.visible = (bits & 4) != 0;
            this.passable = (bits & 2) != 0;
            this.active = (bits & 1) != 0;
            setFacing(dataInputStream.readByte());
            this.animIndex = dataInputStream.readByte();
            this.mode = dataInputStream.readByte();
            this.imageName = dataInputStream.readUTF();
            // The frame index and mirroring are stored only in savedFrame and savedMirrored; no
            // frame is changed here.
            this.savedFrame = dataInputStream.readByte();
            this.savedMirrored = dataInputStream.readBoolean();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final void setAiMode(byte aiMode) {
        this.aiMode = aiMode;
    }

    public final void setRangeX(short rangeX) {
        this.rangeX = rangeX;
    }

    public final void setRangeY(short rangeY) {
        this.rangeY = rangeY;
    }
}
