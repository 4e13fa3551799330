package ralrodor;

import unnamed.ClipVertex;
import unnamed.RenderState2;
import unnamed.Vec3;

/**
 * Flat shaded, z-buffered scan without textures; the diffuse color is scaled
 * by the average shade of the three vertices
 */
final public class FlatRalroDor extends RalroDor {

    @Override
    public final void draw3DTriangleClipped(ClipVertex v0, ClipVertex v1, ClipVertex v2) {
        float u0, v0_, u1, v1_, u2, v2_;
        float w0, w1, w2;

        RenderState2 setup = new RenderState2();

        // Three compare-and-swaps sort the vertices by y, so v0 is the topmost and v2 the lowest.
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

        // The u field is the horizontal screen position used for the edges.
        u0 = v0.x;
        v0_ = v0.y;
        u1 = v1.x;
        v1_ = v1.y;
        u2 = v2.x;
        v2_ = v2.y;

        // The depth that is interpolated is z times w.
        w0 = v0.z * v0.w;
        w1 = v1.z * v1.w;
        w2 = v2.z * v2.w;

        // Spans thinner than 0.05 rows collapse to zero height, so the slopes below never divide
        // by a tiny span; a zero span is tested explicitly.
        if ((v1_ - v0_) < 0.05f)
            v0_ = v1_;
        if ((v2_ - v1_) < 0.05f)
            v1_ = v2_;
        final float dv1 = v1_ - v0_;
        final float dv2 = v2_ - v0_;

        // Rows are clipped to top and bottom; yB is clamped both ways so each half counts only
        // visible rows.
        int yA = (int) Math.max(top, v0_);
        int yB = (int) Math.min(bottom, Math.max(top, v1_));
        int yC = (int) Math.min(bottom, v2_);

        setup.colorsB = yB - yA;
        setup.pointSize = yC - yB;
        setup.sampleCount = yA;

        // Neither half has a visible row.
        if (setup.colorsB + setup.pointSize == 0)
            return;

        // Edge slopes in x per row: drUV along v0 to v1, rdUV2 along the long edge v0 to v2.
        float drUV = (dv1 == 0) ? 0 : (u1 - u0) / dv1;
        final float rdUV = (dv2 == 0) ? 0 : Vec3.reciprocal(dv2);
        float rdUV2 = (u2 - u0) * rdUV;
        final float rdZV2 = (w2 - w0) * rdUV;

        // x of the long edge at v1's row; r0720 is the triangle's width there. With v0 = (0,0), v1
        // = (0,5) and v2 = (10,10), u0720 = 5 and the width is 5.
        final float u0720 = u0 + dv1 * rdUV2;
        final float r0720 = u0720 - u1;
        final float r0721 = (r0720 == 0) ? 0 : Vec3.reciprocal(r0720);
        final float z0720 = w0 + dv1 * rdZV2;

        // Depth change per pixel across a row, then per row at a fixed column.
        final float rdZU = (z0720 - w1) * r0721;
        final float rdZU2 = rdZV2 - (rdZU * rdUV2);

        // When the long edge lies right of v1, the short edges form the left side, so the slopes
        // swap to keep vertexCount on the left.
        setup.enabled = (u0720 > u1);
        if (setup.enabled) {
            final float r = drUV;
            drUV = rdUV2;
            rdUV2 = r;
        }

        // Edges are evaluated at row yA + 1, measured from v0.
        final float yOfs = (float) (yA + 1 - v0_);

        setup.vertexCount = (int) (65536.f * (u0 + yOfs * rdUV2));
        setup.indexCount = (int) (65536.f * (u0 + yOfs * drUV));

        final float _0 = w0 + yOfs * rdZU2;
        // Offset of the first pixel column from u0, rounded as in rasterize.
        final float _1 = (setup.vertexCount >> 16) - (setup.vertexCount >> 31) + 1 - u0;
        final float _2 = _0 + _1 * rdZU;

        // Depth is scaled by 2^31, so 0.5 becomes 1 << 30; Java's float-to-int conversion clamps
        // 1.0 and above to Integer.MAX_VALUE.
        setup.cullMode = (int) (2147483648.f * rdZU2);

        // A single shade for the whole triangle, the mean of the three vertices.
        setup.flags = (int) (0.33333333333333f * (v0.shade + v1.shade + v2.shade));
        setup.offset = (int) (2147483648.f * _2);
        setup.textureMode = (int) (2147483648.f * rdZU);
        setup.colorsA = (int) (65536.f * rdUV2);
        setup.blendMode = (int) (65536.f * drUV);

        float v2y = v2_ - v1_;
        // Reached only with rows below v1, which the collapse above allows only when v2y is at
        // least 0.05, so the division stays finite.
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

    @Override
    public final void rasterize(RenderState2 setup, int ls) {
        // Edge positions are in 16.16 fixed point format.

        int currentScanlineLeft = setup.vertexCount,
                currentScanlineRight = setup.indexCount;
        int scanlineLeft = setup.colorsA,
                scanlineRight = setup.blendMode;
        int color = setup.flags;
        int z = setup.offset;
        int rcl = setup.colorsB;

        int pixel,
                pixelY = pitch * setup.sampleCount;

        // Start column; it serves only so the first row's pixelSub measures the shift to the
        // clipped start.
        pixel = (currentScanlineLeft >> 16) - (currentScanlineLeft >> 31);

        // The shade is constant, so the 6-bit channel products are formed once; only depth varies
        // per pixel.
        int dc = diffuse >>> 2;
        int red = (dc & 0x3F003F) * color;
        int green = (dc & 0x003F00) * color;
        for (int step = 0; step < 2; step++) {
            while (rcl-- > 0) {
                int pixelOld = pixel;
                pixel = Math.max(left, currentScanlineLeft >> 16);
                int rcount = Math.min(right, currentScanlineRight >> 16) - pixel;

                int pixelSub = pixel - pixelOld;
                // Depth is kept for the previous row's start column; move it to this row's start.
                z += pixelSub * setup.textureMode;

                int d = z;
                int ntexel = red;
                int texel2 = green;
                // Saturate each channel
                int sat = ntexel | (ntexel + 0x40004000);
                sat &= 0x80008000;
                ntexel |= sat - (sat >>> 15);
                ntexel &= 0x3FC03FC0;
                int sat2 = texel2 | (texel2 + 0x00400000);
                sat2 &= 0x00800000;
                texel2 |= sat2 - (sat2 >>> 15);
                texel2 &= 0x003FC000;
                ntexel |= texel2;
                int texel = ntexel >> 6;

                int pos = pixelY + pixel;
                while (rcount-- > 0) {
                    // Depth-test and write a single pixel, then step the depth.

                    if (d < zbuffer[pos]) {
                        zbuffer[pos] = d;
                        pixels[pos] = texel;
                    }

                    pos++;
                    d += setup.textureMode;
                }
                currentScanlineLeft += scanlineLeft;
                currentScanlineRight += scanlineRight;

                z += setup.cullMode;
                pixelY += pitch;
            }
            if (step < 1) {
                // Switch to the edge of the lower half of the triangle
                rcl = setup.pointSize;
                if (setup.enabled) {
                    currentScanlineLeft = setup.primitiveType;
                    scanlineLeft = setup.stencilRef;
                } else {
                    currentScanlineRight = setup.stride;
                    scanlineRight = setup.lineWidth;
                }
            } else {
                break;
            }
        }

    }
}
