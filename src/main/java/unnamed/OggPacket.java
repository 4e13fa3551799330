/*
 * Holds one packet: bytes at offset in data, flags, granule and number.
 */
package unnamed;

public class OggPacket {

    public byte[] data;
    public int    offset;
    public int    bytes;
    public int    beginningOfStream;
    public int    endOfStream;
    public long   granulePosition;
    public long   packetNumber;
}
