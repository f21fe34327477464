/*
 * Runs the object interactions, camera limits and level lifecycle of a tile-based game, with all
 * state held in static fields shared by every method. Levels are described by parallel tile tables
 * (a type in imageBytes plus a column and row in bitmapData and alphaBytes), and actors by
 * parallel per-slot arrays. Each use or enter handler moves actor 0 onto the touched object, looks
 * up a partner tile of a given type in the same group, sets velocity, actor 0's state and the
 * camera range, then opens a dialog when the tile's sprite value 6 is set. initGameState starts a
 * level, prepareStage and updateResultScreen close it, and drawTiledBackground paints the
 * backdrop.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    // ── Game state ───────────────────────────────────────────────────
    public    static       byte    gameMode;
    public    static       byte    fps         = 5;
    private   static       int     tickCount;
    private   static       String[] languages  = {"de"};

    // ── Canvas / screen ──────────────────────────────────────────────
    private   static       int     clipX       = 0;
    private   static       int     clipWidth   = 128;
    private   static       int     clipHeight  = 128;
    private   static       int     clipY       = 0;
    private   static       long    frameStartTime = 0L;
    public    static       int[]   animStates;

    // ── Input ────────────────────────────────────────────────────────
    private   static       int     inputKey;
    private   static       int     lastKey;
    private   static       int     heldKeys;
    private   static       int     keyRepeat;

    public    static final int[]   DIRECTION_ANGLES =
            {0, 90, 24576, 24666, 8192, 8282, 16384, 16474};
    public    static       boolean soundEnabled;
    private   static       int     frameDelay;
    private   static       long    elapsedTime;
    public    static       byte[]  saveData;
    public    static       boolean musicOn;
    private   static       int     loadStep;
    private   static       int     menuCursor;
    private   static       int[]   frameTable;
    private   static       Object[] resources;

    // ── Level / tiles ────────────────────────────────────────────────
    public    static       byte[]  levelData;
    public    static       short[] frameIds;
    /**
     * Tile type for each tile index; bitmapData and alphaBytes hold the same tile's column and
     * row, read with & 0xff so they range 0 to 255.
     */
    public    static       byte[]  imageBytes;
    public    static       byte[]  layerData;
    public    static       byte[]  bitmapData;
    public    static       byte[]  alphaBytes;
    public    static       byte[]  frameFlags;
    private   static       int[]   scratchBuffer;
    public    static       int[]   maxSpeeds;
    public    static       int[]   actorTiming;
    public    static       int[]   spriteOffsets;
    /**
     * Besides its name, coinCount and keyCount act as the map extents here: setViewX caps
     * clampMaxX at coinCount << 10, and setViewY caps clampMaxY at keyCount << 10.
     */
    public    static       int     coinCount;
    public    static       int     keyCount;
    public    static       int     viewWidth;
    public    static       int     viewHeight;
    private   static       int     menuCount;
    private   static       boolean repaintNeeded;

    // ── Popups / dialogs ─────────────────────────────────────────────
    private   static       int     popupX;
    private   static       int     popupY;
    private   static       int     popupWidth;
    private   static       int     popupHeight;
    private   static       int     popupLines;
    private   static       int     popupScroll;
    private   static       int     popupTimer;
    private   static       byte    menuSelection;
    private   static       byte    menuPage;
    private   static       int     textX;
    private   static       int     textY;
    private   static       int     textWidth;
    private   static       int     textHeight;
    private   static       int     lineHeight;
    private   static       int     scrollY;
    private   static       int     scrollMax;
    private   static       int     dialogTitle;
    private   static       int     dialogText;
    private   static       int     fadeStep;
    private   static       int     barX;
    private   static       int     dialogRows;
    private   static       boolean dialogOpen;
    private   static       int     arrowWidth;
    private   static       int     screenWidth;
    private   static       int     screenHeight;
    private   static       int     playfieldHeight;
    private   static       int     cameraMode;
    private   static       Graphics bufferGraphics;
    private   static       int     mode2;
    private   static       Image   backgroundTile;
    private   static       int     resultState;
    private   static       boolean inputEnabled;
    private   static       int     resultScore;
    private   static       int     pauseTimer;
    private   static       boolean shakeActive;
    private   static       boolean flashActive;

    // ── Camera follow ────────────────────────────────────────────────
    private   static       int[]   followTargets;
    private   static       int[]   followOffsetX;
    private   static       int[]   followOffsetY;
    private   static       boolean canGrab;
    private   static       int     spawnCount;
    private   static       boolean hudVisible;
    private   static       boolean isFalling;
    private   static       boolean isFalling2;
    private   static       boolean comboVisible;
    private   static       boolean autoPlay;
    private   static       int     beCounter;

    // ── Actor tables ─────────────────────────────────────────────────
    private   static       byte[]  actorActions;
    private   static       byte[]  actorSprites;
    private   static       byte[]  actorStates;
    /**
     * Actor tables are parallel arrays indexed by actor slot; slot 0 is the actor every handler
     * below repositions onto the object it uses.
     */
    private   static       int[]   posX;
    private   static       int[]   posY;
    private   static       int[]   actorModes;
    private   static       int[]   actorTiles;
    /**
     * Handlers write -1 here when an object is taken (useLift writes 0 instead), so a value in
     * this array is expected to be tested before an object is used again.
     */
    private   static       int[]   actorActive;
    private   static       int[]   entityRefA;
    private   static       int[]   entityAnim;
    private   static       int[]   entityTimer;
    private   static       int[]   entityH;
    private   static       Object[] actorData;
    private   static       int[]   actorLinks;

    // ── Movement ─────────────────────────────────────────────────────
    private   static       int     effectTimer;
    private   static       int     targetX;
    private   static       int     targetY;
    /**
     * Slot of the object actor 0 is currently bound to; every interaction handler overwrites it.
     */
    private   static       int     activeObject;

    // ── Camera bounds ────────────────────────────────────────────────
    private   static       int     mapLeft;
    private   static       int     mapRight;
    private   static       int     mapTop;
    private   static       int     mapBottom;
    private   static       int     clampMinX;
    private   static       int     clampMaxX;
    private   static       int     clampMinY;
    private   static       int     clampMaxY;

    /**
     * Set to 1 when the object's tile has sprite value 5, to 2 when it has value 4, and to -1 by
     * handlers that clear it; useConveyor and startSwing leave it unchanged when neither flag is
     * present.
     */
    private   static       int     pushDirection;
    private   static       int     exitIndex;
    private   static       boolean onGround;
    private   static       int     swingPower;
    private   static       int     swingPhase;
    private   static       int     swingSpeed;
    private   static       int     zipSpeed;
    private   static       int     fallSpeed;
    private   static       int     velocityX;
    private   static       int     velocityY;
    private   static       int     cartSpeed;
    private   static       int     scrollMinX;
    private   static       int     scrollMaxX;
    private   static       boolean followActive;
    private   static       int     levelTimer;
    /**
     * Both counters are written to the save record by prepareStage; clockTicks starts from
     * countEmptyTiles in initGameState.
     */
    private   static       int     moveCount;
    private   static       int     clockTicks;
    private   static       boolean exitRequested;
    private   static       boolean goalPaused;
    private   static       boolean goalReached;
    private   static       int     goalTimer;
    /**
     * Despite its name, used as the countdown for the result popup: prepareStage sets it to 24 and
     * updateResultScreen decrements it once per call.
     */
    private   static       int     bestLevel;
    private   static       boolean gameCompleted;

    /**
     * Counts tile entries whose type is 0; initGameState uses the result as the starting value of
     * clockTicks, so an empty table gives 0.
     */
    private static int countEmptyTiles() {
        int count = 0;
        for (int i = 0; i < imageBytes.length; i++) {
            if (imageBytes[i] == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The lift is marked 0 in actorActive and its action is applied before actor 0 copies its
     * position. The destination comes from the last type-59 tile of the same group, offset by 32
     * horizontally and 96 vertically.
     */
    private static void useLift(int index) {
        activeObject = index;
        actorActive[index] = 0;
        applyAction(actorActions[index], false);
        posY[0] = posY[index];
        posX[0] = posX[index];
        int tile = findTileIndex(actorTiles[index], 59);
        targetX = toPixel(bitmapData[tile] & 0xff) + 32;
        targetY = toPixel(alphaBytes[tile] & 0xff) + 64 + 32;
        // Both branches set facing 2; only the sign of velocityX follows the lift's own facing,
        // +12 for facing 2 and -12 otherwise.
        if (getFacing(index) == 2) {
            setFacing(0, 2);
            velocityX = 12;
        } else {
            setFacing(0, 2);
            velocityX = -12;
        }
        entityAnim[0] = -166;
        entityH[0] = -32;
        setAnimation(actorSprites[0], 268, 2, true);
        actorStates[0] = 2;
        // The vertical view must cover both the start and the destination with a 256 margin, so
        // min and max are ordered by comparing the two heights before calling setViewY.
        if (posY[index] < targetY) {
            setViewY(posY[index] - 256, targetY + 256);
        } else {
            setViewY(targetY - 256, posY[index] + 256);
        }
        setCameraFollow(3, 128);
        autoPlay = true;
        comboVisible = true;
        if (lookupSpriteValue(actorTiles[index], 6) == 6) {
            openDialog(43, 44);
        }
    }

    /**
     * Actor 0 takes only the conveyor's x; its y and the vertical box offsets are set below,
     * giving a box from -72 to 64 relative to posY.
     */
    private static void useConveyor(int index) {
        posX[0] = posX[index];
        if (lookupSpriteValue(actorTiles[index], 5) == 5) {
            pushDirection = 1;
        } else if (lookupSpriteValue(actorTiles[index], 4) == 4) {
            pushDirection = 2;
        }
        // Horizontal speed follows actor 0's current facing, not the conveyor's, while velocityY
        // is always 8.
        if (getFacing(0) == 2) {
            velocityX = 8;
        } else {
            velocityX = -8;
        }
        entityAnim[0] = -72;
        entityH[0] = 64;
        velocityY = 8;
        setAnimation(actorSprites[0], 9, 2, true);
        actorStates[0] = 4;
        int tile = findTileIndex(actorTiles[index], 56);
        int endX;
        // The end point is the last type-56 tile in the group; the view spans from 128 before the
        // conveyor to the end, or from the end to 128 past it, so min stays below max.
        if ((endX = toPixel(bitmapData[tile] & 0xff) + 32) > posX[index]) {
            setViewX(posX[index] - 128, endX);
        } else {
            setViewX(endX, posX[index] + 128);
        }
        bindActor(index);
        setCameraFollow(5, 192);
        isFalling2 = true;
        isFalling = true;
        if (lookupSpriteValue(actorTiles[index], 6) == 6) {
            openDialog(51, 52);
        }
    }

    private static void useSpring(int index) {
        // State -1 marks an unused spring; the first contact arms it to state 20, so later
        // contacts take the else branch instead.
        if (actorStates[index] == -1) {
            // Launches only when actor 0 faces 2 and stands at or right of the spring, or faces 1
            // and stands at or left of it; any other approach does nothing.
            if (getFacing(0) == 2 && posX[0] >= posX[index] || getFacing(0) == 1 && posX[0] <= posX[index]) {
                int tile = findTileIndex(actorTiles[index], 61);
                targetX = toPixel(bitmapData[tile] & 0xff);
                posX[0] = posX[index];
                posY[0] = posY[index] + entityAnim[index];
                actorStates[index] = 20;
                setAnimation(actorSprites[index], 275, 2, false);
                activeObject = index;
                setAnimation(actorSprites[0], 165, 0, false);
                setSpriteFrame(actorSprites[0], 4);
                setVelocity(0, -96, fallSpeed);
                actorStates[0] = 5;
                isFalling2 = true;
                isFalling = true;
                // The scroll range runs from 192 behind the spring to the landing column targetX,
                // ordered by which side the target lies on; the view limit on the far side is left
                // at clampMaxX or 0.
                if (posX[index] < targetX) {
                    setViewX(posX[index] - 192, clampMaxX);
                    scrollMinX = posX[index] - 192;
                    scrollMaxX = targetX;
                } else {
                    setViewX(0, posX[index] + 192);
                    scrollMinX = targetX;
                    scrollMaxX = posX[index] + 192;
                }
                setCameraFollow(0, 0);
                followActive = true;
                followTargets[0] = index;
                configureFollow(0, 0, 192);
                followOffsetX[0] = 0;
                // Offsets the follow point upward by half the playfield height converted with
                // toWorld, less 64, so the followed spring sits in the lower half of the view.
                followOffsetY[0] = -toWorld(playfieldHeight >> 1) + 64;
                if (lookupSpriteValue(actorTiles[index], 6) == 6) {
                    openDialog(52, 53);
                    return;
                }
            }
        } else if (actorStates[0] != 28) {
            // Pushes actor 0 toward the spring's x at speed 8 and faces it that way; when the x
            // values are equal velocityX stays 0 and facing is unchanged.
            velocityX = 0;
            if (posX[0] < posX[index]) {
                velocityX = -8;
                setFacing(0, 1);
            } else if (posX[0] > posX[index]) {
                velocityX = 8;
                setFacing(0, 2);
            }
            velocityY = -96;
            posY[0] = posY[index] + entityAnim[index];
            pushDirection = -1;
            setVelocity(velocityX, velocityY, fallSpeed);
            setAnimation(actorSprites[index], 275, 2, false);
            setAnimation(actorSprites[0], 165, 0, false);
            setSpriteFrame(actorSprites[0], 4);
            actorStates[0] = 5;
            actorStates[0] = 28;
            inputEnabled = false;
        }
    }

    /**
     * Shared entry step for doors and pipes: the object is marked -1 in both actorActive and
     * actorModes, actor 0 takes its position and copies its current sprite frame, and input stays
     * off until other code enables it.
     */
    private static void enterObject(int index, int animation, int state) {
        actorActive[index] = -1;
        activeObject = index;
        actorModes[index] = -1;
        posX[0] = posX[index];
        posY[0] = posY[index];
        setAnimation(actorSprites[0], animation, 4, true);
        setSpriteFrame(actorSprites[0], getSpriteFrame(actorSprites[index]));
        setCameraFollow(0, 0);
        setFacing(0, 2);
        setSpriteFlags(actorSprites[index], 4);
        actorStates[0] = (byte) state;
        onGround = false;
        inputEnabled = false;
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
        int tile = actorTiles[index];
        int i = 0;
        // The tile directly above the door tells where it leads
        while (i < imageBytes.length) {
            // Only the first tile that matches the position is examined; the break after the
            // switch ends the scan even when its type is unknown.
            if (bitmapData[i] != bitmapData[tile] || (alphaBytes[i] & 0xff) != (alphaBytes[tile] & 0xff) - 1) {
                i++;
                continue;
            }
            switch (imageBytes[i]) {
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
        exitIndex = exit;
        followOffsetX[0] = 0;
        followOffsetY[0] = -toWorld(playfieldHeight >> 1) + 64;
        if (lookupSpriteValue(actorTiles[index], 6) == 6) {
            openDialog(47, 48);
        }
    }

    /**
     * Unlike useConveyor, pushDirection is reset to -1 when neither direction flag is present, so
     * a previous value never carries into the pipe.
     */
    private static void enterPipe(int index) {
        if (lookupSpriteValue(actorTiles[index], 5) == 5) {
            pushDirection = 1;
        } else if (lookupSpriteValue(actorTiles[index], 4) == 4) {
            pushDirection = 2;
        } else {
            pushDirection = -1;
        }
        enterObject(index, 152, 16);
        // Defaults to 0 for pipes, and the type-to-exit mapping differs from enterDoor: type 37
        // yields exit 2 here but 5 for a door.
        int exit = 0;
        int tile = actorTiles[index];
        int i = 0;
        // The tile directly above the pipe tells where it leads
        while (i < imageBytes.length) {
            if (bitmapData[i] != bitmapData[tile] || (alphaBytes[i] & 0xff) != (alphaBytes[tile] & 0xff) - 1) {
                i++;
                continue;
            }
            switch (imageBytes[i]) {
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
        exitIndex = exit;
        if (lookupSpriteValue(actorTiles[index], 6) == 6) {
            openDialog(48, 49);
        }
    }

    /**
     * Puts actor 0 on the rope with swingPower 100 and swingSpeed 6, compared with 2 in
     * startSwing.
     */
    private static void grabRope(int index) {
        canGrab = true;
        actorActive[index] = -1;
        activeObject = index;
        actorModes[0] = 2;
        setAnimation(actorSprites[0], 29, 0, false);
        swingPower = 100;
        swingPhase = 0;
        swingSpeed = 6;
        setCameraFollow(0, 0);
        setFacing(0, 2);
        posX[0] = posX[index];
        posY[0] = posY[index];
        actorStates[0] = 14;
        // The dialog flag is read from the tile of the linked actor in actorLinks, not from the
        // rope's own tile.
        if (lookupSpriteValue(actorTiles[actorLinks[index]], 6) == 6) {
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
        setAnimation(actorSprites[index], animation, 2, false);
        launchFromObject(index);
    }

    /**
     * Launch speed comes from the object's tile: sprite value 2 is the horizontal part and value 3
     * the vertical part, both passed to setVelocity with a third argument of 0. Only the
     * horizontal part goes to applyThrust.
     */
    private static void launchFromObject(int index) {
        actorActive[index] = -1;
        activeObject = index;
        setSpriteFrame(actorSprites[activeObject], 0);
        int launchX = lookupSpriteValue(actorTiles[activeObject], 2);
        int launchY = lookupSpriteValue(actorTiles[activeObject], 3);
        setAnimation(actorSprites[0], 216, 2, true);
        setVelocity(launchX, launchY, 0);
        pushDirection = -1;
        applyThrust(launchX);
        actorStates[0] = 7;
        inputEnabled = false;
    }

    /**
     * The cart drives toward the last type-6 tile of its group; cartSpeed is +8 when that column
     * lies right of the cart and -8 otherwise, with both actors facing the same way.
     */
    private static void rideCart(int index) {
        actorActive[index] = -1;
        activeObject = index;
        setAnimation(actorSprites[index], 18, 2, true);
        int tile = findTileIndex(actorTiles[index], 6);
        targetX = toPixel(bitmapData[tile] & 0xff) + 32;
        velocityX = 0;
        if (targetX > posX[index]) {
            setFacing(0, 2);
            setFacing(index, 2);
            cartSpeed = 8;
        } else {
            setFacing(0, 1);
            setFacing(index, 1);
            cartSpeed = -8;
        }
        posX[0] = posX[index];
        // Actor 0 is placed 128 above the cart's position.
        posY[0] = posY[index] - 128;
        setAnimation(actorSprites[0], 93, 2, true);
        actorStates[0] = 13;
        isFalling2 = true;
        isFalling = true;
        if (lookupSpriteValue(actorTiles[index], 6) == 6) {
            openDialog(44, 45);
        }
    }

    private static void endMovement() {
        stopMovement();
    }

    /**
     * The swing anchor target is the last type-53 tile in the group, 32 right of its column and 64
     * above its row.
     */
    private static void startSwing(int index) {
        canGrab = true;
        if (lookupSpriteValue(actorTiles[index], 5) == 5) {
            pushDirection = 1;
        } else if (lookupSpriteValue(actorTiles[index], 4) == 4) {
            pushDirection = 2;
        }
        actorActive[index] = -1;
        setAnimation(actorSprites[index], 171, 2, true);
        activeObject = index;
        swingPower = 100;
        swingPhase = 0;
        swingSpeed = 2;
        int tile = findTileIndex(actorTiles[index], 53);
        targetX = toPixel(bitmapData[tile] & 0xff) + 32;
        targetY = toPixel(alphaBytes[tile] & 0xff) - 64;
        // Actor 0 is placed 160 (128 plus 32) behind the object on the side opposite its facing,
        // so facing 2 puts it to the left.
        if (getFacing(0) == 2) {
            posX[0] = posX[index] - 128 - 32;
        } else {
            posX[0] = posX[index] + 128 + 32;
        }
        setCameraFollow(0, 0);
        actorModes[0] = -1;
        setAnimation(actorSprites[0], 199, 0, false);
        actorStates[0] = 10;
        if (lookupSpriteValue(actorTiles[index], 6) == 6) {
            openDialog(45, 46);
        }
    }

    /**
     * Uses the same facing and side test as useSpring; from the wrong side the zipline is ignored
     * and no state changes.
     */
    private static void grabZipline(int index) {
        if (getFacing(0) == 2 && posX[0] >= posX[index] || getFacing(0) == 1 && posX[0] <= posX[index]) {
            actorModes[index] = -1;
            actorActive[index] = -1;
            activeObject = index;
            setAnimation(actorSprites[index], 6, 2, true);
            int tile = findTileIndex(actorTiles[index], 3);
            targetX = toPixel(bitmapData[tile] & 0xff) + 32;
            // zipSpeed is 24 toward the last type-3 tile, three times the cart speed, and both
            // actors face the direction of travel.
            if (targetX > posX[index]) {
                zipSpeed = 24;
                setFacing(0, 2);
                setFacing(index, 2);
            } else {
                zipSpeed = -24;
                setFacing(0, 1);
                setFacing(index, 1);
            }
            setCameraFollow(3, 128);
            posX[0] = posX[index];
            posY[0] = posY[index] - 32;
            setAnimation(actorSprites[0], 87, 0, false);
            actorStates[0] = 9;
            autoPlay = true;
            comboVisible = true;
            if (lookupSpriteValue(actorTiles[index], 6) == 6) {
                openDialog(50, 51);
            }
        }
    }

    /**
     * Computes a landing point next to the last type-65 tile, on the near side of it. When the row
     * difference plus one equals the column distance the landing sits exactly three rows up,
     * otherwise 32 lower. Example: object at column 10 row 5 and target at column 13 row 7 gives 3
     * equal to 3, so targetX is toPixel(12)+32 and targetY is toPixel(4); with the target at row 6
     * targetY becomes toPixel(3)+32.
     */
    private static void jumpToTarget(int index) {
        if (getFacing(0) == 2 && posX[0] >= posX[index] || getFacing(0) == 1 && posX[0] <= posX[index]) {
            int tile = actorTiles[index];
            int column = bitmapData[tile] & 0xff;
            int row = alphaBytes[tile] & 0xff;
            int targetTile = findTileIndex(tile, 65);
            int targetColumn = bitmapData[targetTile] & 0xff;
            int targetRow = alphaBytes[targetTile] & 0xff;
            if (targetColumn - column > 0) {
                if (targetRow - row + 1 == targetColumn - column) {
                    targetX = toPixel(targetColumn - 1) + 32;
                    targetY = toPixel(targetRow - 3);
                } else {
                    targetX = toPixel(targetColumn - 1) + 32;
                    targetY = toPixel(targetRow - 3) + 32;
                }
            } else if (targetRow - row + 1 == column - targetColumn) {
                targetX = toPixel(targetColumn + 1) + 32;
                targetY = toPixel(targetRow - 3);
            } else {
                targetX = toPixel(targetColumn + 1) + 32;
                targetY = toPixel(targetRow - 3) + 32;
            }
            bindActor(index);
            startJump();
        }
    }

    /**
     * Both vertical box offsets of actor 0 move down by 128 on every call, so the change
     * accumulates if the method runs more than once before they are reset.
     */
    private static void fallThrough(int index) {
        entityAnim[0] += 128;
        entityH[0] += 128;
        activeObject = index;
        actorActive[index] = -1;
        velocityY = 0;
        posX[0] = posX[index];
        posY[0] = posY[index];
        applyAction(actorActions[index], false);
        // The animation depends on the object's current sprite frame: frame 0 selects 139, any
        // other frame 38.
        if (getSpriteFrame(actorSprites[index]) == 0) {
            setAnimation(actorSprites[0], 139, 2, true);
        } else {
            setAnimation(actorSprites[0], 38, 2, true);
        }
        actorStates[0] = 15;
        setCameraFollow(4, 64);
    }

    /**
     * Stops input and music before setting actor 0 to state -1. goalTimer starts at 24 and the
     * effect is spawned 64 ahead of actor 0, negative when it faces 1, and 128 above it.
     */
    private static void reachGoal(int index) {
        clearInput();
        switchMusic(2);
        actorActive[index] = 0;
        actorStates[0] = -1;
        setAnimation(actorSprites[0], 56, 2, true);
        goalReached = true;
        goalTimer = 24;
        goalPaused = false;
        int offset = 64;
        if (getFacing(0) == 1) {
            offset = -64;
        }
        effectTimer = 0;
        spawnEffect(posX[0] + offset, posY[0] - 128, 0);
    }

    // Returns the last tile of the given type in the same group, or index if there is none
    private static int findTileIndex(int index, int frame) {
        // The group is sprite value 1; scanning forward and overwriting index means the last
        // matching tile wins.
        int group = lookupSpriteValue(index, 1);
        for (int i = 0; i < imageBytes.length; i++)
            if (imageBytes[i] == frame && lookupSpriteValue(i, 1) == group)
                index = i;
        return index;
    }

    /**
     * An inclusive overlap test against the rectangle, using per-slot edge offsets. useLift sets
     * entityAnim[0] to -166 and entityH[0] to -32, so with posY 1000 the box spans 834 to 968: a
     * rectangle from 900 to 950 passes because 968 >= 900 and 834 <= 950.
     */
    private static boolean isInRect(int sprite, int left, int top, int right, int bottom) {
        return posX[sprite] + entityTimer[sprite] >= left
                && posX[sprite] + entityRefA[sprite] <= right
                && posY[sprite] + entityH[sprite] >= top
                && posY[sprite] + entityAnim[sprite] <= bottom;
    }

    /**
     * Restores the widest bounds; setViewX and setViewY later narrow these fields.
     */
    private static void resetCamera() {
        mapLeft = 0;
        mapTop = -15;
        mapBottom = 257;
        mapRight = 257;

        clampMinX = 0;
        clampMaxX = 16448;
        clampMinY = 0;
        clampMaxY = 16448;
    }

    /**
     * Slack is the view width (through toWorld) minus the requested span, floored at 0, and half
     * of it is added on each side of the map bounds. If toWorld(viewWidth) gives 2048 and max -
     * min is 1000, each side widens by 524 before toTile. The clamp range instead is cut to 0 and
     * coinCount << 10 and snapped through toTile and toPixel.
     */
    private static void setViewX(int min, int max) {
        int limit;
        if ((limit = (toWorld(viewWidth) - (max - min))) <= 0)
            limit = 0;
        clampMinX = min;
        clampMaxX = max;
        if (clampMinX < 0)
            clampMinX = 0;
        if (clampMaxX > coinCount << 10)
            clampMaxX = coinCount << 10;
        clampMinX = toPixel(toTile(clampMinX));
        clampMaxX = toPixel(toTile(clampMaxX));
        // The map bounds use the unclamped min and max, so they may extend past the clamped range.
        mapLeft = toTile(min - (limit >> 1));
        mapRight = toTile(max + (limit >> 1));
    }

    /**
     * Same steps as setViewX on the vertical axis, using viewHeight and keyCount.
     */
    private static void setViewY(int min, int max) {
        int limit;
        if ((limit = (toWorld(viewHeight) - (max - min))) <= 0)
            limit = 0;
        clampMinY = min;
        clampMaxY = max;
        if (clampMinY < 0)
            clampMinY = 0;
        if (clampMaxY > keyCount << 10)
            clampMaxY = keyCount << 10;
        clampMinY = toPixel(toTile(clampMinY));
        clampMaxY = toPixel(toTile(clampMaxY));
        mapTop = toTile(min - (limit >> 1));
        mapBottom = toTile(max + (limit >> 1));
    }

    /**
     * mode2 is the level number. Below 14 the unlocked level in saveData[3] advances only when the
     * finished level equals it, so replaying an earlier level never lowers it. Level 13 sets
     * saveData[4] and gameCompleted only the first time. Scores are stored and written before
     * mode2 moves on.
     */
    private static void prepareStage() {
        gameCompleted = false;
        if (mode2 < 14) {
            if (mode2 == saveData[3])
                saveData[3] = (byte) (mode2 + 1);
            if (mode2 == 13 && saveData[4] != 1) {
                saveData[4] = 1;
                gameCompleted = true;
            }
            setLevelProgress(mode2, moveCount);
            setLevelBest(mode2, clockTicks);
            writeRecord();
            mode2++;
        }
        if (gameCompleted) {
            initMenu(3, 33, 34);
            // Popup width is the title text width plus gameMode times 4, capped at the screen
            // width.
            fadeStep = Math.min(screenWidth, getTextWidth(33) + gameMode * 4);
        } else {
            initMenu(3, 30, 31);
            fadeStep = Math.min(screenWidth, getTextWidth(30) + gameMode * 4);
        }
        barX = 10;
        arrowWidth = 1;
        openPopup();
        // 24 calls of updateResultScreen before the popup closes on its own.
        bestLevel = 24;
        cameraMode = 13;
    }

    private static void updateResultScreen() {
        // The pre-decrement closes on the 24th call or earlier when key code 16 is pressed; the
        // ending is shown before nextLevel runs.
        if (--bestLevel <= 0 || isKeyPressed(16)) {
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
        clearSlots();
        resetEntities();
        resetAll(true);
        goalReached = false;
        exitRequested = true;
        canGrab = false;
        isFalling = false;
        isFalling2 = false;
        comboVisible = false;
        autoPlay = false;
        followActive = false;
        shakeActive = false;
        flashActive = false;
        moveCount = 0;
        // Counted from imageBytes as it stands before reloadScene runs.
        clockTicks = countEmptyTiles();
        reloadScene();
        hudVisible = true;
        // Scrolls to the first tile of type 47 or 48 only; if neither exists the scroll position
        // is left as reloadScene set it.
        for (int i = 0; i < imageBytes.length; i++) {
            if (imageBytes[i] == 47 || imageBytes[i] == 48) {
                setScrollPosition(toPixel(bitmapData[i] & 0xff), toPixel(alphaBytes[i] & 0xff));
                break;
            }
        }
        beCounter = 0;
        refreshTileCache();
        setCullMarginY(4);
        setCullMarginX(8);
        placeVisibleSprites();
        // Level 0 opens dialog 41/42; every other level opens 34/35.
        if (mode2 == 0) {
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
        if ((columns = (coveredWidth = width + 23) / backgroundTile.getWidth()) * backgroundTile.getWidth() < coveredWidth) {
            columns++;
        }
        int rows;
        // Rows are the ceiling of the band height over the tile height, so the band is always
        // fully covered.
        if ((rows = getBackgroundHeight() / backgroundTile.getHeight()) * backgroundTile.getHeight() < getBackgroundHeight()) {
            rows++;
        }
        int totalWidth = columns * backgroundTile.getWidth();
        // Shift binds looser than minus, so this halves the difference; with screenWidth 128 and
        // totalWidth 160 left is -16, hanging the overflow equally off both edges.
        int left = screenWidth - totalWidth >> 1;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each tile is placed by its
                // top-left corner.
                bufferGraphics.drawImage(backgroundTile, left + column * backgroundTile.getWidth(), top + row * backgroundTile.getHeight(), 20);
            }
        }
    }

}
