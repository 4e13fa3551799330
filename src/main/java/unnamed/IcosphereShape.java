/*
 * Builds a sphere mesh of the given radius from a 12-vertex, 20-triangle icosahedron, then splits
 * every triangle into four as many times as subdivisions asks. The constructor places the
 * vertices, scales them onto the sphere and writes the index list. It then calls subdivide
 * repeatedly on the same Mesh, and each call reads the current indices and vertices and replaces
 * both with larger arrays. Each vertex carries a unit direction in position as well as its scaled
 * coordinates. compactVertices and buildFaces run once, after the last pass.
 */
package unnamed;

public class IcosphereShape extends Bone {
   public IcosphereShape(int subdivisions, float radius, Material material) {
      Mesh mesh = new Mesh();
      // The mesh is the single node of the inherited constraints list.
      super.constraints = new ListNode(mesh, null);
      mesh.material = material;
      int index = 0;
      byte vertexCount = 12;
      byte faceCount = 20;
      mesh.allocate(vertexCount);
      SkinVertex[] vertices = mesh.vertices;
      // Only entries 1 and 2 are read below.
      float[] angles = new float[]{1.2566371F, 0.31415927F, 0.62831855F, -0.9424778F};
      // ringRadius makes each five-vertex ring have sides of length radius, since vertices 3 and 4
      // sit at x = ±radius/2.
      float ringRadius = radius / 2.0F / (float)Math.sin((double)angles[2]);
      float innerOffset = ringRadius * (float)Math.cos((double)angles[2]);
      float sideX = ringRadius * (float)Math.cos((double)angles[1]);
      float sideY = ringRadius * (float)Math.sin((double)angles[1]);
      float apex = (float)Math.sqrt((double)(radius * radius - ringRadius * ringRadius));
      // For radius 1, ringRadius ≈ 0.851, ringHeight ≈ 0.425 and apex ≈ 0.951. All 12 vertices
      // then lie about 0.951 × radius from the origin, until they are scaled out to radius below.
      float ringHeight = ((float)Math.sqrt((double)((innerOffset + ringRadius) * (innerOffset + ringRadius) - innerOffset * innerOffset)) - apex) / 2.0F;
      // Raising apex by ringHeight keeps the apex its original distance above the upper ring
      // plane, which sits at z = ringHeight.
      apex += ringHeight;
      // Vertex 0 is the top apex, 1–5 the upper ring and 6–10 the lower ring at −ringHeight, and
      // 11 is the bottom apex. Each lower vertex 6+k is the point reflection of upper vertex 1+k,
      // and 11 is the reflection of 0.
      SkinVertex vertex = new SkinVertex(0.0F, 0.0F, apex);
      float scale = 1.0F / vertex.length();
      // position keeps the unit direction from the origin. The scale-out loop below changes only
      // x, y and z, so every position stays at length 1.
      vertex.position = new SkinVertex(0.0F * scale, 0.0F * scale, apex * scale);
      vertex.position.normalize();
      vertices[index++] = vertex;
      vertex = new SkinVertex(0.0F, ringRadius, ringHeight);
      scale = 1.0F / vertex.length();
      vertex.position = new SkinVertex(0.0F * scale, ringRadius * scale, ringHeight * scale);
      vertex.position.normalize();
      vertices[index++] = vertex;
      vertex = new SkinVertex(sideX, sideY, ringHeight);
      scale = 1.0F / vertex.length();
      vertex.position = new SkinVertex(sideX * scale, sideY * scale, ringHeight * scale);
      vertex.position.normalize();
      vertices[index++] = vertex;
      vertex = new SkinVertex(radius / 2.0F, -innerOffset, ringHeight);
      scale = 1.0F / vertex.length();
      vertex.position = new SkinVertex(radius / 2.0F * scale, -innerOffset * scale, ringHeight * scale);
      vertex.position.normalize();
      vertices[index++] = vertex;
      vertex = new SkinVertex(-radius / 2.0F, -innerOffset, ringHeight);
      scale = 1.0F / vertex.length();
      vertex.position = new SkinVertex(-radius / 2.0F * scale, -innerOffset * scale, ringHeight * scale);
      vertex.position.normalize();
      vertices[index++] = vertex;
      vertex = new SkinVertex(-sideX, sideY, ringHeight);
      scale = 1.0F / vertex.length();
      vertex.position = new SkinVertex(-sideX * scale, sideY * scale, ringHeight * scale);
      vertex.position.normalize();
      vertices[index++] = vertex;
      vertex = new SkinVertex(0.0F, -ringRadius, -ringHeight);
      scale = 1.0F / vertex.length();
      vertex.position = new SkinVertex(0.0F * scale, -ringRadius * scale, -ringHeight * scale);
      vertex.position.normalize();
      vertices[index++] = vertex;
      vertex = new SkinVertex(-sideX, -sideY, -ringHeight);
      scale = 1.0F / vertex.length();
      vertex.position = new SkinVertex(-sideX * scale, -sideY * scale, -ringHeight * scale);
      vertex.position.normalize();
      vertices[index++] = vertex;
      vertex = new SkinVertex(-radius / 2.0F, innerOffset, -ringHeight);
      scale = 1.0F / vertex.length();
      vertex.position = new SkinVertex(-radius / 2.0F * scale, innerOffset * scale, -ringHeight * scale);
      vertex.position.normalize();
      vertices[index++] = vertex;
      vertex = new SkinVertex(radius / 2.0F, innerOffset, -ringHeight);
      scale = 1.0F / vertex.length();
      vertex.position = new SkinVertex(radius / 2.0F * scale, innerOffset * scale, -ringHeight * scale);
      vertex.position.normalize();
      vertices[index++] = vertex;
      vertex = new SkinVertex(sideX, -sideY, -ringHeight);
      scale = 1.0F / vertex.length();
      vertex.position = new SkinVertex(sideX * scale, -sideY * scale, -ringHeight * scale);
      vertex.position.normalize();
      vertices[index++] = vertex;
      vertex = new SkinVertex(0.0F, 0.0F, -apex);
      scale = 1.0F / vertex.length();
      vertex.position = new SkinVertex(0.0F * scale, 0.0F * scale, -apex * scale);
      vertex.position.normalize();
      vertices[index++] = vertex;
      // Moves the 12 vertices out to radius, where subdivide puts the midpoints.
      for(int i = 0; i < vertexCount; ++i) {
         scale = radius / vertices[i].length();
         vertices[i].x *= scale;
         vertices[i].y *= scale;
         vertices[i].z *= scale;
      }
      // These are 20 triangles of three indices each: five around vertex 0, ten in the band
      // between the rings, and five around vertex 11.
      mesh.setIndexCount(faceCount * 3);
      index = 0;
      short[] indices = mesh.indices;
      indices[index++] = 0;
      indices[index++] = 2;
      indices[index++] = 1;
      indices[index++] = 0;
      indices[index++] = 3;
      indices[index++] = 2;
      indices[index++] = 0;
      indices[index++] = 4;
      indices[index++] = 3;
      indices[index++] = 0;
      indices[index++] = 5;
      indices[index++] = 4;
      indices[index++] = 0;
      indices[index++] = 1;
      indices[index++] = 5;
      // The band alternates triangles with one upper and two lower ring vertices and triangles
      // with two upper and one lower.
      indices[index++] = 1;
      indices[index++] = 9;
      indices[index++] = 8;
      indices[index++] = 1;
      indices[index++] = 2;
      indices[index++] = 9;
      indices[index++] = 2;
      indices[index++] = 10;
      indices[index++] = 9;
      indices[index++] = 2;
      indices[index++] = 3;
      indices[index++] = 10;
      indices[index++] = 3;
      indices[index++] = 6;
      indices[index++] = 10;
      indices[index++] = 3;
      indices[index++] = 4;
      indices[index++] = 6;
      indices[index++] = 4;
      indices[index++] = 7;
      indices[index++] = 6;
      indices[index++] = 4;
      indices[index++] = 5;
      indices[index++] = 7;
      indices[index++] = 5;
      indices[index++] = 8;
      indices[index++] = 7;
      indices[index++] = 5;
      indices[index++] = 1;
      indices[index++] = 8;
      // Bottom cap, fanned around vertex 11.
      indices[index++] = 6;
      indices[index++] = 7;
      indices[index++] = 11;
      indices[index++] = 7;
      indices[index++] = 8;
      indices[index++] = 11;
      indices[index++] = 8;
      indices[index++] = 9;
      indices[index++] = 11;
      indices[index++] = 9;
      indices[index++] = 10;
      indices[index++] = 11;
      indices[index++] = 10;
      indices[index++] = 6;
      indices[index++] = 11;

      // Each pass multiplies the triangle count by four, so subdivisions 0, 1 and 2 give 20, 80
      // and 320 triangles.
      for(int i = 0; i < subdivisions; ++i) {
         this.subdivide(mesh, radius);
      }

      // Runs over the full vertex array, which includes the midpoints duplicated along shared
      // edges.
      mesh.compactVertices();
      mesh.buildFaces();
   }

   // splits every triangle into four, pushing the new edge midpoints out to the radius
   public void subdivide(Mesh mesh, float radius) {
      // Midpoints are made per triangle, not shared, so an edge common to two triangles gets two
      // coincident midpoint vertices.
      int triangleCount = mesh.indexCount / 3;
      int newTriangleCount = 4 * triangleCount;
      // The old index array is held before setIndexCount, so the loop can read the parent
      // triangles while it writes the new list.
      short[] oldIndices = mesh.indices;
      mesh.setIndexCount(3 * newTriangleCount);
      short[] newIndices = mesh.indices;
      SkinVertex[] oldVertices = mesh.vertices;
      // The vertex array grows by 9 slots per parent triangle, and each parent fills 3 of them.
      // Old vertices are copied to the front so existing indices stay valid. Example: 20 triangles
      // give 192 slots, with 60 midpoints written at 12–71.
      mesh.allocate(oldVertices.length + 3 * (newTriangleCount - triangleCount));
      SkinVertex[] newVertices = mesh.vertices;
      int src = 0;
      int dst = 0;
      int next = oldVertices.length;
      System.arraycopy(oldVertices, 0, newVertices, 0, next);
      Object marker = null;

      for(int t = 0; t < newTriangleCount; t += 4) {
         // For parent (a, b, c), midpoint next+0 lies on a–b, next+1 on b–c and next+2 on c–a.
         int[][] edges = new int[][]{{0, 1}, {1, 2}, {2, 0}};

         for(int e = 0; e < 3; ++e) {
            int from = edges[e][0];
            int to = edges[e][1];
            Vec3 first = newVertices[oldIndices[src + from]];
            Vec3 second = newVertices[oldIndices[src + to]];
            // The average of two points at radius lies inside the sphere. Its unit direction is
            // stored as position, then scaling by radius / length puts the point back on the
            // sphere.
            SkinVertex mid = new SkinVertex(0.5F * (first.x + second.x), 0.5F * (first.y + second.y), 0.5F * (first.z + second.z));
            float inverse = 1.0F / mid.length();
            float z = ((Vec3) mid).z;
            float y = ((Vec3) mid).y;
            float x = mid.x;
            z *= inverse;
            y *= inverse;
            x *= inverse;
            mid.position = new Vec3(x, y, z);
            float scale = inverse * radius;
            mid.x *= scale;
            ((Vec3) mid).y *= scale;
            ((Vec3) mid).z *= scale;
            newVertices[next + e] = mid;
         }

         // Four children replace (a, b, c): the corners (a, ab, ca), (ab, b, bc) and (ca, bc, c),
         // plus the centre (ab, bc, ca). All keep the parent's winding.
         newIndices[dst + 0] = oldIndices[src + 0];
         newIndices[dst + 1] = (short)(next + 0);
         newIndices[dst + 2] = (short)(next + 2);
         newIndices[dst + 3] = (short)(next + 0);
         newIndices[dst + 4] = oldIndices[src + 1];
         newIndices[dst + 5] = (short)(next + 1);
         newIndices[dst + 6] = (short)(next + 0);
         newIndices[dst + 7] = (short)(next + 1);
         newIndices[dst + 8] = (short)(next + 2);
         newIndices[dst + 9] = (short)(next + 2);
         newIndices[dst + 10] = (short)(next + 1);
         newIndices[dst + 11] = oldIndices[src + 2];
         next += 3;
         dst += 4 * 3;
         src += 3;
      }

   }
}
