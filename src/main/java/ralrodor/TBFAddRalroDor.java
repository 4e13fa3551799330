/*
 * Follows the same two-pass, row-by-row traversal as TAddRalroDor, depth testing without writing,
 * but each sample is bilinearly filtered from four neighbouring texels before the saturating add.
 * The last perspective run of each row is also shortened so that it ends on the row's final pixel.
 */
package ralrodor;

import unnamed.Texture;
import unnamed.RenderState2;
import unnamed.Vec3;

public final class TBFAddRalroDor extends TSetupRalroDor
{
	@Override
	public final void rasterize(RenderState2 s, int detail)
	{
		int minX = s.vertexCount, maxX = s.indexCount;
		int dLeft = s.colorsA, dRight = s.blendMode;
		int offset = s.offset;
		int ri = 0;
		float z = s.scaleX,u = s.positionsX[ri],v = s.positionsY[ri];
		int height = s.colorsB;
		Texture t = textures[0];
		float scl = Vec3.reciprocal(detail);
		float dzdx = detail*s.scaleY;
		float dudx = detail*s.colorsR[ri];
		float dvdx = detail*s.colorsG[ri];
		int pitch0 = s.sampleCount*pitch;
		int uc = 0,vc = 0,dudy = 0,dvdy = 0;
		float deltaOne = 0;
		int startX = (minX>>16)-(minX>>31);

		int vs = 16-t.widthLog2;
		int hmask = t.heightMask<<t.widthLog2;

		int vd = 1<<t.widthLog2;
		int[] data = t.data;
		int wrapX = t.widthMask;
		// two spans: the first part of the triangle, then the rest with one edge replaced
		for (int x = 0; x < 2; x++)
		{
			for (int y = 0; y < height; y++)
			{
				// Starting i at 1 makes the first pixel take the exact start coordinate and
				// compute the next exact sample point.
				int i = 1;

				int startXOld = startX;
				startX = Math.max(left, minX>>16);
				int xSkip = startX-startXOld;
				int pz = offset+xSkip*s.textureMode;
				float basePZ = z+xSkip*s.scaleY;
				float baseU = u+xSkip*s.colorsR[ri];
				float baseV = v+xSkip*s.colorsG[ri];
				int length = (Math.min(right, maxX>>16)-startX);
				float pZ = basePZ, pU = baseU,pV = baseV;
				int pi = pitch0+startX;
				int tx,ty;
				float tz = 65536f/pZ;
				tx = (int)(pU*tz);
				ty = (int)(pV*tz);
				while (length-- > 0)
				{
					// perspective-correct texture coordinates every "detail" pixels, linear in between;
					// the last shorter run is stepped by its own length
					if (--i==0)
					{
						uc = tx;
						vc = ty;
						// With detail 8 and 20 pixels, runs start at pixels 0 and 8; at pixel 16
						// only 3 pixels remain, so i becomes 3 and the exact sample lands on pixel
						// 19. When the last pixel itself starts a run, uc simply takes the exact
						// value there.
						if(length<detail) {
							if(length>0) {
								i = length;
								pZ += i*s.scaleY;
								pU += i*s.colorsR[ri];
								pV += i*s.colorsG[ri];
								tz = 65536f/pZ;
								tx = (int)(pU*tz);
								ty = (int)(pV*tz);

								dudy = (tx-uc)/i;
								dvdy = (ty-vc)/i;
							}
						} else {
							i = detail;
							pZ += dzdx;
							pU += dudx;
							pV += dvdx;
							tz = 65536.f / pZ;
							tx = (int) (pU * tz);
							ty = (int) (pV * tz);
							dudy = (int) ((tx - uc) * scl);
							dvdy = (int) ((ty - vc) * scl);
						}
					}

					if(pz < zbuffer[pi]) {
						// Shifting by vs and masking with hmask yields the row offset, row times
						// width, directly, and adding vd steps down one row; both columns and rows
						// wrap by masking.
						int xt = uc >> 16;
						int yt = vc >> vs;

						xt &= wrapX;
						yt &= hmask;

						// bilinear filter over the four neighbouring texels
						int c00 = data[xt + yt];
						int c01 = data[xt + ((yt + vd)&hmask)];
						int c11 = data[(xt + 1 &wrapX) + ((yt + vd)&hmask)];
						int c10 = data[(xt + 1 & wrapX) + yt];
						// The fractional bytes of uc and vc weight the four texels, with w00 being
						// (256-fv)*(256-fu)>>8, so the weights add to at most 256.
						int yw1 = uc >> 8 & 0xff;
						int xw1 = vc >> 8 & 0xff;
						int yw0 = 256 - yw1;
						int xw0 = 256 - xw1;
						int w00 = xw0 * yw0 >> 8;
						int w01 = yw0 * xw1 >> 8;
						int w11 = xw1 * yw1 >> 8;
						int w10 = xw0 * yw1 >> 8;
						// The masks keep each channel's integer byte and clear the low bits of red
						// and green, leaving a 0x00FEFEFF layout after the shift to match the
						// masked framebuffer value.
						int ck = (((c00 & (0xFF00FF)) * w00 + (c01 & (0xFF00FF)) * w01 +
								(c11 & (0xFF00FF)) * w11 + (c10 & (0xFF00FF)) * w10) & (0xFE00FF00) |
								((((c00 & (0x00FF00)) * w00 + (c01 & (0x00FF00)) * w01 +
										(c11 & (0x00FF00)) * w11 + (c10 & (0x00FF00)) * w10) & (0x00FE0000))))
								>>>8;

						// saturating per-channel add
						ck = ck+(pixels[pi]&(0x00FEFEFF));
						int cv = ck&0x01010100;
						pixels[pi] = ck|(cv-(cv>>>8));
					}
					pi++;

					pz+=s.textureMode;
					uc += dudy;
					vc += dvdy;
				}
				// The edges step by dLeft and dRight in 16.16, while z, u and v step from the
				// clamped base by their per-row gradients.
				minX += dLeft;
				maxX += dRight;
				offset += xSkip*s.textureMode+s.cullMode;
				z = basePZ+s.depthRange;
				u = baseU+s.normalsX[ri];
				v = baseV+s.normalsY[ri];
				pitch0 += pitch;
			}
			// After the first pass, height switches to s.pointSize, and s.enabled chooses whether
			// the left edge or the right edge is replaced.
			if (x==0)
			{
				height = s.pointSize;
				if (s.enabled)
				{
					minX = s.primitiveType;
					dLeft = s.stencilRef;
				}
				else
				{
					maxX = s.stride;
					dRight = s.lineWidth;
				}
			}
		}
	}
}
