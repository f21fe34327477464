/*
 * Runs the per-frame movement and state logic for a player entity on a full-screen canvas, with
 * all world state kept in static fields that every method shares. Entity 0 is the player, and
 * activeSprite indexes the object it is currently working with. Parallel arrays such as posX,
 * posY, entityHp and actions hold each entity's position, animation slot and state code. Each
 * update method handles one player state: it reads the held-key flags, moves the player by
 * bounceOffset and bounceStep, and sets actions[0] to pick the next state once a target or
 * obstacle is reached. Several handlers call endRound, which stops the current sound, clears
 * visited and launches the player into state 8.
 */
import com.nokia.mid.ui.FullCanvas;

public class GameCanvas extends FullCanvas implements Runnable {

	public static byte mode;
	public static byte speed = 5;
	private static int pendingState;
	private static String[] languages = {"de"};
	private static int volumeLevel = 128;
	private static int soundIndex = 0;
	private static long lastTickTime = 0L;
	private static byte paintState = 0;
	public static byte[] resourceData;
	private static int viewOffsetX;
	private static int viewOffsetY;
	private static int pendingSpawn;
	private static int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static boolean paused;
	private static int scrollX;
	private static int scrollY;
	private static int[] tileMap;
	private static Object[] resources;
	private static final int[] angleTable = {0, 8192, 16384, 180};
	public static byte[] slotFrames;
	private static int[] cameraX;
	private static int[] cameraY;
	public static int[] animStates;
	public static int[] animFlags;
	private static int spriteCount;
	public static int score;
	private static int tick;
	private static boolean soundEnabled;
	public static int[] moveResult;
	public static final int[] keyCodes;
	private static byte difficulty;
	private static boolean fireHeld;
	private static boolean leftHeld;
	private static boolean rightHeld;
	private static boolean keyUp;
	private static boolean keyDown;
	private static boolean actionHeld;
	private static int[] dialogLines;
	private static int[] dialogColors;
	private static int[] cameraDelta;
	private static boolean canGrab;
	private static boolean isRising;
	private static boolean isFalling;
	private static boolean isDropping;
	private static boolean isFalling2;
	private static int frameCounter;
	private static boolean[] visited;
	private static byte[] entityGroup;
	private static byte[] entityHp;
	/**
	 * Per-entity state code. The handlers shown write 3, 7, 8, 11, 12, 17 or -1 into actions[0] to
	 * choose which handler runs next.
	 */
	private static byte[] actions;
	/**
	 * posX and posY are indexed by entity, and index 0 is always the player in the shown code.
	 */
	private static int[] posX;
	private static int[] posY;
	private static int[] entityVx;
	private static int[] bodyIds;
	private static int[] entityH;
	private static int[] bounceX;
	private static int[] entityAnim;
	private static int[] bounceY;
	private static int[] entityTimer;
	private static int[] entityRefA;
	private static int targetX;
	private static int targetY;
	private static int activeSprite;
	private static int boundRight;
	private static int boundLeft;
	private static int blockCount;
	private static int activeCount2;
	private static int clampMinX;
	private static int clampMaxX;
	private static int clampMinY;
	private static int clampMaxY;
	private static int choice;
	/**
	 * counterM is the height at which a rise began and counterN is the rise threshold. Both are
	 * set together by computeSpeedLimit and read by updateVerticalState.
	 */
	private static int counterM;
	private static int counterN;
	private static final int[] frameTableA;
	private static int levelCounter;
	private static boolean chargeActive;
	private static final int[] frameTableB;
	private static int energy;
	private static int idleTimer;
	private static int dangerFrame;
	private static int alignOffset;
	private static int hazardCount;
	private static int attackTimer2;
	private static int bounceCount;
	private static int cameraMode;
	private static int bounceFlag;
	/**
	 * Horizontal step of the player per frame in pixels, except in updateChase, which treats it as
	 * 1/256-pixel units and shifts it right by 8.
	 */
	private static int bounceOffset;
	/**
	 * Vertical step per frame, where negative means upward, because posY falls as the player rises
	 * (see setDropDirection).
	 */
	private static int bounceStep;
	private static int actionMode;
	private static int[] sinTable;
	private static int chaseStep;
	private static int ceilingLimit;
	private static int floorLimit;
	private static boolean autoPlay;
	private static int lastAction;
	private static boolean flagL;
	private static boolean flagM;
	private static int exitDelay;

	private static void resetFacing(){
		// Side 1 gets a horizontal value of -16 and any other side gets +16, while the -40 is the
		// same for both sides.
		if (spriteSide(0) == 1) stopSprite(-16, -40);
		else stopSprite(16, -40);
	}

	// sums the remaining upward steps of the jump to get the rise threshold
	private static void computeSpeedLimit(){
		int step = bounceStep;
		int total = 0;
		// Adds the size of each step from bounceStep up toward zero in increments of 8. For
		// example, -24 gives 24+16+8 = 48, so counterN = 48*75/100 = 36. A step of zero or above
		// leaves the total at 0.
		for (; step < 0; step += 8) total -= step;
		counterM = posY[0];
		counterN = total * 75 / 100;
	}

	private static void updateVerticalState(){
		// When triggerTileAction reports that it handled the step, the frame's vertical update is
		// skipped entirely.
		if (triggerTileAction(bounceStep)) return;
		updateMovement();
		// While rising, frame 0 moves to 1 once the height risen (counterM - posY[0]) passes
		// counterN. After the top, frame 1 moves to 2, and frame 2 moves to 3 once the height
		// drops back under counterN.
		if (bounceStep < 0) {
			if (getSlotFrame(entityHp[0]) == 0) {
				if (counterM - posY[0] > counterN) {
					setSlotFrame(entityHp[0], 1);
				}
			}
		} else {
			if (getSlotFrame(entityHp[0]) == 1) {
				setSlotFrame(entityHp[0], 2);
			} else if (getSlotFrame(entityHp[0]) == 2) {
				if (counterM - posY[0] < counterN) {
					setSlotFrame(entityHp[0], 3);
				}
			}
		}
		if (actionMode == 0) resetSpriteState();
	}

	private static void updateHorizontalMotion(){
		// The left and right keys change posY through slideY here, while the horizontal motion
		// comes only from bounceOffset.
		if (leftHeld) posY[0] += slideY(-8);
		else if (rightHeld) posY[0] += slideY(8);

		posX[0] += bounceOffset;
		// Side 2 travels toward larger x and side 1 toward smaller x. The >= and <= tests catch an
		// overshoot, which is then snapped back to targetX.
		if (spriteSide(0) == 2 && posX[0] >= targetX || spriteSide(0) == 1 && posX[0] <= targetX) {
			isFalling2 = false; isDropping = false;
			posX[0] = targetX; resetCamera();
			setDropDirection();
		}
	}

	private static void setDropDirection(){
		// The direction of the 8-pixel step depends on where targetY lies, and when posY[0]
		// already equals targetY the step is +8.
		if (targetY < posY[0]) bounceStep = -8;
		else bounceStep = 8;
		actions[0] = 3;
	}

	private static void settleAtTarget(){
		posY[0] += bounceStep;
		// Once the player reaches or passes targetY, it is snapped there and the active sprite is
		// moved to the player's position and made solid.
		if (bounceStep < 0 && posY[0] <= targetY || bounceStep > 0 && posY[0] >= targetY) {
			posY[0] = targetY; posX[activeSprite] = posX[0]; posY[activeSprite] = posY[0];
			entityAnim[0] = -102; entityTimer[0] = 0;
			setSolid(entityGroup[activeSprite], true);
			resetFacing();
		}
	}

	private static void applyHorizontalSlide(){
		// A reverse key flips bounceOffset only when the player is moving the other way, so
		// holding the key in the current direction changes nothing.
		if (keyUp && bounceOffset > 0) {
			bounceOffset = -bounceOffset;
		} else if (keyDown && bounceOffset < 0) {
			bounceOffset = -bounceOffset;
		}
		posX[0] += slideHorizontal(bounceOffset);
		int tmp;
		// slideDown returns a shorter step when something blocks the way. In that case the player
		// lands, with entityTimer[0] added to the allowed part of the step, and the ledge logic
		// runs.
		if ((tmp = slideDown(bounceStep)) != bounceStep) {
			posY[0] += entityTimer[0] + tmp;
			entityAnim[0] = -102; entityTimer[0] = 0;
			isFalling = false; isRising = false;
			resetCamera();
			updateLedgeState();
		} else {
			posY[0] += bounceStep;
		}
	}

	private static void updateGroundState(){
		if (actionMode != 0) {
			updateMovement();
		}
		// Turns the sprite to match the sign of bounceOffset, and a zero offset keeps the current
		// facing.
		if (bounceOffset < 0 && spriteSide(0) == 2) {
			flipSpriteDir(0, 1);
		} else if (bounceOffset > 0 && spriteSide(0) == 1) {
			flipSpriteDir(0, 2);
		}
		checkLadderClimb();
		if (actionMode == 0) {
			updateLedgeState();
		}
	}

	private static void updateLedgeState(){
		// A choice of -1 means the facing follows bounceOffset. Any other value is applied as the
		// facing directly.
		if (choice == -1) {
			if (bounceOffset > 0) flipSpriteDir(0, 2);
			else if (bounceOffset < 0) flipSpriteDir(0, 1);
		} else {
			flipSpriteDir(0, choice);
		}
		if (autoPlay) {
			// With autoPlay set and x inside [ceilingLimit, floorLimit], matching the active
			// sprite's height ends the round. Otherwise the player is relaunched with a vertical
			// value of -48, using 8 in the facing direction if it has no horizontal speed.
			if (posX[0] >= ceilingLimit && posX[0] <= floorLimit) {
				if (posY[0] == posY[activeSprite]) {
					endRound(); return;
				} else {
					if (bounceOffset == 0) {
						if (spriteSide(0) == 2) bounceOffset = 8;
						else bounceOffset = -8;
					}
					setMoveState(bounceOffset, -48, bounceFlag);
					fireHeld = false;
					return;
				}
			} else {
				// Leaving the x range breaks the autoPlay link and clears the follow state of both
				// entities.
				resetCamera();
				autoPlay = false; entityH[activeSprite] = -1;
				actions[activeSprite] = -1; isFalling = false; isRising = false;
				dialogLines[0] = 0; dialogColors[0] = 0; cameraDelta[0] = 0;
				setFollowParams(0, -1, 0);
			}
		}
		resetSpriteState();
	}

	private static void checkLadderClimb(){
		// Rising resets frame 4 to 0. When not rising, slot head 165 steps its frame 0→1→2 once
		// per call, and at frame 2 the slot switches to head 216.
		if (bounceStep < 0) {
			if (getSlotFrame(entityHp[0]) == 4) {
				setSlotFrame(entityHp[0], 0);
				return;
			}
		} else {
			if (getSlotHead(entityHp[0]) == 165) {
				if (getSlotFrame(entityHp[0]) == 0) {
					setSlotFrame(entityHp[0], 1);
					return;
				} else if (getSlotFrame(entityHp[0]) == 1) {
					setSlotFrame(entityHp[0], 2);
					return;
				} else if (getSlotFrame(entityHp[0]) == 2) {
					setSlot(entityHp[0], 216, 2, true);
				}
			}
		}
	}

	private static void tryStartCharge(){
		int fr = getSlotFrame(entityHp[0]), t = 1;
		// Frames above 10 are mirrored back, so frame 13 becomes 7 and t becomes -1, to show the
		// frame is counting down.
		if (fr > 10) {
			t = -1;
			fr = 10 + (10 - fr);
		}
		// canGrab is set when the folded frame equals levelCounter or sits one step before it in
		// the current direction, and only while no charge is active.
		if (!chargeActive && (fr == levelCounter || t > 0 && fr + 1 == levelCounter || t < 0 && fr - 1 == levelCounter)) {
			canGrab = true;
		} else canGrab = false;
		// Pressing key 32 latches chargeActive only when canGrab is set. A press at any other time
		// ends the round.
		if (isKeyPressed2(32) && !chargeActive) {
			if (canGrab) {
				chargeActive = true;
			} else {
				setSlotRepeats(entityHp[activeSprite], 0); entityVx[activeSprite] = 1; endRound();
			}
		}
		if (chargeActive && fr == levelCounter) {
			canGrab = false; setSlotRepeats(entityHp[activeSprite], 0); entityVx[activeSprite] = 1;
			int ax = lookupSpriteValue(bodyIds[activeSprite], 2);
			int ay = lookupSpriteValue(bodyIds[activeSprite], 3);
			// A value of 256 from lookupSpriteValue is replaced by a launch velocity computed from
			// frameTableA. sinTable holds pairs at 2k and 2k+1, and each entry is scaled by
			// 96/65536.
			if (ax == 256) {
				ax = sinTable[frameTableA[fr] << 1] * 96 >> 16;
			}
			if (ay == 256) {
				ay = sinTable[(frameTableA[fr] << 1) + 1] * 96 >> 16;
			}
			setSlot(entityHp[0], 216, 2, true);
			setMoveState(ax, ay, 0); choice = -1; setDirectionFrom(0, 0); actions[0] = 7;
			applyPushDirection(ax); spawnChildSprite(4);
		}
	}

	private static void applyPushDirection(int pushX){
		if (pushX > 0) flipSpriteDir(0, 2);
		else if (pushX < 0) flipSpriteDir(0, 1);
	}

	private static void tryStartDash(){
		int fr = getSlotFrame(entityHp[0]);
		// Frames wrap modulo 8 here, so frame 7 is one step before levelCounter 0. Because &&
		// binds tighter than ||, the one-step-before test sets canGrab even while a charge is
		// active.
		if (!chargeActive && fr == levelCounter || (fr + 1) % 8 == levelCounter) {
			canGrab = true;
		} else canGrab = false;
		if (isKeyPressed2(32) && !chargeActive) {
			if (canGrab) {
				chargeActive = true;
			} else {
				setSlotRepeats(entityHp[activeSprite], 0); endRound();
			}
		}
		if (chargeActive && fr == levelCounter) {
			canGrab = false;
			setSlotRepeats(entityHp[activeSprite], 0);
			setSlot(entityHp[0], 216, 2, true);
			// The dash velocity comes from the frameTableB pair in sinTable, scaled by 64/65536.
			bounceOffset = sinTable[frameTableB[fr] << 1] * 64 >> 16; bounceStep = sinTable[(frameTableB[fr] << 1) + 1] * 64 >> 16; actions[0] = 17;
			applyPushDirection(bounceOffset);
			spawnChildSprite(4);
		}
	}

	private static void slideWithCollision(){
		setSolid(entityGroup[0], true);
		posX[0] += bounceOffset;
		int tmp;
		posY[0] += (tmp = slideDown(bounceStep));
		// A shortened vertical step means the slide hit ground, so the ledge logic takes over.
		if (Math.abs(tmp) < Math.abs(bounceStep)) {
			updateLedgeState();
		}
	}

	private static void checkAirborneFall(){
		setSolid(entityGroup[0], true);
		if (triggerTileAction(bounceStep)) return;
		updateMovement();
		if (actionMode == 0) {
			updateLedgeState();
		}
	}

	private static void updateEnergyAndRetreat(){
		// Holding key 32 adds 12 energy per frame up to 100, and releasing it drains 4 per frame
		// down to 0. Starting from 0, the 80 threshold is crossed on the seventh frame, at 84.
		if (isKeyPressed2(32)) energy = Math.min(energy + 12, 100);
		else energy = Math.max(0, energy - 4);
		if (energy == 0) {
			endRound(); return;
		}
		// idleTimer counts frames in both branches and is reset only after it passes 16. At 80
		// energy or more, the frame advances every 17 frames, and at or above 80 with the frame
		// already at dangerFrame, the retreat launch runs.
		if (energy >= 80) {
			idleTimer++;
			if (idleTimer > 16) {
				if (getSlotFrame(entityHp[0]) == dangerFrame) {
					canGrab = false;
					setSlot(entityHp[activeSprite], 203, 0, false);
					// The view is widened to cover the active sprite and targetX, with a margin of
					// 320 beyond the sprite and 192 beyond the target.
					if (posX[activeSprite] < targetX) setViewX(posX[activeSprite] - 320, targetX + 192);
					else setViewX(targetX - 192, posX[activeSprite] + 320);
					if (spriteSide(0) == 2) bounceOffset = -8;
					else bounceOffset = 8;
					bounceX[0] = -70; bounceY[0] = 56; entityAnim[0] = -112; entityTimer[0] = 16; entityVx[0] = 0;
					bounceStep = -8; actions[0] = 11; isFalling = true; isRising = true;
					return;
				}
				idleTimer = 0; setSlotFrame(entityHp[0], getSlotFrame(entityHp[0]) + 1);
			}
		} else {
			idleTimer++;
			if (idleTimer > 16) {
				if (getSlotFrame(entityHp[0]) > 0) {
					setSlotFrame(entityHp[0], getSlotFrame(entityHp[0]) - 1);
				}
				idleTimer = 0;
			}
		}
	}

	private static void updateEnergyAndAdvance(){
		if (isKeyPressed2(32)) {
			energy = Math.min(energy + 12, 100);
		} else energy = Math.max(0, energy - 4);
		// Unlike the retreat variant, running out of energy ends the round only when the active
		// sprite's frame has also dropped to 0.
		if (energy == 0 && getSlotFrame(entityHp[activeSprite]) == 0) {
			endRound(); return;
		}
		if (energy >= 80) {
			idleTimer++;
			if (idleTimer > 16) {
				if (getSlotFrame(entityHp[activeSprite]) == dangerFrame) {
					canGrab = false;
					setSlotFrame(entityHp[activeSprite], 0);
					int vx, vy;
					// The launch velocity is read from the body of the entity that entityRefA
					// links to, not from the active sprite itself.
					vx = lookupSpriteValue(bodyIds[entityRefA[activeSprite]], 2);
					vy = lookupSpriteValue(bodyIds[entityRefA[activeSprite]], 3);
					choice = -1;
					setSlot(entityHp[0], 216, 2, true); spawnChildSprite(4);
					setMoveState(vx, vy, 0); entityVx[0] = 0;
					actions[0] = 7;
					return;
				}
				idleTimer = 0; setSlotFrame(entityHp[activeSprite], getSlotFrame(entityHp[activeSprite]) + 1);
			}
		} else {
			idleTimer++;
			if (idleTimer > 16) {
				if (getSlotFrame(entityHp[activeSprite]) > 0) {
					setSlotFrame(entityHp[activeSprite], getSlotFrame(entityHp[activeSprite]) - 1);
				}
				idleTimer = 0;
			}
		}
	}

	private static void updateTurnAround(){
		// This state has two phases. The first climbs with collision until posY[0] is at or above
		// targetY. The second walks at 8 per frame toward targetX and then switches to state 12.
		if (posY[0] == targetY) {
			posX[0] += bounceOffset;
			if (spriteSide(0) == 2 && posX[0] >= targetX || spriteSide(0) == 1 && posX[0] <= targetX) {
				bounceX[0] = -48; bounceY[0] = 48; entityAnim[0] = -102; entityTimer[0] = 0;
				posX[0] = targetX; setSlot(entityHp[0], 89, 2, false); actions[0] = 12;
			}
		} else {
			if (keyUp && bounceOffset > 0 || keyDown && bounceOffset < 0) bounceOffset = -bounceOffset;
			posX[0] += slideHorizontal(bounceOffset);
			posY[0] += slideDown(bounceStep);
			if (posY[0] <= targetY) {
				if (targetX > posX[0]) bounceOffset = 8;
				else bounceOffset = -8;
				posY[0] = targetY; resetCamera();
				isFalling = false; isRising = false;
			}
		}
	}

	private static void recoverIdle(){
		// Once the slot has no repeats left, the player is stopped and handed to state 7.
		if (!hasRepeats(entityHp[0])) {
			setMoveState(0, 0, 0); actions[0] = 7;
		}
	}

	private static void endRound(){
		canGrab = false; isFalling2 = false; isDropping = false; isFalling = false;
		isRising = false;
		stopCurrentSound(); vibrate(1000);
		startSound(3);

		entityH[0] = -1; entityVx[0] = 0;
		// In state 2 the active sprite sits at the player's position, so it is placed there and
		// made solid before the player is launched.
		if (actions[0] == 2) {
			posX[activeSprite] = posX[0]; posY[activeSprite] = posY[0];
			setSolid(entityGroup[activeSprite], true);
		}
		// Clears the first 214 visited entries and then marks entry 0 again, so only the player
		// remains visited.
		for (int i = 0; i < 214; i++) visited[i] = false;
		visited[0] = true;

		setDirectionFrom(0, 0); setFollowTarget(0, -1);
		canGrab = false; setSlot(entityHp[0], 113, 2, true);
		// The launch uses a horizontal value of 4 toward the facing side and a vertical value of
		// -60.
		if (spriteSide(0) == 2) setMoveState(4, -60, cameraMode);
		else setMoveState(-4, -60, cameraMode);
		actions[0] = 8;
	}

	private static void updateFalling(){
		updateMovement();
		if (bounceStep > 0) {
			// Head 34 is set only once, on the first descending frame, because later frames
			// already have that head.
			if (getSlotHead(entityHp[0]) != 34) {
				applyPushDirection(bounceOffset);
				setSlot(entityHp[0], 34, 0, false);
			}
		}
		// Leaving the screen moves the player to state -1 and sets exitDelay to 16.
		if (!isOnScreen(entityGroup[0])) {
			flagM = true; exitDelay = 16;
			flagL = true; actions[0] = -1;
		}
	}

	private static void updateRunning(){
		// alignOffset moves the player toward targetX and is clamped on overshoot. The active
		// sprite copies the player's x each frame.
		posX[0] += alignOffset;
		if (alignOffset > 0 && posX[0] >= targetX || alignOffset < 0 && posX[0] <= targetX) {
			posX[0] = targetX;
		}

		posX[activeSprite] = posX[0];
		if (actionMode != 0) {
			checkLadderClimb(); updateMovement();
			// While airborne, the player lands on a surface 32 pixels above the active sprite's y.
			if (posY[0] >= posY[activeSprite] - 32) {
				posY[0] = posY[activeSprite] - 32;
				actionMode = 0;
				setSlot(entityHp[0], 87, 0, false);
			}
		}
		if (rightHeld && actionMode == 0 && posX[0] != targetX) {
			// The halving from -102 to -51 happens only once, until the else branch restores -102.
			if (entityAnim[0] == -102) entityAnim[0] >>= 1;
			setSlot(entityHp[0], 98, 0, false);
		} else {
			entityAnim[0] = -102;
			if (actionMode == 0) setSlot(entityHp[0], 87, 0, false);
		}
		if ((actionHeld || leftHeld) && actionMode == 0 && posX[0] != targetX) {
			setSlot(entityHp[0], 165, 0, false);
			setMoveState(0, -60, cameraMode);
		}
		if (actionMode == 0 && posX[0] == targetX) {
			setSlot(entityHp[activeSprite], 144, 2, false);
			isFalling2 = false; isDropping = false; resetFacing();
		}
	}
	private static void updateChase(){
		posX[activeSprite] += chaseStep;
		posX[0] += chaseStep;
		if (chaseStep > 0 && posX[activeSprite] >= targetX || chaseStep < 0 && posX[activeSprite] <= targetX) {
			isFalling = false; isRising = false;
			setSlot(entityHp[activeSprite], 205, 0, false);
			posX[activeSprite] = targetX; posX[0] = targetX;
			resetFacing();
		} else {
			// bounceOffset is an 8.8 fixed-point speed. Each frame it is pulled 32 toward the
			// sprite, each key press adds or subtracts 256 (one pixel), and the result is clamped
			// to ±hazardCount. For example, 300>>8 moves 1 pixel, while -300>>8 moves -2 because
			// the shift rounds down.
			if (posX[0] <= posX[activeSprite]) bounceOffset -= 32;
			else bounceOffset += 32;

			if (keyUp) bounceOffset -= 256;
			else if (keyDown) bounceOffset += 256;
			if (bounceOffset >= hazardCount) bounceOffset = hazardCount;
			else if (bounceOffset < -hazardCount) bounceOffset = -hazardCount;
			posX[0] += bounceOffset >> 8;
			int gap;
			// A gap of 96 or more ends the round. A gap of 32 or less puts the player 128 above
			// the sprite with head 93. Gaps in between drop the player by 4, or by 16 once the gap
			// reaches 64, with head 43.
			if ((gap = Math.abs(posX[activeSprite] - posX[0])) >= 96) {
				endRound(); return;
			} else if (gap <= 32) {
				posY[0] = posY[activeSprite] - 128;
				if (getSlotHead(entityHp[0]) != 93) {
					setSlot(entityHp[0], 93, 2, true);
				}
			} else {
				if (gap >= 64) {
					posY[0] = posY[activeSprite] - 128 + 16;
				} else {
					posY[0] = posY[activeSprite] - 128 + 4;
				}
				if (getSlotHead(entityHp[0]) != 43) {
					setSlot(entityHp[0], 43, 2, true);
				}
			}
		}
	}
	private static void updateSlopeClimb(){
		// The climb speed grows by 1 each frame up to 31. traceLine moves along the line to the
		// target and writes the new position into moveResult.
		bounceStep++;
		bounceStep = Math.min(bounceStep, 31);
		int r = traceLine(moveResult, posX[0], posY[0], targetX, targetY, bounceStep);
		posX[0] = moveResult[0]; posY[0] = moveResult[1];
		// A return smaller than the requested step ends the climb. The active sprite is placed at
		// the traced point and the player goes to state 7.
		if (r < bounceStep) {
			entityAnim[0] -= 128;
			entityTimer[0] -= 128;
			posX[activeSprite] = moveResult[0];
			posY[activeSprite] = moveResult[1];
			setSolid(entityGroup[activeSprite], true);
			posY[0] += 128;
			posX[0] = targetX;
			setMoveState(0, 0, 0);
			setSlot(entityHp[0], 161, 0, false);
			actions[0] = 7;
		}
	}
	private static void resolveMovement(){
		if (bounceOffset < 0) flipSpriteDir(0, 1);
		else flipSpriteDir(0, 2);
		if (bounceOffset != 0) setDirectionFrom(1, 0);
		else if (bounceStep != 0) setDirectionFrom(2, 0);
		else setDirectionFrom(0, 0);

		// attackTimer2 records the held direction as a bit: up 1, left 2, down 4, right 8. These
		// match the flag bits a=1, c=2, b=4, d=8 built below.
		if (keyUp) attackTimer2 = 1;
		else if (keyDown) attackTimer2 = 4;
		else if (leftHeld) attackTimer2 = 2;
		else if (rightHeld) attackTimer2 = 8;
		int ax0, ay0, ax1, ay1;
		ax0 = toTile(posX[0]); ax1 = toTile(posX[0] + bounceOffset);
		// The tile tests use the point 48 above posY. When a step stays inside the same tile, the
		// player moves freely.
		ay0 = toTile(posY[0] - 48); ay1 = toTile(posY[0] - 48 + bounceStep);
		if (ax0 == ax1 && ay0 == ay1) {
			posX[0] += bounceOffset; posY[0] += bounceStep;
			return;
		}
		int bx, by;
		if (bounceOffset > 0) {
			bx = ax0 + 1; by = ay0 + 1;
		} else if (bounceOffset < 0) {
			bx = ax0; ax0--; by = ay0 + 1;
		} else if (bounceStep > 0) {
			bx = ax0 + 1; by = ay0 + 1;
		} else {
			bx = ax0 + 1; by = ay0; ay0--;
		}
		// A zero tile pixel beside the direction of travel hands the current velocity to state 7.
		if (bounceOffset < 0 && getTilePixel(0, bx, ay0) == 0 ||
			(bounceOffset > 0 && getTilePixel(0, ax0, ay0) == 0) ||
			(bounceStep > 0 && getTilePixel(0, ax0, ay0) == 0)) {
			if (choice != 0) flipSpriteDir(0, choice);
			setMoveState(bounceOffset, bounceStep, 0); actions[0] = 7;
			return;
		}
		// collect the blocked sides from the slope flags of the surrounding tiles
		boolean a = false, b = false, c = false, d = false;
		int t;
		if ((t = getTileFlag(0, ax0, ay0)) == 3) {
			a = true; c = true;
		}
		if ((t = getTileFlag(0, bx, ay0)) == 4) {
			b = true; c = true;
		}
		if ((t = getTileFlag(0, ax0, by)) == 5) {
			a = true; d = true;
		}
		if ((t = getTileFlag(0, bx, by)) == 6) {
			b = true; d = true;
		}
		if ((t = getTileFlag(0, ax0, ay0)) == 7 || t == 9) {
			a = true; b = true;
		}
		if ((t = getTileFlag(0, ax0, ay0)) == 8 || t == 10) {
			c = true; d = true;
		}
		// Flags 5 (a and b) and 10 (c and d) let the move through unchanged.
		int flag = 0;
		if (a) flag |= 1; if (b) flag |= 4;
		if (c) flag |= 2; if (d) flag |= 8;
		if (flag == 5 || flag == 10) {
			posX[0] += bounceOffset; posY[0] += bounceStep; return;
		}
		// Clears the bit on the side the motion comes from. For example, moving right with flag 3
		// clears bit 1 and leaves 2, a single side, which goes to placeSprite.
		if (bounceOffset > 0) flag &= ~1;
		else if (bounceOffset < 0) flag &= ~4;
		else if (bounceStep > 0) flag &= ~2;
		else if (bounceStep < 0) flag &= ~8;
		if (flag == 0 || flag == 15) {
			posX[0] += bounceOffset; posY[0] += bounceStep; return;
		} else if (flag == 1 || flag == 2 || flag == 4 || flag == 8) {
			placeSprite(ax0, ay0, flag); return;
		} else if ((flag & attackTimer2) > 0) {
			if (bounceOffset > 0 && attackTimer2 == 4 || bounceOffset < 0 && attackTimer2 == 1
				|| bounceStep > 0 && attackTimer2 == 8 || bounceStep < 0 && attackTimer2 == 2) {
				posX[0] += bounceOffset; posY[0] += bounceStep; return;
			}
			placeSprite(ax0, ay0, attackTimer2); return;
		} else if (bounceOffset > 0 && (flag & 4) > 0 || bounceOffset < 0 && (flag & 1) > 0 ||
				bounceStep > 0 && (flag & 8) > 0 || bounceStep < 0 && (flag & 2) > 0) {
			posX[0] += bounceOffset; posY[0] += bounceStep;return;
		}
		int r = 0;
		while (r == 0) r = flag & 1 << randomInRange(0, 3);
		placeSprite(ax0, ay0, r);
	}
}
