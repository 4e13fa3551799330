// Stand-in for a sound device: a SourceDataLine that plays signed 16-bit little-endian PCM in real
// time, draining its buffer at the format's frame rate by the wall clock. When the system property
// stubs.audio.out names a file, the bytes it plays are appended to that file (raw PCM).
package stubs.audio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class StubLine implements SourceDataLine {

    private final StubMixer mixer;
    private AudioFormat format = new AudioFormat(44100F, 16, 2, true, false);
    /** Ring buffer of about half a second; queued bytes wait from head on. */
    private byte[] buffer = new byte[44100 / 2 * 4];
    private int head;
    private int queued;
    /** Frames played since the line was opened, counted up to the time mark (System.nanoTime). */
    private long played;
    private long mark;
    private boolean open;
    private boolean running;
    /** Counts stop, flush and close, each of which ends a blocked write. */
    private int breaks;
    private FileOutputStream out;

    StubLine(StubMixer mixer) {
        this.mixer = mixer;
    }

    /** Plays the frames the wall clock has reached since the mark. */
    private void update() {
        long now = System.nanoTime();
        int frameSize = format.getFrameSize();
        if (running && queued > 0) {
            long frames = Math.min((long) ((now - mark) * (double) format.getFrameRate() / 1e9), queued / frameSize);
            mark += (long) (frames * 1e9 / format.getFrameRate());
            int n = (int) frames * frameSize;
            int first = Math.min(n, buffer.length - head);
            if (out != null) {
                try {
                    out.write(buffer, head, first);
                    out.write(buffer, 0, n - first);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            head = (head + n) % buffer.length;
            queued -= n;
            played += frames;
        }
        if (!running || queued == 0) {
            mark = now;
        }
    }

    @Override
    public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (open) {
            return;
        }
        if (!format.matches(StubMixer.LINE_INFO.getFormats()[0]) || format.getFrameSize() <= 0 || format.getFrameRate() <= 0) {
            throw new IllegalArgumentException("Format not supported: " + format);
        }
        String path = System.getProperty("stubs.audio.out");
        if (path != null) {
            try {
                out = new FileOutputStream(path, true);
            } catch (IOException e) {
                throw new LineUnavailableException(e.toString());
            }
        }
        this.format = format;
        int frames = bufferSize > 0 ? bufferSize / format.getFrameSize() : (int) (format.getFrameRate() / 2);
        buffer = new byte[Math.max(frames, 1) * format.getFrameSize()];
        head = queued = 0;
        played = 0;
        open = true;
        mixer.openLines.add(this);
    }

    @Override
    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(format);
    }

    @Override
    public synchronized void close() {
        if (open) {
            update();
            open = running = false;
            queued = 0;
            breaks++;
            mixer.openLines.remove(this);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                } finally {
                    out = null;
                }
            }
        }
    }

    @Override
    public synchronized int write(byte[] b, int off, int len) {
        if (len % format.getFrameSize() != 0 || len < 0) {
            throw new IllegalArgumentException("Not a whole number of frames: " + len);
        }
        int breaks = this.breaks;
        int done = 0;
        try {
            while (open && breaks == this.breaks) {
                update();
                int n = Math.min(len - done, buffer.length - queued);
                int tail = (head + queued) % buffer.length;
                int first = Math.min(n, buffer.length - tail);
                System.arraycopy(b, off + done, buffer, tail, first);
                System.arraycopy(b, off + done + first, buffer, 0, n - first);
                queued += n;
                done += n;
                if (done == len) {
                    break;
                }
                wait(5);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return done;
    }

    @Override
    public synchronized void drain() {
        try {
            for (update(); open && queued > 0; update()) {
                wait(5);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized void flush() {
        update();
        queued = 0;
        breaks++;
    }

    @Override
    public synchronized void start() {
        update();
        running = open;
    }

    @Override
    public synchronized void stop() {
        update();
        running = false;
        breaks++;
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        update();
        return running && queued > 0;
    }

    @Override
    public synchronized int available() {
        update();
        return buffer.length - queued;
    }

    @Override
    public synchronized int getBufferSize() {
        return buffer.length;
    }

    @Override
    public synchronized AudioFormat getFormat() {
        return format;
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public synchronized long getLongFramePosition() {
        update();
        return played;
    }

    @Override
    public synchronized long getMicrosecondPosition() {
        update();
        return (long) (played * 1e6 / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return StubMixer.LINE_INFO;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Control not supported: " + control);
    }

    /**
     * Listeners are ignored here, so no LineEvent for open, close, start or stop is ever
     * delivered, whereas Java Sound lines send these events to registered listeners.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
