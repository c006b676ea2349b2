import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts one CarsCanvas, and holds the images, settings and sounds the game draws and plays.
public final class GMIDlet extends MIDlet {
   public static Graphics graphics;
   public static Image[] images;
   public static int imageCount;
   public static Image[] frames;
   // packed settings: volume (mask 3), speed (4), vibrate (16), units (64)
   public static int options;
   public static boolean settingsChanged;
   public static byte[][] sounds;
   private static Player player;
   private CarsCanvas canvas;

   protected void startApp() {
      // startApp runs again after every pause; only the first call creates and starts the canvas.
      if (canvas == null) {
         canvas = new CarsCanvas(this);
         canvas.start();
      }
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      stopSound();
      quit();
   }

   public void quit() {
      CarsCanvas.phase = -1;
   }

   public static int getSetting(int mask) {
      // Divides by the mask's lowest set bit to bring the field down to bit 0: with options 0x46,
      // mask 3 gives 2 and mask 64 gives 1.
      return (options & mask) / (mask & -mask);
   }

   public static void setSetting(int mask, int value) {
      // Clears the field, shifts value up to the mask's lowest bit and masks it again, so a value
      // too wide for the field cannot spill into its neighbours.
      options = options & ~mask | value * (mask & -mask) & mask;
   }

   public static void initImages(int slots, int flags) {
      images = new Image[slots];
      imageCount = slots;
   }

   // One picture of a set: a short length and that many bytes of PNG; a length of 0 leaves the slot empty.
   public static void loadImageSet(DataInputStream stream, int slot, int mode, boolean keep) throws IOException {
      images[slot] = loadImage(stream, mode);
   }

   public static Image loadImage(DataInputStream stream, int mode) throws IOException {
      // A zero length means no bytes follow, so nothing is read for an empty slot.
      byte[] data = new byte[stream.readShort()];
      if (data.length == 0) {
         return null;
      }
      stream.readFully(data);
      return Image.createImage(data, 0, data.length);
   }

   // The sheets the sprites of /spr cut their frames from.
   public static void loadFrames(DataInputStream stream) throws IOException {
      frames = new Image[stream.readShort()];
      for (int i = 0; i < frames.length; i++) {
         frames[i] = loadImage(stream, -1);
      }
   }

   // MIDI tunes: 0 for the menus, 1 for the race.
   public static void loadSounds(DataInputStream stream) throws IOException {
      sounds = new byte[stream.readByte()][];
      for (int i = 0; i < sounds.length; i++) {
         sounds[i] = new byte[stream.readShort()];
         stream.readFully(sounds[i]);
      }
   }

   public static String[] readStrings(DataInputStream stream) throws IOException {
      String[] strings = new String[stream.readShort()];
      for (int i = 0; i < strings.length; i++) {
         strings[i] = stream.readUTF();
      }
      return strings;
   }

   public static void drawImageIndex(int slot, int x, int y, int anchor) {
      drawImageAt(images[slot], x, y, anchor);
   }

   public static void drawImageAt(Image image, int x, int y, int anchor) {
      if (image != null) {
         graphics.drawImage(image, x, y, anchor);
      }
   }

   // Draws cell (col, row) of a sheet cut into cols x rows cells, its top-left corner at (x, y).
   public static void drawTile(int slot, int x, int y, int cols, int rows, int col, int row) {
      Image image = images[slot];
      if (image != null) {
         // Cells are the sheet size divided evenly: a 64 pixel wide sheet with 4 columns has 16
         // pixel cells.
         int width = image.getWidth() / cols;
         int height = image.getHeight() / rows;
         graphics.drawRegion(image, col * width, row * height, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   // Draws a number in a font, centred on x or ending at x; sign puts a + before positive values.
   public static void drawNumber(int sheet, int value, int font, int x, int y, int minDigits, boolean centered, boolean sign) {
      // Only the digits are padded, and the sign goes in front of the zeros: -7 with minDigits 3
      // gives "-007".
      StringBuffer text = new StringBuffer(Integer.toString(Math.abs(value)));
      while (text.length() < minDigits) {
         text.insert(0, '0');
      }
      if (value < 0) {
         text.insert(0, '-');
      } else if (sign) {
         text.insert(0, '+');
      }
      Text.drawString(font, text.toString(), x, y, centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.RIGHT);
   }

   public static int imageWidth(int slot) {
      return images[slot] == null ? 0 : images[slot].getWidth();
   }

   public static int imageHeight(int slot) {
      return images[slot] == null ? 0 : images[slot].getHeight();
   }

   public static void playMusic(int tune) {
      // Stopping first keeps at most one player alive, even when the new tune is skipped.
      stopSound();
      int volume = getSetting(3);
      // Volume 0 means sound off; a tune past the loaded ones plays nothing.
      if (volume == 0 || sounds == null || tune >= sounds.length) {
         return;
      }
      try {
         player = Manager.createPlayer(new ByteArrayInputStream(sounds[tune]), "audio/midi");
         player.realize();
         // A loop count of -1 repeats the tune until the player is closed.
         player.setLoopCount(-1);
         VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
         if (control != null) {
            // Volume 1 to 3 maps to 33, 66 and 99 on the control's 0-100 scale.
            control.setLevel(volume * 33);
         }
         player.start();
      } catch (Throwable e) {
         // Any failure while setting up closes what was built and leaves no player.
         stopSound();
      }
   }

   public static void stopSound() {
      try {
         if (player != null) {
            player.close();
         }
      } catch (Throwable e) {
      }
      // Cleared even when close throws, so the next tune always starts from no player.
      player = null;
   }
}
