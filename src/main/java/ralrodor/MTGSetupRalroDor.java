/*
 * Sets up a triangle with shading and several textures, then hands the shared span and a sample
 * spacing to rasterize. After sorting by y it clips rows to top and bottom and derives y and x
 * steps for shade, z*w, w and each texture's u and v. It converts the row steps to fixed-column
 * steps and starts every attribute at the first sampled pixel. It then scales coordinates to
 * texels and records the edges and row counts. span and the uVertex/vVertex arrays are reused on
 * every call.
 */
package ralrodor;

import unnamed.ClipVertex;
import unnamed.Texture;
import unnamed.RenderState2;
import unnamed.Vec3;

public abstract class MTGSetupRalroDor extends RalroDor
{
  public RenderState2 span = new RenderState2();
  /**
   * The loops index these arrays up to textures.length, so more than 8 textures exceeds them.
   */
  public float[] uVertex0 = new float[8];
  public float[] vVertex0 = new float[8];
  public float[] uVertex1 = new float[8];
  public float[] vVertex1 = new float[8];
  public float[] uVertex2 = new float[8];
  public float[] vVertex2 = new float[8];
  
  public final void draw3DTriangleClipped(ClipVertex v0, ClipVertex v1, ClipVertex v2) {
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
    float s0 = v0.shade;
    float x1 = v1.x;
    float y1 = v1.y;
    float s1 = v1.shade;
    float x2 = v2.x;
    float y2 = v2.y;
    float s2 = v2.shade;
    float w0 = v0.w;
    float w1 = v1.w;
    float w2 = v2.w;
    // z is interpolated as z*w, while shade and w are used as they are, all linearly in screen
    // space.
    float z0 = v0.z * v0.w;
    float z1 = v1.z * v1.w;
    float z2 = v2.z * v2.w;
    
    for (int i = 0; i < textures.length; i++)
    {
      uVertex0[i] = v0.texU[i];
      vVertex0[i] = v0.texV[i];
      uVertex1[i] = v1.texU[i];
      vVertex1[i] = v1.texV[i];
      uVertex2[i] = v2.texU[i];
      vVertex2[i] = v2.texV[i];
    }
    
    // A vertex less than 0.05 rows below its neighbour is snapped to it, so that edge gets a zero
    // step instead of a very large one.
    if (y1 - y0 < 0.05F)
      y0 = y1;
    
    if (y2 - y1 < 0.05F)
      y1 = y2;
    
    float dyTop = y1 - y0;
    float dyLong = y2 - y0;
    float invDyLong = 0.0F;
    // Rows are clipped to top and bottom before truncation; e.g. y0=-5 with top 0 gives row0=0,
    // and yFrac below becomes 6, skipping the clipped rows.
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
    float shadeStepY = (s2 - s0) * invDyLong;
    float zStepY = (z2 - z0) * invDyLong;
    // Along the long edge, depthRange holds dw/dy, and normalsX and normalsY hold du/dy and dv/dy
    // per texture; invDyLong stays 0 for a flat triangle.
    this.span.depthRange = ((w2 - w0) * invDyLong);
    for (int i = 0; i < textures.length; i++)
    {
      this.span.normalsX[i] = ((uVertex2[i] - uVertex0[i]) * invDyLong);
      this.span.normalsY[i] = ((vVertex2[i] - vVertex0[i]) * invDyLong);
    }
    // point on the long edge at the height of the middle vertex
    float xSplit = x0 + dyTop * xStepLong;
    float wSplit = w0 + dyTop * span.depthRange;
    float splitWidth = xSplit - x1;
    float invSplitWidth = 0.0F;
    if (splitWidth != 0.0F) {
      invSplitWidth = Vec3.reciprocal(splitWidth);
    }
    float shadeSplit = s0 + dyTop * shadeStepY;
    float zSplit = z0 + dyTop * zStepY;
    float shadeStepX = (shadeSplit - s1) * invSplitWidth;
    float zStepX = (zSplit - z1) * invSplitWidth;
    // Across the middle row, scaleY is dw/dx, and colorsR and colorsG are du/dx and dv/dx; a zero
    // splitWidth leaves all x steps at 0.
    span.scaleY = (wSplit - w1) * invSplitWidth;
    for (int i = 0; i < textures.length; i++)
    {
      float uSplit = uVertex0[i] + dyTop * span.normalsX[i];
      float vSplit = vVertex0[i] + dyTop * span.normalsY[i];
      span.colorsR[i] = ((uSplit - uVertex1[i]) * invSplitWidth);
      span.colorsG[i] = ((vSplit - vVertex1[i]) * invSplitWidth);
    }
    
    // span length between perspective-correct samples
    int step = Math.max(2, (int) ((Vec3.reciprocal(w1) + Vec3.reciprocal(wSplit)) * (w1 + wSplit) * 0.25F * -320.0F + 340.0F));
    
    // These subtractions must come before the swap below, while xStepLong still holds the
    // long-edge slope; shade is stored in 16.16 and z scaled by about 2^31.
    float shadeStepRow = shadeStepY - shadeStepX * xStepLong;
    float zStepRow = zStepY - zStepX * xStepLong;
    span.depthMode = ((int)(shadeStepRow * 65536.0F));
    span.cullMode = ((int)(zStepRow * 2.1474836E9F));
    span.depthRange -= span.scaleY * xStepLong;
    for (int i = 0; i < textures.length; i++)
    {
      span.normalsX[i] -= span.colorsR[i] * xStepLong;
      span.normalsY[i] -= span.colorsG[i] * xStepLong;
    }
    // When the middle vertex is left of the long edge, the short edge becomes the left one; from
    // here on xStepLong is the left slope and xStepShort the right.
    span.enabled = (xSplit > x1);
    if (span.enabled) {
      float tmp = xStepLong;
      xStepLong = xStepShort;
      xStepShort = tmp;
    }
    // Edges and attributes start at row0+1; e.g. y0=2.3 gives yFrac 0.7.
    float yFrac = row0 + 1 - y0;
    span.vertexCount = ((int)((x0 + yFrac * xStepLong) * 65536.0F));
    span.indexCount = ((int)((x0 + yFrac * xStepShort) * 65536.0F));
    float shadeRowStart = s0 + yFrac * shadeStepRow;
    float zRowStart = z0 + yFrac * zStepRow;
    span.scaleX = w0 + yFrac * span.depthRange;
    for (int i = 0; i < textures.length; i++)
    {
      span.positionsX[i] = uVertex0[i] + yFrac * span.normalsX[i];
      span.positionsY[i] = vVertex0[i] + yFrac * span.normalsY[i];
    }
    // The left column adds 1 for negative values: vertexCount -0x18000 (-1.5) gives -2 - (-1) =
    // -1, then 1 is added and x0 subtracted.
    float xFrac = (span.vertexCount >> 16) - (span.vertexCount >> 31) + 1 - x0;
    float shadeStart = shadeRowStart + xFrac * shadeStepX;
    float zStart = zRowStart + xFrac * zStepX;
    // flags and textureUnit hold the shade start and x step in 16.16, and offset and textureMode
    // hold z*w scaled by about 2^31.
    span.flags = ((int)(shadeStart * 65536.0F));
    span.textureUnit = ((int)(shadeStepX * 65536.0F));
    span.offset = ((int)(zStart * 2.1474836E9F));
    span.textureMode = ((int)(zStepX * 2.1474836E9F));
    span.scaleX += xFrac * span.scaleY;
    for (int i = 0; i < textures.length; i++)
    {
      span.positionsX[i] += xFrac * span.colorsR[i];
      span.positionsY[i] += xFrac * span.colorsG[i];
    }
    
    // scale the texture coordinates to texels
    for (int i = 0; i < textures.length; i++)
    {
      Texture texture = textures[i];
      // Start, x step and row step share one factor, so the texel values stay linear across the
      // triangle.
      span.positionsX[i] *= texture.width;
      span.colorsR[i] *= texture.width;
      span.normalsX[i] *= texture.width;
      span.positionsY[i] *= texture.height;
      span.colorsG[i] *= texture.height;
      span.normalsY[i] *= texture.height;
    }
    
    // The 16.16 slopes are set after the swap, so colorsA is the left edge and blendMode the
    // right.
    span.colorsA = ((int)(xStepLong * 65536.0F));
    span.blendMode = ((int)(xStepShort * 65536.0F));
    float dyBottom = y2 - y1;
    // The edge from v1 to v2 starts at row1+1 and replaces the left edge when enabled, else the
    // right; pointSize > 0 requires y2 > y1, so dyBottom is positive.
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
    
    // The span values are overwritten by the next call.
    rasterize(span, step);
  }
}
