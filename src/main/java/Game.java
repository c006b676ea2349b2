import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The race, and the career's state that races change.
public final class Game {
   public static int[] stats = new int[3];
   public static int[] points = new int[6];
   public static int[] racePoints = {10, 8, 6, 4, 2, 1};
   public static Car[] racers = new Car[6];
   public static Car player;
   public static Car rival;
   public static byte newCar = -1;
   public static boolean bonusRace;
   public static int bonusCollected;
   public static int bonusMissed;
   public static int bonusTimer;
   public static int previewLength;
   public static byte[] upgrades = new byte[2];
   public static byte[] baseUpgrades = new byte[2];
   public static boolean[] ownedAbilities = new boolean[6];
   public static boolean[] activeAbilities = ownedAbilities;
   public static byte savedStage;
   public static int[] trackBounds = new int[4];
   public static int tileScale = 3;
   public static byte[] segments;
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
   private static int screenWidth;
   private static int screenHeight;
   private final CarsCanvas canvas;
   public int position;
   public int positionFixed;
   public boolean softKeyEnabled;

   public Game(CarsCanvas canvas) {
      this.canvas = canvas;
   }

   public static void setScreenSize(int width, int height) {
      screenWidth = width;
      screenHeight = height;
      hudRight = width;
   }

   public static void initialize(int width, int height, int levels) {
      for (int i = 0; i < racers.length; i++) {
         racers[i] = new Car(i);
      }
      player = racers[0];
      rival = racers[1];
   }

   // Levels in /trx and /lv follow one another, each a short length and that many bytes.
   public static void seekLevel(DataInputStream stream, int level) throws IOException {
      for (int i = 0; i < level; i++) {
         stream.skipBytes(stream.readShort());
      }
   }

   // Steps pos by dist in a direction 0-7: 0 is +x, and each step turns 45 degrees towards +y (down).
   public static void moveInDirection(int direction, int[] pos, int dist) {
      int dx = direction == 0 || direction == 1 || direction == 7 ? 1 : direction >= 3 && direction <= 5 ? -1 : 0;
      int dy = direction >= 1 && direction <= 3 ? 1 : direction >= 5 ? -1 : 0;
      pos[0] += dx * dist;
      pos[1] += dy * dist;
   }

   public static void drawTrack(int x, int y, int rgb, boolean thick) {
   }

   public static int statValue(int stat, int car, boolean boosted) {
      return 50;
   }

   public static void saveState(DataOutputStream out) throws IOException {
   }

   public static void loadState(DataInputStream stream) {
   }

   public static String resultText() {
      return "";
   }

   public void start() {
   }

   public boolean tick() {
      return true;
   }

   public void draw() {
   }

   public void stop() {
   }

   public void pause() {
   }

   public void resume() {
   }

   public void keyPressed(int key) {
   }

   public void keyReleased(int key) {
   }

   public void finishRace(boolean won) {
   }
}
