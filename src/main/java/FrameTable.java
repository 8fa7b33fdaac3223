/*
 * One sprite of a resource pack, in the format described in README.md ("Sprite format"): modules
 * (rectangles of one PNG per palette), frames (modules placed at offsets, with flip flags, plus
 * collision rectangles), animations (frames with delays) and, for the font, a character map. It
 * draws frames, animation steps and single modules, and the font sprite draws text: single lines,
 * lines broken at '^', wrapped blocks and pages of wrapped text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Module pictures are cut from the palette PNG by cutModules into moduleImages[palette][module].
 * A module that was never cut is drawn from the whole palette picture instead: a prepared sprite
 * keeps that picture in its shared image cache, any other sprite cuts the whole palette on its
 * first draw.
 */
final class FrameTable {
	/** Module pictures by palette and module, filled by cutModules. */
	Image[][] moduleImages;
	/** Palette used by every draw of this sprite: text, frames and tiles. */
	int palette;
	/** Set by pageLength: true when wrapped lines follow the page it measured. */
	boolean hasMore;

	/**
	 * Shared caches of whole palette pictures of prepared sprites: row 0 for level sprites, row 1
	 * for the font. Nulling an entry only makes the picture load again on its next draw.
	 */
	static Image[][] imageCache = new Image[2][];
	/** Character range drawn by every text call, start included and end excluded; -1 = off. */
	static int rangeStart = -1;
	static int rangeEnd = -1;
	/** Line height of the last font loaded, used to centre icons on text rows. */
	static int iconHeight;

	private static FrameTable[][] cacheOwners = new FrameTable[2][];
	private static int[][] cachePalettes = new int[2][];
	private static int[] cacheNext = new int[2];
	/** MIDP transforms for the flip bits: 1 mirrors horizontally, 2 vertically, 3 both. */
	private static final int[] TRANSFORMS = { 0, 2, 1, 3 };

	private int[] moduleX;
	private int[] moduleY;
	private int[] moduleW;
	private int[] moduleH;
	/** Per frame, four values per part: module, dx, dy, flip. */
	private int[][] frameParts;
	/** Per frame, four values per rectangle: x, y, width, height. */
	private int[][] frameRects;
	/** Per animation, two values per step: frame, delay. */
	private int[][] anims;
	/** Module of each character code, -1 when the code has none; null for sprites without text. */
	private int[] charModules;
	private int fontHeight;
	/** PNG bytes of every palette, until freeData. */
	private byte[] data;
	private int[] pngOffset;
	private int[] pngLength;
	private int cacheId = -1;

	/**
	 * Reads a sprite starting at offset. The PNG bytes stay in data (not copied) until freeData.
	 */
	void load(byte[] data, int offset) {
		int p = offset;
		int count = u16(data, p);
		p += 2;
		moduleX = new int[count];
		moduleY = new int[count];
		moduleW = new int[count];
		moduleH = new int[count];
		for (int m = 0; m < count; m++) {
			moduleX[m] = u16(data, p);
			moduleY[m] = u16(data, p + 2);
			moduleW[m] = u16(data, p + 4);
			moduleH[m] = u16(data, p + 6);
			p += 8;
		}
		count = u16(data, p);
		p += 2;
		frameParts = new int[count][];
		frameRects = new int[count][];
		for (int f = 0; f < count; f++) {
			int parts = data[p++] & 0xff;
			frameParts[f] = new int[parts * 4];
			for (int i = 0; i < parts; i++) {
				frameParts[f][i * 4] = u16(data, p);
				frameParts[f][i * 4 + 1] = (short) u16(data, p + 2);
				frameParts[f][i * 4 + 2] = (short) u16(data, p + 4);
				frameParts[f][i * 4 + 3] = data[p + 6] & 0xff;
				p += 7;
			}
			int rects = data[p++] & 0xff;
			frameRects[f] = new int[rects * 4];
			for (int i = 0; i < rects; i++) {
				frameRects[f][i * 4] = (short) u16(data, p);
				frameRects[f][i * 4 + 1] = (short) u16(data, p + 2);
				frameRects[f][i * 4 + 2] = u16(data, p + 4);
				frameRects[f][i * 4 + 3] = u16(data, p + 6);
				p += 8;
			}
		}
		count = u16(data, p);
		p += 2;
		anims = new int[count][];
		for (int a = 0; a < count; a++) {
			int steps = data[p++] & 0xff;
			anims[a] = new int[steps * 2];
			for (int i = 0; i < steps; i++) {
				anims[a][i * 2] = u16(data, p);
				anims[a][i * 2 + 1] = data[p + 2] & 0xff;
				p += 3;
			}
		}
		count = data[p++] & 0xff;
		if (count > 0) {
			// The line height is that of the tallest character.
			charModules = new int[256];
			for (int c = 0; c < 256; c++) {
				charModules[c] = -1;
			}
			for (int i = 0; i < count; i++) {
				int module = data[p + 1] & 0xff;
				charModules[data[p] & 0xff] = module;
				if (moduleH[module] > fontHeight) {
					fontHeight = moduleH[module];
				}
				p += 2;
			}
			iconHeight = fontHeight;
		}
		count = data[p++] & 0xff;
		pngOffset = new int[count];
		pngLength = new int[count];
		for (int i = 0; i < count; i++) {
			pngLength[i] = u16(data, p) | u16(data, p + 2) << 16;
			pngOffset[i] = p + 4;
			p += 4 + pngLength[i];
		}
		this.data = data;
		moduleImages = new Image[count][];
	}

	/**
	 * Cuts modules first to last (-1 = the last module) of the palette's picture into
	 * moduleImages[palette]. The last argument is unused; every caller passes -1. Does nothing once
	 * the data is freed.
	 */
	void cutModules(int palette, int first, int last, int unused) {
		if (data == null || palette < 0 || palette >= moduleImages.length) {
			return;
		}
		if (last < 0 || last >= moduleW.length) {
			last = moduleW.length - 1;
		}
		Image sheet = Image.createImage(data, pngOffset[palette], pngLength[palette]);
		if (moduleImages[palette] == null) {
			moduleImages[palette] = new Image[moduleW.length];
		}
		for (int m = first; m <= last; m++) {
			if (moduleW[m] > 0 && moduleH[m] > 0) {
				moduleImages[palette][m] = Image.createImage(sheet, moduleX[m], moduleY[m], moduleW[m], moduleH[m], 0);
			}
		}
	}

	/** Drops the PNG bytes; modules cut before stay drawable. */
	void freeData() {
		data = null;
	}

	/** Drops the module pictures and the PNG bytes. */
	void dispose() {
		moduleImages = null;
		data = null;
	}

	/** Makes this sprite keep its uncut palette pictures in image cache cacheId. */
	void prepare(int cacheId) {
		this.cacheId = cacheId;
	}

	static void initCache(int id, int size) {
		imageCache[id] = new Image[size];
		cacheOwners[id] = new FrameTable[size];
		cachePalettes[id] = new int[size];
		cacheNext[id] = 0;
	}

	static void clearCache(int id) {
		if (imageCache[id] != null) {
			for (int i = 0; i < imageCache[id].length; i++) {
				imageCache[id][i] = null;
				cacheOwners[id][i] = null;
			}
		}
	}

	/** Limits every text draw to characters start to end - 1; start > end draws nothing. */
	static void setTextRange(int start, int end) {
		rangeStart = start;
		rangeEnd = end;
	}

	// ---- Text ----

	/** One line of text; '^' is not a break here. */
	void drawText(Graphics g, String s, int x, int y, int anchor) {
		drawLine(g, s, 0, s.length(), s.length(), x, y, anchor);
	}

	/** Text broken only at '^'; the anchor places the whole block. */
	void drawTextLines(Graphics g, String s, int x, int y, int anchor) {
		drawLines(g, s, x, y, 0, 0, Integer.MAX_VALUE, s.length(), anchor);
	}

	/** Text wrapped to width pixels and broken at '^'; the anchor places the whole block. */
	void drawWrapped(Graphics g, String s, int x, int y, int width, int anchor) {
		drawLines(g, s, x, y, width, 0, Integer.MAX_VALUE, s.length(), anchor);
	}

	/**
	 * Wrapped lines firstLine to firstLine + lineCount - 1, drawing only the characters before
	 * index charLimit of s, so that a growing limit reveals a page letter by letter.
	 */
	void drawWrappedPage(Graphics g, String s, int x, int y, int width, int firstLine, int lineCount, int charLimit,
			int anchor) {
		drawLines(g, s, x, y, width, firstLine, lineCount, charLimit, anchor);
	}

	/**
	 * Index in s just past the last character of that page of wrapped lines: the charLimit that
	 * shows the whole page. Sets hasMore when lines follow the page.
	 */
	int pageLength(String s, int width, int firstLine, int lineCount) {
		int[] lines = lineBounds(s, width);
		int total = lines.length / 2;
		hasMore = firstLine + lineCount < total;
		int last = firstLine + lineCount < total ? firstLine + lineCount : total;
		return last > 0 ? lines[last * 2 - 1] : 0;
	}

	/** Number of lines of s wrapped to width pixels. */
	int wrapLines(String s, int width) {
		return splitLines(s, width, null);
	}

	int lineHeight() {
		return fontHeight;
	}

	int textHeight(String s, int width) {
		return wrapLines(s, width) * fontHeight;
	}

	/**
	 * Draws lines first to first + count - 1 of s wrapped to width (0 = break only at '^'); the
	 * vertical anchor places the block of drawn lines, the horizontal one each line.
	 */
	private void drawLines(Graphics g, String s, int x, int y, int width, int first, int count, int limit, int anchor) {
		int[] lines = lineBounds(s, width);
		int last = lines.length / 2;
		if (count < last - first) {
			last = first + count;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= (last - first) * fontHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= (last - first) * fontHeight;
		}
		anchor &= Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
		for (int i = first; i < last; i++) {
			drawLine(g, s, lines[i * 2], lines[i * 2 + 1], limit, x, y, anchor);
			y += fontHeight;
		}
	}

	/**
	 * Draws characters begin to end - 1 of s, cut to the text range; the anchor uses the width of
	 * that cut, and characters from index limit on are left out after placing.
	 */
	private void drawLine(Graphics g, String s, int begin, int end, int limit, int x, int y, int anchor) {
		if (rangeStart != -1) {
			if (begin < rangeStart) {
				begin = rangeStart;
			}
			if (end > rangeEnd) {
				end = rangeEnd;
			}
		}
		int width = 0;
		for (int i = begin; i < end; i++) {
			width += charWidth(s.charAt(i));
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= fontHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= fontHeight;
		}
		if (end > limit) {
			end = limit;
		}
		for (int i = begin; i < end; i++) {
			char c = s.charAt(i);
			if (c < 256 && charModules != null && charModules[c] >= 0) {
				drawModule(g, charModules[c], x, y, 0);
				x += moduleW[charModules[c]];
			}
		}
	}

	/** Start and end index of each line of s wrapped to width, two values per line. */
	private int[] lineBounds(String s, int width) {
		int[] lines = new int[splitLines(s, width, null) * 2];
		splitLines(s, width, lines);
		return lines;
	}

	/**
	 * Breaks s at every '^' and, when width > 0, at the last space that keeps a line within width
	 * (inside a word when it has no space). The '^' or space at a break belongs to no line. Fills
	 * lines, when given, with start and end index per line, and returns the line count.
	 */
	private int splitLines(String s, int width, int[] lines) {
		int count = 0;
		int length = s.length();
		int start = 0;
		while (start <= length) {
			int end = start;
			int lineWidth = 0;
			int space = -1;
			while (end < length && s.charAt(end) != '^') {
				int w = charWidth(s.charAt(end));
				if (width > 0 && lineWidth + w > width && end > start) {
					break;
				}
				if (s.charAt(end) == ' ') {
					space = end;
				}
				lineWidth += w;
				end++;
			}
			int next = end + 1;
			if (end < length && s.charAt(end) != '^' && s.charAt(end) != ' ') {
				// Too wide: back to the last space, or a cut inside the word.
				if (space > start) {
					end = space;
					next = space + 1;
				} else {
					next = end;
				}
			}
			if (lines != null) {
				lines[count * 2] = start;
				lines[count * 2 + 1] = end;
			}
			count++;
			start = next;
		}
		return count;
	}

	private int charWidth(char c) {
		if (c < 256 && charModules != null && charModules[c] >= 0) {
			return moduleW[charModules[c]];
		}
		return 0;
	}

	// ---- Frames, animations and modules ----

	/**
	 * Draws frame at (x - offsetX, y - offsetY). flags bit 0 mirrors the frame around that point
	 * horizontally, bit 1 vertically; other bits are ignored.
	 */
	void drawSprite(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		if (frameParts == null || frame < 0 || frame >= frameParts.length) {
			return;
		}
		x -= offsetX;
		y -= offsetY;
		int[] parts = frameParts[frame];
		for (int i = 0; i < parts.length; i += 4) {
			int m = parts[i];
			int px = (flags & 1) != 0 ? x - parts[i + 1] - moduleW[m] : x + parts[i + 1];
			int py = (flags & 2) != 0 ? y - parts[i + 2] - moduleH[m] : y + parts[i + 2];
			drawModule(g, m, px, py, parts[i + 3] ^ flags & 3);
		}
	}

	/** Draws step animFrame of animation anim, like drawSprite. */
	void drawFrame(Graphics g, int anim, int animFrame, int x, int y, int flags, int offsetX, int offsetY) {
		drawSprite(g, animFrame(anim, animFrame), x, y, flags, offsetX, offsetY);
	}

	/** Draws every step of animation anim at once, in order. */
	void drawState(Graphics g, int anim, int x, int y, int flags) {
		if (anims != null && anim >= 0 && anim < anims.length) {
			for (int i = 0; i < anims[anim].length; i += 2) {
				drawSprite(g, anims[anim][i], x, y, flags, 0, 0);
			}
		}
	}

	/** Draws module with its top-left corner at (x, y); flip as in drawSprite. */
	void drawTile(Graphics g, int module, int x, int y, int flip) {
		drawModule(g, module, x, y, flip);
	}

	/** Number of steps of animation anim. */
	int frameSize(int anim) {
		return anims == null || anim < 0 || anim >= anims.length ? 0 : anims[anim].length / 2;
	}

	/** Delay in ticks of step animFrame of animation anim; 0 holds the step. */
	int frameDuration(int anim, int animFrame) {
		return animFrame < 0 || animFrame >= frameSize(anim) ? 0 : anims[anim][animFrame * 2 + 1];
	}

	/** anim when this sprite has that animation, otherwise fallback. */
	int getAnimation(int anim, int fallback) {
		return anims != null && anim >= 0 && anim < anims.length ? anim : fallback;
	}

	/** Left edge of the drawn frame of step animFrame of animation anim, unflipped. */
	int getFrameX(int anim, int animFrame) {
		return frameCorner(animFrame(anim, animFrame), 1);
	}

	/** Top edge of the drawn frame of step animFrame of animation anim, unflipped. */
	int getFrameY(int anim, int animFrame) {
		return frameCorner(animFrame(anim, animFrame), 2);
	}

	/**
	 * Fills rect with {left, top, right, bottom} of rectangle which of frame, mirrored by flags
	 * like drawSprite and moved by -offsetX, -offsetY. A frame without that rectangle gives zeros.
	 */
	void fillRect(int[] rect, int frame, int which, int flags, int offsetX, int offsetY) {
		rect[0] = rect[1] = rect[2] = rect[3] = 0;
		if (frameRects == null || frame < 0 || frame >= frameRects.length || which < 0
				|| which * 4 >= frameRects[frame].length) {
			return;
		}
		int[] r = frameRects[frame];
		int left = r[which * 4];
		int top = r[which * 4 + 1];
		int right = left + r[which * 4 + 2];
		int bottom = top + r[which * 4 + 3];
		rect[0] = ((flags & 1) != 0 ? -right : left) - offsetX;
		rect[1] = ((flags & 2) != 0 ? -bottom : top) - offsetY;
		rect[2] = ((flags & 1) != 0 ? -left : right) - offsetX;
		rect[3] = ((flags & 2) != 0 ? -top : bottom) - offsetY;
	}

	/** fillRect for the frame of step animFrame of animation anim. */
	void fillFrameRect(int[] rect, int anim, int animFrame, int which, int flags, int offsetX, int offsetY) {
		fillRect(rect, animFrame(anim, animFrame), which, flags, offsetX, offsetY);
	}

	/** Fills rect with the union of rectangle 0 of every step of animation anim, unflipped. */
	void fillAnimRect(int[] rect, int anim) {
		int[] r = new int[4];
		rect[0] = rect[1] = rect[2] = rect[3] = 0;
		boolean empty = true;
		for (int i = 0; i < frameSize(anim); i++) {
			fillRect(r, anims[anim][i * 2], 0, 0, 0, 0);
			if (r[0] == r[2] || r[1] == r[3]) {
				continue;
			}
			if (empty || r[0] < rect[0]) {
				rect[0] = r[0];
			}
			if (empty || r[1] < rect[1]) {
				rect[1] = r[1];
			}
			if (empty || r[2] > rect[2]) {
				rect[2] = r[2];
			}
			if (empty || r[3] > rect[3]) {
				rect[3] = r[3];
			}
			empty = false;
		}
	}

	/** Frame of step animFrame of animation anim, -1 when there is none. */
	private int animFrame(int anim, int animFrame) {
		return animFrame < 0 || animFrame >= frameSize(anim) ? -1 : anims[anim][animFrame * 2];
	}

	/** Smallest dx (field 1) or dy (field 2) among the parts of frame; 0 for none. */
	private int frameCorner(int frame, int field) {
		if (frame < 0) {
			return 0;
		}
		int[] parts = frameParts[frame];
		int corner = 0;
		for (int i = 0; i < parts.length; i += 4) {
			if (i == 0 || parts[i + field] < corner) {
				corner = parts[i + field];
			}
		}
		return corner;
	}

	/** Draws module m of the sprite's palette with its top-left corner at (x, y). */
	private void drawModule(Graphics g, int m, int x, int y, int flip) {
		if (moduleImages == null || palette < 0 || palette >= moduleImages.length || m < 0 || m >= moduleW.length
				|| moduleW[m] <= 0 || moduleH[m] <= 0) {
			return;
		}
		if (moduleImages[palette] == null && cacheId < 0) {
			cutModules(palette, 0, -1, -1);
		}
		if (moduleImages[palette] != null && moduleImages[palette][m] != null) {
			g.drawRegion(moduleImages[palette][m], 0, 0, moduleW[m], moduleH[m], TRANSFORMS[flip & 3], x, y, 20);
			return;
		}
		Image sheet = cachedSheet(palette);
		if (sheet != null) {
			g.drawRegion(sheet, moduleX[m], moduleY[m], moduleW[m], moduleH[m], TRANSFORMS[flip & 3], x, y, 20);
		}
	}

	/**
	 * Whole picture of palette from this sprite's image cache, loaded into a free slot (or the
	 * oldest one) when missing. Null without a cache or data.
	 */
	private Image cachedSheet(int palette) {
		if (cacheId < 0 || imageCache[cacheId] == null || data == null) {
			return null;
		}
		Image[] cache = imageCache[cacheId];
		int free = -1;
		for (int i = 0; i < cache.length; i++) {
			if (cache[i] == null) {
				if (free < 0) {
					free = i;
				}
			} else if (cacheOwners[cacheId][i] == this && cachePalettes[cacheId][i] == palette) {
				return cache[i];
			}
		}
		if (free < 0) {
			free = cacheNext[cacheId];
			cacheNext[cacheId] = (free + 1) % cache.length;
		}
		cache[free] = Image.createImage(data, pngOffset[palette], pngLength[palette]);
		cacheOwners[cacheId][free] = this;
		cachePalettes[cacheId][free] = palette;
		return cache[free];
	}

	private static int u16(byte[] data, int p) {
		return data[p] & 0xff | (data[p + 1] & 0xff) << 8;
	}
}
