import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 6: defeat offers a retry (restart counted, hero back with full health) or the main menu. */
public class DeathTest {

	/** The stage's first trigger, put in state 11 (as a script's set-state op does), defeats the hero. */
	static void defeat() throws Exception {
		Object first = null;
		for (Object actor : (Object[]) Emu.get("actors")) {
			if (actor != null && (Integer) Emu.of(actor, "kind") == 34
					&& (first == null || (Integer) Emu.of(actor, "posX") < (Integer) Emu.of(first, "posX"))) {
				first = actor;
			}
		}
		Method setState = Emu.game("Actor").getDeclaredMethod("setState", int.class);
		setState.setAccessible(true);
		setState.invoke(first, 11);
		Emu.until("screenState", 12, 2000);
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
