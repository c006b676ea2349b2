/*
 * Holds one name being typed, in static state shared by every caller: open() clears it and records
 * where to draw, handleKey() edits it by multi-tap, draw() paints the picture above a box with the
 * text and a cursor, and getText() reads the result.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The name entry: letters typed on the phone keypad by multi-tap; * deletes the last letter.
public final class Popup {
   /**
    * Indexed by digit; each key's letters end with the digit itself, so tapping on reaches it.
    */
   private static final String[] keyLetters = {" 0", ".,-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
   private static final int maxLength = 12;
   private static final long tapTime = 1000L;
   private static StringBuffer text = new StringBuffer();
   private static Image image;
   private static int x;
   private static int y;
   private static int lastKey;
   private static int tapCount;
   private static long lastTap;

   public static void open(Image picture, int centerX, int top, String initial, Menu menu) {
      image = picture;
      x = centerX;
      y = top;
      text.setLength(0);
      if (initial != null) {
         text.append(initial);
      }
      lastKey = 0;
   }

   public static void draw() {
      GMIDlet.drawImageAt(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
      int height = Text.fontHeight(0) + 4;
      int width = Math.max(Text.stringWidth(0, text.toString()) + 10, 80);
      GMIDlet.graphics.setColor(0);
      GMIDlet.graphics.fillRect(x - width / 2, y, width, height);
      GMIDlet.graphics.setColor(0xffd800);
      GMIDlet.graphics.drawRect(x - width / 2, y, width, height);
      Text.drawString(0, text.toString() + "_", x, y + 2, Graphics.TOP | Graphics.HCENTER);
   }

   // Digits type letters, * deletes; any other key goes on to the menu.
   public static boolean handleKey(int key, Menu menu) {
      long now = System.currentTimeMillis();
      if (key == Canvas.KEY_STAR) {
         if (text.length() > 0) {
            text.setLength(text.length() - 1);
         }
         // Clearing lastKey makes the next digit start a new letter.
         lastKey = 0;
         return true;
      }
      if (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) {
         return false;
      }
      String letters = keyLetters[key - Canvas.KEY_NUM0];
      // A repeat of the same key within tapTime replaces the last character with the key's next
      // one, wrapping round: three quick taps on 2 give "A", then "B", then "C". A full text
      // refuses new letters but still lets a repeat change the last one.
      if (key == lastKey && now - lastTap < tapTime && text.length() > 0) {
         tapCount = (tapCount + 1) % letters.length();
         text.setLength(text.length() - 1);
      } else if (text.length() >= maxLength) {
         return true;
      } else {
         tapCount = 0;
      }
      char letter = letters.charAt(tapCount);
      text.append(text.length() == 0 ? Character.toUpperCase(letter) : letter);
      lastKey = key;
      lastTap = now;
      return true;
   }

   public static String getText() {
      return text.toString();
   }
}
