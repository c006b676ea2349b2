import static org.junit.Assert.*;

import org.junit.Test;

public class PlayMenuTest extends GameHarness {
   // Play lists Career, Single race, Quick race, Track editor; Back returns to the title.
   @Test
   public void playMenuListsModesAndGoesBack() throws Exception {
      startToTitle();
      pick("Play");
      // Title item i opens menu i, so Play is menu 0.
      assertEquals(0, menu().id);
      String[] modes = {"Career", "Single race", "Quick race", "Track editor"};
      assertEquals(modes.length, menu().items.size());
      for (int i = 0; i < modes.length; i++) {
         assertEquals(modes[i], label(i));
      }
      // On entry the first mode is selected.
      assertEquals("Career", selected());
      press(SOFT_RIGHT);
      assertEquals(8, menu().id);
   }
}
