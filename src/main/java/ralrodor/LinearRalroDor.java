/*
 * Rasterizes one triangle with the first texture, interpolated linearly in screen space,
 * depth-testing against zbuffer and writing texels to pixels. The vertices are sorted by y and
 * converted to 28.4 fixed-point positions and 16.16 texel coordinates. A RenderState2 is filled
 * with edge starts, slopes, row counts and depth steps. The same method then walks the upper half
 * row by row and swaps one edge at the middle vertex for the lower half. Depth, u and v are
 * carried per row at a fixed column and shifted by the change in the left edge's column before
 * each span.
 */
package ralrodor;

import unnamed.ClipVertex;
import unnamed.Texture;
import unnamed.RenderState2;

public class LinearRalroDor extends RalroDor
{
  public final void draw3DTriangleClipped(ClipVertex v0, ClipVertex v1, ClipVertex v2)
  {
    RenderState2 span = new RenderState2();
    
    // sort the vertices by screen y
    if ( v2.y < v1.y )
    {
      ClipVertex v3 = v1;
      v1 = v2;
      v2 = v3;
    }
    
    if ( v1.y < v0.y )
    {
      ClipVertex v3 = v0;
      v0 = v1;
      v1 = v3;
    }
    
    // This second v1/v2 check is needed because the previous swap may have moved a smaller y into
    // v1; afterwards v0.y <= v1.y <= v2.y.
    if ( v2.y < v1.y )
    {
      ClipVertex v3 = v1;
      v1 = v2;
      v2 = v3;
    }
    
    // positions with 4 bits of subpixel precision
    int x0 = (int) (v0.x * 16.0F);
    int x1 = (int) (v1.x * 16.0F);
    int x2 = (int) (v2.x * 16.0F);
    int y0 = (int) (v0.y * 16.0F);
    int y1 = (int) (v1.y * 16.0F);
    int y2 = (int) (v2.y * 16.0F);
    Texture texture = textures[0];
    // Depth is interpolated as z*w, while texture coordinates are divided by w, so the stored texU
    // and texV are treated as already multiplied by w.
    float z0 = v0.z * v0.w;
    float z1 = v1.z * v1.w;
    float z2 = v2.z * v2.w;
    // texture coordinates in 16.16 texels
    int texU0 = (int) (v0.texU[0] / v0.w * texture.width * 65536.0F);
    int texV0 = (int) (v0.texV[0] / v0.w * texture.height * 65536.0F);
    int texU1 = (int) (v1.texU[0] / v1.w * texture.width * 65536.0F);
    int texV1 = (int) (v1.texV[0] / v1.w * texture.height * 65536.0F);
    int texU2 = (int) (v2.texU[0] / v2.w * texture.width * 65536.0F);
    int texV2 = (int) (v2.texV[0] / v2.w * texture.height * 65536.0F);
    int dyTop = y1 - y0;
    int dyLong = y2 - y0;
    int row0 = y0 >> 4;
    int row1 = y1 >> 4;
    int row2 = y2 >> 4;
    // Rows are the integer parts of the 28.4 y values: colorsB counts the rows in the upper half,
    // pointSize those in the lower half, and sampleCount is the first row.
    span.colorsB = row1 - row0;
    span.pointSize = row2 - row1;
    span.sampleCount = row0;
    // When y0 and y2 fall in the same row, no row boundary is crossed and nothing is drawn.
    if ((span.colorsB + span.pointSize == 0))
      return;
    
    // Slopes are 16.16 pixels per row because the 1/16 units cancel; e.g. x0=0, x1=160 (10 px) and
    // dyTop=80 (5 rows) give (160<<16)/80 = 0x20000 = 2.0, and the result holds only while the x
    // difference stays under 2048 pixels.
    if (dyTop != 0)
      span.blendMode = ((x1 - x0 << 16) / dyTop);
    else
      span.blendMode = 0;
    
    float zStepY;
    int uStepY;
    int vStepY;
    if (dyLong != 0)
    {
      // 16/dyLong turns the z difference into a per-row step, and shifting u and v left by 4
      // before dividing yields 16.16 texels per row.
      float invDyLong = 16.0F / dyLong;
      span.colorsA = ((x2 - x0 << 16) / dyLong);
      zStepY = (z2 - z0) * invDyLong;
      uStepY = (texU2 - texU0 << 4) / dyLong;
      vStepY = (texV2 - texV0 << 4) / dyLong;
    }
    else
    {
      span.colorsA = 0;
      zStepY = 0.0F;
      uStepY = 0;
      vStepY = 0;
    }
    
    // point on the long edge at the height of the middle vertex
    int xSplit = x0 + (dyTop * span.colorsA >> 16);
    // splitWidth is the distance in 1/16 pixels from the middle vertex to the long edge; each x
    // step is an attribute's difference across it, and 0.0625 converts dyTop to rows.
    int splitWidth = xSplit - x1;
    float zStepX;
    int uStepX;
    int vStepX;
    if (splitWidth != 0)
    {
      float invWidth = 16.0F / splitWidth;
      float zSplit = z0 + dyTop * zStepY * 0.0625F;
      int uSplit = texU0 + (dyTop * uStepY >> 4);
      int vSplit = texV0 + (dyTop * vStepY >> 4);
      zStepX = (zSplit - z1) * invWidth;
      uStepX = (uSplit - texU1 << 4) / splitWidth;
      vStepX = (vSplit - texV1 << 4) / splitWidth;
    }
    else
    {
      zStepX = 0.0F;
      uStepX = 0;
      vStepX = 0;
    }
    
    // Row steps are taken at a fixed column: the change along the long edge minus the x step times
    // the long-edge slope (1.5258789E-5 is 1/65536). For u and v the product of two 16.16 values
    // is formed in long; e.g. uStepX=0x10000 and colorsA=0x20000 give 2^49>>32 = 0x20000, so
    // uStepRow is uStepY minus two texels.
    float zStepRow = zStepY - zStepX * span.colorsA * 1.5258789E-5F;
    int uStepRow = (int) (uStepY - (((long) uStepX << 16) * span.colorsA >> 32));
    int vStepRow = (int) (vStepY - (((long) vStepX << 16) * span.colorsA >> 32));
    // Depth is scaled by about 2^31 into ints: flags is the per-row step and textureMode the
    // per-pixel step.
    span.flags = (int) (zStepRow * 2.1474836E9F);
    span.textureMode = (int) (zStepX * 2.1474836E9F);
    // enabled means the middle vertex lies left of the long edge; the swap then makes colorsA the
    // short left edge's slope and blendMode the long right edge's slope.
    span.enabled = (xSplit > x1);
    if (span.enabled)
    {
      int swap = span.colorsA;
      span.colorsA = span.blendMode;
      span.blendMode = swap;
    }
    
    // yFrac is the distance in 1/16 rows from y0 to the next row boundary, from 1 to 16; e.g.
    // y0=37 gives 32+16-37=11.
    int yFrac = (y0 & ~0xf) + 16 - y0;
    span.vertexCount = (x0 << 12) + (yFrac * span.colorsA >> 4);
    span.indexCount = (x0 << 12) + (yFrac * span.blendMode >> 4);
    float zRowStart = z0 + yFrac * zStepRow * 0.0625F;
    int uRowStart = texU0 + (yFrac * uStepRow >> 4);
    int vRowStart = texV0 + (yFrac * vStepRow >> 4);
    // xFrac runs from x0 to one column past the left edge's first integer column, moving depth, u
    // and v from v0 to that column.
    int xFrac = (span.vertexCount >> 16 << 4) + 16 - x0;
    float zStart = zRowStart + xFrac * zStepX * 0.0625F;
    int uStart = uRowStart + (xFrac * uStepX >> 4);
    int vStart = vRowStart + (xFrac * vStepX >> 4);
    span.offset = (int) (zStart * 2.1474836E9F);
    int dyBottom = y2 - y1;
    // The edge from v1 to v2 replaces the left edge when enabled and the right edge otherwise;
    // pointSize > 0 implies y2 > y1, so dyBottom is not zero.
    if (span.pointSize > 0)
    {
      int yFracMid = (y1 & ~0xf) + 16 - y1;
      if (span.enabled)
      {
        span.stencilRef = ((x2 - x1 << 16) / dyBottom);
        span.primitiveType = (x1 << 12) + (yFracMid * span.stencilRef >> 4);
      }
      else
      {
        span.lineWidth = ((x2 - x1 << 16) / dyBottom);
        span.stride = (x1 << 12) + (yFracMid * span.lineWidth >> 4);
      }
    }
    
    int xLeft = span.vertexCount;
    int xRight = span.indexCount;
    int stepLeft = span.colorsA;
    int stepRight = span.blendMode;
    int depth = span.offset;
    int rows = span.colorsB;
    
    // spanX starts at the left edge's first column, so dx is 0 on the first row. vShift and vMask
    // turn v into a row offset: with widthLog2 8 and heightMask 255, v = 0x38000 (3.5 texels) >> 8
    // is 896, masked to 768 = 3*256.
    int rowOffset = span.sampleCount * pitch;
    int spanX = xLeft >> 16;
    int vShift = 16 - texture.widthLog2;
    int vMask = texture.heightMask << texture.widthLog2;
    int half = 0;
    while (true)
    {
      if (rows-- > 0)
      {
        int prevX = spanX;
        spanX = xLeft >> 16;
        // Each span ends before the right edge's column; a count of zero or less draws nothing.
        int count = (xRight >> 16) - spanX;
        int dx = spanX - prevX;
        int depthAtX = depth + dx * span.textureMode;
        int uAtX = uStart + dx * uStepX;
        int vAtX = vStart + dx * vStepX;
        int z = depthAtX;
        int u = uAtX;
        int v = vAtX;
        int index = rowOffset + spanX;
        
        while (count-- > 0)
        {
          // Smaller z wins, and zbuffer and pixels share one index.
          if (z < zbuffer[index])
          {
            zbuffer[index] = z;
            pixels[index] = texture.data[(u >> 16 & texture.widthMask) + (v >> vShift & vMask)];
          }
          
          index++;
          z += span.textureMode;
          u += uStepX;
          v += vStepX;
        }
        
        xLeft += stepLeft;
        xRight += stepRight;
        // The next row restarts from this row's left-column values plus the fixed-column row step;
        // the dx correction at the top of the next pass follows the edge.
        depth = depthAtX + span.flags;
        uStart = uAtX + uStepRow;
        vStart = vAtX + vStepRow;
        rowOffset += pitch;
        continue;
      }
      
      // half counts edge switches, so the second time the rows run out the triangle is finished.
      if (half >= 1)
        return;
      
      // continue with the lower half of the triangle
      rows = span.pointSize;
      if (span.enabled)
      {
        xLeft = span.primitiveType;
        stepLeft = span.stencilRef;
      }
      else
      {
        xRight = span.stride;
        stepRight = span.lineWidth;
      }
      half++;
    }
  }
  
  public final void rasterize(RenderState2 span, int step) {}
}
