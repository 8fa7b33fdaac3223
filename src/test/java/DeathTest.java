import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: defeat offers a retry (restart counted, hero back with full health) or the main menu. */
public class DeathTest {

	/** The hero stays on stage 3's spike trap until its health runs out: it dies, then the retry screen opens. */
	static void defeat() throws Exception {
		Emu.place(66, 107);
		Emu.until("screenState", 12, 5000);
		assertTrue((Integer) Emu.of(Emu.get("player"), "health") <= 0);
	}

	@Test
	public void defeatRetriesOrQuitsToTheMenu() throws Exception {
		TrapsTest.toStage3Trap();
		defeat();
		Emu.screenshot("death.png");
		Emu.key(Emu.LSK);
		Emu.until("screenState", 8, 2000);
		assertEquals(1, ((int[]) Emu.get("statCounters"))[1]);
		assertTrue("back at the start", (Integer) Emu.of(Emu.get("player"), "posX") < 44);
		assertEquals(80, Emu.of(Emu.get("player"), "health"));
		// Defeated again: no, back to the main menu.
		TrapsTest.pageOpening();
		defeat();
		Emu.key(Emu.RSK);
		Emu.until("screenState", 2, 2000);
	}
}
