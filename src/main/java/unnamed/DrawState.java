package unnamed;

import java.util.Vector;

/**
 * One node's three transforms and its meshes, opaque or transparent, with or without clipping.
 */
public class DrawState {
    public Matrix4 worldTransform;
    public Matrix4 lightTransform;
    public Matrix4 viewTransform;
    public Vector clippedOpaque = new Vector();
    public Vector opaque = new Vector();
    public Vector clippedTransparent = new Vector();
    public Vector transparent = new Vector();
}
