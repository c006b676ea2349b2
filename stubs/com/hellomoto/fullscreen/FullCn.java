// Stand-in for Motorola's com.hellomoto.fullscreen.FullCn, which only Motorola phones carry:
// a Canvas in full-screen mode whose key presses and releases reach KEYPRESSED and KEYRELEASED.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
   protected FullCn() {
      setFullScreenMode(true);
   }

   protected void keyPressed(int keyCode) {
      KEYPRESSED(keyCode);
   }

   protected void keyReleased(int keyCode) {
      KEYRELEASED(keyCode);
   }

   public void KEYPRESSED(int keyCode) {
   }

   public void KEYRELEASED(int keyCode) {
   }
}
