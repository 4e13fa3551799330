/*
 * Streams Ogg Vorbis audio from a URL and plays it through a Java Sound line, while reporting
 * playback time for timed cues. onMessage stores the URL and starts a thread whose run opens the
 * stream and calls decodeStream. decodeStream feeds 8192-byte reads into the Ogg page buffer,
 * reads the three Vorbis header packets, opens a signed 16-bit little-endian line, then turns each
 * decoded packet into interleaved samples written to the line. Other threads read that line
 * through getPositionMillis and getCount, which step through the timestamps table, and stop closes
 * the line and input.
 */
package unnamed;

import java.applet.Applet;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class VorbisStreamPlayer
implements MusicPlayer, Runnable {
   /**
    * input is shared with stop, which closes it from another thread to end decoding.
    */
   public InputStream input = null;
   /**
    * Both are filled from response headers in openStream and reset before each scan.
    */
   public int udpPort = -1;
   public String broadcastAddress = null;
   /**
    * bufferSize is the most frames converted per write; decodeStream sets it to 8192 / channels so
    * that 2 bytes per sample fit in the 16384-byte convertedBuffer. Both are static and so shared
    * by every instance.
    */
   public static int bufferSize = 16384;
   public static byte[] convertedBuffer = new byte[bufferSize];
   private int initialState = 3;
   public int state = initialState;
   public OggStreamBuffer syncState;
   public OggStreamState streamState;
   public OggPage page;
   public OggPacket packet;
   public VorbisInfo vorbisInfo;
   public VorbisComment comment;
   public DecoderState dspState;
   public Block block;
   public byte[] buffer = null;
   public int bytesRead = 0;
   public int sampleRate = 0;
   public int channels = 0;
   public int volumeLeft = 100;
   public int volumeRight = 100;
   public SourceDataLine line = null;
   public String streamUrl = null;
   public int frameSize;
   public int bufferSize2;
   public Applet applet;
   /**
    * Ascending cue times in milliseconds, stepped through by getCount with nextTimestampIndex.
    */
   public int[] timestamps;
   public int nextTimestampIndex;
   public String url;
   /**
    * lastMicros and lastMillis let getPositionMillis continue on the wall clock while the line
    * reports an unchanged position.
    */
   public long lastMicros = -1L;
   public long lastMillis = 0L;
   /**
    * timeOffset is added to every reported position.
    */
   public int timeOffset = 0;
   /**
    * Caches the SourceDataLine class once openLine has loaded it.
    */
   public static Class sourceDataLineClass;

   public VorbisStreamPlayer(Applet applet) {
      this.applet = applet;
      // The default table starts with four fixed times, then steps 598 each, so timestamps[4] is
      // 13647; the last slot is Integer.MAX_VALUE, the largest int time, so getCount stays on that
      // last index.
      timestamps = new int[4096];
      timestamps[0] = 11215;
      timestamps[1] = 11856;
      timestamps[2] = 12454;
      timestamps[3] = 13049;
      for (int i = 4; i < timestamps.length; ++i) {
         timestamps[i] = timestamps[i - 1] + 598;
      }
      timestamps[timestamps.length - 1] = Integer.MAX_VALUE;
   }

   /**
    * Creates fresh Ogg and Vorbis state objects for one decodeStream run, with the block bound to
    * the new DecoderState.
    */
   public void initDecoder() {
      syncState = new OggStreamBuffer();
      streamState = new OggStreamState();
      page = new OggPage();
      packet = new OggPacket();
      vorbisInfo = new VorbisInfo();
      comment = new VorbisComment();
      dspState = new DecoderState();
      block = new Block(dspState);
      buffer = null;
      bytesRead = 0;
      syncState.release();
   }

   /**
    * Reuses the open line when channels and rate match; otherwise the old line is drained so
    * queued audio finishes, closed, and a new one is opened and started.
    */
   public SourceDataLine getOrOpenLine(int channels, int rate) {
      if (line == null || !line.isOpen() || this.sampleRate != rate || this.channels != channels) {
         if (line != null) {
            line.drain();
            line.stop();
            line.close();
         }
         this.openLine(channels, rate);
         if (line != null) line.start();
      }
      return line;
   }

   public void openLine(int channels, int rate) {
      try {
         // Signed 16-bit little-endian PCM, the layout decodeStream's conversion writes; -1 leaves
         // the line's buffer size to the system.
         AudioFormat    format = new AudioFormat(rate, 16, channels, true, false);
         DataLine.Info  lineInfo = new DataLine.Info(sourceDataLineClass == null ? (sourceDataLineClass = VorbisStreamPlayer.loadClass("javax.sound.sampled.SourceDataLine")) : sourceDataLineClass, format, -1);
         if (!AudioSystem.isLineSupported(lineInfo)) {
            System.out.println(new StringBuffer().append("Line ").append(lineInfo).append(" not supported.").toString());
            return;
         }
         try {
            line = (SourceDataLine)AudioSystem.getLine(lineInfo);
            line.open(format);
         }
         catch (LineUnavailableException ex) {
            System.out.println(new StringBuffer().append("Unable to open the sourceDataLine: ").append(ex).toString());
            return;
         }
         catch (IllegalArgumentException ex) {
            System.out.println(new StringBuffer().append("Illegal Argument: ").append(ex).toString());
            return;
         }
         // bufferSize2 is half the line buffer rounded down to whole frames: an 88200-byte buffer
         // with 4-byte stereo frames gives 22050 frames, 11025 after halving, so 44100 bytes.
         frameSize = format.getFrameSize();
         bufferSize2 = line.getBufferSize() / frameSize / 2 * frameSize;
         // sampleRate and channels are only recorded after a successful open, and getOrOpenLine
         // compares against them.
         sampleRate = rate;
         this.channels = channels;
      }
      catch (Exception e) {
         System.out.println(e);
      }
   }

   /**
    * Each call starts a new decoding thread; spaces in the URL become %20, so "a b.ogg" is stored
    * as "a%20b.ogg".
    */
   public void onMessage(String url, int offset) {
      this.url = "";
      timeOffset = offset;
      for (int i = 0; i < url.length(); ++i) {
         char c = url.charAt(i);
         if (c == ' ') {
            this.url = new StringBuffer().append(this.url).append("%20").toString();
            continue;
         }
         this.url = new StringBuffer().append(this.url).append(c).toString();
      }
      new Thread(this).start();
   }

   public void run() {
      input = this.openStream(url);
      if (input != null) {
         decodeStream();
      }
   }

   /**
    * Runs on the decoding thread. Each pass of the outer loop decodes one logical Vorbis stream
    * starting from its first page; when that stream ends the loop starts again on whatever input
    * follows. It exits on a read error, a failed header or when no page can be formed.
    */
   private void decodeStream() {
      this.initDecoder();
      state = initialState;
      streamLoop:
      while (true) {
         int eos = 0;
         // ensureCapacity returns where new bytes go; the array is fetched from syncState again
         // afterwards so the read lands in its current buffer.
         int index = syncState.ensureCapacity(8192);
         buffer = syncState.buffer;
         try {
            bytesRead = input.read(buffer, index, 8192);
         }
         catch (Exception e) {
            System.err.println(e);
            break;
         }
         syncState.advance(bytesRead);
         // A full 8192-byte read that still yields no page means the data is not Ogg; a shorter
         // read, as at the end of input, stops without the message.
         if (syncState.fillPage(page) != 1) {
            if (bytesRead >= 8192) {
               System.err.println("Input does not appear to be an Ogg bitstream.");
            }
            break;
         }
         // The stream state takes the first page's serial number, and the header holders are
         // cleared, before the first packet is read.
         streamState.reset(page.getSerialNumber());
         streamState.clearState();
         vorbisInfo.reset();
         comment.reset();
         if (streamState.addPage(page) < 0) {
            System.err.println("Error reading first page of Ogg bitstream data.");
            break;
         }
         state = initialState;
         if (streamState.readPacket(packet) != 1) {
            System.err.println("Error reading initial header packet.");
            break;
         }
         // The first packet must be the Vorbis identification header.
         if (vorbisInfo.readHeaders(comment, packet) < 0) {
            System.err.println("This Ogg bitstream does not contain Vorbis audio data.");
            break;
         }
         // the two remaining header packets
         int i = 0;
         while (i < 2) {
            int result;
            // Pages are taken from the data already buffered until none is left, then more input
            // is read; a -1 from readPacket means a broken header.
            while (i < 2 && (result = syncState.fillPage(page)) != 0) {
               if (result == 1) {
                  streamState.addPage(page);
                  while (i < 2 && (result = streamState.readPacket(packet)) != 0) {
                     if (result == -1) {
                        System.err.println("Corrupt secondary header.  Exiting.");
                        break streamLoop;
                     }
                     vorbisInfo.readHeaders(comment, packet);
                     ++i;
                  }
               }
            }
            index = syncState.ensureCapacity(8192);
            buffer = syncState.buffer;
            try {
               bytesRead = input.read(buffer, index, 8192);
            }
            catch (Exception e) {
               System.err.println(e);
               break streamLoop;
            }
            // End of input (-1) before both headers are found counts as a truncated file; after
            // them it commits nothing, so a file read whole in the first read keeps its last byte.
            if (bytesRead <= 0 && i < 2) {
               System.err.println("End of file before finding all Vorbis headers!");
               break streamLoop;
            }
            syncState.advance(Math.max(bytesRead, 0));
         }
         // Prints each comment without its spare trailing byte, stopping at the null slot after
         // the last.
         byte[][] ptr = comment.comments;
         StringBuffer sb = new StringBuffer();
         for (int j = 0; j < ptr.length && ptr[j] != null; ++j) {
            System.err.println(new StringBuffer().append("Comment: ").append(new String(ptr[j], 0, ptr[j].length - 1)).toString());
            if (sb == null) continue;
            sb.append(new StringBuffer().append(" ").append(new String(ptr[j], 0, ptr[j].length - 1)).toString());
         }
         System.err.println(new StringBuffer().append("Bitstream is ").append(vorbisInfo.channels).append(" channel, ").append(vorbisInfo.sampleRate).append("Hz").toString());
         System.err.println(new StringBuffer().append("Encoded by: ").append(new String(comment.vendor, 0, comment.vendor.length - 1)).append("\n").toString());
         // Example: 2 channels give 4096 frames per write, 16384 bytes, exactly convertedBuffer's
         // size.
         VorbisStreamPlayer.bufferSize = 8192 / vorbisInfo.channels;
         // The DSP state is started from the parsed headers before the block is bound to it and
         // before any packet is decoded.
         dspState.startStream(vorbisInfo);
         block.setState(dspState);
         // getPcm returns the channel arrays through _pcm[0] and each channel's first unread
         // sample index through _index.
         float[][][] _pcm = new float[1][][];
         int[] _index = new int[vorbisInfo.channels];
         // Decoding stops when no line is available.
         if (this.getOrOpenLine(vorbisInfo.channels, vorbisInfo.sampleRate) == null) break;
         pageLoop: while (eos == 0) {
            int result;
            while (eos == 0) {
               // fillPage gives 1 for a page, 0 when more input is needed, which falls through to
               // the read below, and -1 for a gap, which is reported and skipped.
               result = syncState.fillPage(page);
               if (result == 0) break;
               if (result == -1) {
                  System.err.println("Corrupt or missing data in bitstream; continuing...");
                  continue;
               }
               streamState.addPage(page);
               do {
                  // Once the page's packets are used up, an end-of-stream page ends the loop;
                  // otherwise the next page is fetched.
                  if ((result = streamState.readPacket(packet)) == 0) {
                     if (page.isEndOfStream() == 0) continue pageLoop;
                     eos = 1;
                     continue pageLoop;
                  }
                  // A -1 packet is skipped; the do-while condition is always true, so the next
                  // packet is tried.
                  if (result == -1) continue;
                  int samples;
                  // Only packets that parse are decoded, but pending PCM is drained either way, at
                  // most bufferSize frames per write, with skip telling the decoder how many were
                  // taken.
                  if (block.parsePacket(packet) == 0) {
                     dspState.decodePacket(block);
                  }
                  while ((samples = dspState.getPcm(_pcm, _index)) > 0) {
                     float[][] pcmf = _pcm[0];
                     int bout2 = samples < VorbisStreamPlayer.bufferSize ? samples : VorbisStreamPlayer.bufferSize;
                     boolean clipflag = false;
                     // interleave the channels as 16-bit little-endian samples
                     for (int i2 = 0; i2 < vorbisInfo.channels; ++i2) {
                        // Channel c starts at byte 2c and steps 2 * channels per frame, so in
                        // stereo left samples land at bytes 0, 4, 8 and right ones at 2, 6, 10.
                        int pointer = i2 * 2;
                        int mono = _index[i2];
                        for (int j2 = 0; j2 < bout2; ++j2) {
                           // Floats are scaled by 32767 and clamped to the short range: 1.2 gives
                           // 39320, stored as 32767.
                           int val = (int)(pcmf[i2][mono + j2] * 32767.0);
                           if (val > Short.MAX_VALUE) {
                              clipflag = true;
                              val = Short.MAX_VALUE;
                           }
                           if (val < Short.MIN_VALUE) {
                              clipflag = true;
                              val = Short.MIN_VALUE;
                           }
                           if (val < 0) {
                              val |= 32768;
                           }
                           // Low byte first, matching the little-endian line format.
                           VorbisStreamPlayer.convertedBuffer[pointer] = (byte)val;
                           VorbisStreamPlayer.convertedBuffer[pointer + 1] = (byte)(val >>> 8);
                           pointer += 2 * vorbisInfo.channels;
                        }
                     }
                     // write blocks until the line takes all the bytes, which keeps decoding paced
                     // to playback.
                     line.write(convertedBuffer, 0, 2 * vorbisInfo.channels * bout2);
                     dspState.skip(bout2);
                  }
               } while (true);
            }
            if (eos != 0) continue;
            index = syncState.ensureCapacity(8192);
            buffer = syncState.buffer;
            try {
               bytesRead = input.read(buffer, index, 8192);
            }
            catch (Exception e) {
               System.err.println(e);
               break streamLoop;
            }
            // A read of -1 ends this stream, and a read of 0 is also treated as end of stream.
            if (bytesRead == -1) break;
            syncState.advance(bytesRead);
            if (bytesRead != 0) continue;
            eos = 1;
         }
         // Per-stream decoder state is released before the outer loop tries to read another
         // stream.
         streamState.free();
         block.release();
         dspState.reset();
         vorbisInfo.release();
      }
      // After the last stream the sync buffer is reset and the input closed; close errors are
      // ignored.
      syncState.reset();
      System.err.println("Done.");
      try {
         if (input != null) {
            input.close();
         }
      }
      catch (Exception exception) {}
   }

   /**
    * Line position plus the offset from onMessage, or 0 with no line. When the reported micros
    * equal lastMicros while the line is active, the time is taken from the wall clock since
    * lastMillis instead.
    */
   public int getPositionMillis() {
      int ret = 0;
      if (line != null) {
         int n = 0;
         long micros = line.getMicrosecondPosition();
         // Example: a reported 2,000,000 microseconds gives 2000 ms and sets lastMillis to now
         // minus 2000; if the active line still reports 2,000,000 150 ms later, the result is 2150
         // plus timeOffset.
         if (micros == lastMicros && line.isActive()) {
            n = (int)(System.currentTimeMillis() - lastMillis);
         } else {
            n = (int)(micros / 1000);
            lastMicros = micros;
            lastMillis = System.currentTimeMillis() - n;
         }
         ret = n + timeOffset;
      }
      return ret;
   }

   /**
    * The array replaces the table, and nextTimestampIndex is left as it is.
    */
   public void onData(int[] data) {
      timestamps = data;
   }

   /**
    * Returns the current cue index and moves to the next once the position reaches its time, or -1
    * before that. Only one index comes back per call, so several passed cues need several calls.
    * Example: at 11300 ms with the default table and no offset, the first call returns 0 and later
    * calls return -1 until 11856.
    */
   public int getCount() {
      if (timestamps != null && this.getPositionMillis() >= timestamps[nextTimestampIndex]) {
         return nextTimestampIndex++;
      }
      return -1;
   }

   /**
    * Stops the music at once: queued audio is not drained, and closing the input ends the decoding
    * thread. Any exception, including one from a missing line, is swallowed.
    */
   public void stop() {
      try {
         line.stop();
         line.close();
         if (input != null) {
            input.close();
         }
      }
      catch (Exception e) {
      }
   }

   /**
    * Only paths ending in .ogg are opened, resolved against the applet's code base; any other path
    * or a failed connection gives null.
    */
   public InputStream openStream(String path) {
      if (!path.endsWith(".ogg")) {
         return null;
      }
      InputStream input = null;
      URLConnection connection = null;
      try {
         URL url = null;
         url = new URL(applet.getCodeBase(), path);
         connection = url.openConnection();
         input = connection.getInputStream();
         // streamUrl is rebuilt from the URL's parts; URL.getPort gives -1 when the URL names no
         // port.
         streamUrl = new StringBuffer().append(url.getProtocol()).append("://").append(url.getHost()).append(":").append(url.getPort()).append(url.getFile()).toString();
      }
      catch (Exception e) {
         System.err.println(e);
      }
      if (input == null) {
         return null;
      }
      int i = 0;
      String value = null;
      String key = null;
      udpPort = -1;
      broadcastAddress = null;
      // Walks the response headers by index, taking udp-port as an integer and
      // udp-broadcast-address as text; a bad port number is printed and leaves udpPort as it was.
      do {
         if (connection == null) return input;
         // The scan stops at the first index with no value.
         value = connection.getHeaderField(i);
         key = connection.getHeaderFieldKey(i);
         if (value == null) return input;
         ++i;
         if (key != null && key.equals("udp-port")) {
            try {
               udpPort = Integer.parseInt(value);
               continue;
            }
            catch (Exception e) {
               System.err.println(e);
               continue;
            }
         }
         if (key == null || !key.equals("udp-broadcast-address")) continue;
         broadcastAddress = value;
      } while (true);
   }

   /**
    * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no try
    * block.
    */
   public static Class loadClass(String name) {
      try {
         return Class.forName(name);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
