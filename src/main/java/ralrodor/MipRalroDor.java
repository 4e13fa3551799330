/*
 * Draws the triangle prepared by MipSetupRalroDor as grey pixels showing its mip level,
 * depth-testing each pixel. It walks the upper and then the lower half row by row. Depth, w and
 * the mip value times w are tracked at the left column and corrected by that column's change. The
 * level is computed with perspective once every step pixels and interpolated linearly in between.
 */
package ralrodor;

import unnamed.RenderState2;
import unnamed.Vec3;

public final class MipRalroDor extends MipSetupRalroDor
{
  public final void rasterize(RenderState2 span, int step)
  {
    int xLeft = span.vertexCount;
    int xRight = span.indexCount;
    int stepLeft = span.colorsA;
    int stepRight = span.blendMode;
    int depth = span.offset;
    float w = span.scaleX;
    float mip = span.positionsX[1];
    int rows = span.colorsB;
    
    // wStepSpan and mipStepSpan move the sample point by step pixels.
    float invStep = Vec3.reciprocal(step);
    float wStepSpan = step * span.scaleY;
    float mipStepSpan = step * span.colorsR[1];
    
    int rowOffset = span.sampleCount * pitch;
    int level = 0;
    int secondary = 0;
    int levelStep = 0;
    int secondaryStep = 0;
    
    // This matches startX in setup, so the first row's dx is 0 unless left clips it.
    int spanX = (xLeft >> 16) - (xLeft >> 31);
    
    int half = 0;
    while (true)
    {
      if (rows-- > 0)
      {
        int countdown = 1;
        int prevX = spanX;
        // Spans are clipped to left and right; dx includes the clipped columns, so the attributes
        // match spanX.
        spanX = Math.max(left, xLeft >> 16);
        int count = Math.min(right, xRight >> 16) - spanX;
        int dx = spanX - prevX;
        int depthAtX = depth + dx * span.textureMode;
        float wAtX = w + dx * span.scaleY;
        float mipAtX = mip + dx * span.colorsR[1];
        int z = depthAtX;
        float wSample = wAtX;
        float mipSample = mipAtX;
        // Dividing the interpolated mip*w by w gives the level in 16.16.
        int nextLevel = (int) (mipSample * (65536.0F / wSample));
        int index = rowOffset + spanX;
        while (count-- > 0)
        {
          // perspective-correct sample every step pixels, linear in between
          if (--countdown == 0)
          {
            level = nextLevel;
            countdown = step;
            wSample += wStepSpan;
            mipSample += mipStepSpan;
            nextLevel = (int) (mipSample * (65536.0F / wSample));
            // countdown starts at 1, so the first pixel loads the level at the span start, and
            // levelStep spreads the difference to the next sample over step pixels.
            levelStep = (int) ((nextLevel - level) * invStep);
          }
          
          if (z < zbuffer[index])
          {
            zbuffer[index] = z;
            // grey level showing the mip level
            int shade = Math.min(level >> 16, 255);
            // 65793 is 0x010101, which copies shade into the three low bytes.
            pixels[index] = (shade * 65793);
          }
          
          index++;
          z += span.textureMode;
          level += levelStep;
          secondary += secondaryStep;
        }
        
        xLeft += stepLeft;
        xRight += stepRight;
        depth = depthAtX + span.flags;
        w = wAtX + span.depthRange;
        mip = mipAtX + span.normalsX[1];
        rowOffset += pitch;
        continue;
      }
      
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
}
