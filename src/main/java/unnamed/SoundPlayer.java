/*
 * Plays an applet audio clip and, when polled, reports each time elapsed playback passes the next
 * entry in a table of millisecond delays. onMessage starts the clip, resets the clock and index,
 * and stores an offset added to elapsed time; getCount then returns successive indices, and onData
 * swaps the table.
 */
package unnamed;

import java.applet.Applet;
import java.applet.AudioClip;

public class SoundPlayer implements MusicPlayer {

    public int[]     delays;
    public int       index;
    public long      startTime;
    public Applet    applet;
    public AudioClip clip;
    public int       offset;

    public SoundPlayer(Applet applet) {
        this.offset = 0;
        this.applet = applet;
        this.delays = new int[4096];
        this.delays[0] = 11215;
        this.delays[1] = 11856;
        this.delays[2] = 12454;
        this.delays[3] = 13049;
        // From index 4 each entry is 598 ms after the previous one; the last slot is set to
        // Integer.MAX_VALUE so it is never reached.
        for (int i = 4; i < this.delays.length; i++) this.delays[i] = this.delays[i - 1] + 598;
        this.delays[4095] = Integer.MAX_VALUE;
    }

    @Override
    public void onMessage(String message, int offset) {
        this.offset = offset;
        try {
            clip = applet.getAudioClip(applet.getCodeBase(), message);
            clip.play();
        } catch (NullPointerException e) {
        }
        // The clock starts after the play attempt, even if the clip failed to load.
        startTime = System.currentTimeMillis();
        index = 0;
    }

    @Override
    public void stop() {
        if (clip != null) clip.stop();
    }

    public int currentTime() {
        return (int) (System.currentTimeMillis() - startTime) + offset;
    }

    @Override
    public void onData(int[] delays) {
        this.delays = delays;
    }

    /**
     * @return value >= 0 if an update needs to be done, -1 otherwise
     */
    @Override
    public int getCount() {
        if (delays == null) {
            return -1;
        }
        int currentTime = currentTime();
        // Only one index is released per call, e.g. at 11300 ms this returns 0, and the next call
        // compares against 11856 and returns -1; a late poll catches up over several calls.
        if (currentTime >= delays[index]) {
            return index++;
        }
        return -1;
    }
}
