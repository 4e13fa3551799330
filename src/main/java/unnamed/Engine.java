/*
 * Runs a scripted demo, timed by audio, on a software frame buffer. initScene reads an XML script;
 * each element is dispatched by its keyword index into name-keyed tables (textures, materials,
 * backgrounds, images, event groups) and time-ordered key lists (layers, cameras, fades, blur).
 * buildTimeline then merges every group's times into one sorted array for the audio player. Each
 * render call draws the current scene, then consumes one timeline entry for each
 * audioPlayer.getCount call that returns other than -1; the entry's group id advances a key list,
 * switches scene, toggles row noise or clears the frame. Post-effects then work in place on the
 * shared pixels array: depth tint, summed-area box blur, sprite and run-length layers, row noise
 * and brightness fade.
 */
package unnamed;

import java.awt.Event;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import elrerix.ElreRix;

import ralrodor.GRalroDor;
import ralrodor.PSpAddBFRalroDor;
import ralrodor.PointSpriteRalroDor;
import ralrodor.RalroDor;

/**
 * Fields and methods used here but not declared, such as pixels, width2, depthBuffer, objects,
 * worldTransform, lightTransform, viewTransform, setMatrix and renderScene, come from
 * RenderApplet; every drawing routine below writes into that shared pixels array.
 */
public class Engine extends RenderApplet
{
    public float initialRange = 100f;
    public float initialSpeed = 25f;
    public float speed = initialSpeed;
    public int steps = 5;
    /**
     * Set in the constructor as speed / steps, which is 25 / 5 = 5.
     */
    public float stepSize;
    public int phase;
    public int repeatCount;
    public ClassLoader classLoader;
    public StreamOpener streamOpener;
    /**
     * Cache of ElreRix instances by name. parseConfig adds each newly loaded name, so later
     * materials naming the same core share one instance.
     */
    public Hashtable tlCores;
    /**
     * Cache of RalroDor instances by name, filled the same way as tlCores.
     */
    public Hashtable triCores;
    /**
     * Textures keyed by their name attribute. Materials look names up here at parse time, so a
     * Texture must come before any Material that refers to it.
     */
    public Hashtable texturesByName;
    /**
     * Gradient textures built by computeGradients, keyed by the source texture's name; each name
     * is converted once and then shared.
     */
    public Hashtable bumpMaps;
    /**
     * Materials by name. initScene adds "default" before the script is read and fetches
     * "mat_metablob" after it.
     */
    public Hashtable configs;
    /**
     * Backgrounds by name, looked up when a Scene element gives a bkgnd attribute.
     */
    public Hashtable backgrounds;
    /**
     * Every NamedGroup2 whose member times go into the timeline, keyed by label: the four built-in
     * groups and one per Event element. A later group with the same label replaces the earlier
     * one, and the earlier group's times are then left out of the timeline.
     */
    public Hashtable trackGroups;
    /**
     * ImageData by name; parseLayerAnim reads a layer's payload from here, so an image must be
     * declared before the LayerAnim that uses it.
     */
    public Hashtable images;
    /**
     * Built-in groups with ids 0 to 3; render switches on these ids to decide which key list an
     * event advances.
     */
    public NamedGroup2 layerGroup;
    public NamedGroup2 cameraGroup;
    public NamedGroup2 fadeGroup;
    public NamedGroup2 satGroup;
    /**
     * Key lists in script order. Each timeline event of a group takes the next key from its list,
     * while the timeline itself is sorted by time, so keys must appear in the script in time order
     * for the two to match.
     */
    public Vector layerKeys;
    public Vector cameraKeys;
    public Vector fadeKeys;
    public Vector satKeys;
    public Vector sceneSequence;
    /**
     * Linked list of LayerKeys being drawn, newest first. render pushes a key on each layer event
     * and unlinks it once elapsed passes its endTime.
     */
    public ListNode activeLayers;
    /**
     * The two consecutive camera keys the view is interpolated between; both entries are null when
     * fewer than two keys remain.
     */
    public CameraKey[] cameraPair;
    /**
     * Filled in step with cameraPair from the same two keys and cleared with it.
     */
    public CameraPose[] cameraPoses;
    public Vec3[] cameraPositions;
    /**
     * Index of the next camera key to read. After reading a pair it steps back by one, so each key
     * ends one segment and starts the next.
     */
    private int cameraIndex;
    private int layerIndex;
    /**
     * Ids for Event groups start at 1000, which keeps them apart from the built-in ids 0 to 3.
     */
    private int nextGroupId;
    /**
     * Position in trackIds of the next event render will handle.
     */
    private int eventIndex;
    /**
     * Maps each KEYWORDS entry to its index. The integer cases in every parser are these indices,
     * such as 2 for name, 3 for file and 38 for additive.
     */
    public static Hashtable keywordIds;
    /**
     * The order of this array defines every keyword id. Inserting or moving an entry renumbers the
     * ids after it and breaks all the switch cases that test them.
     */
    private static String[] KEYWORDS = {
        "Texture", "Material", "name", "file", "ambient", "diffuse", "specular", "power", "intensity",
        "maxIntensity", "elreRix", "ralroDor", "texmap", "index", "Background", "Scene", "package", "bkgnd", "Event",
        "Layer", "xscale", "yscale", "LayerAnim", "layer", "starttime", "startx", "starty", "endtime", "endx", "endy",
        "time", "position", "lookat", "up", "Camera", "bumpmap", "Music", "type", "additive", "subtractive", "opaque",
        "Fade", "startvalue", "endvalue", "SAT", "virhe", "additive sp", "subtractive sp", "Sequence"
    };
    /**
     * Event times sorted ascending, with Integer.MAX_VALUE as the last entry, so the array always
     * has at least one element even with no keys.
     */
    private int[] frameTimes;
    /**
     * Group id for each entry of frameTimes, at the same index.
     */
    private int[] trackIds;
    /**
     * Base name of the music file; initScene adds the extension that matches the chosen player.
     */
    public String musicFile;
    public int[] loadingPixels;
    /**
     * Zero until setScene(0) first runs; while it is zero, elapsedTime returns -1.
     */
    private long startTime;
    private BlobDensityField blobField;
    /**
     * Read from the position attribute of the Music element. It is subtracted when the clock
     * starts, so elapsed begins at this value instead of 0.
     */
    private int timeOffset;
    /**
     * Starts at -1 so the first scene event selects entry 0 of sceneSequence.
     */
    private int sequenceIndex;
    public Vec3 eyePos;
    public Vec3 lookTarget;
    public Vec3 upVector;
    /**
     * Reused every frame by applyTransform and reset there before use.
     */
    public TransformParams cameraRotation;
    public Vector scenes;
    /**
     * Milliseconds per radian of spin about each axis: angle = offset + elapsed / period. For
     * example, periodZ 2000 at elapsed 1000 gives 0.5 rad.
     */
    public float periodX;
    public float periodY;
    public float periodZ;
    /**
     * Starting angles in radians added before the time term.
     */
    public float offsetX;
    public float offsetY;
    public float offsetZ;
    public float spinOffset;
    public float spinAngle;
    public float pulseOffset;
    public int pendingScene;
    /**
     * Index into scenes of the scene being drawn. It stays -1, and nothing is drawn, until the
     * first scene event.
     */
    public int sceneIndex;
    public float tiltAngle;
    public float cameraDistance;
    public float ambientStrength;
    public float bloomBias;
    /**
     * When true, applyScene keeps a single orbiting light in objects; when false, it empties
     * objects, which also disables the glow sprites.
     */
    public boolean lightEnabled;
    public float shadeOffset;
    public float shadeAmount;
    public float shadeBias;
    public float shadeScale;
    public float[] defaultValues;
    public SphereModel sphere;
    public float maxDistance;
    /**
     * Replaced with a new system each time setScene enters scene 1 or 5; only those scenes'
     * branches use it.
     */
    public ParticleSystem particles;
    /**
     * Milliseconds on the demo clock, read once at the start of each render so every effect in a
     * frame uses the same time.
     */
    public float elapsed;
    /**
     * Index of the active fade or blur key; -1 means none has started yet.
     */
    public int fadeIndex;
    public int satIndex;
    /**
     * Fade level used by fadeBrightness. The value 256 skips the fade pass entirely.
     */
    public int brightness;
    /**
     * Box size of the blur in pixels; the blur runs only when either size exceeds 1.
     */
    public int blurX;
    public int blurY;
    /**
     * Set last in initScene; until then render only sleeps.
     */
    public boolean ready;
    public boolean rowNoiseEnabled;
    public boolean tintEnabled;
    public int tintColor;
    public boolean glowEnabled;
    /**
     * 4096 fade weights from 0 to 127, indexed by 12 bits of depth in tint.
     */
    public byte[] gammaTable;
    public int lastEvent;
    /**
     * Created in initScene. It receives frameTimes from buildTimeline and signals due events to
     * render through getCount.
     */
    public MusicPlayer audioPlayer;
    /**
     * Summed-area table with three ints (blue, green, red) per pixel, sized from pixels in
     * initScene.
     */
    public int[] integralRgb;
    /**
     * Running column totals used while building integralRgb, three ints per screen column.
     */
    public int[] columnSums;
    public PointSpriteRalroDor spriteRenderer;
    /**
     * Axis-swap matrix set in initScene; applyTransform multiplies the per-frame rotation onto it.
     */
    public Matrix4 baseMatrix;
    /**
     * Jittered icosphere built in initScene and spun in applyPostEffect for scene index 4.
     */
    public Bone mainNode;
    /**
     * The Sphere01 bone of scenes element 4; applyTransform rewrites its transform every frame of
     * that scene.
     */
    public Bone sphereNode;
    /**
     * The bone's transform as loaded. Each pulse scales this base, so scaling never compounds
     * across frames.
     */
    public Matrix4 sphereBase;

    /**
     * Stops the music together with the applet so the audio does not keep playing.
     */
    public void stop() {
        super.stop();
        if( audioPlayer != null )
            audioPlayer.stop();
    }

    /**
     * Restates the field defaults in order. stepSize is computed only after speed is set, so it
     * comes out as 25 / 5 = 5.
     */
    public Engine() {
        initialRange = 100.0F;
        initialSpeed = 25F;
        speed = initialSpeed;
        steps = 5;
        stepSize = speed / steps;
        phase = 0;
        repeatCount = 1;
        tlCores = new Hashtable();
        triCores = new Hashtable();
        texturesByName = new Hashtable();
        bumpMaps = new Hashtable();
        configs = new Hashtable();
        backgrounds = new Hashtable();
        trackGroups = new Hashtable();
        images = new Hashtable();
        layerGroup = new NamedGroup2("Layers", 0);
        cameraGroup = new NamedGroup2("Cameras", 1);
        fadeGroup = new NamedGroup2("Fade", 2);
        satGroup = new NamedGroup2("SAT", 3);
        layerKeys = new Vector();
        cameraKeys = new Vector();
        fadeKeys = new Vector();
        satKeys = new Vector();
        sceneSequence = new Vector();
        activeLayers = null;
        cameraPair = new CameraKey[2];
        cameraPoses = new CameraPose[2];
        cameraPositions = new Vec3[2];
        cameraIndex = 0;
        layerIndex = 0;
        nextGroupId = 1000;
        eventIndex = 0;
        startTime = 0L;
        timeOffset = 0;
        sequenceIndex = -1;
        cameraRotation = new TransformParams();
        scenes = new Vector();
        periodX = 1000F;
        periodY = 1000F;
        periodZ = 5000F;
        offsetX = 0.0F;
        offsetY = 0.0F;
        offsetZ = 0.0F;
        spinOffset = 0.0F;
        spinAngle = 0.0F;
        pulseOffset = 0.0F;
        pendingScene = 0;
        sceneIndex = -1;
        tiltAngle = 0.0F;
        cameraDistance = 10F;
        ambientStrength = 0.3F;
        bloomBias = -0.1F;
        lightEnabled = true;
        shadeOffset = 0.0F;
        shadeAmount = 0.0F;
        shadeBias = 0.0F;
        shadeScale = 0.0F;
        defaultValues = (new float[] {
            0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 1.0F
        });
        sphere = new SphereModel();
        maxDistance = 2500F;
        fadeIndex = -1;
        satIndex = -1;
        brightness = 256;
        blurX = 1;
        blurY = 1;
        ready = false;
        rowNoiseEnabled = false;
        tintEnabled = false;
        tintColor = 0xffffff;
        glowEnabled = false;
        lastEvent = -1;
        spriteRenderer = new PSpAddBFRalroDor();
        baseMatrix = new Matrix4();
    }

    /**
     * Returns wall-clock milliseconds since startTime. Because startTime is set to now minus
     * timeOffset, with an offset of 5000 the first call after the clock starts returns about 5000.
     */
    public float elapsedTime() {
        if (startTime == 0L) {
            return -1F;
        } else {
            return System.currentTimeMillis() - startTime;
        }
    }

    /**
     * Builds a w by h opaque texture with a radial falloff: brightness = (1 - r^2)^exponent *
     * scale + bias + random noise, clamped per channel. With initScene's arguments, the centre
     * gives 1 * 1.5 = 1.5, so channel 0xaf (175) becomes 262 and clamps to 255; a corner gives
     * 0.5^12, about 0.00024, which is nearly black.
     */
    public Texture createGlowTexture(int w, int h, float exponent, float bias, float scale, float noise, int color) {
        Texture tex = new Texture();
        tex.setWidth(w);
        tex.setHeight(h);
        tex.data = new int[w * h];
        // Coordinates start at -0.5 and step by 1/w and 1/h, so the grid spans the unit square
        // centred on the origin.
        float vy = -0.5F;
        float dx = 1.0F / w;
        float dy = 1.0F / h;
        int idx = 0;
        for (int y = 0; y < h; y++) {
            float vx = -0.5F;
            for (int x = 0; x < w; x++) {
                float dist2 = 1.0F - (vx * vx + vy * vy);
                float intensity;
                if (dist2 < 0.0F) {
                    intensity = 0.0F;
                } else {
                    intensity = (float) Math.pow(dist2, exponent);
                }
                // Noise is a fresh Math.random per pixel; a noise of 0 gives a smooth texture.
                float brightness = intensity * scale + bias + (float) (Math.random() * noise);
                int r = maxInt(0, minInt(255, (int) ((color >> 16 & 0xff) * brightness)));
                int g = maxInt(0, minInt(255, (int) ((color >> 8 & 0xff) * brightness)));
                int b = maxInt(0, minInt(255, (int) ((color & 0xff) * brightness)));
                // Alpha is forced to 0xff whatever the colour.
                tex.data[idx++] = (0xff000000) | (r << 16 | g << 8 | b);
                vx += dx;
            }

            vy += dy;
        }

        return tex;
    }

    /**
     * Used by parseConfig for bump maps. Each output pixel takes the differences from the pixel to
     * its right (idx + 1) and the pixel below (idx + width), so a source texture of at least 2 by
     * 2 is needed for any output.
     */
    public Texture computeGradients(Texture tex) {
        Texture result = new Texture();
        result.setWidth(tex.width);
        result.setHeight(tex.height);
        int src[] = tex.data;
        result.data = new int[src.length];
        int idx = 0;
        for (int y = 1; y < tex.height; y++) {
            for (int x = 1; x < tex.width; x++) {
                int s = src[idx] & 0xff;
                int s1 = src[idx + 1] & 0xff;
                int s2 = src[idx + tex.width] & 0xff;
                // Only the low byte is read. The x difference goes in the low half and the y
                // difference is shifted into the high half, each masked to a byte; for example,
                // s 10, s1 30, s2 50 give 0x280014. The last row and column stay 0.
                result.data[idx++] = s1 - s & 0xff | (s2 - s & 0xff) << 16;
            }

            idx++;
        }

        return result;
    }

    /**
     * Draws each mesh vertex as a sprite from spriteRenderer. The vertex is first pushed along its
     * position vector by scale, then transformed by worldTransform and divided through by w before
     * drawing.
     */
    public void drawMeshSprites(Mesh mesh, float pointSize, float scale) {
        // Sprite size is a fraction of the screen diagonal. For example, 512 by 384 gives a
        // diagonal of 640, so a pointSize of 0.005 gives sprites 3.2 units across.
        float renderSize = pointSize * (float) Math.sqrt(width * width + height * height);
        SkinVertex vertices[] = mesh.vertices;
        SkinVertex particle = new SkinVertex();
        new ClipVertex();
        for (int i = 0; i < vertices.length; i++) {
            // Every caller in this class passes scale 0, which places each sprite exactly on its
            // vertex.
            particle.x = vertices[i].x + vertices[i].position.x * scale;
            particle.y = vertices[i].y + vertices[i].position.y * scale;
            particle.z = vertices[i].z + vertices[i].position.z * scale;
            ClipVertex result = worldTransform.transform(particle);
            // x and y are scaled by Vec3.reciprocal(w), and the sprite renderer receives that
            // value as w.
            result.w = Vec3.reciprocal(result.w);
            result.x *= result.w;
            result.y *= result.w;
            spriteRenderer.drawSprite(result, renderSize);
        }

    }

    /**
     * Draws a bone tree as point sprites. Each node's transform is composed onto the current
     * matrices for the node and its children, then the matrices are restored, so siblings see only
     * their parent's transforms.
     */
    public void renderNode(Bone sceneNode, float particleSize, float scale) {
        // The sprite renderer is rebound to the frame and clip rectangle on each call, so it
        // follows any change of buffers or clip between frames.
        spriteRenderer.setRenderTarget(width2, pixels, depthBuffer, viewScale, clipDistance);
        spriteRenderer.setClipRect(clipX, clipY, clipWidth, clipHeight);
        if (worldTransform == null) {
            // The world matrix is computed on first use if it has not been set yet.
            updateMatrices();
        }
        // A classifyBounds result of 2 skips this node together with all its children.
        int frustumState = classifyBounds(frustumPlanes, sceneNode);
        if (frustumState == 2) {
            return;
        }
        // The saved matrices are restored at the end, because the recursion overwrites the fields
        // in place.
        Matrix4 saveWorldTransform = worldTransform;
        Matrix4 saveLightTransform = lightTransform;
        Matrix4 saveViewTransform = viewTransform;
        if (sceneNode.transform != null) {
            // World gets the node transform multiplied on, while light and view get its inverse,
            // so all three stay consistent in the node's space.
            worldTransform = sceneNode.transform.multiply(worldTransform);
            Matrix4 inverse = sceneNode.transform.invert();
            lightTransform = lightTransform.multiply(inverse);
            viewTransform = viewTransform.multiply(inverse);
        }
        // Meshes are held in the node's constraints list and children in children2.
        for (ListNode mesh = sceneNode.constraints; mesh != null; mesh = mesh.next) {
            drawMeshSprites((Mesh) mesh.value, particleSize, scale);
        }

        for (ListNode childNode = sceneNode.children2; childNode != null; childNode = childNode.next) {
            renderNode((Bone) childNode.value, particleSize, scale);
        }

        worldTransform = saveWorldTransform;
        lightTransform = saveLightTransform;
        viewTransform = saveViewTransform;
    }

    /**
     * Draws one scene for the current frame. The order matters: camera and per-scene setup in
     * applyTransform, then the scene graph, then the overlays in applyPostEffect.
     */
    public void applyScene(Scene scene) {
        if (lightEnabled) {
            // The light array is replaced only when its length must change, so a frame that keeps
            // one light does not reallocate the array.
            if (objects.length != 1) {
                objects = new Light[1];
            }
            // The light circles the y axis at radius 50, height -20, completing one turn every 2π
            // * 500 ≈ 3142 ms; at elapsed 0 it sits at (50, -20, 0).
            objects[0] = new SmoothLight((float) Math.cos(elapsed / 500F) * 50F, -20F, (float) Math.sin(elapsed / 500F) * 50F, 1.0F);
        } else if (objects.length != 0) {
            objects = new Light[0];
        }
        // The depth buffer is reset to the largest int every frame. tint later maps that value to
        // the strongest weight.
        fillDepthBuffer(0x7fffffff);
        // A background image, when the scene has one, is copied over the frame before drawing.
        if (scene.pixelsOverride != null) {
            System.arraycopy(scene.pixelsOverride, 0, pixels, 0, scene.pixelsOverride.length);
        }
        applyTransform(sceneIndex);
        renderScene(scene.root);
        applyPostEffect(sceneIndex);
    }

    /**
     * Draws one frame into pixels. The scene is drawn before the events are consumed and before
     * the camera is interpolated, so a scene switch or a camera move shows up from the next frame
     * on.
     */
    public synchronized void render() {
        // Until initScene finishes, the loading picture copied in onInit stays on screen, because
        // this path does not touch pixels.
        if (!ready) {
            try {
                Thread.sleep(20L);
            }
            catch (InterruptedException interruptedexception) {
                System.err.println(interruptedexception);
            }
            return;
        }
        elapsed = elapsedTime();
        if (sceneIndex >= 0 && sceneIndex < scenes.size()) {
            applyScene((Scene) scenes.elementAt(sceneIndex));
        }
        // handle every timeline event the music has reached
        while (audioPlayer.getCount() != -1) {
            switch (trackIds[eventIndex++]) {
                // Layer event: the next layer key joins activeLayers; any extra events after the
                // list runs out are ignored.
                case 0:
                    if (layerIndex < layerKeys.size()) {
                        activeLayers = new ListNode(layerKeys.elementAt(layerIndex++), activeLayers);
                    }
                    break;

                case 1:
                    // Camera event: needs two unread keys. It reads keys cameraIndex and
                    // cameraIndex + 1 and builds their look-at matrices.
                    if (cameraIndex + 1 < cameraKeys.size()) {
                        Matrix4 mats[] = new Matrix4[2];
                        for (int i = 0; i < 2; i++) {
                            cameraPair[i] = (CameraKey) cameraKeys.elementAt(cameraIndex++);
                            mats[i] = Matrix4.lookAt(cameraPair[i].position, cameraPair[i].lookAt, cameraPair[i].up);
                            cameraPoses[i] = new CameraPose(mats[i]);
                            cameraPositions[i] = cameraPair[i].position;
                        }

                        // Stepping back makes the second key the start of the next pair. With four
                        // keys, the events give pairs (0,1), (1,2) and (2,3), and a fourth event
                        // clears the pair.
                        cameraIndex--;
                    } else {
                        // With no pair left, interpolation stops and the view keeps the last
                        // matrix set.
                        for (int i = 0; i < 2; i++) {
                            cameraPair[i] = null;
                            cameraPoses[i] = null;
                            cameraPositions[i] = null;
                        }
    
                    }
                    break;
                case 2:
                    // Fade and blur indices advance but stay on the last key once the list is used
                    // up.
                    if (++fadeIndex >= fadeKeys.size()) {
                        fadeIndex--;
                    }
                    break;
    
                case 3:
                    if (++satIndex >= satKeys.size()) {
                        satIndex--;
                    }
                    break;
    
                case 1000: 
                    // sceneSequence holds 0-based scene numbers; past the end, the last one repeats.
                    sequenceIndex++;
                    if (sequenceIndex >= sceneSequence.size()) {
                        sequenceIndex = sceneSequence.size() - 1;
                    }
                    sceneIndex = ((Integer) sceneSequence.elementAt(sequenceIndex)).intValue();
                    setScene(sceneIndex);
                    break;
    
                case 1001: 
                    rowNoiseEnabled = !rowNoiseEnabled;
                    break;
    
                case 1002: 
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = 0;
                    }
                    break;
            }
        }
    
        // Interpolates between the pair until the second key's time, writing matrix slot 1, the
        // slot initScene fills with the look-at view. For example, keys at 1000 and 3000 ms give
        // param 0.5 at elapsed 2000.
        if (cameraPair[0] != null && elapsed < (float) cameraPair[1].time) {
            float param = (elapsed - (float) cameraPair[0].time) / ((float) cameraPair[1].time - (float) cameraPair[0].time);
            Vec3 position = cameraPair[0].position.lerp(cameraPair[1].position, param);
            Vec3 lookat = cameraPair[0].lookAt.lerp(cameraPair[1].lookAt, param);
            Vec3 up = cameraPair[0].up.lerp(cameraPair[1].up, param);
            // The up vector is renormalised because blending two unit vectors can shorten the
            // result.
            up.normalize();
            setMatrix(1, Matrix4.lookAt(position, lookat, up));
        }
        // Tint and blur work on the rendered scene, before layers are drawn, so layers are neither
        // tinted nor blurred.
        if (tintEnabled) {
            tint(tintColor);
        }
        if (satIndex >= 0 && satIndex < satKeys.size()) {
            SatKey anim = (SatKey) satKeys.elementAt(satIndex);
            // Example: startx 1 to endx 9 over 0 to 1000 ms gives blurX 5 at
            // 500 ms. Outside the window the last values stay.
            if (elapsed >= (float) anim.startTime && elapsed <= (float) anim.endTime) {
                float param = (elapsed - (float) anim.startTime) / ((float) anim.endTime - (float) anim.startTime);
                blurX = (int) ((float) anim.startX + param * ((float) anim.endX - (float) anim.startX));
                blurY = (int) ((float) anim.startY + param * ((float) anim.endY - (float) anim.startY));
            }
        }
        // A box of 1 by 1 would leave the image unchanged, so the blur pass is skipped in that
        // case.
        if (blurX > 1 || blurY > 1) {
            blur(blurX, blurY);
        }
        // Walks activeLayers, drawing live layers and unlinking expired ones in the same pass;
        // outputNode is the last node kept.
        ListNode node = activeLayers;
        ListNode outputNode = null;
        for (; node != null; node = node.next) {
            LayerKey layer = (LayerKey) node.value;
            // Positions are screen fractions.
            if (elapsed <= (float) layer.endTime) {
                // The fraction moves the layer from (x, y) to (endX, endY) over its time span. For
                // example, start 0, end 1000 and x from 0 to 1 give posX 0.5 at elapsed 500.
                float t = (elapsed - (float) layer.startTime) / ((float) layer.endTime - (float) layer.startTime);
                float posX = layer.x + t * (layer.endX - layer.x);
                float posY = layer.y + t * (layer.endY - layer.y);
                switch (layer.kind) {
                    case 38:
                        // RLE layers are centered on the point using their pixel size. Example: posX 0.5 on
                        // 512 with width 100 puts the left edge at 206.
                        drawRleAdd((RleImage) layer.payload, (int) (posX * (float) width - (float) ((RleImage) layer.payload).width * 0.5F), (int) (posY * (float) height - (float) ((RleImage) layer.payload).height * 0.5F));
                        break;
    
                    case 39:
                        drawRleSub((RleImage) layer.payload, (int) (posX * (float) width - (float) ((RleImage) layer.payload).width * 0.5F), (int) (posY * (float) height - (float) ((RleImage) layer.payload).height * 0.5F));
                        break;
    
                    case 45:
                        // The type named virhe draws with a random strength from 0 to 191 for each
                        // frame, passed as the cutoff with an offset of 64.
                        int strength = (int) (Math.random() * 192D);
                        drawSpriteNoise((ImageData) layer.payload, posX * (float) width, posY * (float) height, strength, 64);
                        break;
    
                    case 46:
                        drawSpriteAdd((ImageData) layer.payload, posX * (float) width, posY * (float) height);
                        break;
    
                    case 47:
                        drawSpriteSub((ImageData) layer.payload, posX * (float) width, posY * (float) height);
                        break;

                    }
                // A layer of any other kind draws nothing but is still kept until its endTime.
                outputNode = node;
            } else if (outputNode != null) {
                // Removing a node does not break the loop, because the for step still reads
                // node.next from the node just removed.
                outputNode.next = node.next;
            } else {
                activeLayers = node.next;
            }
        }

        // Row noise darkens each row by a random factor; it is switched on and off by event group
        // 1001.
        if (rowNoiseEnabled) {
            int intensity = (int) (Math.random() * 192D);
            addNoise(intensity, 64);
        }
        if (fadeIndex >= 0 && fadeIndex < fadeKeys.size()) {
            FadeKey fade = (FadeKey) fadeKeys.elementAt(fadeIndex);
            // Example: 256 to 0 over 0 to 1000 ms gives 192 at 250 ms. A value of 256 leaves
            // the frame unchanged.
            if (elapsed >= (float) fade.startTime && elapsed <= (float) fade.endTime) {
                float t = (elapsed - (float) fade.startTime) / ((float) fade.endTime - (float) fade.startTime);
                brightness = (int) ((float) fade.startValue + t * ((float) fade.endValue - (float) fade.startValue));
            }
        }
        // Applied last, so the fade covers layers and noise as well.
        if (brightness != 256) {
            fadeBrightness(brightness);
        }
    }

    /**
     * Returns per-scene settings to neutral before each scene applies its own; particles and blur
     * are left as they are.
     */
    public void resetState() {
        tintEnabled = false;
        tintColor = 0xffffff;
        glowEnabled = false;
        lightEnabled = false;
        offsetX = 0.0F;
        offsetY = 0.0F;
        offsetZ = 0.0F;
        // An infinite period makes elapsed / period equal 0, so that axis holds at its offset
        // angle instead of spinning.
        periodX = (1.0F / 0.0F);
        periodY = (1.0F / 0.0F);
        periodZ = (1.0F / 0.0F);
        ambientLight = 0;
    }

    /**
     * Sets up the look of scene number sceneType. Every case starts from resetState, so nothing
     * carries over from the previous scene except particles.
     */
    public void setScene(int sceneType) {
        switch (sceneType) {
            case 0:
                // The demo clock starts the first time scene 0 is entered. Before that,
                // elapsedTime returns -1.
                if (startTime == 0L) {
                    startTime = System.currentTimeMillis() - timeOffset;
                }
                resetState();
                lightEnabled = true;
                break;

            case 1: {
                resetState();
                periodZ = 2000F;
                ambientLight = 192;
                // Scene 1: 4096 particles in a cube 1000 units on a side; the offsets of -500
                // centre the cube on the origin.
                particles = new ParticleSystem(4096);
                TransformParams rot = new TransformParams();
                rot.reset();
                rot.scaleX = 1000F;
                rot.scaleY = 1000F;
                rot.scaleZ = 1000F;
                rot.offsetX = rot.scaleX * -0.5F;
                rot.offsetY = rot.scaleY * -0.5F;
                rot.offsetZ = rot.scaleZ * -0.5F;
                particles.transform = Matrix4.fromTransformParams(rot);
                // The weight is the absolute z size, 1000 here and 2500 in scene 5.
                particles.weight = Math.abs(rot.scaleZ);
                break;
            }

            case 2:
                resetState();
                lightEnabled = true;
                tintEnabled = true;
                tintColor = 0x404040;
                break;

            case 3:
                resetState();
                lightEnabled = false;
                tintEnabled = true;
                tintColor = 0x202020;
                ambientLight = 164;
                break;

            case 4:
                resetState();
                lightEnabled = true;
                glowEnabled = true;
                tintColor = 0x4000;
                break;

            case 5: {
                resetState();
                periodZ = 3000F;
                // Scene 5: 1024 particles in a 50 by 50 column whose z size is -2500, with the z
                // offset set to +2500.
                particles = new ParticleSystem(1024);
                TransformParams rot = new TransformParams();
                rot.reset();
                rot.scaleX = 50F;
                rot.scaleY = 50F;
                rot.scaleZ = -2500F;
                rot.offsetX = rot.scaleX * -0.5F;
                rot.offsetY = rot.scaleY * -0.5F;
                rot.offsetZ = -rot.scaleZ;
                particles.transform = Matrix4.fromTransformParams(rot);
                particles.weight = Math.abs(rot.scaleZ);
                break;
            }

            case 6:
                resetState();
                // Scene 6 spins about x and z, each at 2000 ms per radian.
                periodX = 2000F;
                periodZ = 2000F;
                break;

            default:
                resetState();
                break;
        }
    }

    /**
     * Per-scene work done before the scene graph is drawn, then the camera rotation. Matrix slot 0
     * is written last, so anything drawn in the switch uses the matrix set there and not the
     * rotation.
     */
    public void applyTransform(int sceneType) {
        switch (sceneType) {
            case 1:
                // Scene 1 draws its particles under an identity slot 0, so they do not turn with
                // the scene.
                Matrix4 matrix = new Matrix4();
                matrix.setIdentity();
                particles.update(elapsed, 4000F);
                setMatrix(0, matrix);
                renderNode(particles, 0.005F, 0.0F);
                break;

            case 4:
                Matrix4 scaleMatrix = new Matrix4();
                // The pulse factor runs from 0 to 0.2, so the sphere's scale swings between 1.0
                // and 1.2 every 2π * 500 ≈ 3142 ms.
                float scaleFactor = (float) (1.0 + Math.sin(elapsed / 500F)) * 0.1F;
                scaleMatrix.elements[0] = 1.0F + scaleFactor;
                scaleMatrix.elements[5] = 1.0F + scaleFactor;
                scaleMatrix.elements[10] = 1.0F + scaleFactor;
                scaleMatrix.elements[15] = 1.0F;
                sphereNode.transform = sphereBase.multiply(scaleMatrix);
                break;

            case 5:
                // Scene 5 only moves its particles here; they are drawn after the scene in
                // applyPostEffect.
                particles.update(elapsed, 20000F);
                break;
        }
        // Angles are wrapped to [0, 2π). For example, periodZ 2000 at elapsed 5000 gives 2.5 rad
        // about z.
        cameraRotation.reset();
        cameraRotation.rotX = (offsetX + elapsed / periodX) % 6.2831855F;
        cameraRotation.rotY = (offsetY + elapsed / periodY) % 6.2831855F;
        cameraRotation.rotZ = (offsetZ + elapsed / periodZ) % 6.2831855F;
        setMatrix(0, Matrix4.fromTransformParams(cameraRotation).multiply(baseMatrix));
    }

    /**
     * Draws per-scene extras over the rendered scene, then a glow sprite for each light when
     * glowEnabled is set.
     */
    public void applyPostEffect(int sceneType) {
        switch (sceneType) {
            case 4:
                TransformParams rot = new TransformParams();
                rot.reset();
                // The icosphere turns about x at 1 rad per second, one turn in about 6.3 s, and
                // about y three times slower.
                rot.rotX = (elapsed / 1000F) % 6.2831855F;
                rot.rotY = (elapsed / 3000F) % 6.2831855F;
                mainNode.transform = Matrix4.fromTransformParams(rot);
                mainNode.transform.elements[12] = sphereBase.elements[12];
                mainNode.transform.elements[13] = sphereBase.elements[13];
                mainNode.transform.elements[14] = sphereBase.elements[14];
                renderNode(mainNode, 0.01F, 0.0F);
                break;

            case 5:
                renderNode(particles, 0.1F, 0.0F);
                break;

            case 6:
                // The blob field is advanced and reset each frame, then drawn through renderScene
                // like any scene object.
                blobField.advanceCenters();
                blobField.resetFrame(15F);
                renderScene(blobField);
                break;
        }
        // Only the lights in objects get a glow, so a scene with lightEnabled false draws no glow
        // even with glowEnabled set.
        if (glowEnabled) {
            // draw a glow sprite at the screen position of each light
            for (int i = 0; i < objects.length; i++) {
                Light obj = objects[i];
                SkinVertex light = new SkinVertex();
                // The light position goes through lightTransform and worldTransform, then is
                // divided by w as in drawMeshSprites.
                Vec3 lpos = lightTransform.transformPoint(obj.position);
                light.x = lpos.x;
                light.y = lpos.y;
                light.z = lpos.z;
                ClipVertex clipVertex = worldTransform.transform(light);
                clipVertex.w = Vec3.reciprocal(clipVertex.w);
                clipVertex.x *= clipVertex.w;
                clipVertex.y *= clipVertex.w;
                spriteRenderer.setRenderTarget(width2, pixels, depthBuffer, viewScale, clipDistance);
                spriteRenderer.setClipRect(0, 0, width, height);
                // The glow is 0.1 of the screen diagonal, for example 64 units at 512 by 384, and
                // is clipped to the full screen.
                float glowSize = (float) Math.sqrt(width * width + height * height);
                spriteRenderer.drawSprite(clipVertex, 0.1F * glowSize);
            }

        }
    }

    /**
     * Scales each row by a random factor in [offset, offset + range) over 256. render passes a
     * range below 192 and an offset of 64, so factors run from 64 to 254 and never carry into the
     * next channel.
     */
    public void addNoise(int range, int offset) {
        int i = 0;
        for (int y = 0; y < height; y++) {
            int intensity = (int) (Math.random() * range) + offset;
            for (int x = 0; x < width; x++) {
                int color = pixels[i];
                // Red and blue are multiplied together under the mask 0xff00ff and green
                // separately, then shifted down by 8. With factor 128, 0x80ff40 becomes 0x407f20.
                // The alpha byte becomes 0.
                pixels[i++] = ((color & 0xff00ff) * intensity & ~0xff00ff | (color & 0xff00) * intensity & 0xff0000) >>> 8;
            }

        }

    }

    /**
     * Entry i is (i / 4095)^gammaval * 127, which fits in a signed byte. With initScene's 128,
     * almost every entry is 0: i = 4000 gives about 6 and the last entry gives 127.
     */
    public void buildGammaTable(float gammaval) {
        gammaTable = new byte[0x1000];
        for (int i = 0; i < gammaTable.length; i++) {
            float gamma = (float) i / (float) (gammaTable.length - 1);
            gammaTable[i] = (byte) (int) (Math.pow(gamma, gammaval) * 127D);
        }

    }

    /**
     * Blends each pixel toward the tint colour by weight g / 128, where g comes from gammaTable
     * indexed by the pixel's depth. Needs gammaTable built and depthBuffer at least as long as
     * pixels.
     */
    public void tint(int tint) {
        int gr = tint & 0xff0000;
        int gg = tint & 0xff00;
        int gb = tint & 0xff;
        for (int i = 0; i < pixels.length; i++) {
            // Takes 12 bits of depth. The cleared value 0x7fffffff gives 4095 and weight 127, so
            // pixels the scene did not cover become almost exactly the tint colour.
            int d = depthBuffer[i] >> 19 & 0xfff;
            byte g = gammaTable[d];
            int rgb = pixels[i];
            int r = rgb & 0xff0000;
            int g1 = rgb & 0xff00;
            int b = rgb & 0xff;
            // Negative differences still come out right, because masking keeps only the channel's
            // byte. For example, red 0x80 toward 0x40 with g 64 gives 0x60. The alpha byte becomes
            // 0.
            pixels[i] = r + ((gr - r) * g >>> 7) & 0xff0000 | g1 + ((gg - g1) * g >>> 7) & 0xff00 | b + ((gb - b) * g >>> 7) & 0xff;
        }

    }

    /**
     * Box-blurs the frame through the summed-area table, then fills the borders the box cannot
     * reach by copying the nearest blurred pixel outward with falling brightness.
     */
    public void blur(int w, int h) {
        buildIntegral();
        // Each box result is written at the box's centre. With w = h = 3 and width 512, the offset
        // is 1 + 512, so output starts at column 1 of row 1.
        blurRegion(0, 0, width - w, height - h, w, h, (w >> 1) + (h >> 1) * width);
        // the borders not covered by the box filter fade out towards the edges
        int duty = 64;
        // The border strength starts at 192 / 256 at the outer edge and gains 64 / strip width per
        // pixel inward, reaching about full strength at the blurred area.
        int scale = 0xc00000;
        int x1 = w >> 1;
        int y1 = h >> 1;
        int s;
        int inc;
        int x;
        int y;
        if (x1 > 0) {
            s = scale;
            // For w = 5 the left strip is 2 pixels wide, so inc is 0x200000 and the strengths are
            // 192 and 224; the right strip is 3 pixels wide, giving 192, 213 and 234 from the edge
            // in.
            inc = 0x10000 * duty / x1;
            y = y1;
            do {
                if (y >= height - h + y1) {
                    break;
                }
                int color = y * width2;
                int s0 = s;
                // color + x1 is the first pixel the box filter wrote in this row; its colour is
                // repeated out to column 0.
                int r0 = pixels[color + x1] & 0xff00ff;
                int g0 = pixels[color + x1] & 0xff00;
                x = 0;
                do {
                    if (x >= x1) {
                        break;
                    }
                    int si = s0 >> 16;
                    pixels[color++] = ((r0 * si & ~0xff00ff | g0 * si & 0xff0000) >>> 8);
                    s0 += inc;
                    x++;
                } while (true);
                y++;
            } while (true);
        }
        x1 = w - x1;
        if (x1 > 0) {
            s = scale;
            inc = 0x10000 * duty / x1;
            y = y1;
            do {
                if (y >= height - h + y1) {
                    break;
                }
                int color = y * width2 + (width - 1);
                int s0 = s;
                int r0 = pixels[color - x1] & 0xff00ff;
                int g0 = pixels[color - x1] & 0xff00;
                x = 0;
                do {
                    if (x >= x1) {
                        break;
                    }
                    int si = s0 >> 16;
                    pixels[color--] = ((r0 * si & ~0xff00ff | g0 * si & 0xff0000) >>> 8);
                    s0 += inc;
                    x++;
                } while (true);
                y++;
            } while (true);
        }
        if (y1 > 0) {
            s = scale;
            inc = 0x10000 * duty / y1;
            // The top strip repeats row y1, the first blurred row, upward, dimmest at row 0.
            int pivot = y1 * width2;
            for (x = 0; x < width; x++) {
                int r0 = pixels[pivot] & 0xff00ff;
                int g0 = pixels[pivot++] & 0xff00;
                int s0 = s;
                int color = x;
                for (y = 0; y < y1; y++) {
                    int si = s0 >> 16;
                    pixels[color] = ((r0 * si & ~0xff00ff | g0 * si & 0xff0000) >>> 8);
                    s0 += inc;
                    color += width2;
                }

            }

        }
        y1 = h - y1;
        if (y1 > 0) {
            s = scale;
            inc = 0x10000 * duty / y1;
            // The bottom strip repeats the last blurred row downward, dimmest at the bottom row.
            int pivot = (height - y1 - 1) * width2;
            for (x = 0; x < width; x++) {
                int r0 = pixels[pivot] & 0xff00ff;
                int g0 = pixels[pivot++] & 0xff00;
                int s0 = s;
                int color = x + (height - 1) * width2;
                for (y = 0; y < y1; y++) {
                    int si = s0 >> 16;
                    pixels[color] = ((r0 * si & ~0xff00ff | g0 * si & 0xff0000) >>> 8);
                    s0 += inc;
                    color -= width2;
                }

            }

        }
    }

    // builds a summed-area table of the frame, three channels per pixel
    public final void buildIntegral() {
        // Entry 3 * (y * width + x) holds the blue, green and red sums over all pixels from (0, 0)
        // to (x, y) inclusive; pixels are read in order, width per row.
        int pi = 0;
        int ii = 0;
        int ci = 0;
        int argb = pixels[pi++];
        int b = argb & 0xff;
        argb >>>= 8;
        int g = argb & 0xff;
        int r = argb >>> 8 & 0xff;
        integralRgb[ii++] = b;
        integralRgb[ii++] = g;
        integralRgb[ii++] = r;
        columnSums[ci++] = b;
        columnSums[ci++] = g;
        columnSums[ci++] = r;
        for (int j = 1; j < width; j++) {
            argb = pixels[pi++];
            b = argb & 0xff;
            argb >>>= 8;
            g = argb & 0xff;
            r = argb >>> 8 & 0xff;
            integralRgb[ii] = b + integralRgb[ii - 3];
            ii++;
            integralRgb[ii] = g + integralRgb[ii - 3];
            ii++;
            integralRgb[ii] = r + integralRgb[ii - 3];
            ii++;
            columnSums[ci++] = b;
            columnSums[ci++] = g;
            columnSums[ci++] = r;
        }

        // Each later entry is this pixel, plus the left neighbour's sum, plus this column's total
        // over the rows above. For example, blue values 1, 2 over 3, 4 give the table 1, 3 over 4,
        // 10.
        for (int i = 1; i < height; i++) {
            int col = 0;
            argb = pixels[pi++];
            b = argb & 0xff;
            argb >>>= 8;
            g = argb & 0xff;
            r = argb >>> 8 & 0xff;
            integralRgb[ii++] = b + columnSums[col];
            columnSums[col++] += b;
            integralRgb[ii++] = g + columnSums[col];
            columnSums[col++] += g;
            integralRgb[ii++] = r + columnSums[col];
            columnSums[col++] += r;
            for (int j = 1; j < width; j++) {
                argb = pixels[pi++];
                b = argb & 0xff;
                argb >>>= 8;
                g = argb & 0xff;
                r = argb >>> 8 & 0xff;
                integralRgb[ii] = b + integralRgb[ii - 3] + columnSums[col];
                ii++;
                columnSums[col++] += b;
                integralRgb[ii] = g + integralRgb[ii - 3] + columnSums[col];
                ii++;
                columnSums[col++] += g;
                integralRgb[ii] = r + integralRgb[ii - 3] + columnSums[col];
                ii++;
                columnSums[col++] += r;
            }

        }

    }

    /**
     * Writes the average colour of each blurWidth by blurHeight box, using four table lookups per
     * channel. The table is complete before any pixel is written, so the writes cannot affect
     * later sums.
     */
    public final void blurRegion(int x, int y, int endX, int endY, int blurWidth, int blurHeight, int ti) {
        // The reciprocal of the box area in 16.16 fixed point, for example 65536 / 9 = 7281 for a
        // 3 by 3 box.
        int area2 = 0x10000 / (blurWidth * blurHeight);
        int dx = blurWidth * 3;
        int dy = blurHeight * 3;
        for (int ypos = y; ypos < endY; ypos++) {
            int ypit = ypos * this.width;
            int li = ypit * 3;
            // li is the table row at ypos and ri the row blurHeight below it. Each sum therefore
            // covers rows ypos+1 to ypos+blurHeight and columns xpos+1 to xpos+blurWidth. The
            // endY bound must keep ri inside the table.
            int ri = li + dy * this.width;
            int color = ypit + ti;
            for (int xpos = x; xpos < endX; xpos++) {
                int b = integralRgb[ri + dx] - integralRgb[li + dx] - (integralRgb[ri] - integralRgb[li]);
                li++;
                ri++;
                int g = integralRgb[ri + dx] - integralRgb[li + dx] - (integralRgb[ri] - integralRgb[li]);
                li++;
                ri++;
                int r = integralRgb[ri + dx] - integralRgb[li + dx] - (integralRgb[ri] - integralRgb[li]);
                li++;
                ri++;
                // Each channel's sum times area2 holds the average in its top bits. A red sum of
                // 1800 over 9 pixels gives 1800 * 7281 >> 16 = 199; truncation can lose one level.
                pixels[color++] = (r * area2 & 0xff0000 | g * area2 >>> 8 & 0xff00 | b * area2 >>> 16 & 0xff);
            }

        }

    }

    /**
     * Shows the loading picture, then starts an EngineThread for this engine; render leaves the
     * picture in place until ready is set.
     */
    public void onInit() {
        super.onInit();
        loadingPixels = loadPixels("croissant9/loading.jpg");
        System.arraycopy(loadingPixels, 0, pixels, 0, pixels.length);
        (new EngineThread(this)).start();
    }

    /**
     * Builds everything render needs. The order matters: the groups, cores and default material
     * must exist before the script names them, the audio player before buildTimeline hands it the
     * times, and the stream opener before scenes are loaded.
     */
    public void initScene() {
        showFps = false;
        buildGammaTable(128F);
        integralRgb = new int[pixels.length * 3];
        columnSums = new int[width * 3];
        classLoader = getClass().getClassLoader();
        if (classLoader == null) {
            classLoader = new EmptyClassLoader();
        }
        if (classLoader == null) {
            System.err.println("Error creating ClassLoader");
        }
        // The built-in groups are registered under their labels, so an Event group with one of
        // these labels would replace them.
        trackGroups.put(layerGroup.label, layerGroup);
        trackGroups.put(cameraGroup.label, cameraGroup);
        trackGroups.put(fadeGroup.label, fadeGroup);
        trackGroups.put(satGroup.label, satGroup);
        tlCores.put("ElreRix", new ElreRix());
        triCores.put("GRalroDor", new GRalroDor());
        configs.put("default", new Material((ElreRix) tlCores.get("ElreRix"), (RalroDor) triCores.get("GRalroDor")));
        System.out.println((new StringBuffer()).append("CodeBase: ").append(getCodeBase()).toString());
        System.out.println((new StringBuffer()).append("DocumentBase: ").append(getDocumentBase()).toString());
        // Both the player and the music file extension depend on the runtime version reported by
        // compareJavaVersion.
        String ext;
        if (compareJavaVersion("1.3") >= 0) {
            System.out.println("Using Ogg Vorbis");
            audioPlayer = new VorbisStreamPlayer(this);
            ext = ".ogg";
        } else {
            audioPlayer = new SoundPlayer(this);
            ext = ".au";
        }
        if (compareJavaVersion("1.2") >= 0) {
            frame.setCursor(InvisibleCursorHolder.invisibleCursor);
        }
        // parseScene reads every scene file through this opener.
        if (compareJavaVersion("1.1") >= 0) {
            streamOpener = new ZipResourceLoader(this);
        } else {
            streamOpener = new AppletDataSource(this);
        }
        Object xmlnode = null;
        try {
            URL url = new URL(getCodeBase(), "croissant9/croissant9.xml");
            URLConnection urlconnection = url.openConnection();
            // The script is read from a path relative to the code base. An IO failure is only
            // logged and leaves all tables empty, and later lookups such as scenes element 4 then
            // fail.
            loadScript(new ScriptParser(new DataInputStream(urlconnection.getInputStream())));
        }
        catch (IOException ioexception) {
            System.err.println(ioexception);
        }
        eyePos = new Vec3(0.0F, 0.0F, -100F);
        lookTarget = new Vec3(0.0F, 0.0F, 0.0F);
        upVector = new Vec3(0.0F, 1.0F, 0.0F);
        setMatrix(1, Matrix4.lookAt(eyePos, lookTarget, upVector));
        viewScale = 1.0F;
        clipDistance = 1000F;
        // A field of view of π/4, which is 45 degrees, with the frame's aspect ratio, for example
        // 512 / 384 ≈ 1.33.
        setMatrix(2, Matrix4.perspective(0.7853982F, (float) width / (float) height, viewScale, clipDistance));
        spriteRenderer.textures = new Texture[1];
        // The shared sprite texture: an 8 by 8 glow with exponent 12, scale 1.5, no noise and
        // colour 0xafffff.
        spriteRenderer.textures[0] = createGlowTexture(8, 8, 12F, 0.0F, 1.5F, 0.0F, 0xafffff);
        mainNode = new IcosphereShape(2, 15F, null);
        SkinVertex vertices[] = ((Mesh) mainNode.constraints.value).vertices;
        float jitter = 4F;
        // Each vertex coordinate is pushed along its position vector by a random amount up to
        // jitter times that component, so the sphere looks rough.
        for (int i = 0; i < vertices.length; i++) {
            Vec3 vertex = vertices[i];
            vertex.x = (float) (vertex.x + vertices[i].position.x * Math.random() * jitter);
            Vec3 vertex1 = vertices[i];
            vertex1.y = (float) (vertex1.y + vertices[i].position.y * Math.random() * jitter);
            Vec3 vertex2 = vertices[i];
            vertex2.z = (float) (vertex2.z + vertices[i].position.z * Math.random() * jitter);
        }
        // Needs the script to define a material named mat_metablob.
        blobField = new BlobDensityField(5);
        blobField.setMaterial((Material) configs.get("mat_metablob"));
        // Apart from the 1s at elements 0 and 15, ones sit at 6 and 9 and zeros at 5 and 10, so
        // this permutation swaps the second and third axes for everything drawn under matrix slot
        // 0.
        baseMatrix.elements[0] = 1.0F;
        baseMatrix.elements[1] = 0.0F;
        baseMatrix.elements[2] = 0.0F;
        baseMatrix.elements[3] = 0.0F;
        baseMatrix.elements[4] = 0.0F;
        baseMatrix.elements[5] = 0.0F;
        baseMatrix.elements[6] = 1.0F;
        baseMatrix.elements[7] = 0.0F;
        baseMatrix.elements[8] = 0.0F;
        baseMatrix.elements[9] = 1.0F;
        baseMatrix.elements[10] = 0.0F;
        baseMatrix.elements[11] = 0.0F;
        baseMatrix.elements[12] = 0.0F;
        baseMatrix.elements[13] = 0.0F;
        baseMatrix.elements[14] = 0.0F;
        baseMatrix.elements[15] = 1.0F;
        setMatrix(0, baseMatrix);
        // Needs at least five scenes, with a bone named Sphere01 under element 4.
        sphereNode = ((Scene) scenes.elementAt(4)).root.findBone("Sphere01");
        sphereBase = sphereNode.transform;
        // Starts the music from timeOffset; the file name is the Music element's file plus the
        // extension chosen above.
        audioPlayer.onMessage((new StringBuffer()).append(musicFile).append(ext).toString(), timeOffset);
        // Set last, so render never sees a half-built engine.
        ready = true;
    }

    /**
     * Escape ends the whole VM; every key is reported as handled.
     */
    public boolean keyDown(Event event, int i) {
        switch (i) {
            case Event.ESCAPE:
                System.exit(0);
                break;
        }
        return true;
    }

    /**
     * Draws a bilinear-filtered sprite centred on (posX, posY) with additive, saturating blending.
     * Its size is a fraction of the screen, for example scaleX 0.5 on 512 gives 256 pixels, and it
     * is clipped to the screen edges.
     */
    public void drawSpriteAdd(ImageData source, float posX, float posY) {
        int srcRgb[] = source.pixels;
        float w = (float) width * source.scaleX;
        float h = (float) height * source.scaleY;
        float x0 = posX - w * 0.5F;
        float y0 = posY - h * 0.5F;
        // Texture steps per screen pixel in 16.16 fixed point. A 64-wide image drawn 256 wide
        // steps 0.25 texels, which is 0x4000.
        int inc = (int) (65536F * (float) source.width / w);
        int dy = (int) (65536F * (float) source.height / h);
        // Clipping clamps only the start. si and ti begin one pixel past the cut so the texture
        // stays aligned with the unclipped sprite.
        int x0i = Math.max(0, (int) x0);
        int y0i = Math.max(0, (int) y0);
        int si = (int) (((float) (x0i + 1) - x0) * inc);
        int ti = (int) (((float) (y0i + 1) - y0) * dy);
        int endx = Math.min(width, (int) (x0 + w)) - x0i;
        int endy = Math.min(height, (int) (y0 + h)) - y0i;
        int color = x0i + y0i * width2;
        int maxWidth = source.width - 1;
        int maxHeight = source.height - 1;
        // The source width and height must be powers of two, because wrapping uses & masks and
        // rows are found by shifting; parseLayerAnim resizes sprite images for this.
        int shift1 = Texture.log2(source.width);
        int shift2 = 16 - shift1;
        int mt = maxHeight << shift1;
        int stride = 1 << shift1;
        for (int y = 0; y < endy; y++) {
            int s0 = si;
            int pos = color;
            for (int x = 0; x < endx; x++) {
                int s = s0 >> 16;
                // ti >> shift2 turns a 16.16 row into a row offset. For a 64-wide image, row 5.5
                // is 0x58000 >> 10 = 352, masked to 320, which is 5 * 64.
                int ty = ti >> shift2;
                int x1 = s & maxWidth;
                int y1 = ty & mt;
                int argb = srcRgb[x1 + y1];
                x1++;
                int x2 = x1 & maxWidth;
                int argb1 = srcRgb[x2 + y1];
                int y2 = y1 + stride & mt;
                int argb2 = srcRgb[x2 + y2];
                x2--;
                int argb3 = srcRgb[(x2 & maxWidth) + y2];
                // The fractional 8 bits of s0 and ti give four weights that sum to about 256, one
                // for each neighbour texel.
                int tx = s0 >> 8 & 0xff;
                int ty1 = ti >> 8 & 0xff;
                int tx1 = 256 - tx;
                int ty2 = 256 - ty1;
                int w00 = tx1 * ty2 >> 8;
                int w10 = tx * ty2 >> 8;
                int w01 = tx1 * ty1 >> 8;
                int w11 = tx * ty1 >> 8;
                // bilinear sample, added with saturation
                int r = (((argb & 0xff00ff) * w00 + (argb1 & 0xff00ff) * w10 + (argb3 & 0xff00ff) * w01 + (argb2 & 0xff00ff) * w11 & 0xfe00ff00 | (argb & 0xff00) * w00 + (argb1 & 0xff00) * w10 + (argb3 & 0xff00) * w01 + (argb2 & 0xff00) * w11 & 0xfe0000) >>> 8) + (pixels[pos] & 0xfefeff);
                // h1 holds the carry out of each channel, and h1 - (h1 >> 8) turns each carry into
                // 0xff for that channel. For example, blue 200 plus 100 saturates to 255.
                int h1 = r & 0x1010100;
                pixels[pos] = r | h1 - (h1 >> 8);
                pos++;
                s0 += inc;
            }

            color += width2;
            ti += dy;
        }

    }

    /**
     * Same sampling as drawSpriteAdd, but it keeps only the channels whose sum carried. Each
     * channel becomes max(0, dest + src - 256), so dark sprite texels darken the frame and white
     * ones leave it almost unchanged.
     */
    public void drawSpriteSub(ImageData source, float posX, float posY) {
        int sourceRgb[] = source.pixels;
        float w = (float) width * source.scaleX;
        float h = (float) height * source.scaleY;
        float x0 = posX - w * 0.5F;
        float y0 = posY - h * 0.5F;
        int inc = (int) (65536F * (float) source.width / w);
        int dy = (int) (65536F * (float) source.height / h);
        int x0i = Math.max(0, (int) x0);
        int y0i = Math.max(0, (int) y0);
        int si = (int) (((float) (x0i + 1) - x0) * inc);
        int ti = (int) (((float) (y0i + 1) - y0) * dy);
        int endx = Math.min(width, (int) (x0 + w)) - x0i;
        int endy = Math.min(height, (int) (y0 + h)) - y0i;
        int color = x0i + y0i * width2;
        int maxWidth = source.width - 1;
        int maxHeight = source.height - 1;
        int shift1 = Texture.log2(source.width);
        int shift2 = 16 - shift1;
        int mt = maxHeight << shift1;
        int stride = 1 << shift1;
        for (int y = 0; y < endy; y++) {
            int s0 = si;
            int pos = color;
            for (int x = 0; x < endx; x++) {
                int s = s0 >> 16;
                int ty = ti >> shift2;
                int x1 = s & maxWidth;
                int y1 = ty & mt;
                int argb = sourceRgb[x1 + y1];
                x1++;
                int x2 = x1 & maxWidth;
                int argb1 = sourceRgb[x2 + y1];
                int y2 = y1 + stride & mt;
                int argb2 = sourceRgb[x2 + y2];
                x2--;
                int argb3 = sourceRgb[(x2 & maxWidth) + y2];
                int tx = s0 >> 8 & 0xff;
                int ty1 = ti >> 8 & 0xff;
                int tx1 = 256 - tx;
                int ty2 = 256 - ty1;
                int w00 = tx1 * ty2 >> 8;
                int w10 = tx * ty2 >> 8;
                int w01 = tx1 * ty1 >> 8;
                int w11 = tx * ty1 >> 8;
                int r = (((argb & 0xff00ff) * w00 + (argb1 & 0xff00ff) * w10 + (argb3 & 0xff00ff) * w01 + (argb2 & 0xff00ff) * w11 & 0xfe00ff00 | (argb & 0xff00) * w00 + (argb1 & 0xff00) * w10 + (argb3 & 0xff00) * w01 + (argb2 & 0xff00) * w11 & 0xfe0000) >>> 8) + (pixels[pos] & 0xfefeff);
                int h1 = r & 0x1010100;
                // For example, 200 + 100 carries and gives 44, while 100 + 100 does not carry and
                // gives 0.
                pixels[pos] = r & h1 - (h1 >> 8);
                pos++;
                s0 += inc;
            }

            color += width2;
            ti += dy;
        }

    }

    /**
     * drawSpriteAdd with every weight scaled by a per-row alpha over 256. For example, alpha 128
     * adds half the sprite, and the rows flicker independently.
     */
    public void drawSpriteNoise(ImageData source, float posX, float posY, int cutoff, int offset) {
        int srcRgb[] = source.pixels;
        float w = (float) width * source.scaleX;
        float h = (float) height * source.scaleY;
        float x0 = posX - w * 0.5F;
        float y0 = posY - h * 0.5F;
        int inc = (int) (65536F * (float) source.width / w);
        int dy = (int) (65536F * (float) source.height / h);
        int x0i = Math.max(0, (int) x0);
        int y0i = Math.max(0, (int) y0);
        int si = (int) (((float) (x0i + 1) - x0) * inc);
        int ti = (int) (((float) (y0i + 1) - y0) * dy);
        int endx = Math.min(width, (int) (x0 + w)) - x0i;
        int endy = Math.min(height, (int) (y0 + h)) - y0i;
        int color = x0i + y0i * width2;
        int maxWidth = source.width - 1;
        int maxHeight = source.height - 1;
        int shift1 = Texture.log2(source.width);
        int shift2 = 16 - shift1;
        int mt = maxHeight << shift1;
        int stride = 1 << shift1;
        for (int y = 0; y < endy; y++) {
            // random strength for each row
            int alpha = (int) (Math.random() * (double) cutoff) + offset;
            int s0 = si;
            int pos = color;
            for (int x = 0; x < endx; x++) {
                int s = s0 >> 16;
                int ty = ti >> shift2;
                int x1 = s & maxWidth;
                int y1 = ty & mt;
                int argb = srcRgb[x1 + y1];
                x1++;
                int x2 = x1 & maxWidth;
                int argb1 = srcRgb[x2 + y1];
                int y2 = y1 + stride & mt;
                int argb2 = srcRgb[x2 + y2];
                x2--;
                int argb3 = srcRgb[(x2 & maxWidth) + y2];
                int tx = s0 >> 8 & 0xff;
                int ty1 = ti >> 8 & 0xff;
                int tx1 = 256 - tx;
                int ty2 = 256 - ty1;
                // The weights are shifted by 16 rather than 8 to divide out alpha as well; alpha
                // must stay below 256 for the weights to remain within the channel range.
                int w00 = tx1 * ty2 * alpha >> 16;
                int w10 = tx * ty2 * alpha >> 16;
                int w01 = tx1 * ty1 * alpha >> 16;
                int w11 = tx * ty1 * alpha >> 16;
                int r = (((argb & 0xff00ff) * w00 + (argb1 & 0xff00ff) * w10 + (argb3 & 0xff00ff) * w01 + (argb2 & 0xff00ff) * w11 & 0xfe00ff00 | (argb & 0xff00) * w00 + (argb1 & 0xff00) * w10 + (argb3 & 0xff00) * w01 + (argb2 & 0xff00) * w11 & 0xfe0000) >>> 8) + (pixels[pos] & 0xfefeff);
                int h1 = r & 0x1010100;
                pixels[pos] = r | h1 - (h1 >> 8);
                pos++;
                s0 += inc;
            }

            color += width2;
            ti += dy;
        }

    }

    /**
     * Draws a run-length image with its top-left corner at (x, y), clipped to the screen. Black
     * runs are skipped, white runs become opaque white, and literal pixels are added with
     * saturation.
     */
    public void drawRleAdd(RleImage source, int x, int y) {
        int si = 0;
        int row = 0;
        int values[] = source.values;
        // skip the rows above the screen
        for (; y < 0; y++) {
            int x1 = 0;
            while (x1 < source.width) {
                // Each run header keeps its count in the low 30 bits and its type in the top two:
                // 0 for literal, 0x80000000 for black, 0xc0000000 for white. Only a literal header
                // is followed by its n pixels.
                int n = values[si] & 0x3fffffff;
                x1 += n;
                if ((values[si++] & 0xc0000000) == 0) {
                    si += n;
                }
            }

            row++;
        }

        for (; y < height && row < source.height; row++, y++) {
            int x1 = 0;
            int rowStart = y * width2;
            int xBufferEnd = rowStart + x;
            int xEnd = rowStart + width;
            while (x1 < source.width) {
                int n = values[si] & 0x3fffffff;
                x1 += n;
                // offset is the part of the run left of the screen and endOffset the part right of
                // it. For example, at x = -10 a 30-pixel first run has offset 10 and draws 20
                // pixels from column 0; a run starting at column 500 with 20 pixels draws 12.
                int offset = rowStart - xBufferEnd;
                int endOffset = xEnd - xBufferEnd;
                offset = Math.max(0, offset);
                endOffset = Math.max(0, n - endOffset);
                offset = Math.min(n, offset);
                n -= offset + endOffset;
                xBufferEnd += offset;
                // the top two bits tell the run type: black, white or literal pixels
                switch (values[si++] & 0xc0000000) {
                    case 0x80000000:
                        xBufferEnd += n;
                        break;

                    case 0xc0000000:
                        while (n-- > 0) {
                            // -1 is 0xffffffff, which makes alpha and every channel full.
                            pixels[xBufferEnd++] = -1;
                        }
                        break;

                    case 0: {
                        int srcOffset = si + offset;
                        while (n-- > 0) {
                            int s = (values[srcOffset++] & 0xfefeff) + (pixels[xBufferEnd] & 0xfefeff);
                            int h = s & 0x1010100;
                            pixels[xBufferEnd++] = s | h - (h >> 8);
                        }
                        // The source index skips the pixels clipped at the right as well, so the
                        // next header is read from the right place.
                        si = srcOffset + endOffset;
                        break;
                    }

                    default:
                        break;
                }
            }
        }

    }

    /**
     * The mirror of drawRleAdd: black runs clear, white runs leave the frame untouched, and
     * literal pixels keep only the channels that carried, which is max(0, dest + src - 256).
     */
    public void drawRleSub(RleImage source, int x, int y) {
        int si = 0;
        int row = 0;
        int values[] = source.values;
        for (; y < 0; y++) {
            int x1 = 0;
            while (x1 < source.width) {
                int n = values[si] & 0x3fffffff;
                x1 += n;
                if ((values[si++] & 0xc0000000) == 0) {
                    si += n;
                }
            }

            row++;
        }

        for (; y < height && row < source.height; row++, y++) {
            int x1 = 0;
            int rowStart = y * width2;
            int xBufferEnd = rowStart + x;
            int xEnd = rowStart + width;
            while (x1 < source.width) {
                int n = values[si] & 0x3fffffff;
                x1 += n;
                int offset = rowStart - xBufferEnd;
                int endOffset = xEnd - xBufferEnd;
                offset = Math.max(0, offset);
                endOffset = Math.max(0, n - endOffset);
                offset = Math.min(n, offset);
                n -= offset + endOffset;
                xBufferEnd += offset;
                switch (values[si++] & 0xc0000000) {
                    case 0x80000000:
                        // Here black clears to 0 and white is see-through.
                        while (n-- > 0) {
                            pixels[xBufferEnd++] = 0;
                        }
                        break;

                    case 0xc0000000:
                        xBufferEnd += n;
                        break;

                    case 0: {
                        int srcOffset = si + offset;
                        while (n-- > 0) {
                            int s = (values[srcOffset++] & 0xfefeff) + (pixels[xBufferEnd] & 0xfefeff);
                            int h = s & 0x1010100;
                            // For example, 150 + 200 = 350 carries and keeps 94, while 50 + 100
                            // gives 0.
                            pixels[xBufferEnd++] = s & h - (h >> 8);
                        }
                        si = srcOffset + endOffset;
                        break;
                    }

                    default:
                        break;
                }
            }
        }

    }

    // runs of black and white pixels are stored as counts, other pixels literally
    public RleImage encodeRle(int src[], int width, int height, int inc) {
        // Runs never cross rows, so a reader can find each row by summing counts up to width. inc
        // is the stride between source rows. Only the low 24 bits are compared, so alpha does not
        // affect the runs. For example, the row 0, 0, P, white gives 0x80000002, 1, P, 0xc0000001.
        int ilen = 0;
        int v[] = new int[width];
        for (int y = 0; y < height; y++) {
            int i = y * inc;
            int x = 0;
            do {
                if (x >= width)
                    break;
                // olen reserves the header slot before the run's length is known; the header is
                // filled in after the run ends.
                int olen = ilen;
                ilen++;
                int ccount = 0;
                if ((src[i] & 0xffffff) == 0) {
                    do {
                        if (x >= width || (src[i] & 0xffffff) != 0)
                            break;
                        i++;
                        x++;
                        ccount++;
                    } while (true);
                    // The buffer grows by one row's width whenever a write would go past the end,
                    // and is trimmed to ilen at the end.
                    if (olen >= v.length) {
                        int temp[] = new int[v.length + width];
                        System.arraycopy(v, 0, temp, 0, v.length);
                        v = temp;
                    }
                    v[olen] = Integer.MIN_VALUE | ccount;
                } else if ((src[i] & 0xffffff) == 0xffffff) {
                    do {
                        if (x >= width || (src[i] & 0xffffff) != 0xffffff)
                            break;
                        i++;
                        x++;
                        ccount++;
                    } while (true);
                    if (olen >= v.length) {
                        int temp[] = new int[v.length + width];
                        System.arraycopy(v, 0, temp, 0, v.length);
                        v = temp;
                    }
                    v[olen] = 0xc0000000 | ccount;
                } else {
                    do {
                        if (x >= width || (src[i] & 0xffffff) == 0 || (src[i] & 0xffffff) == 0xffffff)
                            break;
                        if (ilen >= v.length) {
                            int temp[] = new int[v.length + width];
                            System.arraycopy(v, 0, temp, 0, v.length);
                            v = temp;
                        }
                        x++;
                        ccount++;
                        // Literal pixels are stored whole, including alpha; the drawing routines
                        // mask them when blending.
                        v[ilen++] = src[i++];
                    } while (true);
                    v[olen] = ccount;
                }
            } while (true);
        }

        RleImage image = new RleImage();
        image.values = new int[ilen];
        image.width = width;
        image.height = height;
        System.arraycopy(v, 0, image.values, 0, ilen);
        return image;
    }

    /**
     * Tries decimal first, then hexadecimal: 42 gives 42 and ff gives 255. A string that fails
     * both, such as 0x10, throws NumberFormatException from the second parse.
     */
    public int parseNumber(String s) {
        int result = 0;
        try {
            int i = Integer.parseInt(s);
            result = i;
        }
        catch (NumberFormatException numberformatexception) {
            int i = Integer.parseInt(s, 16);
            result = i;
        }
        return result;
    }

    /**
     * Unparsable text is logged and read as 0.
     */
    public float parseFloat(String s) {
        float result = 0.0F;
        try {
            Float float1 = Float.valueOf(s);
            result = float1.floatValue();
        }
        catch (NumberFormatException numberformatexception) {
            System.err.println(numberformatexception);
        }
        return result;
    }

    /**
     * Parentheses, spaces, commas, tabs and line breaks all separate tokens, so (1, 2.5, -3) gives
     * (1, 2.5, -3). Fewer than three tokens throws NoSuchElementException, and extra tokens are
     * ignored.
     */
    public Vec3 parseVector(String s) {
        StringTokenizer stringtokenizer = new StringTokenizer(s, "() \t\r\n,", false);
        float x = parseFloat(stringtokenizer.nextToken());
        float y = parseFloat(stringtokenizer.nextToken());
        float z = parseFloat(stringtokenizer.nextToken());
        return new Vec3(x, y, z);
    }

    /**
     * Builds a Material from attributes, then resolves its two cores by name, then fills texture
     * slots from texmap and bumpmap children; the slot array holds indices 0 to 7.
     */
    public Material parseConfig(XmlNode node) {
        String coreName = "ElreRix";
        String ralroDorName = "GRalroDor";
        Material config = new Material(null, null);
        Texture textureMap[] = new Texture[8];
        Texture lastTextureMap = null;
        int texMapIndex = 0;
        int textureCount = 0;
        // Attributes whose names are not keywords are ignored, and a repeated attribute overwrites
        // the earlier value.
        for (int i = 0; i < node.attributes.size(); i++) {
            NameValuePair nameValuePair = (NameValuePair) node.attributes.elementAt(i);
            Object keywordId = keywordIds.get(nameValuePair.name);
            if (keywordId != null) {
                switch (((Integer) keywordId).intValue()) {
                    case 2:
                        config.name = nameValuePair.value;
                        break;

                    case 4:
                        config.ambient = parseNumber(nameValuePair.value);
                        break;

                    case 5:
                        config.diffuse = parseNumber(nameValuePair.value);
                        break;

                    case 6:
                        config.specular = parseNumber(nameValuePair.value);
                        break;

                    case 7:
                        config.power = parseFloat(nameValuePair.value);
                        break;

                    case 8:
                        config.intensity = parseNumber(nameValuePair.value);
                        break;

                    case 9:
                        config.maxIntensity = parseNumber(nameValuePair.value);
                        break;

                    case 10:
                        coreName = nameValuePair.value;
                        break;

                    case 11:
                        ralroDorName = nameValuePair.value;
                        break;

                    case 40:
                        // Only the exact text true sets opaque; anything else clears it.
                        config.opaque = nameValuePair.value.equals("true");
                        break;
                }
            }
        }

        // Cores are cached by name. An unknown name is loaded as class elrerix.<name>; on failure
        // the error is logged and config.core stays null.
        Object obj = tlCores.get(coreName);
        if (obj != null) {
            config.core = (ElreRix) obj;
        } else {
            try {
                config.core = (ElreRix) classLoader.loadClass((new StringBuffer()).append("elrerix.").append(coreName).toString()).newInstance();
                if (config.core == null) {
                    System.err.println((new StringBuffer()).append("Error loading ElreRix ").append(coreName).toString());
                }
                tlCores.put(coreName, config.core);
            }
            catch (Exception exception) {
                System.err.println(exception);
            }
        }
        Object obj1 = triCores.get(ralroDorName);
        if (obj1 != null) {
            config.ralroDor = (RalroDor) obj1;
        } else {
            try {
                config.ralroDor = (RalroDor) classLoader.loadClass((new StringBuffer()).append("ralrodor.").append(ralroDorName).toString()).newInstance();
                if (config.ralroDor == null) {
                    System.err.println((new StringBuffer()).append("Error loading RalroDor ").append(ralroDorName).toString());
                }
                triCores.put(ralroDorName, config.ralroDor);
            }
            catch (Exception exception1) {
                System.err.println(exception1);
            }
        }
        // Within a texmap or bumpmap, name and index are both read before the slot is set. A child
        // missing either one reuses the previous child's value.
        for (int i = 0; i < node.children.size(); i++) {
            Object obj2 = node.children.elementAt(i);
            if (obj2 instanceof XmlNode) {
                XmlNode xmlchild = (XmlNode) obj2;
                Object keywordId = keywordIds.get(xmlchild.tagName);
                if (keywordId != null) {
                    switch (((Integer) keywordId).intValue()) {
                        case 12:
                            for (int j = 0; j < xmlchild.attributes.size(); j++) {
                                NameValuePair nameValuePair = (NameValuePair) xmlchild.attributes.elementAt(j);
                                Object texCoordsId = keywordIds.get(nameValuePair.name);
                                if (texCoordsId != null) {
                                    switch (((Integer) texCoordsId).intValue()) {
                                        case 2:
                                            lastTextureMap = (Texture) texturesByName.get(nameValuePair.value);
                                            break;

                                        case 13:
                                            texMapIndex = parseNumber(nameValuePair.value);
                                            if (texMapIndex > textureCount)
                                                textureCount = texMapIndex;
                                            break;
                                    }
                                }
                            }

                            // For example, texmap index 0 and bumpmap index 2 fill slots 0 and 2
                            // and leave slot 1 null.
                            textureMap[texMapIndex] = lastTextureMap;
                            break;

                        case 35:
                            for (int j = 0; j < xmlchild.attributes.size(); j++) {
                                NameValuePair nameValuePair = (NameValuePair) xmlchild.attributes.elementAt(j);
                                Object texCoordsId = keywordIds.get(nameValuePair.name);
                                if (texCoordsId != null) {
                                    switch (((Integer) texCoordsId).intValue()) {
                                        case 2:
                                            Texture texture = (Texture) bumpMaps.get(nameValuePair.value);
                                            if (texture == null) {
                                                // Bump maps are turned into gradients once per name
                                                // and shared through bumpMaps. The named
                                                // Texture must be defined earlier in the script.
                                                texture = computeGradients((Texture) texturesByName.get(nameValuePair.value));
                                                texture.name = nameValuePair.value;
                                                bumpMaps.put(nameValuePair.value, texture);
                                            }
                                            lastTextureMap = texture;
                                            break;

                                        case 13:
                                            texMapIndex = parseNumber(nameValuePair.value);
                                            if (texMapIndex > textureCount)
                                                textureCount = texMapIndex;
                                            break;
                                    }
                                }
                            }

                            textureMap[texMapIndex] = lastTextureMap;
                            break;
                    }
                }
            }
        }

        // The array is sized by the highest index seen plus one, so a material with no texture
        // children gets one null slot.
        config.textures = new Texture[textureCount + 1];
        for  (int i = 0; i < config.textures.length; i++) {
            config.textures[i] = textureMap[i];
        }

        return config;
    }

    /**
     * Builds a texture from its file attribute and names it. A Texture element must carry file,
     * since result is only set there.
     */
    public Texture parseTexture(XmlNode node) {
        Texture result = null;
        String name = "";
        for (int i = 0; i < node.attributes.size(); i++) {
            NameValuePair nameValuePair = (NameValuePair) node.attributes.elementAt(i);
            Object obj = keywordIds.get(nameValuePair.name);
            if (obj != null) {
                switch (((Integer) obj).intValue()) {
                    case 2:
                        name = nameValuePair.value;
                        break;

                    case 3:
                        result = loadImage2(nameValuePair.value);
                        break;
                }
            }
        }

        result.name = name;
        return result;
    }

    /**
     * Builds a named background whose pixels are loaded from its file attribute.
     */
    public Background parseBackground(XmlNode node) {
        Background ref = new Background();
        for (int i = 0; i < node.attributes.size(); i++) {
            NameValuePair nameValuePair = (NameValuePair) node.attributes.elementAt(i);
            Object obj = keywordIds.get(nameValuePair.name);
            if (obj != null) {
                switch (((Integer) obj).intValue()) {
                    case 2:
                        ref.name = nameValuePair.value;
                        break;

                    case 3:
                        ref.pixels = loadPixels(nameValuePair.value);
                        break;
                }
            }
        }

        return ref;
    }

    /**
     * Loads a scene from package pkg, file file through streamOpener and prepares its bone tree.
     * The Scene is given the configs table, so the materials it uses must already be parsed.
     */
    public Scene parseScene(XmlNode node) {
        Scene scene = new Scene(configs);
        String pkg = "";
        String file = "";
        for (int i = 0; i < node.attributes.size(); i++) {
            NameValuePair nameValuePair = (NameValuePair) node.attributes.elementAt(i);
            Object obj = keywordIds.get(nameValuePair.name);
            if (obj != null) {
                switch (((Integer) obj).intValue()) {
                    case 2:
                        scene.pendingName = nameValuePair.value;
                        break;

                    case 3:
                        file = nameValuePair.value;
                        break;

                    case 16:
                        pkg = nameValuePair.value;
                        break;

                    case 17: {
                        // An unknown background name is silently ignored and the scene then draws
                        // without a background.
                        Object ref = backgrounds.get(nameValuePair.value);
                        if (ref != null) {
                            scene.pixelsOverride = ((Background) ref).pixels;
                        }
                        break;
                    }
                }
            }
        }

        try {
            // A read failure is only logged; the root is still prepared below.
            scene.parse(streamOpener.open(pkg, file));
        }
        catch (IOException ioexception) {
            System.err.println(ioexception);
        }
        // The root is reset, updated, measured and then evaluated, in that order, before the scene
        // is stored.
        scene.root.reset();
        scene.root.update();
        scene.root.getLength();
        scene.evaluateScene();
        return scene;
    }

    /**
     * Reads an Event element: its name attribute and the event times in its text. The name is
     * needed, because processNode stores the group in a Hashtable, which rejects null keys.
     */
    public NamedGroup2 parseEventGroup(XmlNode node) {
        String s = null;
        for (int i = 0; i < node.attributes.size(); i++) {
            NameValuePair nameValuePair = (NameValuePair) node.attributes.elementAt(i);
            Object obj = keywordIds.get(nameValuePair.name);
            if (obj != null) {
                switch (((Integer) obj).intValue()) {
                    case 2:
                        s = nameValuePair.value;
                        break;
                }
            }
        }

        // Event groups take ids 1000, 1001, 1002 in document order. In render, 1000 changes scene,
        // 1001 toggles row noise and 1002 clears the frame.
        NamedGroup2 group = new NamedGroup2(s, nextGroupId++);
        for (int i = 0; i < node.children.size(); i++) {
            Object childNode = node.children.elementAt(i);
            if (childNode instanceof String) {
                StringTokenizer tokenizer = new StringTokenizer((String) childNode, " ,\t\r\n", false);
                while (tokenizer.hasMoreTokens()) {
                    // Times here are decimal only, unlike parseNumber, and tokens may be separated
                    // by spaces, commas or line breaks.
                    int val = new Integer(tokenizer.nextToken()).intValue();
                    group.members.addElement(new Integer(val));
                }
            }
        }

        return group;
    }

    /**
     * Appends scene numbers to sceneSequence, converting them from 1-based to 0-based: the text 1
     * 3 2 adds 0, 2, 1.
     */
    public void parseSequence(XmlNode node) {
        for (int i = 0; i < node.children.size(); i++) {
            Object childNode = node.children.elementAt(i);
            if (childNode instanceof String) {
                StringTokenizer tokenizer = new StringTokenizer((String) childNode, " ,\t\r\n", false);
                while (tokenizer.hasMoreTokens()) {
                    int val = parseNumber(tokenizer.nextToken());
                    sceneSequence.addElement(new Integer(val - 1));
                }
            }
        }
    }

    /**
     * Loads a named image with its scale attributes, both defaulting to 1. Sprite layers read
     * these scales as fractions of the screen, while run-length layers read them as factors on the
     * image's own size.
     */
    public ImageData parseImage(XmlNode node) {
        String label = null;
        String file = null;
        float scaleX = 1.0F;
        float scaleY = 1.0F;
        ImageData result = new ImageData();
        for (int i = 0; i < node.attributes.size(); i++) {
            NameValuePair nameValuePair = (NameValuePair) node.attributes.elementAt(i);
            Object obj = keywordIds.get(nameValuePair.name);
            if (obj != null) {
                switch (((Integer) obj).intValue()) {
                    case 2:
                        label = nameValuePair.value;
                        break;

                    case 3:
                        file = nameValuePair.value;
                        break;

                    case 20:
                        scaleX = parseFloat(nameValuePair.value);
                        break;

                    case 21:
                        scaleY = parseFloat(nameValuePair.value);
                        break;
                }
            }
        }

        // A LayerAnim element must give a file; the image's width, height and pixels are read from
        // the loaded Image.
        Image img = loadImage(file);
        result.width = img.getWidth(this);
        result.height = img.getHeight(this);
        result.pixels = grabPixels2(img);
        result.scaleX = scaleX;
        result.scaleY = scaleY;
        result.name = label;
        return result;
    }

    /**
     * Reads a layer key: the image it draws, its start and end times, its start and end positions
     * in screen fractions, and its draw type.
     */
    public LayerKey parseLayerAnim(XmlNode node) {
        LayerKey layer = new LayerKey();
        for (int i = 0; i < node.attributes.size(); i++) {
            NameValuePair nameValuePair = (NameValuePair) node.attributes.elementAt(i);
            Object obj = keywordIds.get(nameValuePair.name);
            if (obj != null) {
                switch (((Integer) obj).intValue()) {
                    case 2:
                        layer.label = nameValuePair.value;
                        break;

                    case 23:
                        // The image must already be in images, since parseLayerAnim reads
                        // img.width and img.scaleX from this payload below.
                        layer.payload = images.get(nameValuePair.value);
                        break;

                    case 24:
                        layer.startTime = parseNumber(nameValuePair.value);
                        break;

                    case 25:
                        layer.x = parseFloat(nameValuePair.value);
                        break;

                    case 26:
                        layer.y = parseFloat(nameValuePair.value);
                        break;

                    case 27:
                        layer.endTime = parseNumber(nameValuePair.value);
                        break;

                    case 28:
                        layer.endX = parseFloat(nameValuePair.value);
                        break;

                    case 29:
                        layer.endY = parseFloat(nameValuePair.value);
                        break;

                    case 37: {
                        // The type value is itself a keyword, for example additive gives 38; an
                        // unknown value leaves kind at its default.
                        Object kind = keywordIds.get(nameValuePair.value);
                        if (kind != null) {
                            layer.kind = ((Integer) kind).intValue();
                        }
                        break;
                    }
                }
            }
        }

        // The image is prepared once at parse time so drawing needs no resizing.
        ImageData img = (ImageData) layer.payload;
        switch (layer.kind) {
            case 38:
            case 39:
                // For example, a 200 by 100 image with scales 0.5 is resampled to 100 by 50 before
                // encoding; each size is at least 1.
                int w = (int) (img.width * img.scaleX);
                int h = (int) (img.height * img.scaleY);
                w = Math.max(1, w);
                h = Math.max(1, h);
                int p[] = resample(img.pixels, img.width, img.height, w, h);
                RleImage ri = encodeRle(p, w, h, w);
                ri.name = img.name;
                layer.payload = ri;
                break;

            default:
                // other layer types need power-of-two sizes
                int w1 = 1 << Texture.log2(img.width - 1) + 1;
                int h1 = 1 << Texture.log2(img.height - 1) + 1;
                // The resize is done in place on the shared ImageData, so every layer using this
                // image sees the new size, and a second pass finds nothing to change.
                if (w1 != img.width || h1 != img.height) {
                    img.pixels = resample(img.pixels, img.width, img.height, w1, h1);
                    img.width = w1;
                    img.height = h1;
                }
                break;
        }
        return layer;
    }

    /**
     * Reads a camera key. render uses position, lookat and up from every key, so all three should
     * be present.
     */
    public CameraKey parseCameraKey(XmlNode node) {
        CameraKey key = new CameraKey();
        for (int i = 0; i < node.attributes.size(); i++) {
            NameValuePair nameValuePair = (NameValuePair) node.attributes.elementAt(i);
            Object obj = keywordIds.get(nameValuePair.name);
            if (obj != null) {
                switch (((Integer) obj).intValue()) {
                    case 2:
                        key.name = nameValuePair.value;
                        break;

                    case 30:
                        key.time = parseNumber(nameValuePair.value);
                        break;

                    case 31:
                        key.position = parseVector(nameValuePair.value);
                        break;

                    case 32:
                        key.lookAt = parseVector(nameValuePair.value);
                        break;

                    case 33:
                        key.up = parseVector(nameValuePair.value);
                        break;
                }
            }
        }

        return key;
    }

    /**
     * Reads a fade key; times are in the same milliseconds as elapsed, and values are brightness
     * levels.
     */
    public FadeKey parseFade(XmlNode node) {
        FadeKey fade = new FadeKey();
        for (int i = 0; i < node.attributes.size(); i++) {
            NameValuePair nameValuePair = (NameValuePair) node.attributes.elementAt(i);
            Object obj = keywordIds.get(nameValuePair.name);
            if (obj != null) {
                switch (((Integer) obj).intValue()) {
                    case 2:
                        fade.label = nameValuePair.value;
                        break;

                    case 24:
                        fade.startTime = parseNumber(nameValuePair.value);
                        break;

                    case 27:
                        fade.endTime = parseNumber(nameValuePair.value);
                        break;

                    case 42:
                        fade.startValue = parseNumber(nameValuePair.value);
                        break;

                    case 43:
                        fade.endValue = parseNumber(nameValuePair.value);
                        break;
                }
            }
        }
        return fade;
    }

    /**
     * Reads a blur key. Here startx, starty, endx and endy are blur box sizes in pixels, not
     * positions.
     */
    public SatKey parseSatKey(XmlNode node) {
        SatKey sat = new SatKey();
        for (int i = 0; i < node.attributes.size(); i++) {
            NameValuePair nameValuePair = (NameValuePair) node.attributes.elementAt(i);
            Object obj = keywordIds.get(nameValuePair.name);
            if (obj != null) {
                switch (((Integer) obj).intValue()) {
                    case 2:
                        sat.name = nameValuePair.value;
                        break;

                    case 24:
                        sat.startTime = parseNumber(nameValuePair.value);
                        break;

                    case 25:
                        sat.startX = parseNumber(nameValuePair.value);
                        break;

                    case 26:
                        sat.startY = parseNumber(nameValuePair.value);
                        break;

                    case 27:
                        sat.endTime = parseNumber(nameValuePair.value);
                        break;

                    case 28:
                        sat.endX = parseNumber(nameValuePair.value);
                        break;

                    case 29:
                        sat.endY = parseNumber(nameValuePair.value);
                        break;
                }
            }
        }

        return sat;
    }

    /**
     * Returns the music file name and, as a side effect, stores the position attribute in
     * timeOffset.
     */
    public String parseMusic(XmlNode node) {
        String musicFile = "";
        for (int i = 0; i < node.attributes.size(); i++) {
            NameValuePair nameValuePair = (NameValuePair) node.attributes.elementAt(i);
            Object obj = keywordIds.get(nameValuePair.name);
            if (obj != null) {
                switch (((Integer) obj).intValue()) {
                    case 3:
                        musicFile = nameValuePair.value;
                        break;

                    // Keyword 31 is position, the same attribute camera keys use for their eye
                    // point.
                    case 31:
                        timeOffset = parseNumber(nameValuePair.value);
                        break;
                }
            }
        }

        return musicFile;
    }

    /**
     * Dispatches a script element by its tag keyword into the matching table or key list. Lookups
     * by name happen here at parse time, so anything an element refers to must appear earlier in
     * the script.
     */
    public void processNode(XmlNode node) {
        Object obj = keywordIds.get(node.tagName);
        if (obj != null) {
            switch (((Integer) obj).intValue()) {
                case 0:
                    Texture tex = parseTexture(node);
                    texturesByName.put(tex.name, tex);
                    break;

                case 1:
                    Material material = parseConfig(node);
                    configs.put(material.name, material);
                    break;

                case 14:
                    Background ref = parseBackground(node);
                    backgrounds.put(ref.name, ref);
                    break;

                case 15:
                    Scene scene = parseScene(node);
                    scenes.addElement(scene);
                    break;

                case 18:
                    NamedGroup2 group = parseEventGroup(node);
                    trackGroups.put(group.label, group);
                    break;

                case 19:
                    ImageData image = parseImage(node);
                    images.put(image.name, image);
                    break;

                case 22:
                    LayerKey layer = parseLayerAnim(node);
                    layerKeys.addElement(layer);
                    // Layer, fade and blur keys enter the timeline at their start time, and camera
                    // keys at their time.
                    layerGroup.members.addElement(new Integer(layer.startTime));
                    break;

                case 34:
                    CameraKey key = parseCameraKey(node);
                    cameraKeys.addElement(key);
                    cameraGroup.members.addElement(new Integer(key.time));
                    break;

                case 36:
                    musicFile = parseMusic(node);
                    break;

                case 41:
                    FadeKey fade = parseFade(node);
                    fadeKeys.addElement(fade);
                    fadeGroup.members.addElement(new Integer(fade.startTime));
                    break;

                case 44:
                    SatKey sat = parseSatKey(node);
                    satKeys.addElement(sat);
                    satGroup.members.addElement(new Integer(sat.startTime));
                    break;

                case 48:
                    parseSequence(node);
                    break;
            }
            // Children are visited only for recognised tags, so an unknown element hides
            // everything nested inside it.
            for (int i = 0; i < node.children.size(); i++) {
                Object child = node.children.elementAt(i);
                if (child instanceof XmlNode) {
                    processNode((XmlNode) child);
                }
            }
        }
    }

    /**
     * Only element nodes are processed; text between elements is skipped.
     */
    public void processNodes(Vector v) {
        for (int i = 0; i < v.size(); i++) {
            Object node = v.elementAt(i);
            if (node instanceof XmlNode) {
                processNode((XmlNode) node);
            }
        }
    }

    /**
     * Processes the children of every top-level element whatever its tag, then builds the timeline
     * once all keys are known.
     */
    public void loadScript(ScriptParser script) {
        for (int i = 0; i < script.nodes.size(); i++) {
            Object node = script.nodes.elementAt(i);
            if (node instanceof XmlNode) {
                XmlNode n = (XmlNode) node;
                if (n.tagName.equals("ThreeDeeScript")) {
                }
                processNodes(n.children);
            }
        }
        buildTimeline();
    }

    // merges all track groups into one list of event times sorted by time
    public void buildTimeline() {
        // Count starts at 1 to leave room for the end sentinel. For example, Layers {500, 2000}
        // and Fade {1000} give times 500, 1000, 2000 and MAX_VALUE with ids 0, 2, 0 and 0.
        int count = 1;
        for (Enumeration e = trackGroups.elements(); e.hasMoreElements();) {
            NamedGroup2 ng = (NamedGroup2) e.nextElement();
            count += ng.members.size();
        }

        frameTimes = new int[count];
        trackIds = new int[count];
        // The sentinel sorts last, and its id stays 0.
        frameTimes[count - 1] = Integer.MAX_VALUE;
        int j = 0;
        for (Enumeration e = trackGroups.elements(); e.hasMoreElements();) {
            NamedGroup2 ng = (NamedGroup2) e.nextElement();
            for (int i = 0; i < ng.members.size(); i++) {
                frameTimes[j] = ((Integer) ng.members.elementAt(i)).intValue();
                trackIds[j++] = ng.id;
            }

        }

        // Bubble sort of both arrays together. Only strictly greater pairs swap, so equal times
        // keep the order of the Hashtable enumeration, which is not specified.
        for (int i = frameTimes.length; --i > 0;) {
            for (int k = 0; k < i; k++) {
                if (frameTimes[k] > frameTimes[k + 1]) {
                    int temp = frameTimes[k];
                    frameTimes[k] = frameTimes[k + 1];
                    frameTimes[k + 1] = temp;
                    temp = trackIds[k];
                    trackIds[k] = trackIds[k + 1];
                    trackIds[k + 1] = temp;
                }
            }

        }

        // The player receives the sorted times; this happens only when audioPlayer already exists,
        // which initScene ensures by creating it before the script is loaded.
        if (audioPlayer != null) {
            audioPlayer.onData(frameTimes);
        }
    }

    /**
     * Runs the engine as an application. The optional arguments are width, height and the word
     * fullscreen, with a default of 512 by 384.
     */
    public static void main(String args[])
    {
        System.out.println("Java 3D Engine in application mode");
        int width = 512;
        int height = 384;
        if(args.length >= 2)
        {
            width = Integer.parseInt(args[0]);
            height = Integer.parseInt(args[1]);
        }
        Engine app = new Engine();
        if(args.length >= 3)
            app.fullscreen = args[2].equals("fullscreen");
        app.resize(width, height);
        app.init();
        app.start();
        app.show();
    }

    static {
        // Fills keywordIds once when the class loads, mapping each keyword to its index in
        // KEYWORDS.
        keywordIds = new Hashtable(KEYWORDS.length);
        for (int i = 0; i < KEYWORDS.length; i++) {
            keywordIds.put(KEYWORDS[i], new Integer(i));
        }
    }


}
