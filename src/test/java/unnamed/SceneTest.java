/*
 * Feeds small ASE texts through Scene and checks the bone tree it builds. The checks cover
 * materials found by name, face corners merged into shared vertices stored relative to their node,
 * texture v flipped, face planes, light from a light node baked into vertices, and bone lengths.
 * Two further cases cover a face count whose index count passes the largest short, and a material
 * index past MATERIAL_COUNT, which must throw IOException. load supplies the name-to-material
 * table that parse resolves MATERIAL_NAME against.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

/**
 * Loads ASE text the way Engine.parseScene does: Scene.parse, then the root's reset, update and
 * getLength, then evaluateScene.
 */
public class SceneTest {

    /**
     * MATERIAL_COUNT is 2, but only material 0 is defined and the list brace is left open. Each
     * test appends material 1 or a bad entry and closes the list itself.
     */
    private static final String HEADER =
        "*3DSMAX_ASCIIEXPORT\t200\n"
        + "*MATERIAL_LIST {\n"
        + "\t*MATERIAL_COUNT 2\n"
        + "\t*MATERIAL 0 {\n"
        + "\t\t*MATERIAL_NAME \"nothing here\"\n"
        + "\t}\n";

    // A quad at world z = 31 with its node at (10, 20, 30), lit by a light at (10, 20, 41).
    private static final String ASE = HEADER
        + "\t*MATERIAL 1 {\n"
        + "\t\t*MATERIAL_NAME \"red\"\n"
        + "\t\t*MATERIAL_DIFFUSE 1.0 0.0 0.0\n"
        + "\t}\n"
        + "}\n"
        + "*GEOMOBJECT {\n"
        + "\t*NODE_NAME \"Sphere01\"\n"
        + "\t*NODE_TM {\n"
        + "\t\t*NODE_NAME \"Sphere01\"\n"
        + "\t\t*TM_ROW0 1.0000\t0.0000\t0.0000\n"
        + "\t\t*TM_ROW1 0.0000\t1.0000\t0.0000\n"
        + "\t\t*TM_ROW2 0.0000\t0.0000\t1.0000\n"
        + "\t\t*TM_ROW3 10.0000\t20.0000\t30.0000\n"
        + "\t\t*TM_SCALE 1.0000\t2.0000\t0.5000\n"
        + "\t}\n"
        + "\t*MESH {\n"
        + "\t\t*TIMEVALUE 0\n"
        + "\t\t*MESH_NUMVERTEX 4\n"
        + "\t\t*MESH_NUMFACES 2\n"
        + "\t\t*MESH_VERTEX_LIST {\n"
        + "\t\t\t*MESH_VERTEX    0\t10.0000\t20.0000\t31.0000\n"
        + "\t\t\t*MESH_VERTEX    1\t12.0000\t20.0000\t31.0000\n"
        + "\t\t\t*MESH_VERTEX    2\t12.0000\t22.0000\t31.0000\n"
        + "\t\t\t*MESH_VERTEX    3\t10.0000\t22.0000\t31.0000\n"
        + "\t\t}\n"
        + "\t\t*MESH_FACE_LIST {\n"
        + "\t\t\t*MESH_FACE    0:    A:    0 B:    1 C:    2 AB:    1 BC:    1 CA:    0\t *MESH_SMOOTHING 1 \t*MESH_MTLID 0\n"
        + "\t\t\t*MESH_FACE    1:    A:    0 B:    2 C:    3 AB:    0 BC:    1 CA:    1\t *MESH_SMOOTHING 1 \t*MESH_MTLID 0\n"
        + "\t\t}\n"
        + "\t\t*MESH_NUMTVERTEX 4\n"
        + "\t\t*MESH_TVERTLIST {\n"
        + "\t\t\t*MESH_TVERT 0\t0.0000\t0.0000\t0.0000\n"
        + "\t\t\t*MESH_TVERT 1\t1.0000\t0.0000\t0.0000\n"
        + "\t\t\t*MESH_TVERT 2\t1.0000\t0.2500\t0.0000\n"
        + "\t\t\t*MESH_TVERT 3\t0.0000\t0.2500\t0.0000\n"
        + "\t\t}\n"
        + "\t\t*MESH_NUMTVFACES 2\n"
        + "\t\t*MESH_TFACELIST {\n"
        + "\t\t\t*MESH_TFACE 0\t0\t1\t2\n"
        + "\t\t\t*MESH_TFACE 1\t0\t2\t3\n"
        + "\t\t}\n"
        + "\t\t*MESH_NUMCVERTEX 0\n"
        + "\t\t*MESH_NORMALS {\n"
        + "\t\t\t*MESH_FACENORMAL 0\t0.0000\t0.0000\t1.0000\n"
        + "\t\t\t\t*MESH_VERTEXNORMAL 0\t0.0000\t0.0000\t1.0000\n"
        + "\t\t\t\t*MESH_VERTEXNORMAL 1\t0.0000\t0.0000\t1.0000\n"
        + "\t\t\t\t*MESH_VERTEXNORMAL 2\t0.0000\t0.0000\t1.0000\n"
        + "\t\t\t*MESH_FACENORMAL 1\t0.0000\t0.0000\t1.0000\n"
        + "\t\t\t\t*MESH_VERTEXNORMAL 0\t0.0000\t0.0000\t1.0000\n"
        + "\t\t\t\t*MESH_VERTEXNORMAL 2\t0.0000\t0.0000\t1.0000\n"
        + "\t\t\t\t*MESH_VERTEXNORMAL 3\t0.0000\t0.0000\t1.0000\n"
        + "\t\t}\n"
        + "\t}\n"
        + "\t*MATERIAL_REF 1\n"
        + "}\n"
        + "*LIGHTOBJECT {\n"
        + "\t*NODE_NAME \"Omni01\"\n"
        + "\t*LIGHT_TYPE Omni\n"
        + "\t*NODE_TM {\n"
        + "\t\t*NODE_NAME \"Omni01\"\n"
        + "\t\t*TM_ROW0 1.0000\t0.0000\t0.0000\n"
        + "\t\t*TM_ROW1 0.0000\t1.0000\t0.0000\n"
        + "\t\t*TM_ROW2 0.0000\t0.0000\t1.0000\n"
        + "\t\t*TM_ROW3 10.0000\t20.0000\t41.0000\n"
        + "\t\t*TM_SCALE 9.0000\t9.0000\t9.0000\n"
        + "\t}\n"
        + "\t*LIGHT_SETTINGS {\n"
        + "\t\t*LIGHT_COLOR 1.0000\t1.0000\t1.0000\n"
        + "\t\t*LIGHT_INTENS 0.5000\n"
        + "\t}\n"
        + "}\n";

    private static Scene load(String text) throws IOException {
        Hashtable materials = new Hashtable();
        Material def = new Material(null, null);
        Material red = new Material(null, null);
        // 200 is the factor the baked light in loadsMergesAndBakesLight is multiplied by; the
        // material named "nothing here" has no entry in this table.
        red.intensity = 200;
        materials.put("default", def);
        materials.put("red", red);
        Scene scene = new Scene(materials);
        // ISO-8859-1 maps each char of the text to exactly one byte, so the stream carries the ASE
        // text unchanged.
        scene.parse(new DataInputStream(new ByteArrayInputStream(text.getBytes("ISO-8859-1"))));
        return scene;
    }

    @Test
    public void loadsMergesAndBakesLight() throws IOException {
        Scene scene = load(ASE);
        Bone root = scene.root;
        root.reset();
        root.update();
        float length = root.getLength();
        scene.evaluateScene();

        Bone sphere = root.findBone("Sphere01");
        assertNotNull(sphere);
        // The light leaves no bone named Omni01 in the tree, only its effect on bakedLight.
        assertNull(root.findBone("Omni01"));
        assertEquals(2F, sphere.weight, 0F);
        Mesh mesh = (Mesh) sphere.constraints.value;
        assertNull(sphere.constraints.next);
        assertSame(scene.materialsByName.get("red"), mesh.material);

        // Six corners merge into four vertices, stored relative to the node.
        assertEquals(4, mesh.vertices.length);
        assertArrayEquals(new short[] {0, 1, 2, 0, 2, 3}, mesh.indices);
        // World corner minus node origin: (10, 20, 31) - (10, 20, 30) = (0, 0, 1), and (12, 22,
        // 31) gives (2, 2, 1).
        float[][] local = {{0, 0, 1}, {2, 0, 1}, {2, 2, 1}, {0, 2, 1}};
        // v is 1 minus the file's value: a TVERT v of 0 gives 1, and 0.25 gives 0.75.
        float[] u = {0, 1, 1, 0}, v = {1, 1, 0.75F, 0.75F};
        for (int i = 0; i < 4; i++) {
            SkinVertex vertex = mesh.vertices[i];
            assertEquals(local[i][0], vertex.x, 1e-5F);
            assertEquals(local[i][1], vertex.y, 1e-5F);
            assertEquals(local[i][2], vertex.z, 1e-5F);
            assertEquals(1F, vertex.position.z, 0F);
            assertEquals(u[i], vertex.texU[0], 0F);
            assertEquals(v[i], vertex.texV[0], 0F);
            // The light sits at (0, 0, 11) in the node's space: mass 0.5 times the cosine, times
            // the material's width 200.
            float dx = -local[i][0], dy = -local[i][1];
            // From the vertex (2, 2, 1) toward the light, the vector is (-2, -2, 10): cosine 10 /
            // sqrt(108), about 0.962, and 0.5 * 0.962 * 200 is about 96.
            double cosine = 10 / Math.sqrt(dx * dx + dy * dy + 100);
            assertEquals(0.5 * cosine * 200, vertex.bakedLight, 1.0);
        }

        assertEquals(2, mesh.faces.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(0F, mesh.faces[i].normal.x, 0F);
            assertEquals(0F, mesh.faces[i].normal.y, 0F);
            // The normal is not unit length: the edges (2, 0, 0) and (2, 2, 0) cross to (0, 0, 4).
            // The distance is minus the normal dotted with a vertex, -4 * 1.
            assertEquals(4F, mesh.faces[i].normal.z, 1e-5F);
            assertEquals(-4F, mesh.faces[i].distance, 1e-4F);
        }

        // The mesh reaches 3 from its node, which lies sqrt(1400) from the root.
        assertEquals(3F, sphere.getLength(), 1e-5F);
        // The vertex (2, 2, 1) has length sqrt(4 + 4 + 1) = 3, and the node (10, 20, 30) has
        // length sqrt(100 + 400 + 900).
        assertEquals(3 + Math.sqrt(1400), length, 1e-4);
    }

    /** 10923 faces take 32769 indices, past the largest short. */
    @Test
    public void loadsMeshWithManyFaces() throws IOException {
        Scene scene = load("*GEOMOBJECT {\n*MESH {\n*MESH_NUMFACES 10923\n*MESH_FACE_LIST {\n}\n}\n}\n");
        Mesh mesh = (Mesh) ((Bone) scene.root.children2.value).constraints.value;
        // A short stores 32768 as -32768, so the mask reads it back unsigned. The entry holds its
        // own position even though the face list is empty.
        assertEquals(32768, mesh.indices[32768] & 0xffff);
    }

    @Test(expected = IOException.class)
    public void materialIndexOutOfRange() throws IOException {
        // With MATERIAL_COUNT 2 the valid indices are 0 and 1, so index 2 must fail the load.
        load(HEADER + "\t*MATERIAL 2 {\n\t}\n}\n");
    }
}
