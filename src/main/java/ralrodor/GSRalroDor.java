/*
 * Walks rows and spans as GRalroDor does. Each channel of diffuse is cut to its top six bits,
 * multiplied by the integer part of the shade and divided by 64, capped at 255. A maximal six-bit
 * channel needs a shade above 260 to reach the cap. The ys argument is not read.
 */
package ralrodor;

import unnamed.RenderState2;

/**
 * Gouraud shaded, z-buffered scan; the diffuse color is scaled by the
 * interpolated shade with per-channel saturation
 */
public final class GSRalroDor extends GSetupRalroDor {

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

        // Shifting right by 2 and masking leaves six bits per channel in 16-bit lanes: the outer
        // bytes share one word and the middle byte is on its own.
        final int dc = diffuse >>> 2;
        final int dcr = dc & (0x3F003F);
        final int dcg = dc & 0x3F00;

        for (int step = 0; step < 2; step++) {
            while (rows-- > 0) {
                int pxo = px;
                px = Math.max(left, xA >> 16);
                int rcount = Math.min(right, xB >> 16) - px;
                int pxs = px - pxo;

                color += pxs * in.textureUnit;
                z += pxs * in.textureMode;

                int c = color,
                        d = z;
                int idx = pdy + px;
                while (rcount-- > 0) {

                    if (d < zbuffer[idx]) {
                        zbuffer[idx] = d;
                        int ir = c >>> 16;

                        int r = dcr * ir;
                        int g = dcg * ir;

                        // Saturate each channel
                        int sr = r | (r + 0x40004000);
                        // bit 15 of a lane is set once its product reaches 0x4000, and sr - (sr
                        // >>> 15) turns it into ones below it. For example, 63 with ir 128 gives
                        // 8064, kept as 126 after the shift, while ir 300 gives 255.
                        sr &= 0x80008000;
                        r |= sr - (sr >>> 15);
                        r &= 0x3FC03FC0;
                        int sg = g | (g + 0x00400000);
                        sg &= 0x00800000;
                        g |= sg - (sg >>> 15);
                        g &= 0x003FC000;

                        // The masked fields start at bit 6 and the top bit is clear, so the signed
                        // shift leaves three bytes.
                        int texel = (r | g) >> 6;

                        pixels[idx] = texel;
                    }

                    idx++;
                    c += in.textureUnit;
                    d += in.textureMode;
                }
                xA += dxA;
                xB += dxB;

                color += in.depthMode;
                z += in.cullMode;

                pdy += pitch;
            }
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
