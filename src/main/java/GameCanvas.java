/*
 * Runs a fixed 128×128 full-screen game canvas on its own thread: the constructor prepares the
 * font, device light, record store, images and sound, then starts run(), which loops while active
 * is set. Each pass drains show/hide events that the system callbacks queued in entityList. It
 * then runs one frame update (shiftKeyState, updateScreen, updateSound), either in the loop or
 * inside paint depending on drawEnabled, repaints synchronously, and pads the pass to at least 125
 * ms. Key callbacks fold presses into bit masks that shiftKeyState snapshots once per frame for
 * isKeyDown and isKeyPressed. Sprite drawing shares static state: Icon and the scaleIconCustomB
 * block are filled first, rotateImg adapts them to a transform, and drawSprite draws through cMap
 * and directGraphics, which exist only during paint.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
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
     * Set in the constructor to the chosen font's baseline position, narrowed to a byte.
     */
    public static byte mode;
    public static byte volumeLevel = 5;
    public static final int[] counters = {0, 0};
    public static final String[] resourceNames = {"hamster", "objetos", "hamstercita", "f"};
    private static int loadStep;
    private static String[] languages = {"de"};
    public static Mapp currentMap;
    private static Thread gameThread;
    /**
     * Loop condition of run(); once it turns false the loop ends and currentMap.exitApp() is
     * called.
     */
    public static boolean active = false;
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
    private static int mode2 = 0;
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
    public static Graphics cMap;
    /**
     * Nokia DirectGraphics wrapper for cMap, valid for the same span, used for transformed sprite
     * draws.
     */
    private static DirectGraphics directGraphics;
    private static byte gameState = 0;
    public static byte[] packData;
    public static byte[] packBuffer;
    public static int[] packIndex;
    public static Font currentFont = null;
    private static StringBuffer textBuffer;
    /**
     * Used as a FIFO of visibility events: hideNotify appends 1 and showNotify appends 2, and
     * run() removes them from index 0 so they are handled in arrival order on the game thread.
     */
    private static Vector entityList = new Vector(1, 1);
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
    private static int state;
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
     * Eight transform values in the encoding rotateImg and gearToBytePosition read: the low nine
     * bits hold an angle in degrees (0 or 90 here) and bits 0x2000 and 0x4000 are the
     * DirectGraphics flip flags, giving every mix of a quarter turn with the two flips. rotateImg
     * takes an index into this table and gearToBytePosition returns one.
     */
    public static final int[] scaleIconCenterOffsetY = {0, 90, 24576, 24666, 8192, 8282, 16384, 16474};
    /**
     * Indexed like scaleIconCenterOffsetY: entry 1 pairs 90 with 270, entry 3 pairs 24666 with 90,
     * and the flip-only entries 4 and 6 map to themselves.
     */
    public static final int[] inverseTransforms = {0, 270, 180, 90, 8192, 16474, 16384, 8282};
    /**
     * Parameter block for drawSprite: [0],[1] screen position, [2],[3] offset of the wanted region
     * inside Icon, [4],[5] region width and height, [6],[7] anchor offset subtracted from the
     * position, [8] DirectGraphics transform where 0 means a plain draw.
     */
    private static int[] scaleIconCustomB = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Image that drawSprite draws; it must be set beforehand (getGear does so) and is cleared to
     * null after every draw.
     */
    private static Image Icon;
    public static SpriteSheet[] spriteSheets;
    /**
     * Index into spriteSheets used by getGear; it starts at -1, so it must hold a valid index
     * before getGear runs or the array access throws.
     */
    public static byte gearFrame = -1;
    /**
     * Parallel tables with one entry per sound: resource path, loop count and duration, the four
     * sounds sharing the same values.
     */
    private static final String[] soundFiles = {"/s0.bin", "/s1.bin", "/s2.bin", "/s3.bin"};
    private static final int[] soundLoopCounts = {1, 1, 1, 1};
    private static final int[] soundDurations = {500, 500, 500, 500};
    public static boolean soundOn;
    private static int currentSound;
    private static long soundStartTime;
    private static long soundStopTime;
    private static byte[] soundBuffer;
    public static boolean[] soundLoaded;
    public static boolean[] soundRequested;
    private static Sound[] sounds;
    public static RecordStore recordStore;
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
    private static int mapWidth;
    private static int mapHeight;
    public static int cameraX;
    public static int cameraY;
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
    public static final int[] packOffsets;
    public static final String[] packFiles;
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
    private static Object[] entityData;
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
    private static int itemCount;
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
    private static int[] textStarts;
    private static int[] textLengths;
    private static int[] textColors;
    private static int[] textWidths;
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
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static int bufferOffset;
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
    private static final int[] titleFrames;
    private static final int[] menuFrames;
    private static final int[] levelColors;
    private static int levelIndex;
    private static int levelCount;
    private static int[] levelStates;
    private static boolean levelComplete;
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
    private static final int[] coinFrames;
    private static int coinFrame;
    private static byte[] objectTypes;
    private static boolean[] objectVisible;
    private static byte[] objectStates;
    private static byte[] objectTimers;
    private static byte[] objectFrames;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectWidths;
    private static int[] objectHeights;
    private static int[] objectSpeedX;
    private static int[] objectSpeedY;
    private static int[] objectMinX;
    private static int[] objectMaxX;
    private static int[] objectMinY;
    private static int[] objectMaxY;
    private static Object[] objectData;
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
    private static int heroCarried;
    private static int heroInvincible;
    private static int heroLastState;
    private static final int[] heroFrames;
    private static int heroAction;
    private static boolean heroVisible;
    private static final int[] heroAnimStarts;
    private static int moveAngle;
    private static int moveStep;
    private static int moveDistance;
    private static int moveTarget;
    private static int gravity;
    private static int maxFall;
    private static int walkSpeed;
    private static int runSpeed;
    private static int jumpSpeed;
    private static int moveX;
    private static int moveY;
    private static int moveCounter;
    private static int moveScale;
    private static int[] directionVectors;
    private static final int[] stepOffsets;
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
        (new String[1])[0] = "/tiles.png";
        // Start offsets of 24 entries; an entry of size zero shares its offset with the next one,
        // e.g. entries 5 to 9 all start at 5435.
        packOffsets = new int[]{0, 283, 603, 2789, 3157, 5435, 5435, 5435, 5435, 5435, 6997, 6997, 6997, 6997, 6997, 6997, 6997,
                7650, 8073, 8984, 12106, 12239, 12239, 12239};
        packFiles = new String[]{"pak0.pak"};
        (new int[1])[0] = 0;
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
        titleFrames = new int[]{100, 101, 102, 103};
        menuFrames = new int[]{104, 0, 1, 105, 106, 107};
        levelColors = new int[]{16761216, 16761216, 16761216, 8962787, 8962787, 8962787, 8962787, 12751201, 12751201, 12751201,
                12751201, 12175164, 12175164, 12175164, 12175164, 12175164};
        int[] levelFrames = {12, 12, 12, 13, 13, 13, 13, 14, 14, 14, 14, 15, 15, 15, 15, 15};
        firstRun = true;
        bossHealth = 64;
        // Four values where 145 repeats, so read in a loop they run 144, 145, 146, 145 and back to
        // 144.
        coinFrames = new int[]{144, 145, 146, 145};
        heroCarried = -1;
        heroFrames = new int[]{0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12};
        heroAnimStarts = new int[]{0, 3, 6, 9, 12, 13, 14, 15};
        gravity = 2048;
        walkSpeed = 1;
        runSpeed = 2;
        jumpSpeed = 4;
        moveScale = 1;
        // pairs of 16.16 fixed-point direction components
        directionVectors = new int[]{-65536, 0, -62328, -20251, -53019, -38521, -46340, -46340, -38521, -53019, -20251, -62328, 0,
                -65536, 20251, -62328, 38521, -53019, 46340, -46340, 53019, -38521, 62328, -20251, 65536, 0, 46340,
                46340, 0, 65536, -46340, 46340};
        stepOffsets = new int[]{-4, 0, 0, 4, 4, 0, 4, 0, 0, -4, -4, 0};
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
     * Order matters: the font comes first because mode is taken from its baseline, resources and
     * the random generator exist before the thread starts, and lastTime is stamped just before the
     * loop so the first one-second window starts here.
     */
    public GameCanvas(Mapp mapp) {
        currentMap = mapp;
        // Arguments 0, 0, 8 request the system face, plain style and small size.
        currentFont = Font.getFont(0, 0, 8);
        mode = (byte) currentFont.getBaselinePosition();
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
            active = true;
            gameThread.start();
        }
    }

    /**
     * Called by the system on its own thread; the work is only queued here so switchScreen runs on
     * the game thread at the start of a loop pass.
     */
    public final void hideNotify() {
        entityList.addElement(new Integer(1));
    }

    /**
     * Runs on the game thread from run(); hiding passes 0 to switchScreen.
     */
    private static void onHide() {
        switchScreen((byte) 0);
    }

    /**
     * Queues event 2, which onShow handles at the start of the next loop pass.
     */
    public final synchronized void showNotify() {
        entityList.addElement(new Integer(2));
    }

    /**
     * Runs on the game thread from run(); showing passes 1 to switchScreen.
     */
    private static void onShow() {
        switchScreen((byte) 1);
    }

    /**
     * Each pass: drain queued events, update (here or in paint), repaint and wait for it, then
     * pace the loop.
     */
    public final void run() {
        while (active) {
            // Oldest event first; the size is rechecked after each removal, so every hide/show
            // queued before this pass is handled before the frame.
            while (entityList.size() > 0) {
                int i = ((Integer) entityList.elementAt(0)).intValue();
                entityList.removeElementAt(0);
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
            // this pass in mode2.
            if (System.currentTimeMillis() - lastTime > 1000L) {
                lastTime = System.currentTimeMillis();
                mode2 = 0;
            } else {
                mode2++;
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
                } catch (InterruptedException interruptedexception) {
                }
                // Reported as 125 even if an interrupt cut the sleep short.
                deltaTime = 125L;
            }
            // Taken after the sleep, so the next measurement starts from here.
            oldTimeStamp = System.currentTimeMillis();
        }
        // Reached only after active turns false; the Mapp is asked to exit.
        currentMap.exitApp();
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
        // Guards against a nested paint while one is already drawing through cMap.
        if (cMap != null) {
            return;
        }
        // Update and draw run back to back here, so the frame drawn is the one just computed.
        if (drawEnabled) {
            updateFrame();
        }
        cMap = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        // Everything is drawn inside a fixed 128×128 area whatever the real canvas size.
        cMap.setClip(0, 0, 128, 128);
        updateFont();
        paintScreen(cMap);
        // Cleared so the Graphics is not held between paints and the guard above lets the next
        // paint through.
        cMap = null;
        directGraphics = null;
    }

    /**
     * Closes the record store and releases all sounds; it does not stop the game thread, which
     * ends only when active is cleared.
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
     * Example: pressing 5 gives mask 16; if 16 is not yet in state it goes into newPresses, and
     * into newDowns and state either way.
     */
    public void keyPressed(int keycode) {
        int keyMask;
        if ((keyMask = keyToMask(keycode)) == 0) {
            return;
        }
        // Only a key not already held counts as a new press, so repeated keyPressed calls for a
        // held key don't fire isKeyPressed again.
        if ((state & keyMask) == 0) {
            newPresses |= keyMask;
        }
        newDowns |= keyMask;
        state |= keyMask;
    }

    /**
     * Clears only state; newDowns keeps the bit until the next shiftKeyState drops it.
     */
    public void keyReleased(int keycode) {
        int keyMask;
        if ((keyMask = keyToMask(keycode)) == 0) {
            return;
        }
        state &= ~keyMask;
    }

    /**
     * Example: 5 is pressed and released between frames, leaving newDowns = 16, newPresses = 16,
     * state = 0; this frame sees keysDown = keysPressed = 16, then newDowns becomes 16 & 0 = 0, so
     * the next frame sees nothing. A key still held keeps its bit.
     */
    private static void shiftKeyState() {
        keysDown = newDowns;
        keysPressed = newPresses;
        newPresses = 0;
        newDowns &= state;
    }

    /**
     * The argument may combine masks; the result is true if any of them is down, e.g. isKeyDown(4
     * | 8) for left or right.
     */
    public static boolean isKeyDown(int i) {
        if ((keysDown & i) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Same test against this frame's new presses, true for one frame per press.
     */
    public static boolean isKeyPressed(int i) {
        if ((keysPressed & i) != 0) {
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
        cMap.clipRect(scaleIconCustomB[0] - scaleIconCustomB[6], scaleIconCustomB[1] - scaleIconCustomB[7], scaleIconCustomB[4], scaleIconCustomB[5]);
        if (scaleIconCustomB[8] == 0) {
            // The image's top-left is shifted back by the region offset so the region lands
            // exactly in the clip; anchor 20 is TOP|LEFT.
            cMap.drawImage(Icon, scaleIconCustomB[0] - scaleIconCustomB[6] - scaleIconCustomB[2], scaleIconCustomB[1] - scaleIconCustomB[7] - scaleIconCustomB[3], 20);
        } else {
            // A non-zero [8] goes to DirectGraphics as the manipulation; [2] to [7] must already
            // describe the region in the transformed image, which is what rotateImg produces.
            directGraphics.drawImage(Icon, scaleIconCustomB[0] - scaleIconCustomB[6] - scaleIconCustomB[2], scaleIconCustomB[1] - scaleIconCustomB[7] - scaleIconCustomB[3], 20, scaleIconCustomB[8]);
        }
        // Restores the saved clip rather than the full screen, so a narrower clip set elsewhere
        // survives.
        cMap.setClip(clipX, clipY, clipWidth, clipHeight);
        // Each draw consumes Icon; the next draw needs the image set again.
        Icon = null;
    }

    /**
     * Picks the image of sheet gearFrame for the next drawSprite.
     */
    private static final void getGear() {
        Icon = spriteSheets[gearFrame].image;
    }

    /**
     * Rewrites the region and anchor in scaleIconCustomB so they describe the same part of the
     * sprite once the image is transformed; Icon must be set, since its size is read.
     */
    private static final void rotateImg(int scaleIcon) {
        int transform = scaleIconCenterOffsetY[scaleIcon];
        int width = Icon.getWidth();
        int height = Icon.getHeight();
        if ((transform & 0x1ff) == 90) { // quarter turn: swap the axes
            int swap = scaleIconCustomB[2];
            // The new x offset is measured from the far edge of the old height: a 16-high image
            // with region y 4 and height 8 gives 16 − 4 − 8 = 4.
            scaleIconCustomB[2] = height - scaleIconCustomB[3] - scaleIconCustomB[5];
            scaleIconCustomB[3] = swap;
            // Width and height swap so the flip steps below use the rotated size.
            swap = height;
            height = width;
            width = swap;
            swap = scaleIconCustomB[6];
            scaleIconCustomB[6] = scaleIconCustomB[5] - scaleIconCustomB[7];
            scaleIconCustomB[7] = swap;
            swap = scaleIconCustomB[4];
            scaleIconCustomB[4] = scaleIconCustomB[5];
            scaleIconCustomB[5] = swap;
        }
        // Vertical flip mirrors the y offset and anchor within the height, rotated if a turn was
        // applied.
        if ((transform & 0x4000) == 16384) {
            scaleIconCustomB[3] = height - (scaleIconCustomB[3] + scaleIconCustomB[5]);
            scaleIconCustomB[7] = scaleIconCustomB[5] - scaleIconCustomB[7];
        }
        // Example: a 32-wide image with region x 8, width 8 and anchor x 2 gives x = 32 − (8 + 8)
        // = 16 and anchor 8 − 2 = 6.
        if ((transform & 0x2000) == 8192) {
            scaleIconCustomB[2] = width - (scaleIconCustomB[2] + scaleIconCustomB[4]);
            scaleIconCustomB[6] = scaleIconCustomB[4] - scaleIconCustomB[6];
        }
    }

    /**
     * Returns the index in scaleIconCenterOffsetY matching transform i, first folding angles above
     * 90 into flips: a 180 turn equals flipping both ways, so both flip bits are toggled and 180
     * is taken off.
     */
    private static final int gearToBytePosition(int i) {
        int j = i & 0x1ff;
        if (j > 90) {
            i ^= 0x4000;
            i ^= 0x2000;
            // Example: 270 becomes 24576 | 90 = 24666, index 3; 180 becomes 24576 | 0 = 24576,
            // index 2.
            i = (i & 0x6000) | (j - 180);
        }
        for (int k = 0; k < scaleIconCenterOffsetY.length; k++) {
            if (i == scaleIconCenterOffsetY[k]) {
                return k;
            }
        }

        // No match, e.g. an angle between 90 and 180 that leaves a negative remainder, falls back
        // to index 0, the untransformed entry.
        return 0;
    }

}
