/*
 * Keeps a Mesh of points placed at random in the unit cube, uses its vertex array as particles,
 * and puts the mesh in the inherited constraints list.
 */
package unnamed;

public class ParticleSystem extends Bone
{
    public Mesh particleList;
    public SkinVertex[] particles;
    public float elapsed = 0.0f;
    public ParticleSystem (int count)
    {
        particleList = new Mesh();
        particleList.allocate (count);
        particles = particleList.vertices;
        
        for (int i=0; i<particles.length; ++i)
        {
            SkinVertex p;
            particles[i] = p = new SkinVertex();
            p.x = (float)Math.random();
            p.y = (float)Math.random();
            p.z = (float)Math.random();
        }
        
        constraints = new ListNode (particleList, null);
    }
    public void update (float currentTime, float elapsedTime)
    {
        // Advances each z by the time since the last call over elapsedTime, then wraps with % 1.0:
        // from elapsed 0, time 0.5 and elapsedTime 1, z 0.8 becomes 0.3.
        float timeRatio = (currentTime - elapsed) / elapsedTime;
        
        this.elapsed = currentTime;
        
        for (int i=0; i<particles.length; ++i)
        {
            SkinVertex p = particles[i];
            p.z += timeRatio;
            p.z %= 1.0f;
        }
    }
}
