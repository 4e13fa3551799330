package unnamed;

public class RotationKey extends Index
{
    /**
     * Every instance gets its own axis; the float fields start at zero.
     */
    public Vec3 axis = new Vec3();
    public float angle, tension, continuity, bias, easeIn, easeOut;
}
