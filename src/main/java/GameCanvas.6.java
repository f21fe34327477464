/*
 * Game state and per-frame logic for a full-screen MIDP canvas. All state lives in static fields,
 * with per-entity data in parallel arrays indexed by slot; slot 0 is the one that movement and
 * collision code treats as the player. Placement (placeSprite, beginFall) sets slot 0's position
 * and a velocity pair, bounceOffset for x and bounceStep for y. applyMovement then advances it
 * through slideX and slideDown, which clamp to bounds and then sweep tile columns or rows.
 * checkCollisions tests slot 0's box first against hazard tiles and then against every live slot,
 * handing each overlap to dispatchBehavior by entity kind.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable
{
    public static byte mode;
    public static byte nextMode = 5;
    private static int clipWidth = 128;
    public static byte[] tileMap;
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    private static int lastKey;
    /**
     * Four resource paths, indexed in order.
     */
    private static final String[] saveFileNames = {"/s0.bin", "/s1.bin", "/s2.bin", "/s3.bin"};
    private static int currentLevel;
    public static RecordStore recordStore;
    public static boolean soundEnabled;
    private static int hp;
    private static int bonusTimer2;
    private static int combo;
    private static int bonusCount;
    private static int lives;
    private static int score;
    private static int highScore;
    public static int coins;
    private static int[] spriteFlags;
    private static final int[] directionCodes = { 0, 8192, 16384, 180 };
    public static byte[] frameFlags;
    public static short[] frameIds;
    public static byte[] imageBytes;
    public static byte[] cellLeft;
    public static byte[] bitmapData;
    public static byte[] alphaBytes;
    public static byte[] cellFlags;
    private static int[] tileOffsets;
    private static int[] layerOffsets;
    public static int[] animDelays;
    public static int[] maxSpeeds;
    private static short[] palette;
    public static int keyCount;
    public static int viewHeight;
    private static int cursorRow;
    private static int cullMarginY;
    private static int cullMarginX;
    private static int viewWidth;
    private static int scrollX;
    public static int screenOffsetX;
    public static int screenOffsetY;
    private static int scrollY;
    private static int scrollLimit;
    private static boolean fireHeld;
    private static boolean paused;
    /**
     * Output buffer for traceLine: index 0 receives the new x and index 1 the new y, which
     * advancePlayer copies back into slot 0.
     */
    public static int[] moveResult;
    public static final int[] keyCodes;
    public static final String[] LEVEL_NAMES;
    public static final int[] LEVEL_SIZES;
    private static int stepCount;
    private static int stageTimer;
    private static int spawnX;
    private static int spawnY;
    private static int healthValue;
    private static int jumpTimer;
    private static int fallTimer;
    private static byte ambientTrack;
    private static int boxLeft;
    private static int boxTop;
    private static int barWidth;
    private static int barX;
    private static int boxOffset;
    private static int boxWidth;
    private static int boxHeight;
    private static int textLine;
    private static int textScroll;
    private static int menuIndex;
    private static int menuCount;
    private static boolean endingShown;
    private static Image iconImage;
    private static int boardWidth;
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean bossSeen;
    /**
     * Only index 0 is written here: half the x gap between slot 0 and the entity passed to
     * clampCamera.
     */
    private static int[] cameraDelta;
    private static boolean canGrab;
    private static int sceneCounter;
    /**
     * A value of -1 marks a free slot; clearVisited and checkCollisions skip such slots.
     */
    private static byte[] entityKinds;
    private static boolean[] visited;
    private static byte[] entityGroup;
    /**
     * Used as the handle passed to setSlot, setSlotFrame and getSlotFrame for the slot's
     * animation.
     */
    private static byte[] entityHp;
    private static byte[] actions;
    /**
     * Slot x position; bounceX and bounceY are offsets from it to the left and right edges of the
     * collision box.
     */
    private static int[] posX;
    /**
     * Slot y position; entityAnim and entityTimer are offsets from it to the top and bottom edges
     * of the collision box.
     */
    private static int[] posY;
    private static int[] entityVx;
    private static int[] bodyIds;
    /**
     * Slots are collidable only while this is above zero; updateChase and startHurt set it to 0 or
     * -1 so an overlap fires once.
     */
    private static int[] entityH;
    private static int[] bounceX;
    private static int[] entityAnim;
    private static int[] bounceY;
    private static int[] entityTimer;
    /**
     * For a companion sprite, holds the slot index of the sprite it was spawned with (see
     * spawnLinked).
     */
    private static int[] entityRefA;
    private static int[] animIndex;
    /**
     * Slot removed by updateChase when the grab key is pressed.
     */
    private static int[] entityRefD;
    private static boolean carrying;
    private static int bodyRight;
    private static int bodyBottom;
    private static int clampMinX;
    private static int clampMaxX;
    private static int clampMinY;
    private static int clampMaxY;
    private static int choice;
    private static int roundState;
    private static int attackTimer2;
    private static int cooldown;
    /**
     * Used as a bit mask against actionMode: when set, applyMovement moves slot 0 without any tile
     * or bound checks.
     */
    private static int bounceCount;
    /**
     * Used as a bit mask against actionMode: when set, a horizontal move cut short by a wall
     * reverses bounceOffset.
     */
    private static int bounceFlag;
    private static int bounceOffset;
    private static int bounceStep;
    /**
     * Bit set built by setMoveState from its flags and cooldown; applyMovement clears it to 0 once
     * vertical motion is blocked.
     */
    private static int actionMode;
    /**
     * Zero means idle; otherwise updateBlink cycles it through 2, 3, -1, -2, -3, 1 and back, and
     * applyFriction uses its sign.
     */
    private static int blinkTimer;
    /**
     * Interleaved pairs read at frame << 1 and (frame << 1) + 1, scaled down by >> 16 in
     * setSpriteFrame and >> 13 in applyFriction.
     */
    private static int[] sinTable;
    /**
     * Flat list of (dx, dy) pairs; moveEnemy steps through one pair per call and wraps at the end.
     */
    private static final int[] chaseVelocity;
    private static int cameraSpeed;
    private static int cameraMinX;
    private static int cameraMaxX;
    private static boolean hasGoal;
    private static int cameraX;
    private static boolean collisionsOn;
    private static int cameraMode;
    private static final int[] frameTable11;
    private static final int[] frameTable12;
    private static final int[] frameTable13;
    private static final int[] frameTable18;
    private static final int[] frameTable20;
    private static final int[] frameTable21;
    private static final int[] frameTable26;

    private static void placeSprite(int col, int row, int dir)
    {
        // x is 63 past toPixel(col) and y is 47 past toPixel(row + 1), so with 64-pixel tiles the
        // point sits at the cell's right edge, 48 pixels into the row below.
        GameCanvas.posX[0] = toPixel(col) + 64 - 1;
        GameCanvas.posY[0] = toPixel(row + 1) + 48 - 1;
        // dir 1 gives a speed of 24 to the left, 2 upward, 4 to the right, and any other value 24
        // downward.
        if (dir == 1)
        {
            GameCanvas.bounceOffset = -24;
            GameCanvas.bounceStep = 0;
        }
        else
        {
            if (dir == 2)
            {
                GameCanvas.bounceOffset = 0;
                GameCanvas.bounceStep = -24;
            }
            else
            {
                if (dir == 4)
                {
                    GameCanvas.bounceOffset = 24;
                    GameCanvas.bounceStep = 0;
                }
                else
                {
                    GameCanvas.bounceOffset = 0;
                    GameCanvas.bounceStep = 24;
                }
            }
        }
        // The first step is applied at once, so the sprite starts one 24-pixel step away from the
        // anchor point.
        GameCanvas.posX[0] += GameCanvas.bounceOffset;
        GameCanvas.posY[0] += GameCanvas.bounceStep;
    }

    private static boolean isPortalTile(int tile)
    {
        // Tile flags 11 to 16 inclusive count as portal tiles; triggerTileAction has one handler
        // per flag.
        if (tile == 11 || tile == 12 || tile == 13 || tile == 14 || tile == 15 || tile == 16)
        {
            return true;
        }
        return false;
    }

    // Probes downwards from the player for a portal tile within the given number of pixels.
    private static boolean triggerTileAction(int steps)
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
        tileX = toTile(GameCanvas.posX[0]);
        probeY = GameCanvas.posY[0];
        remaining = steps;
        // The loop tests remaining after decrementing it, so up to steps + 1 pixels below are
        // probed: with steps 3, remaining runs 2, 1, 0, -1.
        do
        {
            probeY++;
            tile = GameCanvas.getTileFlag(0, tileX, tileY = toTile(probeY));
            remaining--;
        }
        while (!isPortalTile(tile) && remaining >= 0);
        // The loop also ends when the probes run out, so the last tile read must be checked again.
        if (!isPortalTile(tile))
        {
            return false;
        }
        // The number of pixels moved down before the hit; a hit on the first probe leaves
        // remaining at steps - 1, giving 1.
        int stepsTaken = steps - remaining;
        // tileY still holds the row of the last probe, which is where the portal was found.
        switch (GameCanvas.getTileFlag(0, tileX, tileY))
        {
            case 11:
            {
                moveRightStep(tileX, tileY, stepsTaken);
                break;
            }
            case 13:
            {
                moveUpRight(tileX, tileY, stepsTaken);
                break;
            }
            case 15:
            {
                moveDownRight(tileX, tileY, stepsTaken);
                break;
            }
            case 12:
            {
                moveDownLeft(tileX, tileY, stepsTaken);
                break;
            }
            case 14:
            {
                moveUpLeft(tileX, tileY, stepsTaken);
                break;
            }
            case 16:
            {
                moveLeftStep(tileX, tileY, stepsTaken);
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
        GameCanvas.bounceStep++;
        GameCanvas.bounceStep = Math.min(GameCanvas.bounceStep, 31);
        GameCanvas.traceLine(GameCanvas.moveResult, GameCanvas.posX[0], GameCanvas.posY[0], GameCanvas.bodyRight, GameCanvas.bodyBottom, GameCanvas.bounceStep);
        GameCanvas.posX[0] = GameCanvas.moveResult[0];
        GameCanvas.posY[0] = GameCanvas.moveResult[1];
        int tileX = toTile(GameCanvas.posX[0]);
        int tileY = toTile(GameCanvas.posY[0]);
        // Once off a portal tile, slot 0 is snapped to one pixel above the top of its current tile
        // row.
        if (!isPortalTile(GameCanvas.getTileFlag(0, tileX, tileY)))
        {
            GameCanvas.posY[0] = toPixel(tileY) - 1;
            // isSolid reports true only for tile flag 0, so this branch runs when the tile under
            // slot 0 has any other flag.
            if (!isSolid(tileX, tileY, false))
            {
                setMoveState(0, 0, 0);
                setSlot(GameCanvas.entityHp[0], 161, 0, false);
                GameCanvas.actions[0] = 7;
                return;
            }
            resetSpriteState();
        }
    }

    private static void setMoveState(int offset, int step, int flags)
    {
        // The caller's flags are always merged with the cooldown bits.
        GameCanvas.actionMode = flags | GameCanvas.cooldown;
        GameCanvas.bounceOffset = offset;
        // Vertical speed starts 4 above the given step, so setMoveState(0, 0, 0) leaves bounceStep
        // at 4.
        GameCanvas.bounceStep = step + 4;
    }

    private static void updateMovement()
    {
        applyMovement();
    }

    private static void applyMovement()
    {
        int dx;
        if (GameCanvas.bounceOffset != 0)
        {
            // With the bounceCount bit set, the move skips bounds and tile checks entirely.
            if ((GameCanvas.actionMode & GameCanvas.bounceCount) > 0)
            {
                GameCanvas.posX[0] += GameCanvas.bounceOffset;
            }
            else
            {
                dx = slideHorizontal(GameCanvas.bounceOffset);
                GameCanvas.posX[0] += dx;
                // A shortened slide means a wall was hit; with the bounceFlag bit the direction
                // flips for the next frame.
                if ((GameCanvas.actionMode & GameCanvas.bounceFlag) > 0 && dx != GameCanvas.bounceOffset)
                {
                    GameCanvas.bounceOffset = -GameCanvas.bounceOffset;
                }
            }
        }
        // Upward or zero speed is applied unchecked; only downward motion is swept against solid
        // tiles.
        if ((GameCanvas.actionMode & GameCanvas.bounceCount) > 0 || GameCanvas.bounceStep <= 0)
        {
            dx = GameCanvas.bounceStep;
        }
        else
        {
            dx = slideDown(GameCanvas.bounceStep);
        }
        GameCanvas.posY[0] += dx;
        // A shortened fall means slot 0 landed, which clears every movement bit.
        if (dx != GameCanvas.bounceStep)
        {
            GameCanvas.actionMode = 0;
        }
        else
        {
            // Gravity adds 8 per unblocked frame: a speed of -24 becomes -16, -8, 0 and then 8,
            // after which slideDown checks for a landing.
            GameCanvas.bounceStep += 8;
        }
    }

    private static void setSpriteFrame(int tileX, int tileY, int layer, int frame)
    {
        // The sprite is first created and given its frame; the scan below then only adjusts its
        // position.
        int slot = createSpriteTracked(tileX, tileY, layer, GameCanvas.frameTable26, null);
        GameCanvas.setSlotFrame(GameCanvas.entityHp[slot], frame);
        int dist = 0;
        int i = 0;
        // The loop runs over imageBytes' length but also reads bitmapData and alphaBytes, so all
        // three arrays must be at least that long.
        while (i < GameCanvas.imageBytes.length)
        {
            // Only the first entry whose bitmapData matches tileY and whose alphaBytes matches
            // layer + 1 decides the distance; the break below stops the scan there.
            if ((GameCanvas.bitmapData[i] & 0xFF) == tileY && (GameCanvas.alphaBytes[i] & 0xFF) == layer + 1)
            {
                switch (GameCanvas.imageBytes[i])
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

    private static int allocSpriteSlot(int x, int y, int facing)
    {
        int slot = allocSprite(x, y, GameCanvas.frameTable26, null);
        // Facing 1 selects frame 3, and any other value selects frame 9.
        if (facing == 1)
        {
            GameCanvas.setSlotFrame(GameCanvas.entityHp[slot], 3);
        }
        else
        {
            GameCanvas.setSlotFrame(GameCanvas.entityHp[slot], 9);
        }
        return slot;
    }

    private static void updateBlink()
    {
        // A positive timer counts up to 3 and then flips to -1; a negative one counts down to -3
        // and then flips to 1, giving a six-call cycle.
        if (blinkTimer > 0)
        {
            blinkTimer++;
            if (blinkTimer > 3)
            {
                blinkTimer = -1;
            }
        }
        else if (blinkTimer < 0)
        {
            blinkTimer--;
            if (blinkTimer < -3)
            {
                blinkTimer = 1;
            }
        }
    }

    private static void applyFriction(int entity)
    {
        // The entity moves against the sign of blinkTimer, so as the timer flips it sways back and
        // forth along its frame direction; while blinkTimer is 0 it stays put.
        int dir = sign(blinkTimer);
        int frame = GameCanvas.getSlotFrame(GameCanvas.entityHp[entity]);
        // The >> 13 scaling moves the entity 8 times as far per unit of table value as
        // setSpriteFrame's >> 16.
        int xx = GameCanvas.sinTable[frame << 1] * 1 >> 13;
        int yy = GameCanvas.sinTable[(frame << 1) + 1] * 1 >> 13;
        GameCanvas.posX[entity] += -dir * xx;
        GameCanvas.posY[entity] += -dir * yy;
    }

    private static void spawnSprite(int x, int y, int layer, int[] table,
            int frame)
    {
        int slot = createSpriteTracked(x, y, layer, table, null);
        GameCanvas.setSlotFrame(GameCanvas.entityHp[slot], frame);
        GameCanvas.entityVx[slot] = 1;
    }

    /**
     * A false return means the slot has just been freed, and the caller must not touch it further.
     */
    private static boolean updateSpriteHealth(int entity)
    {
        if (isSpriteHidden(GameCanvas.entityGroup[entity]))
        {
            setSpriteFlag(GameCanvas.bodyIds[entity], false);
            removeEntity(entity);
            return false;
        }
        return true;
    }

    private static void spawnEffect(int x, int y, int layer)
    {
        int slot = createSpriteTracked(x, y, layer, GameCanvas.frameTable18, null);
        GameCanvas.entityVx[slot] = -2;
        // animIndex starts at -1 so that a pre-incrementing step, as in moveEnemy, lands on index
        // 0 first.
        GameCanvas.animIndex[slot] = -1;
    }

    private static void moveEnemy(int entity)
    {
        if (!updateSpriteHealth(entity))
        {
            return;
        }
        GameCanvas.animIndex[entity]++;
        // The index counts pairs, not entries: with 8 entries it wraps after index 3.
        if (GameCanvas.animIndex[entity] >= GameCanvas.chaseVelocity.length >> 1)
        {
            GameCanvas.animIndex[entity] = 0;
        }
        GameCanvas.posX[entity] += GameCanvas.chaseVelocity[GameCanvas.animIndex[entity] << 1] * 1;
        GameCanvas.posY[entity] += GameCanvas.chaseVelocity[(GameCanvas.animIndex[entity] << 1) + 1] * 1;
        // Faces the entity toward slot 0: direction 1 while it is left of slot 0, otherwise 2.
        if (GameCanvas.posX[entity] < GameCanvas.posX[0])
        {
            flipSpriteDir(entity, 1);
        }
        else
        {
            flipSpriteDir(entity, 2);
        }
    }

    private static void spawnPickup(int x, int y, int layer, int frame)
    {
        int slot = createSpriteTracked(x, y, layer, GameCanvas.frameTable20, null);
        // The companion is made with allocSprite at the main sprite's final position, with no
        // layer argument.
        int effect = allocSprite(GameCanvas.posX[slot], GameCanvas.posY[slot], GameCanvas.frameTable21, null);
        // Frame 1 makes the companion face direction 2, and any other frame makes it face
        // direction 1.
        flipSpriteDir(effect, frame == 1 ? 2 : 1);
        GameCanvas.entityVx[effect] = 1;
    }

    private static void spawnMarker(int x, int y, int layer)
    {
        int slot = createSpriteTracked(x, y, layer, GameCanvas.frameTable11, null);
        GameCanvas.entityVx[slot] = -1;
    }

    private static void spawnLinked(int x, int y, int layer)
    {
        int slot = createSpriteTracked(x, y, layer, GameCanvas.frameTable12, null);
        int companion = allocSprite(GameCanvas.posX[slot], GameCanvas.posY[slot], GameCanvas.frameTable13, null);
        GameCanvas.entityVx[slot] = 1;
        // Links the companion back to its main sprite's slot.
        GameCanvas.entityRefA[companion] = slot;
    }

    private static void clampCamera(int entity)
    {
        int screenY = toScreen(GameCanvas.posY[entity]);
        int vLimit = toScreen(124);
        // hasGoal is recomputed on every call from the entity's screen y measured against
        // viewHeight.
        if (screenY + GameCanvas.screenOffsetY - vLimit >= GameCanvas.viewHeight)
        {
            hasGoal = true;
        }
        else
        {
            hasGoal = false;
        }
        if (keyUp)
        {
            int boundX = GameCanvas.cameraMinX;
            // over is how far the box's left edge would pass cameraMinX after a 16-pixel step; if
            // the edge would end 5 short of the minimum (over -5), the entity moves only 11.
            int over = GameCanvas.posX[entity] - 16 + GameCanvas.bounceX[entity] - boundX;
            if (over < 0)
            {
                GameCanvas.posX[entity] -= 16 + over;
            }
            else
            {
                GameCanvas.posX[entity] -= 16;
            }
        }
        else if (keyDown)
        {
            int boundX = GameCanvas.cameraMaxX;
            // Mirror of the left case: the right edge is kept from passing cameraMaxX.
            int over = GameCanvas.posX[entity] + 16 + GameCanvas.bounceY[entity] - boundX;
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
        int pixelWidth = toWorld(GameCanvas.boardWidth);
        if (GameCanvas.posX[0] < GameCanvas.posX[entity])
        {
            int over = GameCanvas.posX[entity] + GameCanvas.bounceY[entity]
                    - (GameCanvas.posX[0] + GameCanvas.bounceX[0]);
            if (over > pixelWidth)
            {
                GameCanvas.posX[entity] = GameCanvas.posX[0] + GameCanvas.bounceX[0] + pixelWidth
                        - GameCanvas.bounceY[entity];
            }
        }
        else
        {
            if (GameCanvas.posX[0] > GameCanvas.posX[entity])
            {
                int over = GameCanvas.posX[0] + GameCanvas.bounceY[0]
                        - (GameCanvas.posX[entity] + GameCanvas.bounceX[entity]);
                if (over > pixelWidth)
                {
                    GameCanvas.posX[entity] = GameCanvas.posX[0] + GameCanvas.bounceY[0] - pixelWidth
                            - GameCanvas.bounceX[entity];
                }
            }
        }
        // The shift happens after the subtraction, since - binds tighter than >>.
        GameCanvas.cameraDelta[0] = GameCanvas.posX[0] - GameCanvas.posX[entity] >> 1;
        GameCanvas.cameraX = toScreen(GameCanvas.posX[entity]) + GameCanvas.screenOffsetX;
    }

    private static void clearVisited()
    {
        // 214 is the slot count used by every full-slot loop in this class.
        for (int i = 0; i < 214; i++)
        {
            if (GameCanvas.entityKinds[i] != -1)
            {
                GameCanvas.visited[i] = false;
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
            over = GameCanvas.clampMinX - (GameCanvas.posX[entity] + GameCanvas.bounceX[entity] + delta);
            if (over > 0)
            {
                delta += over;
            }
        }
        else if (delta > 0)
        {
            over = GameCanvas.posX[entity] + GameCanvas.bounceY[entity] + delta - GameCanvas.clampMaxX;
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
        delta = sweepX(GameCanvas.posX[entity] + GameCanvas.bounceX[entity],
                GameCanvas.posY[entity] + GameCanvas.entityAnim[entity],
                GameCanvas.posX[entity] + GameCanvas.bounceY[entity],
                GameCanvas.posY[entity] + GameCanvas.entityTimer[entity], delta);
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
            int over = GameCanvas.clampMinY - (GameCanvas.posY[0] + GameCanvas.entityAnim[0] + delta);
            if (over > 0)
            {
                delta += over;
            }
        }
        else if (delta > 0)
        {
            int over = GameCanvas.posY[0] + GameCanvas.entityTimer[0] + delta - GameCanvas.clampMaxY;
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
        delta = sweepY(GameCanvas.posX[0] + GameCanvas.bounceX[0], GameCanvas.posY[0] + GameCanvas.entityAnim[0],
                GameCanvas.posX[0] + GameCanvas.bounceY[0], GameCanvas.posY[0] + GameCanvas.entityTimer[0], delta);
        return delta;
    }

    // Tiles are 64 pixels wide; returns how far the box may move horizontally before an exit tile stops it.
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
                    if (isExitTile(tx, ty))
                    {
                        // Stops the right edge one pixel before the blocking column: with right
                        // 100 and delta 40, an exit tile in column 2 returns 27, leaving the edge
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
                        if (isExitTile(tx, ty))
                        {
                            // With left 140 and delta -30, an exit tile in column 1 returns -11,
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
        int tile = GameCanvas.getTileFlag(0, tileX, tileY);
        // Only flag 0 counts as solid; every other flag is passable.
        if (tile == 0)
        {
            return true;
        }
        return false;
    }

    private static boolean isExitTile(int tileX, int tileY)
    {
        int tile = GameCanvas.getTileFlag(0, tileX, tileY);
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
        if (GameCanvas.entityKinds[0] == -1 || GameCanvas.entityH[0] <= 0)
        {
            return;
        }
        int left = GameCanvas.posX[0] + GameCanvas.bounceX[0];
        int top = GameCanvas.posY[0] + GameCanvas.entityAnim[0];
        int right = GameCanvas.posX[0] + GameCanvas.bounceY[0];
        int bottom = GameCanvas.posY[0] + GameCanvas.entityTimer[0];
        // A hazard hit ends the round, so entity overlaps for that frame are skipped.
        if (hitTestTiles(left, top, right, bottom))
        {
            return;
        }
        // collisionsOn is re-read on every pass, so a behaviour that turns it off stops the rest
        // of the scan.
        for (int entity = 1; entity < 214 && GameCanvas.collisionsOn; entity++)
        {
            if (GameCanvas.entityKinds[entity] != -1 && GameCanvas.entityH[entity] > 0)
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
        int tileLeft = toTile(left);
        int tileTop = toTile(top);
        int tileRight = toTile(right);
        int tileBottom = toTile(bottom);
        for (int tx = tileLeft; tx <= tileRight; tx++)
        {
            for (int ty = tileTop; ty <= tileBottom; ty++)
            {
                // Only cells with flag 2 are hazards; each starts as its full 64 by 64 box.
                if (GameCanvas.getTileFlag(0, tx, ty) == 2)
                {
                    int pixelX = toPixel(tx);
                    int pixelY = toPixel(ty);
                    int pixelRight = pixelX + 64 - 1;
                    int pixelBottom = pixelY + 64 - 1;
                    // tileId comes from a separate lookup from the flag and selects which edges
                    // are trimmed.
                    int tileId = GameCanvas.getTilePixel(0, tx, ty);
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
                startIntro(entity);
                break;
            }
            case 14:
            {
                startAttack(entity);
                break;
            }
            case 15:
            {
                tryPounce(entity);
                break;
            }
            case 21:
            {
                startRecoil(entity);
                break;
            }
            case 24:
            {
                startJump(entity);
                break;
            }
            case 26:
            {
                startBlock(entity);
                break;
            }
            case 25:
            {
                startFall(entity);
                break;
            }
            case 17:
            {
                beginFall(entity);
                break;
            }
            case 12:
            {
                startChargeLeft(entity);
                break;
            }
            case 3:
            {
                setupSpriteLeft(entity);
                break;
            }
            case 4:
            {
                setupSpriteRight(entity);
                break;
            }
            case 11:
            {
                startDash(entity);
                break;
            }
            case 9:
            {
                tryStrike(entity);
                break;
            }
            case 27:
            {
                startRoll(entity);
                break;
            }
            case 5:
            {
                updateChase2(entity);
                break;
            }
            case 16:
            {
                setFrameFromPalette(entity);
                break;
            }
            case 6:
            {
                setFrameFromTable(entity);
                break;
            }
            case 10:
            {
                // This handler is the only one that receives no slot index.
                restartDash();
                break;
            }
            case 2:
            {
                updateChase(entity);
                break;
            }
            case 23:
            {
                updateIdle(entity);
                break;
            }
            case 1:
            {
                startHurt(entity);
                break;
            }
        }
    }

    private static void beginFall(int entity)
    {
        // choice becomes 1 if the body reports 5 for key 5, otherwise 2 if it reports 4 for key 4,
        // and otherwise stays 0.
        GameCanvas.attackTimer2 = 0;
        GameCanvas.choice = 0;
        if (lookupSpriteValue(GameCanvas.bodyIds[entity], 5) == 5)
        {
            GameCanvas.choice = 1;
        }
        else
        {
            if (lookupSpriteValue(GameCanvas.bodyIds[entity], 4) == 4)
            {
                GameCanvas.choice = 2;
            }
        }
        // The tile position is taken before removeEntity, so it comes from the entity as it was.
        int tileX = toTile(GameCanvas.posX[entity]);
        int tileY = toTile(GameCanvas.posY[entity]);
        removeEntity(entity);
        int tile = GameCanvas.getTileFlag(0, tileX, tileY);
        // Flags 7, 9, 8 and 10 place slot 0 on the right, left, bottom and top edge of that tile,
        // moving 24 per step right, left, down and up respectively; any other flag keeps slot 0's
        // current position and speed.
        if (tile == 7)
        {
            GameCanvas.bounceOffset = 24;
            GameCanvas.bounceStep = 0;
            GameCanvas.posX[0] = toPixel(tileX) + 64 - 1;
            GameCanvas.posY[0] = toPixel(tileY + 1) + 48 - 1;
        }
        else
        {
            if (tile == 9)
            {
                GameCanvas.bounceOffset = -24;
                GameCanvas.bounceStep = 0;
                GameCanvas.posX[0] = toPixel(tileX);
                GameCanvas.posY[0] = toPixel(tileY + 1) + 48 - 1;
            }
            else
            {
                if (tile == 8)
                {
                    GameCanvas.bounceOffset = 0;
                    GameCanvas.bounceStep = 24;
                    GameCanvas.posX[0] = toPixel(tileX) - 1;
                    GameCanvas.posY[0] = toPixel(tileY + 1) + 48 - 1;
                }
                else
                {
                    if (tile == 10)
                    {
                        GameCanvas.bounceOffset = 0;
                        GameCanvas.bounceStep = -24;
                        GameCanvas.posX[0] = toPixel(tileX) + 64 - 1;
                        GameCanvas.posY[0] = toPixel(tileY);
                    }
                }
            }
        }
        // The setSlot call and action 18 are applied whichever tile was found.
        setSlot(GameCanvas.entityHp[0], 216, 2, true);
        GameCanvas.actions[0] = 18;
        if (lookupSpriteValue(GameCanvas.bodyIds[entity], 6) == 6)
        {
            openDialog(49, 50);
        }
    }

    private static void updateChase(int entity)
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
        // Grabbing needs a fresh press of key 32 and removes the slot linked through entityRefD.
        if (isKeyPressed2(32) && !GameCanvas.carrying)
        {
            GameCanvas.carrying = true;
            GameCanvas.canGrab = false;
            removeEntity(GameCanvas.entityRefD[entity]);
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
                GameCanvas.entityH[entity] = 0;
                GameCanvas.posX[0] = GameCanvas.posX[entity];
                endEncounter(entity);
            }
            else
            {
                GameCanvas.canGrab = false;
                GameCanvas.carrying = false;
                GameCanvas.entityH[entity] = -1;
            }
        }
        // bossSeen makes this dialog open only once.
        if (lookupSpriteValue(GameCanvas.bodyIds[entity], 6) == 6 && !GameCanvas.bossSeen)
        {
            openDialog(42, 43);
            GameCanvas.bossSeen = true;
        }
    }

    private static void updateIdle(int entity)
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
        int valueA = lookupSpriteValue(GameCanvas.bodyIds[entity], 2);
        int valueB = lookupSpriteValue(GameCanvas.bodyIds[entity], 3);
        removeEntity(entity);
        // A value of 256 in either field selects resetFacing instead of stopSprite.
        if (valueA == 256 || valueB == 256)
        {
            resetFacing();
        }
        else
        {
            stopSprite(valueA, valueB);
        }
    }
    
    private static void startHurt(int entity)
    {
        // cameraMode is incremented before reloadScene, which passes the new value to addItem.
        cameraMode++;
        reloadScene();
        // Zeroing entityH stops this slot from triggering again on later frames.
        GameCanvas.entityH[entity] = 0;
        setSlot(GameCanvas.entityHp[entity], 232, 2, false);
        GameCanvas.actions[entity] = 22;
    }
    
    private static void reloadScene()
    {
        // Clears the items first, then adds a single item 2 carrying the current cameraMode.
        clearItems2();
        addItem(2, cameraMode, 0);
    }
}
