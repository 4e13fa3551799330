/*
 * Creates, once when the class loads, a 16×16 custom cursor whose pixels stay at zero, which the
 * default ARGB color model treats as fully transparent, and shares it through a static field.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

public class InvisibleCursorHolder
{
    /**
     *  The invisible cursor is used to hide the mouse pointer
     */
    public static Cursor invisibleCursor;

    static
    {
        int [] data = new int[16*16];

        Image image = Toolkit.getDefaultToolkit().createImage
        (
            new MemoryImageSource (16, 16, data, 0, 16)
        );
        invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor
        (
            image, new Point (0, 0), "invisiblecursor"
        );
    }
}
