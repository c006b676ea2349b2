import static org.junit.Assert.*;

import org.junit.Test;

public class SoundPromptTest extends GameHarness {
   // First start: welcome, profiles, name entry, sound prompt; "yes" leads to the title with sound on.
   @Test
   public void firstStartSoundYesOpensTitleWithSoundOn() throws Exception {
      startGame();
      assertEquals(27, menu().id);
      press(SOFT_LEFT);
      assertEquals(1, menu().id);
      press(FIRE);
      assertEquals(26, menu().id);
      typeName("32");
      press(SOFT_LEFT);
      assertEquals(7, menu().id);
      assertEquals("Da", canvas.slotNames[0]);
      press(SOFT_LEFT);
      assertEquals(8, menu().id);
      assertNotEquals(0, GMIDlet.getSetting(3));
   }
}
