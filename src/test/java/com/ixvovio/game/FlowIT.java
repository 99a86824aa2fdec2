/*
 * Drives the running game through simulated phone keys to check its confirmation menus, level
 * failure, the error screen, score-table ranking and recovery from a short config record. Each
 * test starts its own Phone, and stop shuts it down afterwards. firstLevel and enterName are
 * shared key sequences: the first leaves a level aiming, the second quits that game into the name
 * form and submits it.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import unnamed.JudgeGame;

/** The branches and error paths of the menus, the level results, the score table and the config record. */
public class FlowIT {
   private Phone phone;

   @After
   public void stop() throws Exception {
      if (this.phone != null) {
         this.phone.stop();
      }
   }

   /**
    * Enters the level from its text but does not launch, so the meter is left sweeping until the
    * next FIRE.
    */
   private JudgeGame firstLevel() throws Exception {
      this.phone.toFirstLevel();
      this.phone.key(Phone.FIRE);
      return this.phone.game().level;
   }

   /** Quits a new game that has scored the given total, then enters a name in the score check's form. */
   private void enterName(int total, String name) throws Exception {
      GameMIDletJUDGE midlet = this.phone.game();
      this.firstLevel().totalScore = total;
      this.phone.key(Phone.SOFT_LEFT);
      // Four steps down the in-game menu reach "Quit game"; the DOWN after the next FIRE moves the
      // confirmation to its second choice, which leads to the name form, scene 20.
      this.phone.keys(Phone.DOWN, 4);
      this.phone.key(Phone.FIRE);
      this.phone.key(Phone.DOWN);
      this.phone.key(Phone.FIRE);
      assertEquals(20, this.phone.scene());
      ((TextField)Phone.get(midlet, "nameField")).setString(name);
      midlet.commandAction(midlet.submitCommand, (Displayable)this.phone.shown(Form.class));
   }

   @Test
   public void aFailedLevelIsRetried() throws Exception {
      this.phone = Phone.start(false);
      JudgeGame level = this.firstLevel();
      // Launches only once the meter has reached 600; the test then expects the failed-level
      // screen, with no points added to the total.
      while (level.meter < 600) {
         Thread.sleep(5);
      }
      this.phone.key(Phone.FIRE);
      this.phone.waitScene(102, 25000);
      assertTrue(this.phone.text().startsWith("Level failed."));
      assertEquals(0, level.totalScore);
      // FIRE on the failure screen replays the same level: the text again reads "Level 1" and
      // levelNumber is still 0.
      this.phone.key(Phone.FIRE);
      this.phone.waitScene(34, 5000);
      assertEquals("Level 1", this.phone.lines()[0]);
      assertEquals(0, level.levelNumber);
   }

   @Test
   public void restartingALevelAsksFirst() throws Exception {
      this.phone = Phone.start(false);
      JudgeGame level = this.firstLevel();
      this.phone.key(Phone.SOFT_LEFT);
      this.phone.keys(Phone.DOWN, 3);
      this.phone.key(Phone.FIRE);
      assertEquals(52, this.phone.scene());
      assertEquals("Restart this level?", this.phone.title());
      // The confirmation opens on "No", so a plain FIRE returns to the menu with "Restart level"
      // still selected.
      this.phone.key(Phone.FIRE);
      assertEquals("No goes back", 24, this.phone.scene());
      assertEquals("Restart level", this.phone.selected());
      this.phone.key(Phone.FIRE);
      this.phone.key(Phone.DOWN);
      this.phone.key(Phone.FIRE);
      this.phone.waitScene(34, 5000);
      assertEquals(1, level.bonus);
      assertEquals(0, level.levelNumber);
   }

   @Test
   public void aNewGameOverASaveClearsIt() throws Exception {
      this.phone = Phone.start(false);
      // A 16-byte record has the size of a save of four ints; restarting the phone makes the menu
      // offer Continue first, so RIGHT moves to "New game".
      Phone.writeRecord("judgesave", new byte[16]);
      this.phone.stop();
      this.phone = Phone.start(true);
      this.phone.key(Phone.RIGHT);
      assertEquals("New game", this.phone.selected());
      this.phone.key(Phone.FIRE);
      assertEquals(51, this.phone.scene());
      this.phone.key(Phone.FIRE);
      assertEquals(26, this.phone.scene());
      // Confirming empties the save record rather than deleting it: Phone.record still returns a
      // stream, but one with no bytes.
      assertEquals(0, Phone.record("judgesave").available());
      this.phone.key(Phone.FIRE);
      this.phone.waitScene(34, 5000);
      assertEquals(0, this.phone.game().level.levelNumber);
      assertFalse(this.phone.game().hardMode);
   }

   @Test
   public void theErrorScreenQuits() throws Exception {
      this.phone = Phone.start(false);
      // Result 2 is the code run reports for an IOException; the screen shows a fixed text instead
      // of the path in the message.
      this.phone.game().showResult(2, "/1.png not found");
      assertEquals(33, this.phone.scene());
      assertEquals("The game data could not be loaded.", this.phone.text().replace('\n', ' ').trim());
      this.phone.key(Phone.SOFT_LEFT);
      assertFalse(this.phone.running());
   }

   @Test
   public void theScoreTableKeepsFiveAndATieStaysBelow() throws Exception {
      this.phone = Phone.start(false);
      GameMIDletJUDGE midlet = this.phone.game();
      this.enterName(300, "BOB");
      this.phone.key(Phone.FIRE);
      assertEquals(3, this.phone.scene());
      // CAT's 300 equals BOB's, so it goes in below him; the third row is still a filler entry,
      // XXX with 0.
      this.enterName(300, "CAT");
      assertEquals(302, this.phone.scene());
      assertArrayEquals(new String[] {"BOB", "300", "----------", "CAT", "300", "----------", "XXX", "0"},
            new String[] {this.phone.lines()[0], this.phone.lines()[1], this.phone.lines()[2], this.phone.lines()[3],
               this.phone.lines()[4], this.phone.lines()[5], this.phone.lines()[6], this.phone.lines()[7]});
      // The fifth entry still holds 0, so 0 ties and does not rank while 1 does.
      assertFalse("a tie with the fifth entry does not rank", midlet.qualifiesForRanking(0));
      assertTrue(midlet.qualifiesForRanking(1));
      midlet.hardMode = true;
      assertFalse("a continued game never ranks", midlet.qualifiesForRanking(1000));

      this.phone.key(Phone.FIRE);
      // An empty name returns to scene 1 with a notice, and the stored table still begins with
      // BOB.
      this.enterName(5, "");
      assertEquals(1, this.phone.scene());
      assertEquals("No name entered. The score was not saved.", this.phone.text().replace('\n', ' ').trim());
      assertEquals("BOB", Phone.record("judgescore").readUTF());
   }

   @Test
   public void anUnreadableConfigIsDeletedAndItsValuesKept() throws Exception {
      this.phone = Phone.start(false);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // A name and only one int, one int short of the config layout the options test reads (name,
      // sound, vibration), so reading it on the next start fails.
      out.writeUTF("DOT");
      out.writeInt(1);
      Phone.writeRecord("config", bytes.toByteArray());
      this.phone.stop();
      this.phone = Phone.start(true);
      // The short record is deleted on start, yet the name and first option read before the
      // failure stay in effect.
      assertNull(Phone.record("config"));
      assertEquals("DOT", unnamed.StringTable.textZ);
      assertEquals(1, this.phone.game().options[0]);
      assertEquals(1, this.phone.game().options[1]);
      assertTrue(this.phone.game().sound.soundEnabled);
   }
}
