import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {
   // First start: welcome, profiles, name entry, sound prompt; "no" leads to the title with sound off.
   @Test
   public void firstStartLeadsThroughWelcomeProfileNameAndSoundToTitle() throws Exception {
      startGame();
      // The welcome menu (27) comes first, then profiles (1) and name entry (26).
      assertEquals(27, menu().id);
      press(SOFT_LEFT);
      assertEquals(1, menu().id);
      press(FIRE);
      assertEquals(26, menu().id);
      typeName("66");
      press(SOFT_LEFT);
      // Menu 7 is the sound prompt; SOFT_RIGHT answers no.
      assertEquals(7, menu().id);
      assertEquals("N", canvas.slotNames[0]);
      press(SOFT_RIGHT);
      assertEquals(8, menu().id);
      assertEquals(0, GMIDlet.getSetting(3));
   }
}
