/*
 * Gathers Ogg pages of one logical stream and hands their packets out one at a time. addPage first
 * discards what readPacket has consumed, then appends the page body to buffer and one entry per
 * lacing value to entryInfo and entryOffsets. readPacket joins those entries into packets that
 * point straight into buffer. Pages with another serial number are refused. A break in page
 * sequence numbers drops any unfinished packet and queues a marker that readPacket reports as -1.
 */
package unnamed;

public class OggStreamState {
   /**
    * Holds the granule position for each entry: the page's value on the last packet that page
    * finishes, and -1 on every other entry.
    */
   public long[] entryOffsets;
   /**
    * Each entry holds the segment length in its low 8 bits; 256 marks a stream's first packet and
    * 512 its last. An entry of 1024 alone marks a gap in the page sequence.
    */
   public int[] entryInfo;
   public int entryCapacity;
   public int entryCount;
   /**
    * Entries before this index end in a complete packet, one with a lacing value under 255. Later
    * entries belong to a packet still waiting for its next page.
    */
   public int readableCount;
   public int readIndex;
   public byte[] bufferOffsets = new byte[282];
   public byte[] buffer;
   public int bufferCapacity;
   public int bufferLength;
   /**
    * Bytes at the front of buffer already handed out by readPacket; addPage shifts them away.
    */
   private int consumed;
   public int dataOffset;
   public int flushed;
   public int unusedFlag;
   public int expectedId;
   /**
    * The sequence number the next page needs to count as in order; clearState sets it to -1 so the
    * first page adds no gap marker.
    */
   public int lastId;
   public long totalRead;
   public long totalWritten;

   public OggStreamState() {
      this.allocate();
   }

   public void allocate() {
      this.bufferCapacity = 16384;
      this.buffer = new byte[this.bufferCapacity];
      this.entryCapacity = 1024;
      this.entryInfo = new int[this.entryCapacity];
      this.entryOffsets = new long[this.entryCapacity];
   }

   /**
    * Zeroes the buffer and entry arrays, or reallocates them after free, and sets the accepted
    * serial number. The counters are reset only by clearState.
    */
   public void reset(int id) {
      if (this.buffer == null) {
         this.allocate();
      } else {
         byte[] bytes = this.buffer;

         int i;
         for (i = 0; i < bytes.length; ++i) {
            bytes[i] = 0;
         }

         int[] info = this.entryInfo;

         for (i = 0; i < info.length; ++i) {
            info[i] = 0;
         }

         long[] offsets = this.entryOffsets;

         for (i = 0; i < offsets.length; ++i) {
            offsets[i] = 0L;
         }
      }

      this.expectedId = id;
   }

   public void free() {
      this.buffer = null;
      this.entryInfo = null;
      this.entryOffsets = null;
   }

   public void ensureBufferCapacity(int needed) {
      // Grows by needed + 1024 once bufferLength + needed reaches capacity. Example: capacity
      // 16384, length 16000 and needed 500 give 17908.
      if (this.bufferCapacity <= this.bufferLength + needed) {
         this.bufferCapacity += needed + 1024;
         byte[] grown = new byte[this.bufferCapacity];
         System.arraycopy(this.buffer, 0, grown, 0, this.buffer.length);
         this.buffer = grown;
      }
   }

   public void ensureEntryCapacity(int needed) {
      if (this.entryCapacity <= this.entryCount + needed) {
         this.entryCapacity += needed + 32;
         int[] grownInfo = new int[this.entryCapacity];
         System.arraycopy(this.entryInfo, 0, grownInfo, 0, this.entryInfo.length);
         this.entryInfo = grownInfo;
         long[] grownOffsets = new long[this.entryCapacity];
         System.arraycopy(this.entryOffsets, 0, grownOffsets, 0, this.entryOffsets.length);
         this.entryOffsets = grownOffsets;
      }
   }

   /**
    * Returns 0 when no complete packet is queued, -1 after consuming a gap marker, and 1 after
    * filling chunk. chunk.data is buffer itself, so its offset stays valid only until the next
    * addPage shifts the buffer.
    */
   public int readPacket(OggPacket chunk) {
      int index = this.readIndex;
      if (this.readableCount <= index) {
         return 0;
      } else if ((this.entryInfo[index] & 1024) != 0) {
         ++this.readIndex;
         ++this.totalRead;
         return -1;
      } else {
         int segment = this.entryInfo[index] & 255;
         byte start = 0;
         chunk.data = this.buffer;
         chunk.offset = this.consumed;
         chunk.endOfStream = this.entryInfo[index] & 512;
         chunk.beginningOfStream = this.entryInfo[index] & 256;
         int size = start + segment;

         // an entry of 255 continues into the next one
         while (segment == 255) {
            segment = this.entryInfo[++index];
            segment &= 255;
            if ((this.entryInfo[index] & 512) != 0) {
               chunk.endOfStream = 512;
            }

            size += segment;
         }

         // Example: entries 255, 255, 10 give a 520-byte packet, take the granule of the third
         // entry and advance readIndex by three.
         chunk.packetNumber = this.totalRead;
         chunk.granulePosition = this.entryOffsets[index];
         chunk.bytes = size;
         this.consumed += size;
         this.readIndex = index + 1;
         ++this.totalRead;
         return 1;
      }
   }

   public int addPage(OggPage page) {
      byte[] header = page.data;
      int headerOffset = page.offset;
      byte[] body = page.body;
      int bodyOffset = page.bodyOffset;
      int bodyLength = page.bodyLength;
      int segment = 0;
      int version = page.getVersion();
      int continued = page.isContinued();
      int beginning = page.isBeginningOfStream();
      int end = page.isEndOfStream();
      long granule = page.getGranulePosition();
      int serial = page.getSerialNumber();
      int sequence = page.getPageSequence();
      int segmentCount = header[headerOffset + 26] & 255;
      int read = this.readIndex;
      int index = this.consumed;
      // Consumed bytes and read entries are dropped from the array fronts first, even for a page
      // that is then refused.
      if (index != 0) {
         this.bufferLength -= index;
         if (this.bufferLength != 0) {
            System.arraycopy(this.buffer, index, this.buffer, 0, this.bufferLength);
         }

         this.consumed = 0;
      }

      if (read != 0) {
         if (this.entryCount - read != 0) {
            System.arraycopy(this.entryInfo, read, this.entryInfo, 0, this.entryCount - read);
            System.arraycopy(this.entryOffsets, read, this.entryOffsets, 0, this.entryCount - read);
         }

         this.entryCount -= read;
         this.readableCount -= read;
         this.readIndex = 0;
      }

      if (serial != this.expectedId) {
         return -1;
      } else if (version > 0) {
         return -1;
      } else {
         // The one extra slot allows for a gap marker.
         this.ensureEntryCapacity(segmentCount + 1);
         // For an out-of-order page, this discards the unfinished packet's entries and bytes. It
         // adds a gap marker unless this is the first page since clearState. On a continued page
         // it also skips the body bytes carried over from the lost page, up to and including the
         // first lacing value under 255.
         if (sequence != this.lastId) {
            for (int i = this.readableCount; i < this.entryCount; ++i) {
               this.bufferLength -= this.entryInfo[i] & 255;
            }

            this.entryCount = this.readableCount;
            if (this.lastId != -1) {
               int[] info = this.entryInfo;
               info[this.entryCount++] = 1024;
               ++this.readableCount;
            }

            if (continued != 0) {
               beginning = 0;

               while (segment < segmentCount) {
                  int value = header[headerOffset + 27 + segment] & 255;
                  bodyOffset += value;
                  bodyLength -= value;
                  if (value < 255) {
                     ++segment;
                     break;
                  }

                  ++segment;
               }
            }
         }

         int last;
         if (bodyLength != 0) {
            this.ensureBufferCapacity(bodyLength);
            System.arraycopy(body, bodyOffset, this.buffer, this.bufferLength, bodyLength);
            this.bufferLength += bodyLength;
         }

         index = -1;

         while (true) {
            if (segment >= segmentCount) {
               // The page granule goes on the last packet the page finishes. An end-of-stream page
               // also sets flushed and flags the final entry with 512.
               if (index != -1) {
                  this.entryOffsets[index] = granule;
               }

               if (end != 0) {
                  this.flushed = 1;
                  if (this.entryCount > 0) {
                     last = this.entryCount - 1;
                     int[] info = this.entryInfo;
                     info[last] |= 512;
                  }
               }

               this.lastId = sequence + 1;
               return 0;
            }

            int value = header[headerOffset + 27 + segment] & 255;
            this.entryInfo[this.entryCount] = value;
            this.entryOffsets[this.entryCount] = -1;
            if (beginning != 0) {
               this.entryInfo[this.entryCount] |= 256;
               beginning = 0;
            }

            if (value < 255) {
               index = this.entryCount;
            }

            last = this.entryCount++;
            ++segment;
            if (value < 255) {
               this.readableCount = this.entryCount;
            }
         }
      }
   }

   public int clearState() {
      this.unusedFlag = 0;
      this.readIndex = 0;
      this.entryCount = 0;
      this.bufferLength = 0;
      this.readableCount = 0;
      this.flushed = 0;
      this.consumed = 0;
      this.dataOffset = 0;
      this.lastId = -1;
      this.totalRead = 0L;
      this.totalWritten = 0L;
      return 0;
   }
}
