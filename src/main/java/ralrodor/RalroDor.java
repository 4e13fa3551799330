package ralrodor;

import unnamed.ClipVertex;
import unnamed.Texture;
import unnamed.RenderState2;

/**
 * Clips a triangle against the near, far, left, right, top and bottom planes, one plane per pass.
 * Each surviving triangle of the resulting fan goes to draw3DTriangleClipped.
 */
public abstract class RalroDor
{
	/**
	 * Inclusive bounds: computeOutcode flags only x < left, x > right, y < top and y > bottom.
	 */
	public int left, right, top, bottom; // clipping rectangle
	
	public int pitch;			// width of render buffer
	public int pixels[];			// render buffer
	public int zbuffer[];		// z buffer
	public float znear, zfar;		// near and far z values
	public float rhwnear, rhwfar;	// near and far z reciprocal values
	
	public int diffuse = -1;			// diffuse color for rasterizers
	public int specular = -1;		// specular color for rasterizers
	public int intensity = 256;		// brightness level for rasterizers
	
	// the textures
	public Texture textures[];
	
	// z values for near and far clippers
	public static final int ZFAR = 0x7fffffff;
	/**
	 * The near outcode tests z against this constant, while the far test uses the zfar field.
	 */
	public static final int ZNEAR = 0;
		
	// intermediate data to help in clipping
	public ClipVertex[] vertices = new ClipVertex[6 * 3];
	/**
	 * One plane pass can add at most one vertex to a convex polygon. Three vertices therefore end
	 * at no more than 9 after six passes, which fits the 18 slots.
	 */
	public ClipVertex[] tempVertices = new ClipVertex[6 * 3];
	
	public int[] outcodes = new int[6 * 3];
	/**
	 * Swapped together with vertices and tempVertices on every pass, so outcodes[i] always belongs
	 * to vertices[i].
	 */
	public int[] tempOutcodes = new int[6 * 3];
	
	// clipping flags
	public static final int CLIP_FLAGS_LEFT    = 0x0001;
	public static final int CLIP_FLAGS_RIGHT   = 0x0002;
	public static final int CLIP_FLAGS_TOP     = 0x0004;
	public static final int CLIP_FLAGS_BOTTOM  = 0x0008;
	public static final int CLIP_FLAGS_NEAR	 = 0x0010;
	public static final int CLIP_FLAGS_FAR	 = 0x0020;
	
	/**
	 * Used to determine which of the half-space clipping planes the point lies in
	 * @param vertex the vertex to find the out code for
	 * @return the out code for a vertex that represents which half-planes it is in
	 */
	protected final int computeOutcode(ClipVertex vertex)
	{
		// The bits form three exclusive pairs, and a point exactly on a bound gets no flag.
		// Example: x == left leaves CLIP_FLAGS_LEFT clear.
		int outcode = 0;
		if (vertex.x < left) {
			outcode |= CLIP_FLAGS_LEFT;		// left
		} else if (vertex.x > right) {
			outcode |= CLIP_FLAGS_RIGHT;		// right
		}
		
		if (vertex.y < top) {
			outcode |= CLIP_FLAGS_TOP;		// top
		} else if (vertex.y > bottom) {
			outcode |= CLIP_FLAGS_BOTTOM;		// bottom
		}
		
		if (vertex.z < ZNEAR) {
			outcode |= CLIP_FLAGS_NEAR;		// near
		} else if (vertex.z > zfar) {
			outcode |= CLIP_FLAGS_FAR;		// far
		}
		return outcode;
	}

	/**
	 * Computes the clipped vertex between two points
	 * @param t the parametric of the line, ranging from 0 to 1
	 * @param start the start vertex
	 * @param end the end vertex
	 * @return the interpolated vertex
	 */
	protected final ClipVertex interpolateVertex(float t, ClipVertex start, ClipVertex end)
	{
		// create vertex
		ClipVertex result = new ClipVertex();
		
		// interpolate vertex
		result.x = start.x + t * (end.x - start.x);
		result.y = start.y + t * (end.y - start.y);
		result.w = start.w + t * (end.w - start.w);
		// The linear shade is floored at 0 and capped at the larger end value. Start 100, end 200
		// and t = 0.5 give 150.
		result.shade = Math.min(Math.max(start.shade, end.shade), Math.max(0, (int)(start.shade + t *
				(end.shade - start.shade))));
		// Interpolates z*rhw linearly, then divides by the new rhw. It needs result.w from the
		// line above.
		result.z = ((start.z * start.w) + t * ((end.z * end.w) - (start.z * start.w))) / result.w;
		
		// interpolate texture coordinates
		for (int i=0; i < textures.length; i++) {
			// Every texture slot is filled, so start and end must each hold at least
			// textures.length coordinates.
			result.texU[i] = start.texU[i] + t * (end.texU[i] - start.texU[i]);
			result.texV[i] = start.texV[i] + t * (end.texV[i] - start.texV[i]);
		}
		return result;
	}
	
	/**
	 * Clips a 3D triangle against the near and far planes and the clipping rectangle and draws
	 * what is left of it as a fan of clipped triangles.
	 * @param vertex1 the first vertex of the triangle
	 * @param vertex2 the second vertex of the triangle
	 * @param vertex3 the third vertex of the triangle
	 */
	public void draw3DTriangle(ClipVertex vertex1, ClipVertex vertex2, ClipVertex vertex3)
	{
		// outcode_and starts with all bits set so the first AND keeps the first outcode whole.
		int num_verts = 3, current_vertex, outcode_and = 0xffffffff, outcode_or = 0;

		// create local vertex array
		vertices[0] = vertex1;
		vertices[1] = vertex2;
		vertices[2] = vertex3;

		// compute out codes
		for (int i=0; i < num_verts; i++) {
			outcodes[i] = computeOutcode(vertices[i]);
			outcode_or |= outcodes[i];
			outcode_and &= outcodes[i];
		}

		// If every vertex is outside the same plane, the triangle is dropped. If no vertex is
		// outside any plane, it is drawn as is, as a one-triangle fan.
		if (outcode_and != 0) {
			return;
		} else if (outcode_or == 0) {
			// we can simply render the triangle!!!	
		} else {
			// we have clipping todo, let's test each edge one at a 
			// time and form the clipped triangle
			// each edge runs from vertexIndex to current_vertex

			// NEAR Z PLANE
			if ((outcode_or & CLIP_FLAGS_NEAR) != 0) {
				// clip the triangles and get new origin
				outcode_or = 0;
				// Reset so the two summaries describe only the polygon this pass produces.
				outcode_and = 0xffffffff;

				int vertexIndex;
				int curVert = 0;
				// Walks each edge from vertexIndex to current_vertex, starting with the closing
				// edge from the last vertex to the first. An inside start vertex is kept, and a
				// crossing edge adds its intersection, with t found from rhwnear.
				for (vertexIndex=num_verts - 1, current_vertex=0; current_vertex < num_verts; vertexIndex=current_vertex++) {
					if ((outcodes[vertexIndex] & CLIP_FLAGS_NEAR) == 0) {
						// this vertex is visible add to output list
						tempVertices[curVert] = vertices[vertexIndex];
						tempOutcodes[curVert++] = outcodes[vertexIndex];
						outcode_or |= outcodes[vertexIndex];
						outcode_and &= outcodes[vertexIndex];
					}

					// now test for clipping
					if (((outcodes[vertexIndex] ^ outcodes[current_vertex]) & CLIP_FLAGS_NEAR) != 0)
					{
						// the current edge has been clipped, compute the t parameter and intersection point
						float t = (rhwnear - vertices[vertexIndex].w) /
								(vertices[current_vertex].w - vertices[vertexIndex].w);

						// create new vertex
						tempVertices[curVert] = interpolateVertex(t, vertices[vertexIndex], vertices[current_vertex]);

						// compute outcode of the new vertex
						tempOutcodes[curVert] = computeOutcode(tempVertices[curVert]);

						// update or and and vars 
						outcode_or |= tempOutcodes[curVert];
						outcode_and &= tempOutcodes[curVert];

						// increment vertex counter
						++curVert;
					}
				}

				// for the next step the number of vertices now in the temp list
				num_verts = curVert;
				// this list is now the main list
				var temp_verts = vertices;				 
				// The lists are swapped instead of copied. The old main list becomes scratch for
				// the next plane, so these fields point to either array afterwards.
				vertices = tempVertices;
				tempVertices = temp_verts;

				// update out codes array
				var temp_itverts = this.outcodes;
				this.outcodes = tempOutcodes;
				tempOutcodes = temp_itverts;
			}

			// test if any polys left to rasterize
			if (num_verts < 3 || outcode_and != 0) {
				// Fewer than 3 vertices leave nothing to draw. A nonzero AND means all that
				// remains is outside one plane.
				return;
			}

			// FAR Z PLANE
			if ((outcode_or & CLIP_FLAGS_FAR) != 0) {
				// clip the triangles and get new origin
				outcode_or = 0;
				outcode_and = 0xffffffff;

				int vertexIndex;
				int curVert = 0;	// reset temp np vertex count	  
				// Same walk as the near pass, with t found from rhwfar.
				for (vertexIndex=num_verts - 1, current_vertex=0; current_vertex < num_verts; vertexIndex=current_vertex++) {
					// test if this is a visible vertex
					if ((outcodes[vertexIndex] & CLIP_FLAGS_FAR) == 0) {
						// this vertex is visible add to output list
						tempVertices[curVert] = vertices[vertexIndex];
						tempOutcodes[curVert++] = outcodes[vertexIndex];
						outcode_or |= outcodes[vertexIndex];
						outcode_and &= outcodes[vertexIndex];
					}

					// now test for clipping
					if (((outcodes[vertexIndex] ^ outcodes[current_vertex]) & CLIP_FLAGS_FAR) != 0)
					{
						// the current edge has been clipped, compute the t parameter and 
						// intersection point
						float t = (rhwfar - vertices[vertexIndex].w) /
								(vertices[current_vertex].w - vertices[vertexIndex].w);

						// create new vertex
						tempVertices[curVert] = interpolateVertex(t, vertices[vertexIndex], vertices[current_vertex]);

						// compute outcode of the new vertex
						tempOutcodes[curVert] = computeOutcode(tempVertices[curVert]);

						// test if clipped vertex is fully inside
						outcode_or |= tempOutcodes[curVert];
						outcode_and &= tempOutcodes[curVert];

						// increment vertex counter
						++curVert;
					}
				}
				
				// for the next step the number of vertices now in the temp list
				num_verts = curVert;
				// this list is now the main list
				ClipVertex temp_verts[] = vertices;				 
				vertices = tempVertices;
				tempVertices = temp_verts;

				// update out codes array
				int temp_itverts[] = outcodes;
				outcodes = tempOutcodes;
				tempOutcodes = temp_itverts;
			}

			// test if any polys left to rasterize
			if (num_verts < 3 || outcode_and != 0) {
				return;
			}

			// LEFT PLANE
			if ((outcode_or & CLIP_FLAGS_LEFT) != 0) {
				// clip the triangles and get new origin
				outcode_or = 0;
				outcode_and = 0xffffffff;

				int vertexIndex;
				// clip against left half-plane
				int curVert = 0;
				// Same walk, with t found from screen x at the left bound.
				for (vertexIndex=num_verts - 1, current_vertex=0; current_vertex < num_verts; vertexIndex=current_vertex++) {
					// test if this is a visible vertex
					if ((outcodes[vertexIndex] & CLIP_FLAGS_LEFT) == 0) {
						// this vertex is visible add to output list
						tempVertices[curVert] = vertices[vertexIndex];
						tempOutcodes[curVert++] = outcodes[vertexIndex];
						outcode_or |= outcodes[vertexIndex];
						outcode_and &= outcodes[vertexIndex];
					}

					// now test for clipping 
					if (((outcodes[vertexIndex] ^ outcodes[current_vertex]) & CLIP_FLAGS_LEFT) != 0)
					{
						// the current edge has been clipped, compute the t parameter and 
						// intersection point
						float t = (left - vertices[vertexIndex].x) /
								(vertices[current_vertex].x -
								vertices[vertexIndex].x);

						// create new vertex
						tempVertices[curVert] = interpolateVertex(t, vertices[vertexIndex], vertices[current_vertex]);

						// compute outcode of the new vertex
						tempOutcodes[curVert] = computeOutcode(tempVertices[curVert]);

						// test if clipped vertex is fully inside
						outcode_or |= tempOutcodes[curVert];
						outcode_and &= tempOutcodes[curVert];

						// increment vertex counter
						++curVert;
					}
				}

				// for the next step the number of vertices now in the temp list
				num_verts = curVert;
				// this list is now the main list
				var temp_verts = vertices;				 
				vertices = tempVertices;
				tempVertices = temp_verts;

				// update out codes array
				var temp_itverts = this.outcodes;
				this.outcodes = tempOutcodes;
				tempOutcodes = temp_itverts;
			}

			// test if any polys left to rasterize
			if (num_verts < 3 || outcode_and != 0) {
				return;
			}

			// RIGHT PLANE
			if ((outcode_or & CLIP_FLAGS_RIGHT) != 0) {
				// clip the triangles and get new origin
				outcode_or = 0;
				outcode_and = 0xffffffff;

				// clip against right half-plane
				int vertexIndex;
				int curVert = 0; // reset temp np vertex count  
				// Same walk, with t found from screen x at right + 0.001f, and the new outcode
				// taken at that point.
				for (vertexIndex=num_verts - 1, current_vertex=0; current_vertex < num_verts; vertexIndex=current_vertex++) {
					// test if this is a visible vertex
					if ((outcodes[vertexIndex] & CLIP_FLAGS_RIGHT) == 0) {
						// this vertex is visible add to output list
						tempVertices[curVert] = vertices[vertexIndex];
						tempOutcodes[curVert++] = outcodes[vertexIndex];
						outcode_or |= outcodes[vertexIndex];
						outcode_and &= outcodes[vertexIndex];
					}

					// now test for clipping 
					if (((outcodes[vertexIndex] ^ outcodes[current_vertex]) & CLIP_FLAGS_RIGHT) != 0)
					{
						// the current edge has been clipped, compute the t parameter and 
						// intersection point
						float t = ((right + 0.001f) - vertices[vertexIndex].x) /
								(vertices[current_vertex].x - vertices[vertexIndex].x);

						// create new vertex
						tempVertices[curVert] = interpolateVertex(t, vertices[vertexIndex], vertices[current_vertex]);

						// compute outcode of the new vertex
						tempOutcodes[curVert] = computeOutcode(tempVertices[curVert]);

						// test if clipped vertex is fully inside
						outcode_or |= tempOutcodes[curVert];
						outcode_and &= tempOutcodes[curVert];

						// increment vertex counter
						curVert++;
					}
				}

				// for the next step the number of vertices now in the temp list
				num_verts = curVert;
				// this list is now the main list
				var temp_verts = vertices;				 
				vertices = tempVertices;
				tempVertices = temp_verts;

				// update out codes array
				var temp_itverts =  this.outcodes;
				this.outcodes = tempOutcodes;
				tempOutcodes = temp_itverts;
			}

			// test if any polys left to rasterize
			if (num_verts < 3 || outcode_and != 0) {
				return;
			}

			// TOP PLANE
			if ((outcode_or & CLIP_FLAGS_TOP) != 0) {
				// clip the triangles and get new origin
				outcode_or = 0;
				outcode_and = 0xffffffff;

				// clip against top half-plane
				int vertexIndex;
				int curVert = 0;
				// Same walk, with t found from y at the top bound.
				for (vertexIndex=num_verts - 1, current_vertex=0; current_vertex < num_verts; vertexIndex=current_vertex++) {
					// test if this is a visible vertex
					if ((outcodes[vertexIndex] & CLIP_FLAGS_TOP) == 0) {
						// this vertex is visible add to output list
						tempVertices[curVert] = vertices[vertexIndex];
						tempOutcodes[curVert++] = outcodes[vertexIndex];
						outcode_or |= outcodes[vertexIndex];
						outcode_and &= outcodes[vertexIndex];
					}

					// now test for clipping 
					if (((outcodes[vertexIndex] ^ outcodes[current_vertex]) & CLIP_FLAGS_TOP) != 0)
					{
						// the current edge has been clipped, compute the t parameter and 
						// intersection point
						float t = (top - vertices[vertexIndex].y) /
								(vertices[current_vertex].y - vertices[vertexIndex].y);

						// create new vertex
						tempVertices[curVert] = interpolateVertex(t, vertices[vertexIndex], vertices[current_vertex]);

						// compute outcode of the new vertex
						tempOutcodes[curVert] = computeOutcode(tempVertices[curVert]);

						// test if clipped vertex is fully inside
						outcode_or |= tempOutcodes[curVert];
						outcode_and &= tempOutcodes[curVert];

						// increment vertex counter
						++curVert;
					}

				}

				// for the next step the number of vertices now in the temp list
				num_verts = curVert;
				// this list is now the main list
				var temp_verts = vertices;				 
				vertices = tempVertices;
				tempVertices = temp_verts;

				// update out codes array
				var temp_itverts = this.outcodes;
				this.outcodes = tempOutcodes;
				tempOutcodes = temp_itverts;
			}

			// test if any polys left to rasterize
			if (num_verts < 3 || outcode_and != 0) {
				return;
			}

			// BOTTOM PLANE
			if ((outcode_or & CLIP_FLAGS_BOTTOM) != 0) {
				// clip the triangles and get new origin
				outcode_or = 0;
				outcode_and = 0xffffffff;

				// clip against bottom half-plane
				int vertexIndex;
				int curVert = 0;
				// Same walk, with t found from y at bottom + 0.001f.
				for (vertexIndex=num_verts - 1, current_vertex=0; current_vertex < num_verts; vertexIndex=current_vertex++) {
					// test if this is a visible vertex
					if ((outcodes[vertexIndex] & CLIP_FLAGS_BOTTOM) == 0) {
						// this vertex is visible add to output list
						tempVertices[curVert] = vertices[vertexIndex];
						tempOutcodes[curVert++] = outcodes[vertexIndex];
						outcode_or |= outcodes[vertexIndex];
						outcode_and &= outcodes[vertexIndex];
					}

					// now test for clipping 
					if (((outcodes[vertexIndex] ^ outcodes[current_vertex]) & CLIP_FLAGS_BOTTOM) != 0)
					{
						// the current edge has been clipped, compute the t parameter and 
						// intersection point
						float t = ((bottom + 0.001f) - vertices[vertexIndex].y) /
								(vertices[current_vertex].y - vertices[vertexIndex].y);

						// create new vertex
						tempVertices[curVert] = interpolateVertex(t, vertices[vertexIndex], vertices[current_vertex]);

						// compute outcode of the new vertex
						tempOutcodes[curVert] = computeOutcode(tempVertices[curVert]);

						// test if clipped vertex is fully inside
						outcode_or |= tempOutcodes[curVert];
						outcode_and &= tempOutcodes[curVert];

						// increment vertex counter
						++curVert;
					}

				}

				// for the next step the number of vertices now in the temp list
				num_verts = curVert;
				// this list is now the main list
				var temp_verts = vertices;				 
				vertices = tempVertices;
				tempVertices = temp_verts;

				// update out codes array
				var temp_itverts = this.outcodes;
				this.outcodes = tempOutcodes;
				tempOutcodes = temp_itverts;
			}

			// test if any polys left to rasterize
			if (num_verts < 3 || outcode_and != 0) {
				// After this the list is a convex fan around vertices[0]. Five vertices draw
				// (0,1,2), (0,2,3) and (0,3,4).
				return;
			}
		}

		// at this point, we are ready to render the n sided poly we have in the vertex list
		// however, we don't really have an n sided poly any more, we have a triangle fan
		for (int i=2; i < num_verts; ++i) {
			// draw the next triangle
			draw3DTriangleClipped(vertices[0], vertices[i - 1], vertices[i]);
		}
	}

	/**
	 * Not designed to be accessed directly, it is used internally to actually render the 3D
	 * triangles after they have been clipped
	 * @param vertex1 the first vertex of the triangle
	 * @param vertex2 the second vertex of the triangle
	 * @param vertex3 the third vertex of the triangle
	 */
	public abstract void draw3DTriangleClipped(ClipVertex vertex1, ClipVertex vertex2, ClipVertex vertex3);
	

	/**
	 * Rasterizes a triangle given the setup data
	 * @param setupData the setup data for the triangle
	 * @param parallelScale the number of pixels between perspective corrections
	 */
	public abstract void rasterize(RenderState2 setupData, int parallelScale);


	/**
	 * Sets up the interface for the render buffer
	 * @param pitch the pitch of the buffer
	 * @param pixels the pixels/bit map to draw to
	 * @param depth the z buffer for the target
	 * @param znear the near z value of the view volume
	 * @param zfar the far z value of the view volume
	 */
	public final void setRenderTarget(int pitch, int pixels[], int depth[], float znear, float zfar) {
		this.pitch = pitch;
		this.pixels = pixels;
		this.zbuffer = depth;

		this.znear = znear;
		// Reciprocals are kept for the near and far clip t values. In float, a znear or zfar of 0
		// gives Infinity, not an exception.
		this.rhwnear = 1.0f / znear;
		this.zfar = zfar;
		this.rhwfar = 1.0f / zfar;
	}

	/**
	 * Sets the clipping rectangle
	 * @param x1 the left x coordinate of the clipping rectangle
	 * @param y1 the top y coordinate of the clipping rectangle
	 * @param x2 the right x coordinate of the clipping rectangle
	 * @param y2 the bottom y coordinate of the clipping rectangle
	 */
	public final void setClipRect(int x1, int y1, int x2, int y2) {
		this.left = x1;
		this.right = x2;
		this.top = y1;
		this.bottom = y2;
	}
	
}
