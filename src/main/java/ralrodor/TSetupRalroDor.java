/*
 * Prepares a triangle for rasterize without any shade value. It sorts the vertices by y, splits
 * and clips the rows at the middle vertex, and fills depth, w and texture starts and steps in the
 * span state. flags, textureUnit and depthMode are never written here, so they keep whatever the
 * span state already holds. Depth (z times w) is scaled by 2^31, edge x is 16.16, and texture
 * values are scaled to texels.
 */
package ralrodor;

import unnamed.ClipVertex;
import unnamed.RenderState2;
import unnamed.Texture;
import unnamed.Vec3;

public abstract class TSetupRalroDor extends RalroDor {
    /**
     * There is one state object per instance, and every draw overwrites it.
     */
    public RenderState2 span = new RenderState2();

    public final void draw3DTriangleClipped(ClipVertex p0, ClipVertex p1, ClipVertex p2) {
        ClipVertex p;
        if (p2.y < p1.y) {
            p = p1;
            p1 = p2;
            p2 = p;
        }
        if (p1.y < p0.y) {
            p = p0;
            p0 = p1;
            p1 = p;
        }
        if (p2.y < p1.y) {
            p = p1;
            p1 = p2;
            p2 = p;
        }
        // If y0<=y1<=y2 then y0 is top, y1 is middle, y2 is bottom
        float x0 = p0.x, y0 = p0.y;
        float x1 = p1.x, y1 = p1.y;
        float x2 = p2.x, y2 = p2.y;
        Texture t = textures[0];
        float zw0 = p0.z * p0.w;
        float zw1 = p1.z * p1.w;
        float zw2 = p2.z * p2.w;
        float w0 = p0.w;
        float w1 = p1.w;
        float w2 = p2.w;
        float cU0 = p0.texU[0];
        float cV0 = p0.texV[0];
        float cU1 = p1.texU[0];
        float cV1 = p1.texV[0];
        float cU2 = p2.texU[0];
        float cV2 = p2.texV[0];
        // A gap in y under 0.05 is collapsed so that half counts as flat.
        if (y1 - y0 < 0.05f) {
            y0 = y1;
        }
        if (y2 - y1 < 0.05f) {
            y1 = y2;
        }
        float y0y1 = y1 - y0, y0y2 = y2 - y0, y1y2 = y2 - y1;
        int intersection0 = (int) Math.max(top, y0);
        int intersection1 = (int) Math.min(bottom, Math.max(top, y1));
        int intersection2 = (int) Math.min(bottom, y2);
        // These are the row counts above and below y1 and the first row. Nothing is drawn when the
        // counts sum to zero.
        span.colorsB = intersection1 - intersection0;
        span.pointSize = intersection2 - intersection1;
        span.sampleCount = intersection0;
        if (span.colorsB + span.pointSize == 0) {
            return;
        }
        // This is the short upper edge's slope, which is zero only for a flat top. Every per-y
        // gradient that follows is taken along the long edge from p0 to p2.
        float dxNew = y0y1 != 0 ? (x1 - x0) / y0y1 : 0;
        float invY0Y2 = y0y2 != 0 ? Vec3.reciprocal(y0y2) : 0;
        float dx0dy = (x2 - x0) * invY0Y2;
        float ddSV = (zw2 - zw0) * invY0Y2;
        float ddCW = (w2 - w0) * invY0Y2;
        span.depthRange = ddCW;
        span.normalsX[0] = (cU2 - cU0) * invY0Y2;
        span.normalsY[0] = (cV2 - cV0) * invY0Y2;

        float interX = x0 + y0y1 * dx0dy;
        float interW = w0 + y0y1 * span.depthRange;
        // splitWidth is the signed width at y1, and every horizontal gradient divides by it.
        float splitWidth = interX - x1;
        float invSplitWidth = splitWidth != 0 ? Vec3.reciprocal(splitWidth) : 0;
        float zSplit = zw0 + y0y1 * ddSV;
        float interU2 = cU0 + y0y1 * span.normalsX[0];
        float interV2 = cV0 + y0y1 * span.normalsY[0];
        // Horizontal rates are how much the long edge's value at height y1 differs from the middle
        // vertex's value, per pixel of splitWidth.
        float ddsY = (zSplit - zw1) * invSplitWidth;
        span.scaleY = (interW - w1) * invSplitWidth;
        span.colorsR[0] = (interU2 - cU1) * invSplitWidth;
        span.colorsG[0] = (interV2 - cV1) * invSplitWidth;
        float score = Vec3.reciprocal(w1) + Vec3.reciprocal(interW);
        // Equal w at both ends gives the largest count, 20, because (w1+interW)(1/w1+1/interW) is
        // then 4. The more the two differ, the shorter each division segment, down to 2.
        int spans = Math.max(2, (int) (score * (w1 + interW) * 0.25f * -320f + 340f));
        // This is the vertical depth step at fixed x: the along-edge rate minus the part explained
        // by moving dx0dy pixels sideways.
        float ddy = ddSV - ddsY * dx0dy;
        span.depthRange -= span.scaleY * dx0dy;
        span.normalsX[0] -= span.colorsR[0] * dx0dy;
        span.normalsY[0] -= span.colorsG[0] * dx0dy;
        // When the middle vertex is left of the long edge, the short edges are on the left, so the
        // left slope becomes dxNew's value and the right slope the long edge's.
        span.enabled = interX > x1;
        if (span.enabled) {
            float tmp = dx0dy;
            dx0dy = dxNew;
            dxNew = tmp;
        }
        float yt = intersection0 + 1 - y0;
        span.vertexCount = (int) ((x0 + dx0dy * yt) * 65536);
        span.indexCount = (int) ((x0 + dxNew * yt) * 65536);
        float startV = (zw0 + ddy * yt);
        span.cullMode = (int) (ddy * 2147483648L);
        span.scaleX = w0 + yt * span.depthRange;
        span.positionsX[0] = cU0 + yt * span.normalsX[0];
        span.positionsY[0] = cV0 + yt * span.normalsY[0];
        // The start values move from x0 across to the column after the left edge's integer column,
        // so depth and texture begin there.
        float xt = (span.vertexCount >> 16) - (span.vertexCount >> 31) + 1 - x0;
        span.offset = (int) ((startV + xt * ddsY) * 2147483648L);
        span.textureMode = (int) (ddsY * 2147483648L);
        span.scaleX += xt * span.scaleY;
        span.positionsX[0] += xt * span.colorsR[0];
        span.positionsY[0] += xt * span.colorsG[0];
        span.positionsX[0] *= t.width;
        span.colorsR[0] *= t.width;
        span.normalsX[0] *= t.width;
        span.positionsY[0] *= t.height;
        span.colorsG[0] *= t.height;
        span.normalsY[0] *= t.height;
        span.colorsA = (int) (dx0dy * 65536);
        span.blendMode = (int) (dxNew * 65536);
        // For the lower half, only the side that ends at the middle vertex gets a new start and
        // slope.
        if (span.pointSize > 0) {
            yt = intersection1 + 1 - y1;
            float dxNewest = (x2 - x1) / y1y2;
            if (span.enabled) {
                span.primitiveType = (int) ((x1 + yt * dxNewest) * 65536);
                span.stencilRef = (int) (dxNewest * 65536);
            } else {
                span.stride = (int) ((x1 + yt * dxNewest) * 65536);
                span.lineWidth = (int) (dxNewest * 65536);
            }
        }
        rasterize(span, spans);
    }
}
