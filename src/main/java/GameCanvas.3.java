/*
 * Runs a full-screen game on a static state machine in which fontMode is the current screen and
 * installState remembers the screen to return to from the options menu. runScriptStep executes
 * entries of mapTiles as sprite loads or commands, and handleMenuAction and selectMenuItem change
 * screens and persist toggles into saveData. updateGame advances one tick: collisions, sprites,
 * the camera follower that eases toward a tracked entity inside the level bounds, and the
 * end-of-level delay. renderFrame and redrawScene then draw map, border bars, HUD and panel
 * through bufferGraphics. initEntities and initFollowArrays must run before anything indexes the
 * entity or follower arrays.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all methods share one game state and any method may read what another
 * left behind.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
  /**
   * Used as a pixel size: it is the height of the highlighted menu box, and twice its value is
   * added to the panel width.
   */
  public static byte mode;
  public static byte speed = 5;
  public static final String[] map = {"hamster", "objetos", "hamstercita", "f"};
  private static int cursorRow;
  private static String[] connectorWords = {"de"};
  public static Mapp midlet;
  public static boolean active = false;
  private static int frames = 0;
  private static int fps = 0;
  private static int scaleX = 128;
  private static int scaleY = 128;
  private static long fpsWindowStart = 0L;
  public static long elapsedMillis = 0L;
  private static long frameStartTime = 0L;
  private static DirectGraphics directGraphics;
  private static byte lastKey = 0;
  public static final int[] angleTable = {0, 270, 180, 90, 8192, 16474, 16384, 8282};
  public static Cell[] spriteFrames;
  public static boolean musicOn;
  private static long pauseTime;
  public static byte[] saveData;
  public static boolean soundOn;
  private static boolean paused;
  private static int[] levelProgress;
  private static int[] levelBest;
  private static int elapsedTime;
  private static int hp;
  private static int cameraX;
  private static int cameraY;
  private static int bonusTimer2;
  private static int creditsTimer;
  private static int bossHp;
  private static int[] spriteSides;
  public static byte[] imageBytes;
  public static byte[] alphaBytes;
  public static byte[] bitmapData;
  public static byte[] frameX;
  public static byte[] paletteBytes;
  public static int[] indexTable;
  public static int viewWidth;
  public static int viewHeight;
  private static int animFrames;
  private static int animFrames2;
  public static int screenOffsetX;
  public static int screenOffsetY;
  private static int bonusTimer3;
  private static boolean levelsSolved;
  private static boolean keyLocked;
  public static int[] moveResult;
  private static int gridRows;
  private static int[] hitboxX;
  private static Object[] extraObjects;
  private static int bodyTop;
  private static int bodyRight;
  private static int bodyBottom;
  private static int healthValue;
  private static int drawFlags;
  private static int gridTop;
  private static int jumpTimer;
  private static int arrowWidth;
  private static int barWidth;
  private static int barX;
  private static int alignment;
  private static int savedMapWidth;
  private static int savedMapHeight;
  private static int bonusIndex;
  private static int bonusIndex2;
  private static int bonusTimer;
  private static int bonusValue;
  private static int cardX;
  private static int cardY;
  private static int screenWidth;
  private static int screenHeight;
  private static int halfW;
  private static int halfH;
  private static int baseW;
  private static int baseH;
  private static int halfViewW;
  private static int halfViewH;
  private static int boardOffsetX;
  private static int boardOffsetY;
  private static int bonusRound;
  private static int scrollX;
  /**
   * Holds the current screen; the code compares it with 5, 7, 9, 10, 11 and 21 to choose input
   * handling, music track and drawing.
   */
  private static int fontMode;
  private static int scrollY;
  private static Graphics bufferGraphics;
  private static int bufferOffset;
  private static Image tileImage;
  private static int lastMode;
  private static int tileCount;
  private static boolean fireHeld;
  private static int menuX;
  private static int menuY;
  private static int menuWidth;
  private static int menuHeight;
  private static int bonusCombo;
  private static final int[] preloadScripts;
  /**
   * mapWidth is the read position into mapTiles for runScriptStep, not a width; saveScriptPosition
   * copies it and mapHeight into the saved pair.
   */
  private static int mapWidth;
  private static int mapHeight;
  private static int[] mapTiles;
  private static boolean cursorVisible;
  /**
   * Receives fontMode when the options menu opens, so menu item 16 can restore the previous
   * screen.
   */
  private static int installState;
  private static int backgroundColor;
  private static Image overlayImage;
  private static boolean dialogOpen;
  private static int followTarget;
  private static int[] dialogLines;
  private static int[] dialogSpeakers;
  private static int[] dialogFaces;
  private static int[] cameraDelta;
  private static int[] dialogColors;
  private static int[] dialogTimes;
  private static int[] dialogNext;
  private static boolean canGrab;
  private static int flashDelay;
  private static int count2;
  private static boolean hudVisible;
  private static boolean isRising;
  private static boolean isFalling;
  private static boolean topArrowVisible;
  private static boolean comboVisible;
  private static int count3;
  /**
   * Holds frame ids that tickFlash cycles through with count2 as index, drawn above the player in
   * drawHud.
   */
  private static final int[] colorPalette;
  private static int entityCount;
  /**
   * Parallel per-entity arrays of 214 slots; a kind of -1 marks a free slot for findFreeEntity and
   * removeEntity.
   */
  private static byte[] entityKinds;
  private static boolean[] visited;
  private static byte[] entityGroup;
  private static byte[] entityHp;
  private static byte[] actions;
  private static int[] posX;
  private static int[] posY;
  private static int[] entityVx;
  private static int[] bodyIds;
  private static int[] entityW;
  private static int[] entityH;
  private static int[] bounceX;
  private static int[] entityAnim;
  private static int[] bounceY;
  private static int[] entityTimer;
  private static Object[] cacheA;
  private static Object[] cacheB;
  private static int[] entityLinkA;
  private static int[] entityLinkB;
  private static int[] entityLinkC;
  private static int[] entityRefA;
  private static int[] entityRefB;
  private static int[] animIndex;
  private static int[] entityRefD;
  private static int boundLeft;
  private static int boundRight;
  private static int blockCount;
  private static int activeCount2;
  private static int energy;
  private static int bounceOffset;
  private static int bounceStep;
  private static int blinkTimer;
  private static int collisionCount;
  private static boolean autoPlay;
  private static boolean hasGoal;
  private static int goalX;
  private static int stageIndex;
  private static boolean allMatched;
  private static boolean levelComplete;
  private static boolean dirty;
  private static int endDelay;

  /**
   * Executes the single entry at mapTiles[mapWidth] and does not advance mapWidth, so the caller
   * must move the position between steps.
   */
  private static void runScriptStep()
  {
    int idx;

    // ids below 100 are sprite sets to load, the others are script commands
    if ((idx = mapTiles[mapWidth]) < 100)
    {
      loadSprite((byte) idx);
      loadSpriteData((byte) idx);
      // After initScripts sets cursorVisible, the next load of set 0 patches frames 1 and 2: the
      // low byte of the short two past each frame offset gains 4, wrapping within 0 to 255 and
      // keeping the high byte, e.g. 0x12FE becomes 0x1202.
      if (cursorVisible && idx == 0)
      {
        Cell cell = spriteFrames[idx];
        for (int i = 1; i <= 2; i++)
        {
          int offset = cell.frameOffsets[i];
          short[] frame = cell.frameData;
          offset += 2;
          int value = (frame[offset] & 0xFF) + 4 & 0xFF;
          frame[offset] = ((short)((frame[offset] & 0xFF00) + value));
        }
        // Cleared so the patch is applied once per reload; a second pass would shift the byte by
        // another 4.
        cursorVisible = false;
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
          resumeGame();
          break;

        case 105:
          setupView();
          break;

        case 103:
          openStart();
          break;

        case 107:
          markFinished();
          break;
      }
    }
  }


  private static void saveScriptPosition()
  {
    savedMapWidth = mapWidth;
    savedMapHeight = mapHeight;
    paintPanel();
  }


  /**
   * Builds the options menu: items 16, 24 and 26 always, 25 only when vibration is supported, and
   * 27 only when opened from screen 9. Toggle items show state 1 for on and 2 for off.
   */
  private static void startLevelIntro()
  {
    clearItems();
    addItem(16);
    addItem(24);
    if (isVibrationSupported()) {
      addItem(25);
    }
    if (fontMode == 9) {
      addItem(27);
    }
    addItem(26);

    setItemStateById(24, musicOn ? 1 : 2);
    if (isVibrationSupported()) {
      setItemStateById(25, soundOn ? 1 : 2);
    }
    // The menu is as tall as gridRows rows of bodyRight pixels, capped at the screen, and centered
    // vertically; e.g. 4 rows of 20 on a 128 high screen give height 80 at y 24.
    int min = Math.min(gridRows * bodyRight, screenHeight);
    setMenuArea(0, screenHeight - min >> 1, screenWidth, min);
    layoutItems(0, 3);

    bodyBottom = 0;
    drawFlags = 1;
    healthValue = 0;
    // installState must be taken before fontMode is overwritten, or item 16 would return to the
    // menu itself.
    installState = fontMode;
    fontMode = 10;
  }

  private static void restartLevel()
  {
    moveSelection();
  }

  private static void renderFrame()
  {
    // Only screen 9 draws the game scene beneath the panel; other saved screens show just the
    // panel.
    switch (installState)
    {
      case 9:
        drawMap(bufferGraphics);
        drawBoard();
        drawHud();
        break;
    }
    // The clip is reset because drawHealthBar leaves it narrowed to the filled part of the bar.
    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    drawPanel();
  }


  private static void drawBackground()
  {
    bufferGraphics.setColor(backgroundColor);
    bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

    if (overlayImage != null)
    {
      bufferGraphics.drawImage(overlayImage, halfW, halfH, Graphics.VCENTER | Graphics.HCENTER);
    }
  }

  private static void clearOverlay()
  {
    overlayImage = null;
  }

  private static void drawMenuBar()
  {
    switch (healthValue)
    {
      case 0:
        drawCursorBox();
        break;
    }
  }

  /**
   * Covers the area with whole tiles of lastMode pixels, which must be nonzero. Each size is
   * rounded up to a tile multiple and the overflow split evenly, so the first two arguments act as
   * the top-left corner: width 100 with 16 pixel tiles becomes 112, starting 6 pixels left of it.
   */
  private static void tileFill(int centerX, int centerY, int areaWidth, int areaHeight)
  {
    int tilesW;
    if ((tilesW = areaWidth / lastMode * lastMode) < areaWidth) {
      tilesW += lastMode;
    }
    int startX = centerX - (tilesW - areaWidth >> 1);
    int tilesH;
    if ((tilesH = areaHeight / lastMode * lastMode) < areaHeight) {
      tilesH += lastMode;
    }
    int startY = centerY - (tilesH - areaHeight >> 1);
    for (int py = startY; py < startY + tilesH; py += lastMode)
    {
      for (int px = startX; px < startX + tilesW; px += lastMode) {
        bufferGraphics.drawImage(tileImage, px, py, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  private static void drawPanel()
  {
    int cols = bodyRight;
    int min = Math.min(gridRows * cols, screenHeight);
    int panelWidth = arrowWidth + (mode << 1);


    // Tiled at the same height as the menu area computed in startLevelIntro, centered horizontally
    // and starting at gridTop.
    tileFill(screenWidth - panelWidth >> 1, gridTop, panelWidth, min);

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
      if (fontMode == 21) {
        startSound(0);
      } else if (fontMode == 10) {
        startSound(1);
      }
    }
  }

  private static void handleMenuAction()
  {
    // bodyBottom is the selected row and hitboxX maps each row to its item id, so the action
    // depends on the id, not the row position.
    switch (hitboxX[bodyBottom])
    {
      case 17:
        // bonusCombo remembers which row opened the text screen so a later return can reselect it.
        bonusCombo = bodyBottom;
        loadText("b");
        initMenu(3, 5, 24);
        barWidth = screenWidth;
        barX = cardY;
        clearDialog();
        fontMode = 7;
        break;
      case 18:
        bonusCombo = bodyBottom;
        loadText("b");
        initMenu(3, 0, 5);
        barWidth = screenWidth;
        barX = cardY;
        clearDialog();
        fontMode = 7;
        break;
      case 15:
        bonusCombo = bodyBottom;
        openResults(1);
        break;
      case 16:
        fontMode = installState;
        break;
      case 24:
        toggleMusic();
        setItemState(bodyBottom, musicOn ? 1 : 2);
        break;
      case 25:
        soundOn = !soundOn;
        // Byte 2 of saveData stores the sound toggle as 1 or 0, separate from the on/off state
        // shown on the item.
        saveData[2] = (byte) (soundOn ? 1 : 0);
        setItemState(bodyBottom, soundOn ? 1 : 2);
        break;
      case 26:
        startNewGame();
        break;
      case 27:
        loadSavedGame();
        break;
      case 40:
        openLevelSelect(bonusCombo);
        break;
      case 20:
        active = false;
        break;
      case 14:
        openHelp(saveData[3]);
        break;
    }
  }

  /**
   * Acts only on screen 5. Row 0 opens level select and row n plays level n-1 by storing it in
   * bufferOffset and switching to screen 11. Rows beyond saveData[3]+1 are locked, e.g. with
   * saveData[3] at 2 row 4 asks for level 3 and shows message 39; level 14 also needs isSolved.
   */
  private static void selectMenuItem()
  {
    if (fontMode == 5) {
      if (bodyBottom == 0)
      {
        openLevelSelect(0);
      }
      else if (bodyBottom - 1 > saveData[3])
      {
        openMessage(39, 40);
      }
      else if (bodyBottom - 1 == 14 && !isSolved())
      {
        openMessage(38, 39);
      }
      else
      {
        bufferOffset = bodyBottom - 1;
        fontMode = 11;
      }
    }
  }

  /**
   * True only if each of levels 0 to 13 has progress equal to its best; the loop stops at the
   * first mismatch.
   */
  private static boolean isSolved()
  {
    boolean result = true;
    for (int i = 0; i < 14; i++)
    {
      if (getLevelProgress(i) != getLevelBest(i))
      {
        result = false;
        break;
      }
    }
    return result;
  }

  private static void drawCursorBox()
  {
    int selectedY = getSelectedY();

    // Bit 4 of drawFlags selects jumpTimer as the content width instead of arrowWidth; 16 pixels
    // of margin are added and the box is centered horizontally.
    int width = (drawFlags & 4) > 0 ? jumpTimer + 16 : arrowWidth + 16;

    int fill = 0xFEEF8C;
    int stroke = 0xFF9506;
    // locked entries are drawn in grey
    if ((fontMode == 5) && (saveData != null) &&
      ((bodyBottom - 1 > saveData[3]) || ((bodyBottom == bodyRight - 1) && (!isSolved()))))
    {
      fill = 0xC5C5C5;
      stroke = 0x828282;
    }

    bufferGraphics.setColor(fill);
    bufferGraphics.fillRoundRect(screenWidth - width >> 1, selectedY + 1, width, mode, 16, 16);
    bufferGraphics.setColor(stroke);
    bufferGraphics.drawRoundRect(screenWidth - width >> 1, selectedY + 1, width, mode, 16, 16);

    drawItems();
  }

  /**
   * initScripts clears overlayImage, so the overlay must be loaded after it or it would be
   * dropped.
   */
  private static void startNewGame()
  {
    stopCurrentSound();
    initScripts();
    overlayImage = loadResourceImage(19);
    openLevelSelect(0);
  }

  private static void loadSavedGame()
  {
    stopCurrentSound();
    initScripts();
    overlayImage = loadResourceImage(19);
    // bufferOffset holds the level index stored by selectMenuItem.
    openHelp(bufferOffset);
  }

  /**
   * Releases the tile cache and every sprite set in preloadScripts (ids below 100), then sets
   * cursorVisible so the frame patch in runScriptStep runs again when set 0 is reloaded.
   */
  private static void initScripts()
  {
    clearTileCache();
    releaseTileCache();
    for (int i = 0; i < preloadScripts.length; i++)
    {
      if (preloadScripts[i] < 100)
      {
        releaseSprite(preloadScripts[i]);
        unloadSprite(preloadScripts[i]);
        cursorVisible = true;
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
   * Fills the bars around the baseW by baseH board placed at boardOffsetX, boardOffsetY: side bars
   * only with a horizontal offset, top and bottom bars only with a vertical one.
   */
  private static void drawBorders()
  {
    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    bufferGraphics.setColor(0x7B2601);

    if (boardOffsetX != 0)
    {
      bufferGraphics.fillRect(0, boardOffsetY, boardOffsetX, baseH);
      bufferGraphics.fillRect(boardOffsetX + baseW, boardOffsetY, boardOffsetX, baseH);
    }

    if (boardOffsetY != 0)
    {
      bufferGraphics.fillRect(0, 0, screenWidth, boardOffsetY);
      bufferGraphics.fillRect(0, boardOffsetY + baseH, screenWidth, boardOffsetY + 1);
    }
  }

  /**
   * Unlike the text screens in handleMenuAction, the dialog box is narrowed by toScreen(64) and
   * sits at x 5; dialogOpen routes later ticks to menu input only.
   */
  private static void openDialog(int menuId, int menuArg)
  {
    initMenu(3, menuId, menuArg);
    barWidth = screenWidth - toScreen(64);
    barX = 5;
    alignment = 1;
    clearDialog();
    dialogOpen = true;
  }

  private static void updateGame()
  {
    // This key mask opens the options menu and skips the rest of the tick.
    if (isKeyPressed(393216))
    {
      startLevelIntro();
      return;
    }

    if (dialogOpen)
    {
      if (!updateMenuInput())
      {
        dialogOpen = false;
        // When a dialog closes after allMatched was set, music switches to track 1; clearing
        // fireHeld keeps the key that closed the dialog from acting in play.
        if (allMatched)
        {
          stopCurrentSound();
          allMatched = false;
          startSound(1);
        }
        fireHeld = false;
      }
      return;
    }

    checkCollisions();
    applyPendingSprites();
    updateFollowers();
    tickFlash();
    // Runs after updateFollowers so the scroll uses the follower position moved this tick, and
    // before the tile cache and sprite placement, which depend on that scroll.
    centerOnFollow(followTarget);

    refreshTileCache();
    updateSprites();
    placeVisibleSprites();
    updateBlink();

    if (dirty)
    {
      // wait out the delay; key 16 skips it unless the level is complete
      if ((endDelay > 0) && ((levelComplete) || (!isKeyPressed2(16))))
      {
        endDelay--;
      }
      else if (levelComplete)
      {
        initGameState();
      }
      else
      {
        prepareStage();
      }
    }
  }

  /**
   * One follower slot. dialogLines holds the tracked entity or -1 for none, dialogSpeakers and
   * dialogFaces the follower's current x and y, cameraDelta and dialogColors x and y offsets, and
   * dialogTimes and dialogNext an optional second entity and offset used to pull the view up.
   */
  private static void initFollowArrays()
  {
    dialogLines = new int[1];
    dialogSpeakers = new int[1];
    dialogFaces = new int[1];
    cameraDelta = new int[1];
    dialogColors = new int[1];
    dialogTimes = new int[1];
    dialogNext = new int[1];
    for (int i = 0; i < 1; i++)
    {
      dialogLines[0] = -1;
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
    setScrollPosition(dialogSpeakers[followIndex], dialogFaces[followIndex]);
  }

  /**
   * Snaps the follower onto the entity, zeroes its offsets and disables the second-entity check
   * with -1; a negative entity only turns the slot off and leaves its position as it was.
   */
  private static void setFollowTarget(int followIndex, int entity)
  {
    dialogLines[followIndex] = entity;
    if (entity < 0) {
      return;
    }
    dialogSpeakers[followIndex] = posX[entity];
    dialogFaces[followIndex] = posY[entity];
    int[] deltas = cameraDelta;
    dialogColors[followIndex] = 0;
    deltas[followIndex] = 0;
    dialogTimes[followIndex] = -1;
    dialogNext[followIndex] = 0;
  }

  private static void updateFollowers()
  {
    for (int i = 0; i < dialogLines.length; i++)
    {
      if (dialogLines[i] >= 0) {
        moveFollower(i);
      }
    }
  }

  private static void setFollowParams(int followIndex, int timeValue, int nextValue)
  {
    dialogTimes[followIndex] = timeValue;
    dialogNext[followIndex] = nextValue;
  }

  /**
   * Bounds are in tiles of 64 world units (shift by 6) and are compared after toScreen, so the
   * view edge rather than its center stays inside; e.g. with boundLeft 0 and viewWidth 128 a
   * target under 64 on screen is raised to toWorld(64).
   */
  private static void moveFollower(int followIndex)
  {
    int targetX = posX[dialogLines[followIndex]] + cameraDelta[followIndex];
    int targetY = posY[dialogLines[followIndex]] + dialogColors[followIndex];

    // If the second entity's point lies above the top of the screen, the target moves so that
    // point sits half a view height below the target.
    if ((dialogTimes[followIndex] >= 0) &&
      (toScreen(posY[dialogTimes[followIndex]] - dialogNext[followIndex]) + screenOffsetY < 0))
    {
      targetY = posY[dialogTimes[followIndex]] - dialogNext[followIndex] + toWorld(halfViewH);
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
    int minY = toScreen(blockCount << 6);
    if (toScreen(targetY) - halfHeight < minY) {
      targetY = toWorld(minY + halfHeight);
    }
    int maxY = toScreen(activeCount2 << 6);
    if (toScreen(targetY) + halfHeight > maxY) {
      targetY = toWorld(maxY - halfHeight);
    }

    // The follower moves a quarter of the larger axis distance per tick along a line, e.g.
    // distances 80 and 20 give a step of 20. During action 18 the step is capped at 1.5 times the
    // larger bounce speed, e.g. 8 and -6 give 12.
    int dist = Math.max(Math.abs(targetX - dialogSpeakers[followIndex]), Math.abs(targetY - dialogFaces[followIndex])) >> 2;
    if (actions[0] == 18)
    {
      int max = Math.max(Math.abs(bounceOffset), Math.abs(bounceStep));
      int limit = max + (max >> 1);
      dist = Math.min(dist, limit);
    }

    // Remaining distances under 4 give a step of 0, so easing stops there.
    if (dist != 0)
    {
      traceLine(moveResult, dialogSpeakers[followIndex], dialogFaces[followIndex], targetX, targetY, dist);
      dialogSpeakers[followIndex] = moveResult[0];
      dialogFaces[followIndex] = moveResult[1];
    }

    // Whatever the easing did, the follower is then held within half a view of the target on each
    // axis, so the target never leaves that band.
    int stepY = toWorld(halfViewH);
    if (targetY < dialogFaces[followIndex])
    {
      if (dialogFaces[followIndex] - targetY > stepY)
        dialogFaces[followIndex] = targetY + stepY;
    }
    else if ((targetY > dialogFaces[followIndex]) &&
      (targetY - dialogFaces[followIndex] > stepY))
    {
      dialogFaces[followIndex] = targetY - stepY;
    }
    int stepX = toWorld(halfViewW);
    if (targetX < dialogSpeakers[followIndex])
    {
      if (dialogSpeakers[followIndex] - targetX > stepX)
        dialogSpeakers[followIndex] = targetX + stepX;
    }
    else if ((targetX > dialogSpeakers[followIndex]) &&
      (targetX - dialogSpeakers[followIndex] > stepX))
    {
      dialogSpeakers[followIndex] = targetX - stepX;
    }
  }

  /**
   * Draws the same layers as screen 9 in renderFrame; the clip is reset before the panel because
   * the HUD may leave it narrowed.
   */
  private static void redrawScene()
  {
    drawMap(bufferGraphics);
    drawBoard();
    drawHud();
    if (dialogOpen)
    {
      bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
      paintPanel();
    }
  }

  /**
   * Draws frame 142 as the empty bar, then clips to the bottom value percent of its height and
   * draws frame 143, so the fill rises from the bottom: size 60 and value 50 give 30 filled
   * pixels. The clip is left narrowed for the caller to reset.
   */
  private static void drawHealthBar(int x, int y, int value)
  {
    int size = toScreen(148);
    int barY = y + size;
    selectSprite((byte) 1);
    drawFrame(x, barY, 142, 0);
    int filled = value * size / 100;
    bufferGraphics.setColor(0xFF, 0, 0);
    bufferGraphics.setClip(0, barY - size + (size - filled), baseW, filled);
    drawFrame(x, barY, 143, 0);
  }

  /**
   * Because flashDelay is reset to 1, the frame advances every tick while canGrab holds, wrapping
   * count2 to 0 at the end of colorPalette.
   */
  private static void tickFlash()
  {
    if (canGrab)
    {
      flashDelay--;
      if (flashDelay <= 0)
      {
        flashDelay = 1;
        count2++;
        if (count2 >= colorPalette.length)
          count2 = 0;
      }
    }
  }

  private static void drawHud()
  {
    // Everything below is relative to the board corner; the translate at the end must stay paired
    // with this one.
    bufferGraphics.translate(boardOffsetX, boardOffsetY);
    selectSprite((byte) 1);
    int w1;
    int y1;
    if (hudVisible)
    {
      w1 = toScreen(80);
      y1 = toScreen(96);
      setColor2((byte) 0);
      drawValue(baseW - 5 - w1, y1 - mode >> 1, 2);
      drawFrame(baseW - 5 - (w1 >> 1), y1, 13, 0);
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
      // 160 above it is off-screen per isInside, it is drawn 224 below the player instead.
      if (!isInside(posX[0], posY[0] + offsetY - 160))
        drawFrame(toScreen(posX[0]) + screenOffsetX,
          toScreen(posY[0] + 160 + 64) + screenOffsetY, colorPalette[count2], 0);
      else {
        drawFrame(toScreen(posX[0]) + screenOffsetX,
          toScreen(posY[0] + offsetY) + screenOffsetY, colorPalette[count2], 0);
      }
    }
    int side = toScreen(42);
    if (isRising)
      drawFrame(side + 8, baseH >> 1, 72, 0);
    if (isFalling)
      drawFrame(baseW - side - 8, baseH >> 1, 70, 0);
    if (topArrowVisible)
      drawFrame(baseW >> 1, toScreen(side) + 8, 69, 0);
    if (comboVisible)
      drawFrame(baseW >> 1, baseH - toScreen(side) - 8, 71, 0);
    if ((autoPlay) && (hasGoal))
    {
      drawFrame(goalX, baseH - toScreen(count3), 93, 0);
    }
    // In actions 10 and 14 the energy bar is drawn 256 to the side the player faces away from, per
    // spriteSide, and in action 14 lower and 96 further left.
    if ((actions[0] == 10) || (actions[0] == 14))
    {
      bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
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
      drawHealthBar(toScreen(posX[0] + dx) + screenOffsetX,
        toScreen(posY[0] + dy) + screenOffsetY, energy);
    }

    bufferGraphics.translate(-boardOffsetX, -boardOffsetY);
  }

  /**
   * Allocates 214 slots per array; entityRefA, entityRefB, animIndex and entityRefD all refer to
   * the entityLinkA array, so a write through one is seen through all of them.
   */
  private static void initEntities()
  {
    entityKinds = new byte[214];
    visited = new boolean[214];
    entityGroup = new byte[214];
    entityHp = new byte[214];
    actions = new byte[214];
    posX = new int[214];
    posY = new int[214];
    entityVx = new int[214];
    bodyIds = new int[214];
    entityW = new int[214];
    entityH = new int[214];
    bounceX = new int[214];
    entityAnim = new int[214];
    bounceY = new int[214];
    entityTimer = new int[214];

    cacheA = new Object[214];
    cacheB = new Object[214];
    entityLinkA = new int[214];
    entityLinkB = new int[214];
    entityLinkC = new int[214];
    entityRefA = entityLinkA;
    entityRefB = entityLinkA;
    animIndex = entityLinkA;
    entityRefD = entityLinkA;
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
   * a negative entityGroup means no sprite and a positive entityHp is a slot handed to freeSlot.
   */
  private static void removeEntity(int id)
  {
    if (entityKinds[id] == -1) {
      return;
    }
    if (entityGroup[id] >= 0) {
      clearSprite(entityGroup[id]);
    }
    if (entityHp[id] > 0) {
      freeSlot(entityHp[id]);
    }
    entityKinds[id] = -1;
    entityCount--;
  }

}
