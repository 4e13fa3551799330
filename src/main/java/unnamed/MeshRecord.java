package unnamed;

/**
 * Plain field holder; fields stay null or zero until callers set them.
 */
public class MeshRecord {
   public Vec3 minCorner;
   public Vec3 maxCorner;
   public Vec3 center;
   public int index;
   public String name;

   public MeshRecord() {
   }
}
