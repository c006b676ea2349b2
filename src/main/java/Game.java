/*
 * Runs one race and carries the career's state between races. start() reads the level's header and
 * track, lines six cars up on a staggered grid and shows the race; the canvas then calls tick()
 * each frame, which after a countdown runs race() to drive the player from the held keys and the
 * other cars towards a skill-scaled speed, and repaints through draw(). Once the player finishes,
 * finishRace() ranks the cars, and after a short delay endRace() hands out points and opens the
 * result menu. Most state is static and shared with CarsCanvas and its menus: the racers, stats,
 * upgrades, abilities and the track arrays. Distances are in 1/256 tile, and the player's is
 * mirrored in positionFixed at 1/16 tile.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The race: six cars on the road of the level, seen from behind the player's car; and the career's state that races change.
public final class Game {
   /**
    * Index 0 counts upgrade points won, 1 the boost charges left (spent in keyPressed, drawn as
    * squares in the HUD), 2 the score.
    */
   public static int[] stats = new int[3];
   public static int[] points = new int[6];
   /**
    * Filled by endRace in finishing order, index 0 the winner, because finishRace has sorted
    * racers by then.
    */
   public static int[] racePoints = new int[6];
   public static Car[] racers = new Car[6];
   public static Car player;
   public static Car rival;
   /**
    * -1 while no car was won; endRace sets the number of the car a career win unlocks.
    */
   public static byte newCar = -1;
   public static boolean bonusRace;
   public static int bonusCollected;
   public static int bonusMissed;
   public static int bonusTimer;
   public static int previewLength;
   public static byte[] upgrades = new byte[2];
   public static byte[] baseUpgrades = new byte[2];
   public static boolean[] ownedAbilities = new boolean[6];
   /**
    * The same array as ownedAbilities, so a change to either shows in both. Indices as race()
    * reads them: 0 longer boost, 1 less drift on bends, 2 slipstream, 3 no slowdown off the road,
    * 4 launch at the start, 5 better handling.
    */
   public static boolean[] activeAbilities = ownedAbilities;
   public static byte savedStage;
   public static int[] trackBounds = new int[4];
   public static int tileScale = 3;
   public static byte[] segments;
   /**
    * The lap length in whole tiles; a car's distance wraps at trackLength << 8.
    */
   public static int trackLength;
   public static byte[] trackTiles;
   public static byte[] trackEdges;
   public static byte startDirection;
   public static Sprite markerSprite;
   public static Sprite flagSprite;
   public static Sprite[] carSprites = new Sprite[6];
   public static int lapCount = 3;
   public static int hudRight;
   public static int carSpriteBase;
   public static int finishedCount;
   // championship points, upgrade points and score by finishing place
   private static final int[] placePoints = {10, 6, 4, 3, 2, 1};
   private static final int[] placeUpgrades = {3, 2, 1, 0, 0, 0};
   /**
    * Starting lateral offset of each grid slot; positive lateral is to the right, as steering
    * right adds to it.
    */
   private static final int[] lanes = {0, -60, 60, -30, 30, 0};
   /**
    * Milliseconds a frame; tick() sleeps off what is left of it.
    */
   private static final int frameTime = 40;
   /**
    * Frames before the race clock runs; drawHud splits them into three countdown words.
    */
   private static final int countdown = 60;
   /**
    * Frames between the finish and endRace; the -6 key cuts it short.
    */
   private static final int finishDelay = 40;
   /**
    * Half the road's width in lateral units; beyond it a car is off the road.
    */
   private static final int roadEdge = 100;
   private static final int drawDistance = 20;
   private static final int bonusSpacing = 8;
   /**
    * At 40 ms a frame, 1500 frames give a bonus race 60 seconds.
    */
   private static final int bonusTicks = 1500;
   private static int screenWidth;
   private static int screenHeight;
   /**
    * Milliseconds raced, counted only after the countdown; resultText formats it.
    */
   private static long raceTime;
   private static int place;
   private final CarsCanvas canvas;
   public int position;
   /**
    * The player's distance in 1/16 tile. race() takes it as the true position and rebuilds
    * player.distance from it whenever the two disagree.
    */
   public int positionFixed;
   public boolean softKeyEnabled;
   private int skyColor;
   private int grassColor;
   private int roadColor;
   private int skill;
   private int ticks;
   /**
    * 0 while racing; from the finish it counts frames up to finishDelay.
    */
   private int finishTicks;
   private long lastTick;
   private boolean up;
   private boolean down;
   private boolean left;
   private boolean right;
   private int boostTicks;
   private boolean offRoad;
   private boolean ended;

   public Game(CarsCanvas canvas) {
      this.canvas = canvas;
   }

   public static void setScreenSize(int width, int height) {
      screenWidth = width;
      screenHeight = height;
      hudRight = width - 2;
   }

   public static void initialize(int width, int height, int levels) {
      setScreenSize(width, height);
      for (int i = 0; i < racers.length; i++) {
         racers[i] = new Car(i);
      }
      player = racers[0];
      rival = racers[1];
      // The last six sprite templates are the cars'.
      carSpriteBase = Sprite.templates.length - 6;
   }

   // Levels in /trx and /lv follow one another, each a short length and that many bytes.
   public static void seekLevel(DataInputStream stream, int level) throws IOException {
      for (int i = 0; i < level; i++) {
         // Skipping whole records leaves the stream at the wanted level's length field.
         stream.skipBytes(stream.readShort());
      }
   }

   // Steps pos by dist in a direction 0-7: 0 is +x, and each step turns 45 degrees towards +y (down).
   public static void moveInDirection(int direction, int[] pos, int dist) {
      // Diagonals move dist on both axes: direction 1 from (0,0) by 2 gives (2,2).
      int dx = direction == 0 || direction == 1 || direction == 7 ? 1 : direction >= 3 && direction <= 5 ? -1 : 0;
      int dy = direction >= 1 && direction <= 3 ? 1 : direction >= 5 ? -1 : 0;
      pos[0] += dx * dist;
      pos[1] += dy * dist;
   }

   // The outline of the track from its start at (x, y), by the same steps as CarsCanvas.loadLevel; thick marks the start.
   public static void drawTrack(int x, int y, int rgb, boolean thick) {
      Graphics graphics = GMIDlet.graphics;
      graphics.setColor(rgb);
      if (thick) {
         graphics.fillRect(x - 1, y - 1, 3, 3);
      }
      int[] pos = new int[2];
      int direction = startDirection;
      // Each segment code gives a step length (1/5 four, 2/6 three, 3/7 two, any other one step of
      // tileScale); 9/10 turn left and 11/12 turn right by 45 degrees before the step.
      for (int i = 0; segments != null && i < segments.length; i++) {
         int segment = segments[i];
         int distance = tileScale;
         if (segment == 1 || segment == 5) {
            distance = 4 * tileScale;
         } else if (segment == 2 || segment == 6) {
            distance = 3 * tileScale;
         } else if (segment == 3 || segment == 7) {
            distance = 2 * tileScale;
         } else if (segment == 9 || segment == 10) {
            direction--;
         } else if (segment == 11 || segment == 12) {
            direction++;
         }
         int fromX = pos[0];
         int fromY = pos[1];
         // Keeps the direction within 0-7 after a turn below 0 or past 7.
         direction &= 7;
         moveInDirection(direction, pos, distance);
         graphics.drawLine(x + fromX, y + fromY, x + pos[0], y + pos[1]);
      }
   }

   // 0 speed, 1 acceleration of a car, 0-100; boosted adds the upgrades bought in the career.
   public static int statValue(int stat, int car, boolean boosted) {
      // Factor 15 gives 90; with 3 upgrades bought, 105 is capped to 100.
      int value = (stat == 0 ? Car.speedFactors[car] : Car.accelerationFactors[car]) * 6;
      if (boosted) {
         value += upgrades[stat] * 5;
      }
      return value > 100 ? 100 : value;
   }

   // The career after a level: the next level, championship points, stats and upgrades.
   public static void saveState(DataOutputStream out) throws IOException {
      // loadState reads these fields back in this same order, so the two must change together.
      out.writeByte(CarsCanvas.levelIndex);
      for (int i = 0; i < points.length; i++) {
         out.writeInt(points[i]);
      }
      for (int i = 0; i < stats.length; i++) {
         out.writeInt(stats[i]);
      }
      out.write(upgrades);
   }

   public static void loadState(DataInputStream stream) {
      if (stream == null) {
         return;
      }
      try {
         // Everything is read into locals first and assigned only after the last read, so a short
         // or damaged record leaves the career as it was.
         int level = stream.readByte();
         int[] loadedPoints = new int[6];
         int[] loadedStats = new int[3];
         byte[] loadedUpgrades = new byte[2];
         for (int i = 0; i < loadedPoints.length; i++) {
            loadedPoints[i] = stream.readInt();
         }
         for (int i = 0; i < loadedStats.length; i++) {
            loadedStats[i] = stream.readInt();
         }
         stream.readFully(loadedUpgrades);
         CarsCanvas.levelIndex = level;
         points = loadedPoints;
         stats = loadedStats;
         upgrades = loadedUpgrades;
      } catch (IOException e) {
      }
   }

   public static String resultText() {
      if (bonusRace) {
         return CarsCanvas.statusTexts[9] + ": " + bonusCollected + "/" + (bonusCollected + bonusMissed);
      }
      // 83450 ms gives 834 tenths, shown as 1:23.4.
      long tenths = raceTime / 100;
      return CarsCanvas.statusTexts[1] + ": " + place + "/" + racers.length + "   " + CarsCanvas.statusTexts[10] + ": "
            + tenths / 600 + ":" + (tenths / 10 % 60 < 10 ? "0" : "") + tenths / 10 % 60 + "." + tenths % 10;
   }

   // Loads the level under the loading bar, sets the cars on the grid and shows the race.
   public void start() {
      CarsCanvas.resetProgress();
      // A test drive takes its level from the chosen theme, counted from 1.
      int level = CarsCanvas.testDrive ? CarsCanvas.trackTheme - 1 : CarsCanvas.levelIndex;
      try {
         DataInputStream stream = CarsCanvas.openLevelStream(level);
         // The record's length, not needed once openLevelStream has found the level.
         stream.readShort();
         lapCount = stream.readByte();
         skyColor = stream.readInt();
         grassColor = stream.readInt();
         roadColor = stream.readInt();
         skill = stream.readByte();
         stream.close();
         // The three loading steps add up to 100.
         canvas.tickLoading(30);
         stream = new DataInputStream(canvas.getClass().getResourceAsStream("/trx"));
         seekLevel(stream, level);
         // Screens under 221 pixels high draw the track map with shorter steps.
         tileScale = screenHeight < 221 ? 2 : 3;
         CarsCanvas.loadLevel(CarsCanvas.trackIndices[level], stream);
         stream.close();
      } catch (IOException e) {
      }
      canvas.tickLoading(30);
      finishedCount = 0;
      newCar = -1;
      raceTime = 0;
      racePoints = new int[6];
      for (int i = 0; i < racers.length; i++) {
         Car car = new Car(i);
         // Each car starts half a tile behind the one before: car 5 at -640, two and a half tiles
         // behind the line; tileAt treats a negative distance as tile 0.
         car.distance = -(i << 7);
         car.lane = lanes[i];
         car.lateral = car.lane;
         racers[i] = car;
      }
      player = racers[0];
      player.car = CarsCanvas.selectedCar;
      rival = racers[1];
      if (bonusRace) {
         lapCount = 1;
         // With one lap the bonus race ends when the lap is done or the timer runs out, whichever
         // comes first.
         bonusTimer = bonusTicks;
      }
      positionFixed = player.distance >> 4;
      canvas.tickLoading(40);
      canvas.showMenu(null);
   }

   // One frame of the race; true once the race is over and its result menu shows.
   public boolean tick() {
      long frameStart = System.currentTimeMillis();
      if (ended) {
         return true;
      }
      if (finishTicks > 0) {
         // Once finished, the race no longer moves; the delay lets the flag play before the
         // result.
         if (++finishTicks > finishDelay) {
            endRace();
            return true;
         }
      } else {
         ticks++;
         if (ticks > countdown) {
            // lastTick is updated every frame, including countdown frames and after resume(), so
            // only time spent racing is added.
            raceTime += frameStart - lastTick;
            race();
         }
      }
      lastTick = frameStart;
      canvas.repaintNow();
      // A frame that took longer than frameTime does not sleep, so slow frames are not made up.
      long wait = frameTime - (System.currentTimeMillis() - frameStart);
      if (wait > 0) {
         try {
            Thread.sleep(wait);
         } catch (InterruptedException e) {
         }
      }
      return false;
   }

   private void race() {
      // Something outside race() may have changed positionFixed; the player's car is moved to
      // match it.
      if (player.distance >> 4 != positionFixed) {
         player.distance = positionFixed << 4;
      }
      int tile = tileAt(player.distance);
      int handling = Car.handlingFactors[player.car] + (activeAbilities[5] ? 4 : 0);
      int top = topSpeed(player.car, true);
      if (boostTicks > 0) {
         boostTicks--;
         // A boost adds 30%: a top speed of 60 becomes 78.
         top += top * 3 / 10;
      }
      offRoad = player.lateral < -roadEdge || player.lateral > roadEdge;
      if (offRoad && !activeAbilities[3]) {
         top /= 2;
      }
      if (up) {
         // Acceleration stat 60 adds 3 a frame; with neither pedal held the car loses 1 a frame,
         // braking 4.
         player.speed += statValue(1, player.car, true) / 30 + 1;
      } else if (!down) {
         player.speed--;
      }
      if (down) {
         player.speed -= 4;
      }
      for (int i = 1; i < racers.length && activeAbilities[2]; i++) {
         int gap = racers[i].progress() - player.progress();
         // Each car less than two tiles ahead and within 30 lateral units adds a tenth of the top
         // speed reached so far, so two such cars compound.
         if (gap > 0 && gap < 512 && Math.abs(racers[i].lateral - player.lateral) < 30) {
            top += top / 10;
         }
      }
      player.speed = Math.max(0, Math.min(player.speed, top));
      // Only on the first frame after the countdown: holding up with ability 4 launches at half
      // the top speed.
      if (ticks == countdown + 1 && activeAbilities[4] && up) {
         player.speed = top / 2;
      }
      // The bend of the tile pushes the car sideways in proportion to its speed: a bend of 2 at
      // speed 60 drifts 5 a frame, or 3 with ability 1.
      int drift = trackTiles[tile] * player.speed / (activeAbilities[1] ? 36 : 24);
      int steer = 3 + handling / 4;
      player.lateral += (right ? steer : 0) - (left ? steer : 0) - drift;
      player.lateral = Math.max(-160, Math.min(160, player.lateral));
      // A setting of 0 under mask 16 allows vibration, at most once every 25 frames.
      if (offRoad && player.speed > 8 && GMIDlet.getSetting(16) == 0 && ticks % 25 == 0) {
         canvas.display.vibrate(100);
      }
      // In a bonus race the other cars are never moved and stay on the grid.
      move(player, player.speed);
      if (bonusRace) {
         collectBonus(tile);
      } else {
         for (int i = 1; i < racers.length; i++) {
            Car car = racers[i];
            // nextInt() % 3 can be negative, so the target varies by up to 2 either way.
            int target = topSpeed(car.car, false) * skill / 100 + CarsCanvas.random.nextInt() % 3;
            // On any bend the computer cars aim an eighth lower.
            if (trackTiles[tileAt(car.distance)] != 0) {
               target -= target / 8;
            }
            car.speed += car.speed < target ? 1 + Car.accelerationFactors[car.car] / 6 : -1;
            move(car, car.speed);
         }
      }
      position = positionFixed >> 4;
      // race() keeps calling this after the finish, but finishRace only acts the first time.
      if (player.place > 0) {
         finishRace(player.place == 1);
      }
   }

   // The race's own top speed in 1/256 tiles a frame; fast mode adds a quarter.
   private static int topSpeed(int car, boolean boosted) {
      // Speed stat 80 gives 60, or 75 in fast mode.
      int top = statValue(0, car, boosted) * 3 / 4;
      return GMIDlet.getSetting(4) != 0 ? top + top / 4 : top;
   }

   private void move(Car car, int speed) {
      // A finished car stays where it crossed the line.
      if (car.place > 0) {
         return;
      }
      car.distance += speed;
      if (car.distance >= trackLength << 8) {
         car.distance -= trackLength << 8;
         // finish() sets lap to lapCount and gives the next free place.
         if (++car.lap >= lapCount) {
            car.finish();
         }
      }
      // Grid distances are negative, so the tile count starts at 0.
      car.trackPosition = Math.max(0, car.distance >> 8);
      if (car == player) {
         positionFixed = car.distance >> 4;
      }
   }

   private static int tileAt(int distance) {
      return distance < 0 ? 0 : (distance >> 8) % trackLength;
   }

   // A bonus sits on every eighth tile, left or right in turn; passing it within reach collects it.
   private void collectBonus(int tile) {
      if (--bonusTimer <= 0) {
         endRace();
         return;
      }
      // Whole tiles run since the start; bonus n sits at tile 8n.
      int passed = player.lap * trackLength + (player.distance >> 8);
      // The loop judges every bonus passed since the last frame, all against the current lateral:
      // after 17 tiles, bonuses 1 and 2 at tiles 8 and 16 are judged.
      while ((bonusCollected + bonusMissed + 1) * bonusSpacing <= passed) {
         int bonus = bonusCollected + bonusMissed + 1;
         if (Math.abs(player.lateral - bonusLane(bonus)) < 40) {
            bonusCollected++;
         } else {
            bonusMissed++;
         }
      }
   }

   private static int bonusLane(int bonus) {
      return (bonus & 1) == 0 ? -50 : 50;
   }

   // Ends the race: the player first when won; the others by their finish, then by how far they got.
   public void finishRace(boolean won) {
      if (finishTicks > 0) {
         return;
      }
      if (won) {
         // The winner is set to place 1 even if finish() gave it another number.
         player.finish();
         player.place = 1;
      }
      Car[] order = new Car[racers.length];
      // Insertion sort into order using ahead().
      for (int i = 0; i < racers.length; i++) {
         int at = i;
         // Shifts cars that ahead() ranks behind this one a slot towards the back.
         while (at > 0 && ahead(racers[i], order[at - 1], won)) {
            order[at] = order[at - 1];
            at--;
         }
         order[at] = racers[i];
      }
      racers = order;
      for (int i = 0; i < racers.length; i++) {
         if (racers[i] == player) {
            place = i + 1;
         }
      }
      finishTicks = 1;
      softKeyEnabled = true;
      flagSprite.visible = true;
      flagSprite.play(0, true);
   }

   private static boolean ahead(Car car, Car other, boolean won) {
      if (won && (car == player || other == player)) {
         return car == player;
      }
      if (car.place > 0 || other.place > 0) {
         // A finished car is ahead of any unfinished one; between two finished cars the lower
         // place wins.
         return other.place == 0 || car.place > 0 && car.place < other.place;
      }
      return car.progress() > other.progress();
   }

   // Gives the race's rewards and shows its result: menu 45, or 21 when a bonus race failed.
   private void endRace() {
      ended = true;
      // A timer that ran out leaves bonusTimer at 0, so a bonus race is won only if the lap ends
      // in time with at least as many bonuses taken as missed.
      boolean bonusWon = bonusTimer > 0 && bonusCollected >= bonusMissed;
      if (bonusRace) {
         // A bonus race leaves the career at its bonus stage.
         CarsCanvas.levelIndex = CarsCanvas.bonusStage;
         if (bonusWon) {
            stats[0] += 3;
            stats[2] += 100 * bonusCollected;
         }
         finishRace(bonusWon);
      } else {
         for (int i = 0; i < racers.length; i++) {
            racePoints[i] = placePoints[i];
         }
         // Second place, for example, gives 2 upgrade points and 300 score.
         stats[0] += placeUpgrades[place - 1];
         stats[2] += placePoints[place - 1] * 50;
         // Winning level 2 with two cars unlocked unlocks car 3.
         if (CarsCanvas.careerMode && place == 1 && CarsCanvas.levelIndex < 5 && CarsCanvas.levelIndex + 1 > CarsCanvas.unlockedCars) {
            newCar = (byte) (CarsCanvas.levelIndex + 1);
         }
      }
      flagSprite.visible = false;
      canvas.showMenu(canvas.buildMenu(bonusRace && !bonusWon ? 21 : 45, null));
   }

   public void stop() {
      ended = true;
      GMIDlet.stopSound();
   }

   // The race clock stops while paused: a resumed race goes on from the moment it stopped.
   public void pause() {
      // Clears the held keys, so a key released while paused does not stay held on resume.
      up = down = left = right = false;
   }

   public void resume() {
      lastTick = System.currentTimeMillis();
   }

   public void keyPressed(int key) {
      setKey(key, true);
      // A boost needs a charge left, none already running and the countdown over; it lasts 50
      // frames, or 75 with ability 0 (2 or 3 seconds).
      if ((key == -5 || key == Canvas.KEY_NUM5) && boostTicks == 0 && stats[1] > 0 && ticks > countdown) {
         stats[1]--;
         boostTicks = activeAbilities[0] ? 75 : 50;
      }
      if (key == -6 && finishTicks > 0) {
         // The next tick passes finishDelay and ends the race at once.
         finishTicks = finishDelay;
      }
   }

   public void keyReleased(int key) {
      setKey(key, false);
   }

   /**
    * The parameter down hides the field of that name, so the brake is set through this.down.
    */
   private void setKey(int key, boolean down) {
      if (key == -1 || key == Canvas.KEY_NUM2) {
         up = down;
      } else if (key == -2 || key == Canvas.KEY_NUM8) {
         this.down = down;
      } else if (key == -3 || key == Canvas.KEY_NUM4) {
         left = down;
      } else if (key == -4 || key == Canvas.KEY_NUM6) {
         right = down;
      }
   }

   public void draw() {
      Graphics graphics = GMIDlet.graphics;
      int horizon = screenHeight / 3;
      graphics.setColor(skyColor);
      graphics.fillRect(0, 0, screenWidth, horizon);
      graphics.setColor(grassColor);
      graphics.fillRect(0, horizon, screenWidth, screenHeight - horizon);
      CarsCanvas.resetShapeLines();
      // The part of a tile the player has gone past; on the grid it counts as 0.
      int fraction = Math.max(0, player.distance) & 0xff;
      int tile = tileAt(player.distance);
      // road centre and bend of each tile ahead, relative to the player
      int[] centre = new int[drawDistance + 2];
      int bend = 0;
      // The road's centre ahead adds up the bends: bends 0, 1, 1 give centres 0, 6, 18.
      for (int i = 1; i < centre.length; i++) {
         bend += trackTiles[(tile + i - 1) % trackLength];
         centre[i] = centre[i - 1] + bend * 6;
      }
      int nearY = screenHeight;
      int nearX = screenWidth / 2;
      int nearHalf = screenWidth;
      int[] rowY = new int[drawDistance + 2];
      int[] rowX = new int[drawDistance + 2];
      int[] rowScale = new int[drawDistance + 2];
      // Rows are drawn far to near so nearer road covers farther road.
      for (int i = drawDistance; i >= 1; i--) {
         for (int side = 0; side < 2; side++) {
            // Side 0 is the row's near edge, side 1 its far edge one tile further on.
            int z = (i + side << 8) - fraction;
            // Keeps the depth positive and not too small for the divisions below.
            if (z < 64) {
               z = 64;
            }
            // One tile away (z 256) lands at the bottom of the screen; two tiles away lands
            // halfway between the bottom and the horizon.
            int y = horizon + (screenHeight - horizon) * 256 / z;
            int half = roadEdge * 256 / z;
            int x = screenWidth / 2 + (centre[i + side - 1] - player.lateral) * 256 / z;
            if (side == 0) {
               nearY = y;
               nearX = x;
               nearHalf = half;
               rowY[i] = y;
               rowX[i] = x;
               // z at least 64 gives a scale of at least 4, so the divisions by rowScale below
               // never divide by zero.
               rowScale[i] = z >> 4;
            } else {
               int stripe = (tile + i) & 1;
               graphics.setColor(stripe == 0 ? 0xe0e0e0 : 0xc02020);
               // The kerb is drawn 10% wider, in red or white by tile, and the road is filled over
               // it.
               fillBand(graphics, nearX, nearY, nearHalf * 11 / 10, x, y, half * 11 / 10);
               graphics.setColor(roadColor);
               fillBand(graphics, nearX, nearY, nearHalf, x, y, half);
            }
         }
      }
      for (int i = drawDistance; i >= 1; i--) {
         int edge = trackEdges[(tile + i) % trackLength];
         // Edge values count from 1 into the shape frames; 0 draws no shape.
         if (edge > 0 && edge <= CarsCanvas.shapeFrames.length) {
            // Scenery alternates sides from tile to tile.
            int sideX = (tile + i & 1) == 0 ? -1 : 1;
            CarsCanvas.drawShape(graphics, edge - 1, rowX[i] + sideX * roadEdge * 24 / rowScale[i], rowY[i], rowScale[i],
                  screenWidth / 2, horizon);
         }
         for (int c = 1; c < racers.length; c++) {
            Car car = racers[c];
            int ahead = car.progress() - player.progress();
            // Other cars are drawn only within ten tiles, each in the row within half a tile of
            // its gap to the player.
            if (!bonusRace && i <= drawDistance / 2 && ahead >= (i << 8) - 128 && ahead < (i << 8) + 128) {
               drawCar(c, car, rowX[i] + car.lateral * 16 / rowScale[i], rowY[i]);
            }
         }
         int bonus = ((player.lap * trackLength + tile + i) / bonusSpacing);
         // Only bonuses not yet judged are drawn, on every eighth tile.
         if (bonusRace && (tile + i) % bonusSpacing == 0 && bonus > bonusCollected + bonusMissed) {
            graphics.setColor(0xffd800);
            int size = 160 / rowScale[i] + 2;
            graphics.fillRect(rowX[i] + bonusLane(bonus) * 16 / rowScale[i] - size / 2, rowY[i] - size, size, size);
         }
      }
      // The player is drawn last, over everything in the road.
      drawCar(0, player, screenWidth / 2, screenHeight - 4);
      drawHud(graphics);
   }

   private static void fillBand(Graphics graphics, int nearX, int nearY, int nearHalf, int farX, int farY, int farHalf) {
      // Two triangles fill the trapezoid between the near and far widths.
      graphics.fillTriangle(nearX - nearHalf, nearY, nearX + nearHalf, nearY, farX + farHalf, farY);
      graphics.fillTriangle(nearX - nearHalf, nearY, farX - farHalf, farY, farX + farHalf, farY);
   }

   private static void drawCar(int index, Car car, int x, int y) {
      Sprite sprite = carSprites[index];
      sprite.setFrame(car.car, 0);
      sprite.x = x;
      sprite.y = y;
      sprite.draw(0, 0);
   }

   private void drawHud(Graphics graphics) {
      int lineHeight = Text.fontHeight(2);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, lineHeight + 2);
      String[] words = CarsCanvas.statusTexts;
      // finish() sets lap to lapCount, so the cap keeps the lap shown within the race.
      Text.drawString(2, words[0] + " " + Math.min(player.lap + 1, lapCount) + "/" + lapCount, 2, 1, Graphics.TOP | Graphics.LEFT);
      int shown = player.speed * 2;
      String unit = CarsCanvas.texts[77];
      if (GMIDlet.getSetting(64) != 0) {
         // With mask 64 set, speed is shown by the ratio 1000/1609: speed 60 shows 120, or 74.
         shown = shown * 1000 / 1609;
         unit = CarsCanvas.texts[76];
      }
      Text.drawString(2, shown + " " + unit, hudRight, 1, Graphics.TOP | Graphics.RIGHT);
      if (bonusRace) {
         Text.drawString(2, words[9] + " " + bonusCollected + "  " + words[10] + " " + bonusTimer * frameTime / 1000, screenWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
      } else {
         int ahead = 1;
         for (int i = 1; i < racers.length; i++) {
            // Counts the cars ahead of the player: finished cars with a better place, and
            // unfinished cars further on while the player is still racing.
            if (racers[i].place > 0 && (player.place == 0 || racers[i].place < player.place)
                  || racers[i].place == 0 && player.place == 0 && racers[i].progress() > player.progress()) {
               ahead++;
            }
         }
         Text.drawString(2, words[1] + " " + (finishTicks > 0 ? place : ahead) + "/" + racers.length, screenWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
      }
      for (int i = 0; i < stats[1]; i++) {
         graphics.setColor(boostTicks > 0 ? 0xffffff : 0xffd800);
         graphics.fillRect(2 + i * 6, lineHeight + 4, 4, 4);
      }
      String word = null;
      if (finishTicks > 0) {
         word = words[7];
         flagSprite.x = screenWidth / 2;
         flagSprite.y = screenHeight / 2;
         flagSprite.draw(0, 0);
         flagSprite.animate();
      } else if (ticks <= countdown) {
         // ticks*3/61 gives words 2, 3 and 4 for ticks 0-20, 21-40 and 41-60.
         word = words[2 + ticks * 3 / (countdown + 1)];
      } else if (ticks < countdown + 20) {
         word = words[5];
      } else if (player.lap == lapCount - 1 && lapCount > 1 && (player.distance >> 8) < 8) {
         word = words[6];
      }
      if (word != null) {
         Text.drawString(1, word, screenWidth / 2, screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
      }
   }
}
