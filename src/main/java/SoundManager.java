/**
 * Hands GameEngine's sound requests to the SoundPlayer thread: a request names the track in
 * GameEngine.musicTrack with its loop count and sets SoundPlayer.playRequested; a stop asks the
 * thread to close the current player.
 */
public final class SoundManager {

	SoundManager(boolean enabled) {
	}

	public void play(int sound, int loops, boolean wait) {
		SoundPlayer.loopCount = loops;
		GameEngine.musicTrack = sound;
		SoundPlayer.playRequested = true;
	}

	public void stop() {
		SoundPlayer.stopRequested = true;
	}
}
