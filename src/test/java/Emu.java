import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real MIDlet in MicroEmulator, headless and with its default class loader, as the
 * README's run command does; sends keys and reads game state through the MIDlet's class loader.
 */
public final class Emu {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

	static final EmulatorContext context = new EmulatorContext() {
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return screen;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			return false;
		}
	};

	/** Starts GloftPP10 with the .jad's properties and an RMS store of the given kind. */
	public static void start(String rms) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Common emulator = new Common(context);
		ArrayList<String> params = new ArrayList<String>(Arrays.asList("--rms", rms, "--resizableDevice", "128", "160",
				"--propertiesjad", "src/main/resources/GloftPP10.jad", "GloftPP10"));
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		until("screenState", 1, 5000);
	}

	/** Starts the game as a player does: sound prompt answered with the given soft key, title, main menu. */
	public static void mainMenu(int soundKey) throws Exception {
		mainMenu("memory", soundKey);
	}

	/** The same, with a record store of the given kind. */
	public static void mainMenu(String rms, int soundKey) throws Exception {
		start(rms);
		until("screenState", 23, 40000);
		key(soundKey);
		until("screenState", 18, 5000);
		key(FIRE);
		until("screenState", 2, 5000);
	}

	/** New game with the first hero: briefing of stage 1, then play with the title card paged away. */
	public static void playFirstStage() throws Exception {
		mainMenu(LSK);
		key(FIRE);
		key(FIRE);
		until("screenState", 9, 5000);
		Thread.sleep(7000);
		key(FIRE);
		until("screenState", 8, 5000);
		key(RIGHT);
		for (int i = 0; i < 8 && !"8".equals(String.valueOf(get("screenState"))); i++) {
			key(FIRE);
		}
		until("screenState", 8, 3000);
	}

	/** A field of a game object, e.g. of Emu.get("player"). */
	public static Object of(Object obj, String name) throws Exception {
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	/** Puts the hero's feet at (x, y), its fixed-point twins too, with the camera on it. */
	public static void place(int x, int y) throws Exception {
		Object hero = get("player");
		String[] names = { "posX", "fixedX", "posY", "fixedY" };
		int[] values = { x, x << 8, y, y << 8 };
		for (int i = 0; i < 4; i++) {
			Field f = hero.getClass().getDeclaredField(names[i]);
			f.setAccessible(true);
			f.set(hero, values[i]);
		}
		set("cameraX", x - 64);
		set("targetCameraX", x - 64);
	}

	/** Holds a key for the given time (a player keeping it down). */
	public static void hold(int code, long millis) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(100);
	}

	static Class<?> game(String name) throws Exception {
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
	}

	static Field field(String cls, String name) throws Exception {
		Field f = game(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of GameEngine, or of another class as "Class.field". */
	public static Object get(String name) throws Exception {
		int dot = name.indexOf('.');
		return dot < 0 ? field("GameEngine", name).get(null) : field(name.substring(0, dot), name.substring(dot + 1)).get(null);
	}

	public static void set(String name, Object value) throws Exception {
		int dot = name.indexOf('.');
		(dot < 0 ? field("GameEngine", name) : field(name.substring(0, dot), name.substring(dot + 1))).set(null, value);
	}

	/** Waits until the field holds the value; fails after the timeout. */
	public static void until(String name, Object value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!String.valueOf(value).equals(String.valueOf(MIDletBridge.getCurrentMIDlet() == null ? null : get(name)))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " is " + get(name) + ", expected " + value);
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key, holding it for a few frames so the game's per-frame latch sees it. */
	public static void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Thread.sleep(250);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(250);
	}

	/** Types digits or '*' / '#' as key codes. */
	public static void keys(String chars) throws Exception {
		for (int i = 0; i < chars.length(); i++) {
			key(chars.charAt(i));
		}
	}

	public static BufferedImage screenshot(String file) throws Exception {
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
		if (file != null) {
			ImageIO.write(image, "png", new File("target", file));
		}
		return image;
	}
}
