/*
 * Reads the fixed fields of a page header held in data from offset, and computes the page checksum
 * over the header bytes followed by a body that may sit in another array. Multibyte fields are
 * little-endian: granule position in bytes 6 to 13, serial number in 14 to 17, sequence in 18 to
 * 21 and checksum in 22 to 25. The lookup table is built once when the class loads, so
 * updateChecksum works on any instance.
 */
package unnamed;

public class OggPage
{
    private static int[] crcTable;
    public byte[] data;
    public int offset;
    public int headerLength;
    public byte[] body;
    public int bodyOffset;
    public int bodyLength;
    
    // CRC-32 table entry for polynomial 0x04C11DB7, unreflected
    private static int crcTableEntry(final int n) {
        // Puts the input byte in the top eight bits and runs eight shift steps, folding in the
        // polynomial whenever the top bit is set before the shift; an input of 0 gives 0.
        int n2 = n << 24;
        for (int i = 0; i < 8; ++i) {
            if ((n2 & 0x80000000) != 0x0) {
                n2 = (n2 << 1 ^ 0x4C11DB7);
            }
            else {
                n2 <<= 1;
            }
        }
        return n2 & 0xFFFFFFFF;
    }
    
    public int getVersion() {
        return this.data[this.offset + 4] & 0xFF;
    }
    
    /**
     * The flag getters return the masked bit itself, so isBeginningOfStream gives 2 or 0 and
     * isEndOfStream 4 or 0; test against zero, not one.
     */
    public int isContinued() {
        return this.data[this.offset + 5] & 0x1;
    }
    
    public int isBeginningOfStream() {
        return this.data[this.offset + 5] & 0x2;
    }
    
    public int isEndOfStream() {
        return this.data[this.offset + 5] & 0x4;
    }
    
    public long getGranulePosition() {
        return (((((((long)(this.data[this.offset + 13] & 0xFF) << 8 | (long)(this.data[this.offset + 12] & 0xFF)) << 8 | (long)(this.data[this.offset + 11] & 0xFF)) << 8 | (long)(this.data[this.offset + 10] & 0xFF)) << 8 | (long)(this.data[this.offset + 9] & 0xFF)) << 8 | (long)(this.data[this.offset + 8] & 0xFF)) << 8 | (long)(this.data[this.offset + 7] & 0xFF)) << 8 | (long)(this.data[this.offset + 6] & 0xFF);
    }
    
    public int getSerialNumber() {
        return (this.data[this.offset + 14] & 0xFF) | (this.data[this.offset + 15] & 0xFF) << 8 | (this.data[this.offset + 16] & 0xFF) << 16 | (this.data[this.offset + 17] & 0xFF) << 24;
    }
    
    public int getPageSequence() {
        return (this.data[this.offset + 18] & 0xFF) | (this.data[this.offset + 19] & 0xFF) << 8 | (this.data[this.offset + 20] & 0xFF) << 16 | (this.data[this.offset + 21] & 0xFF) << 24;
    }
    
    public void updateChecksum() {
        // Starts from zero and feeds header then body bytes through the table, top byte first;
        // bytes 22 to 25 are part of the input, so they must be zero beforehand for the written
        // value to be the page checksum.
        int n = 0;
        for (int i = 0; i < this.headerLength; ++i) {
            n = (n << 8 ^ OggPage.crcTable[n >>> 24 & 0xFF ^ (this.data[this.offset + i] & 0xFF)]);
        }
        for (int j = 0; j < this.bodyLength; ++j) {
            n = (n << 8 ^ OggPage.crcTable[n >>> 24 & 0xFF ^ (this.body[this.bodyOffset + j] & 0xFF)]);
        }
        this.data[this.offset + 22] = (byte)n;
        this.data[this.offset + 23] = (byte)(n >>> 8);
        this.data[this.offset + 24] = (byte)(n >>> 16);
        this.data[this.offset + 25] = (byte)(n >>> 24);
    }
    
    static {
        OggPage.crcTable = new int[256];
        for (int i = 0; i < OggPage.crcTable.length; ++i) {
            OggPage.crcTable[i] = crcTableEntry(i);
        }
    }
}
