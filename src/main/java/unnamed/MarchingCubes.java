/*
 * Builds a triangle mesh of the surface where a subclass's density reaches a threshold on a 32 by
 * 32 by 32 grid, following the surface outward from seed cells instead of scanning every cell.
 * marchAt finds a first surface cell. marchCube then samples densities lazily, looks up the cell's
 * triangles by corner case, emits vertices shared through edgeCache, and recurses into the
 * neighbours those triangles reach. Per-frame state sits in bitsets: resetFrame clears
 * densityBits, clearCache clears gradientBits and edgeCache, and visitedBits is left to
 * prepareFrame. triangleByCase is built once at class load from base cases and rotations.
 */
package unnamed;

public abstract class MarchingCubes extends Bone {
	// per-edge offset into the edge cache (three slots per grid cell)
	protected static final int	  	cornerIndexes[]  = { 3170, 3076, 99, 3073, 96, 3074, 3, 0, 98, 4, 1, 2 };
	/**
	 * Offsets of a cell's eight corners under index(); bit k of caseIndex's result refers to the
	 * corner at cornerMasks[k], so the two orders must match.
	 */
	protected static final int		cornerMasks[] = { 0, 1, 32, 33, 1024, 1025, 1056, 1057 };
	/**
	 * The two corner offsets of each edge; emitVertex interpolates from the first toward the
	 * second.
	 */
	protected static final Pair		edgeEndpoints[] = { new Pair(cornerMasks[7], cornerMasks[6]), new Pair(cornerMasks[7], cornerMasks[5]), new Pair(cornerMasks[7], cornerMasks[3]),
	  																										new Pair(cornerMasks[6], cornerMasks[4]), new Pair(cornerMasks[6], cornerMasks[2]),
	  																										new Pair(cornerMasks[5], cornerMasks[4]), new Pair(cornerMasks[5], cornerMasks[1]),
	  																										new Pair(cornerMasks[4], cornerMasks[0]), new Pair(cornerMasks[3], cornerMasks[2]),
	  																										new Pair(cornerMasks[3], cornerMasks[1]), new Pair(cornerMasks[2], cornerMasks[0]),
	  																										new Pair(cornerMasks[1], cornerMasks[0]) };
	
	/**
	 * Base cases as lists of corner numbers ending in -1; initTables reads each list as a bit mask
	 * and remaps it in place.
	 */
	protected static final byte[][] caseEdges = { new byte[] {-1},
		                             								new byte[] { 1, -1},
		                             								new byte[] { 5, 1, -1},
		                             								new byte[] { 7, 1, -1},
		                             								new byte[] { 5, 4, 0, -1},
		                             								new byte[] { 5, 4, 1, 0, -1},
		                             								new byte[] { 5, 4, 3, 0, -1},
		                             								new byte[] { 7, 4, 2, 1, -1},
		                             								new byte[] { 4, 2, 1, 0, -1},
		                             								new byte[] { 5, 4, 2, 0, -1},
		                             								new byte[] { 6, 1, -1},
		                             								new byte[] { 6, 5, 1, -1},
		                             								new byte[] { 6, 5, 3, -1},
		                             								new byte[] { 6, 4, 3, 1, -1},
		                             								new byte[] { 6, 4, 1, 0, -1},
		                             								new byte[] { 2, 0, 1, 4, 5, -1},
		                             								new byte[] { 2, 6, 0, 1, 5, -1},
		                             								new byte[] { 2, 6, 0, 1, 4, 5, -1},
		                             								new byte[] { 2, 7, 0, 1, 4, -1},
		                             								new byte[] { 2, 7, 0, 1, 4, 5, -1},
		                             								new byte[] { 2, 6, 7, 0, 1, 5, -1},
		                             								new byte[] { 2, 6, 7, 0, 1, 4, 5, -1},
		                             								new byte[] {0, 1, 2, 3, 4, 5, 6, 7, -1} };
	
	/**
	 * Triangles for the matching base case as edge numbers, three per triangle, ending in -1; at
	 * most 15 edges fit in triangleByCase's 16 bytes.
	 */
	protected static final byte[][] triangleTable = { new byte[] {-1},
		                              										new byte[] {9, 6, 11, -1},
		                              										new byte[] {9, 1, 11, 1, 5, 11, -1},
		                              										new byte[] {9, 6, 11, 2, 0, 1, -1},
		                              										new byte[] {6, 1, 11, 11, 1, 10, 10, 1, 3, -1},
		                              										new byte[] {9, 1, 3, 9, 3, 10, -1},
		                              										new byte[] {2, 9, 8, 6, 1, 11, 11, 1, 10, 10, 1, 3, -1},
		                              										new byte[] {9, 6, 11, 2, 0, 1, 8, 10, 4, 3, 7, 5, -1},
		                              										new byte[] {5, 3, 6, 6, 3, 4, 4, 9, 6, 4, 8, 9, -1},
		                              										new byte[] {8, 11, 6, 8, 6, 3, 8, 3, 4, 1, 3, 6, -1},
		                              										new byte[] {9, 6, 11, 0, 4, 3, -1},
		                              										new byte[] {9, 1, 11, 1, 5, 11, 0, 4, 3, -1},
		                              										new byte[] {1, 5, 6, 2, 9, 8, 0, 4, 3, -1},
		                              										new byte[] {0, 7, 5, 7, 0, 4, 2, 6, 11, 11, 8, 2, -1},
		                              										new byte[] {0, 6, 5, 0, 10, 6, 0, 4, 10, 10, 9, 6, -1},
		                              										new byte[] {1, 8, 9, 1, 3, 8, 3, 4, 8, -1},
		                              										new byte[] {0, 8, 9, 0, 9, 7, 0, 7, 3, 9, 1, 7, 7, 1, 5, -1},
		                              										new byte[] {1, 8, 9, 1, 0, 8, -1},
		                              										new byte[] {8, 9, 6, 8, 6, 4, 4, 6, 5, 4, 5, 3, 0, 1, 2, -1},
		                              										new byte[] {8, 9, 4, 4, 9, 3, 3, 9, 2, 0, 3, 2, -1},
		                              										new byte[] {2, 8, 9, 3, 5, 7, -1},
		                              										new byte[] {2, 8, 9, -1},
		                              										new byte[] {-1} };
	
	// per-edge flags of the neighbouring cubes that share the edge
	protected static final byte edgeWeights[] = { 24, 9, 17, 10, 18, 40, 33, 34, 20, 5, 6, 36 };
	/**
	 * rotationA to rotationC permute corner numbers, and initTables applies each one together with
	 * rotationD to rotationF, which permute edge numbers.
	 */
	protected static final byte rotationA[] = { 1, 3, 0, 2, 5, 7, 4, 6 };
	protected static final byte rotationB[] = { 4, 0, 6, 2, 5, 1, 7, 3 };
	protected static final byte rotationC[] = { 2, 3, 6, 7, 0, 1, 4, 5 };
	protected static final byte rotationD[] = { 3, 0, 4, 5, 7, 1, 2, 6, 10, 8, 11, 9 };
	protected static final byte rotationE[] = { 2, 9, 8, 1, 0, 6, 11, 5, 4, 10, 3, 7 };
	protected static final byte rotationF[] = { 5, 6, 1, 7, 3, 11, 9, 10, 0, 2, 4, 8 };
	/**
	 * Triangle edge list for each 256-value corner mask, filled by initTables.
	 */
	protected static final byte triangleByCase[][] = new byte[256][16];


	/**
	 * Samples for the whole grid, flattened by index(); an entry is current only where its
	 * densityBits bit is set, and the same holds for gradients with gradientBits.
	 */
	protected final float densities[] = new float[32768];
	protected final Vec3 gradients[] = new Vec3[32768];
	
	protected Mesh cache;
	protected SkinVertex vertices[];
	protected short indexBuffer[];
	protected Plane faces[];
	
	protected int vertexCount = 0, indexCount = 0, edgeCount = 0;
	/**
	 * Three slots per cell (32768 * 3), each holding a vertex id or -1, so an edge shared by
	 * neighbouring cells gets one vertex.
	 */
	protected final short edgeCache[] = new short[98304];
	/**
	 * One bit per cell, 32768 bits in 1024 ints, addressed as index >> 5 and 1 << (index & 31).
	 */
	protected final int visitedBits[] = new int[1024];
	protected final int densityBits[] = new int[1024];
	protected final int gradientBits[] = new int[1024];

	
	static {
		// Runs once at class load, so triangleByCase is ready before any subclass marches.
		initTables();
	}

	protected final static void remap(byte c[], byte r[]) {
		// Rewrites entries in place up to the -1 terminator, so every entry must be a valid index
		// into r.
		for(int i = 0; c[i] != -1; i++) c[i] = r[c[i]];;
	}
	
	protected final void clearCache() {
		// -1 marks an edge with no vertex yet; visitedBits and densityBits are left to the caller.
		for(int i = 0; i < edgeCache.length; i++) edgeCache[i] = -1;
		for(int i = 0; i < gradientBits.length; i++) gradientBits[i] = 0;
	}
	
	protected final static int index(int x, int y, int z){
		// z varies fastest, so +1, +32 and +1024 step z, y and x; index(1, 2, 3) = 1091.
		return x * 32 * 32 + y * 32 + z;
	}
	
	public final void resetFrame(float t) {
		// Forces every density to be resampled; prepareFrame alone reuses samples from earlier
		// frames.
		for(int i = 0; i < densityBits.length; i++) densityBits[i] = 0;
		prepareFrame(t);
	}

	public abstract void prepareFrame(float t);
	public abstract float sampleDensity(int x, int y, int z);
	
	public final void setMaterial(Material material) {
		cache.material = material;
	}
	
	protected final int caseIndex(int i, float t) {
		int cube = 0;
		// If only the corners at i and i + 1024 reach t, the case is 1 | 16 = 17.
		if(densities[i] >= t) cube |= 1;
		if(densities[i + 1] >= t) cube |= 2;
		if(densities[i + 32] >= t) cube |= 4;
		if(densities[i + 32 + 1] >= t) cube |= 8;
		if(densities[i + 1024] >= t) cube |= 16;
		if(densities[i + 1024 + 1] >= t) cube |= 32;
		if(densities[i + 1024 + 32] >= t) cube |= 64;
		if(densities[i + 1024 + 32 + 1] >= t) cube |= 128;
		return cube;
	}

	protected final Vec3 gradientAt(int index) {
		int i = index >> 5;
		int j = 1 << (index & 31);
		if((gradientBits[i] & j) != 0) return gradients[index];
		// Central differences along x, y and z, not halved, since emitVertex normalizes the
		// result; index must lie at least one step from every grid face.
		float x = densities[index - 1024];
		float _x = densities[index + 1024];
		float y = densities[index - 32];
		float _y = densities[index + 32];
		float z = densities[index - 1];
		float _z = densities[index + 1];
		gradients[index] = new Vec3(_x - x, _y - y, _z - z);
		gradientBits[i] |= j;
		return gradients[index];
	}
	
	protected final byte emitVertex(int base, int ix, int iy, int iz, int edge, float t) {
		int index = base * 3 + cornerIndexes[edge];
		short id = edgeCache[index];
		
		// Another cell already made the vertex on this edge, so only its id is appended.
		if(id != -1) {
			indexBuffer[indexCount++] = id;
			return edgeWeights[edge];
		}

		Pair p = edgeEndpoints[edge];
		id = (short)vertexCount;
		SkinVertex v = vertices[vertexCount++];
		int i0 = base + p.x;
		int i1 = base + p.y;
		float v0 = densities[i0];
		float v1 = densities[i1];
		float dx = v1 - v0;
		// Fraction of the way from the first endpoint to the second where the density equals t;
		// with v0 = 2, v1 = 6 and t = 3, left is 0.25 and right is 0.75.
		float left = (t - v0) / dx;
		float right = 1 - left;
		
		Vec3 gr_a = gradientAt(i0);
		Vec3 gr_b = gradientAt(i1);
		
		// position holds the normal, which is the gradient interpolated at the same fraction; the
		// location goes in x, y and z below.
		v.position.x = gr_a.x + left * (gr_b.x - gr_a.x);
		v.position.y = gr_a.y + left * (gr_b.y - gr_a.y);
		v.position.z = gr_a.z + left * (gr_b.z - gr_a.z);

		v.position.normalize();

		v.x = ix;
		v.y = iy;
		v.z = iz;
		
		// Each case adds 1 on the axes where both endpoints lie at offset 1, and adds right along
		// the edge's own axis; edge 0 runs from corner 7 (1057) to corner 6 (1056), so z = 1 -
		// left.
		switch(edge) {
			case 0: v.x += 1; v.y += 1; v.z += right; break;
			case 1: v.x += 1; v.y += right; v.z += 1; break;
			case 2: v.x += right; v.y += 1; v.z += 1; break;
			case 3: v.x += 1; v.y += right; break;
			case 4: v.x += right; v.y += 1; break;
			case 5: v.x += 1; v.z += right; break;
			case 6: v.x += right; v.z += 1; break;
			case 7: v.x += right; break;
			case 8: v.y += 1; v.z += right; break;
			case 9: v.y += right; v.z += 1; break;
			case 10: v.y += right; break;
			case 11: v.z += right; break;
		}
		
		// Recorded before returning, so later cells that share the edge reuse this id.
		edgeCache[index] = id;
		indexBuffer[indexCount++] = id;
		return edgeWeights[edge];
	}
	
	/**
	 * Grid cell = 14*(c+1) for c in -1..1. The scan starts sqrt(1/t) further along z and steps in
	 * +z until a cube yields triangles. E.g. z=0, t=4 starts at iz = 21. With t=0 the offset is
	 * infinite, and with negative t it is NaN. Both fall outside 1..29, so nothing is marched. Cells
	 * stay in 1..29 so that marchCube's sample block stays inside 0..31.
	 */
	public final void marchAt(float x, float y, float z, float t) {
		int ix = (int)(14 * (x+1));
		int iy = (int)(14 * (y+1));
		int iz = (int)(14 * (z+(float)Math.sqrt(1/t)+1));
		if (ix < 1 || ix > 29 || iy < 1 || iy > 29 || iz < 1 || iz > 29) return;
		// iz++ passes the current cell and then moves on; a visited cell also ends the scan, so a
		// surface already reached from another center is not traced twice.
		do {} while(iz <= 29 && !marchCube(ix, iy, iz++, t));
	}
	
	protected final boolean marchCube(int ix, int iy, int iz, float thresh) {
		int index = index(ix, iy, iz), i, j;
	
		// A visited cell reports true so that marchAt's scan stops, and cells are marked before
		// recursing so that a path leading back here ends at once.
		if((visitedBits[i = index >> 5] & (j = 1 << (index & 31))) != 0) return true;
		visitedBits[i] |= j;
		
		// Samples the 4 by 4 by 4 block from -1 to 2, which covers all eight corners and every
		// neighbour gradientAt reads for them; points already flagged in densityBits are not
		// resampled.
		for(int x = -1; x < 3; x++)
			for(int y = -1; y < 3; y++) {
				int i_ = index + x * 1024 + y * 32 - 1;
				for(int z = -1; z < 3; z++, i_++) {
					if((densityBits[i = i_ >> 5] & (j = 1 << (i_ & 31))) != 0) continue;
					densities[i_] = sampleDensity(ix + x, iy + y, iz + z);
					densityBits[i] |= j;
				}
			}
		
		// b collects the edgeWeights flags of every emitted edge, and the loop below takes three
		// edges per triangle until it reaches -1.
		byte edges[] = triangleByCase[caseIndex(index, thresh)], b = 0, face = 0;
		if(edges[0] == -1) return false;
		
		do {
			for(int edge = 0; edge < 3; b |= emitVertex(index, ix, iy, iz, edges[face++], thresh), edge++);
		} while(edges[face] != -1);
		
		// follow the surface into the neighbouring cubes
		if((b & 1) != 0 && iz < 29)
			marchCube(ix, iy, iz + 1, thresh);
		// Flag bits map to neighbours as 1: z + 1, 2: z - 1, 4: x - 1, 8: x + 1, 16: y + 1, 32: y
		// - 1.
		if((b & 2) != 0 && iz >= 2)
			marchCube(ix, iy, iz - 1, thresh);
		if((b & 4) != 0 && ix >= 2)
			marchCube(ix - 1, iy, iz, thresh);
		if((b & 8) != 0 && ix < 29)
			marchCube(ix + 1, iy, iz, thresh);
		if((b & 16) != 0 && iy < 29)
			marchCube(ix, iy + 1, iz, thresh);
		if((b & 32) != 0 && iy >= 2)
			marchCube(ix, iy - 1, iz, thresh);
		
		return true;
	}
	
	protected static final void initTables() {
		boolean initialized[] = new boolean[1 << 8];

		for(int cube = 0; cube < initialized.length; cube++) initialized[cube] = false;

		// expand the base cases to all 256 corner configurations by rotation
		for(int cube = 0; cube < 23; cube++) {
			// Each base case is tried under 64 rotation combinations, and the first combination to
			// produce a given mask claims it.
			byte edges[] = caseEdges[cube], triangles[] = triangleTable[cube];

			// remap changes caseEdges and triangleTable in place, so each loop step passes the
			// rotated lists on to the next.
			for(int a = 0; a < 4; a++, remap(edges, rotationA), remap(triangles, rotationD))
				for(int b = 0; b < 4; b++, remap(edges, rotationB), remap(triangles, rotationE))
					for(int c = 0; c < 4; c++, remap(edges, rotationC), remap(triangles, rotationF)) {
						int rotation = 0;
						// Each corner number sets its bit; corners 0 and 4 give mask 17.
						for(int edge = 0; edges[edge] != -1; rotation |= (1 << edges[edge++]));

						if(!initialized[rotation]) {
							initialized[rotation] = true;
							byte mapped[] = triangles, moved[] = triangleByCase[rotation];
							// Copies up to and including the -1 terminator.
							for(int i = 0; (moved[i] = mapped[i]) != -1; i++);
						}
					}
			}
	}
}
