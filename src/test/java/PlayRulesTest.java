import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Rules play rests on, in stage 1: hit boxes and damage both ways, then tile walls, floor and
 * a walking jump over a one-row block.
 */
public class PlayRulesTest {

	@Test
	public void hitsBothWaysThenWallFloorAndJump() throws Exception {
		Emu.playFirstStage();
		Object hero = Emu.get("player");
		Object enemy = Array.get(Emu.get("actors"), 2);
		// At a medium gap (30 to 75) the enemy readies its swoop and flies it.
		boolean swoop = false;
		for (int i = 0; i < 300 && !swoop; i++) {
			swoop = (Boolean) Emu.of(enemy, "ambush");
			Thread.sleep(10);
		}
		assertTrue("the swoop flies", swoop);
		Emu.hold(Emu.RIGHT, 1200);
		// The enemy's swing box lies on the side it faces (its art faces left; facingLeft set
		// flips it right) and takes 4 a frame off the hero's 80 while it overlaps the body.
		for (int i = 0; i < 100 && (Integer) Emu.of(hero, "health") == 80; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, (80 - (Integer) Emu.of(hero, "health")) % 4);
		assertTrue("hero hurt", (Integer) Emu.of(hero, "health") < 80);
		// Hit box and damage: a swing whose attack box overlaps the body takes hitDamage[0] = 60
		// off 50, and a fatal hit takes it once more.
		for (int i = 0; i < 6 && (Integer) Emu.of(enemy, "health") >= 50; i++) {
			Emu.key(Emu.FIRE);
		}
		assertEquals(-70, Emu.of(enemy, "health"));
		// Its death plays out and removes it: one hit effect for the hit reaction and one as it
		// dies, besides the map's own kind 57; one kill counted, and every spawned effect has
		// ended, so kind 57 is left only as the map's own one.
		Object[] actors = (Object[]) Emu.get("actors");
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		for (int i = 0; i < 250 && actors[2] != null; i++) {
			for (Object o : actors) if (o != null && (Integer) Emu.of(o, "kind") == 57) seen.add(o);
			Thread.sleep(20);
		}
		assertEquals(3, seen.size());
		Thread.sleep(1000);
		assertEquals(1, ((int[]) Emu.get("statCounters"))[0]);
		int effects = 0;
		for (Object o : actors) if (o != null && (Integer) Emu.of(o, "kind") == 57) effects++;
		assertEquals(1, effects);
		// Tile collision: the solid block at columns 10-11 (x 120, one row high) stops the walking
		// hero, who stays on the floor row (feet at y 107, grounded).
		Emu.hold(Emu.RIGHT, 2500);
		int[] body = (int[]) Emu.of(hero, "bodyBox");
		assertTrue("stopped at the wall: " + body[2], body[2] < 120 && body[2] > 100);
		assertEquals(107, Emu.of(hero, "posY"));
		assertEquals(Boolean.TRUE, Emu.of(hero, "onGround"));
		// UP while walking jumps on (the speed is kept in the air): a one-row block is no wall to a
		// walker (state 1 scans 12 above the feet), so the jump clears it onto the floor beyond.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emu.RIGHT);
		Thread.sleep(300);
		Emu.key(Emu.UP);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emu.RIGHT);
		Thread.sleep(1000);
		assertEquals(107, Emu.of(hero, "posY"));
		assertTrue("past the block", (Integer) Emu.of(hero, "posX") / 12 >= 12);
	}
}
