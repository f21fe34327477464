/*
 * Holds the game's shared static state and the helpers that work on it: reading level, tile and
 * object tables from a DataInputStream, loading and freeing images by bitmask, and converting
 * between world units (64 per tile) and screen pixels scaled by cameraDirection. A small actor
 * system steps per-slot animations through actionTable and writes each frame's value into
 * spriteFrames. A scrolling menu and a dialog box keep their layout in static fields. The menu
 * must be set up with initMenu, filled with addMenuItem or addMenuText, and measured by layoutMenu
 * before drawMenu and handleMenuKeys run each frame. A dialog goes through openDialog, then
 * layoutDialog, then handleDialogKeys each frame.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Sets rowHeight for the menu, plus the dialog margin and its maximum line count.
     */
    public static byte fontHeight;
    public static byte iconGap = 5;
    /**
     * drawMenu's second pass sets element 0 to zero for that pass and restores it afterwards.
     */
    public static final int[] positionOffset = {0, 0};
    private static int keys;
    private static String[] localeCodes = {"de"};
    public static boolean started = false;
    private static int tick = 0;
    private static int counter = 0;
    private static int screenWidth = 128;
    private static int offset = 0;
    private static DirectGraphics directGraphics;
    private static byte state = 0;
    public static byte[] mapData;
    public static int[] textOffsets;
    private static int time;
    private static int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static Entry[] entries;
    public static byte selection = -1;
    private static final int[] soundLoopCounts = {1, 1, 1, 1};
    private static final int[] soundDurations = {500, 500, 500, 500};
    private static int currentSoundTrack;
    private static long menuStartTimeLast;
    private static long gameStartTimeLast;
    public static boolean[] keyFlags;
    private static Sound[] sounds;
    public static byte[] save;
    public static boolean levelStarted;
    private static boolean shouldExit;
    private static boolean preventRepaint;
    private static Object[] resources;
    private static int resourceCount;
    private static Object[] resourceCache;
    public static byte[] tileSheets;
    public static byte[] tileFlags;
    /**
     * Entry 0 always holds -1 and tileFlags[0] holds 1, set by loadData for the tile that has no
     * stored record.
     */
    public static short[] tileFrames;
    public static byte[] objectTypes;
    public static byte[] objectX;
    public static byte[] objectY;
    public static byte[] objectParams;
    public static byte[] objectFlags;
    public static Object[] objectData;
    public static byte[] objectStates;
    public static byte[] objectLinks;
    /**
     * Indexed by the sprite number kept in actorSprite; refreshSprite writes the current action
     * value here.
     */
    public static int[] spriteFrames;
    public static int[] spriteX;
    public static int[] spriteY;
    /**
     * Bit 2 marks a slot as free (setFree, isFree), bit 8 as locked (setLocked).
     */
    public static byte[] flagBits;
    public static Object[] spriteBounds;
    /**
     * Filled lazily: slot i holds resource 9 + i once readImage runs, and is null after
     * discardImage.
     */
    private static Image[] images;
    private static short[] imageWidths;
    private static short[] imageHeights;
    /**
     * Set by loadData to cameraDirection times 16.
     */
    public static int tilePlayCount;
    private static int scaleNumerator;
    /**
     * Screen scale factor: toScreen multiplies by it and divides by 64, so a value of 64 maps
     * world units one to one onto pixels.
     */
    public static int cameraDirection;
    public static int viewWidth;
    public static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    public static int viewX;
    public static int viewY;
    private static int targetX;
    private static int targetY;
    private static boolean loaded;
    /**
     * Each action id points at its first frame value; the byte just before it, at action - 1,
     * holds the action's frame count.
     */
    private static byte[] actionTable;
    /**
     * -1 marks a free actor slot; other values are sprite indices into spriteFrames.
     */
    private static short[] actorSprite;
    private static short[] actorAction;
    private static byte[] actorFrame;
    private static byte[] actorDelay;
    private static byte[] actorCountdown;
    private static boolean[] actorLoops;
    private static int rowHeight;
    /**
     * In text-id mode each entry is a text id; in mode 1 it indexes menuTexts.
     */
    private static int[] menuItems;
    private static int[] menuValues;
    /**
     * 0 means no mark; 1 draws text id 12 after the item, any other positive value draws text id
     * 13.
     */
    private static int[] menuMarks;
    private static int[] menuItemWidths;
    private static int[] menuValueWidths;
    private static Object[] menuTexts;
    private static Object[] menuValueTexts;
    private static int menuTextCount;
    private static int menuCount;
    private static int menuSelection;
    private static int menuStyle;
    private static int menuTextMode;
    private static byte menuType;
    private static byte menuSelectedColor;
    private static byte menuColor;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuMaxWidth;
    private static int menuFirst;
    private static int menuLast;
    private static int dialogTextStart;
    private static int dialogTextEnd;
    private static int dialogMaxWidth;
    private static int dialogMaxLines;
    /**
     * Bit 2 turns on choice mode in handleDialogKeys; bits 2 or 4 add a margin in layoutDialog;
     * bit 8 adds dialogExtraHeight.
     */
    private static int dialogFlags;
    private static int dialogScroll;
    private static boolean dialogCanScroll;
    private static int dialogAlign;
    private static boolean dialogChoice;
    private static int dialogTimer;
    private static int dialogExtraHeight;
    private static boolean dialogDirty;
    private static boolean dialogFirstDraw;
    private static int dialogScrollStep;
    private static byte dialogType;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static boolean dialogOverflow;
    private static int dialogCounter;
    private static int dialogResult;
    private static int defaultMenuWidth;
    private static int defaultMenuHeight;
    private static int markTwoWidth;
    private static int markOneWidth;
    private static int pendingAction;
    private static int pendingParam;
    private static boolean scrollUpPressed;
    private static boolean scrollDownPressed;

    /**
     * Reads one byte into cameraDirection, an int into scaleNumerator, an image count byte, a tile
     * count byte and then one record per tile; the stream must be positioned at this block.
     */
    private static void loadData(DataInputStream dis) throws IOException {
        cameraDirection = dis.read();
        scaleNumerator = dis.readInt();
        tilePlayCount = cameraDirection << 4;
        int imageCount;
        images = new Image[imageCount = dis.read()];
        imageWidths = new short[imageCount];
        imageHeights = new short[imageCount];
        int tileCount;
        // Tile 0 has no record, so the array gets one more slot than the stored count; a count
        // byte of 3 gives 4 entries, and records fill indices 1 to 3.
        tileSheets = new byte[tileCount = dis.read() + 1];
        tileFlags = new byte[tileCount];
        tileFrames = new short[tileCount];
        tileFrames[0] = -1;
        tileFlags[0] = 1;
        for (int i = 1; i < tileCount; i++) {
            // Each tile record is a sheet byte, a flag byte and a big-endian short frame.
            tileSheets[i] = dis.readByte();
            tileFlags[i] = dis.readByte();
            tileFrames[i] = dis.readShort();
        }
    }

    /**
     * Loads only when the slot is empty, so repeated calls are cheap; the width and height are
     * cached as shorts.
     */
    public static void readImage(int type) {
        if (images[type] == null) {
            images[type] = loadResourceImage(9 + type);
            imageWidths[type] = (short) images[type].getWidth();
            imageHeights[type] = (short) images[type].getHeight();
        }
    }

    public static void discardImage(int type) {
        images[type] = null;
    }

    // Frees the images whose bit is clear in load, then loads those whose bit is set.
    private static void updateImages(int load) {
        for (int i = images.length - 1; i >= 0; i--) {
            if ((load & 1 << i) == 0) {
                discardImage(i);
            }
        }
        // Runs between the two loops so the released images can be reclaimed before new ones are
        // loaded. With load 5 (binary 101), slots 0 and 2 are loaded and every other slot is
        // dropped.
        collectGarbage();
        for (int i = images.length - 1; i >= 0; i--) {
            if ((load & 1 << i) > 0) {
                readImage(i);
            }
        }
    }

    /**
     * Reads a count byte, then for each object its type, x, y and parameter bytes, a length byte
     * and that many data bytes.
     */
    private static void loadTileData(DataInputStream dis) throws IOException {
        int count;
        // With a count of 0 the object arrays keep whatever they held before and the loop does
        // nothing.
        if ((count = dis.read()) > 0) {
            objectTypes = new byte[count];
            objectX = new byte[count];
            objectY = new byte[count];
            objectParams = new byte[count];
            objectFlags = new byte[count];
            objectStates = new byte[count];
            objectData = new Object[count];
        }
        for (int i = 0; i < count; i++) {
            objectTypes[i] = (byte) dis.read();
            objectX[i] = (byte) dis.read();
            objectY[i] = (byte) dis.read();
            objectParams[i] = (byte) dis.read();
            // Object flags start cleared; objectStates is allocated here but its entries are left
            // at zero.
            objectFlags[i] = 0;
            int length;
            // A length of 0 leaves objectData[i] null, so getSpriteData returns null for that
            // object.
            if ((length = dis.read()) > 0) {
                byte[] data;
                readFully(data = new byte[length], dis);
                objectData[i] = data;
            }
        }
    }

    public static byte[] getSpriteData(int index) {
        return (byte[]) objectData[index];
    }

    /**
     * Uses bit 0x80 of the byte flags, which makes the stored byte negative, so any test of this
     * bit has to mask it and not compare with zero.
     */
    public static void setDontRepeat(int index, boolean value) {
        if (value) {
            objectFlags[index] |= 0x80;
            return;
        }
        objectFlags[index] &= ~0x80;
    }

    public static void setFree(int index, boolean value) {
        if (value) {
            flagBits[index] |= 2;
            return;
        }
        flagBits[index] &= ~2;
    }

    public static boolean isFree(int index) {
        if ((flagBits[index] & 2) > 0) {
            return true;
        }
        return false;
    }

    public static void setLocked(int index, boolean value) {
        if (value) {
            flagBits[index] |= 8;
            return;
        }
        flagBits[index] &= ~8;
    }

    public static int getTileFlags(int tile) {
        return tileFlags[tile];
    }

    /**
     * Resolves the tile at the position through getTileAt and returns that tile's flag byte.
     */
    public static int getTileFlagsAt(int x, int y, int layer) {
        return getTileFlags(getTileAt(x, y, layer));
    }

    // World coordinates use 64 units per tile.
    public static int toTiles(int value) {
        // Floors the value, so 200 gives tile 3 and -1 gives tile -1.
        return value >> 6;
    }

    /**
     * Tile 3 gives 192, the left or top edge of that tile.
     */
    public static int fromTiles(int value) {
        return value << 6;
    }

    /**
     * With cameraDirection 32, 128 world units become 64 pixels.
     */
    public static int toScreen(int value) {
        return value * cameraDirection >> 6;
    }

    /**
     * The inverse of toScreen; a cameraDirection of 0 makes the division throw
     * ArithmeticException.
     */
    public static int toWorld(int value) {
        return (value << 6) / cameraDirection;
    }

    public static int toScaled(int value) {
        return value * cameraDirection;
    }

    /**
     * bounds holds the x and y offsets followed by the width and height, relative to the sprite's
     * screen position; the sprite counts as visible if any part of that box overlaps the view.
     */
    public static boolean isSpriteVisible(int index) {
        int x = toScreen(spriteX[index]) + viewX;
        int y = toScreen(spriteY[index]) + viewY;
        int[] bounds = (int[]) spriteBounds[index];
        int left = x + bounds[0];
        int top = y + bounds[1];
        // A box that starts exactly at viewWidth or ends exactly at 0 counts as hidden.
        if (left < viewWidth && top < viewHeight && left + bounds[2] > 0 && top + bounds[3] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Both view edges are inclusive, so a point at exactly viewWidth is still visible.
     */
    public static boolean isPointVisible(int x, int y) {
        int screenX = toScreen(x) + viewX;
        int screenY = toScreen(y) + viewY;
        if (screenX >= 0 && screenX <= viewWidth && screenY >= 0 && screenY <= viewHeight) {
            return true;
        }
        return false;
    }

    public static int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    // Walks at most steps steps along the line from (x1, y1) towards (x2, y2);
    // point receives the position before the last step, the number of steps is returned.
    public static int traceLine(int[] point, int x1, int y1, int x2, int y2, int steps) {
        // Steps along the longer axis, and also along the shorter one whenever the accumulated
        // error reaches the long distance, in the manner of Bresenham's line algorithm.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int stepX = sign(dx);
        int stepY = sign(dy);
        int straightX = stepX;
        int straightY = 0;
        int major = Math.abs(dx);
        int minor = Math.abs(dy);
        point[0] = x1;
        point[1] = y1;
        // On equal distances the y axis is taken as the long axis.
        if (major <= minor) {
            straightX = 0;
            straightY = stepY;
            major = minor;
            minor = Math.abs(dx);
        }
        // A zero-length line gives 0 steps, so point stays at the start and 0 is returned.
        if (major < steps) {
            steps = major;
        }
        // Starting the error at half the long distance rounds the short-axis moves. From (0,0) to
        // (4,2) with 10 steps: steps becomes 4, and the walk visits (1,1), (2,1), (3,2) and (4,2),
        // leaving point at (3,2) and returning 4.
        int error = major >> 1;
        for (int i = 0; i < steps; i++) {
            point[0] = x1;
            point[1] = y1;
            if ((error += minor) >= major) {
                error -= major;
                x1 += stepX;
                y1 += stepY;
            } else {
                x1 += straightX;
                y1 += straightY;
            }
        }
        return steps;
    }

    /**
     * Big-endian: bytes 0x01 and 0x02 give 258.
     */
    private static int readUnsignedShort(byte[] data, int pos) {
        return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
    }

    public static void swap(int[] values, int first, int second) {
        int temp = values[first];
        values[first] = values[second];
        values[second] = temp;
    }

    // Skips the path block of the level data.
    private static void readSubSprites(DataInputStream dis) throws IOException {
        int pathCount;
        if ((pathCount = dis.read()) == 0) {
            return;
        }
        int headerLength = dis.read();
        for (int i = 0; i < headerLength; i++) {
            dis.read();
        }
        dis.read();
        dis.read();
        for (int i = 0; i < pathCount; i++) {
            int pointCount = dis.read();
            for (int p = 0; p < pointCount; p++) {
                dis.read();
                dis.read();
            }
            for (int p = 0; p < 4; p++) {
                dis.read();
            }
        }
    }

    /**
     * Must run before any other actor call: it loads actionTable from resource 0 and marks every
     * slot free.
     */
    public static final void init(int numActors) {
        actionTable = loadResourceBytes(0);
        actorSprite = new short[numActors];
        actorAction = new short[numActors];
        actorFrame = new byte[numActors];
        actorDelay = new byte[numActors];
        actorCountdown = new byte[numActors];
        actorLoops = new boolean[numActors];
        numActors--;
        for (; numActors >= 0; numActors--) {
            actorSprite[numActors] = -1;
        }
    }

    /**
     * Frees every slot without reallocating the arrays, so init is not needed again.
     */
    public static final void close() {
        for (int i = actorSprite.length - 1; i >= 0; i--) {
            actorSprite[i] = -1;
        }
    }

    // Takes a free actor slot for the sprite; returns -1 if none is left.
    public static final int getSubSprite(int sprite) {
        for (int i = 0; i < actorSprite.length; i++) {
            if (actorSprite[i] == -1) {
                actorSprite[i] = (short) sprite;
                actorAction[i] = -1;
                actorFrame[i] = 0;
                actorDelay[i] = 0;
                actorCountdown[i] = 0;
                actorLoops[i] = false;
                return i;
            }
        }
        return -1;
    }

    /**
     * Releases the slot by marking it free again.
     */
    public static final void setNextActor(int index) {
        actorSprite[index] = -1;
    }

    /**
     * Starts the action at frame 0 with a full countdown, and calls refreshSprite so the first
     * frame value shows at once.
     */
    public static final void setSubSprite(int index, int action, int delay, boolean loops) {
        actorAction[index] = (short) action;
        actorFrame[index] = 0;
        actorDelay[index] = (byte) delay;
        actorCountdown[index] = (byte) delay;
        actorLoops[index] = loops;
        refreshSprite(index);
    }

    /**
     * Meant to run once per tick for each active slot. With 3 frames and delay 2, the frame
     * advances on every second call and wraps from 2 to 0 if looping.
     */
    public static final void executeActionFor(int index) {
        if (actorAction[index] == -1) {
            return;
        }
        byte frame = actorFrame[index];
        short action = actorAction[index];
        byte delay = actorDelay[index];
        int countdown;
        if ((countdown = actorCountdown[index]) > 0) {
            countdown--;
        }
        // A delay of 0 never advances the frame, so a finished or frozen action stays on its
        // current frame.
        if (countdown <= 0 && delay > 0) {
            int nextFrame;
            // A non-looping action that would wrap to frame 0 stays on its last frame instead and
            // sets its delay to 0, which makes getFrameMax return false from then on.
            if ((nextFrame = (frame + 1) % actionTable[action - 1]) == 0 && !actorLoops[index]) {
                actorDelay[index] = 0;
                return;
            }
            actorCountdown[index] = actorDelay[index];
            actorFrame[index] = (byte) nextFrame;
            refreshSprite(index);
            return;
        }
        actorCountdown[index] = (byte) countdown;
        actorFrame[index] = (byte) frame;
        refreshSprite(index);
    }

    /**
     * Stores the argument straight into the loop flag; true keeps the action cycling in
     * executeActionFor.
     */
    public static final void setDoesNotLoop(int index, boolean loops) {
        actorLoops[index] = loops;
    }

    /**
     * Sets the delay and restarts the countdown; a nonzero value makes a stopped action advance
     * again.
     */
    public static final void setFrameMin(int index, int delay) {
        actorDelay[index] = (byte) delay;
        actorCountdown[index] = (byte) delay;
    }

    /**
     * True only while an action is set and its delay is nonzero, that is, while it is still
     * advancing.
     */
    public static final boolean getFrameMax(int index) {
        if (actorAction[index] == -1) {
            return false;
        }
        if (actorDelay[index] == 0) {
            return false;
        }
        return true;
    }

    public static final int getActorFrame(int index) {
        if (actorAction[index] == -1) {
            return -1;
        }
        return actorFrame[index];
    }

    public static final void setActionFrame(int index, int frame) {
        short action;
        if ((action = actorAction[index]) == -1) {
            return;
        }
        // Wraps the frame by the action's frame count; with 4 frames, 5 becomes 1.
        actorFrame[index] = (byte) (frame % actionTable[action - 1]);
        refreshSprite(index);
    }

    public static final int getActionValue(int index) {
        short action;
        if ((action = actorAction[index]) == -1) {
            return -1;
        }
        // Reads the byte at action + frame as unsigned, so values from 0 to 255 reach
        // spriteFrames.
        return actionTable[actorAction[index] + actorFrame[index]] & 0xff;
    }

    public static final int getActionId(int index) {
        return actorAction[index];
    }

    /**
     * Writes the current action value, which is -1 when no action is set, into the slot's sprite
     * entry.
     */
    public static final void refreshSprite(int index) {
        short sprite = actorSprite[index];
        int value = getActionValue(index);
        if (spriteFrames[sprite] == value) {
            return;
        }
        spriteFrames[sprite] = value;
    }

    public static final boolean isReady() {
        return true;
    }

    /**
     * Must run before items are added; it allocates every row array with the given capacity and
     * adds one pixel between rows. menuSelection is not reset here.
     */
    private static void initMenu(int capacity) {
        rowHeight = fontHeight + 1;
        menuX = 0;
        menuY = 0;
        menuWidth = defaultMenuWidth;
        menuHeight = defaultMenuHeight;
        menuCount = 0;
        menuItems = new int[capacity];
        menuValues = new int[capacity];
        menuItemWidths = new int[capacity];
        menuValueWidths = new int[capacity];
        menuMarks = new int[capacity];
        menuTextCount = 0;
        menuTexts = new Object[capacity];
        menuValueTexts = new Object[capacity];
    }

    /**
     * Moving past either end wraps round; with 3 rows, moving down from row 2 selects row 0.
     */
    private static void handleMenuKeys() {
        if (wasKeyPressed(2)) {
            menuSelection++;
            if (menuSelection >= menuCount) {
                menuSelection = 0;
                return;
            }
        } else if (wasKeyPressed(1)) {
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = menuCount - 1;
                return;
            }
        } else if (wasKeyPressed(393232)) {
            selectMenuItem();
        }
    }

    // Keeps the selected row inside the visible range of rows.
    private static void updateMenuScroll() {
        int rows = getVisibleRows();
        menuFirst = 0;
        if (rows < menuCount) {
            menuFirst = menuSelection - (rows >> 1);
            if (menuFirst < 0) {
                menuFirst = 0;
            }
            if (menuFirst + rows > menuCount) {
                menuFirst = menuCount - rows;
            }
        }
        menuLast = menuFirst + rows - 1;
        if (menuLast >= menuCount) {
            menuFirst--;
            menuLast--;
        }
    }

    /**
     * A height of 40 with rowHeight 9 gives 4 rows, or fewer if the menu has fewer items.
     */
    private static int getVisibleRows() {
        return Math.min(menuCount, menuHeight / rowHeight);
    }

    /**
     * Centres the row block vertically: menuY 10, height 40 and 4 rows of 9 give a top of 12.
     */
    private static int getMenuTop() {
        return menuY + (menuHeight - getVisibleRows() * rowHeight >> 1);
    }

    private static int getSelectionY() {
        updateMenuScroll();
        return getMenuTop() + (menuSelection - menuFirst) * rowHeight;
    }

    /**
     * Style bit 1 centres each row on the menu's midline, bit 4 aligns rows to menuX and shows
     * values, and otherwise the widest row plus 16 pixels is centred. Bit 2 draws two passes.
     */
    private static final void drawMenu() {
        updateMenuScroll();
        int top;
        int y = top = getMenuTop();
        int x;
        if ((menuStyle & 1) > 0) {
            x = menuX + (menuWidth >> 1);
        } else if ((menuStyle & 4) > 0) {
            x = menuX;
        } else {
            x = menuX + (menuWidth - (menuMaxWidth + 12 + 4) >> 1);
        }
        int startY = y;
        int passes = (menuStyle & 2) > 0 ? 2 : 1;
        for (int pass = 0; pass < passes; pass++) {
            int savedOffset = 0;
            y = startY;
            // The second pass draws the text again, shifted by one pixel.
            if (pass == 1) {
                savedOffset = positionOffset[0];
                positionOffset[0] = 0;
                y--;
                x++;
            }
            for (int row = menuFirst; row <= menuLast; row++) {
                int item = menuItems[row];
                if (menuSelection == row) {
                    setTextColor(menuSelectedColor);
                } else {
                    setTextColor(menuColor);
                }
                // Marked rows centre the text and mark together as one unit in centred style; they
                // draw no value.
                if (menuMarks[row] > 0) {
                    int mark = menuMarks[row] == 1 ? 12 : 13;
                    if ((menuStyle & 1) > 0) {
                        int markOffset;
                        int total = (markOffset = menuItemWidths[row] + iconGap) + (mark == 12 ? markOneWidth : markTwoWidth);
                        if (menuTextMode == 1) {
                            drawRawText((byte[]) menuTexts[item], x - (total >> 1), y);
                        } else {
                            drawTextId(x - (total >> 1), y, item);
                        }
                        drawTextId(x - (total >> 1) + markOffset, y, mark);
                    } else {
                        if (menuTextMode == 1) {
                            drawRawText((byte[]) menuTexts[item], x, y);
                        } else {
                            drawTextId(x, y, item);
                        }
                        drawTextId(x + iconGap + menuItemWidths[row], y, mark);
                    }
                } else {
                    int shift = 0;
                    if ((menuStyle & 1) > 0) {
                        shift = -(menuItemWidths[row] >> 1);
                    }
                    if (menuTextMode == 1) {
                        drawRawText((byte[]) menuTexts[item], x + shift, y);
                    } else {
                        drawTextId(x + shift, y, item);
                    }
                    drawMenuValue(x, y, row);
                }
                y += rowHeight;
            }
            if (pass == 1) {
                positionOffset[0] = savedOffset;
                x--;
                y++;
            }
        }
        // Sets the x of the scroll arrows from the alignment style before they are drawn.
        if ((menuStyle & 4) > 0) {
            x += menuWidth - 8 >> 1;
        } else {
            x -= 4;
        }
        // Arrows appear only when rows are hidden above or below the visible range.
        if (menuFirst > 0) {
            drawScrollArrow(x, top - 1 - 5, 0);
        }
        if (menuLast < menuCount - 1) {
            drawScrollArrow(x, y + 1, 1);
        }
    }

    // Draws the row's value right-aligned in the menu.
    private static void drawMenuValue(int x, int y, int row) {
        if ((menuStyle & 4) > 0) {
            int right = x + menuWidth;
            if (menuTextMode == 1) {
                if (menuValueTexts[row] != null) {
                    int valueX = right - menuValueWidths[row];
                    drawRawText((byte[]) menuValueTexts[menuItems[row]], valueX, y);
                    return;
                }
            } else if (menuValues[row] >= 0) {
                int valueX;
                drawTextId(valueX = right - menuValueWidths[row], y, menuValues[row]);
            }
        }
    }

    private static final void selectMenuItem() {
        if (menuTextMode == 1) {
            selectTextItem();
            return;
        }
        selectItem();
    }

    /**
     * Marks only the first row with that item id; an unknown id changes nothing.
     */
    private static void setMarkForItem(int item, int mark) {
        for (int i = 0; i < menuCount; i++) {
            if (menuItems[i] == item) {
                menuMarks[i] = mark;
                return;
            }
        }
    }

    private static void setMark(int row, int mark) {
        menuMarks[row] = mark;
    }

    /**
     * Resets both counters and clears the texts; marks, values and value texts are overwritten by
     * the next adds.
     */
    private static void clearMenu() {
        for (int i = 0; i < menuItemWidths.length; i++) {
            menuItemWidths[i] = 0;
        }
        menuCount = 0;
        for (int i = 0; i < menuTexts.length; i++) {
            menuTexts[i] = null;
        }
        menuTextCount = 0;
    }

    /**
     * Writes past the capacity from initMenu throw ArrayIndexOutOfBoundsException; a new row
     * starts with no mark and value -1.
     */
    private static void addMenuItem(int item) {
        menuItems[menuCount] = item;
        menuMarks[menuCount] = 0;
        menuValues[menuCount] = -1;
        menuCount++;
    }

    /**
     * Keeps its own counter, separate from menuCount; in mode 1 the menuItems entries index into
     * this list.
     */
    private static void addMenuText(byte[] text) {
        menuTexts[menuTextCount] = text;
        menuValueTexts[menuTextCount] = null;
        menuTextCount++;
    }

    private static void setMenuValueText(int index, byte[] text) {
        menuValueTexts[index] = text;
    }

    // Measures the rows; mode 1 uses the raw texts, otherwise text ids.
    private static void layoutMenu(int mode, int type) {
        int maxWidth = 0;
        for (int i = 0; i < menuCount; i++) {
            int width;
            if (mode == 1) {
                width = getRawTextWidth((byte[]) menuTexts[menuItems[i]]);
            } else {
                width = getTextWidth(menuItems[i]);
            }
            menuItemWidths[i] = width;
            if (menuMarks[i] > 0) {
                width += Math.max(markOneWidth, markTwoWidth);
            }
            maxWidth = Math.max(maxWidth, width);
        }
        menuMaxWidth = maxWidth;
        menuTextMode = mode;
        menuType = (byte) type;
        for (int i = 0; i < menuCount; i++) {
            if (mode == 1) {
                if (menuValueTexts[i] != null) {
                    menuValueWidths[i] = getRawTextWidth((byte[]) menuValueTexts[menuItems[i]]);
                }
            } else if (menuValues[i] >= 0) {
                menuValueWidths[i] = getTextWidth(menuValues[i]);
            }
        }
    }

    private static void setMenuBounds(int x, int y, int width, int height) {
        menuX = x;
        menuY = y;
        menuWidth = width;
        menuHeight = height;
    }

    /**
     * Sizes the dialog for a 128-pixel screen; with fontHeight 12 at most 10 lines are visible.
     * Flags, alignment and extra height must be set after this call and before layoutDialog.
     */
    private static void openDialog(int type, int textStart, int textEnd) {
        dialogType = (byte) type;
        dialogTextStart = textStart;
        dialogTextEnd = textEnd;
        dialogMaxWidth = 128;
        dialogMaxLines = 128 / fontHeight;
        dialogFlags = 0;
        dialogScroll = 0;
        dialogAlign = 0;
        dialogTimer = 0;
        dialogDirty = true;
        dialogFirstDraw = true;
        dialogScrollStep = 1;
        dialogCounter = 0;
        dialogResult = 0;
    }

    private static void layoutDialog() {
        boolean overflow = false;
        // With fontHeight 10 the margin is 20 and the text wraps at 100 pixels; 40 pixels of text
        // fit in 120, giving a box 120 wide and 50 high at x 4, y 39.
        int margin = fontHeight << 1;
        int textWidth;
        int textHeight = getWrappedTextHeight(textWidth = dialogMaxWidth - margin - 8, textOffsets[dialogTextStart], textOffsets[dialogTextEnd], 0);
        int visibleHeight = dialogMaxLines * fontHeight;
        if (textHeight > visibleHeight) {
            overflow = true;
        } else {
            visibleHeight = textHeight;
        }
        int height = visibleHeight + fontHeight;
        if ((dialogFlags & 6) > 0) {
            height += margin;
        }
        if ((dialogFlags & 8) > 0) {
            height += dialogExtraHeight + fontHeight;
        }
        int width = textWidth + margin;
        // An overflowing text gets 8 more pixels of width beside it.
        if (overflow) {
            width += 8;
        }
        int x = 128 - width >> 1;
        int y;
        // Alignment 1 puts the box at the bottom of the screen; other values centre it.
        if (dialogAlign == 1) {
            y = 128 - height;
        } else {
            y = 128 - height >> 1;
        }
        dialogWidth = width;
        dialogHeight = height;
        dialogX = x;
        dialogY = y;
        dialogOverflow = overflow;
    }

    // Returns false once the dialog is to be closed.
    private static final boolean handleDialogKeys() {
        // A plain dialog whose text fits closes on any key.
        if (!dialogOverflow && (dialogFlags & 2) == 0 && isAnyKeyPressed()) {
            return false;
        }
        // Scrolling up stops at 0; scrolling down only happens while dialogCanScroll is set.
        if (scrollUpPressed && dialogScroll > 0) {
            dialogScroll -= dialogScrollStep;
            if (dialogScroll < 0) {
                dialogScroll = 0;
            }
            dialogDirty = true;
        } else if (scrollDownPressed && dialogCanScroll) {
            dialogScroll += dialogScrollStep;
            dialogDirty = true;
        }
        if ((dialogFlags & 2) > 0) {
            // In choice mode key bits 4 or 8 toggle dialogChoice and redraw; otherwise the other
            // keys close the dialog, some of them also setting dialogChoice.
            if (!isKeyDown(4) && !isKeyDown(8)) {
                if (isKeyDown(16)) {
                    return false;
                }
                if (wasKeyPressed(131072)) {
                    dialogChoice = true;
                    return false;
                }
                if (wasKeyPressed(262144)) {
                    dialogChoice = false;
                    return false;
                }
            } else {
                dialogChoice = !dialogChoice;
                dialogDirty = true;
            }
        } else if (isKeyDown(16) || wasKeyPressed(393216)) {
            return false;
        }
        return true;
    }
}
