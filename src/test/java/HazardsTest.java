import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 6: the kind-34 trigger at col 46 starts the rising hazard (kind 29); it kills a hero who waits, not one who runs. */
public class HazardsTest {

	static Object actor(int kind, int minX) throws Exception {
		for (Object o : (Object[]) Emu.get("actors")) {
			if (o != null && (Integer) Emu.of(o, "kind") == kind && (Integer) Emu.of(o, "posX") >= minX) {
				return o;
			}
		}
		return null;
	}

	/** Clears the last enemy off the path, then walks the hero from x 540 into the trigger. */
	static Object startHazard() throws Exception {
		java.lang.reflect.Field x = Emu.game("Actor").getDeclaredField("posX");
		x.setAccessible(true);
		x.set(actor(18, 500), 5000);
		Emu.place(540, 107);
		Emu.hold(Emu.RIGHT, 150);
		Object hazard = actor(29, 0);
		assertEquals(5, Emu.of(hazard, "state"));
		int y = (Integer) Emu.of(hazard, "posY");
		Thread.sleep(1000);
		assertTrue("the hazard rises", (Integer) Emu.of(hazard, "posY") < y - 5);
		// It has no frames: its box stays the empty one at its position, frame after frame.
		int[] box = (int[]) Emu.of(hazard, "bodyBox");
		assertEquals(Emu.of(hazard, "posX"), box[0]);
		assertTrue("box at the hazard: " + box[1], Math.abs(box[1] - (Integer) Emu.of(hazard, "posY")) <= 3);
		return hazard;
	}

	@Test
	public void risingHazardKillsTheHeroWhoWaits() throws Exception {
		Flow.playStage(5);
		for (int i = 0; i < 8 && !"8".equals(String.valueOf(Emu.get("screenState"))); i++) {
			Emu.key(Emu.FIRE);
		}
		// Waiting: the hazard passes the hero's feet, the hero goes to state 39 with health left, then retry.
		startHazard();
		Emu.until("screenState", 12, 15000);
		Object hero = Emu.get("player");
		assertEquals(39, Emu.of(hero, "state"));
		assertTrue((Integer) Emu.of(hero, "health") > 0);
		// Retry from the checkpoint, then run over the wall to the door before the hazard comes up.
		Emu.key(Emu.LSK);
		Emu.until("screenState", 8, 5000);
		startHazard();
		hero = Emu.get("player");
		for (int t = 0; t < 20 && !"15".equals(String.valueOf(Emu.get("screenState"))); t++) {
			if ((Integer) Emu.of(hero, "state") == 28) {
				Emu.key(Emu.UP);
			} else {
				int px = (Integer) Emu.of(hero, "posX");
				Emu.hold(Emu.RIGHT, 300);
				if ((Integer) Emu.of(hero, "posX") - px < 6) {
					Emu.key('3');
				}
			}
		}
		Emu.until("screenState", 15, 3000);
	}
}
