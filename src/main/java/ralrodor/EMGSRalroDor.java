/*
 * Draws a triangle's rows from the edge, shade, depth and texture values held in a RenderState2,
 * writing pixels and zbuffer. The upper rows are drawn first, then one edge is swapped and the
 * lower rows are drawn. Along each span, texture coordinates come from a perspective division once
 * every ys pixels, with linear steps in between.
 */
package ralrodor;

import unnamed.Texture;
import unnamed.RenderState2;
import unnamed.Vec3;

/**
 * Two-layer textured, z-buffered scan: texture coordinates are perspective
 * corrected every ys pixels and interpolated linearly in between; the first
 * layer's intensity plus the gouraud shade modulates the second layer.
 */
public final class EMGSRalroDor extends MTGSetupRalroDor {

    @Override
    public final void rasterize(RenderState2 in, int ys) {
        // xA and xB are the span edges in 16.16 fixed point, stepped by dxA and dxB each row.
        // color is the 16.16 shade and z the depth, both kept at the span's start column.
        int xA = in.vertexCount,
        xB = in.indexCount,
                dxA = in.colorsA,
                dxB = in.blendMode,
                color = in.flags,
                z = in.offset;
        // sw is the divisor and the r values are the numerators for both layers; each coordinate
        // is numerator * 65536 / sw.
        float sw = in.scaleX,
                rU0 = in.positionsX[0],
                rV0 = in.positionsY[0],
                rU1 = in.positionsX[1],
                rV1 = in.positionsY[1];
        int rows = in.colorsB;

        final Texture t0 = textures[0];
        final Texture t1 = textures[1];

        final float ysr = Vec3.reciprocal(ys);
        final float dsw = ys * in.scaleY;
        final float rdU0 = ys * in.colorsR[0],
                rdV0 = ys * in.colorsG[0],
                rdU1 = ys * in.colorsR[1],
                rdV1 = ys * in.colorsG[1];

        int px,
                pdy = pitch * in.sampleCount;

        int U0_ = 0,
                V0_ = 0,
                U1_ = 0,
                V1_ = 0,
                dU0 = 0,
                dV0 = 0,
                dU1 = 0,
                dV1 = 0;

        float rw = 0;

        px = (xA >> 16) - (xA >> 31);

        // A texel index is u plus v times the width. With widthLog2 8 and V = 3.5 in 16.16, V >> 8
        // is 896, and the mask clears the low 8 bits, leaving 768 = 3 * 256.
        final int tShiftU0 = 16 - t0.widthLog2;
        final int tMaskU0 = t0.heightMask << t0.widthLog2;
        final int tShiftV1 = 16 - t1.widthLog2;
        final int tMaskV1 = t1.heightMask << t1.widthLog2;
        for (int step = 0; step < 2; step++) {
            while (rows-- > 0) {
                int ls = 1;
                int pxo = px;
                px = Math.max(left, xA >> 16);
                int rcount = Math.min(right, xB >> 16) - px;

                // pxs is how far the clipped start moved since the last row; adding pxs column
                // steps moves the shade, depth and texture values to it.
                int pxs = px - pxo;
                color += pxs * in.textureUnit;
                z += pxs * in.textureMode;

                sw += pxs * in.scaleY;
                rU0 += pxs * in.colorsR[0];
                rV0 += pxs * in.colorsG[0];
                rU1 += pxs * in.colorsR[1];
                rV1 += pxs * in.colorsG[1];

                int c = color,
                        d = z;

                float w0 = sw;
                float rU0_ = rU0,
                        rV0_ = rV0,
                        rU1_ = rU1,
                        rV1_ = rV1;

                rw = 65536f / w0;
                int U0 = (int) (rU0 * rw);
                int V0 = (int) (rV0 * rw);
                int U1 = (int) (rU1 * rw);
                int V1 = (int) (rV1 * rw);
                int idx = pdy + px;
                while (rcount-- > 0) {
                    // Start a new block: correct the target coordinates and step linearly towards them
                    if (--ls == 0) {
                        ls = ys;

                        U0_ = U0;
                        V0_ = V0;
                        U1_ = U1;
                        V1_ = V1;

                        w0 += dsw;
                        rU0_ += rdU0;
                        rV0_ += rdV0;
                        rU1_ += rdU1;
                        rV1_ += rdV1;

                        rw = 65536f / w0;
                        U0 = (int) (rU0_ * rw);
                        V0 = (int) (rV0_ * rw);
                        U1 = (int) (rU1_ * rw);
                        V1 = (int) (rV1_ * rw);

                        // Per-pixel linear step towards the next corrected point. With ys 8 and U
                        // going from 10.0 to 12.0, the step is 0.25; a 20-pixel span runs blocks
                        // of 8, 8 and 4.
                        dU0 = (int) ((U0 - U0_) * ysr);
                        dV0 = (int) ((V0 - V0_) * ysr);
                        dU1 = (int) ((U1 - U1_) * ysr);
                        dV1 = (int) ((V1 - V1_) * ysr);
                    }

                    if (d < zbuffer[idx]) {
                        zbuffer[idx] = d;
                        int mt0 = (U0_ >> 16) & t0.widthMask,
                                mt1 = (V0_ >> tShiftU0) & tMaskU0;
                        int texel = t0.data[mt0 + mt1] & 0xFF;
                        // Layer factor: the first texture's low byte scaled by intensity / 256,
                        // plus the integer part of the shade.
                        texel = ((texel * intensity) >>> 8) + (c >>> 16);
                        mt0 = (U1_ >> 16) & t1.widthMask;
                        mt1 = (V1_ >> tShiftV1) & tMaskV1;
                        // Shifting right by 2 leaves the top six bits of each byte; the two outer
                        // bytes are multiplied as one word and the middle byte alone.
                        int texel2 = t1.data[mt0 + mt1] >>> 2;

                        int ntexel = (texel2 & 0x003F003F) * texel;
                        texel2 = (texel2 & 0x00003F00) * texel;

                        // Saturate each channel
                        int sat = ntexel | (ntexel + 0x40004000);
                        // A lane whose product reaches 0x4000 gets every bit below bit 15 set, so
                        // after the mask and the shift each channel is min(255, six-bit value *
                        // factor / 64): 63 * 128 gives 126 and 63 * 300 gives 255.
                        sat &= 0x80008000;
                        ntexel |= sat - (sat >>> 15);
                        ntexel &= 0x3FC03FC0;
                        int sat2 = texel2 | (texel2 + 0x00400000);
                        sat2 &= 0x00800000;
                        texel2 |= sat2 - (sat2 >>> 15);
                        texel2 &= 0x003FC000;
                        texel = ntexel | texel2;

                        texel >>= 6;

                        pixels[idx] = texel;
                    }

                    idx++;
                    c += in.textureUnit;
                    d += in.textureMode;

                    U0_ += dU0;
                    V0_ += dV0;
                    U1_ += dU1;
                    V1_ += dV1;
                }
                xA += dxA;
                xB += dxB;

                color += in.depthMode;
                z += in.cullMode;

                sw += in.depthRange;
                rU0 += in.normalsX[0];
                rV0 += in.normalsY[0];
                rU1 += in.normalsX[1];
                rV1 += in.normalsY[1];
                pdy += pitch;
            }
            // Lower rows: the edge that ended at the middle vertex is replaced, the left one when
            // enabled, otherwise the right.
            if (step < 1) {
                rows = in.pointSize;
                if (in.enabled) {
                    xA = in.primitiveType;
                    dxA = in.stencilRef;
                } else {
                    xB = in.stride;
                    dxB = in.lineWidth;
                }
            }
        }
    }
}
