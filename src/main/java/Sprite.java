import javax.microedition.lcdui.Graphics;

/**
 * Wrapper over a SpriteEngine; every call needs engine set first, and drawing calls do nothing
 * while visible is false.
 */
final class Sprite {
   public SpriteEngine engine = null;
   public boolean visible = true;
   int delay = 100;
   private int[] frameIndices;
   private int[] frameDelays;

   final void setFrame(int frame) {
      this.engine.setFrame(frame);
   }

   final void loadFrameData(int size, byte[] data) {
      this.engine.loadFrameData(size, data);
   }

   final void releaseFrame(int frame) {
      this.engine.releaseFrame(frame);
   }

   final int getFrameAt(int prefixSize, int frameNumber) {
      return this.engine.getFrameAt(prefixSize, frameNumber);
   }

   final int getFrameCount(int size) {
      return this.engine.getFrameCount(size);
   }

   final int getFrameOffset(int frame) {
      return this.engine.getFrameOffset(frame);
   }

   final int getFrameSize(int frame) {
      return this.engine.getFrameSize(frame);
   }

   final int getFrameIndex(int size, int frameNumber) {
      return this.engine.getFrameIndex(size, frameNumber);
   }

   final void updateBounds(int[] frameRect, int fx, int level, int clspType) {
      if(this.visible) {
         this.engine.getFrameRect(fx, level, frameRect, clspType);
      }
   }

   /**
    * Fills frameRect with bounds for module fx of an animation frame; level bit 1 flips
    * horizontally and bit 2 vertically, negating the frame offset on that axis.
    */
   final void computeBounds(int[] frameRect, int prefixSize, int frameNumber, int fx, int level, int clspType, int clspTypeB) {
      int videoFlag;
      // When fx is at or past the module count the result is an all-zero rectangle.
      if(this.engine.getModuleCount(this.engine.getFrameIndex(prefixSize, frameNumber)) > fx) {
         // fx of -1 asks for the whole animation frame rather than one module.
         if(fx != -1) {
            this.engine.getModuleRect(prefixSize, frameNumber, fx, frameRect, level, false);
            int left = frameRect[0];
            int top = frameRect[1];
            int width = frameRect[2];
            int height = frameRect[3];
            videoFlag = this.engine.getFrameFlags(prefixSize, frameNumber);
            int offsetX = this.engine.getFrameOffsetX(prefixSize, frameNumber);
            int offsetY = this.engine.getFrameOffsetY(prefixSize, frameNumber);
            if((level & 1) != 0) {
               offsetX = -offsetX;
            }

            if((level & 2) != 0) {
               offsetY = -offsetY;
            }

            // flag 4: the rectangle is turned by 90 degrees
            if((videoFlag & 4) != 0) {
               // Rect is first stored as left, top, right, bottom, then turned so that x spans
               // -bottom..-top and y spans left..right.
               frameRect[0] = left;
               frameRect[2] = left + width;
               frameRect[1] = top;
               frameRect[3] = top + height;
               int bottom = frameRect[3];
               frameRect[3] = frameRect[2];
               frameRect[2] = -frameRect[1];
               frameRect[1] = frameRect[0];
               frameRect[0] = -bottom;
               // Mirrors the turned span about left, keeping min before max after the flip.
               if((level & 1) != 0) {
                  int oldLeft = frameRect[0];
                  frameRect[0] = -(frameRect[2] - left) - left;
                  frameRect[2] = -(oldLeft - left) - left;
               }

               if((level & 2) != 0) {
                  int oldTop = frameRect[1];
                  frameRect[1] = -(frameRect[3] - top) - top;
                  frameRect[3] = -(oldTop - top) - top;
               }

               frameRect[0] += offsetX;
               frameRect[2] += offsetX;
               frameRect[1] += offsetY;
               frameRect[3] += offsetY;
            } else {
               frameRect[0] = left + offsetX;
               frameRect[2] = left + width + offsetX;
               frameRect[1] = top + offsetY;
               frameRect[3] = top + height + offsetY;
            }
         } else {
            this.engine.getAnimFrameRect(frameRect, prefixSize, frameNumber, 0, 0, level);
         }
      } else {
         for(videoFlag = 0; videoFlag < 4; ++videoFlag) {
            frameRect[videoFlag] = 0;
         }
      }

   }

   final void drawFrameFlipped(Graphics g, int frame, int frameIndex, int sx, int sy, int format, int ax, int ay) {
      if(this.visible) {
         this.engine.paintAnimFrame(g, frame, frameIndex, sx - ax, sy - ay, format, 0, 0);
      }

   }

   final void drawFrameOffset(Graphics g, int frame, int sx, int sy, int format, int ax, int ay) {
      if(this.visible) {
         this.engine.paintFrame(g, frame, sx - ax, sy - ay, format, 0, 0);
      }

   }

   final void drawFrame(Graphics g, int startFrame, int speed, int format, int ximpact) {
      if(this.visible) {
         this.engine.paintModule(g, startFrame, speed, format, ximpact);
      }

   }

   /**
    * Advances animation fx by one tick per call and draws its current frame; per-animation index
    * and tick counters are allocated lazily on first use.
    */
   final void animateFrame(Graphics g, int fx, boolean restartable, int sx, int sy, int anchor) {
      if(this.frameIndices == null) {
         this.frameIndices = new int[this.engine.animations.length];
         this.frameDelays = new int[this.engine.animations.length];
      }

      // A negative tick counter keeps that animation frozen and undrawn.
      if(this.frameDelays[fx] >= 0) {
         int frameIndex;
         // A frame whose delay is zero is skipped entirely, neither advanced nor drawn.
         if((frameIndex = this.getFrameAt(fx, this.frameIndices[fx])) != 0) {
            // After the delay's ticks have passed the counter restarts at 1, not 0, and the next
            // frame is taken.
            if(this.frameDelays[fx]++ >= frameIndex) {
               this.frameDelays[fx] = 1;
               ++this.frameIndices[fx];
               if(this.frameIndices[fx] >= this.getFrameCount(fx)) {
                  // Non-restartable animations stay on their last frame.
                  if(restartable) {
                     this.frameIndices[fx] = 0;
                  } else {
                     --this.frameIndices[fx];
                  }
               }
            }

            this.drawFrameFlipped(g, fx, this.frameIndices[fx], sx, sy, anchor, 0, 0);
         }
      }
   }
}
