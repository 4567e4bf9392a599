/*
 * Supplies the base for map objects. Each one keeps a pixel position on a 16-pixel tile grid and
 * an animation taken from an ImageCache and played through an Actor. Directions are coded 0–3 (0
 * is +x, 1 is −x, 2 is +y, 3 is −y), and 4 means no direction. Sprites also form a doubly linked
 * list through prev/next, which insertSorted keeps ordered by pixelY so lower sprites are drawn
 * later.
 */
package app.game;

import app.anim.Actor;
import app.anim.ImageCache;
import app.script.BattleStep;
import app.ui.BaseScreen;
import main.GameCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public boolean visible = true;
    public boolean passable = false;
    public boolean active = true;
    public String imageName = null;
    public ImageCache animSet = null;
    public Actor frame = null;
    public int animIndex = 0;
    public int savedFrame = 0;
    public short typeId = -1;
    public byte speed = 1;
    /**
     * Pixels moved by step; 4 pixels means four steps cross one 16-pixel tile.
     */
    private byte stepSize = 4;
    public String name = "";
    public int type = -1;
    public byte facing = 2;
    public int pixelX = 0;
    public int pixelY = 0;
    public int width = 0;
    public int height = 0;
    public boolean mirrored = false;
    public boolean savedMirrored = false;
    /**
     * Links for the pixelY-ordered draw list; insertSorted is the only code here that changes
     * them.
     */
    public Sprite prev = null;
    public Sprite next = null;
    public boolean moving = false;
    public boolean removeWhenDone = false;
    // directions in clockwise order
    private static byte[] turnTable = {3, 0, 2, 1};

    public Sprite(byte type) {
        this.type = type;
        this.width = 20;
        this.height = 50;
    }

    public void draw(Graphics g, int x, int y) {
        if (this.frame == null) {
            return;
        }
        // Skips drawing when the anchor is off screen. With width 20 the x range kept is −10 to
        // canvasWidth+10, exclusive; y must lie above 0 and below canvasHeight+50.
        if (x <= (-this.width) / 2 || x >= GameCanvas.canvasWidth + (this.width / 2) || y <= 0 || y >= GameCanvas.canvasHeight + 50) {
            return;
        }
        this.frame.draw(g, x, y);
    }

    public final void loadFrames() {
        this.animSet = ImageCache.load(this.imageName);
    }

    public final void setAnimation(int index, int loops) {
        if (this.animSet == null) {
            return;
        }
        // When the set has no animation at this index, frame becomes null and animIndex keeps its
        // old value.
        Actor anim = this.animSet.getAnimation(index);
        if (anim == null) {
            this.frame = anim;
            return;
        }
        this.animIndex = index;
        this.frame = anim;
        // A new animation is reset and takes the sprite's current mirroring every time it is
        // selected.
        this.frame.reset();
        this.frame.setLoops(loops);
        this.frame.setMirrored(this.mirrored);
    }

    public final void updateFrame() {
        if (this.frame != null) {
            this.frame.update();
        }
    }

    // one game tick; a finished sprite marked removeWhenDone leaves the screen's widgets
    public void update() {
        updateFrame();
        if (this.removeWhenDone && this.frame != null && this.frame.isFinished()) {
            BaseScreen.removeWidget(this);
        }
    }

    public final int getLoopCount() {
        if (this.frame == null) {
            return -1;
        }
        return this.frame.getLoopCount();
    }

    public final boolean isFinished() {
        if (this.frame == null) {
            // A sprite with no animation counts as finished.
            return true;
        }
        return this.frame.isFinished();
    }

    public final void step(byte dir) {
        // With a stepSize of 4, four steps move the sprite one tile.
        moveBy(dir, this.stepSize);
    }

    public final void moveBy(byte dir, short distance) {
        switch (dir) {
            case 0:
                this.pixelX += distance;
                return;
            case 1:
                this.pixelX -= distance;
                return;
            case 2:
                this.pixelY += distance;
                return;
            case 3:
                this.pixelY -= distance;
                return;
            default:
                return;
        }
    }

    public final int getFrame() {
        if (this.frame == null) {
            return -1;
        }
        return this.frame.getFrame();
    }

    public final void setFrame(int index) {
        if (this.frame == null) {
            return;
        }
        this.frame.setFrame(index);
    }

    public final int getFrameCount() {
        if (this.frame == null) {
            return -1;
        }
        return this.frame.getFrameCount();
    }

    public final void setDirection(byte dir, boolean walking) {
        setDirectionForce(dir, walking, false);
    }

    /**
     * Maps direction 0–3 to a walking animation index 0–3 or a standing index 4–7 (for example,
     * direction 2 standing gives 6); any other direction, including 4, gives -1.
     */
    public static int directionIndex(int dir, boolean walking) {
        int index;
        switch (dir) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            case 2:
                index = 2;
                break;
            case 3:
                index = 3;
                break;
            default:
                return -1;
        }

        if (!walking) {
            index += 4;
        }

        return index;
    }

    /**
     * The animation is restarted only when the index changes or restart is true, so repeated calls
     * with the same direction do not rewind the current frame. Nothing happens when there is no
     * animation set or the direction is invalid.
     */
    public final void setDirectionForce(byte dir, boolean walking, boolean restart) {
        if (this.animSet != null) {
            int index = directionIndex(dir, walking);
            if (index >= 0) {
                if (this.animIndex != index || restart) {
                    this.setAnimation(index, -1);
                }
            }
        }
    }

    public final void setFacing(byte layer) {
        // 4 is accepted as the no-direction value; anything outside 0–4 is ignored.
        if (layer < 0 || layer > 4) {
            return;
        }
        this.facing = layer;
    }

    public static byte oppositeDirection(int dir) {
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return 4;
        }
    }

    public final int getTileX() {
        // Integer division truncates toward zero, so pixels −15 to 15 all map to tile 0.
        return this.pixelX / 16;
    }

    public final int getTileY() {
        return this.pixelY / 16;
    }

    public final void release() {
        this.animSet = null;
        this.frame = null;
    }

    /**
     * Finds dir in turnTable and steps one place along it. From direction 0 (index 1), a clockwise
     * turn gives turnTable[2] = 2 and a counter-clockwise turn gives turnTable[0] = 3. An unknown
     * direction or turn value gives 4.
     */
    public static byte nextDirection(byte dir, byte turn) {
        int i;
        for (i = 0; i < turnTable.length && dir != turnTable[i]; i++) {
        }
        if (i >= turnTable.length) {
            return 4;
        }
        if (turn == BattleStep.TURN_CLOCKWISE) {
            return turnTable[(i + 1) % turnTable.length];
        }
        if (turn == BattleStep.TURN_COUNTER_CLOCKWISE) {
            // Adding the table length before subtracting 1 keeps the index non-negative, so from
            // index 0 it wraps to index 3.
            return turnTable[((turnTable.length + i) - 1) % turnTable.length];
        }
        return 4;
    }

    // keeps the draw list ordered by pixelY; returns the new head
    public static Sprite insertSorted(Sprite head, Sprite sprite) {
        // Re-sorting the head itself: it stays if its successor is not higher, otherwise it is
        // reinserted into the list that starts at its successor. For A(y=50)→B(y=30), A is moved
        // behind B and B is returned as the new head.
        if (head != null && sprite != null && head == sprite) {
            if (head.next == null || head.next.pixelY >= head.pixelY) {
                return head;
            }
            return insertSorted(head.next, head);
        } else if (sprite == null) {
            return head;
        } else {
            // The sprite is unlinked from its current place first, so the same call both inserts a
            // new sprite and moves one already in the list.
            if (sprite.prev != null) {
                sprite.prev.next = sprite.next;
            }
            if (sprite.next != null) {
                sprite.next.prev = sprite.prev;
            }
            sprite.prev = null;
            sprite.next = null;
            if (head == null) {
                return sprite;
            }
            // Ties go in front of the existing node, so a sprite with equal pixelY becomes the new
            // head here and the caller must keep the returned value.
            if (sprite.pixelY <= head.pixelY && sprite != head) {
                head.prev = sprite;
                sprite.next = head;
                return sprite;
            }
            Sprite node = head;
            while (node.next != null) {
                // The sprite goes before the first node whose pixelY is equal or greater; if none
                // is found, the loop ends at the tail and it is appended there.
                if (sprite.pixelY <= node.next.pixelY) {
                    sprite.next = node.next;
                    node.next.prev = sprite;
                    node.next = sprite;
                    sprite.prev = node;
                    return head;
                }
                node = node.next;
            }
            sprite.prev = node;
            node.next = sprite;
            return head;
        }
    }
}
