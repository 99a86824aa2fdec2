/*
 * Works on the shared MIDlet's sprite pool directly: before each test the playfield is set to 1000
 * by 1000 px with a 208 px content height and the pool is emptied and re-initialised. Sprites come
 * from spawnSprite(9, 0) and are placed by pixel; the tests then run updateActiveSprites or
 * releaseSprite and check the order of the sprites array, activeSprites, spriteCount and bit 0 of
 * viewFlags.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

import unnamed.AnimatedSprite;

/** The midlet's sprite pool: on-screen sprites first, sorted by depth, then the live ones out of view. */
public class SpritePoolIT extends SharedPhone {
   private GameMIDletJUDGE midlet;

   @Before
   public void emptyPool() {
      this.midlet = phone.game();
      this.midlet.pixelWidth = 1000;
      this.midlet.pixelHeight = 1000;
      this.midlet.gameCanvas.contentHeight = 208;
      this.midlet.clearSpritePool();
      this.midlet.initSpritePool(2);
   }

   private AnimatedSprite spawn(int x, int y) {
      AnimatedSprite sprite = this.midlet.spawnSprite(9, 0);
      sprite.setPixelPosition(x, y);
      return sprite;
   }

   @Test
   public void theViewDecidesWhichSpritesAreActiveInDepthOrder() {
      AnimatedSprite low = this.spawn(50, 150);
      // High and low lie inside the 208 px content height; away, at x 500, is expected out of
      // view.
      AnimatedSprite away = this.spawn(500, 50);
      AnimatedSprite high = this.spawn(60, 20);
      this.midlet.updateActiveSprites();
      assertEquals(2, this.midlet.activeSprites);
      // High, spawned last, lands in slot 0 ahead of low, so the smaller y sorts first; away
      // follows the active ones.
      assertSame(high, this.midlet.sprites[0]);
      assertSame(low, this.midlet.sprites[1]);
      assertSame(away, this.midlet.sprites[2]);
      // Bit 0 of viewFlags is set on a sprite in view.
      assertEquals(1, low.viewFlags & 1);

      low.setPixelPosition(50, 900);
      this.midlet.updateActiveSprites();
      assertEquals(1, this.midlet.activeSprites);
      assertEquals(0, low.viewFlags & 1);
      // Leaving the view only makes a sprite inactive; it stays in the pool, so the count is still
      // 3.
      assertEquals(3, this.midlet.spriteCount);
   }

   @Test
   public void aReleasedSpriteLeavesNoGapAndIsReusedNext() {
      AnimatedSprite first = this.spawn(50, 50);
      AnimatedSprite second = this.spawn(60, 60);
      AnimatedSprite away = this.spawn(900, 900);
      this.midlet.updateActiveSprites();
      this.midlet.releaseSprite(first);
      // A released sprite is marked by animType -1, and the others move down so slots 0 and 1 stay
      // filled.
      assertEquals(-1, first.animType);
      assertEquals(2, this.midlet.spriteCount);
      assertEquals(1, this.midlet.activeSprites);
      assertSame(second, this.midlet.sprites[0]);
      assertSame(away, this.midlet.sprites[1]);
      // The next spawn hands back the very object just released.
      assertSame(first, this.spawn(0, 0));
   }

   @Test
   public void thePoolHoldsAHundredAndOneSprites() {
      for (int i = 0; i < 101; ++i) {
         assertNotNull(this.spawn(i, i));
      }
      // The 102nd spawn finds the pool full and gets null.
      assertNull(this.midlet.spawnSprite(9, 0));
   }
}
