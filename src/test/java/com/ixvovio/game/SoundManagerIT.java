/*
 * Each test builds a new SoundManager over the shared MIDlet and its resources, then reads the
 * manager's private players array through Phone.get and checks each player's MMAPI state. The
 * tests drive the manager through play, playerUpdate, the soundEnabled field and the MIDlet's
 * playSoundEvent.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.Test;

import unnamed.SoundManager;

/** SoundManager's players: one at a time, shared by equal resource ids, silent with sound off. */
public class SoundManagerIT extends SharedPhone {
   private SoundManager sound;

   @Before
   public void sounds() {
      // A new manager before every test, so no test plays through a manager another test used.
      this.sound = new SoundManager(phone.game(), GameMIDletJUDGE.resources);
      // Slots 0 and 1 both name resource 3 and slot 2 names resource 4; the second array is all
      // ones.
      this.sound.setSounds(new int[] {3, 3, 4}, new int[] {1, 1, 1});
   }

   private Player player(int index) throws Exception {
      // The index is the slot's position in the arrays given to setSounds.
      return ((Player[])Phone.get(this.sound, "players"))[index];
   }

   @Test
   public void equalResourceIdsShareAPlayer() throws Exception {
      assertSame(this.player(0), this.player(1));
      assertNotSame(this.player(0), this.player(2));
   }

   @Test
   public void aNewSoundStopsThePlayingOne() throws Exception {
      this.sound.play(0, 1);
      Player first = this.player(0);
      assertEquals(Player.STARTED, first.getState());
      // as a phone's player tells its listener
      this.sound.playerUpdate(first, PlayerListener.STARTED, null);
      // After the STARTED event, playing slot 2 is expected to stop the first player; a stopped
      // MMAPI player drops from STARTED back to PREFETCHED.
      this.sound.play(2, 1);
      assertEquals(Player.STARTED, this.player(2).getState());
      assertEquals(Player.PREFETCHED, first.getState());
   }

   @Test
   public void soundOffPlaysNothing() throws Exception {
      this.sound.soundEnabled = false;
      this.sound.play(2, 1);
      // Only "not STARTED" is checked, so any other state the player may be left in passes.
      assertTrue(this.player(2).getState() != Player.STARTED);
   }

   @Test
   public void onlyTheGamesSoundEventsReachThePlayer() throws Exception {
      GameMIDletJUDGE midlet = phone.game();
      // Hands the MIDlet this test's manager, so its sound events reach the players read here.
      midlet.sound = this.sound;
      midlet.playSoundEvent(2, 0);
      // With three sounds set, event 2 is expected not to start slot 2.
      assertTrue(this.player(2).getState() != Player.STARTED);
      // Thirteen distinct resource ids give every slot its own player; event 12 must start slot
      // 12.
      this.sound.setSounds(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, new int[13]);
      midlet.playSoundEvent(12, 0);
      assertEquals(Player.STARTED, this.player(12).getState());
   }
}
