package com.ixvovio.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.TileLayer;

/** The tile map drawn from one sheet of tiles, onto an image of the phone. */
public class TileLayerIT extends SharedPhone {
   @Test
   public void aSheetTileStaysInItsCell() {
      // a sheet of three 4 px tiles: white, red, blue
      Image sheet = Image.createImage(12, 4);
      Graphics g = sheet.getGraphics();
      int[] colours = {0xffffff, 0xff0000, 0x0000ff};
      for (int tile = 0; tile < 3; ++tile) {
         g.setColor(colours[tile]);
         g.fillRect(tile * 4, 0, 4, 4);
      }
      // the red tile in the left cell, nothing in the right one
      short[][] attrs = new short[2][12];
      attrs[1][0] = 1;
      TileLayer layer = new TileLayer();
      layer.setViewport(phone.game().gameCanvas, 0, 0, 8, 4);
      layer.addLayer(0, new Image[] {sheet}, 4, 4, new short[][] {{1, 0}}, attrs, null, null);
      Image screen = Image.createImage(8, 4);
      layer.paint(screen.getGraphics());
      int[] pixels = new int[2];
      screen.getRGB(pixels, 0, 1, 1, 1, 1, 1);
      screen.getRGB(pixels, 1, 1, 5, 1, 1, 1);
      assertEquals(0xff0000, pixels[0] & 0xffffff);
      assertEquals("the right cell keeps the layer's black fill", 0, pixels[1] & 0xffffff);
   }
}
