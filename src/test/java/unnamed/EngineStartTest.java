/*
 * Starts an Engine on the test resources through an anonymous subclass that supplies the code base
 * and copies the pixels just as initScene begins. After init and start, it checks that the copy
 * equals the loading picture. It then polls every 50 ms, for up to 20 seconds, until scene 0 shows
 * pixels that differ from that picture.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

/**
 * Starts the program as Engine.main does, on the small script in src/test/resources/app.
 */
public class EngineStartTest {

    @Test
    public void showsTheLoadingPictureThenDrawsTheFirstScene() throws Exception {
        final URL base = getClass().getResource("/app/");
        // A one-element array lets the anonymous subclass store into a captured, effectively final
        // local.
        final int[][] beforeScene = new int[1][];
        Engine engine = new Engine() {
            public URL getCodeBase() {
                return base;
            }

            public void initScene() {
                // Copied before super.initScene runs, so nothing from the scene is in it yet.
                beforeScene[0] = pixels.clone();
                super.initScene();
            }
        };
        engine.resize(64, 48);
        try {
            engine.init();
            engine.start();
            // the loading picture (a plain 0x203040) fills the window while initScene runs
            assertArrayEquals(engine.loadingPixels, beforeScene[0]);
            // The mask keeps the high four bits of each colour byte, so small differences in the
            // low bits still pass.
            assertEquals(0x203040, beforeScene[0][64 * 24 + 32] & 0xf0f0f0);
            assertTrue(engine.ready);
            int[] frame = null;
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                // The engine stays locked while sceneIndex and pixels are read together.
                synchronized (engine) {
                    if (engine.sceneIndex == 0 && !Arrays.equals(engine.pixels, engine.loadingPixels)) {
                        frame = engine.pixels.clone();
                        break;
                    }
                }
            }
            assertEquals(0, engine.sceneIndex);
            assertTrue("no frame drawn over the loading picture", frame != null);
        } finally {
            // Runs even when an assertion fails, so the window is always closed.
            engine.stop();
            engine.frame.dispose();
        }
    }
}
