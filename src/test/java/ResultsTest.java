import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: the results rows and total, the record saved, then the next stage's briefing. */
public class ResultsTest {

	@Test
	public void resultsShowRowsSaveTheRecordAndBriefTheNextStage() throws Exception {
		Flow.newGame("memory");
		Flow.endStage();
		Emu.until("screenTimer", 45, 5000);
		Emu.screenshot("results.png");
		// Kai, no kills or items, under 3 minutes: 200 + 150. Saved as stage 1's record, stage 2 reached.
		byte[] save = (byte[]) Emu.get("saveBuffer");
		assertEquals(350, (save[38] & 0xff) | save[39] << 8);
		assertEquals(1, Flow.save(11));
		assertEquals(1, Flow.save(8));
		Emu.key(Emu.LSK);
		Emu.until("screenState", 9, 2000);
		assertEquals(1, Emu.get("stageIndex"));
	}
}
