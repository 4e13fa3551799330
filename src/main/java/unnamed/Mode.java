package unnamed;

/**
 * One mode from the setup header: block flag (0 short, 1 long), window and transform type (both 0
 * in Vorbis I) and the mapping it uses.
 */
public class Mode {
    public int blockFlag;
    public int windowType;
    public int transformType;
    public int mapping;
}
