import static org.junit.Assert.*;

import java.lang.reflect.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

// A career from the first race to the podium: unlocks, upgrades, a bonus race, a loss, a reload.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest extends GameHarness {
   @BeforeClass
   public static void start() throws Exception {
      startToTitle();
   }

   // SOFT_LEFT through standings, new car and upgrade screens to the next preview or race.
   static void next() throws Exception {
      // The 30 presses are a cap in case the screens never lead on.
      for (int i = 0; i < 30 && CarsCanvas.state != 1 && "35 30 17".contains("" + menu().id); i++) {
         press(SOFT_LEFT);
      }
   }

   static void race(String cheat, int result) throws Exception {
      awaitRace();
      RaceTest.cheat(cheat);
      // 45 is the race result screen; SOFT_LEFT leaves it for the screen given as result.
      RaceTest.awaitMenu(45);
      press(SOFT_LEFT);
      assertEquals(result, menu().id);
   }

   static void skip(int id) throws Exception {
      while (menu().id == id) {
         press(SOFT_LEFT);
      }
   }

   // Tips, preview, a won race, the standings with 10 points for McQueen, then car 1 unlocked.
   @Test
   public void a_firstWin() throws Exception {
      pick("Play");
      pick("Career");
      assertEquals(41, menu().id);
      skip(41);
      assertEquals(19, menu().id);
      press(SOFT_LEFT);
      awaitRace();
      RaceTest.cheat("62*");
      race("52*", 35);
      MenuItem first = (MenuItem) menu().items.elementAt(2);
      assertEquals("McQueen", first.label());
      // A win is worth 10 points.
      assertEquals("10", first.right);
      press(SOFT_LEFT);
      assertEquals(30, menu().id);
      assertEquals(1, Game.newCar);
   }

   // After the help text, RIGHT buys for 3 points, LEFT refunds, DOWN picks acceleration; continue goes to level 1.
   @Test
   public void b_upgrades() throws Exception {
      skip(30);
      assertEquals(17, menu().id);
      // Points are taken after the win, before any purchase.
      int points = Game.stats[0];
      while (canvas.messageLines != null) {
         press(SOFT_LEFT);
      }
      // Two buys and one refund leave level 1 at a cost of 3. DOWN then buys acceleration for 3
      // more, 6 in all.
      press(RIGHT, 2);
      press(LEFT);
      press(DOWN);
      press(RIGHT);
      assertEquals(points - 6, Game.stats[0]);
      assertArrayEquals(new byte[] {1, 1}, Game.upgrades);
      // Continue after the shop goes to level 1's preview, so the win advanced the level.
      press(SOFT_LEFT);
      assertEquals(19, menu().id);
      assertEquals(1, CarsCanvas.levelIndex);
   }

   // Car 1 is open in single race, car 2 is not; Career then resumes at level 1.
   @Test
   public void c_unlockedCarInSingleRace() throws Exception {
      // SOFT_RIGHT leaves to the title.
      press(SOFT_RIGHT);
      pick("Play");
      pick("Single race");
      press(SOFT_LEFT);
      // Car 1 has a select command. Car 2, still locked, has none.
      press(RIGHT);
      assertNotNull(menu().leftCommand);
      press(RIGHT);
      assertNull(menu().leftCommand);
      press(SOFT_RIGHT);
      pick("Play");
      pick("Career");
      assertEquals(19, menu().id);
      assertEquals(1, CarsCanvas.levelIndex);
   }

   // Winning level 1 leads to level 2's bonus race; "52*" wins it and the career goes on at level 2.
   @Test
   public void d_bonusRace() throws Exception {
      press(SOFT_LEFT);
      race("52*", 35);
      next();
      awaitRace();
      assertTrue(Game.bonusRace);
      race("52*", 35);
      next();
      assertEquals(19, menu().id);
      assertEquals(2, CarsCanvas.levelIndex);
      assertFalse(Game.bonusRace);
   }

   // A loss offers a retry of the level, or the standings with 10 points for the winner.
   @Test
   public void e_loss() throws Exception {
      // Racer 1 is the winner when McQueen loses with "51*".
      int rival = Game.points[1];
      press(SOFT_LEFT);
      race("51*", 28);
      // 28 offers a retry. After the second loss SOFT_RIGHT declines it, and the level is still 2.
      press(SOFT_LEFT);
      race("51*", 28);
      assertEquals(2, CarsCanvas.levelIndex);
      press(SOFT_RIGHT);
      assertEquals(35, menu().id);
      assertEquals(rival + 10, Game.points[1]);
      next();
      // Leaving a lost level still moves the career on to level 3.
      assertEquals(3, CarsCanvas.levelIndex);
   }

   // Level, points and unlocked cars come back from the saved profile.
   @Test
   public void f_savedProgressSurvivesReload() throws Exception {
      int[] points = Game.points.clone();
      press(SOFT_RIGHT);
      Field saved = CarsCanvas.class.getDeclaredField("savedLevel");
      saved.setAccessible(true);
      // Clears the level, unlocks and points in memory, so only the reload can bring them back.
      saved.set(canvas, null);
      CarsCanvas.unlockedCars = 0;
      Game.points = new int[6];
      reloadOptions();
      Method loadSlot = CarsCanvas.class.getDeclaredMethod("loadSlot");
      loadSlot.setAccessible(true);
      loadSlot.invoke(canvas);
      assertEquals(2, CarsCanvas.unlockedCars);
      pick("Play");
      pick("Career");
      assertEquals(3, CarsCanvas.levelIndex);
      assertArrayEquals(points, Game.points);
   }

   // "66*" wins the last level: final tips, podium, career done; yes starts a new career at level 0.
   @Test
   public void g_endOfCareer() throws Exception {
      press(SOFT_LEFT);
      race("66*", 35);
      press(SOFT_LEFT);
      assertEquals(42, menu().id);
      skip(42);
      assertEquals(40, menu().id);
      press(SOFT_LEFT);
      assertEquals(29, menu().id);
      press(SOFT_LEFT);
      assertEquals(41, menu().id);
      assertEquals(0, CarsCanvas.levelIndex);
      // The new career starts with no points.
      assertArrayEquals(new int[6], Game.points);
   }

   // The new career's first win keeps every track the last career opened.
   @Test
   public void h_newCareerKeepsOpenTracks() throws Exception {
      // The finished career leaves every track open, and a new career does not lower this.
      assertEquals(CarsCanvas.levelCount, canvas.maxLevelReached);
      skip(41);
      press(SOFT_LEFT);
      race("52*", 35);
      next();
      assertEquals(1, CarsCanvas.levelIndex);
      assertEquals(CarsCanvas.levelCount, canvas.maxLevelReached);
   }
}
