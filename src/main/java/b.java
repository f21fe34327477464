/*
 * Runs a full-screen Nokia canvas game and gathers the static helpers it depends on. It loads
 * sprite headers, palettes and frame command lists out of one packed resource, and replays those
 * commands with flips and rotations. It lays out and draws text from a byte buffer in which byte
 * 13 ends a line. It also runs one sound at a time with an optional timeout and keeps a 35-byte
 * save record in a record store. The helpers share static state: tileMap is the text buffer every
 * text helper reads, currentFrame picks the Cell that drawFrame uses, and frameIndexes is scratch
 * space that runCommand fills before prepareCell and drawCell. Call initImageData, loadText and
 * initSoundSystem before the helpers that index their arrays, and set graphics before any drawing.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class b extends FullCanvas implements Runnable {

    /**
     * Set to the font height by updateFont and used by wrapText and measureText as the line
     * height.
     */
    public static byte mode;
    /**
     * Pixels added after every word in wrapText, so it acts as the gap between words.
     */
    public static byte speed = 5;
    /**
     * Indexed by state in updateFont to pick the text colour, so state must stay below this
     * array's length.
     */
    public static final int[] cameraOffset = {0, 0};
    /**
     * Base names of the PNG images; entry i is loaded as "/<name>.png", and the length sets how
     * many Cells exist.
     */
    public static final String[] assetNames = {"hamster", "objetos", "hamstercita", "f"};
    /**
     * Indexed by frameTick in loadText to build the prefix of the text resource name, so frameTick
     * must stay below this length.
     */
    private static String[] localeCodes = {"de"};
    private static int frameTick;
    public static Mapp currentMap;
    private static Thread gameThread;
    public static boolean active = false;
    public static boolean drawEnabled = true;
    private static int mode2 = 0;
    private static long fpsWindowStart = 0;
    public static long elapsedMillis = 0;
    private static long frameStartTime = 0;
    private static Random random;
    public static Graphics graphics;
    private static DirectGraphics directGraphics;
    private static byte state = 0;
    /**
     * Byte buffer that every text helper reads; it normally points at helpText, and measureBytes
     * and drawBytes swap it only for the length of one call.
     */
    public static byte[] tileMap;
    public static byte[] helpText;
    /**
     * Indexed by line number in readLineByIndex, drawLineOf and lineWidthByIndex.
     */
    public static int[] digitWidths;
    public static Font font = null;
    /**
     * Reused by drawText, which empties it before every string.
     */
    private static StringBuffer textBuffer;
    private static int camX;
    private static int camY;
    private static int keysHeld;
    /**
     * Each entry holds an angle of 0 or 90 in the low 9 bits plus flag bits 0x2000 and 0x4000,
     * which applyFlip reads as negating x and negating y; 24576 is both flags together.
     */
    public static final int[] directionAngles = {0, 90, 24576, 24666, 8192, 8282, 16384, 16474};
    /**
     * Indexed by the combined transform index; the chosen value is stored in frameIndexes[8] for
     * drawCell.
     */
    public static final int[] angleTable = {0, 270, 180, 90, 8192, 16474, 16384, 8282};
    /**
     * Scratch slots shared with prepareCell and drawCell: 0 and 1 hold x and y, 2 to 5 hold the
     * piece's offsetX, offsetY, sizeW and sizeH, 6 and 7 are cleared, and 8 holds the transform.
     */
    private static int[] frameIndexes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static Cell[] spriteFrames;
    /**
     * Index into spriteFrames used by drawFrame and runCommand; -1 means no sprite is selected.
     */
    public static byte currentFrame = -1;
    /**
     * Resource paths of the sounds built by loadSound; their count sizes every per-sound array.
     */
    private static final String[] saveFileNames = {"/s0.bin", "/s1.bin", "/s2.bin", "/s3.bin"};
    /**
     * Passed as the type argument of the Sound constructor, one value per sound.
     */
    private static final int[] colorLevels = {1, 1, 1, 1};
    /**
     * Timeout in milliseconds for each sound; startSound copies it into startTime.
     */
    private static final int[] delays = {500, 500, 500, 500};
    public static boolean musicOn;
    /**
     * Index of the sound now playing, or -1 when none is.
     */
    private static int currentLevel;
    /**
     * Milliseconds left before updateSound stops the current sound.
     */
    private static long startTime;
    /**
     * Time of the last updateSound tick, so each tick subtracts only the time passed since the
     * previous one.
     */
    private static long elapsedTime;
    /**
     * Per-sound flag set to 1 while that sound runs under a timeout.
     */
    private static byte[] numberBuffer;
    /**
     * Per sound, true makes playSound loop it, and updateSound never times it out.
     */
    public static boolean[] levelUnlocked;
    /**
     * Per sound, true lets startSound interrupt whatever is already playing.
     */
    public static boolean[] levelCompleted;
    private static Sound[] sounds;
    public static RecordStore recordStore;
    /**
     * Save record of 35 bytes, stored in the record store as record 1.
     */
    public static byte[] saveData;
    private static boolean dirty;
    private static int hp;
    private static int bonusTimer2;
    private static int cameraX;
    private static int clipMaxX;
    private static int clipMaxY;
    private static int combo;
    private static int bonusCount;
    private static int cameraY;
    public static byte[] bitmapData;
    private static int cellCounter;
    private static int activeCount;
    /**
     * Byte offset of each entry inside the packed resource, skipped by openResource.
     */
    public static final int[] DIRECTION_X;
    /**
     * Entry 0 names the packed resource file that openResource opens.
     */
    public static final String[] LEVEL_NAMES;
    /**
     * Byte length of each packed entry, read in full by loadResourceBytes.
     */
    public static final int[] LEVEL_SIZES;
    /**
     * Packed entry index of each sprite's header; the entry after it holds that sprite's palette
     * and frame commands.
     */
    public static final int[] imageResourceIndex;

    /**
     * For example, with frameW 16 and an image 64 pixels wide there are 4 columns, so index 6
     * gives srcX 32 and srcY 16. clipRect intersects with the current clip, so the frame never
     * spills past the region that was already set.
     */
    private static void drawImageTile(Image image, int x, int y, int index, int frameW, int frameH) {
        int cx0 = graphics.getClipX(); //save clip to avoid overdrawing other things
        int cy0 = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();

        int cols = image.getWidth() / frameW; //compute sub image position inside the image grid
        int srcX = (index % cols) * frameW;
        int srcY = (index / cols) * frameH;
        graphics.clipRect(x, y, frameW, frameH); //clip region for the single-frame draw
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT); //draw full image translated so the desired sub-rect aligns to (x,y)
        graphics.setClip(cx0, cy0, cw, ch); //restore previous clip
    }
    /**
     * Must run before loadSprite, selectSprite and the other sprite helpers, because they all
     * index spriteFrames.
     */
    private void initImageData() {
        spriteFrames = new Cell[this.assetNames.length];
        for (int i = 0; i < this.assetNames.length; ++i) {
            spriteFrames[i] = new Cell();
        }
    }
    /**
     * Loads the PNG, then reads the header entry: three counts and a flag word, then arrays in a
     * fixed order that each flag bit switches on. The reads must follow the file layout exactly.
     * If any step throws, loaded stays false, although the image may already be set.
     */
    public static final void loadSprite(byte index) {
        Cell cell;
        if ((cell = spriteFrames[index]).loaded) {
            return;
        }

        cell.image = loadImage(index);
        if (cell.loaded) {
            return;
        }

        try {
            InputStream input = openResource(imageResourceIndex[index]);
            DataInputStream data;
            short primaryCount = (data = new DataInputStream(input)).readShort();
            short secondaryCount = data.readShort();
            short extraCount = data.readShort();
            cell.flags = data.readShort();
            short extendedCount = 0;
            // Bit 15 of the short flags; sign extension leaves that bit in place, so the test
            // still works when flags is negative. The extended count is doubled, so a stored 3
            // means 6 shorts.
            if ((cell.flags & 32768) > 0) {
                extendedCount = (short) (data.readShort() << 1);
            }

            if ((cell.flags & 1) > 0) {
                cell.offsetX = readShortArray(primaryCount, data);
            }

            if ((cell.flags & 2) > 0) {
                cell.offsetY = readShortArray(primaryCount, data);
            }

            if ((cell.flags & 4) > 0) {
                cell.sizeW = readShortArray(primaryCount, data);
            }

            if ((cell.flags & 8) > 0) {
                cell.sizeH = readShortArray(primaryCount, data);
            }

            // The arrays from here on are not kept; reading them only moves the stream forward
            // past data this class does not use.
            if ((cell.flags & 16) > 0) {
                readShortArray(primaryCount, data);
            }

            if ((cell.flags & 32) > 0) {
                readShortArray(primaryCount, data);
            }

            if ((cell.flags & 0x8000) > 0) {
                readShortArray(primaryCount, data);
            }

            if ((cell.flags & 64) > 0) {
                readShortArray(secondaryCount, data);
            }

            if ((cell.flags & 128) > 0) {
                readShortArray(secondaryCount, data);
            }

            if ((cell.flags & 256) > 0) {
                readShortArray(secondaryCount, data);
            }

            if ((cell.flags & 512) > 0) {
                readShortArray(secondaryCount, data);
            }

            if (extraCount > 0) {
                readShortArray(extraCount, data);
            }

            if (extendedCount > 0) {
                readShortArray(extendedCount, data);
            }

            data.close();
            // Set only after the whole header has been read, so a partial read never counts as
            // loaded.
            cell.loaded = true;
        } catch (Exception e) {
        }

    }

    /**
     * Resets currentFrame when it points at this sprite, so drawing cannot use the cleared arrays,
     * and also drops the palette and frame data.
     */
    public static final void unloadSprite(int index) {
        Cell cell;
        if (!(cell = spriteFrames[index]).loaded) {
            return;
        }

        cell.image = null;
        if (currentFrame == index) {
            currentFrame = -1;
        }

        cell.offsetX = null;
        cell.offsetY = null;
        cell.sizeW = null;
        cell.sizeH = null;
        clearSpriteData(index);
        cell.loaded = false;
    }

    /**
     * Selecting a sprite that is not loaded clears the selection, so drawFrame may only run after
     * a loaded sprite has been selected.
     */
    public static final void selectSprite(byte index) {
        Cell cell;
        if (!(cell = spriteFrames[index]).loaded) {
            currentFrame = -1;
        } else {
            currentFrame = index;
        }

    }

    /**
     * Returns null when the resource cannot be read.
     */
    private static final Image loadImage(int index) {
        Image image = null;

        try {
            image = Image.createImage("/" + assetNames[index] + ".png");
            collectGarbage();
        } catch (IOException e) {
        }

        return image;
    }

    /**
     * Reads the entry after the sprite's header and returns false if frame data already exists or
     * if any read fails. Each palette colour is three signed bytes, and masking removes the sign
     * extension: bytes -1, 0, 0 give 0xFF0000, which the OR with -16777216 makes fully opaque.
     */
    public static final boolean loadSpriteData(byte index) {
        Cell cell;
        if ((cell = spriteFrames[index]).frameData != null) {
            return false;
        }

        try {
            Class.forName("b");
            InputStream input;
            DataInputStream data = new DataInputStream(input = openResource(imageResourceIndex[index] + 1));
            cell.colorCount = data.readShort();
            cell.colors = new int[cell.colorCount];

            int i;
            for (i = 0; i < cell.colorCount; ++i) {
                int red = data.readByte() << 16 & 16777215;
                int green = data.readByte() << 8 & '\uffff';
                int blue = data.readByte() & 255;
                cell.colors[i] = red + green + blue | -16777216;
            }

            cell.frameCount = data.readShort();
            // Holds frameCount+1 offsets that start at 0; frame f's commands run from frameEnds[f]
            // up to but not including frameEnds[f+1], so the last entry is the total number of
            // command words.
            cell.frameEnds = new short[cell.frameCount + 1];
            cell.frameEnds[0] = 0;

            for (i = 1; i <= cell.frameCount; ++i) {
                cell.frameEnds[i] = data.readShort();
            }

            short commandCount = cell.frameEnds[cell.frameCount];
            cell.frameData = new short[commandCount];

            for (i = 0; i < commandCount; ++i) {
                cell.frameData[i] = data.readShort();
            }

            cell.loaded = true;
            data.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops the palette and the frame commands and leaves the loaded flag for the caller to reset.
     */
    public static final void clearSpriteData(int index) {
        Cell cell;
        (cell = spriteFrames[index]).colorCount = 0;
        cell.colors = null;
        cell.frameCount = 0;
        cell.frameEnds = null;
        cell.frameData = null;
    }

    /**
     * Frame numbers at or past frameCount are ignored. With frameEnds {0, 3, 9}, frame 1 scans
     * from word 3 while the position is below 8; the last word cannot start a 3-word command
     * anyway.
     */
    public static final void drawFrame(int x, int y, int frame, int transform) {
        Cell cell = spriteFrames[currentFrame];
        if (frame >= cell.frameCount) {
            return;
        }

        runCommands(x, y, transform, cell.frameData, cell.frameEnds[frame], cell.frameEnds[frame + 1] - 1);
    }

    /**
     * Only the word 100 starts a command; any other word is skipped one at a time, and runCommand
     * returns how many following words it consumed.
     */
    public static final void runCommands(int x, int y, int transform, short[] commands, int start, int end) {
        short command = 0;

        while (start < end) {
            if ((command = commands[start++]) == 100) {
                start += runCommand(x, y, commands, start, transform);
            }
        }

    }

    /**
     * A command's first word holds a piece index in its low 13 bits and a rotation in its top 3.
     * Indexes of 4096 or more are skipped, but the 2 words are still consumed so the scan stays
     * aligned.
     */
    private static final int runCommand(int x, int y, short[] commands, int pos, int transform) {
        Cell cell = spriteFrames[currentFrame];
        int cellIndex;
        if ((cellIndex = commands[pos] & 8191) >= 4096) {
            return 2;
        }

        // top three bits of the first word hold the extra rotation
        int rotation = (commands[pos++] & '\uffff') >> 13;
        // The shift on the short keeps its sign, so the high byte is a signed x offset; the low
        // byte is made signed by hand. For example, word 0x05FE gives x 5 and y 254-256 = -2.
        frameIndexes[0] = commands[pos] >> 8;
        frameIndexes[1] = commands[pos] & 255;
        if (frameIndexes[1] > 127) {
            frameIndexes[1] -= 256;
        }

        frameIndexes[2] = cell.offsetX[cellIndex];
        frameIndexes[3] = cell.offsetY[cellIndex];
        frameIndexes[4] = cell.sizeW[cellIndex];
        frameIndexes[5] = cell.sizeH[cellIndex];
        frameIndexes[6] = 0;
        frameIndexes[7] = 0;
        frameIndexes[8] = transform;
        prepareCell();
        // When there is a transform or a rotation, the offset is flipped by the base direction,
        // and then base and rotation are merged into one index whose angleTable value replaces the
        // raw transform.
        if (transform != 0 || rotation != 0) {
            int baseIndex = transformIndex(transform);
            applyFlip(directionAngles[baseIndex]);
            int combined = combineTransform(baseIndex, rotation);
            applyTransform(combined);
            frameIndexes[8] = angleTable[combined];
        }

        // The position is added after the flip, so the flip turns the offset around the anchor
        // point rather than around the screen origin.
        frameIndexes[0] += x;
        frameIndexes[1] += y;
        drawCell();
        return 2;
    }

    /**
     * An angle of 90 turns the offset a quarter turn, so (3, 5) becomes (-5, 3); the 0x4000 and
     * 0x2000 bits then negate y and x.
     */
    private static final void applyFlip(int transform) {
        if ((transform & 511) == 90) {
            int swap = frameIndexes[1];
            frameIndexes[1] = frameIndexes[0];
            frameIndexes[0] = -swap;
        }

        if ((transform & 0x4000) > 0) {
            frameIndexes[1] = -frameIndexes[1];
        }

        if ((transform & 0x2000) > 0) {
            frameIndexes[0] = -frameIndexes[0];
        }

    }

    /**
     * The angle parts are added together. A sum over 90 means 180, which equals flipping both
     * axes, so 180 is subtracted and both flags are toggled. The second entry's flags are then
     * XORed in. Base 1 plus extra 1 gives angle 0 with flags 0x6000.
     */
    private static final int combineTransform(int base, int extra) {
        if (extra == 0) {
            return base;
        }

        int first = directionAngles[base];
        int second = directionAngles[extra];
        int angle;
        if ((angle = (first & 511) + (second & 511)) > 90) {
            angle -= 180;
            first ^= 0x4000;
            first ^= 0x2000;
        }

        first &= 0x6000;
        int combined = first | angle;
        if ((second & 0x4000) > 0) {
            combined ^= 0x4000;
        }

        if ((second & 0x2000) > 0) {
            combined ^= 0x2000;
        }

        return transformIndex(combined);
    }

    /**
     * Font.getFont(0, 0, 8) asks for the small plain system font. drawText calls this every time,
     * so the font and colour are applied again before each string.
     */
    public static final void updateFont() {
        font = Font.getFont(0, 0, 8);
        mode = (byte) font.getHeight();
        graphics.setColor(cameraOffset[state]);
        graphics.setFont(font);
    }

    public static final void setColor2(byte colorIndex) {
        state = colorIndex;
        updateFont();
    }

    /**
     * Both inputs end with a terminator, and only the second one's is kept: "ab\r" and "cd\r"
     * become "abcd\r", which is 3+3-1 = 5 bytes.
     */
    public static final byte[] concatBytes(byte[] first, byte[] second) {
        byte[] result;
        System.arraycopy(first, 0, result = new byte[first.length + second.length - 1], 0, first.length - 1);
        System.arraycopy(second, 0, result, first.length - 1, second.length);
        return result;
    }

    /**
     * Copies tileMap from start up to the next 13 and adds a fresh terminator; tileMap must hold a
     * 13 at or after start.
     */
    public static final byte[] readLine(int start) {
        int end;
        for (end = start; tileMap[end] != 13; ++end) {
        }

        byte[] line;
        System.arraycopy(tileMap, start, line = new byte[end - start + 1], 0, line.length - 1);
        line[line.length - 1] = 13;
        return line;
    }

    public static final byte[] readLineByIndex(int index) {
        return readLine(digitWidths[index]);
    }

    /**
     * Turns each byte into a character through & 255 and stops at 13, at -3, or after end; an end
     * of -1 means no limit.
     */
    public static final void drawText(int x, int y, int width, int start, int end) {
        updateFont();
        textBuffer.setLength(0);

        for (int i = start; tileMap[i] != 13 && tileMap[i] != -3 && (i <= end || end == -1); ++i) {
            int ch = tileMap[i] & 255;
            textBuffer.append((char) ch);
        }

        graphics.drawString(textBuffer.toString(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawTextLine(int x, int y, int start, int end) {
        drawText(x, y, -1, start, end);
    }

    /**
     * Draws line number index until its terminator.
     */
    public static final void drawLineOf(int x, int y, int index) {
        drawTextLine(x, y, digitWidths[index], -1);
    }

    /**
     * Draws the text as it checks it, because wrapText is called with draw true; wrapText returns
     * height+1 when the text overflows.
     */
    public static final boolean fitsText(int x, int y, int width, int height, int start, int end, int skipLines) {
        if (wrapText(x, y, width, height, start, end, skipLines, true) > height) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lays the text out without drawing in a box 1000 pixels high. The result is the top of the
     * last line, so adding one line height gives the total height.
     */
    public static final int measureText(int width, int start, int end, int skipLines) {
        return wrapText(0, 0, width, 1000, start, end, skipLines, false) + mode;
    }

    /**
     * Restores tileMap to helpText, not to whatever it held before, and the text must contain a
     * 13.
     */
    public static final int measureBytes(byte[] text) {
        tileMap = text;
        int width = lineWidth(0);
        tileMap = helpText;
        return width;
    }

    public static final void drawBytes(byte[] text, int x, int y) {
        tileMap = text;
        drawTextLine(x, y, 0, text.length - 1);
        tileMap = helpText;
    }

    /**
     * Uses the platform's default encoding and adds a 13, so the result works with the line
     * helpers.
     */
    public static byte[] toBytes(String text) {
        byte[] bytes;
        byte[] result = new byte[(bytes = text.getBytes()).length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        result[result.length - 1] = 13;
        return result;
    }

    /**
     * A word ends at a space, a 13, a -3 or at end, and its measured width includes that ending
     * byte. Lines are skipped without drawing until skipLines runs out. With width 50, speed 5 and
     * 20-pixel words, the first two words fit, which leaves lineX at 50; the third starts a new
     * line, where lineX becomes 25.
     */
    public static final int wrapText(int x, int y, int width, int height, int start, int end, int skipLines, boolean draw) {
        int lineY = y;
        int lineX = 0;
        int pos = start;
        int wordStart = start;
        if (end >= tileMap.length) {
            end = tileMap.length - 1;
        }

        while (true) {
            boolean fits;
            int wordWidth;
            int drawX;
            if (tileMap[pos] == 32 || pos >= end || tileMap[pos] == 13 || tileMap[pos] == -3) {
                wordWidth = textWidth(wordStart, pos);
                // A word that does not fit moves to a new line only if the current line already
                // holds something, so a single word wider than the line is still placed.
                if (!(fits = lineX + wordWidth <= width) && lineX != 0) {
                    if (--skipLines < 0) {
                        lineY += mode;
                    }

                    drawX = x;
                    lineX = wordWidth + speed;
                } else {
                    drawX = lineX + x;
                    // A lone -3 with no word in front of it does not move the line position
                    // forward.
                    if (wordStart != pos || tileMap[pos] != -3) {
                        lineX += wordWidth + speed;
                    }
                }

                // Stops as soon as the next line would reach past the bottom of the box and
                // returns height+1 to signal overflow.
                if (y + height <= lineY + mode) {
                    return height + 1;
                }

                if (skipLines <= 0 && draw) {
                    if (!fits) {
                        drawText(drawX, lineY, width, wordStart, pos);
                    } else {
                        drawTextLine(drawX, lineY, wordStart, pos);
                    }
                }

                if (tileMap[pos] == 13) {
                    // Each 13 in a row moves down one line, so blank lines keep their height.
                    while (pos <= end && tileMap[pos] == 13) {
                        if (--skipLines < 0) {
                            lineY += mode;
                        }

                        ++pos;
                    }

                    lineX = 0;
                    wordStart = pos;
                } else {
                    if (tileMap[pos] == -3) {
                        ++pos;
                    }

                    wordStart = pos + 1;
                }

                if (pos >= end) {
                    // Returns the top of the last line relative to y, which is 0 for text that
                    // fits on one line.
                    return lineY - y;
                }
            }

            ++pos;
        }
    }

    /**
     * Reads "/<locale>_<name>.tx". For "ab\rc\r" there are 2 lines and the offsets are {0, 3, 5};
     * the last offset points just past the final terminator.
     */
    public static final void loadText(String name) {
        helpText = readResource("/" + localeCodes[frameTick] + "_" + name + ".tx");

        int lineCount = 0;
        for (int i = 0; i < helpText.length; ++i) {
            if (helpText[i] == 13) {
                ++lineCount;
            }
        }

        // start offset of every line in the text
        digitWidths = new int[lineCount + 1];
        digitWidths[0] = 0;
        int line = 1;

        for (int i = 0; i < helpText.length; ++i) {
            if (helpText[i] == 13) {
                digitWidths[line++] = i + 1;
            }
        }

        tileMap = helpText;
    }

    /**
     * The end is inclusive, so the measured width includes the byte at end.
     */
    public static final int textWidth(int start, int end) {
        return font.stringWidth(new String(tileMap, start, end - start + 1));
    }

    public static final int lineWidth(int start) {
        int end;
        for (end = start; tileMap[end] != 13; ++end) {
        }

        return font.stringWidth(new String(tileMap, start, end - start + 1));
    }

    public static int lineWidthByIndex(int index) {
        return lineWidth(digitWidths[index]);
    }

    private static final void initSounds() {
        sounds = new Sound[saveFileNames.length];
    }

    /**
     * Rejects negative indexes and missing resources, builds the Sound with its type from
     * colorLevels and sets the gain to 255.
     */
    public static final boolean loadSound(int index) {
        if (index < 0) {
            return false;
        } else {
            byte[] data;
            if ((data = readResource(saveFileNames[index])) == null) {
                return false;
            } else {
                sounds[index] = new Sound(data, colorLevels[index]);
                if (sounds[index] == null) {
                    return false;
                } else {
                    sounds[index].setGain(255);
                    System.gc();
                    if (sounds[index] != null) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Stops the sound first when it is the current one, so currentLevel never refers to a released
     * sound.
     */
    private static final void releaseSound(int index) {
        if (currentLevel == index) {
            stopCurrentSound();
        }

        if (index < 0) {
            return;
        }

        if (sounds[index] == null) {
            return;
        }

        sounds[index].release();
        sounds[index] = null;
    }

    /**
     * Loop count 0 plays a looping sound with no end, and other sounds play once.
     */
    private static final boolean playSound(int index) {
        sounds[index].play(levelUnlocked[index] ? 0 : 1);
        return true;
    }

    /**
     * Relies on currentLevel being at least 0; only stopCurrentSound calls it, and that checks
     * first.
     */
    private static final void stopSound() {
        sounds[currentLevel].stop();
    }

    /**
     * Sizes every per-sound array to match saveFileNames, so it must run before any other sound
     * call.
     */
    private static final void initSoundSystem() {
        levelUnlocked = new boolean[saveFileNames.length];
        levelCompleted = new boolean[saveFileNames.length];
        numberBuffer = new byte[saveFileNames.length];
        musicOn = true;
        currentLevel = -1;
        initSounds();
    }

    /**
     * Meant to be called every tick. With a 500 ms delay and ticks at 0, 200, 400 and 600 ms, the
     * time left goes 300, 100, -100, so the sound stops on the 600 ms tick.
     */
    private static final void updateSound() {
        // sound disabled or nothing playing
        if (!musicOn || currentLevel < 0) return; 

        // sounds played in a loop never time out
        if (levelUnlocked[currentLevel]) return;

        if (numberBuffer[currentLevel] == 1) {
            startTime -= System.currentTimeMillis() - elapsedTime;
            if (startTime <= 0L) {
                stopCurrentSound();
                return;
            }

            elapsedTime = System.currentTimeMillis();
        }
    }

    /**
     * Nulls every sound array, so initSoundSystem must run again before sounds are used.
     */
    private static final void releaseAllSounds() {
        for (int i = 0; i < saveFileNames.length; ++i) {
            releaseSound(i);
        }

        sounds = null;
        numberBuffer = null;
        levelUnlocked = null;
        levelCompleted = null;
    }

    public static final void startSound(int index) {
        // sound disabled, invalid or already playing
        if (!musicOn || index < 0 || currentLevel == index) return;

        // While another sound plays, only a sound flagged in levelCompleted may replace it; any
        // other request is dropped.
        if (currentLevel != -1) {
            if (levelCompleted[index]) stopCurrentSound(); 
            else return;
        }

        if (!playSound(index)) {
            return;
        }

        currentLevel = index;
        numberBuffer[index] = 1;
        startTime = (long) delays[index];
        elapsedTime = System.currentTimeMillis();
    }

    public static final void stopCurrentSound() {
        if (currentLevel < 0) return;
        stopSound();
        numberBuffer[currentLevel] = 0;
        currentLevel = -1;
        startTime = -1L;
        elapsedTime = 0L;
    }

    public static final boolean isSoundPlaying() {
        if (currentLevel == -1) {
            return false;
        }
        return true;
    }

    /**
     * Byte 0 of the default record is 255. The first call on an empty store adds the default,
     * which becomes record 1; later calls replace saveData with the stored record. Any failure
     * leaves recordStore null.
     */
    private static final void openRecordStore() {
        saveData = new byte[35];
        saveData[0] = (byte) 255;

        try {
            recordStore = RecordStore.openRecordStore("HamsterLoco", true); // Open the record store or create it if it doesn't exist

            int numRecords;
            if ((numRecords = recordStore.getNumRecords()) == 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
                return;
            }

            readRecord();

        } catch (Exception e) {
            recordStore = null;
            return;
        }
    }

    /**
     * Writes saveData back before closing and ignores failures; saveData is then dropped.
     */
    private static void closeRecordStore() {
        try {
            writeRecord();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        saveData = null;
    }

    /**
     * If the read fails, saveData keeps its earlier contents.
     */
    public static final void readRecord() {
        try {
            saveData = recordStore.getRecord(1);
        } catch (Exception e) {
        }
    }

    public static final boolean writeRecord() {
        try {
            recordStore.setRecord(1, saveData, 0, saveData.length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the resource one byte at a time and returns null when it is missing or cannot be
     * read.
     */
    public static final byte[] readResource(String path) {
        byte[] result = null;

        try {
            InputStream input = Class.forName("b").getResourceAsStream(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int value = input.read();

            while (value >= 0) {
                output.write(value);
                value = input.read();
            }

            result = output.toByteArray();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * The array exists before the first read, so a stream that ends early returns a partly filled
     * array with zeros at the end; a negative count returns null.
     */
    public static final short[] readShortArray(int count, DataInputStream input) {
        short[] result = null;

        try {
            result = new short[count];

            for (int i = 0; i < count; ++i) {
                result[i] = input.readShort();
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Reads again until the buffer is full or the stream reports its end, because one read may
     * return fewer bytes than asked.
     */
    public static final void readFully(byte[] buf, InputStream input) {
        int offset = 0;

        try {
            int read;
            do {
                read = input.read(buf, offset, buf.length - offset);
            } while ((offset += read) < buf.length && read != -1);
        } catch (Exception e) {
        }

    }

    /**
     * Skips in a loop because one skip call may skip fewer bytes than requested.
     */
    public static final void skipBytes(int count, InputStream input) {
        try {
            long skipped = 0L;

            while ((skipped += input.skip((long) count - skipped)) < (long) count) {
            }
        } catch (Exception e) {
        }

    }

    // opens the packed resource file positioned at the start of the given entry
    public static final InputStream openResource(int index) {
        try {
            InputStream input = Class.forName("b").getResourceAsStream("/" + LEVEL_NAMES[0]);
            // The caller owns the returned stream and must close it.
            skipBytes(DIRECTION_X[index], input);
            return input;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads exactly LEVEL_SIZES[index] bytes in a loop, and any failure returns null.
     */
    public static final byte[] loadResourceBytes(int index) {
        try {
            InputStream input = openResource(index);
            byte[] data = new byte[LEVEL_SIZES[index]];
            int offset = 0;

            do {
                offset += input.read(data, offset, data.length - offset);
            } while (offset < data.length);

            input.close();
            collectGarbage();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the packed entry's bytes as an image.
     */
    public static final Image loadResourceImage(int index) {
        byte[] data = loadResourceBytes(index);
        return Image.createImage(data, 0, LEVEL_SIZES[index]);
    }

    /**
     * One sprite: its image, the header arrays indexed by piece number, its palette and its frame
     * command lists. loadSprite and loadSpriteData both set loaded.
     */
    public static class Cell {
        public Image image;
        public boolean loaded;
        public short flags;
        public short[] offsetX;
        public short[] offsetY;
        public short[] sizeW;
        public short[] sizeH;
        public short colorCount;
        public int[] colors;
        public short frameCount;
        public short[] frameEnds; // command offsets of the frames
        /**
         * Flat list of command words; frameEnds cuts it into frames.
         */
        public short[] frameData;

        public Cell() {}
    }
}
