/*
 * Runs one level of a launch-and-bounce game by stepping fixed-point physics and scoring for a
 * player sprite, a goal sprite that launches it, and a packed list of level sprites. Positions and
 * velocities are scaled by 1024 (a shift of 10 turns them into pixels). startLevel sets state 2
 * and the starting flag; a later update call then runs loadLevelData, which calls setupLevel for
 * the tile layers and reads the sprite groups from a resource stream. The physics branch of update
 * runs only while state is 1; this class itself only ever assigns 2. saveProgress and loadProgress
 * keep four ints in the record store "judgesave", and pause and resume gate the update loop.
 */
package unnamed;

import com.ixvovio.game.GameMIDletJUDGE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class JudgeGame {
   /**
    * Set to the negated vertical speed on a type 4 pad contact, then scaled into the rebound
    * speed.
    */
   public int bounceHeight = 0;
   /**
    * Pixel offset subtracted from the camera's vertical target in the final scrollTo; 0 except in
    * player state 6, where it alternates between -8 and 8.
    */
   public int bobOffset = 0;
   /**
    * Milliseconds since bobOffset last flipped sign.
    */
   public int bobTimer = 0;
   /**
    * Ten-second countdown started by a type 7 variant 1 contact; while it is nonzero, each frame's
    * comboPoints is halved.
    */
   public int timerA;
   /**
    * Ten-second countdown started by a type 7 variant 0 contact; while it is nonzero, each frame's
    * comboPoints is divided by 6.
    */
   public int timerB;
   /**
    * Count of type 6 sprites read from the level file; reaching it with hitCount pays a 1500
    * bonus.
    */
   public int targetHits;
   /**
    * Milliseconds the end-of-level pose is held before the scene changes; armed to 2000 when the
    * player hits bottom.
    */
   public int messageTimer = 0;
   /**
    * Points earned in the current frame only; reset on each play step, scaled by the timers, then
    * added to levelPoints.
    */
   public int comboPoints;
   public int state;
   public boolean levelDone;
   /**
    * Power meter: it swings between 0 and 700 while the goal waits, sets the launch speed, and
    * afterwards rises with combo points, capped at 1000, while draining over time.
    */
   public int meter;

   /**
    * One frame of the game for delta milliseconds. It loads the level when state is 2 and, in
    * state 1, reads keys, runs the goal and launch logic, animates and compacts the sprite list,
    * resolves contacts at the predicted position, then moves the player. It finishes by placing
    * the camera and rescheduling through startThread.
    */
   public final void update(int delta) {
      if (this.state == 2) {
         // The first call after startLevel only clears starting and reschedules, so the level
         // loads on a later call.
         if (this.starting) {
            this.starting = false;
            this.game.startThread();
            return;
         }

         this.loadLevelData();
         this.game.gameCanvas.showMessage(null);
         // Clears the pending message, then shows the level text read by loadLevelData.
         this.game.showMessage(StringTable.identity(this.levelText));
         this.game.gameCanvas.animCounter = 0;
      }

      // A paused game returns before startThread, so nothing reschedules the loop from here.
      if (this.paused) {
         return;
      }

      // A negative delta is handled like the starting case: the flag is cleared and the loop
      // rescheduled without advancing time.
      if (this.starting || delta < 0) {
         this.starting = false;
         this.game.startThread();
         return;
      }

      switch(this.state) {
      case 1:
         // The state 5 check makes this fire once, which arms the 2000 ms end pose.
         if (this.player.hitBottom && this.player.state != 5) {
            this.player.selectAnimation(5, this.game.getImage(8, 2));
            this.messageTimer = 2000;
         }

         boolean firePressed = false;
         boolean upPressed = false;
         this.comboPoints = 0;
         // shakeTimer counts down to 0 and never goes below it.
         if (this.shakeTimer > 0) {
            this.shakeTimer = Math.max(0, this.shakeTimer - delta);
         }

         this.steerX = 0;
         this.steerY = 0;
         // Both power-up timers count down toward 0 and are clamped there, so a nonzero value
         // means still active.
         if (this.timerA != 0) {
            this.timerA -= delta;
         }

         if (this.timerB != 0) {
            this.timerB -= delta;
         }

         if (this.timerA < 0) {
            this.timerA = 0;
         }

         if (this.timerB < 0) {
            this.timerB = 0;
         }

         // The cooldown is frozen while the player is in state 6.
         if (this.player.state != 6) {
            this.hitCooldown -= delta;
         }

         if (this.hitCooldown < 0) {
            this.hitCooldown = 0;
         }

         this.elapsed += delta;
         long keys;
         // A pending key set is taken once and overrides the held keys for that frame.
         if ((keys = this.game.gameCanvas.takePendingKeys()) == 0L) {
            keys = this.game.gameCanvas.heldKeys;
         }

         // In state 0 the direction keys set steer to ±12, which pans the camera at the end of
         // update while the goal is idle.
         if (this.player.state == 0 && keys != 0L) {
            if ((keys & GameScreen.keyMasks[4]) != 0L) {
               firePressed = true;
            }

            if ((keys & GameScreen.keyMasks[2]) != 0L) {
               this.steerX = -12;
            }

            if ((keys & GameScreen.keyMasks[3]) != 0L) {
               this.steerX = 12;
            }

            if ((keys & GameScreen.keyMasks[0]) != 0L) {
               this.steerY = -12;
            }

            if ((keys & GameScreen.keyMasks[1]) != 0L) {
               this.steerY = 12;
            }
         } else if ((this.player.state == 1 || this.player.state == 2 || this.player.state == 7) && keys != 0L) {
            if ((keys & GameScreen.keyMasks[2]) != 0L) {
               this.steerX -= 3;
               this.canSteer = false;
            }

            if ((keys & GameScreen.keyMasks[3]) != 0L) {
               this.steerX += 3;
               this.canSteer = false;
            }

            if ((keys & GameScreen.keyMasks[0]) != 0L) {
               upPressed = true;
            }

            if ((keys & GameScreen.keyMasks[4]) != 0L) {
               this.canSteer = false;
               firePressed = true;
            }
         }

         // damp the horizontal speed while airborne and no direction is held
         if (!this.canSteer && this.steerX == 0 && (this.player.state == 1 || this.player.state == 2 || this.player.state == 7)) {
            // Subtracting half plus a quarter keeps one quarter per frame: velocityX 40000 becomes
            // 10000, and -40000 becomes -10000.
            this.player.velocityX -= (this.player.velocityX >> 1) + (this.player.velocityX >> 2);
         }

         // While the goal waits, fire starts its launch animation; otherwise the meter swings.
         if (this.goal.state == 0) {
            if (firePressed) {
               this.goal.setState(1);
            } else {
               // Example: meter 650, direction 1 and delta 100 give 750, which is clamped to 700
               // and reverses the direction.
               this.meter += this.meterDirection * delta;
               if (this.meter > 700) {
                  this.meterDirection = -1;
                  this.meter = 700;
               } else if (this.meter < 0) {
                  this.meterDirection = 1;
                  this.meter = 0;
               }
            }
         } else if (this.goal.state == 1) {
            // The goal steps one frame every 200 ms and launches the player when it reaches frame
            // 3.
            this.goal.frameTimer += delta;
            if (this.goal.frameTimer > 200) {
               ++this.goal.frameIndex;
               this.goal.frameTimer = 0;
            }

            if (this.goal.frameIndex == 3) {
               this.goal.state = 2;
               this.game.playSoundEvent(1, 0);
               this.player.selectAnimation(4, this.game.getImage(6, 0));
               // Example: meter 700 gives velocityX 98304 and velocityY -65536; meter 350 gives
               // 49152 and -40960; meter 0 still gives an upward -16384.
               this.player.velocityX = this.meter * 98304 / 700;
               this.player.velocityY = -16384 - this.meter * 49152 / 700;
               this.meter = 0;
            }
         } else if (this.player.state == 6) {
            // bobOffset flips sign every 150 ms, starting from -8, which shakes the camera at the
            // end of update. When the animation ends, the player goes to state 3 at speed 24576 in
            // the facing direction.
            this.player.frameTimer += delta;
            this.bobTimer += delta;
            if (this.bobTimer > 150) {
               this.bobTimer = 0;
               this.bobOffset = -this.bobOffset;
            }

            if (this.player.nextFrame(400) == this.player.frameCount) {
               this.player.selectAnimation(3, this.game.getImage(11, 0));
               this.setVelocity(this.player.facing * 24576, 0);
               // Snaps the camera straight to the player, with bobOffset about to reset to 0.
               this.game.stageData.scrollTo(this.player.pixelX - this.camOffX, this.player.pixelY - this.camOffY);
               this.bobTimer = 0;
               this.bobOffset = 0;
            }
         } else {
            // Flight phase: the goal is held on frame 2 once its 200 ms have passed.
            if (this.goal.frameTimer < 200) {
               this.goal.frameTimer += delta;
            } else {
               this.goal.frameIndex = 2;
            }

            // The drain is delta>>3 per frame, so delta 80 removes 10; a meter at or below the
            // drain goes to 0 rather than negative.
            if (this.meter <= delta >> 3) {
               this.meter = 0;
            } else {
               this.meter -= delta >> 3;
            }

            if (this.meter > 1000) {
               this.meter = 1000;
            }

            if (firePressed) {
               this.player.selectAnimation(2, this.game.getImage(7, 0));
            }

            if (this.initialized) {
               // steerY 1 acts as a constant downward pull through the velocityY term below. It
               // adds 32 per ms of delta.
               this.steerY = 1;
            }

            // kept compacts the list in place: each sprite whose animType is not -1 after its
            // update is copied forward, and spriteTotal shrinks to the survivors.
            int kept = 0;

            for(int index = 0; index < this.spriteTotal; index++) {
               AnimatedSprite sprite = this.sprites[index];
               sprite.frameTimer += delta;
               if (sprite.speed != 0) {
                  int direction = sprite.facing;
                  int travelled = sprite.distanceTravelled;
                  // The step is delta*16 units; delta 50 moves 800 units (0.78 px).
                  int step = delta << 10 >> 6;
                  int limit;
                  // Example: speed 2 gives a limit of 2048; with 1600 travelled and a step of 800,
                  // the step is cut to 448, the facing flips and the counter restarts.
                  if ((limit = sprite.speed << 10) < travelled + step) {
                     step = limit - travelled;
                     sprite.facing = -direction;
                     sprite.distanceTravelled = 0;
                     // Type 1 variant 1 switches its image with the new facing: 37 when facing -1,
                     // otherwise 36.
                     if (sprite.animType == 1 && sprite.variant == 1) {
                        if (sprite.facing == -1) {
                           sprite.setImage(this.game.getImage(36 - sprite.facing, 0), 3);
                        } else {
                           sprite.setImage(this.game.getImage(36, 0), 3);
                        }
                     }
                  } else {
                     sprite.distanceTravelled += step;
                  }

                  // direction was captured before the flip, so the final shortened step still
                  // moves the old way.
                  sprite.move(step * direction, 0);
               }

               // Per-type animation: type 1 is released when its taken animation reaches frame 3,
               // type 2 springs fire on up, type 3 loops, type 4 returns to idle after frame 4,
               // and types 6 and 7 are released once triggered.
               switch(sprite.animType) {
               case 1:
                  if (sprite.state == 1 && sprite.nextFrame(200) == 3) {
                     this.game.releaseSprite(sprite);
                  }

                  if (sprite.variant == 1) {
                     sprite.nextFrame(300);
                  }
                  break;
               case 2:
                  // Up triggers every idle type 2 spring in the list, not only those near the
                  // player.
                  if (sprite.state == 0 && upPressed) {
                     this.game.playSoundEvent(4, 0);
                     sprite.setState(1);
                  }

                  if (sprite.state == 1 && sprite.nextFrame(200) == 3) {
                     sprite.setState(0);
                  }
                  break;
               case 3:
                  sprite.nextFrame(350);
                  break;
               case 4:
                  if (sprite.state == 1 && sprite.nextFrame(100) == 4) {
                     sprite.setState(0);
                  }
                  break;
               case 6:
               case 7:
                  if (sprite.state == 1) {
                     this.game.releaseSprite(sprite);
                  }
                  break;
               default:
                  break;
               }

               if (sprite.animType != -1) {
                  this.sprites[kept++] = sprite;
               }
            }

            this.spriteTotal = kept;
            // Example: steerX 12 with delta 50 adds 12*32768*50>>10 = 19200 to velocityX. At steer 12 the product stays within int range only
            // for delta up to about 5400 ms.
            this.player.velocityX += this.steerX * 32768 * delta >> 10;
            this.player.velocityY += this.steerY * 32768 * delta >> 10;
            this.player.clampVelocity();
            // Contacts are tested at the predicted next position; the player moves only at the end
            // through applyVelocity, after the responses below change its velocity.
            int nextX = this.player.position[0] + (this.player.velocityX * delta >> 10);
            int nextY = this.player.position[1] + (this.player.velocityY * delta >> 10);

            for(int index = 0; index < this.spriteTotal; index++) {
               AnimatedSprite other = this.sprites[index];
               // dx and dy are in pixels; the 128 px box skips the finer isCloseTo test for
               // distant sprites.
               int dx = other.position[0] - this.player.position[0] >> 10;
               int dy = other.position[1] - this.player.position[1] >> 10;
               if (dy < 128 && dy > -128 && dx < 128 && dx > -128 && other.isCloseTo(nextX, nextY)) {
                  switch(other.animType) {
                  case 1:
                     // Example: a first type 1 contact in a frame adds 250 points and 175 meter; a
                     // second in the same frame adds 350, because the meter uses the frame's
                     // running combo.
                     if (other.state == 0) {
                        this.player.velocityX = 0;
                        this.player.velocityY = 0;
                        this.game.playSoundEvent(7, 0);
                        other.setState(1);
                        other.setImage(this.game.getImage(34, 0), 3);
                        this.comboPoints += 250;
                        this.meter += this.comboPoints * 700 / 1000;
                     }
                     break;
                  case 2:
                     // A spring launches only on its frame 1 and only when hitCooldown is 0.
                     if (other.state == 1 && other.frameIndex == 1 && this.hitCooldown == 0) {
                        // Even variants push toward +x and odd ones toward -x.
                        int side = other.variant % 2 == 0 ? 1 : -1;
                        int[] offset;
                        (offset = new int[2])[0] = this.player.pixelX - (other.pixelX - side * (other.frameWidth >> 1));
                        offset[1] = this.player.pixelY - (other.pixelY - (other.frameHeight >> 1));
                        int[] swapped = new int[2];
                        int launchSpeed = 98304;
                        // swapped holds the vertical offset first and the horizontal one second,
                        // with the horizontal one forced to be zero or negative.
                        swapped[0] = offset[1];
                        swapped[1] = offset[0];
                        if (swapped[1] > 0) {
                           swapped[1] = -swapped[1];
                        }

                        // A zero vertical offset launches straight up; a zero horizontal one
                        // launches straight sideways.
                        if (swapped[0] == 0) {
                           this.player.velocityX = 0;
                           this.player.velocityY = -launchSpeed;
                        } else if (swapped[1] == 0) {
                           this.player.velocityX = side * launchSpeed;
                           this.player.velocityY = 0;
                        } else {
                           // Example: vertical offset 20 and horizontal offset -10 give vx =
                           // side*(20*98304/30) + side*8192 = side*73728, and below vy =
                           // -10*98304/30 = -32768.
                           this.player.velocityX = side * (swapped[0] * launchSpeed / (swapped[0] == swapped[1] ? -1 * (swapped[0] + swapped[1]) : swapped[0] - swapped[1])) + side * 8192;
                           // Forces the horizontal speed to point in the spring's direction.
                           if (this.player.velocityX * side < 0) {
                              this.player.velocityX = -this.player.velocityX;
                           }

                           if (swapped[0] == swapped[1]) {
                              this.player.velocityY = swapped[1] * launchSpeed / (-1 * (swapped[0] + swapped[1]));
                           } else {
                              this.player.velocityY = swapped[1] * launchSpeed / (swapped[0] - swapped[1]);
                           }
                        }

                        // Any result outside -73728 to just below 0 becomes -73728, so a spring
                        // launch always goes upward at no more than that speed.
                        if (this.player.velocityY < -73728 || this.player.velocityY >= 0) {
                           System.out.println(this.player.velocityY);
                           this.player.velocityY = -73728;
                           System.out.println(this.player.velocityY);
                        }

                        // Caps the horizontal speed at 73728 in the side direction.
                        if (side * this.player.velocityX > 73728) {
                           this.player.velocityX = side * 73728;
                        }

                        this.player.selectAnimation(4, this.game.getImage(6, 0));
                        // The 800 ms cooldown stops the same spring from relaunching on the frames
                        // that follow. It counts down in update, except in state 6.
                        this.hitCooldown = 800;
                        this.canSteer = true;
                     }
                     break;
                  case 3:
                     // Each axis is tested alone: if moving only vertically clears the block, the
                     // horizontal motion caused the contact and is stopped, and the reverse case
                     // stops the vertical motion; otherwise both are stopped.
                     if (!other.isCloseTo(this.player.position[0], nextY)) {
                        this.player.velocityX = 0;
                     } else if (!other.isCloseTo(nextX, this.player.position[1])) {
                        this.player.velocityY = 0;
                     } else {
                        this.player.velocityX = 0;
                        this.player.velocityY = 0;
                        if (other.isCloseTo(this.player.position[0], this.player.position[1])) {
                           System.out.println("collision issue");
                        }
                     }

                     // Top landing: centered means within a quarter frame width of the block's
                     // center, so a 32 px wide block gives ±8 px.
                     if (other.isAboveTop(this.player.position[1])) {
                        int left = other.position[0] - (other.frameWidth << 10 >> 2);
                        int right = other.position[0] + (other.frameWidth << 10 >> 2);
                        boolean centered = nextX > left && nextX < right;
                        if (this.hitCooldown == 0) {
                           // A centered landing in state 2 pays 1000 and enters state 6 with the
                           // camera bob; any other landing pays 100 while hits remain.
                           if (centered && this.player.state == 2) {
                              // The 1000 bonus is paid once per block, because hitsLeft is
                              // zeroed and no later 100-point hits remain.
                              if (other.hitsLeft > 0 && !other.hidden) {
                                 this.comboPoints += 1000;
                                 other.hitsLeft = 0;
                                 other.hidden = true;
                              }

                              this.game.playSoundEvent(1, 0);
                              this.game.playEffect(800);
                              this.player.selectAnimation(6, this.game.getImage(10, 0));
                              this.bobOffset = -8;
                           } else {
                              if (other.hitsLeft > 0) {
                                 this.comboPoints += 100;
                                 --other.hitsLeft;
                              }

                              if (other.variant != 1 && other.variant != 2 && other.variant != 3) {
                                 this.game.playSoundEvent(9, 0);
                              } else {
                                 this.game.playSoundEvent(8, 0);
                              }
                           }

                           // Meter and sounds change only when the cooldown is 0, but it is
                           // re-armed to 500 on every top contact frame.
                           this.meter += this.comboPoints * 700 / 1000;
                        }

                        this.hitCooldown = 500;
                        // The facing comes from which side of the block's center the player lands
                        // on; the player then slides in state 3 at 24576.
                        if (nextX > other.position[0]) {
                           this.player.facing = 1;
                        } else {
                           this.player.facing = -1;
                        }

                        if (this.player.state != 3 && this.player.state != 6) {
                           this.player.setState(3);
                           this.setVelocity(this.player.facing * 24576, 0);
                        }
                     } else {
                        // A side contact pushes the player away horizontally at 32768; a contact
                        // from below pushes it down at 32768.
                        if (!other.isPastBottom(this.player.position[1])) {
                           if (this.player.pixelX < other.pixelX) {
                              this.player.velocityX = -32768;
                           } else {
                              this.player.velocityX = 32768;
                           }
                        } else {
                           this.player.velocityY = 32768;
                        }

                        if (other.hitsLeft > 0) {
                           this.comboPoints += 100;
                           --other.hitsLeft;
                        }

                        if (other.variant != 1 && other.variant != 2 && other.variant != 3) {
                           this.game.playSoundEvent(9, 0);
                        } else {
                           this.game.playSoundEvent(8, 0);
                        }

                        this.meter += this.comboPoints * 700 / 1000;
                     }
                     break;
                  case 4:
                     // A pad fires only when the player is falling or level, the pad is idle and
                     // hitCooldown is 0.
                     if (this.player.velocityY >= 0 && other.state == 0 && this.hitCooldown == 0) {
                        this.bounceHeight = -this.player.velocityY;
                        this.game.playSoundEvent(5, 0);
                        other.setState(1);
                        // The center third of the pad (width/6 either side) gives facing 0, a
                        // straight-up bounce.
                        int left = other.position[0] - (other.frameWidth << 10) / 6;
                        int right = other.position[0] + (other.frameWidth << 10) / 6;
                        if (nextX < left) {
                           this.player.facing = -1;
                        } else if (nextX > right) {
                           this.player.facing = 1;
                        } else {
                           this.player.facing = 0;
                        }

                        this.player.velocityX = this.player.facing * 24576;
                        // Example: falling at 40000 gives bounceHeight -40000, the sum -75000
                        // (1.875×) and velocityY -124152; variant 1 then keeps 7/8 of it, -108633.
                        this.player.velocityY = -49152 + (this.bounceHeight + (this.bounceHeight >> 1) + (this.bounceHeight >> 2) + (this.bounceHeight >> 3));
                        if (other.variant == 1) {
                           this.player.velocityY = (this.player.velocityY >> 1) + (this.player.velocityY >> 2) + (this.player.velocityY >> 3);
                        }

                        this.player.setState(4);
                        this.player.setImage(this.game.getImage(12, 0), 4);
                        this.canSteer = true;
                     }
                     break;
                  // Type 6: variant 0 adds 500, plays a sound and at least 32768 of downward speed
                  // when falling slower; variant 1 adds 500 and stops the player if it is falling.
                  case 6:
                     if (other.state == 0) {
                        this.canSteer = false;
                     }

                     other.setState(1);
                     switch(other.variant) {
                     case 0:
                        this.game.playSoundEvent(2, 0);
                        this.player.setState(7);
                        this.player.setImage(this.game.getImage(102, 0), 3);
                        if (this.player.velocityY >= 0 && this.player.velocityY < 32768) {
                           this.player.velocityY = 32768;
                        }

                        this.comboPoints += 500;
                        break;
                     case 1:
                        this.game.playSoundEvent(11, 0);
                        this.player.selectAnimation(7, this.game.getImage(14, 0));
                        if (this.player.velocityY > 0) {
                           this.player.velocityX = 0;
                           this.player.velocityY = 0;
                        }

                        this.comboPoints += 500;
                        break;
                     default:
                        break;
                     }

                     ++this.hitCount;
                     // Equality pays the 1500 only as hitCount reaches targetHits; a level with no
                     // type 6 sprites never pays it.
                     if (this.hitCount == this.targetHits && this.targetHits != 0) {
                        this.levelPoints += 1500;
                     }
                     break;
                  case 7:
                     if (other.state == 0) {
                        this.canSteer = false;
                        other.setState(1);
                        this.game.playSoundEvent(3, 0);
                     }

                     // Each continue goes to the next sprite in the contact loop, which is all
                     // that is left for this sprite.
                     switch(other.variant) {
                     case 0:
                        this.game.playSoundEvent(6, 0);
                        // Variant 0 sets state 7 and resets its frames directly instead of calling
                        // selectAnimation.
                        this.player.state = 7;
                        this.player.frameTimer = 0;
                        this.player.frameIndex = 0;
                        this.player.setImage(this.game.getImage(15, 0), 3);
                        this.timerB = 10000;
                        continue;
                     case 1:
                        this.player.selectAnimation(7, this.game.getImage(13, 0));
                        this.timerA = 10000;
                        continue;
                     default:
                        continue;
                     }
                  default:
                     break;
                  }
               }
            }

            // With both timers running, a combo of 600 becomes 300 and then 50.
            if (this.timerA != 0) {
               this.comboPoints >>= 1;
            }

            if (this.timerB != 0) {
               this.comboPoints /= 6;
            }

            this.levelPoints += this.comboPoints;
            this.player.frameTimer += delta;
            int frameTime = 0;
            // Milliseconds per animation frame by player state; a state with no case keeps 0.
            switch(this.player.state) {
            case 1:
               // State 1 swaps between images 6 and 5 whenever vertical motion reverses; swingDir
               // records which one is showing.
               if (this.player.velocityY < 0 && this.swingDir == 1) {
                  this.player.setImage(this.game.getImage(6, 0), 2);
                  this.player.frameIndex = 0;
                  this.swingDir = -1;
               } else if (this.player.velocityY > 0 && this.swingDir == -1) {
                  this.player.setImage(this.game.getImage(5, 0), 3);
                  this.player.frameIndex = 0;
                  this.swingDir = 1;
               }

               frameTime = 300;
               break;
            case 2:
               frameTime = 1500;
               break;
            case 3:
               frameTime = 300;
               break;
            case 4:
               if (this.player.frameCount == 4) {
                  frameTime = 200;
               } else {
                  frameTime = 600;
               }
               break;
            case 5:
               frameTime = 1000;
               break;
            case 7:
               frameTime = 400;
               break;
            default:
               break;
            }

            // When a one-shot animation finishes (any state but 1, 5 or 6), the player returns to
            // state 1; for states 5 and 6, nextFrame is never called here.
            if (this.player.state != 5 && this.player.state != 6 && this.player.nextFrame(frameTime) == this.player.frameCount && this.player.state != 1) {
               this.player.selectAnimation(1, this.game.getImage(5, 0));
            }

            // End of level: while messageTimer runs, the player is frozen on frame 0 (pass) or
            // frame 1 (fail) with one sound; then scene 101 follows a pass and adds levelPoints to
            // totalScore, and scene 102 follows a fail.
            if (this.player.state == 5) {
               if (this.messageTimer == 0) {
                  if (this.levelPoints >= this.levelBounds[0]) {
                     this.totalScore += this.levelPoints;
                     this.game.setScene(101);
                  } else {
                     this.game.setScene(102);
                  }
               } else {
                  this.messageTimer -= delta;
                  if (this.messageTimer < 0) {
                     this.messageTimer = 0;
                  }

                  if (this.levelPoints >= this.levelBounds[0]) {
                     this.player.frameIndex = 0;
                     if (!this.levelDone) {
                        this.game.playSoundEvent(10, 0);
                        this.levelDone = true;
                     }
                  } else {
                     this.player.frameIndex = 1;
                     if (!this.levelDone) {
                        this.game.playSoundEvent(12, 0);
                        this.levelDone = true;
                     }
                  }

                  this.player.velocityX = 0;
                  this.player.velocityY = 0;
                  this.steerY = 0;
                  this.steerX = 0;
               }
            }

            this.player.applyVelocity(delta);
         }
         break;
      default:
         break;
      }

      // While the goal waits, the camera pans by steer; otherwise it keeps the player at the
      // camOff screen point, shifted by bobOffset.
      if (this.goal.state == 0) {
         this.game.stageData.scrollTo(this.game.stageData.scrollX + this.steerX, this.game.stageData.scrollY + this.steerY);
      } else {
         this.game.stageData.scrollTo(this.player.pixelX - this.camOffX, this.player.pixelY - this.camOffY - this.bobOffset);
      }

      // pause may have been called during this frame, so the loop reschedules only if it is still
      // unpaused.
      if (!this.paused) {
         this.game.startThread();
      }

   }

   /**
    * The sprite list has 101 slots; lastLevel -1 means no stage is loaded yet.
    */
   public JudgeGame(GameMIDletJUDGE game) {
      this.sprites = new AnimatedSprite[101];
      this.levelBounds = new int[3];
      this.shakeTimer = 0;
      this.levelText = null;
      this.lastLevel = -1;
      this.paused = false;
      this.starting = false;
      this.ended = false;
      this.game = game;
   }

   /**
    * Only arms the level; the loading itself happens in later update calls that see state 2.
    */
   public final void startLevel(int level) {
      this.levelNumber = level;
      this.game.gameCanvas.showMessage(StringTable.textW);
      this.state = 2;
      this.starting = true;
      this.canSteer = true;
      this.levelPoints = 0;
      this.hitCount = 0;
      this.targetHits = 0;
      this.game.gameCanvas.requestRepaint();
      this.levelDone = false;
   }

   /**
    * Centers the camera on the content area below barY and sets the pass threshold to -1 until
    * level data replaces it.
    */
   public final void enterLevel() {
      this.levelBounds[0] = -1;
      this.elapsed = 0;
      this.totalScore = 0;
      GameScreen screen = this.game.gameCanvas;
      this.setCamera(0, screen.barY, screen.width, screen.barY + screen.contentHeight);
   }

   /**
    * Record 1 holds currentLevel, totalScore, bestTime and savedExtra, in that order; any failure
    * deletes the whole store.
    */
   public final void saveProgress() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeInt(this.currentLevel);
         out.writeInt(this.totalScore);
         out.writeInt(this.bestTime);
         out.writeInt(this.savedExtra);
         RecordStorage.writeRecord("judgesave", 1, bytes.toByteArray());
      } catch (Throwable e) {
         RecordStorage.deleteRecord("judgesave");
      }
   }

   /**
    * currentLevel, totalScore and bestTime start at 0, but savedExtra keeps its value; on failure
    * the store is deleted, false is returned, and any ints read before the failure stay.
    */
   public final boolean loadProgress() {
      this.currentLevel = this.totalScore = this.bestTime = 0;
      boolean loaded = true;

      try {
         DataInputStream in = RecordStorage.readRecord("judgesave", 1);
         this.currentLevel = in.readInt();
         this.totalScore = in.readInt();
         this.bestTime = in.readInt();
         this.savedExtra = in.readInt();
         in.close();
      } catch (Throwable e) {
         RecordStorage.deleteRecord("judgesave");
         loaded = false;
      }

      return loaded;
   }

   /**
    * Drops the player and goal references and the pooled sprites, after which update needs a fresh
    * loadLevelData.
    */
   public final void releaseResources() {
      this.player = null;
      this.goal = null;
      this.game.clearSpritePool();
      this.game.stageData.clearFirstLayer();
      System.gc();
   }

   /**
    * Setting starting makes the first update after resume only reschedule, so no time passes
    * across the pause.
    */
   public final synchronized void pause() {
      if (!this.paused) {
         this.starting = true;
         this.paused = true;
         this.game.gameCanvas.heldKeys = 0L;
         this.game.gameCanvas.dirtyFlag = 2;
      }

   }

   /**
    * Always returns true, whether or not the game was paused.
    */
   public final synchronized boolean resume() {
      if (this.paused) {
         this.paused = false;
         this.game.gameCanvas.heldKeys = 0L;
         this.game.gameCanvas.dirtyFlag = 2;
      }

      return true;
   }

   /**
    * Resets the per-level counters and the sprite list, builds the stage with setupLevel, reads
    * resource 5 entry 1+level, and spawns the player and goal. Errors in setupLevel or in reading
    * are printed and skipped, leaving the player at 0,0 when no data is read.
    */
   private void loadLevelData() {
      int level = this.levelNumber;
      this.spriteCount = 0;
      this.hitCooldown = 0;
      this.meter = 0;
      this.shakeTimer = 0;
      this.meterDirection = 1;
      this.game.clearSpritePool();

      for(int index = 0; index < this.sprites.length; ++index) {
         this.sprites[index] = null;
      }

      this.spriteTotal = 0;
      System.gc();
      // currentLevel holds the last level played and is saved as the first int.
      this.currentLevel = level;

      try {
         this.setupLevel(level);
      } catch (Throwable e) {
         e.printStackTrace();
      }

      int playerX = 0;
      int playerY = 0;

      try {
         DataInputStream in;
         if ((in = this.game.getResourceStream(5, 1 + level)) != null) {
            // Header shorts: start x, start y (moved down 7 px), the pass threshold, then
            // spriteTotal.
            this.levelBounds[1] = in.readShort();
            this.levelBounds[2] = in.readShort();
            this.levelBounds[2] = this.levelBounds[2] + 7;
            playerX = this.levelBounds[1];
            playerY = this.levelBounds[2];
            this.levelBounds[0] = in.readShort();
            this.targetPoints = this.levelBounds[0];
            // update walks spriteTotal entries from the header, not spriteCount, so the header
            // must match the number of sprites added below.
            this.spriteTotal = in.readShort();
            this.game.initSpritePool(2);

            // each entry: x, y, type, speed
            short count = in.readShort();
            // Six groups follow, for animTypes 1, 2, 3, 4, 6 and 7; each record has x, y, type and
            // speed, and the type becomes the sprite's variant.
            for(int index = 0; index < count; ++index) {
               short x = in.readShort();
               short y = in.readShort();
               short type = in.readShort();
               short speed = in.readShort();
               AnimatedSprite sprite;
               (sprite = this.game.spawnSprite(1, type)).setPixelPosition(x, y);
               sprite.active = true;
               sprite.state = 0;
               sprite.setSpeed(speed);
               // The sign of speed sets the starting facing: 1, -1, or 0 for a fixed sprite.
               if (speed > 0) {
                  sprite.facing = 1;
               } else if (speed < 0) {
                  sprite.facing = -1;
               } else {
                  sprite.facing = 0;
               }

               sprite.variant = type;
               this.addSprite(sprite);
            }

            count = in.readShort();
            for(int index = 0; index < count; ++index) {
               short x = in.readShort();
               short y = in.readShort();
               short type = in.readShort();
               AnimatedSprite sprite = this.game.spawnSprite(2, type);
               short speed = in.readShort();
               sprite.setPixelPosition(x, y);
               sprite.active = true;
               sprite.state = 0;
               sprite.setSpeed(speed);
               if (speed > 0) {
                  sprite.facing = 1;
               } else if (speed < 0) {
                  sprite.facing = -1;
               } else {
                  sprite.facing = 0;
               }

               sprite.variant = type;
               this.addSprite(sprite);
            }

            count = in.readShort();
            for(int index = 0; index < count; ++index) {
               short x = in.readShort();
               short y = in.readShort();
               short type;
               // In the type 3 group, a stored type 0 becomes variant 6.
               if ((type = in.readShort()) == 0) {
                  type = 6;
               }

               short speed = in.readShort();
               AnimatedSprite sprite;
               (sprite = this.game.spawnSprite(3, type)).setPixelPosition(x, y);
               sprite.active = true;
               sprite.state = 0;
               sprite.setSpeed(speed);
               if (speed > 0) {
                  sprite.facing = 1;
               } else if (speed < 0) {
                  sprite.facing = -1;
               } else {
                  sprite.facing = 0;
               }

               sprite.variant = type;
               this.addSprite(sprite);
            }

            count = in.readShort();
            for(int index = 0; index < count; ++index) {
               short x = in.readShort();
               short y = in.readShort();
               short type = in.readShort();
               short speed = in.readShort();
               AnimatedSprite sprite;
               (sprite = this.game.spawnSprite(4, type)).setPixelPosition(x, y);
               sprite.active = true;
               sprite.state = 0;
               sprite.setSpeed(speed);
               if (speed > 0) {
                  sprite.facing = 1;
               } else if (speed < 0) {
                  sprite.facing = -1;
               } else {
                  sprite.facing = 0;
               }

               sprite.variant = type;
               this.addSprite(sprite);
            }

            count = in.readShort();
            // The type 6 count doubles as the hit target for the 1500 bonus.
            this.targetHits = count;
            for(int index = 0; index < count; ++index) {
               short x = in.readShort();
               short y = in.readShort();
               short type = in.readShort();
               short speed = in.readShort();
               AnimatedSprite sprite;
               (sprite = this.game.spawnSprite(6, type)).setPixelPosition(x, y);
               sprite.active = true;
               sprite.state = 0;
               sprite.setSpeed(speed);
               if (speed > 0) {
                  sprite.facing = 1;
               } else if (speed < 0) {
                  sprite.facing = -1;
               } else {
                  sprite.facing = 0;
               }

               sprite.variant = type;
               this.addSprite(sprite);
            }

            count = in.readShort();
            for(int index = 0; index < count; ++index) {
               short x = in.readShort();
               short y = in.readShort();
               int type;
               // In this group, flag 0 gives variant 1 and any other value gives 0.
               if (in.readShort() == 0) {
                  type = 1;
               } else {
                  type = 0;
               }

               short speed = in.readShort();
               AnimatedSprite sprite;
               (sprite = this.game.spawnSprite(7, type)).setPixelPosition(x, y);
               sprite.active = true;
               sprite.state = 0;
               sprite.setSpeed(speed);
               if (speed > 0) {
                  sprite.facing = 1;
               } else if (speed < 0) {
                  sprite.facing = -1;
               } else {
                  sprite.facing = 0;
               }

               sprite.variant = type;
               this.addSprite(sprite);
            }

            // Two header shorts are read and discarded.
            in.readShort();
            in.readShort();
            // level text, terminated by a zero char
            this.levelText = new String();
            char ch;
            do {
               if ((ch = in.readChar()) != '\0') {
                  this.levelText = new StringBuffer().append(this.levelText).append(ch).toString();
               }
            } while (ch != '\0');

            in.readChar();
            in.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The player and goal are spawned after the groups and are not in the sprites list; the goal
      // starts one player frame width to the left.
      this.player = this.game.spawnSprite(0, 0);
      this.player.active = true;
      this.player.setPixelPosition(playerX, playerY);
      this.player.state = 0;
      this.player.hitBottom = false;
      this.player.depthOffset = 100;
      this.goal = this.game.spawnSprite(5, 0);
      this.goal.active = true;
      this.goal.setPixelPosition(playerX - this.player.frameWidth, playerY);
      this.goal.state = 0;
      this.game.stageData.scrollTo(this.player.pixelX - this.camOffX, this.player.pixelY - this.camOffY);
      this.elapsed = 0;
      this.steerX = 0;
      this.steerY = 0;
      this.timerA = 0;
      this.timerB = 0;
      // initialized enables the constant downward steer in flight.
      this.initialized = true;
   }

   /**
    * Unloads the previous stage only when it differs from the new one, then sets the viewport to
    * the screen's content area and adds every layer with 32×32 tiles.
    */
   public final void setupLevel(int level) {
      // levelResources holds three entries per level: stage, layer set and tile set.
      int stage = StringTable.levelResources[level * 3];
      int layerSet = StringTable.levelResources[level * 3 + 1];
      int tileSet = StringTable.levelResources[level * 3 + 2];
      if (this.lastLevel > -1 && this.lastLevel != stage) {
         this.game.unloadStage(this.lastLevel);
      }

      this.lastLevel = stage;
      GameScreen screen;
      int width = (screen = this.game.gameCanvas).width;
      int height = screen.contentHeight;
      this.game.stageData.setViewport(this.game.gameCanvas, 0, 0, width, height);
      this.game.loadStage(stage, tileSet);
      this.game.loadStageLayers(layerSet);

      for(int layer = 0; layer < this.game.layerCount; ++layer) {
         this.game.stageData.addLayer(layer, this.game.tileImages[stage], 32, 32, this.game.layers[layer], this.game.mapTiles[stage], this.game.mapTileData[stage], this.game.mapAttrs[stage]);
      }

   }

   public final void setVelocity(int x, int y) {
      this.player.velocityX = x;
      this.player.velocityY = y;
   }

   /**
    * Example: bounds 0, 20, 240, 300 give camOffX 120 and camOffY 128, so the followed player sits
    * 32 px above the area's middle.
    */
   public final void setCamera(int left, int top, int right, int bottom) {
      this.camOffX = (right + left) / 2;
      this.camOffY = (bottom + top) / 2 - 32 + 0;
   }

   /**
    * Appends at spriteCount with no check against the 101 slots.
    */
   public final void addSprite(AnimatedSprite sprite) {
      int slot = this.spriteCount++;
      this.sprites[slot] = sprite;
   }

   /**
    * [0] is the points needed to pass, and [1] and [2] are the start pixel x and y.
    */
   public int[] levelBounds;
   public String levelText;

   public GameMIDletJUDGE game;
   public AnimatedSprite player;
   public AnimatedSprite goal;
   /**
    * The level last loaded, saved as the first int.
    */
   public int currentLevel;
   public int totalScore;
   public int savedExtra;
   public int bonus;
   public AnimatedSprite[] sprites;
   /**
    * spriteCount counts sprites added during loading; spriteTotal is how many entries update
    * processes and compacts.
    */
   public int spriteCount;
   public int spriteTotal;
   /**
    * The screen point, set by setCamera, where the followed player is kept.
    */
   public int camOffX;
   public int camOffY;
   /**
    * Points earned in this level; added to totalScore only on a pass.
    */
   public int levelPoints;
   public int elapsed;
   public int shakeTimer;
   public int hitCount;
   /**
    * Milliseconds before a spring or pad can fire again or a landing can score; counted down in
    * update except in state 6.
    */
   public int hitCooldown;
   public int levelNumber;
   public int bestTime = 0;
   /**
    * Stage index currently loaded, or -1.
    */
   public int lastLevel;
   /**
    * True after a launch; cleared by steering or fire input, after which flight without input
    * damps horizontal speed.
    */
   public boolean canSteer;
   public int steerY = 0;
   public int steerX = 0;
   public int targetPoints;
   /**
    * 1 while image 5 is showing in state 1, -1 while image 6 is showing.
    */
   public int swingDir = 1;
   /**
    * +1 or -1: the direction the meter is moving while the goal waits.
    */
   public int meterDirection;
   public boolean initialized;
   public boolean paused = false;
   public boolean starting = false;
   public boolean ended = false;
}
