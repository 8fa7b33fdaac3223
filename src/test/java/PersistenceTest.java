import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Job 14: progress and records survive quitting and restarting, with the record store kept in a file. */
public class PersistenceTest {

	static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	@Test
	public void progressAndRecordsSurviveARestart() throws Exception {
		// MicroEmulator keeps file record stores under ${user.home}/.microemulator/suite-*/.
		File home = new File("target/rms-home").getAbsoluteFile();
		delete(home);
		System.setProperty("user.home", home.getPath());
		try {
			Flow.newGame("file");
			Flow.endStage();
			Flow.resultsToMenu();
			// Exit from the main menu (its last item) ends the MIDlet.
			Object first = org.microemu.MIDletBridge.getCurrentMIDlet();
			Emu.key(Emu.UP);
			Emu.key(Emu.FIRE);
			Emu.key(Emu.LSK);
			for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == first; i++) {
				Thread.sleep(20);
			}
			assertEquals(false, org.microemu.MIDletBridge.getCurrentMIDlet() == first);
			Flow.toMainMenu("file");
			assertEquals(3, Emu.get("menuIndex")); // Continue is offered
			assertEquals(1, Flow.save(11));
			assertEquals(1, Flow.save(8));
			byte[] save = (byte[]) Emu.get("saveBuffer");
			assertEquals(350, (save[38] & 0xff) | save[39] << 8);
		} finally {
			delete(home);
		}
	}
}
