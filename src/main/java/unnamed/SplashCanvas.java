package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash drawn while the game loads: the splash image, and the progress bar that the loader
 * advances one step per resource group. The loader holds while the phone hides the game.
 */
public final class SplashCanvas {
   public static Image image;
   public static SplashCanvas bar;
   private static final Object lock = new Object();
   private static boolean paused;
   private final int steps;
   private int done;

   public SplashCanvas(int steps) {
      this.steps = steps;
   }

   public final void advance() {
      ++this.done;
   }

   // an outline with the finished part filled
   public final void draw(Graphics g, int x, int y, int width, int height) {
      g.setColor(16777215);
      g.drawRect(x, y, width - 1, height - 1);
      g.fillRect(x + 2, y + 2, (width - 4) * this.done / this.steps, height - 4);
   }

   public static void setPaused(boolean hold) {
      synchronized (lock) {
         paused = hold;
         lock.notifyAll();
      }
   }

   // called by the loader between steps
   public static void waitWhilePaused() throws InterruptedException {
      synchronized (lock) {
         while (paused) {
            lock.wait();
         }
      }
   }
}
