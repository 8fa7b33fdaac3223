/*
 * Wraps one Sprite, forwarding frame queries and drawing calls to it and adding a visible switch
 * that turns the drawing and layout calls into no-ops. drawAnimated keeps its own playback
 * position for each animation, so calling it once per frame steps several animations
 * independently. sprite must be set before any method is used.
 */
import javax.microedition.lcdui.Graphics;

final class AnimationPlayer {
	int frameRate;
	/**
	 * Current frame for each animation, sized from the sprite on the first drawAnimated call.
	 */
	private int[] frameIndex;
	/**
	 * Draw calls since the frame last changed, for each animation; a negative value makes
	 * drawAnimated skip that animation.
	 */
	private int[] frameTicks;
	public boolean visible;
	public Sprite sprite;

	AnimationPlayer() {
		frameRate = 100;
		sprite = null;
		visible = true;
	}

	final void setFrame(int frame) {
		sprite.setFrame(frame);
	}

	final void loadFrame(int frame, byte[] data) {
		sprite.loadFrame(frame, data);
	}

	final void playFrame(int frame) {
		sprite.playFrame(frame);
	}

	final int getTileAt(int anim, int frame) {
		return this.sprite.getTileAt(anim, frame);
	}

	final int getFrameCount(int anim) {
		return this.sprite.getFrameCount(anim);
	}

	final int getFrameDelay(int anim) {
		return this.sprite.getFrameDelay(anim);
	}

	final int getFrameOffset(int anim) {
		return this.sprite.getFrameOffset(anim);
	}

	final int getPixelIndex(int anim, int frame) {
		return sprite.getPixelIndex(anim, frame);
	}

	/**
	 * Fills rect with the left, top, right and bottom edges of one frame part plus the part's
	 * offset, with the offset negated on the axes flagged 0x1 and 0x2. A part at or past the part
	 * count gives all zeros, and part -1 takes the whole frame instead.
	 */
	final void fillFrame(int[] rect, int anim, int frame, int part,
			int flags, int posX, int posY) {
		if (sprite.getPartCount(sprite.getPixelIndex(anim, frame)) <= part) {
			for (int i = 0; i < 4; i++) {
				rect[i] = 0;
			}
			return;
		}
		if (part == -1) {
			this.sprite.getFrameRect(rect, anim, frame, 0, 0, flags);
			return;
		}
		this.sprite.getPartRect(anim, frame, part, rect, flags, false);
		int left = rect[0];
		int top = rect[1];
		int width = rect[2];
		int height = rect[3];
		int partFlags = this.sprite.getPartFlags(anim, frame);
		int offsetX = this.sprite.getPartOffsetX(anim, frame);
		int offsetY = this.sprite.getPartOffsetY(anim, frame);
		if ((flags & 0x1) != 0) {
			offsetX = -offsetX;
		}
		if ((flags & 0x2) != 0) {
			offsetY = -offsetY;
		}
		if ((partFlags & 0x4) != 0) {
			// rotated part: turn the rectangle by a quarter
			rect[0] = left;
			rect[2] = (left + width);
			rect[1] = top;
			rect[3] = (top + height);
			// Example: left 2, top 3, width 4, height 5 give edges 2, 3, 6, 8, which the next
			// lines turn into -8, 2, -3, 6.
			int bottom = rect[3];
			rect[3] = rect[2];
			rect[2] = (-rect[1]);
			rect[1] = rect[0];
			rect[0] = (-bottom);
			if ((flags & 0x1) != 0) {
				int oldLeft = rect[0];
				// Mirrors about the original left edge: with left 2, left -8 and right -3 become
				// right 12 and left 7.
				rect[0] = (-(rect[2] - left) + left);
				rect[2] = (-(oldLeft - left) + left);
			}
			if ((flags & 0x2) != 0) {
				int oldTop = rect[1];
				rect[1] = (-(rect[3] - top) + top);
				rect[3] = (-(oldTop - top) + top);
			}
			rect[0] += offsetX;
			rect[2] += offsetX;
			rect[1] += offsetY;
			rect[3] += offsetY;
		} else {
			rect[0] = (left + offsetX);
			rect[2] = (left + width + offsetX);
			rect[1] = (top + offsetY);
			rect[3] = (top + height + offsetY);
		}
	}

	final void layoutFrame(int[] rect, int anim, int frame, int flags) {
		if (!this.visible) {
			return;
		}
		this.sprite.getFrameBounds(anim, frame, rect, flags);
	}

	final void drawTransformed(Graphics g, int frame, int x, int y,
			int flags, int offsetX, int offsetY) {
		if (!this.visible) {
			return;
		}
		this.sprite.drawFrameAt(g, frame, x - offsetX, y - offsetY, flags, 0, 0);
	}

	final void drawAt(Graphics g, int anim, int frame, int x, int y,
			int flags, int offsetX, int offsetY) {
		if (!this.visible) {
			return;
		}
		this.sprite.drawAnimFrame(g, anim, frame, x - offsetX, y - offsetY,
				flags, 0, 0);
	}

	final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		if (!this.visible) {
			return;
		}
		this.sprite.drawFrame(g, frame, x, y, flags);
	}

	/**
	 * The value getTileAt gives for the current frame is how many calls that frame is held, and
	 * zero freezes it. With 3, frame 0 is drawn four times and later frames three times, since the
	 * counter starts at 0 but restarts at 1. Past the end it goes back to 0 if loop is set, and
	 * otherwise stays on the last frame.
	 */
	final void drawAnimated(Graphics g, int anim, boolean loop, int x,
			int y, int flags) {
		if (this.frameIndex == null) {
			this.frameIndex = new int[this.sprite.animations.length];
			this.frameTicks = new int[this.sprite.animations.length];
		}
		if (this.frameTicks[anim] < 0) {
			return;
		}
		int delay;
		if ((delay = getTileAt(anim, this.frameIndex[anim])) == 0) {
			return;
		}
		if (this.frameTicks[anim]++ >= delay) {
			this.frameTicks[anim] = 1;
			this.frameIndex[anim] += 1;
			if (this.frameIndex[anim] >= getFrameCount(anim)) {
				if (loop) {
					this.frameIndex[anim] = 0;
				} else {
					this.frameIndex[anim] -= 1;
				}
			}
		}
		drawAt(g, anim, this.frameIndex[anim], x, y, flags, 0, 0);
	}
}
