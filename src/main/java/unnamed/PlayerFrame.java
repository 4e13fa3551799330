/*
 * A window that hosts an applet: it passes every event except window closing to the applet and
 * draws nothing itself.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;

public class PlayerFrame extends Frame {
   public int width = 512;
   public int height = 384;
   private Applet applet;

   public PlayerFrame(Applet p) {
      this.applet = p;
   }

   public synchronized boolean handleEvent(Event evt) {
      // Closing the window exits the whole JVM. All other events go
      // to the applet.
      if (evt.id == Event.WINDOW_DESTROY) {
         this.dispose();
         System.exit(0);
      }
      return this.applet.handleEvent(evt);
   }

   /**
    * width and height keep the content size, and the outer size adds the insets, so 512 by 384
    * with 4-pixel borders and a 20-pixel title becomes 520 by 408.
    */
   public void resize(int width, int height) {
      this.width = width;
      this.height = height;
      Insets i = this.insets();
      System.out.println("Resizing frame");
      super.resize(width + i.left + i.right, height + i.top + i.bottom);
   }

   public void update(Graphics g) {
   }

   public void paint(Graphics g) {
   }
}
