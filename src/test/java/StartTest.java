import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {
   @Test
   public void firstStartLeadsThroughWelcomeProfileNameAndSoundToTitle() throws Exception {
      startGame();
      assertEquals(27, menu().id);
      press(SOFT_LEFT);
      assertEquals(1, menu().id);
      press(FIRE);
      assertEquals(26, menu().id);
      typeName("66");
      press(SOFT_LEFT);
      assertEquals(7, menu().id);
      assertEquals("N", canvas.slotNames[0]);
   }
}
