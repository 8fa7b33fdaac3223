import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: defeat offers a retry (restart counted, hero back with full health) or the main menu. */
public class DeathTest {

	/** The hero's health runs out: it plays its dying state, then the retry screen opens. */
	static void defeat() throws Exception {
		Object player = Emu.get("player");
		java.lang.reflect.Field health = player.getClass().getDeclaredField("health");
		health.setInt(player, 0);
		Emu.until("screenState", 12, 5000);
	}

	@Test
	public void defeatRetriesOrQuitsToTheMenu() throws Exception {
		Flow.toMainMenu("memory");
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Flow.briefingToPlay();
		Object start = Emu.of(Emu.get("player"), "posX");
		defeat();
		Emu.screenshot("death.png");
		Emu.key(Emu.LSK);
		Emu.until("screenState", 8, 2000);
		assertEquals(1, ((int[]) Emu.get("statCounters"))[1]);
		assertEquals(start, Emu.of(Emu.get("player"), "posX"));
		assertEquals(80, Emu.of(Emu.get("player"), "health"));
		// Defeated again: no, back to the main menu.
		defeat();
		Emu.key(Emu.RSK);
		Emu.until("screenState", 2, 2000);
	}
}
