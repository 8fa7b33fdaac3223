import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules under jobs 2, 7 and 14: score arithmetic from the tables, the 512-byte save record's
 * layout, and unlocking the next character after the last stage (then the ending and the promo invitation).
 */
public class ProgressRulesTest {

	static int u16(byte[] save, int offset) {
		return (save[offset] & 0xff) | save[offset + 1] << 8;
	}

	@Test
	public void lastStageScoresSavesUnlocksAndEnds() throws Exception {
		Flow.playStage(6);
		assertEquals(6, Emu.get("stageIndex"));
		// 3 kills and 2 items at 50 each, about 200 s of play: Kai's 200 + 250 + 100 (3 to 5 minutes).
		int[] stats = (int[]) Emu.get("statCounters");
		stats[0] = 3;
		stats[3] = 2;
		stats[2] = 200000;
		Flow.endStage();
		byte[] save = (byte[]) Emu.get("saveBuffer");
		assertEquals(512, save.length);
		assertEquals(550, u16(save, 38 + 2 * 6));
		assertEquals(Emu.get("Actor.itemTotal"), u16(save, 80 + 2 * 6));
		assertEquals(2, u16(save, 94 + 2 * 6));
		assertEquals(1, save[3]); // a save exists
		assertEquals(0, save[5]); // last character
		assertEquals(7, save[8]); // highest stage
		assertEquals(7, save[11]); // current stage
		assertEquals(1, save[6]); // Mira unlocked
		assertEquals(0, save[7]);
		Emu.until("screenTimer", 45, 5000);
		Emu.screenshot("results-last.png");
		Emu.key(Emu.LSK);
		Emu.until("screenState", 24, 2000);
		Emu.key(Emu.LSK);
		Emu.until("screenState", 27, 2000);
		Emu.screenshot("promo-invitation.png");
	}
}
