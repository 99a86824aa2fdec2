/*
 * scrollTo clamps the view to the map: negatives become 0, and the largest offset is map minus
 * view minus one, 480 - 176 - 1 = 303 across and 320 - 208 - 1 = 111 down.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TileLayerTest {
   @Test
   public void scrollingKeepsTheViewInsideTheMap() {
      TileLayer layer = new TileLayer();
      layer.mapPixelWidth = 480;
      layer.mapPixelHeight = 320;
      layer.visibleWidth = 176;
      layer.visibleHeight = 208;
      layer.scrollTo(400, -5);
      assertEquals(303, layer.scrollX);
      assertEquals(0, layer.scrollY);
      layer.scrollTo(-1, 111);
      assertEquals(0, layer.scrollX);
      assertEquals(111, layer.scrollY);
      layer.scrollTo(303, 112);
      assertEquals(303, layer.scrollX);
      assertEquals(111, layer.scrollY);
   }
}
