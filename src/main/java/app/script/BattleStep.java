package app.script;

import app.game.Sprite;
import app.game.Unit;
import effect.BaseEffect;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One node of a script tree (map scripts, quest text, battle action queues); ScriptTask interprets it.
 */
public abstract class BattleStep {

    public static final byte TURN_CLOCKWISE = 0;
    public static final byte TURN_COUNTER_CLOCKWISE = 1;

    public int type;
    byte argA, argB, argC;
    int valueE, valueF;
    short valueG, valueH, valueI, valueJ;
    String text, name;
    public Sprite sprite;
    int stepIndex, childIndex, stepTarget;
    public BattleStep[] children;
    BattleStep parent;
    int[] tradeItems;
    BaseEffect effect;
    Unit effectTarget;
    Unit[] effectTargets;
    // scripted battle (type 31)
    public short enemyId1, enemyId2, enemyId3;
    public int topImageId, bottomImageId, musicId, flags;
    private boolean done;

    protected BattleStep(int type) {
        this.type = type;
    }

    public abstract void execute();

    public final void finish() {
        done = true;
    }

    public final boolean isDone() {
        return done;
    }

    /** Re-arms the node and its subtree so it runs again from the start. */
    public final void reset() {
        // Recurses into every non-null child, so the whole subtree runs again from its first step.
        done = false;
        stepIndex = 0;
        childIndex = 0;
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i] != null) {
                children[i].reset();
            }
        }
    }

    /**
     * Reads one node and then, recursively, its children; the field order must stay identical to
     * write. Types 31 and 40 carry extra fields after the common ones.
     */
    public static BattleStep parse(DataInputStream in, BattleStep parent) throws IOException {
        // The type is a signed byte here, and write stores only its low 8 bits.
        BattleStep s = new ScriptTask(in.readByte());
        s.parent = parent;
        s.argA = in.readByte();
        s.argB = in.readByte();
        s.argC = in.readByte();
        s.valueE = in.readInt();
        s.valueF = in.readInt();
        s.valueG = in.readShort();
        s.valueH = in.readShort();
        s.valueI = in.readShort();
        s.valueJ = in.readShort();
        s.text = in.readUTF();
        s.name = in.readUTF();
        // Empty strings become null; write turns null back into "", so both encode the same way.
        if (s.text.length() == 0) {
            s.text = null;
        }
        if (s.name.length() == 0) {
            s.name = null;
        }
        if (s.type == 31) {
            s.enemyId1 = in.readShort();
            s.enemyId2 = in.readShort();
            s.enemyId3 = in.readShort();
            s.topImageId = in.readByte();
            s.bottomImageId = in.readByte();
            s.musicId = in.readByte();
            s.flags = in.readByte();
        } else if (s.type == 40) {
            // The trade list length is one unsigned byte, so a list holds at most 255 items.
            s.tradeItems = new int[in.readUnsignedByte()];
            for (int i = 0; i < s.tradeItems.length; i++) {
                s.tradeItems[i] = in.readShort();
            }
        }
        // The child count is one unsigned byte; with 0, children stays null rather than an empty
        // array.
        int count = in.readUnsignedByte();
        if (count > 0) {
            s.children = new BattleStep[count];
            for (int i = 0; i < count; i++) {
                s.children[i] = parse(in, s);
            }
        }
        return s;
    }

    /** The node and its subtree in the encoding parse reads. */
    public final byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // Returns null if writing fails, for example writeUTF on a text over 65535 encoded
            // bytes.
            return null;
        }
        return bytes.toByteArray();
    }

    private void write(DataOutputStream out) throws IOException {
        out.writeByte(type);
        out.writeByte(argA);
        out.writeByte(argB);
        out.writeByte(argC);
        out.writeInt(valueE);
        out.writeInt(valueF);
        out.writeShort(valueG);
        out.writeShort(valueH);
        out.writeShort(valueI);
        out.writeShort(valueJ);
        out.writeUTF(text == null ? "" : text);
        out.writeUTF(name == null ? "" : name);
        if (type == 31) {
            out.writeShort(enemyId1);
            out.writeShort(enemyId2);
            out.writeShort(enemyId3);
            out.writeByte(topImageId);
            out.writeByte(bottomImageId);
            out.writeByte(musicId);
            out.writeByte(flags);
        } else if (type == 40) {
            int n = tradeItems == null ? 0 : tradeItems.length;
            out.writeByte(n);
            for (int i = 0; i < n; i++) {
                out.writeShort(tradeItems[i]);
            }
        }
        // Only non-null children are counted and written, so a reparsed node has the same children
        // with no null gaps.
        int count = 0;
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i] != null) {
                count++;
            }
        }
        out.writeByte(count);
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i] != null) {
                children[i].write(out);
            }
        }
    }

    /** Walk: sprite id moves tiles in direction dir at speed px per tick, facing face. */
    public static BattleStep walk(short spriteId, byte dir, short tiles, byte face, short speed) {
        BattleStep s = new ScriptTask(5);
        s.valueG = spriteId;
        s.argA = dir;
        s.valueI = tiles;
        s.argB = face;
        s.valueH = speed;
        return s;
    }

    /** One-tile walk steps of sprite s along a path of directions. */
    public static BattleStep[] fromPath(byte[] dirs, Sprite s, short speed) {
        BattleStep[] steps = new BattleStep[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            // Each direction is used both for the move and for the facing, one tile per step.
            steps[i] = walk(s.typeId, dirs[i], (short) 1, dirs[i], speed);
        }
        return steps;
    }

    public static BattleStep animate(Sprite s, int anim, int loops, int nextAnim, Object unused, boolean mirrored) {
        BattleStep step = new ScriptTask(10);
        // The mirror flag is set on the sprite when the step is built, not when it runs.
        s.mirrored = mirrored;
        step.sprite = s;
        // The casts keep only the low 16 bits of anim and nextAnim and the low 8 bits of loops.
        step.valueH = (short) anim;
        step.argA = (byte) loops;
        step.valueI = (short) nextAnim;
        return step;
    }

    /** Moves s to pixel x,y by speed px per tick (999 = at once); mode 1 hides it on arrival. */
    public static BattleStep moveTo(int x, int y, Sprite s, int speed, int mode) {
        BattleStep step = new ScriptTask(29);
        step.sprite = s;
        step.valueH = (short) x;
        step.valueI = (short) y;
        step.valueG = (short) speed;
        step.argA = (byte) mode;
        return step;
    }

    /** Runs the rows side by side; each row is a sequence. */
    public static BattleStep parallel(BattleStep[][] rows) {
        // Non-null rows are counted first so children has no null gaps; a null rows array gives a
        // node with no children.
        int count = 0;
        for (int i = 0; rows != null && i < rows.length; i++) {
            if (rows[i] != null) {
                count++;
            }
        }
        BattleStep step = new ScriptTask(17);
        step.children = new BattleStep[count];
        count = 0;
        for (int i = 0; rows != null && i < rows.length; i++) {
            if (rows[i] != null) {
                // Each row is wrapped in a sequence node whose parent is this parallel node.
                step.children[count] = sequence(rows[i]);
                step.children[count++].parent = step;
            }
        }
        return step;
    }

    public static BattleStep sequence(BattleStep[] steps) {
        BattleStep step = new ScriptTask(4);
        // The given array itself becomes children, nulls included; steps must not be null.
        step.children = steps;
        for (int i = 0; i < steps.length; i++) {
            if (steps[i] != null) {
                steps[i].parent = step;
            }
        }
        return step;
    }

    public static BattleStep showText(String text, byte mode) {
        BattleStep step = new ScriptTask(26);
        step.text = text;
        step.argA = mode;
        return step;
    }

    /** mode 0 adds value to the stat, 1 sets it. */
    public static BattleStep changeStat(Unit u, byte stat, short value, byte mode) {
        BattleStep step = new ScriptTask(15);
        // The unit goes into the sprite field, which is possible because Unit is a Sprite.
        step.sprite = u;
        step.argB = stat;
        step.valueH = value;
        step.argA = mode;
        return step;
    }

    /** Runs children while u's stat compares (0 greater, 1 equal, 2 less) with value. */
    public static BattleStep ifStat(Unit u, byte stat, byte cmp, int value, BattleStep[] children) {
        BattleStep step = new ScriptTask(16);
        step.sprite = u;
        step.argA = 1;
        step.argB = stat;
        step.argC = cmp;
        step.valueE = value;
        step.children = children;
        return step;
    }

    /** Break: finishes itself, parent and the node that holds parent. */
    public static BattleStep breakOut(BattleStep parent) {
        BattleStep step = new ScriptTask(28);
        step.parent = parent;
        return step;
    }

    public static BattleStep useEffect(BaseEffect e, Unit user, Unit target, Unit[] targets) {
        BattleStep step = new ScriptTask(41);
        step.effect = e;
        step.sprite = user;
        step.effectTarget = target;
        step.effectTargets = targets;
        return step;
    }

    /** Plays animation n of set anim once at screen position x,y. */
    public static BattleStep playEffect(String anim, short x, short y, int n) {
        BattleStep step = new ScriptTask(39);
        step.text = anim;
        step.valueH = x;
        step.valueI = y;
        step.argA = (byte) n;
        step.argC = 1;
        return step;
    }
}
