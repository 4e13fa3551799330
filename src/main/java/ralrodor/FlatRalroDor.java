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
        float x0, y0, x1, y1, x2, y2;
        float z0, z1, z2;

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

        x0 = v0.x;
        y0 = v0.y;
        x1 = v1.x;
        y1 = v1.y;
        x2 = v2.x;
        y2 = v2.y;

        // The depth that is interpolated is z times w.
        z0 = v0.z * v0.w;
        z1 = v1.z * v1.w;
        z2 = v2.z * v2.w;

        // Spans thinner than 0.05 rows collapse to zero height, so the slopes below never divide
        // by a tiny span; a zero span is tested explicitly.
        if ((y1 - y0) < 0.05f)
            y0 = y1;
        if ((y2 - y1) < 0.05f)
            y1 = y2;
        final float dyTop = y1 - y0;
        final float dyLong = y2 - y0;

        // Rows are clipped to top and bottom; row1 is clamped both ways so each half counts only
        // visible rows.
        int row0 = (int) Math.max(top, y0);
        int row1 = (int) Math.min(bottom, Math.max(top, y1));
        int row2 = (int) Math.min(bottom, y2);

        setup.colorsB = row1 - row0;
        setup.pointSize = row2 - row1;
        setup.sampleCount = row0;

        // Neither half has a visible row.
        if (setup.colorsB + setup.pointSize == 0)
            return;

        // Edge slopes in x per row: xStepShort along v0 to v1, xStepLong along the long edge v0 to
        // v2.
        float xStepShort = (dyTop == 0) ? 0 : (x1 - x0) / dyTop;
        final float invDyLong = (dyLong == 0) ? 0 : Vec3.reciprocal(dyLong);
        float xStepLong = (x2 - x0) * invDyLong;
        final float zStepY = (z2 - z0) * invDyLong;

        // x of the long edge at v1's row; splitWidth is the triangle's width there. With v0 = (0,0),
        // v1 = (0,5) and v2 = (10,10), xSplit = 5 and the width is 5.
        final float xSplit = x0 + dyTop * xStepLong;
        final float splitWidth = xSplit - x1;
        final float invSplitWidth = (splitWidth == 0) ? 0 : Vec3.reciprocal(splitWidth);
        final float zSplit = z0 + dyTop * zStepY;

        // Depth change per pixel across a row, then per row at a fixed column.
        final float zStepX = (zSplit - z1) * invSplitWidth;
        final float zStepRow = zStepY - (zStepX * xStepLong);

        // When the long edge lies right of v1, the short edges form the left side, so the slopes
        // swap to keep vertexCount on the left.
        setup.enabled = (xSplit > x1);
        if (setup.enabled) {
            final float r = xStepShort;
            xStepShort = xStepLong;
            xStepLong = r;
        }

        // Edges are evaluated at row0 + 1, measured from v0.
        final float yFrac = row0 + 1 - y0;

        setup.vertexCount = (int) (65536.f * (x0 + yFrac * xStepLong));
        setup.indexCount = (int) (65536.f * (x0 + yFrac * xStepShort));

        final float zRowStart = z0 + yFrac * zStepRow;
        // Offset of the first pixel column from x0, rounded as in rasterize.
        final float xFrac = (setup.vertexCount >> 16) - (setup.vertexCount >> 31) + 1 - x0;
        final float zStart = zRowStart + xFrac * zStepX;

        // Depth is scaled by 2^31, so 0.5 becomes 1 << 30; Java's float-to-int conversion clamps
        // 1.0 and above to Integer.MAX_VALUE.
        setup.cullMode = (int) (2147483648.f * zStepRow);

        // A single shade for the whole triangle, the mean of the three vertices.
        setup.flags = (int) (0.33333333333333f * (v0.shade + v1.shade + v2.shade));
        setup.offset = (int) (2147483648.f * zStart);
        setup.textureMode = (int) (2147483648.f * zStepX);
        setup.colorsA = (int) (65536.f * xStepLong);
        setup.blendMode = (int) (65536.f * xStepShort);

        float dyBottom = y2 - y1;
        // Reached only with rows below v1, which the collapse above allows only when dyBottom is at
        // least 0.05, so the division stays finite.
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
