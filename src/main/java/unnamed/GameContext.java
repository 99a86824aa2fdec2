/*
 * Loads the game's jar resources by number and runs the startup loader behind the splash. Images
 * are read from /id.png through the midlet's class and kept in a Hashtable until
 * releaseResource(1, id) or release drops them. Data resources are read whole from /id.dat on
 * every call, and openStream wraps those bytes for typed reads. preload builds a two-step splash
 * bar and starts a thread on run, which loads the splash image and the sound table, then reports
 * the outcome through the midlet's showResult.
 */
package unnamed;

import com.ixvovio.game.GameMIDletJUDGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The jar's resources: image N is /N.png (type 1), data resource N is /N.dat (type 5). Images are
 * kept until released. preload runs the loader thread behind the splash.
 */
public final class GameContext implements Runnable {
   private final GameMIDletJUDGE midlet;
   private final GameScreen screen;
   /**
    * Decoded images keyed by Integer id; only loadImage adds to it, and only releaseResource with
    * type 1 or release removes entries.
    */
   private final Hashtable images = new Hashtable();

   public GameContext(GameMIDletJUDGE midlet, GameScreen screen) {
      this.midlet = midlet;
      this.screen = screen;
   }

   /**
    * The variant is in neither the key nor the path, so (28, 0) and (28, 3) return the same cached
    * Image.
    */
   public final Image loadImage(int id, int variant) throws IOException {
      Integer key = new Integer(id);
      Image image = (Image)this.images.get(key);
      if (image == null) {
         image = Image.createImage(this.open(new StringBuffer().append("/").append(id).append(".png").toString()));
         this.images.put(key, image);
      }

      return image;
   }

   /**
    * The type is ignored; each call reopens /id.dat and copies it through a 1 KB buffer into a new
    * array, with no caching.
    */
   public final Object loadResource(int type, int id) throws IOException {
      InputStream in = this.open(new StringBuffer().append("/").append(id).append(".dat").toString());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while ((count = in.read(buffer)) > 0) {
         bytes.write(buffer, 0, count);
      }

      in.close();
      return bytes.toByteArray();
   }

   public final DataInputStream openStream(int type, int id) throws IOException {
      return new DataInputStream(new ByteArrayInputStream((byte[])this.loadResource(type, id)));
   }

   /**
    * Only type 1 resources are cached, so for any other type there is nothing to drop.
    */
   public final void releaseResource(int type, int id) {
      if (type == 1) {
         this.images.remove(new Integer(id));
      }
   }

   public final void release() {
      this.images.clear();
   }

   /**
    * The lookup goes through the midlet's class, so names begin with / to be absolute in the jar;
    * a missing resource becomes an IOException naming the path, which run turns into result 2.
    */
   private InputStream open(String name) throws IOException {
      InputStream in = this.midlet.getClass().getResourceAsStream(name);
      if (in == null) {
         throw new IOException(new StringBuffer().append(name).append(" not found").toString());
      }

      return in;
   }

   public final void preload() {
      // Two steps, matching the two step calls in run, so the bar is full when loading ends.
      SplashCanvas.bar = new SplashCanvas(2);
      GameMIDletJUDGE.loader = new Thread(this);
      GameMIDletJUDGE.loader.start();
   }

   /**
    * Loads the splash image, then hands the sound table to the sound player, one bar step each.
    * Loading ends with showResult(0); a resource that can't be read ends with its error.
    */
   public final void run() {
      try {
         SplashCanvas.image = this.loadImage(1, 0);
         this.step();
         this.midlet.sound.setSounds(GraphicsData.soundIds, GraphicsData.soundLoops);
         this.step();
      } catch (Exception e) {
         GameMIDletJUDGE.loader = null;
         // An IOException, such as a missing resource, reports 2 with its message; any other
         // exception reports -1.
         this.midlet.showResult(e instanceof IOException ? 2 : -1, e.getMessage());
         return;
      }

      // The loader field is cleared on both paths before showResult, so it is null once loading
      // has ended either way.
      GameMIDletJUDGE.loader = null;
      this.midlet.showResult(0, null);
   }

   /**
    * Each step repaints for the wider bar, then blocks while the splash is paused, so loading does
    * not run on while the game is hidden.
    */
   private void step() throws InterruptedException {
      SplashCanvas.bar.advance();
      this.screen.repaint();
      SplashCanvas.waitWhilePaused();
   }
}
