import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Job 9: Records shows each stage's best score per character; left/right switch, back returns. */
public class RecordsTest {

	@Test
	public void showsEachStagesBestScorePerCharacter() throws Exception {
		Emu.mainMenu(Emu.LSK);
		// New game, Select level, the promotion, then Records (the hidden item 101 is skipped).
		for (int i = 0; i < 3; i++) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
		Emu.until("screenState", 4, 2000);
		Emu.key(Emu.RIGHT);
		assertEquals(1, Emu.get("recordsPage"));
		BufferedImage before = settled();
		// Character 1's best score of stage 3 (save offset 38 + 14 + 2*2) shows on the third row only.
		((byte[]) Emu.get("saveBuffer"))[56] = 120;
		Thread.sleep(300);
		BufferedImage after = settled();
		for (int row = 0; row < 7; row++) {
			assertEquals("row " + row, row == 2, differs(before, after, 54 + row * 12));
		}
		Emu.key(Emu.LEFT);
		Emu.key(Emu.LEFT);
		assertEquals(2, Emu.get("recordsPage"));
		Emu.key(Emu.RSK);
		Emu.until("screenState", 2, 2000);
		assertEquals(0, Emu.get("menuIndex"));
	}

	/** A copy of the screen taken between two frames: the game paints straight into it. */
	static BufferedImage settled() throws Exception {
		while (true) {
			BufferedImage a = copy(), b;
			Thread.sleep(30);
			b = copy();
			if (!differs(a, b, 30, 110)) {
				return a;
			}
		}
	}

	static BufferedImage copy() throws Exception {
		BufferedImage image = Emu.screenshot(null);
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(image, 0, 0, null);
		return copy;
	}

	/** Whether the right half of the 12-pixel text row starting at y differs. */
	static boolean differs(BufferedImage a, BufferedImage b, int y) {
		return differs(a, b, y, 12);
	}

	/** Whether pixels x 64-109 of the rows y to y + height differ (the record arrows are outside). */
	static boolean differs(BufferedImage a, BufferedImage b, int y, int height) {
		for (int x = 64; x < 110; x++) {
			for (int dy = 0; dy < height; dy++) {
				if (a.getRGB(x, y + dy) != b.getRGB(x, y + dy)) {
					return true;
				}
			}
		}
		return false;
	}
}
