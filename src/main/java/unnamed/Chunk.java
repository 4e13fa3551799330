package unnamed;

public class Chunk {

    public byte[] data;
    public int    offset;
    public int    bytesRead;
    public int    bitCount;
    public int    bitPosition;
    public long   bitBuffer;
    public long   totalBits;
}
