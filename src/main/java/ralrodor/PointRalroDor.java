/*
 * Draws each triangle vertex as an antialiased dot in the diffuse colour, spread over the 2x2
 * pixels around its position, and rasterize does nothing. putPixel drops pixels outside the
 * left/top/right/bottom rectangle and blends the colour with the existing pixel, using weights
 * that add to 256.
 */
package ralrodor;

import unnamed.ClipVertex;
import unnamed.RenderState2;

public class PointRalroDor extends RalroDor
{
	public PointRalroDor()
	{
	}

	@Override
	public void draw3DTriangleClipped(ClipVertex a, ClipVertex b, ClipVertex c)
	{
		draw3DTriangle(a, b, c);
	}

	@Override
	public void draw3DTriangle(ClipVertex a, ClipVertex b, ClipVertex c)
	{
		drawPoint(a);
		drawPoint(b);
		drawPoint(c);
	}

	public void putPixel(int x, int y, int c, int mix0, int mix1)
	{
		if(x<left||x>=right||y<top||y>=bottom)
			return;

		int i = x+y*pitch;

		int aa = (c & 0x00FF00FF) * mix0 + (pixels[i] & 0x00FF00FF) * mix1;
		int ag = (c & 0x0000FF00) * mix0 + (pixels[i] & 0x0000FF00) * mix1;
		pixels[i] = (aa & ~0x00FF00FF | ag & 0x00FF0000) >>> 8;
	}

	// spreads the point over the four pixels around it, weighted by its sub-pixel position
	public void drawPoint(ClipVertex a)
	{
		int c = this.diffuse;
		int p0 = (int)a.x;
		int p1 = (int)a.y;
		// w0 and w2 are the x and y fractions in 1/256, and each pixel gets the square root of the
		// product of its two axis weights, so a point at (10.25, 5.5) gives 156 to both left
		// pixels and 90 to both right ones.
		int w0 = ((int)(a.x*0x100))&255;
		int w1 = 256-w0;
		int w2 = ((int)(a.y*0x100))&255;
		int w3 = 256-w2;
		int aa = (int)Math.sqrt(w1*w3);
		putPixel(p0,p1,c,aa, 256-aa);
		aa = (int)Math.sqrt(w0*w3);
		putPixel(p0+1,p1,c,aa, 256-aa);
		aa = (int)Math.sqrt(w1*w2);
		putPixel(p0,p1+1,c,aa, 256-aa);
		aa = (int)Math.sqrt(w0*w2);
		putPixel(p0+1,p1+1,c,aa, 256-aa);
	}

	@Override
	public void rasterize(RenderState2 state, int mip)
	{
	}
}
