import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreSubmitTest extends GameHarness {
   @BeforeClass
   public static void start() throws Exception {
      startToTitle();
      // The listener must be in place before c_ opens the score URL.
      LanguageLinksTest.listen();
   }

   static int best() throws Exception {
      Field f = CarsCanvas.class.getDeclaredField("scores");
      f.setAccessible(true);
      // scores[0] holds the best score.
      return ((int[]) f.get(canvas))[0];
   }

   // Without a score above 8000 High scores offers no Submit.
   @Test
   public void a_noSubmitAtFirst() throws Exception {
      pick("High scores");
      // No left command means no Submit: the best default score is exactly 8000.
      assertNull(menu().leftCommand);
      press(SOFT_RIGHT);
      assertEquals(8, menu().id);
   }

   // Winning career level 0 with 9000 cheat points records the score once results lead on to level 1 (19).
   @Test
   public void b_careerWinRecordsScore() throws Exception {
      pick("Play");
      pick("Career");
      // Presses on through the career intro screens, at most 10 times, until level menu 19.
      for (int i = 0; i < 10 && menu().id != 19; i++) {
         press(SOFT_LEFT);
      }
      assertEquals(19, menu().id);
      press(SOFT_LEFT);
      awaitRace();
      // Nine "61*" add 9000.
      for (int i = 0; i < 9; i++) {
         typeName("#61*");
      }
      int score = Game.stats[2];
      assertTrue(score >= 9000);
      EditorJobTest.winRace();
      // The score is recorded once the results lead on; at most 20 presses.
      for (int i = 0; i < 20 && best() <= 8000; i++) {
         press(SOFT_LEFT);
      }
      assertTrue(best() > score);
      assertEquals(19, menu().id);
      press(SOFT_RIGHT);
      assertEquals(8, menu().id);
   }

   // High scores then offers Submit (13); OK hands the score URL to the device and ends the MIDlet.
   @Test
   public void c_submitOpensScoreUrl() throws Exception {
      pick("High scores");
      assertNotNull(menu().leftCommand);
      press(SOFT_LEFT);
      assertEquals(13, menu().id);
      press(SOFT_LEFT);
      // Built like Settings.scoreUrl, with the English language code.
      LanguageLinksTest.assertOpened("http://localhost:8080/cars/score?score=" + best() + "&lang=en");
   }
}
