/*
 * Walks each main feature of the game end to end through simulated keys: startup, new and
 * continued games, playing, finishing, high scores, options, help, about, exit, pause and resume,
 * and sounds. Each test gets its own Phone, which stop shuts down afterwards. A test that needs
 * earlier records writes them on one phone, stops it and starts another, so the game reads them as
 * a fresh launch would. beginGame and play give a level whose launch happens at once with an empty
 * meter, and the tests then wait for the resulting scene.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameScreen;
import unnamed.JudgeGame;

/** One test for each job of ../shared/JOBS.md, played through the phone's keys. */
public class JobsIT {
   private Phone phone;

   @After
   public void stop() throws Exception {
      if (this.phone != null) {
         this.phone.stop();
      }
   }

   /** Main menu to the first level's text, then play. */
   private JudgeGame beginGame() throws Exception {
      // toFirstLevel leaves the game on the first level's text screen, scene 34, which play then
      // leaves.
      this.phone.toFirstLevel();
      return this.play();
   }

   /** From the level's text into play, launching at once, so the meter is still empty. */
   private JudgeGame play() throws Exception {
      // The first FIRE enters aiming; the second launches before the meter has grown, and scene 23
      // is then play.
      this.phone.key(Phone.FIRE);
      this.phone.key(Phone.FIRE);
      assertEquals(23, this.phone.scene());
      return this.phone.game().level;
   }

   /**
    * Same layout the game writes after a passed level: the last finished level index and the
    * running total, then two zero ints, 16 bytes in all.
    */
   private static byte[] save(int level, int total) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(level);
      out.writeInt(total);
      out.writeInt(0);
      out.writeInt(0);
      return bytes.toByteArray();
   }

   /** A game saved after the given level, found by the next start. */
   private void startWithSave(int level, int total) throws Exception {
      // The first phone only lets the record be written; the second start loads it as the game
      // would after a restart.
      this.phone = Phone.start(false);
      Phone.writeRecord("judgesave", save(level, total));
      this.phone.stop();
      this.phone = Phone.start(true);
   }

   @Test
   public void start() throws Exception {
      this.phone = Phone.start(false);
      // scenes records every scene the game passed through, so scene 8, the title, is found here
      // even though the menu is now shown.
      assertTrue("the title comes before the menu", this.phone.scenes.contains(new Integer(8)));
      assertNull(GameMIDletJUDGE.loader);
      assertEquals("New game", this.phone.selected());
      // After loading, the game canvas, not a Form, is the Displayable the phone shows.
      assertSame(this.phone.game().gameCanvas, Display.getDisplay(this.phone.game()).getCurrent());
   }

   @Test
   public void newGame() throws Exception {
      this.phone = Phone.start(false);
      this.phone.key(Phone.FIRE);
      // With no save, New game goes straight to the intro text, scene 26, without the confirmation
      // FlowIT sees when a save exists.
      this.phone.waitScene(26, 1000);
      assertTrue(this.phone.text().startsWith("Watch the meter"));
      this.phone.key(Phone.FIRE);
      this.phone.waitScene(34, 5000);
      assertEquals("Level 1", this.phone.lines()[0]);
      assertEquals(0, this.phone.game().level.levelNumber);
      this.phone.key(Phone.FIRE);
      assertEquals(23, this.phone.scene());
   }

   @Test
   public void playLevel() throws Exception {
      this.phone = Phone.start(false);
      JudgeGame level = this.beginGame();
      // Up to 25 s for scene 101; launching with an empty meter still reaches the level's target
      // of 250 here.
      this.phone.waitScene(101, 25000);
      assertTrue(level.levelPoints >= level.levelBounds[0]);
      assertEquals(1, level.hitCount);
      assertTrue(this.phone.text().startsWith("Level passed!\nTarget: 250\nTargets hit: 1/1\nBonus: 1500\n"));
      this.phone.key(Phone.FIRE);
      this.phone.waitScene(34, 5000);
      assertEquals("Level 2", this.phone.lines()[0]);
      DataInputStream save = Phone.record("judgesave");
      // The save stores index 0, the level just finished, together with the new total.
      assertEquals(0, save.readInt());
      assertEquals(level.totalScore, save.readInt());
   }

   /** Before the launch the sweeping meter is seen in the bottom bar, as the phone paints it. */
   @Test
   public void theMeterShowsWhileAiming() throws Exception {
      this.phone = Phone.start(false);
      this.phone.toFirstLevel();
      this.phone.key(Phone.FIRE);
      final GameScreen canvas = this.phone.game().gameCanvas;
      // Image 28's top-left pixel is the colour to look for on the painted screen.
      Image meter = this.phone.game().getImage(28, 0);
      final int[] colours = new int[2];
      meter.getRGB(colours, 0, 1, 0, 0, 1, 1);
      // The pixel under that corner when the meter image is centred horizontally, 4 px below the
      // play area, in the bottom bar.
      final int x = (canvas.width >> 1) - (meter.getWidth() >> 1), y = canvas.contentHeight + 4;
      final Image screen = Image.createImage(canvas.width, canvas.height);
      boolean seen = false;
      // Up to 100 tries of about 40 ms each, since the sweeping meter need not cover the sampled
      // pixel at every moment.
      for (int i = 0; i < 100 && !seen; ++i) {
         Thread.sleep(20);
         // paint runs on the display's event thread through callSerially, so it does not run
         // alongside the phone's own painting; the sleep after it gives the call time to store the
         // sampled pixel.
         Display.getDisplay(this.phone.game()).callSerially(new Runnable() {
            public void run() {
               canvas.paint(screen.getGraphics());
               screen.getRGB(colours, 1, 1, x, y, 1, 1);
            }
         });
         Thread.sleep(20);
         seen = colours[1] == colours[0];
      }
      assertTrue(seen);
   }

   @Test
   public void inGameMenu() throws Exception {
      this.phone = Phone.start(false);
      JudgeGame level = this.beginGame();
      this.phone.key(Phone.SOFT_LEFT);
      assertEquals(24, this.phone.scene());
      assertTrue(level.paused);
      assertArrayEquals(new String[] {"Resume", "Help", "Options", "Restart level", "Quit game"}, this.phone.lines());
      // Four steps down reach "Quit game", scene 50 asks, and DOWN picks its second choice, which
      // returns to the main menu and drops the level.
      this.phone.keys(Phone.DOWN, 4);
      this.phone.key(Phone.FIRE);
      assertEquals(50, this.phone.scene());
      assertEquals("Quit this game?", this.phone.title());
      this.phone.key(Phone.DOWN);
      this.phone.key(Phone.FIRE);
      assertEquals(3, this.phone.scene());
      assertNull(this.phone.game().level);
   }

   @Test
   public void continueSavedGame() throws Exception {
      this.startWithSave(2, 4000);
      // A save adds Continue to the menu, giving seven entries, and puts the cursor on it.
      assertEquals(7, this.phone.lines().length);
      assertEquals("Continue", this.phone.selected());
      this.phone.key(Phone.FIRE);
      this.phone.waitScene(27, 1000);
      this.phone.key(Phone.FIRE);
      this.phone.waitScene(34, 5000);
      // The save named index 2 as finished, so play resumes at index 3, shown as "Level 4", with
      // the saved total.
      assertEquals("Level 4", this.phone.lines()[0]);
      assertEquals(3, this.phone.game().level.levelNumber);
      assertEquals(4000, this.phone.game().level.totalScore);
   }

   @Test
   public void finishGame() throws Exception {
      this.startWithSave(7, 5000);
      this.phone.key(Phone.FIRE);
      // The first FIRE picks Continue, the second leaves the screen that follows it, scene 27.
      this.phone.key(Phone.FIRE);
      this.phone.waitScene(34, 5000);
      // Index 8 is the level after the saved 7, and passing it ends the game.
      assertEquals(8, this.phone.game().level.levelNumber);
      JudgeGame level = this.play();
      this.phone.waitScene(101, 30000);
      assertTrue(this.phone.text().startsWith("You finished the game!"));
      this.phone.key(Phone.FIRE);
      this.phone.waitScene(20, 2000);
      // Finishing deletes the save outright, where a new game over a save only empties it.
      assertNull("the save is deleted", Phone.record("judgesave"));
      // The final score is the saved total plus the points of the last level.
      assertEquals(5000 + level.levelPoints, this.phone.game().score);
   }

   @Test
   public void highScores() throws Exception {
      this.phone = Phone.start(false);
      JudgeGame level = this.beginGame();
      this.phone.waitScene(101, 25000);
      int points = level.totalScore;
      this.phone.key(Phone.FIRE);
      this.phone.waitScene(34, 5000);
      // FIRE on level 2's text starts aiming; the in-game menu's Quit then leads to name entry as
      // in FlowIT.enterName.
      this.phone.key(Phone.FIRE);
      this.phone.key(Phone.SOFT_LEFT);
      this.phone.keys(Phone.DOWN, 4);
      this.phone.key(Phone.FIRE);
      this.phone.key(Phone.DOWN);
      this.phone.key(Phone.FIRE);
      assertEquals(20, this.phone.scene());
      Form form = (Form)this.phone.shown(Form.class);
      ((TextField)form.get(1)).setString("ANN");
      this.phone.game().commandAction(this.phone.game().submitCommand, form);
      assertEquals(302, this.phone.scene());
      assertEquals("ANN\n" + points + "\n", this.phone.text().substring(0, ("ANN\n" + points + "\n").length()));

      this.phone.stop();
      this.phone = Phone.start(true);
      // The save written after level 1 outlives the quit, so Continue heads the menu and High
      // scores is two steps right instead of one.
      this.phone.keys(Phone.RIGHT, 2);
      assertEquals("High scores", this.phone.selected());
      this.phone.key(Phone.FIRE);
      assertEquals(302, this.phone.scene());
      assertTrue(this.phone.text().startsWith("ANN\n" + points + "\n"));
   }

   @Test
   public void options() throws Exception {
      this.phone = Phone.start(false);
      this.phone.keys(Phone.RIGHT, 2);
      this.phone.key(Phone.FIRE);
      assertEquals(5, this.phone.scene());
      assertArrayEquals(new String[] {"Sound << Off >>", "Vibration << On >>"}, this.phone.lines());
      // RIGHT turns sound on and writes the config at once: the record holds the name string, then
      // sound, then vibration.
      this.phone.key(Phone.RIGHT);
      assertEquals("Sound << On >>", this.phone.lines()[0]);
      DataInputStream config = Phone.record("config");
      config.readUTF();
      assertEquals(1, config.readInt());
      // FIRE keeps the change and returns to the main menu, scene 3.
      this.phone.key(Phone.FIRE);
      assertEquals(3, this.phone.scene());

      this.phone.stop();
      this.phone = Phone.start(true);
      assertEquals(1, this.phone.game().options[0]);
      assertTrue(this.phone.game().sound.soundEnabled);
      this.phone.keys(Phone.RIGHT, 2);
      this.phone.key(Phone.FIRE);
      this.phone.key(Phone.DOWN);
      this.phone.key(Phone.LEFT);
      assertEquals("Vibration << Off >>", this.phone.lines()[1]);
      // Back discards the change made on this visit: options[1] and the stored vibration value are
      // still 1.
      this.phone.key(Phone.SOFT_LEFT);
      assertEquals(3, this.phone.scene());
      assertEquals("back restores the entry values", 1, this.phone.game().options[1]);
      config = Phone.record("config");
      config.readUTF();
      config.readInt();
      assertEquals(1, config.readInt());
   }

   @Test
   public void help() throws Exception {
      this.phone = Phone.start(false);
      this.phone.keys(Phone.RIGHT, 3);
      this.phone.key(Phone.FIRE);
      assertEquals(301, this.phone.scene());
      assertArrayEquals(new String[] {"How to play", "Scoring"}, this.phone.lines());
      this.phone.key(Phone.FIRE);
      assertEquals(311, this.phone.scene());
      assertEquals("How to play", this.phone.lines()[0]);
      this.phone.key(Phone.FIRE);
      assertEquals(301, this.phone.scene());
      this.phone.key(Phone.DOWN);
      this.phone.key(Phone.FIRE);
      assertEquals(312, this.phone.scene());
      assertEquals("Scoring", this.phone.lines()[0]);
   }

   @Test
   public void about() throws Exception {
      // Started from the built jar, so the version line can be compared with the midlet.version
      // property.
      this.phone = Phone.startJar();
      this.phone.keys(Phone.RIGHT, 4);
      this.phone.key(Phone.FIRE);
      assertEquals(7, this.phone.scene());
      assertEquals("Version " + System.getProperty("midlet.version"), this.phone.lines()[0]);
      this.phone.key(Phone.FIRE);
      assertEquals(3, this.phone.scene());
   }

   @Test
   public void exit() throws Exception {
      this.phone = Phone.start(false);
      this.phone.keys(Phone.RIGHT, 5);
      this.phone.key(Phone.FIRE);
      assertEquals(2, this.phone.scene());
      assertEquals("Exit the game?", this.phone.title());
      assertArrayEquals(new String[] {"No", "Yes"}, this.phone.lines());
      this.phone.key(Phone.FIRE);
      assertEquals(3, this.phone.scene());
      // SOFT_LEFT on the main menu opens the exit question again instead of leaving.
      this.phone.key(Phone.SOFT_LEFT);
      assertEquals(2, this.phone.scene());
      this.phone.key(Phone.DOWN);
      this.phone.key(Phone.FIRE);
      assertFalse(this.phone.running());
      // Exiting clears the static resources field along with stopping the midlet.
      assertNull(GameMIDletJUDGE.resources);
   }

   @Test
   public void pauseAndResume() throws Exception {
      this.phone = Phone.start(false);
      JudgeGame level = this.beginGame();
      MIDletBridge.getMIDletAccess(this.phone.game()).pauseApp();
      assertTrue(level.paused);
      // Showing another Displayable stands in for an interrupting screen; the game then opens its
      // in-game menu, scene 24.
      Display.getDisplay(this.phone.game()).setCurrent(new Form("call"));
      this.phone.waitScene(24, 2000);
      // A second startApp on the same midlet only resumes: the level object is kept and the menu
      // stays until Resume is chosen.
      MIDletBridge.getMIDletAccess(this.phone.game()).startApp();
      assertSame(level, this.phone.game().level);
      assertEquals(24, this.phone.scene());
      this.phone.key(Phone.FIRE);
      assertEquals(23, this.phone.scene());
      assertFalse(level.paused);
   }

   @Test
   public void sounds() throws Exception {
      this.phone = Phone.start(false);
      this.phone.keys(Phone.RIGHT, 2);
      this.phone.key(Phone.FIRE);
      this.phone.key(Phone.RIGHT);
      // The sound player's private players array, read by reflection, indexed by sound number.
      Player[] players = (Player[])Phone.get(this.phone.game().sound, "players");
      assertEquals("turning sound on plays sound 5", Player.STARTED, players[5].getState());
      this.phone.key(Phone.LEFT);
      assertTrue(players[5].getState() != Player.STARTED);
      // With sound off, the event starts nothing, so player 10 is not STARTED.
      this.phone.game().playSoundEvent(10, 0);
      assertTrue("sound off plays nothing", players[10].getState() != Player.STARTED);
   }
}
