package unnamed;

public class Body2 extends Index
{
    /**
     * Every instance gets its own position; the float fields start at zero.
     */
    public Vec3 position = new Vec3();
    public float mass, velocityX, velocityY, radius, angle, speed;
}
