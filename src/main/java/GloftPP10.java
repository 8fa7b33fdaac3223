/*
 * Acts as the app's lifecycle entry point: the first start creates the game canvas, shows it and
 * runs it on its own thread, while later starts show it again; pause and destroy pass on to the
 * engine and the sound loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPP10 extends MIDlet {

    static GloftPP10 instance;
    static GameEngine canvas = null;
    static Display display = null;
    public static SoundPlayer soundPlayer;

    public GloftPP10() {
        instance = this;
    }

    public void startApp() {
        if (display == null)
            display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameEngine();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
            canvas.showNotify();
        }
        // Each start builds a SoundPlayer, whose constructor starts its run loop on a new thread.
        soundPlayer = new SoundPlayer();
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        SoundPlayer.shutdown();
        if (canvas != null)
            GameEngine.screenState = 11;
        notifyDestroyed();
    }
}
