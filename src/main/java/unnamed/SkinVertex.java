/*
 * A point with a second position, a baked light value and eight texture coordinate pairs, whose
 * hashCode and equals both cover every one of these fields.
 */
package unnamed;

public class SkinVertex extends Vec3 {
   public Vec3 position = new Vec3();
   public int bakedLight;
   public float[] texU = new float[8];
   public float[] texV = new float[8];

   public SkinVertex() {
   }

   public SkinVertex(float x, float y, float z) {
      super(x, y, z);
   }

   /**
    * XORs the raw bit patterns of all fields together, so vertices with identical field bits share
    * a hash.
    */
   public int hashCode() {
      int hash = Float.floatToIntBits(x);
      hash ^= Float.floatToIntBits(y);
      hash ^= Float.floatToIntBits(z);
      hash ^= Float.floatToIntBits(position.x);
      hash ^= Float.floatToIntBits(position.y);
      hash ^= Float.floatToIntBits(position.z);
      hash ^= bakedLight;
      for (int i = 0; i < 8; ++i) {
         hash ^= Float.floatToIntBits(texU[i]);
         hash ^= Float.floatToIntBits(texV[i]);
      }
      return hash;
   }

   /**
    * The cast means the argument must be a non-null SkinVertex; every comparison runs even after a
    * mismatch.
    */
   public boolean equals(Object obj) {
      SkinVertex v = (SkinVertex)obj;
      boolean ret = true;
      ret &= x == v.x;
      ret &= y == v.y;
      ret &= z == v.z;
      ret &= position.x == v.position.x;
      ret &= position.y == v.position.y;
      ret &= position.z == v.position.z;
      ret &= bakedLight == v.bakedLight;
      for (int i = 0; i < 8; ++i) {
         ret &= texU[i] == v.texU[i];
         ret &= texV[i] == v.texV[i];
      }
      return ret;
   }
}
