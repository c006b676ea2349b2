/*
 * Walks the Options menu by key presses from the title menu, checking both the labels and the
 * values stored in GMIDlet.options. It then clears those values and reloads them through
 * loadOptions, as a restart would.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest extends GameHarness {
   // LEFT/RIGHT change volume, vibrate, speed and units; Back saves them and a restart reads them back.
   @Test
   public void optionsChangeAndSurviveRestart() throws Exception {
      startToTitle();
      pick("Options");
      assertEquals(3, menu().id);
      assertEquals("Language: English", selected());
      press(DOWN);
      assertEquals("Volume: IIII", selected());
      press(RIGHT);
      // Volume starts at 2 (IIII) and RIGHT gives 3. Three LEFT presses reach 0, and the RIGHT
      // after them leaves 1, which the reload checks.
      assertEquals(3, GMIDlet.getSetting(3));
      assertEquals("Volume: IIIIII", selected());
      press(LEFT, 3);
      assertEquals(0, GMIDlet.getSetting(3));
      assertEquals("Volume: Off", selected());
      press(RIGHT);
      int[] masks = {16, 4, 64};
      String[] labels = {"Vibrate: Off", "Fast mode: On", "Units: mph"};
      for (int i = 0; i < masks.length; i++) {
         press(DOWN);
         assertEquals(0, GMIDlet.getSetting(masks[i]));
         press(RIGHT);
         assertEquals(1, GMIDlet.getSetting(masks[i]));
         assertEquals(labels[i], selected());
      }
      press(SOFT_RIGHT);
      assertEquals(8, menu().id);
      // Zeroed first, so the values below can only come from what Back saved.
      GMIDlet.options = 0;
      reloadOptions();
      assertEquals(1, GMIDlet.getSetting(3));
      assertEquals(1, GMIDlet.getSetting(16));
      assertEquals(1, GMIDlet.getSetting(4));
      assertEquals(1, GMIDlet.getSetting(64));
   }
}
