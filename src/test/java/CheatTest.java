import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 13: on the main menu 1006 unlocks all stages and 7409 toggles Actor.musicOn; in the pause
 * menu 673* toggles the cheat flag, with which * in play toggles Actor.dying. Then job 15's other
 * path: Exit from the pause menu destroys the MIDlet.
 */
public class CheatTest {

	@Test
	public void combosDoWhatTheCodeSays() throws Exception {
		Emu.mainMenu(Emu.LSK);
		Emu.keys("7409");
		assertEquals(Boolean.TRUE, Emu.get("Actor.musicOn"));
		Emu.keys("1006");
		assertEquals(Boolean.TRUE, Emu.get("unlockAllLevels"));
		Emu.key(Emu.DOWN); // Select level
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE); // the first hero, who has no progress
		assertEquals(7, Emu.get("unlockedCount"));
		Emu.screenshot("cheat-stages.png");
		Emu.key(Emu.FIRE); // stage 1: briefing, then play with the title card paged away
		Emu.until("screenState", 9, 5000);
		Thread.sleep(7000);
		Emu.key(Emu.FIRE);
		Emu.until("screenState", 8, 5000);
		for (int i = 0; i < 8 && !"8".equals(String.valueOf(Emu.get("screenState"))); i++) {
			Emu.key(Emu.FIRE);
		}
		Emu.key(Emu.LSK);
		Emu.until("screenState", 14, 3000);
		Emu.keys("673*");
		assertEquals(Boolean.TRUE, Emu.get("cheatEnabled"));
		Emu.key(Emu.FIRE); // Resume
		Emu.until("screenState", 8, 3000);
		Emu.key('*');
		assertEquals(Boolean.TRUE, Emu.get("Actor.dying"));

		Object midlet = MIDletBridge.getCurrentMIDlet();
		Emu.key(Emu.LSK);
		Emu.until("screenState", 14, 3000);
		Emu.key(Emu.UP); // wraps to Exit
		Emu.key(Emu.FIRE);
		Emu.key(Emu.LSK);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(20);
		}
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertFalse(ExitTest.soundThreadAlive());
	}
}
