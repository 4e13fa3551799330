package unnamed;

/**
 * Plays the music that clocks the timeline: a message with a file name and a time offset starts
 * it, stop stops it, and an int array sets the times that getCount steps through.
 */
public interface MusicPlayer
{
    void onMessage(final String file, final int timeOffset);
    
    void stop();
    
    void onData(final int[] times);
    
    int getCount();
}
