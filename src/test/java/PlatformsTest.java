import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 4: the platform (kind 22) lifts the hero to the high wall, the lift (kind 31) lowers him. */
public class PlatformsTest {

	static int get(Object o, String field) throws Exception {
		return (Integer) Emu.of(o, field);
	}

	static void waitFor(Object o, String field, int value, long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; get(o, field) != value; Thread.sleep(10)) {
			assertTrue(field + " is " + get(o, field) + ", expected " + value, System.currentTimeMillis() < end);
		}
	}

	@Test
	public void platformAndLiftCarryTheHero() throws Exception {
		Flow.playStage(3);
		Object hero = Emu.get("player"), platform = null, lift = null;
		for (Object o : (Object[]) Emu.get("actors")) {
			if (o != null && get(o, "kind") == 22) platform = o;
			if (o != null && get(o, "kind") == 31) lift = o;
		}
		// The platform rests at the foot of the wall, the hero steps on, it rises to the wall top.
		waitFor(platform, "posY", 114, 15000);
		Emu.place(366, 107); // past the title-card trigger, by the foot of the wall
		Emu.hold(Emu.RIGHT, 200);
		assertSame(platform, Emu.of(hero, "carrier"));
		waitFor(platform, "posY", 42, 10000);
		assertEquals(35, get(hero, "posY"));
		Emu.hold(Emu.RIGHT, 400); // off onto the wall top, 72 px above the floor
		assertEquals(35, get(hero, "posY"));
		// On the lift past the wall it waits, then sinks with the hero, who walks off at the floor.
		while (get(hero, "posX") < 438) Emu.hold(Emu.RIGHT, 60);
		assertSame(lift, Emu.of(hero, "carrier"));
		waitFor(lift, "posY", 56, 5000);
		Emu.key('3'); // a jump on the sinking lift lands back on it
		waitFor(lift, "posY", 100, 10000);
		assertEquals(93, get(hero, "posY"));
		waitFor(hero, "posY", 107, 2000);
		for (int i = 0; i < 20 && get(hero, "posX") < 464; i++) Emu.hold(Emu.RIGHT, 100);
		assertEquals(null, Emu.of(hero, "carrier"));
		waitFor(hero, "posY", 107, 1000); // on the floor
		waitFor(lift, "posY", 100, 2000); // back up without a rider
		// On to the door: results.
		for (int t = 0; t < 40 && !"15".equals(String.valueOf(Emu.get("screenState"))); t++) {
			if ("21".equals(String.valueOf(Emu.get("screenState")))) Emu.key(Emu.FIRE);
			else if (get(hero, "state") == 28) Emu.key(Emu.UP);
			else {
				int x = get(hero, "posX");
				Emu.hold(Emu.RIGHT, 300);
				if (get(hero, "posX") - x < 6) Emu.key('3'); // blocked: jump up and right
			}
		}
		assertEquals("15", String.valueOf(Emu.get("screenState")));
	}
}
