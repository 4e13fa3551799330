package ralrodor;

import unnamed.ClipVertex;
import unnamed.Texture;

public class PSpSubBFRalroDor extends PointSpriteRalroDor
{
	@Override
	public void drawSprite(ClipVertex a, float sz)
	{
		Texture t = textures[0];
		float x0 = a.x-sz*0.5f;
		float y0 = a.y-sz*0.5f;
		float tsz = 1/sz*(1<<16);
		int dudx = (int)(t.width*tsz);
		int dvdy = (int)(t.height*tsz);
		int minX = Math.max(left, (int)x0);
		int minY = Math.max(top, (int)y0);
		int z = (int)(a.z*a.w*((1<<30)*2f));
		int uc = (int)((1+minX-x0)*dudx);
		int vc = (int)((1+minY-y0)*dvdy);
		int maxX = Math.min(right, (int)(x0+sz))-minX;
		int maxY = Math.min(bottom, (int)(y0+sz))-minY;
		int pi = minX+minY*pitch;
		int tu,tv;

		int vs = 16-t.widthLog2;
		int hmask = t.heightMask<<t.widthLog2;

		// This is one texel row down in data. It is added to yt and masked again so the lower
		// neighbours wrap to row 0.
		int vd = 1<<t.widthLog2;

		for (int y = 0; y < maxY; y++) {
			tv = vc;
			tu = uc;
			int ti = pi;
			for (int x = 0; x < maxX; x++) {
				// Depth is only tested here, never written.
				if(z<zbuffer[ti]) {
					int xt = (tu >> 16)&t.widthMask;
					int yt = (tv >> vs)&hmask;

					// bilinear filter over the four neighbouring texels
					int c00 = t.data[xt + yt];
					int c10 = t.data[((xt + 1) & t.widthMask) + yt];
					int c11 = t.data[((xt + 1) & t.widthMask) + ((yt + vd) & hmask)];
					int c01 = t.data[(xt & t.widthMask) + ((yt + vd) & hmask)];
					// yw1 holds the horizontal fraction (from tu) in 1/256 steps, and xw1 holds
					// the vertical one (from tv).
					int yw1 = tu >> 8 & 0xff;
					int xw1 = tv >> 8 & 0xff;
					int yw0 = 256 - yw1;
					int xw0 = 256 - xw1;
					int w00 = xw0 * yw0 >> 8;
					int w10 = xw0 * yw1 >> 8;
					int w11 = xw1 * yw1 >> 8;
					int w01 = yw0 * xw1 >> 8;
					// The weights sum to at most 256, so each channel total fits in 16 bits. The
					// masks keep the integer parts and clear the red and green low bits before the
					// subtract.
					int ck = (((c00 & (0xFF00FF)) * w00 + (c10 & (0xFF00FF)) * w10 +
							(c11 & (0xFF00FF)) * w11 + (c01 & (0xFF00FF)) * w01)
							& (0xFE00FF00) | ((((c00 & (0x00FF00)) * w00 + (c10 & (0x00FF00)) * w10 +
							(c11 & (0x00FF00)) * w11 + (c01 & (0x00FF00)) * w01)
							& (0x00FE0000))))>>>8;

					// saturating per-channel subtract: a borrow clears the channel's guard bit
					ck = (pixels[ti]&(0x00FEFEFF)|0x01010100)-ck;
					int cv = ck&0x01010100;
					pixels[ti] = ck&(cv-(cv>>8));
				}
				ti++;
				tu+=dudx;
			}
			vc += dvdy;
			pi+=pitch;
		}
	}
}
