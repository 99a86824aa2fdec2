/*
 * Tests AnimatedSprite without a phone, setting its fields directly; the helper sets only animType
 * and frameCount, leaving the rest at their defaults. The tests cover nextFrame for the player,
 * other kinds and blocks, position clamping by setBounds and setPixelPosition, speed limits in
 * clampVelocity, movement in applyVelocity, and the proximity checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Movement, bounds and frames of the sprites (positions are fixed point, 1024 to a pixel). */
public class AnimatedSpriteTest {
   private static AnimatedSprite sprite(int animType, int frames) {
      AnimatedSprite sprite = new AnimatedSprite();
      sprite.animType = animType;
      sprite.frameCount = frames;
      return sprite;
   }

   @Test
   public void framesAdvanceAfterTheDelayAndReportTheCycleEnd() {
      AnimatedSprite sprite = sprite(2, 3);
      sprite.frameTimer = 100;
      // A frameTimer equal to the delay does not advance; 101 does, and the timer is reset to 0.
      assertEquals("not past the delay", 0, sprite.nextFrame(100));
      sprite.frameTimer = 101;
      assertEquals(1, sprite.nextFrame(100));
      assertEquals(0, sprite.frameTimer);
      sprite.frameTimer = 101;
      assertEquals(2, sprite.nextFrame(100));
      sprite.frameTimer = 101;
      // The frame number returned at the wrap is frameCount, here 3, while frameIndex itself goes
      // back to 0.
      assertEquals("the cycle ends", 3, sprite.nextFrame(100));
      assertEquals(0, sprite.frameIndex);
   }

   @Test
   public void theFallingPlayerPingPongsAndARollBackwardEndsAtFrameZero() {
      AnimatedSprite player = sprite(0, 3);
      player.state = 1;
      int[] seen = new int[5];
      for (int i = 0; i < seen.length; ++i) {
         player.frameTimer = 1;
         // State 1 over three frames bounces between 0 and 2 instead of wrapping, giving
         // 1,2,1,0,1.
         seen[i] = player.nextFrame(0);
      }
      assertEquals("1,2,1,0,1", seen[0] + "," + seen[1] + "," + seen[2] + "," + seen[3] + "," + seen[4]);

      AnimatedSprite roller = sprite(0, 7);
      roller.state = 3;
      roller.facing = -1;
      roller.frameIndex = 1;
      roller.frameTimer = 1;
      // State 3 facing -1 steps back from frame 1 to 0, and the next step returns frameCount, 7,
      // as the end signal.
      assertEquals(0, roller.nextFrame(0));
      roller.frameTimer = 1;
      assertEquals(7, roller.nextFrame(0));
   }

   @Test
   public void blocksTogglePaintFacingWhileTheyStillPay() {
      AnimatedSprite block = sprite(3, 1);
      block.frameTimer = 1;
      block.nextFrame(0);
      // Facing is 1 after a frame while hitsLeft keeps its default, and -1 once hitsLeft is 0.
      assertEquals(1, block.facing);
      block.hitsLeft = 0;
      block.frameTimer = 1;
      block.nextFrame(0);
      assertEquals(-1, block.facing);
   }

   @Test
   public void boundsClampThePositionAndTheBottomEndsThePlayersFall() {
      AnimatedSprite player = sprite(0, 1);
      // From the assertions: x is held between 20 and 200, y at most 300, and y has a top of 13
      // px.
      player.setBounds(20, 200, 300);
      player.velocityX = 5000;
      player.setPixelPosition(250, 5);
      assertEquals(200, player.pixelX);
      assertEquals("there is a fixed top at 13 px", 13, player.pixelY);
      // Clamping x also zeroes the player's velocityX.
      assertEquals(0, player.velocityX);
      player.setPixelPosition(10, 100);
      assertEquals(20, player.pixelX);
      assertFalse(player.hitBottom);
      player.setPixelPosition(100, 301);
      assertEquals(300, player.pixelY);
      assertTrue(player.hitBottom);

      AnimatedSprite balloon = sprite(1, 1);
      balloon.setBounds(20, 200, 300);
      balloon.velocityX = 5000;
      balloon.setPixelPosition(250, 400);
      // The same clamping leaves a balloon's speed untouched and never sets hitBottom for it.
      assertEquals("only the player stops", 5000, balloon.velocityX);
      assertFalse(balloon.hitBottom);
   }

   @Test
   public void velocityIsCutWhileItGrowsPastTheLimit() {
      AnimatedSprite player = sprite(0, 1);
      player.velocityY = 40000;
      player.clampVelocity();
      // The player's limit is 32768 either way: 40000 is cut to it, and so is -40000 below.
      assertEquals(32768, player.velocityY);
      player.prevVelocityX = 90000;
      player.velocityX = 80000;
      player.clampVelocity();
      // 90000 to 80000 is a shrinking speed, so it is not cut even though it is above the limit.
      assertEquals("a falling speed is left alone", 80000, player.velocityX);
      player.velocityX = -40000;
      player.clampVelocity();
      assertEquals(-32768, player.velocityX);

      player.state = 4;
      player.velocityX = 300000;
      player.velocityY = -300000;
      player.clampVelocity();
      // State 4 raises the limit to 196608, six times 32768, on both axes and for both signs.
      assertEquals(196608, player.velocityX);
      assertEquals(-196608, player.velocityY);
      player.velocityX = -300000;
      player.clampVelocity();
      assertEquals(-196608, player.velocityX);
   }

   @Test
   public void velocityMovesThePlayerAndCountsTheDistance() {
      AnimatedSprite player = sprite(0, 1);
      player.setPixelPosition(10, 20);
      player.velocityX = 3 * 32768;
      player.velocityY = 4 * 32768;
      // With 1024 passed in, 32768 moves 32 px, so 3 and 4 times that give 96 and 128 px.
      player.applyVelocity(1024);
      assertEquals(10 + 96, player.pixelX);
      assertEquals(20 + 128, player.pixelY);
      // The speeds form a 3-4-5 triangle, so the distance counts a speed of 5 times 32768, shifted
      // right by 5.
      assertEquals("5 * 32768 >> 5", 5120, player.distanceTravelled);
   }

   @Test
   public void closenessUsesHalfTheFramePlusAMargin() {
      AnimatedSprite block = sprite(3, 1);
      block.frameWidth = 20;
      block.frameHeight = 30;
      block.setPixelPosition(100, 100);
      // For a 20 by 30 frame at (100, 100): half width 10 plus a 5 px margin allows x up to 115,
      // and half height 15 plus 5 allows y up to 120.
      assertTrue(block.isCloseTo(115 << 10, 120 << 10));
      assertFalse(block.isCloseTo(116 << 10, 100 << 10));
      assertFalse(block.isCloseTo(100 << 10, 121 << 10));
      assertTrue(block.isAboveTop(85 << 10));
      // The top edge is 100 - 15 = 85 and the bottom edge 100 + 15 = 115, each counted as reached
      // when equal.
      assertFalse(block.isAboveTop(86 << 10));
      assertTrue(block.isPastBottom(115 << 10));
      assertFalse(block.isPastBottom(114 << 10));
   }
}
