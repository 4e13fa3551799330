/*
 * Draws the rows of a triangle prepared by GSetupRalroDor, upper rows first, then the lower ones
 * after an edge swap. Each depth-passing pixel gets the diffuse color scaled by the integer part
 * of the shade. The ys argument is not read.
 */
package ralrodor;

import unnamed.RenderState2;

/**
 * Gouraud shaded, z-buffered scan; each 8-bit channel of the diffuse color
 * is scaled by the interpolated shade
 */
public final class GRalroDor extends GSetupRalroDor {

    @Override
    public final void rasterize(RenderState2 in, int ys) {
        int xA = in.vertexCount,
                xB = in.indexCount,
                dxA = in.colorsA,
                dxB = in.blendMode,
                color = in.flags,
                z = in.offset;
        int rows = in.colorsB;

        int px,
                pdy = pitch * in.sampleCount;

        px = (xA >> 16) - (xA >> 31);
        
        final int dc = diffuse & 0xFFFFFF;
        final int dcr=dc&(0xFF00FF);
        final int dcg=dc&0xFF00;

        for (int step = 0; step < 2; step++) {
            while (rows-- > 0) {
                int pxo = px;
                px = Math.max(left, xA >> 16);
                int rcount = Math.min(right, xB >> 16) - px;
                // pxs column steps move shade and depth from the old span start to the new clipped
                // one.
                int pxs = px - pxo;

                color += pxs * in.textureUnit;
                z += pxs * in.textureMode;

                int c = color,
                        d = z;
                int idx = pdy + px;
                while (rcount-- > 0) {

                    if (d < zbuffer[idx]) {
                        zbuffer[idx] = d;
                        int ir = c >> 16;
                        // The two outer bytes are multiplied in one word, and the mask keeps the
                        // high byte of each 16-bit lane, so each channel becomes byte * ir / 256:
                        // byte 200 with ir 128 gives 100. The lanes stay apart while ir is at most
                        // 256.
                        int r = (dcr * ir) & (~0xFF00FF);
                        int g = (dcg * ir) & (0xFF0000);

                        int texel = (r | g) >>> 8;

                        pixels[idx] = texel;
                    }
                    
                    idx ++;
                    d += in.textureMode;
                    c += in.textureUnit;
                }
                xA += dxA;
                xB += dxB;

                color += in.depthMode;
                z += in.cullMode;

                pdy += pitch;
            }
            // After the upper rows, load the lower count and the edge from the middle to the
            // bottom vertex.
            if (step < 1) {
                rows = in.pointSize;
                if (in.enabled) {
                    xA = in.primitiveType;
                    dxA = in.stencilRef;
                } else {
                    xB = in.stride;
                    dxB = in.lineWidth;
                }
            }
        }
    }
}
