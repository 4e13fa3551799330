package ralrodor;

import unnamed.Texture;
import unnamed.RenderState2;
import unnamed.Vec3;

/**
 * Perspective-correct, z-buffered rasterizer for textures[0]. The setup that fills RenderState2
 * comes from TSetupRalroDor.
 */
public final class TRalroDor
		extends TSetupRalroDor
{
	/**
	 * Rasterizes the two halves of a set up triangle with a z-buffer test and the first texture.
	 * The texture coordinates are perspective corrected every numScanLines pixels of a span and
	 * linearly interpolated in between.
	 */
	@Override
	public final void rasterize(RenderState2 state,
								int		numScanLines)			// pixels between perspective corrections
	{
		// edge values of the current scanline
		int
				xi_left = state.vertexCount,	// xi, xf left/right edges fixed
				xf_right = state.indexCount,
				dxi_dy_left = state.colorsA,	// interpolation amounts along edges
				dxf_dy_right = state.blendMode;
		int	z_left = state.offset;				// z at the left edge
		float
				rhw_left = state.scaleX,		// 1/z at the left edge
				u_left = state.positionsX[0],		// u/z at the left edge
				v_left = state.positionsY[0];		// v/z at the left edge
		// Counts the scanlines of the top half first. Line 127 reloads it from state.pointSize for
		// the bottom half.
		int	lines = state.colorsB;			// scanlines left in the current half
		Texture	current_texture;
	
		current_texture = textures[0];

		// changes over one perspective span
		float
				zstep_inv = Vec3.reciprocal(numScanLines),
				drhw_dx = numScanLines * state.scaleY,
				du_dx = numScanLines * state.colorsR[0],
				dv_dx = numScanLines * state.colorsG[0];

		int	dest_row = state.sampleCount * pitch;	// index of the first pixel of the current scanline
		int
				u = 0, du = 0,					// fixed point u texture coord and change in same
				v = 0, dv = 0;					// fixed point v texture coord and change in same

		// Rounds toward zero, not down. For xi_left = -0x18000 (-1.5), >>16 gives -2 and >>31
		// gives -1, so xi = -1.
		int	xi = (xi_left >> 16) - (xi_left >> 31);  // negative edge fix

		// v is 16.16 fixed point. Shifting it by 16 - widthLog2 leaves the row already multiplied
		// by the width. With widthLog2 = 8, v = 0x38000 (3.5) becomes 0x380.
		int	vShift = 16 - current_texture.widthLog2;	// shift for the v coordinate
		// Masking with heightMask << widthLog2 drops the fraction bits and wraps the row. In the
		// example 0x380 becomes 0x300, which is row 3 times 256.
		int	vMask = (current_texture.heightMask << current_texture.widthLog2);	// mask for the v coordinate

		// precompute pointers for speed
		int[] tex_ptr = current_texture.data;
		int uMaskT = current_texture.widthMask;

		for (int iscan = 0; iscan < 2; iscan++) {
			while (lines-- > 0) {
				// Starting at 1 makes the first pixel of each span load u, v and compute the first
				// du, dv.
				int y_step = 1;
				int old_xi = xi;

				// compute spans x extents
				xi = Math.max(left, xi_left >> 16);
				int dx_i = Math.min(right, xf_right >> 16) - xi;
				// Horizontal move of the span start since the last scanline. The left-edge values
				// still refer to the previous span's first pixel, so they are pre-stepped by dx
				// x-steps.
				int dx = xi - old_xi;

				// pre-step the left edge values to the first pixel of the span
				int z_start = z_left + dx * state.textureMode;
				float rhw_start = rhw_left + dx * state.scaleY;
				float uz_start = u_left + dx * state.colorsR[0];
				float vz_start = v_left + dx * state.colorsG[0];

				int z = z_start;
				float rhw = rhw_start;
				float uz = uz_start;
				float vz = vz_start;

				// Dividing u/z and v/z by 1/z gives u and v, and the 65536 scales them to 16.16
				// fixed point.
				float ooz = 65536.0f / rhw;	// compute z-inverse
				int u_end = (int) (uz * ooz);
				int v_end = (int) (vz * ooz);

				int i_start = dest_row + xi;

				while (dx_i-- > 0) {
					if (--y_step == 0) {
						u = u_end;	// record u,v
						v = v_end;
						y_step = numScanLines;

						rhw += drhw_dx;	// update perspective co-ordinates
						uz += du_dx;
						vz += dv_dx;

						ooz = 65536.0f / rhw;	// compute z-inverse
						u_end = (int) (uz * ooz);
						v_end = (int) (vz * ooz);

						// zstep_inv is 1/numScanLines, so u reaches u_end just as the next
						// correction is due. For 16 pixels and a change of 0x100000, du = 0x10000.
						du = (int) ((u_end - u) * zstep_inv);
						dv = (int) ((v_end - v) * zstep_inv);
					}

					// Smaller z is nearer. z and colour are written only when the pixel passes.
					if (z < zbuffer[i_start]) {
						zbuffer[i_start] = z;
						pixels[i_start] = tex_ptr[((u >> 16) & uMaskT) + ((v >> vShift) & vMask)];
					}
					
					i_start++;
					z += state.textureMode;  // update z
					u += du;
					v += dv;
				}

				// advance factors
				xi_left += dxi_dy_left;
				xf_right += dxf_dy_right;
				// Built from z_start and not z_left, so the next line's dx pre-step begins at this
				// span's first pixel.
				z_left = z_start + state.cullMode;
				rhw_left = rhw_start + state.depthRange;
				u_left = uz_start + state.normalsX[0];
				v_left = vz_start + state.normalsY[0];
				dest_row += pitch;		   // move to next line
			}
			// Only two halves. Leave after the second instead of reloading edge data.
			if (iscan >= 1) {
				break;
			}

			// switch to the second half of the triangle
			lines = state.pointSize;
			// At the middle vertex only one edge changes. enabled picks whether it is the left
			// edge or the right edge.
			if (state.enabled) {
				xi_left = state.primitiveType;  // xi, xf left/right edges fixed
				dxi_dy_left = state.stencilRef;
			} else {
				xf_right = state.stride;  // xi, xf left/right edges fixed
				dxf_dy_right = state.lineWidth;
			}      
		}
	}
}
