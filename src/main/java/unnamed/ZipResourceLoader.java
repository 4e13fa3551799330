package unnamed;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipResourceLoader implements StreamOpener {
    private Applet applet;

    public ZipResourceLoader(final Applet applet) {
        this.applet = applet;
    }

    /**
     * Opens the zip archive s relative to the code base and returns a stream over its entry s2.
     * A failure is printed to standard error and gives null, as in AppletDataSource.
     */
    public DataInputStream open(final String s, final String s2) {
        try {
            final URL url = new URL(this.applet.getCodeBase(), s);
            final ZipInputStream zip = new ZipInputStream(url.openConnection().getInputStream());
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals(s2)) {
                    return new DataInputStream(zip);
                }
            }
            zip.close();
            throw new FileNotFoundException(s + ": " + s2);
        }
        catch (IOException ex) {
            System.err.println(ex);
        }
        return null;
    }
}
