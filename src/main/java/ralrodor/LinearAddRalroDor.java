/*
 * Fills a triangle with texture 0, adding each texel to the pixel beneath with each channel
 * clamped at 255, wherever its depth is below the stored one. The vertices are sorted by y and the
 * triangle is split at the middle vertex into an upper and lower part, walked one scanline at a
 * time between a left and a right edge held in 16.16 counters. Depth and texture coordinates step
 * linearly along the edges and across each span from gradients computed once per triangle. A fresh
 * RenderState2 holds intermediate values, and the z buffer is read but never written.
 */
package ralrodor;

import unnamed.ClipVertex;
import unnamed.RenderState2;
import unnamed.Texture;

public class LinearAddRalroDor extends RalroDor
{
    public final void draw3DTriangleClipped(ClipVertex v0, ClipVertex v1, ClipVertex v2)
    {
        RenderState2 s = new RenderState2();

        // sort by y coordinates (low to high)
        if (v2.y < v1.y) { ClipVertex swap = v1; v1 = v2; v2 = swap; }
        // Three compare-and-swaps leave v0 with the smallest y and v2 with the largest.
        if (v1.y < v0.y) { ClipVertex swap = v0; v0 = v1; v1 = swap; }
        if (v2.y < v1.y) { ClipVertex swap = v1; v1 = v2; v2 = swap; }

        // Positions become 28.4 fixed point, sixteen steps per pixel; x = 10.3 gives 164.
        int x0 = (int) (v0.x * 16f);
        int x1 = (int) (v1.x * 16f);
        int x2 = (int) (v2.x * 16f);
        int y0 = (int) (v0.y * 16f);
        int y1 = (int) (v1.y * 16f);
        int y2 = (int) (v2.y * 16f);

        Texture t = textures[0];

        float z0 = v0.z * v0.w;
        float z1 = v1.z * v1.w;
        float z2 = v2.z * v2.w;
        // Texture coordinates are divided by w, scaled to texels and held in 16.16; u 0.5 on a
        // 64-texel-wide texture with w 1 gives 32 << 16.
        int u0 = (int) ((v0.texU[0] / v0.w) * t.width * 65536);
        int tv0 = (int) ((v0.texV[0] / v0.w) * t.height * 65536);
        int u1 = (int) ((v1.texU[0] / v1.w) * t.width * 65536);
        int tv1 = (int) ((v1.texV[0] / v1.w) * t.height * 65536);
        int u2 = (int) ((v2.texU[0] / v2.w) * t.width * 65536);
        int tv2 = (int) ((v2.texV[0] / v2.w) * t.height * 65536);

        //
        // prepare the slopes
        //

        int dx0 = x1 - x0;
        int dy0 = y1 - y0;
        int dx1 = x2 - x0;
        int dy1 = y2 - y0;

        //
        // calculate the start and end lines to render
        //

        int start_line0 = y0 >> 4;
        int end_line0 = y1 >> 4;
        int start_line1 = y1 >> 4;
        int end_line1 = y2 >> 4;

        // colorsB and pointSize hold the scanline counts of the upper and lower parts, and
        // sampleCount the first scanline.
        s.colorsB = end_line0 - start_line0;
        s.pointSize = end_line1 - start_line1;
        s.sampleCount = start_line0;

        if ((s.colorsB + s.pointSize) == 0) return;

        // Slopes are x change per y in 16.16, since both differences are in 28.4; the short edge
        // v0 to v1 goes in blendMode and the long edge v0 to v2 in colorsA.
        if (dy0 != 0) s.blendMode = (dx0 << 16) / dy0;
        else        		s.blendMode = 0;

        int dura0;
        int dva0;

        if (dy1 != 0)
        {
            s.colorsA = (dx1 << 16) / dy1;
            float dz = (z2 - z0) * 2147483648.0f * (16.0f / dy1);
            s.cullMode = (int) dz;
            dura0 = ((u2 - u0) << 4) / dy1;
            dva0 = ((tv2 - tv0) << 4) / dy1;
        }
        else
        {
            s.colorsA = 0;
            s.cullMode = 0;
            dura0 = 0;
            dva0 = 0;
        }

        // Horizontal distance in 28.4 from v1 to the long edge at v1's height; it divides the
        // per-pixel depth and texture gradients, and its sign tells which side v1 is on.
        int dx1w = x0 + ((s.colorsA * dy0) >> 16) - x1;

        int durb0, dvb0;

        if (dx1w != 0)
        {
            s.textureMode = (int) ((z0 * 2147483648.0f + (float) dy0 * s.cullMode * 0.0625f - z1 * 2147483648.0f) * (16.0f / dx1w));
            durb0 = ((u0 + ((dura0 * dy0) >> 4) - u1) << 4) / dx1w;
            dvb0 = ((tv0 + ((dva0 * dy0) >> 4) - tv1) << 4) / dx1w;
        }
        else
        {
            s.textureMode = 0;
            durb0 = 0;
            dvb0 = 0;
        }

        // correct texture gradient

        s.cullMode -= (int) (((long) s.textureMode * s.colorsA) / 65536.0f);

        // Like the depth step just above, the per-line texture steps drop the part caused by x
        // moving along the long edge, leaving the change per scanline at a fixed column; the loop
        // adds back the horizontal part from how far the left edge moved.
        int du0 = (int) (dura0 - ((((long) durb0 << 16) * s.colorsA) >> 32));
        int dv0 = (int) (dva0 - ((((long) dvb0 << 16) * s.colorsA) >> 32));

        // right facing
        s.enabled = (dx1w > 0);

        // With v1 on the left, the short edge becomes side A; counter A follows the left edge and
        // B the right.
        if (s.enabled)
        {
            int swap = s.colorsA; s.colorsA = s.blendMode; s.blendMode = swap;
        }

        // lets start prestepping via subpixel correction y0 to start_line0

        int prestep = ((y0 & 0xFFFFFFF0) + 16) - y0;

        // set starting values

        s.vertexCount = (x0 << 12) + ((prestep * s.colorsA) >> 4);
        // prestep is the 28.4 distance from y0 to the next whole scanline, 16 when y0 is already
        // whole, so y0 = 37 gives 48 - 37 = 11; both counters start at x0, moved to 16.16 by <<
        // 12, advanced by that distance.
        s.indexCount = (x0 << 12) + ((prestep * s.blendMode) >> 4);
        s.offset = (int) (z0 * 2147483648.0f + prestep * s.cullMode * 0.0625f);
        int u = u0 + ((prestep * du0) >> 4);
        int v = tv0 + ((prestep * dv0) >> 4);

        // do second subpixel correction

        prestep = s.vertexCount >> 16; // get the line step

        // Depth and texture start values are advanced from x0 to one past the left edge's first
        // integer column, again measured in 28.4.
        prestep = (prestep << 4) + 16 - x0;

        s.offset += (int) (prestep * s.textureMode * 0.0625f);
        u += (prestep * durb0) >> 4;
        v += (prestep * dvb0) >> 4;

        // check which side we have & build interpolation

        int rembottom = y2 - y1;

        // The lower part's edge from v1 to v2 is only prepared when that part has scanlines, which
        // also keeps rembottom nonzero.
        if (s.pointSize > 0)
        {
            prestep = (y1 & 0xFFFFFFF0) + 16 - y1;

            if (s.enabled)
            {
                // calculate left side
                s.stencilRef = ((x2 - x1) << 16) / rembottom;
                s.primitiveType = (x1 << 12) + ((prestep * s.stencilRef) >> 4);
            }

            else
            {
                s.lineWidth = ((x2 - x1) << 16) / rembottom;
                s.stride = (x1 << 12) + ((prestep * s.lineWidth) >> 4);
            }
        }

        // get the offset into the video_buffer

        int counterA = s.vertexCount;
        int counterB = s.indexCount;
        int slopeA = s.colorsA;
        int slopeB = s.blendMode;
        int z = s.offset;

        int doff = pitch;
        int lscreen = s.sampleCount;
        int count = s.colorsB;

        int offset = lscreen * doff;
        int lstart = counterA >> 16;

        int states = 0;
        int tmo = 16 - t.widthLog2;
        int tms = t.heightMask << t.widthLog2;

        // count is decremented first, so the upper part draws colorsB lines; the first underflow
        // swaps in the edge starting at v1 for pointSize more lines, and the second ends the loop.
        while (true)
        {
            count--;
            if (count < 0)
            {
                if (states >= 1) break;

                count = s.pointSize;

                if (s.enabled)
                {
                    counterA = s.primitiveType;
                    slopeA = s.stencilRef;
                }
                else
                {
                    counterB = s.stride;
                    slopeB = s.lineWidth;
                }

                states++;

                continue;
            }

            // The span runs from the left edge's integer column up to, not including, the right
            // edge's; a zero or negative length draws nothing.
            int lend = counterA >> 16;

            int rstart = counterB >> 16;

            int laccum = z;
            int uaccum = u;
            int vaccum = v;

            int dx = lend - lstart;

            laccum += dx * s.textureMode;
            uaccum += dx * durb0;
            vaccum += dx * dvb0;

            int rend = rstart;

            int length = rend - lend;

            int llrem = lend;
            int loff = offset + llrem;

            while (length-- > 0)
            {
                if (laccum < zbuffer[loff])
                {
                    // With a width of 1 << widthLog2, shifting v right by 16 - widthLog2 and
                    // masking with heightMask << widthLog2 yields row times width, so v = 3.5 on a
                    // 256-wide texture gives 3 * 256.
                    int texelRGB = t.data[((uaccum >> 16) & t.widthMask) + ((vaccum >> tmo) & tms)];
                    // Clearing the low bit of red and green in both values leaves bits 8, 16 and
                    // 24 of the sum holding only the carries out of blue, green and red.
                    texelRGB &= 0xFEFEFF;
                    int fbRGB = pixels[loff] & 0xFEFEFF;
                    int sum = fbRGB + texelRGB;
                    // Each carry minus itself shifted down eight bits becomes 0xFF across the
                    // channel below, so OR-ing it in clamps that channel; blue 0xF0 plus 0x20
                    // gives 0x110 and ends at 0xFF, with the carry bit itself left set.
                    int overflow = sum & 0x01010100;
                    overflow = overflow - (overflow >>> 8);
                    pixels[loff] = (sum | overflow);
                }

                laccum += s.textureMode;
                uaccum += durb0;
                vaccum += dvb0;
                loff++;
            }

            offset += doff;
            counterA += slopeA;
            counterB += slopeB;

            z += dx * s.textureMode + s.cullMode;
            u += dx * durb0 + du0;
            v += dx * dvb0 + dv0;
            lstart = lend;
        }
    }

    /**
     * Does nothing in this class.
     */
    public final void rasterize(RenderState2 rs, int count) {}

}
