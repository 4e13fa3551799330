/*
 * Sets up a triangle for the mip-level view. It sorts the vertices, clips rows, and builds y and x
 * steps for z*w, w and the first texture's u and v, as the multi-texture setup does. It also
 * derives one mip value per vertex from the texel gradients and writes it into that vertex's
 * texU[1]. That value, multiplied by w, is interpolated in slot 1 of positionsX, colorsR and
 * normalsX. The shared span and a sample spacing then go to rasterize, and only slot 0 is scaled
 * to texels.
 */
package ralrodor;

import unnamed.ClipVertex;
import unnamed.Texture;
import unnamed.RenderState2;
import unnamed.Vec3;

public abstract class MipSetupRalroDor extends RalroDor
{
  public RenderState2 span = new RenderState2();
  
  public final void draw3DTriangleClipped(ClipVertex v0, ClipVertex v1, ClipVertex v2)
  {
    // sort the vertices by screen y
    if ( v2.y < v1.y )
    {
      ClipVertex v = v1;
      v1 = v2;
      v2 = v;
    }
    
    if ( v1.y < v0.y )
    {
      ClipVertex v = v0;
      v0 = v1;
      v1 = v;
    }
    
    if ( v2.y < v1.y )
    {
      ClipVertex v = v1;
      v1 = v2;
      v2 = v;
    }
    
    float x0 = v0.x;
    float y0 = v0.y;
    float x1 = v1.x;
    float y1 = v1.y;
    float x2 = v2.x;
    float y2 = v2.y;
    Texture texture = textures[0];
    float z0 = v0.z * v0.w;
    float z1 = v1.z * v1.w;
    float z2 = v2.z * v2.w;
    float w0 = v0.w;
    float w1 = v1.w;
    float w2 = v2.w;
    float texU0 = v0.texU[0];
    float texV0 = v0.texV[0];
    float texU1 = v1.texU[0];
    float texV1 = v1.texV[0];
    float texU2 = v2.texU[0];
    float texV2 = v2.texV[0];
    
    // Snapping a close neighbour gives a zero edge step instead of a very large one.
    if (y1 - y0 < 0.05F)
      y0 = y1;
    
    if (y2 - y1 < 0.05F)
      y1 = y2;
    
    float dyTop = y1 - y0;
    float dyLong = y2 - y0;
    float invDyLong = 0.0F;
    
    int row0 = (int) Math.max(top, y0);
    int row1 = (int) Math.min(bottom, Math.max(top, y1));
    int row2 = (int) Math.min(bottom, y2);
    this.span.colorsB = (row1 - row0);
    this.span.pointSize = (row2 - row1);
    this.span.sampleCount = row0;
    if ((this.span.colorsB + this.span.pointSize == 0))
      return;
    
    float xStepShort;
    if (dyTop != 0.0F) {
      xStepShort = (x1 - x0) / dyTop;
    } else {
      xStepShort = 0.0F;
    }
    if (dyLong != 0.0F) {
      invDyLong = Vec3.reciprocal(dyLong);
    }
    float xStepLong = (x2 - x0) * invDyLong;
    float zStepY = (z2 - z0) * invDyLong;
    this.span.depthRange = ((w2 - w0) * invDyLong);
    this.span.normalsX[0] = ((texU2 - texU0) * invDyLong);
    this.span.normalsY[0] = ((texV2 - texV0) * invDyLong);
    
    // point on the long edge at the height of the middle vertex
    float xSplit = x0 + dyTop * xStepLong;
    float wSplit = w0 + dyTop * span.depthRange;
    float splitWidth = xSplit - x1;
    float invSplitWidth = 0.0F;
    if (splitWidth != 0.0F) {
      invSplitWidth = Vec3.reciprocal(splitWidth);
    }
    float zSplit = z0 + dyTop * zStepY;
    float uSplit = texU0 + dyTop * span.normalsX[0];
    float vSplit = texV0 + dyTop * span.normalsY[0];
    
    float zStepX = (zSplit - z1) * invSplitWidth;
    
    span.scaleY = (wSplit - w1) * invSplitWidth;
    span.colorsR[0] = ((uSplit - texU1) * invSplitWidth);
    span.colorsG[0] = ((vSplit - texV1) * invSplitWidth);
    
    // span length between perspective-correct samples
    int step = Math.max(2, (int) ((Vec3.reciprocal(w1) + Vec3.reciprocal(wSplit)) * (w1 + wSplit) * 0.25F * -320.0F + 340.0F));
    
    // Fixed-column row steps need the long-edge slope, so they come before the swap.
    float zStepRow = zStepY - zStepX * xStepLong;
    span.depthRange -= span.scaleY * xStepLong;
    span.normalsX[0] -= span.colorsR[0] * xStepLong;
    span.normalsY[0] -= span.colorsG[0] * xStepLong;
    
    span.enabled = (xSplit > x1);
    if (span.enabled) {
      float tmp = xStepLong;
      xStepLong = xStepShort;
      xStepShort = tmp;
    }
    float yFrac = row0 + 1 - y0;
    span.vertexCount = ((int)((x0 + yFrac * xStepLong) * 65536.0F));
    span.indexCount = ((int)((x0 + yFrac * xStepShort) * 65536.0F));
    float zRowStart = z0 + yFrac * zStepRow;
    span.flags = ((int)(zStepRow * 2.1474836E9F));
    span.scaleX = w0 + yFrac * span.depthRange;
    span.positionsX[0] = texU0 + yFrac * span.normalsX[0];
    span.positionsY[0] = texV0 + yFrac * span.normalsY[0];
    // startX is the left edge's column with 1 added for negative values, the same expression
    // MipRalroDor uses for its first spanX.
    int startX = (span.vertexCount >> 16) - (span.vertexCount >> 31);
    float xFrac = startX + 1 - x0;
    span.offset = ((int)((zRowStart + xFrac * zStepX) * 2.1474836E9F));
    span.textureMode = ((int)(zStepX * 2.1474836E9F));
    span.scaleX += xFrac * span.scaleY;
    span.positionsX[0] += xFrac * span.colorsR[0];
    span.positionsY[0] += xFrac * span.colorsG[0];
    
    // store a mip level per vertex from the larger texel gradient
    ClipVertex[] vertices = { v0, v1, v2 };
    for (int n = 0; n < 3; n++)
    {
      float invW = 1.0F / vertices[n].w;
      float dudx = span.colorsR[0] * invW;
      float dvdx = span.colorsG[0] * invW;
      float dudy = span.normalsX[0] * invW;
      float dvdy = span.normalsY[0] * invW;
      float mip = (float) Math.sqrt(Math.max(dudx * dudx + dvdx * dvdx, dudy * dudy + dvdy * dvdy)) * 32.0F;
      vertices[n].texU[1] = (mip * 256.0F);
    }
    
    // Multiplying by w lets the mip value interpolate like the other attributes; MipRalroDor
    // divides by w again.
    float mip0 = v0.texU[1] * v0.w;
    float mip1 = v1.texU[1] * v1.w;
    float mip2 = v2.texU[1] * v2.w;
    span.normalsX[1] = ((mip2 - mip0) * invDyLong);
    float mipSplit = mip0 + dyTop * span.normalsX[1];
    span.colorsR[1] = ((mipSplit - mip1) * invSplitWidth);
    
    // After the swap, the long-edge slope is in xStepShort when enabled and in xStepLong
    // otherwise, so both cases subtract it, as for slot 0.
    span.normalsX[1] -= span.colorsR[1] * (span.enabled ? xStepShort : xStepLong);
    
    // These are the same start offsets as slot 0: row0+1-y0 rows and startX+1-x0 columns from v0.
    span.positionsX[1] = mip0 + (row0 + 1 - y0) * span.normalsX[1];
    span.positionsX[1] += (startX + 1 - x0) * span.colorsR[1];
    
    // scale the texture coordinates to texels
    span.positionsX[0] *= texture.width;
    // Scaling follows the mip computation, which used coordinates in texture units.
    span.colorsR[0] *= texture.width;
    span.normalsX[0] *= texture.width;
    span.positionsY[0] *= texture.height;
    span.colorsG[0] *= texture.height;
    span.normalsY[0] *= texture.height;
    // These 16.16 slopes are taken after the swap, so colorsA is the left edge and blendMode the
    // right.
    span.colorsA = (int)(xStepLong * 65536.0F);
    span.blendMode = (int)(xStepShort * 65536.0F);
    
    float dyBottom = y2 - y1;
    
    // pointSize > 0 requires y2 > y1, so the lower edge from v1 starts at row1+1 with a positive
    // dyBottom.
    if (span.pointSize > 0)
    {
      float yFracMid = row1 + 1 - y1;
      if (span.enabled)
      {
        float xStepBottom = (x2 - x1) / dyBottom;
        span.primitiveType = ((int)((x1 + yFracMid * xStepBottom) * 65536.0F));
        span.stencilRef = ((int)(xStepBottom * 65536.0F));
      }
      else
      {
        float xStepBottom = (x2 - x1) / dyBottom;
        span.stride = ((int)((x1 + yFracMid * xStepBottom) * 65536.0F));
        span.lineWidth = ((int)(xStepBottom * 65536.0F));
      }
    }
    
    // rasterize reads the shared span, which the next call overwrites.
    rasterize(span, step);
  }
}
