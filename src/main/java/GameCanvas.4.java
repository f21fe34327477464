/*
 * Turns level cells into game entities and runs their behaviour each tick, keeping all state in
 * static parallel arrays indexed by an entity slot from 0 to 213. dispatchCommand reads a cell's
 * code from imageBytes and picks a spawn routine, and every spawn ends in allocSprite, which fills
 * one slot from an int definition table. applyPendingSprites then makes three passes over the
 * slots: it runs the slot's action code, advances its animation slot, and copies position and
 * velocity into the per-sprite arrays through loadSpriteSlot. Much of the movement code works
 * directly on slot 0 and on shared camera and bound fields.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * Every field and method is static, so all canvases share one set of game state.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    public static byte mode;
    public static byte speed = 5;
    private static String[] localeCodes = {"de"};
    private static int clipY = 0;   
    private static int clipWidth = 128;
    private static int clipHeight = 128;

    private static int mode2 = 0;
    private static byte state = 0;

    public static byte[] tileMap;

    private static Vector entityList = new Vector<>(1, 1);

    private static int camX;
    private static int camY;

    private static int keysHeld;
    private static int frameCount;

    private static int cursorIndex;
    private static final int[] colorLevels = new int[]{1, 1, 1, 1};
    
    private static int currentLevel;
    private static long startTime;
    private static long elapsedTime;

    public static RecordStore recordStore;

    public static byte[] saveData;
    public static boolean soundEnabled;

    private static boolean leftHand;

    private static boolean dirty;

    private static int hp;
    private static int cameraX;
    private static int clipMaxX;
    private static int clipMaxY;

    private static int combo;
    private static int bonusCount;
    private static int[] spriteFlags;
    private static Object[] items;
    private static int cameraY;
    public static byte[] frameFlags;

    public static byte[] imageBytes;

    public static byte[] cellLeft;

    public static byte[] bitmapData;
    public static byte[] alphaBytes;

    public static byte[] cellBottom;

    public static byte[] cellFlags;

    private static int cellCounter2;
    public static byte[] cellTypes;

    public static int[] animStates;
    public static int[] collisionFlags;

    public static int[] maxSpeeds;

    public static int[] actorTiming;

    private static short[] imageHeights;

    private static int activeCount;
    private static int mapPixelHeight;
    public static int coinCount;
    private static int backgroundColor;
    public static int cameraTargetX;
    private static int bulletCount;
    private static int bulletTimer;
    public static int viewHeight;
    private static int fadeLevel;
    private static int flashTimer;
    private static int cursorRow;
    private static boolean clampBottom;
    public static int[] moveResult;
    private static Object[] extraObjects;
    private static byte ambientTrack;
    private static boolean downHeld;
    private static boolean endingShown;
    private static int halfViewWidth;
    private static int halfViewHeight;
    private static boolean autoFire;
    private static int dialogIndex;
    private static int[] cameraDelta;
    private static int[] dialogColors;
    private static int count2;
    private static int count3;
    private static int beCounter;
    /**
     * Entity kind from definition index 0; -1 marks a free slot, and every pass in
     * applyPendingSprites skips such slots.
     */
    private static byte[] kinds;
    /**
     * Set to true on allocation; it gates the action and animation passes but not the position
     * copy.
     */
    private static boolean[] visited;
    /**
     * Index into the per-sprite arrays (collisionFlags, maxSpeeds, actorTiming, animStates,
     * cellTypes), or -1 when the definition has no drawn sprite.
     */
    private static byte[] entityGroup;
    /**
     * Holds the id returned by allocSlot that setSlot, hasRepeats and the other slot calls use, or
     * -1 when the entity has none.
     */
    private static byte[] entityHp;
    /**
     * Behaviour code dispatched by runSpriteAction each tick; a negative value skips the action
     * pass.
     */
    private static byte[] actions;
    private static int[] posX;// per-entity x
    private static int[] posY;// per-entity y
    /**
     * Copied into actorTiming by loadSpriteSlot; allocSprite clears it and spawnPlainSprite sets
     * it to 3.
     */
    private static int[] entityVx;
    /**
     * Map cell that spawned the entity, set only by createSpriteTracked; -1 otherwise.
     */
    private static int[] bodyIds;
    /**
     * Countdown used by tickSpriteTimer; zero after allocation, and the lifetime passed in for
     * scatter sprites.
     */
    private static int[] entityW;
    private static int[] entityH;
    /**
     * Parameters 7 and 8 of the definition; flipping an entity's side swaps and negates this pair.
     */
    private static int[] bounceX;
    private static int[] entityAnim;
    private static int[] bounceY;
    private static int[] entityTimer;
    /**
     * The definition table the entity was built from, read back by getSpriteParam.
     */
    private static Object[] cacheA;
    /**
     * Optional extra table passed to allocSprite, read by getSpriteExtra; null when none.
     */
    private static Object[] cacheB;
    /**
     * Zero means no child spawning; otherwise tickSpriteBlink passes this value minus one to
     * spawnChildSprite.
     */
    private static int[] entityRefB;
    private static int[] entityRefD;
    /**
     * Number of scatter sprites still counting down; spawnScatterSprite stops once it exceeds 7
     * and tickSpriteTimer lowers it when a countdown ends.
     */
    private static int activeSpawns;
    private static boolean carrying;
    private static int targetX;
    private static int targetY;
    private static int activeSprite;
    private static int boundLeft;
    private static int boundRight;
    private static int blockCount;
    private static int activeCount2;
    private static int clampMinX;
    private static int clampMaxX;
    private static int clampMinY;
    private static int clampMaxY;
    private static int choice;
    private static int counterM;
    private static int counterN;
    private static int levelCounter;
    private static int energy;
    private static int idleTimer;
    private static int dangerFrame;
    private static int dashDir;
    private static int hazardCount;
    private static int attackTimer2;
    private static int cooldown;
    private static int bounceCount;
    private static int bounceFlag;
    /**
     * Horizontal step that walkSprite adds to slot 0 each tick, set to 16 or -16 by facing in
     * resetSpriteState.
     */
    private static int bounceOffset;
    private static int bounceStep;
    private static boolean autoPlay;
    /**
     * Definition tables for allocSprite: index 0 kind, 1 sprite id (negative for none), 2 and 3
     * animation arguments, 4 starting action, 5 argument to findFreeEntity, 6 value for entityH,
     * and 7 to 10 optional parameters that read as -1 when the table is shorter.
     */
    private static final int[] frameTable1;
    private static final int[] frameTable2;
    private static final int[] frameTable3;
    private static final int[] frameTable4;
    private static final int[] frameTable5;
    private static final int[] frameTable6;
    private static final int[] frameTable7;
    private static final int[] frameTable8;
    private static final int[] frameTable9;
    private static final int[] frameTable10;
    private static final int[] frameTable14;
    private static final int[] frameTable15;
    private static final int[] frameTable16;
    private static final int[] frameTable17;
    private static final int[] frameTable19;
    private static final int[] frameTable22;
    private static final int[] frameTable23;
    private static final int[] frameTable24;
    private static final int[] frameTable25;
    private static final int[] frameTable27;

    /**
     * Codes outside the listed cases fall to the default, as do 3 and 6, and so do 53, 56, 59, 61
     * and anything above 64; the default only sets the cell's sprite flag and spawns nothing.
     * Since imageBytes holds signed bytes, stored values above 127 read as negative and also land
     * there. Code ranges map onto a table variant, so 10 to 20 give frameTable22 variants 0 to 10,
     * 21 to 28 give frameTable23 variants 0 to 7, and 31 to 46 give frames 0 to 15; code 15, for
     * example, calls spawnSprite with frameTable22 and 5.
     */
    public static void dispatchCommand(int cell, int col, int row) {
        switch (imageBytes[cell]) {
            case 0:
                spawnPlainSprite(cell, col, row);
                return;
            case 1:
                spawnCostedSprite(cell, col, row, 2);
                return;
            case 2:
                createSpriteTracked(cell, col, row, frameTable10, null);
                return;
            case 3:
            case 6:
            default:
                setSpriteFlag(cell, true);
                return;
            case 4:
                spawnEffect(cell, col, row);
                return;
            case 5:
                spawnMarker(cell, col, row);
                return;
            case 7:
                spawnLinked(cell, col, row);
                return;
            case 8:
                spawnEdgeSprite(cell, col, row);
                return;
            case 9:
                createSpriteTracked(cell, col, row, frameTable27, null);
                return;
            case 10:
                spawnSprite(cell, col, row, frameTable22, 0);
                return;
            case 11:
                spawnSprite(cell, col, row, frameTable22, 1);
                return;
            case 12:
                spawnSprite(cell, col, row, frameTable22, 2);
                return;
            case 13:
                spawnSprite(cell, col, row, frameTable22, 3);
                return;
            case 14:
                spawnSprite(cell, col, row, frameTable22, 4);
                return;
            case 15:
                spawnSprite(cell, col, row, frameTable22, 5);
                return;
            case 16:
                spawnSprite(cell, col, row, frameTable22, 6);
                return;
            case 17:
                spawnSprite(cell, col, row, frameTable22, 7);
                return;
            case 18:
                spawnSprite(cell, col, row, frameTable22, 8);
                return;
            case 19:
                spawnSprite(cell, col, row, frameTable22, 9);
                return;
            case 20:
                spawnSprite(cell, col, row, frameTable22, 10);
                return;
            case 21:
                spawnSprite(cell, col, row, frameTable23, 0);
                return;
            case 22:
                spawnSprite(cell, col, row, frameTable23, 1);
                return;
            case 23:
                spawnSprite(cell, col, row, frameTable23, 2);
                return;
            case 24:
                spawnSprite(cell, col, row, frameTable23, 3);
                return;
            case 25:
                spawnSprite(cell, col, row, frameTable23, 4);
                return;
            case 26:
                spawnSprite(cell, col, row, frameTable23, 5);
                return;
            case 27:
                spawnSprite(cell, col, row, frameTable23, 6);
                return;
            case 28:
                spawnSprite(cell, col, row, frameTable23, 7);
                return;
            case 29:
                spawnCostedSprite(cell, col, row, 1);
                return;
            case 30:
                createSpriteTracked(cell, col, row, frameTable14, null);
                return;
            case 31:
                setSpriteFrame(cell, col, row, 0);
                return;
            case 32:
                setSpriteFrame(cell, col, row, 1);
                return;
            case 33:
                setSpriteFrame(cell, col, row, 2);
                return;
            case 34:
                setSpriteFrame(cell, col, row, 3);
                return;
            case 35:
                setSpriteFrame(cell, col, row, 4);
                return;
            case 36:
                setSpriteFrame(cell, col, row, 5);
                return;
            case 37:
                setSpriteFrame(cell, col, row, 6);
                return;
            case 38:
                setSpriteFrame(cell, col, row, 7);
                return;
            case 39:
                setSpriteFrame(cell, col, row, 8);
                return;
            case 40:
                setSpriteFrame(cell, col, row, 9);
                return;
            case 41:
                setSpriteFrame(cell, col, row, 10);
                return;
            case 42:
                setSpriteFrame(cell, col, row, 11);
                return;
            case 43:
                setSpriteFrame(cell, col, row, 12);
                return;
            case 44:
                setSpriteFrame(cell, col, row, 13);
                return;
            case 45:
                setSpriteFrame(cell, col, row, 14);
                return;
            case 46:
                setSpriteFrame(cell, col, row, 15);
                return;
            case 47:
                spawnSpecialSprite(cell, col, row, 1);
                return;
            case 48:
                spawnSpecialSprite(cell, col, row, 2);
                return;
            case 49:
                createSpriteAt(cell, col, row, frameTable25);
                return;
            case 50:
                createSpriteAt(cell, col, row, frameTable25);
                return;
            case 51:
                spawnPickup(cell, col, row, 1);
                return;
            case 52:
                spawnPickup(cell, col, row, 2);
                return;
            case 54:
                createSpriteTracked(cell, col, row, frameTable6, null);
                return;
            case 55:
                createSpriteTracked(cell, col, row, frameTable8, null);
                return;
            case 57:
                createSpriteWithFlag(cell, col, row, frameTable7, 1);
                return;
            case 58:
                createSpriteWithFlag(cell, col, row, frameTable7, 2);
                return;
            case 60:
                createSpriteTracked(cell, col, row, frameTable9, null);
                return;
            case 62:
                createSpriteTracked(cell, col, row, frameTable17, null);
                return;
            case 63:
                createSpriteTracked(cell, col, row, frameTable16, null);
                return;
            case 64:
                createSpriteTracked(cell, col, row, frameTable15, null);
                return;
        }
    }

    /**
     * The three passes run in a fixed order, so positions copied in the last pass already include
     * this tick's movement. Because allocSprite sets kinds and visited at once, an entity spawned
     * during the first pass into a higher slot has its action run in that same pass.
     */
    private static void applyPendingSprites() {
        for (int i = 0; i < 214; i++) {
            if (kinds[i] != -1 && visited[i] && actions[i] >= 0) {
                runSpriteAction(i);
            }
        }
        for (int i = 0; i < 214; i++) {
            if (kinds[i] != -1 && visited[i] && entityHp[i] >= 0) {
                advanceSlot(entityHp[i]);
            }
        }
        for (int i2 = 0; i2 < 214; i2++) {
            // This pass checks only the sprite index and not visited, so every live drawn entity
            // has its position refreshed.
            if (kinds[i2] != -1 && entityGroup[i2] >= 0) {
                loadSpriteSlot(i2);
            }
        }
    }

    /**
     * Requires entityGroup[id] to be non-negative, since it is used directly as an array index;
     * both callers check this first.
     */
    private static void loadSpriteSlot(int id) {
        byte idx = entityGroup[id];
        collisionFlags[idx] = posX[id];
        maxSpeeds[idx] = posY[id];
        actorTiming[idx] = entityVx[id];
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
                updateGroundState();
                return;
            case 6:
                tryStartCharge();
                return;
            case 7:
                checkAirborneFall();
                return;
            case 8:
                updateFalling();
                return;
            case 9:
                updateRunning();
                return;
            case 10:
                updateEnergyAndRetreat();
                return;
            case 11:
                updateTurnAround();
                return;
            case 12:
                recoverIdle();
                return;
            case 13:
                updateChase();
                return;
            case 14:
                updateEnergyAndAdvance();
                return;
            case 15:
                updateSlopeClimb();
                return;
            case 16:
                tryStartDash();
                return;
            case 17:
                slideWithCollision();
                return;
            case 18:
                resolveMovement();
                return;
            case 19:
                applyFriction(id);
                return;
            case 20:
                clampCamera(id);
                return;
            case 21:
                tickSpriteTimer(id);
                return;
            case 22:
                idleSprite(id);
                return;
            case 23:
                moveEnemy(id);
                return;
            case 24:
                tickSpriteBlink(id);
                return;
            case 25:
                advancePlayer();
                return;
            case 26:
                updateSpriteHealth(id);
                return;
            case 27:
                resetSpriteCounter();
                return;
            case 28:
                // Switches slot 0 to action 5 and runs that step at once, so the change takes
                // effect in this tick rather than the next.
                if (autoFire) {
                    actions[0] = 5;
                    updateGroundState();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets element 0 of cameraDelta (horizontal) and of dialogColors (vertical) from a mode;
     * values outside 0 to 5 leave both unchanged. For example, mode 1 with slot 0 on side 2 gives
     * 192 and 0, and with it on side 1 gives -192 and 0.
     */
    private static void setDirectionFrom(int dir, int offset) {
        if (dir == 0) {
            cameraDelta[0] = 0;
            dialogColors[0] = 0;
            return;
        }
        if (dir == 1) {
            dialogColors[0] = 0;
            if (spriteSide(0) == 2) {
                cameraDelta[0] = 192;
                return;
            } else {
                cameraDelta[0] = -192;
                return;
            }
        }
        if (dir == 2) {
            cameraDelta[0] = 0;
            if (bounceStep > 0) {
                dialogColors[0] = 128;
                return;
            } else {
                dialogColors[0] = -128;
                return;
            }
        }
        if (dir == 3) {
            dialogColors[0] = 0;
            if (spriteSide(0) == 2) {
                // Offset by half the view width in world units minus the given offset, on the
                // facing side; with offset 0 this is a full half-view lead.
                cameraDelta[0] = toWorld(halfViewWidth) - offset;
                return;
            } else {
                cameraDelta[0] = (-toWorld(halfViewWidth)) + offset;
                return;
            }
        }
        if (dir == 4) {
            if (spriteSide(0) == 2) {
                cameraDelta[0] = toWorld(halfViewWidth) - offset;
            } else {
                cameraDelta[0] = (-toWorld(halfViewWidth)) + offset;
            }
            // Mode 4 adds a vertical offset of half the view height less 64 to the facing-side
            // horizontal lead of mode 3.
            dialogColors[0] = toWorld(halfViewHeight) - 64;
            return;
        }
        if (dir == 5) {
            cameraDelta[0] = 0;
            dialogColors[0] = toWorld(halfViewHeight) - offset;
        }
    }

    /**
     * Mode 1 moves a side-2 entity to side 1 and mode 2 does the reverse; when the entity already
     * faces that way nothing changes, so the parameter swap happens only on a real turn and the
     * pair stays matched to the side.
     */
    private static void flipSpriteDir(int id, int mode) {
        if (mode == 1 && spriteSide(id) == 2) {
            setCollidable(entityGroup[id], true);
            swapSpriteParams(id);
        } else if (mode == 2 && spriteSide(id) == 1) {
            setCollidable(entityGroup[id], false);
            swapSpriteParams(id);
        }
    }

    /**
     * Maps (a, b) to (-b, -a); for example (3, 5) becomes (-5, -3), and a second call restores (3,
     * 5).
     */
    private static void swapSpriteParams(int id) {
        int tmp = bounceX[id];
        bounceX[id] = -bounceY[id];
        bounceY[id] = -tmp;
    }

    /**
     * Side 1 when the sprite's isCollidable flag is set, otherwise 2. Requires a drawn sprite,
     * since entityGroup is used as an index.
     */
    private static int spriteSide(int id) {
        if (isCollidable(entityGroup[id])) {
            return 1;
        }
        return 2;
    }

    // Takes a free entity slot and fills it from a definition table; returns -1 when none is free.
    private static int allocSprite(int x, int y, int[] def, int[] cached) {
        int s;
        // The search covers all 214 slots, with the table's index 5 passed to findFreeEntity.
        if ((s = findFreeEntity(def[5], 214)) < 0) {
            return -1;
        }
        // Counts successful allocations only, since a failed search returns before this line.
        beCounter++;
        kinds[s] = (byte) def[0];
        visited[s] = true;
        posX[s] = x;
        posY[s] = y;
        entityVx[s] = 0;
        cacheB[s] = cached;
        if (def[1] >= 0) {
            entityGroup[s] = (byte) addSprite(def[1], 0, x, y, y);
            // Copied right away so the sprite arrays hold the spawn position before the entity's
            // first tick.
            loadSpriteSlot(s);
            // With a non-negative index 2, a separate animation slot is allocated and started with
            // indexes 2 and 3; otherwise index 3 goes straight into animStates and the entity has
            // no slot.
            if (def[2] >= 0) {
                entityHp[s] = (byte) allocSlot(entityGroup[s]);
                setSlot(entityHp[s], def[2], def[3], true);
            } else {
                animStates[entityGroup[s]] = def[3];
                entityHp[s] = -1;
            }
            // Element 0 of the extra table, or 0 when none was passed.
            cellTypes[entityGroup[s]] = (byte) getSpriteExtra(s, 0);
        } else {
            entityGroup[s] = -1;
            entityHp[s] = -1;
        }
        actions[s] = (byte) def[4];
        bodyIds[s] = -1;
        entityW[s] = 0;
        entityH[s] = def[6];
        // Must be stored before the getSpriteParam calls below, which read the table back through
        // cacheA.
        cacheA[s] = def;
        bounceX[s] = getSpriteParam(s, 7);
        bounceY[s] = getSpriteParam(s, 8);
        entityAnim[s] = getSpriteParam(s, 9);
        entityTimer[s] = getSpriteParam(s, 10);
        if (entityGroup[s] >= 0) {
            setSpriteBounds(entityGroup[s], -120, -200, 240, 240);
        }
        return s;
    }

    private static int createSpriteAt(int cell, int col, int row, int[] def) {
        return createSpriteTracked(cell, col, row, def, null);
    }

    /**
     * flag follows flipSpriteDir: 1 turns to side 1, 2 turns to side 2.
     */
    private static int createSpriteWithFlag(int cell, int col, int row, int[] def, int flag) {
        int id = createSpriteTracked(cell, col, row, def, null);
        flipSpriteDir(id, flag);
        return id;
    }

    // Tiles are 64 units wide; the entity stands on the bottom edge of its tile.
    private static int createSpriteTracked(int cell, int col, int row, int[] def, int[] cached) {
        // Sets the cell's sprite flag before allocating.
        setSpriteFlag(cell, true);
        // For example, column 2 and row 3 give x = 2 * 64 + 32 = 160 and y = 3 * 64 + 64 - 1 =
        // 255, the centre of the tile's bottom row.
        int id = allocSprite((col * 64) + 32, ((row * 64) + 64) - 1, def, cached);
        bodyIds[id] = cell;
        return id;
    }

    // Keys 1 to 3 are followed by a value byte; any other byte matches only itself. 256 means not found.
    private static int lookupSpriteValue(int id, int key) {
        byte[] table = spriteDataAt(id);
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
        int[] data = (int[]) cacheA[id];
        if (index < data.length) {
            return data[index];
        }
        return -1;
    }

    /**
     * Gives 0 when no extra table was passed or the index is past its end.
     */
    private static int getSpriteExtra(int id, int index) {
        if (cacheB[id] == null) {
            return 0;
        }
        int[] data = (int[]) cacheB[id];
        if (index < data.length) {
            return data[index];
        }
        return 0;
    }

    /**
     * Spawns at slot 0's position from frameTable24, with a non-looping animation, and stores
     * parentId as given.
     */
    private static void spawnChildSprite(int parentId) {
        int id = allocSprite(posX[0], posY[0], frameTable24, null);
        setSlotLoop(entityHp[id], false);
        entityRefB[id] = parentId;
    }

    /**
     * Spawns a child only when a parent is recorded, the animation is on frame 1 and isReady
     * allows it; the entity is removed once its animation stops repeating.
     */
    private static void tickSpriteBlink(int id) {
        if (entityRefB[id] != 0 && getSlotFrame(entityHp[id]) == 1 && isReady()) {
            spawnChildSprite(entityRefB[id] - 1);
        }
        if (!hasRepeats(entityHp[id])) {
            removeEntity(id);
        }
    }

    /**
     * The value 3 reaches actorTiming on every position copy.
     */
    private static final void spawnPlainSprite(int cell, int col, int row) {
        int id;
        id = createSpriteTracked(cell, col, row, frameTable2, null);
        entityVx[id] = 3;
    }

    /**
     * Does nothing once more than 7 are counted. The new entity starts non-solid on a non-looping
     * animation at frame 1, with life as its countdown.
     */
    private static void spawnScatterSprite(int x, int y, int life) {
        int id;
        if (activeSpawns > 7) {
            return;
        }
        activeSpawns++;
        if ((id = allocSprite(x, y, frameTable3, null)) < 0) {
            return;
        }
        setSlotLoop(entityHp[id], false);
        setSlotFrame(entityHp[id], 1);
        entityW[id] = life;
        setSolid(entityGroup[id], false);
    }

    /**
     * While entityW is not negative it counts down, and when it first drops below zero the entity
     * becomes solid, plays its animation with 2 repeats and releases one count, then scatters
     * randomInRange(1, 3) new sprites within 64 units each way. Life 2 fires on the third tick (2
     * to 1, 1 to 0, 0 to -1). After that the entity waits for the animation to finish and removes
     * itself; the activeSpawns cap bounds the chain.
     */
    private static void tickSpriteTimer(int id) {
        if (entityW[id] >= 0) {
            entityW[id]--;
            if (entityW[id] < 0) {
                setSlotRepeats(entityHp[id], 2);
                setSolid(entityGroup[id], true);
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
        if (!hasRepeats(entityHp[id])) {
            removeEntity(id);
        }
    }

    /**
     * budget goes to allocSpriteSlot at the tile's horizontal centre and toPixel(row), and the
     * returned value is kept in entityRefD.
     */
    private static void spawnCostedSprite(int cell, int col, int row, int budget) {
        int id;
        id = createSpriteTracked(cell, col, row, frameTable5, null);
        int aid = allocSpriteSlot(toPixel(col) + 32, toPixel(row), budget);
        entityRefD[id] = aid;
    }

    private static void spawnEdgeSprite(int cell, int col, int row) {
        int id;
        createSpriteTracked(cell, col, row, frameTable19, null);
        // Finds the tile index linked to this cell for key 65, whose bitmapData and alphaBytes
        // bytes, read unsigned, give a partner column and row.
        int ti = findTileIndex(cell, 65);
        int x = bitmapData[ti] & 255;
        int y = alphaBytes[ti] & 255;
        // A partner to the right places the extra sprite two columns right; otherwise it goes one
        // column left and is flipped to side 1. When the row gap plus one equals the column gap it
        // sits 32 units lower on frame 1, otherwise 16. Example: col 5, row 4, partner 8 and 6
        // give 3 and 3, so it spawns at toPixel(7) and toPixel(2) + 32.
        if (x - col > 0) {
            if ((y - row) + 1 == x - col) {
                int id2 = allocSprite(toPixel(col + 2), toPixel(row - 2) + 32, frameTable4, null);
                setSlotFrame(entityHp[id2], 1);
                return;
            } else {
                allocSprite(toPixel(col + 2), toPixel(row - 2) + 16, frameTable4, null);
                return;
            }
        }
        if ((y - row) + 1 == col - x) {
            int id3 = allocSprite(toPixel(col - 1), toPixel(row - 2) + 32, frameTable4, null);
            setSlotFrame(entityHp[id3], 1);
            flipSpriteDir(id3, 1);
            return;
        } else {
            id = allocSprite(toPixel(col - 1), toPixel(row - 2) + 16, frameTable4, null);
            flipSpriteDir(id, 1);
            return;
        }
    }

    /**
     * Keeps the entity until its animation stops repeating, then removes it.
     */
    private static void idleSprite(int id) {
        if (!hasRepeats(entityHp[id])) {
            removeEntity(id);
        }
    }

    /**
     * Flips slot 0, not the returned id, so it expects this entity to occupy slot 0. It also
     * resets the carry flag, the movement bounds and clamps, the follow target, and the horizontal
     * camera lead, then centres the view.
     */
    private static void spawnSpecialSprite(int cell, int col, int row, int dir) {
        createSpriteTracked(cell, col, row, frameTable1, null);
        flipSpriteDir(0, dir);
        carrying = false;
        boundLeft = 0;
        blockCount = -15;
        activeCount2 = 257;
        boundRight = 257;
        clampMinX = 0;
        clampMaxX = 16448;
        clampMinY = 0;
        clampMaxY = 16448;
        setFollowTarget(0, 0);
        setDirectionFrom(1, 0);
        centerOnFollow(0);
        dialogIndex = 0;
        bounceOffset = 16;
    }

    private static void resetSpriteCounter() {
        resetSpriteState();
    }

    /**
     * Sets slot 0 walking: animation 1 with 2, a 16-unit step in the facing direction, and action
     * 0, which is walkSprite. When autoPlay is set the camera lead is left as it is.
     */
    private static void resetSpriteState() {
        setSlot(entityHp[0], 1, 2, true);
        bounceOffset = spriteSide(0) == 2 ? 16 : -16;
        if (!autoPlay) {
            setDirectionFrom(1, 0);
        }
        actions[0] = 0;
    }

    /**
     * Aims slot 0 at a target and hands it to action 25, advancePlayer; a negative step adds 64 to
     * targetX. setTargetAlt is the same except that the step is not doubled.
     */
    private static void setTargetFromCell(int col, int row, int step) {
        setDirectionFrom(1, 0);
        targetX = toPixel(col + (step * 256 * 2));
        targetY = toPixel(row + 256);
        if (step < 0) {
            targetX += 64;
        }
        setSlot(entityHp[0], 31, 2, true);
        actions[0] = 25;
    }

    private static void moveRightStep(int row, int col, int step) {
        // The vertical nudge depends on where slot 0 sits in its 64-unit tile; for example posX
        // 100 and step 2 give 100 % 64 = 36, halved to 18, so posY grows by 2 + 1 + 18 = 21.
        posY[0] += step + 1 + ((posX[0] % 64) >> 1);
        flipSpriteDir(0, 2);
        setTargetFromCell(row, col, 1);
    }

    private static void moveLeftStep(int row, int col, int step) {
        posY[0] += step + 1 + 32 - ((posX[0] % 64) >> 1);
        flipSpriteDir(0, 1);
        setTargetFromCell(row, col, -1);
    }

    private static void moveDownRight(int row, int col, int step) {
        posY[0] += step + 1 + 32 + ((posX[0] % 64) >> 1);
        flipSpriteDir(0, 2);
        setTargetFromCell(row + 1, col + 1, 1);
    }

    private static void moveDownLeft(int row, int col, int step) {
        posY[0] += step + 1 + 64 - ((posX[0] % 32) >> 1);
        flipSpriteDir(0, 1);
        setTargetFromCell(row - 1, col + 1, -1);
    }

    private static void setTargetAlt(int col, int row, int step) {
        setDirectionFrom(1, 0);
        targetX = toPixel(col + (step * 256));
        targetY = toPixel(row + 256);
        if (step < 0) {
            targetX += 64;
        }
        setSlot(entityHp[0], 31, 2, true);
        actions[0] = 25;
    }

    private static void moveUpRight(int row, int col, int step) {
        // With posX 100 and step 2, posY grows by 2 + 1 + 36 = 39; moveUpLeft uses 64 - 36
        // instead.
        posY[0] += step + 1 + (posX[0] % 64);
        flipSpriteDir(0, 2);
        setTargetAlt(row, col, 1);
    }

    private static void moveUpLeft(int row, int col, int step) {
        posY[0] += step + 1 + 64 - (posX[0] % 64);
        flipSpriteDir(0, 1);
        setTargetAlt(row, col, -1);
    }

    /**
     * Each tick moves slot 0 by bounceOffset and probes the tile one unit below its feet.
     */
    private static void walkSprite() {
        int tile;
        posX[0] += bounceOffset;
        // No tile below: slot 0 moves a further 64 units in its facing direction, clears its move
        // state, starts animation 161 and switches to action 7, checkAirborneFall.
        if ((tile = getTilePixel(0, toTile(posX[0]), toTile(posY[0] + 1))) == 0) {
            posX[0] += spriteSide(0) == 2 ? 64 : -64;
            setMoveState(0, 0, 0);
            setSlot(entityHp[0], 161, 0, false);
            actions[0] = 7;
            return;
        }
        // Flag 2 ends the round; flags 11, 13, 14 and 16 undo this tick's step and reset facing,
        // and other flags keep the step.
        switch (getFrameFlag(tile)) {
            case 2:
                endRound();
                return;
            case 11:
            case 16:
                posX[0] -= bounceOffset;
                resetFacing();
                return;
            case 13:
            case 14:
                posX[0] -= bounceOffset;
                resetFacing();
                return;
            default:
                return;
        }
    }

    /**
     * Clears choice to -1, stops movement at the given cell, recomputes the speed limit and
     * switches slot 0 to action 1, updateVerticalState, with animation 165.
     */
    private static void stopSprite(int col, int row) {
        choice = -1;
        setMoveState(col, row, 0);
        computeSpeedLimit();
        setSlot(entityHp[0], 165, 0, false);
        actions[0] = 1;
    }
}
