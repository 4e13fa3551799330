/*
 * Gathers raw stream bytes and splits them into checksum-verified pages. A producer calls
 * ensureCapacity to get the write offset, copies bytes into buffer there, then calls advance with
 * the count; readPage or fillPage then consume from start up to limit. The pending fields keep the
 * header and body lengths of a page whose header is parsed but whose body is incomplete, so a
 * later call resumes without reparsing. Pages handed out point into buffer and stay valid only
 * until ensureCapacity next moves or replaces it.
 */
package unnamed;

public class OggStreamBuffer
{
    public byte[] buffer;
    public int capacity;
    public int limit;
    public int start;
    public int finished;
    public int pendingPageLength;
    public int pendingBodyLength;
    private OggPage pageHeader;
    private byte[] savedChecksum;
    
    public OggStreamBuffer() {
        this.pageHeader = new OggPage();
        this.savedChecksum = new byte[4];
    }
    
    public int reset() {
        this.buffer = null;
        this.capacity = this.limit = this.start = 0;
        this.finished = this.pendingPageLength = this.pendingBodyLength = 0;
        return 0;
    }
    
    /**
     * Moves unread bytes to the front first, then grows only when n more won't fit, adding 4096
     * bytes of slack: with 100 unread bytes, capacity 200 and n of 500, the new capacity is 4696.
     * Returns limit, the offset where the caller writes.
     */
    public int ensureCapacity(final int n) {
        if (this.start != 0) {
            this.limit -= this.start;
            if (this.limit > 0) {
                System.arraycopy(this.buffer, this.start, this.buffer, 0, this.limit);
            }
            this.start = 0;
        }
        if (n > this.capacity - this.limit) {
            final int capacity = n + this.limit + 4096;
            if (this.buffer != null) {
                final byte[] buffer = new byte[capacity];
                System.arraycopy(this.buffer, 0, buffer, 0, this.buffer.length);
                this.buffer = buffer;
            }
            else {
                this.buffer = new byte[capacity];
            }
            this.capacity = capacity;
        }
        return this.limit;
    }
    
    public int advance(final int n) {
        // A count that would pass capacity is rejected and limit stays unchanged.
        if (this.limit + n > this.capacity) {
            return -1;
        }
        this.limit += n;
        return 0;
    }
    
    /**
     * Returns 0 when more data is needed, the page length when a page is taken, or minus the
     * number of bytes skipped while looking for a new page start.
     */
    public int readPage(final OggPage oggPage) {
        final int start = this.start;
        final int n = this.limit - this.start;
        if (this.pendingPageLength == 0) {
            if (n < 27) {
                return 0;
            }
            // A header needs at least 27 bytes, the last of which is the segment count, and must
            // begin with the four signature bytes.
            if (this.buffer[start] != 79 || this.buffer[start + 1] != 103 || this.buffer[start + 2] != 103 || this.buffer[start + 3] != 83) {
                // lost sync: skip ahead to the next possible page start
                this.pendingPageLength = 0;
                this.pendingBodyLength = 0;
                int start2 = 0;
                // Scans from the byte after start for the signature's first byte; start2 stays 0
                // only when nothing matches, and then everything buffered is skipped.
                for (int i = 0; i < n - 1; ++i) {
                    if (this.buffer[start + 1 + i] == 79) {
                        start2 = start + 1 + i;
                        break;
                    }
                }
                if (start2 == 0) {
                    start2 = this.limit;
                }
                this.start = start2;
                return -(start2 - start);
            }
            // Header length is 27 plus one byte per segment, and the body length is the sum of
            // those bytes: segments 255, 255 and 10 give a 30-byte header and a 520-byte body.
            final int n2 = (this.buffer[start + 26] & 0xFF) + 27;
            if (n < n2) {
                return 0;
            }
            for (int j = 0; j < (this.buffer[start + 26] & 0xFF); ++j) {
                this.pendingBodyLength += (this.buffer[start + 27 + j] & 0xFF);
            }
            this.pendingPageLength = n2;
        }
        if (this.pendingBodyLength + this.pendingPageLength > n) {
            return 0;
        }
        // recompute the checksum with the stored one zeroed and compare
        synchronized (this.savedChecksum) {
            System.arraycopy(this.buffer, start + 22, this.savedChecksum, 0, 4);
            this.buffer[start + 22] = 0;
            this.buffer[start + 23] = 0;
            this.buffer[start + 24] = 0;
            this.buffer[start + 25] = 0;
            // The internal pageHeader is used so the caller's page is untouched when verification
            // fails; on a match the recomputed bytes equal the stored ones.
            final OggPage pageHeader = this.pageHeader;
            pageHeader.data = this.buffer;
            pageHeader.offset = start;
            pageHeader.headerLength = this.pendingPageLength;
            pageHeader.body = this.buffer;
            pageHeader.bodyOffset = start + this.pendingPageLength;
            pageHeader.bodyLength = this.pendingBodyLength;
            pageHeader.updateChecksum();
            if (this.savedChecksum[0] != this.buffer[start + 22] || this.savedChecksum[1] != this.buffer[start + 23] || this.savedChecksum[2] != this.buffer[start + 24] || this.savedChecksum[3] != this.buffer[start + 25]) {
                System.arraycopy(this.savedChecksum, 0, this.buffer, start + 22, 4);
                this.pendingPageLength = 0;
                this.pendingBodyLength = 0;
                int start3 = 0;
                for (int k = 0; k < n - 1; ++k) {
                    if (this.buffer[start + 1 + k] == 79) {
                        start3 = start + 1 + k;
                        break;
                    }
                }
                if (start3 == 0) {
                    start3 = this.limit;
                }
                this.start = start3;
                return -(start3 - start);
            }
        }
        final int start4 = this.start;
        if (oggPage != null) {
            oggPage.data = this.buffer;
            oggPage.offset = start4;
            oggPage.headerLength = this.pendingPageLength;
            oggPage.body = this.buffer;
            oggPage.bodyOffset = start4 + this.pendingPageLength;
            oggPage.bodyLength = this.pendingBodyLength;
        }
        // Clearing finished on every page lets fillPage report the next loss of sync once.
        this.finished = 0;
        final int pageLength = this.pendingPageLength + this.pendingBodyLength;
        this.start += pageLength;
        this.pendingPageLength = 0;
        this.pendingBodyLength = 0;
        return pageLength;
    }
    
    /**
     * Returns 1 for a page and 0 for more data. The first skip after a page or reset returns -1
     * and sets finished; while finished stays set, further skips are retried in the loop until a
     * page or a data shortage ends it.
     */
    public int fillPage(final OggPage oggPage) {
        int readPage;
        do {
            readPage = this.readPage(oggPage);
            if (readPage > 0) {
                return 1;
            }
            if (readPage == 0) {
                return 0;
            }
        } while (this.finished != 0);
        this.finished = 1;
        return -1;
    }
    
    public void release() {
    }
}
