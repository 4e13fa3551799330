/*
 * Opens a binary stream on a resource found by joining a directory and a file name under the
 * applet's code base; open("data", "a.bin") requests "data/a.bin" there.
 */
package unnamed;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class AppletDataSource implements StreamOpener {
    private Applet applet;
    
    public AppletDataSource(final Applet applet) {
        this.applet = applet;
    }
    
    public DataInputStream open(final String s, final String s2) {
        final Object o = null;
        try {
            // A malformed URL or a failed connection is printed to standard error and gives null,
            // so callers must check the result.
            final URL url = new URL(this.applet.getCodeBase(), s + "/" + s2);
            return new DataInputStream(url.openConnection().getInputStream());
        }
        catch (MalformedURLException ex) {
            System.err.println(ex);
        }
        catch (IOException ex2) {
            System.err.println(ex2);
        }
        return null;
    }
}
