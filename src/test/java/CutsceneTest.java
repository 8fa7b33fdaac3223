import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5 (scripts): in stage 1 the hero reaches the checkpoint, whose fly-over cut-scene the right
 * soft key skips, the checkpoint saves, and walking into the stage's end gives the last words and
 * the results screen.
 */
public class CutsceneTest {

	@Test
	public void cutsceneSkipsCheckpointSavesAndTheEndReachesResults() throws Exception {
		Emu.playFirstStage();
		short[] events = (short[]) Emu.get("Actor.eventQueue");
		int flag = 0;
		while (events[8 * flag] != 33) {
			flag++;
		}
		int flagX = events[8 * flag + 2];
		Emu.place(flagX - 4, events[8 * flag + 3] + 11);
		Emu.until("busyFlag", true, 2000);
		Thread.sleep(1200);
		assertTrue("the camera glides to the door", (Integer) Emu.get("cameraX") > flagX);
		Emu.screenshot("cutscene.png");
		Emu.key(Emu.RSK);
		Emu.until("busyFlag", false, 2000);
		for (short timer : (short[]) Emu.get("scriptTimers")) {
			assertTrue("no script runs", timer < 0);
		}
		Emu.until("checkpointX", flagX, 2000);
		assertEquals(1, ((byte[]) Emu.get("Actor.checkpointData"))[0]);
		// The end: from the last block (x 396-443, top 96) into the trigger of script 1 at x 444.
		Emu.place(420, 95);
		Emu.hold(Emu.RIGHT, 1500);
		Emu.until("screenState", 21, 2000);
		assertEquals(3, Emu.get("dialogMode"));
		for (int i = 0; i < 8 && !"15".equals(String.valueOf(Emu.get("screenState"))); i++) {
			Emu.key(Emu.FIRE);
		}
		Emu.until("screenState", 15, 2000);
	}
}
