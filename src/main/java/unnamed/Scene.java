/*
 * Loads a keyword-based text scene into a tree of bones holding meshes, plus lists of camera and
 * light objects, then bakes per-vertex diffuse light. parse reads lines, finds each star-prefixed
 * keyword, maps it through KEYWORD_IDS to an index and runs the matching case, which reads its
 * values through the shared line and linePos cursor helpers. Handlers rely on earlier keywords in
 * file order: counts before lists, a mesh before its faces, MESH_FACE before MESH_TFACE. After
 * parse, evaluateScene walks the tree, composing transforms and re-expressing lights per node
 * before applyShading writes bakedLight.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Scene
{
    /**
     * A keyword's position in this array is its id, and parse switches on those ids, so inserting
     * or reordering entries changes which handler runs; entries with no case, such as BITMAP, are
     * looked up and then ignored.
     */
    private static final String[] KEYWORDS = {
        "MATERIAL_COUNT", "MATERIAL",
        "MATERIAL_AMBIENT", "MATERIAL_DIFFUSE", "MATERIAL_SPECULAR",
        "BITMAP",
        "GEOMOBJECT", "NODE_TM", "TM_ROW0", "TM_ROW1", "TM_ROW2", "TM_ROW3",
        "MESH", "MESH_NUMVERTEX", "MESH_NUMFACES",
        "MESH_VERTEX_LIST", "MESH_VERTEX", "MESH_FACE_LIST", "MESH_FACE",
        "MESH_NUMTVERTEX", "MESH_TVERTLIST", "MESH_TVERT",
        "MESH_NUMTVFACES", "MESH_TFACELIST", "MESH_TFACE",
        "MESH_NUMCVERTEX", "MESH_NORMALS", "MESH_FACENORMAL", "MESH_VERTEXNORMAL",
        "MATERIAL_REF",
        "SCENE_ENVMAP",
        "MATERIAL_NAME",
        "CAMERAOBJECT", "CAMERA_NEAR", "CAMERA_FAR", "CAMERA_FOV", "CAMERA_TDIST",
        "CONTROL_BEZIER_POS_KEY", "CONTROL_TCB_ROT_KEY",
        "LIGHTOBJECT", "TM_SCALE", "LIGHT_INTENS", "NODE_NAME",
    };
    private static Hashtable KEYWORD_IDS = new Hashtable(KEYWORDS.length);
    static
    {
        for(int i = 0;i < KEYWORDS.length;i++) KEYWORD_IDS.put(KEYWORDS[i], new Integer(i));
    }
    
    /**
     * Meshes fall back to the "default" entry, and keep a null material if it is absent.
     */
    public Hashtable materialsByName;
    public Bone root = new Bone();
    /**
     * Top-level bones pushed by GEOMOBJECT, newest first; parse hands this list to root.children2
     * at the end.
     */
    public ListNode nodeStack;
    public Vector objects = new Vector();
    public Vector lights = new Vector();
    /**
     * Running total of MESH_NUMFACES values over all meshes; parse never resets it.
     */
    public int vertexBase;
    /**
     * Current line and read position shared by the read helpers, each of which advances linePos
     * past what it consumed.
     */
    public String line;
    public int linePos;
    public String pendingName;
    private Perspective currentObject;
    private Light currentLight;
    /**
     * While evaluateNode runs, rootTransform is the visited node's composed transform and
     * worldTransform its inverse.
     */
    public Matrix4 rootTransform = new Matrix4();
    public Matrix4 worldTransform;
    public int[] pixelsOverride;
    public Light[] nodeLights;
    
    public Scene(Hashtable materialsByName)
    {
        this.materialsByName = materialsByName;
    }

    /**
     * With no star left, linePos ends at the line length and the result is false; a star as the
     * last character also gives false.
     */
    public boolean skipPastStar()
    {
        while(linePos < line.length() && line.charAt(linePos++) != '*');
        return linePos < line.length();
    }

    /**
     * Has no length check, so a line ending in blanks throws StringIndexOutOfBoundsException.
     */
    public void skipSpaces()
    {
        while(line.charAt(linePos) == ' ' || line.charAt(linePos) == '\t') linePos++;
    }

    /**
     * Leaves linePos just after the next colon; a line without one throws
     * StringIndexOutOfBoundsException.
     */
    public void skipToColon()
    {
        while(line.charAt(linePos++) != ':');
    }

    /**
     * Makes malformed input fail as an IOException; a null array, whose list line has not been
     * read yet, fails too.
     */
    private static int checkIndex(int index, Object[] array)
        throws IOException
    {
        if(array == null || index < 0 || index >= array.length) throw new IOException("index out of range: " + index);
        return index;
    }

    /**
     * Rejects negative counts before they size an array, where they would throw
     * NegativeArraySizeException.
     */
    private static int checkCount(int count)
        throws IOException
    {
        if(count < 0) throw new IOException("negative count: " + count);
        return count;
    }

    /**
     * Counts leading digits, minus signs and dots, so "-1.25:" gives 5; the span's form is not
     * checked.
     */
    public int numberLength(String token)
    {
        int i;
        for(i = 0;i < token.length() && ((token.charAt(i) >= '0' && token.charAt(i) <= '9') || token.charAt(i) == '-' || token.charAt(i) == '.');i++);
        return i;
    }

    /**
     * For " -12 A:" it skips the blank, parses -12 and leaves linePos on the following space; an
     * empty span or one with a dot makes parseInt throw NumberFormatException.
     */
    public int readInt()
    {
        skipSpaces();
        String s = line.substring(linePos, line.length());
        int length = numberLength(s);
        int result = Integer.parseInt(s.substring(0, length));
        linePos += length;
        return result;
    }

    /**
     * Same scan as readInt, so "0.5\t1.0" yields 0.5 and leaves linePos at the tab for the next
     * read.
     */
    public float readFloat()
    {
        skipSpaces();
        String s = line.substring(linePos, line.length());
        int length = numberLength(s);
        float result = Float.valueOf(s.substring(0, length)).floatValue();
        linePos += length;
        return result;
    }

    /**
     * For *NODE_NAME "Box01" it returns Box01 and leaves linePos after the closing quote; a
     * missing quote throws StringIndexOutOfBoundsException.
     */
    public String readQuoted()
    {
        while(line.charAt(linePos++) != '"');
        int end = linePos;
        while(line.charAt(end++) != '"');
        String result = line.substring(linePos, end - 1);
        linePos = end;
        return result;
    }

    /**
     * Always returns 0; the locals below carry state from earlier keywords to the handlers that
     * follow.
     */
    public int parse(DataInputStream input)
        throws IOException
    {
        Material[] materials = null;
        int materialIndex = 0;
        Mesh currentMesh2 = null;
        Bone currentBone = null;
        int numMaterials = 0;
        int numVertices = 0;
        int numFaces2 = 0;
        int numTexVertices = 0;
        Vec3[] vertices = null;
        VertexGroup[] currentFaces = null;
        Vec3[] texVertices = null;
        int vertexBase2 = 0;
        SkinVertex[] currentMesh = null;
        VertexGroup currentFace = null;
        Matrix4 currentTransform = new Matrix4();
        currentTransform.setIdentity();
        Matrix4 inverseTransform = new Matrix4();
        inverseTransform.setIdentity();
        NamedGroup currentPart = null;
        line = "";
        linePos = 0;
    
        while(true)
	{
            String keyword;
            Object identifier;
            // A new line is read only once the current one is used up, so several keywords on one
            // line are each handled.
            if(linePos >= line.length())
            {
                line = input.readLine();
                if(line == null) break;
                linePos = 0;
            }
            // With no star left, the lookup finds nothing and the next pass reads a new line.
            skipPastStar();
            int end = linePos;
            while(end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t') end++;
            keyword = line.substring(linePos, end);
            linePos = end;
            identifier = KEYWORD_IDS.get(keyword);
            if(identifier == null) continue;
    
            {
		switch(((Integer)identifier).intValue())
		{
		case 0:
                    {
			// MATERIAL_COUNT: each slot holds the default material until MATERIAL_NAME replaces
			// it.
			numMaterials = checkCount(readInt());
			materials = new Material[numMaterials];
			for(int i = 0;i < numMaterials;i++) materials[i] = (Material) materialsByName.get("default");
                    }
                    break;

		case 1:
                    {
			// MATERIAL: selects the slot a later MATERIAL_NAME fills.
			materialIndex = checkIndex(readInt(), materials);
			// bounds-checks the index against the material table
			Material material = materials[materialIndex];
                    }
			break;

                case 7:
                    {
                        // NODE_TM: a fresh matrix is attached to the current part, so the
                        // following TM_ROW lines fill that part's transform; before any object
                        // this throws NullPointerException.
                        currentTransform = new Matrix4();
                        currentPart.transform = currentTransform;
                        currentTransform.setIdentity();
                    }
                    break;

		case 6:
                    {
                        // GEOMOBJECT: the new bone goes on the front of nodeStack, so top-level
                        // bones end in reverse file order; inverseTransform is reset so vertices
                        // are not mapped by the previous object's matrix.
                        ListNode node = new ListNode();
                        currentBone = new Bone();
                        currentPart = currentBone;
                        node.value = currentBone;
                        node.next = nodeStack;
                        nodeStack = node;
                        inverseTransform.setIdentity();
                    }
                    break;
    
		case 8:
			// TM_ROW0 to TM_ROW3 write columns 0 to 2 of their row; column 3 is not written here.
			currentTransform.elements[Matrix4.index(0, 0)] = readFloat();
			currentTransform.elements[Matrix4.index(0, 1)] = readFloat();
			currentTransform.elements[Matrix4.index(0, 2)] = readFloat();
			break;
    
		case 28:
                    {
                        // MESH_VERTEXNORMAL: finds the corner of the face chosen by
                        // MESH_FACENORMAL whose vertex index matches and stores the three floats
                        // in its position; with no match the line is skipped.
                        int index = readInt();
                        int i;
                        for(i = 0;i < 3 && currentFace.indices[i] != index;i++);
                        if(i == 3 || currentFace.indices[i] != index) break;
                        SkinVertex v = currentFace.vertices[i];
                        v.position.x = readFloat();
                        v.position.y = readFloat();
                        v.position.z = readFloat();
                    }
                    break;
    
		case 9:
			currentTransform.elements[Matrix4.index(1, 0)] = readFloat();
			currentTransform.elements[Matrix4.index(1, 1)] = readFloat();
			currentTransform.elements[Matrix4.index(1, 2)] = readFloat();
			break;
    
		case 10:
			currentTransform.elements[Matrix4.index(2, 0)] = readFloat();
			currentTransform.elements[Matrix4.index(2, 1)] = readFloat();
			currentTransform.elements[Matrix4.index(2, 2)] = readFloat();
			break;
    
		case 11:
			currentTransform.elements[Matrix4.index(3, 0)] = readFloat();
			currentTransform.elements[Matrix4.index(3, 1)] = readFloat();
			currentTransform.elements[Matrix4.index(3, 2)] = readFloat();
			// TM_ROW3 completes the matrix, so its inverse is taken here and applied to each later
			// MESH_FACE corner.
			inverseTransform = currentTransform.invert();
			break;

		case 12:
                    {
                        // MESH: attaches to the last GEOMOBJECT's bone, which must exist; with no
                        // MATERIAL_COUNT seen it takes the default material now.
                        currentMesh2 = new Mesh();
                        ListNode node = new ListNode();
                        node.value = currentMesh2;
                        if(numMaterials == 0) currentMesh2.material = (Material) materialsByName.get("default");
                        node.next = currentBone.constraints;
                        currentBone.constraints = node;
                    }
                    break;
    
		case 29:
			currentMesh2.material = materials[checkIndex(readInt(), materials)];
			break;
    
		case 13:
			numVertices = checkCount(readInt());
			break;
    
		case 14:
			numFaces2 = checkCount(readInt());
			// The count also sizes the vertex and face arrays built by MESH_FACE_LIST.
			vertexBase += numFaces2;
			break;
    
		case 15:
                    {
                        // MESH_VERTEX_LIST: sized by MESH_NUMVERTEX, which must come first.
                        vertices = new Vec3[numVertices];
                        for(int i = 0;i < numVertices;i++) vertices[i] = new Vec3();
                    }
		    break;
    
		case 16:
                    {
			int index = checkIndex(readInt(), vertices);
			vertices[index].x = readFloat();
			vertices[index].y = readFloat();
			vertices[index].z = readFloat();
                    }
                    break;
    
		case 17:
                    {
                        // MESH_FACE_LIST: each face gets three vertices of its own, so 2 faces
                        // give 6 vertices and indices 0 to 5; the short cast keeps 16 bits, so
                        // 32768 becomes -32768.
                        currentMesh2.allocate(numFaces2 * 3);
                        vertexBase2 = 0;
                        currentMesh = currentMesh2.vertices;
                        currentFaces = new VertexGroup[numFaces2];
                        for(int i = 0;i < numFaces2;i++) currentFaces[i] = new VertexGroup();
                        currentMesh2.setIndexCount(numFaces2 * 3);
                        for(int i = 0;i < currentMesh2.indices.length;i++) currentMesh2.indices[i] = (short)i;
                    }
		    break;
    
		case 18:
                    {
                        // For *MESH_FACE 0: A: 4 B: 5 C: 6, the first skipToColon passes "0:" and
                        // each loop pass skips a label colon before reading a vertex index.
                        currentFace = currentFaces[checkIndex(readInt(), currentFaces)];
                        skipToColon();
                        for(int i = 0;i < 3;i++)
                        {
                            skipToColon();
                            currentFace.indices[i] = readInt();
                            // The listed vertex, mapped by inverseTransform, is copied into the
                            // next free mesh vertex, so the k-th face line fills vertices 3k to
                            // 3k+2.
                            Vec3 temp = inverseTransform.transformPoint(vertices[checkIndex(currentFace.indices[i], vertices)]);
                            checkIndex(vertexBase2, currentMesh);
                            currentMesh[vertexBase2] = new SkinVertex();
                            currentMesh[vertexBase2].x = temp.x;
                            currentMesh[vertexBase2].y = temp.y;
                            currentMesh[vertexBase2].z = temp.z;
                            currentFace.vertices[i] = currentMesh[vertexBase2++];
                        }
                    }
		    break;
    
		case 19:
			numTexVertices = checkCount(readInt());
			break;
    
		case 20:
                    {
                        texVertices = new Vec3[numTexVertices];
                        for(int i = 0;i < numTexVertices;i++) texVertices[i] = new Vec3();
                    }
		    break;
    
		case 21:
                    {
                        int index = checkIndex(readInt(), texVertices);
                        texVertices[index].x = readFloat();
                        texVertices[index].y = readFloat();
                        texVertices[index].z = readFloat();
                    }
		    break;
    
		case 24:
                    {
                        // MESH_TFACE: needs corners built by MESH_FACE; only texture slot 0 is
                        // set, and v is flipped, so a y of 0.25 gives 0.75.
                        currentFace = currentFaces[checkIndex(readInt(), currentFaces)];
                        for(int i = 0;i < 3;i++)
                        {
                            int index = checkIndex(readInt(), texVertices);
                            currentFace.vertices[i].texU[0] = texVertices[index].x;
                            currentFace.vertices[i].texV[0] = 1.0f - texVertices[index].y;
                        }
                    }
		    break;
    
		case 27:
			// Only selects the face that later MESH_VERTEXNORMAL lines update.
			currentFace = currentFaces[checkIndex(readInt(), currentFaces)];
			break;
    
		case 31:
                    {
                        // MATERIAL_NAME: an unknown name keeps the default in that slot.
                        Object material = materialsByName.get(readQuoted());
                        if(material != null) materials[materialIndex] = (Material)material;
                    }
                    break;
    
		case 32:
                    {
                        // CAMERAOBJECT: becomes the current part, so later NODE_TM, key and
                        // NODE_NAME lines apply to it.
                        currentObject = new Perspective();
                        objects.addElement(currentObject);
                        currentPart = currentObject;
                    }
                    break;
    
		case 33:
			currentObject.znear = readFloat();
			break;
    
		case 34:
			currentObject.zfar = readFloat();
			break;
    
		case 35:
			currentObject.fov = readFloat();
			break;
    
		case 36:
			currentObject.aspect = readFloat();
			break;
    
		case 37:
                    {
                        // Reads an integer, nine floats for the point and two tangents, then an
                        // integer flags value.
                        PositionKey key = new PositionKey();
                        key.value = readInt();
                        key.value2.x = readFloat();
                        key.value2.y = readFloat();
                        key.value2.z = readFloat();
                        key.inTangent.x = readFloat();
                        key.inTangent.y = readFloat();
                        key.inTangent.z = readFloat();
                        key.outTangent.x = readFloat();
                        key.outTangent.y = readFloat();
                        key.outTangent.z = readFloat();
                        key.flags = readInt();
                        currentPart.children.addElement(key);
                    }
		    break;
    
		case 38:
                    {
                        RotationKey key = new RotationKey();
                        key.value = readInt();
                        key.axis.x = readFloat();
                        key.axis.y = readFloat();
                        key.axis.z = readFloat();
                        key.angle = readFloat();
                        key.tension = readFloat();
                        key.continuity = readFloat();
                        key.bias = readFloat();
                        key.easeIn = readFloat();
                        key.easeOut = readFloat();
                        // Rotation keys go into parts, position keys into children.
                        currentPart.parts.addElement(key);
                    }
		    break;
    
		case 39:
                    {
                        // LIGHTOBJECT: its NODE_TM supplies the transform evaluateNode reads.
                        currentLight = new SmoothLight();
                        lights.addElement(currentLight);
                        currentPart = currentLight;
                    }
                    break;
    
		case 40:
                    // TM_SCALE keeps the largest component for bone parts; 1, 2.5 and 0.5 give
                    // 2.5.
                    if(!(currentPart instanceof Bone)) break;
                    currentBone.weight = Math.max(readFloat(), Math.max(readFloat(), readFloat()));
                    break;
    
		case 41:
			currentLight.intensity = readFloat();
			break;
    
		case 42:
			currentPart.name = readQuoted();
			break;
                }
            }
        }
    
        // Meshes still lacking a material then get the default.
        root.children2 = nodeStack;
        resolveMaterials(root);
        return 0;
    }

    public void resolveMaterials(Bone bone)
    {
        for(ListNode node = bone.constraints;node != null;node = node.next)
	{
            Mesh mesh = (Mesh)node.value;
            if(mesh.material == null) mesh.material = (Material) materialsByName.get("default");
        }
        for(ListNode node = bone.children2;node != null;node = node.next) resolveMaterials((Bone) node.value);
    }

    public void evaluateScene()
    {
        // Identity is its own inverse, so one matrix serves both fields.
        rootTransform.setIdentity();
        worldTransform = rootTransform;
        evaluateNode(root);
    }

    public void evaluateNode(Bone bone)
    {
        // The recursion overwrites both fields, so they are restored at the end and each sibling
        // starts from the same parent transform.
        Matrix4 parentTransform = rootTransform;
        Matrix4 parentInverse = worldTransform;
        if(bone.transform != null)
	{
            rootTransform = bone.transform.multiply(rootTransform);
            worldTransform = rootTransform.invert();
        }
        // Lights are re-expressed in each node's space, so nodeLights always matches the node
        // being shaded.
        nodeLights = new Light[lights.size()];
        for(int i = 0;i < lights.size();i++)
	{
            Light light = (Light) lights.elementAt(i);
            // Position comes from elements 12 to 14 of the light's transform, which must therefore
            // be set.
            light.position = new Vec3(light.transform.elements[12], light.transform.elements[13], light.transform.elements[14]);
            nodeLights[i] = light.transformed(worldTransform);
        }

        // Meshes are shaded before recursing, since each child replaces nodeLights.
        for(ListNode node = bone.constraints;node != null;node = node.next) applyShading((Mesh)node.value);
        for(ListNode node = bone.children2;node != null;node = node.next) evaluateNode((Bone) node.value);
        rootTransform = parentTransform;
        worldTransform = parentInverse;
    }

    public void applyShading(Mesh mesh)
    {
        // Needs nodeLights from evaluateNode and a non-null material.
        SkinVertex[] vertices = mesh.vertices;
        Material material = mesh.material;
        for(int i = 0;i < vertices.length;i++)
	{
            SkinVertex vertex = vertices[i];
            float totalLight = 0.0f;
            for(int j = 0;j < nodeLights.length;j++) totalLight += nodeLights[j].diffuse(vertex);
            // This is the sum of the lights' diffuse terms times the material intensity, truncated
            // toward zero; terms 1.5 and 2 with intensity 4 give 14. With no lights it is 0.
            vertex.bakedLight = (int)(totalLight * material.intensity);
        }
    }
}
