/*
 * Loads a tile map from its map resource and serves it to the game. The constructor parses the
 * header, the layered tile grid and the object list, then attaches tile images from resource
 * packs. Each update steps tile animations and map objects and moves the view after the camera
 * target. draw paints the layers from the view position, interleaves actors row by row on the top
 * layer, and overlays flash, shake and black-screen effects driven by GameData. Tile passability,
 * built from tile masks and blocking objects, feeds a grid path search, and scripts and object
 * state are read from or written to byte streams on demand.
 */
package app.menu;

import app.asset.MathUtil;
import app.asset.ResourcePack;
import app.anim.ImageCache;
import app.script.BattleStep;
import app.widget.Command2;
import app.game.GameData;
import app.game.Monster;
import app.game.Sprite;
import main.GameCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TileMap extends Command2 {
    private int mode = 0;
    private String mapName = "";
    public boolean hasBorder = true;
    /**
     * Top-left corner of the visible area in map pixels; draw, isVisible and renderActors subtract
     * it to get screen positions.
     */
    public int viewX = 0, viewY = 0;
    /**
     * Last clamped camera position computed by centerOn; the view is set straight to it.
     */
    private int scrollTargetX = 0, scrollTargetY = 0;
    public int mapId = -1;
    private int rowCount = -1;
    private int colCount = -1;
    private int layerCount = 1;
    /**
     * Two bytes per cell, tileset index then frame within that tileset, stored layer by layer and
     * row by row; 255 read unsigned means empty. With 20 columns and 15 rows, cell (3,2) of layer
     * 1 starts at 20*15*2 + (2*20+3)*2 = 686.
     */
    private byte[] tileData = null;
    /**
     * Tileset descriptions in file order; the index bytes in tileData point into this array.
     */
    private ItemInfo[] tilesets = null;
    protected Monster[] objects = null;
    /**
     * Time of the last tile animation step, so update steps animations at most once per 300 ms.
     */
    private long lastAnimTime = 0;
    /**
     * Raw bytes of the map file, kept so loadScript can reread the script section without opening
     * the resource again.
     */
    private byte[] mapData = null;
    /**
     * flashPhase counts the flashes shown in the current burst, and flashCounter counts frames of
     * the pause before the next burst. flashOn alternates each frame, so flash frames and map
     * frames take turns.
     */
    private int flashCounter = 0, flashPhase = 0;
    private boolean flashOn = true;
    /**
     * Burst and pause counters for the screen shake, used the same way as the flash fields.
     */
    private int shakeCounter = 0, shakePhase = 0;

    /**
     * Reads the map file for the given id. A parse exception is printed and leaves the fields set
     * so far. Tile images are fetched only when the file exists, and the widget then covers the
     * whole canvas.
     */
    protected TileMap(int mapId) {
        super((byte) 2);
        this.mapId = mapId;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        boolean hasData = true;
        try {
            if (this.mapData == null) {
                this.mapData = MathUtil.readResource("/map/" + this.mapId + ".m2");
            }
            if (this.mapData == null) {
                hasData = false;
            } else {
                bais = new ByteArrayInputStream(this.mapData);
                dis = new DataInputStream(bais);
                this.mapName = dis.readUTF();
                // A border byte of 1 turns the border off; any other value keeps it.
                this.hasBorder = dis.readByte() != 1;
                // The script section sits before the tile data, so its size is read here and the
                // section skipped; loadScript reads it separately.
                int scriptSize = dis.readInt();
                dis.readInt();
                dis.skip(scriptSize);
                // The grid must be read before the object list because both come from the same
                // stream in sequence.
                readMap(dis);
                this.objects = readObjects(dis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MathUtil.closeQuietly(bais);
            MathUtil.closeQuietly(dis);
        }
        // Tile images are only loaded when the map file was found
        if (hasData) {
            loadTileImages();
        }
        this.width = GameCanvas.canvasWidth;
        this.height = GameCanvas.canvasHeight;
        this.padding = 3;
        this.spacing = 5;
    }

    /**
     * Object records follow the tile grid. A stream with no bytes left, or a count of zero or
     * below, yields null rather than an empty array, so callers check objects for null.
     */
    private static Monster[] readObjects(DataInputStream dis) throws IOException {
        if (dis.available() == 0) {
            return null;
        }
        int npcCount = dis.readShort();
        if (npcCount <= 0) {
            return null;
        }
        Monster[] objs = new Monster[npcCount];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = new Monster();
            objs[i].load(dis);
        }
        return objs;
    }

    /**
     * Takes pixel coordinates and tests the 16-pixel tile that holds them. Off-map tiles and tiles
     * holding an impassable object, active or not, are blocked; otherwise every layer is checked.
     */
    public final boolean isPassable(int x, int y) {
        int tileX = x / 16;
        int tileY = y / 16;
        if (tileX < 0 || tileY < 0 || tileY >= this.rowCount || tileX >= this.colCount) {
            return false;
        }
        Sprite obj = findObject(tileX, tileY, false);
        if (obj != null && !obj.passable) {
            return false;
        }
        // The bottom layer must hold a tile and no tile may have its blocking bit set
        for (int layer = 0; layer < this.layerCount; layer++) {
            // Start of this layer's block in tileData, followed by two bytes per cell.
            int offset = this.colCount * this.rowCount * 2 * layer;
            int tileIdx = offset + ((tileY * this.colCount + tileX) * 2);
            int tilesetIdx = MathUtil.unsigned(this.tileData[tileIdx]);
            // An empty upper layer adds no restriction, but an empty bottom layer means there is
            // no ground to stand on.
            if (tilesetIdx == 255) {
                if (layer == 0) {
                    return false;
                }
            } else {
                // A tileset index beyond the loaded tilesets counts as blocked.
                if (tilesetIdx >= this.tilesets.length) {
                    return false;
                }
                ItemInfo tile = this.tilesets[tilesetIdx];
                int frame = MathUtil.unsigned(this.tileData[tileIdx + 1]);
                // Bit number frame of blockedMask marks that frame as solid, so frame 3 tests mask
                // & 8. Frame 255 is blocked outright.
                boolean passable = frame != 255 && (tile.blockedMask & (1L << frame)) == 0;
                if (!passable) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The arguments are tile coordinates handed straight to findObject, and inactive objects are
     * included.
     */
    public final Monster getObjectAt(int x, int y) {
        return findObject(x, y, false);
    }

    /**
     * Linear scan that returns the first object on the given tile in array order; with activeOnly
     * set, inactive objects are passed over.
     */
    private Monster findObject(int tileX, int tileY, boolean activeOnly) {
        Monster result = null;
        if (this.objects == null || this.objects.length <= 0) {
            return result;
        }
        for (int i = 0; i < this.objects.length; i++) {
            Monster obj = this.objects[i];
            if (obj.getTileX() == tileX && obj.getTileY() == tileY && !(activeOnly && !obj.active)) {
                return obj;
            }
        }
        return result;
    }

    /**
     * Only an active object in mode 2 on the tile yields a script, parsed afresh from the map file
     * by the object's typeId.
     */
    public final BattleStep getScriptAt(int x, int y, byte type) {
        Monster obj = findObject(x, y, true);
        if (obj != null && obj.getMode() == 2 && obj.active) {
            return loadScript(obj.typeId);
        }
        return null;
    }

    /**
     * Map size in pixels at 16 per tile; 20 columns give 320.
     */
    public final int getWidth() {
        return this.colCount << 4;
    }

    public final int getHeight() {
        return this.rowCount << 4;
    }

    /**
     * Per-frame tick: tile animation first, then object logic and hero frames, then camera follow.
     */
    public final void update() {
        // Tile animation runs only while options[2] is on and more than 300 ms have passed since
        // the last step.
        if (GameData.options[2] && System.currentTimeMillis() - this.lastAnimTime > 300) {
            this.lastAnimTime = System.currentTimeMillis();
            for (int i = 0; i < this.tilesets.length; i++) {
                ItemInfo tile = this.tilesets[i];
                if (tile.animTable != null) {
                    // animTable holds three bytes per animation: a value read from the file, the
                    // frame count and the current step. A step whose count is above 1 wraps modulo
                    // the count, so a count of 4 cycles 0, 1, 2, 3, 0.
                    for (int j = 0; j < tile.animTable.length; j += 3) {
                        if (tile.animTable[j + 1] > 1) {
                            tile.animTable[j + 2] = (byte) ((tile.animTable[j + 2] + 1) % tile.animTable[j + 1]);
                        }
                    }
                }
            }
        }
        if (this.objects != null && this.objects.length > 0) {
            for (int i = 0; i < this.objects.length; i++) {
                this.objects[i].updateFrame();
                this.objects[i].update();
            }
        }
        for (int i = 0; i < GameData.activeHeroes.length; i++) {
            GameData.activeHeroes[i].updateFrame();
        }
        // Camera mode 2 leaves the view where it was put. Other modes recenter on the actor with
        // cameraTargetId, found through GameData.mapEngine rather than this instance.
        if (GameData.cameraMode != 2) {
            Sprite target = GameData.mapEngine.findActor(GameData.cameraTargetId);
            if (target != null) {
                centerOn(target);
            }
        }
    }

    public final Monster[] getObjects() {
        return this.objects;
    }

    /**
     * The lead hero wins over a map object with the same id.
     */
    public final Sprite findActor(short id) {
        if (GameData.activeHeroes[0].typeId == id) {
            return GameData.activeHeroes[0];
        }
        return findObjectById(id);
    }

    public final Monster findObjectById(short id) {
        if (this.objects == null) {
            return null;
        }
        for (int i = 0; i < this.objects.length; i++) {
            if (this.objects[i].typeId == id) {
                return this.objects[i];
            }
        }
        return null;
    }

    /**
     * Parses the layer count, grid size and tilesets, then one byte per cell per layer. Each
     * global tile id is turned into a tileset index and a local frame.
     */
    private void readMap(DataInputStream dis) throws IOException {
        this.layerCount = dis.readByte();
        this.colCount = MathUtil.unsigned(dis.readByte());
        this.rowCount = MathUtil.unsigned(dis.readByte());
        // The count is read unsigned, so up to 255 tilesets.
        this.tilesets = new ItemInfo[MathUtil.unsigned(dis.readByte())];
        int offset = 0;
        for (int i = 0; i < this.tilesets.length; i++) {
            this.tilesets[i] = new ItemInfo(this);
            // firstTileId is the running total of the earlier tileCount values, which gives each
            // tileset a contiguous id range. Tilesets of 10 and 6 tiles get the ranges 0-9 and
            // 10-15.
            this.tilesets[i].firstTileId = offset;
            ItemInfo tile = this.tilesets[i];
            tile.name = dis.readUTF();
            tile.tileCount = MathUtil.unsigned(dis.readByte());
            tile.tileHeight = dis.readShort();
            // The low and high nibbles of this byte pick the drawing transform below. Low nibble 1
            // with high nibble 2 gives 2, and both nibbles 0 give 0. The high nibble also decides
            // whether tilesPerRow comes from image height or width.
            tile.orientation = dis.readByte();
            int flip = tile.orientation & 0xF;
            int mt = (tile.orientation >> 4) & 0xF;
            int trans = 0;
            switch (flip) {
                case 1 -> trans = switch (mt) {
                    case 1 -> 4;
                    case 2 -> 2;
                    case 4 -> 7;
                    default -> 1;
                };
                case 2 -> trans = switch (mt) {
                    case 1 -> 7;
                    case 2 -> 1;
                    case 4 -> 4;
                    default -> 2;
                };
                default -> trans = switch (mt) {
                    case 1 -> 5;
                    case 2 -> 3;
                    case 4 -> 6;
                    default -> 0;
                };
            }
            tile.transform = trans;
            tile.paletteName = dis.readUTF();
            // One bit per local frame, tested in isPassable.
            tile.blockedMask = dis.readLong();
            // Each animation entry holds two bytes from the file plus a step counter that starts
            // at 0 and is advanced by update.
            int animCount = MathUtil.unsigned(dis.readByte());
            if (animCount > 0) {
                tile.animTable = new byte[animCount * 3];
                for (int t = 0; t < animCount; t++) {
                    tile.animTable[t * 3] = dis.readByte();
                    tile.animTable[t * 3 + 1] = dis.readByte();
                    tile.animTable[t * 3 + 2] = 0;
                }
            }
            offset += this.tilesets[i].tileCount;
        }
        this.tileData = new byte[this.rowCount * this.colCount * 2 * this.layerCount];
        byte[] resolved = null;
        for (int layer = 0; layer < this.layerCount; layer++) {
            int layerOffset = layer * this.rowCount * this.colCount * 2;
            for (int y = 0; y < this.rowCount; y++) {
                for (int x = 0; x < this.colCount; x++) {
                    byte raw = dis.readByte();
                    int tileId = MathUtil.unsigned(raw);
                    // Global tile ids are split into a tileset index and a frame within that tileset
                    resolved = new byte[]{-1, -1};
                    if (tileId != 255) {
                        for (int ti = 0; ti < this.tilesets.length; ti++) {
                            // The first tileset whose range contains the id wins; with ranges 0-9
                            // and 10-15, id 12 becomes tileset 1, frame 2. Ids outside every range
                            // stay {-1,-1}, which reads as empty.
                            if (tileId >= this.tilesets[ti].firstTileId && tileId < this.tilesets[ti].firstTileId + this.tilesets[ti].tileCount) {
                                int frameLocal = tileId - this.tilesets[ti].firstTileId;
                                resolved = new byte[]{(byte) ti, MathUtil.toByte(frameLocal)};
                                break;
                            }
                        }
                    }
                    this.tileData[layerOffset + (y * this.colCount + x) * 2] = resolved[0];
                    this.tileData[layerOffset + (y * this.colCount + x) * 2 + 1] = resolved[1];
                }
            }
        }
    }

    /**
     * Tries resource packs m0 to m4 in turn, filling only tilesets that still lack an image, and
     * stops after a pass that finds every image present. A pass that loads the last missing image
     * does not stop by itself; the next pass sees all loaded and returns. When ResourcePack.open
     * returns null, images come from the /map folder instead.
     */
    private void loadTileImages() {
        ResourcePack pack = null;
        for (int packIdx = 0; packIdx < 5; packIdx++) {
            pack = ResourcePack.open("/m" + packIdx + ".pak");
            boolean allLoaded = true;
            for (int i = 0; i < this.tilesets.length; i++) {
                if (this.tilesets[i].image == null) {
                    allLoaded = false;
                    ItemInfo tile = this.tilesets[i];
                    Image img = null;
                    TileMap base = tile.owner;
                    String imageName = tile.name;
                    String palette = tile.paletteName;
                    if (imageName != null && imageName.length() != 0) {
                        // Tilesets sharing an image name and palette reuse the image already
                        // loaded for an earlier one.
                        Image localImg = base.findTileImage(imageName, palette);
                        if (localImg != null) {
                            img = localImg;
                        } else {
                            // A blank palette name loads the PNG as is; otherwise the image is
                            // decoded with the colours from /map/<palette>.pl.
                            if (palette == null || palette.trim().length() == 0) {
                                if (pack != null) {
                                    img = pack.getImage(imageName + ".png");
                                } else {
                                    img = MathUtil.loadImage("/map/" + imageName + ".png");
                                }
                            } else {
                                if (pack != null) {
                                    byte[] raw = pack.getEntry(imageName + ".png");
                                    if (raw == null) {
                                        img = null;
                                    } else {
                                        // decodeImage receives a copy, so the array returned by
                                        // the pack is not passed to it.
                                        byte[] copy = new byte[raw.length];
                                        System.arraycopy(raw, 0, copy, 0, raw.length);
                                        img = MathUtil.decodeImage(copy, MathUtil.readResource("/map/" + palette + ".pl"));
                                    }
                                } else {
                                    img = MathUtil.loadPalettedImage("/map/" + imageName + ".png", "/map/" + palette + ".pl");
                                }
                            }
                        }
                    }
                    tile.image = img;
                    if (tile.image != null) {
                        // When the high nibble of orientation is 1 or 4, frames are counted along
                        // the image height, otherwise along its width, at 16 pixels per frame; a
                        // 128-pixel-wide strip gives 8 per row.
                        int mt = (tile.orientation >> 4) & 0xF;
                        if (mt == 1 || mt == 4) {
                            tile.tilesPerRow = tile.image.getHeight() / 16;
                            tile.image.getWidth();
                        } else {
                            tile.tilesPerRow = tile.image.getWidth() / 16;
                            tile.image.getHeight();
                        }
                    }
                }
            }
            if (allLoaded) {
                return;
            }
        }
    }

    /**
     * Paints the map in absolute canvas coordinates. A flash frame replaces the whole picture;
     * otherwise the screen is cleared, the layers are drawn from the view position with actors
     * interleaved on the top layer, and the black-screen overlay is applied last.
     */
    public final void draw(Graphics g, int screenX, int screenY) {
        // With flashCount 2 and flashOn starting true, frames alternate map, flash, map, flash,
        // map, flash: the fills happen at phases 0, 1 and 2, and once the phase passes 2 the pause
        // counter restarts. Frames then draw normally while flashCounter climbs to flashInterval,
        // after which the phase resets and a new burst begins.
        if (GameData.flashCount > 0) {
            if (this.flashPhase <= GameData.flashCount) {
                this.flashOn = !this.flashOn;
                if (this.flashOn) {
                    g.setColor(GameData.flashColor);
                    g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                    this.flashPhase++;
                    if (this.flashPhase > GameData.flashCount) {
                        this.flashCounter = 0;
                    }
                    return;
                }
            }
            if (this.flashCounter >= GameData.flashInterval) {
                this.flashPhase = 0;
                this.flashCounter = 0;
            } else {
                this.flashCounter++;
            }
        }
        // Removes any translation the caller set, so every position below is measured from the
        // canvas origin.
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        // A shake frame shifts the whole drawing by an offset from MathUtil.shakeOffset on each
        // axis. Phases and the pause counter work like the flash ones, but the map is still drawn
        // on every frame.
        if (GameData.shakeCount > 0 && GameData.shakeStrength > 0) {
            if (this.shakePhase <= GameData.shakeCount) {
                this.shakePhase++;
                int offX = MathUtil.shakeOffset(GameData.shakeStrength);
                int offY = MathUtil.shakeOffset(GameData.shakeStrength);
                g.translate(offX, offY);
                if (this.shakePhase > GameData.shakeCount) {
                    this.shakeCounter = 0;
                }
            } else if (this.shakeCounter >= GameData.shakeInterval) {
                this.shakePhase = 0;
                this.shakeCounter = 0;
            } else {
                this.shakeCounter++;
            }
        }
        // Cleared to black first, so areas outside the map or under empty cells show black.
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        for (int layer = 0; layer < this.layerCount; layer++) {
            boolean layerUpper = (layer == this.layerCount - 1);
            // Visible window in cells. One extra column covers a partly shown cell. Extra rows
            // below the screen let tiles taller than 16 pixels, which reach upward from their
            // cell, still appear.
            int startCol = this.viewX / 16;
            int startRow = this.viewY / 16;
            int visibleCols = GameCanvas.canvasWidth / 16 + 1;
            int visibleRows = GameCanvas.canvasHeight / 16 + 5;
            int endCol = Math.min(startCol + visibleCols, this.colCount);
            int endRow = Math.min(startRow + visibleRows, this.rowCount);
            int layerOffset = layer * this.rowCount * this.colCount * 2;
            for (int row = startRow; row < endRow; row++) {
                // drawY is the bottom edge of the cell on screen, as the clip rectangle below
                // confirms; row 3 with viewY 20 gives 48 - 20 + 16 = 44.
                int drawY = (row << 4) - this.viewY + 16;
                for (int col = startCol; col < endCol; col++) {
                    if (row < 0 || row >= this.rowCount || col < 0 || col >= this.colCount) {
                        continue;
                    }
                    int tileIdx = layerOffset + (row * this.colCount + col) * 2;
                    int tilesetIdx = MathUtil.unsigned(this.tileData[tileIdx]);
                    // Skips empty cells, bad tileset indexes and tiles whose top edge lies at or
                    // below the canvas bottom.
                    if (tilesetIdx == 255 || tilesetIdx >= this.tilesets.length || (drawY - this.tilesets[tilesetIdx].tileHeight) >= GameCanvas.canvasHeight) {
                        continue;
                    }
                    byte tileId = this.tileData[tileIdx + 1];
                    if (this.tilesets[tilesetIdx].image != null) {
                        // The tileset's animOffset shifts the stored frame to the current
                        // animation step before drawing.
                        tileId += this.tilesets[tilesetIdx].animOffset(tileId);
                        int totalLength = 1;
                        int rowId = tileId / this.tilesets[tilesetIdx].tilesPerRow;
                        int realCol = col;
                        int drawX = (col << 4) - this.viewX;
                        int nextIdx;
                        int nextSet;
                        byte nextRaw;
                        byte nextId;
                        // Consecutive frames of the same tileset row are drawn in one call
                        while (col + 1 < this.colCount
                                && (nextIdx = layerOffset + (row * this.colCount + realCol + totalLength) * 2) < this.tileData.length
                                && (nextSet = MathUtil.unsigned(this.tileData[nextIdx])) != 255
                                && nextSet < this.tilesets.length && nextSet == tilesetIdx
                                && (nextId = (byte) ((nextRaw = this.tileData[nextIdx + 1]) + this.tilesets[nextSet].animOffset(nextRaw))) < this.tilesets[nextSet].tileCount
                                && nextId == tileId + totalLength
                                && nextId / this.tilesets[nextSet].tilesPerRow == rowId) {
                            // Neighbouring cells in the same tileset whose shifted frames are
                            // consecutive and in the same image row are drawn as one run instead
                            // of separately; frames 4, 5 and 6 with 8 per row make one
                            // 48-pixel-wide draw. col advances with the run, so the outer loop
                            // resumes after it.
                            totalLength++;
                            col++;
                            this.x += 16;
                        }
                        // Incremented once per drawn run, not once per cell.
                        GameCanvas.frameCount++;
                        ItemInfo tile = this.tilesets[tilesetIdx];
                        if (tile.image != null && totalLength != 0) {
                            int frame = MathUtil.unsigned(tileId);
                            if (frame != 255 && frame < tile.tileCount) {
                                // Source position of the frame in the tileset image, with columns
                                // of 16 pixels and rows of tileHeight; frame 10 with 8 per row and
                                // height 16 sits at (32, 16).
                                int ix = (frame % tile.tilesPerRow) * 16;
                                int iy = (frame / tile.tilesPerRow) * tile.tileHeight;
                                int w = totalLength * 16;
                                int h = tile.tileHeight;
                                // Untransformed tiles copy the region directly. Transformed tiles
                                // clip to the destination run and draw the whole transformed
                                // image, offset so the wanted frame lands inside the clip; the
                                // earlier clip is restored afterwards.
                                if (tile.transform == 0) {
                                    MathUtil.drawRegion(g, tile.image, ix, iy, w, h, 0, drawX, drawY, 36);
                                } else {
                                    int[] oldClip = MathUtil.saveClip(g);
                                    g.clipRect(drawX, drawY - h, w, h);
                                    MathUtil.drawRegion(g, tile.image, 0, 0, tile.image.getWidth(), tile.image.getHeight(), tile.transform, drawX - ix, (drawY - iy) - h, 20);
                                    MathUtil.restoreClip(g, oldClip);
                                }
                            }
                        }
                    }
                }
                // Actors are drawn after each row of the top layer, so that layer's cells in lower
                // rows can cover them while rows above cannot. Map objects go first, then the
                // heroes, with only the lead hero when followers are hidden.
                if (layerUpper) {
                    if (this.objects != null) {
                        renderActors(g, row, this.objects, 0, this.objects.length);
                    }
                    if (GameData.showFollowers) {
                        renderActors(g, row, GameData.activeHeroes, 0, GameData.activeHeroes.length);
                    } else {
                        renderActors(g, row, GameData.activeHeroes, 0, 1);
                    }
                }
            }
        }
        // Blacks out everything drawn, while the flash and shake counters still advance.
        if (GameData.blackScreen) {
            g.setColor(0x000000);
            g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }
    }

    /**
     * Centers the view on the target, 8 pixels right of its x and 8 above its y, then clamps it to
     * the map held by GameData.mapEngine. With a 240-pixel canvas, centerX 120, a 480-pixel-wide
     * map and pixelX 460, the target is 348, pulled back to 240. The upper clamp runs last, so a
     * map narrower than the canvas ends with a negative position.
     */
    public final void centerOn(Sprite target) {
        if (target == null) {
            return;
        }
        this.scrollTargetX = target.pixelX + 8 - GameCanvas.centerX;
        this.scrollTargetY = target.pixelY - 8 - GameCanvas.centerY;
        if (this.scrollTargetX < 0) {
            this.scrollTargetX = 0;
        }
        if (this.scrollTargetY < 0) {
            this.scrollTargetY = 0;
        }
        if (this.scrollTargetX + GameCanvas.canvasWidth > ((TileMap) GameData.mapEngine).colCount << 4) {
            this.scrollTargetX = (((TileMap) GameData.mapEngine).colCount << 4) - GameCanvas.canvasWidth;
        }
        if (this.scrollTargetY + GameCanvas.canvasHeight > ((TileMap) GameData.mapEngine).rowCount << 4) {
            this.scrollTargetY = (((TileMap) GameData.mapEngine).rowCount << 4) - GameCanvas.canvasHeight;
        }
        this.viewX = this.scrollTargetX;
        this.viewY = this.scrollTargetY;
    }

    /** Puts the view's top-left corner at an already clamped position. */
    public final void centerOn(int x, int y) {
        this.viewX = this.scrollTargetX = x;
        this.viewY = this.scrollTargetY = y;
    }

    /**
     * Clamping is left to MathUtil.clampScroll, which returns the new x and y.
     */
    public final void scrollBy(int dx, int dy) {
        int[] clamped = MathUtil.clampScroll(this.viewX, this.viewY, dx, dy);
        this.viewX = clamped[0];
        this.viewY = clamped[1];
    }

    /**
     * Moves each axis toward its target by the size of step without passing it; from 10 toward 25
     * with step -4 the view goes 14, 18, 22, 25.
     */
    public final void approachView(int tx, int ty, int step) {
        if (tx != this.viewX) {
            if (tx > this.viewX) {
                this.viewX += Math.abs(step);
                if (this.viewX > tx) {
                    this.viewX = tx;
                }
            } else {
                this.viewX -= Math.abs(step);
                if (this.viewX < tx) {
                    this.viewX = tx;
                }
            }
        }
        if (ty != this.viewY) {
            if (ty > this.viewY) {
                this.viewY += Math.abs(step);
                if (this.viewY > ty) {
                    this.viewY = ty;
                }
            } else {
                this.viewY -= Math.abs(step);
                if (this.viewY < ty) {
                    this.viewY = ty;
                }
            }
        }
    }

    /**
     * Best-first search on tiles. Nodes are int arrays of x, y, cost and a direction code that
     * points back to the cell that found them. Each round expands the current node's four
     * neighbours, moves the cheapest open node to closed, and stops once the end is closed.
     * Returns the moves from start to end, or null when start equals end or the end cannot be
     * reached.
     */
    public final byte[] findPath(int startX, int startY, int endX, int endY) {
        if (startX == endX && startY == endY) {
            return null;
        }
        Vector open = new Vector();
        Vector closed = new Vector();
        // The start node's direction 4 matches no case in neighborCell, which marks it as the
        // root.
        int[] current = new int[]{startX, startY, MathUtil.distance(startX, endX, endY), 4};
        closed.addElement(current);
        while (true) {
            int cx = current[0];
            int cy = current[1];
            // Each neighbour stores the code that leads back to the current cell: the cell above
            // gets 2, which neighborCell turns into y + 1.
            addPathNode(cx, cy - 1, startX, startY, endX, endY, open, closed, (byte) 2);
            addPathNode(cx, cy + 1, startX, startY, endX, endY, open, closed, (byte) 3);
            addPathNode(cx - 1, cy, startX, startY, endX, endY, open, closed, (byte) 0);
            addPathNode(cx + 1, cy, startX, startY, endX, endY, open, closed, (byte) 1);
            current = findLowestCost(open);
            if (current == null) {
                break;
            }
            open.removeElement(current);
            closed.addElement(current);
            if (current[0] == endX && current[1] == endY) {
                return buildPath(closed, current, startX, startY);
            }
        }
        return null;
    }

    /**
     * Adds a passable tile not yet in either list; the first discovery fixes its parent and cost
     * for good.
     */
    private void addPathNode(int x, int y, int startX, int startY, int endX, int endY, Vector open, Vector closed, byte dir) {
        if (!isPassable(x << 4, y << 4)) {
            return;
        }
        if (findPathNode(x, y, open) != null) {
            return;
        }
        if (findPathNode(x, y, closed) != null) {
            return;
        }
        int[] node = new int[4];
        node[0] = x;
        node[1] = y;
        // The cost is the sum of two MathUtil.distance results, one taking the start and one the
        // end.
        node[2] = MathUtil.distance(x, startX, startY) + MathUtil.distance(x, endX, endY);
        node[3] = dir;
        open.addElement(node);
    }

    /**
     * Returns the cheapest node, keeping the earliest one on ties because the comparison is
     * strict; null for an empty list.
     */
    private static int[] findLowestCost(Vector nodes) {
        if (nodes.size() == 0) {
            return null;
        }
        int[] lowest = (int[]) nodes.elementAt(0);
        int[] current = null;
        for (int i = 1; i < nodes.size(); i++) {
            current = (int[]) nodes.elementAt(i);
            if (current[2] < lowest[2]) {
                lowest = current;
            }
        }
        return lowest;
    }

    /**
     * Walks parent links from the end node back to the start through the closed list and records
     * the opposite of each back-pointing code, which is the forward move. It then reverses the
     * list so the first move comes first. A parent missing from closed makes the result null.
     */
    private byte[] buildPath(Vector closed, int[] node, int startX, int startY) {
        if (node == null || (node[0] == startX && node[1] == startY)) {
            return null;
        }
        int[] neighbor = neighborCell(node[0], node[1], node[3]);
        Vector directions = new Vector();
        directions.addElement(new Integer(Sprite.oppositeDirection(node[3])));
        int[] closedNode = null;
        while (neighbor[0] != startX || neighbor[1] != startY) {
            closedNode = findPathNode(neighbor[0], neighbor[1], closed);
            if (closedNode == null) {
                return null;
            }
            neighbor = neighborCell(closedNode[0], closedNode[1], closedNode[3]);
            directions.addElement(new Integer(Sprite.oppositeDirection(closedNode[3])));
        }
        byte[] result = new byte[directions.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) directions.elementAt(result.length - 1 - i)).byteValue();
        }
        return result;
    }

    private static int[] findPathNode(int x, int y, Vector nodes) {
        int[] current = null;
        for (int i = 0; i < nodes.size(); i++) {
            current = (int[]) nodes.elementAt(i);
            if (current[0] == x && current[1] == y) {
                return current;
            }
        }
        return null;
    }

    /**
     * For a node that recorded code c, returns the cell it was found from: 0 gives x + 1, 1 gives
     * x - 1, 2 gives y + 1, 3 gives y - 1, so (5,3) with code 2 gives (5,4). Any other code
     * returns null.
     */
    public static int[] neighborCell(int x, int y, int direction) {
        return switch (direction) {
            case 0 -> new int[]{x + 1, y};
            case 1 -> new int[]{x - 1, y};
            case 2 -> new int[]{x, y + 1};
            case 3 -> new int[]{x, y - 1};
            default -> null;
        };
    }

    /**
     * Clears the tileset image references. loadTileImages is private and called only from the
     * constructor, so the images stay null afterwards.
     */
    public final void unloadTileImages() {
        for (int i = 0; i < this.tilesets.length; i++) {
            this.tilesets[i].image = null;
        }
    }

    /** Drops the raw map file; loadScript reads it again when needed. */
    public final void releaseMapData() {
        this.mapData = null;
    }

    public final void resetObjects() {
        if (this.objects == null) {
            return;
        }
        for (int i = 0; i < this.objects.length; i++) {
            this.objects[i].release();
        }
    }

    /**
     * Loads frames only for visible objects and for active objects of type 2.
     */
    public final void activateObjects() {
        if (this.objects == null) {
            return;
        }
        for (int i = 0; i < this.objects.length; i++) {
            if (this.objects[i].visible || (this.objects[i].type == 2 && this.objects[i].active)) {
                this.objects[i].loadFrames();
            }
        }
    }

    /**
     * Reapplies each object's animation and saved frame and restores mirroring when savedMirrored
     * is set. The flag is then cleared, so mirroring is applied once.
     */
    public final void updateObjects() {
        if (this.objects == null) {
            return;
        }
        for (int i = 0; i < this.objects.length; i++) {
            this.objects[i].setAnimation(this.objects[i].animIndex, this.objects[i].getFrameCount());
            this.objects[i].setFrame(this.objects[i].savedFrame);
            if (this.objects[i].frame != null && this.objects[i].savedMirrored) {
                this.objects[i].frame.setMirrored(true);
            }
            this.objects[i].savedMirrored = false;
        }
    }

    /**
     * Reads the stream written by saveState: a count byte, then for each object an id byte and its
     * compact data, matched by id to objects already loaded from the map. A read error is printed
     * and ends the restore.
     */
    public final void loadState(byte[] saved) {
        if (saved == null) {
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(saved);
        DataInputStream dis = new DataInputStream(bais);
        try {
            short npcCount = MathUtil.toUnsigned(dis.readByte());
            if (npcCount < 0) {
                return;
            }
            for (int i = 0; i < npcCount; i++) {
                short id = dis.readByte();
                Monster npc = findObjectById(id);
                if (npc != null) {
                    npc.loadCompact(dis);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            MathUtil.closeQuietly(bais);
            MathUtil.closeQuietly(dis);
        }
    }

    /**
     * Writes a count byte, then each object's typeId byte followed by its serialize output, the
     * layout loadState reads back; returns null if writing fails.
     */
    public final byte[] saveState() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outStream = new DataOutputStream(baos);
        try {
            int npcCount = this.objects == null ? 0 : this.objects.length;
            outStream.writeByte(npcCount);
            if (npcCount > 0) {
                for (int i = 0; i < this.objects.length; i++) {
                    Monster npc = this.objects[i];
                    outStream.writeByte(npc.typeId);
                    outStream.write(npc.serialize());
                }
            }
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            MathUtil.closeQuietly(baos);
            MathUtil.closeQuietly(outStream);
        }
        return null;
    }

    /**
     * Returns the first active mode-3 object whose 16x16 box overlaps a 48x48 box with its corner
     * at the given pixel position.
     */
    public final Monster findObjectAt(int playerPixelX, int playerPixelY, int playerTileX, int playerTileY, int range) {
        if (this.objects == null) {
            return null;
        }
        for (int i = 0; i < this.objects.length; i++) {
            if (this.objects[i] == null || !this.objects[i].active || this.objects[i].getMode() != 3) {
                continue;
            }
            if (MathUtil.rectIntersects(playerPixelX, playerPixelY, 48, 48, this.objects[i].pixelX, this.objects[i].pixelY, 16, 16)) {
                return this.objects[i];
            }
        }
        return null;
    }

    public final BattleStep getScriptFor(Monster monster) {
        if (monster == null) {
            return null;
        }
        return loadScript(monster.typeId);
    }

    /**
     * Sprite bounds are centred on pixelX and end 16 pixels below pixelY; a 32x48 sprite at (100,
     * 200) covers x 84 to 116 and y 168 to 216, tested against the view rectangle.
     */
    public final boolean isVisible(Sprite sprite) {
        if (sprite == null) {
            return false;
        }
        return MathUtil.rectIntersects(sprite.pixelX - sprite.width / 2,
                sprite.pixelY - sprite.height + 16,
                sprite.width, sprite.height,
                this.viewX, this.viewY, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }

    /**
     * Draws the actors that belong to one map row, from the last index down to 0, so index 0 ends
     * up on top.
     */
    private void renderActors(Graphics g, int row, Sprite[] actors, int fromIndex, int indexCount) {
        if (actors == null) {
            return;
        }
        for (int i = indexCount - 1; i >= 0; i--) {
            if (i >= actors.length) {
                return;
            }
            // An actor on a whole tile is drawn with the row matching getTileY. One between tiles
            // is drawn with the row whose span strictly contains pixelY + 16: for row 5 the span
            // is 80 to 96, so pixelY 70, giving 86, qualifies.
            if (actors[i] != null && actors[i].visible && ((actors[i].pixelY % 16 == 0 && actors[i].getTileY() == row) || (actors[i].pixelY + 16 > row << 4 && actors[i].pixelY + 16 < row + 1 << 4))) {
                // The screen anchor is 8 pixels right of pixelX and 16 below pixelY, matching the
                // bottom-edge offset used for tiles.
                int sx = actors[i].pixelX - this.viewX + 8;
                int sy = actors[i].pixelY - this.viewY + 16;
                actors[i].draw(g, sx, sy);
            }
        }
    }

    /**
     * Returns the first animation set already loaded by an object with the same image name, so
     * objects sharing an image can share it.
     */
    public final ImageCache findAnimSet(String imageName) {
        if (imageName == null) {
            return null;
        }
        if (this.objects == null) {
            return null;
        }
        for (int i = 0; i < this.objects.length; i++) {
            if (this.objects[i] == null || !this.objects[i].imageName.equals(imageName)) {
                continue;
            }
            if (this.objects[i].animSet != null) {
                return this.objects[i].animSet;
            }
        }
        return null;
    }

    public final String getMapName() {
        return this.mapName;
    }

    /**
     * Finds an already loaded tileset image with the same name and palette; two blank palettes
     * count as equal, otherwise the palette names must match exactly.
     */
    private Image findTileImage(String imageName, String pluginName) {
        if (this.tilesets == null || imageName == null || imageName.trim().length() == 0) {
            return null;
        }
        int idx = -1;
        for (int i = 0; i < this.tilesets.length; i++) {
            if (this.tilesets[i] == null || this.tilesets[i].name == null || this.tilesets[i].image == null || !this.tilesets[i].name.equals(imageName)) {
                continue;
            }
            String pluginVal = this.tilesets[i].paletteName;
            if ((pluginName == null || pluginName.trim().length() == 0) && (pluginVal == null || pluginVal.trim().length() == 0)) {
                idx = i;
                break;
            } else if (pluginName != null && pluginVal != null) {
                if (pluginVal.equals(pluginName)) {
                    idx = i;
                    break;
                }
            }
        }
        return idx == -1 ? null : this.tilesets[idx].image;
    }

    /**
     * Reads one script body from the map file. After the name, the border byte and the two header
     * ints come a count byte, a directory of id byte and length pairs, and then the bodies in
     * directory order. The method sums the lengths before the matching id and skips that far past
     * the directory.
     */
    public final BattleStep loadScript(short id) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            // Rereads the file if releaseMapData dropped it; a missing resource gives null.
            if (this.mapData == null) {
                this.mapData = MathUtil.readResource("/map/" + this.mapId + ".m2");
            }
            if (this.mapData == null) {
                return null;
            }
            bais = new ByteArrayInputStream(this.mapData);
            dis = new DataInputStream(bais);
            dis.readUTF();
            dis.readByte();
            dis.skip(8L);
            int scriptCount = MathUtil.unsigned(dis.readByte());
            if (scriptCount > 0) {
                int offset = 0;
                boolean found = false;
                // Sum the sizes of the scripts stored before the requested one
                for (int i = 0; i < scriptCount; i++) {
                    byte scriptId = dis.readByte();
                    int scriptLen = dis.readInt();
                    if (!found) {
                        if (id == scriptId) {
                            found = true;
                        } else {
                            offset += scriptLen;
                        }
                    }
                }
                // An id absent from the directory, an empty directory or a read error all give
                // null.
                if (!found) {
                    return null;
                }
                // With the directory (3,40), (7,25), (9,60) and id 9 the offset is 65; the loop
                // has already read the whole directory, so the stream sits at the first body.
                dis.skip(offset);
                BattleStep step = BattleStep.parse(dis, null);
                // Records which script was parsed last.
                GameData.loadedScriptId = id;
                return step;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            MathUtil.closeQuietly(dis);
            MathUtil.closeQuietly(bais);
        }
        return null;
    }
}
