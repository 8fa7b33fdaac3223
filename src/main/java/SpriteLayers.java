import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Up to four tile map layers on an 800x480 screen with 48x48 tiles. Each has a position and flags,
 * and a buffered layer keeps an off-screen image that is updated only where new tiles come into
 * view.
 */
final class SpriteLayers implements Runnable {
   // Number of layer slots
   private static final int layerCount = 3;

   private static int currentSlot = -1;

   // Initialization state
   private static boolean initialized = false;
   private static boolean ready = false;

   // Max number of slots
   private static int slotCount = 4;

   private static int lastSlot = -1;

   // Excluded slot (won't be drawn)
   private static int excludedSlot = -1;

   private static int frame = 0;

   // Screen dimensions: [0]=width, [1]=height, [2]=tileWidth, [4]=0, [5]=tileHeight, [7]=0
   private static int[] screenSize;

   // Per-slot attributes:
   // [0]/[1]=active when both are 1, [2]/[3]=map columns/rows, [5]/[6]=map size in pixels,
   // [7]/[8]=buffer size, [9]/[11]=buffered column range, [10]/[12]=buffered row range,
   // [13]=x, [14]=y, [15]=flags (1=wrap X, 2=wrap Y, 4=buffered, 8=flip Y, 16=clamp X, 32=clamp Y)
   private static int[][] slotAttributes;

   // Per-slot data: [0]=tileIndices, [1]=flags
   private static byte[][][] slotData;

   // Per-slot rendered images (for buffered slots)
   private static Image[][] slotImages;
   private static Graphics[][] slotGraphics;

   // Per-slot renderers
   private static SpriteRenderer[] slotRenderers;

   // Not used
   public final void run() {}

   // Leaves all layer state unchanged
   static void clearState() {
      try {
         for(int i = 0; i < layerCount; i++) {
         }

         boolean flagValue = GameScreen.flag;
      } catch(Exception e) {}
   }

   // Allocate all slot arrays; the arguments are not used
   static void allocate(int width, int height, int tileW, int tileH) {
      // Must run before setSlot, resetSlot and draw, which do nothing while ready is false.
      // setPosition has no such check.
      screenSize = new int[8];
      slotAttributes = new int[slotCount][16];
      slotData = new byte[slotCount][2][];
      slotImages = new Image[slotCount][1];
      slotGraphics = new Graphics[slotCount][1];
      slotRenderers = new SpriteRenderer[slotCount];
      screenSize[0] = 800;
      screenSize[1] = 480;
      screenSize[2] = 48;
      screenSize[4] = 0;
      screenSize[5] = 48;
      screenSize[7] = 0;
      ready = true;
   }

   // Set or clear a flag bit for a slot
   private static final void setFlag(int slot, int bit, boolean value) {
      if(value) {
         slotAttributes[slot][15] |= bit;
      } else {
         slotAttributes[slot][15] &= ~bit;
      }
   }

   // Load tile data into a slot
   // Header data (columns and rows)
   // Tile index map
   // Tile flags map
   // The last four arguments are not used
   static void setSlot(int slot, byte[] header, byte[] tiles, byte[] flags,
                        SpriteRenderer renderer, boolean allocate,
                        int layerBuf, int tileW, int tileH) {
      // The layout options are fixed
      int wrapModeY = 0;
      int wrapModeX = 0;
      int layoutFlags = 16;
      int bufferSlot = -1;

      if(!ready) {
         return;
      }

      // Clear slot first
      resetSlot(slot, false);

      // Store tile data
      slotData[slot][0] = tiles;
      slotData[slot][1] = flags;

      // Read column and row counts from header
      slotAttributes[slot][2] = GameScreen.readShort(header, 0);
      slotAttributes[slot][3] = GameScreen.readShort(header, 2);

      // Compute and store the map size in pixels
      slotAttributes[slot][5] = slotAttributes[slot][2] * screenSize[2];
      slotAttributes[slot][6] = slotAttributes[slot][3] * screenSize[5];

      // Store renderer
      slotRenderers[slot] = renderer;

      // A buffered slot needs a rendered buffer
      if(bufferSlot > -1) {
         try {
            // Buffer covers the screen plus one or two extra tiles
            int remW = screenSize[0] % screenSize[2];
            slotAttributes[slot][7] = screenSize[0] - remW + (1 + ((remW != 0) ? 1 : 0)) * screenSize[2];

            int remH = screenSize[1] % screenSize[5];
            slotAttributes[slot][8] = screenSize[1] - remH + (1 + ((remH != 0) ? 1 : 0)) * screenSize[5];

            // Allocate rendered buffer image
            if(bufferSlot == slot) {
               if(slotImages[slot][0] == null
                  || slotImages[slot][0].getWidth() != slotAttributes[slot][7]
                  || slotImages[slot][0].getHeight() != slotAttributes[slot][8]) {
                  slotImages[slot][0] = Image.createImage(slotAttributes[slot][7], slotAttributes[slot][8]);
                  slotGraphics[slot][0] = slotImages[slot][0].getGraphics();
               }
            } else {
               // Share buffer with another slot
               slotImages[slot][0] = slotImages[bufferSlot][0];
               slotGraphics[slot][0] = slotGraphics[bufferSlot][0];
            }

            // Mark the slot as buffered
            setFlag(slot, 4, true);
         } catch(Exception e) {}
      }

      // Nothing buffered yet
      slotAttributes[slot][9] = -1;
      slotAttributes[slot][10] = -1;
      slotAttributes[slot][11] = -1;
      slotAttributes[slot][12] = -1;

      // Mark active and start at the origin
      slotAttributes[slot][0] = 1;
      slotAttributes[slot][1] = 1;
      slotAttributes[slot][13] = 0;
      slotAttributes[slot][14] = 0;

      // Set wrap, clamp and flip flags
      setFlag(slot, 1, wrapModeX == 1);     // wrap X
      setFlag(slot, 16, wrapModeX == 0);    // clamp X
      setFlag(slot, 2, wrapModeY == 1);     // wrap Y
      setFlag(slot, 32, wrapModeY == 0);    // clamp Y
      setFlag(slot, 8, layoutFlags == 32);  // flip Y
   }

   // Clear a slot including its buffer
   static void clearSlot(int slot) {
      resetSlot(slot, true);
   }

   // Reset slot data and optionally images
   private static void resetSlot(int slot, boolean clearImages) {
      if(!ready) {
         return;
      }
      // The new array zeroes [0] and [1], so the slot stays inactive until setSlot runs again.
      slotAttributes[slot] = new int[16];
      if(clearImages) {
         slotImages[slot] = new Image[1];
         slotGraphics[slot] = new Graphics[1];
      }
      slotData[slot] = new byte[2][];
      slotRenderers[slot] = null;
   }

   // Draw a layer slot
   // Graphics context (null only updates the buffer)
   // Offset X
   // Offset Y
   // Slot index (-1 = draw all layers except the excluded one)
   static void draw(Graphics g, int offsetX, int offsetY, int slot) {
      if(!ready) {
         return;
       }

      int screenW = screenSize[0];
      int screenH = screenSize[1];

      // Index -1: draw all layers
      if(slot == -1) {
         // Slots are painted in index order, so a higher slot covers a lower one.
         for(int i = 0; i < slotCount; i++) {
            if(i != excludedSlot) {
               draw(g, offsetX, offsetY, i);
            }
         }
         return;
      }

      // Check if slot is active
      if(slotAttributes[slot][0] != 1 || slotAttributes[slot][1] != 1) {
         return;
      }

      // Get slot position
      int slotX = slotAttributes[slot][13];
      int slotY = slotAttributes[slot][14];

      // Position used for the blit
      int wrapX = slotX;
      int wrapY = slotY;

      // ---- Buffered slot ----
      if((slotAttributes[slot][15] & 4) != 0) {
         int clipX;
         int clipY;
         int clipW;
         int clipH;

         // Save current clip if graphics context provided
         clipX = 0;
         clipY = 0;
         clipW = 0;
         clipH = 0;
         if(g != null) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
         }

         // Shift negative positions down by a tile before dividing
         int px = slotX;
         int py = slotY;
         // Java division truncates toward zero, so -10 / 48 is 0. Subtracting a tile first gives
         // -58 / 48 = -1, the tile actually under the left edge.
         if(slotX < 0) {
            px -= screenSize[2];
         }
         if(slotY < 0) {
            py -= screenSize[5];
         }

         // Compute visible tile range
         int startTileX = px / screenSize[2];
         int startTileY = py / screenSize[5];
         // For example, start column 3 with an 864 px buffer gives 3 + 18 - 1 = 20.
         int endTileX = startTileX + slotAttributes[slot][7] / screenSize[2] - 1;
         int endTileY = startTileY + slotAttributes[slot][8] / screenSize[5] - 1;

         // ---- Only redraw tiles that became visible ----

         int redrawStartRow = 0;
         int redrawStartCol = 0;
         int redrawEndRow = 0;
         int redrawEndCol = 0;

         // Find the newly visible rows
         if(slotAttributes[slot][10] != startTileY || slotAttributes[slot][12] != endTileY) {
            if(slotAttributes[slot][10] >= startTileY && slotAttributes[slot][12] >= endTileY) {
               if(slotAttributes[slot][10] > endTileY) {
                  redrawStartRow = startTileY;
                  redrawEndRow = endTileY;
               } else {
                  redrawStartRow = startTileY;
                  redrawEndRow = slotAttributes[slot][10] - 1;
               }
            } else if(slotAttributes[slot][12] < startTileY) {
               redrawStartRow = startTileY;
               redrawEndRow = endTileY;
            } else {
               redrawStartRow = slotAttributes[slot][12] + 1;
               redrawEndRow = endTileY;
            }
         }

         // Find the newly visible columns
         if(slotAttributes[slot][9] != startTileX || slotAttributes[slot][11] != endTileX) {
            if(slotAttributes[slot][9] >= startTileX && slotAttributes[slot][11] >= endTileX) {
               if(slotAttributes[slot][9] > endTileX) {
                  redrawStartCol = startTileX;
                  redrawEndCol = endTileX;
               } else {
                  redrawStartCol = startTileX;
                  redrawEndCol = slotAttributes[slot][9] - 1;
               }
            } else if(slotAttributes[slot][11] < startTileX) {
               redrawStartCol = startTileX;
               redrawEndCol = endTileX;
            } else {
               redrawStartCol = slotAttributes[slot][11] + 1;
               redrawEndCol = endTileX;
            }

            // Rows for the new columns, leaving out the rows redrawn below
            int rowCount = endTileY - startTileY;
            int startRow = startTileY;
            if(slotAttributes[slot][10] != startTileY || slotAttributes[slot][12] != endTileY) {
               if(slotAttributes[slot][10] >= startTileY && slotAttributes[slot][12] >= endTileY) {
                  rowCount -= redrawEndRow - redrawStartRow + 1;
                  startRow += redrawEndRow - redrawStartRow + 1;
               } else {
                  rowCount -= redrawEndRow - redrawStartRow + 1;
               }
            }

            // Redraw the new columns
            if(rowCount >= 0) {
               drawTiles(slotGraphics[slot][0], slot,
                  redrawStartCol, startRow,
                  redrawEndCol - redrawStartCol,
                  rowCount,
                  0, 0);
            }

            slotAttributes[slot][9] = startTileX;
            slotAttributes[slot][11] = endTileX;
         }

         // Redraw the new rows
         if(slotAttributes[slot][10] != startTileY || slotAttributes[slot][12] != endTileY) {
            drawTiles(slotGraphics[slot][0], slot,
               startTileX, redrawStartRow,
               endTileX - startTileX,
               redrawEndRow - redrawStartRow,
               0, 0);
            slotAttributes[slot][10] = startTileY;
            slotAttributes[slot][12] = endTileY;
         }

         // ---- Blit buffer to graphics ----
         if(g != null) {
            boolean clamped = false;

            // Boundary clamping
            if((slotAttributes[slot][15] & 17) == 0) {
               if(slotX < 0) {
                  offsetX -= slotX;
                  wrapX = 0;
                  clamped = true;
               } else if(slotX > slotAttributes[slot][5] - screenW) {
                  offsetX -= slotX - (slotAttributes[slot][5] - screenW);
                  wrapX = slotAttributes[slot][5] - screenW;
                  clamped = true;
               }
            } else {
               // Java % keeps the sign of the left operand, so the position must be made
               // non-negative before the modulo below.
               while(wrapX < 0) {
                  wrapX += slotAttributes[slot][7];
               }
            }

            if((slotAttributes[slot][15] & 34) == 0) {
               if(slotY < 0) {
                  offsetY -= slotY;
                  wrapY = 0;
                  clamped = true;
               } else if(slotY > slotAttributes[slot][6] - screenH) {
                  offsetY -= slotY - (slotAttributes[slot][6] - screenH);
                  wrapY = slotAttributes[slot][6] - screenH;
                  clamped = true;
               }
            } else {
               while(wrapY < 0) {
                  wrapY += slotAttributes[slot][8];
               }
            }

            // Source coordinates in buffer
            int srcX = wrapX % slotAttributes[slot][7];
            int srcY = wrapY % slotAttributes[slot][8];
            int srcW = (wrapX + screenW) % slotAttributes[slot][7];
            int srcH = (wrapY + screenH) % slotAttributes[slot][8];

            // drawRegion narrows the clip, so the saved clip is restored before each part and at
            // the end.
            GameScreen.restoreClip(g, clipX, clipY, clipW, clipH);

            // Blit the wrapped buffer in up to four parts
            if(srcW > srcX) {
               if(srcH > srcY) {
                  drawRegion(g, slot, srcX, srcY, screenW, screenH, offsetX, offsetY, clamped);
               } else {
                  drawRegion(g, slot, srcX, srcY, screenW, screenH - srcH, offsetX, offsetY, clamped);
                  GameScreen.restoreClip(g, clipX, clipY, clipW, clipH);
                  drawRegion(g, slot, srcX, 0, screenW, srcH, offsetX, offsetY + (screenH - srcH), clamped);
               }
            } else if(srcH > srcY) {
               drawRegion(g, slot, srcX, srcY, screenW - srcW, screenH, offsetX, offsetY, clamped);
               GameScreen.restoreClip(g, clipX, clipY, clipW, clipH);
               drawRegion(g, slot, 0, srcY, srcW, screenH, offsetX + (screenW - srcW), offsetY, clamped);
            } else {
               drawRegion(g, slot, srcX, srcY, screenW - srcW, screenH - srcH, offsetX, offsetY, clamped);
               GameScreen.restoreClip(g, clipX, clipY, clipW, clipH);
               drawRegion(g, slot, srcX, 0, screenW - srcW, srcH, offsetX, offsetY + (screenH - srcH), clamped);
               GameScreen.restoreClip(g, clipX, clipY, clipW, clipH);
               drawRegion(g, slot, 0, srcY, srcW, screenH - srcH, offsetX + (screenW - srcW), offsetY, clamped);
               GameScreen.restoreClip(g, clipX, clipY, clipW, clipH);
               drawRegion(g, slot, 0, 0, srcW, srcH, offsetX + (screenW - srcW), offsetY + (screenH - srcH), clamped);
            }

            GameScreen.restoreClip(g, clipX, clipY, clipW, clipH);
         }
         return;
      }

      // ---- Unbuffered slot ----

      if(g != null) {
         int drawX = slotX;
         int drawY = slotY;

         // Shift negative positions down by a tile before dividing
         if(slotX < 0) {
            drawX -= screenSize[2];
         }
         if(slotY < 0) {
            drawY -= screenSize[5];
         }

         // Compute first tile and tile counts
         int startCol = drawX / screenSize[2];
         int startRow = drawY / screenSize[5];
         int cols = screenW / screenSize[2];
         int rows = screenH / screenSize[5];

         if(cols * screenSize[2] < screenW) {
            cols++;
         }
         if(rows * screenSize[5] < screenH) {
            rows++;
         }

         // Draw the tiles
         int destX = startCol * screenSize[2] - slotX + offsetX;
         int destY = startRow * screenSize[5] - slotY + offsetY;
         drawTiles(g, slot, startCol, startRow, cols, rows, destX, destY);
      }
   }

   // Draw a rectangular region from the rendered buffer to the graphics context
   private static void drawRegion(Graphics g, int slot,
                                   int srcX, int srcY,
                                   int w, int h,
                                   int destX, int destY,
                                   boolean clamped) {
      // When clamped, parts wholly outside the canvas are skipped.
      if(clamped) {
         if(destX <= GameScreen.canvasWidth
            && destY <= GameScreen.canvasHeight
            && destX + w >= 0 && destY + h >= 0) {
            GameScreen.setClip(g, destX, destY, w, h);
            GameScreen.setClip(g, 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
            // Drawing the whole image at destX - srcX puts buffer pixel srcX at destX.
            g.drawImage(slotImages[slot][0], destX - srcX, destY - srcY, 0);
         }
      } else {
         GameScreen.setClip(g, destX, destY, w, h);
         g.drawImage(slotImages[slot][0], destX - srcX, destY - srcY, 0);
      }
   }

   // Draw a grid of tiles from a slot's tile data
   // Graphics context
   // Slot index
   // Starting tile column
   // Starting tile row
   // Tiles to draw in X, minus one
   // Tiles to draw in Y, minus one
   // Destination X (in pixels)
   // Destination Y (in pixels)
   private static void drawTiles(Graphics g, int slot,
                                   int startCol, int startRow,
                                   int tilesX, int tilesY,
                                   int destX, int destY) {
      boolean buffered = (slotAttributes[slot][15] & 4) != 0;
      boolean wrapCols = (slotAttributes[slot][15] & 1) != 0;
      boolean wrapRows = (slotAttributes[slot][15] & 2) != 0;

      int totalCols = slotAttributes[slot][2];
      int totalRows = slotAttributes[slot][3];

      // Tile data arrays
      byte[] tileIds = slotData[slot][0];
      byte[] tileFlags = slotData[slot][1];

      // Tile dimensions
      int tileW = screenSize[2];
      int tileH = screenSize[5];

      // Wrapped positions inside the buffer
      int wrapX = destX;
      int wrapY = destY;
      // In a buffered slot a tile goes to its map position modulo the buffer size. For example,
      // column 20 lands at 960 % 864 = 96.
      if(buffered) {
         wrapX = (startCol * screenSize[2]) % slotAttributes[slot][7] + destX;
         wrapY = (startRow * screenSize[5]) % slotAttributes[slot][8] + destY;
         if(wrapX < 0) {
            wrapX += slotAttributes[slot][7];
         }
         if(wrapY < 0) {
            wrapY += slotAttributes[slot][8];
         }
      }

      // Horizontal bounds adjustment
      if(wrapCols) {
         // totalCols must be positive here, or these loops never end.
         while(startCol < 0) {
            startCol += totalCols;
         }
         while(startCol >= totalCols) {
            startCol -= totalCols;
         }
      } else {
         if((slotAttributes[slot][15] & 16) == 0) {
            // Columns left of the map are dropped and drawing moves right by them. For example,
            // start -2 with count 17 becomes start 0 with count 15 and 96 px further right.
            if(startCol < 0) {
               wrapX -= startCol * tileW;
               tilesX += startCol;
               startCol = 0;
               if(buffered && wrapX >= slotAttributes[slot][7]) {
                  wrapX = 0;
               }
            }
            // The range is cut off at the last map column.
            if(startCol + tilesX >= totalCols) {
               tilesX = totalCols - startCol - 1;
            }
            if(tilesX < 0) {
               return;
            }
         }
      }

      // Vertical bounds adjustment
      if(wrapRows) {
         // totalRows must be positive here, or these loops never end.
         while(startRow < 0) {
            startRow += totalRows;
         }
         while(startRow >= totalRows) {
            startRow -= totalRows;
         }
      } else {
         if((slotAttributes[slot][15] & 32) == 0) {
            if(startRow < 0) {
               wrapY -= startRow * tileH;
               tilesY += startRow;
               startRow = 0;
               if(buffered && wrapY >= slotAttributes[slot][8]) {
                  wrapY = 0;
               }
            }
            if(startRow + tilesY >= totalRows) {
               tilesY = totalRows - startRow - 1;
            }
            if(tilesY < 0) {
               return;
            }
         }
      }

      // Draw tiles
      int currentY = wrapY;
      while(tilesY-- >= 0) {
         int currentX = wrapX;
         int remainColumns = tilesX;
         int col = startCol;

         while(remainColumns-- >= 0) {
            // Get tile index from data
            int tileIndex;

            int dataIndex;
            dataIndex = col + startRow * totalCols;
            // Indices past the end of the map draw nothing. When a flags array is given, it must
            // be at least as long as the tile array.
            if(dataIndex < tileIds.length) {
               tileIndex = tileIds[dataIndex] & 0xFF;

               // Skip empty tiles (0xFF)
               if(tileIndex != 255) {
                  // Get tile flags
                  int flag;
                  flag = tileFlags == null ? 0 : (tileFlags[dataIndex] & 0xFF);

                  // Render the tile
                  if(slotRenderers[slot].mode() == 0) {
                     slotRenderers[slot].render(g, tileIndex, currentX, currentY, flag);
                  } else {
                     // Shift by one tile when flag bits 1 or 2 are set
                     int renderX = currentX;
                     int renderY = currentY;
                     if((flag & 1) != 0) {
                        renderX += tileW;
                     }
                     if((flag & 2) != 0) {
                        renderY += tileH;
                     }
                     slotRenderers[slot].render(g, tileIndex, renderX, renderY, flag, 0, 0);
                  }
               }
            }

            // Advance cursor
            currentX += tileW;
            col++;

            // Wrap column
            if(col >= totalCols) {
               if(!wrapCols) {
                  break;
               }
               col = 0;
            }

            // Wrap within the buffer
            if(buffered && currentX >= slotAttributes[slot][7]) {
               currentX = 0;
            }
         }

         // Advance row
         currentY += tileH;
         startRow++;

         if(startRow >= totalRows) {
            if(wrapRows) {
               startRow = 0;
            } else {
               break;
            }
         }

         if(buffered && currentY >= slotAttributes[slot][8]) {
            currentY = 0;
         }
      }
   }

   // Set slot position
   // Slot index
   // X position
   // Y position
   final static void setPosition(int slot, int x, int y) {
      slotAttributes[slot][13] = x;

      int sy = y;
      // With flag 8, y is measured from the bottom. For example, with a map 960 px high and a 480
      // px screen, y 100 becomes 380.
      if((slotAttributes[slot][15] & 8) != 0) {
         sy = slotAttributes[slot][6] - screenSize[1] - y;
      }

      slotAttributes[slot][14] = sy;

      // Clamp X if horizontal locked
      if((slotAttributes[slot][15] & 16) != 0) {
         // The right-edge check never goes below 0, so a map narrower than the screen (for example
         // 600 px on an 800 px screen) stays at x 0 instead of -200.
         if(slotAttributes[slot][13] < 0) {
            slotAttributes[slot][13] = 0;
         } else if(slotAttributes[slot][13] + screenSize[0] > slotAttributes[slot][5]) {
            slotAttributes[slot][13] = Math.max(0, slotAttributes[slot][5] - screenSize[0]);
         }
      }

      // Clamp Y if vertical locked
      if((slotAttributes[slot][15] & 32) != 0) {
         if(slotAttributes[slot][14] < 0) {
            slotAttributes[slot][14] = 0;
         } else if(slotAttributes[slot][14] + screenSize[1] > slotAttributes[slot][6]) {
            slotAttributes[slot][14] = Math.max(0, slotAttributes[slot][6] - screenSize[1]);
         }
      }
   }
}
