/*
 * Checks three pieces directly rather than through key presses: Menu paging of wrapped text,
 * multi-tap text entry in Popup, and the packing of settings into GMIDlet.options. Only the paging
 * test starts the game, to get the canvas size it lays the menu out in.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuRulesTest extends GameHarness {
   // A text longer than a page pages forward to its end and back.
   @Test
   public void longTextPages() throws Exception {
      startGame();
      Menu m = new Menu(canvas.getWidth() - 46, canvas.getHeight(), -1, -1);
      // A content height of 100 with 30 wrapping lines makes the text run over several pages.
      m.contentHeight = 100;
      for (int i = 0; i < 30; i++) {
         m.addText(2, "Line " + i + " of a long text that wraps");
      }
      m.layout();
      assertNull(m.selectedItem);
      assertTrue(m.hasMore());
      int pages = 1;
      // pages counts the first page too, so more than 2 means at least two scroll steps. The cap
      // of 100 stops a page that never ends.
      for (; m.hasMore() && pages < 100; pages++) {
         m.scrollPage(false);
      }
      assertTrue(pages > 2 && pages < 100);
      assertFalse(m.hasMore());
      m.scrollPage(true);
      assertTrue(m.hasMore());
   }

   // Multi-tap: quick repeats cycle letters, a pause starts a new letter, '*' deletes, other keys pass.
   @Test
   public void popupMultiTap() throws Exception {
      Popup.open(null, 0, 0, null, null);
      assertTrue(Popup.handleKey('2', null));
      assertTrue(Popup.handleKey('2', null));
      assertEquals("B", Popup.getText());
      Popup.open(null, 0, 0, null, null);
      Popup.handleKey('2', null);
      // A pause of over a second ends the letter, so the next '2' starts a new one, shown
      // lowercase here.
      Thread.sleep(1100L);
      Popup.handleKey('2', null);
      assertEquals("Aa", Popup.getText());
      assertTrue(Popup.handleKey('*', null));
      assertEquals("A", Popup.getText());
      assertFalse(Popup.handleKey(FIRE, null));
      assertFalse(Popup.handleKey('#', null));
      assertEquals("A", Popup.getText());
   }

   // Packed settings keep each field apart.
   @Test
   public void settingsPackWithoutDisturbingEachOther() {
      GMIDlet.options = 0;
      GMIDlet.setSetting(3, 3);
      GMIDlet.setSetting(4, 1);
      GMIDlet.setSetting(16, 1);
      GMIDlet.setSetting(64, 1);
      // Masks 3, 4, 16 and 64 share no bits, so the values set add up to 87.
      assertEquals(3 + 4 + 16 + 64, GMIDlet.options);
      GMIDlet.setSetting(3, 1);
      GMIDlet.setSetting(16, 0);
      assertEquals(1, GMIDlet.getSetting(3));
      assertEquals(1, GMIDlet.getSetting(4));
      assertEquals(0, GMIDlet.getSetting(16));
      assertEquals(1, GMIDlet.getSetting(64));
   }
}
