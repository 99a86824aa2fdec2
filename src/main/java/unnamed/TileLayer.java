/*
 * Renders a tile map into a viewport with scrolling and per-tile attributes. defineLayer stores a
 * layer's map, attributes, animation entries, images and a 17-slot info array. scrollTo clamps the
 * view to the map, and paint clips and fills the viewport. It then draws the base tiles, has
 * GameScreen paint sprites, and draws the overlay tiles on top. paintLayer copies the layer's
 * sizes into shared fields that paintCell and drawTile read. setViewport must come before layer 0
 * is defined, because the visible size uses viewWidth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer
{
	public TileLayer() {
		// The buffers are static, so every new TileLayer replaces the shared set of ten two-int
		// arrays.
		scratchBuffers = new int[10][];
		for (int index = 0; index < 10; index++)
			scratchBuffers[index] = new int[2];

	}

	public final void setViewport(GameScreen screen, int x, int y, int width, int height)
	{
		renderer = screen;
		originX = x;
		originY = y;
		viewWidth = width;
		viewHeight = height;
		if (debugEnabled)
		{
			Image.createImage(viewWidth, viewHeight);
		}
	}

	public final void addLayer(int layer, Image images[], int tileW, int tileH, short map[][],
			short attrs[][], short anims[][], short palette[]) 
	{
		// The cell equals the tile size and the pivot sits at the tile centre.
		defineLayer(layer, images, tileW, tileH,
				tileW, tileH, tileW >> 1, tileH >> 1, map, attrs, anims, palette);
	}

	public final void defineLayer(int layer, Image images[], int tileW, int tileH, int cellW, int cellH, int pivotX, int pivotY, short map[][],
			short attrs[][], short anims[][], short palette[])
	{
		// The arrays hold one slot, so only layer 0 can be defined or painted.
		if (layerInfo == null)
		{
			tileLayers = new short[1][][];
			tileAttrs = new short[1][][];
			tileAnims = new short[1][][];
			tilePalette = new short[1][];
			layerImages = new Image[1][];
			layerInfo = new int[1][];
		}
		int info[] = layerInfo[layer] = new int[17];
		// For 20 rows by 30 columns of 16-pixel cells, info[0] is 320 and info[1] is 480. Slots 9
		// and 10 are 1.0 scale factors in fixed point, and a nonzero slot 16 turns on wrapping.
		info[0] = (map.length) * cellH;
		info[1] = (map[0].length) * cellW;
		info[2] = tileH;
		info[3] = tileW;
		info[4] = pivotY;
		info[5] = pivotX;
		info[6] = cellH;
		info[7] = cellW;
		info[9] = FIXED_ONE;
		info[9] = FIXED_ONE;
		info[10] = FIXED_ONE;
		info[14] = (1024 * Math.min(info[5], info[4]));
		info[15] = (768 * Math.max(cellW, cellH));
		info[16] = 0;
		tileLayers[layer] = map;
		if (layer == 0)
		{
			mapPixelWidth = info[1];
			mapPixelHeight = info[0];
			visibleWidth = (Math.min(viewWidth, mapPixelWidth));
			visibleHeight = (Math.min(viewHeight, mapPixelHeight));
		}
		layerImages[layer] = images;
		// A 256-pixel-wide sheet with 16-pixel cells gives 16 tiles per row.
		info[8] = (images[0].getWidth() / cellW);
		tileAttrs[layer] = attrs;
		if (anims != null)
		{
			tileAnims[layer] = anims;
			tilePalette[layer] = palette;
			info[11] = 100;
			setLayerTiming(layer, 100, 100);
		}
	}

	/**
	 * The scroll is clamped to 0 through map size minus visible size minus 1, so a 480-pixel map
	 * with a 176-pixel view stops at 303.
	 */
	public final void scrollTo(int x, int y)
	{
		scrollX = x;
		if (scrollX < 0)
		{
			scrollX = 0;
		}
		else if ((scrollX + visibleWidth) >= mapPixelWidth)
		{
			scrollX = (mapPixelWidth - visibleWidth) - 1;
		}
		scrollY = y;
		if (scrollY < 0)
		{
			scrollY = 0;
		}
		else if ((scrollY + visibleHeight) >= mapPixelHeight)
		{
			scrollY = (mapPixelHeight - visibleHeight) - 1;
		}
		if (Math.abs(prevScrollX - scrollX) <= 10)
		{
			Math.abs(prevScrollY - scrollY);
		}
	}

	public final void paint(Graphics g)
	{
		paintLayers(g, clearBackground, originX, originY, viewWidth, viewHeight);
	}

	private void paintLayers(Graphics g, boolean clear, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
		if (clear)
		{
			g.setColor(fillColor);
			g.fillRect(x, y, width, height);
		}
		// Each layer gets a base pass and then an overlay pass.
		for (int layer = 0; layer < 1; layer++)
		{
			paintLayer(g, layer, x, y, width, height, LAYER_BASE);
			paintLayer(g, layer, x, y, width, height, LAYER_OVERLAY);
		}

	}

	private void paintLayer(Graphics g, int layer, int x, int y, int width, int height, int mask)
	{
		int info[] = layerInfo[layer];
		short map[][] = tileLayers[layer];
		short anims[][] = tileAnims[layer];
		short palette[] = tilePalette[layer];
		int columns = map[0].length;
		int rows = map.length;
		tileHeight = info[2];
		tileWidth = info[3];
		cellHeight = info[6];
		cellWidth = info[7];
		imagesPerRow = info[8];
		currentImages = layerImages[layer];
		currentAttrs = tileAttrs[layer];

		int startX = Math.max(0, scrollX + x - originX);
		int startY = Math.max(0, scrollY + y - originY);
		toCellCoords(layer, startX, startY, tileOffset);

		// This rounds up, so 176 pixels over 16-pixel cells gives 11. The loops run one extra time
		// to cover a partly shown cell at the edge.
		int cellsAcross = width / cellWidth + (width % cellWidth == 0 ? 0 : 1);
		int cellsDown = height / cellHeight + (height % cellHeight == 0 ? 0 : 1);

		// Sprites are painted here, after the base tiles and before the overlay tiles, so overlay
		// tiles cover them. clipRegion gives GameScreen the visible map rectangle.
		if ((mask & LAYER_OVERLAY) != 0)
		{
			clipRegion[0][0] = startX;
			clipRegion[1][0] = width;
			clipRegion[0][1] = startY;
			clipRegion[1][1] = height;
			renderer.paintSprites(g, layer, 9999);
		}

		int row = tileOffset[3];
		int drawY = y - tileOffset[1];
		int rowCount = -1;

    	while (++rowCount <= cellsDown)
		{
			short rowTiles[] = map[row];
			int column = tileOffset[2];
			int drawX = x - tileOffset[0];
			int columnCount = -1;
			while (++columnCount <= cellsAcross) 
			{
				int tile;
				if ((tile = rowTiles[column]) < 0)
				{
					// negative entries refer to an animated tile, resolved through the palette
					short anim[] = anims[-tile];
					tile = 0;
					// An animation entry whose slot 4 is outside the palette gives tile 0, and
					// tile 0 is never drawn.
					if (anim[4] < palette.length)
						tile = palette[anim[4]];
				}

				if (tile > 0)
					paintCell(g, tile, drawX, drawY, mask);

				// Columns wrap at the right map edge.
				if (++column >= columns)
					column = 0;

				drawX += cellWidth;
			}
			row++;
			drawY += cellHeight;
			if (row >= rows)
			{
				row = 0;
				// Without wrapping, drawing stops after the last map row.
				if (info[16] == 0)
					rowCount = cellsDown + 1;
			}
		}
	}

	private void paintCell(Graphics g, int tile, int x, int y, int mask)
	{
		// Slot 0 holds the base image tile and slot 1 the overlay tile.
		short attrs[] = currentAttrs[tile];
		int flags = attrs[11];
		if ((mask & LAYER_BASE) != 0)
			drawTile(g, attrs[0], x, y, flags);
		if ((mask & LAYER_OVERLAY) != 0)
			drawTile(g, attrs[1], x, y, flags);
	}

	private void drawTile(Graphics g, int tile, int x, int y, int flags)
	{
		if (tile == 0)
			return;

		// The loop body always returns, so it runs at most once. Anchor 20 is TOP with LEFT.
		while (currentImages.length == 1)
		{
			// single sheet: clip to the cell, shift the sheet so the wanted tile lands at (x, y)
			// inside that clip, then restore the clip
			int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
			g.clipRect(x, y, tileWidth, tileHeight);
			// With 16 tiles per row and 16-pixel tiles, tile 35 is column 3 and row 2, so the
			// sheet is drawn at x-48, y-32.
			g.drawImage(currentImages[0], x - ((tile % imagesPerRow) * tileWidth), y - ((tile / imagesPerRow) * tileHeight), 20);
			g.setClip(clipX, clipY, clipW, clipH);
			return;
		}
		// With several images, each image holds one row of tiles, and only the column offset
		// shifts x.
		g.drawImage(currentImages[tile / imagesPerRow], x - ((tile % imagesPerRow) * tileWidth), y, 20);
	}

	public final void toCellCoords(int layer, int x, int y, int out[])
	{
		int info[] = layerInfo[layer];
		// The scale factors are 1.0 in fixed point, so the coordinates pass through unchanged.
		x = (x * info[9]) >> 10;
		y = (y * info[10]) >> 10;
		if (info[16] != 0)
		{
			x %= info[1];
			y %= info[0];
		}
		// out holds the pixel offset within the cell, then the cell column and row. x 50 with
		// 16-pixel cells gives offset 2 and column 3.
		out[0] = x % info[7];
		out[1] = y % info[6];
		out[2] = x / info[7];
		out[3] = y / info[6];
	}

	public final void setLayerTiming(int layer, int frameTime, int frameDelay)
	{
		int info[];
		(info = layerInfo[layer])[12] = frameDelay;
		info[13] = frameTime;
	}

	/**
	 * Painting after this throws, because paintLayer reads layer 0's arrays without a null check.
	 */
	public final void clearFirstLayer()
	{
		tileLayers[0] = null;
		tileAttrs[0] = null;
		tileAnims[0] = null;
		layerInfo[0] = null;
		tilePalette[0] = null;
		layerImages[0] = null;
	}

	public GameScreen renderer;
	public int originX; 
	public int originY;
	public int viewWidth;
	public int viewHeight;
	public int scrollX = 0;
	public int scrollY = 0;
	public int prevScrollX = 0;
	public int prevScrollY = 0;
	public int visibleWidth;
	public int visibleHeight;
	/**
	 * Row 0 holds the start x and y of the visible map area, and row 1 its width and height.
	 */
	public int clipRegion[][] = new int[2][2];
	public short tileLayers[][][];
	public short tileAttrs[][][];
	public short tileAnims[][][];
	public short tilePalette[][];

	public Image layerImages[][];
	public int layerInfo[][];

	public int mapPixelHeight = 0;
	public int mapPixelWidth = 0;

	public int tileWidth;
	public int tileHeight;
	public int cellWidth;
	public int cellHeight;
	public int imagesPerRow;
	public Image currentImages[];
	public short currentAttrs[][];
	public int tileOffset[] = new int[4];
	public static short FLAG_1 = 1;
	public static short FLAG_2 = 2;
	public static short FLAG_4 = 4;
	public static short FLAG_8 = 8;
	public static short FLAG_64 = 64;
	public static short FLAG_128 = 128;
	public static int FIXED_SHIFT = 10;
	public static int FIXED_ONE = 1 << FIXED_SHIFT;
	public static int LAYER_BASE = 1;
	public static int LAYER_OVERLAY = 2;
	public boolean debugEnabled = false;
	public int fillColor = 0; 
	public boolean clearBackground = true; 
	public static int scratchBuffers[][];

	static
	{
		new AnimatedSprite();
	}
}
