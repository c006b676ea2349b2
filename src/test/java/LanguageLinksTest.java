import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

/**
 * Runs in name order: b_ needs the German that a_ picks, and e_ ends the MIDlet, so it must run
 * last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageLinksTest extends GameHarness {
   static final List<String> messages = new Vector<String>();

   @BeforeClass
   public static void start() throws Exception {
      // Only launch here, not startGame, so a_ meets the language prompt itself.
      launch();
   }

   // Collects what the emulator reports; a platformRequest is reported as an info message.
   static void listen() {
      // The listener stays registered, and messages keeps everything it reports for the rest of
      // the JVM.
      Message.addListener((level, title, text, e) -> messages.add(text));
   }

   // Waits for the URL handed to the device and for the MIDlet to end.
   static void assertOpened(String url) throws Exception {
      String text = "MIDlet requests that the device handle the following URL: " + url;
      // Phase -1 is the value once the MIDlet has ended.
      waitFor(url, () -> messages.contains(text) && CarsCanvas.phase == -1);
   }

   static String resolve(String value) throws Exception {
      Method m = CarsCanvas.class.getDeclaredMethod("resolveUrl", String.class);
      m.setAccessible(true);
      // resolveUrl is static, hence the null receiver.
      return (String) m.invoke(null, value);
   }

   // The first start offers both flags; DOWN and OK pick German, and the menus speak German.
   @Test
   public void a_firstStartPicksGerman() throws Exception {
      assertEquals(10, menu().id);
      assertEquals(2, CarsCanvas.langCount);
      assertEquals(2, menu().items.size());
      for (int i = 0; i < 2; i++) {
         MenuItem flag = (MenuItem) menu().items.elementAt(i);
         assertEquals(0, flag.type);
         assertNotNull(flag.image);
      }
      press(DOWN);
      // A flag's value is its language index.
      assertEquals(1, menu().selectedItem.value);
      press(SOFT_LEFT);
      assertEquals(1, CarsCanvas.langIndex);
      // The texts switch as soon as the language is confirmed, before the welcome menu (27).
      assertEquals("Spielen", CarsCanvas.texts[29]);
      assertEquals(27, menu().id);
      press(SOFT_LEFT);
      press(FIRE);
      typeName("66");
      press(SOFT_LEFT, 2);
      assertEquals(8, menu().id);
      assertEquals("Spielen", label(0));
      assertEquals(7, menu().items.size());
      assertEquals("Mehr Spiele", label(6));
   }

   // Options starts with the language; RIGHT switches to English, Back saves it for the next start.
   @Test
   public void b_optionsSwitchBackToEnglish() throws Exception {
      pick("Optionen");
      assertEquals(3, menu().id);
      assertEquals("Sprache: Deutsch", selected());
      press(RIGHT);
      assertEquals(0, CarsCanvas.langIndex);
      assertEquals("Play", CarsCanvas.texts[29]);
      assertEquals("Language: English", selected());
      press(SOFT_RIGHT);
      assertEquals(8, menu().id);
      assertEquals("Play", label(0));
      // Set to German in memory, so the reload passes only if English was saved.
      CarsCanvas.langIndex = 1;
      reloadOptions();
      assertEquals(0, CarsCanvas.langIndex);
   }

   // Plain values stay; "jad:P" is the app property; "jad:P|target" appends the encoded property.
   @Test
   public void c_resolveUrl() throws Exception {
      // The emulator's application properties are reached by reflection to add a test property.
      Field jad = Common.class.getDeclaredField("jad");
      jad.setAccessible(true);
      Attributes props = ((Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
      props.putValue("Cars-Link", "a b/c_d");
      assertEquals("http://x/y", resolve("http://x/y"));
      assertEquals("a b/c_d", resolve("jad:Cars-Link"));
      assertNull(resolve("jad:Cars-None"));
      // The value is URL-encoded and appended as "&url=" because the target already has a query:
      // space becomes '+', '/' becomes %2F, '_' stays.
      assertEquals("http://t/p?a=1&url=a+b%2Fc_d", resolve("jad:Cars-Link|http://t/p?a=1"));
      assertNull(resolve("jad:Cars-None|http://t/p"));
      // An empty target gives the bare value.
      assertEquals("a b/c_d", resolve("jad:Cars-Link|"));
      String longTarget = "http://t/" + new String(new char[120]).replace('\0', 'x');
      // With this 129-character target the bare value comes back as well.
      assertEquals("a b/c_d", resolve("jad:Cars-Link|" + longTarget));
   }

   // The score URL adds score and language with '?' or, after a query, '&'.
   @Test
   public void d_scoreUrl() throws Exception {
      assertEquals("http://localhost:8080/cars/score?score=9000&lang=en", Settings.scoreUrl(9000, "en"));
      String community = Settings.communityUrl;
      // communityUrl is static and shared by later tests in this JVM, so it is restored below.
      Settings.communityUrl = "http://h/s?g=cars";
      assertEquals("http://h/s?g=cars&score=5&lang=de", Settings.scoreUrl(5, "de"));
      Settings.communityUrl = community;
   }

   // More games asks first (6); OK hands the portal URL to the device and ends the MIDlet.
   @Test
   public void e_portalOpensUrl() throws Exception {
      // Registered before the pick so the URL message cannot be missed.
      listen();
      pick("More games");
      assertEquals(6, menu().id);
      press(SOFT_LEFT);
      assertOpened("http://localhost:8080/cars/games");
   }
}
