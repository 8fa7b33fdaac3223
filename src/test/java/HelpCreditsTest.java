/*
 * Opens the first help topic and checks that its pages wrap in both directions. Then it opens
 * Credits and checks that the text carries the MIDlet-Version read from the .jad file and scrolls
 * upward over time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Job 11: help pages turn with left/right; the credits scroll with the .jad's MIDlet-Version. */
public class HelpCreditsTest {

	@Test
	public void helpPagesTurnAndCreditsScrollWithTheVersion() throws Exception {
		Emu.mainMenu(Emu.LSK);
		Emu.key(Emu.UP);
		Emu.key(Emu.UP);
		Emu.key(Emu.UP); // Help
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE); // first topic: 11 pages
		Emu.until("screenState", 5, 2000);
		Emu.key(Emu.RIGHT);
		assertEquals(1, Emu.get("menuCursor"));
		Emu.key(Emu.LEFT);
		Emu.key(Emu.LEFT);
		// Left from page 1 goes to 0, then wraps to the last of the 11 pages, index 10.
		assertEquals(10, Emu.get("menuCursor"));
		Emu.screenshot("help.png");
		Emu.key(Emu.RSK);
		assertEquals(6, Emu.get("menuIndex"));
		Emu.key(Emu.RSK);
		Emu.key(Emu.DOWN); // Credits
		Emu.key(Emu.FIRE);
		Emu.until("screenState", 6, 2000);
		String jad = new String(Files.readAllBytes(Paths.get("src/main/resources/GloftPP10.jad")), "UTF-8");
		// With (?s) the outer .* spans lines, so only the value after the key remains; without the
		// key the whole file is kept and the assertion fails.
		String version = jad.replaceAll("(?s).*MIDlet-Version: *([^\r\n]*).*", "$1");
		String credits = ((String[][]) Emu.get("textTable"))[1][0];
		assertTrue(credits, credits.contains(version) && !credits.contains("X.X.X"));
		int scroll = (Integer) Emu.get("textScrollY");
		Thread.sleep(1500);
		assertTrue((Integer) Emu.get("textScrollY") < scroll - 10);
		Emu.screenshot("credits.png");
		Emu.key(Emu.RSK);
		Emu.until("screenState", 2, 2000);
	}
}
