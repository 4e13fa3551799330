/*
 * Fills a triangle prepared by TGSetupRalroDor row by row, upper half then lower half, with
 * depth-tested, point-sampled texels scaled by an interpolated intensity. Edge x, intensity and
 * texel coordinates are 16.16 fixed point, and depth is scaled by 2^31. The float texture values
 * are divided by the float CW only once every span pixels, with linear steps in between. zbuffer,
 * pixels, pitch, left and right are inherited fields.
 */
package ralrodor;

import unnamed.RenderState2;
import unnamed.Texture;
import unnamed.Vec3;

/**
 * Draws the triangle halves set up by TGSetupRalroDor with one texel per pixel, multiplying each
 * channel by CUw >> 16 without saturation.
 */
public final class TGRalroDor extends TGSetupRalroDor {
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
            // The upper half runs out first, and the second run-out means both halves are done. At
            // the switch only the edge ending at the middle vertex is replaced: the left one when
            // s.enabled is set, otherwise the right. A lower half of zero rows comes straight back
            // here and stops.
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
            // A count3 of 1 forces a division on the row's first pixel. Attributes were stepped at
            // the previous row's start column, so xOffset columns of horizontal gradient bring
            // them to this row's clipped start.
            int count3 = 1, prevLeft = xLeft;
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
                    // Each segment starts at the exact value last divided and ends at the value
                    // divided span pixels on; span 16, uFix 0x10000 and uw 0x30000 give dudx
                    // 0x2000.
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
                // A smaller depth wins and ties lose. The loop increments still run on a skip,
                // which keeps every attribute in step with pix.
                if (CVw >= zbuffer[pix]) continue;
                zbuffer[pix] = CVw;
                pixels[pix] = ((source[(uFix >> 16 & xMask) + (vFix >> shF & mask)] & 0x00ff00ff) * (CUw >> 16) & 0xff00ff00 | (source[(uFix >> 16 & xMask) + (vFix >> shF & mask)] & 0x0000ff00) * (CUw >> 16) & 0x00ff0000) >> 8;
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
