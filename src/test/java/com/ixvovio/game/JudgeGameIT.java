/*
 * Checks JudgeGame.update on a level built by hand on the shared running MIDlet, with no keys or
 * timing from the phone. Each test starts from the same setup: a 320 x 320 map, a player falling
 * at 100, 100 with a launch already done, a goal in state 2 and a target of 5000 points. add
 * places and activates a sprite and keeps spriteTotal equal to spriteCount. A test then calls
 * update with chosen milliseconds and checks the points, states, velocities and timers that
 * result.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import unnamed.AnimatedSprite;
import unnamed.JudgeGame;

/**
 * The rules of JudgeGame.update: a level of its own on the running MIDlet, stepped by hand
 * while the MIDlet waits in its main menu.
 */
public class JudgeGameIT extends SharedPhone {
   /**
    * Bits of gameCanvas.heldKeys that update reads as held keys.
    */
   private static final long FIRE = 16, UP = 1;
   private GameMIDletJUDGE midlet;
   private JudgeGame game;
   private AnimatedSprite player;

   /** The player falls at (100, 100) of a 320 x 320 map, after its launch. */
   @Before
   public void level() {
      this.midlet = phone.game();
      this.midlet.pixelWidth = 320;
      this.midlet.pixelHeight = 320;
      // The pool is emptied and rebuilt for each test, so sprites from a previous test do not
      // remain.
      this.midlet.clearSpritePool();
      this.midlet.initSpritePool(2);
      this.midlet.gameCanvas.heldKeys = 0;
      this.game = new JudgeGame(this.midlet);
      this.game.levelBounds[0] = 5000;
      this.game.state = 1;
      this.game.initialized = true;
      this.game.canSteer = true;
      this.player = this.game.player = this.midlet.spawnSprite(0, 0);
      this.player.setPixelPosition(100, 100);
      this.player.selectAnimation(1, this.midlet.getImage(5, 0));
      // 32768 is the falling speed that the trampoline check scales by 1.875.
      this.player.velocityY = 32768;
      this.game.goal = this.midlet.spawnSprite(5, 0);
      this.game.goal.state = 2;
   }

   private AnimatedSprite add(int type, int variant, int x, int y) {
      AnimatedSprite sprite = this.midlet.spawnSprite(type, variant);
      sprite.setPixelPosition(x, y);
      sprite.variant = variant;
      sprite.active = true;
      this.game.addSprite(sprite);
      this.game.spriteTotal = this.game.spriteCount;
      return sprite;
   }

   @Test
   public void aBalloonPopsStopsThePlayerAndScores() {
      AnimatedSprite balloon = this.add(1, 0, 100, 110);
      this.game.update(20);
      assertEquals(250, this.game.levelPoints);
      assertEquals(1, balloon.state);
      assertEquals(0, this.player.velocityY);
      assertEquals("70% of the points", 175, this.game.meter);
      for (int i = 0; i < 3; ++i) {
         // Three steps of 210 ms, 630 ms in all, let the popped balloon's animation end and remove
         // it from the level.
         this.game.update(210);
      }
      assertEquals("the popped balloon is gone", 0, this.game.spriteTotal);
      assertEquals(-1, balloon.animType);
      assertEquals(250, this.game.levelPoints);
   }

   @Test
   public void targetsCountAndHittingAllPaysTheBonus() {
      // Two hits are needed for the bonus; the second target lies 90 px lower, out of reach of the
      // first update.
      this.game.targetHits = 2;
      this.add(6, 0, 100, 110);
      this.add(6, 0, 100, 200);
      this.game.update(20);
      assertEquals(1, this.game.hitCount);
      assertEquals(500, this.game.levelPoints);
      assertEquals(7, this.player.state);
      // The hit target is removed on the next update, leaving spriteTotal at 1 before the player
      // reaches the second.
      this.game.update(20);
      assertEquals(1, this.game.spriteTotal);
      this.player.setPixelPosition(100, 195);
      this.game.update(20);
      assertEquals(2, this.game.hitCount);
      // 500 for each target plus 1500 once both of the two are hit.
      assertEquals(500 + 500 + 1500, this.game.levelPoints);
   }

   @Test
   public void landingOnABlockScoresOnceAndRollsOff() {
      AnimatedSprite block = this.add(3, 1, 100, 100);
      // 17 px above the block's centre, close enough to land on it on the next update.
      this.player.setPixelPosition(100, 83);
      this.game.update(20);
      assertEquals(100, this.game.levelPoints);
      assertEquals(9, block.hitsLeft);
      assertEquals(3, this.player.state);
      // The landing also pushes the player sideways and stops the fall, and the block loses one
      // hit.
      assertEquals(-24576, this.player.velocityX);
      assertEquals(0, this.player.velocityY);
      this.game.update(20);
      assertEquals("no points while the cooldown runs", 100, this.game.levelPoints);
   }

   @Test
   public void aDiveOntoTheCentreOfABlockPaysItsBonusOnce() {
      AnimatedSprite block = this.add(3, 2, 100, 100);
      this.player.setPixelPosition(100, 83);
      // Animation 2 with image 7 marks a dive, which on a block's centre pays 1000 instead of 100
      // and uses up the block.
      this.player.selectAnimation(2, this.midlet.getImage(7, 0));
      this.game.update(20);
      assertEquals(1000, this.game.levelPoints);
      assertEquals(6, this.player.state);
      assertTrue(block.hidden);
      assertEquals(0, block.hitsLeft);
   }

   @Test
   public void trampolinesBounceThePlayerUp() {
      AnimatedSprite trampoline = this.add(4, 0, 100, 100);
      AnimatedSprite soft = this.add(4, 1, 200, 100);
      this.player.setPixelPosition(100, 91);
      this.game.update(20);
      assertEquals(1, trampoline.state);
      assertEquals(4, this.player.state);
      assertEquals("-49152 - 1.875 * 32768", -110592, this.player.velocityY);
      assertEquals("the middle bounces straight up", 0, this.player.velocityX);

      // Cooldown and both vertical speeds are reset so the second bounce starts from the same fall
      // as the first.
      this.game.hitCooldown = 0;
      // 5 px left of the soft trampoline's centre, so the bounce carries a sideways push of
      // -24576.
      this.player.setPixelPosition(195, 91);
      this.player.velocityY = 32768;
      this.player.prevVelocityY = 32768;
      this.player.setState(1);
      this.game.update(20);
      assertEquals(1, soft.state);
      assertEquals("7/8 of the bounce", -96768, this.player.velocityY);
      assertEquals(-24576, this.player.velocityX);
   }

   @Test
   public void springsFireOnUpAndLaunchThePlayer() {
      AnimatedSprite spring = this.add(2, 0, 100, 110);
      this.player.velocityY = 0;
      // Holding UP while the player rests beside the spring fires it; the launch follows once the
      // spring's 210 ms step has run.
      this.midlet.gameCanvas.heldKeys = UP;
      this.game.update(20);
      assertEquals(1, spring.state);
      this.midlet.gameCanvas.heldKeys = 0;
      this.game.update(210);
      assertEquals(24576, this.player.velocityX);
      assertEquals("capped at -73728", -73728, this.player.velocityY);
      assertEquals(800, this.game.hitCooldown);

      // a hit 4 px right of and 4 px above the spring's launch corner: the two offsets cancel
      this.game.hitCooldown = 0;
      this.game.setVelocity(0, 0);
      this.player.setPixelPosition(spring.pixelX - (spring.frameWidth >> 1) + 4, spring.pixelY - (spring.frameHeight >> 1) - 4);
      this.game.update(20);
      assertEquals(800, this.game.hitCooldown);
      // Launch speed 98304 halved is 49152, and 8192 less gives 40960.
      assertEquals("half the launch speed, less 8192", 40960, this.player.velocityX);
      assertEquals(-49152, this.player.velocityY);
   }

   @Test
   public void powerUpsCutThePointsWhileTheyRun() {
      this.add(7, 1, 100, 110);
      this.add(1, 0, 100, 200);
      this.add(7, 0, 200, 100);
      this.game.update(20);
      // The power-up sets a 10 s timer and pays no points itself.
      assertEquals(10000, this.game.timerA);
      assertEquals(0, this.game.levelPoints);
      this.game.update(20);
      this.player.setPixelPosition(100, 195);
      this.game.update(20);
      // The balloon's 250 is halved while timerA runs.
      assertEquals("half of 250", 125, this.game.levelPoints);
      this.player.setPixelPosition(200, 95);
      this.game.update(20);
      assertEquals(10000, this.game.timerB);
   }

   @Test
   public void theMeterSweepsAndSetsTheLaunchSpeed() {
      this.player.setState(0);
      this.game.goal.state = 0;
      this.game.meterDirection = 1;
      // The meter grows by one per ms: 300 + 300 gives 600.
      this.game.update(300);
      this.game.update(300);
      assertEquals(600, this.game.meter);
      // 600 + 300 would pass 700, so it stops at 700 and turns back; the next 200 ms take it down
      // to 500.
      this.game.update(300);
      assertEquals(700, this.game.meter);
      this.game.update(200);
      assertEquals(500, this.game.meter);
      this.midlet.gameCanvas.heldKeys = FIRE;
      this.game.update(10);
      this.midlet.gameCanvas.heldKeys = 0;
      assertEquals(1, this.game.goal.state);
      for (int i = 0; i < 3; ++i) {
         this.game.update(210);
      }
      assertEquals(4, this.player.state);
      // Launch speeds scale with meter / 700: 500 * 98304 / 700 = 70217 across, and 16384 + 500 *
      // 49152 / 700 = 51492 upward.
      assertEquals(500 * 98304 / 700, this.player.velocityX);
      assertEquals(-16384 - 500 * 49152 / 700, this.player.velocityY);
      assertEquals(0, this.game.meter);
   }

   @Test
   public void theBottomEndsTheFallAndTellsPassFromFail() {
      // 17 px above the bottom of the 320 px map, and one point short of the 5000 target, so the
      // level ends as failed.
      this.player.setPixelPosition(100, 303);
      this.game.levelPoints = 4999;
      this.game.update(100);
      assertTrue(this.player.hitBottom);
      this.game.update(100);
      assertEquals(5, this.player.state);
      // The message started at 2000 ms, and the 100 ms of this update have already run off.
      assertEquals("the end message runs 2000 ms", 1900, this.game.messageTimer);
      assertEquals("the fail frame", 1, this.player.frameIndex);
      assertTrue(this.game.levelDone);
      assertEquals(0, this.player.velocityY);
   }
}
