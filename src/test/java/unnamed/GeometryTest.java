package unnamed;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The two shapes Engine builds in initScene: the blob field it marches each frame and the
 * icosphere it jitters.
 */
public class GeometryTest {

    /**
     * Counts each undirected edge of the triangles in indices[0..count).
     */
    private static Map<Long, Integer> edges(short[] indices, int count) {
        Map<Long, Integer> edges = new HashMap<Long, Integer>();
        for (int i = 0; i < count; i += 3) {
            for (int e = 0; e < 3; e++) {
                int a = indices[i + e] & 0xffff, b = indices[i + (e + 1) % 3] & 0xffff;
                edges.merge((long) Math.min(a, b) << 16 | Math.max(a, b), 1, Integer::sum);
            }
        }
        return edges;
    }

    @Test
    public void blobFieldIsClosed() {
        BlobDensityField field = new BlobDensityField(5);
        Material material = new Material(null, null);
        field.setMaterial(material);
        Mesh mesh = (Mesh) field.constraints.value;
        assertSame(material, mesh.material);
        for (int frame = 0; frame < 3; frame++) {
            field.advanceCenters();
            field.resetFrame(15F);
            assertTrue(mesh.indexCount > 100);
            assertEquals(0, mesh.indexCount % 3);
            for (Map.Entry<Long, Integer> edge : edges(mesh.indices, mesh.indexCount).entrySet()) {
                assertEquals("edge " + Long.toHexString(edge.getKey()), 2, edge.getValue().intValue());
            }
            // Each vertex lies on a grid edge where the density, linear along the edge, is 15.
            for (int i = 0; i < mesh.indexCount; i++) {
                SkinVertex v = mesh.vertices[mesh.indices[i]];
                int x = (int) v.x, y = (int) v.y, z = (int) v.z;
                float f = v.x - x + v.y - y + v.z - z;
                int dx = v.x > x ? 1 : 0, dy = v.y > y ? 1 : 0, dz = v.z > z ? 1 : 0;
                assertTrue(dx + dy + dz <= 1);
                float d0 = field.sampleDensity(x, y, z), d1 = field.sampleDensity(x + dx, y + dy, z + dz);
                assertEquals(15F, d0 + f * (d1 - d0), 1e-2F);
            }
        }
    }

    @Test
    public void icosphereVertexCount() {
        IcosphereShape shape = new IcosphereShape(2, 15F, null);
        Mesh mesh = (Mesh) shape.constraints.value;
        // 20 * 4^2 triangles share 10 * 4^2 + 2 vertices once the split edges merge.
        assertEquals(162, mesh.vertices.length);
        assertEquals(320, mesh.faces.length);
        for (int count : edges(mesh.indices, mesh.indexCount).values()) assertEquals(2, count);
        for (int i = 0; i < mesh.vertices.length; i++) {
            assertEquals(1F, mesh.vertices[i].position.length(), 1e-4F);
            assertEquals(15F, mesh.vertices[i].length(), 1e-3F);
        }
        // Faces wind outwards: each plane's normal points away from the centre.
        for (int i = 0; i < mesh.faces.length; i++) assertTrue(mesh.faces[i].distance < 0);
    }

    /** A seed in cell 30 would sample cell 32, past the grid. */
    @Test
    public void marchAtTopCellStaysInGrid() {
        BlobDensityField field = new BlobDensityField(5);
        field.marchAt(1.15F, 0F, 0F, 15F);
        assertEquals(0, field.vertexCount);
    }

    /** Scale applies along the model's own axes, before rotation. */
    @Test
    public void transformScalesBeforeRotating() {
        TransformParams t = new TransformParams();
        t.rotZ = (float) Math.PI / 2;
        t.scaleX = 2F;
        Vec3 p = Matrix4.fromTransformParams(t).transformPoint(new Vec3(1F, 0F, 0F));
        assertEquals(2F, p.length(), 1e-5F);
    }
}
