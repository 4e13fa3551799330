/*
 * Fills a triangle prepared by TGSetupRalroDor row by row, upper half then lower half, writing one
 * depth-tested texel per pixel. Texture coordinates come from a float division done every span
 * pixels, with 16.16 linear steps between. Each texel is scaled by the integer part of the 16.16
 * intensity and saturated at 255 per channel.
 */
package ralrodor;

import unnamed.RenderState2;
import unnamed.Texture;
import unnamed.Vec3;

/**
 * Draws the triangle halves set up by TGSetupRalroDor with one texel per pixel, scaled by the
 * intensity CUw >>> 16.
 */
public final class TGSRalroDor extends TGSetupRalroDor {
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
        int[] source = t.data;
        int xMask = t.widthMask;
        int count2 = 0;
        do {
            // The first time the row count runs out, the lower half's count and its new edge are
            // loaded: the left edge if s.enabled is set, else the right. The second time ends the
            // loop.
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
            // The start column is clipped to left, so xOffset uses the horizontal gradients to
            // move the attributes from the last row's start to this one.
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
            for (; dx-- > 0; pix++, CVw += s.textureMode, CUw += s.textureUnit, uFix += dudx, vFix += dvdx) {
                // every so often, subdivide instead
                if (--count3 == 0) {
                    // The coordinates are reset to their exact values at this pixel and aimed at
                    // the division span pixels ahead. A count3 of 1 makes this run on each row's
                    // first pixel.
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
                // Only a strictly smaller depth draws, and the loop increments still run when the
                // test fails.
                if (CVw < zbuffer[pix]) {
                    zbuffer[pix] = CVw;
                    int c2 = source[(uFix >> 16 & xMask) + (vFix >> shF & mask)];
                    // Dropping the two low bits of each channel keeps six-bit channels times
                    // intensity inside a lane. For example, channel 200 becomes 50, and times
                    // intensity 384 that gives 19200.
                    c2 = c2 >>> 2;
                    int c3 = CUw >>> 16;
                    int rb = (c2 & 0x3f003f) * c3;
                    int g = (c2 & 0x3f00) * c3;

                    // saturate channels that overflowed
                    int rbSat = (rb + 0x40004000 | rb) & 0x80008000;
                    int gSat = (g + 0x400000 | g) & 0x800000;

                    pixels[pix] = ((rb | rbSat - (rbSat >>> 15)) & 0x3fc03fc0 | (g | gSat - (gSat >>> 15)) & 0x3fc000) >> 6;
                }
            }
            xFix += dxFix;
            xEnd += dxEnd;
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
