/*
 * Rasterizes a prepared triangle row by row from RenderState2, sampling the nearest texel of
 * textures[0] with perspective correction and adding it onto pixels with per-channel saturation.
 * The edges are 16.16 x values stepped once per row, and zbuffer is tested but not written. The
 * outer loop first runs s.colorsB rows, then s.pointSize rows after swapping in a new left edge or
 * a new right edge, depending on s.enabled.
 */
package ralrodor;

import unnamed.Texture;
import unnamed.RenderState2;
import unnamed.Vec3;

public final class TAddRalroDor extends TSetupRalroDor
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

		int[] data = t.data;
		int wrapX = t.widthMask;
		// two spans: the first part of the triangle, then the rest with one edge replaced
		for (int x = 0; x < 2; x++)
		{
			for (int y = 0; y < height; y++)
			{
				int i = 1;

				int startXOld = startX;
				startX = Math.max(left, minX>>16);
				// Clamping to left moves the row start, so xSkip times each per-pixel gradient is
				// added to the integer depth, z, u and v. The same skip is folded into offset, and
				// at the end of the row z, u and v restart from the clamped base.
				int xSkip = startX-startXOld;
				int pz = offset+xSkip*s.textureMode;
				float basePZ = z+xSkip*s.scaleY;
				float baseU = u+xSkip*s.colorsR[ri];
				float baseV = v+xSkip*s.colorsG[ri];
				int length = (Math.min(right, maxX>>16)-startX);
				float pZ = basePZ, pU = baseU,pV = baseV;
				int pi = pitch0+startX;
				int tx,ty;
				// tz is 65536 over pZ, so pU*tz and pV*tz come out as 16.16 texel coordinates.
				float tz = 65536f/pZ;
				tx = (int)(pU*tz);
				ty = (int)(pV*tz);
				for (int xx = 0; xx < length; xx++)
				{
					// perspective-correct texture coordinates every "detail" pixels, linear in between
					if (--i==0)
					{
						i = detail;
						pZ += dzdx;
						pU += dudx;
						pV += dvdx;
						tz = 65536.f / pZ;
						uc = tx;
						vc = ty;
						tx = (int) (pU * tz);
						ty = (int) (pV * tz);
						dudy = (int) ((tx - uc) * scl);
						dvdy = (int) ((ty - vc) * scl);
					}

					if(pz < zbuffer[pi]) {
						// saturating per-channel add
						int col = (data[((uc >> 16)&wrapX) + ((vc >> vs)&hmask)]&0x00FEFEFF)+(pixels[pi]&0x00FEFEFF);
						int cv = col&0x01010100;
						pixels[pi] = col|(cv-(cv>>>8));
					}
					pi++;

					pz+=s.textureMode;
					uc += dudy;
					vc += dvdy;
				}
				minX += dLeft;
				maxX += dRight;
				offset += xSkip*s.textureMode+s.cullMode;
				z = basePZ+s.depthRange;
				u = baseU+s.normalsX[ri];
				v = baseV+s.normalsY[ri];
				pitch0 += pitch;
			}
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
