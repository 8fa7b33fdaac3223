import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 10, with job 16's stop: Options shows the sound setting; switching it off closes the playing
 * player and later sounds are no longer requested. Reset asks first, then clears progress.
 */
public class OptionsTest {

	@Test
	public void soundOffStopsThePlayerAndResetClearsProgressAfterConfirming() throws Exception {
		Emu.mainMenu(Emu.LSK);
		Emu.until("SoundPlayer.currentTrack", 0, 5000);
		// A saved game with progress and a best score, so Reset is enabled.
		byte[] save = (byte[]) Emu.get("saveBuffer");
		save[3] = 1;
		save[8] = 3;
		save[38] = 120;
		for (int i = 0; i < 4; i++) {
			Emu.key(Emu.UP); // Exit, Credits, Help, Options
		}
		Emu.key(Emu.FIRE);
		assertEquals(5, Emu.get("menuIndex"));
		// No sound device here, so a recording player stands in for the one the title started.
		final List<String> calls = new ArrayList<String>();
		Emu.set("currentPlayer", Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						calls.add(method.getName());
						return method.getReturnType() == int.class ? Integer.valueOf(Player.STARTED) : null;
					}
				}));
		BufferedImage on = RecordsTest.settled();
		Emu.key(Emu.FIRE);
		assertEquals(Boolean.FALSE, Emu.get("soundEnabled"));
		assertTrue(RecordsTest.differs(on, RecordsTest.settled(), 34)); // "Sound: Off"
		Emu.until("currentPlayer", null, 2000);
		assertTrue(calls.toString(), calls.contains("stop") && calls.contains("close"));
		assertEquals(-1, Emu.get("musicTrack"));

		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertEquals(Boolean.TRUE, Emu.get("confirmBoxOpen"));
		Emu.key(Emu.RSK); // No: nothing is cleared
		assertEquals(3, ((byte[]) Emu.get("saveBuffer"))[8]);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.LSK); // Yes
		save = (byte[]) Emu.get("saveBuffer");
		assertEquals(0, save[3] + save[8] + save[38]);
		assertEquals(Boolean.TRUE, Emu.get("resetNoticeOpen"));
		// The confirm sound of the box was not requested with sound off.
		assertEquals(0, Emu.get("SoundPlayer.currentTrack"));
		assertNull(Emu.get("currentPlayer"));
	}
}
