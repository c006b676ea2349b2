import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends GameHarness {
   @BeforeClass
   public static void start() throws Exception {
      startToTitle();
   }

   // RIGHT walks Play..More games and wraps; FIRE opens each menu, Back returns to the title.
   @Test
   public void a_eachItemOpensItsMenuAndBackReturns() throws Exception {
      String[] labels = {"Play", "Profiles", "High scores", "Options", "Help", "About", "More games"};
      for (int i = 0; i < labels.length; i++) {
         assertEquals(labels[i], selected());
         press(FIRE);
         // Title item i opens the menu with id i.
         assertEquals(labels[i], i, menu().id);
         press(SOFT_RIGHT);
         assertEquals(8, menu().id);
         // After the last item, RIGHT wraps around to Play; LEFT below wraps back.
         press(RIGHT);
      }
      assertEquals("Play", selected());
      press(LEFT);
      assertEquals("More games", selected());
   }

   // Exit asks first: No returns to the title, Yes ends the MIDlet.
   @Test
   public void b_exitAsksThenQuits() throws Exception {
      // SOFT_RIGHT on the title opens the exit question (14); SOFT_RIGHT there is No.
      press(SOFT_RIGHT);
      assertEquals(14, menu().id);
      press(SOFT_RIGHT);
      assertEquals(8, menu().id);
      press(SOFT_RIGHT);
      assertEquals(14, menu().id);
      press(SOFT_LEFT);
      // Phase -1 means the MIDlet has ended; b_ runs last by name order.
      assertEquals(-1, CarsCanvas.phase);
   }
}
