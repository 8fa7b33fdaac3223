import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 8: the left soft key and losing the screen open the pause menu; resume, sound, help, restart, main menu. */
public class PauseTest {

	@Test
	public void softKeyAndLosingTheScreenPauseAndTheMenuActs() throws Exception {
		Flow.newGame("memory");
		Emu.key(Emu.LSK);
		Emu.until("screenState", 14, 2000);
		Emu.screenshot("pause.png");
		Emu.key(Emu.FIRE); // Resume
		Emu.until("screenState", 8, 2000);
		// Another screen takes the display (hideNotify), then the game gets it back (showNotify).
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Displayable game = display.getCurrent();
		display.setCurrent(new Canvas() {
			protected void paint(Graphics g) {
			}
		});
		Emu.until("paused", true, 2000);
		display.setCurrent(game);
		Emu.until("screenState", 14, 2000);
		// Sound off, then help and back, restart (confirmed), and the main menu (confirmed).
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertEquals(false, Emu.get("soundEnabled"));
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.until("menuIndex", 6, 2000);
		Emu.key(Emu.RSK);
		Emu.until("menuIndex", 1, 2000);
		Emu.key(Emu.UP);
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.LSK);
		Emu.until("screenState", 8, 2000);
		Emu.key(Emu.LSK);
		Emu.until("screenState", 14, 2000);
		for (int i = 0; i < 4; i++) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
		Emu.key(Emu.LSK);
		Emu.until("screenState", 2, 2000);
		assertEquals(0, Emu.get("menuIndex"));
	}
}
