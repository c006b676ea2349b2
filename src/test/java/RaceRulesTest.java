import static org.junit.Assert.*;

import java.io.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

// Race rules: track geometry, car stats, the race clock, finish order and rewards.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest extends GameHarness {
   @BeforeClass
   public static void start() throws Exception {
      startToTitle();
   }

   /**
    * Byte 1 holds the segment count and each segment type follows from byte 2; byte 0 is left at
    * 0.
    */
   static int[] load(int... segments) {
      byte[] data = new byte[segments.length + 2];
      data[1] = (byte) segments.length;
      for (int i = 0; i < segments.length; i++) {
         data[i + 2] = (byte) segments[i];
      }
      // Track 0's direction is forced to 0 for the load and then restored, so the bounds below do
      // not depend on it.
      byte direction = CarsCanvas.trackDirections[0];
      CarsCanvas.trackDirections[0] = 0;
      // The expected bounds assume a tileScale of 3.
      Game.tileScale = 3;
      CarsCanvas.loadLevel(0, new DataInputStream(new ByteArrayInputStream(data)));
      CarsCanvas.trackDirections[0] = direction;
      return Game.trackBounds;
   }

   // Track length sums the segments' tiles; the bounds enclose the outline through right and left turns.
   @Test
   public void a_loadLevel() {
      byte[][] tiles = CarsCanvas.pathTiles;
      assertArrayEquals(new int[] {0, 0, 15, 18}, load(1, 11, 11, 1));
      assertEquals(2 * tiles[1].length + 2 * tiles[11].length, Game.trackLength);
      // These bounds have negative minima, so they are not tied to the origin.
      assertArrayEquals(new int[] {-12, -9, 3, 0}, load(9, 9, 9, 9, 2));
      assertEquals(4 * tiles[9].length + tiles[2].length, Game.trackLength);
   }

   // A stat is the car's factor times 6, plus 5 per upgrade when boosted, at most 100.
   @Test
   public void b_statValue() {
      for (int car = 0; car < 6; car++) {
         assertEquals(Car.speedFactors[car] * 6, Game.statValue(0, car, false));
         assertEquals(Car.accelerationFactors[car] * 6, Game.statValue(1, car, false));
      }
      // Speed for car 0 gains 2 upgrades × 5 = 10; acceleration for car 4 with 20 upgrades passes
      // 100 and is capped.
      Game.upgrades = new byte[] {2, 20};
      assertEquals(Car.speedFactors[0] * 6 + 10, Game.statValue(0, 0, true));
      assertEquals(100, Game.statValue(1, 4, true));
      // Reset so later tests see no upgrades.
      Game.upgrades = new byte[2];
   }

   // The clock keeps time from the start, stops while paused and goes on after Resume.
   @Test
   public void c_raceClock() throws Exception {
      // This race stays running into d_, which finishes it.
      pick("Play");
      pick("Quick race");
      RaceTest.awaitGreen();
      Thread.sleep(1000);
      long running = RaceTest.clock();
      // raceTime counts milliseconds; 1000 ms of sleep is accepted between 700 and 1500.
      assertTrue(running > 700 && running < 1500);
      press(SOFT_LEFT);
      Thread.sleep(1500);
      pick("Resume");
      Thread.sleep(1000);
      // The 1.5 s spent paused must add nothing, so only the last second counts.
      long resumed = RaceTest.clock() - running;
      assertTrue("" + resumed, resumed > 700 && resumed < 1600);
   }

   // Finishers lead in order, the rest by distance; places score 10,6,4,3,2,1; 2nd earns 2 upgrades, 300 score.
   @Test
   public void d_finishOrderAndPoints() throws Exception {
      RaceTest.hold(UP, 1500);
      int[] stats = Game.stats.clone();
      RaceTest.cheat("51*");
      RaceTest.awaitMenu(45);
      // "51*" lets the rival win with the player second.
      assertSame(Game.rival, Game.racers[0]);
      assertSame(Game.player, Game.racers[1]);
      // From third place on, racers are ordered by progress.
      for (int i = 3; i < 6; i++) {
         assertTrue(Game.racers[i - 1].progress() >= Game.racers[i].progress());
      }
      assertArrayEquals(new int[] {10, 6, 4, 3, 2, 1}, Game.racePoints);
      // stats[0] holds upgrade points and stats[2] the score.
      assertEquals(stats[0] + 2, Game.stats[0]);
      assertEquals(stats[2] + 300, Game.stats[2]);
   }
}
