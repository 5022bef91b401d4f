package game.engine;

/**
 * Contract for the sound player: plays sounds, mutes, and stops, pauses or resumes its loops and
 * music.
 */
public interface GameCallbacks {

    void stopAll();

    void pauseAll();

    boolean isMuted();

    int play(int soundId, float volume, float balance, int repeat);

    void setMuted(boolean mute);

    void play(int soundId);

    void resumeAll();
	
}
