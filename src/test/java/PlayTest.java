import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** Job 5: in stage 1 the hero walks, meets the first enemy and hits it; its health drops. */
public class PlayTest {

	@Test
	public void heroWalksAndHitsAnEnemy() throws Exception {
		Emu.playFirstStage();
		Object hero = Emu.get("player");
		int startX = (Integer) Emu.of(hero, "posX");
		Emu.hold(Emu.RIGHT, 1200);
		assertTrue("hero walked", (Integer) Emu.of(hero, "posX") > startX + 20);
		Object enemy = Array.get(Emu.get("actors"), 2);
		assertEquals(18, Emu.of(enemy, "kind"));
		assertEquals(Boolean.TRUE, Emu.of(enemy, "sensesTarget")); // it senses the hero
		assertEquals(50, Emu.of(enemy, "health"));
		// A swing can land while the enemy swings itself (that hit is parried): swing a few times.
		for (int i = 0; i < 4 && (Integer) Emu.of(enemy, "health") >= 50; i++) {
			Emu.key(Emu.FIRE);
		}
		assertTrue("enemy hurt", (Integer) Emu.of(enemy, "health") < 50);
		Emu.screenshot("play.png");
	}
}
