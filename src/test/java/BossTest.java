import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 4: the boss (kind 38) wakes at its trigger, hurts the hero, shows its bar, yields at 230 and ends the stage. */
public class BossTest {

	static int get(Object o, String field) throws Exception {
		return (Integer) Emu.of(o, field);
	}

	@Test
	public void bossFightsAndYieldsToTheResults() throws Exception {
		Flow.playStage(3);
		for (int i = 0; i < 8; i++) Emu.key(Emu.FIRE); // title card and opening dialogue
		Object hero = Emu.get("player"), boss = null;
		for (Object o : (Object[]) Emu.get("actors")) if (o != null && get(o, "kind") == 38) boss = o;
		assertEquals(1000, get(boss, "health"));
		Emu.place(484, 107); // onto the boss-mode trigger
		for (long end = System.currentTimeMillis() + 20000; get(hero, "health") == 80; Thread.sleep(50)) {
			assertTrue("the boss never hurt the hero", System.currentTimeMillis() < end);
		}
		assertEquals(Boolean.TRUE, Emu.of(boss, "flipped")); // senses the hero: its bottom bar is drawn
		assertTrue(Emu.get("Actor.focusTarget") == boss);
		Emu.screenshot("boss.png");
		// Swing at it until it yields (230 or less): the last words, then the results.
		for (int i = 0; i < 200 && !"15".equals(String.valueOf(Emu.get("screenState"))); i++) {
			if ("21".equals(String.valueOf(Emu.get("screenState")))) { Emu.key(Emu.FIRE); continue; }
			boolean left = get(boss, "posX") < get(hero, "posX");
			if ((Boolean) Emu.of(hero, "facingLeft") != left) Emu.hold(left ? Emu.LEFT : Emu.RIGHT, 60);
			Emu.key(Emu.FIRE);
		}
		assertTrue(get(boss, "health") <= 230);
		assertEquals("15", String.valueOf(Emu.get("screenState")));
	}
}
