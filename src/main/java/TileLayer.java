/*
 * Draws scrolling tile maps kept in a static table of slots, each with tile data, a sprite and an
 * optional off-screen cache image. initSlots must run first; until it does, loadSlot, allocSlot
 * and drawSlots return at once. loadSlot fills slot 0 from a header giving the map size in tiles,
 * and setScroll sets its position. drawSlots then draws each tile straight onto the target or,
 * when the cache flag is set, redraws only newly exposed rows and columns into a wrap-around cache
 * image and copies it to the screen in up to four pieces. All state is static and shared by every
 * caller.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileLayer implements Runnable {
	private static final int slotCount = 2;
	// [0] view width, [1] view height, [2] tile width, [5] tile height
	private static int[] screenInfo;
	/**
	 * Per-slot attributes: [0] and [1] must both be 1 to draw, [2] and [3] are the map size in
	 * tiles, [5] and [6] the size in pixels, [7] and [8] the cache image size, [9] to [12] the
	 * first column, first row, last column and last row now held in the cache (-1 for none), [13]
	 * and [14] the scroll, and [15] the flag bits.
	 */
	private static int[][] slotAttrs;
	private static Image[][] slotImages;
	private static Graphics[][] slotGraphics;
	/**
	 * Per slot: [0] holds tile indices row by row, [1] holds per-tile draw flags or null.
	 */
	private static byte[][][] slotData;
	private static Sprite[] slotSprites;
	private static boolean enabled = false;
	private static boolean initialized = false;
	private static int maxSlots = 4;
	private static int activeSlot = -1;
	private static int lastSlot = -1;
	/**
	 * Slot left out when drawSlots draws every slot.
	 */
	private static int skipSlot = -1;
	private static int tick = 0;

	public final void run() {
	}

	static void initSlots(int viewX, int viewY, int viewWidth,
			int viewHeight) {
		screenInfo = new int[8];
		slotAttrs = new int[maxSlots][16];
		slotData = new byte[maxSlots][2][];
		slotImages = new Image[maxSlots][1];
		slotGraphics = new Graphics[maxSlots][1];
		slotSprites = new Sprite[maxSlots];
		screenInfo[0] = 400;
		screenInfo[1] = 240;
		screenInfo[2] = 24;
		screenInfo[4] = 0;
		screenInfo[5] = 24;
		screenInfo[7] = 0;
		initialized = true;
	}

	private static final void setFlag(int slot, int mask,
			boolean on) {
		if (on) {
			slotAttrs[slot][15] |= mask;
		} else {
			slotAttrs[slot][15] &= ~mask;
		}
	}

	/**
	 * Fills slot 0, reusing the slot's cache image when it already has the needed size. If
	 * creating the image throws, flag 4 stays clear and the slot is drawn tile by tile instead.
	 */
	static void loadSlot(int layer, byte[] header,
			byte[] tiles, byte[] tileFlags,
			Sprite sprite, boolean cacheEnabled, int modeX,
			int modeY, int modeOrigin) {
		int wrapY = 0;
		int wrapX = 0;
		int origin = 16;
		int cacheSlot = 0;
		int slot = 0;
		if (!initialized)
			return;
		// Clears the attributes, data and sprite but keeps the image arrays, so the size check
		// below can reuse the cache.
		allocSlot(slot, false);
		slotData[slot][0] = tiles;
		slotData[slot][1] = tileFlags;
		slotAttrs[slot][2] = GameScreen.readShort(header, 0);
		slotAttrs[slot][3] = GameScreen.readShort(header, 2);
		slotAttrs[slot][5] = (slotAttrs[slot][2] * screenInfo[2]);
		slotAttrs[slot][6] = (slotAttrs[slot][3] * screenInfo[5]);
		slotSprites[slot] = sprite;
		if (cacheSlot > -1)
			try {
				// cache image: view size rounded up to whole tiles plus one tile
				int rest = screenInfo[0] % screenInfo[2];
				slotAttrs[slot][7] = (screenInfo[0] - rest + (1 + (rest != 0 ? 1
						: 0))
						* screenInfo[2]);
				// With a 400 by 240 view and 24 pixel tiles: 400 % 24 is 16, giving 384 + 48 = 432
				// wide; 240 % 24 is 0, giving 240 + 24 = 264 high.
				rest = screenInfo[1] % screenInfo[5];
				slotAttrs[slot][8] = (screenInfo[1] - rest + (1 + (rest != 0 ? 1
						: 0))
						* screenInfo[5]);
				if (cacheSlot == slot) {
					if ((slotImages[slot][0] == null)
							|| (slotImages[slot][0].getWidth() != slotAttrs[slot][7])
							|| (slotImages[slot][0].getHeight() != slotAttrs[slot][8])) {
						slotImages[slot][0] = Image.createImage(
								slotAttrs[slot][7],
								slotAttrs[slot][8]);
						slotGraphics[slot][0] = slotImages[slot][0]
								.getGraphics();
					}
				} else {
					slotImages[slot][0] = slotImages[cacheSlot][0];
					slotGraphics[slot][0] = slotGraphics[cacheSlot][0];
				}
				setFlag(slot, 4, true);
			} catch (Exception e) {
			}
		// -1 marks the cache as empty, so the first drawSlots call redraws every visible row.
		slotAttrs[slot][9] = -1;
		slotAttrs[slot][10] = -1;
		slotAttrs[slot][11] = -1;
		slotAttrs[slot][12] = -1;
		slotAttrs[slot][0] = 1;
		slotAttrs[slot][1] = 1;
		slotAttrs[slot][13] = 0;
		slotAttrs[slot][14] = 0;
		// With wrapX, wrapY and origin fixed as above, bits 16 and 32 end up set and bits 1, 2 and
		// 8 clear.
		setFlag(slot, 1, wrapX == 1);
		setFlag(slot, 16, wrapX == 0);
		setFlag(slot, 2, wrapY == 1);
		setFlag(slot, 32, wrapY == 0);
		setFlag(slot, 8, origin == 32);
	}

	static void resetSlot(int slot) {
		allocSlot(slot, true);
	}

	/**
	 * Gives the slot fresh zeroed attributes, so all its flags are clear and it is not drawn until
	 * loaded; withImage also drops its cache image.
	 */
	private static void allocSlot(int slot, boolean withImage) {
		if (!initialized)
			return;
		slotAttrs[slot] = new int[16];
		if (withImage) {
			slotImages[slot] = new Image[1];
			slotGraphics[slot] = new Graphics[1];
		}
		slotData[slot] = new byte[2][];
		slotSprites[slot] = null;
	}

	static void drawSlots(Graphics g, int x, int y, int slot) {
		if (!initialized) {
			return;
		}
		int viewWidth = screenInfo[0];
		int viewHeight = screenInfo[1];
		// -1 draws each slot in turn except skipSlot.
		if (slot == -1) {
			for (int j = 0; j < maxSlots; j++)
				if (j != skipSlot) {
					drawSlots(g, x, y, j);
				}
			return;
		}
		if ((slotAttrs[slot][0] != 1)
				|| (slotAttrs[slot][1] != 1))
			return;
		int scrollX = slotAttrs[slot][13];
		int scrollY = slotAttrs[slot][14];
		if ((slotAttrs[slot][15] & 0x4) != 0) {
			int clipX = 0;
			int clipY = 0;
			int clipWidth = 0;
			int clipHeight = 0;
			if (g != null) {
				clipX = g.getClipX();
				clipY = g.getClipY();
				clipWidth = g.getClipWidth();
				clipHeight = g.getClipHeight();
			}
			int tileX = scrollX;
			int tileY = scrollY;
			// Integer division truncates toward zero, so a negative scroll is pushed back a tile
			// first: -10 becomes -34, giving column -1 rather than 0.
			if (scrollX < 0) {
				tileX -= screenInfo[2];
			}
			if (scrollY < 0) {
				tileY -= screenInfo[5];
			}
			int firstCol = tileX / screenInfo[2];
			int firstRow = tileY / screenInfo[5];
			// The cache holds [7] / tile width columns, 432 / 24 = 18 with the default sizes, so
			// the range runs from firstCol to firstCol + 17.
			int lastCol = firstCol + slotAttrs[slot][7] / screenInfo[2] - 1;
			int lastRow = firstRow + slotAttrs[slot][8]
					/ screenInfo[5] - 1;
			// only the rows and columns that scrolled into view are redrawn into the cache
			int rowStart = 0;
			int rowEnd = 0;
			if ((slotAttrs[slot][10] != firstRow)
					|| (slotAttrs[slot][12] != lastRow)) {
				// If the view moved up, the new rows sit before the cached ones, otherwise after
				// them; with no overlap all rows are redrawn. Example: cached rows 0 to 10 with
				// the view now at 1 to 11 give row 11 only.
				if ((slotAttrs[slot][10] >= firstRow)
						&& (slotAttrs[slot][12] >= lastRow))
					if (slotAttrs[slot][10] > lastRow) {
						rowStart = firstRow;
						rowEnd = lastRow;
					} else {
						rowStart = firstRow;
						rowEnd = slotAttrs[slot][10] - 1;
					}
				else if (slotAttrs[slot][12] < firstRow) {
					rowStart = firstRow;
					rowEnd = lastRow;
				} else {
					rowStart = slotAttrs[slot][12] + 1;
					rowEnd = lastRow;
				}
			}
			if ((slotAttrs[slot][9] != firstCol)
					|| (slotAttrs[slot][11] != lastCol)) {
				int colStart;
				int colEnd;
				if ((slotAttrs[slot][9] >= firstCol)
						&& (slotAttrs[slot][11] >= lastCol))
					if (slotAttrs[slot][9] > lastCol) {
						colStart = firstCol;
						colEnd = lastCol;
					} else {
						colStart = firstCol;
						colEnd = slotAttrs[slot][9] - 1;
					}
				else if (slotAttrs[slot][11] < firstCol) {
					colStart = firstCol;
					colEnd = lastCol;
				} else {
					colStart = slotAttrs[slot][11] + 1;
					colEnd = lastCol;
				}
				// Counts passed to drawSlotTiles are one less than the number drawn. New columns
				// are drawn only over the rows that the row update below does not redraw, so the
				// corner is not drawn twice.
				int rowCount = lastRow - firstRow;
				int startRow = firstRow;
				if ((slotAttrs[slot][10] != firstRow)
						|| (slotAttrs[slot][12] != lastRow)) {
					if ((slotAttrs[slot][10] >= firstRow)
							&& (slotAttrs[slot][12] >= lastRow)) {
						rowCount -= rowEnd - rowStart + 1;
						startRow += rowEnd - rowStart + 1;
					} else {
						rowCount -= rowEnd - rowStart + 1;
					}
				}
				if (rowCount >= 0) {
					drawSlotTiles(slotGraphics[slot][0], slot, colStart,
							startRow, colEnd - colStart, rowCount, 0, 0);
				}
				slotAttrs[slot][9] = firstCol;
				slotAttrs[slot][11] = lastCol;
			}
			if ((slotAttrs[slot][10] != firstRow)
					|| (slotAttrs[slot][12] != lastRow)) {
				drawSlotTiles(slotGraphics[slot][0], slot, firstCol, rowStart,
						lastCol - firstCol, rowEnd - rowStart, 0, 0);
				slotAttrs[slot][10] = firstRow;
				slotAttrs[slot][12] = lastRow;
			}
			// Without wrapping or flag 16, the scroll is clamped to the map and the difference
			// moves the destination instead; otherwise a negative scroll is raised by whole cache
			// widths so the modulo below stays non-negative (the same holds for Y with bits 2 and
			// 32).
			if (g != null) {
				boolean clamped = false;
				int edgeFlags = (slotAttrs[slot][15] & 0x11) != 0 ? 1
						: 0;
				if (edgeFlags == 0) {
					if (scrollX < 0) {
						x -= scrollX;
						scrollX = 0;
						clamped = true;
					} else if (scrollX > slotAttrs[slot][5] - viewWidth) {
						x -= scrollX - (slotAttrs[slot][5] - viewWidth);
						scrollX = slotAttrs[slot][5] - viewWidth;
						clamped = true;
					}
				} else {
					while (scrollX < 0)
						scrollX += slotAttrs[slot][7];
				}
				edgeFlags = (slotAttrs[slot][15] & 0x22) != 0 ? 1
						: 0;
				if (edgeFlags == 0) {
					if (scrollY < 0) {
						y -= scrollY;
						scrollY = 0;
						clamped = true;
					} else if (scrollY > slotAttrs[slot][6] - viewHeight) {
						y -= scrollY - (slotAttrs[slot][6] - viewHeight);
						scrollY = slotAttrs[slot][6] - viewHeight;
						clamped = true;
					}
				} else {
					while (scrollY < 0) {
						scrollY += slotAttrs[slot][8];
					}
				}
				// The cache is a ring in which map pixel p lives at p % cache size; when the
				// view's end falls before its start it wraps and is drawn in pieces. Example: with
				// a cache 432 wide, scroll 100 and view 400, the end is 68, so 332 pixels from 100
				// go to x and 68 pixels from 0 go to x + 332.
				int srcX = scrollX % slotAttrs[slot][7];
				int srcY = scrollY % slotAttrs[slot][8];
				int endX = (scrollX + viewWidth)
						% slotAttrs[slot][7];
				int endY = (scrollY + viewHeight)
						% slotAttrs[slot][8];
				// The caller's clip is set again before each piece, since drawTiled calls clipRect
				// on it.
				GameScreen.setClip(g, clipX, clipY, clipWidth,
						clipHeight);
				if (endX > srcX) {
					if (endY > srcY) {
						drawTiled(g, slot, srcX, srcY, viewWidth, viewHeight,
								x, y, clamped);
					} else {
						drawTiled(g, slot, srcX, srcY, viewWidth, viewHeight
								- endY, x, y, clamped);

						GameScreen.setClip(g, clipX, clipY, clipWidth,
								clipHeight);

						drawTiled(g, slot, srcX, 0, viewWidth, endY,
								x, viewHeight - endY + y, clamped);
					}
				} else if (endY > srcY) {
					drawTiled(g, slot, srcX, srcY, viewWidth - endX, viewHeight,
							x, y, clamped);

					GameScreen.setClip(g, clipX, clipY, clipWidth,
							clipHeight);

					drawTiled(g, slot, 0, srcY, endX, viewHeight, viewWidth
							- endX + x, y, clamped);
				} else {
					drawTiled(g, slot, srcX, srcY, viewWidth - endX, viewHeight
							- endY, x, y, clamped);

					GameScreen.setClip(g, clipX, clipY, clipWidth,
							clipHeight);

					drawTiled(g, slot, srcX, 0, viewWidth - endX, endY,
							x, y + viewHeight - endY, clamped);

					GameScreen.setClip(g, clipX, clipY, clipWidth,
							clipHeight);

					drawTiled(g, slot, 0, srcY, endX, viewHeight - endY,
							x + viewWidth - endX, y, clamped);

					GameScreen.setClip(g, clipX, clipY, clipWidth,
							clipHeight);

					drawTiled(g, slot, 0, 0, endX, endY, x + viewWidth
							- endX, y + viewHeight - endY, clamped);
				}

				GameScreen.setClip(g, clipX, clipY, clipWidth,
						clipHeight);
			}
			return;
		}
		// Without a cache, the visible tiles are drawn straight onto g, shifted by the part of a
		// tile scrolled past.
		if (g != null) {
			int tileX = scrollX;
			int tileY = scrollY;
			if (scrollX < 0) {
				tileX -= screenInfo[2];
			}
			if (scrollY < 0) {
				tileY -= screenInfo[5];
			}
			int col = tileX / screenInfo[2];
			int row = tileY / screenInfo[5];
			int cols;
			// cols and rows round up, and drawSlotTiles draws one more than it is passed, so a
			// view starting mid-tile is still covered: 400 / 24 gives 17, drawn as 18 columns.
			if ((cols = viewWidth / screenInfo[2])
					* screenInfo[2] < viewWidth) {
				cols++;
			}
			int rows;
			if ((rows = viewHeight / screenInfo[5])
					* screenInfo[5] < viewHeight) {
				rows++;
			}
			int drawX = col * screenInfo[2] - scrollX + x;
			int drawY = row * screenInfo[5] - scrollY + y;

			drawSlotTiles(g, slot, col, row, cols, rows, drawX, drawY);
		}
	}

	private static void drawTiled(Graphics g, final int slot,
			final int srcX, final int srcY, final int width,
			final int height, final int dstX, final int dstY,
			final boolean clamped) {
		// Places the cache so that its point srcX, srcY lands on dstX, dstY; a clamped draw also
		// skips pieces wholly off the canvas and clips to the canvas.
		if (clamped) {
			if ((dstX > GameScreen.canvasWidth)
					|| (dstY > GameScreen.canvasHeight)
					|| (dstX + width < 0)
					|| (dstY + height < 0))
				return;
			GameScreen.clipRect(g, dstX, dstY, width, height);

			GameScreen.clipRect(g, 0, 0, GameScreen.canvasWidth,
					GameScreen.canvasHeight);

			g.drawImage(slotImages[slot][0], dstX - srcX, dstY - srcY, 0);
		} else {
			GameScreen.clipRect(g, dstX, dstY, width, height);

			g.drawImage(slotImages[slot][0], dstX - srcX, dstY - srcY, 0);
		}
	}

	/**
	 * Draws columns col to col + colCount and rows row to row + rowCount inclusive. For the cache,
	 * positions are taken modulo the cache size: column -1 gives -24 % 432 = -24, then 408.
	 */
	private static void drawSlotTiles(Graphics g, int slot, int col, int row,
			int colCount, int rowCount, int startX, int startY) {
		int originX;
		int originY;
		int buffered = (slotAttrs[slot][15] & 0x4) != 0 ? 1 : 0;
		int wrapCols = (slotAttrs[slot][15] & 0x1) != 0 ? 1 : 0;
		int wrapRows = (slotAttrs[slot][15] & 0x2) != 0 ? 1 : 0;
		int tilesPerRow = slotAttrs[slot][2];
		int tilesPerCol = slotAttrs[slot][3];
		byte[] tileIndices = slotData[slot][0];
		byte[] tileFlags = slotData[slot][1];
		int tileWidth = screenInfo[2];
		int tileHeight = screenInfo[5];
		if (buffered != 0) {
			originX = (col * screenInfo[2]) % slotAttrs[slot][7]
					+ startX;
			originY = (row * screenInfo[5]) % slotAttrs[slot][8]
					+ startY;
			if (originX < 0) {
				originX += slotAttrs[slot][7];
			}
			if (originY < 0) {
				originY += slotAttrs[slot][8];
			}
		} else {
			originX = startX;
			originY = startY;
		}
		// Wrapping moves the start into the map. Otherwise, unless flag 16 is set, the range is
		// cut to the map, moving the origin right past columns left of 0 and returning when
		// nothing is left (rows likewise with bits 2 and 32).
		if (wrapCols != 0) {
			while (col < 0) {
				col += tilesPerRow;
			}

			while (col >= tilesPerRow) {
				col -= tilesPerRow;
			}
		} else if (((slotAttrs[slot][15] & 0x10) != 0 ? 1
				: 0) == 0) {
			if (col < 0) {
				originX -= col * tileWidth;
				colCount += col;
				col = 0;

				if ((buffered != 0) && (originX >= slotAttrs[slot][7])) {
					originX = 0;
				}
			}
			if (col + colCount >= tilesPerRow) {
				colCount = tilesPerRow - col - 1;
			}

			if (colCount < 0) {
				return;
			}
		}
		if (wrapRows != 0) {
			while (row < 0) {
				row += tilesPerCol;
			}

			while (row >= tilesPerCol) {
				row -= tilesPerCol;
			}
		} else if (((slotAttrs[slot][15] & 0x20) != 0 ? 1
				: 0) == 0) {
			if (row < 0) {
				originY -= row * tileHeight;
				rowCount += row;
				row = 0;
				if ((buffered != 0) && (originY >= slotAttrs[slot][8])) {
					originY = 0;
				}
			}

			if (row + rowCount >= tilesPerCol) {
				rowCount = tilesPerCol - row - 1;
			}

			if (rowCount < 0)
				return;
		}
		int drawY = originY;

		while ((rowCount--) >= 0) {
			int drawX = originX;
			int remaining = colCount;
			int column = col;

			while ((remaining--) >= 0) {
				int index = column + (row * tilesPerRow);
				int tile;
				// Byte value 255 marks an empty cell, as does an index past the data.
				if ((index < tileIndices.length)
						&& ((tile = tileIndices[index] & 0xFF) != 255)) {
					int flags = tileFlags == null ? 0 : tileFlags[index] & 0xFF;
					if (slotSprites[slot].getDrawMode() == 0) {
						slotSprites[slot].drawFrame(g, tile, drawX, drawY, flags);
					} else {
						// flipped tiles are anchored at the opposite edge
						int flippedX = drawX;
						int flippedY = drawY;
						if ((flags & 0x1) != 0) {
							flippedX += tileWidth;
						}
						if ((flags & 0x2) != 0) {
							flippedY += tileHeight;
						}
						slotSprites[slot].drawFrameAt(g, tile, flippedX, flippedY,
								flags, 0, 0);
					}
				}
				drawX += tileWidth;
				// At the map edge a row ends unless columns wrap; in the cache, the drawing
				// position wraps to 0 at its width.
				if (++column >= tilesPerRow) {
					if (wrapCols == 0)
						break;
					column = 0;
				}
				if (buffered != 0) {
					if (drawX >= slotAttrs[slot][7])
						drawX = 0;
				}
			}
			drawY += tileHeight;
			// Reaching the map bottom without row wrapping ends the whole draw.
			if (++row >= tilesPerCol) {
				if (wrapRows == 0)
					return;
				row = 0;
			}
			if (buffered != 0) {
				if (drawY >= slotAttrs[slot][8])
					drawY = 0;
			}
		}
	}

	/**
	 * Stores the scroll of slot 0; flags 16 and 32 clamp it so the view stays inside the map.
	 * Example: with a map 1200 wide and a view 400 wide, scroll 900 becomes 800.
	 */
	static final void setScroll(int layer, int scrollX, int scrollY) {
		slotAttrs[0][13] = scrollX;
		// flag 8: vertical position counted from the bottom
		slotAttrs[0][14] = ((slotAttrs[0][15] & 0x8) != 0)
				? slotAttrs[0][6] - screenInfo[1] - scrollY
				: scrollY;
		if (((slotAttrs[0][15] & 0x10) != 0 ? 1 : 0) != 0) {
			if (slotAttrs[0][13] < 0) {
				slotAttrs[0][13] = 0;
			} else if (slotAttrs[0][13] + screenInfo[0] > slotAttrs[0][5]) {
				slotAttrs[0][13] = (slotAttrs[0][5]
						- screenInfo[0]);
			}
		}
		if (((slotAttrs[0][15] & 0x20) != 0 ? 1 : 0) != 0) {
			if (slotAttrs[0][14] < 0) {
				slotAttrs[0][14] = 0;
			} else if (slotAttrs[0][14] + screenInfo[1] > slotAttrs[0][6]) {
				slotAttrs[0][14] = (slotAttrs[0][6]
						- screenInfo[1]);
			}
		}
	}
}
