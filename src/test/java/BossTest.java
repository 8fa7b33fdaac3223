import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 4: the boss (kind 38) wakes at its trigger, hurts the hero, shows its bar, sleeps again after a retry, yields at 230 and ends the stage. */
public class BossTest {

	static int get(Object o, String field) throws Exception {
		return (Integer) Emu.of(o, field);
	}

	/** An actor method, through a method handle as in ScriptRulesTest.call. */
	static Object call(Object actor, String name, Object... args) throws Throwable {
		for (java.lang.reflect.Method m : actor.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return java.lang.invoke.MethodHandles.lookup().unreflect(m).bindTo(actor).invokeWithArguments(args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void bossFightsAndYieldsToTheResults() throws Throwable {
		Flow.playStage(3);
		for (int i = 0; i < 8; i++) Emu.key(Emu.FIRE); // title card and opening dialogue
		Object hero = Emu.get("player"), boss = null;
		for (Object o : (Object[]) Emu.get("actors")) if (o != null && get(o, "kind") == 38) boss = o;
		assertEquals(1000, get(boss, "health"));
		Emu.place(484, 107); // onto the boss-mode trigger
		for (long end = System.currentTimeMillis() + 20000; get(hero, "health") == 80; Thread.sleep(50)) {
			assertTrue("the boss never hurt the hero", System.currentTimeMillis() < end);
		}
		assertEquals(Boolean.TRUE, Emu.of(boss, "sensesTarget")); // senses the hero: its bottom bar is drawn
		assertTrue(Emu.get("Actor.focusTarget") == boss);
		// Its reach lies on the side it faces, -x while facingLeft is set (it walks and throws that
		// way): the hero 60 px in front is in it, 60 px behind is not.
		Emu.set("paused", true);
		Thread.sleep(300);
		int x = get(hero, "posX"), y = get(hero, "posY"), front = (Boolean) Emu.of(boss, "facingLeft") ? -60 : 60;
		for (int side : new int[] { front, -front }) {
			Emu.place(get(boss, "posX") + side, 107);
			call(hero, "computeHitRect");
			assertEquals(side == front, call(boss, "canHitTarget", hero));
		}
		Emu.place(x, y);
		Emu.set("paused", false);
		// Defeated, a retry puts the boss back to sleep at its post until its trigger wakes it
		// again: it does not come for the hero at the start.
		Emu.field("Actor", "health").set(hero, 0);
		Emu.until("screenState", 12, 8000);
		Emu.key(Emu.LSK);
		Emu.until("screenState", 8, 2000);
		Thread.sleep(2000);
		hero = Emu.get("player");
		for (Object o : (Object[]) Emu.get("actors")) if (o != null && get(o, "kind") == 38) boss = o;
		assertEquals(516, get(boss, "posX"));
		Emu.place(484, 107);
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
