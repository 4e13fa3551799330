/*
 * Draws a point sprite as a screen-aligned square of textures[0] that is bilinearly filtered and
 * added onto the framebuffer with per-channel saturation. The setup and stepping match
 * PointSpriteRalroDor.drawSprite, except that zbuffer is only read for the depth test and is never
 * written.
 */
package ralrodor;

import unnamed.ClipVertex;
import unnamed.Texture;

public class PSpAddBFRalroDor extends PointSpriteRalroDor
{
	@Override
	public void drawSprite(ClipVertex a, float sz)
	{
		Texture t = textures[0];
		float x0 = a.x-sz*0.5f;
		float y0 = a.y-sz*0.5f;
		// 65536/sz makes the texel steps 16.16 fixed point, so one side of the sprite spans the
		// whole texture: sz 32 over a 64-wide texture gives dudx 131072, which is two texels per
		// pixel.
		float tsz = 1/sz*(1<<16);
		int dudx = (int)(t.width*tsz);
		int dvdy = (int)(t.height*tsz);
		int px0 = Math.max(left, (int)x0);
		int py0 = Math.max(top, (int)y0);
		int du = (int)((1+px0-x0)*dudx);
		int dv = (int)((1+py0-y0)*dvdy);
		int pxl = Math.min(right, (int)(x0+sz))-px0;
		int pyl = Math.min(bottom, (int)(y0+sz))-py0;
		int pi = px0+py0*pitch;
		int uc,vc;

		int vs = 16-t.widthLog2;
		int hmask = t.heightMask<<t.widthLog2;
		int vd = 1<<t.widthLog2;

		int z = (int)(a.z*a.w*((1<<30)*2f));

		for (int y = 0; y < pyl; y++) {
			vc = dv;
			uc = du;
			int ti = pi;
			for (int x = 0; x < pxl; x++) {
				if(z<zbuffer[ti]) {
					int xt = (uc>>16)&t.widthMask;
					int yt = (vc>>vs)&hmask;

					// bilinear filter over the four neighbouring texels
					int c00 = t.data[xt + yt];
					int c10 = t.data[((xt + 1) & t.widthMask) + yt];
					int c11 = t.data[((xt + 1) & t.widthMask) + ((yt + vd) & hmask)];
					int c01 = t.data[(xt & t.widthMask) + ((yt + vd) & hmask)];
					int yw1 = uc >> 8 & 0xff;
					int xw1 = vc >> 8 & 0xff;
					int yw0 = 256 - yw1;
					int xw0 = 256 - xw1;
					int w00 = xw0 * yw0 >> 8;
					int w10 = xw0 * yw1 >> 8;
					int w11 = xw1 * yw1 >> 8;
					int w01 = yw0 * xw1 >> 8;
					int ck = (((c00 & (0xFF00FF)) * w00 + (c10 & (0xFF00FF)) * w10 +
							(c11 & (0xFF00FF)) * w11 + (c01 & (0xFF00FF)) * w01)
							& (0xFE00FF00) | ((((c00 & (0x00FF00)) * w00 + (c10 & (0x00FF00)) * w10 +
							(c11 & (0x00FF00)) * w11 + (c01 & (0x00FF00)) * w01)
							& (0x00FE0000))))>>>8;

					// saturating per-channel add
					ck = ck+(pixels[ti]&(0x00FEFEFF));
					// Red and green arrive with their low bit clear, so a channel's carry lands in
					// the cleared low bit of the channel above it, or in bit 24 for red;
					// cv-(cv>>8) turns each carry into 0xFF across that channel, so red 0xC0+0x80
					// becomes 0xFF.
					int cv = ck&0x01010100;
					pixels[ti] = ck|(cv-(cv>>8));
				}
				ti++;
				uc+=dudx;
			}
			dv += dvdy;
			pi+=pitch;
		}
	}
}
