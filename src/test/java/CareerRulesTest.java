/*
 * JUnit tests of career rules, run in name order on one game brought to the title screen once;
 * each sets Game's static state directly, then checks it through saved bytes, menus built by the
 * canvas, or simulated key presses.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import org.junit.*;
import org.junit.runners.MethodSorters;

// Career rules: saved state, bonus stages, standings order, the upgrade shop.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerRulesTest extends GameHarness {
   @BeforeClass
   public static void start() throws Exception {
      startToTitle();
   }

   /**
    * Serializes Game's state with levelIndex set to level, for loading back or for planting as the
    * canvas's saved level.
    */
   static byte[] save(int level) throws IOException {
      CarsCanvas.levelIndex = level;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      Game.saveState(new DataOutputStream(bytes));
      return bytes.toByteArray();
   }

   // loadState restores level, points, stats and upgrades; a cut-off state changes nothing.
   @Test
   public void a_saveStateRoundTrip() throws Exception {
      Game.points = new int[] {30, 1, 2, 3, 4, 5};
      Game.stats = new int[] {7, 2, 900};
      Game.upgrades = new byte[] {2, 3};
      byte[] state = save(4);
      Game.points = new int[6];
      Game.stats = new int[3];
      Game.upgrades = new byte[2];
      // A stream one byte short must leave points at zero, so loadState applies nothing from a
      // cut-off state.
      Game.loadState(new DataInputStream(new ByteArrayInputStream(state, 0, state.length - 1)));
      assertArrayEquals(new int[6], Game.points);
      Game.loadState(new DataInputStream(new ByteArrayInputStream(state)));
      assertEquals(4, CarsCanvas.levelIndex);
      assertArrayEquals(new int[] {30, 1, 2, 3, 4, 5}, Game.points);
      assertArrayEquals(new int[] {7, 2, 900}, Game.stats);
      assertArrayEquals(new byte[] {2, 3}, Game.upgrades);
   }

   // Standings list the racers by championship points, highest first.
   @Test
   public void b_standingsSortedByPoints() {
      Game.points = new int[] {1, 5, 3, 0, 9, 2};
      Menu menu = new Menu(130, 220, -1, -1);
      canvas.fillResultsMenu(menu);
      // Points {1, 5, 3, 0, 9, 2} sorted highest first give racers 4 (9), 1 (5), 2 (3), 5 (2), 0
      // (1), 3 (0); the racer rows of the results menu start at item 2.
      int[] order = {4, 1, 2, 5, 0, 3};
      for (int i = 0; i < 6; i++) {
         MenuItem row = (MenuItem) menu.items.elementAt(i + 2);
         assertEquals(order[i], Game.racers[i].id);
         assertEquals(CarsCanvas.carNames[order[i]], row.label());
         assertEquals("" + Game.points[order[i]], row.right);
      }
   }

   // A failed bonus stage offers a retry at level 2; won, the career goes on at level 2.
   @Test
   public void c_bonusStageReturnsToItsLevel() throws Exception {
      Field saved = CarsCanvas.class.getDeclaredField("savedLevel");
      saved.setAccessible(true);
      saved.set(canvas, save(2));
      pick("Play");
      pick("Career");
      RaceTest.awaitGreen();
      assertTrue(Game.bonusRace);
      // Setting bonusTimer to 1 on each poll runs the bonus stage out until menu 21, the retry
      // offer, shows.
      waitFor("failed bonus", () -> {
         Game.bonusTimer = 1;
         return menu().id == 21;
      });
      assertEquals(2, CarsCanvas.levelIndex);
      press(SOFT_LEFT);
      CareerTest.race("52*", 35);
      CareerTest.next();
      assertEquals(19, menu().id);
      assertEquals(2, CarsCanvas.levelIndex);
   }

   // An upgrade costs 3 points; refunds stop at the level owned on entry; no points buy nothing.
   @Test
   public void d_upgradeBuyAndRefund() throws Exception {
      Game.stats = new int[] {6, 0, 0};
      Game.upgrades = new byte[] {1, 0};
      // Builds and shows menu 17 while holding the canvas's lock.
      synchronized (canvas) {
         canvas.showMenu(canvas.buildMenu(17, null));
      }
      // Dismisses the help text first.
      while (canvas.messageLines != null) {
         press(DOWN);
      }
      press(RIGHT);
      assertEquals(3, Game.stats[0]);
      assertEquals(30, Game.stats[2]);
      // The first LEFT refunds the level just bought, back to 6 points; the second is refused
      // since level 1 was owned on entry.
      press(LEFT, 2);
      assertEquals(6, Game.stats[0]);
      assertEquals(1, Game.upgrades[0]);
      // Two buys spend all 6 points, reaching level 3; the third RIGHT, with 0 points, buys
      // nothing.
      press(RIGHT, 3);
      assertEquals(0, Game.stats[0]);
      assertEquals(3, Game.upgrades[0]);
   }
}
