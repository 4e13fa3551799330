/*
 * Fills a triangle prepared by TGSetupRalroDor row by row, upper half then lower half. It tests
 * depth and divides the texture coordinates for perspective once every span pixels, stepping
 * linearly in between. Each covered pixel mixes the four wrapping neighbour texels with weights
 * that also carry the intensity, then saturates each channel at 255.
 */
package ralrodor;

import unnamed.RenderState2;
import unnamed.Texture;
import unnamed.Vec3;

/**
 * Draws the two halves of a triangle set up by TGSetupRalroDor. It bilinearly filters textures[0]
 * and scales the result by the intensity CUw >>> 16, where 256 leaves a texel unchanged.
 */
public final class TGSBFRalroDor extends TGSetupRalroDor {
    public final void rasterize(RenderState2 s, int span) {
        int xFix = s.vertexCount;
        int xEnd = s.indexCount;
        int dxFix = s.colorsA;
        int dxEnd = s.blendMode;
        int CUFix = s.flags;
        int CVFix = s.offset;
        float CWFix = s.scaleX;
        float SUFix = s.positionsX[0];
        float SVFix = s.positionsY[0];
        int spanCount = s.colorsB;
        Texture t = textures[0];
        float invSpan = Vec3.reciprocal(span);
        float dCW = span * s.scaleY;
        float dSU = span * s.colorsR[0];
        float dSV = span * s.colorsG[0];
        int zPos = s.sampleCount * pitch;
        int uFix = 0, vFix = 0;
        int dudx = 0, dvdx = 0;
        float dWw = 0;
        int xLeft = (xFix >> 16) - (xFix >> 31);
        int shF = 16 - t.widthLog2;
        int mask = t.heightMask << t.widthLog2;
        int add = 1 << t.widthLog2;
        int[] source = t.data;
        int xMask = t.widthMask;
        int count2 = 0;
        do {
            if (spanCount-- <= 0) {
                if (count2++ >= 1) break;
                spanCount = s.pointSize;
                if (s.enabled) {
                    xFix = s.primitiveType;
                    dxFix = s.stencilRef;
                } else {
                    xEnd = s.stride;
                    dxEnd = s.lineWidth;
                }
                continue;
            }
            int count3 = 1, prevLeft = xLeft;
            // The row is clipped to left and right. A dx of zero or less draws nothing, but the
            // row's attribute stepping below still runs.
            xLeft = Math.max(left, xFix >> 16);
            int dx = Math.min(right, xEnd >> 16) - xLeft;
            int xOffset = xLeft - prevLeft;
            int CU = CUFix + xOffset * s.textureUnit;
            int CV = CVFix + xOffset * s.textureMode;
            float CW = CWFix + xOffset * s.scaleY;
            float SU = SUFix + xOffset * s.colorsR[0];
            float SV = SVFix + xOffset * s.colorsG[0];
            int CUw = CU;
            int CVw = CV;
            float CWw = CW;
            float SUw = SU;
            float SVw = SV;
            dWw = 65536f / CWw;
            int uw = (int) (SUw * dWw), vw = (int) (SVw * dWw);
            int pix = zPos + xLeft;
            // The increments run even when the depth test skips a pixel, so intensity, depth and
            // texture coordinates stay aligned with pix.
            for (; dx-- > 0; pix++, CVw += s.textureMode, CUw += s.textureUnit, uFix += dudx, vFix += dvdx) {
                // every so often, subdivide instead
                if (--count3 == 0) {
                    uFix = uw;
                    vFix = vw;
                    count3 = span;
                    CWw += dCW;
                    SUw += dSU;
                    SVw += dSV;
                    dWw = 65536f / CWw;
                    uw = (int) (SUw * dWw);
                    vw = (int) (SVw * dWw);
                    dudx = (int) ((uw - uFix) * invSpan);
                    dvdx = (int) ((vw - vFix) * invSpan);
                }
                if (CVw >= zbuffer[pix]) continue;
                zbuffer[pix] = CVw;
                // index into the source
                int u = uFix >> 16 & xMask;
                int v = vFix >> shF & mask;
                int c0 = source[u + v];
                // c0 is the sampled texel, c1 the one below it, c2 the one below and to the right,
                // and c3 the one to the right. Each row and column step wraps through the masks.
                v = (v + add) & mask;
                int c1 = source[u + v];
                u = (u + 1) & xMask;
                int c2 = source[u + v];
                v = (v - add) & mask;
                int c3 = source[u + v];

                u = (uFix >> 8) & 255;
                v = (vFix >> 8) & 255;
                // u and v are now 8-bit fractions. With ICW 256 the four weights sum to 65536*256
                // >>> 18 = 64, and at u = v = 128 each weight is 16.
                int m0 = 256 - u;
                int m1 = 256 - v;
                int ICW = CUw >>> 16;
                int w00 = m0 * m1 * ICW >>> 18;
                int w10 = u * m1 * ICW >>> 18;
                int w01 = m0 * v * ICW >>> 18;
                int w11 = u * v * ICW >>> 18;
                // Red and blue are multiplied together in separate lanes and green on its own, so
                // each lane holds channel times weight with six fraction bits.
                int rb = (c0 & 0xff00ff) * w00 + (c3 & 0xff00ff) * w10 + (c1 & 0xff00ff) * w01 + (c2 & 0xff00ff) * w11;
                int g = (c0 & 0xff00) * w00 + (c3 & 0xff00) * w10 + (c1 & 0xff00) * w01 + (c2 & 0xff00) * w11;

                // saturate channels that overflowed
                int rbSat = (rb + 0x40004000 | rb) & 0x80008000;
                int gSat = (g + 0x400000 | g) & 0x800000;

                pixels[pix] = ((rb | rbSat - (rbSat >>> 15)) & 0x3fc03fc0 | (g | gSat - (gSat >>> 15)) & 0x3fc000) >> 6;
            }
            xFix += dxFix;
            xEnd += dxEnd;
            // The next row starts from this row's clipped-start values plus the pure vertical
            // gradients the setup computed.
            CUFix = CU + s.depthMode;
            CVFix = CV + s.cullMode;
            CWFix = CW + s.depthRange;
            SUFix = SU + s.normalsX[0];
            SVFix = SV + s.normalsY[0];
            zPos += pitch;
            // end of span loop
        } while (true);
    }
}
