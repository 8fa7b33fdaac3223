import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: once a stage is saved, the main menu offers Continue, which resumes that character there. */
public class ContinueTest {

	@Test
	public void continueResumesTheSavedStage() throws Exception {
		Flow.toMainMenu("memory");
		assertEquals(0, Emu.get("menuIndex"));
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Flow.briefingToPlay();
		Flow.endStage();
		Flow.resultsToMenu(); // the main menu now starts with Continue
		assertEquals(3, Emu.get("menuIndex"));
		Emu.screenshot("continue.png");
		Emu.key(Emu.FIRE);
		Emu.until("screenState", 9, 2000);
		assertEquals(1, Emu.get("stageIndex"));
		assertEquals(0, Emu.get("characterIndex"));
	}
}
