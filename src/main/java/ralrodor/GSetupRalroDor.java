package ralrodor;

import unnamed.ClipVertex;
import unnamed.RenderState2;
import unnamed.Vec3;

/**
 * Triangle setup for gouraud shaded, z-buffered scans: computes the edge,
 * shade and depth gradients and hands them to rasterize
 */
public abstract class GSetupRalroDor extends RalroDor {

    /**
     * Reused for every triangle; fields this setup leaves unwritten keep the previous triangle's
     * values, and rasterize uses them only for rows it draws.
     */
    public RenderState2 setup = new RenderState2();

    @Override
    public final void draw3DTriangleClipped(ClipVertex v0, ClipVertex v1, ClipVertex v2) {
        float u0, v0_, cu0, u1, v1_, cu1, u2, v2_, cu2;
        float w0, w1, w2;

        if (v2.y < v1.y) {
            ClipVertex x = v1;
            v1 = v2;
            v2 = x;
        }
        if (v1.y < v0.y) {
            ClipVertex x = v0;
            v0 = v1;
            v1 = x;
        }
        if (v2.y < v1.y) {
            ClipVertex x = v1;
            v1 = v2;
            v2 = x;
        }

        u0 = v0.x;
        v0_ = v0.y;
        cu0 = v0.shade;
        u1 = v1.x;
        v1_ = v1.y;
        cu1 = v1.shade;
        u2 = v2.x;
        v2_ = v2.y;
        cu2 = v2.shade;

        w0 = v0.z * v0.w;
        w1 = v1.z * v1.w;
        w2 = v2.z * v2.w;

        if ((v1_ - v0_) < 0.05f)
            v0_ = v1_;
        if ((v2_ - v1_) < 0.05f)
            v1_ = v2_;
        final float dv1 = v1_ - v0_;
        final float dv2 = v2_ - v0_;

        int yA = (int) Math.max(top, v0_);
        int yB = (int) Math.min(bottom, Math.max(top, v1_));
        int yC = (int) Math.min(bottom, v2_);

        setup.colorsB = yB - yA;
        setup.pointSize = yC - yB;
        setup.sampleCount = yA;

        if (setup.colorsB + setup.pointSize == 0)
            return;

        float drUV = (dv1 == 0) ? 0 : (u1 - u0) / dv1;
        final float rdUV = (dv2 == 0) ? 0 : Vec3.reciprocal(dv2);
        float rdUV2 = (u2 - u0) * rdUV;
        final float rdZV2 = (w2 - w0) * rdUV;
        // Shade change per row along the long edge, built the same way as depth.
        final float rdRUV2 = (cu2 - cu0) * rdUV;

        final float u0720 = u0 + dv1 * rdUV2;
        final float r0720 = u0720 - u1;
        final float r0721 = (r0720 == 0) ? 0 : Vec3.reciprocal(r0720);
        final float z0720 = w0 + dv1 * rdZV2;
        final float r0730 = cu0 + dv1 * rdRUV2;

        // Per-pixel gradients across a row: the differences at v1's row divided by the width
        // there.
        final float rdColU = (r0730 - cu1) * r0721;
        final float rdZU = (z0720 - w1) * r0721;
        // Per-row gradients at a fixed column: the change along the long edge minus the part from
        // its horizontal drift. For example, rdZV2 = 2, rdZU = 0.5 and rdUV2 = 1 give rdZU2 = 1.5.
        final float rdRU2 = rdRUV2 - (rdColU * rdUV2);
        final float rdZU2 = rdZV2 - (rdZU * rdUV2);

        // Shade is stored in 16.16, depth scaled by 2^31.
        setup.depthMode = (int) (65536.f * rdRU2);
        setup.cullMode = (int) (2147483648.f * rdZU2);

        setup.enabled = (u0720 > u1);
        if (setup.enabled) {
            final float r = drUV;
            drUV = rdUV2;
            rdUV2 = r;
        }

        final float yOfs = (float) (yA + 1 - v0_);

        setup.vertexCount = (int) (65536.f * (u0 + yOfs * rdUV2));
        setup.indexCount = (int) (65536.f * (u0 + yOfs * drUV));

        // Shade and depth at the first pixel of row yA: the value at u0 moved down yOfs rows and
        // across _2 columns.
        final float _0 = cu0 + yOfs * rdRU2;
        final float _1 = w0 + yOfs * rdZU2;
        final float _2 = (setup.vertexCount >> 16) - (setup.vertexCount >> 31) + 1 - u0;
        final float _3 = _2 * rdColU;
        final float _4 = _0 + _3;
        final float _5 = _2 * rdZU;
        final float _6 = _1 + _5;

        setup.flags = (int) (65536.f * _4);
        setup.textureUnit = (int) (65536.f * rdColU);

        setup.offset = (int) (2147483648.f * _6);
        setup.textureMode = (int) (2147483648.f * rdZU);
        setup.colorsA = (int) (65536.f * rdUV2);
        setup.blendMode = (int) (65536.f * drUV);

        float v2y = v2_ - v1_;
        // The lower edge is needed only with rows below v1, and then v2y is at least 0.05.
        if (setup.pointSize > 0) {
            final float yOfs2 = (float) (yB + 1 - v1_);

            if (setup.enabled) {
                final float rm = (u2 - u1) / v2y;
                setup.primitiveType = (int) (65536.f * (u1 + yOfs2 * rm));
                setup.stencilRef = (int) (65536.f * rm);
            } else {
                final float rm = (u2 - u1) / v2y;
                setup.stride = (int) (65536.f * (u1 + yOfs2 * rm));
                setup.lineWidth = (int) (65536 * rm);
            }
        }

        rasterize(setup, 0);
    }
}
