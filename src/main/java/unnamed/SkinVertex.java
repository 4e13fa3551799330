package unnamed;

public class SkinVertex extends Vec3 {
   public Vec3 position = new Vec3();
   public int boneIndex;
   public float[] weights = new float[8];
   public float[] weightOffsets = new float[8];

   public SkinVertex() {
   }

   public SkinVertex(float x, float y, float z) {
      super(x, y, z);
   }

   /**
    * XORs the bit patterns of every field that equals compares, so equal vertices get equal
    * hashes.
    */
   public int hashCode() {
      int hash = Float.floatToIntBits(x);
      hash ^= Float.floatToIntBits(y);
      hash ^= Float.floatToIntBits(z);
      hash ^= Float.floatToIntBits(position.x);
      hash ^= Float.floatToIntBits(position.y);
      hash ^= Float.floatToIntBits(position.z);
      hash ^= boneIndex;
      for (int i = 0; i < 8; ++i) {
         hash ^= Float.floatToIntBits(weights[i]);
         hash ^= Float.floatToIntBits(weightOffsets[i]);
      }
      return hash;
   }

   public boolean equals(Object obj) {
      // Callers must pass a non-null SkinVertex; any other type throws ClassCastException.
      SkinVertex v = (SkinVertex)obj;
      boolean ret = true;
      ret &= x == v.x;
      ret &= y == v.y;
      ret &= z == v.z;
      ret &= position.x == v.position.x;
      ret &= position.y == v.position.y;
      ret &= position.z == v.position.z;
      ret &= boneIndex == v.boneIndex;
      for (int i = 0; i < 8; ++i) {
         ret &= weights[i] == v.weights[i];
         ret &= weightOffsets[i] == v.weightOffsets[i];
      }
      return ret;
   }
}
