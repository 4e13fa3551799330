/*
 * Moves a set of centers along cosine and sine paths and defines a density of 1 plus the sum of
 * inverse squared distances to them, with 0 in a two-cell border, for MarchingCubes to mesh.
 * advanceCenters moves the centers. prepareFrame then resets per-frame state and marches out from
 * each center into the Mesh built in the constructor.
 */
package unnamed;

import java.util.Random;

public class BlobDensityField extends MarchingCubes {

	private int size = 15;
	private Random random;
	private Vec3[] centers;
	private float[][] angles;
	private float[][] increments;

	public BlobDensityField(int size){
		this.size = size;
		centers = new Vec3[size];
		angles = new float[size][3];
		increments = new float[size][3];
		random = new Random();
		random.setSeed(0);
		for (int i = 0; i < size; i++){
      for (int j = 0; j < 3; j++) {
      	angles[i][j] = 0;
      	// Seed 0 makes these per-axis steps the same on every run, each in -0.3..0.3 radians.
      	increments[i][j] = (-1 + random.nextFloat() * 2) * 0.3f;
      }
    }
		
		cache = new Mesh();
    cache.allocate(65536);
		cache.setIndexCount(65536);
    vertices = cache.vertices;
    indexBuffer = cache.indices;
    faces = cache.faces;
		
    for (int i = 0; i < centers.length; i++)
    	centers[i] = new Vec3();
    for (int i = 0; i < vertices.length; i++)
    	vertices[i] = new SkinVertex();

    constraints = new ListNode(cache, null);
    transform = new Matrix4();
    transform.setIdentity();
    weight = 100;
    for (int i = 0; i < 3; i++) {
    	// With weight 100 this writes 3.125 (weight / 32) on the diagonal and -50 in the index(3,
    	// i) slots.
    	transform.elements[Matrix4.index(i, i)] = 0.03125f * weight;
    	transform.elements[Matrix4.index(3, i)] = -0.5f * weight;
    }

    
	}
	
	public final void advanceCenters(){
		for (int i = 0; i < centers.length; i++) {
    	// Uses the angles before they advance, so the first call puts every center at (0.5, 0,
    	// 0.5).
    	centers[i].x = (float)Math.cos(angles[i][0]) * 0.5f;
    	centers[i].y = (float)Math.sin(angles[i][1]) * 0.5f;
    	centers[i].z = 	(float)Math.cos(angles[i][2]) * 0.5f;

    	angles[i][0] += increments[i][0];
    	angles[i][1] += increments[i][1];
    	angles[i][2] += increments[i][2];
    }
	}
	
	public final float sampleDensity(int x, int y, int z) {
		if (x < 2 || x >= 30 || y < 2 || y >= 30 || z < 2 || z >= 30) return 0;
		Vec3 c = new Vec3(-1 + x * (float)(2.0/28.0), -1 + y * (float)(2.0/28.0f), -1 + z * (float)(2.0/28.0f));
		double num = 1, den = 1;

    for (int i = 0; i < centers.length; i++) {
    	Vec3 delta = centers[i].subtract(c);
      float distSq = delta.dot(delta);
      // Keeps num/den equal to 1 plus the sum of 1/distSq so far and divides once at the end; one
      // center at distSq 0.25 gives 1.25 / 0.25 = 5.
      num = num * distSq + den;
      den *= distSq;
    }
    return (float)(num / den);
	}
	
	public final void prepareFrame(float thresh) {
		
		clearCache();
		// clearCache does not reset visitedBits, so it is done here; densityBits survive unless
		// resetFrame was called.
		for (int i = 0; i < visitedBits.length; i++) visitedBits[i] = 0;
    vertexCount = indexCount = edgeCount = 0;

		for (int i = 0; i < centers.length; i++)
			marchAt(centers[i].x, centers[i].y, centers[i].z, thresh);

    cache.indexCount = indexCount;
		
	}

}
