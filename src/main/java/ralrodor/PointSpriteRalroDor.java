/*
 * Draws each vertex of a triangle as a textured square sprite instead of filling the triangle, and
 * rasterize does nothing. draw3DTriangle skips any vertex whose z is not strictly between 0 and
 * zfar, and sizes each sprite as spriteScale times that vertex's w. drawSprite alpha-blends the
 * bilinearly filtered texture into pixels and writes zbuffer. The PSp subclasses override
 * drawSprite with additive or subtractive versions.
 */
package ralrodor;

import unnamed.ClipVertex;
import unnamed.Texture;
import unnamed.RenderState2;

public class PointSpriteRalroDor extends RalroDor
{
	public float spriteScale = 500;

	public void draw3DTriangleClipped(ClipVertex a, ClipVertex b, ClipVertex c)
	{
		draw3DTriangle(a, b, c);
	}

	@Override
	public void draw3DTriangle(ClipVertex a, ClipVertex b, ClipVertex c)
	{
		if(a.z>0&&a.z<zfar)
			drawSprite(a, spriteScale*a.w);

		if(b.z>0&&b.z<zfar)
			drawSprite(b, spriteScale*b.w);

		if(c.z>0&&c.z<zfar)
			drawSprite(c, spriteScale*c.w);
	}

	public void drawSprite(ClipVertex a, float sz)
	{
		Texture t = textures[0];
		float x0 = a.x-sz*0.5f;
		float y0 = a.y-sz*0.5f;
		float tsz = 1/sz*(1<<16);
		int dudx = (int)(t.width*tsz);
		int dvdy = (int)(t.height*tsz);
		int px0 = Math.max(left, (int)x0);
		int py0 = Math.max(top, (int)y0);
		// uc is the 16.16 texel u at the first drawn pixel: the distance from the sprite edge x0,
		// plus one, times dudx, so a sprite clipped by left starts further into the texture.
		int uc = (int)((1+px0-x0)*dudx);
		int vc = (int)((1+py0-y0)*dvdy);
		int pxl = Math.min(right, (int)(x0+sz))-px0;
		int pyl = Math.min(bottom, (int)(y0+sz))-py0;
		int pi = px0+py0*pitch;
		int tc,tu;

		int vs = 16-t.widthLog2;
		int hmask = t.heightMask<<t.widthLog2;
		int vd = 1<<t.widthLog2;

		int z = (int)(a.z*a.w*((1<<30)*2f));

		for (int y = 0; y < pyl; y++) {
			tc = vc;
			tu = uc;
			int ti = pi;
			for (int x = 0; x < pxl; x++) {
				if(z<zbuffer[ti]) {
					zbuffer[ti] = z;
					int xt = (tu >> 16);
					int yt = (tc >> vs);
					xt &= t.widthMask;
					yt &= hmask;

					// bilinear filter over the four neighbouring texels
					int c00 = t.data[xt + yt];
					int c10 = t.data[((xt + 1) & t.widthMask) + yt];
					int c11 = t.data[((xt + 1) & t.widthMask) + ((yt + vd) & hmask)];
					int c01 = t.data[(xt & t.widthMask) + ((yt + vd) & hmask)];
					int yw1 = tu >> 8 & 0xff;
					int xw1 = tc >> 8 & 0xff;
					int yw0 = 256 - yw1;
					int xw0 = 256 - xw1;
					int w00 = xw0 * yw0 >> 8;
					int w10 = xw0 * yw1 >> 8;
					int w11 = xw1 * yw1 >> 8;
					int w01 = yw0 * xw1 >> 8;
					// aa sums red and blue, and ag sums alpha and green shifted down 8, over the
					// four weights; since the weights add to at most 256, each channel's integer
					// value sits in the upper byte of its 16-bit slot.
					int aa = (c00 & (0xFF00FF)) * w00 + (c10 & (0xFF00FF)) * w10 +
							(c01 & (0xFF00FF)) * w01 + (c11 & (0xFF00FF)) * w11;

					int ag = (c00 >> 8 & (0xFF00FF)) * w00 + (c10 >> 8 & (0xFF00FF)) * w10 +
							(c01 >> 8 & (0xFF00FF)) * w01 + (c11 >> 8 & (0xFF00FF)) * w11;

					// blend with the framebuffer by the filtered texel alpha
					int alpha = ag >>> 24;
					// inv is 255 minus alpha, so each channel becomes (src*alpha + dst*inv)>>8,
					// and an alpha of 0 leaves the pixel unchanged.
					int inv = alpha ^ 0xff;
					int rb = (aa >> 8 & 0xFF00FF) * alpha + (pixels[ti] & 0xFF00FF) * inv;
					int g = (ag & 0xFF00) * alpha + (pixels[ti] & 0xFF00) * inv;
					pixels[ti] = (rb & ~0xFF00FF | g & 0xFF0000) >> 8;
				}
				ti++;
				tu+=dudx;
			}
			vc+=dvdy;
			pi+=pitch;
		}
	}

	public void rasterize(RenderState2 s, int level)
	{
	}
}
