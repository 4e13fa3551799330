/*
 * Draws depth-tested textured spans with bilinear filtering and blends the filtered texel over the
 * pixel by its filtered alpha; zbuffer is only read. The interpolated shade scales all four filter
 * weights, so it lowers both colour and alpha. Rows run between 16.16 edges in two passes, with
 * one edge reset between them. Exact texture coordinates are computed every scale pixels, with
 * linear steps in between.
 */
package ralrodor;

import unnamed.Texture;
import unnamed.RenderState2;
import unnamed.Vec3;

public final class TGBFARalroDor extends TGSetupRalroDor {
    @Override
    public final void rasterize(final RenderState2 state, final int scale) {
        int vl = state.vertexCount;
        int vr = state.indexCount;
        int vlStep = state.colorsA;
        int vrStep = state.blendMode;
        int alpha = state.flags;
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

        int x0 = (vl >> 16) - (vl >> 31);

        int ty;

        int texWidth = t.widthMask;
        int texHeight = t.heightMask << t.widthLog2;
        int texIncr = 1 << t.widthLog2;

        int[] texels = t.data;

        for (int pass = 0; ; ++pass) {
            while (rows-- > 0) {
                int seg = 1;
                oldTx = x0;
                x0 = Math.max(this.left, vl >> 16);
                int count = Math.min(this.right, vr >> 16) - x0;
                int offset = x0 - oldTx;

                // Shade, depth, w, u and v are kept at the start column and moved by offset
                // x-steps when a row starts elsewhere.
                int alpha1 = alpha + offset * state.textureUnit;
                int z1 = depth + offset * state.textureMode;
                float w1 = w + offset * state.scaleY;
                float u1 = u + offset * state.colorsR[0];
                float v1 = v + offset * state.colorsG[0];

                int alpha0 = alpha1;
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
                    // Segments always span scale pixels. seg starts at 1, so the first pixel takes
                    // the exact start coordinates.
                    if (seg == 0) {
                        prevTx = tx;
                        prevTy = ty;

                        seg = scale;
                        wt += dwScale;
                        u0 += duScale;
                        v0 += dvScale;
                        rz_inv = 65536.0f / wt;
                        tx = ((int) (u0 * rz_inv));
                        ty = ((int) (v0 * rz_inv));
                        dTx = (int) ((tx - prevTx) * invScale);
                        dTy = (int) ((ty - prevTy) * invScale);
                    }

                    if (z0 < this.zbuffer[index]) {
                        // Bilinear sample with shade-scaled weights, then alpha blend over the destination
                        {
                            int tx0 = prevTx >> 16;
                            int tx1 = tx0 & texWidth;
                            // Row offset: y is shifted to row * width and its fraction bits are
                            // masked off. ty4 comes back to ty1, so c1 and c4 are the upper pair
                            // and c2 and c3 the lower pair.
                            int ty0 = prevTy >> (16 - t.widthLog2);
                            int ty1 = (ty0 & texHeight);
                            int ty2 = (ty1 + texIncr) & texHeight;
                            int ty3 = ty2;
                            int ty4 = (ty2 - texIncr) & texHeight;

                            int c1 = texels[tx1 + ty1];
                            int c2 = texels[tx1 + ty2];

                            int tx2 = tx1 + 1;
                            int tx3 = tx2 & texWidth;

                            int c3 = texels[tx3 + ty3];
                            int c4 = texels[tx3 + ty4];

                            int dx = prevTx >> 8 & 0xff;
                            int dy = prevTy >> 8 & 0xff;
                            int dxh = 0x100 - dx;
                            int dyh = 0x100 - dy;

                            // Each weight is the product of two 8-bit fraction factors and the
                            // shade, shifted down 16 bits, so the four add up to about the shade.
                            // With dx 64, dy 0 and shade 255, fa = 191, fb = 63, and fc and fd are
                            // 0.
                            int fa = (dxh * dyh * ((alpha0 >> 16))) >> 16;
                            int fb = (dx * dyh * ((alpha0 >> 16))) >> 16;
                            int fc = (dxh * dy * ((alpha0 >> 16))) >> 16;
                            int fd = (dx * dy * ((alpha0 >> 16))) >> 16;

                            int rb = (c1 & 0xff00ff) * fa;
                            // Shifting by 8 brings alpha and green into the low lanes, so all four
                            // channels are filtered in two ints.
                            int ag = (c1 >> 8 & 0xff00ff) * fa;

                            rb += (c4 & 0xff00ff) * fb;
                            ag += (c4 >> 8 & 0xff00ff) * fb;

                            rb += (c2 & 0xff00ff) * fc;
                            ag += (c2 >> 8 & 0xff00ff) * fc;

                            rb += (c3 & 0xff00ff) * fd;
                            ag += (c3 >> 8 & 0xff00ff) * fd;

                            // The high byte of the alpha lane is the filtered alpha, already
                            // reduced by the shade. ida is 255 - ia.
                            int ia = ag >>> 24;
                            int ida = ia ^ 0xff;

                            // The filtered colour is already scaled by the shade through the
                            // weights, and here it is multiplied again by ia; the pixel is
                            // multiplied by ida.
                            int sr = (rb >> 8 & 0xff00ff) * ia;
                            int sg = (ag & 0xff00) * ia;

                            int br = sr + (pixels[index] & 0xff00ff) * ida;
                            int bg = sg + (pixels[index] & 0xff00) * ida;

                            // The high bytes of the sums hold the blended channels.
                            pixels[index] = (br & 0xff00ff00 | bg & 0xff0000) >> 8;
                        }
                    }

                    index++;
                    alpha0 += state.textureUnit;
                    z0 += state.textureMode;
                    prevTx += dTx;
                    prevTy += dTy;
                }

                vl += vlStep;
                vr += vrStep;
                // Per-row steps are added to the values at this row's start column.
                alpha = alpha1 + state.depthMode;
                depth = z1 + state.cullMode;
                w = w1 + state.depthRange;
                u = u1 + state.normalsX[0];
                v = v1 + state.normalsY[0];

                baseOffset += pitch;
            }

            // The second pass draws state.pointSize rows with the left edge (state.enabled) or the
            // right edge reset, then the method returns.
            if (pass < 1) {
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
