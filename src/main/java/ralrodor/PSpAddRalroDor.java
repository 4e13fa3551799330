/*
 * Draws a point sprite as a screen-aligned square of textures[0], taking the nearest texel for
 * each pixel and adding it onto the framebuffer with per-channel saturation. zbuffer is tested but
 * never written.
 */
package ralrodor;

import unnamed.ClipVertex;
import unnamed.Texture;

public class PSpAddRalroDor extends PointSpriteRalroDor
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
		int px0 = Math.max(left, (int)x0);
		int py0 = Math.max(top, (int)y0);
		int uc = (int)((1+px0-x0)*dudx);
		int vc = (int)((1+py0-y0)*dvdy);
		int pxl = Math.min(right, (int)(x0+sz))-px0;
		int pyl = Math.min(bottom, (int)(y0+sz))-py0;
		int pi = px0+py0*pitch;

		// vs and hmask turn the 16.16 v coordinate directly into a row offset: for a 64-wide
		// texture vs is 10, and v 3.5 shifts to 224, which masks down to 192, or row 3 times 64.
		int vs = 16-t.widthLog2;
		int hmask = t.heightMask<<t.widthLog2;

		int z = (int)(a.z*a.w*((1<<30)*2f));

		for (int y = 0; y < pyl; y++) {
			int tc = vc;
			int tu = uc;
			int ti = pi;
			for (int x = 0; x < pxl; x++) {
				if(z<zbuffer[ti]) {
					// saturating per-channel add
					int p = t.data[((tu>>16)&t.widthMask)+((tc>>vs)&hmask)]&0x00FEFEFF;
					p = p+(pixels[ti]&0x00FEFEFF);
					int v = p&0x01010100;
					pixels[ti] = p|(v-(v>>8));
				}
				ti++;
				tu+=dudx;
			}
			vc+=dvdy;
			pi+=pitch;
		}
	}
}
