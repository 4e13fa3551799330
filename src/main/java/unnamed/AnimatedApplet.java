package unnamed;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * An applet that shows an int pixel array, redrawn by mainLoop. Started from main, it opens its
 * own PlayerFrame at the size given to resize; in a browser it takes the applet's size.
 */
public abstract class AnimatedApplet extends Applet {

    public int width;
    public int height;
    public int[] pixels;
    public Frame frame;
    public boolean fullscreen;
    public boolean showFps = true;
    private MemoryImageSource source;
    private Image image;
    private volatile boolean stopped;
    private int frames;
    private long fpsTime;
    private String fpsText = "";

    /**
     * Records the size of the pixel array; in application mode main calls it before init.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        super.resize(width, height);
    }

    // main runs the applet without a browser, so it has no parent until init adds it to a PlayerFrame
    private boolean isApplication() {
        return getParent() == null || getParent() instanceof PlayerFrame;
    }

    public void init() {
        if (!isApplication()) {
            width = getSize().width;
            height = getSize().height;
        }
        pixels = new int[width * height];
        // Alpha is ignored, so pixels written with a top byte of 0 still show.
        source = new MemoryImageSource(width, height, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), pixels, 0, width);
        source.setAnimated(true);
        image = createImage(source);
        if (isApplication()) {
            PlayerFrame playerFrame = new PlayerFrame(this);
            frame = playerFrame;
            playerFrame.add(this);
            if (fullscreen) {
                playerFrame.setUndecorated(true);
            }
            // The insets that PlayerFrame.resize adds are known only once the frame is displayable.
            playerFrame.addNotify();
            playerFrame.resize(width, height);
            playerFrame.show();
            if (fullscreen) {
                GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(playerFrame);
            }
        } else {
            Component c = getParent();
            while (!(c instanceof Frame)) {
                c = c.getParent();
            }
            frame = (Frame) c;
        }
        requestFocus();
        onInit();
        showPixels();
        initScene();
    }

    public void onInit() {
    }

    public abstract void initScene();

    public abstract void render();

    public void stop() {
        stopped = true;
    }

    public void mainLoop() {
        while (!stopped) {
            render();
            if (showFps) {
                // The figure is the number of frames shown in the last whole second.
                frames++;
                long now = System.currentTimeMillis();
                if (now - fpsTime >= 1000L) {
                    fpsText = frames + " fps";
                    frames = 0;
                    fpsTime = now;
                }
            }
            showPixels();
        }
    }

    // Each frame covers the whole applet, so the background is never cleared under it.
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, null);
    }

    private void showPixels() {
        source.newPixels();
        Graphics g = getGraphics();
        if (g == null) {
            return;
        }
        paint(g);
        if (showFps) {
            g.setColor(Color.white);
            g.drawString(fpsText, 4, 14);
        }
        g.dispose();
        Toolkit.getDefaultToolkit().sync();
    }

    public URL getCodeBase() {
        if (!isApplication()) {
            return super.getCodeBase();
        }
        try {
            return new File(System.getProperty("user.dir")).toURI().toURL();
        }
        catch (MalformedURLException e) {
            System.err.println(e);
            return null;
        }
    }

    public URL getDocumentBase() {
        if (!isApplication()) {
            return super.getDocumentBase();
        }
        return getCodeBase();
    }

    public Image loadImage(URL url) {
        Image img = Toolkit.getDefaultToolkit().createImage(url);
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(img, 0);
        try {
            tracker.waitForID(0);
        }
        catch (InterruptedException e) {
            System.err.println(e);
        }
        return img;
    }

    public Image loadImage(String s) {
        try {
            return loadImage(new URL(getCodeBase(), s));
        }
        catch (MalformedURLException e) {
            System.err.println(e);
            return null;
        }
    }

    public int[] grabPixels2(Image img) {
        PixelGrabber grabber = new PixelGrabber(img, 0, 0, img.getWidth(this), img.getHeight(this), true);
        try {
            grabber.grabPixels();
        }
        catch (InterruptedException e) {
            System.err.println(e);
        }
        return (int[]) grabber.getPixels();
    }

    // nearest-neighbour scaling of a sw x sh picture to dw x dh
    public int[] resample(int[] src, int sw, int sh, int dw, int dh) {
        int[] dst = new int[dw * dh];
        int i = 0;
        for (int y = 0; y < dh; y++) {
            int row = y * sh / dh * sw;
            for (int x = 0; x < dw; x++) {
                dst[i++] = src[row + x * sw / dw];
            }
        }
        return dst;
    }

    public int[] loadPixels(String s) {
        Image img = loadImage(s);
        int w = img.getWidth(this);
        int h = img.getHeight(this);
        int[] p = grabPixels2(img);
        if (w != width || h != height) {
            p = resample(p, w, h, width, height);
        }
        return p;
    }

    /**
     * Compares the running Java version with a dotted version number by number, so 17 is newer
     * than 1.3 and 1.10 newer than 1.9.
     */
    public int compareJavaVersion(String version) {
        StringTokenizer running = new StringTokenizer(System.getProperty("java.version"), "._-+");
        StringTokenizer wanted = new StringTokenizer(version, ".");
        while (wanted.hasMoreTokens()) {
            int a = running.hasMoreTokens() ? leadingNumber(running.nextToken()) : 0;
            int b = leadingNumber(wanted.nextToken());
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    private static int leadingNumber(String s) {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i == 0 ? 0 : Integer.parseInt(s.substring(0, i));
    }

    public static int minInt(int a, int b) {
        return a < b ? a : b;
    }

    public static int maxInt(int a, int b) {
        return a > b ? a : b;
    }
}
