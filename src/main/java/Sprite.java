/*
 * Wraps a SpriteEngine, forwarding frame loading, lookups and painting to the engine field, which
 * starts null and must be assigned before any call. updateBounds and the draw methods do nothing
 * when visible is false. computeBounds turns an engine module rectangle into edge coordinates,
 * with flips, rotation and frame offset. animateFrame keeps its own per-animation frame and tick
 * counters, advancing one tick per call before painting through drawFrameFlipped.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {
   public SpriteEngine engine = null;
   public boolean visible = true;
   int delay = 100;
   /**
    * Current frame per animation; a negative entry in frameTicks makes animateFrame skip that
    * animation entirely, neither advancing nor drawing it.
    */
   private int[] frameIndices;
   private int[] frameTicks;

   final void setFrame(int frame) {
      this.engine.setFrame(frame);
   }

   final void loadFrameData(int size, byte[] data) {
      this.engine.loadFrameData(size, data);
   }

   final void releaseFrame(int frame) {
      this.engine.releaseFrame(frame);
   }

   final int getFrameAt(int anim, int frame) {
      return this.engine.getFrameAt(anim, frame);
   }

   final int getFrameCount(int anim) {
      return this.engine.getFrameCount(anim);
   }

   final int getFrameOffset(int frame) {
      return this.engine.getFrameOffset(frame);
   }

   final int getFrameSize(int frame) {
      return this.engine.getFrameSize(frame);
   }

   final int getFrameIndex(int anim, int frame) {
      return this.engine.getFrameIndex(anim, frame);
   }

   final void updateBounds(int[] frameRect, int anim, int frame, int flags) {
      // When invisible, frameRect keeps whatever it held before the call.
      if(this.visible) {
         this.engine.getFrameRect(anim, frame, frameRect, flags);
      }
   }

   /**
    * Fills frameRect with bounds for one module of an animation frame; flags bit 1 flips
    * horizontally and bit 2 vertically, negating the frame offset on that axis.
    */
   final void computeBounds(int[] frameRect, int anim, int frame, int module, int flags, int posX, int posY) {
      // When module is at or past the module count the result is an all-zero rectangle.
      if(this.engine.getModuleCount(this.engine.getFrameIndex(anim, frame)) > module) {
         // A module of -1 asks for the whole animation frame rather than one module.
         if(module != -1) {
            this.engine.getModuleRect(anim, frame, module, frameRect, flags, false);
            // The engine leaves x, y, width and height here; the code below rewrites them as left,
            // top, right and bottom edges.
            int left = frameRect[0];
            int top = frameRect[1];
            int width = frameRect[2];
            int height = frameRect[3];
            int frameFlags = this.engine.getFrameFlags(anim, frame);
            int offsetX = this.engine.getFrameOffsetX(anim, frame);
            int offsetY = this.engine.getFrameOffsetY(anim, frame);
            if((flags & 1) != 0) {
               offsetX = -offsetX;
            }

            if((flags & 2) != 0) {
               offsetY = -offsetY;
            }

            // flag 4: the rectangle is turned by 90 degrees
            if((frameFlags & 4) != 0) {
               frameRect[0] = left;
               frameRect[2] = left + width;
               frameRect[1] = top;
               frameRect[3] = top + height;
               // The edges are turned a quarter turn about the origin; for left 2, top 3, width 4,
               // height 5, the edges 2,3,6,8 become -8,2,-3,6, swapping width and height.
               int bottom = frameRect[3];
               frameRect[3] = frameRect[2];
               frameRect[2] = -frameRect[1];
               frameRect[1] = frameRect[0];
               frameRect[0] = -bottom;
               if((flags & 1) != 0) {
                  int oldLeft = frameRect[0];
                  // The left terms cancel, so this mirrors about zero: the new left is minus the
                  // old right, turning -8..-3 into 3..8.
                  frameRect[0] = -(frameRect[2] - left) - left;
                  frameRect[2] = -(oldLeft - left) - left;
               }

               if((flags & 2) != 0) {
                  int oldTop = frameRect[1];
                  frameRect[1] = -(frameRect[3] - top) - top;
                  frameRect[3] = -(oldTop - top) - top;
               }

               // The frame offset is added only after rotation and flipping, so it is not itself
               // rotated.
               frameRect[0] += offsetX;
               frameRect[2] += offsetX;
               frameRect[1] += offsetY;
               frameRect[3] += offsetY;
            } else {
               // Without rotation the edges are the corners plus the offset: left 2, width 4,
               // offsetX 10 give 12..16.
               frameRect[0] = left + offsetX;
               frameRect[2] = left + width + offsetX;
               frameRect[1] = top + offsetY;
               frameRect[3] = top + height + offsetY;
            }
         } else {
            this.engine.getAnimFrameRect(frameRect, anim, frame, 0, 0, flags);
         }
      } else {
         for(int i = 0; i < 4; ++i) {
            frameRect[i] = 0;
         }
      }

   }

   final void drawFrameFlipped(Graphics g, int anim, int frame, int sx, int sy, int format, int ax, int ay) {
      if(this.visible) {
         // The anchor point is subtracted from the screen position; animateFrame passes 0 for
         // both.
         this.engine.paintAnimFrame(g, anim, frame, sx - ax, sy - ay, format, 0, 0);
      }

   }

   final void drawFrameOffset(Graphics g, int frame, int sx, int sy, int format, int ax, int ay) {
      if(this.visible) {
         this.engine.paintFrame(g, frame, sx - ax, sy - ay, format, 0, 0);
      }

   }

   final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
      if(this.visible) {
         this.engine.paintModule(g, frame, x, y, flags);
      }

   }

   /**
    * Advances animation anim by one tick per call and draws its current frame; per-animation index
    * and tick counters are allocated lazily on first use.
    */
   final void animateFrame(Graphics g, int anim, boolean restartable, int sx, int sy, int anchor) {
      if(this.frameIndices == null) {
         // The arrays are sized once from the engine's animation count, so anim must stay below
         // that count.
         this.frameIndices = new int[this.engine.animations.length];
         this.frameTicks = new int[this.engine.animations.length];
      }

      if(this.frameTicks[anim] >= 0) {
         int frameDelay;
         // A value of zero for the current frame stops the animation: it is neither advanced nor
         // drawn.
         if((frameDelay = this.getFrameAt(anim, this.frameIndices[anim])) != 0) {
            // The post-increment compares before counting. With a value of 3 and ticks starting at
            // 0, the fourth call advances. Each later frame advances every third call, because
            // ticks reset to 1.
            if(this.frameTicks[anim]++ >= frameDelay) {
               this.frameTicks[anim] = 1;
               ++this.frameIndices[anim];
               if(this.frameIndices[anim] >= this.getFrameCount(anim)) {
                  // A restartable animation wraps to frame 0; otherwise the index steps back,
                  // holding the last frame.
                  if(restartable) {
                     this.frameIndices[anim] = 0;
                  } else {
                     --this.frameIndices[anim];
                  }
               }
            }

            this.drawFrameFlipped(g, anim, this.frameIndices[anim], sx, sy, anchor, 0, 0);
         }
      }
   }
}
