/*
 * Manages a tile map and its sprites for a full-screen canvas: it reads a map index and per-map
 * tile data from the "/tmap.bin" resource, decodes 16x16 tiles on demand into a fixed pool of
 * cache slots, and draws tile layers and then depth-sorted sprites. The call order is
 * initSpriteTables, then loadMapIndex, then loadMap, then setViewSize before allocateTileCache.
 * After that, each frame calls setScrollPosition, refreshTileCache and drawMap. All state is
 * static and shared between these calls. Each layer's cell array holds a cache slot index, or -1
 * for none, and enemyFrame records which layer and cell owns each slot.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public static byte mode;
    public static byte speed = 5;
    private static int frameCount;
    private static String[] localeCodes = {"de"};
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = 128;
    private static int clipHeight = 128;
    private static Random random;
    private static byte combo = 0;
    public static byte[] resourceBytes;
    public static Font font = null;
    private static StringBuffer textBuffer;
    private static Vector pendingList = new Vector(1, 1);
    private static int myx;
    private static int myy;
    /**
     * Not read by any method in this class.
     */
    public static final int[] transformTable = {0, 270, 180, 90, 8192, 16474, 16384, 8282};
    private static Image bufferImage;
    private static final String[] soundFiles = {"/s0.bin", "/s1.bin", "/s2.bin", "/s3.bin"};
    public static boolean musicOn;
    private static long elapsedTime;
    public static boolean[] levelUnlocked;
    public static boolean soundEnabled;
    private static boolean leftHand;
    private static boolean dirty;
    private static int[] mapDataStarts;
    private static int[] mapDataSizes;
    /**
     * Pool of decoded 256-byte tiles; enemyFrame runs parallel to it and holds the owner of each
     * slot, or -1 when the slot is free.
     */
    private static Object[] cache;
    private static int[] enemyFrame;
    /**
     * Raw tile data for the loaded map; hp is the position of its per-layer offset table.
     */
    private static byte[] entityData;
    private static int hp;
    private static int bonusTimer2;
    private static int cameraX;
    private static int clipMaxX;
    private static int clipMaxY;
    private static int clipMarginX;
    private static int bonusCount;
    public static int currentMap;
    private static byte[] mapIds;
    private static int[] mapOffsets;
    /**
     * Up to 16 layers, each a byte array of one cache slot index per map cell.
     */
    private static Object[] items;
    private static int layerCount;
    /**
     * Indexed by the two mirror bits of a tile flag: 8192 and 16384 are the DirectGraphics
     * horizontal and vertical flips, and 180 is its half-turn rotation, used when both bits are
     * set.
     */
    private static final int[] directionCodes = {0, 8192, 16384, 180};
    public static byte[] tileFlags;
    public static short[] frameIds;
    public static byte[] objectTypes;
    public static byte[] objectParams;
    public static byte[] objectTileX;
    public static byte[] objectTileY;
    public static byte[] objectStates;
    public static Object[] objectData;
    public static byte[] objectInitialStates;
    /**
     * Draw list of type, sprite index and depth, filled each frame by collectDrawList.
     */
    private static int[] drawIndices;
    private static int[] drawTypes;
    private static int[] drawDepths;
    private static int drawCount;
    public static byte[] dataBuffer;
    public static byte[] cellTypes;
    public static int[] animStates;
    public static int[] spriteX;
    public static int[] spriteY;
    public static byte[] spriteAnimSteps;
    public static byte[] flagBits;
    public static Object[] actorList;
    public static int[] actorTiming;
    private static Image[] images;
    private static short[] imageWidths;
    private static short[] imageHeights;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    public static int mapColumns;
    public static int mapRows;
    public static int cellSize;
    private static int backgroundColor;
    public static int tileSize;
    private static int viewOffsetX;
    private static int viewOffsetY;
    public static int viewWidth;
    public static int viewHeight;
    private static int objectCullMargin;
    private static int objectMinX;
    private static int objectMaxX;
    private static int objectMinY;
    private static int objectMaxY;
    private static int spriteCullMargin;
    public static int screenOffsetX;
    public static int screenOffsetY;
    private static int scrollX;
    private static int scrollY;
    private static boolean clampTop;
    private static boolean clampBottom;
    private static boolean clampLeft;
    private static boolean clampRight;
    public static int[] moveResult;

    // Probes the vibration motor once and remembers whether it works.
    public static final boolean isVibrationSupported() {
        // leftHand records that the probe has already run, and dirty holds its result, so the
        // motor is probed only once.
        if (!leftHand) {
            leftHand = true;
            try {
                DeviceControl.startVibra(0, 0L);
                dirty = true;
            } catch (Exception e) {
                dirty = false;
            }
        }
        return dirty;
    }

    public static final void vibrate(int duration) {
        // Vibration is gated by the same soundEnabled flag as sound.
        if (soundEnabled && isVibrationSupported()) {
            try {
                DeviceControl.startVibra(50, duration);
            } catch (Exception e) {
            }
        }
    }

    public static final void collectGarbage() {
        System.gc();
        Runtime.getRuntime().gc();
    }

    public static final int randomInRange(int lo, int hi) {
        // The unsigned shift makes the value non-negative before the modulo. For example, lo=2 and
        // hi=5 give a range size of 4 and results from 2 to 5.
        return (random.nextInt() >>> 1) % (hi + 1 - lo) + lo;
    }

    private static void updateClipBounds() {
        // Sets the rectangle that evictOffscreenTiles keeps: the view grown by clipMarginX on the
        // sides and bonusCount at the top and bottom.
        bonusTimer2 = -clipMarginX;
        clipMaxX = viewWidth + clipMarginX;
        cameraX = -bonusCount;
        clipMaxY = viewHeight + bonusCount;
    }

    public static void clearTileCache() {
        entityData = null;
        // Requires that allocateTileCache has run, because it walks enemyFrame.
        for (int i = 0; i < 16; i++) {
            items[i] = null;
        }
        for (int i = 0; i < enemyFrame.length; i++) {
            enemyFrame[i] = -1;
        }
        layerCount = 0;
    }

    public static int getTilePixel(int layer, int x, int y) {
        if (x < 0 || y < 0 || x >= mapPixelWidth || y >= mapPixelHeight) {
            return 0;
        }
        final byte[] cells = (byte[]) items[layer];
        final int slot;
        // The cell is found with x and y divided by 16. A slot of 255, which is -1 stored as a
        // byte, means the cell has no decoded tile, so the method returns 0.
        if ((slot = cells[(y >> 4) * mapColumns + (x >> 4)] & 0xFF) == 255) {
            return 0;
        } else {
            final byte[] tile = (byte[]) cache[slot];
            // Inside the tile, the low four bits of y select the row and the low four bits of x
            // select the column.
            return tile[(y & 15) << 4 | x & 15] & 255;
        }
    }

    private static void loadMapIndex(int mapIndex) {
        try {
            DataInputStream mapReader = openTileMap();

            // currentMap is set before reading so that loadMap no longer sees -1, even if the read
            // then fails.
            currentMap = mapIndex;
            int sectionLen = mapReader.readInt();
            // The section length includes its own 4-byte int, so the rest of the section is
            // skipped.
            skipBytes(sectionLen - 4, mapReader);
            sectionLen = mapReader.read();
            mapIds = new byte[sectionLen];
            mapOffsets = new int[sectionLen];
            mapDataStarts = new int[sectionLen];
            mapDataSizes = new int[sectionLen];

            // Entries are stored in reverse order. Each entry is an id byte followed by three
            // ints: stream offset, tile-data table start, and tile-data size.
            for (int i = sectionLen - 1; i >= 0; --i) {
                mapIds[i] = mapReader.readByte();
                mapOffsets[i] = mapReader.readInt();
                mapDataStarts[i] = mapReader.readInt();
                mapDataSizes[i] = mapReader.readInt();
            }

            readHeader(mapReader);
            mapReader.close();
        } catch (Exception e) {
        }
    }

    public static void loadMap(int mapIndex) {
        // -1 is set by initSpriteTables and means loadMapIndex has not run yet.
        if (currentMap == -1) {
            return;
        }
        int entryIndex = mapIds.length - 1;

        // If no id matches, entryIndex ends at -1. The array access inside the try then throws and
        // is swallowed, leaving the layers and object arrays cleared.
        while (entryIndex >= 0 && mapIds[entryIndex] != mapIndex) {
            --entryIndex;
        }

        objectTypes = null;
        objectParams = null;
        objectTileX = null;
        objectTileY = null;
        objectStates = null;
        objectInitialStates = null;
        objectData = null;

        for (int layer = 0; layer < 16; ++layer) {
            items[layer] = null;
        }

        try {
            DataInputStream mapReader = openTileMap();
            skipBytes(mapOffsets[entryIndex], mapReader);
            readSprites(mapReader);
            skipData(mapReader);
            int imageSet = mapReader.read();
            int mapSize = mapReader.read();
            // low nibble holds columns - 1, high nibble rows - 1
            mapColumns = (mapSize & 15) + 1;
            mapRows = (mapSize >> 4 & 15) + 1;
            mapPixelWidth = mapColumns * 16;
            mapPixelHeight = mapRows * 16;
            objectMinX = 0;
            objectMaxX = mapPixelWidth * tileSize;
            objectMinY = 0;
            objectMaxY = mapPixelHeight * tileSize;
            layerCount = mapReader.read();
            entityData = new byte[mapDataSizes[entryIndex]];
            hp = mapDataStarts[entryIndex];
            readFully(entityData, mapReader);

            int cellCount = mapColumns * mapRows;
            for (int layer = 0; layer < layerCount; ++layer) {
                final byte[] cells = new byte[cellCount];

                for (int i = 0; i < cellCount; ++i) {
                    // -1 marks every cell as not yet decoded, so loadVisibleTiles will fill it on
                    // demand.
                    cells[i] = -1;
                }

                items[layer] = cells;
            }

            mapReader.close();
            updateImages(imageSet);
        } catch (Exception e) {
        }
    }

    public static void refreshTileCache() {
        if (currentMap < 0) {
            return;
        }
        // Eviction runs first so that the slots it frees can be reused by loadVisibleTiles in the
        // same call.
        evictOffscreenTiles();
        loadVisibleTiles();
    }

    public static void freeAllTileSlots() {
        for (int i = cache.length - 1; i >= 0; --i) {
            if (enemyFrame[i] >= 0) {
                int x = enemyFrame[i] & 255;
                int y = (enemyFrame[i] >> 8) & 255;
                ((byte[]) items[(enemyFrame[i] >> 16) & 255])[y * mapColumns + x] = -1;
                enemyFrame[i] = -1;
            }
        }
    }

    private static void evictOffscreenTiles() {
        for (int i = cache.length - 1; i >= 0; --i) {
            if (enemyFrame[i] >= 0) {
                int column = enemyFrame[i] & 255;
                int row = (enemyFrame[i] >> 8) & 255;
                int left = (column * cellSize) + screenOffsetX;
                int top = (row * cellSize) + screenOffsetY;
                // A slot is freed only when its cell lies wholly outside the clip rectangle from
                // updateClipBounds.
                if ((left >= clipMaxX) || (left + cellSize < bonusTimer2) || (top >= clipMaxY) || (top + cellSize < cameraX)) {
                    ((byte[]) items[(enemyFrame[i] >> 16) & 255])[row * mapColumns + column] = -1;
                    enemyFrame[i] = -1;
                }
            }
        }
    }

    private static void loadVisibleTiles() {
        for (int row = 0; row < mapRows; ++row) {
            int topEdge;
            // Skips rows entirely above or below the view. The same test is applied to columns
            // below.
            if ((topEdge = row * cellSize + screenOffsetY) < viewHeight && topEdge + cellSize >= 0) {
                for (int column = 0; column < mapColumns; ++column) {
                    int leftEdge;
                    if ((leftEdge = column * cellSize + screenOffsetX) < viewWidth && leftEdge + cellSize >= 0) {
                        int cellIndex = row * mapColumns + column;

                        for (int tileIndex = 0; tileIndex < layerCount; ++tileIndex) {
                            byte[] cells = (byte[]) items[tileIndex];
                            int tileDataOffset;

                            // A cell is decoded only if it has no slot yet, its layer has a table
                            // entry (not 0xFFFF), and its format byte is non-zero.
                            if (cells[cellIndex] == -1
                                    && (tileDataOffset = findTileDataOffset(tileIndex, cellIndex)) != '\uffff'
                                    && entityData[tileDataOffset] != 0) {
                                int cacheIndex = enemyFrame.length - 1;

                                // Takes the highest-numbered free slot.
                                while ((cacheIndex >= 0) && (enemyFrame[cacheIndex] != -1)) {
                                    --cacheIndex;
                                }

                                if (cacheIndex < 0) {
                                    // When the pool is full, all remaining visible cells stay
                                    // undecoded until a later refresh frees slots.
                                    return;
                                }

                                // slot owner packs layer, row and column
                                enemyFrame[cacheIndex] = tileIndex << 16 | row << 8 | column;
                                // The slot index is stored as a byte, and 255 (-1) is reserved for
                                // "no slot".
                                cells[cellIndex] = (byte) cacheIndex;
                                decodeTile((byte[]) cache[cacheIndex], tileDataOffset);
                            }
                        }
                    }
                }
            }
        }
    }

    private static int findTileDataOffset(int layer, int cell) {
        // The value at hp plus layer*2 is the layer's table offset, and 0xFFFF means the layer has
        // no data. Otherwise the table holds a 2-byte entry per cell.
        int offset = readShortAt(entityData, (layer << 1) + hp);
        if (offset == '\uffff') {
            return offset;
        }
        return readShortAt(entityData, offset + (cell << 1));
    }

    private static void decodeTile(byte[] tile, int offset) {
        // The first byte selects the format: 1 is 256 raw bytes, 2 is value groups, and 3 is
        // literals with back references. Any other value leaves the tile as it was.
        switch (entityData[offset++]) {
            case 1:
                System.arraycopy(entityData, offset, tile, 0, 256);
                break;
            case 2:
                decodeRunPairs(tile, offset);
                break;
            case 3:
                decodeBackRefs(tile, offset);
                break;
            default:
                break;
        }
    }

    // Groups of (value, count - 1, positions...) until a zero value.
    private static void decodeRunPairs(byte[] tile, int offset) {
        // Clears the tile first, since the groups only write the positions they list.
        for (int i = 255; i >= 0; i--) {
            tile[i] = 0;
        }

        byte value;
        while ((value = entityData[offset++]) != 0) {
            // For example, the bytes 5,1,0,17,0 write 5 at positions 0 and 17, and then the zero
            // ends the stream.
            for (int count = entityData[offset++] & 255; count >= 0; count--) {
                tile[entityData[offset++] & 255] = value;
            }
        }
    }

    // Literal runs for non-negative counts, otherwise copies from earlier output.
    private static void decodeBackRefs(byte[] tile, int offset) {
        int position = 0;
        while (position < 256) {
            int count;
            // A non-negative count byte n copies n+1 literal bytes.
            if ((count = entityData[offset++]) >= 0) {
                for (; count >= 0; count--) {
                    tile[position++] = entityData[offset++];
                }
                continue;
            }
            int source = entityData[offset++] & 255;
            int start = position;
            int chunk;
            // A negative count copies (count & 127) + 2 bytes starting at source. Each chunk is
            // capped at start - source, so an overlapping copy repeats that pattern. For example,
            // at position 4 with source 2 and length 4, tile[2] and tile[3] are written twice, to
            // positions 4 through 7.
            for (int remaining = (count & 127) + 2; remaining > 0; remaining -= chunk) {
                chunk = Math.min(remaining, start - source);

                for (int k = 0; k < chunk; k++) {
                    tile[position++] = tile[source + k];
                }
            }
        }
    }

    private static int computeTileCount(int size, int span) {
        int cells;
        // Counts the tiles that can touch a span, adding one when a remainder of 2 or more pixels
        // exists, plus one more for scrolling. For example, size 16 gives 9 for span 128, 10 for
        // span 130 and 2 for span 10.
        if (((cells = span / size) == 0) || (span - size * cells >= 2)) {
            cells++;
        }
        return cells + 1;
    }

    public static void allocateTileCache() {
        // Depends on layerCount from loadMap and on clipMaxX and clipMaxY from setViewSize. For
        // example, a 128x128 clip with 16-pixel cells and 2 layers gives 9*9*2 = 162 slots.
        int cacheSize = computeTileCount(cellSize, clipMaxX) * computeTileCount(cellSize, clipMaxY) * layerCount;
        cache = new Object[cacheSize];
        enemyFrame = new int[cacheSize];
        for (cacheSize -= 1; cacheSize >= 0; --cacheSize) {
            byte[] tile = new byte[256];

            for (int i = 255; i >= 0; --i) {
                tile[i] = -1;
            }

            cache[cacheSize] = tile;
            enemyFrame[cacheSize] = -1;
        }
    }

    public static void releaseTileCache() {
        cache = null;
        enemyFrame = null;
    }

    public static void initSpriteTables() {
        currentMap = -1;
        items = new Object[16];
        layerCount = 0;
        // 200 sprite slots, with a draw list large enough to hold every sprite.
        drawIndices = new int[214];
        drawTypes = new int[214];
        drawDepths = new int[214];
        dataBuffer = new byte[200];
        cellTypes = new byte[200];
        animStates = new int[200];
        spriteX = new int[200];
        spriteY = new int[200];
        spriteAnimSteps = new byte[200];
        flagBits = new byte[200];
        actorTiming = new int[200];
        actorList = new Object[200];

        for (int i = 0; i < 200; ++i) {
            // Each entry holds four bounds set by setSpriteBounds.
            actorList[i] = new int[4];
        }
        clampTop = true;
        clampBottom = true;
        clampLeft = true;
        clampRight = true;
        tileSize = 16;
        objectCullMargin = 0;
        spriteCullMargin = 0;
        objectMinX = 0;
        objectMaxX = 0;
        objectMinY = 0;
        objectMaxY = 0;
        moveResult = new int[2];
    }

    public static void clearSpriteFlags() {
        for (int i = 0; i < flagBits.length; i++) {
            flagBits[i] = 0;
        }
    }

    public static void resetSprites(boolean flag) {
        if (flag) {
            // true applies setSpriteFlag to every object. false restores the states saved in
            // objectInitialStates.
            for (int i = 0; i < objectStates.length; ++i) {
                setSpriteFlag(i, false);
            }
        } else {
            System.arraycopy(objectInitialStates, 0, objectStates, 0, objectStates.length);
        }
    }

    public static void setViewOffset(int x, int y) {
        viewOffsetX = x;
        viewOffsetY = y;
    }

    public static void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        updateClipBounds();
    }

    public static void setBackgroundColor(int c) {
        backgroundColor = c;
    }

    public static void setSpriteCullMargin(int value) {
        spriteCullMargin = scaleUp(value);
    }

    public static void setObjectCullMargin(int value) {
        objectCullMargin = scaleUp(value);
    }

    public static void resetAll(boolean flag) {
        // Frees the decoded tiles but keeps the map, so the next refresh decodes the visible cells
        // again.
        freeAllTileSlots();
        clearSpriteFlags();
        resetSprites(flag);
    }

    public static void updateSprites() {
        int x;
        int y;
        for (int i = 0; i < 200; ++i) {
            // Only active sprites (bit 1) are tested. Bit 64 is set when the screen position falls
            // outside the view grown by spriteCullMargin.
            if ((flagBits[i] & 1) != 0) {
                x = toScreen(spriteX[i]) + screenOffsetX;
                if ((x <= viewWidth + spriteCullMargin) && (x >= -spriteCullMargin)) {
                    y = toScreen(spriteY[i]) + screenOffsetY;
                    setSpriteHidden(i, (y > viewHeight + spriteCullMargin) || (y < -spriteCullMargin));
                } else {
                    setSpriteHidden(i, true);
                }
            }
        }
    }

    public static void placeVisibleSprites() {
        if (objectTypes != null) {
            for (int i = 0; i < objectTypes.length; i++) {
                // Only objects whose whole state byte is zero are considered.
                if ((objectStates[i] & 128) <= 0 && (objectStates[i] & 127) <= 0) {
                    int x = (objectTileX[i] & 255) * tileSize;

                    if (x > -screenOffsetX + viewWidth + objectCullMargin) {
                        // Returning here skips every later object, so this relies on the objects
                        // being ordered by ascending tile column.
                        return;
                    }

                    if ((x + tileSize >= -screenOffsetX - objectCullMargin)
                            && (x >= objectMinX) && (x <= objectMaxX)) {
                        int y = (objectTileY[i] & 255) * tileSize;

                        if (y <= -screenOffsetY + viewHeight + objectCullMargin
                                && (y + tileSize >= -screenOffsetY - objectCullMargin)
                                && (y >= objectMinY) && (y <= objectMaxY)) {
                            dispatchCommand(i, objectTileX[i] & 255,
                                    objectTileY[i] & 255);
                        }
                    }
                }
            }
        }
    }

    private static void setSpriteHidden(int i, boolean flag) {
        if (flag) {
            flagBits[i] |= 64;
        } else {
            // -65 is every bit except 64, so this clears only the hidden bit.
            flagBits[i] &= -65;
        }
    }

    public static boolean isSpriteHidden(int i) {
        if ((flagBits[i] & 64) > 0) {
            return true;
        }
        return false;
    }

    private static void updateScrollClamp() {
        // Centres the scroll point in the view, then clamps each edge whose flag is set so no area
        // outside the map shows. For example, with a 128-pixel view and scrollX 40, the offset of
        // 24 becomes 0. With a map 256 pixels wide and scrollX 250, the offset of -186 is shifted
        // by 58 to -128.
        screenOffsetX = -scrollX + (viewWidth >> 1);
        screenOffsetY = -scrollY + (viewHeight >> 1);
        if (clampLeft && (screenOffsetX > 0)) {
            screenOffsetX = 0;
        }
        int v;
        if (clampRight && ((v = viewWidth - (screenOffsetX + cellSize * mapColumns)) > 0)) {
            screenOffsetX += v;
        }
        if (clampTop && (screenOffsetY > 0)) {
            screenOffsetY = 0;
        }
        if (clampBottom && ((v = viewHeight - (screenOffsetY + cellSize * mapRows)) > 0)) {
            screenOffsetY += v;
        }
    }

    public static void drawMap(Graphics graphics) {
        if (currentMap < 0) {
            return;
        }

        // The caller's clip is saved because the tile and sprite drawing below replace it.
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipWidth = graphics.getClipWidth();
        int savedClipHeight = graphics.getClipHeight();
        graphics.translate(viewOffsetX, viewOffsetY);
        drawTileLayers(graphics, 0, 0, 0, 0, viewWidth, viewHeight);
        // Sprites are collected and sorted after the tiles, so they draw on top.
        collectDrawList();
        drawSprites(graphics);

        graphics.translate(-viewOffsetX, -viewOffsetY);
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void drawTileLayers(Graphics graphics, int left, int top, int viewX, int viewY, int width, int height) {
        for (int layer = 0; layer < layerCount; layer++) {
            drawTileLayer(layer, graphics, left, top, viewX, viewY, width, height);
        }
    }

    private static void drawTileLayer(int tileLayer, Graphics graphics, int left, int top, int viewX, int viewY, int width, int height) {
        graphics.setClip(left, top, width, height);

        if (tileLayer == 0) {
            // Only the bottom layer clears the area, so higher layers draw over it.
            graphics.setColor(backgroundColor);
            graphics.fillRect(left, top, width, height);
        }

        byte[] cells = (byte[]) items[tileLayer];

        if (cells == null) {
            return;
        }

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int size = tileSize;
        int mapX = viewX - screenOffsetX;
        int mapY = viewY - screenOffsetY;
        int firstColumn = mapX / size;
        int row = mapY / size;
        int lastColumn = (mapX + width - 1) / size;
        int lastRow = (mapY + height - 1) / size;
        int drawX;
        int rowStartX = drawX = firstColumn * size + screenOffsetX - (viewX - left);
        int drawY = row * size + screenOffsetY - (viewY - top);

        for (; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                // Each frame id packs the image index in bits 8 to 15, the frame column in bits 0
                // to 3 and the frame row in bits 4 to 7. The image is drawn shifted so that only
                // that frame falls inside the cell clip. Anchor 20 is TOP|LEFT.
                int tile = getTilePixel(tileLayer, column, row);

                if (frameIds[tile] != -1) {
                    graphics.clipRect(drawX, drawY, size, size);
                    int image = frameIds[tile] >> 8 & 255;

                    if ((tileFlags[tile] & 64) == 0 && (tileFlags[tile] & 128) == 0) {
                        graphics.drawImage(images[frameIds[tile] >> 8 & 255], drawX - (frameIds[tile] & 15) * size,
                                drawY - (frameIds[tile] >> 4 & 15) * size, 20);
                    } else {
                        int sourceX = (frameIds[tile] & 15) * size;

                        if ((tileFlags[tile] & 64) > 0) {
                            // When the image is mirrored, the frame comes from the opposite side,
                            // so the source position is reflected across the image width. Height
                            // is reflected the same way below.
                            sourceX = imageWidths[image] - sourceX - size;
                        }

                        int sourceY = (frameIds[tile] >> 4 & 15) * size;

                        if ((tileFlags[tile] & 128) > 0) {
                            sourceY = imageHeights[image] - sourceY - size;
                        }

                        directGraphics.drawImage(images[image], drawX - sourceX, drawY - sourceY, 20,
                                directionCodes[(tileFlags[tile] & 255) >> 6]);
                    }

                    // clipRect only narrows the clip, so the full area is restored after each
                    // tile.
                    graphics.setClip(left, top, width, height);
                }

                drawX += size;
            }

            drawY += size;
            drawX = rowStartX;
        }
    }

    private static void drawSprites(Graphics graphics) {
        for (int i = 0; i < drawCount; i++) {
            switch (drawTypes[i]) {
                case 0:
                    drawSprite(drawIndices[i], graphics);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawSprite(int i, Graphics graphics) {
        int x = toScreen(spriteX[i]) + screenOffsetX;
        int y = toScreen(spriteY[i]) + screenOffsetY;
        byte flags = flagBits[i];
        int transform = 0;

        // Flag bit 2 mirrors the sprite horizontally and bit 4 mirrors it vertically.
        if ((flags & 2) > 0) {
            transform = 8192;
        }
        if ((flags & 4) > 0) {
            transform |= 0x4000;
        }
        selectSprite(dataBuffer[i]);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        drawFrame(x, y, animStates[i], transform);
    }

    public static int findFreeSpriteSlot() {
        for (int i = 0; i < 200; ++i) {
            // A slot is free when its active bit (1) is clear. The method returns -1 when all 200
            // are used.
            if ((flagBits[i] & 1) == 0) {
                return i;
            }
        }
        return -1;
    }

    public static int addSprite(int spriteSet, int animation, int x, int y, int depth) {
        int slot;
        if ((slot = findFreeSpriteSlot()) < 0) {
            return -1;
        }

        dataBuffer[slot] = (byte) spriteSet;
        cellTypes[slot] = 0;
        animStates[slot] = animation;
        spriteX[slot] = x;
        spriteY[slot] = y;
        spriteAnimSteps[slot] = 0;
        // 9 sets the active bit (1) and the bit that lets collectVisibleSprites draw the sprite
        // (8).
        flagBits[slot] = 9;
        setSpriteBounds(slot, 0, 0, 0, 0);
        // actorTiming is the depth used to order drawing.
        actorTiming[slot] = depth;
        return slot;
    }

    public static void setSpriteBounds(int slot, int left, int top, int right, int bottom) {
        int[] bounds;
        (bounds = (int[]) actorList[slot])[0] = toScreen(left);
        bounds[1] = toScreen(top);
        bounds[2] = toScreen(right);
        bounds[3] = toScreen(bottom);
    }

    public static void clearSprite(int slot) {
        flagBits[slot] = 0;
    }

    public static void setScrollPosition(int x, int y) {
        scrollX = toScreen(x);
        scrollY = toScreen(y);
        updateScrollClamp();
    }

    private static void collectDrawList() {
        drawCount = 0;
        collectVisibleSprites();
        sortDrawList();
    }

    private static void collectVisibleSprites() {
        for (int i = 0; i < 200; ++i) {
            // A sprite is drawn only if it is active, drawable and on screen.
            if ((flagBits[i] & 1) != 0 && (flagBits[i] & 8) != 0 && isOnScreen(i)) {
                addToDrawList(0, i, actorTiming[i]);
            }
        }
    }

    private static void addToDrawList(int type, int index, int depth) {
        drawTypes[drawCount] = type;
        drawIndices[drawCount] = index;
        drawDepths[drawCount] = depth;
        drawCount++;
    }

    // Selection sort by depth, ascending.
    private static void sortDrawList() {
        // Lower depths come first, so they are drawn behind higher ones.
        int last = drawCount - 1;
        for (int i = 0; i < last; ++i) {
            int smallest = i;
            for (int j = i + 1; j < drawCount; ++j) {
                if (drawDepths[j] < drawDepths[smallest]) {
                    smallest = j;
                }
            }
            if (smallest != i) {
                swap(drawTypes, smallest, i);
                swap(drawIndices, smallest, i);
                swap(drawDepths, smallest, i);
            }
        }
    }

    private static DataInputStream openTileMap() {
        DataInputStream is = null;
        try {
            is = new DataInputStream(Class.forName("b").getResourceAsStream("/tmap.bin"));
        } catch (Exception e) {
        }
        // Returns null when the resource cannot be opened. Callers then fail inside their own try
        // blocks.
        return is;
    }
}
