/*
 * Drives whole races through the shared game harness: it opens menus, presses or holds keys, types
 * cheat codes and reads private fields of the running Game by reflection. The tests run in name
 * order on one game started by startToTitle, so each one begins wherever the previous one left the
 * menus. The static helpers are also called from the rules and career tests, which await the
 * start, read the clock, hold keys and finish races with cheats.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.*;
import org.junit.runners.MethodSorters;

// The race: single, quick, driving, pause, cheats; its static helpers serve the other race and career tests.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends GameHarness {
   @BeforeClass
   public static void start() throws Exception {
      startToTitle();
   }

   static void cheat(String code) throws Exception {
      // Cheat codes go in through the same name-typing helper, prefixed with "#", while a race is
      // on screen.
      typeName("#" + code);
   }

   static void awaitMenu(int id) throws Exception {
      // Requiring state other than 1, the value seen while driving, keeps a matching menu id from
      // counting while the race is still running.
      waitFor("menu " + id, () -> menu().id == id && CarsCanvas.state != 1);
   }

   static Object field(String name) throws Exception {
      // getDeclaredField finds only fields declared on Game itself, and setAccessible allows
      // reading private ones.
      Field f = Game.class.getDeclaredField(name);
      f.setAccessible(true);
      // Reads from whichever Game is current, so after Retry the values come from the new race.
      return f.get(CarsCanvas.game);
   }

   static void awaitGreen() throws Exception {
      waitFor("the start", () -> (Integer) field("ticks") > 60);
   }

   static long clock() throws Exception {
      return (Long) field("raceTime");
   }

   static void hold(int key, long ms) throws Exception {
      // Calls the key hooks directly, so the key stays down for the whole sleep and the game sees
      // it held across many ticks.
      canvas.KEYPRESSED(key);
      Thread.sleep(ms);
      canvas.KEYRELEASED(key);
   }

   static Game quickRace() throws Exception {
      pick("Play");
      pick("Quick race");
      return awaitRace();
   }

   // Locked track and car can't be picked; an open one races, "56*" wins it, the result leads back to the title.
   @Test
   public void a_singleRace() throws Exception {
      pick("Play");
      pick("Single race");
      press(RIGHT, 3);
      assertNull(menu().leftCommand);
      press(SOFT_LEFT);
      assertEquals(20, menu().id);
      press(LEFT);
      press(SOFT_LEFT);
      assertEquals(18, menu().id);
      press(RIGHT);
      assertNull(menu().leftCommand);
      press(LEFT);
      press(SOFT_LEFT);
      awaitRace();
      // The track cursor moved right 3 and back left 1 from index 0, so the race runs on track 0 +
      // 3 - 1 = 2.
      assertEquals(2, CarsCanvas.levelIndex);
      cheat("56*");
      awaitMenu(45);
      assertTrue(label(2), label(2).startsWith("Pos: 1/6"));
      press(SOFT_LEFT);
      assertEquals(8, menu().id);
   }

   // Quick race uses car 0 on an open track; UP drives, LEFT/RIGHT steer, others pass a standing car, laps count.
   @Test
   public void b_quickRaceDriving() throws Exception {
      Game game = quickRace();
      assertEquals(0, CarsCanvas.selectedCar);
      assertTrue(CarsCanvas.levelIndex < canvas.maxLevelReached);
      awaitGreen();
      Thread.sleep(1500);
      // A rival pulls ahead while the player's car still stands.
      assertTrue(Game.racers[1].progress() > Game.player.progress());
      canvas.KEYPRESSED(UP);
      Thread.sleep(600);
      int d = Game.player.distance;
      assertTrue(Game.player.speed > 0);
      int lateral = Game.player.lateral;
      hold(RIGHT, 300);
      assertTrue(Game.player.distance > d);
      assertTrue(Game.player.lateral > lateral);
      lateral = Game.player.lateral;
      hold(LEFT, 600);
      assertTrue(Game.player.lateral < lateral);
      waitFor("lap 2", () -> {
         // Position is kept in sixteenths of a tile unit, so trackLength << 4 is the lap end. With
         // a track length of 40 the car jumps to 639, just short of 640, and completes lap 1
         // without driving it.
         if (Game.player.lap == 0 && game.positionFixed < (Game.trackLength << 4) - 9) {
            game.positionFixed = (Game.trackLength << 4) - 1;
         }
         return Game.player.lap == 1;
      });
      canvas.KEYRELEASED(UP);
      assertEquals(1, CarsCanvas.state);
      cheat("56*");
      awaitMenu(45);
      assertEquals(Game.lapCount, Game.player.lap);
      press(SOFT_LEFT);
   }

   // Pause freezes the race, Options/Help come back, Resume continues, Retry restarts, Quit asks and leaves.
   @Test
   public void c_pause() throws Exception {
      Game first = quickRace();
      awaitGreen();
      press(SOFT_LEFT);
      assertEquals(9, menu().id);
      long paused = clock();
      int rival = Game.rival.distance;
      for (String item : new String[] {"Options", "Help"}) {
         pick(item);
         press(SOFT_RIGHT);
         assertEquals(9, menu().id);
      }
      // Neither the clock nor a rival moved while the pause menus were open.
      assertEquals(paused, clock());
      assertEquals(rival, Game.rival.distance);
      pick("Resume");
      // Resume keeps the same Game object, while Retry below builds a new one.
      assertSame(first, CarsCanvas.game);
      Thread.sleep(400);
      assertTrue(Game.rival.distance > rival);
      press(SOFT_LEFT);
      pick("Retry");
      assertNotSame(first, awaitRace());
      press(SOFT_LEFT);
      pick("Quit");
      assertEquals(15, menu().id);
      press(SOFT_LEFT);
      assertEquals(8, menu().id);
   }

   // "61*", "62*", "63*" add score, upgrade points, a boost; "52*" wins at once and "51*" loses.
   @Test
   public void d_cheats() throws Exception {
      quickRace();
      int[] before = Game.stats.clone();
      cheat("61*");
      cheat("62*");
      cheat("63*");
      // Together the three cheats add 30 to stats[0], 1 to stats[1] and 1000 to stats[2], the
      // score.
      assertArrayEquals(new int[] {before[0] + 30, before[1] + 1, before[2] + 1000}, Game.stats);
      cheat("52*");
      awaitMenu(45);
      assertTrue(label(2).startsWith("Pos: 1/6"));
      press(SOFT_LEFT);
      quickRace();
      cheat("51*");
      awaitMenu(45);
      // After a loss the rival takes first place, so the player ends second.
      assertTrue(label(2), label(2).startsWith("Pos: 2/6"));
   }
}
