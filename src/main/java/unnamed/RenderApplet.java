/*
 * Software 3D renderer that draws into the applet's pixel array with a matching depth buffer.
 * renderScene has traverseNode walk a Bone tree, cull it against frustum planes and file meshes
 * into DrawState entries on stateStack, each holding the world, light and view transforms in
 * effect. renderFrame then draws each state's opaque meshes directly, collects faces of non-opaque
 * meshes into RenderPass objects, radix-sorts them by a depth key and draws them in flushPolygons.
 * Current transforms, lights and camera live in fields that each step swaps in and restores; a
 * null worldTransform makes the next traversal rebuild the matrix chain, and onInit must run first
 * because it allocates the buffers.
 */
package unnamed;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import elrerix.ElreRix;

import ralrodor.RalroDor;

public abstract class RenderApplet extends AnimatedApplet {

    /**
     * Same length as pixels; applyMaterial hands it to every triangle renderer, and
     * fillDepthBuffer resets it.
     */
    public int[] depthBuffer;
    public int[] frameBuffer;
    public Texture[] textures = new Texture[8];
    /**
     * Passed to the vertex renderer as its ambient term on every applyMaterial.
     */
    public int ambientLight = 256;
    /**
     * Row width given to the triangle renderer, copied from width in onInit.
     */
    public int width2;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Six planes set only by updateMatrices; classifyBounds reads them during traversal.
     */
    public Plane[] frustumPlanes;
    public ElreRix renderer;
    public RalroDor triangleRenderer;
    public Matrix4 baseMatrix;
    public Matrix4 projectionMatrix;
    public Matrix4 viewProjection;
    public Matrix4 viewMatrix;
    public Matrix4 worldMatrix;
    public Matrix4 worldTransform;
    public Matrix4 lightTransform;
    public Matrix4 spareTransform;
    public Matrix4 viewTransform;
    public Matrix4 modelViewProjection;
    public Vec3 cameraPosition;
    /**
     * Scene lights; each state draw builds transformedObjects from them through that state's
     * lightTransform.
     */
    public Light[] objects;
    public Light[] transformedObjects;
    /**
     * DrawState entries in traversal order with the root state first; renderFrame walks them in
     * that order in both passes.
     */
    public Vector stateStack;
    public DrawState rootState;
    public float viewScale;
    public float clipDistance;
    /**
     * Multiplies the back-face test; renderFrame sets it to zero while collecting non-opaque
     * faces.
     */
    protected float faceSign;
    public Vector sortedPolygons;

    public RenderApplet() {
        this.objects = new Light[0];
        this.stateStack = new Vector();
        this.rootState = new DrawState();
        this.viewScale = 1.0f;
        this.clipDistance = 100.0f;
        this.faceSign = 1.0f;
        this.sortedPolygons = new Vector();
    }

    /**
     * Slots 0 to 3 select base, projection, view and world matrices; any other index returns with
     * no effect. A valid slot nulls worldTransform so the next traverseNode rebuilds the chain
     * through updateMatrices.
     */
    public void setMatrix(int index, Matrix4 matrix) {
        switch (index) {
            case 0: {
                this.baseMatrix = matrix;
                break;
            }
            case 1: {
                this.projectionMatrix = matrix;
                break;
            }
            case 2: {
                this.viewMatrix = matrix;
                break;
            }
            case 3: {
                this.worldMatrix = matrix;
                break;
            }
            default: {
                return;
            }
        }
        this.worldTransform = null;
    }

    public void setViewport(final int x, final int y, final int w, final int h) {
        // Installs an orthographic matrix built from 0, 0, w and h as the world matrix in slot 3.
        this.setMatrix(3, Matrix4.orthographic(0.0f, 0.0f, (float)w, (float)h));
    }

    /**
     * Builds the chain left to right: base times projection, times view, times world, giving
     * worldTransform. lightTransform is the inverse of base and viewTransform the inverse of base
     * times projection. Frustum planes come from the product before the world matrix and are
     * normalized so the plane tests give distances.
     */
    public void updateMatrices() {
        this.viewProjection = this.baseMatrix.multiply(this.projectionMatrix);
        this.modelViewProjection = this.viewProjection.multiply(this.viewMatrix);
        this.worldTransform = this.modelViewProjection.multiply(this.worldMatrix);
        this.lightTransform = this.baseMatrix.invert();
        this.viewTransform = this.viewProjection.invert();
        this.frustumPlanes = this.extractFrustumPlanes(this.modelViewProjection, true);
    }

    @Override
    public void onInit() {
        // The buffers are sized from super.pixels, which is read only after super.onInit has run.
        super.onInit();
        this.width2 = super.width;
        this.depthBuffer = new int[super.pixels.length];
        this.frameBuffer = new int[super.pixels.length];
        this.clipX = 0;
        this.clipY = 0;
        this.clipWidth = super.width;
        this.clipHeight = super.height;
        this.setViewport(0, 0, super.width, super.height);
        (this.worldTransform = new Matrix4()).setIdentity();
        this.baseMatrix = this.worldTransform;
        this.projectionMatrix = this.worldTransform;
        this.viewProjection = this.worldTransform;
        this.viewMatrix = this.worldTransform;
        this.lightTransform = this.worldTransform;
        this.spareTransform = this.worldTransform;
        this.viewTransform = this.worldTransform;
        this.modelViewProjection = this.worldTransform;
        this.rootState.worldTransform = this.worldTransform;
        this.rootState.lightTransform = this.lightTransform;
        this.rootState.viewTransform = this.viewTransform;
    }

    /**
     * Passing zero sizes loads the image at its own size rounded up as in loadTextureImage.
     */
    public Texture loadImage2(final String s) {
        return this.loadScaledImage(s, 0, 0);
    }

    /**
     * The path is resolved against the applet's code base; a malformed URL is printed and gives
     * null.
     */
    public Texture loadScaledImage(final String s, final int n, final int n2) {
        try {
            return this.loadTextureImage(new URL(this.getCodeBase(), s), n, n2);
        }
        catch (MalformedURLException e) {
            System.out.println(e);
            return null;
        }
    }

    /**
     * When both requested sizes are zero, each side becomes 1 shifted left by one more than
     * Texture.log2 of the size minus one; otherwise the given sizes are used as they are, even if
     * only one is zero. Pixels are resampled only when the target size differs from the image's.
     */
    public Texture loadTextureImage(final URL url, final int newWidth, final int newHeight) {
        final Texture texture = new Texture();
        final Image image = this.loadImage(url);
        final int width = image.getWidth(this);
        final int height = image.getHeight(this);
        int n;
        int newHeight2;
        if (newWidth == 0 && newHeight == 0) {
            n = 1 << Texture.log2(width - 1) + 1;
            newHeight2 = 1 << Texture.log2(height - 1) + 1;
        }
        else {
            n = newWidth;
            newHeight2 = newHeight;
        }
        texture.setWidth(n);
        texture.setHeight(newHeight2);
        final int[] grabPixels = this.grabPixels2(image);
        if (n == width && newHeight2 == height) {
            texture.data = grabPixels;
        }
        else {
            texture.data = this.resample(grabPixels, width, height, n, newHeight2);
        }
        return texture;
    }

    public void renderFrame() {
        // Every opaque mesh of every state is drawn before any non-opaque face is collected, so
        // the sorted faces are drawn over a finished opaque pass.
        for (int i = 0; i < this.stateStack.size(); ++i) {
            this.drawStateOpaque((DrawState)this.stateStack.elementAt(i));
        }
        final float faceSign = this.faceSign;
        // With faceSign at zero the back-face product is zero and passes for any finite value, so
        // non-opaque faces are kept from both sides; the saved sign is put back after drawing.
        this.faceSign = 0.0f;
        this.sortedPolygons.removeAllElements();
        for (int j = 0; j < this.stateStack.size(); ++j) {
            this.drawStateTransparent((DrawState)this.stateStack.elementAt(j));
        }
        this.flushPolygons();
        this.faceSign = faceSign;
    }

    /**
     * Swaps in the state's transforms, takes the camera position from entries (3,0) to (3,2) of
     * its viewTransform, and fills transformedObjects with each light passed through
     * transformed(lightTransform) with that camera as eye; the caller's transforms come back at
     * the end. Meshes from nodes crossing a frustum plane go with flag true, which drawFaces maps
     * to draw3DTriangle; the rest reach draw3DTriangleClipped.
     */
    public void drawStateOpaque(final DrawState state) {
        final Matrix4 worldTransform = this.worldTransform;
        final Matrix4 lightTransform = this.lightTransform;
        final Matrix4 viewTransform = this.viewTransform;
        this.worldTransform = state.worldTransform;
        this.lightTransform = state.lightTransform;
        this.viewTransform = state.viewTransform;
        this.cameraPosition = new Vec3(this.viewTransform.elements[Matrix4.index(3, 0)], this.viewTransform.elements[Matrix4.index(3, 1)], this.viewTransform.elements[Matrix4.index(3, 2)]);
        this.transformedObjects = new Light[this.objects.length];
        for (int i = 0; i < this.objects.length; ++i) {
            this.transformedObjects[i] = this.objects[i].transformed(this.lightTransform);
            this.transformedObjects[i].eye = this.cameraPosition;
        }
        for (int j = 0; j < state.clippedOpaque.size(); ++j) {
            this.drawFaces((Mesh)state.clippedOpaque.elementAt(j), true);
        }
        for (int k = 0; k < state.opaque.size(); ++k) {
            this.drawFaces((Mesh)state.opaque.elementAt(k), false);
        }
        this.worldTransform = worldTransform;
        this.lightTransform = lightTransform;
        this.viewTransform = viewTransform;
    }

    /**
     * Same setup as drawStateOpaque, but here the faces of the transparent meshes are only
     * collected into sortedPolygons.
     */
    public void drawStateTransparent(final DrawState state) {
        final Matrix4 worldTransform = this.worldTransform;
        final Matrix4 lightTransform = this.lightTransform;
        final Matrix4 viewTransform = this.viewTransform;
        this.worldTransform = state.worldTransform;
        this.lightTransform = state.lightTransform;
        this.viewTransform = state.viewTransform;
        this.cameraPosition = new Vec3(this.viewTransform.elements[Matrix4.index(3, 0)], this.viewTransform.elements[Matrix4.index(3, 1)], this.viewTransform.elements[Matrix4.index(3, 2)]);
        this.transformedObjects = new Light[this.objects.length];
        for (int i = 0; i < this.objects.length; ++i) {
            this.transformedObjects[i] = this.objects[i].transformed(this.lightTransform);
            this.transformedObjects[i].eye = this.cameraPosition;
        }
        for (int j = 0; j < state.clippedTransparent.size(); ++j) {
            this.collectFaces((Mesh)state.clippedTransparent.elementAt(j), true);
        }
        for (int k = 0; k < state.transparent.size(); ++k) {
            this.collectFaces((Mesh)state.transparent.elementAt(k), false);
        }
        this.worldTransform = worldTransform;
        this.lightTransform = lightTransform;
        this.viewTransform = viewTransform;
    }

    /**
     * The stack starts with rootState alone, its mesh lists emptied. traverseNode adds a state per
     * transformed bone and restores rootState before returning.
     */
    public void renderScene(final Bone bone) {
        this.rootState.clippedOpaque.removeAllElements();
        this.rootState.opaque.removeAllElements();
        this.rootState.clippedTransparent.removeAllElements();
        this.rootState.transparent.removeAllElements();
        this.stateStack.removeAllElements();
        this.stateStack.addElement(this.rootState);
        this.traverseNode(bone);
        this.renderFrame();
    }

    /**
     * A node fully outside one frustum plane is skipped along with all its children. Meshes go to
     * one of four lists by whether the node crosses a plane and whether the mesh's
     * material.opaque is set.
     */
    public void traverseNode(final Bone bone) {
        // The matrix chain and planes are rebuilt lazily here after any setMatrix call.
        if (this.worldTransform == null) {
            this.updateMatrices();
        }
        // The same planes are used at every depth of the tree; a result of 2 drops the node and
        // all its children.
        final int classifyBounds = this.classifyBounds(this.frustumPlanes, bone);
        if (classifyBounds == 2) {
            return;
        }
        final boolean b = classifyBounds != 0;
        final Matrix4 worldTransform = this.worldTransform;
        final Matrix4 lightTransform = this.lightTransform;
        final Matrix4 viewTransform = this.viewTransform;
        final DrawState rootState = this.rootState;
        // rootState is the state currently being filled, not only the root; it takes the
        // transforms now in effect, so the root state picks up matrices rebuilt by updateMatrices
        // above.
        this.rootState.worldTransform = this.worldTransform;
        this.rootState.lightTransform = this.lightTransform;
        this.rootState.viewTransform = this.viewTransform;
        // A bone with its own transform opens a new state: worldTransform is premultiplied by it
        // and the light and view transforms are postmultiplied by its inverse. Bones without one
        // add their meshes to the parent's state.
        if (bone.transform != null) {
            this.rootState = new DrawState();
            this.stateStack.addElement(this.rootState);
            this.worldTransform = bone.transform.multiply(this.worldTransform);
            final Matrix4 invert = bone.transform.invert();
            this.lightTransform = this.lightTransform.multiply(invert);
            this.viewTransform = this.viewTransform.multiply(invert);
            this.rootState.worldTransform = this.worldTransform;
            this.rootState.lightTransform = this.lightTransform;
            this.rootState.viewTransform = this.viewTransform;
        }
        for (ListNode listNode = bone.constraints; listNode != null; listNode = listNode.next) {
            final Mesh mesh = (Mesh)listNode.value;
            if (b) {
                if (mesh.material.opaque) {
                    this.rootState.clippedOpaque.addElement(mesh);
                }
                else {
                    this.rootState.clippedTransparent.addElement(mesh);
                }
            }
            else if (mesh.material.opaque) {
                this.rootState.opaque.addElement(mesh);
            }
            else {
                this.rootState.transparent.addElement(mesh);
            }
        }
        for (ListNode children2 = bone.children2; children2 != null; children2 = children2.next) {
            this.traverseNode((Bone)children2.value);
        }
        // Restores the caller's state and transforms so each sibling starts from the parent's
        // values.
        this.rootState = rootState;
        this.worldTransform = worldTransform;
        this.lightTransform = lightTransform;
        this.viewTransform = viewTransform;
    }

    /**
     * Points renderer and triangleRenderer at the material's own instances and loads them with the
     * current transforms, lights, camera, buffers and clip rectangle, so it must run after a
     * state's transforms and lights are swapped in.
     */
    public void applyMaterial(final Material material) {
        this.renderer = material.core;
        this.renderer.material = material;
        this.renderer.maxIntensity = material.maxIntensity;
        this.renderer.worldTransform = this.worldTransform;
        this.renderer.iWorldView = this.viewTransform;
        this.renderer.ambient = this.ambientLight;
        this.renderer.lights = this.transformedObjects;
        this.renderer.cam = this.cameraPosition;
        this.triangleRenderer = material.ralroDor;
        this.triangleRenderer.setRenderTarget(this.width2, super.pixels, this.depthBuffer, this.viewScale, this.clipDistance);
        this.triangleRenderer.setClipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        this.triangleRenderer.diffuse = material.diffuse;
        this.triangleRenderer.specular = material.specular;
        this.triangleRenderer.intensity = material.intensity;
        this.triangleRenderer.textures = material.textures;
    }

    public void drawFaces(final Mesh mesh, final boolean b) {
        // Visited marks are cleared so each shared vertex goes through processVertex once per
        // call, however many visible faces use it.
        mesh.clearVisited();
        final SkinVertex[] vertices = mesh.vertices;
        final ClipVertex[] vertexNormals = mesh.vertexNormals;
        final Plane[] faces = mesh.faces;
        this.applyMaterial(mesh.material);
        final Source faceIterator = mesh.createFaceIterator();
        IntTriple node = faceIterator.getNode();
        int n = 0;
        while (node != null) {
            Plane plane;
            if (faces == null) {
                plane = new Plane(vertices[node.components[0]], vertices[node.components[1]], vertices[node.components[2]]);
            }
            else {
                // The face counter n rises for every face, culled or not, so faces[n] stays
                // aligned with the iterator's order.
                plane = faces[n];
            }
            // The camera's signed distance to the face plane, times faceSign, must be
            // non-negative; with faceSign 1, a camera behind the plane skips the face.
            if ((plane.normal.x * this.cameraPosition.x + plane.normal.y * this.cameraPosition.y + plane.normal.z * this.cameraPosition.z + plane.distance) * this.faceSign >= 0.0f) {
                for (int i = 0; i < 3; ++i) {
                    final int n2 = node.components[i];
                    if (!mesh.isVisited(n2)) {
                        this.renderer.processVertex(vertexNormals[n2], vertices[n2]);
                        mesh.markVisited(n2);
                    }
                }
                if (b) {
                    this.triangleRenderer.draw3DTriangle(vertexNormals[node.components[0]], vertexNormals[node.components[1]], vertexNormals[node.components[2]]);
                }
                else {
                    this.triangleRenderer.draw3DTriangleClipped(vertexNormals[node.components[0]], vertexNormals[node.components[1]], vertexNormals[node.components[2]]);
                }
            }
            node = faceIterator.getNode();
            ++n;
        }
    }

    public final void fillDepthBuffer(final int value) {
        for (int i = 0; i < this.depthBuffer.length; ++i) {
            this.depthBuffer[i] = value;
        }
    }

    /**
     * Each plane takes the entries index(0..3, 3) and adds or subtracts index(0..3, 0) for planes
     * 0 and 1, index(0..3, 1) for planes 2 and 3, and index(0..3, 2) for plane 5; plane 4 uses
     * index(0..3, 2) alone. Normalizing when b is true turns the plane test into a true distance,
     * which classifyBounds compares with a radius.
     */
    public Plane[] extractFrustumPlanes(final Matrix4 matrix4, final boolean b) {
        final Plane[] array = new Plane[6];
        array[0] = new Plane(matrix4.elements[Matrix4.index(0, 3)] + matrix4.elements[Matrix4.index(0, 0)], matrix4.elements[Matrix4.index(1, 3)] + matrix4.elements[Matrix4.index(1, 0)], matrix4.elements[Matrix4.index(2, 3)] + matrix4.elements[Matrix4.index(2, 0)], matrix4.elements[Matrix4.index(3, 3)] + matrix4.elements[Matrix4.index(3, 0)]);
        array[1] = new Plane(matrix4.elements[Matrix4.index(0, 3)] - matrix4.elements[Matrix4.index(0, 0)], matrix4.elements[Matrix4.index(1, 3)] - matrix4.elements[Matrix4.index(1, 0)], matrix4.elements[Matrix4.index(2, 3)] - matrix4.elements[Matrix4.index(2, 0)], matrix4.elements[Matrix4.index(3, 3)] - matrix4.elements[Matrix4.index(3, 0)]);
        array[2] = new Plane(matrix4.elements[Matrix4.index(0, 3)] - matrix4.elements[Matrix4.index(0, 1)], matrix4.elements[Matrix4.index(1, 3)] - matrix4.elements[Matrix4.index(1, 1)], matrix4.elements[Matrix4.index(2, 3)] - matrix4.elements[Matrix4.index(2, 1)], matrix4.elements[Matrix4.index(3, 3)] - matrix4.elements[Matrix4.index(3, 1)]);
        array[3] = new Plane(matrix4.elements[Matrix4.index(0, 3)] + matrix4.elements[Matrix4.index(0, 1)], matrix4.elements[Matrix4.index(1, 3)] + matrix4.elements[Matrix4.index(1, 1)], matrix4.elements[Matrix4.index(2, 3)] + matrix4.elements[Matrix4.index(2, 1)], matrix4.elements[Matrix4.index(3, 3)] + matrix4.elements[Matrix4.index(3, 1)]);
        array[4] = new Plane(matrix4.elements[Matrix4.index(0, 2)], matrix4.elements[Matrix4.index(1, 2)], matrix4.elements[Matrix4.index(2, 2)], matrix4.elements[Matrix4.index(3, 2)]);
        array[5] = new Plane(matrix4.elements[Matrix4.index(0, 3)] - matrix4.elements[Matrix4.index(0, 2)], matrix4.elements[Matrix4.index(1, 3)] - matrix4.elements[Matrix4.index(1, 2)], matrix4.elements[Matrix4.index(2, 3)] - matrix4.elements[Matrix4.index(2, 2)], matrix4.elements[Matrix4.index(3, 3)] - matrix4.elements[Matrix4.index(3, 2)]);
        if (b) {
            for (int i = 0; i < 6; ++i) {
                array[i].normalize();
            }
        }
        return array;
    }

    // 2 = fully outside a plane, 1 = crosses a plane, 0 = fully inside
    public int classifyBounds(final Plane[] array, final Bone bone) {
        // The bound is a sphere at the bone's position with radius length times weight. With
        // radius 2, a distance of -3 to any plane returns 2 at once, a distance of 1 marks a
        // crossing, and distances of 5 to all six planes give 0.
        final Vec3 position = bone.getPosition();
        boolean b = false;
        final float n = bone.getLength() * bone.weight;
        for (int i = 0; i < 6; ++i) {
            final float n2 = array[i].normal.x * position.x + array[i].normal.y * position.y + array[i].normal.z * position.z + array[i].distance;
            if (n2 < -n) {
                return 2;
            }
            b |= (n2 < n);
        }
        return b ? 1 : 0;
    }

    // scales each RGB channel by n / 256
    public void fadeBrightness(final int n) {
        for (int i = 0; i < super.pixels.length; ++i) {
            // Red and blue are scaled together in one multiply and green in another, each masked
            // back to its byte before the shift, and alpha is cleared. With n 128, 0x00FF8040
            // becomes 0x007F4020; n 256 keeps the colour.
            super.pixels[i] = (int)(((super.pixels[i] & 0xFF00FF) * n & 0xFF00FF00) | ((super.pixels[i] & 0xFF00) * n & 0xFF0000)) >>> 8;
        }
    }

    /**
     * Vertices are processed at collection time, under this state's lights and transforms, and
     * flushPolygons later draws the stored vertexNormals entries as they then stand. Each kept
     * face becomes a RenderPass holding its material, the crossing flag and its three vertices,
     * keyed by the sum of their z values.
     */
    public void collectFaces(final Mesh mesh, final boolean b) {
        mesh.clearVisited();
        final SkinVertex[] vertices = mesh.vertices;
        final ClipVertex[] vertexNormals = mesh.vertexNormals;
        final Plane[] faces = mesh.faces;
        this.applyMaterial(mesh.material);
        final Source faceIterator = mesh.createFaceIterator();
        IntTriple node = faceIterator.getNode();
        int n = 0;
        int n2 = 0;
        while (node != null) {
            Plane plane;
            if (faces == null) {
                plane = new Plane(vertices[node.components[0]], vertices[node.components[1]], vertices[node.components[2]]);
            }
            else {
                plane = faces[n];
            }
            if ((plane.normal.x * this.cameraPosition.x + plane.normal.y * this.cameraPosition.y + plane.normal.z * this.cameraPosition.z + plane.distance) * this.faceSign >= 0.0f) {
                final RenderPass renderPass = new RenderPass();
                renderPass.material = mesh.material;
                renderPass.visible = b;
                float n3 = 0.0f;
                for (int i = 0; i < 3; ++i) {
                    final int n4 = node.components[i];
                    if (!mesh.isVisited(n4)) {
                        this.renderer.processVertex(vertexNormals[n4], vertices[n4]);
                        mesh.markVisited(n4);
                    }
                    renderPass.channels[i] = vertexNormals[n4];
                    n3 += vertexNormals[n4].z;
                }
                // turns the float depth sum into an int key that sorts in the same order
                final int floatToIntBits = Float.floatToIntBits(n3);
                // Read as unsigned, 1.0f (0x3F800000) becomes 0xBF800000 and -1.0f (0xBF800000)
                // becomes 0x407FFFFF, so the larger sum gets the larger key, which radixSort's
                // unsigned byte passes keep.
                renderPass.count = (floatToIntBits ^ (floatToIntBits >> 31 | Integer.MIN_VALUE));
                this.sortedPolygons.addElement(renderPass);
            }
            node = faceIterator.getNode();
            ++n;
        }
    }

    /**
     * Draws from the highest key down. Only the per-material fields are set here; the render
     * target and clip rectangle are those set on the same ralroDor while collecting.
     */
    public void flushPolygons() {
        final int size = this.sortedPolygons.size();
        final RenderPass[] array = new RenderPass[size];
        for (int i = 0; i < size; ++i) {
            array[i] = (RenderPass)this.sortedPolygons.elementAt(i);
        }
        // Sorting leaves array ascending by unsigned key, so walking from the end draws the
        // largest depth sum first.
        radixSort(array, size);
        for (int j = size - 1; j >= 0; --j) {
            final RenderPass renderPass = array[j];
            this.triangleRenderer = renderPass.material.ralroDor;
            this.triangleRenderer.diffuse = renderPass.material.diffuse;
            this.triangleRenderer.specular = renderPass.material.specular;
            this.triangleRenderer.textures = renderPass.material.textures;
            if (renderPass.visible) {
                this.triangleRenderer.draw3DTriangle(renderPass.channels[0], renderPass.channels[1], renderPass.channels[2]);
            }
            else {
                this.triangleRenderer.draw3DTriangleClipped(renderPass.channels[0], renderPass.channels[1], renderPass.channels[2]);
            }
        }
    }

    // LSD radix sort on the 32-bit key, one byte per pass; after four passes the result is back in the input array
    public void radixSort(RenderPass[] array, final int n) {
        // One pass over the keys fills all four byte histograms, each count stored one slot above
        // its byte. After the running sums, slot b holds the first output index for byte b: low
        // bytes 0, 0 and 1 give counts 2 and 1 in slots 1 and 2, so byte 0 starts at 0 and byte 1
        // at 2. Slot 256 is left out of the sums because no byte starts after 255.
        final int[][] array2 = new int[4][257];
        RenderPass[] array3 = new RenderPass[n];
        for (int i = 0; i < n; ++i) {
            int n2 = 0;
            int n3 = 0;
            while (n2 < 4) {
                final int n4 = array[i].count >>> n3 & 0xFF;
                final int[] array4 = array2[n2];
                final int n5 = n4 + 1;
                ++array4[n5];
                ++n2;
                n3 += 8;
            }
        }
        for (int j = 0; j < 4; ++j) {
            for (int k = 2; k < 256; ++k) {
                final int[] array5 = array2[j];
                final int n6 = k;
                array5[n6] += array2[j][k - 1];
            }
        }
        int n7 = 0;
        int n8 = 0;
        while (n7 < 4) {
            // Scattering in input order keeps equal bytes in their earlier order, so each
            // higher-byte pass preserves the order set by the lower bytes.
            for (int k = 0; k < n; ++k) {
                final RenderPass[] array6 = array3;
                final int[] array7 = array2[n7];
                final int n9 = array[k].count >>> n8 & 0xFF;
                final int n10 = array7[n9];
                array7[n9] = n10 + 1;
                array6[n10] = array[k];
            }
            final RenderPass[] array8 = array;
            // The buffers swap after every pass; the counts from the first loop stay valid because
            // each pass only reorders the same keys.
            array = array3;
            array3 = array8;
            ++n7;
            n8 += 8;
        }
    }
}
