/*
 * Reads bit fields of 1 to 32 bits from a byte array, least significant bit first, so fields
 * longer than a byte come out little endian. setInput points the reader at a slice of an array.
 * read, readBit and readBytes then consume bits, while peek looks ahead without moving. bytePos
 * indexes the array directly, while bytesConsumed counts bytes from the slice start and is checked
 * against limit, and -1 signals that the requested bits run past the slice.
 */
package unnamed;

public class BitReader {
    /**
     * mask[n] equals 2^n - 1 and keeps the low n bits of a value; mask[32] is all ones, which as
     * an int is -1.
     */
    private static final int[] mask = new int[]{0,1,3,7,15,
						31,63,127,255,
						511,1023,2047,4095,
						8191,16383,32767,65535,
						0x1ffff,0x3ffff,0x7ffff,0xfffff,
						0x1fffff,0x3fffff,0x7fffff,0xffffff,
						0x1ffffff,0x3ffffff,0x7ffffff,0xfffffff,
						0x1fffffff,0x3fffffff,0x7fffffff,0xffffffff};
						
	/** the byte num being read in the buffer */
    public int bytePos = 0;
    /** the bytes being read */
    public byte[] buffer = null;
    /** the bit num being read in the buffer */
    public int bitPos = 0;
    public int bytesConsumed = 0;
    public int limit = 0;

    public void reset(){
		buffer = new byte[256];
		bytePos = 0;
		buffer[0] = 0;
		limit = 256;
    }
    
    /**
     * Each byte comes from read(8), so the bytes need not start on a byte boundary in the buffer.
     */
    public void readBytes(byte[] bytes, int length) {
		for(int i=0; length--!=0; i++) bytes[i] = (byte)read(8);
    }

    public void release(){
		buffer = null;
    }

    public void setInput(byte[] buffer, int offset, int length){
		bytePos = offset;
		this.buffer = buffer;
		bytesConsumed = 0;
		bitPos = 0;
		limit = length;
    }

    public int peek(int bits){ // >1 byte quantities are little endian
		int	 mask = BitReader.mask[bits];
		int  total = bits + bitPos;
		// The end check is only done when at most four bytes remain; otherwise the up to five
		// bytes touched lie inside the slice. Example: limit 10, bytesConsumed 9, bitPos 3: 5 bits
		// give total 8 and 9 + 0 < 10, so they are read, while 6 bits give total 9 and 9 + 1 >=
		// 10, so -1.
		if(bytesConsumed + 4 >= limit) {
			if(bytesConsumed + ((total-1) / 8) >= limit) return(-1);  // not enough bits left
		}
		int ret = ((buffer[bytePos]&0xff)) >>> bitPos;
		if(total>8){
			ret |= ((buffer[bytePos+1]&0xff))   << (8-bitPos);
			if(total>16){
				ret |= ((buffer[bytePos+2]&0xff))   << (16-bitPos);
				if(total>24){
					ret |= ((buffer[bytePos+3]&0xff))   << (24-bitPos);
					// A fifth byte is only needed when a 32-bit field starts at a nonzero bitPos.
					if(total>32 && bitPos>0){
						ret |= ((buffer[bytePos+4]&0xff))   << (32-bitPos);
					}
				}
			}
		}
		return(mask&ret);
    }

    public void skipBits(int bits) {
		int total = bits + bitPos;
		bytePos += total/8;
		bytesConsumed += total/8;
		bitPos = total&0x7;
    }

    public int read(int bits){ // >1 byte quantities are little endian
		int	 mask = BitReader.mask[bits];
		int  total = bits + bitPos;
		// Unlike peek, a failed read still moves the position past the requested bits, which
		// leaves bytesConsumed at or beyond limit, so later reads also fail.
		if(bytesConsumed + 4 >= limit){
			if(bytesConsumed + ((total-1) / 8) >= limit){
				bytePos += total/8;
				bytesConsumed += total/8;
				bitPos = total&0x7;
				return(-1);  // not enough bits left
			}
		}
		// Example: bitPos 3 and 7 bits give total 10, so ret takes the top 5 bits of the first
		// byte and the low 2 bits of the next shifted up by 5; the position then moves one byte on
		// with bitPos 2.
		int ret = ((buffer[bytePos]&0xff)) >>> bitPos;
		if(total>8){
			ret |= ((buffer[bytePos+1]&0xff))   << (8-bitPos);
			if(total>16){
				ret |= ((buffer[bytePos+2]&0xff))   << (16-bitPos);
				if(total>24){
					ret |= ((buffer[bytePos+3]&0xff)) << (24-bitPos);
					if(total > 32 && bitPos > 0){
						ret |= ((buffer[bytePos+4]&0xff)) << (32-bitPos);
					}
				}
			}
		}
		ret&=mask;
		bytePos += total/8; bytesConsumed += total/8; bitPos = total&0x7;
		return(ret);
    }

    public int readBit() {
		// readBit checks whole bytes only: it fails once bytesConsumed reaches limit, and still
		// steps past the bit.
		if(bytesConsumed >= limit){
			bitPos++; if(bitPos>7){bitPos=0;bytePos++;bytesConsumed++;}
			return(-1);  // not enough bits left
		}
		int foo = (int)(buffer[bytePos] >> bitPos & 1);
		bitPos++; if(bitPos>7){bitPos=0;bytePos++;bytesConsumed++;}
		return(foo);
    }
}
