/*
 * Drives the Help, About and High scores screens from the title menu by key presses, reading the
 * menus the canvas shows. The title menu is reached once for the whole class. The tests run in no
 * fixed order, so each one ends with Back to the title menu (id 8), where the next one can pick
 * from.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpAboutScoresTest extends GameHarness {
   @BeforeClass
   public static void start() throws Exception {
      startToTitle();
   }

   // Help topics open their pages, which page down to the end.
   @Test
   public void helpTopicsOpenTheirPages() throws Exception {
      pick("Help");
      assertEquals(4, menu().id);
      String[] topics = {"Controls", "Career", "Track editor"};
      assertEquals(3, menu().items.size());
      boolean paged = false;
      // Each topic opens menu 36, 37 or 38 in list order. After Back the selection is still on
      // that topic, so DOWN moves to the next one.
      for (int i = 0; i < 3; i++) {
         assertEquals(topics[i], selected());
         press(FIRE);
         assertEquals(36 + i, menu().id);
         assertTrue(menu().items.size() > 1);
         for (int j = 0; j < menu().items.size(); j++) {
            assertTrue(label(j).length() > 0);
         }
         paged |= menu().hasMore();
         // At most 20 DOWN presses, so a page that never ends fails the assert below instead of
         // looping.
         for (int k = 0; k < 20 && menu().hasMore(); k++) {
            press(DOWN);
         }
         assertFalse(menu().hasMore());
         press(SOFT_RIGHT);
         assertEquals(4, menu().id);
         press(DOWN);
      }
      // At least one topic must run past a page, or paging went untested.
      assertTrue(paged);
      press(SOFT_RIGHT);
      assertEquals(8, menu().id);
   }

   // About shows the about lines and ends with the version line.
   @Test
   public void aboutShowsLinesAndVersion() throws Exception {
      pick("About");
      assertEquals(5, menu().id);
      int n = menu().items.size();
      assertEquals(5, n);
      assertEquals("Cars Racing", label(0));
      assertTrue(label(n - 1), label(n - 1).startsWith(CarsCanvas.texts[26] + ": "));
      press(SOFT_RIGHT);
      assertEquals(8, menu().id);
   }

   // High scores shows the five default rows.
   @Test
   public void highScoresShowDefaults() throws Exception {
      pick("High scores");
      assertEquals(2, menu().id);
      String[] names = {"McQueen 8000", "Lorenzo 5000", "Felix 3000", "Halvard 2000", "Clara 1000"};
      assertEquals(5, menu().items.size());
      for (int i = 0; i < 5; i++) {
         MenuItem row = (MenuItem) menu().items.elementAt(i);
         assertEquals(7, row.type);
         assertEquals((i + 1) + ": ", row.label());
         assertEquals(names[i], row.right);
      }
      press(SOFT_RIGHT);
      assertEquals(8, menu().id);
   }
}
