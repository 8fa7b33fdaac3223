import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The menu rules under jobs 9-15: the main menu's cursor wraps and skips the hidden item, the
 * character and stage lists stop at their ends, a locked character is not taken and shows its hint,
 * and an open confirm box holds the cursor until No closes it.
 */
public class MenuRulesTest {

	@Test
	public void cursorWrapsSkipsAndStopsAndConfirmBoxesHold() throws Exception {
		Emu.mainMenu(Emu.LSK);
		cursor(Emu.UP, 8); // wraps to Exit
		cursor(Emu.DOWN, 0);
		cursor(Emu.DOWN, 1);
		cursor(Emu.DOWN, 2);
		cursor(Emu.DOWN, 4); // item 101 is off and skipped
		cursor(Emu.UP, 2);

		cursor(Emu.UP, 1);
		Emu.key(Emu.FIRE); // Select level: the character list
		assertEquals(4, Emu.get("menuIndex"));
		cursor(Emu.UP, 0); // no wrap
		BufferedImage unlocked = RecordsTest.settled();
		cursor(Emu.DOWN, 1);
		assertTrue(RecordsTest.differs(unlocked, RecordsTest.settled(), 104)); // its hint
		Emu.key(Emu.FIRE);
		assertEquals(4, Emu.get("menuIndex")); // locked: not taken
		cursor(Emu.DOWN, 2);
		cursor(Emu.DOWN, 2);
		cursor(Emu.UP, 1);
		cursor(Emu.UP, 0);
		Emu.key(Emu.FIRE);
		assertEquals(2, Emu.get("menuIndex"));
		assertEquals(1, Emu.get("unlockedCount")); // no progress: stage 1 only
		cursor(Emu.DOWN, 0);
		Emu.key(Emu.RSK);
		Emu.key(Emu.RSK);
		assertEquals(0, Emu.get("menuIndex"));

		cursor(Emu.UP, 8);
		Emu.key(Emu.FIRE); // Exit asks first
		assertEquals(Boolean.TRUE, Emu.get("confirmBoxOpen"));
		cursor(Emu.DOWN, 8);
		Emu.key(Emu.RSK); // No
		assertEquals(Boolean.FALSE, Emu.get("confirmBoxOpen"));
		cursor(Emu.DOWN, 0);
		assertEquals(2, Emu.get("screenState"));
	}

	static void cursor(int key, int expected) throws Exception {
		Emu.key(key);
		assertEquals(expected, Emu.get("menuCursor"));
	}
}
