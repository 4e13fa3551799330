/*
 * Draws depth-tested textured spans that blend each texel over the pixel by its alpha times an
 * interpolated shade; zbuffer is only read, never written. Rows run between 16.16 edges in two
 * passes, with one edge reset between them. Each row carries shade, depth, w, u and v from the
 * previous start column. Texture coordinates are exact every scale pixels and linear in between,
 * and texels are fetched nearest-neighbour.
 */
package ralrodor;

import unnamed.Texture;
import unnamed.RenderState2;
import unnamed.Vec3;

public final class TGARalroDor extends TGSetupRalroDor {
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

        int[] texels = t.data;

        for (int pass = 0; ; ++pass) {
            while (rows-- > 0) {
                int seg = 1;
                oldTx = x0;
                x0 = Math.max(this.left, vl >> 16);
                int count = Math.min(this.right, vr >> 16) - x0;
                int offset = x0 - oldTx;

                // alpha is a 16.16 shade, stepped by state.textureUnit per pixel and by
                // state.depthMode per row, the same way depth is.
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
                    // Every segment, including the first, advances a full scale pixels; there is
                    // no shortened tail segment. seg starts at 1, so the first pixel reads the
                    // exact start coordinates.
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
                        // Texel alpha scaled by the interpolated shade, blended over the destination
                        int c = texels[((prevTx >> 16 & texWidth) + (prevTy >> (16 - t.widthLog2) & texHeight))];
                        int sa = alpha0 >> 16;
                        int da = c >>> 24;

                        // Coverage is texel alpha times shade over 256. Texel alpha 128 with shade
                        // 255 gives av = 127 and br = 128, so roughly half texel and half
                        // destination.
                        int av = da * sa >> 8;
                        int ra = (c & 0xff00ff) * av & 0xff00ff00;
                        int ga = (c & 0xff00) * av & 0xff0000;

                        // For av in 0..255, xor with 0xff equals 255 - av.
                        int br = av ^ 0xff;
                        int rb = ra + (this.pixels[index] & 0xff00ff) * br;
                        int gb = ga + (this.pixels[index] & 0xff00) * br;

                        // The high byte of each weighted sum is the blended channel.
                        this.pixels[index] = (rb & 0xff00ff00 | gb & 0xff0000) >> 8;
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

            // The second pass reads state.pointSize rows after resetting the left edge
            // (state.enabled) or the right edge; after it the method returns.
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
