import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 3: the spike trap (kind 12) on the floor at x 66 hurts a hero who walks over it, not one who jumps it (staying on it kills: DeathTest). */
public class TrapsTest {

	static int health() throws Exception {
		return (Integer) Emu.of(Emu.get("player"), "health");
	}

	/** Select level (cheat 1006) opens stage 3; the opening title card and dialogue are paged away at x 44, before the trap. */
	static void toStage3Trap() throws Exception {
		Flow.playStage(2);
		pageOpening();
	}

	/** The hero at x 44 meets the opening trigger: page its title card and dialogue away. */
	static void pageOpening() throws Exception {
		Emu.place(44, 107);
		for (int i = 0, calm = 0; i < 30 && calm < 4; i++) {
			calm = "21".equals(String.valueOf(Emu.get("screenState"))) ? 0 : calm + 1;
			Emu.key(calm == 0 ? Emu.FIRE : 'x');
		}
	}

	@Test
	public void spikeTrapHurtsTheHeroWhoTouchesIt() throws Exception {
		toStage3Trap();
		Object trap = null;
		for (Object o : (Object[]) Emu.get("actors")) {
			if (o != null && (Integer) Emu.of(o, "kind") == 12) trap = o;
		}
		assertEquals(66, Emu.of(trap, "posX"));
		assertEquals(80, health());
		Emu.key('3'); // jump right over the trap: untouched
		Thread.sleep(600);
		assertTrue("cleared the trap", (Integer) Emu.of(Emu.get("player"), "posX") > 80);
		assertEquals(80, health());
		Emu.hold(Emu.LEFT, 700); // walk back across it
		int hurt = health();
		assertTrue("the trap hurts: " + hurt, hurt < 80 && hurt > 0);
		assertEquals(5, Emu.of(trap, "state"));
		Emu.screenshot("traps.png");
	}
}
