/*
 * Builds tiny Engine screens by hand, runs one pixel pass on each and compares the whole pixel
 * array against exact expected values, so any change in rounding or clipping shows up. The passes
 * cover a brightness fade, a depth-based tint, a box blur, run-length images, an additive scaled
 * sprite and the back-to-front drawing of non-opaque faces. The last test swaps in a recording
 * rasterizer so the draw order can be checked.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ralrodor.RalroDor;

/**
 * The passes render runs over the finished frame, on small screens.
 */
public class PixelEffectsTest {

    /**
     * Only the fields these passes read are set: width2 equals width, the depth buffer starts all
     * 0, and integralRgb and columnSums are sized at three ints per pixel and three per column.
     */
    static Engine screen(int w, int h, int fill) {
        Engine e = new Engine();
        e.width = w;
        e.height = h;
        e.width2 = w;
        e.pixels = new int[w * h];
        java.util.Arrays.fill(e.pixels, fill);
        e.depthBuffer = new int[w * h];
        e.integralRgb = new int[w * h * 3];
        e.columnSums = new int[w * 3];
        return e;
    }

    @Test
    public void fadeScalesAndTintFollowsDepth() {
        Engine e = screen(2, 1, 0xff8040);
        // Consistent with scaling each channel by 128/256 and rounding down: 0xff gives 0x7f, 0x80
        // gives 0x40 and 0x40 gives 0x20.
        e.fadeBrightness(128);
        assertArrayEquals(new int[] {0x7f4020, 0x7f4020}, e.pixels);

        e = screen(2, 1, 0xffffff);
        e.buildGammaTable(128F);
        // far pixel (cleared depth) moves 127/128 of the way to the tint, the nearest one not at all
        e.depthBuffer[0] = 0x7fffffff;
        e.tint(0x404040);
        // Far pixel: 255 - 191 * 127/128 is about 65.5 and is stored as 0x41 in each channel. The
        // pixel left at depth 0 keeps 0xffffff.
        assertArrayEquals(new int[] {0x414141, 0xffffff}, e.pixels);
    }

    @Test
    public void blurAveragesTheBoxAndFadesTheBorders() {
        Engine e = screen(8, 8, 0);
        e.pixels[3 * 8 + 3] = 0xc8c8c8;
        e.pixels[1 * 8 + 1] = 0xc8c8c8;
        e.blur(2, 2);
        int[] expected = new int[64];
        // 200 / 4 = 50 = 0x32, so each output pixel averages a 2 by 2 box, and the lone pixel at
        // (3,3) reaches (2,2) through (3,3).
        expected[2 * 8 + 2] = expected[2 * 8 + 3] = expected[3 * 8 + 2] = expected[3 * 8 + 3] = 0x323232;
        expected[1 * 8 + 1] = 0x323232;
        // the borders take 3/4 of the filtered pixel next to them, the corner 3/4 of that
        expected[1 * 8 + 0] = expected[0 * 8 + 1] = 0x252525;
        // 50 * 3/4 = 37.5 gives 0x25, and 37 * 3/4 = 27.75 gives 0x1b, both rounded down. These
        // border values replace what the pixel at (1,1) would otherwise spread there.
        expected[0] = 0x1b1b1b;
        assertArrayEquals(expected, e.pixels);
    }

    @Test
    public void rleRunsEncodeAndAddClipped() {
        Engine e = screen(8, 2, 0x101010);
        RleImage rle = e.encodeRle(new int[] {0, 0, 0, 0xffffff, 0x123456}, 5, 1, 5);
        // The three zero pixels become the single word 0x80000003 and the white pixel becomes
        // 0xc0000001. The literal 0x123456 is preceded by its count, 1.
        assertArrayEquals(new int[] {0x80000003, 0xc0000001, 1, 0x123456}, rle.values);
        assertEquals(5, rle.width);
        assertEquals(1, rle.height);
        e.drawRleAdd(rle, 1, 0);
        // starting at x 4, the literal run falls past the right edge
        e.drawRleAdd(rle, 4, 1);
        // In row 0 the white run writes -1 (every bit set) at x 4 rather than a sum, and the
        // literal adds 0x101010 + 0x123456 = 0x224466 at x 5. Row 1 only gets the white pixel at x
        // 7.
        assertArrayEquals(new int[] {
            0x101010, 0x101010, 0x101010, 0x101010, -1, 0x224466, 0x101010, 0x101010,
            0x101010, 0x101010, 0x101010, 0x101010, 0x101010, 0x101010, 0x101010, -1}, e.pixels);
    }

    @Test
    public void additiveSpriteLayerCoversItsRectangle() {
        Engine e = screen(16, 16, 0);
        ImageData img = new ImageData();
        img.width = 4;
        img.height = 4;
        img.pixels = new int[16];
        java.util.Arrays.fill(img.pixels, 0xffffff);
        img.scaleX = 0.25F;
        img.scaleY = 0.25F;
        // a quarter of the screen, centred on (8, 8)
        e.drawSpriteAdd(img, 8F, 8F);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                boolean inside = x >= 6 && x < 10 && y >= 6 && y < 10;
                // Inside, the expected value is 0xfefeff rather than 0xffffff: on a black screen
                // the additive path ends one step short in red and green.
                assertEquals(x + "," + y, inside ? 0xfefeff : 0, e.pixels[y * 16 + x]);
            }
        }
    }

    @Test
    public void sortedFacesDrawFarthestFirstOncePerFrame() {
        Engine e = screen(4, 4, 0);
        for (int i = 0; i < 4; i++) e.setMatrix(i, new Matrix4());
        List<Float> drawn = new ArrayList<>();
        RalroDor recorder = new RalroDor() {
            public void draw3DTriangle(ClipVertex a, ClipVertex b, ClipVertex c) {
                drawn.add(a.z + b.z + c.z);
            }

            public void draw3DTriangleClipped(ClipVertex a, ClipVertex b, ClipVertex c) {
                draw3DTriangle(a, b, c);
            }

            public void rasterize(RenderState2 setupData, int parallelScale) {
            }
        };
        // two sorted (not enabled) triangles, depth sums -0.75 and 3, under a bone with no transform
        Mesh mesh = new Mesh();
        mesh.allocate(6);
        mesh.setIndexCount(6);
        for (int i = 0; i < 6; i++) {
            // z is -0.25 on the first triangle and 1 on the second, so the depth sums are -0.75
            // and 3. x and y make each a unit right triangle.
            mesh.vertices[i] = new SkinVertex(i % 3 == 1 ? 1 : 0, i % 3 == 2 ? 1 : 0, i < 3 ? -0.25F : 1);
            mesh.indices[i] = (short) i;
        }
        mesh.material = new Material(new elrerix.ElreRix(), recorder);
        mesh.material.opaque = false;
        Bone bone = new Bone();
        bone.constraints = new ListNode(mesh, null);
        for (int frame = 0; frame < 2; frame++) {
            drawn.clear();
            e.renderScene(bone);
            // The larger depth sum comes first, and the second frame shows that no face is carried
            // over or drawn twice.
            assertEquals(List.of(3F, -0.75F), drawn);
        }
    }
}
