import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Extends Thread but is started by wrapping itself in a new Thread, so run executes on that
 * wrapper.
 */
public final class SoundPlayer extends Thread {

    public static volatile boolean playRequested = true;
    private static volatile boolean running;
    private static int currentTrack = -1;
    public static volatile boolean stopRequested;
    public static int loopCount = 1;

    SoundPlayer() {
        new Thread(this).start();
    }

    public static void stopLoop() {
        running = false;
    }

    public static void startLoop()
    {
        running = true;
    }

    private static void stopPlayer()
    {
        try {
            if(GameEngine.currentPlayer != null)
            {
                GameEngine.currentPlayer.stop();
                GameEngine.currentPlayer.close();
                Thread.yield();
                GameEngine.currentPlayer.close();
                GameEngine.currentPlayer = null;
                GameEngine.musicTrack = -1;
            }
        }
        catch(Exception ex) { }
    }

    public final void run() {
        int track = -1;
        running = true;
        // Busy loop with no sleep while sound is disabled; it spins until running turns false.
        while(running) {
            if(GameEngine.soundEnabled) {
                track = GameEngine.musicTrack;
                // The playRequested flag is cleared when a track starts and never set again here, so
                // only one track starts until other code sets playRequested back to true.
                if(playRequested) {
                    if(track >= 0) {
                        if(GameEngine.currentPlayer != null)
                            stopPlayer();
                        try {
                            currentTrack = track;
                            playRequested = false;
                            stopRequested = false;
                            // Loads the track from its in-memory bytes and stores the player in
                            // GameEngine so stopPlayer can close it from either path.
                            Player player = GameEngine.currentPlayer = Manager.createPlayer(new ByteArrayInputStream(GameEngine.soundData[currentTrack]), "audio/x-wav");
                            Thread.yield();
                            if(player != null)
                            {
                                Thread.sleep(20L);
                                player.setLoopCount(loopCount);
                                player.start();
                                Thread.sleep(20L);
                                GameEngine.musicTrack = currentTrack;
                            }
                        }
                        catch(Exception ex) { }
                    }
                }
            }
            // A stop request closes the current player even when no new track was started this
            // pass, and also when sound has just been switched off.
            if(stopRequested)
            {
                stopRequested = false;
                stopPlayer();
            }
            Thread.yield();
        }
    }

    public static void shutdown() {
        running = false;
    }
}
