package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Runs with the stand-in for a sound device in stubs/ on the class path, and needs a display (Applet). */
public class VorbisStreamPlayerTest {

    @Test
    public void musicClockFollowsTheWallClockAndStepsThroughTheTimestamps() throws Exception {
        // tone.ogg: 2 s of a quiet 440 Hz tone, 11025 Hz mono
        URL base = new URL(getClass().getResource("/tone.ogg"), ".");
        VorbisStreamPlayer player = new VorbisStreamPlayer(new Applet() {
            @Override
            public URL getCodeBase() {
                return base;
            }
        });
        player.onData(new int[] {300, 600, Integer.MAX_VALUE});
        long start = System.currentTimeMillis();
        player.onMessage("tone.ogg", 0);
        while (player.getPositionMillis() == 0 && System.currentTimeMillis() - start < 5000) {
            Thread.sleep(1);
        }
        long t0 = System.currentTimeMillis();
        int p0 = player.getPositionMillis();
        List<Integer> counts = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        while (System.currentTimeMillis() - t0 < 1000) {
            int count = player.getCount();
            if (count >= 0) {
                counts.add(count);
                positions.add(player.getPositionMillis());
            }
            Thread.sleep(5);
        }
        double ratio = (player.getPositionMillis() - p0) / (double) (System.currentTimeMillis() - t0);
        assertTrue("music clock / wall clock = " + ratio, ratio > 0.9 && ratio < 1.1);
        assertEquals(List.of(0, 1), counts);
        assertTrue(positions + " reached by 300 and 600", positions.get(0) >= 300 && positions.get(0) < 400 && positions.get(1) >= 600 && positions.get(1) < 700);

        int before = player.getPositionMillis();
        player.stop();
        int stopped = player.getPositionMillis();
        assertTrue(before + " ms when stopped, " + stopped + " ms after", stopped - before < 200 && stopped < 1800);
        Thread.sleep(200);
        assertEquals(stopped, player.getPositionMillis());
        assertFalse(player.line.isOpen());
    }

    @Test
    public void withoutALineOrWithCutHeadersDecodingEnds() throws Exception {
        byte[] ogg = getClass().getResourceAsStream("/tone.ogg").readAllBytes();
        boolean[] closed = {false};
        int[] reads = {0};
        VorbisStreamPlayer player = new VorbisStreamPlayer(null) {
            // the path is the number of bytes of tone.ogg to read
            public InputStream openStream(String path) {
                return new ByteArrayInputStream(ogg, 0, Integer.parseInt(path)) {
                    public int read(byte[] b, int off, int len) {
                        reads[0]++;
                        return super.read(b, off, len);
                    }

                    public void close() {
                        closed[0] = true;
                    }
                };
            }

            // opens no line, as with no sound device or none for the format
            public void openLine(int channels, int rate) {
            }
        };
        player.url = "" + ogg.length;
        player.run();
        assertTrue(closed[0]);
        // cut inside the second page (58 to 2347): the last headers never come, so the read
        // after the first one, at the end of input, ends the decoding
        reads[0] = 0;
        player.url = "100";
        player.run();
        assertEquals(2, reads[0]);
    }
}
