/*
 * Walks rows between 16.16 edges in two passes, clipping each span to left and right and carrying
 * depth, w, u and v over from the previous row's start column. Texture coordinates are divided out
 * exactly every scale pixels and stepped linearly in between. Each pixel is then sampled
 * bilinearly from a wrapping power-of-two texture before a packed per-channel subtract with
 * clamping.
 */
package ralrodor;

import unnamed.Texture;
import unnamed.RenderState2;
import unnamed.Vec3;

/**
 * Fills textured spans with bilinear filtering and subtracts the filtered texel from the
 * destination pixel, stopping at 0. Depth is tested but zbuffer is never written.
 */
public final class TBFSubRalroDor extends TSetupRalroDor {
    @Override
    public final void rasterize(final RenderState2 state, final int scale) {
        int vl = state.vertexCount;
        int vr = state.indexCount;
        int vlStep = state.colorsA;
        int vrStep = state.blendMode;
        int depth = state.offset;
        float w = state.scaleX;
        float u = state.positionsX[0];
        float v = state.positionsY[0];
        int rows = state.colorsB;

        final Texture t = textures[0];
        final float invScale = Vec3.reciprocal(scale);
        final float dwScale = state.scaleY * scale;
        final float duScale = state.colorsR[0] * scale;
        final float dvScale = state.colorsG[0] * scale;

        int baseOffset = state.sampleCount * pitch;

        int oldTx;

        int prevTx = 0;
        int prevTy = 0;
        int dTx = 0;
        int dTy = 0;
        float dWmin = 0;

        // Column that the starting attributes refer to, which is vl truncated toward zero: 0x18000
        // (1.5) gives 1, and 0xFFFE8000 (-1.5) gives -1.
        int x0 = (vl >> 16) - (vl >> 31);

        int ty, tyd, tz;

        int texWidth = t.widthMask;
        int texHeight = t.heightMask << t.widthLog2;
        int texIncr = 1 << t.widthLog2;

        int[] texels = t.data;
        int c;

        // The second pass continues with the edge taken from the remaining part of the triangle
        for (int pass = 0; ; ++pass) {
            while (rows-- > 0) {
                int seg = 1;
                oldTx = x0;
                x0 = Math.max(this.left, vl >> 16);
                int count = Math.min(this.right, vr >> 16) - x0;
                // offset moves the attributes from the previous start column to this one. A span
                // clipped to nothing leaves count at or below 0, yet the row still advances.
                int offset = x0 - oldTx;

                int z1 = depth + offset * state.textureMode;
                float w1 = w + offset * state.scaleY;
                float u1 = u + offset * state.colorsR[0];
                float v1 = v + offset * state.colorsG[0];

                int z0 = z1;
                int index = baseOffset + x0;
                float wt = w1;

                float u0 = u1;
                float v0 = v1;
                // Dividing u and v by w, scaled by 65536, gives 16.16 texel coordinates for the
                // first pixel.
                float rz_inv = 65536.0f / wt;
                int tx = (int) (u0 * rz_inv);
                ty = (int) (v0 * rz_inv);

                while (count-- > 0) {
                    // Perspective-correct coordinates at segment ends, linear steps in between
                    seg--;
                    if (seg == 0) {
                        prevTx = tx;
                        prevTy = ty;

                        if (count < scale) {
                            // Tail segment: it spans exactly count pixels and divides by count.
                            // When count reaches 0, the last pixel takes the exact end value and
                            // no new step is made.
                            if (count > 0) {
                                seg = count;
                                wt += seg * state.scaleY;
                                u0 += seg * state.colorsR[0];
                                v0 += seg * state.colorsG[0];
                                rz_inv = 65536.0f / wt;
                                tx = ((int) (u0 * rz_inv));
                                ty = ((int) (v0 * rz_inv));
                                dTx = (tx - prevTx) / seg;
                                dTy = (ty - prevTy) / seg;
                            }
                        } else {
                            seg = scale;
                            wt += dwScale;
                            u0 += duScale;
                            v0 += dvScale;
                            rz_inv = 65536.0f / wt;
                            tx = ((int) (u0 * rz_inv));
                            ty = ((int) (v0 * rz_inv));
                            // Full segment: the change over scale pixels times invScale is the
                            // per-pixel step.
                            dTx = (int) ((tx - prevTx) * invScale);
                            dTy = (int) ((ty - prevTy) * invScale);
                        }
                    }

                    if (z0 < this.zbuffer[index]) {
                        // Bilinear texture sample
                        {
                            int sx = (prevTx >> 16);
                            int txA = sx & texWidth;
                            // Gives row * width plus fraction bits; masking with texHeight clears
                            // those bits and wraps the row.
                            int sy = (prevTy >> (16 - t.widthLog2));
                            int tyA = (sy & texHeight);
                            int tyB = (tyA + texIncr) & texHeight;
                            int tyC = tyB;
                            // tyD returns to tyA, so c and c4 are read from row tyA and c1 and c3
                            // from the next row.
                            int tyD = (tyB - texIncr) & texHeight;

                            c = texels[txA + tyA];
                            int c1 = texels[txA + tyB];

                            txA = txA + 1 & texWidth;
                            int c3 = texels[txA + tyC];
                            int c4 = texels[txA + tyD];

                            int fx = prevTx >> 8 & 0xff;
                            int fy = prevTy >> 8 & 0xff;
                            tyd = 0x100 - fx;
                            tz = 0x100 - fy;

                            // Corner weights from the 8-bit fractions, summing to at most 256 so
                            // each packed channel product fits its 16 bits.
                            int fa = (tyd * tz) >> 8;
                            int fb = (fx * tz) >> 8;
                            int fc = (tyd * fy) >> 8;
                            int fd = (fx * fy) >> 8;

                            int finalR = (c & 0xff00ff) * fa + (c4 & 0xff00ff) * fb + (c1 & 0xff00ff) * fc + (c3 & 0xff00ff) * fd;
                            int finalG = (c & 0x00ff00) * fa + (c4 & 0x00ff00) * fb + (c1 & 0x00ff00) * fc + (c3 & 0x00ff00) * fd;

                            // These masks also clear the lowest red and green bits of c. Those
                            // bits act as guard positions below, so subtracting c never reaches a
                            // guard bit.
                            c = (finalR & 0xfe00ff00 | (finalG & 0xfe0000)) >>> 8;
                        }

                        // Subtract from the destination pixel; a borrow clears the channel's guard bit
                        c = (this.pixels[index] & 0xfefeff | 0x1010100) - c;
                        // Each guard bit still set becomes eight ones over its channel, for
                        // example 0x100 - 0x1 = 0xFF for blue. A cleared guard gives 0, so a
                        // channel that borrowed ends at 0.
                        c = c & ((c & 0x1010100) - ((c & 0x1010100) >>> 8));

                        this.pixels[index] = c;
                    }

                    index++;
                    z0 += state.textureMode;
                    prevTx += dTx;
                    prevTy += dTy;
                }

                vl += vlStep;
                vr += vrStep;
                depth = z1 + state.cullMode;
                w = w1 + state.depthRange;
                u = u1 + state.normalsX[0];
                v = v1 + state.normalsY[0];

                baseOffset += pitch;
            }

            if (pass < 1) {
                // state.pointSize more rows follow, with the left edge reset when state.enabled is
                // set and the right edge reset otherwise.
                rows = state.pointSize;

                if (state.enabled) {
                    vl = state.primitiveType;
                    vlStep = state.stencilRef;
                } else {
                    vr = state.stride;
                    vrStep = state.lineWidth;
                }
            } else {
                return;
            }
        }
    }
}
