/*
 * Prepares a 1024-vertex mesh filled with blank SkinVertex objects and 2 × 31 × 3 × 31 = 5766
 * indices, enough for 1922 triangles. The mesh is attached as the single constraints node.
 */
package unnamed;

public class SphereModel extends Bone {
   public float inv2Pi = 0.15915494F;
   public float invPi = 0.31830987F;
   public float twoInvPiSq = 0.2026834F;
   public float invPiSq = 0.1013417F;
   private SkinVertex[] vertices;
   private short[] indices;
   public Mesh mesh = new Mesh();

   public SphereModel() {
      this.mesh.allocate(32 * 32);
      this.mesh.setIndexCount(2 * (32 - 1) * (3 * (32 - 1)));
      this.vertices = this.mesh.vertices;
      this.indices = this.mesh.indices;

      for(int i = 0; i < this.vertices.length; ++i) {
         this.vertices[i] = new SkinVertex();
      }

      super.constraints = new ListNode(this.mesh, null);
   }
}
