import java.util.concurrent.Callable;

import org.microemu.app.Headless;

// Starts the game in the headless MicroEmulator, in this JVM, and presses keys through its canvas.
public abstract class GameHarness {
   /**
    * Arrow, fire and soft keys use negative codes, so they never clash with digit keys, which
    * typeName passes as their characters ('0'..'9').
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   /**
    * Set by launch once the first menu is up; every helper reads and presses through it.
    */
   static CarsCanvas canvas;

   // Starts the game and, where it asks for the language, picks the first (English).
   static void startGame() throws Exception {
      launch();
      // Menu 10 is the language prompt; its first flag is selected on entry, so FIRE takes
      // English.
      if (menu().id == 10) {
         press(FIRE);
      }
   }

   static void launch() throws Exception {
      // Record stores live in memory, so each launch starts with no saved options or profiles,
      // which is why the first-start prompts appear. The system class loader lets the tests read
      // the same static fields the MIDlet sets.
      Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "176", "220", "--quiet", "GMIDlet"});
      waitFor("the first menu", new Callable<Boolean>() {
         public Boolean call() {
            // Key presses sent before the canvas shows a menu would have nothing to act on.
            return Menu.canvas != null && CarsCanvas.phase == 3 && Menu.canvas.currentMenu != null;
         }
      });
      canvas = Menu.canvas;
   }

   static void waitFor(String what, Callable<Boolean> condition) throws Exception {
      // Polls every 20 ms for up to 30 s; an exception thrown by the condition ends the wait at
      // once.
      long end = System.currentTimeMillis() + 30000L;
      while (!condition.call()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20L);
      }
   }

   // One key press, handled by the game loop before this returns.
   static void press(int key) throws Exception {
      canvas.KEYPRESSED(key);
      canvas.KEYRELEASED(key);
      waitFor("key " + key, new Callable<Boolean>() {
         public Boolean call() {
            // The game loop clears pendingKey when it takes the key, so 0 means the press was
            // consumed.
            return canvas.pendingKey == 0;
         }
      });
      // Entering the canvas monitor waits out any handling the loop does while holding it, so menu
      // state read afterwards is settled.
      Thread.sleep(120L);
      synchronized (canvas) {
      }
   }

   static void press(int key, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         press(key);
      }
   }

   static Game awaitRace() throws Exception {
      waitFor("the race", new Callable<Boolean>() {
         public Boolean call() {
            return CarsCanvas.state == 1 && CarsCanvas.game != null;
         }
      });
      return CarsCanvas.game;
   }

   static Menu menu() {
      return canvas.currentMenu;
   }

   static String selected() {
      return menu().selectedItem == null ? null : menu().selectedItem.label();
   }

   // Moves the selection down to the item labelled text and picks it.
   static void pick(String text) throws Exception {
      // Bounded by the item count, so a missing label fails below instead of looping. The title
      // menu (8) moves with RIGHT, all others with DOWN.
      for (int i = 0; i < menu().items.size() && !text.equals(selected()); i++) {
         press(menu().id == 8 ? RIGHT : DOWN);
      }
      if (!text.equals(selected())) {
         throw new AssertionError("no item " + text + " in menu " + menu().id);
      }
      press(FIRE);
   }

   // First start: profile "N", sound on, title menu.
   static void startToTitle() throws Exception {
      startGame();
      press(SOFT_LEFT);
      press(FIRE);
      // Multi-tap "66" gives "N"; the two soft-left presses confirm the name and answer the sound
      // prompt with yes.
      typeName("66");
      press(SOFT_LEFT, 2);
   }

   // Reads the saved options as a restart does.
   static void reloadOptions() throws Exception {
      // loadOptions is not public, so it is reached by reflection and run under the canvas lock to
      // keep the game loop out.
      java.lang.reflect.Method load = CarsCanvas.class.getDeclaredMethod("loadOptions");
      load.setAccessible(true);
      synchronized (canvas) {
         load.invoke(canvas);
      }
   }

   static String label(int item) {
      return ((MenuItem) menu().items.elementAt(item)).label();
   }

   static void typeName(String digits) throws Exception {
      for (int i = 0; i < digits.length(); i++) {
         press(digits.charAt(i));
      }
   }
}
