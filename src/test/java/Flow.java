/** Game-flow steps shared by the job 2-8 and 14 tests, all through keys and the game's own paths. */
final class Flow {

	/** Starts the MIDlet and answers the sound prompt and title: ends on the main menu. */
	static void toMainMenu(String rms) throws Exception {
		Emu.mainMenu(rms, Emu.LSK);
	}

	/** With cheat 1006 (all stages open), Select level starts the given stage (0-6) of the first hero: ends in play. */
	static void playStage(int index) throws Exception {
		toMainMenu("memory");
		Emu.keys("1006");
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Emu.until("menuIndex", 2, 2000);
		for (int i = 0; i < index; i++) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
		briefingToPlay();
	}

	/** New game with the first hero from a fresh start: ends in play on stage 1. */
	static void newGame(String rms) throws Exception {
		toMainMenu(rms);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		briefingToPlay();
	}

	/** Results, then "Menu" and yes: back on the main menu. */
	static void resultsToMenu() throws Exception {
		Emu.key(Emu.RSK);
		Emu.key(Emu.LSK);
		Emu.until("screenState", 2, 2000);
	}

	/** From the stage briefing: waits for the loading bar, then starts play. */
	static void briefingToPlay() throws Exception {
		Emu.until("screenState", 9, 5000);
		while (((Integer) Emu.get("screenTimer")) < 82) {
			Thread.sleep(100);
		}
		Emu.key(Emu.FIRE);
		Emu.until("screenState", 8, 5000);
	}

	/** Runs the stage's end: what its last trigger does on contact (script 1: last words, then results). */
	static void endStage() throws Exception {
		java.lang.reflect.Method end = Emu.game("Actor").getDeclaredMethod("onActionComplete", int.class, int.class);
		end.setAccessible(true);
		end.invoke(null, 1, 0);
		for (int i = 0; i < 8 && !"15".equals(String.valueOf(Emu.get("screenState"))); i++) {
			Emu.key(Emu.FIRE);
		}
		Emu.until("screenState", 15, 5000);
	}

	static byte save(int offset) throws Exception {
		return ((byte[]) Emu.get("saveBuffer"))[offset];
	}
}
