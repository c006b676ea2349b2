import static org.junit.Assert.*;

import org.junit.Test;

public class SoundPromptTest extends GameHarness {
   // The sound prompt's "yes" leads to the title with sound on.
   @Test
   public void soundYesOpensTitleWithSoundOn() throws Exception {
      startToTitle();
      assertEquals(8, menu().id);
      // startToTitle answers the sound prompt with yes, so the volume is not 0.
      assertNotEquals(0, GMIDlet.getSetting(3));
   }
}
