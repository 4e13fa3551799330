package ralrodor;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import elrerix.ElreRix;
import unnamed.Light;
import unnamed.ClipVertex;
import unnamed.Texture;
import unnamed.Matrix4;
import unnamed.Material;
import unnamed.SkinVertex;
import unnamed.SmoothLight;
import unnamed.Vec3;

/**
 * Lighting cores and rasterizers set up as RenderApplet.applyMaterial does, drawing into a 64x64
 * pixel and depth array through a perspective camera (fov 90, near 1, far 100).
 */
public class DrawingTest {

    static final int N = 64, BG = 0x708090, NEAR = 0xff4060a0, FAR = 0xff20c040;
    /** Screen x, screen y and view depth of the test triangle's corners. */
    static final float[][] S = { { 8.5f, 8.5f, 2 }, { 56.5f, 16.5f, 3 }, { 24.5f, 56.5f, 4 } };
    /** Core, rasterizer, then F(ill), L(ine), P(oint) or S(prite), and D where it writes depth. */
    static final String[] TABLE = { "ElreRix GRalroDor FD", "ReflectionElreRix GSRalroDor FD",
            "FlatElreRix FlatRalroDor FD", "ElreRix LineRalroDor L", "ElreRix PointRalroDor P",
            "TCore TRalroDor FD", "TCore TBFRalroDor FD", "TCore TAddRalroDor F", "TCore TBFAddRalroDor F",
            "TCore TBFSubRalroDor F", "TCore LinearRalroDor FD", "TCore LinearAddRalroDor F",
            "TCore MipRalroDor FD", "STLCore TGRalroDor FD", "STLCore TGSRalroDor FD",
            "ReflectionSTLCore TGSBFRalroDor FD", "STLCore TGARalroDor F", "STLCore TGBFRalroDor FD",
            "FlatSTLCore TGBFARalroDor F", "EMTLCore EMGSRalroDor FD", "EMSTLCore EMGSBFRalroDor FD",
            "EMBMTLCore EMBMGSRalroDor FD", "EMBMSTLCore EMBMGSBFRalroDor FD", "ElreRix PointSpriteRalroDor SD",
            "ElreRix PSpAddRalroDor S", "ElreRix PSpAddBFRalroDor S", "ElreRix PSpSubBFRalroDor S" };

    int[] px = new int[N * N], zb = new int[N * N];
    /** Scale of the vertices' texture coordinates. */
    float uv = 1;

    static Texture tex(int size, int color) {
        Texture t = new Texture();
        t.setWidth(size);
        t.setHeight(size);
        t.data = new int[size * size];
        Arrays.fill(t.data, color);
        return t;
    }

    Material mat(String core, String ralroDor) throws Exception {
        return new Material((ElreRix) Class.forName("elrerix." + core).getDeclaredConstructor().newInstance(),
                (RalroDor) Class.forName("ralrodor." + ralroDor).getDeclaredConstructor().newInstance());
    }

    /** Sets textures and diffuse colour, then loads core and rasterizer as applyMaterial does. */
    void apply(Material m, Texture... textures) {
        m.textures = textures;
        m.diffuse = textures[0].data[0];
        Vec3 cam = new Vec3();
        Light light = new SmoothLight(cam, 1);
        light.eye = cam;
        ElreRix c = m.core;
        c.material = m;
        c.maxIntensity = m.maxIntensity;
        c.worldTransform = Matrix4.perspective((float) Math.PI / 2, 1, 1, 100).multiply(Matrix4.orthographic(0, 0, N, N));
        c.iWorldView = new Matrix4();
        c.ambient = 32;
        c.lights = new Light[] { light };
        c.cam = cam;
        RalroDor r = m.ralroDor;
        r.setRenderTarget(N, px, zb, 1, 100);
        r.setClipRect(0, 0, N, N);
        r.diffuse = m.diffuse;
        r.specular = m.specular;
        r.intensity = m.intensity;
        r.textures = m.textures;
    }

    /** Vertex i of the triangle, or its centre for i = 3, at k times its view depth. */
    ClipVertex vertex(Material m, int i, float k) {
        float[] s = i < 3 ? S[i] : new float[] { 30, 27, 3 };
        float z = s[2] * k;
        SkinVertex v = new SkinVertex((s[0] - 32) * z / 32, (32 - s[1]) * z / 32, z);
        v.position = new Vec3(0, 0.6f * (i % 3 - 1), -0.8f);
        Arrays.fill(v.texU, i == 1 ? uv : 0);
        Arrays.fill(v.texV, i == 2 ? uv : 0);
        return m.core.processVertex(new ClipVertex(), v);
    }

    /** Draws the triangle, or a 16-pixel sprite at its centre, at k times its depth. */
    void draw(Material m, char kind, float k) {
        if (kind == 'S') {
            ((PointSpriteRalroDor) m.ralroDor).drawSprite(vertex(m, 3, k), 16);
        } else {
            m.ralroDor.draw3DTriangle(vertex(m, 0, k), vertex(m, 1, k), vertex(m, 2, k));
        }
    }

    void clear() {
        Arrays.fill(px, BG);
        Arrays.fill(zb, Integer.MAX_VALUE);
    }

    /** Clears, then draws at each depth scale, 1 with NEAR textures and others with FAR ones. */
    int[][] render(Material m, char kind, float... scales) {
        clear();
        for (float k : scales) {
            int c = k == 1 ? NEAR : FAR;
            apply(m, tex(16, c), tex(16, c), tex(16, c));
            draw(m, kind, k);
        }
        return new int[][] { px.clone(), zb.clone() };
    }

    /** Distance of pixel (x, y)'s centre outside the triangle; negative inside. */
    static float outside(int x, int y) {
        float d = -Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            float[] p = S[i], q = S[(i + 1) % 3];
            float ex = q[0] - p[0], ey = q[1] - p[1];
            d = Math.max(d, -(ex * (y + 0.5f - p[1]) - ey * (x + 0.5f - p[0])) / (float) Math.hypot(ex, ey));
        }
        return d;
    }

    @Test
    public void eachCoreAndRasterizerDrawsInsideOnlyAndNearerWinsWhereDepthIsWritten() throws Exception {
        for (String row : TABLE) {
            String[] f = row.split(" ");
            char kind = f[2].charAt(0);
            Material m = mat(f[0], f[1]);
            int[][] near = render(m, kind, 1);
            // probe: the centre, a point on edge 0-1, or corner 0
            int cx = kind == 'L' ? 32 : kind == 'P' ? 8 : 29, cy = kind == 'L' ? 12 : kind == 'P' ? 8 : 27;
            int changed = 0;
            for (int i = 0; i < N * N; i++) {
                int x = i % N, y = i / N;
                if (Math.abs(x - cx) <= 1 && Math.abs(y - cy) <= 1 && near[0][i] != BG) {
                    changed++;
                }
                if (outside(x, y) > 2) {
                    assertEquals(row + " at " + x + "," + y, BG, near[0][i]);
                }
            }
            assertTrue(row, kind == 'L' || kind == 'P' ? changed > 0 : changed == 9);
            if (f[2].endsWith("D")) {
                for (int[][] both : new int[][][] { render(m, kind, 1, 2), render(m, kind, 2, 1) }) {
                    assertArrayEquals(row, near[0], both[0]);
                    assertArrayEquals(row, near[1], both[1]);
                }
            }
        }
    }

    @Test
    public void linearAddTestsTheDepthLinearWrites() throws Exception {
        int[][] linear = render(mat("TCore", "LinearRalroDor"), 'F', 1);
        Material m = mat("TCore", "LinearAddRalroDor");
        for (int bias : new int[] { 4096, -4096 }) {
            clear();
            for (int i = 0; i < N * N; i++) {
                zb[i] = linear[0][i] == BG ? zb[i] : linear[1][i] + bias;
            }
            apply(m, tex(16, NEAR));
            draw(m, 'F', 1);
            for (int i = 0; i < N * N; i++) {
                assertEquals("pixel " + i, bias > 0 && linear[0][i] != BG, px[i] != BG);
            }
        }
    }

    @Test
    public void pSpAddDrawsA64PixelSpriteOfA64x64Texture() throws Exception {
        Material m = mat("ElreRix", "PSpAddRalroDor");
        apply(m, tex(64, 0x102030));
        clear();
        ClipVertex c = new ClipVertex();
        c.x = c.y = 32;
        c.z = 0.5f;
        c.w = 1;
        ((PSpAddRalroDor) m.ralroDor).drawSprite(c, 64);
        for (int p : px) {
            assertEquals(0x80a0c0, p);
        }
    }

    @Test
    public void flatCoresProjectLikeElreRix() throws Exception {
        Material e = mat("ElreRix", "FlatRalroDor");
        apply(e, tex(16, NEAR));
        ClipVertex a = vertex(e, 1, 1);
        for (String core : new String[] { "FlatElreRix", "FlatSTLCore" }) {
            Material m = mat(core, "FlatRalroDor");
            apply(m, tex(16, NEAR));
            ClipVertex b = vertex(m, 1, 1);
            assertEquals(core, a.x, b.x, 1e-4f);
            assertEquals(core, a.y, b.y, 1e-4f);
            assertEquals(core, a.w, b.w, 0);
            assertEquals(core, a.texU[0], b.texU[0], 0);
        }
    }

    @Test
    public void lineStartsAtItsStartDepth() throws Exception {
        // The depth buffer holds the start depth and the line comes nearer, so its first pixel shows.
        Material m = mat("ElreRix", "LineRalroDor");
        apply(m, tex(16, NEAR));
        for (int major = 0; major < 2; major++) {
            ClipVertex a = new ClipVertex(), b = new ClipVertex();
            a.x = major == 0 ? 10.5f : 20.5f;
            a.y = major == 0 ? 20.5f : 10.5f;
            b.x = a.x + 40 * (1 - major);
            b.y = a.y + 40 * major;
            a.z = 0.5f;
            b.z = 0.1f;
            a.w = b.w = 1;
            clear();
            Arrays.fill(zb, 1 << 30);
            ((LineRalroDor) m.ralroDor).drawLine(a, b);
            assertNotEquals(BG, px[(int) a.y * N + (int) a.x]);
        }
    }

    @Test
    public void subRasterizersSubtractTheTexel() throws Exception {
        for (String row : new String[] { "TCore TBFSubRalroDor F", "ElreRix PSpSubBFRalroDor S" }) {
            String[] f = row.split(" ");
            Material m = mat(f[0], f[1]);
            apply(m, tex(16, 0x102030));
            clear();
            draw(m, f[2].charAt(0), 1);
            // 0x708090 less 0x102030, or a few steps more where the filter weights sum short of 256
            int p = px[27 * N + 29];
            for (int shift = 0; shift < 24; shift += 8) {
                assertEquals(row, 0x62, p >> shift & 0xff, 2);
            }
        }
    }

    @Test
    public void clipRectTakesEdgeCoordinates() throws Exception {
        Material m = mat("ElreRix", "GRalroDor");
        apply(m, tex(16, NEAR));
        m.ralroDor.setClipRect(16, 16, 48, 48);
        clear();
        draw(m, 'F', 1);
        for (int i = 0; i < N * N; i++) {
            int x = i % N, y = i / N;
            if (Math.abs(outside(x, y)) > 1) {
                boolean in = x >= 16 && x < 48 && y >= 16 && y < 48 && outside(x, y) < 0;
                assertEquals(x + "," + y, in, px[i] != BG);
            }
        }
    }

    @Test
    public void shadedTransparentTexelsLeaveTheDestination() throws Exception {
        Material m = mat("STLCore", "TGARalroDor");
        m.intensity = 0; // no light, so the shade is the ambient 32
        apply(m, tex(16, 0xffffff));
        clear();
        draw(m, 'F', 1);
        // texel alpha 0 gives the destination the weight 255 / 256 whatever the shade
        assertEquals(0x6f7f8f, px[27 * N + 29]);
    }

    /** EMBM picture with a bump of constant vertical gradient dy and light map rows rotated by rot. */
    int[] embm(String ralroDor, int dy, int rot) throws Exception {
        Material m = mat("EMBMTLCore", ralroDor);
        Texture light = tex(16, 0);
        for (int i = 0; i < 256; i++) {
            light.data[i] = ((i >> 4) + rot & 15) * 8;
        }
        // bump texels pack (dx & 0xff) | (dy & 0xff) << 16, as Engine.computeGradients does
        apply(m, light, tex(16, (dy & 0xff) << 16), tex(16, 0x404040));
        clear();
        draw(m, 'F', 1);
        return px.clone();
    }

    @Test
    public void verticalBumpGradientMovesTheLightMapLookupByRows() throws Exception {
        uv = 0;
        for (String r : new String[] { "EMBMGSRalroDor", "EMBMGSBFRalroDor" }) {
            int[] bumped = embm(r, 3, 0);
            assertFalse(r, Arrays.equals(embm(r, 0, 0), bumped));
            assertArrayEquals(r, embm(r, 0, 3), bumped);
        }
    }
}
