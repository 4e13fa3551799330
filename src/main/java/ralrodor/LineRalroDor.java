/*
 * Draws triangle edges as anti-aliased, depth-tested lines into the inherited pixel buffer.
 * draw3DTriangle sends each edge through clipLine, which cuts the segment against the near, far,
 * left, right, top and bottom limits in that order and passes what remains to drawLine;
 * draw3DTriangleClipped skips that step. clipLine works in the inherited vertices, outcodes,
 * tempVertices and tempOutcodes arrays and swaps each pair after every limit it clips against, so
 * those fields are overwritten on each call. drawLine reads the z buffer but never writes it.
 */
package ralrodor;

import unnamed.ClipVertex;
import unnamed.RenderState2;

public class LineRalroDor extends RalroDor
{
    /**
     * Edges go straight to drawLine with no limit tests, so only drawLine's per-pixel bounds
     * checks keep parts outside the bounds from being written.
     */
    public void draw3DTriangleClipped(ClipVertex v0, ClipVertex v1, ClipVertex v2)
    {
        drawLine(v0, v1);
        drawLine(v0, v2);
        drawLine(v1, v2);
    }

    /**
     * Each edge is clipped on its own, so an edge shared by two triangles is clipped and drawn
     * once per triangle.
     */
    public void draw3DTriangle(ClipVertex v0, ClipVertex v1, ClipVertex v2)
    {
        clipLine(v0, v1);
        clipLine(v0, v2);
        clipLine(v1, v2);
    }

    public void clipLine(ClipVertex v0, ClipVertex v1)
    {
        // code gathers every limit either endpoint breaks (bitwise OR of the outcodes) and codeb
        // only those both break (bitwise AND, starting from all ones); a nonzero codeb means the
        // whole segment lies beyond one limit.
        int code = 0;
        int codeb = -1;

        vertices[0] = v0;
        vertices[1] = v1;

        int numVertices = 2;

        for (int i = 0; i < numVertices; i++)
        {
            outcodes[i] = computeOutcode(vertices[i]);
            code |= outcodes[i];
            codeb &= outcodes[i];
        }

        // Both endpoints are beyond the same limit, so nothing is drawn; a zero code instead skips
        // every clipping stage.
        if (codeb != 0) return;
        if (code != 0)
        {
            // near plane
            if ((code & 0x10) != 0)
            {
                // The codes are rebuilt from the new endpoints, because a point moved onto one
                // limit can still be beyond a later one.
                code = 0; codeb = -1;
                for (int i = 0; i < numVertices; i++)
                {
                    if ((outcodes[i] & 0x10) == 0)
                    {
                        tempVertices[i] = vertices[i];
                        tempOutcodes[i] = outcodes[i];
                        code |= outcodes[i];
                        codeb &= outcodes[i];
                    }
                    else
                    {
                        // Only an endpoint beyond this limit is replaced; i ^ 1 picks the other
                        // endpoint (0 gives 1, 1 gives 0), and t is how far toward it w reaches
                        // rhwnear, so w values 0.2 and 1.0 with rhwnear 0.5 give t = 0.3 / 0.8 =
                        // 0.375.
                        float t = (rhwnear - vertices[i].w) / (vertices[i ^ 1].w - vertices[i].w);
                        tempVertices[i] = interpolateVertex(t, vertices[i], vertices[i ^ 1]);
                        tempOutcodes[i] = computeOutcode(tempVertices[i]);
                        code |= tempOutcodes[i];
                        codeb &= tempOutcodes[i];
                    }
                }

                // Swapping the array references makes this stage's output the next stage's input
                // without copying; the old arrays become scratch for the next limit.
                ClipVertex[] v = vertices; vertices = tempVertices; tempVertices = v;
                int[] o = outcodes; outcodes = tempOutcodes; tempOutcodes = o;
            }

            if (codeb != 0) return;
            // far plane
            if ((code & 0x20) != 0)
            {
                code = 0; codeb = -1;
                for (int i = 0; i < numVertices; i++)
                {
                    if ((outcodes[i] & 0x20) == 0)
                    {
                        tempVertices[i] = vertices[i];
                        tempOutcodes[i] = outcodes[i];
                        code |= outcodes[i];
                        codeb &= outcodes[i];
                    }
                    else
                    {
                        float t = (rhwfar - vertices[i].w) / (vertices[i ^ 1].w - vertices[i].w);
                        tempVertices[i] = interpolateVertex(t, vertices[i], vertices[i ^ 1]);
                        tempOutcodes[i] = computeOutcode(tempVertices[i]);
                        code |= tempOutcodes[i];
                        codeb &= tempOutcodes[i];
                    }
                }

                ClipVertex[] v = vertices; vertices = tempVertices; tempVertices = v;
                int[] o        = outcodes; outcodes = tempOutcodes; tempOutcodes  = o;
            }

            if (codeb != 0) return;
            // left edge
            if ((code & 1) != 0)
            {
                code = 0; codeb = -1;
                for (int i = 0; i < numVertices; i++)
                {
                    if ((outcodes[i] & 1) == 0)
                    {
                        tempVertices[i] = vertices[i];
                        tempOutcodes[i] = outcodes[i];
                        code |= outcodes[i];
                        codeb &= outcodes[i];
                    }
                    else
                    {
                        float t = (left - vertices[i].x) / (vertices[i ^ 1].x - vertices[i].x);
                        tempVertices[i] = interpolateVertex(t, vertices[i], vertices[i ^ 1]);
                        tempOutcodes[i] = computeOutcode(tempVertices[i]);
                        code |= tempOutcodes[i];
                        codeb &= tempOutcodes[i];
                    }
                }

                ClipVertex[] v = vertices; vertices = tempVertices; tempVertices = v;
                int[] o        = outcodes; outcodes = tempOutcodes; tempOutcodes  = o;
            }

            if (codeb != 0) return;
            // right edge
            if ((code & 2) != 0)
            {
                code = 0; codeb = -1;
                for (int i = 0; i < numVertices; i++)
                {
                    if ((outcodes[i] & 2) == 0)
                    {
                        tempVertices[i] = vertices[i];
                        tempOutcodes[i] = outcodes[i];
                        code |= outcodes[i];
                        codeb &= outcodes[i];
                    }
                    else
                    {
                        // The right limit is moved out by 0.001 before interpolating, so the new
                        // endpoint's x is right + 0.001 rather than right itself; the bottom limit
                        // below does the same with y.
                        float t = ((right + 0.001f) - vertices[i].x) / (vertices[i ^ 1].x - vertices[i].x);
                        tempVertices[i] = interpolateVertex(t, vertices[i], vertices[i ^ 1]);
                        tempOutcodes[i] = computeOutcode(tempVertices[i]);
                        code |= tempOutcodes[i];
                        codeb &= tempOutcodes[i];
                    }
                }

                ClipVertex[] v = vertices; vertices = tempVertices; tempVertices = v;
                int[] o        = outcodes; outcodes = tempOutcodes; tempOutcodes  = o;
            }

            if (codeb != 0) return;
            // top edge
            if ((code & 4) != 0)
            {
                code = 0; codeb = -1;
                for (int i = 0; i < numVertices; i++)
                {
                    if ((outcodes[i] & 4) == 0)
                    {
                        tempVertices[i] = vertices[i];
                        tempOutcodes[i] = outcodes[i];
                        code |= outcodes[i];
                        codeb &= outcodes[i];
                    }
                    else
                    {
                        float t = (top - vertices[i].y) / (vertices[i ^ 1].y - vertices[i].y);
                        tempVertices[i] = interpolateVertex(t, vertices[i], vertices[i ^ 1]);
                        tempOutcodes[i] = computeOutcode(tempVertices[i]);
                        code |= tempOutcodes[i];
                        codeb &= tempOutcodes[i];
                    }
                }

                ClipVertex[] v = vertices; vertices = tempVertices; tempVertices = v;
                int[] o        = outcodes; outcodes = tempOutcodes; tempOutcodes  = o;
            }

            if (codeb != 0) return;
            // bottom edge
            if ((code & 8) != 0)
            {
                code = 0; codeb = -1;
                for (int i = 0; i < numVertices; i++)
                {
                    if ((outcodes[i] & 8) == 0)
                    {
                        tempVertices[i] = vertices[i];
                        tempOutcodes[i] = outcodes[i];
                        code |= outcodes[i];
                        codeb &= outcodes[i];
                    }
                    else
                    {
                        float t = ((bottom + 0.001f) - vertices[i].y) / (vertices[i ^ 1].y - vertices[i].y);
                        tempVertices[i] = interpolateVertex(t, vertices[i], vertices[i ^ 1]);
                        tempOutcodes[i] = computeOutcode(tempVertices[i]);
                        code |= tempOutcodes[i];
                        codeb &= tempOutcodes[i];
                    }
                }

                ClipVertex[] v = vertices; vertices = tempVertices; tempVertices = v;
                int[] o        = outcodes; outcodes = tempOutcodes; tempOutcodes  = o;
            }

            if (codeb != 0) return;  // All are out, so completely culled.
        }

        // Reached when no clipping was needed or every stage left part of the segment; vertices
        // may now refer to the array that was swapped in.
        drawLine(vertices[0], vertices[1]);
    }

    public void drawLine(ClipVertex v0, ClipVertex v1)
    {
        // Every pixel of the line uses the single inherited diffuse colour.
        int color = diffuse;

        float xdiff = v1.x - v0.x;
        float ydiff = v1.y - v0.y;
        // Depth is z * w scaled by 2^31 into an int, so a product of 0.5 becomes 2^30; zdiff is
        // the change over the whole line in the same units.
        int zdiff = (int) ((v1.z * v1.w - v0.z * v0.w) * 2147483648.0f);
        int zstart = (int) (v0.z * v0.w * 2147483648.0f);

        float s;

        // The longer axis is stepped one whole pixel at a time while the other is tracked in 16.16
        // fixed point, so each step lights two pixels across the line.
        if (Math.abs(xdiff) > Math.abs(ydiff))
        {
            //
            // this line is wider than it is tall, so we iterate over the x
            //

            int width = (int) Math.abs(xdiff);
            int fxdiff = (int) xdiff;
            int x = (int) v0.x;
            int y = (int) (v0.y * 65536f);

            // (fxdiff >> 31) is -1 for a negative difference and 0 otherwise, so OR with 1 gives a
            // step of -1 or +1.
            int dx = (fxdiff >> 31) | 1;
            // Change of y per column in 16.16; xdiff 10 and ydiff 5 give 32768, half a row.
            int dy = (int) (65536f * ydiff / Math.abs(xdiff));
            int dz = (int) (zdiff / Math.abs(xdiff));

            //
            // pre-step x and y
            //
            s = x + 1 - v0.x;
            // s is the distance from v0.x to the next whole column; XOR with the sign mask and
            // then subtracting the mask negates the pre-step when the line runs toward smaller x
            // and leaves it unchanged otherwise.
            y += ((int) (dy * s) ^ (fxdiff >> 31)) - (fxdiff >> 31);

            int z = zstart;
            z += ((int) (dz * s) ^ (fxdiff >> 31)) - (fxdiff >> 31);

            // Counts from width down to 0, giving width + 1 steps.
            for (int i = width; i >= 0; i--)
            {
                // write the leading pixel

                int wa = ((y >> 8) & 255);
                // wa, the top eight fraction bits of y, weights the pixel in row y >> 16 and wb
                // weights the row above, so the two weights always sum to 256; a fraction of 0.25
                // gives wa 64 and wb 192.
                int wb = 256 - wa;
                int addr = (y >> 16) * pitch + x;

                // A pixel is written only inside [left, right), inside the pixel array, and with z
                // between 0 and the stored depth.
                if ((x >=     left)  &&
                    (x  <   right) &&
                    (addr >= 0)      &&
                    (addr  <   pixels.length) &&
                    (z  <= zbuffer[addr]) &&
                    (z  >= 0))
                {
                    // Red and blue are blended together through mask 0xFF00FF and green alone
                    // through 0xFF00; with weights summing to 256 no channel spills into the next.
                    // The masks keep each weighted channel's high byte and >>> 8 drops the
                    // weighting, so blue 255 at wa 128 over black gives 0x7F80, then 0x7F; the
                    // result's top byte is zero.
                    int pb = ((color & 16711935) * wa);
                    int pg = ((color & 65280) * wa);
                    pb += ((pixels[addr] & 16711935) * wb);
                    pg += ((pixels[addr] & 65280) * wb);
                    pixels[addr] = ((pb & ~16711935) | (pg & 16711680)) >>> 8;
                }

                // write the trailing pixel

                addr -= pitch;

                if ((x >=     left)  &&
                    (x  <   right) &&
                    (addr >= 0)      &&
                    (addr  <   pixels.length) &&
                    (z  <= zbuffer[addr]) &&
                    (z  >= 0))
                {
                    // The row above takes the weights the other way round, splitting the colour
                    // between the two rows.
                    int pb = ((color & 16711935) * wb);
                    int pg = ((color & 65280) * wb);
                    pb += ((pixels[addr] & 16711935) * wa);
                    pg += ((pixels[addr] & 65280) * wa);
                    pixels[addr] = ((pb & ~16711935) | (pg & 16711680)) >>> 8;
                }

                // step x and y

                x += dx;
                y += dy;
                z += dz;
            }
        }
        else
        {
            // Mirror of the branch above with the axes swapped, also taken when both differences
            // are equal: y moves one row per step and x is kept in 16.16.
            int height = (int) Math.abs(ydiff);
            int fydiff = (int) ydiff;
            int y = (int) v0.y;
            int x = (int) (v0.x * 65536f);

            int dy = (fydiff >> 31) | 1;
            int dx = ((int) (65536f * xdiff / Math.abs(ydiff)));
            int dz = (int) (zdiff / Math.abs(ydiff));

            s = y + 1 - v0.y;
            x += ((int) (dx * s) ^ (fydiff >> 31)) - (fydiff >> 31);

            int z = zstart;
            z += ((int) (dz * s) ^ (fydiff >> 31)) - (fydiff >> 31);

            for (int i = height; i >= 0; i--)
            {
                // Here the fraction of x sets the weights: wa goes to column x >> 16 and wb to the
                // column on its left.
                int wa = ((x >> 8) & 255);
                int wb = 256 - wa;
                int column = x >> 16;
                int addr = column + y * pitch;

                if ((column >= left)  &&
                    (column  < right) &&
                    (addr >= 0)      &&
                    (addr  < pixels.length) &&
                    (z  <= zbuffer[addr]) &&
                    (z  >= 0))
                {
                    int pb = ((color & 16711935) * wa);
                    int pg = ((color & 65280) * wa);
                    pb += ((pixels[addr] & 16711935) * wb);
                    pg += ((pixels[addr] & 65280) * wb);
                    pixels[addr] = ((pb & ~16711935) | (pg & 16711680)) >>> 8;
                }

                // The trailing pixel is the column to the left, so the address and the column
                // checked against left and right both move back by one.
                addr--;
                column--;

                if ((column >= left)  &&
                    (column  < right) &&
                    (addr >= 0)      &&
                    (addr  < pixels.length) &&
                    (z  <= zbuffer[addr]) &&
                    (z  >= 0))
                {
                    int pb = ((color & 16711935) * wb);
                    int pg = ((color & 65280) * wb);
                    pb += ((pixels[addr] & 16711935) * wa);
                    pg += ((pixels[addr] & 65280) * wa);
                    pixels[addr] = ((pb & ~16711935) | (pg & 16711680)) >>> 8;
                }

                x += dx;
                y += dy;
                z += dz;
            }
        }
    }

    /**
     * Does nothing in this class.
     */
    public void rasterize(RenderState2 rs, int count)
    {
    }
}
