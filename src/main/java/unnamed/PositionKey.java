/*
 * Bezier position key read from scene text: point, two tangents, flags.
 */
package unnamed;

public class PositionKey extends Index
{
    public Vec3 value2 = new Vec3();
    public Vec3 inTangent = new Vec3();
    public Vec3 outTangent = new Vec3();
    public int flags;
}
