import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An animated picture: frames cut from the sheets of /fr, and sequences that play them in turn.
public final class Sprite {
   public static Sprite[] templates;
   public int x;
   public int y;
   public int id;
   // the sequence playing, or -1 once a sequence that does not loop has ended
   public int state = -1;
   public int speed;
   public int animation;
   public int direction;
   public int timer;
   public boolean visible;
   public boolean frozen;
   // each frame: its parts, seven shorts each: sheet, source x, y, width, height, and the offset x, y of the part
   public short[][] frames;
   private byte[][] sequences;
   private byte[] delays;
   private int frame;
   private int step;
   private boolean looping;

   public Sprite() {
   }

   /**
    * Shares the template's frame, sequence and delay arrays. It takes no state, animation or
    * speed, so nothing plays and frame 0 shows.
    */
   public Sprite(Sprite template) {
      frames = template.frames;
      sequences = template.sequences;
      delays = template.delays;
      id = template.id;
      x = template.x;
      y = template.y;
      visible = true;
   }

   public Sprite(int template) {
      this(templates[template]);
   }

   public static void allocate(int count) {
      templates = new Sprite[count];
   }

   // short frames; per frame a byte part count and 7 shorts a part; short sequences; per sequence a delay, a length and the frames.
   public void load(DataInputStream stream) throws IOException {
      frames = new short[stream.readShort()][];
      for (int i = 0; i < frames.length; i++) {
         // The part count is a signed byte, times seven shorts per part.
         frames[i] = new short[stream.readByte() * 7];
         for (int j = 0; j < frames[i].length; j++) {
            frames[i][j] = stream.readShort();
         }
      }
      sequences = new byte[stream.readShort()][];
      delays = new byte[sequences.length];
      for (int i = 0; i < sequences.length; i++) {
         delays[i] = stream.readByte();
         sequences[i] = new byte[stream.readByte()];
         stream.readFully(sequences[i]);
      }
      visible = true;
   }

   // The frame shown at rest: the first one of sequence `animation`, or frame 0 for -1.
   public void setAnimation(int animation) {
      this.animation = animation;
      frame = animation >= 0 && animation < sequences.length ? sequences[animation][0] : 0;
   }

   public void reset() {
      state = -1;
      step = 0;
      timer = 0;
      frozen = false;
      setAnimation(animation);
   }

   public void release() {
      state = -1;
      speed = 0;
      visible = false;
   }

   public void play(int sequence, boolean loop) {
      // A sequence number past the last one stops playback.
      if (sequence >= sequences.length) {
         state = -1;
         return;
      }
      state = sequence;
      looping = loop;
      step = 0;
      timer = 0;
      frame = sequences[sequence][0];
   }

   public void setFrame(int frame, int timer) {
      this.frame = frame;
      this.timer = timer;
   }

   public void animate() {
      // Speed moves the sprite even while frozen or stopped.
      x += speed;
      if (frozen || state < 0) {
         return;
      }
      // A frame holds for delays[state] calls. With a delay of 3, the frame changes on every third
      // call. A delay of 0 or 1 changes it on every call.
      if (++timer >= delays[state]) {
         timer = 0;
         if (++step >= sequences[state].length) {
            if (looping) {
               step = 0;
            } else {
               // A sequence that does not loop keeps its last frame on screen and stops. Its frame
               // was already set on the previous step.
               step = sequences[state].length - 1;
               state = -1;
               return;
            }
         }
         frame = sequences[state][step];
      }
   }

   public void draw(int dx, int dy) {
      if (!visible) {
         return;
      }
      short[] parts = frames[frame];
      for (int i = 0; i < parts.length; i += 7) {
         GMIDlet.graphics.drawRegion(GMIDlet.frames[parts[i]], parts[i + 1], parts[i + 2], parts[i + 3], parts[i + 4], 0,
               x + dx + parts[i + 5], y + dy + parts[i + 6], Graphics.TOP | Graphics.LEFT);
      }
   }

   public Image getImage(int part) {
      // part * 7 is the sheet entry of that part.
      return GMIDlet.frames[frames[frame][part * 7]];
   }

   public void getRegion(int part, int[] rect) {
      for (int i = 0; i < 4; i++) {
         // Copies source x, y, width and height into rect[0..3].
         rect[i] = frames[frame][part * 7 + 1 + i];
      }
   }

   public int left() {
      // Offset x 5 with width 3 for left and right. Offset y 6 with height 4 for top and bottom.
      return bound(5, 0, true);
   }

   public int right() {
      return bound(5, 3, false);
   }

   public int top() {
      return bound(6, 0, true);
   }

   public int bottom() {
      return bound(6, 4, false);
   }

   // The smallest offset, or the largest offset plus size, over the parts of the frame shown.
   private int bound(int offset, int size, boolean least) {
      short[] parts = frames[frame];
      // The edge starts at 0, so the sprite origin is always inside the bounds. Parts at x 4 width
      // 10 and x -2 width 6 give left -2 and right 14.
      int edge = 0;
      for (int i = 0; i < parts.length; i += 7) {
         int value = parts[i + offset] + (least ? 0 : parts[i + size]);
         if (least ? value < edge : value > edge) {
            edge = value;
         }
      }
      return edge;
   }
}
