import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: New game, character choice (locked hint, overwrite confirmation), briefing and loading, play. */
public class NewGameTest {

	@Test
	public void newGameChoosesACharacterThenBriefsLoadsAndPlays() throws Exception {
		Flow.toMainMenu("memory");
		Emu.key(Emu.FIRE);
		Emu.until("menuIndex", 4, 2000);
		// Mira is locked: her hint shows and select does nothing.
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.screenshot("newgame-locked.png");
		assertEquals(4, Emu.get("menuIndex"));
		assertEquals(2, Emu.get("screenState"));
		// Kai has progress (highest stage 2): select asks first, and yes wipes it and starts stage 1.
		((byte[]) Emu.get("saveBuffer"))[8] = 2;
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		assertEquals(true, Emu.get("confirmBoxOpen"));
		Emu.key(Emu.LSK);
		Emu.until("screenState", 9, 2000);
		assertEquals(0, Emu.get("stageIndex"));
		assertEquals(0, Flow.save(8));
		Flow.briefingToPlay();
		assertEquals(80, Emu.game("Actor").getField("health").get(Emu.get("player")));
	}
}
