/*
 * Prepares a depth-tested, gouraud-shaded triangle for rasterize. It sorts the vertices by y and
 * splits the triangle at the middle vertex's row. Edge slopes and shade and depth gradients become
 * fixed-point fields of the shared setup object. A subclass's rasterize then walks the upper rows,
 * swaps in the edge from the middle to the bottom vertex, and walks the lower rows.
 */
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
     * Reused for every triangle. The lower-edge fields are written only when there are lower rows;
     * otherwise they keep an earlier triangle's values, which then cover no rows.
     */
    public RenderState2 setup = new RenderState2();

    @Override
    public final void draw3DTriangleClipped(ClipVertex v0, ClipVertex v1, ClipVertex v2) {
        float x0, y0, s0, x1, y1, s1, x2, y2, s2;
        float z0, z1, z2;

        // Three compare-swaps order the vertices so that v0.y <= v1.y <= v2.y.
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

        x0 = v0.x;
        y0 = v0.y;
        s0 = v0.shade;
        x1 = v1.x;
        y1 = v1.y;
        s1 = v1.shade;
        x2 = v2.x;
        y2 = v2.y;
        s2 = v2.shade;

        z0 = v0.z * v0.w;
        z1 = v1.z * v1.w;
        z2 = v2.z * v2.w;

        // A half less than 0.05 rows high collapses to zero height, so no slope is divided by a
        // tiny height; with dyTop 0, xStepShort falls back to 0.
        if ((y1 - y0) < 0.05f)
            y0 = y1;
        if ((y2 - y1) < 0.05f)
            y1 = y2;
        final float dyTop = y1 - y0;
        final float dyLong = y2 - y0;

        // Clipped row counts can be zero or negative; rasterize's loops run only while a count is
        // positive.
        int row0 = (int) Math.max(top, y0);
        int row1 = (int) Math.min(bottom, Math.max(top, y1));
        int row2 = (int) Math.min(bottom, y2);

        setup.colorsB = row1 - row0;
        setup.pointSize = row2 - row1;
        setup.sampleCount = row0;

        if (setup.colorsB + setup.pointSize == 0)
            return;

        float xStepShort = (dyTop == 0) ? 0 : (x1 - x0) / dyTop;
        final float invDyLong = (dyLong == 0) ? 0 : Vec3.reciprocal(dyLong);
        float xStepLong = (x2 - x0) * invDyLong;
        final float zStepY = (z2 - z0) * invDyLong;
        final float shadeStepY = (s2 - s0) * invDyLong;

        final float xSplit = x0 + dyTop * xStepLong;
        final float splitWidth = xSplit - x1;
        final float invSplitWidth = (splitWidth == 0) ? 0 : Vec3.reciprocal(splitWidth);
        final float zSplit = z0 + dyTop * zStepY;
        final float shadeSplit = s0 + dyTop * shadeStepY;

        // Horizontal gradients come from the width at v1's row. With v0 = (0,0) shade 0, v1 =
        // (0,5) shade 1 and v2 = (10,10) shade 0, shadeSplit is 0, the width 5 and shadeStepX
        // -0.2, so shadeStepRow is 0.2, which is the rise of 1 over five rows at x = 0.
        final float shadeStepX = (shadeSplit - s1) * invSplitWidth;
        final float zStepX = (zSplit - z1) * invSplitWidth;
        // Per-row gradients at a fixed column: the change along the long edge minus the part from
        // its horizontal drift. For example, zStepY = 2, zStepX = 0.5 and xStepLong = 1 give
        // zStepRow = 1.5.
        final float shadeStepRow = shadeStepY - (shadeStepX * xStepLong);
        final float zStepRow = zStepY - (zStepX * xStepLong);

        // Shade uses 16.16 fixed point and depth is scaled by 2^31, so depths must stay below 1;
        // the float-to-int cast clamps larger ones to Integer.MAX_VALUE.
        setup.depthMode = (int) (65536.f * shadeStepRow);
        setup.cullMode = (int) (2147483648.f * zStepRow);

        // True when v1 lies left of the long edge; the swap then puts the short edge on the left
        // (vertexCount, colorsA) and the long edge on the right.
        setup.enabled = (xSplit > x1);
        if (setup.enabled) {
            final float r = xStepShort;
            xStepShort = xStepLong;
            xStepLong = r;
        }

        final float yFrac = row0 + 1 - y0;

        setup.vertexCount = (int) (65536.f * (x0 + yFrac * xStepLong));
        setup.indexCount = (int) (65536.f * (x0 + yFrac * xStepShort));

        // Shade and depth at the first pixel of row row0: the value at x0 moved down yFrac rows and
        // across xFrac columns.
        final float shadeRowStart = s0 + yFrac * shadeStepRow;
        final float zRowStart = z0 + yFrac * zStepRow;
        // Uses the same start-column expression as rasterize's initial px, so its first pxs
        // correction starts from the column these values were taken at.
        final float xFrac = (setup.vertexCount >> 16) - (setup.vertexCount >> 31) + 1 - x0;
        final float shadeStart = shadeRowStart + xFrac * shadeStepX;
        final float zStart = zRowStart + xFrac * zStepX;

        setup.flags = (int) (65536.f * shadeStart);
        setup.textureUnit = (int) (65536.f * shadeStepX);

        setup.offset = (int) (2147483648.f * zStart);
        setup.textureMode = (int) (2147483648.f * zStepX);
        setup.colorsA = (int) (65536.f * xStepLong);
        setup.blendMode = (int) (65536.f * xStepShort);

        float dyBottom = y2 - y1;
        // The lower edge is needed only with rows below v1, and then dyBottom is at least 0.05.
        if (setup.pointSize > 0) {
            final float yFracMid = row1 + 1 - y1;

            if (setup.enabled) {
                final float xStepBottom = (x2 - x1) / dyBottom;
                setup.primitiveType = (int) (65536.f * (x1 + yFracMid * xStepBottom));
                setup.stencilRef = (int) (65536.f * xStepBottom);
            } else {
                final float xStepBottom = (x2 - x1) / dyBottom;
                setup.stride = (int) (65536.f * (x1 + yFracMid * xStepBottom));
                setup.lineWidth = (int) (65536 * xStepBottom);
            }
        }

        // ys is 0 here; GRalroDor and GSRalroDor do not read it.
        rasterize(setup, 0);
    }
}
