import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Loads a small sprite in the README format: module 0 is a 3x2 picture (a red column, then two
 * blue ones), module 1 a solid green 4x6 glyph for 'a' and 'b', module 2 an empty 2x6 space.
 */
public class FrameTableTest {
	private static final int RED = 0xff0000, BLUE = 0x0000ff, GREEN = 0x00ff00, BLACK = 0;

	@Test
	public void drawsFramesAndWrapsText() throws Exception {
		// Image creation needs the emulator's device, set up here as the headless launcher does.
		System.setProperty("java.awt.headless", "true");
		Field context = Headless.class.getDeclaredField("context");
		context.setAccessible(true);
		DeviceFactory.setDevice(DeviceImpl.create((EmulatorContext) context.get(new Headless()),
				getClass().getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));

		BufferedImage sheet = new BufferedImage(9, 6, BufferedImage.TYPE_INT_ARGB);
		sheet.setRGB(0, 0, 0xff000000 | RED);
		sheet.setRGB(0, 1, 0xff000000 | RED);
		for (int x = 1; x < 7; x++) {
			for (int y = 0; y < 6; y++) {
				if (x >= 3 || y < 2) {
					sheet.setRGB(x, y, 0xff000000 | (x < 3 ? BLUE : GREEN));
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(sheet, "png", png);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x7f); // a byte before the offset given to load
		u16(out, 3, 0, 0, 3, 2, 3, 0, 4, 6, 7, 0, 2, 6); // modules
		u16(out, 1); // frame 0: module 0 at (1, 0), flip 0; body box (1, 0, 3, 2)
		out.write(1);
		u16(out, 0, 1, 0);
		out.write(0);
		out.write(1);
		u16(out, 1, 0, 3, 2);
		u16(out, 1); // animation 0: frame 0, delay 2
		out.write(1);
		u16(out, 0);
		out.write(2);
		out.write(new byte[] { 3, 'a', 1, 'b', 1, ' ', 2, 1 }); // characters, one palette
		u16(out, png.size(), 0);
		out.write(png.toByteArray());

		FrameTable sprite = new FrameTable();
		sprite.load(out.toByteArray(), 1);
		sprite.prepare(1);
		FrameTable.initCache(1, 4);
		sprite.cutModules(0, 0, 0, -1); // module 0 cut out; the glyphs come from the cache

		Image target = Image.createImage(12, 12);
		Graphics g = target.getGraphics();
		g.setColor(BLACK);
		g.fillRect(0, 0, 12, 12);
		sprite.drawFrame(g, 0, 0, 2, 3, 0, 0, 0); // red at x 3, blue at 4 and 5
		sprite.drawSprite(g, 0, 9, 9, 1, 0, 3); // mirrored around x 9, at y 6: blue 5-6, red 7
		assertArrayEquals(new int[] { RED, BLUE, BLUE, BLACK }, row(target, 3, 3, 4));
		assertArrayEquals(new int[] { BLACK, BLUE, BLUE, RED, BLACK }, row(target, 6, 4, 5));
		assertEquals(1, sprite.frameSize(0));
		assertEquals(2, sprite.frameDuration(0, 0));
		int[] rect = new int[4];
		sprite.fillFrameRect(rect, 0, 0, 0, 1, 0, 0);
		assertEquals("-4 0 -1 2", rect[0] + " " + rect[1] + " " + rect[2] + " " + rect[3]);

		// "ab" is 8 pixels and a space 2, so 18 pixels hold "ab ab" and the next space breaks.
		assertEquals(6, sprite.lineHeight());
		assertEquals(2, sprite.wrapLines("ab ab ab", 18));
		assertEquals(5, sprite.pageLength("ab ab ab", 18, 0, 1));
		assertTrue(sprite.hasMore);
		assertEquals(3, sprite.wrapLines("ab^ab abab", 18)); // '^', then "ab" | "abab"
		assertEquals(2, sprite.wrapLines("ababab", 18)); // no space: cut inside the word
		g.setColor(BLACK);
		g.fillRect(0, 0, 12, 12);
		sprite.drawWrapped(g, "ab ab ab", 0, 0, 18, Graphics.TOP | Graphics.LEFT);
		assertArrayEquals(new int[] { GREEN, BLACK }, row(target, 6, 7, 2)); // line 2 is "ab"
		FrameTable.setTextRange(1, 0);
		g.fillRect(0, 0, 12, 12);
		sprite.drawText(g, "ab", 0, 0, Graphics.TOP | Graphics.LEFT);
		assertArrayEquals(new int[] { BLACK, BLACK }, row(target, 0, 0, 2)); // start > end: nothing
		FrameTable.setTextRange(-1, -1);
	}

	private static void u16(ByteArrayOutputStream out, int... values) {
		for (int v : values) {
			out.write(v);
			out.write(v >> 8);
		}
	}

	/** RGB of count pixels of row y from x on. */
	private static int[] row(Image image, int y, int x, int count) {
		int[] argb = new int[count];
		image.getRGB(argb, 0, argb.length, x, y, argb.length, 1);
		for (int i = 0; i < argb.length; i++) {
			argb[i] &= 0xffffff;
		}
		return argb;
	}
}
