package unnamed;

import java.io.DataInputStream;

/**
 * Resource as a stream handler.
 */
public interface StreamOpener {

    /*
     * Open resource as a data input stream.
     */
    DataInputStream open(String path, String name);
}
