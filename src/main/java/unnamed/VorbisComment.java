/*
 * Parses and holds a Vorbis comment header: a vendor string and a list of comment strings, each
 * read as a 32-bit length followed by that many bytes. Every byte array gets one spare trailing
 * byte, which toString and the stream player drop with length - 1.
 */
package unnamed;

public class VorbisComment {
    private static byte[] MAGIC = "vorbis".getBytes();

    public byte[][] comments;
    public int[] commentLengths;
    public int commentCount;
    public byte[] vendor;

    public void reset() {
		comments = null;
		commentCount = 0;
		vendor = null;
    }	

     public int unpack(BitReader opb){
		int i;
		int vendorLength = opb.read(32);
		// Lengths are checked against the bytes left in the reader; read returns -1 when the 32
		// bits are missing, which the negative test also catches.
		if(vendorLength < 0 || vendorLength > remaining(opb)){
			this.clear();
			return(-1);
		}
		vendor = new byte[vendorLength + 1];
		opb.readBytes(vendor, vendorLength);
		commentCount = opb.read(32);
		// Every comment needs at least its 4-byte length, so with 20 bytes left at most 5 comments
		// can follow.
		if(commentCount < 0 || commentCount > remaining(opb) / 4){
			commentCount = 0;
			this.clear();
			return(-1);
		}
		// One spare slot leaves a null after the last comment, where the player's printing loop
		// stops.
		comments = new byte[commentCount + 1][];
		commentLengths = new int[commentCount + 1];

		for(i = 0; i < commentCount; ++i){
			int len = opb.read(32);
			if(len < 0 || len > remaining(opb)){
				this.clear();
				return(-1);
			}
			commentLengths[i] = len;
			comments[i] = new byte[len + 1];
			opb.readBytes(comments[i], len);
		}
		// The header must end with a set framing bit.
		if((opb.read(1) != 1)){
			this.clear();
			return(-1);
		}
		return(0);
    }
    
    private static int remaining(BitReader opb) {
		return opb.limit - opb.bytesConsumed;
    }

    public void clear() {
		for(int i = 0; i < commentCount; ++i){
			comments[i] = null;
		}
		comments = null;
		commentCount = 0;
		vendor = null;
    }


    public String toString() {
		String ret = "Vendor: " + new String(vendor, 0, vendor.length - 1);
		int length = commentCount;
		for(int i = 0; i < length; ++i){
			ret += "\nComment: " + new String(comments[i], 0, comments[i].length - 1);
		}
		ret += "\n";
		return(ret);
    }
}
