/*
 * Runs a fixed 128×128 full-screen game canvas on its own thread: the constructor prepares the
 * font, device light, record store, images and sound, then starts run(), which loops while running
 * is set. Each pass drains show/hide events that the system callbacks queued in eventQueue. It
 * then runs one frame update (shiftKeyState, updateScreen, updateSound), either in the loop or
 * inside paint depending on drawEnabled, repaints synchronously, and pads the pass to at least 125
 * ms. Key callbacks fold presses into bit masks that shiftKeyState snapshots once per frame for
 * isKeyDown and isKeyPressed. Sprite drawing shares static state: spriteImage and the drawParams
 * block are filled first, transformRegion adapts them to a transform, and drawSprite draws through screenGraphics
 * and directGraphics, which exist only during paint.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static, so one canvas instance drives everything; the instance serves the
 * FullCanvas callbacks (paint, keys, show/hide) and is the thread's Runnable.
 */
public class GameCanvas extends FullCanvas
    implements Runnable {
    /**
     * Set to the font height by updateFont and used by wrapText and measureText as the line
     * height.
     */
    /**
     * Sets rowHeight for the menu, plus the dialog margin and its maximum line count.
     */
    /**
     * Used as a pixel size: it is the height of the highlighted menu box, and twice its value is
     * added to the panel width.
     */
    // ── Game state ───────────────────────────────────────────────────
    /**
     * Set to the font's baseline position in the constructor and to its height by updateFont.
     */
    public static byte fontHeight;
    /**
     * Pixels added after every word in wrapText, so it acts as the gap between words.
     */
    public static byte wordGap = 5;
    /**
     * drawMenu's second pass sets element 0 to zero for that pass and restores it afterwards.
     */
    /**
     * Indexed by textColorIndex in updateFont to pick the text colour, so textColorIndex must stay below this
     * array's length.
     */
    public static final int[] textColorTable = {0, 0};
    /**
     * Base names of the PNG images; entry i is loaded as "/<name>.png", and the length sets how
     * many SpriteSheets exist.
     */
    public static final String[] assetNames = {"hamster", "objetos", "hamstercita", "f"};
    private static int localeIndex;
    /**
     * Indexed by localeIndex in loadText to build the prefix of the text resource name, so localeIndex
     * must stay below this length.
     */
    private static String[] localeCodes = {"de"};
    public static Mapp midlet;
    private static Thread gameThread;
    /**
     * Loop condition of run(); once it turns false the loop ends and midlet.exitApp() is
     * called.
     */
    public static boolean running = false;
    /**
     * Clip rectangle that drawSprite restores after each sprite; by default it is the whole
     * 128×128 area that paint also clips to.
     */
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = 128;
    private static int clipHeight = 128;
    /**
     * When true, updateFrame runs inside paint just before drawing, so updates happen only when
     * the system actually paints; when false, run() calls it before requesting the repaint.
     */
    public static boolean drawEnabled = true;
    /**
     * Count of loop passes since the last one-second mark; run() resets it to zero once more than
     * 1000 ms have passed since lastTime.
     */
    private static int loopCount = 0;
    private static long lastTime = 0L;
    /**
     * Length of the last loop pass in milliseconds, always clamped by run() into the range 125 to
     * 375.
     */
    public static long deltaTime = 0L;
    /**
     * Time at the end of the previous pass, taken after any sleep; it starts at zero, so the first
     * pass measures a huge span that gets clamped to 375.
     */
    private static long oldTimeStamp = 0L;
    private static Random random;
    /**
     * Graphics handed to paint; non-null only while paint runs, which lets the static drawing
     * helpers reach it and makes paint ignore a nested call.
     */
    public static Graphics screenGraphics;
    /**
     * Nokia DirectGraphics wrapper for screenGraphics, valid for the same span, used for transformed sprite
     * draws.
     */
    private static DirectGraphics directGraphics;
    private static byte textColorIndex = 0;
    /**
     * Byte buffer that every text helper reads; it normally points at loadedText, and measureBytes
     * and drawBytes swap it only for the length of one call.
     */
    public static byte[] currentText;
    public static byte[] loadedText;
    /**
     * Indexed by line number in readLineByIndex, drawLineOf and lineWidthByIndex.
     */
    public static int[] lineStarts;
    public static Font font = null;
    /**
     * Reused by drawText, which empties it before every string.
     */
    private static StringBuffer textBuffer;
    /**
     * Used as a FIFO of visibility events: hideNotify appends 1 and showNotify appends 2, and
     * run() removes them from index 0 so they are handled in arrival order on the game thread.
     */
    private static Vector eventQueue = new Vector(1, 1);
    /**
     * Keys held during the current frame, as keyToMask bits; replaced once per frame by
     * shiftKeyState.
     */
    private static int keysDown;
    /**
     * Keys that went down since the previous snapshot; replaced every frame, so a press is seen
     * for exactly one frame.
     */
    private static int keysPressed;
    /**
     * Keys held right now: keyPressed sets bits and keyReleased clears them, at any time between
     * frames.
     */
    private static int heldKeys;
    /**
     * Press edges gathered since the last snapshot.
     */
    private static int newPresses;
    /**
     * Keys to report as down at the next snapshot; it keeps bits of keys already released, so a
     * quick tap still shows as down for one frame.
     */
    private static int newDowns;
    /**
     * Each entry holds an angle of 0 or 90 in the low 9 bits plus flag bits 0x2000 and 0x4000,
     * which applyFlip reads as negating x and negating y; 24576 is both flags together.
     */
    /**
     * Eight transform values in the encoding transformRegion and findTransformIndex read: the low nine
     * bits hold an angle in degrees (0 or 90 here) and bits 0x2000 and 0x4000 are the
     * DirectGraphics flip flags, giving every mix of a quarter turn with the two flips. transformRegion
     * takes an index into this table and findTransformIndex returns one.
     */
    public static final int[] transforms = {0, 90, 24576, 24666, 8192, 8282, 16384, 16474};
    /**
     * Indexed by the combined transform index; the chosen value is stored in drawParams[8] for
     * drawSprite.
     */
    public static final int[] angleTable = {0, 270, 180, 90, 8192, 16474, 16384, 8282};
    /**
     * Scratch slots shared with selectSheetImage and drawSprite: 0 and 1 hold x and y, 2 to 5 hold the
     * piece's offsetX, offsetY, sizeW and sizeH, 6 and 7 are cleared, and 8 holds the transform.
     */
    /**
     * Parameter block for drawSprite: [0],[1] screen position, [2],[3] offset of the wanted region
     * inside spriteImage, [4],[5] region width and height, [6],[7] anchor offset subtracted from the
     * position, [8] DirectGraphics transform where 0 means a plain draw.
     */
    private static int[] drawParams = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Image that drawSprite draws; it must be set beforehand (selectSheetImage does so) and is cleared to
     * null after every draw.
     */
    private static Image spriteImage;
    public static SpriteSheet[] spriteSheets;
    /**
     * Index into spriteSheets used by drawFrame and runCommand; -1 means no sprite is selected.
     */
    /**
     * Index into spriteSheets used by selectSheetImage; it starts at -1, so it must hold a valid index
     * before selectSheetImage runs or the array access throws.
     */
    public static byte selectedSheet = -1;
    /**
     * Resource paths of the sounds built by loadSound; their count sizes every per-sound array.
     */
    private static final String[] soundFiles = {"/s0.bin", "/s1.bin", "/s2.bin", "/s3.bin"};
    /**
     * Passed as the type argument of the Sound constructor, one value per sound.
     */
    private static final int[] soundTypes = {1, 1, 1, 1};
    /**
     * Timeout in milliseconds for each sound; startSound copies it into soundTimeLeft.
     */
    private static final int[] soundTimeouts = {500, 500, 500, 500};
  public static boolean vibrationOn;
    /**
     * Index of the sound now playing, or -1 when none is.
     */
    private static int currentSound;
    /**
     * Milliseconds left before updateSound stops the current sound.
     */
    private static long soundTimeLeft;
    /**
     * Time of the last updateSound tick, so each tick subtracts only the time passed since the
     * previous one.
     */
    private static long soundLastTick;
    /**
     * Per-sound flag set to 1 while that sound runs under a timeout.
     */
    private static byte[] soundTimed;
    /**
     * Per sound, true makes playSound loop it, and updateSound never times it out.
     */
    public static boolean[] soundLooping;
    /**
     * Per sound, true lets startSound interrupt whatever is already playing.
     */
    public static boolean[] soundInterrupts;
    private static Sound[] sounds;
    public static RecordStore recordStore;
    // ── Canvas / screen ──────────────────────────────────────────────
    
    // ── Input ────────────────────────────────────────────────────────
    /**
     * Save record of 35 bytes, stored in the record store as record 1.
     */
    public static byte[] saveData;
    public static boolean saveDirty;
    private static boolean settingsLoaded;
    private static boolean settingsChanged;
    private static int[] tileIds;
    private static int[] tileOffsets;
    private static Object[] tileImages;
    private static int[] tileSizes;
    private static byte[] tileBuffer;
    private static int tileCount;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileColumns;
    private static int tileRows;
    private static int firstTile;
    private static int lastTile;
    public static int tileSetIndex;
    private static byte[] frameData;
    private static int[] frameOffsets;
    private static Object[] frameImages;
    private static int frameCount;
    private static final int[] flipTransforms = {0, 8192, 16384, 180};
    public static byte[] animLengths;
    public static byte[] animStarts;
    public static short[] animFrames;
    public static byte[] animDelays;
    public static byte[] animFlags;
    public static byte[] animLoops;
    public static byte[] animTypes;
    public static byte[] animNext;
    public static Object[] animSets;
    public static byte[] animIds;
    private static int[] moduleX;
    private static int[] moduleY;
    private static int[] moduleWidths;
    private static int moduleCount;
    public static byte[] moduleImages;
    public static byte[] moduleFlags;
    public static int[] layerX;
    public static int[] layerY;
    public static int[] layerSpeeds;
    public static byte[] layerTiles;
    public static byte[] layerFlags;
    public static Object[] layerData;
    public static int[] layerSizes;
    private static Image[] layerImages;
    private static short[] mapCells;
    private static short[] mapAttributes;
  /**
   * scriptPos is the read position into scriptEntries for runScriptStep; saveScriptPosition
   * copies it and mapHeight into the saved pair.
   */
  private static int scriptPos;
  private static int mapHeight;
    private static int clipMinY;
    public static int loadedMapIndex;
    public static int cameraSpeed;
    private static int cameraTarget;
    public static int viewWidth;
    private static int viewLeft;
    private static int viewTop;
    public static int worldWidth;
    public static int worldHeight;
    private static int scrollMinX;
    private static int scrollMinY;
    private static int scrollMaxX;
    private static int scrollMaxY;
    private static int scrollStepX;
    private static int scrollStepY;
    public static int playerX;
    public static int playerY;
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static boolean onGround;
    private static boolean jumping;
    private static boolean facingLeft;
    private static boolean hurt;
    public static int[] playerStats;
    /**
     * Byte offset of each entry inside the packed resource, skipped by openResource.
     */
    public static final int[] packOffsets;
    /**
     * Entry 0 names the packed resource file that openResource opens.
     */
    public static final String[] packFiles;
    /**
     * Byte length of each packed entry, read in full by loadResourceBytes.
     */
    public static final int[] packSizes;
    private static byte[] entityTypes;
    private static short[] entityX;
    private static short[] entityY;
    private static byte[] entityStates;
    private static byte[] entityDirections;
    private static byte[] entityTimers;
    private static boolean[] entityActive;
  private static int entityCount;
    private static int[] entitySpeedX;
    private static int[] entitySpeedY;
    private static int[] entityAnims;
    private static int[] entityFrames;
    private static int[] entityHealth;
    /**
     * Raw tile data for the loaded map; layerTableStart is the position of its per-layer offset table.
     */
    private static byte[] mapTileData;
    private static Object[] entityDefs;
    private static int spawnX;
    private static int spawnY;
    private static int spawnType;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int spawnLimit;
    private static byte lives;
    private static byte difficulty;
    private static byte stage;
    private static int score;
    private static int highScore;
    private static int bonus;
    private static int timeLeft;
    private static int levelTimer;
    private static int comboCount;
    private static int comboTimer;
    private static int hudValueCount;
    private static int itemTotal;
  private static int energy;
    private static int maxEnergy;
    private static int powerTimer;
    private static int shieldTimer;
    private static boolean paused;
    private static int pauseSelection;
    private static boolean menuOpen;
    private static int menuSelection;
    private static int menuScroll;
    private static Image menuImage;
    private static int menuItemCount;
    private static int menuX;
    private static int menuY;
    private static boolean menuChanged;
    private static boolean menuBack;
    private static int menuTimer;
    private static byte menuType;
    private static byte previousMenu;
    private static byte menuReturn;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textLines;
    private static boolean textScrolling;
    private static int textOffset;
    private static int textSpeed;
    private static final int[] digitFrames;
    private static int[] hudValueIds;
    private static int[] hudValues;
    private static int[] textColors;
    private static int[] hudValueOffsets;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudLives;
    private static int hudScore;
    private static int hudTime;
    private static int hudEnergy;
    private static int hudItems;
    private static int hudBlink;
    private static int hudFlash;
    private static int hudColor;
    private static int hudIcon;
    private static int hudFrame;
    private static int hudTimer;
    private static int hudSpacing;
  private static Graphics paintGraphics;
    private static Image bufferImage;
  private static int currentLevel;
    private static Image backgroundImage;
    private static int backgroundX;
    private static int backgroundIndex;
    private static boolean redrawAll;
    private static boolean redrawHud;
    private static boolean redrawMap;
    private static boolean redrawMenu;
    private static boolean redrawText;
    private static boolean redrawBackground;
    private static final int[] fontFrames;
    private static final int[] fontColors;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectFrames;
    private static int effectCount;
    private static int effectTimer;
    private static int effectType;
    private static int shakeX;
    private static int shakeY;
    private static final int[] startupScript;
    private static final int[] preloadScripts;
    private static final int[] levelColors;
    private static int levelIndex;
    private static int levelCount;
    private static int[] levelStates;
  private static boolean levelFailed;
    private static boolean firstRun;
    private static int splashTimer;
    private static int splashIndex;
    private static Image splashImage;
    private static boolean showSplash;
    private static boolean showLogo;
    private static int logoTimer;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeedX;
    private static int[] particleSpeedY;
    private static int[] particleLife;
    private static int[] particleColors;
    private static int[] particleTypes;
    private static boolean particlesActive;
    private static int particleCount;
    private static int particleSeed;
    private static boolean doorOpen;
    private static boolean keyCollected;
    private static boolean exitReached;
    private static boolean bossActive;
    private static boolean bossDefeated;
    private static int bossHealth;
    /**
     * Holds frame ids that tickFlash cycles through with flashIndex as index, drawn above the player in
     * drawHud.
     */
    private static final int[] flashFrames;
    private static int coinFrame;
    /**
     * Tile type for each tile index; objectX and objectY hold the same tile's column and
     * row, read with & 0xff so they range 0 to 255.
     */
    public static byte[] objectTypes;
    private static boolean[] objectVisible;
    public static byte[] objectStates;
    private static byte[] objectTimers;
    private static byte[] objectFrames;
    public static byte[] objectX;
    public static byte[] objectY;
    private static int[] objectWidths;
    private static int[] objectHeights;
    private static int[] objectSpeedX;
    private static int[] objectSpeedY;
    private static int objectMinX;
    private static int objectMaxX;
    private static int objectMinY;
    private static int objectMaxY;
    public static Object[] objectData;
    private static Object[] objectAnims;
    private static int[] platformX;
    private static int[] platformY;
    private static int[] platformWidths;
    private static int[] platformSpeeds;
    private static int[] platformMin;
    private static int[] platformMax;
    private static int[] platformStates;
    private static int platformCount;
    private static boolean platformMoving;
    private static int heroX;
    private static int heroY;
    private static int heroSpeedX;
    private static int heroSpeedY;
    private static int heroState;
    private static int heroFrame;
    private static int heroAnim;
    private static int heroTimer;
    private static int heroDirection;
    private static int heroJumpTimer;
    private static int heroFallDistance;
    /**
     * Set to 1 when the object's tile has object value 5, to 2 when it has value 4, and to -1 by
     * handlers that clear it; useConveyor and startSwing leave it unchanged when neither flag is
     * present.
     */
    private static int facingDir;
    private static int heroInvincible;
    private static int heroLastState;
    private static final int[] doorLaunchDirections;
    private static int heroAction;
    private static boolean heroVisible;
    private static final int[] pipeLaunchDirections;
    private static int moveAngle;
    private static int moveStep;
    private static int moveDistance;
    private static int moveTarget;
    private static int maxSpeed;
    private static int maxFall;
    private static int movingFlag;
    /**
     * Used as a bit mask against moveFlags: when set, applyMovement moves slot 0 without any tile
     * or bound checks.
     */
    private static int noClipFlag;
    /**
     * Used as a bit mask against moveFlags: when set, a horizontal move cut short by a wall
     * reverses heroVx.
     */
    private static int bounceFlag;
    private static int moveX;
    private static int moveY;
    private static int moveCounter;
    /**
     * Zero means idle; otherwise updateSway cycles it through 2, 3, -1, -2, -3, 1 and back, and
     * swayArrow uses its sign.
     */
    private static int swayPhase;
    /**
     * Interleaved pairs read at frame << 1 and (frame << 1) + 1, scaled down by >> 16 in
     * spawnExitArrow and >> 13 in swayArrow.
     */
    private static int[] sinTable;
    /**
     * Flat list of (dx, dy) pairs; moveEnemy steps through one pair per call and wraps at the end.
     */
    private static final int[] patrolPath;
    private static int rollAngle;
    private static int rollSpeed;
    private static int rollTimer;
    private static boolean rolling;
    private static boolean braking;
    private static int brakeTimer;
    private static boolean vibrationEnabled;
    private static int vibrationTimer;
    private static int vibrationStrength;
    private static boolean gameOver;
    private static boolean gameWon;
    private static boolean gameStarted;
    private static int endTimer;
    private static int endState;
    private static boolean restartRequested;
    /**
     * Definition tables for allocEntity: index 0 kind, 1 sprite id (negative for none), 2 and 3
     * animation arguments, 4 starting action, 5 argument to findFreeEntity, 6 value for entityCollision,
     * and 7 to 10 optional parameters that read as -1 when the table is shorter.
     */
    private static final int[] entityDef0;
    private static final int[] entityDef1;
    private static final int[] entityDef20;
    private static final int[] entityDef21;
    private static final int[] entityDef2;
    private static final int[] entityDef23;
    private static final int[] entityDef3;
    private static final int[] entityDef4;
    private static final int[] entityDef5;
    private static final int[] entityDef9;
    private static final int[] entityDef12;
    private static final int[] entityDef13;
    private static final int[] entityDef14;
    private static final int[] entityDef24;
    private static final int[] entityDef25;
    private static final int[] entityDef26;
    private static final int[] entityDef27;
    private static final int[] entityDef10;
    private static final int[] entityDef15;
    private static final int[] entityDef11;
    private static final int[] entityDef22;
    private static final int[] entityDef6;
    private static final int[] entityDef16;
    private static final int[] entityDef18;
    private static final int[] entityDef7;
    private static final int[] entityDef19;
    private static final int[] entityDef17;
    public static final int[] blinkFrames;

    static {
        // Start offsets of 24 entries; an entry of size zero shares its offset with the next one,
        // e.g. entries 5 to 9 all start at 5435.
        packOffsets = new int[]{0, 283, 603, 2789, 3157, 5435, 5435, 5435, 5435, 5435, 6997, 6997, 6997, 6997, 6997, 6997, 6997,
                7650, 8073, 8984, 12106, 12239, 12239, 12239};
        packFiles = new String[]{"pak0.pak"};
        // Header entry of each sprite set; the entry after it holds its palette and frames.
        imageResourceIndex = new int[]{1, 3, 5, 7};
        // Sizes matching packOffsets entry by entry: each equals the next offset minus this one,
        // e.g. entry 2 is 2789 − 603 = 2186 and entry 9 is 6997 − 5435 = 1562.
        packSizes = new int[]{283, 320, 2186, 368, 2278, 0, 0, 0, 0, 1562, 0, 0, 0, 0, 0, 0, 653, 423, 911, 3122, 133, 0, 0,
                0};
        digitFrames = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        hudSpacing = 8;
        backgroundIndex = -1;
        fontFrames = new int[]{16, 17, 18};
        // Three entries, all 0xFFFFFF, which is white as a 24-bit RGB value.
        fontColors = new int[]{16777215, 16777215, 16777215};
        startupScript = new int[]{100, 101, 102, 103};
        preloadScripts = new int[]{104, 0, 1, 105, 106, 107};
        levelColors = new int[]{16761216, 16761216, 16761216, 8962787, 8962787, 8962787, 8962787, 12751201, 12751201, 12751201,
                12751201, 12175164, 12175164, 12175164, 12175164, 12175164};
        firstRun = true;
        bossHealth = 64;
        // Four values where 145 repeats, so read in a loop they run 144, 145, 146, 145 and back to
        // 144.
        flashFrames = new int[]{144, 145, 146, 145};
        facingDir = -1;
        doorLaunchDirections = new int[]{0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12};
        pipeLaunchDirections = new int[]{0, 3, 6, 9, 12, 13, 14, 15};
        maxSpeed = 2048;
        movingFlag = 1;
        noClipFlag = 2;
        bounceFlag = 4;
        swayPhase = 1;
        // pairs of 16.16 fixed-point direction components
        sinTable = new int[]{-65536, 0, -62328, -20251, -53019, -38521, -46340, -46340, -38521, -53019, -20251, -62328, 0,
                -65536, 20251, -62328, 38521, -53019, 46340, -46340, 53019, -38521, 62328, -20251, 65536, 0, 46340,
                46340, 0, 65536, -46340, 46340};
        patrolPath = new int[]{-4, 0, 0, 4, 4, 0, 4, 0, 0, -4, -4, 0};
        vibrationEnabled = true;
        // Each entityDef table holds eleven ints and begins with its own number, e.g. entityDef20
        // starts with 20 and entityDef0 with 0.
        entityDef0 = new int[]{0, 0, 282, 2, 27, 0, 1, -48, 48, -102, 0};
        entityDef1 = new int[]{1, 1, 36, 2, 26, 1, 1, -24, 24, -70, 0};
        entityDef20 = new int[]{20, 1, 232, 0, 21, 1, 0, -24, 24, -70, 0};
        entityDef21 = new int[]{21, 0, 229, 0, -1, 1, 1, -16, 16, -16, 16};
        entityDef2 = new int[]{2, -1, -1, -1, -1, 1, 1, -256, 256, -64, 0};
        entityDef23 = new int[]{23, -1, -1, -1, -1, 1, 1, -32, 32, -64, 0};
        entityDef3 = new int[]{3, 0, 49, 2, -1, 1, 1, -32, 32, -64, 0};
        entityDef4 = new int[]{4, 0, 163, 2, -1, 1, 1, -32, 32, -64, 0};
        entityDef5 = new int[]{5, 1, 103, 2, -1, 1, 1, -48, 48, -128, 0};
        entityDef9 = new int[]{9, 1, 144, 2, -1, 1, 1, -32, 32, -32, 0};
        entityDef12 = new int[]{12, 1, 205, 2, -1, 1, 1, -64, 64, -128, 0};
        entityDef13 = new int[]{13, 1, -1, 50, -1, 1, 0, -1, -1, -1, -1};
        entityDef14 = new int[]{14, 1, 221, 0, -1, 1, 1, -64, 64, 4, 132};
        entityDef24 = new int[]{24, 1, 266, 0, 26, 1, 1, -32, 32, -32, 0};
        entityDef25 = new int[]{25, 1, 176, 0, 26, 1, 1, -32, 32, -32, 0};
        entityDef26 = new int[]{26, 1, 111, 0, 26, 1, 1, -32, 32, -32, 32};
        entityDef27 = new int[]{27, 1, 264, 0, 26, 1, 1, -32, 32, -32, 32};
        entityDef10 = new int[]{10, 1, 46, 2, 23, 1, 1, -24, 24, -64, 0};
        entityDef15 = new int[]{15, -1, -1, -1, -1, 1, 1, -32, 32, -64, 0};
        entityDef11 = new int[]{11, 1, 203, 2, -1, 1, 1, -96, 32, -64, 0};
        entityDef22 = new int[]{22, 1, -1, 48, -1, 1, 0, -1, -1, -1, -1};
        entityDef6 = new int[]{6, 1, 237, 0, -1, 1, 1, -32, 32, -64, 0};
        entityDef16 = new int[]{16, 1, 207, 0, -1, 1, 1, -32, 32, -64, 0};
        entityDef18 = new int[]{18, 1, 65, 2, 24, 1, 0, -1, -1, -1, -1};
        entityDef7 = new int[]{7, -1, -1, -1, -1, 1, 1, -128, 16, -64, 0};
        entityDef19 = new int[]{19, 1, 70, 0, 19, 1, 0, -1, -1, -1, -1};
        entityDef17 = new int[]{17, -1, -1, -1, -1, 1, 1, -32, 32, -64, 0};
        blinkFrames = new int[]{1, 3, 5, 7};
    }

    /**
     * Order matters: the font comes first because fontHeight is taken from its baseline, resources and
     * the random generator exist before the thread starts, and lastTime is stamped just before the
     * loop so the first one-second window starts here.
     */
    public GameCanvas(Mapp mapp) {
        midlet = mapp;
        // Arguments 0, 0, 8 request the system face, plain style and small size.
        font = Font.getFont(0, 0, 8);
        fontHeight = (byte) font.getBaselinePosition();
        // Sets Nokia device light 0 to level 100.
        DeviceControl.setLights(0, 100);
        openRecordStore();
        // Seeded from the clock, so each run gets a different random sequence.
        random = new Random(System.currentTimeMillis());
        initImageData();
        initSoundSystem();
        resetCursor();
        lastTime = System.currentTimeMillis();
        // 64 characters of initial capacity; a StringBuffer grows on demand beyond that.
        textBuffer = new StringBuffer(64);
        collectGarbage();
        gameThread = new Thread(this);
        if (gameThread != null) {
            // Set before start() so that run() sees true on its first check.
            running = true;
            gameThread.start();
        }
    }

    /**
     * Called by the system on its own thread; the work is only queued here so handleVisibility runs on
     * the game thread at the start of a loop pass.
     */
    public final void hideNotify() {
        eventQueue.addElement(new Integer(1));
    }

    /**
     * Runs on the game thread from run(); hiding passes 0 to handleVisibility.
     */
    private static void onHide() {
        handleVisibility((byte) 0);
    }

    /**
     * Queues event 2, which onShow handles at the start of the next loop pass.
     */
    public final synchronized void showNotify() {
        eventQueue.addElement(new Integer(2));
    }

    /**
     * Runs on the game thread from run(); showing passes 1 to handleVisibility.
     */
    private static void onShow() {
        handleVisibility((byte) 1);
    }

    /**
     * Each pass: drain queued events, update (here or in paint), repaint and wait for it, then
     * pace the loop.
     */
    public final void run() {
        while (running) {
            // Oldest event first; the size is rechecked after each removal, so every hide/show
            // queued before this pass is handled before the frame.
            while (eventQueue.size() > 0) {
                int i = ((Integer) eventQueue.elementAt(0)).intValue();
                eventQueue.removeElementAt(0);
                if (i == 1) {
                    onHide();
                    // A hide event skips the show check; codes other than 1 and 2 are dropped.
                    continue;
                }
                if (i == 2) {
                    onShow();
                }
            }
            // With paint-driven updates off, the update runs here, so it happens even when no
            // paint follows.
            if (!drawEnabled) {
                updateFrame();
            }
            repaint();
            // serviceRepaints waits until the pending paint has finished, so the timing below
            // includes drawing.
            serviceRepaints();
            // Starts a new one-second window once more than 1000 ms have passed; otherwise counts
            // this pass in loopCount.
            if (System.currentTimeMillis() - lastTime > 1000L) {
                lastTime = System.currentTimeMillis();
                loopCount = 0;
            } else {
                loopCount++;
            }
            // Covers events, update and paint of this pass but not the previous sleep, because
            // oldTimeStamp is taken after it.
            deltaTime = System.currentTimeMillis() - oldTimeStamp;
            // Caps a slow pass, and the first pass whose oldTimeStamp is still zero, so users of
            // deltaTime never see more than three times the 125 ms minimum.
            if (deltaTime > 375L) {
                deltaTime = 375L;
            }
            // A fast pass is padded to 125 ms: work of 40 ms sleeps 85 ms and reports 125, which
            // limits the loop to about eight passes per second.
            if (deltaTime < 125L) {
                try {
                    Thread.sleep(125L - deltaTime);
                } catch (InterruptedException e) {
                }
                // Reported as 125 even if an interrupt cut the sleep short.
                deltaTime = 125L;
            }
            // Taken after the sleep, so the next measurement starts from here.
            oldTimeStamp = System.currentTimeMillis();
        }
        // Reached only after running turns false; the Mapp is asked to exit.
        midlet.exitApp();
    }

    /**
     * Key snapshot first so updateScreen sees this frame's presses, then game logic, then sound.
     */
    private static final void updateFrame() {
        shiftKeyState();
        updateScreen();
        updateSound();
    }

    public final void paint(Graphics g) {
        // Guards against a nested paint while one is already drawing through screenGraphics.
        if (screenGraphics != null) {
            return;
        }
        // Update and draw run back to back here, so the frame drawn is the one just computed.
        if (drawEnabled) {
            updateFrame();
        }
        screenGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        // Everything is drawn inside a fixed 128×128 area whatever the real canvas size.
        screenGraphics.setClip(0, 0, 128, 128);
        updateFont();
        paintScreen(screenGraphics);
        // Cleared so the Graphics is not held between paints and the guard above lets the next
        // paint through.
        screenGraphics = null;
        directGraphics = null;
    }

    /**
     * Closes the record store and releases all sounds; it does not stop the game thread, which
     * ends only when running is cleared.
     */
    public static final void releaseResources() {
        closeRecordStore();
        releaseAllSounds();
    }

    // Maps a key code to the game's key bit mask.
    private final int keyToMask(int keyCode) {
        // -6 and -7 are the FullCanvas soft-key codes, checked before game actions so they never
        // map to a direction.
        if (keyCode == -6) {
            return 131072;
        }
        if (keyCode == -7) {
            return 262144;
        }
        // Game actions are tried first, so a phone that maps number keys to directions gives the
        // same bits; on phones that don't, the digit fallback maps 2, 4, 5, 6 and 8 to the same
        // masks (1, 4, 16, 8, 2).
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.DOWN:
                return 2;
            case Canvas.FIRE:
                return 16;
            default:
                // Remaining digits, * and # each get their own bit; unknown keys give 0, which
                // keyPressed and keyReleased ignore.
                switch (keyCode) {
                    case KEY_POUND: // '#'
                        return 65536;
                    case KEY_STAR: // '*'
                        return 32768;
                    case 48: // '0'
                        return 16384;
                    case 49: // '1'
                        return 32;
                    case 50: // '2'
                        return 1;
                    case 51: // '3'
                        return 128;
                    case 52: // '4'
                        return 4;
                    case 53: // '5'
                        return 16;
                    case 54: // '6'
                        return 8;
                    case 55: // '7'
                        return 2048;
                    case 56: // '8'
                        return 2;
                    case 57: // '9'
                        return 8192;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Example: pressing 5 gives mask 16; if 16 is not yet in heldKeys it goes into newPresses, and
     * into newDowns and heldKeys either way.
     */
    public void keyPressed(int keycode) {
        int keyMask;
        if ((keyMask = keyToMask(keycode)) == 0) {
            return;
        }
        // Only a key not already held counts as a new press, so repeated keyPressed calls for a
        // held key don't fire isKeyPressed again.
        if ((heldKeys & keyMask) == 0) {
            newPresses |= keyMask;
        }
        newDowns |= keyMask;
        heldKeys |= keyMask;
    }

    /**
     * Clears only heldKeys; newDowns keeps the bit until the next shiftKeyState drops it.
     */
    public void keyReleased(int keycode) {
        int keyMask;
        if ((keyMask = keyToMask(keycode)) == 0) {
            return;
        }
        heldKeys &= ~keyMask;
    }

    /**
     * Example: 5 is pressed and released between frames, leaving newDowns = 16, newPresses = 16,
     * heldKeys = 0; this frame sees keysDown = keysPressed = 16, then newDowns becomes 16 & 0 = 0, so
     * the next frame sees nothing. A key still held keeps its bit.
     */
    private static void shiftKeyState() {
        keysDown = newDowns;
        keysPressed = newPresses;
        newPresses = 0;
        newDowns &= heldKeys;
    }

    /**
     * The argument may combine masks; the result is true if any of them is down, e.g. isKeyDown(4
     * | 8) for left or right.
     */
    public static boolean isKeyDown(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Same test against this frame's new presses, true for one frame per press.
     */
    public static boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only mapped keys count, since keys that map to 0 never reach keysPressed.
     */
    public static boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    /** Draws a clipped region of the current sprite image, optionally transformed */
    private static final void drawSprite() {
        // Clips to the destination box, whose top-left is the position minus the anchor offset, so
        // only the wanted region of the larger image shows.
        screenGraphics.clipRect(drawParams[0] - drawParams[6], drawParams[1] - drawParams[7], drawParams[4], drawParams[5]);
        if (drawParams[8] == 0) {
            // The image's top-left is shifted back by the region offset so the region lands
            // exactly in the clip; anchor 20 is TOP|LEFT.
            screenGraphics.drawImage(spriteImage, drawParams[0] - drawParams[6] - drawParams[2], drawParams[1] - drawParams[7] - drawParams[3], Graphics.TOP | Graphics.LEFT);
        } else {
            // A non-zero [8] goes to DirectGraphics as the manipulation; [2] to [7] must already
            // describe the region in the transformed image, which is what transformRegion produces.
            directGraphics.drawImage(spriteImage, drawParams[0] - drawParams[6] - drawParams[2], drawParams[1] - drawParams[7] - drawParams[3], Graphics.TOP | Graphics.LEFT, drawParams[8]);
        }
        // Restores the saved clip rather than the full screen, so a narrower clip set elsewhere
        // survives.
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Each draw consumes spriteImage; the next draw needs the image set again.
        spriteImage = null;
    }

    /**
     * Picks the image of sheet selectedSheet for the next drawSprite.
     */
    private static final void selectSheetImage() {
        spriteImage = spriteSheets[selectedSheet].image;
    }

    /**
     * Rewrites the region and anchor in drawParams so they describe the same part of the
     * sprite once the image is transformed; spriteImage must be set, since its size is read.
     */
    private static final void transformRegion(int transformIndex) {
        int transform = transforms[transformIndex];
        int width = spriteImage.getWidth();
        int height = spriteImage.getHeight();
        if ((transform & 0x1ff) == 90) { // quarter turn: swap the axes
            int swap = drawParams[2];
            // The new x offset is measured from the far edge of the old height: a 16-high image
            // with region y 4 and height 8 gives 16 − 4 − 8 = 4.
            drawParams[2] = height - drawParams[3] - drawParams[5];
            drawParams[3] = swap;
            // Width and height swap so the flip steps below use the rotated size.
            swap = height;
            height = width;
            width = swap;
            swap = drawParams[6];
            drawParams[6] = drawParams[5] - drawParams[7];
            drawParams[7] = swap;
            swap = drawParams[4];
            drawParams[4] = drawParams[5];
            drawParams[5] = swap;
        }
        // Vertical flip mirrors the y offset and anchor within the height, rotated if a turn was
        // applied.
        if ((transform & DirectGraphics.FLIP_VERTICAL) != 0) {
            drawParams[3] = height - (drawParams[3] + drawParams[5]);
            drawParams[7] = drawParams[5] - drawParams[7];
        }
        // Example: a 32-wide image with region x 8, width 8 and anchor x 2 gives x = 32 − (8 + 8)
        // = 16 and anchor 8 − 2 = 6.
        if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            drawParams[2] = width - (drawParams[2] + drawParams[4]);
            drawParams[6] = drawParams[4] - drawParams[6];
        }
    }

    /**
     * Returns the index in transforms matching the given transform, first folding angles above
     * 90 into flips: a 180 turn equals flipping both ways, so both flip bits are toggled and 180
     * is taken off.
     */
    private static final int findTransformIndex(int transform) {
        int angle = transform & 0x1ff;
        if (angle > 90) {
            transform ^= DirectGraphics.FLIP_VERTICAL;
            transform ^= DirectGraphics.FLIP_HORIZONTAL;
            // Example: 270 becomes 24576 | 90 = 24666, index 3; 180 becomes 24576 | 0 = 24576,
            // index 2.
            transform = (transform & 0x6000) | (angle - 180);
        }
        for (int k = 0; k < transforms.length; k++) {
            if (transform == transforms[k]) {
                return k;
            }
        }

        // No match, e.g. an angle between 90 and 180 that leaves a negative remainder, falls back
        // to index 0, the untransformed entry.
        return 0;
    }
    private static int camX;
    private static int camY;
    private static int keysHeld;
    public static boolean musicOn;
    private static boolean vibrationSupported;
    private static int layerTableStart;
    private static int clipMinX;
    private static int clipMaxX;
    private static int clipMaxY;
    private static int combo;
    private static int clipMarginY;
    public static byte[] bitmapData;
    private static int cellCounter;
    private static int activeCount;
    /**
     * Packed entry index of each sprite's header; the entry after it holds that sprite's palette
     * and frame commands.
     */
    public static final int[] imageResourceIndex;
    /*
     * Runs a full-screen Nokia canvas game and gathers the static helpers it depends on. It loads
     * sprite headers, palettes and frame command lists out of one packed resource, and replays those
     * commands with flips and rotations. It lays out and draws text from a byte buffer in which byte
     * 13 ends a line. It also runs one sound at a time with an optional timeout and keeps a 35-byte
     * save record in a record store. The helpers share static state: currentText is the text buffer every
     * text helper reads, selectedSheet picks the SpriteSheet that drawFrame uses, and drawParams is scratch
     * space that runCommand fills before selectSheetImage and drawSprite. Call initImageData, loadText and
     * initSoundSystem before the helpers that index their arrays, and set screenGraphics before any drawing.
     */
    /**
     * For example, with frameW 16 and an image 64 pixels wide there are 4 columns, so index 6
     * gives srcX 32 and srcY 16. clipRect intersects with the current clip, so the frame never
     * spills past the region that was already set.
     */
    private static void drawImageTile(Image image, int x, int y, int index, int frameW, int frameH) {
        int cx0 = screenGraphics.getClipX(); //save clip to avoid overdrawing other things
        int cy0 = screenGraphics.getClipY();
        int cw = screenGraphics.getClipWidth();
        int ch = screenGraphics.getClipHeight();

        int cols = image.getWidth() / frameW; //compute sub image position inside the image grid
        int srcX = (index % cols) * frameW;
        int srcY = (index / cols) * frameH;
        screenGraphics.clipRect(x, y, frameW, frameH); //clip region for the single-frame draw
        screenGraphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT); //draw full image translated so the desired sub-rect aligns to (x,y)
        screenGraphics.setClip(cx0, cy0, cw, ch); //restore previous clip
    }
    /**
     * Must run before loadSprite, selectSprite and the other sprite helpers, because they all
     * index spriteSheets.
     */
    private void initImageData() {
        spriteSheets = new SpriteSheet[assetNames.length];
        for (int i = 0; i < assetNames.length; ++i) {
            spriteSheets[i] = new SpriteSheet();
        }
    }
    /**
     * Loads the PNG, then reads the header entry: three counts and a flag word, then arrays in a
     * fixed order that each flag bit switches on. The reads must follow the file layout exactly.
     * If any step throws, loaded stays false, although the image may already be set.
     */
    public static final void loadSprite(byte index) {
        SpriteSheet sheet;
        if ((sheet = spriteSheets[index]).loaded) {
            return;
        }

        sheet.image = loadImage(index);
        if (sheet.loaded) {
            return;
        }

        try {
            InputStream input = openResource(imageResourceIndex[index]);
            DataInputStream data;
            short primaryCount = (data = new DataInputStream(input)).readShort();
            short secondaryCount = data.readShort();
            short extraCount = data.readShort();
            sheet.flags = data.readShort();
            short extendedCount = 0;
            // Bit 15 of the short flags; sign extension leaves that bit in place, so the test
            // still works when flags is negative. The extended count is doubled, so a stored 3
            // means 6 shorts.
            if ((sheet.flags & 32768) > 0) {
                extendedCount = (short) (data.readShort() << 1);
            }

            if ((sheet.flags & 1) > 0) {
                sheet.offsetX = readShortArray(primaryCount, data);
            }

            if ((sheet.flags & 2) > 0) {
                sheet.offsetY = readShortArray(primaryCount, data);
            }

            if ((sheet.flags & 4) > 0) {
                sheet.sizeW = readShortArray(primaryCount, data);
            }

            if ((sheet.flags & 8) > 0) {
                sheet.sizeH = readShortArray(primaryCount, data);
            }

            // The arrays from here on are not kept; reading them only moves the stream forward
            // past data this class does not use.
            if ((sheet.flags & 16) > 0) {
                readShortArray(primaryCount, data);
            }

            if ((sheet.flags & 32) > 0) {
                readShortArray(primaryCount, data);
            }

            if ((sheet.flags & 0x8000) > 0) {
                readShortArray(primaryCount, data);
            }

            if ((sheet.flags & 64) > 0) {
                readShortArray(secondaryCount, data);
            }

            if ((sheet.flags & 128) > 0) {
                readShortArray(secondaryCount, data);
            }

            if ((sheet.flags & 256) > 0) {
                readShortArray(secondaryCount, data);
            }

            if ((sheet.flags & 512) > 0) {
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
            sheet.loaded = true;
        } catch (Exception e) {
        }

    }

    /**
     * Resets selectedSheet when it points at this sprite, so drawing cannot use the cleared arrays,
     * and also drops the palette and frame data.
     */
    public static final void unloadSprite(int index) {
        SpriteSheet sheet;
        if (!(sheet = spriteSheets[index]).loaded) {
            return;
        }

        sheet.image = null;
        if (selectedSheet == index) {
            selectedSheet = -1;
        }

        sheet.offsetX = null;
        sheet.offsetY = null;
        sheet.sizeW = null;
        sheet.sizeH = null;
        clearSpriteData(index);
        sheet.loaded = false;
    }

    /**
     * Selecting a sprite that is not loaded clears the selection, so drawFrame may only run after
     * a loaded sprite has been selected.
     */
    public static final void selectSprite(byte index) {
        SpriteSheet sheet;
        if (!(sheet = spriteSheets[index]).loaded) {
            selectedSheet = -1;
        } else {
            selectedSheet = index;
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
        SpriteSheet sheet;
        if ((sheet = spriteSheets[index]).frameData != null) {
            return false;
        }

        try {
            DataInputStream data = new DataInputStream(openResource(imageResourceIndex[index] + 1));
            sheet.colorCount = data.readShort();
            sheet.colors = new int[sheet.colorCount];

            int i;
            for (i = 0; i < sheet.colorCount; ++i) {
                int red = data.readByte() << 16 & 16777215;
                int green = data.readByte() << 8 & 0xFFFF;
                int blue = data.readByte() & 255;
                sheet.colors[i] = red + green + blue | -16777216;
            }

            sheet.frameCount = data.readShort();
            // Holds frameCount+1 offsets that start at 0; frame f's commands run from frameEnds[f]
            // up to but not including frameEnds[f+1], so the last entry is the total number of
            // command words.
            sheet.frameEnds = new short[sheet.frameCount + 1];
            sheet.frameEnds[0] = 0;

            for (i = 1; i <= sheet.frameCount; ++i) {
                sheet.frameEnds[i] = data.readShort();
            }

            short commandCount = sheet.frameEnds[sheet.frameCount];
            sheet.frameData = new short[commandCount];

            for (i = 0; i < commandCount; ++i) {
                sheet.frameData[i] = data.readShort();
            }

            sheet.loaded = true;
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
        SpriteSheet sheet;
        (sheet = spriteSheets[index]).colorCount = 0;
        sheet.colors = null;
        sheet.frameCount = 0;
        sheet.frameEnds = null;
        sheet.frameData = null;
    }

    /**
     * Frame numbers at or past frameCount are ignored. With frameEnds {0, 3, 9}, frame 1 scans
     * from word 3 while the position is below 8; the last word cannot start a 3-word command
     * anyway.
     */
    public static final void drawFrame(int x, int y, int frame, int transform) {
        SpriteSheet sheet = spriteSheets[selectedSheet];
        if (frame >= sheet.frameCount) {
            return;
        }

        runCommands(x, y, transform, sheet.frameData, sheet.frameEnds[frame], sheet.frameEnds[frame + 1] - 1);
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
        SpriteSheet sheet = spriteSheets[selectedSheet];
        int cellIndex;
        if ((cellIndex = commands[pos] & 8191) >= 4096) {
            return 2;
        }

        // top three bits of the first word hold the extra rotation
        int rotation = (commands[pos++] & 0xFFFF) >> 13;
        // The shift on the short keeps its sign, so the high byte is a signed x offset; the low
        // byte is made signed by hand. For example, word 0x05FE gives x 5 and y 254-256 = -2.
        drawParams[0] = commands[pos] >> 8;
        drawParams[1] = commands[pos] & 255;
        if (drawParams[1] > 127) {
            drawParams[1] -= 256;
        }

        drawParams[2] = sheet.offsetX[cellIndex];
        drawParams[3] = sheet.offsetY[cellIndex];
        drawParams[4] = sheet.sizeW[cellIndex];
        drawParams[5] = sheet.sizeH[cellIndex];
        drawParams[6] = 0;
        drawParams[7] = 0;
        drawParams[8] = transform;
        selectSheetImage();
        // When there is a transform or a rotation, the offset is flipped by the base direction,
        // and then base and rotation are merged into one index whose angleTable value replaces the
        // raw transform.
        if (transform != 0 || rotation != 0) {
            int baseIndex = findTransformIndex(transform);
            applyFlip(transforms[baseIndex]);
            int combined = combineTransform(baseIndex, rotation);
            transformRegion(combined);
            drawParams[8] = angleTable[combined];
        }

        // The position is added after the flip, so the flip turns the offset around the anchor
        // point rather than around the screen origin.
        drawParams[0] += x;
        drawParams[1] += y;
        drawSprite();
        return 2;
    }

    /**
     * An angle of 90 turns the offset a quarter turn, so (3, 5) becomes (-5, 3); the 0x4000 and
     * 0x2000 bits then negate y and x.
     */
    private static final void applyFlip(int transform) {
        if ((transform & 511) == 90) {
            int swap = drawParams[1];
            drawParams[1] = drawParams[0];
            drawParams[0] = -swap;
        }

        if ((transform & DirectGraphics.FLIP_VERTICAL) > 0) {
            drawParams[1] = -drawParams[1];
        }

        if ((transform & DirectGraphics.FLIP_HORIZONTAL) > 0) {
            drawParams[0] = -drawParams[0];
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

        int first = transforms[base];
        int second = transforms[extra];
        int angle;
        if ((angle = (first & 511) + (second & 511)) > 90) {
            angle -= 180;
            first ^= DirectGraphics.FLIP_VERTICAL;
            first ^= DirectGraphics.FLIP_HORIZONTAL;
        }

        first &= 0x6000;
        int combined = first | angle;
        if ((second & DirectGraphics.FLIP_VERTICAL) > 0) {
            combined ^= DirectGraphics.FLIP_VERTICAL;
        }

        if ((second & DirectGraphics.FLIP_HORIZONTAL) > 0) {
            combined ^= DirectGraphics.FLIP_HORIZONTAL;
        }

        return findTransformIndex(combined);
    }

    /**
     * Font.getFont(0, 0, 8) asks for the small plain system font. drawText calls this every time,
     * so the font and colour are applied again before each string.
     */
    public static final void updateFont() {
        font = Font.getFont(0, 0, 8);
        fontHeight = (byte) font.getHeight();
        screenGraphics.setColor(textColorTable[textColorIndex]);
        screenGraphics.setFont(font);
    }

    public static final void setTextColor(byte colorIndex) {
        textColorIndex = colorIndex;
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
     * Copies currentText from start up to the next 13 and adds a fresh terminator; currentText must hold a
     * 13 at or after start.
     */
    public static final byte[] readLine(int start) {
        int end;
        for (end = start; currentText[end] != 13; ++end) {
        }

        byte[] line;
        System.arraycopy(currentText, start, line = new byte[end - start + 1], 0, line.length - 1);
        line[line.length - 1] = 13;
        return line;
    }

    public static final byte[] readLineByIndex(int index) {
        return readLine(lineStarts[index]);
    }

    /**
     * Turns each byte into a character through & 255 and stops at 13, at -3, or after end; an end
     * of -1 means no limit.
     */
    public static final void drawText(int x, int y, int width, int start, int end) {
        updateFont();
        textBuffer.setLength(0);

        for (int i = start; currentText[i] != 13 && currentText[i] != -3 && (i <= end || end == -1); ++i) {
            int ch = currentText[i] & 255;
            textBuffer.append((char) ch);
        }

        screenGraphics.drawString(textBuffer.toString(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawTextLine(int x, int y, int start, int end) {
        drawText(x, y, -1, start, end);
    }

    /**
     * Draws line number index until its terminator.
     */
    public static final void drawLineOf(int x, int y, int index) {
        drawTextLine(x, y, lineStarts[index], -1);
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
        return wrapText(0, 0, width, 1000, start, end, skipLines, false) + fontHeight;
    }

    /**
     * Restores currentText to loadedText, not to whatever it held before, and the text must contain a
     * 13.
     */
    public static final int measureBytes(byte[] text) {
        currentText = text;
        int width = lineWidth(0);
        currentText = loadedText;
        return width;
    }

    public static final void drawBytes(byte[] text, int x, int y) {
        currentText = text;
        drawTextLine(x, y, 0, text.length - 1);
        currentText = loadedText;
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
     * byte. Lines are skipped without drawing until skipLines runs out. With width 50, wordGap 5 and
     * 20-pixel words, the first two words fit, which leaves lineX at 50; the third starts a new
     * line, where lineX becomes 25.
     */
    public static final int wrapText(int x, int y, int width, int height, int start, int end, int skipLines, boolean draw) {
        int lineY = y;
        int lineX = 0;
        int pos = start;
        int wordStart = start;
        if (end >= currentText.length) {
            end = currentText.length - 1;
        }

        while (true) {
            boolean fits;
            int wordWidth;
            int drawX;
            if (currentText[pos] == 32 || pos >= end || currentText[pos] == 13 || currentText[pos] == -3) {
                wordWidth = textWidth(wordStart, pos);
                // A word that does not fit moves to a new line only if the current line already
                // holds something, so a single word wider than the line is still placed.
                if (!(fits = lineX + wordWidth <= width) && lineX != 0) {
                    if (--skipLines < 0) {
                        lineY += fontHeight;
                    }

                    drawX = x;
                    lineX = wordWidth + wordGap;
                } else {
                    drawX = lineX + x;
                    // A lone -3 with no word in front of it does not move the line position
                    // forward.
                    if (wordStart != pos || currentText[pos] != -3) {
                        lineX += wordWidth + wordGap;
                    }
                }

                // Stops as soon as the next line would reach past the bottom of the box and
                // returns height+1 to signal overflow.
                if (y + height <= lineY + fontHeight) {
                    return height + 1;
                }

                if (skipLines <= 0 && draw) {
                    if (!fits) {
                        drawText(drawX, lineY, width, wordStart, pos);
                    } else {
                        drawTextLine(drawX, lineY, wordStart, pos);
                    }
                }

                if (currentText[pos] == 13) {
                    // Each 13 in a row moves down one line, so blank lines keep their height.
                    while (pos <= end && currentText[pos] == 13) {
                        if (--skipLines < 0) {
                            lineY += fontHeight;
                        }

                        ++pos;
                    }

                    lineX = 0;
                    wordStart = pos;
                } else {
                    if (currentText[pos] == -3) {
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
        loadedText = readResource("/" + localeCodes[localeIndex] + "_" + name + ".tx");

        int lineCount = 0;
        for (int i = 0; i < loadedText.length; ++i) {
            if (loadedText[i] == 13) {
                ++lineCount;
            }
        }

        // start offset of every line in the text
        lineStarts = new int[lineCount + 1];
        lineStarts[0] = 0;
        int line = 1;

        for (int i = 0; i < loadedText.length; ++i) {
            if (loadedText[i] == 13) {
                lineStarts[line++] = i + 1;
            }
        }

        currentText = loadedText;
    }

    /**
     * The end is inclusive, so the measured width includes the byte at end.
     */
    public static final int textWidth(int start, int end) {
        return font.stringWidth(new String(currentText, start, end - start + 1));
    }

    public static final int lineWidth(int start) {
        int end;
        for (end = start; currentText[end] != 13; ++end) {
        }

        return font.stringWidth(new String(currentText, start, end - start + 1));
    }

    public static int lineWidthByIndex(int index) {
        return lineWidth(lineStarts[index]);
    }

    private static final void initSounds() {
        sounds = new Sound[soundFiles.length];
    }

    /**
     * Rejects negative indexes and missing resources, builds the Sound with its type from
     * soundTypes and sets the gain to 255.
     */
    public static final boolean loadSound(int index) {
        if (index < 0) {
            return false;
        } else {
            byte[] data;
            if ((data = readResource(soundFiles[index])) == null) {
                return false;
            } else {
                sounds[index] = new Sound(data, soundTypes[index]);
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
     * Stops the sound first when it is the current one, so currentSound never refers to a released
     * sound.
     */
    private static final void releaseSound(int index) {
        if (currentSound == index) {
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
        sounds[index].play(soundLooping[index] ? 0 : 1);
        return true;
    }

    /**
     * Relies on currentSound being at least 0; only stopCurrentSound calls it, and that checks
     * first.
     */
    private static final void stopSound() {
        sounds[currentSound].stop();
    }

    /**
     * Sizes every per-sound array to match soundFiles, so it must run before any other sound
     * call.
     */
    private static final void initSoundSystem() {
        soundLooping = new boolean[soundFiles.length];
        soundInterrupts = new boolean[soundFiles.length];
        soundTimed = new byte[soundFiles.length];
        musicOn = true;
        currentSound = -1;
        initSounds();
    }

    /**
     * Meant to be called every tick. With a 500 ms delay and ticks at 0, 200, 400 and 600 ms, the
     * time left goes 300, 100, -100, so the sound stops on the 600 ms tick.
     */
    private static final void updateSound() {
        // sound disabled or nothing playing
        if (!musicOn || currentSound < 0) return; 

        // sounds played in a loop never time out
        if (soundLooping[currentSound]) return;

        if (soundTimed[currentSound] == 1) {
            soundTimeLeft -= System.currentTimeMillis() - soundLastTick;
            if (soundTimeLeft <= 0L) {
                stopCurrentSound();
                return;
            }

            soundLastTick = System.currentTimeMillis();
        }
    }

    /**
     * Nulls every sound array, so initSoundSystem must run again before sounds are used.
     */
    private static final void releaseAllSounds() {
        for (int i = 0; i < soundFiles.length; ++i) {
            releaseSound(i);
        }

        sounds = null;
        soundTimed = null;
        soundLooping = null;
        soundInterrupts = null;
    }

    public static final void startSound(int index) {
        // sound disabled, invalid or already playing
        if (!musicOn || index < 0 || currentSound == index) return;

        // While another sound plays, only a sound flagged in soundInterrupts may replace it; any
        // other request is dropped.
        if (currentSound != -1) {
            if (soundInterrupts[index]) stopCurrentSound(); 
            else return;
        }

        if (!playSound(index)) {
            return;
        }

        currentSound = index;
        soundTimed[index] = 1;
        soundTimeLeft = (long) soundTimeouts[index];
        soundLastTick = System.currentTimeMillis();
    }

    public static final void stopCurrentSound() {
        if (currentSound < 0) return;
        stopSound();
        soundTimed[currentSound] = 0;
        currentSound = -1;
        soundTimeLeft = -1L;
        soundLastTick = 0L;
    }

    public static final boolean isSoundPlaying() {
        if (currentSound == -1) {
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

            if (recordStore.getNumRecords() == 0) {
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
            InputStream input = Class.forName("GameCanvas").getResourceAsStream(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int value = input.read();

            while (value >= 0) {
                output.write(value);
                value = input.read();
            }
            input.close();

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
            InputStream input = Class.forName("GameCanvas").getResourceAsStream("/" + packFiles[0]);
            // The caller owns the returned stream and must close it.
            skipBytes(packOffsets[index], input);
            return input;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads exactly packSizes[index] bytes in a loop, and any failure returns null.
     */
    public static final byte[] loadResourceBytes(int index) {
        try {
            InputStream input = openResource(index);
            byte[] data = new byte[packSizes[index]];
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
        return Image.createImage(data, 0, packSizes[index]);
    }

    /**
     * One sprite: its image, the header arrays indexed by piece number, its palette and its frame
     * command lists. loadSprite and loadSpriteData both set loaded.
     */
    public static class SpriteSheet {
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

        public SpriteSheet() {}
    }
    private static int keys;
    public static boolean started = false;
    private static int tick = 0;
    private static int counter = 0;
  private static int screenWidth;
    private static int offset = 0;
    private static int time;
    public static boolean levelStarted;
    private static boolean shouldExit;
    private static boolean preventRepaint;
    private static Object[] resources;
    private static int resourceCount;
    private static Object[] resourceCache;
    public static byte[] tileSheets;
    public static byte[] tileFlags;
    /**
     * Entry 0 always holds -1 and tileFlags[0] holds 1, set by loadTileset for the tile that has no
     * stored record.
     */
    public static short[] tileFrames;
    public static byte[] objectParams;
    public static byte[] objectFlags;
    public static byte[] objectLinks;
    /**
     * Indexed by the sprite number kept in actorSprite; refreshSprite writes the current action
     * value here.
     */
    public static int[] spriteFrames;
    public static int[] spriteX;
    public static int[] spriteY;
    /**
     * Bit 2 mirrors the sprite (setMirrored, isMirrored), bit 8 lets it be drawn (setDrawable).
     */
    public static byte[] spriteFlags;
    public static Object[] spriteBounds;
    /**
     * Filled lazily: slot i holds resource 9 + i once readImage runs, and is null after
     * discardImage.
     */
    private static Image[] images;
    private static short[] imageWidths;
    private static short[] imageHeights;
    /**
     * Set by loadTileset to tileSize times 16.
     */
    public static int tileSpan;
    private static int scaleNumerator;
    /**
     * Screen scale factor: toScreen multiplies by it and divides by 64, so a value of 64 maps
     * world units one to one onto pixels.
     */
    public static int tileSize;
    public static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    public static int screenOffsetX;
    public static int screenOffsetY;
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
    private static int menuStyle;
    private static int menuTextMode;
    private static byte menuSelectedColor;
    private static byte menuColor;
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
    /*
     * Holds the game's shared static state and the helpers that work on it: reading level, tile and
     * object tables from a DataInputStream, loading and freeing images by bitmask, and converting
     * between world units (64 per tile) and screen pixels scaled by tileSize. A small actor
     * system steps per-slot animations through actionTable and writes each frame's value into
     * spriteFrames. A scrolling menu and a dialog box keep their layout in static fields. The menu
     * must be set up with initMenu, filled with addMenuItem or addMenuText, and measured by layoutMenu
     * before drawMenu and handleMenuKeys run each frame. A dialog goes through openDialog, then
     * layoutDialog, then handleDialogKeys each frame.
     */
    /**
     * Reads one byte into tileSize, an int into scaleNumerator, an image count byte, a tile
     * count byte and then one record per tile; the stream must be positioned at this block.
     */
    private static void loadTileset(DataInputStream dis) throws IOException {
        tileSize = dis.read();
        scaleNumerator = dis.readInt();
        tileSpan = tileSize << 4;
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
    public static void readImage(int slot) {
        if (images[slot] == null) {
            images[slot] = loadResourceImage(9 + slot);
            imageWidths[slot] = (short) images[slot].getWidth();
            imageHeights[slot] = (short) images[slot].getHeight();
        }
    }

    public static void discardImage(int slot) {
        images[slot] = null;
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
    private static void loadObjects(DataInputStream dis) throws IOException {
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
            // A length of 0 leaves objectData[i] null, so getObjectData returns null for that
            // object.
            if ((length = dis.read()) > 0) {
                byte[] data;
                readFully(data = new byte[length], dis);
                objectData[i] = data;
            }
        }
    }

    public static byte[] getObjectData(int index) {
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

    public static void setMirrored(int index, boolean value) {
        if (value) {
            spriteFlags[index] |= 2;
            return;
        }
        spriteFlags[index] &= ~2;
    }

    public static boolean isMirrored(int index) {
        if ((spriteFlags[index] & 2) > 0) {
            return true;
        }
        return false;
    }

    public static void setDrawable(int index, boolean value) {
        if (value) {
            spriteFlags[index] |= 8;
            return;
        }
        spriteFlags[index] &= ~8;
    }

    public static int getTileFlags(int tile) {
        return tileFlags[tile];
    }

    /**
     * Resolves the tile at the position through getTileAt and returns that tile's flag byte.
     */
    public static int getTileFlagsAt(int x, int y, int layer) {
        return getTileFlags(getTileAt(layer, x, y));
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
     * With tileSize 32, 128 world units become 64 pixels.
     */
    public static int toScreen(int value) {
        return value * tileSize >> 6;
    }

    /**
     * The inverse of toScreen; a tileSize of 0 makes the division throw
     * ArithmeticException.
     */
    public static int toWorld(int value) {
        return (value << 6) / tileSize;
    }

    public static int toScaled(int value) {
        return value * tileSize;
    }

    /**
     * bounds holds the x and y offsets followed by the width and height, relative to the sprite's
     * screen position; the sprite counts as visible if any part of that box overlaps the view.
     */
    public static boolean isSpriteVisible(int index) {
        int x = toScreen(spriteX[index]) + screenOffsetX;
        int y = toScreen(spriteY[index]) + screenOffsetY;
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
        int screenX = toScreen(x) + screenOffsetX;
        int screenY = toScreen(y) + screenOffsetY;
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
    private static void skipPaths(DataInputStream dis) throws IOException {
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
    public static final void initActors(int numActors) {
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
     * Frees every slot without reallocating the arrays, so initActors is not needed again.
     */
    public static final void clearActors() {
        for (int i = actorSprite.length - 1; i >= 0; i--) {
            actorSprite[i] = -1;
        }
    }

    // Takes a free actor slot for the sprite; returns -1 if none is left.
    public static final int allocActor(int sprite) {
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
    public static final void freeActor(int index) {
        actorSprite[index] = -1;
    }

    /**
     * Starts the action at frame 0 with a full countdown, and calls refreshSprite so the first
     * frame value shows at once.
     */
    public static final void setActorAction(int index, int action, int delay, boolean loops) {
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
            // sets its delay to 0, which makes isActionRunning return false from then on.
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
    public static final void setActorLoops(int index, boolean loops) {
        actorLoops[index] = loops;
    }

    /**
     * Sets the delay and restarts the countdown; a nonzero value makes a stopped action advance
     * again.
     */
    public static final void setActorDelay(int index, int delay) {
        actorDelay[index] = (byte) delay;
        actorCountdown[index] = (byte) delay;
    }

    /**
     * True only while an action is set and its delay is nonzero, that is, while it is still
     * advancing.
     */
    public static final boolean isActionRunning(int index) {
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
        if (isKeyPressed(2)) {
            menuSelection++;
            if (menuSelection >= menuCount) {
                menuSelection = 0;
                return;
            }
        } else if (isKeyPressed(1)) {
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = menuCount - 1;
                return;
            }
        } else if (isKeyPressed(393232)) {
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
            int savedColor = 0;
            y = startY;
            // The second pass draws the text again, shifted by one pixel.
            if (pass == 1) {
                savedColor = textColorTable[0];
                textColorTable[0] = 0;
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
                        int total = (markOffset = menuItemWidths[row] + wordGap) + (mark == 12 ? markOneWidth : markTwoWidth);
                        if (menuTextMode == 1) {
                            drawBytes((byte[]) menuTexts[item], x - (total >> 1), y);
                        } else {
                            drawLineOf(x - (total >> 1), y, item);
                        }
                        drawLineOf(x - (total >> 1) + markOffset, y, mark);
                    } else {
                        if (menuTextMode == 1) {
                            drawBytes((byte[]) menuTexts[item], x, y);
                        } else {
                            drawLineOf(x, y, item);
                        }
                        drawLineOf(x + wordGap + menuItemWidths[row], y, mark);
                    }
                } else {
                    int shift = 0;
                    if ((menuStyle & 1) > 0) {
                        shift = -(menuItemWidths[row] >> 1);
                    }
                    if (menuTextMode == 1) {
                        drawBytes((byte[]) menuTexts[item], x + shift, y);
                    } else {
                        drawLineOf(x + shift, y, item);
                    }
                    drawMenuValue(x, y, row);
                }
                y += rowHeight;
            }
            if (pass == 1) {
                textColorTable[0] = savedColor;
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
                    drawBytes((byte[]) menuValueTexts[menuItems[row]], valueX, y);
                    return;
                }
            } else if (menuValues[row] >= 0) {
                drawLineOf(right - menuValueWidths[row], y, menuValues[row]);
            }
        }
    }

    private static final void selectMenuItem() {
        if (menuTextMode == 1) {
            selectTextItem();
            return;
        }
        handleMenuAction();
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
     * Resets widths and counts and clears the texts; marks, values and value texts are overwritten by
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
                width = measureBytes((byte[]) menuTexts[menuItems[i]]);
            } else {
                width = lineWidthByIndex(menuItems[i]);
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
                    menuValueWidths[i] = measureBytes((byte[]) menuValueTexts[menuItems[i]]);
                }
            } else if (menuValues[i] >= 0) {
                menuValueWidths[i] = lineWidthByIndex(menuValues[i]);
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
        int textHeight = measureText(textWidth = dialogMaxWidth - margin - 8, lineStarts[dialogTextStart], lineStarts[dialogTextEnd], 0);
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
        if (!dialogOverflow && (dialogFlags & 2) == 0 && anyKeyPressed()) {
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
                if (isKeyPressed(131072)) {
                    dialogChoice = true;
                    return false;
                }
                if (isKeyPressed(262144)) {
                    dialogChoice = false;
                    return false;
                }
            } else {
                dialogChoice = !dialogChoice;
                dialogDirty = true;
            }
        } else if (isKeyDown(16) || isKeyPressed(393216)) {
            return false;
        }
        return true;
    }
  private static int cursorRow;
  private static int frames = 0;
  private static int fps = 0;
  private static int scaleX = 128;
  private static int scaleY = 128;
  private static long pauseTime;
  private static int[] levelProgress;
  private static int[] levelBest;
  private static int creditsTimer;
  private static int bossHp;
  private static int[] spriteSides;
  public static byte[] imageBytes;
  public static byte[] alphaBytes;
  public static byte[] frameX;
  public static byte[] paletteBytes;
  public static int[] indexTable;
  private static int animFrames2;
  private static int bonusTimer3;
  private static boolean levelsSolved;
  private static boolean keyLocked;
  /**
   * Output buffer for traceLine: index 0 receives the new x and index 1 the new y, which
   * advancePlayer copies back into slot 0.
   */
  public static int[] moveResult;
  private static int panelMode;
  private static int savedScriptPos;
  private static int savedMapHeight;
  private static int bonusIndex;
  private static int bonusIndex2;
  private static int bonusTimer;
  private static int bonusValue;
  private static int cardX;
  private static int screenLines;
  private static int screenHeight;
  private static int halfW;
  private static int halfH;
  private static int boardWidth;
  private static int boardHeight;
  private static int halfViewW;
  private static int halfViewH;
  private static int boardOffsetX;
  private static int boardOffsetY;
  private static int bonusRound;
  /**
   * Holds the current screen; the code compares it with 5, 7, 9, 10, 11 and 21 to choose input
   * handling, music track and drawing.
   */
  private static int currentScreen;
  private static Image tileImage;
  private static int tileImageSize;
  private static boolean firePressed;
  private static int mainMenuRow;
  private static int[] scriptEntries;
  private static boolean framePatchPending;
  /**
   * Receives currentScreen when the options menu opens, so menu item 16 can restore the previous
   * screen.
   */
  private static int returnScreen;
  private static int backgroundColor;
  private static Image overlayImage;
  private static boolean dialogOpen;
  private static int followTarget;
  // ── Camera follow ────────────────────────────────────────────────
  private static int[] followEntity;
  private static int[] followX;
  private static int[] followY;
  /**
   * Only index 0 is written here: half the x gap between slot 0 and the entity passed to
   * steerSpring.
   */
  private static int[] followOffsetX;
  private static int[] followOffsetY;
  private static int[] followAnchor;
  private static int[] followAnchorOffset;
  private static boolean canGrab;
  private static int flashDelay;
  private static int flashIndex;
  private static boolean hudVisible;
  private static boolean leftArrowVisible;
  private static boolean rightArrowVisible;
  private static boolean topArrowVisible;
  private static boolean bottomArrowVisible;
  private static int markerOffsetY;
  /**
   * Entity kind from definition index 0; -1 marks a free slot, and every pass in
   * updateEntities skips such slots.
   */
  /**
   * A value of -1 marks a free slot; clearVisited and checkCollisions skip such slots.
   */
  /**
   * Parallel per-entity arrays of 214 slots; a kind of -1 marks a free slot for findFreeEntity and
   * removeEntity.
   */
  private static byte[] entityKinds;
  /**
   * Set to true on allocation; it gates the action and animation passes but not the position
   * copy.
   */
  private static boolean[] entityEnabled;
  /**
   * Index into the per-sprite arrays (spriteX, spriteY, spriteDepths, spriteFrames,
   * spriteExtras), or -1 when the definition has no drawn sprite.
   */
  // ── Actor tables ─────────────────────────────────────────────────
  private static byte[] entitySprite;
  /**
   * Holds the id returned by allocActor that setActorAction, isActionRunning and the other slot calls
   * use, or -1 when the entity has none.
   */
  /**
   * Used as the handle passed to setActorAction, setActionFrame and getActorFrame for the slot's
   * animation.
   */
  private static byte[] entityActor;
  /**
   * Behaviour code dispatched by runSpriteAction each tick; a negative value skips the action
   * pass.
   */
  /**
   * Per-entity state code. The handlers shown write 3, 7, 8, 11, 12, 17 or -1 into actions[0] to
   * choose which handler runs next.
   */
  private static byte[] actions;
  /**
   * posX and posY are indexed by entity, and index 0 is always the player in the shown code.
   */
  /**
   * Slot x position; hitLeft and hitRight are offsets from it to the left and right edges of the
   * collision box.
   */
  /**
   * Actor tables are parallel arrays indexed by actor slot; slot 0 is the actor every handler
   * below repositions onto the object it uses.
   */
  private static int[] posX;
  // per-entity x
  /**
   * Slot y position; hitTop and hitBottom are offsets from it to the top and bottom edges
   * of the collision box.
   */
  private static int[] posY;
  // per-entity y
  /**
   * Copied into spriteDepths by loadSpriteSlot; allocEntity clears it and spawnGrain sets
   * it to 3.
   */
  private static int[] entityDepth;
  /**
   * Map cell that spawned the entity, set only by createSpriteTracked; -1 otherwise.
   */
  private static int[] entityObject;
  /**
   * Countdown used by tickSpriteTimer; zero after allocation, and the lifetime passed in for
   * scatter sprites.
   */
  private static int[] entityLife;
  /**
   * Slots are collidable only while this is above zero; pickUpStone and collectGrain set it to 0 or
   * -1 so an overlap fires once.
   */
  /**
   * Handlers write -1 here when an object is taken (useLift writes 0 instead), so a value in
   * this array is expected to be tested before an object is used again.
   */
  private static int[] entityCollision;
  /**
   * Parameters 7 and 8 of the definition; flipping an entity's side swaps and negates this pair.
   */
  private static int[] hitLeft;
  private static int[] hitTop;
  private static int[] hitRight;
  private static int[] hitBottom;
  /**
   * The definition table the entity was built from, read back by getSpriteParam.
   */
  private static Object[] entityDefTable;
  /**
   * Optional extra table passed to allocEntity, read by getSpriteExtra; null when none.
   */
  private static Object[] entityExtras;
  private static int[] entityLinkA;
  private static int[] entityLinkB;
  private static int[] entityLinkC;
  /**
   * For a companion sprite, holds the slot index of the sprite it was spawned with (see
   * spawnRope).
   */
  private static int[] entityOwner;
  /**
   * Zero means no child spawning; otherwise tickChildSprite passes this value minus one to
   * spawnChildSprite.
   */
  private static int[] entityChainCount;
  private static int[] entityPatrolStep;
  /**
   * Slot removed by pickUpStone when the grab key is pressed.
   */
  private static int[] entityCompanion;
  // ── Camera bounds ────────────────────────────────────────────────
  private static int boundLeft;
  private static int boundRight;
  private static int boundTop;
  private static int boundBottom;
  /**
   * Horizontal step that walkSprite adds to slot 0 each tick, set to 16 or -16 by facing in
   * resumeWalking.
   */
  /**
   * Horizontal step of the player per frame in pixels, except in updateCart, which treats it as
   * 1/256-pixel units and shifts it right by 8.
   */
  private static int heroVx;
  /**
   * Vertical step per frame, where negative means upward, because posY falls as the player rises
   * (see setDropDirection).
   */
  private static int heroVy;
  private static int collisionCount;
  private static boolean autoPlay;
  private static boolean markerVisible;
  private static int markerX;
  private static int stageIndex;
  private static boolean musicPending;
  private static boolean roundOver;
  private static int endDelay;
    /*
     * Runs a full-screen game on a static state machine in which currentScreen is the current screen and
     * returnScreen remembers the screen to return to from the options menu. runScriptStep executes
     * entries of scriptEntries as sprite loads or commands, and handleMenuAction and selectTextItem change
     * screens and persist toggles into saveData. updateGame advances one tick: collisions, sprites,
     * the camera follower that eases toward a tracked entity inside the level bounds, and the
     * end-of-level delay. drawOptionsScreen and redrawScene then draw assetNames, border bars, HUD and panel
     * through paintGraphics. initEntities and initFollowArrays must run before anything indexes the
     * entity or follower arrays.
     */
  /**
   * Executes the single entry at scriptEntries[scriptPos] and does not advance scriptPos, so the caller
   * must move the position between steps.
   */
  private static void runScriptStep()
  {
    int idx;

    // ids below 100 are sprite sets to load, the others are script commands
    if ((idx = scriptEntries[scriptPos]) < 100)
    {
      loadSprite((byte) idx);
      loadSpriteData((byte) idx);
      // After releaseLevelAssets sets framePatchPending, the next load of set 0 patches frames 1 and 2: the
      // low byte of the short two past each frame offset gains 4, wrapping within 0 to 255 and
      // keeping the high byte, e.g. 0x12FE becomes 0x1202.
      if (framePatchPending && idx == 0)
      {
        SpriteSheet sheet = spriteSheets[idx];
        for (int i = 1; i <= 2; i++)
        {
          int offset = sheet.frameEnds[i];
          short[] commands = sheet.frameData;
          offset += 2;
          int value = (commands[offset] & 0xFF) + 4 & 0xFF;
          commands[offset] = ((short)((commands[offset] & 0xFF00) + value));
        }
        // Cleared so the patch is applied once per reload; a second pass would shift the byte by
        // another 4.
        framePatchPending = false;
      }

    }
    else
    {
      // Ids of 100 or more with no matching case, such as 101, do nothing.
      switch (idx)
      {
        case 100:
          initGame();
          break;

        case 106:
          startLevelView();
          break;

        case 102:
          loadSounds();
          break;

        case 104:
          releaseMenuArt();
          break;

        case 105:
          setupView();
          break;

        case 103:
          openStart();
          break;

        case 107:
          beginPlay();
          break;
      }
    }
  }


  private static void saveScriptPosition()
  {
    savedScriptPos = scriptPos;
    savedMapHeight = mapHeight;
    paintDialog();
  }


  /**
   * Builds the options menu: items 16, 24 and 26 always, 25 only when vibration is supported, and
   * 27 only when opened from screen 9. Toggle items show state 1 for on and 2 for off.
   */
  private static void openOptions()
  {
    clearMenu();
    addMenuItem(16);
    addMenuItem(24);
    if (isVibrationSupported()) {
      addMenuItem(25);
    }
    if (currentScreen == 9) {
      addMenuItem(27);
    }
    addMenuItem(26);

    setMarkForItem(24, musicOn ? 1 : 2);
    if (isVibrationSupported()) {
      setMarkForItem(25, vibrationOn ? 1 : 2);
    }
    // The menu is as tall as menuCount rows of rowHeight pixels, capped at the screen, and centered
    // vertically; e.g. 4 rows of 20 on a 128 high screen give height 80 at y 24.
    int height = Math.min(rowHeight * menuCount, screenHeight);
    setMenuBounds(0, screenHeight - height >> 1, screenWidth, height);
    layoutMenu(0, 3);

    menuSelection = 0;
    menuStyle = 1;
    panelMode = 0;
    // returnScreen must be taken before currentScreen is overwritten, or item 16 would return to the
    // menu itself.
    returnScreen = currentScreen;
    currentScreen = 10;
  }

  private static void restartLevel()
  {
    handleMenuKeys();
  }

  private static void drawOptionsScreen()
  {
    // Only screen 9 draws the game scene beneath the panel; other saved screens show just the
    // panel.
    switch (returnScreen)
    {
      case 9:
        drawMap(paintGraphics);
        drawBoard();
        drawHud();
        break;
    }
    // The clip is reset because drawEnergyBar leaves it narrowed to the filled part of the bar.
    paintGraphics.setClip(0, 0, screenWidth, screenHeight);
    drawPanel();
  }


  private static void drawBackground()
  {
    paintGraphics.setColor(backgroundColor);
    paintGraphics.fillRect(0, 0, screenWidth, screenHeight);

    if (overlayImage != null)
    {
      paintGraphics.drawImage(overlayImage, halfW, halfH, Graphics.VCENTER | Graphics.HCENTER);
    }
  }

  private static void clearOverlay()
  {
    overlayImage = null;
  }

  private static void drawMenuBar()
  {
    switch (panelMode)
    {
      case 0:
        drawCursorBox();
        break;
    }
  }

  /**
   * Covers the area with whole tiles of tileImageSize pixels, which must be nonzero. Each size is
   * rounded up to a tile multiple and the overflow split evenly, so the first two arguments act as
   * the top-left corner: width 100 with 16 pixel tiles becomes 112, starting 6 pixels left of it.
   */
  private static void tileFill(int left, int top, int areaWidth, int areaHeight)
  {
    int tilesW;
    if ((tilesW = areaWidth / tileImageSize * tileImageSize) < areaWidth) {
      tilesW += tileImageSize;
    }
    int startX = left - (tilesW - areaWidth >> 1);
    int tilesH;
    if ((tilesH = areaHeight / tileImageSize * tileImageSize) < areaHeight) {
      tilesH += tileImageSize;
    }
    int startY = top - (tilesH - areaHeight >> 1);
    for (int py = startY; py < startY + tilesH; py += tileImageSize)
    {
      for (int px = startX; px < startX + tilesW; px += tileImageSize) {
        paintGraphics.drawImage(tileImage, px, py, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  private static void drawPanel()
  {
    int rows = menuCount;
    int panelHeight = Math.min(rowHeight * rows, screenHeight);
    int panelWidth = menuMaxWidth + (fontHeight << 1);


    // Tiled at the same height as the menu area computed in openOptions, centered horizontally
    // and starting at menuY.
    tileFill(screenWidth - panelWidth >> 1, menuY, panelWidth, panelHeight);

    drawMenuBar();
  }

  /**
   * Turning music on restarts a track only on screen 21 (track 0) or 10 (track 1); on any other
   * screen it stays silent until a later startSound.
   */
  private static void toggleMusic()
  {
    if (musicOn)
    {
      musicOn = false;
      stopCurrentSound();
    }
    else
    {
      musicOn = true;
      if (currentScreen == 21) {
        startSound(0);
      } else if (currentScreen == 10) {
        startSound(1);
      }
    }
  }

  private static void handleMenuAction()
  {
    // menuSelection is the selected row and menuItems maps each row to its item id, so the action
    // depends on the id, not the row position.
    switch (menuItems[menuSelection])
    {
      case 17:
        // mainMenuRow remembers which row opened the text screen so a later return can reselect it.
        mainMenuRow = menuSelection;
        loadText("b");
        openDialog(3, 5, 24);
        dialogMaxWidth = screenWidth;
        dialogMaxLines = screenLines;
        layoutDialog();
        currentScreen = 7;
        break;
      case 18:
        mainMenuRow = menuSelection;
        loadText("b");
        openDialog(3, 0, 5);
        dialogMaxWidth = screenWidth;
        dialogMaxLines = screenLines;
        layoutDialog();
        currentScreen = 7;
        break;
      case 15:
        mainMenuRow = menuSelection;
        openLevelMenu(1);
        break;
      case 16:
        currentScreen = returnScreen;
        break;
      case 24:
        toggleMusic();
        setMark(menuSelection, musicOn ? 1 : 2);
        break;
      case 25:
        vibrationOn = !vibrationOn;
        // Byte 2 of saveData stores the vibration toggle as 1 or 0, separate from the on/off state
        // shown on the item.
        saveData[2] = (byte) (vibrationOn ? 1 : 0);
        setMark(menuSelection, vibrationOn ? 1 : 2);
        break;
      case 26:
        quitToMainMenu();
        break;
      case 27:
        quitToLevelSelect();
        break;
      case 40:
        openMainMenu(mainMenuRow);
        break;
      case 20:
        running = false;
        break;
      case 14:
        openLevelMenuAt(saveData[3]);
        break;
    }
  }

  /**
   * Acts only on screen 5. Row 0 opens level select and row n plays level n-1 by storing it in
   * currentLevel and switching to screen 11. Rows beyond saveData[3]+1 are locked, e.g. with
   * saveData[3] at 2 row 4 asks for level 3 and shows message 39; level 14 also needs isSolved.
   */
  private static void selectTextItem()
  {
    if (currentScreen == 5) {
      if (menuSelection == 0)
      {
        openMainMenu(0);
      }
      else if (menuSelection - 1 > saveData[3])
      {
        openMessage(39, 40);
      }
      else if (menuSelection - 1 == 14 && !isSolved())
      {
        openMessage(38, 39);
      }
      else
      {
        currentLevel = menuSelection - 1;
        currentScreen = 11;
      }
    }
  }

  /**
   * True only if each of levels 0 to 13 has progress equal to its total; the loop stops at the
   * first mismatch.
   */
  private static boolean isSolved()
  {
    boolean result = true;
    for (int i = 0; i < 14; i++)
    {
      if (getLevelProgress(i) != getLevelTotal(i))
      {
        result = false;
        break;
      }
    }
    return result;
  }

  private static void drawCursorBox()
  {
    int selectedY = getSelectionY();

    // Bit 4 of menuStyle selects menuWidth as the content width instead of menuMaxWidth; 16 pixels
    // of margin are added and the box is centered horizontally.
    int width = (menuStyle & 4) > 0 ? menuWidth + 16 : menuMaxWidth + 16;

    int fill = 0xFEEF8C;
    int stroke = 0xFF9506;
    // locked entries are drawn in grey
    if ((currentScreen == 5) && (saveData != null) &&
      ((menuSelection - 1 > saveData[3]) || ((menuSelection == menuCount - 1) && (!isSolved()))))
    {
      fill = 0xC5C5C5;
      stroke = 0x828282;
    }

    paintGraphics.setColor(fill);
    paintGraphics.fillRoundRect(screenWidth - width >> 1, selectedY + 1, width, fontHeight, 16, 16);
    paintGraphics.setColor(stroke);
    paintGraphics.drawRoundRect(screenWidth - width >> 1, selectedY + 1, width, fontHeight, 16, 16);

    drawMenu();
  }

  /**
   * releaseLevelAssets clears overlayImage, so the overlay must be loaded after it or it would be
   * dropped.
   */
  private static void quitToMainMenu()
  {
    stopCurrentSound();
    releaseLevelAssets();
    overlayImage = loadResourceImage(19);
    openMainMenu(0);
  }

  private static void quitToLevelSelect()
  {
    stopCurrentSound();
    releaseLevelAssets();
    overlayImage = loadResourceImage(19);
    // currentLevel holds the level index stored by selectTextItem.
    openLevelMenuAt(currentLevel);
  }

  /**
   * Releases the tile cache and every sprite set in preloadScripts (ids below 100), then sets
   * framePatchPending so the frame patch in runScriptStep runs again when set 0 is reloaded.
   */
  private static void releaseLevelAssets()
  {
    clearTileCache();
    releaseTileCache();
    for (int i = 0; i < preloadScripts.length; i++)
    {
      if (preloadScripts[i] < 100)
      {
        releaseSprite(preloadScripts[i]);
        unloadSprite(preloadScripts[i]);
        framePatchPending = true;
      }
    }
    overlayImage = null;
    collectGarbage();
  }

  private static void drawBoard()
  {
    drawBorders();
  }

  /**
   * Fills the bars around the boardWidth by boardHeight board placed at boardOffsetX, boardOffsetY: side bars
   * only with a horizontal offset, top and bottom bars only with a vertical one.
   */
  private static void drawBorders()
  {
    paintGraphics.setClip(0, 0, screenWidth, screenHeight);
    paintGraphics.setColor(0x7B2601);

    if (boardOffsetX != 0)
    {
      paintGraphics.fillRect(0, boardOffsetY, boardOffsetX, boardHeight);
      paintGraphics.fillRect(boardOffsetX + boardWidth, boardOffsetY, boardOffsetX, boardHeight);
    }

    if (boardOffsetY != 0)
    {
      paintGraphics.fillRect(0, 0, screenWidth, boardOffsetY);
      paintGraphics.fillRect(0, boardOffsetY + boardHeight, screenWidth, boardOffsetY + 1);
    }
  }

  /**
   * Unlike the text screens in handleMenuAction, the dialog box is narrowed by toScreen(64) and
   * sits at x 5; dialogOpen routes later ticks to menu input only.
   */
  private static void openDialog(int textStart, int textEnd)
  {
    openDialog(3, textStart, textEnd);
    dialogMaxWidth = screenWidth - toScreen(64);
    dialogMaxLines = 5;
    dialogAlign = 1;
    layoutDialog();
    dialogOpen = true;
  }

  private static void updateGame()
  {
    // This key mask opens the options menu and skips the rest of the tick.
    if (isKeyPressed(393216))
    {
      openOptions();
      return;
    }

    if (dialogOpen)
    {
      if (!handleDialogKeys())
      {
        dialogOpen = false;
        // When a dialog closes after musicPending was set, music switches to track 1; clearing
        // firePressed keeps the key that closed the dialog from acting in play.
        if (musicPending)
        {
          stopCurrentSound();
          musicPending = false;
          startSound(1);
        }
        firePressed = false;
      }
      return;
    }

    checkCollisions();
    updateEntities();
    updateFollowers();
    tickFlash();
    // Runs after updateFollowers so the scroll uses the follower position moved this tick, and
    // before the tile cache and sprite placement, which depend on that scroll.
    centerOnFollow(followTarget);

    refreshTileCache();
    updateSprites();
    spawnVisibleObjects();
    updateSway();

    if (roundOver)
    {
      // wait out the delay; key 16 skips it unless the level has failed
      if ((endDelay > 0) && ((levelFailed) || (!isKeyDown(16))))
      {
        endDelay--;
      }
      else if (levelFailed)
      {
        initGameState();
      }
      else
      {
        finishLevel();
      }
    }
  }

  /**
   * One follower slot. followEntity holds the tracked entity or -1 for none, followX and
   * followY the follower's current x and y, followOffsetX and followOffsetY x and y offsets, and
   * followAnchor and followAnchorOffset an optional second entity and offset used to pull the view up.
   */
  private static void initFollowArrays()
  {
    followEntity = new int[1];
    followX = new int[1];
    followY = new int[1];
    followOffsetX = new int[1];
    followOffsetY = new int[1];
    followAnchor = new int[1];
    followAnchorOffset = new int[1];
    for (int i = 0; i < 1; i++)
    {
      followEntity[0] = -1;
    }
  }

  /**
   * A negative index means no follow; the scroll goes to the follower's eased position, not to the
   * entity itself.
   */
  private static void centerOnFollow(int followIndex)
  {
    if (followIndex < 0) {
      return;
    }
    setScrollPosition(followX[followIndex], followY[followIndex]);
  }

  /**
   * Snaps the follower onto the entity, zeroes its offsets and disables the second-entity check
   * with -1; a negative entity only turns the slot off and leaves its position as it was.
   */
  private static void setFollowTarget(int followIndex, int entity)
  {
    followEntity[followIndex] = entity;
    if (entity < 0) {
      return;
    }
    followX[followIndex] = posX[entity];
    followY[followIndex] = posY[entity];
    followOffsetY[followIndex] = 0;
    followOffsetX[followIndex] = 0;
    followAnchor[followIndex] = -1;
    followAnchorOffset[followIndex] = 0;
  }

  private static void updateFollowers()
  {
    for (int i = 0; i < followEntity.length; i++)
    {
      if (followEntity[i] >= 0) {
        moveFollower(i);
      }
    }
  }

  private static void setFollowAnchor(int followIndex, int anchorEntity, int anchorOffset)
  {
    followAnchor[followIndex] = anchorEntity;
    followAnchorOffset[followIndex] = anchorOffset;
  }

  /**
   * Bounds are in tiles of 64 world units (shift by 6) and are compared after toScreen, so the
   * view edge rather than its center stays inside; e.g. with boundLeft 0 and viewWidth 128 a
   * target under 64 on screen is raised to toWorld(64).
   */
  private static void moveFollower(int followIndex)
  {
    int targetX = posX[followEntity[followIndex]] + followOffsetX[followIndex];
    int targetY = posY[followEntity[followIndex]] + followOffsetY[followIndex];

    // If the second entity's point lies above the top of the screen, the target moves so that
    // point sits half a view height below the target.
    if ((followAnchor[followIndex] >= 0) &&
      (toScreen(posY[followAnchor[followIndex]] - followAnchorOffset[followIndex]) + screenOffsetY < 0))
    {
      targetY = posY[followAnchor[followIndex]] - followAnchorOffset[followIndex] + toWorld(halfViewH);
    }

    // keep the view inside the level bounds
    int halfWidth = viewWidth >> 1;
    int minX = toScreen(boundLeft << 6);
    if (toScreen(targetX) - halfWidth < minX) {
      targetX = toWorld(minX + halfWidth);
    }
    int maxX = toScreen(boundRight << 6);
    if (toScreen(targetX) + halfWidth > maxX) {
      targetX = toWorld(maxX - halfWidth);
    }

    int halfHeight = viewHeight >> 1;
    int minY = toScreen(boundTop << 6);
    if (toScreen(targetY) - halfHeight < minY) {
      targetY = toWorld(minY + halfHeight);
    }
    int maxY = toScreen(boundBottom << 6);
    if (toScreen(targetY) + halfHeight > maxY) {
      targetY = toWorld(maxY - halfHeight);
    }

    // The follower moves a quarter of the larger axis distance per tick along a line, e.g.
    // distances 80 and 20 give a step of 20. During action 18 the step is capped at 1.5 times the
    // larger hero speed, e.g. 8 and -6 give 12.
    int dist = Math.max(Math.abs(targetX - followX[followIndex]), Math.abs(targetY - followY[followIndex])) >> 2;
    if (actions[0] == 18)
    {
      int max = Math.max(Math.abs(heroVx), Math.abs(heroVy));
      int limit = max + (max >> 1);
      dist = Math.min(dist, limit);
    }

    // Remaining distances under 4 give a step of 0, so easing stops there.
    if (dist != 0)
    {
      traceLine(moveResult, followX[followIndex], followY[followIndex], targetX, targetY, dist);
      followX[followIndex] = moveResult[0];
      followY[followIndex] = moveResult[1];
    }

    // Whatever the easing did, the follower is then held within half a view of the target on each
    // axis, so the target never leaves that band.
    int stepY = toWorld(halfViewH);
    if (targetY < followY[followIndex])
    {
      if (followY[followIndex] - targetY > stepY)
        followY[followIndex] = targetY + stepY;
    }
    else if ((targetY > followY[followIndex]) &&
      (targetY - followY[followIndex] > stepY))
    {
      followY[followIndex] = targetY - stepY;
    }
    int stepX = toWorld(halfViewW);
    if (targetX < followX[followIndex])
    {
      if (followX[followIndex] - targetX > stepX)
        followX[followIndex] = targetX + stepX;
    }
    else if ((targetX > followX[followIndex]) &&
      (targetX - followX[followIndex] > stepX))
    {
      followX[followIndex] = targetX - stepX;
    }
  }

  /**
   * Draws the same layers as screen 9 in drawOptionsScreen; the clip is reset before the panel because
   * the HUD may leave it narrowed.
   */
  private static void redrawScene()
  {
    drawMap(paintGraphics);
    drawBoard();
    drawHud();
    if (dialogOpen)
    {
      paintGraphics.setClip(0, 0, screenWidth, screenHeight);
      paintDialog();
    }
  }

  /**
   * Draws frame 142 as the empty bar, then clips to the bottom value percent of its height and
   * draws frame 143, so the fill rises from the bottom: size 60 and value 50 give 30 filled
   * pixels. The clip is left narrowed for the caller to reset.
   */
  private static void drawEnergyBar(int x, int y, int value)
  {
    int size = toScreen(148);
    int barY = y + size;
    selectSprite((byte) 1);
    drawFrame(x, barY, 142, 0);
    int filled = value * size / 100;
    paintGraphics.setColor(0xFF, 0, 0);
    paintGraphics.setClip(0, barY - size + (size - filled), boardWidth, filled);
    drawFrame(x, barY, 143, 0);
  }

  /**
   * Because flashDelay is reset to 1, the frame advances every tick while canGrab holds, wrapping
   * flashIndex to 0 at the end of flashFrames.
   */
  private static void tickFlash()
  {
    if (canGrab)
    {
      flashDelay--;
      if (flashDelay <= 0)
      {
        flashDelay = 1;
        flashIndex++;
        if (flashIndex >= flashFrames.length)
          flashIndex = 0;
      }
    }
  }

  private static void drawHud()
  {
    // Everything below is relative to the board corner; the translate at the end must stay paired
    // with this one.
    paintGraphics.translate(boardOffsetX, boardOffsetY);
    selectSprite((byte) 1);
    int iconWidth;
    int iconY;
    if (hudVisible)
    {
      iconWidth = toScreen(80);
      iconY = toScreen(96);
      setTextColor((byte) 0);
      drawValue(boardWidth - 5 - iconWidth, iconY - fontHeight >> 1, 2);
      drawFrame(boardWidth - 5 - (iconWidth >> 1), iconY, 13, 0);
    }
    if (canGrab)
    {
      int offsetY = -192;
      if (actions[0] == 6) {
        offsetY -= 64;
      }
      else if (actions[0] == 14) {
        offsetY += 64;
      }
      // The marker goes above the player, higher in action 6 and lower in action 14; if the point
      // 160 above it is off-screen per isPointVisible, it is drawn 224 below the player instead.
      if (!isPointVisible(posX[0], posY[0] + offsetY - 160))
        drawFrame(toScreen(posX[0]) + screenOffsetX,
          toScreen(posY[0] + 160 + 64) + screenOffsetY, flashFrames[flashIndex], 0);
      else {
        drawFrame(toScreen(posX[0]) + screenOffsetX,
          toScreen(posY[0] + offsetY) + screenOffsetY, flashFrames[flashIndex], 0);
      }
    }
    int side = toScreen(42);
    if (leftArrowVisible)
      drawFrame(side + 8, boardHeight >> 1, 72, 0);
    if (rightArrowVisible)
      drawFrame(boardWidth - side - 8, boardHeight >> 1, 70, 0);
    if (topArrowVisible)
      drawFrame(boardWidth >> 1, toScreen(side) + 8, 69, 0);
    if (bottomArrowVisible)
      drawFrame(boardWidth >> 1, boardHeight - toScreen(side) - 8, 71, 0);
    if ((autoPlay) && (markerVisible))
    {
      drawFrame(markerX, boardHeight - toScreen(markerOffsetY), 93, 0);
    }
    // In actions 10 and 14 the energy bar is drawn 256 to the side the player faces away from, per
    // spriteSide, and in action 14 lower and 96 further left.
    if ((actions[0] == 10) || (actions[0] == 14))
    {
      paintGraphics.setClip(0, 0, screenWidth, screenHeight);
      int dx = 256;
      if (spriteSide(0) == 1) {
        dx = -256;
      }
      int dy = -160;
      if (actions[0] == 14)
      {
        dy = -32;
        dx -= 96;
      }
      drawEnergyBar(toScreen(posX[0] + dx) + screenOffsetX,
        toScreen(posY[0] + dy) + screenOffsetY, energy);
    }

    paintGraphics.translate(-boardOffsetX, -boardOffsetY);
  }

  /**
   * Allocates 214 slots per array; entityOwner, entityChainCount, entityPatrolStep and entityCompanion all refer to
   * the entityLinkA array, so a write through one is seen through all of them.
   */
  private static void initEntities()
  {
    entityKinds = new byte[214];
    entityEnabled = new boolean[214];
    entitySprite = new byte[214];
    entityActor = new byte[214];
    actions = new byte[214];
    posX = new int[214];
    posY = new int[214];
    entityDepth = new int[214];
    entityObject = new int[214];
    entityLife = new int[214];
    entityCollision = new int[214];
    hitLeft = new int[214];
    hitTop = new int[214];
    hitRight = new int[214];
    hitBottom = new int[214];

    entityDefTable = new Object[214];
    entityExtras = new Object[214];
    entityLinkA = new int[214];
    entityLinkB = new int[214];
    entityLinkC = new int[214];
    entityOwner = entityLinkA;
    entityChainCount = entityLinkA;
    entityPatrolStep = entityLinkA;
    entityCompanion = entityLinkA;
    // Leaves every slot with kind -1, so findFreeEntity treats all slots as free.
    resetEntities();
  }

  private static void resetEntities()
  {
    for (int i = 0; i < 214; i++) {
      removeEntity(i);
    }
  }

  /**
   * Scans the half-open range [start, end) and returns the first free slot, or -1 when none is
   * free or start is not below end.
   */
  private static int findFreeEntity(int start, int end) {
    for (; start < end; start++) {
      if (entityKinds[start] == -1) {
        return start;
      }
    }
    return -1;
  }

  /**
   * Returns early for a free slot, so calling it twice does not release the sprite or slot again;
   * a negative entitySprite means no sprite and a positive entityActor is a slot handed to freeActor.
   */
  private static void removeEntity(int id)
  {
    if (entityKinds[id] == -1) {
      return;
    }
    if (entitySprite[id] >= 0) {
      clearSprite(entitySprite[id]);
    }
    if (entityActor[id] > 0) {
      freeActor(entityActor[id]);
    }
    entityKinds[id] = -1;
    entityCount--;
  }
    private static boolean vibraProbed;
    private static int[] mapDataStarts;
    private static int[] mapDataSizes;
    /**
     * Pool of decoded 256-byte tiles; cacheOwners runs parallel to it and holds the owner of each
     * slot, or -1 when the slot is free.
     */
    private static Object[] cache;
    private static int[] cacheOwners;
    private static int clipMarginX;
    private static byte[] mapIds;
    private static int[] mapOffsets;
    /**
     * Up to 16 layers, each a byte array of one cache slot index per map cell.
     */
    private static Object[] layerCells;
    private static int layerCount;
    /**
     * Indexed by the two mirror bits of a tile flag: 8192 and 16384 are the DirectGraphics
     * horizontal and vertical flips, and 180 is its half-turn rotation, used when both bits are
     * set.
     */
    private static final int[] mirrorTransforms = {0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL, 180};
    /**
     * Draw list of type, sprite index and depth, filled each frame by collectDrawList.
     */
    private static int[] drawIndices;
    private static int[] drawTypes;
    private static int[] drawDepths;
    private static int drawCount;
    public static byte[] spriteSets;
    public static byte[] spriteExtras;
    public static byte[] spriteAnimSteps;
    public static int[] spriteDepths;
    private static int mapWidthInTiles;
    private static int mapHeightInTiles;
    /**
     * The map size in 16-tile cells acts as the map extent here: setViewX caps clampMaxX at
     * mapColumns << 10, and setViewY caps clampMaxY at mapRows << 10.
     */
    public static int mapColumns;
    public static int mapRows;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int objectCullMargin;
    private static int spriteCullMargin;
    private static boolean clampTop;
    private static boolean clampBottom;
    private static boolean clampLeft;
    private static boolean clampRight;
    /*
     * Manages a tile map and its sprites for a full-screen canvas: it reads a map index and per-map
     * tile data from the "/tmap.bin" resource, decodes 16x16 tiles on demand into a fixed pool of
     * cache slots, and draws tile layers and then depth-sorted sprites. The call order is
     * initSpriteTables, then loadMapIndex, then loadMap, then setViewSize before allocateTileCache.
     * After that, each frame calls setScrollPosition, refreshTileCache and drawMap. All state is
     * static and shared between these calls. Each layer's cell array holds a cache slot index, or -1
     * for none, and cacheOwners records which layer and cell owns each slot.
     */
    // Probes the vibration motor once and remembers whether it works.
    public static final boolean isVibrationSupported() {
        // vibraProbed records that the probe has already run, and vibrationSupported holds its result, so
        // the motor is probed only once.
        if (!vibraProbed) {
            vibraProbed = true;
            try {
                DeviceControl.startVibra(0, 0L);
                vibrationSupported = true;
            } catch (Exception e) {
                vibrationSupported = false;
            }
        }
        return vibrationSupported;
    }

    public static final void vibrate(int duration) {
        // Vibration is gated by the vibrationOn setting.
        if (vibrationOn && isVibrationSupported()) {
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
        // sides and clipMarginY at the top and bottom.
        clipMinX = -clipMarginX;
        clipMaxX = viewWidth + clipMarginX;
        clipMinY = -clipMarginY;
        clipMaxY = viewHeight + clipMarginY;
    }

    public static void clearTileCache() {
        mapTileData = null;
        // Requires that allocateTileCache has run, because it walks cacheOwners.
        for (int i = 0; i < 16; i++) {
            layerCells[i] = null;
        }
        for (int i = 0; i < cacheOwners.length; i++) {
            cacheOwners[i] = -1;
        }
        layerCount = 0;
    }

    public static int getTileAt(int layer, int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidthInTiles || y >= mapHeightInTiles) {
            return 0;
        }
        final byte[] cells = (byte[]) layerCells[layer];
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

            // loadedMapIndex is set before reading so that loadMap no longer sees -1, even if the
            // read then fails.
            loadedMapIndex = mapIndex;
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

            loadTileset(mapReader);
            mapReader.close();
        } catch (Exception e) {
        }
    }

    public static void loadMap(int mapIndex) {
        // -1 is set by initSpriteTables and means loadMapIndex has not run yet.
        if (loadedMapIndex == -1) {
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
        objectX = null;
        objectY = null;
        objectFlags = null;
        objectStates = null;
        objectData = null;

        for (int layer = 0; layer < 16; ++layer) {
            layerCells[layer] = null;
        }

        try {
            DataInputStream mapReader = openTileMap();
            skipBytes(mapOffsets[entryIndex], mapReader);
            loadObjects(mapReader);
            skipPaths(mapReader);
            int imageSet = mapReader.read();
            int mapSize = mapReader.read();
            // low nibble holds columns - 1, high nibble rows - 1
            mapColumns = (mapSize & 15) + 1;
            mapRows = (mapSize >> 4 & 15) + 1;
            mapWidthInTiles = mapColumns * 16;
            mapHeightInTiles = mapRows * 16;
            objectMinX = 0;
            objectMaxX = mapWidthInTiles * tileSize;
            objectMinY = 0;
            objectMaxY = mapHeightInTiles * tileSize;
            layerCount = mapReader.read();
            mapTileData = new byte[mapDataSizes[entryIndex]];
            layerTableStart = mapDataStarts[entryIndex];
            readFully(mapTileData, mapReader);

            int cellCount = mapColumns * mapRows;
            for (int layer = 0; layer < layerCount; ++layer) {
                final byte[] cells = new byte[cellCount];

                for (int i = 0; i < cellCount; ++i) {
                    // -1 marks every cell as not yet decoded, so loadVisibleTiles will fill it on
                    // demand.
                    cells[i] = -1;
                }

                layerCells[layer] = cells;
            }

            mapReader.close();
            updateImages(imageSet);
        } catch (Exception e) {
            layerCount = 0;
        }
    }

    public static void refreshTileCache() {
        if (loadedMapIndex < 0) {
            return;
        }
        // Eviction runs first so that the slots it frees can be reused by loadVisibleTiles in the
        // same call.
        evictOffscreenTiles();
        loadVisibleTiles();
    }

    public static void freeAllTileSlots() {
        for (int i = cache.length - 1; i >= 0; --i) {
            if (cacheOwners[i] >= 0) {
                int x = cacheOwners[i] & 255;
                int y = (cacheOwners[i] >> 8) & 255;
                ((byte[]) layerCells[(cacheOwners[i] >> 16) & 255])[y * mapColumns + x] = -1;
                cacheOwners[i] = -1;
            }
        }
    }

    private static void evictOffscreenTiles() {
        for (int i = cache.length - 1; i >= 0; --i) {
            if (cacheOwners[i] >= 0) {
                int column = cacheOwners[i] & 255;
                int row = (cacheOwners[i] >> 8) & 255;
                int left = (column * tileSpan) + screenOffsetX;
                int top = (row * tileSpan) + screenOffsetY;
                // A slot is freed only when its cell lies wholly outside the clip rectangle from
                // updateClipBounds.
                if ((left >= clipMaxX) || (left + tileSpan < clipMinX) || (top >= clipMaxY) || (top + tileSpan < clipMinY)) {
                    ((byte[]) layerCells[(cacheOwners[i] >> 16) & 255])[row * mapColumns + column] = -1;
                    cacheOwners[i] = -1;
                }
            }
        }
    }

    private static void loadVisibleTiles() {
        for (int row = 0; row < mapRows; ++row) {
            int topEdge;
            // Skips rows entirely above or below the view. The same test is applied to columns
            // below.
            if ((topEdge = row * tileSpan + screenOffsetY) < viewHeight && topEdge + tileSpan >= 0) {
                for (int column = 0; column < mapColumns; ++column) {
                    int leftEdge;
                    if ((leftEdge = column * tileSpan + screenOffsetX) < viewWidth && leftEdge + tileSpan >= 0) {
                        int cellIndex = row * mapColumns + column;

                        for (int layer = 0; layer < layerCount; ++layer) {
                            byte[] cells = (byte[]) layerCells[layer];
                            int tileDataOffset;

                            // A cell is decoded only if it has no slot yet, its layer has a table
                            // entry (not 0xFFFF), and its format byte is non-zero.
                            if (cells[cellIndex] == -1
                                    && (tileDataOffset = findTileDataOffset(layer, cellIndex)) != 0xFFFF
                                    && mapTileData[tileDataOffset] != 0) {
                                int cacheIndex = cacheOwners.length - 1;

                                // Takes the highest-numbered free slot.
                                while ((cacheIndex >= 0) && (cacheOwners[cacheIndex] != -1)) {
                                    --cacheIndex;
                                }

                                if (cacheIndex < 0) {
                                    // When the pool is full, all remaining visible cells stay
                                    // undecoded until a later refresh frees slots.
                                    return;
                                }

                                // slot owner packs layer, row and column
                                cacheOwners[cacheIndex] = layer << 16 | row << 8 | column;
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
        // The value at layerTableStart plus layer*2 is the layer's table offset, and 0xFFFF means the layer has
        // no data. Otherwise the table holds a 2-byte entry per cell.
        int offset = readUnsignedShort(mapTileData, (layer << 1) + layerTableStart);
        if (offset == 0xFFFF) {
            return offset;
        }
        return readUnsignedShort(mapTileData, offset + (cell << 1));
    }

    private static void decodeTile(byte[] tile, int offset) {
        // The first byte selects the format: 1 is 256 raw bytes, 2 is value groups, and 3 is
        // literals with back references. Any other value leaves the tile as it was.
        switch (mapTileData[offset++]) {
            case 1:
                System.arraycopy(mapTileData, offset, tile, 0, 256);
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
        while ((value = mapTileData[offset++]) != 0) {
            // For example, the bytes 5,1,0,17,0 write 5 at positions 0 and 17, and then the zero
            // ends the stream.
            for (int count = mapTileData[offset++] & 255; count >= 0; count--) {
                tile[mapTileData[offset++] & 255] = value;
            }
        }
    }

    // Literal runs for non-negative counts, otherwise copies from earlier output.
    private static void decodeBackRefs(byte[] tile, int offset) {
        int position = 0;
        while (position < 256) {
            int count;
            // A non-negative count byte n copies n+1 literal bytes.
            if ((count = mapTileData[offset++]) >= 0) {
                for (; count >= 0; count--) {
                    tile[position++] = mapTileData[offset++];
                }
                continue;
            }
            int source = mapTileData[offset++] & 255;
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
        int cacheSize = computeTileCount(tileSpan, clipMaxX) * computeTileCount(tileSpan, clipMaxY) * layerCount;
        cache = new Object[cacheSize];
        cacheOwners = new int[cacheSize];
        for (cacheSize -= 1; cacheSize >= 0; --cacheSize) {
            byte[] tile = new byte[256];

            for (int i = 255; i >= 0; --i) {
                tile[i] = -1;
            }

            cache[cacheSize] = tile;
            cacheOwners[cacheSize] = -1;
        }
    }

    public static void releaseTileCache() {
        cache = null;
        cacheOwners = null;
    }

    public static void initSpriteTables() {
        loadedMapIndex = -1;
        layerCells = new Object[16];
        layerCount = 0;
        // 200 sprite slots, with a draw list large enough to hold every sprite.
        drawIndices = new int[214];
        drawTypes = new int[214];
        drawDepths = new int[214];
        spriteSets = new byte[200];
        spriteExtras = new byte[200];
        spriteFrames = new int[200];
        spriteX = new int[200];
        spriteY = new int[200];
        spriteAnimSteps = new byte[200];
        spriteFlags = new byte[200];
        spriteDepths = new int[200];
        spriteBounds = new Object[200];

        for (int i = 0; i < 200; ++i) {
            // Each entry holds four bounds set by setSpriteBounds.
            spriteBounds[i] = new int[4];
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
        for (int i = 0; i < spriteFlags.length; i++) {
            spriteFlags[i] = 0;
        }
    }

    public static void resetObjectFlags(boolean clearAll) {
        if (clearAll) {
            // true applies setDontRepeat to every object. false restores the states saved in
            // objectStates.
            for (int i = 0; i < objectFlags.length; ++i) {
                setDontRepeat(i, false);
            }
        } else {
            System.arraycopy(objectStates, 0, objectFlags, 0, objectFlags.length);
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
        spriteCullMargin = toScaled(value);
    }

    public static void setObjectCullMargin(int value) {
        objectCullMargin = toScaled(value);
    }

    public static void resetAll(boolean clearAll) {
        // Frees the decoded tiles but keeps the map, so the next refresh decodes the visible cells
        // again.
        freeAllTileSlots();
        clearSpriteFlags();
        resetObjectFlags(clearAll);
    }

    public static void updateSprites() {
        int x;
        int y;
        for (int i = 0; i < 200; ++i) {
            // Only active sprites (bit 1) are tested. Bit 64 is set when the screen position falls
            // outside the view grown by spriteCullMargin.
            if ((spriteFlags[i] & 1) != 0) {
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

    public static void spawnVisibleObjects() {
        if (objectTypes != null) {
            for (int i = 0; i < objectTypes.length; i++) {
                // Only objects whose whole state byte is zero are considered.
                if ((objectFlags[i] & 128) <= 0 && (objectFlags[i] & 127) <= 0) {
                    int x = (objectX[i] & 255) * tileSize;

                    if (x > -screenOffsetX + viewWidth + objectCullMargin) {
                        // Returning here skips every later object, so this relies on the objects
                        // being ordered by ascending tile column.
                        return;
                    }

                    if ((x + tileSize >= -screenOffsetX - objectCullMargin)
                            && (x >= objectMinX) && (x <= objectMaxX)) {
                        int y = (objectY[i] & 255) * tileSize;

                        if (y <= -screenOffsetY + viewHeight + objectCullMargin
                                && (y + tileSize >= -screenOffsetY - objectCullMargin)
                                && (y >= objectMinY) && (y <= objectMaxY)) {
                            spawnObject(i, objectX[i] & 255,
                                    objectY[i] & 255);
                        }
                    }
                }
            }
        }
    }

    private static void setSpriteHidden(int i, boolean hidden) {
        if (hidden) {
            spriteFlags[i] |= 64;
        } else {
            // -65 is every bit except 64, so this clears only the hidden bit.
            spriteFlags[i] &= -65;
        }
    }

    public static boolean isSpriteHidden(int i) {
        if ((spriteFlags[i] & 64) > 0) {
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
        if (clampRight && ((v = viewWidth - (screenOffsetX + tileSpan * mapColumns)) > 0)) {
            screenOffsetX += v;
        }
        if (clampTop && (screenOffsetY > 0)) {
            screenOffsetY = 0;
        }
        if (clampBottom && ((v = viewHeight - (screenOffsetY + tileSpan * mapRows)) > 0)) {
            screenOffsetY += v;
        }
    }

    public static void drawMap(Graphics graphics) {
        if (loadedMapIndex < 0) {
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

        byte[] cells = (byte[]) layerCells[tileLayer];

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
                int tile = getTileAt(tileLayer, column, row);

                if (tileFrames[tile] != -1) {
                    graphics.clipRect(drawX, drawY, size, size);
                    int image = tileFrames[tile] >> 8 & 255;

                    if ((tileFlags[tile] & 64) == 0 && (tileFlags[tile] & 128) == 0) {
                        graphics.drawImage(images[image], drawX - (tileFrames[tile] & 15) * size,
                                drawY - (tileFrames[tile] >> 4 & 15) * size, Graphics.TOP | Graphics.LEFT);
                    } else {
                        int sourceX = (tileFrames[tile] & 15) * size;

                        if ((tileFlags[tile] & 64) > 0) {
                            // When the image is mirrored, the frame comes from the opposite side,
                            // so the source position is reflected across the image width. Height
                            // is reflected the same way below.
                            sourceX = imageWidths[image] - sourceX - size;
                        }

                        int sourceY = (tileFrames[tile] >> 4 & 15) * size;

                        if ((tileFlags[tile] & 128) > 0) {
                            sourceY = imageHeights[image] - sourceY - size;
                        }

                        directGraphics.drawImage(images[image], drawX - sourceX, drawY - sourceY, Graphics.TOP | Graphics.LEFT,
                                mirrorTransforms[(tileFlags[tile] & 255) >> 6]);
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
        byte flags = spriteFlags[i];
        int transform = 0;

        // Flag bit 2 mirrors the sprite horizontally and bit 4 mirrors it vertically.
        if ((flags & 2) > 0) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
        }
        if ((flags & 4) > 0) {
            transform |= DirectGraphics.FLIP_VERTICAL;
        }
        selectSprite(spriteSets[i]);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        drawFrame(x, y, spriteFrames[i], transform);
    }

    public static int findFreeSpriteSlot() {
        for (int i = 0; i < 200; ++i) {
            // A slot is free when its active bit (1) is clear. The method returns -1 when all 200
            // are used.
            if ((spriteFlags[i] & 1) == 0) {
                return i;
            }
        }
        return -1;
    }

    public static int addSprite(int spriteSet, int frame, int x, int y, int depth) {
        int slot;
        if ((slot = findFreeSpriteSlot()) < 0) {
            return -1;
        }

        spriteSets[slot] = (byte) spriteSet;
        spriteExtras[slot] = 0;
        spriteFrames[slot] = frame;
        spriteX[slot] = x;
        spriteY[slot] = y;
        spriteAnimSteps[slot] = 0;
        // 9 sets the active bit (1) and the bit that lets collectVisibleSprites draw the sprite
        // (8).
        spriteFlags[slot] = 9;
        setSpriteBounds(slot, 0, 0, 0, 0);
        // spriteDepths is the depth used to order drawing.
        spriteDepths[slot] = depth;
        return slot;
    }

    public static void setSpriteBounds(int slot, int left, int top, int right, int bottom) {
        int[] bounds;
        (bounds = (int[]) spriteBounds[slot])[0] = toScreen(left);
        bounds[1] = toScreen(top);
        bounds[2] = toScreen(right);
        bounds[3] = toScreen(bottom);
    }

    public static void clearSprite(int slot) {
        spriteFlags[slot] = 0;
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
            if ((spriteFlags[i] & 1) != 0 && (spriteFlags[i] & 8) != 0 && isSpriteVisible(i)) {
                addToDrawList(0, i, spriteDepths[i]);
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
            is = new DataInputStream(Class.forName("GameCanvas").getResourceAsStream("/tmap.bin"));
        } catch (Exception e) {
        }
        // Returns null when the resource cannot be opened. Callers then fail inside their own try
        // blocks.
        return is;
    }

    private static boolean downHeld;
    // ── Movement ─────────────────────────────────────────────────────
    /**
     * Number of scatter sprites still counting down; spawnScatterSprite stops once it exceeds 7
     * and tickSpriteTimer lowers it when a countdown ends.
     */
    private static int activeSpawns;
    private static boolean carrying;
    private static int clampMinX;
    private static int clampMaxX;
    private static int clampMinY;
    private static int clampMaxY;
    /*
     * Turns level cells into game entities and runs their behaviour each tick, keeping all state in
     * static parallel arrays indexed by an entity slot from 0 to 213. spawnObject reads a cell's
     * code from objectTypes and picks a spawn routine, and every spawn ends in allocEntity, which fills
     * one slot from an int definition table. updateEntities then makes three passes over the
     * slots: it runs the slot's action code, advances its animation slot, and copies position and
     * velocity into the per-sprite arrays through loadSpriteSlot. Much of the movement code works
     * directly on slot 0 and on shared camera and bound fields.
     */
    /**
     * Codes outside the listed cases fall to the default, as do 3 and 6, and so do 53, 56, 59, 61
     * and anything above 64; the default only sets the cell's sprite flag and spawns nothing.
     * Since objectTypes holds signed bytes, stored values above 127 read as negative and also land
     * there. Code ranges map onto a table variant, so 10 to 20 give entityDef6 variants 0 to 10,
     * 21 to 28 give entityDef16 variants 0 to 7, and 31 to 46 give frames 0 to 15; code 15, for
     * example, calls spawnSprite with entityDef6 and 5.
     */
    public static void spawnObject(int cell, int col, int row) {
        switch (objectTypes[cell]) {
            case 0:
                spawnGrain(cell, col, row);
                return;
            case 1:
                spawnStone(cell, col, row, 2);
                return;
            case 2:
                createSpriteTracked(cell, col, row, entityDef9, null);
                return;
            case 3:
            case 6:
            default:
                setDontRepeat(cell, true);
                return;
            case 4:
                spawnEnemy(cell, col, row);
                return;
            case 5:
                spawnCart(cell, col, row);
                return;
            case 7:
                spawnRope(cell, col, row);
                return;
            case 8:
                spawnEdgeSprite(cell, col, row);
                return;
            case 9:
                createSpriteTracked(cell, col, row, entityDef17, null);
                return;
            case 10:
                spawnSprite(cell, col, row, entityDef6, 0);
                return;
            case 11:
                spawnSprite(cell, col, row, entityDef6, 1);
                return;
            case 12:
                spawnSprite(cell, col, row, entityDef6, 2);
                return;
            case 13:
                spawnSprite(cell, col, row, entityDef6, 3);
                return;
            case 14:
                spawnSprite(cell, col, row, entityDef6, 4);
                return;
            case 15:
                spawnSprite(cell, col, row, entityDef6, 5);
                return;
            case 16:
                spawnSprite(cell, col, row, entityDef6, 6);
                return;
            case 17:
                spawnSprite(cell, col, row, entityDef6, 7);
                return;
            case 18:
                spawnSprite(cell, col, row, entityDef6, 8);
                return;
            case 19:
                spawnSprite(cell, col, row, entityDef6, 9);
                return;
            case 20:
                spawnSprite(cell, col, row, entityDef6, 10);
                return;
            case 21:
                spawnSprite(cell, col, row, entityDef16, 0);
                return;
            case 22:
                spawnSprite(cell, col, row, entityDef16, 1);
                return;
            case 23:
                spawnSprite(cell, col, row, entityDef16, 2);
                return;
            case 24:
                spawnSprite(cell, col, row, entityDef16, 3);
                return;
            case 25:
                spawnSprite(cell, col, row, entityDef16, 4);
                return;
            case 26:
                spawnSprite(cell, col, row, entityDef16, 5);
                return;
            case 27:
                spawnSprite(cell, col, row, entityDef16, 6);
                return;
            case 28:
                spawnSprite(cell, col, row, entityDef16, 7);
                return;
            case 29:
                spawnStone(cell, col, row, 1);
                return;
            case 30:
                createSpriteTracked(cell, col, row, entityDef24, null);
                return;
            case 31:
                spawnExitArrow(cell, col, row, 0);
                return;
            case 32:
                spawnExitArrow(cell, col, row, 1);
                return;
            case 33:
                spawnExitArrow(cell, col, row, 2);
                return;
            case 34:
                spawnExitArrow(cell, col, row, 3);
                return;
            case 35:
                spawnExitArrow(cell, col, row, 4);
                return;
            case 36:
                spawnExitArrow(cell, col, row, 5);
                return;
            case 37:
                spawnExitArrow(cell, col, row, 6);
                return;
            case 38:
                spawnExitArrow(cell, col, row, 7);
                return;
            case 39:
                spawnExitArrow(cell, col, row, 8);
                return;
            case 40:
                spawnExitArrow(cell, col, row, 9);
                return;
            case 41:
                spawnExitArrow(cell, col, row, 10);
                return;
            case 42:
                spawnExitArrow(cell, col, row, 11);
                return;
            case 43:
                spawnExitArrow(cell, col, row, 12);
                return;
            case 44:
                spawnExitArrow(cell, col, row, 13);
                return;
            case 45:
                spawnExitArrow(cell, col, row, 14);
                return;
            case 46:
                spawnExitArrow(cell, col, row, 15);
                return;
            case 47:
                spawnPlayer(cell, col, row, 1);
                return;
            case 48:
                spawnPlayer(cell, col, row, 2);
                return;
            case 49:
                createSpriteAt(cell, col, row, entityDef7);
                return;
            case 50:
                createSpriteAt(cell, col, row, entityDef7);
                return;
            case 51:
                spawnSwing(cell, col, row, 1);
                return;
            case 52:
                spawnSwing(cell, col, row, 2);
                return;
            case 54:
                createSpriteTracked(cell, col, row, entityDef23, null);
                return;
            case 55:
                createSpriteTracked(cell, col, row, entityDef4, null);
                return;
            case 57:
                createSpriteFacing(cell, col, row, entityDef3, 1);
                return;
            case 58:
                createSpriteFacing(cell, col, row, entityDef3, 2);
                return;
            case 60:
                createSpriteTracked(cell, col, row, entityDef5, null);
                return;
            case 62:
                createSpriteTracked(cell, col, row, entityDef27, null);
                return;
            case 63:
                createSpriteTracked(cell, col, row, entityDef26, null);
                return;
            case 64:
                createSpriteTracked(cell, col, row, entityDef25, null);
                return;
        }
    }

    /**
     * The three passes run in a fixed order, so positions copied in the last pass already include
     * this tick's movement. Because allocEntity sets entityKinds and entityEnabled at once, an entity
     * spawned during the first pass into a higher slot has its action run in that same pass.
     */
    private static void updateEntities() {
        for (int i = 0; i < 214; i++) {
            if (entityKinds[i] != -1 && entityEnabled[i] && actions[i] >= 0) {
                runSpriteAction(i);
            }
        }
        for (int i = 0; i < 214; i++) {
            if (entityKinds[i] != -1 && entityEnabled[i] && entityActor[i] >= 0) {
                executeActionFor(entityActor[i]);
            }
        }
        for (int i = 0; i < 214; i++) {
            // This pass checks only the sprite index and not entityEnabled, so every live drawn entity
            // has its position refreshed.
            if (entityKinds[i] != -1 && entitySprite[i] >= 0) {
                loadSpriteSlot(i);
            }
        }
    }

    /**
     * Requires entitySprite[id] to be non-negative, since it is used directly as an array index;
     * both callers check this first.
     */
    private static void loadSpriteSlot(int id) {
        byte idx = entitySprite[id];
        spriteX[idx] = posX[id];
        spriteY[idx] = posY[id];
        spriteDepths[idx] = entityDepth[id];
    }

    /**
     * Codes 0 to 18, 25 and 27 call methods that take no id, so they act on shared state rather
     * than on the slot that triggered them; codes 19 to 24 and 26 receive the slot. Unknown codes
     * do nothing.
     */
    private static void runSpriteAction(int id) {
        switch (actions[id]) {
            case 0:
                walkSprite();
                return;
            case 1:
                updateVerticalState();
                return;
            case 2:
                updateHorizontalMotion();
                return;
            case 3:
                settleAtTarget();
                return;
            case 4:
                applyHorizontalSlide();
                return;
            case 5:
                updateSpringJump();
                return;
            case 6:
                updateInDoor();
                return;
            case 7:
                checkAirborneFall();
                return;
            case 8:
                updateFalling();
                return;
            case 9:
                updateZipline();
                return;
            case 10:
                updateSwing();
                return;
            case 11:
                updateTurnAround();
                return;
            case 12:
                recoverIdle();
                return;
            case 13:
                updateCart();
                return;
            case 14:
                updateRope();
                return;
            case 15:
                updateSlopeClimb();
                return;
            case 16:
                updateInPipe();
                return;
            case 17:
                slideWithCollision();
                return;
            case 18:
                updateInTunnel();
                return;
            case 19:
                swayArrow(id);
                return;
            case 20:
                steerSpring(id);
                return;
            case 21:
                tickSpriteTimer(id);
                return;
            case 22:
                removeAfterAnim(id);
                return;
            case 23:
                moveEnemy(id);
                return;
            case 24:
                tickChildSprite(id);
                return;
            case 25:
                advancePlayer();
                return;
            case 26:
                keepIfOnScreen(id);
                return;
            case 27:
                beginWalking();
                return;
            case 28:
                // Switches slot 0 to action 5 and runs that step at once, so the change takes
                // effect in this tick rather than the next.
                if (firePressed) {
                    actions[0] = 5;
                    updateSpringJump();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets element 0 of followOffsetX (horizontal) and of followOffsetY (vertical) from a mode;
     * values outside 0 to 5 leave both unchanged. For example, mode 1 with slot 0 on side 2 gives
     * 192 and 0, and with it on side 1 gives -192 and 0.
     */
    private static void setFollowOffset(int leadMode, int offset) {
        if (leadMode == 0) {
            followOffsetX[0] = 0;
            followOffsetY[0] = 0;
            return;
        }
        if (leadMode == 1) {
            followOffsetY[0] = 0;
            if (spriteSide(0) == 2) {
                followOffsetX[0] = 192;
                return;
            } else {
                followOffsetX[0] = -192;
                return;
            }
        }
        if (leadMode == 2) {
            followOffsetX[0] = 0;
            if (heroVy > 0) {
                followOffsetY[0] = 128;
                return;
            } else {
                followOffsetY[0] = -128;
                return;
            }
        }
        if (leadMode == 3) {
            followOffsetY[0] = 0;
            if (spriteSide(0) == 2) {
                // Offset by half the view width in world units minus the given offset, on the
                // facing side; with offset 0 this is a full half-view lead.
                followOffsetX[0] = toWorld(halfViewW) - offset;
                return;
            } else {
                followOffsetX[0] = (-toWorld(halfViewW)) + offset;
                return;
            }
        }
        if (leadMode == 4) {
            if (spriteSide(0) == 2) {
                followOffsetX[0] = toWorld(halfViewW) - offset;
            } else {
                followOffsetX[0] = (-toWorld(halfViewW)) + offset;
            }
            // Mode 4 adds a vertical offset of half the view height less 64 to the facing-side
            // horizontal lead of mode 3.
            followOffsetY[0] = toWorld(halfViewH) - 64;
            return;
        }
        if (leadMode == 5) {
            followOffsetX[0] = 0;
            followOffsetY[0] = toWorld(halfViewH) - offset;
        }
    }

    /**
     * Side 1 moves a side-2 entity to side 1 and side 2 does the reverse; when the entity already
     * faces that way nothing changes, so the parameter swap happens only on a real turn and the
     * pair stays matched to the side.
     */
    private static void setFacing(int id, int side) {
        if (side == 1 && spriteSide(id) == 2) {
            setMirrored(entitySprite[id], true);
            mirrorBox(id);
        } else if (side == 2 && spriteSide(id) == 1) {
            setMirrored(entitySprite[id], false);
            mirrorBox(id);
        }
    }

    /**
     * Maps (a, b) to (-b, -a); for example (3, 5) becomes (-5, -3), and a second call restores (3,
     * 5).
     */
    private static void mirrorBox(int id) {
        int tmp = hitLeft[id];
        hitLeft[id] = -hitRight[id];
        hitRight[id] = -tmp;
    }

    /**
     * Side 1 when the sprite's isMirrored flag is set, otherwise 2. Requires a drawn sprite,
     * since entitySprite is used as an index.
     */
    private static int spriteSide(int id) {
        if (isMirrored(entitySprite[id])) {
            return 1;
        }
        return 2;
    }

    // Takes a free entity slot and fills it from a definition table; returns -1 when none is free.
    private static int allocEntity(int x, int y, int[] def, int[] cached) {
        int s;
        // The search covers slots from the table's index 5 up to 214 via findFreeEntity.
        if ((s = findFreeEntity(def[5], 214)) < 0) {
            return -1;
        }
        // Counts successful allocations only, since a failed search returns before this line.
        entityCount++;
        entityKinds[s] = (byte) def[0];
        entityEnabled[s] = true;
        posX[s] = x;
        posY[s] = y;
        entityDepth[s] = 0;
        entityExtras[s] = cached;
        if (def[1] >= 0) {
            entitySprite[s] = (byte) addSprite(def[1], 0, x, y, y);
            // Copied right away so the sprite arrays hold the spawn position before the entity's
            // first tick.
            loadSpriteSlot(s);
            // With a non-negative index 2, a separate animation slot is allocated and started with
            // indexes 2 and 3; otherwise index 3 goes straight into spriteFrames and the entity has
            // no slot.
            if (def[2] >= 0) {
                entityActor[s] = (byte) allocActor(entitySprite[s]);
                setActorAction(entityActor[s], def[2], def[3], true);
            } else {
                spriteFrames[entitySprite[s]] = def[3];
                entityActor[s] = -1;
            }
            // Element 0 of the extra table, or 0 when none was passed.
            spriteExtras[entitySprite[s]] = (byte) getSpriteExtra(s, 0);
        } else {
            entitySprite[s] = -1;
            entityActor[s] = -1;
        }
        actions[s] = (byte) def[4];
        entityObject[s] = -1;
        entityLife[s] = 0;
        entityCollision[s] = def[6];
        // Must be stored before the getSpriteParam calls below, which read the table back through
        // entityDefTable.
        entityDefTable[s] = def;
        hitLeft[s] = getSpriteParam(s, 7);
        hitRight[s] = getSpriteParam(s, 8);
        hitTop[s] = getSpriteParam(s, 9);
        hitBottom[s] = getSpriteParam(s, 10);
        if (entitySprite[s] >= 0) {
            setSpriteBounds(entitySprite[s], -120, -200, 240, 240);
        }
        return s;
    }

    private static int createSpriteAt(int cell, int col, int row, int[] def) {
        return createSpriteTracked(cell, col, row, def, null);
    }

    /**
     * side follows setFacing: 1 turns to side 1, 2 turns to side 2.
     */
    private static int createSpriteFacing(int cell, int col, int row, int[] def, int side) {
        int id = createSpriteTracked(cell, col, row, def, null);
        if (id < 0) {
            return -1;
        }
        setFacing(id, side);
        return id;
    }

    // Tiles are 64 units wide; the entity stands on the bottom edge of its tile.
    private static int createSpriteTracked(int cell, int col, int row, int[] def, int[] cached) {
        // Sets the cell's sprite flag before allocating.
        setDontRepeat(cell, true);
        // For example, column 2 and row 3 give x = 2 * 64 + 32 = 160 and y = 3 * 64 + 64 - 1 =
        // 255, the centre of the tile's bottom row.
        int id = allocEntity((col * 64) + 32, ((row * 64) + 64) - 1, def, cached);
        if (id < 0) {
            return -1;
        }
        entityObject[id] = cell;
        return id;
    }

    // Keys 1 to 3 are followed by a value byte; any other byte matches only itself. 256 means not found.
    private static int lookupObjectValue(int id, int key) {
        byte[] table = getObjectData(id);
        if (table == null) {
            return 256;
        }
        int i = 0;
        // Example with table {5, 2, 9}: key 2 skips 5, finds the pair at index 1 and returns 9,
        // while key 5 returns 5. A byte is always between -128 and 127, so 256 never clashes with
        // a found value.
        while (i < table.length) {
            switch (table[i]) {
                case 1:
                case 2:
                case 3:
                    if (table[i] == key) {
                        return table[i + 1];
                    } else {
                        i += 2;
                    }
                    break;
                default:
                    if (key == table[i]) {
                        return key;
                    } else {
                        i++;
                    }
                    break;
            }
        }
        return 256;
    }

    /**
     * Reads the entity's definition table; indexes past its end give -1.
     */
    private static int getSpriteParam(int id, int index) {
        int[] data = (int[]) entityDefTable[id];
        if (index < data.length) {
            return data[index];
        }
        return -1;
    }

    /**
     * Gives 0 when no extra table was passed or the index is past its end.
     */
    private static int getSpriteExtra(int id, int index) {
        if (entityExtras[id] == null) {
            return 0;
        }
        int[] data = (int[]) entityExtras[id];
        if (index < data.length) {
            return data[index];
        }
        return 0;
    }

    /**
     * Spawns at slot 0's position from entityDef18, with a non-looping animation, and stores
     * remaining as given.
     */
    private static void spawnChildSprite(int remaining) {
        int id = allocEntity(posX[0], posY[0], entityDef18, null);
        if (id < 0) {
            return;
        }
        setActorLoops(entityActor[id], false);
        entityChainCount[id] = remaining;
    }

    /**
     * Spawns a child only when a chain count remains, the animation is on frame 1 and isReady
     * allows it; the entity is removed once its animation stops repeating.
     */
    private static void tickChildSprite(int id) {
        if (entityChainCount[id] != 0 && getActorFrame(entityActor[id]) == 1 && isReady()) {
            spawnChildSprite(entityChainCount[id] - 1);
        }
        if (!isActionRunning(entityActor[id])) {
            removeEntity(id);
        }
    }

    /**
     * The value 3 reaches spriteDepths on every position copy.
     */
    private static final void spawnGrain(int cell, int col, int row) {
        int id;
        id = createSpriteTracked(cell, col, row, entityDef1, null);
        if (id < 0) {
            return;
        }
        entityDepth[id] = 3;
    }

    /**
     * Does nothing once more than 7 are counted. The new entity starts non-drawable on a non-looping
     * animation at frame 1, with life as its countdown.
     */
    private static void spawnScatterSprite(int x, int y, int life) {
        int id;
        if (activeSpawns > 7) {
            return;
        }
        activeSpawns++;
        if ((id = allocEntity(x, y, entityDef20, null)) < 0) {
            return;
        }
        setActorLoops(entityActor[id], false);
        setActionFrame(entityActor[id], 1);
        entityLife[id] = life;
        setDrawable(entitySprite[id], false);
    }

    /**
     * While entityLife is not negative it counts down, and when it first drops below zero the entity
     * becomes drawable, plays its animation with 2 repeats and releases one count, then scatters
     * randomInRange(1, 3) new sprites within 64 units each way. Life 2 fires on the third tick (2
     * to 1, 1 to 0, 0 to -1). After that the entity waits for the animation to finish and removes
     * itself; the activeSpawns cap bounds the chain.
     */
    private static void tickSpriteTimer(int id) {
        if (entityLife[id] >= 0) {
            entityLife[id]--;
            if (entityLife[id] < 0) {
                setActorDelay(entityActor[id], 2);
                setDrawable(entitySprite[id], true);
                activeSpawns--;
                int count = randomInRange(1, 3);
                for (int i = 0; i < count; i++) {
                    int x = randomInRange(-64, 64);
                    int y = randomInRange(-64, 64);
                    int life = randomInRange(2, 8);
                    spawnScatterSprite(posX[id] + x, posY[id] + y, life);
                }
                return;
            }
            return;
        }
        if (!isActionRunning(entityActor[id])) {
            removeEntity(id);
        }
    }

    /**
     * side goes to spawnArrowAt at the tile's horizontal centre and fromTiles(row), and the
     * returned value is kept in entityCompanion.
     */
    private static void spawnStone(int cell, int col, int row, int side) {
        int id;
        id = createSpriteTracked(cell, col, row, entityDef2, null);
        if (id < 0) {
            return;
        }
        int arrow = spawnArrowAt(fromTiles(col) + 32, fromTiles(row), side);
        if (arrow < 0) {
            removeEntity(id);
            return;
        }
        entityCompanion[id] = arrow;
    }

    private static void spawnEdgeSprite(int cell, int col, int row) {
        int id;
        createSpriteTracked(cell, col, row, entityDef15, null);
        // Finds the tile index linked to this cell for key 65, whose objectX and objectY
        // bytes, read unsigned, give a partner column and row.
        int partnerIndex = findTileIndex(cell, 65);
        int partnerCol = objectX[partnerIndex] & 255;
        int partnerRow = objectY[partnerIndex] & 255;
        // A partner to the right places the extra sprite two columns right; otherwise it goes one
        // column left and is flipped to side 1. When the row gap plus one equals the column gap it
        // sits 32 units lower on frame 1, otherwise 16. Example: col 5, row 4, partner 8 and 6
        // give 3 and 3, so it spawns at fromTiles(7) and fromTiles(2) + 32.
        if (partnerCol - col > 0) {
            if ((partnerRow - row) + 1 == partnerCol - col) {
                int id2 = allocEntity(fromTiles(col + 2), fromTiles(row - 2) + 32, entityDef21, null);
                if (id2 < 0) {
                    return;
                }
                setActionFrame(entityActor[id2], 1);
                return;
            } else {
                allocEntity(fromTiles(col + 2), fromTiles(row - 2) + 16, entityDef21, null);
                return;
            }
        }
        if ((partnerRow - row) + 1 == col - partnerCol) {
            int id3 = allocEntity(fromTiles(col - 1), fromTiles(row - 2) + 32, entityDef21, null);
            if (id3 < 0) {
                return;
            }
            setActionFrame(entityActor[id3], 1);
            setFacing(id3, 1);
            return;
        } else {
            id = allocEntity(fromTiles(col - 1), fromTiles(row - 2) + 16, entityDef21, null);
            if (id < 0) {
                return;
            }
            setFacing(id, 1);
            return;
        }
    }

    /**
     * Keeps the entity until its animation stops repeating, then removes it.
     */
    private static void removeAfterAnim(int id) {
        if (!isActionRunning(entityActor[id])) {
            removeEntity(id);
        }
    }

    /**
     * Flips slot 0, not the returned id, so it expects this entity to occupy slot 0. It also
     * resets the carry flag, the movement bounds and clamps, the follow target, and the horizontal
     * camera lead, then centres the view.
     */
    private static void spawnPlayer(int cell, int col, int row, int dir) {
        createSpriteTracked(cell, col, row, entityDef0, null);
        setFacing(0, dir);
        carrying = false;
        boundLeft = 0;
        boundTop = -15;
        boundBottom = 257;
        boundRight = 257;
        clampMinX = 0;
        clampMaxX = 16448;
        clampMinY = 0;
        clampMaxY = 16448;
        setFollowTarget(0, 0);
        setFollowOffset(1, 0);
        centerOnFollow(0);
        followTarget = 0;
        heroVx = 16;
    }

    private static void beginWalking() {
        resumeWalking();
    }

    /**
     * Sets slot 0 walking: animation 1 with 2, a 16-unit step in the facing direction, and action
     * 0, which is walkSprite. When autoPlay is set the camera lead is left as it is.
     */
    private static void resumeWalking() {
        setActorAction(entityActor[0], 1, 2, true);
        heroVx = spriteSide(0) == 2 ? 16 : -16;
        if (!autoPlay) {
            setFollowOffset(1, 0);
        }
        actions[0] = 0;
    }

    /**
     * Aims slot 0 at a target and hands it to action 25, advancePlayer; a negative step adds 64 to
     * targetX. startFullSlide is the same except that the step is not doubled.
     */
    private static void startHalfSlide(int col, int row, int step) {
        setFollowOffset(1, 0);
        targetX = fromTiles(col + (step * 256 * 2));
        targetY = fromTiles(row + 256);
        if (step < 0) {
            targetX += 64;
        }
        setActorAction(entityActor[0], 31, 2, true);
        actions[0] = 25;
    }

    private static void slideRightUpper(int tileX, int tileY, int step) {
        // The vertical nudge depends on where slot 0 sits in its 64-unit tile; for example posX
        // 100 and step 2 give 100 % 64 = 36, halved to 18, so posY grows by 2 + 1 + 18 = 21.
        posY[0] += step + 1 + ((posX[0] % 64) >> 1);
        setFacing(0, 2);
        startHalfSlide(tileX, tileY, 1);
    }

    private static void slideLeftUpper(int tileX, int tileY, int step) {
        posY[0] += step + 1 + 32 - ((posX[0] % 64) >> 1);
        setFacing(0, 1);
        startHalfSlide(tileX, tileY, -1);
    }

    private static void slideRightLower(int tileX, int tileY, int step) {
        posY[0] += step + 1 + 32 + ((posX[0] % 64) >> 1);
        setFacing(0, 2);
        startHalfSlide(tileX + 1, tileY + 1, 1);
    }

    private static void slideLeftLower(int tileX, int tileY, int step) {
        posY[0] += step + 1 + 64 - ((posX[0] % 64) >> 1);
        setFacing(0, 1);
        startHalfSlide(tileX - 1, tileY + 1, -1);
    }

    private static void startFullSlide(int col, int row, int step) {
        setFollowOffset(1, 0);
        targetX = fromTiles(col + (step * 256));
        targetY = fromTiles(row + 256);
        if (step < 0) {
            targetX += 64;
        }
        setActorAction(entityActor[0], 31, 2, true);
        actions[0] = 25;
    }

    private static void slideRightFull(int tileX, int tileY, int step) {
        // With posX 100 and step 2, posY grows by 2 + 1 + 36 = 39; slideLeftFull uses 64 - 36
        // instead.
        posY[0] += step + 1 + (posX[0] % 64);
        setFacing(0, 2);
        startFullSlide(tileX, tileY, 1);
    }

    private static void slideLeftFull(int tileX, int tileY, int step) {
        posY[0] += step + 1 + 64 - (posX[0] % 64);
        setFacing(0, 1);
        startFullSlide(tileX, tileY, -1);
    }

    /**
     * Each tick moves slot 0 by heroVx and probes the tile one unit below its feet.
     */
    private static void walkSprite() {
        int tile;
        posX[0] += heroVx;
        // No tile below: slot 0 moves a further 64 units in its facing direction, clears its move
        // state, starts animation 161 and switches to action 7, checkAirborneFall.
        if ((tile = getTileAt(0, toTiles(posX[0]), toTiles(posY[0] + 1))) == 0) {
            posX[0] += spriteSide(0) == 2 ? 64 : -64;
            setMoveState(0, 0, 0);
            setActorAction(entityActor[0], 161, 0, false);
            actions[0] = 7;
            return;
        }
        // Flag 2 ends the round; flags 11, 13, 14 and 16 undo this tick's step and reset facing,
        // and other flags keep the step.
        switch (getTileFlags(tile)) {
            case 2:
                endRound();
                return;
            case 11:
            case 16:
                posX[0] -= heroVx;
                jumpForward();
                return;
            case 13:
            case 14:
                posX[0] -= heroVx;
                jumpForward();
                return;
            default:
                return;
        }
    }

    /**
     * Clears facingDir to -1, starts slot 0 moving at the given velocity, records the jump's rise
     * and switches slot 0 to action 1, updateVerticalState, with animation 165.
     */
    private static void startJump(int vx, int vy) {
        facingDir = -1;
        setMoveState(vx, vy, 0);
        initJumpRise();
        setActorAction(entityActor[0], 165, 0, false);
        actions[0] = 1;
    }

	private static int pendingState;
	private static int soundIndex = 0;
	private static long lastTickTime = 0L;
	private static byte paintState = 0;
	public static byte[] resourceData;
	private static int pendingSpawn;
	public static byte[] slotFrames;
	private static int spriteCount;
	private static boolean upKeyHeld;
	private static boolean downKeyHeld;
	private static boolean leftKeyHeld;
	private static boolean rightKeyHeld;
	private static boolean actionHeld;
	private static int frameCounter;
	/**
	 * Slot of the object actor 0 is currently bound to; every interaction handler overwrites it.
	 */
	private static int activeEntity;
	/**
	 * jumpStartY is the height at which a rise began and riseThreshold is the rise threshold. Both are
	 * set together by initJumpRise and read by updateVerticalState.
	 */
	private static int jumpStartY;
	private static int riseThreshold;
	private static int exitFrame;
	private static boolean exitPressed;
	private static int frameStepTimer;
	private static int releaseFrame;
	private static int ziplineStep;
	private static int heldDirection;
	/**
	 * Bit set built by setMoveState from its flags and movingFlag; applyMovement clears it to 0 once
	 * vertical motion is blocked.
	 */
	private static int moveFlags;
	private static int cartStep;
	private static int springMinX;
	private static int springMaxX;
	private static int lastAction;
    /*
     * Runs the per-frame movement and state logic for a player entity on a full-screen canvas, with
     * all world state kept in static fields that every method shares. Entity 0 is the player, and
     * activeEntity indexes the object it is currently working with. Parallel arrays such as posX,
     * posY, entityActor and actions hold each entity's position, animation slot and state code. Each
     * update method handles one player state: it reads the held-key flags, moves the player by
     * heroVx and heroVy, and sets actions[0] to pick the next state once a target or
     * obstacle is reached. Several handlers call endRound, which stops the current sound, clears
     * entityEnabled and launches the player into state 8.
     */
	private static void jumpForward(){
		// Side 1 gets a horizontal value of -16 and any other side gets +16, while the -40 is the
		// same for both sides.
		if (spriteSide(0) == 1) startJump(-16, -40);
		else startJump(16, -40);
	}

	// sums the remaining upward steps of the jump to get the rise threshold
	private static void initJumpRise(){
		int step = heroVy;
		int total = 0;
		// Adds the size of each step from heroVy up toward zero in increments of 8. For
		// example, -24 gives 24+16+8 = 48, so riseThreshold = 48*75/100 = 36. A step of zero or above
		// leaves the total at 0.
		for (; step < 0; step += 8) total -= step;
		jumpStartY = posY[0];
		riseThreshold = total * 75 / 100;
	}

	private static void updateVerticalState(){
		// When landOnSlope reports that it handled the step, the frame's vertical update is
		// skipped entirely.
		if (landOnSlope(heroVy)) return;
		updateMovement();
		// While rising, frame 0 moves to 1 once the height risen (jumpStartY - posY[0]) passes
		// riseThreshold. After the top, frame 1 moves to 2, and frame 2 moves to 3 once the height
		// drops back under riseThreshold.
		if (heroVy < 0) {
			if (getActorFrame(entityActor[0]) == 0) {
				if (jumpStartY - posY[0] > riseThreshold) {
					setActionFrame(entityActor[0], 1);
				}
			}
		} else {
			if (getActorFrame(entityActor[0]) == 1) {
				setActionFrame(entityActor[0], 2);
			} else if (getActorFrame(entityActor[0]) == 2) {
				if (jumpStartY - posY[0] < riseThreshold) {
					setActionFrame(entityActor[0], 3);
				}
			}
		}
		if (moveFlags == 0) resumeWalking();
	}

	private static void updateHorizontalMotion(){
		// The up and down keys change posY through slideY here, while the horizontal motion
		// comes only from heroVx.
		if (upKeyHeld) posY[0] += slideY(-8);
		else if (downKeyHeld) posY[0] += slideY(8);

		posX[0] += heroVx;
		// Side 2 travels toward larger x and side 1 toward smaller x. The >= and <= tests catch an
		// overshoot, which is then snapped back to targetX.
		if (spriteSide(0) == 2 && posX[0] >= targetX || spriteSide(0) == 1 && posX[0] <= targetX) {
			bottomArrowVisible = false; topArrowVisible = false;
			posX[0] = targetX; resetCamera();
			setDropDirection();
		}
	}

	private static void setDropDirection(){
		// The direction of the 8-pixel step depends on where targetY lies, and when posY[0]
		// already equals targetY the step is +8.
		if (targetY < posY[0]) heroVy = -8;
		else heroVy = 8;
		actions[0] = 3;
	}

	private static void settleAtTarget(){
		posY[0] += heroVy;
		// Once the player reaches or passes targetY, it is snapped there and the active sprite is
		// moved to the player's position and made drawable.
		if (heroVy < 0 && posY[0] <= targetY || heroVy > 0 && posY[0] >= targetY) {
			posY[0] = targetY; posX[activeEntity] = posX[0]; posY[activeEntity] = posY[0];
			hitTop[0] = -102; hitBottom[0] = 0;
			setDrawable(entitySprite[activeEntity], true);
			jumpForward();
		}
	}

	private static void applyHorizontalSlide(){
		// A reverse key flips heroVx only when the player is moving the other way, so
		// holding the key in the current direction changes nothing.
		if (leftKeyHeld && heroVx > 0) {
			heroVx = -heroVx;
		} else if (rightKeyHeld && heroVx < 0) {
			heroVx = -heroVx;
		}
		posX[0] += slideHorizontal(heroVx);
		int tmp;
		// slideDown returns a shorter step when something blocks the way. In that case the player
		// lands, with hitBottom[0] added to the allowed part of the step, and the landing logic
		// runs.
		if ((tmp = slideDown(heroVy)) != heroVy) {
			posY[0] += hitBottom[0] + tmp;
			hitTop[0] = -102; hitBottom[0] = 0;
			rightArrowVisible = false; leftArrowVisible = false;
			resetCamera();
			handleLanding();
		} else {
			posY[0] += heroVy;
		}
	}

	private static void updateSpringJump(){
		if (moveFlags != 0) {
			updateMovement();
		}
		// Turns the sprite to match the sign of heroVx, and a zero offset keeps the current
		// facing.
		if (heroVx < 0 && spriteSide(0) == 2) {
			setFacing(0, 1);
		} else if (heroVx > 0 && spriteSide(0) == 1) {
			setFacing(0, 2);
		}
		updateJumpAnim();
		if (moveFlags == 0) {
			handleLanding();
		}
	}

	private static void handleLanding(){
		// A facingDir of -1 means the facing follows heroVx. Any other value is applied as the
		// facing directly.
		if (facingDir == -1) {
			if (heroVx > 0) setFacing(0, 2);
			else if (heroVx < 0) setFacing(0, 1);
		} else {
			setFacing(0, facingDir);
		}
		if (autoPlay) {
			// With autoPlay set and x inside [springMinX, springMaxX], matching the active
			// sprite's height ends the round. Otherwise the player is relaunched with a vertical
			// value of -48, using 8 in the facing direction if it has no horizontal speed.
			if (posX[0] >= springMinX && posX[0] <= springMaxX) {
				if (posY[0] == posY[activeEntity]) {
					endRound(); return;
				} else {
					if (heroVx == 0) {
						if (spriteSide(0) == 2) heroVx = 8;
						else heroVx = -8;
					}
					setMoveState(heroVx, -48, bounceFlag);
					firePressed = false;
					return;
				}
			} else {
				// Leaving the x range breaks the autoPlay link and clears the follow state of both
				// entities.
				resetCamera();
				autoPlay = false; entityCollision[activeEntity] = -1;
				actions[activeEntity] = -1; rightArrowVisible = false; leftArrowVisible = false;
				followEntity[0] = 0; followOffsetY[0] = 0; followOffsetX[0] = 0;
				setFollowAnchor(0, -1, 0);
			}
		}
		resumeWalking();
	}

	private static void updateJumpAnim(){
		// Rising resets frame 4 to 0. When not rising, slot head 165 steps its frame 0→1→2 once
		// per call, and at frame 2 the slot switches to head 216.
		if (heroVy < 0) {
			if (getActorFrame(entityActor[0]) == 4) {
				setActionFrame(entityActor[0], 0);
				return;
			}
		} else {
			if (getActionId(entityActor[0]) == 165) {
				if (getActorFrame(entityActor[0]) == 0) {
					setActionFrame(entityActor[0], 1);
					return;
				} else if (getActorFrame(entityActor[0]) == 1) {
					setActionFrame(entityActor[0], 2);
					return;
				} else if (getActorFrame(entityActor[0]) == 2) {
					setActorAction(entityActor[0], 216, 2, true);
				}
			}
		}
	}

	private static void updateInDoor(){
		int fr = getActorFrame(entityActor[0]), dir = 1;
		// Frames above 10 are mirrored back, so frame 13 becomes 7 and t becomes -1, to show the
		// frame is counting down.
		if (fr > 10) {
			dir = -1;
			fr = 10 + (10 - fr);
		}
		// canGrab is set when the folded frame equals exitFrame or sits one step before it in
		// the current direction, and only while no press is latched.
		if (!exitPressed && (fr == exitFrame || dir > 0 && fr + 1 == exitFrame || dir < 0 && fr - 1 == exitFrame)) {
			canGrab = true;
		} else canGrab = false;
		// Pressing key 32 latches exitPressed only when canGrab is set. A press at any other time
		// ends the round.
		if (isKeyDown(32) && !exitPressed) {
			if (canGrab) {
				exitPressed = true;
			} else {
				setActorDelay(entityActor[activeEntity], 0); entityDepth[activeEntity] = 1; endRound();
			}
		}
		if (exitPressed && fr == exitFrame) {
			canGrab = false; setActorDelay(entityActor[activeEntity], 0); entityDepth[activeEntity] = 1;
			int ax = lookupObjectValue(entityObject[activeEntity], 2);
			int ay = lookupObjectValue(entityObject[activeEntity], 3);
			// A value of 256 from lookupObjectValue is replaced by a launch velocity computed from
			// doorLaunchDirections. sinTable holds pairs at 2k and 2k+1, and each entry is scaled by
			// 96/65536.
			if (ax == 256) {
				ax = sinTable[doorLaunchDirections[fr] << 1] * 96 >> 16;
			}
			if (ay == 256) {
				ay = sinTable[(doorLaunchDirections[fr] << 1) + 1] * 96 >> 16;
			}
			setActorAction(entityActor[0], 216, 2, true);
			setMoveState(ax, ay, 0); facingDir = -1; setFollowOffset(0, 0); actions[0] = 7;
			applyPushDirection(ax); spawnChildSprite(4);
		}
	}

	private static void applyPushDirection(int pushX){
		if (pushX > 0) setFacing(0, 2);
		else if (pushX < 0) setFacing(0, 1);
	}

	private static void updateInPipe(){
		int fr = getActorFrame(entityActor[0]);
		// Frames wrap modulo 8 here, so frame 7 is one step before exitFrame 0. Because &&
		// binds tighter than ||, the one-step-before test sets canGrab even while a press is
		// latched.
		if (!exitPressed && fr == exitFrame || (fr + 1) % 8 == exitFrame) {
			canGrab = true;
		} else canGrab = false;
		if (isKeyDown(32) && !exitPressed) {
			if (canGrab) {
				exitPressed = true;
			} else {
				setActorDelay(entityActor[activeEntity], 0); endRound();
			}
		}
		if (exitPressed && fr == exitFrame) {
			canGrab = false;
			setActorDelay(entityActor[activeEntity], 0);
			setActorAction(entityActor[0], 216, 2, true);
			// The launch velocity comes from the pipeLaunchDirections pair in sinTable, scaled by 64/65536.
			heroVx = sinTable[pipeLaunchDirections[fr] << 1] * 64 >> 16; heroVy = sinTable[(pipeLaunchDirections[fr] << 1) + 1] * 64 >> 16; actions[0] = 17;
			applyPushDirection(heroVx);
			spawnChildSprite(4);
		}
	}

	private static void slideWithCollision(){
		setDrawable(entitySprite[0], true);
		posX[0] += heroVx;
		int tmp;
		posY[0] += (tmp = slideDown(heroVy));
		// A shortened vertical step means the slide hit ground, so the landing logic takes over.
		if (Math.abs(tmp) < Math.abs(heroVy)) {
			handleLanding();
		}
	}

	private static void checkAirborneFall(){
		setDrawable(entitySprite[0], true);
		if (landOnSlope(heroVy)) return;
		updateMovement();
		if (moveFlags == 0) {
			handleLanding();
		}
	}

	private static void updateSwing(){
		// Holding key 32 adds 12 energy per frame up to 100, and releasing it drains 4 per frame
		// down to 0. Starting from 0, the 80 threshold is crossed on the seventh frame, at 84.
		if (isKeyDown(32)) energy = Math.min(energy + 12, 100);
		else energy = Math.max(0, energy - 4);
		if (energy == 0) {
			endRound(); return;
		}
		// frameStepTimer counts frames in both branches and is reset only after it passes 16. At 80
		// energy or more, the frame advances every 17 frames, and at or above 80 with the frame
		// already at releaseFrame, the retreat launch runs.
		if (energy >= 80) {
			frameStepTimer++;
			if (frameStepTimer > 16) {
				if (getActorFrame(entityActor[0]) == releaseFrame) {
					canGrab = false;
					setActorAction(entityActor[activeEntity], 203, 0, false);
					// The view is widened to cover the active sprite and targetX, with a margin of
					// 320 beyond the sprite and 192 beyond the target.
					if (posX[activeEntity] < targetX) setViewX(posX[activeEntity] - 320, targetX + 192);
					else setViewX(targetX - 192, posX[activeEntity] + 320);
					if (spriteSide(0) == 2) heroVx = -8;
					else heroVx = 8;
					hitLeft[0] = -70; hitRight[0] = 56; hitTop[0] = -112; hitBottom[0] = 16; entityDepth[0] = 0;
					heroVy = -8; actions[0] = 11; rightArrowVisible = true; leftArrowVisible = true;
					return;
				}
				frameStepTimer = 0; setActionFrame(entityActor[0], getActorFrame(entityActor[0]) + 1);
			}
		} else {
			frameStepTimer++;
			if (frameStepTimer > 16) {
				if (getActorFrame(entityActor[0]) > 0) {
					setActionFrame(entityActor[0], getActorFrame(entityActor[0]) - 1);
				}
				frameStepTimer = 0;
			}
		}
	}

	private static void updateRope(){
		if (isKeyDown(32)) {
			energy = Math.min(energy + 12, 100);
		} else energy = Math.max(0, energy - 4);
		// Unlike the retreat variant, running out of energy ends the round only when the active
		// sprite's frame has also dropped to 0.
		if (energy == 0 && getActorFrame(entityActor[activeEntity]) == 0) {
			endRound(); return;
		}
		if (energy >= 80) {
			frameStepTimer++;
			if (frameStepTimer > 16) {
				if (getActorFrame(entityActor[activeEntity]) == releaseFrame) {
					canGrab = false;
					setActionFrame(entityActor[activeEntity], 0);
					int vx, vy;
					// The launch velocity is read from the data of the entity that entityOwner
					// links to, not from the active sprite itself.
					vx = lookupObjectValue(entityObject[entityOwner[activeEntity]], 2);
					vy = lookupObjectValue(entityObject[entityOwner[activeEntity]], 3);
					facingDir = -1;
					setActorAction(entityActor[0], 216, 2, true); spawnChildSprite(4);
					setMoveState(vx, vy, 0); entityDepth[0] = 0;
					actions[0] = 7;
					return;
				}
				frameStepTimer = 0; setActionFrame(entityActor[activeEntity], getActorFrame(entityActor[activeEntity]) + 1);
			}
		} else {
			frameStepTimer++;
			if (frameStepTimer > 16) {
				if (getActorFrame(entityActor[activeEntity]) > 0) {
					setActionFrame(entityActor[activeEntity], getActorFrame(entityActor[activeEntity]) - 1);
				}
				frameStepTimer = 0;
			}
		}
	}

	private static void updateTurnAround(){
		// This state has two phases. The first climbs with collision until posY[0] is at or above
		// targetY. The second walks at 8 per frame toward targetX and then switches to state 12.
		if (posY[0] == targetY) {
			posX[0] += heroVx;
			if (spriteSide(0) == 2 && posX[0] >= targetX || spriteSide(0) == 1 && posX[0] <= targetX) {
				hitLeft[0] = -48; hitRight[0] = 48; hitTop[0] = -102; hitBottom[0] = 0;
				posX[0] = targetX; setActorAction(entityActor[0], 89, 2, false); actions[0] = 12;
			}
		} else {
			if (leftKeyHeld && heroVx > 0 || rightKeyHeld && heroVx < 0) heroVx = -heroVx;
			posX[0] += slideHorizontal(heroVx);
			posY[0] += slideDown(heroVy);
			if (posY[0] <= targetY) {
				if (targetX > posX[0]) heroVx = 8;
				else heroVx = -8;
				posY[0] = targetY; resetCamera();
				rightArrowVisible = false; leftArrowVisible = false;
			}
		}
	}

	private static void recoverIdle(){
		// Once the slot has no repeats left, the player is stopped and handed to state 7.
		if (!isActionRunning(entityActor[0])) {
			setMoveState(0, 0, 0); actions[0] = 7;
		}
	}

	private static void endRound(){
		canGrab = false; bottomArrowVisible = false; topArrowVisible = false; rightArrowVisible = false;
		leftArrowVisible = false;
		stopCurrentSound(); vibrate(1000);
		startSound(3);

		entityCollision[0] = -1; entityDepth[0] = 0;
		// In state 2 the active sprite sits at the player's position, so it is placed there and
		// made drawable before the player is launched.
		if (actions[0] == 2) {
			posX[activeEntity] = posX[0]; posY[activeEntity] = posY[0];
			setDrawable(entitySprite[activeEntity], true);
		}
		// Clears the first 214 entityEnabled entries and then marks entry 0 again, so only the player
		// remains entityEnabled.
		for (int i = 0; i < 214; i++) entityEnabled[i] = false;
		entityEnabled[0] = true;

		setFollowOffset(0, 0); setFollowTarget(0, -1);
		canGrab = false; setActorAction(entityActor[0], 113, 2, true);
		// The launch uses a horizontal value of 4 toward the facing side and a vertical value of
		// -60.
		if (spriteSide(0) == 2) setMoveState(4, -60, noClipFlag);
		else setMoveState(-4, -60, noClipFlag);
		actions[0] = 8;
	}

	private static void updateFalling(){
		updateMovement();
		if (heroVy > 0) {
			// Head 34 is set only once, on the first descending frame, because later frames
			// already have that head.
			if (getActionId(entityActor[0]) != 34) {
				applyPushDirection(heroVx);
				setActorAction(entityActor[0], 34, 0, false);
			}
		}
		// Leaving the screen moves the player to state -1 and sets endDelay to 16.
		if (!isSpriteVisible(entitySprite[0])) {
			roundOver = true; endDelay = 16;
			levelFailed = true; actions[0] = -1;
		}
	}

	private static void updateZipline(){
		// ziplineStep moves the player toward targetX and is clamped on overshoot. The active
		// sprite copies the player's x each frame.
		posX[0] += ziplineStep;
		if (ziplineStep > 0 && posX[0] >= targetX || ziplineStep < 0 && posX[0] <= targetX) {
			posX[0] = targetX;
		}

		posX[activeEntity] = posX[0];
		if (moveFlags != 0) {
			updateJumpAnim(); updateMovement();
			// While airborne, the player lands on a surface 32 pixels above the active sprite's y.
			if (posY[0] >= posY[activeEntity] - 32) {
				posY[0] = posY[activeEntity] - 32;
				moveFlags = 0;
				setActorAction(entityActor[0], 87, 0, false);
			}
		}
		if (downKeyHeld && moveFlags == 0 && posX[0] != targetX) {
			// The halving from -102 to -51 happens only once, until the else branch restores -102.
			if (hitTop[0] == -102) hitTop[0] >>= 1;
			setActorAction(entityActor[0], 98, 0, false);
		} else {
			hitTop[0] = -102;
			if (moveFlags == 0) setActorAction(entityActor[0], 87, 0, false);
		}
		if ((actionHeld || upKeyHeld) && moveFlags == 0 && posX[0] != targetX) {
			setActorAction(entityActor[0], 165, 0, false);
			setMoveState(0, -60, noClipFlag);
		}
		if (moveFlags == 0 && posX[0] == targetX) {
			setActorAction(entityActor[activeEntity], 144, 2, false);
			bottomArrowVisible = false; topArrowVisible = false; jumpForward();
		}
	}
	private static void updateCart(){
		posX[activeEntity] += cartStep;
		posX[0] += cartStep;
		if (cartStep > 0 && posX[activeEntity] >= targetX || cartStep < 0 && posX[activeEntity] <= targetX) {
			rightArrowVisible = false; leftArrowVisible = false;
			setActorAction(entityActor[activeEntity], 205, 0, false);
			posX[activeEntity] = targetX; posX[0] = targetX;
			jumpForward();
		} else {
			// heroVx is an 8.8 fixed-point speed. Each frame it is pulled 32 toward the
			// sprite, each key press adds or subtracts 256 (one pixel), and the result is clamped
			// to ±maxSpeed. For example, 300>>8 moves 1 pixel, while -300>>8 moves -2 because
			// the shift rounds down.
			if (posX[0] <= posX[activeEntity]) heroVx -= 32;
			else heroVx += 32;

			if (leftKeyHeld) heroVx -= 256;
			else if (rightKeyHeld) heroVx += 256;
			if (heroVx >= maxSpeed) heroVx = maxSpeed;
			else if (heroVx < -maxSpeed) heroVx = -maxSpeed;
			posX[0] += heroVx >> 8;
			int gap;
			// A gap of 96 or more ends the round. A gap of 32 or less puts the player 128 above
			// the sprite with head 93. Gaps in between drop the player by 4, or by 16 once the gap
			// reaches 64, with head 43.
			if ((gap = Math.abs(posX[activeEntity] - posX[0])) >= 96) {
				endRound(); return;
			} else if (gap <= 32) {
				posY[0] = posY[activeEntity] - 128;
				if (getActionId(entityActor[0]) != 93) {
					setActorAction(entityActor[0], 93, 2, true);
				}
			} else {
				if (gap >= 64) {
					posY[0] = posY[activeEntity] - 128 + 16;
				} else {
					posY[0] = posY[activeEntity] - 128 + 4;
				}
				if (getActionId(entityActor[0]) != 43) {
					setActorAction(entityActor[0], 43, 2, true);
				}
			}
		}
	}
	private static void updateSlopeClimb(){
		// The climb speed grows by 1 each frame up to 31. traceLine moves along the line to the
		// target and writes the new position into moveResult.
		heroVy++;
		heroVy = Math.min(heroVy, 31);
		int r = traceLine(moveResult, posX[0], posY[0], targetX, targetY, heroVy);
		posX[0] = moveResult[0]; posY[0] = moveResult[1];
		// A return smaller than the requested step ends the climb. The active sprite is placed at
		// the traced point and the player goes to state 7.
		if (r < heroVy) {
			hitTop[0] -= 128;
			hitBottom[0] -= 128;
			posX[activeEntity] = moveResult[0];
			posY[activeEntity] = moveResult[1];
			setDrawable(entitySprite[activeEntity], true);
			posY[0] += 128;
			posX[0] = targetX;
			setMoveState(0, 0, 0);
			setActorAction(entityActor[0], 161, 0, false);
			actions[0] = 7;
		}
	}
	private static void updateInTunnel(){
		if (heroVx < 0) setFacing(0, 1);
		else setFacing(0, 2);
		if (heroVx != 0) setFollowOffset(1, 0);
		else if (heroVy != 0) setFollowOffset(2, 0);
		else setFollowOffset(0, 0);

		// heldDirection records the held direction as a bit: left 1, up 2, right 4, down 8. These
		// match the flag bits openLeft=1, openUp=2, openRight=4, openDown=8 built below.
		if (leftKeyHeld) heldDirection = 1;
		else if (rightKeyHeld) heldDirection = 4;
		else if (upKeyHeld) heldDirection = 2;
		else if (downKeyHeld) heldDirection = 8;
		int ax0, ay0, ax1, ay1;
		ax0 = toTiles(posX[0]); ax1 = toTiles(posX[0] + heroVx);
		// The tile tests use the point 48 above posY. When a step stays inside the same tile, the
		// player moves freely.
		ay0 = toTiles(posY[0] - 48); ay1 = toTiles(posY[0] - 48 + heroVy);
		if (ax0 == ax1 && ay0 == ay1) {
			posX[0] += heroVx; posY[0] += heroVy;
			return;
		}
		int bx, by;
		if (heroVx > 0) {
			bx = ax0 + 1; by = ay0 + 1;
		} else if (heroVx < 0) {
			bx = ax0; ax0--; by = ay0 + 1;
		} else if (heroVy > 0) {
			bx = ax0 + 1; by = ay0 + 1;
		} else {
			bx = ax0 + 1; by = ay0; ay0--;
		}
		// A zero tile id beside the direction of travel hands the current velocity to state 7.
		if (heroVx < 0 && getTileAt(0, bx, ay0) == 0 ||
			(heroVx > 0 && getTileAt(0, ax0, ay0) == 0) ||
			(heroVy > 0 && getTileAt(0, ax0, ay0) == 0)) {
			if (facingDir != 0) setFacing(0, facingDir);
			setMoveState(heroVx, heroVy, 0); actions[0] = 7;
			return;
		}
		// collect the open sides from the tunnel flags of the surrounding tiles
		boolean openLeft = false, openRight = false, openUp = false, openDown = false;
		int t;
		if ((t = getTileFlagsAt(ax0, ay0, 0)) == 3) {
			openLeft = true; openUp = true;
		}
		if ((t = getTileFlagsAt(bx, ay0, 0)) == 4) {
			openRight = true; openUp = true;
		}
		if ((t = getTileFlagsAt(ax0, by, 0)) == 5) {
			openLeft = true; openDown = true;
		}
		if ((t = getTileFlagsAt(bx, by, 0)) == 6) {
			openRight = true; openDown = true;
		}
		if ((t = getTileFlagsAt(ax0, ay0, 0)) == 7 || t == 9) {
			openLeft = true; openRight = true;
		}
		if ((t = getTileFlagsAt(ax0, ay0, 0)) == 8 || t == 10) {
			openUp = true; openDown = true;
		}
		// Flags 5 (a and b) and 10 (c and d) let the move through unchanged.
		int flag = 0;
		if (openLeft) flag |= 1; if (openRight) flag |= 4;
		if (openUp) flag |= 2; if (openDown) flag |= 8;
		if (flag == 5 || flag == 10) {
			posX[0] += heroVx; posY[0] += heroVy; return;
		}
		// Clears the bit on the side the motion comes from. For example, moving right with flag 3
		// clears bit 1 and leaves 2, a single side, which goes to turnInTunnel.
		if (heroVx > 0) flag &= ~1;
		else if (heroVx < 0) flag &= ~4;
		else if (heroVy > 0) flag &= ~2;
		else if (heroVy < 0) flag &= ~8;
		if (flag == 0 || flag == 15) {
			posX[0] += heroVx; posY[0] += heroVy; return;
		} else if (flag == 1 || flag == 2 || flag == 4 || flag == 8) {
			turnInTunnel(ax0, ay0, flag); return;
		} else if ((flag & heldDirection) > 0) {
			if (heroVx > 0 && heldDirection == 4 || heroVx < 0 && heldDirection == 1
				|| heroVy > 0 && heldDirection == 8 || heroVy < 0 && heldDirection == 2) {
				posX[0] += heroVx; posY[0] += heroVy; return;
			}
			turnInTunnel(ax0, ay0, heldDirection); return;
		} else if (heroVx > 0 && (flag & 4) > 0 || heroVx < 0 && (flag & 1) > 0 ||
				heroVy > 0 && (flag & 8) > 0 || heroVy < 0 && (flag & 2) > 0) {
			posX[0] += heroVx; posY[0] += heroVy;return;
		}
		int r = 0;
		while (r == 0) r = flag & 1 << randomInRange(0, 3);
		turnInTunnel(ax0, ay0, r);
	}
    private static int keysReleased;
    public static int coins;
    private static int[] layerOffsets;
    private static short[] palette;
    private static int cullMarginY;
    private static int cullMarginX;
    private static int scrollLimit;
    private static int stepCount;
    private static int stageTimer;
    private static int fallTimer;
    private static int boxLeft;
    private static int boxTop;
    private static int boxOffset;
    private static int boxWidth;
    private static int boxHeight;
    private static int textLine;
    private static int textScroll;
    private static int menuIndex;
    private static Image iconImage;
    private static boolean stoneHintShown;
    private static int sceneCounter;
    private static int roundState;
    private static boolean collisionsOn;
    /**
     * Both counters are written to the save record by finishLevel; grainTotal starts from
     * countGrains in initGameState.
     */
    private static int grainsCollected;
    /*
     * Game state and per-frame logic for a full-screen MIDP canvas. All state lives in static fields,
     * with per-entity data in parallel arrays indexed by slot; slot 0 is the one that movement and
     * collision code treats as the player. Placement (turnInTunnel, enterTunnel) sets slot 0's position
     * and a velocity pair, heroVx for x and heroVy for y. applyMovement then advances it
     * through slideX and slideDown, which clamp to bounds and then sweep tile columns or rows.
     * checkCollisions tests slot 0's box first against hazard tiles and then against every live slot,
     * handing each overlap to dispatchBehavior by entity kind.
     */
    private static void turnInTunnel(int col, int row, int dir)
    {
        // x is 63 past fromTiles(col) and y is 47 past fromTiles(row + 1), so with 64-pixel tiles the
        // point sits at the cell's right edge, 48 pixels into the row below.
        GameCanvas.posX[0] = fromTiles(col) + 64 - 1;
        GameCanvas.posY[0] = fromTiles(row + 1) + 48 - 1;
        // dir 1 gives a speed of 24 to the left, 2 upward, 4 to the right, and any other value 24
        // downward.
        if (dir == 1)
        {
            GameCanvas.heroVx = -24;
            GameCanvas.heroVy = 0;
        }
        else
        {
            if (dir == 2)
            {
                GameCanvas.heroVx = 0;
                GameCanvas.heroVy = -24;
            }
            else
            {
                if (dir == 4)
                {
                    GameCanvas.heroVx = 24;
                    GameCanvas.heroVy = 0;
                }
                else
                {
                    GameCanvas.heroVx = 0;
                    GameCanvas.heroVy = 24;
                }
            }
        }
        // The first step is applied at once, so the sprite starts one 24-pixel step away from the
        // anchor point.
        GameCanvas.posX[0] += GameCanvas.heroVx;
        GameCanvas.posY[0] += GameCanvas.heroVy;
    }

    private static boolean isSlopeTile(int tile)
    {
        // Tile flags 11 to 16 inclusive count as slope tiles; landOnSlope has one handler
        // per flag.
        if (tile == 11 || tile == 12 || tile == 13 || tile == 14 || tile == 15 || tile == 16)
        {
            return true;
        }
        return false;
    }

    // Probes downwards from the player for a slope tile within the given number of pixels.
    private static boolean landOnSlope(int steps)
    {
        int tileX;
        int probeY;
        int remaining;
        int tile;
        int tileY;
        // A zero or negative count probes nothing.
        if (steps <= 0)
        {
            return false;
        }
        tileX = toTiles(GameCanvas.posX[0]);
        probeY = GameCanvas.posY[0];
        remaining = steps;
        // The loop tests remaining after decrementing it, so up to steps + 1 pixels below are
        // probed: with steps 3, remaining runs 2, 1, 0, -1.
        do
        {
            probeY++;
            tile = GameCanvas.getTileFlagsAt(tileX, tileY = toTiles(probeY), 0);
            remaining--;
        }
        while (!isSlopeTile(tile) && remaining >= 0);
        // The loop also ends when the probes run out, so the last tile read must be checked again.
        if (!isSlopeTile(tile))
        {
            return false;
        }
        // The number of pixels moved down before the hit; a hit on the first probe leaves
        // remaining at steps - 1, giving 1.
        int stepsTaken = steps - remaining;
        // tileY still holds the row of the last probe, which is where the slope was found.
        switch (GameCanvas.getTileFlagsAt(tileX, tileY, 0))
        {
            case 11:
            {
                slideRightUpper(tileX, tileY, stepsTaken);
                break;
            }
            case 13:
            {
                slideRightFull(tileX, tileY, stepsTaken);
                break;
            }
            case 15:
            {
                slideRightLower(tileX, tileY, stepsTaken);
                break;
            }
            case 12:
            {
                slideLeftLower(tileX, tileY, stepsTaken);
                break;
            }
            case 14:
            {
                slideLeftFull(tileX, tileY, stepsTaken);
                break;
            }
            case 16:
            {
                slideLeftUpper(tileX, tileY, stepsTaken);
                break;
            }
            default:
            {
                return false;
            }
        }
        return true;
    }

    private static void advancePlayer()
    {
        // Vertical speed grows by one per call and is capped at 31.
        GameCanvas.heroVy++;
        GameCanvas.heroVy = Math.min(GameCanvas.heroVy, 31);
        GameCanvas.traceLine(GameCanvas.moveResult, GameCanvas.posX[0], GameCanvas.posY[0], GameCanvas.targetX, GameCanvas.targetY, GameCanvas.heroVy);
        GameCanvas.posX[0] = GameCanvas.moveResult[0];
        GameCanvas.posY[0] = GameCanvas.moveResult[1];
        int tileX = toTiles(GameCanvas.posX[0]);
        int tileY = toTiles(GameCanvas.posY[0]);
        // Once off a slope tile, slot 0 is snapped to one pixel above the top of its current tile
        // row.
        if (!isSlopeTile(GameCanvas.getTileFlagsAt(tileX, tileY, 0)))
        {
            GameCanvas.posY[0] = fromTiles(tileY) - 1;
            // isSolid reports true only for tile flag 0, so this branch runs when the tile under
            // slot 0 has any other flag.
            if (!isSolid(tileX, tileY, false))
            {
                setMoveState(0, 0, 0);
                setActorAction(GameCanvas.entityActor[0], 161, 0, false);
                GameCanvas.actions[0] = 7;
                return;
            }
            resumeWalking();
        }
    }

    private static void setMoveState(int offset, int step, int flags)
    {
        // The caller's flags are always merged with the movingFlag bits.
        GameCanvas.moveFlags = flags | GameCanvas.movingFlag;
        GameCanvas.heroVx = offset;
        // Vertical speed starts 4 above the given step, so setMoveState(0, 0, 0) leaves heroVy
        // at 4.
        GameCanvas.heroVy = step + 4;
    }

    private static void updateMovement()
    {
        applyMovement();
    }

    private static void applyMovement()
    {
        int moved;
        if (GameCanvas.heroVx != 0)
        {
            // With the noClipFlag bit set, the move skips bounds and tile checks entirely.
            if ((GameCanvas.moveFlags & GameCanvas.noClipFlag) > 0)
            {
                GameCanvas.posX[0] += GameCanvas.heroVx;
            }
            else
            {
                moved = slideHorizontal(GameCanvas.heroVx);
                GameCanvas.posX[0] += moved;
                // A shortened slide means a wall was hit; with the bounceFlag bit the direction
                // flips for the next frame.
                if ((GameCanvas.moveFlags & GameCanvas.bounceFlag) > 0 && moved != GameCanvas.heroVx)
                {
                    GameCanvas.heroVx = -GameCanvas.heroVx;
                }
            }
        }
        // Upward or zero speed is applied unchecked; only downward motion is swept against solid
        // tiles.
        if ((GameCanvas.moveFlags & GameCanvas.noClipFlag) > 0 || GameCanvas.heroVy <= 0)
        {
            moved = GameCanvas.heroVy;
        }
        else
        {
            moved = slideDown(GameCanvas.heroVy);
        }
        GameCanvas.posY[0] += moved;
        // A shortened fall means slot 0 landed, which clears every movement bit.
        if (moved != GameCanvas.heroVy)
        {
            GameCanvas.moveFlags = 0;
        }
        else
        {
            // Gravity adds 8 per unblocked frame: a speed of -24 becomes -16, -8, 0 and then 8,
            // after which slideDown checks for a landing.
            GameCanvas.heroVy += 8;
        }
    }

    private static void spawnExitArrow(int cell, int col, int row, int frame)
    {
        // The sprite is first created and given its frame; the scan below then only adjusts its
        // position.
        int slot = createSpriteTracked(cell, col, row, GameCanvas.entityDef19, null);
        if (slot < 0)
        {
            return;
        }
        GameCanvas.setActionFrame(GameCanvas.entityActor[slot], frame);
        int dist = 0;
        int i = 0;
        // The loop runs over objectTypes' length but also reads objectX and objectY, so all
        // three arrays must be at least that long.
        while (i < GameCanvas.objectTypes.length)
        {
            // Only the first entry whose objectX matches col and whose objectY matches
            // row + 1 decides the distance; the break below stops the scan there.
            if ((GameCanvas.objectX[i] & 0xFF) == col && (GameCanvas.objectY[i] & 0xFF) == row + 1)
            {
                switch (GameCanvas.objectTypes[i])
                {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    {
                        // Types 10 to 20 push the sprite 256 units along its frame direction,
                        // types 21 to 28 push it 128, and any other type or no match leaves dist
                        // at 0 with no offset.
                        dist = 256;
                        break;
                    }
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    {
                        dist = 128;
                        break;
                    }
                }
                break;
            }
            else
            {
                i++;
            }
        }
        // The frame's direction pair is scaled by dist and then by >> 16; with dist 256 and a
        // table entry of 32768, xx is 128.
        int xx = GameCanvas.sinTable[frame << 1] * dist >> 16;
        int yy = GameCanvas.sinTable[(frame << 1) + 1] * dist >> 16;
        GameCanvas.posX[slot] += xx;
        GameCanvas.posY[slot] += yy;
    }

    private static int spawnArrowAt(int x, int y, int facing)
    {
        int slot = allocEntity(x, y, GameCanvas.entityDef19, null);
        if (slot < 0)
        {
            return -1;
        }
        // Facing 1 selects frame 3, and any other value selects frame 9.
        if (facing == 1)
        {
            GameCanvas.setActionFrame(GameCanvas.entityActor[slot], 3);
        }
        else
        {
            GameCanvas.setActionFrame(GameCanvas.entityActor[slot], 9);
        }
        return slot;
    }

    private static void updateSway()
    {
        // A positive timer counts up to 3 and then flips to -1; a negative one counts down to -3
        // and then flips to 1, giving a six-call cycle.
        if (swayPhase > 0)
        {
            swayPhase++;
            if (swayPhase > 3)
            {
                swayPhase = -1;
            }
        }
        else if (swayPhase < 0)
        {
            swayPhase--;
            if (swayPhase < -3)
            {
                swayPhase = 1;
            }
        }
    }

    private static void swayArrow(int entity)
    {
        // The entity moves against the sign of swayPhase, so as the timer flips it sways back and
        // forth along its frame direction; while swayPhase is 0 it stays put.
        int dir = sign(swayPhase);
        int frame = GameCanvas.getActorFrame(GameCanvas.entityActor[entity]);
        // The >> 13 scaling moves the entity 8 times as far per unit of table value as
        // spawnExitArrow's >> 16.
        int xx = GameCanvas.sinTable[frame << 1] >> 13;
        int yy = GameCanvas.sinTable[(frame << 1) + 1] >> 13;
        GameCanvas.posX[entity] += -dir * xx;
        GameCanvas.posY[entity] += -dir * yy;
    }

    private static void spawnSprite(int cell, int col, int row, int[] table,
            int frame)
    {
        int slot = createSpriteTracked(cell, col, row, table, null);
        if (slot < 0)
        {
            return;
        }
        GameCanvas.setActionFrame(GameCanvas.entityActor[slot], frame);
        GameCanvas.entityDepth[slot] = 1;
    }

    /**
     * A false return means the slot has just been freed, and the caller must not touch it further.
     */
    private static boolean keepIfOnScreen(int entity)
    {
        if (isSpriteHidden(GameCanvas.entitySprite[entity]))
        {
            setDontRepeat(GameCanvas.entityObject[entity], false);
            removeEntity(entity);
            return false;
        }
        return true;
    }

    private static void spawnEnemy(int cell, int col, int row)
    {
        int slot = createSpriteTracked(cell, col, row, GameCanvas.entityDef10, null);
        if (slot < 0)
        {
            return;
        }
        GameCanvas.entityDepth[slot] = -2;
        // entityPatrolStep starts at -1 so that a pre-incrementing step, as in moveEnemy, lands on index
        // 0 first.
        GameCanvas.entityPatrolStep[slot] = -1;
    }

    private static void moveEnemy(int entity)
    {
        if (!keepIfOnScreen(entity))
        {
            return;
        }
        GameCanvas.entityPatrolStep[entity]++;
        // The index counts pairs, not entries: with 8 entries it wraps after index 3.
        if (GameCanvas.entityPatrolStep[entity] >= GameCanvas.patrolPath.length >> 1)
        {
            GameCanvas.entityPatrolStep[entity] = 0;
        }
        GameCanvas.posX[entity] += GameCanvas.patrolPath[GameCanvas.entityPatrolStep[entity] << 1];
        GameCanvas.posY[entity] += GameCanvas.patrolPath[(GameCanvas.entityPatrolStep[entity] << 1) + 1];
        // Faces the entity toward slot 0: direction 1 while it is left of slot 0, otherwise 2.
        if (GameCanvas.posX[entity] < GameCanvas.posX[0])
        {
            setFacing(entity, 1);
        }
        else
        {
            setFacing(entity, 2);
        }
    }

    private static void spawnSwing(int cell, int col, int row, int frame)
    {
        int slot = createSpriteTracked(cell, col, row, GameCanvas.entityDef11, null);
        if (slot < 0)
        {
            return;
        }
        // The companion is made with allocEntity at the main sprite's final position, with no
        // extras table.
        int companion = allocEntity(GameCanvas.posX[slot], GameCanvas.posY[slot], GameCanvas.entityDef22, null);
        if (companion < 0)
        {
            return;
        }
        // Frame 1 makes the companion face direction 2, and any other frame makes it face
        // direction 1.
        setFacing(companion, frame == 1 ? 2 : 1);
        GameCanvas.entityDepth[companion] = 1;
    }

    private static void spawnCart(int cell, int col, int row)
    {
        int slot = createSpriteTracked(cell, col, row, GameCanvas.entityDef12, null);
        if (slot < 0)
        {
            return;
        }
        GameCanvas.entityDepth[slot] = -1;
    }

    private static void spawnRope(int cell, int col, int row)
    {
        int slot = createSpriteTracked(cell, col, row, GameCanvas.entityDef13, null);
        if (slot < 0)
        {
            return;
        }
        int companion = allocEntity(GameCanvas.posX[slot], GameCanvas.posY[slot], GameCanvas.entityDef14, null);
        GameCanvas.entityDepth[slot] = 1;
        if (companion < 0)
        {
            return;
        }
        // Links the companion back to its main sprite's slot.
        GameCanvas.entityOwner[companion] = slot;
    }

    private static void steerSpring(int entity)
    {
        int screenY = toScreen(GameCanvas.posY[entity]);
        int vLimit = toScreen(124);
        // markerVisible is recomputed on every call from the entity's screen y measured against
        // viewHeight.
        if (screenY + GameCanvas.screenOffsetY - vLimit >= GameCanvas.viewHeight)
        {
            markerVisible = true;
        }
        else
        {
            markerVisible = false;
        }
        if (leftKeyHeld)
        {
            int boundX = GameCanvas.springMinX;
            // over is how far the box's left edge would pass springMinX after a 16-pixel step; if
            // the edge would end 5 short of the minimum (over -5), the entity moves only 11.
            int over = GameCanvas.posX[entity] - 16 + GameCanvas.hitLeft[entity] - boundX;
            if (over < 0)
            {
                GameCanvas.posX[entity] -= 16 + over;
            }
            else
            {
                GameCanvas.posX[entity] -= 16;
            }
        }
        else if (rightKeyHeld)
        {
            int boundX = GameCanvas.springMaxX;
            // Mirror of the left case: the right edge is kept from passing springMaxX.
            int over = GameCanvas.posX[entity] + 16 + GameCanvas.hitRight[entity] - boundX;
            if (over > 0)
            {
                GameCanvas.posX[entity] += 16 - over;
            }
            else
            {
                GameCanvas.posX[entity] += 16;
            }
        }
        // The entity is then held within this many units of slot 0, measured from slot 0's near
        // box edge to the entity's far box edge.
        int maxDistance = toWorld(GameCanvas.halfViewW);
        if (GameCanvas.posX[0] < GameCanvas.posX[entity])
        {
            int over = GameCanvas.posX[entity] + GameCanvas.hitRight[entity]
                    - (GameCanvas.posX[0] + GameCanvas.hitLeft[0]);
            if (over > maxDistance)
            {
                GameCanvas.posX[entity] = GameCanvas.posX[0] + GameCanvas.hitLeft[0] + maxDistance
                        - GameCanvas.hitRight[entity];
            }
        }
        else
        {
            if (GameCanvas.posX[0] > GameCanvas.posX[entity])
            {
                int over = GameCanvas.posX[0] + GameCanvas.hitRight[0]
                        - (GameCanvas.posX[entity] + GameCanvas.hitLeft[entity]);
                if (over > maxDistance)
                {
                    GameCanvas.posX[entity] = GameCanvas.posX[0] + GameCanvas.hitRight[0] - maxDistance
                            - GameCanvas.hitLeft[entity];
                }
            }
        }
        // The shift happens after the subtraction, since - binds tighter than >>.
        GameCanvas.followOffsetX[0] = GameCanvas.posX[0] - GameCanvas.posX[entity] >> 1;
        GameCanvas.markerX = toScreen(GameCanvas.posX[entity]) + GameCanvas.screenOffsetX;
    }

    private static void clearVisited()
    {
        // 214 is the slot count used by every full-slot loop in this class.
        for (int i = 0; i < 214; i++)
        {
            if (GameCanvas.entityKinds[i] != -1)
            {
                GameCanvas.entityEnabled[i] = false;
            }
        }
    }

    private static int slideX(int entity, int delta)
    {
        int over;
        if (delta < 0)
        {
            // over is how far the left edge would pass clampMinX: with the left edge at 10,
            // clampMinX 0 and delta -15, over is 5 and delta becomes -10.
            over = GameCanvas.clampMinX - (GameCanvas.posX[entity] + GameCanvas.hitLeft[entity] + delta);
            if (over > 0)
            {
                delta += over;
            }
        }
        else if (delta > 0)
        {
            over = GameCanvas.posX[entity] + GameCanvas.hitRight[entity] + delta - GameCanvas.clampMaxX;
            if (over > 0)
            {
                delta -= over;
            }
        }
        // A move fully absorbed by the bounds skips the tile sweep.
        if (delta == 0)
        {
            return 0;
        }
        // The tile sweep can only shorten the already clamped delta, never lengthen it.
        delta = sweepX(GameCanvas.posX[entity] + GameCanvas.hitLeft[entity],
                GameCanvas.posY[entity] + GameCanvas.hitTop[entity],
                GameCanvas.posX[entity] + GameCanvas.hitRight[entity],
                GameCanvas.posY[entity] + GameCanvas.hitBottom[entity], delta);
        return delta;
    }

    private static int slideHorizontal(int delta)
    {
        return slideX(0, delta);
    }

    private static int slideY(int delta)
    {
        if (delta < 0)
        {
            // Same bound clamp as slideX, applied to slot 0's top and bottom against clampMinY and
            // clampMaxY.
            int over = GameCanvas.clampMinY - (GameCanvas.posY[0] + GameCanvas.hitTop[0] + delta);
            if (over > 0)
            {
                delta += over;
            }
        }
        else if (delta > 0)
        {
            int over = GameCanvas.posY[0] + GameCanvas.hitBottom[0] + delta - GameCanvas.clampMaxY;
            if (over > 0)
            {
                delta -= over;
            }
        }
        return slideDown(delta);
    }

    private static int slideDown(int delta)
    {
        if (delta == 0)
        {
            return 0;
        }
        // Sweeps slot 0's full box, so slideHorizontal and slideY both operate only on slot 0.
        delta = sweepY(GameCanvas.posX[0] + GameCanvas.hitLeft[0], GameCanvas.posY[0] + GameCanvas.hitTop[0],
                GameCanvas.posX[0] + GameCanvas.hitRight[0], GameCanvas.posY[0] + GameCanvas.hitBottom[0], delta);
        return delta;
    }

    // Tiles are 64 pixels wide; returns how far the box may move horizontally before a wall tile stops it.
    private static int sweepX(int left, int top, int right, int bottom,
            int delta)
    {
        // The rows covered by the box are scanned from bottom to top in each column.
        int tileTop = top >> 6;
        int tileBottom = bottom >> 6;
        if (delta > 0)
        {
            int tx = (right >> 6) + 1;
            int txEnd = right + delta >> 6;
            // When the move stays inside the current column, tx is pulled back so that column is
            // checked as well.
            if (tx > txEnd)
            {
                tx = txEnd;
            }
            while (tx <= txEnd)
            {
                for (int ty = tileBottom; ty >= tileTop; ty--)
                {
                    if (isWallTile(tx, ty))
                    {
                        // Stops the right edge one pixel before the blocking column: with right
                        // 100 and delta 40, a wall tile in column 2 returns 27, leaving the edge
                        // at 127.
                        return (tx << 6) - right - 1;
                    }
                }
                tx++;
            }
        }
        else
        {
            if (delta < 0)
            {
                int tx = (left >> 6) - 1;
                // >> floors negative values, so moving past x 0 reaches column -1.
                int txEnd = left + delta >> 6;
                if (tx < txEnd)
                {
                    tx = txEnd;
                }
                while (tx >= txEnd)
                {
                    for (int ty = tileBottom; ty >= tileTop; ty--)
                    {
                        if (isWallTile(tx, ty))
                        {
                            // With left 140 and delta -30, a wall tile in column 1 returns -11,
                            // leaving the left edge at 129.
                            return (tx << 6) + 64 - left + 1;
                        }
                    }
                    tx--;
                }
            }
        }   
        return delta;
    }

    // Returns how far the box may move vertically before a solid tile stops it.
    private static int sweepY(int left, int top, int right, int bottom,
            int delta)
    {
        int tileLeft = left >> 6;
        int tileRight = right >> 6;
        if (delta > 0)
        {
            // Downward sweeps start at the first row below the box, or at the box's own row when
            // the move stays inside it.
            int ty = (bottom >> 6) + 1;
            int tyEnd = bottom + delta >> 6;
            if (ty > tyEnd)
            {
                ty = tyEnd;
            }
            while (ty <= tyEnd)
            {
                for (int tx = tileRight; tx >= tileLeft; tx--)
                {
                    if (isSolid(tx, ty, false))
                    {
                        return (ty << 6) - bottom - 1;
                    }
                }
                ty++;
            }
        }
        else
        {
            if (delta < 0)
            {
                int ty = (top >> 6) - 1;
                int tyEnd = top + delta >> 6;
                if (ty < tyEnd)
                {
                    ty = tyEnd;
                }
                while (ty >= tyEnd)
                {
                    for (int tx = tileRight; tx >= tileLeft; tx--)
                    {
                        // Upward sweeps pass true, for which isSolid always returns false, so this
                        // loop never shortens the move and delta is returned unchanged.
                        if (isSolid(tx, ty, true))
                        {
                            return (ty << 6) + 64 - top + 1;
                        }
                    }
                    ty--;
                }
            }
        }   
        return delta;
    }

    private static boolean isSolid(int tileX, int tileY, boolean skip)
    {
        // The skip argument overrides the tile lookup completely.
        if (skip)
        {
            return false;
        }
        int tile = GameCanvas.getTileFlagsAt(tileX, tileY, 0);
        // Only flag 0 counts as solid; every other flag is passable.
        if (tile == 0)
        {
            return true;
        }
        return false;
    }

    private static boolean isWallTile(int tileX, int tileY)
    {
        int tile = GameCanvas.getTileFlagsAt(tileX, tileY, 0);
        // Flag 17 is the only one that stops horizontal sweeps.
        if (tile == 17)
        {
            return true;
        }
        return false;
    }

    private static void checkCollisions()
    {
        if (!GameCanvas.collisionsOn)
        {
            return;
        }
        // Nothing is tested while slot 0 is free or its collision value is zero or below.
        if (GameCanvas.entityKinds[0] == -1 || GameCanvas.entityCollision[0] <= 0)
        {
            return;
        }
        int left = GameCanvas.posX[0] + GameCanvas.hitLeft[0];
        int top = GameCanvas.posY[0] + GameCanvas.hitTop[0];
        int right = GameCanvas.posX[0] + GameCanvas.hitRight[0];
        int bottom = GameCanvas.posY[0] + GameCanvas.hitBottom[0];
        // A hazard hit ends the round, so entity overlaps for that frame are skipped.
        if (hitTestTiles(left, top, right, bottom))
        {
            return;
        }
        // collisionsOn is re-read on every pass, so a behaviour that turns it off stops the rest
        // of the scan.
        for (int entity = 1; entity < 214 && GameCanvas.collisionsOn; entity++)
        {
            if (GameCanvas.entityKinds[entity] != -1 && GameCanvas.entityCollision[entity] > 0)
            {
                if (isInRect(entity, left, top, right, bottom))
                {
                    dispatchBehavior(entity);
                }
            }
        }
    }

    private static boolean hitTestTiles(int left, int top, int right, int bottom)
    {
        int tileLeft = toTiles(left);
        int tileTop = toTiles(top);
        int tileRight = toTiles(right);
        int tileBottom = toTiles(bottom);
        for (int tx = tileLeft; tx <= tileRight; tx++)
        {
            for (int ty = tileTop; ty <= tileBottom; ty++)
            {
                // Only cells with flag 2 are hazards; each starts as its full 64 by 64 box.
                if (GameCanvas.getTileFlagsAt(tx, ty, 0) == 2)
                {
                    int pixelX = fromTiles(tx);
                    int pixelY = fromTiles(ty);
                    int pixelRight = pixelX + 64 - 1;
                    int pixelBottom = pixelY + 64 - 1;
                    // tileId comes from a separate lookup from the flag and selects which edges
                    // are trimmed.
                    int tileId = GameCanvas.getTileAt(0, tx, ty);
                    // Some tile images only cover part of the cell, so the hit box is shrunk to match.
                    if (tileId == 185)
                    {
                        pixelX += 2;
                        pixelRight -= 2;
                        pixelY += 4;
                    }
                    else
                    {
                        if (tileId == 186)
                        {
                            pixelY += 2;
                            pixelBottom -= 2;
                            pixelRight -= 4;
                        }
                        else
                        {
                            if (tileId == 188)
                            {
                                pixelY += 2;
                                pixelBottom -= 2;
                                pixelX += 4;
                            }
                            else
                            {
                                if (tileId == 187)
                                {
                                    pixelX += 2;
                                    pixelRight -= 2;
                                    pixelBottom -= 4;
                                }
                            }
                        }
                    }
                    // The first overlapping hazard ends the round; the remaining cells are not
                    // checked.
                    if (isInRect(0, pixelX, pixelY, pixelRight, pixelBottom))
                    {
                        endRound();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void dispatchBehavior(int entity)
    {
        // Kinds without a case here, such as 8 or 13, do nothing on overlap.
        switch (GameCanvas.entityKinds[entity])
        {
            case 7:
            {
                reachGoal(entity);
                break;
            }
            case 14:
            {
                grabRope(entity);
                break;
            }
            case 15:
            {
                jumpToTarget(entity);
                break;
            }
            case 21:
            {
                fallThrough(entity);
                break;
            }
            case 24:
            {
                pressLever(entity);
                break;
            }
            case 26:
            {
                pressSwitch(entity);
                break;
            }
            case 25:
            {
                pressButton(entity);
                break;
            }
            case 17:
            {
                enterTunnel(entity);
                break;
            }
            case 12:
            {
                rideCart(entity);
                break;
            }
            case 3:
            {
                useLift(entity);
                break;
            }
            case 4:
            {
                useConveyor(entity);
                break;
            }
            case 11:
            {
                startSwing(entity);
                break;
            }
            case 9:
            {
                grabZipline(entity);
                break;
            }
            case 27:
            {
                pressPlate(entity);
                break;
            }
            case 5:
            {
                useSpring(entity);
                break;
            }
            case 16:
            {
                enterPipe(entity);
                break;
            }
            case 6:
            {
                enterDoor(entity);
                break;
            }
            case 10:
            {
                // This handler is the only one that receives no slot index.
                hitEnemy();
                break;
            }
            case 2:
            {
                pickUpStone(entity);
                break;
            }
            case 23:
            {
                passMarker(entity);
                break;
            }
            case 1:
            {
                collectGrain(entity);
                break;
            }
        }
    }

    private static void enterTunnel(int entity)
    {
        // facingDir becomes 1 if the data reports 5 for key 5, otherwise 2 if it reports 4 for key 4,
        // and otherwise stays 0.
        GameCanvas.heldDirection = 0;
        GameCanvas.facingDir = 0;
        if (lookupObjectValue(GameCanvas.entityObject[entity], 5) == 5)
        {
            GameCanvas.facingDir = 1;
        }
        else
        {
            if (lookupObjectValue(GameCanvas.entityObject[entity], 4) == 4)
            {
                GameCanvas.facingDir = 2;
            }
        }
        // The tile position is taken before removeEntity, so it comes from the entity as it was.
        int tileX = toTiles(GameCanvas.posX[entity]);
        int tileY = toTiles(GameCanvas.posY[entity]);
        removeEntity(entity);
        int tile = GameCanvas.getTileFlagsAt(tileX, tileY, 0);
        // Flags 7, 9, 8 and 10 place slot 0 on the right, left, bottom and top edge of that tile,
        // moving 24 per step right, left, down and up respectively; any other flag keeps slot 0's
        // current position and speed.
        if (tile == 7)
        {
            GameCanvas.heroVx = 24;
            GameCanvas.heroVy = 0;
            GameCanvas.posX[0] = fromTiles(tileX) + 64 - 1;
            GameCanvas.posY[0] = fromTiles(tileY + 1) + 48 - 1;
        }
        else
        {
            if (tile == 9)
            {
                GameCanvas.heroVx = -24;
                GameCanvas.heroVy = 0;
                GameCanvas.posX[0] = fromTiles(tileX);
                GameCanvas.posY[0] = fromTiles(tileY + 1) + 48 - 1;
            }
            else
            {
                if (tile == 8)
                {
                    GameCanvas.heroVx = 0;
                    GameCanvas.heroVy = 24;
                    GameCanvas.posX[0] = fromTiles(tileX) + 64 - 1;
                    GameCanvas.posY[0] = fromTiles(tileY + 1) + 48 - 1;
                }
                else
                {
                    if (tile == 10)
                    {
                        GameCanvas.heroVx = 0;
                        GameCanvas.heroVy = -24;
                        GameCanvas.posX[0] = fromTiles(tileX) + 64 - 1;
                        GameCanvas.posY[0] = fromTiles(tileY);
                    }
                }
            }
        }
        // The setActorAction call and action 18 are applied whichever tile was found.
        setActorAction(GameCanvas.entityActor[0], 216, 2, true);
        GameCanvas.actions[0] = 18;
        if (lookupObjectValue(GameCanvas.entityObject[entity], 6) == 6)
        {
            openDialog(49, 50);
        }
    }

    private static void pickUpStone(int entity)
    {
        // Only acts while slot 0's action is 0 and it is exactly level with the entity.
        if (GameCanvas.actions[0] != 0)
        {
            return;
        }
        if (GameCanvas.posY[0] != GameCanvas.posY[entity])
        {
            return;
        }
        if (!GameCanvas.carrying)
        {
            GameCanvas.canGrab = true;
        }
        // Grabbing needs a fresh press of key 32 and removes the slot linked through entityCompanion.
        if (isKeyDown(32) && !GameCanvas.carrying)
        {
            GameCanvas.carrying = true;
            GameCanvas.canGrab = false;
            removeEntity(GameCanvas.entityCompanion[entity]);
        }
        // Slot 0 has reached or passed the entity in the direction it faces: side 2 with x at
        // least the entity's, or side 1 with x at most the entity's.
        if (spriteSide(0) == 2 && GameCanvas.posX[0] >= GameCanvas.posX[entity]
                || spriteSide(0) == 1 && GameCanvas.posX[0] <= GameCanvas.posX[entity])
        {
            if (GameCanvas.carrying)
            {
                GameCanvas.carrying = false;
                // Zero or -1 both take the entity out of later collision checks; the carrying path
                // also snaps slot 0 onto the entity's x.
                GameCanvas.entityCollision[entity] = 0;
                GameCanvas.posX[0] = GameCanvas.posX[entity];
                endEncounter(entity);
            }
            else
            {
                GameCanvas.canGrab = false;
                GameCanvas.carrying = false;
                GameCanvas.entityCollision[entity] = -1;
            }
        }
        // stoneHintShown makes this dialog open only once.
        if (lookupObjectValue(GameCanvas.entityObject[entity], 6) == 6 && !GameCanvas.stoneHintShown)
        {
            openDialog(42, 43);
            GameCanvas.stoneHintShown = true;
        }
    }

    private static void passMarker(int entity)
    {
        if (spriteSide(0) == 2 && GameCanvas.posX[0] >= GameCanvas.posX[entity]
            || spriteSide(0) == 1 && GameCanvas.posX[0] <= GameCanvas.posX[entity])
        {
            endEncounter(entity);
        }
    }
    
    private static void endEncounter(int entity)
    {
        // Both values are read before removeEntity frees the slot.
        int speedX = lookupObjectValue(GameCanvas.entityObject[entity], 2);
        int speedY = lookupObjectValue(GameCanvas.entityObject[entity], 3);
        removeEntity(entity);
        // A value of 256 in either field selects jumpForward instead of startJump.
        if (speedX == 256 || speedY == 256)
        {
            jumpForward();
        }
        else
        {
            startJump(speedX, speedY);
        }
    }
    
    private static void collectGrain(int entity)
    {
        // grainsCollected is incremented before refreshHud, which passes the new value to addHudValue.
        grainsCollected++;
        refreshHud();
        // Zeroing entityCollision stops this slot from triggering again on later frames.
        GameCanvas.entityCollision[entity] = 0;
        setActorAction(GameCanvas.entityActor[entity], 232, 2, false);
        GameCanvas.actions[entity] = 22;
    }
    
    private static void refreshHud()
    {
        // Clears the HUD values first, then adds a single value 2 carrying the current grainsCollected.
        clearHudValues();
        addHudValue(2, grainsCollected, 0);
    }
    private   static       int     menuCursor;
    private   static       int[]   frameTable;

    // ── Level / tiles ────────────────────────────────────────────────
    public    static       byte[]  levelData;
    private   static       int[]   scratchBuffer;
    public    static       int[]   spriteOffsets;
    private   static       boolean repaintNeeded;

    // ── Popups / dialogs ─────────────────────────────────────────────
    private   static       int     popupX;
    private   static       int     popupY;
    private   static       int     popupWidth;
    private   static       int     popupHeight;
    private   static       int     popupLines;
    private   static       int     popupScroll;
    private   static       int     popupTimer;
    private   static       byte    menuPage;
    private   static       int     textHeight;
    private   static       int     lineHeight;
    private   static       int     scrollMax;
    private   static       int     dialogTitle;
    private   static       int     dialogText;
    private   static       int     dialogRows;
    private   static       int     resultState;
    private   static       int     resultScore;
    private   static       int     pauseTimer;
    private   static       int     grainTotal;
    /**
     * Countdown for the result popup: finishLevel sets it to 24 and
     * updateResultScreen decrements it once per call.
     */
    private   static       int     resultTimer;
    private   static       boolean gameCompleted;
    /*
     * Runs the object interactions, camera limits and level lifecycle of a tile-based game, with all
     * state held in static fields shared by every method. Levels are described by parallel tile tables
     * (a type in objectTypes plus a column and row in objectX and objectY), and actors by
     * parallel per-slot arrays. Each use or enter handler moves actor 0 onto the touched object, looks
     * up a partner tile of a given type in the same group, sets velocity, actor 0's state and the
     * camera range, then opens a dialog when the tile's object value 6 is set. initGameState starts a
     * level, finishLevel and updateResultScreen close it, and drawTiledBackground paints the
     * backdrop.
     */
    /**
     * Counts tile entries whose type is 0; initGameState uses the result as the starting value of
     * grainTotal, so an empty table gives 0.
     */
    private static int countGrains() {
        int count = 0;
        for (int i = 0; i < objectTypes.length; i++) {
            if (objectTypes[i] == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The lift is marked 0 in entityCollision and its sprite is hidden (setDrawable false) before actor 0
     * copies its position. The destination comes from the last type-59 tile of the same group,
     * offset by 32 horizontally and 96 vertically.
     */
    private static void useLift(int index) {
        activeEntity = index;
        entityCollision[index] = 0;
        setDrawable(entitySprite[index], false);
        posY[0] = posY[index];
        posX[0] = posX[index];
        int tile = findTileIndex(entityObject[index], 59);
        targetX = fromTiles(objectX[tile] & 0xff) + 32;
        targetY = fromTiles(objectY[tile] & 0xff) + 64 + 32;
        // Both branches set facing 2; only the sign of heroVx follows the lift's own facing,
        // +12 for facing 2 and -12 otherwise.
        if (spriteSide(index) == 2) {
            setFacing(0, 2);
            heroVx = 12;
        } else {
            setFacing(0, 2);
            heroVx = -12;
        }
        hitTop[0] = -166;
        hitBottom[0] = -32;
        setActorAction(entityActor[0], 268, 2, true);
        actions[0] = 2;
        // The vertical view must cover both the start and the destination with a 256 margin, so
        // min and max are ordered by comparing the two heights before calling setViewY.
        if (posY[index] < targetY) {
            setViewY(posY[index] - 256, targetY + 256);
        } else {
            setViewY(targetY - 256, posY[index] + 256);
        }
        setFollowOffset(3, 128);
        bottomArrowVisible = true;
        topArrowVisible = true;
        if (lookupObjectValue(entityObject[index], 6) == 6) {
            openDialog(43, 44);
        }
    }

    /**
     * Actor 0 takes only the conveyor's x; its y and the vertical box offsets are set below,
     * giving a box from -72 to 64 relative to posY.
     */
    private static void useConveyor(int index) {
        posX[0] = posX[index];
        if (lookupObjectValue(entityObject[index], 5) == 5) {
            facingDir = 1;
        } else if (lookupObjectValue(entityObject[index], 4) == 4) {
            facingDir = 2;
        }
        // Horizontal speed follows actor 0's current facing, not the conveyor's, while heroVy
        // is always 8.
        if (spriteSide(0) == 2) {
            heroVx = 8;
        } else {
            heroVx = -8;
        }
        hitTop[0] = -72;
        hitBottom[0] = 64;
        heroVy = 8;
        setActorAction(entityActor[0], 9, 2, true);
        actions[0] = 4;
        int tile = findTileIndex(entityObject[index], 56);
        int endX;
        // The end point is the last type-56 tile in the group; the view spans from 128 before the
        // conveyor to the end, or from the end to 128 past it, so min stays below max.
        if ((endX = fromTiles(objectX[tile] & 0xff) + 32) > posX[index]) {
            setViewX(posX[index] - 128, endX);
        } else {
            setViewX(endX, posX[index] + 128);
        }
        bindActor(index);
        setFollowOffset(5, 192);
        rightArrowVisible = true;
        leftArrowVisible = true;
        if (lookupObjectValue(entityObject[index], 6) == 6) {
            openDialog(51, 52);
        }
    }

    private static void useSpring(int index) {
        // State -1 marks an unused spring; the first contact arms it to state 20, so later
        // contacts take the else branch instead.
        if (actions[index] == -1) {
            // Launches only when actor 0 faces 2 and stands at or right of the spring, or faces 1
            // and stands at or left of it; any other approach does nothing.
            if (spriteSide(0) == 2 && posX[0] >= posX[index] || spriteSide(0) == 1 && posX[0] <= posX[index]) {
                int tile = findTileIndex(entityObject[index], 61);
                targetX = fromTiles(objectX[tile] & 0xff);
                posX[0] = posX[index];
                posY[0] = posY[index] + hitTop[index];
                actions[index] = 20;
                setActorAction(entityActor[index], 275, 2, false);
                activeEntity = index;
                setActorAction(entityActor[0], 165, 0, false);
                setActionFrame(entityActor[0], 4);
                setMoveState(0, -96, bounceFlag);
                actions[0] = 5;
                rightArrowVisible = true;
                leftArrowVisible = true;
                // The scroll range runs from 192 behind the spring to the landing column targetX,
                // ordered by which side the target lies on; the view limit on the far side is left
                // at clampMaxX or 0.
                if (posX[index] < targetX) {
                    setViewX(posX[index] - 192, clampMaxX);
                    springMinX = posX[index] - 192;
                    springMaxX = targetX;
                } else {
                    setViewX(0, posX[index] + 192);
                    springMinX = targetX;
                    springMaxX = posX[index] + 192;
                }
                setFollowOffset(0, 0);
                autoPlay = true;
                followEntity[0] = index;
                setFollowAnchor(0, 0, 192);
                followOffsetX[0] = 0;
                // Offsets the follow point upward by half the playfield height converted with
                // toWorld, less 64, so the followed spring sits in the lower half of the view.
                followOffsetY[0] = -toWorld(boardHeight >> 1) + 64;
                if (lookupObjectValue(entityObject[index], 6) == 6) {
                    openDialog(52, 53);
                    return;
                }
            }
        } else if (actions[0] != 28) {
            // Pushes actor 0 toward the spring's x at speed 8 and faces it that way; when the x
            // values are equal heroVx stays 0 and facing is unchanged.
            heroVx = 0;
            if (posX[0] < posX[index]) {
                heroVx = -8;
                setFacing(0, 1);
            } else if (posX[0] > posX[index]) {
                heroVx = 8;
                setFacing(0, 2);
            }
            heroVy = -96;
            posY[0] = posY[index] + hitTop[index];
            facingDir = -1;
            setMoveState(heroVx, heroVy, bounceFlag);
            setActorAction(entityActor[index], 275, 2, false);
            setActorAction(entityActor[0], 165, 0, false);
            setActionFrame(entityActor[0], 4);
            actions[0] = 28;
            firePressed = false;
        }
    }

    /**
     * Shared entry step for doors and pipes: the object is marked -1 in both entityCollision and
     * entityDepth, actor 0 takes its position and copies its current sprite frame, and input stays
     * off until other code enables it.
     */
    private static void enterObject(int index, int animation, int state) {
        entityCollision[index] = -1;
        activeEntity = index;
        entityDepth[index] = -1;
        posX[0] = posX[index];
        posY[0] = posY[index];
        setActorAction(entityActor[0], animation, 4, true);
        setActionFrame(entityActor[0], getActorFrame(entityActor[index]));
        setFollowOffset(0, 0);
        setFacing(0, 2);
        setActorDelay(entityActor[index], 4);
        actions[0] = (byte) state;
        exitPressed = false;
        firePressed = false;
    }

    /**
     * After the shared entry, the exit is read from the tile directly above the door: same column,
     * row one less.
     */
    private static void enterDoor(int index) {
        enterObject(index, 178, 6);
        // Stays 5 when no tile lies above the door or when that tile's type is not in the switch;
        // types 34 and 40, for example, fall to default.
        int exit = 5;
        int tile = entityObject[index];
        int i = 0;
        // The tile directly above the door tells where it leads
        while (i < objectTypes.length) {
            // Only the first tile that matches the position is examined; the break after the
            // switch ends the scan even when its type is unknown.
            if (objectX[i] != objectX[tile] || (objectY[i] & 0xff) != (objectY[tile] & 0xff) - 1) {
                i++;
                continue;
            }
            switch (objectTypes[i]) {
                case 31:
                    exit = 0;
                    break;
                case 32:
                    exit = 1;
                    break;
                case 33:
                    exit = 2;
                    break;
                case 35:
                    exit = 3;
                    break;
                case 36:
                    exit = 4;
                    break;
                case 37:
                    exit = 5;
                    break;
                case 38:
                    exit = 6;
                    break;
                case 39:
                    exit = 7;
                    break;
                case 41:
                    exit = 8;
                    break;
                case 42:
                    exit = 9;
                    break;
                case 43:
                    exit = 10;
                    break;
                default:
                    break;
            }
            break;
        }
        exitFrame = exit;
        followOffsetX[0] = 0;
        followOffsetY[0] = -toWorld(boardHeight >> 1) + 64;
        if (lookupObjectValue(entityObject[index], 6) == 6) {
            openDialog(47, 48);
        }
    }

    /**
     * Unlike useConveyor, facingDir is reset to -1 when neither direction flag is present, so
     * a previous value never carries into the pipe.
     */
    private static void enterPipe(int index) {
        if (lookupObjectValue(entityObject[index], 5) == 5) {
            facingDir = 1;
        } else if (lookupObjectValue(entityObject[index], 4) == 4) {
            facingDir = 2;
        } else {
            facingDir = -1;
        }
        enterObject(index, 152, 16);
        // Defaults to 0 for pipes, and the type-to-exit mapping differs from enterDoor: type 37
        // yields exit 2 here but 5 for a door.
        int exit = 0;
        int tile = entityObject[index];
        int i = 0;
        // The tile directly above the pipe tells where it leads
        while (i < objectTypes.length) {
            if (objectX[i] != objectX[tile] || (objectY[i] & 0xff) != (objectY[tile] & 0xff) - 1) {
                i++;
                continue;
            }
            switch (objectTypes[i]) {
                case 31:
                    exit = 0;
                    break;
                case 34:
                    exit = 1;
                    break;
                case 37:
                    exit = 2;
                    break;
                case 40:
                    exit = 3;
                    break;
                case 43:
                    exit = 4;
                    break;
                case 44:
                    exit = 5;
                    break;
                case 45:
                    exit = 6;
                    break;
                case 46:
                    exit = 7;
                    break;
                default:
                    break;
            }
            break;
        }
        exitFrame = exit;
        if (lookupObjectValue(entityObject[index], 6) == 6) {
            openDialog(48, 49);
        }
    }

    /**
     * Puts actor 0 on the rope with energy 100 and releaseFrame 6, compared with 2 in
     * startSwing.
     */
    private static void grabRope(int index) {
        canGrab = true;
        entityCollision[index] = -1;
        activeEntity = index;
        entityDepth[0] = 2;
        setActorAction(entityActor[0], 29, 0, false);
        energy = 100;
        frameStepTimer = 0;
        releaseFrame = 6;
        setFollowOffset(0, 0);
        setFacing(0, 2);
        posX[0] = posX[index];
        posY[0] = posY[index];
        actions[0] = 14;
        // The dialog flag is read from the tile of the linked actor in entityOwner, not from the
        // rope's own tile.
        if (lookupObjectValue(entityObject[entityOwner[index]], 6) == 6) {
            openDialog(46, 47);
        }
    }

    /**
     * The four press handlers differ only in the animation played on the object; activateObject
     * does the rest.
     */
    private static void pressLever(int index) {
        activateObject(index, 105);
    }

    private static void pressButton(int index) {
        activateObject(index, 126);
    }

    private static void pressSwitch(int index) {
        activateObject(index, 258);
    }

    private static void pressPlate(int index) {
        activateObject(index, 146);
    }

    /**
     * Actor 0 is moved onto the object and the object's animation is started before
     * launchFromObject reads its launch values.
     */
    private static void activateObject(int index, int animation) {
        posX[0] = posX[index];
        posY[0] = posY[index];
        setActorAction(entityActor[index], animation, 2, false);
        launchFromObject(index);
    }

    /**
     * Launch speed comes from the object's tile: object value 2 is the horizontal part and value 3
     * the vertical part, both passed to setMoveState with a third argument of 0. Only the
     * horizontal part goes to applyPushDirection.
     */
    private static void launchFromObject(int index) {
        entityCollision[index] = -1;
        activeEntity = index;
        setActionFrame(entityActor[activeEntity], 0);
        int launchX = lookupObjectValue(entityObject[activeEntity], 2);
        int launchY = lookupObjectValue(entityObject[activeEntity], 3);
        setActorAction(entityActor[0], 216, 2, true);
        setMoveState(launchX, launchY, 0);
        facingDir = -1;
        applyPushDirection(launchX);
        actions[0] = 7;
        firePressed = false;
    }

    /**
     * The cart drives toward the last type-6 tile of its group; cartStep is +8 when that column
     * lies right of the cart and -8 otherwise, with both actors facing the same way.
     */
    private static void rideCart(int index) {
        entityCollision[index] = -1;
        activeEntity = index;
        setActorAction(entityActor[index], 18, 2, true);
        int tile = findTileIndex(entityObject[index], 6);
        targetX = fromTiles(objectX[tile] & 0xff) + 32;
        heroVx = 0;
        if (targetX > posX[index]) {
            setFacing(0, 2);
            setFacing(index, 2);
            cartStep = 8;
        } else {
            setFacing(0, 1);
            setFacing(index, 1);
            cartStep = -8;
        }
        posX[0] = posX[index];
        // Actor 0 is placed 128 above the cart's position.
        posY[0] = posY[index] - 128;
        setActorAction(entityActor[0], 93, 2, true);
        actions[0] = 13;
        rightArrowVisible = true;
        leftArrowVisible = true;
        if (lookupObjectValue(entityObject[index], 6) == 6) {
            openDialog(44, 45);
        }
    }

    private static void hitEnemy() {
        endRound();
    }

    /**
     * The swing anchor target is the last type-53 tile in the group, 32 right of its column and 64
     * above its row.
     */
    private static void startSwing(int index) {
        canGrab = true;
        if (lookupObjectValue(entityObject[index], 5) == 5) {
            facingDir = 1;
        } else if (lookupObjectValue(entityObject[index], 4) == 4) {
            facingDir = 2;
        }
        entityCollision[index] = -1;
        setActorAction(entityActor[index], 171, 2, true);
        activeEntity = index;
        energy = 100;
        frameStepTimer = 0;
        releaseFrame = 2;
        int tile = findTileIndex(entityObject[index], 53);
        targetX = fromTiles(objectX[tile] & 0xff) + 32;
        targetY = fromTiles(objectY[tile] & 0xff) - 64;
        // Actor 0 is placed 160 (128 plus 32) behind the object on the side opposite its facing,
        // so facing 2 puts it to the left.
        if (spriteSide(0) == 2) {
            posX[0] = posX[index] - 128 - 32;
        } else {
            posX[0] = posX[index] + 128 + 32;
        }
        setFollowOffset(0, 0);
        entityDepth[0] = -1;
        setActorAction(entityActor[0], 199, 0, false);
        actions[0] = 10;
        if (lookupObjectValue(entityObject[index], 6) == 6) {
            openDialog(45, 46);
        }
    }

    /**
     * Uses the same facing and side test as useSpring; from the wrong side the zipline is ignored
     * and no state changes.
     */
    private static void grabZipline(int index) {
        if (spriteSide(0) == 2 && posX[0] >= posX[index] || spriteSide(0) == 1 && posX[0] <= posX[index]) {
            entityDepth[index] = -1;
            entityCollision[index] = -1;
            activeEntity = index;
            setActorAction(entityActor[index], 6, 2, true);
            int tile = findTileIndex(entityObject[index], 3);
            targetX = fromTiles(objectX[tile] & 0xff) + 32;
            // ziplineStep is 24 toward the last type-3 tile, three times the cart speed, and both
            // actors face the direction of travel.
            if (targetX > posX[index]) {
                ziplineStep = 24;
                setFacing(0, 2);
                setFacing(index, 2);
            } else {
                ziplineStep = -24;
                setFacing(0, 1);
                setFacing(index, 1);
            }
            setFollowOffset(3, 128);
            posX[0] = posX[index];
            posY[0] = posY[index] - 32;
            setActorAction(entityActor[0], 87, 0, false);
            actions[0] = 9;
            bottomArrowVisible = true;
            topArrowVisible = true;
            if (lookupObjectValue(entityObject[index], 6) == 6) {
                openDialog(50, 51);
            }
        }
    }

    /**
     * Computes a landing point next to the last type-65 tile, on the near side of it. When the row
     * difference plus one equals the column distance the landing sits exactly three rows up,
     * otherwise 32 lower. Example: object at column 10 row 5 and target at column 13 row 7 gives 3
     * equal to 3, so targetX is fromTiles(12)+32 and targetY is fromTiles(4); with the target at
     * row 6 targetY becomes fromTiles(3)+32.
     */
    private static void jumpToTarget(int index) {
        if (spriteSide(0) == 2 && posX[0] >= posX[index] || spriteSide(0) == 1 && posX[0] <= posX[index]) {
            int tile = entityObject[index];
            int column = objectX[tile] & 0xff;
            int row = objectY[tile] & 0xff;
            int targetTile = findTileIndex(tile, 65);
            int targetColumn = objectX[targetTile] & 0xff;
            int targetRow = objectY[targetTile] & 0xff;
            if (targetColumn - column > 0) {
                if (targetRow - row + 1 == targetColumn - column) {
                    targetX = fromTiles(targetColumn - 1) + 32;
                    targetY = fromTiles(targetRow - 3);
                } else {
                    targetX = fromTiles(targetColumn - 1) + 32;
                    targetY = fromTiles(targetRow - 3) + 32;
                }
            } else if (targetRow - row + 1 == column - targetColumn) {
                targetX = fromTiles(targetColumn + 1) + 32;
                targetY = fromTiles(targetRow - 3);
            } else {
                targetX = fromTiles(targetColumn + 1) + 32;
                targetY = fromTiles(targetRow - 3) + 32;
            }
            bindActor(index);
            jumpForward();
        }
    }

    /**
     * Both vertical box offsets of actor 0 move down by 128 on every call, so the change
     * accumulates if the method runs more than once before they are reset.
     */
    private static void fallThrough(int index) {
        hitTop[0] += 128;
        hitBottom[0] += 128;
        activeEntity = index;
        entityCollision[index] = -1;
        heroVy = 0;
        posX[0] = posX[index];
        posY[0] = posY[index];
        setDrawable(entitySprite[index], false);
        // The animation depends on the object's current sprite frame: frame 0 selects 139, any
        // other frame 38.
        if (getActorFrame(entityActor[index]) == 0) {
            setActorAction(entityActor[0], 139, 2, true);
        } else {
            setActorAction(entityActor[0], 38, 2, true);
        }
        actions[0] = 15;
        setFollowOffset(4, 64);
    }

    /**
     * Stops input and music before setting actor 0 to state -1. endDelay starts at 24 and the
     * effect is spawned 64 ahead of actor 0, negative when it faces 1, and 128 above it.
     */
    private static void reachGoal(int index) {
        clearInput();
        switchMusic(2);
        entityCollision[index] = 0;
        actions[0] = -1;
        setActorAction(entityActor[0], 56, 2, true);
        roundOver = true;
        endDelay = 24;
        levelFailed = false;
        int offset = 64;
        if (spriteSide(0) == 1) {
            offset = -64;
        }
        activeSpawns = 0;
        spawnScatterSprite(posX[0] + offset, posY[0] - 128, 0);
    }

    // Returns the last tile of the given type in the same group, or index if there is none
    private static int findTileIndex(int index, int type) {
        // The group is object value 1; scanning forward and overwriting index means the last
        // matching tile wins.
        int group = lookupObjectValue(index, 1);
        for (int i = 0; i < objectTypes.length; i++)
            if (objectTypes[i] == type && lookupObjectValue(i, 1) == group)
                index = i;
        return index;
    }

    /**
     * An inclusive overlap test against the rectangle, using per-slot edge offsets. useLift sets
     * hitTop[0] to -166 and hitBottom[0] to -32, so with posY 1000 the box spans 834 to 968:
     * a rectangle from 900 to 950 passes because 968 >= 900 and 834 <= 950.
     */
    private static boolean isInRect(int sprite, int left, int top, int right, int bottom) {
        return posX[sprite] + hitRight[sprite] >= left
                && posX[sprite] + hitLeft[sprite] <= right
                && posY[sprite] + hitBottom[sprite] >= top
                && posY[sprite] + hitTop[sprite] <= bottom;
    }

    /**
     * Restores the widest bounds; setViewX and setViewY later narrow these fields.
     */
    private static void resetCamera() {
        boundLeft = 0;
        boundTop = -15;
        boundBottom = 257;
        boundRight = 257;

        clampMinX = 0;
        clampMaxX = 16448;
        clampMinY = 0;
        clampMaxY = 16448;
    }

    /**
     * Slack is the view width (through toWorld) minus the requested span, floored at 0, and half
     * of it is added on each side of the map bounds. If toWorld(viewWidth) gives 2048 and max -
     * min is 1000, each side widens by 524 before toTiles. The clamp range instead is cut to 0 and
     * mapColumns << 10 and snapped through toTiles and fromTiles.
     */
    private static void setViewX(int min, int max) {
        int slack;
        if ((slack = (toWorld(viewWidth) - (max - min))) <= 0)
            slack = 0;
        clampMinX = min;
        clampMaxX = max;
        if (clampMinX < 0)
            clampMinX = 0;
        if (clampMaxX > mapColumns << 10)
            clampMaxX = mapColumns << 10;
        clampMinX = fromTiles(toTiles(clampMinX));
        clampMaxX = fromTiles(toTiles(clampMaxX));
        // The map bounds use the unclamped min and max, so they may extend past the clamped range.
        boundLeft = toTiles(min - (slack >> 1));
        boundRight = toTiles(max + (slack >> 1));
    }

    /**
     * Same steps as setViewX on the vertical axis, using viewHeight and mapRows.
     */
    private static void setViewY(int min, int max) {
        int slack;
        if ((slack = (toWorld(viewHeight) - (max - min))) <= 0)
            slack = 0;
        clampMinY = min;
        clampMaxY = max;
        if (clampMinY < 0)
            clampMinY = 0;
        if (clampMaxY > mapRows << 10)
            clampMaxY = mapRows << 10;
        clampMinY = fromTiles(toTiles(clampMinY));
        clampMaxY = fromTiles(toTiles(clampMaxY));
        boundTop = toTiles(min - (slack >> 1));
        boundBottom = toTiles(max + (slack >> 1));
    }

    /**
     * currentLevel is the level number. Below 14 the unlocked level in saveData[3] advances only
     * when the finished level equals it, so replaying an earlier level never lowers it. Level 13
     * sets saveData[4] and gameCompleted only the first time. Scores are stored and written before
     * currentLevel moves on.
     */
    private static void finishLevel() {
        gameCompleted = false;
        if (currentLevel < 14) {
            if (currentLevel == saveData[3])
                saveData[3] = (byte) (currentLevel + 1);
            if (currentLevel == 13 && saveData[4] != 1) {
                saveData[4] = 1;
                gameCompleted = true;
            }
            setLevelProgress(currentLevel, grainsCollected);
            setLevelTotal(currentLevel, grainTotal);
            writeRecord();
            currentLevel++;
        }
        if (gameCompleted) {
            openDialog(3, 33, 34);
            // Popup width is the title text width plus fontHeight times 4, capped at the screen
            // width.
            dialogMaxWidth = Math.min(screenWidth, lineWidthByIndex(33) + fontHeight * 4);
        } else {
            openDialog(3, 30, 31);
            dialogMaxWidth = Math.min(screenWidth, lineWidthByIndex(30) + fontHeight * 4);
        }
        dialogMaxLines = 10;
        dialogAlign = 1;
        openPopup();
        // 24 calls of updateResultScreen before the popup closes on its own.
        resultTimer = 24;
        currentScreen = 13;
    }

    private static void updateResultScreen() {
        // The pre-decrement closes on the 24th call or earlier when key code 16 is pressed; the
        // ending is shown before nextLevel runs.
        if (--resultTimer <= 0 || isKeyPressed(16)) {
            closePopup();
            if (gameCompleted) {
                gameCompleted = false;
                showEnding();
            }
            nextLevel();
        }
    }

    private static void resetRound() {
        reloadLevel();
        startPlaying();
    }

    /**
     * Order matters: slots and entities are reset and the per-level flags cleared before the scene
     * is reloaded, and the tile cache is refreshed before culling margins are set and sprites
     * placed.
     */
    private static void initGameState() {
        clearActors();
        resetEntities();
        resetAll(true);
        roundOver = false;
        musicPending = true;
        canGrab = false;
        leftArrowVisible = false;
        rightArrowVisible = false;
        topArrowVisible = false;
        bottomArrowVisible = false;
        autoPlay = false;
        carrying = false;
        stoneHintShown = false;
        grainsCollected = 0;
        // Counted from objectTypes as it stands before refreshHud runs.
        grainTotal = countGrains();
        refreshHud();
        hudVisible = true;
        // Scrolls to the first tile of type 47 or 48 only; if neither exists the scroll position
        // is left as refreshHud set it.
        for (int i = 0; i < objectTypes.length; i++) {
            if (objectTypes[i] == 47 || objectTypes[i] == 48) {
                setScrollPosition(fromTiles(objectX[i] & 0xff), fromTiles(objectY[i] & 0xff));
                break;
            }
        }
        entityCount = 0;
        refreshTileCache();
        setObjectCullMargin(4);
        setSpriteCullMargin(8);
        spawnVisibleObjects();
        // Level 0 opens dialog 41/42; every other level opens 34/35.
        if (currentLevel == 0) {
            openDialog(41, 42);
            return;
        }
        openDialog(34, 35);
    }

    // Scales a value designed for a 208 pixel high screen
    private static int scaleToScreen(int value) {
        // Multiplies before dividing so integer truncation happens once: with screenHeight 176,
        // 104 becomes 104 * 176 / 208 = 88.
        return value * screenHeight / 208;
    }

    /**
     * Picks a fixed height band, for example 84 for a 176 pixel high screen and 160 from 298
     * upward.
     */
    private static final int getBackgroundHeight() {
        if (screenHeight < 160) {
            return 64;
        }
        if (screenHeight < 208) {
            return 84;
        }
        if (screenHeight < 260) {
            return 112;
        }
        if (screenHeight < 298) {
            return 144;
        }
        return 160;
    }

    // Tiles the background image horizontally centred, starting at the given top
    private static void drawTiledBackground(int top, int width) {
        // Columns are the ceiling of (width + 23) over the tile width: width 128 with 32-wide
        // tiles gives 151 / 32 = 4, and 4 * 32 < 151, so 5 columns.
        int coveredWidth;
        int columns;
        if ((columns = (coveredWidth = width + 23) / tileImage.getWidth()) * tileImage.getWidth() < coveredWidth) {
            columns++;
        }
        int rows;
        // Rows are the ceiling of the band height over the tile height, so the band is always
        // fully covered.
        if ((rows = getBackgroundHeight() / tileImage.getHeight()) * tileImage.getHeight() < getBackgroundHeight()) {
            rows++;
        }
        int totalWidth = columns * tileImage.getWidth();
        // Shift binds looser than minus, so this halves the difference; with screenWidth 128 and
        // totalWidth 160 left is -16, hanging the overflow equally off both edges.
        int left = screenWidth - totalWidth >> 1;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each tile is placed by its
                // top-left corner.
                paintGraphics.drawImage(tileImage, left + column * tileImage.getWidth(), top + row * tileImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    /**
     * Script cursor: currentScreen 0 (start-up) runs startupScript, every later load runs preloadScripts
     * from its first entry.
     */
    private static void resetCursor() {
        scriptEntries = currentScreen == 0 ? startupScript : preloadScripts;
        scriptPos = 0;
    }

    /**
     * One frame of the screen in currentScreen: 0 and 11 run one script entry, 21 the main menu, 10
     * the options menu, 5 the level select, 7 the text dialog, 9 play and 13 the result popup.
     */
    private static void updateScreen() {
        readKeys();
        switch (currentScreen) {
            case 0:
            case 11:
                runScriptStep();
                if (++scriptPos >= scriptEntries.length) {
                    resetCursor();
                }
                break;
            case 21:
                // A menu left behind by the options menu is built again.
                if (menuType != 1) {
                    openMainMenu(mainMenuRow);
                } else if (isKeyPressed(393216)) {
                    openOptions();
                } else {
                    selectWithKeys();
                }
                break;
            case 5:
                if (menuType != 2) {
                    openLevelMenu(currentLevel + 1);
                } else if (dialogOpen) {
                    dialogOpen = handleDialogKeys();
                } else if (isKeyPressed(393216)) {
                    openOptions();
                } else {
                    selectWithKeys();
                }
                break;
            case 10:
                selectWithKeys();
                break;
            case 7:
                if (!handleDialogKeys()) {
                    openMainMenu(mainMenuRow);
                }
                break;
            case 9:
                updateGame();
                break;
            case 13:
                updateResultScreen();
                break;
        }
    }

    /**
     * Menu keys; when the choice opens another screen or a dialog, the key that chose it is
     * forgotten, so it does not close or choose there too.
     */
    private static void selectWithKeys() {
        int screen = currentScreen;
        handleMenuKeys();
        if (screen != currentScreen || dialogOpen) {
            clearInput();
        }
    }

    /**
     * The key flags that the dialogs and the hero states read, taken once a frame. The hero
     * states move left on leftKeyHeld and right on rightKeyHeld, up on upKeyHeld and down on downKeyHeld.
     */
    private static void readKeys() {
        scrollUpPressed = isKeyPressed(1);
        scrollDownPressed = isKeyPressed(2);
        leftKeyHeld = isKeyDown(4);
        rightKeyHeld = isKeyDown(8);
        upKeyHeld = isKeyDown(1);
        downKeyHeld = isKeyDown(2);
        actionHeld = isKeyDown(16);
        firePressed = isKeyPressed(16);
    }

    private static void paintScreen(Graphics g) {
        paintGraphics = g;
        switch (currentScreen) {
            case 9:
            case 13:
                redrawScene();
                break;
            case 10:
                if (returnScreen != 9) {
                    drawBackground();
                }
                drawOptionsScreen();
                break;
            case 21:
            case 5:
                drawBackground();
                drawPanel();
                if (dialogOpen) {
                    paintDialog();
                }
                break;
            case 7:
                drawBackground();
                paintDialog();
                break;
            default:
                drawBackground();
        }
    }

    /**
     * 0 is sent when the canvas is hidden, 1 when it shows again: hiding stops the sound and
     * pauses play in the options menu; showing starts the screen's music again.
     */
    private static void handleVisibility(byte shown) {
        if (shown == 0) {
            stopCurrentSound();
            if (currentScreen == 9) {
                openOptions();
            }
        } else if (currentScreen == 21) {
            startSound(0);
        } else if (currentScreen == 10) {
            startSound(1);
        }
    }

    /**
     * Script command 100: texts, actor slots, entity and sprite tables, the map index, the view
     * and the saved vibration setting.
     */
    private static void initGame() {
        loadText("b");
        initActors(64);
        hudValueIds = new int[4];
        hudValues = new int[4];
        hudValueOffsets = new int[4];
        initSpriteTables();
        loadMapIndex(0);
        initEntities();
        initFollowArrays();
        screenWidth = 128;
        screenHeight = 128;
        halfW = screenWidth >> 1;
        halfH = screenHeight >> 1;
        screenLines = screenHeight / font.getHeight() - 2;
        defaultMenuWidth = screenWidth;
        defaultMenuHeight = screenHeight;
        markOneWidth = lineWidthByIndex(12);
        markTwoWidth = lineWidthByIndex(13);
        tileImage = loadResourceImage(20);
        tileImageSize = tileImage.getWidth();
        setBackgroundColor(levelColors[0]);
        vibrationOn = saveData[2] != 0;
        overlayImage = loadResourceImage(19);
    }

    /**
     * Script command 102: tracks 0 and 1 are the looping menu and play music, 2 and 3 the short
     * goal and hazard sounds, which may cut into whatever plays.
     */
    private static void loadSounds() {
        for (int i = 0; i < soundFiles.length; i++) {
            loadSound(i);
            soundLooping[i] = i < 2;
            soundInterrupts[i] = i >= 2;
        }
    }

    // Script command 103: the main menu.
    private static void openStart() {
        openMainMenu(0);
    }

    /**
     * The main menu (screen 21) with row selected; menu type 1 tells updateScreen it is built.
     */
    private static void openMainMenu(int row) {
        // The menus hold no level: an empty tile cache stands until a level is loaded.
        allocateTileCache();
        initMenu(6);
        addMenuItem(14);
        addMenuItem(15);
        addMenuItem(17);
        addMenuItem(18);
        addMenuItem(20);
        menuStyle = 1;
        setMenuBounds(0, screenHeight - rowHeight * menuCount >> 1, screenWidth, rowHeight * menuCount);
        layoutMenu(0, 1);
        menuSelection = row < menuCount ? row : 0;
        dialogOpen = false;
        currentScreen = 21;
        switchMusic(0);
    }

    // Level select with the given level's row chosen.
    private static void openLevelMenuAt(int level) {
        openLevelMenu(level + 1);
    }

    /**
     * Level select (screen 5): row 0 returns to the main menu, row n + 1 is level n with its
     * collected and total counts.
     */
    private static void openLevelMenu(int row) {
        allocateTileCache();
        initMenu(16);
        addMenuText(readLineByIndex(40));
        addMenuItem(0);
        for (int i = 0; i < 15; i++) {
            addMenuText(concatBytes(readLineByIndex(29), toBytes(" " + (i + 1) + "  " + getLevelProgress(i) + "/" + getLevelTotal(i))));
            addMenuItem(i + 1);
        }
        menuStyle = 1;
        setMenuBounds(0, 0, screenWidth, screenHeight);
        layoutMenu(1, 2);
        menuSelection = row < menuCount ? row : 0;
        dialogOpen = false;
        currentScreen = 5;
    }

    // A message over the level select.
    private static void openMessage(int textStart, int textEnd) {
        openDialog(textStart, textEnd);
    }

    // Script command 104: frees the menu art before the level is loaded.
    private static void releaseMenuArt() {
        stopCurrentSound();
        overlayImage = null;
        collectGarbage();
    }

    /**
     * Script command 105: the view fills the screen; the level's map and a tile cache sized for
     * the view are loaded.
     */
    private static void setupView() {
        boardWidth = screenWidth;
        boardHeight = screenHeight;
        boardOffsetX = 0;
        boardOffsetY = 0;
        halfViewW = boardWidth >> 1;
        halfViewH = boardHeight >> 1;
        setViewSize(boardWidth, boardHeight);
        loadMap(currentLevel);
        allocateTileCache();
        setBackgroundColor(levelColors[currentLevel]);
    }

    // Script command 106.
    private static void startLevelView() {
        initGameState();
    }

    // Script command 107: play starts.
    private static void beginPlay() {
        startPlaying();
    }

    // The level is loaded afresh from its map, as at its first start.
    private static void reloadLevel() {
        initGameState();
    }

    // Play runs with the objects' collisions on.
    private static void startPlaying() {
        collisionsOn = true;
        currentScreen = 9;
    }

    // The hero is bound to the object, whose trigger is turned off.
    private static void bindActor(int index) {
        activeEntity = index;
        entityCollision[index] = -1;
    }

    /**
     * Draws the open dialog: a framed box with the text lines from dialogScroll on, and arrows
     * while lines are hidden above or below.
     */
    private static void paintDialog() {
        Graphics g = paintGraphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFEEF8C);
        g.fillRoundRect(dialogX, dialogY, dialogWidth - 1, dialogHeight - 1, 8, 8);
        g.setColor(0xFF9506);
        g.drawRoundRect(dialogX, dialogY, dialogWidth - 1, dialogHeight - 1, 8, 8);
        setTextColor((byte) 0);
        dialogCanScroll = !fitsText(dialogX + fontHeight, dialogY + (fontHeight >> 1), dialogMaxWidth - (fontHeight << 1) - 8,
                dialogHeight - fontHeight, lineStarts[dialogTextStart], lineStarts[dialogTextEnd], dialogScroll);
        if (dialogScroll > 0) {
            drawScrollArrow(dialogX + dialogWidth - 10, dialogY + 2, 0);
        }
        if (dialogCanScroll) {
            drawScrollArrow(dialogX + dialogWidth - 10, dialogY + dialogHeight - 7, 1);
        }
    }

    // The result popup shows over the scene until closePopup.
    private static void openPopup() {
        layoutDialog();
        dialogOpen = true;
        currentScreen = 13;
    }

    private static void closePopup() {
        dialogOpen = false;
    }

    // A small triangle 8 wide and 5 high, pointing up (0) or down (1).
    private static void drawScrollArrow(int x, int y, int direction) {
        screenGraphics.setColor(0);
        if (direction == 0) {
            screenGraphics.fillTriangle(x, y + 5, x + 8, y + 5, x + 4, y);
        } else {
            screenGraphics.fillTriangle(x, y, x + 8, y, x + 4, y + 5);
        }
    }

    // The HUD values that addHudValue keeps: ids in hudValueIds, values in hudValues, x offsets in hudValueOffsets.
    private static void clearHudValues() {
        hudValueCount = 0;
    }

    private static void addHudValue(int id, int value, int offsetX) {
        hudValueIds[hudValueCount] = id;
        hudValues[hudValueCount] = value;
        hudValueOffsets[hudValueCount] = offsetX;
        hudValueCount++;
    }

    // Draws the HUD value kept under id, if there is one.
    private static void drawValue(int x, int y, int id) {
        for (int i = 0; i < hudValueCount; i++) {
            if (hudValueIds[i] == id) {
                drawBytes(toBytes(String.valueOf(hudValues[i])), x + hudValueOffsets[i], y);
                return;
            }
        }
    }

    // Drops a sprite set's frame commands, so its next load reads them afresh.
    private static void releaseSprite(int index) {
        clearSpriteData(index);
    }

    // Save record: [5 + level] the count collected, [20 + level] the level's total.
    private static int getLevelProgress(int level) {
        return saveData[5 + level];
    }

    private static void setLevelProgress(int level, int value) {
        saveData[5 + level] = (byte) value;
    }

    private static int getLevelTotal(int level) {
        return saveData[20 + level];
    }

    private static void setLevelTotal(int level, int value) {
        saveData[20 + level] = (byte) value;
    }

    /**
     * After the result popup: the next level loads, unless the ending took over. The last level,
     * which finishLevel does not count on from, leads back to the level select.
     */
    private static void nextLevel() {
        if (currentScreen != 13) {
            return;
        }
        if (currentLevel < 14) {
            resetCursor();
            currentScreen = 11;
        } else {
            openLevelMenuAt(currentLevel);
        }
    }

    // The ending text after the last level of the game, back to the main menu when closed.
    private static void showEnding() {
        openDialog(3, 35, 37);
        dialogMaxLines = screenLines;
        layoutDialog();
        currentScreen = 7;
    }

    private static void switchMusic(int track) {
        stopCurrentSound();
        startSound(track);
    }

    // Forgets every key held or pressed, so nothing carries into the next screen.
    private static void clearInput() {
        keysDown = 0;
        keysPressed = 0;
        newPresses = 0;
        newDowns = 0;
        heldKeys = 0;
        readKeys();
    }

}
