/*
 * Drives the menus into Select level twice, first with one stage unlocked and then after typing
 * code 1006, checking the listed stage count and that the chosen entry starts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: Select level lists a character's unlocked stages (all seven with the cheat) and starts the chosen one. */
public class SelectLevelTest {

	@Test
	public void selectLevelOffersUnlockedStagesThenStartsOne() throws Exception {
		Flow.toMainMenu("memory");
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.until("menuIndex", 4, 2000);
		Emu.key(Emu.FIRE);
		Emu.until("menuIndex", 2, 2000);
		assertEquals(1, Emu.get("unlockedCount"));
		// With one stage listed, DOWN leaves the cursor on entry 0.
		Emu.key(Emu.DOWN);
		assertEquals(0, Emu.get("menuCursor"));
		Emu.key(Emu.RSK);
		Emu.key(Emu.RSK);
		Emu.until("menuIndex", 0, 2000);
		Emu.keys("1006");
		assertEquals(true, Emu.get("unlockAllLevels"));
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Emu.until("menuIndex", 2, 2000);
		assertEquals(7, Emu.get("unlockedCount"));
		// Three steps down from entry 0 pick stage index 3.
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		Emu.screenshot("selectlevel.png");
		Emu.key(Emu.FIRE);
		Emu.until("screenState", 9, 2000);
		assertEquals(3, Emu.get("stageIndex"));
	}
}
