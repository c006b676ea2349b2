import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

// Draws text with the phone's fonts: 0 plain labels, 1 highlights and headers, 2 body text.
public final class Text {
   public static int charset;
   private static final int[] colors = {0xffffff, 0xffd800, 0xffffff};
   private static Font[] fonts = {Font.getDefaultFont(), Font.getDefaultFont(), Font.getDefaultFont()};

   // /font: the charset's first letter, then face, style and size of each font.
   public static void loadFont(DataInputStream stream) throws IOException {
      charset = stream.readChar();
      for (int i = 0; i < fonts.length; i++) {
         fonts[i] = Font.getFont(stream.readByte(), stream.readByte(), stream.readByte());
      }
   }

   public static void drawString(int font, String text, int x, int y, int anchor) {
      GMIDlet.graphics.setFont(fonts[font]);
      GMIDlet.graphics.setColor(colors[font]);
      GMIDlet.graphics.drawString(text, x, y, anchor);
   }

   public static int fontHeight(int font) {
      return fonts[font].getHeight();
   }

   public static int stringWidth(int font, String text) {
      return fonts[font].stringWidth(text);
   }
}
