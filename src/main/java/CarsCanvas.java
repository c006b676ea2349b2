/*
 * Runs a full-screen racing game on a MIDP canvas. A worker thread steps through phases: it loads
 * resources, runs menu frames, and runs race ticks. `paint` draws whichever splash, logo, notice,
 * menu, editor or race view the static `state` selects. Key presses are queued in `pendingKey` and
 * handled on the worker thread for menus, or passed straight to `Game` while racing. Menus are
 * built by numeric id in `buildMenu`, and their commands return through `commandAction`, which
 * often chains one command into another. Options, high scores and three profile slots persist in
 * one record store and edited tracks in another, while the static `board` grid is shared by the
 * editor, `tracePath` and the track files.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most fields are static and are read and written by the static editor, track and drawing helpers
 * below as well as by other classes. In practice they form one shared set of values for the
 * running program, not per-instance state.
 */
public final class CarsCanvas extends FullCn implements Runnable {
   /**
    * Filled by `start()` from `getWidth()`. `paint` centres the load bar on half of it, while the
    * rest of the drawing uses `screenWidthPx`.
    */
   public static int screenWidth;
   public static String[] texts;
   /**
    * The owning MIDlet, stored by the constructor. `resolveUrl`, `openUrl`, the About text and the
    * exit commands reach platform services and application properties through it.
    */
   public static GMIDlet midlet;
   /**
    * Non-null from `launchRaceCommand` until a race ends or is quit. While it is set, `hideNotify`
    * pauses it, and key presses in state 1 go straight to it.
    */
   public static Game game;
   public final Display display;
   public MenuItem singleRaceCommand;
   public MenuItem exitConfirmCommand;
   public MenuItem careerCommand;
   public MenuItem quickRaceCommand;
   public MenuItem nextRaceCommand;
   public MenuItem continueCommand;
   public MenuItem skipCommand;
   public MenuItem raceCommand;
   public MenuItem exitCommand;
   public MenuItem retryCommand;
   public MenuItem helpCommand;
   public MenuItem aboutCommand;
   public MenuItem highScoresCommand;
   public MenuItem quitRaceCommand;
   public MenuItem backToMainCommand;
   public MenuItem resumeCommand;
   public MenuItem upgradeCommand;
   public MenuItem resultsCommand;
   public MenuItem playCommand;
   public MenuItem tipNextCommand;
   public MenuItem finalCommand;
   public static MenuItem newCareerCommand;
   public static MenuItem unlockContinueCommand;
   public static MenuItem editorBackCommand;
   public static MenuItem testDriveCommand;
   public static MenuItem saveTrackCommand;
   public static MenuItem finishTrackCommand;
   public static MenuItem editorCommand;
   public static MenuItem editTrackCommand;
   public static MenuItem driveTrackCommand;
   public static MenuItem trackSlot1Command;
   public static MenuItem trackSlot2Command;
   public static MenuItem trackSlot3Command;
   public static MenuItem theme1Command;
   public static MenuItem theme2Command;
   public static MenuItem theme3Command;
   public static Menu editorMenu;
   public static MenuItem editorStatusItem;
   public MenuItem optionsCommand;
   public MenuItem bonusCommand;
   /**
    * Is -1 until a bonus race has been scheduled. It is compared with `levelIndex`: while it is at
    * or below `levelIndex` and that level has a bonus id, the bonus race runs before the regular
    * one. `advanceLevel` increments it after a bonus race in place of `levelIndex`.
    */
   public static int bonusStage = -1;
   public MenuItem unitsCommand;
   public static boolean upgradeHelpShown;
   public int scrollOffset;
   public String[] messageLines;
   /**
    * `Long.MAX_VALUE` means no music restart is pending. `waitForShow` sets it to one second after
    * the canvas reappears in the menus, and the menu loop starts the menu music once the clock
    * passes it.
    */
   public long musicRestartTime = Long.MAX_VALUE;
   public MenuItem selectTrackCommand;
   public MenuItem launchRaceCommand;
   private MenuItem submitScoreCommand;
   private MenuItem submitConfirmCommand;
   private MenuItem quitConfirmCommand;
   private MenuItem volumeCommand;
   private MenuItem speedCommand;
   private MenuItem vibrateCommand;
   private MenuItem optionsBackCommand;
   private MenuItem languageListCommand;
   private MenuItem languageSelectCommand;
   /**
    * Both stay -1 until `loadLangs` and `loadOptions` run. A `langIndex` still negative after
    * loading means no language was ever saved, which sends the first start to the language menu
    * when more than one language exists.
    */
   public static int langCount = -1;
   public static int langIndex = -1;
   /**
    * Language codes whose text file could be opened, moved to the front by `loadLangs`. Only the
    * first `langCount` entries are selectable languages.
    */
   public static String[] langCodes;
   /**
    * Suffix appended to the font resource name; `applyFontSuffix` picks it per language.
    */
   public static String fontSuffix;
   /**
    * Worker thread started in phase 1 of `run`. It performs loading, the menu loop and the race
    * loop, while the event thread only paints and records keys.
    */
   public static Thread gameThread;
   /**
    * One-slot key queue. `KEYPRESSED` writes it on the event thread and the menu loop reads and
    * clears it once per frame, so a second press within the same frame replaces the first.
    */
   public int pendingKey;
   /**
    * Set by `showNotify` and `hideNotify`. A positive `hideTime` marks a hide that `waitForShow`
    * has not handled yet, and a zero `showTime` means the canvas is currently hidden.
    */
   public long showTime;
   public long hideTime;
   /**
    * Held while `paint` draws and animates the selected car template, and while menus carrying
    * flag 0x10 paint themselves.
    */
   private final Object drawLock = new Object();
   /**
    * Monitor for the timed waits in the menu loop and in `waitForShow`; both waits end when their
    * timeout runs out.
    */
   private final Object waitLock = new Object();
   /**
    * Snapshot from `Game.saveState` taken by `advanceLevel`. Retry and a career restart feed it
    * back to `Game.loadState`, and `saveSlot` stores it inside the current profile.
    */
   private byte[] savedLevel;
   public Menu titleMenu;
   public Menu pauseMenu;
   public Menu currentMenu;
   private Menu languageMenu;
   /**
    * Selects what `paint` draws: -2 splash, -1 logo, 0 notice text, 1 race, anything else
    * (normally 2) the current menu. It is static because `paint`, the loading code and `showMenu`
    * all switch it.
    */
   public static int state = -1;
   private Menu previousMenu;
   private Menu previousMenu2;
   public Menu soundMenu;
   public MenuItem soundOnCommand;
   public MenuItem soundOffCommand;
   public static int levelIndex;
   private Image splashImage;
   private Image logoImage;
   public static Image titleImage;
   /**
    * Step of the `run` loop: 1 hands off to the worker thread, 2 loads, 3 runs menu frames, 4
    * starts a race, 5 runs race frames. -1 leaves the loop and destroys the MIDlet.
    */
   public static int phase = 1;
   public static String[] uiTexts;
   public static String[] helpTexts;
   public static String[] statusTexts;
   /**
    * A tip screen walks one pair of tables by `tipStep`. The text table holds `helpTexts` indexes
    * and the sprite table the `sprites` slot drawn beside the text. The intro pair is used below
    * `levelCount`, the final pair once `levelIndex` reaches it.
    */
   private static final byte[] introTipTexts = {0, 1};
   private static final byte[] introTipSprites = {6, 6};
   private static final byte[] finalTipTexts = {53, 54, 55, 56, 56};
   private static final byte[] finalTipSprites = {6, 6, 7, 6, 6, 6};
   /**
    * Position within the current tip table. It is reset to 0 when tip menu 41 or 42 is built, or
    * when a new career starts, and advanced by `tipNextCommand`.
    */
   private static int tipStep;
   /**
    * Set to 1 when loading starts; `openLevelStream` hands out a level stream only in that mode.
    */
   public static int runMode;
   public static Random random;
   public static long seed;
   /**
    * After loading, the number of regular levels. It is the raw count from the level file minus
    * `maxBonus + 1` bonus levels and minus 3 more, so a raw 20 with `maxBonus` 2 leaves 14.
    */
   public static int levelCount = 1;
   /**
    * Both are indexed by segment type. `loadLevel` copies `pathTiles[s].length` entries from each
    * into the race track per segment, and `tracePath` sums those lengths into `pathLength`.
    */
   public static byte[][] pathTiles;
   public static byte[][] pathEdges;
   /**
    * High score table with a name per entry, kept in descending order by `recordScore`;
    * `resetScores` refills it from the two default tables below.
    */
   private int[] scores;
   private String[] scoreNames;
   private static final String[] defaultNames = {"McQueen", "Lorenzo", "Felix", "Halvard", "Clara"};
   private static final int[] defaultScores = {8000, 5000, 3000, 2000, 1000};
   public static Sprite overlaySprite;
   public static int selectedCar = 0;
   public Menu carMenu;
   public static String[] carNames;
   public static byte[] levelData;
   private int animTick;
   public static Sprite pointerSprite;
   /**
    * Stored per profile. In the car menu a car above `unlockedCars` gets the lock image in career
    * mode, or whenever this is not positive.
    */
   public static short bestScore;
   /**
    * Highest level index that can be selected in the level menu. A fresh profile starts at 2,
    * unlocking indexes 0 to 2, and `advanceLevel` raises it as career levels are passed.
    */
   public int maxLevelReached = 2;
   /**
    * Highest car index that may be raced. The results menu raises it to `Game.newCar` when a car
    * is won.
    */
   public static byte unlockedCars = 0;
   public Menu levelMenu;
   private String lockedText;
   public static boolean careerMode;
   public static byte[] backgroundIds;
   public static byte[] carHeights;
   public static byte[] trackIndices;
   public static byte[] bonusIds;
   public static byte maxBonus;
   public static byte[] musicData;
   public static short extraCount;
   public static byte[] trackDirections;
   /**
    * Zero until the first `paint` stores the canvas size and the centre point held in the fields
    * below.
    */
   public static int screenWidthPx = 0;
   public static int screenHeightPx;
   public static int centerX;
   public static int centerY;
   /**
    * Collects the three key codes typed after the pound key; see `handleCheatKey`.
    */
   private StringBuffer cheatBuffer = new StringBuffer(3);
   private boolean cheatMode;
   private static boolean cheatOn = false;
   private int cursorCol = 0;
   private int cursorRow = 0;
   /**
    * Upgrade grid of two rows by six. 1 marks a level owned when the upgrade menu opened, 2 one
    * bought during this visit, and 0 an empty slot.
    */
   private int[][] upgradeSlots = new int[2][6];
   public static String portalUrl = null;
   private MenuItem portalCommand;
   private Menu portalMenu;
   /**
    * Animated fill of the two stat bars, grown by 6 per paint until within 6 of the real value. It
    * is cleared whenever another car or car screen is shown.
    */
   private byte[] barProgress;
   public static boolean demoMode;
   public static String demoText;
   public MenuItem demoCommand;
   public static String demoUrl;
   // editor grid cell: low byte is the piece, bits 8-15 its direction, 0x10000 marks a preview cell
   public static int[][] board = new int[40][40];
   /**
    * Editor picker. Each entry's low byte is a piece: 1 straight, 2 to 5 curves of length 6 minus
    * the piece, 15 remove, 16 place start. Bit 0x100 marks an entry as usable at the cursor, so
    * 257 to 261 are pieces 1 to 5 marked, 271 is remove marked and 272 is start marked.
    */
   public static int[] moveList;
   public static int moveIndex;
   public static byte startDirection;
   public static int startX;
   public static int startY;
   /**
    * Heading on the editor grid from 0 to 7. 0 is +x, 2 is +y, 4 is -x, 6 is -y, and the odd
    * values are the diagonals between them, as the steps in `tracePath` show.
    */
   public static byte cursorDirection;
   /**
    * Side a curve bends to, 0 or 1. `canPlace` and `extendTrack` read this field directly, so
    * callers set it before calling them.
    */
   public static byte turnSide;
   /**
    * Whether the selected picker piece fits at the cursor; a fire press lays a straight or a curve
    * only when it is true.
    */
   public static boolean pieceFits;
   public static int cursorX;
   public static int cursorY;
   /**
    * Top-left grid cell of the editor view. Cells are 12 pixels square, and `scrollView` moves the
    * view one cell per call.
    */
   public static int viewX;
   public static int viewY;
   /**
    * Record id, 1 to 3, of the edited track in the track record store.
    */
   public static byte trackSlot;
   public static short pathLength;
   /**
    * 1 when the traced track returns to its start cell, otherwise 0.
    */
   public static int trackClosed;
   public static int trackTheme;
   /**
    * True while an edited track is raced; `loadLevel` then takes its segments from `path` instead
    * of the level stream.
    */
   public static boolean testDrive = false;
   /**
    * Segment list built by `tracePath`. Entry 0 is always segment 0, standing for the start cell.
    */
   public static byte[] path;
   public static int[] levelTable;
   public long startTime;
   /**
    * Progress bar value from 0 to 100. `tickLoading` hides the bar at 100 and clears `loading`,
    * which otherwise keeps the bar drawn outside phases 2 and 4.
    */
   public static int loadProgressPct = 0;
   public static boolean loading = false;
   public static final int[] progressDark = {0, 0, 4210752, 8421504};
   public static final int[] progressLight = {15022392, 15022392, 12981525, 11539476};
   /**
    * Screen offsets of the seven menu icons, stored as x,y pairs with y measured from the top of
    * the central image; `menuCount` is therefore 7.
    */
   private static final int[] menuPos = {3, 68, 30, 114, 57, 53, 108, 82, 145, 52, 150, 74, 10, -3};
   private static final int menuCount = menuPos.length / 2;
   /**
    * Blink timer for the selected title icon; `paint` counts it down and resets it.
    */
   private static int blinkCounter = 3;
   public String[] noticeLines;
   public boolean bpLanguage = false;
   /**
    * Vector shapes from `loadShapes`, as an array of parts per shape, each part a short array
    * whose first three entries are type and colour. `shapeBuffer` lists the polyline parts drawn
    * since the last `resetShapeLines`, and `shapeCount` how many there are.
    */
   public static short[][][] shapeFrames;
   public static short[][] shapeBuffer;
   public static short shapeCount;
   /**
    * Colour that `drawShape` blends into every part, weighted by the scale the shape is drawn at.
    */
   public static int tintR = 10;
   public static int tintG = 10;
   public static int tintB = 10;
   /**
    * Copy of the first-start result from `loadOptions`. While it is set, naming a profile
    * continues to the sound prompt instead of returning to the profile list.
    */
   private static boolean firstRun;
   public MenuItem selectSlotCommand;
   public MenuItem renameSlotCommand;
   public MenuItem clearSlotCommand;
   public MenuItem deleteSlotCommand;
   public MenuItem saveSlotsCommand;
   public MenuItem profilesCommand;
   public MenuItem confirmClearCommand;
   public MenuItem nameSlotCommand;
   public MenuItem renameDoneCommand;
   /**
    * Serialized progress of the three profiles in `saveSlot`'s format. `currentSlot` is the
    * profile in play and `pendingSlot` the one picked in the profile menu.
    */
   public byte[][] slotData = new byte[3][];
   public String[] slotNames = new String[3];
   public int currentSlot = 0;
   public int pendingSlot = 0;
   /**
    * Scratch rectangle filled by `getRegion` and reused by every `drawFrame` call.
    */
   private static final int[] rectTmp = new int[4];
   /**
    * Extra animated sprites for the tip, podium and upgrade help screens; `loadSprite` fills a
    * slot and `clearSprites` empties them all.
    */
   public static Sprite[] sprites = new Sprite[8];
   /**
    * Maps a `sprites` slot to a template index; read from the level file during loading and used
    * by `loadSprite`.
    */
   public static byte[] spriteIndices = null;
   /**
    * Gate for `paint`. `paint` draws only after `repaintNow` clears this flag and sets it again at
    * once, so a repaint the platform starts by itself returns without drawing.
    */
   private static boolean painted = true;

   /**
    * Seeds the shared `Random` from the clock. `installTime` is set here and is replaced by the
    * stored value when `loadOptions` reads a saved record.
    */
   public CarsCanvas(GMIDlet owner) {
      midlet = owner;
      display = Display.getDisplay(owner);
      random = new Random(System.currentTimeMillis());
      Settings.installTime = System.currentTimeMillis();
   }

   /**
    * Runs on the event thread and draws one whole frame for the current `state`. The worker thread
    * asks for each frame through `repaintNow` and blocks in `serviceRepaints` until it is drawn.
    */
   public final void paint(Graphics graphics) {
      // The drawing helpers in `GMIDlet` and `Text` draw through this static field, so it is set
      // even on calls that return at the gate.
      GMIDlet.graphics = graphics;
      if (painted) {
         return;
      }
      painted = true;
      // The size is read once, on the first frame that passes the gate, and the centre is derived
      // from it by halving.
      if (screenWidthPx == 0) {
         screenWidthPx = getWidth();
         screenHeightPx = getHeight();
         centerX = screenWidthPx >> 1;
         centerY = screenHeightPx >> 1;
      }

      // Menus translate the Graphics origin while painting, so the origin and clip are reset
      // before any drawing.
      GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
      GMIDlet.graphics.setClip(0, 0, screenWidthPx, screenHeightPx);
      if (state == 1) {
         game.draw();
      } else if (state == -2) {
         if (splashImage != null) {
            GMIDlet.graphics.setColor(16777215);
            GMIDlet.graphics.fillRect(0, 0, screenWidthPx, screenHeightPx);
            GMIDlet.drawImageAt(splashImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
         }
      } else if (state == -1 && GMIDlet.images != null && GMIDlet.images[1] != null) {
         GMIDlet.graphics.setColor(7149849);
         GMIDlet.graphics.fillRect(0, 0, screenWidthPx, screenHeightPx);
         GMIDlet.drawImageIndex(1, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
         GMIDlet.drawImageAt(titleImage, centerX, centerY - 95, Graphics.TOP | Graphics.HCENTER);
         GMIDlet.graphics.drawImage(logoImage, centerX, centerY + 30, Graphics.TOP | Graphics.HCENTER);
      } else if (state == 0) {
         GMIDlet.graphics.setColor(0);
         GMIDlet.graphics.fillRect(0, 0, screenWidthPx, screenHeightPx);
         int lineY = 20;
         for (int i = 0; i < noticeLines.length; i++) {
            Text.drawString(2, noticeLines[i], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += Text.fontHeight(2);
         }
         int promptY = lineY + Text.fontHeight(1);
         Text.drawString(1, uiTexts[67], centerX, promptY, Graphics.TOP | Graphics.HCENTER);
         Text.drawString(2, uiTexts[68], centerX, centerY + 40, Graphics.TOP | Graphics.HCENTER);
         GMIDlet.drawImageIndex(2, 20, centerY + 65, Graphics.TOP | Graphics.LEFT);
         GMIDlet.drawImageIndex(3, screenWidthPx - 20, centerY + 65, Graphics.TOP | Graphics.RIGHT);
      } else if (currentMenu != null) {
         // Menu 44 is the track editor. Every 20th frame the editor preview changes, then
         // `drawEditor` draws the grid.
         if (currentMenu.id == 44) {
            animTick++;
            if (animTick % 20 == 0) {
               // While the start piece is being placed, the preview turns a quarter turn: 6 plus 2
               // is 8, and modulo 8 gives 0. The direction bits of the cursor cell are then
               // replaced with the new heading.
               if ((moveList[0] & 0xff) == 16) {
                  cursorDirection += 2;
                  cursorDirection %= 8;
                  board[cursorY][cursorX] &= ~0xff00;
                  board[cursorY][cursorX] |= cursorDirection << 8;
               } else if ((moveList[moveIndex] & 0xff) != 15 && (moveList[moveIndex] & 0xff) != 1) {
                  turnSide ^= 1;
                  int length = 5 - (moveList[moveIndex] & 0xff) + 1;
                  pieceFits = canPlace(cursorY, cursorX, cursorDirection, length, moveList[moveIndex] & 0xff, turnSide);
                  if (!pieceFits) {
                     turnSide ^= 1;
                     pieceFits = canPlace(cursorY, cursorX, cursorDirection, length, moveList[moveIndex] & 0xff, turnSide);
                  }
                  if (pieceFits) {
                     extendTrack(true);
                  }
               }
            }
            drawEditor();
         } else {
            // The central menu image is centred vertically; the band above it is filled with a
            // solid colour.
            int top = (screenHeightPx - GMIDlet.imageHeight(40)) / 2;
            GMIDlet.graphics.setColor(11388878);
            GMIDlet.graphics.fillRect(0, 0, screenWidthPx, top);
            GMIDlet.drawImageIndex(40, centerX, top, Graphics.TOP | Graphics.HCENTER);
            if (GMIDlet.images[43] != null && currentMenu.id != 40) {
               GMIDlet.drawImageIndex(43, centerX + 16, top + 102, Graphics.TOP | Graphics.HCENTER);
            }
            int tileWidth = GMIDlet.imageWidth(41);
            GMIDlet.graphics.setColor(0);
            GMIDlet.graphics.fillRect(0, screenHeightPx - 22, screenWidthPx, 22);
            for (int x = 0; x < screenWidthPx; x += tileWidth) {
               GMIDlet.drawImageIndex(41, x, screenHeightPx - 22, Graphics.BOTTOM | Graphics.LEFT);
            }
            // Draws the menu icons. The last icon appears only when a portal URL is configured,
            // and icon 1 is left out on the podium screen.
            for (int i = 0; i < menuCount; i++) {
               if ((i != menuCount - 1 || portalUrl != null) && (currentMenu.id != 40 || i != 1)) {
                  // On the title menu the selected icon blinks. Starting from 3, the counter is
                  // not positive on frames 3 to 7, where the icon is drawn, and resets after frame
                  // 7, so each 7-frame cycle shows it 5 times and hides it twice.
                  if (GMIDlet.images[33 + i] != null && currentMenu.selectedIndex == i && currentMenu.id == 8) {
                     if (--blinkCounter <= 0) {
                        GMIDlet.drawImageIndex(33 + i, menuPos[i * 2], top + menuPos[i * 2 + 1], Graphics.TOP | Graphics.LEFT);
                        if (blinkCounter < -3) {
                           blinkCounter = 3;
                        }
                     }
                     int arrowHalf = GMIDlet.imageWidth(31) / 2;
                     GMIDlet.drawTile(31, 30, screenHeightPx - 11 - arrowHalf, 2, 1, 0, 0);
                     GMIDlet.drawTile(31, screenWidthPx - 30 - arrowHalf, screenHeightPx - 11 - arrowHalf, 2, 1, 1, 0);
                  } else if (currentMenu.id != i) {
                     GMIDlet.drawImageIndex(33 + i, menuPos[i * 2], top + menuPos[i * 2 + 1], Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
            // Framed box around the menu content. Flag 2 spans the screen with a 23-pixel margin;
            // otherwise the box is centred on the menu width.
            if (currentMenu.id != 8) {
               if ((currentMenu.flags & 2) != 0) {
                  drawFrame(23, currentMenu.top, screenWidthPx - 46, currentMenu.contentHeight - 20 + (currentMenu.y - currentMenu.top));
               } else {
                  drawFrame((screenWidthPx - currentMenu.width + 20) / 2, currentMenu.top, currentMenu.width - 20, currentMenu.contentHeight - 20 + (currentMenu.y - currentMenu.top));
               }
               if (currentMenu.id <= 6) {
                  GMIDlet.drawImageIndex(33 + currentMenu.id, 0, currentMenu.top, Graphics.BOTTOM | Graphics.LEFT);
               }
            }
            GMIDlet.drawImageAt(titleImage, centerX, 0, Graphics.TOP | Graphics.HCENTER);
         }

         // Menus 18 and 30 show a car in the `else` branch below; every other menu draws its own
         // extras here.
         if (currentMenu.id != 18 && currentMenu.id != 30) {
            // Menu 17 is the upgrade screen: two stat bars, the point counter, two rows of six
            // upgrade slots, and the scrolling help box while `messageLines` is set.
            if (currentMenu.id == 17) {
               int barX = screenWidthPx - 151 >> 1;
               int barY = currentMenu.y + 10;
               animTick++;
               String unit = texts[77];
               if (GMIDlet.getSetting(64) != 0) {
                  unit = texts[76];
               }
               // Each `drawStatBar` call returns the y for the next row, so the speed bar's result
               // places the acceleration bar.
               int rowY = drawStatBar(barX, drawStatBar(barX, barY, 2, 0, unit), 3, 1, "s");
               rowY += 8;
               GMIDlet.drawTile(7, Game.hudRight - 10 - GMIDlet.imageWidth(7) / 4, 2, 4, 1, 1, 0);
               GMIDlet.drawNumber(32, Game.stats[0], 2, Game.hudRight - 10, 2 + GMIDlet.imageHeight(7), 0, true, false);
               int slotHeight = GMIDlet.imageHeight(4) + 1;
               int slotWidth = GMIDlet.imageWidth(4) / 2;
               int slotsX = centerX - 3 * slotWidth;
               for (int row = 0; row < 2; row++) {
                  Text.drawString(2, row == 0 ? uiTexts[2] : uiTexts[3], centerX, rowY, Graphics.BOTTOM | Graphics.HCENTER);
                  for (int col = 0; col < upgradeSlots[row].length; col++) {
                     if (upgradeSlots[row][col] > 0) {
                        GMIDlet.drawTile(4, slotsX + col * slotWidth, rowY, 2, 1, 0, 0);
                     } else {
                        GMIDlet.drawTile(4, slotsX + col * slotWidth, rowY, 2, 1, 1, 0);
                     }
                  }
                  // The side arrows mark the active row only when no help text covers the screen.
                  if (row == cursorRow && messageLines == null) {
                     GMIDlet.drawTile(31, slotsX - GMIDlet.imageWidth(31) / 2 - 4, rowY + (slotHeight - GMIDlet.imageHeight(31)) / 2, 2, 1, 0, 0);
                     GMIDlet.drawTile(31, slotsX + 6 * slotWidth + 4, rowY + (slotHeight - GMIDlet.imageHeight(31)) / 2, 2, 1, 1, 0);
                  }
                  rowY += Text.fontHeight(2) + GMIDlet.imageHeight(4) + 8;
               }
               // Help box of four lines per page with the helper sprite at its left;
               // `scrollOffset` is the first line shown, and the arrows show that more lines lie
               // above or below.
               if (messageLines != null) {
                  int lineHeight = Text.fontHeight(2);
                  int boxHeight = 4 * lineHeight + 2;
                  GMIDlet.graphics.setColor(0);
                  GMIDlet.graphics.fillRect(0, 0, screenWidthPx, boxHeight);
                  sprites[7].draw(sprites[7].right(), boxHeight);
                  int textX = -sprites[7].left() + sprites[7].right() + 1;
                  int textY = 2;
                  for (int line = scrollOffset; line < messageLines.length && line < scrollOffset + 4; line++) {
                     Text.drawString(2, messageLines[line], textX, textY, Graphics.TOP | Graphics.LEFT);
                     textY += lineHeight;
                  }
                  int arrowHalf = GMIDlet.imageWidth(31) / 2;
                  if (scrollOffset > 0) {
                     GMIDlet.drawTile(31, centerX - arrowHalf - 1, screenHeightPx - arrowHalf - 1, 1, 2, 0, 0);
                  }
                  if (scrollOffset < messageLines.length - 4) {
                     GMIDlet.drawTile(31, centerX + arrowHalf + 1, screenHeightPx - arrowHalf - 1, 1, 2, 0, 1);
                  }
               }
            } else if ((currentMenu.flags & 0x100) != 0) {
               String title = texts[36] + " " + (levelIndex + 1);
               int frameWidth = GMIDlet.imageWidth(10);
               int frameHeight = GMIDlet.imageHeight(10);
               int frameX = centerX - (frameWidth >> 1) + 2;
               int frameY = currentMenu.y;
               Text.drawString(2, title, frameX, frameY, Graphics.TOP | Graphics.LEFT);
               frameY += 12;
               GMIDlet.drawImageIndex(10, frameX, frameY, Graphics.TOP | Graphics.LEFT);
               if (levelIndex > maxLevelReached) {
                  GMIDlet.drawImageIndex(8, centerX, frameY + (frameHeight >> 1) - (GMIDlet.imageHeight(8) >> 1), Graphics.TOP | Graphics.HCENTER);
               }
               int areaTop = frameY + frameHeight;
               int areaHeight = screenHeightPx - 22 - GMIDlet.imageHeight(41) - areaTop;
               // `trackBounds` from `loadLevel` hold min x, min y, max x and max y of the outline.
               // The midpoint of x is centred on screen, and the outline is centred vertically in
               // the free area, or pinned to its top when it is taller than that area.
               int trackX = centerX - (Game.trackBounds[2] + Game.trackBounds[0]) / 2;
               int margin = (areaHeight - (Game.trackBounds[3] - Game.trackBounds[1])) / 2;
               if (margin < 0) {
                  margin = 0;
               }
               int trackY = areaTop - Game.trackBounds[1] + margin;
               // Two offset draws in the first colour form a shadow, then four one-pixel offsets
               // in the second colour thicken the line; only the first of those passes gets the
               // flag set to true.
               Game.drawTrack(trackX + 1, trackY, 0, false);
               Game.drawTrack(trackX, trackY + 1, 0, false);
               for (int i = 0; i < 2; i++) {
                  Game.drawTrack(trackX - 1 + i, trackY, 16767744, i == 0);
                  Game.drawTrack(trackX, trackY - 1 + i, 16767744, false);
               }
               // The level menu shows left and right arrows while `Menu.hintCount` is below 5.
               if (currentMenu == levelMenu && Menu.hintCount < 5) {
                  int arrowWidth = GMIDlet.imageWidth(31);
                  int arrowHalf = arrowWidth >> 1;
                  int arrowX = 2 * arrowWidth;
                  GMIDlet.drawTile(31, arrowX, areaTop + (areaHeight >> 1) - arrowHalf, 2, 1, 0, 0);
                  GMIDlet.drawTile(31, screenWidthPx - arrowX, areaTop + (areaHeight >> 1) - arrowHalf, 2, 1, 1, 0);
               }
            } else if (currentMenu.id == 35) {
               if (GMIDlet.images[30] != null) {
                  GMIDlet.drawImageIndex(30, (screenWidthPx - GMIDlet.imageWidth(30)) / 2 + 17, currentMenu.y + 20, Graphics.TOP | Graphics.LEFT);
               }
            } else if ((currentMenu.flags & 0x20) != 0) {
               Popup.draw();
            } else if (currentMenu.id == 40) {
               if (sprites[Game.racers[2].id] != null) {
                  sprites[Game.racers[2].id].draw(0, 0);
               }
               if (sprites[Game.racers[1].id] != null) {
                  sprites[Game.racers[1].id].draw(0, 0);
               }
               if (sprites[Game.racers[0].id] != null) {
                  sprites[Game.racers[0].id].draw(0, 0);
                  sprites[Game.racers[0].id].animate();
               }
            } else {
               byte tipSprite;
               // Tip menus pick the sprite for the current `tipStep` from the intro or final
               // table; slot numbers of 0 or below draw nothing.
               if ((currentMenu.id == 41 || currentMenu.id == 42)
                     && (tipSprite = (levelIndex >= levelCount ? finalTipSprites : introTipSprites)[tipStep]) > 0
                     && sprites[tipSprite] != null) {
                  sprites[tipSprite].draw(0, 0);
                  sprites[tipSprite].animate();
               }
            }
         } else {
            // Car screens: the name is drawn at the bottom, and the car template is placed using
            // its height from the top and bottom bounds.
            int spriteHeight = -Sprite.templates[selectedCar].top() + Sprite.templates[selectedCar].bottom();
            int baseY = currentMenu.top + spriteHeight - 10;
            int savedCar = 0;
            // The unlock screen shows `Game.newCar` by putting it into `selectedCar` for this
            // frame. The value saved here is put back at 501, because the unlock menu is never
            // `carMenu`.
            if (currentMenu.id == 30) {
               savedCar = selectedCar;
               selectedCar = Game.newCar;
            }
            Text.drawString(0, carNames[selectedCar], centerX, screenHeightPx - 22, Graphics.TOP | Graphics.HCENTER);
            synchronized (drawLock) {
               Sprite.templates[selectedCar].draw(0, baseY);
               // The car drives in from the right edge. Once it reaches the centre while running
               // animation 0 it stops and plays animation 1, and the pointer starts. When that
               // animation ends (state -1) it plays animation 2.
               if (Sprite.templates[selectedCar].x <= centerX) {
                  if (Sprite.templates[selectedCar].state == 0) {
                     Sprite.templates[selectedCar].speed = 0;
                     Sprite.templates[selectedCar].play(1, false);
                     if (pointerSprite != null) {
                        pointerSprite.play(0, false);
                     }
                  } else if (Sprite.templates[selectedCar].state == -1) {
                     Sprite.templates[selectedCar].play(2, false);
                  }
               }
               Sprite.templates[selectedCar].animate();
            }
            if (currentMenu == carMenu) {
               if (pointerSprite != null && Sprite.templates[selectedCar] != null && pointerSprite.state != -1) {
                  pointerSprite.draw(Sprite.templates[selectedCar].x, baseY);
                  pointerSprite.animate();
               }
               // Arrows hint that left and right change the car; they appear after the car has
               // settled and while hints remain.
               if ((Sprite.templates[selectedCar].state == -1 || Sprite.templates[selectedCar].state == 2) && Menu.hintCount < 5) {
                  int arrowHalf = GMIDlet.imageWidth(31) / 2;
                  GMIDlet.drawTile(31, 30, screenHeightPx - 11 - arrowHalf, 2, 1, 0, 0);
                  GMIDlet.drawTile(31, screenWidthPx - 30 - arrowHalf, screenHeightPx - 11 - arrowHalf, 2, 1, 1, 0);
               }
               // A lock image covers cars above `unlockedCars` in career mode, or while no best
               // score is recorded.
               if (selectedCar > unlockedCars && (careerMode || bestScore <= 0)) {
                  GMIDlet.drawImageIndex(8, centerX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
               }
               int barX = screenWidthPx - 151 >> 1;
               int barY = baseY + (Text.fontHeight(2) + 3);
               animTick++;
               String unit = texts[77];
               if (GMIDlet.getSetting(64) != 0) {
                  unit = texts[76];
               }
               int iconsY = drawStatBar(barX, drawStatBar(barX, barY, 2, 0, unit), 3, 1, "s");
               Text.drawString(2, uiTexts[4], barX, iconsY, Graphics.BOTTOM | Graphics.LEFT);
               int shown = 0;
               // One icon per active ability, packed left to right with a 2-pixel gap, so the gaps
               // follow the count of active abilities, not their indexes.
               for (int i = 0; i < 6; i++) {
                  if (Game.activeAbilities[i]) {
                     GMIDlet.drawTile(23, barX + shown * (GMIDlet.imageWidth(23) / 6 + 2), iconsY, 6, 1, i, 0);
                     shown++;
                  }
               }
            } else {
               selectedCar = savedCar;
            }
         }

         // Menus with flag 0x10 paint under `drawLock`, like the car template above.
         if ((currentMenu.flags & 0x10) != 0) {
            synchronized (drawLock) {
               currentMenu.paint(GMIDlet.graphics);
            }
         } else {
            currentMenu.paint(GMIDlet.graphics);
         }

         // Flag 0x40 adds the profile name bottom-left; with flag 0x80 it names `pendingSlot`
         // instead of `currentSlot`, as on the slot action menu.
         if ((currentMenu.flags & 0x40) != 0) {
            GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
            Text.drawString(0, slotLabel((currentMenu.flags & 0x80) != 0 ? pendingSlot : currentSlot), 2, screenHeightPx - 22 - 9, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

      GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
      // The loading bar overlays a race start (phase 4) and the logo screen; during phase 2 it
      // sits near the bottom edge.
      if (phase == 4 || loading) {
         drawLoadBar(screenWidth / 2, phase != 2 ? centerY : screenHeightPx - 10);
      }
   }

   /**
    * Draws a 101-pixel bar and a value box beside it, and returns the y for the next row.
    */
   private final int drawStatBar(int x, int y, int labelIndex, int stat, String unit) {
      GMIDlet.graphics.setColor(69923);
      GMIDlet.graphics.fillRect(x, y, 101, 5);
      GMIDlet.graphics.fillRect(x + 101, y - 7, 50, 12);
      GMIDlet.graphics.setColor(7557433);
      GMIDlet.graphics.drawRect(x, y, 101, 5);
      GMIDlet.graphics.drawRect(x + 101, y - 7, 50, 12);
      // The value is read twice for speed. The boosted value fills the bar, while the text is the
      // base value plus 15 percent, scaled by the car's speed factor in tenths, and converted to
      // miles when `texts[76]` is chosen. For base 100 and factor 12: 115, then 138, then 85 in
      // miles.
      int value = Game.statValue(stat, selectedCar, true);
      int shown = value;
      String decimals = " ";
      if (stat == 0) {
         int base = Game.statValue(stat, selectedCar, false);
         int boosted = base + base * 15 / 100;
         shown = boosted * Car.speedFactors[selectedCar] / 10;
         if (unit.equals(texts[76])) {
            shown = shown * 1000 / 1609;
         }
      } else if (stat == 1) {
         int tenths = value * 84 / 100;
         decimals = "." + tenths % 10 + " ";
         shown = tenths / 10;
      }
      // The bar grows 6 units per frame until it is within 6 of the target, then shows the target
      // itself.
      if (barProgress[stat] + 6 < value) {
         value = barProgress[stat];
         barProgress[stat] += 6;
      }
      GMIDlet.graphics.setColor(16571140);
      // `16 * value >> 4` equals `value`, so a full bar is 100 pixels inside the 101-pixel frame.
      GMIDlet.graphics.fillRect(x + 1, y + 1, 16 * value >> 4, 4);
      Text.drawString(2, uiTexts[labelIndex], x, y, Graphics.BOTTOM | Graphics.LEFT);
      Text.drawString(2, unit != null ? shown + decimals + unit : Integer.toString(shown), x + 101 + 25, y - 7, Graphics.TOP | Graphics.HCENTER);
      return y + 5 + Text.fontHeight(2) + 5;
   }

   /**
    * Called on the thread that shows the canvas. With `phase` at 1, `run` sets the display and
    * starts `gameThread`, then returns here.
    */
   public final void start() {
      screenWidth = getWidth();
      run();
   }

   public final void showNotify() {
      showTime = System.currentTimeMillis();
   }

   /**
    * Clearing `showTime` makes `waitForShow` block until `showNotify`. Sound is stopped and a
    * running race paused, so the race loop opens the pause menu when play resumes.
    */
   public final void hideNotify() {
      hideTime = System.currentTimeMillis();
      showTime = 0L;
      musicRestartTime = Long.MAX_VALUE;
      GMIDlet.stopSound();
      if (game != null) {
         game.pause();
      }
   }

   /**
    * Reads record 1 of the options store. Returns true when no record could be read, which `run`
    * treats as the first start. A store that cannot be read is deleted so the next save starts
    * clean.
    */
   private final boolean loadOptions() {
      DataInputStream stream = null;
      RecordStore store = null;
      boolean missing = true;
      try {
         store = RecordStore.openRecordStore("Cars2_op", false);
         stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         missing = false;
      } catch (Exception e1) {
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e2) {
            }
         }
         if (missing) {
            try {
               RecordStore.deleteRecordStore("Cars2_op");
            } catch (Exception e2) {
            }
         }
      }

      // Defaults go in first. If `stream` is null, or the record is short, a read throws and the
      // catch resets scores, language, progress limit and setting 3 instead.
      resetScores();
      try {
         // Record layout: option bits, language index, five scores each followed by a name, the
         // profile block from `readSlots`, then the timestamps and token from `Settings`.
         GMIDlet.options = stream.readByte();
         langIndex = stream.readByte();
         for (int i = 0; i < 5; i++) {
            scores[i] = stream.readInt();
            scoreNames[i] = stream.readUTF();
         }
         readSlots(stream);
         Settings.installTime = stream.readLong();
         Settings.firstKeyTime = stream.readInt();
         Settings.token = stream.readInt();
      } catch (Exception e1) {
         resetScores();
         langIndex = -1;
         maxLevelReached = 2;
         GMIDlet.setSetting(3, 2);
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e2) {
            }
         }
      }
      return missing;
   }

   /**
    * Writes the same layout `loadOptions` reads into record 1, adding the record when the store is
    * empty. Any failure while storing deletes the store.
    */
   public final void saveOptions() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream(150);
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(GMIDlet.options);
         out.writeByte(langIndex);
         for (int i = 0; i < 5; i++) {
            out.writeInt(scores[i]);
            if (scoreNames[i] != null) {
               out.writeUTF(scoreNames[i]);
            } else {
               out.writeUTF("");
            }
         }
         // The active profile is serialized first so that `writeSlots` stores its latest progress.
         saveSlot();
         writeSlots(out);
         out.writeLong(Settings.installTime);
         out.writeInt(Settings.firstKeyTime);
         out.writeInt(Settings.token);
         bytes.close();
         out.close();
         byte[] data = bytes.toByteArray();
         boolean failed = false;
         RecordStore store = null;
         try {
            store = RecordStore.openRecordStore("Cars2_op", true);
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } catch (Exception e1) {
            failed = true;
         } finally {
            try {
               if (store != null) {
                  store.closeRecordStore();
               }
               if (failed) {
                  RecordStore.deleteRecordStore("Cars2_op");
               }
            } catch (RecordStoreException e2) {
            }
         }
      } catch (IOException e1) {
      }
   }

   /**
    * Stores the editor grid in record `trackSlot` of the track store. The header is a leading 1,
    * the closed flag, start heading, theme, then start, view and cursor positions and the cursor
    * heading. After that come four bytes per laid cell: row, column, piece and heading.
    */
   public final void saveTrack(boolean closed) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(1);
         out.writeByte(closed ? 1 : 0);
         out.writeByte(startDirection);
         out.writeByte(trackTheme);
         out.writeByte(startX);
         out.writeByte(startY);
         out.writeByte(viewX);
         out.writeByte(viewY);
         out.writeByte(cursorX);
         out.writeByte(cursorY);
         out.writeByte(cursorDirection);
         for (int row = 0; row < board.length; row++) {
            for (int col = 0; col < board[row].length; col++) {
               // Empty cells (negative) and preview cells (bit 0x10000) are skipped, so only laid
               // pieces are stored; coordinates below 40 fit in a byte.
               if (board[row][col] >= 0 && (board[row][col] & 0x10000) == 0) {
                  out.writeByte(row);
                  out.writeByte(col);
                  out.writeByte(board[row][col] & 0xff);
                  out.writeByte(board[row][col] >> 8 & 0xff);
               }
            }
         }
         bytes.close();
         out.close();
         byte[] data = bytes.toByteArray();
         boolean failed = false;
         RecordStore store = null;
         try {
            store = RecordStore.openRecordStore("Cars2_te", true);
            // A new store gets three one-byte placeholder records, ids 1 to 3, so `setRecord` can
            // address any slot.
            if (store.getNumRecords() == 0) {
               store.addRecord(new byte[]{0}, 0, 1);
               store.addRecord(new byte[]{0}, 0, 1);
               store.addRecord(new byte[]{0}, 0, 1);
            }
            store.setRecord(trackSlot, data, 0, data.length);
         } catch (Exception e1) {
            failed = true;
         } finally {
            try {
               if (store != null) {
                  store.closeRecordStore();
               }
               if (failed) {
                  RecordStore.deleteRecordStore("Cars2_te");
               }
            } catch (RecordStoreException e2) {
            }
         }
      } catch (IOException e1) {
      }
   }

   /**
    * Loads the track in `trackSlot` onto `board`. The caller fills `board` with -1 first, because
    * only stored cells are written.
    */
   public final boolean loadTrack() {
      DataInputStream stream = null;
      RecordStore store = null;
      boolean missing = true;
      try {
         store = RecordStore.openRecordStore("Cars2_te", false);
         stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(trackSlot)));
         missing = false;
      } catch (Exception e1) {
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e2) {
            }
         }
         if (missing) {
            try {
               RecordStore.deleteRecordStore("Cars2_te");
            } catch (Exception e2) {
            }
         }
      }

      // The first byte is the leading 1 written by `saveTrack`, not the closed flag. A one-byte
      // placeholder reads 0 and then runs out, so the method returns true only for a track
      // actually saved.
      byte closed = 0;
      if (!missing) {
         try {
            closed = stream.readByte();
            trackClosed = stream.readByte();
            startDirection = stream.readByte();
            trackTheme = stream.readByte();
            startX = stream.readByte();
            startY = stream.readByte();
            viewX = stream.readByte();
            viewY = stream.readByte();
            cursorX = stream.readByte();
            cursorY = stream.readByte();
            cursorDirection = stream.readByte();
            // Cells are read four bytes at a time until the record runs out, which ends the loop
            // through `EOFException`.
            while (true) {
               byte row = stream.readByte();
               byte col = stream.readByte();
               byte piece = stream.readByte();
               byte direction = stream.readByte();
               board[row][col] = piece | direction << 8;
            }
         } catch (EOFException e1) {
         } catch (Exception e1) {
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException e2) {
               }
            }
         }
      }
      return !missing && closed == 1;
   }

   /**
    * Same first-byte test as `loadTrack`, without reading the cells; the slot menu uses it to
    * label each slot.
    */
   public static final boolean isTrackSaved(int slot) {
      RecordStore store = null;
      byte closed = 0;
      boolean missing = true;
      try {
         store = RecordStore.openRecordStore("Cars2_te", false);
         closed = store.getRecord(slot)[0];
         missing = false;
      } catch (Exception e1) {
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e2) {
            }
         }
      }
      return !missing && closed == 1;
   }

   // Follows the edited track from its start and rebuilds the segment list; returns 0 unless the loop closes.
   public static final int tracePath() {
      // Holds at most 160 entries, so a walk stops after 159 steps even if the loop has not
      // closed.
      byte[] segments = new byte[160];
      segments[0] = 0;
      int x = startX;
      int y = startY;
      // The start cell's heading lives in bits 8 and up; the walk moves one cell per step in the
      // current heading.
      int direction = board[y][x] >> 8;
      int repeats = 0;
      int count = 1;
      pathLength = 0;
      trackClosed = 0;
      for (int step = 1; step < segments.length; step++) {
         switch (direction) {
            case 0:
               x++;
               break;
            case 1:
               x++;
               y++;
               break;
            case 2:
               y++;
               break;
            case 3:
               x--;
               y++;
               break;
            case 4:
               x--;
               break;
            case 5:
               x--;
               y--;
               break;
            case 6:
               y--;
               break;
            case 7:
               x++;
               y--;
               break;
            default:
               break;
         }
         if (x == startX && y == startY) {
            trackClosed = 1;
            break;
         }
         // An empty cell is -1: the low byte 255 minus 1 is 254, which is -2 as a byte, so the
         // walk stops there, as it does off the grid.
         if (y < 0 || y >= 40 || x < 0 || x >= 40 || (byte) ((board[y][x] & 0xff) - 1) < 0) {
            break;
         }
         int pieceLength = 1;
         // Segments 1 to 8 are diagonal curve cells. Consecutive equal cells are counted, and only
         // every `pieceLength`-th repeat adds a segment: for segment 1, with `pieceLength` 4, a
         // run of nine cells appends at its first, fifth and ninth cells.
         if ((board[y][x] & 0xff) - 1 >= 1 && (board[y][x] & 0xff) - 1 <= 8) {
            switch (segments[count - 1]) {
               case 1:
               case 5:
                  pieceLength = 4;
                  break;
               case 2:
               case 6:
                  pieceLength = 3;
                  break;
               case 3:
               case 7:
                  pieceLength = 2;
                  break;
               default:
                  break;
            }
            if (segments[count - 1] == (board[y][x] & 0xff) - 1) {
               repeats++;
            } else {
               repeats = 0;
            }
            if (repeats >= pieceLength) {
               repeats = 0;
            }
         } else {
            repeats = 0;
         }
         // The heading changes only on cells that append a segment.
         if (repeats == 0) {
            direction = board[y][x] >> 8;
            segments[count] = (byte) ((board[y][x] & 0xff) - 1);
            count++;
         }
      }
      // `path` keeps the walk even when it is open, but the returned count is 0 unless the walk
      // came back to the start.
      path = new byte[count];
      for (int i = 0; i < count; i++) {
         path[i] = segments[i];
         pathLength += pathTiles[path[i]].length;
      }
      if (trackClosed != 1) {
         count = 0;
      }
      return count;
   }

   /**
    * Career mode only. Moves on to the next level, or the next bonus stage after a bonus race,
    * takes a `Game` snapshot while levels remain, then records the score and saves everything.
    */
   public final void advanceLevel() {
      if (careerMode) {
         if (Game.bonusRace) {
            bonusStage++;
         } else {
            levelIndex++;
         }
         // Demo mode never raises the unlocked level limit.
         if (!demoMode && levelIndex > maxLevelReached) {
            maxLevelReached = levelIndex;
         }
         if (levelIndex <= levelCount) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
               Game.saveState(out);
               savedLevel = bytes.toByteArray();
            } catch (IOException e1) {
            } finally {
               try {
                  out.close();
               } catch (IOException e2) {
               }
            }
         }
         recordScore(Game.stats[2]);
         saveOptions();
      }
   }

   /**
    * Marks every polyline part drawn since the last call as having no previous point, so the next
    * `drawShape` starts each line afresh instead of joining it to an old position.
    */
   public static final void resetShapeLines() {
      for (int i = 0; i < shapeCount; i++) {
         shapeBuffer[i][5] = 32001;
      }
      shapeCount = 0;
   }

   /**
    * Draws one vector shape at x,y with every coordinate divided by `scale`. Parts are drawn in
    * order, so later parts cover earlier ones.
    */
   public static final void drawShape(Graphics graphics, int shape, int x, int y, int scale, int lightX, int lightY) {
      short[][] parts = shapeFrames[shape];
      int count = parts.length;
      if (scale == 0) {
         scale = 1;
      }
      int lastColor = -1;
      int color = 4210752;
      // Blends each colour toward the tint by scale: channel = (c × (170 − scale/4) + tint ×
      // scale/4) / 160, capped at 255. At scale 8 a red of 200 gives (200 × 168 + 10 × 2) / 160 =
      // 210. `setColor` runs only when the raw colour changes from the previous part.
      int tint = scale >> 2;
      int keep = 170 - tint;
      for (int i = 0; i < count; i++) {
         short[] part = parts[i];
         // Colours are split across two shorts by `loadShapes`; masking the low half undoes its
         // sign extension.
         int rgb = (part[2] << 16) + (part[1] & 0xffff);
         if (lastColor != rgb) {
            int red = (rgb & 0xff0000) >> 16;
            int green = (rgb & 0xff00) >> 8;
            int blue = rgb & 0xff;
            int r = (red * keep + tintR * tint) / 160;
            if (r > 255) {
               r = 255;
            }
            int g = (green * keep + tintG * tint) / 160;
            if (g > 255) {
               g = 255;
            }
            int b = (blue * keep + tintB * tint) / 160;
            if (b > 255) {
               b = 255;
            }
            color = r << 16 & 0xff0000 | g << 8 & 0xff00 | b & 0xff;
            graphics.setColor(color);
            lastColor = rgb;
         }
         short type = part[0];
         switch (type) {
            case 1:
            // Types 1 and 4 hold corners. The negative width and height are forced to at most -1
            // and then negated, so a filled or outlined rectangle is always at least one pixel in
            // each direction.
            case 4: {
               int left = part[3] / scale;
               int top = part[4] / scale;
               int width = left - part[5] / scale;
               int height = top - part[6] / scale;
               if (width > -1) {
                  width = -1;
               }
               if (height > -1) {
                  height = -1;
               }
               if (type == 1) {
                  graphics.fillRect(x + left, y + top, -width, -height);
                  break;
               }
               graphics.drawRect(x + left, y + top, -width, -height);
               break;
            }
            case 2:
               graphics.drawLine(x + part[3] / scale, y + part[4] / scale, x + part[5] / scale, y + part[6] / scale);
               break;
            case 3:
               graphics.fillTriangle(x + part[3] / scale, y + part[4] / scale, x + part[5] / scale, y + part[6] / scale,
                     x + part[7] / scale, y + part[8] / scale);
               break;
            // Type 5 is a box with a darker wedge pointing toward the light point, clipped to a
            // strip a quarter of the depth wide. The strip goes on the right side when the box
            // centre lies left of `lightX`, otherwise on the left.
            case 5: {
               int left = part[3] / scale;
               int top = part[4] / scale;
               int width = part[5] / scale;
               int height = part[6] / scale;
               int depth = part[7] / scale;
               graphics.fillRect(x + left, y + top, width, height);
               // The wedge uses the current colour scaled to 128/255, roughly half brightness.
               graphics.setColor((color >> 16 & 0xff) * 128 / 255, (color >> 8 & 0xff) * 128 / 255,
                     (color & 0xff) * 128 / 255);
               // The caller's clip is saved and restored, because the wedge needs its own narrow
               // clip.
               int offset = x + left + (width >> 1) - lightX;
               int clipX = graphics.getClipX();
               int clipY = graphics.getClipY();
               int clipWidth = graphics.getClipWidth();
               int clipHeight = graphics.getClipHeight();
               if (offset < 0) {
                  graphics.setClip(x + left + width, y + top, depth >> 2, height);
                  graphics.fillTriangle(x + left + width, y + top, x + left + width, y + top + height, lightX, lightY);
               } else {
                  graphics.setClip(x + left - (depth >> 2), y + top, depth >> 2, height);
                  graphics.fillTriangle(x + left, y + top, x + left, y + top + height, lightX, lightY);
               }
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               break;
            }
            // Type 6 draws a trail. Entries 5 and 6 keep the screen point from the last draw, and
            // a line joins the new point to it. The 32001 marker means no point yet: the part is
            // then recorded in `shapeBuffer` so `resetShapeLines` can mark it again.
            case 6: {
               int px = part[3] / scale;
               int py = part[4] / scale;
               short lastX = part[5];
               if (lastX == 32001) {
                  shapeBuffer[shapeCount] = part;
                  shapeCount++;
               } else {
                  graphics.drawLine(x + px, y + py, lastX, part[6]);
               }
               part[5] = (short) (x + px);
               part[6] = (short) (y + py);
               break;
            }
            // Type 7 is a quadrilateral filled as two triangles that share the diagonal from the
            // first to the third corner.
            case 7: {
               int x1 = part[3] / scale;
               int y1 = part[4] / scale;
               int x2 = part[5] / scale;
               int y2 = part[6] / scale;
               int x3 = part[7] / scale;
               int y3 = part[8] / scale;
               int x4 = part[9] / scale;
               int y4 = part[10] / scale;
               graphics.fillTriangle(x + x1, y + y1, x + x2, y + y2, x + x3, y + y3);
               graphics.fillTriangle(x + x1, y + y1, x + x3, y + y3, x + x4, y + y4);
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Reads the shape resource into `shapeFrames`: a shape count, then per shape a part count and a
    * scale, then per part a type, a colour, an offset pair and a list of shorts.
    */
   private void loadShapes() {
      try {
         DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/vo"));
         short shapeTotal = stream.readShort();
         shapeBuffer = new short[16][];
         shapeFrames = new short[shapeTotal][][];
         for (int i = 0; i < shapeTotal; i++) {
            short partCount = stream.readShort();
            shapeFrames[i] = new short[partCount][];
            short scale = stream.readShort();
            for (int j = 0; j < partCount; j++) {
               short type = stream.readByte();
               int color = stream.readInt();
               short offsetX = stream.readShort();
               short offsetY = stream.readShort();
               short valueCount = stream.readShort();
               short[] values = new short[valueCount];
               for (int k = 0; k < valueCount; k++) {
                  values[k] = stream.readShort();
               }
               int extra = 0;
               if (type == 6) {
                  extra = 2;
               }
               // A part is stored as type, low and high colour halves, then the values. Type 6
               // gets two extra slots for the last drawn point.
               short[] part = new short[valueCount + 3 + extra];
               part[0] = type;
               part[1] = (short) (color & 0xffff);
               part[2] = (short) (color >> 16);
               // Types 5 and 6 offset only the first coordinate pair, as a position; the remaining
               // values are sizes or depths and are only scaled. Other types offset every x,y
               // pair.
               switch (type) {
                  case 5:
                  case 6:
                     for (int k = 0; k < 1; k++) {
                        part[k * 2 + 3] = (short) ((values[k * 2] + offsetX) * scale);
                        part[k * 2 + 3 + 1] = (short) ((values[k * 2 + 1] + offsetY) * scale);
                     }
                     for (int k = 2; k < valueCount; k++) {
                        part[k + 3] = (short) (values[k] * scale);
                     }
                     if (type == 6) {
                        part[valueCount + 3] = 32001;
                     }
                     break;
                  default: {
                     int pairs = valueCount / 2;
                     for (int k = 0; k < pairs; k++) {
                        part[k * 2 + 3] = (short) ((values[k * 2] + offsetX) * scale);
                        part[k * 2 + 3 + 1] = (short) ((values[k * 2 + 1] + offsetY) * scale);
                     }
                     break;
                  }
               }
               // Type 8 keeps value 4 unscaled and unoffset in entry 7.
               if (type == 8 && valueCount > 4) {
                  part[7] = values[4];
               }
               shapeFrames[i][j] = part;
            }
         }
         stream.close();
      } catch (Exception e1) {
      }
   }

   /**
    * Runs the program, stepping through `phase` until it becomes -1 and then destroying the
    * MIDlet.
    */
   public final void run() {
      long deadline = 0L;
      startTime = System.currentTimeMillis();
      while (phase != -1) {
         switch (phase) {
            // Phase 1 runs on the starting thread. It makes the canvas current and starts
            // `gameThread`, which re-enters `run` with `phase` already at 2.
            case 1:
               if (display.getCurrent() != this) {
                  display.setCurrent(this);
               }
               phase = 2;
               gameThread = new Thread(this);
               gameThread.start();
               return;
            // Loading. The splash shows first, then options, languages, the logo, frames, the
            // level file, sounds, sprites and shapes load in that order, each step advancing the
            // bar. The steps add up to 98 percent, so `loading` is cleared explicitly at the end.
            case 2: {
               runMode = 1;
               boolean firstStart = true;
               boolean chooseLanguage = true;
               try {
                  Game.setScreenSize(getWidth(), getHeight());
                  state = -2;
                  try {
                     DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/br"));
                     splashImage = GMIDlet.loadImage(stream, -1);
                     stream.close();
                  } catch (Exception e1) {
                  }
                  repaintNow();
                  firstStart = loadOptions();
                  tickLoading(7);
                  loadLangs();
                  // The language menu opens only when no language was saved and more than one is
                  // available.
                  chooseLanguage = langIndex < 0 && langCount > 1;
                  tickLoading(7);
                  try {
                     if (langIndex < 0) {
                        langIndex = 0;
                     }
                     String code = langCodes[langIndex];
                     String logoName = "sp_en";
                     // `indexOf` on the joined list picks a translated logo when the upper-cased
                     // code occurs anywhere in it; other languages use the English logo.
                     if ("BP;CZ;EL;PL;PT;RU;SN".indexOf(code.toUpperCase()) != -1) {
                        logoName = "sp__" + code;
                     }
                     DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(logoName));
                     logoImage = GMIDlet.loadImage(stream, -1);
                     stream.close();
                     loadTitleImage();
                  } catch (Exception e1) {
                  }
                  tickLoading(7);
                  // The intro screens end no earlier than 10 seconds after start: 3, 2 and 5
                  // seconds combined.
                  deadline = startTime + 3000L + 2000L + 5000L;
                  Menu.canvas = this;
                  DataInputStream frames = new DataInputStream(getClass().getResourceAsStream("/fr"));
                  GMIDlet.loadFrames(frames);
                  frames.close();
                  tickLoading(7);
                  DataInputStream levels = new DataInputStream(getClass().getResourceAsStream("/l"));
                  short levelTotal = levels.readShort();
                  levelTable = new int[levelTotal];
                  for (int i = 0; i < levelTotal; i++) {
                     levelTable[i] = levels.readShort();
                  }
                  byte imageFlags = levels.readByte();
                  short imageSlots = levels.readByte();
                  GMIDlet.initImages(imageSlots, imageFlags);
                  tickLoading(7);
                  int loaded = 0;
                  // Each image adds its share of 14 percent. The rounded differences add up to
                  // exactly 14 over all images.
                  while (loaded < GMIDlet.imageCount) {
                     GMIDlet.loadImageSet(levels, loaded++, -1, false);
                     tickLoading(14 * loaded / GMIDlet.imageCount - 14 * (loaded - 1) / GMIDlet.imageCount);
                  }
                  // The raw level count is corrected further down, once the bonus table is known.
                  levelCount = levels.readByte();
                  levels.readByte();
                  byte flagSpriteId = -1;
                  levelData = new byte[levels.readShort()];
                  levels.readFully(levelData);
                  Game.upgrades = new byte[2];
                  Game.baseUpgrades = new byte[2];
                  levels.readShort();
                  short tileCount = levels.readShort();
                  pathTiles = new byte[tileCount][];
                  for (int i = 0; i < tileCount; i++) {
                     pathTiles[i] = new byte[levels.readShort()];
                     levels.readFully(pathTiles[i]);
                  }
                  levels.readShort();
                  short edgeCount = levels.readShort();
                  pathEdges = new byte[edgeCount][];
                  for (int i = 0; i < edgeCount; i++) {
                     pathEdges[i] = new byte[levels.readShort()];
                     levels.readFully(pathEdges[i]);
                  }
                  backgroundIds = new byte[levels.readShort()];
                  levels.readFully(backgroundIds);
                  carHeights = new byte[levels.readShort()];
                  levels.readFully(carHeights);
                  trackIndices = new byte[levels.readShort()];
                  levels.readFully(trackIndices);
                  Car.speedFactors = new byte[levels.readShort()];
                  levels.readFully(Car.speedFactors);
                  Car.accelerationFactors = new byte[levels.readShort()];
                  levels.readFully(Car.accelerationFactors);
                  Car.handlingFactors = new byte[levels.readShort()];
                  levels.readFully(Car.handlingFactors);
                  trackDirections = new byte[levels.readShort()];
                  levels.readFully(trackDirections);
                  bonusIds = new byte[levels.readShort()];
                  levels.readFully(bonusIds);
                  maxBonus = -1;
                  for (int i = 0; i < bonusIds.length; i++) {
                     if (bonusIds[i] > maxBonus) {
                        maxBonus = bonusIds[i];
                     }
                  }
                  // Bonus levels and three more are taken off the raw count; for example 20 with
                  // `maxBonus` 2 leaves 14 regular levels.
                  levelCount -= maxBonus + 1;
                  levelCount -= 3;
                  extraCount = levels.readShort();
                  musicData = new byte[levels.readShort()];
                  levels.readFully(musicData);
                  byte carSpriteId = levels.readByte();
                  byte markerSpriteId = levels.readByte();
                  byte frameSpriteId = 0;
                  short extraEntries = levels.readShort();
                  // Tagged entries: tag 0 names the flag sprite, 1 the frame sprite used by
                  // `drawFrame`, 2 the `spriteIndices` table; the loop reads no data for other
                  // tags.
                  while (--extraEntries >= 0) {
                     switch (levels.readByte()) {
                        case 0:
                           flagSpriteId = levels.readByte();
                           continue;
                        case 1:
                           frameSpriteId = levels.readByte();
                           continue;
                        case 2:
                           spriteIndices = new byte[levels.readShort()];
                           levels.readFully(spriteIndices);
                           continue;
                        default:
                           continue;
                     }
                  }
                  tickLoading(7);
                  GMIDlet.loadSounds(levels);
                  levels.close();
                  // Sprite templates are numbered by their order in the resource.
                  DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/spr"));
                  short spriteCount = spriteStream.readShort();
                  Sprite.allocate(spriteCount);
                  for (int i = 0; i < spriteCount; i++) {
                     Sprite sprite = new Sprite();
                     sprite.load(spriteStream);
                     sprite.id = i;
                     Sprite.templates[i] = sprite;
                     tickLoading(14 * (i + 1) / spriteCount - 14 * i / spriteCount);
                  }
                  spriteStream.close();
                  tickLoading(7);
                  // Game and frame sprites are copies of templates; `setAnimation(-1)` is called
                  // before each copy is shown.
                  Game.markerSprite = new Sprite(Sprite.templates[markerSpriteId]);
                  Game.markerSprite.setAnimation(-1);
                  for (int i = 0; i < Game.carSprites.length; i++) {
                     Game.carSprites[i] = new Sprite(Sprite.templates[carSpriteId]);
                  }
                  Game.flagSprite = new Sprite(Sprite.templates[flagSpriteId]);
                  Game.flagSprite.setAnimation(-1);
                  Game.flagSprite.reset();
                  Game.flagSprite.visible = false;
                  Game.flagSprite.play(0, false);
                  overlaySprite = new Sprite(Sprite.templates[frameSpriteId]);
                  overlaySprite.setAnimation(-1);
                  Game.initialize(getWidth(), getHeight(), levelCount);
                  Menu.canvas = this;
                  loadShapes();
               } catch (IOException e1) {
               }
               tickLoading(7);
               loadTexts(true);
               noticeLines = Menu.wrapText(uiTexts[66], getWidth(), 2);
               tickLoading(7);
               titleMenu = buildMenu(8, null);
               pauseMenu = buildMenu(9, null);
               soundMenu = buildMenu(7, null);
               // A language code containing "bp" skips the notice screen and shortens the wait by
               // 5 seconds. Otherwise, when loading outlasted the deadline before the notice
               // appeared, 5 seconds are added so it can still be read.
               long remaining = deadline - System.currentTimeMillis();
               if (bpLanguage) {
                  remaining -= 5000L;
               }
               if (remaining <= 0L && !bpLanguage && state != 0) {
                  remaining = 5000L;
               }
               while (remaining > 0L) {
                  try {
                     long elapsed = System.currentTimeMillis() - startTime;
                     // The splash switches to the logo after 2 seconds, and the logo to the notice
                     // after 7 seconds, freeing the images no longer needed.
                     if (state == -2 && elapsed > 2000L) {
                        state = -1;
                        loading = true;
                        splashImage = null;
                        repaintNow();
                     } else if (state == -1 && !bpLanguage && elapsed > 7000L) {
                        state = 0;
                        repaintNow();
                        logoImage = null;
                        GMIDlet.images[1] = null;
                     }
                     Thread.sleep(50L);
                     remaining -= 50L;
                  } catch (InterruptedException e1) {
                  }
               }
               pendingKey = 0;
               firstRun = firstStart;
               loadSlot();
               tickLoading(7);
               loading = false;
               state = 2;
               // The first screen is the language menu when one must be chosen. A first start goes
               // to the notice menu built over the profile list, and any other start goes to the
               // sound prompt.
               if (chooseLanguage) {
                  languageMenu = buildMenu(10, null);
                  showMenu(languageMenu);
               } else if (firstStart) {
                  showMenu(buildMenu(27, buildMenu(1, null)));
               } else {
                  showMenu(soundMenu);
               }
               GMIDlet.images[2] = null;
               GMIDlet.images[3] = null;
               GMIDlet.images[1] = null;
               logoImage = null;
               phase = 3;
               continue;
            }
            // Menu frames run about 70 ms apart: with one queued key handled and the frame drawn
            // in 20 ms, the loop waits the remaining 50 ms.
            case 3:
               while (phase == 3) {
                  waitForShow();
                  long frameStart = System.currentTimeMillis();
                  if (System.currentTimeMillis() > musicRestartTime) {
                     musicRestartTime = Long.MAX_VALUE;
                     GMIDlet.playMusic(0);
                  }
                  int key = pendingKey;
                  pendingKey = 0;
                  if (key != 0) {
                     handleKey(key);
                  }
                  repaintNow();
                  long elapsed = System.currentTimeMillis() - frameStart;
                  Thread.yield();
                  if (elapsed < 70L) {
                     synchronized (waitLock) {
                        try {
                           waitLock.wait(70L - elapsed);
                        } catch (InterruptedException e1) {
                        }
                     }
                  }
               }
               continue;
            // Phase 4 starts the race set up by `launchRaceCommand`; music plays only if no hide
            // is waiting to be handled.
            case 4:
               game.start();
               phase = 5;
               pendingKey = 0;
               if (hideTime == 0L) {
                  GMIDlet.playMusic(1);
               }
               continue;
            case 5:
               while (phase == 5) {
                  boolean wasHidden = waitForShow();
                  // Ticks the race until `tick` reports the end. A return from hiding, or the soft
                  // key -6 when the game does not take it, leaves the loop and opens the pause
                  // menu instead.
                  if (!wasHidden && (pendingKey != -6 || game.softKeyEnabled)) {
                     if (game != null) {
                        if (game.tick()) {
                           if (game != null) {
                              game.stop();
                           }
                           game = null;
                           phase = 3;
                           break;
                        }
                        continue;
                     }
                     phase = 3;
                     break;
                  }
                  pendingKey = 0;
                  phase = 3;
                  game.pause();
                  pauseMenu.layout();
                  showMenu(pauseMenu);
                  // After a hide, `hideNotify` has already stopped the sound.
                  if (!wasHidden) {
                     GMIDlet.stopSound();
                  }
                  break;
               }
               continue;
            default:
               continue;
         }
      }
      midlet.notifyDestroyed();
   }

   /**
    * Returns true after the canvas was hidden since the last call, blocking until it is shown
    * again. In the menus it also schedules the menu music one second after the canvas reappears.
    */
   public final boolean waitForShow() {
      if (hideTime > 0L) {
         hideTime = 0L;
         while (showTime <= 0L) {
            synchronized (waitLock) {
               try {
                  waitLock.wait(100L);
               } catch (InterruptedException e1) {
               }
            }
         }
         if (state == 2 && game == null) {
            musicRestartTime = showTime + 1000L;
         }
         return true;
      }
      return false;
   }

   /**
    * Loads background image set `n` from resource `/bgs` plus the number into image slot 10,
    * dropping the previous one first.
    */
   public final void loadBackground(int background) {
      try {
         DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bgs" + background));
         try {
            GMIDlet.images[10] = null;
            GMIDlet.loadImageSet(stream, 10, 0, false);
         } catch (IOException e1) {
         }
         stream.close();
      } catch (IOException e1) {
      }
   }

   /**
    * Builds the race track from a segment list. Test drives use the edited `path`; otherwise the
    * length and segments are read from `stream`, which `seekLevel` has positioned at the level.
    */
   public static final void loadLevel(int track, DataInputStream stream) {
      try {
         if (testDrive) {
            Game.segments = path;
            Game.startDirection = startDirection;
         } else {
            Game.startDirection = trackDirections[track];
            Game.trackLength = stream.readShort();
            Game.segments = new byte[Game.trackLength];
            stream.readFully(Game.segments, 0, Game.trackLength);
         }
         // The track length is recounted in tiles, replacing the segment count read from the
         // stream.
         int length = 0;
         for (int i = 0; i < Game.segments.length; i++) {
            byte segment = Game.segments[i];
            length += pathTiles[segment].length;
         }
         Game.trackLength = length;
         Game.trackTiles = new byte[length];
         Game.trackEdges = new byte[length];
         Game.trackBounds = new int[4];
         int[] offset = new int[2];
         int distance = 0;
         int direction = Game.startDirection;
         int position = 0;
         for (int i = 0; i < Game.segments.length; i++) {
            byte segment = Game.segments[i];
            int tiles = pathTiles[segment].length;
            System.arraycopy(pathTiles[segment], 0, Game.trackTiles, position, tiles);
            System.arraycopy(pathEdges[segment], 0, Game.trackEdges, position, tiles);
            // Each segment advances the outline point by whole tiles: 4, 3 or 2 tiles for the
            // curve types, 1 for the others. Types 9 and 10 turn one step counter-clockwise first,
            // and types 11 and 12 one step clockwise.
            switch (segment) {
               case 0:
               case 4:
               case 8:
                  distance = Game.tileScale;
                  break;
               case 1:
                  distance = 4 * Game.tileScale;
                  break;
               case 2:
                  distance = 3 * Game.tileScale;
                  break;
               case 3:
                  distance = 2 * Game.tileScale;
                  break;
               case 5:
                  distance = 4 * Game.tileScale;
                  break;
               case 6:
                  distance = 3 * Game.tileScale;
                  break;
               case 7:
                  distance = 2 * Game.tileScale;
                  break;
               case 9:
               case 10:
                  distance = Game.tileScale;
                  direction--;
                  break;
               case 11:
               case 12:
                  distance = Game.tileScale;
                  direction++;
                  break;
               default:
                  break;
            }
            // Masking keeps the heading within 0 to 7, so 0 minus 1 becomes 7.
            direction &= 7;
            Game.moveInDirection(direction, offset, distance);
            // `trackBounds` holds min x, min y, max x and max y, all starting at 0, which keeps
            // the starting point inside the box.
            if (offset[0] > 0) {
               if (offset[0] > Game.trackBounds[2]) {
                  Game.trackBounds[2] = offset[0];
               }
            } else if (offset[0] < Game.trackBounds[0]) {
               Game.trackBounds[0] = offset[0];
            }
            if (offset[1] > 0) {
               if (offset[1] > Game.trackBounds[3]) {
                  Game.trackBounds[3] = offset[1];
               }
            } else if (offset[1] < Game.trackBounds[1]) {
               Game.trackBounds[1] = offset[1];
            }
            position += tiles;
         }
      } catch (Exception e1) {
      }
   }

   public static final String longToString(long value) {
      return Long.toString(value);
   }

   /**
    * During a race, keys go straight to the game on the event thread. The soft key -6, when the
    * game does not accept it, is instead queued so the race loop opens the pause menu.
    */
   public final void KEYPRESSED(int keyCode) {
      if (state == 1 && (keyCode != -6 || game.softKeyEnabled)) {
         handleCheatKey(keyCode);
         game.keyPressed(keyCode);
         return;
      }
      pendingKey = keyCode;
   }

   public final void KEYRELEASED(int keyCode) {
      if (state == 1 && game != null) {
         game.keyReleased(keyCode);
      }
   }

   /**
    * Handles one queued key on the worker thread. It is synchronized with `loadTexts`, so a
    * language change cannot swap text tables in the middle of a key.
    */
   private synchronized void handleKey(int keyCode) {
      // The first key press ever stamps `firstKeyTime` and draws a random token; both are saved
      // with the options.
      if (Settings.firstKeyTime == 0) {
         Settings.firstKeyTime = (int) System.currentTimeMillis();
         Settings.token = Settings.randomBits(32);
      }
      handleCheatKey(keyCode);
      if (currentMenu != null) {
         boolean changed = false;
         // The title menu lays its icons in a row, so right and 6 act as down, and left and 4 as
         // up.
         if (currentMenu.id == 8) {
            if (keyCode != -4 && keyCode != KEY_NUM6) {
               if (keyCode == -3 || keyCode == KEY_NUM4) {
                  keyCode = -1;
               }
            } else {
               keyCode = -2;
            }
            currentMenu.keyPressed(keyCode);
         } else if (currentMenu == carMenu) {
            // In the car menu, left and right cycle cars 0 to 5 with wrap-around, fire keys go to
            // the menu, and 5 acts as fire.
            if (keyCode != -3 && keyCode != -4 && keyCode != KEY_NUM4 && keyCode != KEY_NUM6) {
               if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
                  if (keyCode == KEY_NUM5) {
                     currentMenu.keyPressed(-5);
                  }
               } else {
                  currentMenu.keyPressed(keyCode);
               }
            } else {
               for (int i = 0; i < barProgress.length; i++) {
                  barProgress[i] = 0;
               }
               Sprite.templates[selectedCar].release();
               if (keyCode != -3 && keyCode != KEY_NUM4) {
                  if (++selectedCar >= 6) {
                     selectedCar = 0;
                  }
               } else if (--selectedCar < 0) {
                  selectedCar = 5;
               }
               // Car 0 races with the owned abilities. Any other car gets only the ability whose
               // index equals its own.
               if (selectedCar == 0) {
                  Game.activeAbilities = Game.ownedAbilities;
               } else {
                  Game.activeAbilities = new boolean[6];
                  Game.activeAbilities[selectedCar] = true;
               }
               Sprite car = Sprite.templates[selectedCar];
               // Starting a race needs the car to be unlocked, so locked cars have no left
               // command.
               if (selectedCar <= unlockedCars) {
                  carMenu.leftCommand = raceCommand;
               } else {
                  carMenu.leftCommand = null;
               }
               // The car restarts its drive-in from the right edge, which `paint` then stops at
               // the centre.
               car.animation = 0;
               car.direction = 1;
               car.setAnimation(car.animation);
               Sprite.templates[selectedCar].speed = -15;
               Sprite.templates[selectedCar].play(0, false);
               Sprite.templates[selectedCar].animate();
               car.reset();
               car.visible = true;
               car.timer = 0;
               car.x = screenWidthPx;
               car.speed = -10;
               car.play(0, false);
               carMenu.layout();
               changed = true;
            }
         } else if (currentMenu == levelMenu) {
            if (keyCode != -3 && keyCode != -4 && keyCode != KEY_NUM4 && keyCode != KEY_NUM6) {
               currentMenu.keyPressed(keyCode);
            } else {
               // Left and right step through the regular levels with wrap-around, then reload the
               // background and the track outline for the preview. The tile scale drops from 3 to
               // 2 on screens under 221 pixels high.
               if (keyCode != -3 && keyCode != KEY_NUM4) {
                  if (++levelIndex >= levelCount) {
                     levelIndex = 0;
                  }
               } else if (--levelIndex < 0) {
                  levelIndex = levelCount - 1;
               }
               loadBackground(backgroundIds[levelIndex]);
               try {
                  DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/trx"));
                  Game.seekLevel(stream, levelIndex);
                  Game.tileScale = 3;
                  if (screenHeightPx < 221) {
                     Game.tileScale--;
                  }
                  loadLevel(trackIndices[levelIndex], stream);
                  stream.close();
               } catch (Exception e1) {
               }
               // `texts[37]` shows the locked notice; it is blanked for open levels and restored
               // from `lockedText` for locked ones.
               if (levelIndex <= maxLevelReached) {
                  texts[37] = "";
                  levelMenu.leftCommand = selectTrackCommand;
               } else {
                  texts[37] = lockedText;
                  levelMenu.leftCommand = null;
               }
               levelMenu.layout();
               changed = true;
            }
         } else if (currentMenu.id == 17) {
            // In the upgrade menu, right, 6 or 5 buys when no help is shown; every other key, or
            // any key while help is shown, is handled below.
            if (keyCode != -4 && keyCode != KEY_NUM6 && keyCode != KEY_NUM5 || messageLines != null) {
               if (keyCode != -3 && keyCode != KEY_NUM4) {
                  if (keyCode != -1 && keyCode != KEY_NUM2) {
                     if (keyCode != -2 && keyCode != KEY_NUM8) {
                        currentMenu.keyPressed(keyCode);
                     } else {
                        // While the help text is up, down pages forward four lines and hides the
                        // help after the last page; up pages back.
                        if (!upgradeHelpShown) {
                           scrollOffset += 4;
                           if (scrollOffset >= messageLines.length) {
                              upgradeHelpShown = true;
                              messageLines = null;
                           }
                           return;
                        }
                        // Moving to another row puts the cursor on that row's last filled slot.
                        cursorRow++;
                        if (cursorRow >= upgradeSlots.length) {
                           cursorRow = upgradeSlots.length - 1;
                        }
                        for (int i = 0; i < upgradeSlots[cursorRow].length; i++) {
                           if (upgradeSlots[cursorRow][i] > 0) {
                              cursorCol = i;
                           }
                        }
                     }
                  } else {
                     if (!upgradeHelpShown) {
                        scrollOffset -= 4;
                        if (scrollOffset < 0) {
                           scrollOffset = 0;
                        }
                        return;
                     }
                     cursorRow--;
                     if (cursorRow < 0) {
                        cursorRow = 0;
                     }
                     for (int i = 0; i < upgradeSlots[cursorRow].length; i++) {
                        if (upgradeSlots[cursorRow][i] > 0) {
                           cursorCol = i;
                        }
                     }
                  }
               } else {
                  // Left can only take back upgrades bought during this visit. The cursor stops at
                  // the level owned on entry, `Game.baseUpgrades`, and each step back refunds 3
                  // points and removes 30 score. With 2 owned, buying puts the cursor at 3, and
                  // left returns it to 2; a second left stays at 2.
                  cursorCol--;
                  if (cursorCol < Game.baseUpgrades[cursorRow]) {
                     cursorCol = Game.baseUpgrades[cursorRow];
                  } else {
                     upgradeSlots[cursorRow][cursorCol + 1] = 0;
                     Game.stats[0] += 3;
                     Game.stats[2] -= 30;
                     Game.upgrades[cursorRow]--;
                  }
               }
            } else if (Game.stats[0] >= 3) {
               cursorCol++;
               if (cursorCol >= upgradeSlots[cursorRow].length) {
                  cursorCol = upgradeSlots[cursorRow].length - 1;
               } else {
                  upgradeSlots[cursorRow][cursorCol] = 2;
                  Game.stats[0] -= 3;
                  Game.stats[2] += 30;
                  Game.upgrades[cursorRow]++;
               }
            }
         } else if (currentMenu.id == 44) {
            handleEditorKey(keyCode);
         } else if ((currentMenu.flags & 0x20) != 0) {
            if (!Popup.handleKey(keyCode, currentMenu)) {
               currentMenu.keyPressed(keyCode);
            }
         } else {
            currentMenu.keyPressed(keyCode);
         }
         if (changed) {
            repaint();
         }
      }
   }

   /**
    * After the pound key, the next three key codes are collected as characters. MIDP number keys
    * and star use their character codes, so pressing 5, 6 and * gives "56*". The buffer empties
    * after three keys, whether or not the code matched.
    */
   private final void handleCheatKey(int keyCode) {
      if (cheatMode) {
         cheatBuffer.append((char) keyCode);
         if (cheatBuffer.length() == 3) {
            String code = cheatBuffer.toString();
            // Race codes move the player to the end of the last lap, or finish the race. Other
            // codes unlock levels or cars, switch car 0's extra abilities, delete the options
            // store, jump to the last career level, or add score, points or the `stats[1]` value.
            if (code.equals("56*") && game != null) {
               Game.player.lap = Game.lapCount - 1;
               Game.player.trackPosition = Game.trackLength;
               game.position = Game.trackLength;
               game.positionFixed = game.position << 4;
            } else if (code.equals("52*") && game != null) {
               game.finishRace(true);
            } else if (code.equals("46*")) {
               maxLevelReached = levelCount;
            } else if (code.equals("65*")) {
               unlockedCars = 5;
            } else if (code.equals("51*") && game != null) {
               Game.player.lap = 99;
               Game.player.trackPosition = Game.trackLength;
               game.position = Game.trackLength;
               game.positionFixed = game.position << 4;
               Game.rival.finish();
            } else if (code.equals("45*")) {
               if (selectedCar == 0) {
                  Game.activeAbilities[1] = true;
                  Game.activeAbilities[2] = true;
                  Game.activeAbilities[5] = true;
                  Game.activeAbilities[3] = true;
               }
            } else if (code.equals("44*")) {
               if (selectedCar == 0) {
                  Game.activeAbilities[1] = false;
                  Game.activeAbilities[2] = false;
                  Game.activeAbilities[5] = false;
                  Game.activeAbilities[3] = false;
               }
            } else if (code.equals("57*")) {
               deleteOptions(0);
            } else if (code.equals("58*")) {
               deleteOptions(1);
            } else if (code.equals("66*")) {
               if (game != null && careerMode) {
                  levelIndex = levelCount - 1;
                  game.finishRace(true);
               }
            } else if (code.equals("33*")) {
               cheatOn = !cheatOn;
            } else if (code.equals("61*")) {
               Game.stats[2] += 1000;
            } else if (code.equals("62*")) {
               Game.stats[0] += 30;
            } else if (code.equals("63*")) {
               Game.stats[1]++;
            }
            cheatBuffer.setLength(0);
            cheatMode = false;
            return;
         }
      } else if (keyCode == KEY_POUND) {
         cheatMode = true;
      }
   }

   /**
    * Editor keys: fire lays the selected piece, left and right move through the usable picker
    * entries, up and down are ignored, and other keys go to the menu. Afterwards the usable
    * entries and the preview are recomputed as needed.
    */
   private final void handleEditorKey(int keyCode) {
      byte moved = -1;
      int piece = moveList[moveIndex] & 0xff;
      boolean refresh = false;
      int icon = editorStatusItem.icon;
      if (keyCode != -5 && keyCode != KEY_NUM5) {
         if (keyCode != -3 && keyCode != KEY_NUM4) {
            if (keyCode != -4 && keyCode != KEY_NUM6) {
               if (keyCode != -1 && keyCode != KEY_NUM2 && keyCode != -2 && keyCode != KEY_NUM8) {
                  currentMenu.keyPressed(keyCode);
               }
            } else if (piece != 16) {
               moveIndex++;
               if (moveIndex >= moveList.length) {
                  moveIndex = 0;
               }
               while ((moveList[moveIndex] & 0x100) != 0x100) {
                  moveIndex++;
                  if (moveIndex >= moveList.length) {
                     moveIndex = 0;
                  }
               }
               refresh = true;
               moved = 0;
            }
         } else if (piece != 16) {
            moveIndex--;
            if (moveIndex < 0) {
               moveIndex = moveList.length - 1;
            }
            while ((moveList[moveIndex] & 0x100) != 0x100) {
               moveIndex--;
               if (moveIndex < 0) {
                  moveIndex = moveList.length - 1;
               }
            }
            refresh = true;
            moved = 4;
         }
      } else {
         // Fire on a straight lays it and moves the cursor one cell along its axis, staying inside
         // the grid. When that lands on the start, the loop is closed and only the remove entry is
         // left.
         switch (piece) {
            case 1:
               if (pieceFits) {
                  extendTrack(false);
                  switch (cursorDirection) {
                     case 0:
                        if (cursorX < 39) {
                           cursorX++;
                        }
                        break;
                     case 2:
                        if (cursorY < 39) {
                           cursorY++;
                        }
                        break;
                     case 4:
                        if (cursorX > 0) {
                           cursorX--;
                        }
                        break;
                     case 6:
                        if (cursorY > 0) {
                           cursorY--;
                        }
                        break;
                     default:
                        break;
                  }
                  if (cursorX == startX && cursorY == startY) {
                     moveList = new int[]{271};
                     moveIndex = 0;
                  }
                  moved = cursorDirection;
               }
               refresh = true;
               break;
            case 2:
            case 3:
            case 4:
            case 5:
               // After a curve the picker returns to its first entry, the straight.
               if (pieceFits) {
                  extendTrack(false);
                  moved = cursorDirection;
                  moveIndex = 0;
                  refresh = true;
               }
               break;
            // Remove on the start cell means the loop was closed, so the full picker returns with
            // remove selected. `extendTrack(true)` then only clears the preview, and `removePiece`
            // takes back the last piece.
            case 15:
               if (cursorX == startX && cursorY == startY) {
                  moveList = new int[]{257, 261, 260, 259, 258, 271};
                  moveIndex = 5;
               }
               extendTrack(true);
               pieceFits = false;
               removePiece();
               refresh = true;
               break;
            // Places the start: its heading is saved, the finish command is enabled, and the cell
            // ahead of it gets a straight preview.
            case 16:
               // the start can only be placed inside the border
               if (cursorY < 1 || cursorY > 38 || cursorX < 1 || cursorX > 38) {
                  break;
               }
               moveList = new int[]{257, 261, 260, 259, 258, 271};
               moveIndex = 0;
               pieceFits = true;
               startDirection = cursorDirection;
               startX = cursorX;
               startY = cursorY;
               board[cursorY][cursorX] &= 0xff;
               board[cursorY][cursorX] |= startDirection << 8;
               editorMenu.leftCommand = finishTrackCommand;
               editorMenu.layout();
               switch (startDirection) {
                  case 0:
                     if (cursorX < 39) {
                        cursorX++;
                     }
                     break;
                  case 2:
                     if (cursorY < 39) {
                        cursorY++;
                     }
                     break;
                  case 4:
                     if (cursorX > 0) {
                        cursorX--;
                     }
                     break;
                  case 6:
                     if (cursorY > 0) {
                        cursorY--;
                     }
                     break;
                  default:
                     break;
               }
               board[cursorY][cursorX] = 1;
               board[cursorY][cursorX] |= cursorDirection << 8;
               board[cursorY][cursorX] |= 0x10000;
               if (editorStatusItem != null) {
                  icon = 38;
               }
               break;
            default:
               break;
         }
      }
      if (refresh) {
         // Recomputes which entries fit at the cursor, trying both bend sides. The last entry
         // (remove) is never tested. A selection that no longer fits moves onto remove, and the
         // player's bend side is restored afterwards.
         byte savedSide = turnSide;
         for (int i = 0; i < moveList.length - 1; i++) {
            int length = 5 - (moveList[i] & 0xff) + 1;
            moveList[i] |= 0x100;
            turnSide = 0;
            if (!canPlace(cursorY, cursorX, cursorDirection, length, moveList[i] & 0xff, turnSide)) {
               turnSide = 1;
               if (!canPlace(cursorY, cursorX, cursorDirection, length, moveList[i] & 0xff, turnSide)) {
                  moveList[i] &= 0xff;
                  if (moveIndex == i) {
                     moveIndex = moveList.length - 1;
                  }
               }
            }
         }
         turnSide = savedSide;
      }
      // After a move or placement the preview is rebuilt: a curve on whichever side fits, nothing
      // for remove, and the rotating start marker during start placement.
      if (moved >= 0) {
         switch (moveList[moveIndex] & 0xff) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
               int length = 5 - (moveList[moveIndex] & 0xff) + 1;
               turnSide = 0;
               pieceFits = canPlace(cursorY, cursorX, cursorDirection, length, moveList[moveIndex] & 0xff, turnSide);
               if (!pieceFits) {
                  turnSide = 1;
                  pieceFits = canPlace(cursorY, cursorX, cursorDirection, length, moveList[moveIndex] & 0xff, turnSide);
               }
               if (pieceFits) {
                  extendTrack(true);
               }
               break;
            }
            case 15:
               extendTrack(true);
               pieceFits = false;
               break;
            case 16:
               extendTrack(true);
               board[cursorY][cursorX] = 16;
               board[cursorY][cursorX] |= 0x10000;
               scrollView();
               break;
            default:
               break;
         }
         // The status icon shows the selected kind of piece; a changed icon widens `visibleWidth`
         // back to the full menu width.
         if (editorStatusItem != null && (moveList[0] & 0xff) != 16) {
            if ((moveList[moveIndex] & 0xff) == 15) {
               icon = 41;
            } else if ((moveList[moveIndex] & 0xff) == 1) {
               if (editorStatusItem.icon == 37) {
                  icon = 38;
               } else {
                  icon = 35;
               }
            } else {
               icon = 36;
            }
         }
      }
      if (editorStatusItem != null && icon != editorStatusItem.icon) {
         editorStatusItem.icon = icon;
         editorMenu.visibleWidth = editorMenu.width;
      }
   }

   /**
    * Dispatches every menu command by identity, not by label. Several commands share a label but
    * are different objects. Many branches call `commandAction` again with another command, for
    * example bonus, then launch, then the race.
    */
   public final void commandAction(MenuItem item, Menu menu) {
      if (item == null) {
         return;
      }
      if (item == portalCommand) {
         if (portalMenu == null) {
            portalMenu = buildMenu(6, titleMenu);
         }
         showMenu(portalMenu);
         return;
      }
      if (portalMenu != null && menu == portalMenu && item == portalMenu.leftCommand) {
         openUrl(portalUrl);
         return;
      }
      if (item == demoCommand) {
         openUrl(demoUrl);
         return;
      }
      // Bonus levels are stored after the regular ones, so the level becomes `levelCount` plus the
      // bonus id of the current stage, or `levelCount` + 3 in demo mode. Bonus races always use
      // car 0.
      if (item == bonusCommand) {
         Game.bonusRace = true;
         Game.bonusCollected = 0;
         Game.bonusMissed = 0;
         Game.bonusTimer = 0;
         if (demoMode) {
            levelIndex = levelCount + 3;
         } else {
            levelIndex = levelCount + bonusIds[bonusStage];
         }
         selectedCar = 0;
         commandAction(launchRaceCommand, menu);
         return;
      }
      if (item == skipCommand) {
         commandAction(continueCommand, menu);
         return;
      }
      if (item == editorBackCommand) {
         showMenu(buildMenu(34, editorMenu));
         return;
      }
      // A track counts as finished only when `tracePath` finds a closed loop; otherwise the menu
      // shown warns that it is open.
      if (item == finishTrackCommand) {
         int length = 0;
         if ((moveList[0] & 0xff) != 16) {
            length = tracePath();
         }
         if (length > 0) {
            showMenu(buildMenu(31, null));
         } else {
            showMenu(buildMenu(32, null));
         }
         return;
      }
      if (item == upgradeCommand) {
         showMenu(buildMenu(17, null));
         return;
      }
      // Adds each racer's points for their finishing position before showing the standings.
      if (item == resultsCommand) {
         for (int i = 0; i < Game.racers.length; i++) {
            Game.points[Game.racers[i].id] += Game.racePoints[i];
         }
         showMenu(buildMenu(35, null));
         return;
      }
      // The unlock screen first pages through its text. Then it offers upgrades when at least 3
      // points are available, and otherwise continues the career.
      if (item == unlockContinueCommand) {
         if (menu.hasMore()) {
            menu.scrollPage(false);
            return;
         }
         if (Game.stats[0] < 3) {
            commandAction(continueCommand, currentMenu);
            return;
         }
         showMenu(buildMenu(17, null));
         return;
      }
      // Race-starting commands skip this block and are handled at the end of the method.
      if (item != singleRaceCommand && item != quickRaceCommand && item != careerCommand && item != nextRaceCommand && item != continueCommand) {
         if (item == selectTrackCommand) {
            levelMenu = null;
            Game.activeAbilities = Game.ownedAbilities;
            carMenu = buildMenu(18, titleMenu);
            showMenu(carMenu);
            return;
         }
         if (item != raceCommand && item != retryCommand) {
            // Creates the race and shows the loading menu; phase 4 makes the worker thread start
            // the race.
            if (item == launchRaceCommand) {
               game = new Game(this);
               showMenu(buildMenu(22, null));
               phase = 4;
               return;
            }
            // Passing null to `showMenu` switches back to the race view and resumes the game.
            if (item == resumeCommand) {
               showMenu(null);
               phase = 5;
               GMIDlet.playMusic(1);
               return;
            }
            if (item == aboutCommand) {
               showMenu(buildMenu(5, menu));
               return;
            }
            if (item == helpCommand) {
               showMenu(buildMenu(4, menu));
               return;
            }
            // Each entry of help menu 4 opens topic menu 36, 37 or 38 by its position.
            if (menu.id == 4) {
               showMenu(buildMenu(36 + menu.selectedIndex, menu));
               return;
            }
            if (item != trackSlot1Command && item != trackSlot2Command && item != trackSlot3Command) {
               if (item != theme1Command && item != theme2Command && item != theme3Command) {
                  if (item == editorCommand) {
                     if (demoMode) {
                        showMenu(buildMenu(39, null));
                        return;
                     }
                     showMenu(buildMenu(11, titleMenu));
                     return;
                  }
                  if (item == editTrackCommand) {
                     showMenu(buildMenu(12, titleMenu));
                     return;
                  }
                  // Tracing first builds `path`, which `loadLevel` uses in test-drive mode.
                  if (item == driveTrackCommand) {
                     testDrive = true;
                     careerMode = false;
                     Game.bonusRace = false;
                     tracePath();
                     commandAction(selectTrackCommand, currentMenu);
                     return;
                  }
                  // A closed track is saved as closed and offered for a test drive; the editor
                  // images are freed first. An open track is saved as open and the title menu
                  // returns.
                  if (item == saveTrackCommand) {
                     if (tracePath() > 0) {
                        GMIDlet.images[27] = null;
                        GMIDlet.images[28] = null;
                        saveTrack(true);
                        showMenu(buildMenu(43, titleMenu));
                        return;
                     }
                     saveTrack(false);
                     showMenu(titleMenu);
                     return;
                  }
                  if (item == testDriveCommand) {
                     testDrive = true;
                     careerMode = false;
                     Game.bonusRace = false;
                     commandAction(selectTrackCommand, currentMenu);
                     return;
                  }
                  if (item == submitScoreCommand) {
                     showMenu(buildMenu(13, titleMenu));
                     return;
                  }
                  if (item == submitConfirmCommand) {
                     openUrl(Settings.scoreUrl(scores[0], langCodes[langIndex]));
                     return;
                  }
                  if (item == highScoresCommand) {
                     Menu scoreMenu = buildScoreMenu(-1, -1);
                     scoreMenu.rightCommand = new MenuItem(3, 5, titleMenu);
                     // Offers to submit scores only when the top score beats the default top entry
                     // and a community URL is configured.
                     if (scores[0] > defaultScores[0] && Settings.communityUrl != null) {
                        scoreMenu.leftCommand = submitScoreCommand;
                     }
                     showMenu(scoreMenu);
                     return;
                  }
                  if (item == exitCommand) {
                     showMenu(buildMenu(14, titleMenu));
                     return;
                  }
                  if (item == exitConfirmCommand) {
                     midlet.quit();
                     return;
                  }
                  if (item == quitRaceCommand) {
                     showMenu(buildMenu(15, pauseMenu));
                     return;
                  }
                  if (item == quitConfirmCommand) {
                     if (game != null) {
                        game.stop();
                        game = null;
                     }
                     showMenu(titleMenu);
                     return;
                  }
                  if (item == optionsCommand) {
                     showMenu(buildMenu(3, menu));
                     return;
                  }
                  // Turning sound on keeps the current level of setting 3, or uses 2 when it is
                  // off.
                  if (item == soundOnCommand) {
                     GMIDlet.settingsChanged = true;
                     if (GMIDlet.getSetting(3) == 0) {
                        GMIDlet.setSetting(3, 2);
                     } else {
                        GMIDlet.setSetting(3, GMIDlet.getSetting(3));
                     }
                     showMenu(titleMenu);
                     return;
                  }
                  if (item == soundOffCommand) {
                     GMIDlet.settingsChanged = true;
                     GMIDlet.setSetting(3, 0);
                     showMenu(titleMenu);
                     return;
                  }
                  if (item == volumeCommand) {
                     GMIDlet.setSetting(3, volumeCommand.optionIndex);
                     return;
                  }
                  if (item == vibrateCommand) {
                     GMIDlet.setSetting(16, vibrateCommand.optionIndex);
                     return;
                  }
                  if (item == speedCommand) {
                     GMIDlet.setSetting(4, speedCommand.optionIndex);
                     return;
                  }
                  if (item == unitsCommand) {
                     GMIDlet.setSetting(64, unitsCommand.optionIndex);
                     return;
                  }
                  if (langCount > 1 && item == languageSelectCommand) {
                     langIndex = languageSelectCommand.optionIndex;
                     loadTexts(true);
                     currentMenu.reset();
                     return;
                  }
                  if (item == optionsBackCommand) {
                     optionsBackCommand = null;
                     if (languageSelectCommand != null) {
                        languageSelectCommand.indent = 0;
                     }
                     saveOptions();
                     return;
                  }
                  // Menu 10 is the first-start language chooser; each flag item carries its
                  // language index in `value`.
                  if (menu.id == 10) {
                     if (langCodes.length > 1) {
                        langIndex = menu.selectedItem.value;
                        loadTexts(true);
                        saveOptions();
                        titleMenu.layout();
                        if (soundMenu != null) {
                           soundMenu.items.removeAllElements();
                           soundMenu.addText(2, texts[53]);
                        }
                        showMenu(buildMenu(27, buildMenu(1, null)));
                        languageMenu = null;
                        return;
                     }
                  } else {
                     if (item == profilesCommand) {
                        showMenu(buildMenu(1, menu));
                        return;
                     }
                     // Switching profile stores the current profile's progress, loads the chosen
                     // one, and saves everything.
                     if (item == selectSlotCommand) {
                        saveSlot();
                        currentSlot = pendingSlot;
                        loadSlot();
                        showMenu(titleMenu);
                        saveOptions();
                        return;
                     }
                     if (item == saveSlotsCommand) {
                        saveOptions();
                        return;
                     }
                     if (item == clearSlotCommand) {
                        showMenu(buildMenu(24, menu));
                        return;
                     }
                     if (item == deleteSlotCommand) {
                        showMenu(buildMenu(25, menu));
                        return;
                     }
                     // A cleared slot becomes the single byte -1. `loadSlot` then fails on its
                     // second read and resets the game, so the slot starts fresh. Menu 25 also
                     // forgets the slot's name.
                     if (item == confirmClearCommand) {
                        slotData[pendingSlot] = new byte[1];
                        slotData[pendingSlot][0] = -1;
                        if (pendingSlot == currentSlot) {
                           resetGame();
                        }
                        if (menu.id == 25) {
                           slotNames[pendingSlot] = null;
                        }
                        showMenu(buildMenu(1, titleMenu));
                        return;
                     }
                     if (item == renameSlotCommand) {
                        showMenu(buildMenu(26, menu));
                        return;
                     }
                     if (item == nameSlotCommand) {
                        slotNames[pendingSlot] = Popup.getText();
                        saveOptions();
                        if (firstRun) {
                           firstRun = false;
                           currentSlot = pendingSlot;
                           showMenu(soundMenu);
                           return;
                        }
                        showMenu(buildMenu(1, titleMenu));
                        return;
                     }
                     if (item == renameDoneCommand) {
                        slotNames[pendingSlot] = Popup.getText();
                        showMenu(buildMenu(1, menu));
                        return;
                     }
                     // Picking an unnamed profile, one whose label is still the placeholder
                     // `texts[73]`, asks for a name first; a named one opens its action menu.
                     if (menu.id == 1) {
                        pendingSlot = menu.selectedIndex;
                        if (slotLabel(pendingSlot).equals(texts[73])) {
                           showMenu(buildMenu(26, null));
                           return;
                        }
                        showMenu(buildMenu(23, menu));
                        return;
                     }
                     if (item == playCommand) {
                        showMenu(buildMenu(0, titleMenu));
                        return;
                     }
                     // Pages through the tip text, then moves to the next tip. The last final tip
                     // shows the winning racer's name instead of help text. After the last tip
                     // come the podium, or the first track menu.
                     if (item == tipNextCommand) {
                        if (menu.hasMore()) {
                           menu.scrollPage(false);
                           return;
                        }
                        boolean finalTips = levelIndex >= levelCount;
                        byte[] tips = finalTips ? finalTipTexts : introTipTexts;
                        if (++tipStep < tips.length) {
                           menu.items.removeAllElements();
                           if (finalTips && tipStep == tips.length - 1) {
                              menu.addText(1, uiTexts[14 + Game.racers[0].id]).style = 1;
                           } else {
                              menu.addText(2, helpTexts[tips[tipStep]]);
                           }
                           menu.layout();
                        } else if (finalTips) {
                           tipNextCommand = null;
                           showMenu(buildMenu(40, null));
                        } else {
                           tipNextCommand = null;
                           clearSprites();
                           showMenu(buildMenu(19, menu));
                        }
                        return;
                     }
                     // Starts the career over: level, bonus stage, points, stats, upgrades and
                     // snapshot are reset, while unlocked levels and cars stay. Then it enters
                     // career mode as usual.
                     if (item == newCareerCommand) {
                        newCareerCommand = null;
                        savedLevel = null;
                        bestScore = 0;
                        bonusStage = -1;
                        levelIndex = 0;
                        tipStep = 0;
                        Game.points = new int[6];
                        Game.stats = new int[3];
                        Game.stats[1] = 3;
                        Game.upgrades = new byte[2];
                        Game.baseUpgrades = new byte[2];
                        saveOptions();
                        commandAction(careerCommand, titleMenu);
                        return;
                     }
                     if (item == finalCommand) {
                        GMIDlet.images[30] = null;
                        advanceLevel();
                        showMenu(buildMenu(42, null));
                     }
                  }
                  return;
               }
               // Opens the track editor for the chosen theme, loading the editor icon and segment
               // images on first use.
               try {
                  if (GMIDlet.images[27] == null) {
                     DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/track_icons"));
                     GMIDlet.loadImageSet(stream, 27, 0, false);
                     stream.close();
                     Thread.yield();
                  }
                  if (GMIDlet.images[28] == null) {
                     DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/track_segments"));
                     GMIDlet.loadImageSet(stream, 28, 0, false);
                     stream.close();
                     Thread.yield();
                  }
               } catch (Exception e1) {
               }
               editorMenu = new Menu(screenWidthPx - 46, screenHeightPx, -1, -1);
               editorMenu.id = 44;
               editorMenu.flags = 8;
               editorMenu.x = centerX;
               editorMenu.anchor = Graphics.TOP | Graphics.HCENTER;
               if (item == theme1Command) {
                  trackTheme = 1;
               } else if (item == theme2Command) {
                  trackTheme = 2;
               } else if (item == theme3Command) {
                  trackTheme = 3;
               }
               editorBackCommand = new MenuItem(0, 12);
               finishTrackCommand = new MenuItem(0, 13);
               editorStatusItem = new MenuItem(1, -1, "");
               // The status icon and finish command depend on the picker: a full list means a
               // track is in progress, and remove alone means it is closed.
               if (moveList.length > 3) {
                  editorStatusItem.icon = 35;
               } else if ((moveList[0] & 0xff) == 15) {
                  editorStatusItem.icon = 41;
               } else {
                  editorStatusItem.icon = 37;
               }
               editorMenu.visibleWidth = editorMenu.width;
               editorMenu.add(editorStatusItem);
               if (moveList.length <= 3 && (moveList[0] & 0xff) != 15) {
                  editorMenu.leftCommand = null;
               } else {
                  editorMenu.leftCommand = finishTrackCommand;
               }
               editorMenu.rightCommand = editorBackCommand;
               editorMenu.listener = this;
               editorMenu.layout();
               showMenu(editorMenu);
               return;
            }
            if (item == trackSlot1Command) {
               trackSlot = 1;
            } else if (item == trackSlot2Command) {
               trackSlot = 2;
            } else if (item == trackSlot3Command) {
               trackSlot = 3;
            }
            // A new or loaded track starts with the cursor at cell 13,13 and the view roughly
            // centred on it: on a 240-pixel-wide screen, `viewX` is 13 − 10 = 3.
            cursorX = 13;
            cursorY = 13;
            viewX = cursorX - screenWidthPx / 12 / 2;
            viewY = cursorY - screenHeightPx / 12 / 2;
            board = new int[40][40];
            for (int row = 0; row < 40; row++) {
               for (int col = 0; col < 40; col++) {
                  board[row][col] = -1;
               }
            }
            moveIndex = 0;
            editTrackCommand = new MenuItem(0, -1, uiTexts[50]);
            // A saved track with the cursor on its start is closed, so only remove is offered.
            // Otherwise editing resumes with a straight preview at the cursor. Closed tracks first
            // offer a drive or further editing.
            if (loadTrack()) {
               if (cursorX == startX && cursorY == startY) {
                  moveList = new int[]{271};
                  pieceFits = false;
               } else {
                  moveList = new int[]{257, 261, 260, 259, 258, 271};
                  board[cursorY][cursorX] = 1;
                  board[cursorY][cursorX] |= cursorDirection << 8;
                  board[cursorY][cursorX] |= 0x10000;
                  pieceFits = true;
               }
               if (trackClosed == 1) {
                  showMenu(buildMenu(33, null));
                  return;
               }
               commandAction(editTrackCommand, currentMenu);
               return;
            }
            // An empty slot starts in start-placement mode, with the start marker previewed at the
            // cursor.
            moveList = new int[]{272};
            board[cursorY][cursorX] = 16;
            board[cursorY][cursorX] |= 0x10000;
            commandAction(editTrackCommand, currentMenu);
            return;
         }
         carMenu = null;
         GMIDlet.stopSound();
         Sprite.templates[selectedCar].release();
         if (pointerSprite != null) {
            pointerSprite = null;
         }
         // A career retry restores the `Game` snapshot taken when the level began, undoing this
         // race's changes.
         if (careerMode && item == retryCommand) {
            DataInputStream stream = null;
            if (savedLevel != null) {
               stream = new DataInputStream(new ByteArrayInputStream(savedLevel));
            }
            try {
               Game.loadState(stream);
            } catch (Exception e1) {
            } finally {
               try {
                  if (stream != null) {
                     stream.close();
                  }
               } catch (IOException e2) {
               }
            }
         }
         Game.stats[1] = 3;
         if (item == retryCommand && Game.bonusRace) {
            commandAction(bonusCommand, currentMenu);
            return;
         }
         // Before a career level that has a bonus id, the bonus race runs first, unless this is a
         // retry, a bonus race or a test drive.
         if (!Game.bonusRace && !testDrive && careerMode && item != retryCommand && bonusStage <= levelIndex && bonusIds[levelIndex] != -1) {
            bonusStage = levelIndex;
            commandAction(bonusCommand, menu);
            return;
         }
         commandAction(launchRaceCommand, menu);
         return;
      }
      if (item == continueCommand) {
         Sprite unlocked;
         if (Game.newCar != -1 && (unlocked = Sprite.templates[Game.newCar]) != null) {
            unlocked.release();
         }
         // While the upgrade help is open, continue pages through it instead of moving on.
         if (!upgradeHelpShown && messageLines != null) {
            scrollOffset += 4;
            if (scrollOffset >= messageLines.length) {
               upgradeHelpShown = true;
               messageLines = null;
            }
            return;
         }
         advanceLevel();
      }
      // Career mode is on only for the career, next race and continue commands, so single and
      // quick races turn it off.
      careerMode = item == careerCommand || item == nextRaceCommand || item == continueCommand;
      if (game != null) {
         game.stop();
         game = null;
      }
      Game.bonusRace = false;
      testDrive = false;
      clearSprites();
      // Entering a mode from the menus starts at level 0 with car 0, and a career then restores
      // the saved snapshot so play resumes where the profile left it.
      if (item != nextRaceCommand && item != continueCommand) {
         levelIndex = 0;
         selectedCar = 0;
         Game.activeAbilities = Game.ownedAbilities;
         Game.stats = new int[3];
         if (careerMode && savedLevel != null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(savedLevel));
            try {
               Game.loadState(stream);
            } catch (Exception e1) {
            } finally {
               try {
                  stream.close();
               } catch (IOException e2) {
               }
            }
         }
         Game.stats[1] = 3;
      }
      // The demo allows career levels up to 3, runs a bonus race at level 3, and never allows
      // quick races; beyond that it shows the demo message.
      if (demoMode) {
         if (levelIndex > 3 && careerMode || item == quickRaceCommand) {
            showMenu(buildMenu(39, null));
            return;
         }
         if (careerMode && levelIndex == 3) {
            bonusStage = levelIndex;
            commandAction(bonusCommand, currentMenu);
            return;
         }
      }
      if (careerMode && levelIndex >= levelCount) {
         showMenu(buildMenu(29, titleMenu));
         return;
      }
      if (item == quickRaceCommand) {
         selectedCar = 0;
         // Quick race picks a random level below `maxLevelReached`: with 2, levels 0 and 1. The
         // absolute value keeps a negative remainder in range.
         levelIndex = maxLevelReached > 0 ? Math.abs(random.nextInt() % maxLevelReached) : 0;
         Game.stats = new int[3];
         Game.stats[1] = 3;
         Game.activeAbilities = Game.ownedAbilities;
         commandAction(raceCommand, currentMenu);
         return;
      }
      if (careerMode && bonusStage <= levelIndex && bonusIds[levelIndex] != -1) {
         commandAction(raceCommand, menu);
         return;
      }
      // The first career level opens with the intro tips.
      if (careerMode && levelIndex == 0) {
         showMenu(buildMenu(41, menu));
         return;
      }
      if (item == singleRaceCommand) {
         showMenu(buildMenu(20, titleMenu));
         return;
      }
      showMenu(buildMenu(19, titleMenu));
   }

   /**
    * Makes `menu` current and resets it, or, given null, returns to the running race; the race
    * must exist in that case.
    */
   public final void showMenu(Menu menu) {
      if (menu != null) {
         currentMenu = menu;
         // Leaving the logo for the title or language menu, or leaving a race, switches `paint` to
         // menu drawing.
         if (state == -1 && (menu == titleMenu || menu == languageMenu)) {
            state = 2;
         }
         if (state == 1) {
            state = 2;
         }
         currentMenu.reset();
         if (menu != previousMenu) {
            previousMenu = null;
         } else if (menu != previousMenu2) {
            previousMenu2 = null;
         }
         // Back on the title menu, the car, editor and background images are released and the menu
         // music starts.
         if (menu == titleMenu) {
            Sprite.templates[selectedCar].release();
            GMIDlet.images[27] = null;
            GMIDlet.images[28] = null;
            GMIDlet.images[10] = null;
            levelMenu = null;
            animTick = 0;
            GMIDlet.playMusic(0);
            return;
         }
      } else {
         Menu.focused = null;
         state = 1;
         game.resume();
      }
   }

   /**
    * Puts the current profile back to a new player's state. Ability 0 is always owned, and levels
    * 0 to 2 are unlocked.
    */
   private final void resetGame() {
      savedLevel = null;
      Game.points = new int[6];
      Game.stats = new int[3];
      Game.stats[1] = 3;
      maxLevelReached = 2;
      unlockedCars = 0;
      bestScore = 0;
      bonusStage = -1;
      levelIndex = 0;
      tipStep = 0;
      Game.savedStage = 0;
      Game.ownedAbilities = new boolean[6];
      Game.activeAbilities = Game.ownedAbilities;
      Game.activeAbilities[0] = true;
      Game.upgrades = new byte[2];
      Game.baseUpgrades = new byte[2];
      upgradeHelpShown = false;
   }

   private final void resetScores() {
      scores = new int[5];
      scoreNames = new String[5];
      System.arraycopy(defaultNames, 0, scoreNames, 0, 5);
      System.arraycopy(defaultScores, 0, scores, 0, 5);
   }

   /**
    * Adds a score for the current profile name when it beats the lowest entry or the lowest is
    * still 0.
    */
   public final void recordScore(int score) {
      if (score > 0 && (score > scores[4] || scores[4] == 0)) {
         String name = slotLabel(currentSlot);
         // A name already in the table keeps one entry: a higher score replaces it and bubbles
         // upward, and a lower one is ignored.
         for (int i = 0; i < 5; i++) {
            if (scoreNames[i].equals(name)) {
               if (score > scores[i]) {
                  scores[i] = score;
                  scoreNames[i] = name;
                  for (int j = i - 1; j >= 0; j--) {
                     if (score > scores[j]) {
                        scores[j + 1] = scores[j];
                        scoreNames[j + 1] = scoreNames[j];
                        scores[j] = score;
                        scoreNames[j] = name;
                     }
                  }
               }
               return;
            }
         }
         // A new name is inserted by carrying each displaced entry downward, so the lowest falls
         // off. For 8000, 5000, 3000, 2000, 1000 and a new 4000, the result is 8000, 5000, 4000,
         // 3000, 2000.
         for (int i = 0; i < 5; i++) {
            if (score > scores[i]) {
               int displacedScore = scores[i];
               scores[i] = score;
               score = displacedScore;
               String displacedName = scoreNames[i];
               scoreNames[i] = name;
               name = displacedName;
            }
         }
      }
   }

   /**
    * Lists the high scores until the first zero entry, styling the row at `highlight`. An all-zero
    * table shows a single message instead.
    */
   public final Menu buildScoreMenu(int highlight, int unused) {
      Menu menu = new Menu(screenWidthPx - 46, screenHeightPx, -1, -1);
      menu.id = 2;
      menu.flags = 522;
      if (scores[0] == 0) {
         menu.x = menu.width >> 1;
         menu.anchor = Graphics.TOP | Graphics.HCENTER;
         menu.addItem(1, 33, null);
      } else {
         menu.x = 15;
         menu.anchor = Graphics.TOP | Graphics.LEFT;
         for (int i = 0; i < 5 && scores[i] != 0; i++) {
            String name = scoreNames[i];
            MenuItem row = new MenuItem(7, (i + 1) + ": ", (name != null ? name : "") + " " + longToString(scores[i]), 145);
            if (highlight == i) {
               row.style = 1;
            } else {
               row.style = 0;
            }
            menu.add(row);
         }
      }
      menu.contentHeight = menu.height - menu.y - 22 - GMIDlet.imageHeight(41);
      menu.layout();
      menu.listener = this;
      return menu;
   }

   public static final void deleteOptions(int unused) {
      try {
         RecordStore.deleteRecordStore("Cars2_op");
      } catch (RecordStoreException e1) {
      }
   }

   /**
    * Returns the level resource positioned at `level` by `Game.seekLevel`, or null outside run
    * mode 1 or for negative levels.
    */
   public static final DataInputStream openLevelStream(int level) throws IOException {
      if (runMode == 1 && level >= 0) {
         DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/lv"));
         Game.seekLevel(stream, level);
         return stream;
      }
      return null;
   }

   /**
    * Russian and Greek get their own font suffix. It returns true, telling `loadTexts` to keep the
    * loaded font, only when a suffix of at most three characters is already set; otherwise it sets
    * the suffix to the empty string and returns false, so the font is reloaded.
    */
   private final boolean applyFontSuffix(String code) {
      if (code.equals("ru")) {
         fontSuffix = "__ru";
         return false;
      }
      if (code.equals("el")) {
         fontSuffix = "__el";
         return false;
      }
      if (fontSuffix != null && fontSuffix.length() <= 3) {
         return true;
      }
      fontSuffix = "";
      return false;
   }

   /**
    * Reads the language code list, keeping only codes whose text file can be opened. Kept codes
    * are moved down in order and `langCount` counts them.
    */
   private final void loadLangs() {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lang"));
      try {
         langCodes = GMIDlet.readStrings(stream);
         langCount = 0;
         for (int i = 0; i < langCodes.length; i++) {
            try {
               new DataInputStream(getClass().getResourceAsStream("/text__" + langCodes[i] + ".txt")).close();
               System.gc();
            } catch (Exception e1) {
               langCodes[i] = null;
               continue;
            }
            langCodes[langCount++] = langCodes[i];
         }
         // key/value entries follow until the end of the stream
         while (true) {
            // Known keys take a URL value; "demo" only turns demo mode on.
            String key = stream.readUTF();
            if ("portalJadURL".equals(key) || "portalURL".equals(key)) {
               portalUrl = resolveUrl(stream.readUTF());
            }
            if ("communityURL".equals(key)) {
               Settings.communityUrl = resolveUrl(stream.readUTF());
            }
            if ("demo".equals(key)) {
               demoMode = true;
            }
         }
      } catch (Exception e1) {
      }
   }

   /**
    * Loads the four string tables of the current language, in file order, and optionally its font.
    * Failing on any language but the first falls back to language 0 once.
    */
   private final synchronized void loadTexts(boolean reloadFont) {
      if (langIndex < 0) {
         langIndex = 0;
      }
      String code = langCodes[langIndex];
      if (reloadFont && !applyFontSuffix(code)) {
         try {
            Text.loadFont(new DataInputStream(getClass().getResourceAsStream("/font" + fontSuffix)));
         } catch (Exception e1) {
         }
      }
      try {
         loadTitleImage();
         DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/text__" + code + ".txt"));
         texts = null;
         texts = GMIDlet.readStrings(stream);
         helpTexts = null;
         helpTexts = GMIDlet.readStrings(stream);
         uiTexts = null;
         uiTexts = GMIDlet.readStrings(stream);
         statusTexts = null;
         statusTexts = GMIDlet.readStrings(stream);
         // Car names are `uiTexts` 14 to 19, one per car index.
         carNames = new String[6];
         carNames[0] = uiTexts[14];
         carNames[1] = uiTexts[15];
         carNames[2] = uiTexts[16];
         carNames[3] = uiTexts[17];
         carNames[4] = uiTexts[18];
         carNames[5] = uiTexts[19];
         // The locked notice is copied out of `texts[37]`, because the level menus blank that
         // entry for open levels and restore it from this copy.
         lockedText = texts[37];
         stream.close();
         bpLanguage = code.indexOf("bp") != -1;
         portalMenu = null;
         if (volumeCommand != null) {
            // The volume labels are built from bars of a repeated letter, using a different
            // character when `Text.charset` is 913.
            if (Text.charset == 913) {
               volumeCommand.options = new String[]{texts[25], "\u0399\u0399", "\u0399\u0399\u0399\u0399",
                     "\u0399\u0399\u0399\u0399\u0399\u0399"};
            } else {
               volumeCommand.options = new String[]{texts[25], "II", "IIII", "IIIIII"};
            }
         }
      } catch (Exception e1) {
         if (langIndex != 0) {
            langIndex = 0;
            loadTexts(reloadFont);
         }
      }
   }

   /**
    * Picks the translated title image when the language code occurs in the list; otherwise the
    * English one. Failures leave the previous image.
    */
   private final void loadTitleImage() {
      try {
         String name = "title_en";
         if ("BP;CZ;EL;PL;PT;RU".indexOf(langCodes[langIndex].toUpperCase()) != -1) {
            name = "title__" + langCodes[langIndex];
         }
         DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
         titleImage = GMIDlet.loadImage(stream, -1);
         stream.close();
      } catch (Exception e1) {
      }
   }

   /**
    * Skips the code list in the language resource, then scans the key and value entries for this
    * language's demo message and URL until the stream ends.
    */
   private void loadDemoText() {
      InputStream resource = getClass().getResourceAsStream("/lang");
      try {
         DataInputStream stream = new DataInputStream(resource);
         GMIDlet.readStrings(stream);
         String messageKey = "demoMsg__" + langCodes[langIndex].toLowerCase();
         String urlKey = "demoURL__" + langCodes[langIndex].toLowerCase();
         demoText = null;
         demoUrl = null;
         while (true) {
            String key = stream.readUTF();
            if (messageKey.equals(key)) {
               demoText = stream.readUTF();
            }
            if (urlKey.equals(key)) {
               demoUrl = resolveUrl(stream.readUTF());
            }
         }
      } catch (Exception e1) {
      } finally {
         try {
            if (resource != null) {
               resource.close();
            }
         } catch (Exception e2) {
         }
      }
   }

   /**
    * Prepares the upgrade screen. The levels owned on entry are copied into `baseUpgrades`, which
    * limits refunds, and slots up to each level are marked as owned. With `upgrades[0]` at 2,
    * slots 0 to 2 are filled and the cursor starts on slot 2.
    */
   public final void prepareUpgradeMenu(Menu menu) {
      Sprite car = Sprite.templates[selectedCar];
      car.animation = 0;
      car.direction = 1;
      car.setAnimation(car.animation);
      car.reset();
      car.visible = true;
      car.play(0, false);
      cursorRow = 0;
      cursorCol = Game.upgrades[0];
      System.arraycopy(Game.upgrades, 0, Game.baseUpgrades, 0, Game.upgrades.length);
      for (int row = 0; row < upgradeSlots.length; row++) {
         for (int col = 0; col < upgradeSlots[row].length; col++) {
            if (col <= Game.upgrades[row]) {
               upgradeSlots[row][col] = 1;
            } else {
               upgradeSlots[row][col] = 0;
            }
         }
      }
      if (barProgress == null) {
         barProgress = new byte[2];
         return;
      }
      for (int i = 0; i < barProgress.length; i++) {
         barProgress[i] = 0;
      }
   }

   /**
    * Orders the racers by points with a bubble sort, narrowing the pass each round; the limit of 6
    * assumes six racers.
    */
   public final void fillResultsMenu(Menu menu) {
      int limit = 6;
      boolean swapped;
      do {
         swapped = false;
         limit--;
         for (int i = 0; i < limit; i++) {
            if (Game.points[Game.racers[i].id] < Game.points[Game.racers[i + 1].id]) {
               Car racer = Game.racers[i];
               Game.racers[i] = Game.racers[i + 1];
               Game.racers[i + 1] = racer;
               swapped = true;
            }
         }
      } while (swapped);
      // From the second-to-last level on, the winner image is loaded for the results screen.
      if (levelIndex >= levelCount - 1) {
         try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/wi"));
            GMIDlet.loadImageSet(stream, 30, -1, false);
            stream.close();
            Thread.yield();
         } catch (Exception e1) {
         }
      }
      MenuItem header = menu.addItem(1, 40, null);
      header.indent = -7;
      header.style = 1;
      menu.addItem(1, -1, "");
      for (int i = 0; i < Game.racers.length; i++) {
         // One row per racer, showing the car name and accumulated points.
         MenuItem row = new MenuItem(7, carNames[Game.racers[i].id], Integer.toString(Game.points[Game.racers[i].id]), screenWidthPx - 46);
         row.style = 2;
         menu.add(row);
      }
   }

   /**
    * Keeps the cursor at least two cells inside the view, moving the view one cell per call, then
    * clamps it to the grid. On a 240 by 320 screen `viewX` stops at 20 and `viewY` at 40 − 26 + 3
    * = 17.
    */
   public static final void scrollView() {
      if (cursorY >= 2 && cursorY - viewY < 2) {
         viewY--;
      } else if (cursorY >= viewY + screenHeightPx / 12 - 3 - 2) {
         viewY++;
      }
      if (cursorX >= 2 && cursorX - viewX < 2) {
         viewX--;
      } else if (cursorX >= viewX + screenWidthPx / 12 - 4) {
         viewX++;
      }
      if (viewY < 0) {
         viewY = 0;
      } else if (viewY > 40 - screenHeightPx / 12 + 1 + 2) {
         viewY = 40 - screenHeightPx / 12 + 1 + 2;
      }
      if (viewX < 0) {
         viewX = 0;
         return;
      }
      if (viewX >= 40 - screenWidthPx / 12) {
         viewX = 40 - screenWidthPx / 12;
      }
   }

   // Lays the selected piece on the board; a preview marks its cells and restores the cursor afterwards.
   public static final void extendTrack(boolean preview) {
      // The curve length is 6 minus the piece, so piece 2 lays the longest curve and piece 5 the
      // shortest.
      int length = 5 - (moveList[moveIndex] & 0xff) + 1;
      int savedX = cursorX;
      int savedY = cursorY;
      byte savedDirection = cursorDirection;
      Game.previewLength = 0;
      // Any earlier preview is wiped before drawing the new one.
      for (int row = 0; row < board.length; row++) {
         for (int col = 0; col < board[row].length; col++) {
            if ((board[row][col] & 0x10000) != 0) {
               board[row][col] = -1;
            }
         }
      }
      if ((moveList[moveIndex] & 0xff) != 15 && (moveList[moveIndex] & 0xff) != 16) {
         if ((moveList[moveIndex] & 0xff) == 1) {
            placeTile(cursorY, cursorX, 1, cursorDirection, preview);
            scrollView();
         } else {
            // A curve starts with an entry tile on the cursor cell, then 2 × length + 1 diagonal
            // cells whose last is the exit tile, then a straight preview one cell further along
            // the new axis. For piece 5 heading 0 with side 0, that is three cells diagonally
            // down-right, then one cell down, heading 2.
            switch (cursorDirection) {
               case 0:
                  cursorDirection = (byte) (turnSide == 0 ? 1 : 7);
                  placeTile(cursorY, cursorX, turnSide == 0 ? 12 : 10, cursorDirection, preview);
                  for (int i = 0; i <= 2 * length; i++) {
                     cursorX++;
                     cursorY += turnSide == 0 ? 1 : -1;
                     if (i == 2 * length) {
                        placeTile(cursorY, cursorX, turnSide == 0 ? 13 : 11, turnSide == 0 ? 2 : 6, preview);
                     } else {
                        placeTile(cursorY, cursorX, (moveList[moveIndex] & 0xff) + (turnSide == 0 ? 0 : 4), cursorDirection, preview);
                     }
                     scrollView();
                  }
                  cursorY += turnSide == 0 ? 1 : -1;
                  cursorDirection = (byte) (turnSide == 0 ? 2 : 6);
                  placeTile(cursorY, cursorX, 1, cursorDirection, true);
                  scrollView();
                  break;
               case 2:
                  cursorDirection = (byte) (turnSide == 0 ? 3 : 1);
                  placeTile(cursorY, cursorX, turnSide == 0 ? 12 : 10, cursorDirection, preview);
                  for (int i = 0; i <= 2 * length; i++) {
                     cursorY++;
                     cursorX += turnSide == 0 ? -1 : 1;
                     if (i == 2 * length) {
                        placeTile(cursorY, cursorX, turnSide == 0 ? 13 : 11, turnSide == 0 ? 4 : 0, preview);
                     } else {
                        placeTile(cursorY, cursorX, (moveList[moveIndex] & 0xff) + (turnSide == 0 ? 0 : 4), cursorDirection, preview);
                     }
                     scrollView();
                  }
                  cursorX += turnSide == 0 ? -1 : 1;
                  cursorDirection = (byte) (turnSide == 0 ? 4 : 0);
                  placeTile(cursorY, cursorX, 1, cursorDirection, true);
                  scrollView();
                  break;
               case 4:
                  cursorDirection = (byte) (turnSide == 0 ? 5 : 3);
                  placeTile(cursorY, cursorX, turnSide == 0 ? 12 : 10, cursorDirection, preview);
                  for (int i = 0; i <= 2 * length; i++) {
                     cursorX--;
                     cursorY += turnSide == 0 ? -1 : 1;
                     if (i == 2 * length) {
                        placeTile(cursorY, cursorX, turnSide == 0 ? 13 : 11, turnSide == 0 ? 6 : 2, preview);
                     } else {
                        placeTile(cursorY, cursorX, (moveList[moveIndex] & 0xff) + (turnSide == 0 ? 0 : 4), cursorDirection, preview);
                     }
                     scrollView();
                  }
                  cursorY += turnSide == 0 ? -1 : 1;
                  cursorDirection = (byte) (turnSide == 0 ? 6 : 2);
                  placeTile(cursorY, cursorX, 1, cursorDirection, true);
                  scrollView();
                  break;
               case 6:
                  cursorDirection = (byte) (turnSide == 0 ? 7 : 5);
                  placeTile(cursorY, cursorX, turnSide == 0 ? 12 : 10, cursorDirection, preview);
                  for (int i = 0; i <= 2 * length; i++) {
                     cursorY--;
                     cursorX += turnSide == 0 ? 1 : -1;
                     if (i == 2 * length) {
                        placeTile(cursorY, cursorX, turnSide == 0 ? 13 : 11, turnSide == 0 ? 0 : 4, preview);
                     } else {
                        placeTile(cursorY, cursorX, (moveList[moveIndex] & 0xff) + (turnSide == 0 ? 0 : 4), cursorDirection, preview);
                     }
                     scrollView();
                  }
                  cursorX += turnSide == 0 ? 1 : -1;
                  cursorDirection = (byte) (turnSide == 0 ? 0 : 4);
                  placeTile(cursorY, cursorX, 1, cursorDirection, true);
                  scrollView();
                  break;
               default:
                  break;
            }
            // A preview restores the cursor, while a placement leaves it past the curve, ready for
            // the next piece.
            if (preview) {
               cursorX = savedX;
               cursorY = savedY;
               cursorDirection = savedDirection;
            }
         }
         // Laying a piece that reaches the start closes the loop, leaving only the remove entry.
         if (cursorX == startX && cursorY == startY && !preview) {
            moveList = new int[]{271};
            moveIndex = 0;
         }
      }
   }

   /**
    * Writes a piece and heading into a cell, marked as preview when asked. The start cell is never
    * overwritten, and nothing is laid while the start is being placed.
    */
   public static final void placeTile(int row, int col, int piece, int direction, boolean preview) {
      if (piece == -1) {
         if ((board[row][col] & 0xff) != 16) {
            board[row][col] = direction << 8;
         }
      } else if ((moveList[moveIndex] & 0xff) != 16 && (board[row][col] & 0xff) != 16) {
         board[row][col] = piece;
         board[row][col] |= direction << 8;
         if (preview) {
            board[row][col] |= 0x10000;
         }
      }
   }

   /**
    * Checks the cells a piece would cover, starting next to the cursor. A straight checks one
    * cell. A curve checks 2 × length + 1 diagonal cells, then one cell after turning a quarter
    * turn. The bend side comes from the `turnSide` field.
    */
   public static final boolean canPlace(int row, int col, int direction, int length, int piece, int side) {
      int dx = 0;
      int dy = 0;
      switch (direction) {
         case 0:
            if (piece != 1) {
               dy = turnSide == 0 ? 1 : -1;
            }
            dx = 1;
            break;
         case 2:
            if (piece != 1) {
               dx = turnSide == 0 ? -1 : 1;
            }
            dy = 1;
            break;
         case 4:
            if (piece != 1) {
               dy = turnSide == 0 ? -1 : 1;
            }
            dx = -1;
            break;
         case 6:
            if (piece != 1) {
               dx = turnSide == 0 ? 1 : -1;
            }
            dy = -1;
            break;
         default:
            break;
      }
      int[] pos = {col, row};
      int steps = 0;
      if (piece != 1) {
         steps = 2 * length + 1;
      }
      for (int step = 0; step <= steps; step++) {
         if (step > 0 && step == steps) {
            // The final step turns by two heading steps, wrapping 8 to 0 and -2 to 6, then moves
            // one cell.
            direction += turnSide == 0 ? 2 : -2;
            if (direction < 0) {
               direction = 6;
            } else if (direction > 6) {
               direction = 0;
            }
            Game.moveInDirection(direction, pos, 1);
         } else {
            pos[0] += dx;
            pos[1] += dy;
         }
         // Every checked cell must lie inside the border ring, rows and columns 1 to 38, and be
         // empty or only a preview. The final cell may instead be the start cell, which lets a
         // piece close the loop.
         if ((pos[0] < 1 || pos[1] < 1 || pos[0] > 38 || pos[1] > 38
               || board[pos[1]][pos[0]] >= 0 && (board[pos[1]][pos[0]] & 0x10000) == 0) && (step != steps || pos[0] < 0
               || pos[1] < 0 || pos[0] >= 40 || pos[1] >= 40 || (board[pos[1]][pos[0]] & 0xff) != 16)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Builds a menu by id. Many cases also create the command objects that `commandAction` compares
    * against, so those fields are replaced each time the menu is rebuilt. Most cases end in the
    * shared sizing and layout at the bottom.
    */
   public final Menu buildMenu(int id, Menu parent) {
      Menu menu = new Menu(getWidth() - 46, getHeight(), -1, -1);
      menu.id = id;
      menu.flags = 0;
      switch (id) {
         case 0:
            singleRaceCommand = new MenuItem(0, 38);
            careerCommand = new MenuItem(0, 16);
            quickRaceCommand = new MenuItem(0, 55);
            menu.add(careerCommand);
            menu.add(singleRaceCommand);
            menu.add(quickRaceCommand);
            editorCommand = new MenuItem(0, 64);
            menu.add(editorCommand);
            menu.rightCommand = new MenuItem(3, 5, parent);
            break;
         // The profile list returns early, with the current profile preselected.
         case 1:
            for (int i = 0; i < 3; i++) {
               menu.add(new MenuItem(0, -1, slotLabel(i)));
            }
            menu.contentHeight = menu.height - menu.y - 22 - GMIDlet.imageHeight(41);
            if (parent != null) {
               menu.flags = 64;
               menu.rightCommand = saveSlotsCommand = new MenuItem(3, 5, parent);
            }
            menu.listener = this;
            menu.layout();
            if (id == 1) {
               menu.selectedIndex = currentSlot;
               menu.selectedItem = (MenuItem) menu.items.elementAt(currentSlot);
            }
            return menu;
         case 3: {
            menu.flags = 25;
            int[] speedLabels = {25, 24};
            if (Text.charset == 913) {
               volumeCommand = new MenuItem(0, -1,
                     new String[]{texts[25], "\u0399\u0399", "\u0399\u0399\u0399\u0399",
                     "\u0399\u0399\u0399\u0399\u0399\u0399"});
            } else {
               volumeCommand = new MenuItem(0, -1, new String[]{texts[25], "II", "IIII", "IIIIII"});
            }
            volumeCommand.labelId = 62;
            vibrateCommand = new MenuItem(0, new int[]{41, 42}, null);
            vibrateCommand.labelId = 21;
            vibrateCommand.indent = 7;
            speedCommand = new MenuItem(0, speedLabels, null);
            speedCommand.labelId = 22;
            speedCommand.indent = 7;
            unitsCommand = new MenuItem(0, new int[]{77, 76}, null);
            unitsCommand.labelId = 75;
            unitsCommand.indent = 7;
            // The language choice is offered only outside a race, and the speed option is left out
            // in demo mode.
            if (langCount > 1 && game == null) {
               int[] languageLabels = new int[langCount];
               for (int i = 0; i < langCount; i++) {
                  languageLabels[i] = 18;
               }
               languageSelectCommand = new MenuItem(0, languageLabels, null);
               languageSelectCommand.labelId = 17;
               languageSelectCommand.optionIndex = langIndex;
               menu.add(languageSelectCommand);
               volumeCommand.indent = 7;
            }
            volumeCommand.optionIndex = GMIDlet.getSetting(3);
            menu.add(volumeCommand);
            vibrateCommand.optionIndex = GMIDlet.getSetting(16);
            menu.add(vibrateCommand);
            speedCommand.optionIndex = GMIDlet.getSetting(4);
            if (!demoMode) {
               menu.add(speedCommand);
            }
            unitsCommand.optionIndex = GMIDlet.getSetting(64);
            menu.add(unitsCommand);
            optionsBackCommand = new MenuItem(3, 5, parent);
            menu.rightCommand = optionsBackCommand;
            break;
         }
         case 4:
            for (int i = 0; i < 3; i++) {
               menu.add(new MenuItem(0, -1, uiTexts[52 + i]));
            }
            menu.rightCommand = new MenuItem(3, 5, parent);
            break;
         case 5:
         case 36:
         case 37:
         case 38:
            menu.flags = 11;
            menu.anchor = Graphics.TOP | Graphics.LEFT;
            menu.x = 23;
            try {
               DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/text__" + langCodes[langIndex] + ".txt"));
               menu.rightCommand = new MenuItem(3, 5, parent);
               // The text resource holds string tables, each a count followed by length-prefixed
               // strings, so each can be skipped entry by entry. About skips 8 tables and help
               // topics 36 to 38 skip 4 to 6, then read one more table as lines.
               int skipTables = id == 5 ? 8 : 4 + (id - 36);
               for (int i = 0; i < skipTables; i++) {
                  short count = stream.readShort();
                  for (int j = 0; j < count; j++) {
                     stream.skipBytes(stream.readShort());
                  }
               }
               if (demoMode && id == 5) {
                  menu.addText(2, "DEMO");
               }
               int lines = stream.readShort();
               while (lines-- > 0) {
                  menu.addText(2, stream.readUTF());
               }
               stream.close();
               if (id == 5) {
                  menu.addText(2, texts[26] + ": " + midlet.getAppProperty("MIDlet-Version"));
               }
            } catch (Exception e1) {
            }
            break;
         case 6:
            menu.flags = 10;
            menu.addText(2, texts[52]);
            menu.leftCommand = new MenuItem(0, 0, titleMenu);
            menu.rightCommand = new MenuItem(3, 1, parent);
            break;
         case 7:
            menu.flags = 2;
            menu.addText(2, texts[53]);
            soundOnCommand = new MenuItem(0, 0);
            soundOffCommand = new MenuItem(0, 1);
            menu.leftCommand = soundOnCommand;
            menu.rightCommand = soundOffCommand;
            break;
         // Creates the title commands and many shared ones; `selectTrackCommand` and
         // `launchRaceCommand` share a label but lead to different steps.
         case 8:
            menu.flags = 64;
            bonusCommand = new MenuItem(0, 2);
            playCommand = new MenuItem(0, 29);
            helpCommand = new MenuItem(0, 65);
            aboutCommand = new MenuItem(0, 14);
            exitCommand = new MenuItem(0, 3);
            highScoresCommand = new MenuItem(0, 28);
            selectTrackCommand = new MenuItem(0, 4);
            launchRaceCommand = new MenuItem(0, 4);
            submitScoreCommand = new MenuItem(0, 9);
            menu.add(playCommand);
            profilesCommand = new MenuItem(0, 68);
            menu.add(profilesCommand);
            menu.add(highScoresCommand);
            optionsCommand = new MenuItem(0, 66);
            menu.add(optionsCommand);
            menu.add(helpCommand);
            menu.add(aboutCommand);
            if (portalUrl != null) {
               portalCommand = new MenuItem(0, 51);
               menu.add(portalCommand);
            }
            menu.rightCommand = exitCommand;
            break;
         // Creates the race commands; next race, continue and race share a label but are told
         // apart by identity in `commandAction`.
         case 9:
            resumeCommand = new MenuItem(0, 20);
            retryCommand = new MenuItem(0, 11);
            quitRaceCommand = new MenuItem(0, 12);
            nextRaceCommand = new MenuItem(0, 4);
            continueCommand = new MenuItem(0, 4);
            skipCommand = new MenuItem(0, 1);
            raceCommand = new MenuItem(0, 4);
            backToMainCommand = new MenuItem(3, 6, titleMenu);
            menu.add(resumeCommand);
            menu.add(retryCommand);
            menu.add(optionsCommand);
            menu.add(helpCommand);
            menu.add(quitRaceCommand);
            break;
         // Lists a flag image per language; images that fail to load are left out, and each item
         // remembers its language index.
         case 10:
            langIndex = 0;
            for (int i = 0; i < langCodes.length; i++) {
               try {
                  DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lp__" + langCodes[i]));
                  byte[] bytes = new byte[stream.readShort()];
                  stream.readFully(bytes);
                  stream.close();
                  MenuItem flag = menu.addImage(0, Image.createImage(bytes, 0, bytes.length));
                  flag.value = i;
               } catch (Exception e1) {
               }
            }
            languageListCommand = new MenuItem(0, 2);
            menu.leftCommand = languageListCommand;
            break;
         case 11:
            trackSlot1Command = new MenuItem(0, isTrackSaved(1) ? 36 : 73);
            trackSlot2Command = new MenuItem(0, isTrackSaved(2) ? 36 : 73);
            trackSlot3Command = new MenuItem(0, isTrackSaved(3) ? 36 : 73);
            trackSlot1Command.icon = 33;
            trackSlot2Command.icon = 33;
            trackSlot3Command.icon = 33;
            menu.add(trackSlot1Command);
            menu.add(trackSlot2Command);
            menu.add(trackSlot3Command);
            menu.rightCommand = new MenuItem(3, 5, parent);
            break;
         case 12:
            theme1Command = new MenuItem(0, -1, uiTexts[46]);
            theme2Command = new MenuItem(0, -1, uiTexts[47]);
            theme3Command = new MenuItem(0, -1, uiTexts[48]);
            theme1Command.icon = 34;
            theme2Command.icon = 34;
            theme3Command.icon = 34;
            menu.add(theme1Command);
            menu.add(theme2Command);
            menu.add(theme3Command);
            menu.rightCommand = new MenuItem(3, 5, parent);
            break;
         case 13:
            menu.flags = 10;
            menu.addItem(2, 30, null);
            if (submitConfirmCommand == null) {
               submitConfirmCommand = new MenuItem(0, 0);
            }
            menu.leftCommand = submitConfirmCommand;
            menu.rightCommand = new MenuItem(3, 1, parent);
            break;
         case 14:
            menu.flags = 10;
            menu.addText(2, texts[56]);
            if (exitConfirmCommand == null) {
               exitConfirmCommand = new MenuItem(0, 0);
            }
            menu.leftCommand = exitConfirmCommand;
            menu.rightCommand = new MenuItem(3, 1, parent);
            break;
         case 15:
            menu.flags = 10;
            menu.addText(2, texts[50]);
            if (quitConfirmCommand == null) {
               quitConfirmCommand = new MenuItem(0, 0, titleMenu);
            }
            menu.leftCommand = quitConfirmCommand;
            menu.rightCommand = new MenuItem(3, 1, parent);
            break;
         case 17:
            menu.flags = 10;
            menu.anchor = Graphics.TOP | Graphics.LEFT;
            menu.x = 23;
            prepareUpgradeMenu(menu);
            // Until the upgrade help has been read, its text is wrapped into the width left beside
            // helper sprite 7.
            if (!upgradeHelpShown) {
               loadSprite(7);
               Sprite helper = sprites[7];
               scrollOffset = 0;
               messageLines = Menu.wrapText(uiTexts[44], screenWidthPx - 2 - (-helper.left() + helper.right()), 2);
            }
            menu.leftCommand = continueCommand;
            menu.rightCommand = null;
            break;
         // Car screens restart the car's drive-in from the right edge. Menu 18 adds the pointer
         // and race command; unlock screen 30 is lifted by the car's height and shows the new
         // car's description.
         case 18:
         case 30: {
            menu.flags = 26;
            Sprite car = Sprite.templates[id == 30 ? Game.newCar : selectedCar];
            car.animation = 0;
            car.direction = 1;
            car.setAnimation(car.animation);
            GMIDlet.images[12] = null;
            car.reset();
            car.visible = true;
            car.timer = 0;
            car.x = screenWidthPx;
            car.speed = -10;
            car.play(0, false);
            if (barProgress == null) {
               barProgress = new byte[2];
            } else {
               for (int i = 0; i < barProgress.length; i++) {
                  barProgress[i] = 0;
               }
            }
            if (id == 18) {
               pointerSprite = new Sprite(Sprite.templates[18]);
               pointerSprite.setAnimation(-1);
               pointerSprite.reset();
               menu.leftCommand = raceCommand;
               menu.rightCommand = new MenuItem(3, 6, titleMenu);
               break;
            }
            menu.y -= car.top();
            menu.addWrappedText(uiTexts[23 + Game.newCar - 1], 2, menu.width, 0);
            unlockContinueCommand = new MenuItem(0, 4);
            menu.leftCommand = unlockContinueCommand;
            break;
         }
         // Track screens load the level preview; menu 20 is the level selector, with the same lock
         // handling as in `handleKey`.
         case 19:
         case 20:
            menu.flags = 282;
            loadBackground(backgroundIds[levelIndex]);
            try {
               DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/trx"));
               Game.seekLevel(stream, levelIndex);
               Game.tileScale = 3;
               if (screenHeightPx < 221) {
                  Game.tileScale--;
               }
               loadLevel(trackIndices[levelIndex], stream);
               stream.close();
            } catch (Exception e1) {
            }
            menu.rightCommand = new MenuItem(3, 6, titleMenu);
            if (id == 20) {
               if (levelIndex <= maxLevelReached) {
                  texts[37] = "";
                  menu.leftCommand = selectTrackCommand;
               } else {
                  texts[37] = lockedText;
                  menu.leftCommand = null;
               }
               levelMenu = menu;
               break;
            }
            menu.leftCommand = raceCommand;
            break;
         case 21:
         case 28:
            menu.flags = 2;
            menu.addText(2, uiTexts[21]);
            if (id == 28) {
               resultsCommand = new MenuItem(0, 1);
               menu.rightCommand = resultsCommand;
            } else {
               menu.rightCommand = skipCommand;
            }
            menu.leftCommand = retryCommand;
            break;
         case 22:
            menu.flags = 2;
            loadProgressPct = 0;
            break;
         case 23:
            menu.flags = 192;
            selectSlotCommand = new MenuItem(0, 7, (String) null);
            renameSlotCommand = new MenuItem(0, 70, (String) null);
            clearSlotCommand = new MenuItem(0, 71, (String) null);
            menu.add(selectSlotCommand);
            menu.add(renameSlotCommand);
            menu.add(clearSlotCommand);
            if (pendingSlot != currentSlot) {
               deleteSlotCommand = new MenuItem(0, 49, (String) null);
               menu.add(deleteSlotCommand);
            }
            menu.rightCommand = new MenuItem(3, 5, parent);
            break;
         case 24:
         case 25:
            menu.flags = 2;
            menu.addItem(1, 67, null);
            confirmClearCommand = new MenuItem(0, 0, (String) null);
            menu.leftCommand = confirmClearCommand;
            menu.rightCommand = new MenuItem(3, 1, parent);
            break;
         case 26: {
            menu.flags = 34;
            menu.addItem(1, 69, null).style = 1;
            menu.addText(2, uiTexts[64]);
            nameSlotCommand = new MenuItem(0, 2, parent);
            menu.leftCommand = nameSlotCommand;
            menu.rightCommand = new MenuItem(3, 5, parent);
            String name = slotLabel(pendingSlot);
            if (name.equals(texts[73])) {
               name = null;
            }
            // The popup starts empty when the slot still has the placeholder name.
            Popup.open(null, centerX, screenHeightPx - screenHeightPx / 4, name, menu);
            break;
         }
         case 27:
            menu.flags = 10;
            menu.addText(2, uiTexts[0]);
            menu.leftCommand = new MenuItem(3, 4, parent);
            break;
         case 29:
            menu.flags = 2;
            menu.addText(2, uiTexts[20]);
            newCareerCommand = new MenuItem(0, 0);
            menu.leftCommand = newCareerCommand;
            menu.rightCommand = new MenuItem(3, 1, parent);
            break;
         case 31:
            menu.flags = 2;
            menu.addText(2, uiTexts[43]);
            saveTrackCommand = new MenuItem(0, 0);
            menu.leftCommand = saveTrackCommand;
            menu.rightCommand = new MenuItem(3, 1, titleMenu);
            break;
         case 32: {
            menu.flags = 2;
            menu.addText(2, uiTexts[40]);
            menu.addText(2, uiTexts[43]);
            MenuItem warning = new MenuItem(1, -1, "");
            warning.icon = 42;
            menu.add(warning);
            saveTrackCommand = new MenuItem(0, 0);
            menu.rightCommand = new MenuItem(3, 1, editorMenu);
            menu.leftCommand = saveTrackCommand;
            break;
         }
         case 33:
            menu.flags = 2;
            driveTrackCommand = new MenuItem(0, -1, uiTexts[49]);
            menu.add(driveTrackCommand);
            menu.add(editTrackCommand);
            menu.leftCommand = null;
            menu.rightCommand = new MenuItem(3, 5, titleMenu);
            break;
         case 34:
            menu.flags = 10;
            menu.addText(2, uiTexts[51]);
            if (quitConfirmCommand == null) {
               quitConfirmCommand = new MenuItem(0, 0, titleMenu);
            }
            menu.leftCommand = quitConfirmCommand;
            menu.rightCommand = new MenuItem(3, 1, parent);
            break;
         // The results menu continues in this order of priority: unlocked car, the final sequence
         // after the last level, continue when under 3 points, and otherwise upgrades.
         case 35:
            menu.flags = 10;
            menu.anchor = Graphics.TOP | Graphics.LEFT;
            menu.x = 23;
            fillResultsMenu(menu);
            if (Game.newCar != -1) {
               unlockedCars = Game.newCar;
               menu.leftCommand = new MenuItem(3, 4, buildMenu(30, null));
               break;
            }
            if (levelIndex >= levelCount - 1) {
               finalCommand = new MenuItem(0, 4);
               menu.leftCommand = finalCommand;
               break;
            }
            if (Game.stats[0] < 3) {
               menu.leftCommand = continueCommand;
               break;
            }
            upgradeCommand = new MenuItem(0, 4);
            menu.leftCommand = upgradeCommand;
            break;
         case 39:
            menu.flags = 10;
            loadDemoText();
            menu.addText(2, demoText);
            if (demoUrl != null) {
               demoCommand = new MenuItem(0, 0);
               menu.leftCommand = demoCommand;
            }
            menu.rightCommand = new MenuItem(3, 1, titleMenu);
            break;
         // The podium takes first place from `sprites` and builds second and third as still
         // sprites on their last frame; it sizes itself and returns early.
         case 40: {
            menu.flags = 10;
            clearSprites();
            loadSprite(Game.racers[0].id);
            int podiumTop = (screenHeightPx - GMIDlet.imageHeight(40)) / 2;
            Sprite third = new Sprite(Sprite.templates[Game.carSpriteBase + Game.racers[2].id]);
            third.x = 45;
            third.y = podiumTop + 130;
            third.setAnimation(0);
            third.visible = true;
            third.frozen = true;
            third.setFrame(third.frames.length - 1, 0);
            third.animate();
            sprites[Game.racers[2].id] = third;
            Sprite second = new Sprite(Game.carSpriteBase + Game.racers[1].id);
            second.x = 60;
            second.y = podiumTop + 135;
            second.setAnimation(0);
            second.visible = true;
            second.frozen = true;
            second.setFrame(second.frames.length - 1, 0);
            second.animate();
            sprites[Game.racers[1].id] = second;
            sprites[Game.racers[0].id].x = 100;
            sprites[Game.racers[0].id].y = podiumTop + 150;
            sprites[Game.racers[0].id].play(0, false);
            menu.leftCommand = nextRaceCommand;
            menu.addWrappedText(helpTexts[57 + Game.racers[0].id], 1, screenWidthPx, 0);
            int lineHeight = Text.fontHeight(1);
            menu.y -= lineHeight / 2;
            menu.contentHeight = lineHeight * 4 + lineHeight / 2;
            menu.listener = this;
            menu.layout();
            return menu;
         }
         // Tip menus place helper sprite 6 to the left of the text and start the text below its
         // top; the final tips put sprite 7 at the same spot.
         case 41:
         case 42:
            menu.flags = 522;
            menu.anchor = Graphics.TOP | Graphics.LEFT;
            menu.x = 23;
            tipStep = 0;
            preloadSprites(id == 41 ? introTipSprites : finalTipSprites);
            sprites[6].x = menu.x + sprites[6].right();
            menu.y = sprites[6].y = menu.y - sprites[6].top();
            if (id == 42) {
               sprites[7].x = sprites[6].x;
               sprites[7].y = sprites[6].y;
            }
            menu.y += 5;
            menu.addText(2, helpTexts[(id == 41 ? introTipTexts : finalTipTexts)[tipStep]]);
            tipNextCommand = new MenuItem(0, 4);
            menu.leftCommand = tipNextCommand;
            if (parent != null) {
               menu.rightCommand = new MenuItem(3, 5, parent);
            }
            break;
         case 43:
            menu.flags = 2;
            menu.addText(2, uiTexts[45]);
            if (testDriveCommand == null) {
               testDriveCommand = new MenuItem(0, 0);
            }
            menu.leftCommand = testDriveCommand;
            menu.rightCommand = new MenuItem(3, 1, titleMenu);
            break;
         case 45:
            menu.flags = 10;
            menu.anchor = Graphics.TOP | Graphics.LEFT;
            menu.x = 23;
            menu.addItem(1, careerMode ? 39 : 78, null).style = 1;
            menu.addItem(1, -1, "");
            menu.addText(2, Game.resultText());
            if (careerMode) {
               if (Game.racers[0].id == 0) {
                  resultsCommand = new MenuItem(0, 4);
                  menu.leftCommand = resultsCommand;
                  break;
               }
               menu.leftCommand = new MenuItem(3, 4, buildMenu(28, null));
               break;
            }
            if (demoMode) {
               menu.leftCommand = new MenuItem(3, 4, buildMenu(39, null));
               break;
            }
            menu.leftCommand = new MenuItem(3, 4, titleMenu);
            break;
         default:
            break;
      }
      // The content area ends above the bottom bar: 22 pixels plus the height of the bar image.
      menu.contentHeight = menu.height - menu.y - 22 - GMIDlet.imageHeight(41);
      menu.listener = this;
      menu.layout();
      return menu;
   }

   /**
    * Returns the profile name, or the placeholder text when it is missing or empty.
    */
   private String slotLabel(int slot) {
      String name = slotNames[slot];
      if (name == null || name.length() == 0) {
         name = texts[73];
      }
      return name;
   }

   /**
    * Loads the current profile in `saveSlot`'s layout. Data that is missing or too short resets
    * the game instead.
    */
   private final void loadSlot() {
      try {
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(slotData[currentSlot]));
         levelIndex = stream.readByte();
         maxLevelReached = stream.readByte();
         unlockedCars = stream.readByte();
         bestScore = stream.readShort();
         bonusStage = stream.readShort();
         Game.savedStage = stream.readByte();
         upgradeHelpShown = stream.readBoolean();
         stream.read(Game.upgrades);
         for (int i = 0; i < 6; i++) {
            Game.ownedAbilities[i] = stream.readBoolean();
         }
         // The loaded abilities become the active set, and ability 0 is forced on.
         Game.activeAbilities = Game.ownedAbilities;
         Game.activeAbilities[0] = true;
         short savedLength = stream.readShort();
         if (savedLength > 0) {
            savedLevel = new byte[savedLength];
            stream.readFully(savedLevel);
         }
         stream.close();
      } catch (Exception e1) {
         resetGame();
      }
   }

   /**
    * Serializes the current profile: level, unlocks, best score, bonus stage, saved stage, help
    * flag, upgrades, six abilities, then the length-prefixed snapshot or 0.
    */
   private final void saveSlot() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try {
         out.writeByte(levelIndex);
         out.writeByte(maxLevelReached);
         out.writeByte(unlockedCars);
         out.writeShort(bestScore);
         out.writeShort(bonusStage);
         out.writeByte(Game.savedStage);
         out.writeBoolean(upgradeHelpShown);
         out.write(Game.upgrades);
         Game.ownedAbilities[0] = true;
         for (int i = 0; i < 6; i++) {
            out.writeBoolean(Game.ownedAbilities[i]);
         }
         Game.activeAbilities = Game.ownedAbilities;
         if (savedLevel != null) {
            out.writeShort(savedLevel.length);
            out.write(savedLevel);
         } else {
            out.writeShort(0);
         }
         out.flush();
         out.close();
      } catch (Exception e1) {
      }
      slotData[currentSlot] = bytes.toByteArray();
      System.gc();
      Thread.yield();
   }

   /**
    * Reads the profile block: current slot, three names, then three length-prefixed data blocks.
    */
   private void readSlots(DataInputStream stream) throws IOException {
      currentSlot = stream.readByte();
      for (int i = 0; i < 3; i++) {
         slotNames[i] = stream.readUTF();
      }
      for (int i = 0; i < 3; i++) {
         short length = stream.readShort();
         byte[] data = new byte[length];
         if (length > 0) {
            stream.readFully(data);
         }
         slotData[i] = data;
      }
   }

   /**
    * Writes the block `readSlots` reads; a profile with no data is written as the single byte -1,
    * which loads as a fresh profile.
    */
   private void writeSlots(DataOutputStream stream) throws IOException {
      stream.writeByte(currentSlot);
      for (int i = 0; i < 3; i++) {
         String name = slotNames[i];
         if (name != null && name.length() > 0) {
            stream.writeUTF(name);
         } else {
            stream.writeUTF("");
         }
      }
      for (int i = 0; i < 3; i++) {
         byte[] data = slotData[i];
         if (data == null) {
            data = new byte[1];
            data[0] = -1;
         }
         stream.writeShort(data.length);
         stream.write(data);
      }
   }

   /**
    * Advances the bar by `step` percent and redraws. During loading it also moves the splash on to
    * the logo after 2 seconds, even while a long step is still running.
    */
   public final void tickLoading(int step) {
      if (phase == 2) {
         long elapsed = System.currentTimeMillis() - startTime;
         if (state == -2 && elapsed > 2000L) {
            state = -1;
            loading = true;
            splashImage = null;
         }
      }
      if (phase == 2 || phase == 4 || loading) {
         loadProgressPct += step;
         if (loadProgressPct > 100) {
            loadProgressPct = 100;
            loading = false;
         }
         repaintNow();
      }
   }

   public static final void resetProgress() {
      loadProgressPct = 0;
   }

   /**
    * Draws a 100-pixel bar of four rows centred on x, with a label above it outside phase 2. Lit
    * rows take colours in order and the remainder is drawn dark; a full bar is not drawn.
    */
   public static final void drawLoadBar(int x, int y) {
      if (loadProgressPct == 100) {
         return;
      }
      if (phase != 2) {
         Text.drawString(2, texts[31], x, y - 5, Graphics.BOTTOM | Graphics.HCENTER);
      }
      x -= 50;
      int filled = 100 * loadProgressPct / 100;
      GMIDlet.graphics.setColor(0);
      GMIDlet.graphics.fillRect(x - 1, y - 1, 102, 6);
      int light = 0;
      for (int row = 0; row < 4; row++) {
         if (filled > 1) {
            GMIDlet.graphics.setColor(progressLight[light++]);
            GMIDlet.graphics.drawLine(x, y, x + filled - 1, y);
         }
         if (filled < 100) {
            GMIDlet.graphics.setColor(progressDark[row]);
            GMIDlet.graphics.drawLine(x + filled, y, x + 100 - 1, y);
         }
         y++;
      }
   }

   /**
    * Leaves full screen, hands `url` to the platform, then destroys the application whether or not
    * the request succeeded; a null URL does nothing.
    */
   private final void openUrl(String url) {
      if (url == null) {
         return;
      }
      GMIDlet.stopSound();
      try {
         setFullScreenMode(false);
         midlet.platformRequest(url);
      } catch (Exception e1) {
      }
      midlet.destroyApp(true);
   }

   /**
    * Draws the editor: grid, theme title, cursor, laid and preview pieces, then the picker bar and
    * its arrows.
    */
   private final void drawEditor() {
      int columns = screenWidthPx / 12 + 1;
      int rows = (screenHeightPx - 30) / 12 + 1;
      GMIDlet.graphics.setClip(0, 0, screenWidthPx, screenHeightPx);
      GMIDlet.graphics.setColor(13270103);
      GMIDlet.graphics.fillRect(0, 0, screenWidthPx, screenHeightPx);
      for (int col = viewX; col < viewX + columns && col < 40; col++) {
         for (int row = viewY; row < viewY + rows && row < 40; row++) {
            boolean filled = false;
            // Inner cells form a checkerboard. Cells of the outer ring, row or column 0 or 39, get
            // a separate colour, since pieces may not be laid there.
            if (col != 0 && row != 0 && col != 39 && row != 39) {
               if ((row & 1) == 0) {
                  if ((col & 1) == 0) {
                     GMIDlet.graphics.setColor(11693646);
                     filled = true;
                  }
               } else if ((col & 1) == 1) {
                  GMIDlet.graphics.setColor(11693646);
                  filled = true;
               }
            } else {
               GMIDlet.graphics.setColor(5506304);
               filled = true;
            }
            if (filled) {
               GMIDlet.graphics.fillRect((col - viewX) * 12, (row - viewY) * 12, 12, 12);
            }
         }
      }
      int titleIndex = 46;
      if (trackTheme == 2) {
         titleIndex = 47;
      } else if (trackTheme == 3) {
         titleIndex = 48;
      }
      Text.drawString(0, uiTexts[titleIndex], centerX, 0, Graphics.TOP | Graphics.HCENTER);
      // During start placement the cursor cell is coloured by whether the start may go there,
      // inside rows and columns 1 to 38.
      if ((moveList[0] & 0xff) == 16) {
         if (cursorY >= 1 && cursorY <= 38 && cursorX >= 1 && cursorX <= 38) {
            GMIDlet.graphics.setColor(16776960);
         } else {
            GMIDlet.graphics.setColor(16711680);
         }
         GMIDlet.graphics.fillRect((cursorX - viewX) * 12 + 1, (cursorY - viewY) * 12 + 1, 10, 10);
      }
      if ((moveList[moveIndex] & 0xff) == 15) {
         GMIDlet.graphics.setColor(16711680);
         GMIDlet.graphics.fillRect((cursorX - viewX) * 12 + 1, (cursorY - viewY) * 12 + 1, 10, 10);
      }
      for (int col = viewX; col < viewX + columns && col < 40; col++) {
         for (int row = viewY; row < viewY + rows && row < 40; row++) {
            // Preview cells blink: they are drawn 5 frames out of every 10.
            if ((board[row][col] & 0x10000) == 0 || animTick % 10 < 5) {
               int frame = -1;
               // The tile frame depends on piece and heading. Straights and diagonal cells pick
               // frames by axis, and the four turn tiles by quarter heading.
               switch (board[row][col] & 0xff) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                     switch (board[row][col] >> 8 & 0xff) {
                        case 0:
                        case 4:
                           frame = 0;
                           break;
                        case 1:
                        case 5:
                           frame = 2;
                           break;
                        case 2:
                        case 6:
                           frame = 1;
                           break;
                        case 3:
                        case 7:
                           frame = 3;
                           break;
                        default:
                           break;
                     }
                     break;
                  case 10:
                     switch (board[row][col] >> 8 & 0xff) {
                        case 0:
                        case 1:
                           frame = 5;
                           break;
                        case 2:
                        case 3:
                           frame = 7;
                           break;
                        case 4:
                        case 5:
                           frame = 8;
                           break;
                        case 6:
                        case 7:
                           frame = 10;
                           break;
                        default:
                           break;
                     }
                     break;
                  case 11:
                     switch (board[row][col] >> 8 & 0xff) {
                        case 0:
                        case 1:
                           frame = 6;
                           break;
                        case 2:
                        case 3:
                           frame = 4;
                           break;
                        case 4:
                        case 5:
                           frame = 11;
                           break;
                        case 6:
                        case 7:
                           frame = 9;
                           break;
                        default:
                           break;
                     }
                     break;
                  case 12:
                     switch (board[row][col] >> 8 & 0xff) {
                        case 0:
                        case 1:
                           frame = 11;
                           break;
                        case 2:
                        case 3:
                           frame = 9;
                           break;
                        case 4:
                        case 5:
                           frame = 6;
                           break;
                        case 6:
                        case 7:
                           frame = 4;
                           break;
                        default:
                           break;
                     }
                     break;
                  case 13:
                     switch (board[row][col] >> 8 & 0xff) {
                        case 0:
                        case 1:
                           frame = 7;
                           break;
                        case 2:
                        case 3:
                           frame = 8;
                           break;
                        case 4:
                        case 5:
                           frame = 10;
                           break;
                        case 6:
                        case 7:
                           frame = 5;
                           break;
                        default:
                           break;
                     }
                     break;
                  // The start tile is drawn along its axis; during placement the cell ahead of it
                  // is drawn too, showing the way the track will leave.
                  case 16: {
                     int dx = 0;
                     int dy = 0;
                     switch (board[row][col] >> 8 & 0xff) {
                        case 0:
                           dx = 1;
                           break;
                        case 2:
                           dy = 1;
                           break;
                        case 4:
                           dx = -1;
                           break;
                        case 6:
                           dy = -1;
                           break;
                        default:
                           break;
                     }
                     GMIDlet.drawTile(28, (col - viewX) * 12 - 1, (row - viewY) * 12 - 1, 1, 12, 0, dy != 0 ? 1 : 0);
                     if ((moveList[0] & 0xff) == 16) {
                        GMIDlet.drawTile(28, (col + dx - viewX) * 12 - 1, (row + dy - viewY) * 12 - 1, 1, 12, 0,
                              dy != 0 ? 1 : 0);
                     }
                     break;
                  }
                  default:
                     break;
               }
               if (frame >= 0) {
                  GMIDlet.drawTile(28, (col - viewX) * 12 - 1, (row - viewY) * 12 - 1, 1, 12, 0, frame);
               }
            }
         }
      }
      int pickerX = screenWidthPx / 2 - 15;
      int pickerY = (rows - 1) * 12;
      GMIDlet.graphics.setColor(0);
      GMIDlet.graphics.fillRect(0, pickerY, screenWidthPx, screenHeightPx - pickerY);
      pickerY += 3;
      // The picker shows the entry before, at and after `moveIndex`, wrapping only when it has
      // more than three entries; entries without bit 0x100 are greyed.
      for (int offset = -1; offset < 2; offset++) {
         int index = offset + moveIndex;
         if (moveList.length > 3) {
            if (offset + moveIndex < 0) {
               index = moveList.length - 1;
            } else if (offset + moveIndex >= moveList.length) {
               index = 0;
            }
         }
         if (index >= 0 && index < moveList.length) {
            if ((moveList[index] & 0x100) == 0x100) {
               GMIDlet.graphics.setColor(13270103);
            } else {
               GMIDlet.graphics.setColor(7829367);
            }
            GMIDlet.graphics.fillRect(pickerX + offset * 35, pickerY, 30, 30);
            switch (moveList[index] & 0xff) {
               case 0:
               case 16:
                  GMIDlet.drawTile(27, pickerX + offset * 35, pickerY, 1, 7, 0, 0);
                  break;
               case 1:
                  GMIDlet.drawTile(27, pickerX + offset * 35, pickerY, 1, 7, 0, 1);
                  break;
               case 2:
               case 3:
               case 4:
               case 5:
                  // `5 - moveList[index]` is masked after the subtraction, which removes the 0x100
                  // bit again: piece 5 shows frame 2 and piece 2 frame 5.
                  GMIDlet.drawTile(27, pickerX + offset * 35, pickerY, 1, 7, 0, 2 + (5 - moveList[index] & 0xff));
                  break;
               case 15:
                  GMIDlet.drawTile(27, pickerX + offset * 35, pickerY, 1, 7, 0, 6);
                  break;
               default:
                  break;
            }
         }
      }
      GMIDlet.graphics.setColor(16776960);
      GMIDlet.graphics.drawRect(pickerX - 1, pickerY - 1, 31, 31);
      if (moveList.length > 1) {
         int arrowHalf = GMIDlet.imageWidth(31) / 2;
         GMIDlet.drawTile(31, 30, screenHeightPx - 22 - arrowHalf, 2, 1, 0, 0);
         GMIDlet.drawTile(31, screenWidthPx - 30 - arrowHalf, screenHeightPx - 22 - arrowHalf, 2, 1, 1, 0);
      }
   }

   // Takes back the last piece laid before the cursor; reaching the start clears the whole track.
   public static final void removePiece() {
      // Looks one cell behind the cursor, opposite its heading: heading 2 looks back along heading
      // 6.
      int back = cursorDirection - 4;
      int[] pos = {cursorX, cursorY};
      boolean reachedStart = false;
      if (back < 0) {
         back += 8;
      }
      Game.moveInDirection(back, pos, 1);
      // A straight behind the cursor is simply removed, and the cursor moves onto its cell.
      if ((board[pos[1]][pos[0]] & 0xff) == 1) {
         board[pos[1]][pos[0]] = -1;
         cursorX = pos[0];
         cursorY = pos[1];
         scrollView();
         return;
      }
      if ((board[pos[1]][pos[0]] & 0xff) == 16) {
         reachedStart = true;
      } else {
         // Otherwise the cell is a curve's exit tile. Its heading gives the diagonal leading back
         // into the curve and the heading the curve was entered with.
         int piece = board[pos[1]][pos[0]] & 0xff;
         int pieceDirection = board[pos[1]][pos[0]] >> 8 & 0xff;
         switch (piece) {
            case 11:
               switch (pieceDirection) {
                  case 0:
                     back = 5;
                     cursorDirection = 2;
                     break;
                  case 2:
                     back = 7;
                     cursorDirection = 4;
                     break;
                  case 4:
                     back = 1;
                     cursorDirection = 6;
                     break;
                  case 6:
                     back = 3;
                     cursorDirection = 0;
                     break;
                  default:
                     break;
               }
               break;
            case 13:
               switch (pieceDirection) {
                  case 0:
                     back = 3;
                     cursorDirection = 6;
                     break;
                  case 2:
                     back = 5;
                     cursorDirection = 0;
                     break;
                  case 4:
                     back = 7;
                     cursorDirection = 2;
                     break;
                  case 6:
                     back = 1;
                     cursorDirection = 4;
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }
         board[pos[1]][pos[0]] = -1;
         cursorX = pos[0];
         cursorY = pos[1];
         scrollView();
         Game.moveInDirection(back, pos, 1);
         // The diagonal cell's piece gives the curve length: pieces 6 to 9 count as 2 to 5. The
         // remaining 2 × (6 − piece) cells are removed, the last being the entry tile, so for
         // piece 5 the exit, one diagonal cell and two more are cleared.
         int curve = board[pos[1]][pos[0]] & 0xff;
         if (curve > 5) {
            curve -= 4;
         }
         int steps = 2 * (5 - curve + 1);
         board[pos[1]][pos[0]] = -1;
         cursorX = pos[0];
         cursorY = pos[1];
         scrollView();
         for (int i = 0; i < steps; i++) {
            Game.moveInDirection(back, pos, 1);
            cursorX = pos[0];
            cursorY = pos[1];
            scrollView();
            board[pos[1]][pos[0]] = -1;
         }
      }
      // Stepping back onto the start clears the whole grid and puts the editor back into start
      // placement, with the start marker at the cursor.
      if (reachedStart) {
         editorMenu.leftCommand = null;
         editorMenu.layout();
         cursorDirection = 0;
         moveIndex = 0;
         moveList = new int[]{272};
         for (int row = 0; row < 40; row++) {
            for (int col = 0; col < 40; col++) {
               board[row][col] = -1;
            }
         }
         board[cursorY][cursorX] = 16;
         board[cursorY][cursorX] |= 0x10000;
         if (editorStatusItem != null) {
            editorStatusItem.icon = 37;
            editorMenu.visibleWidth = editorMenu.width;
         }
      }
   }

   /**
    * Draws a framed box around x, y, width and height as nine pieces from frame 0 of
    * `overlaySprite`. Region 8 fills the middle, 2 and 6 the top and bottom edges, 3 and 4 the
    * sides, and 1, 0, 7 and 5 the corners outside the box.
    */
   public static final void drawFrame(int x, int y, int width, int height) {
      Graphics graphics = GMIDlet.graphics;
      graphics.setClip(0, 0, screenWidthPx, screenHeightPx);
      overlaySprite.setFrame(0, 0);
      Image image = overlaySprite.getImage(0);
      overlaySprite.getRegion(8, rectTmp);
      drawTiledArea(x, y, width, height, image, rectTmp[0], rectTmp[1], rectTmp[2], rectTmp[3]);
      overlaySprite.getRegion(2, rectTmp);
      int topHeight = rectTmp[3];
      drawTiledArea(x, y - topHeight, width, topHeight, image, rectTmp[0], rectTmp[1], rectTmp[2], rectTmp[3]);
      overlaySprite.getRegion(6, rectTmp);
      drawTiledArea(x, y + height, width, rectTmp[3], image, rectTmp[0], rectTmp[1], rectTmp[2], rectTmp[3]);
      overlaySprite.getRegion(3, rectTmp);
      int leftWidth = rectTmp[2];
      drawTiledArea(x - leftWidth, y, leftWidth, height, image, rectTmp[0], rectTmp[1], rectTmp[2], rectTmp[3]);
      overlaySprite.getRegion(4, rectTmp);
      drawTiledArea(x + width, y, rectTmp[2], height, image, rectTmp[0], rectTmp[1], rectTmp[2], rectTmp[3]);
      overlaySprite.getRegion(1, rectTmp);
      int cornerWidth = rectTmp[2];
      int cornerHeight = rectTmp[3];
      drawImageRegion(graphics, image, rectTmp[0], rectTmp[1], rectTmp[2], rectTmp[3], x - cornerWidth, y - cornerHeight, 0);
      overlaySprite.getRegion(0, rectTmp);
      drawImageRegion(graphics, image, rectTmp[0], rectTmp[1], rectTmp[2], rectTmp[3], x + width, y - cornerHeight, 0);
      overlaySprite.getRegion(7, rectTmp);
      drawImageRegion(graphics, image, rectTmp[0], rectTmp[1], rectTmp[2], rectTmp[3], x - cornerWidth, y + height, 0);
      overlaySprite.getRegion(5, rectTmp);
      drawImageRegion(graphics, image, rectTmp[0], rectTmp[1], rectTmp[2], rectTmp[3], x + width, y + height, 0);
      GMIDlet.graphics.setClip(0, 0, screenWidthPx, screenHeightPx);
   }

   /**
    * Draws part of an image with manual anchoring and a clip of exactly that part. The clip is
    * left set, so callers reset it afterwards.
    */
   public static final void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
      if ((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         x -= width / 2;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= height;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= height / 2;
      }
      graphics.setClip(x, y, width, height);
      graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static final void drawTiledArea(int x, int y, int width, int height, Image image, int srcX, int srcY, int tileWidth, int tileHeight) {
      drawTiled(x, y, x, y, width, height, image, srcX, srcY, tileWidth, tileHeight);
   }

   /**
    * Repeats one image tile from the start point across the clip area; tiles that overhang the
    * edge are cut off by the clip.
    */
   public static final void drawTiled(int startX, int startY, int clipX, int clipY, int clipWidth, int clipHeight, Image image, int srcX, int srcY,
         int tileWidth, int tileHeight) {
      Graphics graphics = GMIDlet.graphics;
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      int right = clipX + clipWidth;
      int bottom = clipY + clipHeight;
      for (int y = startY; y < bottom; y += tileHeight) {
         for (int x = startX; x < right; x += tileWidth) {
            graphics.drawRegion(image, srcX, srcY, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * Loads each listed sprite slot that is still empty; -1 entries are skipped.
    */
   public static final void preloadSprites(byte[] ids) {
      for (int i = 0; i < ids.length; i++) {
         byte id = ids[i];
         if (id != -1 && sprites[id] == null) {
            loadSprite(id);
         }
      }
   }

   /**
    * Fills `sprites[index]` with a copy of the template that `spriteIndices` assigns to the slot,
    * visible and playing animation 0.
    */
   public static final void loadSprite(int index) {
      sprites[index] = new Sprite(Sprite.templates[spriteIndices[index]]);
      sprites[index].setAnimation(0);
      sprites[index].reset();
      sprites[index].visible = true;
      sprites[index].play(0, false);
   }

   public static final void clearSprites() {
      for (int i = 0; i < sprites.length; i++) {
         if (sprites[i] != null) {
            sprites[i].release();
            sprites[i] = null;
         }
      }
   }

   // "jad:" values name an application property, optionally followed by "|" and a target URL.
   private static String resolveUrl(String value) {
      // Values not starting with "jad:" are returned as given.
      if (!value.startsWith("jad:")) {
         return value;
      }
      String spec = value.substring(4);
      int separator = spec.lastIndexOf('|');
      // With a non-empty target after the last "|", the target gets "&url=" and the encoded
      // property value appended. If that would exceed 128 characters, the bare property value is
      // returned instead, and a missing property gives null.
      if (separator != -1
            && spec.substring(separator + 1).trim().length() != 0) {
         String property = spec.substring(0, separator);
         String target = spec.substring(separator + 1);
         String propertyValue = midlet.getAppProperty(property);
         if (propertyValue == null) {
            return null;
         }
         String url = target + "&url=" + urlEncode(propertyValue);
         if (url.length() > 128) {
            return propertyValue;
         }
         return url;
      }
      // Without a target, the text before any "|" names the property that is returned.
      String property = separator == -1 ? spec : spec.substring(0, separator);
      return midlet.getAppProperty(property);
   }

   /**
    * Keeps letters, digits, hyphen, underscore and period, turns spaces into "+", and writes any
    * other character as "%" and its hex code in upper case, so "/" becomes "%2F".
    */
   private static String urlEncode(String text) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
         char ch = text.charAt(i);
         if (ch == ' ') {
            buffer.append("+");
         } else if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z'
               || ch >= 'a' && ch <= 'z') {
            buffer.append(ch);
         } else if (ch != '-' && ch != '_' && ch != '.') {
            buffer.append("%");
            buffer.append(Integer.toHexString(ch).toUpperCase());
         } else {
            buffer.append(ch);
         }
      }
      return buffer.toString();
   }

   /**
    * Opens the gate in `paint` and waits until the frame has been drawn, so each call yields
    * exactly one drawn frame.
    */
   public final void repaintNow() {
      painted = false;
      repaint();
      serviceRepaints();
   }
}
