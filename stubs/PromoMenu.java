import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the "more games" promotion service, which is an ad service and is not rebuilt. It
 * reports itself enabled, paints a plain screen saying it is a stand-in with the loading text it
 * was given, and finishes on the back (26) or select (25) key codes that GameEngine passes.
 */
public final class PromoMenu {

	private static String loadingText = "";

	public static void init(MIDlet midlet, Display display, int width, int height) {
	}

	public static boolean isEnabled() {
		return true;
	}

	public static int getVariant() {
		return 1;
	}

	public static void showLoading(String text, int progress) {
		loadingText = text;
	}

	public static boolean handleKey(int key) {
		return key == 25 || key == 26;
	}

	public static void paint(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		g.setColor(16777215);
		g.drawString("Promotion stand-in", 64, 60, Graphics.TOP | Graphics.HCENTER);
		g.drawString(loadingText, 64, 80, Graphics.TOP | Graphics.HCENTER);
	}

	public static void openAlt() {
	}
}
