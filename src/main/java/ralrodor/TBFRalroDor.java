/*
 * Draws textured, depth-tested spans row by row, writing both pixels and zbuffer. The edges vl and
 * vr are 16.16 x values, and depth, w, u and v are kept at each row's first column and carried
 * along x when the next row starts somewhere else. Texture coordinates are worked out exactly
 * every scale pixels and stepped linearly in between, then sampled bilinearly from a wrapping
 * power-of-two texture. Rows run in two passes, and one edge is reset from state between them.
 */
package ralrodor;

import unnamed.Texture;
import unnamed.RenderState2;
import unnamed.Vec3;

public final class TBFRalroDor extends TSetupRalroDor {
    public int scanlineCounter = 0;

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

        // Column that the starting attributes belong to, which is vl truncated toward zero: -1.5
        // (0xFFFE8000) gives -2 - (-1) = -1.
        int x0 = (vl >> 16) - (vl >> 31);

        int ty, tyd, tz;

        int texWidth = t.widthMask;
        // Texels are addressed as row * width + column, so the height mask is shifted into
        // row-offset units and texIncr steps exactly one row.
        int texHeight = t.heightMask << t.widthLog2;
        int texIncr = 1 << t.widthLog2;

        int[] texels = t.data;
        int c;

        for (int pass = 0; ;) {
            while (rows-- > 0) {
                int seg = 1;
                oldTx = x0;
                x0 = Math.max(this.left, vl >> 16);
                int count = Math.min(this.right, vr >> 16) - x0;
                // Attributes held at the previous start column are moved offset x-steps to this
                // one. A span clipped to nothing leaves count at or below 0, and no pixels are
                // drawn.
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
                float rz_inv = 65536.0f / wt;
                int tx = (int) (u0 * rz_inv);
                ty = (int) (v0 * rz_inv);

                while (count-- > 0) {
                    seg--;
                    // seg starts at 1, so the first pixel always opens a segment with the exact
                    // start in prevTx/prevTy and the exact end in tx/ty.
                    if (seg == 0) {
                        prevTx = tx;
                        prevTy = ty;

                        // Fewer than scale pixels remain, so the tail segment covers exactly count
                        // pixels and divides by count. With 5 left, the end lies 5 pixels on, and
                        // when count reaches 0 the last pixel takes that exact value.
                        if (count < scale) {
                            if (count != 0) {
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
                            // Full segment: the change over scale pixels, scaled by invScale,
                            // gives the per-pixel 16.16 step.
                            dTx = (int) ((tx - prevTx) * invScale);
                            dTy = (int) ((ty - prevTy) * invScale);
                        }
                    }

                    if (z0 < this.zbuffer[index]) {
                        this.zbuffer[index] = z0;

                        // Bilinear texture sample
                        {
                            int sx = prevTx >> 16;
                            int txA = sx & texWidth;
                            // The shift leaves row * width with fraction bits below it, and the
                            // mask drops them. For width 64 and prevTy 3.5 (0x38000) this gives
                            // 224, then 192, which is row 3.
                            int sy = prevTy >> (16 - t.widthLog2);
                            int tyA = (sy & texHeight);
                            int tyB = (tyA + texIncr) & texHeight;
                            // tyC comes back to tyA and tyD is the next row, so c and c2 come from
                            // row tyA and c1 and c3 from the row after it.
                            int tyC = (tyB - texIncr) & texHeight;
                            int tyD = tyB;

                            c = texels[txA + tyA];
                            int c1 = texels[txA + tyB];

                            txA = txA + 1 & texWidth;
                            int c2 = texels[txA + tyC];
                            int c3 = texels[txA + tyD];

                            int fx = prevTx >> 8 & 0xff;
                            int fy = prevTy >> 8 & 0xff;
                            tyd = 0x100 - fx;
                            tz = 0x100 - fy;

                            // The corner weights come from the top 8 fraction bits, and they add
                            // up to at most 256.
                            int fa = (tyd * tz) >> 8;
                            int fb = (fx * tz) >> 8;
                            int fc = (tyd * fy) >> 8;
                            int fd = (fx * fy) >> 8;

                            // Red and blue share one int. Because the weights total at most 256,
                            // each product stays inside its own 16 bits.
                            int finalR = (c & 0xff00ff) * fa + (c2 & 0xff00ff) * fb + (c1 & 0xff00ff) * fc + (c3 & 0xff00ff) * fd;
                            int finalG = (c & 0x00ff00) * fa + (c2 & 0x00ff00) * fb + (c1 & 0x00ff00) * fc + (c3 & 0x00ff00) * fd;

                            c = (finalR & 0xff00ff00 | (finalG & 0xff0000)) >>> 8;
                        }

                        this.pixels[index] = c;
                    }

                    index++;
                    z0 += state.textureMode;
                    prevTx += dTx;
                    prevTy += dTy;
                }

                vl += vlStep;
                vr += vrStep;
                // The next row starts from this row's start-column values plus the per-row steps.
                depth = z1 + state.cullMode;
                w = w1 + state.depthRange;
                u = u1 + state.normalsX[0];
                v = v1 + state.normalsY[0];

                baseOffset += pitch;
            }

            if (pass >= 1) {
                return;
            }

            // The second pass draws state.pointSize more rows. It resets the left edge when
            // state.enabled is set, otherwise the right edge.
            rows = state.pointSize;

            if (state.enabled) {
                vl = state.primitiveType;
                vlStep = state.stencilRef;
            } else {
                vr = state.stride;
                vrStep = state.lineWidth;
            }

            ++pass;
        }
    }
}
