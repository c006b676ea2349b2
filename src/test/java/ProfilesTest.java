import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs in name order: a_ creates "Dan" in slot 1, b_ renames and selects it, c_ to e_ build on
 * that.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfilesTest extends GameHarness {
   @BeforeClass
   public static void start() throws Exception {
      startToTitle();
   }

   /**
    * The slot list is menu 1 and a profile's own menu is 23.
    */
   static void openProfile(int slot) throws Exception {
      pick("Profiles");
      assertEquals(1, menu().id);
      pick(label(slot));
      assertEquals(23, menu().id);
   }

   // An empty slot asks for a name; the new name shows in the list.
   @Test
   public void a_newProfileOnEmptySlot() throws Exception {
      pick("Profiles");
      // Slot 0 holds "N" from startToTitle, so DOWN reaches the empty slot 1.
      press(DOWN);
      press(FIRE);
      assertEquals(26, menu().id);
      // Multi-tap "3", "2", "66" gives D, a, n.
      typeName("3266");
      press(SOFT_LEFT);
      assertEquals(1, menu().id);
      assertEquals("N", label(0));
      assertEquals("Dan", label(1));
      assertEquals("Empty", label(2));
      press(SOFT_RIGHT);
      assertEquals(8, menu().id);
   }

   // Profile menu items; Rename edits the name, Select makes it current.
   @Test
   public void b_renameAndSelect() throws Exception {
      openProfile(1);
      String[] items = {"Select", "Rename", "Clear", "Delete profile"};
      assertEquals(items.length, menu().items.size());
      for (int i = 0; i < items.length; i++) {
         assertEquals(items[i], label(i));
      }
      pick("Rename");
      assertEquals(26, menu().id);
      // '*' deletes the 'n' and '6' adds 'm', giving "Dam".
      typeName("*6");
      press(SOFT_LEFT);
      assertEquals(1, menu().id);
      assertEquals("Dam", label(1));
      press(SOFT_RIGHT);
      openProfile(1);
      pick("Select");
      assertEquals(8, menu().id);
      assertEquals(1, canvas.currentSlot);
   }

   // The names and the current profile come back after a restart.
   @Test
   public void c_profilesSurviveRestart() throws Exception {
      // Wiped in memory, so the reload proves names and current slot were stored.
      canvas.slotNames = new String[3];
      canvas.currentSlot = 0;
      reloadOptions();
      assertEquals("N", canvas.slotNames[0]);
      assertEquals("Dam", canvas.slotNames[1]);
      assertEquals(1, canvas.currentSlot);
   }

   // Clear asks first, resets the progress, keeps the name.
   @Test
   public void d_clearResetsSlot() throws Exception {
      // Raised here so the clear must bring it back to 2.
      canvas.maxLevelReached = 5;
      openProfile(1);
      // Slot 1 is now current, and its menu has one item fewer than the four b_ saw.
      assertEquals(3, menu().items.size());
      pick("Clear");
      assertEquals(24, menu().id);
      press(SOFT_LEFT);
      assertEquals(1, menu().id);
      assertEquals("Dam", label(1));
      assertEquals(2, canvas.maxLevelReached);
      // A cleared slot holds the single byte -1.
      assertArrayEquals(new byte[]{-1}, canvas.slotData[1]);
      press(SOFT_RIGHT);
   }

   // Delete (not current) asks first, then empties the slot; leaving the list saves it.
   @Test
   public void e_deleteRemovesName() throws Exception {
      openProfile(0);
      pick("Delete profile");
      assertEquals(25, menu().id);
      press(SOFT_LEFT);
      assertEquals(1, menu().id);
      assertEquals("Empty", label(0));
      press(SOFT_RIGHT);
      // A stale name proves the reload reads the saved empty one.
      canvas.slotNames[0] = "stale";
      reloadOptions();
      assertEquals("", canvas.slotNames[0]);
   }
}
