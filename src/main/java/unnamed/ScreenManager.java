package unnamed;

import com.ixvovio.game.GameMIDletJUDGE;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Starts the midlet from startApp: the first launch of a midlet resets its fields before it
 * starts; a later launch (after pauseApp) only starts it again, which resumes.
 */
public final class ScreenManager {
   private static GameMIDletJUDGE launched;
   private final GameMIDletJUDGE midlet;

   public ScreenManager(GameMIDletJUDGE midlet) {
      this.midlet = midlet;
   }

   public final void launch() {
      if (launched != this.midlet) {
         launched = this.midlet;
         this.midlet.resetFields();
      }

      this.midlet.onAppStart();
   }

   /**
    * The Displayable the launched midlet's Display shows now, or null before the first launch.
    */
   public static Displayable current() {
      if (launched == null) {
         return null;
      }

      return Display.getDisplay(launched).getCurrent();
   }
}
