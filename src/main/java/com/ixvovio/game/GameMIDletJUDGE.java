/*
 * Runs a MIDP game application. It owns the frame loop thread and a state machine keyed by scene
 * numbers that builds every menu, dialog and game screen. It also keeps the score table and
 * settings in RecordStorage, and caches stage maps, tile images and a fixed pool of sprites. Input
 * arrives in commandAction, which turns the current scene and command into a next scene and passes
 * it to setScene; setScene builds the display, updates returnScene and the selection stack, sets
 * scene and calls startThread. The loop in run goes on only while something in a frame calls
 * startThread again, so timed scenes keep themselves alive by asking for the next frame. Game
 * state lives in the JudgeGame held in level, created on entering scene 22 or 23 and dropped by
 * releaseStage.
 */
package com.ixvovio.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AnimatedSprite;
import unnamed.GameContext;
import unnamed.GameScreen;
import unnamed.GraphicsData;
import unnamed.JudgeGame;
import unnamed.RecordStorage;
import unnamed.ScreenManager;
import unnamed.SoundManager;
import unnamed.StringTable;
import unnamed.TileLayer;

/**
 * initialize relies on the arrays, options and fonts that resetFields creates. startThread and
 * commandAction lock this instance, while the sprite pool methods lock the sprites array.
 */
public final class GameMIDletJUDGE extends MIDlet implements CommandListener, Runnable {
   /**
    * Frame timestamps in milliseconds. Both start at -1, so the first frame after resetFields gets
    * elapsed -1, which tickIdle and tickScroll take as a request for another frame without
    * advancing time.
    */
   public long lastTime;
   public long currentTime;
   public Thread thread;
   /**
    * Set by startThread and cleared at the start of each frame; the loop runs another frame only
    * if it is true again when the frame ends.
    */
   public boolean running;
   public boolean hardMode;
   public Command leftCommand;
   public Command rightCommand;
   public int idleTime;
   /**
    * Milliseconds since setLines; shifted right by 6 it gives the scroll offset in pixels, and for
    * fixed text it drives the fade.
    */
   public int scrollTime;
   public boolean scrolling;
   public boolean scrollDone;
   public String[] lines;
   public int score;
   private String playerName;
   private String[] names;
   /**
    * Five ranks in descending order, paired by index with names; scores[4] is the value a new
    * score must beat.
    */
   private int[] scores;
   public TileLayer stageData;
   /**
    * Per-stage rows of 12 shorts read by loadStage; resetFields sizes the per-stage arrays for a
    * single stage, index 0.
    */
   public short[][][] mapTiles;
   public short[][][] mapTileData;
   public short[][] mapAttrs;
   public Image[][] tileImages;
   /**
    * Variant whose tile images are loaded for each stage; a request for another variant makes
    * loadStage release and reload them.
    */
   public int[] loadedStage;
   public int tileCount;
   public int layerCount;
   public int[] tileWidths;
   public int[] tileHeights;
   public int pixelWidth;
   public int pixelHeight;
   public short[][][] layers;
   /**
    * Fixed pool of 101 slots split by index: [0, activeSprites) are in view and sorted by depth,
    * [activeSprites, spriteCount) are in use but out of view, and [spriteCount, 101) hold spare
    * objects for reuse.
    */
   public AnimatedSprite[] sprites;
   public int spriteCount;
   public int activeSprites;
   /**
    * Counts spawnSprite calls across all instances and is not decremented here.
    */
   public static int spriteSerial = 0;
   public boolean paused;
   private Display display;
   public static GameContext resources;
   public static Thread loader;
   public SoundManager sound;
   private GameScreen menuScreen;
   public Font font;
   public Font boldFont;
   public int fontHeight;
   public Command okCommand;
   public Command continueCommand;
   public Command retryCommand;
   public Command submitCommand;
   public Command menuCommand;
   public Command selectCommand;
   public Command exitCommand;
   public Command yesCommand;
   public Command noCommand;
   public Command cancelCommand;
   public Command previousCommand;
   public Command nextCommand;
   public Command backCommand;
   public GameScreen gameCanvas;
   public JudgeGame level;
   /**
    * True from resetFields until showResult(0) clears it; volatile, so a thread spinning in
    * waitWhileLoading sees a write made by another thread.
    */
   private volatile boolean loading;
   private TextField nameField;
   private String message;
   // Scene ids behind the main menu entries; the longer table is used when a saved game exists.
   private static final int[] mainMenuScenes;
   private static final int[] altMenuScenes;
   /**
    * Scenes for the entries of the scene 301 list, by index; setScene also subtracts the first
    * entry to index choiceLabelsH.
    */
   private static final int[] choiceScenes;
   public int scene;
   /**
    * Scene to go back to on exit or cancel. setScene stores the old scene here whenever the scene
    * changes, and scenes 32, 301, 302 and 311 to 314 override it.
    */
   private int returnScene;
   /**
    * Two settings, each 0 or 1: saveConfig and loadConfig apply index 0 as soundEnabled and index
    * 1 as vibrationEnabled.
    */
   public int[] options;
   /**
    * Snapshot taken when scene 5 is entered from scene 3 or 24, and copied back if scene 5 is left
    * by exit or cancel.
    */
   public int[] savedOptions;
   // Selected menu entries, restored when returning to a previous menu.
   private byte[] inputStack;
   /**
    * Bytes in use in inputStack. commandAction pushes pairs (the chosen index, then a 0) and
    * setScene pops one byte per dialog it shows; 16 bytes hold eight pairs.
    */
   private byte inputTop;
   public String statusText;
   private boolean tutorialShown;
   /**
    * Added to image ids when indexing GraphicsData.attributeFlags; resetFields sets it.
    */
   public int paletteOffset;
   /**
    * Images whose attribute flag 0x20 is set, keyed by Integer(imageId | variant << 16).
    */
   public Hashtable imageCache;

   /**
    * Requests another frame. While the loop thread exists, this only sets running, which the loop
    * checks under the same lock after the frame; otherwise it starts a new thread. Because both
    * sides hold the lock, a request either reaches the running loop or finds thread null and
    * starts a new one.
    */
   public final synchronized void startThread() {
      if(!this.running) {
         this.running = true;
         if(this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
         }
      }
   }

   /**
    * Each pass clears running, measures elapsed time, lets the current scene act, advances the
    * message scroll and the level, and repaints synchronously. Another pass follows only if
    * something called startThread during this one.
    */
   public final void run() {
      while(this.running) {
         try {
            synchronized(this) {
               this.running = false;
            }

            this.lastTime = this.currentTime;
            this.currentTime = System.currentTimeMillis();
            int elapsed;
            // Negative only on the first frame after resetFields, because currentTime starts at
            // -1.
            if(this.lastTime < 0L) {
               elapsed = -1;
            } else {
               elapsed = (int)(this.currentTime - this.lastTime);
            }

            // Caps the step after a gap: if the loop stopped and restarted 3000 ms later, the step
            // is 500.
            if(elapsed > 500) {
               elapsed = 500;
            }

            // Case 8 falls through to the default break. Scene 200 forwards a select on every
            // frame, and scene 201 forwards one once its text has finished.
            switch(this.scene) {
            case 8:
               this.tickIdle(elapsed);
            default:
               break;
            case 200:
               this.commandAction(this.selectCommand, this.gameCanvas);
               break;
            case 201:
               this.tickScroll(elapsed);
               if(this.scrollDone) {
                  this.commandAction(this.selectCommand, this.gameCanvas);
               }
            }

            this.gameCanvas.scrollMessage(elapsed);
            // Read once into a local, so level being set to null by a command during the frame
            // cannot fall between the check and the call.
            JudgeGame current = this.level;
            if(current != null) {
               current.update(elapsed);
            }

            this.gameCanvas.repaint();
            // serviceRepaints makes the paint complete before the frame's sleep.
            this.gameCanvas.serviceRepaints();
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("midlet.run() ").append(e.getMessage()).toString());
            e.printStackTrace();
         }

         // Checked under the lock startThread uses. With no request during the frame, thread is
         // cleared before returning so the next startThread creates a new thread.
         synchronized(this) {
            if(this.running) {
               try {
                  Thread.sleep(10L);
               } catch (Exception e) {
                  ;
               }
            } else {
               this.thread = null;
               return;
            }
         }
      }

   }

   /**
    * Draws the title label for scene 8 and the text lines for scenes 200 and 201; other scenes
    * draw nothing here.
    */
   public final void paint(Graphics g) {
      switch(this.scene) {
      case 8:
         this.drawTitle(g);
      default:
         break;
      case 200:
      case 201:
         this.paintLines(g);
      }

   }

   /**
    * Starts a text sequence at time 0. With scroll true the lines move up the screen; with false
    * they are shown centred with a fade. tickScroll sets scrollDone when either finishes.
    */
   public final void setLines(String[] newLines, boolean scroll) {
      this.lines = newLines;
      this.scrolling = scroll;
      this.scrollTime = 0;
      this.scrollDone = false;
   }

   /**
    * Scrolled text is done once the offset minus the screen height exceeds the block height, so
    * the last line has passed the top. With height 208 and 10 lines of 14 pixels, the offset must
    * exceed 348, which needs scrollTime of at least 22336. Fixed text is done after 5000 ms, and
    * its clock restarts.
    */
   public final void tickScroll(int elapsed) {
      if(elapsed < 0) {
         this.startThread();
      } else {
         this.scrollTime += elapsed;
         if(this.scrolling) {
            int screenHeight = this.gameCanvas.height;
            int offset = this.scrollTime >> 6;
            if(-(screenHeight - offset) > this.lines.length * this.font.getHeight()) {
               this.scrollDone = true;
            }
         } else if(this.scrollTime > 5000) {
            this.scrollDone = true;
            this.scrollTime = 0;
         }

         this.gameCanvas.repaintPending = true;
         // Another frame is requested only while the text is still running; after that, the run
         // loop forwards a select for scene 201.
         if(!this.scrollDone) {
            this.startThread();
         }

      }
   }

   /**
    * Scrolling text starts at the bottom and rises one pixel per 64 ms. Fixed text is centred and
    * goes from black to white over the first second, holds, then fades back over the second before
    * 5000 ms. At scrollTime 4600, fade is 400, shade is 102 and the colour is 0x666666.
    */
   public final void paintLines(Graphics g) {
      int y = this.gameCanvas.height - (this.scrollTime >> 6);
      int color = 0;
      if(!this.scrolling) {
         int fade = this.scrollTime;
         if(fade > 4000) {
            fade = 5000 - fade;
         }

         if(fade > 1000) {
            fade = 1000;
         }

         // The subtraction binds before the shift, so this is (height - lines * fontHeight) / 2,
         // centring the block vertically.
         y = this.gameCanvas.height - this.lines.length * this.font.getHeight() >> 1;
         int shade = fade * 255 / 1000;
         color = shade << 16;
         color += shade << 8;
         color += shade;
      }

      this.drawLines(g, this.lines, y, color, this.scrolling);
   }

   /**
    * A score enters the table only in normal mode, and only if strictly above the fifth score:
    * with scores[4] at 100, 100 fails and 101 qualifies.
    */
   public final boolean qualifiesForRanking(int value) {
      boolean qualifies;
      if(!this.hardMode) {
         if(value > this.scores[4]) {
            qualifies = true;
            return qualifies;
         }

         qualifies = false;
         return qualifies;
      } else {
         qualifies = false;
         return qualifies;
      }
   }

   /**
    * Finds the first rank whose score is below value, so a tie ranks under the existing equal
    * score. It shifts lower ranks down one, drops the fifth and saves. With 500, 400, 300, 200,
    * 100 and value 300, rank is 3, 200 moves to rank 4 and 100 is dropped. value must beat
    * scores[4], as qualifiesForRanking checks, to keep rank below 5; the name also becomes
    * playerName.
    */
   private boolean addScore(String name, int value) {
      int rank;
      for(rank = 0; rank < 5 && value <= this.scores[rank]; ++rank) {
         ;
      }

      for(int slot = 4; slot > rank; --slot) {
         this.names[slot] = this.names[slot - 1];
         this.scores[slot] = this.scores[slot - 1];
      }

      this.names[rank] = this.playerName = name;
      this.scores[rank] = value;
      boolean saved = this.saveScores();
      return saved;
   }

   /**
    * Reads the judgescore record in the layout saveScores writes: five name and score pairs in
    * rank order, then playerName. A missing record is created from the current defaults. A read
    * that throws deletes the record and leaves in place whatever values were already read.
    */
   public final void loadScores() {
      try {
         DataInputStream in = RecordStorage.readRecord("judgescore", 1);
         if(in == null) {
            this.saveScores();
         } else {
            for(int rank = 0; rank < 5; ++rank) {
               this.names[rank] = new String(in.readUTF());
               this.scores[rank] = in.readInt();
               in.close();
            }

            this.playerName = in.readUTF();
         }
      } catch (Exception e) {
         RecordStorage.deleteRecord("judgescore");
      }

   }

   /**
    * Serialises the table and playerName into one byte array and writes it as record 1 of
    * judgescore. If the write reports failure, the record is deleted, so the next loadScores finds
    * none and writes a fresh one. Exceptions return false.
    */
   public final boolean saveScores() {
      boolean saved = false;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for(int rank = 0; rank < 5; ++rank) {
            out.writeUTF(this.names[rank]);
            out.writeInt(this.scores[rank]);
         }

         out.writeUTF(this.playerName);
         if(!(saved = RecordStorage.writeRecord("judgescore", 1, bytes.toByteArray()))) {
            RecordStorage.deleteRecord("judgescore");
         }
      } catch (Exception e) {
         ;
      }

      return saved;
   }

   /**
    * The map resource holds rows of 12 big-endian shorts, 24 bytes a row, so 600 bytes give 25
    * rows and leftover bytes are ignored; fewer than 24 bytes leave no map. The map is read only
    * while mapTiles[index] is null, and each read clears mapTileData and mapAttrs. Later calls
    * only check the images. An IOException stops loading and keeps what was done.
    */
   public final void loadStage(int index, int variant) {
      try {
         if(index < 1 && this.mapTiles[index] == null) {
            int resourceId = StringTable.stageMapIds[index];
            byte[] data = (byte[])this.getResource(5, resourceId);
            int rows = data.length / 24;
            if(rows > 0) {
               DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
               this.mapTiles[index] = new short[rows][12];
               int row = 0;

               while(row < rows) {
                  for(int column = 0; column < 12; ++column) {
                     this.mapTiles[index][row][column] = in.readShort();
                  }

                  ++row;
               }

               in.close();
            } else {
               this.mapTiles[index] = null;
            }

            this.mapTileData[index] = null;
            this.mapAttrs[index] = null;
         }

         // Tiles loaded for a different variant are released before the requested variant is
         // loaded.
         if(this.tileImages[index] != null && this.loadedStage[index] != variant) {
            this.clearStageTiles(index);
         }

         if(this.tileImages[index] == null) {
            this.tileImages[index] = new Image[StringTable.stageImageCounts[index]];
            this.tileImages[index][0] = null;
         }

         // A null first image means the tiles are not loaded. They are stageImageCounts[index]
         // consecutive image ids starting at stageFirstImages[index].
         if(this.tileImages[index][0] == null) {
            int imageId = StringTable.stageFirstImages[index];

            for(int tile = 0; tile < this.tileImages[index].length; ++tile) {
               this.tileImages[index][tile] = this.getImage(imageId, variant);
               ++imageId;
            }

            // Recorded so that a later call with the same variant skips the reload, and so
            // clearStageTiles can build the cache keys it releases.
            this.loadedStage[index] = variant;
         }

      } catch (IOException e) {
         ;
      }
   }

   /**
    * Drops the map, derived data and tile images of a stage whose map is loaded; a stage without a
    * map is left as it is.
    */
   public final void unloadStage(int index) {
      if(index < 1 && this.mapTiles[index] != null) {
         this.mapTiles[index] = null;
         this.mapTileData[index] = null;
         this.mapAttrs[index] = null;
         this.clearStageTiles(index);
         this.tileImages[index] = null;
      }

   }

   /**
    * Releases each tile image under an id that carries the loaded variant in its upper 16 bits,
    * the same form getImage uses for its cache key, so releaseResource removes the cached entry.
    */
   public final void clearStageTiles(int index) {
      int firstImage = StringTable.stageFirstImages[index];
      // only images flagged 0x20 are cached per variant and need releasing here
      if((GraphicsData.attributeFlags[(firstImage & 0xffff) + this.paletteOffset] & 32) != 0) {
         for(int tile = 0; tile < StringTable.stageImageCounts[index]; ++tile) {
            this.releaseResource(1, firstImage + tile + (this.loadedStage[index] << 16));
         }

         if(this.tileImages[index] != null) {
            for(int tile = 0; tile < StringTable.stageImageCounts[index]; ++tile) {
               this.tileImages[index][tile] = null;
            }
         }
      }

   }

   /**
    * The header is type 5 resource base, and the layers follow at base + 1, base + 2 and so on.
    * The header holds tileCount size entries, and layer n takes its height and width from entry n,
    * so layerCount must not exceed tileCount. An IOException ends loading with the layers read so
    * far.
    */
   public final void loadStageLayers(int base) {
      try {
         DataInputStream header = this.getResourceStream(5, base + 0);
         this.tileCount = header.readInt();
         this.layerCount = header.readInt();
         this.tileWidths = new int[this.tileCount];
         this.tileHeights = new int[this.tileCount];

         for(int entry = 0; entry < this.tileCount; ++entry) {
            this.tileWidths[entry] = header.readInt();
            this.tileHeights[entry] = header.readInt();
         }

         // Header words read only to step past them.
         header.readInt();
         header.readInt();
         this.pixelWidth = header.readInt();
         this.pixelHeight = header.readInt();
         // The size just read is replaced by the first entry times 32: an entry 10 wide and 8 high
         // gives 320 by 256.
         this.pixelWidth = this.tileWidths[0] * 32;
         this.pixelHeight = this.tileHeights[0] * 32;
         header.readInt();
         header.readInt();
         header.readInt();
         header.close();
         this.layers = new short[this.layerCount][][];
         int layer = 0;

         while(true) {
            if(layer >= this.layerCount) {
               return;
            }

            int resourceId = base + 1 + layer;
            this.layers[layer] = new short[this.tileHeights[layer]][this.tileWidths[layer]];
            DataInputStream in = this.getResourceStream(5, resourceId);

            for(int row = 0; row < this.tileHeights[layer]; ++row) {
               short[] cells = this.layers[layer][row];

               for(int column = 0; column < this.tileWidths[layer]; ++column) {
                  cells[column] = in.readShort();
                  // Negative cells become 1, so every stored cell is non-negative.
                  if(cells[column] < 0) {
                     cells[column] = 1;
                  }
               }
            }

            in.close();
            ++layer;
         }
      } catch (IOException e) {
         ;
      }
   }

   /**
    * Creates count idle sprites (animType -1) only while slot 0 is empty. Later calls keep the
    * objects and just mark the whole pool free. Slots from count up stay null, and spawnSprite
    * creates them when reached.
    */
   public final void initSpritePool(int count) {
      if(this.sprites[0] == null) {
         for(int slot = 0; slot < 101; ++slot) {
            if(slot < count) {
               this.sprites[slot] = new AnimatedSprite();
               this.sprites[slot].animType = -1;
            } else {
               this.sprites[slot] = null;
            }
         }
      }

      this.activeSprites = 0;
      this.spriteCount = 0;
   }

   /**
    * Drops every sprite object, so the next initSpritePool allocates again.
    */
   public final void clearSpritePool() {
      for(int slot = 0; slot < 101; ++slot) {
         this.sprites[slot] = null;
      }

      this.activeSprites = 0;
      this.spriteCount = 0;
   }

   /**
    * Takes the first free slot, at spriteCount, reusing or creating its object, and resets its
    * animation state; returns null when all 101 are in use. The new sprite sits in the in-use but
    * out-of-view range until updateActiveSprites moves it. The type selects an image id base that
    * the variant is added to (type 6 subtracts it), and the stride is the frame width shifted left
    * 9.
    */
   public final AnimatedSprite spawnSprite(int type, int variant) {
      synchronized(this.sprites) {
         if(this.spriteCount >= 101) {
            return null;
         }

         if(this.sprites[this.spriteCount] == null) {
            this.sprites[this.spriteCount] = new AnimatedSprite();
         }

         AnimatedSprite sprite = this.sprites[this.spriteCount++];
         sprite.animType = type;
         sprite.viewFlags = 0;
         sprite.frameCount = 1;
         sprite.frameIndex = 0;
         sprite.image = null;
         sprite.distanceTravelled = 0;
         sprite.frameTimer = 0;
         sprite.setOffset(0, 0);
         switch(type) {
         case 0:
            sprite.setImage(this.getImage(4 + variant, 0), 1);
            sprite.setFrameStride(0, sprite.frameWidth << 9, null, 0);
            break;
         case 1:
            if(variant == 1) {
               sprite.setImage(this.getImage(35 + variant, 0), 3);
            } else {
               sprite.setImage(this.getImage(35 + variant, 0), 1);
            }

            sprite.setFrameStride(0, sprite.frameWidth << 9, null, 0);
            break;
         case 2:
            sprite.setImage(this.getImage(32 + variant, 0), 3);
            sprite.setFrameStride(0, sprite.frameWidth << 9, null, 0);
            break;
         case 3:
            sprite.setImage(this.getImage(16 + variant, 0), 1);
            sprite.setFrameStride(0, sprite.frameWidth << 9, null, 0);
            break;
         case 4:
            sprite.setImage(this.getImage(38 + variant, 0), 4);
            sprite.setFrameStride(0, sprite.frameWidth << 9, null, 0);
            break;
         case 5:
            sprite.setImage(this.getImage(9 + variant, 0), 4);
            sprite.setFrameStride(0, sprite.frameWidth << 9, null, 0);
            break;
         case 6:
            sprite.setImage(this.getImage(25 - variant, 0), 1);
            sprite.setFrameStride(0, sprite.frameWidth << 9, null, 0);
            break;
         case 7:
            sprite.setImage(this.getImage(26 + variant, 0), 1);
            sprite.setFrameStride(0, sprite.frameWidth << 9, null, 0);
            break;
         default:
            // No image for other types; 5120 is what frameWidth << 9 gives for a frame width of
            // 10.
            sprite.setFrameStride(0, 5120, null, 0);
         }

         // The horizontal limits keep half a frame inside the stage width, and the third limit is
         // the stage height less one frame width. With frame width 20 and pixelWidth 320, the
         // limits are 10 and 310; type 0 narrows them by 6, to 16 and 304.
         sprite.setBounds(sprite.frameWidth >> 1, this.pixelWidth - (sprite.frameWidth >> 1), this.pixelHeight - sprite.frameWidth);
         if(type == 0) {
            sprite.setBounds((sprite.frameWidth >> 1) + 6, this.pixelWidth - (sprite.frameWidth >> 1) - 6, this.pixelHeight - sprite.frameWidth);
         }

         ++spriteSerial;
         return sprite;
      }
   }

   /**
    * Frees a sprite while keeping the three ranges contiguous. From the active range, the last
    * active sprite fills its slot, the last in-use sprite fills the vacated active slot, and the
    * freed sprite lands at the new spriteCount. From the inactive range, only the last in-use
    * sprite moves. A sprite not found in use is only marked idle.
    */
   public final void releaseSprite(AnimatedSprite sprite) {
      synchronized(this.sprites) {
         for(int slot = 0; slot < this.spriteCount; ++slot) {
            if(this.sprites[slot] == sprite) {
               AnimatedSprite released = this.sprites[slot];
               released.animType = -1;
               if(slot < this.activeSprites) {
                  this.sprites[slot] = this.sprites[--this.activeSprites];
                  this.sprites[this.activeSprites] = this.sprites[--this.spriteCount];
               } else {
                  this.sprites[slot] = this.sprites[--this.spriteCount];
               }

               this.sprites[this.spriteCount] = released;
               break;
            }
         }

         sprite.animType = -1;
      }
   }

   /**
    * Repartitions the pool around the view centre. A sprite is visible when its position lies
    * within half the view plus half its frame on each axis. With view width 176 and frame width
    * 24, rangeX is 100, so a sprite 100 pixels from the centre is in view and one 101 pixels away
    * is not.
    */
   public final void updateActiveSprites() {
      synchronized(this.sprites) {
         int centerX = this.gameCanvas.scrollX + (this.gameCanvas.width >> 1);
         int centerY = this.gameCanvas.scrollY + (this.gameCanvas.contentHeight >> 1);

         // move sprites that came into view to the active front of the pool
         for(int slot = this.activeSprites; slot < this.spriteCount; ++slot) {
            AnimatedSprite sprite = this.sprites[slot];
            int spriteX = sprite.pixelX + sprite.offsetX;
            int spriteY = sprite.pixelY + sprite.offsetY;
            boolean visible = true;
            int rangeX = this.gameCanvas.width + sprite.frameWidth >> 1;
            int rangeY = this.gameCanvas.contentHeight + sprite.frameHeight >> 1;
            if(Math.abs(centerX - spriteX) > rangeX) {
               visible = false;
            } else if(Math.abs(centerY - spriteY) > rangeY) {
               visible = false;
            }

            if(visible) {
               this.sprites[slot] = this.sprites[this.activeSprites];
               this.sprites[this.activeSprites++] = sprite;
               // Bit 0 of viewFlags mirrors membership of the active region. It is set here and
               // cleared when the sprite leaves view.
               sprite.viewFlags |= 1;
            }
         }

         // drop sprites that left the view and keep the rest sorted by depth
         int slot = 0;
         // slot advances only when the sprite stays. A removed sprite is replaced by the last
         // active one, which is then checked at the same slot.
         while(slot < this.activeSprites) {
            AnimatedSprite sprite = this.sprites[slot];
            int spriteX = sprite.pixelX + sprite.offsetX;
            int spriteY = sprite.pixelY + sprite.offsetY;
            boolean visible = true;
            int rangeX = this.gameCanvas.width + sprite.frameWidth >> 1;
            int rangeY = this.gameCanvas.contentHeight + sprite.frameHeight >> 1;
            if(Math.abs(centerX - spriteX) > rangeX) {
               visible = false;
            } else if(Math.abs(centerY - spriteY) > rangeY) {
               visible = false;
            }

            if(!visible) {
               this.sprites[slot] = this.sprites[--this.activeSprites];
               this.sprites[this.activeSprites] = sprite;
               sprite.viewFlags &= ~1;
            } else {
               int target;
               // Insertion sort, ascending on pixelY + depthOffset. The prefix before slot is
               // already sorted, and equal keys keep their order because the shift stops at an
               // equal key.
               for(target = slot - 1; target >= 0; --target) {
                  AnimatedSprite other = this.sprites[target];
                  if(other.pixelY + other.depthOffset <= sprite.pixelY + sprite.depthOffset) {
                     break;
                  }

                  this.sprites[target + 1] = this.sprites[target];
               }

               this.sprites[target + 1] = sprite;
               ++slot;
            }
         }

      }
   }

   /**
    * Draws lines centred horizontally with their top at y (anchor 17 is Graphics.HCENTER | TOP),
    * one font height apart. Fixed text uses the given colour. Scrolled lines get a grey level: in
    * the top quarter they brighten with their bottom edge, and below the last quarter they dim.
    * With height 208 the zone is 52 pixels, so a 14-pixel line at y 26 gets 255 * 40 / 52 = 196
    * and one at y 182 gets 127.
    */
   public final void drawLines(Graphics g, String[] text, int y, int color, boolean scroll) {
      int lastShade = 0;
      int fadeZone = this.gameCanvas.height >> 2;
      int bottomFade = this.gameCanvas.height - fadeZone;
      int lineHeight = this.font.getHeight();
      g.setFont(this.font);
      if(!scroll) {
         g.setColor(color);
      } else {
         g.setColor(0);
      }

      for(int line = 0; line < text.length; ++line) {
         int shade;
         if(scroll) {
            // fade lines in at the top and out at the bottom of the screen
            int brightness = 255;
            if(y + lineHeight < fadeZone) {
               brightness = 255 * (y + lineHeight) / fadeZone;
            } else if(y > bottomFade) {
               brightness = 255 * (this.gameCanvas.height - y) / fadeZone;
            }

            brightness = Math.min(brightness, 255);
            shade = Math.max(brightness, 0);
            // setColor is called only when the level changes; lastShade starts at 0 to match the
            // black set above.
            if(shade != lastShade) {
               g.setColor((shade << 16) + (shade << 8) + shade);
               lastShade = shade;
            }
         }

         g.drawString(text[line], this.gameCanvas.width / 2, y, 17);
         y += this.font.getHeight();
      }

   }

   /**
    * Builds the soft commands from localised labels. The second argument is a MIDP Command type (1
    * SCREEN, 3 CANCEL, 4 OK, 7 EXIT) and the third a priority. previous and next have empty
    * labels, and backCommand stays null.
    */
   public final void createCommands() {
      this.okCommand = new Command(StringTable.textC, 3, 2);
      this.retryCommand = new Command(StringTable.textD, 4, 1);
      this.submitCommand = new Command(StringTable.fieldLabelB, 4, 1);
      this.menuCommand = new Command(StringTable.textC, 3, 2);
      this.continueCommand = new Command(StringTable.textF, 7, 2);
      this.okCommand = new Command(StringTable.textC, 3, 2);
      this.selectCommand = new Command(StringTable.textG, 4, 1);
      this.exitCommand = new Command(StringTable.textH, 3, 2);
      this.previousCommand = new Command("", 1, 1);
      this.nextCommand = new Command("", 1, 2);
      this.yesCommand = new Command(StringTable.textI, 4, 1);
      this.noCommand = new Command(StringTable.textJ, 3, 2);
      this.cancelCommand = new Command(StringTable.textK, 3, 2);
      new Command(StringTable.titleTextX, 4, 1);
      this.backCommand = null;
   }

   public final void startApp() {
      (new ScreenManager(this)).launch();
   }

   /**
    * On the first call, with no Display yet, this loads strings from /lang.dat, fills the table
    * with XXX and 0 as defaults, shows a splash form and then the canvas. It then creates the
    * shared GameContext and SoundManager, loads settings and scores over the defaults, and starts
    * preloading. Later calls only clear paused and request a full repaint if the canvas is
    * showing. Exceptions are swallowed.
    */
   public final void initialize() {
      try {
         if(this.display == null) {
            this.display = Display.getDisplay(this);
            this.level = new JudgeGame(this);

            try {
               DataInputStream langStream = new DataInputStream(this.getClass().getResourceAsStream("/lang.dat"));
               StringTable.loadStrings(langStream);
               langStream.close();
               // Builds the about text shown by scene 7 from two localised strings, the
               // MIDlet-Version property and fixed build identifiers.
               StringTable.textS = new StringBuffer().append(StringTable.getText(20)).append(this.getAppProperty("MIDlet-Version")).append("\n\n").append(StringTable.getText(21)).append("$Name: JUDGE_20060522-1605_J $").append("\n\n").append("Device ID: 34").append("\n").append("20060522").append("-").append("1605").toString();
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.createCommands();
            this.names = new String[5];
            this.scores = new int[5];

            for(int rank = 0; rank < 5; ++rank) {
               this.names[rank] = "XXX";
               this.scores[rank] = 0;
            }

            this.playerName = "";
            Form splash;
            (splash = new Form(null)).append(StringTable.titleTextY);
            this.display.setCurrent(splash);
            this.gameCanvas = new GameScreen(this);
            this.display.setCurrent(this.gameCanvas);
            resources = new GameContext(this, this.gameCanvas);
            this.sound = new SoundManager(this, resources);
            // Must follow the SoundManager creation, because loadConfig and saveConfig set the
            // sound flags.
            this.loadConfig();
            this.loadScores();
            this.menuScreen = this.gameCanvas;
            resources.preload();
            // Cleared after setup, so no game exists until scene 22 or 23 starts one.
            this.level = null;
         } else {
            this.paused = false;
            if(this.gameCanvas != null) {
               if(ScreenManager.current() == this.gameCanvas) {
                  this.gameCanvas.requestRepaint();
                  this.gameCanvas.dirtyFlag = 2;
               }
            }
         }

      } catch (Exception e) {
         ;
      }
   }

   /**
    * Marks the app paused, forces a full redraw on return and pauses a running level; tickIdle
    * checks paused before leaving the title.
    */
   public final void pauseApp() {
      this.paused = true;
      this.gameCanvas.dirtyFlag = 2;
      if(this.level != null) {
         this.level.pause();
      }

      Thread.yield();
   }

   /**
    * Releases the shared GameContext once and clears the static reference before telling the
    * platform the app is gone.
    */
   public final void destroyApp(boolean unconditional) {
      if(resources != null) {
         resources.release();
         resources = null;
      }

      this.notifyDestroyed();
   }

   /**
    * Scene opened by the continue command during play: the in-game menu, scene 24.
    */
   public final int getBackScene() {
      return 24;
   }

   /**
    * Input is ignored on scenes 0 and -1; -1 is what resetFields sets before any scene is shown.
    * index is the selected list entry or canvas line, or -1 on other screens. Select, list select
    * and submit are dispatched by scene first, and some of those cases turn the command into
    * exitCommand, which the exit branch below then handles. Unless skipScene is set, the chosen
    * scene goes to setScene.
    */
   public final synchronized void commandAction(Command command, Displayable displayable) {
      if(this.scene != 0 && this.scene != -1) {
         try {
            boolean selected = false;
            boolean skipScene = false;
            int nextScene = this.scene;
            int index;
            if(displayable instanceof List) {
               index = ((List)displayable).getSelectedIndex();
            } else if(displayable instanceof GameScreen) {
               index = ((GameScreen)displayable).getSelectedLineIndex();
            } else {
               index = -1;
            }

            // Scene 8 takes any command as the way to the main menu.
            if(this.scene == 8) {
               this.setScene(3);
            } else {
               if(command != this.selectCommand && command != List.SELECT_COMMAND && command != this.submitCommand) {
                  // Left and right on the settings list flip the selected setting in place, and
                  // toggleOption redisplays scene 5 itself, so no scene change follows. For index
                  // 1, playEffect vibrates for 400 ms when the setting is now on.
                  if(command == this.previousCommand) {
                     switch(this.scene) {
                     case 5:
                        selected = true;
                        this.toggleOption(index, -1);
                        if(index == 0) {
                           this.playSoundEvent(1, 0);
                        } else if(index == 1) {
                           this.playEffect(400);
                        }

                        skipScene = true;
                        break;
                     default:
                        skipScene = true;
                     }
                  } else if(command == this.nextCommand) {
                     switch(this.scene) {
                     case 5:
                        selected = true;
                        this.toggleOption(index, 1);
                        if(index == 0) {
                           this.playSoundEvent(1, 0);
                        } else if(index == 1) {
                           this.playEffect(400);
                        }

                        skipScene = true;
                        break;
                     default:
                        skipScene = true;
                     }
                  }
               } else {
                  selected = true;
                  switch(this.scene) {
                  // Entry 0 backs out to the previous scene; any other entry quits the
                  // application.
                  case 2:
                     if(index == 0) {
                        command = this.exitCommand;
                     } else {
                        this.destroyApp(true);
                        skipScene = true;
                     }
                     break;
                  case 3:
                     // Uses the longer table when record 1 of judgesave is over 1 byte, the same
                     // test setScene uses to choose the labels. With a save, entry 0 leads to 27;
                     // without one, to 26.
                     int[] menuScenes = mainMenuScenes;
                     if(RecordStorage.recordSize("judgesave", 1) > 1) {
                        menuScenes = altMenuScenes;
                     }

                     nextScene = menuScenes[index];
                     break;
                  case 5:
                     nextScene = this.returnScene;
                     break;
                  case 7:
                  case 302:
                  case 311:
                  case 312:
                  case 313:
                  case 314:
                     command = this.exitCommand;
                     break;
                  case 20:
                     // A non-empty name becomes the default for the next entry, is saved with the
                     // settings and entered in the table, and the scores are shown. An empty name
                     // shows textV in scene 1.
                     if(this.nameField.getString().length() != 0) {
                        StringTable.textZ = this.nameField.getString();
                        this.saveConfig();
                        this.addScore(this.nameField.getString(), this.score);
                        this.nameField = null;
                        nextScene = 302;
                     } else {
                        this.statusText = StringTable.textV;
                        nextScene = 1;
                     }
                     break;
                  case 23:
                     skipScene = true;
                     break;
                  case 24:
                     // In the in-game menu, 0 resumes play, 1 opens 28 and 2 the settings. 3 opens
                     // 52, which can restart the level, and any other entry opens 50, which can
                     // end the run.
                     if(index == 0) {
                        nextScene = 23;
                     } else if(index == 3) {
                        nextScene = 52;
                     } else if(index == 1) {
                        nextScene = 28;
                     } else if(index == 2) {
                        nextScene = 5;
                     } else {
                        nextScene = 50;
                     }
                     break;
                  case 26:
                     // Scene 23 starts a fresh game with hardMode false. Scene 27 leads to 22,
                     // which asks startNewGame to resume saved progress, with hardMode true.
                     nextScene = 23;
                     this.hardMode = false;
                     this.sound.stop();
                     break;
                  case 27:
                     nextScene = 22;
                     this.hardMode = true;
                     this.sound.stop();
                     break;
                  case 28:
                     nextScene = this.returnScene;
                     break;
                  case 34:
                     this.gameCanvas.takePendingKeys();
                     nextScene = 23;
                     break;
                  case 50:
                     // Entry 0 backs out. Any other ends the run, releasing the stage, and goes to
                     // name entry if the total ranks, else to the main menu.
                     if(index == 0) {
                        command = this.exitCommand;
                     } else {
                        this.score = this.level.totalScore;
                        this.releaseStage();
                        if(this.qualifiesForRanking(this.score)) {
                           nextScene = 20;
                        } else {
                           nextScene = 3;
                        }
                     }
                     break;
                  case 51:
                     // Empties the saved game before the new-game scene 26.
                     RecordStorage.clearRecord("judgesave", 1);
                     nextScene = 26;
                     break;
                  case 52:
                     // Entry 0 backs out; any other restarts the current level with bonus 1 and
                     // returns to play.
                     if(index == 0) {
                        command = this.exitCommand;
                     } else {
                        this.level.bonus = 1;
                        this.level.startLevel(this.level.currentLevel);
                        nextScene = 23;
                     }
                     break;
                  case 101:
                     nextScene = 200;
                     // Three levelResources entries per level: a next level exists while
                     // (level.currentLevel + 1) * 3 < length. E.g. length 30 allows levels 0 to 9.
                     // After the last level, state 3 and scene 200 end the run.
                     if((this.level.currentLevel + 1) * 3 < StringTable.levelResources.length) {
                        this.level.bonus = 0;
                        this.level.saveProgress();
                        this.level.startLevel(this.level.currentLevel + 1);
                        nextScene = 23;
                     } else {
                        this.level.state = 3;
                     }
                     break;
                  case 102:
                     // Replays level.currentLevel from saved progress with one more bonus.
                     ++this.level.bonus;
                     this.level.loadProgress();
                     this.level.startLevel(this.level.currentLevel);
                     nextScene = 23;
                     break;
                  case 103:
                     nextScene = 23;
                     break;
                  case 200:
                     // Ends a finished run: the save record is deleted, the total becomes score,
                     // and ranking chooses between name entry and the main menu. The run loop
                     // sends this select on the first frame spent in scene 200.
                     RecordStorage.deleteRecord("judgesave");
                     this.score = this.level.totalScore;
                     this.releaseStage();
                     if(this.qualifiesForRanking(this.score)) {
                        nextScene = 20;
                     } else {
                        nextScene = 3;
                     }
                     break;
                  case 201:
                     // Reached when the fixed text of scene 201 has run its 5000 ms; quits the
                     // application.
                     this.destroyApp(true);
                     skipScene = true;
                     break;
                  case 301:
                     // index picks from choiceScenes: entry 2 opens scene 313.
                     nextScene = choiceScenes[index];
                     break;
                  case 303:
                     nextScene = 23;
                     break;
                  default:
                     skipScene = true;
                  }

                  // remember the chosen entry so the menu can restore it on return
                  if(!skipScene && command != this.exitCommand && this.scene != 5) {
                     switch(nextScene) {
                     case 3:
                     case 23:
                        // Reaching the main menu or play empties the stack, so no stale selections
                        // remain.
                        this.inputTop = 0;
                        break;
                     case 302:
                        // After name entry, the score table starts from an empty stack.
                        if(this.scene == 20) {
                           this.inputTop = 0;
                           break;
                        }

                        // Pushes the chosen index for this menu and a 0 for the next one. Showing
                        // the next dialog pops the 0 as its initial selection, and coming back
                        // later pops the index.
                        this.inputStack[this.inputTop++] = (byte)index;
                        this.inputStack[this.inputTop++] = 0;
                        break;
                     default:
                        this.inputStack[this.inputTop++] = (byte)index;
                        this.inputStack[this.inputTop++] = 0;
                     }
                  }
               }

               if(command == this.exitCommand || command == this.cancelCommand) {
                  // From the in-game menu, exit resumes play. Elsewhere it returns to returnScene,
                  // and leaving settings this way copies back the snapshot and saves it, undoing
                  // the toggles.
                  switch(this.scene) {
                  case 24:
                     nextScene = 23;
                     break;
                  default:
                     nextScene = this.returnScene;
                     if(this.scene == 5) {
                        for(int option = 0; option < this.options.length; ++option) {
                           this.options[option] = this.savedOptions[option];
                        }

                        this.saveConfig();
                     }
                  }
               } else if(command == this.continueCommand) {
                  // Acts only while the level is in state 1: it pauses play and sound and opens
                  // the in-game menu.
                  if(this.level != null && this.level.state == 1) {
                     this.level.pause();
                     this.sound.stop();
                     nextScene = this.getBackScene();
                  }
               } else if(command == this.okCommand) {
                  // Quits from the error scene 33; otherwise opens the quit choice, scene 2.
                  // okCommand is the left command of the main menu.
                  if(this.scene == 33) {
                     skipScene = true;
                     this.destroyApp(true);
                  } else {
                     nextScene = 2;
                  }
               } else if(command == this.yesCommand || command == this.retryCommand) {
                  // Yes and retry act only on the level-failed scenes 102 and 104 to 108.
                  switch(this.scene) {
                  case 102:
                  case 104:
                  case 105:
                  case 106:
                  case 107:
                  case 108:
                     // With a level past 0, play continues after the saved level. At level 0 the
                     // totals reset and currentLevel becomes -1, so startLevel(currentLevel + 1)
                     // starts level 0.
                     if(this.level.currentLevel != 0) {
                        this.level.loadProgress();
                     } else {
                        this.level.totalScore = 0;
                        this.level.currentLevel = -1;
                     }

                     this.level.startLevel(this.level.currentLevel + 1);
                     nextScene = 23;
                  }
               } else if(command == this.noCommand || command == this.menuCommand) {
                  // Leaves for the main menu, except on the failure scenes, where the run ends and
                  // a ranking total goes to name entry.
                  switch(this.scene) {
                  default:
                     nextScene = 3;
                     break;
                  case 102:
                  case 104:
                  case 105:
                  case 106:
                  case 107:
                  case 108:
                     this.score = this.level.totalScore;
                     this.releaseStage();
                     if(this.qualifiesForRanking(this.score)) {
                        nextScene = 20;
                     } else {
                        nextScene = 3;
                     }
                  }
               } else {
                  // A scroll from the canvas without a selection changes nothing.
                  if(command == GameScreen.SCROLL_COMMAND && !selected) {
                     skipScene = true;
                  }

                  // Entering play through any other command empties the stack.
                  if(nextScene == 23) {
                     this.inputTop = 0;
                  }
               }

               if(!skipScene) {
                  this.setScene(nextScene);
               }
            }

         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Scenes 1, 32 and 33 display statusText; null becomes an empty string.
    */
   public final void showScene(int newScene, String text) {
      this.statusText = text == null?"":text;
      this.setScene(newScene);
   }

   /**
    * 0 maps to textM and any other value to textL.
    */
   private String optionLabel(int value) {
      String label;
      switch(value) {
      case 0:
         label = StringTable.textM;
         break;
      default:
         label = StringTable.textL;
      }

      return label;
   }

   /**
    * Most scenes set items or text, which become a list or text dialog on the menu screen with the
    * soft commands and a selection popped from inputStack. Scenes that set only screen show it
    * with their commands added, and scene 20 shows its own form. When the scene changes, the old
    * one becomes returnScene. Failures switch to scene 32 with the exception message.
    */
   public final void setScene(int newScene) {
      try {
         boolean formShown = false;
         Displayable screen = null;
         String[] items = null;
         String title = null;
         String text = null;
         // Repaint only on an actual change; scene 33 forces it.
         boolean refresh = this.scene != newScene;
         this.leftCommand = this.exitCommand;
         this.rightCommand = null;
         // Leaving scene 23, or showing it again, pauses the level; case 23 resumes it.
         if(this.scene == 23 && this.level != null) {
            this.level.pause();
         }

         if(this.level != null) {
            this.gameCanvas.dirtyFlag = 2;
         }

         if(newScene != this.scene) {
            this.returnScene = this.scene;
         }

         if(newScene == 3) {
            this.menuScreen.setDialogLayout(GameScreen.staticWidth >> 1, 170, GameScreen.staticWidth - 3, GameScreen.staticHeight - 170 - 3 << 1, 3, 266, 16777215, 16390427, 0, null);
         } else {
            this.menuScreen.setDialogLayout(3, 3, GameScreen.staticWidth - 6, GameScreen.staticHeight - 6, 3, 192, 0, 16776960, 16777215, null);
         }

         switch(newScene) {
         case 0:
            text = StringTable.titleTextY;
            break;
         case 1:
            text = this.statusText;
            break;
         case 2:
            title = StringTable.choiceLabelsE[0];
            items = StringTable.choiceLabelsF;
            this.rightCommand = this.selectCommand;
            break;
         case 3: {
            this.gameCanvas.setState(0);
            String[] menuItems = StringTable.choiceLabelsB;
            if(RecordStorage.recordSize("judgesave", 1) > 1) {
               menuItems = StringTable.choiceLabelsC;
            }

            items = menuItems;
            this.menuScreen.showImageCentered(3);
            this.rightCommand = this.selectCommand;
            this.leftCommand = this.okCommand;
            break;
         }
         case 5:
            // The snapshot is taken only when arriving from a menu, not when toggleOption
            // redisplays scene 5, so cancel restores the values from before the first toggle.
            if(this.scene == 3 || this.scene == 24) {
               for(int option = 0; option < this.options.length; ++option) {
                  this.savedOptions[option] = this.options[option];
               }
            }

            items = new String[this.options.length];

            for(int option = 0; option < this.options.length; ++option) {
               items[option] = StringTable.choiceLabelsA[option];
               // Each row reads label<< value >>; a sound setting of 0 shows textM between the
               // arrows.
               items[option] = new StringBuffer().append(items[option]).append("<< ").append(this.optionLabel(this.options[option])).append(" >>").toString();
            }

            title = StringTable.textU;
            this.rightCommand = this.selectCommand;
            break;
         case 7:
            text = StringTable.textS;
            this.rightCommand = this.selectCommand;
            this.leftCommand = this.backCommand;
            break;
         case 8:
            screen = this.gameCanvas;
            this.leftCommand = null;
            this.rightCommand = null;
            this.menuScreen.clearDialog();
            break;
         case 20: {
            // A Form with a TextField of at most 5 characters, prefilled with the last name, and
            // formShown skips the shared dialog path. The decrement drops the 0 that commandAction
            // pushed for this scene, since a form takes no selection.
            Form nameForm = new Form(StringTable.textY);
            screen = nameForm;
            nameForm.append(StringTable.textT);
            this.nameField = new TextField(null, StringTable.textZ, 5, 0);
            nameForm.append(this.nameField);
            screen.removeCommand(this.exitCommand);
            screen.addCommand(this.submitCommand);
            screen.setCommandListener(this);
            this.display.setCurrent(screen);
            formShown = true;
            --this.inputTop;
            break;
         }
         // Starts a game if none exists, resuming saved progress for 22; the scene is always
         // recorded as 23.
         case 22:
         case 23:
            this.inputTop = 0;
            this.menuScreen.clearDialog();
            this.gameCanvas.dirtyFlag = 2;
            if(this.level == null) {
               this.startNewGame(newScene == 22);
            }

            newScene = 23;
            if(this.level != null) {
               Displayable gameScreen;
               if(this.level.paused) {
                  // If the level cannot resume, setScene returns at once and scene keeps its old
                  // value.
                  if(!this.level.resume()) {
                     return;
                  }

                  gameScreen = this.gameCanvas;
               } else if((gameScreen = this.currentCanvas()) == null) {
                  text = "_startGame: error";
               }

               screen = gameScreen;
            }

            this.rightCommand = null;
            this.leftCommand = null;
            // The continue command is offered only while the level is in state 1.
            if(this.level.state == 1) {
               this.leftCommand = this.continueCommand;
            } else {
               this.gameCanvas.removeCommand(this.continueCommand);
            }
            break;
         case 24:
            items = StringTable.choiceLabelsD;
            this.rightCommand = this.selectCommand;
            break;
         case 26:
         case 27:
         case 28:
            this.leftCommand = this.backCommand;
            text = StringTable.formatPatternC;
            this.rightCommand = this.selectCommand;
            break;
         case 32:
            // Coming from play, the stage is released; either way, the way back is the main menu.
            if(this.scene == 23) {
               this.scene = 32;
               this.releaseStage();
            }

            this.returnScene = 3;
            text = this.statusText == null?"":this.statusText;
            break;
         case 33:
            text = this.statusText;
            refresh = true;
            this.leftCommand = this.backCommand;
            this.rightCommand = this.okCommand;
            this.menuScreen.fillColor = 0;
            break;
         case 34:
            text = this.message;
            this.message = null;
            this.rightCommand = this.selectCommand;
            this.leftCommand = this.backCommand;
            break;
         case 50:
            title = StringTable.textN;
            items = StringTable.choiceLabelsF;
            this.rightCommand = this.selectCommand;
            break;
         case 51:
            text = StringTable.textO;
            this.rightCommand = this.selectCommand;
            this.leftCommand = this.exitCommand;
            break;
         case 52:
            title = StringTable.textX;
            items = StringTable.choiceLabelsF;
            this.rightCommand = this.selectCommand;
            this.leftCommand = this.exitCommand;
            break;
         case 101:
            this.hardMode = false;
            // The same test as in commandAction: with another level left the passed text is shown,
            // otherwise the game-end text.
            if((this.level.currentLevel + 1) * 3 < StringTable.levelResources.length) {
               text = StringTable.formatLevelPassed(this.level.levelPoints, this.level.hitCount, this.level.targetHits, this.level.targetPoints, this.level.totalScore);
            } else {
               text = StringTable.formatGameEnd(this.level.levelPoints, this.level.hitCount, this.level.targetHits, this.level.targetPoints, this.level.totalScore);
            }

            this.rightCommand = this.selectCommand;
            this.leftCommand = null;
            break;
         case 102:
            text = StringTable.formatLevelFailed(this.level.levelPoints, this.level.hitCount, this.level.targetHits, this.level.targetPoints, this.level.totalScore);
            this.rightCommand = this.retryCommand;
            this.leftCommand = this.menuCommand;
            break;
         case 103:
            title = StringTable.titleTextB2;
            this.rightCommand = this.selectCommand;
            this.leftCommand = this.backCommand;
            break;
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
            text = StringTable.formatLevelFailed(this.level.levelPoints, this.level.hitCount, this.level.targetHits, this.level.targetPoints, this.level.totalScore);
            this.rightCommand = this.retryCommand;
            this.leftCommand = this.menuCommand;
            break;
         case 200:
            this.menuScreen.clearDialog();
            this.menuScreen.showImageCentered(-1);
            screen = this.gameCanvas;
            this.rightCommand = this.selectCommand;
            this.leftCommand = this.backCommand;
            break;
         case 201:
            this.menuScreen.clearDialog();
            this.menuScreen.showImageCentered(-1);
            // Shows choiceLabelsI centred with the 5000 ms fade that paintLines draws on the
            // canvas.
            this.setLines(StringTable.choiceLabelsI, false);
            screen = this.gameCanvas;
            this.rightCommand = this.selectCommand;
            this.leftCommand = this.backCommand;
            break;
         case 301:
            items = StringTable.choiceLabelsG;
            this.returnScene = 3;
            this.rightCommand = this.selectCommand;
            this.leftCommand = this.exitCommand;
            break;
         case 302:
            title = StringTable.titleTextA2;
            text = this.buildScoreText(true);
            this.returnScene = 3;
            this.rightCommand = this.selectCommand;
            this.leftCommand = this.backCommand;
            break;
         case 303:
            title = StringTable.titleTextA2;
            text = this.buildScoreText(true);
            this.rightCommand = this.selectCommand;
            this.leftCommand = this.backCommand;
            break;
         case 311:
         case 312:
         case 313:
         case 314:
            // 311 to 314 index choiceLabelsH from 0, so scene 313 shows entry 2; the way back is
            // the 301 list.
            text = StringTable.choiceLabelsH[newScene - choiceScenes[0]];
            this.returnScene = 301;
            this.rightCommand = this.selectCommand;
            this.leftCommand = this.backCommand;
            break;
         default:
            break;
         }

         if(!formShown) {
            // Scenes with neither items nor text show screen directly, if there is one.
            if(items == null && text == null) {
               if(screen != null) {
                  if(screen == this.menuScreen) {
                     this.menuScreen.setSoftCommands(this.leftCommand, this.rightCommand);
                  } else {
                     if(this.leftCommand != null) {
                        screen.addCommand(this.leftCommand);
                     }

                     if(this.rightCommand != null) {
                        screen.addCommand(this.rightCommand);
                     }
                  }
               }
            } else {
               if(refresh) {
                  this.menuScreen.requestRepaint();
                  this.gameCanvas.needsRepaint = true;
               }

               // Pops the saved selection for this dialog; an empty stack gives 0.
               byte selection = 0;
               if(this.inputTop > 0) {
                  --this.inputTop;
                  selection = this.inputStack[this.inputTop];
               } else {
                  this.inputTop = 0;
               }

               if(items != null) {
                  this.menuScreen.showChoiceDialog(title, null, items, null, false, selection);
               } else {
                  this.menuScreen.showDialog(title, null, text, selection);
               }

               this.menuScreen.setSoftCommands(this.leftCommand, this.rightCommand);
               screen = this.menuScreen;
            }

            // setCurrent only when the screen is not already showing.
            if(ScreenManager.current() != screen) {
               this.display.setCurrent(screen);
            }

            screen.setCommandListener(this);
            // Set before startThread too: the loop may run its first frame at once, and reads scene.
            this.scene = newScene;
            this.startThread();
         }

         // Also reached after the scene 20 form is shown, which skips the block above.
         this.scene = newScene;
      } catch (Exception e) {
         this.showScene(32, e.getMessage());
      }

   }

   /**
    * Five blocks of name, score and a dashed line, such as XXX, 0 and ten dashes on separate
    * lines; false gives an empty string.
    */
   private String buildScoreText(boolean include) {
      String text = "";
      if(include) {
         for(int rank = 0; rank < 5; ++rank) {
            text = new StringBuffer().append(text).append(this.names[rank]).append("\n").toString();
            text = new StringBuffer().append(text).append(this.scores[rank]).append("\n----------\n").toString();
         }
      }

      return text;
   }

   /**
    * Ends the current game: frees level resources, resets the canvas and first tile layer, and
    * empties the image cache. level becomes null, so scene 22 or 23 starts a new game. Does
    * nothing when no level exists.
    */
   private void releaseStage() {
      if(this.level != null) {
         this.level.releaseResources();
         this.level = null;
         this.gameCanvas.reset();
         this.stageData.clearFirstLayer();
         this.clearImageCache();
         System.gc();
      }

   }

   /**
    * Result 0 starts the title music, loads image 3, plays the menu sound once per run, shows the
    * canvas and clears loading so waitWhileLoading returns. Codes 1 to 4 and any other value pick
    * an error text for scene 33, whose ok command quits.
    */
   public final void showResult(int result, String detail) {
      String text;
      if(result == 0) {
         this.releaseResource(1, 1);
         this.sound.play(GraphicsData.titleSoundId, GraphicsData.titleSoundLoop);
         this.getImage(3, 0);
         if(!this.tutorialShown) {
            this.tutorialShown = true;
            this.sound.play(GraphicsData.menuSoundId, GraphicsData.menuSoundLoop);
         }

         this.gameCanvas.show();
         this.loading = false;
      } else {
         switch(result) {
         case 1:
            text = StringTable.textQ;
            break;
         case 2:
            text = StringTable.textR;
            break;
         case 3:
         case 4:
            text = StringTable.textP;
            break;
         default:
            text = StringTable.titleTextZ;
         }

         this.showScene(33, text);
      }

   }

   /**
    * Blocks the calling thread, polling every 100 ms, until showResult(0) clears loading, the only
    * place in this class that does so.
    */
   private void waitWhileLoading() {
      while(this.loading) {
         System.out.println("waiting...");

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Empties the image cache and creates a new level. With resume true and saved progress loaded,
    * play starts at the level after the saved one; otherwise it starts at level 0 with bonus 0.
    */
   private void startNewGame(boolean resume) {
      this.clearImageCache();
      this.level = new JudgeGame(this);
      this.gameCanvas.start();
      this.level.enterLevel();
      if(resume && this.level.loadProgress()) {
         this.level.startLevel(this.level.currentLevel + 1);
      } else {
         this.level.bonus = 0;
         this.level.startLevel(0);
      }

      this.gameCanvas.dirtyFlag = 2;
   }

   /**
    * Plays only sound ids 0, 5, 10 and 12; other ids are ignored.
    */
   public final void playSoundEvent(int soundId, int loop) {
      if(soundId == 5 || soundId == 10 || soundId == 12 || soundId == 0) {
         this.sound.play(soundId, loop);
      }

   }

   /**
    * Vibrates only when the vibration setting is on, stopping any sound first.
    */
   public final void playEffect(int duration) {
      if(this.options[1] != 0) {
         this.sound.stop();
         this.sound.vibrate(duration);
      }

   }

   /**
    * Moves from the title to the main menu once loading has finished; it can block the caller in
    * waitWhileLoading.
    */
   public final void returnToTitle() {
      this.gameCanvas.setState(0);
      this.waitWhileLoading();
      this.setScene(3);
      System.gc();
   }

   /**
    * Returns the canvas, starting a fresh game first if none exists; null if starting fails, which
    * setScene shows as _startGame: error.
    */
   private GameScreen currentCanvas() throws Exception {
      try {
         if(this.level == null) {
            this.startNewGame(false);
         }
      } catch (Exception e) {
         return null;
      }

      return this.gameCanvas;
   }

   /**
    * Shows text once in scene 34, since setScene clears message after reading it, then puts the
    * level in state 1, the state in which continue opens the in-game menu.
    */
   public final void showMessage(String text) {
      this.message = text;
      this.gameCanvas.clearMessage();
      this.gameCanvas.repaintPending = true;
      this.gameCanvas.removeCommand(this.continueCommand);
      this.setScene(34);
      this.level.state = 1;
   }

   /**
    * Flips the setting between 0 and 1 whatever direction is, then saves and applies it; turning
    * sound on plays event 5. In scene 5 it pushes the option index and redisplays the scene, so
    * the highlight stays on that row.
    */
   public final void toggleOption(int option, int direction) {
      this.options[option] = this.options[option] == 0?1:0;
      this.saveConfig();
      if(option == 0 && this.options[option] == 1) {
         this.playSoundEvent(5, 0);
      }

      if(this.scene == 5) {
         this.inputStack[this.inputTop++] = (byte)option;
         this.setScene(5);
      }

   }

   /**
    * Applies the settings to the sound manager, stopping sound when it is off. It then writes the
    * config record: the name (XXX when textZ is null) followed by one int per option. A failed
    * write deletes the record.
    */
   private boolean saveConfig() {
      if(this.options[0] == 0) {
         this.sound.stop();
      }

      this.sound.soundEnabled = this.options[0] != 0;
      this.sound.vibrationEnabled = this.options[1] != 0;
      boolean saved = false;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         try {
            out.writeUTF(StringTable.textZ);
         } catch (NullPointerException e) {
            out.writeUTF("XXX");
         }

         for(int option = 0; option < this.options.length; ++option) {
            out.writeInt(this.options[option]);
         }

         if(!(saved = RecordStorage.writeRecord("config", 1, bytes.toByteArray()))) {
            RecordStorage.deleteRecord("config");
         }
      } catch (Exception e) {
         ;
      }

      return saved;
   }

   /**
    * Reads the layout saveConfig writes. A missing record is written from the defaults, and a
    * failing read deletes it. Either way the sound flags are set from options, so sound must
    * already exist.
    */
   private void loadConfig() {
      try {
         DataInputStream in = RecordStorage.readRecord("config", 1);
         if(in == null) {
            this.saveConfig();
         } else {
            StringTable.textZ = in.readUTF();

            for(int option = 0; option < this.options.length; ++option) {
               this.options[option] = in.readInt();
            }

            in.close();
         }
      } catch (Exception e) {
         RecordStorage.deleteRecord("config");
      }

      this.sound.soundEnabled = this.options[0] != 0;
      this.sound.vibrationEnabled = this.options[1] != 0;
   }

   /**
    * Flagged images are loaded once per variant and kept under imageId | variant << 16, so id 7
    * with variant 2 gives key 131079. Other images are requested from resources with variant 0 on
    * every call, without imageCache. Any failure gives null.
    */
   public final Image getImage(int imageId, int variant) {
      try {
         Image image;
         // images flagged 0x20 are cached per variant
         if((GraphicsData.attributeFlags[(imageId & 0xffff) + this.paletteOffset] & 32) != 0) {
            Integer key = new Integer(imageId | variant << 16);
            Object cached = this.imageCache.get(key);
            if(cached == null) {
               image = resources.loadImage(imageId, variant);
               this.imageCache.put(key, image);
            } else {
               image = (Image)cached;
            }
         } else {
            image = resources.loadImage(imageId, 0);
         }

         return image;
      } catch (Exception e) {
         return null;
      }
   }

   public final void clearImageCache() {
      this.imageCache.clear();
      System.gc();
   }

   /**
    * Delegates to the shared GameContext, which initialize creates and destroyApp clears.
    */
   public final Object getResource(int type, int id) throws IOException {
      return resources.loadResource(type, id);
   }

   /**
    * Only type 5 streams are supported; other types throw IOException.
    */
   public final DataInputStream getResourceStream(int type, int id) throws IOException {
      if(type == 5) {
         return resources.openStream(5, id);
      }

      throw new IOException("getResourceStream: invalid type");
   }

   /**
    * Type 1 ids may carry a variant in their upper 16 bits. Only unflagged images are released in
    * the shared context, by their low 16 bits. For every image the full id is removed from
    * imageCache, which drops a cached variant of a flagged image.
    */
   public final void releaseResource(int type, int id) {
      if(type == 1) {
         int imageId = id & 0xffff;
         if((GraphicsData.attributeFlags[imageId + this.paletteOffset] & 32) == 0) {
            resources.releaseResource(type, imageId);
         }
      } else {
         resources.releaseResource(type, id);
      }

      if(type == 1) {
         this.imageCache.remove(new Integer(id));
      }

   }

   /**
    * Adds up time on scene 8 and keeps requesting frames until 1500 ms have passed. It then goes
    * to the main menu, unless paused, in which case it keeps waiting frame by frame. elapsed -1
    * only requests a frame.
    */
   public final void tickIdle(int elapsed) {
      if(elapsed < 0) {
         this.startThread();
      } else {
         this.idleTime += elapsed;
         if(this.idleTime > 1500) {
            if(this.paused) {
               this.startThread();
            } else {
               this.returnToTitle();
            }
         } else {
            this.startThread();
         }

      }
   }

   /**
    * Anchor 33 is Graphics.HCENTER | BOTTOM: the label is centred horizontally with its bottom a
    * quarter of the way down.
    */
   public final void drawTitle(Graphics g) {
      g.setColor(255, 255, 255);
      g.drawString(StringTable.fieldLabelA, this.gameCanvas.width >> 1, this.gameCanvas.height >> 2, 33);
   }

   /**
    * Times at -1 give the first frame elapsed -1, and scene -1 keeps commandAction idle until a
    * scene is shown. loading stays true until showResult(0). The settings default to sound 0 and
    * vibration 1, and the stage arrays hold one stage.
    */
   public void resetFields() {
      this.lastTime = -1L;
      this.currentTime = -1L;
      this.thread = null;
      this.running = false;
      this.hardMode = false;
      this.leftCommand = null;
      this.rightCommand = null;
      this.idleTime = 0;
      this.scrollTime = 0;
      this.scrolling = false;
      this.scrollDone = false;
      this.lines = null;
      this.score = 0;
      this.stageData = new TileLayer();
      this.mapTiles = new short[1][][];
      this.mapTileData = new short[1][][];
      this.mapAttrs = new short[1][];
      this.tileImages = new Image[1][];
      this.loadedStage = new int[1];
      this.sprites = new AnimatedSprite[101];
      this.paused = false;
      this.sound = null;
      this.loading = true;
      this.nameField = null;
      this.scene = -1;
      this.options = new int[]{0, 1};
      this.savedOptions = new int[this.options.length];
      this.inputStack = new byte[16];
      this.inputTop = 0;
      this.tutorialShown = false;
      this.imageCache = new Hashtable(13);
      this.boldFont = Font.getFont(0, 1, 0);
      this.fontHeight = this.boldFont.getHeight();
      this.font = Font.getDefaultFont();
      int offset = 0;

      // The loop runs once, so paletteOffset equals groupSizes[0].
      for(int group = 0; group < 1; ++group) {
         offset += GraphicsData.groupSizes[group];
      }

      this.paletteOffset = offset;
   }

   public void onAppStart() {
      this.initialize();
   }

   /**
    * Maps -6 to 21, -7 to 22 and -5 to 20, and -1, -2, -3, -4 to 1, 6, 2, 5; other codes pass
    * through. The four directional results equal the Canvas game actions UP, DOWN, LEFT and RIGHT,
    * so minisoyoGameAction maps them to themselves.
    */
   public static int minisoyoKeyConvert(int key) {
      return key == -6?21:(key == -7?22:(key == -5?20:(key == -1?1:(key == -2?6:(key == -3?2:(key == -4?5:key))))));
   }

   /**
    * 21 and 22 give 0, and 20 and 53 give FIRE (8). 1 and 50 give UP, 6 and 56 DOWN, 2 and 52
    * LEFT, 5 and 54 RIGHT. 55, 57, 42 and 35 give GAME_A to GAME_D (9 to 12), and anything else
    * gives 0. 50 to 57 are the MIDP key codes of number keys 2 to 9, 42 is star and 35 pound.
    */
   public static int minisoyoGameAction(int key) {
      return key == 21?0:(key == 22?0:(key != 20 && key != 53?(key != 1 && key != 50?(key != 6 && key != 56?(key != 2 && key != 52?(key != 5 && key != 54?(key == 35?12:(key == 42?11:(key == 57?10:(key == 55?9:0)))):5):2):6):1):8));
   }

   /**
    * The inverse for the actions above: directions map to themselves, FIRE to 20, GAME_A to GAME_D
    * to 55, 57, 42 and 35, and other actions to 0. For example, key -2 converts to 6, whose action
    * is 6, whose key code is 6.
    */
   public static int minisoyoKeyCode(int action) {
      return action == 1?1:(action == 6?6:(action == 2?2:(action == 5?5:(action == 8?20:(action == 9?55:(action == 10?57:(action == 11?42:(action == 12?35:0))))))));
   }

   static {
      new StringBuffer(256);
      // Without a save, entry 0 is scene 26. With a save, the longer table uses 27 at entry 0 and
      // inserts 51 at entry 1, shifting the rest, so settings (scene 5) is entry 2 or 3.
      mainMenuScenes = new int[]{26, 302, 5, 301, 7, 2};
      altMenuScenes = new int[]{27, 51, 302, 5, 301, 7, 2};
      choiceScenes = new int[]{311, 312, 313, 314};
   }
}
