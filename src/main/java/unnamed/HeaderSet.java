package unnamed;

import java.util.Vector;

/**
 * Three header matrices, plus lists of floor, residue, mapping and mode entries.
 */
public class HeaderSet {
    public Matrix4 identification;
    public Matrix4 comments;
    public Matrix4 setup;
    public Vector floors = new Vector();
    public Vector residues = new Vector();
    public Vector mappings = new Vector();
    public Vector modes = new Vector();
}
