package unnamed;

/**
 * Static resource tables. Resource flags are kept per group: group 0 holds the sounds, group 1
 * the images, so image id N has its flags at groupSizes[0] + N.
 */
public final class GraphicsData {
   public static final int[] groupSizes = { 13, 104 };
   public static final int[] attributeFlags = new int[groupSizes[0] + groupSizes[1]];
   // Sound table: index i plays resource /soundIds[i].mid (or .mp3, .wav) soundLoops[i] times.
   public static final int[] soundIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
   public static final int[] soundLoops = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
   public static final int titleSoundId = 0;
   public static final int titleSoundLoop = 1;
   public static final int menuSoundId = 1;
   public static final int menuSoundLoop = -1;
   // x, y pairs inside the frame of a variant 6 block
   public static final int[] dotOffsets = { 4, 4, 12, 4, 20, 4, 20, 12, 20, 20, 12, 20, 4, 20, 4, 12 };

   static {
      // 0x20: the tile images 49-101 are cached per variant.
      for (int image = 49; image <= 101; ++image) {
         attributeFlags[groupSizes[0] + image] = 32;
      }
   }
}
