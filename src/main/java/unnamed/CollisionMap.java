/*
 * Loads a compressed map resource and draws it either as a grid of tiles (map type 0) or as lists
 * of positioned objects and items (type 1), and answers per-tile passability queries from the same
 * flag grid. readMapFile fills every array and size field, buildCache then sizes an off-screen
 * tile cache from the view size, and each frame paint followed by paintObjects draws the layers
 * beneath and above other sprites. For type 0 with the cache on, paint keeps the cache as a
 * wrapping ring of tiles: only columns or rows that scroll into view are redrawn, and the visible
 * part is copied out in up to four clipped pieces. setViewPosition must be called before painting,
 * because every draw subtracts viewX and viewY.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CollisionMap 
{
    // Layer 식별 코드.
	public byte mapType;
	
	/**
	 * Tile size in pixels; it is the divisor in every pixel-to-tile conversion, so a zero value
	 * makes those divisions throw.
	 */
	public short tileWidth;
	public short tileHeight;
	/**
	 * Grid size in tiles; every per-tile array is indexed [column][row], not [row][column].
	 */
	public short columns;
	public short rows;
	// Map의 전체 Pixel.
	public short pixelWidth;
	public short pixelHeight;
    // Map의 Background 색상.
	int backgroundColor;

    // Map에 사용되는 Image.
	public Image[] tileImages;
    public String[] tileImageNames;
	// Layer 0의 Tile Image Id.
	private byte[][] tileImageIds;
	// Layer 0의 Tile Number 1.
	public byte[][] baseTileNumbers;
	// Layer 0의 Tile Number 2.
	public byte[][] overlayTileNumbers;
	// Layer 0의 각종 Flag.
	private byte[][] tileFlags;
	// Layer 1의 Object Type값.
	private byte[] objectTypes;
	/**
	 * Object positions in map pixels; paint turns them into screen positions by subtracting
	 * viewX/viewY and adding the paint origin.
	 */
	private short[] objectXs;
	private short[] objectYs;
	// Layer 1의 Item Type값.
	private byte[] itemTypes;
	private short[] itemXs;
	private short[] itemYs;
	// Label의 Color값.
	private int[] labelColors;
	private String[] labels;

	/**
	 * View size, set only in the constructor; it fixes both the clip in paint and the cache
	 * dimensions.
	 */
	private short viewWidth;
	private short viewHeight;
	// 현재 화면 좌측 Top좌표.
	private short viewX;
	private short viewY;

	/**
	 * While true, the next cached paint clears the whole cache and redraws it for the current view
	 * before any incremental step.
	 */
	public boolean needsRender = true;
	// 지형지물 Cache사용 여부.
	private boolean cacheEnabled = true;
    // 지형지물의 Cache.
	public Image cacheImage;
	// 지형지물 Cache의 Graphics.
	private Graphics cacheGraphics;

	/**
	 * First tile column and row held in the cache; with the end fields below they bound the tile
	 * range the cache holds.
	 */
	private int cachedStartCol;
	private int cachedStartRow;
	/**
	 * Cache size in tiles and pixels; tile (col,row) lives at slot (col % cacheCols, row %
	 * cacheRows), so the cache wraps instead of shifting its pixels.
	 */
	private int cacheCols;
	private int cacheRows;
	private int cacheWidth;
	private int cacheHeight;

	private int cachedEndCol;
	private int cachedEndRow;

	// 화면 흔들림.
	public int shakeFrame;
	/**
	 * Recomputed only in paint and reused by paintObjects and paintLayer, so paint must run first
	 * in a frame for both layers to shake together.
	 */
	private int shakeOffsetX;
	private int shakeOffsetY;

	
	/**
	 * The map is read and then buildCache runs even if reading threw; if reading stopped before
	 * the tile size was set, tileWidth is still 0 and buildCache's division throws
	 * ArithmeticException.
	 */
	public CollisionMap(String mapName, int viewWidth, int viewHeight, boolean cacheEnabled)
	{
		this.viewWidth = (short)viewWidth;
		this.viewHeight = (short)viewHeight;

		this.cacheEnabled = cacheEnabled;

		try
		{
			readMapFile(mapName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		buildCache();
	}

	/**
	 * Reloads map data into this object; with crtCache false the old cache image and its size are
	 * kept, and needsRender only forces a full redraw of it on the next paint.
	 */
	public void loadMap(String mapName, boolean crtCache)
	{
		try
		{
			readMapFile(mapName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

        if (crtCache)
			buildCache();
        else
            needsRender = true;
	}
	
	private void readMapFile(String mapName) throws IOException 
	{
        // Puts the resource name into the static GameCanvas.currentMap field.
        GameCanvas.currentMap = mapName;
		// The whole resource is read and decompressed into memory first, so every field below is
		// parsed from a byte array in stream order.
		byte[] data = Decompressor.decompress(ImageDrawer.readAllBytes(getClass().getResourceAsStream(mapName)));
        
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		
		try
		{
			mapType = dis.readByte();

			// Counts are read as signed bytes, so a stored value above 127 gives a negative array
			// size and a NegativeArraySizeException, which escapes the IOException catch.
			byte imageCount = dis.readByte();
			tileImages = new Image[imageCount];
            tileImageNames = new String[imageCount];

			for (int i = 0; i < imageCount; i++)
			{
				String name = dis.readUTF();
                // Keeps the text up to one character past the first dot, e.g. "a.png" becomes
                // "a.p"; with no dot indexOf gives -1 and only the first character is kept.
                name = name.substring(0, name.indexOf('.') + 2);
                tileImageNames[i] = name;
				tileImages[i] = GameCanvas.loadImage(name, 2, null);
			}

			tileWidth = dis.readShort();
			tileHeight = dis.readShort();
			columns = dis.readShort();
			rows = dis.readShort();
			backgroundColor = dis.readInt();

			// The record layout depends on mapType: type 0 stores four bytes per tile, type 1 one
			// flag byte per tile followed by object and item lists; any other value reads no tile
			// data.
			if (mapType == 0)
			{
				tileImageIds = new byte[columns][rows];
				baseTileNumbers = new byte[columns][rows];
				overlayTileNumbers = new byte[columns][rows];
				tileFlags = new byte[columns][rows];

				for (int col = 0; col < columns; col++)
				{
					for (int row = 0; row < rows; row++)
					{
						tileImageIds[col][row] = dis.readByte();
						baseTileNumbers[col][row] = dis.readByte();
						overlayTileNumbers[col][row] = dis.readByte();
						tileFlags[col][row] = dis.readByte();
					}
				}
			}
			else if (mapType == 1)
			{
				// Layer 1은 Tile 자료 중 Flag만 읽는다.
				tileFlags = new byte[columns][rows];

				for (int col = 0; col < columns; col++)
				{
					for (int row = 0; row < rows; row++)
					{
						tileFlags[col][row] = dis.readByte();
					}
				}


				// Each object is a type byte followed by its x and y as shorts; the high nibble of
				// the type chooses the image and the low nibble is passed to drawImageTransformed.
				byte objectCount = dis.readByte();
				objectTypes = new byte[objectCount];
				objectXs = new short[objectCount];
				objectYs = new short[objectCount];

				for (int i = 0; i < objectCount; i++)
				{
					objectTypes[i] = dis.readByte();
					objectXs[i] = dis.readShort();
					objectYs[i] = dis.readShort();
				}


				byte itemCount = dis.readByte();
				itemTypes = new byte[itemCount];
				itemXs = new short[itemCount];
				itemYs = new short[itemCount];

				for (int i = 0; i < itemCount; i++)
				{
					itemTypes[i] = dis.readByte();
					itemXs[i] = dis.readShort();
					itemYs[i] = dis.readShort();
				}
			}
			
			
			// The label block follows for every map type and is read last.
			byte labelCount = dis.readByte();
			labelColors = new int[labelCount];
			labels = new String[labelCount];

			for (int i = 0; i < labelCount; i++)
			{
				labelColors[i] = dis.readInt();
				labels[i] = dis.readUTF();
			}

			// Products are cast to short, so a map wider than 32767 pixels wraps; e.g. 300 columns
			// of 128 pixels give 38400, which becomes negative.
			pixelWidth = (short)(columns * tileWidth);
			pixelHeight = (short)(rows * tileHeight);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (null != bais)
					 bais.close();
				if (null != dis)
					 dis.close();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}

	/// Background용 Layer.
	public void buildCache()
	{
        // 전체화면 + Tile + (적용X)Tile 포함하여 Cache를 잡는다.
        if (cacheEnabled && mapType == 0)
        {
            System.gc();

            // One extra tile covers a view not aligned to tiles, and another a width that is not a
            // multiple; e.g. view 170, tile 16: 170/16+1 = 11, remainder 10 gives 12 columns,
            // cacheWidth 192.
            cacheCols = viewWidth / tileWidth + 1;
            cacheRows = viewHeight / tileHeight + 1;

            if ((viewWidth % tileWidth) != 0)
                cacheCols = cacheCols + 1;

            if ((viewHeight % tileHeight) != 0)
                cacheRows = cacheRows + 1;

            cacheWidth = cacheCols * tileWidth;
            cacheHeight = cacheRows * tileHeight;

            cacheImage = Image.createImage(cacheWidth, cacheHeight);
            cacheGraphics = cacheImage.getGraphics();
            needsRender = true;
        }
	}

	/**
	 * Positions are stored as shorts, so values outside the short range wrap.
	 */
	public void setViewPosition(int x, int y)
	{
		viewX = (short)x;
		viewY = (short)y;
	}

	/**
	 * Integer division truncates toward zero, so pixels -15 through 15 all map to column 0.
	 */
	public short toColumn(short pX) 
	{
		return (short)(pX / tileWidth);
	}

	public short toRow(short pY) 
	{
		return (short)(pY / tileHeight);
	}

	// 상위 4bit.
	private int getImageIndex(byte value)
	{
		return ((value & 0xff) >> 4);
	}

	// 하위 4bit.
	private int getFrameIndex(byte value)
	{
		return (value & 0xf);
	}
	

	/**
	 * Clips to the view, picks the shake offset, then draws the object layer, the full tile grid
	 * without the cache, or the cache after updating it for the current view.
	 */
	public void paint(Graphics g, int x, int y)
	{
		g.setClip(x, y, viewWidth, viewHeight);

		// 화면 Shake기능 구현.
		if (shakeFrame > 0)
		{
			// Odd frames give +2 and even frames -2, so the view swings by 4 pixels between
			// frames; shakeFrame itself is never changed here.
			shakeOffsetX = ((shakeFrame & 1) << 2) - 2;
			shakeOffsetY = ((shakeFrame & 1) << 2) - 2;
		}
		else
		{
			shakeOffsetX = 0;
			shakeOffsetY = 0;
		}

		if (mapType == 1)
		{
			// Object를 Rendering한다.
			for (int i = 0; i < objectTypes.length; i++)
			{
				ImageDrawer.drawImageTransformed(g, tileImages[getImageIndex(objectTypes[i])],
											   objectXs[i] - viewX + x + shakeOffsetX, objectYs[i] - viewY + y + shakeOffsetY,
											   getFrameIndex(objectTypes[i]));
			}
		}
		else if (!cacheEnabled || cacheImage == null)
		{
			g.setColor(backgroundColor);
			g.fillRect(x, y, viewWidth, viewHeight);

			paintLayer(g, x, y, false);
		}
		else
		{
			// Cache를 현재 화면좌표와 비교하기.
			int startCol = viewX / tileWidth;
			// The cache spans cacheCols columns from startCol; this window is compared with the
			// cached one to find what scrolled in.
			int endCol = startCol + cacheCols - 1;
			int startRow = viewY / tileHeight;
			int endRow = startRow + cacheRows - 1;

			if (needsRender)
			{
				// Tile을 Cache에 복사하기.
				needsRender = false;

				cacheGraphics.setColor(backgroundColor);
				cacheGraphics.fillRect(0, 0, cacheWidth, cacheHeight);

				renderCache(startCol, startRow, endCol, endRow);

				cachedStartCol = startCol;
				cachedEndCol = endCol;
				cachedStartRow = startRow;
				cachedEndRow = endRow;
			}

			// 가로방향에 대해 검사.
			if (cachedStartCol != startCol)
			{
				int newStartCol;
				int newEndCol;

				// Scrolling left exposes columns from startCol up to the old start; scrolling
				// right exposes those after the old end. E.g. cached 3..14, new start 5 and end
				// 16: columns 15..16 are drawn into slots 3 and 4.
				if (startCol < cachedStartCol)
				{
					newStartCol = startCol;
					newEndCol = cachedStartCol - 1;

					if (newEndCol > endCol)
						newEndCol = endCol;
				}
				else
				{
					// A jump wider than the cache puts the old end before startCol, so the start
					// is clamped and the whole new range is drawn instead.
					newStartCol = cachedEndCol + 1;
					newEndCol = endCol;

					if (newStartCol < startCol)
						newStartCol = startCol;
				}

				// New columns are drawn only for the old row range; the row pass below then covers
				// new rows across the updated column range.
				renderCache(newStartCol, cachedStartRow, newEndCol, cachedEndRow);

				cachedStartCol = startCol;
				cachedEndCol = endCol;
			}

			// 세로방향에 대해 검사.
			if (cachedStartRow != startRow)
			{
				int newStartRow;
				int newEndRow;

				if (startRow < cachedStartRow)
				{
					newStartRow = startRow;
					newEndRow = cachedStartRow - 1;

					if (newEndRow > endRow)
						newEndRow = endRow;
				}
				else
				{
					newStartRow = cachedEndRow + 1;
					newEndRow = endRow;

					if (newStartRow < startRow)
						newStartRow = startRow;
				}

				// Uses cachedStartCol/EndCol as already updated by the column pass, so new rows
				// are drawn across the current columns.
				renderCache(cachedStartCol, newStartRow, cachedEndCol, newEndRow);

				cachedStartRow = startRow;
				cachedEndRow = endRow;
			}

			// 필요한 부분만 화면에 복사하기.
			// 실제 Map좌표이므로 ShakeOffset과 무관함.
			int cacheStartX = viewX % cacheWidth;
			// Where the view starts and ends inside the wrapped cache; an end not beyond the start
			// means the view crosses the cache edge on that axis. E.g. cacheWidth 192, view 176,
			// viewX 100: start 100, end 84, so 92 pixels come from the right of the cache and 84
			// from its left.
			int cacheEndX = (viewX + viewWidth) % cacheWidth;
			int cacheStartY = viewY % cacheHeight;
			int cacheEndY = (viewY + viewHeight) % cacheHeight;
			g.setColor(backgroundColor);
			g.fillRect(x, y, viewWidth, viewHeight);

			// The split pieces are clipped separately; the last setClip stays on g after paint
			// returns.
			if (cacheEndX > cacheStartX)
			{
				if (cacheEndY > cacheStartY)
				{
					g.drawImage(cacheImage,
							   -cacheStartX + x + shakeOffsetX, -cacheStartY + y + shakeOffsetY, 0);
				}
				else
				{
					// 좌상, 좌하.
					g.setClip(x + shakeOffsetX, y + shakeOffsetY, viewWidth, cacheHeight - cacheStartY);
					// The first piece shows the cache from cacheStartY down to its bottom edge.
					g.drawImage(cacheImage, -cacheStartX + x + shakeOffsetX, -cacheStartY + y + shakeOffsetY,
							  0);

					// The second piece takes the cache's top rows and draws them right below the
					// first piece.
					g.setClip(x + shakeOffsetX, cacheHeight - cacheStartY + y + shakeOffsetY, viewWidth, cacheEndY);
					g.drawImage(cacheImage, -cacheStartX + x + shakeOffsetX, cacheHeight - cacheStartY + y + shakeOffsetY,
							  0);
				}
			}
			else
			{
				if (cacheEndY > cacheStartY)
				{
					// 상우, 상좌.
					g.setClip(x + shakeOffsetX, y + shakeOffsetY, cacheWidth - cacheStartX, viewHeight);
					g.drawImage(cacheImage, -cacheStartX + x + shakeOffsetX, -cacheStartY + y + shakeOffsetY,
							  0);

					// The right-hand piece takes the cache's left columns, placed right after the
					// first piece's cacheWidth - cacheStartX pixels.
					g.setClip(cacheWidth - cacheStartX + x + shakeOffsetX, y + shakeOffsetY, cacheEndX, viewHeight);
					g.drawImage(cacheImage, cacheWidth - cacheStartX + x + shakeOffsetX, -cacheStartY + y + shakeOffsetY,
							  0);
				}
				else
				{
					// 좌상, 우상, 좌하, 우하.
					g.setClip(x + shakeOffsetX, y + shakeOffsetY, cacheWidth - cacheStartX, cacheHeight - cacheStartY);
					g.drawImage(cacheImage, -cacheStartX + x + shakeOffsetX, -cacheStartY + y + shakeOffsetY, 0);

					g.setClip(cacheWidth - cacheStartX + x + shakeOffsetX, y + shakeOffsetY, cacheEndX, cacheHeight - cacheStartY);
					g.drawImage(cacheImage, cacheWidth - cacheStartX + x + shakeOffsetX, -cacheStartY + y + shakeOffsetY, 0);

					g.setClip(x + shakeOffsetX, cacheHeight - cacheStartY + y + shakeOffsetY, cacheWidth - cacheStartX, cacheEndY);
					g.drawImage(cacheImage, -cacheStartX + x + shakeOffsetX, cacheHeight - cacheStartY + y + shakeOffsetY, 0);

					g.setClip(cacheWidth - cacheStartX + x + shakeOffsetX, cacheHeight - cacheStartY + y + shakeOffsetY, cacheEndX, cacheEndY);
					g.drawImage(cacheImage, cacheWidth - cacheStartX + x + shakeOffsetX, cacheHeight - cacheStartY + y + shakeOffsetY, 0);
				}
			}
		}
	}

	/**
	 * Type 1 draws items with the offsets paint computed; type 0 draws the tiles whose bit 7 flag
	 * is set, so they appear above whatever was drawn between the two calls.
	 */
	public void paintObjects(Graphics g, int x, int y)
	{
		if (mapType == 1)
		{
			for (int i = 0; i < itemTypes.length; i++)
			{
				ImageDrawer.drawImageTransformed(g, tileImages[getImageIndex(itemTypes[i])],
											   itemXs[i] - viewX + x + shakeOffsetX, itemYs[i] - viewY + y + shakeOffsetY,
											   getFrameIndex(itemTypes[i]));
			}
		}
		else
		{
			// Layer 1을 Rendering한다.
			paintLayer(g, x, y, true);
		}
	}

	/// Cache 없이 화면에 보이는 Tile을 직접 그린다.
	public void paintLayer(Graphics g, int x, int y, boolean layer1)
	{
		// 현재 화면 Pixel좌표 -> Tile Column/Row좌표.
		short startCol = toColumn(viewX);
		short startRow = toRow(viewY);

		// 보정.
		if (startCol < 0)
			startCol = 0;
		if (startRow < 0)
			startRow = 0;

		// The extra column covers a partly visible tile at the right edge, and min keeps the loop
		// inside the grid.
		int endCol = Math.min(columns, toColumn((short)(viewX + viewWidth)) + 1);
		int endRow = Math.min(rows, toRow((short)(viewY + viewHeight)) + 1);

		for (int col = startCol; col < endCol; col++)
		{
			for (int row = startRow; row < endRow; row++)
			{
				// Still needed for the type-0 arrays, because the start is clamped only from below
				// and a start past the last column or row just skips the loop.
				if (col < 0 || row < 0 || col >= columns || row >= rows)
					continue;

				int tileX = col * tileWidth - viewX + shakeOffsetX + x;
				int tileY = row * tileHeight - viewY + shakeOffsetY + y;

				if (layer1)
				{
					// Tile numbers are stored one-based: 0 means no tile, 1..255 become frames
					// 0..254.
					int num = (overlayTileNumbers[col][row] & 0xff) - 1;

					if (num >= 0)
					{
						// Layer1에 대해서만 처리한다.
						// Tile2의 Layer 1 Flag가 켜진 경우.
						if (hasFlag(tileFlags[col][row], (byte)1))
						{
							ImageDrawer.drawSheetFrame(g, tileImages[getImageIndex(tileImageIds[col][row])], num, tileWidth, tileHeight,
													 getFlagValue(tileFlags[col][row], (byte)1),
													 tileX, tileY);
						}
					}
				}
				else
				{
					int num;

					// The first tile takes its image from the low nibble of the image id byte and
					// bits 0-2 of the flags.
					num = (baseTileNumbers[col][row] & 0xff) - 1;
					if (num >= 0)
					{
						// Layer0에 대해서만 처리한다.
						ImageDrawer.drawSheetFrame(g, tileImages[getFrameIndex(tileImageIds[col][row])], num, tileWidth, tileHeight,
												 getFlagValue(tileFlags[col][row], (byte)0),
												 tileX, tileY);
					}

					// The second tile takes its image from the high nibble and bits 4-6; here it
					// is drawn only when bit 7 is clear, leaving bit-7 tiles for the layer1 pass.
					num = (overlayTileNumbers[col][row] & 0xff) - 1;
					if (num >= 0)
					{
						// Layer0에 대해서만 처리한다.
						if (!hasFlag(tileFlags[col][row], (byte)1))
						{
							ImageDrawer.drawSheetFrame(g, tileImages[getImageIndex(tileImageIds[col][row])], num, tileWidth, tileHeight,
													 getFlagValue(tileFlags[col][row], (byte)1),
													 tileX, tileY);
						}
					}
				}
			}
		}
	}

	/**
	 * Redraws an inclusive tile range into its wrapped cache slots; each slot is cleared to the
	 * background first, so out-of-map tiles stay blank instead of keeping old pixels.
	 */
	public void renderCache(int startCol, int startRow, int endCol, int endRow)
	{
		cacheGraphics.setColor(backgroundColor);

		for (int col = startCol; col <= endCol; col++)
		{
			// Slot index modulo cacheCols is what lets scrolled-in columns replace columns that
			// have left the view.
			int cacheX = (col % cacheCols) * tileWidth;

			for (int row = startRow; row <= endRow; row++)
			{
				int cacheY = (row % cacheRows) * tileHeight;

				// Cache의 해당 Tile 영역에 Clipping.
				cacheGraphics.setClip(cacheX, cacheY, tileWidth, tileHeight);
				cacheGraphics.fillRect(cacheX, cacheY, tileWidth, tileHeight);

				// The check comes after the fill so that out-of-map slots are cleared but read no
				// array.
				if (col < 0 || col >= columns || row < 0 || row >= rows)
					continue;

                int num = (baseTileNumbers[col][row] & 0xff) - 1;

				if (num >= 0)
				{
					// CacheImage이므로 상대좌표로 복사한다.
					ImageDrawer.drawSheetFrame(cacheGraphics, tileImages[getFrameIndex(tileImageIds[col][row])], num, tileWidth, tileHeight,
											 getFlagValue(tileFlags[col][row], (byte)0), cacheX, cacheY);
				}

				num = (overlayTileNumbers[col][row] & 0xff) - 1;

				if (num >= 0)
				{
					// CacheImage이므로 상대좌표로 복사한다.
					ImageDrawer.drawSheetFrame(cacheGraphics, tileImages[getImageIndex(tileImageIds[col][row])], num, tileWidth, tileHeight,
											 getFlagValue(tileFlags[col][row], (byte)1), cacheX, cacheY);
				}
			}
		}
	}

	/**
	 * Layer 0 tests bit 3 of the flag byte and any other index tests bit 7.
	 */
	private boolean hasFlag(byte value, byte layerIndex)
	{
		if (layerIndex == 0)
		{
			if ((((value & 0xff) >> 3) & 1) == 1)
				return true;
			else
				return false;
		}
		else
		{
			if ((((value & 0xff) >> 7) & 1) == 1)
				return true;
			else
				return false;
		}
	}

	// Layer별 3bit 값 반환.
	private int getFlagValue(byte value, byte layerIndex)
	{
		if (layerIndex == 0)
			return (value & 7);
		else
			return ((value & 0xff) >> 4) & 7;
	}
	
	/**
	 * Negative pixels are rejected before dividing, since truncation would map -5 to tile 0; past
	 * the map's right or bottom edge also gives false.
	 */
	public boolean isWalkable(int pX, int pY)
	{
		if (pY < 0 || pX < 0)
			return false;
			
		int col = pX / tileWidth;
		int row = pY / tileHeight;
		
		if (col < 0 || col >= columns || row < 0 || row >= rows)
			return false;
		
		return isPassable(col, row);
	}
	
	/**
	 * Reads bit 3 with no bounds check, so callers outside isWalkable must pass a valid column and
	 * row.
	 */
	public boolean isPassable(int col, int row)
	{
		if (hasFlag(tileFlags[col][row], (byte)0))
			return false;
		else
			return true;
	}

	/**
	 * Changes bit 3, the same bit isPassable reads, and leaves the other flag bits as they are;
	 * indices are not checked.
	 */
	public void setBlocked(int col, int row, boolean blocked) 
	{
		// bit 3번째를 0으로 만드는 방법.
		// ~0x08 = 1111 0111b
		if (blocked)
			tileFlags[col][row] = (byte)(tileFlags[col][row] | 8);
		else
			tileFlags[col][row] = (byte)(tileFlags[col][row] & ~8);
	}
}
