import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: logo, loading, sound prompt, title and main menu, with the title music requested. */
public class StartTest {

	@Test
	public void startsThroughLogoAndLoadingToTheMainMenu() throws Exception {
		Emu.start("memory");
		Emu.until("screenState", 26, 10000);
		Emu.until("screenState", 23, 30000);
		Emu.key(Emu.LSK);
		Emu.until("screenState", 18, 5000);
		assertEquals(Boolean.TRUE, Emu.get("soundEnabled"));
		// The title's music request reaches the SoundPlayer thread, which tries the /13 blob.
		Emu.until("SoundPlayer.currentTrack", 0, 5000);
		Emu.key(Emu.FIRE);
		Emu.until("screenState", 2, 5000);
		assertEquals(0, Emu.get("menuIndex"));
		Emu.screenshot("start.png");
	}
}
