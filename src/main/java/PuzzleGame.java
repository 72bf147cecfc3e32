/*
 * Runs a grid puzzle game: tick turns key bitmasks into small input codes and dispatches on
 * screenState to loading, menu, level play, intro, dialog or ending logic, and renderState draws
 * the matching screen. During play, cellTypes holds one type per map tile and cellPieces a piece
 * per cell of a grid twice as fine, while PieceManager holds the pieces that moveObjects animates
 * and steps each frame. Pushes, shots and effects raised during a frame are queued and spawned at
 * the end of updateLevelPlay. Loading runs as numbered loadStep stages, one per tick, and best
 * times per level, kept in record 130, decide which levels are unlocked.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps nearly all state in static fields so static helpers such as completeLevel, setFailure and
 * updateIndicators can reach it; onSystemEvent with event 0 stores this instance in game and
 * creates the shared PieceManager.
 */
public class PuzzleGame extends GameEngine {
   /**
    * Chooses the tick and render branch: 0 loading, 1 menu (hud), 2 level play, 3 dialog text, 4
    * intro panel, 6 ending text, 7 suspended black screen, 9 exit message; 8 is only handled when
    * rendering.
    */
   public static int screenState;
   /**
    * 0 makes updateLevelPlay hand over to updateEnding (screen 6); updateEnding uses 1 while
    * showing the final text once level has passed 30, and -1 means play continues normally.
    */
   public static int phase = 0;
   /**
    * Set only through setFailure; while true, movePlayer returns before moving and moveObjects
    * keeps the failure animation until it ends and the menu opens.
    */
   public static boolean levelFailed = false;
   /**
    * Cleared by loadLevel and set when spawnObject creates a type-23 piece; with hintOn it makes
    * updateFlash animate slot 158 and drawFooter draw it.
    */
   public static boolean hasSpecialPiece = true;
   public static boolean paused = false;
   public static boolean moveBlocked = false;
   public static boolean hintOn = false;
   public static boolean exitUnlocked = false;
   /**
    * Counters filled by spawnObject for type-9 and type-10 pieces; itemCount - itemsLeft is the
    * count that leftDelay and rightDelay are compared against.
    */
   public static int itemsLeft = 0;
   public static int chargesLeft = 0;
   public static int itemCount = 0;
   public static int level = 1;
   public static boolean levelReady = false;
   public static boolean levelActive = false;
   /**
    * Piece that canPush found in the cell being pushed into, or -999 when that cell holds several
    * pieces, in which case movePlayer searches the list for a pushable one.
    */
   public static int selectedPiece = 0;
   /**
    * Action held by each HUD button, read from the level header: 0 none, 1 queues a type-2 push, 2
    * a type-6 push, 3 turns a type-0 piece through resetPieceAt; checkTrigger sets the slot to 0
    * once used.
    */
   public static int leftSlot = 0;
   public static int rightSlot = 0;
   /**
    * Collected-item count (itemCount - itemsLeft) needed before the matching slot can be used; 0
    * makes it usable at once.
    */
   public static int leftDelay = 0;
   public static int rightDelay = 0;
   /**
    * Decremented by processQueuedMove for each shot and printed on the right of the HUD;
    * checkAction starts a shot only while it is above 0.
    */
   public static int shotsLeft = 0;
   /**
    * Player position on the half-tile grid, copied from its piece in moveObjects; the cameras and
    * the action target checks read it.
    */
   public static int playerX;
   public static int playerY;
   /**
    * True from the player's spawn until the cursor animation in slot 161 ends; touchX and touchY
    * hold its pixel position in map space.
    */
   public static boolean cursorActive = false;
   public static int touchX = 0;
   public static int touchY = 0;
   public static boolean fireHeld = false;
   /**
    * Animation slot of the player piece; spawnPiece replaces the initial value with the slot
    * PieceManager gives the type-16 piece.
    */
   public static int playerId = 144;
   /**
    * 0, 1 or 2 from the level style in loadLevel (styles 3 and 5 give 1, style 2 gives 2, others
    * 0); previousTileStyle keeps the prior level's value.
    */
   public static int tileStyle = -1;
   public static int previousTileStyle = -1;
   public static int cellWidth;
   public static int cellHeight;
   public static int mapCols;
   public static int mapRows;
   public TileMap map;
   /**
    * Tile type per map tile, indexed [column][row] and filled by setCell through tileTypes.
    */
   public static int[][] cellTypes;
   /**
    * Piece per half-tile cell, sized [2 * columns][2 * rows]; tile (c, r) covers cells 2c..2c+1 by
    * 2r..2r+1. 0 means empty and -999 means more than one piece.
    */
   public static int[][] cellPieces;
   public Sprite[] leftButtonSprites;
   public Sprite[] rightButtonSprites;
   public Sprite[] blockSprites;
   public Sprite[] pushSprites;
   public Sprite[] slideSprites;
   public Sprite[] idleSprites;
   public Sprite[] playerSprites;
   public Sprite[] exitSprites;
   public Sprite[] switchSprites;
   public Sprite[] doorSprites;
   public Sprite[] holeSprites;
   public Sprite[] bombSprites;
   public Sprite[] fallSprites;
   public Sprite[] moveSprites;
   public Sprite[] badgeSprites;
   public Sprite[] iceSprites;
   public Sprite[] keySprites;
   public Sprite[] lockSprites;
   public Sprite[] turnSprites;
   public Sprite[] gemSprites;
   public Sprite[] spikeSprites;
   public Sprite[] fallbackSprites;
   public Sprite[] pitSprites;
   public Sprite[] portalSprites;
   public Sprite[] uiSheet;
   public Sprite[] buttonSprites;
   public Sprite[] cursorSprites;
   public Sprite[] hudFont;
   public Sprite[] textFont;
   public Sprite[] messageSprites;
   public int moveDirection = 0;
   public long lastTimeMs = 0L;
   /**
    * Player animation requested for the next frame, by direction (anim & 3): movePlayer sets 0-3
    * when standing, 4-7 when the way is free, 12-15 when pushing, 34 and 35 near type-24 pieces;
    * checkAction sets 20-23 for a shot and 24-27 for a slot action, setFailure 30-33.
    */
   public static int animState = 0;
   /**
    * Last animState given to the player slot, so moveObjects restarts the animation only on a
    * change.
    */
   public int shownAnimState = 0;
   /**
    * Milliseconds since the last tick from getFrameDelta; startLevel sets it to 0 so its settling
    * pass advances no time.
    */
   public int frameDelta;
   public static PieceManager pieces;
   public static MenuScreen hud;
   public static PuzzleGame game;
   /**
    * Fractional bits of the 8.8 fixed-point values used for loading progress and scrolling; 1.0 is
    * 256.
    */
   public static int fixedShift = 8;
   public static String cheatCode = "";
   public static String dialogText = "";
   public static String statusText = "";
   /**
    * Best time in seconds per level index (level - 1); 19999 marks a level never finished, and any
    * other positive value unlocks the following level.
    */
   public short[] bestTimes = new short[30];
   public int elapsedMs = 0;
   public int elapsedSeconds = 0;
   public static int unlockedLevels = 1;
   public static boolean showResults = false;
   public static MIDlet midlet;
   public Random random;
   public static int savedScreen = -1;
   public static boolean resumedFromDialog = false;
   public static boolean suspended = false;
   public int pauseCount = 0;
   public int resumeStep = 1;
   public static boolean cheatEnabled = false;
   public static boolean newBestTime = false;
   public static int rating;
   public static int stageInWorld;
   public static int loadProgress = 0;
   /**
    * Level resource id per level, indexed by level - 1; startLevel clamps level to 1-30 before
    * indexing these 30 entries.
    */
   public static int[] levelIds = new int[]{21504, 21505, 21506, 21507, 21508, 22528, 22529, 22530, 22531, 22532, 23552, 23553, 23554, 23555, 23556, 24576, 24577, 24578, 24579, 24580, 25600, 25601, 25602, 25603, 25604, 26624, 26625, 26626, 26627, 26628};
   /**
    * Set when the player piece crossed into a new cell in moveObjects; other pieces read it before
    * the player is processed, so they see the previous frame's value.
    */
   public boolean playerMoved = false;
   public boolean touched = false;
   public boolean hintArmed = false;
   public int lastKey = -1;
   public boolean pushStarted = false;
   public short[] playerFrame = new short[5];
   private boolean initialized = false;
   public boolean pendingRedraw = false;
   public boolean pendingReset = false;
   public boolean pendingSave = false;
   public int queuedDir = 0;
   public int queuedX = 0;
   public int queuedY = 0;
   public boolean hasQueuedMove = false;
   public int lastScreen = -1;
   public static int moveInput = 0;
   public static int actionInput = 0;
   public static int releaseInput = 0;
   public static int keyRepeat = 0;
   public static int KEY_CLEAR = 202116108;
   public static boolean turnBlocked = false;
   public static boolean actionHeld = false;
   public static int facingDir = 0;
   public boolean hasPush = false;
   public boolean pushAllowed = false;
   public int pushX = 0;
   public int pushY = 0;
   public int pushType = 0;
   /**
    * True while no shot is pending: checkAction clears it when a shot animation starts and
    * moveObjects sets it again once the move is queued.
    */
   public static boolean shotReady = true;
   public static int pendingScreen = -1;
   public static boolean checkCurrentCell = false;
   /**
    * Wall-clock time of the last play frame, used by updateLevelPlay to measure elapsedMs.
    */
   public static long lastTickMs = 0L;
   public int hudHeight = -1;
   public int hudLeftWidth;
   public int hudRightWidth;
   public int hudCenterWidth;
   public int hudLeftFillStart;
   public int hudCenterFillStart;
   public int hudLeftFillLength;
   public int hudCenterFillLength;
   public int hudTileWidth;
   public int leftButtonX = 0;
   public int leftButtonY = 0;
   public int rightButtonX = 0;
   public int rightButtonY = 0;
   public int shotsLeftX = 0;
   public int shotsLeftY = 0;
   public int stageNumberX = 0;
   public int stageNumberY = 0;
   public int badgeX = 10;
   public int badgeY = 6;
   /**
    * Makes paintHud redraw even when no repaint is pending; set when slots, shotsLeft or
    * screenState change.
    */
   public static boolean hudDirty = true;
   public static boolean showHud = true;
   /**
    * Milliseconds not yet turned into characters; each full 10 ms releases one more character of
    * dialogString.
    */
   public static int typeTimer = 0;
   /**
    * drawnChars counts characters drawn in the current paint, visibleChars how many the typing
    * effect has released; drawTypedText stops drawing lines once the first catches up with the
    * second.
    */
   public static int drawnChars = 0;
   public static int visibleChars = 0;
   public static boolean fastForward = false;
   public int[] dialogBounds = new int[4];
   public int lineHeight = -1;
   public boolean saveFailed = false;
   public static String moreGamesUrl;
   public boolean hasInit = false;
   public boolean cameraDirty = false;
   public int cameraX;
   public int cameraY;
   public int cameraFixedX;
   public int cameraFixedY;
   public static boolean exitRequested = false;
   public static boolean resultsDirty = false;
   public static short[] dialogFrame = new short[5];
   public static int[] dialogFrameBounds = new int[4];
   /**
    * Fade amount from 0 to 256 driven by updateIntro; reaching 256 ends the current fade.
    */
   public static int fadeProgress = 0;
   public static boolean fadeIn = false;
   public static boolean fadeOut = false;
   public static int introStep = 0;
   /**
    * Text wrapText could not fit on the current page; empty once the last page is showing.
    */
   public static String dialogString;
   public static String titleString;
   public static String wrappedRemainder;
   public static int selectedOption = -1;
   public int textX = 0;
   public int textOffset = 0;
   public int textY = 0;
   public int textWidth = 0;
   public int textHeight = 0;
   public int[] textBounds;
   private static boolean restartPending;
   public static int loadStep = 0;
   private Image splashImage;
   private int splashTimer;
   private int loadPercent;
   private boolean splashDirty;
   private Sprite[] logoSprites;
   private boolean logoShown;
   private boolean firstLoadFrame;
   private Sprite[] loadingBarSprites;
   private boolean logoDone;
   public boolean loadingShown = false;
   private int splashWidth;
   private int splashHeight;
   private int splashX;
   private int splashY;
   private int[] loadingBounds = new int[4];
   private short[] loadingFrame = new short[10];
   /**
    * 100 percent in 8.8 fixed point (25600), the divisor for the loading bar and the smooth scroll
    * step.
    */
   public static final int LOAD_TOTAL = 100 << PuzzleGame.fixedShift;
   private boolean showingLoadingText = false;
   public int effectTimer = 0;
   public boolean cursorClipped = false;
   /**
    * Up to eight effect spawns queued by spawnEffect during a frame and created by flushEffects
    * after movement.
    */
   public int[] effectX = new int[8];
   public int[] effectY = new int[8];
   public int[] effectDir = new int[8];
   public int effectCount = 0;
   public int tileSetId;
   public int[] tileTypes;
   public static int viewHeight;
   public static int viewWidth;
   public Sprite[] decorationSprites;
   public static int[] cursorBounds = new int[4];
   private int scrollTotal;
   private int scrollVisible;
   public boolean scrollEnabled;
   private int scrollTrackFrame;
   private int scrollThumbFrame;
   public int scrollThumbOffset;
   public int[] scrollTrackBounds = new int[4];
   public short[] scrollArea = new short[5];
   public int[] scrollThumbBounds = new int[5];
   public short[] scrollListFrame;
   public int scrollPosition;
   /**
    * Single saved clip, so a saveClip inside another saveClip and restoreClip pair overwrites the
    * outer one.
    */
   private int[] savedClip = new int[4];
   /**
    * Progress 0-256 of the footer slide: mode 3 moves the footer from y 337 up to 320, mode 2 from
    * 320 down to 337; at softkeyDuration mode 3 becomes 1 and mode 2 becomes 0, where drawFooter
    * draws nothing.
    */
   public static int softkeyTimer = 0;
   public static int softkeySpeed = 40;
   public static int softkeyDuration = 256;
   public static int defaultSoftkey = 0;
   public static int softkeyMode = 1;
   public static int softkeyOffset = 0;
   public static int softkeyStartX = 0;
   public static int softkeyPad = 0;
   public static int centerButtonWidth = 0;
   public static int softkeyStep = 0;
   public int[] hintBounds = new int[4];
   public static int softkeyCount = 0;
   public static int activeSoftkey = -1;
   public boolean rightSoftkeyVisible = false;
   public boolean leftSoftkeyVisible = true;
   public static boolean footerDirty = true;
   /**
    * 40 ms in 8.8 fixed point; adjustScroll divides frameDelta by it so a 40 ms frame gives a
    * speed of 1.0.
    */
   public static final int SCROLL_SCALE = 40 << PuzzleGame.fixedShift;
   /**
    * Up to ten gradient boxes prerendered by drawCachedRect, each keyed in boxCacheKeys by width,
    * height, top colour and bottom colour.
    */
   public static Image[] boxCache = new Image[10];
   public static int boxCacheCount = 0;
   public static int[][] boxCacheKeys = new int[10][4];

   /**
    * Keeps the MIDlet in a static field so app properties can be read from static and instance
    * code alike.
    */
   public PuzzleGame(MIDlet midlet) {
      super(midlet);
      PuzzleGame.midlet = midlet;
   }

   /**
    * Handles engine events: 0 sets up the shared game objects, 1 suspends into screen 7, 2
    * resumes, 5 requests a full redraw; every path ends in exactly one call to
    * super.onSystemEvent.
    */
   public void onSystemEvent(int event) {
      if(event == 0) {
         this.requestRepaint();
         screenState = 0;
         pieces = new PieceManager();
         game = this;
         this.setKeyRepeatDelay(160);
         this.setFrameRate(25);
      } else if(event != 4) {
         if(event == 1) {
            this.requestRepaint();
            // pauseCount counts event 1 deliveries; only the first saves the screen, and an event
            // 2 with no pending suspend just passes through.
            if(++this.pauseCount > 1) {
               super.onSystemEvent(event);
               return;
            }

            // Keeping 7 out of savedScreen stops a resume from restoring the black suspended
            // screen.
            if(screenState != 7) {
               savedScreen = screenState;
            }

            screenState = 7;
            suspended = true;
            if(hud != null) {
               hud.needsClear = true;
               hud.needsRedraw = true;
               hud.showSelector = true;
               this.requestRepaint();
            }
         } else if(event == 2) {
            this.requestRepaint();
            if(this.pauseCount == 0) {
               super.onSystemEvent(event);
               return;
            }

            this.pauseCount = 0;
            screenState = savedScreen;
            // While a level is active, resume lands in the menu (screenState 1): from other
            // screens the pause menu is opened, with inDialog set only for play (2); resuming on
            // the menu itself just redraws it and leaves savedScreen -1, or 3 after a dialog.
            // Otherwise the saved screen comes back as is.
            if(screenState != 0 && levelActive) {
               if(screenState != 1) {
                  hud.loadScript(7174);
                  MenuScreen.gotoPauseMenu();
                  if(screenState == 2) {
                     if(!levelActive) {
                        loadProgress = 0;
                     }

                     hud.inDialog = true;
                  } else {
                     hud.inDialog = false;
                  }
               } else {
                  hud.needsRedraw = true;
                  hud.needsClear = true;
                  if(!resumedFromDialog) {
                     savedScreen = -1;
                  } else {
                     savedScreen = 3;
                  }
               }

               // resumedFromDialog lets renderGame keep drawing the board under the menu even
               // while levelActive is false.
               if(screenState == 3) {
                  resumedFromDialog = true;
               }

               screenState = 1;
            } else {
               savedScreen = -1;
            }

            if(hud != null) {
               hud.needsClear = true;
               hud.needsRedraw = true;
               hud.showSelector = true;
            }

            this.requestRepaint();
         } else if(event == 5) {
            if(hud != null) {
               hud.needsClear = true;
               hud.needsRedraw = true;
               hud.showSelector = true;
            }

            this.requestRepaint();
            if(screenState == 7) {
               super.onSystemEvent(event);
               return;
            }
         }
      }

      super.onSystemEvent(event);
   }

   /**
    * Asks whether a piece's animation is still running by advancing its slot by 0 ms;
    * updateAnimation may change offsetX and offsetY, which moveObjects is accumulating in, so both
    * are saved and restored.
    */
   public static boolean probeMove(int piece) {
      int savedOffsetX = game.offsetX;
      int savedOffsetY = game.offsetY;
      boolean running = game.updateAnimation(pieces.getSlot(piece), 0);
      game.offsetX = savedOffsetX;
      game.offsetY = savedOffsetY;
      return running;
   }

   /**
    * Record 130 is 62 bytes: one language byte, one padding byte, then 30 big-endian shorts of
    * best seconds. A missing or wrongly sized record is replaced by defaults of language -1 and all
    * times 19999.
    */
   public void loadProgressRecord() {
      byte[] data = this.readRecord(130);
      if(data == null || data.length != 62) {
         // language byte, padding byte, then 30 best times
         data = new byte[62];
         writeBuffer = data;
         writePos = 0;
         writeByte((byte)-1);
         writeByte((byte)0);

         for(int i = 0; i < 30; ++i) {
            writeShort((short)19999);
         }
      }

      readBuffer = data;
      readPos = 0;
      // Recomputed from the stored times below; stays 0 until a real time is found.
      unlockedLevels = 0;
      MenuScreen.languageIndex = readByte();
      readByte();
      // Only language indices 0-5 are kept; anything else means no language chosen (-1).
      if(MenuScreen.languageIndex < 0 || MenuScreen.languageIndex >= 6) {
         MenuScreen.languageIndex = -1;
      }

      for(int i = 0; i < 30; ++i) {
         this.bestTimes[i] = readShort();
         // A real time at index i (not 19999, above 0) unlocks level i + 2, and later indexes win:
         // times at indexes 0 and 3 give 5.
         if(this.bestTimes[i] != 19999 && this.bestTimes[i] > 0) {
            unlockedLevels = i + 2;
         }
      }

      // When the CHEAT_CODE app property matches and the unlock was switched on in readInput, all
      // 30 levels open.
      if("deadbeef".equals(midlet.getAppProperty("CHEAT_CODE")) && cheatEnabled) {
         unlockedLevels = 30;
      }

      // A record with no times still opens level 1.
      if(unlockedLevels == 0) {
         unlockedLevels = 1;
      }

      // Each complete group of five unlocked levels opens one more slotFlags entry after the
      // first: 12 unlocked gives 2, so entries 0 to 2 are set.
      int unlockedWorlds = unlockedLevels / 5;
      MenuScreen.slotFlags[0] = true;

      for(int i = 0; i < unlockedWorlds; ++i) {
         MenuScreen.slotFlags[i + 1] = true;
      }

   }

   /**
    * Writes the same 62-byte layout that loadProgressRecord reads and returns whether writeRecord
    * succeeded; loadStep 12 keeps the result in saveFailed.
    */
   public boolean saveProgressRecord() {
      byte[] data = new byte[62];
      writeBuffer = data;
      writePos = 0;
      writeByte((byte)MenuScreen.languageIndex);
      writeByte((byte)0);

      for(int i = 0; i < 30; ++i) {
         writeShort(this.bestTimes[i]);
      }

      return this.writeRecord(130, data);
   }

   /**
    * Formats seconds as minutes:seconds with two-digit seconds: 125 gives 2:05, and 19999 gives
    * 333:19 since minutes are not capped.
    */
   public static String formatTime(int seconds) {
      int minutes = seconds / 60;
      int rest = seconds % 60;
      if(rest < 10) {
         return minutes + ":0" + rest;
      }

      return minutes + ":" + rest;
   }

   /**
    * Ends the current level: shows the intro panel (screen 4) with the finished level's title and
    * text, advances level, and records the time when it beats the stored best.
    */
   public static void completeLevel() {
      screenState = 4;
      game.setAnimation(157, 7172, 22);
      introStep = 0;
      titleString = game.getText(178);
      dialogString = game.getText(136 + level - 1);
      // From here level names the next level, and unlockedLevels grows to include it.
      ++level;
      resultsDirty = true;
      if(unlockedLevels < level) {
         unlockedLevels = level;
      }

      game.elapsedSeconds = game.elapsedMs / 1000;
      showResults = true;
      loadProgress = 0;
      levelActive = false;
      // stageInWorld still holds the finished level's place in its group of five; 1 sets phase 0
      // so the next updateLevelPlay goes to the ending screen.
      if(stageInWorld == 1) {
         phase = 0;
      } else {
         phase = -1;
      }

      // level was just incremented, so level - 2 is the index of the finished level: finishing
      // level 3 leaves level 4 and index 2.
      int index = level - 2;
      // Only runs over one second count, and only a time below the stored one replaces it;
      // newBestTime marks a first finish, when the stored value was still 19999. Finishing in 45 s
      // with 60 stored writes 45 and saves the record.
      if(index >= 0 && game.elapsedMs > 1000 && game.elapsedMs / 1000 < game.bestTimes[index]) {
         if(game.bestTimes[index] == 19999) {
            newBestTime = true;
         }

         game.bestTimes[index] = (short)(game.elapsedMs / 1000);
         game.saveProgressRecord();
      }

      game.flushScreen();
   }

   /**
    * Maps a level number to the badge index paintHud draws: 6-10 give 1, 11-15 give 2, 16-20 give
    * 3, 21-25 give 0, and 1-5 or anything above 25 give 4.
    */
   public int stageRating(int levelNumber) {
      if(levelNumber <= 25 && levelNumber > 5) {
         if(levelNumber <= 10) {
            return 1;
         }

         if(levelNumber <= 15) {
            return 2;
         }

         if(levelNumber <= 20) {
            return 3;
         }

         return 0;
      }

      return 4;
   }

   /**
    * Loads a level over two calls so the screen can be flushed between them: below loadProgress 50
    * it resets state and reads the level data, then from 50 it settles pieces and camera and sets
    * loadProgress to 100.
    */
   public void startLevel() {
      if(loadProgress < 50) {
         newBestTime = false;
         turnBlocked = false;
         this.elapsedMs = 0;
         pieces = new PieceManager();
         // level is clamped into 1-30 so levelIds[level - 1] stays in range.
         if(level < 1) {
            level = 1;
         }

         if(level > 30) {
            level = 30;
         }

         this.unloadLevel();
         // Base decoration set; loadLevel loads a style-specific set from the same id range.
         this.decorationSprites = this.loadSpriteSet(3077);
         this.loadLevelResource(levelIds[level - 1]);
         this.readLevel(null);
         loadProgress = 50;
         this.flushScreen();
      } else {
         this.tileTypes = null;
         levelReady = true;
         // With frameDelta 0, moveObjects, movePlayer and processQueuedMove run once without
         // advancing time, so pieces settle on their cells before the first frame; centerCamera
         // then snaps the view without easing.
         this.frameDelta = 0;
         PieceManager.sortPieces();
         this.moveObjects();
         this.movePlayer();
         this.processQueuedMove();
         this.centerCamera();
         // Position within the group of five: level 10 gives 5, level 11 gives 1.
         stageInWorld = level % 5;
         if(stageInWorld == 0) {
            stageInWorld = 5;
         }

         rating = this.stageRating(level);
         loadProgress = 100;
         this.flushScreen();
      }

   }

   /**
    * Loads the piece sprite sets in two halves with flushScreen between them.
    */
   public void loadSprites() {
      this.blockSprites = this.loadSpriteSet(1025);
      this.pushSprites = this.loadSpriteSet(1026);
      this.slideSprites = this.loadSpriteSet(1027);
      this.idleSprites = this.loadSpriteSet(1028);
      this.playerSprites = this.loadSpriteSet(32771);
      this.exitSprites = this.loadSpriteSet(1029);
      this.switchSprites = this.loadSpriteSet(1030);
      this.turnSprites = this.loadSpriteSet(1037);
      this.flushScreen();
      this.fallSprites = this.loadSpriteSet(1032);
      this.moveSprites = this.loadSpriteSet(1033);
      this.bombSprites = this.loadSpriteSet(1031);
      this.iceSprites = this.loadSpriteSet(1034);
      this.keySprites = this.loadSpriteSet(1035);
      this.lockSprites = this.loadSpriteSet(1036);
      this.gemSprites = this.loadSpriteSet(32768);
      this.spikeSprites = this.loadSpriteSet(32769);
      this.fallbackSprites = this.loadSpriteSet(32770);
      this.pitSprites = this.loadSpriteSet(32772);
      this.portalSprites = this.loadSpriteSet(32773);
      this.cursorSprites = this.loadSpriteSet(32774);
      this.flushScreen();
   }

   /**
    * Loads animation sets, then binds fixed UI slots to their animations: 157 the dialog panel,
    * 161 the cursor, 162 the footer gem, 166 the footer counter frames, 167 the scroll area, among
    * others.
    */
   public void loadEffects() {
      this.loadAnimationSet(13312);
      this.loadAnimationSet(7170);
      this.loadAnimationSet(7172);
      this.loadAnimationSet(7171);
      this.loadAnimationSet(7168);
      this.setAnimation(157, 7172, 23);
      this.setAnimation(147, 7172, 28);
      this.setAnimation(162, 6156, 0);
      this.setAnimation(161, 6162, 0);
      this.setAnimation(150, 7172, 32);
      this.setAnimation(166, 7170, 3);
      this.setAnimation(167, 7172, 33);
      this.flushScreen();
   }

   public void loadAnimationSets() {
      this.loadAnimationSet(6144);
      this.loadAnimationSet(6145);
      this.loadAnimationSet(6146);
      this.loadAnimationSet(6147);
      this.loadAnimationSet(1024);
      this.loadAnimationSet(6159);
      this.loadAnimationSet(6148);
      this.loadAnimationSet(6149);
      this.loadAnimationSet(6155);
      this.loadAnimationSet(6150);
      this.loadAnimationSet(6151);
      this.loadAnimationSet(6152);
      this.loadAnimationSet(6153);
      this.loadAnimationSet(6154);
      this.loadAnimationSet(6156);
      this.loadAnimationSet(6157);
      this.loadAnimationSet(6158);
      this.loadAnimationSet(6160);
      this.loadAnimationSet(6161);
      this.loadAnimationSet(6162);
      this.flushScreen();
   }

   public void loadExtra() {
      this.setAnimation(163, 6153, 0);
   }

   /**
    * Advances every piece by one frame: its slot animation runs, and for pieces that travel the
    * animation's offset is cut into half-tile steps that placePiece and applyRules act on; the
    * player piece also applies animState and starts triggers and shots from its animation.
    */
   public void moveObjects() {
      // the player piece is moved to the end of the list while updating
      int playerIndex = pieces.indexOfSlot(playerId);
      int swap = PieceManager.pieces[PieceManager.pieceCount - 1];
      PieceManager.pieces[PieceManager.pieceCount - 1] = PieceManager.pieces[playerIndex];
      PieceManager.pieces[playerIndex] = swap;

      for(int i = 0; i < PieceManager.pieceCount; ++i) {
         int slot = pieces.getSlot(PieceManager.pieces[i]);
         int type = pieces.typeOf(PieceManager.pieces[i]);
         int state = pieces.getState(PieceManager.pieces[i]);
         this.prepareSlot(slot);
         int steps = 0;
         int selectedSlot = pieces.getSlot(selectedPiece);
         boolean running;
         // A flagged piece restarts its animation at the index given by its state and is stepped
         // by 0 ms, so it shows the first frame this tick; clearing the flag makes this happen
         // once.
         if(pieces.isFlagged(PieceManager.pieces[i])) {
            pieces.setFlag(PieceManager.pieces[i], false);
            // A type-1 piece in animation 15 or 16 goes to animation 19 in state 18. In any other
            // state it goes to animation 20 and takes state 12.
            if(type == 1 && (this.getAnimationIndex(slot) == 16 || this.getAnimationIndex(slot) == 15)) {
               if(state == 18) {
                  this.setAnimation(slot, pieces.getAnimationSet(PieceManager.pieces[i]), 19);
               } else {
                  this.setAnimation(slot, pieces.getAnimationSet(PieceManager.pieces[i]), 20);
                  pieces.setState(PieceManager.pieces[i], 12);
                  pieces.setFlag(PieceManager.pieces[i], false);
               }
            } else {
               this.setAnimation(slot, pieces.getAnimationSet(PieceManager.pieces[i]), pieces.getState(PieceManager.pieces[i]));
            }

            running = this.updateAnimation(slot, 0);
         } else if(type != 16 && type != 1 && type != 3 || cellTypes[pieces.getX(PieceManager.pieces[i]) >> 1][pieces.getY(PieceManager.pieces[i]) >> 1] != 2) {
            running = this.updateAnimation(slot, this.frameDelta);
         } else {
            running = this.updateAnimation(slot, this.frameDelta >> 1);
         }

         // Pieces that never travel skip the step logic: types 17, 10, 9, 2, 0 and 5, and type-3
         // pieces other than the selected one.
         if(type != 17 && type != 10 && type != 9 && type != 2 && type != 0 && type != 5 && (type != 3 || slot == selectedSlot)) {
            int deltaX = pieces.getOffsetX(PieceManager.pieces[i]);
            int deltaY = pieces.getOffsetY(PieceManager.pieces[i]);
            // The animation's offset for this frame plus the carried sub-cell remainder, stored
            // via setOffsetX/setOffsetY, gives the total displacement. It is written back at the
            // end, so slow motion accumulates over frames.
            this.offsetX += deltaX;
            this.offsetY += deltaY;
            switch(type) {
            // Type 6 runs in two phases: state 0 moves to 1 when its animation ends, and when
            // state 1 ends the piece is removed. A player within 3 half-tiles on both axes fails
            // the level, for example player at 10,6 and piece at 12,8.
            case 6:
               pieces.changed = false;
               if(pieces.getState(PieceManager.pieces[i]) == 0 && !running) {
                  pieces.setState(PieceManager.pieces[i], 1);
                  break;
               }

               if(pieces.getState(PieceManager.pieces[i]) == 1 && !running) {
                  pieces.removeAt(pieces.getX(PieceManager.pieces[i]), pieces.getY(PieceManager.pieces[i]));
                  if(Math.abs(playerX - pieces.getX(PieceManager.pieces[i])) < 4 && Math.abs(playerY - pieces.getY(PieceManager.pieces[i])) < 4) {
                     setFailure();
                  }
               }
               break;
            case 16: {
               pieces.changed = false;
               this.playerMoved = false;
               // A new animState restarts the player animation from zero offset and counts as
               // running, so the step loops below see no leftover movement.
               if(animState != this.shownAnimState) {
                  this.setAnimation(playerId, 6158, animState);
                  this.shownAnimState = animState;
                  this.offsetX = 0;
                  this.offsetY = 0;
                  running = true;
               }

               int cellX = pieces.getX(PieceManager.pieces[i]);
               int cellY = pieces.getY(PieceManager.pieces[i]);
               int anim = this.getAnimationIndex(slot);
               // Player animations come in groups of four by direction, so anim & 3 is the
               // direction: 22 gives 2.
               int dir = anim & 3;
               // The queued move for animations 20-23 fires once, when the first frame rectangle
               // becomes non-empty. Setting shotReady back to true keeps it from queueing again
               // in later frames.
               if(anim <= 23 && anim >= 20) {
                  this.getFrameRect(this.playerFrame, playerId, 0);
                  if(!shotReady && this.playerFrame[0] != 0) {
                     this.queueMove(dir, cellX, cellY);
                     shotReady = true;
                  }
               }

               // When a slot action animation (24-27) finishes, its effect is applied at the cell
               // ahead.
               if(!running && anim <= 27 && anim >= 24) {
                  this.checkTrigger(dir, cellX, cellY);
               }

               // Any finished animation below 28 returns to standing in the same direction, for
               // example walk 5 becomes 1, and unlocks input.
               if(!running && anim < 28) {
                  dir = anim & 3;
                  animState = 0 + dir;
                  turnBlocked = false;
               } else if(!running && levelFailed) {
                  hud.loadScript(7174);
                  MenuScreen.cursor = 35;
                  hud.skipNav = true;
                  hud.inDialog = true;
                  screenState = 1;
                  this.resetInput();
                  return;
               }

               playerX = cellX;
               playerY = cellY;
               boolean moved = false;

               // Each half-tile of accumulated offset is one cell step; with cellWidth 16 an
               // offsetX of 19 gives two steps right and leaves 3. The last loop that steps
               // decides dir.
               while(this.offsetX >= cellWidth >> 1) {
                  this.offsetX -= cellWidth >> 1;
                  ++cellX;
                  moved = true;
                  dir = 2;
               }

               while(this.offsetX <= -(cellWidth >> 1)) {
                  this.offsetX += cellWidth >> 1;
                  --cellX;
                  moved = true;
                  dir = 3;
               }

               while(this.offsetY >= cellHeight >> 1) {
                  this.offsetY -= cellHeight >> 1;
                  ++cellY;
                  moved = true;
                  dir = 1;
               }

               while(this.offsetY <= -(cellHeight >> 1)) {
                  this.offsetY += cellHeight >> 1;
                  --cellY;
                  moved = true;
                  dir = 0;
               }

               // The player is placed once, at its final cell. Input unlocks again only when it
               // lands tile-aligned on the axis of travel: an even cellY after a vertical step or
               // an even cellX after a horizontal one.
               if(moved) {
                  this.playerMoved = true;
                  pieces.placePiece(PieceManager.pieces[i], dir, cellX, cellY, i);
                  if((cellY & 1) == 0 && (dir == 0 || dir == 1) || (cellX & 1) == 0 && (dir == 3 || dir == 2)) {
                     turnBlocked = false;
                  }
               }
               break;
            }
            default: {
               int cellX = pieces.getX(PieceManager.pieces[i]);
               int cellY = pieces.getY(PieceManager.pieces[i]);
               int dir = 4;
               boolean moved = false;
               // Types 22 and 23 whose state 8-11 animation has ended fail the level.
               if((type == 22 || type == 23) && state >= 8 && state <= 11 && !running) {
                  setFailure();
               }

               // placePiece runs for each step until pieces.changed is set; later steps of the
               // frame only update the local cellX and cellY.
               pieces.changed = false;

               while(this.offsetX >= cellWidth >> 1) {
                  this.offsetX -= cellWidth >> 1;
                  ++cellX;
                  moved = true;
                  dir = 2;
                  if(!pieces.changed) {
                     pieces.placePiece(PieceManager.pieces[i], dir, cellX, cellY, i);
                  }
               }

               while(this.offsetX <= -(cellWidth >> 1)) {
                  this.offsetX += cellWidth >> 1;
                  --cellX;
                  moved = true;
                  dir = 3;
                  if(!pieces.changed) {
                     pieces.placePiece(PieceManager.pieces[i], dir, cellX, cellY, i);
                  }
               }

               while(this.offsetY >= cellHeight >> 1) {
                  this.offsetY -= cellHeight >> 1;
                  ++cellY;
                  moved = true;
                  dir = 1;
                  if(!pieces.changed) {
                     pieces.placePiece(PieceManager.pieces[i], dir, cellX, cellY, i);
                  }
               }

               while(this.offsetY <= -(cellHeight >> 1)) {
                  this.offsetY += cellHeight >> 1;
                  --cellY;
                  moved = true;
                  dir = 0;
                  if(!pieces.changed) {
                     pieces.placePiece(PieceManager.pieces[i], dir, cellX, cellY, i);
                  }
               }

               // probeMove reports the animation as finished. A type-1 piece in state 21 or 22 is
               // marked, which flushMarks later handles, and one in state 4 or less takes state
               // 12.
               if(type == 1 && !probeMove(PieceManager.pieces[i])) {
                  if(state != 21 && state != 22) {
                     if(state <= 4) {
                        // setState returns the updated piece value, which replaces the list entry.
                        PieceManager.pieces[i] = pieces.setState(PieceManager.pieces[i], 12);
                     }
                  } else {
                     pieces.markPiece(PieceManager.pieces[i]);
                  }
               }

               // A type-3 piece in state 4 or less takes state 4 once its animation has stopped.
               if(type == 3 && !probeMove(PieceManager.pieces[i]) && state <= 4) {
                  PieceManager.pieces[i] = pieces.setState(PieceManager.pieces[i], 4);
               }

               if(moved) {
                  if(type == 16) {
                     playerX = cellX;
                     playerY = cellY;
                  }

                  // If the stored cell equals the last stepped one, nothing more happens this
                  // frame; otherwise applyRules gets the cell where the piece was last placed.
                  if(cellX == pieces.getX(PieceManager.pieces[i]) && cellY == pieces.getY(PieceManager.pieces[i])) {
                     break;
                  }

                  pieces.applyRules(PieceManager.pieces[i], dir, pieces.getX(PieceManager.pieces[i]), pieces.getY(PieceManager.pieces[i]), i);
                  break;
               }

               // A piece that did not step is checked in place with dir 4 once its animation has
               // stopped, or whenever the player stepped last frame.
               if(running && !this.playerMoved) {
                  break;
               }

               pieces.applyRules(PieceManager.pieces[i], dir, cellX, cellY, i);
               break;
            }
            }

            // drawPiece adds this leftover offset to the cell position when drawing.
            pieces.setOffsetX(PieceManager.pieces[i], this.offsetX);
            pieces.setOffsetY(PieceManager.pieces[i], this.offsetY);
         }
      }

      this.updateAnimation(161, this.frameDelta);
      // Swaps the player back to its original list slot.
      swap = PieceManager.pieces[PieceManager.pieceCount - 1];
      PieceManager.pieces[PieceManager.pieceCount - 1] = PieceManager.pieces[playerIndex];
      PieceManager.pieces[playerIndex] = swap;
      // The cursor stops showing once its animation finishes.
      if(cursorActive && !this.updateAnimation(161, this.frameDelta)) {
         cursorActive = false;
      }

      // The hint stays armed for as long as its slot 164 animation runs.
      if(this.hintArmed) {
         this.hintArmed = this.updateAnimation(164, this.frameDelta);
      }

      // Holds the failure animation while levelFailed, over whatever was set during the loop.
      if(levelFailed) {
         animState = 30 + facingDir;
      }

   }

   /**
    * Stores a single pending shot; a second call before processQueuedMove overwrites the first.
    */
   public void queueMove(int queuedDir, int queuedX, int queuedY) {
      this.queuedDir = queuedDir;
      this.queuedX = queuedX;
      this.queuedY = queuedY;
      this.hasQueuedMove = true;
   }

   /**
    * Spawns the queued shot as a type-19 piece. The cell becomes a pixel point that spawnPiece
    * maps back with (2 * p - 3) / size: for dir 0 with cells 16 pixels square at cell 4,6 the
    * point is 40,40, and the piece lands on cell 4,4, one tile up.
    */
   public void processQueuedMove() {
      if(this.hasQueuedMove) {
         this.hasQueuedMove = false;
         int cellX = this.queuedX;
         int cellY = this.queuedY;
         int x;
         int y;
         if(this.queuedDir == 0) {
            x = (cellX + 1) * cellWidth >> 1;
            y = (cellY - 1) * cellHeight >> 1;
         } else if(this.queuedDir == 1) {
            x = (1 + cellX) * cellWidth >> 1;
            y = (cellY + 1) * cellHeight >> 1;
         } else if(this.queuedDir == 2) {
            x = (cellX + 2) * cellWidth >> 1;
            y = (cellY + 1) * cellHeight >> 1;
         } else {
            x = (cellX - 1) * cellWidth >> 1;
            y = (cellY + 1) * cellHeight >> 1;
         }

         // The queued shot spends one of shotsLeft, which the HUD prints, so the HUD is marked
         // dirty.
         --shotsLeft;
         hudDirty = true;
         this.spawnPiece(x, y, this.queuedDir, 19, this.queuedDir);
         // The new piece, read as the last list entry, is run through placePiece with the shot's
         // direction.
         pieces.placePiece(PieceManager.pieces[PieceManager.pieceCount - 1], this.queuedDir, pieces.getX(PieceManager.pieces[PieceManager.pieceCount - 1]), pieces.getY(PieceManager.pieces[PieceManager.pieceCount - 1]), PieceManager.pieceCount - 1);
      }

   }

   /**
    * One frame: input is read before frameDelta so every handler sees this frame's keys, and
    * updateFlash runs after the screen handler.
    */
   public void tick() {
      this.updateKeys();
      this.readInput();
      this.frameDelta = this.getFrameDelta();
      // Any screen change forces the footer, HUD and canvas to redraw in full.
      if(screenState != this.lastScreen) {
         footerDirty = true;
         hudDirty = true;
         this.requestRepaint();
      }

      this.lastScreen = screenState;
      switch(screenState) {
      case 0:
         this.updateLoading(this.frameDelta);
         break;
      case 1:
         hud.update(this.frameDelta);
         break;
      case 2:
         this.updateLevelPlay();
         break;
      case 3:
         this.updateDialog();
         break;
      case 4:
         this.updateIntro();
         break;
      case 6:
         this.updateEnding();
         break;
      case 7:
         if(hud != null) {
            hud.needsClear = true;
            hud.needsRedraw = true;
            hud.showSelector = true;
         }
         break;
      // exitRequested is set by renderState when it draws the exit message, so the app exits on
      // the tick after that message is shown.
      case 9:
         this.updateKeys();
         this.resetInput();
         if(exitRequested) {
            this.exitApp(3);
         }
         break;
      default:
         break;
      }

      this.updateFlash();
   }

   /**
    * Advances the footer animations during play and slides the footer in or out; with frameDelta
    * 40 the slide timer gains 40 * 40 >> 8 = 6 per tick and reaches 256 after 43 ticks.
    */
   public void updateFlash() {
      if(screenState == 2 && hasSpecialPiece && hintOn) {
         this.updateAnimation(158, this.frameDelta);
         footerDirty = true;
      }

      if(!hintOn && screenState == 2 && levelActive) {
         this.updateAnimation(163, this.frameDelta);
         this.updateAnimation(162, this.frameDelta);
         footerDirty = true;
      }

      if(softkeyMode == 3 || softkeyMode == 2) {
         softkeyTimer += this.frameDelta * softkeySpeed >> 8;
         if(softkeyTimer >= softkeyDuration) {
            softkeyTimer = 0;
            if(softkeyMode == 3) {
               softkeyMode = 1;
            } else {
               softkeyMode = 0;
            }
         }
      }

   }

   /**
    * Maps pressed, held and released key bitmasks to codes: 4 up, 8 down, 10 left, 6 right (as
    * movePlayer reads them), 3 action, and 1 or 2 for the two menu keys. The first matching mask
    * wins, and holding key 107 also counts as action.
    */
   public void readInput() {
      int pressed = this.getPressedKeys();
      int held = this.getHeldKeys();
      int released = this.getReleasedKeys();
      if(pressed != 0) {
         // With the CHEAT_CODE app property matching, key 0x800000 on menu cursor 16 switches on
         // the all-levels unlock and reloads progress; on cursor 18 it sets level and
         // unlockedLevels to 16.
         if("deadbeef".equals(midlet.getAppProperty("CHEAT_CODE"))) {
            if(MenuScreen.cursor == 16 && (pressed & 0x800000) != 0) {
               cheatEnabled = true;
               game.loadProgressRecord();
            } else if(MenuScreen.cursor == 18 && (pressed & 0x800000) != 0) {
               game.loadProgressRecord();
               unlockedLevels = 16;
               level = 16;
            }
         }

         if((pressed & 0x400020) != 0) {
            actionInput = 6;
         } else if((pressed & 0x100004) != 0) {
            actionInput = 10;
         } else if((pressed & 0x40002) != 0) {
            actionInput = 4;
         } else if((pressed & 0x1000040) != 0) {
            actionInput = 8;
         } else if((pressed & 0x200100) == 0 && !this.isKeyDown(107)) {
            if((pressed & 0x400) != 0) {
               actionInput = 13;
            } else if((pressed & 8) != 0) {
               actionInput = 12;
            } else if((pressed & 0x8000000) != 0) {
               actionInput = 1;
            } else {
               actionInput = 0;
            }
         } else {
            actionInput = 3;
         }

         // Keys in 0x4008010 override the code with 2; fireHeld records whether bit 0x10 or 0x8000
         // was among them, and updateLoading uses it to leave the splash for the exit screen.
         if((pressed & 0x4008010) != 0) {
            actionInput = 2;
            if((pressed & 0x10) == 0 && (pressed & 0x8000) == 0) {
               fireHeld = false;
            } else {
               fireHeld = true;
            }
         } else {
            fireHeld = false;
         }

         if((pressed & 0x20000000) != 0) {
            actionInput = 2;
         }
      } else {
         actionInput = 0;
      }

      // Codes 1 and 2 swap after mapping, for actionInput here and moveInput below but not
      // releaseInput: the 0x8000000 key ends as 2 and the 0x4008010 keys as 1.
      if(actionInput == 2) {
         actionInput = 1;
      } else if(actionInput == 1) {
         actionInput = 2;
      }

      // Held and released keys follow the same mask order, without codes 13 and 12, and with
      // 0x20000000 and 0x8010 giving 2.
      if(held != 0) {
         if((held & 0x400020) != 0) {
            moveInput = 6;
         } else if((held & 0x100004) != 0) {
            moveInput = 10;
         } else if((held & 0x40002) != 0) {
            moveInput = 4;
         } else if((held & 0x1000040) != 0) {
            moveInput = 8;
         } else if((held & 0x200100) == 0 && !this.isKeyDown(107)) {
            if((held & 0x8000000) != 0) {
               moveInput = 1;
            } else if((held & 0x20000000) != 0) {
               moveInput = 2;
            } else if((held & 0x8010) != 0) {
               moveInput = 2;
            } else {
               moveInput = 0;
            }
         } else {
            moveInput = 3;
         }
      } else {
         moveInput = 0;
      }

      if(released != 0) {
         if((released & 0x400020) != 0) {
            releaseInput = 6;
         } else if((released & 0x100004) != 0) {
            releaseInput = 10;
         } else if((released & 0x40002) != 0) {
            releaseInput = 4;
         } else if((released & 0x1000040) != 0) {
            releaseInput = 8;
         } else if((released & 0x200100) == 0 && !this.isKeyDown(107)) {
            if((released & 0x8000000) != 0) {
               releaseInput = 1;
            } else if((released & 0x20000000) != 0) {
               releaseInput = 2;
            } else if((released & 0x8010) != 0) {
               releaseInput = 2;
            } else {
               releaseInput = 0;
            }
         } else {
            releaseInput = 3;
         }
      } else {
         releaseInput = 0;
      }

      if(moveInput == 2) {
         moveInput = 1;
      } else if(moveInput == 1) {
         moveInput = 2;
      }

   }

   /**
    * Starts the failure animation for the current facing; moveBlocked makes movePlayer ignore
    * movement keys.
    */
   public static void setFailure() {
      animState = 30 + facingDir;
      levelFailed = true;
      moveBlocked = true;
   }

   /**
    * Spawns the push queued by checkTrigger after the frame's movement: type 6 with state 0, or
    * type 2 with state 2 when pushAllowed and state 0 otherwise.
    */
   public void processPush() {
      if(this.hasPush) {
         this.hasPush = false;
         if(this.pushType == 6) {
            this.spawnPiece(this.pushX, this.pushY, 0, 6, 0);
         }

         if(this.pushType == 2 && this.pushAllowed) {
            this.spawnPiece(this.pushX, this.pushY, 0, 2, 2);
         } else if(this.pushType == 2) {
            this.spawnPiece(this.pushX, this.pushY, 0, 2, 0);
         }
      }

   }

   /**
    * Only one push is held; a later call in the same frame replaces it.
    */
   public void queuePush(int pushX, int pushY, int pushType, boolean pushAllowed) {
      this.hasPush = true;
      this.pushX = pushX;
      this.pushY = pushY;
      this.pushType = pushType;
      this.pushAllowed = pushAllowed;
   }

   /**
    * Applies the ready slot's action to the cell one tile ahead in dir, where 4 means facingDir.
    */
   public void checkTrigger(int dir, int cellX, int cellY) {
      if(dir == 4) {
         dir = facingDir;
      }

      if(dir == 0) {
         cellY -= 2;
      } else if(dir == 1) {
         cellY += 2;
      } else if(dir == 2) {
         cellX += 2;
      } else if(dir == 3) {
         cellX -= 2;
      }

      // Pixel point that spawnPiece maps back to the same cell: with cellWidth 16 and cellX 6, x
      // is 56 and (2 * 56 - 3) / 16 is 6.
      int x = (cellX + 1) * cellWidth >> 1;
      int y = (cellY + 1) * cellHeight >> 1;
      // A slot becomes usable once itemCount - itemsLeft reaches its delay. Left wins over
      // right, only one slot is spent per trigger, and the spent slot is cleared to 0.
      if(leftSlot != 0 && leftDelay <= itemCount - itemsLeft) {
         if(leftSlot == 1) {
            // dir >> 1 == 1 holds for directions 2 and 3, so only horizontal triggers set
            // pushAllowed.
            this.queuePush(x, y, 2, dir >> 1 == 1);
         }

         if(leftSlot == 2) {
            this.queuePush(x, y, 6, true);
         }

         if(leftSlot == 3) {
            this.resetPieceAt(cellX, cellY);
         }

         leftSlot = 0;
         hudDirty = true;
      } else if(rightSlot != 0 && rightDelay <= itemCount - itemsLeft) {
         if(rightSlot == 1) {
            this.queuePush(x, y, 2, dir >> 1 == 1);
         }

         if(rightSlot == 2) {
            this.queuePush(x, y, 6, true);
         }

         if(rightSlot == 3) {
            this.resetPieceAt(cellX, cellY);
         }

         rightSlot = 0;
         hudDirty = true;
      }

   }

   /**
    * Turns every type-0 piece at exactly this cell, not only the first found.
    */
   public void resetPieceAt(int cellX, int cellY) {
      for(int i = 0; i < PieceManager.pieceCount; ++i) {
         if(pieces.typeOf(PieceManager.pieces[i]) == 0 && pieces.getX(PieceManager.pieces[i]) == cellX && pieces.getY(PieceManager.pieces[i]) == cellY) {
            int state = pieces.getState(PieceManager.pieces[i]);
            // The state is remapped by its value mod 4: 0 becomes 2, 2 becomes 1, 1 becomes 3 and
            // 3 becomes 0. For example, state 5 goes to 7.
            if((state & 3) == 0) {
               state += 2;
            } else if((state & 3) == 1) {
               state += 2;
            } else if((state & 3) == 2) {
               --state;
            } else if((state & 3) == 3) {
               state -= 3;
            }

            // The remapped value is written through setState, but the list entry is not replaced
            // with the returned value.
            pieces.setState(PieceManager.pieces[i], state);
         }
      }

   }

   /**
    * Checks the cell one whole cell ahead: slot 1 needs cell type 3 or 4, slot 2 a rock, slot 3
    * an arrow. A match starts the slot animation, and checkTrigger runs when it
    * ends.
    */
   public void checkActionTarget(boolean left) {
      int targetX = playerX;
      int targetY = playerY;
      int direction = this.moveDirection;
      if(direction == 4) {
         direction = facingDir;
      }

      if(direction == 0) {
         targetY -= 2;
      } else if(direction == 1) {
         targetY += 2;
      } else if(direction == 2) {
         targetX += 2;
      } else if(direction == 3) {
         targetX -= 2;
      }

      if(left && leftSlot == 1 && (cellTypes[targetX >> 1][targetY >> 1] == 4 || cellTypes[targetX >> 1][targetY >> 1] == 3) || left && leftSlot == 2 && pieces.hasRockAt(targetX, targetY)
            || left && leftSlot == 3 && pieces.hasArrowAt(targetX, targetY) || !left && rightSlot == 1 && (cellTypes[targetX >> 1][targetY >> 1] == 4 || cellTypes[targetX >> 1][targetY >> 1] == 3)
            || !left && rightSlot == 2 && pieces.hasRockAt(targetX, targetY) || !left && rightSlot == 3 && pieces.hasArrowAt(targetX, targetY)) {
         // The action animation holds input through turnBlocked until moveObjects sees it finish
         // and calls checkTrigger.
         animState = 24 + direction;
         turnBlocked = true;
      }

   }

   /**
    * Runs only from a standing animation (0-3). A ready slot is tried first, left before right; if
    * its target matched, animState is 24-27 and no shot is tried.
    */
   public void checkAction() {
      if(animState > 3) {
         return;
      }

      if(leftSlot != 0 && leftDelay <= itemCount - itemsLeft) {
         this.checkActionTarget(true);
      } else if(rightSlot != 0 && rightDelay <= itemCount - itemsLeft) {
         this.checkActionTarget(false);
      }

      if(animState >= 24 && animState <= 27) {
         return;
      }

      // Starting animation 20-23 needs a shot left in shotsLeft and an idle player slot.
      // shotReady is cleared so moveObjects queues the move once.
      if(shotReady && shotsLeft > 0 && this.getAnimationIndex(playerId) <= 3) {
         animState = 20 + facingDir;
         turnBlocked = true;
         shotReady = false;
      }
   }

   /**
    * Turns this frame's input into the player's next animState: menus on codes 1 and 2, forced
    * moves next to type-24 pieces, slot actions and shots while action is held, then walking,
    * pushing or facing one half-tile toward the input.
    */
   public void movePlayer() {
      int targetX = playerX;
      int targetY = playerY;
      // facingDir takes last frame's direction before the new input is read, so it keeps the
      // previous facing while no direction is held.
      if(this.moveDirection != 4) {
         facingDir = this.moveDirection;
      }

      // The target is the neighbouring half-tile cell in the input's direction; no input or
      // moveBlocked gives direction 4.
      if(!moveBlocked && moveInput == 4) {
         this.moveDirection = 0;
         --targetY;
      } else if(!moveBlocked && moveInput == 8) {
         this.moveDirection = 1;
         ++targetY;
      } else if(!moveBlocked && moveInput == 10) {
         this.moveDirection = 3;
         --targetX;
      } else if(!moveBlocked && moveInput == 6) {
         this.moveDirection = 2;
         ++targetX;
      } else {
         this.moveDirection = 4;
      }

      // Code 1 opens the pause menu and code 2 the menu at cursor 61, both over the level; this
      // check runs before the levelFailed return.
      if(actionInput == 1 && screenState == 2) {
         hud.loadScript(7174);
         MenuScreen.gotoPauseMenu();
         hud.inDialog = true;
         screenState = 1;
         this.resetInput();
      } else if(actionInput == 2 && screenState == 2) {
         hud.loadScript(7174);
         MenuScreen.cursor = 61;
         hud.skipNav = true;
         hud.inDialog = true;
         screenState = 1;
         this.resetInput();
      } else {
         if(levelFailed) {
            return;
         }

         if(moveBlocked) {
            actionHeld = false;
         } else {
            actionHeld = actionInput == 3;
         }
      }

      // A type-24 piece one or two cells above, or on the player's cell when checkCurrentCell,
      // forces animation 35 if the player could move down to playerY + 2; otherwise an up input
      // just faces up and ends the frame. playerY > 2 keeps playerY - 2 inside the array.
      if(playerY > 2 && (pieces.typeOf(cellPieces[playerX][playerY - 1]) == 24 || pieces.typeOf(cellPieces[playerX][playerY]) == 24 && checkCurrentCell || pieces.typeOf(cellPieces[playerX][playerY - 2]) == 24)) {
         if(!pieces.isBlocked(PieceManager.pieces[pieces.indexOfType(16)], 1, playerX, playerY + 2)) {
            animState = 35;
            turnBlocked = true;
         } else if(this.moveDirection == 0) {
            animState = 0;
            turnBlocked = false;
            return;
         }
      }

      // Mirror case below: a type-24 piece one or two cells down, or on the player's cell, forces
      // animation 34 unless the way to playerY - 2 is blocked; the bound keeps playerY + 2 inside
      // the 2 * mapRows entries.
      if(playerY < 2 * mapRows - 3 && (pieces.typeOf(cellPieces[playerX][playerY + 1]) == 24 || pieces.typeOf(cellPieces[playerX][playerY]) == 24 || pieces.typeOf(cellPieces[playerX][playerY + 2]) == 24)) {
         if(!pieces.isBlocked(PieceManager.pieces[pieces.indexOfType(16)], 0, playerX, playerY - 2)) {
            animState = 34;
            turnBlocked = true;
         } else if(this.moveDirection == 1) {
            animState = 1;
            turnBlocked = false;
            return;
         }
      }

      if(actionHeld) {
         this.checkAction();
      }

      // While an action or move animation runs, turnBlocked keeps new input from replacing it;
      // moveObjects clears it when the player realigns or the animation ends.
      if(turnBlocked && animState > 3) {
         return;
      }

      // No direction: stand facing the last direction.
      if(this.moveDirection == 4) {
         turnBlocked = false;
         animState = 0 + facingDir;
      } else if(!pieces.isBlocked(pieces.findBySlot(playerId), this.moveDirection, targetX, targetY)) {
         turnBlocked = true;
         animState = 4 + this.moveDirection;
      } else if(this.canMove(this.moveDirection, targetX, targetY)) {
         if(this.canPush(this.moveDirection, targetX, targetY)) {
            turnBlocked = false;
            animState = 0 + this.moveDirection;
         } else {
            // -999 means the cell beyond held several pieces, so the list is searched for a
            // pushable piece there; the last match wins.
            if(selectedPiece == -999) {
               int nextX = targetX;
               int nextY = targetY;
               if(this.moveDirection == 0) {
                  --nextY;
               } else if(this.moveDirection == 1) {
                  ++nextY;
               }

               if(this.moveDirection == 2) {
                  ++nextX;
               }

               if(this.moveDirection == 3) {
                  --nextX;
               }

               for(int i = 0; i < PieceManager.pieceCount; ++i) {
                  if(pieces.getX(PieceManager.pieces[i]) == nextX && pieces.getY(PieceManager.pieces[i]) == nextY && this.isPushable(PieceManager.pieces[i])) {
                     selectedPiece = PieceManager.pieces[i];
                  }
               }
            }

            turnBlocked = true;
            // Push animation 12 + direction. A type-3 piece in a state above 3 gets the direction
            // (0-3) as state; other pieces not already in 13-16 get 13 + direction, so pushing
            // right (2) sets 15. The flag makes moveObjects restart their animation.
            animState = 12 + this.moveDirection;
            if(pieces.typeOf(selectedPiece) == 3) {
               if(pieces.getState(selectedPiece) > 3) {
                  pieces.setState(selectedPiece, 0 + this.moveDirection);
                  pieces.setFlag(selectedPiece, true);
               }
            } else if(pieces.getState(selectedPiece) > 16 || pieces.getState(selectedPiece) < 13) {
               pieces.setState(selectedPiece, 13 + this.moveDirection);
               pieces.setFlag(selectedPiece, true);
            }

            this.pushStarted = true;
         }
      } else {
         turnBlocked = true;
         animState = 0 + this.moveDirection;
      }
   }

   /**
    * One frame of play. Before the level is active it keeps calling startLevel across ticks;
    * levelReady then shows the intro panel once, and after that time and the board advance.
    */
   public void updateLevelPlay() {
      if(phase == 0) {
         screenState = 6;
         return;
      }

      if(!levelActive) {
         moveInput = 0;
         actionInput = 0;
         releaseInput = 0;
         if(loadProgress < 100) {
            this.startLevel();
            game.flushScreen();
            return;
         }

         game.flushScreen();
         levelActive = true;
         this.requestRepaint();
         return;
      }

      if(levelReady) {
         levelReady = false;
         screenState = 4;
         this.setAnimation(157, 7172, 22);
         introStep = 0;
         // Title is the world name plus stageInWorld, which startLevel set. Level 7 gives text 15
         // followed by " 2".
         titleString = game.getText(14 + (level - 1) / 5) + " " + stageInWorld;
         dialogString = game.getText(106 + level - 1);
         showResults = false;
         return;
      }

      long now = System.currentTimeMillis();
      // Wall-clock time is used when the gap is positive and under 5 s; a larger or negative gap,
      // such as after a suspend, adds the frame's delta instead.
      if(now - lastTickMs > 0L && now - lastTickMs < 5000L) {
         this.elapsedMs = (int)(this.elapsedMs + (now - lastTickMs));
      } else {
         this.elapsedMs += this.frameDelta;
      }

      lastTickMs = now;
      // Pieces move before the player picks its next animation, marked pieces and sorting are
      // settled next, and pushes, effects and shots are spawned last, so new pieces first move on
      // the following frame.
      this.followCamera();
      this.moveObjects();
      this.movePlayer();
      pieces.flushMarks();
      PieceManager.sortPieces();
      this.processPush();
      this.flushEffects();
      this.processQueuedMove();
   }

   /**
    * Whether the cell one step away holds something the player can push. Border cells (0 and 2 *
    * size - 1) always fail. A single piece is judged by isPushable; a shared cell (-999) is
    * scanned, failing on any non-pushable piece that blocks the player and passing if a pushable
    * one is found.
    */
   public boolean canMove(int dir, int cellX, int cellY) {
      if(dir == 0) {
         --cellY;
      } else if(dir == 1) {
         ++cellY;
      }

      if(dir == 2) {
         ++cellX;
      }

      if(dir == 3) {
         --cellX;
      }

      if(cellX > 0 && cellX < 2 * mapCols - 1 && cellY > 0 && cellY < 2 * mapRows - 1) {
         int piece = cellPieces[cellX][cellY];
         if(piece != -999) {
            return this.isPushable(piece);
         }

         boolean found = false;

         for(int i = 0; i < PieceManager.pieceCount; ++i) {
            if(pieces.getX(PieceManager.pieces[i]) == cellX && pieces.getY(PieceManager.pieces[i]) == cellY) {
               if(this.isPushable(PieceManager.pieces[i])) {
                  found = true;
               } else if(pieces.isBlockedBy(pieces.findBySlot(playerId), PieceManager.pieces[i], dir, false)) {
                  return false;
               }
            }
         }

         return found;
      }

      return false;
   }

   /**
    * Type 3 in any state, type 1 in state 20, and types 1, 22, 23, 25 and 26 in states 12 to 16
    * can be pushed.
    */
   public boolean isPushable(int piece) {
      int type = pieces.typeOf(piece);
      int state = pieces.getState(piece);
      return type == 3 || type == 1 && state == 20 || (type == 1 || type == 26 || type == 22 || type == 23 || type == 25) && state >= 12 && state <= 16;
   }

   /**
    * Looks at the cell two steps away. Returns true when the push cannot happen, because that cell
    * is outside the inner area or isBlocked for the piece; returns false when it can, storing the
    * piece one step away in selectedPiece. For dir 2 from cell 4,4, the piece at 5,4 would move to
    * 6,4.
    */
   public boolean canPush(int dir, int cellX, int cellY) {
      if(dir == 0) {
         --cellY;
      } else if(dir == 1) {
         ++cellY;
      }

      if(dir == 2) {
         ++cellX;
      }

      if(dir == 3) {
         --cellX;
      }

      if(cellX > 0 && cellX < 2 * mapCols - 1 && cellY > 0 && cellY < 2 * mapRows - 1) {
         int piece = cellPieces[cellX][cellY];
         if(dir == 0) {
            --cellY;
         } else if(dir == 1) {
            ++cellY;
         }

         if(dir == 2) {
            ++cellX;
         }

         if(dir == 3) {
            --cellX;
         }

         if(cellX > 0 && cellX < 2 * mapCols - 1 && cellY > 0 && cellY < 2 * mapRows - 1) {
            if(pieces.isBlocked(piece, dir, cellX, cellY)) {
               return true;
            }

            selectedPiece = piece;
            return false;
         }

         // Both out-of-range cases report that no push is possible.
         return true;
      }

      return true;
   }

   /**
    * Measures the HUD pieces once (hudHeight starts at -1): slot 152 left, 153 right, 154 centre
    * and 155 a fill tile, and derives where fill tiles go on the 240-pixel bar around the centre
    * at x 120.
    */
   public void layoutHud() {
      if(this.hudHeight < 0) {
         int[] bounds = new int[4];
         this.setAnimation(152, 7172, 3);
         this.setAnimation(153, 7172, 4);
         this.setAnimation(154, 7172, 5);
         this.setAnimation(158, 7172, 29);
         this.getSlotBounds(this.uiSheet, 152, 0, 320, 0, bounds);
         this.hudLeftWidth = bounds[2];
         this.hudLeftFillStart = this.hudLeftWidth;
         this.hudHeight = bounds[3];
         this.getSlotBounds(this.uiSheet, 153, 0, 320, 0, bounds);
         this.hudRightWidth = bounds[2];
         this.getSlotBounds(this.uiSheet, 154, 0, 320, 0, bounds);
         this.hudCenterWidth = bounds[2];
         this.setAnimation(155, 7172, 6);
         this.getSlotBounds(this.uiSheet, 155, 0, 320, 0, bounds);
         this.hudTileWidth = bounds[2];
         // Fills run from the left piece toward the centre and from the centre's right edge toward
         // the right piece; the shift applies to the sum. Left 40 and centre 40 give 120 - 40 = 80
         // pixels from x 40; centre 40 and right 50 give 50 pixels from x 140.
         this.hudCenterFillStart = 120 + (this.hudCenterWidth >> 1);
         this.hudLeftFillLength = (240 >> 1) - (this.hudLeftWidth + this.hudCenterWidth >> 1);
         this.hudCenterFillLength = 120 - (this.hudRightWidth + (this.hudCenterWidth >> 1));
         short[] frame = new short[10];
         // The centre frame holds two rectangles, at indexes 0-3 and 5-8; their centres place the
         // left and right action buttons.
         this.getFrameRect(frame, 154, 0);
         this.leftButtonX = frame[0] + (frame[2] >> 1);
         this.leftButtonY = frame[1] + (frame[3] >> 1);
         this.rightButtonX = frame[5] + (frame[7] >> 1);
         this.rightButtonY = frame[6] + (frame[8] >> 1);
         // The stage number and shots count are centred horizontally on their frames and aligned
         // to the frame bottom.
         this.getFrameRect(frame, 152, 0);
         this.stageNumberX = frame[0] + (frame[2] >> 1);
         this.stageNumberY = frame[1] + frame[3];
         this.getFrameRect(frame, 153, 0);
         this.shotsLeftX = frame[0] + (frame[2] >> 1);
         this.shotsLeftY = frame[1] + frame[3];
      }

   }

   /**
    * Each slot shows an active frame once itemCount - itemsLeft reaches its delay, and a
    * waiting frame before that.
    */
   public static void updateIndicators() {
      if(leftDelay <= itemCount - itemsLeft) {
         if(leftSlot == 3) {
            game.setAnimation(159, 6144, 16);
         } else if(leftSlot == 2) {
            game.setAnimation(159, 6151, 2);
         } else {
            game.setAnimation(159, 6147, 4);
         }
      } else if(leftSlot == 3) {
         game.setAnimation(159, 6144, 17);
      } else if(leftSlot == 2) {
         game.setAnimation(159, 6151, 3);
      } else {
         game.setAnimation(159, 6147, 5);
      }

      if(rightDelay <= itemCount - itemsLeft) {
         if(rightSlot == 3) {
            game.setAnimation(160, 6144, 16);
         } else if(rightSlot == 2) {
            game.setAnimation(160, 6151, 2);
         } else {
            game.setAnimation(160, 6147, 4);
         }
      } else if(rightSlot == 3) {
         game.setAnimation(160, 6144, 17);
      } else if(rightSlot == 2) {
         game.setAnimation(160, 6151, 3);
      } else {
         game.setAnimation(160, 6147, 5);
      }

   }

   /**
    * Picks the button sprite sets and waiting frames once per level, since loadLevel nulls
    * leftButtonSprites: slot 3 uses block sprites, slot 2 move sprites, anything else idle
    * sprites.
    */
   public void ensureButtonImages() {
      if(this.leftButtonSprites == null) {
         if(leftSlot == 3) {
            this.setAnimation(159, 6144, 17);
            this.leftButtonSprites = this.blockSprites;
         } else if(leftSlot == 2) {
            this.setAnimation(159, 6151, 3);
            this.leftButtonSprites = this.moveSprites;
         } else {
            this.setAnimation(159, 6147, 5);
            this.leftButtonSprites = this.idleSprites;
         }

         if(rightSlot == 3) {
            this.setAnimation(160, 6144, 17);
            this.rightButtonSprites = this.blockSprites;
         } else if(rightSlot == 2) {
            this.setAnimation(160, 6151, 3);
            this.rightButtonSprites = this.moveSprites;
         } else {
            this.setAnimation(160, 6147, 5);
            this.rightButtonSprites = this.idleSprites;
         }
      }
   }

   /**
    * Empty slots (0) draw nothing; button positions are relative to the centre piece drawn at x.
    */
   public void drawActionButtons(Graphics g, int x, int y) {
      this.ensureButtonImages();
      if(leftSlot != 0) {
         this.drawSlot(g, this.leftButtonSprites, 159, x + this.leftButtonX, y + this.leftButtonY, 0);
      }

      if(rightSlot != 0) {
         this.drawSlot(g, this.rightButtonSprites, 160, x + this.rightButtonX, y + this.rightButtonY, 0);
      }

   }

   /**
    * Redraws the HUD bar only on a full repaint or when hudDirty. Fill tiles go down first so the
    * end pieces, badge, stage number, buttons and shots count draw over them; anchor 33 is
    * Graphics HCENTER | BOTTOM.
    */
   public void paintHud(Graphics g) {
      this.layoutHud();
      if(!this.needsRepaint() && !hudDirty) {
         return;
      }

      this.setFont(this.hudFont);

      for(int x = 0; x < 120; x += this.hudTileWidth) {
         this.drawSlot(g, this.uiSheet, 155, x, 0, 0);
      }

      this.drawSlot(g, this.uiSheet, 152, 0, 0, 0);
      // rating, 0-4 from stageRating, picks the badge sprite.
      this.badgeSprites[rating].draw(g, this.badgeX, this.badgeY, 0);
      this.drawText(g, String.valueOf(stageInWorld), this.stageNumberX, this.stageNumberY, 33);

      for(int x = 0; x < this.hudCenterFillLength; x += this.hudTileWidth) {
         this.drawSlot(g, this.uiSheet, 155, this.hudCenterFillStart + x, 0, 0);
      }

      for(int x = 0; x < this.hudLeftFillLength; x += this.hudTileWidth) {
         this.drawSlot(g, this.uiSheet, 155, this.hudLeftFillStart + x, 0, 0);
      }

      this.drawSlot(g, this.uiSheet, 154, 120, 0, 0);
      this.drawActionButtons(g, 120, 0);
      this.drawSlot(g, this.uiSheet, 153, 240, 0, 0);
      this.drawText(g, String.valueOf(shotsLeft), this.shotsLeftX + 240, this.shotsLeftY, 33);
      hudDirty = false;
   }

   /**
    * Runs screen 6. Phase 0 starts the final text when level has passed 30 and otherwise returns
    * to play; phase 1 types the text page by page; any other phase goes to the menu.
    */
   public void updateEnding() {
      switch(phase) {
      case 0:
         if(level > 30) {
            dialogString = this.getText(172);
            typeTimer = 0;
            drawnChars = 0;
            visibleChars = 0;
            // The level map is disposed and the message art loaded in its place, with levelActive
            // and loadProgress reset.
            this.map.dispose();
            this.map = null;
            this.messageSprites = this.loadSpriteSet(13313);
            levelActive = false;
            loadProgress = 0;
            dialogText = this.getText(32) + this.getText(41);
            this.setAnimation(149, 13312, 0);
            this.setAnimation(156, 7172, 26);
            phase = 1;
            break;
         }

         phase = -1;
         screenState = 2;
         break;
      case 1:
         this.updateAnimation(156, this.frameDelta);
         this.updateAnimation(149, this.frameDelta);
         typeTimer += this.frameDelta;

         // One character per full 10 ms: from typeTimer 0, a 40 ms frame releases three characters
         // and carries 10 ms over, since the loop needs more than 10.
         while(typeTimer > 10) {
            typeTimer -= 10;
            ++visibleChars;
         }

         // Code 1 with pages still left skips the whole text by emptying both strings and acting
         // as code 3.
         if(actionInput == 1 && !wrappedRemainder.equals("")) {
            visibleChars = 1;
            dialogString = "";
            wrappedRemainder = "";
            actionInput = 3;
         }

         // Continues on code 3, on 8 while more pages remain, on 2 on the last page, or on 1 with
         // pages left (already turned into 3 above); otherwise typing just goes on.
         if(actionInput != 3 && (actionInput != 8 || wrappedRemainder.equals("")) && (actionInput != 2 || !wrappedRemainder.equals(""))
               && (actionInput != 1 || wrappedRemainder.equals(""))) {
            break;
         }

         // The first accepted key reveals the rest of the page, whose length is dialogString's
         // length minus the remainder.
         if(visibleChars < dialogString.length() - wrappedRemainder.length()) {
            visibleChars = dialogString.length() - wrappedRemainder.length();
            break;
         }

         // After the last page the menu opens at cursor 64 and phase becomes -1.
         if(wrappedRemainder.equals("")) {
            screenState = 2;
            introStep = 6;
            this.messageSprites = null;
            hud.loadScript(7174);
            MenuScreen.cursor = 64;
            hud.inDialog = false;
            phase = -1;
            screenState = 1;
            break;
         }

         // Otherwise the remainder becomes the next page and typing restarts.
         dialogString = wrappedRemainder;
         typeTimer = 0;
         drawnChars = 0;
         visibleChars = 0;
         break;
      default:
         screenState = 1;
         break;
      }

   }

   public void resetTyping() {
      typeTimer = 0;
      drawnChars = 0;
      visibleChars = 0;
   }

   /**
    * Runs screen 3: types dialogString at one character per 10 ms, pages through wrappedRemainder,
    * and when done moves on to the next screen.
    */
   public void updateDialog() {
      this.updateAnimation(156, this.frameDelta);
      typeTimer += this.frameDelta;

      while(typeTimer > 10) {
         typeTimer -= 10;
         ++visibleChars;
      }

      // Code 2 on an empty dialog turns into code 1 on a one-space text, which the check below
      // treats as finished.
      if(dialogString.length() <= 1 && actionInput == 2) {
         typeTimer = 0;
         drawnChars = 1;
         visibleChars = 1;
         dialogString = " ";
         wrappedRemainder = "";
         actionInput = 1;
      }

      // Code 1 skips the whole dialog: the text shrinks to one space with the input still 1, so
      // the check below finishes it in the same tick.
      if(dialogString.length() > 1 && actionInput == 1) {
         typeTimer = 0;
         drawnChars = 1;
         visibleChars = 1;
         dialogString = " ";
         wrappedRemainder = "";
      }

      // Code 3, code 1 on a one-character text, or code 8 while pages remain, first reveals the
      // page, then shows the next page, then leaves the dialog.
      if(dialogString.length() == 1 && actionInput == 1 || actionInput == 3 || actionInput == 8 && !wrappedRemainder.equals("")) {
         if(visibleChars < dialogString.length() - wrappedRemainder.length()) {
            visibleChars = dialogString.length() - wrappedRemainder.length();
         } else if(!wrappedRemainder.equals("") && !wrappedRemainder.equals(" ")) {
            dialogString = wrappedRemainder;
            typeTimer = 0;
            drawnChars = 0;
            visibleChars = 0;
         } else {
            // After completeLevel, level names the next level, so level % 5 == 1 means a group of
            // five was just finished (level is now 6, for example); the level list advances and,
            // below level 30, the menu opens at cursor 64.
            if(!levelActive && level % 5 == 1) {
               screenState = 6;
               phase = 0;
               MenuScreen.selectedLevel = 0;
               ++MenuScreen.selectedGroup;
               hud.loadScript(7174);
               if(level < 30) {
                  MenuScreen.cursor = 64;
                  hud.inDialog = false;
                  screenState = 1;
                  this.resetInput();
               }
            } else if(!levelActive) {
               screenState = 2;
            } else {
               screenState = 4;
               introStep = 6;
               this.setAnimation(157, 7172, 23);
            }

            int index = level - 2;
            // Same best-time rule as completeLevel, for the level just finished.
            if(!levelActive && index >= 0 && game.elapsedMs > 1000 && game.elapsedMs / 1000 < game.bestTimes[index]) {
               game.bestTimes[index] = (short)(game.elapsedMs / 1000);
               game.saveProgressRecord();
            }

            showResults = false;
         }
      }

   }

   /**
    * introStep is a small state machine. 0 slides the panel in, 1 waits out a fade and opens
    * the dialog, 6 fades, and 7 slides out and starts play.
    */
   public void updateIntro() {
      // dialogBounds is refreshed each tick for the panel's current frame.
      this.getSlotBounds(this.uiSheet, 157, 0, 0, 0, this.dialogBounds);
      switch(introStep) {
      case 0:
         if(actionInput == 3 || actionInput == 8 || actionInput == 2) {
            fadeProgress = 256;
         }

         if(!this.updateAnimation(157, this.frameDelta)) {
            this.setAnimation(157, 7172, 23);
            introStep = 1;
            fadeProgress = 0;
         }
         break;
      case 1:
         // fadeProgress gains frameDelta * 10 / 32 per tick, twice that with fastForward: a 40 ms
         // frame adds 12, so a full fade takes 22 ticks.
         if(!fastForward) {
            fadeProgress += this.frameDelta * 10 >> 5;
         } else {
            fadeProgress += 2 * (this.frameDelta * 10 >> 5);
         }

         // Waits for a key (3, 8 or 2) or a completed fade, then opens the dialog screen with
         // typing reset.
         if(actionInput != 3 && actionInput != 8 && actionInput != 2 && fadeProgress < 256 && this.doorSprites != null) {
            break;
         }

         fadeProgress = 0;
         typeTimer = 0;
         drawnChars = 0;
         visibleChars = 0;
         this.setAnimation(156, 7172, 26);
         screenState = 3;
         break;
      case 2:
      case 3:
      case 4:
      case 5:
         break;
      case 6:
         // A key ends the fade at once; the code below still runs and starts the slide-out.
         if(actionInput == 3 || actionInput == 8 || actionInput == 2) {
            fadeProgress = 256;
            introStep = 7;
         }

         if(!fastForward) {
            fadeProgress += this.frameDelta * 10 >> 5;
         } else {
            fadeProgress += 2 * (this.frameDelta * 10 >> 5);
         }

         if(fadeProgress < 256 && this.doorSprites != null) {
            break;
         }

         this.setAnimation(157, 7172, 24);
         introStep = 7;
         fadeProgress = 0;
         break;
      case 7:
         // Play starts when the slide-out animation ends or fadeProgress has reached 256.
         if(this.updateAnimation(157, this.frameDelta) && fadeProgress < 256) {
            break;
         }

         screenState = 2;
         introStep = 1;
         fadeProgress = 0;
         break;
      default:
         // Other steps fade and then open the dialog like step 1, without waiting for a key.
         if(!fastForward) {
            fadeProgress += this.frameDelta * 10 >> 5;
         } else {
            fadeProgress += 2 * (this.frameDelta * 10 >> 5);
         }

         if(fadeProgress >= 256) {
            fadeProgress = 0;
            typeTimer = 0;
            drawnChars = 0;
            visibleChars = 0;
            this.setAnimation(156, 7172, 26);
            screenState = 3;
         }
         break;
      }

   }

   /**
    * Reads saved progress, then loads the text table for the saved language, or table 8192 when
    * none is set; hasInit stops repeats from loadStep 1 and screen 8.
    */
   public void initBackground() {
      this.loadProgressRecord();
      if(MenuScreen.languageIndex == -1) {
         this.loadTexts(8192);
      } else {
         this.loadTexts(MenuScreen.languageTexts[MenuScreen.languageIndex]);
      }

      this.hasInit = true;
   }

   /**
    * Advances startup one stage per tick so the loading screen can redraw between heavy loads.
    * Steps 1 and 15 show the splash and logo for over 3 s each, 2 loads fonts, 3-13 load resources
    * while loadPercent grows to 88, 14 plays the closing animation, 16 hands over to the menu, and
    * 17 runs the menu inside this screen.
    */
   public void updateLoading(int delta) {
      // An exit key held during the splash steps jumps to the exit screen.
      if(fireHeld && (loadStep == 15 || loadStep == 1 || loadStep == 19)) {
         screenState = 9;
         return;
      }

      switch(loadStep) {
      case 0:
         this.splashImage = this.loadImage(5120);
         this.logoSprites = this.loadSpriteSet(2052);
         this.splashDirty = true;
         this.loadingBarSprites = this.loadSpriteSet(2049);
         this.loadAnimationSet(7169);
         this.setResourceResident(7169, true);
         this.setAnimation(165, 7169, 3);
         this.loadProgressRecord();
         loadStep = 1;
         break;
      case 1:
         if(!this.hasInit) {
            this.initBackground();
         }

         if(this.splashTimer > 3000) {
            loadStep = 15;
            this.splashTimer = 0;
            this.loadAnimationSet(7173);
            this.setAnimation(100, 7173, 0);
            break;
         }

         this.splashTimer += delta;
         break;
      case 2:
         if(this.logoDone) {
            loadStep = 3;
            this.logoShown = false;
            this.firstLoadFrame = true;
            this.splashImage = null;
            this.logoSprites = null;
            this.textFont = this.loadSpriteSet(4096);
            this.hudFont = this.loadSpriteSet(4097);
            this.setFont(this.textFont);
            // Line height is measured with the text font; the HUD font stays selected afterwards.
            this.lineHeight = this.getLineHeight();
            this.setFont(this.hudFont);
            this.setAnimation(100, 7169, 1);
         }

         // logoDone is read before this update, so step 3 begins one tick after the logo animation
         // ends.
         this.logoDone = !this.updateAnimation(100, delta);
         break;
      case 3:
         this.uiSheet = this.loadSpriteSet(2051);
         this.buttonSprites = this.loadSpriteSet(2050);
         this.hudFont = this.loadSpriteSet(4097);
         this.loadPercent += 8;
         loadStep = 4;
         break;
      case 4:
         moreGamesUrl = midlet.getAppProperty("GET_MORE_GAMES_ADDRESS");
         this.random = new Random();
         loadStep = 5;
         break;
      case 5:
         hud = new MenuScreen(this);
         this.loadPercent += 8;
         loadStep = 6;
         break;
      case 6:
         this.loadPercent += 40;
         loadStep = 7;
         break;
      case 7:
         this.loadPercent += 10;
         loadStep = 8;
         break;
      case 8:
         this.loadSprites();
         this.loadPercent += 2;
         loadStep = 9;
         break;
      case 9:
         this.loadCoreSprites();
         loadStep = 10;
         break;
      case 10:
         this.loadAnimationSets();
         this.loadPercent += 5;
         loadStep = 11;
         break;
      case 11:
         this.loadEffects();
         this.loadPercent += 5;
         loadStep = 12;
         break;
      case 12:
         this.loadExtra();
         hud.loadScript(7174);
         this.tileTypes = null;
         this.saveFailed = !this.saveProgressRecord();
         this.loadPercent += 10;
         loadStep = 13;
         break;
      case 13:
         this.readLevel(null);
         loadStep = 14;
         this.setAnimation(100, 7169, 2);
         break;
      case 14:
         // The first tick of step 14 calls getFrameDelta to drop the time spent loading and
         // advances by 0, so the animation starts from its first frame.
         if(this.firstLoadFrame) {
            this.firstLoadFrame = false;
            this.getFrameDelta();
            delta = 0;
         }

         if(!this.updateAnimation(100, delta)) {
            loadStep = 17;
            // A failed save shows menu cursor 83. Without a chosen language, the menu's own
            // navigation is skipped, and both cases stay on step 17, driven by the menu.
            if(this.saveFailed) {
               MenuScreen.cursor = 83;
               loadStep = 17;
               break;
            }

            if(MenuScreen.languageIndex == -1) {
               MenuScreen.gotoLanguageList();
               break;
            }

            loadStep = 16;
         }
         break;
      case 15:
         if(!this.updateAnimation(100, delta)) {
            if(this.splashTimer > 3000) {
               loadStep = 2;
               this.setAnimation(100, 7169, 0);
               break;
            }

            this.splashTimer += delta;
            break;
         }

         this.splashTimer += delta;
         break;
      case 16:
         this.splashImage = null;
         this.logoSprites = null;
         // A value no case handles, leaving updateLoading idle from here on.
         loadStep = -559038801;
         screenState = 1;
         MenuScreen.moveToFirst();
         break;
      case 17:
         hud.update(delta);
         break;
      case 19:
         // Waits for an action key, then goes back to the splash step.
         if(actionInput != 3 && moveInput != 3) {
            break;
         }

         loadStep = 1;
         break;
      case 20:
         // restartPending is set by renderLoading once its message has been drawn, and restarts
         // loading from step 0.
         if(restartPending) {
            loadStep = 0;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Snaps the camera to the player with a look-ahead: one cell further right when facing right,
    * two cells less when facing left, one cell up when facing up. With cellWidth 16, viewWidth
    * 240, playerX 30 and facing right, x is 240 - 112 + 16 = 144.
    */
   public void centerCamera() {
      boolean facingRight = facingDir == 2;
      boolean facingLeft = facingDir == 3;
      boolean facingUp = facingDir == 0;
      int baseX = playerX * (cellWidth >> 1);
      int baseY = playerY * (cellHeight >> 1);
      int targetX = baseX - (viewWidth - cellWidth >> 1) + (facingRight?cellWidth:0) - (facingLeft?cellWidth << 1:0);
      int targetY = baseY - (viewHeight - cellHeight >> 1) + (facingUp?-cellHeight:0);
      this.cameraX = targetX;
      this.cameraY = targetY;
      // The map-size clamp comes first, so a map narrower than the view ends at 0.
      if(this.cameraX > cellWidth * mapCols - viewWidth) {
         this.cameraX = cellWidth * mapCols - viewWidth;
      }

      if(this.cameraY > cellHeight * mapRows - viewHeight) {
         this.cameraY = cellHeight * mapRows - viewHeight;
      }

      if(this.cameraY < 0) {
         this.cameraY = 0;
      }

      if(this.cameraX < 0) {
         this.cameraX = 0;
      }

      // Keeps 8.8 fixed-point copies so followCamera can move by fractions of a pixel.
      this.cameraFixedX = this.cameraX << 8;
      this.cameraFixedY = this.cameraY << 8;
      this.requestRepaint();
      this.map.scrollTo(this.cameraX, this.cameraY);
   }

   /**
    * Eases the camera toward the same target centerCamera uses: each tick moves gap * frameDelta /
    * 256 pixels, so a 100-pixel gap and a 40 ms frame move about 15.6 pixels, kept exactly in the
    * fixed-point copy.
    */
   public void followCamera() {
      boolean facingRight = facingDir == 2;
      boolean facingLeft = facingDir == 3;
      boolean facingUp = facingDir == 0;
      int baseX = playerX * (cellWidth >> 1);
      int baseY = playerY * (cellHeight >> 1);
      int targetX = baseX - (viewWidth - cellWidth >> 1) + (facingRight?cellWidth:0) - (facingLeft?cellWidth << 1:0);
      int targetY = baseY - (viewHeight - cellHeight >> 1) + (facingUp?-cellHeight:0);
      int clampedX = targetX;
      int clampedY = targetY;
      int stepX = (targetX - this.cameraX) * this.frameDelta;
      int stepY = (targetY - this.cameraY) * this.frameDelta;
      this.cameraFixedX += stepX;
      this.cameraFixedY += stepY;
      this.cameraX = this.cameraFixedX >> 8;
      this.cameraY = this.cameraFixedY >> 8;
      if(this.cameraX < 0) {
         this.cameraFixedX = 0;
         this.cameraX = 0;
         clampedX = this.cameraX;
      } else if(this.cameraX > cellWidth * mapCols - viewWidth) {
         this.cameraX = cellWidth * mapCols - viewWidth;
         this.cameraFixedX = this.cameraX << 8;
         clampedX = this.cameraX;
      }

      if(this.cameraY < 0) {
         this.cameraFixedY = 0;
         this.cameraY = 0;
         clampedY = this.cameraY;
      } else if(this.cameraY > cellHeight * mapRows - viewHeight) {
         this.cameraY = cellHeight * mapRows - viewHeight;
         this.cameraFixedY = this.cameraY << 8;
         clampedY = this.cameraY;
      }

      // clampedX and clampedY differ from the camera only while it is still gliding unclamped;
      // those ticks repaint the canvas, and cameraDirty clears once the camera rests.
      if(this.cameraDirty && clampedX == this.cameraX && clampedY == this.cameraY) {
         this.cameraDirty = false;
      }

      if(clampedX != this.cameraX || clampedY != this.cameraY) {
         this.requestRepaint();
      }

      if(this.cameraX < 0) {
         this.cameraX = 0;
      }

      if(this.cameraY < 0) {
         this.cameraY = 0;
      }

      this.map.scrollTo(this.cameraX, this.cameraY);
   }

   public void render(Graphics g) {
      this.renderState(g);
   }

   /**
    * Draws the screen for screenState; on screen 1 the board is drawn under the menu when a level
    * or dialog is behind it.
    */
   public void renderState(Graphics g) {
      switch(screenState) {
      case 0:
         this.renderLoading(g);
         break;
      case 1:
         if(this.needsRepaint()) {
            hud.needsClear = true;
            hud.needsRedraw = true;
         }

         // When a screen is saved behind the menu, screenState is set to it just for this draw so
         // renderGame behaves as for that screen, then put back to 1.
         if(savedScreen != -1) {
            screenState = savedScreen;
            if(savedScreen == 2 || hud.inDialog) {
               if(hud.needsClear) {
                  this.renderGame(g);
               }

               footerDirty = true;
            }

            screenState = 1;
         } else if(hud.inDialog) {
            if(hud.needsClear || this.needsRepaint()) {
               this.requestRepaint();
               this.renderGame(g);
            }

            footerDirty = true;
         }

         hud.paint(g);
         break;
      case 2:
         this.renderGame(g);
         footerDirty = true;
         // The footer is skipped when nothing needs repainting and the level is either inactive or
         // saved behind a suspend, and while the loading message covers the board.
         if(!this.needsRepaint() && (!levelActive || savedScreen != -1) || this.showingLoadingText) {
            break;
         }

         this.drawFooter(g, -1, -1);
         break;
      case 3:
         if(this.needsRepaint() || resultsDirty) {
            // Results clear the screen to black; otherwise the board and footer sit behind the
            // dialog.
            if(showResults) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
            } else {
               this.renderGame(g);
               this.drawFooter(g, -1, -1);
            }

            resultsDirty = false;
         }

         this.renderDialogText(g);
         break;
      case 4:
         footerDirty = true;
         if(this.needsRepaint() || resultsDirty) {
            resultsDirty = false;
         }

         this.renderDialog(g);
         break;
      case 6:
         this.renderText(g);
         break;
      case 7:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         break;
      case 8:
         if(!this.hasInit) {
            this.initBackground();
         }

         this.drawMessage(g, this.getText(179));
         break;
      case 9:
         if(this.hasInit) {
            this.drawMessage(g, this.getText(182));
         } else {
            this.drawMessage(g, "Exiting...");
         }

         // The exit itself happens in tick once this message has been drawn.
         exitRequested = true;
         break;
      default:
         break;
      }
   }

   /**
    * Draws the intro panel while it slides in (step 0) or out (step 7): the board and footer are
    * redrawn under a clip, then panel slot 157 and its gradient box in the 62-pixel strip from y
    * 258, shifted by MenuScreen.scrollX.
    */
   public void renderDialog(Graphics g) {
      short[] frame = new short[5];
      int x = 0;
      int y = 320;
      int width = 240;
      int height = 62;
      switch(introStep) {
      case 0:
         this.saveClip(g);
         g.setClip(x, y, width, height);
         this.renderGame(g);
         footerDirty = true;
         this.drawFooter(g, -1, -1);
         g.setClip(x + MenuScreen.scrollX, 258, 240, 62);
         if(dialogString.length() > 1) {
            this.drawSlot(g, this.uiSheet, 157, x + MenuScreen.scrollX, 320, 0);
            this.getFrameRect(frame, 157, 0);
            this.drawCachedRect(g, frame[0] + x + MenuScreen.scrollX, frame[1] + y, frame[2], frame[3], 7721, 14154);
         }

         this.restoreClip(g);
         break;
      case 7: {
         this.saveClip(g);
         this.getFrameRect(frame, 157, 0);
         this.getFrameRect(dialogFrame, 157, 0);
         int[] previous = new int[4];
         previous[0] = dialogFrameBounds[0];
         previous[1] = dialogFrameBounds[1];
         previous[2] = dialogFrameBounds[2];
         previous[3] = dialogFrameBounds[3];
         this.getSlotBounds(this.uiSheet, 157, 0, 0, 0, dialogFrameBounds);
         // When the panel shrank since the last frame, the area it uncovered is painted black
         // before the board is redrawn.
         if(previous[3] > dialogFrameBounds[3]) {
            g.setColor(0);
            g.fillRect(0, 320 + previous[1], 240, previous[3]);
         } else if(previous[2] > dialogFrameBounds[2]) {
            g.setColor(0);
            g.fillRect(0, 320 + previous[1], 240, dialogFrameBounds[3]);
         }

         g.setClip(x + MenuScreen.scrollX, y, width, height);
         this.requestRepaint();
         this.renderGame(g);
         footerDirty = true;
         this.drawFooter(g, -1, -1);
         g.setClip(x + MenuScreen.scrollX, 258, 240, 62);
         this.drawSlot(g, this.uiSheet, 157, x + MenuScreen.scrollX, 320, 0);
         this.drawCachedRect(g, frame[0] + x + MenuScreen.scrollX, frame[1] + y, frame[2], frame[3], 7721, 14154);
         this.restoreClip(g);
         break;
      }
      default:
         break;
      }
   }

   /**
    * In the typing screens (3 and 6) each wrapped line is drawn whole once visibleChars passes the
    * characters already drawn. With visibleChars 30 and lines of 20 characters, the first two
    * lines show and the third waits.
    */
   private void drawTypedText(Graphics g, String text, int start, int length, int x, int y, int anchor) {
      if(screenState != 6 && screenState != 3) {
         this.drawTextRange(g, text, start, length, x, y, anchor);
         this.drawTextRange(g, text, start, length, x, y, anchor);
      } else {
         if(visibleChars <= drawnChars) {
            return;
         }

         if(visibleChars > drawnChars + length) {
            drawnChars += length;
            this.drawTextRange(g, text, start, length, x, y, anchor);
         } else {
            this.drawTextRange(g, text, start, length, x, y, anchor);
            drawnChars = visibleChars;
         }
      }

   }

   /**
    * Draws as much of text as fits from y down to maxY and returns what is left. Each call
    * measures one line, skipping leading spaces and newlines and breaking at the last space or
    * hyphen (the hyphen stays on the line) or at a newline, then recurses on the rest one line
    * lower.
    */
   private String wrapText(String text, Graphics g, int x, int y, int maxWidth, int maxY, int anchor) {
      int keepHyphen = 0;
      int limit = maxWidth;
      int lineWidth = 0;
      int breakIndex = 0;
      int index = 0;
      int skipped = 0;
      int length = text.length();

      // Measuring stops once the width reaches the limit or the text ends.
      for(; lineWidth < limit && index < length; index++) {
         if(lineWidth <= 0 && (text.charAt(index) == '\n' || text.charAt(index) == ' ')) {
            ++skipped;
         } else {
            char ch = text.charAt(index);
            lineWidth += this.charWidth(ch);
            // keep trailing punctuation on the same line
            if((lineWidth >= limit || ch == ' ') && index + 1 < length && (text.charAt(index + 1) == '!'
                  || text.charAt(index + 1) == ':' || text.charAt(index + 1) == ';' || text.charAt(index + 1) == '?')) {
               ++index;
            }

            if(text.charAt(index) == '\n') {
               breakIndex = index;
               keepHyphen = 0;
               break;
            }

            if(text.charAt(index) == ' ') {
               breakIndex = index;
               keepHyphen = 0;
            } else if(text.charAt(index) == '-') {
               breakIndex = index;
               keepHyphen = 1;
            }
         }
      }

      // The page is full: everything from here is returned as the remainder.
      if(y >= maxY) {
         return text;
      }

      // The whole rest fits: it is drawn and nothing is left.
      if(index >= length) {
         this.drawTypedText(g, text, skipped, index - skipped, x, y, anchor);
         return "";
      }

      if(keepHyphen != 0) {
         this.drawTypedText(g, text, skipped, breakIndex - skipped + 1, x, y, anchor);
      } else {
         this.drawTypedText(g, text, skipped, breakIndex - skipped, x, y, anchor);
      }

      // Continues after the break character, one line lower.
      return this.wrapText(text.substring(breakIndex + 1, text.length()), g, x, y + this.getLineHeight(), maxWidth, maxY, anchor);
   }

   /**
    * Paints the ending screen: black background, the ending art in slot 149 centred when narrower
    * than 240, and the current page of dialogString wrapped inside the art's frame.
    */
   public void renderText(Graphics g) {
      short[] frame = new short[5];
      int[] bounds = new int[5];
      drawnChars = 0;
      this.setFont(this.textFont);
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      if(phase != 0 && phase != -1) {
         if(phase == 1) {
            this.getFrameRect(frame, 149, 0);
            if(this.textBounds == null) {
               this.textBounds = new int[4];
               this.getSlotBounds(this.messageSprites, 149, 0, 0, 0, this.textBounds);
            }

            int offset = 0;
            // Art narrower than the screen is centred: 200 pixels wide gives an offset of 20.
            if(this.textBounds[2] < 240 && this.textBounds[2] > 0) {
               offset = 240 - this.textBounds[2] >> 1;
            }

            // Text geometry is only updated while the art's frame is non-empty; otherwise the
            // previous values stay.
            if(frame[2] != 0) {
               this.textX = frame[0];
               this.textOffset = 0;
               this.textX += this.textOffset + offset;
               this.textY = frame[1];
               this.getFrameBounds(this.uiSheet, 7172, 141, 0, bounds);
               this.textWidth = 240 - bounds[2];
               this.textHeight = Math.min(320 - (2 + this.getLineHeight()), frame[1] + frame[3]);
            }

            this.setFont(this.textFont);
            this.drawSlot(g, this.messageSprites, 149, this.textOffset + offset, 0, 0);
            wrappedRemainder = this.wrapText(dialogString, g, this.textX, this.textY, this.textWidth - this.textX + this.textOffset, this.textHeight, 20);
            // The more-pages marker (slot 156) appears only once the whole page has been typed and
            // text remains.
            if(!wrappedRemainder.equals("") && dialogString.length() - wrappedRemainder.length() < visibleChars) {
               this.drawSlot(g, this.uiSheet, 156, this.textWidth + this.textX >> 1, Math.min(317, this.textHeight + this.getLineHeight() - 3), 0);
            }

            // The right softkey shows frame 142 while pages remain, otherwise button frame 4.
            if(!wrappedRemainder.equals("")) {
               this.drawFrame(g, this.uiSheet, 7172, 142, 240, 320, 0);
            } else {
               this.drawFrame(g, this.buttonSprites, 7170, 4, 0, 320, 0);
            }
         }
      }
   }

   /**
    * Paints screen 3: the panel from slot 157 with its title, the typed page, the more-pages
    * marker and softkey, and on top the results panel after a level ends.
    */
   public void renderDialogText(Graphics g) {
      short[] frame = new short[15];
      int x = 0;
      int y = 320;
      drawnChars = 0;
      if(dialogString.length() > 1) {
         this.getSlotBounds(this.uiSheet, 157, 0, 0, 0, this.dialogBounds);
         // Slot 157's frame holds three rectangles: indexes 0-3 the gradient box, 5-8 the text
         // area and 10-13 the title, which is centred on its rectangle's bottom edge.
         this.getFrameRect(frame, 157, 0);
         this.setFont(this.hudFont);
         this.drawSlot(g, this.uiSheet, 157, x + MenuScreen.scrollX, 320, 0);
         this.drawText(g, titleString, frame[10] + (frame[12] >> 1) + x + MenuScreen.scrollX, frame[11] + frame[13] + y, 33);
         this.setFont(this.textFont);
         this.drawCachedRect(g, frame[0] + x + MenuScreen.scrollX, frame[1] + y, frame[2], frame[3], 7721, 14154);
      }

      int[] bounds = new int[4];
      int textLeft = frame[5] + x + MenuScreen.scrollX;
      int textTop = y - frame[8] - this.getLineHeight();
      short areaWidth = frame[7];
      int bottom = y - this.getLineHeight();
      int lineWidth;
      if(dialogString.length() > 1) {
         this.getFrameBounds(this.uiSheet, 7172, 142, 0, bounds);
         lineWidth = areaWidth - bounds[2];
      } else {
         this.getFrameBounds(this.buttonSprites, 7170, 4, 0, bounds);
         lineWidth = areaWidth - bounds[2];
      }

      this.getFrameBounds(this.uiSheet, 7172, 92, 0, bounds);
      // maxY leaves room for two heights of frame 92 above the bottom line.
      int maxY = bottom - 2 * bounds[3];
      wrappedRemainder = this.wrapText(dialogString, g, textLeft, textTop, lineWidth, maxY, 20);
      if(!wrappedRemainder.equals("") && dialogString.length() - wrappedRemainder.length() < visibleChars) {
         this.drawSlot(g, this.uiSheet, 156, 120, 313, 0);
      }

      if(dialogString.length() > 1) {
         this.drawFrame(g, this.uiSheet, 7172, 142, 240 - MenuScreen.scrollX, 320, 0);
      } else {
         this.drawFrame(g, this.buttonSprites, 7170, 4, 0, 320, 0);
      }

      g.setClip(0, 0, 240, 320);
      // Results are centred in the space above the panel, or the whole screen when the dialog is
      // empty. The best line shows the stored time when this run was slower and not a first
      // finish, else text 174; bestTimes[level - 2] is the level just finished.
      if(showResults) {
         int[] panelBounds = new int[4];
         int[] dialogPanel = new int[4];
         this.getFrameBounds(this.uiSheet, 7172, 133, 0, panelBounds);
         this.getSlotBounds(this.uiSheet, 157, 0, 0, 0, dialogPanel);
         int areaHeight = dialogString.length() > 1?320 - dialogPanel[3]:320;
         int panelX = 120 - (panelBounds[2] >> 1);
         int panelY = (areaHeight >> 1) - (panelBounds[3] >> 1);
         this.drawFrame(g, this.uiSheet, 7172, 133, panelX, panelY, 0);
         this.getFrameRect(frame, 150, 0);
         this.setFont(this.textFont);
         this.drawCachedRect(g, panelX + frame[0], frame[1] + panelY, frame[2], frame[3], 7721, 14154);
         this.setFont(this.hudFont);
         String bestLine;
         if(this.elapsedSeconds > this.bestTimes[level - 2] && !newBestTime) {
            bestLine = this.getText(173) + "    " + formatTime(this.bestTimes[level - 2]);
         } else {
            bestLine = this.getText(174);
         }

         String timeLine = this.getText(175) + "    " + formatTime(this.elapsedSeconds);
         // A time line too wide for the panel is split into label and time on two lines around the
         // same centre.
         if(this.stringWidth(timeLine) > frame[5]) {
            this.drawText(g, this.getText(175), 120, frame[6] + panelY - (this.getLineHeight() >> 1), 17);
            this.drawText(g, formatTime(this.elapsedSeconds), 120, frame[6] + panelY + (this.getLineHeight() >> 1), 17);
         } else {
            this.drawText(g, timeLine, 120, frame[6] + panelY, 17);
         }

         this.drawText(g, bestLine, 120, frame[6] + frame[8] + panelY, 33);
      }

   }

   /**
    * Draws the loading screen for the current loadStep.
    */
   public void renderLoading(Graphics g) {
      if(this.needsRepaint()) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      }

      switch(loadStep) {
      case 1:
         if(!this.splashDirty && !this.needsRepaint()) {
            break;
         }

         this.splashWidth = this.splashImage.getWidth();
         this.splashHeight = this.splashImage.getHeight();
         this.splashX = 120 - (this.splashWidth >> 1);
         this.splashY = 160 - (this.splashHeight >> 1);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         this.drawImageRegion(this.splashImage, 0, 0, this.splashWidth, this.splashHeight, g, this.splashX, this.splashY);
         this.splashDirty = false;
         break;
      case 2:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         this.getSlotBounds(this.loadingBarSprites, 100, 0, 0, 0, this.loadingBounds);
         this.getFrameRect(this.loadingFrame, 100, 0);
         this.drawCachedRect(g, this.loadingFrame[0] + 120, this.loadingFrame[1] + 320, this.loadingFrame[2], this.loadingFrame[3], 9007, 15698);
         this.drawSlot(g, this.loadingBarSprites, 100, 120, 320, 0);
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13: {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         this.drawCachedRect(g, this.loadingFrame[0] + 120, this.loadingFrame[1] + 320, this.loadingFrame[2], this.loadingFrame[3], 9007, 15698);
         this.drawSlot(g, this.loadingBarSprites, 100, 120, 320, 0);
         int labelX = 120;
         int labelY = this.loadingFrame[6] + 320;
         this.drawText(g, this.getText(95), labelX, labelY, 17);
         int barX = 120;
         int barY = 320;
         short[] barFrame = new short[5];
         this.getFrameRect(barFrame, 165, 0);
         this.drawFrame(g, this.loadingBarSprites, 7169, 0, barX, barY, 0);
         // Progress in 8.8 fixed point: loadPercent 56 gives (56 << 16) / 25600 = 143, about 0.56,
         // and a 102-pixel bar fills (100 * 143) >> 8 = 55 pixels through the clip.
         int progress = this.loadPercent << fixedShift;
         if(progress != 0) {
            progress = (progress << fixedShift) / LOAD_TOTAL;
         }

         int barWidth = (barFrame[2] - 2) * progress >> fixedShift;
         this.saveClip(g);
         g.setClip(barX + barFrame[0], barY + barFrame[1], barWidth, barFrame[3]);
         int step = this.loadingBarSprites[1].getFrameWidth(0);

         // Segments are tiled across the whole bar; the clip shows only the filled part.
         for(int i = 0; i < barFrame[2]; i += step) {
            int segmentX = 1 + i + 120 - (barFrame[2] >> 1);
            this.loadingBarSprites[1].draw(g, segmentX, barFrame[1] + 320 + 1, 0);
         }

         this.restoreClip(g);
         break;
      }
      case 14:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         this.getSlotBounds(this.loadingBarSprites, 100, 0, 0, 0, this.loadingBounds);
         if(this.getFrameRect(this.loadingFrame, 100, 0) > 0) {
            this.drawCachedRect(g, 120 + this.loadingFrame[0], this.loadingFrame[1] + 320, this.loadingFrame[2], this.loadingFrame[3], 9007, 15698);
         }

         this.drawSlot(g, this.loadingBarSprites, 100, 120, 320, 0);
         break;
      case 15:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         this.drawSlot(g, this.logoSprites, 100, 120, 160, 0);
         break;
      case 17:
         if(this.needsRepaint()) {
            hud.needsClear = true;
            hud.needsRedraw = true;
         }

         hud.paint(g);
         break;
      case 20:
         this.drawMessage(g, "");
         // Tells updateLoading to restart from step 0 once this blank message is on screen.
         restartPending = true;
         break;
      default:
         break;
      }
   }

   public static void refreshCanvas() {
      game.requestRepaint();
   }

   /**
    * Draws the board centred in the area between the HUD and the footer, then the HUD. Before the
    * level is active, and not behind a resumed dialog, it shows the loading text instead, or black
    * on the intro screen.
    */
   public void renderGame(Graphics g) {
      if(!levelActive && !resumedFromDialog) {
         if(screenState != 3) {
            if(screenState == 4) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
            } else {
               this.drawMessage(g, this.getText(95));
               this.showingLoadingText = true;
            }
         }

         return;
      }

      this.showingLoadingText = false;
      int originX;
      if(240 > viewWidth) {
         originX = 240 - viewWidth >> 1;
      } else {
         originX = 0;
      }

      int originY;
      // The board area is 320 - (hudHeight + 14) high and a shorter view is centred in it: with
      // hudHeight 30 and viewHeight 200 the area is 276, so originY is 30 + 38 = 68.
      if(320 - (this.hudHeight + 17 - 3) > viewHeight) {
         originY = this.hudHeight + (320 - (this.hudHeight + 17 - 3 + viewHeight) >> 1);
      } else {
         originY = this.hudHeight;
      }

      g.translate(originX, originY);
      if(cursorActive) {
         this.requestRepaint();
      }

      // Black bands above and below a centred view are repainted on full repaints, and every frame
      // while a special piece is in the level.
      if((this.needsRepaint() || hasSpecialPiece) && 320 - (this.hudHeight + 17 - 3) > viewHeight) {
         g.setColor(0);
         g.fillRect(-(240 - viewWidth >> 1), viewHeight, 240, 320 - (this.hudHeight + 17 - 3 + viewHeight) >> 1);
         g.fillRect(-(240 - viewWidth >> 1), -(320 - (this.hudHeight + 17 - 3 + viewHeight) >> 1), 240, 320 - (this.hudHeight + 17 - 3 + viewHeight) >> 1);
      }

      // Side bands for a narrow view; the cursor is redrawn over the right band when its right
      // half passes the view's edge.
      if(this.needsRepaint() && 240 > viewWidth) {
         g.setColor(0);
         g.fillRect(-(240 - viewWidth >> 1), 0, 240 - viewWidth >> 1, 320 - (this.hudHeight + 17 - 3));
         g.fillRect(viewWidth, 0, 240 - viewWidth >> 1, 320 - (this.hudHeight + 17 - 3));
         if(cursorActive) {
            int cursorX = touchX - this.map.getScrollX();
            int cursorY = touchY - this.map.getScrollY();
            int[] bounds = new int[4];
            this.getSlotBounds(this.cursorSprites, 161, 0, 0, 0, bounds);
            if((bounds[2] >> 1) + cursorX > viewWidth) {
               this.drawSlot(g, this.cursorSprites, 161, cursorX, cursorY, 0);
            }
         }

         footerDirty = true;
      }

      // The clip covers the whole screen in translated coordinates; the map, then pieces, draw in
      // view space before the translation is undone for the HUD.
      g.setClip(-originX, -originY, 240, 320);
      this.map.paint(g);
      this.renderPieces(g);
      g.translate(-originX, -originY);
      g.setClip(0, 0, 240, 320);
      this.paintHud(g);
   }

   /**
    * Clears the screen and prints text centred with anchor 65 (Graphics HCENTER | BASELINE), using
    * the HUD font once loaded and selectFont(1) in white before that.
    */
   public void drawMessage(Graphics g, String text) {
      g.setColor(0);
      g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
      int centerX = this.getScreenWidth() >> 1;
      int centerY = this.getScreenHeight() >> 1;
      if(this.hudFont != null) {
         this.setFont(this.hudFont);
      } else {
         this.selectFont(1);
         g.setColor(16777215);
      }

      this.drawText(g, text, centerX, centerY, 65);
   }

   /**
    * Draws overlay pieces first and all others over them, skipping slot 0; the clip matches the
    * view size setupMap computes.
    */
   public void renderPieces(Graphics g) {
      this.saveClip(g);
      g.setClip(0, 0, Math.min(240, viewWidth), Math.min(viewHeight, 323 - (this.hudHeight + 17)));

      for(int i = 0; i < PieceManager.pieceCount; ++i) {
         if(this.isOverlay(PieceManager.pieces[i])) {
            this.drawPiece(g, PieceManager.pieces[i]);
         }
      }

      for(int i = 0; i < PieceManager.pieceCount; ++i) {
         int slot = pieces.getSlot(PieceManager.pieces[i]);
         if(!this.isOverlay(PieceManager.pieces[i]) && slot != 0) {
            this.drawPiece(g, PieceManager.pieces[i]);
         }
      }

      this.restoreClip(g);
   }

   /**
    * Sprite set by piece type; types with no entry, including 16, fall back to fallbackSprites.
    */
   public Sprite[] spritesFor(int type) {
      switch(type) {
      case 0:
         return this.blockSprites;
      case 1:
         return this.pushSprites;
      case 2:
         return this.idleSprites;
      case 3:
         return this.exitSprites;
      case 4:
         return this.holeSprites;
      case 5:
         return this.fallSprites;
      case 6:
         return this.moveSprites;
      case 8:
         return this.iceSprites;
      case 9:
         return this.keySprites;
      case 10:
         return this.gemSprites;
      case 17:
         return this.pitSprites;
      case 19:
      case 21:
         return this.playerSprites;
      case 20:
         return this.bombSprites;
      case 22:
         return this.spikeSprites;
      case 23:
         return this.slideSprites;
      case 24:
         return this.turnSprites;
      case 25:
         return this.switchSprites;
      case 26:
         return this.lockSprites;
      case 27:
      case 28:
         return this.portalSprites;
      default:
         return this.fallbackSprites;
      }
   }

   /**
    * A piece at cell x is drawn at (x + 1) * cellWidth / 2 plus its offset, minus the scroll: with
    * cellWidth 16, cell 4 gives 40, the middle of tile 2, and odd cells fall on tile edges.
    */
   public void drawPiece(Graphics g, int piece) {
      int type = pieces.typeOf(piece);
      int x = pieces.getOffsetX(piece) + (pieces.getX(piece) + 1) * (cellWidth >> 1) - this.map.getScrollX();
      int y = pieces.getOffsetY(piece) + (pieces.getY(piece) + 1) * (cellHeight >> 1) - this.map.getScrollY();
      int slot = pieces.getSlot(piece);
      Sprite[] sprites = this.spritesFor(type);
      // The player draws the spawn cursor under itself; when the cursor runs past the view's right
      // edge, the margin there is blacked out first.
      if(type == 16 && cursorActive) {
         int margin = 240 - viewWidth >> 1;
         int cursorX = touchX - this.map.getScrollX();
         int cursorY = touchY - this.map.getScrollY();
         int cursorRight = cursorX + (cursorBounds[2] >> 2) * 3;
         int viewRight = margin + viewWidth;
         this.cursorClipped = false;
         this.getSlotBounds(this.cursorSprites, 161, 0, 0, 0, cursorBounds);
         if(cursorRight > viewRight) {
            this.cursorClipped = true;
         }

         if(this.cursorClipped) {
            g.setClip(0, 0, 240, 320);
            g.translate(-16, 0);
            g.setColor(0);
            g.fillRect(margin + viewWidth, 0, margin, 320);
            g.translate(16, 0);
         }

         this.drawSlot(g, this.cursorSprites, 161, cursorX, cursorY, 0);
      }

      // These types in their pushable states (12-16) get the cursor slot drawn beneath the piece.
      if((type == 22 || type == 23 || type == 26 || type == 25) && pieces.getState(piece) >= 12 && pieces.getState(piece) <= 16) {
         this.drawSlot(g, this.cursorSprites, 161, x, y, 0);
      }

      // The armed hint marker (slot 164) goes under types 23 and 26 except in states 17 and 18.
      if((type == 23 || type == 26) && this.hintArmed && pieces.getState(piece) != 18 && pieces.getState(piece) != 17) {
         this.drawSlot(g, this.cursorSprites, 164, x, y, 0);
      }

      this.drawSlot(g, sprites, slot, x, y, 0);
   }

   /**
    * True for pieces drawn in the first, lower pass: types 0, 2 and 5; type 8 outside states 0 and
    * 4; type 1 in states 18 and 19; type 9 in state 0; type 10 outside states 12, 13, 18 and
    * 20-23; and any non-player piece in state 18.
    */
   public boolean isOverlay(int piece) {
      int type = pieces.typeOf(piece);
      int state = pieces.getState(piece);
      if(type != 0 && type != 2 && (type != 8 || state == 0 || state == 4) && type != 5 && (type != 1 || state != 18 && state != 19)
            && (state != 0 || type != 9)
            && (type != 10 || state == 12 || state == 13 || state == 18 || state == 20 || state == 21 || state == 22 || state == 23)
            && (type == 16 || state != 18)) {
         return false;
      }

      return true;
   }

   /**
    * Turns a cell and direction into a pixel point one cell over for spawnPiece's (2 * p - 3) /
    * size: dir 0 at cell 4,6 with cellHeight 16 gives y 48, which maps back to row 5. Other
    * directions pass the values through unchanged.
    */
   public static void spawnEffect(int dir, int cellX, int cellY) {
      switch(dir) {
      case 0:
         cellX = (cellX + 1) * cellWidth >> 1;
         cellY = cellY * cellHeight >> 1;
         break;
      case 1:
         cellX = (cellX + 1) * cellWidth >> 1;
         cellY = (cellY + 2) * cellHeight >> 1;
         break;
      case 2:
         cellX = (cellX + 2) * cellWidth >> 1;
         cellY = (cellY + 1) * cellHeight >> 1;
         break;
      case 3:
         cellX = cellX * cellWidth >> 1;
         cellY = (cellY + 1) * cellHeight >> 1;
         break;
      default:
         break;
      }

      game.queueEffect(cellX, cellY, dir);
   }

   /**
    * Holds at most eight; further effects in the same frame are dropped.
    */
   public void queueEffect(int x, int y, int dir) {
      if(this.effectCount < 8) {
         this.effectX[this.effectCount] = x;
         this.effectY[this.effectCount] = y;
         this.effectDir[this.effectCount] = dir;
         ++this.effectCount;
      }

   }

   /**
    * Spawns each queued effect as a type-20 piece with its direction as state, then empties the
    * queue.
    */
   public void flushEffects() {
      for(int i = 0; i < this.effectCount; ++i) {
         game.spawnPiece(this.effectX[i], this.effectY[i], this.effectDir[i], 20, this.effectDir[i]);
      }

      this.effectCount = 0;
   }

   public static void playSound(int sound, int mode) {
      game.startSound(sound, mode);
   }

   /**
    * Adds a piece at a pixel point: the half-tile cell is (2 * p - 3) / size, so x 40 with
    * cellWidth 16 gives 4 and x 48 gives 5. Each type then gets its animation set with state as
    * the animation index; types 9 and 10 also restart the footer icons, and type 16 becomes the
    * player.
    */
   public void spawnPiece(int x, int y, int variant, int type, int state) {
      int cellX = (2 * x - 3) / cellWidth;
      int cellY = (2 * y - 3) / cellHeight;
      int piece = pieces.addPiece(cellX, cellY, type, state);
      int slot = pieces.getSlot(piece);
      // a cell holding more than one piece is marked with -999
      if(cellPieces[cellX][cellY] == 0) {
         cellPieces[cellX][cellY] = piece;
      } else {
         cellPieces[cellX][cellY] = -999;
      }

      switch(type) {
      case 0:
         this.setAnimation(slot, 6144, state);
         break;
      case 1:
         this.setAnimation(slot, 6145, state);
         break;
      case 2:
         this.setAnimation(slot, 6147, state);
         break;
      case 3:
         this.setAnimation(slot, 6148, state);
         break;
      case 5:
         this.setAnimation(slot, 6150, state);
         break;
      case 6:
         this.setAnimation(slot, 6151, state);
         break;
      case 8:
         this.setAnimation(slot, 6152, state);
         break;
      case 9:
         this.setAnimation(slot, 6153, state);
         this.setAnimation(163, 6153, state);
         break;
      case 10:
         this.setAnimation(162, 6156, state);
         this.setAnimation(slot, 6156, state);
         break;
      case 16:
         // Later code finds the player through playerId, and input from before the spawn is
         // cleared.
         playerId = slot;
         this.setAnimation(slot, 6158, 0);
         moveInput = 0;
         actionInput = 0;
         break;
      case 17:
         this.setAnimation(slot, 6160, state);
         break;
      case 19:
      case 21:
         this.setAnimation(slot, 6159, state);
         break;
      case 20:
         this.setAnimation(slot, 1024, state);
         break;
      case 22:
         this.setAnimation(slot, 6157, state);
         break;
      case 23:
         this.setAnimation(slot, 6146, state);
         break;
      case 24:
         this.setAnimation(slot, 6155, state);
         break;
      case 25:
         this.setAnimation(slot, 6149, state);
         break;
      case 26:
         this.setAnimation(slot, 6154, state);
         break;
      case 27:
         this.setAnimation(slot, 6161, state);
         break;
      case 28:
         this.setAnimation(slot, 6161, state);
         break;
      default:
         break;
      }

   }

   public void loadCoreSprites() {
      this.badgeSprites = this.loadSpriteSet(2048);
      this.uiSheet = this.loadSpriteSet(2051);
      this.buttonSprites = this.loadSpriteSet(2050);
      this.flushScreen();
   }

   public void unloadLevel() {
      this.tileTypes = null;
      cellTypes = null;
      cellPieces = null;
      if(this.map != null) {
         this.map.dispose();
         this.map = null;
      }

      this.readLevel(null);
   }

   /**
    * Reads the level header as five 16-bit fields in order, style, left slot, left delay, right
    * slot and right delay, then clears the per-level counters and flags.
    */
   public void loadLevel(int header) {
      int style = this.readBits(16);
      leftSlot = this.readBits(16);
      leftDelay = this.readBits(16);
      rightSlot = this.readBits(16);
      rightDelay = this.readBits(16);
      this.decorationSprites = this.loadSpriteSet(3077 + (style - 1));
      hintOn = false;
      exitUnlocked = false;
      levelFailed = false;
      hasSpecialPiece = false;
      moveBlocked = false;
      this.hintArmed = false;
      itemsLeft = 0;
      chargesLeft = 0;
      itemCount = 0;
      shotsLeft = 0;
      // Nulling the button sprites makes ensureButtonImages rebind them for the new slots.
      this.leftButtonSprites = null;
      this.rightButtonSprites = null;
      shotReady = true;
      previousTileStyle = tileStyle;
      if(style != 3 && style != 5) {
         if(style == 2) {
            tileStyle = 2;
         } else {
            tileStyle = 0;
         }
      } else {
         tileStyle = 1;
      }

   }

   /**
    * Sets the tile size that setupMap and spawnPiece divide by; tileTypes gets one entry per tile
    * id plus index 0, fixed to type 6.
    */
   public void initLevelData(int levelId, int tileCount, int tileSetId, int tileWidth, int tileHeight, int objectCount, int layerCount) {
      this.tileTypes = new int[tileCount + 1];
      this.tileTypes[0] = 6;
      this.tileSetId = tileSetId;
      cellWidth = tileWidth;
      cellHeight = tileHeight;
   }

   /**
    * Each tile type is a 3-bit field, so 0 to 7.
    */
   public void setTileType(int tileId, int index) {
      this.tileTypes[index] = this.readBits(3);
   }

   /**
    * Builds the map and board arrays. layoutHud runs first because the view height depends on
    * hudHeight; the view is 240 by 320 - (hudHeight + 14), cut down to the map's pixel size.
    */
   public void setupMap(int columns, int rows) {
      mapCols = columns;
      mapRows = rows;
      this.layoutHud();
      viewWidth = 240;
      viewHeight = 320 - (this.hudHeight + 17 - 3);
      viewWidth = Math.min(viewWidth, cellWidth * columns);
      viewHeight = Math.min(viewHeight, cellHeight * rows);
      if(this.map != null) {
         this.map.dispose();
         this.map = null;
      }

      this.map = TileMap.create(viewWidth, viewHeight);
      this.map.setup(columns, rows, this.loadImage(this.tileSetId), cellWidth, cellHeight);
      this.map.setLayerVisible(0, false);
      cellTypes = new int[columns][];
      cellPieces = new int[2 * columns][];

      for(int i = 0; i < columns; ++i) {
         cellTypes[i] = new int[rows];
         cellPieces[2 * i] = new int[2 * rows];
         cellPieces[1 + 2 * i] = new int[2 * rows];
      }

      // Java division truncates toward zero, so pixel 0,0 gives (0 - 3) / cellWidth = 0 and this
      // type-3 piece is placed in cell 0,0.
      this.spawnPiece(0, 0, 0, 3, 4);
   }

   /**
    * Tile (column, row) covers four half-tile cells, all emptied here.
    */
   public void setCell(int column, int row, int tile) {
      this.map.setTile(column, row, tile);
      cellTypes[column][row] = this.tileTypes[tile];
      cellPieces[2 * column][2 * row] = 0;
      cellPieces[1 + 2 * column][2 * row] = 0;
      cellPieces[2 * column][1 + 2 * row] = 0;
      cellPieces[1 + 2 * column][1 + 2 * row] = 0;
   }

   /**
    * Layers of kinds 11 to 15 are hidden.
    */
   public void setLayer(int kind, int layer) {
      switch(kind) {
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
         this.map.setLayerVisible(layer, false);
         break;
      default:
         break;
      }

   }

   /**
    * Reads each object's extra bit fields in a fixed order, so the read sizes have to match the
    * data or every later object is misread. Types 11-15 add decorations, 16 places the player and
    * its cursor, and the rest spawn pieces.
    */
   public void spawnObject(int type, int x, int y) {
      switch(type) {
      case 0: {
         int variant = this.readBits(5);
         // Two bits are read and dropped to keep the stream aligned.
         this.readBits(2);
         this.spawnPiece(x, y, variant, type, variant);
         break;
      }
      case 1:
         this.spawnPiece(x, y, this.readBits(5), type, 4);
         break;
      case 2:
         // Arguments are evaluated left to right, so the 3-bit variant is read before the 2-bit
         // state.
         this.spawnPiece(x, y, this.readBits(3), type, this.readBits(2));
         break;
      case 3:
         this.spawnPiece(x, y, this.readBits(3), type, 4);
         break;
      case 4: {
         int variant = this.readBits(4);
         int extra = this.readBits(2);
         // Variants map to types: 0-3 give 26, 4 gives 27, 5 gives 23 and sets hasSpecialPiece, 6
         // gives 24, 7 gives 22, 8 gives 28, 9 gives 25; other variants spawn nothing though their
         // bits are read.
         switch(variant) {
         case 0:
         case 1:
         case 2:
         case 3:
            this.spawnPiece(x, y, variant, 26, 4 + extra);
            break;
         case 4:
            this.spawnPiece(x, y, variant, 27, 4 + extra);
            break;
         case 5:
            hasSpecialPiece = true;
            this.spawnPiece(x, y, variant, 23, 4 + extra);
            break;
         case 6:
            this.spawnPiece(x, y, variant, 24, extra);
            break;
         case 7:
            this.spawnPiece(x, y, variant, 22, extra);
            break;
         case 8:
            this.spawnPiece(x, y, variant, 28, extra);
            break;
         case 9:
            this.spawnPiece(x, y, variant, 25, extra);
            break;
         default:
            break;
         }
         break;
      }
      case 5: {
         int variant = this.readBits(4);
         this.spawnPiece(x, y, variant, type, variant);
         break;
      }
      case 6: {
         int variant = this.readBits(2);
         this.spawnPiece(x, y, variant, type, variant);
         break;
      }
      case 8: {
         int variant = this.readBits(3);
         this.spawnPiece(x, y, variant, type, variant);
         break;
      }
      case 9: {
         int variant = this.readBits(2);
         this.spawnPiece(x, y, variant, type, variant);
         // Type 9 counts toward itemsLeft, chargesLeft and itemCount, and type 10 toward
         // itemsLeft and itemCount. The footer shows itemsLeft - chargesLeft and
         // chargesLeft.
         ++itemsLeft;
         ++chargesLeft;
         ++itemCount;
         break;
      }
      case 10: {
         int variant = this.readBits(5);
         this.spawnPiece(x, y, variant, type, variant);
         ++itemsLeft;
         ++itemCount;
         break;
      }
      case 11: {
         Sprite decoration = this.decorationSprites[this.readBits(4)];
         this.map.addDecoration(decoration, x, y, 0);
         break;
      }
      case 12: {
         Sprite decoration = this.decorationSprites[this.readBits(3)];
         this.map.addDecoration(decoration, x, y, 0);
         break;
      }
      case 13: {
         Sprite decoration = this.decorationSprites[this.readBits(4)];
         this.map.addDecoration(decoration, x, y, 0);
         break;
      }
      case 14: {
         Sprite decoration = this.decorationSprites[this.readBits(5)];
         this.map.addDecoration(decoration, x, y, 0);
         break;
      }
      case 15: {
         Sprite decoration = this.decorationSprites[this.readBits(5)];
         this.map.addDecoration(decoration, x, y, 0);
         break;
      }
      case 16:
         playerX = 2 * x / cellWidth;
         playerY = 2 * y / cellHeight;
         this.spawnPiece(x, y, 0, type, 0);
         touchX = x;
         touchY = y;
         // The spawn point also places the cursor, shown until its animation in slot 161 ends.
         cursorActive = true;
         this.setAnimation(161, 6162, 1);
         this.getSlotBounds(this.cursorSprites, 161, 0, 0, 0, cursorBounds);
         break;
      case 17: {
         int variant = this.readBits(4);
         this.spawnPiece(x, y, variant, type, variant);
         break;
      }
      default:
         break;
      }
   }

   /**
    * Sets up the scroll bar for a list of total pixels with visible showing. The wanted thumb
    * height is visible * visible / total, so 100 of 400 gives 25, and the first thumb frame from
    * 97 taller than that is chosen, capped at lastThumbFrame. A list that fits uses trackFrame + 1
    * and disables scrolling.
    */
   public void beginScroll(int total, int visible, int trackFrame, int lastThumbFrame, short[] listFrame) {
      this.resetScroll();
      this.scrollThumbOffset = 0;
      this.scrollListFrame = listFrame;
      if(total > visible) {
         this.scrollEnabled = true;
         this.scrollTrackFrame = trackFrame;
         this.getFrameBounds(this.uiSheet, 7172, this.scrollTrackFrame, 0, this.scrollTrackBounds);
         this.getFrameRect(this.scrollArea, 167, 0);
         this.scrollTotal = total;
         this.scrollVisible = visible;
         int thumbHeight = visible * visible / total;
         int[] bounds = new int[4];
         int frame;
         // pick the first thumb frame taller than the wanted height
         for(frame = 97; frame <= lastThumbFrame; frame++) {
            this.getFrameBounds(this.uiSheet, 7172, frame, 0, bounds);
            if(bounds[3] > thumbHeight) {
               break;
            }
         }

         int chosen = frame > lastThumbFrame ? lastThumbFrame : frame;
         this.getFrameBounds(this.uiSheet, 7172, chosen, 0, this.scrollThumbBounds);
         this.scrollThumbFrame = chosen;
         this.scrollThumbBounds = bounds;
         return;
      }

      this.scrollTrackFrame = trackFrame + 1;
      this.scrollEnabled = false;
   }

   public static void clearHint() {
      game.setAnimation(161, 6162, 0);
   }

   /**
    * Starts the hint marker animation in slot 164; moveObjects clears hintArmed when it ends.
    */
   public static void enableHint() {
      game.setAnimation(164, 6162, 2);
      game.hintArmed = true;
   }

   public void resetScroll() {
      this.scrollTotal = 0;
      this.scrollVisible = 0;
      this.scrollEnabled = false;
      this.scrollTrackFrame = 0;
      this.scrollThumbFrame = 0;
      this.scrollThumbOffset = 0;
      this.scrollTrackBounds = new int[4];
      this.scrollArea = new short[5];
      this.scrollThumbBounds = new int[4];
      this.scrollListFrame = new short[5];
      this.scrollPosition = 0;
   }

   public void saveClip(Graphics g) {
      this.savedClip[0] = g.getClipX();
      this.savedClip[1] = g.getClipY();
      this.savedClip[2] = g.getClipWidth();
      this.savedClip[3] = g.getClipHeight();
   }

   public void restoreClip(Graphics g) {
      g.setClip(this.savedClip[0], this.savedClip[1], this.savedClip[2], this.savedClip[3]);
   }

   /**
    * Draws the softkey bar at y 320, or sliding between 320 and 337, when repainting or
    * footerDirty. rightKey and leftKey pick icons on the menu and loading screens; other screens
    * use fixed icons, and play, dialog and intro get a centre button with item counters.
    */
   public void drawFooter(Graphics g, int rightKey, int leftKey) {
      int[] bounds = new int[4];
      if(!this.needsRepaint() && !footerDirty) {
         return;
      }

      this.getSlotBounds(this.uiSheet, 146, 0, 320, 0, bounds);
      g.setColor(0);
      this.setFont(this.hudFont);
      if(softkeyMode == 0) {
         return;
      }

      int footerY;
      if(softkeyMode == 3) {
         // Slide position: mode 3 at timer 128 gives 337 - 8 = 329.
         footerY = 337 - (17 * softkeyTimer >> 8);
      } else if(softkeyMode == 2) {
         footerY = 320 + (17 * softkeyTimer >> 8);
      } else {
         footerY = 320;
      }

      // The bar is tiled between the end caps, each as wide as bounds[2].
      for(int x = bounds[2]; x < 240 - bounds[2]; x += this.buttonSprites[4].width) {
         this.buttonSprites[4].draw(g, x, footerY, 0);
      }

      g.setColor(0);
      this.drawSlot(g, this.buttonSprites, 146, 0, footerY, 0);
      if(screenState != 1 && screenState != 0) {
         if(screenState != 2 && screenState != 3 && screenState != 4) {
            rightKey = 0;
            leftKey = 1;
         } else {
            rightKey = 3;
            leftKey = 2;
         }
      }

      int leftIcon = leftKey;
      int rightIcon = rightKey;
      activeSoftkey = defaultSoftkey;
      if(screenState != 2 && screenState != 3 && screenState != 4) {
         for(int x = softkeyStartX; x < 240 - softkeyPad; x += softkeyStep) {
            this.drawSlot(g, this.buttonSprites, 148, x, footerY, 0);
         }
      } else {
         int[] centerBounds = new int[4];
         this.getFrameBounds(this.buttonSprites, 7170, 3, 0, centerBounds);
         centerButtonWidth = centerBounds[2];

         for(int x = softkeyStartX; x < 120 - (centerButtonWidth >> 1); x += softkeyStep) {
            this.drawSlot(g, this.buttonSprites, 148, x, footerY, 0);
         }

         this.drawFrame(g, this.buttonSprites, 7170, 3, 120, footerY, 0);

         for(int x = 120 + (centerButtonWidth >> 1); x < 240 + softkeyPad; x += softkeyStep) {
            this.drawSlot(g, this.buttonSprites, 148, x, footerY, 0);
         }

         if(!hintOn && levelActive) {
            short[] frame = new short[20];
            this.setFont(this.hudFont);
            this.getFrameRect(frame, 166, 0);
            // Counts are printed only above 1 and icons shown above 0; frame 166 holds four
            // rectangles, at indexes 0, 5, 10 and 15, for key icon, key count, gem icon and gem
            // count.
            if(itemsLeft - chargesLeft > 1) {
               this.drawText(g, String.valueOf(itemsLeft - chargesLeft), 120 + frame[15] + (frame[17] >> 1), footerY + frame[16] + (frame[18] >> 1), 17);
            }

            if(itemsLeft - chargesLeft > 0) {
               this.drawSlot(g, this.gemSprites, 162, 120 + frame[10] + (frame[12] >> 1), footerY + frame[11] + (frame[13] >> 1), 0);
            }

            if(chargesLeft > 0) {
               this.drawSlot(g, this.keySprites, 163, 120 + frame[0] + (frame[2] >> 1), footerY + frame[1] + (frame[3] >> 1), 0);
            }

            if(chargesLeft > 1) {
               this.drawText(g, String.valueOf(chargesLeft), 120 + frame[5] + (frame[7] >> 1), footerY + frame[6] + (frame[8] >> 1), 17);
            }
         }
      }

      this.drawSlot(g, this.buttonSprites, 147, 240, footerY, 0);
      if(screenState == 2 && hasSpecialPiece && hintOn) {
         this.drawSlot(g, this.uiSheet, 158, 120, footerY - 25, 0);
         this.getSlotBounds(this.uiSheet, 158, 120, footerY - 25, 0, this.hintBounds);
      }

      this.rightSoftkeyVisible = false;
      this.leftSoftkeyVisible = false;
      // Softkey icons are hidden while the intro or dialog shows and on play ticks where
      // levelReady is set.
      if(screenState == 2 && levelReady || screenState == 3 || screenState == 4) {
         leftIcon = -1;
         rightIcon = -1;
      }

      if(leftIcon != -1) {
         this.leftSoftkeyVisible = true;
         this.buttonSprites[leftIcon].draw(g, 0, footerY, 0);
      }

      if(rightIcon != -1) {
         this.rightSoftkeyVisible = true;
         // The right icon is placed flush with the right edge using its width and anchor.
         this.buttonSprites[rightIcon].draw(g, 240 - (this.buttonSprites[rightIcon].anchorX << 1) - this.buttonSprites[rightIcon].width, footerY, 0);
      }

      footerDirty = false;
   }

   public void drawScrollBar(Graphics g) {
      if(this.scrollEnabled) {
         this.drawFrame(g, this.uiSheet, 7172, this.scrollTrackFrame, 0, MenuScreen.panelRect[1] - this.scrollArea[1] + 3, 0);
         this.drawFrame(g, this.uiSheet, 7172, this.scrollThumbFrame, this.scrollArea[0], this.scrollThumbOffset + this.scrollListFrame[1] + 3, 0);
      }

   }

   /**
    * Moves scrollPosition by a page (mode 1, three quarters of the visible height) or smoothly
    * (mode 2), clamps it to 0..total - visible, and recomputes the thumb offset.
    */
   public void adjustScroll(boolean up, int mode) {
      if(this.scrollEnabled) {
         int range = this.scrollTotal - this.scrollVisible;
         int previous = this.scrollPosition;
         // speed is frameDelta / 40 in 8.8 fixed point: a 40 ms frame gives 256, or 1.0.
         int speed = (this.frameDelta << fixedShift << fixedShift) / SCROLL_SCALE;
         switch(mode) {
         case 1: {
            int step = (this.scrollVisible >> 2) * 3;
            this.scrollPosition += up?-step:step;
            break;
         }
         case 2: {
            // The smooth step is lineHeight * 0.6 * speed, with 0.6 held as 153/256: lineHeight 20
            // at speed 256 moves 11 pixels.
            int step = ((this.lineHeight << fixedShift) * ((60 << fixedShift << fixedShift) / LOAD_TOTAL) >> fixedShift) * speed >> fixedShift >> fixedShift;
            this.scrollPosition += up?-step:step;
            break;
         }
         default:
            break;
         }

         if(this.scrollPosition < 0) {
            this.scrollPosition = 0;
         } else if(this.scrollPosition > range) {
            this.scrollPosition = range;
         }

         if(this.scrollPosition != previous) {
            hud.needsRedraw = true;
         }

         // Thumb offset is free track * position / range in 8.8: range 300 and position 150 give a
         // ratio of 128, and a 120-pixel track with a 30-pixel thumb puts it at 45.
         int fixedRange = range << fixedShift;
         int ratio = (this.scrollPosition << fixedShift << fixedShift) / fixedRange;
         this.scrollThumbOffset = (this.scrollArea[3] - this.scrollThumbBounds[3] << fixedShift) * ratio >> fixedShift >> fixedShift;
      }

   }

   /**
    * Draws a gradient box from a cache of prerendered images; zero width or height draws nothing.
    * A new key is rendered once into an image while fewer than ten are cached, and after that
    * uncached boxes are drawn directly each time. Anchor 20 is Graphics TOP | LEFT.
    */
   public void drawCachedRect(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor) {
      if(width != 0 && height != 0) {
         for(int i = 0; i < boxCacheCount; ++i) {
            if(boxCacheKeys[i][0] == width && boxCacheKeys[i][1] == height && boxCacheKeys[i][2] == topColor && boxCacheKeys[i][3] == bottomColor) {
               GameEngine.drawImage(g, boxCache[i], x, y, 20);
               return;
            }
         }

         if(boxCacheCount < 10) {
            if(width > 0 && height > 0) {
               boxCacheKeys[boxCacheCount][0] = width;
               boxCacheKeys[boxCacheCount][1] = height;
               boxCacheKeys[boxCacheCount][2] = topColor;
               boxCacheKeys[boxCacheCount][3] = bottomColor;
               boxCache[boxCacheCount] = Image.createImage(width, height);
               this.drawGradientBox(boxCache[boxCacheCount].getGraphics(), 0, 0, width, height, topColor, bottomColor);
               GameEngine.drawImage(g, boxCache[boxCacheCount], x, y, 20);
               ++boxCacheCount;
            }
         } else {
            this.drawGradientBox(g, x, y, width, height, topColor, bottomColor);
         }
      }
   }

   /**
    * Quitting to the main menu ends the level, so the next start loads it afresh.
    */
   public void resetGame() {
      levelActive = false;
      loadProgress = 0;
      resumedFromDialog = false;
   }
}
