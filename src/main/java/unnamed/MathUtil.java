package unnamed;

public final class MathUtil {
   /**
    * Integer square root: the largest r with r * r <= value, and 0 for values below 1.
    */
   public static int sqrt(int value) {
      if (value < 1) {
         return 0;
      }

      // Newton's method from half the value, rounded up; each step falls until the floor.
      int root = value;
      int next = (value >>> 1) + (value & 1);
      while (next < root) {
         root = next;
         next = (root + value / root) >> 1;
      }

      return root;
   }
}
