import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: Exit from the main menu ends the run loop, stops the sound thread and destroys the MIDlet. */
public class ExitTest {

	@Test
	public void exitEndsTheGameAndItsSoundThread() throws Exception {
		Emu.mainMenu(Emu.LSK);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Field running = Emu.field("SoundPlayer", "running");
		Emu.key(Emu.UP); // wraps to Exit
		Emu.key(Emu.FIRE);
		assertEquals(Boolean.TRUE, Emu.get("confirmBoxOpen"));
		Emu.key(Emu.LSK);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(20);
		}
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertEquals(false, running.get(null));
		assertFalse(soundThreadAlive());
	}

	/** Whether any thread is still running SoundPlayer code. */
	static boolean soundThreadAlive() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals("SoundPlayer")) {
					return true;
				}
			}
		}
		return false;
	}
}
