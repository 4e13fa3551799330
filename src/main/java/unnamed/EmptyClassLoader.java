package unnamed;

/**
 * Loads through the system class loader, for when the applet's own loader is not available.
 */
public class EmptyClassLoader extends ClassLoader {
}
